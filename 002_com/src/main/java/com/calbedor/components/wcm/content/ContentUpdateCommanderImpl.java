/*
 * Fills in stored file names and link addresses for content documents and their backup copies.
 * doUpdate first sets DOCFILENAME on every type-40 document and backup from its first type-0
 * appendix. Only when UPDATE_FROM_DB is false does it then recompute DOCLINK for type-30 documents
 * and backups. Documents are changed through setProperty and update, while backups are changed by
 * direct UPDATE statements on WcmDocBak over a pooled connection that freeResource hands back.
 * Each pass catches and logs its own exceptions, so a failing pass does not stop the ones after
 * it.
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
	 * Replaced on every getAppendix call, so it only ever holds the manager created by the latest
	 * call.
	 */
	private AppendixMgr m_oAppendixMgr = null;
	/**
	 * Public and mutable: while it stays true, doUpdate runs only the two file-name passes and
	 * skips both DOCLINK passes.
	 */
	public static boolean UPDATE_FROM_DB = true;
	public ContentUpdateCommanderImpl()
	{
	}

	@Override
	public void doUpdate()
	{
		this.updateFileDocuments();
		this.updateFileDocBaks();
		if( !UPDATE_FROM_DB )
		{
			this.updateLinkDocuments();
			this.updateLinkDocBaks();
		}
	}

	private void updateLinkDocuments()
	{
		try
		{
			Document document = null;

			// Documents are opened as the user named "admin", whereas the backup passes open their
			// lists with a null user.
			User admin = User.findByName("admin");

			String sWhere = "DocType=30";

			WCMFilter filter = new WCMFilter("", sWhere, "");

			Documents documents = Documents.openWCMObjs( admin, filter);

			int nSize = documents.size();

			// 同步原文信息列表
			for( int i=0; i<nSize; i++ )
			{
				document = (Document)documents.getAt(i);

				if( document == null )
					continue;

				String sLinkURL = null;

				// The try wraps a single document, so a failed update is logged and the loop
				// carries on with the next one.
				try
				{
					// The place field is preferred and content is the fallback; a document with
					// neither is skipped without any log entry.
					sLinkURL = document.getPlace();

					if( sLinkURL == null || sLinkURL.length() == 0 )
						sLinkURL = document.getContent();

					if( sLinkURL == null || sLinkURL.length() == 0 )
						continue;

					// Removes the text between "/t" and the first underscore after it, e.g.
					// "a/t2001x_9.htm" has nPos 1 and nEndPos 8, giving "a/t" + "9.htm" =
					// "a/t9.htm".
					int nPos = sLinkURL.indexOf("/t200");

					// A match at index 0 or a missing underscore leaves the URL as it is, and that
					// unchanged value is still written back.
					if( nPos > 0 )
					{
						int nEndPos = sLinkURL.indexOf("_", nPos);
						if( nEndPos > 0 )
							sLinkURL = sLinkURL.substring(0, nPos+2) + sLinkURL.substring(nEndPos+1);
					}

					document.setProperty("DOCLINK", sLinkURL);
					document.update();
				}
				catch(Exception ex)
				{
					s_logger.error( I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label1","更新 ")+ document + I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label2"," 链接发生异常"), ex);

					continue;
				}

				// Reached only after update succeeds, because the catch above always continues.
				s_logger.info(I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label3","成功更新[")+document+I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label4","]的链接地址[")+sLinkURL+I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label5","]存储！"));
			}

		}
		catch(Exception ex)
		{
			s_logger.error(I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label6","[updateFileDocuments]出现异常！"), ex);
		}
	}
	/**
	 * 更新DOCLINK字段, 直接操作数据库
	 */
	private void updateLinkDocBaks(){
		// Selects the same type-30 records as updateLinkDocuments, but from the backup list.
		WCMFilter filter = new WCMFilter("", "DocType=30", "");
		DocBaks docbaks = null;
		Connection conn = null;
		PreparedStatement preparedStatement = null;
		String sql = "UPDATE WcmDocBak SET DocLink=? WHERE DocBakId=?";
		try
		{
			docbaks = DocBaks.openWCMObjs( null, filter ) ;
			conn = DBManager.getDBManager().getConnection() ;
			// One prepared statement is reused for every row, with only its two parameters rebound
			// each time.
			preparedStatement = conn.prepareStatement( sql ) ;
			// Unlike updateFileDocBaks, there is no per-row catch, so one failing execute ends the
			// pass for all remaining backups.
			for (int i = 0; i < docbaks.size(); i++)
			{
				DocBak docbak = (DocBak) docbaks.getAt(i) ;
				if (docbak == null)
					continue;
				String sLinkURL = null ;
				sLinkURL = docbak.getPlace();
				if( CMyString.isEmpty(sLinkURL) )
					sLinkURL = docbak.getContent();
				if( CMyString.isEmpty(sLinkURL) )
					continue;
				// Same rewrite as in updateLinkDocuments, with CMyString.isEmpty used for the
				// empty checks.
				int nPos = sLinkURL.indexOf("/t200") ;
				if( nPos > 0 )
				{
					int nEndPos = sLinkURL.indexOf( "_", nPos );
					if( nEndPos > 0 )
						sLinkURL = sLinkURL.substring( 0, nPos + 2) + sLinkURL.substring( nEndPos + 1 );
				}
				preparedStatement.setString( 1, sLinkURL ) ;
				preparedStatement.setInt( 2, docbak.getId() );
				preparedStatement.execute() ;
			}
		}catch(Exception e){
			s_logger.error(I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label7","[updateLinkDocBaks]出现异常！"), e);
			// The return still runs the finally block, so resources are released on both the error
			// path and the normal path.
			return;
		}
		finally
		{
			freeResource( conn, preparedStatement, docbaks ) ;
		}
	}
	/**
	 * Any argument may be null. Close errors on the statement are swallowed so that the connection
	 * is still returned to DBManager and the list is still cleared.
	 */
	private void freeResource(Connection conn, PreparedStatement preparedStatement, DocBaks _docbaks )
	{
		if (preparedStatement != null)
		{
			try
			{
				preparedStatement.close() ;
			}
			catch (Exception e)
			{
			}
		}
		if (conn != null)
		{
			DBManager.getDBManager().freeConnection(conn);
		}
		if( _docbaks != null )
		{
			_docbaks.clear() ;
		}
	}
	private void updateFileDocuments()
	{
		try
		{
			Document document = null;

			User admin = User.findByName("admin");

			String sWhere = "DocType=40";
			
			WCMFilter filter = new WCMFilter("", sWhere, "");

			Documents documents = Documents.openWCMObjs( admin, filter);

			int nSize = documents.size();

			// Only the first appendix of type 0 supplies the file name, for both documents and
			// backups.
			int nApdType = 0;

			// 同步原文信息列表
			for( int i=0; i<nSize; i++ )
			{
				document = (Document)documents.getAt(i);

				if( document == null )
					continue;

				Appendix appendix = getAppendix( document, nApdType);

				// A document with no appendix is logged as an error and left unchanged.
				if( appendix == null )
				{
					s_logger.error("["+document+ I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label8","]的外部文件不存在!"));
					continue;
				}

				try
				{
					
					document.setProperty("DOCFILENAME", appendix.getFile());
					document.update();
				}
				catch(Exception ex)
				{
					s_logger.error( I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label1","更新 ")+ document +I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label9"," 外部文件发生异常"), ex);

					continue;
				}

				s_logger.info(I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label3","成功更新[")+document+I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label10","]的外部文件[")+appendix.getFile()+I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label5","]存储！"));
			}

		}
		catch(Exception ex)
		{
			s_logger.error(I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label6","[updateFileDocuments]出现异常！"), ex);
		}
	}
	/**
	 * 更新DOCFILENAME字段, 直接操作数据库
	 */
	private void updateFileDocBaks(){
		
		String sWhere = "DocType=40";
		
		WCMFilter filter = new WCMFilter("", sWhere, "");
		DocBaks docbaks = null;
		Connection conn = null;
		PreparedStatement preParedStatement = null;
		String sql = "UPDATE WcmDocBak SET DocFileName=? WHERE DocBakId=?";
		try
		{
			// The connection is taken before the backups are opened, so if opening them fails,
			// freeResource gets a null list and skips clearing it.
			conn = DBManager.getDBManager().getConnection() ;
			preParedStatement = conn.prepareStatement( sql ) ;
			docbaks = DocBaks.openWCMObjs( null, filter ) ;
			for (int i = 0; i < docbaks.size(); i++)
			{
				DocBak docbak = (DocBak) docbaks.getAt(i) ;
				if (docbak == null)
					continue;
				// Backups are passed to the same getAppendix used for documents, with the same
				// appendix type 0.
				Appendix appendix = getAppendix( docbak, 0);
				if( appendix == null )
				{
					s_logger.error("["+docbak+ I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label8","]的外部文件不存在!"));
					continue;
				}
				// Here each row has its own catch, so a failing row is logged and skipped while
				// the remaining backups are still updated.
				try
				{
					preParedStatement.setString( 1, appendix.getFile() ) ;
					preParedStatement.setInt( 2, docbak.getId() );
					preParedStatement.execute() ;
				}
				catch(Exception ex)
				{
					s_logger.error( I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label1","更新 ")+ docbak +I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label9"," 外部文件发生异常"), ex);

					continue;
				}

				s_logger.info(I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label3","成功更新[")+docbak+I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label10","]的外部文件[")+appendix.getFile()+I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label5","]存储！"));
			}
		}catch(Exception e){
			s_logger.error(I18NMessage.get(ContentUpdateCommanderImpl.class, "ContentUpdateCommanderImpl.label11","[updateFileDocBaks]出现异常！"), e);
			return;
		}
		finally
		{
			freeResource( conn, preParedStatement, docbaks ) ;
		}
	}

	/**
	 * Returns null when the record has no appendix of the given type; otherwise it returns the
	 * first one in the list order given by AppendixMgr.
	 */
	private Appendix getAppendix( Document _doc, int _nApdType )
		throws WCMException
	{
		// A new manager is obtained from DreamFactory by id on every call, including once per
		// record in the loops above.
		m_oAppendixMgr = (AppendixMgr)DreamFactory.createObjectById("AppendixMgr") ;

		Appendixes appendixes = m_oAppendixMgr.getAppendixes(_doc, _nApdType);

		if( appendixes.isEmpty() )
			return null;

		return (Appendix)appendixes.getAt(0);
	}
}
