/*
 * Builds HTML for a navigation tree of sites and channels and writes it straight to a JSP writer.
 * The constructor reads request parameters and the session into fields. These include the login
 * user, an operator (the login user, or another object given by OperatorType/OperatorId that the
 * login user must be allowed to manage), a viewer whose rights filter the tree, and, on select
 * pages, a current channel and site. The public entry points pick a mode: one level under a
 * parent, the levels along a comma-separated node path, or a tree opened toward given channel IDs.
 * Sites are filtered in getWebSites and channels in getChildren and hasRight. Nodes come out as
 * div/anchor pairs, or as span tags on right-setting pages. m_bLoadFromPath and
 * m_isFirstLevelCustomChannel are only ever set to true, so once a mode sets them they affect
 * every later call on the same instance.
 */
package com.calbedor.presentation.nav;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WebSiteHelper;
import com.calbedor.ajaxservice.xmlconvertors.ChannelToXML;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.IObjectMemberMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.ObjectMember;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.MyPlugin;
import com.calbedor.components.wcm.content.domain.SiteMemberMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.individuation.IndividuationMgr;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMRightTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.locale.LocaleServer;
import com.calbedor.presentation.plugin.PluginConfig;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.service.IUserService;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

/**
 * <p>通用的树输出工具</p>
 * <p>包括：</p>
 * <p>1、站点显示（根据是不是选择栏目情况下单独显示站点按钮，如果不单独显示站点，则根据情况显示出树结构）</p>
 * <p>2、栏目显示（根据栏目类型决定树形结构，栏目权限情况筛选，特殊栏目决定是否显示等）</p>
 * <p>3、按照规定路径展开树形结构</p>
 * <p>4、按照规定栏目ID号展开树形结构</p>
 */
public class TreeCreator {
	private static Logger logger = Logger.getLogger(TreeCreator.class);
	public static final int VIEW_TYPE_NORMAL = 1;//常规样式
	public static final int VIEW_TYPE_RADIO = 2;//基于RADIO的样式
	public static final int VIEW_TYPE_CHECKBOX = 3;//基于checkbox的样式

	private User m_oLoginUser = null;//当前登录用户对象
	private Channel m_oCurrChannel = null;
	private WebSite m_oCurrSite = null;
	private int m_nCurrSiteId = 0;
	/**
	 * Chosen in the constructor from ViewerIsCurrUser: the login user by default, otherwise the
	 * operator. Site and channel visibility checks run against this object.
	 */
	private CMSObj m_oViewer = null;//当前查看用户对象——生成树所参照的对象。
	/**
	 * Either the object named by OperatorId/OperatorType or, when OperatorId is 0 or absent, the
	 * login user itself. The RV right value attribute is computed for this object.
	 */
	private CMSObj m_oOperator = null;//模拟操作对象
	private RequestHelper currRequestHelper = null;
	private JspWriter out = null;
	/**
	 * Label of the running operation, set by each public entry point and used as the prefix of its
	 * error messages.
	 */
	private String m_sDesc = null;
	private boolean m_bInRightSetPage = false;
	private boolean m_bForIndividual = false;
	private boolean m_bSelectMobile = false;//只显示手机的目录树
	private boolean m_bInViewOperSetPage = false;
	/**
	 * Only read by writeBaseChannelHTMLOfViewOperSet, where true makes it recurse into every
	 * permitted descendant.
	 */
	private boolean m_bGetAllChildren = false;
	/**
	 * Stays 0 together with m_nOperatorType when no OperatorId is given. Both are still used as
	 * the operator key in getRightIdAttribute and in the ObjectMember lookup.
	 */
	private int m_nOperatorId;
	private int m_nOperatorType;
	/**
	 * Filled by extractNodeInfo as a pair of parallel arrays, where index k holds the type and ID
	 * of the k-th node of the requested path. Both stay null unless writeHTMLOfAPath ran.
	 */
	private int[] m_pObjectTypes = null;
	private int[] m_pObjectIds = null;
	/**
	 * Read from RightIndex with default 64. The value 42 switches hasRight and
	 * isVisibleOnLoadFromPath to checking the flow-employ rights on the channel's site.
	 */
	private int m_nRightIndex;
	private int m_nSiteType;
	private String m_sSiteTypes;

	/**
	 * Read from isView. It lets a user manage their own tree in validLoginUserIsAdminOfOperator
	 * and enables the ObjectMember visibility check in hasRight.
	 */
	boolean isView = false;
	boolean m_isFirstLevelCustomChannel = false; //是否是定制生成的第一级栏目（ParentType为i时为真）

	private boolean m_bLoadFromPath = false; //是否按指定路径加载

	private IObjectMemberMgr oObjectMemberMgr = null;
	/**
	 * Parsed once from ExcludeParentIds on first use in isExcludeChildren, then reused for the
	 * rest of this instance.
	 */
	private int[] m_pExcludeParentIds = null; //需要排除子节点的父栏目ID

	// 当前选定的栏目
	private Channels m_oSelectedChannels = null;

	/**
	 * The order matters: the operator must exist before the viewer can be set to it, and the
	 * current channel is resolved before the current site so that an explicit CurrSiteId or
	 * ExpandSiteId overrides the channel's site. Missing operator, channel or site IDs throw
	 * WCMException.
	 */
	public TreeCreator(User oLoginUser, RequestHelper currRequestHelper, JspWriter out)
			throws WCMException {        
        // Without a request object the session is not read and m_bDisplayName keeps its initial
        // false.
        if (currRequestHelper.getRequest() != null) {
            Object value = currRequestHelper.getRequest().getSession().getAttribute("NavDisplayName");
            if (logger.isDebugEnabled())
                logger.debug("Session.NavDisplayName:" + value);
            // m_bDisplayName is declared further down, but field initializers run before the
            // constructor body, so the value set here is not overwritten.
            m_bDisplayName = value != null && "true".equalsIgnoreCase(value.toString());
            if (logger.isDebugEnabled())
            logger.debug("m_bDisplayName:" + m_bDisplayName);
        }

		oObjectMemberMgr = (IObjectMemberMgr) DreamFactory.createObjectById("IObjectMemberMgr");
		m_oLoginUser = oLoginUser;
		this.currRequestHelper = currRequestHelper;
		this.out = out;
		isView = currRequestHelper.getBoolean("isView", false);

		m_nOperatorId = currRequestHelper.getInt("OperatorId", 0);
		// Acting for another object needs that object to exist and needs the login user to be
		// allowed to manage it. Otherwise the validation below throws.
		if (m_nOperatorId > 0) {
			m_nOperatorType = currRequestHelper.getInt("OperatorType", 0);
			m_oOperator = (CMSObj) BaseObj.findById(m_nOperatorType, m_nOperatorId);
			if (m_oOperator == null) {
				throw new WCMException(I18NMessage.get(TreeCreator.class,
						"TreeCreator.label1", "找不到指定的Operator[Type=")
						+ m_nOperatorType
						+ ",Id="
						+ m_nOperatorId
						+ I18NMessage.get(TreeCreator.class, "TreeCreator.label2",
								"]或许被删除？"));
			}
			validLoginUserIsAdminOfOperator();
		} else {
			m_oOperator = m_oLoginUser;
		}

		// ViewerIsCurrUser defaults to true. With false, the tree shows what the operator can see
		// instead of what the login user can see.
		if (currRequestHelper.getBoolean("ViewerIsCurrUser", true))
		//参照者是登陆用户
		{
			m_oViewer = m_oLoginUser;
		} else
		//参照者为模拟操作对象，实现查看模拟操作对象可看到的权限树
		{
			m_oViewer = m_oOperator;
		}

		m_bForIndividual = currRequestHelper.getBoolean("forIndividual", false);
		m_bSelectMobile = currRequestHelper.getBoolean("SelectMobile", false);
		m_bInRightSetPage = currRequestHelper.getBoolean("InRightSetPage", false);
		m_nRightIndex = currRequestHelper.getInt("RightIndex", 64);
		m_nSiteType = currRequestHelper.getInt("SiteType", 0);
		m_sSiteTypes = currRequestHelper.getString("SiteTypes");
		m_bInViewOperSetPage = currRequestHelper.getBoolean("InViewOperSetPage", false);
		m_bGetAllChildren = currRequestHelper.getBoolean("GetAllChildren", false);

		//只有在为选择页面的时候才对当前栏目初始化。
		if (this.currRequestHelper.getBoolean("FromSelect", false)) {
			int nCurrChannelId = this.currRequestHelper.getInt("CurrChannelId", 0);
			if (nCurrChannelId > 0) {
				m_oCurrChannel = Channel.findById(nCurrChannelId);
				if (m_oCurrChannel == null) {
					throw new WCMException(I18NMessage.get(TreeCreator.class,
							"TreeCreator.label3", "指定频道[")
							+ nCurrChannelId
							+ I18NMessage.get(TreeCreator.class,
									"TreeCreator.label4", "]不存在！"));
				}

				// The channel's site becomes the current site first. A positive CurrSiteId or
				// ExpandSiteId below replaces it.
				m_nCurrSiteId = m_oCurrChannel.getSiteId();
			}

			int nCurrSiteId = this.currRequestHelper.getInt("CurrSiteId", 0);
			// ExpandSiteId is only used as a fallback when CurrSiteId is missing or not positive.
			if (nCurrSiteId <= 0) {
				nCurrSiteId = this.currRequestHelper.getInt("ExpandSiteId", 0);
			}
			if (nCurrSiteId > 0) {
				m_oCurrSite = WebSite.findById(nCurrSiteId);
				if (m_oCurrSite == null) {
					throw new WCMException(I18NMessage.get(TreeCreator.class,
							"TreeCreator.label5", "指定站点[")
							+ nCurrSiteId
							+ I18NMessage.get(TreeCreator.class,
									"TreeCreator.label4", "]不存在！"));
				}
				m_nCurrSiteId = nCurrSiteId;
			}
		}
	}

