/*
 * Wraps user and application operations on a remote IDS service, turning each into one request and
 * one checked result code. Every public method builds a string parameter map, passes it to
 * IDSUserServiceUtil.sendRequest with a service name, decodes the raw reply with
 * IDSUserServiceUtil.decodeResponse, parses it as JSON with fastjson and reads its "code" field.
 * Codes a method accepts are returned as strings. Any other code becomes a BizError whose message
 * comes from the static IDS_CODE_MAP. The constructor fills that map, so an instance must exist
 * before the lookup can find anything.
 */
package com.calbedor.gov.sysmgmt.user.idsutil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calbedor.infra.common.BizError;

import java.util.Map;

import org.apache.commons.collections.map.HashedMap;
import org.apache.log4j.Logger;

/**
 * Instances hold no state of their own; the only shared data is the static code table. The methods
 * do not depend on each other, except getAllCoAppsNames, which delegates to qApplications.
 */
public class IDSUserServices {
	private static Logger logger = Logger.getLogger(IDSUserServices.class);
	
	/**
	 * Maps an operation key to a table of code-to-message text. init fills the keys
	 * "addUserManageService", "pwdReset", "activeOrStopUser" and "commonException". Methods also
	 * look up keys that are never filled; for those, get returns null and the method falls back to
	 * the "commonException" table. Codes are stored as strings because the methods compare the
	 * String.valueOf form of the JSON code.
	 */
	private static Map<String, Map<String,String>> IDS_CODE_MAP = new HashedMap();
	
