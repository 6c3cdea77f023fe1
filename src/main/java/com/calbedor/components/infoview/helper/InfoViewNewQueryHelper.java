/*
 * Builds form-data document searches from request values and returns them as document collections
 * or as data-set XML. Each public entry point passes one request source, either a MethodContext or
 * a RequestHelper, and null for the other. getValue and setValue read and write whichever source
 * is non-null, preferring the MethodContext. A form query first resolves target channels or sites
 * (findObjects) and the form (getInfoView), then drops channels the user may not browse. It then
 * expands SearchXML into request values (renderSearchXml) and merges filters from form table
 * columns, paging, document rights, time ranges and quick-filter types before opening the
 * collection. renderSearchXml must run before getQueryInfoViewFilter, because the filter builder
 * reads the values it writes.
 */
package com.calbedor.components.infoview.helper;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WebSiteHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.infoview.InfoViewConstants;
import com.calbedor.components.infoview.InfoViewEmployMgr;
import com.calbedor.components.infoview.InfoViewHelper;
import com.calbedor.components.infoview.db.LetterConvertor;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewDocument;
import com.calbedor.components.infoview.persistent.InfoViewDocuments;
import com.calbedor.components.infoview.persistent.InfoViewField;
import com.calbedor.components.infoview.persistent.InfoViewFields;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.components.wcm.resource.DocLevel;
import com.calbedor.components.wcm.resource.DocLevelMgr;
import com.calbedor.components.wcm.resource.DocLevels;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.infra.util.database.FieldInfo;
import com.calbedor.infra.util.database.TableInfo;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.webframework.context.MethodContext;

import java.io.StringReader;
import java.sql.Types;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 表单新版检索动态开发帮助类.
 */
public class InfoViewNewQueryHelper
{
	private final static Logger logger = Logger.getLogger(InfoViewNewQueryHelper.class);
	/**
	 * Fallback column list that getFieldNames uses when neither the request nor the form supplies
	 * outline fields; getFieldsDisplay later looks these entries up for display names.
	 */
	private static final String[] m_aDefaultOutlineFields = { "FLOWOPERATIONMARK",
			"DOCID", "DOCTITLE", "CRTIME", "DOCSTATUS", "DOCNO", "POSTUSER",
			"RANDOMSERIAL", "POSTUSER", "DOCPUBTIME", "DOCPUBURL", "DOCEDITURL" };
	/**
	 * Created by DreamFactory on the first getInfoViewEmployMgr call and reused afterwards;
	 * findObjects uses it to list the objects that employ a form.
	 */
	private static InfoViewEmployMgr m_oIVEmployMgr = null;

	public static InfoViewEmployMgr getInfoViewEmployMgr()
	{
		if (m_oIVEmployMgr == null)
		{
			m_oIVEmployMgr = (InfoViewEmployMgr) DreamFactory.createObjectById("InfoViewEmployMgr"); 
		}
		return m_oIVEmployMgr;
	}

	/**
	 * 从请求对象中获取导出字段名，未指定时将自动指定默认字段
	 * 
	 * @param oInfoView
	 *            表单对象
	 * @param strExportFields
	 *            在请求对象中指定的导出字段
	 */
	public static String[] getFieldNames(InfoView oInfoView,
			String strExportFields) throws WCMException
	{
		// The request value wins, and the form's outline fields are consulted only when the
		// request gave nothing and a form exists.
		if (CMyString.isEmpty(strExportFields) && oInfoView != null)
		{
			strExportFields = oInfoView.getOutlineFields();
		}

		// showNull turns null into a string, so the test and split below never see null; if the
		// result is still empty, the default list applies.
		strExportFields = CMyString.showNull(strExportFields);
		String[] aFields = null;
		if (CMyString.isEmpty(strExportFields))
		{
			aFields = m_aDefaultOutlineFields;
		}
		else
		{
			// Splits on bare commas without trimming, so "DOCID, DOCTITLE" yields " DOCTITLE" with
			// its leading space.
			aFields = strExportFields.split(",");
		}
		return aFields;
	}

	/**
	 * 获取导出字段的展现名称
	 * 
	 * @param aFields
	 *            导出字段
	 */
	public static String[] getFieldsDisplay(String[] aFields)
	{
		// The output is parallel to the input: entry i is the display name of field i, so callers
		// can pair it with the database field at the same index.
		String[] aDisplayFields = new String[aFields.length];
		for (int i = 0; i < aFields.length; i++)
		{
			String strField = aFields[i];

			// A "name:label" entry shows its label, e.g. "DocTitle:Title" gives "Title";
			// lastIndexOf means only the text after the last colon is used, and a colon at
			// position 0 does not count.
			int nIndex = strField.lastIndexOf(':');

			if (nIndex > 0)
			{
				aDisplayFields[i] = (strField.substring(nIndex + 1));
			}
			else
			{
				// Other entries go through the system field name map and fall back to the raw
				// field name when the map has no entry.
				String strDisplay = (String) InfoViewConstants.SYSTEM_FIELD_NAMESMAP.get(strField);
				if (strDisplay == null)
				{
					strDisplay = strField;
				}
				aDisplayFields[i] = strDisplay;
			}
		}
		return aDisplayFields;
	}

	/**
	 * 查询表单数据(以查询对象的值为查询条件)，其中的查询条件值对用 类型为Channel,WebSite等含有表单属性的类型的属性名称去掉T前缀 ，如ChnlDocKeywords
	 * 
	 * @param _methodContext
	 *            用户请求上下文
	 * @return 返回符合条件的表单文件集合
	 */
	public static InfoViewDocuments queryData(MethodContext _methodContext)
			throws CMyException
	{
		// The public wrappers all pass exactly one request source and null for the other; the
		// private overloads read every parameter through getValue.
		return queryData(_methodContext, null);
	}

	/**
	 * 查询表单数据(以查询对象的值为查询条件)，其中的查询条件值对用 类型为Channel,WebSite等含有表单属性的类型的属性名称去掉T前缀 ，如ChnlDocKeywords
	 * 
	 * @param requestHelper
	 *            请求对象
	 * @return 返回符合条件的表单文件集合
	 */
	public static InfoViewDocuments queryData(
			RequestHelper requestHelper) throws CMyException
	{
		return queryData(null, requestHelper);
	}
	
	/**
	 * Returns the plain WCMDocument search of queryData2 rather than a form-aware
	 * InfoViewDocuments collection.
	 */
	public static Documents queryDocuments(MethodContext _methodContext) throws CMyException
	{
		return queryData2(_methodContext, null);
	}
	
	public static Documents queryDocuments(RequestHelper requestHelper) throws CMyException
	{
		return queryData2(null, requestHelper);
	}
	
	public static String queryDataXML(MethodContext _methodContext)
	throws CMyException
	{
		return queryDataXML(_methodContext, null);
	}
	
	public static String queryDataXML(
			RequestHelper requestHelper) throws CMyException
	{
		return queryDataXML(null, requestHelper);
	}
	
	public static String queryDataXML2(MethodContext _methodContext)
	throws CMyException
	{
		return queryDataXML2(_methodContext, null);
	}
	
	public static String queryDataXML2(
			RequestHelper requestHelper) throws CMyException
	{
		return queryDataXML2(null, requestHelper);
	}
	
	/**
	 * Backed by queryData3, which also honours custom start and end values for CrTime and
	 * DocPubTime.
	 */
	public static String queryDataXML3(MethodContext _methodContext)
	throws CMyException
	{
		return queryDataXML3(_methodContext, null);
	}
	
	public static String queryDataXML3(
			RequestHelper requestHelper) throws CMyException
	{
		return queryDataXML3(null, requestHelper);
	}

	/**
	 * 获取当前登陆用户
	 * 
	 * @return
	 */
	private static User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

