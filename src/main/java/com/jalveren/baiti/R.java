package com.jalveren.baiti;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int white = 2131035057;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        public static int logo = 2131165342;
    }

    public static final class id {
        private id() {
        }

        public static int backFromBroadbandBtn = 2131230813;
        public static int backFromCardsBtn = 2131230814;
        public static int backFromQueryMenuBtn = 2131230815;
        public static int balanceBtn = 2131230816;
        public static int broadbandBox = 2131230829;
        public static int broadbandBtn = 2131230830;
        public static int broadbandResultText = 2131230831;
        public static int cardPassEdit = 2131230836;
        public static int cardResultText = 2131230837;
        public static int cardUserEdit = 2131230838;
        public static int cardsBox = 2131230839;
        public static int cardsBtn = 2131230840;
        public static int doBroadbandQueryBtn = 2131230896;
        public static int doCardQueryBtn = 2131230897;
        public static int homeBox = 2131230956;
        public static int loginBtn = 2131230986;
        public static int progressBar = 2131231105;
        public static int queryMenuBox = 2131231108;
        public static int servicesBtn = 2131231144;
        public static int subscriberIdEdit = 2131231183;
        public static int webView = 2131231254;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_JalverenApp = 2131755627;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
