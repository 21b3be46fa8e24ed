/*
 * Collects the SDK's shared constants in one interface, so every class that implements or
 * references M2Const reads the same values; interface fields are implicitly public, static and
 * final. It groups integer request codes, outcome strings, server path fragments and key names.
 * Small sets of share, pay, account and language values sit in nested interfaces. No state or call
 * order is involved.
 */
package com.m2.motusdk;

public interface M2Const {

    /**
     * The request codes are all distinct (0x404 to 0x40c, 0x44d to 0x44f, then 0x6A5 and 0x6A6),
     * so one handler can switch on them without two requests colliding.
     */
    int REQUEST_LOGIN = 0x405;

    int REQUEST_REGISTER = 0x404;

    int REQUEST_SHARE = 0x406;

    int REQUEST_SWITCH = 0x407;

    int REQUEST_WRITE_PERMISSIONS = 0x408;

    int REQUEST_BIND_ACCOUNT = 0x409;

    int REQUEST_BIND_EMAIL = 0x40a;

    int REQUEST_REAL_NAME = 0x40b;

    int REQUEST_JUST_SHARE = 0x40c;

    int REQUEST_HW_SIGN_IN = 0x44d;

    int REQUEST_HW_CHECK_ENV = 0x44e;

    int REQUEST_HW_CREATE_PURCHASE = 0x44f;

    int REQUEST_M2_PERMISSIONS = 0x6A5;

    int REQUEST_CHOOSE_PAY_WAY = 0x6A6;

    String PN_FACEBOOK = "com.facebook.katana";
    String PN_INSTAGRAM = "com.instagram.android";
    String PN_TWITTER = "com.twitter.android";

    /**
     * Bind, login and RESULT outcomes use the same strings "0", "-1" and "1", so a value from one
     * set compares equal to the matching value in another.
     */
    String Bind_SUCCESS = "0";
    String Bind_FAIL = "-1";

    String LOGIN_SUCCESS = "0";
    String LOGIN_FAIL = "-1";
    String LOGIN_CANCEL = "1";

    /**
     * GET_CODE_PHONE_LOGIN and GET_CODE_BIND_PHONE are both 1, so anything receiving this number
     * cannot tell those two purposes apart.
     */
    int GET_CODE_PHONE_LOGIN = 1;
    int GET_CODE_BIND_PHONE = 1;
    int GET_CODE_BIND_EMAIL = 7;
    int GET_CODE_PHONE_CHANGE_PWD = 5;
    int GET_CODE_EMAIL_CHANGE_PWD = 8;

    int LOGIN_ACCOUNT = 1;
    int LOGIN_PHONE = 2;
    int LOGIN_GUEST = 3;
    int LOGIN_THIRD = 4;

    /**
     * WX_PAY is "wxpay" while PAY_TYPE.WX is "wechat"; the two strings never match each other, so
     * one cannot stand in for the other.
     */
    String WX_PAY = "wxpay";
    String ALI_PAY = "alipay";

    /**
     * Most path fragments begin with a slash, but FEEDBACK and GAME_PROMPT end with one instead,
     * so the two groups cannot be appended to the same base string in the same way.
     */
    String MODIFY_PWD = "/modifypwd";
    String LOGIN = "/login";
    String CHECK_BIND = "/checkbind";
    String GET_BIND_INFO = "/getbindinfo";
    String CHECK_REAL_NAME = "/checkrealname";
    String ADD_REAL_NAME = "/addrealname";
    String REGISTER = "/register";
    String GET_CODE = "/getcode";
    String NEW_BIND = "/newbind";
    String BIND_ACCOUNT = "/bindaccount";
    String BIND_PHONE = "/bindphone";
    String UNBIND_PHONE = "/unbindphone";
    String BIND_EMAIL = "/bindemail";
    String GET_GAME_CONFIG = "/getgameconfig";
    String FEEDBACK = "feedback/";
    String GAME_PROMPT = "gameprompt/";
    String CHANGE_PWD = "/changepwd";
    String NEW_LOGIN = "/newlogin";
    String GET_WECHAT_TOKEN = "/getwechattoken";

    interface KEY {
        String M2_ACC_ID = "m2sdkAccId";
        String M2_NICKNAME = "m2NickName";
        String M2_ACC_TYPE = "m2AccType";
        String M2_SDK_ACC = "m2sdkAccount";
        String M2_SDK_PWD = "m2sdkPwd";
        String M2_SDK_PHONE = "m2sdkPhone";
        String M2_GUEST_ACC = "m2guestAccId";
        String M2_LOGIN_WAY = "m2sdkLoginWay";
        String M2_TOKEN = "m2sdkToken";
        String M2_ORI_ID = "m2OriId";

        String OPEN_PHONE = "open_phone";
        String OPEN_EMAIL = "open_email";
        String OPEN_GUEST = "open_guest";
        String OPEN_WX = "open_wx";
        String OPEN_FB = "open_fb";
        String OPEN_AUTO = "open_auto";
        String OPEN_QQ = "open_qq";
        String OPEN_GP = "open_gp";
        String OPEN_HW = "open_hw";
        String OPEN_M2ACCOUNT = "open_m2_account";

        String LAST_M2ACC_TYPE = "last_m2_acc_Type";

        String GP_ORI_ORDER_LIST = "gp_ori_order_list";

        String HAS_CREATE_GUEST = "hasCreateGuest";

        String HAS_REQUEST_PERMISSION = "has_request_permission";
        String MT_DO_NOT_ASK_PERMISSION = "mt_do_not_ask_permission";
        /**
         * MT_HAS_AUTH is the only key here that ends in an underscore, unlike the complete names
         * around it.
         */
        String MT_HAS_AUTH = "mt_has_auth_";
        String MT_HAS_ACCEPT_AGREEMENT = "mt_has_accept_agreement";
    }

    interface SHARE_TYPE {
        /**
         * SHARE_TYPE.WX and PAY_TYPE.WX are both "wechat", so the string alone does not show which
         * of the two sets it came from.
         */
        String WX = "wechat";
        String FB = "facebook";
        String TWITTER = "twitter";
        String QQ = "qq";
        String INS = "instagram";
        String SAVE = "save";
    }

    interface PAY_TYPE {
        String WX = "wechat";
        String ALI = "alipay";
    }

    interface ACCOUNT_TYPE {
        /**
         * Account type numbers have gaps: 4, 6, 7, 9, 10, 11, 13 and 14 have no name here, so a
         * lookup by number can meet values that match none of these.
         */
        int GUEST = 0;
        int MOTU = 1;
        int WECHAT = 2;
        int QQ = 3;
        int GOOGLE = 5;
        int M2SDK = 8;
        int FB = 12;
        int HUAWEI = 15;
    }

    interface URL_PATH {
        String ALI_PAY = "/alipay/pay";
        String GP_PAY = "/google/pay";
        String HW_PAY = "/huawei/pay";
        String WX_PAY = "/wxpay/pay";
    }

    interface LAN {
        /**
         * Language codes run without gaps from UNDEFINE at 0 to TR at 15, so any value in that
         * range matches exactly one name.
         */
        int UNDEFINE = 0;
        int ZHS = 1;
        int ZHT = 2;
        int EN = 3;
        int JP = 4;
        int KO = 5;
        int FR = 6;
        int DE = 7;
        int IT = 8;
        int ES = 9;
        int PT = 10;
        int RU = 11;
        int VI = 12;
        int TH = 13;
        int AR = 14;
        int TR = 15;
    }

    interface RESULT {
        String OK = "0";
        String FAIL = "-1";
        String CANCEL = "1";
    }

}
