/*
 * Keeps numbered backups of documents and restores documents from them. Reads select backups by
 * document id, ordered by version. bakupDocument first picks a version number with
 * getNewDocVersion. Once the next number would reach 59, that method reuses and deletes the oldest
 * backup's number. bakupDocument then removes any backup already holding that number and inserts a
 * copy of the document's properties. recoverDocument locks the document, overlays the filtered
 * properties of a backup, and saves it through DocumentMgr. Every database call runs as the user
 * returned by ContextHelper.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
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

public class DocBakMgr
{

    /**
     * Written to only when opening a backup set fails, at debug level.
     */
    private static Logger m_oLogger = Logger.getLogger(DocBakMgr.class.getName());

    public DocBakMgr()
    {
    }

    /**
     * 获取指定文档的备份集合，按版本号排序
     * 
     * @param document
     *            目标文档
     * @return DocBaks 文档备份集合
     * @exception WCMException
     */
    public DocBaks findDocBaks(Document document) throws WCMException
    {
        // Passes a null extra filter, so the result is every backup of the document, ordered by
        // DOCVERSION.
        return findDocBaks(document, null);
    }

    /**
     * 获取指定文档的备份集合，按版本号排序
     * 
     * @param document
     *            目标文档
     * @param otherFilter
     *            附加的查询条件(如where,orderby等)
     * @return DocBaks 文档备份集合
     * @exception WCMException
     */
    public DocBaks findDocBaks(Document document, WCMFilter otherFilter) throws WCMException
    {
        if (document == null)
        {
            // A null document fails with code 20 before any query is built.
            throw new WCMException(20, I18NMessage.get(DocBakMgr.class, "DocBakMgr.label1", "当前文档为空,无法取得其备份"));
        }
        // The base condition limits rows to this document's backups, and DOCVERSION is the default
        // order.
        String sWhere = "DocId=" + document.getDocId();
        WCMFilter filter = new WCMFilter("", sWhere, "DOCVERSION");
        // Adds the caller's conditions, such as getDocBak's DocVersion test, to the DocId
        // condition. The one-argument overload passes null here.
        filter.mergeWith(otherFilter);
        try
        {
            DocBaks bak = DocBaks.openWCMObjs(getLoginUser(), filter);
            return bak;
        }
        catch (Exception e)
        {
            m_oLogger.debug(e.getMessage());
           
            // Any failure while opening, checked or unchecked, is logged and rethrown as code 1100
            // with the cause kept.
            throw new WCMException(1100, I18NMessage.get(DocBakMgr.class, "DocBakMgr.label2", "打开文档备份集合失败!"),e);
        }
    }

    /**
     * 获取指定文档指定版本的备份
     * 
     * @param document
     *            当前文档
     * @param docVersion
     *            备份版本号
     * @return DocBak 文档备份对象
     * @exception WCMException
     *                当Document为空，知识库的错误等
     */

    public DocBak getDocBak(Document document, int docVersion) throws WCMException
    {
    	// Example: docVersion 5 gives the condition DocId=<id> together with DocVersion=5.
    	DocBaks bak = findDocBaks(document, new WCMFilter("", "DocVersion="
    			+ docVersion, ""));
    	if (bak != null && !bak.isEmpty())
    	{

    		// Only the first matching row is returned. When no backup has that version, the result
    		// is null.
    		return (DocBak) bak.getAt(0);
    	}
    	return null;
    }

    /**
     * 备份当前文档，备份文档版本号存入WCMDocument表，且保存文档的附件。
     * 
     * @param document
     *            当前文档
     * @exception WCMException
     *                当Document为空，知识库的错误等
     */
    public synchronized DocBak bakupDocument(Document document) throws WCMException
    {
        // A null or invalid document fails with code 10 before any version number is used.
        if (document == null || !document.isValidInstance())
        {
            throw new WCMException(10, I18NMessage.get(DocBakMgr.class, "DocBakMgr.label3", "当前文档无效,无法备份该文档!"));
        }
        // 获取重用的文档版本号
        int newDocVersion = getNewDocVersion(document);
        // 基于获取的新文档版本号对象删除已存在的对应备份记录，避免备份失败
        DocBak oldDocBak = getDocBak(document, newDocVersion);
        // The chosen number can already belong to an existing backup, for example after the
        // counter wraps to 0. That row is deleted so the new backup can take the number.
        if (oldDocBak != null)
        {
            deleteDocBak(oldDocBak);
        }
        // The backup is taken before setVersion below, so its properties are the document's state
        // before the version change.
        DocBak docBak = saveDocBak(document);
        // 选择是否将版本号存入WCMDocument表
        if (document.isAddMode() || !document.isModified())
        {
            document.setVersion(newDocVersion);
            AppendixMgr appendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
            Appendixes appendixes = appendixMgr.getAppendixes(document, -1);
            for (int i = 0; i < appendixes.size(); i++)
                appendixMgr.saveAppendix(document, (Appendix) appendixes.getAt(i));

            String[] sqls = { "update WCMDOCUMENT SET DOCVERSION=? where DocId=?" };
            // Parameters bind in order, first to DOCVERSION and then to DocId.
            int[] params = { newDocVersion, document.getId() };
            DBManager dbManager = DBManager.getDBManager();
            dbManager.sqlExecuteUpdate(sqls, params);
        }
        else
        { // 非新建且有改动时
            document.setVersion(newDocVersion);
        }
        return docBak;
    }

    /**
     * 获取重用的文档版本号,获取新文档版本号时先将自增号加1 若新的版本号大于容纳备份文档的容量，则基于文档备份时间，删除最老的备份记录 并返回最老备份记录的版本号
     * 
     * @param document
     *            当前文档
     * @return int 重用的文档版本号
     * @exception WCMException
     *                当Document为空，知识库的错误等
     */
    private int getNewDocVersion(Document document) throws WCMException
    {
        // Example: version 57 gives 58, which is used directly. Version 58 gives 59, which
        // triggers reuse of the oldest backup's number. When the document has no backups, the
        // number wraps to 0.
        int iNewVersion = document.getVersion() + 1;
        if (iNewVersion >= 59)
        { // 达到备份上限，获取最老的备份记录
            // The query is merged with the DocId condition and ordered by BakTime, so the first
            // row is the earliest backup.
            DocBaks dbs = findDocBaks(document, new WCMFilter("", "", "BakTime","DocId,DocVersion",1));
            // 若没有备份记录则允许的最大备份版本
            if (dbs.isEmpty())
                iNewVersion = 0;
            else
            {
                DocBak oldestDocBak = (DocBak) dbs.getAt(0);
                // 不应该为空的
                if (oldestDocBak == null)
                {
                    iNewVersion = 0;
                }
                else
                { // 重用最老备份的版本号并删除该备份记录
                    iNewVersion = oldestDocBak.getVersion();
                    // The oldest backup is deleted here. bakupDocument then looks up the reused
                    // number again and deletes any row that still holds it.
                    this.deleteDocBak(oldestDocBak);
                }
            }
        }
        return iNewVersion;
    }

    /**
     * 直接删除版本(不用置最后修订用户)
     *
     * @param docBak 文档备份对象
     * @exception WCMException 如果删除的时候有问题，将抛出该异常
     */
    public void deleteDocBak(DocBak docBak) throws WCMException{
        // Deletes immediately as the login user and does not set a last-modifying user. A null
        // backup fails with code 10.
        if (docBak == null){
            throw new WCMException(10,I18NMessage.get(DocBakMgr.class,"DocBakMgr.label4","文档备份为空，无法删除！"));
         }
        docBak.delete(getLoginUser());

    }


    /**
     * 将指定的文档备份,并记录备份人
     * @param document 目标文档
     * @exception WCMException 存储备份数据过程中出现异常状况
     */
    private DocBak saveDocBak(Document document) throws WCMException
    {
        User user = getLoginUser();
        DocBak docBak = new DocBak();
        // Builds a fresh backup from the full property table, including private properties, minus
        // DOCFROMVERSION.
        docBak.canEdit(user);
        // 拷贝文档数据至备份文档，且包含私有属性
        docBak.setProperties(document.getAllProperty());
        // 不能包含DOCFROMVERSION属性
        docBak.removeProperty("DOCFROMVERSION");
        // Records the backing-up user, then inserts the backup as that same user.
        docBak.setBakUser(user);
        // 保存备份
        docBak.insert(user);
        return docBak;
    }

    /**
     * 从当前文档的某次修订恢复当前文档,一般情况下不会调用此方法，特殊情况适用(如将数据从一个库导入另一个库)
     * 
     * @param docBak 备份文档对象
     * @param document 目标文档，即请求恢复的文档
     * @exception WCMException 从备份记录恢复数据过程中出现异常状况
     */
    public Document recoverDocument(DocBak docBak, Document document) throws WCMException
    {
        // The document must be valid, and the backup must be valid and carry this document's id.
        // Either failure gives code 10.
        if (document == null || !document.isValidInstance())
        {
            throw new WCMException(10,I18NMessage.get(DocBakMgr.class,"DocBakMgr.label5","当前文档无效,无法恢复"));
        }
        if (docBak == null || !docBak.isValidInstance() || docBak.getDocId() != document.getId())
        {
            throw new WCMException(10,I18NMessage.get(DocBakMgr.class,"DocBakMgr.label6","指定文档备份对象无效"));
        }
        // 试图锁定原文档,锁失败提供提示并退出
        if (!document.canEdit(getLoginUser()))
        {
            // canEdit is the lock attempt. When it fails, code 1013 is thrown and nothing is
            // changed.
            throw new WCMException(1013, I18NMessage.get(DocBakMgr.class, "DocBakMgr.label7", "锁定对象失败,当前文档可能已被其他用户锁定!"));
        }
        try
        {
            // 从备份中恢复数据
            int sourceDocChannelId = document.getChannelId();
            // The channel id is read before the overlay, which may carry the channel stored in the
            // backup. It is set back afterwards so the document stays in its current channel.
            document = recoverDataFromBak(docBak, document);
            // Records which backup version the restored data came from.
            document.setFromVersion(docBak.getVersion());
            // 恢复CHANNELID
            document.setChannel(sourceDocChannelId);
        }
        catch (Exception e)
        {
            // 无论是何原因导致恢复失败,都需要释放已锁定的文档
            document.unlock();
            // The lock taken above is released before the failure is rethrown as code 1100.
            throw new WCMException(1100,I18NMessage.get(DocBakMgr.class,"DocBakMgr.label8","从备份中恢复数据失败"), e);
        }
        // The restored document is persisted through DocumentMgr, and that call's result is
        // returned.
        DocumentMgr docMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
        return docMgr.save(document);
    }

    /**
     * 从当前文档的某次备份恢复当前文档数据项(包括私有属性)
     * @param bakDocument 原文档备份
     * @param document 目标文档(恢复修改后的文档)
     * @exception WCMException 数据恢复过程中出现异常情况
     */
    private Document recoverDataFromBak(DocBak bakDocument, Document document) throws WCMException
    {
        // Properties are added and removed on the object from cloneToNewWCMObj rather than on
        // bakDocument.
        DocBak backup = (DocBak) bakDocument.cloneToNewWCMObj();
        DBManager dbManager = DBManager.getDBManager();
        // 数据库类型为1时，为备份中缺少的字段补空值
        if (dbManager.getDBTypeAsInt() == 1)
        {

            // Only for database type 1: each WCMDOCUMENT column missing from the backup gets a
            // NullValue of that column's data type. The restored property set then names every
            // column.
            Hashtable addiProperties = backup.getAllProperty();
            TableInfo tableInfo = dbManager.getTableInfo("WCMDOCUMENT");
            Enumeration Attrib = tableInfo.getFieldNames();
            while (Attrib.hasMoreElements())
            {
                String key = (String) Attrib.nextElement();
                // 如果是DOCID和CRTIME，则不拷贝
                if ("DOCID".equals(key) || "CRTIME".equals(key))
                {
                    // DOCID and CRTIME are never padded, so the document keeps its own identity
                    // and creation time.
                    continue;
                }
                if (!addiProperties.containsKey(key))
                {
                    // 如果备份中没有该值，则赋对应类型的空值
                    addiProperties.put(key, new NullValue(tableInfo.getFieldInfo(key).getDataType().getType()));
                }
            }
        }
        // 不恢复数据
        backup.removeProperty("BAKTIME");
        // Backup metadata, version and status are stripped, so the document keeps its current
        // version and status.
        backup.removeProperty("BAKUSER");
        backup.removeProperty("DOCVERSION");
        backup.removeProperty("DOCSTATUS");
        // Only the remaining backup properties are applied to the document.
        document.setNewProperties(backup.getAllProperty());
        return document;
    }

    /**
     * 获取当前操作用户.
     * 
     * @return User
     */
    private User getLoginUser()
    {
        // Supplies the acting user for every query, insert, delete and lock in this class.
        return ContextHelper.getLoginUser();
    }
}
