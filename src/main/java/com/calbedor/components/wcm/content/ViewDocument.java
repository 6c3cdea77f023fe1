/*
 * Represents one row of the WCMChnlDoc table joined with its WCMDocument row. findById loads
 * selected ChnlDoc columns by record id into an upper-case-keyed ChnlDoc map and keeps DOCID
 * apart; it can then load selected Document columns into the inherited property map. A public
 * cache map is shared by reference with the caller: it holds the current host channel or site and
 * a map of per-channel right values. Large text columns are loaded the first time they are asked
 * for. Rights are worked out once per instance, from a document-level right definition, from
 * administrator status, or by merging main-channel and current-channel rights.
 */
package com.calbedor.components.wcm.content;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.config.RightConfigServer;
import com.calbedor.cms.auth.domain.IObjectMemberMgr;
import com.calbedor.cms.auth.domain.RightCacheMgr;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.resource.Source;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMRightTypes;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.CDBText;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The inherited m_hProperties holds WCMDocument columns and m_hChnlDocProperties holds WCMChnlDoc
 * columns. The inherited id is the ChnlDoc RecId, while m_nDocId is the linked document.
 */
public class ViewDocument extends CMSObj {
	private static Logger logger = org.apache.log4j.Logger
			.getLogger(ViewDocument.class);
	public final static String DB_TABLE_NAME = "WCMDOCUMENT";
	public final static String ID_FIELD_NAME = "DOCID";

	/**
	 * Keys into the public cache. KEY_CURR_HOST maps to the BaseChannel being browsed, and
	 * KEY_CHANNEL_RIGHTVALUES maps to a HashMap from channel key to RightValue.
	 */
	public final static Integer KEY_CURR_HOST = new Integer(1);
	public final static Integer KEY_CHANNEL_RIGHTVALUES = new Integer(2);

	/**
	 * Stays null until a ChnlDoc property is set or loaded. The getters and ext-property methods
	 * read it directly, so a load or set must come first.
	 */
	private Hashtable m_hChnlDocProperties = null;
	/**
	 * Built once from whichever HTML source the first call chose; later calls reuse it whatever
	 * flag they pass.
	 */
	private HTMLContent m_oHTMLContent = null;// 用于解析html内容中的图片
	
	private HashMap m_hPublicCache = null;
	/**
	 * Filled by the first getRightValue call and returned unchanged after that.
	 */
	private RightValue m_oRightValue = null;
	private Channel m_oDocChannel = null;
	private Channel m_oChannel = null;

	/**
	 * Set from the DOCID column during a ChnlDoc load and kept out of the ChnlDoc map;
	 * loadDatasOfDocument uses it as the query key.
	 */
	private int m_nDocId = 0; // 所属文档ID,缺省为0

	/**
	 * Keeps the caller's map by reference, so entries that getChannelRightValueFromCache puts into
	 * it can be seen by other views built on the same map.
	 */
	public ViewDocument(HashMap _hPublicCache) {
		m_hPublicCache = _hPublicCache;
		m_bCheckPropertyValid = false;
	}

	/**
	 * Sets the ChnlDoc RecId, which loadDatasOfChnlDoc binds as its query parameter.
	 */
	public void setId(int _nId) {
		id = _nId;
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return ID_FIELD_NAME;
	}

	public int getWCMType() {
		return 0;
	}

	public boolean isValid() {
		return false;
	}

	/**
	 * 缺省此属性访问接口针对ChnlDoc，而不是Document
	 * 
	 * @param _sFieldName
	 * @param _value
	 */
	public void setChnlDocProperty(String _sFieldName, Object _value) {
		if (m_hChnlDocProperties == null) {
			m_hChnlDocProperties = new Hashtable();
		}
		// Keys are upper-cased so that "DocChannel" and "DOCCHANNEL" name the same entry. A null
		// name throws on toUpperCase.
		m_hChnlDocProperties.put(_sFieldName.toUpperCase(), _value);
	}

	public int getChnlDocProperty(String _sFieldName, int _nDefault) {
		// Loaders store integer columns as Long, so intValue narrows them to int. A non-numeric
		// value under the key raises ClassCastException.
		Number value = (Number) m_hChnlDocProperties.get(_sFieldName
				.toUpperCase());
		if (value == null)
			return _nDefault;
		return value.intValue();
	}

	public String getChnlDocProperty(String _sFieldName) {
		Object value = m_hChnlDocProperties.get(_sFieldName.toUpperCase());
		if (value == null)
			return null;
		// Returns the stored object's toString, so a CMyDateTime or Long comes back in its string
		// form.
		return value.toString();
	}

	public void cloneDocumentProperties(ViewDocument _viewDocument) {
		// Replaces this view's Document properties with whatever the other view returns from
		// getProperties(false).
		m_hProperties = _viewDocument.getProperties(false);
	}

