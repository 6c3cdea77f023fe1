/*
 * Builds web sites and nested channels from a tree of classification entries, and wires each new
 * channel to a permission group, rights, a metadata view, templates and a workflow. createSites
 * turns each child of the root class into a site, imports templates into it and then runs
 * createChildChannels from depth 2. createChannels starts the same recursion at depth 1 under an
 * existing host. Each channel finds its group through convertToGroup, which needs the group tree
 * built by ClassInfoToGroupCreator to carry the same names along the same path, and finds its role
 * by the naming rule that creator uses. The manager objects and the review flow are cached in
 * static fields that all calls share.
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
 * All members are static, so there is no instance state; only the cached managers and the cached
 * flow persist between calls.
 */
public class ClassInfoToChannelHelper {

	private static Logger m_oLogger = Logger.getLogger(ClassInfoToChannelHelper.class);
	
	/**
	 * 设置了管理权(GK中的“信息发布与维护”)的常量值
	 */
	private final static long RIGHTVALUE_WITH_MGR = 540092153856L;

	/**
	 * 仅设置浏览权(GK中的“查看”)的常量值
	 */
	private final static long RIGHTVALUE_ONLY_BROWER = 16384L;
	
	/**
	 * 设置了“录入”(GK中的)“信息发布权”权限的常量值
	 */
	private final static long RIGHT_VALUE_WITH_ADDDOC = 3221241856L;
	
	/**
	 * 查询用户组id的语句
	 */
	private final static String SQL_QUERY_GROUP_ID_BY_PATH = 
			"select GroupId from WCMGroup a where GName=? and exists(" +
			"select 1 from WCMGroup b where b.GName=? and b.GroupId=a.ParentId)";
	
	/**
	 * Filled lazily by the getters below on first use and reused by every later call.
	 */
	private static IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;
	private static IClassInfoMgr m_oClassInfoMgr = null;
	private static IObjectMemberMgr m_oObjectMemberMgr = null;
	
	private static IMetaViewEmployerMgr getMetaViewEmployerMgr(){
		if(m_oMetaViewEmployerMgr == null){
			m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
		}
		return m_oMetaViewEmployerMgr;
	}
	private static IClassInfoMgr getClassInfoMgr(){
		if(m_oClassInfoMgr == null){
			m_oClassInfoMgr = (IClassInfoMgr) DreamFactory.createObjectById("IClassInfoMgr");			
		}
		return m_oClassInfoMgr;
	}
	private static IObjectMemberMgr getObjectMemberMgr(){
		if(m_oObjectMemberMgr == null){
			m_oObjectMemberMgr = (IObjectMemberMgr) DreamFactory.createObjectById("IObjectMemberMgr");
		}
		return m_oObjectMemberMgr;
	}
	
	
	/**
	 * 根据分类构造对应的网站
	 * @param oRootClass
	 * @param oMetaView
	 * @param nDepth 生成栏目的深度（0-全部）
	 * @param sBaseDomain 网站默认路径的根路径（可以为空）
	 * @throws WCMException 
	 * 
	 */
	public static void createSites(ClassInfo oRootClass, MetaView oMetaView, 
			int nDepth, String sBaseDomain) throws WCMException {
		if(oRootClass == null){
			throw new WCMException(I18NMessage.get(ClassInfoToChannelHelper.class, "ClassInfoToChannelHelper.label1", "没有指定对应的分类"));
		}
		
		User oCurUser = ContextHelper.getLoginUser();
		ClassInfos oChildClasses = getClassInfoMgr().queryChildren(oCurUser, oRootClass, null);
		// Walks from last to first, so sites are created in the reverse of the order queryChildren
		// returns.
		for(int i=oChildClasses.size()-1; i>=0; i--){
			ClassInfo oClass = (ClassInfo) oChildClasses.getAt(i);
			if(oClass == null) continue;
			
			// A class whose name already matches a site is skipped together with its whole channel
			// subtree, so a repeated run only adds sites for new classes.
			WebSite oWebSite = findSiteByName(oClass.getName());
			if(oWebSite != null) continue;
			
			// The site is saved before the template steps because those steps resolve templates by
			// name at the site root; templates are only there after importTemplates, and a name
			// the import did not supply is skipped silently.
			oWebSite = newSite(oCurUser, oClass.getName(), sBaseDomain);
			importTemplates(oWebSite);
			setDefaultOulineTemplate(oWebSite, "publicInformationSiteHome"); //内容
			setOtherOulineTemplates(oWebSite, new String[]{"navigationHomePage"});	//其他
			setDetailTemplate(oWebSite, "detail");
			
			// The site counts as level 1. For example, nDepth 2 creates one channel level, because
			// the recursion at level 3 returns at once; nDepth 1 creates no channels; nDepth 0
			// creates the full tree.
			createChildChannels(oClass, oWebSite, oMetaView, nDepth, 2);
		}
	}