	/**
	 * Rebuilds every table and puts it under its key, replacing the map that key held before.
	 * Creating a second instance therefore swaps in fresh, equal tables rather than adding
	 * duplicates.
	 */
	private void init() {
		// IDS中用户管理部分：新增用户
		Map<String,String> addUserMap = new HashedMap();
		addUserMap.put("0", "成功响应，当前操作已成功");
		addUserMap.put("-6", "用户名被占用，或者传入的参数错误(包括为空、格式不合法等)");
		addUserMap.put("-14", "用户不存在");
		addUserMap.put("-2", "系统内部错误 （协作应用不存在）");
		// The key matches the lookup string in addUserManageService; renaming either one alone
		// makes that method fall back to the common table.
		IDS_CODE_MAP.put("addUserManageService", addUserMap);
		
		// IDS中用户管理部分：重置密码
		Map<String,String> pwdResetMap = new HashedMap();
		pwdResetMap.put("0", "重置密码成功");
		pwdResetMap.put("-6", "旧密码不正确，或者新密码和旧密码相同，或者新的密码和确认密码不匹配");
		pwdResetMap.put("-14", "用户不存在");
		pwdResetMap.put("1038", "对象不唯一（已存在）");
		pwdResetMap.put("-2", "系统内部错误 （协作应用不存在）");
		pwdResetMap.put("1000", "你已经超过了今天能够重置密码的次数");
		// Both pwdReset and resetUserPwd read this table, so a code added here changes the error
		// text of both methods.
		IDS_CODE_MAP.put("pwdReset", pwdResetMap);
		
		// IDS中用户管理部分：启用/停用用户
		Map<String,String> activeOrStopUserMap = new HashedMap();
		activeOrStopUserMap.put("0", "操作成功");
		activeOrStopUserMap.put("-2", "系统内部错误 （协作应用不存在）");
		activeOrStopUserMap.put("-14", "用户不存在");
		IDS_CODE_MAP.put("activeOrStopUser", activeOrStopUserMap);
		
		// IDS其他错误描述
		Map<String,String> commonExceptionMap = new HashedMap();
		// IDS规定的其他错误编码及错误描述			
		commonExceptionMap.put("-9999", "空响应");	
		commonExceptionMap.put("-117", "用户实名信息校验失败");	
		commonExceptionMap.put("-116", "用户密码校验失败");	
		commonExceptionMap.put("-115", "元数据配置错误：用在发送验证码上，元数据配置错误，无法发送验证码");	
		commonExceptionMap.put("-114", "设置用户同步失败");	
		commonExceptionMap.put("-113", "获取同步Manager为NULL");	
		commonExceptionMap.put("-112", "开通协作应用admin用户访问控制权限失败");	
		commonExceptionMap.put("-111", "添加协作应用admin用户映射失败");	
		commonExceptionMap.put("-110", "添加协作应用admin用户失败");	
		commonExceptionMap.put("-109", "注册协作应用失败");	
		commonExceptionMap.put("-108", "注册协作应用时，应用显示名格式不合法");	
		commonExceptionMap.put("-107", "注册协作应用时，应用名格式不合法");	
		commonExceptionMap.put("-106", "注册协作应用时，应用的通知URL格式不合法");	
		commonExceptionMap.put("-105", "注册协作应用时，应用根地址格式不合法");	
		commonExceptionMap.put("-104", "注册协作应用时，应用版本格式不合法");	
		commonExceptionMap.put("-103", "注册协作应用时，协作应用名重复");	
		commonExceptionMap.put("-102", "协作应用类型格式不合法");	
		commonExceptionMap.put("-101", "协作应用名在IDS上不存在");	
		commonExceptionMap.put("-15", "用户数量超过某条件允许的最大限制");	
		commonExceptionMap.put("-14", "对象不存在");	
		commonExceptionMap.put("-13", "对象已经存在");	
		commonExceptionMap.put("-12", "未知错误");	
		commonExceptionMap.put("-9", "RemoteApi请求的服务不存在");	
		commonExceptionMap.put("-8", "认证失败");	
		commonExceptionMap.put("-7", "IDS宕机");	
		commonExceptionMap.put("-6", "传入参数错误");	
		commonExceptionMap.put("-4", "当前操作失败");	
		commonExceptionMap.put("-3", "网络错误");	
		commonExceptionMap.put("-2", "IDS服务器内部错误");	
		commonExceptionMap.put("-1", "null 响应");	
		commonExceptionMap.put("0", "成功响应，当前操作成功");	
		commonExceptionMap.put("1", "Socket成功相应");	
		commonExceptionMap.put("3", "非法应用");	
		commonExceptionMap.put("10", "身份服务器开启了实名认证");	
		commonExceptionMap.put("11", "身份服务器关闭了实名认证");	
		commonExceptionMap.put("12", "用户为实名用户");	
		commonExceptionMap.put("13", "用户不是实名用户");	
		commonExceptionMap.put("14", "账号已绑定用户");	
		commonExceptionMap.put("15", "账号未绑定用户");	
		commonExceptionMap.put("18", "扩展属性校验通过");	
		commonExceptionMap.put("19", "用户拓展属性校验未通过");	
		commonExceptionMap.put("20", "全局登录失败");	
		
		
		// Http响应状态码
		commonExceptionMap.put("200", "成功");
		// HTTP status values and IDS codes share one string key space in this table, so a code
		// such as "500" resolves to the single text stored here.
		commonExceptionMap.put("404", "查找信息失败：无法找到相应的信息");
		commonExceptionMap.put("406", "用户在IDS登录成功，但是用户存在未填属性");
		commonExceptionMap.put("407", "IDS拒绝该请求，以下情况IDS可能会返回该响应码：用户名密码错误，用户不具有当前应用的访问权限，其他原因");
		commonExceptionMap.put("500", "IDS内部错误");
		commonExceptionMap.put("502", "网络错误");
			
		// IDS自定义错误编码
		commonExceptionMap.put("1000", "未知异常");
		commonExceptionMap.put("1001", "身份服务器后台和Agent之间的Socket长连接由于网络错误已经失效");
		commonExceptionMap.put("1002", "写入到LDAP时发生错误");
		commonExceptionMap.put("1003", "无法构造类的实例（根据所配置的类名无法构造对象）");
		commonExceptionMap.put("1004", "后台SSL SocketServer启动失败");
		commonExceptionMap.put("1005", "启动数据库存取服务失败");
		commonExceptionMap.put("1006", "用户未通过审核，用户注册成功后需要管理员审核");
		commonExceptionMap.put("1007", "用户尚未激活，用户注册成功后，需要用户激活");
		commonExceptionMap.put("1008", "用户注册失败");
		commonExceptionMap.put("1009", "用户注册成功");
		commonExceptionMap.put("1010", "初始化IDSContext失败。启动数据库连接失败");
		commonExceptionMap.put("1011", "启动IDSContext失败。启动数据库连接失败");
		commonExceptionMap.put("1012", "写入数据库时发生错误");
		commonExceptionMap.put("1013", "实体记录已存在");
		commonExceptionMap.put("1020", "用户认证失败 如：密码不正确");
		commonExceptionMap.put("1021", "用户没有访问应用的权限");
		commonExceptionMap.put("1022", "协作应用限制唯一登录");
		commonExceptionMap.put("1023", "用户登录的IP与指定的IP不符合");
		commonExceptionMap.put("1024", "验证码错误");
		commonExceptionMap.put("1027", "用户认证失败。如口令不正确。并且服务器端已经限制了用户输错密码的次数");
		commonExceptionMap.put("1028", "限制同一用户的密码重复次数");
		commonExceptionMap.put("1029", "用户限制唯一登录");
		commonExceptionMap.put("1030", "IDS系统限制唯一登录");
		commonExceptionMap.put("1031", "访问被禁止，用户名被监控模块加入黑名单");
		commonExceptionMap.put("1032", "访问被禁止，IP地址被监控模块加入黑名单");
		commonExceptionMap.put("1033", "用户名被监控模块加入监控报警的列表，访问被监控");
		commonExceptionMap.put("1034", "IP被监控模块加入监控报警的列表，访问被监控");
		commonExceptionMap.put("1035", "当前版本的IDS是否曾经被启动过");
		commonExceptionMap.put("1036", "升级向导被非法中断的异常");
		commonExceptionMap.put("1037", "需要执行升级向导");
		commonExceptionMap.put("1038", "对象不唯一（已存在）");
		commonExceptionMap.put("1040", "不允许用户此时访问该应用");
		commonExceptionMap.put("1041", "不允许从此IP访问");
		commonExceptionMap.put("1042", "用户认证失败：用户名或者密码错误");
		commonExceptionMap.put("1043", "系统禁止用户使用弱密码锁定");
		commonExceptionMap.put("1044", "管理员密码太弱警告");
		commonExceptionMap.put("1045", "管理员密码太弱锁定");
		commonExceptionMap.put("1046", "用户需要使用【用户名/密码+CA认证】");
		commonExceptionMap.put("1047", "限制用户最高登录会话数");
		commonExceptionMap.put("1048", "用户属性状态未激活");
		commonExceptionMap.put("1049", "不允许用户以用户名/密码登录");
		commonExceptionMap.put("1050", "不允许用户以CA方式登录");
		commonExceptionMap.put("1051", "普通用户密码太弱警告");
		commonExceptionMap.put("1052", "普通用户密码太弱锁定");
		commonExceptionMap.put("1053", "不允许跨品牌访问应用");
		commonExceptionMap.put("1054", "跨品牌访问应用需要手工确认");
		commonExceptionMap.put("1055", "双因子验证码不正确的异常号");
		commonExceptionMap.put("1056", "用户密码过期");
		commonExceptionMap.put("1057", "不允许从此IP对应的时间内访问");
		commonExceptionMap.put("1058", "用户的权限不大于被操作用户的权限时，抛出的错误");
		commonExceptionMap.put("1060", "IDS Server启动未初始化数据库配置异常");
		commonExceptionMap.put("1061", "IDS Server数据库初始化已完成");
		commonExceptionMap.put("1062", "IDS Server初始化更新配置文件异常");
		commonExceptionMap.put("1063", "IDS Server初始化默认通知服务器等基础设施异常");
		commonExceptionMap.put("1064", "IDS Server获取机器码异常");
		commonExceptionMap.put("1065", "协作应用（状态）没有通过审核");
		commonExceptionMap.put("1066", "协作应用未有效，包括还未生效或者过期");
		commonExceptionMap.put("1067", "安装参数校验错误");
		commonExceptionMap.put("1068", "数据库参数校验错误");
		commonExceptionMap.put("1069", "用户访问应用未在授权时间内");
		commonExceptionMap.put("1100", "用户信息合法");
		commonExceptionMap.put("1101", "用户信息不合法");
		
		

		commonExceptionMap.put("2000", "第三方用户存储库认证失败");

		
		// 身份服务如返回错误码，可能是以下情况
		commonExceptionMap.put("7001", "传入的参数错误（包括为空、格式不合法等）");
		commonExceptionMap.put("7002", "对象已经存在");
		commonExceptionMap.put("7005", "消息摘要非法，传输过程中参数变化");
		commonExceptionMap.put("7006", "应用已经过期");
		commonExceptionMap.put("7010", "重复操作，比如重复交易等");
		commonExceptionMap.put("7011", "订单未完成");
		commonExceptionMap.put("7012", "订单已完成");
		commonExceptionMap.put("7013", "订单退款处理中");
		commonExceptionMap.put("9999", "异常编码的最大取值，运行环境不符合要求，如Java版本过低等");
		commonExceptionMap.put("9000", "注册码错误");
		commonExceptionMap.put("9001", "注册码正确，但已过期");
		commonExceptionMap.put("9002", "注册码不合法");

		// Serves as the fallback for every lookup key that has no table of its own, which is every
		// key other than the three registered above.
		IDS_CODE_MAP.put("commonException", commonExceptionMap);
	}
	