	/**
	 * 专门用来产生树的第一级子节点的HTML
	 */
	public void writeTopChildrenHTML() throws Exception {
		m_sDesc = I18NMessage.get(TreeCreator.class, "TreeCreator.label6",
				"产生第一级子节点的HTML");
		String sParentType = currRequestHelper.getString("ParentType");
		// The parameter is trimmed before the emptiness check, so a value of only blanks is
		// rejected the same way as a missing one.
		if ((sParentType == null) || ((sParentType = sParentType.trim()).length() == 0)) {
			throw new WCMException(m_sDesc
					+ I18NMessage.get(TreeCreator.class,
							"TreeCreator.label7", "失败：没有指定父结点的类型！[ParentType]"));
		}
		int nParentId = currRequestHelper.getInt("ParentId", 0);

		// The meaning of ParentId depends on the type. For "r" it is a site type, for "s" a site
		// ID, for "c" a channel ID, and for "i" a custom list kind. Any other ParentType writes
		// nothing.
		if (sParentType.equalsIgnoreCase("r")) {
			this.writeSitesHTML(nParentId);
		} else if (sParentType.equalsIgnoreCase("s")) {
			this.writeChannelsHTML(nParentId, 0);
		} else if (sParentType.equalsIgnoreCase("c")) {
			this.writeChannelsHTML(0, nParentId);
		} else if (sParentType.equalsIgnoreCase("i")) {
			// Setting this flag makes writeBaseChannelHTML stop after each node and makes
			// writeSingleNodeHTML add a SiteType attribute. The flag is never cleared.
			m_isFirstLevelCustomChannel = true;
			this.writeCustomChannelsHTML(nParentId);
		}
	}

	/**
	 * 产生指定路径的HTML
	 */
	public void writeHTMLOfAPath() throws Exception {
		// From here on isVisibleOnLoadFromPath filters every written node, and nothing resets it.
		m_bLoadFromPath = true;
		m_sDesc = I18NMessage.get(TreeCreator.class, "TreeCreator.label8",
				"产生指定路径的HTML");
		String sNodeIds = currRequestHelper.getString("NodeIds");
		if ((sNodeIds == null) || ((sNodeIds = sNodeIds.trim()).length() == 0)) {
			throw new WCMException(m_sDesc
					+ I18NMessage.get(TreeCreator.class,
							"TreeCreator.label9", "失败：没有指定路径！[NodeIds]"));
		}

		// Example: NodeIds "r_0,s_5,c_12" gives types [1, site, channel] and IDs [0, 5, 12]. Level
		// 0 writes the sites of type 0. Site 5 matches IDs[1] and has its channels written, and
		// channel 12 matches IDs[2] and has its children written. Only level 0 is called directly,
		// because the deeper levels open through isNeedWriteChildrenHTML.
		String[] sNodeIdArray = sNodeIds.split(",");
		this.extractNodeInfo(sNodeIdArray);
		this.writeLevelHTMLOfAPath(0);
	}

	/**
	 * 产生和指定栏目有关的树
	 */
	public void writeHTMLContainsChannels() throws Exception {
		m_sDesc = I18NMessage.get(TreeCreator.class, "TreeCreator.label10",
				"产生包含指定栏目的HTML");
		String sChannelIds = currRequestHelper.getString("ChannelIds");
		if ((sChannelIds == null) || ((sChannelIds = sChannelIds.trim()).length() == 0)) {
			throw new WCMException(m_sDesc
					+ I18NMessage.get(TreeCreator.class,
							"TreeCreator.label11", "失败：没有指定相关的频道ID！[ChannelIds]"));
		}

		// 输出树时会把已输出的栏目从中剔除，剩下的是无权显示的已选栏目
		m_oSelectedChannels = Channels.findByIds(m_oLoginUser, sChannelIds);

		// Only the first channel ID decides the site type, so sites of other types are not listed
		// even if other given channels lie in them.
		m_nSiteType = this.getSiteTypesOfChannels(sChannelIds)[0];
		if (m_nSiteType == -1) {
			throw new WCMException(m_sDesc
					+ I18NMessage.get(TreeCreator.class,
							"TreeCreator.label12", "失败：没有明确站点类型！[SiteType=")
					+ m_nSiteType + "]");
		}

		TreeNodeCalctor nodeCalctor = new TreeNodeCalctor(sChannelIds,
				m_oLoginUser);

		// The sites are already filtered by type, current site, three-powers rules and viewer
		// rights before any channel is looked at.
		WebSites childrenSites = getWebSites(m_nSiteType);

		// Site nodes sit at depth 0, so no indentation is used.
		String sTabContent = makeTabContent(0);
		int nSiteCount = childrenSites.size();
		for (int i = 0; i < nSiteCount; i++) {
			WebSite webSite = (WebSite) childrenSites.getAt(i);
			writeSingleNodeHTML(webSite, sTabContent);
			// Sites without a permitted child channel are written as bare nodes with no list below
			// them.
			List channels = getChildren(webSite, 64);
			if ((channels == null) || channels.isEmpty()) {
				continue;
			}
			// For sites the list tags are written even when the node calculator returns null, so
			// such a site gets an empty list.
			out.println(sTabContent + "<ul>");
			// 调用算法，这一层次的时候，应该指定对应的siteId
			TreeNodeCalctor childNodeCalctor = nodeCalctor.getExpandNodeById(webSite.getId());
			if (childNodeCalctor != null) {
				writeHTMLContainsChannels(channels, childNodeCalctor, 1);
			}
			out.println(sTabContent + "</ul>");
		}

		// This must run after the loop: only channels that were never written remain in
		// m_oSelectedChannels.
		writeSelectedChannelsWithoutPriv();

	}

