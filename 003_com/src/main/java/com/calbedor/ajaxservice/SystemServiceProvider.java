/*
 * Produces JSON node lists for a backslash-path navigator over site types, sites and channels.
 * findNodesByPath parses the request Path. Empty or a lone backslash lists the site types. A
 * leading backslash walks type, site, then channels, matching exactly when the path ends in a
 * backslash and by substring otherwise. Any other text is a name search over sites or channels.
 * Every result array starts with a parent map (ParentType, ParentId), followed by nodes holding
 * type, name, id and path. The isSite field is set at the start of each findNodesByPath call and
 * read by the same call. Two checks report whether a channel or site id exists, has status 0 or
 * above, and grants right 64 to the login user.
 */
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

public class SystemServiceProvider implements ISelfDefinedServiceProvider {
	/**
	 * 是否为站点模式：false代表栏目模式；true代表站点模式
	 */
	private boolean isSite = false;
	
	/**
	 * Each row holds node type, localized display name and type id as a string; findSiteTypeId and
	 * getSiteTypeDesc map between the second and third columns.
	 */
	public static String[][] SITE_TYPES = new String[][] {
		{"sitetype", I18NMessage.get(SystemServiceProvider.class,"SystemServiceProvider.label1","文字库"), String.valueOf(0) },//文字库
		{"sitetype", I18NMessage.get(SystemServiceProvider.class,"SystemServiceProvider.label2","图片库"), String.valueOf(1) },//图片库
		{"sitetype", I18NMessage.get(SystemServiceProvider.class,"SystemServiceProvider.label3","视频库"), String.valueOf(2) },//视频库
		{"sitetype", I18NMessage.get(SystemServiceProvider.class,"SystemServiceProvider.label4","资源库"), String.valueOf(4) },//资源库
	};

