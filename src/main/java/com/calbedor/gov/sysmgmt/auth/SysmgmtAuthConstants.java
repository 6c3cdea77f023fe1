/*
 * Holds the permission operation keys as string constants, grouped by module: website,
 * application, WeChat account, user, permission, configuration and log management. Each key is
 * built by joining a module name, a resource segment and an operation suffix from the KEY_
 * constants, so WEBMGMT + ".channel" + KEY_CREATE yields "webmgmt.channel.create". The outer class
 * and the nested Operations class both have private constructors and serve only as namespaces.
 * Every field is a static final String set from a constant expression, so the Java compiler
 * inlines the text into each class that reads it, and those classes must be recompiled after a
 * value changes.
 */
package com.calbedor.gov.sysmgmt.auth;

/**
 * 定义系统中使用到的权限操作
 *
 */
public class SysmgmtAuthConstants {
	/**
	 * Private and empty so the outer class cannot be instantiated from outside; it exists only to
	 * enclose Operations.
	 */
	private SysmgmtAuthConstants() {

	}

	/**
	 * 定义各功能模块中操作的KEY
	 * 
	 */
	@SuppressWarnings("unused")
	public static class Operations {
		/**
		 * Private so callers reach keys only as static fields, for example
		 * SysmgmtAuthConstants.Operations.USERMGMT_USER_CREATE, never through an instance.
		 */
		private Operations() {

		}

		/**
		 * The KEY_ suffixes each begin with a dot and sit above every module key. That order is
		 * required: a static initializer that names a field by its simple name before that field's
		 * declaration is a compile-time error, so any new suffix must stay above its first use.
		 */
		public static final String KEY_CREATE = ".create";

		/**
		 * Joined to a resource prefix, for example RIGHTMGMT_ROLE + KEY_MODIFY gives
		 * "rightmgmt.role.modify".
		 */
		public static final String KEY_MODIFY = ".modify";

		/**
		 * Removal suffix for channels, websites, classifications, templates, roles, groups,
		 * stopwords and tags; for example USERMGMT_GROUP + KEY_REMOVE gives
		 * "usermgmt.group.remove".
		 */
		public static final String KEY_REMOVE = ".remove";

		/**
		 * Joined to a resource or to a recycle-bin segment, for example WEBMGMT_WEBSITE +
		 * KEY_ERASE gives "webmgmt.website.erase".
		 */
		public static final String KEY_ERASE = ".erase";

		/**
		 * Paired with KEY_ERASE wherever a recycle bin is keyed; CONFIGMGMT_TAGBEAN + KEY_RESTORE
		 * gives "configmgmt.tagbean.restore".
		 */
		public static final String KEY_RESTORE = ".restore";

		/**
		 * Used by the channel, website and template import keys in both the web and app modules,
		 * e.g. "appmgmt.website.import".
		 */
		public static final String KEY_IMPORT = ".import";

		/**
		 * Only the template keys take this suffix, giving "webmgmt.template.export" and
		 * "appmgmt.template.export".
		 */
		public static final String KEY_EXPORT = ".export";

		/**
		 * Used only by the permission-template keys, for example RIGHTTEMPLATE_TEMPLATE + KEY_COPY
		 * gives "righttemplate.template.copy".
		 */
		public static final String KEY_COPY = ".copy";

		/**
		 * Every permission-template block takes this suffix, for example
		 * "weixinmgmt.righttemplate.saveoprkeys".
		 */
		public static final String KEY_SAVEOPRKEYS = ".saveoprkeys";

		/**
		 * Shared by the role and group prefixes, for example USERMGMT_GROUP + KEY_ADDUSER gives
		 * "usermgmt.group.adduser".
		 */
		public static final String KEY_ADDUSER = ".adduser";

		/**
		 * The same role and group prefixes that take KEY_ADDUSER take this one, for example
		 * "webmgmt.role.removeuser".
		 */
		public static final String KEY_REMOVEUSER = ".removeuser";

		public static final String KEY_SAVE = ".save";

		/**
		 * Used by the website keys, giving "webmgmt.website.createfrom"; its eleven characters are
		 * also the start of KEY_CREATEFROMFILE.
		 */
		public static final String KEY_CREATEFROM = ".createfrom";

		/**
		 * Used by the channel keys, giving "webmgmt.channel.createfromfile" and
		 * "appmgmt.channel.createfromfile".
		 */
		public static final String KEY_CREATEFROMFILE = ".createfromfile";
  		 
		/**
		 * Shared by the channel-aggregation and channel-distribution resources in both the web and
		 * app modules.
		 */
		public static final String KEY_EXECUTE = ".execute";

		/**
		 * Used only with template prefixes, for example "webmgmt.template.check".
		 */
		public static final String KEY_CHECK = ".check";

		/**
		 * Template-only as well, giving "appmgmt.template.preview" for the app module.
		 */
		public static final String KEY_PREVIEW = ".preview";

