/*
 * Serves the document list pages of a channel, a site, the current user or the recycle bin. Each
 * constructor fixes the page kind and its target, then calls init, which builds the right index
 * array and creates the services that page kind needs. getDocuments loads the page's list with
 * request paging and caches it. getLogicRightValue computes the page's right string once, and
 * hasRight and the canDo checks read from it. Document checks (hasRight with a document,
 * canDoPreview) ask AuthServer per document instead.
 */
package com.calbedor.presentation.wcm.content;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.components.wcm.resource.Statuses;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMRightTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.service.IChannelService;
import com.calbedor.service.IDocumentService;
import com.calbedor.service.IUserService;
import com.calbedor.service.ServiceHelper;

/**
 * 处理所有跟文档列表有关的页面的封装类.<br>
 * 
 * 1、把逻辑权限中对应各项权限的index找出来<br>
 * 2、进行各个跟文档列表权限有关的判断.<br>
 * <br>
 * 把检查文档权限的特定代码从页面代码中分离出来.<br>
 */
public class DocumentsPageHelper {
	/**
	 * 缺省权限索引列表
	 */
	private static final int[] DEFAULT_RIGHT_INDEXES = new int[] { 18,
			31,// 添加文档
			32,
			33,
			34,
			80,
			39,// 发布文档
			38,// 预览权限
			WCMRightTypes.DOC_MOVE,// 移动文档
			61,
			30
	};
	/**
	 * 缺省权限索引加上各状态的权限索引（无效的状态为-1）
	 */
	private int[] RIGHT_INDEXES = null;
	/**
	 * 页面类型:文档列表页面
	 */
	private static final int DOCUMENT_LIST_OF_CHANNEL = 1;
	/**
	 * 页面类型:站点文档列表
	 */
	private static final int DOCUMENT_LIST_OF_SITE = 2;
	/**
	 * 页面类型:用户文档列表
	 */
	private static final int DOCUMENT_LIST_OF_USER = 3;
	/**
	 * 页面类型:回收文档
	 */
	private static final int DOCUMENT_LIST_OF_RECYCLE = 4;

	/**
	 * Holds one of the four DOCUMENT_LIST_OF_* values. It must be set before init runs, because
	 * init reads it. The default of 0 matches no case, so each switch below would throw.
	 */
	private int m_nPageType = 0;

	/**
	 * 栏目模型，回收站文档列表情况传入
	 */
	private BaseChannel m_oBaseChannel = null;

	/**
	 * 目标栏目
	 */
	private Channel m_oChannelHost = null;

	/**
	 * 站点列表页面可指定某个站点
	 */
	private WebSite m_oWebSite = null;

	/**
	 * 记录当前页面的请求参数，方便获取分页相关信息
	 */
	private RequestHelper m_oRequestHelper = null;

	/**
	 * Created in init for every page kind except the user list, so it stays null there. Only
	 * channel, site and recycle code paths call it.
	 */
	IChannelService m_oChannelService = null;

	IDocumentService m_oDocumentService = null;
	
	/**
	 * Created only by the user-list constructor, because init never creates it.
	 */
	IUserService m_oUserService = null;

	/**
	 * 当前用户
	 */
	User loginUser = null;

	/**
	 * 记录逻辑权限值，以便后面的调用使用
	 */
	private String m_sLogicRightValue = null;

	/**
	 * 已获取的文档列表
	 */
	private Documents m_oDocuments = null;

	/**
	 * 栏目的发布单元
	 */
	IPublishFolder m_oChnlPublishElement = null;

	private void init(User _loginUser, RequestHelper _requestHelper)
			throws WCMException {
		// Loads the statuses for the login user. Their count fixes how many slots are added after
		// the default indexes.
		Statuses currStatuses = Statuses.openWCMObjs(_loginUser, null);
		Status currStatus = null;
		int oLength = DEFAULT_RIGHT_INDEXES.length;
		// For example, 11 default indexes plus 5 statuses give 16 entries, and status i lands at
		// position 11 + i.
		RIGHT_INDEXES = new int[oLength + currStatuses.size()];
		for (int i = 0; i < oLength; i++) {
			RIGHT_INDEXES[i] = DEFAULT_RIGHT_INDEXES[i];
		}
		for (int i = 0; i < currStatuses.size(); i++) {
			currStatus = (Status) currStatuses.getAt(i);
			// A null status, a zero right index or an unused status is stored as -1 rather than
			// skipped. This keeps each later slot aligned with its status position.
			if (currStatus == null || currStatus.getRightIndex() == 0
					|| !currStatus.isUsed()) {
				RIGHT_INDEXES[oLength + i] = -1;
			} else {
				RIGHT_INDEXES[oLength + i] = currStatus.getRightIndex();
			}
		}
		this.loginUser = _loginUser;
		this.m_oRequestHelper = _requestHelper;

		// Relies on the constructor having set m_nPageType already, so the user-list page creates
		// neither service.
		if (m_nPageType != DOCUMENT_LIST_OF_USER) // 由于特殊的请求会导致该服务为空。
		{
			m_oChannelService = ServiceHelper
					.createChannelService();
			m_oDocumentService = ServiceHelper
					.createDocumentService();
		}
	}

