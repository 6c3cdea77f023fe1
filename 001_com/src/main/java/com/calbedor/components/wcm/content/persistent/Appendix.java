package com.calbedor.components.wcm.content.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.resource.FileType;
import com.calbedor.components.wcm.version.AppendixUsedVersion;
import com.calbedor.components.wcm.version.AppendixUsedVersionMgr;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;

import org.apache.log4j.Logger;

/**
 * 正文附件
 * 这个类用来处理正文下面的附件相关信息
 */
public class Appendix extends CMSObj {
    private static Logger logger = Logger.getLogger(Appendix.class);
	
    /**
     * WCM type number returned by getWCMType; other code identifies appendix objects by it.
     */
    public static final int OBJ_TYPE = 601;

	/**
	 * 数据库表名（常量）
	 */
    public static final String DB_TABLE_NAME = "WCMAPPENDIX";

	/**
	 * 主键字段名（常量）
	 */
    public static final String DB_ID_NAME = "APPENDIXID";

    /**
     * Also the default returned by getFlag when APPFLAG is unset, so an unset flag equals
     * FLAG_ALL.
     */
    private static final int FLAG_UNKNOWN = -1; // 未知
	public static final int FLAG_DOCCON = 0; 	// 正文 word转换成html获得的内容
	public static final int FLAG_DOCAPD = 10; 	// 正文附件
	public static final int FLAG_DOCPIC = 20; 	// 正文中插入的图片 手动传上去的图片
	public static final int FLAG_HTMLPIC = 30; 	// 转换成html之后从正文中爬取下来的图片
	public static final int FLAG_LINK = 40; 	// 链接
	public static final int FLAG_VIDEO = 50; 	// 视频附件
	public static final int FLAG_ALL_APD = 60; 	// 所有类型附件

	public static final int FLAG_FIELD_DOCAPD = 70; 	// 自定义字段中的附件
	public static final int FLAG_FIELD_DOCPIC = 80; 	// 自定义字段中的附件
	public static final int FLAG_FIELD_VIDEO = 90; 	// 自定义字段中的视频

	/**
	 * Same value as FLAG_UNKNOWN; setFlag rejects it, so it is only usable as a query value.
	 */
	public static final int FLAG_ALL = -1; 			// 所有类型附件
	
	/**
	 * 正文
	 */
	public static final int APPENDIX_FLAG_DOCCON = 0;
	/**
	 * 文档附件
	 */
	public static final int APPENDIX_FLAG_DOCAPD = 10;
	/**
	 * 文档图片
	 */
	public static final int APPENDIX_FLAG_DOCPIC = 20;
	/**
	 * Html图片(从正文copy的图片)
	 */
	public static final int APPENDIX_FLAG_HTMLPIC = 30;
	/**
	 * 链接附件
	 */
	public static final int APPENDIX_FLAG_LINK = 40;
	/**
	 * 视频
	 */
	public static final int APPENDIX_FLAG_VIDEO = 50;
	/**
	 * 所有类型附件
	 */
	public static final int APPENDIX_FLAG_ALL = -1;
	
	/**
	 * 返回表名
	 * @return 数据库表名
	 */
	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * 返回主键字段名
	 * @return 主键字段名
	 */
	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * 返回相应的WCM类型ID
	 * @return WCM类型ID
	 */
	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 判断该对象是否已经删除
	 */
	public boolean isDeleted() {
		// A negative id counts as deleted; an id of zero does not.
		if (getId() < 0)
			return true;
		return false;
	}
	
	/**
	 * 取得当前附件所属文档的编号
	 * @return int
	 */
	public int getDocId() {
		return getPropertyAsInt("APPDOCID", 0);
	}
	
