/*
 * Persistent CMS record for a completed big file, mapped to table XWCMBIGFILE with key BIGFILEID
 * through the CMSObj overrides. Each accessor reads or writes one named column. getURL combines
 * TOPDIR, SUBDIR, the creation date and SERVFILENAME into the relative path that the service
 * provider resolves under the BF root, both to place the uploaded file and to delete it.
 */
package com.calbedor.bigfile;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

public class BigFile extends CMSObj {
	public static final int OBJ_TYPE = 941135588;
	public static final String DB_TABLE_NAME = "XWCMBIGFILE";
	public static final String DB_ID_NAME = "BIGFILEID";

	public BigFile() {
		super();
	}

	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	@Override
	public boolean isValid() throws WCMException {
		// Returns true unconditionally and adds no field checks of its own.
		return true;
	}

	/**
	 * 获取本大文件在客户端的名字....
	 * 
	 * @return
	 */
	public String getOriginalName() {
		return getPropertyAsString("ORIGINALNAME");
	}

	public boolean setOriginalName(String originalName) throws WCMException {
		return setProperty("ORIGINALNAME", originalName);
	}


	/**
	 * 得到文件存放的顶级目录
	 * @return
	 */
	public String getTopDir() {
		return getPropertyAsString("TOPDIR");
	}

	public boolean setTopDir(String dir) throws WCMException {
		return setProperty("TOPDIR", dir);
	}


	/**
	 * 文件存放的次级目录
	 * @return
	 */
	public String getSubDir() {
		return getPropertyAsString("SUBDIR");
	}

	public boolean setSubDir(String dir) throws WCMException {
		return setProperty("SUBDIR", dir);
	}

	/**
	 * 文件在服务器上得名字。
	 * 
	 * @return
	 */
	public String getFileName() {
		return getPropertyAsString("SERVFILENAME");
	}

	public boolean setFileName(String name) throws WCMException {
		return setProperty("SERVFILENAME", name);
	}

	/**
	 * 获取文件描述。
	 * @return 文件描述。
	 */
	public String getDesc() {
		return getPropertyAsString("FILEDESC");
	}
	
	/**
	 * 设置文件描述信息。
	 * @param desc 文件描述。
	 * @return true为设置成功，否则为false。
	 * @throws WCMException 
	 */
	public boolean setDesc(String desc)throws WCMException{
		return setProperty("FILEDESC", desc);
	}
	/**
	 * 获取文件的完整URL. 约定 /topdir/subdir/yyyyMMdd/servFileName，日期取自创建时间
	 * 
	 * @return
	 */
	public String getURL() {
		StringBuffer sb = new StringBuffer(128);
		sb.append('/'); 
		sb.append(getTopDir());
		sb.append('/');
		sb.append(getSubDir());
		sb.append('/'); 
		
		CMyDateTime crTime = getCrTime();
		// A record without a usable creation time, such as one not yet saved, falls back to the
		// current date, so the result can change once a creation time is stored.
		if (crTime == null || crTime.isNull()) {
			crTime = CMyDateTime.now();
		}
		sb.append(crTime.toString("yyyyMMdd"));
		
		sb.append('/');
		sb.append(getFileName());
		return sb.toString();
	}

	/**
	 * This method is package-private and writes UPLOADEDURL, a column that getURL never reads;
	 * getURL always rebuilds the path from its parts.
	 */
	boolean setURL(String url) throws WCMException {
		return setProperty("UPLOADEDURL", url);
	}

	public static BigFile findById(int iBigFileId) throws WCMException {
		// Non-positive ids return null without a database lookup.
		if(iBigFileId <= 0) {
			return null;
		}
		return (BigFile) findById(BigFile.class,iBigFileId);
	}
}