	/**
	 * 根据分类构造对应的栏目
	 * @param oRootClass
	 * @param oRootChannel
	 * @param oMetaView
	 * @param nDepth 生成栏目的深度（0-全部）
	 * @throws WCMException 
	 * 
	 */
	public static void createChannels(ClassInfo oRootClass, BaseChannel oRootChannel, 
			MetaView oMetaView, int nDepth) throws WCMException {
		if(oRootClass == null || oRootChannel == null){
			throw new WCMException(I18NMessage.get(ClassInfoToChannelHelper.class, "ClassInfoToChannelHelper.label5", "没有指定对应的分类或者栏目的Host"));
		}
		
		// Starting at level 1 means first-level channels get the interimGeneralOutline template
		// and second-level channels get navigationHomePage, which differs from the site path.
		createChildChannels(oRootClass, oRootChannel, oMetaView, nDepth, 1);
		
	}
	/**
	 * Creates one channel per child class and then recurses depth-first, so each subtree is
	 * finished before the next sibling. A positive nDepth caps the level and zero or less means no
	 * cap; a missing group throws and leaves the channels saved so far in place.
	 */
	private static void createChildChannels(ClassInfo oRootClass, BaseChannel oRootChannel, MetaView oMetaView,
			int nDepth, int nCurDepth ) throws WCMException {
		// Example: with nDepth 3, the call at level 4 returns. With nDepth 0, this never returns,
		// and the recursion ends only at classes that have no children.
		if(nDepth > 0 && nCurDepth > nDepth){
			return;
		}
		User oCurUser = ContextHelper.getLoginUser();
		ClassInfos oChildClasses = getClassInfoMgr().queryChildren(oCurUser, oRootClass, null);
		int nCount = oChildClasses.size();
		for(int i=0; i<nCount; i++){
			ClassInfo oClass = (ClassInfo) oChildClasses.getAt(i);
			if(oClass == null) continue;
			
			// A class counts as a leaf if it has no children or, with a positive nDepth, if the
			// next level would pass nDepth. With nDepth 0 or below only leaf classes count.
			boolean bIsLeaf = oClass.isLeaf() || (nDepth > 0 && (nCurDepth + 1) > nDepth); //判断本栏目含不含下级栏目
			
			String sName = oClass.getName();
			// The class code becomes the publish directory; newChannel may give the channel a
			// changed name if the name is taken in the site.
			Channel oChnl = newChannel(oRootChannel, sName, sName, oClass.getCode(), oCurUser);
			// Looks up the group by the saved channel's name and its host chain, and throws if any
			// name on that path has no group.
			Group oGroup = convertToGroup(oChnl, oRootChannel);	//定位对应栏目的权限组
			long lRightValue = bIsLeaf ? RIGHT_VALUE_WITH_ADDDOC : RIGHTVALUE_ONLY_BROWER;
			//1.为权限组设置权限值
			if(bIsLeaf){
				//对于最底层的细则栏目，为其设置“录入”权限
				saveRightValue(oCurUser, oGroup, oChnl, lRightValue);
			}else{
				//对于非底层的分类栏目，为了保持栏目结构，需要为其设置“管理”权限的继承；而该用户的查找规则如中文端“——负责人”
				User oManager = User.findByName(sName + "_负责人");
				// findByName may return null when no "<name>_负责人" user exists. That user is
				// created by ClassInfoToGroupCreator; without it no visible entry is added.
				if(oManager != null)
					getObjectMemberMgr().addVisible(oCurUser, oManager.getWCMType(), oManager.getId(), 
						oChnl.getWCMType(), oChnl.getId());
			}
			//2.为角色设置权限值
			saveRightValue(oCurUser, findRoleByName(oGroup), oChnl, RIGHTVALUE_WITH_MGR);
			//3.为本栏目添加元数据关联
			getMetaViewEmployerMgr().setEmployer(oCurUser, oChnl, oMetaView);
			//4.设置模板
			setDefaultOulineTemplate(oChnl, nCurDepth == 2 ? "navigationHomePage" : "interimGeneralOutline");
			// Detail and outline templates are resolved in the templates of the site root, not of
			// the channel itself.
			setDetailTemplate(oChnl, "detail");
			//5.设置工作流
			Flow oFlow = findFlow();
			// When no flow with the configured name exists, findFlow returns a Flow with no id
			// greater than zero, so no workflow is bound.
			if(oFlow.getId() > 0){
				((FlowEmployMgr) DreamFactory.createObjectById("FlowEmployMgr")).setFlow(oChnl, oFlow.getId());
			}
			//递归调用，直到生成出全部的栏目结构
			createChildChannels(oClass, oChnl, oMetaView, nDepth, nCurDepth + 1);
		}
	}
	
