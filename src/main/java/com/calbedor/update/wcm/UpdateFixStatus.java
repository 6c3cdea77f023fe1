/*
 * Uses a marker file named updatefix.txt under WEB-INF/classes of the configured WCM_PATH as a
 * flag for a running fix upgrade. Starting an upgrade creates the file, ending it deletes it, and
 * isUpgrading reports whether it exists.
 */
package com.calbedor.update.wcm;

import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;

public class UpdateFixStatus implements IUpdateFixStatus {

	public boolean isUpgrading() throws CMyException {
		String sUpgradFile = getUpgareFilePath();
		if(CMyFile.fileExists(sUpgradFile)){
			return true;
		}
		return false;
	}

	public void recodeBeginUpgrade() throws CMyException {
		String sUpgradFile = getUpgareFilePath();
		if(CMyFile.fileExists(sUpgradFile)){
			// Refuses to start while the marker already exists, so a second start is rejected
			// until recodeEndUpgrade removes it.
			throw new CMyException("已经有一个升级fix程序在运行！");
		}else{
			CMyFile.writeFile(sUpgradFile, "true");
		}
	}

	public void recodeEndUpgrade() throws CMyException {
		String sUpgradFile = getUpgareFilePath();
		if(CMyFile.fileExists(sUpgradFile)){
			CMyFile.deleteFile(sUpgradFile);
		}
	}

	private String getUpgareFilePath() throws CMyException{
		// The path gets a trailing separator before "WEB-INF" is appended; a missing classes
		// directory there is treated as a wrong WCM_PATH and throws.
		String sWCMPath = CMyString.setStrEndWith(ConfigServer.getServer().getInitProperty("WCM_PATH"), File.separatorChar);
		String sClassPath = sWCMPath+"WEB-INF"+File.separator+"classes";
		if(!CMyFile.fileExists(sClassPath)){
			throw new CMyException("请配置正确的WCM_PATH路径！");
		}
		String sUpgradeFilePath = sClassPath + File.separator+"updatefix.txt";
		return sUpgradeFilePath;
	}
}