	/**
	 * 设置文档编号
	 * @param _docId
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean setDocId(int _docId) throws WCMException {
		// The owning document is fixed once the record exists, so this only works in add mode.
		if (!isAddMode())
			throw new WCMException(1102,I18NMessage.get(Appendix.class, "Appendix.label1","文档编号不允许修改(Appendix.setDocId)"));
		return setProperty("APPDOCID", _docId);
	}	
	
	/**
	 * 返回附件的类型标识0-文档内容,10-文档附件,20-文档图片,30-链接附件,-1未知。
	 * 文档内容（FLAG_DOCCON）: 构成文档的主体内容的文件(取决于文档的结构定义模板,
	 * 		如果是新闻 ,一般就只有一个文件名就是“主要内容文件”一项;
	 * 		但如果也可能是多个部份)
	 * 文档附件（FLAG_DOCAPD）：附加到文档的正文内容以外的文件,上面四种标识仅其一。
	 * @return 附件类型标识
	 */
	public int getFlag() {
		return getPropertyAsInt("APPFLAG", FLAG_UNKNOWN);
	}
	
	/**
	 * 返回附件类型名称
	 * @return 类型名称
	 */
	public String getFlagString() {
		return getFlagString(getFlag());
	}

	/**
	 * 把附件类型标识转换成相应的名称
	 * @param _nFlag 标识码
	 * @return 类型名称
	 */
	public static String getFlagString(int _nFlag) {
		switch (_nFlag) {
		case FLAG_DOCCON:
			return I18NMessage.get(Appendix.class, "Appendix.label2","正文附件");
		case FLAG_DOCAPD:
			return I18NMessage.get(Appendix.class, "Appendix.label3","文档附件");
		case FLAG_DOCPIC:
			return I18NMessage.get(Appendix.class, "Appendix.label4","文档图片");
		case FLAG_HTMLPIC:
			return I18NMessage.get(Appendix.class, "Appendix.label5","HTML图片");
		case FLAG_LINK:
			return I18NMessage.get(Appendix.class, "Appendix.label6","链接附件");
		case FLAG_VIDEO:
			// Returned as a literal, so unlike the other names it is not localized.
			return "视频附件";
		// The field flags 70, 80 and 90 are accepted by setFlag but still fall through to the
		// unknown name here.
		default:
			return I18NMessage.get(Appendix.class, "Appendix.label7","未知");
		}
	}
	
	/**
	 * 设置附件类型标识，0-文档内容,10-文档附件,20-文档图片,30-链接附件,-1未知。
	 * 该属性只能在创建模式的时候设置，其他时候设置抛异常。
	 * @param _flag setFlag
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean setFlag(int _flag) throws WCMException {
		// The flag is fixed once the record exists; changing it afterwards throws error 1102.
		if (!isAddMode())
			throw new WCMException(1102,I18NMessage.get(Appendix.class, "Appendix.label8","附件标识不允许修改(Appendix.setFlag)"));
		// FLAG_ALL_APD, FLAG_ALL and FLAG_UNKNOWN are query or default values and are rejected as
		// stored flags.
		if (_flag != Appendix.FLAG_DOCCON && _flag != Appendix.FLAG_DOCAPD
				&& _flag != Appendix.FLAG_DOCPIC 
				&& _flag != Appendix.FLAG_HTMLPIC 
				&& _flag != Appendix.FLAG_LINK 
				&& _flag != Appendix.FLAG_VIDEO 
				&& _flag != Appendix.FLAG_FIELD_DOCAPD
				&& _flag != Appendix.FLAG_FIELD_DOCPIC
				&& _flag != Appendix.FLAG_FIELD_VIDEO) {
			throw new WCMException(10,I18NMessage.get(Appendix.class, "Appendix.label9","无效的附件类型标识(Appendix.setFlag)"));

		}
		return setProperty("APPFLAG", _flag);
	}
	
	/**
	  * 重写父类的方法，附件标识有时也可以通过外部传入
	  * @param _nId
	  */
	@Override
	public void setId(int _nId) { 
		// Assigns the id directly, with no add-mode check.
		id = _nId;
		// A positive id given from outside forces isValidInstance to be true even in add mode, so
		// records with caller-chosen ids can still be inserted.
		if(_nId > 0) {
			m_bForceAdd = true; // 正常情况，附件标识不允许设置，只能由数据库生成，但特殊情况需要手工生成
		}		
	}

