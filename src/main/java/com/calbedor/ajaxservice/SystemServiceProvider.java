package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.HashMap;

/***********************************************************************
 * 提供对CMS常用资源的访问, 如: 站点类型、站点以及栏目节点。
 *
 */

public class SystemServiceProvider implements ISelfDefinedServiceProvider {
	// -- 定义字符串常量 --
	public static String[][] SITE_TYPES = {
			{ "sitetype", I18NMessage.get(SystemServiceProvider.class,"SystemServiceProvider.label1","文字库"), String.valueOf(0) }, // 0
																											// --
																											// 文字库
			{ "sitetype", I18NMessage.get(SystemServiceProvider.class,"SystemServiceProvider.label2","图片库"), String.valueOf(1) }, // 1
																											// --
																											// 图片库
			{ "sitetype", I18NMessage.get(SystemServiceProvider.class,"SystemServiceProvider.label3","视频库"), String.valueOf(2) }, // 2
																											// --
																											// 视频库
			{ "sitetype", I18NMessage.get(SystemServiceProvider.class,"SystemServiceProvider.label4","资源库"), String.valueOf(4) } }; // 4
																											// --
																											// 资源库

	
	/**
	 * 根据指定的Path查找指定的节点(站点或者目录树的各个节点), 若不指定路径则列出站点所属类型
	 *
	 * @param ctx
	 *            MethodContext 传递的http请求
	 * @return String 前端的响应信息
	 * @throws Throwable
	 */
	public String findNodesByPath(MethodContext ctx) throws Throwable {
		// Answers a node-tree lookup. The JSON array always puts the parent descriptor
		// (ParentType, ParentId) at index 0 and the found nodes after it, so the result is never
		// empty.
		final User user = getLoginUser();
		BaseObjs objs = null; // 查找到的对象
		String path = ctx.getValue("Path"); // 查找的路径
		if (path != null)
			path = path.trim();
		String pathPrefix = null; // 对象的路径前缀
		HashMap parentInfo = new HashMap(2);
		parentInfo.put("ParentType", "");
		parentInfo.put("ParentId", "-1");
		// The parent starts as ParentId "-1". The single-result step further down relies on that
		// marker to tell that no parent was set.
		final int INIT_LEN = SystemServiceProvider.SITE_TYPES.length;
		HashMap[] nodesInfo; // 保存所有的节点
		// An empty path, a null path or a bare "\" lists the four site types, giving 5 entries in
		// all.
		if (path == null || path.length() == 0 || path.equals("\\")) { // 返回全部类型
			pathPrefix = "\\";
			nodesInfo = new HashMap[INIT_LEN + 1];
			nodesInfo[0] = parentInfo;
			for (int i = 0; i < INIT_LEN; i++) { // 填充节点信息, 第一个为当前节点
				nodesInfo[i + 1] = makeNodeInfo(SITE_TYPES[i][0],
						SITE_TYPES[i][1], SITE_TYPES[i][2], pathPrefix);
			}
		} else {
			if (path.charAt(0) == '\\') {
				// The regex "\\\\" matches one backslash. "\A\B" splits to ["", "A", "B"], so
				// pathNames[0] is always empty and the depth is 2.
				String[] pathNames = path.split("\\\\"); // 转意
				// A trailing backslash adds nothing, because split drops trailing empty strings.
				// "\A\" and "\A" both give depth 1.
				int depth = pathNames.length - 1; // 长度(分析带'\\'起始的路径)
				// 最后一位是\, 为儿子节点
				final boolean needFindChildren = path.charAt(path.length() - 1) == '\\';
				if (needFindChildren) { // 最后字符为\, 查找儿子节点
					pathPrefix = path;
					// The children case replaces the "-1" marker with an empty map. The
					// single-result promotion then never fires, and a branch that skips the puts
					// leaves index 0 with no keys.
					parentInfo = new HashMap(2);
				} else
					pathPrefix = path.substring(0, path.lastIndexOf('\\') + 1);

				// Depth 1 is a site type, depth 2 a site, and depth 3 or more a channel chain
				// under that site.
				switch (depth) {
				case 1: // 查找站点
					if (needFindChildren) { // 查找站点
						int siteTypeId = findSiteTypeId(pathNames[1]);
						parentInfo.put("ParentType", "SiteType");
						parentInfo.put("ParentId", String.valueOf(siteTypeId));
						if (siteTypeId != -1) { // 站点类型存在
							objs = WebSiteHelper.getWebSitesByType(
									user, siteTypeId, new WCMFilter("",
											"", "SiteOrder Desc"));
						}
					} else {
						// The site types whose names contain the text follow the parent entry.
						HashMap[] siteTypes = new HashMap[SystemServiceProvider.SITE_TYPES.length];
						int nFound = 0;
						for (int j = 0; j < SystemServiceProvider.SITE_TYPES.length; j++) {
							String siteTypeName = SITE_TYPES[j][1];
							if (siteTypeName.indexOf(pathNames[1]) >= 0) {
								siteTypes[nFound++] = makeNodeInfo(SITE_TYPES[j][0],
										siteTypeName, SITE_TYPES[j][2],
										pathPrefix);
							}
						}
						nodesInfo = new HashMap[nFound + 1];
						nodesInfo[0] = parentInfo;
						System.arraycopy(siteTypes, 0, nodesInfo, 1, nFound);
						ctx.setReturnJSON(true);
						return JSONHelper.toJSON(nodesInfo, 0);
					}
					break;
				case 2:
					{
						String siteName = pathNames[2]; // 站点名
						if (needFindChildren) { // 查找站点的儿子
							// findSiteByName returns null for an unknown name or type, and
							// then no children are looked up.
							WebSite site = findSiteByName(user,
									findSiteTypeId(pathNames[1]), pathNames[2]);
							if (site != null) {
								parentInfo.put("ParentType", "Site");
								parentInfo.put("ParentId", site.getKey());
								objs = ChannelHelper.getChildren(user, site,
										new WCMFilter("", "", "ChnlOrder Desc"));
							}
						} else { // 查找站点
							int siteTypeId = findSiteTypeId(pathNames[1]);
							if (siteTypeId != -1) { // 站点类型存在
								objs = WebSiteHelper.getWebSitesByType(user,
										siteTypeId, null);
								// The loop runs backwards so removeAt does not shift indexes that
								// are still to be checked. If the type is unknown, objs stays
								// null.
								for (int i = objs.size() - 1; i >= 0; i--) { // 过滤不相似的
									if (notSimilar(siteName, (WebSite) objs.getAt(i))) {
										objs.removeAt(i, false);
									}
								}// Of for
							}// Of if siteTypeId ...
						}// Of if need
					}
					break;
				default: // 子频道
					// The search starts at depth 2 with no parent. The first call resolves
					// pathNames[1] and pathNames[2] to the site, then carries on from
					// pathNames[3].
					objs = findChannelsByPath(user, pathNames, needFindChildren,
						2, null, parentInfo);
					break;
				}// Of switch
			} else { // 没有以\开头, 则查找相似名字的频道
				// A path without a leading backslash is a substring search over all channel names.
				// Matches the user lacks right 64 on are then removed.
				WCMFilter filter = new WCMFilter("", "Status>=0 and ChnlDesc like ?", "");
				filter.addSearchValues(0, '%' + path + '%');
				objs = Channels.openWCMObjs(user, filter);
				ChannelHelper.removeNoRightChannel(user, (Channels) objs,
						64);
			}// Of if path who charAt(0)...

			// 填充
			if (pathPrefix != null) // 过滤给前端显示
				pathPrefix = CMyString.filterForHTMLValue(pathPrefix);
			final int DYNA_LEN = (objs == null) ? 0 : objs.size(); // 动态
			nodesInfo = new HashMap[DYNA_LEN + 1]; // 合计长度
			nodesInfo[0] = parentInfo; // 父节点
			// When the lookup did not set a parent and exactly one object matched, that object is
			// reported as the parent.
			if (DYNA_LEN == 1
					&& parentInfo.get("ParentId").toString().equals("-1")) {
				BaseChannel tempChannel = (BaseChannel) objs.getAt(0);
				parentInfo.put("ParentType",
						tempChannel.isSite() ? "Site" : "Channel");
				parentInfo.put("ParentId", tempChannel.getKey());
			}// Of if DYNA_LEN...
			for (int i = 0; i < DYNA_LEN; i++) { // 填充动态
				BaseChannel channel = (BaseChannel) objs.getAt(i);
				if (channel != null) {
					nodesInfo[i + 1] = makeNodeInfo(channel.isSite() ? "site"
							: "channel", channel.getDispDesc(), channel.getId(),
							pathPrefix == null ? getPathPre(channel.getHost(),
									"") : pathPrefix);
				}// Of if channel...
			}// Of for DYNA...
		}// Of if path == null ...
		ctx.setReturnJSON(true);
		return JSONHelper.toJSON(nodesInfo, 0);
		
	}
	
	
	/**
	 * 判断频道是否为一个有效的频道ID, 即判断是否登录用户可编辑的
	 * @param ctx MethodContext
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean isValidChannelId(MethodContext ctx) throws WCMException {
		final User user = getLoginUser();
		final Channel channel = Channel.findById(ctx.getObjectId());
		return channel != null
				&& AuthServer.hasRight(user, channel, 64)
				&& channel.getStatus() >= 0;
	}// Of isValidChannelId

	
	/**
	 * 判断站点是否为一个有效的站点ID, 即判断是否登录用户可编辑的
	 * @param ctx MethodContext
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean isValidSiteId(MethodContext ctx) throws WCMException {
		final User user = getLoginUser();
		final WebSite site = WebSite.findById(ctx.getObjectId());
		return site != null
				&& AuthServer.hasRight(user, site, 64)
				&& site.getStatus() >= 0;
	}// Of isValidSiteId

// -- 内部服务函数 --
	/**
	 * 从指定的对象中查找路径名为指定字符的选项
	 * @param user User 查询用户
	 * @param pathNames String[]
	 * @param needFindChildren boolean 是否需要查询子节点
	 * @param depth int 当前层数
	 * @param fromChannel Channel 父频道
	 * @param parentInfo HashMap
	 * @return Channels 查找到的频道集合
	 * @throws WCMException
	 */
	private Channels findChannelsByPath(final User user, String[] pathNames,
			boolean needFindChildren, int depth, BaseChannel fromChannel,
			HashMap parentInfo) throws WCMException {
		if (fromChannel == null) { // 查站点
			int siteTypeId = findSiteTypeId(pathNames[1]);
			if (siteTypeId == -1)
				return null; // 没找到
			WebSite site = findSiteByName(user, siteTypeId, pathNames[2]);
			if (site == null) // 没找到站点
				return null;
			return findChannelsByPath(user, pathNames, needFindChildren,
					depth + 1, site, parentInfo);
		}// Of if fromChannel...
		else if (depth >= pathNames.length - 1 && !needFindChildren) { // 到底了
			return findChannelsBySimilarName(user, fromChannel,
					pathNames[depth]);
		}// Of if depth >= ...
		Channel channel = findChannelByName(user, fromChannel, pathNames[depth]);
		if (channel == null)
			return null;
		// The trailing-backslash case: the exact match at the last segment becomes the parent.
		if (depth == pathNames.length - 1) {
			parentInfo.put("ParentType", "Channel");
			parentInfo.put("ParentId", channel.getKey());
			return ChannelHelper.getChildren(user, channel, null); // 查找频道的儿子
		}// Of if depth = ...
		else { // 继续向下找
			return findChannelsByPath(user, pathNames, needFindChildren,
					depth + 1, channel, parentInfo);
		}// Of else for
	}// Of private Channels findChannelsByPath