		/**
		 * Template-only: WEBMGMT_TEMPLATE + KEY_REDISTRIBUTE gives
		 * "webmgmt.template.redistribute".
		 */
		public static final String KEY_REDISTRIBUTE = ".redistribute";
		
		/*------------------------------------------------------------*
		 ------------------------网站管理----------------------------- *
		 --------------------------------------------------------------*/

		public static final String WEBMGMT = "webmgmt";

		// WEBMGMT5_新建主栏目, 新建信息来源
		public static final String WEBMGMT_CHANNEL = WEBMGMT + ".channel";

		/**
		 * Resource segments such as ".channel" carry their own leading dot, so plain concatenation
		 * of "webmgmt", ".channel" and ".create" gives "webmgmt.channel.create" with exactly one
		 * dot between parts.
		 */
		public static final String WEBMGMT_CHANNEL_CREATE = WEBMGMT_CHANNEL + KEY_CREATE;

		// WEBMGMT1_新建子栏目, 修改自身显示顺序, 发布生成栏目页
		public static final String WEBMGMT_CHANNEL_MODIFY = WEBMGMT_CHANNEL + KEY_MODIFY;

		// WEBMGMT3_删除子栏目
		public static final String WEBMGMT_CHANNEL_REMOVE = WEBMGMT_CHANNEL + KEY_REMOVE;

		// WEBMGMT2_栏目清空数据
		public static final String WEBMGMT_CHANNELRECYCLEBIN_ERASE = WEBMGMT_CHANNEL + "recyclebin" + KEY_ERASE;

		/**
		 * The literal "recyclebin" has no leading dot, so it fuses with the channel segment: this
		 * key is "webmgmt.channelrecyclebin.restore", and the erase key above is
		 * "webmgmt.channelrecyclebin.erase".
		 */
		public static final String WEBMGMT_CHANNELRECYCLEBIN_RESTORE = WEBMGMT_CHANNEL + "recyclebin" + KEY_RESTORE;

		public static final String WEBMGMT_CHANNEL_IMPORT = WEBMGMT_CHANNEL + KEY_IMPORT;

		/**
		 * The literal "ext.save" has no leading dot either, so the value is
		 * "webmgmt.channelext.save"; KEY_SAVE plays no part in it.
		 */
		public static final String WEBMGMT_CHANNEL_SAVEEXT = WEBMGMT_CHANNEL + "ext.save";

		public static final String WEBMGMT_CHANNEL_CREATEFROMFILE = WEBMGMT_CHANNEL + KEY_CREATEFROMFILE;

		/**
		 * Built from a literal suffix rather than a KEY_ constant; value "webmgmt.channel.move".
		 */
		public static final String WEBMGMT_CHANNEL_MOVE = WEBMGMT_CHANNEL + ".move";

		/**
		 * Channel-aggregation resource; its keys follow the module.resource.operation pattern, for
		 * example "webmgmt.channelaggr.modify".
		 */
		public static final String WEBMGMT_CHANNELAGGR = WEBMGMT + ".channelaggr";

		public static final String WEBMGMT_CHANNELAGGR_CREATE = WEBMGMT_CHANNELAGGR + KEY_CREATE;

		public static final String WEBMGMT_CHANNELAGGR_MODIFY = WEBMGMT_CHANNELAGGR + KEY_MODIFY;

		public static final String WEBMGMT_CHANNELAGGR_REMOVE = WEBMGMT_CHANNELAGGR + KEY_REMOVE;

		/**
		 * The field name says SYNUNDOCONTENT but the text ends in KEY_EXECUTE, so the value is
		 * "webmgmt.channelaggr.execute".
		 */
		public static final String WEBMGMT_CHANNELAGGR_SYNUNDOCONTENT = WEBMGMT_CHANNELAGGR + KEY_EXECUTE;

		/**
		 * Channel-distribution resource; its execute key "webmgmt.channeldist.execute" differs
		 * from the aggregation one only through this resource segment.
		 */
		public static final String WEBMGMT_CHANNELDIST = WEBMGMT + ".channeldist";

		public static final String WEBMGMT_CHANNELDIST_CREATE = WEBMGMT_CHANNELDIST + KEY_CREATE;

		public static final String WEBMGMT_CHANNELDIST_MODIFY = WEBMGMT_CHANNELDIST + KEY_MODIFY;

		public static final String WEBMGMT_CHANNELDIST_REMOVE = WEBMGMT_CHANNELDIST + KEY_REMOVE;

		public static final String WEBMGMT_CHANNELDIST_EXECUTE = WEBMGMT_CHANNELDIST + KEY_EXECUTE;

		/**
		 * Favorite and subscribe keys exist only under webmgmt and use literal suffixes, for
		 * example "webmgmt.channel.addfavorite".
		 */
		public static final String WEBMGMT_CHANNEL_ADDFAVORITE = WEBMGMT_CHANNEL + ".addfavorite";

		public static final String WEBMGMT_CHANNEL_REMOVEFAVORITE = WEBMGMT_CHANNEL + ".removefavorite";

