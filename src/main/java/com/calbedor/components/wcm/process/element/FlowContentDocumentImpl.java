/*
 * Wraps one WCM document so the workflow engine can treat it as workflow content: the engine asks
 * it for the content's id, status, owning flow, creator, and the URLs of its show, edit, delete
 * and publish pages. The document is loaded from its id only when first needed and then kept; a
 * failed lookup is recorded in m_zLostDocument, so later calls return null without querying again.
 * makeFrom and setSubinstance(CMSObj) set the document and its id together. The flow, flow record,
 * start time and serial number are plain holders filled in by callers. The channel-document record
 * id is queried once and reused by the page URLs.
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
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

	/**
	 * 工作流信息内容对象，持有的内容对象为文档
	 * ContentType be 605
	 */
	public class FlowContentDocumentImpl implements IFlowContent {

		/**
		 * 工作流实例的持有对象（文档）是否不存在
		 */
		private boolean m_zLostDocument = false;

		/**
		 * 实际的内容对象（文档）
		 */
		private Document m_oDocument = null;

		/**
		 * 文档的Id
		 */
		private int m_nDocId = 0;

		/**
		 * 所属的文档工作流
		 */
		private FlowDoc m_oFlowDoc = null;

		/**
		 * 用户自定义的所属流程记录
		 */
		private Flow m_oFlow = null;

		/**
		 * 开始时间
		 */
		private CMyDateTime m_dtStartTime = null;

		/**
		 * 流水号
		 */
		private long m_lSerialNum = -1;

	    /**
	     * Takes an already loaded document; makeFrom reads its id at once, so a null document
	     * fails here with a NullPointerException.
	     */
	    public FlowContentDocumentImpl(Document oDocument)
	    {
	        super();
	        
	        makeFrom(oDocument);
	    }

	    /**
	     * Loads the document immediately. Both a missing document and a lookup failure are
	     * rethrown unchecked, with the localized message followed by the id and the original
	     * exception as the cause.
	     */
	    public FlowContentDocumentImpl(int nDocId)
	    {
	        try
	        {
	            loadById(nDocId);
	        }
	        catch (Exception e)
	        {
	            throw new RuntimeException(I18NMessage.get(FlowContentDocumentImpl.class,
                        "FlowContentDocumentImpl.label1", "\u5b9e\u4f8b\u5316\u5de5\u4f5c\u6d41\u5bf9\u8c61\u5931\u8d25\uff01\u7c7b\u578b\u4e3a\u6587\u6863\uff0cDocId=") + nDocId, e);
	        }
	    }

	    /**
	     * Leaves the id at 0 and no document, so setSubinstance, setSubstance or loadById must
	     * supply the content before the document-based methods return anything useful.
	     */
	    public FlowContentDocumentImpl()
	    {
	        super();
	    }

		/**
		 * 获取代表的文档实例对象，可能为空
		 */
	    public Document getDocument() throws WCMException
	    {
			//m_zLostDocument表示首次已经检测不到，所以不需要继续找了
	        if (m_oDocument == null && !m_zLostDocument)
	        {
	            // Looked up by m_nDocId. With no document set and the id still 0, this query runs
	            // once and, if nothing is found, the lost flag stops any further attempt.
	            m_oDocument = Document.findById(m_nDocId);
	            if (m_oDocument == null)
	                m_zLostDocument = true;
	        }
	        return m_oDocument;
	    }

		/**
		 * 检测是否可编辑
		 */
	    public boolean canEdit(User oUser) throws WCMException
	    {
	        // A missing document is treated as not editable rather than raising an error.
	        if (getDocument() == null)
	            return false;
	        else
	            return getDocument().canEdit(oUser);
	    }

		/**
		 * 直接返回该工作流所属的流程对象
		 * 如果文档的所属流程Id属性不为空，则以文档的为准，否则使用所属栏目配置的流程
		 */
	    public Flow getOwnerFlow() throws WCMException
	    {
			//如果被强制设置过，则返回此值
	        if (m_oFlow != null)
	            return m_oFlow;
			//否则，首先看文档的所属流程配置，如果无，再以所属栏目得到流程

	        String strFlowId = getDocument().getAttributeValue("FlowId");
	        // The document's own FlowId attribute wins over the channel setting. A value that is
	        // not numeric makes Integer.parseInt throw NumberFormatException.
	        if (!CMyString.isEmpty(strFlowId))
	            return Flow.findById(Integer.parseInt(strFlowId));
	        // Without a FlowId attribute, the flow assigned to the document's channel is asked for
	        // through the employ manager.
	        return getFlowEmployMgr().getFlow(getDocument().getChannel());

	    }

		/**
		 * 得到工作流对象的描述
		 */
	    public String getDesc() throws WCMException
	    {
	        // For a missing document, the id is appended to the localized text so the log still
	        // names it; for example id 42 ends the text with "42]".
	        if (getDocument() == null)
	            return I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label2",
                        "\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u6587\u6863[ID=") + m_nDocId + "]";
	        return getDocument().toString();
	    }

	    public int getContentType()
	    {
	        return Document.OBJ_TYPE;
	    }

	    public int getSubinstanceId()
	    {
	        return m_nDocId;
	    }

	    public void setSubinstance(int nId)
	    {
	        m_nDocId = nId;
	    }

	    /**
		 * 强制设置内容对象的新状态
		 */
	    public void updateStatus(User oEditor, int nNewStatus) throws WCMException
	    {
	        // Only the link between the document and its own channel is checked and changed, not
	        // links in any other channels.
	        Document oDoc = getDocument();
			//栏目需要也检测
	        Channel oChnl = oDoc.getChannel();

	        ChnlDoc coChnlDoc = ChnlDoc.findByDocAndChnl(oDoc, oChnl);

			//文档不在所属栏目中则不改变状态
	        if (coChnlDoc == null)
	            return;

			//发布成功的也不要改变！
	        if (coChnlDoc.getStatusId() == 1027)
	            return;
	        // The change itself goes through DocumentMgr, with the new status looked up by its id.
	        getDocumentMgr().changeStatus(oDoc, oChnl, Status.findById(nNewStatus));

	    }

		/**
		 * 取消锁定，使此可以锁定或修改
		 */
	    public void cancelUpdate(User oUser) throws WCMException
	    {
	        getDocument().cancelUpdate(oUser);
	    }

		/**
		 * 创建文档的用户对象
		 */
	    public User getCrUser() throws WCMException
	    {
	        return getDocument().getCrUser();
	    }

		/**
		 * 得到其状态的标识
		 */
	    public int getStatusId() throws WCMException
	    {
	        // -1 stands for a missing document, so callers can tell it apart from any real status
	        // id.
	        if (getDocument() == null)
	            return -1;
	        return getDocument().getStatusId();
	    }

		/**
		 * 得到其状态描述
		 */
	    public String getStatusDesc() throws WCMException
	    {
	        if (getDocument() == null)
	            return I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label3", "\u672a\u77e5");
	        // A document whose status cannot be found gets the same fallback text as a missing
	        // document.
	        Status oStatus = getDocument().getStatus();

	        return ((oStatus == null) ? I18NMessage.get(FlowContentDocumentImpl.class,
                    "FlowContentDocumentImpl.label3", "\u672a\u77e5") : oStatus.getDisp());
	    }

		/**
		 * 通过工厂得到员工管理器
		 */
	    private FlowEmployMgr getFlowEmployMgr()
	    {
	        // A new lookup through the factory on each call; nothing is cached in this class.
	        return (FlowEmployMgr) DreamFactory.createObjectById("FlowEmployMgr");
	    }

	    /**
	     * 获得内容管理器
	     * 
	     * @return 文档管理器
	     */
	    private DocumentMgr getDocumentMgr()
	    {
	        return (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
	    }

		/**
		 * 取实际的CMSObj对象
		 */
	    public CMSObj getSubinstance() throws WCMException
	    {
	        return getDocument();
	    }

		/**
		 * 设置实际的处理的CMSObj对象
		 */
	    public void setSubinstance(CMSObj oCMSObj)
	    {
	        // The cast throws ClassCastException for anything that is not a Document. The cached
	        // document and the id are set together, so getDocument returns this object without a
	        // query.
	        m_oDocument = (Document) oCMSObj;
	        setSubinstance(oCMSObj.getId());
	    }

		/**
		 * 文档的显示页
		 */
	    public String getContentShowPage() throws WCMException
	    {
	        if (getDocument() == null)
	        {
	            return I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label4",
                        "\u6307\u5b9a\u7684\u5185\u5bb9\u4e0d\u5b58\u5728");
	        }

	        Channel oChannel = getDocument().getChannel();
	        if (oChannel == null)
	            return "";
	        String strSep;

	        String strShowPage = oChannel.getContentShowPage();
	        // Separator example: "show.jsp" gets "?", "show.jsp?a=1" gets "&", "show.jsp?" gets
	        // nothing. A '?' at index 0 is not counted by this check.
	        if (strShowPage.indexOf('?') > 0)
	        {
				//包含有?则再看一下是否以?结尾
	            strSep = ((strShowPage.endsWith("?")) ? "" : "&");
	        }
	        else
	        {
				//不存在问号则必须添加问号
	            strSep = "?";
	        }
	        // The ChnlDoc id is added as a third parameter next to the document and channel ids.
	        int chnldocId = getChnlDocId();
	        return strShowPage + strSep + "DocumentId=" + getDocument().getId() + "&ChannelId=" + oChannel.getId()
	                + "&ChnlDocId=" + chnldocId;
	    }

	    /**
		 * 文档的编辑页面
		 */
	    public String getContentAddEditPage() throws WCMException
	    {
	        if (getDocument() == null)
	            return I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label5",
                        "javascript:alert('\u6307\u5b9a\u7684\u5185\u5bb9\u4e0d\u5b58\u5728\uff01');");

	        Channel oChannel = getDocument().getChannel();

	        if (oChannel == null)
	            return "";

	        String strSep;

	        // Same separator rules as the show page, applied to the channel's add and edit page.
	        String strShowPage = oChannel.getContentAddEditPage();
	        if (strShowPage.indexOf('?') > 0)
	        {
				//包含有?则再看一下是否以?结尾
	            strSep = ((strShowPage.endsWith("?")) ? "" : "&");
	        }
	        else
	        {
				//不存在问号则必须添加问号
	            strSep = "?";
	        }
	        int chnldocId = getChnlDocId();
	        // The base page is read from the channel again rather than reusing strShowPage.
	        return oChannel.getContentAddEditPage() + strSep
	                + "DocumentId=" + getDocument().getId() + "&ChannelId=" + oChannel.getId() + "&ChnlDocId="
	                + chnldocId;
	    }

	    /**
	     * -1 means not yet queried. Once set, nothing in this class resets it, even if the
	     * document is replaced.
	     */
	    private int m_nChnlDocId = -1;

	    private static final String QUERY_CHNLDOCID = "select RecId from WCMChnlDoc where DocId=? and ChnlId=?";

	    private int getChnlDocId() throws WCMException
	    {
	        if (m_nChnlDocId == -1)
	        {
	            // The RecId of the WCMChnlDoc row for this document in its own channel, found by
	            // document id and channel id.
	            m_nChnlDocId = DBManager.getDBManager().sqlExecuteIntQuery(QUERY_CHNLDOCID,
                        new int[]
	        { getDocument().getId(), getDocument().getChannelId() });
	        }
	        return m_nChnlDocId;
	    }

		/**
		 * 删除的动作
		 */
	    public String getDeletePage() throws WCMException
	    {
	        if (getDocument() == null)
	            return I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label5",
                        "javascript:alert('\u6307\u5b9a\u7684\u5185\u5bb9\u4e0d\u5b58\u5728\uff01');");

	        Channel oChannel = getDocument().getChannel();

	        if (oChannel == null)
	            return "";

			//删除通过ChnlDocId的主键进行
	        return "serviceId=wcm6_viewdocument&methodName=delete&drop=false&objectids=" + getChnlDocId();
	    }

	    public String getPublishPage() throws WCMException
	    {
	        if (getDocument() == null)
	            return I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label5",
                        "javascript:alert('\u6307\u5b9a\u7684\u5185\u5bb9\u4e0d\u5b58\u5728\uff01');");
	        // Only the document id is passed here; unlike the other page methods there is no
	        // channel check.
	        return "../document/document_publish.jsp?" + "DocumentIds=" + getDocument().getId() + "&PubType="
                    + 3 + "";
	    }

		/**
		 * 内容对象的Id
		 */
	    public int getId()
	    {
	        return m_nDocId;
	    }

	    /**
	     * Never throws: any failure is printed and replaced by a localized fallback text.
	     */
	    public String getInfo()
	    {
	        try
	        {
	            return getDesc();
	        }
	        catch (Exception oEx)
	        {
	        	oEx.printStackTrace();
	            return I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label6",
                        "\u83b7\u53d6\u63cf\u8ff0\u51fa\u73b0\u5f02\u5e38\uff01\uff01\uff01");
	        }

	    }

	    /**
	     * Returns the cached field without loading, so it is null until a document has been set or
	     * getDocument has found one.
	     */
	    public CMSObj getSubstance()
	    {
	        return m_oDocument;
	    }

	    /**
		 * CMSObj的类型
		 */
	    public int getType()
	    {
	        return Document.OBJ_TYPE;
	    }

		/**
		 * 根据Id获取
		 */
	    public boolean loadById(int nId) throws WCMException
	    {
	        // Unlike the constructor, a missing document is reported as a checked WCMException;
	        // the return value is true whenever it returns normally.
	        Document oDocument = Document.findById(nId);
	        if (oDocument == null)
	            throw new WCMException(I18NMessage.get(FlowContentDocumentImpl.class, "FlowContentDocumentImpl.label7",
                        "\u6307\u5b9a\u7684\u6587\u6863\u6ca1\u6709\u627e\u5230\uff01[DocId=") + nId + "]");
	        makeFrom(oDocument);
	        return true;
	    }

	    /**
	     * A null argument also fails the instanceof test and so throws IllegalArgumentException.
	     */
	    public void makeFrom(CMSObj oCMSObj)
	    {
			//判断类型
	        if (!(oCMSObj instanceof Document))
	            throw new IllegalArgumentException(I18NMessage.get(FlowContentDocumentImpl.class,
                        "FlowContentDocumentImpl.label8", "\u7c7b\u578b\u4e0d\u5339\u914d\uff01"));
	        makeFrom((Document) oCMSObj);
	    }

	    /**
		 * 根据一个已有的文档来实例化
		 */
	    private void makeFrom(Document oDocument)
	    {
	        m_oDocument = oDocument;
	        m_nDocId = m_oDocument.getId();
	    }

	    /**
	     * A type mismatch is printed and swallowed, leaving the previous document and id in place.
	     */
	    public void setSubstance(CMSObj oContentObj)
	    {
	        try
	        {
	            makeFrom(oContentObj);
	        }
	        catch (Exception oExp)
	        {
	        	oExp.printStackTrace();
	        }
	    }

	    /**
		 * 获取文档工作流的配置
		 */
	    public FlowDoc getFlowDoc()
	    {
	        return m_oFlowDoc;
	    }

	    /**
		 * 设置文档工作流的配置
		 */
	    public void setFlowDoc(FlowDoc oFlowDoc)
	    {
	        m_oFlowDoc = oFlowDoc;
	    }

	    /**
		 * 得到文档指定属性的值
		 */
	    public String getProperty(String strCode)
	    {
	        // Reads the cached field directly with no lazy load, so the document must already be
	        // set.
	        return m_oDocument.getPropertyAsString(strCode);
	    }

	    /**
		 * 得到进入当前处理环节的时间
		 */
	    public CMyDateTime getStartTime()
	    {
	        return m_dtStartTime;
	    }

	    /**
		 * 设置进入当前处理环节的时间
		 */
	    public void setStartTime(CMyDateTime dtStartTime)
	    {
	        m_dtStartTime = dtStartTime;
	    }

	    /**
		 * 是否已删除：所属栏目不存在或已删除，或文档本身已删除
		 */
	    public boolean isDeleted()
	    {
	        try
	        {
	            // A missing channel or a channel with a negative status counts as deleted before
	            // the document's own flag is checked.
	            Channel oChannel = getDocument().getChannel();
	            if (oChannel == null)
	                return true;
	            if (oChannel.getStatus() < 0)
	                return true;
	        }
	        catch (WCMException e)
	        {
	        	// A lookup error is printed and then falls through to the document's own deleted
	        	// flag.
	        	e.printStackTrace();
	        }
	        return m_oDocument.isDeleted();

	    }

		/**
		 * 工作流中的流水号
		 */
	    public long getSerialNum()
	    {
	        return m_lSerialNum;
	    }

		/**
		 * 设置工作流中的对象流水号
		 */
	    public void setSerialNum(long lSerialNum)
	    {
	        m_lSerialNum = lSerialNum;
	    }

	    /**
		 * 设置对应的工作流
		 */
	    public void setFlow(Flow oFlow)
	    {
	        m_oFlow = oFlow;
	    }
	}
