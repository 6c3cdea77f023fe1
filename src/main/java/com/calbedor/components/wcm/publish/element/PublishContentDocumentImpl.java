/*
 * Wraps a CMS Document as a publishable content element for one folder (a channel), answering the
 * publisher's questions about it and writing publish results back to the database. The document's
 * mode in the folder (1, 2 or 3) and its statuses in its home and current channel are read lazily
 * from WCMDocument and WCMChnlDoc and cached in fields. setFolder clears the cached mode so it is
 * reloaded for the new folder. validateCanDoPub and the preview checks combine folder, template
 * and status configuration. setPublishStatus and the time/URL setters update WCMChnlDoc and, when
 * the folder is the document's home, WCMDocument too; after a status change they can republish
 * related documents through new instances of this class handed to PublishServer.
 */
package com.calbedor.components.wcm.publish.element;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.config.persistent.FileNamedStyle;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishContentImplBase;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.NewRuleOfDetailPageHelper;
import com.calbedor.components.wcm.publish.PreNextPageRefresher;
import com.calbedor.components.wcm.publish.WCMPubStatusConfig;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.discover.IDiscovery;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class PublishContentDocumentImpl extends PublishContentImplBase {

	private static Logger logger = Logger
	.getLogger(PublishContentDocumentImpl.class);
	

	/**
	 * The wrapped document; setSubstance, makeFrom, loadById or the Document constructor must
	 * supply it, since getModal, getBodyType and most other methods dereference it without a
	 * check.
	 */
	private Document m_doc = null;
	/**
	 * Cached mode of the document in the current folder; 0 means not loaded yet, and getModal
	 * fills it from the MODAL property or WCMChnlDoc. publishDocumentSelf sets it directly.
	 */
	private int m_nModal = 0;
	private int m_nStatusInHome = 0; // 发布对象在自身栏目的状态
	/**
	 * 0 means not loaded; getCurrentStatusId queries only while it stays 0, so a document without
	 * a matching WCMChnlDoc row is queried again on each call.
	 */
	private int m_nStatusInCurrentFolder = 0;// 发布对象在当前栏目的状态

	/**
	 * Created on first use in getRelatedResources through DreamFactory and then reused by this
	 * instance.
	 */
	private AppendixMgr m_appendixmgr;
	/**
	 * Comma-separated thumbnail suffixes, read from IMG_SCALE_FILE_SUFFIX and read again while
	 * still empty.
	 */
	private String m_sImgScaleSuffix = null;
	/**
	 * Static, so one set serves every instance; entries are lowercase, and isImgFile lowercases
	 * the extension before the lookup.
	 */
	private static Set IMAGE_SUFFIX_SET = new HashSet(8);	//图片的后缀名，首次使用时填充
	
	/**
	 * Creates a new instance of PublishContentDocumentImpl
	 */
	public PublishContentDocumentImpl() {

		// nothing to do
	}

	/**
	 * Creates a new instance of PublishContentDocumentImpl
	 */
	public PublishContentDocumentImpl(Document doc) {
		// Goes through setSubstance, so the argument is cast to Document.
		this.setSubstance(doc);
	}

	// ===== Function for interface IPublishElement Start
	// =====================================================
	@Override
	public void setFolder(IPublishFolder folder) {
		// The mode depends on which folder the document is seen from, so the cached value is reset
		// to make the next getModal call reload it.
		super.setFolder(folder);

		// Reload the modal after the folder modified.
		m_nModal = 0;
	}

	/**
	 * @功能: 得到文档在栏目中的类型: 1栏目文档, 2栏目扩散文档, 3栏目摘取文档
	 */
	@Override
	public int getModal() throws WCMException {
		// An unsaved document (id 0) is always treated as mode 1, which skips both the property
		// and the database lookup.
		if (m_doc.getId() == 0) {
			m_nModal = 1;
		}

		if (m_nModal == 0) {
			// A MODAL property on the loaded document wins; abs turns a negative stored value
			// positive, e.g. -2 becomes 2.
			Number modal = (Number) m_doc.getProperty("MODAL");
			if (modal != null)
				m_nModal = Math.abs(modal.intValue());
			else {
				// Double-checked under the instance lock so concurrent callers run the WCMChnlDoc
				// query once; the <= 0 test reads the field again once the lock is held.
				synchronized (this) {
					if (m_nModal <= 0)
						loadPropertiesInChnlDoc();
				}
			}
		}

		return m_nModal;
	}

	/**
	 * @功能: 判断文档是否在自身栏目中发布.
	 */
	public boolean isPublishedInHome() throws WCMException {
		// Status 10 is cached once it is seen, and any other value is read again.
		if (m_nStatusInHome != 10)
		{
			// Checked again inside the lock so no second query runs when another thread has
			// already cached 10.
			synchronized (this)
			{
				if (m_nStatusInHome != 10) {
					findStatusInHome();
				}
			}
		}
		// Any other value, including 0 when no WCMDOCUMENT row was found, yields false.
		return m_nStatusInHome == 10 ? true : false ;
		
	}

	/**
	 * @功能: 从WCMChnlDoc中装载Chnldoc相关的属性.
	 */
	private void loadPropertiesInChnlDoc() throws WCMException {
		// If folder is null use the default modal
		if (getFolder() == null) {
			m_nModal = 1;
			return;
		}

		// If the folder is the document's home, the document is a home document.
		if (getFolder().getId() == m_doc.getChannelId()) {
			m_nModal = 1;
			return;
		}

		// Load properties
		DBManager dbm = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {
			conn = dbm.getConnection();
			// Looks up the WCMChnlDoc row that links this document to the current folder;
			// setMaxRows(1) keeps only the first match.
			pstmt = conn.prepareStatement("SELECT MODAL"
					+ " FROM WCMCHNLDOC WHERE DOCID=? AND CHNLID=?");
			pstmt.setInt(1, m_doc.getId());
			pstmt.setInt(2, getFolder().getId());
			pstmt.setMaxRows(1);
			rset = pstmt.executeQuery();
			if (rset != null && rset.next()) {
				m_nModal = Math.abs(rset.getInt(1)); // modal 可能被设计成负数???
			} else {
				// The home-folder case returned earlier, so a missing row here falls back to mode
				// 2.
				m_nModal = 2; // default
			}
		} catch (Exception e) {
			// Any failure is wrapped with code 1100; the finally block still releases the
			// statement, result set and connection.
			throw new WCMException(
					1100,
					"Failed to load the doucment properties from database table WCMChnlDoc!",
					e);
		} finally {
			// Closed in reverse order of creation with close errors ignored; the connection goes
			// back through freeConnection rather than being closed.
			if (rset != null) {
				try {
					rset.close();
				} catch (Exception e) {
				}
				rset = null;
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
				pstmt = null;
			}
			if (conn != null) {
				dbm.freeConnection(conn);
				conn = null;
			}
		}
	}

	/**
	 * @功能: 查找文档在自身栏目的状态. 不论文档在自身栏目被删除否, 都可以得到其状态
	 */
	private synchronized void findStatusInHome() throws WCMException {
		DBManager dbm = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {
			conn = dbm.getConnection();
			// Reads DOCSTATUS from WCMDOCUMENT by id only, with no channel filter; if no row
			// exists, m_nStatusInHome keeps its previous value.
			pstmt = conn
					.prepareStatement("SELECT DOCSTATUS FROM WCMDOCUMENT WHERE DOCID=?");
			pstmt.setInt(1, m_doc.getId());
			pstmt.setMaxRows(1);
			rset = pstmt.executeQuery();
			if (rset != null && rset.next()) {
				m_nStatusInHome = rset.getInt(1);
			}
		} catch (Exception e) {
			throw new WCMException(
					1100,
					"Failed to find the doucment status in its home!", e);
		} finally {
			if (rset != null) {
				try {
					rset.close();
				} catch (Exception e) {
				}
				rset = null;
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
				pstmt = null;
			}
			if (conn != null) {
				dbm.freeConnection(conn);
				conn = null;
			}
		}
	}

	/**
	 * @功能: 查找文档在当前栏目的状态
	 */
	private synchronized void findStatusInCurrentFolder() throws WCMException {
		// Uses the folder's channel unless it is search-only, in which case the document's own
		// channel is used.
		Channel objChnl = (Channel) getFolder().getSubstance();
		if(objChnl.isOnlySearch()){
			objChnl = m_doc.getChannel();
		}
		
		// A null channel (possible after the search-only swap) leaves the cached status unchanged.
		if(objChnl==null){
			return;
		}
		
		DBManager dbm = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {
			// Load status from db
			conn = dbm.getConnection();
			pstmt = conn
					.prepareStatement("SELECT DOCSTATUS FROM WCMCHNLDOC WHERE DOCID=? and CHNLID=?");
			pstmt.setInt(1, m_doc.getId());
			pstmt.setInt(2, objChnl.getId());
			pstmt.setMaxRows(1);
			rset = pstmt.executeQuery();
			if (rset != null && rset.next()) {
				m_nStatusInCurrentFolder = rset.getInt(1);
			}
		} catch (Exception e) {
			throw new WCMException(
					1100,
					"Failed to find the doucment status in its home!", e);
		} finally {
			if (rset != null) {
				try {
					rset.close();
				} catch (Exception e) {
				}
				rset = null;
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
				pstmt = null;
			}
			if (conn != null) {
				dbm.freeConnection(conn);
				conn = null;
			}
		}

	}

	/**
	 * @功能: 取发布对象在静态化时的内容类型
	 */
	public int getBodyType() {
		// Type 40 with an swf sibling becomes 20; e.g. a file document report.ppt with report.swf
		// on disk is published as HTML content.
		int nBodyType = m_doc.getType();
		// 文件文档以swf放映模式发布时按HTML内容处理
		if (nBodyType == 40 && isSWFModeContent())
			return 20;

		return m_doc.getType();
	}

	/**
	 * @功能: 修改$DocStatus的值, 主要是DOCSTATUS_READY2PUB <--> DOCSTATUS_PUBLISHED
	 */
	public void setPublishStatus(int newStatus) throws WCMException {
		// Maps the requested status to the DOCSTATUS to store: 10 becomes 15 and 50 becomes 10.
		// Any other value returns without touching the database.
		int nDocStatus = 0;
		switch (newStatus) {
			case 10 :
				nDocStatus = 15;
				break;
			case 50 :
				nDocStatus = 10;
				break;
			default :
				return;
		}
		
		// Same search-only swap as in findStatusInCurrentFolder.
		Channel objParam = (Channel) getFolder().getSubstance();
		if(objParam.isOnlySearch()){
			objParam = m_doc.getChannel();
		}
		
		if(objParam==null){
			return;
		}
		
		// The home check decides whether WCMDocument is also updated; bIsPublished is true only
		// for newStatus 10 and gates the follow-up work after the updates.
		boolean bIsFolderHome = objParam.getId() == m_doc.getChannelId();
		boolean bIsPublished = (newStatus == 10);
		DBManager dbm = DBManager.getDBManager();
		Connection conn = dbm.getConnection();
		PreparedStatement pstmt = null;
		try {
			// The publish status of the channel document (published, or not after a withdrawal) ends a timed publish
			pstmt = conn.prepareStatement("update WCMChnlDoc set PUBSTATUS=?, ISTIMINGPUBLISH=? where DocId=? and ChnlId=? and DocStatus>0");
			// PUBSTATUS becomes PUBLISHED for 50 and NOTPUBLISHED for 10, and ISTIMINGPUBLISH is
			// cleared in both cases; rows with DocStatus <= 0 are left alone.
			pstmt.setInt(1, newStatus == 50 ? MetaDataConstants.PubStatusEnum.PUBLISHED.value : MetaDataConstants.PubStatusEnum.NOTPUBLISHED.value);
			pstmt.setInt(2, 0);
			pstmt.setInt(3, getId());
			pstmt.setInt(4, objParam.getId());
			pstmt.executeUpdate();
			pstmt.close();

			// Update the special folder
			pstmt = conn
					.prepareStatement("update WCMChnlDoc set DOCStatus=? where DocId=? and ChnlId=? and not DocStatus=? and DocStatus>0");
			pstmt.setInt(1, nDocStatus);
			pstmt.setInt(2, getId());
			pstmt.setInt(3, objParam.getId());
			pstmt.setInt(4, nDocStatus);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;

			// For a document whose home is the destination folder, execute the
			// following SQL
			if (bIsFolderHome) {
				// The WCMDocument record is updated only when the folder is the document's own
				// channel, matched through DocChannel.
				pstmt = conn
						.prepareStatement("update WCMDocument set DOCStatus=? where DocId=? and DocChannel=? and not DocStatus=? and DocStatus>0");
				pstmt.setInt(1, nDocStatus);
				pstmt.setInt(2, getId());
				pstmt.setInt(3, objParam.getId());
				pstmt.setInt(4, nDocStatus);
				pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
			}
			
			// For newStatus 10 at home, every Modal 2 WCMChnlDoc row of this document, in any
			// channel, is moved to the same status.
			if(bIsFolderHome && bIsPublished){
				pstmt = conn
						.prepareStatement("update WCMChnlDoc set DOCStatus=? where DocId=? and not DocStatus=? and Modal=2 and DocStatus>0");
				pstmt.setInt(1, nDocStatus);
				pstmt.setInt(2, getId());
				pstmt.setInt(3, nDocStatus);
				pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
			}
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label1","更新DocStatus失败！"), e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
				pstmt = null;
			}
			dbm.freeConnection(conn);
		}
		
		// Reached only after every update succeeded, because an exception above leaves the method.
		// Related documents are republished only when PUBLISH_RELDOC_ON_DESTROY is "true" in any
		// letter case (default "false").
		if(bIsPublished){
			
			//如果发布状态的结束，且配置检索时，则发布相关的文档
			if("true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue(
   			 "PUBLISH_RELDOC_ON_DESTROY","false"))){
   		
				//关联文档
		   		publishRelDocumentsByRelation(1);
		   		// Mode 1 republishes matching rows by document id in their home channel; mode 3
		   		// also carries the channel id, and both go through publishDocumentSelf.
		   		publishRelDocumentsByRelation(3);
		   		
		   		//关键字
		   		String sKeywords = m_doc.getKeywords();
		   		// Keywords are split on ';'; blank pieces, e.g. the middle one in "a;;b", are
		   		// dropped later by publishRelDocumentsByKeywords.
		   		if (sKeywords != null && (sKeywords=sKeywords.trim()).length() > 0) {
		   			String[] keys = sKeywords.split(";");
		   			publishRelDocumentsByKeywords(keys,1);
		   			publishRelDocumentsByKeywords(keys,3);
		   		}
			}
			// 修改上下篇文档的链接
			new PreNextPageRefresher(m_doc).refresh();
		}
	}
   /**
    * 发布指定关键字的相关文档
	* @param mode
	* @throws WCMException
    */
   private void publishRelDocumentsByKeywords(String[] keys,int mode) throws WCMException {
   		// 不规则的SQL，传参入库
   		StringBuffer sbSQL = new StringBuffer();
   		// One placeholder per non-blank keyword, e.g. keys {"a", " ", "b"} give "in(?,?"; the
   		// trailing comma is removed below.
   		sbSQL.append("select 1 from WCMDocKeyword where WCMDocKeyword.DocKeyWord in(");
   		boolean bHasKey = false;
   		for (int i=0; i<keys.length; i++){
   			if (keys[i].trim().length() !=0){
   				bHasKey = true;
   				sbSQL.append("?,");
   			}
   		}
   		// With every keyword blank no IN list can be formed, so nothing is published.
   		if(!bHasKey)
   			return;
   		sbSQL.setLength(sbSQL.length() - 1);
   		sbSQL.append(")");
   		
   		DBManager dbm = DBManager.getDBManager();
		// The subquery ties WCMDocKeyword rows to the outer WCMChnlDoc row; only rows with the
		// bound Modal, status 10 and a positive DocChannel are chosen.
		String sCondation = "exists("+sbSQL+" and WCMDocKeyword.DocId=WCMChnlDoc.DocId)"
				+" and Modal=? and DocStatus="+ 10 +" and DocChannel>0";

		
		// Mode 1 needs only the document id; mode 3 also selects the channel id so the document is
		// republished in that channel.
		String sFields = (mode == 1) ? "DocId" : "DocId,ChnlId";
		WCMFilter oFilter = new WCMFilter("WCMChnlDoc", sCondation, "", sFields);
		
		// Values must follow the placeholder order: each non-blank keyword first, then the mode.
		// The blank test matches the one used to build the placeholders, so the counts agree.
		for (int i=0; i<keys.length; i++){
			if (keys[i].trim().length() != 0)
				oFilter.addSearchValues(keys[i]);
		}
		oFilter.addSearchValues(mode);
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int nDocId = 0 ;
		int nChnlId = 0 ;
		
		// toSQL builds the SELECT from table, condition and fields; setParameters then binds the
		// collected search values in order.
		String sSQL = oFilter.toSQL();
		try {
			conn = dbm.getConnection();
			pstmt = conn.prepareStatement(sSQL);
			DBManager.setParameters(pstmt, oFilter);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				nDocId = rs.getInt(1);
				nChnlId = (mode == 1 ? 0 : rs.getInt(2));
				// Each match is republished immediately, while the result set is still open.
				publishDocumentSelf(nDocId, nChnlId);
			}
		} catch (SQLException e) {
			throw new WCMException("查询数据失败：SQL="+sSQL, e);
		} catch (Exception e) {
			throw new WCMException("查询数据失败：SQL="+sSQL, e);
		} finally {
			if (conn != null)
				dbm.freeConnection(conn);
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
				pstmt = null;
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		}
   }
   /**
    * 发布关联文档
 * @param mode
 * @throws WCMException
 */
