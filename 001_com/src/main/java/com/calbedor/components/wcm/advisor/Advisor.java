/*
 * Advisor is a persistent CMS object stored in table XWCMADVISOR and keyed by ADVISORID. Its
 * properties are a name, a view name, an owning channel id and an appendix file name. isValid
 * keeps the appendix file on disk in step with that file-name property when the object is added or
 * updated. Both delete overloads remove the file before the record. Static finders and getChannel
 * wrap the BaseObj and Channel lookups.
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

/**
 * ClassName: Advisor Function: 意见
 * 
 */
public class Advisor extends CMSObj
{
	public static final int OBJ_TYPE = 1460271229;

	public static final String DB_TABLE_NAME = "XWCMADVISOR";

	public static final String DB_ID_NAME = "ADVISORID";

	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	/**
	 * 得到意见名
	 * 
	 * @return String
	 */
	public String getAdvisorName()
	{
		return getPropertyAsString("ADVISORNAME");
	}

	/**
	 * 设置意见名称
	 * 
	 * @param _sAdvisorName
	 * @throws WCMException
	 * @return boolean
	 */
	public boolean setAdvisorName(String _sAdvisorName) throws WCMException
	{
		return setProperty("ADVISORNAME", _sAdvisorName);
	}

	/**
	 * 得到视图名
	 * 
	 * @return String
	 */
	public String getViewName()
	{
		return getPropertyAsString("VIEWNAME");
	}

	/**
	 * 设置视图名称
	 * 
	 * @param _sViewName
	 * @throws WCMException
	 * @return boolean
	 */
	public boolean setViewName(String _sViewName) throws WCMException
	{
		return setProperty("VIEWNAME", _sViewName);
	}

	/**
	 * 获取该意见所属的栏目的ID
	 * 
	 * @return int
	 */
	public int getChannelId()
	{
		// A missing CHANNELID comes back as 0. getChannel then passes that 0 straight to
		// Channel.findById.
		int nChannelId = getPropertyAsInt("CHANNELID", 0);
		return (nChannelId);
	}

	/**
	 * 设置栏目Id
	 * 
	 * @param _channelId
	 * @throws WCMException
	 */
	public boolean setChannelId(int _channelId) throws WCMException
	{
		return setProperty("CHANNELID", _channelId);
	}

	/**
	 * 得到意见文件名
	 * 
	 * @return String
	 */
	public String getAppendixFileName()
	{
		return getPropertyAsString("APPENDIXFILENAME");
	}

	/**
	 * 设置意见文件名称
	 * 
	 * @param _sAppendixFileName
	 * @throws WCMException
	 * @return boolean
	 */
	public boolean setAppendixFileName(String _sAppendixFileName) throws WCMException
	{
		return setProperty("APPENDIXFILENAME", _sAppendixFileName);
	}

	/**
	 * Returns true or throws. In add mode a name is required. In update mode at least one property
	 * must have changed. Either way, the appendix file property may be rewritten to the moved
	 * file's name before returning.
	 */
	public boolean isValid() throws WCMException
	{
		// 在新增的情况下，检查AdvisorName是否有设置，并移动意见文件
		if (isAddMode())
		{
			// Only a null ADVISORNAME fails here, so an empty string passes this check.
			if (getProperty("ADVISORNAME") == null)
				throw new WCMException(1106, I18NMessage.get(Advisor.class,
						"Advisor.label1", "属性AdvisorName没有设置(Advisor.isValid)"));
			String sAppFileName = getPropertyAsString("APPENDIXFILENAME");
			// 设置意见文件名称
			if (CMyString.isEmpty(sAppFileName) == false)
			{
				// The name returned by moveWCMFile replaces the stored one, so the record refers
				// to the file's new location.
				sAppFileName = FilesMan.getFilesMan().moveWCMFile(sAppFileName, "P0", false);
				setAppendixFileName(sAppFileName);
			}
		} else
		// 在update的情况下，检查有些字段是否改变了，根据情况删除旧文件
		if (isModified())
		{
			// Other changed properties pass without touching any file. Only a changed
			// APPENDIXFILENAME triggers the delete-then-move below.
			if (isChangeProperty("APPENDIXFILENAME"))
			{
				// 若是修改时，需要先删掉原来的文件，再将新生成的文件移动到相应的目录中去
				String sNewFileName = getNewPropertyAsString("APPENDIXFILENAME");
				FilesMan filesMan = FilesMan.getFilesMan();
				String sOriginalFileName = getAppendixFileName();
				// The file named by getAppendixFileName is deleted before the new one is moved. If
				// the new name is empty, the appendix is simply removed.
				if (CMyString.isEmpty(sOriginalFileName) == false)
				{
					String sDstFilePath = filesMan.mapFilePath(sOriginalFileName,
							0) + sOriginalFileName;
					CMyFile.deleteFile(sDstFilePath);
				}
				if (CMyString.isEmpty(sNewFileName) == false)
				{
					// 设置意见文件名称
					sNewFileName = FilesMan.getFilesMan().moveWCMFile(sNewFileName, "P0", false);
					setAppendixFileName(sNewFileName);
				}
			}
		} else
			throw new WCMException(1107, I18NMessage.get(
					Advisor.class, "Advisor.label2", "对象属性没有更改(Advisor.isValid)"));

		return true;
	}

	public void insert(User _currUser) throws WCMException
	{
		// An add-mode object with no properties set is skipped silently, and no exception is
		// raised.
		if (isAddMode()&&isModified())
		{
			super.insert(_currUser);
		}
	}

	public int delete() throws WCMException
	{
		// Files are removed first. If deleteRelationFiles throws, super.delete is never reached
		// and the record stays.
		deleteRelationFiles();
		return (super.delete());
	}

	public int delete(User _currUser) throws WCMException
	{
		deleteRelationFiles();
		return (super.delete(_currUser));
	}

	private void deleteRelationFiles() throws WCMException
	{
		String sFileName = getAppendixFileName();
		if (CMyString.isEmpty(sFileName) == false)
		{
			FilesMan filesMan = FilesMan.getFilesMan();
			// The full path is the directory from mapFilePath with flag 0, followed by the bare
			// file name. This matches how isValid deletes the old file.
			String sDstFilePath = filesMan.mapFilePath(sFileName,
					0)
					+ sFileName;
			CMyFile.deleteFile(sDstFilePath);
		}
	}

	/**
	 * 根据ID查找意见
	 * 
	 * @param _nId
	 * @return Advisor
	 * @throws WCMException
	 */
	public final static Advisor findById(int _nId) throws WCMException
	{
		// Ids of zero or below return null without querying BaseObj.
		if (_nId <= 0)
			return null;
		return (Advisor) BaseObj.findById(Advisor.class, _nId);
	}

	/**
	 * 创建一个新意见对象
	 * 
	 * @return Advisor
	 * @throws WCMException
	 */
	public final static Advisor createNewInstance() throws WCMException
	{
		return (Advisor) BaseObj.createNewInstance(Advisor.class);
	}

	/**
	 * 根据key查找对象的方法
	 * 
	 * @param _oKey
	 * @return Advisor
	 * @throws WCMException
	 */
	public final static Advisor findByKey(Object _oKey) throws WCMException
	{
		return (Advisor) BaseObj.findByKey(Advisor.class, _oKey);
	}

	public Channel getChannel() throws WCMException
	{
		return Channel.findById(getChannelId());
	}
}
