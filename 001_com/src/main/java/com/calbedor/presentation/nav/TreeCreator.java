/*
 * Builds the HTML of a site and channel navigation tree and writes it straight to a JspWriter,
 * reading its options from request parameters and deciding each node's visibility from rights. The
 * constructor resolves the login user, the operator, the viewer and the current site or channel
 * once, and every later call shares that state. A page then calls one public writer:
 * writeTopChildrenHTML for one level below a root, site, channel or custom node; writeHTMLOfAPath
 * to expand the levels named in NodeIds; or writeHTMLContainsChannels to expand towards selected
 * channels. Each writer lists objects through getChildren or getWebSites, which drop objects the
 * viewer may not see. It then emits one div per node, with nested ul elements for children, or a
 * flat span per node on right-setting pages.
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
 * 导航树的创建器,它用于在导航页中输出树的内容。
 * 数据的获取和HTML的输出在同一处完成。
 */
public class TreeCreator {

	/** Logger */
	private static Logger logger = Logger.getLogger(TreeCreator.class);

	/**
	 * 普通类型的查看器，它将查看所有相关的站点或栏目。
	 */
	public static final int VIEW_TYPE_NORMAL = 1;
	/** 单选类型的查看器,它只能选择一个节点，不能是站点 */
	public static final int VIEW_TYPE_RADIO = 2;
	/** 复选类型的查看器,它能选择多个节点，不能是站点 */
	public static final int VIEW_TYPE_CHECKBOX = 3;

	/** 当前登录者,相当于最高权限者 */
	private User m_oLoginUser = null;
	/** 当前操作的栏目 */
	private Channel m_oCurrChannel = null;
	/** 当前操作的站点 */
	private WebSite m_oCurrSite = null;
	/** 当前操作的站点ID */
	private int m_nCurrSiteId = 0;

	/** 查看者对象，它会和表中的isView配合起来作用 */
	private CMSObj m_oViewer = null;
	/** 操作者对象，一般是用户、角色或用户组 */
	private CMSObj m_oOperator = null;
	/** 请求帮助类，它管理相关数据 */
	private RequestHelper currRequestHelper = null;
	/** 输出目标 */
	private JspWriter out = null;
	/**
	 * 功能说明
	 */
	private String m_sDesc = null;
	/**
	 * 是否在权限设置的页面。
	 */
	private boolean m_bInRightSetPage = false;

	/**
	 * 是否为个性方案的站点选择。
	 */
	private boolean m_bForIndividual = false;
	/** 是否为移动客户端选择站点 */
	private boolean m_bSelectMobile = false;
	/** 是否在查看操作者设置页面 */
	private boolean m_bInViewOperSetPage = false;
	/**
	 * true：获得所有下级栏目
	 */
	private boolean m_bGetAllChildren = false;

	/** 查询指定的操作者ID */
	private int m_nOperatorId;
	/** 查询指定的操作者类型 */
	private int m_nOperatorType;
	/**
	 * 为了加载选中对象的路径所设置的参数：各级节点的类型。
	 */
	private int[] m_pObjectTypes = null;
	/**
	 * 为了加载选中对象的路径所设置的参数：各级节点的ID。
	 */
	private int[] m_pObjectIds = null;

	/** 权限的检索值 */
	private int m_nRightIndex;
	/** 查询指定的站点类型 */
	private int m_nSiteType;
	/** 查询指定的多个站点类型 */
	private String m_sSiteTypes;

	/**
	 * Read from the isView request parameter. It lets a user operator pass
	 * validLoginUserIsAdminOfOperator for themselves, and makes hasRight consult the object member
	 * table for roles and groups when right index 64 is checked.
	 */
	boolean isView = false;

	/** 是否为首层自定义栏目 */
	boolean m_isFirstLevelCustomChannel = false;

	/**
	 * 是否是通过路径加载的方式来获得树节点
	 */
	private boolean m_bLoadFromPath = false;

	/**
	 * 内部持有的对象成员定义和查找的管理器
	 */
	private IObjectMemberMgr oObjectMemberMgr = null;

	/**
	 * 需要排除子栏目的父栏目ID。可以有多个。
	 */
	private int[] m_pExcludeParentIds = null;

	/**
	 * 传递来的需要勾选的所有栏目。当节点完全展开的时候，需要重置勾选的样式。
	 */
	private Channels m_oSelectedChannels = null;

	/** 构造函数。传入重要数据，所有的信息都将由内部对象持有 */
	public TreeCreator(User _loginUser, RequestHelper _requestHelper,
			JspWriter _out) throws WCMException {
		// The session flag NavDisplayName switches node text from the display description to the
		// name. Without a request, the field initializer's false stays, because field initializers
		// run before this constructor body.
		if (_requestHelper.getRequest() != null) {
			Object oValue = _requestHelper.getRequest().getSession()
					.getAttribute("NavDisplayName");
			if (logger.isDebugEnabled()) {
				logger.debug("Session.NavDisplayName:" + oValue);
			}
			m_bDisplayName = (oValue != null && "true".equalsIgnoreCase(oValue
					.toString()));
			if (logger.isDebugEnabled()) {
				logger.debug("m_bDisplayName:" + m_bDisplayName);
			}
		}
		oObjectMemberMgr = (IObjectMemberMgr) DreamFactory
				.createObjectById("IObjectMemberMgr");
		// 初始化
		m_oLoginUser = _loginUser;
		currRequestHelper = _requestHelper;
		out = _out;
		// 初始化操作者
		isView = _requestHelper.getBoolean("isView", false);
		m_nOperatorId = _requestHelper.getInt("OperatorId", 0);
		// Without an OperatorId, the login user is the operator. With one, the object is loaded by
		// type and id, and the login user must be allowed to manage it, or construction fails.
		if (m_nOperatorId > 0) {
			m_nOperatorType = _requestHelper.getInt("OperatorType", 0);
			m_oOperator = (CMSObj) BaseObj.findById(m_nOperatorType,
					m_nOperatorId);
			if (m_oOperator == null) {
				throw new WCMException(
						I18NMessage.get(TreeCreator.class,
								"TreeCreator.label1","找不到指定的Operator[Type=")
								+ m_nOperatorType + ",Id="
								+ m_nOperatorId
								+ I18NMessage.get(TreeCreator.class,
										"TreeCreator.label2","]或许被删除？"));
			}
			// 校验当前用户是否是这些Operator的管理员
			validLoginUserIsAdminOfOperator();
		} else {
			m_oOperator = m_oLoginUser;
		}

		// 缺省情况下查看者是当前用户
		if (_requestHelper.getBoolean("ViewerIsCurrUser", true)) {
			// ViewerIsCurrUser defaults to true, so rights are judged for the login user unless
			// the page asks for them to be judged for the operator.
			m_oViewer = m_oLoginUser;
		} else {
			m_oViewer = m_oOperator;
		}
		m_bForIndividual = _requestHelper
				.getBoolean("forIndividual", false);
		m_bSelectMobile = _requestHelper.getBoolean("SelectMobile", false);
		m_bInRightSetPage = _requestHelper.getBoolean("InRightSetPage", false);
		// RightIndex defaults to 64. When it is 42, hasRight and isVisibleOnLoadFromPath switch to
		// the flow-employ rights.
		m_nRightIndex = _requestHelper.getInt("RightIndex", 64);
		m_nSiteType = _requestHelper.getInt("SiteType", 0);
		m_sSiteTypes = _requestHelper.getString("SiteTypes");
		m_bInViewOperSetPage = _requestHelper.getBoolean("InViewOperSetPage",
				false);
		m_bGetAllChildren = _requestHelper.getBoolean("GetAllChildren", false);
		// 专门处理选择界面的特殊要求。
		boolean bFromSelect = currRequestHelper.getBoolean("FromSelect", false);
		// Only selection pages resolve the current channel and site. A positive id whose object is
		// missing throws instead of leaving the tree unrestricted.
		if (bFromSelect) {
			// 取得当前的操作栏目
			int nChannelId = currRequestHelper.getInt("CurrChannelId", 0);
			if (nChannelId > 0) {
				m_oCurrChannel = Channel.findById(nChannelId);
				if (m_oCurrChannel == null) {
					throw new WCMException(I18NMessage.get(TreeCreator.class,
							"TreeCreator.label3","指定频道[")
							+ nChannelId
							+ I18NMessage.get(TreeCreator.class,
									"TreeCreator.label4","]不存在！"));
				}
				// The channel's site becomes the current site id, which getWebSites later uses to
				// limit the site list to that one site.
				m_nCurrSiteId = m_oCurrChannel.getSiteId();
			}
			// 取得当前的操作站点
			int nSiteId = currRequestHelper.getInt("CurrSiteId", 0);
			// CurrSiteId wins and ExpandSiteId is only the fallback; a resolved site then
			// overrides the site id taken from the channel. Example: CurrChannelId=12 in site 5
			// with ExpandSiteId=7 leaves m_nCurrSiteId at 7.
			if (nSiteId <= 0) {
				nSiteId = currRequestHelper.getInt("ExpandSiteId", 0);
			}
			if (nSiteId > 0) {
				m_oCurrSite = WebSite.findById(nSiteId);
				if (m_oCurrSite == null) {
					throw new WCMException(I18NMessage.get(TreeCreator.class,
							"TreeCreator.label5","指定站点[")
							+ nSiteId
							+ I18NMessage.get(TreeCreator.class,
									"TreeCreator.label4","]不存在！"));
				}
				m_nCurrSiteId = nSiteId;
			}
		}
	}