	/**
	 * 根据当前的目标栏目构建此实例 一般适合在新闻列表的页面使用目标栏目为指定的栏目
	 * 
	 * @param _loginUser
	 * @param _requestHelper
	 * @param _channel
	 * @throws WCMException
	 */
	public DocumentsPageHelper(User _loginUser, RequestHelper _requestHelper,
			Channel _channel) throws WCMException {
		// Assigned before init because init branches on the page type.
		this.m_nPageType = DOCUMENT_LIST_OF_CHANNEL;
		this.m_oChannelHost = _channel;
		this.init(_loginUser, _requestHelper);
	}

	/**
	 * 根据当前的站点构建此实例<br>
	 * 
	 * @param _loginUser
	 * @param _requestHelper
	 * @param _site
	 *            目标站点
	 * @throws WCMException
	 */
	public DocumentsPageHelper(User _loginUser, RequestHelper _requestHelper,
			WebSite _site) throws WCMException {
		this.m_nPageType = DOCUMENT_LIST_OF_SITE;
		this.m_oWebSite = _site;
		this.init(_loginUser, _requestHelper);
	}

	/**
	 * 构建用户文档列表页面使用的实例
	 * 
	 * @param _loginUser
	 * @param _requestHelper
	 * @throws WCMException
	 */
	public DocumentsPageHelper(User _loginUser, RequestHelper _requestHelper)
			throws WCMException {
		this.m_nPageType = DOCUMENT_LIST_OF_USER;
		// Created here since init skips services for the user page type, and getDocuments needs
		// this one for that case.
		m_oUserService = ServiceHelper
				.createUserService();
		this.init(_loginUser, _requestHelper);
	}

	/**
	 * 根据给定的栏目模型构建回收站文档列表使用的实例<br>
	 * 
	 * @param _loginUser
	 * @param _requestHelper
	 * @param _baseChannel
	 * @throws WCMException
	 */
	public DocumentsPageHelper(User _loginUser, RequestHelper _requestHelper,
			BaseChannel _baseChannel) throws WCMException {
		this.m_nPageType = DOCUMENT_LIST_OF_RECYCLE;
		this.m_oBaseChannel = _baseChannel;
		this.init(_loginUser, _requestHelper);
	}

	/**
	 * 进行必要的转发操作.<br>
	 * 目标栏目为链接栏目的，转发到跳转页面<br>
	 * <br>
	 * 目标栏目设置了“内容列表页面”，转发到该页面<br>
	 * <br>
	 * 
	 * @throws Exception
	 */
	public void doForwardIfNeed() throws Exception {
		// Only the channel page has a host channel; every other page kind returns here with no
		// forward.
		if (this.m_oChannelHost == null) {
			return;
		}
		if (m_oChannelHost.isLink())// 栏目为链接栏目
		{
			m_oRequestHelper
					.forward("../document/document_list_of_linkchannel.jsp");
		}
		String sContentListPage = CMyString.showNull(this.m_oChannelHost
				.getPropertyAsString("ContentListPage"));
		if (sContentListPage.equals("")
				|| sContentListPage
						.equals("../document/document_list_of_channel.jsp")) {
			// 内容列表页面为空或为缺省页面，不转发
		} else {
			// 转发到指定页面
			sContentListPage += "?"
					+ CMyString.filterForUrl(this.m_oRequestHelper
							.toURLParameters());
			// The custom page gets the current request's parameters appended after "?", after URL
			// filtering. It is then passed as RedirectUrl, so a page a.jsp with ChannelId=5
			// becomes roughly RedirectUrl=a.jsp?ChannelId=5.
			m_oRequestHelper
					.forward("../tools/custom_page_redirect.jsp?RedirectUrl="
							+ sContentListPage);
		}
	}