	public Hashtable getChnlDocProperties() {
		return m_hChnlDocProperties;
	}

	public int getDocId() {
		return m_nDocId;
	}

	public void setDocId(int docId) {
		this.m_nDocId = docId;
	}

	// 文档所在的站点或栏目ID
	public int getChannelId() {
		// Math.abs turns a stored -12 into 12. A missing CHNLID gives 0.
		return Math.abs(getChnlDocProperty("CHNLID", 0));
	}

	public Channel getChannel() throws WCMException {
		if (m_oChannel != null) {
			return m_oChannel;
		}
		int nChannelId = getChannelId();
		// Lookup order: the cached result, then the host from the public cache if it is a channel
		// with the same id, then the main channel when Modal is 1 (the default when absent) and
		// ids match, and finally a database lookup.
		BaseChannel oChannelOrSite = getCurrChannelOrSite();
		if (oChannelOrSite != null && !oChannelOrSite.isSite()
				&& oChannelOrSite.getId() == nChannelId) {
			this.m_oChannel = (Channel) oChannelOrSite;
			return this.m_oChannel;
		}

		int nModal = getChnlDocProperty("Modal", 1);
		if (nModal == 1
				&& getDocChannelId() == nChannelId) {
			this.m_oChannel = getDocChannel();
			return this.m_oChannel;
		}
		m_oChannel = Channel.findById(nChannelId);
		return m_oChannel;
	}

	// 返回所属栏目Id,如果没有则返回0，建议使用getDocChannel
	public int getDocChannelId() {
		// The ChnlDoc value comes first. For example, when ChnlDoc has no DOCCHANNEL the result is
		// 0, and the Document table's DocChannel is used instead, also as an absolute value.
		int nDocChannelId = Math.abs(getChnlDocProperty("DocChannel", 0));
		if (nDocChannelId <= 0) {
			// 容错机制：从Document表获取栏目Id
			nDocChannelId = Math.abs(getPropertyAsInt("DocChannel", 0));
		}
		return nDocChannelId;
	}

	/**
	 * 返回所属栏目，如果没有则返回null
	 * 
	 * @return
	 * @throws WCMException
	 */
	public Channel getDocChannel() throws WCMException {
		if (m_oDocChannel == null) {
			// Only a non-null result is kept, so when findById returns null the next call looks it
			// up again.
			m_oDocChannel = Channel.findById(getDocChannelId());
		}
		return m_oDocChannel;
	}

	// 文档所属的状态Id
	public int getStatusId() {
		// Raw value, which may be negative; getStatus applies Math.abs before the lookup.
		return getChnlDocProperty("DOCSTATUS", 0);
	}

	// 文档所属的状态对象
	public com.calbedor.components.wcm.resource.Status getStatus()
			throws WCMException {
		return Status.findById(Math.abs(getStatusId()));
	}

	/**
	 * 文档是否置顶；当前没有所在栏目或所在的是站点时返回false。
	 * 
	 * @return
	 */
	public boolean isTopped() {
		// Returns false with no host or with a site host. Otherwise only DOCORDERPRI counts: 0 or
		// a missing value gives false, and 3 gives true.
		BaseChannel host = getCurrChannelOrSite();
		if (host == null) {
			return false;
		}
		if (host.isSite()) {
			return false;
		}

		Channel channel = (Channel) host;
		return (getChnlDocProperty("DOCORDERPRI", 0) > 0);
	}

	// 文档所属的来源Id
	public int getSourceId() {
		// Read from the Document properties, not the ChnlDoc map, so DOCSOURCE must be among the
		// loaded Document fields or it falls back to 0.
		return getPropertyAsInt("DOCSOURCE", 0);

	}

	// 文档所属的来源对象
	public Source getSource() throws WCMException {
		return Source.findById(getSourceId());
	}

	/**
	 * 获取经过图片过滤后的文档内容
	 * 
	 * @param _sImgSrcPre
	 *            图片超链接"src="的属性
	 * @param _bRemoveExtraAttribute
	 *            是否要删除额外属性
	 * @return 过滤后的文档内容
	 * @throws WCMException
	 */
	public String getHtmlContentWithImgFilter(String _sImgSrcPre,
			boolean _bRemoveExtraAttribute) throws WCMException {
		return getHtmlContentWithImgFilter(_sImgSrcPre, _bRemoveExtraAttribute,
				false);
	}

	public String getHtmlContentWithImgFilter(String _sImgSrcPre,
			boolean _bRemoveExtraAttribute, boolean _bFromPubHTMLContent)
			throws WCMException {
		// 只对类型为20的文档进行图片过滤，其他类型返回空串
		if (this.getType() == 20) {
			if (m_oHTMLContent == null) {
				// The flag decides the HTML source only on the first call, because the HTMLContent
				// built here is cached.
				m_oHTMLContent = new HTMLContent(_bFromPubHTMLContent ? this
						.getPubHtmlContent() : getHtmlContent());
			}
			return m_oHTMLContent.parseHTMLContent(_sImgSrcPre);
		}
		return "";
	}

