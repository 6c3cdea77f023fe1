/*
 * Provides the service methods that receive a MethodContext and create, load, query, import,
 * export, copy, move, delete and preview metadata view records, and that maintain comma-separated
 * relation fields between records. Each public method reads its parameters from the context, gets
 * the login user, and resolves channels and views through the private finders, which throw rather
 * than return null. It then checks channel or document rights before handing the work to
 * MetaViewData, MetaViewDatas, the importer or exporter, or a manager. Query paths build a
 * WCMFilter by appending SQL text to a shared StringBuffer while adding bind values to the filter
 * in the same order. Five manager objects are looked up once in the constructor and reused by
 * every call.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMProcessServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObjDefaultImpl;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.filter.IQueryFilter;
import com.calbedor.components.filter.IQueryFilterFactory;
import com.calbedor.components.filter.QueryFilterFactory;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.center.IClassInfoViewMgr;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaDataCenterClassInfoHelper;
import com.calbedor.components.metadata.center.MetaDataCenterHelper;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.center.xml.MetaViewDataExporter;
import com.calbedor.components.metadata.center.xml.MetaViewDataImporter;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaDataDefHelper;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.domain.transmit.IDocumentTransmitor;
import com.calbedor.components.wcm.content.domain.transmit.IDocumentTransmitorFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.resource.DocLevel;
import com.calbedor.components.wcm.resource.DocLevelMgr;
import com.calbedor.components.wcm.resource.DocLevels;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.infra.util.database.FieldInfo;
import com.calbedor.wcm.publish.PreviewURLSign;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.ServiceInvocationException;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Apart from the logger, the instance fields hold only the manager references set in the
 * constructor, so no request data is kept between calls.
 */
