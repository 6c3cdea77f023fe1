/*
 * Turns a classification tree into websites and nested channels, and ties each new channel to an
 * existing department group, its rights, a metadata view, templates and a review flow. createSites
 * makes one site for each direct child class whose name no site has yet, imports a template zip
 * into it, sets its templates and then builds channels from level 2. createChannels builds the
 * same kind of channel tree under a given host from level 1. createChildChannels creates one
 * channel per child class, resolves the group whose path matches the channel's ancestor names,
 * grants rights and recurses depth-first. Manager objects and the review flow are looked up once
 * and kept in static fields that every call shares.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.IDepartmentMgr;
import com.calbedor.cms.auth.domain.IObjectMemberMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowEmployMgr;
import com.calbedor.cms.process.definition.Flows;
import com.calbedor.components.common.publish.domain.template.TemplateCacheMgr;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.domain.template.TemplateImporter;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IClassInfoMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.publish.WCMPubStatusConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 用来将一个分类方案转换为站点和栏目。
 * 分类方案的子分类对应站点，下级分类对应栏目，栏目对应一个组织，
 * 将组织角色的权限分配到栏目里。
 */
public class ClassInfoToChannelHelper {
	private static Logger m_oLogger = Logger.getLogger(ClassInfoToChannelHelper.class);
	/**
	 * 组织角色的管理权限
	 */
	private static final long RIGHTVALUE_WITH_MGR = 540092153856L;
	/**
	 * 非叶子节点的权限
	 */
	private static final long RIGHTVALUE_ONLY_BROWER = 16384L;
	/**
	 * "信息录入"权限，所对应的位为：3221241856
	 */
	private static final long RIGHT_VALUE_WITH_ADDDOC = 3221241856L;

	/**
	 * Returns the id of a group whose name is the first parameter and whose parent group's name is
	 * the second; makeNewChannelName binds the channel name and the host's description.
	 */
	private static final String SQL_QUERY_GROUP_ID_BY_PATH = "select GroupId from WCMGroup a where GName=? and exists(" +
			"select 1 from WCMGroup b where b.GName=? and b.GroupId=a.ParentId)";
	/**
	 * These three managers are created on first use by the getters below and then reused by every
	 * later call.
	 */
	private static IMetaViewEmployerMgr m_oMetaViewEmployerMgr;
	private static IClassInfoMgr m_oClassInfoMgr;
	private static IObjectMemberMgr m_oObjectMemberMgr;
	
	private static IMetaViewEmployerMgr getMetaViewEmployerMgr(){
		if (m_oMetaViewEmployerMgr == null){
			m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
		}
		return m_oMetaViewEmployerMgr;
	}
	
	private static IClassInfoMgr getClassInfoMgr(){
		if (m_oClassInfoMgr == null){
			m_oClassInfoMgr = (IClassInfoMgr) DreamFactory.createObjectById("IClassInfoMgr");
		}
		return m_oClassInfoMgr;
	}
	
	private static IObjectMemberMgr getObjectMemberMgr(){
		if (m_oObjectMemberMgr == null){
			m_oObjectMemberMgr = (IObjectMemberMgr) DreamFactory.createObjectById("IObjectMemberMgr");
		}
		return m_oObjectMemberMgr;
	}
	