	/**
	 * <对应GK中的>
	 * sName   信息发布与维护
	 * sName_信息管理员    撰写
	 * @param pGroup
	 * @return
	 */
	private static Role findRoleByName(Group pGroup) 
			throws WCMException {
		// Example for groups Root (ParentId 0) > A > B: the name starts as "B_" plus the suffix,
		// then becomes "A_B_" plus the suffix, and Root is left out because its ParentId is 0.
		// createMgrRoleOnGroup builds names the same way.
		String sRoleName = pGroup.getName() + "_" + ClassInfoToGroupCreator.ROLENAME_SFX_MGR;	//部门管理者{根角色}
		Group pParent = pGroup.getParent();
		while(pParent != null && pParent.getParentId() > 0){
			sRoleName = pParent.getName() + "_" + sRoleName;
			pParent = pParent.getParent();
		}
		WCMFilter ofilter = new WCMFilter("", "RoleName=?", "");
		ofilter.addSearchValues(sRoleName);
		Roles oRoles = Roles.openWCMObjs(null, ofilter);
		// With no matching role the caller gets null, and saveRightValue then saves nothing for
		// the role.
		if(oRoles.isEmpty()) return null;
		
		return (Role) oRoles.getAt(0);
	}

	private static Right saveRightValue(User oCurUser, CMSObj oOperator,
			Channel oChnl, long lRightValue) throws WCMException {
		// A null operator, such as a role that was not found, skips the right and returns null.
		if(oOperator == null) return null;
		//为操作者设置权限
		Right oRight = new Right();
		oRight.setOperator(oOperator);
		oRight.setObject(oChnl);
		oRight.setValue(lRightValue);
		oRight.save(oCurUser);
		return oRight;
	}

