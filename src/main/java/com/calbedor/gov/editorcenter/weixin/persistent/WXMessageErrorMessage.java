/*
 * Holds a fixed table that turns a numeric result code into Chinese display text for message
 * sending. The static block fills the map once, when the class is first loaded, so every lookup
 * sees the full table. Most keys are error codes returned by the official-account messaging API. A
 * few (-9999, 1, 2) describe failures on the sending side: a failed push to middleware, a missing
 * issued record, or no account passed in.
 */
package com.calbedor.gov.editorcenter.weixin.persistent;

import java.util.HashMap;
import java.util.Map;

public class WXMessageErrorMessage {
	
	/**
	 * Looking up with a plain int works because it is autoboxed to an Integer key, which compares
	 * by value. A code not listed here, such as 40034, yields null from get, so callers need their
	 * own fallback text.
	 */
	public static final Map<Integer,String> Map_Errors = new HashMap<Integer, String>();
	static{
		Map_Errors.put(-9999, "推送到中间件失败!");
		Map_Errors.put(-1, "系统繁忙，此时请开发者稍候再试");
		// Code 0 means success and still has an entry, so finding a message does not prove an
		// error; test the code itself.
		Map_Errors.put(0, "请求成功");
		Map_Errors.put(1, "签发信息不存在");
		Map_Errors.put(2, "没有传入微信账号");
		// From here on, the keys follow the platform's grouping: 4xxxx for invalid, missing,
		// timed-out or over-limit requests, 5xxxx for authorization, 614xx and 615xx for
		// customer-service accounts and dates, and 9001xxx for the nearby-devices features.
		Map_Errors.put(40001, "获取access_token时AppSecret错误，或者access_token无效。请开发者认真比对AppSecret的正确性，或查看是否正在为恰当的公众号调用接口");
		Map_Errors.put(40002, "不合法的凭证类型");
		Map_Errors.put(40003, "不合法的OpenID，请开发者确认OpenID（该用户）是否已关注公众号，或是否是其他公众号的OpenID");
		Map_Errors.put(40004, "不合法的媒体文件类型");
		Map_Errors.put(40005, "不合法的文件类型");
		Map_Errors.put(40006, "不合法的文件大小");
		Map_Errors.put(40007, "不合法的媒体文件id");
		Map_Errors.put(40008, "不合法的消息类型");
		Map_Errors.put(40009, "不合法的图片文件大小");
		Map_Errors.put(40010, "不合法的语音文件大小");
		Map_Errors.put(40011, "不合法的视频文件大小");
		Map_Errors.put(40012, "不合法的缩略图文件大小");
		Map_Errors.put(40013, "不合法的AppID，请开发者检查AppID的正确性，避免异常字符，注意大小写");
		Map_Errors.put(40014, "不合法的access_token，请开发者认真比对access_token的有效性（如是否过期），或查看是否正在为恰当的公众号调用接口");
		Map_Errors.put(40015, "不合法的菜单类型");
		Map_Errors.put(40016, "不合法的按钮个数");
		// 40017 reuses the exact text of 40016. Mapping a message back to its code is therefore
		// ambiguous: this text fits both keys.
		Map_Errors.put(40017, "不合法的按钮个数");
		Map_Errors.put(40018, "不合法的按钮名字长度");
		Map_Errors.put(40019, "不合法的按钮KEY长度");
		Map_Errors.put(40020, "不合法的按钮URL长度");
		Map_Errors.put(40021, "不合法的菜单版本号");
		Map_Errors.put(40022, "不合法的子菜单级数");
		Map_Errors.put(40023, "不合法的子菜单按钮个数");
		Map_Errors.put(40024, "不合法的子菜单按钮类型");
		Map_Errors.put(40025, "不合法的子菜单按钮名字长度");
		Map_Errors.put(40026, "不合法的子菜单按钮KEY长度");
		Map_Errors.put(40027, "不合法的子菜单按钮URL长度");
		Map_Errors.put(40028, "不合法的自定义菜单使用用户");
		Map_Errors.put(40029, "不合法的oauth_code");
		Map_Errors.put(40030, "不合法的refresh_token");
		Map_Errors.put(40031, "不合法的openid列表");
		Map_Errors.put(40032, "不合法的openid列表长度");
		// The doubled backslash keeps the text as a literal backslash followed by "uxxxx". A
		// single backslash would be read as a Unicode escape at compile time and fail, because
		// "xxxx" is not hexadecimal.
		Map_Errors.put(40033, "不合法的请求字符，不能包含\\uxxxx格式的字符");
		Map_Errors.put(40035, "不合法的参数");
		Map_Errors.put(40038, "不合法的请求格式");
		Map_Errors.put(40039, "不合法的URL长度");
		Map_Errors.put(40050, "不合法的分组id");
		Map_Errors.put(40051, "分组名字不合法");
		Map_Errors.put(40113, "无法支持的文件格式");
		// This shares its text with 40051, so both codes show the same message.
		Map_Errors.put(40117, "分组名字不合法");
		Map_Errors.put(40118, "media_id大小不合法");
		Map_Errors.put(40119, "button类型错误");
		// The same text as 40119; the two codes cannot be told apart from the message alone.
		Map_Errors.put(40120, "button类型错误");
		Map_Errors.put(40121, "不合法的media_id类型");
		Map_Errors.put(40132, "微信号不合法");
		Map_Errors.put(40137, "不支持的图片格式");
		Map_Errors.put(41001, "缺少access_token参数");
		Map_Errors.put(41002, "缺少appid参数");
		Map_Errors.put(41003, "缺少refresh_token参数");
		Map_Errors.put(41004, "缺少secret参数");
		Map_Errors.put(41005, "缺少多媒体文件数据");
		Map_Errors.put(41006, "缺少media_id参数");
		Map_Errors.put(41007, "缺少子菜单数据");
		Map_Errors.put(41008, "缺少oauth code");
		Map_Errors.put(41009, "缺少openid");
		Map_Errors.put(42001, "access_token超时，请检查access_token的有效期，请参考基础支持-获取access_token中，对access_token的详细机制说明");
		Map_Errors.put(42002, "refresh_token超时");
		Map_Errors.put(42003, "oauth_code超时");
		Map_Errors.put(43001, "需要GET请求");
		Map_Errors.put(43002, "需要POST请求");
		Map_Errors.put(43003, "需要HTTPS请求");
		Map_Errors.put(43004, "需要接收者关注");
		Map_Errors.put(43005, "需要好友关系");
		Map_Errors.put(44001, "多媒体文件为空");
		Map_Errors.put(44002, "POST的数据包为空");
		Map_Errors.put(44003, "图文消息内容为空");
		Map_Errors.put(44004, "文本消息内容为空");
		Map_Errors.put(45001, "多媒体文件大小超过限制");
		Map_Errors.put(45002, "消息内容超过限制");
		Map_Errors.put(45003, "标题字段超过限制");
		Map_Errors.put(45004, "描述字段超过限制");
		Map_Errors.put(45005, "链接字段超过限制");
		Map_Errors.put(45006, "图片链接字段超过限制");
		Map_Errors.put(45007, "语音播放时间超过限制");
		Map_Errors.put(45008, "图文消息超过限制");
		Map_Errors.put(45009, "接口调用超过限制");
		Map_Errors.put(45010, "创建菜单个数超过限制");
		Map_Errors.put(45015, "回复时间超过限制");
		Map_Errors.put(45016, "系统分组，不允许修改");
		Map_Errors.put(45017, "分组名字过长");
		Map_Errors.put(45018, "分组数量超过上限");
		Map_Errors.put(45028, "公众号没有群发权限或群发次数超过每天上限");
		Map_Errors.put(45047, "客服接口下行条数超过上限");
		Map_Errors.put(46001, "不存在媒体数据");
		Map_Errors.put(46002, "不存在的菜单版本");
		Map_Errors.put(46003, "不存在的菜单数据");
		Map_Errors.put(46004, "不存在的用户");
		Map_Errors.put(47001, "解析JSON/XML内容错误");
		Map_Errors.put(48001, "api功能未授权，请确认公众号已获得该接口，可以在公众平台官网-开发者中心页中查看接口权限");
		Map_Errors.put(50001, "用户未授权该api");
		Map_Errors.put(50002, "用户受限，可能是违规后接口被封禁");
		Map_Errors.put(61451, "参数错误(invalid parameter)");
		Map_Errors.put(61452, "无效客服账号(invalid kf_account)");
		Map_Errors.put(61453, "客服帐号已存在(kf_account exsited)");
		Map_Errors.put(61454, "客服帐号名长度超过限制(仅允许10个英文字符，不包括@及@后的公众号的微信号)(invalid kf_acount length)");
		Map_Errors.put(61455, "客服帐号名包含非法字符(仅允许英文+数字)(illegal character in kf_account)");
		Map_Errors.put(61456, "客服帐号个数超过限制(10个客服账号)(kf_account count exceeded)");
		Map_Errors.put(61457, "无效头像文件类型(invalid file type)");
		// 61450 comes after 61457 here, but HashMap keeps no order, so placement does not affect
		// lookups. Iterating the map gives neither numeric nor insertion order.
		Map_Errors.put(61450, "系统错误(system error)");
		Map_Errors.put(61500, "日期格式错误");
		Map_Errors.put(61501, "日期范围错误");
		// The 9001xxx codes are far below Integer.MAX_VALUE, so they fit the int key without
		// overflow.
		Map_Errors.put(9001001, "POST数据参数不合法");
		Map_Errors.put(9001002, "远端服务不可用");
		Map_Errors.put(9001003, "Ticket不合法");
		Map_Errors.put(9001004, "获取摇周边用户信息失败");
		Map_Errors.put(9001005, "获取商户信息失败");
		Map_Errors.put(9001006, "获取OpenID失败");
		Map_Errors.put(9001007, "上传文件缺失");
		Map_Errors.put(9001008, "上传素材的文件类型不合法");
		Map_Errors.put(9001009, "上传素材的文件尺寸不合法");
		Map_Errors.put(9001010, "上传失败");
		Map_Errors.put(9001020, "帐号不合法");
		Map_Errors.put(9001021, "已有设备激活率低于50%，不能新增设备");
		Map_Errors.put(9001022, "设备申请数不合法，必须为大于0的数字");
		Map_Errors.put(9001023, "已存在审核中的设备ID申请");
		Map_Errors.put(9001024, "一次查询设备ID数量不能超过50");
		Map_Errors.put(9001025, "设备ID不合法");
		Map_Errors.put(9001026, "页面ID不合法");
		Map_Errors.put(9001027, "页面参数不合法");
		Map_Errors.put(9001028, "一次删除页面ID数量不能超过10");
		Map_Errors.put(9001029, "页面已应用在设备中，请先解除应用关系再删除");
		Map_Errors.put(9001030, "一次查询页面ID数量不能超过50");
		Map_Errors.put(9001031, "时间区间不合法");
		Map_Errors.put(9001032, "保存设备与页面的绑定关系参数错误");
		Map_Errors.put(9001033, "门店ID不合法");
		Map_Errors.put(9001034, "设备备注信息过长");
		Map_Errors.put(9001035, "设备申请参数不合法");
		Map_Errors.put(9001036, "查询起始值begin不合法");
	}
}