	/**
	 * 设置一个分配给此类的Serial
	 * @throws WCMException
	 */
	@Override
	public void setNextId() throws WCMException {
		// Takes the id from the serial of this class, without setting m_bForceAdd.
		id = getNextId();
	}
	
	/**
	 * 返回附件的类型ID号
	 * @return 类型ID号
	 */
	public int getFileTypeId() {
		return getPropertyAsInt("APPFILETYPE", 0);
	}
	
	/**
	 * 根据附件的文件类型ID返回附件的文件类型对象.
	 * 本属性只读。
	 * @return 文件类型对象
	 * @throws WCMException
	 */
	public FileType getFileType() throws WCMException {
		return FileType.findById(getFileTypeId());
	}

	/**
	 * 返回文件名称（包含相对路径）
	 * @return 文件名称
	 */
	public String getFile() {
		return (String) getProperty("APPFILE");
	}

	/**
	 * 设置文件名称（包含相对路径）。
	 * @param _file 附件文件名
	 * @return 设置成功标志
	 * @throws WCMException
	 */
	public boolean setFile(String _file) throws WCMException {
		return setProperty("APPFILE", _file);
	}

	/**
	 * 返回附件的文件描述。
	 * 如果是图片，考虑的是图片的简单文字，相当于HTML的 <ALT>属性
	 * @return 附件文件描述
	 */
	public String getDesc() {
		return (String) getProperty("APPDESC");
	}

	/**
	 * 设置附件的文件描述。
	 * @param _desc 附件描述内容
	 * @return 修改成功与否的标志
	 * @throws WCMException
	 */
	public boolean setDesc(String _desc) throws WCMException {
		return setProperty("APPDESC", _desc);
	}

	/**
	 * 仅针对链接附件，返回ALT信息
	 * @return 文件ALT信息
	 */
	public String getAlt() {
		return (String) getProperty("APPLINKALT");
	}

	/**
	 * 仅针对链接附件，设置ALT信息
	 * @param _alt 文件ALT信息
	 * @return 操作成功与否标识
	 * @throws WCMException
	 */
	public boolean setAlt(String _alt) throws WCMException {
		return setProperty("APPLINKALT", _alt);
	}
	
	/**
	 * 获取附件属性
	 * @return int
	 */
	public int getApdProperty() {
		return getPropertyAsInt("APPPROP", 0);
	}
	
	/**
	 * 设置附件属性
	 * @param _nProperty
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean setApdProperty(int _nProperty) throws WCMException {
		return setProperty("APPPROP", _nProperty);
	}
	
	/**
	 * 返回文件上传时间。
	 * @return 文件上传时间
	 */
	public CMyDateTime getTime() {
		return getPropertyAsDateTime("APPTIME");
	}

	/**
	 * 设置文件上传时间。
	 * @param _time 文件上传时间
	 * @return 修改成功与否的标识
	 * @throws WCMException
	 */
	public boolean setTime(CMyDateTime _time) throws WCMException {
		return setProperty("APPTIME", _time);
	}

	/**
	 * 返回文件编辑者姓名
	 * @return 文件编辑者姓名
	 */
	public String getEditor() {
		return (String) getProperty("APPEDITOR");
	}

	/**
	 * 设置文件编辑者姓名。
	 * @param _editor 文件编辑者姓名
	 * @return 修改成功与否的标识
	 * @throws WCMException
	 */
	public boolean setEditor(String _editor) throws WCMException {
		return setProperty("APPEDITOR", _editor);
	}

	/**
	 * 返回文件的作者单位。
	 * @return 文件的作者单位
	 */
	public String getAuthor() {
		return (String) getProperty("APPAUTHOR");
	}

	/**
	 * 设置文件的作者单位。
	 * @param _author 文件的作者单位
	 * @return 修改成功与否的标识
	 * @throws WCMException
	 */
	public boolean setAuthor(String _author) throws WCMException {
		return setProperty("APPAUTHOR", _author);
	}
	
	/**
	 * 返回源文件
	 * @return 源文件名
	 */
	public String getSrcFile() {
		return (String) getProperty("SRCFILE");
	}

