/*
 * Central table of error codes: int codes documented as running from 1000 to 9999, grouped as
 * general, data access, authentication and license failures, followed by String codes for OAuth
 * login with third-party sites. The int values go into IdMException and its subclasses through the
 * constructors that take an errorCode, and callers read them back with getErrCode(). The String
 * ones can only travel as message text. All are static final constants, so javac copies each value
 * into the classes that use it, and changing a value means recompiling those classes.
 */
package com.calbedor.idm.exception;

/**
 * 错误代码全部定义于此。
 * <p>
 * 编码从1000~9999
 * </p>
 * 
 */
public class ErrCode {
	// codes
	// 综合性错误代码
	public static final int UNKNOWN = 1000; /* 未知错误 */
	public static final int SOCKET_UNALIVE = 1001; /* Socket不可用的错误 */
	public static final int SAVETO_LDAP_ERR = 1002; /* 存储数据到LDAP发生错误 */
	public static final int INJECT_INSTANCE_ERR = 1003; /* 注入实例失败 */
	public static final int START_SOCKET_ERR = 1004; /* 开启Socket服务失败 */
	public static final int START_DBACCESSOR_ERR = 1005; /* 初始化数据库访问失败 */
	public static final int USER_NOT_AUDIT = 1006; /* 用户未审核 */
	public static final int USER_NOT_ACTIVE = 1007; /* 用户未激活 */
	public static final int USER_REG_FAIL = 1008; /* 用户注册失败 */
	/**
	 * USER_REG_OK reports a success, so not every int in this table marks a failure.
	 */
	public static final int USER_REG_OK = 1009; /* 用户注册成功 */
	public static final int START_IDSCONTEXT_INIT_ERR = 1010;/* 初始化容器类时发生错误 */
	public static final int START_IDSCONTEXT_START_ERR = 1011;/* 启动容器类时发生错误 */
	/**
	 * MAX is the top of the documented range. The license codes below sit near it, at 9000 to
	 * 9002, away from the 1000s used elsewhere.
	 */
	public static final int MAX = 9999;
	public static final int SYS_LICENSE_ERROR = 9000;//系统许可错误
	public static final int SYS_LICENSE_EXPIRED = 9001;//系统许可过期
	public static final int SYS_LICENSE_ILLEGAL = 9002;//系统安装许可非法

	// 数据访问相关
	public static final int CONNECT_DB_FAIL = 1010;
	public static final int ENTRY_NOT_EXIST = 1011;
	public static final int SAVENEW_TO_DB_ERR = 1012;
	public static final int ENTRY_DUMP = 1013;


	// 认证相关
	public static final int USER_PASS_FAIL = 1020;
	@SuppressWarnings("unused")
	public static final int USER_DENIED_BY_APP = 1021;
	/**
	 * Package-private, yet its value reaches other packages through LIMIT_ONELOGINSESSION_BY_APP,
	 * which is defined from it. Because the two are equal, a switch over codes can hold only one
	 * case for 1022.
	 */
	static final int USER_DENIED_BY_ONLYONCE = 1022;// 与LIMIT_ONELOGINSESSION_BY_APP取值相同
	public static final int LOGIN_IP_DENIES_BY_APP = 1023;
	public static final int LIMIT_ONELOGINSESSION_BY_APP = USER_DENIED_BY_ONLYONCE;
	public static final int VERIFY_CODE_ERROR = 1024;
	/**
	 * Values 1025 and 1026 are not assigned in this table.
	 */
	public static final int USER_PASS_FAIL_AND_LIMIT_MAX_RETRY_PASSWORD_TIMES_BY_USER = 1027;
	public static final int LIMIT_MAX_RETRY_PASSWORD_TIMES_BY_USER = 1028;
	public static final int LIMIT_ONELOGINSESSION_BY_USER = 1029;
	@SuppressWarnings("unused")
	public static final int LIMIT_ONELOGINSESSION_BY_SYS = 1030;
	public static final int MONITOR_ACCESS_BLOCKED_USERNAME = 1031;
	public static final int MONITOR_ACCESS_BLOCKED_IP = 1032;
	public static final int MONITOR_ACCESS_WATCHED_USERNAME = 1033;
	public static final int MONITOR_ACCESS_WATCHED_IP = 1034;
	/**
	 * Startup and upgrade codes continue the authentication numbering rather than taking a range
	 * of their own.
	 */
	public static final int START_CURRENT_VERSION_IS_NOT_STARTED_BEFORE = 1035;// 启动时的当前version并没有启动过
	public static final int UPGRADE_INTERRUPTED = 1036;// 升级过程被中断
	public static final int UPGRADE_SHOULD_RUN_UPGRADE_GUIDE = 1037;// 升级之前应该运行升级向导
	