	/**
	 * Core form query: it resolves targets and the form, drops channels the user cannot browse,
	 * turns SearchXML into request values, and builds one merged WCMFilter to open the
	 * InfoViewDocuments with.
	 */
	private static InfoViewDocuments queryData(
			MethodContext _methodContext, RequestHelper requestHelper)
			throws CMyException
	{
		User _user = getLoginUser();
		CMSBaseObjs objs = findObjects(_methodContext, requestHelper);
		Channel channel = null;
		// A channel is kept only when exactly one Channel was resolved; getInfoView and the
		// document-level check need it, and it stays null for sites or for several targets.
		if (objs.size() == 1 && objs.getAt(0) instanceof Channel)
		{
			channel = (Channel) objs.getAt(0);
		}
		InfoView oInfoView = getInfoView(_methodContext, requestHelper, channel);
		// Index 0 holds the document select fields and index 1 the form table fields; both are
		// passed to setSelectFields below.
		String[] selectFields = prepareSelectFields(_methodContext,
				requestHelper, channel, oInfoView);

		boolean bLoginUserIsAdmin = _user.isAdministrator();
		// 检查用户是否有权限对这些栏目进行浏览操作
		int _chnlRight = 30; // Destination Channel Right to query document
		// Walks backwards so that removing an entry does not shift the ones not yet visited.
		// Administrators and the channel's creator skip the check; for anyone else, a channel that
		// lacks right 30 is removed.
		for (int nIndex = objs.size() - 1; nIndex >= 0; --nIndex)
		{
			BaseChannel chnl = (BaseChannel) objs.getAt(nIndex);
			// 用户不是管理员，不是栏目的建立者
			// 仍然要检查是否被具有这样的权限，否则在检索文档时就会发生权限异常
			if (chnl != null && !bLoginUserIsAdmin
					&& !_user.getName().equalsIgnoreCase(chnl.getCrUserName()))
			{
				RightValue rv = AuthServer.getRightValue(chnl, _user);
				if (!rv.isHasRight(_chnlRight))
				{
					objs.remove(chnl, false);
				}
			}
		}
		// Created before the emptiness test, so a caller left with no readable target gets an
		// empty collection rather than an exception.
		InfoViewDocuments documents = new InfoViewDocuments(_user, 1, 1);
		if (objs == null || objs.isEmpty())
		{
			return documents;
		}

		// Must run before getQueryInfoViewFilter: it writes SearchXML items and time ranges into
		// the request values that the filter builder then reads.
		renderSearchXml(_methodContext, requestHelper);

		WCMFilter filter = getQueryInfoViewFilter(_methodContext,
				requestHelper, _user, oInfoView);
		// Extra conditions come from one source only: the MethodContext's extra filter when
		// present, otherwise the RequestHelper's page filter.
		if (_methodContext != null)
		{
			filter.mergeWith(_methodContext.getExtraWCMFilter());
			logger.debug("_methodContext:" + _methodContext);
		}
		else if (requestHelper != null)
		{
			filter.mergeWith(requestHelper.getPageFilter(null));
			logger.debug("requestHelper:" + requestHelper);
		}
		logger.debug("filter:" + filter);

		// 当登录用户不是超级用户时，需要检查用户是否有检索当前文档的权限
		if (!bLoginUserIsAdmin)
		{
			// Non-administrators get an extra rights filter; it starts empty and stays without a
			// where clause when every channel grants super right.
			WCMFilter filterByDocRight = new WCMFilter();
			int _docRight = 34;// Destination Document Right to query document
			// 如果只有一个栏目就按照栏目的权限来组织过滤器
			if (objs.size() == 1)
			{
				// With a single target and no right 34, the user sees only documents they created.
				// With the right, a channel the user did not create that uses document levels adds
				// makeDocLevelFilter's clause.
				BaseChannel chnl = (BaseChannel) objs.getAt(0);
				if(!AuthServer.hasSuperRight(_user, chnl))
				{
					RightValue rv = AuthServer.getRightValue(chnl, _user);
					if (!rv.isHasRight(_docRight))
					{
						filterByDocRight.setWhere("WCMCHNLDOC.cruser=?");
						filterByDocRight.addSearchValues(_user.getName());
					}
					else if (channel != null
							&& !channel.getCrUserName().equalsIgnoreCase(
									_user.getName()))
					{
						if (channel.isUseDocLevel()) {
							filterByDocRight.mergeWith(makeDocLevelFilter(_user));
						}
					}
				}
			}
			else if (objs.size() > 1)
			{
				// With several targets, each non-site channel without super right adds one OR
				// term. For targets [5, 7] where only 7 grants right 34, the backwards walk gives
				// "(docchannel=?) or (docchannel=? and cruser=?)", bound to 7, 5 and the user
				// name.
				StringBuffer buffer = new StringBuffer();
				for (int nIndex = objs.size() - 1; nIndex >= 0; --nIndex)
				{
					BaseChannel chnl = (BaseChannel) objs.getAt(nIndex);
					//检查是否该栏目是否存在并且是栏目而非站点
					if(null != chnl && !chnl.isSite() 
							&& !AuthServer.hasSuperRight(_user, chnl))
					{
						RightValue rv = AuthServer.getRightValue(chnl, _user);
						if (buffer.length() > 0)
						{
							buffer.append(" or ");
						}
						if (!rv.isHasRight(_docRight))
						{
							buffer.append("(docchannel=? and cruser=?)");
							filterByDocRight.addSearchValues(chnl.getId());// 栏目的的ID
							filterByDocRight.addSearchValues(_user.getName());// 当前用户
						}
						else
						{
							buffer.append("(docchannel=?)");
							filterByDocRight.addSearchValues(chnl.getId());// 栏目的的ID
						}
					}
				}
				// If no channel contributed a term, no where is set, and merging this filter adds
				// no restriction.
				if (buffer.length() > 0)
				{
					filterByDocRight.setWhere(buffer.toString());
				}
			}
			filter.mergeWith(filterByDocRight);
		}

		// Relative creation-time filter: only types 5, 6 and 7 yield a condition, so the default 0
		// leaves the filter unchanged.
		filter.mergeWith(makeTimeFilterByType(getValue(_methodContext,
				requestHelper, "CrTimeInterval", 0), "WCMChnlDoc.CrTime"));
		// 如果发布时间的条件为全部即PubTimeInterval=0返回null只不影响过滤器
		filter.mergeWith(makeTimeFilterByType(getValue(_methodContext,
				requestHelper, "PubTimeInterval", 0), "WCMChnlDoc.DocPubTime"));
		// FilterType可以表示一些特定的检索条件和检索状态
		filter.mergeWith(makeFilterByType(_user, objs, getValue(
				_methodContext, requestHelper, "FilterType", 0)));

		// 是否是检索文档回收站
		documents.setFromRecycle(getValue(_methodContext, requestHelper,
				"FromRecycle", false));
		// 检索列表中需要用到的字段
		documents.setSelectFields(checkSelectFields(getValue(_methodContext, requestHelper,
				"ChnlDocSelectFields")), selectFields[0], selectFields[1]);
		// getInfoView throws rather than returning null, so the form id is always available here.
		documents.setInfoViewId(oInfoView.getId());
		// Paging defaults to 20 items per page and page 1 when the request gives no value.
		documents.setPageSize(getValue(_methodContext, requestHelper,
				"PageSize", 20));
		documents.setCurrPage(getValue(_methodContext, requestHelper,
				"PageIndex", 1));
		// Right index 64 and the user's auth filter are set before open, which runs with the
		// remaining targets and the merged filter.
		documents.setRightIndex(64);
		documents.setNeedWithAuthFilter(_user, true);
		documents.open(objs, filter);

		return documents;
	}
	
	/**
	 * Plain search on WCMDocument: the select list comes from DocumentSelectFields when it passes
	 * checkSelectFields, otherwise from the fixed default list.
	 */
	private static Documents queryData2(
			MethodContext _methodContext, RequestHelper requestHelper)
			throws CMyException
	{
		User _user = getLoginUser();
		String selectFields = CMyString.showNull(
				checkSelectFields(getValue(_methodContext,requestHelper,"DocumentSelectFields")),
				"DOCID,DOCTITLE,DOCPUBTIME,DOCPUBURL,DOCEDITURL,POSTUSER,RANDOMSERIAL,DOCNO,FLOWOPERATIONMARK,CRTIME");
		boolean bFromRecycle = getValue(_methodContext, requestHelper, "FromRecycle", false);
		// FromRecycle chooses the channel sign: "docchannel<0" for recycled documents,
		// "docchannel>0" otherwise. Results are ordered newest CrTime first.
		WCMFilter filter = new WCMFilter("WCMDocument", bFromRecycle?"docchannel<0":"docchannel>0", "CrTime desc", selectFields);
		if (_methodContext != null)
		{
			filter.mergeWith(_methodContext.getExtraWCMFilter());
			logger.debug("_methodContext:" + _methodContext);
		}
		else if (requestHelper != null)
		{
			filter.mergeWith(requestHelper.getPageFilter(null));
			logger.debug("requestHelper:" + requestHelper);
		}
		logger.debug("filter:" + filter);
		
		// Column names are unqualified because this filter names the single table WCMDocument.
		filter.mergeWith(makeTimeFilterByType(getValue(_methodContext,
				requestHelper, "CrTimeInterval", 0), "CrTime"));
		// 如果发布时间的条件为全部即PubTimeInterval=0返回null只不影响过滤器
		filter.mergeWith(makeTimeFilterByType(getValue(_methodContext,
				requestHelper, "PubTimeInterval", 0), "DocPubTime"));
		
		Documents documents = new Documents(_user, 1, 1);
		int iPageSize = getValue(_methodContext,requestHelper, "PageSize", 20);
		int iCurrentPageIndex = getValue(_methodContext,requestHelper, "PageIndex", 1);
		
		documents.setPageSize(iPageSize);
		documents.setCurrPage(iCurrentPageIndex);
		// The page size goes both to the collection and to the filter itself.
		filter.setPageSize(iPageSize);
		documents.open(filter);

		return documents;
	}
	
