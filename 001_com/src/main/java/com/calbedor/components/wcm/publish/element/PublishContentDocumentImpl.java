/*
 * Wraps a Document as a publishable content element. It reports the document's mode, status and
 * body type to the publishing framework, checks whether the document may be published or
 * previewed, writes publish status, time and URL back to the WCMChnlDoc and WCMDocument tables,
 * and collects the files that must be published with it. Mode and status values are read lazily
 * from the database and cached in instance fields; setFolder resets only the cached mode. When a
 * document is treated as deleted, setPublishStatus can re-publish documents linked to it by
 * relation or keyword, by building new instances of this class with preset mode and status and
 * handing them to PublishServer. The detail-page file name style can come from the document's own
 * PublishFileName column when the site enables that rule.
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
import com.calbedor.infra.common.BizError;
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

/**
 * 发布元素 - 发布文档
 *  
 */
public class PublishContentDocumentImpl extends PublishContentImplBase {

	private static Logger logger = Logger.getLogger(PublishContentDocumentImpl.class);
	
	/**
	 * Wrapped document. Many methods dereference it without a null check, so it must be supplied
	 * through the constructor, setSubstance, makeFrom or loadById before they run.
	 */
	private Document m_doc = null;

	/**
	 * Cached mode, where 0 means not yet resolved and getModal fills it in. This class itself
	 * assigns 1, 2 or 3; otherwise it copies the absolute value of a stored MODAL.
	 */
	private int m_nModal = 0; // 文档所在的模式

	// 记录文档在文档所在栏目的状态
	private int m_nStatusInHome = 0;

	// 记录文档在当前栏目的状态
	private int m_nStatusInCurrentFolder = 0;

	// 存储文档的附件管理器
	private AppendixMgr m_appendixmgr;

	/**
	 * Cached comma-separated list of scale suffixes, read lazily by getScaleFileForImg from
	 * IMG_SCALE_FILE_SUFFIX (default r65) and kept for the life of the instance once it is
	 * non-empty.
	 */
	private String m_sImgScaleSuffix = null;// 图片缩放后缀

	/** 文件类型为图片的类型 */
	private static Set IMAGE_SUFFIX_SET = new HashSet(8);

	/**
	 * Leaves m_doc null, so loadById, setSubstance or makeFrom must supply the document before any
	 * other method is called.
	 */
	public PublishContentDocumentImpl() {
	}

	public PublishContentDocumentImpl(Document _doc) {
		setSubstance(_doc);
	}

	@Override
	public void setFolder(IPublishFolder _folder) {
		super.setFolder(_folder);
		// The mode depends on whether the folder is the document's own channel, so a new folder
		// invalidates it. The cached status fields are not reset here.
		m_nModal = 0;
	}

	@Override
	public int getModal() throws WCMException {
		// An unsaved document (id 0) is always mode 1, and this overrides any cached value.
		if (m_doc.getId() == 0) {
			m_nModal = 1;
		}
		// Resolution order: the document's MODAL property wins if it is loaded; otherwise the mode
		// is looked up against the current folder. Negative stored values are folded with
		// Math.abs, so -3 becomes 3.
		if (m_nModal == 0) {
			Number value = (Number) m_doc.getProperty("MODAL");
			if (value != null) {
				m_nModal = Math.abs(value.intValue());
			} else {
				// The value is checked again under the instance lock, so concurrent callers do not
				// both run the WCMChnlDoc lookup.
				synchronized(this) {
					if (m_nModal <= 0) {
						//如果是文档的副件发布，则先找到副件所属对象的模式
						loadPropertiesInChnlDoc();
					}
				}
			}
		}
		return m_nModal;
	}

	/**
	 * 文档在其所在栏目是否已经发布
	 */
	@Override
	public boolean isPublishedInHome() throws WCMException {
		// 10 is the status that setPublishStatus writes together with PUBLISHED. Only that value
		// counts as final; any other cached status is re-read from WCMDOCUMENT on every call, so a
		// later publish is noticed.
		if (m_nStatusInHome != 10) {
			synchronized(this) {
				if (m_nStatusInHome != 10) {
					findStatusInHome();
				}
			}
		}

		return m_nStatusInHome == 10;
	}

	/**
	 * 如果是文档的副件发布，则先找到副件所属对象的模式
	 */
	private void loadPropertiesInChnlDoc() throws WCMException {
        // There are three outcomes. No folder, or a folder that is the document's own channel,
        // gives mode 1. A WCMChnlDoc row for this document and folder gives its MODAL as an
        // absolute value. No such row gives mode 2.
        if (getFolder() != null) {
            int nFolderId = getFolder().getId();
            if (nFolderId == m_doc.getChannelId()){
            	m_nModal = 1;
            	return;
            }else{
                String SQL = "SELECT MODAL FROM WCMCHNLDOC WHERE DOCID=? AND CHNLID=?";
                DBManager dbManager = DBManager.getDBManager();
                Connection oConn = null;
                PreparedStatement oPreStmt = null;
                ResultSet rsData = null;
                try {
                    oConn = dbManager.getConnection();
                    oPreStmt = oConn.prepareStatement(SQL);
                    oPreStmt.setInt(1, m_doc.getId());
                    oPreStmt.setInt(2, getFolder().getId());
                    // Only the first matching row is used, so the driver is asked for at most one.
                    oPreStmt.setMaxRows(1);
                    rsData = oPreStmt.executeQuery();
                    if (rsData != null && rsData.next()) {
                        m_nModal = Math.abs(rsData.getInt(1));
                    }else{
                    	m_nModal = 2;
                    }
                } catch (Exception ex) {
                    // Any failure, SQL or otherwise, is wrapped with code 1100, and m_nModal keeps
                    // its earlier value.
                    throw new WCMException(1100, "Failed to load the doucment properties from database table WCMChnlDoc!", ex);
                } finally {
                    if (rsData != null) {
                    	try {rsData.close();} catch(Exception ex){}
                    }
                    if (oPreStmt != null) {
                    	try {oPreStmt.close();} catch(Exception ex){}
                    }
                    if (oConn != null) {
                        dbManager.freeConnection(oConn);
                    }
                }
                return;
            }
        	
        } else {
            m_nModal = 1;
        }
	}

