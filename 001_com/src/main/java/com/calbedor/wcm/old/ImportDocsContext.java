/*
 * Holds the state of one document-import run: the current user, channel, source file and its
 * display name, a table mapping appendix names to absolute paths, a queue of files still to
 * import, counters of imported and skipped documents, and lists of success and error messages.
 * isValid checks the current fields before a file is imported. getResult turns the counters and
 * messages into a summary. clearCurrInfo and clear both empty the appendix table and the queue,
 * but only clear also empties the message lists. Neither resets the counters or the current user,
 * channel and file fields.
 */
package com.calbedor.wcm.old;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyFile;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class ImportDocsContext{	

	private int m_nImportCount 				= 0;
	private int m_nUnImportCount 			= 0;
	private User m_oCurrUser 					= null;
	
	private Channel m_oCurrChannel 	= null;
	
	/**
	 * Keys are trimmed, upper-cased short file names and values are absolute paths, so lookups
	 * ignore case and surrounding spaces.
	 */
	private Hashtable m_hAppendix 				= new Hashtable();
	
	private String m_sCurrImportFile 				= null;
	
	private String m_sCurrTrueFileName			=null;
	
	/**
	 * Ordered queue of file names, read back by index through getNeedImportFileAt.
	 */
	private ArrayList m_arNeedImportFile 	= new ArrayList();
	
	public void clearCurrInfo(){
		m_hAppendix.clear();
		m_arNeedImportFile.clear();
	}
	
	public void clear(){
		m_hAppendix.clear();
		m_arNeedImportFile.clear();
		
		m_arSuccessInfo.clear();
		m_arErrorInfo.clear();
	}
	
	/**
	 * Returns null for a null or blank name. Otherwise the name is normalised the same way as in
	 * putAbsoluteAppFileName, so " pic.jpg " finds an entry stored as "PIC.JPG".
	 */
	public String getAbsoluteAppFileName(String _sAppFileName){
		if( _sAppFileName == null ) return null;
		_sAppFileName = _sAppFileName.trim();
		if( _sAppFileName.length() <= 0 ) return null;
		return (String)m_hAppendix.get( _sAppFileName.toUpperCase() );
	}
	
	/**
	 * Null or blank names are ignored. A later put of the same name in any letter case replaces
	 * the earlier path.
	 */
	public void putAbsoluteAppFileName(String _sAppFileName,String _sAbsolutFileName){
		if( _sAppFileName == null ) return;
		_sAppFileName = _sAppFileName.trim();
		if( _sAppFileName.length() <= 0 ) return;
		m_hAppendix.put( _sAppFileName.toUpperCase(), _sAbsolutFileName );
	}

	public Channel getCurrChannel() {
		return m_oCurrChannel;
	}
	public void setCurrChannel(Channel _currChannel) {
		m_oCurrChannel = _currChannel;
	}
	public User getCurrUser() {
		return m_oCurrUser;
	}
	public void setCurrUser(User _currUser) {
		m_oCurrUser = _currUser;
	}
	/**
	 * Checks run in this order: the import file exists, a user is set, and the channel, if one is
	 * set, is not deleted. The first failure is logged and returns false. A null channel passes.
	 */
	public boolean isValid(){
		if( !CMyFile.fileExists(getCurrImportFile()) ) {
			m_oLogger.error(I18NMessage.get(ImportDocsContext.class,"ImportDocsContext.label1","文件[")+
					getCurrTrueFileName() + 
					I18NMessage.get(ImportDocsContext.class,"ImportDocsContext.label2","]导入失败:没有找到指定的文件[")+
					getCurrImportFile()+"]!");
			return false;
		}
		if( getCurrUser() == null ) {
			m_oLogger.error(I18NMessage.get(ImportDocsContext.class,"ImportDocsContext.label1","文件[")+
					getCurrTrueFileName() + 
					I18NMessage.get(ImportDocsContext.class,"ImportDocsContext.label3","]导入失败:没有找到导入用户!"));
			return false;
		}
		if( getCurrChannel() != null && getCurrChannel().isDeleted() ) {
			m_oLogger.error(I18NMessage.get(ImportDocsContext.class,"ImportDocsContext.label4","导入文件[")+
					getCurrTrueFileName() + 
					I18NMessage.get(ImportDocsContext.class,"ImportDocsContext.label5","]失败：指定的当前栏目无效！"));
			return false;
		}
		
		return true;
	}

	public String getCurrImportFile() {
		return m_sCurrImportFile;
	}
	public void setCurrImportFile(String _currImportFile) {
		m_sCurrImportFile = _currImportFile;
	}
	private static Logger m_oLogger = Logger.getLogger( ImportDocsContext.class );
	/**
	 * Index must be below getNeedImportSize, or ArrayList throws IndexOutOfBoundsException.
	 */
	public String getNeedImportFileAt(int _nIndex){
		return (String)m_arNeedImportFile.get( _nIndex );
	}
	public int getNeedImportSize(){
		return m_arNeedImportFile.size();
	}

	public void addNeedImportFile(String _sNeedImportFile){
		m_arNeedImportFile.add( _sNeedImportFile );
	}

	
	public static void main(String[] args) {
	}
	public int getImportCount() {
		return m_nImportCount;
	}
	/**
	 * The adders are synchronized on this instance, so concurrent increments from several
	 * importers are not lost.
	 */
	public synchronized void addImportCount(int _importCount){
		m_nImportCount += _importCount;
	}
	/**
	 * Delegates with 1. The nested call re-enters the same monitor, which Java allows.
	 */
	public synchronized void addImportCount(){
		addImportCount( 1 );
	}
	public int getUnImportCount() {
		return m_nUnImportCount;
	}
	public synchronized void addUnImportCount(int _unImportCount){
		m_nUnImportCount += _unImportCount;
	}
	public synchronized void addUnImportCount( ){
		addUnImportCount( 1 );
	}
	private ArrayList m_arSuccessInfo = new ArrayList();
	private ArrayList m_arErrorInfo = new ArrayList();
	public ArrayList getSuccessInfo(){
		return m_arSuccessInfo;
	}
	protected void addSuccessInfo( String _sSuccessInfo ){
		m_arSuccessInfo.add( _sSuccessInfo );
	}
	public ArrayList getErrorInfo( ){
		return m_arErrorInfo;
	}
	protected void addErrorInfo( String _sError) {
		addErrorInfo( _sError,null );
	}
	/**
	 * Only the message is stored. The exception's stack trace is printed to standard error and not
	 * kept.
	 */
	protected void addErrorInfo( String _sError,Exception _ex) {
		m_arErrorInfo.add( _sError );
		if( _ex != null ) _ex.printStackTrace();
	}
	/**
	 * Builds a header with both counts, then a success section and an error section, each only
	 * when its list is non-empty, one message per line. With 3 imported, 1 skipped and one error,
	 * the result is the header, the error heading and that single message.
	 */
	public String getResult(){
		String sResult = I18NMessage.get(ImportDocsContext.class,"ImportDocsContext.label6","本次导入信息:成功导入[") + getImportCount()+
						I18NMessage.get(ImportDocsContext.class,"ImportDocsContext.label7","]篇文档![")+
						getUnImportCount()+
						I18NMessage.get(ImportDocsContext.class,"ImportDocsContext.label8","]篇文档没有被导入!详细信息如下:\n");
		if( getSuccessInfo().size() > 0 ){
			sResult += I18NMessage.get(ImportDocsContext.class,"ImportDocsContext.label9","成功信息:\n");
			for( int i=0 ; i<getSuccessInfo().size() ; i++ ){
				sResult += getSuccessInfo().get( i )+"\n";
			}
		}
		if( getErrorInfo().size() > 0 ){
			sResult += I18NMessage.get(ImportDocsContext.class,"ImportDocsContext.label10","错误信息:\n");
			for( int i=0 ; i<getErrorInfo().size() ; i++ ){
				sResult += getErrorInfo().get( i )+"\n";
			}
		}
		return sResult;
	}
	public String getCurrTrueFileName() {
		return m_sCurrTrueFileName;
	}
	public void setCurrTrueFileName(String _currTrueFileName) {
		m_sCurrTrueFileName = _currTrueFileName;
	}
}