	/**
	 * Same flow as queryData, plus CrTime and DocPubTime start/end filters from
	 * makeTimeSpanFilter; here the rights filter is merged after the paging settings but still
	 * before open.
	 */
	private static InfoViewDocuments queryData3(MethodContext _methodContext,
			RequestHelper requestHelper) throws CMyException {
		
		User _user = getLoginUser();
		CMSBaseObjs objs = findObjects(_methodContext, requestHelper);
		Channel channel = null;
		if (objs.size() == 1 && objs.getAt(0) instanceof Channel) {
			channel = (Channel) objs.getAt(0);
		}
		InfoView oInfoView = getInfoView(_methodContext, requestHelper, channel);
		String[] selectFields = prepareSelectFields(_methodContext,
				requestHelper, channel, oInfoView);

		boolean bLoginUserIsAdmin = _user.isAdministrator();
		// 检查用户是否有权限对这些栏目进行浏览操作
		for (int nIndex = objs.size() - 1; nIndex >= 0; --nIndex) {
			BaseChannel chnl = (BaseChannel) objs.getAt(nIndex);
			// The same browse check as queryData in one condition: administrators, the channel's
			// creator and holders of right 30 keep the channel.
			if (chnl != null && !bLoginUserIsAdmin
					&& !_user.getName().equalsIgnoreCase(chnl.getCrUserName())
					&& !AuthServer.getRightValue(chnl, _user).isHasRight(30)) {
				objs.remove(chnl, false);
			}
		}
		InfoViewDocuments documents = new InfoViewDocuments(_user, 1, 1);
		if (objs == null || objs.isEmpty()) {
			return documents;
		}

		renderSearchXml(_methodContext, requestHelper);

		WCMFilter filter = getQueryInfoViewFilter(_methodContext,
				requestHelper, _user, oInfoView);
		if (_methodContext != null) {
			filter.mergeWith(_methodContext.getExtraWCMFilter());
			logger.debug("_methodContext:" + _methodContext);
		}
		else if (requestHelper != null) {
			filter.mergeWith(requestHelper.getPageFilter(null));
			logger.debug("requestHelper:" + requestHelper);
		}
		logger.debug("filter:" + filter);
		
		filter.mergeWith(makeTimeFilterByType(getValue(_methodContext,
				requestHelper, "CrTimeInterval", 0), "WCMChnlDoc.CrTime"));
		// 创建时间的时间段条件选择自定义
		filter.mergeWith(makeTimeSpanFilter(_methodContext, requestHelper,
				"CrTime", "WCMChnlDoc.CrTime"));
		// 如果发布时间的条件为全部即PubTimeInterval=0返回null只不影响过滤器
		filter.mergeWith(makeTimeFilterByType(getValue(_methodContext,
				requestHelper, "PubTimeInterval", 0), "WCMChnlDoc.DocPubTime"));
		// 发布时间的时间段条件选择自定义
		filter.mergeWith(makeTimeSpanFilter(_methodContext, requestHelper,
				"DocPubTime", "WCMChnlDoc.DocPubTime"));
		// FilterType可以表示一些特定的检索条件和检索状态
		filter.mergeWith(makeFilterByType(_user, objs, getValue(_methodContext,
				requestHelper, "FilterType", 0)));

		// 是否是检索文档回收站
		documents.setFromRecycle(getValue(_methodContext, requestHelper,
				"FromRecycle", false));
		// 检索列表中需要用到的字段
		documents.setSelectFields(checkSelectFields(getValue(_methodContext, requestHelper,
				"ChnlDocSelectFields")), selectFields[0], selectFields[1]);
		documents.setInfoViewId(oInfoView.getId());
		documents.setPageSize(getValue(_methodContext, requestHelper,
				"PageSize", 20));
		documents.setCurrPage(getValue(_methodContext, requestHelper,
				"PageIndex", 1));
		// 当登录用户不是超级用户时，需要检查用户是否有检索当前文档的权限
		if (!bLoginUserIsAdmin) {
			// Builds the same rights filter as queryData: creator-only documents without right 34,
			// the document-level clause for a single channel, or OR terms per channel for several
			// targets.
			WCMFilter filterByDocRight = new WCMFilter();
			int _docRight = 34;
			if (objs.size() == 1) {
				BaseChannel chnl = (BaseChannel) objs.getAt(0);
				if (!AuthServer.hasSuperRight(_user, chnl)) {
					RightValue rv = AuthServer.getRightValue(chnl, _user);
					if (!rv.isHasRight(_docRight)) {
						filterByDocRight.setWhere("WCMCHNLDOC.cruser=?");
						filterByDocRight.addSearchValues(_user.getName());
					}
					else if (channel != null
							&& !channel.getCrUserName().equalsIgnoreCase(_user.getName())
							&& channel.isUseDocLevel()) {
						filterByDocRight.mergeWith(makeDocLevelFilter(_user));
					}
				}
			}
			else if (objs.size() > 1) {
				StringBuffer buffer = new StringBuffer();
				for (int nIndex = objs.size() - 1; nIndex >= 0; --nIndex) {
					BaseChannel chnl = (BaseChannel) objs.getAt(nIndex);
					if (null != chnl && !chnl.isSite()
							&& !AuthServer.hasSuperRight(_user, chnl)) {
						RightValue rv = AuthServer.getRightValue(chnl, _user);
						if (buffer.length() > 0) {
							buffer.append(" or ");
						}
						if (!rv.isHasRight(_docRight)) {
							buffer.append("(docchannel=? and cruser=?)");
							filterByDocRight.addSearchValues(chnl.getId());
							filterByDocRight.addSearchValues(_user.getName());
						}
						else {
							buffer.append("(docchannel=?)");
							filterByDocRight.addSearchValues(chnl.getId());
						}
					}
				}
				if (buffer.length() > 0) {
					filterByDocRight.setWhere(buffer.toString());
				}
			}
			filter.mergeWith(filterByDocRight);
		}
		documents.setRightIndex(64);
		documents.setNeedWithAuthFilter(_user, true);
		
		logger.debug("open filter:" + filter);
		documents.open(objs, filter);

		return documents;
	}

	/**
	 * 查询表单数据(以查询对象的值为查询条件)为XML格式
	 * 
	 * @param _methodContext
	 *            用户请求上下文
	 * @param requestHelper
	 *            请求对象
	 * @return 返回符合条件的表单文件集合
	 */
	private static String queryDataXML(MethodContext _methodContext,
			RequestHelper requestHelper) throws CMyException
	{
		// XML path: resolves targets and the form here to build the field lists; the nested
		// queryData call then resolves them again for the query itself.
		CMSBaseObjs objs = findObjects(_methodContext, requestHelper);

		Channel channel = null;
		if (objs.size() == 1 && objs.getAt(0) instanceof Channel)
		{
			channel = (Channel) objs.getAt(0);
		}
		InfoView oInfoView = getInfoView(_methodContext, requestHelper, channel);
		// The field list comes from SelectFields, then the form's outline fields, then the default
		// list, in that order.
		String[] selectFields = getFieldNames(oInfoView, getValue(
				_methodContext, requestHelper, "SelectFields"));
		String[] displayFields = getFieldsDisplay(selectFields);
		// Maps form field names to database columns; destFields stays aligned by index with
		// displayFields for the header and item rows.
		String[] destFields = InfoViewHelper.getDBFieldsByFields(oInfoView,
				selectFields, false);
		// Writes the normalised list back under SelectFields, so prepareSelectFields in the nested
		// query uses the same fields when ExportFields is absent.
		setValue(_methodContext, requestHelper, "SelectFields", CMyString.join(selectFields, ","));
		return toDataSetXml(_methodContext, requestHelper, displayFields,
				destFields, queryData(_methodContext, requestHelper));
	}

