/*
 * Holds only string constants, with no methods and no state: bill and account types, product order
 * codes with display names and order actions, VM and payment statuses, group, business and role
 * names, attribute keys, setting labels and keys, audit and token types, and client types. A
 * constant is only its literal, so two constants with the same text are interchangeable as values,
 * and editing a literal changes what every use of that constant produces or matches. Many role,
 * group and setting values are Chinese display text rather than ASCII keys, so every character,
 * including full-width brackets, is part of the value.
 */
package com.norvalio.main.common;

/**
 * Every member is a public static final String initialised from a literal, so nothing here runs or
 * changes at run time.
 */
public class Constant {
    /**
     * Three bill types; their values are lowercase words that match the lowercased tail of each
     * constant name.
     */
    public static final String BILL_TYPE_PACKAGE = "package";
    public static final String BILL_TYPE_MONTH = "month";
    public static final String BILL_TYPE_DEMAND = "demand";

    /**
     * Two account types, "global" and "single"; no other account type value is defined here.
     */
    public static final String ACCOUNT_TYPE_GLOBAL = "global";
    public static final String ACCOUNT_TYPE_SINGLE = "single";

    public static final String DEFAULT_PRICE_TYPE = "default";

    public static final String PUBLIC_ADDOMAIN = "cloud.com";

    /**
     * Product codes run from PRO01 to PRO14, and each has a _NAME display string. The action
     * constants under a code reuse the same few words across products, so an action value alone,
     * for example "extension", cannot tell PRO01 from PRO14 and has to be read together with the
     * order type code.
     */
    public static final String ORDER_TYPE_APP = "PRO01";
    public static final String ORDER_TYPE_APP_NAME = "远程云应用";
    public static final String ORDER_APP_REQUEST = "request";
    public static final String ORDER_APP_EXTENSION = "extension";
    public static final String ORDER_APP_INSTALL = "install";

    public static final String ORDER_TYPE_CAE_APP = "PRO02";
    public static final String ORDER_TYPE_CAE_APP_NAME = "远程仿真应用";
    public static final String ORDER_CAE_APP_REQUEST = "request";
    public static final String ORDER_CAE_APP_EXTENSION = "extension";
    public static final String ORDER_CAE_APP_INSTALL = "install";

    public static final String ORDER_TYPE_VIRTUAL = "PRO03";
    public static final String ORDER_TYPE_VIRTUAL_NAME = "共享云桌面";
    public static final String ORDER_VIRTUAL_REQUEST = "request";
    /**
     * "reassign" is defined only for PRO03; every other product with actions uses some of request,
     * extension and install.
     */
    public static final String ORDER_VIRTUAL_REASSIGN = "reassign";
    public static final String ORDER_VIRTUAL_EXTENSION = "extension";
    
    public static final String ORDER_TYPE_APP_SERVER = "PRO04";
    public static final String ORDER_TYPE_APP_SERVER_NAME = "应用服务器";
    public static final String ORDER_APP_SERVER_REQUEST = "request";
    public static final String ORDER_APP_SERVER_EXTENSION = "extension";

    public static final String ORDER_TYPE_WISE_CLOUD = "PRO05";
    public static final String ORDER_TYPE_WISE_CLOUD_NAME = "专有云";
    public static final String ORDER_WISE_CLOUD_REQUEST = "request";
    public static final String ORDER_WISE_CLOUD_EXTENSION = "extension";

    public static final String ORDER_TYPE_WISE_DISK = "PRO06";
    public static final String ORDER_TYPE_WISE_DISK_NAME = "区块链网盘";
    public static final String ORDER_WISE_DISK_REQUEST = "request";
    public static final String ORDER_WISE_DISK_EXTENSION = "extension";

