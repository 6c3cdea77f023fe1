/*
 * Runs the online fix update on a background thread and exposes its progress through a class-wide
 * parameter map. newInstance with a true flag validates the installed version, the ant command and
 * the configured fix URL, then replaces the shared WCMUpdateServer, but only while no run is in
 * progress. run() allows one update at a time through the static m_bRunning flag. It records the
 * start, applies pending fixes and rebuilds app resources, and in every outcome publishes
 * timestamp, conflict files and manual-work info before clearing the flag. Callers poll
 * getParameter for keys such as PROCESSORFINISHEDFLAG or ERRORMSG.
 */
package com.calbedor.update.wcm;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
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

public class UpdateFixController extends Thread
{

	private static Logger logger = Logger.getLogger(UpdateFixController.class);

    /**
     * Static, so status written by any instance is visible to, and cleared by, every other; keys
     * are stored upper-cased.
     */
    private static Map paramMap = new HashMap();//存储升级的状态信息变量
    
	/**
	 * Class-wide busy flag, written under the UpdateFixController.class lock in run().
	 */
	private static boolean m_bRunning = false;// 是否运行中 true:运行中, false:没有运行
    
	private User m_oLoginUser = null;// 当前登录用户
    
	/**
	 * Shared by all instances; null until newInstance is called with a true flag, and the
	 * delegating getters below depend on it.
	 */
	private static WCMUpdateServer updateServer = null;// 在线升级业务类
    
	private static String m_sFixUrl = null;// 系统升级包地址
    
	private static final int SUCCESS = 0;// ant执行正常

	// 用于测试ant工具是否可用的脚本路径
	private static String m_sTestAntPath = "WEB-INF"+File.separatorChar+"updatefix"+File.separatorChar+"test_ant_path_build.xml";

	public static UpdateFixController newInstance(User _loginUser, boolean _bNewUpdateServer) throws Exception 
	{
		// The login user is per instance while the update server is class-wide; newInstance(user)
		// passes false and so reuses whichever server was created earlier.
		UpdateFixController controller = new UpdateFixController();
		controller.m_oLoginUser = _loginUser;
		initUpdateServer(_bNewUpdateServer);
		return controller;
	}

	public static UpdateFixController newInstance(User _loginUser) throws Exception 
	{
		return UpdateFixController.newInstance(_loginUser, false);
	}

	/**
	 * 初始化更新服务器
	 */
	private static void initUpdateServer(boolean _bNewUpdateServer) throws Exception
	{

		// Validation runs in order: version, then the ant check, then the fix URL, and the server
		// is built only if all three pass. During a run the existing server is kept.
		if (!m_bRunning && _bNewUpdateServer)// 当前程序没有运行且需要新建更新服务
		{
			// 判断当前系统版本是否为7.0版本，不是7.0版本不能升级
			validVersion();
			// 判断配置文件是否正确
			validConfig();
			// 从配置文件获取fix地址
			initFixUrl();

			if (logger.isDebugEnabled())
			{
				logger.info("=========\u5f00\u59cb\u521d\u59cb\u5316updateServer======");
			}

			// 初始化更新服务业务对象
			updateServer = new WCMUpdateServer(m_sFixUrl);
		}
	}

	/**
	 * 校验当前版本是否为WCM70版本
	 * 
	 * @return
	 * @throws Exception
	 */
	private static boolean validVersion() throws Exception
	{
		String[] sCurrVersionInfo = WCMVersionInfo.getVersionInfo();
		// The first version element must contain '7.0' as a substring, so '7.0' or 'V7.0.2' pass
		// and '6.5' throws.
		if (sCurrVersionInfo[0].indexOf("7.0") < 0)
		{
			throw new Exception(
					"\u5f53\u524d\u7248\u672c\u4e3a[" + sCurrVersionInfo[0] + "-" + sCurrVersionInfo[1] + "]\uff0c\u4e0d\u80fd\u505aFIX\u5347\u7ea7\uff0c\u8bf7\u5148\u5347\u7ea7\u7cfb\u7edf\u5230\u3010V7.0\u3011\u7248\u672c\uff01");
		}
		return true;
	}

	/**
	 * 校验配置文件是否可用
	 * 
	 * @return
	 * @throws Exception
	 */
	private static boolean validConfig() throws Exception
	{
		String sCmdAnt = UpdateConfigManager.getCmdAnt();// 获取ant命令程序加系统路径

		// 校验命令行是否可用
		String sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");// 获取WCM路径的绝对路径

		// Existence is checked on the raw WCM_PATH, before the separator is appended.
		if (!CMyFile.fileExists(sWCMPath))// 校验TRSWCMApp.ini文件内WCM路径是否存在
		{
			throw new Exception("\u8bf7\u4fee\u6539WEB-INF/classes/TRSWCMApp.ini\u6587\u4ef6\uff0c\u786e\u4fddWCM_Path\u8bbe\u7f6e\u6b63\u786e\uff01\u76ee\u524d\u914d\u7f6e\u4e3a\u3010" + sWCMPath
					+ "\u3011");
		}

		sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);// 将WCM路径的绝对路径用系统路径分隔符结尾。

