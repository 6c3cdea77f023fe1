/*
 * Caches, per folder and filter, the id lists of documents found for publishing, so later lookups
 * with the same where and order clauses skip the query. get checks the cache without a lock, then
 * re-checks under a lock on this object. On a miss it queries the channel and stores the id list
 * with the caller filter's row limit. Each hit wraps the cached ids in a new Documents set
 * configured with the caller's filter. Two tables keyed by the same string hold the row limit and
 * the id list.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.DocumentsGetHelper;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 文档列表缓冲
 * 实现思路：
 * 1.以栏目的类型和ID，以及Filter的Where子句和order子句作为key，缓冲文档的ID列表；
 * 2.从缓冲中取值时创建一个新的文档集合，用缓冲的ID列表和传入的Filter设置此新集合，
 * 再返回此新集合给get()的调用程序。
 */
public class PublishTaskDocumentsCacheMgr implements IPublishTaskDocumentsCacheMgr {
	private static Logger logger = Logger.getLogger(PublishTaskDocumentsCacheMgr.class);

	/**
	 * Row limit the id list was cached for, under the same key as m_hDocumentsIdListCache; a
	 * stored 0 lets the entry serve any request.
	 */
	private Hashtable m_hDocumentsNumCache = null;
	private Hashtable m_hDocumentsIdListCache = null;

	
	public PublishTaskDocumentsCacheMgr() {
		m_hDocumentsNumCache = new Hashtable(100);
		m_hDocumentsIdListCache = new Hashtable(100);
	}//endf
	
	/**
	 * 从缓冲中取出对象，缓冲中的对象有可能不具有正确的分页信息，需要进行分页设置！！！
	 * @return 需要底层程序再次进行分页
	 */
	public Documents get(IPublishFolder _folder, WCMFilter _filter) throws WCMException{
		String sKey = makeKey(_folder, _filter);
		
		//1.首先查看是否已经有缓冲，如果有则获取缓冲后直接返回(此处不作同步处理)
		boolean bCahced = isCached(sKey, _filter);
		if(bCahced) {
			return getDocumentsFromCache(_filter, sKey);
		}//endif
		
		//2.没有缓冲或没有缓冲所需要的最大数据量，则使用同步方式重新缓冲
		synchronized(this) {
			//2.1.再次检查，防止多个线程重复缓冲
			bCahced = isCached(sKey, _filter);
			if(bCahced) {
				return getDocumentsFromCache(_filter, sKey); 
			}//endif
			
			//2.2.执行查询，并且进行缓冲后返回
			Channel channel =	(Channel)_folder.getSubstance();

			//只查询指定状态的文档，最大记录数取自模板解析配置
			WCMFilter filter = new WCMFilter("", "WCMChnlDoc.DocStatus=?", "");
			// The query always requires DocStatus 10 and is capped by the template parse config;
			// mergeWith then adds the caller's filter.
			filter.setMaxRowNumber(PublishServerConfigMapper.getTemplateParseConfig().getWcmOutlineContentsMaxNum());
			filter.addSearchValues(10);
			filter.mergeWith(_filter);

			Documents docs = null;

			if (Document.DOCUMENTS_GET_OPTIMIZE) {
				docs = DocumentsGetHelper.getDocuments(channel, filter);
			} else {
				DocumentMgr mgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
				docs = mgr.getDocuments(channel, filter);
			}

			// The stored limit is the caller's filter maximum, not the merged filter's.
			put(sKey, _filter, docs);
			docs.m_bNotClearIdList = true;
			return docs;
		}//endsync		
	}//endf
	
	private Documents getDocumentsFromCache(WCMFilter _filter, String sKey) {
		Documents documents = new Documents(null);
		// Each hit gets a fresh Documents built on the cached id list and the caller's filter, so
		// callers never share one set object.
		documents.setIdList((Vector)m_hDocumentsIdListCache.get(sKey), _filter, true);
		return documents;		
	}
	
	/**
	 * 将当前的idList对象放入缓冲中
	 * @param _oDocuments 必须为未定位到任何第一记录或记录数据的最初Documents对象，
	 * 否则如果为已定位的对象可能饱含之前的缓冲的对象，将会容易出问题
	 */
	public void put(
			IPublishFolder _folder, WCMFilter _filter, 	Documents _oDocuments){
		String sKey = makeKey(_folder, _filter);
		
		// An entry that already covers this filter's row limit is kept as it is.
		boolean bCahced = isCached(sKey, _filter);
		if(bCahced) {
			return;
		}//endif
		
		put(sKey, _filter, _oDocuments);
	}//endf
	
	/**
	 * 将当前的idList对象放入缓冲中
	 * @param _oDocuments 必须为未定位到任何第一记录或记录数据的最初Documents对象，
	 * 否则如果为已定位的对象可能饱含之前的缓冲的对象，将会容易出问题
	 */
	private void put(
			String _sKey, WCMFilter _filter, Documents _oDocuments) {
		Vector vIdList = _oDocuments.getIdList();
		// Hashtable rejects null values, so a null id list here throws NullPointerException.
		m_hDocumentsNumCache.put(_sKey, new Integer(_filter.getMaxRowNumber()));
		m_hDocumentsIdListCache.put(_sKey, vIdList);
	}
	
	private boolean isCached(String _sKey, WCMFilter _filter) {
		//是否已经缓冲过且缓冲的最大记录数量大于等于查询的最大记录数量
		Integer iNum = (Integer)m_hDocumentsNumCache.get(_sKey);
		int nNum = -1;
		if(iNum != null) {
			nNum = iNum.intValue();
		}//endif
		// Example: cached 50 with request 20 hits; request 0 misses unless 0 was cached; an
		// uncached key gives -1, which never hits.
		return (nNum==0) || ((_filter.getMaxRowNumber()>0) && (nNum>=_filter.getMaxRowNumber()));//缓冲的Max数为0或>=查询的Max数才能使用缓冲
	}
	
	/**
	 * 生成Key，生成的方法很简单，就是将IPublishFolder对象的信息与
	 * Filter的Where与order子句合在一起
	 */
	private String makeKey(IPublishFolder _folder, WCMFilter _filter) {
		// Example: folder type 1, id 5, where " docstatus=10 ", order "docid desc" gives
		// "^1.5^DOCSTATUS=10^DOCID DESC"; trimming and upper-casing make clauses that differ only
		// in case or outer spaces share an entry.
		StringBuffer sbKey = new StringBuffer(100);
		sbKey.append("^");
		sbKey.append(_folder.getType());
		sbKey.append(".");
		sbKey.append(_folder.getId());
		sbKey.append("^");
		String sWhere = _filter.getWhere();
		if(sWhere != null) {
			sbKey.append(sWhere.trim().toUpperCase());
		}//endif
		sbKey.append("^");
		String sOrder = _filter.getOrder();
		if(sOrder != null) {
			sbKey.append(sOrder.trim().toUpperCase());
		}//endif
		return sbKey.toString();		
	}
	
	
    
    /**
     * Prints the vector's content-based hash before and after adding an element, then shows that
     * clearing a clone leaves the original at [1, 2, 3].
     */
    public static void main(String[] args) {
		Vector vId = new Vector(3);
		vId.add("1");
		vId.add("2");
		System.out.println(vId.hashCode());
		vId.add("3");
		System.out.println(vId.hashCode());
		Hashtable hValue = new Hashtable();
		hValue.put("1", vId);
		System.out.println(vId);
		((Vector)vId.clone()).clear();
		System.out.println(vId);		
	}

	
}//endc