	/**
	 * 查询表单数据(以查询对象的值为查询条件)为XML格式
	 * 
	 * @param _methodContext
	 * @param requestHelper
	 * @return
	 * @throws CMyException
	 */
	private static String queryDataXML2(MethodContext _methodContext, RequestHelper requestHelper) 
			throws CMyException
	{
		// Split on commas; the same names serve as database field keys and, through
		// getFieldsDisplay, as header labels.
		String[] selectFields = CMyString.showNull(
				getValue(_methodContext,requestHelper,"DocumentSelectFields"),
				"DOCID,DOCTITLE,DOCPUBTIME,DOCPUBURL,DOCEDITURL,POSTUSER,RANDOMSERIAL,DOCNO,FLOWOPERATIONMARK,CRTIME").split(",");
		String[] displayFields = getFieldsDisplay(selectFields);
		return toDataSetXml(_methodContext, requestHelper, displayFields,selectFields, 
				queryData2(_methodContext, requestHelper));
	}
	
	/**
	 * 查询表单数据(以查询对象的值为查询条件)为XML格式
	 * 
	 * @param _methodContext
	 *            用户请求上下文
	 * @param requestHelper
	 *            请求对象
	 * @return 返回符合条件的表单文件集合
	 */
	private static String queryDataXML3(MethodContext _methodContext,
			RequestHelper requestHelper) throws CMyException
	{
		CMSBaseObjs objs = findObjects(_methodContext, requestHelper);

		Channel channel = null;
		if (objs.size() == 1 && objs.getAt(0) instanceof Channel)
		{
			channel = (Channel) objs.getAt(0);
		}
		InfoView oInfoView = getInfoView(_methodContext, requestHelper, channel);
		String[] selectFields = getFieldNames(oInfoView, getValue(
				_methodContext, requestHelper, "SelectFields"));
		String[] displayFields = getFieldsDisplay(selectFields);
		String[] destFields = InfoViewHelper.getDBFieldsByFields(oInfoView,
				selectFields, false);
		setValue(_methodContext, requestHelper, "SelectFields", CMyString.join(selectFields, ","));
		return toDataSetXml(_methodContext, requestHelper, displayFields,
				destFields, queryData3(_methodContext, requestHelper));
	}
	
	/**
	 * 将查询获得的文档对象转换为XML串
	 * 
	 * @param requestHelper
	 * @param dbFields
	 *            取数字段
	 * @param objs
	 *            文档对象对象集
	 * @return Document的String结果
	 */
	private static String toDataSetXml(MethodContext _methodContext,
			RequestHelper requestHelper, String[] displayFields, String[] dbFields,
			CMSBaseObjs objs) throws WCMException
	{
		// The root gets a totalsize attribute and a header of field and display names before any
		// item is written.
		Document docDataSet = InfoViewQueryHelper.createDataSetDocument();
		Element eleRoot = docDataSet.getRootElement();
		CPager pager = null;
		
		eleRoot.addAttribute("totalsize", String.valueOf(objs.size()));
		eleRoot.add(InfoViewQueryHelper.createDataHeader(dbFields, displayFields));
		
		// With no objects the method returns null, not an XML document holding only a header.
		if(objs.size()==0)
		{
			return null;
		}
		// Only the requested page is written; pager indices are treated as 1-based, hence index-1
		// when reading the collection.
		pager = new CPager(getValue(_methodContext,requestHelper, "PageSize", 20));
		pager.setItemCount(objs.size());
		pager.setCurrentPageIndex(getValue(_methodContext, requestHelper, "PageIndex", 1));
		for(int index=pager.getFirstItemIndex();index<=pager.getLastItemIndex();index++)
		{
			try
			{
				BaseObj obj = objs.getAt(index-1); //J2EE框架中从0开始,To from 1 to 0
				if (obj != null)
				{
					// Each item maps the requested fields, then adds fixed keys: _DOCID,
					// ARCHIVESERIAL from DOCNO and POSITIONCODE from RANDOMSERIAL. mapObjectFields
					// skips underscore names, so _DOCID is set only here.
					HashMap hash = mapObjectFields(dbFields, obj);
					String docId = CMyString.showNull(obj
							.getPropertyAsString("DOCID"));
					hash.put("_DOCID", docId); 
					hash.put("ARCHIVESERIAL", CMyString.showNull(obj
							.getPropertyAsString("DOCNO")));
					hash.put("POSITIONCODE", CMyString.showNull(obj
							.getPropertyAsString("RANDOMSERIAL")));
					
					// An edit URL is built only for a positive channel id; 0 (the default when the
					// property is missing) or a negative id leaves it empty.
					int channelId = obj.getPropertyAsInt("DOCCHANNEL", 0);
					String strEditUrl = "";
					if (channelId > 0)
					{
						// 得到栏目对应的文件夹
						IPublishElement folder = PublishElementFactory
								.makeElementFrom(com.calbedor.components.wcm.content.persistent.Channel
										.findById(channelId));
						String strAbsolutePath = CMyString.showNull(new PublishPathCompass().getAbsoluteHttpPath(folder));
						IPublishFolder physicFolder = folder.getFolder();
						// 找到默认的大纲模板
						TemplateEmployMgr oTempEmployMgr = (TemplateEmployMgr) DreamFactory
							.createObjectById("TemplateEmployMgr");
						Template oTemplate = oTempEmployMgr.getDefaultOutlineTemplate(physicFolder);
						String strOutputName = oTemplate.getOutputFileName();
						String strOutputExt = oTemplate.getOutputFileExt();
						// The URL joins the folder's absolute HTTP path, the default outline
						// template's output name and extension, and the document id, e.g. path +
						// "index" + "." + "html" + "?documentId=12".
						strEditUrl = strAbsolutePath + strOutputName 
							+ "." + strOutputExt + "?documentId=" + docId;
					}
					// Overwrites any DOCEDITURL value that mapObjectFields produced for this item.
					hash.put("DOCEDITURL", strEditUrl);
					
					eleRoot.add(InfoViewQueryHelper.createDataItem(
							dbFields, hash));
				}
			}
			catch(Exception e)
			{
				// A failure on any item aborts the whole export and reports that item's 1-based
				// index.
				throw new WCMException(200006, I18NMessage.get(InfoViewNewQueryHelper.class, 
						"InfoViewNewQueryHelper.label1", "获取第[")
						+ index + I18NMessage.get(InfoViewNewQueryHelper.class, 
								"InfoViewNewQueryHelper.label2", "]篇文档失败！"), e);
			}
		}
		String strRet = docDataSet.asXML();
		// The XML string is captured first; clearContent then empties the document, which is not
		// used again.
		docDataSet.clearContent();
		return strRet;
	}

	/**
	 * Builds the key/value map for one item. Form documents go through getFieldValue, so status
	 * and channel show names; other objects use the raw property string. Nulls become strings via
	 * showNull.
	 */
	private static HashMap mapObjectFields(String[] aFields, BaseObj obj)
			throws WCMException
	{
		HashMap hMap = new HashMap();

		for (int i = 0; i < aFields.length; i++)
		{
			String strField = aFields[i];
			// Names beginning with an underscore are left for the caller to set itself.
			if (strField.startsWith("_"))
			{
				continue;
			}

			String strValue = null;
			if (obj instanceof InfoViewDocument)
			{
				InfoViewDocument ivDoc = (InfoViewDocument) obj;
				strValue = getFieldValue(ivDoc, strField);
			}
			else
				strValue = obj.getPropertyAsString(strField);

			hMap.put(strField, CMyString.showNull(strValue));
		}

		return hMap;
	}

	/**
	 * 将表单对象的属性转化成字符串
	 * 
	 * @param obj
	 *            表单对象
	 * @param propName
	 *            表单字段名称
	 * @return
	 */
	public static String getFieldValue(InfoViewDocument obj, String propName)
			throws WCMException
	{
		// Status and channel resolve to names instead of ids; a missing status object falls back
		// to looking up the numeric DocStatus property, with default 0.
		if (propName.equalsIgnoreCase("DocStatus"))
		{
			if (obj.getStatus() == null)
			{
				return Status.findById(
						obj.getPropertyAsInt("DocStatus", 0)).getName();
			}
			return obj.getStatus().getName();
		}
		if (propName.equalsIgnoreCase("DocChannel"))
		{
			return obj.getChannel().getName();
		}
		// A qualified name keeps only the part after the first dot, e.g. "WCMChnlDoc.CrTime"
		// becomes "CrTime". The channel-document property of that name is the fallback when the
		// document has none.
		int nDot = propName.indexOf(".");
		if (nDot != -1)
		{
			propName = propName.substring(nDot + 1);
		}
		return obj.getPropertyAsString(propName, obj
				.getChnlDocProperty(propName));
	}