	/**
	 * 根据分类方案生成站点。
	 * 
	 * @param _oParentClassInfo 用来创建栏目的分类方案
	 * @param _oView 分类方案对应的元数据视图
	 * @param _nMaxLevel 创建栏目的最大级次
	 * @param _sRootDomain 发布站点的根域名
	 * @throws WCMException
	 */
	public static void createSites(ClassInfo _oParentClassInfo, MetaView _oView, int _nMaxLevel,
			String _sRootDomain) throws WCMException{
		// Fails before any query, so nothing is created when the class is missing.
		if (_oParentClassInfo == null){
			throw new WCMException(I18NMessage.get(ClassInfoToChannelHelper.class,"ClassInfoToChannelHelper.label1", "没有指定对应的分类"));
		}
		User currUser = ContextHelper.getLoginUser();
		IClassInfoMgr oClassInfoMgr = getClassInfoMgr();
		ClassInfos oChildren = oClassInfoMgr.queryChildren(currUser, _oParentClassInfo, null);
		// Walks the children from last to first; null entries are skipped.
		for (int i = oChildren.size() -1; i >= 0; i --){
			ClassInfo child = (ClassInfo) oChildren.getAt(i);
			if (child == null){
				continue;
			}
			// Sites are matched by exact name, so a child whose site already exists is skipped
			// entirely and gets no channels.
			WebSite currSite = findSiteByName(child.getName());
			if (currSite == null){
				currSite = newSite(currUser, child.getName(), _sRootDomain);
				
				// 导入配置好的模板文件
				importTemplates(currSite);
				
				// 设置模板信息
				setDefaultOulineTemplate(currSite, "publicInformationSiteHome");
				// Templates are looked up by name under the site root, so these setters only take
				// effect for names found in the zip imported just above.
				setOtherOulineTemplates(currSite, new String[] {"navigationHomePage"});
				setDetailTemplate(currSite, "detail");
				
				// Starts at level 2, counting the site as level 1. With _nMaxLevel 3, the site's
				// children are level 2, their children level 3, and nothing deeper is built.
				createChildChannels(child, currSite, _oView, _nMaxLevel, 2);
			}
		}
	}

	/**
	 * 根据指定的分类方案创建相应的栏目。
	 * <p>
	 * 栏目对应分类方案的叶子节点。
	 * 栏目对应的组织将会被授予栏目的特别管理权限。
	 * 
	 * @param _oParentClassInfo 用来创建栏目的分类方案（当前添加权限分类字段对应的分类节点）
	 * @param _host 栏目所属的站点或者栏目
	 * @param _oView 分类方案对应的元数据视图
	 * @param _nMaxLevel 创建栏目的最大级次
	 */
	public static void createChannels(ClassInfo _oParentClassInfo, BaseChannel _host, MetaView _oView, int _nMaxLevel) throws WCMException{
		// Both arguments are required, because the host supplies the site id and the parent for
		// every new channel.
		if (_oParentClassInfo == null || _host == null){
			throw new WCMException(I18NMessage.get(ClassInfoToChannelHelper.class,"ClassInfoToChannelHelper.label5", "没有指定对应的分类或者栏目的Host"));
		}
		
		// Starts at level 1, so the channels directly under the host are level 1 and only their
		// children, at level 2, get the navigationHomePage outline.
		createChildChannels(_oParentClassInfo, _host, _oView, _nMaxLevel, 1);
	}
	
