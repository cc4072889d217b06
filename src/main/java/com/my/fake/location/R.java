package com.my.fake.location;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int alert_dialog_icon=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int logo=0x7f020002;
        public static final int pin=0x7f020003;
        public static final int stat_icon=0x7f020004;
    }
    public static final class id {
        public static final int button=0x7f050003;
        public static final int close=0x7f050004;
        public static final int entry=0x7f050000;
        public static final int entry2=0x7f050002;
        public static final int logo=0x7f050001;
        public static final int mapview=0x7f050005;
        public static final int zoom=0x7f050006;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int alert_dialog_ok=0x7f040006;
        public static final int alert_dialog_title=0x7f040004;
        public static final int alert_dialog_title1=0x7f040005;
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040007;
        public static final int title_button=0x7f040001;
        public static final int title_close=0x7f040002;
        public static final int title_provider=0x7f040003;
    }
}