	/** 写出第一级子结点的HTML，通常是从Root开始 */
	public void writeTopChildrenHTML() throws Exception {
		// m_sDesc prefixes this method's error messages, so they name the failing operation.
		m_sDesc = I18NMessage.get(TreeCreator.class, "TreeCreator.label6",
				"产生第一级子节点的HTML");
		String sParentType = currRequestHelper.getString("ParentType");
		if (sParentType == null || (sParentType = sParentType.trim()).length() == 0) {
			throw new WCMException(
					m_sDesc
							+ I18NMessage
									.get(TreeCreator.class,
											"TreeCreator.label7",
											"失败：没有指定父结点的类型！[ParentType]"));
		}
		int nParentId = currRequestHelper.getInt("ParentId", 0);
		// ParentType is matched ignoring case. For the root type, ParentId is passed on as a site
		// type, not an object id, and any unknown non-empty type writes nothing.
		if (sParentType.equalsIgnoreCase("r")) { // root
			writeSitesHTML(nParentId);
			return;
		}
		if (sParentType.equalsIgnoreCase("s")) { // site
			writeChannelsHTML(nParentId, 0);
			return;
		}
		if (sParentType.equalsIgnoreCase("c")) { // channel
			writeChannelsHTML(0, nParentId);
			return;
		}
		if (sParentType.equalsIgnoreCase("i")) { // custom
			// This flag stops writeBaseChannelHTML from expanding children and adds a SiteType
			// attribute in writeSingleNodeHTML. It stays set for the rest of this instance.
			m_isFirstLevelCustomChannel = true;
			writeCustomChannelsHTML(nParentId);
			return;
		}

	}

	/**
	 * 写出一个路径的HTML。它和函数writeTopChildrenHTML相似，但会按路径逐级展开子节点。
	 */
	public void writeHTMLOfAPath() throws Exception {
		// Set first so that isVisibleOnLoadFromPath filters every node written afterwards.
		m_bLoadFromPath = true;
		m_sDesc = I18NMessage.get(TreeCreator.class, "TreeCreator.label8",
				"产生指定路径的HTML");
		String sNodeIds = currRequestHelper.getString("NodeIds");
		if (sNodeIds == null || (sNodeIds = sNodeIds.trim()).length() == 0) {
			throw new WCMException(
					m_sDesc
							+ I18NMessage
									.get(TreeCreator.class,
											"TreeCreator.label9",
											"失败：没有指定路径！[NodeIds]"));
		}
		// NodeIds lists the path from the top, for example "r_0,s_5,c_12". Each entry uses the
		// same prefix_id form as the div ids written by writeSingleNodeHTML.
		String[] pNodeIds = sNodeIds.split(",");
		// 将节点ID和类型分离
		extractNodeInfo(pNodeIds);
		// Only level 0 is loaded here. Deeper levels are opened by writeBaseChannelHTML when a
		// node's id matches the id stored for its level.
		writeLevelHTMLOfAPath(0);
	}

	/**
	 * 写出包含指定栏目的HTML树，用于单选和复选框。展开时将选中的节点所在的部分展开。
	 */
	public void writeHTMLContainsChannels() throws Exception {
		m_sDesc = I18NMessage.get(TreeCreator.class, "TreeCreator.label10",
				"产生包含指定栏目的HTML");
		String sChannelIds = currRequestHelper.getString("ChannelIds");
		if (sChannelIds == null
				|| (sChannelIds = sChannelIds.trim()).length() == 0) {
			throw new WCMException(
					m_sDesc
							+ I18NMessage
									.get(TreeCreator.class,
											"TreeCreator.label11",
											"失败：没有指定相关的频道ID！[ChannelIds]"));
		}

		// Used as the set of channels still to be shown. Each channel written by the private
		// writeHTMLContainsChannels is removed from it, and whatever is left is written hidden at
		// the end.
		m_oSelectedChannels = Channels
				.findByIds(m_oLoginUser, sChannelIds);

		// 站点类型由第一个栏目确定
		int[] pSiteTypes = getSiteTypesOfChannels(sChannelIds);
		m_nSiteType = pSiteTypes[0];
		// A site type of -1 aborts the call before anything is written.
		if (m_nSiteType == -1) {
			throw new WCMException(
					m_sDesc
							+ I18NMessage
									.get(TreeCreator.class,
											"TreeCreator.label12",
											"失败：没有明确站点类型！[SiteType=") + m_nSiteType
							+ "]");
		}
		// 获得要展现的站点。
		TreeNodeCalctor rootNode = new TreeNodeCalctor(sChannelIds, m_oLoginUser);
		WebSites sites = getWebSites(m_nSiteType);
		String sTabContent = makeTabContent(0);
		int nSize = sites.size();
		for (int i = 0; i < nSize; i++) {
			WebSite site = (WebSite) sites.getAt(i);
			writeSingleNodeHTML(site, sTabContent);
			// Children are filtered with right index 64 whatever m_nRightIndex is. A site without
			// visible children gets no ul at all.
			List lChildren = getChildren(site, 64);
			if (lChildren == null || lChildren.isEmpty()) {
				continue;
			}
			out.println(sTabContent + "<ul>");
			// A site missing from the calculated expand nodes still gets an empty ul pair, and
			// none of its channels are written.
			TreeNodeCalctor node = rootNode.getExpandNodeById(site.getId());
			if (node != null) {
				writeHTMLContainsChannels(lChildren, node, 1);
			}
			out.println(sTabContent + "</ul>");
		}
		// Called last, after every visible selected channel has been removed from
		// m_oSelectedChannels.
		writeSelectedChannelsWithoutPriv();
	}

