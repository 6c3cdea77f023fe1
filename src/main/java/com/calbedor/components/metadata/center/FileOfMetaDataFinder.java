/*
 * Reads database rows that reference stored files and works with those file names in two ways.
 * findAllNotExistsFiles runs four passes over appendix fields of metadata tables, WCMAppendix
 * rows, HTML fields of metadata tables, and the HTML of WCMDocument rows with DocKind 0. It
 * returns the names those passes flag and prints a line for each one. HTML rows whose referenced
 * files exist locally are also queued as HTMLContentNeedDowith entries. findAllFiles gathers names
 * referenced from HCN_% metadata tables and their documents' appendixes, then deletes each file
 * and its thumbnail variants through removeFile, counting deletions in nCount. Each query takes
 * its own connection from DBManager and frees it in finally.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.CDBText;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileOfMetaDataFinder
{
    /**
     * Holds rows from the HTML-field pass whose referenced files exist locally. Only
     * findAllNotExistsFilesOfHTMLField fills it, and it is never cleared, so repeated calls on one
     * instance keep adding to it. A row is queued once for each such file it references.
     */
    private ArrayList m_arHTMLContentNeedDowith = new ArrayList();
    /**
     * The passes append to one shared list in this order, so the result is grouped by pass. A name
     * referenced in several rows or passes appears once per reference. An exception in any pass
     * skips the later passes and propagates.
     */
    public ArrayList findAllNotExistsFiles() throws Exception
    {
        ArrayList arFiles = new ArrayList();
        findAllNotExistsFilesOfAppendixField(arFiles);
        findAllNotExistsFilesOfAppendix(arFiles);
        findAllNotExistsFilesOfHTMLField(arFiles);
        findAllNotExistsFilesOfHTMLContentField(arFiles);
        
       
        System.out.println(m_arHTMLContentNeedDowith.size()+ "需要重新处理HTML内容");
        int i =0 ;
        for(Iterator it = m_arHTMLContentNeedDowith.iterator(); it.hasNext();)
        {
            it.next();
        }
        return arFiles;
    }
    /**
     * Deletes on disk what it gathers, because every collected name goes through removeFile.
     * Duplicate names do no harm, since the second call finds the file already gone and returns
     * early. The returned list still holds every gathered name, whether or not it was deleted.
     */
    public ArrayList findAllFiles() throws Exception
    {
        ArrayList arFiles = new ArrayList();
        findAllFilesOfAppendixField(arFiles);
        findAllFilesOfAppendix(arFiles);
        findAllFilesOfHTMLField(arFiles);
        
        for(int i=0 ; i<arFiles.size(); ++i)
            removeFile((String)arFiles.get(i));
        
        return arFiles;
    }
    /**
     * Running total of files deleted, main files and thumbnails alike, across all findAllFiles
     * calls on this instance; it is never reset.
     */
    public int nCount = 0;
    private void removeFile(String sFileName) throws Exception
    {
        // Progress is printed before any deletion. A value is therefore printed again whenever the
        // next name is missing on disk, and a value the count jumps past is never printed (say 9
        // to 12 after a file and two thumbnails).
        if(nCount %10 ==0)
            System.out.println(nCount + "......");
        // The second argument is 0 throughout this class, and the returned prefix is joined
        // directly to the name to form the path that is tested and deleted.
        String sSubSysPath = FilesMan.getFilesMan().mapFilePath(sFileName, 0);
        //删除原文件
        if(!CMyFile.fileExists(sSubSysPath + sFileName))
            return;
        CMyFile.deleteFile(sSubSysPath + sFileName);
        ++nCount;
        int[] nThumbnails = {1000, 412, 350, 208, 132, 50, 45};
        // A name with no '.' gives -1 here, and substring(0, -1) throws
        // StringIndexOutOfBoundsException after the main file has already been deleted.
        int nIndex = sFileName.lastIndexOf('.');
        String sName = sFileName.substring(0, nIndex);
        String sType = sFileName.substring(nIndex +1);
        // For Desert.jpg this tries Desert_1000.jpg, Desert_412.jpg, Desert_350.jpg,
        // Desert_208.jpg, Desert_132.jpg, Desert_50.jpg and Desert_45.jpg under the main file's
        // prefix, deleting and counting each one present.
        for(int j=0; j<nThumbnails.length; j++)
        {
            //ex. Desert_1000.jpg
            String sThumbnailFileName = sName + "_" + nThumbnails[j] + "." + sType;
            if(CMyFile.fileExists(sSubSysPath + sThumbnailFileName))
            {
                CMyFile.deleteFile(sSubSysPath + sThumbnailFileName);
                ++nCount;
            }
        }
    }
    private void findAllFilesOfAppendix(ArrayList arFiles)throws WCMException 
    {
        // Picks appendix files of documents whose DocKind matches a view with a main table like
        // 'HCN_%'. In SQL LIKE the underscore matches any single character, so a name such as
        // HCNX_A also matches.
        String sql = "select AppFile  from WCMAppendix where exists(select 1 from WCMChnlDoc where WCMchnlDoc.DocId=WCMAppendix.AppDocId and DocKind in(select ViewInfoId from XWCMViewInfo where MainTableName like 'HCN_%'))";
        DBManager dbm = DBManager.getDBManager();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = dbm.getConnection();
            stmt = conn.createStatement();

            rs = stmt.executeQuery(sql);
            while(rs.next())
            {
                String sFileName = rs.getString(1);
                // Skips null or empty names and names that pass neither the P0 nor the W0 check of
                // FilesMan.isValidFile.
                if(CMyString.isEmpty(sFileName) || (!FilesMan.isValidFile(sFileName,"P0") && !FilesMan.isValidFile(sFileName, "W0")))
                    continue;
                arFiles.add(sFileName);
            }
            // Returning from inside try still runs the finally block, so the connection is
            // released.
            return;
        }catch(SQLException ex)
        {
            // An SQLException gets code 40 and anything else gets code 0. Both reuse DBManager's
            // label18 message with the SQL appended and keep the cause.
            throw new WCMException(40, I18NMessage
                    .get(DBManager.class, "DBManager.label18",
                            "查询数据失败app._sqlExecuteQuery：SQL=")
                    + sql, ex);
        }catch(Exception ex)
        {
            throw new WCMException(0, I18NMessage.get(
                    DBManager.class, "DBManager.label18",
                    "查询数据失败app._sqlExecuteQuery：SQL=")
                    + sql, ex);
        }finally
        {
            // Any exception while releasing is discarded, so it cannot replace the exception
            // already thrown from the try block.
            try
            {
                if(conn != null)
                    dbm.freeConnection(conn);
                if(stmt != null)
                    stmt.close();
                if(rs != null)
                    rs.close();
            }catch(Exception exception) { }            
        }
    }
    private void findAllNotExistsFilesOfAppendix(ArrayList arFiles)throws WCMException 
    {
        // Unlike the deletion pass, this reads every appendix row, with no view or table filter.
        String sql = "select AppFile,AppDocId  from WCMAppendix";
        DBManager dbm = DBManager.getDBManager();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = dbm.getConnection();
            stmt = conn.createStatement();

            FilesMan wfm = FilesMan.getFilesMan();
            rs = stmt.executeQuery(sql);
            while(rs.next())
            {
                String sFileName = rs.getString(1);
                if(CMyString.isEmpty(sFileName) || (!FilesMan.isValidFile(sFileName,"P0") && !FilesMan.isValidFile(sFileName, "W0")))
                    continue;
                
                //判断是不是存在
                String sSubSysPath = wfm.mapFilePath(sFileName, 0);
                // Only files missing under the mapped prefix are reported, and AppDocId is printed
                // to find the owning document.
                if(CMyFile.fileExists(sSubSysPath + sFileName))
                    continue;
                System.out.println( rs.getInt(2) + "的附件["+sFileName +"]丢失");
                arFiles.add(sFileName);
            }
        }catch(SQLException ex)
        {
            throw new WCMException(40, I18NMessage
                    .get(DBManager.class, "DBManager.label18",
                            "查询数据失败app._sqlExecuteQuery：SQL=")
                    + sql, ex);
        }catch(Exception ex)
        {
            throw new WCMException(0, I18NMessage.get(
                    DBManager.class, "DBManager.label18",
                    "查询数据失败app._sqlExecuteQuery：SQL=")
                    + sql, ex);
        }finally
        {
            try
            {
                if(conn != null)
                    dbm.freeConnection(conn);
                if(stmt != null)
                    stmt.close();
                if(rs != null)
                    rs.close();
            }catch(Exception exception) { }            
        }
    }
    
    private void findAllFilesOfAppendixField(ArrayList arFiles)throws WCMException 
    {
        // Selects FIELDTYPE 8 fields in HCN_% tables. Each field is scanned with its own query and
        // connection, and a failure on one field ends the loop, leaving names from earlier fields
        // in arFiles.
        MetaViewFields fields = MetaViewFields.openWCMObjs(null, 
                new WCMFilter("", "FIELDTYPE=8 and TableName like 'HCN_%'", ""));
        int nFieldsSize = fields.size();
        for(int i = 0 ; i<nFieldsSize; ++i)
        {
            MetaViewField field = (MetaViewField)fields.getAt(i);
            String sTableName = MetaDataConstants.makeTrueTableName(field.getTableName());
            String sFieldName = field.getDBName();
            // The table and column names come from field metadata and are joined into the SQL
            // text.
            String sql = "select " + sFieldName + "  from " + sTableName;
            DBManager dbm = DBManager.getDBManager();
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            try
            {
                conn = dbm.getConnection();
                stmt = conn.createStatement();

                rs = stmt.executeQuery(sql);
                while(rs.next())
                {
                    String sFileName = rs.getString(1);
                    if(CMyString.isEmpty(sFileName) || (!FilesMan.isValidFile(sFileName,"P0") && !FilesMan.isValidFile(sFileName, "W0")))
                        continue;
                    arFiles.add(sFileName);
                }
                // The continue inside try still passes through finally, so each field's connection
                // is freed before the next field is read.
                continue;
            }catch(SQLException ex)
            {
                throw new WCMException(40, I18NMessage
                        .get(DBManager.class, "DBManager.label18",
                                "查询数据失败app._sqlExecuteQuery：SQL=")
                        + sql, ex);
            }catch(Exception ex)
            {
                throw new WCMException(0, I18NMessage.get(
                        DBManager.class, "DBManager.label18",
                        "查询数据失败app._sqlExecuteQuery：SQL=")
                        + sql, ex);
            }finally
            {
                try
                {
                    if(conn != null)
                        dbm.freeConnection(conn);
                    if(stmt != null)
                        stmt.close();
                    if(rs != null)
                        rs.close();
                }catch(Exception exception) { }            
            }
        }
    }
    private void findAllNotExistsFilesOfAppendixField(ArrayList arFiles)throws WCMException 
    {
        FilesMan wfm = FilesMan.getFilesMan();
        MetaViewFields fields = MetaViewFields.openWCMObjs(null, 
                new WCMFilter("", "FIELDTYPE=8", ""));
        int nFieldsSize = fields.size();
        for(int i = 0 ; i<nFieldsSize; ++i)
        {
            MetaViewField field = (MetaViewField)fields.getAt(i);
            String sTableName = MetaDataConstants.makeTrueTableName(field.getTableName());
            String sFieldName = field.getDBName();
            // Every queried table must also have MetaDataId and ChannelId columns. Otherwise the
            // query fails with an SQLException, rethrown with code 40, and the remaining fields go
            // unchecked.
            String sql = "select " + sFieldName + ",MetaDataId,ChannelId  from " + sTableName;
            DBManager dbm = DBManager.getDBManager();
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            try
            {
                conn = dbm.getConnection();
                stmt = conn.createStatement();

                rs = stmt.executeQuery(sql);
                while(rs.next())
                {
                    String sFileName = rs.getString(1);
                    if(CMyString.isEmpty(sFileName) || (!FilesMan.isValidFile(sFileName,"P0") && !FilesMan.isValidFile(sFileName, "W0")))
                        continue;
    
                    //判断是不是存在
                    String sSubSysPath = wfm.mapFilePath(sFileName, 0);
                    if(CMyFile.fileExists(sSubSysPath + sFileName))
                        continue;
                    
                    // These columns are read only for missing files, to print the row, channel,
                    // table and field that reference them.
                    int nMetaDataId = rs.getInt(2);
                    int lChannelId = rs.getInt(3);
                    System.out.println(nMetaDataId + "的附件字段["+sFileName +"]丢失,所属频道["+lChannelId+"]所在表["+ sTableName +"]字段["+sFieldName+"]");
                    arFiles.add(sFileName);
                }
            }catch(SQLException ex)
            {
                throw new WCMException(40, I18NMessage
                        .get(DBManager.class, "DBManager.label18",
                                "查询数据失败app._sqlExecuteQuery：SQL=")
                        + sql, ex);
            }catch(Exception ex)
            {
                throw new WCMException(0, I18NMessage.get(
                        DBManager.class, "DBManager.label18",
                        "查询数据失败app._sqlExecuteQuery：SQL=")
                        + sql, ex);
            }finally
            {
                try
                {
                    if(conn != null)
                        dbm.freeConnection(conn);
                    if(stmt != null)
                        stmt.close();
                    if(rs != null)
                        rs.close();
                }catch(Exception exception) { }            
            }
        }
    }
    
    private void findAllFilesOfHTMLField(ArrayList arFiles)throws WCMException 
    {
        // Selects FIELDTYPE 12 fields in HCN_% tables; their column text is parsed as HTML below.
        MetaViewFields fields = MetaViewFields.openWCMObjs(null,
                new WCMFilter("", "FIELDTYPE=12 and TableName like 'HCN_%'", ""));
        int nFieldsSize = fields.size();
        for(int i = 0 ; i<nFieldsSize; ++i)
        {
            MetaViewField field = (MetaViewField)fields.getAt(i);
            String sTableName = MetaDataConstants.makeTrueTableName(field.getTableName());
            String sFieldName = field.getDBName();
            String sql = "select " + sFieldName + "  from " + sTableName;
            DBManager dbm = DBManager.getDBManager();
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            try
            {
                conn = dbm.getConnection();
                stmt = conn.createStatement();

                rs = stmt.executeQuery(sql);
                while(rs.next())
                {
                    // A CDBText built for DBManager's database type reads the current row's column
                    // by name, one instance per row.
                    CDBText cdb = new CDBText(dbm.getDBType());
                    cdb.readFromRs(rs, sFieldName);
                    String sHTMLContent = cdb.getText();
                    HTMLContent contest = new HTMLContent(sHTMLContent);
                    List listFiles = contest.getWCMFiles();
                    // Every name from getWCMFiles is added without the empty-name and isValidFile
                    // checks used in the appendix passes.
                    arFiles.addAll(listFiles);
                }
                // As in the appendix-field pass, this continue runs finally before the next field
                // is read.
                continue;
            }catch(SQLException ex)
            {
                throw new WCMException(40, I18NMessage
                        .get(DBManager.class, "DBManager.label18",
                                "查询数据失败app._sqlExecuteQuery：SQL=")
                        + sql, ex);
            }catch(Exception ex)
            {
                throw new WCMException(0, I18NMessage.get(
                        DBManager.class, "DBManager.label18",
                        "查询数据失败app._sqlExecuteQuery：SQL=")
                        + sql, ex);
            }finally
            {
                try
                {
                    if(conn != null)
                        dbm.freeConnection(conn);
                    if(stmt != null)
                        stmt.close();
                    if(rs != null)
                        rs.close();
                }catch(Exception exception) { }            
            }
        }
    }
    
    private void findAllNotExistsFilesOfHTMLField(ArrayList arFiles)throws WCMException 
    {
        // Covers all FIELDTYPE 12 fields, with no HCN_ restriction.
        WCMFilter filter = new WCMFilter("", "FIELDTYPE=12", "");
        FilesMan wfm = FilesMan.getFilesMan();
        MetaViewFields fields = MetaViewFields.openWCMObjs(null,
                filter);
        int nFieldsSize = fields.size();
        for(int i = 0 ; i<nFieldsSize; ++i)
        {
            MetaViewField field = (MetaViewField)fields.getAt(i);
            String sTableName = MetaDataConstants.makeTrueTableName(field.getTableName());
            String sFieldName = field.getDBName();
            String sql = "select " + sFieldName + ",MetaDataId,ChannelId  from " + sTableName;
            DBManager dbm = DBManager.getDBManager();
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            try
            {
                conn = dbm.getConnection();
                stmt = conn.createStatement();

                rs = stmt.executeQuery(sql);
                while(rs.next())
                {
                    CDBText cdb = new CDBText(dbm.getDBType());
                    cdb.readFromRs(rs, sFieldName);
                    int nMetaDataId = rs.getInt(2);
                    int lChannelId = rs.getInt(3);
                    String sHTMLContent = cdb.getText();
                    HTMLContent contest = new HTMLContent(sHTMLContent);
                    // Two lists come from the same content. getFiles names are tested as given,
                    // with no mapped prefix, and getWCMFiles names are handled in the second loop.
                    List listFiles = contest.getFiles();
                    
                    String sFileName = null;
                    String sSubSysPath = null;
                    for(Iterator it = listFiles.iterator(); it.hasNext();)
                    {
                        sFileName = (String)it.next();
                        // This is a case-sensitive prefix test, and names starting with javascript
                        // or div are passed over in both loops and in the WCMDocument pass.
                        if(sFileName.startsWith("javascript") || sFileName.startsWith("div"))
                            continue;
                        
                        // When the name exists locally, the row's whole HTML is queued for
                        // HTMLContentNeedDowith.update. Either way the name is added below, so
                        // existing files are returned too.
                        if(CMyFile.fileExists(sFileName))
                        {
                            System.out.println(nMetaDataId + "的图文混排内容中的附件["+ sFileName + "]没有处理,但是本地存在，所属频道["+lChannelId+"]");
                            HTMLContentNeedDowith need = new HTMLContentNeedDowith();
                            need.m_nMetaDataId = nMetaDataId;
                            need.m_sFieldName = sFieldName;
                            need.m_sTableName = sTableName;
                            need.m_sHTMLContent = sHTMLContent;
                            m_arHTMLContentNeedDowith.add(need);
                        }
                        else
                            System.out.println(nMetaDataId + "的图文混排内容中的附件["+ sFileName + "]没有处理，并且本地不存在,所属频道["+lChannelId+"]");
                        arFiles.add(sFileName);
                    }
                    
                    listFiles = contest.getWCMFiles();
                    for(Iterator it = listFiles.iterator(); it.hasNext();)
                    {
                        sFileName = (String)it.next();
                        if(sFileName.startsWith("javascript") || sFileName.startsWith("div"))
                            continue;
                        // Names failing the W0 check are added with no existence check. Names that
                        // pass are added only when missing under their mapped prefix.
                        if(!FilesMan.isValidFile(sFileName, "W0"))
                        {
                            System.out.println(nMetaDataId + "的图文混排内容中的附件["+ sFileName + "]可能在上传目录中,所属频道["+lChannelId+"]");
                            arFiles.add(sFileName);
                        }
                        else
                        {
                            //判断是不是存在
                            sSubSysPath = wfm.mapFilePath(sFileName, 0);
                            if(CMyFile.fileExists(sSubSysPath + sFileName))
                                continue;
                            System.out.println(nMetaDataId + "的图文混排内容中的附件["+sFileName +"]丢失,所属频道["+lChannelId+"]");
                            arFiles.add(sFileName);
                        }
                    }
                }
            }
            catch(SQLException ex)
            {
                throw new WCMException(40, I18NMessage
                        .get(DBManager.class, "DBManager.label18",
                                "查询数据失败app._sqlExecuteQuery：SQL=")
                        + sql, ex);
            }
            catch(Exception ex)
            {
                throw new WCMException(0, I18NMessage.get(
                        DBManager.class, "DBManager.label18",
                        "查询数据失败app._sqlExecuteQuery：SQL=")
                        + sql, ex);
            }
            finally
            {
                try
                {
                    if(conn != null)
                        dbm.freeConnection(conn);
                    if(stmt != null)
                        stmt.close();
                    if(rs != null)
                        rs.close();
                }catch(Exception exception) { }            
            }
        }
    }
    
    private void findAllNotExistsFilesOfHTMLContentField(ArrayList arFiles)throws WCMException 
    {
        String sTableName = "WCMDocument";
        String sFieldName = "DocHTMLCon";
        // Scans only documents with DocKind 0 and only their DocHTMLCon column; DocId and
        // DocChannel go into the printed line.
        String sql = "select " + sFieldName + ",DocId,DocChannel  from " + sTableName +  " where DocKind=0";
        FilesMan wfm = FilesMan.getFilesMan();
        DBManager dbm = DBManager.getDBManager();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = dbm.getConnection();
            stmt = conn.createStatement();

            rs = stmt.executeQuery(sql);
            while(rs.next())
            {
                // HTML is read per row through CDBText, as in the metadata HTML passes, and only
                // its getWCMFiles list is examined.
                CDBText cdb = new CDBText(dbm.getDBType());
                cdb.readFromRs(rs, sFieldName);
                int lDocId = rs.getInt(2);
                int nChannelId = rs.getInt(3);
                String sHTMLContent = cdb.getText();
                HTMLContent contest = new HTMLContent(sHTMLContent);
                List listFiles = contest.getWCMFiles();
                
                String sFileName = null;
                String sSubSysPath = null;
                for(Iterator it = listFiles.iterator(); it.hasNext();)
                {
                    sFileName = (String)it.next();
                    if(sFileName.startsWith("javascript") || sFileName.startsWith("div"))
                        continue;
                    // Unlike the HTML-field pass, names failing the W0 check are skipped here
                    // rather than added.
                    if(!FilesMan.isValidFile(sFileName, "W0"))
                        continue;
                    
                    //判断是不是存在
                    sSubSysPath = wfm.mapFilePath(sFileName, 0);
                    if(CMyFile.fileExists(sSubSysPath + sFileName))
                        continue;
                    System.out.println("普通文档["+lDocId+"]"+ "的图文混排内容中的附件["+sFileName +"]丢失,所属频道["+nChannelId+"]");
                    arFiles.add(sFileName);
                }
            }
        }catch(SQLException ex)
        {
            throw new WCMException(40, I18NMessage
                    .get(DBManager.class, "DBManager.label18",
                            "查询数据失败app._sqlExecuteQuery：SQL=")
                    + sql, ex);
        }catch(Exception ex)
        {
            throw new WCMException(0, I18NMessage.get(
                    DBManager.class, "DBManager.label18",
                    "查询数据失败app._sqlExecuteQuery：SQL=")
                    + sql, ex);
        }finally
        {
            try
            {
                if(conn != null)
                    dbm.freeConnection(conn);
                if(stmt != null)
                    stmt.close();
                if(rs != null)
                    rs.close();
            }catch(Exception exception) { }            
        }
    }
    
    
}
