/*
 * Finds files under a scan root whose MD5 digest differs from a recorded baseline, and refreshes
 * that baseline. compare() first runs init(), which loads the baseline digest properties and the
 * exclude properties from under WCM_PATH. If either file is missing, init() first copies a default
 * one into place. compare() then walks m_sModifyFilePath recursively, skipping dot-named entries,
 * ignored directories and ignored files. It collects into m_arConflictFiles the '/'-separated
 * relative path of each file whose digest is absent or different. The one-argument
 * updateMD5Properties reuses that list, running compare() silently if it has not run yet, and
 * writes fresh digests only for those files. The two-argument overload rewrites digests for every
 * file under a given path.
 */
package com.calbedor.update.wcm;

import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.util.MD5Digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 文件是否有定制内容的判断类
 */
public class ConflictFilesOfWCMMaker
{
	/**
	 * Normalised with WCMUpdaterConstants.setStrEndWithPathFlag, then used as a prefix by plain
	 * concatenation with config file names and relative keys.
	 */
	private String m_sWCMPath;//系统启动的路径
	/**
	 * Root of the compare() walk; relative keys in the baseline are computed from this directory.
	 * The no-argument constructor sets it to the WCM_PATH root itself.
	 */
	private String m_sModifyFilePath;//做过修改的文件路径
	//存储所有内容，格式为：pathname1=md5code1
	private Properties m_oAllFileMD5Properties;
	//要过滤的文件内容，格式为：excludecontent1=excludevalue1，目前格式有两种
	//一种是NEED_IGNORE_PATHS=path1,path2，用来标示这些目录不要进行更新冲突比较，
	//另外一种是以文件路径的格式表示NEED_IGNORE_FILES=filepath1.jsp,filepath2.jsp
	//其中filepath1.jsp表示要忽略的文件的相对路径
	private Properties m_oExcludeFileProperties;
	//记录修改内容可能与WCM内容进行冲突的文件
	private ArrayList m_arConflictFiles;
	//记录需要过滤的文件的父路径
	private ArrayList m_arExcludePaths;
	//记录需要过滤的文件路径
	private ArrayList m_arExcludeFiles;
	
	private static Logger logger = Logger.getLogger(ConflictFilesOfWCMMaker.class);
	
	/**
	 * Only the walked tree changes; the baseline and exclude files are still read from under
	 * WCM_PATH. The one-argument updateMD5Properties re-reads each conflicting file as m_sWCMPath
	 * plus its relative key.
	 */
	public ConflictFilesOfWCMMaker(String sModifyFilePath)
	{
        m_sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
        m_sWCMPath = WCMUpdaterConstants.setStrEndWithPathFlag(m_sWCMPath);
        m_sModifyFilePath = sModifyFilePath;
	}
	
	public ConflictFilesOfWCMMaker()
	{
        m_sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
        m_sWCMPath = WCMUpdaterConstants.setStrEndWithPathFlag(m_sWCMPath);
        m_sModifyFilePath = m_sWCMPath;
	}
	
	/**
     * 更新MD5配置文件。程序运行完成后，该文件中保存的是扫描路径下文件的MD5码
     *
     * @param strPathName 备份配置文件所在的子目录名
     * @param strScanPath 需要扫描的路径
     * @throws Exception
     */
	public void updateMD5Properties(String strPathName, String strScanPath) throws Exception
	{
		//备份文件
		String strOldConfFile = m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM;
        // The backup goes into a subdirectory named strPathName beside the config file. For
        // example, dir/md5.properties with strPathName "bak" is copied to dir/bak/md5.properties.
        int nPos_FileSep = strOldConfFile.lastIndexOf(File.separatorChar);
        String strBackupConfFile = strOldConfFile.substring(0, nPos_FileSep + 1) + strPathName + File.separatorChar + strOldConfFile.substring(nPos_FileSep + 1);
        // The backup is taken only when none exists yet, so repeated runs keep the copy made
        // before the first refresh.
        if (!CMyFile.fileExists(strBackupConfFile))
        	CMyFile.copyFile(strOldConfFile, strBackupConfFile);
        
        Properties oldMD5Properties = new Properties();
        oldMD5Properties.load(new FileInputStream(strOldConfFile));
        
        // Starting with an empty relative prefix makes the keys match those compare() builds.
        // Existing keys are overwritten in place, and keys for files that no longer exist are
        // kept.
        setNewMD5Properties(strScanPath, "", oldMD5Properties);
        
        oldMD5Properties.store(new FileOutputStream(strOldConfFile), "wcmapp file md5 digest.");
	}
	
