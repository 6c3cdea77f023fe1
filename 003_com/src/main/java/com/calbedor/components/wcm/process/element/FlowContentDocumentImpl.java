/*
 * Adapts a WCM document to the workflow content interface so the flow engine can read its status,
 * owner flow, description and page links. An instance holds either a loaded Document or just its
 * id, and getDocument loads by id on first use and caches the result. Most accessors go through
 * getDocument and fall back to a message, an empty string or -1 when the document is missing. The
 * channel-document record id is queried once and reused by the page-link builders. Flow, FlowDoc,
 * start time and serial number are plain fields that callers set and read back.
 */
package com.calbedor.components.wcm.process.element;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowEmployMgr;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

public class FlowContentDocumentImpl implements IFlowContent {
	// 标志该文档在数据库中已找不到，避免重复查询
	private boolean m_zLostDocument = false;

	/**
	 * Cached document, filled by makeFrom, setSubinstance(CMSObj) or the lazy load in getDocument.
	 */
	private Document m_oDocument = null;
	/**
	 * Id used for the lazy load; it stays 0 when the no-argument constructor is used until
	 * setSubinstance is called.
	 */
	private int m_nDocId = 0;
	private FlowDoc m_oFlowDoc = null;
	private Flow m_oFlow = null;

	private CMyDateTime m_dtStartTime = null;
	/**
	 * Holds -1 until setSerialNum is called.
	 */
	private long m_lSerialNum = -1;

	public long getSerialNum() {
		return m_lSerialNum;
	}

	public void setSerialNum(long len) {
		m_lSerialNum = len;
	}

	public void setFlow(Flow flow) {
		m_oFlow = flow;
	}

	public FlowContentDocumentImpl(Document oDocument) {
		makeFrom(oDocument);
	}

	/**
	 * @param nDocId
	 */
	public FlowContentDocumentImpl(int nDocId) {
		try {
			// Loads eagerly, so a missing id fails here: the WCMException from loadById is wrapped
			// in a RuntimeException whose message ends with the id.
			loadById(nDocId);
		} catch (Exception ex) {
			String sClassName = I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label1", "实例化工作流对象失败！类型为文档，DocId=");
			throw new RuntimeException(sClassName + nDocId, ex);
		}
	}

	public FlowContentDocumentImpl() {
	}

	/**
	 * 获取内容所代表的文档
	 * 
	 * @return
	 * @throws WCMException
	 */
	public Document getDocument() throws WCMException {
		// Once a lookup has returned null, later calls return null without querying the database
		// again.
		if ((m_oDocument == null) && (!m_zLostDocument)) {
			m_oDocument = Document.findById(this.m_nDocId);
			if (m_oDocument == null) {
				m_zLostDocument = true;
			}
		}
		return m_oDocument;
	}

	/**
	 * 当前用户所看到的文档当前是否可用处于编辑状态
	 * 
	 * @param crUser
	 * @return
	 * @throws WCMException
	 */

	public boolean canEdit(User crUser) throws WCMException {
		if (getDocument() == null) {
			return false;
		}
		return getDocument().canEdit(crUser);
	}

	/**
	 * 获取文档应该归属的流程对象
	 * 
	 * @return
	 * @throws WCMException
	 */
	public Flow getOwnerFlow() throws WCMException {
		// Picks the flow in this order: one set through setFlow, then the document's "FlowId"
		// attribute, then the flow employed by the document's channel.
		if (m_oFlow != null) {
			return m_oFlow;
		}
		String sFlowId = getDocument().getAttributeValue("FlowId");
		if (!CMyString.isEmpty(sFlowId)) {
			// A non-numeric "FlowId" value makes Integer.parseInt throw NumberFormatException.
			return Flow.findById(Integer.parseInt(sFlowId));
		}
		return getFlowEmployMgr().getFlow(getDocument().getChannel());
	}

	/**
	 * 获取对象的基本描述
	 * 
	 * @return
	 * @throws WCMException
	 */
	public String getDesc() throws WCMException {
		if (getDocument() == null) {
			return I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label2", "没有找到指定的文档[ID=") + m_nDocId + "]";
		}
		// getSubinstance returns the same document as getDocument.
		String sTemp = ((Document) this.getSubinstance()).getChannel().getDispDesc();
		return "[栏目-" + sTemp + "]" + getDocument().toString();
	}

	/**
	 * 返回当前文档的文档类型
	 * 
	 * @return
	 */
	public int getContentType() {
		// Same value that getType returns.
		return 605;
	}