	/**
	 * 新建一个栏目
	 * @param oHost
	 * @param sName 栏目名称
	 * @param sDesc 栏目描述
	 * @param sDirName 发布目录（为空时自动生成）
	 * @param oCurUser
	 * @return
	 * @throws WCMException 
	 */
	private static Channel newChannel(BaseChannel oHost, String sName, String sDesc, String sDirName, User oCurUser) throws WCMException {
		// A name only collides within the host's site, because the search is scoped by site id.
		int nSiteId = oHost.getSiteId();
		//1.查找本名字的对象是否已经存在（只匹配名字）
		Channel oChnl = Channel.findByName(nSiteId, sName);
		// Renames and calls itself again, so the new name is checked for a collision before use.
		if(oChnl != null){
			//如果已经存在栏目叫“科技”，则为其起一个标识名为“科技_1”
			return newChannel(oHost, makeNewChannelName(oHost, sName), sDesc, sDirName, oCurUser);
		}
		
		//2.新建栏目
		oChnl = Channel.createNewInstance();
		oChnl.setSite(nSiteId);
		// A channel directly under a site has parent 0; otherwise the host channel's id is its
		// parent.
		if(oHost.isSite()){
			oChnl.setParent(0);
		}else{
			oChnl.setParent(oHost.getId());
		}
		
		oChnl.setName(sName);
		oChnl.setDesc(sDesc);
		if(oChnl.getChnlProperty() <= 0){
			oChnl.setChnlProperty(4);
		}
		oChnl.setCrUser(oCurUser);
		// The channel is saved first because its id is needed both for the publish config and for
		// the generated directory name.
		oChnl.save(oCurUser);
		
		//3.为栏目设置发布路径
		String sHTMLPath = null;
		// An empty directory name becomes "auto" plus the channel id, for example "auto57" for id
		// 57.
		if(CMyString.isEmpty(sDirName)){
			sHTMLPath = "auto" + oChnl.getId();
		}else{
			sHTMLPath = sDirName;
		}
		FolderPublishConfig oPubCfg = FolderPublishConfig.createNewInstance();
		oPubCfg.setFolder(Channel.OBJ_TYPE, oChnl.getId());
		oPubCfg.setDataPath(sHTMLPath);	//设置发布目录
		oPubCfg.save(oCurUser);
		
		return oChnl;
	}

	/**
	 * 根据用户组的名字获取最新的名字
	 * @param oHost
	 * @param sName
	 * @return
	 */
	private static String makeNewChannelName(BaseChannel oHost, String sName) 
			throws WCMException {
		//需要在上级用户组中查找，根据GName判断
		//这里要求上级用户组的名字唯一，父组名相同而id不同时会导致出错
		java.util.ArrayList<Object> pArgs = new ArrayList<Object>();
		pArgs.add(sName);
		pArgs.add(oHost.getDesc());
		// Looks up a group named sName whose parent group is named by the host's description, and
		// reads the first value as an int.
		int nLastId = DBManager.getDBManager().sqlExecuteQuery(SQL_QUERY_GROUP_ID_BY_PATH, pArgs, 0);
		if(nLastId == 0){
			return sName + "_1";
		}else{
			// The looked-up id is appended with no separator, for example "Tech" and id 35 give
			// "Tech35"; a result of 0 gives "Tech_1" instead.
			return sName + nLastId ;
		}
	}

	/**
	 * 新建网站
	 * @param oCurUser
	 * @param sName
	 * @param sDomain 默认路径的根路径
	 * @return
	 * @throws WCMException 
	 */
	private static WebSite newSite(User oCurUser, String sName, String sDomain) throws WCMException {
		
		//1.新建对象
		WebSite oWebSite = WebSite.createNewInstance();
		oWebSite.setType(4);
		oWebSite.setName(sName);
		oWebSite.setDesc(sName);
		oWebSite.setParent(0);
		oWebSite.setCrUser(oCurUser);
		// Saved first so that the site id can make up its publish path.
		oWebSite.save(oCurUser);

		//2.设置发布参数
		String sHTMLPath = "root" + oWebSite.getId();
		// For example, domain "pub" and site id 12 give data path "root12" and root domain
		// "pub/root12/".
		String sRootDomain = CMyString.setStrEndWith(sDomain, '/') + sHTMLPath + '/';
		FolderPublishConfig oPubCfg = FolderPublishConfig.createNewInstance();
		oPubCfg.setFolder(WebSite.OBJ_TYPE, oWebSite.getId());
		oPubCfg.setDataPath(sHTMLPath);
		oPubCfg.setSiteLanguage(8);
		oPubCfg.setPageEncoding("UTF-8");
		oPubCfg.setRootDomain(sRootDomain);
		oPubCfg.save(oCurUser);
		
		//3.设置发布状态
		WCMPubStatusConfig oPubStatusConf = WCMPubStatusConfig.createNewInstance();	
		oPubStatusConf.setFolderType(oWebSite);
		String sStatusIdsDetail = "1,2,16,10"; 
		oPubStatusConf.setStatusesCanDoPub(sStatusIdsDetail);
		oPubStatusConf.setStatusIdAfterModify(16);
		oPubStatusConf.save(oCurUser);
		
		return oWebSite;
	}

