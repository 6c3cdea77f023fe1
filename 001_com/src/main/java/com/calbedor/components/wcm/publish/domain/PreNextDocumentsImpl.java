/*
 * Returns the documents before and after a given document in a channel's sort order, backed by an
 * in-memory cache of each channel's sorted document IDs. getPreNextDocuments tries the cache first
 * and falls back to initCache, which builds and runs one SQL query, stores the resulting ID list
 * and slices the neighbours out of it. Both paths share the same slicing rule, and both return
 * null when the cached list is cut off before enough following IDs are available. Cache entries
 * are keyed by channel key plus the where clause, and nothing in this class removes them.
 */
package com.calbedor.components.wcm.publish.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.document.DocumentTimeRangeHelper;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 将Document上一篇、下一篇的相关缓存、查询等逻辑放到内部实现
 */
public class PreNextDocumentsImpl implements IPreNextDocuments {

    private final static Logger LOG = Logger
            .getLogger(PreNextDocumentsImpl.class);

	/**
	 * 每个栏目的上一篇下一篇缓存，key为【栏目Key】_where，value为该栏目的排序好的文档ID的Vector
	 */
    private Hashtable m_hChannelDocIdsCache = new Hashtable(10);
    
    /**
     * The number of rows read after the target document before reading stops; rows before the
     * target are not capped.
     */
    public static int MAX_READ_COUNT=3000;
    
    @Override
    public Documents[] getPreNextDocuments(Channel _channel, Document document,
			int num, String _where) throws WCMException {
    	// 未指定栏目时使用文档所在栏目
    	if (_channel == null) {
    		_channel = document.getChannel();
		}
    	// 先尝试使用缓存
    	Documents[] pCacheDocuments = getPreNextDocumentsFromCache(_channel,
				document, num, _where);
    	if(pCacheDocuments != null) {
    		// 发现缓存能够取到，直接返回
    		return pCacheDocuments;
    	}
		// A cache miss, or a cached list that cannot supply enough following IDs, sends the call
		// to the database.
		return initCache(_channel, document,num, _where);
	}
    
