/*
 * Runs a fix upgrade on its own thread and publishes the results to callers that poll for them.
 * The update server, fix URL, running flag and result map are static, shared by every instance.
 * newInstance(user, true) checks the version, proves the Ant command works by running a test
 * build, reads the fix URL and creates a new update server, unless a run is in progress. run()
 * lets one run proceed at a time, records the upgrade start and end, and applies the needed fixes.
 * It rebuilds component resources only when fixes were applied. Its outcome goes into the result
 * map under upper-case keys, read back through getParameter.
 */
package com.calbedor.update.wcm;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.tools.CommonResourceBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class UpdateFixController extends Thread{
	private static Logger logger = Logger.getLogger(UpdateFixController.class);
	/**
	 * Shared by all instances; results from one run stay visible until resetParams clears them.
	 */
	private static Map paramMap = new HashMap();
	/**
	 * Written under the class lock in run(); isRunning reads it without that lock.
	 */
	private static boolean m_bRunning = false;
	private User m_oLoginUser = null;
	private static WCMUpdateServer updateServer = null;
	private static String m_sFixUrl = null;
    private static final int SUCCESS = 0;
	private static String m_sTestAntPath = "WEB-INF"+File.separatorChar+"classes"+File.separatorChar+"updatefix"
							+File.separatorChar+"test_ant_path_build.xml";

	/**
	 * With _bNewUpdateServer false the current static server is kept, so query methods depend on
	 * an earlier creation.
	 */
	public static UpdateFixController newInstance(User _loginUser,boolean _bNewUpdateServer) throws Exception{
		UpdateFixController controller = new UpdateFixController();
		controller.m_oLoginUser = _loginUser;
		initUpdateServer(_bNewUpdateServer);
		return controller;
	}
	
	public static UpdateFixController newInstance(User _loginUser) throws Exception{
		return newInstance(_loginUser,false);
	}
	
	private static void initUpdateServer(boolean _bNewUpdateServer) throws Exception{
		// Skipped while a run is active, so the running thread's server is never replaced
		// mid-upgrade.
		if(!m_bRunning && _bNewUpdateServer){
			validVersion();
			validConfig();
			initFixUrl();
			if(logger.isDebugEnabled()) logger.info("=========开始初始化updateServer======");
			updateServer = new WCMUpdateServer(m_sFixUrl);
		}		
	}
	//判断当前版本是否允许fix升级
	private static boolean validVersion() throws Exception{
		String[] sCurrVersionInfo = WCMVersionInfo.getVersionInfo();
		// The build part of the version info must contain the required build string, or the
		// upgrade is refused.
		if( sCurrVersionInfo[1].indexOf("1095.14304")<0 ){
			throw new Exception("当前版本为[v"+sCurrVersionInfo[0]+"-"+sCurrVersionInfo[1]+"]，不能做FIX升级，请先升级系统到【V65-1095.14304】版本！");
		}
		return true;
	}
	
	private static boolean validConfig() throws Exception{
		String sCmdAnt = UpdateConfigManager.getCmdAnt();
		String sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		// The configured WCM path must exist before the test build path is built from it.
		if(!CMyFile.fileExists(sWCMPath) )
			throw new Exception("请修改WEB-INF/classes/TRSWCMApp.ini文件，确保WCM_Path设置正确！目前配置为【"+sWCMPath+"】");
		sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);
		String sConfigFilePath = sWCMPath + m_sTestAntPath;
		try{
			// Any failure, including a nonzero Ant exit code, is rethrown as an Ant path
			// configuration error.
			exec(new String[]{sCmdAnt,"-f",sConfigFilePath},null);
		}catch(Exception e){
			throw new Exception("ant命令路径配置有误,请在文件【WEB-INF/classes/updatefix/config.properties】文件中配置正确CMD_ANT的路径，设置后需要重启应用！！"
					,e);
		}
		return true;
	}
	
	public boolean validFixIndexFile() throws Exception{
		return updateServer.validUploadFixIndexFile(); 
	}
	
	public boolean isConfigFixUrl() throws Exception{
		return !CMyString.isEmpty(m_sFixUrl);
	}
	
	public boolean isExistsIndexFile() throws Exception{
		return updateServer.isExistsIndexFile(); 
	}
	
	private static void initFixUrl() throws Exception{
		m_sFixUrl = UpdateConfigManager.getFixUrl();
		// A trailing '/' is ensured so fix names can be appended; an empty URL is left unchanged.
		if(!CMyString.isEmpty(m_sFixUrl))
			m_sFixUrl =  CMyString.setStrEndWith(m_sFixUrl, '/');;
	}
	
	public WCMUpdateServer getUpdateServer() throws Exception {
		return updateServer;
	}
	
	public String getUpdateTimeStamp() throws Exception{
		return updateServer.getTimestamp();
	}

	//获取已经升级fix的信息
	public String getCurrUpgradeMsg(boolean bContainUpdated){
		String sAllInfo = "";
		try {
			// Failures become a message string instead of propagating to the caller.
			sAllInfo = updateServer.getCurrFixInfo(bContainUpdated);
		} catch (Exception e) {
			sAllInfo = "获取系统fix信息出现异常";
			logger.error(sAllInfo,e);
		}
    	return sAllInfo; 
	}
	
	//获取需要更新的fix
	public Map getNeedUpdateFixes() throws Exception{
		return updateServer.getNeedUpdateFixes();
	}
	
	/**
	 * fix中是否有更新到系统中去的
	 * @param _sFixKey 版本号
	 * @return true - 有更新。false - 没有更新
	 */
	public boolean isUpdated(String _sFixKey){
		return updateServer.isUpdated(_sFixKey);
	}
	
	public boolean hasError(String _sFixKey){
		return updateServer.hasError(_sFixKey);
	}
	
	public String getError(String _sFixKey){
		return updateServer.getErrorInfo(_sFixKey);
	}
	
	public ArrayList getAllFixes(){
		return updateServer.getAllFixes();
	}

	/**
	 * 更新线程
	 */
	public void run(){
		// The check and the set of m_bRunning are made atomic under the class lock, so only one
		// run proceeds at a time.
		synchronized(UpdateFixController.class){
			if( m_bRunning ){//已有线程进入，则当前线程退出
				return;
			}
			m_bRunning = true;
		}
		Map uodateFixMap = null;
		IUpdateFixStatus recodeBeginUpgrade = new UpdateFixStatus();
    	try{
    		ContextHelper.initContext(m_oLoginUser);
			// The start is recorded before any work; the finally block records the end whatever
			// happens.
			recodeBeginUpgrade.recodeBeginUpgrade();
			uodateFixMap = updateServer.getNeedUpdateFixes();
			// With no fixes needed, neither the update nor the resource build runs.
			if(uodateFixMap.size()>0){
				updateServer.update();
				buildResource(); // 组件化编译
			}
			// Set only on success; on failure ERRORMSG is set instead.
			setParameter("PROCESSORFINISHEDFLAG", "true");
    	}catch(Exception e){
			logger.error("更新fix包出现异常！",e);
			setParameter("ERRORMSG","更新fix包出现异常,详细信息请查看日志文件!");
		}finally{
	    	if(logger.isDebugEnabled()) logger.info("=========部署运行完成======");
			try{
				// A failure to record the end is swallowed so results are still published and the
				// running flag is still cleared.
				recodeBeginUpgrade.recodeEndUpgrade();
			}catch(Exception e){
			}finally{
				// The timestamp, conflicts and manual-work notes are published after success and
				// after failure alike.
				setParameter("TIMESTAMP",updateServer.getTimestamp());
				setParameter("CONFLICTFILES",updateServer.getConflictFiles());
				setParameter("MANUALWORKINFO",updateServer.getManualWorkInfo());
				// Cleared under the same lock as the check, so the next run can start.
				synchronized(UpdateFixController.class){ m_bRunning = false; }
				ContextHelper.clear();
			}
		}
	}
	
	public void setParameter(String _paramName,Object _paramValue) 
	{
		// Upper-casing makes names case-insensitive: errorMsg and ERRORMSG address the same entry.
		paramMap.put(_paramName.toUpperCase(), _paramValue);
	}

	public boolean isRunning() {
		return m_bRunning;
	}
	
	public void resetParams(){
		paramMap.clear();
	}

	public Object getParameter(String _paramName) 
	{
		if(logger.isDebugEnabled()) logger.info("=========paramname:==========="+_paramName+"============");
		return paramMap.get(_paramName.toUpperCase());
	}
	
	/**
	 * 组件化API
	 */
	private void buildResource() throws Exception
	{
		String sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);
		// Component resources are rebuilt under the app folder of the WCM path.
		String sAppPath = sWCMPath + "app" + File.separator;
		CommonResourceBuilder.build(sAppPath);
	}
	
	/**
	 * Runs a command and collects stdout and stderr into one buffer. A nonzero exit throws with
	 * the captured text; otherwise result[0], if given, receives the trimmed output.
	 */
	static int exec(String[] cmd,String[] result) throws Exception{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		final Process proc = Runtime.getRuntime().exec(cmd);  
		final InputStream pis = proc.getInputStream();
		final InputStream per = proc.getErrorStream();
		try{
	        // Stderr is drained on its own thread so neither pipe can fill and stall the process
	        // while the other is read. Bytes from the two streams may interleave.
	        Thread t = new Thread() {  
	          public void run() {  
		            try {  
		              int nByte = 0;  
		              while ((nByte=per.read()) != -1) {  
		                  baos.write(nByte);  
		              }  
		            }  
		            catch (Exception e) {  
		              e.printStackTrace();  
		            }  
		          }
	        };  
	        t.start(); // 当作进程启动之后就开始执行读操作，而不定非得等到执行完waitFor之类的才读  
	        int nByte = 0; 
	        while ((nByte=pis.read()) != -1) {  
	            baos.write(nByte);  
	        }
	        // Joining before reading the buffer ensures all stderr bytes are in it.
	        t.join(); // 等待错误输出读取线程结束  
	        int exitCode = proc.waitFor();  
	        // Decoded with the platform default charset.
	        String msg = new String(baos.toByteArray());
	        if (exitCode != UpdateFixController.SUCCESS) {  
	        	throw new Exception("ant exe fail:"+exitCode+",msg="+msg);
	        }  
	        // With a null or empty result array, the output is only used in the failure message.
	        if(result != null && result.length>0){
	        	result[0] = msg.trim();
	        }
			return SUCCESS;
		}finally{
			// Both streams are closed even when the command fails, and errors from closing are
			// ignored.
			if(pis != null){
				try {
					pis.close();
				} catch (Exception e) {
				}
			}
			if(per != null){
				try {
					per.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