	/**
	 * Filling the static table here guarantees a method finds its tables when it raises an error,
	 * because every method is an instance method and can only be reached after this constructor
	 * has run.
	 */
	public IDSUserServices() {
		init();
	}

	/**
	 * 在IDS中新增用户，姓和名均使用用户真实姓名
	 *
	 * @param userName
	 * @param userTrueName
	 * @param password
	 */
	public String addUserManageService(String userName, String userTrueName,
			String password) throws Exception {
		// The map keys are the parameter names sent to the remote service, so renaming a key
		// changes what IDS receives.
		Map<String,String> paramMap = new HashedMap();
		paramMap.put("userName",userName);
		paramMap.put("password",password);
		// 姓名
		paramMap.put("firstName", userTrueName);
		// Both name parts get the full real name, so IDS stores the same value as first and last
		// name.
		paramMap.put("lastName", userTrueName);
		// 使用固定的邮箱地址
		paramMap.put("email", "ids-user@mail.example");
		String responseJson = "";
		String result = "";
		// This is the only call in the class with a non-empty third argument; the other methods
		// pass "" or null there.
		result = IDSUserServiceUtil.sendRequest("userManageService", paramMap, "managerAddUser", false);
		responseJson = IDSUserServiceUtil.decodeResponse(result);
		JSONObject jsonObject = JSON.parseObject(responseJson);
		logger.info("ids返回的数据解析后：" + jsonObject.toJSONString());
		// String.valueOf turns a numeric or string code into the same text, so 0 and "0" both
		// match below. A reply with no code field yields the text "null", which matches no
		// accepted code.
		String idsCode = String.valueOf(jsonObject.get("code"));
		// Code -6 is returned, not thrown, so a caller must check the returned value to tell a
		// taken or invalid user name from success. For example, a reply of {"code":-6} returns
		// "-6".
		if (idsCode.equals("0") || idsCode.equals("-6")) {
			return idsCode;
		}
		Map<String,String> map = IDS_CODE_MAP.get("addUserManageService");
		// When a table exists under the operation key, only that table is consulted; the common
		// table is read only when no table is registered under the key. For example, code -14
		// resolves to the user-not-found text from the add-user table.
		throw new BizError(map == null?IDS_CODE_MAP.get("commonException").get(idsCode):map.get(idsCode));
	}
	