	/**
	 * 取得页面的文档列表信息
	 * 
	 * @param _sOrderFields
	 *            排序字段
	 * @param _sSelectFields
	 *            查询字段
	 * @return 计算后的文档列表
	 * @throws WCMException
	 */
	public Documents getDocuments(String _sOrderFields, String _sSelectFields)
			throws WCMException {
		// Once a list is loaded, later calls return it unchanged, even when they pass different
		// order or select fields.
		if (this.m_oDocuments != null) {
			return this.m_oDocuments;
		}
		// Only the order and select fields come from the caller; the two leading filter arguments
		// are empty strings.
		return this.getDocuments(new WCMFilter("", "", _sOrderFields,
				_sSelectFields));
	}

	/**
	 * 取得页面的文档列表信息。<br>
	 * 
	 * 根据页面类型获取文档列表，并按请求进行分页
	 * 
	 * @param _filter
	 * @return
	 * @throws WCMException
	 */
	private Documents getDocuments(WCMFilter _filter) throws WCMException {
		// 分析页面计算可能的过滤条件（分页）
		WCMFilter filter = m_oRequestHelper.getPageFilter(_filter);
		// The filter already carries the request's paging. Each case stores its result in
		// m_oDocuments, which fills the cache checked by the public overload.
		switch (m_nPageType) {
		case DOCUMENT_LIST_OF_CHANNEL:
			m_oDocuments = m_oChannelService.getDocuments(m_oChannelHost,
					filter);
			break;
		case DOCUMENT_LIST_OF_SITE:
			m_oDocuments = m_oChannelService.getDocuments(m_oWebSite, filter);
			break;
		case DOCUMENT_LIST_OF_USER:
			m_oDocuments = this.m_oUserService
					.getDocuments(filter);
			break;
		case DOCUMENT_LIST_OF_RECYCLE:
			m_oDocuments = m_oChannelService.getRecycleDocuments(
					m_oBaseChannel, filter);
			break;
		// Every public constructor sets a valid type, so this branch is reached only if
		// m_nPageType is changed elsewhere. It raises error code 10.
		default:
			throw new WCMException(10,
					I18NMessage.get(DocumentsPageHelper.class,
								"DocumentsPageHelper.label1",
								"[DocumentsPageHelper.getDocuments] 传入无效的页面类型[")
							+ m_nPageType + "]");
		}
		return m_oDocuments;
	}

	/**
	 * 获取指定的页面的逻辑权限值 对外，不直接需要传入文档实例（因为也有可能是没有文档的页面）
	 * 
	 * @return
	 * @throws WCMException
	 */
	public String getLogicRightValue() throws WCMException {
		// Cached after the first call; the inputs (page type, target, user, RIGHT_INDEXES) are all
		// fixed at construction.
		if (this.m_sLogicRightValue != null)
			return this.m_sLogicRightValue;
		switch (m_nPageType) {
		case DOCUMENT_LIST_OF_CHANNEL:
			// The right string is computed for RIGHT_INDEXES against the host channel. hasRight
			// later indexes it from its right end.
			m_sLogicRightValue = AuthServer.getLogicalRightValue(
					m_oChannelHost, loginUser, RIGHT_INDEXES);
			break;
		case DOCUMENT_LIST_OF_SITE:
			m_sLogicRightValue = AuthServer.getLogicalRightValue(m_oWebSite,
					loginUser, RIGHT_INDEXES);
			break;
		case DOCUMENT_LIST_OF_USER:
			// 用户文档列表具有所有权限
			m_sLogicRightValue = "1";
			break;
		case DOCUMENT_LIST_OF_RECYCLE:
			// 回收站没有操作权限
			m_sLogicRightValue = "0";
			break;
		default:
			throw new WCMException(10,
					I18NMessage.get(DocumentsPageHelper.class,
								"DocumentsPageHelper.label2",
								"[DocumentsPageHelper.getLogicRightValue] 传入无效的页面类型[")
							+ m_nPageType + "]");
		}
		return m_sLogicRightValue;
	}

