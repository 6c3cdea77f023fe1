/*
 * Imports one HTML file as a new document in the context's current channel, for the context's
 * current user. importDocs calls importDocFromHTML and bumps the context's import or unimport
 * counter from its boolean result. importDocFromHTML checks the context, adds a document, reads
 * the file, passes the text through getBodyHTML and then dowithHTMLContent, stores it in two
 * CDBText properties and saves through the Documents collection. Read and save failures are
 * logged, recorded on the context and returned as false instead of thrown. setCurrContext must be
 * called before importDocs, as main does.
 */
package com.calbedor.wcm.old;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.database.CDBText;

import org.apache.log4j.Logger;

public class ImportDocsFromHTMLFile extends ImportDocsFromFile {

	/**
	 * One static logger is shared by every instance; it receives the read and save failures
	 * together with their exceptions.
	 */
	private static Logger m_oLogger = Logger.getLogger(ImportDocsFromHTMLFile.class);
    /**
     * 导入单个Html文件为文档
     * @throws Exception 导入过程中发生的异常
     */
    public void importDocs() throws Exception {

        // Exactly one of the two counters moves per call; an exception escaping importDocFromHTML
        // skips both.
        if( importDocFromHTML() ) {
            getCurrContext().addImportCount();
        } else {
            getCurrContext().addUnImportCount();
        }
    }

    /**
     * 导入当前Html文件到文档
     * @return 导入成功返回true，导入失败返回false
     * @throws Exception 导入过程中发生的异常
     */
    public boolean importDocFromHTML() throws Exception {

        // An invalid context returns false without adding any error info here, so the caller
        // counts it as unimported with no reason recorded by this method.
        if( ! getCurrContext().isValid() ) {
            return false;
        }

        // The document is added through this collection so that the update() call at the end saves
        // it.
        Documents oExcelDocuments = new Documents( getCurrContext().getCurrUser());
        Document oExcelDocument = addNewDocument(oExcelDocuments , getCurrContext().getCurrChannel());
        // A null from addNewDocument means no document was added; this returns false without
        // logging anything here.
        if( oExcelDocument == null ) {
            return false;
        }
        // 解析html文件
        String sHTMLContent = "";

        // On a read failure the method logs the true file name, adds error info and returns false;
        // update() is never called on this path.
        try {
        	sHTMLContent = CMyFile.readFile(getCurrContext().getCurrImportFile() );
        } catch( Exception ex ) {
        	m_oLogger.error( I18NMessage.get( ImportDocsFromHTMLFile.class, "ImportDocsFromHTMLFile.label1", "导入文件[" ) + getCurrContext().getCurrTrueFileName() + I18NMessage.get( ImportDocsFromHTMLFile.class, "ImportDocsFromHTMLFile.label2", "]失败：读取文件内容时发生异常！" ), ex );
        	getCurrContext().addErrorInfo( I18NMessage.get( ImportDocsFromHTMLFile.class, "ImportDocsFromHTMLFile.label3", "读取文件内容时发生异常" ), ex );
            return false;
        }

        // The order matters: the result of getBodyHTML is the input to dowithHTMLContent, which
        // also receives the new document.
        sHTMLContent = getBodyHTML( sHTMLContent );
        sHTMLContent = dowithHTMLContent( oExcelDocument , sHTMLContent );

        DBManager oDBMgr = DBManager.getDBManager();
        try {
            // DOCHTMLCON gets the processed content and DOCPUBHTMLCON gets filterHTMLConToPubHTML
            // of that same content. Both are written by one update(), so a failure in any of these
            // steps reports "adding document failed".
            oExcelDocument.setTitle( getTitleByFile());
            oExcelDocument.setProperty( "DOCHTMLCON", new CDBText( oDBMgr.getDBTypeAsInt(), sHTMLContent ));
            oExcelDocument.setProperty( "DOCPUBHTMLCON", new CDBText( oDBMgr.getDBTypeAsInt(), filterHTMLConToPubHTML(sHTMLContent) ));
            oExcelDocuments.update();

        } catch( Exception ex ) {
        	m_oLogger.error( I18NMessage.get( ImportDocsFromHTMLFile.class, "ImportDocsFromHTMLFile.label1", "导入文件[" ) + getCurrContext().getCurrTrueFileName() + I18NMessage.get( ImportDocsFromHTMLFile.class, "ImportDocsFromHTMLFile.label4", "]失败：添加文档时发生异常！" ), ex );
        	getCurrContext().addErrorInfo( I18NMessage.get( ImportDocsFromHTMLFile.class, "ImportDocsFromHTMLFile.label5", "添加文档时发生异常!" ), ex );
            return false;
        }

        // The message reads the title back from the document, so it shows the name produced by
        // getTitleByFile.
        getCurrContext().addSuccessInfo(I18NMessage.get(ImportDocsFromHTMLFile.class, "ImportDocsFromHTMLFile.label6", "成功从文件[") + getCurrContext().getCurrTrueFileName() + I18NMessage.get(ImportDocsFromHTMLFile.class, "ImportDocsFromHTMLFile.label7", "]中导入文档[") + oExcelDocument.getTitle() + "]");
        return true;
    }