	public String findNodesByPath(MethodContext methodContext) throws Throwable {
		User loginUser = getLoginUser();
		String channelList_order = null;
		String path = methodContext.getValue("Path");
		if(path!=null){
			path=path.trim();
		}
		String parentPath = null;
		// Only the value "true", in any case, turns on site mode.
		isSite = methodContext.getValue("isSite").equalsIgnoreCase("true");
		// 父节点信息：ParentType项和ParentId项
		HashMap parentMap = new HashMap(2);
		// ParentId "-1" marks the parent as still unknown; the check before the node loop relies
		// on this marker.
		parentMap.put("ParentType", "");
		parentMap.put("ParentId", "-1");
		HashMap[] nodes = null;
		// Example: "" gives five entries, the parent map plus the four site types, each with path
		// "\" followed by its name.
		if (path == null || path.length() == 0 ||path.equals("\\")) {
			String $node0Path = "\\";
			// 没有查询参数，构建站点类型节点列表
			nodes = new HashMap[SITE_TYPES.length + 1];
			nodes[0] = parentMap;
			for (int j = 0; j < SITE_TYPES.length; j++) {
				nodes[j + 1] = makeNodeInfo(SITE_TYPES[j][0],
						SITE_TYPES[j][1], SITE_TYPES[j][2], $node0Path);
			}
		} else {
			BaseObjs nodeChldObjs = null;
			// 解析路径
			if (path.charAt(0) == '\\') {
				// 按正常树型查询
				String pathStr[] = path.split("\\\\");
				int pathStrNum = pathStr.length - 1; // 路径节点总数
				boolean isFullMach = path.charAt(path.length() - 1) == '\\'; // 以\结尾时为精确匹配，否则为模糊查询
				// An exact match starts from an empty parent map, so the branches below must put
				// the parent keys themselves.
				if(isFullMach){
					parentPath = path;
					parentMap = new HashMap(2);
				}else{
					// Example: "\TypeA\Si" gives parentPath "\TypeA\", and "Si" is the fragment to
					// match.
					parentPath = path.substring(0,path.lastIndexOf('\\')+1); //至包含最后一个\为止
				}
				switch (pathStrNum) {
				case 1:
					if (isFullMach) {
						// 查下站点类型，获取站点类型列表
						int siteType = findSiteTypeId(pathStr[1]);
						parentMap.put("ParentType", "SiteType");
						parentMap.put("ParentId", String.valueOf(siteType));//以数字字符串返回
						if (siteType != -1) {
							nodeChldObjs = WebSiteHelper.getWebSitesByType(
									loginUser, siteType, new WCMFilter("", "",
											"SiteOrder Desc"));
						}
					} else {
						// 查询站点类型列表，获取有相似站点类型列表
						HashMap[] nodeList = new HashMap[SITE_TYPES.length];
						int nodeNum = 0;
						for (int j = 0; j < SITE_TYPES.length; j++) {
							String desc = SITE_TYPES[j][1];
							if (desc.indexOf(pathStr[1]) >= 0) // 名称相似
								nodeList[nodeNum++] = makeNodeInfo(SITE_TYPES[j][0],
										desc, SITE_TYPES[j][2], parentPath);
						}
						nodes = new HashMap[nodeNum + 1];
						nodes[0] = parentMap;
						System.arraycopy(nodeList, 0, nodes, 1, nodeNum);
						methodContext.setReturnJSON(true);
						return JSONHelper.toJSON(nodes,0);
					}
					break;
				case 2:
					// Site mode lists nothing below a site type, so paths with two or more
					// segments return only the parent entry.
					if (isSite) {
						nodeChldObjs = null;
                        break;
					}
					if (isFullMach) {
						// 查找站点，获取站点下的栏目列表
						WebSite site = findSiteByName(loginUser,findSiteTypeId(pathStr[1]), pathStr[2]);
						if (site != null) {
							parentMap.put("ParentType", "Site");
							parentMap.put("ParentId", site.getKey());
							nodeChldObjs = ChannelHelper.getChildren(loginUser,site, new WCMFilter("", "","ChnlOrder Desc"));
						}
					} else {
						String siteName = pathStr[2];
						// 查询站点列表，获取有相似站点名称列表
						int siteType = findSiteTypeId(pathStr[1]);
						// A partial site name loads all sites of the type and removes, from the
						// end backwards, those whose display name lacks the fragment.
						if (siteType != -1) {
							nodeChldObjs = WebSiteHelper.getWebSitesByType(
									loginUser, siteType, null);
							for (int j = nodeChldObjs.size() - 1; j >= 0; j--) {
								WebSite site = (WebSite) nodeChldObjs.getAt(j);
								if (notSimilar(siteName, site)) {
									nodeChldObjs.removeAt(j, false);
								}
							}
						}
					}
					break;
				default:
					//根据path,查找到栏目列表.
					if (isSite) {
						nodeChldObjs = null;
						break;
					}
					// Deeper paths start at level 2 with no parent, so findChannelsByPath first
					// resolves the site from segments 1 and 2.
					nodeChldObjs = findChannelsByPath(loginUser, pathStr, isFullMach, 2, null,parentMap);
					break;
				}
			} else {
				// Without a leading backslash the text is a substring search with wildcards on
				// both sides, restricted to status 0 or above and then pruned to objects granting
				// right 64.
				if(isSite){
					//01.站点模式，查询符合条件的站点名称的站点
					WCMFilter wcmFilter = new WCMFilter("", "Status>=0 and SITEDESC like ?", "");
					wcmFilter.addSearchValues(0, '%'+path+'%');
					nodeChldObjs = WebSites.openWCMObjs(loginUser, wcmFilter);
					WebSiteHelper.removeNoRightSite(loginUser, (WebSites)nodeChldObjs, 64);//过滤没有权限的站点对象
				}else{
					//02.非站点模式，查询符合条件的栏目名称的栏目对象
					WCMFilter wcmFilter = new WCMFilter("", "Status>=0 and ChnlDesc like ?", "");
					wcmFilter.addSearchValues(0, '%'+path+'%');
					nodeChldObjs = Channels.openWCMObjs(loginUser, wcmFilter);
					ChannelHelper.removeNoRightChannel(loginUser, (Channels)nodeChldObjs,64);//过滤没有权限的栏目对象
				}
			}
			// 将查到的Channel列表结果构造返回结果
			if (parentPath != null) {
				// The prefix is HTML-escaped once here; makeNodeInfo escapes the name separately.
				parentPath = CMyString.filterForHTMLValue(parentPath);
			}
			int nodeChldNums = (nodeChldObjs == null) ? 0 : nodeChldObjs.size();
			nodes = new HashMap[nodeChldNums + 1];
			nodes[0] = parentMap;
			// When the parent is still unknown and exactly one object is found, that object is
			// reported as the parent.
			if (nodeChldNums==1&&parentMap.get("ParentId").toString().equals("-1")) {
				BaseChannel cntBaseObj= (BaseChannel) nodeChldObjs.getAt(0);
				parentMap.put("ParentType", cntBaseObj.isSite() ? "Site" :"Channel");//根据是否是站点来标识类型
				parentMap.put("ParentId", cntBaseObj.getKey());
			}
			for (int j = 0; j < nodeChldNums; j++) {
				BaseChannel channel = (BaseChannel) nodeChldObjs.getAt(j);
				if(channel == null) continue;
				String $node0Path = null;					
				// Name searches leave parentPath null, so each node's path is rebuilt from its own
				// ancestry: the full chain in channel mode, only the type level in site mode.
				if(parentPath == null){
					if(!isSite){//非站点情况
						if (channel.isSite()) {//判断是否是网站
							$node0Path = getPathPre(channel,"");
						} else {
							$node0Path = getPathPre(channel.getHost(),"");
						}
					}else{
						$node0Path = getPathPre2(channel);
					}
				}else{
					$node0Path = parentPath;
				}
				nodes[j + 1] = makeNodeInfo(channel.isSite() ? "site": "channel",channel.getDispDesc(), channel.getId(), $node0Path);
			}
		}
		methodContext.setReturnJSON(true);
		return JSONHelper.toJSON(nodes,0);
	}
	