	/**
	 * 写出勾选的栏目中所有的不被显示的栏目，以供之后重置勾选样式
	 */
	protected void writeSelectedChannelsWithoutPriv() throws IOException, WCMException, Exception {
		// Requires m_oSelectedChannels to have been set by writeHTMLContainsChannels. The div is
		// omitted when every selected channel was written in the tree; each leftover becomes, for
		// example, <span cid='34'>description</span> inside the hidden div.
		if(!m_oSelectedChannels.isEmpty()) {
			StringBuffer buff = new StringBuffer(128);
			buff.append("<div id='selectedChnlsWithoutPriv' style='display:none'>");
			int size = m_oSelectedChannels.size();
			for (int i = 0; i < size; i++) {
				Channel channel = (Channel) m_oSelectedChannels.getAt(i);
				if(channel != null) {
					buff.append("<span cid='");
					buff.append(channel.getId());
					buff.append("'>");
					buff.append(CMyString.transDisplay(channel.getDispDesc()));
					buff.append("</span>");
				}
			}
			buff.append("</div>");
			out.println(buff.toString());
		}
	}

	/** 写出包含的子结点的HTML */
	private void writeHTMLContainsChannels(List objects,
			TreeNodeCalctor _parentNode, int _nCurrLevel) throws Exception {
		// The indent grows by three spaces per level; level 2 gives six spaces.
		String sTabContent = makeTabContent(_nCurrLevel);
		int nSize = objects.size();
		for (int i = 0; i < nSize; i++) {
			Channel host = (Channel) objects.get(i);
			if (host == null) {
				continue;
			}
			// Removing the written channel keeps it out of the hidden list produced by
			// writeSelectedChannelsWithoutPriv.
			m_oSelectedChannels.remove(host, false);
			writeSingleNodeHTML(host, sTabContent);
			List lChildren = getChildren(host, 64);
			if (lChildren == null || lChildren.isEmpty()) {
				continue;
			}
			TreeNodeCalctor node = _parentNode
					.getExpandNodeById(host.getId());
			// Children exist but lie on no selected path, so an empty ul pair is written and the
			// walk does not descend.
			if (node == null) {
				out.println(sTabContent + "<ul></ul>");
				continue;
			}
			out.println(sTabContent + "<ul>");
			writeHTMLContainsChannels(lChildren, node, _nCurrLevel
					+ 1);
			out.println(sTabContent + "</ul>");
		}
	}

	/** 校验当前用户是否是这些Operator的管理员 */
	private void validLoginUserIsAdminOfOperator() throws WCMException {
		// Security admins and role managers may manage any operator; the checks below apply only
		// to other users.
		IUserService userService = (IUserService) DreamFactory.createObjectById("IUserService");
		if(m_oLoginUser.isSecurityAdmin()
				|| userService.isManagerOfRole(m_oLoginUser)) {
			return ; 
		}
		// Types not listed here, and every failed check, fall through to the log entry and the
		// exception at the end.
		switch (m_oOperator.getWCMType()) {
		case 201: // 用户组
			Group group = (Group) m_oOperator;
			// The login user must administer the group itself or any of its ancestor groups.
			if (isAdminOfGroup(m_oLoginUser, group)) {
				return;
			}
			break;
		case 203: // 角色
			// A role can be managed only by the user whose name equals the role's creator name,
			// compared with case.
			if (m_oLoginUser.getName()
					.equals(m_oOperator.getCrUserName())) {
				return;
			}
			break;
		case 204: // 用户
			User user = (User) m_oOperator;
			// 查看模式下允许查看自身
			if(user.getId() == m_oLoginUser.getId() && isView) {
				return;
			}
			Groups groups = user.getGroups();
			int nSize = groups.size();
			for (int i = 0; i < nSize; i++) {
				group =(Group) groups.getAt(i);
				if (group != null && isAdminOfGroup(m_oLoginUser, group)) {
					return;
				}
			}
			break;
		}
		// The logged exception only records the call stack. The thrown WCMException carries a
		// message that does not name the operator.
		logger
				.error("用户[" + m_oLoginUser.getName() + "]没有权限管理"
						+ m_oOperator + "！", new Exception("who call me!"));
		throw new WCMException("用户[" + m_oLoginUser.getName() + "]没有权限管理！");
	}

	/** 检查是否是用户组的管理员 */
	private boolean isAdminOfGroup(User loginUser, Group group)
			throws WCMException {
		// The recursion climbs getParent until it finds a group the user administers or the chain
		// ends with null.
		if (group == null) {
			return false;
		}
		if (group.isAdministrator(loginUser)) {
			return true;
		}
		return isAdminOfGroup(loginUser, group.getParent());
	}

	/** 写出所有的站点 */
	private void writeSitesHTML(int _nSiteType) throws Exception {
		// 当指定输出指定类型站点时，必须判断插件是否已购买。
		switch (_nSiteType) {
		// Types 1, 2 and 4 are listed only when their plugin check passes; otherwise a red notice
		// is written instead of sites. Other types, including 0, skip this check.
		case 1:
			if (!PluginConfig.isStartPhoto()) {
				out.println("<font color=\"red\""
						+ I18NMessage.get(TreeCreator.class,
								"TreeCreator.label15",">您没有购买图片选件！</font>"));
				return;
			}
			break;
		case 2:
			if (!PluginConfig.isStartVideo()) {
				out.println("<font color=\"red\""
						+ I18NMessage.get(TreeCreator.class,
								"TreeCreator.label16",">您没有购买流媒体选件！</font>"));
				return;
			}
			break;
		case 4:
			CMyBitsValue bitsValue = new CMyBitsValue(MyPlugin
					.getPluginCode());
			// Type 4 requires bit 2 of the plugin code to be set.
			if (!bitsValue.getBit(2)) {
				out.println("<font color=\"red\""
						+ I18NMessage.get(TreeCreator.class,
								"TreeCreator.label17",">您没有购买元数据管理选件！</font>"));
				return;
			}
			break;
		}
		WebSites sites = getWebSites(_nSiteType);
		writeHTMLFromObjects(sites);
	}

	/** 写出所有站点下的子频道 */
	private void writeChannelsHTML(int _nParentSiteId, int _nParentChannelId)
			throws Exception {
		// When neither id is positive, host stays null and getChildren throws.
		BaseChannel host = null;
		if (_nParentSiteId > 0) {
			host = WebSite.findById(_nParentSiteId);
		} else if (_nParentChannelId > 0) {
			host = Channel.findById(_nParentChannelId);
		}
		List channels = getChildren(host, 64);
		writeHTMLFromObjects(channels);
	}

	/** 输出个性方案中参数设置所管理的对象 */
	private void writeCustomChannelsHTML(int _nParentId) throws Exception {
		// Only parent id 3 lists anything: the channels whose ids the individuation manager keeps
		// for type 101, loaded through Channels.findByIds for the login user.
		if (_nParentId == 3) {
			// 获得个性方案管理的栏目列表并输出
			IndividuationMgr individuationMgr = new IndividuationMgr();
			String channelIds = individuationMgr
					.getObjectIdsAsString(101);
			writeHTMLFromObjects(Channels.findByIds(m_oLoginUser, channelIds));
		}
	}

