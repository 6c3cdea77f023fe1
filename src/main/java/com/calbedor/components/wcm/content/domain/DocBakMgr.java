package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.DocBak;
import com.calbedor.components.wcm.content.persistent.DocBaks;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.NullValue;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.database.TableInfo;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Manages document backups: finding, creating, deleting and restoring DocBak rows keyed by DocId
 * and DocVersion.
 */
public class DocBakMgr {
	private static Logger m_oLogger				=		Logger.getLogger(DocBakMgr.class.getName());
	/**
	 * 查询 文档备份集合
	 * @param document	文档
	 * @return 文档备份集合
	 * @throws WCMException
	 */
	public DocBaks findDocBaks(Document document) throws WCMException{
		return findDocBaks(document, null);
	}
	/**
	 * 按过滤条件查询 文档备份集合
	 * @param document	文档
	 * @param filter	附加的过滤条件
	 * @return 文档备份集合
	 * @throws WCMException
	 */
	public DocBaks findDocBaks(Document document, WCMFilter filter) throws WCMException{
		if (document == null){
			throw new WCMException(20, I18NMessage.get(DocBakMgr.class,"DocBakMgr.label1", "当前文档为空,无法取得其备份"));
		}
		// Results are limited to this document and ordered by DOCVERSION; any caller filter is
		// merged on top of this.
		String filterStr = "DocId=" + document.getDocId();
		WCMFilter wcmFilter = new WCMFilter("", filterStr, "DOCVERSION");
		wcmFilter.mergeWith(filter);
		try {
			return DocBaks.openWCMObjs(getLoginUser(), wcmFilter);
		} catch (Exception e) {
			m_oLogger.debug(e.getMessage());
			throw new WCMException(1100, I18NMessage.get(DocBakMgr.class,"DocBakMgr.label2", "打开文档备份集合失败!"), e);
		}
	}
	
	/**
	 *	查询指定的文档备份
	 * @param document	文档
	 * @param version	版本号
	 * @return DocBak	文档备份
	 * @throws WCMException
	 */
	public DocBak getDocBak(Document document, int version) throws WCMException{
		//根据某个版本号查询文档备份
		DocBaks docBaks = findDocBaks(document, new WCMFilter("", "DocVersion=" + version, ""));
		// Returns null when no backup has that version; with duplicates only the first row is
		// used.
		return (docBaks != null && !docBaks.isEmpty()) ? (DocBak)docBaks.getAt(0) : null;
	}
	
	/**
	 * 备份指定的文档
	 * @param document	文档
	 * @return DocBak 	文档备份
	 * @throws WCMException
	 */
	public synchronized DocBak bakupDocument(Document document) throws WCMException{
		if (document == null || !document.isValidInstance()){
			throw new WCMException(10, I18NMessage.get(DocBakMgr.class,"DocBakMgr.label3", "当前文档无效,无法备份该文档!"));
		}
		//文档备份版本号 是 当前的版本号+1
		int newDocVersion = getNewDocVersion(document);
		//根据目标版本号 查询出 已有的备份数据
		DocBak docBak = getDocBak(document,newDocVersion);
		// A backup already stored under the target version is removed first, so each version
		// number holds one backup per document.
		if(docBak != null){
			deleteDocBak(docBak);
		}
		//保存 文档备份
		//取得当前文档信息，作为备份记录
		docBak = saveDocBak(document);
		// An edited, already saved document in memory gets the new version directly so its pending
		// save carries it; otherwise the stored row is reloaded and updated on its own.
		if(!document.isAddMode() && document.isModified()){
			//由于文档备份后会发生字段变化 ，需要将变化后的内容 在当前文档对象中同步更新
			document.setVersion(newDocVersion);
		}else{
			Document tempDocument = Document.findById(document.getId());
			if(tempDocument != null){
				tempDocument.setVersion(newDocVersion);
				tempDocument.update();
			}
		}
		
		return docBak;
	}

	/**
	 * 新文档备份版本 是 当前的版本号+1<br>达到59时改用最早备份的版本号
	 * @param document
	 * @return
	 * @throws WCMException
	 */
	private int getNewDocVersion(Document document) throws WCMException{
		// Versions run from current+1; at 59 or above numbering wraps to the oldest backup's slot,
		// e.g. current 58 gives 59, which reuses the earliest BakTime version.
		int newDocVersion = document.getVersion() + 1;
		// 如果当前文档新版本号达到 备份上限，循环覆盖 最早的备份
		if (newDocVersion >= 59){
			// Orders by BakTime ascending and fetches one row, so only the oldest backup comes
			// back.
			WCMFilter filter = new WCMFilter("", "", "BakTime", "DocId,DocVersion", 1);
			DocBaks baks = findDocBaks(document, filter);
			if (baks.isEmpty()){
				// With no existing backup to reuse, numbering restarts at 0.
				newDocVersion = 0;
			}else{
				DocBak docbak = (DocBak)baks.getAt(0);
				if (docbak == null){
					newDocVersion = 0;
				}else{
					newDocVersion = docbak.getVersion();
					// The oldest backup is deleted here; bakupDocument then also deletes any
					// backup it finds under this version before saving.
					deleteDocBak(docbak);
				}
			}
		}
		return newDocVersion;
	}

