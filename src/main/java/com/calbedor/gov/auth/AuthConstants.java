/*
 * Defines the permission vocabulary used by the auth code: the column names of the service
 * permission template table, the top-level modules, the sub-permission roots of each module, and
 * the string pieces of operation keys. Each WcmModule carries a module id (value), an object type,
 * a right class and its OprRoot entries. A module's media-type checks pass when MediaTypeEnum.ALL
 * is given or when any of its roots matches. The static lookups scan values() in declaration order
 * and return null, 0 or an empty array when nothing matches. buildOprKey joins a root value, an
 * OprType and a Suffix into a dotted key.
 */
package com.calbedor.gov.auth;

import com.calbedor.auth.RightEditorCenterObj;
import com.calbedor.auth.RightISearchObj;
import com.calbedor.auth.RightInteractionObj;
import com.calbedor.auth.RightKpiObj;
import com.calbedor.auth.RightOperationCenterObj;
import com.calbedor.auth.RightSysMgmtObj;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class AuthConstants {
	
	/**
	 * 服务权限模板表的字段
	 */
	public static class FieldName{
		/**
		 * 权限模板名称
		 */
		public static final String RIGHTTEMPLATENAME = "RIGHTTEMPLATENAME";
		/**
		 * 模块ID，唯一标识
		 */
		public static final String MODULEID = "MODULEID";
		/**
		 * 模块名称，如全媒体采编、运营中心
		 */
		public static final String MODULENAME = "MODULENAME";
	}
	
	/**
	 * 各个模块,一级分类权限名
	 */
	public static enum WcmModule {
		/**
		 * 全媒体采编权限角色模板名称，模块ID
		 */
		EDITORCENTER("全媒体采编", 10, 2001, RightEditorCenterObj.class,new OprRoot[]{OprRoot.WEB,OprRoot.APP,OprRoot.WEIXIN}),
		
		
		/**
		 * 该模块只支持web网站
		 */
		INTERACTION("问政互动", 120, 2012,RightInteractionObj.class,new OprRoot[]{OprRoot.INTERACTION}),
		
		/**
		 * 该模块只支持web网站
		 */
		PERFORMANCE("绩效考核", 40, 2002,RightKpiObj.class,new OprRoot[]{OprRoot.KPIWEB}),
		
		/**
		 * 该模块公用，不体现media类型
		 */
		ISEARCH("智能检索", 50, 2005,RightISearchObj.class,new OprRoot[]{OprRoot.ISEARCH}),
		
		/**
		 * 该模块公用，不体现media类型
		 */
		OPERATIONCENTER("运营中心", 60, 2003,RightOperationCenterObj.class,new OprRoot[]{OprRoot.SYSMONITOR, OprRoot.WORKORDER, OprRoot.LOGMGMT}),
		
		/**
		 * The three media management roots give this module WEBSITE, APP and WEIXIN support in
		 * isMediaTypeSupported, but their sys-module media field is null. So
		 * isMediaTypeSupportedForSysModule is true here only for ALL or a null argument.
		 */
		SYSTEMMANAGEMENT("管理中心", 70, 2004,RightSysMgmtObj.class,new OprRoot[]{OprRoot.WEBMGMT, OprRoot.APPMGMT, OprRoot.WEIXINMGMT,
																		OprRoot.USERMGMT, OprRoot.RIGHTMGMT, OprRoot.RIGHTTEMPLATE,
																		OprRoot.CONFIGMGMT});

		/**
		 * The oprRoots array is stored as given, not copied. getOprRoots hands out this same
		 * array, so a change made by a caller is seen by every later caller.
		 */
		WcmModule(String desc, int value, int objType, Class<?> clazz, OprRoot[] oprRoots) {
			this.desc = desc;
			this.value = value;
			this.objType = objType;
			this.clazz = (Class<CMSObj>) clazz;
			this.oprRoots = oprRoots;
		}

		public final String desc;

		public final int value;

		public final int objType;

		public final Class<CMSObj> clazz;

		public final OprRoot[] oprRoots;
		
		/**
		 * Linear search on the module id. For example, 40 returns PERFORMANCE, and an unlisted id
		 * such as 30 returns null, so callers must check the result.
		 */
		public static WcmModule getWcmModule(int oValue) {
			for (WcmModule m : WcmModule.values()) {
				if (m.value == oValue) {
					return m;
				}
			}
			return null;
		}

		/**
		 * Same search keyed on objType. For example, 2003 returns OPERATIONCENTER, and an unknown
		 * type gives null.
		 */
		public static WcmModule getWcmModuleByObjType(int objType) {
			for (WcmModule m : WcmModule.values()) {
				if (m.objType == objType) {
					return m;
				}
			}
			return null;
		}

		/**
		 * Returns 0 instead of null when no module has the id. For example, 120 gives 2012 and 99
		 * gives 0.
		 */
		public static int getObjTypeByValue(int value) {
			for (WcmModule m : WcmModule.values()) {
				if (m.value == value) {
					return m.objType;
				}
			}
			return 0;
		}

		/**
		 * Builds a new instance of the module's right class through its no-argument constructor,
		 * so each call returns a separate object. Returns null when the id is unknown or when
		 * instantiation throws.
		 */
		public static CMSObj getRightObjByValue(int value) {
			for (WcmModule m : WcmModule.values()) {
				if (m.value == value) {
					try {
						return m.clazz.newInstance();
					} catch (Exception e) {
						// 实例化失败时继续查找，最终返回null
					}
				}
			}
			return null;
		}
		
		/**
		 * ALL passes at once. Otherwise the module passes if any root's supportedMediaType equals
		 * mt. For example, EDITORCENTER with APP is true through the APP root, while ISEARCH with
		 * WEBSITE is false because its only root has a null media type.
		 */
		public boolean isMediaTypeSupported(MediaTypeEnum mt){
			if(mt == MediaTypeEnum.ALL)
				return true;
			
			for(OprRoot oprRoot : oprRoots){
				if(oprRoot.isMediaTypeSupported(mt))
					return true;
			}
			
			return false;
		}
		
		/**
		 * 本方法用于判断针对系统模块权限（datas）,包括网站管理/APP管理/微信管理 模块
		 */
		public boolean isMediaTypeSupportedForSysModule(MediaTypeEnum mt){
			// Same shape as isMediaTypeSupported but reads each root's second media field. So
			// SYSTEMMANAGEMENT with WEBSITE is false here, while it is true in the general check.
			if(mt == MediaTypeEnum.ALL)
				return true;
			
			for(OprRoot oprRoot : oprRoots){
				if(oprRoot.isMediaTypeSupportedForSysModule(mt))
					return true;
			}
			
			return false;
		}
		
		/**
		 * Keeps declaration order and returns an empty array rather than null when nothing
		 * matches. ALL yields all six modules, and WEIXIN yields EDITORCENTER (via WEIXIN) and
		 * SYSTEMMANAGEMENT (via WEIXINMGMT).
		 */
		public static WcmModule[] getWcmModulesByMediaType(MediaTypeEnum mediaTypeEnum){
			List<WcmModule> wcmModuleList = new ArrayList<AuthConstants.WcmModule>();
			
			for(WcmModule m : WcmModule.values()){
				if(m.isMediaTypeSupported(mediaTypeEnum)){
					wcmModuleList.add(m);
				}
			}
			
			return wcmModuleList.toArray(new WcmModule[0]);
		}
		
		/**
		 * Every constant matches itself, so this returns the module's own oprRoots array, and null
		 * only when wcmModule is null.
		 */
		public static OprRoot[] getOprRoots(WcmModule wcmModule){
			for(WcmModule m : WcmModule.values()){
				if(wcmModule == m){
					return m.oprRoots;
				}
			}
			
			return null;
		}
		
		/**
		 * WcmModule中各个module对应的子权限：
		 */
		public static enum OprRoot{//这里是模块名称
			/**
			 * Each root has a lowercase string value used as the first segment of an operation
			 * key, a media type for the general check, and a media type for the sys-module check.
			 */
			WEB("web", MediaTypeEnum.WEBSITE, MediaTypeEnum.WEBSITE),
			
			APP("app", MediaTypeEnum.APP, MediaTypeEnum.APP),
			
			WEIXIN("weixin", MediaTypeEnum.WEIXIN, MediaTypeEnum.WEIXIN),
					
			KPIWEB("kpiweb", MediaTypeEnum.WEBSITE, MediaTypeEnum.WEBSITE),
			
			/**
			 * Roots with both media fields null pass either check only for ALL, or for a null
			 * argument, since null == null.
			 */
			ISEARCH("isearch", null, null),
			
			SYSMONITOR("sysmonitor", null, null),
			
			WORKORDER("workorder", null, null),
			
			LOGMGMT("logmgmt", null,  null),
			
			/**
			 * The management roots name a media type for the general check only, and leave the
			 * sys-module field null.
			 */
			WEBMGMT("webmgmt", MediaTypeEnum.WEBSITE, null),
			
			APPMGMT("appmgmt", MediaTypeEnum.APP, null),
			
			WEIXINMGMT("weixinmgmt", MediaTypeEnum.WEIXIN, null),
			
			USERMGMT("usermgmt", null, null),
			
			RIGHTMGMT("rightmgmt", null, null),
			
			RIGHTTEMPLATE("righttemplate", null, null),
			
			CONFIGMGMT("configmgmt", null, null),
			
			INTERACTION("interaction", MediaTypeEnum.WEBSITE, MediaTypeEnum.WEBSITE);
			
			
			

			OprRoot(String oprRoot, MediaTypeEnum supportedMediaType, MediaTypeEnum supportedMediaTypeForSysModule) {
				this.value = oprRoot;
				this.supportedMediaType = supportedMediaType;
				this.supportedMediaTypeForSysModule = supportedMediaTypeForSysModule;
			}

			public final String value;
			public final MediaTypeEnum supportedMediaType;
			public final MediaTypeEnum supportedMediaTypeForSysModule;
			
			/**
			 * Enum constants are compared by identity. A null mt therefore matches roots whose
			 * supportedMediaType is null, such as ISEARCH.
			 */
			public boolean isMediaTypeSupported(MediaTypeEnum mt) {
				if(mt == MediaTypeEnum.ALL){
					return true;
				}else if(mt == supportedMediaType){
					return true;
				}else{
					return false;
				}
			}
			
			/**
			 * 本方法用于判断针对系统模块权限（datas）,包括网站管理/APP管理/微信管理 模块
			 */
			public boolean isMediaTypeSupportedForSysModule(MediaTypeEnum mt) {
				if(mt == MediaTypeEnum.ALL){
					return true;
				}else if(mt == supportedMediaTypeForSysModule){
					return true;
				}else{
					return false;
				}
			}
		}
		
	}

	
	/**
	 * These strings form the middle segment of an operation key, between the OprRoot value and a
	 * Suffix.
	 */
	public static class OprType {
		/**
		 * 网站扩展配置表的权限
		 */
		public static final String WEBSITE = "website";
		
		/**
		 * 站点扩展配置表的权限
		 */
		public static final String SITEEXT = "siteext";
		
		/**
		 * 栏目权限
		 */
		public static final String CHANNEL = "channel";
		
		/**
		 * 回收站权限
		 */
		public static final String CHANNELRECYCLEBIN = "channelrecyclebin";
		
		/**
		 * 栏目配置表的权限
		 */
		public static final String CHANNELEXT = "channelext";
		
		/**
		 * 栏目聚合权限
		 */
		public static final String CHANNELAGGR = "channelaggr";
		
		/**
		 * 分发表的权限
		 */
		public static final String CHANNELDIST = "channeldist";
		
		
		/**
		 * 定时发布表的权限
		 */
		public static final String TIMEDPUBLISH = "timedpublish";
		
		/**
		 * 模板权限
		 */
		public static final String TEMPLATE = "template";
	}
	
	/**
	 * These strings form the last segment of an operation key, naming the action.
	 */
	public static class Suffix {
		/**
		 * 新建,几乎每个表都有
		 */
		public static final String CREATE = "create";
		
		/**
		 * 修改
		 */
		public static final String MODIFY = "modify";
		
		/**
		 * 送审，文稿拥有的权限
		 */
		public static final String SONGSHEN = "songshen";
		
		/**
		 * 送签，文稿拥有的权限
		 */
		public static final String SONGQIAN = "songqian";
		
		/**
		 * 发布，文稿拥有的权限
		 */
		public static final String PUBLISH = "publish";
		
		/**
		 * 再次发布，文稿拥有的权限
		 */
		public static final String REPUBLISH = "republish";
		
		/**
		 * 撤回,文稿拥有的权限
		 */
		public static final String WITHDRAW = "withdraw";
		
		
		/**
		 * 定时发布,文稿拥有的权限
		 */
		public static final String TIMINGPUBLISH = "timingpublish";
		
		/**
		 * 取消,文稿拥有的权限
		 */
		public static final String CANCEL = "cancel";
		
		/**
		 * 调整时间
		 */
		public static final String MODIFYTIME = "modifytime";
		
		
		/**
		 * 移动,几乎每个表都有
		 */
		public static final String MOVE = "move";
		
		/**
		 * 删除,几乎每个表都有
		 */
		public static final String REMOVE = "remove";
		
		/**
		 * 引用,文稿拥有的权限
		 */
		public static final String QUOTE = "quote";
		
		/**
		 * 镜像,文稿拥有的权限
		 */
		public static final String MIRROR = "mirror";
		
		/**
		 * 复制,文稿拥有的权限
		 */
		public static final String COPY = "copy";
		
		
		/**
		 * 导入,文稿拥有的权限，此处供栏目扩展表使用
		 */
		public static final String IMPORT = "import";
		
		public static final String PREVIEW = "preview";
		
		/**
		 * 退稿
		 */
		public static final String UNTREAD = "untread";
		
		/**
		 * 排序
		 */
		public static final String SORT = "sort";
		
		
		/**
		 * 置顶
		 */
		public static final String TOP = "top";
		
		/**
		 * 清空回收站
		 */
		public static final String ERASE = "erase";
		
		/**
		 * 还原
		 */
		public static final String RESTORE = "restore";
		
		/**
		 * 导出操作key
		 */
		public static final String EXPORT = "export";
		
		/**
		 * 保存操作key
		 */
		public static final String SAVEOPRKEYS = "saveoprkeys";

		/**
		 * 添加用户权限
		 */
		public static final String ADDUSER = "adduser";
		
		/**
		 * 删除用户权限
		 */
		public static final String REMOVEUSER = "removeuser";

		/**
		 * 保存
		 */
		public static final String SAVE = "save";
		
		/**
		 * 添加到我的订阅
		 */
		public static final String ADDSUBSCRIBE = "addsubscribe";

		/**
		 * 从我的订阅删除
		 */
		public static final String REMOVESUBSCRIBE = "removesubscribe";
		
		/**
		 * 添加到我的收藏夹
		 */
		public static final String ADDFAVORITE = "addfavorite";
		
		/**
		 * 从我的收藏夹中移除
		 */
		public static final String REMOVEFAVORITE = "removefavorite";
		
		/**
		 * 创建栏目从网站引用
		 */
		public static final String CREATEFROM = "createfrom";
		
		/**
		 * 创建栏目从本地编辑
		 */
		public static final String CREATEFROMFILE = "createfromfile";
		
		/**
		 * 发布服务
		 */
		public static final String EXECUTE = "execute";
		
		/**
		 * 取消置顶
		 */
		public static final String CANNELTOP = "canceltop";
		
		/**
		 * 增量推送
		 */
		public static final String PUSH = "push";
		
		/**
		 * 分发
		 */
		public static final String DISTRIBUTE = "distribute";
		
		/**
		 * 审核
		 */
		public static final String CHECK = "check";
		
		/**
		 * 重新分发
		 */
		public static final String REDISTRIBUTE = "redistribute";
	}
	
	
	/**
	 * A leading dot is added to the type and the suffix only when missing. So ("web", "channel",
	 * "create") and ("web", ".channel", ".create") both give "web.channel.create". The root is
	 * used as is. A null type or suffix throws NullPointerException at startsWith, while a null
	 * root is concatenated as "null".
	 */
	public static String buildOprKey(String oprRoot, String oprType, String oprSuffix) {
		String dotOprType = oprType.startsWith(".") ? oprType : "." + oprType;
		String dotSuffix = oprSuffix.startsWith(".") ? oprSuffix : "." + oprSuffix;
		return oprRoot + dotOprType + dotSuffix;
	}
}