	/**
	 * Sets a new password and its confirmation without the old password, unlike pwdReset.
	 */
	public String resetUserPwd(String userName, String newPassword,
			String ensurePassword) throws Exception {		
		Map<String,String> paramMap = new HashedMap();
		paramMap.put("userName", userName);
		paramMap.put("newPwd", newPassword);
		paramMap.put("ensurePwd", ensurePassword);
		String responseJson = "";
		String result = "";
		// This is the only call in the class whose last argument is true.
		result = IDSUserServiceUtil.sendRequest("resetUserPwd", paramMap, "", true);
		responseJson = IDSUserServiceUtil.decodeResponse(result);
		JSONObject jsonObject = JSON.parseObject(responseJson);
		logger.info("ids返回的数据解析后：" + jsonObject.toJSONString());
		String idsCode = String.valueOf(jsonObject.get("code"));
		// "-14", the user-not-found code in the password table, is returned instead of thrown, so
		// the caller must check for it. Any other code raises a BizError with text from the
		// password table.
		if (idsCode.equals("0") || idsCode.equals("-14")) {
			return idsCode;
		}
		Map<String,String> map = IDS_CODE_MAP.get("pwdReset");
		throw new BizError(map == null?IDS_CODE_MAP.get("commonException").get(idsCode):map.get(idsCode));
	}

	
	/**
	 * 重置密码（可登录ids修改密码）
	 * @param userName
	 * @param oldPassword
	 * @param newPassword
	 * @param ensurePassword
	 * @return
	 * @throws Exception
	 */
	public String pwdReset(String userName,String oldPassword,String newPassword,String ensurePassword) throws Exception {
		Map<String,String> paramMap = new HashedMap();
		// The user is identified through an attribute name-value pair rather than a userName
		// parameter, with the attribute fixed to the user name.
		paramMap.put("attrName", "userName");
		paramMap.put("attrValue", userName);
		paramMap.put("oldPassword", oldPassword);
		paramMap.put("newPassword", newPassword);
		paramMap.put("ensurePassword", ensurePassword);
		String responseJson = "";
		String result = "";
		result = IDSUserServiceUtil.sendRequest("pwdReset", paramMap, "", false);
		responseJson = IDSUserServiceUtil.decodeResponse(result);
		JSONObject jsonObject = JSON.parseObject(responseJson);
		logger.info("ids返回的数据解析后：" + jsonObject.toJSONString());
		String idsCode = String.valueOf(jsonObject.get("code"));
		// Only "0" counts as success here, so a missing user (-14) is thrown as a BizError, unlike
		// in resetUserPwd.
		if (idsCode.equals("0")) {
			return idsCode;
		}
		Map<String,String> map = IDS_CODE_MAP.get("pwdReset");
		throw new BizError(map == null?IDS_CODE_MAP.get("commonException").get(idsCode):map.get(idsCode));		
	}
	