public class MetaDataCenterServiceProvider implements
		ISelfDefinedServiceProvider {

	/**
	 * The key file path under the application root that preview passes to PreviewURLSign when it
	 * signs the preview URL.
	 */
	public static final String KEY_PRIVATE_PREVIEW_ACCESS = ConfigConstants.DIR_APPROOT
			+ "private_platform_log.key";

	/**
	 * Links views and channels in both directions: findViewByChannel asks for a channel's view,
	 * and the query, export and modify paths ask for every channel that uses a view.
	 */
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;

	/**
	 * Supplies the view field definitions, filtered for the login user, that the view-based
	 * getQueryFilter reads.
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr = null;

	/**
	 * Receives the batches that moveViewDatas and copyViewDatas prepare, together with the
	 * classification nodes they resolved.
	 */
	private IClassInfoViewMgr m_oClassInfoViewMgr = null;

	private Logger logger = Logger.getLogger(MetaDataCenterServiceProvider.class);
	private AppendixMgr m_oAppendixMgr = null;
	/**
	 * Looks up a single view field by view id and field name; the TABLENAME-based query path and
	 * tranFieldName use it.
	 */
	private IMetaDataDefCacheMgr m_oMetaDataDefCacheMgr = null;
	private static final String SQL_QUERY_CHANNELS = "exists(select 1 from XWCMMetaViewEmployer where XWCMMetaViewEmployer.ViewId=? and XWCMMetaViewEmployer.ChannelId=WCMChnlDoc.ChnlId)";

	/**
	 * Each manager is created from its registered id through DreamFactory, and the cast assumes
	 * the registered object implements the expected type; a mismatch fails here with
	 * ClassCastException.
	 */
	public MetaDataCenterServiceProvider() {
		m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory
				.createObjectById("IMetaDataDefMgr");
		m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
				.createObjectById("IMetaViewEmployerMgr");
		m_oClassInfoViewMgr = (IClassInfoViewMgr) DreamFactory
				.createObjectById("IClassInfoViewMgr");
		m_oAppendixMgr = (AppendixMgr) DreamFactory
				.createObjectById("AppendixMgr");
		m_oMetaDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");
	}

	/**
	 * 提交保存记录数据
	 * 
	 * @return
	 * @throws Throwable
	 */
	public MetaViewData saveMetaViewData(MethodContext _methodContext)
			throws Throwable {
		// An ObjectId of 0 means a new record: rights are checked on the ChannelId channel, and
		// the view comes from that channel's view mapping. A nonzero id loads the stored record
		// instead and checks edit rights, through the workflow when FlowDocId is positive and
		// through DocumentAuthServer otherwise.
		User loginUser = getLoginUser();
		Channel channel = null;
		MetaView view = null;
		MetaViewData oMetaViewData = null;
		int nObjectId = _methodContext.getObjectId();
		if (nObjectId == 0) {
			channel = findChannelById(_methodContext.getValue(
					"ChannelId", 0));
			if (!AuthServer.hasRight(loginUser, channel, 31)) {// 校验新建记录的权限
				throw new WCMException(
						1002,
						I18NMessage.get(MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label1", "\u6ca1\u6709\u6743\u9650\u5728\u5f53\u524d\u680f\u76ee[")
								+ channel.getName()
								+ "][ID="
								+ channel.getId()
								+ I18NMessage.get(
										MetaDataCenterServiceProvider.class,
										"MetaDataCenterServiceProvider.label2",
										"]\u4e0b\u65b0\u5efa\u8bb0\u5f55\uff01"));
			}
			// findViewByChannel throws when no view is mapped to the channel, so a channel without
			// a view cannot receive new records.
			view = findViewByChannel(channel);
			oMetaViewData = new MetaViewData(view);
		} else {
			oMetaViewData = MetaViewData.findById(nObjectId);
			if (oMetaViewData == null) {
				throw new WCMException(
						200006,
						I18NMessage
								.get(MetaDataCenterServiceProvider.class,
										"MetaDataCenterServiceProvider.label3",
										"\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u5728\u6307\u5b9a\u89c6\u56fe\u4e0b\u63d0\u4ea4\u7684\u6570\u636e\uff01[Id=")
								+ nObjectId + "]");
			}
			channel = oMetaViewData.getChannel();
			_methodContext.setValue("channelId", channel.getId());//设置channelid
			Document document = (Document) oMetaViewData.getDocument();
			int nFlowDocId = _methodContext.getValue(
					"FlowDocId", 0);// 当前是否在流转中
			// A FlowDocId of 0 or an absent FlowDocId falls through to the plain document-right
			// check with index 32. The 0 passed to validateWorkFlowRight differs from the -1 that
			// findViewDataById passes for its view check.
			if (nFlowDocId>0 && nObjectId > 0) {// 流转中文档
				WCMProcessServiceHelper
				.validateWorkFlowRight(
						loginUser,
						document,
						nFlowDocId, 0, I18NMessage.get(MetaDataCenterServiceProvider.class,
						"MetaDataCenterServiceProvider.label4", "\u4fee\u6539"));// 校验当前修改的权限
			} else if (!DocumentAuthServer.hasRight(loginUser, channel,
					document, 32)) {// 校验修改记录的权限
				throw new WCMException(
						1002,
						I18NMessage.get(MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label1", "\u6ca1\u6709\u6743\u9650\u5728\u5f53\u524d\u680f\u76ee[")
								+ channel.getName()
								+ "][ID="
								+ channel.getId()
								+ I18NMessage.get(
										MetaDataCenterServiceProvider.class,
										"MetaDataCenterServiceProvider.label5",
										"]\u4e0b\u4fee\u6539\u8bb0\u5f55\uff01"));
			}
			view = oMetaViewData.getMetaView();
			// This call runs only for stored records, after the right checks and before the
			// request values overwrite the record's properties.
			oMetaViewData.validCanEditAndLock(loginUser);
		}
		// Every context parameter is copied onto the record, not only the view fields. The two
		// render calls run afterwards, so they work on the submitted values.
		oMetaViewData = setViewDataProperties(_methodContext, oMetaViewData);
		MetaDataCenterHelper.renderFields(oMetaViewData);
		MetaDataCenterClassInfoHelper.renderClassInfoFields(oMetaViewData);
		//草稿状态跳过校验
		if (_methodContext.getValue("DocStatus", 0)==1028) {
			// With DocStatus 1028, setSkipValid(true) is set before save, so a draft can be stored
			// without passing validation.
			oMetaViewData.setSkipValid(true);
		}

		oMetaViewData.save(loginUser);
		// This step applies only to stored records. If the request asks for DocStatus 1 while the
		// saved document still has status 1028, DocumentMgr.changeStatus moves it to status 1
		// after the save.
		if (nObjectId > 0) {
			int nDocStatus = _methodContext.getValue("DocStatus", 0);
			Document document = oMetaViewData.getDocument();
			if ( nDocStatus == 1 && document.getStatusId() == 1028) {
				DocumentMgr documentMgr  = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
				documentMgr.changeStatus(document, document.getChannel(), Status.findById(1));
			}
		}
		//记录保存后，自动将其投入流转中
		Document document = (Document) Document.findById(oMetaViewData.getId());
		try {
			WCMProcessServiceHelper.startDocumentInFlow(loginUser, document, _methodContext);
		} catch (Throwable ex) {
			// A failure to start the flow does not undo the save. The exception it raises names
			// the saved document, carries error code 17080 and wraps the original cause.
			ServiceInvocationException exp = new ServiceInvocationException(
					I18NMessage.get( MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label6", "\u867d\u7136\u5df2\u6210\u529f\u65b0\u589e\u6587\u6863[")
					+ document.getTitle()+"-"+document.getId()+ I18NMessage.get( MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label7", "]\uff0c\u4f46\u5c06\u5176\u6295\u5165\u6d41\u8f6c\u5931\u8d25\uff01") ,ex);
			exp.setErrorCode("17080");
			throw exp;
		}
		return oMetaViewData;
	}
	/**
	 * 导入分类法文档
	 * @param _methodContext
	 * @return
	 * @throws Throwable
	 */
	public Reports importMetaViewDatas(MethodContext _methodContext)
			throws Throwable {
		// The user needs right 31 on the target channel, the same index that saveMetaViewData
		// checks for new records. The view is taken from ViewId and not from the channel's
		// mapping.
		User loginUser = getLoginUser();
		Channel channel = null;
		MetaView view = null;
		channel = findChannelById(_methodContext.getValue(
				"ChannelId", 0));
		if (!AuthServer.hasRight(loginUser, channel, 31)) {
			throw new WCMException(
					1002,
					I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label1", "\u6ca1\u6709\u6743\u9650\u5728\u5f53\u524d\u680f\u76ee[")
							+ channel.getName()
							+ "][ID="
							+ channel.getId()
							+ I18NMessage.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label8",
									"]\u4e0b\u65b0\u5efa\u6587\u6863\uff01"));
		}
		view = findViewById(_methodContext.getValue("ViewId", 0));
		String sXSLFile = null;
		// XMLSource defaults to 3, which uses data.xsl under the view's application path. Any
		// other value uses the caller's XSLFile as given.
		if (_methodContext.getValue(
				"XMLSource", 3) == 3) {
			sXSLFile = MetaDataDefHelper.getViewApplicationPath(view.getId())
					+ "data.xsl";
		} else {
			sXSLFile = _methodContext.getValue("XSLFile");
		}
		MetaViewDataImporter importer = new MetaViewDataImporter(loginUser,
				view, channel);
		// Both import flags default to true when they are absent from the context, and the
		// returned Reports from importFromFile is passed back unchanged.
		importer.setImportToCurrChannel(_methodContext.getValue(
				"ImportToCurrChannel", true));
		importer.setImportByChnlName(_methodContext.getValue(
				"ImportByChnlName", true));
		return importer.importFromFile(1, _methodContext
				.getValue("ImportFile"), sXSLFile);
	}

	/**
	 * 查询文档
	 * 
	 * @return
	 * @throws Throwable
	 */
	public MetaViewDatas queryViewDatas(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		Channel channel = null;
		MetaView view = null;
		// A positive ViewId picks the view directly and leaves channel null, so the else branch
		// further down loads every channel that uses the view. Otherwise the view is the one
		// mapped to ChannelId.
		int nViewId = _methodContext.getValue("ViewId", 0);
		if (nViewId > 0) {// 指定视图
			view = findViewById(nViewId);
		} else {// 查询当前栏目下的视图
			channel = findChannelById(_methodContext.getValue(
					"ChannelId", 0));
			view = findViewByChannel(channel);
		}
		// This starts as an empty list, and every branch below either replaces it or adds the
		// current channel.
		Channels channels = new Channels(null, 1, 1);
		// 过滤是否包含子栏目和字栏目规则
		if (channel != null ) {
			// Child channels are included when _queryType_ asks for them or when the channel
			// itself is flagged to contain children. In that case
			// WCMFilterMakerForContainsChildren collects the channel set for the user.
			int queryType =_methodContext.getValue("_queryType_", 0);
			//取当前栏目及所有子栏目文档
			if(queryType == ViewRangeConstants.SAME_VIEW_CONTAIN_CHILDREN || channel.isContainsChildren()){
				WCMFilterMakerForContainsChildren maker = new WCMFilterMakerForContainsChildren(
						channel);
				maker.execute(loginUser);
				channels = maker.getCurrChannels();
			}else if (queryType == ViewRangeConstants.SAME_VIEW_CONTAIN_ALL) {
				// 当前视图下的所有栏目ID
				channels = m_oMetaViewEmployerMgr.getEmployers(view, null);
			}else {
			//取当前栏目文档
				channels.addElement(channel);
			}
		}else{
			//当前视图下所有栏目文档
			channels = m_oMetaViewEmployerMgr.getEmployers(view, null);
		}
		// 去除没有浏览权限的栏目
		for (int i = channels.size() - 1; i >= 0; i--) {
			// The loop runs backwards so that removing an entry does not shift the entries still
			// to be visited. Null entries are skipped, and channels without browse right 30 are
			// dropped.
			Channel oChannel = (Channel) channels.getAt(i);
			if (oChannel == null)
				continue;
			// 查询栏目权限(浏览栏目)
			if (!AuthServer.hasRight(loginUser, oChannel, 30)) {
				channels.remove(oChannel, false);// 若用户没有查询权限则去除
			}
		}
		MetaViewDatas viewDatas = new MetaViewDatas(view);
		viewDatas.setCurrUser(loginUser);
		// If no permitted channel remains, the empty MetaViewDatas is returned at once, with its
		// view and user set, and no query runs.
		if (channels.isEmpty()) {// 当前查询用户无能访问文档的栏目
			return viewDatas;
		}
		// getQueryFilter returns both the select list and the field conditions. The select list
		// goes to setSelectFields together with ChnlDocSelectFields and is then cleared from the
		// filter.
		WCMFilter filter = getQueryFilter(_methodContext, loginUser, view);
		
		
		viewDatas.setSelectFields(_methodContext
				.getValue("ChnlDocSelectFields"), filter.getSelect());
		filter.setSelect(null);// 不加载MetaData%的信息
				
		
		//QB 的sql_where参数
		String sqlWhere = _methodContext.getValue("_sqlWhere_");
		// A _sqlWhere_ fragment is wrapped in parentheses. It is joined to the existing where with
		// or (the IsOr default) or with and, and it becomes the whole where when the field
		// conditions are empty. Example: where 'A=?' with fragment 'B>1' and IsOr false gives 'A=?
		// and (B>1)'.
		if (! CMyString.isEmpty(sqlWhere)){
			if(filter.getWhere().length()>0){
				boolean isOr = _methodContext.getValue("IsOr", true);
				filter.setWhere(filter.getWhere()+ (isOr ? " or " : " and ") + "("+ sqlWhere + ")");
			}else{
				filter.setWhere("("+ sqlWhere + ")");
			}
			
		}
		// 设置查询条件
		int nFilterType = _methodContext.getValue("FilterType", -1);
		// The default FilterType of -1 adds no predefined filter. Any other value has
		// QueryFilterFactory build one from the same context, and it is merged in.
		if (nFilterType != -1) {// 通过FilterType参数设置查询过滤条件
			IQueryFilterFactory oQueryFilterFactory = QueryFilterFactory
					.getInstance();
			IQueryFilter oQueryFilter = oQueryFilterFactory
					.createQueryFilter(nFilterType);
			WCMFilter filterQuery = oQueryFilter.getFilter(_methodContext);
			filter.mergeWith(filterQuery);
		}
		// 设置查询条件分类信息的条件
		WCMFilter filterWihtClassInfos = MetaDataCenterHelper
				.makeFilterWithClassInfos(_methodContext
						.getValue("ClassInfoIds"), _methodContext.getValue(
						"ContainsChildClassInfoIds", true));
		filter.mergeWith(filterWihtClassInfos);
		
		logger.debug(filter);
		viewDatas.setPageSize(_methodContext.getPageSize());//RecordCount
		viewDatas.setCurrPage(_methodContext.getPageIndex());//PageIndex

		// The right index 64 and the auth-filter flag for the login user are set before either
		// load call below.
		viewDatas.setRightIndex(64);
		viewDatas.setNeedWithAuthFilter(loginUser,true);
		/**
		 * 如果栏目个数超过设定值(900)，则使用sql子查询
		 */
		if (channels.size() > 900) {
			StringBuffer sbWhere = new StringBuffer(1024);
			
			WCMFilter channelFilter = new WCMFilter("", "", "");
			// makeDocLevelWhere writes its text into sbWhere and its bind values into
			// channelFilter in placeholder order. mergeWith then carries those values into filter,
			// so the text and the values must stay paired.
			makeDocLevelWhere(channelFilter,sbWhere);//密级处理
			
			// The doc-level test applies only to channels whose USEDOCLEVEL is 1. Channels where
			// it is 0 or null match without it.
			String sWhere = "exists(select 1 from XWCMMetaViewEmployer where XWCMMetaViewEmployer.ViewId="
					+ view.getId()
					+ " and XWCMMetaViewEmployer.ChannelId=WCMChnlDoc.ChnlId and exists(select 1 from WCMChannel where XWCMMetaViewEmployer.ChannelId=WCMChannel.ChannelId"
					+ " and (WCMChannel.USEDOCLEVEL =0"
					+ " or WCMChannel.USEDOCLEVEL is null"
					+ " or (WCMChannel.USEDOCLEVEL =1 "
					+ sbWhere
					+ "))))";
			channelFilter.setWhere(sWhere);
			filter.mergeWith(channelFilter);
			viewDatas.loadViewDatas(filter);
		} else {
			viewDatas.open(channels, filter);
		}
		return viewDatas;
	}
	/**
	 * 查询自定义表数据
	 * @param _methodContext
	 * @throws Throwable
	 */
	public MetaViewDatas queryViewDatasNoView(MethodContext _methodContext)throws Throwable{
		User loginUser = getLoginUser();
		// Queries the table named by TABLENAME joined to WCMChnlDoc, without loading a MetaView
		// object. The field names in SELECTFIELDS are mapped to DB column names using the field
		// metadata of VIEWID.
		String sMainTableName = _methodContext.getValue("TABLENAME");
        MetaViewDatas viewDatas = new MetaViewDatas(sMainTableName);
        viewDatas.setCurrUser(loginUser);
        String sSelectFields = _methodContext.getValue("SELECTFIELDS");
		String sSelectDBFields = tranFieldName(_methodContext,sSelectFields);
		
		WCMFilter filter = getQueryFilter(_methodContext, loginUser);
		WCMFilter selectFilter = new WCMFilter("", "", "", sSelectDBFields);
		filter.mergeWith(selectFilter);
		logger.debug(filter);
        String where = filter.getWhere();
        // The join condition always comes first, and any field conditions are wrapped in
        // parentheses, so an or inside them stays grouped. Example: where 'a=? or b=?' on table T
        // becomes 'T.metadataid = WCMChnlDoc.docid and (a=? or b=?)'.
        String relWhere = sMainTableName+".metadataid = WCMChnlDoc.docid";
        if(CMyString.isEmpty(where)){
        	where = relWhere;
        }else{
        	where = relWhere + " and (" + where + ")";
        }
        filter.setWhere(where);
        // From is set after mergeWith, so it replaces whatever the merged filters had set.
        filter.setFrom(sMainTableName + ",WCMChnlDoc");
        viewDatas.setSelectFields(_methodContext.getValue("ChnlDocSelectFields"), sSelectDBFields);
		viewDatas.setPageSize(_methodContext.getPageSize());
		viewDatas.setCurrPage(_methodContext.getPageIndex());

		viewDatas.setRightIndex(64);
		viewDatas.setNeedWithAuthFilter(loginUser,true);
		
		logger.debug(filter);
		viewDatas.loadViewDatas(filter);
		return viewDatas;
	}
	private WCMFilter getQueryFilter(MethodContext _methodContext,
			User _loginUser, MetaView _view) throws WCMException, CMyException {
		// Only fields flagged InOutline or SearchField are loaded. Outline fields build the select
		// list, which always starts with MetaDataId, and search fields turn request values into
		// conditions.
		MetaViewFields viewFields = m_oMetaDataDefMgr.getViewFields(
				_loginUser, _view, new WCMFilter("", "InOutline=1 or SearchField=1",
						""));
		boolean bMultiTable = _view.isMultiTable();
		WCMFilter filter = new WCMFilter("", "", "");
		// The capacities are only size hints; the buffers grow as needed.
		StringBuffer sbSelectFields = new StringBuffer((viewFields.size() + 1)*10);
		StringBuffer sbWhereFields = new StringBuffer(viewFields.size()*10);
		sbSelectFields.append("MetaDataId");
		String sTrueTableName = _view.getTrueTableName();
		for (int i = 0,size = viewFields.size(); i < size; i++) {
			MetaViewField field = (MetaViewField) viewFields.getAt(i);
			if (field == null)continue;
			if (field.isInOutline()) {// 记录列表字段
				sbSelectFields.append(",");
				// In a single-table view, a field whose DB name differs from its name is selected
				// as 'DBName Name', so its value comes back under the field name. Example: DBName
				// F1 and name Title append ',F1 Title'. Multi-table views always select by field
				// name.
				if (!bMultiTable&&!field.getDBName().equalsIgnoreCase(field.getName())) {// 视图是单表的情况下需要设置别名
					sbSelectFields.append(field.getDBName() + " "
							+ field.getName());
				} else {
					sbSelectFields.append(field.getName());
				}
			}
			if (field.isSearchField()) {// 查询字段
				boolean isMultiValue = false;// 是否为多值字段
				String sFieldName = null;
				
				// The request is first asked for TableName.DBName and then for the bare field
				// name, so either key form works.
				String sParamName = field.getTableName() + "." + field.getDBName();
				
				// Multi-table views address the column by field name on the true table, and
				// single-table views by DB name. Example: true table T, name Title, DBName F1
				// gives T.Title or T.F1.
				if (bMultiTable) {
					sFieldName = sTrueTableName + "." + field.getName();
				} else {
					sFieldName = sTrueTableName + "." + field.getDBName();
				}
				
				String sSearchValue = _methodContext.getValue(sParamName);//先以全名称到上下文取值
				if(sSearchValue == null){
					//若没找到值则以短名称到上下文取值
					sSearchValue = _methodContext.getValue(field.getName());
				}
				// 简单查询时进行描述值与数据库值进行转换，高级查询不转换
				if (!_methodContext.getValue("_isAdvanceSearch_", false) && !CMyString.isEmpty(sSearchValue)) {
					String orignSearchValue = sSearchValue;
					sSearchValue = getIdsFromDescs(field, sSearchValue);
					// 如果没有转化出ids, 则使用原值
					if (CMyString.isEmpty(sSearchValue)) {
						sSearchValue = orignSearchValue;
					}
					// 仍没有值且是与的关系时, 使查询结果为空
					if (CMyString.isEmpty(sSearchValue) && !_methodContext.getValue("IsOr", true)) {
						sbWhereFields = new StringBuffer("1 != 1");
					}
				}
				// Field types 9 and 10 are treated as multi-value, which makeFilterForNormalField
				// matches by wrapping the column and each value in commas.
				if(field.getType()== 9
						||field.getType()== 10
						){//是否是多值
					isMultiValue =true;
				}
				makeFilter(filter, sbWhereFields, sFieldName, field.getDBType(), sSearchValue
						,_methodContext.getValue("IsOr", true), _methodContext,isMultiValue);
			}
		}
		String sViewDataSelectFields = _methodContext
				.getValue("ViewDataSelectFields");
		if (!CMyString.isEmpty(sViewDataSelectFields)) {
			// Wrapping both the list and the token in commas makes this a whole-name test.
			// Example: 'Title,Author' becomes ',Title,Author,', which has no ',MetaDataId,', so
			// MetaDataId is appended. 'MetaDataIdX' alone would not count as MetaDataId.
			if (("," + sViewDataSelectFields + ",").indexOf(",MetaDataId,")<0) {
				sViewDataSelectFields = sViewDataSelectFields + ",MetaDataId";
			}
			filter.setSelect(sViewDataSelectFields);
		} else {
			filter.setSelect(sbSelectFields.toString());
		}
		// The field conditions become the where only when at least one was written. The context's
		// extra filter is merged last, on top of everything else.
		if (sbWhereFields.length()>0) {
			filter.setWhere(sbWhereFields.toString());
		}
		filter.mergeWith(_methodContext.getExtraWCMFilter());
		return filter;
	}
	private WCMFilter getQueryFilter(MethodContext _methodContext,
			User _loginUser) throws Throwable {
		// Used by queryViewDatasNoView, this version walks the names in SELECTFIELDS plus
		// CURRFIELD. It skips unknown fields and fields from the main table, and it keeps only
		// search fields or the current field. Columns are always addressed as TABLENAME.DBName.
		WCMFilter filter = new WCMFilter("", "", "", "");
		String sSelectFields = _methodContext.getValue("SELECTFIELDS");
		String sCurrField = CMyString.showNull(_methodContext.getValue("CURRFIELD"));
		// CURRFIELD is appended only when its text is not found anywhere in SELECTFIELDS. The test
		// is a substring search, so a name contained in another name counts as present. Example:
		// 'AuthorName' with CURRFIELD 'Author' adds nothing.
		if(sSelectFields.indexOf(sCurrField)==-1){
			sSelectFields += ","+sCurrField;
		}
		String[] aSelectFields = sSelectFields.split(",");
		// The or joiner is used only when ISOR is exactly the string 'true'; any other value, or
		// no value, gives and. This joiner is used only before the MetaDataId condition, while the
		// field conditions use the IsOr value.
		String sAndOr = " or ";
		if(!"true".equals(_methodContext.getValue("ISOR"))){
			sAndOr = " and ";
		}
		int nViewId = _methodContext.getValue("VIEWID", 0);
		MetaView _view = MetaView.findById(nViewId);
		MetaViewFields viewFields = m_oMetaDataDefMgr.getViewFields(
				_loginUser, _view, new WCMFilter("", "InOutline=1 or SearchField=1",
						""));
		StringBuffer sbWhereFields = new StringBuffer(viewFields.size()*10);
		String sTrueTableName = _methodContext.getValue("TABLENAME");
		String sFieldName = null;
		MetaViewField field = null;
		for(int i=0,size=aSelectFields.length;i<size;i++){
			sFieldName = aSelectFields[i];
			field = m_oMetaDataDefCacheMgr.getMetaViewField(nViewId,sFieldName);
			if(field == null || field.isFromMainTable()){
				continue;
			}
			if(!field.isSearchField() && !field.getName().equalsIgnoreCase(sCurrField)){
				continue;
			}
			boolean isMultiValue = false;// 是否为多值字段
			sFieldName = sTrueTableName + "." + field.getDBName();
			String sSearchValue = _methodContext.getValue(field.getName());
			// 简单查询时进行描述值与数据库值进行转换，高级查询不转换
			if (!_methodContext.getValue("_isAdvanceSearch_", false) && !CMyString.isEmpty(sSearchValue)) {
				String orignSearchValue = sSearchValue;
				sSearchValue = getIdsFromDescs(field, sSearchValue);
				// 如果没有转化出ids, 则使用原值
				if (CMyString.isEmpty(sSearchValue)) {
					sSearchValue = orignSearchValue;
				}
				// 仍没有值且是与的关系时, 使查询结果为空
				if (CMyString.isEmpty(sSearchValue) && !_methodContext.getValue("IsOr", true)) {
					sbWhereFields = new StringBuffer("1 != 1");
				}
			}
			if(field.getType()== 9
					||field.getType()== 10
					){//是否是多值
				isMultiValue =true;
			}
			makeFilter(filter, sbWhereFields, sFieldName, field.getDBType(), sSearchValue
					,_methodContext.getValue("IsOr", true), _methodContext,isMultiValue);
		}
		
		// A METADATAID value adds 'MetaDataId = ? ' bound to its integer. A non-numeric value
		// makes Integer.parseInt throw NumberFormatException.
		String sMetaDataId = _methodContext.getValue("METADATAID");
		if(!CMyString.isEmpty(sMetaDataId)){
			if (sbWhereFields.length()>0) {
				sbWhereFields.append(sAndOr).append(' ');
			}
			sbWhereFields.append("MetaDataId = ? ");
			filter.addSearchValues(Integer.parseInt(sMetaDataId));
		}
		
		if (sbWhereFields.length()>0) {
			filter.setWhere(sbWhereFields.toString());
		}
		logger.debug(filter);
		filter.mergeWith(_methodContext.getExtraWCMFilter());
		logger.debug(filter);
		return filter;
	}
	/**
	 * 自定义表查询时字段名转换
	 * @param sSelectFields 字段名（多个字段，逗号隔开）
	 * @throws WCMException 
	 */
	private String tranFieldName(MethodContext _methodContext,String sSelectFields) throws WCMException{
		// Maps each listed field to its DBName through the cached fields of VIEWID. Unknown fields
		// and main-table fields are dropped, and the DB names are joined with commas in input
		// order. Example: 'Title,Price', where Title is from the main table and Price has DBName
		// P1, gives 'P1'.
		String sCurrField = CMyString.showNull(_methodContext.getValue("CURRFIELD"));
		if(sSelectFields.indexOf(sCurrField)==-1){
			sSelectFields += ","+sCurrField;
		}
		String[] aSelectFields = sSelectFields.split(",");
		int nViewId = _methodContext.getValue("VIEWID", 0);
		String[] aSelectDBFields = new String[aSelectFields.length];
		String sFieldName = null;
		MetaViewField field = null;
		for(int i=0,size=aSelectFields.length;i<size;i++){
			sFieldName = aSelectFields[i];
			field = m_oMetaDataDefCacheMgr.getMetaViewField(nViewId,sFieldName);
			if(field == null || field.isFromMainTable()){
				continue;
			}
			aSelectDBFields[i] = field.getDBName();
		}
		String sSelectDBFields = "";
		// flag records whether a name has been written yet, so commas appear only between names.
		// Slots left empty by dropped fields produce no comma.
		for(int i=0,size=aSelectDBFields.length,flag=0;i<size;i++){
			if(CMyString.isEmpty(aSelectDBFields[i])){
				continue;
			}
			if(flag==0){
				sSelectDBFields = aSelectDBFields[i];
				flag = 1;
			} else {
				sSelectDBFields += ","+aSelectDBFields[i];
			}
		}
		return sSelectDBFields;
	}
	/**
	 * 描述值与数据库值进行转换
	 * @param _field
	 * @param _sSearchValue
	 * @return
	 * @throws WCMException
	 */
	private String getIdsFromDescs(MetaViewField _field, String _sSearchValue)
			throws WCMException {
		// Empty input is returned as it came in, without a lookup.
		if (CMyString.isEmpty(_sSearchValue)) {
			return _sSearchValue;
		}
		// formatOfEnumValue chooses the conversion from the field type: -1 maps labels to keys, 10
		// looks up classification nodes by name, and any other result leaves the value unchanged.
		switch (MetaDataConstants.formatOfEnumValue(_field.getType())) {
		case -1: // 枚举类型(包括状态、下拉列表)
			// 枚举描述转换
			StringBuffer sbSearchValue = new StringBuffer(100);
			// The keys are joined with '|' and the trailing bar is cut off. Example: keys 1 and 3
			// give '1|3'. No keys give an empty string, which the caller replaces with the
			// original text.
			String[] aKeys = _field.getValuesFromLabel(_sSearchValue);
			for (int i = 0; i < aKeys.length; i++) {
				sbSearchValue.append(aKeys[i]).append("|");
			}
			if (sbSearchValue.length() > 0) {
				sbSearchValue.setLength(sbSearchValue.length() - 1);
			}
			_sSearchValue = sbSearchValue.toString();
			break;
		case 10: // 多选类型(包括选择分类法)
			// 按名称查找分类法节点, 满足下面任何一个条件:
			// 1. 是当前分类法本身
			// 2. 根为当前分类法
			WCMFilter filter = new WCMFilter();
			StringBuffer sbWhere = new StringBuffer(100);
			// This matches nodes whose id, or whose RootId, equals the field's class id and whose
			// name contains the value anywhere. The matching ids are returned '|'-joined; when
			// none match the result is empty.
			sbWhere.append("(ClassInfoId=").append(_field.getClassId());
			sbWhere.append(" or RootId=").append(_field.getClassId());
			sbWhere.append(") and  (CName like ?) ");
			filter.addSearchValues("%" + _sSearchValue + "%");
			filter.setWhere(sbWhere.toString());
			ClassInfos classInfos = ClassInfos.openWCMObjs(null, filter);
			_sSearchValue = classInfos.getIdListAsString('|');
			break;
		default:
			break;
		}
		return _sSearchValue;
	}

	/**
	 * @param _filter
	 * @param _sbWhereFields
	 * @param _sSearchName
	 * @param _nSearchType
	 * @param _sSearchValue
	 * @param _bIsOr
	 * @param _methodContext
	 *            需包括以下参数, 来自高级查询的页面
	 * <li><code>_isAdvanceSearch_</code>是否是高级查询</li>
	 * <li><code>_dateStartSuffix_||_dateEndSuffix_</code>日期查询的前后缀</li>
	 * @param _bIsMultiValue 是否为多选搜索
	 * @throws CMyException
	 */
	private void makeFilter(WCMFilter _filter, StringBuffer _sbWhereFields,
			String _sSearchName, int _nSearchType, String _sSearchValue,
			boolean _bIsOr, MethodContext _methodContext,boolean _bIsMultiValue)
			throws CMyException {
		// Type 93 goes to the date builder, which may read range bounds from the context. Every
		// other type goes to the normal builder.
		if (_nSearchType != 93) {
			makeFilterForNormalField(_filter, _sbWhereFields, _sSearchName,
					_nSearchType, _sSearchValue, _bIsOr,_bIsMultiValue);
		} else {
			makeFilterForDateField(_filter, _sbWhereFields, _sSearchName,
					_sSearchValue, _methodContext);
		}
	}

	/**
	 * 添加普通字段的查询条件(多关键字情况)
	 * 
	 * @param _filter
	 * @param _sbWhereFields
	 * @param _sSearchName
	 * @param _nSearchType
	 * @param _sSearchValue
	 * @param _bIsOr
	 * @param _bIsMultiValue 是否多选
	 */
	private void makeFilterForNormalField(WCMFilter _filter,
			StringBuffer _sbWhereFields, String _sSearchName,
			int _nSearchType, String _sSearchValue, boolean _bIsOr,boolean _bIsMultiValue) {// 判断得到搜索的值是否是空
		// An empty value adds nothing, not even a joiner, so fields with no input leave the where
		// clause unchanged.
		if (CMyString.isEmpty(_sSearchValue))
			return;
		// 处理多个相同名称的字段情况
		if (_sbWhereFields.length() > 0) {
			// _bIsOr joins this field to the previous conditions. The join between the parts of
			// one value is chosen separately below.
			_sbWhereFields.append(_bIsOr ? " or " : " and ");
		}
		String[] aSearchValue = null;
		boolean isOr = false;
		// 判断取得的值是否有|的分割开的字符串
		if (_sSearchValue.indexOf('|')>=0) {
			aSearchValue = _sSearchValue.split("\\|");
			isOr = true;
		} else {
			aSearchValue = _sSearchValue.split("\\s");
			// 添加空格分开的字符串... 只要不为空待搜索关键词之间就是And的关系(即 "&")
			isOr = false;
		}
		_sbWhereFields.append("(");
		if(_bIsMultiValue){
			// For multi-value fields the column is wrapped as ',' + column + ',' using the
			// database's own concatenation syntax, and each value as ',v,'. A like search then
			// matches whole list items only. Example: the stored '2,15' becomes ',2,15,', which
			// the value ',5,' does not match.
			_sSearchName = DBManager.getDBManager().getDBType().sqlConcatStr("','", _sSearchName, "','");
		}
		for (int j = 0; j < aSearchValue.length; j++) {
			aSearchValue[j] = aSearchValue[j].trim();
			if (CMyString.isEmpty(aSearchValue[j])) {
				continue;
			}
			if(_bIsMultiValue){
				aSearchValue[j] = ","+aSearchValue[j] +",";
			}
			setFilterOfNormalField(_filter, _sbWhereFields, _sSearchName,
					_nSearchType, aSearchValue[j]);
			// 除了最后一个字符不能加上isOr, 其他都须加上isOr, 就是最后的括号是没有isOr的
			if (j < aSearchValue.length - 1) {
				_sbWhereFields.append(isOr ? " or " : " and ");
			}
		}
		_sbWhereFields.append(")");
	}

	/**
	 * 添加查询条件(普通字段)
	 * 
	 * @param _filter
	 * @param _sbWhereFields
	 * @param _sSearchName
	 * @param _nSearchType
	 * @param _sSearchValue
	 */
	private void setFilterOfNormalField(WCMFilter _filter,
			StringBuffer _sbWhereFields, String _sSearchName,
			int _nSearchType, String _sSearchValue) {
		// Each case writes 'column op ?' and adds exactly one bind value, which keeps the text and
		// the values aligned. Types outside the listed cases add nothing.
		if (_sSearchValue == null || CMyString.isEmpty(_sSearchValue))
			return;
		switch (_nSearchType) {
		case 4:
			int intSearchValue;
			// An unparsable number becomes 0 instead of failing the query.
			try {
				intSearchValue = Integer.parseInt(_sSearchValue);
			} catch (Throwable e) {
				intSearchValue = 0;
			}
			_sbWhereFields.append(_sSearchName);// 所搜索的字段
			// A leading '-' turns the test into != and negates the parsed number back to positive.
			// Example: '-5' parses to -5, writes 'col !=?' and binds 5, so the condition matches
			// every value except 5.
			if(_sSearchValue.startsWith("-")) {// 如果以-开头, 需要搜索反义词
				_sbWhereFields.append(" !");// 搜索反义词(不等)
				intSearchValue = -intSearchValue;// 搜索的关键字也变为反义词后的值
			}
			_sbWhereFields.append("=?");// 要搜索的值
			_filter.addSearchValues(intSearchValue);// 需传搜索关键字的反义词上去
			break;
		case 6:
			float floatSearchValue;
			try {
				floatSearchValue = Float.parseFloat(_sSearchValue);
			} catch (Throwable e) {
				floatSearchValue = 0f;
			}
			_sbWhereFields.append(_sSearchName);// 所搜索的字段
			if(_sSearchValue.startsWith("-")) {// 如果以-开头, 需要搜索反义词
				_sbWhereFields.append(" !");// 搜索反义词(不等)
				floatSearchValue = -floatSearchValue;// 搜索的关键字也变为反义词后的值
			}
			_sbWhereFields.append("=?");// 要搜索的值
			_filter.addSearchValues(floatSearchValue);
			break;
		case 8:
			double doubleSearchValue;
			try {
				doubleSearchValue = Double.parseDouble(_sSearchValue);
			} catch (Throwable e) {
				doubleSearchValue = 0f;
			}
			_sbWhereFields.append(_sSearchName);// 所搜索的字段
			if(_sSearchValue.startsWith("-")) {// 如果以-开头, 需要搜索反义词
				_sbWhereFields.append(" !");// 搜索反义词(不等)
				doubleSearchValue = -doubleSearchValue;// 搜索的关键字也变为反义词后的值
			}
			_sbWhereFields.append("=?");// 要搜索的值
			_filter.addSearchValues(doubleSearchValue);
			break;
		case 12:
		case 2005:
			_sbWhereFields.append(_sSearchName);// 所搜索的字段
			// For the two text types, a leading '-' produces 'not like' and the dash is stripped.
			// The value is bound with % on both sides, so it matches anywhere in the column.
			// Example: '-abc' writes 'col not like ?' bound to '%abc%'.
			if(_sSearchValue.startsWith("-")) {// 如果以-开头, 需要搜索反义词
				_sbWhereFields.append(" not");// 搜索反义词(不等)
				_sSearchValue = _sSearchValue.substring(1);//取值之后再搜
			}
			_sbWhereFields.append(" like ?");// 要搜索的值
			_filter.addSearchValues("%" + _sSearchValue + "%");// 两边皆有百分号
			break;
		default:
			break;
		}
	}

	/**
	 * 添加日期字段的查询条件。
	 * 
	 * @param _filter
	 * @param _sbWhereFields
	 * @param _sSearchName
	 * @param _sSearchValue
	 * @param _methodContext
	 *            需包括以下参数, 来自高级查询的页面
	 * <li><code>_isAdvanceSearch_</code>是否是高级查询</li>
	 * <li><code>_dateStartSuffix_||_dateEndSuffix_</code>日期查询的前后缀</li>
	 * @throws CMyException
	 */
	private void makeFilterForDateField(WCMFilter _filter,
			StringBuffer _sbWhereFields, String _sSearchName,
			String _sSearchValue, MethodContext _methodContext)
			throws CMyException {
		// Advanced search reads a start and an end value from context keys made of the column name
		// plus the _dateStartSuffix_ or _dateEndSuffix_ value. Simple search uses the passed value
		// as an exact match. In both modes a value that fails testDateFormat is ignored.
		boolean _bIsOr = _methodContext.getValue("IsOr", true);
		boolean isAdvanceSearch = _methodContext.getValue("_isAdvanceSearch_",
				false);
		CMyDateTime dtTemp = new CMyDateTime();
		if (isAdvanceSearch) {// 若为高级查询方式
			// 查询字段名称以"WCMMetaTable"打头时, 也以去掉前缀后的名称取参数
			int ix = _sSearchName.indexOf("WCMMetaTable");
			String sParamName = null;
			if (ix == 0) {
				sParamName = _sSearchName.substring("WCMMetaTable".length());
			}
			// 取开始时间
			String sDateStartSuffix = _methodContext
					.getValue("_dateStartSuffix_");
			String sStartTimeValue = _methodContext.getValue(_sSearchName
					+ sDateStartSuffix);
			if (sStartTimeValue == null && ix == 0) {
				sStartTimeValue = _methodContext.getValue(sParamName
						+ sDateStartSuffix);
			}
			if (!dtTemp.testDateFormat(sStartTimeValue)) {
				sStartTimeValue = null;
			}
			// 取结束时间
			String sDateEndSuffix = _methodContext.getValue("_dateEndSuffix_");
			String sEndTimeValue = _methodContext.getValue(_sSearchName
					+ sDateEndSuffix);
			if (sEndTimeValue == null && ix == 0) {
				sEndTimeValue = _methodContext.getValue(sParamName
						+ sDateEndSuffix);
			}
			if (!dtTemp.testDateFormat(sEndTimeValue)) {
				sEndTimeValue = null;
			}
			// 判断是否有查询条件
			if (CMyString.isEmpty(sStartTimeValue)
					&& CMyString.isEmpty(sEndTimeValue)) {
				return;
			}
			// 处理多个相同名称的字段情况
			if (_sbWhereFields.length() > 0) {
				_sbWhereFields.append(_bIsOr ? " or " : " and ");
			}
			// 处理时间范围
			_sbWhereFields.append("(");
			setFilterOfDate(_filter, _sbWhereFields, _sSearchName,
					sStartTimeValue, ">=?");
			if (!CMyString.isEmpty(sStartTimeValue)
					&& !CMyString.isEmpty(sEndTimeValue)) {
				_sbWhereFields.append(" and ");
			}
			setFilterOfDate(_filter, _sbWhereFields, _sSearchName,
					sEndTimeValue, "<=?");
			_sbWhereFields.append(")");
		} else {// 为简单查询方式
			// In simple mode a missing or badly formatted value adds nothing. Otherwise one
			// 'col=?' is written, preceded by the joiner when conditions already exist.
			if (CMyString.isEmpty(_sSearchValue)
					|| !dtTemp.testDateFormat(_sSearchValue)) {
				return;
			}
			// 处理多个相同名称的字段情况
			if (_sbWhereFields.length() > 0) {
				_sbWhereFields.append(_bIsOr ? " or " : " and ");
			}
			// 添加一个等号
			setFilterOfDate(_filter, _sbWhereFields, _sSearchName,
					_sSearchValue, "=?");
		}
	}

	/**
	 * 设置日期字段条件
	 * 
	 * @param _filter
	 * @param _sbWhereFields
	 * @param _sFieldName
	 * @param _sFieldValue
	 * @param _sOperator
	 * @throws CMyException
	 */
	private void setFilterOfDate(WCMFilter _filter,
			StringBuffer _sbWhereFields, String _sFieldName,
			String _sFieldValue, String _sOperator) throws CMyException {
		// An empty value writes nothing, which lets the range builder call this for both bounds
		// without checking first. Otherwise the column, the operator and a parsed CMyDateTime are
		// added together. setDateTimeWithString may throw CMyException.
		if (!CMyString.isEmpty(_sFieldValue)) {
			_sbWhereFields.append(_sFieldName);
			_sbWhereFields.append(_sOperator);
			CMyDateTime dtTemp = new CMyDateTime();
			dtTemp.setDateTimeWithString(_sFieldValue);
			_filter.addSearchValues(dtTemp);
		}
	}

	/**
	 * 通过编号查找文档
	 * 
	 * @return
	 * @throws Throwable
	 */
	public MetaViewData findViewDataById(MethodContext _methodContext)
			throws Throwable {
		// An ObjectId of 0 returns a new, unsaved record for the ViewId view, or else for
		// ChannelId's view, with no right check. A nonzero id loads the record and checks view
		// rights in one of three ways: through the workflow, on the given channel, or on the
		// record's own channel.
		User loginUser = getLoginUser();
		int nObjectId = _methodContext.getObjectId();
		int nViewId = _methodContext.getValue("ViewId", 0);
		int nChannelId = _methodContext.getValue("ChannelId", 0);
		MetaViewData oMetaViewData = null;
		if (nObjectId == 0) {// 新记录
			MetaView view = null;
			if (nViewId > 0) {// 有视图编号
				view = findViewById(nViewId);
			} else {// 有栏目编号
				Channel channel = null;
				channel = findChannelById(nChannelId);
				view = findViewByChannel(channel);
			}
			oMetaViewData = new MetaViewData(view);
		} else {// 已有记录
			oMetaViewData = MetaViewData.findById(nObjectId);
			if (oMetaViewData == null) {
				throw new WCMException(
						200006,
						I18NMessage
								.get(MetaDataCenterServiceProvider.class,
										"MetaDataCenterServiceProvider.label9",
										"\u6307\u5b9a\u7684\u89c6\u56fe\u6570\u636e\u5bf9\u8c61\u6ca1\u6709\u627e\u5230\uff01[ID=")
								+ nObjectId + "]");
			}
			int nFlowDocId = _methodContext.getValue(
					"FlowDocId", 0); // 当前是否在流转中
			if (nFlowDocId > 0 && nObjectId > 0) { // 流转中文档
				Document document = (Document) oMetaViewData.getDocument();
				// 校验是否能查看(流转中的权限)
				WCMProcessServiceHelper
						.validateWorkFlowRight(
								loginUser,
								document,
								nFlowDocId,
								-1,
								I18NMessage
										.get(
												MetaDataCenterServiceProvider.class,
												"MetaDataCenterServiceProvider.label10",
												"\u67e5\u770b"));// 流转中的用户可以有查看权限
			} else if (nChannelId > 0) {// 按指定栏目校验
				Channel channel = null;
				channel = findChannelById(nChannelId);
				// 记录不在该栏目中时，按记录所属的栏目验证
				if (ChnlDoc.findByDocAndChnl(nObjectId, channel.getId()) == null)
					channel = oMetaViewData.getChannel();
				// The channel checked here always holds the record, either the named one or the
				// record's own channel.
				validateRight(loginUser, oMetaViewData, channel, I18NMessage
						.get(MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label10", "\u67e5\u770b"));// 校验查看权限
			} else {// 文档在本栏目
				validateRight(loginUser, oMetaViewData, oMetaViewData
						.getChannel(), I18NMessage.get(
						MetaDataCenterServiceProvider.class,
						"MetaDataCenterServiceProvider.label10", "\u67e5\u770b"));// 校验查看权限
			}
		}
		return oMetaViewData;
	}

	/**
	 * 校验权限，若没有权限则抛出异常
	 * 
	 * @param _currUser
	 * @param _metaViewData
	 * @param _channel
	 * @param _sDesc
	 * @throws WCMException
	 */
	private void validateRight(User _currUser, MetaViewData _metaViewData,
			Channel _channel, String _sDesc) throws WCMException {
		// The record's creator, matched by name ignoring case, passes without a channel check.
		// Everyone else needs right 34 on the given channel. Unlike the overload that takes a
		// right index, this one has no administrator shortcut.
		if (_currUser.getName().equalsIgnoreCase(_metaViewData.getCrUserName())) {
			return;
		}
		if (!AuthServer.hasRight(_currUser, _channel, 34)) {
			throw new WCMException(
					1002,
					I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label1", "\u6ca1\u6709\u6743\u9650\u5728\u5f53\u524d\u680f\u76ee[")
							+ _channel.getName()
							+ "][ID="
							+ _channel.getId()
							+ I18NMessage.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label11",
									"]\u4e0b")
							+ _sDesc
							+ I18NMessage.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label12",
									"\u6570\u636e\uff01"));
		}
	}

	/**
	 * 删除文档
	 * 
	 * @return
	 * @throws Throwable
	 */
	public Reports deleteViewDatas(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		Reports reports = new Reports(
				I18NMessage
						.get(
								MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label13",
								"\u5220\u9664\u89c6\u56fe\u6570\u636e"));
		// The object ids are ChnlDoc link ids, not record ids. A link that is an entity has its
		// record and document deleted; any other link goes to deleteViewDatasOfQuote. Unknown ids
		// are skipped without a report.
		String sChnlDocIds = _methodContext.getObjectIds();
		int[] aChnlDocs = CMyString.splitToInt(sChnlDocIds, ",");
		for (int i = 0; i < aChnlDocs.length; i++) {
			ChnlDoc oChnlDoc = ChnlDoc.findById(aChnlDocs[i]);
			if (oChnlDoc == null) {
				continue;
			}
			if (oChnlDoc.isEntity()) {// 删除新建的数据
				deleteViewDatasOfEntity(loginUser, oChnlDoc.getDocId(), reports);
			} else {// 删除引用的数据
				deleteViewDatasOfQuote(oChnlDoc, reports);
			}
		}
		return reports;
	}

	/**
	 * 删除新建的数据
	 * 
	 * @param _currUser
	 * @param _nObjectId
	 * @param _reports
	 * @throws Throwable
	 */
	private void deleteViewDatasOfEntity(User _currUser, int _nObjectId,
			Reports _reports) throws Throwable {
		// A missing record returns without a report. Right 33 is checked on the record's channel
		// inside the try, so a denial is recorded as a failure and the rest of the batch carries
		// on.
		MetaViewData oMetaViewData = MetaViewData.findById(_nObjectId);
		if (oMetaViewData == null) {
			return;
		}
		try {
			validateRight(_currUser, oMetaViewData, 33,
					I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label13", "\u5220\u9664\u89c6\u56fe\u6570\u636e"));
			oMetaViewData.deleteViewDataAndDoc(_currUser);
			_reports.addSucessedReport(I18NMessage.get(
					MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label14", "\u5220\u9664\u89c6\u56fe\u6570\u636e[ID=")
					+ _nObjectId
					+ I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label15", "]\u6210\u529f\uff01"));
		} catch (Exception e) {
			_reports.addFailedReport(I18NMessage.get(
					MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label14", "\u5220\u9664\u89c6\u56fe\u6570\u636e[ID=")
					+ _nObjectId
					+ I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label16", "]\u5931\u8d25\uff01"), e);
		}
	}

	/**
	 * 删除引用的数据
	 * 
	 * @param _chnlDoc
	 * @param _reports
	 * @throws Throwable
	 */
	private void deleteViewDatasOfQuote(ChnlDoc _chnlDoc, Reports _reports)
			throws Throwable {
		if (_chnlDoc == null) {
			return;
		}
		Channel channel = _chnlDoc.getChannel();
		if (channel == null) {
			return;
		}
		Document document = (Document) _chnlDoc.getDocument();
		if (document == null) {
			return;
		}
		// Without right 33 on the link's channel, a failure with no exception is recorded and
		// nothing is deleted. A null channel or document returns earlier without any report.
		if (!AuthServer.hasRight(getLoginUser(), channel, 33)) {
			_reports.addFailedReport(I18NMessage.get(
					MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label14", "\u5220\u9664\u89c6\u56fe\u6570\u636e[ID=")
					+ _chnlDoc.getId()
					+ I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label16", "]\u5931\u8d25\uff01"), null);
			return;
		}
		DocumentMgr oDocumentMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
		try {
			boolean isPhysical = true;
			// DocumentMgr.delete receives the document together with this link's channel and the
			// physical flag set to true.
			oDocumentMgr.delete(document, channel, isPhysical);
			_reports
					.addSucessedReport(I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label14",
									"\u5220\u9664\u89c6\u56fe\u6570\u636e[ID=")
							+ _chnlDoc.getId()
							+ I18NMessage
									.get(
											MetaDataCenterServiceProvider.class,
											"MetaDataCenterServiceProvider.label15",
											"]\u6210\u529f\uff01"));
		} catch (Exception e) {
			_reports
					.addFailedReport(I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label14",
									"\u5220\u9664\u89c6\u56fe\u6570\u636e[ID=")
							+ _chnlDoc.getId()
							+ I18NMessage
									.get(
											MetaDataCenterServiceProvider.class,
											"MetaDataCenterServiceProvider.label16",
											"]\u5931\u8d25\uff01"), e);
		}
	}

	/**
	 * 复制
	 * 
	 * @return
	 * @throws Throwable
	 */
	public Reports copy(MethodContext _methodContext) throws Throwable {
		
		Reports reports = new Reports(
				I18NMessage
						.get(
								MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label17",
								"\u590d\u5236\u6587\u6863"));
		// Non-administrators first lose every source link whose channel lacks right 34. Each
		// target channel then needs right 31. Every remaining source is copied into every
		// permitted target, and drafts are reported as failures.
		User loginUser = getLoginUser();
		// 目标栏目
		Channels toChannels = Channels.findByIds(loginUser, _methodContext
				.getValue("ToChannelIds"));
		// 源文档及栏目
		ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, _methodContext
				.getObjectIds());

		// 删除没有权限的源文档
		if (!loginUser.isAdministrator()) {
			// The loop runs backwards so that remove(i) does not shift the indexes still to be
			// visited.
			for (int i = chnlDocs.size() - 1; i >= 0; i--) {
				ChnlDoc chnlDoc = (ChnlDoc) chnlDocs
						.getAt(i);
				if (chnlDoc == null) {
					continue;
				}
				Channel srcChannel = chnlDoc.getChannel();
				if (!AuthServer.hasRight(loginUser, srcChannel, 34)) {
					reports
							.addFailedReport(
									I18NMessage
											.get(
													MetaDataCenterServiceProvider.class,
													"MetaDataCenterServiceProvider.label18",
													"\u590d\u5236\u5931\u8d25:\u6ca1\u6709\u6743\u9650\u67e5\u770b\u680f\u76ee[ID=")
											+ (srcChannel.getId())
											+ ",Name="
											+ (srcChannel.getDispDesc())
											+ I18NMessage
													.get(
															MetaDataCenterServiceProvider.class,
															"MetaDataCenterServiceProvider.label19",
															"]\u4e0b\u7684\u6587\u6863"), null);
					chnlDocs.remove(i);
				}
			}
		}

		int nSize = toChannels.size();
		// A target without right 31 is reported once and skipped, and the other targets are still
		// processed.
		for (int i = 0; i < nSize; i++) {
			Channel channel = (Channel) toChannels.getAt(i);
			if (channel == null) {
				continue;
			}
			if (!AuthServer.hasRight(loginUser, channel, 31)) {
				// 操作权限
				reports
						.addFailedReport(
								I18NMessage
										.get(
												MetaDataCenterServiceProvider.class,
												"MetaDataCenterServiceProvider.label20",
												"\u590d\u5236\u5931\u8d25:\u6ca1\u6709\u6743\u9650\u5728\u680f\u76ee[ID=")
										+ (channel.getId())
										+ ",Name="
										+ (channel.getDispDesc())
										+ I18NMessage
												.get(
														MetaDataCenterServiceProvider.class,
														"MetaDataCenterServiceProvider.label21",
														"]\u4e0b\u521b\u5efa\u6587\u6863"), null);
				continue;
			}

			// The inner loop runs backwards over the sources without removing any, so each target
			// receives the sources last first. Sources whose docKind property is 0 or absent are
			// skipped without a report.
			for (int j = chnlDocs.size() - 1; j >= 0; j--) {
				ChnlDoc chnlDoc = (ChnlDoc)chnlDocs.getAt(j);
				int srcViewId = chnlDoc.getPropertyAsInt("docKind", 0);
				if (chnlDoc == null || srcViewId==0) {
					continue;
				}
				//草稿状态不能复制
				if (1028 == chnlDoc.getStatusId()) {
					 reports.addFailedReport(CMyString.format(
							 I18NMessage.get(
									 MetaDataCenterServiceProvider.class,
									 "MetaDataCenterServiceProvider.label100",
									 "\u8bb0\u5f55[{0}]\u72b6\u6001\u4e3a\u8349\u7a3f\uff0c\u65e0\u6cd5\u590d\u5236\uff01"),
									 new String[] { chnlDoc.getDocument().getTitle() }
							), null);
				 } else {
					// A transmitor is obtained for each source document, and the Reports from its
					// copy is added to the overall Reports.
					IDocumentTransmitorFactory m_oDocumentTransmitorFactory = (IDocumentTransmitorFactory) DreamFactory
							.createObjectById("IDocumentTransmitorFactory");
					IDocumentTransmitor transmitor = m_oDocumentTransmitorFactory
							.getTransmitor((Document) chnlDoc
							.getDocument());
					reports.addReport(transmitor.copy(chnlDoc.getChannel(),
							(Document) chnlDoc.getDocument(), channel));
				}
			}
		}
		return reports;
	}

	/**
	 * 导出文档
	 * 
	 * @return
	 * @throws Throwable
	 */
	public String exportViewDatas(MethodContext _methodContext)
			throws Throwable {
		// Exports only the listed record ids that the user may view with right 34, with the
		// administrator and creator shortcuts. Each record is reloaded with all columns into a
		// record of the chosen view and given DOCTITLE and DOCCONTENT from its document.
		String sViewDataIds = _methodContext.getObjectIds();
		User loginUser = getLoginUser();
		Channel channel = null;
		MetaView view = null;
		int nViewId = _methodContext.getValue("ViewId", 0);
		if (nViewId > 0) {// 指定视图
			view = findViewById(nViewId);
		} else {// 查询当前栏目下的视图
			channel = findChannelById(_methodContext.getValue(
					"ChannelId", 0));
			view = findViewByChannel(channel);
		}
		MetaViewDatas viewDatas = new MetaViewDatas(view);
		// 设置最大可以容纳对象的个数
		int[] pObjecteds = CMyString.splitToInt(sViewDataIds,",");
		// The buffer is sized to the id count, which is the most records that can be added.
		viewDatas.setMaxBufferSize(pObjecteds.length);
		for (int i = 0; i < pObjecteds.length; i++) {
			MetaViewData oRightData = MetaViewData.findById(pObjecteds[i]);
			if (oRightData == null) {
				continue;
			}
			try {
				validateRight(loginUser, oRightData, 34, I18NMessage.get(
						MetaDataCenterServiceProvider.class,
						"MetaDataCenterServiceProvider.label10", "\u67e5\u770b"));
			} catch (WCMException e) {
				// 没有查看权限则跳过
				continue;
			}
			MetaViewData viewData = new MetaViewData(view);
			// Records that cannot be loaded under this view are skipped without a report. The '*'
			// argument loads every column.
			if (viewData.loadById(pObjecteds[i], "*")) {
				// 设置MetaDataId
				viewData.setMetaDataId(pObjecteds[i]);
				// 添加扩展字段
				Document document = (Document) Document.findById(pObjecteds[i],
						"DocTitle,DocContent");
				viewData.getProperties().put("DOCTITLE", document.getTitle());
				viewData.getProperties()
						.put("DOCCONTENT", document.getContent());
				viewDatas.addElement(viewData);
			}
		}
		String sSelectFields = _methodContext.getValue("EXPORTFIELDS");
		boolean bEptAppendix = _methodContext.getValue("EXPORTAPPENDIX", true);
		MetaViewDataExporter exporter = new MetaViewDataExporter(view);
		// A fileType of 1, the default, calls exportToZip; any other value calls exportToExcelZip.
		if (_methodContext.getValue("fileType", 1) == 1) {
			return exporter.exportToZip(viewDatas, sSelectFields,
					bEptAppendix);
		}

		return exporter.exportToExcelZip(viewDatas, sSelectFields,
				bEptAppendix);
	}
	/**
	 * 查询当前视图下所有文档
	 * @param _methodContext
	 * @throws Throwable
	 */
	public String exportAllViewDatas(MethodContext _methodContext)throws Throwable{
		//获得当前登陆用户
		User loginUser = ContextHelper.getLoginUser();
		//根据当前用户获取相应的记录(根据栏目的不同，获得不同的数据)
		Channels oChannels = null;
		Channel oChannel = null;
		// 视图选择器
		MetaView oView = null;
		// With ViewId, every channel that uses the view is included. Without it, only ChannelId's
		// channel and its mapped view are used. Channels lacking right 34 are then removed, and
		// the filter is built the same way as in queryViewDatas.
		int nViewId = _methodContext.getValue("ViewId", 0);
		if (nViewId > 0) {// 指定视图
			oView = findViewById(nViewId);
			//获取此视图的所有的栏目
			IMetaViewEmployerMgr employerMgr = (IMetaViewEmployerMgr)DreamFactory.createObjectById("IMetaViewEmployerMgr");
			oChannels = employerMgr.getEmployers(oView, null);
		} else {// 查询当前栏目下的视图
			oChannel = findChannelById(_methodContext.getValue(
					"ChannelId", 0));
			oChannels = Channels.createNewInstance(loginUser);
			oChannels.addElement(oChannel);
			//获取到栏目对应的视图编号
			oView = findViewByChannel(oChannel);
		}
		
		for (int i = oChannels.size() - 1; i >= 0; i--) {
			Channel element = (Channel) oChannels.getAt(i);
			if (element == null)
				continue;
			// 校验栏目权限
			if (!AuthServer.hasRight(loginUser, element, 34)) {
				oChannels.remove(element, false);
			}
		}
		
		WCMFilter filter = getQueryFilter(_methodContext, loginUser, oView);
		
		//QB 的sql_where参数
		String sqlWhere = _methodContext.getValue("_sqlWhere_");
		if (! CMyString.isEmpty(sqlWhere)){
			if(filter.getWhere().length()>0){
				boolean isOr = _methodContext.getValue("IsOr", true);
				filter.setWhere(filter.getWhere()+ (isOr ? " or " : " and ") + "("+ sqlWhere + ")");
			}else{
				filter.setWhere("("+ sqlWhere + ")");
			}
		}
		// 设置查询条件
		int nFilterType = _methodContext.getValue("FilterType", -1);
		if (nFilterType != -1) {// 通过FilterType参数设置查询过滤条件
			IQueryFilterFactory oQueryFilterFactory = QueryFilterFactory
					.getInstance();
			IQueryFilter oQueryFilter = oQueryFilterFactory
					.createQueryFilter(nFilterType);
			WCMFilter filterQuery = oQueryFilter.getFilter(_methodContext);
			filter.mergeWith(filterQuery);
		}

		// 设置查询条件分类信息的条件
		WCMFilter filterWihtClassInfos = MetaDataCenterHelper
				.makeFilterWithClassInfos(_methodContext
						.getValue("ClassInfoIds"), _methodContext.getValue(
						"ContainsChildClassInfoIds", true));
		filter.mergeWith(filterWihtClassInfos);
	
				
		//获取总的文档个数
		MetaViewDatas oViewDatas = new MetaViewDatas(oView);
		// A first open with page size 1 is used to learn the number of matching records, which is
		// read from size().
		oViewDatas.setPageSize(1);
		oViewDatas.open(oChannels, filter);
		int nDataCount = oViewDatas.size();
		
		
		//获取选择列
		String sSelectFields = _methodContext.getValue("EXPORTFIELDS");
	
		//获取是否导出附件
		boolean bEptAppendix = _methodContext.getValue("EXPORTAPPENDIX", true);
		boolean bExportAsXml = _methodContext.getValue("fileType", 1) == 1;
		//判断导出多的文档数量量
		if(nDataCount > 500){
			MetaViewDataExporter4MuchData exporter = new MetaViewDataExporter4MuchData( nDataCount, bEptAppendix, bExportAsXml);
			String sPath = exporter.exportData(oChannels, oView, sSelectFields, filter);
			return sPath;
		}
		
		// 重新初始化并加载全部记录
		oViewDatas.clear();
		oViewDatas = new MetaViewDatas(oView);
		oViewDatas.setPageSize(nDataCount);
		oViewDatas.setLoadAllDatas(true);
		oViewDatas.open(oChannels, filter);
		
		// 遍历所有文档Id,获得title,content
		MetaViewData oViewData;
		// The loop runs backwards because entries are removed. Records whose document cannot be
		// found are dropped, and the others get DOCTITLE and DOCCONTENT, with null text passed
		// through showNull.
		for (int i = oViewDatas.size() - 1; i >= 0; i--) {
			oViewData = (MetaViewData) oViewDatas.getAt(i);
			if (oViewData == null) {
				oViewDatas.remove(oViewData, false);
				continue;
			}
			// 添加扩展字段
			Document document = (Document) Document.findById(oViewData
					.getDocumentId(), "DocTitle,DocContent");
			if (document == null) {
				oViewDatas.remove(oViewData, false);
				continue;
			}
			oViewData.getProperties().put("DOCTITLE",
					CMyString.showNull(document.getTitle()));
			oViewData.getProperties().put("DOCCONTENT",
					CMyString.showNull(document.getContent()));
		
		}
		
		
		MetaViewDataExporter exporter = new MetaViewDataExporter(oView);
		if (bExportAsXml) {
			return exporter.exportToZip(oViewDatas, sSelectFields,
					bEptAppendix);
		}
		return exporter.exportToExcelZip(oViewDatas, sSelectFields,
				bEptAppendix);
	}
	/**
	 * 复制文档
	 * 
	 * @param _fromChnlDoc
	 * @param _toChannel
	 * @param _reports
	 * @throws Throwable
	 */
	private void copy(ChnlDoc _fromChnlDoc, Channel _toChannel,
			Reports _reports, User _currUser) throws Throwable {
		if (_fromChnlDoc == null) {
			return;
		}
		int nSrcDocId = _fromChnlDoc.getDocId();
		MetaViewData metaViewData = MetaViewData.findById(nSrcDocId);
		MetaViewData newMetaViewData = (MetaViewData) metaViewData
				.cloneToNewObj();
		MetaView view = metaViewData.getMetaView();
		newMetaViewData.setMetaView(view);
		newMetaViewData.setProperty("channelId",
				_toChannel.getId());
		// 取出所有外部表字段
		if (view.isMultiTable()) {
			String sTableName = "WCMMetaRelation" + view.getId();// 关联表名称
			CMSObjDefaultImpl oRelationTablePO = new CMSObjDefaultImpl(
					sTableName, "MetaDataId");
			boolean bFind = oRelationTablePO.loadById(nSrcDocId, null);
			if (bFind) {// 若有则进行复制
				Enumeration enPropNames = oRelationTablePO.getProperties()
						.keys();
				while (enPropNames.hasMoreElements()) {
					String sPropName = (String) enPropNames.nextElement();
					if (!sPropName.startsWith(
							"WCMMetaTable".toUpperCase())) {
						continue;
					}
					// 复制当前字段
					newMetaViewData.setProperty(sPropName, oRelationTablePO
							.getProperty(sPropName));
				}
			}
			// 去除非主表的字段属性

			IMetaDataDefCacheMgr m_oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory
					.createObjectById("IMetaDataDefCacheMgr");
			// 获取所有的扩展字段
			HashMap hFields = m_oDataDefCacheMgr.getMetaViewFields(view.getId());
			Iterator iter = hFields.values().iterator();
			while (iter.hasNext()) {
				MetaViewField field = (MetaViewField) iter.next();
				if(field != null){
					if (!field.isFromMainTable()) {
						newMetaViewData.removeProperty(field.getName());
					}
				}
			}
		}
		newMetaViewData.save(_currUser);
		//按配置将新记录投入流转中
		Document newDoc = (Document) Document.findById(newMetaViewData.getId());
		if(newDoc != null){
			newDoc.setDocLevel(_fromChnlDoc.getDocLevleId());
			newDoc.save();
			boolean bDocumentInFlowOnCopy = "true".equalsIgnoreCase(ConfigServer
					.getServer().getSysConfigValue(
							"DOCUMENT_INFLOW_ONCOPY", "false"));
			User loginUser = getLoginUser();
			if(bDocumentInFlowOnCopy){
				WCMProcessServiceHelper.startDocumentInFlow(loginUser, newDoc, true);
			}
		}
		if (metaViewData.getId() != newMetaViewData.getId()) {
			m_oAppendixMgr.copyAppendixes(
					(Document) Document.findById(metaViewData.getId()),
					(Document) Document.findById(newMetaViewData.getId()));

		}

		_reports
				.addSucessedReport(I18NMessage
						.get(MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label26",
								"\u6210\u529f\u590d\u5236\u8bb0\u5f55[")
						+ (metaViewData.getTitle())
						+ I18NMessage.get(MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label27",
								"]\u5230\u680f\u76ee[")
						+ (_toChannel.getDispDesc()) + "]\uff01");
	}

	/**
	 * 复制引用的文档
	 * 
	 * @param _fromChnlDoc
	 * @param _toChannel
	 * @param _reports
	 * @throws Throwable
	 */
	private void copyQuote(ChnlDoc _fromChnlDoc, Channel _toChannel,
			Reports _reports) throws Throwable {
		Channel fromChannel = _fromChnlDoc.getChannel();
		if (fromChannel == null) {
			_reports
					.addFailedReport(I18NMessage
							.get(MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label28",
									"\u590d\u5236\u5931\u8d25:\u6587\u6863\u7684\u680f\u76ee[Id=")
							+ _fromChnlDoc.getChannelId()
							+ I18NMessage
									.get(
											MetaDataCenterServiceProvider.class,
											"MetaDataCenterServiceProvider.label29",
											"]\u4e0d\u5b58\u5728!"), null);
			return;
		}

		Document fromDocument = (Document) _fromChnlDoc.getDocument();
		if (fromDocument == null) {
			_reports
					.addFailedReport(I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label30",
									"\u590d\u5236\u5931\u8d25:\u6587\u6863[Id=")
							+ _fromChnlDoc.getDocId()
							+ I18NMessage
									.get(
											MetaDataCenterServiceProvider.class,
											"MetaDataCenterServiceProvider.label29",
											"]\u4e0d\u5b58\u5728!"), null);
			return;
		}
		DocumentMgr oDocumentMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
		Document newDoc = (Document) oDocumentMgr.copyDocument(fromDocument,
				fromChannel, _toChannel);

		// 检测是否已存在引用关系
		if (newDoc == null) {
			_reports.addFailedReport(fromDocument
					+ I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label31", "\u5728")
					+ _toChannel
					+ I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label32",
									"\u4e0b\u5df2\u5b58\u5728\u5f15\u7528\u5173\u7cfb!"), null);
			return;
		}
		if (newDoc.getId() != fromDocument.getId()) {// 若不是同一个文档,则复制附件
			m_oAppendixMgr.copyAppendixes(fromDocument, newDoc);
		}
		_reports.addSucessedReport(I18NMessage.get(
				MetaDataCenterServiceProvider.class,
				"MetaDataCenterServiceProvider.label26", "\u6210\u529f\u590d\u5236\u8bb0\u5f55[")
				+ (newDoc.getTitle())
				+ I18NMessage.get(MetaDataCenterServiceProvider.class,
						"MetaDataCenterServiceProvider.label27", "]\u5230\u680f\u76ee[")
				+ (_toChannel.getDispDesc()) + "]\uff01");
	}

	/**
	 * 校验权限，若没有权限则抛出异常
	 * 
	 * @param _loginUser
	 * @param _oMetaViewData
	 * @param _nRightIndex
	 * @param sDesc
	 * @throws WCMException
	 */
	private void validateRight(User _loginUser, MetaViewData _oMetaViewData,
			int _nRightIndex, String sDesc) throws WCMException {
		// Administrators and the record's creator pass. For anyone else, the channel comes from
		// the record's channel id, or from its ChannelId property when that id is not positive,
		// and it must grant _nRightIndex. findChannelById throws if no channel is found.
		if (_loginUser.isAdministrator()
				|| _loginUser.getName().equalsIgnoreCase(
						_oMetaViewData.getCrUserName())) {
			return;
		}
		int nChannelId = _oMetaViewData.getChannelId();
		if(nChannelId<=0){
			nChannelId = _oMetaViewData.getPropertyAsInt(
					"ChannelId", 0);
		}
		Channel channel = findChannelById(nChannelId);
		if (!AuthServer.hasRight(_loginUser, channel, _nRightIndex)) {
			throw new WCMException(
					1002,
					I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label33", "\u60a8\u6ca1\u6709\u6743\u9650\u6267\u884c")
							+ sDesc
							+ "[ID="
							+ (_oMetaViewData.getId())
							+ I18NMessage.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label34",
									"]\u7684\u64cd\u4f5c\uff01"));
		}
	}

	/**
	 * 获取当前登录用户
	 * 
	 * @return
	 */
	private User getLoginUser() {
		User loginUser = ContextHelper.getLoginUser();
		return loginUser;
	}

	/**
	 * 通过编号查找栏目
	 * 
	 * @param _nObjectId
	 * @return
	 * @throws WCMException
	 */
	private Channel findChannelById(int _nObjectId) throws WCMException {
		// A missing channel becomes WCMException 200006 carrying the id, so callers never receive
		// null.
		Channel channel = (Channel) Channel.findById(_nObjectId);
		if (channel == null) {
			throw new WCMException(
					200006,
					I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label35",
							"\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u680f\u76ee[ID=")
							+ _nObjectId + "]\uff01");
		}
		return channel;
	}

	/**
	 * 通过编号查找视图
	 * 
	 * @param _nViewId
	 * @return
	 * @throws WCMException
	 */
	private MetaView findViewById(int _nViewId) throws WCMException {
		// A missing view becomes a WCMException carrying the id, so callers never receive null.
		MetaView view = (MetaView) MetaView.findById(_nViewId);
		if (view == null) {
			throw new WCMException(
					I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label36",
							"\u6307\u5b9a\u7684\u89c6\u56fe\u4e0d\u5b58\u5728\uff01[Id=")
							+ _nViewId + "]");
		}
		return view;
	}

	/**
	 * 通过栏目查找视图
	 * 
	 * @param _channel
	 * @return
	 * @throws WCMException
	 */
	private MetaView findViewByChannel(Channel _channel) throws WCMException {
		// The view mapped to the channel is returned; a channel without one raises a WCMException
		// that includes the channel.
		MetaView view = (MetaView) m_oMetaViewEmployerMgr
				.getViewOfEmployer(_channel);
		if (view == null) {
			throw new WCMException(
					I18NMessage.get(
							MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label37",
							"\u6307\u5b9a\u680f\u76ee\u6ca1\u6709\u914d\u7f6e\u89c6\u56fe\uff01[\u680f\u76ee\u4fe1\u606f=") + _channel + "]");
		}
		return view;
	}

	/**
	 * 将请求参数设置为记录属性
	 * 
	 * @param _methodContext
	 * @param _oViewData
	 * @return
	 * @throws WCMException
	 */
	private static MetaViewData setViewDataProperties(
			MethodContext _methodContext, MetaViewData _oViewData)
			throws WCMException {
		// Copies every context parameter onto the record. Strings are trimmed, a string array
		// gives its first element trimmed or null when empty, and any other value is stored as it
		// is. Example: Title mapped to [' A ', 'B'] sets Title to 'A'.
		Map mapParams = _methodContext.getParams();
		Iterator params = mapParams.keySet().iterator();
		while (params.hasNext()) {
			String sParamName = (String) params.next();
			Object value = mapParams.get(sParamName);
			if (value instanceof String) {
				_oViewData.setProperty(sParamName, value.toString().trim());
			} else if (value instanceof String[]) {
				String[] pValues = (String[]) (String[]) value;
				_oViewData.setProperty(sParamName,
						(pValues == null || pValues.length == 0) ? null
								: pValues[0].trim());
			} else {
				_oViewData.setProperty(sParamName, value);
			}

		}
		return _oViewData;
	}

	/**
	 * 移动数据
	 */
	public void moveViewDatas(MethodContext _methodContext) throws Throwable {
		// Records without right 32 are dropped from the batch instead of failing it. If none
		// remain, a WCMException is thrown. The rest are moved from the srcClassInfoIds nodes to
		// destClassInfoId, and a destClassInfoId of 0 passes a null destination.
		User loginUser = getLoginUser();
		// 需要移动的数据ID列表
		String sObjectIds = _methodContext.getValue("objectIds");
		MetaViewDatas oViewDatas = MetaViewDatas.findByIds(sObjectIds);
		for (int i = oViewDatas.size() - 1; i >= 0; i--) {
			MetaViewData oViewData = (MetaViewData) oViewDatas
					.getAt(i);
			if (oViewData == null) {
				continue;
			}
			try {
				validateRight(loginUser, oViewData, 32,
						I18NMessage
								.get(MetaDataCenterServiceProvider.class,
										"MetaDataCenterServiceProvider.label38",
										"\u79fb\u52a8\u8bb0\u5f55"));
			} catch (WCMException e) {
				// 异常说明没有编辑权利，则从oViewDatas删除
				oViewDatas.remove(oViewData, false);
				continue;
			}
		}
		if (oViewDatas.size() <= 0) {// 过滤后没有权限可以操作则抛出异常
			throw new WCMException(
					I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label39",
									"\u4f60\u6ca1\u6709\u6743\u9650\u6267\u884c\u8f6c\u6362\u8bb0\u5f55\u7684\u5206\u7c7b\u6cd5\u64cd\u4f5c"));
		}

		// 源分类法信息ID列表
		String sSrcClassInfoIds = _methodContext.getValue("srcClassInfoIds");
		ClassInfos oSrcClassInfos = ClassInfos.findByIds(loginUser,
				sSrcClassInfoIds);

		// 目标分类法信息
		ClassInfo oDestClassInfo = null;
		int nDestClassInfoId = _methodContext.getValue("destClassInfoId", 0);
		if (nDestClassInfoId != 0) {
			oDestClassInfo = ClassInfo.findById(nDestClassInfoId);
		}
		// 调用后台管理器的方法
		m_oClassInfoViewMgr.moveViewDatasByClassInfos(oViewDatas,
				oSrcClassInfos, oDestClassInfo, loginUser);
	}

	/**
	 * 复制数据
	 */
	public void copyViewDatas(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		// Only administrators may run this, and no right is checked per record after that.
		if (!loginUser.isAdministrator()) {
			throw new WCMException(
					I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label40",
									"\u975e\u7ba1\u7406\u5458\u6ca1\u6709\u6743\u9650\u6267\u884c\u8f6c\u6362\u8bb0\u5f55\u7684\u5206\u7c7b\u6cd5\u64cd\u4f5c"));
		}
		// 需要复制的数据ID列表
		String sObjectIds = _methodContext.getValue("objectIds");
		MetaViewDatas oViewDatas = MetaViewDatas.findByIds(sObjectIds);
		// 目标分类法信息ID列表
		String sDestClassInfoIds = _methodContext.getValue("destClassInfoIds");
		ClassInfos oDestClassInfos = ClassInfos.findByIds(loginUser,
				sDestClassInfoIds);
		// 调用后台管理器的方法
		m_oClassInfoViewMgr.copyViewDatasByClassInfos(oViewDatas,
				oDestClassInfos, loginUser);
	}

	public void modifyViewDatas(MethodContext _methodContext)
			throws WCMException {
		// Sets one column to FieldValue in the view's true table, limited by the where of the
		// context's extra filter; with no extra where the update has no where clause. FieldName,
		// FieldValue and a positive VIEWID are required, and the user needs right 32 on every
		// channel that uses the view.
		String sFieldName = _methodContext.getValue("FieldName");
		String sFieldValue = _methodContext.getValue("FieldValue");
		int nViewId = _methodContext.getValue("VIEWID", 0);
		if (CMyString.isEmpty(sFieldName)) {
			throw new WCMException(
					10,
					I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label41",
							"\u53c2\u6570FieldName\u6ca1\u6709\u6307\u5b9a\u3002"));
		}

		// 字段名直接拼入SQL, 只允许合法的字段名字符
		if (!sFieldName.matches("[\\p{L}\\p{N}_.]+")) {
			throw new WCMException(10, "\u53c2\u6570FieldName\u65e0\u6548\u3002");
		}

		if (CMyString.isEmpty(sFieldValue)) {
			throw new WCMException(
					10,
					I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label42",
							"\u53c2\u6570FieldValue\u6ca1\u6709\u6307\u5b9a\u3002"));
		}

		if (nViewId <= 0) {
			throw new WCMException(
					10,
					I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label43",
							"\u53c2\u6570VIEWID\u6ca1\u6709\u6307\u5b9a\u6216\u6307\u5b9a\u65e0\u6548\u3002"));
		}

		MetaView oMetaView = MetaView
				.findById(nViewId);
		if (oMetaView == null) {
			throw new WCMException(
					200006,
					I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label44",
							"\u6ca1\u6709\u627e\u5230 Id=")
							+ nViewId
							+ I18NMessage.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label45",
									" \u7684\u8d44\u6e90\u7ed3\u6784\u5bf9\u8c61"));
		}

		// 批量修改涉及视图下各栏目的记录，须在每个栏目下都有修改记录的权限
		User loginUser = getLoginUser();
		Channels oChannels = m_oMetaViewEmployerMgr.getEmployers(oMetaView, null);
		for (int i = 0; i < oChannels.size(); i++) {
			Channel channel = (Channel) oChannels.getAt(i);
			if (channel != null && !AuthServer.hasRight(loginUser, channel, 32)) {
				throw new WCMException(
						1002,
						I18NMessage.get(MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label1", "\u6ca1\u6709\u6743\u9650\u5728\u5f53\u524d\u680f\u76ee[")
								+ channel.getName()
								+ "][ID="
								+ channel.getId()
								+ I18NMessage.get(
										MetaDataCenterServiceProvider.class,
										"MetaDataCenterServiceProvider.label5",
										"]\u4e0b\u4fee\u6539\u8bb0\u5f55\uff01"));
			}
		}

		DBManager dbmanager = DBManager.getDBManager();
		String sMetaTable = oMetaView.getTrueTableName();
		WCMFilter oFilter = _methodContext.getExtraWCMFilter();
		String sExtraWhere = oFilter.getWhere();
		// Only the value is bound. Example: FieldName Status on table T with extra where
		// 'MetaDataId in (1,2)' gives 'update T set Status=? where MetaDataId in (1,2)'.
		String strSQL = "update " + sMetaTable + " set " + sFieldName
				+ "=?" + (CMyString.isEmpty(sExtraWhere) ? "" : " where " + sExtraWhere);
		Object[] parameters = { sFieldValue };
		dbmanager.sqlExecuteUpdate(new String[] { strSQL }, parameters);
	}

	public MetaViewDatas queryViewDatasByClassinfos(MethodContext _methodContext)
			throws WCMException {
		return null;
	}

	public Map queryRelatingViewDatas(MethodContext _methodContext)
			throws WCMException {
		// Finds a field of the relating view with type 14 whose relation view is RelatedViewId,
		// taking the first if several match. It then loads the records of that view whose comma
		// list in the field contains RelatedDocId. Returns an empty map when no field matches, and
		// otherwise the RelationField and MetaViewDatas entries.
		int nRelatingViewId = _methodContext.getValue("RelatingViewId", 0);
		int nRelatedViewId = _methodContext.getValue("RelatedViewId", 0);
		int nRelatedDocId = _methodContext.getValue("RelatedDocId", 0);

		// 获得需要关联的视图
		MetaView oRelationView = (MetaView) MetaView
				.findById(nRelatingViewId);
		if (oRelationView == null) {
			throw new WCMException(CMyString.format(I18NMessage.get(
					MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label50",
					"\u6ca1\u6709\u627e\u5230ID\u4e3a\u3010{0}\u3011\u7684\u89c6\u56fe\uff01"), new int[] { nRelatingViewId }));

		}

		Map result = new HashMap();
		// 获取需要关联的视图字段
		WCMFilter fieldFilter = new WCMFilter("",
				"VIEWID=? AND FIELDTYPE=? AND RELATIONVIEWID=?", "");
		fieldFilter.addSearchValues(nRelatingViewId);
		fieldFilter.addSearchValues(14);
		fieldFilter.addSearchValues(nRelatedViewId);
		MetaViewFields fields = MetaViewFields
				.openWCMObjs(null, fieldFilter);
		if (fields.size() == 0) {
			return result;
		}
		MetaViewField relationField = (MetaViewField) fields.getAt(0);
		String sDBFieldName = relationField.getName();

		// 获取所有关联视图的数据
		WCMFilter datasFilter = new WCMFilter("", "", "");
		// Wrapping the column in commas makes the like test match whole ids only. Example: a
		// stored '3,12' becomes ',3,12,'. RelatedDocId 2 tests like '%,2,%' and fails, while 12
		// matches.
		String sDataWhere = DBManager.getDBManager().getDBType()
				.sqlConcatStr("','", sDBFieldName, "','")
				+ " like '%," + nRelatedDocId + ",%'";
		datasFilter.setWhere(sDataWhere);
		String sTrueTableName = oRelationView.getTrueTableName();
		MetaViewDatas metaviewDatas = MetaViewDatas.openWCMObjs(
				sTrueTableName, datasFilter);

		result.put("RelationField", relationField);
		result.put("MetaViewDatas", metaviewDatas);
		return result;
	}

	public void saveRelatingViewDatas(MethodContext _methodContext)
			throws WCMException {
		// Makes the relating records that point at RelatedDocId match the RelatingDocIds list.
		// Current referrers are loaded; listed ones are kept, listed records not yet referring get
		// the id added, and unlisted referrers have it removed. Records without edit right 32 are
		// left unchanged.
		User loginUser = getLoginUser();
		// 获取参数信息
		int nRelatedDocId = _methodContext.getValue("RelatedDocId", 0);
		String sRelatingDocIds = _methodContext.getValue("RelatingDocIds");
		int nRelatingViewId = _methodContext.getValue("RelatingViewId", 0);
		String sRelatingFieldName = _methodContext.getValue("RelatingFieldName");

		// 检查视图信息
		MetaView oRelatingView = (MetaView) MetaView
				.findById(nRelatingViewId);
		if (oRelatingView == null) {
			throw new WCMException(CMyString.format(I18NMessage.get(
					MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label50",
					"\u6ca1\u6709\u627e\u5230ID\u4e3a\u3010{0}\u3011\u7684\u89c6\u56fe\uff01"), new int[] { nRelatingViewId }));
		}

		if (CMyString.isEmpty(sRelatingFieldName)) {
			throw new WCMException(
					I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label51",
									"\u5173\u8054\u7684\u89c6\u56fe\u5b57\u6bb5\u53c2\u6570RelatingFieldName\u6ca1\u6709\u4f20\u5165\uff01"));
		}

		// 检查字段信息
		String sTrueTableName = oRelatingView.getTrueTableName();
		// getFieldInfo confirms that RelatingFieldName is a column of the view's true table before
		// the name is used in the where text.
		FieldInfo fieldInfo = DBManager.getDBManager().getFieldInfo(sTrueTableName,
				sRelatingFieldName);
		if (fieldInfo == null) {
			throw new WCMException(CMyString.format(I18NMessage.get(
					MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label52",
					"\u5b57\u6bb5\u540d\u3010{0}\u3011\u4e0d\u662f\u89c6\u56fe\u3010{1}\u3011\u4e2d\u7684\u6709\u6548\u5b57\u6bb5\uff01"), new String[] {
					sRelatingFieldName, oRelatingView.getName() }));
		}

		// 获取所有关联视图的数据
		WCMFilter datasFilter = new WCMFilter("", "", "");
		String sDataWhere = DBManager.getDBManager().getDBType()
				.sqlConcatStr("','", sRelatingFieldName, "','")
				+ " like '%," + nRelatedDocId + ",%'";
		datasFilter.setWhere(sDataWhere);
		MetaViewDatas metaviewDatas = MetaViewDatas.openWCMObjs(
				sTrueTableName, datasFilter);

		// 遍历保存的数据
		int[] nRelationDocIds = CMyString.splitToInt(sRelatingDocIds, ",");
		for (int i = 0; i < nRelationDocIds.length; i++) {
			int nRelationDocId = nRelationDocIds[i];

			// 检查重复的记录
			boolean bExist = false;
			for (int j = metaviewDatas.size() - 1; j >= 0; j--) {
				MetaViewData metaviewData = (MetaViewData) metaviewDatas
						.getAt(j);
				if (metaviewData == null) {
					continue;
				}
				try {
					validateRight(loginUser, metaviewData, 32,
							I18NMessage
									.get(MetaDataCenterServiceProvider.class,
											"MetaDataCenterServiceProvider.label53",
											"\u4fee\u6539\u8bb0\u5f55"));
				} catch (WCMException e) {
					// 没有编辑权限则跳过
					continue;
				}
				int nDocId = metaviewData.getId();
				// A match is taken out of metaviewDatas so the final loop does not unlink it, and
				// the inner search stops at the first match.
				if (nRelationDocId == nDocId) {
					bExist = true;

					// 针对原有的关联数据，只走一次循环，之后可做删除处理
					metaviewDatas.remove(metaviewData, false);
					metaviewDatas.setRecCount(metaviewDatas.size()-1);
					break;
				}
			}

			// 添加新数据
			if (!bExist) {
				MetaViewData targetViewData = MetaViewData
						.findById(nRelationDocId);
				if (targetViewData != null) {
					try {
						validateRight(loginUser, targetViewData, 32,
								I18NMessage
										.get(MetaDataCenterServiceProvider.class,
												"MetaDataCenterServiceProvider.label53",
												"\u4fee\u6539\u8bb0\u5f55"));
					} catch (WCMException e) {
						// 没有编辑权限则跳过
						continue;
					}
					targetViewData.setMetaView(oRelatingView);
					saveMetaViewDataRelation(nRelatedDocId, targetViewData,
							sRelatingFieldName);
				}
			}
		}

		// 删除取消关联关系数据
		for (int i = 0, size = metaviewDatas.size(); i < size; i++) {
			MetaViewData viewData = (MetaViewData) metaviewDatas.getAt(i);
			if (viewData == null) {
				continue;
			}
			try {
				validateRight(loginUser, viewData, 32,
						I18NMessage.get(MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label53",
								"\u4fee\u6539\u8bb0\u5f55"));
			} catch (WCMException e) {
				// 没有编辑权限则跳过
				continue;
			}
			viewData.setMetaView(oRelatingView);
			removeMetaViewDataRelation(nRelatedDocId, viewData,
					sRelatingFieldName);
		}
	}

	/**
	 * 取消关联关系
	 * 
	 * @param _nRelatedDocId
	 * @param _metaViewData
	 * @param _sRelatingFieldName
	 * @throws WCMException
	 */
	private void removeMetaViewDataRelation(int _nRelatedDocId,
			MetaViewData _metaViewData, String _sRelatingFieldName)
			throws WCMException {
		// Rebuilds the comma list without the first occurrence of _nRelatedDocId. An empty list,
		// or one without the id, is left unchanged and not updated. Example: '4,7,9' removing 7
		// appends '4,' before the match, stops, then the tail loop adds '9', giving '4,9'.
		String sCurrValue = _metaViewData
				.getPropertyAsString(_sRelatingFieldName);
		if (CMyString.isEmpty(sCurrValue)) {// 没有记录
			return;
		}
		int[] currRelatedIds = CMyString.splitToInt(sCurrValue, ",");
		int nRemoveTagetIndex = 0;
		boolean bFind = false;
		StringBuffer sTargetValue = new StringBuffer();
		for (int i = 0; i < currRelatedIds.length; i++) {
			if (_nRelatedDocId==currRelatedIds[i]) {// 相等则跳过
				bFind = true;
				nRemoveTagetIndex = i;
				break;
			}
			sTargetValue.append(currRelatedIds[i]+",");
		}
		if (!bFind) {// 没有找到
			return;
		}
		// 向后移动记录
		for (int i = nRemoveTagetIndex + 1; i < currRelatedIds.length; i++) {
			if(i<currRelatedIds.length-1){
				sTargetValue.append(currRelatedIds[i]+",");
			}else{
				sTargetValue.append(currRelatedIds[i]);
			}
		}
		_metaViewData.setProperty(_sRelatingFieldName, sTargetValue.toString());
		_metaViewData.update(getLoginUser());
	}

	/**
	 * 保存关联关系
	 * 
	 * @param _nRelatedDocId
	 * @param _metaViewData
	 * @param _sRelatingFieldName
	 * @throws WCMException
	 */
	private void saveMetaViewDataRelation(int _nRelatedDocId,
			MetaViewData _metaViewData, String _sRelatingFieldName)
			throws WCMException {
		// Appends _nRelatedDocId to the field's comma list unless it is already present; an empty
		// field becomes the id alone. Example: '4,9' plus 7 gives '4,9,7', while '4,7' plus 7
		// returns without an update.
		String sCurrValue = _metaViewData
				.getPropertyAsString(_sRelatingFieldName);
		String sNewValue = "";
		if (!CMyString.isEmpty(sCurrValue)) {// 若不为空
			boolean bHasExist = false;
			int[] relatedIds = CMyString.splitToInt(sCurrValue, ",");
			for (int i = 0; i < relatedIds.length; i++) {
				int docId = relatedIds[i];
				if (_nRelatedDocId == docId) {// 相等则说明已存在记录,不用重复添加
					bHasExist = true;
					break;
				}
			}
			if (bHasExist) {// 已存在不用添加
				return;
			}
			sNewValue = sCurrValue + "," + _nRelatedDocId;
		} else {// 若没有有记录
			sNewValue = _nRelatedDocId + "";
		}
		_metaViewData.setPropertyWithString(_sRelatingFieldName, sNewValue);
		_metaViewData.update(getLoginUser());
	}
/**
 * 处理文档密级
 * @param _filter
 * @param _sbWhere
 * @throws WCMException
 */
	private void makeDocLevelWhere(WCMFilter _filter, StringBuffer _sbWhere)
			throws WCMException {
		// Appends ' and (level test or DOCLEVEL is null or DOCLEVEL=0 or CrUser=?)' to _sbWhere
		// and adds the bind values to _filter in placeholder order. Example: a user at level 5
		// with lower levels 3 and 4 gets 'DOCLEVEL in( ?, ?, ?)' bound to 3, 4 and 5, then the
		// user name. With no lower levels the test is 'DOCLEVEL=?'.
		User currUser = getLoginUser();
		// 当前用户的密级
		DocLevel docLevel = currUser.getDocLevel();
		int nDocLevelId = docLevel.getId();
		// 取出当前用户密级及下层密级
		DocLevelMgr docLevelMgr = new DocLevelMgr();
		DocLevels docLevels = docLevelMgr.queryLowerDocLevels(currUser,
				docLevel);
		// 组织条件
		_sbWhere.append(" and (");
		// 添加密级条件
		if (docLevels.isEmpty()) {// 没有下级
			_sbWhere.append("WCMChnlDoc.DOCLEVEL=?");
			_filter.addSearchValues(nDocLevelId);
		} else {// 有下级
			_sbWhere.append("WCMChnlDoc.DOCLEVEL in(");
			for (int i = 0, size = docLevels.size(); i < size; i++) {
				DocLevel currLevel = (DocLevel) docLevels
						.getAt(i);
				if (currLevel == null) {
					continue;
				}
				_sbWhere.append(" ?,");
				_filter.addSearchValues(currLevel.getId());
			}
			_sbWhere.append(" ?)");
			_filter.addSearchValues(nDocLevelId);
		}
		// 以下三种情况放行：未设密级、密级为0、当前用户创建
		_sbWhere.append(" or WCMChnlDoc.DOCLEVEL is null");
		_sbWhere.append(" or WCMChnlDoc.DOCLEVEL=0");
		_sbWhere.append(" or WCMChnlDoc.CrUser=?");
		_filter.addSearchValues(currUser.getName());
		_sbWhere.append(")");
	}
	/**
	 * 预览记录
	 * @param _methodContext
	 * @throws Throwable
	 */
	public String preview(MethodContext _methodContext) throws Throwable {
		// Prepares the record the same way as saveMetaViewData but never saves it. A new record
		// gets a negated user id, the user as creator and the current time as CRTIME. A stored
		// record needs right 32 and still goes through validCanEditAndLock. The request values are
		// then applied and the record is previewed inside its channel.
		User loginUser = getLoginUser();
		Channel channel = null;
		MetaView view = null;
		MetaViewData oMetaViewData = null;
		int nObjectId = _methodContext.getObjectId();
		if (nObjectId == 0) {
			channel = findChannelById(_methodContext.getValue(
					"ChannelId", 0));
			if (!AuthServer.hasRight(loginUser, channel, 31)) {// 校验新建记录的权限
				throw new WCMException(
						1002,
						I18NMessage.get(MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label1", "\u6ca1\u6709\u6743\u9650\u5728\u5f53\u524d\u680f\u76ee[")
								+ channel.getName()
								+ "][ID="
								+ channel.getId()
								+ I18NMessage.get(
										MetaDataCenterServiceProvider.class,
										"MetaDataCenterServiceProvider.label2",
										"]\u4e0b\u65b0\u5efa\u8bb0\u5f55\uff01"));
			}
			view = findViewByChannel(channel);
			oMetaViewData = new MetaViewData(view);
			// Example: user 12 previews a new record under id -12.
			oMetaViewData.setId(-loginUser.getId());
			oMetaViewData.setCrUser(loginUser);
			oMetaViewData.setProperty("CRTIME", CMyDateTime.now());
		} else {
			oMetaViewData = MetaViewData.findById(nObjectId);
			if (oMetaViewData == null) {
				throw new WCMException(
						200006,
						I18NMessage
								.get(MetaDataCenterServiceProvider.class,
										"MetaDataCenterServiceProvider.label3",
										"\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u5728\u6307\u5b9a\u89c6\u56fe\u4e0b\u63d0\u4ea4\u7684\u6570\u636e\uff01[Id=")
								+ nObjectId + "]");
			}
			channel = oMetaViewData.getChannel();
			_methodContext.setValue("channelId", channel.getId());//设置channelid
			Document document = (Document) oMetaViewData.getDocument();
			if (!DocumentAuthServer.hasRight(loginUser, channel,
					document, 32)) {// 校验修改记录的权限
				throw new WCMException(
						1002,
						I18NMessage.get(MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label1", "\u6ca1\u6709\u6743\u9650\u5728\u5f53\u524d\u680f\u76ee[")
								+ channel.getName()
								+ "][ID="
								+ channel.getId()
								+ I18NMessage.get(
										MetaDataCenterServiceProvider.class,
										"MetaDataCenterServiceProvider.label5",
										"]\u4e0b\u4fee\u6539\u8bb0\u5f55\uff01"));
			}
			view = oMetaViewData.getMetaView();
			oMetaViewData.validCanEditAndLock(loginUser);
		}
		oMetaViewData = setViewDataProperties(_methodContext, oMetaViewData);
		String[] warningHolder = new String[1];
		String sPreviewUrl = null;
		IPublishContent content = (IPublishContent) PublishElementFactory
				.makeElementFrom(oMetaViewData);
		IPublishFolder folder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(channel);
		content.setFolder(folder);
		// 预览时传入当前记录
		Map paramMap = new HashMap();
		// The unsaved record is passed to the preview under the key o_MetaViewData, alongside the
		// content whose folder is the record's channel.
		paramMap.put("o_MetaViewData", oMetaViewData);
		sPreviewUrl = PublishServer.getInstance().previewContent(content,
				warningHolder, null, paramMap);
		// The URL is placed in a one-element array for signing with the key file, and urls[0]
		// after the call is returned inside a CDATA result element.
		String[] urls = { sPreviewUrl };
		PreviewURLSign.getUniqueSignedStrs(urls,
				KEY_PRIVATE_PREVIEW_ACCESS);
		 return "<result><![CDATA[" + urls[0] + "]]></result>";
	}
	/**
	 * 验证某视图中指定字段的值是否唯一
	 * @param _methodContext
	 * @throws Throwable
	 */
	public boolean isValidOnlyField(MethodContext _methodContext)throws Throwable{
		// Counts the rows of the view's table that have the same value in FieldName, excluding the
		// row whose MetaDataId is ObjectId, and returns false when any exist. Example: ObjectId 8
		// and value 'A' pass if only row 8 holds 'A'.
		String sFieldName = _methodContext.getValue("FieldName");
		String sFieldValue = _methodContext.getValue("FieldValue");
		int nViewId = _methodContext.getValue("ViewId", 0);
		int nObjectId = _methodContext.getValue("ObjectId", 0);
		// Only the empty string returns early; a null FieldValue goes on to the query.
		if("".equalsIgnoreCase(sFieldValue)){
			return true;
		}
		MetaView view = (MetaView) MetaView
		.findById(nViewId);
		if (view == null) {
			throw new WCMException(
					200006,
					I18NMessage
							.get(MetaDataDefServiceProvider.class,
									"MetaDataDefServiceProvider.label18",
									"\u6307\u5b9a\u7684\u89c6\u56fe\u4e0d\u5b58\u5728\uff01[Id=") + nViewId + "]");

		}
		// 字段名直接拼入SQL, 只允许合法的字段名字符
		if (sFieldName != null && !sFieldName.matches("[\\p{L}\\p{N}_.]+")) {
			throw new WCMException(10, "\u53c2\u6570FieldName\u65e0\u6548\u3002");
		}
		//得到视图数据对象
		MetaViewData oMetaViewData = new MetaViewData(view);
		String sWhere = sFieldName + "=? and MetaDataId <>?";
		String sSelect = oMetaViewData.getDbTableName()+".MetaDataId" ;
		WCMFilter filter = new WCMFilter(
				oMetaViewData.getDbTableName(), sWhere,"", sSelect);
		// The indexed calls bind the value to the first placeholder and the object id to the
		// second, matching their order in sWhere.
		filter.addSearchValues(0, sFieldValue);
		filter.addSearchValues(1, nObjectId);
		logger.debug("[\u6821\u9a8c\u5b57\u6bb5\u552f\u4e00\u6027\u7684\u6267\u884cSQL: ]"+filter);
		// 取得dbmanager
		DBManager currDBManager = DBManager.getDBManager();
		// A missing or stopped database manager raises WCMException with code 10 before the count
		// query runs.
		if (currDBManager == null) {
			throw new WCMException(10,
					I18NMessage.get(
							MetaViewData.class,
							"MetaViewData.label21",
							"DBManaer\u914d\u7f6e\u4e0d\u6b63\u786e\uff01"));
		}
		if (!currDBManager.isStarted()) {
			throw new WCMException(
					10,
					I18NMessage.get(MetaViewData.class,
							"MetaViewData.label22", "DBManaer\u6ca1\u6709\u542f\u52a8\uff01"));
		}
		int nCount = currDBManager.sqlExecuteIntQuery(filter);
		if(nCount > 0){
			return false;
		}else{
			return true;
		}
	}
}