    public static final String ORDER_TYPE_PARA_CLOUD = "PRO07";
    public static final String ORDER_TYPE_PARA_CLOUD_NAME = "专有仿真云";
    public static final String ORDER_PARA_CLOUD_REQUEST = "request";
    public static final String ORDER_PARA_CLOUD_EXTENSION = "extension";
    public static final String ORDER_TYPE_PHYSICS_SERVER = "PRO08";
    public static final String ORDER_TYPE_PHYSICS_SERVER_NAME = "物理云桌面";
    public static final String ORDER_PHYSICS_SERVER_REQUEST = "request";
    public static final String ORDER_PHYSICS_SERVER_EXTENSION = "extension";

    /**
     * PRO09 to PRO13 have only a code and a display name; no action constants follow them.
     */
    public static final String ORDER_TYPE_LOCAL_DISK = "PRO09";
    public static final String ORDER_TYPE_LOCAL_DISK_NAME = "本地磁盘扩展";

    public static final String ORDER_TYPE_BAND = "PRO10";
    public static final String ORDER_TYPE_BAND_NAME = "网络带宽";

    public static final String ORDER_TYPE_GROUP_ACCOUNT = "PRO11";
    public static final String ORDER_TYPE_GROUP_ACCOUNT_NAME = "用户包";

    public static final String ORDER_TYPE_LINK = "PRO12";
    public static final String ORDER_TYPE_LINK_NAME = "专线链路";

    public static final String ORDER_TYPE_OPTIMIZE = "PRO13";
    public static final String ORDER_TYPE_OPTIMIZE_NAME = "算法优化包";

    public static final String ORDER_TYPE_APP_LICENSE = "PRO14";
    public static final String ORDER_TYPE_APP_LICENSE_NAME = "商业软件授权";
    public static final String ORDER_APP_LICENSE_REQUEST = "request";
    public static final String ORDER_APP_LICENSE_EXTENSION = "extension";

    /**
     * Eight VM statuses with lowercase values. VM_STATUS_LICENSE_LIMITED holds "limited", not a
     * word taken from its whole name, so a search by value has to use "limited".
     */
    public static final String VM_STATUS_INACTIVE = "inactive";
    public static final String VM_STATUS_FAIL  = "fail";
    public static final String VM_STATUS_NEW  = "new";
    public static final String VM_STATUS_MAINTAIN  = "maintain";
    public static final String VM_STATUS_ACTIVE = "active";
    public static final String VM_STATUS_REMOVED  = "removed";
    public static final String VM_STATUS_LOCKED  = "locked";
    public static final String VM_STATUS_LICENSE_LIMITED  = "limited";

    /**
     * Six payment states, each value a lowercase word followed by "_payment", for example
     * ORDER_AUTO_PAYMENT is "auto_payment".
     */
    public static final String ORDER_DUE_PAYMENT  = "due_payment";
    public static final String ORDER_SUCC_PAYMENT  = "succ_payment";
    public static final String ORDER_CANCEL_PAYMENT = "cancel_payment";
    public static final String ORDER_FAIL_PAYMENT = "fail_payment";
    public static final String ORDER_AUTO_PAYMENT = "auto_payment";
    public static final String ORDER_SYSTEM_PAYMENT = "system_payment";


    /**
     * Group and root-department names are Chinese display text, so the exact characters are the
     * value.
     */
    public static final String GROUP_MGM = "管理域";
    public static final String GROUP_CLOUD = "公有云域";
    public static final String GROUP_ONLINE = "在线管理域";
    public static final String ORG_ROOT = "根部门";

    // resource channel business define
    public static final String BUS_MGM = "公有云管理业务";
    public static final String BUS_CLOUD = "公有云业务";
    public static final String BUS_LICENSE = "License管理业务";
    public static final String BUS_PARTNER = "渠道管理业务";
    public static final String BUS_CHANNEL = "资源分销业务";
    public static final String BUS_RETAIL = "资源商店业务";
    public static final String BUS_WORKORDER = "工单管理业务";

    public static final String BUS_ONLINE = "在线设备业务";
    public static final String ROLE_ONLINE_ADMIN = "在线设备管理员";

