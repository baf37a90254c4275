package ca.mitemex.newcomer;

public final class R {

    private R() {}

    public static final class drawable {

        public static int ic_toolkit = 0x7f010000;

        private drawable() {}

    }

}