private void publishRelDocumentsByRelation(int mode) throws WCMException {
		DBManager dbm = DBManager.getDBManager();
		// Selects WCMChnlDoc rows of documents whose WCMRelation entry names this document as
		// RelDocId, with the given Modal, status 10 and a positive DocChannel.
		String sCondation = "DocId in(select DocId from WCMRelation where WCMRelation.RelDocId=?)"
				+" and Modal=? and DocStatus=10 and DocChannel>0";

		String sFields = (mode == 1) ? "DocId" : "DocId,ChnlId";
		WCMFilter oFilter = new WCMFilter("WCMChnlDoc", sCondation, "", sFields);
		
		// Bound in order: this document's id for RelDocId, then the mode.
		oFilter.addSearchValues(m_doc.getId());
		oFilter.addSearchValues(mode);
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int nDocId = 0 ;
		int nChnlId = 0 ;
		
		String sSQL = oFilter.toSQL();
		try {
			conn = dbm.getConnection();
			pstmt = conn.prepareStatement(sSQL);
			DBManager.setParameters(pstmt, oFilter);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				nDocId = rs.getInt(1);
				nChnlId = (mode == 1 ? 0 : rs.getInt(2));
				publishDocumentSelf(nDocId, nChnlId);
			}
		} catch (SQLException e) {
			throw new WCMException("查询数据失败：SQL="+sSQL, e);
		} catch (Exception e) {
			throw new WCMException("查询数据失败：SQL="+sSQL, e);
		} finally {
			if (conn != null)
				dbm.freeConnection(conn);
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
				pstmt = null;
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		}
	}
    /**
     * 发布文档
	 * @param nDocId
	 * @param nChnlId
	 */
	private void publishDocumentSelf(int nDocId,int nChnlId) throws WCMException {
		// Loads only the id, title and channel columns, enough to build the element and find its
		// channel.
		Document doc = Document.findById(nDocId,"DocId,DocTitle,DocChannel");
		int nModal = 1;
		IPublishFolder folder = null;
		
		Channel objRelChannel = null;
		// A positive channel id (from mode 3 queries) publishes in that channel as mode 3;
		// otherwise the document goes to its own channel as mode 1.
		if(nChnlId>0){
			objRelChannel = Channel.findById(nChnlId);
			nModal = 3;
		}else{
			objRelChannel = doc.getChannel();
		}
		
		// A missing or deleted channel is skipped without an error.
		if(objRelChannel == null || objRelChannel.isDeleted())
			return;
		
		folder = (IPublishFolder) PublishElementFactory.makeElementFrom(objRelChannel);
		
		PublishContentDocumentImpl publishDoc = new PublishContentDocumentImpl(doc);
		publishDoc.setFolder(folder);
		// Set after setFolder, which would otherwise reset the mode to 0. Presetting both statuses
		// to 10 skips the lookups in getModal, isPublishedInHome and getCurrentStatusId, so
		// validateCanDoPub accepts the status at once.
		publishDoc.m_nModal = nModal;
		publishDoc.m_nStatusInCurrentFolder = 10;
		publishDoc.m_nStatusInHome = 10;
		// The new element goes to the shared PublishServer instance; this instance's own state is
		// not changed.
		PublishServer.getInstance().publishContent(publishDoc, 8);
	}
	/**
	 * @功能: 返回发布对象的类型
	 */
	public int getType() {
		return Document.OBJ_TYPE;
	}

	/**
	 * 功能: 返回发布对象的实体对象.
	 */
	public CMSObj getSubstance() {
		return m_doc;
	}

	/**
	 * 功能: 设置发布对象的实体对象.
	 */
	public void setSubstance(CMSObj substance) {
		// Cast without a type check; the cached mode and statuses are not reset.
		m_doc = (Document) substance;
	}

	/**
	 * @功能: 按文档ID加载文档对象.
	 * @throws WCMException
	 */
	public boolean loadById(int id) throws WCMException {
		// Replaces the wrapped document with a fresh load and reports false when findById yields
		// null.
		m_doc = Document.findById(id);

		return m_doc != null;
	}

	/**
	 * 功能: 发布对象实体对象的ID.
	 */
	@Override
	public int getId() {
		return (m_doc == null) ? 0 : m_doc.getId();
	}

	/**
	 * @功能: 输入的文档对象决定了此发布元素
	 */
	public void makeFrom(CMSObj objSource) {
		// Same effect as setSubstance: only the document reference changes.
		m_doc = (Document) objSource;
	}

	/**
	 * @功能: 取文档的真实栏目.
	 * @throws WCMException
	 */
	public IPublishFolder getOriginalHome() throws WCMException {
		// A home document (mode 1) with a folder set uses that folder directly.
		if (getModal() == 1 && m_folder != null)
			return m_folder;

		// Otherwise the current folder still counts as home when it is a channel whose id equals
		// the document's channel id.
		if (getFolder() != null && m_doc.getChannelId() == getFolder().getId()
				&& getFolder().getType() == Channel.OBJ_TYPE) {
			return getFolder();
		}

		// Otherwise a new channel folder is built from the document's own channel, or null is
		// returned when it has none.
		Channel objChannel = m_doc.getChannel();
		if(objChannel==null)
			return null;
		PublishFolderChannelImpl oPublishChannle = new PublishFolderChannelImpl(
				objChannel);
		return oPublishChannle;
	}

	/**
	 * 功能: 取出该发布元素的创建时间
	 */
	@Override
	public CMyDateTime getCreatedTime() {
		return m_doc.getCrTime();
	}

	/**
	 * @功能: 更新$DocPubTime字段
	 */
	public void setPublishTime(CMyDateTime cmyPubTime) throws WCMException {
		DBManager dbm = DBManager.getDBManager();
		Connection conn = dbm.getConnection();
		PreparedStatement pstmt = null;
		// Four command slots; slots 2 and 3 stay null unless the folder is the home channel, and
		// null slots are skipped in the loop.
		String arr_sqlCommands[] = {null, null,null,null};

		try {
			// Inside the try, so a null cmyPubTime surfaces as the wrapped WCMException.
			Timestamp tsPubTime = cmyPubTime.toTimestamp();

			// Command 0
			arr_sqlCommands[0] = ("update WCMChnlDoc set DOCPUBTIME=? where DocId=? and ChnlId=?");

			// Command 1
			arr_sqlCommands[1] = ("update WCMChnlDoc set DOCFirstPUBTIME=? where DocId=? and ChnlId=? and DOCFirstPUBTIME is null");
			
			// Command 2 and 3
			if (getFolder().getId() == m_doc.getChannelId()) 
			{
				arr_sqlCommands[2] = ("update WCMDocument  set DOCPUBTIME=? where DocId=? and DocChannel=?");
				arr_sqlCommands[3] = ("update WCMDocument set DOCFirstPUBTIME=? where DocId=? and DocChannel=? and DOCFirstPUBTIME is null");
			}

			// Sets the values for the PreparedStatement and Commit it.
			for (int i = 0; i < arr_sqlCommands.length; i++) {
				if (arr_sqlCommands[i] == null)
					continue;
				pstmt = conn.prepareStatement(arr_sqlCommands[i]);
				pstmt.setTimestamp(1, tsPubTime);
				pstmt.setInt(2, getId());
				pstmt.setInt(3, getFolder().getId());
				pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
			}
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label2","更新DocPubTime和DocPubURL失败！"), e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
				pstmt = null;
			}

			dbm.freeConnection(conn);
		}
	}

	public void setPublishTimeAndURL(CMyDateTime cmyPubTime, String strPubUrl) throws WCMException {
		// Both arguments null means a clear: time and URL are written as NULL, and for a home
		// document the Modal 2 rows are cleared too.
		boolean bIsFolderHome = (getFolder().getId() == m_doc.getChannelId());
		boolean bClearPubInfo = (cmyPubTime == null && strPubUrl == null);		
	
		Timestamp tsPubTime = null;
		DBManager dbm = DBManager.getDBManager();
		Connection conn = dbm.getConnection();
		PreparedStatement pstmt = null;
		try {
			// A null time stays null and is bound as SQL NULL.
			if (cmyPubTime != null)
				tsPubTime = cmyPubTime.toTimestamp();
			
			// Update the special folder
			pstmt = conn
					.prepareStatement("update WCMChnlDoc set DOCPUBTIME=?, DocPubURL=? where DocId=? and ChnlId=?");
			pstmt.setTimestamp(1, tsPubTime);
			pstmt.setString(2, strPubUrl);
			pstmt.setInt(3, getId());
			pstmt.setInt(4, getFolder().getId());
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			
			//置首次发布时间
			pstmt = conn.prepareStatement("update WCMChnlDoc set DOCFirstPUBTIME=? where DocId=? and ChnlId=? and DOCFirstPUBTIME is null");
		    pstmt.setTimestamp(1, tsPubTime);
		    pstmt.setInt(2, getId());
		    pstmt.setInt(3, getFolder().getId());
		    pstmt.executeUpdate();
		    pstmt.close();
		    pstmt = null ;

			// For a document whose home is the destination folder, execute the
			// following SQL
			if (bIsFolderHome) {
				// The WCMDOCUMENT row is matched by id only, unlike the WCMChnlDoc updates, which
				// also filter by channel.
				pstmt = conn
						.prepareStatement("update WCMDOCUMENT set DOCPUBTIME=?, DOCPUBURL=? where DOCID=?");
				pstmt.setTimestamp(1, tsPubTime);
				pstmt.setString(2, strPubUrl);
				pstmt.setInt(3, getId());
				pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
				
				pstmt = conn.prepareStatement("update WCMDOCUMENT set DOCFIRSTPUBTIME=? where DOCID=? and DOCFIRSTPUBTIME is null");
			    pstmt.setTimestamp(1, tsPubTime);
			    pstmt.setInt(2, getId());
			    pstmt.executeUpdate();
			    pstmt.close();
			    pstmt = null ;
			}
			
			// For a document in home, execute the
			// following SQL
			if (bIsFolderHome &&  bClearPubInfo) {
				// Only a clearing call at home also wipes time and URL of every Modal 2 WCMChnlDoc
				// row of this document, in any channel.
				pstmt = conn
						.prepareStatement("update WCMChnlDoc set DOCPUBTIME=?, DocPubURL=? where DocId=? and Modal=2");
				pstmt.setTimestamp(1, tsPubTime);
				pstmt.setString(2, strPubUrl);
				pstmt.setInt(3, getId());
				pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
			}
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label2","更新DocPubTime和DocPubURL失败！"), e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
				pstmt = null;
			}
			dbm.freeConnection(conn);
		}
	}

	/*
	 * 内部已经校验了发布状态的正确性，外部不需要在校验
	 */
	@Override
	public boolean validateCanDoPub() throws WCMException {
				
			//校验父栏目
			IPublishFolder pubFolder = getFolder();
			// A folder is required; its substance is then cast to Channel.
			if (pubFolder == null)  {
				throw new WCMDatainvalidException(I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label3","没有找到[") + getInfo() + I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label4","]的所属栏目！"));
			}
			
			Channel chnl = (Channel) pubFolder.getSubstance();
			if (!chnl.isCanPub()) {
				throw new WCMDatainvalidException(200004, (new StringBuilder()).append("[").append(chnl.getDispDesc()).append(I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label5","]设置不可发布！所以")).append(m_doc).append(I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label6","不能发布！")).toString());
			}
			
			//验证实体发布信息
			if (this.getDetailTemplate() == null) {
				// A detail template is required here for every document type, while the preview
				// checks exempt file and link documents.
				throw new WCMDatainvalidException(200003, (new StringBuilder()).append("[").append(getInfo()).append(I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label7","]没有设置细览模板！")).toString());
			} 
			
			//引用文档需验证源栏目及源文档的发布状态
			if (getModal() == 2) {
				// Mode 2 documents also need a publishable source channel and a status listed as
				// publishable for the source channel's root.
				pubFolder = getOriginalHome();
				chnl = (Channel) pubFolder.getSubstance();
				if (!chnl.isCanPub()) {
					throw new WCMDatainvalidException(200004, (new StringBuilder()).append("[").append(chnl.getDispDesc()).append(I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label5","]设置不可发布！所以")).append(m_doc).append(I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label6","不能发布！")).toString());
				}
				// Check if the document is in a status which allow to be published
				boolean bStatusAllowToPublish = false ;
				// The whitelist of publishable statuses is configured per root folder; with no
				// entry nothing counts as publishable.
				IPublishFolder topChannel = pubFolder.getRoot();
				WCMPubStatusConfig item = WCMPubStatusConfig.findOf(topChannel.getType(), topChannel.getId());
				if (item == null) {
					bStatusAllowToPublish = false ;
				} else {
					// Wrapping the list and the id in commas matches whole entries only; e.g. list
					// "10,12" and status 1 searches ",10,12," for ",1," and finds nothing.
					String strAllStatus = "," + item.getStatusesCanDoPub() + ",";
					bStatusAllowToPublish = strAllStatus.indexOf("," + m_doc.getStatusId() + ",") >= 0;
				}
	
				if (!bStatusAllowToPublish ) {
					Status xStatus = Status.findById(m_doc.getStatusId()); 
					String sStatusDisp = xStatus == null ? I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label8","未知"): xStatus.getDisp();
					throw new WCMDatainvalidException(200005, I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label17","文档[")+getInfo()+I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label9","]的状态[")+sStatusDisp+I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label10","]为不可发布状态!"));
				}
			}
						
			//验证发布状态
			int nStatus = getCurrentStatusId();
			if(Status.findById(nStatus) == null){
				String sStatusDisp = I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label8","未知");
				throw new WCMDatainvalidException(200005, I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label17","文档[")+getInfo()+I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label9","]的状态[")+sStatusDisp+I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label10","]为不可发布状态!"));
			}
			
			//状态为发布的不需要再验证了
			if(nStatus == 10){
				return true;
			}
				
			boolean bStatusInCurrentChannelPublished = false;
			// Same comma-wrapped whitelist test as above, for the current folder's root; any
			// exception while resolving it counts as not allowed.
			try{
				IPublishFolder topChannel = getFolder().getRoot();
				WCMPubStatusConfig item = WCMPubStatusConfig.findOf(topChannel.getType(), topChannel.getId());
				if (item == null) {
					bStatusInCurrentChannelPublished = false;
				} else {
					String strAllStatus = "," + item.getStatusesCanDoPub() + ",";
					bStatusInCurrentChannelPublished = strAllStatus.indexOf("," + nStatus + ",") >= 0;
				}
			}catch(Exception e){
				bStatusInCurrentChannelPublished = false;
			}
			
			if (!bStatusInCurrentChannelPublished) {
				Status xStatus = Status.findById(nStatus);
				String sStatusDisp = xStatus == null ? I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label8","未知"): xStatus.getDisp();
				throw new WCMDatainvalidException(200005, I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label17","文档[")+getInfo()+I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label9","]的状态[")+sStatusDisp+I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label10","]为不可发布状态!"));
			}
		
		return true;
	}

	/**
	 * Loads the current-folder status only while the cached value is 0.
	 */
	private int getCurrentStatusId() throws WCMException{
		if (m_nStatusInCurrentFolder == 0) {
			findStatusInCurrentFolder();
		}
		return m_nStatusInCurrentFolder;
	}
	
	/**
	 * @功能：判断此发布元素是否是可用的
	 * @返回：如果不可用时，返回false，可用时返回true.
	 * 底层调用 validateCanDoPub()。所以无需重写相关方法
	 */
	@Override
	public boolean isValidElement() {
		// Data problems (WCMDatainvalidException) return false quietly; other WCMException
		// failures are logged first, then return false.
		try {
			validateCanDoPub();
			return true;
		} catch (WCMDatainvalidException eww) {
			return false;
		} catch (WCMException ew) {
			logger.error(I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label11","判断发布元素:")+getInfo()+I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label12","的有效性失败!"), ew);
			return false;
		}
	}

	/**
	 * 功能：是否是链接文档
	 */
	@Override
	public boolean isLink() {
		return (m_doc.getType() == 30);
	}

	@Override
	public String getLinkUrl() {
		return CMyString.showNull(m_doc.getPropertyAsString("DOCLINK"));
	}

	/**
	 * 功能：是否是文件文档
	 */
	@Override
	public boolean isFile() {
		// A type 40 document counts as a file only when it has no swf sibling; otherwise
		// getBodyType reports it as HTML content.
		if (m_doc.getType() != 40)
			return false;

		return !isSWFModeContent();
	}

	/**
	 * 功能: 根据后缀名判断文件是否有对应的swf放映模式的swf文件.如果有，则返回true; 
	 * 否则返回 false.
	 */
	private boolean isSWFModeContent() {

		// Looks for an swf file with the same base name; e.g. "a/b.ppt" checks for "a/b.swf" under
		// the directory mapFilePath gives for it.
		String sFileName = getFileName();
		int nLastDotPos = sFileName.lastIndexOf('.');
		// Names whose extension is already swf, with no dot, or whose only dot is the first
		// character are not swf-mode content.
		if (CMyFile.extractFileExt(sFileName).equals("swf") || nLastDotPos <= 0)
			return false;

		String strSWFFileName = sFileName.substring(0, nLastDotPos + 1);
		strSWFFileName += "swf";

		// Any error in path mapping or in the existence check counts as no swf file.
		try {
			return CMyFile.fileExists(FilesMan.getFilesMan().mapFilePath(
					strSWFFileName, 0)
					+ strSWFFileName);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 功能：获取文件文档的文件名
	 */
	@Override
	public String getFileName() {
		return m_doc.getPropertyAsString("DOCFILENAME");
	}

	/**
	 * 验证预览的有效性
	 */
	public void validateCanDoPreview() throws WCMException {
		// Modes 1 and 2 are checked against the original home, mode 3 against the current folder;
		// any other mode is rejected.
		IPublishFolder pubFolder = null;
		switch(getModal()){
			case 1:
			case 2:
				pubFolder = getOriginalHome();
				break;
			case 3:
				pubFolder = getFolder();
				break ;
			default:
				throw new WCMDatainvalidException((new StringBuilder()).append("[").append(getInfo()).append(I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label13","]不可识别的文档模式!")).toString());
		}

		// 验证自己的栏目
		if (pubFolder == null) {
			throw new WCMDatainvalidException(I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label3","没有找到[") + getInfo() + I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label4","]的所属栏目！"));
		}

		// The chosen folder must have a publish configuration.
		FolderPublishConfig oFolderPublish = FolderPublishConfig.findOf(pubFolder);
		if (oFolderPublish == null) {
			throw new WCMDatainvalidException(200001, (new StringBuilder()).append("[").append(getInfo()).append(I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label14","]没有设置发布属性!")).toString());
		}

		// File and link documents need no detail template for preview.
		if (!(isFile() || isLink()) && getDetailTemplate() == null) {
			throw new WCMDatainvalidException(200003, (new StringBuilder()).append("[").append(getInfo()).append(I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label7","]没有设置细览模板！")).toString());
		}
	}

	@Override
	public boolean canDoPreview() {
		// Makes the same decisions as validateCanDoPreview but answers with a boolean; any
		// exception is logged and yields false.
		try {
			IPublishFolder pubFolder = null ;
			switch (getModal()) {
			case 1:
			case 2:
				pubFolder = getOriginalHome();
				break;
			case 3:
				pubFolder = getFolder();
				break;
			default:
				return false;
			}
			if (FolderPublishConfig.findOf(pubFolder) == null) {
				return false;			
			}
			
			if (isFile() || isLink()) {
				return true;
			} else {
				if (getDetailTemplate() != null)
				{
					return true;
				}
			}
			
			return false;
		} catch (Exception e) {
			logger.error(I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label15","判断 ")+getInfo()+I18NMessage.get(PublishContentDocumentImpl.class,"PublishContentDocumentImpl.label16"," 是否可以预览发生异常！"), e);
			return false;
		}
	}

	/**
	 * 功能: 获取文档的关联资源, 可以理解为详细页面的外链资源
	 * 1， 获取文档内链接资源; 2、获取附件资源
	 * 3、获取映射的SWF等其他允许文件资源
	 */
	public Iterator getRelatedResources() throws WCMException {
		// A missing document yields null rather than an empty iterator.
		if (m_doc == null)
			return null;
		
		List listRet = new ArrayList();
		int nModal = getModal();

		// 如果文档是快速文档切是引用文档，则不生成
		if (m_doc.getType() == 20
				&& nModal != 2) {
			// HTML documents (type 20) outside mode 2 contribute the files referenced in their
			// body.
			List temps = m_doc.getHTMLWCMFiles(true);
			// make sure the elements in list are not null
			if (temps != null && temps.size() > 0)
				listRet.addAll(temps);
		}

		// 映射的SWF等其他允许文件
		if (m_doc.getType() == 40
				&& nModal != 2
				&& isSWFModeContent()) {
			// Both the original file and its swf counterpart are listed, e.g. "x.ppt" and "x.swf".
			String sFileName = getFileName();
			listRet.add(sFileName);

			int nLastDotPos = sFileName.lastIndexOf('.');
			listRet.add(sFileName.substring(0, nLastDotPos + 1) + "swf");
		}

		// 得到所有的附件
		if (m_appendixmgr == null)
			m_appendixmgr = (AppendixMgr) DreamFactory
					.createObjectById("AppendixMgr");
		Appendixes appendixes = m_appendixmgr.getAppendixes(m_doc, -1);
		for (int i = 0; i < appendixes.size(); i++) {
			Appendix appendix = (Appendix) appendixes.getAt(i);
			if (appendix == null)
				continue;
			// Appendices with flag 40 are skipped; flag 20 images also add their thumbnail names.
			if (appendix.getFlag() != 40) {
				listRet.add(appendix.getFile());
				// 如果是图片，需要将缩略图也当做关联资源保存
				if (appendix.getFlag() == 20) {
					listRet.addAll(getScaleFileForImg(appendix.getFile()));
				}
			}
		}

		// The rest applies only outside mode 2; getModal returns the cached value here.
		if(getModal() != 2){
			// Sites whose SiteType property is 1 add the comma-separated relate words as resource
			// names.
			if (m_doc.getChannel().getSite().getPropertyAsInt("SiteType", 0) == 1) {
				String sRelateWords = m_doc.getRelateWords();
				if (!CMyString.isEmpty(sRelateWords)) {
					listRet
							.addAll(Arrays.asList(CMyString.split(sRelateWords,
									",")));
				}
			}
			/**
			 * 调用所有发现了的实现是IRelateResource的接口的资源，最终调用
			 * 无参构造函数创建实例，并调用getResourceNames查找关联资源
			 */
			IDiscovery discovery = WCMDiscoveryFactory.getDiscovery();
			if (discovery != null) {
				Iterator it = discovery
						.getImplementors(IRelateResource.class.getName());
				Class currentClass = null;
				while (it.hasNext()) {
					String className = (String) it.next();
					// A failure in one implementation, including a class that cannot be loaded, is
					// logged and the loop goes on with the next.
					try {
						currentClass = Class.forName(className);
						IRelateResource relateResource = (IRelateResource) currentClass
								.newInstance();
						List tempFile = relateResource
								.getResourceNames(PublishContentDocumentImpl.this);
						listRet.addAll(tempFile);
						
						for(int i=0;i<tempFile.size();i++){
							String sFilePath = (String)tempFile.get(i);
							if(isImgFile(sFilePath)){
								listRet.addAll(getScaleFileForImg(sFilePath));
							}
						}
					} catch (Exception e) {
						logger.warn("get relate files fail.", e);
					}
				}
			}
		}
		// Entries are not deduplicated, so the same name can appear more than once.
		return listRet.iterator();
	}

	private boolean isImgFile(String sFile){
		if(IMAGE_SUFFIX_SET.size() == 0){
			IMAGE_SUFFIX_SET.add("png");
			IMAGE_SUFFIX_SET.add("jpg");
			IMAGE_SUFFIX_SET.add("jpeg");
			IMAGE_SUFFIX_SET.add("gif");
			IMAGE_SUFFIX_SET.add("bmp");
		}
		String sExt = CMyFile.extractFileExt(sFile);
		// The lowercased extension is looked up, so "photo.JPG" counts as an image.
		return (sFile == null || !IMAGE_SUFFIX_SET.contains(sExt.toLowerCase())) ? false : true;
	}	
	
	/**
	 * 获取图片所对应的缩略图URL
	 * 
	 * @param sImgPath
	 * @return
	 * @throws WCMException
	 */
	private List getScaleFileForImg(String sImgPath) throws WCMException {
		List listRet = new ArrayList();
		// 如果从缓存中找不到当前缩略图后缀配置，则从数据库中查找并设置到缓存
		if (CMyString.isEmpty(m_sImgScaleSuffix)) {
			// Defaults to r65 when no setting is found; the value is then kept on this instance.
			m_sImgScaleSuffix = ConfigServer.getServer().getSysConfigValue(
					"IMG_SCALE_FILE_SUFFIX", "r65");
		}

		// Still empty after the lookup means no thumbnails are derived.
		if (CMyString.isEmpty(m_sImgScaleSuffix)) {
			return listRet;
		}

		String[] aryScales = m_sImgScaleSuffix.split(",");
		String sFilePath = CMyFile.excludeFileExt(sImgPath);
		String strSuff = CMyFile.extractFileExt(sImgPath);
		for (int i = 0; i < aryScales.length; i++) {
			// Each suffix goes before the extension, e.g. "img/a.jpg" with "r65,r100" gives
			// "img/a_r65.jpg" and "img/a_r100.jpg".
			String sSource = sFilePath + "_" + aryScales[i] + "." + strSuff;
			listRet.add(sSource);
		}
		return listRet;
	}
	
	/**
	 * 功能:当前用户是否有编辑权限
	 */
	public boolean isCanDoSave(User user) throws WCMException {

		return DocumentAuthServer.hasRight(user, null, m_doc,
				32);
	}

	
	@Override
	public String toString(){
		// String.valueOf keeps toString working when no document is set.
		return String.valueOf(m_doc);
	}

	
	// 当前发布的文件名规则
	private FileNamedStyle m_oCurrFileNameStyle = null;
	
	@Override
	public FileNamedStyle getFileNamedStyle(){
		// Starts from the common detail naming style and returns it unchanged when the site rule
		// is off, WCMDOCUMENT has no PublishFileName column, or the document's value is blank.
		FileNamedStyle oStyle = PublishServerConfigMapper.getDetailFileNamedStyle("CommonFileNamedStyle");
		try {
			if (!enableNewRule())
				return oStyle;

			if (DBManager.getDBManager().getFieldInfo("WCMDOCUMENT", "PublishFileName") == null)
				return oStyle;
			
			// 如果发布对象没有字段$PublishFileName，重新加载文档对象，并设置其指定
			if(!m_doc.containsProperty("PublishFileName")){
				// The document may have been loaded with a reduced field list, as in
				// publishDocumentSelf, so the column is fetched now and the id is set again
				// afterwards.
				int nDocId = m_doc.getId();
				m_doc.loadById(nDocId,"PublishFileName");
				m_doc.setId(nDocId);
			}
			
			// 设置了文件名字段规则
			String sFileName = m_doc.getPropertyAsString("PublishFileName",
					"").trim().toLowerCase();
			if (sFileName.length() == 0)
				return oStyle;
			
			// Built once per instance from the first non-blank value; later values on this
			// instance are not picked up.
			if (m_oCurrFileNameStyle == null) {
				synchronized (this) {
					if (m_oCurrFileNameStyle == null) {
						// 替换特殊的路径标志: !%&*()<>?{}\/`
						sFileName = NewRuleOfDetailPageHelper.filterSpecialChar(sFileName);
						// The style uses the filtered name as its pattern and places no files in
						// date-based directories.
						FileNamedStyle oTmpFileNameStyle = new FileNamedStyle();
						oTmpFileNameStyle.setPattern(sFileName);
						oTmpFileNameStyle.setDirByDate(false);
						m_oCurrFileNameStyle = oTmpFileNameStyle;
					}
				}
			}
			oStyle = m_oCurrFileNameStyle;
		} catch (Exception ex) {
			// Any failure falls back to the style chosen so far.
			logger.error("Fail?",ex);
		}
		return oStyle;
	}
	
	private boolean enableNewRule() {
		try{
			int nSiteId = 0;
			// The site is the root of the current folder, except for mode 2 documents or when no
			// folder is set, which use the root of the original home channel.
			if(m_folder != null  && this.getModal() != 2){
				nSiteId =m_folder.getRoot().getId();
			}else{
				nSiteId = this.getOriginalHome().getRoot().getId();
			}
			return NewRuleOfDetailPageHelper.enableNewRule(nSiteId);
		}catch(Exception ex){
			// Errors, such as a missing home channel, leave the new rule off.
			logger.error("Why fail?",ex);
		}
		return false;
	}

	public String getRealFileName() throws WCMException
	{
		// Starts from DOCFILENAME; its base name is replaced only when the current site is enabled
		// for the new rule.
		String fileName = m_doc.getPropertyAsString("DOCFILENAME"); 
		String currSid = getFolder().getRoot().getId()+"";
		// Holds comma-separated site ids or "*" for all sites; the default "-1" matches only a
		// site id of -1.
		String siteIdsStr = ConfigServer.getServer().getSysConfigValue(
			"SITEIDS_NEW_RULE_FOR_DETIAL", "-1");

		String[] siteIds = siteIdsStr.split(",");
		boolean isNedReplace = false;// 是否使用新规则动态命名
		boolean isAllTrue = "*".equalsIgnoreCase(siteIdsStr);

		// Plain string comparison, e.g. "5, 7" matches site 5 but not site 7 because of the space.
		for (int i = 0; i < siteIds.length; i++) { // 匹配当前站点是否配置了新规则
			if (siteIds[i].equalsIgnoreCase(currSid)) {
				isNedReplace = true;
				break;
			}
		}

		if (isNedReplace || isAllTrue) {
			// The document is reloaded by getDocId to read PUBLISHFILENAME; when that finds
			// nothing, the wrapped document is used.
			Document xDoc = Document.findById(m_doc.getDocId());
			if (null == xDoc) {// 二级推荐（共享）的文档，要找到一级源文档
				xDoc = m_doc;
			}
			String docFN = xDoc.getPropertyAsString("PUBLISHFILENAME");
			
			if (docFN != null && !CMyString.isEmpty(docFN)) {
				// The new base name comes from PublishPathCompass, and the old name is appended
				// from its first dot on, e.g. "a.b.doc" keeps ".b.doc".
				fileName = PublishPathCompass.makeDetailPageFileName(this)+fileName.substring(fileName.indexOf("."));
			} 
		}
		return fileName;
	}

}