    public static final String BUS_3DE = "3de租赁业务";
    public static final String ROLE_3DE_ADMIN = "3de管理员";
    public static final String ROLE_3DE_USER = "3de成员";

    /**
     * ROLE_SYSTEM_ADMIN has the same text as ORG_ADMIN and ROLE_ADMIN below, so all three are
     * equal strings; changing only one makes it stop matching the others.
     */
    public static final String ROLE_ORG_ADMIN = "云管理员";
    public static final String ROLE_SECURITY_ADMIN = "安全保密管理员";
    public static final String ROLE_SYSTEM_ADMIN = "系统管理员";
    public static final String ROLE_SECURITY_AUDITOR = "安全审计员";
    public static final String ROLE_ENTERPRISE_ADMIN = "企业管理员";
    /**
     * Same text as ROLE_MEMBER further down, so the two are equal strings.
     */
    public static final String ROLE_CLOUD_MEMBER = "公有云成员";
    public static final String ROLE_LICENSE_ADMIN = "License管理员";
    public static final String ROLE_LICENSE_USER = "License申请人";
    
    /**
     * These four sales-hierarchy role values share one Chinese prefix and differ only in the
     * trailing title.
     */
    public static final String ROLE_LSZY_SALES_ADMIN = "联思智云销售总监";
    public static final String ROLE_LSZY_REGION_SALES_ADMIN = "联思智云区域总监";
    public static final String ROLE_LSZY_SALES = "联思智云销售经理";
    public static final String ROLE_LSZY_SALES_ASSISTANT = "联思智云渠道助理";

    public static final String ROLE_PARTNER_SALES = "合作伙伴销售";

    public static final String ROLE_CHANNEL_ADMIN = "分销管理员";
    public static final String ROLE_CHANNEL_USER = "分销销售";

    public static final String ROLE_SERVICE_ADMIN = "服务管理员";
    public static final String ROLE_SERVICE_USER = "服务人员";

    public static final String ROLE_OPERATION_ADMIN = "运营经理";
    public static final String ROLE_OPERATION_USER = "运营人员";

    public static final String ROLE_BUSINESS_ADMIN = "商务经理";
    public static final String ROLE_BUSINESS_USER = "商务人员";

    public static final String ROLE_DEPLOY_ADMIN = "运维经理";
    public static final String ROLE_DEPLOY_USER = "运维人员";

    public static final String ROLE_RETAIL_ADMIN = "代理商管理员";

    public static final String ROLE_WORKORDER_ADMIN = "工单管理员";
    public static final String ROLE_WORKORDER_USER = "工单用户";
    public static final String ROLE_WORKORDER_SOLVER = "工单处理人";

    // partner
    public static final String BUS_PARTNER_ATTR_CODE = "partner_code";
    /**
     * Every partner attribute key starts with "partner_" and is lowercase snake case.
     */
    public static final String BUS_PARTNER_ATTR_CONTACT = "partner_contact";
    public static final String BUS_PARTNER_ATTR_LEVEL = "partner_level";
    public static final String BUS_PARTNER_ATTR_PHONE = "partner_phone";
    public static final String BUS_PARTNER_ATTR_DISTRICT = "partner_district";
    public static final String BUS_PARTNER_ATTR_EMAIL = "partner_email";
    public static final String BUS_PARTNER_ATTR_DETAIL = "partner_detail";
    // channel
    public static final String BUS_CHANNEL_MAIL_PREFER = "mailPrefer";
    public static final String BUS_CHANNEL_TRIAL_EXPIRATION_NOTIFY  = "trial_expiration_notify";
    public static final String BUS_CHANNEL_AUTO_APPROVE = "autoApprove";
    // user
    public static final String USER_ATTR_SALE = "maintain_sale";
    public static final String USER_SEND_MAIL = "send_email";
    public static final String THREEDE_AUTHORIZATION = "threede_authorization";
    // retail
    public static final String BUS_RETAIL_ATTR_BELONG = "create_belong";
    // partner district
    public static final String ROLE_LSZY_REGION_SALES_ADMIN_ATTR_DISTRICT = "opp_district";
    // partner manager role
    public static final String ROLE_PARTNER_ADMIN = "联思智云合作伙伴管理员";
    public static final String ROLE_PARTNER_REGION_ADMIN = "联思智云合作伙伴区域管理员";
    public static final String ROLE_PARTNER_VIEWER = "联思智云合作伙伴查看者";
    // opportunity status
    public static final String OPP_UNREPORT = "unreport";
    public static final String OPP_APPROVAL = "approval";
    public static final String OPP_APPROVED = "approved";
    public static final String OPP_REJECTED = "rejected";
    // partner level
    public static final String LEVEL_1 = "L1";
    public static final String LEVEL_2 = "L2";
    public static final String LEVEL_3 = "L3";
    public static final String LEVEL_4 = "L4";