	/**
	 * Returns the first site whose name matches exactly, or null when there is none.
	 */
	private static WebSite findSiteByName(String sName) throws WCMException {
		WCMFilter ofilter = new WCMFilter("", "SiteName=?", "");
		ofilter.addSearchValues(sName);
		WebSites oWebSites = WebSites.openWCMObjs(null, ofilter);
		if(oWebSites.isEmpty()) return null;
		
		return (WebSite) oWebSites.getAt(0);
	}

	/**
	 * 将某栏目所对应的组织机构映射为其所对应的用户组（在本机构所对应的用户组之下搜）
	 * @param oChnl 要搜寻对应用户组的栏目
	 * @param oHost 组织机构对应的用户组最近的父组
	 * @return
	 */
	private static Group convertToGroup(Channel oChnl, BaseChannel oHost) 
			throws WCMException {
		// There is room for the channel, its host and all further ancestors.
		int nDepth = 2;
		for (BaseChannel oUp = oHost.getHost(); oUp != null; oUp = oUp.getHost())
			nDepth++;
		// For channel C under host B under site A, the array is [C, B, A], with the outermost name
		// last.
		String[] pNames = new String[nDepth];
		pNames[0] = oChnl.getName();	//栏目名字
		pNames[1] = oHost.getName();
		
		BaseChannel oDepts = oHost.getHost();	
		int i=2;
		while(oDepts != null){		// 在上级组织机构中查找
			pNames[i++] = oDepts.getName();
			oDepts = oDepts.getHost();
		}
		
		// The search starts at the root department group.
		int nParentId = ((IDepartmentMgr) DreamFactory.createObjectById("IDepartmentMgr")).getRootDepartmentGroup().getId();
		// Walks from the outermost name inward and constrains each lookup to the previous group's
		// id. For [C, B, A] this finds A under the root department, B under A and C under B, then
		// returns C's group.
		for(i=pNames.length-1; i>=0; i--){
			String sName = pNames[i];
			if(sName == null) continue;
			
			WCMFilter ofilter = new WCMFilter("", "ParentId=? and GName=?", "");
			ofilter.addSearchValues(nParentId);
			ofilter.addSearchValues(sName);
			ofilter.setMaxRowNumber(1);
			Groups oGroups = Groups.openWCMObjs(null, ofilter);
			if(oGroups.isEmpty()){
				// The message names the first level whose name has no group under the expected
				// parent.
				throw new WCMException(I18NMessage.get(ClassInfoToChannelHelper.class, "ClassInfoToChannelHelper.label7", "对应不上组织[Name=") + sName + ",ParentId=" + nParentId + "]");
			}
			nParentId = oGroups.getIdAt(0);
			if(i == 0) return (Group) oGroups.getAt(0);
		}
		
		return null;
	}

	
	/**
	 * 从{WCM_PATH}/{应用目录}/gkml/data目录下的templates.zip导入templates（先拷贝为临时文件再导入）
	 * @param oWebSite
	 * @throws WCMException 
	 */
	private static void importTemplates(WebSite oWebSite) throws WCMException {
		// WCM_PATH is given a trailing separator so that the application folder name can be
		// appended directly.
		String sWcmPath = CMyString.setStrEndWith(ConfigServer.getServer().getInitProperty("WCM_PATH"), java.io.File.separatorChar);	//WCM文件根目录
		// Builds the path {WCM_PATH}/{APP_PATH_NAME_4GOVINFO, default WCMV6}/gkml/data/.
		String sDataPath = sWcmPath + ConfigServer.getServer().getSysConfigValue("APP_PATH_NAME_4GOVINFO", "WCMV6") + java.io.File.separatorChar
			+ "gkml" + java.io.File.separatorChar + "data" + java.io.File.separator;
		String sZipPath = sDataPath + "templates.zip";
		String sTempZipPath = sDataPath + "templates_temp.zip";
		try {
			CMyFile.copyFile(sZipPath, sTempZipPath);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(ClassInfoToChannelHelper.class, "ClassInfoToChannelHelper.label8", "拷贝文件失败"), e);
		}		
		
