/*
 * Exposes service methods that save, import, query, count, copy, delete and export metadata view
 * records, each taking its inputs from a MethodContext and the acting user from ContextHelper.
 * Saves check a channel right, copy request parameters onto a MetaViewData through
 * setViewDataProperties, and run view-specific index-number logic that either sets IdxID or
 * rewrites stored idxId values by SQL. They then persist the record and may start its document in
 * a workflow depending on DOCADD_INTO_FLOW. Queries build a WCMFilter in getQueryFilter, which
 * hands each field to makeFilter, appendFilterOfItem and setFilterOfDate so that SQL placeholders
 * and bound values are appended in the same order. Class-based listing and counting wrap that
 * filter in an exists subquery over XWCMClassInfoView, and the managers created in the constructor
 * plus the logger are the only instance state.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.JSONHelper;
import com.calbedor.ajaxservice.WCMProcessServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.center.xml.MetaViewDataExporter;
import com.calbedor.components.metadata.center.xml.MetaViewDataImporter;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IClassInfoMgr;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaDataDefHelper;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.ServiceInvocationException;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Instances keep no per-request state; each call reads the user from ContextHelper and its
 * parameters from the context it is given.
 */
public class MetaDataCenterServiceProviderForGB implements
		ISelfDefinedServiceProvider {

	/**
	 * Resolves which view a channel uses and which channels use a view; used by channel queries,
	 * copy and findViewByChannel.
	 */
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;
	/**
	 * Supplies the outline and searchable fields of a view when getQueryFilter builds the select
	 * list and criteria.
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr = null;
	private Logger logger = Logger
			.getLogger(MetaDataCenterServiceProviderForGB.class);

	/**
	 * Copies attachments from a source document to its new copy in the private copy method.
	 */
	private AppendixMgr m_oAppendixMgr = null;
	/**
	 * Lists child classifications for the exists subqueries and for the per-class counts.
	 */
	private IClassInfoMgr m_oClassInfoMgr = null;

	/**
	 * Each manager is looked up by id in DreamFactory once per instance; a cast fails with
	 * ClassCastException if the object returned for an id has another type.
	 */
	public MetaDataCenterServiceProviderForGB() {
		this.m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory
				.createObjectById("IMetaDataDefMgr");
		this.m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
				.createObjectById("IMetaViewEmployerMgr");
		this.m_oAppendixMgr = (AppendixMgr) DreamFactory
				.createObjectById("AppendixMgr");
		this.m_oClassInfoMgr = (IClassInfoMgr) DreamFactory
				.createObjectById("IClassInfoMgr");
	}

	/**
	 * 保存视图数据
	 * 
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public MetaViewData saveMetaViewData(MethodContext context)
			throws Throwable {
		// Creates a record when the context object id is 0, with the view taken from ViewId, or
		// loads and locks an existing one; then applies all request parameters, runs view-specific
		// index logic, saves, and for new records only may start the workflow.
		User loginUser = getLoginUser();
		Channel channel = null;

		// 判断权限
		channel = findChannelById(context.getValue("ChannelId", 0));
		// The channel comes from ChannelId and must exist, otherwise findChannelById throws; this
		// right is checked for edits as well as for new records.
		if (!AuthServer.hasRight(loginUser, channel, 31)) { // 31 新建文档
			throw new WCMException(1002, "没有权限在当前栏目[" + channel.getName()
					+ "][ID=" + channel.getId() + "]下新建记录！");
		}
		MetaView view = null; // 数据所属视图对象
		MetaViewData data = null; // 视图数据对象
		int id = 0;
		// The id is kept because the workflow step after saving runs only when it was 0, that is
		// for new records.
		if ((id = context.getObjectId()) == 0) {
			view = findViewById(context.getValue("ViewId", 0));
			data = new MetaViewData(view); // 新增数据对象
		} else {
			// An existing record supplies its own view, so ViewId is not read when editing.
			data = MetaViewData.findById(id);
			if (data == null) {
				throw new WCMException(200006,
						"没有找到指定的在指定视图下提交的数据！[Id=" + id + "]");
			}
			view = data.getMetaView();
			// 判断是否可以编辑及角色控制
			data.validCanEditAndLock(loginUser);
		}
		// Every request parameter becomes a property, ChannelId and ViewId included; this runs
		// before the view switch because the switch reads organcat and asks which properties
		// changed.
		setViewDataProperties(context, data);

		// Only views 39 and 40 get extra handling; records of any other view are saved with the
		// properties as given.
		switch (view.getId()) {
		case 39: // 政府信息公开特殊逻辑
			// 如果没有传递内容分类属性，那么用当垫栏目的名称在内容分类树中查找，如果有则则使用此内容分类
			if (data.isAddMode()
					&& CMyString.isEmpty(data.getPropertyAsString("organcat"))) {
				// For a new record without organcat, looks for a classification whose CName equals
				// the channel name and whose RootId is 1098, taking the first match's id; with no
				// match organcat stays empty.
				WCMFilter filter = new WCMFilter("", "CName=? and RootId=?", "");
				filter.addSearchValues(channel.getName());
				filter.addSearchValues(1098);
				ClassInfos classInfos = ClassInfos.openWCMObjs(null, filter);
				if (!classInfos.isEmpty()) {
					data.setProperty("organcat", String.valueOf(classInfos
							.getIdAt(0)));
				}
			}

			// Runs after organcat is filled so the index number can take the department code of
			// that classification.
			synIndexIdOnSaveGovInfo(data);
			break;
		case 40: // 机构代码特殊逻辑
			synIndexIdOnSaveDeptCode(data);
			break;
		}

		// The document is then found by the record's own id, so saving comes first to give a new
		// record its id.
		data.save(loginUser);

		// 新增时按配置将文档投入流转
		Document doc = Document.findById(data.getId());
		/** 是否投入流转 */
		boolean DOCADD_INTO_FLOW = "true".equalsIgnoreCase(ConfigServer
				.getServer().getSysConfigValue("DOCADD_INTO_FLOW",
						"true"));
		// DOCADD_INTO_FLOW is true when the system setting is absent; any value other than "true",
		// compared ignoring case, turns the workflow step off.
		if (id == 0 && DOCADD_INTO_FLOW) {
			try {
				WCMProcessServiceHelper.startDocumentInFlow(loginUser, doc,
						context);
			} catch (Throwable oE) {
				// The record is already saved here, so a workflow failure is reported with error
				// code 17080 and the original cause while the saved record stays in place.
				ServiceInvocationException ee = new ServiceInvocationException(
						"虽然已成功新增文档[" + doc.getTitle() + "-" + doc.getId()
								+ "]，但将其投入流转失败！", oE);
				ee.setErrorCode("17080");
				throw ee;
			}
		}
		return data;
	}

	/**
	 * 当更新机构代码时，同步更新政府信息公开数据的索引号
	 * 
	 * @param data
	 * @throws WCMException
	 */
	private void synIndexIdOnSaveDeptCode(MetaViewData data)
			throws WCMException {
		// Rewrites the department code inside stored idxId values of WCMMetaTableGovInfo rows
		// whose Publisher equals the department name. On edit it returns early unless DName or
		// DCode changed, and then works with their new values.
		String DName = data.getPropertyAsString("DName");
		String DCode = data.getPropertyAsString("DCode");
		// 索引号中需要被替换成新机构代码的旧值
		String[] aryOldPropVals = new String[] { "00000000", null };
		if (!data.isAddMode()) {
			boolean bModifyProp = false;
			if (data.isChangeProperty("DName")) {
				DName = data.getNewPropertyAsString("DName");
				bModifyProp = true;
			}

			// 若机构代码修改了，则同步到政府信息公开的索引号中
			if (data.isChangeProperty("DCode")) {
				// The old code is captured before DCode is overwritten with the new one, so both
				// the placeholder and the old code get replaced.
				aryOldPropVals[1] = DCode;
				DCode = data.getNewPropertyAsString("DCode");
				bModifyProp = true;
			}
			if (!bModifyProp)
				return;// 没有发生修改，则直接返回
		}

		// 直接通过SQL语句更新索引号
		String[] aryExAreRssCode = new String[] {
			"update WCMMetaTableGovInfo set idxId=replace(idxId, ?, ?) where Publisher=?"
		};
		// Example: old DCode A, new DCode B, DName X gives two updates,
		// replace(idxId,'00000000','B') and replace(idxId,'A','B'), both limited to Publisher =
		// 'X'; for a new record only the first runs.
		for ( int i=0; i<aryOldPropVals.length; i++ ) {
			if ( aryOldPropVals[i]!=null ) {
				String[] aryPrpVals = new String[] {
					aryOldPropVals[i], DCode, DName
				};
				DBManager.getDBManager().sqlExecuteUpdate(aryExAreRssCode, aryPrpVals);
			}
		}
	}

	/**
	 * 保存政府信息公开类型的视图数据
	 * 
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public MetaViewData saveMetaViewDataOfGov(MethodContext context)
			throws Throwable {
		// Always creates a new record in the view given by ViewId; unlike saveMetaViewData, the
		// channel comes from the organcat path through makeChannelId and is stored as the
		// ChannelId property, and each non-empty field of type 10 is turned from class names into
		// a class id before the index number is set.
		User loginUser = getLoginUser();
		int iViewId = context.getValue("ViewId", 0);
		MetaView view = findViewById(iViewId);
		MetaViewData data = new MetaViewData(view);
		setViewDataProperties(context, data);

		// 判断兼职栏目
		int site_channel_id = makeChannelId(context);
		// makeChannelId runs after setViewDataProperties, so the ChannelId set below overrides any
		// ChannelId request parameter.
		Channel oChannel = findChannelById(site_channel_id);
		if (!AuthServer.hasRight(loginUser, oChannel, 31)) {
			throw new WCMException(1002, "没有权限在当前栏目[" + oChannel.getName() + "][ID=" + oChannel.getId() + "]下新建记录！");
		}
		data.setProperty("ChannelId", site_channel_id);

		IMetaDataDefCacheMgr mgrDefCache = (IMetaDataDefCacheMgr) DreamFactory
				.createObjectById("IMetaDataDefCacheMgr");
		// The cached field map is keyed by property name; only fields of type 10 are converted,
		// all others keep their request values.
		HashMap hashViewFields = mgrDefCache.getMetaViewFields(view.getId());
		for (Iterator it = hashViewFields.keySet().iterator(); it.hasNext();) {
			String sPropName = (String) it.next();
			MetaViewField mvField = (MetaViewField) hashViewFields
					.get(sPropName);
			if (mvField.getType() != 10) {
				continue;
			}
			String sPropVal = data.getPropertyAsString(sPropName);
			// Values that are null or blank after trimming are left as they are.
			if (sPropVal == null || (sPropVal = sPropVal.trim()).length() == 0) {
				continue;
			}
			// The field's class id is the root for the name lookup; a name that matches nothing
			// sets the property to an empty string.
			sPropVal = convertToClassIds(mvField.getClassId(), sPropVal);
			data.setProperty(sPropName, sPropVal);
		}
		// Runs after the class conversion, so if organcat is a type 10 field it already holds an
		// id when queryDeptCode reads it.
		synIndexIdOnSaveGovInfo(data);
		data.save(loginUser);
		/** 是否投入流转 */
		boolean DOCADD_INTO_FLOW = "true".equalsIgnoreCase(ConfigServer
				.getServer().getSysConfigValue("DOCADD_INTO_FLOW",
						"true"));
		// 按配置将文档投入流转
		if (DOCADD_INTO_FLOW) {
			// Here the workflow start does not depend on the record being new, since this method
			// only creates records.
			Document doc = Document.findById(data.getId());
			try {
				WCMProcessServiceHelper.startDocumentInFlow(loginUser, doc,
						context);
			} catch (Throwable oE) {
				ServiceInvocationException ee = new ServiceInvocationException(
						"虽然已成功新增文档[" + doc.getTitle() + "-" + doc.getId()
								+ "]，但将其投入流转失败！", oE);
				ee.setErrorCode("17080");
				throw ee;
			}
		}
		return data;
	}

	/**
	 * 当保存政府信息公开时，需要同步建立数据的索引号
	 * 
	 * @param data
	 * @throws WCMException
	 */
	private void synIndexIdOnSaveGovInfo(MetaViewData data)
			throws WCMException {
		// Builds IdxID as department code, slash, first four characters of PubDate, dash, and the
		// last five digits of the record id. On edit it recomputes only when organcat or PubDate
		// changed, using their new values.
		String catSite = data.getPropertyAsString("organcat"); // 内容分类
		String PubDate = data.getPropertyAsString("PubDate");
		if (!data.isAddMode()) {
			boolean bModifyProp = false;
			if (data.isChangeProperty("organcat")) {
				catSite = data.getNewPropertyAsString("organcat");
				bModifyProp = true;
			}
			// 索引号是由发布日期首四位加系统ID值生成的
			if (data.isChangeProperty("PubDate")) {
				PubDate = data.getNewPropertyAsString("PubDate");
				bModifyProp = true;
			}
			if (!bModifyProp) // 没有发生修改，则直接返回
				return;
		}

		// The do-while(false) lets each check leave with break; nothing is set when both inputs
		// are blank or when PubDate has fewer than four characters after trimming.
		do {
			if (!((catSite != null && ((catSite = catSite.trim()).length() != 0))
					|| (PubDate != null && ((PubDate = PubDate.trim())
							.length() != 0))))
				break;
			// A missing or short PubDate stops here even when organcat is set, since the year part
			// is required.
			if (PubDate == null || (PubDate = PubDate.trim()).length() < 4)
				break;

			// 根据内容分类查找对应机构的代码
			String deptCode = queryDeptCode(catSite);

			// 取数据ID的后5位
			data.setNextId();
			// The id is read after setNextId. Example: id 123 gives "00000123", whose last five
			// characters are "00123"; with department code C and PubDate starting with YYYY the
			// result is "C/YYYY-00123". Ids longer than five digits keep only their last five.
			String dataId = "00000" + data.getId();
			String idxId = deptCode + "/" + PubDate.substring(0, 4) + "-"
					+ dataId.substring(dataId.length() - 5);
			logger.debug("Index Id:" + idxId);
			data.setProperty("IdxID", idxId);
		} while (false);
	}

	/**
	 * 由于政府信息公开类型的视图中 ChannelId 字段(对应“兼职栏目”字段)直接写到视图数据表里，所以这里需要处理一下此字段
	 * 
	 * @param context
	 * @return
	 * @throws WCMException
	 */
	private int makeChannelId(MethodContext context) throws WCMException {
		// Maps the organcat request value, a backslash path optionally followed by ';' and more,
		// to the channel of site SiteId named after the path's last segment. A missing or blank
		// organcat returns the fixed id 2386; a name with no channel throws.
		String catName = null;
		if ((catName = context.getValue("organcat")) == null
				|| ((catName = catName.trim()).length() == 0))
			return 2386;
		int site_channel_id = 0;
		// Only the text before the first ';' is used; a ';' at position 0 is not cut, so the whole
		// string is used then.
		int sem = catName.indexOf(";");
		if (sem > 0)
			catName = catName.substring(0, sem);
		int siteId = context.getValue("SiteId", 0);
		// Example: "A\B\ C;D" is cut to "A\B\ C", split on single backslashes, and its last
		// segment " C" is trimmed to "C" for the name lookup.
		String[] aryClaName = catName.split("\\\\");
		String cName = aryClaName[aryClaName.length - 1];
		cName = cName.trim();
		// SiteId defaults to 0 when the parameter is absent.
		Channel channel = Channel.findByName(siteId, cName);
		if (channel != null)
			site_channel_id = channel.getId();
		else
			throw new WCMException("指定的栏目[Name=" + cName + ",路径="
					+ catName + "]在站点[Id=" + siteId + "]下不存在！");
		return site_channel_id;
	}

	/**
	 * 导入视图数据
	 * 
	 * @param context
	 *            方法调用的上下文对象
	 * @return Reports 导入结果对象
	 * @throws Throwable
	 */
	public Reports importMetaViewDatas(MethodContext context) throws Throwable {
		// Requires right 31 on the ChannelId channel, then imports ImportFile into the view and
		// channel through MetaViewDataImporter and returns the importer's report.
		User loginUser = getLoginUser();
		MetaView view = null; // 数据所属视图对象
		Channel channel = null;

		// 判断权限
		channel = findChannelById(context.getValue("ChannelId", 0));
		if (!AuthServer.hasRight(loginUser, channel, 31)) { // 31 新建文档
			throw new WCMException(1002, "没有权限在当前栏目[" + channel.getName()
					+ "][ID=" + channel.getId() + "]下新建文档！");
		}
		view = findViewById(context.getValue("ViewId", 0));

		Reports reports = null;
		String sXslPath;

		// XMLSource defaults to 3, which uses data.xsl under the view's application path; any
		// other value takes the XSL path from the XSLFile parameter.
		if (context.getValue("XMLSource", 3) == 3) {
			sXslPath = MetaDataDefHelper.getViewApplicationPath(view.getId())
					+ "data.xsl";
		} else {
			sXslPath = context.getValue("XSLFile");
		}
		// 开始导入
		MetaViewDataImporter importer = new MetaViewDataImporter(loginUser,
				view, channel);
		reports = importer.importFromFile(1,
				context.getValue("ImportFile"), sXslPath);
		return reports;
	}

	/**
	 * 按照栏目配置的视图，通过包含子栏目，查询出所有的视图数据
	 * 
	 * @param context
	 * @return MetaViewDatas
	 * @throws Throwable
	 */
	public MetaViewDatas queryViewDatas(MethodContext context) throws Throwable {
		// Pages the records of one view across a set of channels: the view comes from ViewId, or
		// from the channel's configured view when ViewId is 0, and the channel set depends on
		// _queryType_ before being cut to channels where the user holds right 30.
		User loginUser = getLoginUser();
		Channel channel = null;
		MetaView view = null; // 数据所属视图对象

		int iViewId = context.getValue("ViewId", 0);
		if (iViewId > 0) { // 传递过来的是ViewId
			view = findViewById(iViewId);
		} else {
			channel = findChannelById(context.getValue("ChannelId", 0));
			view = findViewByChannel(channel);
		}

		// Empty starting set, filled with just the current channel when no wider query type is
		// chosen.
		Channels currChannels = new Channels(null, 1, 1);
		// channel stays null when a ViewId was given, so _queryType_ only matters on the ChannelId
		// path.
		if (channel != null) {
			int iQueryType = context.getValue("_queryType_", 0);
			// Contain-children resolves the channel and its children for the user through
			// WCMFilterMakerForContainsChildren; contain-all takes every channel employing the
			// view.
			if (iQueryType == ViewRangeConstants.SAME_VIEW_CONTAIN_CHILDREN) {
				WCMFilterMakerForContainsChildren fm = new WCMFilterMakerForContainsChildren(
						channel);
				fm.execute(loginUser);
				currChannels = fm.getCurrChannels();
			} else if (iQueryType == ViewRangeConstants.SAME_VIEW_CONTAIN_ALL) {
				currChannels = m_oMetaViewEmployerMgr.getEmployers(view, null);
			} else { // 默认为当前栏目
				currChannels.addElement(channel);
			}
		} else {
			// 若传入的是 view id，那么查询使用该视图的所有栏目
			currChannels = m_oMetaViewEmployerMgr.getEmployers(view, null);
		}

		// 过滤掉没有查看权限的频道
		for (int i = currChannels.size() - 1; i >= 0; i--) {
			// The loop runs backwards so removing a channel does not shift the indexes still to be
			// visited.
			Channel channel_ = (Channel) currChannels.getAt(i);
			if (channel_ != null && !AuthServer.hasRight(loginUser, channel_, 30)) {
				currChannels.remove(channel_, false);
			}
		}
		MetaViewDatas datas = new MetaViewDatas(view);

		// 获得检索条件过滤器
		WCMFilter filter = getQueryFilter(context, loginUser, view);
		// The select list built by getQueryFilter goes to the data set together with
		// ChnlDocSelectFields and is then removed from the filter before open().
		datas.setSelectFields(context.getValue("ChnlDocSelectFields"), filter
				.getSelect());
		filter.setSelect(null);

		// 追加传入的查询条件
		String sWhereOfLinkChnlDocs = context.getValue("_sqlWhere_");
		// _sqlWhere_ is raw SQL appended in parentheses with no bound values, joined by OR unless
		// IsOr is false. Example: where "a=?" and _sqlWhere_ "b=1" with the default give "a=? or
		// (b=1)".
		if (!CMyString.isEmpty(sWhereOfLinkChnlDocs)) {
			if (filter.getWhere().length() > 0) {
				boolean isOr = context.getValue("IsOr", true);
				filter.setWhere(filter.getWhere()
						+ (isOr ? " or " : " and ") + "("
						+ sWhereOfLinkChnlDocs + ")");
			} else {
				filter.setWhere("(" + sWhereOfLinkChnlDocs + ")");
			}
		}

		logger.debug(filter);

		// 指定分页信息
		datas.setPageSize(context.getPageSize());
		// Page size and index come from the context and are set before open() runs the query.
		datas.setCurrPage(context.getPageIndex());
		datas.open(currChannels, filter);
		return datas;
	}

	/**
	 * 获得检索条件过滤器
	 * 
	 * @param context
	 * @param loginUser
	 * @param view
	 * @return WCMFilter
	 * @throws WCMException
	 * @throws CMyException
	 */
	private WCMFilter getQueryFilter(MethodContext context, User loginUser,
			MetaView view) throws WCMException, CMyException {
		// AdvSearch=1 skips the field criteria entirely and adds only the content keyword
		// conditions to the context's extra filter.
		if (context.getValue("AdvSearch", 0) == 1) { // 高级检索
			WCMFilter filter = context.getExtraWCMFilter();
			makeContentSearchFilter(context, filter);
			return filter;
		}
		// Only fields shown in the outline or marked searchable are fetched; outline fields form
		// the select list and searchable fields form the criteria.
		MetaViewFields mvFields = m_oMetaDataDefMgr.getViewFields(loginUser,
				view, new WCMFilter("", "InOutline=1 or SearchField=1", ""));
		boolean bMultiTable = view.isMultiTable();
		WCMFilter filterOfWhere = new WCMFilter("", "", "");
		StringBuffer sbSelectFields = new StringBuffer((mvFields.size() + 1) * 10);

		StringBuffer sbWhereClause = new StringBuffer(mvFields.size() * 10);
		// MetaDataId is placed first so the key is always selected, and each outline field is then
		// added after a comma.
		sbSelectFields.append("MetaDataId"); // 添加主键

		String sTrueTableName = view.getTrueTableName();
		for (int i = 0, size = mvFields.size(); i < size; i++) {
			MetaViewField mvField = (MetaViewField) mvFields.getAt(i);
			if (mvField == null)
				continue;

			// 要检索的显示字段
			if (mvField.isInOutline()) {
				sbSelectFields.append(",");
				// In a single-table view whose column name differs from the field name, the column
				// is aliased to the field name, e.g. "F_TITLE TITLE"; multi-table views select by
				// field name.
				if ( bMultiTable || mvField.getDBName().equalsIgnoreCase(mvField.getName()) ) {
					sbSelectFields.append(mvField.getName());
				} else {
					sbSelectFields.append(mvField.getDBName() + " " + mvField.getName());
				}
			}

			// 检索条件
			if (mvField.isSearchField()) {
				boolean isAssociatedProp = false;
				// Criteria qualify the column with the view's table name, using the field name in
				// multi-table views and the column name otherwise.
				String sDBFieldName = sTrueTableName + "." + (bMultiTable ? mvField.getName() : mvField
										.getDBName());
				// The search value is the request parameter named after the field, null when
				// absent, which makeFilter treats as no criterion for non-date fields.
				String sFieldVal = context.getValue(mvField.getName());

				// 非高级检索时，将枚举类型和内容分类类型的描述值转换为存储值
				if (!context.getValue("_isAdvanceSearch_", false)) {
					// Unless _isAdvanceSearch_ is true, enumeration descriptions and
					// classification names typed by the user are replaced by stored codes or ids
					// before matching.
					sFieldVal = getIdsFromDescs(mvField, sFieldVal);
				}

				// 内容分类的检索需要扩展到原字段值
				if (mvField.getType() == 9
						|| mvField.getType() == 10) {
					// Fields of type 9 or 10 are matched as comma-wrapped items inside the stored
					// column value.
					isAssociatedProp = true;
				}

				// One IsOr flag, true by default, joins the groups of different fields.
				makeFilter(filterOfWhere, sbWhereClause, sDBFieldName, mvField
						.getDBType(), sFieldVal, context.getValue("IsOr", true), context,
						isAssociatedProp);				
			}
		}

		filterOfWhere.setSelect(sbSelectFields.toString());
		if (sbWhereClause.length() > 0)
			filterOfWhere.setWhere(sbWhereClause.toString());

		WCMFilter extraWCMFilter = context.getExtraWCMFilter();

		// 先将 Where 和 SearchValues 清空，以避免传递过来新的值干扰现场
		extraWCMFilter.setWhere(null);
		// The extra filter's own where text and search values are dropped before merging, so its
		// placeholders cannot mix with the values bound here; its other settings are merged in.
		if ( extraWCMFilter.getSearchValues()!=null ) {
			extraWCMFilter.getSearchValues().clear();
		}
		filterOfWhere.mergeWith(extraWCMFilter);
		return filterOfWhere;
	}
	/**
	 * 正文关键字检索
	 * @param ctx
	 * @param filterOfWhere
	 */
	@SuppressWarnings("unchecked")
	private void makeContentSearchFilter(MethodContext ctx, WCMFilter filterOfWhere) {
		// Uses the database-specific CLOB match on the Content column with one placeholder per
		// word.
		String sSubStrSQL = DBManager.getDBManager().getDBType()
				.sqlFilterForClob("Content", "?");
		// AllSearchWords requires every word, OneOfSearchWords any word, and NotSearchWords
		// negates the AND of its words, so a record is excluded only if it contains all of them.
		String[] sConditionVarName = new String[] { "AllSearchWords",
				"OneOfSearchWords", "NotSearchWords" };
		boolean[] bIsAnd_Judges = new boolean[] { true, false, true }; // 多个关键字之间是否为and关系
		boolean[] bIsNot_Judges = new boolean[] { false, false, true }; // 是否对整个条件取反
		for (int i = 0; i < sConditionVarName.length; i++) {
			String sCondition = ctx.getValue(sConditionVarName[i]);
			if (sCondition == null || (sCondition = sCondition.trim()).length() == 0)
				continue;
			// Words split on single spaces, so two spaces in a row produce an empty word bound as
			// "%%".
			String[] sConditionWordItem = sCondition.trim().split(" ");
			int iConditionWordNum = sConditionWordItem.length; // 分隔后的单词数
			StringBuffer sbCondition = null;
			// Each group is appended to the existing where with AND, so groups from the three
			// parameters accumulate.
			if (CMyString.isEmpty(filterOfWhere.getWhere()))
				sbCondition = new StringBuffer(iConditionWordNum
						* (sSubStrSQL.length() + 10));
			else {
				sbCondition = new StringBuffer(filterOfWhere.getWhere().length()
						+ iConditionWordNum * (sSubStrSQL.length() + 10));
				sbCondition.append(filterOfWhere.getWhere());
				sbCondition.append(" and ");
			}

			if (bIsNot_Judges[i])
				sbCondition.append(" not ");
			sbCondition.append("(");
			String sSearchOperator = bIsAnd_Judges[i] ? " and " : " or ";
			// Example: OneOfSearchWords "x y" gives "((expr) or (expr))" with "%x%" and "%y%"
			// bound in that order; the trailing operator is cut after the loop.
			for (int j = 0; j < iConditionWordNum; j++) {
				sbCondition.append("(");
				sbCondition.append(sSubStrSQL);
				sbCondition.append(")");
				sbCondition.append(sSearchOperator);
				filterOfWhere.addSearchValues('%' + sConditionWordItem[j] + '%');
			}
			sbCondition.setLength(sbCondition.length()
					- sSearchOperator.length());
			sbCondition.append(")");
			filterOfWhere.setWhere(sbCondition.toString());
		}

	}

	/**
	 * 将枚举类型和内容分类类型的描述值转换为存储值，多个值以‘|’或空格隔开
	 * @param mvField
	 * @param sFieldVal
	 * @return
	 * @throws WCMException
	 */
	private String getIdsFromDescs(MetaViewField mvField, String sFieldVal)
			throws WCMException {
		// Null or empty input is returned unchanged.
		if (CMyString.isEmpty(sFieldVal)) {
			return sFieldVal;
		}
		String[] aryDescs = null;
		boolean asTokenForZH = false;
		// A '|' anywhere makes '|' both the separator and the joiner of the result; otherwise
		// whitespace splits and a space joins.
		if (sFieldVal.indexOf('|') >= 0) {
			aryDescs = sFieldVal.split("\\|");
			asTokenForZH = true;
		} else {
			aryDescs = sFieldVal.split("\\s");
		}
		// Format -1 maps descriptions through the field's enum map and format 10 looks up
		// classification names; any other format returns the value unchanged.
		switch (MetaDataConstants.formatOfEnumValue(mvField.getType())) {
		case -1: {
			StringBuffer sb = new StringBuffer(
					100);
			HashMap hmEnmValue = mvField
					.getEnmValueMap(false);
			String sCodeName = null;
			// Unknown descriptions are dropped, and if none match the result is empty. Example:
			// map High→3, Low→1 and input "High|Mid|Low" give "3|1".
			for (int i = 0; i < aryDescs.length; i++) {
				sCodeName = (String) hmEnmValue
						.get(aryDescs[i]);
				if (sCodeName != null) {
					sb.append(sCodeName);
					sb.append(asTokenForZH ? "|" : " ");
				}
			}
			if ( sb.length()>0) {
				char c = sb.charAt(sb.length() - 1);
				if (c == '|' || c == ' ') {
					sb.setLength(sb.length() - 1);
				}
			}
			sFieldVal = sb.toString();
			break;
		}
		case 10: {
			// Builds "(ClassInfoId=root or RootId=root) and (CName like ? or ...)" with each
			// trimmed description bound without added wildcards, then returns the matching ids
			// joined by the same separator.
			WCMFilter filter = new WCMFilter();
			StringBuffer sb = new StringBuffer(100);
			sb.append("(");
			sb.append("ClassInfoId=" + mvField.getClassId());
			sb.append(" or RootId=" + mvField.getClassId());
			sb.append(")");
			if (aryDescs.length > 0)
				sb.append(" and (");
			for (int i = 0; i < aryDescs.length; i++) {
				sb.append(" (CName like ?) ");
				filter.addSearchValues(aryDescs[i].trim());
				if (i < aryDescs.length - 1)
					sb.append("or");
			}
			sb.append(")");
			filter.setWhere(sb.toString());
			sFieldVal = ClassInfos.openWCMObjs(null, filter)
					.getIdListAsString(asTokenForZH ? '|' : ' ');
			break;
		}
		}
		return sFieldVal;
	}

	/**
	 * 把查询条件加到查询过滤器中
	 * 
	 * @param filter
	 *            查询过滤器
	 * @param sbWhere
	 *            Where字段的缓存
	 * @param sColumnName
	 *            要检索的字段名称
	 * @param iColumnType
	 *            要检索的字段类型
	 * @param sFieldVal
	 *            检索的值
	 * @param isOr
	 *            多个值时连接的关系符
	 * @param ctx
	 *            方法调用上下文对象
	 * @param bWrapWithProp
	 *            检索的字段值是否用逗号包住
	 * @throws CMyException
	 */
	private void makeFilter(WCMFilter filter, StringBuffer sbWhere,
			String sColumnName, int iColumnType, String sFieldVal, boolean isOr,
			MethodContext ctx, boolean bWrapWithProp) throws CMyException {
		// Appends one parenthesised group for a field to sbWhere and binds its values into filter
		// in the same order; an empty value adds nothing, except for TIMESTAMP columns, whose
		// ranges come from other parameters.
		String[] aryVals = null;
		if (CMyString.isEmpty(sFieldVal) && iColumnType != Types.TIMESTAMP) // 日期时间字段的特殊性处理
			return;

		if (iColumnType != Types.TIMESTAMP) {
			// The connector to earlier groups is written only when sbWhere already has text.
			if (sbWhere.length() > 0) {
				sbWhere.append(isOr ? " or " : " and ");
			}

 			boolean asTokenForZH = false;
			if (sFieldVal.indexOf('|') >= 0) {
				aryVals = sFieldVal.split("\\|");
				asTokenForZH = true;
			} else {
				aryVals = sFieldVal.split("\\s");
			}

			sbWhere.append("(");
			// Wrapped columns become ',' concatenated with the column and ',' through the
			// database-specific concat, and each value becomes ",v,". Example: stored "3,12" is
			// compared as ",3,12,"; searching 3 binds "%,3,%" and matches, while 1 does not.
			if ( bWrapWithProp ) {
				sColumnName = DBManager.getDBManager().getDBType().sqlConcatStr(
								"','", sColumnName, "','");
			}
			for ( int i=0; i<aryVals.length; i++ ) {
				aryVals[i] = aryVals[i].trim();
				if (bWrapWithProp) {
					aryVals[i] = "," + aryVals[i] + ",";
				}
				appendFilterOfItem(filter, sbWhere, sColumnName, iColumnType,
						aryVals[i], ctx, isOr);

				// 以‘|’隔开的值用 or 连接，否则用 and 连接
				if (i < aryVals.length - 1) {
					// Within one field, '|'-separated values are ORed and whitespace-separated
					// values ANDed, regardless of isOr. Example: "a|b" gives "(col like ? or col
					// like ?)".
					sbWhere.append(asTokenForZH ? " or " : " and ");
				}
			}

			sbWhere.append(")");
		} else {
			// 日期类型按起止时间处理
			appendFilterOfItem(filter, sbWhere, sColumnName, iColumnType, sFieldVal, ctx, isOr);
		}
	}

	/**
	 * 将级别较低的检索条件生成Where语句的附属法方法
	 * 
	 * @param filter
	 *            查询过滤器
	 * @param sbWhere
	 *            缓存Where语句的对象
	 * @param sColumnName
	 *            要检索的字段名
	 * @param iColumnType
	 *            要检索的字段类型
	 * @param sFieldVal
	 *            要检索的字段值
	 * @param ctx
	 *            方法调用的上下文对象
	 * @param isOr
	 *            多个检索条件之间的间隔关系
	 * @throws CMyException
	 */
	private void appendFilterOfItem(WCMFilter filter, StringBuffer sbWhere,
			String sColumnName, int iColumnType, String sFieldVal, MethodContext ctx, boolean isOr) throws CMyException {
		// Writes one condition for VARCHAR, INTEGER, TIMESTAMP or CLOB columns; other column types
		// add nothing.
		if (CMyString.isEmpty(sFieldVal) && iColumnType != Types.TIMESTAMP)
			return;
		switch (iColumnType) {
		case Types.VARCHAR: {
			sbWhere.append(sColumnName);
			// A leading '-' negates the match: "-abc" gives "col not like ?" bound to "%abc%".
			if (sFieldVal.startsWith("-")) {
				sbWhere.append(" not");
				sFieldVal = sFieldVal.substring(1);
			}
			sbWhere.append(" like ?");
			filter.addSearchValues("%" + sFieldVal + "%");
			break;
		}
		case Types.INTEGER: {
			sbWhere.append(sColumnName);
			// A leading '-' gives "col !=?": "-5" binds 5. The remaining text must parse as an
			// int, otherwise NumberFormatException propagates.
			if (sFieldVal.startsWith("-")) {
				sbWhere.append(" !");
				sFieldVal = sFieldVal.substring(1);
			}
			sbWhere.append("=?");
			filter.addSearchValues(Integer.parseInt(sFieldVal)); // 如果数据库类型配置有错，那么这里会抛出异常
			break;
		}
		case Types.TIMESTAMP: { // 如果是日期类型，那么支持起止时间的检索方式

			// The property name is the column without its table prefix; range values are read from
			// that name plus the _dateStartSuffix_ and _dateEndSuffix_ values. Example: T.PubDate
			// with suffix "_start" reads PubDate_start.
			String propName = sColumnName.substring(sColumnName.indexOf(".") + 1);
			// 检索条件范围从...
			boolean blnStartExist = false;
			String sStartDateTagName = null;
			if ((sStartDateTagName = ctx.getValue("_dateStartSuffix_")) != null) {
				String sStartDate = ctx.getValue(propName + sStartDateTagName);
				if (!CMyString.isEmpty(sStartDate)) {
					blnStartExist = true;
					// The start bound opens a parenthesis that is closed after the end bound.
					if (sbWhere.length() > 0) {
						sbWhere.append(isOr ? " or " : " and ");
					}
					sbWhere.append("(");
					setFilterOfDate(filter, sbWhere, sColumnName, sStartDate,
							">=?", isOr);
				}
			}

			// ...到
			String sEndDateTagName = null;
			if ((sEndDateTagName = ctx.getValue("_dateEndSuffix_")) != null) {
				String sEndDate = ctx.getValue(propName + sEndDateTagName);
				if (!CMyString.isEmpty(sEndDate)) {
					// With a start present the end is joined by AND inside the same parenthesis,
					// giving "(col>=? and col<=?)"; an end alone gets the outer connector and no
					// parenthesis.
					if (blnStartExist)
						sbWhere.append(" and ");
					else if (sbWhere.length() > 0) {
						sbWhere.append(isOr ? " or " : " and ");
					}
					setFilterOfDate(filter, sbWhere, sColumnName, sEndDate,
							"<=?", isOr);
				}
			}

			if (blnStartExist) {
				sbWhere.append(")");
			}

			// 非高级检索时，按字段值匹配日期
			if (!ctx.getValue("_isAdvanceSearch_", false) && !CMyString.isEmpty(sFieldVal)) {
				// Outside advanced search a non-empty field value also adds an exact "col=?" date
				// match, joined with the outer connector.
				if (sbWhere.length() > 0) {
					sbWhere.append(isOr ? " or " : " and ");
				}
				setFilterOfDate(filter, sbWhere, sColumnName, sFieldVal, "=?", isOr);
			}

			break;
		}
		case Types.CLOB: {
			// Each space-separated word becomes its own CLOB match, all joined by AND; the final "
			// and ", five characters, is cut.
			String sClobFilter = DBManager.getDBManager().getDBType()
					.sqlFilterForClob(sColumnName, "?");
			String[] aryWords = sFieldVal.split(" ");
			for (int i = 0; i < aryWords.length; i++) {
				filter.addSearchValues("%" + aryWords[i] + "%");
				sbWhere.append(sClobFilter);
				sbWhere.append(" and ");
			}
			sbWhere.setLength(sbWhere.length() - 5);
			break;
		}
		}
	}

	/**
	 * 获得日期类型的检索条件
	 * 
	 * @param filter
	 *            查询过滤器
	 * @param sbWhere
	 *            Where字段的缓存对象
	 * @param sColumnName
	 *            要检索的日期字段名
	 * @param sFieldVal
	 *            检索值
	 * @param sSymOfDate
	 *            日期运算符
	 * @param isOr
	 *            多个检索条件的运算关系
	 * @throws CMyException
	 */
	private void setFilterOfDate(WCMFilter filter, StringBuffer sbWhere,
			String sColumnName, String sFieldVal, String sSymOfDate, boolean isOr) throws CMyException {
		// Empty values add nothing; otherwise the text is parsed into a CMyDateTime and bound
		// after the column and operator.
		if (!CMyString.isEmpty(sFieldVal)) {
			sbWhere.append(sColumnName);
			sbWhere.append(sSymOfDate);
			CMyDateTime sFieldValOfDate = new CMyDateTime();
			sFieldValOfDate.setDateTimeWithString(sFieldVal);
			filter.addSearchValues(sFieldValOfDate);
		}
	}
	
	/**
	 * 查询视图数据
	 * @param context
	 * @return MetaViewData
	 * @throws Throwable
	 */
	public MetaViewData findViewDataById(MethodContext context) throws Throwable {
		// Object id 0 returns a new unsaved record of the view from ViewId, or of ChannelId's
		// configured view. Otherwise the record is loaded; with ViewId given only administrators
		// pass, and otherwise access is checked against ChannelId's channel, or the record's own
		// channel when the record is not linked to that channel.
		User loginUser = getLoginUser();
		int iObjId = context.getObjectId();
		int iViewId = context.getValue("ViewId", 0);
		int iChannelId = context.getValue("ChannelId", 0);
		MetaViewData data = null;// 视图数据对象
		if ((iObjId) == 0) {
			MetaView view = null;// 数据所属视图对象
			if (iViewId > 0)
				view = findViewById(iViewId);
			else {
				Channel channel = findChannelById(iChannelId);
				view = findViewByChannel(channel);
			}
			data = new MetaViewData(view);
		} else {
			data = MetaViewData.findById(iObjId);
			if (data == null) {
				throw new WCMException(200006,
						"指定的指定视图数据的对象没有找到！[ID=" + iObjId + "]");
			}
			if (iViewId > 0) {
				if (!loginUser.isAdministrator()) {
					throw new WCMException(1002,
							"您不是管理员，没有权限查看视图下的数据！");
				}
			} else {
				Channel channel = findChannelById(iChannelId);
				if (ChnlDoc.findByDocAndChnl(iObjId, channel.getId()) == null)
					channel = data.getChannel();
				validateRight(loginUser, data, channel, 34, "查看");
			}
		}
		return data;
	}

	/**
	 * 验证是否有权限操作条件数据
	 * 
	 * @param loginUser
	 * @param data
	 * @param channel
	 * @throws WCMException
	 */
	private void validateRight(User loginUser, MetaViewData data,
			Channel channel, int iRightValue, String sRightDesc)
			throws WCMException {
		// The record's creator, compared by user name ignoring case, passes without a channel
		// right check.
		if (loginUser.getName().equalsIgnoreCase(data.getCrUserName())) {
			return;
		}
		if (!AuthServer.hasRight(loginUser, channel, 34)) {
			throw new WCMException(1002, "没有权限在当前栏目[" + channel.getName()
					+ "][ID=" + channel.getId() + "]下" + sRightDesc + "数据！");
		}
	}

	/**
	 * 删除视图下的数据
	 */
	public Reports deleteViewDatas(MethodContext context) throws Throwable {
		// Deletes each comma-separated id on its own; missing ids are skipped without a report,
		// and a right or delete failure for one id is recorded in the report without stopping the
		// rest.
		User loginUser = getLoginUser();
		String sObjIds = context.getObjectIds();
		Reports r = new Reports("删除视图数据");

		int[] iaObjIds = CMyString.splitToInt(sObjIds, ",");
		for (int i = 0; i < iaObjIds.length; i++) {
			MetaViewData data = MetaViewData.findById(iaObjIds[i]);
			if (data == null)
				continue;
			try {
				// Administrators and the creator pass; others need right 33 on the record's
				// channel.
				validateRight(loginUser, data, 33);
				data.delete(loginUser);
				r.addSucessedReport("删除视图数据[ID=" + iaObjIds[i] + "]成功！");
			} catch (Exception e) {
				r.addFailedReport("删除视图数据[ID=" + iaObjIds[i] + "]失败！", e);
			}
		}
		return r;
	}

	/**
	 * 复制数据记录
	 * 
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public Reports copy(MethodContext context) throws Throwable {
		// Copies each selected document into each target channel whose view matches the document's
		// docKind, recording every refusal in the report instead of throwing.
		Reports reps = new Reports("复制文档");
		Channel channel_ = null;
		User loginUser = getLoginUser();
		Channels channels = Channels.findByIds(loginUser, context
				.getValue("ToChannelIds")); // 目标栏目列表
		ChnlDocs docs = ChnlDocs.findByIds(loginUser, context.getObjectIds()); // 所有要复制的文档
		MetaView view = null; // 从指定的栏目中获取视图

		// 如果不是管理员，那么需要过滤掉没有权限的记录
		if (!loginUser.isAdministrator()) {
			// Non-administrators lose source documents whose channel lacks right 34, each logged
			// as a failure.
			ChnlDoc cd = null;
			for (int i = docs.size(); i >= 0; i--) {
				cd = (ChnlDoc) docs.getAt(i);
				if (cd != null) {
					channel_ = cd.getChannel();
					if (!AuthServer.hasRight(loginUser, channel_, 34)) {
						reps.addFailedReport("复制失败:没有权限查看栏目[ID="
								+ channel_.getId() + ",Name="
								+ channel_.getDispDesc() + "]下的文档", null);
						docs.remove(i);
					}
				}
			}
		}

		for (int i = 0, size = channels.size(); i < size; i++) {
			channel_ = (Channel) channels.getAt(i);
			if (channel_ == null)
				continue;
			// A target channel without right 31 is skipped for all documents.
			if (!AuthServer.hasRight(loginUser, channel_, 31)) {
				reps.addFailedReport("复制失败:没有权限在栏目[ID=" + channel_.getId()
						+ ",Name=" + channel_.getDispDesc() + "]下创建文档", null);
				continue;
			}
			// The target channel's view is compared with each document's docKind property;
			// documents whose docKind is 0 are skipped without a report.
			view = this.m_oMetaViewEmployerMgr.getViewOfEmployer(channel_);

			for (int j = 0, jSize = docs.size(); j < jSize; j++) {
				ChnlDoc chnldoc = (ChnlDoc) docs.getAt(j);
				int iRefViewId = chnldoc == null ? 0 : chnldoc.getPropertyAsInt("docKind", 0);
				if (chnldoc == null || iRefViewId == 0)
					continue;

				if (view.getId() != iRefViewId) {
					reps.addFailedReport("复制失败:栏目[ID=" + channel_.getId()
							+ ",Name=" + channel_.getDispDesc() + "]使用的视图［ID="
							+ view.getId() + ",Name=" + view.getDesc()
							+ "]和当前栏目视图[ID=" + iRefViewId + "]不一致", null);
				} else {
					copy(chnldoc, channel_, reps, loginUser);
				}
			}
		}
		return reps;
	}

	/**
	 * 复制数据对象
	 * 
	 * @param srcChnlDoc
	 * @param toChannel
	 * @param rep
	 * @param currUser
	 * @throws Throwable
	 */
	private void copy(ChnlDoc srcChnlDoc, Channel toChannel, Reports rep,
			User currUser) throws Throwable {
		// Clones the source record, points it at the target channel and saves it as a new record;
		// attachments are copied only when the save produced an id different from the source.
		if (srcChnlDoc == null)
			return;
		MetaViewData srcObj = MetaViewData.findById(srcChnlDoc.getDocId());
		MetaViewData obj = (MetaViewData) srcObj.cloneToNewObj();
		obj.setMetaView(srcObj.getMetaView());
		obj.setProperty("channelId", toChannel
				.getId());
		obj.save(currUser);

		if (srcObj.getId() != obj.getId()) {
			this.m_oAppendixMgr.copyAppendixes(
					Document.findById(srcObj.getId()), Document.findById(obj
							.getId()));
		}
		rep.addSucessedReport("成功复制记录[" + srcObj.getTitle() + "]到栏目["
				+ toChannel.getDispDesc() + "]！");
	}

	private void validateRight(User loginUser, MetaViewData data,
			int iRightValue) throws WCMException {
		// Administrators and the creator pass; otherwise the channel comes from getChannelId, or
		// from the ChannelId property when that is not positive, and must exist.
		if (loginUser.isAdministrator()
				|| loginUser.getName().equalsIgnoreCase(data.getCrUserName()))
			return;

		int iChnlId = data.getChannelId();
		if (iChnlId <= 0) {
			iChnlId = data.getPropertyAsInt("ChannelId", 0);
		}
		Channel channel = findChannelById(iChnlId);
		if (!AuthServer.hasRight(loginUser, channel, iRightValue)) {
			throw new WCMException(1002, "您没有权限操作视图数据[ID="
					+ data.getId() + "]！");
		}
		return;
	}

	/**
	 * 获得当前登录用户
	 * 
	 * @return
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * 查找栏目对象
	 * 
	 * @param iChnlId
	 * @return
	 * @throws WCMException
	 */
	private Channel findChannelById(int iChnlId) throws WCMException {
		// A missing channel becomes WCMException 200006, so callers never receive null.
		Channel channel = Channel.findById(iChnlId);
		if (channel == null) {
			throw new WCMException(200006, "没有找到指定的栏目[ID=" + iChnlId + "]！");
		}
		return channel;
	}

	/**
	 * 查找视图
	 * 
	 * @param iViewId
	 * @return MetaView
	 * @throws WCMException
	 */
	private MetaView findViewById(int iViewId) throws WCMException {
		// A missing view throws, so callers never receive null.
		MetaView view = MetaView.findById(iViewId);
		if (view == null) {
			throw new WCMException("指定的视图不存在！[Id=" + iViewId + "]");
		}
		return view;
	}

	private MetaView findViewByChannel(Channel channel) throws WCMException {
		// A channel with no configured view throws instead of returning null.
		MetaView view = this.m_oMetaViewEmployerMgr.getViewOfEmployer(channel);
		if (view == null) {
			throw new WCMException("指定栏目没有配置视图！[栏目信息=" + channel + "]");
		}
		return view;
	}

	/**
	 * 设值
	 * 
	 * @param context
	 * @param data
	 * @return MetaViewData
	 * @throws WCMException
	 */
	public static MetaViewData setViewDataProperties(MethodContext context,
			MetaViewData data) throws WCMException {
		// Copies every request parameter onto the record: strings trimmed, arrays reduced to their
		// trimmed first element or null when empty, other objects set as is. Example: Title " A "
		// and Tag ["x ","y"] set Title "A" and Tag "x".
		Map p = context.getParams();
		for (Iterator it = p.keySet().iterator(); it.hasNext();) {
			String sKey = (String) it.next();
			Object objVal = p.get(sKey);
			if (objVal instanceof String) {
				data.setProperty(sKey, ((String) objVal).trim());
			} else if (objVal instanceof String[]) {
				String aryVal[] = (String[]) objVal;
				if (aryVal == null || aryVal.length == 0)
					data.setProperty(sKey, (String) null);
				else
					data.setProperty(sKey, aryVal[0].trim());
			} else {
				data.setProperty(sKey, objVal);
			}
		}
		return data;
	}

	/**
	 * Resolves ';'-separated classification names under root siteObjId to a single class id
	 * string. A name with a backslash is walked level by level and, if fully found, returned at
	 * once; plain names are matched together by CName in one query and the first row's id is
	 * returned. Empty input or no match yields "".
	 */
	private String convertToClassIds(int siteObjId, String aryClassName)
			throws WCMException {
		if (CMyString.isEmpty(aryClassName))
			return "";
		WCMFilter classFilter = new WCMFilter("", "", "", String.valueOf("CLASSINFOID"));
		String[] aryClaName = aryClassName.split(";");
		StringBuffer sbWhere = new StringBuffer(aryClaName.length * 2 + 20);
		sbWhere.append("RootId=? and CName in(");
		classFilter.addSearchValues(siteObjId);
		boolean b = false;
		for (int i = 0; i < aryClaName.length; i++) {
			aryClaName[i] = aryClaName[i].trim();
			if (aryClaName[i].length() == 0)
				continue;
			if (aryClaName[i].lastIndexOf('\\') >= 0) {
				String[] arySubClassName = aryClaName[i].split("\\\\");
				// Example: "A\B" under root R looks up child A of R, then child B of A; a missing
				// level gives 0 and that path is skipped.
				int iClassId = siteObjId;
				for (int j = 0; j < arySubClassName.length; j++) {
					if (CMyString.isEmpty(arySubClassName[j]))
						continue;
					iClassId = queryClassId(iClassId, arySubClassName[j]);
					if (iClassId == 0)
						break;
				}
				if (iClassId > 0) {
					return String.valueOf(iClassId);
				}
				continue;
			}
			b = true;
			sbWhere.append("?,");
			classFilter.addSearchValues(aryClaName[i]);
		}
		// Without any plain names there is no IN list to query.
		if (!b)
			return "";
		// Drops the trailing comma before closing the IN list.
		sbWhere.setLength(sbWhere.length() - 1);
		sbWhere.append(")");
		classFilter.setWhere(sbWhere.toString());
		// Rows are capped at the number of names, though only the first row's id is returned.
		classFilter.setMaxRowNumber(aryClaName.length);
		StringBuffer sbClassIds = new StringBuffer(aryClaName.length * 2);
		ClassInfos classInfos = ClassInfos.openWCMObjs(null, classFilter);
		if (classInfos != null && !classInfos.isEmpty()) {
			sbClassIds.append(classInfos.getIdAt(0));
			return sbClassIds.toString();
		}
		return "";
	}

	/**
	 * 根据父分类ID和子分类名称查找到子分类的ID
	 * 
	 * @param parentId
	 * @param childName
	 * @return int 找到时返回分类ID，没有找到时返回0
	 * @throws WCMException
	 */
	private int queryClassId(int parentId, String childName)
			throws WCMException {
		// Exact match on parent id and name; returns the first id found or 0.
		WCMFilter classFilter = new WCMFilter("", "ParentId=? and CName=?", "", String.valueOf("CLASSINFOID"));
		classFilter.setMaxRowNumber(1);
		classFilter.addSearchValues(parentId);
		classFilter.addSearchValues(childName);
		ClassInfos classInfos = ClassInfos.openWCMObjs(null, classFilter);
		if (classInfos != null && !classInfos.isEmpty())
			return classInfos.getIdAt(0);
		return 0;
	}

	private static String queryDeptCode(String classIds) {
		// classIds is passed to findByIds as given; with no match a fixed default code is
		// returned, otherwise the CCODE property of the first class.
		ClassInfos classes = ClassInfos.findByIds(null, classIds);
		if (classes.isEmpty()) {
			// 没有查找到机构代码时使用默认代码
			return "00001434-9";
		} else {
			ClassInfo classInfo = (ClassInfo) classes.getAt(0);
			String sCode = classInfo.getPropertyAsString("CCODE");
			return sCode;
		}
	}

	/**
	 * 查询指定分类视图数据的基本过滤器
	 * 
	 * @param classInfoId
	 *            分类对象
	 * @param view
	 *            视图对象
	 * @param context
	 *            方法调用上下文对象
	 * @return WCMFilter 返回生成的基本过滤器
	 * @throws WCMException
	 */
	private WCMFilter getFilter(ClassInfo classInfoId, MetaView view,
			MethodContext context) throws WCMException {
		// Builds an exists subquery tying view rows to XWCMClassInfoView by ViewId and MetaDataId,
		// optionally limited to one class and, when withChildren is true, all its descendants;
		// results are ordered by MetaDataId descending.
		if (view == null)
			return null;
		boolean withChildren = context.getValue("withChildren", false);
		WCMFilter filter = new WCMFilter("", "", "MetaDataId desc");
		StringBuffer sbWhere = new StringBuffer(300);
		sbWhere.append("exists(select XWCMClassInfoView.MetaDataId");
		sbWhere.append(" from XWCMClassInfoView");
		sbWhere.append(" where XWCMClassInfoView.ViewId = ?");
		filter.addSearchValues(view.getId());

		// 未指定分类时不加分类条件
		if (classInfoId != null) {
			String ClassInfoIds = String.valueOf(classInfoId.getId());

			// 包含所有子分类的数据
			if (withChildren) {
				User loginUser = getLoginUser();
				String childrenIds = m_oClassInfoMgr.queryChildrenWithAllLevel(
						loginUser, classInfoId, null);
				if (childrenIds != null && childrenIds.length() > 0)
					ClassInfoIds = ClassInfoIds + "," + childrenIds;
			}

			// Each id gets its own placeholder and the final comma is overwritten with ')'.
			// Example: ids "5,7,9" give "in (?,?,?)".
			sbWhere.append(" and XWCMClassInfoView.ClassInfoId in (");
			String[] ids = ClassInfoIds.split(",");
			for (int i = 0; i < ids.length; i++) {
				sbWhere.append("?,");
				filter.addSearchValues(ids[i]);
			}
			sbWhere.setCharAt(sbWhere.length() - 1, ')');
		}
		String sTrueTableName = view.getTrueTableName();
		// The subquery is correlated to the view's table name, so the outer query has to read from
		// that table.
		sbWhere.append(" and XWCMClassInfoView.MetaDataId=" + sTrueTableName + ".MetaDataId)");
		filter.setWhere(sbWhere.toString());
		return filter;
	}

	/**
	 * 查询某个视图的所有对象
	 * 
	 * @param context
	 * @return MetaViewDatas 返回视图数据集合
	 * @throws Throwable
	 */
	public MetaViewDatas queryObjectsOfView(MethodContext context)
			throws Throwable {
		// Requires viewId, then combines the class filter from getFilter with the search criteria
		// from getQueryFilter and opens all matching records; a classInfoId that finds no class
		// leaves the class condition out.
		int iViewId = context.getValue("viewId", 0);
		if (iViewId == 0) {
			throw new WCMException("没有指定视图的id[viewId]");
		}
		MetaView view = MetaView.findById(iViewId);
		if (view == null) {
			throw new WCMException("指定的视图[id=" + iViewId
					+ "]不存在");
		}
		int iClassInfoId = context.getValue("classInfoId", 0);
		ClassInfo classInfo = ClassInfo.findById(iClassInfoId);

		MetaViewDatas datas = new MetaViewDatas(view);
		// 获得检索条件过滤器
		WCMFilter filterOfWhere = getQueryFilter(context, getLoginUser(), view);
		// The select list is blanked so the merged filter keeps the data set's own select.
		filterOfWhere.setSelect("");
		WCMFilter filter = getFilter(classInfo, view, context);
		filter.mergeWith(filterOfWhere);
		datas.open(filter);
		return datas;
	}

	/**
	 * 得到视图的所有分类下的数据的数量
	 * 
	 * @param context
	 * @return String 用JSON的格式形如{'id1':'count1','id2':'count2'} 其中id1为分类的id,count1为数量
	 * @throws Throwable
	 */
	public String queryObjectsCountOfView(MethodContext context)
			throws Throwable {
		// Returns a JSON map from class id to record count. classInfoIds selects the classes
		// directly; otherwise the children of classInfoId are counted, and when that class is
		// missing the key "0" also holds the count over the whole view. An empty map becomes
		// {"NoObject":0}.
		int iViewId = context.getValue("viewId", 0);
		if (iViewId == 0) {
			throw new WCMException("没有指定视图的id[viewId]");
		}
		MetaView view = MetaView.findById(iViewId);
		if (view == null) {
			throw new WCMException("指定的视图[id=" + iViewId
					+ "]不存在");
		}

		// 获得检索条件过滤器
		WCMFilter filterOfWhere = getQueryFilter(context, getLoginUser(), view);
		filterOfWhere.setSelect("");
		logger.debug("filterOfWhere:" + filterOfWhere);

		User loginUser = getLoginUser();
		HashMap map = new HashMap();
		ClassInfos classInfos = null;
		String classInfoIds = context.getValue("classInfoIds");
		if (classInfoIds != null)
			classInfos = ClassInfos.findByIds(loginUser, classInfoIds);
		else {
			ClassInfo classInfo = null;
			String strClassInfoId = context.getValue("classInfoId");
			// A non-numeric classInfoId raises NumberFormatException here.
			if (strClassInfoId != null)
				classInfo = ClassInfo.findById(Integer.parseInt(strClassInfoId));
			if (classInfo == null) {
				int count = this.queryObjectsCountOfClassInfo(view, null,
						filterOfWhere);
				map.put("0", new Integer(count));
			}
			classInfos = m_oClassInfoMgr.queryChildren(loginUser, classInfo,
					null);
		}
		ClassInfo classInfo_ = null;
		for (int i = 0, size = classInfos.size(); i < size; i++) {
			classInfo_ = (ClassInfo) classInfos.getAt(i);
			if (classInfo_ == null)
				continue;
			// Each class's count includes its descendants, since queryObjectsCountOfClassInfo
			// always expands children.
			int count = this.queryObjectsCountOfClassInfo(view, classInfo_,
					filterOfWhere);
			map.put(String.valueOf(classInfo_.getId()), new Integer(count));
		}
		if (map.size() == 0)
			map.put("NoObject", new Integer(0));
		context.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(map, 0);
	}

	/**
	 * 获得指定分类下，指定视图的数量
	 * 
	 * @param view
	 * @param classInfo
	 * @param filterOfWhere
	 *            附加的检索条件过滤器
	 * @return 返回匹配的记录数
	 * @throws WCMException
	 */
	public int queryObjectsCountOfClassInfo(MetaView view, ClassInfo classInfo,
			WCMFilter filterOfWhere) throws WCMException {
		if (view == null)
			return 0;
		// iClassInfoId is fixed at 1, so whenever a class is given all its descendants are
		// included in the count.
		int iClassInfoId = 1;
		WCMFilter filter = new WCMFilter("", "", "");
		StringBuffer sbWhere = new StringBuffer(300);

		sbWhere.append("exists(select XWCMClassInfoView.MetaDataId");
		sbWhere.append(" from XWCMClassInfoView");
		sbWhere.append(" where XWCMClassInfoView.ViewId = ?");
		filter.addSearchValues(view.getId());

		// 未指定分类时不加分类条件
		if (classInfo != null) {
			String ClassInfoIds = String.valueOf(classInfo.getId());

			// 包含所有子分类的数据
			if (iClassInfoId != 0) {
				User loginUser = getLoginUser();
				String childrenIds = m_oClassInfoMgr.queryChildrenWithAllLevel(
						loginUser, classInfo, null);
				if (childrenIds != null && childrenIds.length() > 0)
					ClassInfoIds = ClassInfoIds + "," + childrenIds;
			}

			sbWhere.append(" and XWCMClassInfoView.ClassInfoId in (");
			String[] ids = ClassInfoIds.split(",");
			for (int i = 0; i < ids.length; i++) {
				sbWhere.append("?,");
				filter.addSearchValues(ids[i]);
			}
			sbWhere.setCharAt(sbWhere.length() - 1, ')');
		}
		String sTrueTableName = view.getTrueTableName();
		sbWhere.append(" and XWCMClassInfoView.MetaDataId=" + sTrueTableName + ".MetaDataId)");
		filter.setWhere(sbWhere.toString());
		filter.mergeWith(filterOfWhere);

		// select and from are set after the merge so the merged filter cannot change them; the
		// query returns a single count.
		filter.setSelect("count(*)");
		filter.setFrom(sTrueTableName);
		return DBManager.getDBManager().sqlExecuteIntQuery(filter);
	}

	/**
	 * 导出视图数据
	 * 
	 * @param context
	 * @return String 得到导出后的文件地址
	 * @throws Throwable
	 */
	public String exportViewDatas(MethodContext context) throws Throwable {
		// Loads each comma-separated id into the view from ViewId or ChannelId's view, checks
		// right 34, adds the document's title and content as DOCTITLE and DOCCONTENT, and zips the
		// set through MetaViewDataExporter. Ids that fail to load are skipped; a right failure
		// aborts the whole export.
		User loginUser = getLoginUser();

		String sObjIds = context.getObjectIds();
		MetaView view = null; // 数据所属视图对象
		Channel channel = null;

		int iViewId = context.getValue("ViewId", 0);
		if (iViewId > 0) { // 传递过来的是ViewId
			view = findViewById(iViewId);
		} else {
			channel = findChannelById(context.getValue("ChannelId", 0));
			view = findViewByChannel(channel);
		}

		MetaViewDatas datas = new MetaViewDatas(view);

		int[] iaObjIds = CMyString.splitToInt(sObjIds, ",");
		// The buffer is sized to the number of requested ids so every loaded record fits.
		datas.setMaxBufferSize(iaObjIds.length);
		for (int i = 0; i < iaObjIds.length; i++) {
			MetaViewData data = new MetaViewData(view);
			if (data.loadById(iaObjIds[i], "*")) {
				// The id is set explicitly after loadById, before the right check reads the
				// record.
				data.setMetaDataId(iaObjIds[i]);
				validateRight(loginUser, data, 34);
				Document doc = Document.findById(iaObjIds[i],
						"DocTitle,DocContent");
				data.getProperties().put("DOCTITLE", doc.getTitle());
				data.getProperties().put("DOCCONTENT", doc.getContent());
				datas.addElement(data);
			}
		}
		MetaViewDataExporter exporter = new MetaViewDataExporter(view);
		return exporter.exportToZip(datas);
	}
}