    /**
     * ORG_ADMIN, ROLE_ADMIN and ROLE_SYSTEM_ADMIN all hold the same literal.
     */
    public final static String ORG_ADMIN = "系统管理员";

    public final static String ROLE_ADMIN = "系统管理员";

    public final static String ROLE_MEMBER = "公有云成员";

    /**
     * "longtext" and "datetime" are MySQL column type names, kept as plain strings.
     */
    public final static String DB_LONGTEXT = "longtext";

    public final static String DB_DATE = "datetime";

    /**
     * Three role-group labels in Chinese, numbered 1 to 3 by constant name only.
     */
    public final static String ROLE_GROUP_1 = "管理员";
    public final static String ROLE_GROUP_2 = "职务";
    public final static String ROLE_GROUP_3 = "项目管理";

    /**
     * Two token types: "repwd" and "validate".
     */
    public final static String TOKEN_TYPE_REPWD = "repwd";
    public final static String TOKEN_TYPE_VALIDATE = "validate";

    /**
     * Two audit types, login and action, plus four GraphQL operation types named after query and
     * the create, update and delete operations.
     */
    public final static String AUDIT_TYPE_LOGIN = "login";
    public final static String AUDIT_TYPE_ACTION = "action";
    public final static String AUDIT_TYPE_GRAPHQL_QUERY = "query";
    public final static String AUDIT_TYPE_GRAPHQL_CREATE = "create";
    public final static String AUDIT_TYPE_GRAPHQL_UPDATE = "update";
    public final static String AUDIT_TYPE_GRAPHQL_DELETE = "delete";

    /**
     * Five setting editor kinds. The image kind is stored as "img", not "image".
     */
    public final static String SETTING_UPDATER_IMAGE = "img";
    public final static String SETTING_UPDATER_INPUT = "input";
    public final static String SETTING_UPDATER_NUMBER = "number";
    public final static String SETTING_UPDATER_SELECT = "select";
    public final static String SETTING_UPDATER_CHECKBOX = "checkbox";

    /**
     * SETTING_TYPE_* constants are group labels. Key constants such as SETTING_FINANCESEAL are
     * separate lowercase ASCII strings.
     */
    public final static String SETTING_TYPE_FINANCE = "财务参数";
    public final static String SETTING_FINANCESEAL = "financeseal";

    public final static String SETTING_TYPE_SYSTEM = "系统参数";

    public final static String SETTING_TYPE_REGISTER = "注册参数";
    /**
     * Three register keys, each starting with "enable_register"; the plain one is a prefix of the
     * other two, so prefix matching would catch all three.
     */
    public final static String SETTING_ENABLE_REGISTER_REQUEST = "enable_register_request";
    public final static String SETTING_ENABLE_REGISTER = "enable_register";
    public final static String SETTING_ENABLE_REGISTER_APPROVAL = "enable_register_approval";

