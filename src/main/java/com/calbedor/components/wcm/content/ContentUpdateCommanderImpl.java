/*
 * Rewrites the stored file names and link addresses of documents and their backups during an
 * update run that doUpdate drives. File-type documents (DocType=40) and their backups get
 * DocFileName set from the first appendix that getAppendix finds. Link-type ones (DocType=30) get
 * DocLink rebuilt from Place or Content, but only when UPDATE_FROM_DB is false. Documents are
 * saved through Document.update(), while backups are written by a direct SQL UPDATE on WcmDocBak
 * over a pooled connection that freeResource gives back. Each step catches its own exceptions, so
 * one failing step does not stop the steps after it.
 */
package com.calbedor.components.wcm.content;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.DocBak;
import com.calbedor.components.wcm.content.persistent.DocBaks;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.update.IUpdateCommander;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class ContentUpdateCommanderImpl implements IUpdateCommander 
{
    private static Logger s_logger = Logger.getLogger(ContentUpdateCommanderImpl.class);
    /**
     * Reassigned by every getAppendix call, so it only holds the manager created by the latest
     * lookup.
     */
    private AppendixMgr m_oAppendixMgr = null;
	/**
	 * 为false时才更新链接型文章及其备份的链接地址
	 */
	public static boolean UPDATE_FROM_DB = true;
    
    /**
     * The file pair runs first, then the link pair if the flag allows; each step loads its own
     * data, so no state passes between them.
     */
    public void doUpdate() 
    {
		updateFileDocuments();
		updateFileDocBaks();
		if (!UPDATE_FROM_DB)
		{
			updateLinkDocuments();
			updateLinkDocBaks();
		}
    }

    /**
     * 更新链接型文章
     */
    private void updateLinkDocuments() 
    {
    	try
        {
    		// Documents are opened as the user named "admin", while the backup steps open theirs
    		// with a null user.
    		Documents oDocs = Documents.openWCMObjs(User.findByName("admin"), new WCMFilter("", "DocType=30", ""));
    		int nSize = oDocs.size();
    		for (int i=0;i<nSize;i++)
    		{
    			Document doc = (Document)oDocs.getAt(i);
    			if (doc==null) continue;
    			String sNewURL = null;
				try {
					String sOldURL = doc.getPlace();
					// An empty Place falls back to Content, and a document with neither is skipped
					// without any log line.
					if ((sOldURL == null) || (sOldURL.length() == 0))
					{
						sOldURL = doc.getContent();
					}
					if ((sOldURL==null) || (sOldURL.length()==0)) continue;
					sNewURL = sOldURL;
					// Keeps everything up to and including "/t" and drops from there through the
					// first "_" after it; e.g. "/a/t200k_9.htm" has nPos=2 and nPos2=8, giving
					// "/a/t" + "9.htm" = "/a/t9.htm". A match at index 0 or a missing "_" leaves
					// the URL unchanged, but it is still saved.
					int nPos = sOldURL.indexOf("/t200");
					if (nPos>0)
					{
						int nPos2 = sOldURL.indexOf("_", nPos);
						if (nPos2>0)
						{
							sNewURL = sOldURL.substring(0, nPos + 2) + sOldURL.substring(nPos2 + 1);
						}
					}
					doc.setProperty("DOCLINK",sNewURL);
					doc.update();
				} catch (Exception e) {
	    			s_logger.error(I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label1","更新 ") + doc + I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label2"," 链接发生异常"),e);
					continue;
				}
				s_logger.info(I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label3","成功更新[") + doc + I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label4","]的链接地址[") + sNewURL + I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label5","]存储！"));
    		}
    	}
    	catch (Exception e)
		{
			s_logger.error(I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label6","[updateFileDocuments]出现异常！"),e);
		}
    }
    
    /**
     * 更新文章备份的链接地址
     */
    private void updateLinkDocBaks()
    {
    	WCMFilter oFilter = new WCMFilter("", "DocType=30", "");
    	DocBaks oDocBaks = null;
    	Connection conn = null;
    	PreparedStatement ps = null;
    	String sUpdateSQL = "UPDATE WcmDocBak SET DocLink=? WHERE DocBakId=?";
    	try
    	{
    		// Backups are loaded before the connection is taken here; the finally block frees
    		// whatever was obtained either way.
    		oDocBaks = DocBaks.openWCMObjs(null,oFilter);
    		conn = DBManager.getDBManager().getConnection();
    		// One statement is prepared and reused for every backup, with both parameters rebound
    		// per row.
    		ps = conn.prepareStatement(sUpdateSQL);
    		int nSize = oDocBaks.size();
    		for (int i=0;i<nSize;i++)
    		{
    			DocBak docbak = (DocBak)oDocBaks.getAt(i);
    			if (docbak==null) continue;
    			String sNewURL = null;
    			String sOldURL = docbak.getPlace();
    			if (CMyString.isEmpty(sOldURL))
    			{
    				sOldURL = docbak.getContent();
    			}
    			if (CMyString.isEmpty(sOldURL)) continue;
    			sNewURL = sOldURL;
    			int nPos = sOldURL.indexOf("/t200");
    			if (nPos>0)
    			{
    				int nPos2 = sOldURL.indexOf("_", nPos);
    				if (nPos2>0)
    				{
    					sNewURL = sOldURL.substring(0, nPos + 2) + sOldURL.substring(nPos2 + 1);
    				}
    			}
				ps.setString(1, sNewURL);
				ps.setInt(2, docbak.getId());
				// This loop has no per-row catch, so an exception on any row goes to the outer
				// catch and the remaining backups are left as they were for that run.
				ps.execute();
    		}
    	}
    	catch (Exception e)
    	{
			s_logger.error(I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label7","[updateLinkDocBaks]出现异常！"),e);
    	}
    	finally
    	{
    		freeResource(conn,ps,oDocBaks);
    	}
    }
    
    /**
     * 释放资源
     */
    private void freeResource(Connection conn, PreparedStatement ps,DocBaks oDocBaks)
    {
		// Each argument is checked for null because the finally blocks call this even when opening
		// failed part way; a close error on the statement is swallowed so the connection is still
		// returned.
		if (ps!=null)
		{
			try
			{
				ps.close();
			}catch (Exception e){}
		}
		if (conn!=null)
		{
			DBManager.getDBManager().freeConnection(conn);
		}
		if (oDocBaks!=null)
		{
			oDocBaks.clear();
		}
    }

    /**
     * 更新文件型文章
     */
    private void updateFileDocuments() 
    {
    	try
        {
    		Documents oDocs = Documents.openWCMObjs(User.findByName("admin"), new WCMFilter("", "DocType=40", ""));
    		int nSize = oDocs.size();
    		for (int i=0;i<nSize;i++)
    		{
    			Document doc = (Document)oDocs.getAt(i);
    			if (doc==null) continue;
    			// getAppendix runs outside the per-document try, so a WCMException from it reaches
    			// the outer catch and ends the loop for all later documents.
    			Appendix oFile = getAppendix(doc,0);
					// A document without any appendix is logged and skipped; nothing is written
					// for it.
					if (oFile==null)
					{
						s_logger.error("[" + doc + I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label8","]的外部文件不存在!"));
						continue;
					}
    			try {
    				doc.setProperty("DOCFILENAME",oFile.getFile());
    				doc.update();
				} catch (Exception e) {
	    			s_logger.error(I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label1","更新 ") + doc + I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label9"," 外部文件发生异常"),e);
					continue;
				}
				s_logger.info(I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label3","成功更新[") + doc + I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label10","]的外部文件[") + oFile.getFile() + I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label5","]存储！"));
    		}
    	}
    	catch (Exception e)
		{
			s_logger.error(I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label6","[updateFileDocuments]出现异常！"),e);
		}
    }
   
    /**
     * 更新文件型文章备份
     */
    private void updateFileDocBaks() 
    {
    	WCMFilter oFilter = new WCMFilter("", "DocType=40", "");
    	DocBaks oDocBaks = null;
    	Connection conn = null;
    	PreparedStatement ps = null;
    	String sUpdateSQL = "UPDATE WcmDocBak SET DocFileName=? WHERE DocBakId=?";
    	try
    	{
    		// Connection and statement are taken before the backups are loaded, the reverse of
    		// updateLinkDocBaks; both orders are released by the same freeResource call.
    		conn = DBManager.getDBManager().getConnection();
    		ps = conn.prepareStatement(sUpdateSQL);
    		oDocBaks = DocBaks.openWCMObjs(null,oFilter);
    		int nSize = oDocBaks.size();
    		for (int i=0;i<nSize;i++)
    		{
    			DocBak docbak = (DocBak)oDocBaks.getAt(i);
    			if (docbak==null) continue;
    			Appendix oFile = getAppendix(docbak,0);
    			if (oFile==null)
    			{
    				s_logger.error("[" + docbak + I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label8","]的外部文件不存在!"));
    				continue;
    			}
    			// Per-row try: a failed UPDATE is logged and the next backup is still processed.
    			try {
					ps.setString(1, oFile.getFile());
					ps.setInt(2, docbak.getId());
					ps.execute();
				} catch (Exception e) {
	    			s_logger.error(I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label1","更新 ") + docbak + I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label9"," 外部文件发生异常"),e);
					continue;
				}
				s_logger.info(I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label3","成功更新[") + docbak + I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label10","]的外部文件[") + oFile.getFile() + I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label5","]存储！"));
    		}
    	}
    	catch (Exception e) 
    	{
			s_logger.error(I18NMessage.get(ContentUpdateCommanderImpl.class,"ContentUpdateCommanderImpl.label11","[updateFileDocBaks]出现异常！"),e);
		}
    	finally
    	{
    		freeResource(conn,ps,oDocBaks);
    	}
    }
    
    /**
     * Looks up the appendixes of oDoc for nPublishId and returns the first one, or null when there
     * are none; the manager is created anew through DreamFactory on each call and stored in
     * m_oAppendixMgr.
     */
    private Appendix getAppendix(Document oDoc,int nPublishId) throws WCMException
    {
    	m_oAppendixMgr= (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
    	Appendixes oAppendixes =  m_oAppendixMgr.getAppendixes(oDoc,nPublishId);
    	if (oAppendixes.isEmpty()) return null;
    	return (Appendix)oAppendixes.getAt(0);
    }
}
