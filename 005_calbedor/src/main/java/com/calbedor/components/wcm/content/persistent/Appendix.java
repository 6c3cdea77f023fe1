/*
 * Represents one row of the WCMAPPENDIX table, a file, picture or link attached to a document, on
 * top of the CMSObj property store, with each getter and setter reading or writing a named column
 * through getProperty and setProperty. The document id and type flag can only be set while the
 * object is in add mode, and isValid requires a document id for a new record and pending changes
 * for an existing one. insert fills in the per-document serial number before delegating, delete
 * also removes the stored file for file-backed types, and cloneToNewWCMObj duplicates both the
 * record and its file. A bit mask in USEDVERSIONS records which document versions use the
 * attachment.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.resource.FileType;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;

import org.apache.log4j.Logger;

/**
 * 对应于表WCMAPPENDIX。所有关于附件的属性、操作都在此类中定义
 */

public class Appendix extends CMSObj{
	/**
	 * Receives only the debug message written when removing the physical file in delete fails.
	 */
	private static Logger logger = Logger.getLogger(Appendix.class);
	
	/**
	 * 当前对象类型id
	 */
	public static final int OBJ_TYPE = 601;
	
	/**
	 * 对象对应的表名称 
	 */
	public static final String DB_TABLE_NAME = "WCMAPPENDIX";
	
	/**
	 * 表的主键（自增ID）
	 */
	public static final String DB_ID_NAME = "APPENDIXID";
	
	/**
	 * 附件类型：未知
	 */
	private static final int FLAG_UNKNOWN = -1;	
			
	/**
	 * 附件类型：正文附件
	 */
	public static final int FLAG_DOCCON = 0;
	
	/**
	 * 附件类型：文档附件
	 */
	public static final int FLAG_DOCAPD = 10;
	
	/**
	 * 附件类型：文档图片
	 */
	public static final int FLAG_DOCPIC = 20;	

	/**
	 * 附件类型：HTML图片
	 */
	public static final int FLAG_HTMLPIC = 30;	

	/**
	 * 附件类型：链接附件
	 */
	public static final int FLAG_LINK = 40;	
			

	/**
	 * 所有类型的附件
	 */
	public static final int FLAG_ALL_APD = 50;
	
	/**
	 * 查询时使用，无附件类型实参值。
	 */
	public static final int FLAG_ALL = -1;

	/**
	 * 附件类型：正文附件
	 */
	public static final int APPENDIX_FLAG_DOCCON = 0;

	/**
	 * 附件类型：文档附件
	 */
	public static final int APPENDIX_FLAG_DOCAPD = 10;

	/**
	 * 附件类型：文档图片
	 */
	public static final int APPENDIX_FLAG_DOCPIC = 20;

	/**
	 * 附件类型：HTML图片
	 */
	public static final int APPENDIX_FLAG_HTMLPIC = 30;

	/**
	 * 附件类型：链接附件
	 */
	public static final int APPENDIX_FLAG_LINK = 40;