	/**
	 * 设置源文件
	 * @param _srcFile 源文件名
	 * @return 修改成功与否的标识
	 * @throws WCMException
	 */
	public boolean setSrcFile(String _srcFile) throws WCMException {
		return setProperty("SRCFILE", _srcFile);
	}
	
	/**
	 * 返回文件的扩展名，如果扩展名字段为空，表示与APPFILE中的扩展名一致。
	 * @return 文件的扩展名
	 */
	public String getFileExt() {
		String sExt = (String) getProperty("FILEEXT");
		// An empty FILEEXT means the extension of APPFILE applies; a null APPFILE is passed
		// through as it stands.
		if (sExt == null)
			sExt = CMyFile.extractFileExt(getFile());
		return sExt;
	}

	/**
	 * 设置文件的扩展名。
	 * @param _fileExt 文件的扩展名
	 * @return 修改成功与否的标识
	 * @throws WCMException
	 */
	public boolean setFileExt(String _fileExt) throws WCMException {
		return setProperty("FILEEXT", _fileExt);
	}
	
	public int getSerialNo() {
		return getPropertyAsInt("APPSERN", 0);
	}

	public void setSerialNo(int _nNextSerialNo) throws WCMException {
		setProperty("APPSERN", _nNextSerialNo);
	}
	
	/**
	 * USEDVERSIONS is a bit field: bit n set means version n uses this appendix; unset reads as 0,
	 * meaning no version.
	 */
	private long getUsedVersionsAsLong() {
		return getPropertyAsLong("USEDVERSIONS", 0L);
	}

	/**
	 * 取得文档的版本已使用状态。
	 * 本属性是一个域的对象。
	 * @return 返回此文档的版本已使用状态域
	 */
	public CMyBitsValue getUsedVersions() {
		return new CMyBitsValue(getUsedVersionsAsLong());
	}

	/**
	 * 设置文档的版本已使用状态。
	 * @param _lUsedVersions 设置此文档的版本已使用状态
	 * @return 修改成功与否标识
	 * @throws WCMException
	 */
	public boolean setUsedVersions(long _lUsedVersions) throws WCMException {
		return setProperty("USEDVERSIONS", _lUsedVersions);
	}

	/**
	 * 返回此附件是否已经在指定的版本中被使用。
	 * @param _nVersion 版次
	 * @return 文档是否已经在指定的版本中被使用
	 */
	public boolean isUsedByVersion(int _nVersion) {
		return CMyBitsValue.getBit(getUsedVersionsAsLong(), _nVersion);
	}

	/**
	 * 返回此附件当前版本状态为未使用
	 * @return boolean
	 */
	public boolean isNotUsed() {
		return (getUsedVersionsAsLong() == 0);
	}

	/**
	 * 设置文档此版本使用状态。
	 * @param _nVersion 版次
	 * @param _bUsed 设置状态
	 * @return 修改成功与否
	 * @throws WCMException
	 */
	public boolean setUsedByVersion(int _nVersion, boolean _bUsed) throws WCMException {
		// A value of -1 means no pending new value was found yet.
		long lValue = -1;
		// 如果已经修改过, 需要在新值上做SetBit
		if (!isAddMode() && isModified()) { 
			Object objValue = getNewProperty("USEDVERSIONS");
			if (objValue != null)
				lValue = ((Number) objValue).longValue();
		}
		// Falls back to the stored value in add mode, or when USEDVERSIONS has not been changed
		// yet.
		if (lValue < 0)
			lValue = getUsedVersionsAsLong();
		// Changes only bit _nVersion; e.g. value 5 (bits 0 and 2) with version 1 set gives 7.
		lValue = CMyBitsValue.setBit(lValue, _nVersion, _bUsed);
		return setUsedVersions(lValue);
	}
	
	/**
	 * Does nothing unless in add mode with properties loaded; a serial number of 0 is replaced by
	 * the next one for the document before insert.
	 */
	@Override
	public void insert(User _currUser) throws WCMException {
		// 只有在正确创建模式下，才能进行插入操作
		if (isAddMode() && getAllProperty() != null) {
			if (getSerialNo() == 0)
				setSerialNo();
			super.insert(_currUser);
		}
	}