	/**
	 * 启用/停用用户
	 * @param userName
	 * @param isEnable
	 * @return
	 * @throws Exception
	 */
	public String activeOrStopUser(String userName, boolean isEnable)
			throws Exception {
		Map<String,String> paramMap = new HashedMap();
		paramMap.put("userName", userName);
		// The flag is sent as the string "true" or "false" because the parameter map holds strings
		// only.
		if(isEnable){
			paramMap.put("operator", "true");
		} else {
			paramMap.put("operator", "false");
		}
		String responseJson = "";
		String result = "";
		result = IDSUserServiceUtil.sendRequest("activeOrStopUser", paramMap, null, false);
		responseJson = IDSUserServiceUtil.decodeResponse(result);
		JSONObject jsonObject = JSON.parseObject(responseJson);
		logger.info("ids返回的数据解析后：" + jsonObject.toJSONString());
		String idsCode = String.valueOf(jsonObject.get("code"));
		// "-14" is returned instead of thrown, so enabling or disabling an absent user hands that
		// code back to the caller.
		if (idsCode.equals("0") || idsCode.equals("-14")) {
			return idsCode;
		}
		Map<String,String> map = IDS_CODE_MAP.get("activeOrStopUser");
		throw new BizError(map == null?IDS_CODE_MAP.get("commonException").get(idsCode):map.get(idsCode));
	}
	
	/**
	 * Both arguments go through unchanged as single strings; any list format inside them is left
	 * to the caller and the remote service.
	 */
	public String assignAppsForUsers(String userNames, String coAppNames) throws Exception {		
		Map<String,String> paramMap = new HashedMap();
		paramMap.put("userNames", userNames);
	    paramMap.put("coAppNames", coAppNames);
		String responseJson = "";
		String result = "";
		result = IDSUserServiceUtil.sendRequest("assignAppsForUsers", paramMap, "", false);
		responseJson = IDSUserServiceUtil.decodeResponse(result);
		JSONObject jsonObject = JSON.parseObject(responseJson);
		logger.info("ids返回的数据解析后：" + jsonObject.toJSONString());
		String idsCode = String.valueOf(jsonObject.get("code"));
		if (idsCode.equals("0")) {
			return idsCode;
		}
		// No table exists under this key, so error text comes from the common table; for example,
		// code -8 gives the authentication-failure text.
		Map<String,String> map = IDS_CODE_MAP.get("assignAppsForUsers");
		throw new BizError(map == null?IDS_CODE_MAP.get("commonException").get(idsCode):map.get(idsCode));
	}
	