	/**
	 * 查看指定栏目Id是否是有效的栏目
	 * @param methodContext
	 * @return
	 * @throws WCMException
	 */
	public boolean isValidChannelId(MethodContext methodContext) throws WCMException {
		User loginUser = getLoginUser();
		int channelId = methodContext.getObjectId();
		Channel channel = Channel.findById(channelId);
		// The checks short-circuit, so a missing channel returns false before any rights lookup.
		return channel != null && AuthServer.hasRight(loginUser, channel,64) && channel.getStatus()>=0;
	}
	
	/**
	 * 查看指定站点Id是否是有效的站点
	 * @param methodContext
	 * @return
	 * @throws WCMException
	 */
	public boolean isValidSiteId(MethodContext methodContext) throws WCMException {
		User loginUser = getLoginUser();
		int siteId = methodContext.getObjectId();
		WebSite site = WebSite.findById(siteId);
		return site != null && AuthServer.hasRight(loginUser, site,64) && site.getStatus()>=0;
	}

	/**
	 * 根据路径分析得到的express，级联查询出对应的栏目。格式是[\站点类型\站点名\][一级栏目\]...[n级栏目\]
	 * 返回递归找到的最后一级的所有子栏目
	 * 
	 * @param loginUser
	 * @param pathStrs
	 *            分拆后的路径字串
	 * @param isFullMach
	 *            是否要求准确名称匹配查询
	 * @param pathLevel
	 *            路径级别。1,2,分别代表网站类型、网站名称
	 * @param parentChannel
	 *            父栏目。为null时先根据网站类型和网站名称查出站点
	 * @return Channels （自己栏目的子栏目列表）
	 * @throws WCMException
	 */
	private Channels findChannelsByPath(User loginUser, String[] pathStrs,
			boolean isFullMach, int pathLevel, BaseChannel parentChannel, HashMap parentMap)
			throws WCMException {
		String channalPathStr = null; // pathStr 对应的字串
		Channel targetChannel = null;
		// With no parent, segments 1 and 2 are resolved to a site and the walk restarts one level
		// deeper.
		if (parentChannel == null) {
			// 父对象为null,说明是站点信息，计算站点信息。
			int siteType = findSiteTypeId(pathStrs[1]);
			if (siteType == -1)
				return null;
			WebSite site = findSiteByName(loginUser, siteType, pathStrs[2]);
			if (site == null)
				return null;
			// 查出website后，用递归法查询其子栏目
			return findChannelsByPath(loginUser, pathStrs, isFullMach,
					pathLevel + 1, site,parentMap);
		}
		// 判断是不是已找到最后一级栏目
		if (pathLevel >= pathStrs.length - 1 && !isFullMach) {
			return findChannelsBySimilarName(loginUser, parentChannel,
					pathStrs[pathLevel]);
		}
		channalPathStr = pathStrs[pathLevel];
		targetChannel = findChannelByName(loginUser, parentChannel, channalPathStr);
		if (targetChannel == null)
			return null;
		// Only the last exact segment updates the parent map; e.g. "\TypeA\SiteB\Ch1\Ch2\" sets
		// Ch2 as parent and returns its children.
		if(pathLevel == pathStrs.length - 1){
			parentMap.put("ParentType", "Channel");//此处必须为栏目类型
			parentMap.put("ParentId", targetChannel.getKey()); 
			return ChannelHelper.getChildren(loginUser,targetChannel, null);
		}else{
			return findChannelsByPath(loginUser, pathStrs, isFullMach, pathLevel + 1,targetChannel,parentMap);
		}
	}