	/** 获得所有的站点 */
	public WebSites getWebSites(int _nSiteType) throws WCMException {
		// Status>=0 always applies. The SiteType and SiteId placeholders are added only when their
		// condition holds, and the search values below must be added in the same order. Example:
		// type 1 with current site 5 and no MultiSites gives "Status>=0 and SiteType=? and
		// SiteId=?" with values 1 and 5.
		String sWhere = "Status>=0";

		// A negative site type lists sites of all types.
		if (_nSiteType >= 0) { // 只查询指定类型的站点
			sWhere += " and SiteType=?";
		}
		boolean bMultiSites = currRequestHelper.getBoolean("MultiSites", false);
		if (m_nCurrSiteId > 0 && !bMultiSites) { // 当前有定义站点
			sWhere += " and SiteId=?";
		}
		WCMFilter filter = new WCMFilter("", sWhere,
				"SiteType Asc,SiteOrder Desc");
		if (_nSiteType >= 0) {
			filter.addSearchValues(_nSiteType);
		}
		if (m_nCurrSiteId > 0 && !bMultiSites) {
			filter.addSearchValues(m_nCurrSiteId);
		}
		SiteMemberMgr siteMemberMgr = (SiteMemberMgr) DreamFactory
				.createObjectById("SiteMemberMgr");
		WebSites sites = null;
		sites = WebSites.openWCMObjs(null, filter);
		// 通过权限分级管理的配置文件配置管理员和安全保密员、审计员三权分立权限设置
		String isStartSeparate = ConfigServer.getServer().getInitProperty(
				"SEPARATION_OF_THREE_POWERS");
		boolean isSecAdmin = m_oLoginUser.isSecurityAdmin();
		boolean isAuditAdmin = m_oLoginUser.isAuditAdmin();
		currRequestHelper.getBoolean("FromSelect", false);
		// 个性方案中允许的站点
		Hashtable customSiteIdHt = null;
		// Without a request, an empty table disables the individual whitelist. A session without a
		// customSite attribute gives null, which disables it too.
		if (currRequestHelper.getRequest() != null) {
			customSiteIdHt = (Hashtable) currRequestHelper.getRequest()
					.getSession().getAttribute("customSite");
		} else {
			customSiteIdHt = new Hashtable<>(1);
		}

		// Walking backwards lets removeAt drop the current site without shifting the sites not yet
		// checked.
		for (int i = sites.size() - 1; i >= 0; i--) {
			WebSite site = (WebSite) sites.getAt(i);
			if (site == null) {
				continue;
			}
			// 权限设置页面中的安全保密员保留所有站点
			if ("true".equalsIgnoreCase(isStartSeparate)
					&& isSecAdmin
					&& m_bInRightSetPage) {
				continue;
			} else if ("true".equalsIgnoreCase(isStartSeparate)
					&& (isSecAdmin || isAuditAdmin)) { // 三权分立时安全保密员和审计员看不到站点
				sites.removeAt(i, false);
				continue;
			} else if (m_bSelectMobile && !site.isMobile()) {
				sites.removeAt(i, false);
				continue;
			}
			// Users need super right or right 64 on the site. Roles and groups need super right or
			// visibility through the site member manager.
			if (m_oViewer instanceof User) { //(用户)
				// 对于用户权限而言，需要判断站点列表及自身是否拥有权限
				if (!hasSuperRight(site, m_oViewer)
						&& !AuthServer.hasRight(m_oViewer, site, 64)) {
					sites.removeAt(i, false);
					continue;
				}
			} else { // 角色与用户组
				if (!hasSuperRight(site, m_oViewer)
						&& !siteMemberMgr.isVisible(m_oViewer, site)) {
					sites.removeAt(i, false);
					continue;
				}
			}
			// 当是个性方案时，必须保留白名单中的站点
			if (!m_bInRightSetPage && m_bForIndividual
					&& customSiteIdHt != null && customSiteIdHt.size() > 0) {
				if (customSiteIdHt.get(String.valueOf(site.getId())) == null) {
					sites.removeAt(i, false);
					continue;
				}
			}
		}
		return sites;
	}

	/**
	 * 判断用户是否具有栏目nRightIndex对应的权限
	 */
	private boolean hasRight(BaseChannel _oSiteOrChannel, int nRightIndex)
			throws WCMException {
		// 如果是流程运转权限配置则特殊处理
		if (m_nRightIndex == 42) {
			// This checks the instance's m_nRightIndex, not the argument. With 42, any of the
			// flow-employ rights on the object's site is enough, whatever right was asked for.
			for (int i = 0; i < WCMRightTypes.SET_FLOW_EMPLOY_RIGHTS.length; i++) {
				if (AuthServer
						.hasRight(m_oViewer, _oSiteOrChannel.getSite(),
								WCMRightTypes.SET_FLOW_EMPLOY_RIGHTS[i])) {
					return true;
				}
			}
			return false;
		} else if (m_oViewer.getWCMType() != 204 && isView
				&& nRightIndex == 64) {
			// 角色/用户组根据数据表里面的isView来判断能否查看
			ObjectMember oObjectMember = oObjectMemberMgr.getObjectMember(
					m_oViewer.getWCMType(), m_oViewer.getId(),
					_oSiteOrChannel.getWCMType(), _oSiteOrChannel.getId());
			// For non-user viewers in view mode asking for right 64, only the object member
			// record's visible flag counts. A missing record means no right, and AuthServer is not
			// consulted.
			if (oObjectMember != null && oObjectMember.isVisible()) {
				return true;
			} else {
				return false;
			}
		}
		// Every other case defers to AuthServer for the viewer.
		return AuthServer.hasRight(m_oViewer, _oSiteOrChannel, nRightIndex);
	}

	/** 写出由对象列表组成的HTML */
	private void writeHTMLFromObjects(BaseObjs objects) throws Exception {
		// Objects from a BaseObjs list are written at level 0, without path expansion.
		writeHTMLFromObjects(objects, false, 0);
	}

	/** 写出由对象列表组成的HTML为当前的子节点，它将为每个结点按条件展开HTML */
	private void writeHTMLFromObjects(BaseObjs objects,
			boolean _bWriteChildrenHTML, int _nCurrLevel) throws Exception {
		// Same dispatch as the List overload, except that the indent passed on is always empty.
		int nSize = objects.size();
		for (int i = 0; i < nSize; i++) {
			BaseChannel host = (BaseChannel) objects.getAt(i);
			if (host == null) {
				continue;
			}
			if (isVisibleOnLoadFromPath(host)) {
				// Right-setting pages get flat span nodes from the two right-set writers. Other
				// pages get div nodes that may nest their children.
				if (m_bInRightSetPage) {
					if (m_bInViewOperSetPage) {
						writeBaseChannelHTMLOfViewOperSet(host);
					} else {
						writeBaseChannelHTMLOfRightSet(host);
					}
				} else {
					writeBaseChannelHTML(host, _bWriteChildrenHTML,
							_nCurrLevel, "");
				}
			}
		}
	}

