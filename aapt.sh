#!/bin/sh
# generate-sources: AAR classes -> target/classes; aapt2 -> target/res.apk + compiled R of every AAR package.
set -e
T=$PWD/target; R=; P=
mkdir -p $T/classes
for a in $T/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && jar xf $a)
  (cd $T/classes && jar xf $d/classes.jar)
  [ -d $d/res ] || continue
  aapt2 compile --dir $d/res -o $d.zip
  R="$R -R $d.zip"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt2 compile --dir src/main/res -o $T/app.zip
jar cfM0 $T/fw.apk -C $T/fw .
aapt2 link -I $T/fw.apk --manifest src/main/AndroidManifest.xml $R -R $T/app.zip --auto-add-overlay \
  -o $T/res.apk --java $T/r --extra-packages ${P#:}
rm $T/r/com/pridetec/app/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)