	/**
	 * 获取并记录文档所在栏目中的状态
	 * 
	 * @throws WCMException
	 */
	private synchronized void findStatusInHome() throws WCMException {
		// Reads the status from the document's main WCMDOCUMENT row. If no row exists, the cached
		// field keeps its earlier value.
		String SQL = "SELECT DOCSTATUS FROM WCMDOCUMENT WHERE DOCID=?";
		DBManager dbManager = DBManager.getDBManager();
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet rsData = null;
		try {
			oConn = dbManager.getConnection();
			oPreStmt = oConn.prepareStatement(SQL);
			oPreStmt.setInt(1, m_doc.getId());
			oPreStmt.setMaxRows(1);
			rsData = oPreStmt.executeQuery();
			if (rsData != null && rsData.next()) {
				m_nStatusInHome = rsData.getInt(1);
			}
		} catch (Exception ex) {
			throw new WCMException(1100, "Failed to find the doucment status in its home!", ex);
		} finally {
			if (rsData != null) {
				try {rsData.close();} catch(Exception ex){}
			}
			if (oPreStmt != null) {
				try {oPreStmt.close();} catch(Exception ex){}
			}
			if (oConn != null) {
				dbManager.freeConnection(oConn);
			}
		}
	}


	/**
	 * <code>findStatusInCurrentFolder</code>
	 * 获取并记录文档在当前文件夹的状态
	 * 
	 * @throws WCMException
	 */
	private synchronized void findStatusInCurrentFolder() throws WCMException {
		// 找出当前栏目对象
		Channel channel = (Channel) getFolder().getSubstance();
		// For a search-only channel, the status is read against the document's own channel instead
		// of the folder's.
		if (channel.isOnlySearch()) { // 只是搜索的栏目
			channel = m_doc.getChannel();
		}
		// If the document has no channel, the field stays 0, and getCurrentStatusId will query
		// again on its next call.
		if (channel == null) {
			return;
		}
		String SQL = "SELECT DOCSTATUS FROM WCMCHNLDOC WHERE DOCID=? and CHNLID=?";
		DBManager dbManager = DBManager.getDBManager();
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet rsData = null;
		try {
			oConn = dbManager.getConnection();
			oPreStmt = oConn.prepareStatement(SQL);
			oPreStmt.setInt(1, m_doc.getId());
			oPreStmt.setInt(2, channel.getId());
			oPreStmt.setMaxRows(1);
			rsData = oPreStmt.executeQuery();
			if (rsData != null && rsData.next()) {
				m_nStatusInCurrentFolder = rsData.getInt(1);
			}
		} catch (Exception ex) {
			throw new WCMException(1100, "Failed to find the doucment status in its home!", ex);
		} finally {
			if (rsData != null) {
				try {rsData.close();} catch(Exception ex){}
			}
			if (oPreStmt != null) {
				try {oPreStmt.close();} catch(Exception ex){}
			}
			if (oConn != null) {
				dbManager.freeConnection(oConn);
			}
		}
	}

	@Override
	public int getBodyType() {
		// A file document (type 40) that has a sibling .swf file on disk is reported as type 20,
		// which getRelatedResources treats as HTML. Otherwise the stored type is returned.
		if (m_doc.getType() == 40 && isSWFModeContent()) {
			return 20;
		}
		return m_doc.getType();
	}