    /**
     * Unlike the other setting types, this label is uppercase ASCII rather than Chinese text.
     */
    public static final String SETTING_TYPE_PARACLOUD = "PARACLOUD";
    public static final String SETTING_PARACLOUD_ADDRESS = "paracloud_address";
    public static final String SETTING_PARACLOUD_OTP_TIMEOUT = "paracloud_otp_timeout";

    /**
     * Client types mix Chinese display text with ASCII identifiers ("webview", "wisecloudclient").
     */
    public static final String CLIENT_TYPE_WEB = "网页客户端";
    public static final String CLIENT_TYPE_GUACAMOLE = "webview";
    public static final String CLIENT_TYPE_CLIENT = "本地客户端";
    public static final String CLIENT_TYPE_CLOUDCLIENT = "wisecloudclient";

    public final static String SETTING_TYPE_COUPON = "代金券配置";
    public final static String SETTING_TYPE_COUPON_SCALE = "coupon_scale";

    public final static String SETTING_TYPE_CUSTOMER = "客服系统";
    public final static String SETTING_CUSTOMER_SERVICE = "customer_service";

    public final static String SETTING_TYPE_WORKORDER = "工单管理";
    public final static String SETTING_WORKORDER_CATEGORY = "workorder_category";

    /**
     * Each password and lock setting pairs a Chinese label with a *_CATEGORY key. Some keys do not
     * follow the constant name: SETTING_PASSWORD_PRE_DAY_CATEGORY is "password_notify_day".
     */
    public final static String SETTING_PASSWORD_LENGTH = "密码长度";
    public final static String SETTING_PASSWORD_LENGTH_CATEGORY = "password_length";

    public final static String SETTING_PASSWORD_OVERDUE = "密码最长使用期限";
    public final static String SETTING_PASSWORD_OVERDUE_CATEGORY = "password_overdue";

    public final static String SETTING_PASSWORD_PRE_DAY = "密码到期预提醒天数";
    public final static String SETTING_PASSWORD_PRE_DAY_CATEGORY = "password_notify_day";

    public final static String SETTING_USER_LOCKED_THRESHOLD = "帐户锁定阈值";
    public final static String SETTING_USER_LOCKED_THRESHOLD_CATEGORY = "user_locked_threshold";

    /**
     * The key value is "user_unlock_time", spelled differently from the constant name.
     */
    public final static String SETTING_USER_ULOCKED_TIME = "账号锁定自动解锁";
    public final static String SETTING_USER_ULOCKED_TIME_CATEGORY = "user_unlock_time";

    public final static String SETTING_TYPE_CLASSIFIED = "密级管理";
    /**
     * "data_classified" is the key that goes with the Chinese classification label above.
     */
    public final static String SETTING_TYPE_CLASSIFIED_CATEGORY = "data_classified";

    /**
     * Joined in front of a name, for example "cloud_" + "team1" gives "cloud_team1"; the
     * underscore is already part of the prefix.
     */
    public final static String PUBLICCLOUD_GROUP_PREFIX = "cloud_";
    /**
     * Joined after a name, for example "team1" + "_分享组" gives "team1_分享组"; the underscore here is
     * ASCII and the rest is Chinese.
     */
    public final static String SHAREGROUP_SUFFIX = "_分享组";

    public final static String SETTING_AUTO_APPROVAL = "自动审批";
    /**
     * The labels on this line and the next use full-width parentheses, so an ASCII "(" does not
     * match them.
     */
    public final static String SETTING_AUTO_APPROVAL_DELAY_MINS = "部署间隔时间（分钟）";
    public final static String SETTING_AUTO_APPROVAL_RECYCLE_DELAY_MINS = "回收间隔时间（分钟）";
    /**
     * The test-user auto-lock label is only a display string; no day count is defined with it.
     */
    public final static String SETTING_AUTO_LOCKED_DAYS = "测试用户自动锁定时间";

}
