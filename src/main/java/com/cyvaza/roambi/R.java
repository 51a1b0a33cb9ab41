package com.cyvaza.roambi;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	
    public static final class attr {
    }
    
    public static final class drawable {
        public static final int default568h2x = 0x7f020000;
        public static final int ic_action_next_item = 0x7f020001;
        public static final int ic_action_previous_item = 0x7f020002;
        public static final int ic_action_remove = 0x7f020003;
        public static final int icon = 0x7f020004;
        public static final int roambi_button = 0x7f020005;
        public static final int roambi_button_text_color = 0x7f020006;
        public static final int roambi_progressbar_style = 0x7f020007;
        public static final int screen = 0x7f020008;
        public static final int splash_landscape = 0x7f020009;
    }
    
    public static final class layout {
        public static final int cordova = 0x7f030000;
        public static final int debug = 0x7f030001;
        public static final int loading = 0x7f030002;
        public static final int main = 0x7f030003;
        public static final int splash = 0x7f030004;
        public static final int webview = 0x7f030005;
    }
    
    public static final class id {
        public static final int buttonGoUri = 0x7f090009;
        public static final int cancel = 0x7f09000b;
        public static final int debugUri = 0x7f090001;
        public static final int imageView1 = 0x7f090005;
        public static final int launchUriButton = 0x7f090003;
        public static final int progressBar1 = 0x7f090006;
        public static final int showSplash = 0x7f090004;
        public static final int splash = 0x7f09000a;
        public static final int switchLocal = 0x7f090007;
        public static final int textEditUri = 0x7f090008;
        public static final int useLocalToggle = 0x7f090002;
        public static final int webView1 = 0x7f090000;
    }
    
    public static final class style {
        public static final int DialogAnimations = 0x7f080000;
        public static final int RoambiProgressBar = 0x7f080001;
        public static final int Theme_Roambi = 0x7f080002;
        public static final int Theme_Roambi_Dialog = 0x7f080003;
    }
    
    public static final class string {
        public static final int activity_name = 0x7f070000;
		public static final int app_name = 0x7f070001;
        public static final int app_uri = 0x7f070002;
        public static final int button_cancel = 0x7f070003;
        public static final int com_crashlytics_android_build_id = 0x7f070004;
        public static final int launcher_name = 0x7f070005;
        public static final int www_local = 0x7f070006;
        public static final int www_remote = 0x7f070007;
    }
    
    public static final class xml {
        public static final int config = 0x7f060000;
    }
    
    public static final class animator {
    	public static final int slide_up = 0x7f050000;
    }
    
    public static final class anim {
	    public static final int hold = 0x7f040000;
	    public static final int slide_in_up = 0x7f040001;
	    public static final int slide_out_down = 0x7f040002;
	    public static final int zoom_enter = 0x7f040003;
	    public static final int zoom_exit = 0x7f040004;
	}
    
}
