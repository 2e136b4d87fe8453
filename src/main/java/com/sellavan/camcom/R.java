package com.sellavan.camcom;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int banner_bg=0x7f020000;
        public static final int bell=0x7f020001;
        public static final int camcom=0x7f020002;
        public static final int camera=0x7f020003;
        public static final int camera_btn=0x7f020004;
        public static final int camera_sel=0x7f020005;
        public static final int close=0x7f020006;
        public static final int close_button=0x7f020007;
        public static final int close_sel=0x7f020008;
        public static final int compass=0x7f020009;
        public static final int ic_dialog=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int image_bg=0x7f02000c;
        public static final int start_btn=0x7f02000d;
        public static final int start_btn_sel=0x7f02000e;
        public static final int start_button=0x7f02000f;
        public static final int t1=0x7f020010;
        public static final int t2=0x7f020011;
        public static final int toggle_flash=0x7f020012;
    }
    public static final class id {
        public static final int bottomLayout=0x7f050013;
        public static final int cameraButton=0x7f05000f;
        public static final int closeButton=0x7f050011;
        public static final int imageLibButton=0x7f05000e;
        public static final int ivCompass=0x7f050009;
        public static final int pbar=0x7f05000d;
        public static final int photo_save_tips=0x7f05000b;
        public static final int pre_image=0x7f05000a;
        public static final int startButton=0x7f050014;
        public static final int start_image=0x7f050012;
        public static final int surface_camera=0x7f050008;
        public static final int take_image=0x7f05000c;
        public static final int toggleFlashBtn=0x7f050010;
        public static final int tr1=0x7f050004;
        public static final int tr10=0x7f050003;
        public static final int tr2=0x7f050005;
        public static final int tr5=0x7f050006;
        public static final int tr6=0x7f050007;
        public static final int tr7=0x7f050000;
        public static final int tr8=0x7f050001;
        public static final int tr9=0x7f050002;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int main=0x7f030001;
        public static final int main_854=0x7f030002;
        public static final int start=0x7f030003;
    }
    public static final class string {
        public static final int about=0x7f040003;
        public static final int app_name=0x7f040000;
        public static final int camcom=0x7f040002;
        public static final int dev=0x7f040005;
        public static final int focus=0x7f040006;
        public static final int photo_preview=0x7f040008;
        public static final int save_info=0x7f040001;
        public static final int saved=0x7f040007;
        public static final int version=0x7f040004;
    }
}
