/*
 * Implements the plain-FTP connection over one FtpClientPI control session that every operation
 * shares after open() succeeds. Each step sends one command and judges success by the first digit
 * of the reply: 2 means done and 3 means more input is expected, such as a password after USER or
 * a target after RNFR. The server's current directory is shared state: directory creation, upload,
 * rename, path resolution and the write probe all move it with CWD, and toHomeDirectory returns to
 * the path recorded at login. verifyConfig works alone on a throwaway client and reports problems
 * as text instead of throwing.
 */
package com.calbedor.infra.util.uftp;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.net.ftp.protocol.FtpClientPI;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class FtpConnectionImpFtp extends FtpConnection {
	
	private static Logger s_logger = Logger.getLogger(FtpConnectionImpFtp.class);

	/**
	 * Session used by every operation from open() until close() sets it back to null; assertOpen
	 * guards each public call against a missing or disconnected client.
	 */
	private FtpClientPI m_oFtpClient;
	
	/**
	 * Lazily sized copy buffer reused across uploads and dropped in close() so the next session
	 * sizes it again.
	 */
	private byte [] m_baUpBuffer ;
	
	/**
	 * Runs checks on a separate client in a fixed order: connect, USER, PASS, CWD to the root, a
	 * MKD/RMD write probe, a directory listing to test the data channel, then the data type. Each
	 * step runs only while sErr is still null, so the first failure's message is returned. A
	 * return of null means every check passed; thrown exceptions become messages instead, and the
	 * finally block always closes the client.
	 */
	@Override
	protected String verifyConfig() {
		String sErr = null;
		FtpClientPI oFTPClient = null;
		FtpConfig oFtpConig = getFtpConfig();
		try {
			oFTPClient = new FtpClientPI() ;
			
			if(!oFTPClient.connect(oFtpConig.getHost(), oFtpConig.getPort() , null)){
				sErr = I18NMessage.get(FtpConnectionImpFtp.class, 
						"FtpConnectionImpFtp.label1", 
						"可能是不是兼容的FTP，无法连接到服务器:") 
						+ oFtpConig.getHost()  + ":" + oFtpConig.getPort() + ".";
			}
			oFTPClient.setPassiveMode( oFtpConig.getPassive() );
			if(sErr == null){
				oFTPClient.user(oFtpConig.getUserName()) ;
				// USER must be answered with a 3xx reply asking for the password; any other reply
				// is reported as a bad user name.
				if(oFTPClient.getReplyCode1st() != 3){
					
					sErr = I18NMessage.get(FtpConnectionImpFtp.class, 
					"FtpConnectionImpFtp.label2", "无效的FTP用户名:") ;
				}
			}
			if(sErr == null){
				oFTPClient.pass(oFtpConig.getPassWord()) ;
				if(oFTPClient.getReplyCode1st() != 2){
					
					sErr = I18NMessage.get(FtpConnectionImpFtp.class, 
							"FtpConnectionImpFtp.label3", "无效的FTP用户密码.") ;
				}
			}
			if(sErr == null){
				oFTPClient.cwd(oFtpConig.getRootPath()) ;
				if(oFTPClient.getReplyCode1st() != 2){
					
					sErr = I18NMessage.get(FtpConnectionImpFtp.class, 
							"FtpConnectionImpFtp.label4", 
							"无效的的目标路径,没有权限或者路径不存在.") ;
				}
			}
			if(sErr == null){
				// Creating and then removing a temporary directory proves write access without
				// leaving anything behind on the server.
				String sTmpDir = getTempFileName(null) ;
				oFTPClient.mkd(sTmpDir) ;
				if(oFTPClient.getReplyCode1st() == 2){
					//可以创建目录,说明可以写
					oFTPClient.rmd(sTmpDir) ;
				}else{
					
					sErr = I18NMessage.get(FtpConnectionImpFtp.class, 
							"FtpConnectionImpFtp.label5", 
						"FTP用户可能对目标服务器或目标路径没有上传的权限.") ;
				}
			}
			if(sErr == null){
				InputStream oIS = null ;
				try{
					// The listing is read to its end only to prove a data connection can be
					// opened; an exception is logged and leaves oIS null, so the finally block
					// reports the data-channel error.
					oIS = oFTPClient.listFiles(null) ;
					if(oIS != null ){
						while(oIS.read() != -1);
					}
				}catch(Exception e){
					s_logger.info(I18NMessage.get(FtpConnectionImpFtp.class, 
							"FtpConnectionImpFtp.label6", 
							"验证FTP配置时无法建立数据通道"), e);
				}finally{
					if(oIS != null){
						oIS.close() ;
					}else{
						
						sErr = I18NMessage.get(FtpConnectionImpFtp.class, 
								"FtpConnectionImpFtp.label7", 
							"无法建立传输文件的数据通道,可能是网络的原因.") ;
					}
				}
				// After the data transfer the server sends a completion reply, which is read here
				// so it is not mistaken for the answer to the next command.
				oFTPClient.readReplyPending() ;
			}
			//设置二进制传输
			if(sErr == null  && !oFTPClient.setDataType(73)){
				sErr =I18NMessage.get(FtpConnectionImpFtp.class, 
						"FtpConnectionImpFtp.label8", 
						"目标服务器不支持二进制文件的传输.") ;
			}
			
			
		}catch(Exception e ){
			s_logger.info(
			I18NMessage.get(FtpConnectionImpFtp.class, 
					"FtpConnectionImpFtp.label9", 
					"验证FTP配置时,发生错误"), e);
			// The specific network exceptions are tested before the general IOException, because
			// each of them is also an IOException and would otherwise get the generic read/write
			// message.
			if(e instanceof UnknownHostException){
				return I18NMessage.get(FtpConnectionImpFtp.class, 
						"FtpConnectionImpFtp.label10", 
						"无法识别的服务器地址:") 
						 + oFtpConig.getHost() + ".";
			}
			if(e instanceof SocketTimeoutException){

				return I18NMessage.get(FtpConnectionImpFtp.class, 
						"FtpConnectionImpFtp.label11", 
						"连接到目标服务器超时:") 
						+ oFtpConig.getHost() + ".";
			}
			if(e instanceof SocketException){
				return I18NMessage.get(FtpConnectionImpFtp.class, 
						"FtpConnectionImpFtp.label12", 
						"无法连接到目标服务器:") 
						+ oFtpConig.getHost() + ".";
			}
			if(e instanceof IOException){
				return I18NMessage.get(FtpConnectionImpFtp.class, 
						"FtpConnectionImpFtp.label13", 
						"连接到服务器时,发生读写错误:")  
						+ e.getMessage() + ".";
			}
			return I18NMessage.get(FtpConnectionImpFtp.class, 
					"FtpConnectionImpFtp.label14", 
					"连接到服务器时,发生未知错误:") 
					+ e.getMessage()	  + ".";
		}finally{
			if(oFTPClient != null){
				oFTPClient.close() ;
			}
		}
		
		return sErr  ;
	}

	/**
	 * Does nothing if the session is still connected; otherwise it reuses or creates the client,
	 * connects, logs in and sets the data type. A rejected USER, PASS or data type closes the
	 * client before throwing code 1000. Finally it records the login directory for
	 * toHomeDirectory.
	 */
	@Override
	protected void open() throws Exception {
		if(m_oFtpClient != null && m_oFtpClient.isConnected()){
			return ;
		}
		if(m_oFtpClient == null){
			m_oFtpClient = new FtpClientPI();
			// The protocol listener is attached only when the client is first created, so a later
			// change to the debug level does not affect an existing client.
			if (s_logger.isDebugEnabled()) {
				m_oFtpClient.addProtocolListener(new PrintListener());
			}
		}
		FtpConfig oFtpConig = getFtpConfig() ;
		
		m_oFtpClient.setPassiveMode(oFtpConig.getPassive()) ;
		if(!m_oFtpClient.connect(oFtpConig.getHost(), oFtpConig.getPort(), null)){
			
			throw new WCMException(1000, 
					I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label15", 
					"FTP服务器链接失败") 
					 ) ;
		}

		m_oFtpClient.user(oFtpConig.getUserName()) ;
		if(m_oFtpClient.getReplyCode1st() !=  3){
			m_oFtpClient.close() ;
			
			throw new WCMException(1000, 
					I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label16", 
					"FTP服务器链接失败:") 
					+ m_oFtpClient.getReplyString() + ".") ;
		}
		m_oFtpClient.pass(oFtpConig.getPassWord()) ;
		if(m_oFtpClient.getReplyCode1st() !=  2){
			m_oFtpClient.close() ;
			
			throw new WCMException(1000, 
					I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label16", 
					"FTP服务器链接失败:") 
					 + m_oFtpClient.getReplyString() + ".") ;
		}
		if(!m_oFtpClient.setDataType(73)){
			m_oFtpClient.close() ;
			
			throw new WCMException(1000, 
					I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label16", 
					"FTP服务器链接失败:") 
					 + m_oFtpClient.getReplyString() + ".") ;
		}
		m_sHomePath = pwd() ;
	}
	/**
	 * Reads the path between the first and last double quote of the PWD reply. For example, the
	 * reply 257 "/home/u" gives nPos1 4 and nPos2 12, and so returns /home/u. A quote at index 0,
	 * no quotes or a single quote all fall through to the exception.
	 */
	private String pwd()throws Exception{
		assertOpen() ;
		m_oFtpClient.pwd() ;
		if(m_oFtpClient.getReplyCode1st() == 2){
			String sRepLine = m_oFtpClient.getReplyLine() ;
			int nPos1 = sRepLine.indexOf('"') ;
			int nPos2 = sRepLine.lastIndexOf('"') ;
			if(nPos2 > nPos1 && nPos1 > 0){
				return sRepLine.substring(nPos1 + 1, nPos2) ;
			}
		}
		
		throw new WCMException(
				I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label17", 
				"获取当前目录失败:") 
				+ m_oFtpClient.getReplyString() +  ".") ;
	}
	@Override
	protected void close() {
		if(m_oFtpClient != null && m_oFtpClient.isConnected()){
			m_oFtpClient.close() ;
			m_oFtpClient = null ;
			m_baUpBuffer = null ;
			m_sHomePath = null ;
		}
	}
	
	private void assertOpen() throws WCMException{
		if(m_oFtpClient == null || !m_oFtpClient.isConnected()){
			
			throw new WCMException(
					I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label18", 
					"FTP连接意外地关闭！")) ;
		}
	}

	/**
	 * Sends NOOP so an idle control connection is exercised; a broken link surfaces as an
	 * exception from the client or from assertOpen.
	 */
	@Override
	public void onIdle() throws Exception {
		assertOpen() ;
		//发出一个命令，测试数据链路是否连接正常
		m_oFtpClient.noop() ; 
	}
	
	@Override
	public boolean isReadOnly() throws Exception {
		assertOpen() ;
		m_oFtpClient.cwd(getFtpConfig().getRootPath()) ;
		if(m_oFtpClient.getReplyCode1st() != 2){
			throw new WCMException(
					I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label4", 
					"无效的的目标路径,没有权限或者路径不存在:") 
					+   m_oFtpClient.getReplyString()  + "." ) ;
		}
		String sTmpDir = getTempFileName(null) ;
		m_oFtpClient.mkd(sTmpDir) ;
		if(m_oFtpClient.getReplyCode1st() == 2){
			//可以创建目录,说明可以写
			m_oFtpClient.rmd(sTmpDir) ;
			return false ;
		}
		return true;
	}
	/**
	 * 确保目录已经存在
	 * 
	 * @param sPath
	 * @throws Exception 
	 */
	private void insureDirectory(String sPath) throws Exception{
		if(sPath == null || sPath.length() == 0){
			return ;
		}

		int nRep = m_oFtpClient.cwd(sPath) ;
		if(nRep == 250){
			return  ;
		}else if(nRep == 550){
			int nPos = sPath.lastIndexOf('/',sPath.length() - 2) ;
			if(nPos != -1 || sPath.length() > 1){
				insureDirectory(sPath.substring(0,nPos + 1)) ;
				String sName  = sPath.substring(nPos + 1 ,sPath.length() - 1) ;
				// The boolean result is ignored; the CWD that follows decides whether the
				// directory is usable, which also covers a directory created by someone else in
				// the meantime.
				createDirectory(sName  ) ;
				
				if(m_oFtpClient.cwd(sName ) == 250){
					return  ;
				}
			}
		}
		
		throw new WCMException(1006 ,
				I18NMessage.get(FtpConnectionImpFtp.class, 
						"FtpConnectionImpFtp.label19", "进入目录[")
				+ sPath  
				+ I18NMessage.get(FtpConnectionImpFtp.class, 
						"FtpConnectionImpFtp.label20", "]错误:") 
				+ m_oFtpClient.getReplyString()  ) ;
	}
	
	/**
	 * 在当前目录下创建目标目录
	 * 
	 * @param sName
	 * @return
	 * @throws Exception 
	 */
	private boolean createDirectory(String sName ) throws Exception{
		if(sName  == null  || sName .length() == 0){
			return false ;
		}
		//FTP命令：MKD（创建目录）
		m_oFtpClient.mkd(sName ) ;
		if(m_oFtpClient.getReplyCode1st() == 2 ){
			return true ;
		}
		s_logger.info("create directory '" + sName 
				+ "' failed:" + m_oFtpClient.getReplyString()) ;
		return false ;
	}
	private byte [] getUploadBuffer(){
		if(m_baUpBuffer == null ){
			// Uses the client's own buffer size when it reports a positive one, else 8192 bytes.
			if(m_oFtpClient != null && m_oFtpClient.getBufferSize() > 0){
				m_baUpBuffer =new byte[m_oFtpClient.getBufferSize()] ; 
			}else{
				m_baUpBuffer =new byte[4096 * 2] ;
			}
		}
		return m_baUpBuffer ;
	}
	@Override
	public String toAbsolutePath(String sPath) throws Exception {
		assertOpen() ;
		m_oFtpClient.cwd(sPath) ;
		if(m_oFtpClient.getReplyCode1st() == 2){
			m_oFtpClient.pwd() ;
			if(m_oFtpClient.getReplyCode1st() == 2){
				String sRepLine = m_oFtpClient.getReplyLine() ;
				int nPos1 = sRepLine.indexOf('"') ;
				int nPos2 = sRepLine.lastIndexOf('"') ;
				if(nPos2 > nPos1 && nPos1 > 0){
					return sRepLine.substring(nPos1 + 1, nPos2) ;
				}
			}
		}
		throw new WCMException( 
				I18NMessage.get(FtpConnectionImpFtp.class, 
				"FtpConnectionImpFtp.label21", "相对路径[")
				+ sPath  
				+ I18NMessage.get(FtpConnectionImpFtp.class, 
				"FtpConnectionImpFtp.label22", "]转换失败:") + m_oFtpClient.getReplyString()) ;
	}

	@Override
	public boolean uploadFile(String sSrcFile, String sDstPath) throws Exception {
		assertOpen() ;
		// /a/b/f.txt splits into the directory /a/b/ and the name f.txt; a path with no '/' gives
		// an empty directory, so the file goes to the current directory.
		int nPos = sDstPath.lastIndexOf('/') ;
		String sDir = sDstPath.substring(0, nPos + 1) ;
		String sFileName = sDstPath.substring(nPos + 1) ;
		//确保目录存在
		insureDirectory(sDir) ;
		int nRep = -1;
		InputStream oFIS = null ;
		OutputStream oFOS= null;
		Exception ex = null ;
		try{
			oFIS = new FileInputStream(sSrcFile) ;
			oFOS = m_oFtpClient.storeFile(sFileName, 0) ;
			if(oFOS != null ){
				int nTotal = 0 ;
				byte [] ba = getUploadBuffer() ;
				while((nRep = oFIS.read(ba)) != -1){
					oFOS.write(ba, 0, nRep) ;
				}
				// Both streams are closed before reading the reply, because the server sends the
				// transfer's final status only after the data stream ends; setting them to null
				// stops the finally block from closing them again.
				oFIS.close(); oFIS = null ;
				oFOS.close(); oFOS= null;
				m_oFtpClient.readReplyPending() ; //获取上传返回信息
				if(m_oFtpClient.getReplyCode1st() == 2 
						|| 150  == m_oFtpClient.getReplyCode() ){
					return true ;
				}
				
			}
			StringBuffer sb = new StringBuffer(512) ;
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, 
						"FtpConnectionImpFtp.label23", 
						"上传文件[")) ;
			sb.append(sSrcFile) ;
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, 
							"FtpConnectionImpFtp.label24", "]到[")) ;
			sb.append(sDstPath) ;
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, 
							"FtpConnectionImpFtp.label25", "]失败! ")) ;
			sb.append(m_oFtpClient.getReplyString()) ;

			// Thrown inside the try on purpose: it is caught, stored in ex and rethrown after the
			// finally block has closed both streams.
			throw new WCMException(1005, 
					sb.toString()) ;
		}catch(Exception e ){
			ex = e ;
		}finally{
			if(oFIS != null )try{oFIS.close() ;}catch(Exception e){};
			if(oFOS != null )try{oFOS.close() ;}catch(Exception e){};
		}
		
		if(ex != null ){
			throw ex ;
		}
		return false;
	}

	@Override
	public boolean hasTheFile(String sDstPath) throws Exception {
		return false;
	}
	@Override
	public boolean deleteFile(String sAbsDstPath) 
		throws Exception {
		assertOpen() ;
		m_oFtpClient.rnfr(sAbsDstPath) ;
		if(m_oFtpClient.getReplyCode1st() !=  3){
			//可能是文件不存在
			return true ;
		}
		//删除指定的文件
		m_oFtpClient.dele(sAbsDstPath) ;
		if(m_oFtpClient.getReplyCode1st() == 2 ){
			return true ;
		}
		
		throw new WCMException(1013,
				I18NMessage.get(FtpConnectionImpFtp.class, 
				"FtpConnectionImpFtp.label26", "删除文件[") 
				+ sAbsDstPath 
				+ I18NMessage.get(FtpConnectionImpFtp.class, 
				"FtpConnectionImpFtp.label20", "]错误:") 
				+ m_oFtpClient.getReplyString()  ) ;
	}
	
	@Override
	public boolean deleteDirectory(String sDirectory) 
		throws Exception {
		assertOpen() ;
		if(sDirectory.endsWith("/")){
			sDirectory = sDirectory.substring(0, sDirectory.length()-1) ;
		}
		//删除当前目录
		m_oFtpClient.rmd(sDirectory) ;
		if(m_oFtpClient.getReplyCode1st() ==  2){
			return true ;
		}
		//尝试将之改名
		int nPosDir = sDirectory.lastIndexOf('/') ;
		String sDir = sDirectory.substring(0,nPosDir + 1) ;
		String sName = sDirectory.substring(nPosDir + 1) ;
		String sNewName = getTempFileName(sName) ;
		
		StringBuffer sb = new StringBuffer(1024) ;
		sb.append(I18NMessage.get(FtpConnectionImpFtp.class, 
						"FtpConnectionImpFtp.label27", "删除目录[")) ;
		sb.append(sDirectory) ;
		sb.append(I18NMessage.get(FtpConnectionImpFtp.class, 
						"FtpConnectionImpFtp.label28", 
						"]失败,尝试将[")) ;
		sb.append(sName ) ;
		sb.append(I18NMessage.get(FtpConnectionImpFtp.class, 
						"FtpConnectionImpFtp.label29", 
						"]重命名为[")) ;
		sb.append(sDir) ;
		sb.append(sNewName) ;
		sb.append("],") ;
		
		//切换到所在的目录
		if(m_oFtpClient.cwd(sDir) != 250){
			return false ;
		}
		//重命名
		m_oFtpClient.rnfr(sName ) ;	
		if(m_oFtpClient.getReplyCode1st() != 3){
			return false ;
		}
		m_oFtpClient.rnto(sNewName  );
		if(m_oFtpClient.getReplyCode1st() != 2){
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label31", "目录重命名为[")) ;
			sb.append(sNewName) ;
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, "FtpConnectionImpFtp.label30", "]失败:")) ;
			sb.append(m_oFtpClient.getReplyString() + ".") ;
			throw new WCMException(1013, 
					sb.toString()) ;
		}
		return true ;
	}

	@Override
	public boolean renameFile(String sOldPath, String sNewFileName)
			throws Exception {
		assertOpen();
		int iPos = sOldPath.lastIndexOf('/') ;
		String sDir = sOldPath.substring(0, iPos + 1) ;
		String sOldFileName = sOldPath.substring(iPos + 1) ;
		
		StringBuffer sb = new StringBuffer(1024) ;
		sb.append(I18NMessage.get(FtpConnectionImpFtp.class, 
					"FtpConnectionImpFtp.label32", "尝试将[")).append(sOldPath) ;
		sb.append(I18NMessage.get(FtpConnectionImpFtp.class, 
					"FtpConnectionImpFtp.label29", 
					"]重命名为[")) ;
		sb.append(sDir).append(sNewFileName).append("]," );
		
		int nRep = m_oFtpClient.cwd(sDir);
		if(nRep != 250){
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, 
					"FtpConnectionImpFtp.label19", 
					"进入目录[")).append(sDir) ;
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, 
					"FtpConnectionImpFtp.label30", 
					"]失败:")) ;
			sb.append(m_oFtpClient.getReplyString()) ;
			throw new WCMException(1013, 
					sb.toString()) ;
		}
		
		m_oFtpClient.rnfr(sOldFileName ) ;	
		if(m_oFtpClient.getReplyCode1st() != 3){
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, 
						"FtpConnectionImpFtp.label33", 
						"重命名(RNFR)[") ) ;
			sb.append(sOldFileName ).append(I18NMessage.get(FtpConnectionImpFtp.class, 
						"FtpConnectionImpFtp.label30",
						"]失败:")) ;
			sb.append(m_oFtpClient.getReplyString()) ;
			throw new WCMException(1013, 
					sb.toString()) ;
		}
		
		m_oFtpClient.rnto(sNewFileName );
		if(m_oFtpClient.getReplyCode1st() != 2){
			sb.append(I18NMessage.get(FtpConnectionImpFtp.class, 
					"FtpConnectionImpFtp.label34", 
					"重命名(RNTO)[")) ;
			sb.append(sNewFileName).append(I18NMessage.get(FtpConnectionImpFtp.class, 
					"FtpConnectionImpFtp.label30",
					"]失败:")) ;
			sb.append(m_oFtpClient.getReplyString()) ;
			throw new WCMException(1013, 
					sb.toString()) ;
		}
		return true;
	}

	@Override
	protected void toHomeDirectory() throws Exception {
		assertOpen() ;
		if(m_sHomePath == null){
			return ;
		}
		//FTP 命令：CWD（切换到初始目录）
		m_oFtpClient.cwd(m_sHomePath) ;
		if(m_oFtpClient.getReplyCode1st() == 2 ){
			return ;
		}
		throw new WCMException(I18NMessage.get(FtpConnectionImpFtp.class, 
				"FtpConnectionImpFtp.label35", 
				"恢复初始目录[") 
				+ m_sHomePath
				+ I18NMessage.get(FtpConnectionImpFtp.class, 
				"FtpConnectionImpFtp.label36", 
				"]失败") 
				+ m_oFtpClient.getReplyString()  ) ;
	}
	
	/**
	 * Builds a sample configuration and prints the verifyConfig result, which is null when every
	 * check passes.
	 */
	public static void main(String [] args){
		FtpConfig oFtpConig = new FtpConfig() ;
		oFtpConig.setProtocol("FTP") ;
		oFtpConig.setHost("203.0.113.64") ;
		oFtpConig.setPort(21) ;
		oFtpConig.setUserName("ftpuser") ;
		oFtpConig.setPassWord("<password>") ;
		oFtpConig.setRootPath("/export/home/ftpuser/uploads") ;
		oFtpConig.setPassive(false) ;
		oFtpConig.setMaxClient(10) ;
		FtpConnection oFCon = new FtpConnectionImpFtp() ;
		oFCon.setConfig(oFtpConig) ;
		System.out.println(oFCon.verifyConfig()) ;
	}
	
}