	/** 写出单个对象的HTML，并按条件展开其子节点 */
	private void writeBaseChannelHTML(BaseChannel host,
			boolean _bWriteChildrenHTML, int _nCurrLevel, String _sTabContent)
			throws Exception {
		String sTabContent = CMyString.showNull(_sTabContent);
		writeSingleNodeHTML(host, sTabContent);
		// 首层自定义栏目导航时，不需要展开子栏目
		if (m_isFirstLevelCustomChannel) {
			return;
		}
		// 指定排除子栏目时，不输出被排除栏目的子节点
		boolean bExcludeChildren = currRequestHelper.getBoolean(
				"ExcludeChildren", false);
		// ExcludeChildren is read for each node; when it is set, isExcludeChildren decides whether
		// this node's children are hidden.
		if (bExcludeChildren && isExcludeChildren(host)) {
			return;
		}
		// These children come from the object itself, without getChildren's rights filter. When
		// loading from a path, writeHTMLFromObjects filters them through isVisibleOnLoadFromPath.
		List lChildren = host.getChildren(null);
		if (lChildren == null || lChildren.isEmpty()) {
			return;
		}
		// Only the node on the loaded path is expanded. Its siblings that have children get an
		// empty ul pair instead.
		if (isNeedWriteChildrenHTML(host, _bWriteChildrenHTML, _nCurrLevel)) {
			out.println(sTabContent + "<ul>");
			writeHTMLFromObjects(lChildren, _bWriteChildrenHTML,
					_nCurrLevel + 1);
			out.println(sTabContent + "</ul>");
		} else {
			out.println(sTabContent + "<ul></ul>");
		}
	}

	/**
	 * 是否需要排除指定栏目的子栏目。<br>
	 * 有ExcludeParentIds参数时按其判断，否则排除当前栏目的子栏目。
	 * @param _host
	 * @return
	 * @throws WCMException
	 */
	private boolean isExcludeChildren(BaseChannel _host) throws WCMException {
		// 站点永远不排除
		if (_host.isSite()) {
			return false;
		}
		String sExcludeParentIds = currRequestHelper
				.getString("ExcludeParentIds");
		// The parsed ExcludeParentIds are cached on the first call and reused for every later node
		// of this instance.
		if (m_pExcludeParentIds == null) {
			m_pExcludeParentIds = CMyString.splitToInt(sExcludeParentIds, ",");
		}
		// With explicit ids, only those channels hide their children; with none, only the current
		// channel does. Example: ExcludeParentIds "8,9" hides the children of channels 8 and 9
		// only.
		if (m_pExcludeParentIds.length > 0) {
			for (int i = 0; i < m_pExcludeParentIds.length; i++) {
				if (m_pExcludeParentIds[i] == _host.getId()) {
					return true;
				}
			}
			return false;
		}
		return (m_oCurrChannel != null && (m_oCurrChannel.getId() == _host
				.getId()));
	}

	/**
	 * 写出单个节点的HTML
	 */
	private void writeSingleNodeHTML(BaseChannel _host, String _sTabContent)
			throws IOException, WCMException, Exception {
		// The id is "s_" or "c_" plus the object id, for example "c_12", which matches the entries
		// parsed by extractNodeInfo.
		String sDivId = (_host.isSite() ? "s" : "c") + "_" + _host.getId();
		// The SiteType attribute is written only in first-level custom mode; otherwise a single
		// space separates the attributes.
		String siteType = m_isFirstLevelCustomChannel ? " SiteType="
				+ getSiteType(_host) + " " : " ";
		out.println(_sTabContent + "<div " + "title=\""
				+ CMyString.filterForHTMLValue(_host.getDispDesc()) + "\""
				+ " classPre=\"" + getClassPre(_host) + "\"" + siteType
				+ getExtraHTMLAttribute(_host) + " id=\"" + sDivId + "\">"
				+ getNodeInnerHTML(_host, sDivId) + // 输出内部的HTML
				"</div>");
	}

	/**
	 * 是否需要输出子结点的HTML
	 * 
	 * @param _host 当前结点
	 */
	private boolean isNeedWriteChildrenHTML(BaseChannel _host,
			boolean _bWriteChildrenHTML, int _nCurrLevel) {
		// Needs m_pObjectIds from extractNodeInfo whenever the flag is true. With path ids
		// [0,5,12], level 1 expands only site 5 and level 2 only channel 12; level 3 is past the
		// end, so nothing further opens.
		return _bWriteChildrenHTML
				&& _nCurrLevel < m_pObjectIds.length
				&& m_pObjectIds[_nCurrLevel] == _host.getId();
	}

	/** 获得Div的className的前缀，主要是针对站点和栏目而言。 */
	private String getClassPre(BaseChannel _siteOrChannel) {
		// Normal channels give "channel". Other types append the type number, so type 11 gives
		// "channel11".
		if (_siteOrChannel.isSite()) {
			return "site";
		}
		Channel channel = (Channel) _siteOrChannel;
		if (channel.isNormType()) {
			return "channel";
		}
		return "channel" + channel.getType();
	}

	/**
	 * Decides whether nodes show the object name (true) or its display description. The
	 * constructor sets it from the session, and setDisplayName can change it.
	 */
	private boolean m_bDisplayName = false;

	/**
	 * 设置树上的节点是 中文标题还是英文标识
	 * @param _bDisplayName
	 */
	public void setDisplayName(boolean _bDisplayName) {
		this.m_bDisplayName = _bDisplayName;
	}

	/**
	 * 返回树上节点是中文标题还是英文标识
	 * @return
	 */
	public boolean isDispalyName() {
		return this.m_bDisplayName;
	}

	/**
	 * 写出一个节点内的HTML
	 */
	private String getNodeInnerHTML(BaseChannel host, String divId)
			throws Exception {
		String sDisplayValue = isDispalyName() ? host.getName() : host
				.getDispDesc();
		if(logger.isDebugEnabled()) {
			logger.debug("sDisplayValue:["+sDisplayValue+"]");
		}
		// 主要是为了弹出窗口的特殊使用
		if (currRequestHelper.getBoolean("FromSelect", false)) {
			return "<a href=\"#\"  name=\"a"+divId+"\" "
					+ getExtraAttrOfA(host) + ">"
					+ "<label For=\"c" + divId + "\" style=\"cursor:hand\">"
					+ CMyString.transDisplay(sDisplayValue)
					+ "</label></a>";
		}
		return "<a href=\"#\"  name=\"a"+divId+"\" " + getExtraAttrOfA(host) + ">"
				+ CMyString.transDisplay(sDisplayValue) + "</a>";
	}

	/**
	 * 获得A标签所需要的扩展属性。
	 */
	private String getExtraAttrOfA(BaseChannel host) {
		// The tooltip lists the id, identifier, creator and creation time, joined by " \n". The
		// identifier shows the description when the node text shows the name, and the name
		// otherwise.
		String sTitle = LocaleServer.getString("tree.label.bianhao",
						I18NMessage.get(TreeCreator.class,
								"TreeCreator.label18", "编号："))
				+ host.getId()
				+ " \n"
				+ LocaleServer.getString("tree.label.biaoshi",
						I18NMessage.get(TreeCreator.class,
								"TreeCreator.label19", "唯一标识："))
				+ CMyString
						.filterForHTMLValue(isDispalyName() ? host.getDispDesc()
								: host.getName())
				+ " \n"
				+ LocaleServer.getString("tree.label.cruser",
						I18NMessage.get(TreeCreator.class,
								"TreeCreator.label20", "创建者："))
				+ CMyString.filterForHTMLValue(host.getCrUserName())
				+ " \n"
				+ LocaleServer.getString("tree.label.crtime",
						I18NMessage.get(TreeCreator.class,
								"TreeCreator.label21", "创建时间："))
				+ host.getCrTime();

		return " title=\"" + sTitle + "\" ";
	}