	public String getPubHtmlContent() {
		// An absent key triggers a database load of the text column, and later calls read the
		// cached property. A failed load is logged and rethrown as an unchecked RuntimeException
		// that carries the stack text.
		if (!getProperties(true).containsKey("DOCPUBHTMLCON")) {
			try {
				this.loadTextsFromDB("DOCPUBHTMLCON");
			} catch (Exception e) {
				logger.error(I18NMessage.get(ViewDocument.class,
						"ViewDocument.label1", "载入[")
						+ this
						+ I18NMessage.get(ViewDocument.class,
								"ViewDocument.label2",
								"] DOCPUBHTMLCON 属性失败！"));
				throw new RuntimeException(I18NMessage.get(ViewDocument.class,
						"ViewDocument.label1", "载入[")
						+ this
						+ I18NMessage.get(ViewDocument.class,
								"ViewDocument.label3",
								"] DOCPUBHTMLCON 属性失败！\n")
						+ CMyException.getStackTraceText(e));
			}
		}
		return getPropertyAsString("DOCPUBHTMLCON");
	}

	/**
	 * 获取文档表原始输入的内容
	 * 
	 * @return 原始文档内容
	 */
	public String getHtmlContent() {
		// Same lazy-load pattern as getPubHtmlContent, applied to the originally entered HTML
		// column.
		if (!getProperties(true).containsKey("DOCHTMLCON")) {
			try {
				this.loadTextsFromDB("DOCHTMLCON");
			} catch (Exception e) {
				logger.error(I18NMessage.get(ViewDocument.class,
						"ViewDocument.label1", "载入[")
						+ this
						+ I18NMessage.get(ViewDocument.class,
								"ViewDocument.label4",
								"] DOCHTMLCON 属性失败！"));
				throw new RuntimeException(I18NMessage.get(ViewDocument.class,
						"ViewDocument.label1", "载入[")
						+ this
						+ I18NMessage.get(ViewDocument.class,
								"ViewDocument.label5",
								"] DOCHTMLCON 属性失败！\n")
						+ CMyException.getStackTraceText(e));
			}
		}
		return getPropertyAsString("DOCHTMLCON");

	}

	public int getType() {
		return getPropertyAsInt("DOCTYPE", 0);
	}

	public String getContent() {
		// Same lazy-load pattern, applied to the DOCCONTENT column.
		if (!this.getProperties(true).containsKey("DOCCONTENT")) {
			try {
				this.loadTextsFromDB("DOCCONTENT");
			} catch (Exception e) {
				logger.error(I18NMessage.get(ViewDocument.class,
						"ViewDocument.label1", "载入[")
						+ this
						+ I18NMessage.get(ViewDocument.class,
								"ViewDocument.label6",
								"] DOCONTENT 属性失败！"));
				throw new RuntimeException(I18NMessage.get(ViewDocument.class,
						"ViewDocument.label1", "载入[")
						+ this
						+ I18NMessage.get(ViewDocument.class,
								"ViewDocument.label7",
								"] DOCONTENT 属性失败！\n")
						+ CMyException.getStackTraceText(e));
			}
		}
		return getPropertyAsString("DOCCONTENT");
	}

	public String getTypeString() {
		return Document.getTypeString(getType());
	}

	// 当前所在的栏目，也可能是站点
	public BaseChannel getCurrChannelOrSite() {
		// Returns null when findById was given no host, because the key is then never put.
		return (BaseChannel) getPublicCache().get(KEY_CURR_HOST);
	}

	public HashMap getPublicCache() {
		// Creates a small map when the view was built with null, so the cache callers always get a
		// map.
		if (m_hPublicCache == null) {
			m_hPublicCache = new HashMap(1);
		}
		return m_hPublicCache;
	}

	public void setPublicCache(HashMap publicCache) {
		m_hPublicCache = publicCache;
	}

	public RightValue getRightValue(User _currUser) throws WCMException {
		// Computed for the first user passed; later calls return the same object whatever user
		// they give.
		if (m_oRightValue != null) {
			return m_oRightValue;
		}
		m_oRightValue = makeRightValue(_currUser);
		return m_oRightValue;
	}