	/**
     * 更新MD5配置的相关内容
     *
     * @param dirPath current scanning path
     * @param relativePath relative path
     * @param oldMD5Properties old md5 value 
     */
	private void setNewMD5Properties(String dirPath, String relativePath, Properties oldMD5Properties)
	{
		File d = new File(dirPath);
        if (!d.exists() || !d.isDirectory())
            return;
        File[] files = d.listFiles();
        for (int i = 0; i < files.length; i++) 
        {
            File file = files[i];
            // Names starting with "." are skipped whether they are directories or files.
            if (file.getName().startsWith("."))
                continue;
            if (file.isDirectory()) 
                setNewMD5Properties(file.getAbsolutePath(), relativePath + file.getName() + '/', oldMD5Properties);
            else 
            {
                String strFullName = relativePath + file.getName();
                oldMD5Properties.setProperty(strFullName, new MD5Digest(null, null).digest(file));
            }
        }
	}
	
	/**
	 * Refreshes the baseline only for the files compare() reported. The backup is copied on every
	 * call, replacing any earlier backup with the same strPathName.
	 */
	public void updateMD5Properties(String strPathName) throws Exception
	{
		// A null list means compare() has not run on this instance. The print flag is set first so
		// that this implicit compare writes no log lines.
		if (m_arConflictFiles == null)
		{
			//保证输出的时候不重复输出内容
			m_bNotPrintCompareInfo = true;
			compare();
		}
		
		//备份文件
		String strOldConfFile = m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM;
        int nPos_FileSep = strOldConfFile.lastIndexOf(File.separatorChar);
        CMyFile.copyFile(strOldConfFile, strOldConfFile.substring(0, nPos_FileSep + 1) + strPathName + File.separatorChar + strOldConfFile.substring(nPos_FileSep + 1));
        
        Properties oldMD5Properties = new Properties();
        oldMD5Properties.load(new FileInputStream(strOldConfFile));
        
        // An empty conflict list still leads to a backup and a rewrite of the unchanged
        // properties.
        int nSize = m_arConflictFiles.size();
        String strRelativeFile;
        String strConflictFile;
        for (int i = 0; i < nSize; i++)
        {
        	strRelativeFile = (String)m_arConflictFiles.get(i);
        	strConflictFile = m_sWCMPath + strRelativeFile;
        	oldMD5Properties.setProperty(strRelativeFile, new MD5Digest(null, null).digest(strConflictFile));            
        }
        oldMD5Properties.store(new FileOutputStream(strOldConfFile), "wcmapp file md5 digest.");
	}
	
	/**
	 * Each call rebuilds all state through init(), so it returns a new list reflecting only this
	 * walk.
	 */
	public ArrayList compare() throws Exception
	{
		init();
		compare(m_sModifyFilePath, "");
		return m_arConflictFiles;
	}
	
	/**
     * 初始化MD5配置及过滤配置。
     *
     * @throws IOException IOException
     * @throws FileNotFoundException FileNotFoundException
     * @throws CMyException CMyException
     */
    private void init() throws IOException, FileNotFoundException, CMyException
    {
        // A fresh list on every init keeps repeated compare() calls from accumulating earlier
        // results.
        m_arConflictFiles = new ArrayList();
        
        //如果配置文件不存在，从初始文件生成新文件
        m_oAllFileMD5Properties = new Properties(); 
        // On first use the baseline file is created from the shipped default, so every file
        // differing from that default shows up as a conflict.
        if (!CMyFile.fileExists(m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM))
        	CMyFile.copyFile(m_sWCMPath + WCMUpdaterConstants.DEFAULT_FILE_MD5_WCM, m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM);
        m_oAllFileMD5Properties.load(new FileInputStream(m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM));
        
        m_oExcludeFileProperties = new Properties();
        if (!CMyFile.fileExists(m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM_EXCLUDE))
        	CMyFile.copyFile(m_sWCMPath + WCMUpdaterConstants.DEFAULT_FILE_MD5_WCM_EXCLUDE, m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM_EXCLUDE);
        m_oExcludeFileProperties.load(new FileInputStream(m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM_EXCLUDE));
        
        // Entries are split on commas and trimmed, for example "app/upload, WEB-INF/data" gives
        // two entries. isIgnorePath matches them exactly against the parent's relative path plus
        // the directory name, with no trailing slash.
        String[] saNeedIgnorePaths =  m_oExcludeFileProperties.getProperty("NEED_IGNORE_PATHS").split("\\,");
        m_arExcludePaths = new ArrayList(saNeedIgnorePaths.length);
        for(int i = 0; i<saNeedIgnorePaths.length; i++)
        	m_arExcludePaths.add(saNeedIgnorePaths[i].trim());
        
        // Entries are matched exactly against the file's relative path, for example
        // "app/login.jsp".
        String[] saNeedIgnoreFiles =  m_oExcludeFileProperties.getProperty("NEED_IGNORE_FILES").split("\\,");
        m_arExcludeFiles = new ArrayList(saNeedIgnoreFiles.length);
        for(int i = 0; i<saNeedIgnoreFiles.length; i++)
        	m_arExcludeFiles.add(saNeedIgnoreFiles[i].trim());
    }
	