	/**
	 * 写出DIV的扩展属性，一般用在规定域的属性输出。 要求以空格开始，以空格结束。
	 * 
	 * @param host 当前对象
	 */
	private String getExtraHTMLAttribute(BaseChannel host) throws WCMException {
		// Returned attributes start and end with spaces, so they can be concatenated straight into
		// the div tag.
		String sAttr4Sel = "";
		// 如果禁止用户点击没有权限的节点，那么，需要添加unNotSel属性。
		if (currRequestHelper.getBoolean("unNotSelectDisabledNoRight", false)) {
			sAttr4Sel = " unNotSel=\"true\" ";
		}
		// Selection pages get only selection flags: sites are OnlyNode unless ShowSiteCheckBox is
		// set, and channels failing hasRight(Channel) are marked SDisabled. No right value is
		// computed on this path.
		if (currRequestHelper.getBoolean("FromSelect", false)) {
			if (host.isSite()) {
				if (!currRequestHelper.getBoolean("ShowSiteCheckBox", false)) {
					return " OnlyNode=\"true\" " + sAttr4Sel;
				}
				return "" + sAttr4Sel;
			}
			if (hasRight((Channel) host)) {
				return "" + sAttr4Sel;
			}
			return " SDisabled=\"true\" " + sAttr4Sel;
		}
		// 为直观，加了一个参考属性，例如ChannelType
		String sAttr = "";
		if (!host.isSite()) {
			Channel channel = (Channel) host;
			if (!channel.isNormType()) {
				sAttr = " ChannelType=" + channel.getType() + " ";
			}
			// 标记虚拟栏目
			if (channel.isVirtual()) {
				sAttr = sAttr + " IsV=1 ";
			}
		}
		// 计算操作者对当前对象的权限值
		RightValue oRightValue = null;
		// Super right of the operator gives the full administrator right values. An operator who
		// cannot operate the object gets an empty RightValue.
		if (hasSuperRight(host, m_oOperator)) {
			oRightValue = new RightValue(RightValue
					.getAdministratorValues());// 当为管理员时候，直接全选权限。
		} else {
			// 操作者能操作当前对象时，才取其权限值
			if (oObjectMemberMgr.canOperate(m_oOperator, host.getWCMType(),
					host.getId())) {
				oRightValue = AuthServer.getRightValue(host, m_oOperator);
			} else {
				oRightValue = new RightValue();
			}
		}
		// Channels pass their right value through ChannelToXML.doFilterRight before it is written
		// as RV.
		if (host instanceof Channel) {
			Channel _nahost = (Channel) host;
			ChannelToXML.doFilterRight(oRightValue, _nahost);
		}

		sAttr = sAttr + " RV=" + oRightValue.toString() + " ";
		return sAttr + sAttr4Sel;
	}

	// 获取站点类型
	private String getSiteType(BaseChannel host) throws WCMException {
		// A channel is replaced by its site, so the value returned is always the owning site's
		// SiteType property.
		if (!host.isSite()) {
			host = WebSite.findById(host.getSiteId());
		}
		Number siteType = (Number) ((WebSite) host).getProperty("SiteType");
		return siteType.toString();
	}

	/** 系统超级权限，当前管理员，或有管理员的角色 */
	public boolean hasSuperRight(BaseChannel host, CMSObj _aUser)
			throws WCMException {
		// Only roles and users can hold super right; groups and all other types get false.
		switch (_aUser.getWCMType()) {
		case 203: // 角色
			Role role = (Role) _aUser;
			// 如果当前的角色是管理员角色，那么认为拥有所有的权限。
			if (role.isAdministrators()) {
				return true;
			}
			break;
		case 204: // 用户
			User user = (User) _aUser;
			// 当前用户即管理员，也认为拥有所有权限。
			if (user.isAdministrator()) {
				return true;
			}
			// 通过权限分级管理的配置文件配置管理员和安全保密员、审计员三权分立权限设置
			String isStartSeparate = ConfigServer.getServer().getInitProperty(
					"SEPARATION_OF_THREE_POWERS");
			boolean isSecAdmin = user.isSecurityAdmin();
			// With separation of three powers on, a security admin has super right only on the
			// right-setting page.
			if ("true".equalsIgnoreCase(isStartSeparate) && isSecAdmin
					&& m_bInRightSetPage) { // 如果当前是权限设置，那么需要安全保密员也能设置权限。
				return true;
			}
			// 当host为站点时，判断配置文件站点创建人是否有权查看自己的站点
			if (host instanceof WebSite) {
				String isPermitView = ConfigServer.getServer().getSysConfigValue("CREATER_CAN_SEE_OWN_SITE",
						"true");
				if (host != null && isPermitView.equalsIgnoreCase("true")
						&& ((User) _aUser).getName().equalsIgnoreCase(host.getCrUserName())) {
					return true;
				}
				// 当host为栏目时，判断配置文件栏目创建人是否有权查看自己的栏目
			} else if (host instanceof Channel) {
				String isPermitView = ConfigServer.getServer().getSysConfigValue("CREATER_CAN_SEE_OWN_CHANNEL",
						"true");
				if (host != null && isPermitView.equalsIgnoreCase("true")
						&& ((User) _aUser).getName().equalsIgnoreCase(host.getCrUserName())) {
					return true;
				}
			} else { // 其它情况下，创建者拥有超级权限
				if (host != null
						&& user.getName().equalsIgnoreCase(host.getCrUserName())) {
					return true;
				}
			}
			break;
		}
		return false;
	}

	/**
	 * 判断当前用户对栏目是否拥有权限<br>
	 * 会先按请求参数排除部分栏目，再判断超级权限和m_nRightIndex对应的权限。
	 */
	public boolean hasRight(Channel _channel) throws WCMException {
		// 如果需要排除自己，那么就排除当前栏目。参数名称为ExcludeSelf。
		boolean bExcludeSelf = currRequestHelper
				.getBoolean("ExcludeSelf", false);
		// The exclusion rules run first, in order, so an excluded channel is refused even to
		// administrators.
		if (m_oCurrChannel != null && bExcludeSelf
				&& _channel.getId() == m_oCurrChannel.getId()) {
			return false;
		}
		// 当需要前台控件排除指定栏目的时候，需要输入参数ExcludeChannelIds
		String sExcludeChannelIds = currRequestHelper
				.getString("ExcludeChannelIds");
		if (sExcludeChannelIds != null && sExcludeChannelIds.length() > 0) {
			// Wrapping both sides in commas avoids partial matches. With "3,15,27", channel 15
			// matches ",15," while channel 1 does not.
			if (("," + sExcludeChannelIds + ",").indexOf(","
					+ _channel.getId() + ",") >= 0) {
				return false;
			}
		}
		// 排除虚拟栏目
		boolean bExcludeVirtual = currRequestHelper.getBoolean(
				"ExcludeVirtual", false);
		if (bExcludeVirtual && _channel.isVirtual()) {
			return false;
		}

		boolean bOnlyMyChildren = currRequestHelper.getBoolean(
				"OnlyMyChildren", false);
		int nCurrChannelId = currRequestHelper.getInt("CurrChannelId", 0);
		// OnlyMyChildren keeps only the current channel and its descendants. The loop climbs
		// parents until it finds the current channel id or reaches a channel with parent id <= 0.
		if (bOnlyMyChildren && nCurrChannelId > 0) {
			boolean bExclude = true;
			for (Channel tmp = _channel; tmp != null; tmp = tmp.getParent()) {
				if (tmp.getId() == nCurrChannelId) {
					bExclude = false;
					break;
				}
				if (tmp.getParentId() <= 0) {
					break;
				}
			}
			if (bExclude) {
				return false;
			}
		}
		// 排除链接栏目
		boolean bIsLink = _channel.getType() == 11;
		boolean bExcludeLink = currRequestHelper.getBoolean("ExcludeLink",
				false);
		if (bExcludeLink && bIsLink) {
			return false;
		}
		// 缺省情况下排除信息浏览栏目，可通过参数ExcludeInfoview控制
		boolean bIsInfoview = _channel.getType() == 13;
		// ExcludeInfoview defaults to true, so type 13 channels are excluded unless the page
		// passes false.
		boolean bExcluedeInfoview = currRequestHelper.getBoolean("ExcludeInfoview", true);
		if (bExcluedeInfoview && bIsInfoview) {
			return false;
		}
		boolean bIsHostTop = _channel.getType() == 2
				|| _channel.getType() == 1;
		boolean bExcludeTop = currRequestHelper
				.getBoolean("ExcludeTop", false);
		if (bExcludeTop && bIsHostTop) {
			return false;
		}
		boolean bExcludeOnlySearch = currRequestHelper.getBoolean(
				"ExcludeOnlySearch", false);
		// Types 1 and 2 count as top channels, and ExcludeOnlySearch drops every virtual channel
		// except those.
		if (bExcludeOnlySearch && _channel.isVirtual() && !bIsHostTop) {
			// 除了置顶类栏目，虚拟栏目需要被排除。
			return false;
		}
		// 排除当前栏目的父栏目
		boolean bExcludeParent = currRequestHelper.getBoolean("ExcludeParent",
				false);
		if (m_oCurrChannel != null && bExcludeParent
				&& _channel.getId() == m_oCurrChannel.getParentId()) {
			return false;
		}
		// Only after every exclusion do super right and then m_nRightIndex decide.
		if (hasSuperRight(_channel, m_oViewer)) {
			return true;
		}
		return hasRight(_channel, m_nRightIndex);
	}

