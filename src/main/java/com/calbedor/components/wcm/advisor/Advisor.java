/*
 * Persistent advisor record stored in table XWCMADVISOR under key ADVISORID. It holds a name, a
 * view name, the owning channel id and an optional appendix file path. Before a save, isValid
 * moves a newly set appendix file from its staging location into the "P0" directory through
 * FilesMan, and on an edit it first deletes the file that was replaced. Both delete overloads
 * remove the appendix file and then the row. The static helpers wrap BaseObj lookup and creation
 * and cast the result to Advisor.
 */
package com.calbedor.components.wcm.advisor;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

public class Advisor extends CMSObj {

	/**
	 * Type code returned by getWCMType; the service provider also passes it to WCMTypes to name
	 * this object type in not-found errors.
	 */
	public final static int OBJ_TYPE = 1460271229;
	public final static String DB_TABLE_NAME = "XWCMADVISOR";
	public final static String DB_ID_NAME = "ADVISORID";

	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	public String getAdvisorName() {
		return getPropertyAsString("ADVISORNAME");
	}

	public boolean setAdvisorName(String sAdvisorName) throws WCMException {
		return setProperty("ADVISORNAME", sAdvisorName);
	}

	public String getViewName() {
		return getPropertyAsString("VIEWNAME");
	}

	public boolean setViewName(String sViewName) throws WCMException {
		return setProperty("VIEWNAME", sViewName);
	}

	public int getChannelId() {
		// Returns 0 when CHANNELID has not been set.
		return getPropertyAsInt("CHANNELID", 0);
	}

	public boolean setChannelId(int nChnlId) throws WCMException {
		return setProperty("CHANNELID", nChnlId);
	}

	/**
	 * 获取相关图片(含路径)(如果有)
	 * 
	 * @return
	 */
	public String getAppendixFileName() {
		return getPropertyAsString("APPENDIXFILENAME");
	}

	/**
	 * 设置相关图片(含路径)(如果有)
	 * 
	 * @param sAppendixFileName
	 * @return
	 */
	public boolean setAppendixFileName(String sAppendixFileName)
			throws WCMException {
		return setProperty("APPENDIXFILENAME", sAppendixFileName);
	}

	@Override
	public boolean isValid() throws WCMException {
		// A new record must have ADVISORNAME set, otherwise this throws code 1106; edits do not
		// recheck the name.
		if (this.isAddMode()) {
			Object oProperty = this.getProperty("ADVISORNAME");
			if (oProperty == null) {
				throw new WCMException(1106,
						I18NMessage.get(Advisor.class, "Advisor.label1",
								"属性AdvisorName没有设置(Advisor.isValid)"));
			}
			String sAppendixFileName = getPropertyAsString("APPENDIXFILENAME");
			// The path returned by moveWCMFile replaces the staging name, so the saved record
			// points at the file in "P0".
			if (!CMyString.isEmpty(sAppendixFileName)) {
				// 把新添加的暂存目录下的对应文件移到"发布目录(P0)"
				setAppendixFileName(FilesMan.getFilesMan().moveWCMFile(
						sAppendixFileName, "P0", false));
			}
		} else {
			// 属性没有修改
			if (!this.isModified()) {
				throw new WCMException(1107,
						I18NMessage.get(Advisor.class, "Advisor.label2",
								"对象属性没有更改(Advisor.isValid)"));
			}
			// 相关图片属性被修改,删除旧的图片,并且把新的图片移到"发布目录(P0)"
			if (isChangeProperty("APPENDIXFILENAME")) {
				// The pending value comes from getNewPropertyAsString, while getAppendixFileName
				// below still gives the stored value, which is the file to remove.
				String sNewValue = getNewPropertyAsString("APPENDIXFILENAME");
				// 删除旧的文件
				FilesMan fileMan = FilesMan.getFilesMan();
				String sOld = getAppendixFileName();
				if (!CMyString.isEmpty(sOld)) {
					// The absolute path is the mapped directory for the stored name with the name
					// appended.
					CMyFile.deleteFile(fileMan.mapFilePath(sOld, 0) + sOld);
				}
				// When the new value is empty, the old file is deleted and nothing is moved, which
				// clears the appendix.
				if (!CMyString.isEmpty(sNewValue)) {
					// 把新添加的暂存目录下的对应文件移到"发布目录(P0)"
					setAppendixFileName(FilesMan.getFilesMan().moveWCMFile(
							sNewValue, "P0", false));
				}
			}
		}
		return true;
	}

	@Override
	public void insert(User authenticatedUser) throws WCMException {
		// Inserts only a new record that has changes; in any other case the call does nothing and
		// raises no error.
		if (this.isAddMode()) {
			if (this.isModified()) {
				super.insert(authenticatedUser);
			}
		}
	}

	@Override
	public int delete() throws WCMException {
		// 删除相关图片
		deleteRelationFiles();
		return super.delete();
	}

	@Override
	public int delete(User authenticatedUser) throws WCMException {
		// 删除相关图片
		deleteRelationFiles();
		return super.delete(authenticatedUser);
	}

	/**
	 * 删除相关图片
	 * 
	 * @throws WCMException
	 */
	private void deleteRelationFiles() throws WCMException {
		String sOld = getAppendixFileName();
		if (!CMyString.isEmpty(sOld)) {
			FilesMan fileMan = FilesMan.getFilesMan();
			CMyFile.deleteFile(fileMan.mapFilePath(sOld, 0) + sOld);
		}

	}

	public final static Advisor findById(final int id) throws WCMException {
		// Ids of zero or below return null without a lookup.
		if (id <= 0) {
			return null;
		}

		return (Advisor) BaseObj.findById(Advisor.class, id);
	}

	public final static Advisor createNewInstance() throws WCMException {
		return (Advisor) BaseObj.createNewInstance(Advisor.class);
	}

	public final static Advisor findByKey(final Object key) throws WCMException {
		return (Advisor) BaseObj.findByKey(Advisor.class, key);
	}

	/***************************************************************************
	 * 得到对象所属的栏目信息
	 * 
	 * @return
	 * @throws WCMException
	 */
	public Channel getChannel() throws WCMException {
		// With no channel set, the lookup receives id 0.
		return Channel.findById(getChannelId());
	}

}
