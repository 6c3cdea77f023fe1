/*
 * Drives the update of a WCM installation from a fix index. The index is downloaded or read from
 * the local download folder, and its fix names are compared with the fix ID files already present
 * under the WCM path. update() works in two passes over the unapplied fixes. The first pass
 * prepares, validates and backs up each fix, then compares the backups for conflicts. The second
 * pass applies each fix and gathers its results, errors and manual steps into logs named by a
 * shared timestamp. Fix lists are loaded lazily by initFixInfo and cached on the instance; calls
 * that read them run that load first.
 */
package com.calbedor.update.wcm;

import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class WCMUpdateServer
{

	/**
	 * 日志记录器
	 */
	private static Logger logger = Logger.getLogger(WCMFixUpdater.class);

	/**
	 * WCM安装基础路径
	 */
	private String m_sWCMPath = null;

	/**
	 * FIX下载路径
	 */
	private String m_sFixDownloadPath = null;

	/**
	 * 已经更新的FIX包名称集合
	 */
	private ArrayList m_arAlreadyFixs = new ArrayList();

	/**
	 * WCM全部的fix名称列表
	 */
	private ArrayList m_arAllFixNames = new ArrayList();

	/**
	 * WCM全部的fix描述列表
	 */
	private ArrayList m_arAllFixDescs = new ArrayList();

	/**
	 * 更新时的文件冲突信息列表
	 */
	private ArrayList m_arConflictFiles;

	/**
	 * 创建更新时的时间戳字串
	 */
	private String m_sTimestamp;

	/**
	 * 读取手工更新说明信息
	 */
	private StringBuffer m_sbManualWorkInfo = new StringBuffer();

	/**
	 * 出错的FIX的错误信息
	 */
	private HashMap m_hErrorInfo = new HashMap();

	/**
	 * 构造
	 */
	public WCMUpdateServer() throws Exception
	{
		init();
	}

	/**
	 * 构造，并设置FIX更新服务器地址
	 */
	public WCMUpdateServer(String _sGetFixURL) throws Exception
	{
		// Writes the shared static URL before init, so every later index download in the process
		// uses it, not only this instance.
		WCMUpdaterConstants.URL_GET_FIX = _sGetFixURL;
		init();
	}

	/**
	 * 读取手工更新说明信息
	 */
	public String getManualWorkInfo()
	{
		return m_sbManualWorkInfo.toString();
	}

	/**
	 * 获得更新时的文件冲突信息列表
	 */
	public ArrayList getConflictFiles()
	{
		return m_arConflictFiles;
	}

	/**
	 * 获得更新时间戳
	 */
	public String getTimestamp()
	{
		return m_sTimestamp;
	}

	/**
	 * 遍历FIX包并进行更新
	 */
	public String update() throws Exception
	{
		// Fills the all-fix and already-applied lists on first use; both passes below depend on
		// them.
		this.initFixInfo();

		String sFixName;

		// A 14-digit year-to-second stamp that ties this run's update log, backup folder, manual
		// log and conflict log together.
		m_sTimestamp = CMyDateTime.now().toString("yyyyMMddHHmmss");
		String sUpdateLog = m_sWCMPath + WCMUpdaterConstants.PATH_LOGS + m_sTimestamp + ".log";
		
		StringBuffer sbResult = new StringBuffer();

		try
		{			
			int nSize=0;
			
			nSize = m_arAllFixNames.size();
			
			/**添加更新前的动作**/
			for (int i = 0;i < nSize;i++)
			{
				sFixName = (String) m_arAllFixNames.get(i);
				// 已经更新
				if (m_arAlreadyFixs.contains(sFixName))
				{
					continue;
				}
				
				WCMFixUpdater updater = new WCMFixUpdater(sFixName,m_sTimestamp);
				// Pre-pass order per fix: create files, validate, then back up, so that the
				// conflict comparison below sees a backup of every pending fix.
				updater.createtFixFiles();
				updater.validFix();
				updater.backUpFix();
			
			}
			
			// Compares only the backup folder created for this timestamp, so earlier runs' backups
			// are not mixed in.
			ConflictFilesOfWCMMaker oConfilctFilesOfWCMMaker = new ConflictFilesOfWCMMaker(m_sWCMPath + WCMUpdaterConstants.PATH_BACKUP + m_sTimestamp + File.separatorChar);
			m_arConflictFiles = oConfilctFilesOfWCMMaker.compare();
			//预跑完成标记
			m_arAlreadyFixs.add("UPDATEPREDOWITH");
		}
		catch (Exception e)
		{
			CMyFile.writeFile(sUpdateLog, "Fail to update fix!\n" + CMyException.getStackTraceText(e));
			throw e;
		}

		// If the pre-pass threw, control never reaches this try, so the finally below, and with it
		// the conflict log, runs only after a completed pre-pass.
		try
		{
			int nSize = 0;
			
			nSize = m_arAllFixNames.size();
			
			for (int i = 0;i < nSize;i++)
			{
				sFixName = (String) m_arAllFixNames.get(i);
				
				// 已经更新
				if (m_arAlreadyFixs.contains(sFixName))
				{
					continue;
				}

				WCMFixUpdater updater = new WCMFixUpdater(sFixName,m_sTimestamp);
				
				sbResult.append("=============" + sFixName + " 更新结果========\n");
				
				sbResult.append(updater.update());
				
				sbResult.append("\n");
				
				String sErrorInfo = updater.getErrInfo();
				
				if (null != sErrorInfo)
				{
					// Keyed by the upper-cased name from the index, which is why hasError and
					// getErrorInfo upper-case their argument before the lookup.
					m_hErrorInfo.put(sFixName,sErrorInfo);
					
					sbResult.append(sErrorInfo + "\n");
				}
				
				if (null != updater.getManualWorkInfo())
				{
					m_sbManualWorkInfo.append("=============" + sFixName + " 手工更新说明========\n");
					m_sbManualWorkInfo.append(updater.getManualWorkInfo());
				}

				// Recorded as applied even when error info was returned, so a repeated update() on
				// this instance skips the fix.
				m_arAlreadyFixs.add(sFixName); 					
			}

			// The manual log is written only if at least one fix supplied manual instructions.
			if (m_sbManualWorkInfo != null && m_sbManualWorkInfo.length() > 0)
			{
				String sManualLog = m_sWCMPath+ WCMUpdaterConstants.PATH_LOGS+ m_sTimestamp + "_manual.log";
				CMyFile.writeFile(sManualLog, m_sbManualWorkInfo.toString());
			}
			
			CMyFile.writeFile(sUpdateLog, sbResult.toString());
			return sbResult.toString();
		}
		catch (Exception e)
		{
			CMyFile.writeFile(sUpdateLog, "Fail to update fix!\n" + CMyException.getStackTraceText(e));
			throw e;
		}
		finally
		{
			// Runs whether the apply pass succeeds or throws, so detected conflicts are logged in
			// either case.
			if (m_arConflictFiles != null && m_arConflictFiles.size() > 0)
			{
				String sConflictLog = m_sWCMPath + WCMUpdaterConstants.PATH_LOGS+ m_sTimestamp + "_conflict.log";
				StringBuffer sbConflictLogContent = new StringBuffer(
						m_arConflictFiles.size() * 100);
				for (int i = 0, nSize = m_arConflictFiles.size();i < nSize;i++)
				{
					sbConflictLogContent.append(m_arConflictFiles.get(i));
					sbConflictLogContent.append("\n");
				}
				CMyFile.writeFile(sConflictLog, sbConflictLogContent.toString());
			}
		}
	}

	public String getCurrFixInfo() throws Exception
	{
		// Lists every fix, applied or not.
		return getCurrFixInfo(true);
	}

	public String getCurrFixInfo(boolean _bContainUpdated) throws Exception
	{
		this.initFixInfo();

		StringBuffer sbFixInfo = new StringBuffer();

		int nSize = m_arAllFixNames.size();
		
		for (int i = 0;i < nSize;i++)
		{
			String sCurrFixName = (String) m_arAllFixNames.get(i);
			// Applied fixes are left out only when the caller asks to exclude them.
			if (m_arAlreadyFixs.contains(sCurrFixName) && !_bContainUpdated)
			{
				continue;
			}
			// Unapplied fixes get an HTML span with class "unupdate", so the text is meant for
			// HTML display.
			String sCurrUpdatedInfo = m_arAlreadyFixs.contains(sCurrFixName) ? "已经更新"
					: "<span class=\"unupdate\">尚未更新</span>";
			sbFixInfo.append("\n");
			sbFixInfo.append(sCurrFixName + " 更新情况：" + sCurrUpdatedInfo);
			sbFixInfo.append("\n");
			// Descriptions sit at the same index as their names, since both lists are filled
			// together from each index line.
			sbFixInfo.append("FIX描述：" + m_arAllFixDescs.get(i));
			sbFixInfo.append("\n");
		}

		return sbFixInfo.toString();
	}

	public HashMap getNeedUpdateFixes() throws Exception
	{
		// Returns a map of name to description for unapplied fixes; HashMap does not keep the
		// index order.
		this.initFixInfo();

		String sFixName;
		HashMap hResult = new HashMap();

		int nSize = m_arAllFixNames.size();
		
		for (int i = 0;i < nSize;i++)
		{
			sFixName = (String) m_arAllFixNames.get(i);

			if (!m_arAlreadyFixs.contains(sFixName))
			{
				hResult.put(sFixName,m_arAllFixDescs.get(i));
			}
		}

		return hResult;
	}

	public ArrayList getAllFixes()
	{
		// Returns the live internal list, which stays empty until one of the loading methods has
		// run.
		return m_arAllFixNames;
	}

	public boolean isUpdated(String _sFixKey)
	{
		// Stored names are upper-cased, so the key is upper-cased too; a null key throws
		// NullPointerException.
		return m_arAlreadyFixs.contains(_sFixKey.toUpperCase());
	}

	public boolean hasError(String _sFixKey)
	{
		return m_hErrorInfo.containsKey(_sFixKey.toUpperCase());
	}

	public String getErrorInfo(String _sFixKey)
	{
		return (String) m_hErrorInfo.get(_sFixKey.toUpperCase());
	}

	private void initFixInfo() throws Exception
	{
		// Loading happens only while the name list is empty, so the index is read at most once per
		// instance once it yields any fix.
		if (m_arAllFixNames.size() > 0)
		{
			return;
		}

		File oFixIdsDiretoryFile = new File(m_sWCMPath + WCMUpdaterConstants.PATH_FIX_ID);
		
		if (oFixIdsDiretoryFile.exists())
		{
			// 列表系统中FixId文件
			File[] pFixIdFiles = CMyFile.listFiles(oFixIdsDiretoryFile.getAbsolutePath(), WCMUpdaterConstants.EXT_FIX_ID);

			for (int i = 0;i < pFixIdFiles.length;i++)
			{
				String sName = pFixIdFiles[i].getName().toUpperCase();
				// Strips the dot and extension, assuming the name ends with "." plus EXT_FIX_ID;
				// for example "FIX001.WCMFIX" has length 13, and 13 - 6 - 1 = 6 gives "FIX001".
				m_arAlreadyFixs.add(sName.substring(0,sName.length()- WCMUpdaterConstants.EXT_FIX_ID.length() - 1));
			}
		}

		makeWCMAllFixInfo();
	}

	/**
	 * 检查能否从更新服务器下载FIX索引文件
	 */
	public boolean validUploadFixIndexFile()
	{
		// Returns true only when a URL is configured and the download raises no exception; as a
		// side effect it overwrites the local index copy.
		if (!CMyString.isEmpty(WCMUpdaterConstants.URL_GET_FIX))
		{
			// 获得自动下载的Index地址
			String sURL = WCMUpdaterConstants.URL_GET_FIX + WCMUpdaterConstants.FILE_FIX_INDEX;
			String sLocalFixIndexFile = m_sFixDownloadPath + WCMUpdaterConstants.FILE_FIX_INDEX;
			
			try
			{
				// 下载读取FIX包的名录信息
				CMy3WLib.getFile(sURL, sLocalFixIndexFile);
				
				return true;
			}
			catch (Exception e)
			{
				logger.error("从【 " + sURL + "】下载index.txt失败!",e);
			}
		}

		return false;
	}
	
	/**
	 * 检查本地是否存在 index.txt 文件
	 */
	public boolean isExistsIndexFile()
	{
		String sLocalFixIndexFile = m_sFixDownloadPath + WCMUpdaterConstants.FILE_FIX_INDEX;
		return CMyFile.fileExists(sLocalFixIndexFile);
	}

	/**
	 * 构建WCM全部fix的信息列表
	 */
	private void makeWCMAllFixInfo() throws Exception
	{
		String sLocalFixIndexFile = m_sFixDownloadPath + WCMUpdaterConstants.FILE_FIX_INDEX;
		
		if (!CMyString.isEmpty(WCMUpdaterConstants.URL_GET_FIX))
		{
			// 获得自动下载的Index地址
			String sURL = WCMUpdaterConstants.URL_GET_FIX + WCMUpdaterConstants.FILE_FIX_INDEX;
			try
			{
				// 下载读取FIX包的名录信息
				CMy3WLib.getFile(sURL, sLocalFixIndexFile);
			}
			catch (Exception e)
			{
				// A failed download is only logged; reading then falls back to whatever index copy
				// is already in the download folder.
				logger.error("从【 " + sURL + "】下载index.txt失败!",e);
			}
		}

		FileReader fileReader = null;
		FileInputStream fis = null;
		BufferedReader buffReader = null;
		
		try
		{			
			fis=new FileInputStream(sLocalFixIndexFile);
			// The index is read as UTF-8, so a BOM may appear as the first character and is
			// removed below.
			buffReader= new BufferedReader( new InputStreamReader(fis, "UTF-8"));

			String sLine = null;
			int nPos = -1;
			boolean zFirstLine=true;
			while ((sLine = buffReader.readLine()) != null)
			{
				// 第一行可能是BOM头。
				if(zFirstLine)
				{
					sLine = removeBomHeaderIfExists(sLine);
					zFirstLine=false;
				}
				if (sLine == null || (sLine = sLine.trim()).length() == 0)
				{
					continue;
				}

				// Each line must be "NAME description", split at the first space; for example
				// "FIX001 login patch" gives name FIX001 and description "login patch". After
				// trim, nPos is never 0, so the check rejects lines without a space.
				nPos = sLine.indexOf(' ');
				if (nPos <= 0)
				{
					throw new Exception("index.txt有一行不符合规则！[" + sLine + "]");
				}
				else
				{
					m_arAllFixNames.add(sLine.substring(0,nPos).toUpperCase());
					m_arAllFixDescs.add(sLine.substring(nPos + 1));
				}
			}

		}
		catch (FileNotFoundException ex)
		{
			// Reached when no local index exists, for example when offline and the download
			// failed; this catch must come before IOException because it is a subclass.
			throw new CMyException(55,
					"要读取的文件没有找到，可能当前环境是离线环境，需要手工下载文件",ex);
		}
		catch (IOException ex)
		{
			throw new CMyException(53,"读文件时错误",ex);
		}
		finally
		{
			try
			{
				if (fileReader!=null)
				{
					fileReader.close();
				}

				if (buffReader!=null)
				{
					buffReader.close();
				}
				if(fis!=null){
					fis.close();
				}

			}
			catch (Exception ignore)
			{
			}
		}
	}
	
	/**
	 * 去掉可能存在的UTF-8文件的BOM头
	 */
	private static String removeBomHeaderIfExists(String _sLine){
		// Removes every leading U+FEFF or U+FFFE character; a line made only of them becomes empty
		// and is then skipped by the caller.
		if(_sLine==null) return null;
		String line= _sLine;
		if(line.length()>0){
			char ch=line.charAt(0);
			if(ch=='\uFEFF'||ch=='\uFFFE'){

				while((ch=line.charAt(0))=='\uFEFF'||ch=='\uFFFE'){
					line = line.substring(1);
					if(line.length()==0){
						return line;
					}
				}
				return line;
			}
		}
		return line;
	}

	/**
	 * 初始化
	 */
	private void init() throws Exception
	{
		// WCM_PATH comes from the app configuration and is normalised to platform separators with
		// a trailing separator before the existence check.
		m_sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		m_sWCMPath = WCMUpdaterConstants.setStrEndWithPathFlag(m_sWCMPath);
		if(!CMyFile.fileExists(m_sWCMPath)){
			throw  new Exception("请修改WEB-INF/classes/TRSWCMApp.ini文件，确保WCM_Path设置正确！目前配置为【"+m_sWCMPath+"】");
		}
		// All index downloads and reads use this folder under the WCM path.
		m_sFixDownloadPath = m_sWCMPath + WCMUpdaterConstants.PATH_FIXS_DOWNLOAD;
	}
}