	/**
	 * 查询并缓存指定栏目在where条件下排序好的文档ID，返回_document的前后文档
	 * 
	 * @param _channel
	 * @param _document
	 * @param _nNum
	 * @param _where
	 * @return
	 * @throws WCMException
	 */
	private Documents[] initCache(Channel _channel,Document _document,int _nNum,String _where) throws WCMException {
		// 可能发生多个线程同时初始化的情况，所以要加上同步
		synchronized (_channel.getKey()) {
			// Checked again inside the lock, so a thread that waited while another built the same
			// entry reuses it instead of querying again.
			Documents[] pCacheDocuments = getPreNextDocumentsFromCache(_channel,
					_document, _nNum, _where);
			if (pCacheDocuments != null) {
				return pCacheDocuments;
			}
			IFolderPubStatusCacheMgr m_oCacheMgr = (IFolderPubStatusCacheMgr) DreamFactory
					.createObjectById("IFolderPubStatusCacheMgr");
			
			// The published-only switch comes from system configuration; any value other than the
			// exact string "true" selects the status list from the cache manager below.
			boolean zOnlyPublished = "true".equals(ConfigServer.getServer()
					.getSysConfigValue("PRENEXT_PUBLISHED_ONLY", ""));

			StringBuffer sql = new StringBuffer(512);
			sql.append("select WCMCHNLDOC.DOCID from WCMCHNLDOC");
			String chnlQuery = _channel.getQuery();//获取该栏目下的查询
			// WCMDOCUMENT is joined only when a channel query, order, where or time fragment
			// refers to it by a qualified column name, so the plain case queries WCMCHNLDOC alone.
			boolean bIncludeWcmDoc = false;
			if (!CMyString.isEmpty(chnlQuery)) {
				bIncludeWcmDoc = checkWcmDocExist(chnlQuery);
			}
			String sOrder = _channel.getOrderBy();
			if (CMyString.isEmpty(sOrder)) {
				// 如果栏目的排序为空，使用站点的排序
				sOrder = _channel.getSite().getOrderBy();
				// 站点也未设置排序时使用默认排序
				if (CMyString.isEmpty(sOrder)) {
					sOrder = "DOCORDERPRI desc, DocOrder desc";
				}
			}
			if (!bIncludeWcmDoc) {
				bIncludeWcmDoc = checkWcmDocExist(sOrder);
			}
			_where = CMyString.showEmpty(_where);
			if (!bIncludeWcmDoc) {
				bIncludeWcmDoc = checkWcmDocExist(_where);
			}
			String sTimeWhere = DocumentTimeRangeHelper.makeWhereWithTimeLimit(_channel);
			if (!bIncludeWcmDoc) {
				bIncludeWcmDoc = checkWcmDocExist(sTimeWhere);
			}

			// bIncludeWcmDoc是当 sOrder,chnlQuery等这些中有WCMDOCUMENT相关的字段时候返回true
			if (bIncludeWcmDoc) {
				sql.append(", WCMDOCUMENT");
			}

			// The current document is matched by ID regardless of MODAL and status, so it can
			// appear in the list even if it would not pass those filters. It still has to pass the
			// channel query, where and time clauses appended later.
			sql.append(" where (CHNLID=? and (WCMCHNLDOC.DOCID=?");
			sql.append(" or (MODAL in(?,?) and ");
			
			// 按文档状态过滤
			int[] pStatusIds = null;
			if (zOnlyPublished){
				pStatusIds = new int[1];
				pStatusIds[0] = 10;
				
				sql.append("WCMCHNLDOC.DOCSTATUS = ?");
			}
			else
			{
				// Each returned status gets its own placeholder. For example, two statuses produce
				// "in(?,?)".
				pStatusIds = m_oCacheMgr.findStatusesCanDoPub(
						103,_channel.getSiteId());
				sql.append("WCMCHNLDOC.DOCSTATUS in(?");
				for (int i = 1; i < pStatusIds.length; i++) {
					sql.append(",?");
				}
				sql.append(")");
			}
			sql.append(")))");
			if (!CMyString.isEmpty(chnlQuery)) {
				sql.append(" and (");
				sql.append(chnlQuery);
				sql.append(")");
			}
			if (!CMyString.isEmpty(_where)) {
				sql.append(" and (");
				sql.append(_where);
				sql.append(")");
			}
			if (!CMyString.isEmpty(sTimeWhere)) {
				sql.append(" and (");
				sql.append(sTimeWhere);
				sql.append(")");
			}
			if (bIncludeWcmDoc) {
				sql.append(" and WCMCHNLDOC.DOCID=WCMDOCUMENT.DOCID");
			}

			sql.append(" order by ");
			sql.append(sOrder);

			// Parameter order must match placeholder order: channel ID, document ID, the two MODAL
			// values, then the statuses. With two statuses this gives 6 values for 6 placeholders.
			int[] pParameters = new int[4 + pStatusIds.length];
			pParameters[0] = _channel.getId();
			pParameters[1] = _document.getId();
			pParameters[2] = 1;
			pParameters[3] = 3;
			System.arraycopy(pStatusIds, 0, pParameters, 4, pStatusIds.length);

			Connection oConn = null;
			PreparedStatement oPreStmt = null;
			ResultSet rsData = null;
			try {
				oConn = getDBManager().getConnection();
				oPreStmt = oConn.prepareStatement(sql.toString());
				
				if(LOG.isDebugEnabled()) {
					LOG.debug("prenext docs sql: " + sql);
					for (int i =0, len = pParameters.length; i<len; i++ ) {
						LOG.debug("param " + i + ": " + pParameters[i]);
					}
				}
				
				for (int j = 0; j < pParameters.length; j++) {
					oPreStmt.setInt(j + 1, pParameters[j]);
				}

				rsData = oPreStmt.executeQuery();
				
				// nTempCount counts rows up to and including the target, then restarts at 0 to
				// count rows after it. If the target is the third row, nCurrIndex becomes 2, and
				// at most 3000 further rows are added before the loop breaks with bFindEnd false.
				int nCurrIndex = -1;
				int nTempCount = 0;
				Vector vDocIds = new Vector(3000);
				boolean bFindEnd = true;
				while (rsData.next()) {
					//找到当前文档后，最多再读取MAX_READ_COUNT个文档
					if(nCurrIndex >=0 && nTempCount >= MAX_READ_COUNT){
						bFindEnd = false;
						break;
					}
					int nDocId = rsData.getInt(1);
					nTempCount ++;
					if(nDocId == _document.getId()){
						nCurrIndex = nTempCount -1;
						nTempCount = 0;
					}
					vDocIds.add(new Integer(nDocId));
				}
				// The target row is missing from the result, for example because a channel query
				// or where clause excluded it; the message carries the SQL and parameters.
				if(nCurrIndex == -1){
					//未查询到指定文档
					StringBuffer sbInfo = new StringBuffer();
					sbInfo.append(I18NMessage.get(PreNextDocumentsImpl.class,"PreNextDocumentsImpl.label1","系统故障，没有找到指定文档！SQL:")).append(sql);
					sbInfo.append(I18NMessage.get(PreNextDocumentsImpl.class,"PreNextDocumentsImpl.label2"," 参数："));
					for(int i=0;i<pParameters.length;i++){
						sbInfo.append(pParameters[i]+",");
					}
					throw new WCMException(sbInfo.toString());
				}
				//将文档ID缓存起来，已读到末尾时追加0作为结束标记
				if(bFindEnd){
					vDocIds.add(new Integer(0));
				}
				// The where clause is part of the key, so the same channel filtered differently is
				// cached as separate lists.
				m_hChannelDocIdsCache.put(_channel.getKey() + "_" + _where,
						vDocIds);

				// Resources are released here and the variables set to null so the finally block
				// does not close or free them a second time.
				rsData.close();
				rsData = null;
				oPreStmt.close();
				oPreStmt = null;
				getDBManager().freeConnection(oConn);
				oConn = null;
				
				int nSize = vDocIds.size();
				// For example, with 10 IDs and the target at index 7, nNextNum is 2. If 3 are
				// requested and the last entry is not the 0 marker, the list was truncated and
				// null is returned.
				int nNextNum = nSize - nCurrIndex - 1;
				if (nNextNum < _nNum) {
					Integer iId = (Integer) vDocIds.get(nSize - 1);
					if (iId.intValue() != 0) {// 有可能遍历到最后，这时vDocIds的最后一条记录一定为0
						return null;
					}
				}
				
				Documents preDocuments = new Documents(null, nCurrIndex, 1);
				// Walks backwards from the target, so previous documents are ordered nearest
				// first. At most _nNum are taken, and fewer near the start of the list.
				for (int j = nCurrIndex - 1, k = 0; k < _nNum && j >= 0; j--, k++) {
					preDocuments.addElement((Integer) vDocIds.get(j));
				}
				Documents nextDocuments = new Documents(null, _nNum, 1);
				for (int j = nCurrIndex + 1, k = 0; k < _nNum && j < nSize; j++, k++) {
					nextDocuments.addElement((Integer) vDocIds.get(j));
				}
				return new Documents[] { preDocuments, nextDocuments };
			} catch (Exception ex) {
				// Any failure in the try block, including the not-found exception above, is
				// rethrown wrapped in this database error.
				throw new WCMException(40,
						I18NMessage.get(PreNextDocumentsImpl.class,"PreNextDocumentsImpl.label3","读ID发生数据库异常:") + sql,ex);
			} finally {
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
	}
    
	/**
	 * 检查_str中是否包含WCMDOCUMENT.这样字符串
	 * 
	 * @param _str
	 * @return
	 */
	private boolean checkWcmDocExist(String _str) {
		if (_str == null) {
			return false;
		}
		// The check is case-insensitive and needs the table name followed by a dot, so only a
		// qualified column reference counts.
		if (_str.toUpperCase().indexOf("WCMDOCUMENT.") != -1) {
			return true;
		}
		return false;
	}
	
	/**
	 * 从缓存中取出_document之前和之后的文档ID，缓存不可用时返回null
	 * 
	 * @param _channel
	 * @param _document
	 * @param _num
	 * @param _where
	 * @return
	 */
	private Documents[] getPreNextDocumentsFromCache(Channel _channel,
			Document _document, int _num, String _where) {
		Vector vDocIds = (Vector) m_hChannelDocIdsCache.get(_channel.getKey()
				+ "_" + _where);
		
		if (vDocIds == null) {
			return null;
		}
		// A target not in the cached list (for example, one added since the list was built) yields
		// null, which triggers a fresh query.
		int nIndex = vDocIds.indexOf(_document.getKey());
		if (nIndex < 0) {
			return null;
		}
		int nSize = vDocIds.size();
		int nNextNum = nSize - nIndex - 1;
		if (nNextNum < _num) {
			Integer iId = (Integer) vDocIds.get(nSize - 1);
			if (iId.intValue() != 0) {// 有可能遍历到最后，这时vDocIds的最后一条记录一定为0
				return null;
			}
		}
		Documents preDocuments = new Documents(null, _num, 1);
		for (int j = nIndex - 1, k = 0; k < _num && j >= 0; j--, k++) {
			preDocuments.addElement((Integer) vDocIds.get(j));
		}
		Documents nextDocuments = new Documents(null, _num, 1);
		for (int j = nIndex + 1, k = 0; k < _num && j < nSize; j++, k++) {
			nextDocuments.addElement((Integer) vDocIds.get(j));
		}
		return new Documents[] { preDocuments, nextDocuments };
	}

	private DBManager getDBManager() {
		return DBManager.getDBManager();
	}
}