	private static InfoView getInfoView(MethodContext _methodContext,
			RequestHelper requestHelper, Channel channel) throws WCMException
	{
		InfoView oInfoView = null;
		// A non-zero InfoViewId always wins, and only when it is 0 does a single channel supply
		// its own form. Otherwise findById gets the id as given, and a null result ends in the
		// exception below.
		int nInfoViewID = getValue(_methodContext, requestHelper,
				"InfoViewId", 0);
		if (nInfoViewID == 0 && channel != null)
		{
			oInfoView = InfoViewHelper.getInfoView(channel);
		}
		else
		{
			oInfoView = InfoView.findById(nInfoViewID);
		}
		if (oInfoView == null)
		{
			throw new WCMException(I18NMessage.get(InfoViewNewQueryHelper.class, 
					"InfoViewNewQueryHelper.label3",
					"未指定InfoViewId时不能在多个栏目或站点检索，只能在一个指定了表单的栏目上检索！"));
		}
		return oInfoView;
	}

	private static String[] prepareSelectFields(
			MethodContext _methodContext, RequestHelper requestHelper,
			Channel channel, InfoView oInfoView) throws WCMException
	{
		String strDestFields = null;
		// ExportFields takes precedence over SelectFields as the source of the field names to map.
		String strExportFields = CMyString.showNull(
			getValue(_methodContext, requestHelper, "ExportFields"), 
			getValue(_methodContext, requestHelper, "SelectFields"));
		if (!CMyString.isEmpty(strExportFields))
		{
			strDestFields = InfoViewHelper.getDBFieldsByFields(oInfoView,
					strExportFields, true);
			logger.debug("ExportFields/SelectFields:" + strExportFields
					+ ";OutlineDBFields:" + strDestFields);
		}
		// If no requested field mapped to a column, the single channel's OutlineDBFields property
		// is used, defaulting to the form's outline database fields.
		if (CMyString.isEmpty(strDestFields) && channel != null)
		{
			strDestFields = channel.getPropertyAsString("OutlineDBFields",
					oInfoView.getOutlineDBFields());
		}

		// splitSelectFields divides the column list, using the form's table name, into a
		// document-side part and a form-side part.
		String[] aField = InfoViewHelper.splitSelectFields(strDestFields,
				oInfoView.getTrueTableName());

		// A request override for each part is kept only if it passes checkSelectFields; otherwise
		// that part of the split applies.
		return new String[] {
				CMyString.showNull(
						checkSelectFields(getValue(_methodContext, requestHelper,
								"DocumentSelectFields")), aField[0]),
				CMyString.showNull(
						checkSelectFields(getValue(_methodContext, requestHelper,
								"InfoViewSelectFields")), aField[1]) 
						};
	}

	// 请求中的检索字段只接受逗号分隔的字段名，否则使用缺省字段
	private static String checkSelectFields(String strFields)
	{
		// Only null, or a comma list of names made of letters, digits, underscores, dots and
		// asterisks, passes. "DOCID, WCMChnlDoc.*" is returned as is, while "DOCID;X" or "a b"
		// yields null, so callers use their defaults.
		if (strFields == null
				|| strFields.matches("\\s*[\\w.*]+(\\s*,\\s*[\\w.*]+)*\\s*"))
		{
			return strFields;
		}
		return null;
	}

	private static CMSBaseObjs findObjects(MethodContext _methodContext,
			RequestHelper requestHelper) throws WCMException
	{
		User _user = getLoginUser();
		// 首先获得用户要检索的栏目，支持多栏目查询
		String chnlIds = CMyString.showNull(getValue(_methodContext,
				requestHelper, "ChannelIds"), getValue(_methodContext,
				requestHelper, "ChannelId"));
		String siteIds = CMyString.showNull(getValue(_methodContext,
				requestHelper, "SiteIds"), getValue(_methodContext,
				requestHelper, "SiteId"));
		int siteType = getValue(_methodContext, requestHelper, "SiteType", -1);
		
		CMSBaseObjs objs;
		if (chnlIds != null && chnlIds.length() > 0)
		{
			objs = Channels.findByIds(_user, chnlIds);
		}
		else if (siteIds != null && siteIds.length() > 0)
		{
			// 查询指定的站点
			objs = WebSites.findByIds(_user, siteIds);
		}
		else if (siteType >= 0)
		{
			objs = WebSiteHelper.getWebSitesByType(_user, siteType, null);
		}
		else
		{
			// Without an explicit target an InfoViewId is required; among its employers only
			// Channel objects are kept.
			int _formId = getValue(_methodContext, requestHelper,
					"InfoViewId", 0);
			if (_formId == 0)
			{
				throw new WCMException(I18NMessage.get(InfoViewNewQueryHelper.class, 
						"InfoViewNewQueryHelper.label4", 
						"没有指定检索的表单[InfoViewId]或者栏目[ChannelIds]或者检索的站点[SiteIds]！"));
			}
			List listEmployers = getInfoViewEmployMgr()
					.getInfoViewEmployers(_formId, null);
			objs = new Channels(getLoginUser());
			for (int n = 0; n < listEmployers.size(); n++)
			{
				CMSObj obj = (CMSObj) listEmployers.get(n);
				if (obj instanceof Channel)
				{
					objs.addElement(obj);
				}
			}
			// Stores the resolved ids back as ChannelIds, so later reads in the same request see
			// them.
			setValue(_methodContext, requestHelper, "ChannelIds", objs.getIdListAsString());// 设置栏目ID
		}
		return objs;
	}

	private static void renderSearchXml(MethodContext _methodContext,
			RequestHelper requestHelper) throws WCMException
	{
		// SearchXML is optional; when it is absent or cannot be parsed, the query goes on without
		// it and the parse error is only printed.
		String strSearchXml = getValue(_methodContext, requestHelper, "SearchXML");
		if (CMyString.isEmpty(strSearchXml))
		{
			return;
		}

		Document doc = null;
		try
		{
			// 禁止DOCTYPE声明，防止外部实体注入
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = reader.read(new StringReader(strSearchXml));
		}
		catch (DocumentException e)
		{
			e.printStackTrace();
			return;
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			return;
		}

		// Each SearchItem becomes a request value named after its key; an empty value is skipped
		// and leaves any existing value in place.
		List searchItems = doc.selectNodes("//SearchItem");
		if (searchItems != null && !searchItems.isEmpty())
		{
			Iterator searchItemIt = searchItems.iterator();
			StringBuffer strBufferValue = new StringBuffer();
			int nCount = 0;
			for (; searchItemIt.hasNext();)
			{
				Element eSearchItem = (Element) searchItemIt.next();
				String strSearchKey = eSearchItem.attributeValue("key"); //支持关联栏目（字段）：参数形式为SearchXML：/DataSet/SearchItem@key=/DataSet/Fields/SourceDesc,Apress#Appellation /DataSet/Fields/xwlxr
				String strSearchValue = eSearchItem.attributeValue("value");
				// 取出xmlPath中的/DataSet/Fields/以及/Document/Fields/前缀

				String strFieldName = strSearchKey.replaceAll("(?i)^/[^\\/]*/", "");
				strFieldName = InfoViewHelper.infoPathToFieldName(strFieldName);
				// Keys containing # are paired: the values of two such items are collected as
				// "a~!~b~!~" and set once, under the part before # in the second key. The first
				// item of a pair sets nothing.
				if(strFieldName.indexOf("#") != -1){
					String[] fields = strFieldName.split("#") ;
					strFieldName = fields[0] ;
					strBufferValue.append(strSearchValue+"~!~");
					nCount++;
					if(nCount == 2){
						strSearchValue = strBufferValue.toString();
						nCount = 0;
					}else
						continue;
				}
				if (CMyString.isEmpty(strSearchValue))
				{
					continue;
				}
				// The buffer is cleared after each value that gets set, so an ordinary item
				// between two # items also discards a half-built pair.
				strBufferValue.delete(0, strBufferValue.length()) ;
				setValue(_methodContext, requestHelper, strFieldName, strSearchValue);
			}
		}
		
		// 考虑到一个XML中有多个TimeRange节点类似这样:
		// <TimeRange StartTime='2010-01-01 00:00:00' EndTime='2010-02-01 00:00:00' Field='DocPubTime'/>
		// <TimeRange StartTime='2010-03-01 00:00:00' EndTime='2010-03-15 00:00:00' Field='DocPubTime'/>
		// 的情况 这里也应该加以处理
		List _TimeRangeNodes = doc.selectNodes("//TimeRange");
 		//TimeRange相关特殊处理
		if ((_TimeRangeNodes != null) && (_TimeRangeNodes.size() > 0))
		{
			// 遍历所有TimeRange节点
			for (int i = 0; i < _TimeRangeNodes.size(); i++)
			{
				Element _TimeRangeNode = (Element)_TimeRangeNodes.get(i);
				
				String startTime = _TimeRangeNode.attributeValue("StartTime");
				String endTime = _TimeRangeNode.attributeValue("EndTime");
				// A TimeRange without Field counts as CrTime. Any other field gets "start~!~end",
				// which makeFilterForDateField splits; a missing attribute becomes the text
				// "null", which testDateFormat rejects, so only the other bound applies.
				String field = CMyString.showNull(_TimeRangeNode.attributeValue("Field"), "CrTime");

				// 必须满足如下的形式:
				// CrTime对应时间框的Field一定叫做CrTime,如果是别的字段名称则采用多时间框的形式
				// 由时间框的StartTime属性对应到变量名称StartTime还有EndTime属性对应到变量名称EndTime
				if (field.equalsIgnoreCase("CrTime"))
				{
					// CrTime ranges become StartTime and EndTime values; with several CrTime
					// ranges, the last one carrying each attribute wins.
					if(startTime != null) {
						setValue(_methodContext, requestHelper, "StartTime", startTime);
					}
					if(endTime != null) {
						setValue(_methodContext, requestHelper, "EndTime", endTime);
					}
				}
				else
				{
					// 这里采用的是~!~的形式去标识RequestHelper重新查询一下其他时间字段的where条件
					setValue(_methodContext, requestHelper, field, startTime + "~!~" + endTime);
				}
			}
		}
	}