	/**
	 * 根据分类方案迭代创建相应的栏目。
	 * <p>
	 * 注意：非叶子栏目会被添加为对应负责人用户的可见对象。 
	 * @param _oParentClassInfo 用来创建栏目的分类方案
	 * @param _host 栏目所属的站点或者栏目
	 * @param _oView 分类方案对应的元数据视图
	 * @param _nMaxLevel 创建栏目的最大级次
	 * @param _nLevel 当前创建栏目的级次
	 */
	private static void createChildChannels(ClassInfo _oParentClassInfo, BaseChannel _host, MetaView _oView, int _nMaxLevel, int _nLevel) throws WCMException{
		// A _nMaxLevel of 0 or less means no depth limit, and recursion then ends only at classes
		// without children. Example: with _nMaxLevel 2, a call at level 3 returns at once.
		if (_nMaxLevel > 0 && _nLevel > _nMaxLevel){
			return ;
		}
		User currUser = ContextHelper.getLoginUser();
		IClassInfoMgr oClassInfoMgr = getClassInfoMgr();
		ClassInfos oChildren = oClassInfoMgr.queryChildren(currUser, _oParentClassInfo, null);
		int nSize = oChildren.size();
		for (int i = 0; i < nSize; i ++){
			ClassInfo childClassInfo = (ClassInfo) oChildren.getAt(i);
			if (childClassInfo == null){
				continue;
			}
			boolean bIsLeafChannel = false;
			// A channel counts as a leaf when its class is a leaf or, with a positive _nMaxLevel,
			// when the next level would pass the maximum. With _nMaxLevel 0 or below only leaf
			// classes give leaf channels.
			if (childClassInfo.isLeaf() || (_nMaxLevel > 0 && (_nLevel + 1) > _nMaxLevel)){
				bIsLeafChannel = true;
			}
			String sChnlName = childClassInfo.getName();
			// The class code becomes the channel's data path. newChannel may rename the channel if
			// the name is already used in the site.
			Channel oChannel = newChannel(_host, sChnlName, sChnlName, childClassInfo.getCode(), currUser);
			// The channel is already saved at this point. If no group matches its path, a
			// WCMException stops this loop and every enclosing one. The path uses the channel's
			// saved name, which may carry a suffix added by makeNewChannelName.
			Group currGroup = convertToGroup(oChannel, _host);
			long lRightValue = bIsLeafChannel ? RIGHT_VALUE_WITH_ADDDOC: RIGHTVALUE_ONLY_BROWER;
			// 对于非叶子节点，需要添加负责人到栏目的可见列表
			if (bIsLeafChannel){
				// Only leaf channels give their own group a right; it carries the add-document
				// value.
				saveRightValue(currUser, currGroup, oChannel, lRightValue);
			}
			else{
				// The non-leaf branch expects a user named channel name plus "_负责人"; if none
				// exists, no visible entry is added.
				String sGroupAdmin = sChnlName + "_负责人";
				User user = User.findByName(sGroupAdmin);
				if (user != null){
					// The visible entry is added on behalf of the logged-in user.
					IObjectMemberMgr oObjectMemberMgr = getObjectMemberMgr();
					oObjectMemberMgr.addVisible(currUser, user.getWCMType(), user.getId(), oChannel.getWCMType(), oChannel.getId());
				}
			}
			// 保存组织角色的管理权限
			lRightValue = RIGHTVALUE_WITH_MGR;
			// The manager role is found through the group's path. When no role matches,
			// saveRightValue returns null and no right is stored.
			Role role = findRoleByName(currGroup);
			saveRightValue(currUser, role, oChannel, lRightValue);
			
			getMetaViewEmployerMgr().setEmployer(currUser, oChannel, _oView);// 创建关系
			
			// Level-2 channels get navigationHomePage and every other level gets
			// interimGeneralOutline; if the name is not found under the site root, nothing is set.
			setDefaultOulineTemplate(oChannel, 
					_nLevel == 2 
					? "navigationHomePage" : "interimGeneralOutline");
			setDetailTemplate(oChannel, "detail");

			// findFlow returns an empty Flow when no flow has the configured name; the id check
			// then leaves the channel without a flow.
			Flow flow = findFlow();
			if(flow.getId() > 0){
				FlowEmployMgr flowEmployMgr = (FlowEmployMgr) DreamFactory.createObjectById("FlowEmployMgr");
				flowEmployMgr.setFlow(oChannel, flow.getId());
			}
			
			// Recurses depth-first, so the whole subtree of this channel is built before its next
			// sibling.
			createChildChannels(childClassInfo, oChannel, _oView, _nMaxLevel, _nLevel + 1);
		}
	}
	/**
	 * 根据名称，查找对应的角色。
	 * @param _currGroup
	 * @return
	 * @throws WCMException
	 */
	private static Role findRoleByName(Group _currGroup) throws WCMException{
		// Ancestor names are prefixed while the ancestor still has a parent, so the top group is
		// left out. Example: root > A > B, current group B: "B_" + suffix, then A gives "A_B_" +
		// suffix, and the root stops the loop.
		String sRoleName = _currGroup.getName() + "_" + ClassInfoToGroupCreator.ROLENAME_SFX_MGR;
		Group parentGroup = _currGroup.getParent();
		while (parentGroup != null && parentGroup.getParentId() > 0){
			sRoleName = parentGroup.getName() + "_" + sRoleName;
			parentGroup = parentGroup.getParent();
		}
		WCMFilter filterByRoleName = new WCMFilter("", "RoleName=?","");
		filterByRoleName.addSearchValues(sRoleName);
		Roles roles = Roles.openWCMObjs(null,filterByRoleName);
		// The first role with that exact name is used; if there is none, null is returned.
		if (roles.isEmpty()){
			return null;
		}
		return (Role) roles.getAt(0);
	}
	
