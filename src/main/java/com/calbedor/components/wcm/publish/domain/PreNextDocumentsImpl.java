/*
 * Finds, for a document in a channel, the ids of up to nMaxCount documents before it and after it
 * in the channel's display order, and caches the ordered id list per channel and condition.
 * getPreNextDocuments tries the cache first and falls back to initCache, which queries WCMCHNLDOC
 * under a lock on the channel key, stores the list and cuts the two windows from it.
 * getPreNextDocumentsFromCache and the tail of initCache apply the same rule: a list that neither
 * ends in the 0 marker nor reaches nMaxCount ids past the document gives null instead of a result.
 */
package com.calbedor.components.wcm.publish.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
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

public class PreNextDocumentsImpl implements IPreNextDocuments
{
	private static final Logger LOG = Logger.getLogger(PreNextDocumentsImpl.class);

	/**
	 * Maps makeCacheKey values to Vectors of Integer doc ids in query order; a trailing Integer 0
	 * marks that every matching row was read.
	 */
	private Hashtable m_hChannelDocIdsCache = new Hashtable(10);

	/**
	 * Count of rows read past the current document before the query stops; it is static and not
	 * final, so a change affects every instance.
	 */
	public static int MAX_READ_COUNT = 3000;

	public Documents[] getPreNextDocuments(Channel chnl, Document doc, int nMaxCount) throws WCMException
	{
		return getPreNextDocuments(chnl, doc, nMaxCount, null);
	}

	public Documents[] getPreNextDocuments(Channel chnl, Document doc, int nMaxCount, String sWhere) throws WCMException
	{
		// A null channel falls back to the document's own channel; doc itself must be non-null.
		Channel objChnl = (chnl == null ? doc.getChannel() : chnl);

		Documents[] arDocs = getPreNextDocumentsFromCache(objChnl, doc, nMaxCount, sWhere);
		if (arDocs != null)
			return arDocs;

		return initCache(objChnl, doc, nMaxCount, sWhere);
	}