		// The import reads the temporary copy and leaves the original templates.zip in place.
		new TemplateImporter().importFromZip((IPublishFolder) PublishElementFactory.makeElementFrom(oWebSite), sTempZipPath, 1, 1, null);
	}

	/**
	 * 为栏目添加默认的概览模板
	 * @param oChnl
	 * @throws WCMException 
	 */
	private static void setDefaultOulineTemplate(BaseChannel oChnl, String sTemplateName) throws WCMException {
		// Templates are looked up at the publish root of the given folder; a name that is not
		// found leaves the default outline unchanged.
		IPublishFolder oSiteRoot = ((IPublishFolder)PublishElementFactory.makeElementFrom(oChnl));
		TemplateCacheMgr oCacheMgr = (TemplateCacheMgr) DreamFactory.createObjectById("TemplateCacheMgr");
		Template oTemplate = oCacheMgr.lookupByName(oSiteRoot.getRoot(), sTemplateName);
		if(oTemplate != null)
			((TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr")).setDefaultOutline(oSiteRoot, oTemplate.getId());
	}
	
	/**
	 * Joins the ids of all templates that were found, so ids 5 and 9 give "5,9"; names that are
	 * not found are dropped, and if none is found nothing is set.
	 */
	private static void setOtherOulineTemplates(BaseChannel oChnl, String[] pTemplateNames) throws WCMException {
		IPublishFolder oSiteRoot = ((IPublishFolder)PublishElementFactory.makeElementFrom(oChnl));
		TemplateCacheMgr oCacheMgr = (TemplateCacheMgr) DreamFactory.createObjectById("TemplateCacheMgr");
		StringBuffer oBuf = new StringBuffer();
		Template oTemplate = null;
		for(int i=0; i<pTemplateNames.length; i++){
			oTemplate = oCacheMgr.lookupByName(oSiteRoot.getRoot(), pTemplateNames[i]);
			if(oTemplate != null){
				oBuf.append(oTemplate.getId());
				oBuf.append(",");
			}			
		}
		if(oBuf.length() > 0){
			// Trims the trailing comma left by the loop.
			oBuf.setLength(oBuf.length() - 1);
			((TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr")).setOtherOutlines(
				User.getSystem(), oSiteRoot, oBuf.toString());
		}
	}
	
	/**
	 * 为栏目添加细览模板
	 * @param oChnl
	 * @throws WCMException 
	 */
	private static void setDetailTemplate(BaseChannel oChnl, String sTemplateName) throws WCMException{
		// Works like setDefaultOulineTemplate but sets the detail template; a name that is not
		// found is skipped.
		IPublishFolder oSiteRoot = ((IPublishFolder)PublishElementFactory.makeElementFrom(oChnl));
		TemplateCacheMgr oCacheMgr = (TemplateCacheMgr) DreamFactory.createObjectById("TemplateCacheMgr");
		Template oTemplate = oCacheMgr.lookupByName(oSiteRoot.getRoot(), sTemplateName);
		if(oTemplate != null)
		((TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr")).setDetailTemplate(oSiteRoot, oTemplate.getId(), false);
	}
	
	/**
	 * Cached for the life of the class, including the empty Flow used when none is found; a flow
	 * created later is not picked up until the class is reloaded.
	 */
	private static Flow s_oFlow = null;
	private static Flow findFlow() throws WCMException {
		if(s_oFlow == null){
			WCMFilter ofilter = new WCMFilter("", "FlowName=?", "");
			ofilter.addSearchValues(I18NMessage.get(ClassInfoToChannelHelper.class, "ClassInfoToChannelHelper.label9", "信息公开审核流程"));
			Flows oFlows = Flows.openWCMObjs(null, ofilter);
			if(oFlows.isEmpty()){
				//找不到工作流时使用空的流程对象（id不大于0，不会设置工作流）
				s_oFlow = new Flow();
			}else{
				s_oFlow = (Flow) oFlows.getAt(0);
			}
		}
		return s_oFlow;
	}
	
}