	/** 写出由对象列表组成的HTML */
	private void writeHTMLFromObjects(List objects) throws Exception {
		writeHTMLFromObjects(objects, false, 0);
	}

	/** 写出由对象列表组成的HTML为当前的子节点，它将为每个结点按条件展开HTML */
	private void writeHTMLFromObjects(List objects, boolean _bWriteChildrenHTML,
			int _nCurrLevel) throws Exception {
		// 输出内部的HTML
		String sTabContent = makeTabContent(_nCurrLevel);
		int nSize = objects.size();
		for (int i = 0; i < nSize; i++) {
			BaseChannel host = (BaseChannel) objects.get(i);
			if (host == null) {
				continue;
			}
			if (isVisibleOnLoadFromPath(host)) {
				if (m_bInRightSetPage) {
					if (m_bInViewOperSetPage) {
						writeBaseChannelHTMLOfViewOperSet(host);
					} else {
						writeBaseChannelHTMLOfRightSet(host);
					}
				} else {
					writeBaseChannelHTML(host, _bWriteChildrenHTML,
							_nCurrLevel, sTabContent);
				}
			}
		}
	}

	/**
	 * 按路径加载时判断对象是否可见
	 * 
	 * @param _oSiteOrChannel
	 * @return
	 * @throws WCMException
	 */
	private boolean isVisibleOnLoadFromPath(BaseChannel _oSiteOrChannel)
			throws WCMException {
		// 如果不需要按照路径加载的方式，那么它本质就应该是可见的。
		if (!m_bLoadFromPath) {
			return true;
		}
		// 对于站点而言，按站点的可见性判断。
		if (_oSiteOrChannel.isSite()) {
			// Sites use WebSiteHelper's visibility for the login user, not for the viewer.
			return WebSiteHelper.isVisible(m_oLoginUser,
					(WebSite) _oSiteOrChannel);
		}
		// 如果是流程运转权限配置则特殊处理
		if (m_nRightIndex == 42) {
			for (int i = 0; i < WCMRightTypes.SET_FLOW_EMPLOY_RIGHTS.length; i++) {
				if (AuthServer
						.hasRight(m_oViewer, _oSiteOrChannel.getSite(),
								WCMRightTypes.SET_FLOW_EMPLOY_RIGHTS[i])) {
					return true;
				}
			}
			return false;
		}
		// Channels need right 64 for the login user, not the viewer, unless the instance right
		// index is 42, in which case the flow-employ rights on the site are checked as in
		// hasRight.
		return AuthServer.hasRight(m_oLoginUser, _oSiteOrChannel, 64);
	}

	/**
	 * 写出单个对象的HTML，用于权限设置页面的输出。
	 */
	private void writeBaseChannelHTMLOfRightSet(BaseChannel host)
			throws Exception {
		// canSetRight stays true unless all four conditions hold and the viewer lacks right 7 on a
		// site (type 103) or right 55 on any other object.
		boolean canSetRight = true;
		// 通过权限分级管理的配置文件配置管理员和安全保密员的三权分立权限设置
		String isStartSeparate = ConfigServer.getServer().getInitProperty(
				"SEPARATION_OF_THREE_POWERS");
		if (!"true".equalsIgnoreCase(isStartSeparate)
				&& !m_oLoginUser.isSecurityAdmin() // 当前用户不是安全保密员
				&& !m_bInRightSetPage // 当前不是权限设置页面
				&& m_oViewer == m_oLoginUser) { // 查看者即当前用户
			// 按站点或栏目判断是否可以设置权限
			if (host.getWCMType() == 103) {
				if (!AuthServer.hasRight(m_oViewer, host, 7)) {
					canSetRight = false;
				}
			} else {
				if (!AuthServer.hasRight(m_oViewer, host, 55)) {
					canSetRight = false;
				}
			}
		}
		// 当有子对象时,hasChild属性为true
		List lChildren = host.getChildren(null);
		// hasChild reflects all children of the object, not only those the viewer may see.
		out.print("<span id=\"" + (host.isSite() ? "s" : "c") + "_"
				+ host.getId() + "\" desc=\""
				+ CMyString.transDisplay(host.getDispDesc()) + "\" "
				+ "hasChild=\"" + (lChildren != null && !lChildren.isEmpty())
				+ "\" " + "classPre =\"" + getClassPre(host) + "\""
				+ getExtraHTMLAttribute(host) + getExtraAttrOfA(host)
				+ "canSetRight = \"" + (canSetRight) + "\""
				+ getRightIdAttribute(host) + "></span>");;
	}

	/** 增加一个属性RightId,以表明是否已经设置了该类型的权限。 */
	private String getRightIdAttribute(BaseChannel host) throws Exception {
		// Looks up an existing right record for the operator taken from the request; without an
		// OperatorId, both the type and the id are 0.
		int _nObjType = host.isSite() ? 103 : 101;
		int _nObjId = host.getId();
		Right right = Right.findBy(_nObjType, _nObjId, m_nOperatorType,
				m_nOperatorId);
		if (right != null) {
			return " RightId='" + right.getId() + "'";
		}
		return "";
	}

	/** 获得一个栏目的子栏目 */
	private List getChildren(BaseChannel _parentChannel, int _nRightIndex)
			throws WCMException {
		// A null parent throws error code 10.
		if (_parentChannel == null) {
			throw new WCMException(10,
					I18NMessage.get(TreeCreator.class,
							"TreeCreator.label22","频道为空，无法获得其子频道！"));
		}
		List listChildren = _parentChannel.getChildren(null); // 临时childrens
		// With a null host, hasSuperRight is true only for administrator roles and users and, with
		// separation on, for security admins on the right-setting page. Those viewers get every
		// child unfiltered.
		if (hasSuperRight(null, m_oViewer)) {
			return listChildren;
		}
		// 对于一般用户，需要判断子栏目列表及自身是否拥有权限
		for (int i = listChildren.size() - 1; i >= 0; i--) {
			BaseChannel currObj = (BaseChannel) listChildren.get(i);
			if (currObj == null || !hasRight(currObj, _nRightIndex)) {
				listChildren.remove(i);
			}
		}
		return listChildren;
	}

