/*
 * Scheduled job that removes subdirectories of a configured folder once they have gone unmodified
 * for longer than EXPIRE. analyzeParams must run first: it reads FLAG, PATH and EXPIRE, resolves
 * the base folder, and stores the full path and expiry in fields. execute then works out a cutoff
 * time from the expiry and hands the folder and cutoff to cleanPath, logging rather than throwing
 * on every failure path.
 */
package com.calbedor.components.common.job;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 定时执行：清除指定目录中超过过期时间未修改的子目录
 */
public class TempPathCleaner extends BaseStatefulScheduleWorker{
	
	private static Logger s_logger = Logger.getLogger(TempPathCleaner.class);
	
    //目录类型标示
	private String  sFlag;
	//过期时间
	private int nExpireTime;
	//需要清除的目录
	private String sPathToClean;
	
	/**
	 * With no FLAG the base is the WCM_PATH init property, otherwise the path configured for that
	 * flag; PATH is appended to the base, so "/opt/wcm/" plus "\temp" becomes "/opt/wcm/\temp",
	 * then "/opt/wcm//temp" off Windows, then "/opt/wcm/temp".
	 */
	protected boolean analyzeParams()
	{
		try
		{
            sFlag   = getArgAsString("FLAG");
            sPathToClean = getArgAsString("PATH");
            sPathToClean = CMyString.showNull(sPathToClean);
            // A non-numeric EXPIRE lands in the catch below and makes the method return false.
            nExpireTime = Integer.parseInt(getArgAsString("EXPIRE"));
            // Zero or negative expiry is raised to 1 so the cutoff always lies before now.
            if (nExpireTime <= 0)
            {
            	nExpireTime =1;
            }
            String sPath = "";
            if (sFlag == null || sFlag.length() == 0)
            {
            	sPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
            }
            else
            {
            	sPath = FilesMan.getFilesMan().getPathConfigValue(sFlag, 0);
            	if(sPath == null)
            	{
            		s_logger.error(I18NMessage.get(TempPathCleaner.class,
                            "TempPathCleaner.label1","指定的目录类型[") + sFlag + I18NMessage.get(TempPathCleaner.class,
                            		"TempPathCleaner.label2","]不对！"));
            		return false;
            	}
            }
            sPathToClean = sPath + sPathToClean;
            if(File.separatorChar != '\\')
            {
            	sPathToClean = sPathToClean.replace('\\',File.separatorChar);
            }
            sPathToClean = CMyString.replaceStr(sPathToClean,File.separator + File.separator, File.separator);
            return true;
		}
		catch (Exception ex){
			s_logger.error("sFlag=[" + sFlag + "] sPathToClean=[" + sPathToClean
                     + "] nExpireTime=[" + nExpireTime + "]anaylzeParams Exception ", ex);
			return false;
        }
	}
		

	/**
	 * For a folder, only its direct subdirectories are candidates: files directly inside are kept,
	 * and each old subdirectory is removed whole; a plain file passed in is deleted itself when
	 * old enough.
	 */
	private void cleanPath(File srcDir,long timeToClean) throws WCMException
	{
		if (srcDir == null) return;
		try {
			if (srcDir.isDirectory()) {
				File[] files = srcDir.listFiles();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (!file.isFile()) { // 目录
						// The comparison is at-or-before, so an entry stamped exactly at the
						// cutoff is also removed.
						if (file.lastModified() <= timeToClean) {
							// Any subdirectory whose path contains WEB-INF is kept, whatever its
							// age.
							if(file.getPath().indexOf("WEB-INF") < 0)
							{
							  CMyFile.deleteDir(file);
							}
						}
					}
				}
			}
			else
			{
				if (srcDir.lastModified() <= timeToClean) 
				{
					srcDir.delete();
				}
			}
		}
		catch (Exception ex) {
			throw new WCMException(1100,
					I18NMessage.get(TempPathCleaner.class,
					        "TempPathCleaner.label3","清理指定目录(")
							+ srcDir.getAbsolutePath() + I18NMessage.get(TempPathCleaner.class,
											"TempPathCleaner.label4",")时失败(TempPathCleaner.cleanPath)"), ex);
		}
	}
	
	@Override
    protected void execute()
    {	
		// execute relies on the fields set by analyzeParams, so it stops here if parsing failed.
		if(!analyzeParams())
		{
			s_logger.error(I18NMessage.get(TempPathCleaner.class,
                    "TempPathCleaner.label5","清除目录的调度分析参数失败！"));
			return;
		}
		try
		{
			File filePathToClean = new File(sPathToClean);
			if (!filePathToClean.exists()) {
				s_logger.error(I18NMessage.get(TempPathCleaner.class,
                        "TempPathCleaner.label6","指定需要维护的目录[") + sPathToClean + I18NMessage.get(TempPathCleaner.class,
                        		"TempPathCleaner.label7","]不存在！"));
				return;
			}
			
			s_logger.info(I18NMessage.get(TempPathCleaner.class,
                    "TempPathCleaner.label8","维护目录[") + sPathToClean + I18NMessage.get(TempPathCleaner.class,
                    		"TempPathCleaner.label9","]中过期文件！"));
			//当前系统的时间
			CMyDateTime now = CMyDateTime.now();
			// The cutoff is now shifted back by nExpireTime through dateAdd, and cleanPath removes
			// entries modified at or before that instant.
			now.dateAdd(3,-nExpireTime);
			cleanPath(filePathToClean,now.getTimeInMillis());
			s_logger.info(I18NMessage.get(TempPathCleaner.class,
                    "TempPathCleaner.label10","==* [维护目录过期文件]任务已完成 *=="));
		}catch(Exception ex)
		{
			s_logger.error(I18NMessage.get(TempPathCleaner.class,
                    "TempPathCleaner.label11","定时清除[") + sPathToClean
                    + I18NMessage.get(TempPathCleaner.class,
            		"TempPathCleaner.label12","]失败!"), ex);
		}	
    }
}
