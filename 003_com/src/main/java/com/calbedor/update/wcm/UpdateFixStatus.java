/*
 * Records whether a fix upgrade is in progress with a marker file, updatefix.txt, under
 * WEB-INF/classes of WCM_PATH. recodeBeginUpgrade creates the marker and refuses if it already
 * exists. recodeEndUpgrade deletes it, and isUpgrading reports whether it exists. Because the
 * marker is on disk, its state outlives the process.
 */
package com.calbedor.update.wcm;

import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;

public class UpdateFixStatus implements IUpdateFixStatus{

	public boolean isUpgrading()throws CMyException
	{
		String sFilePath = getUpgareFilePath();
		if (CMyFile.fileExists(sFilePath))
			return true;
		else
			return false;
	}
	
	public void recodeBeginUpgrade() throws CMyException{
		String sFilePath = getUpgareFilePath();
		if (CMyFile.fileExists(sFilePath))
			throw new CMyException("已经有一个升级fix程序在运行！");
	    CMyFile.writeFile(sFilePath, "true");
	}
	
	public void recodeEndUpgrade() throws CMyException{
		String sFilePath = getUpgareFilePath();
	    if (CMyFile.fileExists(sFilePath))
	    	CMyFile.deleteFile(sFilePath);
	}
	
	private String getUpgareFilePath() throws CMyException{
		String sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);
		String sTargetPath = sWCMPath + "WEB-INF" + File.separator + "classes";
		// A missing classes directory makes all three operations throw, because each one resolves
		// the path here first.
		if (!CMyFile.fileExists(sTargetPath))
			throw new CMyException("请配置正确的WCM_PATH路径！");
		
		return sTargetPath + File.separator + "updatefix.txt";
	}
}
