package com.selraro.android.lib.newpopupmenu;

public final class R {
    public static final class drawable {
        public static final int panel_background = 2130837837;
        public static final int popup_menu_panel_background_black = 2130837838;
        public static final int popup_menu_panel_background_green = 2130837839;
        public static final int popup_menu_panel_background_pink = 2130837840;
    }

    public static final class id {
        public static final int header_title = 2131624247;
        public static final int icon = 2131624002;
        public static final int items = 2131624248;
        public static final int radioButton1 = 2131624226;
        public static final int title = 2131624003;
    }

    public static final class layout {
        public static final int menu_list_item = 2130903127;
        public static final int menu_single_list_item = 2130903128;
        public static final int popup_menu = 2130903139;
    }
}