	/**
	 * 设置检索参数
	 * 
	 * @param _methodContext
	 * @param requestHelper
	 * @param key
	 * @param value
	 */
	private static void setValue(MethodContext _methodContext,
			RequestHelper requestHelper, String key, String value)
	{
		// Writes only to the source that getValue reads from, so values set here are seen by later
		// getValue calls in the same query.
		if (_methodContext != null)
		{
			_methodContext.setValue(key, value);
		}
		else if (requestHelper != null)
		{
			requestHelper.setValue(key, value);
		}
	}

	/**
	 * 获取查询的过滤条件
	 * 
	 * @param _methodContext
	 * @param requestHelper
	 * @param _user
	 * @param oInfoView
	 * @return
	 * @throws WCMException
	 * @throws CMyException
	 */
	private static WCMFilter getQueryInfoViewFilter(
			MethodContext _methodContext, RequestHelper requestHelper,
			User _user, InfoView oInfoView) throws WCMException, CMyException
	{
		// 表单存储的数据库表名称
		String strTableName = oInfoView.getTrueTableName();
		// Starts with no where clause; conditions collect in strWhere, and bound values are added
		// in the same order as their ? placeholders.
		WCMFilter filterByDoc = new WCMFilter("", "", "");
		TableInfo tableInfo = DBManager.getDBManager()
				.getTableInfo(strTableName);
		// The form's storage table must exist in the database metadata; otherwise the query stops
		// with an exception.
		if (tableInfo == null)
		{
			throw new WCMException(I18NMessage.get(InfoViewNewQueryHelper.class, 
					"InfoViewNewQueryHelper.label5", 
					"表单没有对应的存储表，请确定是否是历史表单数据，尚未完成数据同步操作。"));
		}
		// First pass: each table column with a same-named, non-empty request value adds a
		// condition; ChannelId is skipped.
		Enumeration names = tableInfo.getFieldNames();
		StringBuffer strWhere = new StringBuffer(tableInfo.getFieldCount() * 10);// 预估长度
		// 遍历表单对应存储表的所有字段，如果request中有则组织对应的where条件
		while (names.hasMoreElements())
		{
			String fieldName = (String) names.nextElement();
			if ("ChannelId".equalsIgnoreCase(fieldName)) //针对ChannelId的特殊处理
			{
				continue;
			}
			String _value = getValue(_methodContext, requestHelper, fieldName);
			if (CMyString.isEmpty(_value))
			{
				continue;
			}
			makeFilter(filterByDoc, strWhere, strTableName, fieldName, _value);
		}

		// 针对动态表单的处理
		InfoViewFields _fields = oInfoView.allFields();
		// Second pass: form fields whose names are not table columns are matched through their
		// stored column name instead.
		int _iFieldsSize = _fields.size();
		for (int i = 0; i < _iFieldsSize; i++)
		{
			InfoViewField _field = (InfoViewField) _fields.getAt(i);
			if(_field == null)
			{
				continue;
			}
			String _fieldName = _field.getName();
			// 该表单字段存在于表中
			if (tableInfo.getFieldInfo(_fieldName) != null)
			{
				continue;
			}
			String _fieldStringValue = getValue(_methodContext,
					requestHelper, _fieldName);
			if (CMyString.isEmpty(_fieldStringValue))
			{
				continue;
			}
			// 老表单：根据表单字段ID得到对应存在主表中的字段名
			// 新表单：用字段描述的首字母作为字段名
			int _newRuleFromFormId = getNewRuleFromInfoViewId();
			// Forms with an id below the configured threshold use the id-based column name; others
			// use the first letters of the field description. With the default threshold -1, only
			// ids below -1 take the first branch.
			if (_field.getInfoViewID() < _newRuleFromFormId)
			{
				_fieldName = InfoViewConstants
						.makeTrueFieldName(_field.getId());
			}
			else
			{
				_fieldName = LetterConvertor.convertToFirstLetter(_field
						.getDesc());
			}
			// 该字段不在表中，不支持该字段的查询
			if (tableInfo.getFieldInfo(_fieldName) == null)
			{
				continue;
			}
			makeFilter(filterByDoc, strWhere, strTableName, _fieldName,
					_fieldStringValue);
		}
		// All conditions are joined with and; when there are none, the where stays empty and only
		// the id filter can restrict results.
		if (strWhere.length() > 0)
		{
			filterByDoc.setWhere(strWhere.toString());
		}
		filterByDoc.mergeWith(getInfoViewDocIdsFilter(_methodContext,
				requestHelper, oInfoView));
		return filterByDoc;
	}

	/**
	 * 获得表单中主键集合的过滤器
	 * 
	 * @param _methodContext
	 *            用户的请求
	 * @param requestHelper
	 *            请求对象
	 * @param oInfoView
	 *            当前表单
	 * @return 组建完成的过滤器
	 * @throws WCMException
	 */
	private static WCMFilter getInfoViewDocIdsFilter(
			MethodContext _methodContext, RequestHelper requestHelper,
			InfoView oInfoView) throws WCMException
	{
		WCMFilter oFilterIds = null;
		String strTableName = oInfoView.getTrueTableName();
		// SelectedDocIds restricts results to chosen DocumentId values of the form table.
		String strIds = getValue(_methodContext, requestHelper, "SelectedDocIds");
		// 当前表单存储表中主键的集合
		if (!CMyString.isEmpty(strIds))
		{
			// 只保留数字形式的ID，防止拼接进SQL的内容被注入
			StringBuilder sbIds = new StringBuilder();
			for (String strId : strIds.split(","))
			{
				String strTrimmed = strId.trim();
				// Only optionally signed integers survive, e.g. "12, abc, -3" gives "in(12,-3)";
				// if none survive, the method returns null and adds no restriction.
				if (strTrimmed.matches("-?\\d+"))
				{
					if (sbIds.length() > 0)
					{
						sbIds.append(",");
					}
					sbIds.append(strTrimmed);
				}
			}
			if (sbIds.length() > 0)
			{
				oFilterIds = new WCMFilter("", "", "");
				oFilterIds.setWhere(strTableName + "."
						+ "DocumentId" + " in(" + sbIds
						+ ")");
			}
		}
		return oFilterIds;
	}

	private static String getValue(MethodContext _methodContext,
			RequestHelper requestHelper, String fieldName) throws WCMException
	{
		// The MethodContext is preferred whenever it is non-null; with neither source, null is
		// returned.
		if (_methodContext != null)
		{
			return _methodContext.getValue(fieldName);
		}
		else if (requestHelper != null)
		{
			// 使用RequestHelper
			return requestHelper.getString(fieldName);
		}
		return null;
	}