		/**
		 * Subscription pair, giving "webmgmt.channel.addsubscribe" and
		 * "webmgmt.channel.removesubscribe".
		 */
		public static final String WEBMGMT_CHANNEL_ADDSUBSCRIBE = WEBMGMT_CHANNEL + ".addsubscribe";

		public static final String WEBMGMT_CHANNEL_REMOVESUBSCRIBE = WEBMGMT_CHANNEL + ".removesubscribe";

		/**
		 * Website resource; with the suffixes below it yields keys such as
		 * "webmgmt.website.restore".
		 */
		public static final String WEBMGMT_WEBSITE = WEBMGMT + ".website";

		// WEBMGMT3_新建网站
		public static final String WEBMGMT_WEBSITE_CREATE = WEBMGMT_WEBSITE + KEY_CREATE;

		// WEBMGMT2_修改网站, 发布生成网站首页
		public static final String WEBMGMT_WEBSITE_MODIFY = WEBMGMT_WEBSITE + KEY_MODIFY;

		// WEBMGMT3_删除网站
		public static final String WEBMGMT_WEBSITE_REMOVE = WEBMGMT_WEBSITE + KEY_REMOVE;

		// WEBMGMT1_网站清空数据
		public static final String WEBMGMT_WEBSITE_ERASE = WEBMGMT_WEBSITE + KEY_ERASE;

		public static final String WEBMGMT_WEBSITE_RESTORE = WEBMGMT_WEBSITE + KEY_RESTORE;

		public static final String WEBMGMT_WEBSITE_CREATEFROM = WEBMGMT_WEBSITE + KEY_CREATEFROM;

		public static final String WEBMGMT_WEBSITE_IMPORT = WEBMGMT_WEBSITE + KEY_IMPORT;

		/**
		 * Same dotless "ext.save" join as the channel key, giving "webmgmt.websiteext.save".
		 */
		public static final String WEBMGMT_WEBSITE_SAVEEXT = WEBMGMT_WEBSITE + "ext.save";

		// WEBMGMT50_样式同步
		public static final String WEBMGMT_WEBSITE_SYNTEMPLATES = WEBMGMT_WEBSITE + ".syntemplates";

		// WEBMGMT5_新建:遵循同级命名规则
		public static final String WEBMGMT_TEMPLATE = WEBMGMT + ".template";

		// WEBMGMT5_新建模板文件(样式)
		public static final String WEBMGMT_TEMPLATE_CREATE = WEBMGMT_TEMPLATE + KEY_CREATE;

		public static final String WEBMGMT_TEMPLATE_MODIFY = WEBMGMT_TEMPLATE + KEY_MODIFY;

		// WEBMGMT5_删除模板(样式)
		public static final String WEBMGMT_TEMPLATE_REMOVE = WEBMGMT_TEMPLATE + KEY_REMOVE;

		// WEBMGMT3_发布模板
		public static final String WEBMGMT_TEMPLATE_PUBLISH = WEBMGMT_TEMPLATE + ".publish";

		// WEBMGMT3_生成预览文件
		public static final String WEBMGMT_TEMPLATE_PREVIEW = WEBMGMT_TEMPLATE + KEY_PREVIEW;

		// WEBMGMT3_检测模板
		public static final String WEBMGMT_TEMPLATE_CHECK = WEBMGMT_TEMPLATE + KEY_CHECK;

		/**
		 * Value "webmgmt.template.redistribute"; the app module has the matching
		 * "appmgmt.template.redistribute".
		 */
		public static final String WEBMGMT_TEMPLATE_REDISTRIBUTE = WEBMGMT_TEMPLATE + KEY_REDISTRIBUTE;

		public static final String WEBMGMT_TEMPLATE_EXPORT = WEBMGMT_TEMPLATE + KEY_EXPORT;

		public static final String WEBMGMT_TEMPLATE_IMPORT = WEBMGMT_TEMPLATE + KEY_IMPORT;

		/**
		 * Website-classification resource; its keys trace to values such as
		 * "webmgmt.websiteclassification.remove".
		 */
		public static final String WEBMGMT_WEBSITECLASSIFICATION = WEBMGMT + ".websiteclassification";

		public static final String WEBMGMT_WEBSITECLASSIFICATION_CREATE = WEBMGMT_WEBSITECLASSIFICATION + KEY_CREATE;

		public static final String WEBMGMT_WEBSITECLASSIFICATION_MODIFY = WEBMGMT_WEBSITECLASSIFICATION + KEY_MODIFY;

		public static final String WEBMGMT_WEBSITECLASSIFICATION_REMOVE = WEBMGMT_WEBSITECLASSIFICATION + KEY_REMOVE;

		/**
		 * The field name says RIGHTTEMPMGMT but the segment text is ".righttemplate", so keys read
		 * like "webmgmt.righttemplate.saveoprkeys"; these are separate strings from the
		 * "righttemplate.template" keys under permission management.
		 */
		public static final String WEBMGMT_RIGHTTEMPMGMT = WEBMGMT + ".righttemplate";