	/**
	 * 重新读取缓存，同时返回指定的结果
	 */
	private Documents[] initCache(Channel chnl, Document doc, int nMaxCount, String sWhere) throws WCMException
	{
		// Callers for the same channel wait here, and the repeated cache check lets them reuse the
		// list the first caller stored instead of running the query again.
		synchronized (chnl.getKey())
		{
			Documents[] arDocs = getPreNextDocumentsFromCache(chnl, doc, nMaxCount, sWhere);
			if (arDocs != null)
				return arDocs;

			IFolderPubStatusCacheMgr objFdPubStatusCacheMgr = (IFolderPubStatusCacheMgr) DreamFactory.createObjectById("IFolderPubStatusCacheMgr");
			// With PRENEXT_PUBLISHED_ONLY set to "true" only status 10 counts; otherwise the
			// site's publishable statuses are used.
			boolean bPublishedOnly = "true".equals(ConfigServer.getServer().getSysConfigValue("PRENEXT_PUBLISHED_ONLY", ""));
			int[] arStatusesCanDoPub = null;

			// 构造SQL语句：查出当前文档以及参与排序的引用和映射文档
			StringBuffer sbSQL = new StringBuffer(512);
			// The three columns are read back below by position as getInt(1), getInt(2) and
			// getInt(3).
			sbSQL.append("select WCMCHNLDOC.DOCID, WCMCHNLDOC.MODAL, WCMCHNLDOC.DOCSTATUS from WCMCHNLDOC");
			String sQueryCond = chnl.getQuery();
			boolean bDocTableRef = false;
			if (!CMyString.isEmpty(sQueryCond))
			{
				// WCMDOCUMENT is joined only when the channel query, order or extra condition
				// mentions a "WCMDOCUMENT." column.
				bDocTableRef = checkWcmDocExist(sQueryCond);
			}

			String sOrderBy = chnl.getOrderBy();
			if (CMyString.isEmpty(sOrderBy))
			{
				// The order falls back from the channel to its site, then to the built-in
				// priority/order columns.
				sOrderBy = chnl.getSite().getOrderBy();
				if (CMyString.isEmpty(sOrderBy))
				{
					sOrderBy = "DOCORDERPRI desc, DocOrder desc";
				}
			}
			if (!bDocTableRef)
			{
				bDocTableRef = checkWcmDocExist(sOrderBy) || checkWcmDocExist(sWhere);
			}
			if (bDocTableRef)
			{
				sbSQL.append(", WCMDOCUMENT");
			}
			// Placeholder order is CHNLID, DOCID, the two MODAL values, then the statuses,
			// matching arParams filled below.
			sbSQL.append(" where (CHNLID=? and (WCMCHNLDOC.DOCID=?");
			sbSQL.append(" or (MODAL in(?,?) and ");

			if (bPublishedOnly)
			{
				arStatusesCanDoPub = new int[]{10};
				sbSQL.append("WCMCHNLDOC.DOCSTATUS = ?");
			}
			else
			{
				arStatusesCanDoPub = objFdPubStatusCacheMgr.findStatusesCanDoPub(WebSite.OBJ_TYPE, chnl.getSiteId());
				sbSQL.append("WCMCHNLDOC.DOCSTATUS in(?");
				for (int i = 1; i < arStatusesCanDoPub.length; i++)
				{
					sbSQL.append(",?");
				}
				sbSQL.append(")");
			}
			// Closes the status list, the MODAL group, the DOCID-or group and the outer CHNLID
			// group.
			sbSQL.append(")))"); // 注意括号

			if (!CMyString.isEmpty(sQueryCond))
			{
				sbSQL.append(" and (");
				sbSQL.append(sQueryCond);
				sbSQL.append(")");
			}
			if (!CMyString.isEmpty(sWhere))
			{
				sbSQL.append(" and (").append(sWhere).append(")");
			}
			if (bDocTableRef)
			{
				sbSQL.append(" and WCMCHNLDOC.DOCID=WCMDOCUMENT.DOCID");
			}
			sbSQL.append(" order by ");
			sbSQL.append(sOrderBy);

			int nPCur = 0;
			// With three publishable statuses the array holds 7 ints: channel id, doc id, 1, 3 and
			// the three statuses.
			int[] arParams = new int[4 + arStatusesCanDoPub.length];
			arParams[nPCur++] = chnl.getId();
			arParams[nPCur++] = doc.getId();
			arParams[nPCur++] = 1;
			arParams[nPCur++] = 3;
			System.arraycopy(arStatusesCanDoPub, 0, arParams, nPCur, arStatusesCanDoPub.length);

			Vector vDocIds;
			Connection connFind = null;
			PreparedStatement pstmFind = null;
			ResultSet rslFind = null;
			try
			{
				connFind = getDBManager().getConnection();
				pstmFind = connFind.prepareStatement(sbSQL.toString());
				if (LOG.isDebugEnabled())
				{
					LOG.debug("prenext docs sql: " + sbSQL);
					for (int i = 0, nLen = arParams.length; i < nLen; i++)
					{
						LOG.debug("param " + i + ": " + arParams[i]);
					}
				}
				for (int i = 0; i < arParams.length; i++)
				{
					pstmFind.setInt(i + 1, arParams[i]);
				}

				rslFind = pstmFind.executeQuery();
				// 给定docId在当前栏目sequence中的index，未找到status=-1
				int nFoundidx = -1;
				int nLeftCount = 0;
				// 默认能全部读完，最后添加结束标记
				boolean bEndless = true;
				boolean bCacheable = true;
				vDocIds = new Vector(3000);
				while (rslFind.next())
				{
					// Once the document is found, nLeftCount counts only rows after it, so at most
					// MAX_READ_COUNT further ids are kept and the list gets no end marker.
					if ((nFoundidx >= 0) && (nLeftCount >= MAX_READ_COUNT))
					{
						bEndless = false;
						break;
					}
					int nDocId = rslFind.getInt(1);
					nLeftCount++;

					if (nDocId == doc.getId())
					{
						// 给定文档之前有多少个元素
						nFoundidx = nLeftCount - 1;
						int nModal = rslFind.getInt(2), nStatus = rslFind.getInt(3);
						boolean bListed = false;
						for (int i = 0; i < arStatusesCanDoPub.length; i++)
						{
							bListed = bListed || (arStatusesCanDoPub[i] == nStatus);
						}
						// The list is marked cacheable only when the document would have matched
						// on MODAL and status, not on its id alone.
						bCacheable = bListed && (nModal == 1 || nModal == 3);
						// 未找到时不做这个
						nLeftCount = 0;
					}
					vDocIds.add(new Integer(nDocId));
				}

				// This exception is thrown inside the try, so the catch below wraps it again as a
				// code 40 WCMException.
				if (nFoundidx == -1)
				{
					StringBuffer sbErr = new StringBuffer();
					sbErr.append(I18NMessage.get(PreNextDocumentsImpl.class, "PreNextDocumentsImpl.label1", "系统故障，没有找到指定文档！SQL:"));
					sbErr.append(sbSQL);
					sbErr.append(I18NMessage.get(PreNextDocumentsImpl.class, "PreNextDocumentsImpl.label2", " 参数："));
					for (int i = 0; i < arParams.length; i++)
					{
						sbErr.append(arParams[i] + ",");
					}
					throw new WCMException(sbErr.toString());
				}
				// 集合结束标识
				if (bEndless)
				{
					// The 0 id acts as the end sentinel that both window walks and the right-side
					// checks test for.
					vDocIds.add(new Integer(0));
				}
				// The list is cached even when the window below turns out too short, unless the
				// current document matched by id only.
				if (bCacheable)
					m_hChannelDocIdsCache.put(makeCacheKey(chnl, sWhere), vDocIds);
				// Fields are nulled after closing so the finally block does not release them a
				// second time.
				rslFind.close();
				rslFind = null;
				pstmFind.close();
				pstmFind = null;
				getDBManager().freeConnection(connFind);
				connFind = null;

				int nDocCount = vDocIds.size();
				// 如果右边不足，且当前不在集合末尾，重新处理一遍
				if (((nDocCount - nFoundidx - 1 < nMaxCount) && (((Integer) vDocIds.get(nDocCount - 1)).intValue() != 0)))
				{
					// Here null goes back to the caller of getPreNextDocuments; since
					// MAX_READ_COUNT rows past the document were read, this happens only when
					// nMaxCount exceeds MAX_READ_COUNT.
					return null;
				}

				Documents preDocs = new Documents(null, nFoundidx, 1);
				// 处理往前的Begin
				int k = nFoundidx - 1, nFillCount = 0;
				// The walk runs backwards, so the nearest preceding id comes first: for
				// [5,8,9,12,0] with doc 9 and nMaxCount 2, preDocs is [8,5].
				while ((nFillCount < nMaxCount) && (k >= 0))
				{
					preDocs.addElement((Integer) vDocIds.get(k));
					nFillCount++;
					k--;
				}
				// 处理往前的End
				Documents nextDocs = new Documents(null, nMaxCount, 1);
				// 处理往后的Start
				k = nFoundidx + 1;
				nFillCount = 0;
				// The trailing 0 marker ends the walk when the window reaches the list end.
				while ((nFillCount < nMaxCount) && (k < nDocCount) && (((Integer) vDocIds.get(k)).intValue() != 0))
				{

					// In the same example nextDocs is [12], because the walk stops at the 0
					// marker.
					nextDocs.addElement((Integer) vDocIds.get(k));
					nFillCount++;
					k++;
				}
				// 处理往后的End

				return new Documents[]{preDocs, nextDocs};
			}
			catch (Exception e)
			{
				// Any failure, including the not-found case above, is reported with the SQL text
				// appended.
				throw new WCMException(40, I18NMessage.get(PreNextDocumentsImpl.class, "PreNextDocumentsImpl.label3", "读ID发生数据库异常:") + sbSQL, e);
			}
			finally
			{
				try
				{
					if (pstmFind != null)
					{
						pstmFind.close();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (connFind != null)
				getDBManager().freeConnection(connFind);
			}
		}
	}

	/**
	 * 粗略判断是否存在的逻辑，虽然有可能表名中包含关键字
	 */
	private boolean checkWcmDocExist(String sSQL)
	{
		// Case-insensitive substring test; null gives false.
		return (sSQL != null && sSQL.toUpperCase().indexOf("WCMDOCUMENT.") != -1);
	}

	/**
	 * The lists are cached per channel and condition: the channel key alone without a condition.
	 */
	private Object makeCacheKey(Channel chnl, String sWhere)
	{
		// Channel key "K" with condition "X=1" gives "K_X=1"; without a condition the key is "K"
		// alone.
		return CMyString.isEmpty(sWhere) ? chnl.getKey() : chnl.getKey() + "_" + sWhere;
	}

	private Documents[] getPreNextDocumentsFromCache(Channel chnl, Document doc, int nMaxCount, String sWhere)
	{
		Vector vDocIds = (Vector) m_hChannelDocIdsCache.get(makeCacheKey(chnl, sWhere));
		if (vDocIds == null)
		{
			return null;
		}

		// The position is found only if doc.getKey() equals one of the stored Integer ids;
		// otherwise null sends the caller to initCache.
		int nFoundidx = vDocIds.indexOf(doc.getKey());
		if (nFoundidx < 0)
		{
			return null;
		}

		int nDocCount = vDocIds.size();
		// 如果右边不足，且当前不在集合末尾，重新处理一遍
		if (((nDocCount - nFoundidx - 1 < nMaxCount) && (((Integer) vDocIds.get(nDocCount - 1)).intValue() != 0)))
		{
			// A truncated list that does not reach nMaxCount ids past the document yields null, so
			// initCache re-queries and replaces the entry.
			return null;
		}

		Documents preDocs = new Documents(null, nMaxCount, 1);
		// 处理往前的Begin
		int k = nFoundidx - 1, nFillCount = 0;
		while ((nFillCount < nMaxCount) && (k >= 0))
		{
			preDocs.addElement((Integer) vDocIds.get(k));
			nFillCount++;
			k--;
		}
		// 处理往前的End
		Documents nextDocs = new Documents(null, nMaxCount, 1);
		// 处理往后的Start
		k = nFoundidx + 1;
		nFillCount = 0;
		// The loop stops at the 0 marker even when fewer than nMaxCount ids follow.
		while ((nFillCount < nMaxCount) && (k < nDocCount) && (((Integer) vDocIds.get(k)).intValue() != 0))
		{

			nextDocs.addElement((Integer) vDocIds.get(k));
			nFillCount++;
			k++;
		}
		// 处理往后的End

		return new Documents[]{preDocs, nextDocs};
	}

	private DBManager getDBManager()
	{
		return DBManager.getDBManager();
	}
}