	/**
	 * 文档状态发生变化
	 */
	@Override
	public void setPublishStatus(int _nStatus) throws WCMException {
		int nStatusId, pubStatus;
		// Only two incoming codes act. 10 is treated as a delete (status 16 with NOTPUBLISHED) and
		// 50 as a publish (status 10 with PUBLISHED). Any other code returns without touching the
		// database.
		switch (_nStatus) {
		case 10:
			nStatusId = 16;
			pubStatus = MetaDataConstants.PubStatusEnum.NOTPUBLISHED.value;// 未发布
			break;
		case 50:
			nStatusId = 10;
			pubStatus = MetaDataConstants.PubStatusEnum.PUBLISHED.value;// 已发
			break;
		default:
			return;
		}

		//找出当前栏目对象
		Channel channel = (Channel)getFolder().getSubstance();
		if (channel.isOnlySearch()){	//只是搜索的栏目
			channel = m_doc.getChannel();
		}
		if (channel == null){
			return;
		}
		// bIsEntity is true when the target channel is the document's own channel. Only then are
		// the main WCMDocument row and the document's mode-2 rows updated.
		boolean bIsEntity = channel.getId()==m_doc.getChannelId();
		boolean bIsDelete = _nStatus == 10;
		DBManager dbMgr = DBManager.getDBManager();
		Connection conn = dbMgr.getConnection();
		PreparedStatement preStm = null;
		try {
			String sUpdateSQL = null;
			//更新栏目-文档关系
			sUpdateSQL = "update WCMChnlDoc set DOCStatus=?, PUBSTATUS = ? where DocId=? and ChnlId=? and not DocStatus=? and DocStatus>0";
			preStm = conn.prepareStatement(sUpdateSQL);
			preStm.setInt(1, nStatusId);
			preStm.setInt(2, pubStatus);	
			preStm.setInt(3, getId());
			preStm.setInt(4, channel.getId());
			// Binding the new status again skips rows that already have it, and DocStatus>0 leaves
			// rows with zero or negative status alone. For example, a row already at 10 is not
			// rewritten by a publish.
			preStm.setInt(5, nStatusId);
			preStm.executeUpdate();
			preStm.close();	//关闭
			//更新主件的状态
			if (bIsEntity){
				//更新文档的状态
				sUpdateSQL = "update WCMDocument set DOCStatus=? where DocId=? and DocChannel=? and not DocStatus=? and DocStatus>0";
				preStm = conn.prepareStatement(sUpdateSQL);
				preStm.setInt(1, nStatusId);	
				preStm.setInt(2, getId());
				preStm.setInt(3, channel.getId());
				preStm.setInt(4, nStatusId);
				preStm.executeUpdate();
				preStm.close();	//关闭
			}
			//如果是删除的话，副件也要处理
			if (bIsEntity && bIsDelete){
				// On a delete from the home channel, every mode-2 row of this document that is
				// still at status 10 with PUBLISHED is switched to the deleted status and pub
				// status too.
				sUpdateSQL = "update WCMChnlDoc set DOCStatus=?, PUBSTATUS = ? where DocId=? and DocStatus=? and PUBSTATUS = ? and Modal=2 ";
				preStm = conn.prepareStatement(sUpdateSQL);
				preStm.setInt(1, nStatusId);
				preStm.setInt(2, pubStatus);	
				preStm.setInt(3, getId());
				preStm.setInt(4, 10);
				preStm.setInt(5, MetaDataConstants.PubStatusEnum.PUBLISHED.value);
				preStm.executeUpdate();
				preStm.close();	//关闭
			}
		}catch(Exception e){
			// Any failed update is rethrown as one WCMException, and the finally block still
			// returns the connection.
			throw new WCMException(I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label1", "更新DocStatus失败！"), e);
		}finally{
			if (preStm != null){
				try{preStm.close();}catch(Exception ex){}
			}
			dbMgr.freeConnection(conn);
		}

		//找出引用该文档的文档，并且也发布
		if (bIsDelete){
			//判断是否进行引用文档的发布操作
			boolean bPublishRelDocOnDestroy = Boolean.parseBoolean(
					ConfigServer.getServer().getSysConfigValue(
							"PUBLISH_RELDOC_ON_DESTROY", "false"));
			// Skipped unless the system setting PUBLISH_RELDOC_ON_DESTROY parses as true. The
			// relation search and the keyword search each run once for mode 1 rows and once for
			// mode 3 rows.
			if (bPublishRelDocOnDestroy) {
				//1、根据相关文章的设置，发布相关文章
				publishRelDocumentsByRelation(1);
				publishRelDocumentsByRelation(3);
				//2、根据关键词设置的相关文章，发布文档
				String sDocKeywords = m_doc.getKeywords();
				// Keywords are trimmed as a whole and split on ';'. For example, 'a; b;' gives
				// ['a', ' b'], because split drops the trailing empty entry. Blank entries are
				// ignored further down.
				if (sDocKeywords != null && (sDocKeywords = sDocKeywords.trim()).length() > 0) {
					String[] pDocKeywords = sDocKeywords.split(";");
					publishRelDocumentsByKeywords(pDocKeywords, 1);
					publishRelDocumentsByKeywords(pDocKeywords, 3);
				}
			}
			// 刷新前后文章页
			PreNextPageRefresher refresher = new PreNextPageRefresher(m_doc);
			// Runs on every delete, whatever the setting above says.
			refresher.refresh();
		}
	}
	
	/**
	 * <code>publishRelDocumentsByKeywords</code>
	 * <pre>
	 *     根据关键字设置的相关文章来发布相关文章
	 * </pre>
	 *
	 * @param _pKeywords 关键字集合
	 * @param _nModal 发布对象的模式
	 * @throws WCMException
	 */
	private void publishRelDocumentsByKeywords(String[] _pKeywords, int _nModal) throws WCMException {
		StringBuffer sbDocKeyWordWhere=new StringBuffer();
		sbDocKeyWordWhere.append("select 1 from WCMDocKeyword where WCMDocKeyword.DocKeyWord in(");
		boolean bFindKeyword=false;
		// One placeholder is added per non-blank keyword. For example, ['a', ' ', 'b'] builds
		// 'in(?,?,', and the trailing comma is cut to give 'in(?,?)'.
		for (int i = 0; i < _pKeywords.length; i++) {
			if(_pKeywords[i].trim().length()!=0){
				bFindKeyword=true;
				sbDocKeyWordWhere.append("?,");
			}
		}
		// With only blank keywords the IN list would be empty, so no query is run.
		if(!bFindKeyword){
			return;
		}
		sbDocKeyWordWhere.setLength(sbDocKeyWordWhere.length()-1);
		sbDocKeyWordWhere.append(")");
		DBManager dbMgr = DBManager.getDBManager();
		// Matches channel rows at status 10 in the given mode whose document carries any of the
		// keywords in WCMDocKeyword. Rows with DocChannel 0 or below are excluded.
		String sWhere = "exists(" + sbDocKeyWordWhere +
				" and WCMDocKeyword.DocId=WCMChnlDoc.DocId) and Modal=? and DocStatus=" + 10 + " and DocChannel>0";
		// Mode 1 rows are republished in the document's home channel, so only DocId is needed.
		// Mode 3 rows also need the channel they sit in.
		String sSelectFields = (_nModal == 1) ? "DocId" : "DocId,ChnlId";
		WCMFilter filter = new WCMFilter("WCMChnlDoc", sWhere, "", sSelectFields);
		for (int i = 0; i < _pKeywords.length; i++) {
			// 只绑定非空关键字，与占位符一一对应
			if(_pKeywords[i].trim().length()!=0){
				// Values are bound in placeholder order: the non-blank keywords in array order,
				// then the mode.
				filter.addSearchValues(_pKeywords[i]);
			}
		}
		filter.addSearchValues(_nModal);
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
		String strSQL = filter.toSQL();
		try {
			oConn = dbMgr.getConnection();
			oStmt = oConn.prepareStatement(strSQL);
			DBManager.setParameters(oStmt, filter);
			rsData = oStmt.executeQuery();
			while (rsData.next()) {
				int nDocId = rsData.getInt(1);
				// A channel id of 0 tells publishDocumentSelf to use the document's home channel.
				int nCurrChannelId = (_nModal == 1) ? 0 : rsData.getInt(2);
				publishDocumentSelf(nDocId, nCurrChannelId);
			}
		} catch (SQLException ex) {
			throw new WCMException("查询数据失败：SQL=" + strSQL, ex);
		} catch (Exception ex) {
			throw new WCMException("查询数据失败：SQL=" + strSQL, ex);
		} finally {
			if (oConn != null) {
				dbMgr.freeConnection(oConn);
			}
			if (oStmt != null) {
				try {oStmt.close();}catch(Exception oe){}
			}
			if (rsData != null) {
				try {rsData.close();}catch(Exception oe){}
			}
		}
	}
	
	/**
	 * <code>publishRelDocumentsByRelation</code>
	 * <pre>根据相关文章的设置，发布相关文章</pre>
	 * @param _nModal 发布对象的模式
	 * @throws WCMException
	 */
	private void publishRelDocumentsByRelation(int _nModal) throws WCMException {
		DBManager dbMgr = DBManager.getDBManager();
		// Finds documents whose WCMRelation entries point to this document as the related
		// document, limited to channel rows at status 10 in the given mode.
		String sWhere = "DocId in(select DocId from WCMRelation where WCMRelation.RelDocId=?) and Modal=? and DocStatus=10 and DocChannel>0";
		String sSelectFields = (_nModal == 1) ? "DocId" : "DocId,ChnlId";
		WCMFilter filter = new WCMFilter("WCMChnlDoc", sWhere, "", sSelectFields);
		filter.addSearchValues(m_doc.getId());
		filter.addSearchValues(_nModal);
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
		String strSQL = filter.toSQL();
		try {
			oConn = dbMgr.getConnection();
			oStmt = oConn.prepareStatement(strSQL);
			DBManager.setParameters(oStmt, filter);
			rsData = oStmt.executeQuery();
			while (rsData.next()) {
				int nDocId = rsData.getInt(1);
				int nCurrChannelId = (_nModal == 1) ? 0 : rsData.getInt(2);
				publishDocumentSelf(nDocId, nCurrChannelId);
			}
		} catch (SQLException ex) {
			throw new WCMException("查询数据失败：SQL=" + strSQL, ex);
		} catch (Exception ex) {
			throw new WCMException("查询数据失败：SQL=" + strSQL, ex);
		} finally {
			if (oConn != null) {
				dbMgr.freeConnection(oConn);
			}
			if (oStmt != null) {
				try {oStmt.close();}catch(Exception oe){}
			}
			if (rsData != null) {
				try {rsData.close();}catch(Exception oe){}
			}
		}
	}
	
	/**
	 * <code>publishDocumentSelf</code>
	 * <pre>发布具体的文档对象</pre>
	 *
	 * @param _nDocId
	 * @param _nChannelId
	 * @throws WCMException
	 */
	private void publishDocumentSelf(int _nDocId, int _nChannelId) throws WCMException {
		// Only DocId, DocTitle and DocChannel are loaded here, which is why getRealFileName
		// reloads the full document.
		Document document = Document.findById(_nDocId, "DocId,DocTitle,DocChannel");
		int nModal = 1;
		Channel currChannel = null;
		// A positive channel id means a mode-3 row in that channel. Zero means mode 1 in the
		// document's home channel.
		if(_nChannelId > 0) {
			currChannel = Channel.findById(_nChannelId);
			nModal = 3;
		} else {
			currChannel = document.getChannel();
		}
		// Missing or deleted channels are skipped silently, without an error.
		if(currChannel == null || currChannel.isDeleted()) {
			return;
		}
		IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(currChannel);
		PublishContentDocumentImpl content = new PublishContentDocumentImpl(document);
		content.setFolder(folder);
		// These assignments must come after setFolder, which resets m_nModal to 0. Presetting both
		// statuses to 10 skips the lookups in getModal, isPublishedInHome and getCurrentStatusId.
		// It also lets validateCanDoPub return true at its status-10 shortcut without consulting
		// WCMPubStatusConfig.
		content.m_nModal = nModal;
		content.m_nStatusInCurrentFolder = 10;
		content.m_nStatusInHome = 10;
		PublishServer.getInstance().publishContent(content, 8);
	}

	/** 获取元素类型 */
	@Override
	public int getType() {
		return 605;
	}

	/** 获取元素主体 */
	@Override
	public CMSObj getSubstance() {
		return m_doc;
	}

	/** 设置元素主体 */
	@Override
	public void setSubstance(CMSObj _cmsObj) {
		m_doc = (Document) _cmsObj;
	}

	/** 通过ID读取元素主体 */
	@Override
	public boolean loadById(int _nId) throws WCMException {
		// Returns false when no document has this id, and m_doc is then null.
		m_doc = Document.findById(_nId);
		return m_doc != null;
	}

	/** 获取元素ID */
	@Override
	public int getId() {
		return m_doc == null ? 0 : m_doc.getId();
	}

	/** 将元素主体赋值给本元素 */
	@Override
	public void makeFrom(CMSObj _cmsObj) {
		m_doc = (Document) _cmsObj;
	}

	@Override
	public IPublishFolder getOriginalHome() throws WCMException {
		// In mode 1 the current folder is the home. The field is read directly, not through
		// getFolder.
		if (getModal() == 1 && m_folder != null){
			return m_folder;	//如果是文档主件情况，则返回原始主页
		}
		//如果栏目对象存在，并且是文档所在栏目，则返回该栏目
		if (getFolder() != null && m_doc.getChannelId() == getFolder().getId()
		        && getFolder().getType() == 101){
			// Otherwise the current folder still counts as home when it is the document's channel
			// and its type is 101.
			return getFolder();
		}
		Channel docChannel = (Channel)m_doc.getChannel();
		if (docChannel == null){
			return null;
		}
		// Otherwise a new channel folder is built for the document's channel, or null is returned
		// when the document has none.
		return new PublishFolderChannelImpl(docChannel);
	}

	/** 获取元素创建时间 */
	@Override
	public CMyDateTime getCreatedTime() {
		return m_doc.getCrTime();
	}

	/** 设置最新发布时间 */
	@Override
	public void setPublishTime(CMyDateTime _dtTime) throws WCMException {
		DBManager dbMgr = DBManager.getDBManager();
		Connection conn = dbMgr.getConnection();
		PreparedStatement preStm = null;
		try {
			Timestamp tsPublish = _dtTime.toTimestamp();
			// Slots 2 and 3 stay null unless the current folder is the document's home, and null
			// slots are skipped. All four statements bind the same three values: time, document id
			// and folder id. The first-publish updates only fill a column that is still null.
			String[] sUpdateSQL = new String[4];
			//更新发布时间
			sUpdateSQL[0] = "update WCMChnlDoc set DOCPUBTIME=? where DocId=? and ChnlId=?";
			//更新首发时间
			sUpdateSQL[1] = "update WCMChnlDoc set DOCFirstPUBTIME=? where DocId=? and ChnlId=? and DOCFirstPUBTIME is null";
			//如果是自己主栏目，同时修改文档表中的发布时间
            if (getFolder().getId()==m_doc.getChannelId()){
				//更新发布时间
				sUpdateSQL[2] = "update WCMDocument  set DOCPUBTIME=? where DocId=? and DocChannel=?";
				//更新首发时间
				sUpdateSQL[3] = "update WCMDocument set DOCFirstPUBTIME=? where DocId=? and DocChannel=? and DOCFirstPUBTIME is null";
			}
			for (int i=0; i < sUpdateSQL.length; i++){
				if (sUpdateSQL[i]==null){
					continue;
				}
				preStm = conn.prepareStatement(sUpdateSQL[i]);
				preStm.setTimestamp(1, tsPublish);
				preStm.setInt(2, getId());
				preStm.setInt(3, getFolder().getId());
				preStm.executeUpdate();
				preStm.close();	//关闭
				// Setting the field to null after closing keeps the finally block from closing the
				// same statement a second time.
				preStm = null;
			}
		}catch(Exception e){
			throw new WCMException(I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label2", "更新DocPubTime和DocPubURL失败！"), e);
		}finally{
			if (preStm != null){
				try{preStm.close();}catch(Exception ex){}
			}
			dbMgr.freeConnection(conn);
		}
	}

	/** 设置最新发布时间与URL */
	@Override
	public void setPublishTimeAndURL(CMyDateTime _time, String _url)
			throws WCMException {
		boolean zIsEntity = getFolder().getId() == m_doc.getChannelId();
		// A call with both time and URL null is a delete: publish time and URL are set to null.
		// The first-publish updates then write null only where the column is already null, so they
		// change nothing.
		boolean zIsDelete = _time == null && _url == null;
		String sURL = _url;
		Timestamp tsPublish=null;
		DBManager dbMgr = DBManager.getDBManager();
		Connection conn = dbMgr.getConnection();
		PreparedStatement preStm = null;
		try {
			if (_time != null){
				tsPublish = _time.toTimestamp();
			}
			String sUpdateSQL = null;
			//更新发布时间及URL
			sUpdateSQL = "update WCMChnlDoc set DOCPUBTIME=?, DocPubURL=? where DocId=? and ChnlId=?";
			preStm = conn.prepareStatement(sUpdateSQL);
			preStm.setTimestamp(1, tsPublish);
			preStm.setString(2, sURL);
			preStm.setInt(3, getId());
			preStm.setInt(4, getFolder().getId());
			preStm.executeUpdate();
			preStm.close();	//关闭
			//更新首发时间
			sUpdateSQL = "update WCMChnlDoc set DOCFirstPUBTIME=? where DocId=? and ChnlId=? and DOCFirstPUBTIME is null";
			preStm = conn.prepareStatement(sUpdateSQL);
			preStm.setTimestamp(1, tsPublish);
			preStm.setInt(2, getId());
			preStm.setInt(3, getFolder().getId());
			preStm.executeUpdate();
			preStm.close();

			//如果是自己主栏目，修改文档的发布时间及发布URL
            if (zIsEntity){
            	//更新发布时间及URL
            	sUpdateSQL = "update WCMDOCUMENT set DOCPUBTIME=?, DOCPUBURL=? where DOCID=?";
    			// The document row is matched by id alone, because zIsEntity already ties the
    			// folder to the document's channel.
    			preStm = conn.prepareStatement(sUpdateSQL);
				preStm.setTimestamp(1, tsPublish);
				preStm.setString(2, sURL);
				preStm.setInt(3, getId());
				preStm.executeUpdate();
				preStm.close();
				//更新首发时间
				sUpdateSQL = "update WCMDOCUMENT set DOCFIRSTPUBTIME=? where DOCID=? and DOCFIRSTPUBTIME is null";
				preStm = conn.prepareStatement(sUpdateSQL);
				preStm.setTimestamp(1, tsPublish);
				preStm.setInt(2, getId());
				preStm.executeUpdate();
				preStm.close();
            }
            //如果是自己主栏目且为删除，同时修改副件的发布信息
            if (zIsEntity && zIsDelete){
				// On a delete in the home channel, the time and URL of every mode-2 row of the
				// document are cleared as well.
				sUpdateSQL = "update WCMChnlDoc set DOCPUBTIME=?, DocPubURL=? where DocId=? and Modal=2";
				preStm = conn.prepareStatement(sUpdateSQL);
				preStm.setTimestamp(1, tsPublish);
				preStm.setString(2, sURL);
				preStm.setInt(3, getId());
				preStm.executeUpdate();
				preStm.close();	//关闭
			}
		}catch(Exception e){
			throw new WCMException(I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label2", "更新DocPubTime和DocPubURL失败！"), e);
		}finally{
			if (preStm != null){
				try{preStm.close();}catch(Exception ex){}
			}
			dbMgr.freeConnection(conn);
		}
	}

	/** 校验元素是否可发布 */
	@Override
	public boolean validateCanDoPub() throws WCMException {
		// Checks run in this order, and each failure throws a BizError with a readable message:
		// missing folder, channel not publishable, no detail template, then the status checks.
		if (getFolder() == null) {
			throw new BizError(I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label3", "没有找到[")
					+ getInfo()
					+ I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label4", "]的所属栏目！"));
		}
		Channel channel = (Channel)getFolder().getSubstance();
		if (!channel.isCanPub()){
			throw new BizError("[" + channel.getDispDesc() + I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label5", "]设置不可发布！所以") + m_doc
					+ I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label6", "不能发布！"));
		}
		if (getDetailTemplate()==null){
			throw new BizError("[" + getInfo() + I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label7", "]没有设置细览模板！"));
		}
		boolean bStatusCanDoPub = false;
		// 根据不同的类型来判断
		int nModal = getModal();
		// Mode 2 adds two checks. The home channel must be publishable, and the document's own
		// status id must appear in the publish-status configuration of the home's root.
		if (nModal == 2) {
			IPublishFolder originalFolder = getOriginalHome();
			channel = (Channel)originalFolder.getSubstance();
			if (!channel.isCanPub()){
				throw new BizError("[" + channel.getDispDesc() + I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label5", "]设置不可发布！所以") + m_doc
						+ I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label6", "不能发布！"));
			}
			originalFolder = originalFolder.getRoot();
			// 获得当前的状态
			WCMPubStatusConfig statusConfig = WCMPubStatusConfig.findOf(originalFolder.getType(), originalFolder.getId());
			if (statusConfig == null) {
				// With no configuration for the root, nothing counts as publishable.
				bStatusCanDoPub = false;	//未定义则不可发布
			} else {
				// Membership is tested on a comma list with commas added at both ends, so 1 never
				// matches inside 10. For example, statuses '1,10' and status 10 give ',1,10,',
				// which contains ',10,'.
				bStatusCanDoPub = ("," + statusConfig.getStatusesCanDoPub() + ",").indexOf("," + m_doc.getStatusId() + ",") >= 0;
			}
			if (!bStatusCanDoPub) {
				Status docStatus = Status.findById(m_doc.getStatusId());
				String sStatusDisp = docStatus == null ? I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label8", "未知") : docStatus.getDisp();
				throw new BizError(I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label17", "文档[")
                        + getInfo() + I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label9", "]的状态[")
                        + sStatusDisp + I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label10", "]为不可发布状态!"));
			}
		}
		
		// 获得当前状态, Not use getStatusId()!!!
		int nStatusInCurrentFolder = getCurrentStatusId();
		// From here on the status in the current folder decides, not the document's own status. An
		// id with no Status record is rejected first.
		if (Status.findById(nStatusInCurrentFolder) == null) {
			String sStatusDisp = I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label8", "未知");
			throw new BizError(I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label17", "文档[")
					+ getInfo() + I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label9", "]的状态[")
					+ sStatusDisp + I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label10", "]为不可发布状态!"));
		}
		// 已发布状态无需再判断
		if (nStatusInCurrentFolder == 10) {
			// Status 10 is accepted without looking at any configuration.
			return true;
		}
		try {
			IPublishFolder root = getFolder().getRoot();
			// 获得当前的状态
			WCMPubStatusConfig statusConfig = WCMPubStatusConfig.findOf(root.getType(), root.getId());
			if (statusConfig == null) {
				bStatusCanDoPub = false;	//未定义则不可发布
			} else {
				bStatusCanDoPub = ("," + statusConfig.getStatusesCanDoPub() + ",").indexOf("," + nStatusInCurrentFolder + ",") >= 0;
			}
		} catch (Exception e) {
			// Any failure while reading the root or its configuration is treated as not
			// publishable instead of being propagated.
			bStatusCanDoPub = false;
		}
		if (!bStatusCanDoPub) {
			Status docStatus = Status.findById(nStatusInCurrentFolder);
			String sStatusDisp = docStatus == null ? I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label8", "未知") : docStatus.getDisp();
			throw new BizError(I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label17", "文档[")
                    + getInfo() + I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label9", "]的状态[")
                    + sStatusDisp + I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label10", "]为不可发布状态!"));
		}
		return true;
	}

	private int getCurrentStatusId() throws WCMException {
		// 0 means not loaded yet. A stored 0 or a missing row leaves the field at 0, so the lookup
		// repeats on each call.
		if (m_nStatusInCurrentFolder == 0) {
			//取出文档在当前栏目中的状态，不是原始状态
			findStatusInCurrentFolder();
		}
		return m_nStatusInCurrentFolder;
	}

	/** 判断元素是否有效（是否存在，并可以发布） */
	@Override
	public boolean isValidElement() {
		// WCMDatainvalidException returns false quietly. Other WCMException failures are logged as
		// errors before returning false. Unchecked exceptions are not caught here.
		try {
			validateCanDoPub();
			return true;
		} catch (WCMDatainvalidException e) {
			return false;
		} catch (WCMException e) {
            logger.error(I18NMessage.get(PublishContentDocumentImpl.class,
					"PublishContentDocumentImpl.label11","判断发布元素:")
					+ getInfo() + I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label12","的有效性失败!"), e);
			return false;
		}
	}

	@Override
	public boolean isLink() {
		// Type 30 marks a link document, whose URL comes from the DOCLINK property.
		return m_doc.getType() == 30;
	}

	@Override
	public String getLinkUrl() {
		return CMyString.showNull(m_doc.getPropertyAsString("DOCLINK"));
	}

	@Override
	public boolean isFile() {
		// Type 40 is a file document, but one in SWF mode is published through a template instead,
		// matching getBodyType.
		if (m_doc.getType() != 40) {
			return false;
		}
		return !isSWFModeContent();
	}
	private boolean isSWFModeContent(){
		// True only when the stored file name has an extension other than swf, and a file with the
		// same base name and a .swf extension exists under the path FilesMan maps for it. For
		// example, 'a.doc' is checked as 'a.swf'.
		String sFileName = getFileName();
		int nPos = sFileName.lastIndexOf('.');
		// extractFileExt is compared with "swf" here. A file that is already named .swf is not
		// treated as SWF mode.
		String sFileExt = CMyFile.extractFileExt(sFileName);
		// nPos <= 0 also rejects names with no dot and names whose only dot is the first
		// character, such as '.doc'.
		if (sFileExt.equals("swf") || nPos <= 0) {
			return false;
		}
		String sSWFFileName = sFileName.substring(0, nPos + 1) + "swf";
		try {
			//找到文档的存储路径
			sSWFFileName = FilesMan.getFilesMan().mapFilePath(sSWFFileName, 0) + sSWFFileName;
			if (!CMyFile.fileExists(sSWFFileName)){
				return false;
			}
		} catch (Exception ex) {
			// Any failure while mapping or checking the path counts as not being in SWF mode.
			return false;
		}
		return true;
	}

	@Override
	public String getFileName() {
		return m_doc.getPropertyAsString("DOCFILENAME");
	}

	@Override
	public void validateCanDoPreview() throws WCMException {
		IPublishFolder folder = null;
		// Modes 1 and 2 preview from the home channel, mode 3 from the current folder. Any other
		// mode is rejected as unrecognised.
		switch (getModal()) {
		case 1:
		case 2:
			folder = getOriginalHome();
			break;
		case 3:
			folder = getFolder();
			break;
		default:
			throw new BizError("["+getInfo()+ I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label13", "]不可识别的文档模式!"));
		}
		if (folder==null){
			throw new BizError(I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label3", "没有找到[") + getInfo()
					+ I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label4", "]的所属栏目！"));
		}
		FolderPublishConfig folderConfig = FolderPublishConfig.findOf(folder);
		if (folderConfig==null){
			throw new BizError(I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label14", "]没有设置发布属性!"));
		}
		boolean fIsFile = isFile();
		boolean fIsLink = isLink();
		// Only documents that are neither files nor links need a detail template to preview.
		if (!fIsFile && !fIsLink) {
			//链接和文件不需要细览模板
			if (getDetailTemplate()==null){
				throw new BizError(I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label7", "]没有设置细览模板！"));
			}
		}
	}
	/**
	 * 检查文档是否能预览。
	 */
	@Override
	public boolean canDoPreview() {
		// Boolean form of validateCanDoPreview: each failing check returns false, and exceptions
		// are logged instead of thrown.
		try {
			IPublishFolder folder = null;
			switch (getModal()) {
			case 1:
			case 2:
				folder = getOriginalHome();
				break;
			case 3:
				folder = getFolder();
				break;
			default:
				return false;
			}
			FolderPublishConfig folderConfig = FolderPublishConfig.findOf(folder);
			if (folderConfig == null) {
				return false;
			}
			boolean fIsFile = isFile();
			boolean fIsLink = isLink();
			if (fIsFile || fIsLink) {
				// 链接和文件不需要细览模板
				return true;
			}
			// 栏目副页，有没有模板设置
			if (getDetailTemplate() != null) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			logger.error(I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label15", "判断 ") + getInfo()
					+ I18NMessage.get(PublishContentDocumentImpl.class, "PublishContentDocumentImpl.label16", " 是否可以预览发生异常！"), ex);
			return false;
		}

	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator getRelatedResources() throws WCMException {
		if(m_doc == null)
			return null;
		// The list is built in this order: HTML resources, the SWF pair, appendices with their
		// scaled copies, gallery pictures, then discovered resources. Duplicates are not removed.
		List files = new ArrayList();
		// 引用模式(2)的文档不发布HTML及文件资源
		int nModal = getModal();
		// 如果是HTML文档，添加HTML文档的相关资源
		if (m_doc.getType() == 20 && nModal != 2) {
			List htmlResources = m_doc.getHTMLWCMFiles(true);
			if(htmlResources != null && htmlResources.size() > 0) {
				files.addAll(htmlResources);
			}
		}
		// 如果是文件
		if (m_doc.getType() == 40 && nModal != 2) {
			// 如果是SWF模式
			if (isSWFModeContent()) {
				String sFileName = getFileName();
				files.add(sFileName);
				int nPos = sFileName.lastIndexOf('.');
				// For 'a.doc' this adds 'a.doc' and 'a.swf'. nPos is positive here because
				// isSWFModeContent already returned true.
				files.add(sFileName.substring(0, nPos + 1) + "swf");
			}
		}

		// 将文档的附件加入到进去
		if(m_appendixmgr == null)
			m_appendixmgr = (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
		
		// The appendix manager is created through DreamFactory on first use and then reused by
		// this instance.
		Appendixes appendixes = m_appendixmgr.getAppendixes(m_doc, -1);
		for (int i = 0; i < appendixes.size(); i++) {
			Appendix appendix = (Appendix) appendixes.getAt(i);
			if (appendix == null) {
				continue;
			}
			// Appendices with flag 40 are left out. Those with flag 20 also bring their scaled
			// variants.
			if (appendix.getFlag() == 40) {
				continue;
			}
			files.add(appendix.getFile());
			if (appendix.getFlag() == 20) {
				files.addAll(getScaleFileForImg(appendix.getFile()));
			}
		}

		// 模式2的情况，只发布文档，不发布其他附加的相关资源。
		if (getModal() != 2) {
			// Only reached for modes other than 2. When the site's SiteType property is 1, the
			// document's relate words hold a comma-separated list of picture names, and each one
			// is added.
			Channel channel = m_doc.getChannel();
			//如果是图集，图集的每一个图由，隔开进行处理。
			if(channel.getSite().getPropertyAsInt("SiteType", 0) == 1) {
				String pics = m_doc.getRelateWords();
				if(!CMyString.isEmpty(pics)) {
					files.addAll(Arrays.asList(CMyString.split(pics, ",")));
				}
			}
			// 将发现的文件资源也加入进去
			IDiscovery it = WCMDiscoveryFactory.getDiscovery();
			if (it != null) {
				// Every class registered as an IRelateResource implementor is instantiated through
				// its no-arg constructor and asked for resource names for this element. A failing
				// implementor is logged and skipped, and the others still run.
				Iterator it2 = it.getImplementors(IRelateResource.class.getName());
				Class clazz = null;
				IRelateResource resource = null;
				while (it2.hasNext()) {
					try {
						clazz = Class.forName((String) it2.next());
						resource = (IRelateResource) clazz.newInstance();
						
						List resourceNames = resource.getResourceNames(this);
						
						files.addAll(resourceNames);
						
						//动态为图片文件，进行缩放
						for (int i = 0; i < resourceNames.size(); i++) {
							String sFileName = (String) resourceNames.get(i);
							
							// Only names with an image extension get scaled variants.
							if(!isImgFile(sFileName))
								continue;
							
							files.addAll(getScaleFileForImg(sFileName));
						}

					} catch (Exception ex) {
						logger.warn("get relate files fail.", ex);
					}
				}
			}
		}

		return files.iterator();
	}

	/**
	 * <code>isImgFile</code>判断sFileName是否是图片文件
	 * 
	 * @param sFileName
	 * @return true:说明为图片文件； false:说明不是图片文件
	 */

	private boolean isImgFile(String sFileName) {
		// The shared static set is filled on first use. The extension check is case-insensitive,
		// so 'A.JPG' matches.
		if (IMAGE_SUFFIX_SET.size() == 0) {
			IMAGE_SUFFIX_SET.add("png");
			IMAGE_SUFFIX_SET.add("jpg");
			IMAGE_SUFFIX_SET.add("jpeg");
			IMAGE_SUFFIX_SET.add("gif");
			IMAGE_SUFFIX_SET.add("bmp");
		}
		String sFileExt = CMyFile.extractFileExt(sFileName);
		return sFileName != null
				&& IMAGE_SUFFIX_SET.contains(sFileExt.toLowerCase());
		
	}
	
	/**
	 * <code>getScaleFileForImg</code>
	 * <pre>  通过原始文件名来获得缩放文件列表</pre>
	 *
	 * @param sFileName
	 * @return
	 * @throws WCMException 
	 */
	private List getScaleFileForImg (String sFileName) throws WCMException{
		List scaleFileList = new ArrayList();
		// The suffix list is re-read from configuration only while the cached value is empty. An
		// empty configured value yields no scaled names.
		if (CMyString.isEmpty(m_sImgScaleSuffix))
			m_sImgScaleSuffix = ConfigServer.getServer().getSysConfigValue(
					"IMG_SCALE_FILE_SUFFIX", "r65");
		if (CMyString.isEmpty(m_sImgScaleSuffix))
			return scaleFileList;
		String[] scaleFileSuffixs = m_sImgScaleSuffix.split(",");
		String sOriFileName = CMyFile.excludeFileExt(sFileName);
		String sFileExt = CMyFile.extractFileExt(sFileName);
		String sScaleFileName = "";
		String sSuffixs = "";
		for (int i=0; i<scaleFileSuffixs.length;i++){
			sSuffixs = scaleFileSuffixs[i];
			// Each suffix produces base_suffix.ext. For example, 'pic.jpg' with suffixes 'r65,s1'
			// gives 'pic_r65.jpg' and 'pic_s1.jpg'.
			sScaleFileName = sOriFileName + "_" + sSuffixs+"." + sFileExt;
			scaleFileList.add(sScaleFileName);
		}
		return scaleFileList;
	}
	
	/** 是否可以编辑元素 */
	@Override
	public boolean isCanDoSave(User _loginUser) throws WCMException {
		// Edit permission is delegated to DocumentAuthServer for this document, with no channel
		// argument.
		return DocumentAuthServer.hasRight(_loginUser, null, m_doc, 32);
	}
	
	/** 转化成String类型 */
	@Override
	public String toString() {
		return String.valueOf(m_doc);
	}
	/**
	 * Per-instance cache of the style built from PublishFileName. Once built, it is returned on
	 * later calls even if the stored value changes.
	 */
	private FileNamedStyle m_oCurrFileNameStyle = null;
	/**
     * <code>getFileNamedStyle</code>
     * <p>获取文档的命名规则</p>
     *
     * @return FileNamedStyle 默认命名规则或者文档自身的命名规则
     */
	@Override
	public FileNamedStyle getFileNamedStyle(){
		// The common detail style is the fallback for every early return and for any exception.
		FileNamedStyle oFileNamedStyle = PublishServerConfigMapper.getDetailFileNamedStyle("CommonFileNamedStyle");
		try{
			//判断是否启用了详细页命名新规则
			if(!enableNewRule()){
				return oFileNamedStyle;
			}
			//判断PublishFileName字段是否存在
			if(DBManager.getDBManager().getFieldInfo("WCMDOCUMENT", "PublishFileName")==null){
			    return oFileNamedStyle;
			}
			//判断文档中是否使用了"PublishFileName"属性，没有重新加载
			if(!m_doc.containsProperty("PublishFileName")){
				// If the document was loaded without the PublishFileName column, it is fetched on
				// demand. The id is captured first and set back after the partial load.
				int nDocId = m_doc.getId();
				m_doc.loadById(nDocId, "PublishFileName");
				//加载后重新设置文档ID
				m_doc.setId(nDocId);
			}
			String sPublishFileName = m_doc.getPropertyAsString("PublishFileName","").trim();
			if(sPublishFileName.length()==0){
			    return oFileNamedStyle;
			}
			if(m_oCurrFileNameStyle==null){
			    synchronized (this) {
			        if(m_oCurrFileNameStyle==null){
			            // Special characters are filtered out before the value becomes the
			            // pattern, and dated subdirectories are turned off for this style.
			            sPublishFileName = NewRuleOfDetailPageHelper.filterSpecialChar(sPublishFileName);
			            FileNamedStyle oNewFileNamedStyle = new FileNamedStyle();
			            oNewFileNamedStyle.setPattern(sPublishFileName);
			            oNewFileNamedStyle.setDirByDate(false);
			            m_oCurrFileNameStyle = oNewFileNamedStyle;
			        }
                }
			}
			//如果启用了详细页的命名新规则，返回文档自身的命名规则
			return m_oCurrFileNameStyle;
		}catch(Exception e){
			logger.error("Fail?",e);
			return oFileNamedStyle;
		}		
	}
	
	/**
     * <code>enableNewRule</code>
     * <p>判断当前站点是否启动了详细页命名的新规则</p>
     */
    private boolean enableNewRule(){
    	try {
        	int nCurrSiteId=0;
        	// The site comes from the home channel's root when there is no folder or the mode is
        	// 2, and otherwise from the current folder's root. Any failure disables the rule.
        	if(m_folder == null || getModal() == 2){
        		nCurrSiteId = getOriginalHome().getRoot().getId();
        	}else{
        		nCurrSiteId = m_folder.getRoot().getId();
        	}
    		return NewRuleOfDetailPageHelper.enableNewRule(nCurrSiteId);
		} catch (Exception e) {
			logger.error("Why fail?",e);
			return false;
		}
    }


    public String getRealFileName() throws WCMException {
        String fileName = m_doc.getPropertyAsString("DOCFILENAME");
        // The site id is matched as a string against SITEIDS_NEW_RULE_FOR_DETIAL, and '*' enables
        // every site. For example, a value of '3,7' with site 7 turns the new rule on.
        String siteId = getFolder().getRoot().getId() + "";
        String configValue = ConfigServer.getServer().getSysConfigValue("SITEIDS_NEW_RULE_FOR_DETIAL", "-1");
        String[] siteIds = configValue.split(",");
        boolean useNewRule = "*".equalsIgnoreCase(configValue);
        for(int i = 0; i < siteIds.length; i++){
            if(siteIds[i].equalsIgnoreCase(siteId)){
                useNewRule = true;
                break;
            }
        }
        if(useNewRule){
            // m_doc may carry only a few columns, as it does when built by publishDocumentSelf, so
            // the full document is reloaded. It falls back to m_doc when the reload finds nothing.
            Document fulldoc = Document.findById(m_doc.getDocId());
            if(fulldoc == null){
            	fulldoc= m_doc;
            }
            String publishFileName = fulldoc.getPropertyAsString("PUBLISHFILENAME");
            // When set, the name becomes the detail page name from PublishPathCompass plus
            // everything from the first dot of the stored name. For example, 'x.tar.gz' keeps
            // '.tar.gz'.
            if(publishFileName != null && !CMyString.isEmpty(publishFileName)){
                //fileName用模板规则替换
                //fileName用扩展名替换
                fileName = PublishPathCompass.makeDetailPageFileName(this)+fileName.substring(fileName.indexOf("."));
            }
        }
        return fileName;
    }
}