	// 计算当前用户对文档的权限值
	private RightValue makeRightValue(User _currUser) throws WCMException {
		String sFlowDesc = getPropertyAsString("FLOWOPERATIONMARK");
		// Flow rules apply only when the FLOW_RIGHT_PRI config is "true" in any case and the flow
		// mark is non-empty. The mark must also be neither "RESERVED_FORCED_END" nor the localized
		// end label.
		boolean bFlowRightPriority = "true"
				.equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue(
						"FLOW_RIGHT_PRI", "false"));
		boolean bInFlow = bFlowRightPriority
				&& !CMyString.isEmpty(sFlowDesc)
				&& !sFlowDesc.equalsIgnoreCase("RESERVED_FORCED_END")
				&& !sFlowDesc.equals(I18NMessage.get(ViewDocument.class,
						"ViewDocument.label8", "结束流转"));
		int[] pRemoveRightIndexs = WCMRightTypes.getRemoveRightIndexs();

		// A document-level right definition takes precedence. Next comes the administrator, and
		// after that the merge of channel rights.
		if (isRightDefined()) {
			try {
				RightValue rightValue = new RightValue();
				// Loads rights set on the document itself, keyed by DocId.
				rightValue.load(_currUser, Document.OBJ_TYPE, this
						.getDocId(), true);
				// 创建者获得默认权限
				if (_currUser.getName().equalsIgnoreCase(getCrUserName())) {
					int[] pRightIndexesOnOwner = DocumentAuthServer.INDEXES_OWNER_HAS;
					for (int i = 0; i < pRightIndexesOnOwner.length; i++) {
						int nRightIndex = pRightIndexesOnOwner[i];
						rightValue.setBit(nRightIndex, true);
					}
				}

				// Flow bits are cleared after the owner bits are granted, so the flow rule wins
				// where the two overlap.
				if (bInFlow) {
					for (int i = 0; i < pRemoveRightIndexs.length; i++) {
						rightValue.setBit(pRemoveRightIndexs[i], false);
					}
				}
				return rightValue;
			} catch (WCMException ex) {
				// Any load failure is rewrapped with code 1100 and the class name.
				throw new WCMException(1100, I18NMessage.get(ViewDocument.class,
						"ViewDocument.label9","获取指定对象的权限值时失败(")
						+ this.getClass().getName() + ".getRightValue)", ex);
			}
		} else if (_currUser.isAdministrator()) {
			// Builds a new RightValue from the administrator value, so clearing the flow bits
			// changes only this instance.
			RightValue rightValue = new RightValue(RightValue
					.getAdministratorRightValue().getValue());
			if (bInFlow) {
				for (int i = 0; i < pRemoveRightIndexs.length; i++) {
					rightValue.setBit(pRemoveRightIndexs[i], false);
				}
			}
			return rightValue;
		}

		/***********************************************************************
		 * 文档没有独立的权限设置时，权限由以下部分组成：
		 * （1）文档所属主栏目提供的权限；
		 * （2）在非主栏目浏览文档时，当前栏目对文档设置的部分权限位；
		 * （3）文档创建者默认具备的权限。
		 * 处于流转中的文档还要去掉流转相关的权限位。
		 **********************************************************************/
		// 当前点击的栏目
		BaseChannel host = this.getCurrChannelOrSite();
		Channel currChannel = null;
		// The host is used as the current channel only when it is a channel whose id equals
		// CHNLID; otherwise getChannel resolves it.
		if (host == null || host.isSite()
				|| host.getId() != this.getChannelId()) {
			currChannel = this.getChannel();
		} else {
			currChannel = (Channel) host;
		}
		RightValue newRightValue = new RightValue();
		Document document = this.getDocument();
		// 按文档级别判断用户是否具备权限
		boolean bHasRightByDocLevel = DocumentAuthServer.hasRightByDocLevel(
				_currUser, this.getDocChannel(), document);

		// 权限的整合如下：
		if (bHasRightByDocLevel) {
			// 先取当前栏目的权限
			RightValue currChannelRightValue = getChannelRightValueFromCache(
					_currUser, currChannel);

			// When browsing outside the main channel, the main-channel rights are the base and
			// only the bits configured for the current channel's site come from the current
			// channel. For example, if bit 5 is on that list, set in the main channel and clear in
			// the current one, the result has bit 5 clear.
			if (getDocChannelId() > 0 && currChannel.getId() != getDocChannelId()) {// 非主栏目浏览文档，以主栏目权限为基础
				RightValue docChannelRightValue = getChannelRightValueFromCache(
						_currUser, getDocChannel());
				newRightValue.copy(docChannelRightValue);
				// 这些权限位取自当前点击的栏目
				int[] pRightIndexesOnChannel = RightConfigServer.getInstance()
						.getRightIndexDefineOnCurrChannel(
								currChannel.getSiteId());
				for (int i = 0; i < pRightIndexesOnChannel.length; i++) {
					int nRightIndex = pRightIndexesOnChannel[i];
					newRightValue.setBit(nRightIndex, currChannelRightValue
							.getBit(nRightIndex));
				}
			} else {// 当前在主栏目浏览文档
				newRightValue.copy(currChannelRightValue);
			}
		}

