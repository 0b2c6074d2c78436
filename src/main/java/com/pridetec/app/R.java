package com.pridetec.app;

public final class R {
    private R() {}

    public static final class id {
        public static int roomCodeInput = 2131230841;
        public static int generateCodeBtn = 2131230808;
        public static int connectBtn = 2131230791;
        public static int disconnectBtn = 2131230800;
        public static int testLocalBtn = 2131230885;
        public static int stopLocalBtn = 2131230868;
        public static int statusText = 2131230867;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }
}