	/**
	 * 查找parentChannel下名称为channalPathStr的子栏目。
	 * @param loginUser
	 * @param parentChannel
	 * @param channalPathStr
	 * @return
	 * @throws WCMException
	 */
	private Channel findChannelByName(User loginUser, BaseChannel parentChannel,
			String channalPathStr) throws WCMException {
		// Only children with exactly this name and status 0 or above are considered; the first one
		// returned is used.
		WCMFilter wcmFilter = new WCMFilter("", "ChnlDesc=? and Status>=0","");
		wcmFilter.addSearchValues(0,channalPathStr);
		Channels nodeChldObjs = ChannelHelper.getChildren(loginUser,parentChannel, wcmFilter);
		if (!nodeChldObjs.isEmpty()) {
			return (Channel) nodeChldObjs.getAt(0);
		} else {
			return null;
		}
	}

	/**
	 * 查找parentChannel下所有名字包含channalPathStr的子栏目。
	 * 
	 * @param loginUser
	 * @param parentChannel
	 * @param channalPathStr
	 * @return
	 * @throws WCMException
	 */
	private Channels findChannelsBySimilarName(User loginUser,BaseChannel parentChannel, String channalPathStr)throws WCMException {
		WCMFilter wcmFilter = new WCMFilter("", "ChnlDesc like ? and Status>=0", "");
		// The fragment is wrapped in wildcards, so it can match anywhere in the name.
		wcmFilter.addSearchValues(0, '%' + channalPathStr + '%');
		Channels nodeChldObjs = ChannelHelper.getChildren(loginUser,parentChannel, wcmFilter);
		return nodeChldObjs;
	}

	/**
	 * 根据站点类型和站点名称，查询符合条件的站点
	 * 
	 * @param loginUser
	 * @param siteType
	 * @param siteName
	 * @return
	 * @throws WCMException
	 */
	private WebSite findSiteByName(User loginUser, int siteType, String siteName)throws WCMException {
		WCMFilter wcmFilter = new WCMFilter("",	"SiteType=? and SiteDesc=? and Status>=0", "");
		wcmFilter.addSearchValues(0, siteType);
		wcmFilter.addSearchValues(1, siteName);
		// At most one row is read, so duplicate names yield a single site.
		wcmFilter.setMaxRowNumber(1);
		WebSites nodeChldObjs = WebSites.openWCMObjs(loginUser, wcmFilter);
		if (!nodeChldObjs.isEmpty()) {
			return (WebSite) nodeChldObjs.getAt(0);
		} else {
			return null;
		}
	}

	/**
	 * 判断site的名称是否与name不相似
	 * 
	 * @param name
	 * @param site
	 * @return
	 */
	private boolean notSimilar(String name, WebSite site) {
		// A null site counts as not similar, so the caller removes it too.
		return site == null || site.getDispDesc().indexOf(name)<0;
	}