	/**
	 * 判断当前文档准备被保存的属性值是否合法。
	 * 只有在设置文档编号(setDocId)的情况下,才返回true。
	 * @return 
	 * @throws WCMException
	 */
	@Override
	public boolean isValid() throws WCMException {
		// New records must name their document; existing records must have a pending change, or
		// error 1107 is thrown.
		if (isAddMode()) {
			if (getProperty("APPDOCID") == null) {
				throw new WCMException(1106,I18NMessage.get(Appendix.class, "Appendix.label11","属性DocId没有设置(Appendix.isValid)"));
			}
		} else if (!isModified()) {
			throw new WCMException(1107,I18NMessage.get(Appendix.class, "Appendix.label12","对象属性没有更改(Appendix.isValid)"));
		}
		return true;
	}
	
	/**
	 * 删除附件对象；文件本身保留，若文件已不再被使用则记录警告
	 * （链接、HTML图片以及带 RelatePhotoIds 属性的附件不做检查）
	 * @return 执行SQL后的影响行数
	 * @throws WCMException
	 */
	@Override
	public int delete(User _currUser) throws WCMException {
		// Read before deleting, so the file name is still available for the usage lookup and the
		// log line.
		String sFile = getFile();
		int nRet = super.delete(_currUser);
		// Links, HTML images and records with RelatePhotoIds skip the usage check.
		if(getFlag() != FLAG_LINK && getFlag() != FLAG_HTMLPIC && getProperty("RelatePhotoIds") == null) {
			AppendixUsedVersionMgr appendixUsedVersionMgr = (AppendixUsedVersionMgr)DreamFactory.createObjectById("IAppendixUsedVersionMgr");
			AppendixUsedVersion appendixUsedVersion = appendixUsedVersionMgr.findByAppendixName(sFile);
			// The file is never removed here; no recorded version use only produces a warning.
			if (appendixUsedVersion == null || appendixUsedVersion.getUsedVersions() == 0) {
				logger.warn("附件[AppId=" + this.getId() + "][Title=" + this.getDesc() + "][DocId=" + this.getDocId() + "]被删除，文件[" + sFile + "]保留!");

				// 调试时记录调用栈
				if (logger.isDebugEnabled()) {
					// The exception is never thrown; it only puts the current call stack into the
					// debug log.
					logger.debug("Appendix delete", new com.sun.star.uno.Exception("who call me? delete apd file"));
				}
			}
		}
		
		return nRet;
	}

	/**
	 * 克隆出一个新的同类对象。
	 * <b>注意</b>: 新的对象仍然还要调用create(id)才能被创建到数据库中。
	 * @return 新复制出来的对象
	 * @throws WCMException
	 */
	@Override
	public synchronized BaseObj cloneToNewWCMObj() throws WCMException {
		// The copy must not inherit version usage, so USEDVERSIONS is removed.
		Appendix newObj = (Appendix) super.cloneToNewObj();
		newObj.removeProperty("USEDVERSIONS");

		// 文件类型的APPID不能复位，因为实际的文件拷贝出来后也会在PUBFILES中,而且和附件的APPID还必须对应
		// 不然会导致再次发布的时候再生到别的目录去.而且这种拷贝也是为了复用在WCMAPPENDIX中保存的
		// APPSRCFILE这两个字段所必需的.在必要时还可以把不兼容的文件类型转换为可发布的文件类型,因此如
		// 果真的需要复制正文附件对象,就必需要用同一个APPID
		String sFlag = "P0"; //一般的图片如BMP,GIF,JPG等
		// The copy prefix differs for pictures inserted into the body (W0) and other files (P0).
		if (newObj.getFlag() == Appendix.FLAG_DOCPIC) {
			sFlag = "W0"; //word等插进去的图以这个作区分
		}
		// 文件不存在,不处理
		String sFile = newObj.getFile();
		// Links have no physical file, and blank names are skipped.
		if (newObj.getFlag() != Appendix.FLAG_LINK && sFile != null && sFile.trim().length() > 0) {
			FilesMan filesMan = FilesMan.getFilesMan();
			
			// 只处理物理文件存在的,避免一些脏数据触发异常
			if(filesMan.fileExists(sFile)) {
				sFile = filesMan.copyWCMFile(sFile, sFlag); // 复制文件
			}	
		}
		// The file name is written back even when no copy was made.
		newObj.setFile(sFile); // 设置到节点中
		return newObj;
	}

