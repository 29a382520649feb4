package com.lib.api;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020053;
    }
    public static final class layout {
        public static final int main=0x7f030095;
    }
    public static final class raw {
		public static final int cer_shangpin=0x7f050004;
		public static final int cer_formal=0x7f050003;

    }
    public static final class string {
        public static final int app_name=0x7f080063;
        public static final int hello=0x7f080062;
    }
}