	 /**
     * 判断相对路径为strParentPath + strCurPath的目录是否需要忽略MD5比较。
     *
     * @param strParentPath relative path
     * @param strCurPath current name
     * @return 是否忽略
     */
	private boolean isIgnorePath(String strParentPath, String strCurPath)
	{
		// Directories directly under app/application/ whose names parse as an int are always
		// skipped, so app/application/12 is skipped and app/application/news is not. A name too
		// large for an int, such as 99999999999, makes parseInt throw and falls through to the
		// exclude-list check.
		if("app/application/" .equals(strParentPath))
		{
			//判断strCurPath是否是数字
			try
			{
				Integer.parseInt(strCurPath);
				return true;
			}
			catch(Exception e)
			{}
		}
		
		// The check is an exact, case-sensitive match on the '/'-separated relative path.
		return (m_arExcludePaths.contains(strParentPath + strCurPath));
	}
	
	 /**
     * 判断相对路径为strFilePath的文件是否需要忽略MD5比较。
     *
     * @param strFilePath relative path
     * @return 是否忽略
     */
	private boolean isIgnoreFile(String strFilePath)
	{
		return (m_arExcludeFiles.contains(strFilePath));
	}
	
	//保证输出的时候不重复输出内容
	private boolean m_bNotPrintCompareInfo = false;
	/**
     * 递归检测定制文件列表.
     *
     * @param dirPath 需要检测的目录名称
     * @param relativePath dirPath相对于扫描根路径的相对路径
     */
	private void compare(String dirPath, String relativePath)
	{
		// A missing root, or one that is not a directory, leaves the conflict list empty rather
		// than failing.
		File d = new File(dirPath);
        if (!d.exists() || !d.isDirectory())
            return;
        File[] files = d.listFiles();
        for (int i = 0; i < files.length; i++) 
        {
            File file = files[i];
            if (file.getName().startsWith("."))
                continue;
            if (file.isDirectory()) 
            {
            	//如果不是需要忽略的目录，递归检测
            	if (!isIgnorePath(relativePath, file.getName()))
            		compare(file.getAbsolutePath(), relativePath + file.getName() + '/');
            }
            else 
            {
            	//判断做过修改的文件是否与原系统有冲突
                String strFullName = relativePath + file.getName();
                //如果是不需要检测的文件，进行下一个检测
            	if (isIgnoreFile(strFullName))
            		continue;
                String newMD5 = new MD5Digest(null, null).digest(file);
                // A file with no baseline entry gives null here. newMD5.equals(null) is false, so
                // new files count as conflicts just like changed ones.
                String oldMD5 = m_oAllFileMD5Properties.getProperty(strFullName);
                
                //对比文件的MD5值
                if (!newMD5.equals(oldMD5))
                {
                	m_arConflictFiles.add(strFullName);
                	// The flag is never reset once updateMD5Properties sets it, so later compare()
                	// calls on the same instance also stay silent.
                	if (!m_bNotPrintCompareInfo)
                	{
                		// A null baseline value is logged as a file added by the project, and a
                		// differing value as a customised file.
                		if (oldMD5 == null)
                			logger.info("【" + strFullName + "】为项目新增！");
                		else
                			logger.info("【" + strFullName + "】为项目定制！");
                	}
                }
            }
        }
	}  
}
