package demo;

public final class R {
    public static final class string {
        public static final int alert_dialog_title=0x7f060000;
        public static final int app_name=0x7f060001;
        public static final int on_back_pressed=0x7f060002;
    }
    public static final class style {
        public static final int Giris=0x7f070000;
        public static final int Oyun=0x7f070001;
        public static final int Splash=0x7f070002;
    }
    public static final class color {
        public static final int altin=0x7f010000;
        public static final int ic_launcher_background=0x7f010001;
        public static final int koyu=0x7f010002;
    }
    public static final class drawable {
        public static final int acilis_pencere=0x7f020000;
        public static final int ic_launcher_bg=0x7f020001;
        public static final int ic_launcher_fg=0x7f020002;
        public static final int splash_bg=0x7f020003;
        public static final int splash_karartma=0x7f020004;
        public static final int splash_logo=0x7f020005;
        public static final int splash_logo_kucuk=0x7f020006;
        public static final int splash_progress=0x7f020007;
    }
    public static final class id {
        public static final int bgView=0x7f030000;
        public static final int layout=0x7f030001;
        public static final int logoView=0x7f030002;
        public static final int progressView=0x7f030003;
        public static final int sloganView=0x7f030004;
        public static final int tipsView=0x7f030005;
    }
    public static final class layout {
        public static final int splash_dialog=0x7f040000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f050000;
        public static final int ic_launcher_round=0x7f050001;
    }
}