	/**
	 * 返回文档的id
	 * 
	 * @return
	 */
	public int getSubinstanceId() {
		return m_nDocId;
	}

	/**
	 * 通过id设置文档
	 * 
	 * @param nObjId
	 */
	public void setSubinstance(int nObjId) {
		// Only the id changes; a document already cached in m_oDocument is kept and still returned
		// by getDocument.
		m_nDocId = nObjId;
	}

	/**
	 * 更新文档内容的状态
	 * 
	 * @param crUser
	 * @param newStatusId
	 * @throws WCMException
	 */
	public void updateStatus(User crUser, int newStatusId) throws WCMException {
		Document oDocument = getDocument();

		Channel channel = oDocument.getChannel();
		ChnlDoc chnldoc = ChnlDoc.findByDocAndChnl(oDocument, channel);
		// Without a link between the document and its own channel, no status change is made.
		if (chnldoc == null) {
			return;
		}

		// 状态为1027时，除非配置了强制更新，否则不改变状态
		if (chnldoc.getStatusId() == 1027
				&& !"true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("DOC_FORCE_UPDATE_STATUS", "false"))) {
			return;
		}

		// Status.findById resolves the new status id before DocumentMgr applies it for the
		// document's own channel.
		getDocumentMgr().changeStatus(oDocument, channel, Status.findById(newStatusId));

	}

	/**
	 * 取消更新，用于文档编辑状态下文档的取消编辑
	 * 
	 * @param crUser
	 * @throws WCMException
	 */
	public void cancelUpdate(User crUser) throws WCMException {
		getDocument().cancelUpdate(crUser);
	}

	public User getCrUser() throws WCMException {
		return getDocument().getCrUser();
	}

	public int getStatusId() throws WCMException {
		if (getDocument() == null) {
			return -1;
		}
		return getDocument().getStatusId();
	}

	/**
	 * 返回文档当前的状态描述
	 * 
	 * @return
	 * @throws WCMException
	 */
	public String getStatusDesc() throws WCMException {
		if (getDocument() == null) {
			return I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label3", "未知");
		}
		Status s = getDocument().getStatus();
		if (s == null) {
			return I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label3", "未知");
		}
		return s.getDisp();
	}

	private FlowEmployMgr getFlowEmployMgr() {
		return (FlowEmployMgr) DreamFactory.createObjectById("FlowEmployMgr");
	}