	/* 输出无权显示的已选栏目 */
	protected void writeSelectedChannelsWithoutPriv() throws IOException,
			WCMException, Exception {
		// 剩余的是无权显示的已选栏目，通过span输出这些栏目
		if (!m_oSelectedChannels.isEmpty()) {
			// Precondition: m_oSelectedChannels is set only by writeHTMLContainsChannels, so this
			// method depends on that call having run first.
			StringBuffer sb = new StringBuffer(128);
			sb.append("<div id='selectedChnlsWithoutPriv' style='display:none'>");
			for (int j = 0, l = m_oSelectedChannels.size(); j < l; j++) {
				Channel channel = (Channel) m_oSelectedChannels.getAt(j);
				if (channel != null) {
					// Each remaining channel becomes a span that carries its ID in cid and its
					// escaped display text, inside a hidden div.
					sb.append("<span cid='").append(channel.getId()).append(
							"'>").append(
							CMyString.transDisplay(channel.getDispDesc()))
							.append("</span>");
				}
			}
			sb.append("</div>");
			out.println(sb.toString());
		}
	}

	/**
	 * 根据栏目树算法，生成包含指定栏目的树
	 * @param channels
	 * @param nodeCalctor
	 * @throws Exception
	 */
	private void writeHTMLContainsChannels(final List channels,
			TreeNodeCalctor nodeCalctor, int level) throws Exception {
		// Each recursion level adds three spaces of indentation for the lines written at that
		// level.
		String sTabContent = makeTabContent(level);

		for (int i = 0, size = channels.size(); i < size; i++) {
			Channel channel = (Channel) channels.get(i);
			if (channel == null) {
				continue;
			}
			// 栏目生成后，剔除已选列表中的元素
			m_oSelectedChannels.remove(channel, false);
			
			writeSingleNodeHTML(channel, sTabContent);
			// getChildren会进行权限过滤的
			List childChannels = getChildren(channel, 64);

			if (childChannels == null || childChannels.isEmpty()) {
				continue;
			}
			// A null child calculator means this branch is not opened. The channel still gets an
			// empty list so its children are shown as present but not loaded.
			TreeNodeCalctor childCalctor = nodeCalctor.getExpandNodeById(channel.getId());
			if (childCalctor != null) {
				out.println(sTabContent + "<ul>");
				writeHTMLContainsChannels(childChannels, childCalctor, level + 1);
				out.println(sTabContent + "</ul>");
			} else {
				out.println(sTabContent + "<ul></ul>");
			}
		}
	}

	/**
	 * 校验当前登陆用户是否是OPerator的管理员
	 * @throws WCMException 如果登陆用户不是OPerator的管理员，则抛出此异常
	 */
	private void validLoginUserIsAdminOfOperator() throws WCMException {
		// The checks pass in this order: security admin, then role manager, then a rule that
		// depends on the operator's type. Any path that does not return ends in the exception at
		// the bottom.
		IUserService userService = (IUserService) DreamFactory.createObjectById("IUserService");
		//如果是安全保密员则直接跳过验证
		if (m_oLoginUser.isSecurityAdmin()) {
			return;
		}
		//如果用户角色的管理员也跳过验证
		if (userService.isManagerOfRole(m_oLoginUser)) {
			return;
		}
		switch (m_oOperator.getWCMType()) {
			// For a group, being an administrator of that group or of any ancestor group is
			// enough.
			case Group.OBJ_TYPE://群组
				if (isAdminOfGroup(m_oLoginUser, (Group) m_oOperator)) {
					return;
				}
				break;
			case Role.OBJ_TYPE://角色：创建者可以管理
				// For a role, only its creator qualifies, matched by exact user name.
				if (m_oLoginUser.getName().equals(m_oOperator.getCrUserName())) {
					return;
				}
				break;
			case User.OBJ_TYPE://用户
				{
					User toSetUser = (User) m_oOperator;
					// Managing oneself is allowed only in view mode. Otherwise the login user must
					// administer one of the target user's groups or an ancestor of one.
					if (toSetUser.getId() == m_oLoginUser.getId() && isView) {
						return;
					}

					Groups groups = toSetUser.getGroups();
					for (int i = 0, size = groups.size(); i < size; i++) {
						Group group = (Group) groups.getAt(i);
						if (group != null && isAdminOfGroup(m_oLoginUser, group)) {
							return;
						}
					}
					break;
				}
			// Operator types other than group, role and user always end in the exception.
			default:
				break;
		}
		throw new WCMException(I18NMessage.get(TreeCreator.class,
				"TreeCreator.label13", "用户[")
				+ m_oLoginUser.getName()
				+ I18NMessage.get(TreeCreator.class, "TreeCreator.label14",
						"]没有权限管理")
				+ m_oOperator + "！");
	}

	/**
	 * 检查 currMgtGroup 是不是 toSetGroup或其上级群组的管理员
	 * @param currMgtGroup User
	 * @param toSetGroup Group
	 * @return boolean
	 */
	private boolean isAdminOfGroup(User currMgtGroup, Group toSetGroup) throws WCMException {
		// Recurses up the parent chain until the parent is null. Example: for group C under B
		// under A, an administrator of A gets false at C and at B, then true at A.
		if (toSetGroup == null)
			return false;
		if (toSetGroup.isAdministrator(currMgtGroup))
			return true;
		return isAdminOfGroup(currMgtGroup, toSetGroup.getParent());
	}

	/**
	 * 输出站点类别
	 * @param nSiteType
	 */
	private void writeSitesHTML(int nSiteType) throws Exception {
		// The site type comes from ParentId. Types 1, 2 and 4 print a red notice and stop when
		// their optional module is not enabled. All other types are listed without a check.
		switch (nSiteType) {
		case 1:
			if (!PluginConfig.isStartPhoto()) {
				out.println("<font color=\"red\""
						+ I18NMessage.get(TreeCreator.class,
								"TreeCreator.label15", ">您没有购买图片选件！</font>"));
				return;
			}
			break;
		case 2:
			if (!PluginConfig.isStartVideo()) {
				out.println("<font color=\"red\""
						+ I18NMessage.get(TreeCreator.class,
								"TreeCreator.label16", ">您没有购买流媒体选件！</font>"));
				return;
			}
			break;
		case 4:
			// For type 4 the check reads bit 2 of the plugin code instead of a PluginConfig flag.
			CMyBitsValue bv = new CMyBitsValue(MyPlugin.getPluginCode());
			if (!bv.getBit(2)) {
				out.println("<font color=\"red\""
						+ I18NMessage.get(TreeCreator.class,
								"TreeCreator.label17", ">您没有购买元数据管理选件！</font>"));
				return;
			}
			break;
		default:
			break;
		}

		// Only the sites themselves are written here, because writeHTMLFromObjects decides for
		// each site whether its children follow.
		WebSites ssSites = getWebSites(nSiteType);
		writeHTMLFromObjects(ssSites);
	}

	/**
	 * 输出栏目列表
	 * @param nSiteId 输出特定站点下的栏目：如果nSiteId大于0，则nChannelId无效。
	 * @param nChannelId
	 */
	private void writeChannelsHTML(int nSiteId, int nChannelId)
			throws Exception {
		// A positive site ID wins over the channel ID. When neither is positive, or the object is
		// not found, getChildren receives null and throws WCMException with code 10.
		BaseChannel webSite = null;
		if (nSiteId > 0) {
			webSite = WebSite.findById(nSiteId);
		} else if (nChannelId > 0) {
			webSite = Channel.findById(nChannelId);
		}
		List channels = getChildren(webSite, 64);
		writeHTMLFromObjects(channels);
	}

	/**
	 * 专项处理个性化首页的栏目数据
	 * @param nParentType
	 */
	private void writeCustomChannelsHTML(int nParentType) throws Exception {
		// Only custom kind 3 is handled. Any other value writes nothing.
		switch (nParentType) {
		case 3: {
			IndividuationMgr mgr = new IndividuationMgr();
			// The channel IDs come from IndividuationMgr as a string and are loaded for the login
			// user.
			String sChannelIds = mgr.getObjectIdsAsString(Channel.OBJ_TYPE);
			Channels channels = Channels.findByIds(m_oLoginUser, sChannelIds);
			writeHTMLFromObjects(channels);
			break;
		}
		}
	}