	public String logout(String coSessionId) throws Exception {		
		Map<String,String> paramMap = new HashedMap();
		paramMap.put("coSessionId", coSessionId);
		String responseJson = "";
		String result = "";
		result = IDSUserServiceUtil.sendRequest("logout", paramMap, "", false);
		responseJson = IDSUserServiceUtil.decodeResponse(result);
		JSONObject jsonObject = JSON.parseObject(responseJson);
		logger.info("ids返回的数据解析后：" + jsonObject.toJSONString());
		String idsCode = String.valueOf(jsonObject.get("code"));
		// Success here is "1", not "0". A reply of 0 is thrown as a BizError carrying the common
		// table's success text.
		if (idsCode.equals("1")) {
			return idsCode;
		}
		Map<String,String> map = IDS_CODE_MAP.get("logout");
		throw new BizError(map == null?IDS_CODE_MAP.get("commonException").get(idsCode):map.get(idsCode));
	}
	
	/**
	 * 获取所有协办应用的名称，以逗号分隔
	 * @return
	 * @throws Exception
	 */
	public String qApplications() throws Exception {		
		// No parameters are sent, but the empty map is still passed because sendRequest takes one.
		Map<String,String> paramMap = new HashedMap();
		String responseJson = "";
		String result = "";
		result = IDSUserServiceUtil.sendRequest("qApplications", paramMap, "", false);
		responseJson = IDSUserServiceUtil.decodeResponse(result);
		JSONObject jsonObject = JSON.parseObject(responseJson);
		logger.info("ids返回的数据解析后：" + jsonObject.toJSONString());
		String idsCode = String.valueOf(jsonObject.get("code"));
		if (idsCode.equals("0")) {
			// Appends each coAppName from the coApps array followed by a comma, then drops the
			// final comma. For example, apps "a" and "b" build "a,b," and return "a,b", while an
			// empty array returns "".
			String coAppNames = "";
			JSONArray coApps = jsonObject.getJSONArray("coApps");
			for(Object object : coApps) {
				// Each array element is cast to JSONObject; a missing coAppName is concatenated as
				// the text "null".
				coAppNames += ((JSONObject)object).get("coAppName") + ",";
			}
			if(!coAppNames.isEmpty()) {
				return coAppNames.substring(0, coAppNames.length()-1);
			}
			return coAppNames;
		}
		// No table exists under this key, so error text always comes from the common table.
		Map<String,String> map = IDS_CODE_MAP.get("qApplications");
		throw new BizError(map == null?IDS_CODE_MAP.get("commonException").get(idsCode):map.get(idsCode));
	}
	
	/**
	 * Sends the user name and password to the "userQuery" service and returns "0" only when that
	 * is the code. Any other code raises a BizError with common-table text, since no "userQuery"
	 * table is registered.
	 */
	public String userQueryService(String userName, String password) throws Exception {		
		Map<String,String> paramMap = new HashedMap();
		paramMap.put("userName", userName);
	    paramMap.put("password", password);
		String responseJson = "";
		String result = "";
		result = IDSUserServiceUtil.sendRequest("userQuery", paramMap, null, false);
		responseJson = IDSUserServiceUtil.decodeResponse(result);
		JSONObject jsonObject = JSON.parseObject(responseJson);
		logger.info("ids返回的数据解析后：" + jsonObject.toJSONString());
		String idsCode = String.valueOf(jsonObject.get("code"));
		if (idsCode.equals("0")) {
			return idsCode;
		}
		Map<String,String> map = IDS_CODE_MAP.get("userQuery");
		throw new BizError(map == null?IDS_CODE_MAP.get("commonException").get(idsCode):map.get(idsCode));
	}
	
	/**
	 * 以逗号分隔的形式返回所有协办应用的名称
	 * @return
	 * @throws Exception
	 */
	public String getAllCoAppsNames() throws Exception {
		// Returns exactly what qApplications returns, including its BizError on a non-zero code.
		return qApplications(); 
	}
}
