/*
 * Serves classification-tree requests. Each public method that takes a MethodContext reads its
 * request parameters and the login user, then delegates to an overload. The overloads work through
 * the IClassInfoMgr obtained in the constructor, through ClassInfo lookups, or through direct SQL
 * on XWCMCLASSINFO. Tree methods render nodes as div/link fragments with nested ul elements, and
 * an empty ul marks a node whose children the page fetches later. Other methods create, edit,
 * reorder, delete and look up nodes, and import trees from uploaded TXT files or ZIP archives of
 * TXT files. Most import outcomes are recorded in a Reports object.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfoUtil;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IClassInfoMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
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

/**
 * 分类法存取为供国标委使用的类
 * 
 */
public class ClassInfoServiceProviderForGB implements
		ISelfDefinedServiceProvider, IFindByIdServiceProvider {

	/**
	 * Used by the methods below for child queries, path lookups and deletes.
	 */
	private IClassInfoMgr m_oClassInfoMgr = null;

	public ClassInfoServiceProviderForGB() {
		// Resolved by id through DreamFactory, so the concrete manager class is chosen by that
		// factory.
		m_oClassInfoMgr = (IClassInfoMgr) DreamFactory
				.createObjectById("IClassInfoMgr");
	}

	/**
	 * 创建分类法树形的HTML控件。支持一次加载多级子节点。
	 * 
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public String createClassInfoTreeHTMLOfIds(MethodContext context)
			throws Throwable {
		User loginUser = getLoginUser();
		// Comma-separated ids. With type 0 they are taken as a path from an ancestor down;
		// otherwise they name nodes whose full paths are rendered.
		String sIds = context.getValue("objectIds");
		StringBuffer html = new StringBuffer(4096);
		if (context.getValue("type", 0) == 0)// 不加载父节点
			createClassInfoTreeHTMLOfIds(html, CMyString.splitToInt(sIds, ","),
					0);
		else {
			// The manager turns the found nodes into a comma-separated id path. The map passed on
			// records the ids already rendered, so a node reached again is not emitted twice.
			int[] ids = CMyString.splitToInt(m_oClassInfoMgr
					.getPath(ClassInfos.findByIds(loginUser, sIds)), ",");
			createClassInfoTreeHTMLOfIds(html, ids, new HashMap(ids.length), 0);
		}
		return html.toString();
	}

	/**
	 * Renders the children of ids[intervalIndex] and expands only the child that matches the next
	 * id, so ids must run from an ancestor down to a descendant; ids[0] itself is not emitted.
	 * Example: for ids 1,5,9 the children of 1 are listed, child 5 is expanded with its children
	 * inside a ul, and 9 is shown collapsed because the last id is never expanded.
	 */
	private void createClassInfoTreeHTMLOfIds(StringBuffer buf, int[] ids,
			int intervalIndex) throws WCMException {
		// Recursion stops at the end of the path, at an unknown id, or at a node with no children.
		if (intervalIndex == ids.length)
			return;
		ClassInfo cInfo = ClassInfo.findById(ids[intervalIndex]);
		if (cInfo == null)
			return;
		User loginUser = getLoginUser();
		ClassInfos oClassInfos = m_oClassInfoMgr.queryChildren(loginUser,
				cInfo, null);
		if (oClassInfos.size() <= 0)
			return;
		// From here intervalIndex points at the id expected among these children.
		intervalIndex++;
		int nSize = oClassInfos.size();
		for (int n = 0; n < nSize; n++) {
			ClassInfo oClassInfoItem = (ClassInfo) oClassInfos.getAt(n);
			if (oClassInfoItem == null)
				continue;

			// The bound check keeps the last path id from being expanded. A matching child gets
			// its own markup here because the recursive call emits only that child's children.
			if ((intervalIndex + 1 < ids.length)
					&& (oClassInfoItem.getId() == ids[intervalIndex])) {
				appendOneClassInfoHTML(buf, oClassInfoItem);
				buf.append("<ul>");
				createClassInfoTreeHTMLOfIds(buf, ids, intervalIndex);
				buf.append("</ul>");
			} else
				makeClassInfoHTML(buf, oClassInfoItem);
		}
	}

	/**
	 * Renders ids[searchIndex] and its children. hashIds maps each id already handled to
	 * Boolean.TRUE, and an id that is repeated or unknown is skipped by moving to the following
	 * index.
	 */
	private void createClassInfoTreeHTMLOfIds(StringBuffer buf, int[] ids,
			HashMap hashIds, int searchIndex) throws WCMException {
		// 递归逻辑过于复杂，下面是递归逻辑的语义：
		// 此方法被调用时，子参考节点一定存在，并且searchIndex指向了那个参考节点，
		// 直接向buf中加入那个节点，接下来查询所有子节点。因此，每次递归都必须保证节点是存在的
		if (searchIndex >= ids.length)
			return;
		// An identity comparison is enough because only Boolean.TRUE is ever stored; an absent key
		// yields null and falls through.
		if (hashIds.get(new Integer(ids[searchIndex])) == Boolean.TRUE) {
			createClassInfoTreeHTMLOfIds(buf, ids, hashIds, searchIndex + 1);
			return;
		}
		hashIds.put(new Integer(ids[searchIndex]), Boolean.TRUE);
		ClassInfo cInfo = ClassInfo.findById(ids[searchIndex]);
		if (cInfo == null) {
			createClassInfoTreeHTMLOfIds(buf, ids, hashIds, searchIndex + 1);
			return;
		}
		User loginUser = getLoginUser();
		appendOneClassInfoHTML(buf, cInfo);
		ClassInfos oClassInfos = m_oClassInfoMgr.queryChildren(loginUser,
				cInfo, null);
		// A node without children ends this call without going on to later indexes.
		if (oClassInfos.size() <= 0)
			return;
		buf.append("<ul>");
		searchIndex++;
		int nSize = oClassInfos.size();
		for (int n = 0; n < nSize; n++) {
			ClassInfo oClassInfoItem = (ClassInfo) oClassInfos.getAt(n);
			if (oClassInfoItem == null)
				continue;

			// A child listed anywhere in ids triggers recursion at the current searchIndex, which
			// renders ids[searchIndex]. Other children are shown collapsed.
			if ((searchIndex < ids.length)
					&& isContain(ids, oClassInfoItem.getId()))
				createClassInfoTreeHTMLOfIds(buf, ids, hashIds, searchIndex);
			else
				makeClassInfoHTML(buf, oClassInfoItem);
		}
		buf.append("</ul>");
		// Continues from searchIndex + 1, which is two positions past the index this call started
		// with.
		createClassInfoTreeHTMLOfIds(buf, ids, hashIds, ++searchIndex);
	}

	/**
	 * Linear scan, so each child check costs O(ids.length).
	 */
	private boolean isContain(int[] ids, int id) {
		for (int i = 0; i < ids.length; i++)
			if (ids[i] == id)
				return true;
		return false;
	}

	/**
	 * 返回分类法树形的HTML控件。
	 * 
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public String createClassInfoTreeHTMLForGB(MethodContext context)
			throws Throwable {

		// ParentId defaults to 0, which yields the root nodes.
		return createClassInfoTreeHTML(getLoginUser(), context.getValue(
				"ParentId", 0));
	}

	/**
	 * 获取用户节点数据，返回指定节点的子节点
	 * 
	 * @param nParentId
	 *            指定父节点，（如果nParentId<=0会自动转成0）节点为0的话，返回的是根节点列表
	 * @return
	 * @throws WCMException
	 */
	public String createClassInfoTreeHTML(User loginUser, int nParentId)
			throws WCMException {
		// Only one level is rendered: each node is shown collapsed, with an empty ul when it has
		// children of its own.
		ClassInfos oClassInfos = queryClassInfos(loginUser, nParentId, null);
		StringBuffer html = new StringBuffer(51200);
		makeClassInfoHTML(html, oClassInfos);
		return html.toString();
	}

	/**
	 * 按过滤条件获取符合条件的节点。
	 * 
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public ClassInfos queryClassInfos(MethodContext context) throws Throwable {
		// The extra filter from the request narrows the children returned.
		int nParentId = context.getValue("ParentId", 0);
		WCMFilter oFilter = context.getExtraWCMFilter();
		return queryClassInfos(getLoginUser(), nParentId, oFilter);
	}

	/**
	 * 按过滤条件获取符合条件的节点。
	 * 
	 * @param loginUser
	 * @param nParentId
	 *            <=0：获取根节点
	 * @param oFilter
	 *            过滤条件
	 * @return
	 * @throws WCMException
	 */
	public ClassInfos queryClassInfos(User loginUser, int nParentId,
			WCMFilter oFilter) throws WCMException {
		ClassInfo oCInfo = null;
		// A non-positive id leaves the parent null, and the manager is queried for roots. A
		// positive id that matches nothing throws instead of falling back to roots.
		if (nParentId > 0) {
			oCInfo = findClassInfoById(nParentId);
		}
		return m_oClassInfoMgr.queryChildren(loginUser, oCInfo, oFilter);
	}

	/**
	 * 删除指定ID的节点
	 * 
	 * @param context
	 * @throws Throwable
	 */
	public void deleteClassInfo(MethodContext context) throws Throwable {
		User oUser = getLoginUser();
		// A positive objectId deletes one node; otherwise the objectIds list is used.
		int nId = context.getObjectId();
		if (nId > 0)
			deleteClassInfo(oUser, nId);
		else
			deleteClassInfo(oUser, context.getObjectIds());
	}

	/**
	 * 删除指定ID的节点
	 * 
	 * @param loginUser
	 * @param nClassInfoId
	 * @throws WCMException
	 */
	public void deleteClassInfo(User loginUser, int nClassInfoId)
			throws WCMException {
		// findClassInfoById throws error 200006 for an unknown id, so nothing is deleted in that
		// case.
		ClassInfo oCInfo = findClassInfoById(nClassInfoId);
		m_oClassInfoMgr.deleteClassInfo(loginUser, oCInfo);
	}

	/**
	 * 删除指定ID的节点
	 * 
	 * @param loginUser
	 * @param sCInfoIds
	 * @throws WCMException
	 */
	public void deleteClassInfo(User loginUser, String sCInfoIds)
			throws WCMException {
		ClassInfos oCInfos = ClassInfos.findByIds(loginUser, sCInfoIds);
		if (oCInfos == null) {
			throw new WCMException("指定节点没有找到！");
		}
		ClassInfo oCInfo;
		int nSize = oCInfos.size();
		for (int i = 0; i < nSize; i++) {
			oCInfo = (ClassInfo) oCInfos.getAt(i);
			// Ids that resolve to null entries are skipped, while the other nodes are still
			// deleted.
			if (oCInfo != null)
				m_oClassInfoMgr.deleteClassInfo(loginUser, oCInfo);
		}
	}

	/**
	 * 新建或者修改节点
	 * 
	 * @param context
	 * @return
	 * @throws WCMException
	 */
	public ClassInfo saveClassInfo(MethodContext context) throws WCMException {
		// PreviousId defaults to -2, which leaves the order unchanged. Name and Desc stay null
		// when absent, so the existing values are kept.
		return saveClassInfo(getLoginUser(), context.getObjectId(), context
				.getValue("ParentId", 0), context.getValue("PreviousId", -2),
				context.getValue("Name"), context.getValue("Desc"));
	}

	/**
	 * 获取当前登录用户
	 * 
	 * @return
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * 新建/修改分类节点，包括修改节点顺序
	 * 
	 * @param nId
	 * @param nParentId
	 * @param nPreviousId
	 * @param sName
	 * @param sDesc
	 * @return
	 * @throws WCMException
	 */
	public ClassInfo saveClassInfo(User loginUser, int nId, int nParentId,
			int nPreviousId, String sName, String sDesc) throws WCMException {
		ClassInfo oParentCI = null;
		// The parent is checked even when editing, but only a new node receives nParentId; an
		// existing node keeps its parent.
		if (nParentId > 0) {
			oParentCI = ClassInfo.findById(nParentId);
			if (oParentCI == null) {
				throw new WCMException("指定的父节点不存在！[Id=" + nParentId + "]");
			}
		}
		int nRootId = 0;
		ClassInfo oCInfo = null;
		if (nId > 0) {
			oCInfo = ClassInfo.findById(nId);
			if (oCInfo == null) {
				throw new WCMException("指定主题没有找到！[ID=" + nId + "]");
			}
		} else {
			oCInfo = ClassInfo.createNewInstance();
			oCInfo.setParentId(nParentId);
			// A new node's root is the parent's own id when the parent is a root, otherwise the
			// parent's root id. Example: parent 8 under root 3 gives rootId 3, and root parent 3
			// also gives 3.
			if (oParentCI != null)
				nRootId = (oParentCI.isRoot()) ? (oParentCI.getId()) : (oParentCI
						.getRootId());
			oCInfo.setRootId(nRootId); // 没有父节点时为0
		}

		if (sName != null)
			oCInfo.setName(sName);
		if (sDesc != null)
			oCInfo.setDesc(sDesc);
		// nPreviousId -1 stores order -1. A positive id copies that node's ClassOrder, so a
		// previous node with ClassOrder 4 gives order 4. The values 0, -2 and other negatives keep
		// the current order.
		if (nPreviousId == -1)
			oCInfo.setOrder(nPreviousId);
		else if (nPreviousId > 0) {
			int nOrder = DBManager
					.getDBManager()
					.sqlExecuteIntQuery(
							"select ClassOrder from XWCMCLASSINFO where CLASSINFOID=?",
							new int[] { nPreviousId });
			oCInfo.setOrder(nOrder);
		}

		oCInfo.save(loginUser);

		return oCInfo;
	}

	/**
	 * 将分类法集合转换为可视化HTML字符串
	 * 
	 * @param buf
	 *            可视化HTML字符串
	 * @param oClassInfos
	 *            分类法集合
	 */
	private void makeClassInfoHTML(StringBuffer buf, ClassInfos oClassInfos)
			throws WCMException {
		// Each element goes through the single-node overload, which also ignores null entries.
		int nSize = oClassInfos.size();
		for (int nIndex = 0; nIndex < nSize; nIndex++) {
			ClassInfo oCInfo = (ClassInfo) oClassInfos.getAt(nIndex);
			makeClassInfoHTML(buf, oCInfo);
		}
	}

	/**
	 * 把分类法对象转换为可视化HTML字符串
	 * 
	 * @param buf
	 *            StringBuffer对象
	 * @param oCInfo
	 *            分类法对象
	 * @throws WCMException
	 */
	private void makeClassInfoHTML(StringBuffer buf, ClassInfo oCInfo)
			throws WCMException {
		if (oCInfo == null)
			return;
		appendOneClassInfoHTML(buf, oCInfo);

		// 有子节点时输出空的ul，供异步加载

		int nCount = DBManager
				.getDBManager()
				.sqlExecuteIntQuery(
						"select CLASSINFOID from XWCMCLASSINFO where ParentId=?",
						new int[] { oCInfo.getId() });
		if (nCount > 0)
			buf.append("<ul></ul>\n");

	}

	/**
	 * 拼接某节点在树型结构中的HTML字符串
	 * 
	 * @param buf
	 * @param oCInfo
	 */
	private void appendOneClassInfoHTML(StringBuffer buf, ClassInfo oCInfo) {
		// Example: id 7 produces a div with objectId=7 and id=node_7 around a link whose text is
		// the name after CMyString.transDisplay. The attribute values are unquoted.
		buf.append("<div objectId=");
		buf.append(oCInfo.getId());
		buf.append(" id=node_");
		buf.append(oCInfo.getId());
		buf.append(">");
		buf.append("<a href=#>");
		buf.append(CMyString.transDisplay(oCInfo.getName()));
		buf.append("</a>");
		buf.append("</div>");
	}

	/**
	 * @param context
	 * @return
	 * @throws Throwable
	 * @see com.calbedor.webframework.provider.IFindByIdServiceProvider#findById(MethodContext)
	 */
	public Object findById(MethodContext context) throws Throwable {
		getLoginUser();
		int nId = context.getObjectId();
		ClassInfo oCI = null;
		// Id 0 returns a new unsaved instance, so a create form can be filled from the same call;
		// any other id must exist or error 200006 is thrown.
		if (nId == 0) {
			oCI = ClassInfo.createNewInstance();
		} else {
			oCI = findClassInfoById(nId);
		}
		return oCI;
	}

	private ClassInfo findClassInfoById(int nId) throws WCMException {
		ClassInfo oCI;
		oCI = ClassInfo.findById(nId);
		if (oCI == null) {
			throw new WCMException(200006,
					"指定的分类不存在！[ID=" + nId + "]");
		}
		return oCI;
	}

	/**
	 * @param context
	 * @return
	 * @throws WCMException
	 */
	public Object exists(MethodContext context) throws WCMException {
		WCMFilter oFilter = context.getExtraWCMFilter();
		String sProperty = "CName";
		// propertyName defaults to CName.
		sProperty = CMyString.showNull(context.getValue("propertyName"),
				sProperty);
		// 属性名会直接拼入SQL，只允许字段名字符
		if (!sProperty.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new WCMException("属性名不合法！[propertyName=" + sProperty + "]");
		}
		// Selects ClassInfoID where the column equals the bound propertyValue, merged with any
		// request filter. Example: CName and Law look for a node named Law; a positive id returns
		// that node, otherwise null.
		WCMFilter oFilter2 = new WCMFilter("XWCMCLASSINFO",
				sProperty + "=?", "", "ClassInfoID");
		oFilter2.addSearchValues(context.getValue("propertyValue"));
		int nId = DBManager.getDBManager().sqlExecuteIntQuery(
				oFilter2.mergeWith(oFilter));
		if (nId > 0) {
			return ClassInfo.findById(nId);
		}
		return null;
	}

	/**
	 * 获取单个分类法在分类法树形中的非ROOT节点位置，节点序号用“,”号分开。
	 * 
	 * @param context
	 * @return
	 * @throws WCMException
	 */
	public String getPath(MethodContext context) throws WCMException {
		int nId = context.getValue("objectId", 0);
		// objectId defaults to 0 when absent, so a missing parameter is rejected here.
		if (nId == 0) {
			throw new WCMException("没有指定分类法ID");
		}
		ClassInfo oCI = ClassInfo.findById(nId);
		if (oCI == null)
			throw new WCMException(200006,
					"指定的分类不存在！[ID=" + nId + "]");
		return m_oClassInfoMgr.getPath(oCI);
	}

	/**
	 * 导入分类法服务。支持zip和txt导入
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public Reports importClassInfos(MethodContext context) throws Exception {
		String fname = context.getValue("importFile");
		Reports reports = new Reports("从文件[" + fname + "]导入分类法!");
		String sExtName = CMyFile.extractFileExt(fname); // //提取文件的扩展名
		// A missing or blank extension is reported rather than thrown. getAbsoluteFileName below
		// can still throw when the file cannot be located.
		if ((sExtName == null) || (sExtName = sExtName.trim()).length() == 0) {
			reports.addFailedReport("参数[ImportFile=" + fname + "]不正确！没有后缀名",
					null);
		} else {
			// The extension is compared in upper case, so .txt and .Zip are both accepted.
			sExtName = sExtName.toUpperCase();
			String osFileName = getAbsoluteFileName(fname);
			if (sExtName.equals("TXT"))
				importFromTXT(osFileName, reports, context);
			else if (sExtName.equals("ZIP"))
				importFromZIP(osFileName, reports, context);
			else
				reports.addFailedReport("参数[ImportFile=" + fname
						+ "]后缀不正确！不是.zip后缀名", null);
		}
		return reports;
	}

	private void importFromTXT(String osFileName, Reports reports,
			MethodContext context) throws Exception {
		// ContainCode defaults to true and importType to 0; both go straight to ClassInfoUtil.
		boolean bIsContainsCode = context.getValue("ContainCode", true);
		int nMode = context.getValue("importType", 0);
		ClassInfoUtil oClassInfoUtil = new ClassInfoUtil();
		// The root name is the file name without path or extension, so law.txt imports as law.
		String sRootName = CMyFile.extractMainFileName(osFileName);
		try {
			boolean bOK = oClassInfoUtil.importClassInfos(sRootName,
					osFileName, bIsContainsCode, nMode, 0);
			// A false result adds no report. Exceptions are caught and reported, so one bad file
			// does not stop the other files of a ZIP import.
			if (bOK) {
				reports.addSucessedReport("成功导入分类法：" + sRootName);
			}
		} catch (Exception e) {
			reports.addFailedReport("导入分类法[" + sRootName + "]失败", e);
		}
	}

	private void importFromZIP(String osFileName, Reports reports,
			MethodContext context) {
		String sAbsPath = CMyFile.extractFilePath(osFileName);
		// Extracts into a folder beside the archive, named temp followed by the current time in
		// milliseconds.
		String sUnZipPath = sAbsPath + "temp" + System.currentTimeMillis()
				+ File.separator;
		try {
			CMyUnZipFile oFile = new CMyUnZipFile(osFileName, sUnZipPath);
			try {
				oFile.addFileExtFilters("TXT"); // 只取TXT文件
				oFile.doUnZipAnd();
				List oList = oFile.getFilteredFiles();
				Object[] files = null;
				if (oList != null && !oList.isEmpty()) {
					files = oList.toArray();
					// Files are imported from the last in the filtered list to the first, each
					// getting its own report entry.
					for (int m = files.length - 1; m >= 0; --m) {
						importFromTXT((String) files[m], reports, context);
					}
				}

			} catch (CMyException e) {
				reports.addFailedReport("Zip文件解压失败![File=" + osFileName
						+ ",DstPath=" + sUnZipPath + "]", e);
			}
		} catch (Exception other) {
			reports.addFailedReport("导入分类法失败!", other);
		}
	}

	/**
	 * Tries the U0 and ST file types in turn. The first type FilesMan accepts decides the
	 * directory through mapFilePath, and the resulting path must exist on disk or a WCMException
	 * is thrown.
	 */
	private String getAbsoluteFileName(String sFileName) throws WCMException {
		String sAbsFileName = null;
		FilesMan fm = FilesMan.getFilesMan();
		String sPostFix[] = { "U0", "ST" };
		for (int i = 0; i < sPostFix.length; ++i) {
			if (FilesMan.isValidFile(sFileName, sPostFix[i])) {
				sAbsFileName = fm.mapFilePath(sFileName, 0) + sFileName;
				break;
			}
		}

		if (sAbsFileName == null) {
			throw new WCMException("文件不存在！[FileName=" + sFileName + "]");
		}
		if (CMyFile.fileExists(sAbsFileName) == false)
			throw new WCMException("文件不存在！[FileName=" + sAbsFileName + "]");
		return sAbsFileName;
	}
}