	/**
	 * nSiteType如果小于0，则获得所有的站点，按照SiteType的升序排序
	 * @param nSiteType
	 * @return
	 * @throws WCMException
	 */
	public WebSites getWebSites(int nSiteType) throws WCMException {
		// Status>=0 is always applied, and a negative nSiteType drops the type condition so that
		// all types are returned.
		String sWhereClause = "Status>=0";
		if (nSiteType >= 0) {
			sWhereClause += " and SiteType=?";
		}

		// MultiSites=true keeps every matching site even when a current site is known.
		boolean multiSites = this.currRequestHelper.getBoolean("MultiSites",
				false);
		if (m_nCurrSiteId > 0 && !multiSites) {
			sWhereClause += " and SiteId=?";
		}

		// The search values must be added in the same order as the ? placeholders in the where
		// clause, which is SiteType first and SiteId second.
		WCMFilter oWCMFilter = new WCMFilter("", sWhereClause,
				"SiteType Asc,SiteOrder Desc");
		if (nSiteType >= 0) {
			oWCMFilter.addSearchValues(nSiteType);
		}

		if (m_nCurrSiteId > 0 && !multiSites) {
			oWCMFilter.addSearchValues(m_nCurrSiteId);
		}

		SiteMemberMgr oSiteMemberMgr = (SiteMemberMgr) DreamFactory
				.createObjectById("SiteMemberMgr");
		User temp = null;
		// The sites are opened without a user, so every rights check happens in the loop below.
		WebSites webSites = WebSites.openWCMObjs(temp, oWCMFilter);
		String separetionOfThreePower = ConfigServer.getServer()
				.getInitProperty("SEPARATION_OF_THREE_POWERS");

		boolean bSecudirtyAdmin = m_oLoginUser.isSecurityAdmin();

		boolean bAuditUser = m_oLoginUser.isAuditAdmin();

		boolean isSelect = this.currRequestHelper.getBoolean("FromSelect",
				false);

		// 取个性化的站点
		Hashtable ht = null;
		// customSite is read from the session and may be null, and without a request an empty
		// table is used. In both cases the personalised-site filter below is skipped.
		if (this.currRequestHelper.getRequest() != null) {
			ht = (Hashtable) this.currRequestHelper.getRequest().getSession()
					.getAttribute("customSite");
		} else {
			ht = new Hashtable(1);
		}

		// 按默认的权限检查过滤站点
		// 站点检查规则如下：
		// 如果用户没有BROWSE权限则过滤会删除该站点。选择手机站点时，过滤掉非手机站点
		for (int i = webSites.size() - 1; i >= 0; i--) {
			WebSite webSite = (WebSite) webSites.getAt(i);
			if (webSite == null) {
				continue;
			}

			//站点权限三权分立判断
			// 三权分立开启时，权限设置页面中的安全保密员保留所有站点
			if ("true".equalsIgnoreCase(separetionOfThreePower)
					&& m_bInRightSetPage && bSecudirtyAdmin) {
				continue;
			} else if ("true".equalsIgnoreCase(separetionOfThreePower)
					&& (bSecudirtyAdmin || bAuditUser)) {
				// 三权分立开启情况下，其他页面中安全保密员和审计管理员看不到站点
				webSites.removeAt(i, false);
				continue;
			}

			//如果是选择手机用户展示则过滤网页站点
			if (m_bSelectMobile && !webSite.isMobile()) {
				webSites.removeAt(i, false);
				continue;
			}

			// 其他站点问题则是过滤掉没有权限的站点
			if (m_oViewer instanceof User) {
				if (!hasSuperRight(webSite, m_oViewer)
						&& !AuthServer.hasRight(m_oViewer, webSite, 64)) {
					webSites.removeAt(i, false);
					continue;
				}
			} else {
				if (!hasSuperRight(webSite, m_oViewer)
						&& !oSiteMemberMgr.isVisible(m_oViewer, webSite)) {
					webSites.removeAt(i, false);
					continue;
				}
			}

			// 是否是个性化的站点
			if (!m_bInRightSetPage && m_bForIndividual) {
				if (ht != null && ht.size() > 0
						&& ht.get(String.valueOf(webSite.getId())) == null) {
					webSites.removeAt(i, false);
					continue;
				}
			}
		}
        
		return webSites;
	}

	/**
	 * 校验m_oViewer是否有指定栏目的指定权限
	 * @param channel
	 * @param nRightIndex
	 * @return
	 * @throws WCMException
	 */
	private boolean hasRight(BaseChannel channel, int nRightIndex)
			throws WCMException {
		// The branch is chosen by the field m_nRightIndex. With 42, any one of the flow-employ
		// rights on the channel's site grants access, whatever nRightIndex is.
		if (m_nRightIndex == 42) {
			for (int i = 0; i < WCMRightTypes.SET_FLOW_EMPLOY_RIGHTS.length; i++) {
				if (AuthServer.hasRight(m_oViewer, channel.getSite(),
						WCMRightTypes.SET_FLOW_EMPLOY_RIGHTS[i]))
					return true;
			}
			return false;
		} else {
			// 查看模式下，非用户类型的查看对象按对象成员的可见性判断浏览权限
			if (m_oViewer.getWCMType() != User.OBJ_TYPE && isView &&
			nRightIndex == 64) {
				ObjectMember oObjectMember = oObjectMemberMgr.getObjectMember(m_oViewer.getWCMType(), m_oViewer.getId(), 
				channel.getWCMType(), channel.getId());
				if(oObjectMember != null && oObjectMember.isVisible()){
					return true;
				} else{
					return false;
				}
			} else{
				return AuthServer.hasRight(m_oViewer, channel, nRightIndex);
			}
		}
	}

	/**
	 * 根据栏目对象数组，生成栏目的HTML，并输出：栏目对象可以是站点或者是实实在在的栏目，不处理它的孩子节点。
	 * @param baseChannels
	 */
	private void writeHTMLFromObjects(final BaseObjs baseChannels)
			throws Exception {
		// Writes the collection starting at depth 0 with path expansion off.
		writeHTMLFromObjects(baseChannels, false, 0);
	}

	/**
	 * 再上面函数的基础上，加上了一个bIsObjectIds,是否有对象Ids数组。这个数组是为书签树而产生的。
	 * @param baseChannels
	 * @param bIsObjectIds
	 * @throws Exception
	 */
	private void writeHTMLFromObjects(final BaseObjs baseChannels,
			boolean bIsObjectIds, int nDeepth) throws Exception {
		// Unlike the List overload, this one passes an empty indentation to writeBaseChannelHTML
		// for every depth.
		for (int i = 0, size = baseChannels.size(); i < size; i++) {
			BaseChannel webSite = (BaseChannel) baseChannels.getAt(i);
			// Nulls are skipped, and in path mode so are nodes the user may not see.
			if (webSite == null || !isVisibleOnLoadFromPath(webSite)) {
				continue;
			}
			// On right-setting pages, nodes are written as spans with no nesting. Otherwise they
			// are written as div nodes with optional child lists.
			if (m_bInRightSetPage) {
				if (this.m_bInViewOperSetPage) {
					writeBaseChannelHTMLOfViewOperSet(webSite);
				} else {
					writeBaseChannelHTMLOfRightSet(webSite);
				}
			} else {
				writeBaseChannelHTML(webSite, bIsObjectIds, nDeepth, "");
			}
		}
	}