		public static final String WEBMGMT_RIGHTTEMPMGMT_CREATE = WEBMGMT_RIGHTTEMPMGMT + KEY_CREATE;

		public static final String WEBMGMT_RIGHTTEMPMGMT_MODIFY = WEBMGMT_RIGHTTEMPMGMT + KEY_MODIFY;

		public static final String WEBMGMT_RIGHTTEMPMGMT_SAVEOPRKEYS = WEBMGMT_RIGHTTEMPMGMT + KEY_SAVEOPRKEYS;

		public static final String WEBMGMT_RIGHTTEMPMGMT_COPY = WEBMGMT_RIGHTTEMPMGMT + KEY_COPY;

		public static final String WEBMGMT_RIGHTTEMPMGMT_REMOVE = WEBMGMT_RIGHTTEMPMGMT + KEY_REMOVE;

		/**
		 * Web-module role keys are distinct strings from the appmgmt, weixinmgmt and rightmgmt
		 * role keys, because only the module prefix differs, e.g. "webmgmt.role.create" versus
		 * "rightmgmt.role.create".
		 */
		public static final String WEBMGMT_ROLE = WEBMGMT + ".role";

		public static final String WEBMGMT_ROLE_CREATE = WEBMGMT_ROLE + KEY_CREATE;

		public static final String WEBMGMT_ROLE_MODIFY = WEBMGMT_ROLE + KEY_MODIFY;

		public static final String WEBMGMT_ROLE_REMOVE = WEBMGMT_ROLE + KEY_REMOVE;

		public static final String WEBMGMT_ROLE_ADDUSER = WEBMGMT_ROLE + KEY_ADDUSER;

		public static final String WEBMGMT_ROLE_REMOVEUSER = WEBMGMT_ROLE + KEY_REMOVEUSER;

		/*------------------------------------------------------------*
		 ------------------------应用管理----------------------------- *
		 --------------------------------------------------------------*/

		public static final String APPMGMT = "appmgmt";

		/**
		 * The application module repeats the webmgmt layout under the "appmgmt" prefix, so
		 * APPMGMT_CHANNEL_CREATE is "appmgmt.channel.create" and no key string is shared between
		 * the two modules.
		 */
		public static final String APPMGMT_CHANNEL = APPMGMT + ".channel";

		public static final String APPMGMT_CHANNEL_CREATE = APPMGMT_CHANNEL + KEY_CREATE;

		public static final String APPMGMT_CHANNEL_MODIFY = APPMGMT_CHANNEL + KEY_MODIFY;

		public static final String APPMGMT_CHANNEL_REMOVE = APPMGMT_CHANNEL + KEY_REMOVE;

		/**
		 * Same dotless "recyclebin" join as in webmgmt, giving "appmgmt.channelrecyclebin.erase".
		 */
		public static final String APPMGMT_CHANNELRECYCLEBIN_ERASE = APPMGMT_CHANNEL + "recyclebin" + KEY_ERASE;

		public static final String APPMGMT_CHANNELRECYCLEBIN_RESTORE = APPMGMT_CHANNEL + "recyclebin" + KEY_RESTORE;

		public static final String APPMGMT_CHANNEL_IMPORT = APPMGMT_CHANNEL + KEY_IMPORT;

		/**
		 * Value "appmgmt.channelext.save", from the same dotless literal.
		 */
		public static final String APPMGMT_CHANNEL_SAVEEXT = APPMGMT_CHANNEL + "ext.save";

		public static final String APPMGMT_CHANNEL_CREATEFROMFILE = APPMGMT_CHANNEL + KEY_CREATEFROMFILE;

		public static final String APPMGMT_CHANNELAGGR = APPMGMT + ".channelaggr";

		public static final String APPMGMT_CHANNELAGGR_CREATE = APPMGMT_CHANNELAGGR + KEY_CREATE;

		public static final String APPMGMT_CHANNELAGGR_MODIFY = APPMGMT_CHANNELAGGR + KEY_MODIFY;

		public static final String APPMGMT_CHANNELAGGR_REMOVE = APPMGMT_CHANNELAGGR + KEY_REMOVE;

		/**
		 * Like its webmgmt twin, this evaluates to "appmgmt.channelaggr.execute".
		 */
		public static final String APPMGMT_CHANNELAGGR_SYNUNDOCONTENT = APPMGMT_CHANNELAGGR + KEY_EXECUTE;

		public static final String APPMGMT_CHANNELDIST = APPMGMT + ".channeldist";

		public static final String APPMGMT_CHANNELDIST_CREATE = APPMGMT_CHANNELDIST + KEY_CREATE;

		public static final String APPMGMT_CHANNELDIST_MODIFY = APPMGMT_CHANNELDIST + KEY_MODIFY;

		public static final String APPMGMT_CHANNELDIST_REMOVE = APPMGMT_CHANNELDIST + KEY_REMOVE;

