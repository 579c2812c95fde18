package com.ixvibex.navlib;

public final class R {

    public static final class id {
        public static final int navPager = 2131361823;
        public static final int sog = 2131361855;
        public static final int set = 2131361864;
        public static final int dft = 2131361861;
        public static final int cog = 2131361858;
        public static final int heading = 2131361852;
        public static final int boatSpeed = 2131361849;
        public static final int drawer_layout = 2131361822;
        public static final int left_drawer = 2131361824;

        public static final int tableRow1 = 2131361847;
        public static final int tableRow2 = 2131361867;
        public static final int tableRow3 = 2131361853;
        public static final int tableRow4 = 2131361856;
        public static final int tableRow5 = 2131361859;
        public static final int tableRow6 = 2131361862;
        public static final int tableRaw2 = 2131361850;

        public static final int wind2 = 2131361882;
        public static final int trueWindDirection = 2131361883;
        public static final int apparentWindSpeed = 2131361884;
        public static final int apparentWindAngle = 2131361885;
        public static final int apparentWindDirection = 2131361886;
        public static final int groundWindAngle = 2131361877;
        public static final int groundWindAngleChart = 2131361878;
        public static final int vmg = 2131361870;
        public static final int vmgChart = 2131361871;

        public static final int trueWindSpeed = 2131361865;
        public static final int trueWindSpeedChart = 2131361866;
        public static final int trueWindAngle = 2131361868;
        public static final int trueWindAngleChart = 2131361869;

        public static final int vmc = 2131361879;
        public static final int vmcChart = 2131361880;
        public static final int textView1 = 2131361848;
        public static final int textView2 = 2131361851;
        public static final int textView3 = 2131361854;
        public static final int textView4 = 2131361857;
        public static final int textView5 = 2131361860;
        public static final int textView6 = 2131361863;

    }

    public static final class layout {
        public static final int main_layout = 2130903043;
        public static final int target_layout = 2130903052;

        public static final int speed_data_layout = 2130903051;
        public static final int wind_data_layout = 2130903060;
        public static final int wind2_layout = 2130903059;

        public static final int vmc_layout = 2130903057;

    }

    public static final class drawable {
        public static final int ic_launcher = 2130837527;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131034112;
        public static final int activity_vertical_margin = 2131034113;
        public static final int mediumText = 2131034114;
        public static final int bigText = 2131034115;
    }

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int hello_world = 2131099649;
        public static final int action_settings = 2131099650;
        public static final int set_instruments_server_in_preferences = 2131099651;

    }

    public static final class style {
        public static final int NavStyle = 2131165184;
    }
}