	/** 写出一个路径的HTML */
	private void writeLevelHTMLOfAPath(int _nParentLevel) throws Exception {
		// An index past the end of the path stops the call. Only entry 0 is handled here; for the
		// root its id is a site type, and for the other types it is an object id.
		if (_nParentLevel >= m_pObjectTypes.length) {
			return;
		}
		switch (m_pObjectTypes[_nParentLevel]) {
		case 1: // root
			WebSites sites = getWebSites(m_pObjectIds[_nParentLevel]);
			writeHTMLFromObjects(sites, true, _nParentLevel + 1);
			break;
		case 101: // 栏目
			Channel channel = Channel.findById(m_pObjectIds[_nParentLevel]);
			writeHTMLFromObjects(getChildren(channel, 64),
					true, _nParentLevel + 1);
			break;
		case 103: // 站点
			WebSite site = WebSite.findById(m_pObjectIds[_nParentLevel]);
			List channels = getChildren(site, 64);
			writeHTMLFromObjects(channels, true, _nParentLevel + 1);
			break;
		}
	}

	/** 将参数infos拆分为ids和types */
	private void extractNodeInfo(String[] _pNodeIds) throws WCMException {
		m_pObjectTypes = new int[_pNodeIds.length];
		m_pObjectIds = new int[_pNodeIds.length];
		for (int i = 0; i < _pNodeIds.length; i++) {
			// Each entry must be a non-empty prefix, '_', and a number: "s_5" gives type 103 and
			// id 5, and "r_0" gives type 1 and id 0. A missing or leading underscore throws, and a
			// non-numeric id makes parseInt throw NumberFormatException.
			int nPos = _pNodeIds[i].indexOf('_');
			if (nPos <= 0) {
				throw new WCMException(I18NMessage.get(TreeCreator.class,
						"TreeCreator.label23","和约定的数据不一致！"));
			}
			m_pObjectIds[i] = Integer.parseInt(_pNodeIds[i].substring(nPos + 1));
			String sNodeType = _pNodeIds[i].substring(0, nPos);
			if (sNodeType.equalsIgnoreCase("r")) {
				m_pObjectTypes[i] = 1;
			} else if (sNodeType.equalsIgnoreCase("s")) {
				m_pObjectTypes[i] = 103;
			} else if (sNodeType.equalsIgnoreCase("c")) {
				m_pObjectTypes[i] = 101;
			} else {
				throw new WCMException(I18NMessage.get(TreeCreator.class,
						"TreeCreator.label24","不能识别的类型[")
						+ sNodeType + "]！");
			}
		}
	}

	/** 获得一些空格 */
	private String makeTabContent(int _nTabLevel) {
		// Three spaces per level; a level of zero or less gives an empty string.
		if (_nTabLevel <= 0) {
			return "";
		}
		StringBuffer sbResult = new StringBuffer(_nTabLevel & 0x0004);
		for (int i = 0; i < _nTabLevel; i++) {
			sbResult.append("   ");
		}
		return sbResult.toString();
	}

	/** 获得相关的站点类型 */
	private int[] getSiteTypesOfChannels(String _sChannelIds) throws Exception {
		// TODO 当前只用了第一个栏目
		return new int[] { getSiteTypeOfChannel(CMyString.splitToInt(
				_sChannelIds, ",")[0]) };
	}

	// 通过Sql获得相关的栏目的站点类型
	private static final String SQL_GET_SITETYPE = "select SiteType from WCMWebSite "
			+ "where exists(select WCMChannel.ChannelId from WCMChannel " +
			" where WCMChannel.ChannelId=? and WCMChannel.SiteId=WCMWebSite.SiteId)";

	/**
	 * 获得某栏目所在站点的类型。
	 */
	private int getSiteTypeOfChannel(int _nChannelId) throws Exception {
		// The single bind parameter is the channel id, and the query yields the SiteType of the
		// site that owns that channel.
		int nFirstLoadSiteType = DBManager.getDBManager().sqlExecuteIntQuery(
				SQL_GET_SITETYPE, new int[] { _nChannelId });
		return nFirstLoadSiteType;
	}

	/** 写出单个对象的HTML，用于查看操作者设置页面的输出，可按需输出所有下级栏目 */
	private void writeBaseChannelHTMLOfViewOperSet(BaseChannel host)
			throws Exception {
		boolean canSetRight = true;
		// 通过权限分级管理的配置文件配置管理员和安全保密员的三权分立权限设置
		String isStartSeparate = ConfigServer.getServer().getInitProperty(
				"SEPARATION_OF_THREE_POWERS");
		if (!"true".equalsIgnoreCase(isStartSeparate)
				&& !m_oLoginUser.isSecurityAdmin()
				&& !m_bInRightSetPage // 当前不是权限设置页面
				&& m_oViewer == m_oLoginUser) { // 查看者即当前用户
			// 按站点或栏目判断是否可以设置权限
			if (host.getWCMType() == 103) {
				if (!AuthServer.hasRight(m_oViewer, host, 7)) {
					canSetRight = false;
				}
			} else {
				if (!AuthServer.hasRight(m_oViewer, host, 55)) {
					canSetRight = false;
				}
			}
		}
		// 当有子对象时,hasChild属性为true
		List lChildren = host.getChildren(null);
		// 判断当前的成员是否能够查看和操作该对象
		ObjectMember objMember = oObjectMemberMgr.getObjectMember(
				m_nOperatorType, m_nOperatorId, host.getWCMType(), host.getId());
		// Without an object member record for the operator, the span reports visible and
		// doOperation as false and objectMemberId as 0.
		int nObjectMemberId = 0;
		boolean bVisible = false;
		boolean bDoOperation = false;
		if (objMember != null) {
			nObjectMemberId = objMember.getId();
			bVisible = objMember.isVisible();
			bDoOperation = objMember.isDoOperation();
		}

		out.print("<span id=\"" + (host.isSite() ? "s" : "c") + "_"
				+ host.getId() + "\" desc=\""
				+ CMyString.transDisplay(host.getDispDesc()) + "\" "
				+ "hasChild=\"" + (lChildren != null && !lChildren.isEmpty())
				+ "\" " + "classPre =\"" + getClassPre(host) + "\""
				+ getExtraHTMLAttribute(host) + getExtraAttrOfA(host)
				+ " canSetRight = \"" + (canSetRight) + "\""
				+ " visible = \"" + (bVisible) + "\""
				+ " doOperation = \"" + (bDoOperation) + "\""
				+ " objectMemberId = \"" + (nObjectMemberId) + "\""
				+ "></span>");
		// 不需要获得所有下级栏目时到此结束
		if (!m_bGetAllChildren) {
			// With GetAllChildren, the descendants the viewer may see under right 64 are written
			// depth first as sibling spans with no nesting markup; each parent's span comes before
			// its children's.
			return;
		}
		List channels = getChildren(host, 64);

		int nSize = channels.size();
		for (int i = 0; i < nSize; i++) {
			BaseChannel channel = (BaseChannel) channels.get(i);
			if (channel != null) {
				writeBaseChannelHTMLOfViewOperSet(channel);
			}
		}
	}

	/**
	 * A standalone entry point that only prints the current time in milliseconds; nothing in the
	 * tree-building code calls it.
	 */
	public static void main(String[] args) {
		System.out.println(System.currentTimeMillis());
	}
}
