/*
 * Serves metadata view records, meaning a view's data rows tied to channel documents, through
 * service methods. These cover saving form input, importing, paged and filtered queries, loading
 * one record, deleting, copying, exporting, moving or copying between classification classes, bulk
 * column updates, comma-list relation fields, previews and uniqueness checks. Public methods read
 * their arguments from a MethodContext and take the operator from the login context, and most
 * check channel rights through AuthServer or DocumentAuthServer first. The query helpers append
 * SQL fragments to a StringBuffer while adding positional values to a WCMFilter, so fragment order
 * and value order must stay in step.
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
import com.calbedor.wcm.publish.PreviewURLSign;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.ServiceInvocationException;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.sql.Types;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds no per-request state: apart from the logger, its only fields are the managers resolved in
 * the constructor, and every public method works from its MethodContext argument.
 */
public class MetaDataCenterServiceProvider implements ISelfDefinedServiceProvider {
	private Logger logger = Logger.getLogger(MetaDataCenterServiceProvider.class);
	/**
	 * 预览地址签名所用的密钥文件路径
	 */
	public static final String KEY_PRIVATE_PREVIEW_ACCESS = ConfigConstants.DIR_APPROOT
			+ "private_platform_log.key";
	/**
	 * Links views and channels: getEmployers lists the channels that use a view and
	 * getViewOfEmployer gives a channel's view; findViewByChannel, the queries and modifyViewDatas
	 * depend on it.
	 */
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;
	/**
	 * Gives a view's fields for a user under a filter condition; getQueryFilter asks only for
	 * fields in the outline or marked searchable.
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr = null;
	// 分类法相关辅助类
	private IClassInfoViewMgr m_oClassInfoViewMgr = null;
	/**
	 * Copies appendixes from a source document to a newly created copy in the two private copy
	 * helpers.
	 */
	private AppendixMgr m_oAppendixMgr = null;
	/**
	 * Looks up one view field by view id and field name, as the no-view query helpers need when
	 * they only have names from the request.
	 */
	private IMetaDataDefCacheMgr m_oMetaDataDefCacheMgr = null;
	/**
	 * EXISTS clause that keeps only WCMChnlDoc rows whose channel is an employer of the view bound
	 * to its single placeholder.
	 */
	private static final String SQL_QUERY_CHANNELS = "exists(select 1 from XWCMMetaViewEmployer where XWCMMetaViewEmployer.ViewId=? and XWCMMetaViewEmployer.ChannelId=WCMChnlDoc.ChnlId)";

	/**
	 * Resolves each manager field once per provider instance through DreamFactory by its id
	 * string.
	 */
	public MetaDataCenterServiceProvider() {
		m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory
				.createObjectById("IMetaDataDefMgr");
		m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
				.createObjectById("IMetaViewEmployerMgr");
		// 初始化分类法管理器
		m_oClassInfoViewMgr = (IClassInfoViewMgr) DreamFactory
				.createObjectById("IClassInfoViewMgr");
		
		m_oAppendixMgr = (AppendixMgr) DreamFactory
				.createObjectById("AppendixMgr");
		m_oMetaDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");
	}

