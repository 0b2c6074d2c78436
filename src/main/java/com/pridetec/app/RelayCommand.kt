package com.pridetec.app

/** Comando recebido pelo receptor. Os níveis por motor vêm de `level1`/`level2`. */
data class RelayCommand(
    val mode: String,
    val level: Int,
    val levelTip: Int,
    val levelBase: Int
)