	/**
	 * 计算逻辑权限 根据传入文档实例计算对应的逻辑权限<br>
	 * 
	 * @param _currDocument
	 * @return
	 * @throws WCMException
	 */
	public String getLogicRightValue(Document _currDocument)
			throws WCMException {
		// A null document raises error 10 here instead of failing inside AuthServer.
		if (_currDocument == null) {
			throw new WCMException(
					10,
					I18NMessage
							.get(DocumentsPageHelper.class,
											"DocumentsPageHelper.label3",
											"[DocumentsPageHelper.getLogicRightValue]传入空的文档对象！"));
		}
		String sLogicRightValue = null;
		// Not cached, unlike the page-level value. Each document gets a fresh value, which
		// DocumentAuthServer then adjusts for the user and document.
		sLogicRightValue = AuthServer.getLogicalRightValue(_currDocument,
				this.loginUser, RIGHT_INDEXES);
		return DocumentAuthServer.formatLogicRightValue(loginUser,
				_currDocument, sLogicRightValue);

	}

	/**
	 * 是否可以进行添加文档操作 一般针对直接在栏目下添加文档.<br>
	 * 
	 * 只对普通栏目和类型为13的栏目有效
	 * 
	 * @return
	 * @throws WCMException
	 */
	public boolean canDoAddDoc() throws WCMException {
		switch (this.m_nPageType) {
		case DOCUMENT_LIST_OF_CHANNEL:
			// Adding requires a normal channel or one of type 13, plus right 31. Site and user
			// pages always allow it; recycle pages never do.
			if (m_oChannelHost.isNormType()
					|| m_oChannelHost.getType() == 13)
				return this.hasRight(31);
			else
				return false;
		case DOCUMENT_LIST_OF_SITE:
			return true;
		case DOCUMENT_LIST_OF_USER:
			return true;
		case DOCUMENT_LIST_OF_RECYCLE:
			return false;
		default:
			throw new WCMException(10,
					I18NMessage.get(DocumentsPageHelper.class,
								"DocumentsPageHelper.label4",
								"[DocumentsPageHelper.canDoAddDoc] 传入无效的页面类型[")
							+ m_nPageType + "]");
		}
	}

	/**
	 * 是否可以进行发布 <br>
	 * 需要具有发布权限，且栏目或站点的发布单元有效<br>
	 * 
	 * @return
	 * @throws WCMException
	 */
	public boolean canDoPub() throws WCMException {
		// Checked first. On recycle pages the "0" value returns false here; on user pages "1"
		// passes, but the switch still returns false.
		if (!hasRight(39))
			return false;
		switch (this.m_nPageType) {
		case DOCUMENT_LIST_OF_CHANNEL:
			return this.getChnlPublishElement().isValidElement();
		case DOCUMENT_LIST_OF_SITE:
			// Unlike the channel case, the site's publish folder is rebuilt on every call rather
			// than cached.
			return ((IPublishFolder) PublishElementFactory
					.makeElementFrom(m_oWebSite)).isValidElement();
		case DOCUMENT_LIST_OF_USER:
		case DOCUMENT_LIST_OF_RECYCLE:
			return false;
		default:
			throw new WCMException(10,
					I18NMessage.get(DocumentsPageHelper.class,
								"DocumentsPageHelper.label5",
								"[DocumentsPageHelper.canDoPub] 传入无效的页面类型[")
							+ m_nPageType + "]");
		}
	}

	/**
	 * 是否可以进行基于当前获取的文档进行操作，这些操作主要是导入/导出/复制/移动等<br>
	 * 目前只判断是否具有指定的权限
	 * 
	 * @param _nRightIndex
	 * @return
	 * @throws WCMException
	 */
	public boolean canDoOperteOnNotEmpty(int _nRightIndex) throws WCMException {
		// Only the page-level right is checked; the documents themselves are not inspected.
		return hasRight(_nRightIndex);

	}

	/**
	 * 验证是否具有指定的权限，针对当前的逻辑权限值-该函数只针对全局的权限<br>
	 * 
	 * @param _nRightIndex
	 * @return
	 * @throws WCMException
	 */
	public boolean hasRight(int _nRightIndex) throws WCMException {
		// 如果只有一个值，该值对所有权限统一有效
		if (this.getLogicRightValue().length() == 1)
			return this.getLogicRightValue().charAt(0) == '1';
		else if (_nRightIndex >= this.getLogicRightValue().length()) {
			// An index at or beyond the string length counts as not granted. A negative index
			// instead points past the end, and charAt throws.
			return false;
		} else {
			// Index n maps to the character n places from the right end. With a 40-character
			// value, right 31 reads charAt(40 - 31 - 1) = charAt(8).
			return this.getLogicRightValue().charAt(
					this.getLogicRightValue().length() - _nRightIndex - 1) == '1';
		}
	}