		public static final String APPMGMT_CHANNELDIST_EXECUTE = APPMGMT_CHANNELDIST + KEY_EXECUTE;

		public static final String APPMGMT_WEBSITE = APPMGMT + ".website";

		public static final String APPMGMT_WEBSITE_CREATE = APPMGMT_WEBSITE + KEY_CREATE;

		public static final String APPMGMT_WEBSITE_MODIFY = APPMGMT_WEBSITE + KEY_MODIFY;

		public static final String APPMGMT_WEBSITE_REMOVE = APPMGMT_WEBSITE + KEY_REMOVE;

		public static final String APPMGMT_WEBSITE_ERASE = APPMGMT_WEBSITE + KEY_ERASE;

		public static final String APPMGMT_WEBSITE_RESTORE = APPMGMT_WEBSITE + KEY_RESTORE;

		public static final String APPMGMT_WEBSITE_CREATEFROM = APPMGMT_WEBSITE + KEY_CREATEFROM;

		public static final String APPMGMT_WEBSITE_IMPORT = APPMGMT_WEBSITE + KEY_IMPORT;

		public static final String APPMGMT_WEBSITE_SAVEEXT = APPMGMT_WEBSITE + "ext.save";

		/**
		 * Built from a literal segment, giving "appmgmt.website.syntemplates".
		 */
		public static final String APPMGMT_WEBSITE_SYNTEMPLATES = APPMGMT_WEBSITE + ".syntemplates";

		public static final String APPMGMT_TEMPLATE = APPMGMT + ".template";

		public static final String APPMGMT_TEMPLATE_CREATE = APPMGMT_TEMPLATE + KEY_CREATE;

		public static final String APPMGMT_TEMPLATE_MODIFY = APPMGMT_TEMPLATE + KEY_MODIFY;

		/**
		 * Uses the literal ".delete" rather than KEY_REMOVE, so the value is
		 * "appmgmt.template.delete" while the web module's counterpart is
		 * "webmgmt.template.remove".
		 */
		public static final String APPMGMT_TEMPLATE_DELETE = APPMGMT_TEMPLATE + ".delete";

		public static final String APPMGMT_TEMPLATE_PUBLISH = APPMGMT_TEMPLATE + ".publish";

		public static final String APPMGMT_TEMPLATE_PREVIEW = APPMGMT_TEMPLATE + KEY_PREVIEW;

		public static final String APPMGMT_TEMPLATE_CHECK = APPMGMT_TEMPLATE + KEY_CHECK;

		public static final String APPMGMT_TEMPLATE_REDISTRIBUTE = APPMGMT_TEMPLATE + KEY_REDISTRIBUTE;

		public static final String APPMGMT_TEMPLATE_EXPORT = APPMGMT_TEMPLATE + KEY_EXPORT;

		public static final String APPMGMT_TEMPLATE_IMPORT = APPMGMT_TEMPLATE + KEY_IMPORT;

		public static final String APPMGMT_WEBSITECLASSIFICATION = APPMGMT + ".websiteclassification";

		public static final String APPMGMT_WEBSITECLASSIFICATION_CREATE = APPMGMT_WEBSITECLASSIFICATION + KEY_CREATE;

		public static final String APPMGMT_WEBSITECLASSIFICATION_MODIFY = APPMGMT_WEBSITECLASSIFICATION + KEY_MODIFY;

		public static final String APPMGMT_WEBSITECLASSIFICATION_REMOVE = APPMGMT_WEBSITECLASSIFICATION + KEY_REMOVE;

		public static final String APPMGMT_RIGHTTEMPMGMT = APPMGMT + ".righttemplate";

		public static final String APPMGMT_RIGHTTEMPMGMT_CREATE = APPMGMT_RIGHTTEMPMGMT + KEY_CREATE;

		public static final String APPMGMT_RIGHTTEMPMGMT_MODIFY = APPMGMT_RIGHTTEMPMGMT + KEY_MODIFY;

		/**
		 * A query key like this appears for the appmgmt and weixinmgmt permission templates but
		 * not for webmgmt; value "appmgmt.righttemplate.queryoprkeys".
		 */
		public static final String APPMGMT_RIGHTTEMPMGMT_QUERYOPRKEYS = APPMGMT_RIGHTTEMPMGMT + ".queryoprkeys";

		public static final String APPMGMT_RIGHTTEMPMGMT_SAVEOPRKEYS = APPMGMT_RIGHTTEMPMGMT + KEY_SAVEOPRKEYS;

		public static final String APPMGMT_RIGHTTEMPMGMT_COPY = APPMGMT_RIGHTTEMPMGMT + KEY_COPY;

		public static final String APPMGMT_RIGHTTEMPMGMT_REMOVE = APPMGMT_RIGHTTEMPMGMT + KEY_REMOVE;

		/**
		 * App role resource; its user keys trace to "appmgmt.role.adduser" and
		 * "appmgmt.role.removeuser".
		 */
		public static final String APPMGMT_ROLE = APPMGMT + ".role";