	/**
	 * 保存页面表单提交的数据
	 * 
	 * @param context
	 *            上下文，不能为null，必须包含有效的操作人员信息(Name)
	 * @return MetaViewData 新建或修改后的视图数据对象
	 * @throws WCMException
	 */
	public MetaViewData saveMetaViewData(MethodContext context)
			throws Throwable {
		// Object id 0 creates a record in the view of ChannelId; otherwise the existing record is
		// loaded, its rights checked and it is locked. All request parameters are then copied onto
		// it, its fields converted, and it is saved; a draft may be promoted, and the document is
		// finally started in workflow.
		User user = this.getLoginUser();
		MetaViewData oMetaViewData = null;
		MetaView oMetaView = null;
		Channel oChannel = null;
		int docId = context.getObjectId();
		// 判断当前用户是否有权限在指定的栏目下创建或者修改文档
		boolean blnHasRight = false;
		// A new record needs right index 31 on the requested channel, or error 1002 is thrown with
		// the no-right-to-create message; its view is the one that channel employs.
		if (docId == 0) {
			oChannel = findChannelById(context.getValue("ChannelId", 0));
			blnHasRight = AuthServer.hasRight(user, oChannel, 31);
			if (!blnHasRight)
				throw new WCMException(1002,
						I18NMessage.get(
								MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label1",
								"没有权限在当前栏目[")
								+ oChannel.getName()
								+ "][ID="
								+ oChannel.getId()
								+ I18NMessage.get(
										MetaDataCenterServiceProvider.class,
										"MetaDataCenterServiceProvider.label2",
										"]下新建记录！"));
			oMetaView = findViewByChannel(oChannel);
			oMetaViewData = new MetaViewData(oMetaView);
		} else {
			// An edit needs the record to exist (error 200006). Its own channel replaces any
			// requested one and is written back into the context as channelId for the later steps
			// that read the context.
			oMetaViewData = MetaViewData.findById(docId);
			if (oMetaViewData == null) {
				throw new WCMException(
						200006,
						I18NMessage
								.get(
										MetaDataCenterServiceProvider.class,
										"MetaDataCenterServiceProvider.label3",
										"没有找到指定的在指定视图下提交的数据！[Id=")
								+ docId + "]");
			}
			oChannel = oMetaViewData.getChannel();
			context.setValue("channelId", oChannel.getId());
			// 流程、分级审核
			Document oDocument = oMetaViewData.getDocument();
			// 如果在流程处理中，则使用流程权限
			int flowDocId = context.getValue("FlowDocId", 0);
			// With a FlowDocId the workflow helper judges the edit right; otherwise
			// DocumentAuthServer checks right index 32 on the channel and document, failing with
			// error 1002.
			if ((flowDocId > 0) && (docId > 0)) {
				WCMProcessServiceHelper.validateWorkFlowRight(user, oDocument,
						flowDocId,
						0,
						I18NMessage.get(
								MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label4",
								"修改"));
			}
			// 非流程处理情况
			else {
				// 判断当前用户是否有权限在指定的栏目下修改文档
				blnHasRight = DocumentAuthServer.hasRight(user, oChannel,
						oDocument,
						32);
				if (!blnHasRight)
					throw new WCMException(
							1002,
							I18NMessage
									.get(
											MetaDataCenterServiceProvider.class,
											"MetaDataCenterServiceProvider.label1",
											"没有权限在当前栏目[")
									+ oChannel.getName()
									+ "][ID="
									+ oChannel.getId()
									+ I18NMessage
											.get(
													MetaDataCenterServiceProvider.class,
													"MetaDataCenterServiceProvider.label5",
													"]下修改记录！"));
			}
			// The lock is taken only after the rights checks pass, so a refused user throws before
			// any lock is attempted.
			oMetaView = oMetaViewData.getMetaView();
			// 修改元数据中心记录时，需要加锁
			oMetaViewData.validCanEditAndLock(user);
		}

		// Every request parameter, control keys such as ChannelId and DocStatus included, becomes
		// a record property before field and class-info conversion run on those values.
		oMetaViewData = setViewDataProperties(context,oMetaViewData);

		// 转换字段的数据
		MetaDataCenterHelper.renderFields(oMetaViewData);
		// 转换分类法字段
		MetaDataCenterClassInfoHelper.renderClassInfoFields(oMetaViewData);
		// A DocStatus of 1028 tells save to skip required-field validation; any other value,
		// including the default 0, validates normally.
		int docStatus = context.getValue("DocStatus", 0);
		if (docStatus == 1028) {
			// 草稿的情况不验证必填性
			oMetaViewData.setSkipValid(true);
		}
		oMetaViewData.save(user);
		// Only for edits: when the request asks for status 1 but the stored document still has
		// status 1028, DocumentMgr moves it to status 1 in its own channel.
		if (docId > 0) {
			docStatus = context.getValue("DocStatus", 0);
			Document oDocument = oMetaViewData.getDocument();
			if (docStatus == 1
					&& oDocument.getStatusId() == 1028) {
				DocumentMgr oDocumentMgr = (DocumentMgr) DreamFactory
						.createObjectById("DocumentMgr");
				// 文档仍为草稿的情况, 修改状态
				oDocumentMgr.changeStatus(oDocument,
						oDocument.getChannel(),
						Status.findById(1));
			}
		}

		// 最后启动工作流
		Document oDocument = Document.findById(oMetaViewData.getId());
		// Workflow starts only after the save has completed, so a failure here leaves the saved
		// record in place. It is rethrown as a ServiceInvocationException with error code 17080,
		// whose message names the saved document's title and id.
		try {
			WCMProcessServiceHelper.startDocumentInFlow(user, oDocument,
					context);
		} catch (Throwable e) {
			ServiceInvocationException wcme = new ServiceInvocationException(
					I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label6",
									"虽然已成功新增文档[")
							+ oDocument.getTitle()
							+ "-"
							+ oDocument.getId()
							+ I18NMessage
									.get(
											MetaDataCenterServiceProvider.class,
											"MetaDataCenterServiceProvider.label7",
											"]，但将其投入流转失败！"), e);
			wcme
					.setErrorCode("17080");
			throw wcme;
		}
		return oMetaViewData;
	}

	/**
	 * 导入文件到视图中
	 * 
	 * @param context
	 *            上下文，不能为null，必须包含有效的操作人员信息(Name)
	 * @return Reports 返回导入结果
	 * @throws CMyException
	 */
	public Reports importMetaViewDatas(MethodContext context)
			throws Throwable {
		// Importing needs right index 31 on ChannelId (error 1002 otherwise), while the view is
		// taken from ViewId rather than from the channel.
		User user = this.getLoginUser();
		MetaView oMetaView = null;
		MetaViewDatas oMetaViewDatas = null;
		Reports oReports = null;

		Channel oChannel = findChannelById(context.getValue(
				"ChannelId", 0));
		if (!AuthServer.hasRight(user, oChannel, 31))
			throw new WCMException(
					1002,
					I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label1",
									"没有权限在当前栏目[")
							+ oChannel.getName()
							+ "][ID="
							+ oChannel.getId()
							+ I18NMessage
									.get(
											MetaDataCenterServiceProvider.class,
											"MetaDataCenterServiceProvider.label8",
											"]下新建文档！"));
		oMetaView = findViewById(context.getValue("ViewId", 0));

		String sXSLPath = null;
		// XMLSource defaults to 3, which selects data.xsl under the view's application path; any
		// other value uses the XSLFile parameter exactly as given.
		if (context.getValue("XMLSource", 3) == 3)
			sXSLPath = MetaDataDefHelper.getViewApplicationPath(oMetaView
					.getId())
					+ "data.xsl";
		else
			sXSLPath = context.getValue("XSLFile");

		MetaViewDataImporter importer = new MetaViewDataImporter(user,
				oMetaView, oChannel);
		// Both importer switches default to true when the request leaves them out.
		importer.setImportToCurrChannel(context.getValue(
				"ImportToCurrChannel", true));

		importer.setImportByChnlName(context.getValue("ImportByChnlName",
				true));

		// The importer reads the uploaded ImportFile through the chosen stylesheet, and its
		// Reports are returned unchanged.
		oReports = importer.importFromFile(
				1, context
						.getValue("ImportFile"), sXSLPath);

		return oReports;
	}

	/**
	 * 视图数据查询，按照指定的过滤条件过虑查询出来的视图数据，过滤条件如果为null或者空字符串则返回所有符合查看条件的视图数据对象
	 * 
	 * @param context
	 *            上下文，不能为null，必须包含有效的操作人员信息(Name)
	 * @return MetaViewDatas 查询处理的视图数据对象的集合
	 * @throws Throwable
	 */
	public MetaViewDatas queryViewDatas(MethodContext context)
			throws Throwable {
		// Resolves the view, collects the channels to search and drops those where the user lacks
		// right index 30. It then builds one filter from search fields, extra SQL, a filter type
		// and class-info ids, and opens one page.
		User oUser = this.getLoginUser();
		//以显示ViewId的时候为准进行处理
		Channel oChannel = null;

		int iViewId = context.getValue("ViewId", 0);

		MetaView oMetaView = null;

		// 如果传进了ViewId的话，则忽略频道参数
		if (iViewId > 0) {
			oMetaView = findViewById(iViewId);
		} else {
			oChannel = findChannelById(context.getValue("ChannelId", 0));
			oMetaView = findViewByChannel(oChannel);
		}

		// 查询条件增加"包含子栏目"选项
		Channels channels = new Channels(null, 1, 1);
		if (oChannel != null) {
			// _queryType_ defaults to 0. Children are included when asked for or when the channel
			// itself contains children; SAME_VIEW_CONTAIN_ALL uses every channel of the view, and
			// any other value searches just this channel.
			int queryRangeType = context.getValue("_queryType_", 0);
			// 指定包含子栏目或栏目本身包含子栏目时，采用包含子栏目的方式来查询
			if (queryRangeType == ViewRangeConstants.SAME_VIEW_CONTAIN_CHILDREN ||
					oChannel.isContainsChildren()) {
				WCMFilterMakerForContainsChildren oFilterMaker = new WCMFilterMakerForContainsChildren(
						oChannel);
				oFilterMaker.execute(oUser);
				channels = oFilterMaker.getCurrChannels();
			}
			else if (queryRangeType == ViewRangeConstants.SAME_VIEW_CONTAIN_ALL) {
				channels = m_oMetaViewEmployerMgr.getEmployers(oMetaView, null);
			} else {
				channels.addElement(oChannel);
			}
		} else {
			channels = m_oMetaViewEmployerMgr.getEmployers(oMetaView, null);
		}
		// Iterates backwards so that removing a channel does not shift the indexes still to be
		// visited; null entries are left in place.
		for (int i = channels.size() - 1; i >= 0; i--) {
			Channel channel = (Channel) channels.getAt(i);
			if ((channel != null)
					&& (!AuthServer.hasRight(oUser, channel, 30))) {
				// 移除当前用户没有权限的栏目
				channels.remove(channel, false);
			}
		}

		//创建{值对象}元信息视图数据的集合对象
		MetaViewDatas oMetaViewDatas = new MetaViewDatas(oMetaView);
		//设置当前用户
		oMetaViewDatas.setCurrUser(oUser);
		// With no permitted channel, the empty collection is returned without querying. Otherwise
		// the filter's select list goes to the collection together with ChnlDocSelectFields, and
		// is then cleared so the filter carries conditions only.
		if (channels.isEmpty())
			return oMetaViewDatas;

		// 获取查询的过滤条件
		WCMFilter filter = getQueryFilter(context,oUser,oMetaView);

		// 设置查询输出字段
		oMetaViewDatas.setSelectFields(context
				.getValue("ChnlDocSelectFields"),
				filter.getSelect());

		// 将SELECT字段置空
		filter.setSelect(null);
		
		// 传递进来的参数加入查询条件
		String sqlWhere = context.getValue("_sqlWhere_");
		// _sqlWhere_ is appended in parentheses, joined by or unless IsOr is false. For example,
		// the where 'a like ?' with _sqlWhere_ 'b=1' and no IsOr becomes 'a like ? or (b=1)'.
		if(!CMyString.isEmpty(sqlWhere)){
			if(filter.getWhere().length() > 0){
				boolean isOr = context.getValue("IsOr", true);
				filter.setWhere(filter.getWhere() + (isOr ? " or ":" and ")+ "(" + sqlWhere + ")");
			}
			else{
				filter.setWhere("(" + sqlWhere + ")");
			}
		}
		//通过FilterType来指定具体的查询过滤实现
		int _nQueryFilterType = context.getValue("FilterType", -1);
		if(_nQueryFilterType != -1){
			filter.mergeWith(QueryFilterFactory.getInstance().createQueryFilter(_nQueryFilterType).getFilter(context));
		}
		
		//根据分类法查询
		WCMFilter cFilter = MetaDataCenterHelper.makeFilterWithClassInfos(context.getValue("ClassInfoIds"),
				context.getValue("ContainsChildClassInfoIds",true));
		// The class-info filter is always merged, built from ClassInfoIds and
		// ContainsChildClassInfoIds, which defaults to true.
		filter.mergeWith(cFilter);

		logger.debug(filter);
		// Page size and index come straight from the context; the collection is then given right
		// index 64 and told to apply its auth filter for this user.
		oMetaViewDatas.setPageSize(context.getPageSize());
		oMetaViewDatas.setCurrPage(context.getPageIndex());
		// 权限验证
		oMetaViewDatas.setRightIndex(64);
		oMetaViewDatas.setNeedWithAuthFilter(oUser, true);

		// 栏目过多时改用子查询过滤栏目
		if (channels.size() > 900) {
			// Above 900 channels, no channel list is passed. An EXISTS subquery instead ties rows
			// to the view's employer channels, and adds the doc-level clause for channels whose
			// USEDOCLEVEL is 1. Up to 900 channels, the pruned list goes to open.
			StringBuffer whereBySql = new StringBuffer(1024);
			WCMFilter rightFilter = new WCMFilter("", "", "");
			// 只能查看在可查看的最大密级以下的文档
			this.makeDocLevelWhere(rightFilter, whereBySql);
			// makeDocLevelWhere has already added its values to rightFilter, so they are its only
			// positional values; the view id is concatenated into the text rather than bound.
			rightFilter.setWhere("exists(select 1 from XWCMMetaViewEmployer where XWCMMetaViewEmployer.ViewId="
					+ oMetaView.getId()
					+ " and XWCMMetaViewEmployer.ChannelId=WCMChnlDoc.ChnlId"
					+ " and exists(select 1" + " from WCMChannel"
					+ " where XWCMMetaViewEmployer.ChannelId=WCMChannel.ChannelId"
					+ " and (WCMChannel.USEDOCLEVEL =0"
					+ " or WCMChannel.USEDOCLEVEL is null"
					+ " or (WCMChannel.USEDOCLEVEL =1 " + whereBySql
					+ "))))");
			filter.mergeWith(rightFilter);
			oMetaViewDatas.loadViewDatas(filter);
		} else {
			oMetaViewDatas.open(channels, filter);
		}

		return (oMetaViewDatas);
	}
		
	//没有视图相关信息的查询 如 文档库 、 搜索引擎采集的文档
	public  MetaViewDatas queryViewDatasNoView(MethodContext context)
	throws Throwable {

		// Queries the metadata table named by TABLENAME directly, joined to WCMChnlDoc on
		// metadataid = docid, without view-bound channels.
		User oUser = this.getLoginUser();
		//创建{值对象}元信息视图数据的集合对象
		String tableName = context.getValue("TABLENAME");
		MetaViewDatas oMetaViewDatas = new MetaViewDatas(tableName);
		//设置当前用户
		oMetaViewDatas.setCurrUser(oUser);
		//得到不规范的字段名
		String select_fileds = context.getValue("SELECTFIELDS");
		//转换规范
		select_fileds = this.tranFieldName(context,select_fileds);
		// Conditions come from the two-argument getQueryFilter; a filter carrying only the
		// translated select list is then merged into it.
		WCMFilter cfilter = getQueryFilter(context,oUser);	
		WCMFilter sfilter = new WCMFilter("","","",select_fileds);
				
		cfilter.mergeWith(sfilter);
		logger.debug(cfilter);
		String where = cfilter.getWhere();
		// The join condition is always placed first, with existing conditions parenthesised so
		// their or-joins stay inside. For example, 'a like ? or b=?' becomes 'T.metadataid =
		// WCMChnlDoc.docid and (a like ? or b=?)'.
		if (CMyString.isEmpty(where) == true)
			where = tableName+".metadataid = WCMChnlDoc.docid";
		else
			where =  tableName+".metadataid = WCMChnlDoc.docid and (" + where + ")";
		cfilter.setWhere(where);
		// The from clause is set after the merge, so the two-table join is what loadViewDatas
		// receives.
		cfilter.setFrom(tableName+",WCMChnlDoc");

		// 设置查询输出字段 
		oMetaViewDatas.setSelectFields(context
				.getValue("ChnlDocSelectFields"),
				select_fileds);

			oMetaViewDatas.setPageSize(context.getPageSize());
			oMetaViewDatas.setCurrPage(context.getPageIndex());
		// 权限验证
		oMetaViewDatas.setRightIndex(64);
		oMetaViewDatas.setNeedWithAuthFilter(oUser, true);
		logger.debug(cfilter);
		// Unlike queryViewDatas, there is no channel list; the query runs on the filter alone.
		oMetaViewDatas.loadViewDatas(cfilter);
		return (oMetaViewDatas);
	}
	
	/**
	 * Builds the select list and where clause from the view's outline and searchable fields.
	 * Outline fields form the default select list, always headed by MetaDataId. Each searchable
	 * field's request value becomes a condition through makeFilter, joined by or unless IsOr is
	 * false.
	 */
	private WCMFilter getQueryFilter(MethodContext context,User oUser,MetaView oMetaView)
			throws WCMException, CMyException {
		MetaViewFields oMetaViewFields = m_oMetaDataDefMgr.getViewFields(
				oUser, oMetaView, new WCMFilter("",
						"InOutline=1 or SearchField=1", ""));

		// 加入按SearchField来判断要查询的字段
		boolean isMutiTable = oMetaView.isMultiTable();
		WCMFilter filter = new WCMFilter("", "", "");
		// These are only initial capacities estimated from the field count; the buffers grow as
		// needed.
		StringBuffer whereByEntity = new StringBuffer((oMetaViewFields.size() + 1) * 10);
		StringBuffer whereBySql = new StringBuffer(oMetaViewFields.size() * 10);
		// 加入metaDataId字段查询
		whereByEntity.append("MetaDataId");
		String tableName = oMetaView.getTrueTableName();
		MetaViewField oMetaViewField = null;
		for (int i = 0, nSize = oMetaViewFields.size(); i < nSize; i++) {
			oMetaViewField = (MetaViewField) (oMetaViewFields.getAt(i));
			if (oMetaViewField != null) {
				if (oMetaViewField.isInOutline()) {
					whereByEntity.append(",");
					// In a single-table view, a field whose column differs from its name is
					// selected as 'column name', so results keep the field name as an alias;
					// multi-table views select by field name.
					if(!isMutiTable && !oMetaViewField.getDBName().equalsIgnoreCase(oMetaViewField.getName()))
						whereByEntity.append(oMetaViewField.getDBName() + " " + oMetaViewField.getName());
					else
						whereByEntity.append(oMetaViewField.getName());
				}
				if (oMetaViewField.isSearchField()) {
					boolean isMutivalue = false;
					String searchValue = null;
					// fullDBName is only the request key looked up first. The condition targets
					// the view's true table, using the field name in multi-table views and the
					// column name otherwise.
					String fullDBName = oMetaViewField.getTableName() + "."
					+ oMetaViewField.getDBName();
					String fieldName;
					if (isMutiTable)
						fieldName = tableName + "." + oMetaViewField.getName();
					else
						fieldName = tableName + "." + oMetaViewField.getDBName();
					
					// A value is looked up under table.column first, then under the plain field
					// name; a null from both means the field adds no condition.
					searchValue = context.getValue(fullDBName);//查视图里面的值
					if(searchValue == null){
						//获取简单查看的值时的处理
						searchValue = context.getValue(oMetaViewField.getName());
					}
											
					//高级查询有自己的值处理, 其中包括枚举字段和多文本枚举字段
					if(!context.getValue("_isAdvanceSearch_", false)){	
						//简单查询值进行特殊处理
						if (! CMyString.isEmpty( searchValue)) {//如果查询值不为空
							// In simple search, enum labels become their stored values and
							// class-info names become matching class ids, joined by |, with the
							// typed text kept when nothing maps. For example, a label mapping to
							// values 1 and 3 yields '1|3', which makeFilter treats as
							// alternatives.
							String oldVal = searchValue;
							searchValue  = this.getIdsFromDescs(oMetaViewField, searchValue); //获取枚举字段实际的序号值
							if (CMyString.isEmpty( searchValue)) //如果枚举值做过上面处理后为空，则设置为查询原值
								searchValue = oldVal;
							//如果仍然为空且为并的关系，则使查询条件不成立
							if (CMyString.isEmpty( searchValue)&&!context.getValue("IsOr", true))
								whereBySql=new StringBuffer("1 != 1");
						}
					}
					// Field types 9 and 10 are searched as comma-separated multi-value columns.
					if(oMetaViewField.getType() == 9 || oMetaViewField.getType() == 10)
						isMutivalue = true;
					makeFilter(filter, whereBySql, fieldName,
							oMetaViewField.getDBType(), searchValue, context.getValue("IsOr", true), context,isMutivalue);
			
				}
			}
		}
		
		// ViewDataSelectFields replaces the outline list. MetaDataId is appended when absent,
		// checked with commas around both sides so a name like MetaDataId2 does not count; for
		// example, 'Title,Author' becomes 'Title,Author,MetaDataId'.
		String viewDataSelectFields=context.getValue("ViewDataSelectFields");
		if (! CMyString.isEmpty( viewDataSelectFields)) {
			if (("," + viewDataSelectFields + ",").indexOf(",MetaDataId,") < 0) {//必须包含MetaDataId字段
				viewDataSelectFields =viewDataSelectFields + "," + "MetaDataId";
			}
			filter.setSelect(viewDataSelectFields);
		} else {//未指定时使用概览字段
			filter.setSelect(whereByEntity.toString());
		}
		
		//where
		if (whereBySql.length() > 0) {
			// The where is set only when a condition exists, so callers can test
			// getWhere().length() to decide how to join extra SQL.
			filter.setWhere(whereBySql.toString());
		}
		
		//添加外需的查询条件值
		filter.mergeWith(context.getExtraWCMFilter());
		// The context's extra filter has been merged last, after the field conditions.
		return filter;
	}
	/**
	 * Variant for the no-view query. It walks the SELECTFIELDS names plus CURRFIELD, skips names
	 * unknown to the cache and main-table fields, and builds conditions on TABLENAME columns for
	 * searchable fields or the current field. An optional METADATAID adds an equality test.
	 */
	private WCMFilter getQueryFilter(MethodContext context,User oUser)
			throws Throwable {
		WCMFilter filter = new WCMFilter("", "", "","");
	    //得到不规范的字段
		String field = context.getValue("SELECTFIELDS");
		// Presence of CURRFIELD is a substring test on the whole list; for example, Title is not
		// appended when SELECTFIELDS is 'SubTitle,Author'.
		String cfield = CMyString.showNull(context.getValue("CURRFIELD"));
		if((field.indexOf(cfield) == -1 )){
			field=field+","+ cfield;
		}

		// Only the exact string 'true' in ISOR selects or, and this flag joins only the METADATAID
		// condition; field conditions use IsOr, which defaults to true.
		boolean isOr = false;
		if(!"true".equals(context.getValue("ISOR"))){//选中为或，未选中为并
			isOr = false;
		}
		else
		{
			isOr = true;
		}
		String fieldName = "";
		String field_value;
		//视图
		int iviewid = context.getValue("VIEWID", 0);
		// The view's field list only sizes the buffer here; each field definition comes from the
		// cache manager by VIEWID and name.
		MetaView oMetaView = MetaView.findById(iviewid);
		MetaViewFields oMetaViewFields = m_oMetaDataDefMgr.getViewFields(
				oUser, oMetaView, new WCMFilter("",
						"InOutline=1 or SearchField=1", ""));
		StringBuffer whereBySql = new StringBuffer(oMetaViewFields.size() * 10);
		MetaViewField oField = null;
		//表名
		String Tablename = context.getValue("TABLENAME");		
		//循环所有指定的字段
		for(int j=0;j<field.split(",").length;j++)
		{
			
			// The list is split anew on every pass. Each name is looked up for VIEWID, and fields
			// from the main table are skipped before any condition is built.
			oField = m_oMetaDataDefCacheMgr.getMetaViewField(iviewid, field
					.split(",")[j]);
			if(oField!=null&&oField.isFromMainTable()){
				continue;
			}
			
			// A condition is built for a searchable field or for the field named by CURRFIELD,
			// matched ignoring case, against TABLENAME.column.
			if(oField!=null&&(oField.isSearchField()||oField.getName().equalsIgnoreCase(cfield))){
				fieldName = Tablename + "."+oField.getDBName();
				field_value = context.getValue(oField.getName());//获取字段的值
				if(!context.getValue("_isAdvanceSearch_", false)){
					if (! CMyString.isEmpty( field_value)) {
						String oldVal = field_value;
						field_value = this.getIdsFromDescs(oField, field_value);	
						if (CMyString.isEmpty( field_value))
							field_value = oldVal;
						//如果仍然为空且为并的关系，则使查询条件不成立
						if (CMyString.isEmpty( field_value)&&!context.getValue("IsOr", true))
							whereBySql=new StringBuffer("1 != 1");
					}
				}
					boolean isMutivalue = false;
					if(oField.getType() == 9 || oField.getType() == 10)
						isMutivalue = true;
				makeFilter(filter, whereBySql, fieldName, oField.getDBType(), field_value, context.getValue("IsOr", true), context, isMutivalue);
			}
		}
		//元数据id也作为查询条件
		String metadataId = context.getValue("METADATAID");
		// METADATAID is parsed with Integer.parseInt, so non-numeric text throws
		// NumberFormatException out of the query; a valid value binds 'MetaDataId = ?'.
		if (!CMyString.isEmpty(metadataId)) {
			if (whereBySql.length() > 0) {
				whereBySql.append(isOr ? " or " : " and ").append(' ');
			}
			whereBySql.append("MetaDataId"+" = ? ");
			int nMetadataId = Integer.parseInt(metadataId);
			filter.addSearchValues(nMetadataId);
		}
		//where
		if (whereBySql.length() > 0) {
			filter.setWhere(whereBySql.toString());
		}
    	logger.debug(filter);
		//添加外需的查询条件值
		filter.mergeWith(context.getExtraWCMFilter());
		logger.debug(filter);
		return filter;
	}
	
	/**
	 * Maps a comma list of field names for VIEWID to their database column names in order,
	 * dropping unknown names and main-table fields. For example, 'Title,Score' with Title unknown
	 * and Score stored as SCORE_V gives 'SCORE_V'.
	 */
	private String tranFieldName(MethodContext context,String field)
	throws WCMException
	{
		String cfield=CMyString.showNull(context.getValue("CURRFIELD"));
		if(field.indexOf(cfield) == -1 ){
			field = field+","+ cfield;
		}
		String[] array = field.split(",");//当前字段的定义
		
		//视图id
		int iviewid = context.getValue("VIEWID", 0);
		
		MetaViewField oMetaViewField = null;
		//存储字段数据名
		String[] array_db = new String[array.length];
		// array_db keeps the same positions as the input names; skipped names leave null slots,
		// which the join below ignores.
		String db_field = "";
		String neme = "";
		
		//循环所有指定的字段
		for(int i = 0,size = array.length;i<size;i++)  
		{
			neme = array[i];
			
			oMetaViewField = m_oMetaDataDefCacheMgr.getMetaViewField(iviewid, neme);
			if(oMetaViewField == null||oMetaViewField.isFromMainTable()){
				continue;
			}
			db_field  = oMetaViewField.getDBName();//获取字段的数据库名
			array_db[i] = db_field;
		}
		// k records whether a first column has been written, so that a comma is added only before
		// later columns.
		int k=0;
		String db_str = "";

		for(int j=0;j<array_db.length;j++){
			if(!CMyString.isEmpty(array_db[j])){
				if(k==0){//第一个
					db_str = array_db[j];
					k = 1;
				}
				else{
					db_str =  db_str+","+array_db[j];
				}
			}
		}
		return db_str;
	}
	/**
	 * 将枚举值的描述换成枚举值序号
	 * @param processMetaViewField 需要查询的字段
	 * @param processFieldValue 查询的字段值
	 * @return 枚举字段返回序号值, 分类法字段返回匹配的分类ID, 其它字段或值为空时返回原值
	 * @throws WCMException 
	 */
	private String getIdsFromDescs(MetaViewField processMetaViewField, String processFieldValue) throws WCMException  {
		// safe check
		if (CMyString.isEmpty(processFieldValue)) {
			// An empty value is returned untouched, so no lookup runs for it.
			return processFieldValue;
		}
		
		// formatOfEnumValue on the field type picks the branch: -1 maps enum labels, 10 searches
		// classification classes, and anything else returns the value unchanged.
		String tempRtn = processFieldValue;
		switch(MetaDataConstants.formatOfEnumValue(processMetaViewField.getType())){//根据字段类型格式化的枚举值
		
		case -1:
			
			// The label text is mapped to stored values that are joined with | and the trailing |
			// is cut; for example, values 2 and 5 give '2|5', and no match gives an empty string.
			StringBuffer fieldValueBuffer=new StringBuffer(100);
			//用枚举字段的描述查询, 就要把描述转成枚举字的实际值来查
			String[] tempFieldValues4Query=processMetaViewField.getValuesFromLabel(processFieldValue);
			for (int j = 0; j < tempFieldValues4Query.length; j++) {
			
				fieldValueBuffer.append(tempFieldValues4Query[j]).append("|");//"|"是枚举值的多值符号
			}				
			if (fieldValueBuffer.length() > 0) {
				fieldValueBuffer.setLength(fieldValueBuffer.length() - 1);
			}
			tempRtn = fieldValueBuffer.toString();
			break;
			
		case 10:
			// Matches classes that are the field's class or have it as root, and whose name
			// contains the text (bound as a like parameter); their ids are joined with |, for
			// example '12|15'.
			WCMFilter _cFilter = new WCMFilter();
			StringBuffer whereBuffer = new StringBuffer(100);
			whereBuffer.append("(ClassInfoId="+processMetaViewField.getClassId());
			whereBuffer.append(" or RootId="+processMetaViewField.getClassId()+")");
			whereBuffer.append(" and "+" (CName like ?) ");
			_cFilter.addSearchValues("%" + processFieldValue + "%");					
			_cFilter.setWhere(whereBuffer.toString());
			ClassInfos oClassInfos= ClassInfos.openWCMObjs(null,_cFilter);
			tempRtn =oClassInfos.getIdListAsString('|');
			break;
		default:
			// do nothing
			break;
		}
		return tempRtn;
	}
	/**
	 * 根据获得的字段属性和字段输入值创建过滤条件
	 */
	private void makeFilter(WCMFilter filter, StringBuffer whereBySql,
							String fieldName, int dbType, String fieldValue, boolean isOr, MethodContext context, boolean isMutivalue)
			throws  CMyException {
		// Only TIMESTAMP columns take the date path, which reads its own range parameters from the
		// context; all other types go to the normal path.
		if (dbType != Types.TIMESTAMP) {
			makeFilterForNormalField(filter, whereBySql, fieldName, dbType,
					fieldValue, isOr,isMutivalue);
		} else {
			makeFilterForDateField(filter, whereBySql, fieldName, fieldValue,
					context);
		}
	}
	/**
	 * 将普通字段（非日期字段的字段）加入过滤条件
	 */
	private void makeFilterForNormalField(WCMFilter filter,
			StringBuffer whereBySql, String fieldName, int dbType,
			String fieldValue, boolean isOr, boolean isMutivalue) {
		String currValue;
		String[] values = null;
			// An empty value adds nothing, not even a joiner, so earlier conditions are left as
			// they were.
			if (CMyString.isEmpty(fieldValue))
			return;
		// Joins this field's group to earlier conditions with or or and, following isOr.
		if (whereBySql.length() > 0) {
			whereBySql.append(isOr ? " or " : " and ");
		}
		boolean isLinkedBySpace = false;//为true时以 | 分隔，各值之间为或的关系
		// A | makes the pieces alternatives; otherwise whitespace splits the text into terms that
		// must all match. For example, 'red|blue' gives (f like ? or f like ?), and 'red blue'
		// gives (f like ? and f like ?).
		if (fieldValue.indexOf('|') >= 0) {//连接为或的情况
			values = fieldValue.split("\\|");
			isLinkedBySpace = true;
		} else {
			// The split is on single whitespace characters, so repeated spaces produce empty
			// pieces, which the loop skips without a condition.
			values = fieldValue.split("\\s");//连接为并的情况
			isLinkedBySpace = false;
		}

		// 给指定条据添加左括号
		whereBySql.append("(");
		// For multi-value columns the column is wrapped in commas by the database's concat, so a
		// term ',5,' matches only a whole entry: stored '3,5,7' is compared as ',3,5,7,' against
		// %,5,%.
		if(isMutivalue){//如果是多选或者是多文本的情况
			//多值用‘,’作为分隔符，模糊查询时必须添加分隔符
			String dbName = DBManager.getDBManager().getDBType().sqlConcatStr("','", fieldName, "','");
			fieldName=dbName;
		}	
		for (int i = 0; i < values.length; i++) {
			currValue = values[i];
				currValue = currValue.trim();
			if (!CMyString.isEmpty(currValue)) {//如果它不是空的
				//模糊查询时前后加逗号分隔
				if(isMutivalue)
					currValue= "," + currValue + ",";
				setFilterOfNormalField(filter, whereBySql, fieldName,
						dbType, currValue);
				if (i < values.length - 1)
				{
					whereBySql.append(isLinkedBySpace ? " or " : " and ");
				}
			}
		}
		whereBySql.append(")");
	}
	/**
	 * 按字段类型将单个查询值加入过滤条件，值以"-"开头时表示取反
	 */
	private void setFilterOfNormalField(WCMFilter filter,
			StringBuffer whereBySql, String fieldName,
			int dbType, String fieldValue) {
		// Each case appends one placeholder and adds exactly one value, keeping the two in step;
		// unknown JDBC types append nothing.
		if (fieldValue == null || CMyString.isEmpty(fieldValue))
			return;
		//传进来的FieldValue已经肯定不为空
		switch (dbType) {
		case Types.INTEGER:
			int iVal;
			// An unparsable integer becomes 0. A leading '-' turns the test into != and the parsed
			// value is negated, so '-5' yields 'column !=?' bound to 5.
			try {
				iVal = Integer.parseInt(fieldValue);
			} catch (Throwable e) {
				iVal = 0;
			}
			whereBySql.append(fieldName);
			if (fieldValue.startsWith("-")) {
				whereBySql.append(" !");
				iVal = -iVal;
			}
			whereBySql.append("=?");
			filter.addSearchValues(iVal);
			break;
		case Types.FLOAT:
			float fVal;
			try {
				fVal = Float.parseFloat(fieldValue);
			} catch (Throwable e) {
				fVal = 0.0F;
			}
			whereBySql.append(fieldName);
			if (fieldValue.startsWith("-")) {
				whereBySql.append(" !");
			}
			whereBySql.append("=?");
			filter.addSearchValues(fVal);
			break;

		case Types.DOUBLE:
			double dVal;
			try {
				dVal = Double.parseDouble(fieldValue);
			} catch (Throwable e) {
				dVal = 0.0D;
			}
			whereBySql.append(fieldName);
			if (fieldValue.startsWith("-")) {
				whereBySql.append(" !");
			}
			whereBySql.append("=?");
			filter.addSearchValues(dVal);
			break;
		// A leading '-' yields 'not like' with the '-' removed, so '-abc' gives 'column not like
		// ?' with '%abc%'; other text is wrapped in % for a contains test.
		case Types.VARCHAR:
		case Types.CLOB:
			whereBySql.append(fieldName);
			if (fieldValue.startsWith("-")) {
				whereBySql.append(" not");
				fieldValue = fieldValue.substring(1);
			}
			whereBySql.append(" like ?");
			filter.addSearchValues("%" + fieldValue + "%");
			break;
		default:
			break;
		}
	}
	/**
	 * 将日期字段加入过滤条件
	 */
	private void makeFilterForDateField(WCMFilter filter,
			StringBuffer whereBySql, String fieldName, String fieldValue,
			MethodContext context) throws CMyException {
			// Advanced search reads a date range from the field name plus _dateStartSuffix_ and
			// _dateEndSuffix_; simple search uses fieldValue as a single equality date.
			boolean isOr = context.getValue("IsOr", true);
			boolean isAdvanceSearch = context.getValue("_isAdvanceSearch_", false);		    
				CMyDateTime dateTime = new CMyDateTime();
				if(isAdvanceSearch)
				{
					String rawFieldName = null;
					// For a name beginning with WCMMetaTable, range parameters are also tried
					// under the name with that prefix removed; for example,
					// WCMMetaTableNews.PubDate falls back to News.PubDate plus the suffix.
					int preLen = "WCMMetaTable".length();
					int index = fieldName.indexOf("WCMMetaTable");
					if(index == 0){
						rawFieldName = fieldName.substring(preLen);
					}
				String startStr = context.getValue("_dateStartSuffix_");
				String startDate = context.getValue(fieldName + startStr);
				if(startDate == null && index == 0){
					startDate = context.getValue(rawFieldName + startStr);
				}
				// A date failing testDateFormat is treated as absent, so a malformed bound simply
				// drops out of the range.
				if (!dateTime.testDateFormat(startDate))
					startDate = null;
				String endStr = context.getValue("_dateEndSuffix_");
				String endDate = context.getValue(fieldName + endStr);
				if(endDate == null && index == 0){
					endDate = context.getValue(rawFieldName + endStr);
				}
				if (!dateTime.testDateFormat(endDate))
					endDate = null;
				// 如果开始日期和结束日期都为空，那么不做查询条件加入，直接返回即可
				if (CMyString.isEmpty(startDate) && CMyString.isEmpty(endDate))
					return;
				// The joiner is written only once at least one bound is known to exist, so an
				// empty range leaves whereBySql untouched.
				if(whereBySql.length() > 0)
				{
					whereBySql.append(isOr ? " or " : " and ");
				}
				// Produces (f>=?), (f<=?) or (f>=? and f<=?), binding one CMyDateTime per bound in
				// that same order.
				whereBySql.append("(");
				setFilterOfDate(filter, whereBySql, fieldName, startDate, ">=?");
				if(!CMyString.isEmpty(startDate) && !CMyString.isEmpty(endDate))
				{
					whereBySql.append(" and ");
				}
				setFilterOfDate(filter, whereBySql, fieldName, endDate, "<=?");
				whereBySql.append(")");
			} else {
				//如果查询原日期为空或者不符合日期格式，则不需要加入查询条件
				if (CMyString.isEmpty(fieldValue)
						|| !dateTime.testDateFormat(fieldValue))
					return;
				// A simple date search becomes 'field=?' with one parsed date, joined by IsOr,
				// which defaults to true.
				if(whereBySql.length() > 0)
					whereBySql.append(isOr ? " or " : " and ");
				setFilterOfDate(filter, whereBySql, fieldName, fieldValue, "=?");
			}
	}
	/**
	 * 将日期查询条件加入到过滤条件中
	 */
	private void setFilterOfDate(WCMFilter filter,
			StringBuffer whereBySql, String fieldName, String fieldValue,
			String operation) throws CMyException {
			// 对查询原日期生成日期对象加入到查询条件中，根据指定的操作符加入条件
		if (! CMyString.isEmpty( fieldValue)) {
			// The string is parsed into a CMyDateTime and bound after the operator text is
			// appended; an empty value adds neither.
			whereBySql.append(fieldName).append(operation);
			CMyDateTime dateTime = new CMyDateTime();
			dateTime.setDateTimeWithString(fieldValue);
			filter.addSearchValues(dateTime);
		}
	}
	
	/**
	 * 根据视图数据ID查找对应的视图数据
	 * 
	 * @param context
	 *            dispatchContext参数，含有查询操作的上下文信息
	 *            重要参数：String ObjectId 必须参数视图数据的ID; Document ViewId 必须参数视图数据所在视图的ID ;
	 * @return searchResults 结果参数， 返回的查询结果
	 * @throws Throwable
	 */
	public MetaViewData findViewDataById(MethodContext context)
			throws Throwable {
		
		// Object id 0 returns an unsaved record for the view of ViewId, or else of ChannelId's
		// channel. Other ids load the record and check the view right, through workflow or channel
		// rights.
		User user = this.getLoginUser();
		int docId = context.getObjectId();
		int iViewId = context.getValue("ViewId", 0);
		MetaViewData oMetaViewData = null;
		MetaView oMetaView = null;

		int iFlowDocId = context.getValue("FlowDocId", 0);
		// 新增情况
		if (docId == 0) {
			// 如果传进了ViewId的话，则忽略频道参数
			if (iViewId > 0) {
				oMetaView = findViewById(iViewId);
			}
			// 如果没有传ViewId，则根据频道ID找出相应的视图ID,找到视图定义参数
			else {
				int channelId = context.getValue("ChannelId", 0);
				oMetaView = findViewByChannel(findChannelById(channelId));
			}
			oMetaViewData = new MetaViewData(oMetaView);
		}
		// 修改情况
		else {
			// 流程权限
			oMetaViewData = MetaViewData.findById(docId);
			if (oMetaViewData == null) {
				throw new WCMException(
						200006,
						I18NMessage
								.get(
										MetaDataCenterServiceProvider.class,
										"MetaDataCenterServiceProvider.label9",
										"指定的视图数据对象没有找到！[ID=")
								+ docId + "]");
			}

			// With a FlowDocId, the workflow helper validates viewing instead of the channel
			// checks below.
			if ((iFlowDocId > 0) && (docId > 0)) {
				WCMProcessServiceHelper.validateWorkFlowRight(user,
						oMetaViewData.getDocument(), iFlowDocId, -1,
						I18NMessage.get(
								MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label10",
								"查看"));
			}
			// 非流程权限
			else {
				// ChannelId is read into iViewId and used as a channel id. When the record has no
				// ChnlDoc in that channel, the right is checked in the record's own channel
				// instead.
				iViewId = context.getValue("ChannelId", 0);
				if (iViewId > 0) {
					Channel oChannel = findChannelById(iViewId);
					// 记录不在该栏目中时，按记录所属的栏目验证
					if (ChnlDoc.findByDocAndChnl(docId, oChannel.getId()) == null)
						oChannel = oMetaViewData.getChannel();
					validateRight(user, oMetaViewData, oChannel, I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label10",
									"查看"));
				} else {
					validateRight(user, oMetaViewData, oMetaViewData
							.getChannel(), I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label10",
									"查看"));
				}
			}
		}

		return oMetaViewData;
	}

	/**
	 * 验证用户在指定栏目下对视图数据的操作权限，创建者不验证
	 */
	private void validateRight(User user, MetaViewData oMetaViewData,
			Channel oChannel, String sOpDescription) throws WCMException {
		// The creator, matched by name ignoring case, bypasses the check; anyone else needs right
		// index 34 on the given channel or gets error 1002 naming the operation.
		if (user.getName().equalsIgnoreCase(oMetaViewData.getCrUserName()))
			return;
		if (!AuthServer.hasRight(user, oChannel, 34))
			throw new WCMException(
					1002,
					I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label1",
									"没有权限在当前栏目[")
							+ oChannel.getName()
							+ "][ID="
							+ oChannel.getId()
							+ I18NMessage
									.get(
											MetaDataCenterServiceProvider.class,
											"MetaDataCenterServiceProvider.label11",
											"]下")
							+ sOpDescription
							+ I18NMessage
									.get(
											MetaDataCenterServiceProvider.class,
											"MetaDataCenterServiceProvider.label12",
											"数据！"));
	}

	/**
	 * 删除根据指定的ObjectId数组的一个或者多个视图数据对象 如果ObjectId数组或者是对应的MetaDataCenter对象不存在的话，
	 * 忽略这个ObjectId对应的视图数据对象，但继续执行后续的ObjectId数组的删除or回收到回收站操作
	 * 
	 * @param context
	 *            dispatchContext参数，含有删除操作的上下文信息
	 * @return Reports 结果 操作结果信息，格式支持定制
	 * @throws Throwable
	 */
	public Reports deleteViewDatas(MethodContext context)
			throws Throwable {
		// Each id in ObjectIds is a ChnlDoc id, and ids with no ChnlDoc are skipped without a
		// report. An entity link deletes the record with its document; a reference link is deleted
		// through DocumentMgr for its channel. Exceptions are collected per item in the Reports.
		User user = this.getLoginUser();
		// 定义操作信息对象
		Reports oReports = new Reports(I18NMessage.get(
				MetaDataCenterServiceProvider.class,
				"MetaDataCenterServiceProvider.label13", "删除视图数据"));
		// ObjectIds is split on commas into integers before each is resolved.
		int[] docIds = CMyString.splitToInt(context.getObjectIds(), ",");
		int docId;
		ChnlDoc chnlDoc;
		for (int i = 0; i < docIds.length; i++) {
			docId = docIds[i];
			chnlDoc = ChnlDoc.findById(docId);
			if(chnlDoc == null){
				continue;
			}
			if(chnlDoc.isEntity()){
				// The entity branch receives the document id from the link, not the ChnlDoc id
				// itself.
				deleteViewDatasOfEntity(user, chnlDoc.getDocId(), oReports);
			}
			else{
				deleteViewDatasOfQuote(chnlDoc, oReports);
			}
		}

		return oReports;
	}
	
	/**
	 * 删除实体状态视图数据
	 * @param user
	 * @param docId
	 * @param oReports
	 * @throws Throwable
	 */
	private void deleteViewDatasOfEntity(User user,int docId,Reports oReports)
	throws Throwable{
		// A missing record returns without adding any report line.
		MetaViewData oMetaViewData = MetaViewData.findById(docId);
		if (null == oMetaViewData)
			return;
		try {
			// Uses the channel-resolving validateRight with right index 33. A refusal is a
			// WCMException caught below, so it lands in the failed report like any other error.
			validateRight(user, oMetaViewData,
					33, I18NMessage.get(
							MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label13", "删除视图数据"));
			oMetaViewData.deleteViewDataAndDoc(user);
			oReports.addSucessedReport(I18NMessage.get(
							MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label14", "删除视图数据[ID=")
							+ docId
							+ I18NMessage.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label15",
									"]成功！"));
		} catch (Exception e) {
			oReports.addFailedReport(I18NMessage.get(
					MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label14", "删除视图数据[ID=")
					+ docId
					+ I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label16", "]失败！"),
					e);
		}
	}
	
	/**
	 * 删除引用状态的视图数据
	 * 
	 * @param oChnlDoc
	 * @param oReports
	 */
	private void deleteViewDatasOfQuote(ChnlDoc oChnlDoc, Reports oReports)
			throws Throwable {
		if (oChnlDoc == null)
			return;
		Channel oChannel = oChnlDoc.getChannel();
		if (oChannel == null)
			return;

		Document oDoc = oChnlDoc.getDocument();
		if (oDoc == null) {
			return;
		}
		// Right index 33 is checked on the reference's own channel; a refusal is reported as
		// failed with no exception attached.
		if (!AuthServer.hasRight(this.getLoginUser(), oChannel, 33)) {
			oReports.addFailedReport(I18NMessage.get(
					MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label14", "删除视图数据[ID=")
					+ oChnlDoc.getId()
					+ I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label16", "]失败！"), null);
			return;
		}
		DocumentMgr oDocumentMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
		try {
			oDocumentMgr.delete(oDoc, oChannel, true);
			oReports.addSucessedReport(I18NMessage.get(
					MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label14", "删除视图数据[ID=")
					+ oChnlDoc.getId()
					+ I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label15", "]成功！"));
		} catch (Exception e) {
			oReports
					.addFailedReport(
							I18NMessage.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label14",
									"删除视图数据[ID=")
									+ oChnlDoc.getId()
									+ I18NMessage
											.get(
													MetaDataCenterServiceProvider.class,
													"MetaDataCenterServiceProvider.label16",
													"]失败！"), e);

		}
	}

	/**
	 * 复制文档到指定的栏目去
	 * 
	 * @param oContext
	 *            ：WEB-FRAMEWORK 的上下文 user:用户 docIds：要复制的文档对象
	 *            toChlIds:要复制到的栏目
	 */
	public Reports copy(MethodContext oContext)
			throws Throwable {
		// 定义操作信息对象
		Reports oReports = new Reports(I18NMessage.get(
				MetaDataCenterServiceProvider.class,
				"MetaDataCenterServiceProvider.label17", "复制文档"));

		// Copies each selected ChnlDoc into each target channel through a document transmitor. For
		// non-administrators, sources in channels lacking right index 34 are reported and removed
		// first; targets lacking right index 31 are reported and skipped.
		User oOperator = this.getLoginUser();
		Channels oToChannels = Channels.findByIds(oOperator, oContext
				.getValue("ToChannelIds"));
		ChnlDocs oDocs = ChnlDocs.findByIds(oOperator, oContext
				.getObjectIds());

		// 以操作用户权限为准进行处理，管理员不需要处理
		if (!oOperator.isAdministrator()) {		
			Channel oChannel;
			// Backward iteration keeps remove(i) from shifting entries that are still to be
			// checked.
			for (int i = oDocs.size() - 1; i >= 0; i--) {
				ChnlDoc oChnlDoc = (ChnlDoc) oDocs.getAt(i);
				if (oChnlDoc != null) {
					oChannel = oChnlDoc.getChannel();
					if (!AuthServer.hasRight(oOperator, oChannel, 34)) {// 查看栏目
						oReports
								.addFailedReport(
										I18NMessage
												.get(
														MetaDataCenterServiceProvider.class,
														"MetaDataCenterServiceProvider.label18",
														"复制失败:没有权限查看栏目[ID=")
												+ oChannel.getId()
												+ ",Name="
												+ oChannel.getDispDesc()
												+ I18NMessage
														.get(
																MetaDataCenterServiceProvider.class,
																"MetaDataCenterServiceProvider.label19",
																"]下的文档"),
										null);
						oDocs.remove(i);
						continue;
					}
				}
			}
		}

		for (int i = 0, size = oToChannels.size(); i < size; i++) {
			Channel oToChannel = (Channel) (oToChannels.getAt(i));
			if (oToChannel == null) {
				continue;
			}

			// 没有权限在栏目下新建内容则不能复制到该栏目下
			if (!AuthServer.hasRight(oOperator, oToChannel, 31)) {
				oReports.addFailedReport(I18NMessage
						.get(
								MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label20",
								"复制失败:没有权限在栏目[ID=")
						+ oToChannel.getId()
						+ ",Name="
						+ oToChannel.getDispDesc()
						+ I18NMessage.get(
								MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label21",
								"]下创建文档"), null);
				continue;
			}
			ChnlDoc oChnlDoc = null;
			for (int j = oDocs.size() - 1; j >= 0; j--) {	
				oChnlDoc = (ChnlDoc) oDocs.getAt(j);				
				
				// Links whose docKind property is 0 or missing are skipped silently for every
				// target.
				if (oChnlDoc == null || oChnlDoc.getPropertyAsInt("docKind", 0) == 0)
					continue;

				// Status 1028 entries are reported as failed with the record title; others are
				// copied, and the transmitor's own Reports are merged into this one.
				if (oChnlDoc.getStatusId() == 1028) {
					oReports.addFailedReport(CMyString.format(
							I18NMessage.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label100",
									"记录[{0}]状态为草稿，无法复制！"),
							new String[] { oChnlDoc.getDocument().getTitle() }), null);
				} else {
					// A transmitor is chosen per document by the factory and copies from the
					// link's current channel to the target channel.
					oReports.addReport(((IDocumentTransmitorFactory) DreamFactory.createObjectById("IDocumentTransmitorFactory"))
							.getTransmitor(oChnlDoc.getDocument())
							.copy(oChnlDoc.getChannel(), oChnlDoc.getDocument(), oToChannel));
				}
			}
		}
		return oReports;
	}

	/**
	 * 导出视图数据
	 * 
	 * @param oContext
	 *            Webframe的上下文 oIds 要转换的ID Sting
	 * @return 文件的地址
	 */
	public String exportViewDatas(MethodContext oContext)
			throws Throwable {
		// Exports the listed ids in the view of ViewId, or else of ChannelId's channel. Ids that
		// fail to load, or where the user lacks right index 34, are left out, and each kept record
		// gets DOCTITLE and DOCCONTENT from its document.
		String oIds = oContext.getObjectIds();
		MetaViewData oMetaViewData = null;
		MetaViewDatas oMetaViewDatas = null;
		MetaView oMetaView = null;
		Document oDocument = null;
		int iViewId = oContext.getValue("ViewId", 0);
		if (iViewId > 0) {
			oMetaView = findViewById(iViewId);
		} else {
			Channel oChanel = findChannelById(oContext.getValue(
					"ChannelId", 0));
			oMetaView = findViewByChannel(oChanel);
		}
		oMetaViewDatas = new MetaViewDatas(oMetaView);
		int[] array_id = CMyString.splitToInt(oIds, ",");
		int iId;
		// The buffer is sized to the number of ids, so every loaded record fits without paging.
		oMetaViewDatas.setMaxBufferSize(array_id.length);
		for (int i = 0; i < array_id.length; i++) {
			iId = array_id[i];
			oMetaViewData = new MetaViewData(oMetaView);
			// Loads all columns; the id is then set as MetaDataId too, so the exporter sees it
			// among the properties.
			if(oMetaViewData.loadById(iId, "*")){
				oMetaViewData.setMetaDataId(iId);				
				try {
					validateRight(this.getLoginUser(), oMetaViewData, 34,
							I18NMessage.get(MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label10", "查看"));
				} catch (WCMException e) {
					// 没有查看权限则跳过
					continue;
				}
				oDocument = Document.findById(iId,"DocTitle,DocContent");
				oMetaViewData.getProperties().put("DOCTITLE", oDocument.getTitle());
				oMetaViewData.getProperties().put("DOCCONTENT", CMyString.showNull(oDocument.getContent()));
				oMetaViewDatas.addElement(oMetaViewData);
			}
		}
		// fileType defaults to 1, which selects zip; any other value selects the Excel-plus-zip
		// export.
		String oFields = oContext.getValue("EXPORTFIELDS");
		boolean blnContainsAppendix = oContext.getValue("EXPORTAPPENDIX", true);
		MetaViewDataExporter oExporter = new MetaViewDataExporter(oMetaView);
		// 导出zip格式
		if (oContext.getValue("fileType", 1) == 1) {
			return oExporter.exportToZip(oMetaViewDatas, oFields,
					blnContainsAppendix);
		}
		// 导出excel+zip格式
		else {
			return oExporter.exportToExcelZip(oMetaViewDatas, oFields,
					blnContainsAppendix);
		}

	}
	
	// 导出视图中符合查询条件的全部数据
	public String exportAllViewDatas(MethodContext oContext)
			throws Throwable {		
		// Exports every record matching the same filter pieces queryViewDatas uses. The channels
		// are the employers of ViewId, or the single ChannelId channel, minus those lacking right
		// index 34.
		User currUser = ContextHelper.getLoginUser();
		MetaView oMetaView = null;
		Channel oChannel = null;
		Channels oEmployers = null;
		int iViewId = oContext.getValue("ViewId", 0);
		//视图上的栏目
		if (iViewId > 0) {
			oMetaView = findViewById(iViewId);
			IMetaViewEmployerMgr csm = (IMetaViewEmployerMgr)DreamFactory.createObjectById("IMetaViewEmployerMgr");
			oEmployers = csm.getEmployers(oMetaView, null);
		}
		//栏目指定的视图
		else {
			oChannel = findChannelById(oContext.getValue("ChannelId", 0));
			oEmployers = Channels.createNewInstance(currUser);
			oEmployers.addElement(oChannel);
			oMetaView = findViewByChannel(oChannel);
		}
		for (int i = oEmployers.size() - 1; i >= 0; i--) {
			Channel channel = (Channel) oEmployers.getAt(i);
			if ((channel != null)
					&& (!AuthServer.hasRight(currUser, channel, 34))) { 
				oEmployers.remove(channel, false);
			}
		}	
		WCMFilter filter = getQueryFilter(oContext,currUser, oMetaView);
		String sqlWhere = oContext.getValue("_sqlWhere_");
		if(!CMyString.isEmpty(sqlWhere)){
			if(filter.getWhere().length() > 0){
				boolean isOr = oContext.getValue("IsOr", true);
				filter.setWhere(filter.getWhere() + (isOr ? " or ":" and ")+ "(" + sqlWhere + ")");
			}
			else{
				filter.setWhere("(" + sqlWhere + ")");
			}
		}
		int filterType = oContext.getValue("FilterType", -1);
		if(filterType != -1){
			filter.mergeWith(QueryFilterFactory.getInstance().createQueryFilter(filterType).getFilter(oContext));
		}
		//根据分类法查询
		WCMFilter cFilter = MetaDataCenterHelper.makeFilterWithClassInfos(oContext.getValue("ClassInfoIds"),
				oContext.getValue("ContainsChildClassInfoIds",true));
		filter.mergeWith(cFilter);
		
		MetaViewDatas oMetaViewDatas = new MetaViewDatas(oMetaView);
		// The first open uses page size 1, and size() afterwards is taken as the match count that
		// decides the export path.
		oMetaViewDatas.setPageSize(1);
		oMetaViewDatas.open(oEmployers, filter);
		int total = oMetaViewDatas.size();
		String oFields = oContext.getValue("EXPORTFIELDS");
		boolean blnContainsAppendix = oContext.getValue("EXPORTAPPENDIX", true);
		boolean fileType = (oContext.getValue("fileType", 1) == 1); //是否导出为ZIP格式 ： true 为zip false 为excel
		
		//数据量较大时交由分批导出处理
		if( total > 500  ){
			// More than 500 matches go to the batch exporter, which reruns the query itself with
			// the same channels, view, fields and filter.
			MetaViewDataExporter4MuchData exporter = new MetaViewDataExporter4MuchData( total, blnContainsAppendix, fileType );
			return exporter.exportData(oEmployers, oMetaView,oFields,filter);
		}
		// Otherwise the query is reopened with the page size equal to the total and loadAllDatas
		// set, so one page holds everything; for example, 320 matches give one page of 320.
		oMetaViewDatas.clear();
		oMetaViewDatas = new MetaViewDatas(oMetaView);
		oMetaViewDatas.setPageSize(total);
		oMetaViewDatas.setLoadAllDatas(true);
		oMetaViewDatas.open(oEmployers, filter);
		MetaViewData  oMetaViewData = null;	
		// Records that are null or whose document cannot be found are removed while iterating
		// backwards; the rest gain DOCTITLE and DOCCONTENT.
		for (int i = oMetaViewDatas.size() - 1; i >= 0; i--) {
			oMetaViewData = (MetaViewData) oMetaViewDatas.getAt(i);
			if ((oMetaViewData == null)){ 
				oMetaViewDatas.remove(oMetaViewData, false);
				continue;
			}			
			Document oDocument = Document.findById(oMetaViewData.getDocumentId(),"DocTitle,DocContent");
			if( null == oDocument ){
				oMetaViewDatas.remove(oMetaViewData, false);
				continue;
			}
			oMetaViewData.getProperties().put("DOCTITLE", 
					CMyString.showNull( oDocument.getTitle() ) );
			oMetaViewData.getProperties().put("DOCCONTENT", CMyString.showNull( oDocument.getContent() ) );
		}
		MetaViewDataExporter oExporter = new MetaViewDataExporter(oMetaView);
		// 导出zip格式
		if (fileType) {
			return oExporter.exportToZip(oMetaViewDatas, oFields,
					blnContainsAppendix);
		}
		// 导出excel+zip格式
		else {
			return oExporter.exportToExcelZip(oMetaViewDatas, oFields,
					blnContainsAppendix);
		}
	}
	
	/**
	 * 复制视图数据到指定栏目
	 * 
	 * @param oChlDoc
	 *            当前的ChnlDoc对象
	 * @param oChannel
	 *            复制到对象
	 */
	private void copy(ChnlDoc oChlDoc, Channel oChannel, Reports oReports, User oOperator)
			throws Throwable {
		// 如果当前oChlDoc不存在而跳过
		if (oChlDoc == null) {
			return;
		}
		// Clones the source record into the target channel. Multi-table views first take their
		// data from the relation table. The clone is saved as new, gets the source doc level,
		// optionally enters workflow, receives appendixes and is reported.
		int docId = oChlDoc.getDocId();
		// 首先复制viewdata本身
		MetaViewData oMetaViewData = MetaViewData.findById(docId);
		MetaViewData oNewMetaViewData = (MetaViewData) oMetaViewData.cloneToNewObj();
		MetaView oMetaView = oMetaViewData.getMetaView();
		oNewMetaViewData.setMetaView(oMetaView);
		oNewMetaViewData.setProperty("channelId",
				oChannel.getId());
		//多表的情况下，clone不能处理好多张视图表的数据，
		//因此将主表的其他字段数据重新置为空
		if(oMetaView.isMultiTable()){
			// For multi-table views, the WCMMetaRelation<viewId> row of the source supplies every
			// property whose key starts with WCMMETATABLE. Every field not from the main table is
			// then removed from the clone.
			String relationTableName = "WCMMetaRelation"+oMetaView.getId();
			CMSObjDefaultImpl relationObj = new CMSObjDefaultImpl(relationTableName, "MetaDataId");
			if(relationObj.loadById(docId,null)){
				String key;
				String tableName = "WCMMetaTable".toUpperCase();
				for(Enumeration proKeys = relationObj.getProperties().keys();proKeys.hasMoreElements();){
					key = (String)proKeys.nextElement();
					if(key.startsWith(tableName)){
						oNewMetaViewData.setProperty(key, relationObj.getProperty(key));
					}
				}
			}
			
			// A fresh cache manager is created here, and all of this view's fields are taken from
			// its map values.
			IMetaDataDefCacheMgr defCacheMgr = (IMetaDataDefCacheMgr)DreamFactory.createObjectById("IMetaDataDefCacheMgr");
			Collection<MetaViewField> fields = (Collection<MetaViewField>) defCacheMgr.getMetaViewFields(oMetaView.getId()).values();
			for(MetaViewField field:fields){
				if(field != null && !field.isFromMainTable())
				oNewMetaViewData.removeProperty(field.getName());
			}
		}
		oNewMetaViewData.save(oOperator);
		Document oDocument = Document.findById(oNewMetaViewData.getId());
		if (oDocument != null) {
			// 设置文档密级
			oDocument.setDocLevel(oChlDoc.getDocLevleId());
			oDocument.save();
			//是否设置过复制时启动工作流
			boolean blnDocCopyInFlow = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("DOCUMENT_INFLOW_ONCOPY", "false"));
			User loginUser = this.getLoginUser();
			if(blnDocCopyInFlow){
				WCMProcessServiceHelper.startDocumentInFlow(loginUser,oDocument, true);
			}
		}
		//若当前源文档与目标文档非同一条记录，则需复制附件
		if(oMetaViewData.getId() != oNewMetaViewData.getId()){
			// Appendixes are copied only when saving produced a different id from the source.
			Document sourceDoc = Document.findById(oMetaViewData.getId());
			Document destDoc = Document.findById(oNewMetaViewData.getId());
			m_oAppendixMgr.copyAppendixes(sourceDoc,destDoc);
		}
		oReports.addSucessedReport(I18NMessage.get(MetaDataCenterServiceProvider.class,
				"MetaDataCenterServiceProvider.label26", "成功复制记录[")
				+ oMetaViewData.getTitle()
				+ I18NMessage.get(MetaDataCenterServiceProvider.class,
						"MetaDataCenterServiceProvider.label27", "]到栏目[")
				+ oChannel.getDispDesc() + "]！");
	}
	
	/**
	 * 复制引用
	 * 
	 * @param oChlDoc
	 *            当前的ChnlDoc对象
	 * @param oChannel
	 *            复制到对象
	 */
	private void copyQuote(ChnlDoc oChlDoc, Channel oChannel, Reports oReports)
			throws Throwable {
		// Copies a reference through DocumentMgr.copyDocument after checking that the source
		// channel and document exist, reporting failure when either is missing.
		Channel fromChannel = oChlDoc.getChannel();
		if (fromChannel == null) {
			oReports.addFailedReport(I18NMessage.get(MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label28", "复制失败:文档的栏目[Id=")
					+ oChlDoc.getChannelId()
					+ I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label29", "]不存在!"), null);
			return;
		}
		Document fromDoc = oChlDoc.getDocument();
		if (fromDoc == null) {
			oReports.addFailedReport(I18NMessage.get(MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label30", "复制失败:文档[Id=")
					+ oChlDoc.getDocId()
					+ I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label29", "]不存在!"), null);
			return;
		}
		DocumentMgr oDocMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
		// A null result is reported as the document already being referenced in the target;
		// appendixes are copied only when a different document is returned.
		Document oNewDoc = oDocMgr.copyDocument(fromDoc, fromChannel,oChannel);		
		if (oNewDoc == null) {
			oReports.addFailedReport(fromDoc
					+ I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label31", "在")
					+ oChannel
					+ I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label32", "下已存在引用关系!"), null);
			return;
		}
		//若不是同一文档，则复制附件
		if(oNewDoc.getId() != fromDoc.getId()){
			m_oAppendixMgr.copyAppendixes(fromDoc,oNewDoc);
		}
		
		oReports.addSucessedReport(I18NMessage.get(MetaDataCenterServiceProvider.class,
				"MetaDataCenterServiceProvider.label26", "成功复制记录[")
				+ oNewDoc.getTitle()
				+ I18NMessage.get(MetaDataCenterServiceProvider.class,
						"MetaDataCenterServiceProvider.label27", "]到栏目[")
				+ oChannel.getDispDesc() + "]！");
	}

	/**
	 * 验证用户对元数据的操作权限
	 * 
	 * @param user
	 *            登录用户
	 * @param oMetaViewData
	 *            元数据条目
	 * @param iRightIndex
	 *            权限位索引
	 * @param sOpDescription
	 *            操作描述
	 * @throws WCMException
	 */
	private void validateRight(User user, MetaViewData oMetaViewData,
			int iRightIndex, String sOpDescription) throws WCMException {
		// 管理员或者创建者不验证
		if (user.isAdministrator()
				|| user.getName().equalsIgnoreCase(oMetaViewData.getCrUserName()))
			return;

		// 先按ChannelId属性查找
		int nChannelId = oMetaViewData.getChannelId();
		// Administrators and the creator return early. The channel id comes from getChannelId,
		// falling back to the ChannelId property when it is not positive; if neither resolves,
		// findChannelById throws 200006.
		if (nChannelId <= 0) {
			nChannelId = oMetaViewData.getPropertyAsInt(
					"ChannelId", 0);
		}
		Channel oChannel = findChannelById(nChannelId);
		if (!AuthServer.hasRight(user, oChannel, iRightIndex))
			throw new WCMException(
					1002,
					I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label33",
									"您没有权限执行")
							+ sOpDescription
							+ "[ID="
							+ oMetaViewData.getId()
							+ I18NMessage
									.get(
											MetaDataCenterServiceProvider.class,
											"MetaDataCenterServiceProvider.label34",
											"]的操作！"));
	}

	/**
	 * 取得当前登录用户
	 * 
	 * @return User 当前登录用户
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * 根据ID取得栏目对象
	 * 
	 * @param nChannelId
	 *            栏目ID
	 * @return Channel 栏目对象，若不存在，则抛出异常
	 * @throws WCMException
	 */
	private Channel findChannelById(int nChannelId) throws WCMException {
		// Throws error 200006 when nothing is found, so callers never receive a null channel.
		Channel oChannel = Channel.findById(nChannelId);
		if (oChannel == null) {
			throw new WCMException(
					200006,
					I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label35",
									"没有找到指定的栏目[ID=")
							+ nChannelId + "]！");
		}
		return oChannel;
	}

	/**
	 * 根据ID取得视图定义
	 * 
	 * @param nViewId
	 *            视图ID
	 * @return MetaView 视图定义对象，若不存在，则抛出异常
	 * @throws WCMException
	 */
	private MetaView findViewById(int nViewId) throws WCMException {
		// Unlike findChannelById, this exception carries only a message and no error code.
		MetaView oMetaView = MetaView.findById(nViewId);
		if (oMetaView == null) {
			throw new WCMException(
					I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label36",
									"指定的视图不存在！[Id=")
							+ nViewId + "]");
		}
		return oMetaView;
	}

	/**
	 * 根据栏目属性取得视图定义
	 * 
	 * @param oChannel
	 *            栏目对象
	 * @return MetaView 视图定义对象，若不存在，则抛出异常
	 * @throws WCMException
	 */
	private MetaView findViewByChannel(Channel oChannel) throws WCMException {
		// A channel without a configured view raises an exception whose message includes the
		// channel's string form.
		MetaView oMetaView = this.m_oMetaViewEmployerMgr
				.getViewOfEmployer(oChannel);
		if (oMetaView == null) {
			throw new WCMException(
					I18NMessage
							.get(
									MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label37",
									"指定栏目没有配置视图！[栏目信息=")
							+ oChannel + "]");
		}
		return oMetaView;
	}

	/**
	 * Desc:将页面提交的数据设置到视图对象中
	 * 
	 * @param context
	 * @param oMetaViewData
	 * @throws WCMException
	 */
	private static MetaViewData setViewDataProperties(
			MethodContext context, MetaViewData oMetaViewData)
			throws WCMException {
		// Copies every request parameter onto the record: strings are trimmed, string arrays keep
		// their first element trimmed (null when empty), and other values pass as they are. For
		// example, Title=['  A ','B'] sets Title to 'A'.
		Iterator props = context.getParams().keySet().iterator();
		Object key;
		Object value;
		//增加类型的判断，当页面传过来是数组类型时取第一个值
		while (props.hasNext()) {
			key = props.next();
			value = context.getParams().get(key);
			if ((value instanceof String))
				oMetaViewData.setProperty(key.toString(), ((String) value).trim());
			else if (value instanceof String[]){
				String[] prop = (String[])value;			
				oMetaViewData.setProperty(key.toString(), prop == null || prop.length==0?null:prop[0].trim());
			}
			else
				oMetaViewData.setProperty(key.toString(), value);
		}

		return oMetaViewData;
	}
	
	// 分类法中移动视图数据到目的类
	// 思路： 传递视图数据的ids, 读出视图数据及其原类，移动视图数据到目的类即可。
	/**
	 * 移动视图数据到指定的分类法类中
	 * @param context
	 * @throws Throwable
	 */
	public void moveViewDatas(MethodContext context) throws Throwable {
		// Records lacking right index 32 are dropped without a report; if none remain it throws,
		// otherwise the manager moves the rest.
		User user = this.getLoginUser();
		MetaViewDatas oMetaViewDatas = MetaViewDatas.findByIds(context
				.getValue("objectIds"));
		// 权限验证 - 只对当前用户有权限的视图数据做移动操作
		for (int i = oMetaViewDatas.size() - 1; i >= 0; i--) {
			MetaViewData v = (MetaViewData) oMetaViewDatas.getAt(i);
			if (v == null)
				continue;
			try {
				this.validateRight(user, v, 32,
						I18NMessage.get(MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label38", "移动记录"));
			} catch (WCMException e) {
				oMetaViewDatas.remove(v, false);
			}
		}
		//没有有效元数据，抛异常
		if( oMetaViewDatas.size() <= 0 )
		{
			throw new WCMException( I18NMessage.get(MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label39", "你没有权限执行转换记录的分类法操作") );
		}
		
		// Source classes come from srcClassInfoIds, and a destClassInfoId of 0 passes a null
		// target class to the manager.
		ClassInfos fromClassInfos = ClassInfos.findByIds(user, context
				.getValue("srcClassInfoIds"));
		ClassInfo toClassInfo = null;
		int toClassInfoId = context.getValue("destClassInfoId", 0);
		if (toClassInfoId != 0) {
			toClassInfo = ClassInfo.findById(toClassInfoId);
		}
		m_oClassInfoViewMgr.moveViewDatasByClassInfos(oMetaViewDatas,
				fromClassInfos, toClassInfo, user);
	}
	
	// 在分类法中复制视图数据到目的类
	// 思路： 传递视图数据的ids, 读出视图数据，复制出视图数据到目的类即可。
	/**
	 * 复制视图数据到指定的分类法类中
	 * @param context
	 * @throws Throwable
	 */
	public void copyViewDatas(MethodContext context) throws Throwable {
		// Only administrators pass; the manager then copies the records in objectIds into the
		// classes in destClassInfoIds.
		User user = this.getLoginUser();
		// 仅管理员可以执行
		if (!user.isAdministrator()) {
			throw new WCMException(
					I18NMessage
							.get(MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label40",
									"非管理员没有权限执行转换记录的分类法操作"));
		}
		MetaViewDatas oMetaViewDatas = MetaViewDatas.findByIds(context
				.getValue("objectIds"));
		ClassInfos toClassInfos = ClassInfos.findByIds(user, context
				.getValue("destClassInfoIds"));
		m_oClassInfoViewMgr.copyViewDatasByClassInfos(oMetaViewDatas,
				toClassInfos, user);
	}
	
	
	//根据指定的过滤条件，批量修改满足条件的视图数据
	public void modifyViewDatas(MethodContext context) throws WCMException{
		// Sets one column to one value on the rows of the view's table that match the extra
		// filter's where. FieldName, FieldValue and a positive VIEWID are all required, and a
		// missing one fails with code 10.
		String fieldName = context.getValue("FieldName");
		String fieldValue = context.getValue("FieldValue");
		int iViewId = context.getValue("VIEWID",0);
		if(CMyString.isEmpty(fieldName))
			throw new WCMException(10, I18NMessage.get(MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label41", "参数FieldName没有指定。"));
		if(CMyString.isEmpty(fieldValue))
			throw new WCMException(10, I18NMessage.get(MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label42", "参数FieldValue没有指定。"));
		if(iViewId <= 0)
			throw new WCMException(10, I18NMessage.get(MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label43", "参数VIEWID没有指定或指定无效。"));
		MetaView oMetaView = MetaView.findById(iViewId);
		if (null == oMetaView) {
			throw new WCMException(
					200006, I18NMessage
							.get(MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label44", "没有找到 Id=")
							+ iViewId + I18NMessage.get(MetaDataCenterServiceProvider.class,
									"MetaDataCenterServiceProvider.label45", " 的资源结构对象"));
		}
		// 批量修改涉及视图下各栏目的记录，须在每个栏目下都有修改记录的权限
		User user = this.getLoginUser();
		// Every employer channel must grant right index 32, otherwise the whole update is refused
		// before any SQL runs.
		Channels oEmployers = m_oMetaViewEmployerMgr.getEmployers(oMetaView, null);
		for (int i = 0; i < oEmployers.size(); i++) {
			Channel oChannel = (Channel) oEmployers.getAt(i);
			if ((oChannel != null) && (!AuthServer.hasRight(user, oChannel, 32)))
				throw new WCMException(1002, I18NMessage.get(MetaDataCenterServiceProvider.class,
						"MetaDataCenterServiceProvider.label1", "没有权限在当前栏目[")
						+ oChannel.getName() + "][ID=" + oChannel.getId()
						+ I18NMessage.get(MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label5", "]下修改记录！"));
		}
		DBManager oDM = DBManager.getDBManager();
		String tableName = oMetaView.getTrueTableName();
		// 字段名直接拼入SQL，必须是表中的有效字段
		if(oDM.getFieldInfo(tableName, fieldName) == null)
			throw new WCMException(CMyString.format(
					I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label52",
							"字段名【{0}】不是视图【{1}】中的有效字段！"),
					new String[] { fieldName, oMetaView.getName() }));
		// Without an extra where, the statement has no where clause and updates every row of the
		// table. The value is bound, so FieldName=Status with FieldValue=1 gives 'update T set
		// Status=?' with '1'.
		String whereStr = context.getExtraWCMFilter().getWhere();
		String updateSql = "update " + tableName + " set " + fieldName + "=?"
				+ (CMyString.isEmpty(whereStr) ? "" : " where " + whereStr);
		Object[] objValues = {fieldValue};
		oDM.sqlExecuteUpdate(new String[] { updateSql },
				objValues);
	}
	
	//根据分类法过滤条件查询视图数据
	public MetaViewDatas queryViewDatasByClassinfos(MethodContext context) throws WCMException
	{
		// Always returns null, whatever the context holds.
		return null;

	}
	
	
	//查询指定视图指定字段中包括指定值的视图数据
	//参数：关联主视图ID(relatingViewId)，关联视图ID(relatedViewId, 关系字段所在视图ID)，关联文档ID
	public Map queryRelatingViewDatas(MethodContext context) throws WCMException{
		// Finds the FIELDTYPE 14 field in RelatingViewId that points at RelatedViewId, then the
		// relating view's records whose comma list in that field contains RelatedDocId. Returns an
		// empty map when no such field exists.
		Map result = null;
		int relatingViewId = context.getValue("RelatingViewId", 0);
		int relatedViewId = context.getValue("RelatedViewId", 0);
		int relatedDocId = context.getValue("RelatedDocId", 0);
		MetaView oMetaView = MetaView.findById(relatingViewId);
		if (null == oMetaView)
			throw new WCMException(CMyString.format(
					I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label50",
							"没有找到ID为【{0}】的视图！"),
					new int[] { relatingViewId }));
		result = new HashMap();
		//关联字段查询条件
		WCMFilter relationFilter = new WCMFilter("","VIEWID=? AND FIELDTYPE=? AND RELATIONVIEWID=?","");
		relationFilter.addSearchValues(relatingViewId);
		relationFilter.addSearchValues(14);
		relationFilter.addSearchValues(relatedViewId);
		//关联字段
		MetaViewFields relationFields = MetaViewFields.openWCMObjs(null, relationFilter);
		int size = relationFields.size();
		if(size == 0)//无关联字段(主视图与关联视图)
			return result;
		// Only the first matching field is used, even when several exist.
		MetaViewField relationField = (MetaViewField)relationFields.getAt(0);
		String relationName = relationField.getName();
		WCMFilter filter  = new WCMFilter("","","");
		// The commas added around the column make only a whole id match, so 7 matches '3,7' but
		// not '17'; the id is an int concatenated into the text.
		filter.setWhere(DBManager.getDBManager().getDBType().sqlConcatStr("','", relationName, "','") + " like '%,"+relatedDocId+",%'");
		MetaViewDatas oMetaViewDatas = MetaViewDatas.openWCMObjs(oMetaView.getTrueTableName(), filter);
		result.put("RelationField", relationField);//关联字段
		result.put("MetaViewDatas", oMetaViewDatas);//关联字段中包含指定文档ID的视图数据
		return result;
	}
	
	//保存关联的视图数据
	//只需处理关联字段值，因此需要传入关联主视图里的关联字段RelatingFieldName
	public void saveRelatingViewDatas(MethodContext context) throws WCMException{
		// Makes the RelatingFieldName field hold RelatedDocId for exactly the records in
		// RelatingDocIds. Current holders are loaded first; listed ids already holding it are
		// taken off that set, new ids get it appended, and the holders left over have it removed.
		// Records failing right index 32 are skipped at each stage.
		User loginUser = this.getLoginUser();
		int relatedDocId = context.getValue("RelatedDocId", 0);
		String oDocIds = context.getValue("RelatingDocIds");
		int relatingViewId = context.getValue("RelatingViewId",0);
		String relatingFieldName = context.getValue("RelatingFieldName");
		MetaView oMetaView = MetaView.findById(relatingViewId);
		if (null == oMetaView)
			throw new WCMException(CMyString.format(
					I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label50",
							"没有找到ID为【{0}】的视图！"),
					new int[] { relatingViewId }));
		if(CMyString.isEmpty(relatingFieldName))
			throw new WCMException(I18NMessage.get(MetaDataCenterServiceProvider.class,
					"MetaDataCenterServiceProvider.label51",
					"关联的视图字段参数RelatingFieldName没有传入！"));
		//判断字段名称是否存在
		String tableName = oMetaView.getTrueTableName();//有可能是多表的情况
		// The field name must be a real column of the view's table before being placed into the
		// like clause.
		if(DBManager.getDBManager().getFieldInfo(tableName, relatingFieldName)== null)
			throw new WCMException(CMyString.format(
					I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label52",
							"字段名【{0}】不是视图【{1}】中的有效字段！"),
					new String[] { relatingFieldName,oMetaView.getName()}));
		
		WCMFilter filter = new WCMFilter("","","");
		filter.setWhere(DBManager.getDBManager().getDBType().sqlConcatStr("','", relatingFieldName, "','") + " like '%,"+relatedDocId+",%'");
		MetaViewDatas cachedViewDatas = MetaViewDatas.openWCMObjs(tableName, filter);
		MetaViewData cachedViewData =null;
		int[] docIds = CMyString.splitToInt(oDocIds,",");
		for(int i=0;i < docIds.length;i++){
			int toSaveDocId = docIds[i];
			boolean found = false;
			//如果是以前已经关联了的，不处理
			for(int j=cachedViewDatas.size() - 1;j >= 0;j--){
				// Holders the user may not modify are skipped here, so they are never marked as
				// found and stay in the leftover set.
				cachedViewData = (MetaViewData)cachedViewDatas.getAt(j);
				if(cachedViewData == null)
					continue;
				try {
					validateRight(loginUser, cachedViewData,
							32, 
							I18NMessage.get(
							MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label53", "修改记录"));
				} catch (WCMException e) {
					continue;
				}
				//在以前关联的数据列表找到了cachedViewData,表示已经存在指定视图数据关联关系,不需要处理
				if(toSaveDocId == cachedViewData.getId()){
					found = true;
					cachedViewDatas.remove(cachedViewData,false);
					// Removing a matched holder leaves the collection holding only those to
					// unlink, and its record count is set accordingly.
					cachedViewDatas.setRecCount(cachedViewDatas.size() - 1);
					break;
				}
			}
			//关联新的视图数据,进行关联字段(RelatingFieldName)处理
			if(!found){
				//获得指定docId的视图数据
				cachedViewData = MetaViewData.findById(toSaveDocId);
				if(cachedViewData == null)
					continue;
				try {
					validateRight(loginUser, cachedViewData,
							32, 
							I18NMessage.get(
							MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label53", "修改记录"));
				} catch (WCMException e) {
					continue;
				}

				// The relating view is set so that update writes to that view's table.
				cachedViewData.setMetaView(oMetaView);
				saveMetaViewDataRelation(relatedDocId, cachedViewData, relatingFieldName);
			}
		}
		//进行去除操作
		int docCount = cachedViewDatas.size();
		// Whatever holders remain were not in RelatingDocIds, so the id is removed from their
		// relation field.
		for(int i=0;i<docCount;i++){
			cachedViewData = (MetaViewData)cachedViewDatas.getAt(i);
			if(cachedViewData == null)
				continue;
			try {
				validateRight(loginUser, cachedViewData,
						32, 
						I18NMessage.get(
						MetaDataCenterServiceProvider.class,
						"MetaDataCenterServiceProvider.label53", "修改记录"));
			} catch (WCMException e) {
				continue;
			}
			cachedViewData.setMetaView(oMetaView);
			removeMetaViewDataRelation(relatedDocId, cachedViewData, relatingFieldName);
		}
	}

	
	
	//删除关联的视图数据
	private void removeMetaViewDataRelation(int relatedDocId, MetaViewData cachedViewData, String relatingFieldName)
			throws WCMException {
		// Rebuilds the comma list without the first occurrence of relatedDocId and returns without
		// updating when the id is absent; for example, '4,7,9' with 7 becomes '4,9'.
		String relatedDocIds = cachedViewData.getPropertyAsString(relatingFieldName);
		if(CMyString.isEmpty(relatedDocIds))//已经不包含关联文档数据的，不需要处理
			return;
		// splitToInt turns the stored comma list into ids so the comparison is numeric rather than
		// textual.
		int[] docIdsInt = CMyString.splitToInt(relatedDocIds, ",");
		boolean found = false;
		StringBuffer oBuf = new StringBuffer();
		int pos =0;
		for(int i=0;i<docIdsInt.length;i++){
			if(relatedDocId == docIdsInt[i]){
				found = true;
				pos = i;
				break;
			}
			else{
				oBuf.append(docIdsInt[i]+",");
			}
		}
		if(!found)
			return;
		//之前已经包含有关联的视图数据
		for(int i= pos+1;i < docIdsInt.length;i++){
			if(i < docIdsInt.length - 1)
				oBuf.append(docIdsInt[i]+",");
			else
				oBuf.append(docIdsInt[i]);
		}
		cachedViewData.setProperty(relatingFieldName, oBuf.toString());
		User loginUser = this.getLoginUser();
		cachedViewData.update(loginUser);
	}


	//保存关联的视图数据
	private void saveMetaViewDataRelation(int relatedDocId,
			MetaViewData cachedViewData, String relatingFieldName) throws WCMException {
		// Appends relatedDocId unless it is already listed, in which case nothing is saved.
		String relatedDocIds = cachedViewData.getPropertyAsString(relatingFieldName);
		String relValue = "";
		if(!CMyString.isEmpty(relatedDocIds)){
			//判断是否已经存在指定文档
			boolean found = false;
			int[] docIdsInt = CMyString.splitToInt(relatedDocIds, ",");
			for(int i=0;i<docIdsInt.length;i++){
				if(relatedDocId == docIdsInt[i]){
					found = true;
					break;
				}
			}
			if(found)//已经存在指定关联的ID
				return;
			// For example, '4,9' with 7 becomes '4,9,7', and an empty value becomes '7'.
			relValue = relatedDocIds + "," + relatedDocId;
		}
		else{
			relValue = relatedDocId + "";
		}
		cachedViewData.setPropertyWithString(relatingFieldName, relValue);
		User loginUser = this.getLoginUser();
		cachedViewData.update(loginUser);
	}

	/**
	 * 在查询时处理文档密级过虑条件
	 * @param filter
	 *            原查询过虑器
	 * @param whereBySql
	 *            原查询过虑器内容
	 * @throws WCMException
	 */
	private void makeDocLevelWhere(WCMFilter filter, StringBuffer whereBySql)
			throws WCMException {
		// Appends ' and (DOCLEVEL in(lower levels, own level) or DOCLEVEL is null or =0 or
		// CrUser=?)', binding the level ids in order and then the user's name. With no lower
		// levels, the test is DOCLEVEL=? on the user's own level. For example, own level 3 with
		// lower levels 1 and 2 gives in( ?, ?, ?) bound to 1, 2, 3.
		User user = getLoginUser();
		DocLevel docLevel = user.getDocLevel();
		int docLevelId = docLevel.getId();
		DocLevels docLevels = new DocLevelMgr().queryLowerDocLevels(user,
				docLevel);
		whereBySql.append(" and (");
		if (docLevels.isEmpty()) {
			whereBySql.append("WCMChnlDoc.DOCLEVEL" + "=?");
			filter.addSearchValues(docLevelId);
		} else {
			whereBySql.append("WCMChnlDoc.DOCLEVEL" + " in(");
			int nDict = docLevels.size();
			for (int i = 0; i < nDict; i++) {
				DocLevel subDocLevel = (DocLevel) docLevels.getAt(i);
				if (null != subDocLevel) {
					// Null entries add neither a placeholder nor a value, which keeps the counts
					// matched.
					whereBySql.append(" ?,");
					filter.addSearchValues(subDocLevel.getId());
				}
			}
			whereBySql.append(" ?)");
			filter.addSearchValues(docLevelId);
		}
		whereBySql.append(" or " + "WCMChnlDoc.DOCLEVEL" + " is null");
		whereBySql.append(" or " + "WCMChnlDoc.DOCLEVEL" + "=0");
		whereBySql.append(" or " + "WCMChnlDoc.CrUser" + "=?");
		filter.addSearchValues(user.getName());
		whereBySql.append(")");
	}
	
	/**
	 * @function 预览文档
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public String preview(MethodContext context)
	throws Throwable {
		// Runs the same rights checks as save, but without a workflow branch, and the record is
		// locked for edits. A new record gets a negative id, a creator and CRTIME, so it can be
		// rendered without being saved. The record is previewed under its channel and the URL is
		// signed with the key file.
		User user = this.getLoginUser();
		MetaViewData oMetaViewData = null;
		MetaView oMetaView = null;
		Channel oChannel = null;
		int docId = context.getObjectId();
		// 判断当前用户是否有权限在指定的栏目下创建或者修改文档
		boolean blnHasRight = false;
		if (docId == 0) {
			oChannel = findChannelById(context.getValue("ChannelId", 0));
			blnHasRight = AuthServer.hasRight(user, oChannel, 31);
			if (!blnHasRight)
				throw new WCMException(1002,
						I18NMessage.get(
								MetaDataCenterServiceProvider.class,
								"MetaDataCenterServiceProvider.label1",
								"没有权限在当前栏目[")
								+ oChannel.getName()
								+ "][ID="
								+ oChannel.getId()
								+ I18NMessage.get(
										MetaDataCenterServiceProvider.class,
										"MetaDataCenterServiceProvider.label2",
										"]下新建记录！"));
			oMetaView = findViewByChannel(oChannel);
			oMetaViewData = new MetaViewData(oMetaView);
			// The id is the user's id negated, so user 15 previews as record -15.
			oMetaViewData.setId(-user.getId());
			oMetaViewData.setCrUser(user);
			oMetaViewData.setProperty("CRTIME", CMyDateTime.now());
		} else {
			oMetaViewData = MetaViewData.findById(docId);
			if (oMetaViewData == null) {
				throw new WCMException(
						200006,
						I18NMessage
								.get(
										MetaDataCenterServiceProvider.class,
										"MetaDataCenterServiceProvider.label3",
										"没有找到指定的在指定视图下提交的数据！[Id=")
								+ docId + "]");
			}
			oChannel = oMetaViewData.getChannel();
			context.setValue("channelId", oChannel.getId());
			
			// 判断当前用户是否有权限在指定的栏目下修改文档
			if (!DocumentAuthServer.hasRight(user, oChannel,
					oMetaViewData.getDocument(),
					32))
				throw new WCMException(
						1002,
						I18NMessage
								.get(
										MetaDataCenterServiceProvider.class,
										"MetaDataCenterServiceProvider.label1",
										"没有权限在当前栏目[")
								+ oChannel.getName()
								+ "][ID="
								+ oChannel.getId()
								+ I18NMessage
										.get(
												MetaDataCenterServiceProvider.class,
												"MetaDataCenterServiceProvider.label5",
												"]下修改记录！"));
			oMetaView = oMetaViewData.getMetaView();
			// 修改元数据中心记录时，需要加锁
			oMetaViewData.validCanEditAndLock(user);
		}

		oMetaViewData = setViewDataProperties(context,oMetaViewData);
		// A one-slot array is passed as previewContent's file URL argument, and the preview
		// address comes back as the return value.
		String[] fileurls = new String[1];
		// 通过预览获取模板，生成预览地址，然后返回
		IPublishContent content = (IPublishContent)PublishElementFactory.makeElementFrom(oMetaViewData);
		IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(oChannel);
		content.setFolder(folder);
		String result;
		Map params = new HashMap();
		params.put("o_MetaViewData", oMetaViewData);
		result = PublishServer.getInstance().previewContent(content,fileurls,null, params);
		String tempPrivateKey = KEY_PRIVATE_PREVIEW_ACCESS;
		String[] tempFileUrls = new String[] { result };
		// The signing call receives the URL array and the key path, and its first element is then
		// returned inside a CDATA result element.
		PreviewURLSign.getUniqueSignedStrs(tempFileUrls, tempPrivateKey);
		return "<result><![CDATA["+tempFileUrls[0]+"]]></result>";
	}
	
	/**
	 * 在指定的元数据视图中校验指定的数据项在已有的数据中是否唯一
	 * 参数：ViewId 视图ID，FieldName 待校验的字段名称，FieldValue 待校验的字段值，
	 * ObjectId 修改时为记录的ID，新增时为0
	 * 
	 * @param context
	 *            上下文，不能为null，必须包含有效的操作人员信息(Name)
	 * @return boolean
	 * @throws java.lang.Throwable
	 */
	public boolean isValidOnlyField(MethodContext context)
	throws Throwable {
		// Returns true when no other row of the view's table, meaning one whose MetaDataId differs
		// from ObjectId, holds FieldValue in FieldName. An empty FieldValue always passes, and
		// ObjectId 0 compares against every row.
		String fieldName = context.getValue("FieldName");
		String fieldValue = context.getValue("FieldValue");
		int iViewId = context.getValue("ViewId",0);
		int objectId = context.getValue("ObjectId",0);
		if("".equalsIgnoreCase(fieldValue)) //属性可以为空
		{
			return true;
		}
		MetaView oMetaView = MetaView.findById(iViewId);
		if (oMetaView == null) {
			throw new WCMException(200006,
					I18NMessage.get(MetaDataDefServiceProvider.class,
							"MetaDataDefServiceProvider.label18",
							"指定的视图不存在！[Id=")
							+ iViewId + "]");
		}
		MetaViewData oMetaViewData = new MetaViewData(oMetaView);
		String tableName = oMetaViewData.getDbTableName();
		StringBuffer oBuf = new StringBuffer();
		oBuf.append(fieldName+"=? ").append(
				"and MetaDataId <>?"); 
		String selectFields = tableName+".MetaDataId";
		WCMFilter oFilter = new WCMFilter(tableName, oBuf.toString(), "",selectFields);
		// Indexes 0 and 1 bind the value and the excluded id to the two placeholders in order.
		oFilter.addSearchValues(0,fieldValue);
		oFilter.addSearchValues(1,objectId);
		logger.debug("[校验字段唯一性的执行SQL: ]"+oFilter);
		
		DBManager oDM = DBManager
				.getDBManager();
		if (null == oDM) {
			throw new WCMException(
					10,
					I18NMessage.get(MetaViewData.class,
							"MetaViewData.label21", "DBManaer配置不正确！"));
		} else if (!oDM.isStarted()) {
			throw new WCMException(
					10,
					I18NMessage.get(MetaViewData.class,
							"MetaViewData.label22", "DBManaer没有启动！"));
		}

		// 字段名直接拼入SQL，必须是表中的有效字段
		if (oDM.getFieldInfo(tableName, fieldName) == null) {
			throw new WCMException(CMyString.format(
					I18NMessage.get(MetaDataCenterServiceProvider.class,
							"MetaDataCenterServiceProvider.label52",
							"字段名【{0}】不是视图【{1}】中的有效字段！"),
					new String[] { fieldName, oMetaView.getName() }));
		}

		// A positive result from the query is read as another row already holding the value.
		if (oDM.sqlExecuteIntQuery(oFilter) > 0) {
			// 校验不通过，字段值已经存在
			return false;
		}
		return true;
	}
	
}