	/**
	 * 删除文档备份
	 * @param docBak	备份
	 * @throws WCMException
	 */
	public void deleteDocBak(DocBak docBak) throws WCMException{
		if (docBak == null){
			throw new WCMException(10, I18NMessage.get(DocBakMgr.class,"DocBakMgr.label4", "文档备份为空，无法删除！"));
		}
		docBak.delete(getLoginUser());
	}
	
	/**
	 * 保存文档信息到 文档备份表
	 * @param document	当前发布的文档
	 * @return	DocBak	文档备份
	 * @throws WCMException
	 */
	private DocBak saveDocBak(Document document) throws WCMException{
		//查询 转换成的文档备份对象
		User user = getLoginUser();
		DocBak docBak = new DocBak();
		docBak.canEdit(user);
		//从当前文档 取出所有属性值， 设置到 文档备份中，供操作
		docBak.setProperties(document.getAllProperty());
		//	补充属性
		docBak.removeProperty("DOCFROMVERSION");
		docBak.setBakUser(user);
		//插入文档备份
		docBak.insert(user);
		return docBak;
	}
	/**
	 * 从文档备份恢复文档信息
	 * @param docVersion		文档备份内容 
	 * @param document 			当前文档 内容
	 * @return 	返回恢复后的文档信息（并保存）
	 * @throws WCMException
	 */
	public Document recoverDocument(DocBak docVersion, Document document) throws WCMException{
		if (document == null || !document.isValidInstance()){
			throw new WCMException(10, I18NMessage.get(DocBakMgr.class,"DocBakMgr.label5", "当前文档无效,无法恢复"));
		}
		// The backup must belong to this document; restoring from another document's backup is
		// refused.
		if (docVersion == null || !docVersion.isValidInstance() || docVersion.getDocId() != document.getId()){
			throw new WCMException(10, I18NMessage.get(DocBakMgr.class,"DocBakMgr.label6", "指定文档备份对象无效"));
		}
		if(!document.canEdit(getLoginUser())){
			throw new WCMException(1013, I18NMessage.get(DocBakMgr.class,"DocBakMgr.label7", "锁定对象失败,当前文档可能已被其他用户锁定!"));
		}
		try {
			// The channel is kept aside because restoring the backup's properties could overwrite
			// it; it is set back after the copy.
			int channelId = document.getChannelId(); //备份当前文档 channel_id
			//	从 备份信息中恢复文档数据信息
			document = recoverDataFromBak(docVersion, document);
			//	重置当前文档 来自版本信息
			document.setFromVersion(docVersion.getVersion());
			//	重置当前文档 channel 信息	
			document.setChannel(channelId);
		} catch (Exception e) {
			//发生异常 解除锁定
			document.unlock();
			throw new WCMException(1100, I18NMessage.get(DocBakMgr.class,"DocBakMgr.label8", "从备份中恢复数据失败"), e);
		}
		
		//保存 更新后的文档信息
		return ((DocumentMgr)DreamFactory.createObjectById("DocumentMgr")).save(document);
	}
	/**
	 * 从文档备份数据 恢复文档数据库数值
	 * @param docBak 文档备份
	 * @param documentObj 文档
	 * @return
	 * @throws WCMException
	 */
	@SuppressWarnings("unchecked")
	private Document recoverDataFromBak(DocBak docBak,Document documentObj) throws WCMException {
		//文档备份 复制一份新对象，随后改动 避免修改旧版本备份
		DocBak _docBakToModify = (DocBak)docBak.cloneToNewWCMObj();
		DBManager dbMgr = DBManager.getDBManager();
		// 该数据库类型下，将备份中缺少的文档表字段补为空值
		if( dbMgr.getDBTypeAsInt() == 1){
			//备份对象属性中包含 的字段信息
			Hashtable<String,Object> documentHashtable = _docBakToModify.getAllProperty();
			TableInfo tableInfo = dbMgr.getTableInfo("WCMDOCUMENT");
			//获取表 字段 名称Enumerator
			Enumeration<String> enumeration = tableInfo.getFieldNames();
			String sFiledName = null ;
			while (enumeration.hasMoreElements()) {
				sFiledName = enumeration.nextElement();
				if("DOCID".equals(sFiledName) || "CRTIME".equals(sFiledName))
					continue;
		        //	备份 对象属性 中不包含此字段
		        if( !documentHashtable.containsKey(sFiledName)){
		        	//	设置为空
		        	documentHashtable.put(sFiledName,new NullValue(tableInfo.getFieldInfo(sFiledName).getDataType().getType()));
		        }
		    }
		}
		//	document bak 独有 属性信息，为避免冲突  所有删除
		_docBakToModify.removeProperty("BAKTIME");
		_docBakToModify.removeProperty("BAKUSER");
		_docBakToModify.removeProperty("DOCVERSION");
		_docBakToModify.removeProperty("DOCSTATUS");
		documentObj.setNewProperties(_docBakToModify.getAllProperty());
		return documentObj;
	}
	
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

}
