/*
 * Serves classification-tree (taxonomy) operations to a request layer. Each method taking a
 * MethodContext reads request parameters and the login user, then delegates to the class-info
 * manager or to ClassInfo objects. Tree HTML is built into one StringBuffer by recursive helpers
 * that write a div per node through appendOneClassInfoHTML and nest children in ul elements;
 * m_nNodeType is set by the tree entry points before those helpers run and is read while writing
 * each node. The request-level delete, save, reorder, reparent, import and export methods call
 * validateRight first. Imports pick a TXT, ZIP or XML path by file extension and record outcomes
 * in a Reports object instead of throwing.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.RoleUserCacheMgr;
import com.calbedor.cms.auth.persistent.Roles;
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
import java.sql.Types;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/** <pre>
 * Title: 分类法相关服务提供者
 * </pre>
 */
public class ClassInfoServiceProvider implements
		ISelfDefinedServiceProvider, IFindByIdServiceProvider {

	private static Logger logger = Logger.getLogger(ClassInfoServiceProvider.class);

	// 可选择任意节点
	private static final int SELECT_NODE = 0;
	// 只选择叶子节点
	private static final int ONLY_SELECT_LEAF = 1;
	// 选择几类节点
	private int m_nNodeType = 0;

	/**
	 * Manager used for child queries, paths, deletion, all-level queries and ancestor checks; set
	 * once in the constructor and shared by every method of this instance.
	 */
	private IClassInfoMgr m_oClassInfoMgr = null;

	public ClassInfoServiceProvider() {
		// The implementation is looked up from the object factory by the id "IClassInfoMgr", so
		// each provider instance holds its own reference.
		m_oClassInfoMgr = (IClassInfoMgr) DreamFactory.createObjectById("IClassInfoMgr");
	}

	/**
	 * 根据指定的分类ID生成分类树HTML
	 * 
	 * @return 分类树的HTML
	 * @throws Throwable
	 */
	public String createClassInfoTreeHTMLOfIds(MethodContext _methodContext)
			throws Throwable {
		// The login user is needed only by the multi-path branch below.
		User loginUser = getLoginUser();
		String sClassInfos = _methodContext.getValue("objectIds");
		// Kept in the instance field because appendOneClassInfoHTML reads it while writing each
		// node; a value of ONLY_SELECT_LEAF adds onlyNode='true' to nodes that have children.
		m_nNodeType = _methodContext.getValue("SelectType", SELECT_NODE);
		StringBuffer sbResult = new StringBuffer(4096);
		// With type 0, objectIds is one path from a root down to a target and is expanded level by
		// level; any other type resolves the ids to their paths first and expands them with the
		// multi-path variant.
		if (_methodContext.getValue("type", 0) == 0) {
			int aClassInfos[] = CMyString.splitToInt(sClassInfos, ",");
			createClassInfoTreeHTMLOfIds(sbResult, aClassInfos, 0);
		} else {
			// The path string is treated as a comma-separated id list and split into ints on the
			// next line.
			sClassInfos = m_oClassInfoMgr.getPath(ClassInfos.findByIds(loginUser, sClassInfos));
			int aClassInfos[] = CMyString.splitToInt(sClassInfos, ",");
			// Records ids already written so that ancestors shared by several paths are emitted
			// only once.
			HashMap oUsedMap = new HashMap(aClassInfos.length);
			createClassInfoTreeHTMLOfIds(sbResult, aClassInfos, oUsedMap, 0, 0);
		}
		return sbResult.toString();
	}

	/**
	 * 沿着分类路径逐级展开子分类
	 * 
	 * @param _sbResult
	 * @param aClassInfo
	 *            分类路径上的ID
	 * @param level
	 *            当前所在的层级
	 * @throws WCMException
	 */
	private void createClassInfoTreeHTMLOfIds(StringBuffer _sbResult,
			int aClassInfo[], int level) throws WCMException {
		// All path levels consumed: nothing more to expand.
		if (level == aClassInfo.length)
			return;
		// An id that no longer exists ends this branch with no output.
		ClassInfo oClassInfo = ClassInfo.findById(aClassInfo[level]);
		if (oClassInfo == null)
			return;
		User loginUser = getLoginUser();
		// Children of the path node at this level; each is written either expanded, when it is the
		// next path step, or collapsed.
		ClassInfos oClassInfos = m_oClassInfoMgr.queryChildren(loginUser,
				oClassInfo, null);
		if (oClassInfos.size() <= 0) {
			return;
		}
		// After the increment, aClassInfo[level] is the path id to look for among these children.
		++level;
		int nSize = oClassInfos.size();
		ClassInfo _oClassInfo;
		for (int i = 0; i < nSize; i++) {
			_oClassInfo = (ClassInfo) oClassInfos.getAt(i);
			if (_oClassInfo == null)
				continue;
			// A child is expanded only when it is the next path id and not the last one. Example:
			// path [1,5,9]: children of 1 are listed, 5 matches and 2<3, so it is written with a
			// ul and the recursion lists children of 5; there 2+1<3 fails, so 9 is written
			// collapsed. The first id of the path is never written itself.
			if (level + 1 < aClassInfo.length
					&& _oClassInfo.getId() == aClassInfo[level]) {
				appendOneClassInfoHTML(_sbResult, _oClassInfo);
				_sbResult.append("<ul>");
				createClassInfoTreeHTMLOfIds(_sbResult, aClassInfo, level);
				_sbResult.append("</ul>");
			} else {
				makeClassInfoHTML(_sbResult, _oClassInfo);
			}
		}
	}

	/**
	 * 按多条分类路径展开分类树，已输出的分类记录在oUsedMap中
	 * 
	 * @param _sbResult
	 * @param aClassInfo
	 * @param oUsedMap
	 * @param index
	 * @param maxIndex
	 * @throws WCMException
	 */
	private void createClassInfoTreeHTMLOfIds(StringBuffer _sbResult,
			int aClassInfo[], HashMap oUsedMap, int index, int maxIndex)
			throws WCMException {
		// Past the end of the id array: stop.
		if (index >= aClassInfo.length)
			return;
		// An id already written is skipped and processing moves on to the next position.
		if (oUsedMap.get(new Integer(aClassInfo[index])) == Boolean.TRUE) {
			createClassInfoTreeHTMLOfIds(_sbResult, aClassInfo, oUsedMap,
					index + 1, index + 1);
			return;
		}
		// Marked before any output so that meeting this id again later skips it.
		oUsedMap.put(new Integer(aClassInfo[index]), Boolean.TRUE);
		ClassInfo oClassInfo = ClassInfo.findById(aClassInfo[index]);
		if (oClassInfo == null) {
			createClassInfoTreeHTMLOfIds(_sbResult, aClassInfo, oUsedMap,
					index + 1, index + 1);
			return;
		}

		User loginUser = getLoginUser();
		// Unlike the single-path variant, this variant writes the node itself, then its children
		// inside a ul.
		appendOneClassInfoHTML(_sbResult, oClassInfo);
		ClassInfos oClassInfos = m_oClassInfoMgr.queryChildren(loginUser,
				oClassInfo, null);
		// No children: no ul is opened and the later-position handling below is not reached.
		if (oClassInfos.size() <= 0) {
			return;
		}
		_sbResult.append("<ul>");
		++index;
		int nSize = oClassInfos.size();
		ClassInfo _oClassInfo;
		for (int i = 0; i < nSize; i++) {
			_oClassInfo = (ClassInfo) oClassInfos.getAt(i);
			if (_oClassInfo == null)
				continue;
			// isContain scans the whole array, not only later positions, so any child whose id
			// occurs anywhere in the list is expanded, recursing from the position after the
			// current one; other children are written collapsed.
			if (index < aClassInfo.length
					&& isContain(aClassInfo, _oClassInfo.getId())) {
				createClassInfoTreeHTMLOfIds(_sbResult, aClassInfo, oUsedMap,
						index, index);
			} else {
				makeClassInfoHTML(_sbResult, _oClassInfo);
			}
		}
		_sbResult.append("</ul>");
		// maxIndex is the furthest position reached; if the id there is this same node, the
		// recursion finds it already in oUsedMap and moves straight on to the following positions.
		if (maxIndex < index)
			maxIndex = index;
		if (maxIndex < aClassInfo.length
				&& oClassInfo.getId() == aClassInfo[maxIndex]) {
			createClassInfoTreeHTMLOfIds(_sbResult, aClassInfo, oUsedMap,
					maxIndex, maxIndex);
		}
	}

	/**
	 * Linear scan; true if key occurs at any position.
	 */
	private boolean isContain(int aClassInfo[], int key) {
		for (int i = 0; i < aClassInfo.length; i++) {
			if (aClassInfo[i] == key)
				return true;
		}
		return false;
	}

	public String createClassInfoTreeHTML(MethodContext _methodContext)
			throws Throwable {

		User loginUser = getLoginUser();
		// ParentId defaults to 0, which lists top-level classifications.
		int nParentId = _methodContext.getValue("ParentId", 0);
		m_nNodeType = _methodContext.getValue("SelectType", SELECT_NODE);
		return createClassInfoTreeHTML(loginUser, nParentId);

	}

	/**
	 * 生成指定父分类下直接子分类的树结构
	 * 
	 * @return 分类树的HTML
	 * @throws WCMException
	 */
	public String createClassInfoTreeHTML(User _currUser, int _nParentId)
			throws WCMException {
		// A parent id of 0 or less reaches queryChildren as a null parent.
		ClassInfos classInfos = queryClassInfos(_currUser, _nParentId, null);
		// Each direct child gets its div plus, if it has children, an empty ul; deeper levels are
		// not rendered.
		StringBuffer sbResult = new StringBuffer(50 * 1024);
		makeClassInfoHTML(sbResult, classInfos);
		return sbResult.toString();
	}

	/**
	 * 显示指定子分类下直接下级分类
	 * 
	 * @return 当前请求需要显示的指定主题的直接子类集合 ClassInfos
	 * @throws Throwable
	 */
	public ClassInfos queryClassInfos(MethodContext _methodContext) throws Throwable {

		User loginUser = getLoginUser();
		int nParentId = _methodContext.getValue("ParentId", 0);
		// ContainAll false returns only direct children under the extra filter; true returns every
		// descendant by id.
		boolean bContainsAll = _methodContext.getValue("ContainAll", false);
		if (!bContainsAll) {
			return queryClassInfos(loginUser, nParentId, _methodContext.getExtraWCMFilter());
		} else {
			/**
			 * 取得所有子类ID，包括子类的儿子
			 */
			String sIds = m_oClassInfoMgr.queryChildrenWithAllLevel(loginUser,
					nParentId, new WCMFilter(_methodContext.getQueryFilter()));
			return ClassInfos.findByIds(loginUser, sIds);

		}
	}

	/**
	 * 读取当前主题的父主题为nParentId的所有子主题集合 这里要说明一下，主题总会被维护成树型结构
	 * 
	 * @param _currUser
	 *            当前登录用户
	 * @param _nParentId
	 *            指定的父主题的ID
	 * @return ClassInfos
	 * @throws WCMException
	 */
	public ClassInfos queryClassInfos(User _currUser, int _nParentId,
			WCMFilter _extraFilter) throws WCMException {
		ClassInfo parent = null;
		// A non-positive id means top level; a positive id must exist, since findClassInfoById
		// throws on a miss.
		if (_nParentId > 0) {
			parent = findClassInfoById(_nParentId);
		}
		return m_oClassInfoMgr.queryChildren(_currUser, parent, _extraFilter);
	}

	/**
	 * 根据根分类编号列出所有分类
	 * 
	 * @param _methodContext
	 * @return ClassInfos
	 * @throws WCMException
	 */
	public ClassInfos queryAnyClassInfos(MethodContext _methodContext)
			throws WCMException {
		User loginUser = getLoginUser();
		int nRootId = _methodContext.getValue("rootId", 0);
		// The root must exist; a miss raises an error with the id placed between two localized
		// message parts.
		ClassInfo oClassInfo = ClassInfo.findById(nRootId);
		if (oClassInfo == null) {
			throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class,
					"ClassInfoServiceProvider.label25", 
					"没有找到【Id=")
					+ nRootId+ I18NMessage.get(ClassInfoServiceProvider.class,
							"ClassInfoServiceProvider.label26", "】的分类"));
		}
		return m_oClassInfoMgr.queryAnyClassInfos(loginUser, oClassInfo,
				_methodContext.getExtraWCMFilter());
	}

	/**
	 * 删除一个或多个分类
	 * 
	 * @param _methodContext
	 * @throws Throwable
	 */
	public void deleteClassInfo(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		int nClassInfoId = _methodContext.getObjectId();

		// Rights are checked before any deletion happens.
		validateRight();

		// A positive single ObjectId takes precedence; otherwise the comma-separated ObjectIds
		// list is used.
		if (nClassInfoId > 0) {
			deleteClassInfo(loginUser, nClassInfoId);
		} else {
			deleteClassInfo(loginUser, _methodContext.getObjectIds());
		}
	}

	/**
	 * 删除一个分类
	 * 
	 * @param _nClassInfoId
	 *            指定要删除分类的ID
	 * @param _currUser
	 * @throws WCMException
	 */
	public void deleteClassInfo(User _currUser, int _nClassInfoId)
			throws WCMException {
		// A nonexistent id throws instead of being ignored.
		ClassInfo classInfo = findClassInfoById(_nClassInfoId);
		m_oClassInfoMgr.deleteClassInfo(_currUser, classInfo);
	}

	/**
	 * 删除一个或多个分类
	 * 
	 * @param _sClassInfoIds
	 *            要删除分类的ID集合，如：1,2,10
	 * @throws WCMException
	 */
	public void deleteClassInfo(User _currUser, String _sClassInfoIds)
			throws WCMException {
		ClassInfos classInfos = ClassInfos.findByIds(_currUser, _sClassInfoIds);
		// A null collection is reported as not found; null entries inside it are skipped, and each
		// remaining item is deleted with its own manager call.
		if (classInfos == null) {
			throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class,
					"ClassInfoServiceProvider.label2", "指定节点没有找到！"));
		}

		int nSize = classInfos.size();
		ClassInfo classInfo;
		for (int i = 0; i < nSize; i++) {
			classInfo = (ClassInfo) classInfos.getAt(i);
			if (classInfo == null) {
				continue;
			}
			m_oClassInfoMgr.deleteClassInfo(_currUser, classInfo);
		}
	}

	/**
	 * <pre>
	 * 验证操作权限
	 * </pre>
	 */
	private void validateRight() throws WCMException {
		// Administrators pass without any role lookup.
		User oUser = ContextHelper.getLoginUser();
		if (oUser.isAdministrator()) {
			return;
		}
		// The maintainer role name comes from the system setting ClassInfo_Role_Manager, falling
		// back to a localized default name.
		String sRoleName = ConfigServer.getServer().getSysConfigValue(
				"ClassInfo_Role_Manager", 
				I18NMessage.get(ClassInfoServiceProvider.class,
						"ClassInfoServiceProvider.label27", "分类法维护人员"));
		RoleMgr oRoleMgr = (RoleMgr) DreamFactory.createObjectById("RoleMgr");
		Role oRole = oRoleMgr.findRoleByName(sRoleName);
		// If the configured role does not exist, every non-administrator is refused with the same
		// message as a non-member.
		if (oRole == null) {
			throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class,
					"ClassInfoServiceProvider.label28",
					"你不是系统管理员或分类法维护人员，不能维护分类法"));
		}
		RoleUserCacheMgr roleUserCacheMgr = (RoleUserCacheMgr) DreamFactory.createObjectById("RoleUserCacheMgr");
		// The user's roles come from the role-user cache and membership is tested by role id.
		Roles oRoles = roleUserCacheMgr.getRoles(oUser, null);
		if (oRoles.indexOf(oRole.getId()) < 0) {
			throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class,
					"ClassInfoServiceProvider.label28",
					"你不是系统管理员或分类法维护人员，不能维护分类法"));
		}
	}

	public ClassInfo saveClassInfo(MethodContext _context) throws WCMException {

		validateRight();

		// Name wins over CName and Desc over CDesc when both are present, so either naming of
		// these parameters is accepted.
		String sCName = "";
		String sCDesc = "";
		if(_context.containsParameter("Name")){
			sCName=_context.getValue("Name");
		}else{
			sCName = _context.getValue("CName");
		}
		if(_context.containsParameter("Desc")){
			sCDesc=_context.getValue("Desc");
		}else{
			sCDesc = _context.getValue("CDesc");
		}
		
		// PreviousId defaults to -2, which matches neither ordering branch in the overload called,
		// so an omitted PreviousId leaves the order unchanged.
		return saveClassInfo(_context, getLoginUser(), _context.getObjectId(),
							_context.getValue("ParentId", 0),
							_context.getValue("PreviousId", -2), 
							sCName,
							sCDesc, 
							_context.getValue("CCode"));
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * 保存分类到数据库中
	 * 
	 * @param _currUser
	 * @param _nCurrId
	 *            要修改项的ID，新增时ID值为0
	 * @param _nParentId
	 *            父分类
	 * @param _nPreviousId
	 *            上一个兄弟的ClassInfoId如果为负数，则是ClassInfoOrder
	 * @param _sName
	 *            分类名称
	 * @param _sDesc
	 *            分类描述
	 * @param _sCCode
	 *            分类代码
	 * @return
	 * @throws WCMException
	 */
	public ClassInfo saveClassInfo(User _currUser, int _nCurrId,
			int _nParentId, int _nPreviousId, String _sName, String _sDesc,
			String _sCCode) throws WCMException {
		// The parent is checked even when editing, but is only used to set the root of a new node.
		ClassInfo parent = null;
		if (_nParentId > 0) {
			parent = ClassInfo.findById(_nParentId);
			if (parent == null) {
				throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class,
						"ClassInfoServiceProvider.label4", "指定的父节点不存在！[Id=") + _nParentId
						+ "]");
			}
		}

		ClassInfo classInfo = null;
		// A positive id edits an existing node; 0 or less creates one.
		if (_nCurrId > 0) {
			classInfo = ClassInfo.findById(_nCurrId);
			if (classInfo == null) {
				throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class,
						"ClassInfoServiceProvider.label5", "指定主题没有找到！[ID=") + _nCurrId
						+ "]");
			}
		} else {
			classInfo = ClassInfo.createNewInstance();
			classInfo.setParentId(_nParentId);
			if (parent != null) {
				// A new node's root is its parent if the parent is a root, otherwise the parent's
				// root; a new top-level node gets root 0.
				classInfo.setRootId(parent.isRoot() ? parent.getId() : parent
						.getRootId());
			} else {
				classInfo.setRootId(0);
			}
		}
		// Null arguments keep the current value, so a caller can change only some fields.
		if (_sName != null)
			classInfo.setName(_sName);
		if (_sDesc != null)
			classInfo.setDesc(_sDesc);
		if (_sCCode != null)
			classInfo.setCode(_sCCode);

		// 调整分类排列次序
		if (_nPreviousId == -1) { // 表示为第一
			classInfo.setOrder(_nPreviousId);
		} else if (_nPreviousId > 0) { // 表示前一个兄弟的ID值
			final String SQL_QUERY_ORDER = "select ClassOrder from XWCMCLASSINFO where CLASSINFOID=?";
			int nOrder = DBManager.getDBManager().sqlExecuteIntQuery(SQL_QUERY_ORDER,new int[] { _nPreviousId});
			classInfo.setOrder(nOrder);
		}

		// Persisted as the given user; the saved object is returned.
		classInfo.save(_currUser);

		return classInfo;
	}

	/**
	 * 保存分类到数据库中
	 * 
	 * @param _currUser
	 * @param _nCurrId
	 *            要修改项的ID，新增时ID值为0
	 * @param _nParentId
	 *            父分类
	 * @param _nPreviousId
	 *            上一个兄弟的ClassInfoId如果为负数，则是ClassInfoOrder
	 * @param _sName
	 *            分类名称
	 * @param _sDesc
	 *            分类描述
	 * @param _sCCode
	 *            分类代码
	 * @return
	 * @throws WCMException
	 */
	public ClassInfo saveClassInfo(MethodContext _methodContext,
			User _currUser, int _nCurrId, int _nParentId, int _nPreviousId,
			String _sName, String _sDesc, String _sCCode) throws WCMException {
		// Same steps as the overload above, plus copying request properties onto the object before
		// the explicit fields are set.
		ClassInfo parent = null;
		if (_nParentId > 0) {
			parent = ClassInfo.findById(_nParentId);
			if (parent == null) {
				throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class,
						"ClassInfoServiceProvider.label4", "指定的父节点不存在！[Id=") + _nParentId
						+ "]");
			}
		}

		ClassInfo classInfo = null;
		if (_nCurrId > 0) {
			classInfo = ClassInfo.findById(_nCurrId);
			if (classInfo == null) {
				throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class,
						"ClassInfoServiceProvider.label5","指定主题没有找到！[ID=") + _nCurrId
						+ "]");
			}
		} else {
			classInfo = ClassInfo.createNewInstance();
			classInfo.setParentId(_nParentId);
			if (parent != null) {
				classInfo.setRootId(parent.isRoot() ? parent.getId() : parent
						.getRootId());
			} else {
				classInfo.setRootId(0);
			}
		}
		String[] pLogicFields = { "ObjectId" };
		// Runs before the name, description and code setters below, so those explicit values are
		// applied last.
		classInfo = (ClassInfo) WCMAJAXServiceHelper.setWCMObjectProperties(
				_currUser, _methodContext, classInfo, pLogicFields);

		if (_sName != null)
			classInfo.setName(_sName);
		if (_sDesc != null)
			classInfo.setDesc(_sDesc);
		if (_sCCode != null)
			classInfo.setCode(_sCCode);

		// 调整分类排列次序
		if (_nPreviousId == -1) { // 表示为第一
			classInfo.setOrder(_nPreviousId);
		} else if (_nPreviousId > 0) { // 表示前一个兄弟的ID值
			final String SQL_QUERY_ORDER = "select ClassOrder from XWCMCLASSINFO where CLASSINFOID=?";
			int nOrder = DBManager.getDBManager().sqlExecuteIntQuery(SQL_QUERY_ORDER,new int[] { _nPreviousId });
			classInfo.setOrder(nOrder);
		}

		classInfo.save(_currUser);

		return classInfo;
	}

	private void makeClassInfoHTML(StringBuffer _sbResult,
			ClassInfos _classInfos) throws WCMException {

		// Null entries are skipped by the single-node overload.
		int nSize = _classInfos.size();
		for (int i = 0; i < nSize; i++)
			makeClassInfoHTML(_sbResult, (ClassInfo) _classInfos.getAt(i));
	}

	private void makeClassInfoHTML(StringBuffer _sbResult,
			ClassInfo _classInfo) throws WCMException {
		if (_classInfo == null)
			return;
		// The div is written first; the ul marker follows it only for nodes with children.
		appendOneClassInfoHTML(_sbResult, _classInfo);

		// 表示该主题下有子主题存在
		final String SQL_QUERY_CHILD = "select CLASSINFOID from XWCMCLASSINFO where ParentId=?";
		// A positive result is taken to mean at least one child exists; the same query also runs
		// inside appendOneClassInfoHTML, so each node costs two queries.
		int nId = DBManager.getDBManager().sqlExecuteIntQuery(SQL_QUERY_CHILD,
				new int[] { _classInfo.getId() });

		if (nId > 0) {
			// An empty ul signals that children exist without rendering them.
			_sbResult.append("<ul></ul>\n");
		}

	}

	/**
	 * 追加一个分类，组织的结构为：<div objectId='ClassInfoId' id='node_ClassInfoId' ...>
	 * <a href=#>ClassInfoName</a></div>
	 * 
	 * @param _sbResult
	 * @param _classInfo
	 * @throws WCMException
	 */
	private void appendOneClassInfoHTML(StringBuffer _sbResult,
			ClassInfo _classInfo) throws WCMException {
		// The child check only decides the onlyNode attribute.
		final String SQL_QUERY_CHILD = "select CLASSINFOID from XWCMCLASSINFO where ParentId=?";
		int nId = DBManager.getDBManager().sqlExecuteIntQuery(SQL_QUERY_CHILD,
				new int[] { _classInfo.getId() });
		boolean bHasChild = false;
		if (nId > 0) {
			bHasChild = true;
		}
		// Attribute values use single quotes; the id is numeric and written directly.
		_sbResult.append("<div objectId=");
		_sbResult.append("'");
		_sbResult.append(_classInfo.getId());
		_sbResult.append("'");
		_sbResult.append(" id=");
		_sbResult.append("'");
		_sbResult.append("node_");
		_sbResult.append(_classInfo.getId());
		_sbResult.append("'");

		// Set only when leaf-only selection was requested and the node has children.
		if (m_nNodeType == ONLY_SELECT_LEAF && bHasChild) {
			_sbResult.append(" onlyNode='true'");
		}
		_sbResult.append(" cDesc=");
		_sbResult.append("'");
		// Description, code and name each pass through CMyString.transDisplay before being written
		// into attributes or link text.
		_sbResult.append(CMyString.transDisplay(_classInfo.getDesc()));
		_sbResult.append("'");
		_sbResult.append(" cCode=");
		_sbResult.append("'");
		_sbResult.append(CMyString.transDisplay(_classInfo.getCode()));
		_sbResult.append("'");
		_sbResult.append(" title=");
		_sbResult.append("'");
		_sbResult.append("ID:");
		_sbResult.append(_classInfo.getId());
		_sbResult.append("'");
		_sbResult.append(">");
		_sbResult.append("<a href=#>");
		_sbResult.append(CMyString.transDisplay(_classInfo.getName()));
		_sbResult.append("</a></div>");
	}

	/**
	 * 根据Id号查找一个分类
	 * 
	 * @throws WCMException
	 * 
	 */
	@Override
	public Object findById(MethodContext _methodContext) throws Throwable {
		int nObjectId = _methodContext.getObjectId();
		ClassInfo classInfo = null;
		// ObjectId 0 returns a new unsaved instance; any other id must exist or an error is
		// thrown.
		if (nObjectId == 0) {
			classInfo = ClassInfo.createNewInstance();
		} else {
			classInfo = findClassInfoById(nObjectId);
		}
		return classInfo;
	}

	/**
	 * Turns a lookup miss into error code 200006 with the id in the message.
	 */
	private ClassInfo findClassInfoById(int _nObjectId) throws WCMException {
		ClassInfo classInfo = ClassInfo.findById(_nObjectId);
		if (classInfo == null) {
			throw new WCMException(
					200006,
					I18NMessage.get(ClassInfoServiceProvider.class,
							"ClassInfoServiceProvider.label6", "指定的分类不存在！[ID=")
							+ _nObjectId + "]");
		}

		return classInfo;
	}

	public Object exists(MethodContext _methodContext) throws WCMException {
		WCMFilter extraFilter = _methodContext.getExtraWCMFilter();
		// The column name defaults to CName when propertyName is not given.
		String propertyName = CMyString.showNull(_methodContext
				.getValue("propertyName"), "CName");
		// The name must be word characters only and, below, an existing XWCMCLASSINFO column,
		// because it is placed into the filter text.
		if (!propertyName.matches("\\w+")) {
			throw new WCMException("[propertyName=" + propertyName + "]");
		}

		// Selects ClassInfoID for rows whose column equals the bound value.
		WCMFilter existFilter = new WCMFilter("XWCMCLASSINFO", propertyName
				+ "=?", "", "ClassInfoID");

		DBManager dbmanager = DBManager.getDBManager();

		if (dbmanager.getFieldInfo("XWCMCLASSINFO", propertyName) == null) {
			throw new WCMException("[propertyName=" + propertyName + "]");
		}
		int nType = dbmanager.getFieldInfo("XWCMCLASSINFO", propertyName)
				.getDataType().getType();
		boolean zIntType = false;
		// Integer-like SQL types bind propertyValue as an int, defaulting to 0; all other types
		// bind it as a string.
		zIntType = nType == Types.INTEGER || nType == Types.BIGINT
				|| nType == Types.NUMERIC || nType == Types.SMALLINT
				|| nType == Types.TINYINT;
		if (zIntType) {
			existFilter.addSearchValues(_methodContext.getValue("propertyValue",
					0));
		} else {
			existFilter.addSearchValues(_methodContext.getValue("propertyValue"));
		}
		// The extra request filter is merged in before running the query.
		int classInfoId = dbmanager.sqlExecuteIntQuery(existFilter
				.mergeWith(extraFilter));
		// A positive id means a match and the full object is returned; otherwise null means no row
		// has this value.
		if (classInfoId > 0)
			return ClassInfo.findById(classInfoId);
		else
			return null;
	}

	/**
	 * 取得指定分类的路径
	 * 
	 * @param _methodContext
	 * @return
	 * @throws WCMException
	 */
	public String getPath(MethodContext _methodContext) throws WCMException {
		// A missing or zero objectId is rejected before any lookup.
		int classInfoId = _methodContext.getValue("objectId", 0);
		if (classInfoId == 0) {
			throw new WCMException(I18NMessage.get(ClassInfoServiceProvider.class,
					"ClassInfoServiceProvider.label7", "没有指定分类法ID"));
		}

		ClassInfo classInfo = ClassInfo.findById(classInfoId);
		if (classInfo == null) {
			throw new WCMException(
					200006,
					I18NMessage.get(ClassInfoServiceProvider.class,
							"ClassInfoServiceProvider.label6", "指定的分类不存在！[ID=")
							+ classInfoId + "]");
		}

		// The path string comes from the manager for the found node.
		return m_oClassInfoMgr.getPath(classInfo);
	}

	/**
	 * 导入分类法，支持.txt、.zip和.xml文件
	 * 
	 * @param _methodContext
	 * @return
	 * @throws Exception
	 */
	public Reports importClassInfos(MethodContext _methodContext)
			throws Exception {
		// importFile is a bare file name; getAbsoluteFileName resolves it to a full path or
		// throws.
		String sImportFile = _methodContext.getValue("importFile");
		Reports oReports = new Reports(I18NMessage.get(
				ClassInfoServiceProvider.class,
				"ClassInfoServiceProvider.label9","导入分类法"));
		// A rights failure throws instead of being written into the report.
		validateRight();
		String sFileExt = CMyFile.extractFileExt(sImportFile);
		// A missing or blank extension is recorded as a failed report and the method returns
		// normally.
		if (sFileExt == null || (sFileExt = sFileExt.trim()).length() == 0) {
			oReports.addFailedReport(I18NMessage.get(
					ClassInfoServiceProvider.class,
					"ClassInfoServiceProvider.label10","参数[ImportFile=")
					+ sImportFile + I18NMessage.get(
							ClassInfoServiceProvider.class,
							"ClassInfoServiceProvider.label11","]不正确！没有后缀名"), null);

			return oReports;
		}
		// Uppercasing makes the match case-insensitive, e.g. "a.Xml" becomes "XML".
		sFileExt = sFileExt.toUpperCase();
		String sFileName = getAbsoluteFileName(sImportFile);
		if (sFileExt.equals("TXT")) {
			// false: the classification name comes from the RealFileName parameter rather than
			// from the stored file's name.
			importFromTXT(sFileName, oReports,_methodContext, false);
		} else if (sFileExt.equals("ZIP")) {
			importFromZIP(sFileName, oReports,_methodContext);
		} else if (sFileExt.equals("XML")) {
			importClassInfosFromXML(sFileName, oReports, _methodContext);
		} else {
			// Any other extension is reported as a failure.
			oReports.addFailedReport(I18NMessage.get(
					ClassInfoServiceProvider.class,
					"ClassInfoServiceProvider.label10","参数[ImportFile=")
					+ sImportFile + I18NMessage.get(
							ClassInfoServiceProvider.class,
							"ClassInfoServiceProvider.label12","]后缀不正确！不是.zip后缀名"), null);
		}

		return oReports;
	}

	/**
	 * 从文件导入分类
	 * 
	 * @param _sTxtFile
	 *            文本文件的完整路径
	 * @param _oReports
	 *            报告生成器
	 * @param _methodContext
	 * @param bClassInfoName
	 *            分类名是否就是文件名
	 * @throws Exception
	 */
	private void importFromTXT(String _sTxtFile, Reports _oReports,
			MethodContext _methodContext, boolean bClassInfoName)
			throws Exception {

		// ContainCode defaults to true; importType and importRootId are passed unchanged to
		// ClassInfoUtil.
		boolean bContainCode = _methodContext.getValue("ContainCode", true);
		int importType = _methodContext.getValue("importType", 0);
		int importrootid = _methodContext.getValue("importRootId", 0);
		// 不带路径的文件名，是默认主题的名称
		String sClassInfoName = null;
		// The name is the main file name without path or extension, e.g. "Regions.txt" gives
		// "Regions"; ZIP entries use their own name, direct uploads use RealFileName.
		if (!bClassInfoName) {
			String sRealFileName = _methodContext.getValue("RealFileName");
			sClassInfoName = CMyFile.extractMainFileName(sRealFileName);
		} else {
			sClassInfoName = CMyFile.extractMainFileName(_sTxtFile);
		}
		boolean bResult = false;
		ClassInfoUtil util = new ClassInfoUtil();
		try {
			bResult = util.importClassInfos(sClassInfoName, _sTxtFile,
					bContainCode, importType, importrootid);
			// A false result is reported as a skipped duplicate; exceptions are recorded and not
			// rethrown, so a ZIP import goes on to its other entries.
			if (bResult) {
				_oReports.addSucessedReport(I18NMessage.get(
						ClassInfoServiceProvider.class,
						"ClassInfoServiceProvider.label13","成功导入分类法：")
						+ sClassInfoName);
			} else {
				String sMsg = I18NMessage.get(
						ClassInfoServiceProvider.class,
						"ClassInfoServiceProvider.label14","导入的分类法[")
						+ sClassInfoName
						+ I18NMessage.get(ClassInfoServiceProvider.class,
								"ClassInfoServiceProvider.label15","]出现重复，已跳过");
				_oReports.addFailedReport(sMsg, new Exception(sMsg));
			}
		} catch (Exception e) {
			_oReports.addFailedReport(
					I18NMessage.get(
							ClassInfoServiceProvider.class,
							"ClassInfoServiceProvider.label16",
							"导入分类法[") + sClassInfoName
							+ I18NMessage.get(ClassInfoServiceProvider.class,
									"ClassInfoServiceProvider.label17",
									"]失败"), e);
		}
	}

	/**
	 * 从.zip文件导入分类
	 * 
	 * @param _sZipFile
	 *            .zip文件的完整路径
	 * @param _oReports
	 *            报告生成器
	 * @param _methodContext
	 */
	private void importFromZIP(String _sZipFile, Reports _oReports,MethodContext _methodContext) {
		User loginUser = getLoginUser();
		String sUnZIPTempPath = CMyFile.extractFilePath(_sZipFile);
		// Extraction goes into a temp directory beside the ZIP named with the current
		// milliseconds; the finally block removes it.
		sUnZIPTempPath += "temp" + System.currentTimeMillis() + File.separator;
		int importType = _methodContext.getValue("importType", 0);
		CMyUnZipFile uzf = null;
		try {
			uzf = new CMyUnZipFile(_sZipFile, sUnZIPTempPath);
			// Entry names inside the archive are decoded as GBK.
			uzf.setFileNameEncoding("GBK");
			try {
				// Only TXT and XML entries are kept for import.
				uzf.addFileExtFilters("TXT");
				uzf.addFileExtFilters("XML");
				uzf.doUnZipAnd();
				List allTxtFiles = uzf.getFilteredFiles();
				if (allTxtFiles == null || allTxtFiles.isEmpty())
					return;
				String sDataFile = null;
				// Entries are processed from last to first; names ending in "txt" go to the text
				// importer and any other kept entry goes to the XML importer.
				for (int i = allTxtFiles.size() - 1; i >= 0; i--) {
					sDataFile = (String) allTxtFiles.get(i);
					if (sDataFile.endsWith("txt"))
						importFromTXT(sDataFile, _oReports, _methodContext, true);
					else {
						ClassInfoImporter importer = new ClassInfoImporter(loginUser);
						importer.importFromXML(sDataFile, importType);
						_oReports.merge(importer.getReports());
					}
				}
			} catch (CMyException e) {
				_oReports.addFailedReport(I18NMessage.get(
						ClassInfoServiceProvider.class,
						"ClassInfoServiceProvider.label18",
						"Zip文件解压失败![File=") + _sZipFile + ",DstPath="
						+ sUnZIPTempPath + "]", e);
			}
		} catch (Exception e) {
			_oReports.addFailedReport(I18NMessage.get(
					ClassInfoServiceProvider.class, "ClassInfoServiceProvider.label19",
					"导入分类法失败!"), e);
		} finally {
			// The temp directory is removed whether the import succeeded or failed.
			if (sUnZIPTempPath != null)
				CMyFile.deleteDir(sUnZIPTempPath);
		}
	}

	/**
	 * 取得导入文件的完整路径
	 * 
	 * @param _sFileName
	 *            不带路径的文件名
	 * @return 完整的文件，带路径的名称
	 * @throws WCMException
	 */
	private String getAbsoluteFileName(String _sFileName) throws WCMException {
		String sAbsolutFileName = null;
		FilesMan filesMan = FilesMan.getFilesMan();
		// The name is tried against the U0 flag, then ST; the first valid one is mapped to a
		// directory and the name appended.
		String pFlag[] = { "U0", "ST" };
		for (int i = 0; i < pFlag.length; i++) {
			if (FilesMan.isValidFile(_sFileName, pFlag[i])) {
				sAbsolutFileName = filesMan.mapFilePath(_sFileName, 0)
						+ _sFileName;
				break;
			}
		}
		// Neither flag valid: error with the bare name; a mapped path that does not exist: error
		// with the full path.
		if (sAbsolutFileName == null) {
			throw new WCMException(I18NMessage.get(
					ClassInfoServiceProvider.class,
					"ClassInfoServiceProvider.label20","文件不存在！[FileName=")
					+ _sFileName + "]");
		}

		if (!CMyFile.fileExists(sAbsolutFileName)) {
			throw new WCMException(I18NMessage.get(
					ClassInfoServiceProvider.class,
					"ClassInfoServiceProvider.label20","文件不存在！[FileName=")
					+ sAbsolutFileName + "]");
		}
		return sAbsolutFileName;
	}

	/**
	 * 调整两个兄弟分类之间的次序 把分类 SrcObjectId 移到 DstObjectId 之后
	 * 
	 * @param _methodContext
	 *            分类法编号，移动的节点前一个分类法ID号
	 */
	public void changeOrder(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		// Rights are checked before either node is loaded or changed.
		validateRight();
		int nSrcObjectId = _methodContext.getValue("SrcObjectId", 0);
		ClassInfo srcObject = findClassInfoById(nSrcObjectId);
		int nDstObjectId = _methodContext.getValue("DstObjectId", 0);
		ClassInfo dstObject = null;
		if (nDstObjectId > 0) {
			dstObject = findClassInfoById(nDstObjectId);
		}

		// DstObjectId 0 means move to the front and stores -1; otherwise the target's order is
		// copied, e.g. target order 7 gives the moved node order 7.
		int nNewOrder = dstObject == null ? -1 : dstObject.getOrder();
		srcObject.setOrder(nNewOrder);
		srcObject.save(loginUser);
	}

	/**
	 * 调整分类的父子关系 把分类 SrcObjectId 移到 DstObjectId 节点之下
	 * 
	 * @param _methodContext
	 *            分类编号，移动的节点父分类ID号
	 */
	public void moveAsChild(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		validateRight();
		int nSrcObjectId = _methodContext.getValue("SrcObjectId", 0);
		ClassInfo srcObject = findClassInfoById(nSrcObjectId);

		int nDstObjectId = _methodContext.getValue("DstObjectId", 0);
		ClassInfo dstObject = findClassInfoById(nDstObjectId);

		// Already a child of the target: nothing to do; the target must exist, so 0 cannot be used
		// to move to top level.
		if (srcObject.getParentId() == nDstObjectId) {
			return;
		}
		// Both nodes must share a root, so a node cannot move to another tree.
		if (srcObject.getRootId() != dstObject.getRootId()) {
			throw new WCMException(I18NMessage.get(
					ClassInfoServiceProvider.class,
					"ClassInfoServiceProvider.label21", "分类节点[")
					+ nSrcObjectId
					+ ","
					+ nDstObjectId
					+ I18NMessage.get(ClassInfoServiceProvider.class,
							"ClassInfoServiceProvider.label22",
							"]不在一棵分类树上，不能移动"));
		}

		// Refused when the manager reports the moved node as an ancestor of the target, which
		// would put a node under its own descendant.
		if (m_oClassInfoMgr.isAncestor(nSrcObjectId, nDstObjectId)) {
			throw new WCMException(I18NMessage.get(
					ClassInfoServiceProvider.class,
					"ClassInfoServiceProvider.label21", "分类节点[")
					+ nSrcObjectId
					+ I18NMessage.get(ClassInfoServiceProvider.class,
							"ClassInfoServiceProvider.label23", "]为节点[")
					+ nDstObjectId
					+ I18NMessage.get(ClassInfoServiceProvider.class,
							"ClassInfoServiceProvider.label24",
							"]的祖先节点，不能移动"));
		}

		srcObject.setParentId(nDstObjectId);
		// The new parent's current max order is stored as ClassOrder, then setOrder(1) is applied,
		// e.g. max 5 under the new parent gives ClassOrder 5 before setOrder(1).
		int nMaxOrder = ClassInfo.getMaxOrder(nDstObjectId);
		srcObject.refreshProperty("ClassOrder", nMaxOrder);
		srcObject.setOrder(1);
		srcObject.save(loginUser);
	}

	public String exportClassInfos(MethodContext _oMethodContext)
			throws WCMException {
		validateRight();
		User loginUser = getLoginUser();
		String sClassInfoIds = _oMethodContext.getValue("ClassInfoIds");
		ClassInfos classInfos = null;
		// An empty ClassInfoIds exports everything openWCMObjs returns with a null filter;
		// otherwise only the listed ids.
		if (CMyString.isEmpty(sClassInfoIds)) {
			classInfos = ClassInfos.openWCMObjs(loginUser, null);
		} else {
			classInfos = ClassInfos.findByIds(loginUser, sClassInfoIds);
		}

		
		FilesMan filesMan = FilesMan.getFilesMan();
		// The XML goes to a new file in the ST area, and only its file name without path is
		// returned to the caller.
		String sFileName = filesMan.getNextFilePathName("ST", "xml");
		ClassInfoXMLConvertor convertor = new ClassInfoXMLConvertor();
		convertor.toXMLFile(classInfos, sFileName);
		return CMyFile.extractFileName(sFileName);
	}
	
	/**
	 * 从XML格式文件导入分类法数据
	 * @param _sFileName   临时文件路径(相对文件服务器路径)
	 * @param _oReports    执行报告对象
	 * @param _oMethodContext		方法上下文
	 * @throws WCMException
	 */
	private void importClassInfosFromXML(String _sFileName, Reports _oReports,
			MethodContext _oMethodContext) throws WCMException {
		User loginUser = getLoginUser();
		try {

			String sImportFile = _oMethodContext.getValue("ImportFile");
			// importType is passed unchanged to the XML importer.
			int importType =  _oMethodContext.getValue("importType", 0);
		
			ClassInfoImporter importer = new ClassInfoImporter(loginUser);
			importer.importFromXML(_sFileName,importType);
			// The importer's own report entries are merged in; any exception becomes one generic
			// failed entry instead of propagating.
			_oReports.merge(importer.getReports());
		} catch (Exception ex) {
			_oReports.addFailedReport(I18NMessage.get(
					ClassInfoServiceProvider.class,
					"ClassInfoServiceProvider.label19",
					"导入分类法失败!"), ex);
		}
	}
	
}