	/**
	 * Equal to MAX, so this is the highest code the table defines.
	 */
	public static final int ENV_ERROR = 9999;                   // 环境错误
	
	/**
	 * 2000 stands apart from the 1000s sequence; the authentication codes resume at 1038 on the
	 * next line.
	 */
	public static final int GET_3RDUSER_FAIL = 2000;
	public static final int OBJECT_NOT_UNIQUE = 1038;
	/**
	 * 1039 and 1042 are not assigned here, so the next free value after this group is 1055.
	 */
	public static final int USER_DENIED_BY_TIME_NOT_ALLOW = 1040;
	public static final int USER_DENIED_BY_IP_NOT_ALLOW = 1041;
	public static final int USER_PWD_WEAK_FORBIDDEN_LOCK=1043;
	public static final int USER_ADMIN_ROLE_PWD_WEAK_WARN=1044;
	public static final int USER_ADMIN_ROLE_PWD_WEAK_LOCK=1045;
	public static final int USER_AUTH_NEED_CA=1046;
	public static final int LIMIT_MAX_LOGIN_SESSION_NUM=1047;
	public static final int USER_NOT_ACTIVE_ATTRIBUTE=1048;
	public static final int NOT_ALLOW_LOGIIN_BY_USER_PWD=1049;
	public static final int NOT_ALLOW_LOGIIN_BY_CA=1050;
	public static final int USER_PWD_WEAK_WARN=1051;
	public static final int USER_PWD_WEAK_LOCK=1052;
	public static final int NOT_ALLOW_LOGIN_CROSS_DOMAIN=1053; //跨域登录不允许
	public static final int LOGIN_CROSS_DOMAIN_MANUAL=1054; //其它域用户登录，需进行手动登录认证
	/*以下是OAuth认证相关的错误编码 */
	/*sina weibo4j相关错误代码*/
	public static final String CALL_WEIBO4J_REQUEST_TOKEN_METHOD_ERROR = "call_weibo4j_request_token_method_error";
	/**
	 * From here on the codes are Strings, not ints, so they cannot be stored in IdMException's
	 * errCode. The value strings do not always match their constant names letter for letter, so
	 * refer to them through the constants rather than retyping the text.
	 */
	public static final String GET_REQUEST_TOKEN_IS_NULL = "get_request_token_is_null";
	public static final String SEND_TO_AUTHORIZATION_URL_ERROR = "send_to_authorization_url_error";
	public static final String CAN_NOT_GET_OAUTH_VERIFIER = "can_not_get_oauth_verifier";
	public static final String CAN_NOT_GET_OPEN_AUTH_SITE = "can_not_get_open_auth_site";
	public static final String CAN_NOT_GET_OAUTH_INFO = "can_not_get_oauth_info";
	public static final String CAN_NOT_GET_OAUTH_HANDLER = "can_not_get_oauth_handler";
	public static final String CALL_WEIBO4J_SHOW_USER_METHOD_ERROR = "call_weibo4j_show_user_methor_error";
	