    /**
     * 根据文件名规则获得文档的标题
     * @return 当前文档的标题
     */
    private String getTitleByFile() {

        // The true file name is preferred; the import file path is the fallback only when that
        // name is null.
        String sImportFile = getCurrContext().getCurrTrueFileName();
        if( sImportFile == null ) {
            sImportFile = getCurrContext().getCurrImportFile();
        }
        String sFileName = CMyFile.extractFileName( sImportFile );

        // Only the last extension is removed: "a.b.htm" gives "a.b". A name with no dot (index -1)
        // or a leading dot such as ".htm" (index 0) is returned whole.
        int iIndex = sFileName.lastIndexOf( '.' );
        if( iIndex <= 0 )
            return sFileName;
        return sFileName.substring( 0 , iIndex );
    }

    /**
     * Manual check that prints the output of getBodyHTML and filterHTMLConToPubHTML for sample
     * strings, then imports a file into channel 8 as the system user and prints the context result
     * and the elapsed milliseconds. Each stage has its own try, so an earlier failure does not
     * stop later stages. An import failure returns before the timer is stopped.
     */
    public static void main( String[] args ) {

        try {
            System.out.println(getBodyHTML( "<html><body onload=\"alert(1);\"><a>123</a>dfasfd<P>123</body>" ));
        } catch (Exception ex) {
            System.out.println(I18NMessage.get(ImportDocsFromHTMLFile.class, "ImportDocsFromHTMLFile.label8", "测试[getBodyHTML]接口失败！"));
            ex.printStackTrace();
        }
        
        try {
            System.out.println(filterHTMLConToPubHTML( "<html><body onload=\"alert(1);\"><TABLE BACKGROUND=\"1.gif\" OLDID=123 OLDSRC=123><img src=\"1.gif\" OLDID=123 OLDSRC=123><a>123</a>dfasfd<P><img src=\"2.gif\" OLDID=123 OLDSRC=123><TABLE BACKGROUND=\"1.gif\" OLDID=123 OLDSRC=123>123</body>" ));
        } catch (Exception ex) {
            System.out.println( I18NMessage.get( ImportDocsFromHTMLFile.class, "ImportDocsFromHTMLFile.label9", "测试[filterHTMLConToPubHTML]接口失败！" ) );
            ex.printStackTrace();
        }
        
        try {

            DebugTimer oTimer = new DebugTimer();

            Channel oChannel = Channel.findById( 8 );

            String sImportFile = "c:\\test.htm";

            ImportDocsContext oImportDocsContext = new ImportDocsContext();
            oImportDocsContext.setCurrUser( User.getSystem());
            oImportDocsContext.setCurrImportFile( sImportFile );
            oImportDocsContext.setCurrChannel( oChannel );

            oTimer.start();
            ImportDocsFromHTMLFile oImportImp = new ImportDocsFromHTMLFile();
            try {
                oImportImp.setCurrContext( oImportDocsContext );

                oImportImp.importDocs();
                System.out.println( oImportDocsContext.getResult());

            } catch( Exception ex ) {
                System.out.println( I18NMessage.get( ImportDocsFromHTMLFile.class, "ImportDocsFromHTMLFile.label10", "导入文件" ) + sImportFile + I18NMessage.get( ImportDocsFromHTMLFile.class, "ImportDocsFromHTMLFile.label11", "失败！" ));
                ex.printStackTrace();
                return;
            }

            oTimer.stop();

            System.out.println( I18NMessage.get( ImportDocsFromHTMLFile.class, "ImportDocsFromHTMLFile.label12", "导入所用时间：" ) + oTimer.getTime() + I18NMessage.get( ImportDocsFromHTMLFile.class, "ImportDocsFromHTMLFile.label13", "毫秒" ) );

        } catch( Exception ex ) {
            // This outer catch prints only a message, without the stack trace.
            System.out.println( I18NMessage.get( ImportDocsFromHTMLFile.class, "ImportDocsFromHTMLFile.label14", "系统异常！" ));
        }
    }
}