		public static final String APPMGMT_ROLE_CREATE = APPMGMT_ROLE + KEY_CREATE;

		public static final String APPMGMT_ROLE_MODIFY = APPMGMT_ROLE + KEY_MODIFY;

		public static final String APPMGMT_ROLE_REMOVE = APPMGMT_ROLE + KEY_REMOVE;

		public static final String APPMGMT_ROLE_ADDUSER = APPMGMT_ROLE + KEY_ADDUSER;

		public static final String APPMGMT_ROLE_REMOVEUSER = APPMGMT_ROLE + KEY_REMOVEUSER;

		/*------------------------------------------------------------*
		 ----------------------微信号管理----------------------------- *
		 --------------------------------------------------------------*/
		
		/** 微信号分类*/
		public static final String WEIXINMGMT_ACCOUNTCLASSIFICATION = "weixinmgmt.accountclassification";
		/** 微信号分类-新建*/
		public static final String WEIXINMGMT_ACCOUNTCLASSIFICATION_CREATE = WEIXINMGMT_ACCOUNTCLASSIFICATION + KEY_CREATE;
		/** 微信号分类-修改*/
		public static final String WEIXINMGMT_ACCOUNTCLASSIFICATION_MODIFY = WEIXINMGMT_ACCOUNTCLASSIFICATION + KEY_MODIFY;
		/** 微信号分类-删除*/
		public static final String WEIXINMGMT_ACCOUNTCLASSIFICATION_REMOVE = WEIXINMGMT_ACCOUNTCLASSIFICATION + KEY_REMOVE;
		
		/** 微信号模块 */
		public static final String WEIXINMGMT = "weixinmgmt";
		
		/** 微信号-微信号 */
		public static final String WEIXINMGMT_ACCOUNT = WEIXINMGMT+".account";
		/** 微信号-新建 */
		public static final String WEIXINMGMT_ACCOUNT_CREATE = WEIXINMGMT_ACCOUNT + KEY_CREATE;
		/** 微信号-修改 */
		public static final String WEIXINMGMT_ACCOUNT_MODIFY = WEIXINMGMT_ACCOUNT + KEY_MODIFY;
		/** 微信号-删除 */
		public static final String WEIXINMGMT_ACCOUNT_REMOVE = WEIXINMGMT_ACCOUNT + KEY_REMOVE;
		/** 微信号-清空 */
		public static final String WEIXINMGMT_ACCOUNT_ERASE = WEIXINMGMT_ACCOUNT + KEY_ERASE;
		/** 微信号-恢复 */
		public static final String WEIXINMGMT_ACCOUNT_RESTORE = WEIXINMGMT_ACCOUNT + KEY_RESTORE;
		
		/** 微信号-权限模板 */
		public static final String WEIXINMGMT_RIGHTTEMPMGMT = WEIXINMGMT+".righttemplate";

		/**
		 * WeChat permission-template keys repeat the appmgmt set under "weixinmgmt.righttemplate",
		 * e.g. "weixinmgmt.righttemplate.create"; WEIXINMGMT is declared above, so referring to it
		 * here compiles.
		 */
		public static final String WEIXINMGMT_RIGHTTEMPMGMT_CREATE = WEIXINMGMT_RIGHTTEMPMGMT + KEY_CREATE;

		public static final String WEIXINMGMT_RIGHTTEMPMGMT_MODIFY = WEIXINMGMT_RIGHTTEMPMGMT + KEY_MODIFY;

		/**
		 * Built from a literal segment like its appmgmt twin, giving
		 * "weixinmgmt.righttemplate.queryoprkeys".
		 */
		public static final String WEIXINMGMT_RIGHTTEMPMGMT_QUERYOPRKEYS = WEIXINMGMT_RIGHTTEMPMGMT + ".queryoprkeys";

		public static final String WEIXINMGMT_RIGHTTEMPMGMT_SAVEOPRKEYS = WEIXINMGMT_RIGHTTEMPMGMT + KEY_SAVEOPRKEYS;

		public static final String WEIXINMGMT_RIGHTTEMPMGMT_COPY = WEIXINMGMT_RIGHTTEMPMGMT + KEY_COPY;

		/**
		 * Value "weixinmgmt.righttemplate.remove", built from the same suffix as the other remove
		 * keys.
		 */
		public static final String WEIXINMGMT_RIGHTTEMPMGMT_REMOVE = WEIXINMGMT_RIGHTTEMPMGMT + KEY_REMOVE;

