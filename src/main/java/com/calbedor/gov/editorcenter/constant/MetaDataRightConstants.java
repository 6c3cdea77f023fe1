/*
 * Lists the permission-type keys, media types and second-level menu keys used in rights checks,
 * and groups them into arrays by module. Most keys have the form "module.part" with one dot, which
 * MetaDataLogConstants.getRightTypeNameByKey passes straight to getRightTypeName. Most fields are
 * public, static and not final. Each array is built once at class initialisation from the string
 * values current at that moment.
 */
package com.calbedor.gov.editorcenter.constant;

public class MetaDataRightConstants {

	/**
	 * 网站设置的权限， 网站设置-网站信息
	 */
	public static final String OPRTYPE_WEBSETSITE_SITE = "websetsite.site";

	/**
	 * 网站设置的权限，网站-栏目
	 */
	public static final String OPRTYPR_WEBSETSITE_CHANNEL = "websetsite.channel";

	/**
	 * 栏目设置的权限，栏目
	 */
	public static final String OPRTYPR_WEBSETCHANNEL_CHANNEL = "websetchannel.channel";

	/**
	 * 网站设置的权限，模板
	 */
	public static String OPRTYPE_WEBSETSITE_TEMPLATE = "websetsite.template";

	/**
	 * Channel template right; it belongs to RIGHT_CHANNEL_OPERTYPE and RIGHT_OPERTYPE_.
	 */
	public static String OPRTYPE_WEBSETCHANNEL_TEMPLATE = "websetchannel.template";

	/**
	 * Channel publish-distribution right; it is grouped the same way as the template right above.
	 */
	public static String OPRTYPE_WEBSETCHANNEL_PUBLISH = "websetchannel.publishdistribution";

	/**
	 * 网站设置的权限，挂件
	 */
	public static String OPRTYPE_WEBSETSITE_WIDGET = "websetsite.widget";

	/**
	 * 网站设置的权限，发布分发
	 */
	public static String OPRTYPE_WEBSETSITE_PUBLISH = "websetsite.publishdistribution";

	/**
	 * 配置模块的权限，授权管理
	 */
	public static String OPRTYPE_CONFIGMODULE_AUTH = "configmodule.auth";

	/**
	 * 配置模块的权限，产品管理
	 */
	private static String OPRTYPE_CONFIGMODULE_PRODUCT = "configmodule.product";

	/**
	 * 配置模块的权限，系统管理
	 */
	public static String OPRTYPE_CONFIGMODULE_SYSTEM = "configmodule.system";

	/**
	 * 配置模块的权限，日志管理
	 */
	public static String OPRTYPE_CONFIGMODULE_LOG = "configmodule.log";

	/**
	 * 客户端，站点设置的权限栏目
	 */
	public static String OPRTYPE_APPSETSITE_CHANNEL = "appsetsite.channel";

	/**
	 * 客户端，站点设置的权限，模板
	 */
	public static String OPRTYPE_APPSETSITE_TEMPLATE = "appsetsite.template";

	/**
	 * 客户端，栏目设置的权限，栏目
	 */
	public static String OPRTYPE_APPSETCHANNEL_CHANNEL = "appsetchannel.channel";
	/**
	 * 客户端，栏目设置的权限，模板
	 */
	public static String OPRTYPE_APPSETCHANNEL_TEMPLATE = "appsetchannel.template";

	/**
	 * 网站设置opretype的权限组
	 */
	public static String[] RIGHT_WEBSITE_OPERTYPE = new String[] { OPRTYPR_WEBSETSITE_CHANNEL,
			OPRTYPE_WEBSETSITE_TEMPLATE, OPRTYPE_WEBSETSITE_WIDGET, OPRTYPE_WEBSETSITE_PUBLISH };

	/**
	 * 配置模块的权限组
	 */
	public static String[] RIGHT_TYPE_CONFIGMODULE = new String[] { OPRTYPE_CONFIGMODULE_AUTH,
			OPRTYPE_CONFIGMODULE_PRODUCT, OPRTYPE_CONFIGMODULE_SYSTEM, OPRTYPE_CONFIGMODULE_LOG };

	/**
	 * 栏目设置的权限组
	 */
	public static String[] RIGHT_CHANNEL_OPERTYPE = new String[] { OPRTYPR_WEBSETCHANNEL_CHANNEL,
			OPRTYPE_WEBSETCHANNEL_TEMPLATE, OPRTYPE_WEBSETCHANNEL_PUBLISH };