	/**
	 * 根据相应的编号获取数据库中的配置项生成一个对象。
	 * @param _nId 对象编号
	 * @return 相应对象，如果编号无效或没有对象，则返回null。
	 * @throws WCMException
	 */
	public static final Appendix findById(int _nId) throws WCMException {
		// Ids of zero or less return null without a query.
		if (_nId <= 0)
			return null;
		return (Appendix) BaseObj.findById(Appendix.class, _nId);
	}

	/**
	 * 创建一个数据库中不存在的WCM对象（记录）。
	 * @return 当前创建的对象
	 * @throws WCMException Create a persistent object
	 */
	public static final Appendix createNewInstance() throws WCMException {
		return (Appendix) BaseObj.createNewInstance(Appendix.class);
	}

	/**
	 * 根据相应的关键字返回对象(这个机制比较适合关键字是外来主键的WCM对象)。
	 * @param _oKey 关键字串
	 * @return 相应对象，如果关键字无效或没有对象，则返回null。
	 * @throws WCMException Find a persistent object by external key string.
	 */
	public static final Appendix findByKey(Object _oKey) throws WCMException {
		return (Appendix) BaseObj.findByKey(Appendix.class, _oKey);
	}

	/**
	 * 设置下一个序号（同一文档下当前最大序号加一）
	 * @throws WCMException
	 */
	private void setSerialNo() throws WCMException {
		// The next serial is max(APPSERN)+1 for the same document; e.g. a maximum of 4 gives 5. A
		// negative query result (no rows) gives 0.
		int nNextSerialNo = 0;
		// 直接用getDBManager().sqlExecuteIntQuery()方法取当前最大序号
		String strSQL = "select max(APPSERN) from " + getDbTableName() + " where (APPDOCID=" + getDocId() + ") ";
		nNextSerialNo = getDBManager().sqlExecuteIntQuery(strSQL);
		if (nNextSerialNo < 0) // If there is no record found
			nNextSerialNo = 0;
		else
			nNextSerialNo++;
		setSerialNo(nNextSerialNo);
	}

	/**
	 * 根据支持String类型数据的属性名称，设置属性值。
	 *  本方法的本质就是把字符串转换成字段数据类型，最后仍然调用setProperty()方法。
	 * @param _sPropName 属性名称
	 * @param _sPropValue 属性值
	 * @return 设置是否成功或有效
	 */
	@Override
	public boolean setPropertyWithString(String _sPropName,String _sPropValue) throws WCMException {
		// Only APPFILE is trimmed, so stray whitespace never becomes part of a stored file path.
		if ("APPFILE".equalsIgnoreCase(_sPropName) && _sPropValue != null) {
			_sPropValue = _sPropValue.trim();
		}
		return super.setPropertyWithString(_sPropName, _sPropValue);
	}

    /**
    * 设置关联栏目信息
    * @param _relatedColumn
    * @return boolean
    */    
	public boolean setRelatedColumn(String _relatedColumn) throws WCMException {
		return setProperty("RelatedColumn", _relatedColumn);
	}

	/**
    * 取得关联栏目信息
     */    
	public String getRelatedColumn() {
		return getPropertyAsString("RelatedColumn");
	}

	/**
	 * Set only by setId with a positive id.
	 */
	private boolean m_bForceAdd = false; // 强制Add操作，附件生成方式有一些特别

	@Override
	public boolean isValidInstance() {
		// Otherwise an instance counts only when it is out of add mode with a positive id.
		if (m_bForceAdd)
			return true;

		return !bAddMode && id > 0;
	}
}
