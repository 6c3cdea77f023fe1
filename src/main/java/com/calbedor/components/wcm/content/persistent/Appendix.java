/*
 * Persists one attachment row of WCMAPPENDIX, tied to a document by APPDOCID and typed by an
 * APPFLAG of 0, 10, 20, 30 or 40. The document id and the flag may only be set in add mode. Insert
 * assigns the next per-document serial number when none is set. Delete also removes the stored
 * file for file-backed types. Cloning copies the stored file under a new name and drops the
 * thumbnail bitmask. USEDVERSIONS is a long bitmask with one bit per version that the attachment
 * serves as a thumbnail for. A positive setId forces the instance to count as valid even in add
 * mode.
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

public class Appendix extends CMSObj {
	/**
	 * Used only by delete, to record a failed file removal at debug level.
	 */
	private static Logger logger = Logger.getLogger(Appendix.class);

	/**
	 * 在数据库中的管理标识
	 */
	public static final int OBJ_TYPE = 601;

	/**
	 * <b>数据库表名</b>
	 */
	public static final String DB_TABLE_NAME = "WCMAPPENDIX";

	/**
	 * <b>ID字段的数据库字段名</b>
	 */
	public static final String DB_ID_NAME = "APPENDIXID";

	/**
	 * <b>未知标识</b>
	 */
	private static final int FLAG_UNKNOWN = -1;

	/**
	 * 附件类型之一:正文附件
	 */
	public static final int FLAG_DOCCON = 0;

	/**
	 * 附件类型之一:文档附件
	 */
	public static final int FLAG_DOCAPD = 10;

	/**
	 * 附件类型之一:文档图片
	 */
	public static final int FLAG_DOCPIC = 20;

	/**
	 * 附件类型之一:Html图片
	 */
	public static final int FLAG_HTMLPIC = 30;

	/**
	 * 附件类型之一:链接附件
	 */
	public static final int FLAG_LINK = 40;
	
	/**
	* 附件类型之一:所有附件
	*/
	public static final int FLAG_ALL_APD = 50;

	/**
	* 附件类型之一:所有附件
	*/
	public static final int FLAG_ALL = -1;

	/**
	 * 附件类型之一:正文附件
	 */
	public static final int APPENDIX_FLAG_DOCCON = 0;

	/**
	 * 附件类型之一:文档附件
	 */
	public static final int APPENDIX_FLAG_DOCAPD = 10;

	/**
	 * 附件类型之一:文档图片
	 */
	public static final int APPENDIX_FLAG_DOCPIC = 20;

	/**
	 * 附件类型之一:Html图片
	 */
	public static final int APPENDIX_FLAG_HTMLPIC = 30;

	/**
	 * 附件类型之一:链接附件
	 */
	public static final int APPENDIX_FLAG_LINK = 40;

	/**
	 * 附件类型之一:所有附件
	 */
	public static final int APPENDIX_FLAG_ALL = -1;

	/**
	 * 默认的构造方法，是一个空实现，什么也不做。
	 * @wcm.note 不要删除这个构造方法！
	 */
	public Appendix() {}
	
	/**
	 * <b>获取数据库表名</b>
	 * @return 数据库表名
	 */
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * <b>获取该对象ID的数据库字段名</b>
	 * @return ID字段的数据库字段名
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * <b>获取该对象在数据库中的管理标识</b>
	 * @return  该对象在数据库中的管理标识
	 */
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 此附件是否被删除除成功
	 * @return  如果附件被删除成功则直接返回true，反之false
	 */
	public boolean isDeleted() {
		// Only a negative id counts as deleted; an id of 0 (never saved) returns false.
		if (getId() < 0)
			return true;
		return false;
	}

