/*
 * Lists the records of a metadata view for a publishing list tag, reading them either through the
 * channel-document table or straight from the view's own data table. parse resolves the channel
 * first, from the ChannelId attribute or the enclosing folder, and then hands control to the base
 * list parser. findObjects and isValidate resolve the view once through makeCurrView, which also
 * stores it in the context under "Curr.View". findObjects then picks one of three queries:
 * explicit MetaDataIds, a document query scoped to the channel, or a query on the view table
 * filtered by status, channel, Where, Order and NUM. The select-field lists are built once for
 * each tag item and cached on it. analyzeQuotes turns the tag's channel attributes into template
 * quotes and relies on setTagItem having been called first.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.DocumentsGetHelper;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserHelper;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.SQLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class WCMTagParserViewDatas extends BaseTagParser4List {
	private static final Logger LOG = Logger
			.getLogger(WCMTagParserViewDatas.class);

	/**
	 * Columns always selected when the table is WCMDOCUMENT. makeSelectFields starts from element
	 * 0, so this list must never be empty.
	 */
	private static ArrayList FIELDS_DEFAULT_LIST_OF_DOCUMENT;
	static {
		FIELDS_DEFAULT_LIST_OF_DOCUMENT = new ArrayList(16); // 默认装入的字段
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCID");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCCHANNEL");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCSTATUS");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCTITLE");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCKIND");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCVERSION");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCRELTIME");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCPUBTIME");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("CRTIME");
	}
	/**
	 * Default columns for any table other than WCMDOCUMENT, which in practice means a view's data
	 * table.
	 */
	private static ArrayList FIELDS_DEFAULT_LIST_OF_METADATA;
	static {
		FIELDS_DEFAULT_LIST_OF_METADATA = new ArrayList(4); // 默认装入的字段
		FIELDS_DEFAULT_LIST_OF_METADATA.add("MetaDataId");
		FIELDS_DEFAULT_LIST_OF_METADATA.add("ChannelId");
		FIELDS_DEFAULT_LIST_OF_METADATA.add("CRTIME");
	}

	/**
	 * Looked up through the factory in the constructor and used by makeCurrView to find the view
	 * bound to a channel.
	 */
	private IMetaViewEmployerMgr m_oViewEmployerMgr = null;
	/**
	 * Resolved once and then reused, because makeCurrView returns early once this is set, so the
	 * instance keeps it across later calls.
	 */
	private MetaView m_oCurrView = null;
	/**
	 * Filled by makeCurrChannel and may stay null. It decides which query branch findObjects takes
	 * and how results are scoped.
	 */
	private BaseChannel m_oChannel = null;
	/**
	 * Only setTagItem sets this and only analyzeQuotes reads it.
	 */
	private TagItem m_oTagItem = null;

	private Logger m_oLogger = Logger.getLogger(WCMTagParserViewDatas.class);

	public WCMTagParserViewDatas() {
		m_oViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
				.createObjectById("IMetaViewEmployerMgr");
	}

	/**
	 * The channel must be resolved before super.parse, because findObjects and makeCurrView read
	 * m_oChannel. When it is null, m_oCurrFolder is left unchanged.
	 */
	public String[] parse(PublishTagContext _context) throws WCMException {
		makeCurrChannel(_context);
		if (m_oChannel != null)
			m_oCurrFolder = (IPublishFolder) PublishElementFactory
					.makeElementFrom(m_oChannel);
		return super.parse(_context);
	}

	public void makeCurrChannel(PublishTagContext _context) {
		// 1. 取ChannelId属性
		try {
			// 0 is the default and means the attribute is absent, so the channel is then taken
			// from the tag tree instead.
			int nChannelId = _context.getAttribute("ChannelId", 0);
			if (nChannelId != 0) {
				m_oChannel = Channel.findById(nChannelId);
			} else
				// 2. .从标签树中获取所在的栏目
				m_oChannel = WCMTagParserHelper.findFolderHost(_context
						.getTagItem(), _context, false);
		} catch (Exception e) {
			// Any failure is only logged at debug level, so m_oChannel keeps its previous value,
			// which may be null.
			m_oLogger.debug(e);
		}
	}

	/**
	 * Chooses the data source in this order: MetaDataIds if given, then the document table when a
	 * channel is known and DirectFromMetaTable is false, and otherwise the view's own table.
	 */
	protected CMSBaseObjs findObjects(PublishTagContext _context)
			throws WCMException {

		// 1. 找当前元数据视图检索
		makeCurrView(_context);

		// 2. 根据元数据ID集合 找
		String sMetaDataIds = _context.getAttribute("MetaDataIds");
		// The trimmed value is assigned back, so an attribute that holds only whitespace counts as
		// absent.
		if (sMetaDataIds != null && (sMetaDataIds = sMetaDataIds.trim()).length() > 0) { // 直接指定了元数据ID集合
			return MetaViewDatas.findByIds(m_oCurrView, sMetaDataIds); // 按ID集合条件获取列表
		}

		// 3. 不指定元数据ID时，按自定义条件 或 最新时间倒序排序
		String sExtraWhere = _context.getAttribute("Where");
		String sOrder = _context.getAttribute("Order");

		if (m_oChannel != null &&
				!_context.getAttribute("DirectFromMetaTable", false)) { // 指定到了栏目，直接从文档表中找(带上元数据部分条件)
			// This filter carries only the order so that mergeWith brings it into the main filter
			// along with the exists condition built below.
			WCMFilter extraFilter = new WCMFilter(null, null, sOrder);

			// 将Where属性里的条件以exists的形式拼到文档表里
			if (!CMyString.isEmpty(sExtraWhere))
				sExtraWhere = "exists(select "
						+ m_oCurrView.getTrueTableName() + ".MetaDataId from "
						+ m_oCurrView.getTrueTableName() + " where ("
						+ sExtraWhere + ") and WCMChnlDoc.DocId="
						+ m_oCurrView.getTrueTableName() + ".MetaDataId"
						+ ")";
			else
				sExtraWhere = "exists(select "
						+ m_oCurrView.getTrueTableName() + ".MetaDataId from "
						+ m_oCurrView.getTrueTableName()
						+ " where  WCMChnlDoc.DocId="
						+ m_oCurrView.getTrueTableName() + ".MetaDataId"
						+ ")";
			// Example: for view table T and Where "a=1" the clause becomes exists(select
			// T.MetaDataId from T where (a=1) and WCMChnlDoc.DocId=T.MetaDataId), which keeps only
			// documents that have a row in the view table.
			extraFilter.setWhere(sExtraWhere);

			// 从主表找:所属视图=$视图ID
			WCMFilter filter = new WCMFilter("WCMChnlDoc",
					"WCMChnlDoc.DocKind=?", "", getSelectFields("WCMDOCUMENT",
							"TRS_DOCUMENT", _context));
			filter.mergeWith(extraFilter);
			// Binds the single DocKind placeholder to the view id, so only documents of this
			// view's kind match.
			filter.addSearchValues(m_oCurrView.getId());

			IPublishFolder folder = (IPublishFolder) PublishElementFactory
					.makeElementFrom(m_oChannel);
			// Preview allows extra statuses taken from the folder root's cache. Publish allows
			// only the outline-publishable statuses.
			if (_context.isPreview()) // 预览模式
				return getPreviewContents(folder, filter);
			else
				// 发布模式
				return getPublishedContents(filter);
		} else { // 当前用的VIEWDATAS数据表
			WCMFilter filter = new WCMFilter(null, null, null);

			StringBuffer sbWhere = new StringBuffer(
					300);
			// && 在元数据表中检索
			sbWhere
					.append("exists(select WCMChnlDoc.DocId from WCMChnlDoc where WCMChnlDoc.ChnlId>=1 and WCMChnlDoc.Modal>=1 and WCMChnlDoc.DocId=");
			sbWhere.append(m_oCurrView.getTrueTableName() + ".MetaDataId");
			// 且文档类型为当前视图
			sbWhere.append(" and WCMChnlDoc.docKind =? ");
			// Values are bound in the same order as the placeholders: view id first, then each
			// status, then the site or channel id.
			filter.addSearchValues(m_oCurrView.getId());

			// 且是可以发布的
			// 发布或预览模式的处理
			int[] pStatuses = Status.getStatusCanDoPubInOutline();
			if (_context.isPreview()) {
				if (m_oChannel != null) {
					IPublishFolder folder = (IPublishFolder) PublishElementFactory
							.makeElementFrom(m_oChannel);
					// Preview with a known channel widens the statuses to the root's cached
					// statuses plus the default ones.
					pStatuses = getPreviewStatus(folder);
				}
			}
			sbWhere.append(" and WCMChnlDoc.DOCSTATUS in(");
			for (int i = 0; i < pStatuses.length; i++) {
				sbWhere.append("?,");
				filter.addSearchValues(pStatuses[i]);
			}
			if (pStatuses.length > 0) {
				// Example: statuses {s1, s2} produce "in(?,?," and the trim turns it into
				// "in(?,?)".
				sbWhere.setLength(sbWhere.length() - 1); // 删除最后的一个逗号
			}
			sbWhere.append(")");

			// 在当前栏目下才检索，如果不是栏目，则不限定
			if (m_oChannel != null
					&& !_context.getAttribute("IgnoreChannel", false)) {
				if (m_oChannel.isSite()) {
					sbWhere
							.append(" and WCMChnlDoc.ChnlId in(select WCMChannel.ChannelId from WCMChannel where WCMChannel.SiteId=?)");
					// For a site, the site's own id is matched against WCMChannel.SiteId, so
					// documents from every channel of the site qualify.
					filter.addSearchValues((m_oChannel.getId()));
				} else {
					Channel oChannel = (Channel) m_oChannel;
					// 只检索本栏目
					if (!oChannel.isOnlySearch()) {
						sbWhere.append(" and WCMChnlDoc.ChnlId=?");
						filter.addSearchValues(m_oChannel.getId());
					}

					// 栏目检索限制：查询条件，可用于对文档的特定属性进行查询
					String sQuery = oChannel.getQuery();
					if (sQuery != null && sQuery.length() > 0) {
						// sbWhere already holds the exists text at this point, so the " and ("
						// form is the one used.
						sbWhere.append(sbWhere.length() > 0 ? " and (" : "(");
						sbWhere.append(sQuery);
						sbWhere.append(')');
					}
				}
			}
			sbWhere.append(")");

			// 加入TRS_VIEWDATA标签中WHERE属性的检索条件
			if (!CMyString.isEmpty(sExtraWhere))
				sbWhere.append(" and (" + sExtraWhere + ")");

			filter.setWhere(sbWhere.toString());

			// 排序字段合法性考虑
			if (CMyString.isEmpty(sOrder)
					|| !SQLUtil.isValidOrder(m_oCurrView.getTrueTableName(),
							sOrder)) {
				if (LOG.isDebugEnabled())
					LOG.debug("Invalid order by:" + sOrder);
				// An empty order, or one that SQLUtil rejects for the view table, falls back to
				// newest MetaDataId first.
				sOrder = "MetaDataId desc"; // 默认
			}
			filter.setOrder(sOrder);

			MetaViewDatas viewDatas = new MetaViewDatas(m_oCurrView);

			// 取需要查询的字段列表: 默认字段 + 标签中指定的字段
			String sSelectFields = getSelectFields(m_oCurrView
					.getTrueTableName().toUpperCase(), "TRS_VIEWDATA", _context);
			// The cache key uses the upper-cased table name, so every call for the same view
			// shares one cached field list on the tag item.
			viewDatas.setSelectFieldsOfMetaTable(sSelectFields);

			// 增加指定分页数 默认300
			int nMaxNum = _context.getAttribute("NUM", -1);
			if (nMaxNum == -1) {
				nMaxNum = 300;
				// The default is written back to the tag item, so later readers of NUM see 300.
				// The same number sets both the page size and the buffer size.
				_context.getTagItem().setAttribute("NUM", nMaxNum);
			}
			viewDatas.setPageSize(nMaxNum);
			viewDatas.setMaxBufferSize(nMaxNum);
			viewDatas.open(filter);

			return viewDatas;
		}

	}

	// ============= 检索前、中端校验 =============
	protected boolean isValidate(PublishTagContext _context)
			throws WCMException {
		// Only resolves the view. A missing view raises WCMException, and every other case returns
		// true.
		makeCurrView(_context);
		return true;
	}

	/**
	 * The view comes from a positive ViewId, or from the upper host when its substance is a
	 * MetaView, or else from the view bound to the current Channel.
	 */
	private void makeCurrView(PublishTagContext _context) throws WCMException {
		if (m_oCurrView != null)
			return;

		// 按ViewId属性
		int nViewId = _context.getAttribute("ViewId", 0);
		if (nViewId > 0) {
			m_oCurrView = MetaView.findById(nViewId);
		} else {
			// 从当前所在的其他对象上和引用关系上 取出当前元数据视图
			IPublishElement upperHost = _context.getUpperHost();
			CMSObj subinstance = upperHost.getSubstance();
			if (subinstance instanceof MetaView)
				m_oCurrView = (MetaView) subinstance;
			else { // 否则指定了栏目/或在栏目上
				// A site or a null channel is rejected here, and the message names the class of
				// the host substance.
				if (m_oChannel == null || !(m_oChannel instanceof Channel)) {
					throw new WCMException(
							I18NMessage
									.get(
											WCMTagParserViewDatas.class,
											"WCMTagParserViewDatas.label1",
											"置标使用场景不对，只能用在元数据视图、指定栏目或者指定文档上！当前对象是[")
									+ subinstance.getClassName(true)
									+ I18NMessage
											.get(
													WCMTagParserViewDatas.class,
													"WCMTagParserViewDatas.label2",
													"]的实例"));

				}
				m_oCurrView = m_oViewEmployerMgr
						.getViewOfEmployer((Channel) m_oChannel);
			}
		}

		// Also covers a ViewId that finds nothing and a channel that has no bound view.
		if (m_oCurrView == null) {
			throw new WCMException(
					I18NMessage
							.get(WCMTagParserViewDatas.class,
									"WCMTagParserViewDatas.label3",
									"没有关联的视图！"));
		}

		// 放入上下文扩展属性中
		Map hExtraAttributes = _context.getExtraAttributes();
		if (hExtraAttributes == null) {
			hExtraAttributes = new HashMap(1);
			_context.setExtraAttributes(hExtraAttributes);
		}
		// The view is published to the context so that other code reading "Curr.View" can find it.
		hExtraAttributes.put("Curr.View", m_oCurrView);
	}

	/**
	 * Joins the statuses cached for the folder's root with the outline-publishable ones, without
	 * removing duplicates. Example: 2 cached and 3 default statuses give an array of length 5. A
	 * null cache result returns only the defaults.
	 */
	private int[] getPreviewStatus(IPublishFolder _folder)
			throws WCMException {
		IPublishFolder root = _folder.getRoot();
		IFolderPubStatusCacheMgr m_oCacheMgr = (IFolderPubStatusCacheMgr) DreamFactory
				.createObjectById("IFolderPubStatusCacheMgr");

		int[] pCanDoPubStatusIds = m_oCacheMgr
				.findStatusesCanDoIncreasePub(root.getType(),
						root.getId());
		int[] pCanDoPubLogicIds = Status.getStatusCanDoPubInOutline();
		if (pCanDoPubStatusIds == null) {
			return pCanDoPubLogicIds;
		}
		int pStatusIds[] = new int[pCanDoPubStatusIds.length
				+ pCanDoPubLogicIds.length];
		System.arraycopy(pCanDoPubStatusIds, 0, pStatusIds, 0,
				pCanDoPubStatusIds.length);
		System.arraycopy(pCanDoPubLogicIds, 0, pStatusIds,
				pCanDoPubStatusIds.length, pCanDoPubLogicIds.length);
		return pStatusIds;
	}

	private int[] getPublishStatus() throws WCMException {
		return Status.getStatusCanDoPubInOutline();
	}

	/**
	 * 预览模式下获取栏目中可预览的文档
	 * 
	 * @param _folder
	 *            当前栏目
	 * @param _filter
	 *            附加的检索条件
	 * @return 符合条件的文档集合
	 */
	private CMSBaseObjs getPreviewContents(IPublishFolder _folder,
			WCMFilter _filter) throws WCMException {

		return getContents(getPreviewStatus(_folder), _filter);
	}

	/**
	 * 发布模式下获取栏目中可发布的文档
	 * 
	 * @param _filter
	 *            附加的检索条件
	 * @return 符合条件的文档集合
	 */
	private CMSBaseObjs getPublishedContents(WCMFilter _filter)
			throws WCMException {

		return getContents(getPublishStatus(), _filter);
	}

	/**
	 * 根据文档状态和传入的filter检索文档
	 * 
	 * @param _pStatuses
	 *            文档状态集合
	 * @param _filter
	 *            附加的检索条件
	 * @return 符合条件的文档集合，状态集合为空时返回null
	 */
	private CMSBaseObjs getContents(int[] _pStatuses, WCMFilter _filter)
			throws WCMException {
		// A null or empty status set yields null, and findObjects then returns that null.
		if (_pStatuses == null || _pStatuses.length <= 0) {
			return null;
		}
		DebugTimer aTimer = new DebugTimer();
		aTimer.start();
		// The row cap comes from the publish server's template-parse configuration.
		WCMFilter filter = new WCMFilter("", "", "");
		filter
				.setMaxRowNumber(PublishServerConfigMapper
						.getTemplateParseConfig()
						.getWcmOutlineContentsMaxNum());

		String sWhere = "WCMCHNLDOC.DOCSTATUS in(?";
		// Example: three statuses produce "WCMCHNLDOC.DOCSTATUS in(?,?,?)", with values bound at
		// indices 0, 1 and 2.
		filter.addSearchValues(0, _pStatuses[0]);
		int nSize = _pStatuses.length;
		for (int i = 1; i < nSize; i++) {
			sWhere += ",?";
			filter.addSearchValues(i, _pStatuses[i]);
		}
		sWhere += ")";
		filter.setWhere(sWhere);
		if (_filter != null)
			filter.mergeWith(_filter);

		m_oLogger.debug(filter);

		Documents docs = null;
		// The optimized path works only with a Channel, so a site or a null channel raises an
		// error here.
		if (Document.DOCUMENTS_GET_OPTIMIZE) {
			if (m_oChannel == null || !(m_oChannel instanceof Channel)) {
				throw new WCMException(I18NMessage.get(WCMTagParserViewDatas.class , "WCMTagParserViewDatas.label4", "置标使用场景不对，只能用在元数据视图或指定栏目上！当前对象是[")
						+ m_oChannel
						+ I18NMessage.get(WCMTagParserViewDatas.class , "WCMTagParserViewDatas.label2", "]的实例"));
			}
			docs = DocumentsGetHelper.getDocuments((Channel) m_oChannel,
					filter);
		} else {
			DocumentMgr mgr = (DocumentMgr) DreamFactory
					.createObjectById("DocumentMgr");
			// The non-optimized path passes m_oChannel as it is to DocumentMgr.
			docs = mgr.getDocuments(m_oChannel, filter);
		}

		aTimer.stop();
		return docs;
	}

	/**
	 * 根据当前的引用信息获取select中需要select的字段
	 * 
	 * @param _sTableName
	 *            表名，可以是副表(WCMViewData_*)，也可以是主表(WCMDocument)
	 * @param _sElementTagName
	 *            标签名，如TRS_VIEWDATA
	 * @param _tagContext
	 *            PublishTagContext 当前标签所在的上下文对象
	 * @return 查询语句中的字段名部分，字段之间都是以逗号隔开
	 */
	protected String getSelectFields(String _sTableName,
			String _sElementTagName, PublishTagContext _tagContext) {
		// Example: table "WCMDocument" gives the key "WCMDOCUMENT.SELECT".
		String sKey = (_sTableName + ".SELECT").toUpperCase(); // 保持页面上一致:WCMDocument.Select
		String sSelectFields = _tagContext.getTagItem()
				.getExtraAttributeValue(sKey);
		// The value is checked again while synchronized on the tag item, so concurrent parses of
		// the same tag build and store the list only once.
		if (sSelectFields == null)
			synchronized (_tagContext.getTagItem()) {
				sSelectFields = _tagContext.getTagItem().getExtraAttributeValue(
						sKey);
				if (sSelectFields == null) {
					sSelectFields = makeSelectFields(_sTableName,
							_sElementTagName, _tagContext);
					_tagContext.getTagItem().setExtraAttribute(sKey,
							sSelectFields);
				}
			}

		return sSelectFields;
	}

	/**
	 * Starts with the default columns joined by commas, then appends the tag's Fields entries that
	 * are not defaults. Fields missing from the table are dropped with a warning.
	 */
	private String makeSelectFields(String _sTableName, String _sTagName,
			PublishTagContext _tagContext) {
		ArrayList arDefaultFields = null;
		if (_sTableName.equalsIgnoreCase("WCMDOCUMENT"))
			arDefaultFields = FIELDS_DEFAULT_LIST_OF_DOCUMENT;
		else
			arDefaultFields = FIELDS_DEFAULT_LIST_OF_METADATA;
		String sSelectFields = (String) arDefaultFields.get(0);

		int nSize = arDefaultFields.size();
		for (int i = 1; i < nSize; i++)
			sSelectFields += "," + arDefaultFields.get(i);

		// 取标签设定的Fields属性
		ArrayList listChildFields = TagParseHelper.makeSelectFields(
				_tagContext.getTagItem(), _sTagName);
		DBManager dbMgr = DBManager.getDBManager();
		int nSize1 = listChildFields.size();
		for (int i = 0; i < nSize1; i++) {
			String sFieldName = (String) listChildFields.get(i);
			// indexOf compares with equals, so a field that differs from a default only in letter
			// case is still appended.
			if (arDefaultFields.indexOf(sFieldName) < 0) {
				try {
					if (dbMgr.getFieldInfo(_sTableName, sFieldName) == null) {
						// 提示错误
						_tagContext.addWarning(I18NMessage.get(WCMTagParserViewDatas.class , "WCMTagParserViewDatas.label5", "TRS_DOCUMENT置标指定的Field[") + sFieldName
								+ I18NMessage.get(WCMTagParserViewDatas.class , "WCMTagParserViewDatas.label6", "]在WCMDocument表中不存在！"));
						continue;
					}
				} catch (WCMException ex) {
					// When the field lookup throws, a warning is added and the field is still
					// appended, because only a null lookup result reaches continue.
					ex.printStackTrace();
					try {
						_tagContext.addWarning(I18NMessage.get(WCMTagParserViewDatas.class , "WCMTagParserViewDatas.label7", "获取指定的Field[") + sFieldName
								+ I18NMessage.get(WCMTagParserViewDatas.class , "WCMTagParserViewDatas.label8", "]从WCMDocument表中发生异常！")
								+ CMyException.getStackTraceText(ex));

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				sSelectFields += "," + sFieldName;
			}
		}

		// 非主表时，还需加入TRS_RELNEWS标签指定的字段
		if (!_sTableName.equalsIgnoreCase("WCMDOCUMENT")) {
			ArrayList listChildFieldsForOther = TagParseHelper
					.makeSelectFields(_tagContext.getTagItem(), "TRS_RELNEWS");
			int nSize2 = listChildFieldsForOther.size();
			for (int i = 0; i < nSize2; i++) {
				String sFieldName = (String) listChildFieldsForOther.get(i);
				if (arDefaultFields.indexOf(sFieldName) < 0
						&& listChildFields.indexOf(sFieldName) < 0) {
					try {
						if (dbMgr.getFieldInfo(_sTableName, sFieldName) == null) {
							// 提示错误
							_tagContext.addWarning(I18NMessage.get(WCMTagParserViewDatas.class , "WCMTagParserViewDatas.label5", "TRS_DOCUMENT置标指定的Field[") + sFieldName
									+ I18NMessage.get(WCMTagParserViewDatas.class , "WCMTagParserViewDatas.label6", "]在WCMDocument表中不存在！"));
							continue;
						}
					} catch (WCMException ex) {
						ex.printStackTrace();
						try {
							_tagContext.addWarning(I18NMessage.get(WCMTagParserViewDatas.class , "WCMTagParserViewDatas.label7", "获取指定的Field[") + sFieldName
									+ I18NMessage.get(WCMTagParserViewDatas.class , "WCMTagParserViewDatas.label8", "]从WCMDocument表中发生异常！")
									+ CMyException.getStackTraceText(ex));

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					sSelectFields += "," + sFieldName;
				}
			}
		}
		return sSelectFields;
	}

	public void setTagItem(TagItem _item) {
		m_oTagItem = _item;
	}

	/**
	 * Channel ids come from triggerChannelIds, then ChannelId, then the channel named by ID under
	 * the root. A failed name lookup is ignored, and the method returns null when no ids are
	 * found.
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
			throws WCMException {
		String sChannelIds = m_oTagItem
				.getAttributeTrim("triggerChannelIds");
		if (CMyString.isEmpty(sChannelIds))
			sChannelIds = m_oTagItem.getAttribute("ChannelId");
		if (CMyString.isEmpty(sChannelIds)) {
			String sChnlName = m_oTagItem.getAttributeTrim("ID");
			try {
				Channel channel = Channel.findByName(_root.getId(), sChnlName);
				sChannelIds = String.valueOf(channel.getId());
			} catch (Exception e) {
			}
		}
		if (CMyString.isEmpty(sChannelIds))
			return null;

		Channels oChannels = Channels.findByIds(null, sChannelIds);
		// The array is sized to the channels found, and any null channel leaves its slot null.
		TemplateQuote[] pTemplateQuote = new TemplateQuote[oChannels.size()];
		int nSize = oChannels.size();
		for (int i = 0; i < nSize; i++) {
			Channel oChannel = (Channel) oChannels.getAt(i);
			if (oChannel == null)
				continue;
			TemplateQuote aQuote = new TemplateQuote();
			aQuote.setQuoteType(1);
			aQuote.setQuotedFolder(oChannel.getWCMType(), oChannel.getId(),
					-1);
			pTemplateQuote[i] = aQuote;
		}
		return pTemplateQuote;
	}
}
