/*
 * Copies files between cluster nodes. send reads a whole file into memory and publishes a
 * persistent three-slot message: the FILE.UPD tag, the path relative to the local WCM_PATH, and
 * the bytes. receive rebuilds the absolute path under this node's WCM_PATH, rejects paths that
 * resolve outside it, and writes the bytes to a timestamped file that then replaces the target.
 * All state is static and is set once by initIfNeed, which both entry points call first.
 */
package com.calbedor.cluster;

import com.calbedor.DreamFactory;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * <p>Title: Cluster文件同步消息的发送与接收处理</p>
 */
public class FileMsgProcessor{

	/**
	 * 日志对象
	 */
	private static Logger logger = Logger.getLogger(FileMsgProcessor.class);
	
	/**
	 * Cluster服务引用
	 */
	private static TRSWCMClusterServer m_oClusterServer = null;
	
	/**
	 * 是否启动集群
	 */
	private static boolean m_bClsutered = false;

	/**
	 * Set once the first initialisation attempt finishes, whether it succeeds or not, so the
	 * factory lookup runs at most once per class load.
	 */
	private static boolean m_bInited = false;

	/**
	 * Local root, given a trailing platform separator by initIfNeed; file names in messages are
	 * relative to it.
	 */
	private static String m_sLocalWcmPath = null;
	/**
	 * 发送文件更新消息给Cluster<br>
	 * 未启用集群时直接返回
	 * @param filename 文件名称
	 */
	public static void send( String filename ){
		initIfNeed();

		if(! m_bClsutered){
			return;
		}
		Object[] params = new Object[3];

        params[ 0 ] = "FILE.UPD";
        // Strips the root by length only, so the name must begin with the local root for the
        // result to be a relative path.
        params[ 1 ] = resolveFileName(filename, true);
        InputStream fis = null;
        ByteArrayOutputStream bos = null;
        try{
        	fis = new FileService(filename).getInputStream();
        	byte[] buff = new byte[1024];

        	bos = new ByteArrayOutputStream(2048);
        	int nLen = 0;
        	// Reads 1 KB chunks until read reports end of stream; the whole file is held in memory
        	// before it is sent.
        	while((nLen = fis.read(buff)) > 0){
        		bos.write(buff, 0, nLen);
        	}
        	bos.flush();
        	params[2] = bos.toByteArray();
        }catch (Exception e){
        	logger.error("Failed to read file. No message sended.", e);
        	// Any read failure logs and returns without sending; the finally block still closes
        	// both streams.
        	return;
        }finally{
        	if(bos != null){
        		try{bos.close();}catch(Exception e){;}
        	}
        	if(fis != null){
        		try{fis.close();}catch(Exception e){;}
        	}
        }

		if ( logger.isDebugEnabled( ) )
        {
            StringBuffer buff = new StringBuffer( 128 );
            buff.append( "Cluster Msg Send: " );
            buff.append( "MsgType=" );
            buff.append( params[0] );
            buff.append( ", " );
            buff.append( "FileName=" );
            buff.append( params[1] );
            logger.debug( buff.toString(), new Exception("For call stack inspect.") );
        }
		m_oClusterServer.sendMsg( params, true );
	}

	private static String resolveFileName(String filename, boolean truncate){
		String resolvedFileName = null;
		if(truncate){
			resolvedFileName = filename.substring(m_sLocalWcmPath.length());
		}else{
			resolvedFileName = m_sLocalWcmPath + filename;
		}
		if(logger.isDebugEnabled()){
			logger.debug("Message about file: " + resolvedFileName);
		}
logger.fatal("Message about file: " + resolvedFileName);		
		return resolvedFileName;
	}

	private static boolean isInsideWcmPath(String filename){
		try{
			// Both paths are canonicalised so that .. segments and links are resolved before the
			// prefix test; the appended separator keeps a sibling such as /wcm2 from matching root
			// /wcm.
			String base = new File(m_sLocalWcmPath == null ? "" : m_sLocalWcmPath).getCanonicalPath();
			String target = new File(filename).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}catch(IOException e){
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

	private static synchronized boolean initIfNeed(){
		if(m_bInited)
			return m_bClsutered;
		
		m_oClusterServer = (TRSWCMClusterServer)DreamFactory.createObjectById( "TRSWCMClusterServer" );
		m_bInited =true;
		if ( m_oClusterServer == null || m_oClusterServer.getContext() == null)
		{
			m_bClsutered = false;
			return false;
		}
		m_bClsutered = m_oClusterServer.getContext().getConfig().isEnabled();
		m_sLocalWcmPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
logger.fatal(m_sLocalWcmPath);		
		// Ensures a trailing separator so relative names can be appended directly.
		m_sLocalWcmPath = CMyString.setStrEndWith(m_sLocalWcmPath, File.separatorChar);
logger.fatal(m_sLocalWcmPath);
		return m_bClsutered;
	}
	/**
	 * 根据消息内容在本地恢复文件
	 * 
	 * @param params 按照约定，来自消息本身的属性信息
	 */
	static void receive( Object[] params ){
		initIfNeed();

		// Slot 1 holds the relative name and slot 2 the bytes, as send builds them; the root check
		// below runs on the rebuilt absolute path.
		String filename = resolveFileName((String)params[1], false);
		byte[] content = (byte[])params[2];

		if (!isInsideWcmPath(filename)) {
			logger.error("File is outside of WCM_PATH: " + filename);
			return;
		}

		if ( logger.isDebugEnabled( ) ){
			StringBuffer buff = new StringBuffer( 128 );
			buff.append( "Cluster Msg Received: " );
			buff.append( "MsgType=" );
			buff.append( params[ 0 ] );
			buff.append( ", " );
			buff.append( "FileName=" );
			buff.append( filename );
			if ( content.length > 0 ){
				buff.append( ", " ).append( "Content(ISO8859)=");
				try {
					buff.append( new String( content, "ISO-8859-1" ) );
				} catch ( UnsupportedEncodingException e ) { }
			}
			else{
				buff.append( "Content=Empty" );
			}
			logger.debug( buff.toString() );
		}

		FileStore file = new FileService(filename);
		if (file.isDirectory()) {
		    logger.error(
		    	filename + " is a directory.");
		} else {
			// Writes to a sibling file named with a second-resolution timestamp, then deletes the
			// original and renames, so the target is replaced only after all bytes are written.
			String fn = filename + "." + CMyDateTime.now().toString( "yyyyMMddHHmmss" );
			OutputStream fos = null;
			FileStore newFile = new FileService(fn);
			boolean ok = false;
			Exception error = null;
			try{

				if (!newFile.getParentFileStore().exists()) {
					newFile.getParentFileStore().mkdirs();
				}
				fos = newFile.getOutputStream();

				fos.write(content);
				fos.flush();
				fos.close();
				if (file.exists()){
					file.delete();
				} else {
					if(logger.isDebugEnabled()){
						logger.debug("cluster add new file: " + filename);
					}
				}
				ok = newFile.renameTo( file );
			} catch (Exception ex) {
				error = ex;
			} finally {
				if ( fos != null ){
					try { fos.close(); } catch (Exception e) { ; }
				}
			}
			// Covers both a false rename and a thrown exception; in the rename case the logged
			// error is null.
			if (!ok) {
				logger.error("Failed to process file: " + filename,
						error);
			}
		}
	}
}
