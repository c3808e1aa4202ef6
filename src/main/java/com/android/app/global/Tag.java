/*
 * Gathers the fixed strings the app keys its data by: field and key names, the interface codes
 * api_0000 to api_0044, view names and single-letter flags. Every member is a public static final
 * String with no methods or state, so nothing depends on call order and any class reads the fields
 * directly. Each field is a compile-time constant, so classes that use one keep their own copy of
 * its text, and a changed value only takes effect in classes rebuilt after the change.
 */
package com.android.app.global;

public class Tag {
    /**
     * Boolean flags kept as text; these match what String.valueOf(boolean) returns, so test them
     * with equals, because a string built at run time is a separate object and == on it gives
     * false.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    /**
     * Holds "appId", while APP_ID further down holds "APP_ID"; key matching is case-sensitive, so
     * these are two separate keys and a value put under one is not found under the other.
     */
    public static final String APPID = "appId";
    public static final String ID = "id";
    /**
     * Holds "menu_index", a different key from INDEX, which holds "index".
     */
    public static final String MENU_INDEX = "menu_index";
    public static final String LABEL = "label";
    public static final String NAME = "name";
    /**
     * ICONACTIVE and ICONNORMAL form a pair of keys, like TEXTACTIVECOLOR and TEXTNOMALCOLOR
     * further down.
     */
    public static final String ICONACTIVE = "iconActive";
    public static final String ICONNORMAL = "iconNormal";
    public static final String CONTENT = "content";
    public static final String ROOMID = "roomId";
    public static final String DATEALERT = "dateAlert";
    public static final String CHECK = "check";
    public static final String REFRESHITEM = "refreshItem";
    public static final String CONTACTCHANGEFLAG = "contactChangeFlag";
    public static final String SMS = "sms";
    public static final String XMPP = "xmpp";

    /**
     * "contactVersion" is its own key, separate from LASTVERSION ("lastVersion") and
     * CONTACTSLASTVERSION ("contactslastVersion"); the three cannot stand in for each other.
     */
    public static final String CONTACTVERSION = "contactVersion";
    public static final String TIME = "time";
    public static final String SMSCODE = "smsCode";
    /**
     * XMPP_USER and XMPP_USERNAME, and likewise XMPP_PWD and XMPP_PASSWORD, hold different text,
     * so reading with the other member of a pair finds nothing.
     */
    public static final String XMPP_USER = "xmpp_user";
    public static final String XMPP_PWD = "xmpp_pwd";
    public static final String XMPP_ACCOUNT = "xmpp_account";
    public static final String XMPP_DOMAIN = "xmpp_domain";
    public static final String XMPP_PASSWORD = "xmpp_password";
    public static final String XMPP_PORT = "xmpp_port";
    public static final String XMPP_USERNAME = "xmpp_username";
    public static final String IS_TOP = "is_top";
    public static final String BIZGROUPS = "bizGroups";
    public static final String ITEMS = "items";
    public static final String CORPS = "corps";
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String DOMAIN = "domain";
    public static final String FILEGW_URL = "filegw_url";
    public static final String MESSAGE = "message";
    public static final String MESSAGES = "messages";
    public static final String SENDER = "sender";
    public static final String TYPE = "type";
    public static final String EXT = "ext";
    /**
     * LATITUDE and LONGITUDE are separate keys from LOCATIONX and LOCATIONY below; data written
     * under one pair is not read back under the other.
     */
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String BUSINESSES = "businesses";
    public static final String BUSINESSID = "businessId";
    public static final String URL_DATA = "urlData";
    public static final String ES = "es";
    public static final String SPSIGN = "spSign";
    public static final String LOCATIONX = "locationX";
    public static final String LOCATIONY = "locationY";
    /**
     * Holds "Msg" with a capital M, unlike MESSAGE ("message"), MSGTYPE ("msgtype") and
     * MESSAGETYPE ("messageType"), so copy its exact case.
     */
    public static final String MSG = "Msg";
    public static final String LEVEL = "level";
    public static final String FROM = "from";
    public static final String ATIME = "atime";
    public static final String DLDLENGTH = "dldlength";
    public static final String TOTALLENGTH = "totalLength";
    /**
     * SENT and RECEIVED are single uppercase letters; ALL also holds an uppercase "A", which
     * differs from the lowercase "a" in A near the end, because "A".equals("a") is false.
     */
    public static final String SENT = "S";
    public static final String RECEIVED = "R";
    public static final String SENTTIME = "sentTime";
    public static final String VISITED = "visited";
    public static final String LIMIT = "limit";
    public static final String ISAT = "isAt";
    public static final String MESSAGETYPE = "messageType";
    public static final String PICURL = "picUrl";
    public static final String AUDIOSTATE = "audioState";
    public static final String USER = "user";
    public static final String COUNT = "count";
    public static final String API = "api";
    public static final String VERSION = "version";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public static final String EC = "ec";
    public static final String MEMBERID = "memberId";
    public static final String SENDERID = "senderId";
    public static final String SENDERNAME = "senderName";
    public static final String SENDERICON = "senderIcon";
    public static final String IMAGESTATE = "imageState";
    public static final String IMAGE_LIST = "imageList";
    public static final String PICLOCALPATH = "picLocalPath";
    public static final String VALUE = "value";