		/** 微信号-角色管理*/
		public static final String WEIXINMGMT_ROLE = WEIXINMGMT + ".role";
		/** 微信号-角色管理-新建*/
		public static final String WEIXINMGMT_ROLE_CREATE = WEIXINMGMT_ROLE + KEY_CREATE;
		/** 微信号-角色管理-修改*/
		public static final String WEIXINMGMT_ROLE_MODIFY = WEIXINMGMT_ROLE + KEY_MODIFY;
		/** 微信号-角色管理-删除*/
		public static final String WEIXINMGMT_ROLE_REMOVE = WEIXINMGMT_ROLE + KEY_REMOVE;
		/** 微信号-角色管理-添加用户*/
		public static final String WEIXINMGMT_ROLE_ADDUSER = WEIXINMGMT_ROLE + KEY_ADDUSER;
		/** 微信号-角色管理-移除用户*/
		public static final String WEIXINMGMT_ROLE_REMOVEUSER = WEIXINMGMT_ROLE + KEY_REMOVEUSER;
		
		/*------------------------------------------------------------*
		 --------------------------用户管理------------------------ *
		 --------------------------------------------------------------*/
		/** 用户管理模块 */
		public static final String USERMGMT = "usermgmt";
		
		/** 用户管理-用户管理 */
		public static final String USERMGMT_USER = USERMGMT+".user";
		/** 用户管理-用户管理-新建 */
		public static final String USERMGMT_USER_CREATE = USERMGMT_USER + KEY_CREATE;
		/** 用户管理-用户管理-修改 */
		public static final String USERMGMT_USER_MODIFY = USERMGMT_USER + KEY_MODIFY;
		/** 用户管理-用户管理-停用 */
		public static final String USERMGMT_USER_DISABLE = USERMGMT_USER + ".disable";
		/** 用户管理-用户管理-启用 */
		public static final String USERMGMT_USER_ENABLE = USERMGMT_USER + ".enable";
		/** 用户管理-用户管理-重置密码 */
		public static final String USERMGMT_USER_RESETPASSWORD = USERMGMT_USER + ".resetpassword";
		
		/** 用户管理-机构管理 */
		public static final String USERMGMT_GROUP = USERMGMT+".group";
		/** 用户管理-机构管理-新建 */
		public static final String USERMGMT_GROUP_CREATE = USERMGMT_GROUP + KEY_CREATE;
		/** 用户管理-机构管理-修改 */
		public static final String USERMGMT_GROUP_MODIFY = USERMGMT_GROUP + KEY_MODIFY;
		/** 用户管理-机构管理-删除 */
		public static final String USERMGMT_GROUP_REMOVE = USERMGMT_GROUP + KEY_REMOVE;
		/** 用户管理-机构管理-添加用户 */
		public static final String USERMGMT_GROUP_ADDUSER = USERMGMT_GROUP + KEY_ADDUSER;
		/** 用户管理-机构管理-移除用户 */
		public static final String USERMGMT_GROUP_REMOVEUSER = USERMGMT_GROUP + KEY_REMOVEUSER;
		/** 用户管理-机构管理-设置机构负责人 */
		public static final String USERMGMT_GROUP_SETPOSITION = USERMGMT_GROUP + ".setposition";
		/** 用户管理-机构管理-移动 */
		public static final String USERMGMT_GROUP_MOVE = USERMGMT_GROUP + ".move";
		/** 用户管理-机构管理-设为管理员 */
		public static final String USERMGMT_GROUP_SETADMIN = USERMGMT_GROUP + ".setadmin";
		/** 用户管理-机构管理-取消管理员 */
		public static final String USERMGMT_GROUP_CANCELADMIN = USERMGMT_GROUP + ".canceladmin";
		
		/*------------------------------------------------------------*
		 --------------------------权限管理------------------------ *
		 --------------------------------------------------------------*/
		/** 权限管理模块 */
		public static final String RIGHTMGMT = "rightmgmt";
		
		/** 权限管理-角色管理 */
		public static final String RIGHTMGMT_ROLE = RIGHTMGMT+".role";
		/** 权限管理-角色管理-新建 */
		public static final String RIGHTMGMT_ROLE_CREATE = RIGHTMGMT_ROLE + KEY_CREATE;
		/** 权限管理-角色管理-修改 */
		public static final String RIGHTMGMT_ROLE_MODIFY = RIGHTMGMT_ROLE + KEY_MODIFY;
		/** 权限管理-角色管理-删除 */
		public static final String RIGHTMGMT_ROLE_REMOVE = RIGHTMGMT_ROLE + KEY_REMOVE;
		/** 权限管理-角色管理-添加用户 */
		public static final String RIGHTMGMT_ROLE_ADDUSER = RIGHTMGMT_ROLE + KEY_ADDUSER;
		/** 权限管理-角色管理-移除用户 */
		public static final String RIGHTMGMT_ROLE_REMOVEUSER = RIGHTMGMT_ROLE + KEY_REMOVEUSER;
		/** 权限管理-权限模板 */
		public static final String RIGHTTEMPLATE_TEMPLATE = "righttemplate.template";
		/** 权限管理-权限模板-新建 */
		public static final String RIGHTTEMPLATE_TEMPLATE_CREATE = RIGHTTEMPLATE_TEMPLATE + KEY_CREATE;
		/** 权限管理-权限模板-修改 */
		public static final String RIGHTTEMPLATE_TEMPLATE_MODIFY = RIGHTTEMPLATE_TEMPLATE + KEY_MODIFY;
		/** 权限管理-权限模板-设置权限模板 */
		public static final String RIGHTTEMPLATE_TEMPLATE_SAVEOPRKEYS = RIGHTTEMPLATE_TEMPLATE + KEY_SAVEOPRKEYS;
		/** 权限管理-权限模板-复制权限模板 */
		public static final String RIGHTTEMPLATE_TEMPLATE_COPY = RIGHTTEMPLATE_TEMPLATE + KEY_COPY;
		/** 权限管理-权限模板-删除 */
		public static final String RIGHTTEMPLATE_TEMPLATE_REMOVE = RIGHTTEMPLATE_TEMPLATE + KEY_REMOVE;
		