	/**
	 * 从站点或者栏目中查找名为pathName的对象
	 * @param user User 查询用户
	 * @param parentObject Channel 父内容对象
	 * @param pathName String 查找对象的名称
	 * @return Channel 找到的对象, 失败为null
	 * @throws WCMException 异常
	 */
	private Channel findChannelByName(final User user, BaseChannel parentObject,
			String pathName) throws WCMException {
		// The match is exact, and only the first hit is used when names repeat.
		WCMFilter filter = new WCMFilter("", "ChnlDesc=? and Status>=0", "");
		filter.addSearchValues(0, pathName);
		Channels channels = ChannelHelper.getChildren(user, parentObject,
				filter);
		if (!channels.isEmpty())
			return (Channel) channels.getAt(0);
		return null;
	}// Of findChannelByName

	/**
	 * 从站点或其它栏目中查找与pathName名字类似的对象
	 * @param user User 查询用户
	 * @param parentObject Channel 频道或者站点
	 * @param pathName String 路径常量
	 * @return Channels 查询到的频道数组
	 * @throws WCMException 异常
	 */
	private Channels findChannelsBySimilarName(final User user,
			BaseChannel parentObject, String pathName) throws WCMException {
		WCMFilter filter = new WCMFilter("", "ChnlDesc like ? and Status>=0", "");
		filter.addSearchValues(0, '%' + pathName + '%');
		Channels channels = ChannelHelper
				.getChildren(user, parentObject, filter);
		return channels;
	}// Of findChannelsBySimilarName

