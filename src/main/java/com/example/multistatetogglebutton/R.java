package com.example.multistatetogglebutton;

public final class R {
    public static final class drawable {
        public static final int button_not_pressed = 2130837602;
        public static final int button_pressed = 2130837603;
        public static final int button_section_shape = 2130837604;
        public static final int button_states = 2130837605;
        public static final int ic_launcher = 2130837652;
    }

    public static final class layout {
        public static final int view_center_toggle_button = 2130968723;
        public static final int view_left_toggle_button = 2130968724;
        public static final int view_multi_state_toggle_button = 2130968725;
        public static final int view_right_toggle_button = 2130968726;
        public static final int view_single_toggle_button = 2130968727;

    }

    public static final class style {
        public static final int AppBaseTheme = 2131361804;
        public static final int AppTheme = 2131361957;
        public static final int BlueNormalText = 2131362004;
        public static final int WhiteNormalText = 2131362108;
    }
}