	/*qq-weibo相关错误代码*/
	public static final String CAN_NOT_GET_OAUTH_REQUEST_TOKEN = "can_not_get_oauth_request_token";
	public static final String CAN_NOT_GET_OAUTH_REQUEST_TOKEN_SECRET = "can_not_get_oauth_request_token_secret";
	public static final String CALL_TENCENT_WEIBO_ACCESS_TOKEN_METHOD_ERROR = "call_tencent_weibo_access_token_method_error";
	public static final String CALL_TENCENT_WEIBO_GET_ACCOUNT_METHOD_ERROR = "call_tencent_weibo_get_account_method_error";
	
	/*KaiXin4j相关错误代码*/
	public static final String CALL_KAI_XIN4J_REQUEST_TOKEN_METHOD_ERROR = "call_kaixin4j_request_token_method_error";
	public static final String CALL_KAI_XIN4J_GET_MY_INFO_METHOD_ERROR = "call_kaixin4j_get_my_info_method_error";
	
	/*renren 相关错误代码*/
	public static final String CAN_NOT_GET_AUTH_CODE_FROM_RENREN = "can_not_get_auth_code_from_renren";
	
	/*weibo4j相关错误代码*/
	public static final String CAN_NOT_GET_AUTH_CODE_FROM_WEIBO4J = "can_not_get_auth_code_from_weibo4j";
	
	/*公用的错误代码*/
	public static final String CAN_NOT_GET_OAUTH_ACCESS_TOKEN = "can_not_get_oauth_access_token";
	
	//RenRen 相关错误代码
	public static final String CALL_REN_REN_GET_LOGGED_IN_USER_METHOD_ERROR = "call_renren_get_logged_in_user_method_error";
	
	//douban相关错误代码
	public static final String CALL_DOUBAN_GET_AUTHORIZED_USER_METHOD_ERROR = "call_douban_get_authorized_user_method_error";
	
	//sina weibo4j
	public static final String CALL_SINA_WEIBO4J_REQUEST_ACCESS_TOKEN_METHOD_ERROR = "call_sina_weibo4j_access_token_method_error";
	public static final String CALL_SINA_WEIBO4J_GET_USERID_METHOD_ERROR = "call_sina_weibo4j_get_userid_method_error";
	
	//renren
	public static final String CALL_RENREN_DO_POST_METHOD_GET_ACCESS_TOKEN_ERROR = "call_renren_do_post_method_get_access_token_error";
	public static final String PARSE_ACCESS_TOKEN_RESULT_ERROR = "parse_access_token_result_error";
	public static final String CALL_REN_REN_GET_USER_INFO_METHOD_ERROR = "call_renren_get_user_info_method_error";
	public static final String PARSE_RENREN_USER_INFO_ERROR = "parse_renren_user_info_error";
	
	//kaixin
	public static final String CALL_KAIXIN_REQUEST_ACCESS_TOKEN_METHOD_ERROR = "call_kaixin_request_access_token_method_error";
	
	//douban
	public static final String CALL_DOUBAN_GET_ACCESS_TOKEN_METHOD_ERROR = "call_douban_get_access_token_method_error";
	
	/**
	 * Names no site, like CAN_NOT_GET_OAUTH_ACCESS_TOKEN above, so on its own it does not say
	 * which provider failed.
	 */
	public static final String CAN_NOT_GET_OAUTH_USERID = "can_not_get_oauth_userid";
	
	/* 其余描述性参数 */
	public static final String OAUTH_SITE_IS_NOT_ENABLED = "oauth_site_is_not_enabled";		// OAuth认证站点尚未开启
	/**
	 * These four user-name results are also Strings. Only USER_NAME_NOT_EXIST reports absence; the
	 * other three say which state an existing account is in.
	 */
	public static final String USER_NAME_EXIST_IN_PASSED_USER = "user_name_exist_in_passsed_user";
	public static final String USER_NAME_EXIST_IN_NOT_ACTIVED_USER = "user_name_exist_in_not_actived_user";
	public static final String USER_NAME_EXIST_IN_NOT_AUDITED_USER = "user_name_exist_in_not_audited_user";
	public static final String USER_NAME_NOT_EXIST = "user_name_not_exist";
}