	/**
	 * 输出一个站点或栏目信息，同时输出它的下一层次孩子信息
	 * @param baseChannel BaseChannel
	 * @param bIsObjectIds boolean
	 * @param nDeepth int
	 * @throws Exception
	 */
	private void writeBaseChannelHTML(BaseChannel baseChannel,
			boolean bIsObjectIds, int nDeepth, String sTabContent)
			throws Exception {
		// A null indentation is replaced before use so that it can be concatenated.
		sTabContent = CMyString.showNull(sTabContent);

		writeSingleNodeHTML(baseChannel, sTabContent);

		//处理特殊的Channel，如果为定制生成自定义栏目，则只生成第一级节点，不生成下一级
		if (m_isFirstLevelCustomChannel) {
			return;
		}

		//如果参数中要求ExcludeChildren的话，则判断当前栏目是否是ExcludeParentIds的子节点，如果不是的话，继续下面的操作，否则就略过。
		if (this.currRequestHelper.getBoolean("ExcludeChildren", false)) {
			if (isExcludeChildren(baseChannel)) {
				return;
			}
		}

		// The unfiltered children only decide whether a list is written. When the list is opened,
		// the children are filtered inside writeHTMLFromObjects, and only in path mode.
		List channels = baseChannel.getChildren(null);
		if (channels == null || channels.isEmpty()) {
			return;
		}

		// Outside path mode, and at depths not on the path, children are never written. The empty
		// list tells the client the node can be expanded.
		if (isNeedWriteChildrenHTML(baseChannel, bIsObjectIds, nDeepth)) {
			out.println(sTabContent + "<ul>");
			writeHTMLFromObjects(channels, bIsObjectIds, nDeepth + 1);
			out.println(sTabContent + "</ul>");
		} else {
			out.println(sTabContent + "<ul></ul>");
		}
	}