		// The test script is '<WCM_PATH>/WEB-INF/updatefix/test_ant_path_build.xml', run as
		// '<CMD_ANT> -f <script>'.
		String sConfigFilePath = CMyString.setStrEndWith(sWCMPath, File.separatorChar)+m_sTestAntPath;

		try
		{
			// 执行测试脚本，校验ant命令是否可用
			UpdateFixController.exec(new String[] { sCmdAnt, "-f", sConfigFilePath }, null);

			return true;

		}
		catch (Exception e)
		{
			// Any failure, including a non-zero ant exit code thrown by exec, is rewrapped with
			// the original exception as cause.
			throw new Exception("\u6821\u9a8cant\u7684\u53ef\u7528\u6027\u65f6\u51fa\u9519\uff0c\u53ef\u80fd\u662fant\u547d\u4ee4\u8def\u5f84\u914d\u7f6e\u6709\u8bef,\u8bf7\u5728\u6587\u4ef6\u3010WEB-INF/updatefix/config.properties\u3011\u6587\u4ef6\u4e2d\u914d\u7f6e\u6b63\u786eCMD_ANT\u7684\u8def\u5f84\uff0c\u8bbe\u7f6e\u540e\u9700\u8981\u91cd\u542f\u5e94\u7528\uff01\uff01", e);
		}
	}

	public boolean validFixIndexFile() throws Exception
	{
		return updateServer.validUploadFixIndexFile();
	}

	public boolean isConfigFixUrl() throws Exception
	{
		// initFixUrl allows an empty FIX_URL, so this is how callers learn that no address is
		// configured.
		return !CMyString.isEmpty(m_sFixUrl);
	}

	public boolean isExistsIndexFile() throws Exception
	{
		return updateServer.isExistsIndexFile();
	}

	private static void initFixUrl() throws Exception
	{
		m_sFixUrl = UpdateConfigManager.getFixUrl();// 获取配置的FIX地址
		if (!CMyString.isEmpty(m_sFixUrl))// 判断获取的地址是否为空
		{
			// A trailing '/' is added before comparing, so 'x' and 'x/' both match a URL_GET_FIX
			// of 'x/'; any other non-empty value throws.
			m_sFixUrl = CMyString.setStrEndWith(m_sFixUrl, '/');
			if (!m_sFixUrl.equals(WCMUpdaterConstants.URL_GET_FIX))
			{
				throw new Exception("\u8bf7\u5728\u6587\u4ef6\u3010WEB-INF/updatefix/config.properties\u3011\u4e2d\u914d\u7f6e\u6b63\u786e\u7684fix\u66f4\u65b0\u5730\u5740\uff01");
			}
		}
	}

	public WCMUpdateServer getUpdateServer() throws Exception
	{
		return updateServer;
	}

	public String getUpdateTimeStamp() throws Exception
	{
		return updateServer.getTimestamp();
	}

	/**
	 * 返回当前WCM的版本的系统信息
	 * @param bContainUpdated
	 * @return
	 * @throws WCMException
	 */
	public String getCurrUpgradeMsg(boolean bContainUpdated) throws WCMException
	{
		String sAllInfo = "";
		try
		{
			sAllInfo = updateServer.getCurrFixInfo(bContainUpdated);// 返回当前WCM的版本的系统信息
		}
		catch (Exception e)
		{
			sAllInfo = "\u83b7\u53d6\u7cfb\u7edffix\u4fe1\u606f\u51fa\u73b0\u5f02\u5e38";
			logger.error(sAllInfo, e);
			throw new WCMException(sAllInfo, e);
		}
		return sAllInfo;
	}

	public Map getNeedUpdateFixes() throws Exception
	{
		return updateServer.getNeedUpdateFixes();
	}

	public boolean isUpdated(String _sFixKey)
	{
		return updateServer.isUpdated(_sFixKey);
	}

	public boolean hasError(String _sFixKey)
	{
		return updateServer.hasError(_sFixKey);
	}

	public String getError(String _sFixKey)
	{
		return updateServer.getErrorInfo(_sFixKey);
	}

	public ArrayList getAllFixes()
	{
		return updateServer.getAllFixes();
	}

	@Override
	public void run()
	{
		// Checking and then setting the flag is atomic under the class lock, so only one run()
		// proceeds at a time.
		synchronized (UpdateFixController.class)
		{
			// A second concurrent run() returns at once without touching the status parameters.
			if (m_bRunning)
				return;
			m_bRunning = true;
		}
		
		// 记录升级的开始与结束状态
		IUpdateFixStatus recodeBeginUpgrade = new UpdateFixStatus();
		
		try
		{
			// Binds the login user's context to this thread; it is cleared in the innermost
			// finally.
			ContextHelper.initContext(m_oLoginUser);

			// 记录升级开始
			recodeBeginUpgrade.recodeBeginUpgrade();

			// 检查需要安装的补丁数量
			Map uodateFixMap = updateServer.getNeedUpdateFixes();

			// With nothing to install, the update and resource rebuild are skipped, but the
			// finished flag is still set.
			if (uodateFixMap.size() > 0)// 如果需要更新fix补丁的数量大于0，则更新fix补丁
			{
				updateServer.update();
				buildResource();
			}
			UpdateFixController.this.setParameter("PROCESSORFINISHEDFLAG", "true");
		}
		catch (Exception e)
		{
			logger.error("\u66f4\u65b0fix\u5305\u51fa\u73b0\u5f02\u5e38\uff01", e);
			// On failure only ERRORMSG is set and PROCESSORFINISHEDFLAG is left as it was, so
			// pollers must check both.
			UpdateFixController.this.setParameter("ERRORMSG", "\u66f4\u65b0fix\u5305\u51fa\u73b0\u5f02\u5e38,\u8be6\u7ec6\u4fe1\u606f\u8bf7\u67e5\u770b\u65e5\u5fd7\u6587\u4ef6!");
		}
		finally
		{
			if (logger.isDebugEnabled())
			{
				logger.info("=========\u90e8\u7f72\u8fd0\u884c\u5b8c\u6210======");
			}
			try
			{
				// An error while recording the end is swallowed so the status publishing below
				// still runs.
				recodeBeginUpgrade.recodeEndUpgrade();
			}
			catch (Exception e)
			{
			}
			finally
			{
				// These run after success or failure, so pollers see conflict files even for a
				// failed update; the flag is then cleared under the same lock used to set it.
				UpdateFixController.this.setParameter("TIMESTAMP", updateServer.getTimestamp());
				UpdateFixController.this.setParameter("CONFLICTFILES", updateServer.getConflictFiles());
				UpdateFixController.this.setParameter("MANUALWORKINFO", updateServer.getManualWorkInfo());
				synchronized (UpdateFixController.class) { m_bRunning = false; }
				ContextHelper.clear();
			}
		}
	}

	// 设置一些升级状态变量
	public void setParameter(String _paramName, Object _paramValue)
	{
		// Upper-casing makes keys case-insensitive: setParameter("timestamp", v) and
		// getParameter("TimeStamp") address the same entry.
		paramMap.put(_paramName.toUpperCase(), _paramValue);
	}

	public boolean isRunning()
	{
		return m_bRunning;
	}

	public void resetParams()
	{
		// Clears status for every instance, since the map is static.
		paramMap.clear();
	}

	// 获取一些升级状态变量
	public Object getParameter(String _paramName)
	{
		if (logger.isDebugEnabled())
		{
			logger.info("=========paramname:===========" + _paramName + "============");
		}

		return paramMap.get(_paramName.toUpperCase());
	}

	/**
	 * 编译WCM_PATH下app目录的资源文件
	 * @throws Exception
	 */
	private void buildResource() throws Exception
	{
        String sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
        sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);
        // Resources are built from '<WCM_PATH>/app/'.
        String sAppPath = sWCMPath + "app" + File.separator;
        CommonResourceBuilder.build(sAppPath);

    }

    static int exec(String[] cmd, String[] result) throws Exception
    {
        // 启动子进程
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The array form runs the program in cmd[0] directly with the remaining elements as
        // arguments, without a shell.
        Process proc = Runtime.getRuntime().exec(cmd);
        InputStream pis = proc.getInputStream();
        InputStream per = proc.getErrorStream();
        try
        {
            // 另起线程读取错误输出，避免子进程阻塞
            Thread t = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        int nByte = 0;
                        while ((nByte = per.read()) != -1)
                        {
                            // stdout and stderr bytes go into one buffer, so msg holds both
                            // streams interleaved.
                            baos.write(nByte);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            t.start();
            int nByte = 0;
            while ((nByte = pis.read()) != -1)
            {
                baos.write(nByte);
            }
            // Joining before waitFor ensures every stderr byte is in the buffer before msg is
            // built.
            t.join();
            int exitCode = proc.waitFor();
            // Bytes are decoded with the platform default charset.
            String msg = new String(baos.toByteArray());
            // A non-zero exit throws with the exit code and captured output; validConfig relies on
            // this to detect a broken ant setup.
            if (exitCode != SUCCESS)
            {
                throw new Exception("ant exe fail:" + exitCode + ",msg=" + msg);
            }
            // When a result array is given, its first slot receives the trimmed output; the only
            // value ever returned is SUCCESS.
            if (result != null && result.length > 0)
            {
                result[0] = msg.trim();
            }
            return SUCCESS;
        }
        finally
        {
            // Both streams are closed whatever happened, and close errors are ignored.
            if (pis != null)
            {
                try
                {
                    pis.close();
                }
                catch (Exception e)
                {
                }
            }
            if (per != null)
            {
                try
                {
                    per.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