		// 创建者获得默认权限
		if (_currUser.getName().equalsIgnoreCase(getCrUserName())) {
			int[] pRightIndexesOnOwner = DocumentAuthServer.INDEXES_OWNER_HAS;
			for (int i = 0; i < pRightIndexesOnOwner.length; i++) {
				int nRightIndex = pRightIndexesOnOwner[i];
				newRightValue.setBit(nRightIndex, true);
			}
		}

		if (bInFlow) {
			for (int i = 0; i < pRemoveRightIndexs.length; i++) {
				newRightValue.setBit(pRemoveRightIndexs[i], false);
			}
		}

		// Only when EDIT_DOCUMENT_USE_ST_INDEX is "true" in any case and the status is 10, 16 or
		// 18. Then bit 32 copies the bit at status 16's right index; if that index is N, bit 32
		// ends up equal to bit N.
		boolean bEditDocumentUseStatusIndex = "TRUE"
				.equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue(
						"EDIT_DOCUMENT_USE_ST_INDEX", "false"));
		if (bEditDocumentUseStatusIndex) {
			// 处于这些状态时，编辑权限(32)取自状态16对应的权限位
			switch (getStatusId()) {
			case 10:
			case 16:
			case 18:
				Status status = Status.findById(16);
				int nNewRightIndex = status.getRightIndex();
				newRightValue.setBit(32, newRightValue
						.getBit(nNewRightIndex));
			}
		}
		return newRightValue;
	}

	private RightValue getChannelRightValueFromCache(User _currUser,
			Channel _channel) throws WCMException {
		// The cache is keyed by the channel key alone, so every view sharing the public cache gets
		// the same value for a channel.
		Object iKey = _channel.getKey();
		HashMap hChannelRightValue = (HashMap) getPublicCache().get(
				KEY_CHANNEL_RIGHTVALUES);

		// Creates the right-value map inside the shared cache on first use, so later views on the
		// same cache find it.
		if (hChannelRightValue == null) {
			hChannelRightValue = new HashMap(1);
			getPublicCache().put(KEY_CHANNEL_RIGHTVALUES, hChannelRightValue);
		}
		RightValue rightValue = (RightValue) hChannelRightValue.get(iKey);
		if (rightValue == null) {
			// An administrator or the channel creator gets the administrator value directly. That
			// value is not put in the map, so this branch is evaluated again on each call.
			if (_currUser.isAdministrator()
					|| _currUser.getName().equalsIgnoreCase(
							_channel.getCrUserName())) {
				rightValue = RightValue.getAdministratorRightValue();
			} else {
				rightValue = new RightValue();
				IObjectMemberMgr oObjectMemberMgr = (IObjectMemberMgr) DreamFactory
						.createObjectById("IObjectMemberMgr");
				// 权限范围
				if (oObjectMemberMgr.canOperate(_currUser, _channel
						.getWCMType(), _channel.getId())) {
					rightValue.load(_currUser,
							Channel.OBJ_TYPE, _channel.getId(),
							true);
				}
				hChannelRightValue.put(iKey, rightValue);
			}
		}
		return rightValue;
	}

	public boolean isRightDefined() throws WCMException {
		// Queried on every call. Its result is not stored, so hasRight and makeRightValue each
		// check it separately.
		RightCacheMgr oRightCacheMgr = (RightCacheMgr) DreamFactory
				.createObjectById("RightCacheMgr");
		return oRightCacheMgr.isExistsRight(Document.OBJ_TYPE, this
				.getDocId());
	}

	public boolean hasRight(User _loginUser, int _nRightIndex)
			throws WCMException {
		// Fetched before the definition check, so the cached value from the first call is used.
		RightValue rightValue = getRightValue(_loginUser);
		if (isRightDefined()) {
			// 权限位64：具备任一权限即视为拥有
			if (_nRightIndex == 64) {
				return (rightValue.getValue() > 0);
			}
			return rightValue.isHasRight(_nRightIndex);
		} else {
			return rightValue.isHasRight(_nRightIndex);
		}
	}

	public void setDocChannel(Channel docChannel) {
		m_oDocChannel = docChannel;
	}

	/*
	 * 如果指定了_sSelectFieldsOfChnlDoc，则必须包含关联Document表的主键(DOCID)，
	 * 否则记录不能与对应的Document相关联
	 */
	public static ViewDocument findById(BaseChannel _host,
			int _nChnlDocRecId, String _sSelectFieldsOfChnlDoc,
			String _sSelectFieldsOfDocument) throws WCMException {
		// 缺省返回RecId,DocId,DocChannel,ChnlId列
		String sSelectFieldsOfChnlDoc = null;
		// The default list includes DOCID, so the Document row can be linked afterwards.
		if (_sSelectFieldsOfChnlDoc == null) {
			sSelectFieldsOfChnlDoc = "DOCID,RECID,CHNLID,DOCCHANNEL"; // DOCID也返回
		} else {
			// Upper-cased and then checked by isFieldList; a rejected list returns null before any
			// query runs.
			sSelectFieldsOfChnlDoc = _sSelectFieldsOfChnlDoc.toUpperCase();

			if (!isFieldList(sSelectFieldsOfChnlDoc)) {
				return null;
			}
		}

		HashMap hPublicCache = new HashMap(1);
		// The host goes into the cache only when it is given; getCurrChannelOrSite returns null
		// otherwise.
		if (_host != null) {// hPublicCache不能为null
			hPublicCache.put(KEY_CURR_HOST, _host);
		}
		ViewDocument viewDocument = new ViewDocument(hPublicCache);
		viewDocument.setId(_nChnlDocRecId);
		// Returns null when no ChnlDoc row has this RecId.
		if (!viewDocument.loadDatasOfChnlDoc(sSelectFieldsOfChnlDoc)) {
			return null;
		}
		// A null or blank Document list returns the view with only ChnlDoc data loaded.
		if (_sSelectFieldsOfDocument == null
				|| _sSelectFieldsOfDocument.trim().length() == 0) {
			return viewDocument;
		}
		String sSelectFieldsOfDocument = _sSelectFieldsOfDocument
				.toUpperCase();
		if (!isFieldList(sSelectFieldsOfDocument)) {
			return null;
		}
		// Its boolean result is not checked, so the view is returned even when no Document row
		// matched.
		viewDocument.loadDatasOfDocument(sSelectFieldsOfDocument);

		return viewDocument;
	}

	// 字段列表只能由逗号分隔的列名（可带表名前缀）或*组成
	private static boolean isFieldList(String _sFields) {
		// The -1 limit keeps trailing empty parts, so "DOCID," fails, and so does an empty string.
		// Each trimmed part must be *, NAME, or TABLE.NAME or TABLE.*. For example, "DOCID,
		// T.DOCTITLE" passes, while "DOCID AS X" fails because of the space.
		String[] pFields = _sFields.split(",", -1);
		for (int i = 0; i < pFields.length; i++) {
			if (!pFields[i].trim().matches(
					"\\*|[A-Z_][A-Z0-9_$#]*(\\.([A-Z_][A-Z0-9_$#]*|\\*))?")) {
				return false;
			}
		}
		return true;
	}

	protected boolean loadDatasOfChnlDoc(String _sSelectFields)
			throws WCMException {
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet rsData = null;
		// The field list is placed straight into the select clause and only RecId is bound, which
		// is why findById checks the list with isFieldList first.
		String strSQL = "select " + _sSelectFields
				+ " from WCMChnlDoc where RecId=?";
		try {
			oConn = getDBManager().getConnection();
			oPreStmt = oConn.prepareStatement(strSQL);
			// At most one row is wanted, since RecId selects a single record.
			oPreStmt.setMaxRows(1);
			oPreStmt.setFetchSize(1);
			oPreStmt.setInt(1, this.getId());

			rsData = oPreStmt.executeQuery();
			if (!rsData.next()) {
				return false;
			}
			ResultSetMetaData rsmdData = rsData.getMetaData();
			int nColCount = rsmdData.getColumnCount();
			Object objValue = null;
			for (int i = 1; i <= nColCount; i++) {
				// Labels are upper-cased. DOCID goes to m_nDocId and is not put into the map.
				String sFieldName = rsmdData.getColumnLabel(i).toUpperCase();
				if (sFieldName.equals(ID_FIELD_NAME)) {
					setDocId(rsData.getInt(i));
					continue;
				}

				objValue = null;
				// Integer types become Long. DATE, TIME and TIMESTAMP become CMyDateTime, VARCHAR
				// becomes String, and anything else comes from getObject.
				switch (rsmdData.getColumnType(i)) {
				case java.sql.Types.SMALLINT:
				case java.sql.Types.INTEGER:
				case java.sql.Types.BIGINT:
				case java.sql.Types.TINYINT:
					long lValue = rsData.getLong(i);
					if (!rsData.wasNull()) {
						objValue = new Long(lValue);
					}
					break;
				case java.sql.Types.DECIMAL:
				case java.sql.Types.NUMERIC:
					// A scale of 0 or less reads as Long; a positive scale falls through to the
					// DOUBLE case. For example, NUMERIC(10,2) becomes Double and NUMERIC(10,0)
					// becomes Long.
					if (rsmdData.getScale(i) <= 0) {
						lValue = rsData.getLong(i);
						if (!rsData.wasNull()) {
							objValue = new Long(lValue);
						}
						break;
					}
				case java.sql.Types.DOUBLE:
					Double dValue = new Double(rsData.getDouble(i));
					if (!rsData.wasNull()) {
						objValue = dValue;
					}
					break;
				case java.sql.Types.DATE:
				case java.sql.Types.TIME:
				case java.sql.Types.TIMESTAMP:
					objValue = new CMyDateTime();
					((CMyDateTime) objValue).setDateTimeWithRs(rsData, i);
					break;
				case java.sql.Types.VARCHAR:
					objValue = rsData.getString(i);
					break;
				default:
					objValue = rsData.getObject(i);
				}
				// SQL NULL values are not stored, so an absent key means NULL and the getters
				// return their defaults.
				if (objValue != null) {
					setChnlDocProperty(sFieldName, objValue);
				}
			}
			return true;
		} catch (SQLException ex) {
			// SQLExceptions get code 40 with the SQL text; any other failure gets code 0.
			throw new WCMException(40,
					I18NMessage.get(ViewDocument.class,
							"ViewDocument.label10", "载入ChnlDoc数据[RecId=")
							+ this.getId()
							+ I18NMessage.get(ViewDocument.class,
									"ViewDocument.label11", "]发生数据库异常：\n")
							+ strSQL, ex);
		} catch (Exception ex) {
			throw new WCMException(0,
					I18NMessage.get(ViewDocument.class,
							"ViewDocument.label10", "载入ChnlDoc数据[RecId=")
							+ this.getId()
							+ I18NMessage.get(ViewDocument.class,
									"ViewDocument.label12", "]失败"), ex);
		} finally {
			// Closes the result set, then the statement, and hands the connection back through
			// freeConnection. Each close is guarded so one failure does not skip the rest.
			try {
				if (rsData != null) {
					rsData.close();
				}
			} catch (Exception e) {
			}
			try {
				if (oPreStmt != null) {
					oPreStmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (oConn != null) {
				getDBManager().freeConnection(oConn);
			}
		}
	}

	protected boolean loadDatasOfDocument(String _sSelectFields)
			throws WCMException {
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet rsData = null;
		String strSQL = "select " + _sSelectFields
				+ " from WCMDocument where DocId=?";
		try {
			oConn = getDBManager().getConnection();
			oPreStmt = oConn.prepareStatement(strSQL);
			oPreStmt.setMaxRows(1);
			oPreStmt.setFetchSize(1);
			// Uses the DocId captured by the ChnlDoc load. When DOCID was not among the selected
			// ChnlDoc fields, this stays 0.
			oPreStmt.setInt(1, this.getDocId());

			rsData = oPreStmt.executeQuery();
			if (!rsData.next()) {
				return false;
			}
			setLoadText(true);

			ResultSetMetaData rsmdData = rsData.getMetaData();
			// The inherited readFromRs fills m_hProperties from the current row.
			readFromRs(rsData, rsmdData);
			return true;
		} catch (SQLException ex) {
			throw new WCMException(40,
					I18NMessage.get(ViewDocument.class,
							"ViewDocument.label13", "载入Document数据[RecId=")
							+ this.getDocId()
							+ I18NMessage.get(ViewDocument.class,
									"ViewDocument.label11", "]发生数据库异常：\n")
							+ strSQL, ex);
		} catch (Exception ex) {
			throw new WCMException(0,
					I18NMessage.get(ViewDocument.class,
							"ViewDocument.label14", "载入Document数据失败"),
					ex);
		} finally {
			try {
				if (rsData != null) {
					rsData.close();
				}
			} catch (Exception e) {
			}
			try {
				if (oPreStmt != null) {
					oPreStmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (oConn != null) {
				getDBManager().freeConnection(oConn);
			}
		}
	}

	/**
	 * 从结果集中读取ChnlDoc的属性。
	 * 
	 * @throws WCMException
	 */
	public final void readChnlDocPropertyFromRs(ResultSet _rsData,
			ResultSetMetaData _rsmdData) throws WCMException {
		// Reads the row the caller has already positioned, using the same type mapping as
		// loadDatasOfChnlDoc plus CDBText for CLOB and LONGVARCHAR. A null result set returns with
		// no change, and the metadata argument may be null.
		try {
			String sFieldName;
			if (_rsData == null) {
				return;
			}
			Object objValue = null;
			ResultSetMetaData rsmdData = _rsmdData != null ? _rsmdData
					: _rsData.getMetaData();

			int nColCount = rsmdData.getColumnCount();
			for (int i = 1; i <= nColCount; i++) {
				sFieldName = rsmdData.getColumnLabel(i).toUpperCase();
				if (sFieldName.equalsIgnoreCase(ID_FIELD_NAME)) {
					setDocId(_rsData.getInt(i));
					continue;
				}
				objValue = null;
				switch (rsmdData.getColumnType(i)) {
				case java.sql.Types.BIGINT:
				case java.sql.Types.TINYINT:
				case java.sql.Types.SMALLINT:
				case java.sql.Types.INTEGER:
					long lValue = _rsData.getLong(i);
					if (!_rsData.wasNull()) {
						objValue = new Long(lValue);
					}
					break;
				case java.sql.Types.DECIMAL:
				case java.sql.Types.NUMERIC:
					if (rsmdData.getScale(i) <= 0) {
						lValue = _rsData.getLong(i);
						if (!_rsData.wasNull()) {
							objValue = new Long(lValue);
						}
						break;
					}
				case java.sql.Types.DOUBLE:
					Double dValue = new Double(_rsData.getDouble(i));
					if (!_rsData.wasNull()) {
						objValue = dValue;
					}
					break;

				case java.sql.Types.DATE:
				case java.sql.Types.TIME:
				case java.sql.Types.TIMESTAMP:
					objValue = new CMyDateTime();
					((CMyDateTime) objValue).setDateTimeWithRs(_rsData, i);
					break;
				case java.sql.Types.VARCHAR:
					objValue = _rsData.getString(i);
					break;
				case java.sql.Types.CLOB:
				case java.sql.Types.LONGVARCHAR:
					objValue = new CDBText(getDBManager().getDBType());
					((CDBText) objValue).readFromRs(_rsData, i);
					break;
				default:
					objValue = _rsData.getObject(i);
				}
				if (objValue != null) {
					setChnlDocProperty(sFieldName, objValue);
				}
			}
			// Sets id from RECID, or 0 when that column was not selected.
			id = getChnlDocProperty("RECID", 0);
		} catch (SQLException ex) {
			// SQLException gets code 40, CMyException code 1, and anything else code 0.
			throw new WCMException(40,
					I18NMessage.get(ViewDocument.class,
							"ViewDocument.label15",
							"从数据库中读取对象信息时出错（")
							+ this.getClass().getName()
							+ ".readChnlDocPropertyFromRs).", ex);
		} catch (CMyException ex) {
			throw new WCMException(1,
					I18NMessage.get(ViewDocument.class,
							"ViewDocument.label15",
							"从数据库中读取对象信息时出错（")
							+ this.getClass().getName()
							+ ".readChnlDocPropertyFromRs).", ex);
		} catch (Exception ex) {
			throw new WCMException(0,
					I18NMessage.get(ViewDocument.class,
							"ViewDocument.label15",
							"从数据库中读取对象信息时出错（")
							+ this.getClass().getName()
							+ ".readChnlDocPropertyFromRs).", ex);
		}
	}

	private Document m_oDocument = null;

	public Document getDocument() throws WCMException {
		// Built once per view with this DocId and the map from m_hProperties, so properties loaded
		// later into that same map also appear in the Document.
		if (m_oDocument == null) {
			synchronized (this) {
				if (m_oDocument == null) {
					m_oDocument = Document.createNewInstance();
					m_oDocument.setMyDocId(this.m_nDocId);
					m_oDocument.setProperties(m_hProperties);
				} else {
					return m_oDocument;
				}
			}
		}
		return m_oDocument;
	}

	private ChnlDoc m_oChnlDoc = null;

	public ChnlDoc getChnlDoc() throws WCMException {
		// Built once per view with this RecId and the ChnlDoc map; it is null when no ChnlDoc
		// property was set before the first call.
		if (m_oChnlDoc == null) {
			synchronized (this) {
				if (m_oChnlDoc == null) {
					m_oChnlDoc = ChnlDoc.createNewInstance();
					m_oChnlDoc.setId(this.getId());
					m_oChnlDoc.setProperties(m_hChnlDocProperties);
				} else {
					return m_oChnlDoc;
				}
			}
		}
		return m_oChnlDoc;
	}

	@Override
	public Map<String, Object> getExtProperties() {
		// Exposes the ChnlDoc map itself, so changes made through it change this view's ChnlDoc
		// properties.
		return m_hChnlDocProperties;
	}

	@Override
	public void setExtProperty(String _sName, Object _oValue) {
		// Empty names are ignored, and keys are upper-cased to match setChnlDocProperty.
		if (CMyString.isEmpty(_sName)) {
			return;
		}
		m_hChnlDocProperties.put(_sName.toUpperCase(), _oValue);

	}

	@Override
	public Object getExtProperty(String _sName) {
		// Returns null for an empty name or an absent key; the lookup is upper-cased like all
		// other ChnlDoc access.
		if (CMyString.isEmpty(_sName)) {
			return null;
		}
		return m_hChnlDocProperties.get(_sName.toUpperCase());
	}
}