	private DocumentMgr getDocumentMgr() {
		return (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
	}

	/**
	 * 返回作为正本的文档对象
	 * 
	 * @return
	 * @throws WCMException
	 */
	public CMSObj getSubinstance() throws WCMException {
		return getDocument();
	}

	public void setSubinstance(CMSObj subinstance) {
		// Sets the cached document and the id together; a non-Document argument fails on the cast
		// here, whereas makeFrom(CMSObj) throws WCMException.
		m_oDocument = (Document) subinstance;
		setSubinstance(subinstance.getId());
	}

	/**
	 * 获得该文档的展现页
	 * 
	 * @return
	 * @throws WCMException
	 */
	public String getContentShowPage() throws WCMException {
		if (getDocument() == null) {
			return I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label4", "指定的内容不存在");
		}
		Channel oChannel = getDocument().getChannel();
		if (oChannel == null) {
			return "";
		}
		String sPageURL = oChannel.getContentShowPage();
		String op = "";
		// Chooses the separator: "show.jsp" gets "?", "show.jsp?a=1" gets "&", and "show.jsp?"
		// gets nothing.
		if (sPageURL.indexOf('?') > 0) {
			if (sPageURL.endsWith("?")) {
				op = "";
			} else {
				op = "&";
			}
		} else {
			op = "?";
		}
		int nChnlDocId = getChnlDocId();
		// For document 5 in channel 3 with record 12, "show.jsp" becomes
		// "show.jsp?DocumentId=5&ChannelId=3&ChnlDocId=12".
		return sPageURL + op + "DocumentId=" + getDocument().getId() + "&ChannelId=" + oChannel.getId() + "&ChnlDocId=" + nChnlDocId;
	}

	public String getContentAddEditPage() throws WCMException {
		if (getDocument() == null) {
			return I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label5", "javascript:alert('指定的内容不存在！');");
		}
		Channel oChannel = getDocument().getChannel();
		if (oChannel == null) {
			return "";
		}
		String sPageURL = oChannel.getContentAddEditPage();
		String op = "";
		if (sPageURL.indexOf('?') > 0) {
			if (sPageURL.endsWith("?")) {
				op = "";
			} else {
				op = "&";
			}
		} else {
			op = "?";
		}
		int nChnlDocId = getChnlDocId();
		// Same separator rule as the show page, applied to the channel's add/edit page.
		return oChannel.getContentAddEditPage() + op + "DocumentId=" + getDocument().getId() + "&ChannelId=" + oChannel.getId() + "&ChnlDocId=" + nChnlDocId;
	}

	private static final String QUERY_CHNLDOCID = "select RecId from WCMChnlDoc where DocId=? and ChnlId=?";

	/**
	 * -1 means the record id has not been queried yet; after the first query the value is reused.
	 */
	private int m_nChnlDocId = -1;

	private int getChnlDocId() throws WCMException {
		if (m_nChnlDocId == -1) {
			DBManager dbMgr = DBManager.getDBManager();
			// Binds the document id and then its channel id, in the order of the two placeholders.
			m_nChnlDocId = dbMgr.sqlExecuteIntQuery(QUERY_CHNLDOCID, new int[]{getDocument().getId(), getDocument().getChannelId()});
		}
		return m_nChnlDocId;
	}

	public String getDeletePage() throws WCMException {
		if (getDocument() == null) {
			return I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label5", "javascript:alert('指定的内容不存在！');");
		}
		if (getDocument().getChannel() == null) {
			return "";
		}
		// Returns a parameter string for the delete service, with the channel-document record id
		// as the object id.
		return "serviceId=wcm6_viewdocument&methodName=delete&drop=false&" + "objectids=" + getChnlDocId();
	}

	public String getPublishPage() throws WCMException {
		if (getDocument() == null) {
			return I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label5", "javascript:alert('指定的内容不存在！');");
		}
		return "../document/document_publish.jsp?DocumentIds=" + getDocument().getId() + "&PubType=3";
	}

	public int getId() {
		return this.m_nDocId;
	}

	public String getInfo() {
		try {
			// Any failure in getDesc is printed and replaced by a fixed message, so callers never
			// see an exception.
			return getDesc();
		} catch (Exception e) {
			e.printStackTrace();
			return I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label6", "获取描述出现异常！！！");
		}
	}

	public CMSObj getSubstance() {
		// Returns the cached field without the lazy load, so it is null when only an id has been
		// set.
		return m_oDocument;
	}

	public int getType() {
		return 605;
	}

	public boolean loadById(int id) throws WCMException {
		// Unlike getDocument, a missing document is an error here.
		Document oDocument = Document.findById(id);
		if (oDocument == null) {
			throw new WCMException(I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label7", "指定的文档没有找到！[DocId=") + id + "]");
		}
		makeFrom(oDocument);
		return true;
	}

	public void makeFrom(CMSObj oObj) throws WCMException {
		// A null argument also fails this instanceof check and gets the type-mismatch exception.
		if (!(oObj instanceof Document)) {
			throw new WCMException(I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label8", "类型不匹配！"));
		}
		makeFrom((Document) oObj);
	}

	private void makeFrom(Document oDocument) {
		m_oDocument = oDocument;
		m_nDocId = m_oDocument.getId();
	}

	public void setSubstance(CMSObj obj) {
		try {
			makeFrom(obj);
		} catch (Exception e) {
			// 出错时只打印异常，不向外抛出
			e.printStackTrace();
		}
	}

	public FlowDoc getFlowDoc() {
		return m_oFlowDoc;
	}

	public void setFlowDoc(FlowDoc doc) {
		m_oFlowDoc = doc;
	}

	public String getProperty(String sPropertyName) {
		// Reads the cached field directly rather than through getDocument.
		return m_oDocument.getPropertyAsString(sPropertyName);
	}

	public CMyDateTime getStartTime() {
		return m_dtStartTime;
	}

	public void setStartTime(CMyDateTime dtStartTime) {
		m_dtStartTime = dtStartTime;
	}

	public boolean isDeleted() {
		// 判断栏目是否已经被删除
		try {
			// A missing channel, or one whose status is below zero, counts as deleted; a
			// WCMException is printed and the check falls through to the document's own flag.
			Channel oChannel = getDocument().getChannel();
			if (oChannel == null) {
				return true;
			}
			// 标记为删除的栏目，也认为删除了
			if (oChannel.getStatus() < 0) {
				return true;
			}
		} catch (WCMException e) {
			e.printStackTrace();
		}

		return m_oDocument.isDeleted();
	}
}
