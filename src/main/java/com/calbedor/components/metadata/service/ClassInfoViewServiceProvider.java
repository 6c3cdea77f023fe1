/*
 * Exposes category-view queries, document counts, preview and publishing as service methods driven
 * by a MethodContext. Each method reads request parameters and builds WCMFilter where-clauses
 * whose ? placeholders are bound in the same order. It then delegates to ClassInfoViewService or
 * the view manager, or opens objects directly. The count methods build a map from category id to
 * document count and return it as JSON. Preview and publish wrap each selected category as a
 * publish folder, apply outline templates from TemplateIds and call the shared PublishServer. The
 * current user always comes from ContextHelper.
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
import java.util.Map;

public class ClassInfoViewServiceProvider implements ISelfDefinedServiceProvider
{
	private ClassInfoViewService m_oClassInfoViewServices = null;
	private IClassInfoViewMgr m_oClassInfoViewMgr = null;
	private ClassInfoMgr m_oClassInfoMgr = new ClassInfoMgr();
	private PublishServer m_oPublishServer = null;
	/**
	 * Looked up at field initialization, before the constructor body runs; it sets outline
	 * templates on each folder before preview or publish.
	 */
	private TemplateEmployMgr employMgr = (TemplateEmployMgr)DreamFactory.createObjectById("TemplateEmployMgr");
	public ClassInfoViewServiceProvider()
	{
		m_oClassInfoViewServices = new ClassInfoViewService();
		m_oPublishServer = PublishServer.getInstance();
		// The cast is to the concrete ClassInfoViewMgr, so the factory must return that class for
		// "IClassInfoViewMgr" or construction fails with ClassCastException.
		m_oClassInfoViewMgr = (ClassInfoViewMgr)DreamFactory.createObjectById("IClassInfoViewMgr");
	}

	/**
	* 查询指定分类下关联的逻辑视图
	*/
	public MetaViews queryViews(MethodContext methodContext)throws Throwable
	{
		User loginUser = getLoginUser();		
		String ClassInfoId = methodContext.getValue("classInfoId");
		// With withChildren true, classInfoId must be a single id, because the service parses it
		// as one integer.
		boolean withChildren = methodContext.getValue("withChildren", false);		
		return m_oClassInfoViewServices.queryViews(loginUser, ClassInfoId, methodContext.getExtraWCMFilter(), withChildren);
	}
	
	/**
	 * 查询支持指定的分类或所有分类的所有视图
	 * @param methodContext
	 * @return
	 * @throws Throwable
	 */
	public MetaViews queryViewsByClassInfo(MethodContext methodContext) throws Throwable{
		User loginUser = getLoginUser();
		WCMFilter filter = new WCMFilter();
		// The exists subquery keeps only views with at least one field of type 10; XWCMViewInfo
		// refers to the outer table opened by MetaViews.
		String where = 	"select 1 from XWCMViewFieldInfo where " +
						"XWCMViewInfo.ViewInfoId = XWCMViewFieldInfo.ViewId " +
						"and XWCMViewFieldInfo.FieldType=?";
		filter.addSearchValues(10);
		int classInfoId = methodContext.getValue("ClassInfoId", 0);
		if(classInfoId != 0){
			ClassInfo classInfo = ClassInfo.findById(classInfoId);
			// The ClassId condition binds the category's root id, not its own id, so any category
			// in a tree selects the views bound to its root; the value is added after 10 to match
			// placeholder order.
			if(classInfo != null){
				where += " and XWCMViewFieldInfo.ClassId=?";
				filter.addSearchValues(classInfo.getRootId());
			}
		}
		// The clause is wrapped only after every condition is appended, so the closing parenthesis
		// follows the optional ClassId test.
		filter.setWhere("exists (" + where + ")");
		return MetaViews.openWCMObjs(loginUser, filter);
	}
	
	/**
	* 查询指定分类下的文档数据
	*/
	public Documents queryDocuments(MethodContext methodContext)throws Throwable
	{
		User loginUser = getLoginUser();		
		String ClassInfoId = methodContext.getValue("classInfoId");
		boolean withChildren = methodContext.getValue("withChildren", false);
		// Newest documents come first by crtime; the where clause stays unset when neither viewId
		// nor docTitle is given.
		WCMFilter wcmFilter = new WCMFilter(null, null, "crtime desc", null);
		//按视图类型过滤
		int viewId = methodContext.getValue("viewId", 0);
		//按标题模糊匹配
		String docTitle = methodContext.getValue("docTitle");
		// Values are added in placeholder order; docTitle is wrapped in % for a contains match,
		// e.g. "news" becomes "%news%".
		if(viewId!=0 && docTitle!=null){
			wcmFilter.setWhere("docKind=? and docTitle like ?");
			wcmFilter.addSearchValues(viewId);
			wcmFilter.addSearchValues('%'+docTitle+'%');
		}else if(viewId!=0){
			wcmFilter.setWhere("docKind=?");
			wcmFilter.addSearchValues(viewId);
		}else if(docTitle!=null){
			wcmFilter.setWhere("docTitle like ?");
			wcmFilter.addSearchValues('%'+docTitle+'%');
		}
		Documents documents = m_oClassInfoViewServices.queryDocuments(loginUser, ClassInfoId, wcmFilter, withChildren);
		// Only documents on the requested page get VIEWNAME and VIEWDESC.
		extendDocumentProperties(methodContext, documents);
		return documents;
	}
	
	/**
	* 查询指定的多个文档分别关联着哪些分类
	*/
	public ClassInfos queryClassInfos(MethodContext methodContext)throws Throwable
	{
		User loginUser = getLoginUser();		
		// docId takes precedence over docIds; when both are empty, the method throws before any
		// query runs.
		String docId = methodContext.getValue("docId");
		if(CMyString.isEmpty(docId))
		{
			docId = methodContext.getValue("docIds");
			if(CMyString.isEmpty(docId))
			{
				throw new WCMException(I18NMessage.get(ClassInfoViewServiceProvider.class, "ClassInfoViewServiceProvider.label1", "没有指定参数docId/docIds"));
			}
		}
		// One filter collects the bind values for both id lists, so document ids are added before
		// category ids, matching their placeholder order in the final SQL.
		WCMFilter filter = new WCMFilter();
		StringBuffer buffer = new StringBuffer();
		// With docId "4,5" and no classInfoId, the where becomes "ClassInfoId in (select
		// ClassInfoId from XWCMClassInfoView where MetaDataId in (?,?))"; a category restriction
		// is appended inside the subquery.
		buffer.append("ClassInfoId in (");
		{
			buffer.append("select ClassInfoId from XWCMClassInfoView");
			buffer.append(" where MetaDataId in (");
			{
				buffer.append(getSQLByIds(filter, docId));
			}
			buffer.append(")");//end of in
		}
		int classInfoId = methodContext.getValue("classInfoId", 0);
		if(classInfoId!=0)
		{
			ClassInfo classInfo = ClassInfo.findById(classInfoId);
			if(classInfo==null)
			{
				throw new WCMException(I18NMessage.get(ClassInfoViewServiceProvider.class, "ClassInfoViewServiceProvider.label2", "指定的分类已经删除，分类ID[")+classInfoId+"]");
			}
			String sClassInfoIds = String.valueOf(classInfoId);
			// The category plus all descendants, e.g. 7 with children 12,13 gives "7,12,13"; an
			// empty child list gives "7,", and split drops its trailing empty element.
			String sChildIds = m_oClassInfoMgr.queryChildrenWithAllLevel(loginUser, classInfo, null);
			if(sChildIds!=null)sClassInfoIds=sClassInfoIds+","+sChildIds;
			buffer.append(" and ClassInfoId in (");
			{
				buffer.append(getSQLByIds(filter, sClassInfoIds));
			}
			buffer.append(")");//end of in;
		}
		// Closes the outer ClassInfoId in, opened before the subquery.
		buffer.append(")");//end of in;
		filter.setWhere(buffer.toString());
		return ClassInfos.openWCMObjs(loginUser, filter);
	}
	
	/**
	* 查询指定的多个文档分别关联着哪些分类
	*/
	public ClassInfos queryClassInfos1(MethodContext methodContext)throws Throwable
	{
		User loginUser = getLoginUser();		
		String docId = methodContext.getValue("docId");
		if(CMyString.isEmpty(docId))
		{
			docId = methodContext.getValue("docIds");
			if(CMyString.isEmpty(docId))
			{
				throw new WCMException(I18NMessage.get(ClassInfoViewServiceProvider.class, "ClassInfoViewServiceProvider.label1", "没有指定参数docId/docIds"));
			}
		}
		// A null filter adds no category restriction; document lookup goes through
		// ClassInfoViewService instead of raw SQL.
		WCMFilter otherFilter = null;
		int classInfoId = methodContext.getValue("classInfoId", 0);
		if(classInfoId!=0)
		{
			ClassInfo classInfo = ClassInfo.findById(classInfoId);
			if(classInfo==null)
			{
				throw new WCMException(I18NMessage.get(ClassInfoViewServiceProvider.class, "ClassInfoViewServiceProvider.label2", "指定的分类已经删除，分类ID[")+classInfoId+"]");
			}
			String sClassInfoIds = String.valueOf(classInfoId);
			String sChildIds = m_oClassInfoMgr.queryChildrenWithAllLevel(loginUser, classInfo, null);
			if(sChildIds!=null)sClassInfoIds=sClassInfoIds+","+sChildIds;
			otherFilter = new WCMFilter();
			// getSQLByIds returns only placeholders, so the clause is closed and then prefixed,
			// e.g. "?,?" becomes "ClassInfoId in (?,?)".
			StringBuffer buffer = getSQLByIds(otherFilter, sClassInfoIds);
			buffer.append(")");
			buffer.insert(0, "ClassInfoId in (");
			otherFilter.setWhere(buffer.toString());
		}
		return m_oClassInfoViewServices.queryClassInfos(loginUser, docId, otherFilter);
	}
	/**
	 * Emits one ? per comma-separated id and binds each id string to the given filter in order,
	 * e.g. "7,12" returns "?,?" and binds "7" then "12". sIds must be non-null. The caller must
	 * place the result in that same filter's where clause.
	 */
	private StringBuffer getSQLByIds(WCMFilter filter,String sIds)
	{
		String[] ids = sIds.split(",");
		StringBuffer buffer = new StringBuffer(ids.length*2);
		for(int i=0;i<ids.length;i++)
		{
			buffer.append("?,");
			filter.addSearchValues(ids[i]);
		}
		// Avoids a negative length when split yields no elements, as it does for the input ",".
		if(buffer.length()>0)
			buffer.setLength(buffer.length()-1);
		return buffer;
	}
	/**
	* 查询指定的类目分别对应着多少个文档，如果指定了文档标题，则按标题过滤
	*/
	public String queryDocNumMapping(MethodContext methodContext)throws Throwable
	{
	    User loginUser = getLoginUser();        
		Map hm = new HashMap();
        WCMFilter otherFilter = null;
		String docTitle = methodContext.getValue("docTitle");
		// Any non-null docTitle, even an empty one, adds the title subquery; an empty title binds
		// "%%".
		if(docTitle!=null && docTitle.length()>=0 )
		{
		    otherFilter = new WCMFilter();
		    otherFilter.setWhere("MetaDataId in (select docId from WCMDocument where docTitle like ?)");
		    otherFilter.addSearchValues('%'+docTitle+'%');
		}
		Object oDocNumCollector = null;
		String classInfoIds = methodContext.getValue("classInfoIds");
		ClassInfos classInfos;
		// classInfoIds, when given, selects exactly those categories; otherwise the children of
		// classInfoId are counted.
		if(classInfoIds!=null){
			classInfos = ClassInfos.findByIds(loginUser, classInfoIds);
		}
		else
		{
			ClassInfo pClassInfo = null;
			String classInfoId = methodContext.getValue("classInfoId");
			if(classInfoId!=null)pClassInfo=ClassInfo.findById(Integer.parseInt(classInfoId));
			// Without a resolvable parent, key "0" holds the count with a null category, and the
			// children queried for a null parent are counted as well.
			if(pClassInfo==null)
				hm.put("0", new Integer(m_oClassInfoViewMgr.queryDocumentNum(loginUser, null, otherFilter)));
			
			classInfos = m_oClassInfoMgr.queryChildren(loginUser, pClassInfo, null);
		}
		int nClassInfoCount = classInfos.size();
		for(int i=0;i<nClassInfoCount;i++)
		{
			ClassInfo classInfo = (ClassInfo)classInfos.getAt(i);
			if(classInfo!=null)
			{
                hm.put(String.valueOf(classInfo.getId()), new Integer(m_oClassInfoViewMgr.queryDocumentNum(loginUser, classInfo, otherFilter)));
			}
		}
		// An empty map gets a NoObject entry, so the JSON always has at least one key.
		if(hm.size()==0) hm.put("NoObject", new Integer(0));
		methodContext.setReturnJSON(true);
		return JSONHelper.toSimpleJSON((HashMap) hm, 0);
	}
	
	public String queryDocNumMapping2(MethodContext methodContext)throws Throwable
	{
		Map hm = new HashMap();
		// One grouped query yields distinct document counts per category, keyed by ClassInfoId so
		// the recursion can read each category with getById without further queries.
		String sSQL = "Select ClassInfoId, Count(distinct MetaDataId) As DocNum from XWCMClassInfoView Group By ClassInfoId";
		CMyResultSets rs = new CMyResultSets();
		rs.open(sSQL, "ClassInfoId");
		queryDocNumMapping(hm, ClassInfo.findById(methodContext.getValue("classInfoId", 0)), rs);
		methodContext.setReturnJSON(true);
		return JSONHelper.toSimpleJSON((HashMap) hm, 0);
	}
	// 递归累计各分类及其子分类的文档数，结果写入hm
	private int queryDocNumMapping(Map hm,ClassInfo pClassInfo,CMyResultSets rs)throws WCMException
	{
	    User loginUser = getLoginUser();
	    int totalDocNum = 0;
		ClassInfos classInfos = m_oClassInfoMgr.queryChildren(loginUser, pClassInfo, null);
		int nClassInfoCount = classInfos.size();
		for(int i=0;i<nClassInfoCount;i++)
		{
			ClassInfo classInfo = (ClassInfo)classInfos.getAt(i);
			if(classInfo!=null)
			{
				totalDocNum += queryDocNumMapping(hm, classInfo, rs);
			}
		}
		if(pClassInfo==null)
		{
			hm.put("0", new Integer(totalDocNum));
		}
		else
		{
			BaseObj classInfoStat = rs.getById(pClassInfo.getId());
			if(classInfoStat!=null)totalDocNum += classInfoStat.getPropertyAsInt("DocNum", 0);
			hm.put(String.valueOf(pClassInfo.getId()), new Integer(totalDocNum));
		}
		return totalDocNum;
	}
	
	public String preview(MethodContext methodContext)throws Throwable
	{
		User loginUser = getLoginUser();
		ClassInfos classInfos = null;
		int parentId = methodContext.getValue("ParentId", 0);
		// With ParentId missing, zero, or not found as a category, classInfos stays null or is
		// queried for a null parent; a null value yields an empty result below.
		if(parentId > 0)
		{
			ClassInfo classInfo = ClassInfo.findById(parentId);
			// A root category expands to every category whose RootId equals parentId; any other
			// id, including one not found, goes to queryChildren.
			if(classInfo!=null && classInfo.isRoot())
			{
				WCMFilter filter = new WCMFilter("", "RootId=?", "");
				filter.addSearchValues(parentId);
				classInfos = ClassInfos.openWCMObjs(loginUser, filter);
			}
			else
			{
				classInfos = m_oClassInfoMgr.queryChildren(loginUser, classInfo, null);
			}
		}
		// A one-slot out-parameter reused for every category; a non-null slot 0 after
		// previewFolder is copied into that entry's Warning.
		String[] warnings = new String[1];
		Map result = new HashMap(2);
		int urlCount = 0;
		Object dataCollector[] = new Object[classInfos==null ? 0 : classInfos.size()];
		Object oPublishResult = null;
		for(int i=0,nCount=dataCollector.length;i<nCount;i++)
		{
			Map map = new HashMap(2);
			ClassInfo classInfo = (ClassInfo)classInfos.getAt(i);
			map.put("Name", classInfo.getName());
			PublishFolderClassImpl pubWrapper = (PublishFolderClassImpl)PublishElementFactory.makeElementFrom(classInfo);
			employMgr.setOutlineTemplates(pubWrapper, methodContext.getValue("TemplateIds"), true);
			String[] urls;
			try
			{
				urls = m_oPublishServer.previewFolder(pubWrapper, warnings);
				if(warnings[0]!=null)
				{
					map.put("Warning", warnings[0]);
				}
			}
			catch (Exception e)
			{
				// A failing preview does not stop the loop. The entry gets zero URLs and the
				// message's first line, e.g. "Bad\nmore" becomes "Bad", plus the full stack trace.
				urls = new String[0];
				String msg = e.getMessage();
				int pos = (msg==null) ? -1 : msg.indexOf('\n');
				if(pos>0) msg = msg.substring(0,pos);
				map.put("Exception",msg);
				map.put("ExceptionDetail", CMyException.getStackTraceText(e));
			}
			urlCount+= urls.length;
			map.put("URLs", urls);
			dataCollector[i] = map;
		}
		// URLCount is the sum of URLs over all categories, stored as a string.
		result.put("URLCount", String.valueOf(urlCount));
		result.put("Data",dataCollector);
		methodContext.setReturnJSON(true);
		return JSONHelper.toSimpleJSON((HashMap) result, 0);
	}
	public void publish(MethodContext methodContext) throws Throwable
	{
		User loginUser = getLoginUser();
		ClassInfos classInfos = null;
		int parentId = methodContext.getValue("ParentId", 0);
		if(parentId > 0)
		{
			ClassInfo classInfo = ClassInfo.findById(parentId);
			if(classInfo!=null && classInfo.isRoot())
			{
				WCMFilter filter = new WCMFilter("", "RootId=?", "");
				filter.addSearchValues(parentId);
				classInfos = ClassInfos.openWCMObjs(loginUser, filter);
			}
			else
			{
				classInfos = m_oClassInfoMgr.queryChildren(loginUser, classInfo, null);
			}
		}
		// Nothing is published when ParentId is missing or not positive.
		if(classInfos==null) return;
		Object dataCollector[] = new Object[classInfos.size()];
		Object oPublishResult = null;
		for(int i=0,nCount=classInfos.size();i<nCount;i++)
		{
			Map ret = new HashMap(2);
			ClassInfo classInfo = (ClassInfo)classInfos.getAt(i);
			ret.put("Name", classInfo.getName());
			PublishFolderClassImpl pubWrapper = (PublishFolderClassImpl)PublishElementFactory.makeElementFrom(classInfo);
			employMgr.setOutlineTemplates(pubWrapper, methodContext.getValue("TemplateIds"), true);
			// Each selected category is published in turn with argument 8; an exception from one
			// category propagates and stops the rest.
			m_oPublishServer.publishFolder(pubWrapper, 8);
			dataCollector[i] = ret;
		}
	}

	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}
	
	/**
	 * CPager's first and last item indexes are treated as 1-based, hence getAt(i-1); a first index
	 * of 11 reads getAt(10). Views are cached per DocKind in hm, so each is fetched once per call.
	 * DocKind 0 or an unknown view leaves the document unchanged.
	 */
	private void extendDocumentProperties(MethodContext methodContext, Documents docs) throws WCMException{
		if(docs==null || docs.isEmpty()) return ;
		Map hm = new HashMap(20);
		int pageSize = -1;
		int pageIndex = 1;
		if(methodContext!=null){
			pageSize = methodContext.getPageSize();
			pageIndex = methodContext.getPageIndex();
		}
		CPager pager = new CPager(pageSize);
		pager.setCurrentPageIndex(pageIndex);
		pager.setItemCount(docs.size());
		for(int i=pager.getFirstItemIndex();i<=pager.getLastItemIndex();i++){
			Document doc = (Document)docs.getAt(i-1);
			if(doc!=null){
				int docKind = doc.getPropertyAsInt("DocKind", 0);
				if(docKind!=0){
					Integer k = new Integer(docKind);
					MetaView view = (MetaView)hm.get(k);
					if(view==null){
						view = MetaView.findById(docKind);
						if(view==null) continue;
						hm.put(k, view);
					}
					Map properties = doc.getProperties();
					properties.put("VIEWDESC", view.getDesc());
					properties.put("VIEWNAME", view.getName());
				}
			}
		}
	}
}