	/**
	 * Combines the three web channel rights with the two app channel rights, five entries in all.
	 */
	public static String[] RIGHT_OPERTYPE_ = new String[] { OPRTYPR_WEBSETCHANNEL_CHANNEL,
			OPRTYPE_WEBSETCHANNEL_TEMPLATE, OPRTYPE_WEBSETCHANNEL_PUBLISH, OPRTYPE_APPSETCHANNEL_CHANNEL,
			OPRTYPE_APPSETCHANNEL_TEMPLATE };
	/**
	 * 媒体类型，I我
	 */
	public static String MEDIATYPE_IWO = "iwo";
	/**
	 * 
	 * 媒体类型，网站
	 */
	public static String MEDIATYPE_WEB = "web";

	/**
	 * 媒体类型，网站
	 */
	public static String MEDIATYPE_WEBSITE = "website";

	/**
	 * 媒体类型，报纸
	 */
	public static String MEDIATYPE_PAPER = "paper";

	/**
	 * APP数据权限
	 */
	public static String MEDIATYPE_APP = "app";

	/**
	 * 计划管理
	 */
	public static String PLAN_DAPING = "daping";
	/**
	 * 版面图
	 */
	public static String PLAN_BTXT = "btxt";
	/**
	 * 任务总览
	 */
	public static String PLAN_RWZL = "rwzl";

	/**
	 * 计划管理二级
	 */
	public static String[] PLAN_OPER = new String[] { PLAN_BTXT, PLAN_RWZL };

	/**
	 * 微信二级权限
	 */
	public static String WECHAT_SUCAI = "sucai";
	/**
	 * The WeChat keys "daibian", "daishen" and "yiqianfa" are the same strings as the microblog
	 * keys below, so a key alone does not tell which module it came from.
	 */
	public static String WECHAT_DAIBIAN = "daibian";
	/**
	 * This is the review-queue key, matching MICROBLOG_DAISHEN.
	 */
	public static String WECHAT_DAISHEN = "daishen";
	/**
	 * This is the published key, matching MICROBLOG_YIQIANFA.
	 */
	public static String WECHAT_YIQIANFA = "yiqianfa";
	/**
	 * Recycle-bin management exists only in the WeChat group.
	 */
	public static String WECHAT_RECYCLEMGR = "recyclemgr";
	/**
	 * 微信权限组
	 */
	public static String[] WECHAT = new String[] { WECHAT_SUCAI, WECHAT_DAIBIAN, WECHAT_DAISHEN, WECHAT_YIQIANFA,
			WECHAT_RECYCLEMGR };

	/**
	 * 微博二级权限 待编
	 */
	public static String MICROBLOG_DAIBIAN = "daibian";
	/**
	 * 微博待审 2
	 */
	public static String MICROBLOG_DAISHEN = "daishen";
	/**
	 * 微博已签发 3
	 */
	public static String MICROBLOG_YIQIANFA = "yiqianfa";

	/**
	 * 我的微博 4
	 */
	public static String MICROBLOG_WODEWEIBO = "wodeweibo";

	/**
	 * 关注的微博 5
	 */
	public static String MICROBLOG_GUANZHUDEWEIBO = "guanzhudeweibo";

	/**
	 * 收到的评论 6
	 */
	public static String MICROBLOG_SHOUDAODEPINGLUN = "shoudaodepinglun";

	/**
	 * 发出的评论 7
	 */
	public static String MICROBLOG_FACHUDEPINGLUN = "fachudepinglun";

	/**
	 * 收藏 8
	 */
	public static String MICROBLOG_SHOUCANG = "shoucang";

	/**
	 * @我的微博 9
	 */
	public static String MICROBLOG_ATWODEWEIBO = "atwodeweibo";

	/**
	 * @我的评论 10
	 */
	public static String MICROBLOG_ATWODEPINGLUN = "atwodepinglun";

	/**
	 * 定时签发箱 11
	 */
	public static String MICROBLOG_DINGSHIQIANFA = "dingshiqianfa";
	/**
	 * 微博二级权限组
	 */
	public static String[] MICROBLOG = new String[] { MICROBLOG_DAIBIAN, MICROBLOG_DAISHEN, MICROBLOG_YIQIANFA,
			MICROBLOG_WODEWEIBO, MICROBLOG_GUANZHUDEWEIBO, MICROBLOG_SHOUDAODEPINGLUN, MICROBLOG_FACHUDEPINGLUN,
			MICROBLOG_SHOUCANG, MICROBLOG_ATWODEWEIBO, MICROBLOG_ATWODEPINGLUN, MICROBLOG_DINGSHIQIANFA };

	/*********************************** APP S ****************************************/

	/**
	 * 客户端站点栏目类型
	 */
	public static String[] APP_SITE_TYPE = new String[] { OPRTYPE_APPSETSITE_CHANNEL, OPRTYPE_APPSETSITE_TEMPLATE };
	/**
	 * 客户端栏目类型
	 */
	public static String[] APP_CHANNEL_TYPE = new String[] { OPRTYPE_APPSETCHANNEL_CHANNEL,
			OPRTYPE_APPSETCHANNEL_TEMPLATE };

	/*********************************** APP E ****************************************/

}
