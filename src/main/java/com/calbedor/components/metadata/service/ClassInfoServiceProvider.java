/*
 * Serves taxonomy (ClassInfo) operations to a web method layer: rendering nested div/ul HTML
 * trees, querying, saving, deleting, reordering, moving, importing and exporting categories. Most
 * public methods read parameters from a MethodContext, take the login user from ContextHelper, and
 * delegate to the IClassInfoMgr created in the constructor. The methods that change, import or
 * export data through a context call validateRight before doing any work. The tree renderers share
 * the m_nNodeType field: the context entry points set it from SelectType before rendering, and
 * appendOneClassInfoHTML reads it for every node.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.RoleUserCacheMgr;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfoUtil;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IClassInfoMgr;
import com.calbedor.components.metadata.definition.xml.ClassInfoImporter;
import com.calbedor.components.metadata.definition.xml.ClassInfoXMLConvertor;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IFindByIdServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class ClassInfoServiceProvider implements ISelfDefinedServiceProvider,IFindByIdServiceProvider
{
	private static Logger logger = Logger.getLogger(ClassInfoServiceProvider.class);
	/**
	 * Default mode: no node is flagged, so any node may be picked.
	 */
	private static final int SELECT_NODE = 0;
	/**
	 * Leaf-only mode: nodes that have children get onlyNode='true' in their div.
	 */
	private static final int ONLY_SELECT_LEAF = 1;
	/**
	 * Instance state set from the SelectType parameter by each tree entry point; it stays at its
	 * last value for later calls on the same instance.
	 */
	private int m_nNodeType = SELECT_NODE;
	private IClassInfoMgr m_oClassInfoMgr = null;
	public ClassInfoServiceProvider()
	{
		// The manager is looked up by the id "IClassInfoMgr" once per provider instance and is
		// used by the query, delete, path and move methods.
		m_oClassInfoMgr = (IClassInfoMgr)DreamFactory.createObjectById("IClassInfoMgr");
	}
	/**
	 * 根据ID数组生成分类法树
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public String createClassInfoTreeHTMLOfIds(MethodContext context ) throws Throwable
	{
		User loginUser = getLoginUser();
		String strObjectIds = context.getValue("objectIds");
		m_nNodeType = context.getValue("SelectType",SELECT_NODE);
		
		StringBuffer oBuffer = new StringBuffer(4096);
		// type 0 treats objectIds as a single root-to-leaf chain of ids. Any other value first
		// converts the selected categories into their paths through the manager, then builds the
		// tree with duplicate tracking.
		if(context.getValue("type",0)==0){
			int[] aIds = CMyString.splitToInt(strObjectIds,",");
			// Starting at depth 0 renders the children of aIds[0], not aIds[0] itself.
			createClassInfoTreeHTMLOfIds(oBuffer, aIds, 0);
		}else{
			//按各分类的路径生成树
			int[] aIds = CMyString.splitToInt(m_oClassInfoMgr.getPath(ClassInfos.findByIds(loginUser,strObjectIds)),",");
			// The map is sized to the id count because each id is marked in it at most once.
			createClassInfoTreeHTMLOfIds(oBuffer, aIds, new HashMap(aIds.length),0,0);
		}
		return oBuffer.toString();
	}
	/**
	 * 根据传入的ID列表生成树型结构
	 * @param oBuffer StringBuffer 生成的内容不是包括ul的标签
	 * @param aIds int[] 分类法的ID数组
	 * @param nStartDepth int 起始节点，指定该节点之上的节点不显示
	 * @throws WCMException 
	 */
	private void createClassInfoTreeHTMLOfIds(StringBuffer oBuffer, int[] aIds, int nStartDepth) throws WCMException 
	{
		// Reaching the end of the chain ends this branch with no output.
		if (nStartDepth == aIds.length)
		{//已经到末也没有发现上级节点Id，返回。
			return;
		}
		//查找到上级节点	
		ClassInfo oParent = ClassInfo.findById(aIds[nStartDepth]);
		// An id with no stored category ends the branch quietly instead of throwing.
		if (oParent == null) {
			return;
		}
		//查找子节点
		
		User loginUser = getLoginUser();
		// A null filter lists every child the manager returns for this user.
		ClassInfos oChildren = m_oClassInfoMgr.queryChildren(loginUser,oParent,null);
		
		//判断是否还有子节点需要生成
		if (oChildren.size() <= 0)
		{
			return;
		}

		int nNextStartDepth = nStartDepth+1;
		
		int nCount = oChildren.size();
		ClassInfo oTemp = null;
		for (int i = 0; i < nCount; i++)
		{
			oTemp = (ClassInfo)oChildren.getAt(i);
			if(oTemp == null)
				continue;
			// A child is expanded only if it is the next id in the chain and at least one more id
			// follows it. For aIds {1,5,9}: children of 1 are listed; child 5 matches aIds[1] and
			// 2 < 3, so it is expanded into its own ul. Among the children of 5, child 9 matches
			// aIds[2], but 3 < 3 fails, so 9 is rendered collapsed by makeClassInfoHTML.
			if(nNextStartDepth+1 < aIds.length
			  && oTemp.getId() == aIds[nNextStartDepth])
			{
				//获取下一级上级节点的信息			
				appendOneClassInfoHTML(oBuffer,oTemp);
				oBuffer.append("<ul>");
				// The recursion writes the children of this node between the ul tags just
				// appended.
				createClassInfoTreeHTMLOfIds(oBuffer, aIds, nNextStartDepth);
				oBuffer.append("</ul>");
			}
			else
				makeClassInfoHTML(oBuffer, oTemp);
		}
	}

	/**
	 * 根据传入的ID列表生成树型结构
	 * @param oBuffer StringBuffer 生成的内容不是包括ul的标签
	 * @param aIds int[] 分类法的ID数组
	 * @param oDupTest HashMap 记录已生成过的节点ID
	 * @param nStartDepth int 起始节点，指定该节点之上的节点不显示
	 * @param nLastStartDepth int 上次处理到的位置
	 * @throws WCMException 
	 */
	private void createClassInfoTreeHTMLOfIds(StringBuffer oBuffer, int[] aIds,HashMap oDupTest, int nStartDepth,int nLastStartDepth) throws WCMException 
	{
		// Unlike the chain variant, this one renders the node at aIds[nStartDepth] itself and then
		// wraps its children in a ul. Positions past the end of the array end the recursion.
		if (nStartDepth >= aIds.length)
		{//已经到末也没有发现上级节点Id，返回。
			return;
		}
		//已生成过的节点，跳到下一个
		if(oDupTest.get(new Integer(aIds[nStartDepth])) == Boolean.TRUE){
			createClassInfoTreeHTMLOfIds(oBuffer, aIds, oDupTest, nStartDepth+1,nStartDepth+1);
			return;
		}
		// The id is marked before the lookup, so an id with no stored category is also tried only
		// once.
		oDupTest.put(new Integer(aIds[nStartDepth]),Boolean.TRUE);
		//查找到上级节点	
		ClassInfo oParent = ClassInfo.findById(aIds[nStartDepth]);
		if (oParent == null) {
			// A missing category is skipped, and the next array entry is rendered in its place.
			createClassInfoTreeHTMLOfIds(oBuffer, aIds, oDupTest, nStartDepth+1,nStartDepth+1);			
			return;
		}
		//查找子节点
		
		User loginUser = getLoginUser();
		appendOneClassInfoHTML(oBuffer,oParent);
		// When the node has no children, only its div is written and no ul follows.
		ClassInfos oChildren = m_oClassInfoMgr.queryChildren(loginUser,oParent,null);
		
		//判断是否还有子节点需要生成
		if (oChildren.size() <= 0)
		{
			return;
		}
		oBuffer.append("<ul>");
		int nNextStartDepth = nStartDepth+1;
		int nCount = oChildren.size();
		ClassInfo oTemp = null;
		for (int i = 0; i < nCount; i++)
		{
			oTemp = (ClassInfo)oChildren.getAt(i);
			if(oTemp == null)
				continue;
			// A child whose id appears anywhere in aIds makes the recursion continue at the next
			// array position, which renders aIds[nNextStartDepth] if it is not yet marked. Other
			// children are rendered collapsed.
			if(nNextStartDepth < aIds.length && isContain(aIds, oTemp.getId()))
				createClassInfoTreeHTMLOfIds(oBuffer, aIds, oDupTest, nNextStartDepth, nNextStartDepth);
			else
				makeClassInfoHTML(oBuffer, oTemp);
		}
		oBuffer.append("</ul>");

		// Every caller passes equal values for both depths, so nLastStartDepth becomes
		// nStartDepth+1 here.
		if(nLastStartDepth<nNextStartDepth)
			nLastStartDepth = nNextStartDepth;
		// Rendering continues after the closing ul only when the next entry repeats this parent's
		// id. That id is already marked, so the call moves past it and emits the following entry
		// as a sibling at this level.
		if(nLastStartDepth < aIds.length && oParent.getId() == aIds[nLastStartDepth])
			createClassInfoTreeHTMLOfIds(oBuffer, aIds, oDupTest, nLastStartDepth,nLastStartDepth);
	}
	/**
	 * Linear scan over the whole array, repeated for each child examined by the path renderer.
	 */
	private boolean isContain(int[] aIds, int nId)
	{
		for (int i = 0; i < aIds.length; i++)
		{
			if (aIds[i] == nId)
				return true;
		}
		return false;
	}

	/**
	 * 生成分类树型结构，主要用于屏幕的快速展现.在分类法有下级分类法的时候，生成一个空子节点，以便生成折叠标签。
	 * @param context
	 * @return
	 */
	public String createClassInfoTreeHTML(MethodContext context ) throws Throwable
	{
		User loginUser = getLoginUser();
		// ParentId 0 renders the top-level categories.
		int nParentId = context.getValue("ParentId", 0);
		m_nNodeType = context.getValue("SelectType",SELECT_NODE);
		return createClassInfoTreeHTML(loginUser,nParentId);
	}
	/**
	 * 生成分类树型结构，主要用于屏幕的快速展现。
	 * 注：该函数会调用makeClassInfoHTML(oBuffer, oClassInfos)
	 * @param loginUser
	 * @param nParentId 起始节点
	 * @return
	 */
	public String createClassInfoTreeHTML(User loginUser,int nParentId) throws WCMException
	{
		// Only one level is rendered. Each node that has children gets an empty ul, which marks it
		// as collapsible.
		ClassInfos oClassInfos = queryClassInfos(loginUser,nParentId,null);
		StringBuffer oBuffer = new StringBuffer(50*1024);
		makeClassInfoHTML(oBuffer, oClassInfos);
		return oBuffer.toString();
	}
	/**
	 * 查询分类
	 * @param context	FindClassInfos方法的参数
	 * @return 该分类下的一级子分类。
	 */
	public ClassInfos queryClassInfos(MethodContext context) throws Throwable
	{
		User loginUser = getLoginUser();
		int nParentId = context.getValue("ParentId", 0);
		boolean bContainAll = context.getValue("ContainAll",false);		
		// Without ContainAll, only the direct children are returned, filtered by the extra filter.
		// With it, the manager collects descendants at every level using the query filter, and
		// findByIds turns that result into ClassInfos.
		if(!bContainAll)
			return queryClassInfos(loginUser,nParentId,context.getExtraWCMFilter());
		else
		{
			return ClassInfos.findByIds(loginUser,m_oClassInfoMgr.queryChildrenWithAllLevel(loginUser,nParentId,new WCMFilter(context.getQueryFilter())));
		}
	}
	/**
	 * 查询分类
	 * @param user
	 * @param nParentId 上级分类ID，不大于0时查询顶层分类
	 * @param oFilter 查询条件，可以为null
	 * @return ClassInfos 该分类下的一级子分类。
	 */
	public ClassInfos queryClassInfos(User user,int nParentId,WCMFilter oFilter) throws WCMException
	{
		ClassInfo oParent = null;
		// Zero or negative ids pass a null parent to the manager. A positive id that is not found
		// throws through findClassInfoById.
		if(nParentId > 0)
			oParent = findClassInfoById(nParentId);
		return m_oClassInfoMgr.queryChildren(user,oParent,oFilter);
	}
	/**
	 * 查询分类
	 * @param context rootId为起始分类ID
	 * @return ClassInfos 该分类下的所有分类。
	 */
	public ClassInfos queryAnyClassInfos(MethodContext context) throws WCMException
	{
		User loginUser = getLoginUser();
		int nRootId = context.getValue("rootId", 0);
		ClassInfo oParent = ClassInfo.findById(nRootId);
		// The root must exist; otherwise the error message includes the requested id.
		if (oParent == null)
			throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label25","没有找到【Id=") + nRootId + I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label26","】的分类"));
		return m_oClassInfoMgr.queryAnyClassInfos(loginUser,oParent,context.getExtraWCMFilter());
	}
	/**
	 * 删除分类。
	 * @param context ObjectId为分类ID，ObjectIds为分类ID列表字符串，ID之间用逗号分隔。
	 */
	public void deleteClassInfo(MethodContext context) throws Throwable
	{
		User loginUser = getLoginUser();
		int nClassInfoId = context.getObjectId();
		// Rights are checked before either delete path runs.
		validateRight();
		// A positive ObjectId deletes one category; otherwise the comma-separated ObjectIds list
		// is used.
		if(nClassInfoId > 0)
		{
			deleteClassInfo(loginUser,nClassInfoId);
		}
		else
			deleteClassInfo(loginUser,context.getObjectIds());
	}
	/**
	 * 删除分类。
	 * @param nClassInfoId 要删除的分类ID
	 */
	public void deleteClassInfo(User user,int nClassInfoId) throws WCMException
	{
		// Throws error 200006 when the id is unknown, before the manager is called.
		ClassInfo oClassInfo = findClassInfoById(nClassInfoId);
		m_oClassInfoMgr.deleteClassInfo(user,oClassInfo);
	}
	/**
	 * 批量删除分类。
	 */
	public void deleteClassInfo(User user, String sClassInfoIDs)
			throws WCMException
	{
		ClassInfos oClassInfos = ClassInfos.findByIds(user, sClassInfoIDs);
		// Only a null result is treated as an error. An empty list deletes nothing.
		if(oClassInfos == null)
		{
			throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label2","指定节点没有找到！"));
		}
		int nCount = oClassInfos.size();
		ClassInfo oClassInfo = null;
		for(int i=0;i<nCount;i++)
		{
			oClassInfo = (ClassInfo)oClassInfos.getAt(i);
			if(oClassInfo == null)
				continue;
			// Each category is deleted by its own manager call, in list order.
			m_oClassInfoMgr.deleteClassInfo(user,oClassInfo);
		}
	}
	private void validateRight() throws WCMException 
	{
		User loginUser = ContextHelper.getLoginUser();
		// Administrators pass without any role lookup.
		if(loginUser.isAdministrator())
			return;

		ConfigServer oServer=ConfigServer.getServer();
		// The role name comes from the ClassInfo_Role_Manager system setting, with a localized
		// default.
		String roleName = oServer.getSysConfigValue("ClassInfo_Role_Manager",I18NMessage.get(ClassInfoServiceProvider.class,"ClassInfoServiceProvider.label27","分类法维护人员"));

		RoleMgr oRoleMgr = (RoleMgr)DreamFactory.createObjectById("RoleMgr");
		Role role = oRoleMgr.findRoleByName(roleName);
		// A role that does not exist gives the same rejection as a user who lacks it.
		if (role == null)
			throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label28","你不是系统管理员或分类法维护人员，不能维护分类法"));
		
		RoleUserCacheMgr oRoleUserCacheMgr = (RoleUserCacheMgr)DreamFactory.createObjectById("RoleUserCacheMgr");
		
		// Non-administrators pass only if the role's id is found among the login user's roles.
		if(oRoleUserCacheMgr.getRoles(loginUser, null).indexOf(role.getId()) >= 0)
			return;
		throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label28","你不是系统管理员或分类法维护人员，不能维护分类法"));
	}
	public ClassInfo saveClassInfo(MethodContext context) throws WCMException
	{
		validateRight();
		String sTmpName = "";
		String sTmpDesc = "";
		
		// Name takes precedence over CName, and Desc over CDesc, so either naming of the form
		// fields is accepted.
		if(context.containsParameter("Name"))
			sTmpName = context.getValue("Name");
		else
			sTmpName = context.getValue("CName");
		
		if(context.containsParameter("Desc"))
			sTmpDesc = context.getValue("Desc");
		else
			sTmpDesc = context.getValue("CDesc");
		
		return saveClassInfo(context,
							getLoginUser(),
							context.getObjectId(),
							context.getValue("ParentId", 0),
							context.getValue("PreviousId",-2), 
							sTmpName,
							sTmpDesc, 
							context.getValue("CCode"));
	}
	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}
	public ClassInfo saveClassInfo(User user, 
								   int nObjectId, 
								   int nParentId, 
								   int nPreviousId, 
								   String sName, 
								   String sDesc, 
								   String sCode)
	throws WCMException 
	{
		ClassInfo pObjParent = null;
		// The parent is checked first, so a bad ParentId fails even when an existing object is
		// being edited.
		if(nParentId > 0)
		{
			pObjParent = ClassInfo.findById(nParentId);
			if (pObjParent == null)
				throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label4","指定的父节点不存在！[Id=") + nParentId + "]");						
		}
		ClassInfo pObject = null;
		// Existing objects keep their stored parent and root. ParentId applies only to new
		// objects.
		if (nObjectId > 0)
		{
			pObject = ClassInfo.findById(nObjectId);
			if (pObject == null)
				throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label5","指定主题没有找到！[ID=") + nObjectId + "]");			
		}
		else
		{//新对象，设置父ID和RootID
			pObject = ClassInfo.createNewInstance();		
			//设置父ID
			pObject.setParentId(nParentId);
			//设置RootID
			if (pObjParent != null)
				pObject.setRootId(pObjParent.isRoot() ? pObjParent.getId() : pObjParent.getRootId());
			else
				pObject.setRootId(0);
		}
		
		// Null arguments leave the matching fields as they are, which allows partial updates.
		if(null != sName)
			pObject.setName(sName);
		if(null != sDesc)
			pObject.setDesc(sDesc);
		if(null != sCode)
			pObject.setCode(sCode);
		// PreviousId -1 sets the order to -1. A positive PreviousId copies that node's stored
		// ClassOrder: for example, PreviousId 37 with ClassOrder 4 gives this object order 4. Any
		// other value leaves the order as it is.
		if(nPreviousId==-1)
			pObject.setOrder(nPreviousId);			
		else if(nPreviousId>0)
		{
			//排到指定节点之后
			int nOrder = DBManager.getDBManager().sqlExecuteIntQuery("select ClassOrder from XWCMCLASSINFO where CLASSINFOID=?",new int[]{nPreviousId});
			pObject.setOrder(nOrder);			
		}
		// New and existing objects both persist through save with the acting user.
		pObject.save(user);
		return pObject;
	}
	public ClassInfo saveClassInfo(MethodContext context, User user,
			int nObjectId, int nParentId, int nPreviousId,
			String sName, String sDesc, String sCode) throws WCMException {
		ClassInfo pObjParent = null;
		if(nParentId > 0)
		{
			pObjParent = ClassInfo.findById(nParentId);
			if (pObjParent == null)
				throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label4","指定的父节点不存在！[Id=") + nParentId + "]");						
		}
		ClassInfo pObject = null;
		if (nObjectId > 0)
		{
			pObject = ClassInfo.findById(nObjectId);
			if (pObject == null)
				throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label5","指定主题没有找到！[ID=") + nObjectId + "]");			
		}
		else
		{//新对象，设置父ID和RootID
			pObject = ClassInfo.createNewInstance();		
			//设置父ID
			pObject.setParentId(nParentId);
			//设置RootID
			if (pObjParent != null)
				pObject.setRootId(pObjParent.isRoot() ? pObjParent.getId() : pObjParent.getRootId());
			else
				pObject.setRootId(0);
		}
		// Request properties other than ObjectId are copied onto the object first. The explicit
		// name, description and code below therefore override whatever the request supplied.
		pObject = (ClassInfo)WCMAJAXServiceHelper.setWCMObjectProperties(user,context,
				pObject, new String[]{"ObjectId"});
		
		if(null != sName)
			pObject.setName(sName);
		if(null != sDesc)
			pObject.setDesc(sDesc);
		if(null != sCode)
			pObject.setCode(sCode);
		if(nPreviousId==-1)
			pObject.setOrder(nPreviousId);			
		else if(nPreviousId>0)
		{
			//排到指定节点之后
			int nOrder = DBManager.getDBManager().sqlExecuteIntQuery("select ClassOrder from XWCMCLASSINFO where CLASSINFOID=?",new int[]{nPreviousId});
			pObject.setOrder(nOrder);			
		}
		pObject.save(user);
		return pObject;
	}
	
	/**
	 * 为分类列表中的每个分类生成树型中的HTML标签。
	 * @param oBuffer StringBuffer
	 * @param oClassInfos 分类列表
	 * @throws WCMException 
	 */
	private void makeClassInfoHTML(StringBuffer oBuffer,ClassInfos oClassInfos) throws WCMException
	{
		int nCount = oClassInfos.size();
		for(int i=0;i<nCount;i++)
		{		
			// Null entries are ignored by the single-node overload.
			makeClassInfoHTML(oBuffer,(ClassInfo)oClassInfos.getAt(i));
		}
	}
	/**
	 * 生成单个分类法在树型中的HTML标签，有子节点时追加一个空的ul
	 * @param oBuffer StringBuffer
	 * @param parent ClassInfo 要生成标签的分类法。
	 * @throws WCMException 
	 */
	private void makeClassInfoHTML(StringBuffer oBuffer,ClassInfo parent) throws WCMException
	{
		if(parent == null)
			return;
		appendOneClassInfoHTML(oBuffer,parent);
		// The query returns a child's id. A value of 0 or less means there are no children, so no
		// placeholder ul is written.
		if (DBManager.getDBManager().sqlExecuteIntQuery("select CLASSINFOID from XWCMCLASSINFO where ParentId=?", new int[]{parent.getId()}) <= 0)
			return;
		oBuffer.append("<ul></ul>\n");
	}
	/**
	 * 生成单个分类法在树型中的HTML标签
	 * @param oBuffer StringBuffer
	 * @param parent ClassInfo 要生成标签的分类法。
	 * @throws WCMException 
	 */
	private void appendOneClassInfoHTML(StringBuffer oBuffer,ClassInfo parent) throws WCMException
	{
		// This child check repeats the one in makeClassInfoHTML, so each collapsed node costs two
		// queries.
		boolean bHasChilds = DBManager.getDBManager().sqlExecuteIntQuery("select CLASSINFOID from XWCMCLASSINFO where ParentId=?", new int[]{parent.getId()}) > 0;
		// For id 12 the output is <div objectId='12' id='node_12' ... title='ID:12'><a
		// href=#>name</a></div>. Nothing follows the closing div, so any children ul comes from
		// the caller.
		oBuffer.append("<div objectId=");
		oBuffer.append("'");
		oBuffer.append(parent.getId());
		oBuffer.append("'");
		oBuffer.append(" id=");
		oBuffer.append("'");
		oBuffer.append("node_");
		oBuffer.append(parent.getId());		
		oBuffer.append("'");
		// onlyNode is written only in leaf-only mode and only for nodes that have children.
		if(m_nNodeType == ONLY_SELECT_LEAF && bHasChilds)
			oBuffer.append(" onlyNode='true'");
		oBuffer.append(" cDesc=");
		oBuffer.append("'");
		// Description, code and name pass through transDisplay before being placed in attribute or
		// link text.
		oBuffer.append(CMyString.transDisplay(parent.getDesc()));
		oBuffer.append("'");
		oBuffer.append(" cCode=");
		oBuffer.append("'");
		oBuffer.append(CMyString.transDisplay(parent.getCode()));
		oBuffer.append("'");
		oBuffer.append(" title=");
		oBuffer.append("'");
		oBuffer.append("ID:");
		oBuffer.append(parent.getId());
		oBuffer.append("'");
		oBuffer.append(">");
		oBuffer.append("<a href=#>");
		oBuffer.append(CMyString.transDisplay(parent.getName()));
		oBuffer.append("</a></div>");
	}
	/**
	 * 根据Id获取分类。
	 * 
	 * @param context ObjectId为分类的Id，为0时返回新建的分类对象。
	 */
	public Object findById(MethodContext context) throws Throwable
	{
		int nObjectId = context.getObjectId();		
		ClassInfo oClassInfo = null;
		// ObjectId 0 returns a fresh unsaved instance, for example to fill a creation form. Any
		// other id must exist.
		if(nObjectId == 0)
			oClassInfo = ClassInfo.createNewInstance();
		else
			oClassInfo =findClassInfoById(nObjectId);
		return oClassInfo;
	}
	/**
	 * 查找指定分类
	 * @param nObjectId
	 * @return ClassInfo
	 * @throws WCMException 没有找到指定的分类。
	 */
	private ClassInfo findClassInfoById(int nObjectId) throws WCMException
	{
		ClassInfo oClassInfo = ClassInfo.findById(nObjectId);
		if (oClassInfo == null)
			throw new WCMException(200006,I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label6","指定的分类不存在！[ID=")+nObjectId + "]");
		return oClassInfo;
	}
	/**
	 * @param context
	 * @return 如果有符合条件的分类，返回分类，如果没有，返回null。
	 * @throws WCMException 
	 */
	public Object exists(MethodContext context) throws WCMException
	{
		WCMFilter oExtraWCMFilter = context.getExtraWCMFilter();		
		// CName is searched when propertyName is absent.
		String sPropertyName = CMyString.showNull(context.getValue("propertyName"),"CName");
		DBManager oDBManager = DBManager.getDBManager();
		// Because the name must consist of word characters and be an existing XWCMCLASSINFO
		// column, the where clause built by concatenation can only name a real column.
		if (!sPropertyName.matches("\\w+")
			|| oDBManager.getFieldInfo("XWCMCLASSINFO",sPropertyName) == null)
			throw new WCMException("无效的属性名[propertyName=" + sPropertyName + "]");
		WCMFilter oFilter = new WCMFilter("XWCMCLASSINFO",sPropertyName+"=?","","ClassInfoID");
		boolean bIsNumberText = false;
		int nDataType = oDBManager.getFieldInfo("XWCMCLASSINFO",sPropertyName).getDataType().getType();
		// 整数类型的字段按数值查询
		if (nDataType == 4
			|| nDataType == -5
			|| nDataType == 5
			|| nDataType == 2
			|| nDataType == -6)
			bIsNumberText = true;
		else
			bIsNumberText = false;
		// Numeric columns read propertyValue as an int with default 0. All other columns match the
		// raw string.
		if (bIsNumberText)
			oFilter.addSearchValues(context.getValue("propertyValue",0));
		else
			oFilter.addSearchValues(context.getValue("propertyValue"));
		// The extra filter is merged in, and the first ClassInfoID found is used. A result of 0 or
		// less means no match, so null is returned.
		int nObjectId = oDBManager.sqlExecuteIntQuery(oFilter.mergeWith(oExtraWCMFilter));
		if (nObjectId > 0)
			return ClassInfo.findById(nObjectId);
		return null;
	}
	public String getPath(MethodContext context) throws WCMException
	{
		int nId = context.getValue("objectId",0);
		// objectId 0, including an absent parameter, is rejected before any lookup.
		if(nId==0)
			throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label7","没有指定分类法ID"));
		ClassInfo oClassInfo = ClassInfo.findById(nId);
		if (oClassInfo == null)
			throw new WCMException(200006,I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label6","指定的分类不存在！[ID=")+nId + "]");
		return m_oClassInfoMgr.getPath(oClassInfo);
	}
	public Reports importClassInfos(MethodContext context) throws Exception
	{
		String sFileName = context.getValue("importFile");
		// The report is created first, but validateRight throws rather than adding to it.
		Reports oReports = new Reports(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label9","导入分类法"));
		validateRight();
		String sFileExt=CMyFile.extractFileExt(sFileName);
		// A name with no extension is reported as a failure, not thrown.
		if(sFileExt==null||(sFileExt=sFileExt.trim()).length()==0)
		{//后缀名有问题
			oReports.addFailedReport(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label10","参数[ImportFile=") + sFileName +I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label11","]不正确！没有后缀名"), null);
			return oReports;
		}
		// Upper-casing makes the dispatch case-insensitive: a.txt and a.TXT both go to the text
		// importer.
		sFileExt=sFileExt.toUpperCase();
		// The file is resolved before dispatch; an unknown or missing file throws here.
		String sRealFileName = getAbsoluteFileName(sFileName);
		if(sFileExt.equals("TXT"))
			importFromTXT(sRealFileName, oReports,context, false);
		else if(sFileExt.equals("ZIP"))
			importFromZIP(sRealFileName,oReports,context);
		else if(sFileExt.equals("XML"))
			importClassInfosFromXML(sRealFileName,oReports,context);
		else
			oReports.addFailedReport(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label10","参数[ImportFile=") + sFileName + I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label12","]后缀不正确！不是.zip后缀名"), null);
		return oReports;
	}
	private void importFromTXT(String sRealFileName,Reports oReports,MethodContext context,boolean bIsFromZIP) throws Exception
	{
		// Codes are included by default. importType and importRootId default to 0 and are passed
		// unchanged to ClassInfoUtil.
		boolean bIncludeCode = context.getValue("ContainCode",true);
		int nImportType = context.getValue("importType",0);
		int nRootId = context.getValue("importRootId",0);
		String sClassInfoName = null;
		// A direct upload takes the taxonomy name from the RealFileName parameter. A zip entry
		// takes it from the extracted file's own name.
		if(!bIsFromZIP)
			sClassInfoName = CMyFile.extractMainFileName(context.getValue("RealFileName"));
		else
			sClassInfoName = CMyFile.extractMainFileName(sRealFileName);

		boolean bImportFlag = false;
		ClassInfoUtil oImportUtil = new ClassInfoUtil();
		try{
			bImportFlag = oImportUtil.importClassInfos(sClassInfoName,sRealFileName, bIncludeCode, nImportType, nRootId);
			// A false result is reported as a skipped duplicate. Exceptions from the import are
			// caught and reported, so a single bad file does not abort a zip batch.
			if(bImportFlag){
				oReports.addSucessedReport(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label13","成功导入分类法：")+sClassInfoName);
			}else{
				String sErrorMsg = I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label14","导入的分类法[");
				sErrorMsg += sClassInfoName;
				sErrorMsg += I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label15","]出现重复，已跳过");
				oReports.addFailedReport(sErrorMsg, new Exception(sErrorMsg));
			}				
			} catch(Exception oe) {
				oReports.addFailedReport(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label16","导入分类法[") + sClassInfoName + I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label17","]失败"), oe);
		}
	}
	private void importFromZIP(String sRealFileName,Reports oReports,MethodContext context)
	{
		User loginUser = getLoginUser();
		//创建临时解压缩目标目录
		String sFilePath = CMyFile.extractFilePath(sRealFileName);
		// Each call extracts into a new directory beside the zip, named with the current time in
		// milliseconds.
		String sDstPath = sFilePath + "temp" + System.currentTimeMillis()+File.separator;
		String sFileName = null;
		int nImportType = context.getValue("importType",0);
		try
		{
			CMyUnZipFile oUnZipFile = new CMyUnZipFile(sRealFileName, sDstPath);
			// Entry names are decoded as GBK.
			oUnZipFile.setFileNameEncoding("GBK");
			try
			{//执行解压缩，导入所有分类法
				// Only TXT and XML entries are kept after extraction.
				oUnZipFile.addFileExtFilters("TXT");
				oUnZipFile.addFileExtFilters("XML");
				oUnZipFile.doUnZipAnd();
				List oFileList = oUnZipFile.getFilteredFiles();
				if(oFileList==null||oFileList.isEmpty())
					return;
				// Files are imported from the last in the list to the first.
				for(int i=oFileList.size()-1;i>=0;i--)
				{
					sFileName = (String)oFileList.get(i);
					// This check is case-sensitive. Any file whose name does not end in lowercase
					// txt goes to the XML importer.
					if(sFileName.endsWith("txt"))
					{//导入txt分类法
						importFromTXT(sFileName, oReports, context, true);
					}
					else //导入xml分类法
					{
						ClassInfoImporter importer = new ClassInfoImporter(loginUser);
						importer.importFromXML(sFileName, nImportType);
						// The XML importer keeps its own report, which is merged into the shared
						// one.
						oReports.merge(importer.getReports());
						
					}
				}
			}catch(CMyException oe)
			{
				oReports.addFailedReport(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label18","Zip文件解压失败![File=")+sRealFileName+",DstPath="+sDstPath+"]", oe);
				return;
			}
		}catch(Exception oe)
		{
			oReports.addFailedReport(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label19","导入分类法失败!"),oe);
		}finally{
			// The temporary directory is deleted on every exit path, including the early return
			// for an empty list.
			if(sDstPath != null)
				CMyFile.deleteDir(sDstPath);
		}
	}
	private String getAbsoluteFileName(String sFileName) throws WCMException 
	{
		String sRealFileName = null;
		FilesMan fm = FilesMan.getFilesMan();
		// Only the U0 and ST file areas are checked, in that order. The first area that accepts
		// the name decides the mapped path.
		String[] aDefaultFilePathType = {"U0","ST"};
		for(int i=0;i<aDefaultFilePathType.length;i++)
		{
			if(FilesMan.isValidFile(sFileName,aDefaultFilePathType[i]))
			{
				sRealFileName = fm.mapFilePath(sFileName, 0)+sFileName;
				break;
			}
		}
		// A name that no area accepts is reported with the name as given. A mapped file that does
		// not exist is reported with the full path.
		if(sRealFileName == null)
		{
			//如果未找到对应的文件
			throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label20","文件不存在！[FileName=")+sFileName+"]");
		}
		if(!CMyFile.fileExists(sRealFileName))
		{
			throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label20","文件不存在！[FileName=")+sRealFileName+"]");
		}
		return sRealFileName;
	}
	/**
	 * @param context SrcObjectId要排序的分类法Id，DstObjectId目标分类法Id，为0时顺序设为-1
	 * @throws WCMException
	 */
	public void changeOrder(MethodContext context) throws Throwable
	{
		User loginUser = getLoginUser();
		validateRight();
		ClassInfo oSrcClassInfo = findClassInfoById(context.getValue("SrcObjectId", 0));

		int nDstClassInfoId = context.getValue("DstObjectId", 0);
		ClassInfo oDstClassInfo = null;
		// A DstObjectId of 0 or less sets the order to -1. Otherwise the source takes the target's
		// current order, and save handles the reordering.
		if(nDstClassInfoId > 0)
		{
			oDstClassInfo = findClassInfoById(nDstClassInfoId);
		}
		oSrcClassInfo.setOrder(oDstClassInfo==null?-1:oDstClassInfo.getOrder());
		oSrcClassInfo.save(loginUser);
	}
	
	/**
	 * 作为子节点移动到指定节点下
	 * @param context DstObjectId目标分类法Id
	 * @throws WCMException
	 */
	public void moveAsChild(MethodContext context) throws Throwable
	{
		User loginUser = getLoginUser();
		validateRight();
		int nSrcObjectId = context.getValue("SrcObjectId", 0);
		ClassInfo oSrcClassInfo = findClassInfoById(nSrcObjectId);
		int nDstObjectId = context.getValue("DstObjectId", 0);
		ClassInfo oDstClassInfo = findClassInfoById(nDstObjectId);
		// 已经在指定父节点下，不需要移动
		if(oSrcClassInfo.getParentId() == nDstObjectId)	
			return;
		// 两个节点不在同一颗分类树上，不能移动
		if(oSrcClassInfo.getRootId()!=oDstClassInfo.getRootId())
			throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label21","分类节点[")+nSrcObjectId+","+nDstObjectId+I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label22","]不在一棵分类树上，不能移动"));
		// 源节点是目标节点的祖先节点，不能移动
		if(m_oClassInfoMgr.isAncestor(nSrcObjectId, nDstObjectId))
			throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label21","分类节点[")+nSrcObjectId+I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label23","]为节点[")+nDstObjectId+I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label24","]的祖先节点，不能移动"));
		oSrcClassInfo.setParentId(nDstObjectId);
		// ClassOrder is first refreshed to the largest order under the destination. setOrder(1) is
		// then applied, and only afterwards is the object saved.
		oSrcClassInfo.refreshProperty("ClassOrder", ClassInfo.getMaxOrder(nDstObjectId));
		oSrcClassInfo.setOrder(1);
		oSrcClassInfo.save(loginUser);
	}
	public String exportClassInfos(MethodContext context) throws WCMException 
	{
		validateRight();
		User loginUser = getLoginUser();
		//获取要导出的分类列表id
		String sExportClassInfoIds = context.getValue("ClassInfoIds");
		ClassInfos oToExportClassInfos = null;
		// An empty ClassInfoIds parameter exports every category.
		if(CMyString.isEmpty(sExportClassInfoIds))
			oToExportClassInfos =ClassInfos.openWCMObjs(loginUser, null); 
		else
			oToExportClassInfos = ClassInfos.findByIds(loginUser, sExportClassInfoIds);
		FilesMan oFilesMan = FilesMan.getFilesMan();
		// The XML is written to a newly allocated file in the ST area.
		String sAbsoluteFileName = oFilesMan.getNextFilePathName("ST","xml");
		ClassInfoXMLConvertor oConvertor = new ClassInfoXMLConvertor();
		oConvertor.toXMLFile(oToExportClassInfos,sAbsoluteFileName);
		// Only the file name is returned, without its directory.
		return (CMyFile.extractFileName(sAbsoluteFileName));
	}
	private void importClassInfosFromXML(String sRealFileName,Reports oReports,MethodContext context) throws WCMException 
	{
		User loginUser = getLoginUser();
		try{
			String sImportFileName = context.getValue("ImportFile");
			int nImportType = context.getValue("importType",0);
			ClassInfoImporter oImporter = new ClassInfoImporter(loginUser);
			// Any exception from the XML importer is caught and added to the report, so the caller
			// gets a report instead of an error.
			oImporter.importFromXML(sRealFileName,nImportType);
			oReports.merge(oImporter.getReports());
		} catch (Exception oe) {
			oReports.addFailedReport(I18NMessage.get(ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label19","导入分类法失败!"),oe);
		}
	}
}