    public static final String MESSAGEID = "messageId";
    public static final String UID = "uid";//未读消息id
    public static final String ISREAD = "isread";//是否已读
    public static final String SIZE = "size";
    public static final String UNREAD = "unread";//未读消息条数
    public static final String TOPPED = "topped";//是否已置顶
    public static final String ROOMTYPE = "roomType";
    public static final String LASTVERSION = "lastVersion";
    /**
     * PAGESIZE and STARTINDEX hold all-lowercase text ("pagesize", "startindex"), unlike camelCase
     * neighbours such as LASTVERSION, and a key must match letter for letter.
     */
    public static final String PAGESIZE = "pagesize";
    public static final String STARTINDEX = "startindex";
    public static final String MEMBERS = "members";
    public static final String GROUPNAME = "groupName";
    /**
     * The field name UNMMEMBERS and its text "numMembers" are spelled differently, so searching
     * the code for one does not turn up the other.
     */
    public static final String UNMMEMBERS = "numMembers";//群成员数量
    public static final String CREATEGROUPTYPE = "createGroupType";
    public static final String STARTALERTID = "startAlertId";
    public static final String ALERTID = "alertId";
    public static final String ALERTS = "alerts";
    public static final String GROUPSORT = "groupsort";
    public static final String ITEMSORT = "itemsort";
    public static final String EMAIL = "email";
    /**
     * MOBILE and MOBILES differ only by the trailing s, and so are two distinct keys.
     */
    public static final String MOBILE = "mobile";
    public static final String MOBILES = "mobiles";
    public static final String FULLNAME = "fullName";
    public static final String NOTE = "note";
    public static final String TELEPHONE = "telephone";
    public static final String PINYIN = "pinyin";
    public static final String SORT_KEY = "sort_key";
    public static final String GENDER = "gender";
    public static final String PHOTO = "photo";
    public static final String MSGTYPE = "msgtype";
    public static final String ROOMS = "rooms";
    public static final String SMSFLAG = "smsflag";
    /**
     * ERRCODE and ERRMSG are all lowercase, while RESULTMSG uses camelCase ("resultMsg").
     */
    public static final String ERRCODE = "errcode";
    public static final String ERRMSG = "errmsg";
    public static final String RESULTMSG = "resultMsg";
    public static final String USERID = "userId";
    public static final String TOKEN = "token";
    /**
     * The text here is all uppercase, "ACCESSTOKEN", so it never matches TOKEN ("token").
     */
    public static final String ACCESSTOKEN = "ACCESSTOKEN";
    public static final String ACCOUNT = "account";
    /**
     * Holds "password", while PASS_WORD holds "PASSWORD"; the two differ only in case and count as
     * distinct keys.
     */
    public static final String PASSWORD = "password";
    public static final String SID = "sid";
    public static final String UPDATEINFO = "updateInfo";
    /**
     * The text starts with a capital letter ("UpdateDevice"), unlike UPDATEINFO ("updateInfo") on
     * the line above.
     */
    public static final String UPDATEDEVICE = "UpdateDevice";
    public static final String STATE = "state";
    public static final String ALERTMSG = "alertMsg";
    public static final String CANSEND = "canSend";
    public static final String CORPID = "corpId";
    public static final String LOGINTYPE = "loginType";
    public static final String ISLOGIN = "isLogin";
    public static final String LOGINDAY = "loginDay";
    public static final String ICON = "icon";
    public static final String DEPTID = "deptId";
    public static final String CONTACTID = "contactId";
    public static final String AVATAR = "avatar";
    /**
     * The snake_case keys start here and continue at LEVEL_NAME through MSG_CATEGORY; each
     * underscore is part of the key.
     */
    public static final String CORP_NAME ="corp_name";
    public static final String GROUP_COUNT = "group_count";
    public static final String MEMBER_IDS = "member_ids";
    /**
     * Holds "group_name", while GROUPNAME holds "groupName"; they are separate keys, and
     * GROUP_ALIAS and GROUP_ID further down also use the underscore form.
     */
    public static final String GROUP_NAME = "group_name";
    public static final String GROUP_ALIAS = "group_alias";
    public static final String PARENT = "parent";
    /**最后一次通讯录版本号*/
    public static final String CONTACTSLASTVERSION = "contactslastVersion";
    public static final String ALLCONTACT = "allcontact";
    /**组织*/
    public static final String GROUP = "group";
    public static final String STRATEGY = "strategy";
    public static final String HEADERCOLOR = "headerColor";
    /**自定义群组标题颜色*/
    public static final String TEXTACTIVECOLOR = "textActiveColor";
    /**
     * The field name drops a letter, but the text is "textNormalColor", the partner of
     * TEXTACTIVECOLOR's "textActiveColor".
     */
    public static final String TEXTNOMALCOLOR = "textNormalColor";
    /**信任ID*/
    public static final String CONFIRMEDMEMBERS  = "confirmedMembers";
    /**待确认ID*/
    public static final String UNCONFIRMEDMEMBERS = "unconfirmedMembers";
    /**有权限接收未收到的ID*/
    public static final String UNRECEIVEDMEMBERS = "unreceivedMembers";
    /**权限已接收人数*/
    public static final String COUNTRECEIVED = "countReceived";
    /**权限信任人数*/
    public static final String COUNTCONFIRMED = "countConfirmed";
    /**权限未确认人数*/
    public static final String COUNTUNCONFIRMED = "countUnconfirmed";
    /**创建者*/
    public static final String CREATOR = "creator";
    public static final String TITLE = "title";
    public static final String ACTIVE = "active";
    public static final String LEVEL_NAME = "level_name";
    public static final String USER_COUNT = "user_count";
    public static final String CHILDREN_COUNT = "children_count";
    public static final String CREATE_TIME = "create_time";
    public static final String UPDATE_TIME = "update_time";
    public static final String DEPART_NAME = "depart_name";
    public static final String MSG_CATEGORY = "msg_category";
    /**
     * FAVS and ISFAV are all lowercase, while FAV_TYPE and FAV_ID use underscores; copy each one
     * exactly as written.
     */
    public static final String FAVS = "favs";
    public static final String ISFAV = "isfav";
    public static final String FAV_TYPE = "fav_type";
    public static final String FAV_ID = "fav_id";
    public static final String URL = "url";
    public static final String RECEIVERS = "receivers";
    /**
     * STATUS ("status") and STATE ("state") are two separate keys.
     */
    public static final String STATUS = "status";
    public static final String ENTERDETAIL = "enterdetail";

