/*
 * Serves classification (ClassInfo) metadata operations as self-defined service methods. Each
 * method reads request parameters from a MethodContext, gets the login user and hands off to
 * ClassInfoViewService, ClassInfoMgr, the class-info view manager or PublishServer. Query methods
 * build parameterised WCMFilter where-clauses, and getSQLByIds turns a comma-separated id list
 * into "?" placeholders while adding the matching search values to the same filter. The
 * document-count methods return JSON maps keyed by class id. preview and publish wrap each
 * selected class as a publish folder, attach outline templates, then preview or publish it.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.JSONHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.center.ClassInfoViewMgr;
import com.calbedor.components.metadata.center.IClassInfoViewMgr;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfoMgr;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.components.metadata.publish.PublishFolderClassImpl;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.CMyResultSets;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.HashMap;

public class ClassInfoViewServiceProvider implements ISelfDefinedServiceProvider {

	/**
	 * Does the real work for queryViews, queryDocuments and queryClassInfos1; the other methods
	 * build their filters here instead.
	 */
	private ClassInfoViewService m_oClassInfoViewServices = null;

	/**
	 * 分类元数据中心(单例)
	 */
	private IClassInfoViewMgr m_oClassInfoViewMgr = null;

	/**
	 * 分类中心
	 */
	private ClassInfoMgr m_oClassInfoMgr = new ClassInfoMgr();

	/**
	 * Taken from PublishServer.getInstance() in the constructor; only preview and publish use it.
	 */
	private PublishServer		m_oPublishServer	= null;
	/**
	 * Created through DreamFactory by id when the provider is built; preview and publish use it to
	 * attach outline templates to each folder before previewing or publishing it.
	 */
	private TemplateEmployMgr employMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
	public ClassInfoViewServiceProvider() {
		m_oClassInfoViewServices = new ClassInfoViewService();
		m_oPublishServer = PublishServer.getInstance();
		// 分类元数据中心
		m_oClassInfoViewMgr = (ClassInfoViewMgr) DreamFactory.createObjectById("IClassInfoViewMgr");
	}

	/**
	 * @param _methodContext
	 * @service classInfoId
	 * @throws Throwable
	 */
	public MetaViews queryViews(MethodContext _methodContext) throws Throwable {
		User _currUser = getLoginUser();

		String sClassInfoId = _methodContext.getValue("classInfoId");
		boolean _bContainChildClassInfo = _methodContext.getValue("withChildren", false);

		// The request's extra filter is passed through unchanged; withChildren is false when
		// absent, so only the named class is considered unless the caller asks for its children.
		return m_oClassInfoViewServices.queryViews(_currUser, sClassInfoId, _methodContext.getExtraWCMFilter(),
				_bContainChildClassInfo);
	}

	/**
	 * 根据分类获取含有分类字段的视图
	 * 
	 * @param _methodContext
	 * @return
	 * @throws Throwable
	 */
	public MetaViews queryViewsByClassInfo(MethodContext _methodContext) throws Throwable {
		User currUser = getLoginUser();

		WCMFilter filter = new WCMFilter();

		// Correlated subquery: XWCMViewInfo refers to the outer view query, so a view is kept only
		// if one of its fields has the given type. Placeholders must stay in the same order as
		// addSearchValues: field type first, then root id.
		String sWhere = "select 1 from XWCMViewFieldInfo where XWCMViewInfo.ViewInfoId = XWCMViewFieldInfo.ViewId and XWCMViewFieldInfo.FieldType=?";
		// 分类字段类型
		filter.addSearchValues(10);
		// 分类过滤
		int nClassInfoId = _methodContext.getValue("ClassInfoId", 0);
		// Zero means no class restriction, and an id that is not found also drops the class
		// condition silently.
		if (nClassInfoId != 0) {
			ClassInfo oClassInfo = ClassInfo.findById(nClassInfoId);
			if (oClassInfo != null) {
				sWhere += " and XWCMViewFieldInfo.ClassId=?";
				// The match uses the class's root id, so every class in one tree selects the same
				// views; e.g. class 57 with root 3 binds ClassId=3.
				filter.addSearchValues(oClassInfo.getRootId());
			}
		}

		filter.setWhere("exists (" + sWhere + ")");
		return MetaViews.openWCMObjs(currUser, filter);
	}

	/**
	 * @param _methodContext
	 * @service classInfoId
	 * @throws Throwable
	 */
	public Documents queryDocuments(MethodContext _methodContext) throws Throwable {
		User _currUser = getLoginUser();

		String sClassInfoId = _methodContext.getValue("classInfoId");
		boolean _bContainChildClassInfo = _methodContext.getValue("withChildren", false);
		// Newest documents first by crtime; when neither viewId nor docTitle is given, the filter
		// only orders the results.
		WCMFilter filter = new WCMFilter(null, null, "crtime desc", null);
		int nViewId = _methodContext.getValue("viewId", 0);
		String sDocTitle = _methodContext.getValue("docTitle");
		// viewId is matched against docKind, and the title is searched as a substring; e.g.
		// docTitle "news" binds "%news%".
		if (nViewId != 0 && sDocTitle != null) {
			filter.setWhere("docKind=? and docTitle like ?");
			filter.addSearchValues(nViewId);
			filter.addSearchValues("%" + sDocTitle + "%");
		} else if (nViewId != 0) {
			filter.setWhere("docKind=?");
			filter.addSearchValues(nViewId);
		} else if (sDocTitle != null) {
			filter.setWhere("docTitle like ?");
			filter.addSearchValues("%" + sDocTitle + "%");
		}

		Documents documents = m_oClassInfoViewServices.queryDocuments(_currUser, sClassInfoId, filter,
				_bContainChildClassInfo);
		// Adds VIEWDESC and VIEWNAME only to the documents on the requested page.
		extendDocumentProperties(_methodContext, documents);
		return documents;
	}

	/**
	 * 查询一批文档关联的分类，如果指定了分类，则只保留该分类及其子分类
	 * 
	 * @param _methodContext
	 * @return
	 * @throws Throwable
	 */
	public ClassInfos queryClassInfos(MethodContext _methodContext) throws Throwable {
		User _currUser = getLoginUser();
		// docId wins over docIds; either may hold a comma-separated list because getSQLByIds
		// splits on commas.
		String sDocumentIds = _methodContext.getValue("docId");
		if (CMyString.isEmpty(sDocumentIds)) {
			sDocumentIds = _methodContext.getValue("docIds");
			if (CMyString.isEmpty(sDocumentIds)) {
				throw new WCMException(I18NMessage.get(ClassInfoViewServiceProvider.class,"ClassInfoViewServiceProvider.label1", "没有指定参数docId/docIds"));
			}
		}
		// One filter gathers all search values in the order their placeholders appear: document
		// ids first, then class ids.
		WCMFilter oFilter = new WCMFilter();
		StringBuffer sbWhere = new StringBuffer();
		sbWhere.append("ClassInfoId in (");
		sbWhere.append("select ClassInfoId from XWCMClassInfoView");
		sbWhere.append(" where MetaDataId in (");
		// E.g. docIds "4,9" yields "ClassInfoId in (select ClassInfoId from XWCMClassInfoView
		// where MetaDataId in (?,?)".
		sbWhere.append(getSQLByIds(oFilter, sDocumentIds));
		sbWhere.append(")");

		int nClassInfoId = _methodContext.getValue("classInfoId", 0);
		if (nClassInfoId != 0) {
			// 如果存在，则过滤出所有的分类
			ClassInfo oClassInfo = ClassInfo.findById(nClassInfoId);
			if (oClassInfo == null) {
				throw new WCMException(I18NMessage.get(ClassInfoViewServiceProvider.class,"ClassInfoViewServiceProvider.label2", "指定的分类已经删除，分类ID[") + nClassInfoId + "]");
			}
			String sIds = String.valueOf(nClassInfoId);
			// Descendant ids come back comma-separated, or null when there are none; they are
			// appended after the given id, so the class itself is always included.
			String sChildrendIds = m_oClassInfoMgr.queryChildrenWithAllLevel(_currUser, oClassInfo, null);
			if (sChildrendIds != null) {
				sIds += ("," + sChildrendIds);
			}
			sbWhere.append(" and ClassInfoId in (");
			sbWhere.append(getSQLByIds(oFilter, sIds));
			sbWhere.append(")");
		}
		// Closes the outer "ClassInfoId in (" opened at the start; it is needed whether or not a
		// class was given.
		sbWhere.append(")");

		oFilter.setWhere(sbWhere.toString());
		return ClassInfos.openWCMObjs(_currUser, oFilter);
	}

	/**
	 * Variant that leaves document matching to ClassInfoViewService.queryClassInfos and passes
	 * only the class-subtree restriction, or a null filter when no classInfoId is given.
	 */
	public ClassInfos queryClassInfos1(MethodContext _methodContext) throws Throwable {
		User _currUser = getLoginUser();
		String sDocumentIds = _methodContext.getValue("docId");
		if (CMyString.isEmpty(sDocumentIds)) {
			sDocumentIds = _methodContext.getValue("docIds");
			if (CMyString.isEmpty(sDocumentIds)) {
				throw new WCMException(I18NMessage.get(ClassInfoViewServiceProvider.class,"ClassInfoViewServiceProvider.label1", "没有指定参数docId/docIds"));
			}
		}

		WCMFilter oFilter = null;

		int nClassInfoId = _methodContext.getValue("classInfoId", 0);
		if (nClassInfoId != 0) {
			// 如果存在，则过滤出所有的分类
			ClassInfo oClassInfo = ClassInfo.findById(nClassInfoId);
			if (oClassInfo == null) {
				throw new WCMException(I18NMessage.get(ClassInfoViewServiceProvider.class,"ClassInfoViewServiceProvider.label2", "指定的分类已经删除，分类ID[") + nClassInfoId + "]");
			}
			String sIds = String.valueOf(nClassInfoId);
			String sChildrendIds = m_oClassInfoMgr.queryChildrenWithAllLevel(_currUser, oClassInfo, null);
			if (sChildrendIds != null) {
				sIds += ("," + sChildrendIds);
			}
			oFilter = new WCMFilter();
			// Wraps the placeholders so that ids "7,12" become "ClassInfoId in (?,?)" with "7" and
			// "12" bound.
			StringBuffer sbWhere = getSQLByIds(oFilter, sIds);
			sbWhere.append(")");
			sbWhere.insert(0, "ClassInfoId in (");
			oFilter.setWhere(sbWhere.toString());
		}

		return m_oClassInfoViewServices.queryClassInfos(_currUser, sDocumentIds, oFilter);
	}

	/**
	 * Returns one "?" per comma-separated element, joined by commas, and adds each element as a
	 * string search value to the filter. The caller must place the returned text in the
	 * where-clause at the point matching the order in which values were added; e.g. "5,8" gives
	 * "?,?" with "5" and "8".
	 */
	private StringBuffer getSQLByIds(WCMFilter _oFilter, String _sIds) {
		String[] aIds = _sIds.split(",");
		StringBuffer sbWhere = new StringBuffer(aIds.length * 2);
		for (int i = 0; i < aIds.length; i++) {
			sbWhere.append("?,");
			_oFilter.addSearchValues(aIds[i]);
		}
		// Drops the trailing comma left by the loop.
		if (sbWhere.length() > 0)
			sbWhere.setLength(sbWhere.length() - 1);
		return sbWhere;
	}

	/**
	 * 根据当前用户查询各分类对应的文档数据
	 * 
	 * @param _methodContext
	 * @return
	 * @throws Throwable
	 */
	public String queryDocNumMapping(MethodContext _methodContext) throws Throwable {

		// Builds a map from class id (as a string) to document count; a docTitle restricts the
		// counts to documents whose titles contain it.
		User loginUser = getLoginUser();

		HashMap oDocNumWithChild = new HashMap();

		WCMFilter filter = null;

		String docTitle = _methodContext.getValue("docTitle");
		if (docTitle != null && docTitle.length() >= 0) {
			filter = new WCMFilter();
			String sWhere = "MetaDataId in (select docId from WCMDocument where docTitle like ?)";
			filter.setWhere(sWhere);
			filter.addSearchValues("%" + docTitle + "%");
		}

		// 根据分类ID查询分类对象
		ClassInfos oClassInfos = null;
		String sClassInfoIds = _methodContext.getValue("classInfoIds");
		// classInfoIds takes precedence. Otherwise the children of classInfoId are counted, and
		// when that class is absent or not found, the overall count is first stored under key "0"
		// and children are queried with a null parent.
		if (sClassInfoIds != null) {
			oClassInfos = ClassInfos.findByIds(loginUser, sClassInfoIds);
		} else {
			ClassInfo _oClassInfo = null;
			String sClassInfoId = _methodContext.getValue("classInfoId");
			if (sClassInfoId != null) {
				// A non-numeric classInfoId makes Integer.parseInt throw NumberFormatException.
				_oClassInfo = ClassInfo.findById(Integer.parseInt(sClassInfoId));
			}
			if (_oClassInfo == null) {
				oDocNumWithChild.put("0", new Integer(m_oClassInfoViewMgr.queryDocumentNum(loginUser, null, filter)));
			}
			oClassInfos = m_oClassInfoMgr.queryChildren(loginUser, _oClassInfo, null);
		}

		int nSize = oClassInfos.size();

		for (int i = 0; i < nSize; i++) {
			ClassInfo oClassInfo = (ClassInfo) oClassInfos.getAt(i);
			if (oClassInfo != null) {
				oDocNumWithChild.put(String.valueOf(oClassInfo.getId()),
						new Integer(m_oClassInfoViewMgr.queryDocumentNum(loginUser, oClassInfo, filter)));
			}
		}

		// Keeps the JSON non-empty by reporting NoObject as 0 when nothing was counted.
		if (oDocNumWithChild.size() == 0) {
			oDocNumWithChild.put("NoObject", new Integer(0));
		}

		// Tells the framework that the returned string is already JSON.
		_methodContext.setReturnJSON(true);

		return JSONHelper.toSimpleJSON(oDocNumWithChild, 0);
	}

	/**
	 * 根据当前用户查询各分类对应的文档数据
	 * 
	 * @param _methodContext
	 * @return
	 * @throws Throwable
	 */
	public String queryDocNumMapping2(MethodContext _methodContext) throws Throwable {

		HashMap oDocNumWithChild = new HashMap();

		// A single grouped query counts distinct documents per class over the whole table; keyed
		// by ClassInfoId, so the recursion can look up each class by id without further queries.
		String sSQL = "Select ClassInfoId, Count(distinct MetaDataId) As DocNum from XWCMClassInfoView Group By ClassInfoId";
		CMyResultSets oResoutSets = new CMyResultSets();
		oResoutSets.open(sSQL, "ClassInfoId");

		// When no class is found the recursion starts with a null class, sums the top-level
		// subtrees and stores the total under "0".
		ClassInfo oClassInfo = ClassInfo.findById(_methodContext.getValue("classInfoId", 0));

		queryDocNumMapping(oDocNumWithChild, oClassInfo, oResoutSets);

		_methodContext.setReturnJSON(true);

		return JSONHelper.toSimpleJSON(oDocNumWithChild, 0);
	}

	/**
	 * Depth-first: each class's total is its own DocNum row plus its children's totals, and every
	 * visited class is recorded in the map. E.g. class 2 with DocNum 4 and children 5 (DocNum 3)
	 * and 6 (no row) stores 5→3, 6→0, 2→7. A document tagged in both parent and child is counted
	 * in both.
	 */
	private int queryDocNumMapping(HashMap _oDocNumWithChild, ClassInfo _oClassInfo, CMyResultSets oResoutSets) throws WCMException {

		User loginUser = getLoginUser();

		int docNum = 0;

		ClassInfos _oClassInfos = m_oClassInfoMgr.queryChildren(loginUser, _oClassInfo, null);
		int _nSize = _oClassInfos.size();
		for (int j = 0; j < _nSize; j++) {
			ClassInfo oClassInfo = (ClassInfo) _oClassInfos.getAt(j);
			if (oClassInfo != null) {
				docNum += queryDocNumMapping(_oDocNumWithChild, oClassInfo, oResoutSets);
			}
		}

		if (_oClassInfo == null) {
			_oDocNumWithChild.put("0", new Integer(docNum));
		} else {
			BaseObj aObj = oResoutSets.getById(_oClassInfo.getId());
			if (aObj != null) {
				docNum += aObj.getPropertyAsInt("DocNum", 0);
			}
			_oDocNumWithChild.put(String.valueOf(_oClassInfo.getId()), new Integer(docNum));
		}

		return docNum;
	}

	/**
	 * 虚拟目录预览(预览目录对应的文档列表)
	 * 
	 * @param _methodContext
	 * @return
	 * @throws Throwable
	 */
	public String preview(MethodContext _methodContext) throws Throwable {
		// 获取到当前用户
		User loginUser = getLoginUser();
		// 请求需要预览的虚拟目录
		ClassInfos oClassInfos = null;
		// 查询出需要预览的目录ID
		int nParentId = _methodContext.getValue("ParentId", 0);
		// For a root class, every class carrying that RootId is fetched in one query instead of
		// only the direct children.
		if (nParentId > 0) {
			ClassInfo parent = ClassInfo.findById(nParentId);
			// 如果是根节点，则直接查询该节点下的所有目录
			if (parent != null && parent.isRoot()) {
				WCMFilter filter = new WCMFilter("", "RootId=?", "");
				filter.addSearchValues(nParentId);
				oClassInfos = ClassInfos.openWCMObjs(loginUser, filter);
			} else
				oClassInfos = m_oClassInfoMgr.queryChildren(loginUser, parent, null);
		}
		// 预览
		String[] pWarning = new String[1];
		// The result holds URLCount (the total as a string) and Data, an array with one map per
		// class holding Name, URLs and any Warning or Exception.
		HashMap hResult = new HashMap(2);
		int nURLCount = 0;
		Object[] pResult = new Object[oClassInfos.size()];
		HashMap hTemp = null;
		int nSize = oClassInfos.size();
		for (int i = 0; i < nSize; i++) {
			hTemp = new HashMap(2);
			ClassInfo classInfo = (ClassInfo) oClassInfos.getAt(i);
			hTemp.put("Name", classInfo.getName());
			PublishFolderClassImpl folder = (PublishFolderClassImpl) PublishElementFactory.makeElementFrom(classInfo);
			employMgr.setOutlineTemplates(folder, _methodContext.getValue("TemplateIds"), true);
			String[] pURL;
			try {
				// 核心方法，预览目录对应的文档列表
				pURL = m_oPublishServer.previewFolder(folder, pWarning);
				if (pWarning[0] != null)
					hTemp.put("Warning", pWarning[0]);
			} catch (Exception e) {
				// A failing folder does not stop the loop; it adds zero URLs and records the error
				// instead.
				pURL = new String[0];
				// Keeps only the message's first line by cutting at the first newline (char 10)
				// when it is not at position 0.
				int nPos = e.getMessage().indexOf(10);
				String sMessage = e.getMessage();
				if (nPos > 0)
					sMessage = sMessage.substring(0, nPos);
				hTemp.put("Exception", sMessage);
				hTemp.put("ExceptionDetail", CMyException.getStackTraceText(e));
			}
			nURLCount += pURL.length;
			hTemp.put("URLs", pURL);
			pResult[i] = hTemp;
		}
		hResult.put("URLCount", String.valueOf(nURLCount));
		hResult.put("Data", pResult);
		_methodContext.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(hResult, 0);
	}

	/**
	 * 虚拟目录发布
	 * 
	 * @param _methodContext
	 * @throws Throwable
	 */
	public void publish(MethodContext _methodContext) throws Throwable {
		// 获取当前用户
		User loginUser = getLoginUser();
		// 请求需要发布的虚拟目录
		ClassInfos oClassInfos = null;
		// 查询出需要发布的目录ID
		int nParentId = _methodContext.getValue("ParentId", 0);
		// Selects classes the same way as preview: all classes of a root's tree, or the children
		// of a non-root parent.
		if (nParentId > 0) {
			ClassInfo parent = ClassInfo.findById(nParentId);
			// 如果是根节点，则直接查询该节点下的所有目录
			if (parent != null && parent.isRoot()) {
				WCMFilter filter = new WCMFilter("", "RootId=?", "");
				filter.addSearchValues(nParentId);
				oClassInfos = ClassInfos.openWCMObjs(loginUser, filter);
			} else
				oClassInfos = m_oClassInfoMgr.queryChildren(loginUser, parent, null);
		}
		Object[] pResult = new Object[oClassInfos.size()];
		HashMap hTemp = null;
		// 循环读取请求返回的目录
		int nSize = oClassInfos.size();
		for (int i = 0; i < nSize; i++) {
			hTemp = new HashMap(2);
			ClassInfo classInfo = (ClassInfo) oClassInfos.getAt(i);
			hTemp.put("Name", classInfo.getName());
			PublishFolderClassImpl folder = (PublishFolderClassImpl) PublishElementFactory.makeElementFrom(classInfo);
			// 设置模板
			employMgr.setOutlineTemplates(folder, _methodContext.getValue("TemplateIds"), true);
			// 核心方法，发布文档列表到虚拟目录
			m_oPublishServer.publishFolder(folder, 8);
			pResult[i] = hTemp;
		}
	}

	/**
	 * Reads the current login user from ContextHelper; each public method fetches it once per
	 * call.
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * Only the documents on the requested page are enriched; without a context the page size is -1
	 * and the index is 1. Views are cached by id so each is loaded once per call, and documents
	 * with DocKind 0 or a missing view are left unchanged.
	 */
	private void extendDocumentProperties(MethodContext _methodContext, Documents _documents) throws WCMException {
		if (_documents == null || _documents.isEmpty()) {
			return;
		}
		HashMap viewsHashMap = new HashMap(20);
		int nPageSize = -1;
		int nPageIndex = 1;
		if (_methodContext != null) {
			nPageSize = _methodContext.getPageSize();
			nPageIndex = _methodContext.getPageIndex();
		}
		CPager currPager = new CPager(nPageSize);
		currPager.setCurrentPageIndex(nPageIndex);
		currPager.setItemCount(_documents.size());

		// Pager indexes start at 1 while the list starts at 0, hence getAt(i - 1).
		for (int i = currPager.getFirstItemIndex(); i <= currPager.getLastItemIndex(); i++) {
			Document document = (Document) _documents.getAt(i - 1);
			if (document != null) {
				int viewId = document.getPropertyAsInt("DocKind", 0);
				if (viewId != 0) {
					Integer key = new Integer(viewId);
					MetaView metaView = (MetaView) viewsHashMap.get(key);
					if (metaView == null) {
						metaView = MetaView.findById(viewId);
						if (metaView == null) {
							continue;
						}
						viewsHashMap.put(key, metaView);
					}
					document.getProperties().put("VIEWDESC", metaView.getDesc());
					document.getProperties().put("VIEWNAME", metaView.getName());
				}
			}

		}
	}
}