	/**
	 * 从指定的用户&站点类型中查询指定名称的站点
	 * @param trsUser User
	 * @param siteType int 站点类型
	 * @param pathName String 路径名
	 * @return WebSite 查询到的网站, 如果未找到WebSite则返回<b>null </b>
	 * @throws WCMException
	 */
	private WebSite findSiteByName(final User trsUser, int siteType,
			String pathName) throws WCMException {
		WCMFilter filter = new WCMFilter("", "SiteType=? and SiteDesc=? and Status>=0", "");
		filter.addSearchValues(0, siteType);
		filter.addSearchValues(1, pathName);
		// Only one row is read, so when site names repeat within a type, which one comes back
		// depends on the query.
		filter.setMaxRowNumber(1);
		WebSites sites = WebSites.openWCMObjs(trsUser, filter);
		if (!sites.isEmpty())
			return (WebSite) sites.getAt(0);
		return null;
	}// Of findSiteByName

	/**
	 * 判断站点与某名称不相似
	 * @param pathName String 路径常量
	 * @param website WebSite 需要判断的站点
	 * @return boolean true: 不相似, false: 相似
	 */
	private boolean notSimilar(String pathName, final WebSite website) {
		// A null site counts as not similar, so the caller removes it.
		return website == null || website.getDispDesc().indexOf(pathName) < 0;
	}// Of notSimilar