    public static final String LOGINID = "loginId";
    /**
     * Holds uppercase "DEVICE_ID", the same style as the AUTH_CODE to DEVICE_TYPE block below.
     */
    public static final String DEVICE_ID = "DEVICE_ID";
    ///返回值
    public static final String RETURNVALUE = "returnValue";

    /**
     * "UTF-8" is a standard charset name, accepted by Charset.forName and String.getBytes(String);
     * StandardCharsets.UTF_8 gives the same charset as an object.
     */
    public static final String UTF_8 = "UTF-8";
    public static final String ANDROID = "Android";
    public static final String PLATFORM = "platform";
    public static final String ALL = "A";
    public static final String XMPPCOUNT = "xmppcount";
    public static final String XMPPFROM = "xmppfrom";
    public static final String ST = "st";
    public static final String XMPPMESSAGESERVER = "xmppMessageServer";


    /**
     * The view names are all lowercase, and "room-list" has a hyphen; a view string must match one
     * of these exactly.
     */
    public static final String viewWorkbench = "workbench";
    public static final String viewRoomList = "room-list";
    public static final String viewAlert = "alert";
    public static final String viewContacts = "contacts";
    public static final String viewMe = "me";

    /**
     * First of 45 interface codes, api_0000 up to api_0044, numbered in order with no gaps and
     * zero-padded to four digits. The field names mix URL, Url and neither, so pick a code by its
     * value. UrlData also has fields named appConfigURL and workBenchUrl that hold full addresses,
     * so name the class whenever both are in view: Tag.workBenchUrl is "api_0015".
     */
    public final static String appConfigURL = "api_0000";
    /**注册地址*/
    public final static String registerURL = "api_0001";
    /**登录地址*/
    public final static String userLoginURL = "api_0002";
    /**短信登陆*/
    public final static String userSmsLoginURL = "api_0003";
    /**登出*/
    public final static String logoutAuthUrl = "api_0004";
    /**验证密码*/
    public final static String checkPassowrd = "api_0005";
    /**获取短信验证码*/
    public final static String getSmsCodeURL = "api_0006";
    /**校验短信验证码*/
    public final static String checkSmsCodeURL = "api_0007";
    /**通过英文昵称获取企业列表*/
    public final static String getCorpList = "api_0008";
    /**上传头像*/
    public final static String UPLOADAVATAR = "api_0009";
    /**更新密码*/
    public final static String resetPwdURL = "api_0010";
    /**忘记密码*/
    public final static String forgetPwdUrl = "api_0011";
    /**修改手机号*/
    public final static String changeUserMobile = "api_0012";
    /**获取本地通讯录版本号和更新*/
    public final static String contactVersionURL = "api_0013";
    /**获取通讯录*/
    public final static String contactURL = "api_0014";
    /**获取工作台列表*/
    public final static String workBenchUrl = "api_0015";
    /**根据用户名获取成员信息*/
    public final static String getMemberInfo = "api_0016";
    /**设置常用联系人*/
    public final static String setStartContactURL = "api_0017";
    /**取消常用联系人*/
    public final static String unsetStartContactURL = "api_0018";
    /**查询群*/
    public final static String queryRoomList = "api_0019";
    /**查询最近接收的消息*/
    public final static String queryRecentMessage = "api_0020";
    /**查询历史消息*/
    public final static String queryHistoryMessage = "api_0021";
    /**标记消息为已读*/
    public final static String messageVisitedUrl = "api_0022";
    /**上传资源*/
    public final static String uploadResourceUrl = "api_0023";
    /**发送消息*/
    public final static String sendMsgURL = "api_0024";
    /**创建房间*/
    public final static String createRoomURL ="api_0025";
    /**修改房间名称*/
    public final static String editGroupNameURL = "api_0026";
    /**设置房间置顶*/
    public final static String setRoomTopURL = "api_0027";
    /**取消房间置顶*/
    public final static String unsetRoomTopURL = "api_0028";
    /**隐藏房间*/
    public final static String hideRoomURL = "api_0029";
    /**删除房间*/
    public final static String delRoomURL = "api_0030";
    /**添加群成员*/
    public final static String addRoomMemberURL = "api_0031";
    /**删除群成员*/
    public final static String delRoomMemberURL = "api_0032";
    /**获取房间详情*/
    public final static String getRoomInfo = "api_0033";
    /**检查APP分发版本号*/
    public final static String commonUpdateURL = "api_0034";
    /**上传APP日志*/
    public final static String uploadLogUrl = "api_0035";
    /**二维码分享获取企业英文名*/
    public final static String shareQrcodeUrl = "api_0036";
    /**查询未读消息*/
    public final static String queryUnreadMessage = "api_0037";
    /**查询扫描二维码信息*/
    public final static String queryQrtextUrl = "api_0038";
    /**发送提醒*/
    public final static String sendReminUrl = "api_0039";
    /**获取待确认/已确认列表*/
    public final static String getRemindListUrl = "api_0040";
    /**获取提醒详情*/
    public final static String getRemidDetailUrl = "api_0041";
    /**确认提醒*/
    public final static String confirmRemindUrl = "api_0042";
    /**撤销提醒*/
    public final static String revokeRemindUrl = "api_0043";
    /**隐藏提醒*/
    public final static String hideRemindUrl = "api_0044";