		/*------------------------------------------------------------*
		 --------------------------配置管理------------------------ *
		 --------------------------------------------------------------*/
		/** 配置管理模块 */
		public static final String CONFIGMGMT = "configmgmt";
		
		/** 配置管理-停用词 */
		public static final String CONFIGMGMT_STOPWORD = CONFIGMGMT+".stopword";
		/** 配置管理-停用词-新建 */
		public static final String CONFIGMGMT_STOPWORD_CREATE = CONFIGMGMT_STOPWORD + KEY_CREATE;
		/** 配置管理-停用词-修改 */
		public static final String CONFIGMGMT_STOPWORD_MODIFY = CONFIGMGMT_STOPWORD + KEY_MODIFY;
		/** 配置管理-停用词-删除 */
		public static final String CONFIGMGMT_STOPWORD_REMOVE = CONFIGMGMT_STOPWORD + KEY_REMOVE;

		/** 配置管理-标签管理 */
		public static final String CONFIGMGMT_TAGBEAN = CONFIGMGMT+".tagbean";
		/** 配置管理-长尾词-新建 */
		public static final String CONFIGMGMT_TAGBEAN_CREATE = CONFIGMGMT_TAGBEAN + KEY_CREATE;
		/** 配置管理-长尾词-修改 */
		public static final String CONFIGMGMT_TAGBEAN_MODIFY = CONFIGMGMT_TAGBEAN + KEY_MODIFY;
		/** 配置管理-长尾词-删除 */
		public static final String CONFIGMGMT_TAGBEAN_REMOVE = CONFIGMGMT_TAGBEAN + KEY_REMOVE;
		/** 配置管理-长尾词-清空 */
		public static final String CONFIGMGMT_TAGBEAN_ERASE = CONFIGMGMT_TAGBEAN + KEY_ERASE;
		/** 配置管理-长尾词-恢复 */
		public static final String CONFIGMGMT_TAGBEAN_RESTORE = CONFIGMGMT_TAGBEAN + KEY_RESTORE;
		
		/** 配置管理-其它配置 */
		public static final String CONFIGMGMT_OTHER = CONFIGMGMT+".other";
		/** 配置管理-其它设置-修改 */
		public static final String CONFIGMGMT_OTHER_MODIFY = CONFIGMGMT_OTHER + KEY_MODIFY;
		
		/*------------------------------------------------------------*
		 ---------------------------日志管理------------------------ *
		 --------------------------------------------------------------*/
		public static final String LOGMGMT = "logmgmt";
		//操作日志-查询操作日志
		public static final String LOGMGMT_OPERATION_QUERY = LOGMGMT+".operation.query";
		//发布日志-查询我的日志
		public static final String LOGMGMT_PUBLISH_QUERYMYTASK = LOGMGMT+".publish.querymytask";
		//发布日志-取消我的工作任务
		public static final String LOGMGMT_PUBLISH_CANCELMYTASK = LOGMGMT+".publish.cancelmytask";
		//发布日志-查询全部任务
		public static final String LOGMGMT_PUBLISH_QUERYALLTASK = LOGMGMT+".publish.queryalltask";
		//发布日志-取消全部任务
		public static final String LOGMGMT_PUBLISH_CANCELALLTASK = LOGMGMT+".publish.cancelalltask";
		//分发日志-查询分发日志
		public static final String LOGMGMT_DISTRIBUTION_QUERY = LOGMGMT+".distribution.query";
		//安全日志-查询安全日志
		public static final String LOGMGMT_SECURITY_QUERY = LOGMGMT+".security.query";
		//系统日志-查询异常日志
		public static final String LOGMGMT_SYSTEM_QUERYEXCEPTION = LOGMGMT+".system.queryexception";
		//系统日志-查询警告日志
		public static final String LOGMGMT_SYSTEM_QUERYWARN = LOGMGMT+".system.querywarn";
		//系统日志-查询调试日志
		public static final String LOGMGMT_SYSTEM_QUERYDEBUG = LOGMGMT+".system.querydebug";
		//系统日志-查询耗时日志
		public static final String LOGMGMT_SYSTEM_QUERYELAPSE = LOGMGMT+".system.queryelapse";

	}

}
