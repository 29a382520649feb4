package com.lib.social;

public final class R {
    public static final class id {
        public static final int selected_view = 2131361792;
        public static final int bt_cancel = 2131362475;
        public static final int layout_auth_title = 2131362474;
        public static final int txt_auth_title = 2131362476;
        public static final int web_view = 2131362477;
    }

    public static final class layout {
        public static final int social_layout = 2130903251;
    }

    public static final class string {
        public static final int bt_cancel = 2131230813;
        public static final int bt_comfirm = 2131230812;
        public static final int tip_auth_denied = 2131230817;
        public static final int tip_get_user_info_failed = 2131230803;
        public static final int tip_pay_canceled = 2131230811;
        public static final int tip_pay_failed = 2131230808;
        public static final int tip_pay_succeed = 2131230810;
        public static final int tip_paying = 2131230807;
        public static final int tip_repay = 2131230809;
        public static final int tip_share_failed = 2131230814;
        public static final int tip_share_succeed = 2131230815;
        public static final int tip_title = 2131230806;
        public static final int tip_user_canceled = 2131230816;
        public static final int title_auth_sina_weibo = 2131230804;
        public static final int title_auth_tencent_weibo = 2131230805;
        public static final int tip_autho_failed_to_try = 2131230800;
        public static final int tip_autho_succeed = 2131230801;
        public static final int tip_autho_canceled = 2131230802;
        public static final int weiboService = 2131231333;
    }
}