	/**
	 * 迭代构造父级别的栏目访问路径 ：站点类型\站点名\栏目名\...父栏目名
	 * 
	 * @param channel
	 * @return
	 * @throws WCMException
	 */
	private String getPathPre(BaseChannel channel,String path) throws WCMException {
		// Recurses through hosts, prepending escaped names; for channel B under site S with type
		// "0", getPathPre(B,"") returns "\" + type name + "\S\B\".
		if (channel == null)
			return I18NMessage.get(SystemServiceProvider.class,"SystemServiceProvider.label5","父对象没有找到");//父对象没有找到
		String channelName = channel.getDispDesc();
		if (channel.isSite()) {
			WebSite site = (WebSite) channel;
			// The site's SITETYPE is read as a string and matched against the third column of
			// SITE_TYPES.
			return '\\'+ getSiteTypeDesc(site.getPropertyAsString("SITETYPE")) + "\\"+CMyString.filterForHTMLValue(channelName)+"\\"+path;
		} else {
			return getPathPre(channel.getHost(),CMyString.filterForHTMLValue(channelName)+"\\"+path);
		}
	}
	/**
	 * 迭代构造父级别的栏目访问路径的站点层：站点类型\
	 * 
	 * @param channel
	 * @return
	 * @throws WCMException
	 */
	private String getPathPre2(BaseChannel channel) throws WCMException {
		if (channel == null)
			return I18NMessage.get(SystemServiceProvider.class,"SystemServiceProvider.label5","父对象没有找到");//父对象没有找到
		// Only the site-type level is built, with no site or channel names.
		return '\\'+ getSiteTypeDesc(channel.getPropertyAsString("SITETYPE")) + "\\";
	}

	/**
	 * 根据网站类型值，返回文字描述
	 * 
	 * @param siteType
	 * @return
	 */
	public static String getSiteTypeDesc(String siteType) {
		// Values absent from SITE_TYPES fall back to a localized unknown-type label.
		for (int j = 0; j < SITE_TYPES.length; j++) {
			if (SITE_TYPES[j][2].equals(siteType))
				return SITE_TYPES[j][1];
		}
		return I18NMessage.get(SystemServiceProvider.class,"SystemServiceProvider.label6","未知站点类型");//未知站点类型
	}

	/**
	 * 根据网站类型文字名称，返回类型值
	 * 
	 * @param siteTypeName
	 * @return
	 */
	private int findSiteTypeId(String siteTypeName) {
		for (int j = 0; j < SITE_TYPES.length; j++) {
			// Names compare ignoring case, and -1 signals no match to every caller.
			if (SITE_TYPES[j][1].equalsIgnoreCase(siteTypeName)) {
				return Integer.parseInt(SITE_TYPES[j][2]);
			}
		}
		return -1;
	}

	/**
	 * 构造一个节点信息
	 * 
	 * @param nodeType
	 * @param name
	 * @param id
	 * @param nodePath
	 * @return
	 */
	private HashMap makeNodeInfo(String nodeType, String name, int id,String nodePath) {
		return makeNodeInfo(nodeType, name, String.valueOf(id), nodePath);
	}

	/**
	 * 构造一个节点信息
	 * 
	 * @param nodeType
	 * @param name
	 * @param id
	 * @param nodePath
	 * @return
	 */
	private HashMap makeNodeInfo(String nodeType, String name, String id,String nodePath) {
		// The escaped name is used both for the name field and for building the path.
		String filteredName = CMyString.filterForHTMLValue(name); // 对引号"，撇号'等内容做过滤转换
		HashMap node = new HashMap(3);
		node.put("type", nodeType);
		node.put("name", filteredName);
		node.put("id", id);
		System.out.println(nodePath+"----"+filteredName);
		// The path is the prefix followed by the name, with no trailing backslash added.
		node.put("path", nodePath + filteredName);
		return node;
	}

	/**
	 * 获取登录用户对象
	 * 
	 * @return
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}


}