	/**
	 * 保存授予的权限。
	 * 
	 * @param _currUser 保存权限的用户
	 * @param _operator 权限的授予对象(组织或角色)
	 * @param _oChannel 栏目对象
	 * @param _lRightValue 权限值
	 * 
	 * @return 新生成的权限对象，为<code>null</code>，代表没有权限的授予对象。
	 * @throws WCMException
	 */
	@SuppressWarnings("unchecked")
	private static Right saveRightValue(User _currUser, CMSObj _operator, Channel _oChannel, long _lRightValue) throws WCMException{
		// A null operator is a normal case here (no role found), not an error.
		if (_operator == null){
			return null;
		}
		Right right = new Right();
		right.setOperator(_operator);
		right.setObject(_oChannel);
		right.setValue(_lRightValue);
		right.save(_currUser);
		return right;
	}
	
	/**
	 * 新建一个栏目
	 * 
	 * @param _oHost
	 * @param _sChnlName
	 * @param _sDisplayName
	 * @param _sDataPath
	 * @param _oCrUser
	 * @return 栏目对象
	 * @throws WCMException
	 */
	@SuppressWarnings("unchecked")
	private static Channel newChannel(BaseChannel _oHost, String _sChnlName, String _sDisplayName, String _sDataPath, User _oCrUser) throws WCMException{
		int nSiteId = _oHost.getSiteId();
		// Name clashes are checked across the whole site, not only under the host.
		Channel currChannel = Channel.findByName(nSiteId, _sChnlName);
		if (currChannel != null){
			// The renamed channel goes through the same check again, so renaming repeats until a
			// free name is found. Example: "News" is taken and the query finds no group, so
			// "News_1" is tried next.
			_sChnlName = makeNewChannelName(_oHost, _sChnlName);
			return newChannel(_oHost, _sChnlName, _sDisplayName, _sDataPath, _oCrUser);
		}
		currChannel = Channel.createNewInstance();
		currChannel.setSite(nSiteId);
		// Channels created directly under a site get parent 0; nested channels take the host
		// channel's id.
		if (_oHost.isSite()){
			currChannel.setParent(0);
		}
		else{
			currChannel.setParent(_oHost.getId());
		}
		currChannel.setName(_sChnlName);
		currChannel.setDesc(_sDisplayName);
		// The property is set only when the new instance has none.
		if (currChannel.getChnlProperty() <= 0){
			currChannel.setChnlProperty(4);
		}
		currChannel.setCrUser(_oCrUser);
		// The channel is saved before the data path is chosen because the automatic path needs its
		// id. Example: id 57 with an empty code gives "auto57".
		currChannel.save(_oCrUser);
		String sDataPath = null;
		if (CMyString.isEmpty(_sDataPath)){
			sDataPath = "auto" + currChannel.getId();
		}
		else{
			sDataPath = _sDataPath;
		}
		
		FolderPublishConfig publishConfig = FolderPublishConfig.createNewInstance();
		// The publish configuration is tied to the new channel by its id and stores the chosen
		// data path.
		publishConfig.setFolder(101, currChannel.getId());
		publishConfig.setDataPath(sDataPath);
		publishConfig.save(_oCrUser);
		return currChannel;
	}
	
	private static String makeNewChannelName(BaseChannel _host, String _chnlName) throws WCMException{
		// 需要在_host下
		ArrayList arParameters = new ArrayList();
		arParameters.add(_chnlName);
		arParameters.add(_host.getDesc());
		// A result of 0 is treated as no matching group.
		int nGroupId = DBManager.getDBManager().sqlExecuteQuery(SQL_QUERY_GROUP_ID_BY_PATH, arParameters, 0);
		if (nGroupId == 0){
			return _chnlName + "_1";
		}
		// No separator is added here: a group id of 42 gives "News42", while a miss gives
		// "News_1".
		return _chnlName + nGroupId;		
		
	}
	