    /**
     * All of these hold uppercase text except SERVICE_ID and SORT, which are lowercase
     * ("service_id", "sort").
     */
    public final static String AUTH_CODE = "AUTH_CODE";
    public final static String SERVICE_ID = "service_id";
    public final static String APP_ID = "APP_ID";
    public final static String PASS_WORD = "PASSWORD";
    public final static String OS = "OS";
    public final static String OS_VERSION = "OS_VERSION";
    public final static String APP_VERSION = "APP_VERSION";
    public final static String DEVICE_NAME = "DEVICE_NAME";
    public final static String DEVICE_TYPE = "DEVICE_TYPE";
    public final static String SORT = "sort";


    /**
     * All of these keys are lowercase snake_case.
     */
    public final static String CALLBACK_GUID = "callback_guid";
    public final static String WECHAT_INFO = "wechat_info";
    public final static String RECEIVER_MOBILE = "receiver_mobile";
    public final static String SENDER_MOBILE = "sender_mobile";
    public final static String RECEIVER_GROUP_ALIAS = "receiver_group_alias";
    public final static String RECEIVER_GROUP_NAME = "receiver_group_name";
    public final static String CREATER_MOBILE = "creater_mobile";
    public final static String RECEIVER_GUID = "receiver_guid";

    public final static String CONTACT_SELECT = "contact_select";
    /**
     * GROUP_ID uses snake_case, while COUNTID uses camelCase ("countId").
     */
    public final static String GROUP_ID= "group_id";
    public final static String GUID= "guid";
    public final static String COUNTID= "countId";