//=============================================
// 以下是属性访问操作
//=============================================

	/**
	 * 获取文档编号
	 * @return  文档编号
	 */
	public int getDocId() {
		return getPropertyAsInt("APPDOCID", 0);
	}

	/**
	 * 设置文档编号。该属性仅在插入时可以修改，否则不能修改。
	 * @param docId   文档编号
	 * @return  如果设置成功则直接返回true，反之false。
	 * @exception WCMException  如果此处于编辑模式，则抛出1102---且与文档ID相关。
	 */
	public boolean setDocId(int docId) throws WCMException {
		// Once the object is in edit mode, the owning document cannot change; the call throws 1102
		// instead of returning false.
		if (!isAddMode())
			throw new WCMException(
				1102,
				I18NMessage.get(Appendix.class,
					"Appendix.label1",
					"\u6587\u6863\u7f16\u53f7\u4e0d\u5141\u8bb8\u4fee\u6539(Appendix.setDocId)"));
		return setProperty("APPDOCID", docId);
	}

	/**
	 * 获取附件标志。
	 * @return  附件标志
	 */
	public int getFlag() {
		// An unset flag reads as -1, which getFlagString maps to the unknown label.
		return getPropertyAsInt("APPFLAG", FLAG_UNKNOWN);
	}

	/**
	 * 获取附件标志的字符串表示，以便于显示。
	 * @return  附件标志的字符串表示
	 */
	public String getFlagString() {
		return getFlagString(getFlag());
	}

	/**
	 * 获取附件标志的字符串表示，以便于显示。这是本类的静态方法。
	 * @param flag   附件标志
	 * @return  flag所对应的附件类型字符串
	 */
	public static String getFlagString(int flag) {
		// The APPENDIX_FLAG_ constants have the same values as the FLAG_ constants. FLAG_ALL_APD
		// (50) and FLAG_ALL (-1) fall to the default branch and show as unknown.
		switch (flag) {
			case APPENDIX_FLAG_DOCCON :
				return I18NMessage.get(
					Appendix.class,
					"Appendix.label2",
					"\u6b63\u6587\u9644\u4ef6");
			case APPENDIX_FLAG_DOCAPD :
				return I18NMessage.get(
					Appendix.class,
					"Appendix.label3",
					"\u6587\u6863\u9644\u4ef6");
			case APPENDIX_FLAG_DOCPIC :
				return I18NMessage.get(
					Appendix.class,
					"Appendix.label4",
					"\u6587\u6863\u56fe\u7247");
			case APPENDIX_FLAG_HTMLPIC :
				return I18NMessage.get(
					Appendix.class,
					"Appendix.label5",
					"HTML\u56fe\u7247");
			case APPENDIX_FLAG_LINK :
				return I18NMessage.get(
					Appendix.class,
					"Appendix.label6",
					"\u94fe\u63a5\u9644\u4ef6");
			default :
				return I18NMessage.get(
					Appendix.class,
					"Appendix.label7",
					"\u672a\u77e5");
		}
	}

	/**
	 * 设置附件标志。只能在插入时修改
	 * @param flag   附件标志
	 * @return  如果设置成功则返回true，反之false
	 * @exception WCMException  如果此处于编辑模式，则抛出1102；如果附件标志无效，则抛出10。
	 */
	public boolean setFlag(int flag) throws WCMException {
		if (!isAddMode())
			throw new WCMException(
				1102,
				I18NMessage.get(Appendix.class,
					"Appendix.label8",
					"\u9644\u4ef6\u6807\u8bc6\u4e0d\u5141\u8bb8\u4fee\u6539(Appendix.setFlag)"));
		// Only the five concrete types are accepted. The grouping values 50 and -1 are rejected
		// with code 10, as is any other number, for example 15.
		if (flag != APPENDIX_FLAG_DOCCON
			&& flag != APPENDIX_FLAG_DOCAPD
			&& flag != APPENDIX_FLAG_DOCPIC
			&& flag != APPENDIX_FLAG_HTMLPIC
			&& flag != APPENDIX_FLAG_LINK)
			throw new WCMException(
				10,
				I18NMessage.get(Appendix.class,
					"Appendix.label9",
					"\u65e0\u6548\u7684\u9644\u4ef6\u7c7b\u578b\u6807\u8bc6(Appendix.setFlag)"));
		return setProperty("APPFLAG", flag);
	}

	/**
	* 设置附件对象ID
	* @param id Id号码
	*/
	public void setId(int id) {
		// A positive id sets m_bForceAdd, so isValidInstance reports true while still in add mode.
		// A zero or negative id never clears a flag set earlier.
		this.id = id;
		if (id > 0)
			m_bForceAdd = true;
	}

	/**
	* 自动设置下一个ID
	*/
	public void setNextId() throws WCMException {
		// The id is taken from the inherited getNextId, replacing any id set before.
		this.id = getNextId();
	}

	/**
	 * <b>获取文件的类型(<code>int</code>形)</b>
	 * @return  文件的类型，默认为0
	 */
	public int getFileTypeId() {
		return getPropertyAsInt("APPFILETYPE", 0);
	}

	/**
	 * <p>获取文件类型。</p>
	 * @return 文件类型的对象描述
	 * @throws WCMException
	 */
	public FileType getFileType() throws WCMException {
		return FileType.findById(getFileTypeId());
	}

	/**
	 * 获取文件名（含路径）
	 * @return  文件名（含路径）
	 */
	public String getFile() {
		return (String) getProperty("APPFILE");
	}

	/**
	 * 设置文件名（含路径）
	 * @param file   文件名（含路径）
	 * @return  如果设置成功则返回true，反之false。
	 */
	public boolean setFile(String file) throws WCMException {
		return setProperty("APPFILE", file);
	}

	/**
	 * 获取文档描述。
	 * @return  文档描述
	 */
	public String getDesc() {
		return (String) getProperty("APPDESC");
	}

	/**
	 * 设置文档描述
	 * @param desc   文档描述
	 * @return  如果设置成功则返回true，反之false。
	 */
	public boolean setDesc(String desc) throws WCMException {
		return setProperty("APPDESC", desc);
	}

	/**
	 * 获取链接附件的说明。
	 * @return  链接附件的说明。
	 */
	public String getAlt() {
		return (String) getProperty("APPLINKALT");
	}

	/**
	 * 设置链接附件的说明。
	 * @param alt   链接附件的说明。
	 * @return  如果设置成功则返回true，反之false。
	 */
	public boolean setAlt(String alt) throws WCMException {
		return setProperty("APPLINKALT", alt);
	}

	/**
	 * 获取附件属性。记载附件的属性状态
	 * @return  附件属性。
	 */
	public int getApdProperty() {
		return getPropertyAsInt("APPPROP", 0);
	}

	/**
	 * 设置附件属性
	 * @param apdProperty   附件属性
	 * @return  如果设置成功则返回true，反之false。
	 */
	public boolean setApdProperty(int apdProperty) throws WCMException {
		return setProperty("APPPROP", apdProperty);
	}

	/**
	 * 获取附件的上传时间
	 * @return  附件的上传时间
	 */
	public CMyDateTime getTime() {
		return getPropertyAsDateTime("APPTIME");
	}

	/**
	 * 设置附件的上传时间
	 * @param time   附件的上传时间
	 * @return  如果设置成功则返回true，反之false
	 */
	public boolean setTime(CMyDateTime time) throws WCMException {
		return setProperty("APPTIME", time);
	}

	/**
	 * 获取附件编辑人。
	 * @return  附件编辑人
	 */
	public String getEditor() {
		return (String) getProperty("APPEDITOR");
	}

	/**
	 * 设置附件编辑人。
	 * @param editor   附件编辑人
	 * @return  如果设置成功则返回true，反之false
	 */
	public boolean setEditor(String editor) throws WCMException {
		return setProperty("APPEDITOR", editor);
	}

	/**
	 * 获取附件作者。
	 * @return  附件作者
	 */
	public String getAuthor() {
		return (String) getProperty("APPAUTHOR");
	}

	/**
	 * 设置附件作者
	 * @param author   附件作者
	 * @return  如果设置成功则返回true，反之false
	 */
	public boolean setAuthor(String author) throws WCMException {
		return setProperty("APPAUTHOR", author);
	}

	/**
	 * 获取附件原始文件。
	 * @return  附件原始文件
	 */
	public String getSrcFile() {
		return (String) getProperty("SRCFILE");
	}

	/**
	 * 设置附件原始文件。
	 * @param srcFile   附件原始文件。
	 * @return  如果设置成功则返回true，反之false
	 */
	public boolean setSrcFile(String srcFile) throws WCMException {
		return setProperty("SRCFILE", srcFile);
	}

	/**
	 * 获取文件扩展名。由于它允许为数据库字段的null值，则需要特殊处理。
	 * <p>
	 * 如果数据库字段及属性值是null，则从原来的文件名属性中取值。
	 * </p>
	 * @return  如果获取成功则返回相应的文件扩展名，反之返回null
	 */
	public String getFileExt() {
		String fileExt = (String) getProperty("FILEEXT");
		// The fallback applies only when FILEEXT is null. An empty stored extension is returned as
		// is and not re-derived from APPFILE.
		if (fileExt == null)
			fileExt = CMyFile.extractFileExt(getFile());
		return fileExt;
	}

	/**
	 * 设置文件扩展名
	 * @param fileExt   文件扩展名
	 * @return  如果设置成功则返回true，反之false
	 */
	public boolean setFileExt(String fileExt) throws WCMException {
		return setProperty("FILEEXT", fileExt);
	}

	/**
	 * 获取当前附件的序号
	 * @return  如果获取成功则返回相应的附件序号，反之返回0.
	 */
	public int getSerialNo() {
		return getPropertyAsInt("APPSERN", 0);
	}

	/**
	 * 设置当前附件的序号
	 * @param serialNo   附件序号。
	 */
	public void setSerialNo(int serialNo) throws WCMException {
		setProperty("APPSERN", serialNo);
	}

	/**
	 * 已被用作缩略图时候所关联的版本
	 */
	private long getUsedVersionsAsLong() {
		// An unset USEDVERSIONS reads as 0, meaning the attachment is used by no version.
		return getPropertyAsLong("USEDVERSIONS", (long) 0);
	}

	/**
	 * 是否被用作缩略图的状态位，每一位对应一个版本。
	 * 
	 * @return  版本状态位
	 */
	public CMyBitsValue getUsedVersions() {
		return new CMyBitsValue(getUsedVersionsAsLong());
	}

	/**
	 * 设置已被作为缩略图的版本标记.
	 * @param usedVersions  已被作为缩略图的版本标记。
	 * @return 设置成功如果设置成功，返回true，反之返回false。
	 */
	public boolean setUsedVersions(long usedVersions) throws WCMException {
		return setProperty("USEDVERSIONS", usedVersions);
	}

	/**
	 * <p>附件是否被作为指定版本的缩略图使用。</p>
	 * @param version  要测试的版本
	 * @return 如果被作为该种版本的缩略图，则返回true，反之返回false。
	 */
	public boolean isUsedByVersion(int version) {
		// The version number is passed straight to CMyBitsValue.getBit as the bit position in the
		// mask.
		return CMyBitsValue.getBit(getUsedVersionsAsLong(), version);
	}

	/**
	 * <p>本附件是否为未使用状态。</p>
	 * @return 如果附件为未使用状态，则返回true，反之返回false。
	 */
	public boolean isNotUsed() {
		// The attachment counts as unused only when no bit in the mask is set.
		return getUsedVersionsAsLong() == 0;
	}

	/**
	 * 设置附件是否为某个版本的缩略图。
	 * 编辑模式下如果该属性已被修改，则在修改后的值上继续设置。
	 * @param version  版本
	 * @param used  是否为版本专用的缩略图
	 * @return 如果设置成功，则返回true，反之返回false
	 */
	public boolean setUsedByVersion(int version, boolean used) throws WCMException {
		// -1 marks "no pending value". In edit mode with unsaved changes, the mask starts from the
		// new USEDVERSIONS value, so repeated calls before saving add up instead of each starting
		// again from the stored value.
		long usedVersions = -1;
		if ((!isAddMode()) && isModified()) {
			Object usedVersionsObj = getNewProperty("USEDVERSIONS");
			if (usedVersionsObj != null)
				usedVersions = ((Number)usedVersionsObj).longValue();
		}
		// With no pending value, or a negative one, the mask starts from the current property,
		// defaulting to 0.
		if (usedVersions < 0)
			usedVersions = getUsedVersionsAsLong();
		return setUsedVersions(
			CMyBitsValue.setBit(usedVersions, version, used));
	}

	/**
	 * 向数据库插入一个本类的对象。
	 * 在向数据库插入记录时，如果序号为0，则自动生成一个序号。
	 * @param user  操作本对象的用户。
	 */
	public void insert(User user) throws WCMException {
		// Outside add mode nothing happens. A null property map also skips the insert without
		// error.
		if (isAddMode()) {
			if(getAllProperty() == null) {
				return;				
			}
			// A serial number of 0 means "not assigned", so the next number for this document is
			// computed before the row is written.
			if (getSerialNo() == 0)
				setSerialNo();
			super.insert(user);
		}
	}

	/**
	 * 检测当前对象的属性集是否合法，依附件状态检查相应的强制属性值。
	 * @return  如果合法则返回true,反之则返回false。
	 * @exception WCMException  如果不合法，则抛出如下异常：<br>
	 *  		<li> 1106---属性没有设置的错误编号</li>
	 * 			<li> 1107---属性没有更改的错误编号</li>
	 */
	public boolean isValid() throws WCMException {
		// In add mode the only required property is APPDOCID (code 1106). In edit mode the only
		// check is that something changed (code 1107).
		if (isAddMode()) {
			if (getProperty("APPDOCID") == null)
				throw new WCMException(
					1106,
					I18NMessage.get(Appendix.class,
						"Appendix.label11",
						"\u5c5e\u6027DocId\u6ca1\u6709\u8bbe\u7f6e(Appendix.isValid)"));
		} else
			if (!isModified())
				throw new WCMException(
					1107,
					I18NMessage.get(Appendix.class,
						"Appendix.label12",
						"\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(Appendix.isValid)"));
		return true;
	}

	/**
	 * 删除本对象，并删除相应的附件文件。
	 * @param user  要试图删除本对象的用户
	 * @return  删除结果
	 */
	public int delete(User user) throws WCMException {
		// The file name is captured first, and the stored file is removed only after the base
		// delete returns without throwing. A failed row delete therefore leaves the file in place.
		String fileName = getFile();
		int retVal = super.delete(user);
		//链接附件以及HTML图片不删除文件
		if(getFlag() == FLAG_LINK || getFlag() == FLAG_HTMLPIC)
			return retVal;
			
		// Blank names are skipped. When the RelatePhotoIds property is present, the file is kept.
		if(fileName != null && fileName.trim().length() > 0) {
			//在文件管理器中删除相应的文件			
			if(getProperty("RelatePhotoIds") == null) {
				try {
					FilesMan.getFilesMan().deleteFile(fileName);
				}catch(Exception e) {
					logger.debug(I18NMessage.get(Appendix.class, "Appendix.label13", "\u5220\u9664\u9644\u4ef6\u6587\u4ef6[") + fileName 
						+ I18NMessage.get(Appendix.class, "Appendix.label14", "]\u65f6\u53d1\u751f\u5f02\u5e38\uff01"));
				} 
			}
			
		}
		return retVal;
	}

	/**
	 * 将本对象复制到新对象中，并复制相应的附件文件。
	 * @return  返回新的对象
	 * @exception WCMException  如果有异常，则抛出该异常。
	 */
	public synchronized BaseObj cloneToNewWCMObj() throws WCMException {
		// Cloning copies properties through the base clone and clears USEDVERSIONS, so the copy
		// starts as a thumbnail for no version.
		Appendix newAppendix = null;
		newAppendix = (Appendix) super.cloneToNewObj();

		//删除版本状态
		newAppendix.removeProperty("USEDVERSIONS");

		// The copy name prefix is W0 for document pictures (flag 20) and P0 for every other type.
		String prefix = "P0";
		if(newAppendix.getFlag() == FLAG_DOCPIC)
			prefix = "W0";

		//拷贝文件，链接附件除外
		String srcFile = newAppendix.getFile();
		// Link attachments and blank file names keep the original value.
		if(newAppendix.getFlag() != FLAG_LINK && srcFile != null && srcFile.trim().length() > 0) {
            FilesMan fileMan = FilesMan.getFilesMan();
			//验证文件是否存在
			if(fileMan.fileExists(srcFile)) { //如果存在，则拷贝
				// Only an existing file is copied. If the file is missing, the clone keeps
				// pointing at the same name as the source.
				String newFile = fileMan.copyWCMFile(srcFile,prefix);
				srcFile = newFile;
			}
		}
		newAppendix.setFile(srcFile);

		return newAppendix;
	}

	/**
	 * 通过编号查找对象。
	 * @param id  附件对象的ID
	 * @return  相应这个ID的附件对象
	 */
	public static final Appendix findById(int id) throws WCMException {
		// Zero or negative ids return null without a query.
		if (id <= 0)
			return null;
		return (Appendix) BaseObj.findById(Appendix.class, id);
	}

	/**
	 * 创建一个新的对象，如果创建成功，则返回相应的对象，如果创建失败，则抛出异常。
	 */
	public static final Appendix createNewInstance() throws WCMException {
		return (Appendix) BaseObj.createNewInstance(Appendix.class);
	}

	/**
	 * 通过 字段值查找相应的对象
	 * @param value  字段对象
	 * @return  相应这个标识字段的对象
	 */
	public static final Appendix findByKey(Object value) throws WCMException {
		return (Appendix) BaseObj.findByKey(Appendix.class, value);
	}

	/**
	 * 设置当前附件的序号
	 */
	private void setSerialNo() throws WCMException {
		// The serial number is the highest APPSERN for the same document plus one. For example, if
		// the highest is 3 the new attachment gets 4. A negative query result gives 0.
		int docId = getDocId();
		int serialNo = 0;
		String sqlStr =
			"select max(APPSERN) from " + getDbTableName() + " where (APPDOCID=" + docId + ") ";
		int MaxSerialNo = getDBManager().sqlExecuteIntQuery(sqlStr);
		if (MaxSerialNo < 0)
			serialNo = 0;
		else
			serialNo = MaxSerialNo + 1;
		setSerialNo(serialNo);
	}

    /**
     * 设置附件属性，当属性名为APPFILE（附件名称/图片名称/路径）时去掉首尾的空格
     */
	public boolean setPropertyWithString(String property, String value)
		throws WCMException {
			// The property name is matched without regard to case, and only APPFILE values are
			// trimmed. A null value passes through untouched.
			if("APPFILE".equalsIgnoreCase(property) && value != null) {
				value = value.trim();
			}
			return super.setPropertyWithString(property,value);
	}
	
	/**
	 * The related column id is stored as given, as a string property.
	 */
	public boolean setRelatedColumn(String _sRelatedColumnId) throws WCMException {
		return this.setProperty("RelatedColumn",_sRelatedColumnId);
	}
	
	public String getRelatedColumn() {
		return getPropertyAsString("RelatedColumn");
	}

	/**
	* 强制设置添加模式的属性标志
	*/
	private boolean m_bForceAdd = false;

	/**
	* 重载此方法
	*/
	public boolean isValidInstance() {
		// After a positive setId this always returns true. Otherwise the instance must be in edit
		// mode with a positive id.
		if (m_bForceAdd)
			return true;
		return !bAddMode && id > 0;
	}
}