	@SuppressWarnings("unchecked")
	private static WebSite newSite(User _oCrUser, String _sSiteName, String _sRootDomain) throws WCMException{
		WebSite currSite = WebSite.createNewInstance();
		currSite.setType(4);
		currSite.setName(_sSiteName);
		currSite.setDesc(_sSiteName);
		currSite.setParent(0);
		currSite.setCrUser(_oCrUser);
		// The site is saved first because its id is part of the data path and the root domain
		// below.
		currSite.save(_oCrUser);
		
		String sDataPath = "root" + currSite.getId();
		// setStrEndWith puts exactly one slash before the path. Example: domain "d" and site id 12
		// give data path "root12" and root domain "d/root12/".
		String sRootDomain = CMyString.setStrEndWith(_sRootDomain, '/') + sDataPath + '/';
		
		FolderPublishConfig publishConfig = FolderPublishConfig.createNewInstance();
		publishConfig.setFolder(103, currSite.getId());
		publishConfig.setDataPath(sDataPath);
		publishConfig.setSiteLanguage(8);
		publishConfig.setPageEncoding("utf-8");
		publishConfig.setRootDomain(sRootDomain);
		publishConfig.save(_oCrUser);
		
		// Sets which statuses may be published for this site and the status documents take after
		// being modified.
		WCMPubStatusConfig aConfig = WCMPubStatusConfig.createNewInstance();
		aConfig.setFolderType(currSite);
		aConfig.setStatusesCanDoPub("1,2,16,10");
		aConfig.setStatusIdAfterModify(16);
		aConfig.save(_oCrUser);
		
		return currSite;
	}
	
	@SuppressWarnings("unchecked")
	private static WebSite findSiteByName(String _sSiteName) throws WCMException{
		WCMFilter filterBySiteName = new WCMFilter("","SiteName=?","");
		filterBySiteName.addSearchValues(_sSiteName);
		// The first site with that exact name is returned, or null when none exists.
		WebSites sites = WebSites.openWCMObjs(null,filterBySiteName);
		if (sites.isEmpty()){
			return null;
		}
		return (WebSite) sites.getAt(0);
	}
	
	private static Group convertToGroup(Channel _currChannel, BaseChannel _host) throws WCMException{
		// Holds the channel plus all its ancestor names. Unused slots stay null and are skipped
		// below.
		int nDepth = 2;
		// Counts the host's ancestors. Example: channel C under channel B under site S gives
		// nDepth 3 and the path [C, B, S].
		for (BaseChannel oHost = _host.getHost(); oHost != null; oHost = oHost.getHost()){
			nDepth ++;
		}
		String[] pChannelPath = new String[nDepth];// 栏目的节点路径名称
		pChannelPath[0] = _currChannel.getName();
		pChannelPath[1] = _host.getName();
		_host = _host.getHost();
		int nPathIndex = 2;
		while (_host != null){
			pChannelPath[nPathIndex ++] = _host.getName();
			_host = _host.getHost();
		}
		IDepartmentMgr departmentMgr = (IDepartmentMgr) DreamFactory.createObjectById("IDepartmentMgr");
		// The lookup starts at the root department group, so the outermost name on the path must
		// be a group directly beneath it.
		int nParentGroupId = departmentMgr.getRootDepartmentGroup().getId();
		String sChannelName ;
		// Walks the path from outermost to innermost, finding each name among the children of the
		// previous group. Example: [C, B, S] finds S under the root, then B under S, then C under
		// B, and returns C's group.
		for (int j = pChannelPath.length -1; j >= 0; j --){
			sChannelName = pChannelPath[j];
			if (sChannelName == null){
				continue;
			}
			WCMFilter filter = new WCMFilter("","ParentId=? and GName=?","");
			filter.addSearchValues(nParentGroupId);
			filter.addSearchValues(sChannelName);
			filter.setMaxRowNumber(1);
			Groups groups = Groups.openWCMObjs(null, filter);
			if (groups.isEmpty()){
				// The message names the missing group and the parent id it was searched under.
				throw new WCMException(I18NMessage.get(ClassInfoToChannelHelper.class,"ClassInfoToChannelHelper.label7", "对应不上组织[Name=") + sChannelName + ",ParentId=" + nParentGroupId + "]");
			}
			nParentGroupId = groups.getIdAt(0);
			// 返回指定的Group
			if (j == 0){
				return (Group)groups.getAt(0);
			}
		}
		return null;
	}
	
