/*
 * Runs searches over form documents and plain system documents, driven by request parameters read
 * from either a MethodContext or a RequestHelper. Every private helper takes both sources, uses
 * the context when it is non-null and falls back to the helper otherwise. queryData, queryData2
 * and queryData3 resolve the channels or sites to search, pick the form, drop objects the user
 * lacks rights on, then stack WCMFilter fragments: form-table field conditions, caller filters,
 * non-admin visibility, time and type filters. The XML variants normalise the field lists, write
 * SelectFields back into the parameter source, run the query, and page the hits into dataset XML
 * through toDataSetXml.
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
 * All members are static, so nothing is kept between requests except the cached employ manager;
 * per-request values travel only through the MethodContext or RequestHelper passed along each call
 * chain.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class InfoViewNewQueryHelper
{
	
	private static Logger logger = Logger.getLogger(InfoViewNewQueryHelper.class);

	// Fallback column list used by getFieldNames when neither the request nor the form supplies
	// outline fields; its order becomes the column order of the XML header and data items.
	private static String[] m_aDefaultOutlineFields = new String[] { "FLOWOPERATIONMARK","DOCID", "DOCTITLE", "CRTIME",
			"DOCSTATUS", "DOCNO", "POSTUSER", "RANDOMSERIAL", "POSTUSER",
			"DOCPUBTIME", "DOCPUBURL", "DOCEDITURL" };

	// Filled on the first call to getInfoViewEmployMgr and reused by every later call, including
	// the employer lookup in findObjects.
	private static InfoViewEmployMgr m_oIVEmployMgr = null;

	// Creates the manager through DreamFactory by id only when the cached field is still null, so
	// every later call returns the same instance.
	public static InfoViewEmployMgr getInfoViewEmployMgr()
	{
		if (m_oIVEmployMgr == null)
		{
			m_oIVEmployMgr = (InfoViewEmployMgr) DreamFactory
					.createObjectById("InfoViewEmployMgr");
		}
		return m_oIVEmployMgr;
	}	
	
	/**
	 * 获取需要检索的字段名,传进来的为数据库字段
	 * @param infoview
	 * @param sSelectedFields
	 * @return String[]
	 * @throws WCMException
	 */
	public static String[] getFieldNames(InfoView infoview,
			String sSelectedFields) throws WCMException
	{
		// A non-empty request value wins; the form's outline fields are consulted only when the
		// request gave nothing and a form was passed in.
		if (CMyString.isEmpty(sSelectedFields) && infoview != null)
			sSelectedFields = infoview.getOutlineFields();
		sSelectedFields = CMyString.showNull(sSelectedFields);
		String[] aFieldNames = null;
		// When both the request and the form give nothing, the shared default array itself is
		// returned, not a copy, so callers must not write into it.
		if (CMyString.isEmpty(sSelectedFields))
			aFieldNames = m_aDefaultOutlineFields;
		else
			aFieldNames = sSelectedFields.split(",");
		return aFieldNames;
	}

	// 获取字段显示名字
	public static String[] getFieldsDisplay(String[] arrFieldNames)
	{
		String sFieldDisp[] = new String[arrFieldNames.length];
		for (int i = 0; i < arrFieldNames.length; i++)
		{
			String name = arrFieldNames[i];
			// Names containing a colon are treated as path-style form fields and display only the
			// part after the last colon, e.g. "a:b:Title" shows "Title"; a colon at position 0
			// does not count and falls through to the map lookup.
			int index = name.lastIndexOf(':'); // INFOPATH FIELD
			if (index > 0)
				sFieldDisp[i] = name.substring(index + 1);
			else
			{
				// Plain names are looked up among the system field display names; a name not found
				// there is shown unchanged, so the result always has one entry per input name.
				String disp = (String) InfoViewConstants.SYSTEM_FIELD_NAMESMAP
						.get(name);
				if (disp == null)
					disp = name;
				sFieldDisp[i] = disp;
			}
		}
		return sFieldDisp;
	}

	/**
	 * 查询满足条件的表单数据
	 * @param _methodContext
	 * @return InfoViewDocuments
	 * @throws CMyException
	 */
	public static InfoViewDocuments queryData(MethodContext _methodContext)
			throws CMyException
	{
		// Each public overload passes null for the other parameter source, so the shared private
		// implementation reads and writes through whichever source is non-null.
		return queryData(_methodContext, null);
	}

	
	/**
	 * 查询满足条件的表单数据
	 * @param requestHelper
	 * @return InfoViewDocuments
	 * @throws CMyException
	 */
	public static InfoViewDocuments queryData(RequestHelper requestHelper)
			throws CMyException
	{
		return queryData(null, requestHelper);
	}

	/**
	 * 查询满足条件的系统文档
	 * @param _methodContext
	 * @return Documents
	 * @throws CMyException
	 */
	public static Documents queryDocuments(MethodContext _methodContext)
			throws CMyException
	{
		// Delegates to queryData2, which searches the WCMDocument table directly and needs no
		// channel, site or form parameters.
		return queryData2(_methodContext, null);
	}
	
	/**
	 * 查询满足条件的系统文档
	 * @param requestHelper
	 * @return Documents
	 * @throws CMyException
	 */
	public static Documents queryDocuments(RequestHelper requestHelper)
			throws CMyException
	{
		return queryData2(null, requestHelper);
	}

	
	/**
	 * 查询满足条件的表单 字段XML
	 * @param _context
	 * @return String
	 * @throws CMyException
	 */
	public static String queryDataXML(MethodContext _context)
			throws CMyException
	{
		// Delegates to the private queryDataXML, which resolves the form and field names before
		// running queryData.
		return queryDataXML(_context, null);
	}
   
	/**
	 * 查询满足条件的表单 字段XML
	 * @param _requestHelper
	 * @return String
	 * @throws CMyException
	 */
	public static String queryDataXML(RequestHelper _requestHelper)
			throws CMyException
	{
		return queryDataXML(null, _requestHelper);
	}
	
	/**
	 * 查询满足条件的系统文档xml
	 * @param _context
	 * @return String
	 * @throws CMyException
	 */
	public static String queryDataXML2(MethodContext _context) throws CMyException
	{
		// Delegates to the private queryDataXML2, which builds dataset XML over plain system
		// documents.
		return queryDataXML2(_context, null);
	}

	/**
	 * 查询满足条件的系统文档xml
	 * @param _requestHelper
	 * @return String
	 * @throws CMyException
	 */
	public static String queryDataXML2(RequestHelper _requestHelper)
			throws CMyException
	{
		return queryDataXML2(null, _requestHelper);
	}

	/**
	 * 查看满足条件的表单数据 此方法与上一个方法不同之处，此接受表单搜索页面发送的时间范围请求 查询满足条件的表单 字段XML
	 * @param _context
	 * @return String
	 * @throws CMyException
	 */
	public static String queryDataXML3(MethodContext _context)
			throws CMyException
	{
		// Delegates to the private queryDataXML3, which differs from queryDataXML only by running
		// queryData3 and so honouring the _Start/_End time-range parameters.
		return queryDataXML3(_context, null);
	}
	
	
	/**
	 * 查看满足条件的表单数据 此方法与上一个方法不同之处，此接受表单搜索页面发送的时间范围请求 查询满足条件的表单 字段XML
	 * @param _requestHelper
	 * @return String
	 * @throws CMyException
	 */
	public static String queryDataXML3(RequestHelper _requestHelper)
			throws CMyException
	{
		return queryDataXML3(null, _requestHelper);
	}

	private static User getLoginUser()
	{
		// Every query path obtains the user here; loginUser is dereferenced without a null check,
		// so these methods assume a logged-in context.
		return ContextHelper.getLoginUser();
	}

	private static InfoViewDocuments queryData(MethodContext _methodContext,
			RequestHelper requestHelper) throws CMyException
	{
		User loginUser = getLoginUser();
		// findObjects can also write ChannelIds back into the parameter source when it resolves
		// channels from an InfoViewId.
		CMSBaseObjs objects = findObjects(_methodContext, requestHelper);
		// Stays null unless exactly one Channel was found; with sites or several channels
		// getInfoView then depends on an explicit InfoViewId.
		Channel currChannel = null;
		// 如果只有一个栏目，则判断是否是表单栏目
		if (objects.size() == 1 && objects.getAt(0) instanceof Channel)
			currChannel = (Channel) objects.getAt(0);
		// 获取表单
		InfoView oInfoView = getInfoView(_methodContext, requestHelper,
				currChannel);
		// 获取字段信息，第一个位DocumentOutlineFields,第二个位ChnlDocOutlineFields
		String[] arrSelectFields = prepareSelectFields(_methodContext,
				requestHelper, currChannel, oInfoView);
		// Administrators skip both the per-object right check below and the visibility filter
		// built further down.
		boolean bAdminstrator = loginUser.isAdministrator();

		// Right index checked on each channel or site to decide whether it stays in the search
		// list.
		int nRightIndex = 30;
        // Walks backwards because removing an element shifts the later ones; going from the end
        // keeps the indexes of the not-yet-visited elements valid.
        for (int i = (objects.size() - 1); i >= 0; i--)
        {
            BaseChannel oChannelOrSite = (BaseChannel) objects.getAt(i);
            if (oChannelOrSite == null)
                continue;
            if (!bAdminstrator) 
            {
            	// A non-admin keeps objects they created (names compared case-insensitively) and
            	// otherwise only objects on which right 30 is held.
            	if(!loginUser.getName().equalsIgnoreCase(oChannelOrSite.getCrUserName())){
            		RightValue rightValue = AuthServer.getRightValue(
            				oChannelOrSite, loginUser);
            		if (!rightValue.isHasRight(nRightIndex))
            			objects.remove(oChannelOrSite, false);
            	}
            }
        }
		// Built before the emptiness check so that, when no object survives the right check, an
		// empty collection is returned without opening a query.
		InfoViewDocuments oInfoViewDocuments = new InfoViewDocuments(
				loginUser, 1, 1);
		if (objects == null || objects.isEmpty())
			return oInfoViewDocuments;
		// 获取查询字段的值
		renderSearchXml(_methodContext, requestHelper);
		// getQueryInfoViewFilter reads field values that renderSearchXml has just written into the
		// parameter source, so the two calls must keep this order.
		WCMFilter filter = getQueryInfoViewFilter(_methodContext, requestHelper,
				loginUser, oInfoView);
		// Only one caller-supplied filter is merged: the context's extra filter when a context
		// exists, otherwise the helper's page filter.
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
		
		if (!bAdminstrator)
		{
			// 对非管理员查看文档进行过滤
			WCMFilter 	filterBrowser 				= new WCMFilter();
			// Right index that decides, per channel, whether a non-admin sees all documents or
			// only their own.
			int 		nRightIndexBrowser 			= 34;
			//如果检索的是一个栏目或者站点，则必须这个栏目或检索出的文档的栏目都相同的
			if(objects.size()==1)
	        {
	        	// Single-object case: without super right and without right 34 the user sees only
	        	// documents they created; with right 34 on a channel that uses document levels and
	        	// that they did not create, the document-level filter applies instead.
	        	BaseChannel oChannelOrSite =(BaseChannel)objects.getAt(0);
	            if( !AuthServer.hasSuperRight(loginUser,oChannelOrSite) )
	            {
	                com.calbedor.cms.auth.persistent.RightValue rightValue = 
                        AuthServer.getRightValue(oChannelOrSite,loginUser);
	                if (!rightValue.isHasRight(nRightIndexBrowser))
	                {
	                	filterBrowser.setWhere("WCMCHNLDOC.cruser=?");
	    	            filterBrowser.addSearchValues(loginUser.getName());
	                }
	                else if (currChannel != null
							&& !currChannel.getCrUserName()
									.equalsIgnoreCase(loginUser.getName())
							&& currChannel.isUseDocLevel()) 
	                {
	                	// makeDocLevelFilter limits results to the user's own and lower levels,
	                	// unset or zero levels, and the user's own documents.
	                	WCMFilter _filter=makeDocLevelFilter(loginUser);
	            		filterBrowser.mergeWith(_filter);
	                }
	            }
	        }
			else if(objects.size()>1)
	        {
				//对于检查的是多个栏目,如果在栏目上用户不具有权限，则只能检索自己创建的
				StringBuffer sBrowserWhere = new StringBuffer();
	        	// Builds one OR'ed clause per non-site channel lacking super right. Example with
	        	// objects [5, 9], user lacking right 34 only on 5: index 1 gives "(docchannel=?)"
	        	// with [9], index 0 adds " or (docchannel=? and cruser=?)", values [9, 5, name].
	        	for (int i = (objects.size() - 1); i >= 0; i--)
	            {
	        		BaseChannel oChannelOrSite = (BaseChannel) objects.getAt(i);
	                if (oChannelOrSite == null)
	                    continue;
	                if (!oChannelOrSite.isSite()
	                        && !AuthServer.hasSuperRight(loginUser,
	                                oChannelOrSite))
	                {
	                	com.calbedor.cms.auth.persistent.RightValue rightValue = AuthServer.getRightValue(
	                                                oChannelOrSite,
	                                                    loginUser);
	                    // The separator is written before the clause is chosen, so placeholders
	                    // and values are appended in matching order for both clause shapes.
	                    if (sBrowserWhere.length() > 0)
	                    	sBrowserWhere.append(" or ");
	                    if (!rightValue.isHasRight(nRightIndexBrowser))
	                    {
	                    	sBrowserWhere.append("(docchannel=? and cruser=?)");
	                    	filterBrowser.addSearchValues(oChannelOrSite.getId());
	                    	filterBrowser.addSearchValues(loginUser.getName());
	                    }
	                    else
	                    {
	                    	sBrowserWhere.append("(docchannel=?)");
	                    	filterBrowser.addSearchValues(oChannelOrSite.getId());
	                    }
	                }
	            }
	        	// When every object was a site or carried super right, no where clause is set on
	        	// the browse filter.
	        	if(sBrowserWhere.length()>0){
	        		filterBrowser.setWhere(sBrowserWhere.toString());
	        	}
	        }

			filter.mergeWith(filterBrowser);// 添加过滤
		
		}
		
		// 增加创建时间的检索
		filter.mergeWith(
				makeTimeFilterByType(
						getValue(_methodContext,
								requestHelper, "CrTimeInterval", 0),
						"WCMChnlDoc.CrTime"));
		// 增加发布时间的检索
		filter.mergeWith(
				makeTimeFilterByType(
						getValue(_methodContext,
								requestHelper, "PubTimeInterval", 0),
						"WCMChnlDoc.DocPubTime"));

		// FilterType 0 makes makeFilterByType return null; values 1 to 8 add a status, creator or
		// creation-time condition.
		int nFilterType = getValue(_methodContext, requestHelper,
				"FilterType", 0);
		filter.mergeWith(makeFilterByType(loginUser, objects, nFilterType));

		boolean bFromRecycle = getValue(_methodContext, requestHelper,
				"FromRecycle", false);
		oInfoViewDocuments.setFromRecycle(bFromRecycle);
		
		// Passes the raw ChnlDocSelectFields parameter along with the document and form column
		// lists that prepareSelectFields produced.
		oInfoViewDocuments.setSelectFields(getValue(_methodContext,
				requestHelper, "ChnlDocSelectFields"), arrSelectFields[0],
				arrSelectFields[1]);
		// getInfoView throws rather than return null, so the form id is always available here.
		oInfoViewDocuments.setInfoViewId(oInfoView.getId());

		// Paging defaults to 20 rows per page and page 1 when the parameters are absent.
		oInfoViewDocuments.setPageSize(getValue(_methodContext, requestHelper,
				"PageSize", 20));
		oInfoViewDocuments.setCurrPage(getValue(_methodContext, requestHelper,
				"PageIndex", 1));
		// 对表单文档进行权限过滤
		oInfoViewDocuments.setRightIndex(64);
		// These settings must be applied before open(), which receives the surviving objects and
		// the combined filter.
		oInfoViewDocuments.setNeedWithAuthFilter(loginUser, true);
		oInfoViewDocuments.open(objects, filter);
		return oInfoViewDocuments;
	}
	
	private static Documents queryData2(MethodContext _methodContext,
			RequestHelper requestHelper) throws CMyException
	{
		User loginUser = getLoginUser();
		// When DocumentSelectFields is absent a fixed default column list is used.
		String sSelectFields = getValue(_methodContext,
				requestHelper, "DocumentSelectFields");
		sSelectFields= CMyString.showNull(sSelectFields,"DOCID,DOCTITLE,DOCPUBTIME,DOCPUBURL,DOCEDITURL,POSTUSER,RANDOMSERIAL,DOCNO,FLOWOPERATIONMARK,CRTIME");
		// Requested columns are narrowed to those that exist in WCMDocument; if none survive, the
		// same default list is used again.
		String sDocumentFields = getDocumentTableFields(sSelectFields);
		if (CMyString.isEmpty(sDocumentFields))
			sDocumentFields = "DOCID,DOCTITLE,DOCPUBTIME,DOCPUBURL,DOCEDITURL,POSTUSER,RANDOMSERIAL,DOCNO,FLOWOPERATIONMARK,CRTIME";
		sSelectFields = sDocumentFields;
		
		boolean bFromRecycle = getValue(_methodContext, requestHelper,
				"FromRecycle", false);
		
		// Recycle mode selects rows with a negative docchannel, normal mode a positive one; rows
		// are ordered newest CrTime first and only the chosen columns are read.
		WCMFilter filter = new WCMFilter("WCMDocument", bFromRecycle ? "docchannel<0" : "docchannel>0",
				"CrTime desc", sSelectFields);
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
		// 增加创建时间的检索
		filter.mergeWith(
				makeTimeFilterByType(
						getValue(_methodContext,
								requestHelper, "CrTimeInterval", 0),
						"CrTime"));

		// 增加发布时间的检索
		filter.mergeWith(
				makeTimeFilterByType(
						getValue(_methodContext,
								requestHelper, "PubTimeInterval", 0),
						"DocPubTime"));
		
		Documents oDocuments = new Documents(loginUser, 1, 1);

		int nPageSize = getValue(_methodContext, requestHelper,
				"PageSize", 20);
		int nPageIndex = getValue(_methodContext, requestHelper,
				"PageIndex", 1);
		oDocuments.setPageSize(nPageSize);
		oDocuments.setCurrPage(nPageIndex);
		// The page size is set both on the collection and on the filter, so the two stay in step
		// when the query is opened.
		filter.setPageSize(nPageSize);
		oDocuments.open(filter);
		return oDocuments;
	}

	
	// 只保留WCMDocument表中存在的字段
	private static String getDocumentTableFields(String _sSelectFields)
			throws CMyException
	{
		// Each comma-separated entry is trimmed, empty entries are skipped and the rest are
		// checked against WCMDocument's column metadata, keeping request order; e.g. " DOCID,
		// ,XYZ,DOCTITLE" becomes "DOCID,DOCTITLE" when XYZ is not a column.
		StringBuilder sbFields = new StringBuilder();
		String[] aFields = _sSelectFields.split(",");
		for (int i = 0; i < aFields.length; i++)
		{
			String sField = aFields[i].trim();
			if (sField.length() == 0)
				continue;
			if (DBManager.getDBManager().getFieldInfo("WCMDocument", sField) == null)
				continue;
			if (sbFields.length() > 0)
				sbFields.append(",");
			sbFields.append(sField);
		}
		return sbFields.toString();
	}

	private static InfoViewDocuments queryData3(MethodContext _methodContext,
			RequestHelper requestHelper) throws CMyException
	{
		// Same flow as queryData, but it also adds exact time-span conditions from the _Start and
		// _End parameters and builds the visibility filter after the paging settings.
		User loginUser = getLoginUser();
		CMSBaseObjs objects = findObjects(_methodContext, requestHelper);
		Channel currChannel = null;
		// 如果只有一个栏目，则判断是否是表单栏目
		if (objects.size() == 1 && objects.getAt(0) instanceof Channel)
			currChannel = (Channel) objects.getAt(0);
		// 获取表单
		InfoView oInfoView = getInfoView(_methodContext, requestHelper,
				currChannel);
		// 获取字段信息，第一个位DocumentOutlineFields,第二个位ChnlDocOutlineFields
		String[] arrSelectFields = prepareSelectFields(_methodContext,
				requestHelper, currChannel, oInfoView);
		boolean bAdminstrator = loginUser.isAdministrator();
		for (int i = (objects.size() - 1); i >= 0; i--)
		{
			BaseChannel oChannelOrSite = (BaseChannel) objects.getAt(i);
			if (oChannelOrSite == null)
				continue;
			// Short-circuit order means the right lookup runs only for non-admin users on objects
			// they did not create.
			if (!bAdminstrator
					&& !loginUser.getName().equalsIgnoreCase(oChannelOrSite.getCrUserName())
					&& !AuthServer.getRightValue(oChannelOrSite, loginUser).isHasRight(30))
				objects.remove(oChannelOrSite, false);
		}
		
		InfoViewDocuments oInfoViewDocuments = new InfoViewDocuments(
				loginUser, 1, 1);
		if (objects == null || objects.isEmpty())
			return oInfoViewDocuments;
		// 获取查询字段的值
		renderSearchXml(_methodContext, requestHelper);
		// As in queryData, renderSearchXml must have run first so that the form-field values it
		// writes are seen here.
		WCMFilter filter = getQueryInfoViewFilter(_methodContext, requestHelper,
				loginUser, oInfoView);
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
		
		
		// 增加创建时间的检索
		filter.mergeWith(
				makeTimeFilterByType(
						getValue(_methodContext,
								requestHelper, "CrTimeInterval", 0),
						"WCMChnlDoc.CrTime"));
		// 增加时间范围的检索
		filter.mergeWith(makeTimeSpanFilter(_methodContext, requestHelper,
				"CrTime", "WCMChnlDoc.CrTime"));
		// 增加发布时间的检索
		filter.mergeWith(
				makeTimeFilterByType(
						getValue(_methodContext,
								requestHelper, "PubTimeInterval", 0),
						"WCMChnlDoc.DocPubTime"));

		// 增加时间范围的检索
		filter.mergeWith(makeTimeSpanFilter(_methodContext, requestHelper,
				"DocPubTime", "WCMChnlDoc.DocPubTime"));

		int nFilterType = getValue(_methodContext, requestHelper,
				"FilterType", 0);
		filter.mergeWith(makeFilterByType(loginUser, objects, nFilterType));

		boolean bFromRecycle = getValue(_methodContext, requestHelper,
				"FromRecycle", false);
		oInfoViewDocuments.setFromRecycle(bFromRecycle);
		
		oInfoViewDocuments.setSelectFields(getValue(_methodContext,
				requestHelper, "ChnlDocSelectFields"), arrSelectFields[0],
				arrSelectFields[1]);
		oInfoViewDocuments.setInfoViewId(oInfoView.getId());

		oInfoViewDocuments.setPageSize(getValue(_methodContext, requestHelper,
				"PageSize", 20));
		oInfoViewDocuments.setCurrPage(getValue(_methodContext, requestHelper,
				"PageIndex", 1));
		// Same non-admin visibility rules as queryData; only the statement order differs, and the
		// result is merged before open().
		if (!bAdminstrator)
		{
			// 对非管理员查看文档进行过滤
			WCMFilter filterBrowser = new WCMFilter();
			int nRightIndexBrowser = 34;
			if (objects.size() == 1)
			{
				BaseChannel oChannelOrSite = (BaseChannel) objects.getAt(0);
				if (!AuthServer.hasSuperRight(loginUser, oChannelOrSite))
				{
					RightValue rightValue = AuthServer.getRightValue(oChannelOrSite, loginUser);
					if (!rightValue.isHasRight(nRightIndexBrowser))
					{
						filterBrowser.setWhere("WCMCHNLDOC.cruser=?");
						filterBrowser.addSearchValues(loginUser.getName());
					}
					else if (currChannel != null
							&& !currChannel.getCrUserName().equalsIgnoreCase(loginUser.getName())
							&& currChannel.isUseDocLevel())
					{
						filterBrowser.mergeWith(makeDocLevelFilter(loginUser));
					}
				}
			}
			else if (objects.size() > 1)
			{
				StringBuffer sBrowserWhere = new StringBuffer();
				for (int i = (objects.size() - 1); i >= 0; i--)
				{
					BaseChannel oChannelOrSite = (BaseChannel) objects.getAt(i);
					if (oChannelOrSite == null)
						continue;
					if (!oChannelOrSite.isSite()
							&& !AuthServer.hasSuperRight(loginUser, oChannelOrSite))
					{
						RightValue rightValue = AuthServer.getRightValue(oChannelOrSite, loginUser);
						if (sBrowserWhere.length() > 0)
							sBrowserWhere.append(" or ");
						if (!rightValue.isHasRight(nRightIndexBrowser))
						{
							sBrowserWhere.append("(docchannel=? and cruser=?)");
							filterBrowser.addSearchValues(oChannelOrSite.getId());
							filterBrowser.addSearchValues(loginUser.getName());
						}
						else
						{
							sBrowserWhere.append("(docchannel=?)");
							filterBrowser.addSearchValues(oChannelOrSite.getId());
						}
					}
				}
				if (sBrowserWhere.length() > 0)
					filterBrowser.setWhere(sBrowserWhere.toString());
			}
			filter.mergeWith(filterBrowser);// 添加过滤
		}
		oInfoViewDocuments.setRightIndex(64);
		oInfoViewDocuments.setNeedWithAuthFilter(loginUser, true);
		// Logs the fully merged filter just before the query runs.
		logger.debug("open filter:" + filter);
		oInfoViewDocuments.open(objects, filter);
		return oInfoViewDocuments;
	}
	

	private static String queryDataXML(MethodContext _context,
			RequestHelper _requestHelper) throws CMyException
	{
		// findObjects and getInfoView also run again inside queryData; when the first call
		// resolved channels from an InfoViewId, it wrote ChannelIds, so the second call loads
		// those channels by id.
		CMSBaseObjs objects = findObjects(_context, _requestHelper);
		// Set only for exactly one Channel, matching the rule in queryData, so both calls resolve
		// the same form.
		Channel currChannel = null;
		// 如果只有一个栏目，则判断是否是表单栏目
		if (objects.size() == 1 && objects.getAt(0) instanceof Channel)
			currChannel = (Channel) objects.getAt(0);
		// 获取表单
		InfoView oInfoView = getInfoView(_context, _requestHelper, currChannel);

		// 输入参数中的SelectFields传进来的是数据库字段
		String sSelectedFields = getValue(_context,
				_requestHelper, "SelectFields");
		// 需要检索的字段名字
		String[] aFieldNames = getFieldNames(oInfoView, sSelectedFields);
		// 需要检索字段的显示名字
		String[] aFieldDisplays = getFieldsDisplay(aFieldNames);
		// 需要检索字段对应的数据库字段
		String[] aDBFieldNames = InfoViewHelper.getDBFieldsByFields(oInfoView,
				aFieldNames, false);
		// 把SelectFields的值替换为需要检索的字段名
		setValue(_context, _requestHelper, "SelectFields",
				CMyString.join(aFieldNames, ","));

		// queryData reads the SelectFields value just written, so prepareSelectFields works from
		// the normalised field list unless ExportFields is present.
		InfoViewDocuments oInfoViewDocuments = queryData(_context,
				_requestHelper);

		// Display names and database column names are parallel arrays; position i of each
		// describes the same column.
		return toDataSetXml(_context, _requestHelper, aFieldDisplays,
				aDBFieldNames, oInfoViewDocuments);
	}

	//生成系统文档列表的XML
	private static String queryDataXML2(MethodContext _context,
			RequestHelper _requestHelper) throws CMyException
	{
		// Same default column list as queryData2, so both sides start from the same requested
		// columns.
		String sSelectFields = getValue(_context, _requestHelper,
		"DocumentSelectFields");
		sSelectFields = CMyString.showNull(sSelectFields,"DOCID,DOCTITLE,DOCPUBTIME,DOCPUBURL,DOCEDITURL,POSTUSER,RANDOMSERIAL,DOCNO,FLOWOPERATIONMARK,CRTIME");
		
		// The raw requested names become the XML columns, while queryData2 narrows the selected
		// columns to those present in WCMDocument.
		String[] aFieldNames =	sSelectFields.split(",");
				  
		// System names map to their display labels; names not in the map show unchanged.
		String[] aFieldDisplays = getFieldsDisplay(aFieldNames); 
		
		// Runs the plain-document query with the same parameter source, so paging parameters match
		// those read in toDataSetXml.
		Documents oDocuments = queryData2(_context, _requestHelper);
		return toDataSetXml(_context, _requestHelper, aFieldDisplays,
				aFieldNames, oDocuments);
	}

	private static String queryDataXML3(MethodContext _context,
			RequestHelper _requestHelper) throws CMyException
	{
		// Same preparation as queryDataXML; only the query that follows differs.
		CMSBaseObjs objects = findObjects(_context, _requestHelper);
		// Set only for a single Channel so that getInfoView can fall back to the channel's form.
		Channel currChannel = null;
		// 如果只有一个栏目，则判断是否是表单栏目
		if (objects.size() == 1 && objects.getAt(0) instanceof Channel)
			currChannel = (Channel) objects.getAt(0);
		// 获取表单
		InfoView oInfoView = getInfoView(_context, _requestHelper, currChannel);

		// 输入参数中的SelectFields传进来的是数据库字段
		String sSelectedFields = getValue(_context,
				_requestHelper, "SelectFields");
		// 需要检索的字段名字
		String[] aFieldNames = getFieldNames(oInfoView, sSelectedFields);
		// 需要检索字段的显示名字
		String[] aFieldDisplays = getFieldsDisplay(aFieldNames);
		// 需要检索字段对应的数据库字段
		String[] aDBFieldNames = InfoViewHelper.getDBFieldsByFields(oInfoView,
				aFieldNames, false);
		// 把SelectFields的值替换为需要检索的字段名
		setValue(_context, _requestHelper, "SelectFields",
				CMyString.join(aFieldNames, ","));

		// queryData3 also honours CrTime_Start/_End and DocPubTime_Start/_End ranges.
		InfoViewDocuments oInfoViewDocuments = queryData3(_context,
				_requestHelper);

		// Uses the same parallel display and column arrays as queryDataXML.
		return toDataSetXml(_context, _requestHelper, aFieldDisplays,
				aDBFieldNames, oInfoViewDocuments);
	}
	
	private static String toDataSetXml(MethodContext _context,
			RequestHelper _requestHelper, String[] aFieldDisplays,
			String[] aDBFieldNames, CMSBaseObjs oBaseObjs)
			throws WCMException
	{
		// Created before the emptiness check, so an empty result still builds a document that is
		// then discarded.
		Document oDataSetDocument = InfoViewQueryHelper.createDataSetDocument();
		Element oRootElement = oDataSetDocument.getRootElement();
		// totalsize is the full hit count of the collection, not the number of items on the page.
		oRootElement.addAttribute("totalsize", String.valueOf(oBaseObjs.size()));
		Element oHeaderElement = InfoViewQueryHelper.createDataHeader(
				aDBFieldNames, aFieldDisplays);
		oRootElement.add(oHeaderElement);
		Element oDataItem = null;

		int nHitCount = oBaseObjs.size();
		// An empty result yields null rather than header-only XML, so callers must handle null.
		if (nHitCount == 0)
			return null;
		// Uses the same PageSize and PageIndex parameters, with the same defaults, as the query
		// methods.
		CPager currPager = new CPager(getValue(_context, _requestHelper,
				"PageSize", 20));
		
		currPager.setItemCount(oBaseObjs.size());

		currPager.setCurrentPageIndex(	getValue(_context, _requestHelper,
				"PageIndex", 1));
		
		// The loop treats pager indexes as 1-based, hence getAt(i - 1); e.g. 45 hits, size 20,
		// page 2 reads items 21 to 40 through getAt(20) to getAt(39).
		for (int i = currPager.getFirstItemIndex(); i <= currPager
				.getLastItemIndex(); i++)
		{
			try
			{
				BaseObj oBaseObj = (BaseObj) oBaseObjs.getAt(i - 1);
				if (oBaseObj == null)
					continue;
				// Values are taken per database column name; for form documents getFieldValue also
				// resolves status and channel names.
				HashMap hsMapDocumentFields = mapObjectFields(aDBFieldNames,
						oBaseObj);

				String docId = CMyString.showNull(oBaseObj
						.getPropertyAsString("DOCID"));
				// Extra keys copy DOCID, DOCNO and RANDOMSERIAL under other names next to the
				// requested columns.
				hsMapDocumentFields.put("_DOCID", docId);
				hsMapDocumentFields.put("ARCHIVESERIAL", CMyString
						.showNull(oBaseObj.getPropertyAsString("DOCNO")));
				hsMapDocumentFields
						.put("POSITIONCODE", CMyString.showNull(oBaseObj
								.getPropertyAsString("RANDOMSERIAL")));
				// Documents without a positive channel get an empty edit URL.
				int nChannelId = oBaseObj.getPropertyAsInt("DOCCHANNEL", 0);
				String sEditUrl = "";
				if (nChannelId > 0)
				{
					Channel chnl = Channel.findById(nChannelId);
					IPublishElement content = PublishElementFactory
							.makeElementFrom(chnl);
					PublishPathCompass compass = new PublishPathCompass();
					// The URL is the channel's absolute path plus the default outline template's
					// output file name and extension plus the document id, e.g. path P becomes P +
					// "list.html?documentId=12".
					sEditUrl = CMyString.showNull(compass
							.getAbsoluteHttpPath(content));
					IPublishFolder folder = content.getFolder();

					// A new template manager is requested on each item inside the loop.
					TemplateEmployMgr employMgr = (TemplateEmployMgr) DreamFactory
							.createObjectById("TemplateEmployMgr");
					Template _template = employMgr
							.getDefaultOutlineTemplate(folder);
					String sFileName = _template.getOutputFileName();
					String sTempExt = _template.getOutputFileExt();
					sEditUrl = sEditUrl + sFileName + "." + sTempExt
							+ "?documentId=" + docId;
				}

				// Written after mapObjectFields, so it replaces any DOCEDITURL value read from the
				// document.
				hsMapDocumentFields.put("DOCEDITURL", sEditUrl);

				oDataItem = InfoViewQueryHelper.createDataItem(aDBFieldNames,
						hsMapDocumentFields);
				oRootElement.add(oDataItem);
			}
			catch (Exception ex)
			{
				// Any failure on an item aborts the whole XML; the message carries the item's
				// 1-based position i.
				throw new WCMException(
						200006,
						I18NMessage.get(InfoViewNewQueryHelper.class,"InfoViewNewQueryHelper.label1","获取第[")+ i + I18NMessage.get(InfoViewNewQueryHelper.class,"InfoViewNewQueryHelper.label2","]篇文档失败！"), ex);
			}
		}

		// Serialised before clearContent empties the document; the returned string is not
		// affected.
		String sResultXml = oDataSetDocument.asXML();
		oDataSetDocument.clearContent();
		return sResultXml;
	}

	private static HashMap mapObjectFields(String[] fieldNames, BaseObj baseObj)
			throws WCMException
	{
		// Names starting with an underscore are skipped, so such columns get no value in the map.
		HashMap hsMapDocumentFields = new HashMap();

		for (int column = 0; column < fieldNames.length; column++)
		{
			String sFieldName = fieldNames[column];
			if (sFieldName.startsWith("_")) // 表单配置项
				continue;
			String sFieldValue = null;
			// Form documents go through getFieldValue so that status, channel and prefixed names
			// resolve; other objects read the property directly.
			if (baseObj instanceof InfoViewDocument)
			{
				sFieldValue = getFieldValue((InfoViewDocument) baseObj,
						sFieldName);
			}
			else
				sFieldValue = (String) baseObj
						.getPropertyAsString(sFieldName);
			// Each value goes through showNull before storage, so a missing property is not stored
			// as a bare null.
			hsMapDocumentFields.put(sFieldName, CMyString.showNull(sFieldValue));
		}
		return hsMapDocumentFields;
	}

	public static String getFieldValue(InfoViewDocument _infoviewDoc,
			String _sFieldName) throws WCMException
	{
		// DocStatus returns the status name; when the document has no status object, the stored id
		// (default 0) is looked up instead.
		if (_sFieldName.equalsIgnoreCase("DocStatus"))
		{
			if (_infoviewDoc.getStatus() == null)
			{
				return Status.findById(
						_infoviewDoc.getPropertyAsInt("DocStatus", 0))
						.getName();
			}
			return _infoviewDoc.getStatus().getName();
		}
		else if (_sFieldName.equalsIgnoreCase("DocChannel")) {
			// DocChannel returns the channel's name instead of its id.
			return _infoviewDoc.getChannel().getName();
		}

		// A table prefix is removed at the first dot, e.g. "WCMChnlDoc.DocTitle" becomes
		// "DocTitle".
		int nIndexDot = _sFieldName.indexOf(".");
		if (nIndexDot != -1)
			_sFieldName = _sFieldName.substring(nIndexDot + 1);
		// The form document's own property is tried first, with the channel-document property as
		// the default.
		return _infoviewDoc.getPropertyAsString(_sFieldName, _infoviewDoc
				.getChnlDocProperty(_sFieldName));
	}

	private static InfoView getInfoView(MethodContext _methodContext,
			RequestHelper requestHelper, Channel currChannel)
			throws WCMException
	{
		InfoView oInfoView = null;
		int nInfoViewId = getValue(_methodContext,
				requestHelper, "InfoViewId", 0);
		// Only the case of InfoViewId 0 with a single channel uses the channel's form; otherwise
		// findById runs with the given id, including 0 when no channel is known.
		if (nInfoViewId == 0 && currChannel != null)
			oInfoView = InfoViewHelper.getInfoView(currChannel);
		else
			oInfoView = InfoView.findById(nInfoViewId);

		// A missing form stops every form query; the message tells callers to give an InfoViewId
		// or search a single channel that has a form.
		if (oInfoView == null)
			throw new WCMException(
					I18NMessage.get(InfoViewNewQueryHelper.class,"InfoViewNewQueryHelper.label3","未指定InfoViewId时不能在多个栏目或站点检索，只能在一个指定了表单的栏目上检索！"));

		return oInfoView;
	}

	// 首先读取请求配置,若为空再载入栏目的配置(如果有)
	private static String[] prepareSelectFields(MethodContext _methodContext,
			RequestHelper requestHelper, Channel currChannel,
			InfoView oInfoView) throws WCMException
	{
		String sOutlineDBFields = null;
		// ExportFields takes precedence over SelectFields; both are converted to database columns
		// through the form.
		String sExportFields = CMyString.showNull(getValue(
				_methodContext, requestHelper, "ExportFields"),
				getValue(_methodContext, requestHelper,
						"SelectFields"));
		if (!CMyString.isEmpty(sExportFields))
		{
			sOutlineDBFields = InfoViewHelper.getDBFieldsByFields(oInfoView,
					sExportFields, true);
			
			logger.debug("ExportFields/SelectFields:" + sExportFields
					+ ";OutlineDBFields:" + sOutlineDBFields);
		}
		// Only when the request gives no usable fields and one channel is known does the channel's
		// OutlineDBFields apply, with the form's own outline columns as its default.
		if (CMyString.isEmpty(sOutlineDBFields) && currChannel != null)
		{
			sOutlineDBFields = currChannel.getPropertyAsString(
					"OutlineDBFields", oInfoView.getOutlineDBFields()); // 栏目上的数据库字段字符串
			
		}
		
		String sTrueTableName = oInfoView.getTrueTableName();
		// Splits the combined column list using the form's storage table name to tell the two
		// groups apart.
		String[] arrDefaultSelectFields = InfoViewHelper.splitSelectFields(
				sOutlineDBFields, sTrueTableName);
		// 第一个位置为DocumentOutlineFields,
		// 第二个位置为ChnlDocOutlineFields
		String[] arrSelectFields = new String[2];

		// Request-level DocumentSelectFields and InfoViewSelectFields override each part of the
		// split independently.
		arrSelectFields[0] = CMyString.showNull(getValue(
				_methodContext, requestHelper, "DocumentSelectFields"),
				arrDefaultSelectFields[0]);

		arrSelectFields[1] =CMyString.showNull( getValue(
				_methodContext, requestHelper, "InfoViewSelectFields"),
				arrDefaultSelectFields[1]);
		
		return arrSelectFields;
	}

	/**
	 * 获取需要检索的栏目或站点对象,依次按栏目Id、站点Id、站点类型、表单Id查找
	 * 如果是多个栏目或站点，Id之间用,分隔
	 * @param _methodContext
	 * @param requestHelper
	 * @return CMSBaseObjs
	 * @throws WCMException
	 */
	private static CMSBaseObjs findObjects(MethodContext _methodContext,
			RequestHelper requestHelper) throws WCMException
	{
		// The same user is looked up again inside this method rather than passed in.
		User loginUser = getLoginUser();
		CMSBaseObjs objects = null;
		// Plural parameters win over singular ones for both channel and site ids.
		String sChannelIds = CMyString.showNull(
				getValue(_methodContext, requestHelper,
						"ChannelIds"), getValue(_methodContext,
						requestHelper, "ChannelId"));
		String sSiteIds = CMyString.showNull(getValue(
				_methodContext, requestHelper, "SiteIds"),
				getValue(_methodContext, requestHelper, "SiteId"));
		// Defaults to -1, so site type 0 is a valid request and selects sites.
		int nSiteType = getValue(_methodContext, requestHelper,
				"SiteType", -1);
		// Precedence is channel ids, then site ids, then site type, then the form's employers.
		if (sChannelIds != null && sChannelIds.length() > 0)
		{
			// 获取所有栏目对象
			objects = Channels.findByIds(loginUser, sChannelIds);
		}
		
		else if (sSiteIds != null && sSiteIds.length() > 0)
		{
			// 获取所有站点对象
			objects = WebSites.findByIds(loginUser, sSiteIds);
		}
		else if (nSiteType >= 0)
		{
			objects = WebSiteHelper.getWebSitesByType(loginUser, nSiteType,
					null);
		}
		else {
			int nInfoViewId = getValue(_methodContext,
					requestHelper, "InfoViewId", 0);
			// With none of the four selectors present there is nothing to search, so the method
			// throws.
			if (nInfoViewId == 0)
				throw new WCMException(
						I18NMessage.get(InfoViewNewQueryHelper.class,"InfoViewNewQueryHelper.label4","没有指定检索的表单[InfoViewId]或者栏目[ChannelIds]或者检索的站点[SiteIds]！"));
			// Collects the form's employers and keeps only Channel objects; any other employer
			// type is ignored.
			List lstEmployers = getInfoViewEmployMgr().getInfoViewEmployers(
					nInfoViewId, null);
			objects = new Channels(getLoginUser());
			for (int i = 0; i < lstEmployers.size(); i++)
			{
				CMSObj oCmsObj = (CMSObj) lstEmployers.get(i);
				if (oCmsObj instanceof Channel)
					objects.addElement(oCmsObj);
			}
			// Writes the resolved ids back as ChannelIds, so a later findObjects call in the same
			// request takes the first branch.
			setValue(_methodContext, requestHelper, "ChannelIds",
					objects.getIdListAsString());
		}
		return objects;
	}

	private static void renderSearchXml(MethodContext _methodContext,
			RequestHelper requestHelper) throws WCMException
	{
		// With no SearchXML parameter nothing is written and the query uses the existing
		// parameters unchanged.
		String sSearchXML = getValue(_methodContext,
				requestHelper, "SearchXML");
		if (CMyString.isEmpty(sSearchXML))
			return;
		Document oDom4jDocument = null;
		try
		{
			// 不解析外部实体和外部DTD
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			oDom4jDocument = reader.read(new StringReader(sSearchXML));
		}
		catch (DocumentException | SAXException ex)
		{
			// A parse failure is printed and the method returns without writing any values, so the
			// search runs without the SearchXML conditions.
			ex.printStackTrace();
			return;
		}
		// Each SearchItem contributes a key and a value attribute, written back as a request
		// parameter named after the field.
		List lstNodes = oDom4jDocument.selectNodes("//SearchItem");
		if (lstNodes != null && !lstNodes.isEmpty())
		{
			Iterator iterItems = lstNodes.iterator();
			Element oItem = null;
			String sSearchKey = null;
			String sSearchValue = null;
			StringBuffer dateTimeValue = new StringBuffer();
			int i = 0;
			while (iterItems.hasNext())
			{
				oItem = (Element) iterItems.next();
				sSearchKey = oItem.attributeValue("key");
				sSearchValue = oItem.attributeValue("value");
				// Strips a leading "/segment/" from the key, e.g. "/root:a/field" becomes "field",
				// before converting the path to a field name.
				sSearchKey = sSearchKey.replaceAll("(?i)^/[^\\/]*/", "");
				sSearchKey = InfoViewHelper.infoPathToFieldName(sSearchKey);
				// Keys containing "#" are the two halves of a range: two such items in a row are
				// joined as "A~!~B~!~" under the key before the "#", the format
				// makeFilterForDateField splits.
				if (sSearchKey.indexOf("#") != -1)
				{
					sSearchKey = sSearchKey.split("#")[0];
					// A missing value attribute is appended as the text "null", which
					// testDateFormat later rejects.
					dateTimeValue.append(sSearchValue + "~!~");
					i++;
					// The counter runs across items rather than per key, so the two halves of a
					// range must appear next to each other.
					if (i == 2)
					{
						sSearchValue = dateTimeValue.toString();
						i = 0; // 不要忘记了初始化i为0
					}
					else
					{
						continue;
					}
				}
				if (!CMyString.isEmpty(sSearchValue))
				{
					// The range buffer is cleared only when a value is written; an empty value
					// leaves it in place for the next item.
					dateTimeValue.delete(0, dateTimeValue.length());
					setValue(_methodContext, requestHelper, sSearchKey,
							sSearchValue);
				}
			}
		}
		// 根据时间范围搜索，用Field指定时间字段
		List list = oDom4jDocument.selectNodes("//TimeRange");
		Element timeElement;
		String sStartTime;
		String sEndTime;
		String sFieldName;
		if (list != null && list.size() > 0)
		{
			for (int i = 0; i < list.size(); i++)
			{
				// 获取开始时间和结束时间
				timeElement = (Element) list.get(i);
				sStartTime = timeElement.attributeValue("StartTime");
				sEndTime = timeElement.attributeValue("EndTime");
				// TimeRange elements name their target column in Field and default to CrTime.
				sFieldName = CMyString.showNull(timeElement
						.attributeValue("Field"), "CrTime");                    //默认为CrTime
				// CrTime ranges become the StartTime and EndTime parameters; any other field
				// receives "start~!~end", where a missing attribute appears as "null".
				if (sFieldName.equalsIgnoreCase("CrTime"))
				{
					if (sStartTime != null)
					{
						setValue(_methodContext, requestHelper,
								"StartTime", sStartTime);
					}
					if (sEndTime != null)
					{
						setValue(_methodContext, requestHelper,
								"EndTime", sEndTime);
					}
				}
				else
				{
					setValue(_methodContext, requestHelper, sFieldName,
							sStartTime + "~!~" + sEndTime);

				}
			}
		}
	}

	private static void setValue(MethodContext context,
			RequestHelper requestHelper, String _sField, String _sValue)
	{
		// Writes into the context when present, else into the helper; with both null the value is
		// dropped.
		if (context != null)
			context.setValue(_sField, _sValue);
		else if (requestHelper != null)
			requestHelper.setValue(_sField, _sValue);
	}

	private static WCMFilter getQueryInfoViewFilter(
			MethodContext _methodContext, RequestHelper requestHelper,
			User _loginUser, InfoView _view) throws WCMException, CMyException
	{
		String sTrueTableName = _view.getTrueTableName();
		// Empty shell that gathers field conditions; its where clause is set once at the end.
		WCMFilter filter = new WCMFilter("", "", "");
		// Built before the field scan, and any NumberFormatException from bad ids surfaces before
		// the table lookup.
		WCMFilter docidsFilter = getInfoViewDocIdsFilter(_methodContext,
				requestHelper, _view);

		// 先根据表单中的单据类型查找字段个数
		TableInfo oTableInfo = DBManager.getDBManager().getTableInfo(
				sTrueTableName);
		// Without column metadata for the form's storage table no field can be matched, so the
		// search stops.
		if (oTableInfo == null)
			throw new WCMException(
					I18NMessage.get(InfoViewNewQueryHelper.class,"InfoViewNewQueryHelper.label5","表单没有对应的存储表，请确定是否是历史表单数据，尚未完成数据同步操作。"));

		String sSearchName = null;
		// First pass: every storage-table column whose same-named parameter is non-empty becomes a
		// condition; the ChannelId column is skipped.
		Enumeration enumFieldNames = oTableInfo.getFieldNames();
		StringBuffer sbWhereFields = new StringBuffer(oTableInfo
				.getFieldCount() * 10);
		while (enumFieldNames.hasMoreElements())
		{
			sSearchName = (String) enumFieldNames.nextElement();
			if ("ChannelId".equalsIgnoreCase(sSearchName))
				continue;
			String sSearchValue = getValue(_methodContext,
					requestHelper, sSearchName);
			if (CMyString.isEmpty(sSearchValue))
				continue;
			makeFilter(filter, sbWhereFields, sTrueTableName, sSearchName,
					sSearchValue);
		}
		// Second pass covers form fields whose names are not columns, mapping each to its
		// generated column name.
		List lstFields = _view.allFields();
		int nSize = lstFields.size();

		for (int i = 0; i < nSize; i++)
		{
			InfoViewField field = (InfoViewField) lstFields.get(i);
			if (field == null)
				continue;
			sSearchName = field.getName();

			if (oTableInfo.getFieldInfo(sSearchName) != null)
				continue;
			String sSearchValue = getValue(_methodContext,
					requestHelper, sSearchName);
			if (CMyString.isEmpty(sSearchValue))
				continue;

			String sFieldName = null;
			// 新规则起始的表单之前用字段Id生成字段名,之后用字段描述的首字母
			int nFromInfoViewId = getNewRuleFromInfoViewId();
			// Forms below the configured id use a column name built from the field id; others use
			// the first letters of the field description. With the default -1, every form id of -1
			// or above takes the description rule.
			if (field.getInfoViewID() < nFromInfoViewId)
				sFieldName = InfoViewConstants.makeTrueFieldName(field.getId());
			else
			{
				sFieldName = field.getDesc();
				sFieldName = LetterConvertor.convertToFirstLetter(sFieldName);
			}
			// A mapped name that is not a real column is skipped rather than queried.
			FieldInfo oFieldInfo = oTableInfo.getFieldInfo(sFieldName);
			if (oFieldInfo == null)
				continue;
			makeFilter(filter, sbWhereFields, sTrueTableName, sFieldName,
					sSearchValue);
		}
		// All field conditions are AND'ed into a single where clause.
		if (sbWhereFields.length() > 0)
			filter.setWhere(sbWhereFields.toString());
		// The selected-ids filter is merged last; it is null when SelectedDocIds is absent.
		filter.mergeWith(docidsFilter);
		return filter;
	}

	private static WCMFilter getInfoViewDocIdsFilter(
			MethodContext _methodContext, RequestHelper requestHelper,
			InfoView _view) throws WCMException
	{
		WCMFilter docidsFilter = null;
		String sTrueTableName = _view.getTrueTableName();
		String sSelectDocIds = getValue(_methodContext,
				requestHelper, "SelectedDocIds");
		if (!CMyString.isEmpty(sSelectDocIds))
		{
			// 只接受数字Id,防止拼入SQL的内容被篡改
			StringBuilder sbDocIds = new StringBuilder();
			// Ids are parsed as longs after trimming, e.g. "12, 15" becomes "Table.DocumentId
			// in(12,15)"; an empty or non-numeric entry throws NumberFormatException and aborts
			// the query.
			String[] aDocIds = sSelectDocIds.split(",");
			for (int i = 0; i < aDocIds.length; i++)
			{
				if (sbDocIds.length() > 0)
					sbDocIds.append(",");
				sbDocIds.append(Long.parseLong(aDocIds[i].trim()));
			}
			docidsFilter = new WCMFilter("", "", "");
			docidsFilter.setWhere(sTrueTableName + "."
					+ "DocumentId" + " in(" + sbDocIds
					+ ")");
		}
		return docidsFilter;
	}

	private static String getValue(MethodContext context,
			RequestHelper requestHelper, String searchName) throws WCMException
	{
		// The context, when present, is the only source consulted; the helper is read only when
		// the context is null.
		if (context != null)
			return (String) context.getValue(searchName);
		if (requestHelper != null)
			return requestHelper.getString(searchName);
		return null;
	}

	private static int getValue(MethodContext context,
			RequestHelper requestHelper, String searchName, int _nDefault)
			throws WCMException
	{
		if (context != null)
			return context.getValue(searchName, _nDefault);
		if (requestHelper != null)
			return requestHelper.getInt(searchName, _nDefault);
		// With no source at all this returns 0, not the supplied default.
		return 0;
	}

	private static boolean getValue(MethodContext context,
			RequestHelper requestHelper, String searchName, boolean _bDefault)
			throws WCMException
	{
		if (context != null)
			return context.getValue(searchName, _bDefault);
		if (requestHelper != null)
			return requestHelper.getBoolean(searchName, _bDefault);
		// With no source at all this returns false, not the supplied default.
		return false;
	}

	private static void makeFilter(WCMFilter _filter,
			StringBuffer _sbWhereFields, String _sTableName,
			String _sFieldName, String _sSearchValue) throws CMyException
	{
		// An unknown column or one without a data type adds no condition.
		FieldInfo oFieldInfo = DBManager.getDBManager().getFieldInfo(
				_sTableName, _sFieldName);
		if (oFieldInfo == null || oFieldInfo.getDataType() == null)
			return;
		// Qualifies the column with its table so the condition is unambiguous in joined queries.
		_sFieldName = _sTableName + "." + _sFieldName;
		int nDbType = oFieldInfo.getDataType().getType();
		// Date, time and timestamp columns take the range handling; every other type goes through
		// the normal-field path.
		switch (nDbType)
		{
		case Types.TIMESTAMP:
		case Types.DATE:
		case Types.TIME:
			makeFilterForDateField(_filter, _sbWhereFields, _sTableName,
					_sFieldName, _sSearchValue, oFieldInfo);
			break;
		default:
			makeFilterForNormalField(_filter, _sbWhereFields, _sTableName,
					_sFieldName, _sSearchValue, oFieldInfo);
			break;
		}
	}

	/**
	 * 需要针对不同的数据类型。生成过滤条件表达式。 1.对于整数，用"="+"!"的方式求非运算
	 * 2.对于字符串，用" not like"的方式来求非运算
	 * 。NOT和“!”不同。NOT为非运算优于AND运算。而"!"为一元非运算的运算符
	 * @param _filter
	 * @param _sbWhereFields
	 * @param _sTableName
	 * @param _sFieldName
	 * @param _sSearchValue
	 * @param oFieldInfo
	 * @throws CMyException
	 */
	private static void makeFilterForNormalField(WCMFilter _filter,
			StringBuffer _sbWhereFields, String _sTableName,
			String _sFieldName, String _sSearchValue, FieldInfo oFieldInfo)
			throws CMyException
	{
		if (CMyString.isEmpty(_sSearchValue))
			return;
		// Each field's conditions are wrapped in parentheses and joined to earlier ones with " and
		// ".
		if (_sbWhereFields.length() > 0)
			_sbWhereFields.append(" and ");
		_sbWhereFields.append("(");
		setFilterOfNormalField(_filter, _sbWhereFields, _sTableName,
				_sFieldName, _sSearchValue, oFieldInfo); // 有些数据类型是可以直接set的
		_sbWhereFields.append(")");
	}

	/**
	 * @param _filter
	 * @param _sbWhereFields
	 * @param _sTableName
	 * @param _sFieldName
	 * @param _sSearchValue
	 * @param oFieldInfo
	 * @throws CMyException
	 */
	private static void setFilterOfNormalField(WCMFilter _filter,
			StringBuffer _sbWhereFields, String _sTableName,
			String _sFieldName, String _sSearchValue, FieldInfo oFieldInfo)
			throws CMyException
	{
		if (_sSearchValue == null || CMyString.isEmpty(_sSearchValue))
			return;
		int nValueCount = 0;
		_sSearchValue = _sSearchValue.trim();
		String[] pValues;
		// The column name is written before the type switch; each case appends only the operator
		// and parameter.
		_sbWhereFields.append(_sFieldName);
		switch (oFieldInfo.getDataType().getType())
		{
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
			// A leading "-" on text negates the whole remainder as one term, e.g. "-draft" gives
			// "T.F not like ?" with "%draft%".
			if (_sSearchValue.startsWith("-"))
			{
				_sbWhereFields.append(" not");
				_sSearchValue = _sSearchValue.substring(1);
				_sbWhereFields.append(" like ?");
				_filter.addSearchValues("%" + _sSearchValue + "%");
			}
			else
			{
				// Otherwise each space-separated term must match, e.g. "a b" gives "T.F like ? and
				// T.F like ?" with "%a%", "%b%"; doubled spaces create an empty term, "%%".
				pValues = _sSearchValue.trim().split(" ");
				nValueCount = pValues.length;
				String sTempSearchValue;
				for (int j = 0; j < nValueCount; j++)
				{
					if (j > 0)
						_sbWhereFields.append(" and " + _sFieldName);

					sTempSearchValue = pValues[j];

					_sbWhereFields.append(" like ?");
					sTempSearchValue = '%' + sTempSearchValue + '%';
					_filter.addSearchValues(sTempSearchValue);
				}
			}
			break;
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIME:

			break;
		default:
			// Non-text columns support negation too: "-5" gives "T.F !=?" bound to 5.
			if (_sSearchValue.startsWith("-"))
			{
				_sbWhereFields.append(" !");
				_sSearchValue = _sSearchValue.substring(1);
			}
			_sbWhereFields.append("=?");
			int nType = oFieldInfo.getDataType().getType();
			// Decimal-like types bind the string as is; all other types go through
			// Integer.parseInt, so non-integer input throws.
			if (nType == Types.DECIMAL || nType == Types.NUMERIC
					|| nType == Types.BIGINT || nType == Types.DOUBLE
					|| nType == Types.FLOAT || nType == Types.REAL)
				_filter.addSearchValues(_sSearchValue);
			else
				_filter.addSearchValues(Integer.parseInt(_sSearchValue));
			break;
		}
	}

	private static void makeFilterForDateField(WCMFilter _filter,
			StringBuffer _sbWhereFields, String _sTableName,
			String _sFieldName, String _sSearchValue, FieldInfo oFieldInfo)
			throws CMyException
	{
		if (CMyString.isEmpty(_sSearchValue))
			return;
		else
		{
			if (!CMyString.isEmpty(_sSearchValue))
			{
				// Splits "A~!~B~!~" into ["A","B"], since trailing empty strings are dropped; a
				// value with no separator gives only a start bound.
				String[] aTimeRange = _sSearchValue.split("~!~");

				if (aTimeRange.length == 0)
					return;
				if (_sbWhereFields.length() > 0)
					_sbWhereFields.append(" and ");
				String[] ops = new String[] { ">=", "<=" };
				boolean bPart1 = false;
				// A start that is missing, "null", "0" or unparseable adds no lower bound.
				if (testDateFormat(aTimeRange[0]))
				{
					_sbWhereFields.append(_sFieldName);
					_sbWhereFields.append(ops[0] + "?");
					CMyDateTime dtTemp = new CMyDateTime();
					dtTemp.setDateTimeWithString(aTimeRange[0]);
					_filter.addSearchValues(dtTemp);
					bPart1 = true;
				}
				// The end bound applies only when a second part exists and parses.
				if (aTimeRange.length == 2
						&& testDateFormat(aTimeRange[1]))
				{
					if (bPart1)
						_sbWhereFields.append(" and ");
					_sbWhereFields.append(_sFieldName);
					_sbWhereFields.append(ops[1] + "?");
					CMyDateTime dtTemp = new CMyDateTime();
					// " 23:59:59" is appended so the end day is included whole, e.g. end "B" is
					// compared as "B 23:59:59"; this assumes the end value carries a date without
					// a time.
					aTimeRange[1] = aTimeRange[1] + " 23:59:59";
					dtTemp.setDateTimeWithString(aTimeRange[1]);
					_filter.addSearchValues(dtTemp);
				}
			}
		}
	}

	private static boolean testDateFormat(String _sFieldValue)
	{
		// Rejects the texts "null" and "0", which renderSearchXml produces for missing range
		// halves.
		if ("null".equalsIgnoreCase(_sFieldValue)
				|| "0".equalsIgnoreCase(_sFieldValue))
			return false;
		try
		{
			CMyDateTime dtTemp = new CMyDateTime();
			// The parse result is the answer; any exception also counts as an invalid date.
			boolean isValid = dtTemp.setDateTimeWithString(_sFieldValue);
			return isValid;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	private static WCMFilter makeTimeFilterByType(int _nFilterType,
			String _sTimeField) throws WCMException
	{
		// The where text is fixed up front; only types 5, 6 and 7 give it a value, and every other
		// type returns null.
		WCMFilter filter = new WCMFilter("", _sTimeField + ">=?", "");
		try
		{
			switch (_nFilterType)
			{
			case 5:
				filter.addSearchValues(0, CMyDateTime.now()
						.dateAdd(3, -3));
				break;
			case 6:
				filter.addSearchValues(0, CMyDateTime.now().dateAdd(
						12, -1));
				break;
			case 7:
				filter.addSearchValues(0, CMyDateTime.now().dateAdd(
						2, -1));
				break;
			default:
				return null;
			}
			return filter;
		}
		catch (Exception e)
		{
			// Any failure while computing the date is wrapped in a WCMException with a localised
			// message.
			throw new WCMException(
					I18NMessage.get(InfoViewNewQueryHelper.class,"InfoViewNewQueryHelper.label6","构造时间过滤器失败!"), e);
		}
	}

	/**
	 * 构造特定时间段的过滤器
	 * @param _methodContext
	 * @param _requestHelper
	 * @param sQueryFieldName
	 * @param _sDBFieldName
	 * @return WCMFilter
	 * @throws CMyException
	 */
	private static WCMFilter makeTimeSpanFilter(MethodContext _methodContext,
			RequestHelper _requestHelper, String sQueryFieldName,
			String _sDBFieldName) throws CMyException
	{
		WCMFilter filter = new WCMFilter("", "", "");
		String sWhere = "";
		// Reads "<name>_Start" and "<name>_End", e.g. CrTime_Start; both present gives "F >= ? and
		// F <= ?", neither gives null.
		String sStartTimeValue = getValue(_methodContext,
				_requestHelper, sQueryFieldName + "_Start");
		if (!CMyString.isEmpty(sStartTimeValue))
		{
			sWhere += _sDBFieldName + " >= ?";
			CMyDateTime dt = new CMyDateTime();
			dt.setDateTimeWithString(sStartTimeValue);
			filter.addSearchValues(dt);
		}

		String sEndTimeValue = getValue(_methodContext,
				_requestHelper, sQueryFieldName + "_End");
		if (!CMyString.isEmpty(sEndTimeValue))
		{
			if (!CMyString.isEmpty(sStartTimeValue))
				sWhere += " and ";
			// Unlike makeFilterForDateField, the end value is used exactly as given, with no
			// end-of-day time added.
			sWhere += _sDBFieldName + " <= ?";
			CMyDateTime dt = new CMyDateTime();
			dt.setDateTimeWithString(sEndTimeValue);
			filter.addSearchValues(dt);
		}

		if (CMyString.isEmpty(sWhere))
			return null;

		filter.setWhere(sWhere);
		return filter;
	}

	/**
	 * 根据过滤类型构造过滤器
	 * @param _loginUser
	 * @param _oSitesOrChannels
	 * @param _nFilterType
	 * @return WCMFilter
	 * @throws WCMException
	 */
	private static WCMFilter makeFilterByType(User _loginUser,
			BaseObjs _oSitesOrChannels, int _nFilterType)
			throws WCMException
	{
		// Type 0 adds no condition at all.
		if (_nFilterType == 0)
			return null;
		try
		{
			WCMFilter filter = new WCMFilter();
			String sWhere = null;
			switch (_nFilterType)
			{
			case 1: // 草稿
				sWhere = "WCMChnlDoc.DocStatus=?";
				// Values are bound by explicit position, starting at index 0.
				filter.addSearchValues(0, 1);
				break;
			case 2: // 送审
				// Several objects use a fixed status list; a single object asks the cache manager
				// for its site's statuses.
				if (_oSitesOrChannels.size() > 1)
				{
					sWhere = "WCMChnlDoc.DocStatus in(1,2,16,18)";
				}
				else
				{
					WebSite site = ((BaseChannel) _oSitesOrChannels
							.getAt(0)).getSite();
					IFolderPubStatusCacheMgr oCacheMgr = ((IFolderPubStatusCacheMgr) DreamFactory
							.createObjectById("IFolderPubStatusCacheMgr"));
					int[] pStatus = oCacheMgr.findStatusesCanDoIncreasePub(
							site.getWCMType(), site.getId());
					// A null answer becomes {-1}, so the IN list always has at least one
					// placeholder; e.g. statuses {1,2} give "WCMChnlDoc.DocStatus in(?,?)".
					if (pStatus == null)
						pStatus = new int[] { -1 };

					for (int i = 0; i < pStatus.length; i++)
					{
						if (sWhere == null)
							sWhere = "WCMChnlDoc.DocStatus in(?";
						else
							sWhere += ",?";
						filter.addSearchValues(i, pStatus[i]);
					}
					if (sWhere != null)
						sWhere += ")";
				}
				break;
			case 3: // 退稿
				sWhere = "WCMChnlDoc.DocStatus=?";
				filter.addSearchValues(0, 10);
				break;
			case 4: // 我的稿件
				sWhere = "WCMCHNLDOC.CrUser=?";
				filter.addSearchValues(0, _loginUser.getName());
				break;
			// Cases 5 to 7 repeat the creation-time bounds of makeTimeFilterByType against
			// WCMCHNLDOC.CrTime.
			case 5:
				sWhere = "WCMCHNLDOC.CrTime>=?";
				filter.addSearchValues(0, CMyDateTime.now().dateAdd(
						3, -3));
				break;
			case 6:
				sWhere = "WCMCHNLDOC.CrTime>=?";
				filter.addSearchValues(0, CMyDateTime.now().dateAdd(
						12, -1));
				break;
			case 7:
				sWhere = "WCMCHNLDOC.CrTime>=?";
				filter.addSearchValues(0, CMyDateTime.now().dateAdd(
						2, -1));
				break;
			case 8: // 已归档
				sWhere = "WCMChnlDoc.DocStatus=?";
				filter.addSearchValues(0, 15);
				break;
			default:
				// 其他不再做过滤
			}
			// Unknown types leave sWhere null, so a filter with a null where clause is returned
			// instead of null.
			filter.setWhere(sWhere);
			return filter;
		}
		catch (Exception ex)
		{
			// Any failure while building the filter is wrapped with a generic localised message.
			throw new WCMException(I18NMessage.get(InfoViewNewQueryHelper.class,"InfoViewNewQueryHelper.label7","未知错误"),ex);
		}

	}

	/**
	 * 取出开始对新表单数字别名规则时的InfoViewId,之后发布时的表单检索数据结果的字段名发生了改变
	 * @return int
	 */
	private static int getNewRuleFromInfoViewId() throws WCMException
	{
		int nFromInfoViewId = -1;
		// The configured value defaults to "-1"; an unparseable value is logged and also gives -1.
		String sConfigValue = ConfigServer.getServer().getSysConfigValue(
				"NEWRULE_FROM_INFOVIEWID", "-1");
		try
		{
			nFromInfoViewId = Integer.parseInt(sConfigValue);
		}
		catch (NumberFormatException e)
		{
			logger.error(I18NMessage.get(InfoViewNewQueryHelper.class,"InfoViewNewQueryHelper.label8","新规则起始的ID配置错误![")+ sConfigValue+"]",e);
			nFromInfoViewId = -1;
		}

		return nFromInfoViewId;
	}
	
	/*
	 * 根据用户的文档密级构造过滤器：只能查看不高于自己密级、未设密级或自己创建的文档
	 */
	private static WCMFilter makeDocLevelFilter(User loginUser ) throws WCMException {
		StringBuffer _sbWhere	= new StringBuffer();
		WCMFilter	_filter		= new WCMFilter();
		
		DocLevel docLevel = loginUser.getDocLevel();
		// The user's own level id always appears in the allowed list.
		int nDocLevelId = docLevel.getId();
		
		DocLevelMgr docLevelMgr = new DocLevelMgr();
		DocLevels docLevels = docLevelMgr.queryLowerDocLevels(loginUser, docLevel);
		// With no lower levels only the user's own level matches; otherwise the IN lists the lower
		// levels and then the own level, e.g. lower {2,3}, own 5 gives "in( ?, ?, ?)" bound to 2,
		// 3, 5.
		if (docLevels.isEmpty()) {
			_sbWhere.append("WCMChnlDoc.DOCLEVEL=?");
			_filter.addSearchValues(nDocLevelId);
		} else {
			_sbWhere.append("WCMChnlDoc.DOCLEVEL in(");
			int nSize = docLevels.size();
			for (int i=0;i<nSize;i++)
			{
				DocLevel currLevel = (DocLevel)docLevels.getAt(i);
				// Null entries add no placeholder, so placeholders and bound values stay in step.
				if (currLevel != null) {
					_sbWhere.append(" ?,");
					_filter.addSearchValues(currLevel.getId());
				}
			}
			_sbWhere.append(" ?)");
			_filter.addSearchValues(nDocLevelId);
		}
		// Documents with no level, level 0, or created by the user also pass; the user name is
		// bound after the level ids, matching placeholder order.
		_sbWhere.append(" or WCMChnlDoc.DOCLEVEL is null");
		_sbWhere.append(" or WCMChnlDoc.DOCLEVEL=0");
		_sbWhere.append(" or WCMChnlDoc.CrUser=?");
		_filter.addSearchValues(loginUser.getName());

		_filter.setWhere(_sbWhere.toString());
		return _filter;
	}	
}
