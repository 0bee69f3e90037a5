package com.belletro.app;

public final class R {
    private R() {}

    public static final class id {
        public static int btnAttach = 2131230825;
        public static int btnBack = 2131230826;
        public static int btnLogin = 2131230827;
        public static int btnLogout = 2131230828;
        public static int btnSubmit = 2131230829;
        public static int btnViewCalendar = 2131230830;
        public static int chkDept1 = 2131230846;
        public static int chkDept10 = 2131230847;
        public static int chkDept11 = 2131230848;
        public static int chkDept12 = 2131230849;
        public static int chkDept13 = 2131230850;
        public static int chkDept2 = 2131230851;
        public static int chkDept3 = 2131230852;
        public static int chkDept4 = 2131230853;
        public static int chkDept5 = 2131230854;
        public static int chkDept6 = 2131230855;
        public static int chkDept7 = 2131230856;
        public static int chkDept8 = 2131230857;
        public static int chkDept9 = 2131230858;
        public static int chkEquip1 = 2131230859;
        public static int chkEquip2 = 2131230860;
        public static int chkEquip3 = 2131230861;
        public static int chkEquip4 = 2131230862;
        public static int chkEquip5 = 2131230863;
        public static int chkEquip6 = 2131230864;
        public static int chkFood1 = 2131230865;
        public static int chkFood2 = 2131230866;
        public static int chkFood3 = 2131230867;
        public static int chkFood4 = 2131230868;
        public static int edtBookingNote = 2131230929;
        public static int edtDetail = 2131230930;
        public static int edtPass = 2131230931;
        public static int edtPurpose = 2131230932;
        public static int edtUser = 2131230933;
        public static int footer = 2131230958;
        public static int formContainer = 2131230960;
        public static int imgIcon = 2131230987;
        public static int imgLogo = 2131230988;
        public static int imgPreview = 2131230989;
        public static int logo = 2131231010;
        public static int main = 2131231012;
        public static int menu_assets = 2131231038;
        public static int menu_booking = 2131231039;
        public static int menu_it_support = 2131231040;
        public static int menu_notebook = 2131231041;
        public static int rvHistory = 2131231148;
        public static int spBkUseType = 2131231187;
        public static int spBookingType = 2131231188;
        public static int spProblemType = 2131231189;
        public static int spUserIn = 2131231190;
        public static int tvDate = 2131231267;
        public static int tvEndDate = 2131231268;
        public static int tvIssue = 2131231269;
        public static int tvRemark = 2131231270;
        public static int tvSolution = 2131231271;
        public static int tvStartDate = 2131231272;
        public static int tvStatus = 2131231273;
        public static int txtDept = 2131231274;
        public static int txtFamily = 2131231275;
        public static int txtTitle = 2131231276;
        public static int txtWelcome = 2131231277;
        public static int webViewCalendar = 2131231295;

        private id() {}
    }

    public static final class anim {
        public static int bounce = 2130771980;
        public static int fade_in = 2130771997;
        public static int fade_in_family = 2130771998;
        public static int menu_press = 2130772012;
        public static int menu_release = 2130772013;
        public static int slide_up = 2130772017;
        public static int slide_up_family = 2130772018;

        private anim() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131035057;

        private color() {}
    }

    public static final class drawable {
        public static int bg_image = 2131165306;
        public static int bg_input = 2131165307;
        public static int btn_orange = 2131165312;
        public static int btn_purple = 2131165313;
        public static int btn_purple_dark = 2131165314;
        public static int cj_logo = 2131165319;
        public static int dashboard_header_bg = 2131165320;
        public static int ic_assets = 2131165327;
        public static int ic_back_arrow = 2131165328;
        public static int ic_booking = 2131165329;
        public static int ic_it = 2131165340;
        public static int ic_laptop = 2131165342;
        public static int ic_launcher_background = 2131165343;
        public static int ic_launcher_foreground = 2131165344;
        public static int ic_user = 2131165354;
        public static int input_bg = 2131165355;
        public static int input_field = 2131165356;
        public static int login_card_bg = 2131165357;
        public static int menu_card_bg = 2131165380;
        public static int minimal_btn_orange = 2131165381;
        public static int minimal_input = 2131165382;
        public static int neumorph_card = 2131165421;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_asset = 2131427356;
        public static int activity_calendar = 2131427357;
        public static int activity_dashboard = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_meeting_booking = 2131427361;
        public static int activity_notebook_request = 2131427362;
        public static int activity_splash = 2131427363;
        public static int activity_ticket = 2131427364;
        public static int custom_spinner_dropdown = 2131427366;
        public static int custom_spinner_item = 2131427367;
        public static int dashboard_header = 2131427368;
        public static int dashboard_menu_item = 2131427369;
        public static int item_ticket_history = 2131427387;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_BelleTro = 2131755096;
        public static int MenuCard = 2131755322;
        public static int MenuLabel = 2131755323;
        public static int Theme_BelleTro = 2131755624;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