	private static int getValue(MethodContext _methodContext,
			RequestHelper requestHelper, String fieldName, int defValue)
			throws WCMException
	{
		if (_methodContext != null)
		{
			return _methodContext.getValue(fieldName, defValue);
		}
		else if (requestHelper != null)
		{
			// 使用RequestHelper
			return requestHelper.getInt(fieldName, defValue);
		}
		return 0;
	}

	private static boolean getValue(MethodContext _methodContext,
			RequestHelper requestHelper, String fieldName, boolean defValue)
			throws WCMException
	{
		if (_methodContext != null)
		{
			return _methodContext.getValue(fieldName, defValue);
		}
		else if (requestHelper != null)
		{
			// 使用RequestHelper
			return requestHelper.getBoolean(fieldName, defValue);
		}
		return false;
	}

	// 添加查询字段
	private static void makeFilter(WCMFilter filter, StringBuffer filterString, String strTableName, String fieldName, String value)
			throws CMyException
	{
		// Columns without metadata or without a data type are skipped without adding a condition.
		FieldInfo fieldInfo = DBManager.getDBManager().getFieldInfo(strTableName, fieldName);
		if (fieldInfo == null || fieldInfo.getDataType() == null)
		{
			return;
		}

		String strQualifyileName = strTableName + "." + fieldName;
		int nFieldDataType = fieldInfo.getDataType().getType();
		// Date and time columns take the start~!~end range syntax; every other type takes the text
		// or equality syntax.
		switch (nFieldDataType)
		{
		case Types.TIME:
		case Types.DATE:
		case Types.TIMESTAMP:
			makeFilterForDateField(filter, filterString, strTableName, strQualifyileName, value, fieldInfo);
			break;
		default:
			makeFilterForNormalField(filter, filterString, strTableName, strQualifyileName, value, fieldInfo);
			break;
		}
	}
	/**
	 * 
	 * @param filter
	 * @param strWhere
	 * @param _tableName
	 * @param _fieldName
	 * @param _value
	 * @param field
	 * @throws CMyException
	 */
	private static void makeFilterForNormalField(WCMFilter filter,
			StringBuffer strWhere, String _tableName, String _fieldName,
			String _value, FieldInfo field) throws CMyException
	{
		if(CMyString.isEmpty(_value)){
			return;
		}
		// Conditions are joined with and and each wrapped in brackets, so one field's several like
		// terms stay grouped together.
		if (strWhere.length() > 0)
		{
			strWhere.append(" and ");
		}
		strWhere.append("(");
		
		setFilterOfNormalField(filter,strWhere,_tableName,_fieldName,_value,field);
		
		strWhere.append(")");
	}

	private static void setFilterOfNormalField(WCMFilter filter,
			StringBuffer strWhere, String _tableName, String _fieldName,
			String _value, FieldInfo field) throws CMyException
	{
		String strValue = _value;
		if (strValue == null || CMyString.isEmpty(strValue))
		{
			return;
		}
		strValue = strValue.trim();
		strWhere.append(_fieldName);

		int nFieldDataType = field.getDataType().getType();
		switch(nFieldDataType)
		{
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
		case Types.CHAR://字符串
			// A leading minus turns text into an exclusion, e.g. "-draft" gives "field not like ?"
			// bound to "%draft%".
			if(strValue.startsWith("-"))//排除查询
			{
				strWhere.append(" not");
				strValue = strValue.substring(1);
				strWhere.append(" like ?");
				filter.addSearchValues("%"+strValue+"%");
			}
			else
			{
				// Otherwise every space-separated word must occur, e.g. "tax form" gives "field
				// like ? and field like ?" bound to "%tax%" and "%form%". Two spaces in a row
				// produce an empty word, bound as "%%".
				String[] aValues = strValue.trim().split(" ");
				for (int nIndex = 0, nLen = aValues.length; nIndex < nLen; nIndex++)
				{
					if (nIndex > 0)
					{
						strWhere.append(" and " + _fieldName);
					}
					strValue = aValues[nIndex];
					strWhere.append(" like ?");
					filter.addSearchValues('%' + strValue + '%');
				}
			}
			break;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			//按时间的查询在makeFilterForDateField()中处理
			break;
		default:
			// Other columns compare for equality; a leading minus gives "!=?", so "-5" means not 5
			// rather than minus five.
			if(strValue.startsWith("-"))//数字查询的处理:增加是否有-号的处理
			{
				strWhere.append(" !");
				strValue = strValue.substring(1);
			}
			strWhere.append("=?");
			// Decimal and floating types bind the text as is; other types go through
			// Integer.parseInt, which throws NumberFormatException for values such as "1.5" or
			// "abc".
			if (nFieldDataType == Types.DECIMAL || nFieldDataType == Types.NUMERIC
					|| nFieldDataType == Types.BIGINT || nFieldDataType == Types.DOUBLE
					|| nFieldDataType == Types.FLOAT || nFieldDataType == Types.REAL)
				filter.addSearchValues(strValue);
			else
				filter.addSearchValues(Integer.parseInt(strValue));
			break;
		}
	}

	private static void makeFilterForDateField(WCMFilter filter,
			StringBuffer strWhere, String _tableName, String _fieldName,
			String _value, FieldInfo field) throws CMyException
	{
		if(CMyString.isEmpty(_value)){
			return;
		}
		// 按照时间段搜索
		String[] aDate = _value.split("~!~");
		// The value format is start~!~end, with either side optional; Java's split drops a
		// trailing empty part, so "2010-01-01~!~" has one element.
		if (aDate.length == 0)
		{
			return;
		}
		// 起止时间都无效时不生成条件
		if (!testDateFormat(aDate[0])
				&& !(aDate.length == 2 && testDateFormat(aDate[1])))
		{
			// Nothing is added unless at least one side parses as a date.
			return;
		}
		//Format:startTime~!~endTime ; startTime~!~"" ; ""~!~endTime
		boolean bFirstTime = false ;
		if (strWhere.length() > 0) {
			strWhere.append(" and ");
		}

		// The start bound uses >= and the end bound <=, both inclusive.
		String[] aOper = { ">=", "<=" };
			if(testDateFormat(aDate[0]))
			{
				strWhere.append(_fieldName);
				strWhere.append(aOper[0] + "?");
				CMyDateTime cdt = new CMyDateTime();
				cdt.setDateTimeWithString(aDate[0]);
				filter.addSearchValues(cdt);
				bFirstTime = true ;
			}
			if(aDate.length == 2 )
			{
				if(testDateFormat(aDate[1]))
				{
					if(bFirstTime)
						strWhere.append(" and ");
					strWhere.append(_fieldName);
					strWhere.append(aOper[1] + "?");
					CMyDateTime cdt = new CMyDateTime();
					// An end given as a bare date is widened to 23:59:59 so the whole day is
					// included, e.g. "2010-02-01" becomes "2010-02-01 23:59:59".
					if (aDate[1].indexOf(':') < 0)
						aDate[1] += " 23:59:59";
					cdt.setDateTimeWithString(aDate[1]);
					filter.addSearchValues(cdt);
				}
			}
	}

	/**
	 * 检测时间格式是否合法
	 * 
	 * @param _date
	 * @return
	 */
	private static boolean testDateFormat(String _date)
	{
		// "null" and "0" are rejected outright, since a missing bound can arrive as that text;
		// otherwise the parse result decides, and any parse exception counts as invalid.
		if ("null".equalsIgnoreCase(_date) || "0".equalsIgnoreCase(_date))
		{
			return false;
		}
		else
		{
			try
			{
				CMyDateTime cdt = new CMyDateTime();
				return cdt.setDateTimeWithString(_date);
			}
			catch (Exception e)
			{
				// Do Nothing
			}
		}
		return false;
	}