	/**
	 * 如果参数中要求ExcludeChildren的话，则判断当前栏目是否是ExcludeParentIds的子节点， 
	 * 如果不是的话，继续下面的操作，否则就略过。
	 * @param baseChannel
	 * @return
	 * @throws WCMException 
	 */
	private boolean isExcludeChildren(BaseChannel baseChannel)
			throws WCMException {
		//不支持站点
		if (baseChannel.isSite()) {
			return false;
		}

		// The parameter is read on every call, but it is parsed only on the first call and the
		// parsed array is reused afterwards.
		String sExcludeParentIds = this.currRequestHelper
				.getString("ExcludeParentIds");
		if (m_pExcludeParentIds == null) {
			//将串转换为数组，提高运行速度
			m_pExcludeParentIds = CMyString.splitToInt(sExcludeParentIds,
					",");
		}

		// A non-empty ID list is matched against this channel's ID. Example: "4,9" stops the
		// children of channel 9. With an empty list, only the current channel's children are
		// stopped.
		if (m_pExcludeParentIds.length > 0) {
			for (int i = 0; i < m_pExcludeParentIds.length; i++) {
				if (m_pExcludeParentIds[i] == baseChannel.getId()) {
					return true;
				}
			}
			return false;
		} else {
			if (m_oCurrChannel == null) { //当前栏目不为空的才做此操作
				return false;
			}
			if (m_oCurrChannel.getId() == baseChannel.getId()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 创建并写入<div><a>形式的节点
	 * @param baseChannel BaseChannel
	 * @param sTabContent String
	 * @throws IOException
	 * @throws WCMException
	 * @throws Exception
	 */
	private void writeSingleNodeHTML(BaseChannel baseChannel, String sTabContent)
			throws IOException, WCMException, Exception {
		// The node ID has the form "s_5" or "c_12", which is the same prefix and underscore form
		// that extractNodeInfo parses.
		String sNodeId = (baseChannel.isSite() ? "s" : "c") + "_"
				+ baseChannel.getId();

		String sTitle = CMyString.filterForHTMLValue(baseChannel.getDispDesc());
		String sClassPre = getClassPre(baseChannel);
		// The SiteType attribute is written only for custom first-level channels. All other nodes
		// get a single space in its place.
		String sSiteType = m_isFirstLevelCustomChannel ? " SiteType="
				+ getSiteType(baseChannel) + " " : " ";
		out.println(sTabContent + "<div title=\"" + sTitle + "\" classPre=\""
				+ sClassPre + "\"" + sSiteType + getExtraHTMLAttribute(baseChannel)
				+ " id=\"" + sNodeId + "\">" + getNodeInnerHTML(baseChannel, sNodeId)
				+ "</div>");
	}

	/**
	 * 判断树输出的时候，是否需要输出子栏目阶级
	 * @param baseChannel
	 * @param bIsObjectIds
	 * @param nDeepth
	 * @return
	 */
	private boolean isNeedWriteChildrenHTML(BaseChannel baseChannel,
			boolean bIsObjectIds, int nDeepth) {
		// Short-circuiting on bIsObjectIds keeps m_pObjectIds from being read when no path was
		// parsed. Otherwise the node opens only if it is the path entry for this depth.
		return bIsObjectIds
				&& nDeepth < this.m_pObjectIds.length && m_pObjectIds[nDeepth] == baseChannel
						.getId();
	}

	/**
	 * 根据指定的栏目或站点，返回指定它的前缀名称
	 * @param baseChannel
	 * @return
	 */
	private String getClassPre(BaseChannel baseChannel) {
		// Sites give "site" and normal channels give "channel". Other channels append their type,
		// for example type 11 gives "channel11". A non-site is assumed to be a Channel.
		if (baseChannel.isSite()) {
			return "site";
		}
		Channel channel = (Channel) baseChannel;
		if (channel.isNormType()) {
			return "channel";
		} else {
			return "channel" + channel.getType();
		}
	}

	/**
	 * True shows the channel Name instead of DispDesc. It is set from the NavDisplayName session
	 * value or through setDisplayName.
	 */
	private boolean m_bDisplayName = false;

	public void setDisplayName(boolean bDisplayName) {
		m_bDisplayName = bDisplayName;
	}

	public boolean isDispalyName() {
		return m_bDisplayName;
	}

	/**
	 * The text chosen here is escaped with transDisplay before it is put into the anchor.
	 */
	private String getNodeInnerHTML(BaseChannel baseChannel, String sNodeId)
			throws Exception {
		String sDisplayValue = null;
		if (isDispalyName())
			sDisplayValue = baseChannel.getName();
		else
			sDisplayValue = baseChannel.getDispDesc();

		if (logger.isDebugEnabled()) {
			logger.debug("sDisplayValue:[" + sDisplayValue + "]");
		}

		// In select mode the text is wrapped in a label. For node c_12 the anchor is named "ac_12"
		// and the label points to "cc_12".
		if (this.currRequestHelper.getBoolean("FromSelect", false)) {
			return "<a href=\"#\"  name=\"a" + sNodeId + "\" "
					+ getExtraAttrOfA(baseChannel) + ">"
					+ "<label For=\"c" + sNodeId + "\" " + "style=\"cursor:hand\">"
					+ CMyString.transDisplay(sDisplayValue) + "</label>" + "</a>";
		} else {
			return "<a href=\"#\"  name=\"a" + sNodeId + "\" "
					+ getExtraAttrOfA(baseChannel) + ">"
					+ CMyString.transDisplay(sDisplayValue) + "</a>";
		}
	}

	private String getExtraAttrOfA(BaseChannel baseChannel) {
		// The tooltip lists ID, identifier, creator and creation time, separated by " \n". The
		// identifier line shows the text that the node label does not show, so DispDesc appears
		// here when Name is displayed.
		String sTitle =
			LocaleServer.getString("tree.label.bianhao",
					I18NMessage.get(TreeCreator.class, "TreeCreator.label18", "编号：")) + baseChannel.getId() +
			" \n" + LocaleServer.getString("tree.label.biaoshi",
					I18NMessage.get(TreeCreator.class, "TreeCreator.label19", "唯一标识：")) +
			CMyString.filterForHTMLValue(isDispalyName()
			? baseChannel.getDispDesc()
			: baseChannel.getName()) + 
			" \n" + LocaleServer.getString("tree.label.cruser",
					I18NMessage.get(TreeCreator.class, "TreeCreator.label20", "创建者：")) +
			CMyString.filterForHTMLValue(baseChannel.getCrUserName()) +
			" \n" + LocaleServer.getString("tree.label.crtime",
					I18NMessage.get(TreeCreator.class, "TreeCreator.label21", "创建时间："))
			+ baseChannel.getCrTime();
		return " title=\"" + sTitle + "\" ";
	}
	
	private String getExtraHTMLAttribute(BaseChannel webSite)
			throws WCMException {
		String sExtraAtt = "";
		// unNotSel is added in both modes.
		if(currRequestHelper.getBoolean("unNotSelectDisabledNoRight", false)){
			sExtraAtt = " unNotSel=\"true\" ";
		}
		// Outside select mode the attributes describe the node: ChannelType for channels that are
		// not of the normal type, IsV=1 for virtual channels, and RV for the operator's rights on
		// the node.
		if (!this.currRequestHelper.getBoolean("FromSelect", false)) {
			String sSiteType = "";
			String sSyncChannel = "";
			if (!webSite.isSite()) {
				Channel chnl = (Channel)webSite;
				//如果栏目类型不是普通栏目，则输出栏目类型
				if (!chnl.isNormType()){
					sSiteType = " ChannelType="+chnl.getType()+" ";
				}
				if (chnl.isVirtual()){
					sSyncChannel = " IsV=1 ";
				}
			}

			RightValue oRightValue_Locale_Operater = null;

			// The operator gets full administrator rights with super rights, its stored right
			// value when ObjectMemberMgr lets it operate on the node, and an empty right value
			// otherwise.
			if (hasSuperRight(webSite, m_oOperator)){
				oRightValue_Locale_Operater = new RightValue(RightValue.getAdministratorValues());
			} else if(oObjectMemberMgr.canOperate(m_oOperator, webSite.getWCMType(), webSite.getId())){
				oRightValue_Locale_Operater = AuthServer.getRightValue(webSite, m_oOperator);
			} else{
				//什么权限都没有。
				oRightValue_Locale_Operater = new RightValue();
			}
			// ChannelToXML.doFilterRight is applied to channels only. Sites keep their right value
			// unchanged.
			if (webSite instanceof Channel){
				ChannelToXML.doFilterRight(oRightValue_Locale_Operater, (Channel)webSite);
			}
			
	  		String sRV_Operator = " RV="+oRightValue_Locale_Operater.toString()+" ";
	  		return	sSiteType
	  				+sSyncChannel
	  				+sRV_Operator
	  				+sExtraAtt;
		}
		//如果是选择状态
		else {
			// In select mode a site has no checkbox unless ShowSiteCheckBox is set. A channel is
			// disabled when hasRight(Channel) rejects it, which is checked against the viewer and
			// not the operator.
			if (webSite.isSite()) {
				//站点默认不可选（不显示checkbox）
				if (!this.currRequestHelper.getBoolean("ShowSiteCheckBox",
						false)) {
					return " OnlyNode=\"true\" "+sExtraAtt;
				}
				return ""+sExtraAtt;
			} 
			else if (hasRight((Channel) webSite)) {
				return ""+sExtraAtt;
			} 
			//没有权限或被排除的栏目不可选
			else {
				return " SDisabled=\"true\" "+sExtraAtt;
			}
		}
	}

	/**
	 * 获得对应栏目或站点的站点类型
	 * @param webSite
	 * @return
	 * @throws WCMException
	 */
	private String getSiteType(BaseChannel webSite) throws WCMException {
		// SiteType is read as a Number. For a channel, the site is first looked up by the
		// channel's site ID.
		if (webSite.isSite()) {
			return ((Number)((WebSite) webSite)
					.getProperty("SiteType")).toString();
		}
		BaseChannel pSite = WebSite.findById(webSite.getSiteId());
		return ((Number)((WebSite) pSite).getProperty(
				"SiteType")).toString();
	}

	/**
	 * 判断操作对象是否拥有顶级权限
	 * 
	 * @param baseChannel
	 *            :需校验权限的栏目
	 * @param cAdmin
	 *            :需校验的操作对象
	 * @return 返回是否拥有顶级权限
	 * @throws WCMException
	 */
	public boolean hasSuperRight(BaseChannel baseChannel, CMSObj cAdmin)
			throws WCMException {
		// For a user, super rights come from being an administrator, or from being a security
		// admin on the right-setting page with three powers on, or from being the node's creator
		// when the creator rule for sites or channels is on.
		switch (cAdmin.getWCMType()) {
		case User.OBJ_TYPE:
			//验证当前用户是否是超级用户
			User user = (User) cAdmin;
			if (user.isAdministrator()) {
				return true;
			}

			// 在三权分立开启的情况下，权限设置页面中的安全保密员拥有顶级权限
			String separetionOfThreePower = ConfigServer.getServer()
					.getInitProperty("SEPARATION_OF_THREE_POWERS");

			boolean bSecudirtyAdmin = user.isSecurityAdmin();

			if ("true".equalsIgnoreCase(separetionOfThreePower)
					&& bSecudirtyAdmin && m_bInRightSetPage) {
				return true;
			}

			// 默认情况下对于创建了该站点或栏目的用户赋予他全部权限 区分站点，栏目
			if (baseChannel instanceof WebSite) {
				// The creator rule is read from system config and is on by default. Names are
				// compared ignoring case.
				String value = ConfigServer.getServer().getSysConfigValue(
						"CREATER_CAN_SEE_OWN_SITE", "true");
				if (baseChannel != null && value.equalsIgnoreCase("true")
						&& ((User) cAdmin).getName().equalsIgnoreCase(
								baseChannel.getCrUserName()))
					return true;
			} else if (baseChannel instanceof Channel) {

				String value = ConfigServer.getServer().getSysConfigValue(
						"CREATER_CAN_SEE_OWN_CHANNEL", "true");

				if (baseChannel != null && value.equalsIgnoreCase("true")
						&& ((User) cAdmin).getName().equalsIgnoreCase(
								baseChannel.getCrUserName()))
					return true;
			} else
			{
				if (baseChannel != null
						&& user.getName().equalsIgnoreCase(
								baseChannel.getCrUserName()))
					return true;
			}
			break;
		// A role has super rights only when it is an administrators role. Any other object type
		// falls through to false.
		case Role.OBJ_TYPE:
			return ((Role) cAdmin).isAdministrators();
		}
		return false;
	}

	/**
	 * 校验指定栏目在选择状态下是否可选：先按请求参数排除栏目，再校验m_oViewer是否有指定的权限。
	 * 
	 * @param channel
	 *            : Channel
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean hasRight(Channel channel) throws WCMException {
		//选择权限时，增加过滤当前栏目的检查（包括自身栏目、以及父栏目）。

		// 是否排除当前栏目
		boolean bExcludeSelf = currRequestHelper.getBoolean("ExcludeSelf",
				false);
		if (m_oCurrChannel != null) {
			if (bExcludeSelf && channel.getId() == m_oCurrChannel.getId()) {
				return false;
			}
		}

		// 排除栏目
		String sExcludeChannelIds = currRequestHelper
				.getString("ExcludeChannelIds");
		// Commas are added around both values so that partial IDs cannot match. Example: "3,12"
		// becomes ",3,12,", which contains ",12," but not ",1,".
		if (sExcludeChannelIds != null && sExcludeChannelIds.length() > 0
				&& ("," + sExcludeChannelIds + ",").indexOf("," + channel.getId() + ",") >= 0) {
			return false;
		}

		// 是否排除虚拟栏目（同步栏目）
		if (currRequestHelper.getBoolean("ExcludeVirtual", false)
				&& channel.isVirtual()) {
			return false;
		}

		// 是否只显示当前栏目的子栏目
		boolean bOnlyMyChildren = currRequestHelper.getBoolean("OnlyMyChildren",
				false);
		int currChannelId = currRequestHelper.getInt("CurrChannelId", 0);
		// The walk starts with the channel itself, so the current channel counts as its own child.
		// Example: with CurrChannelId 5, channel 9 whose parent is 5 is accepted. The walk stops
		// at a channel whose parent ID is 0 or less.
		if (bOnlyMyChildren && currChannelId > 0) {
			Channel curChannel = channel;
			boolean bNotAChild = true;
			while (curChannel != null) {
				if (curChannel.getId() == currChannelId) {
					bNotAChild = false;
					break;
				}

				if (curChannel.getParentId() <= 0) {
					break;
				}
				curChannel = curChannel.getParent();
			}

			if (bNotAChild) {
				return false;
			}
		}

		// 如果是链接型栏目
		boolean bIsLink = channel.getType() == 11;

		// 是否排除链接型栏目
		if (currRequestHelper.getBoolean("ExcludeLink", false) && bIsLink) {
			return false;
		}

		// 如果是视图型栏目
		boolean bIsInfoview = channel.getType() == 13;

		// 是否排除视图型栏目，默认排除视图栏目
		if (currRequestHelper.getBoolean("ExcludeInfoview", true)
				&& bIsInfoview) {
			return false;
		}

		// 类型为2或1的栏目视为置顶栏目
		boolean bIsTop = channel.getType() == 2
				|| channel.getType() == 1;

		// 是否排除置顶栏目
		if (currRequestHelper.getBoolean("ExcludeTop", false) && bIsTop) {
			return false;
		}

		// 是否排除"只用于查询"栏目
		if (currRequestHelper.getBoolean("ExcludeOnlySearch", false)
				&& channel.isVirtual() && !bIsTop) {
			return false;
		}

		// 排除父栏目
		boolean bExcludeParent = currRequestHelper.getBoolean("ExcludeParent",
				false);
		if (m_oCurrChannel != null) {
			// This compares the channel with the parent ID of the current channel, so only the
			// direct parent is excluded.
			if (bExcludeParent
					&& channel.getId() == m_oCurrChannel.getParentId()) {
				return false;
			}
		}

		//如果验证对象不是超级用户或角色管理员再根据相关权限验证
		if (hasSuperRight(channel, m_oViewer)) {
			return true;
		}

		// The rights check uses the request's RightIndex and not a fixed browse right.
		return hasRight(channel, m_nRightIndex);
	}

	/**
	 * 根据栏目对象列表，生成栏目的HTML，并输出：栏目对象可以是站点或者是实实在在的栏目，不处理它的孩子节点。
	 * @param baseChannels
	 */
	private void writeHTMLFromObjects(final List baseChannels)
			throws Exception {
		writeHTMLFromObjects(baseChannels, false, 0);
	}

	/**
	 * 再上面函数的基础上，加上了一个bIsObjectIds,是否有对象Ids数组。这个数组是为书签树而产生的。
	 * @param baseChannels
	 * @param bIsObjectIds
	 * @throws Exception
	 */
	private void writeHTMLFromObjects(final List baseChannels,
			boolean bIsObjectIds, int nDeepth) throws Exception {

		// The indentation for this depth is built once and shared by every node in the list.
		String sTabContent = makeTabContent(nDeepth);

		for (int i = 0, size = baseChannels.size(); i < size; i++) {
			BaseChannel webSite = (BaseChannel) baseChannels.get(i);
			if (webSite == null || !isVisibleOnLoadFromPath(webSite)) {
				continue;
			}

			if (m_bInRightSetPage) {
				if (this.m_bInViewOperSetPage) {
					writeBaseChannelHTMLOfViewOperSet(webSite);
				} else {
					writeBaseChannelHTMLOfRightSet(webSite);
				}
			} else {
				writeBaseChannelHTML(webSite, bIsObjectIds, nDeepth, sTabContent);
			}
		}
	}

	/**
	 * 判断节点对m_oLoginUser用户对象是否可见，根据其来源
	 * @param oBaseChannel
	 * @return
	 */
	private boolean isVisibleOnLoadFromPath(BaseChannel oBaseChannel)
			throws WCMException {
		// Outside path mode every node passes. In path mode, sites are checked with WebSiteHelper
		// for the login user.
		if (!m_bLoadFromPath) {
			return true;
		}

		if (oBaseChannel.isSite()) {
			return WebSiteHelper.isVisible(m_oLoginUser,
					(WebSite) oBaseChannel);
		}
		// With right index 42, any flow-employ right of the viewer on the channel's site is
		// enough, the same rule used in hasRight.
		if (this.m_nRightIndex == 42) {
			for (int i = 0; i < WCMRightTypes.SET_FLOW_EMPLOY_RIGHTS.length; i++) {
				if (AuthServer.hasRight(m_oViewer, oBaseChannel.getSite(), 
				WCMRightTypes.SET_FLOW_EMPLOY_RIGHTS[i]))
					return true;
			}
			return false;
		}
		// Here the browse right is checked for the login user, not for the viewer.
		return AuthServer.hasRight(m_oLoginUser, oBaseChannel, 64);
	}

	private void writeBaseChannelHTMLOfRightSet(BaseChannel baseChannel)
			throws Exception {
		// canSetRight is turned off only when three powers is off, the login user is not a
		// security admin, and the viewer is the login user object itself. It then needs right 7 on
		// a site or right 55 on a channel.
		boolean bCanSetRight = true;
		String separetionOfThreePower = ConfigServer.getServer()
				.getInitProperty("SEPARATION_OF_THREE_POWERS");
		//查看者为登录用户时，校验其对站点或栏目的管理权限
		if (!"true".equalsIgnoreCase(separetionOfThreePower)
				&& !m_oLoginUser.isSecurityAdmin()
				&& m_oViewer == m_oLoginUser) {
			if (baseChannel.getWCMType() == WebSite.OBJ_TYPE) {
				//站点管理的权限验证
				if (!AuthServer.hasRight(m_oViewer, baseChannel, 7)) {
					bCanSetRight = false;
				}
			} else {
				if (!AuthServer.hasRight(m_oViewer, baseChannel, 55)) {
					bCanSetRight = false;
				}
			}
		}
		// hasChild comes from the unfiltered children, so it can be true even when none of the
		// children would be shown.
		List channels = baseChannel.getChildren(null);

		// The pieces are joined without separators, and getExtraAttrOfA ends with a space that
		// keeps canSetRight apart from the previous attribute.
		out.print("<span id=\"" + (baseChannel.isSite() ? "s" : "c") + "_"
				+ baseChannel.getId() + "\"" + " desc=\""
				+ CMyString.transDisplay(baseChannel.getDispDesc()) + "\""
				+ " hasChild=\"" + (channels != null && !channels.isEmpty())
				+ "\"" + " classPre =\"" + getClassPre(baseChannel) + "\""
				+ getExtraHTMLAttribute(baseChannel) + getExtraAttrOfA(baseChannel)
				+ "canSetRight = \"" + bCanSetRight + "\""
				+ getRightIdAttribute(baseChannel) + "></span>");
	}

	/**
	 * 如果当前权限已经存在，则取出该权限的ID
	 * @param baseChannel BaseChannel
	 * @throws Exception
	 * @return String
	 */
	private String getRightIdAttribute(BaseChannel baseChannel)
			throws Exception {
		// The lookup key is the node's type and ID plus the operator's type and ID. With no
		// operator given, both operator values are 0.
		Right oRight = Right.findBy((baseChannel.isSite() ? WebSite.OBJ_TYPE : Channel.OBJ_TYPE), baseChannel.getId(),
				m_nOperatorType, m_nOperatorId);
		if (oRight != null) {
			return " RightId='" + oRight.getId() + "'";
		}
		return "";
	}

	/**
	 * 获得子栏目
	 * @param baseChannel
	 * @return
	 */
	private List getChildren(BaseChannel baseChannel, int nRightIndex)
			throws WCMException {
		// A null node throws WCMException with code 10, which is the path taken when a site or
		// channel ID cannot be found.
		if (baseChannel == null) {
			throw new WCMException(10,
					I18NMessage.get(TreeCreator.class, "TreeCreator.label22",
							"频道为空，无法获得其子频道！"));
		}

		//获得其所有的孩子
		List disChannels = baseChannel.getChildren(null);
		// With a null node, hasSuperRight only returns true for administrators, for security
		// admins on the right-setting page with three powers on, and for administrator roles. Such
		// viewers get the children unfiltered.
		if (hasSuperRight(null, m_oViewer)) {
			return disChannels;
		}

		//根据权限进行过滤。
		for (int i = disChannels.size() - 1; i >= 0; i--) {
			BaseChannel currChannel = (BaseChannel) disChannels.get(i);
			if (currChannel == null || !hasRight(currChannel, nRightIndex)) {
				disChannels.remove(i);
			}
		}

		return disChannels;
	}

	/**
	 * 通过指定的路径，生成相关的树
	 * @param nLevel
	 * @throws Exception
	 */
	private void writeLevelHTMLOfAPath(int nLevel) throws Exception {
		// Only level 0 is called, and deeper path levels open inside writeBaseChannelHTML. The
		// bound check covers an empty path.
		if (nLevel >= this.m_pObjectTypes.length) {
			return;
		}

		switch (m_pObjectTypes[nLevel]) {
		case 1:
			// For an "r" entry the stored ID is used as the site type.
			WebSites ssSites = getWebSites(this.m_pObjectIds[nLevel]);
			writeHTMLFromObjects(ssSites, true, nLevel + 1);
			break;
		// A channel or site that does not exist reaches getChildren as null and throws.
		case Channel.OBJ_TYPE:
			Channel pcCurrChannel = Channel.findById(this.m_pObjectIds[nLevel]);
			List subBaseChannels = getChildren(pcCurrChannel, 64);
			writeHTMLFromObjects(subBaseChannels, true, nLevel + 1);
			break;
		case WebSite.OBJ_TYPE:
			WebSite ssSite = WebSite.findById(this.m_pObjectIds[nLevel]);
			List subBaseChannels1 = getChildren(ssSite, 64);
			writeHTMLFromObjects(subBaseChannels1, true, nLevel + 1);
			break;
		default:
			break;
		}
	}

	/**
	 * 解析String数组，分别保存各个结点ID信息。
	 * @param sNodeIdArray
	 * @throws WCMException
	 */
	private void extractNodeInfo(String[] sNodeIdArray) throws WCMException {
		// Both arrays are sized to the number of entries, so the same index links the type and ID
		// of each entry.
		this.m_pObjectTypes = new int[sNodeIdArray.length];
		this.m_pObjectIds = new int[sNodeIdArray.length];
		for (int i = 0; i < sNodeIdArray.length; i++) {
			int nIndex = sNodeIdArray[i].indexOf('_');
			// An entry with no underscore, or with nothing before it, is rejected. A suffix that
			// is not numeric makes Integer.parseInt throw NumberFormatException.
			if (nIndex <= 0) {
				throw new WCMException(I18NMessage.get(TreeCreator.class,
								"TreeCreator.label23", "和约定的数据不一致！"));
			}

			this.m_pObjectIds[i] = Integer.parseInt(sNodeIdArray[i].substring(nIndex
					+ 1));
			String sType = sNodeIdArray[i].substring(0, nIndex);
			// The prefix is matched ignoring case: "r" maps to 1, "s" to the site type and "c" to
			// the channel type. Anything else throws.
			if (sType.equalsIgnoreCase("r")) {
				this.m_pObjectTypes[i] = 1;
			} else if (sType.equalsIgnoreCase("s")) {
				this.m_pObjectTypes[i] = WebSite.OBJ_TYPE;
			} else if (sType.equalsIgnoreCase("c")) {
				this.m_pObjectTypes[i] = Channel.OBJ_TYPE;
			} else {
				throw new WCMException(I18NMessage.get(TreeCreator.class, "TreeCreator.label24", "不能识别的类型[") + sType + "]！");
			}
		}
	}

	/**
	 * 通过指定的层次，创建相关的HTML Tag信息
	 * @param nTabNum：指定的层次
	 * @return 返回相关的分隔字符串
	 */
	private String makeTabContent(int nTabNum) {
		// Each level adds three spaces, for example level 2 gives six. Zero or negative levels
		// give an empty string.
		if (nTabNum <= 0) {
			return "";
		}
		StringBuffer sBuffer = new StringBuffer(nTabNum&4);
		for (int i = 0; i < nTabNum; i++) {
			sBuffer.append("   ");
		}
		return sBuffer.toString();
	}

	/**
	 * 获得第一个频道所在站点的站点类型
	 * @param sChannelIds
	 * @return
	 * @throws Exception
	 */
	private int[] getSiteTypesOfChannels(String sChannelIds) throws Exception {
		// Only the first parsed ID is looked up. The one-element array holds that channel's site
		// type.
		int[] oChannelIds = CMyString.splitToInt(sChannelIds, ",");
		int[] nRet = new int[1];
		nRet[0] = getSiteTypeOfChannel(oChannelIds[0]);
		return nRet;
	}

	private int getSiteTypeOfChannel(int nChannelId) throws Exception {
		// The channel ID is bound as a parameter, and the query returns the SiteType of the site
		// whose ID matches the channel's SiteId.
		DBManager oDBManager = DBManager.getDBManager();
		return oDBManager
				.sqlExecuteIntQuery(
						"select SiteType from WCMWebSite where exists("
								+ "select WCMChannel.ChannelId from WCMChannel "
								+ " where WCMChannel.ChannelId=? and WCMChannel.SiteId=WCMWebSite.SiteId)",
						new int[] { nChannelId });
	}

	private void writeBaseChannelHTMLOfViewOperSet(BaseChannel baseChannel)
			throws Exception {
		boolean bCanSetRight = true;
		String separetionOfThreePower = ConfigServer.getServer()
				.getInitProperty("SEPARATION_OF_THREE_POWERS");
		//查看者为登录用户时，校验其对站点或栏目的管理权限
		if (!"true".equalsIgnoreCase(separetionOfThreePower)
				&& !m_oLoginUser.isSecurityAdmin() && !m_bInRightSetPage
				&& m_oViewer == m_oLoginUser) {
			if (baseChannel.getWCMType() == WebSite.OBJ_TYPE) {
				//站点管理的权限验证
				if (!AuthServer.hasRight(m_oViewer, baseChannel, 7)) {
					bCanSetRight = false;
				}
			} else {
				if (!AuthServer.hasRight(m_oViewer, baseChannel, 55)) {
					bCanSetRight = false;
				}
			}
		}
		List channels = baseChannel.getChildren(null);
		// A missing ObjectMember entry for the operator gives objectMemberId 0 and false for both
		// visible and doOperation.
		ObjectMember oObjectMember = oObjectMemberMgr.getObjectMember(m_nOperatorType, m_nOperatorId, 
		baseChannel.getWCMType(), baseChannel.getId());
		int objectMemberId = 0;
		boolean visible = false;
		boolean doOperation = false;
		if(oObjectMember != null){
			objectMemberId = oObjectMember.getId();
			visible = oObjectMember.isVisible();
			doOperation = oObjectMember.isDoOperation();
		}
		out.print("<span id=\"" + (baseChannel.isSite() ? "s" : "c") + "_"
				+ baseChannel.getId() + "\"" + " desc=\""
				+ CMyString.transDisplay(baseChannel.getDispDesc()) + "\""
				+ " hasChild=\"" + (channels != null && !channels.isEmpty())
				+ "\"" + " classPre =\"" + getClassPre(baseChannel) + "\""
				+ getExtraHTMLAttribute(baseChannel) + getExtraAttrOfA(baseChannel)
				+ " canSetRight = \"" + bCanSetRight + "\"" + " visible = \""
				+ visible + "\"" + " doOperation = \"" + doOperation + "\""
                + " objectMemberId = \""
                + objectMemberId + "\"" + "></span>");

		// 包括子节点，执行递归处理
		if (!m_bGetAllChildren) {
			return;
		}

		List childChannels = getChildren(baseChannel, 64);
		int nChildCount = childChannels.size();
		for (int i = 0; i < nChildCount; i++) {
			BaseChannel channel = (BaseChannel) childChannels.get(i);
			if (channel == null) {
				continue;
			}
			writeBaseChannelHTMLOfViewOperSet(channel);
		}
	}

	/**
	 * Prints the current time in milliseconds and uses none of the tree code.
	 */
	public static void main(String[] args) {
		System.out.println(System.currentTimeMillis());
	}
}
