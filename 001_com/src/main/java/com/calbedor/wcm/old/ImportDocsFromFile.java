/*
 * Abstract base for importers that turn files into documents. Subclasses implement importDocs,
 * create records through addNewDocument, and pass HTML to dowithHTMLContent. That method copies
 * every resource the HTML references into a stored file, records it as an Appendix, and rewrites
 * the reference. Each instance works with one ImportDocsContext: its appendix table supplies local
 * source files, and its error list collects failures. The parallel tables s_arTagName and
 * s_arTagSrcName drive both the rewriting scan and filterHTMLConToPubHTML, which strips the marker
 * attributes again. getBodyHTML extracts the body part of a page.
 */
package com.calbedor.wcm.old;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;

import java.sql.Connection;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class ImportDocsFromFile {
	public abstract void importDocs() throws Exception;
	private ImportDocsContext m_oCurrContext = new ImportDocsContext();
	protected static Logger m_oLogger = Logger.getLogger( ImportDocsFromFile.class );
	protected Document addNewDocument(Documents _newDocs){
		return addNewDocument( _newDocs,null );
	}
	/**
	 * Gets a new Document from the collection, assigns the next id, sets the optional channel,
	 * type 20 and a release time of now. A connection is borrowed and returned in finally. On an
	 * exception the error is logged and recorded in the context, and null is returned.
	 */
	protected Document addNewDocument(Documents _newDocs,Channel _currChnl){
		Document newDoc = null;
		Connection currConn = null;
		DBManager dbManger=null;
		try {
			dbManger = DBManager.getDBManager();
			newDoc = (Document)_newDocs.addNew();
			currConn = dbManger.getConnection();
			newDoc.setNextId();
			if( _currChnl != null ) newDoc.setChannel( _currChnl );
			newDoc.setType(20);
			newDoc.setReleaseTime( CMyDateTime.now() );
			return newDoc;
		}catch( Exception ex ){
			m_oLogger.error(I18NMessage.get(ImportDocsFromFile.class,"ImportDocsFromFile.label1","系统新建文档发生异常！"), ex );
			getCurrContext().addErrorInfo(I18NMessage.get(ImportDocsFromFile.class,"ImportDocsFromFile.label2","系统新建文档发生异常") );
			return null;
		}finally{
			dbManger.freeConnection(currConn );
		}
	}
	/**
	 * Runs one pass per tag/attribute pair. For each element with a non-blank source, the element
	 * reuses an earlier record when the source matches one already handled, ignoring case.
	 * Otherwise the source is fetched or copied into a new stored file, an Appendix with flag 30
	 * is inserted, and the element is pointed at the stored file name. An element whose source
	 * cannot be fetched keeps its source, but its marker attributes are already removed. An
	 * exception aborts the scan and returns the content of the last completed pass.
	 */
	protected String dowithHTMLContent( Document _currDoc,String _sHTMLContent)throws Exception{
		String sHtmlContent = _sHTMLContent;
		HtmlElementFinder imgFinder = null;
		HtmlElement element = null;
		Vector vImgRecs = new Vector();
		// sources already stored as appendices, reused when the same source appears again
		class ImgRec{
			public String src;
			public String oldSrc;
			public int oldId = 0;
		}
		ImgRec imgRec = null;
		FilesMan filesMan = null;
		Appendix appendix = null;
		
		String sTemp = "";
		int nTemp = 0;
		try{
			// Each pass scans the output of the previous pass, so rewrites from earlier tags are
			// kept.
			for( int index=0 ; index<s_arTagName.length ; index++ ){
				String currTagName = s_arTagName[index];
				String currTagSrcName = s_arTagSrcName[index];
				
				imgFinder = new HtmlElementFinder( sHtmlContent );
				while( (element=imgFinder.findNextElement(currTagName, true)) != null ) {

					String sImgSrc = element.getAttributeValue( currTagSrcName );
					if( sImgSrc == null || (sImgSrc=sImgSrc.trim()).length() == 0 ){
						// Every path puts the element back before continuing, so that element
						// still appears in the finder's content.
						imgFinder.putElement( element );
						continue;
					}
					// Stale import markers are removed first, so only markers set during this run
					// remain.
					element.removeAttribute("OLDSRC");
					element.removeAttribute("OLDID");
					element.removeAttribute("UploadPic");
					String sFileName = null;
					boolean bAddAppendix = true;
					for( int i=0 ; i<vImgRecs.size() ; i++ ){
						imgRec = (ImgRec)vImgRecs.get( i );
						if( sImgSrc.compareToIgnoreCase( imgRec.src ) == 0 ){
							bAddAppendix = false;
							element.setAttribute("OLDSRC",imgRec.oldSrc);
							element.setAttribute("OLDID",String.valueOf(imgRec.oldId) );
							element.setAttribute( currTagSrcName,imgRec.oldSrc );
							break;
						}
					}
					if( !bAddAppendix) {
						imgFinder.putElement( element );
						continue;
					}
					if( filesMan == null ) filesMan = FilesMan.getFilesMan();
					String sDstFile = filesMan.getNextFilePathName( "W0",extractFileExt(sImgSrc) );				
					// The test is a case-insensitive substring match anywhere in the source, not
					// only at its start.
					if( sImgSrc.toUpperCase().indexOf("HTTP") >= 0 ){ 
						try{
							if( !CMy3WLib.getFile( sImgSrc,sDstFile ) ){
								imgFinder.putElement( element );
								continue;
							}
						}catch(Exception ex ){
							imgFinder.putElement( element );
							continue;
						}
					}else{
						// A local source is looked up by its bare name only, so "img/a.png"
						// searches the context table for "a.png".
						String sAppFile = getCurrContext().getAbsoluteAppFileName(extractFileName(sImgSrc));
						if( sAppFile != null && sAppFile.length()>0 && CMyFile.fileExists(sAppFile) ){
							CMyFile.copyFile( sAppFile,sDstFile );
						}else{
							imgFinder.putElement( element );
							continue;
						}
					}
					sFileName = CMyFile.extractFileName( sDstFile );
					// A failed insert is only logged, and the rewrite below still uses this
					// appendix object.
					try{
						appendix = new Appendix();
						appendix.setDocId( _currDoc.getId() );
						appendix.setFile( sFileName );
						appendix.setCrUser( User.getSystem() );
						appendix.setFlag( 30 );
						appendix.setUsedByVersion(_currDoc.getVersion(), true);
						appendix.setSrcFile( sImgSrc );
						appendix.setFileExt( CMyFile.extractFileExt(sFileName) );
						appendix.insert();
					}catch( Exception ex ){
						m_oLogger.error(I18NMessage.get(ImportDocsFromFile.class,"ImportDocsFromFile.label3","添加文档附件失败（")+ 
								getClass().getName() +"dowithHTMLContent）",ex );
					}
					
					// The new source is remembered, so a later element with the same source gets
					// the same file name and id without another copy.
					element.setAttribute( "OLDSRC",sFileName );
					element.setAttribute("OLDID", String.valueOf(appendix.getId()) );
					imgRec = new ImgRec();
					imgRec.src = sImgSrc;
					imgRec.oldSrc = sFileName;
					imgRec.oldId = appendix.getId();
					vImgRecs.add( imgRec );

					element.setAttribute( currTagSrcName,sFileName );
					imgFinder.putElement( element );
					
				}
				// The finder's rewritten content becomes the input of the next tag pass.
				sHtmlContent = imgFinder.getContent();
			}
		}catch(Exception ex ){
			m_oLogger.error(I18NMessage.get(ImportDocsFromFile.class,"ImportDocsFromFile.label4","处理HTML内容失败(") +getClass().getName() + "dowithHTMLContent)", ex );
		}
		return sHtmlContent;
	}
	/**
	 * Positions are found in an upper-cased copy but cut from the original text, so
	 * "<html><Body>Hi</BODY></html>" gives "Hi". Without an opening body tag the whole input is
	 * returned. Without "</BODY>" everything after the opening tag is returned.
	 */
	protected static String getBodyHTML(String _sContent) throws WCMException{
		try{
			String sContent = _sContent.toUpperCase();
			int nStartPose = sContent.indexOf( "<BODY>" );
			if( nStartPose >= 0 ) {
				nStartPose += "<BODY>".length();
			}
			if( nStartPose < 0 ) {
				nStartPose = sContent.indexOf( "<BODY " );
				if( nStartPose < 0 ){
					return _sContent;
				}
				HtmlElement elBody = new HtmlElement();
				elBody.ONLY_SEARCH_SELF = true;
				// For a body tag with attributes, the start is advanced by the count fromString
				// returns, so it lands after the opening tag.
				nStartPose += elBody.fromString( _sContent.substring( nStartPose ) );
			}
			if( nStartPose < 0 ) return _sContent;
			
			int nEndPose = sContent.lastIndexOf("</BODY>");
			if( nEndPose < 0 ) return _sContent.substring( nStartPose );
			return ( _sContent.substring(nStartPose,nEndPose) );
		}catch (Exception ex){
			m_oLogger.error(I18NMessage.get(ImportDocsFromFile.class,"ImportDocsFromFile.label5","获取文档Body的HTML内容发生异常!"), ex );
			throw new WCMException(1100,
					I18NMessage.get(ImportDocsFromFile.class,"ImportDocsFromFile.label5","获取文档Body的HTML内容发生异常!"), ex);
		}
	}
	/**
	 * Removes the import markers OLDSRC, OLDID, RELATED and UPLOADPIC from every tag listed in
	 * s_arTagName, one pass per tag.
	 */
	protected static String filterHTMLConToPubHTML(String _sHTMLCon) throws WCMException{
		try{
			String sFilterHtml = _sHTMLCon;
			for( int i=0 ; i<s_arTagName.length ; i++ ){
				HtmlElementFinder currFinder = new HtmlElementFinder( sFilterHtml );
				HtmlElement elTemp = null;
				while( ( elTemp = currFinder.findNextElement(s_arTagName[i],true)) != null ){
					elTemp.removeAttribute("OLDSRC");
					elTemp.removeAttribute("OLDID");
					elTemp.removeAttribute("RELATED");
					elTemp.removeAttribute("UPLOADPIC");
					currFinder.putElement( elTemp );
				}
				sFilterHtml = currFinder.getContent();
			}
			return sFilterHtml;
		}catch ( Exception ex ){
			m_oLogger.error(I18NMessage.get(ImportDocsFromFile.class,"ImportDocsFromFile.label6","过滤HTMLContent中的特殊标记发生异常!"),ex );
			throw new WCMException(1100,I18NMessage.get(ImportDocsFromFile.class,"ImportDocsFromFile.label7","过滤HTMLContent中的特殊标记!") ,ex);
		}
	}
	
	/**
	 * s_nTagSize sizes both tables. When s_bDownloadA is set, the last slot (SCRIPT/SRC) is
	 * replaced by A/HREF instead of adding an entry.
	 */
	protected static int s_nTagSize = 7;
	protected static boolean s_bDownloadA = false;
	
	protected static String[] s_arTagName = new String[s_nTagSize];
	static{
		s_arTagName[0] = "BODY";
		s_arTagName[1] = "TABLE";
		s_arTagName[2] = "TD";
		s_arTagName[3] = "IMG";
		s_arTagName[4] = "INPUT";
		s_arTagName[5] = "LINK";
		s_arTagName[6] = "SCRIPT";
		if( s_bDownloadA ) s_arTagName[s_nTagSize-1] = "A";
	}
	/**
	 * Parallel to s_arTagName: index i names the attribute read on that tag, for example index 3
	 * pairs IMG with SRC.
	 */
	protected static String[] s_arTagSrcName = new String[s_nTagSize];
	static{
		s_arTagSrcName[0] = "BACKGROUND";
		s_arTagSrcName[1] = "BACKGROUND";
		s_arTagSrcName[2] = "BACKGROUND";
		s_arTagSrcName[3] = "SRC";
		s_arTagSrcName[4] = "SRC";
		
		s_arTagSrcName[5] = "HREF";
		s_arTagSrcName[6] = "SRC";
		if( s_bDownloadA ) s_arTagSrcName[s_nTagSize-1] = "HREF";
	}
	public ImportDocsContext getCurrContext() {
		return m_oCurrContext;
	}
	public void setCurrContext(ImportDocsContext _currContexxt) {
		m_oCurrContext = _currContexxt;
	}
	
	/**
	 * The last "/" is checked first, and "\" only when there is no slash, so "a/b\c.png" gives
	 * "b\c.png".
	 */
	private static String extractFileName(String _sAbsoluteFileName){
		int nTemp = _sAbsoluteFileName.lastIndexOf( "/" );
		if( nTemp >= 0 ) return _sAbsoluteFileName.substring( nTemp+1 );
		nTemp = _sAbsoluteFileName.lastIndexOf( "\\" );
		if( nTemp >= 0 ) return _sAbsoluteFileName.substring( nTemp+1 );
		return _sAbsoluteFileName;
	}
	
	/**
	 * Both separators are applied to the original string, the backslash one last. The extension is
	 * the text after the final dot of the resulting name, for example "dir/pic.JPG" gives "JPG",
	 * and "" is returned when there is no dot.
	 */
	private static String extractFileExt(String _sAbsoluteFileName){
		String sFileName = _sAbsoluteFileName;
		int nTemp = _sAbsoluteFileName.lastIndexOf( "/" );
		if( nTemp >= 0 ) sFileName = _sAbsoluteFileName.substring( nTemp+1 );
		nTemp = _sAbsoluteFileName.lastIndexOf( "\\" );
		if( nTemp >= 0 ) sFileName = _sAbsoluteFileName.substring( nTemp+1 );
		nTemp = sFileName.lastIndexOf( "." );
		if( nTemp >= 0 ) return sFileName.substring( nTemp+1 );
		return "";
	}
}