	/**
	 * 获取拼接后的路径前缀
	 * @param object BaseChannel 父对象
	 * @param P String 已加入的路径
	 * @return String 返回的路径字头
	 * @throws WCMException
	 */
	private String getPathPre(BaseChannel object, String P) throws WCMException {
		if (object == null)
			return I18NMessage.get(SystemServiceProvider.class,"SystemServiceProvider.label5","父对象没有找到");
		String path = object.getDispDesc();
		if (object.isSite()) { // 如果是站点
			final WebSite website = (WebSite) object;
			return '\\'
					+ getSiteTypeDesc(website
							.getPropertyAsString("SITETYPE"))
					+ '\\' + CMyString.filterForHTMLValue(path) + '\\' + P;
		} else
			return getPathPre(object.getHost(),
					P + CMyString.filterForHTMLValue(path) + '\\');
	}// Of getPathPre

	public static String getSiteTypeDesc(String siteType) {
		for (int i = 0; i < SystemServiceProvider.SITE_TYPES.length; i++) { // 这里可以转为Map存储
			// The compare is against the stored code string, such as "4", and not against an array
			// index.
			if (SITE_TYPES[i][2].equals(siteType))
				return SITE_TYPES[i][1];
		}
		return I18NMessage.get(SystemServiceProvider.class,"SystemServiceProvider.label6","未知站点类型");
	}

	/**
	 * 查找站点类型ID
	 * @param siteTypeDesc String 站点类型名称
	 * @return int 站点类型ID, -1为没找到
	 */
	private int findSiteTypeId(String siteTypeDesc) {
		for (int i = 0; i < SystemServiceProvider.SITE_TYPES.length; i++) {
			// The compare is case-insensitive against the localized label. The value returned is
			// the code column (0, 1, 2 or 4) and not the array index.
			if (SITE_TYPES[i][1].equalsIgnoreCase(siteTypeDesc)) {
				return Integer.parseInt(SITE_TYPES[i][2]);
			}
		}
		return -1;
	}// Of findSiteTypeId
	
	private HashMap makeNodeInfo(String type, String name, int id,
			String parentPath) {
		return makeNodeInfo(type, name, String.valueOf(id), parentPath);
	}// Of makeNodeInfo

	/**
	 * @param type
	 *            String 节点类型
	 * @param name
	 *            String 节点名称
	 * @param id
	 *            String 节点ID
	 * @param parentPath
	 *            String 父路径
	 * @return HashMap
	 */
	private HashMap makeNodeInfo(String type, String name, String id,
			String parentPath) {
		// The name is escaped before it is joined into path, so path holds the escaped form as
		// well.
		name = CMyString.filterForHTMLValue(name);
		HashMap map = new HashMap(3);
		map.put("type", type);
		map.put("name", name); // 保存名字
		map.put("id", id); // 保存ID
		map.put("path", parentPath + name); // 保存路径
		return map;
	}// Of makeNodeInfo

// -- 基类辅助函数 --
	/**
	 * 获取操作人员
	 *
	 * @return User 当前登录人员
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}// Of getLoginUser

}// Of SystemServiceProvider