	/**
	 * 查询时使用，无附件类型实参值。
	 */
	public static final int APPENDIX_FLAG_ALL = -1;

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}	

	public int getWCMType() {
		return OBJ_TYPE;
	}	
	
	/**
	 * An object counts as deleted only when its id is negative; an id of 0 is not treated as
	 * deleted.
	 */
	public boolean isDeleted(){
		if (getId()<0)	return true;
		else 			return false;		
	}
			

	/**
	 * 获取附件所属文档编号的值，即字段APPENDIX.APPDOCID的值。
	 * @return	附件所属文档编号的值
	 *		0：无效的编号
	 */
	public int getDocId() {
		return getPropertyAsInt("APPDOCID", 0);
	}
	
	/**
	 * 设置附件所属文档编号，字段APPDOCID的值。文档编号不允许修改，只能在新建状态才能设置。
	 * 如果不在新对象状态，抛出异常
	 * @param	docId	附件的文档编号
	 * @return true：设置成功，false：设置失败
	 */
	public boolean setDocId(int docId)  throws WCMException {
		if (!isAddMode())
			throw new WCMException(1102, I18NMessage.get(Appendix.class,"Appendix.label1","文档编号不允许修改(Appendix.setDocId)"));
		return setProperty("APPDOCID",docId);
	}
	

	/**
	 * 获取附件类型标识，即字段APPENDIX.APPFLAG的值。
	 * @return	附件类型标识的值
	 *		-1：无效的附件类型标识
	 */	
	public int getFlag() {
		return getPropertyAsInt("APPFLAG", FLAG_UNKNOWN);
	}

	/**
	 * Label for this object's own flag; an unset APPFLAG reads as -1 and so gives the unknown
	 * label.
	 */
	public String getFlagString() {
		return getFlagString(getFlag());
	}

	/**
	 * Maps the five concrete flags to localized labels; every other value, including FLAG_ALL (the
	 * same -1 as FLAG_UNKNOWN) and FLAG_ALL_APD (50), falls to the default and yields the unknown
	 * label.
	 */
	public static String getFlagString(int nFlag) {
		switch (nFlag) {
			case FLAG_DOCCON:
				return I18NMessage.get(Appendix.class,"Appendix.label2","正文附件");
			case FLAG_DOCAPD:
				return I18NMessage.get(Appendix.class,"Appendix.label3","文档附件");
			case FLAG_DOCPIC:
				return I18NMessage.get(Appendix.class,"Appendix.label4","文档图片");
			case FLAG_HTMLPIC:
				return I18NMessage.get(Appendix.class,"Appendix.label5","HTML图片");
			case FLAG_LINK:
				return I18NMessage.get(Appendix.class,"Appendix.label6","链接附件");
			case FLAG_UNKNOWN:
			default:
				return I18NMessage.get(Appendix.class,"Appendix.label7","未知");
		}
	}	

	/**
	 * 设置附件类型标识，字段APPFLAG的值。附件类型不允许修改，只能在新建状态才能设置。
	 * 如果不在新对象状态，抛出异常。如果附件类型标识不是已定义的附件类型，抛出异常
	 * @param	flag	附件类型标识
	 * @return true：设置成功，false：设置失败
	 */
	public boolean setFlag(int flag)  throws WCMException {
		if (!isAddMode())
			throw new WCMException(1102, I18NMessage.get(Appendix.class,"Appendix.label8","附件标识不允许修改(Appendix.setFlag)"));
			
		// Only the five concrete types are accepted, so FLAG_ALL_APD (50) and the query value -1
		// both raise error 10.
		if( flag!=FLAG_DOCCON && flag!=FLAG_DOCAPD && flag!=FLAG_DOCPIC
				&& flag!=FLAG_HTMLPIC && flag!=FLAG_LINK ) {
			throw new WCMException(10,
				I18NMessage.get(Appendix.class,"Appendix.label9","无效的附件类型标识(Appendix.setFlag)"));
		}
		return setProperty("APPFLAG",flag);
	}	
	
	/**
	 * Assigning any positive id also sets m_bForceAdd, after which isValidInstance reports true
	 * whatever bAddMode says; a zero or negative id leaves the flag as it was.
	 */
	public void setId(int id) {
		this.id = id;
		if (id > 0)
			m_bForceAdd = true; //此对象为新建对象
	}
	
	/**
	 * Takes the next id from getNextId and assigns the field directly, without the m_bForceAdd
	 * side effect of setId.
	 */
	public void setNextId() throws WCMException{
		this.id = this.getNextId();
	}

	/**
	 * 获取附件文件类型标识，即字段APPENDIX.APPFILETYPE的值。
	 * @return	附件文件类型标识的值
	 *		0：无效的附件文件类型标识
	 */
	public int getFileTypeId() {
		return getPropertyAsInt("APPFILETYPE", 0);
	}
	
	/**
	 * 获取附件文件类型。
	 * @return	附件文件类型的值
	 * @throws WCMException 
	 */
	public FileType getFileType() throws WCMException{		
		return FileType.findById(this.getFileTypeId());		
	}
	

	/**
	 * 获取附件文件名称的值，即字段APPENDIX.APPFILE的值。
	 * @return	附件文件名称
	 */	
	public String getFile() {
		return (String) getProperty("APPFILE");
	}
	
	/**
	 * 设置附件文件名称，字段APPFILE的值
	 * @param	file	文件名称
	 * 
	 * @return	true: 设置成功，false: 设置失败
	 */
	public boolean setFile(String file) throws WCMException {
		return setProperty("APPFILE",file);
	}	

	/**
	 * 获取附件描述。即字段APPENDIX.APPDESC的值。
	 * @return	附件描述的值	
	 */
	public String getDesc() {
		return (String)getProperty("APPDESC");
	}
	
	/**
	 * 设置附件描述，字段APPDESC的值。
	 * @param	desc	附件描述内容
	 * 
	 * @return	true: 设置成功，false: 设置失败
	 */
	public boolean setDesc(String desc) throws WCMException {
		return	setProperty("APPDESC",desc);
	}	
	
	public String getAlt(){
		return (String)getProperty("APPLINKALT");
	}
	
	public boolean setAlt(String alt) throws WCMException{
		return setProperty("APPLINKALT",alt);
	}
	/**
	 * 获取附件属性，即字段APPENDIX.APPPROP的值。
	 * @return	附件属性的值
	 */

	public int getApdProperty() {
		return getPropertyAsInt("APPPROP", 0);
	}

	/**
	 * 设置附件属性，字段APPPROP的值。
	 * @param	prop	附件属性值
	 * 
	 * @return	true: 设置成功，false: 设置失败
	 */
	public boolean setApdProperty(int prop) throws WCMException{
		return setProperty("APPPROP",prop);
	}

	public CMyDateTime getTime() {
		return getPropertyAsDateTime("APPTIME");
	}


	public boolean setTime(CMyDateTime time) throws WCMException{
		return setProperty("APPTIME",time);
	}
	/**
	 * 获取附件最后一次修改人信息 。即字段APPENDIX.APPEDITOR的值。
	 * @return	附件最后一次修改人信息
	 */	
	public String getEditor() {
		return (String)getProperty("APPEDITOR");
	}
	
	/**
	 * 设置附件最后一次修改人信息，字段APPEDITOR的值。
	 * @param	editor	附件最后一次修改人信息
	 * 
	 * @return	true: 设置成功，false: 设置失败
	 */
	public boolean setEditor(String editor) throws WCMException{
		return setProperty("APPEDITOR",editor);
	}
	
	/**
	 * 获取附件创建人信息 。即字段WCMAPPENDIX.APPAUTHOR的值。
	 * @return	附件创建人信息
	 */	
	public String getAuthor() {
		return (String)getProperty("APPAUTHOR");
	}
	
	/**
	 * 设置附件创建人信息，字段APPAUTHOR的值。
	 * @param	author	附件创建人信息
	 * 
	 * @return	true: 设置成功，false: 设置失败
	 */
	public boolean setAuthor(String author) throws WCMException{
		return setProperty("APPAUTHOR",author);
	}	
	

	/**
	 * 获取附件属性，即字段APPENDIX.APPATTIBUTE的值。
	 * @return	附件属性的值
	 */

	public String getAttribute() {
		return (String)getProperty("APPATTIBUTE");
	}

	/**
	 * 设置附件属性，字段APPATTIBUTE的值。
	 * @param	attribute	附件属性值
	 * 
	 * @return	true: 设置成功，false: 设置失败
	 */
	public boolean setAttribute(String attribute) throws WCMException{
		return setProperty("APPATTIBUTE",attribute);
	}
	
	public String getSrcFile() {
		return (String) getProperty("SRCFILE");
	}

    public boolean setSrcFile(String srcFile) throws WCMException {
        return setProperty("SRCFILE", srcFile);
    }
    
    /**
     * Prefers an explicit FILEEXT value and, only when that is null, derives the extension from
     * the APPFILE name with CMyFile.extractFileExt.
     */
    public String getFileExt() {
        String fileExt = (String) getProperty("FILEEXT");
        if (fileExt == null) {
			String file = getFile();
			fileExt = CMyFile.extractFileExt(file);
        }
        return fileExt;
    }
    
    public boolean setFileExt(String fileExt) throws WCMException {
        return setProperty("FILEEXT", fileExt);
    }
	
	public int getSerialNo(){
		return getPropertyAsInt("APPSERN",0);
	}
	
	public void setSerialNo(int serialNo) throws WCMException{
		setProperty("APPSERN",serialNo);
	}
	
	/**
	 * USEDVERSIONS is a bit mask with one bit per version number; an unset value reads as 0,
	 * meaning no version uses the attachment.
	 */
	private long getUsedVersionsAsLong() {
		return getPropertyAsLong("USEDVERSIONS", 0);
	}

	public CMyBitsValue getUsedVersions() {
		return new CMyBitsValue(getUsedVersionsAsLong());
	}

	public boolean setUsedVersions(long usedVersions) throws WCMException {
		return setProperty("USEDVERSIONS", usedVersions);
	}

	public boolean isUsedByVersion(int versionNo) {
		return CMyBitsValue.getBit(getUsedVersionsAsLong(), versionNo);
	}

	/**
	 * True only when no version bit at all is set, which includes the case where USEDVERSIONS was
	 * never written.
	 */
	public boolean isNotUsed() {
		return (getUsedVersionsAsLong() == 0);
	}

	/**
	 * Updates one version bit without losing earlier unsaved changes: for an existing object with
	 * pending modifications, the pending USEDVERSIONS value is the starting mask, so several calls
	 * before saving accumulate; otherwise the stored value is used.
	 */
	public boolean setUsedByVersion(int versionNo, boolean version) throws WCMException {
		// -1 marks that no pending value was found, so the fallback below reads the stored mask.
		long usedVersions = -1;
		if (!isAddMode() && isModified()) {
			Object obj = getNewProperty("USEDVERSIONS");
			if (obj != null)
				usedVersions = ((Number) obj).longValue();
		}
		if (usedVersions < 0)
			usedVersions = getUsedVersionsAsLong();
		return setUsedVersions(CMyBitsValue.setBit(usedVersions, versionNo, version));
	}

	/**
	 * 插入对象到数据库。
	 */
	public void insert(User loginUser) throws WCMException {
		// Does nothing unless the object is new and has properties, so calling insert on an
		// existing record is silently ignored.
		if(isAddMode()&&getAllProperty()!=null) {
			// A serial number of 0, which is also what an unset APPSERN reads as, is replaced by
			// the next number for the document before the row is written.
			if(getSerialNo()==0)
				setSerialNo();
			super.insert(loginUser);	
		}
	}

	/**
	 * 对象是否有效，插入对象主要检查DocId是否存在，更新对象检查是否有对象属性更改
	 */
	public boolean isValid() throws WCMException {
		// A new record needs APPDOCID (error 1106), and an existing record must have pending
		// changes (error 1107), so saving an unchanged object fails.
		if( isAddMode() ) {
			if( getProperty("APPDOCID")==null )
				throw new WCMException(1106,
					I18NMessage.get(Appendix.class,"Appendix.label11","属性DocId没有设置(Appendix.isValid)"));
		}else{
			if( !isModified() )
				throw new WCMException(1107,
					I18NMessage.get(Appendix.class,"Appendix.label12","对象属性没有更改(Appendix.isValid)"));
		}
		return true;
	}
	
	/**
	 * 删除后，同时删除对应的附件文件（链接附件和HTML图片除外）
	 */
	public int delete(User loginUser) throws WCMException {
		// The file name is captured before the record is deleted so it can still be used for the
		// file removal afterwards.
		String appFile = getFile();
		int nRet=super.delete(loginUser);
		// Links and HTML pictures keep their files; only the other types have a physical file
		// removed here.
		if( getFlag() == FLAG_LINK || getFlag() == FLAG_HTMLPIC) {
			return nRet;
		}
		if (appFile != null && appFile.trim().length() > 0) {
			if(getProperty("RelatePhotoIds")==null){//有RelatePhotoIds属性时不删除物理文件
				// A failure to remove the file is logged at debug level and swallowed, so the
				// record deletion result is still returned.
				try {
					FilesMan.getFilesMan().deleteFile(appFile);
				} catch (Exception e) {
					logger.debug(I18NMessage.get(Appendix.class,"Appendix.label13","删除附件文件[") + appFile+I18NMessage.get(Appendix.class,"Appendix.label14","]时发生异常！"));
				}
			}
		}		
		return nRet;
	}

	/**
	 * The clone loses its USEDVERSIONS mask so no version claims it yet, and unless it is a link,
	 * an existing non-blank stored file is copied so the two objects do not point at one file.
	 */
	public synchronized BaseObj cloneToNewWCMObj() throws WCMException {
		Appendix appendix = (Appendix) cloneToNewObj();

		//清除usedversions
		appendix.removeProperty("USEDVERSIONS");

		String prefix = "P0";
		// Document pictures are copied with prefix W0, and all other copied files with P0.
		if(appendix.getFlag() == Appendix.FLAG_DOCPIC) {
			prefix = "W0";
		}
		
		String appFile = appendix.getFile();
		// Links, blank names and names with no existing file keep the original APPFILE value
		// unchanged.
		if(appendix.getFlag() != Appendix.FLAG_LINK && appFile != null && appFile.trim().length() > 0 && FilesMan.getFilesMan().fileExists(appFile)){
			appFile = FilesMan.getFilesMan().copyWCMFile(appFile, prefix);
		}
		appendix.setFile(appFile);

		return appendix;
	}
	
	
	/**
	 * Set by setId for positive ids and never cleared in this class; while true, isValidInstance
	 * returns true even if the object is still in add mode.
	 */
	private boolean m_bForceAdd = false;
	/**
	 * 判断是否是可用的对象实例，相对于对应的数据库记录而言，即判断Id是否有效。
	 * 如果此对象不在被重写，判断当前对象id是否为基本类型规定的有效id
	 * @return true: 是有效id，false: 不是有效id
	 */
	public boolean isValidInstance() {
		if (m_bForceAdd)
			return true;
		else
			return (!bAddMode && id>0);
	}	
	
	/**
	 * 根据Appendix的id获取一个已经存在的对象。
	 * Example:
	 *		Appendix appendix = Appendix.findById(appendixId);
	 * @return	需要获取的已经存在的对象，获取失败返回null
	 */
	public final static Appendix findById(int appendixId) throws WCMException {
		// Non-positive ids return null without a lookup.
		if (appendixId <= 0)
			return null;
		return (Appendix) BaseObj.findById(Appendix.class,appendixId);
	}	


	/** 
	 * 创建Appendix的一个新实例。
	 * Example:
	 *		Appendix apd = Appendix.createNewInstance();
	 * @return	新创建的Appendix实例
	 */
    public final static Appendix createNewInstance() throws WCMException {
	    	return (Appendix)BaseObj.createNewInstance(Appendix.class);
	}

	public final static Appendix findByKey(Object key) throws WCMException {
		return (Appendix)BaseObj.findByKey(Appendix.class, key);
	} 
	
	/**
	 * Takes the highest APPSERN among appendices of the same document and adds one, so for
	 * existing numbers 1, 2 and 5 the new one is 6; a negative query result becomes 0 rather than
	 * being incremented.
	 */
	private void setSerialNo() throws WCMException{
		int nSerialNo = 0;
		String appSql = "select max(" + "APPSERN" + ") from " + getDbTableName() 
		+ " where (" + "APPDOCID" + "=" + getDocId() + ") ";
		nSerialNo = getDBManager().sqlExecuteIntQuery(appSql);
		
		if(nSerialNo < 0){
			nSerialNo = 0;
		}else{
			nSerialNo++;
		}
		setSerialNo(nSerialNo);
	}

	public boolean setPropertyWithString(String propName, String propStrVal)
		throws WCMException {
		// APPFILE values set from strings are trimmed, with the property name matched
		// case-insensitively; a null value passes through unchanged.
		if("APPFILE".equalsIgnoreCase(propName) && propStrVal!=null) {
			propStrVal = propStrVal.trim();
		}
		return super.setPropertyWithString(propName, propStrVal);
	}
    
    /**
	 * 设置指定相关栏目编号
	 * 
	 * @param relatedColumn -
	 *            要设置的栏目编号字符串
	 */
	public boolean setRelatedColumn(String relatedColumn) throws WCMException {
		return setProperty("RelatedColumn", relatedColumn);
	}
    
    /**
	 * 返回相关栏目编号
	 * 
	 * @return 需要返回的栏目编号字符串
	 */
	public String getRelatedColumn() {
		return getPropertyAsString("RelatedColumn");
	}
}
