package com.example.luttulibrary;

public final class R {

    public static final class anim {
        public static final int clockwise_rotation = 2130968579;
        public static final int fade_in = 2130968580;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837568;
        public static final int progress_img = 2130837597;
    }

    public static final class id {
        public static final int checkbox = 2131427466;
        public static final int layout = 2131427465;
        public static final int progressBar1 = 2131427463;
        public static final int progressBar2 = 2131427464;
    }

    public static final class layout {
        public static final int loadingicon = 2130903052;
        public static final int never_show = 2130903054;
    }

    public static final class string {
        public static final int app_name = 2131099654;
        public static final int location_instructions = 2131099658;
        public static final int location_settings = 2131099656;
        public static final int location_settings_title = 2131099655;
        public static final int location_skip = 2131099657;
        public static final int never_show_again = 2131099659;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165185;
        public static final int AppTheme = 2131165186;
    }
}