	/**
	 * 根据相对时间构造的过滤器
	 * 
	 * @param filterType
	 * @param timeField
	 * @return
	 * @throws WCMException
	 */
	private static WCMFilter makeTimeFilterByType(int filterType,
			String timeField) throws WCMException
	{
		// The where carries one placeholder, filled at index 0 with a moment computed back from
		// now; the dateAdd arguments differ per type and are passed as given.
		WCMFilter _filter = new WCMFilter("", timeField + ">=?", "");
		CMyDateTime cdt1;
		try
		{
			switch (filterType)
			{
			case 5:
				cdt1 = CMyDateTime.now().dateAdd(3, -3);
				_filter.addSearchValues(0, cdt1);
				break;
			case 6:
				cdt1 = CMyDateTime.now().dateAdd(12, -1);
				_filter.addSearchValues(0, cdt1);
				break;
			case 7:
				cdt1 = CMyDateTime.now().dateAdd(2, -1);
				_filter.addSearchValues(0, cdt1);
				break;
			// 全部
			default:
				// Any type other than 5, 6 or 7, including 0, yields null, which callers hand
				// straight to mergeWith.
				return null;
			}

		}
		catch (Exception e)
		{
			throw new WCMException(I18NMessage.get(InfoViewNewQueryHelper.class, 
					"InfoViewNewQueryHelper.label6", 
					"构造时间过滤器失败!"), e);
		}
		return _filter;
	}

	/**
	 * 生成时间段选择框生成的过滤条件
	 * 
	 * @param _methodContext
	 * @param requestHelper
	 * @param _field
	 *            表单主表时间存储字段的名称，比如CrTime，DocPubTime
	 * @return
	 * @throws CMyException
	 */
	private static WCMFilter makeTimeSpanFilter(
			MethodContext _methodContext, RequestHelper requestHelper,
			String _field, String _dbField) throws CMyException
	{
		// Reads <field>_Start and <field>_End, e.g. CrTime_Start and CrTime_End, and bounds the
		// given column inclusively on each side present. With neither value, null is returned.
		WCMFilter filter = new WCMFilter("", "", "");
		String where = "";

		String startTime = getValue(_methodContext, requestHelper, _field + "_Start");
		if (!CMyString.isEmpty(startTime))
		{
			where += _dbField + " >= ?";
			CMyDateTime time = new CMyDateTime();
			time.setDateTimeWithString(startTime);
			filter.addSearchValues(time);
		}

		String endTime = getValue(_methodContext, requestHelper, _field + "_End");
		if (!CMyString.isEmpty(endTime))
		{
			if (!CMyString.isEmpty(startTime))
			{
				where += " and ";
			}
			where += _dbField + " <= ?";
			CMyDateTime time = new CMyDateTime();
			time.setDateTimeWithString(endTime);
			filter.addSearchValues(time);
		}
		if (CMyString.isEmpty(where))
		{
			return null;
		}
		filter.setWhere(where);
		return filter;
	}

	/**
	 * 根据条件快捷检索的类型构造过滤器
	 * 
	 * @param _user
	 * @param objs
	 * @param filterType
	 * @return
	 * @throws WCMException
	 */
	private static WCMFilter makeFilterByType(User _user, BaseObjs objs,
			int filterType) throws WCMException
	{
		// Type 0 means no quick filter.
		if (filterType == 0)
		{
			return null;
		}
		try
		{
			WCMFilter filter = new WCMFilter();
			String where = null;
			// Each type sets one where clause with values bound from index 0; a type outside 1 to
			// 8 leaves where as null.
			switch (filterType)
			{
			case 1:
				where = "WCMChnlDoc.DocStatus=?";
				filter.addSearchValues(0, 1);
				break;
			case 2:
				// Several targets use a fixed status list. One target takes the allowed statuses
				// from the site's publish-status cache manager, e.g. statuses {1, 2} give
				// "WCMChnlDoc.DocStatus in(?,?)"; a null result becomes {-1}.
				if (objs.size() > 1)
					{
						where = "WCMChnlDoc.DocStatus in(1,2,16,18)";
					}
				else
				{
					com.calbedor.components.wcm.content.persistent.BaseChannel bc = (com.calbedor.components.wcm.content.persistent.BaseChannel) objs.getAt(0);
					WebSite ws = bc.getSite();
					IFolderPubStatusCacheMgr mgr = (IFolderPubStatusCacheMgr) DreamFactory.createObjectById("IFolderPubStatusCacheMgr");
					int[] statuses = mgr.findStatusesCanDoIncreasePub(ws.getWCMType(), ws.getId());
					if (statuses == null)
					{
						statuses = new int[]
						{ -1 };
					}
					for (int i = 0, nSize = statuses.length; i < nSize; i++)
					{
						if (where == null)
						{
							where = "WCMChnlDoc.DocStatus in(?";
						}
						else
						{
							where += ",?";
						}
						filter.addSearchValues(i, statuses[i]);
					}
					if (where != null)
					{
						where += ")";
					}
				}
				break;
			case 3:
				where = "WCMChnlDoc.DocStatus=?";
				filter.addSearchValues(0, 10);
				break;
			// 仅显示我提交的
			case 4:
				where = "WCMCHNLDOC.CrUser=?";
				filter.addSearchValues(0, _user.getName());
				break;
			// Types 5 to 7 use the same dateAdd offsets as makeTimeFilterByType, applied here to
			// WCMCHNLDOC.CrTime.
			case 5:
				where = "WCMCHNLDOC.CrTime>=?";
				filter.addSearchValues(0, CMyDateTime.now().dateAdd(3, -3));
				break;
			case 6:
				where = "WCMCHNLDOC.CrTime>=?";
				filter.addSearchValues(0, CMyDateTime.now().dateAdd(12, -1));
				break;
			case 7:
				where = "WCMCHNLDOC.CrTime>=?";
				filter.addSearchValues(0, CMyDateTime.now().dateAdd(2, -1));
				break;
			case 8:
				where = "WCMChnlDoc.DocStatus=?";
				filter.addSearchValues(0, 15);
				break;
			}
			filter.setWhere(where);
			return filter;
		}
		catch (Exception e)
		{
			// Any failure, including one from the status cache lookup, is wrapped in a
			// WCMException.
			throw new WCMException(I18NMessage.get(InfoViewNewQueryHelper.class, 
					"InfoViewNewQueryHelper.label7", 
					"未知错误"), e);
		}
	}
	
	private static int getNewRuleFromInfoViewId() throws WCMException
	{
		int nRet = -1;
		// The threshold is read from the NEWRULE_FROM_INFOVIEWID system setting, default "-1"; an
		// unparsable value is logged and treated as -1.
		String strNewRuleFromFormId = ConfigServer.getServer()
				.getSysConfigValue("NEWRULE_FROM_INFOVIEWID", "-1");
		try
		{
			nRet = Integer.parseInt(strNewRuleFromFormId);
		}
		catch (NumberFormatException e)
		{
			logger.error(I18NMessage.get(InfoViewNewQueryHelper.class, 
					"InfoViewNewQueryHelper.label8", 
					"新规则起始的ID配置错误![") + strNewRuleFromFormId + "]", e);
			nRet = -1;
		}
		return nRet;
	}
	
	/**
	 * 新增文档密级过滤器
	 */
	private static WCMFilter makeDocLevelFilter(User user) throws WCMException
	{
		// Shows documents at the user's own level or at any level returned as lower, plus
		// documents with no level, level 0, or created by the user.
		StringBuffer strWhere = new StringBuffer();
		WCMFilter filter = new WCMFilter();
		DocLevel curDocLevel = user.getDocLevel();
		int nCurLevelId = curDocLevel.getId();
		DocLevelMgr docLevelMgr = new DocLevelMgr();
		DocLevels docLevels = docLevelMgr.queryLowerDocLevels(user, curDocLevel);
		if (docLevels.isEmpty())
		{
			strWhere.append("WCMChnlDoc.DOCLEVEL=?");
			filter.addSearchValues(nCurLevelId);
		}
		else
		{
			// For lower levels 2 and 3 under a user at level 4, the clause reads
			// "WCMChnlDoc.DOCLEVEL in( ?, ?, ?)", bound to 2, 3 and 4; a null entry in the list is
			// skipped without a placeholder.
			strWhere.append("WCMChnlDoc.DOCLEVEL in(");
			int nSize = docLevels.size();
			for (int i = 0; i < nSize; i++)
			{
				DocLevel docLevel = (DocLevel) docLevels.getAt(i);
				if (docLevel != null)
				{
					strWhere.append(" ?,");
					filter.addSearchValues(docLevel.getId());
				}
			}
			strWhere.append(" ?)");
			filter.addSearchValues(nCurLevelId);
		}
		// 密级不存在或者密级为0或者当前用户为文档创建者
		strWhere.append(" or WCMChnlDoc.DOCLEVEL is null");
		strWhere.append(" or WCMChnlDoc.DOCLEVEL=0");
		strWhere.append(" or WCMChnlDoc.CrUser=?");
		filter.addSearchValues(user.getName());
		filter.setWhere(strWhere.toString());
		return filter;
	}
	
}