	private static void importTemplates(WebSite _currSite) throws WCMException{
		// Builds the folder path from WCM_PATH with a trailing separator, then
		// APP_PATH_NAME_4GOVINFO (default WCMV6), then gkml and data.
		String sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);
		String sGovDataPath = sWCMPath + 
				ConfigServer.getServer().getSysConfigValue("APP_PATH_NAME_4GOVINFO", "WCMV6") + File.separatorChar + "gkml" + File.separatorChar + "data" + File.separator;
		String sImportFile = sGovDataPath + "templates.zip";
		// 拷贝出一个临时文件
		try{
			String sSrcFile = sImportFile;
			// The importer is given a copy at templates_temp.zip, and each call copies again to
			// that same path.
			sImportFile = sGovDataPath + "templates_temp.zip";
			CMyFile.copyFile(sSrcFile, sImportFile);
		}
		catch(Exception e){
			// A failed copy aborts before anything is imported into the site.
			throw new WCMException(I18NMessage.get(ClassInfoToChannelHelper.class,"ClassInfoToChannelHelper.label8", "拷贝文件失败"), e);
		}

		TemplateImporter importer = new TemplateImporter();
	    IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(_currSite);
		// The templates are imported into the site's publish folder, which the template setters
		// then search by name.
		importer.importFromZip(folder, sImportFile, 1, 1, null);
	}
	
	private static void setDefaultOulineTemplate(BaseChannel _oSiteOrChannel, String _sTemplateName) throws WCMException{
		IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(_oSiteOrChannel);
		TemplateCacheMgr templateCacheMgr = (TemplateCacheMgr) DreamFactory.createObjectById("TemplateCacheMgr");
		// The search is by name under the folder's root; a missing template leaves the current
		// setting unchanged.
		Template template = templateCacheMgr.lookupByName(folder.getRoot(), _sTemplateName);
		if (template != null){
		    TemplateEmployMgr oEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
		    oEmployMgr.setDefaultOutline(folder, template.getId());
		}
	}
	
	private static void setOtherOulineTemplates(BaseChannel _oSiteOrChannel, String[] _pTemplateName) throws WCMException{
		IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(_oSiteOrChannel);
		TemplateCacheMgr templateCacheMgr = (TemplateCacheMgr) DreamFactory.createObjectById("TemplateCacheMgr");

		// Collects the ids of the templates that were found, comma-separated. Example: ids 5 and 9
		// give "5,9," and the trimmed result "5,9". Names that are not found are skipped.
		StringBuffer sbTemplateIds = new StringBuffer();
		for (int i = 0 ; i < _pTemplateName.length; i ++){
			Template template = templateCacheMgr.lookupByName(folder.getRoot(), _pTemplateName[i]);
			if (template != null){
				sbTemplateIds.append(template.getId());
				sbTemplateIds.append(",");
			}
		}
		if (sbTemplateIds.length() > 0){
			sbTemplateIds.setLength(sbTemplateIds.length() - 1);
		    TemplateEmployMgr oEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
		    // This setter runs as the system user, while the other template setters pass no user.
		    oEmployMgr.setOtherOutlines(User.getSystem(), folder, sbTemplateIds.toString());
		}
	}
	
	private static void setDetailTemplate(BaseChannel _oSiteOrChannel, String _sTemplateName) throws WCMException{
		IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(_oSiteOrChannel);
		TemplateCacheMgr templateCacheMgr = (TemplateCacheMgr) DreamFactory.createObjectById("TemplateCacheMgr");
		// Same lookup as the default outline; a missing template leaves the detail setting
		// unchanged.
		Template template = templateCacheMgr.lookupByName(folder.getRoot(), _sTemplateName);
		if (template != null){
		    TemplateEmployMgr oEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
		    oEmployMgr.setDetailTemplate(folder, template.getId(), false);
		}
	}
	
	/**
	 * Holds the flow that findFlow finds first, or the empty placeholder it creates, for the
	 * lifetime of the class.
	 */
	private static Flow s_oFlow = null;
	
	private static Flow findFlow() throws WCMException{
		// Once set, even to the empty placeholder, the flow is never queried again.
		if (s_oFlow == null){
			WCMFilter filter = new WCMFilter("", "FlowName=?", "");
			// The flow name comes from the message key, with the built-in text as its default.
			filter.addSearchValues(I18NMessage.get(ClassInfoToChannelHelper.class,"ClassInfoToChannelHelper.label9", "信息公开审核流程"));
			Flows flows = Flows.openWCMObjs(null, filter);
			if (flows.isEmpty()){
				s_oFlow = new Flow();
			}
			else{
				s_oFlow = (Flow)flows.getAt(0);
			}
		}
		return s_oFlow;
	}
}