    /**
     * The text is capitalised, "LoginActivity", unlike most keys here.
     */
    public final static String LOGINACTIVITY = "LoginActivity";
    public final static String TARGET_PLATFORM = "target_platform";
    public final static String VERSIONNAME = "versionName";
    public final static String QRTEXT = "qrText";

    public final static String CID = "cid";
    public final static String MESSAGE_DATA = "message_data";
    /**
     * DATA ("data") and MESSAGE_DATA ("message_data") are separate keys.
     */
    public final static String DATA = "data";
    public final static String KEY = "key";
    public final static String TEXT = "text";
    public final static String TOTAL = "total";
    public final static String ARTICLES = "articles";
    public final static String PUSHS = "pushs";
    public final static String SQLS = "sqls";
    /**
     * PROGRESS ("progress"), PROCESS ("process") and PERCENT ("percent") look alike but are three
     * distinct keys.
     */
    public final static String PROGRESS = "progress";

    /**
     * 有值为true 否则false
     */
    public final static String HASGETDESK = "hasGetDesk";
    /**
     * 是否更新菜单
     */
    public final static String FVERSION = "fversion";
    public final static String INSTALLED = "installed";

    public final static String PROCESS = "process";

    //协议view标示
    public final static String protocolView = "view";
    public final static String JSON = "json";

    public final static String INDEX = "index";
    public final static String DESCRIPTION = "description";
    public final static String ROOM_MSGS = "room_msgs";

    public final static String PERCENT = "percent";
    public final static String FOOTER = "footer";
    public final static String LIST = "list";
    public final static String ISNOTICETOP = "isNoticeTop";
    /**
     * The field name is short, but the full text is the lowercase "remindfragment".
     */
    public final static String REMINDFRG = "remindfragment";
    public final static String FROMREMIND = "fromRemind";
    public final static String NOTICECONTENT = "noticecontent";

    public static final String METHOD = "method"; //推送区分授权的标志
    public static final String SYSTEMTIME="systemTime";
    public static final String POST="post";

    //是否置顶
    public static final String B = "b";
    //是否免扰
    public static final String A = "a";
    //消息置顶+消息免扰
    public static final String G = "g";
    //无
    public static final String R = "r";
    /**
     * A snake_case key, separate from the single-letter values on the lines above.
     */
    public static final String NO_DISTURB = "no_disturb";
    public final static String DURATION = "duration";
}
