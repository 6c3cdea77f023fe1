/*
 * Carries one metadata row's HTML field, identified by table, column and MetaDataId, as queued by
 * FileOfMetaDataFinder, which sets the package-private fields directly. update passes the stored
 * HTML through HTMLContent.saveHtmlContent and writes the returned text back to that column with
 * the database type's setClob, matching the row on MetaDataId.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.cms.content.HTMLContent;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;

public class HTMLContentNeedDowith
{
       int m_nMetaDataId ;
       String m_sTableName ;
       String m_sFieldName;
       String m_sHTMLContent;
       
       public void update() throws WCMException
       {
           // This runs before a connection is taken, so a failure here leaves nothing to release.
           String  sHTMLCon = HTMLContent.saveHtmlContent(m_sHTMLContent);
           DBManager dbm = DBManager.getDBManager();
           Connection conn = null;
           try
           {
               conn = dbm.getConnection();
               dbm.getDBType().setClob(conn, m_sTableName, "MetaDataId", m_nMetaDataId, m_sFieldName, sHTMLCon);
           }
           catch(Exception ex)
           {
               // Errors are rethrown, so callers can tell that the update did not succeed.
               if(ex instanceof WCMException)
                   throw (WCMException)ex;
               // Failures that are not WCMException are wrapped in an unchecked exception, so they
               // escape without appearing in the throws clause.
               throw new RuntimeException(ex);
           }
           finally
           {
               if(conn!=null)
                   dbm.freeConnection(conn);
           }
       }
}