	/**
	 * 获取文档所在的栏目<br>
	 * 属于当前栏目的文档直接返回当前栏目，否则从文档获取
	 * 
	 * @param _document
	 * @return
	 * @throws WCMException
	 */
	public Channel getDocChannel(Document _document) throws WCMException {
		// Channel pages reuse the host object when the ids match. Other page kinds have a null
		// host, so they always load the channel from the document.
		if (m_oChannelHost != null && _document.getChannelId() == m_oChannelHost.getId()) {
			return m_oChannelHost;
		}
		return _document.getChannel();
	}
	
	/**
	 * 验证是否具有指定的针对目标文档的权限
	 * 
	 * @param _nRightIndex
	 * @param _document
	 *            目标Document
	 * @return
	 */
	public boolean hasRight(int _nRightIndex, Document _document)
			throws WCMException {
		// A null document raises error 10.
		if (_document == null) {
			throw new WCMException(
					10,
							I18NMessage.get(DocumentsPageHelper.class,
								"DocumentsPageHelper.label6",
								"[DocumentsPageHelper.hasRight]传入空的文档对象！"));
		} else {
			// 传入的文档的创建者就是当前用户时，
			// 自己创建的文档自己可以进行任何操作
			if (loginUser.equals(_document.getCrUser())) {
				// The document's creator, compared with User.equals, is granted every right
				// without consulting AuthServer.
				return true;
			}
			// 判断是否具有指定的权限
			return AuthServer.hasRight(loginUser, _document, _nRightIndex);
		}
	}

	/**
	 * 获取当前文档的预览权限.<br>
	 * 
	 * @param _document
	 * @return
	 * @throws WCMException
	 */
	public boolean canDoPreview(Document _document) throws WCMException {
		IPublishElement docPublishElement = null;
		// 构建文档对象
		switch (this.m_nPageType) {
		case DOCUMENT_LIST_OF_CHANNEL:
			// 1、当前用户是否具有浏览权限
			if (!this.hasRight(38, _document)) {
				return false;
			} else {
				// Channel pages share the lazily built host folder across all documents.
				docPublishElement = PublishElementFactory.makeContentFrom(
						_document, this.getChnlPublishElement());
			}
			break;
		case DOCUMENT_LIST_OF_SITE:
			// 1、当前用户是否具有浏览权限
			if (!hasRight(38, _document)) {
				return false;
			}
		// The site case has no break: after passing its right check it falls into this case. The
		// user page itself does no right check before building the folder.
		case DOCUMENT_LIST_OF_USER:
			// Builds the folder from the document's own channel and overwrites the field. On site
			// and user pages it therefore holds the last previewed document's folder.
			this.m_oChnlPublishElement = (IPublishFolder) PublishElementFactory
					.makeElementFrom(getDocChannel(_document));
			docPublishElement = PublishElementFactory.makeContentFrom(
					_document, this.m_oChnlPublishElement);
			break;
		case DOCUMENT_LIST_OF_RECYCLE:
			// 回收站不能预览
			return false;
		default:
			throw new WCMException(10,
					I18NMessage.get(DocumentsPageHelper.class,
								"DocumentsPageHelper.label7",
								"[DocumentsPageHelper.canDoPreview] 传入无效的页面类型[")
							+ m_nPageType + "]");
		}
		// 2、判断该文档的发布单元是否能够进行预览
		return docPublishElement.canDoPreview();
	}

	/**
	 * 产生当前栏目的发布单元
	 * 
	 * @return
	 * @throws WCMException
	 */
	private IPublishFolder getChnlPublishElement() throws WCMException {
		// Built once from the host channel; only channel pages call this method.
		if (this.m_oChnlPublishElement == null) {
			this.m_oChnlPublishElement = (IPublishFolder) PublishElementFactory
					.makeElementFrom(this.m_oChannelHost);
		}
		return m_oChnlPublishElement;
	}

	/**
	 * Just a test<br>
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// A 40-character sample value; the next line tests right 31 by reading position 8, the
		// same arithmetic hasRight uses.
		String sLogicValue = "1011111110000000000001000000000000000000";
		System.out.println(sLogicValue.charAt(sLogicValue.length() - 31 - 1) == '1');
	}
}
