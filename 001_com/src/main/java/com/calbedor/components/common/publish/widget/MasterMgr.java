/*
 * Manages master template records and their zip files: saving a record after its zip passes
 * validation, deleting records together with their stored files, exporting records as XML plus
 * files into one zip, and importing such zips back. Saving and importing send each zip through
 * validateMasterFile. That method lists the archive's entries, requires an HTML entry, unzips to a
 * scratch folder and matches the file's markup against a pattern. Files are placed in the W0
 * folder by copyFileIfNeed before a record stores the resulting name; the value "0" in the
 * thumbnail field marks a master without a thumbnail. During an import, the converter and the
 * m_importReports field are shared along the whole call chain, from the public import down to each
 * single-object import.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.ObjToXmlConverterByDOM4j;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.persistent.XmlToObjConverter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.CMyUnzip;
import com.calbedor.infra.util.CMyZip;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.Reports;
import com.calbedor.infra.util.jazzlib.ZipEntry;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 封装对模版对象Master的操作:管理模版对象(增删改查)以及模版的导入导出
 */
public class MasterMgr implements IMasterMgr {
	/**
	 * Static, so every instance writes to the same logger.
	 */
	private static Logger s_logger = Logger.getLogger(MasterMgr.class);
	/**
	 * Static converter shared by all instances; registerConverter adds the Master mapping to it
	 * before each import converts XML.
	 */
	private static XmlToObjConverter m_converter = new XmlToObjConverter(
			1);//用于解析xml文件的转换器
	/**
	 * Holds the report for the import in progress: reset by each public importMasters call,
	 * appended to by importMaster and returned to the caller.
	 */
	private Reports m_importReports;//导入报告
	/* 
	 * 注册XmlToObjConverter转换器
	 */
	private void registerConverter()
	{
		// Maps the XWCMMASTER element to the Master class so that convertXml builds Master objects
		// from the exported XML.
		m_converter.registPersistentObj("XWCMMASTER", Master.class);
	}
	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.widget.IMasterMgr#save(com.calbedor.cms.auth.persistent.User, java.lang.String, java.lang.String)
	 */
	public Master save(User _oUser, String _sMasterName, String _sFileName) throws WCMException
	{
		// Matches records by name with a bound parameter; the name decides whether this call adds
		// a new record or replaces the file of an existing one.
		WCMFilter filter = new WCMFilter("", "MName=?", "","");
		filter.addSearchValues(_sMasterName);
		Masters masters = Masters.openWCMObjs(_oUser, filter);
		Master master;
		// No record with this name yet, so a fresh instance is created in add mode.
		if(masters.isEmpty()){
			//添加模式
			master = Master.createNewInstance();
		}else{
			// Only the first match is used; any further records sharing the name are left
			// untouched.
			master = (Master)masters.getAt(0);
			if(master == null){
				master = Master.createNewInstance();
			}
		}
		// Validation runs before any copy, so a rejected zip leaves no new copy in W0 and the
		// record is not saved.
		String sValidRusult = validateMasterFile(_sFileName);
		if(!CMyString.isEmpty(sValidRusult)){
			throw new WCMException(sValidRusult);
		}
		//将模版文件拷贝到W0中
		String sNewFileName = copyFileIfNeed(_sFileName,false);
		// Name and thumbnail are set only for a new record; an existing record keeps its name and
		// picture and only gets the new file name.
		if(master.isAddMode()){
			master.setMName(_sMasterName);
			String sPicFileName = master.getPicFileName();
			if(CMyString.isEmpty(sPicFileName)){
				// "0" is the marker for no thumbnail that delete and export skip.
				master.setPicFileName("0");
			}else{
				//添加缩略图
				master.setPicFileName(copyFileIfNeed(sPicFileName,false));
			}
		}
		master.setFileName(sNewFileName);
		master.save(_oUser);
		return master;
	}
	/**
	 * 如果文件不在文件夹W0中拷贝至W0中，调用本方法前必须保证文件在可找到的物理路径位置
	 * @param _sFile 文件名或者文件的完整物理路径
	 * @param _isPath 传入的是否是完整的文件物理路径，即_sFile是否是一个完整的文件路径而不仅仅是文件名称
	 * @return 若该文件已在W0文件夹中，则直接返回该文件名；否则拷贝至W0文件夹并返回新文件的文件名
	 * @throws WCMException 
	 */
	private String copyFileIfNeed(String _sFile,boolean _isPath) throws WCMException
	{
		// With _isPath false, _sFile is a stored file name resolved by FilesMan; with true, it is
		// a physical path such as a file inside an import folder.
		FilesMan filesMan = FilesMan.getFilesMan();
		if(!_isPath)
		{
			//判断文件所属文件夹
			String sFileFlag = filesMan.getFileFlag(_sFile);
			// Defaults to the given name, which is returned unchanged when the file is already
			// flagged W0.
			String sNewFileName = _sFile;
			if(!"W0".equals(sFileFlag)){
				//拷贝文件
				sNewFileName = filesMan.copyWCMFile(_sFile, "W0");
			}
			return sNewFileName;
		}
		// A physical path is always copied into W0, and only the new file's name is returned, so
		// records never hold full paths.
		return CMyFile.extractFileName(filesMan.copyFile(_sFile,"W0",true));
	}
	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.widget.IMasterMgr#save(com.calbedor.cms.auth.persistent.User, com.calbedor.components.common.publish.widget.Master)
	 */
	public Master save(User _oUser,Master _oMaster) throws WCMException
	{
		// A null master is rejected with a localized message instead of failing later.
		if(_oMaster == null)
		{
			//保存的模版为空
			throw new WCMException(I18NMessage.get(MasterMgr.class,"MasterMgr.label1","需要保存的母板为空！"));
		}
		//获取母板文件名
		String sMasterFileName = _oMaster.getFinalPropertyAsString("FILENAME");
		// Uses the type-aware check, so list, detail and other types are validated by different
		// rules.
		String sValidRusult = validateMasterFile(sMasterFileName,_oMaster.getMasterType());
		if(!CMyString.isEmpty(sValidRusult)){
			throw new WCMException(sValidRusult);
		}
		String sFileName = copyFileIfNeed(sMasterFileName,false);
		// A new record copies its thumbnail into W0 or gets the "0" marker; an existing record
		// touches the thumbnail only when PicFileName has changed.
		if(_oMaster.isAddMode())
		{
			String sPicFileName = _oMaster.getPicFileName();
			if(!CMyString.isEmpty(sPicFileName)){
				_oMaster.setPicFileName(copyFileIfNeed(sPicFileName,false));
			}
			else{
				_oMaster.setPicFileName("0");
			}
		}else if(_oMaster.isChangeProperty("PicFileName"))
		{
			//缩略图变更了
			String sNewPic = (String) _oMaster.getNewProperty("PicFileName");
			//调用之前必须先要求客户端往本地上传了，否则这里会导致缩略图丢失
			if(CMyString.isEmpty(sNewPic)){
				// Clearing the thumbnail on an existing record stores "0" instead of an empty
				// value.
				_oMaster.setPicFileName("0");
			}else{
				//更新缩略图
				_oMaster.setPicFileName(copyFileIfNeed(sNewPic,false));
			}
		}
		// Set after the thumbnail handling, whichever branch ran, so the record always points at
		// the W0 copy of the zip.
		_oMaster.setFileName(sFileName);
		_oMaster.save(_oUser);
		return _oMaster;
	}
	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.widget.IMasterMgr#delete(com.calbedor.cms.auth.persistent.User, com.calbedor.components.common.publish.widget.Masters)
	 */
	public boolean delete(User _oCurrUser, Masters _oMasters) throws WCMException
	{
		// A null collection counts as nothing to delete and reports success.
		if(_oMasters == null){
			return true;
		}
		for (int i = 0; i < _oMasters.size(); i++) {
			Master currMaster = (Master)_oMasters.getAt(i);
			if(currMaster != null){				
				// The file name is read before the record is deleted so the stored files can still
				// be located afterwards.
				String sFileName = currMaster.getFileName();
				//删除母板对象
				currMaster.delete(_oCurrUser);
				//删除对应的母板文件，删除的是文件的具体存储的文件，是物理路径文件
				FilesMan filesMan = FilesMan.getFilesMan();
				// mapFilePath returns the directory only, so the name is appended to form the full
				// physical path.
				String sFilePath = filesMan.mapFilePath(sFileName, 0);
				CMyFile.deleteFile(sFilePath + sFileName);
				//物理路径的缩略图
				String sPicFile = currMaster.getPicFileName();
				// Thumbnails that are empty or hold the "0" marker have no file to remove.
				if(!CMyString.isEmpty(sPicFile)&&!sPicFile.equals("0")){
					CMyFile.deleteFile(filesMan.mapFilePath(sPicFile, 0)+sPicFile);
				}
			}
		}
		return true;
	}
	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.widget.IMasterMgr#export(com.calbedor.components.common.publish.widget.Masters)
	 */
	public String export(Masters _oMasters) throws WCMException
	{
		// Null input produces no archive and returns null.
		if(_oMasters == null){
			return null;
		}
		FilesMan filesMan = FilesMan.getFilesMan();
		// Allocates a new zip path under the ST area; the export's result is this archive's bare
		// file name.
		String sPath = filesMan.getNextFilePathName("ST","zip");
		CMyZip myZip = new CMyZip();
		try {
			myZip.setZipFileName(sPath);
		} catch (CMyException e) {
			throw new WCMException("创建zip文件失败", e);
		}
		// Declared outside the loop so the finally block can remove the XML written for the
		// current master.
		String sXMLFile = "";
		ObjToXmlConverterByDOM4j oObjToXmlConverterByDOM4j = new ObjToXmlConverterByDOM4j();
		for (int i = 0; i < _oMasters.size(); i++) {
			Master currMaster = (Master)_oMasters.getAt(i);
			if(currMaster != null){
				try {
					// Each master gets its own temporary XML file, serialized from the record and
					// added to the zip before its template and thumbnail.
					sXMLFile = filesMan.getNextFileName("ST","xml",null,true);
					oObjToXmlConverterByDOM4j.toXMLFile(currMaster, sXMLFile);
					//将xml文件添加到zip文件中
					myZip.addToZip(sXMLFile, false);
					//获取母板文件信息
					String sMasterFile = currMaster.getFileName();
					//获取母板文件物理路径
					String sMasterFilePath = filesMan.mapFilePath(sMasterFile, 0);
					//将母板文件加入到zip文件中
					myZip.addToZip(sMasterFilePath + sMasterFile, false);
					//获取缩略图文件
					String sPicFile = currMaster.getPicFileName();
					// Only a real thumbnail name is looked up; a missing thumbnail file is logged
					// and skipped, while a failure adding the XML or template aborts the export.
					if(!CMyString.isEmpty(sPicFile)&&!sPicFile.equals("0")){
						sPicFile = filesMan.mapFilePath(sPicFile, 0)+ sPicFile;
						if(CMyFile.fileExists(sPicFile)){
							//将缩略图添加到zip文件中
							myZip.addToZip(sPicFile, false);
						}else{
							s_logger.info("找不到母板缩略图：" + sPicFile);
						}
					}
				} catch (CMyException e) {
					throw new WCMException("添加母板相关资源到zip文件失败", e);
				}finally{
					//删除生成的母板xml文件
					try {
						// Removes the temporary XML after each master whether or not adding to the
						// zip succeeded; a failed delete is only logged.
						filesMan.deleteFile(sXMLFile);
					} catch (Exception e) {
						s_logger.error("删除原母板缩略图时出错", e);
					}
				}
			}
		}
		try {
			// The archive is finished only after every master is added; if done reports false, the
			// export returns null.
			boolean bDone = myZip.done();
			if(!bDone)
			{
				return null;
			}
			return CMyFile.extractFileName(sPath);
		} catch (CMyException e) {
			throw new WCMException("导出母板时出现错误", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.widget.IMasterMgr#importMasters(com.calbedor.cms.auth.persistent.User, java.lang.String)
	 */
	public Reports importMasters(User _oCurrUser, String _sImportMastersFileName) throws WCMException
	{
		// A fresh report for each call, so results from earlier imports do not carry over.
		m_importReports =new Reports("");
		if (CMyString.isEmpty(_sImportMastersFileName))
		{
			throw new WCMException(I18NMessage.get(MasterMgr.class,"MasterMgr.label3","指定文件名为空"));
		}
		// Only the extension is checked here; the archive's contents are checked per master later.
		String sFileExt = CMyFile.extractFileExt(_sImportMastersFileName);
		//判断是否是zip文件，都不是zip文件的话抛出异常
		if (!sFileExt.equalsIgnoreCase("zip"))
		{
			throw new WCMException(1200,I18NMessage.get(MasterMgr.class,"MasterMgr.label4","导入的文件不是zip文件"));
		}
		String sPath = getFullFileName(_sImportMastersFileName);
		String sUnZipFilePath = CMyFile.extractFilePath(sPath);
		// Extracts beside the zip into a folder named after its main name, e.g. /data/pkg.zip
		// unpacks into /data/pkg/.
		sUnZipFilePath = sUnZipFilePath+CMyFile.extractMainFileName(sPath)+File.separator;
		CMyUnZipFile uzf = new CMyUnZipFile(sPath, sUnZipFilePath);
		try {
			// Only .xml entries are collected as filtered files; the other entries are still
			// extracted so the templates and thumbnails can be copied.
			uzf.addFileExtFilters("xml");
			uzf.doUnZipAnd();
		} catch (Exception e) {
			throw new WCMException("解压文件失败", e);
		}
		registerConverter();
		//获取所有的xml文件结果
		List allXMLFiles = uzf.getFilteredFiles();
		// Only a null list is an error; an empty list runs no iterations and returns a report with
		// no entries.
		if(allXMLFiles == null)
		{
			//没有有效的xml文本文件
			throw new WCMException(10,"导入的zip包中没有有效的描述母板信息的xml文件.");
		}
		String sXmlFile = null;
		XmlObject[] xmlObjs = null;
		//遍历所有的xml文件
		for(int i=0;i<allXMLFiles.size();i++)
		{
			sXmlFile = (String)allXMLFiles.get(i);
			// This overload always imports with mode 3, renaming a master whose name already
			// exists.
			xmlObjs = m_converter.convertXml(sXmlFile, null, null);
			//重名时修改名称导入
			importMasters(xmlObjs,sUnZipFilePath,3);
		}
		// The extraction folder is removed after every XML file has been processed.
		CMyFile.deleteDir(sUnZipFilePath);
		m_importReports.setTitle("导入母板文件");
		return m_importReports;
	}
	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.widget.IMasterMgr#importMasters(com.calbedor.cms.auth.persistent.User, java.lang.String, int)
	 */
	public Reports importMasters(User _oCurrUser, String _sImportMastersFileName, int _nImportMode) throws WCMException
	{
		// Same flow as the two-argument overload, except that the caller chooses what happens on a
		// name clash.
		m_importReports =new Reports("");
		if (CMyString.isEmpty(_sImportMastersFileName))
		{
			throw new WCMException(I18NMessage.get(MasterMgr.class,"MasterMgr.label3","指定文件名为空"));
		}
		// The extension is compared case-insensitively, so PKG.ZIP is accepted.
		String sFileExt = CMyFile.extractFileExt(_sImportMastersFileName);
		//判断是否是zip文件，都不是zip文件的话抛出异常
		if (!sFileExt.equalsIgnoreCase("zip"))
		{
			throw new WCMException(1200,I18NMessage.get(MasterMgr.class,"MasterMgr.label4","导入的文件不是zip文件"));
		}
		String sPath = getFullFileName(_sImportMastersFileName);
		String sUnZipFilePath = CMyFile.extractFilePath(sPath);
		sUnZipFilePath = sUnZipFilePath+CMyFile.extractMainFileName(sPath)+File.separator;
		CMyUnZipFile uzf = new CMyUnZipFile(sPath, sUnZipFilePath);
		try {
			uzf.addFileExtFilters("xml");
			uzf.doUnZipAnd();
		} catch (Exception e) {
			throw new WCMException("解压文件失败", e);
		}
		registerConverter();
		//获取所有的xml文件结果
		List<String> allXMLFiles = uzf.getFilteredFiles();
		if(allXMLFiles == null)
		{
			//没有有效的xml文本文件
			throw new WCMException(10,"导入的zip包中没有有效的描述母板信息的xml文件.");
		}
		String sXmlFile = null;
		XmlObject[] xmlObjs = null;
		//遍历所有的xml文件
		for(int i=0;i<allXMLFiles.size();i++)
		{
			sXmlFile = allXMLFiles.get(i);
			xmlObjs = m_converter.convertXml(sXmlFile, null, null);
			// Each XML file may hold several masters; they are imported in order with the caller's
			// mode.
			importMasters(xmlObjs,sUnZipFilePath,_nImportMode);
		}
		CMyFile.deleteDir(sUnZipFilePath);
		m_importReports.setTitle("导入母板文件");
		return m_importReports;
	}
	/**
	 * 由XmlToObjConverter转换转化成的母板XmlObject数组来依次导入到系统中，即将其中对应的模版导入到数据库中
	 * @param _xmlObjs 母板对象数组
	 * @param _unZipPath 解压文件夹的根目录的物理路径
	 * @param _nImportMode 导入模式(有重名的时候如何处理）：1更新同名母板，2忽略该母板，3修改名称导入该母板
	 * @throws WCMException
	 */
	private void importMasters(XmlObject[] _xmlObjs,String _unZipPath,
									int _nImportMode) throws WCMException
	{
		// Slots stay 0 for masters that were skipped or failed, so the positions match the objects
		// in the XML.
		int[] pResultIds = new int[_xmlObjs.length];
		for(int i=0;i<_xmlObjs.length;i++)
		{
			Master master = importMaster(_xmlObjs[i],_unZipPath,_nImportMode);
			if(master != null)
			{
				pResultIds[i] = master.getId();
			}
		}
		// Stores this XML file's ids in the shared report.
		m_importReports.setResultIds(pResultIds);
	}
	/**
	 * 将一个母板对应的XmlObject导入到系统中
	 * @param _xmlObj 母板对象
	 * @param _unZipPath 解压文件夹的根目录的物理路径
	 * @param _nImportMode 导入模式(有重名的时候如何处理）
	 * @throws WCMException
	 */
	private Master importMaster(XmlObject _xmlObj,String _unZipPath,
				int _nImportMode) throws WCMException
	{
		// The user comes from the login context rather than from the public method's argument; it
		// is recorded as creator and used to save.
		User currUser = ContextHelper.getLoginUser();
		if(_xmlObj == null)
		{
			// A null object means the XML was not a master description, and that stops the whole
			// import.
			throw new WCMException(20,
					"导入的数据不正确，xml文件不是一个有效的母板描述文件");
		}
		BaseObj obj = _xmlObj.getCurrentObj();
		try {
			// Done inside the try, so a wrong object type becomes a failure entry in the report
			// instead of an exception.
			Master currMaster = (Master)obj;
			// A new id is assigned first, so existsMName excludes only this new id and any stored
			// record with the same name counts as a clash.
			currMaster.setNextId();
			String sMasterName = currMaster.getMName();
			if(existsMName(currMaster.getId(),sMasterName))
			{
				//存在同名母板
				switch(_nImportMode)
				{
					// Mode 2 logs the clash as a failure and imports nothing for this master.
					case 2:
						WCMException exception = new WCMException("已存在名称为["+sMasterName+"]的母板,忽略该导入");
						m_importReports.addFailedReport("已存在同名的母板，您选择了忽略处理，所以忽略母板["+sMasterName+"]的导入",exception);
						return null;
					// Mode 3 picks a free name and then falls through to the normal add path
					// below.
					case 3:
						changeMasterName(currMaster);
						break;
					// Mode 1 copies the files first and then overwrites the newest record with
					// this name, keeping that record's id.
					case 1:
						//处理母板文件
						masterFileHandler(currMaster,_unZipPath);
						//处理母板缩略图
						masterPicFileHandler(currMaster,_unZipPath);
						//先根据名称获取得到已经存在的母板对象，然后给此母板对象的属性赋值，从而达到对此同名母板的更新操作
						Master oldMaster = findMasterByName(currUser, sMasterName);
						// The id is saved because setNewProperties copies the imported object's id
						// along with everything else.
						int nOldMasterId = oldMaster.getId();
						//使用新母板的属性更新旧的母板对象的属性
						oldMaster.setNewProperties(currMaster.getAllProperty());
						oldMaster.setId(nOldMasterId);
						// The updated record is stamped as created by the importing user at the
						// current time.
						oldMaster.setProperty("CRUSER",currUser.getName());
						oldMaster.setProperty("CRTIME", CMyDateTime.now());
						//保存修改后的母板对象
						oldMaster.save(currUser);
						m_importReports.addSucessedReport("导入母板【"+sMasterName+"】成功.");
						return oldMaster;
					// Any other mode value imports the clashing master as a new record under the
					// same name.
					default:
						break;
				}
			}
			//处理母板文件
			masterFileHandler(currMaster,_unZipPath);
			//处理母板缩略图
			masterPicFileHandler(currMaster,_unZipPath);
			//保存母板对象
			currMaster.setCrUser(currUser);
			// The creation time is reset to now instead of keeping the exported value.
			currMaster.setProperty("CRTIME", CMyDateTime.now());
			currMaster.save(currUser);
			m_importReports.addSucessedReport("导入母板【"+currMaster.getMName()+"】成功.");
			return currMaster;
		} catch (Exception e) {
			m_importReports.addFailedReport("导入母板失败",e);
			return null;
		}
	}
	/**
	 * 处理母板文件，即将解压目录中的母板文件拷贝到W0文件夹中，校验通过后设置为母板对象的文件名
	 * @param _oMaster 要导入的母板对象
	 * @param _unZipPath 解压zip包的路径
	 * @throws WCMException 
	 */
	private void masterFileHandler(Master _oMaster,String _unZipPath) throws WCMException
	{
		//拷贝文件到W0中并校验
		String sNewFile = copyFileIfNeed(resolveUnZipFile(_unZipPath,_oMaster.getFileName()),true);
		// The imported file name is resolved inside the extraction folder and copied into W0; the
		// W0 copy is what gets validated and stored.
		String sResult = validateMasterFile(sNewFile,_oMaster.getMasterType());
		// validateMasterFile returns null on success, so any string is an error and aborts this
		// master's import.
		if(sResult != null)
		{
			throw new WCMException(sResult);
		}
		_oMaster.setFileName(sNewFile);
	}
	/**
	 * 处理母板缩略图
	 * @param _oMaster 要导入的母板对象
	 * @param _unZipPath 解压zip包的路径
	 * @throws WCMException
	 */
	private void masterPicFileHandler(Master _oMaster,String _unZipPath) throws WCMException
	{
		// Same marker rule as in save: empty becomes "0", "0" is kept, any other name is copied
		// from the extraction folder.
		String sPicFile = _oMaster.getPicFileName();
		if(CMyString.isEmpty(sPicFile))
		{
			_oMaster.setPicFileName("0");
		}else{
			//测试缩略图文件是否为0 代表缩略图不存在
			if(!sPicFile.equals("0"))
			{
				_oMaster.setPicFileName(copyFileIfNeed(resolveUnZipFile(_unZipPath,sPicFile),true));
			}
		}
	}
	/**
	 * 获取解压目录中指定文件的完整路径，要求该文件位于解压目录之内
	 * @param _unZipPath 解压zip包的路径
	 * @param _sFileName 解压目录中的文件名
	 * @return 文件的完整物理路径
	 * @throws WCMException
	 */
	private String resolveUnZipFile(String _unZipPath,String _sFileName) throws WCMException
	{
		// The returned path is this plain concatenation; canonical forms are used only for the
		// containment check.
		String sFile = _unZipPath + _sFileName;
		try {
			String sBase = new File(_unZipPath).getCanonicalPath();
			String sTarget = new File(sFile).getCanonicalPath();
			// Comparing canonical paths against the base plus a separator rejects names that
			// resolve outside the folder; e.g. base /tmp/pkg with name ../x.zip resolves to
			// /tmp/x.zip and throws.
			if(!sTarget.startsWith(sBase + File.separator))
			{
				throw new WCMException("文件[" + _sFileName + "]不在解压目录中");
			}
		} catch (IOException e) {
			throw new WCMException("获取文件[" + _sFileName + "]路径失败", e);
		}
		return sFile;
	}
	/**
	 * 修改母板的母版名称，主要用于导入修改名称的处理
	 * 规则：自动增加('_数字')来修改母板名称
	 * @param _oMaster 要修改名称的母板
	 * @throws WCMException
	 */
	private void changeMasterName(Master _oMaster) throws WCMException
	{
	    String sMName = _oMaster.getMName();
	    int nObjectId = _oMaster.getId();
	    try {
			// Nothing changes if no other record already uses the name.
			if(!existsMName(nObjectId, sMName))
			{
				return;
			}
			//sMName可能本身就存在('_数字')这样的后缀,首先将其去掉
			String sNewMName = sMName = sMName.replaceAll("(_\\d+)+", "");
			// Every "_digits" group is first stripped from the name, so Home_2_3 becomes Home; the
			// stripped name is tried first, then suffixes counting up from the object's id, e.g.
			// id 57 tries Home, Home_57, Home_58 until one is free.
			int nCount = nObjectId;
			while(existsMName(nObjectId,sNewMName))
			{
				sNewMName = sMName+"_"+nCount;
				nCount++;
			}
			_oMaster.setMName(sNewMName);
		} catch (Exception ex) {
			throw new WCMException("校验母板重名时出错",ex);
		}
	}
	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.widget.IMasterMgr#existsMName(int, java.lang.String)
	 */
	public boolean existsMName(int _nObjectId,String _sMName) throws Exception 
	{
		// Counts records with the same name but a different id, so a record never clashes with
		// itself.
		WCMFilter filter = new WCMFilter("XWCMMASTER", "MasterId!=? and MName=?", "","");
		filter.addSearchValues(_nObjectId);
		filter.addSearchValues(_sMName);
		return (DBManager.getDBManager().sqlExecuteCountQuery(filter) > 0);
	}
	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.widget.IMasterMgr#query(com.calbedor.cms.auth.persistent.User, com.calbedor.infra.persistent.WCMFilter)
	 */
	public Masters query(User _oCurrUser , WCMFilter _oFilter) throws WCMException{
		// Returns the masters the filter selects, opened for the given user.
		return Masters.openWCMObjs(_oCurrUser, _oFilter);
	}
	/**
	 * 根据正确的文件名称获取母板文件的完整物理路径
	 * @param _sImportFile 文件名称
	 * @return 返回该文件存储的完整物理路径
	 * @throws WCMException
	 */
	private String getFullFileName(String _sImportFile) throws WCMException
	{
		String sImportFile = _sImportFile;
		FilesMan filesMan = FilesMan.getFilesMan();
		// A name that already exists as a path is used as is; otherwise it is treated as a stored
		// file name and mapped to its directory.
		if (!CMyFile.fileExists(_sImportFile))
		{
			String sPath = filesMan.mapFilePath(_sImportFile, 0);
			sImportFile = sPath + _sImportFile;
		}
		return sImportFile;
	}
	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.widget.IMasterMgr#validateMasterFile(java.lang.String)
	 */
	public String validateMasterFile(String _sFileName) throws WCMException
	{
		// Every failure message starts with this prefix; null means the file passed.
		String sResult = I18NMessage.get(MasterMgr.class,"MasterMgr.label6","母板校验不通过，");
		if(CMyString.isEmpty(_sFileName))
		{
			return sResult+ I18NMessage.get(MasterMgr.class,"MasterMgr.label3","指定的文件名为空");
		}
		String sFileExt = CMyFile.extractFileExt(_sFileName);
		// The extension check runs before any file access, so a wrong name never touches the disk.
		if(!sFileExt.equalsIgnoreCase("zip"))
		{
			return sResult+CMyString.format(I18NMessage.get(MasterMgr.class,"MasterMgr.label8","指定的文件[{0}]不是zip文件"), 
											new String[]{_sFileName});
		}
		FilesMan filesMan = FilesMan.getFilesMan();
		//获取该文件存放的路径
		String sFilePath = filesMan.mapFilePath(_sFileName, 0);
		
		// The file must exist under the directory FilesMan maps the name to.
		if(!CMyFile.fileExists(sFilePath+_sFileName))
		{
			return sResult+ CMyString.format(I18NMessage.get(MasterMgr.class,"MasterMgr.label9","指定的文件[{0}]不存在"), 
											new String[]{_sFileName});
		}
		CMyUnzip myUnzip = new CMyUnzip();
		//这里使用Zip文件所在路径再加上一个unZip文件夹来存储解压的文件
		String sUnZipPath = filesMan.mapFilePath(_sFileName, 0)+"unZip"+CMyFile.extractMainFileName(_sFileName)+"\\";
		try {
			myUnzip.setZipFile(sFilePath+_sFileName);
			// Entry names are compared whole, so index.html counts only at the archive root and
			// not inside a subfolder.
			Enumeration eItems = myUnzip.getItems();
			boolean bIncludeIndex = false;
			//判断是否包含index.html
			while(eItems.hasMoreElements())
			{
				ZipEntry ze = (ZipEntry)eItems.nextElement();
				if(ze.getName().equalsIgnoreCase("index.html"))
				{
					bIncludeIndex = true;
					break;
				}
			}
			if(!bIncludeIndex)
			{
				return sResult + CMyString.format(I18NMessage.get(MasterMgr.class,"MasterMgr.label10","[{0}]中没有包含指定文件index.html"), 
												new String[]{_sFileName});
			}
			//选择解压到指定文件夹sUnZipPath中，true代表覆盖已有文件
			myUnzip.unzip(sUnZipPath, true);
			// The whole archive is extracted, and index.html must then match the markup pattern in
			// checkFile.
			String sCheckResult = checkFile(sUnZipPath,"index.html");
			if(!CMyString.isEmpty(sCheckResult))
			{
				return sResult +sCheckResult;
			}
			//detail.html与outline.html两个文件可选
			ZipEntry ze = myUnzip.getItem("detail.html");
			// detail.html and outline.html are checked only when present; a missing one is not an
			// error.
			if (ze != null)
			{
				sCheckResult = checkFile(sUnZipPath, "detail.html");
				if(!CMyString.isEmpty(sCheckResult))
				{
					return sResult +sCheckResult;
				}
			}
			ze = myUnzip.getItem("outline.html");
			if (ze != null)
			{
				sCheckResult = checkFile(sUnZipPath, "outline.html");
				if(!CMyString.isEmpty(sCheckResult))
				{
					return sResult +sCheckResult;
				}
			}
			CMyFile.deleteDir(sUnZipPath);
			return null;
		} catch (Throwable e) {
			CMyFile.deleteDir(sUnZipPath);
			return I18NMessage.get(MasterMgr.class,"MasterMgr.label7","校验母板时出错")+CMyException.getStackTraceText(e);
		}
	}
	/**
	 * 可以根据母板的类型来校验母板文件的有效性，现在只是在原来的上面加上了两个类型的判断，其实还可以再添加其他的类型，只需要加入相应类型的case就可以了
	 * @param _sFileName 要校验的文件名,即'*.zip'文件的文件名
	 * @param _nMasterType 母板类型
	 * @return 有效的母板文件返回null，否则返回错误信息
	 * @throws WCMException 
	 */
	public String validateMasterFile(String _sFileName,int _nMasterType) throws WCMException 
	{
		String sResult = I18NMessage.get(MasterMgr.class,"MasterMgr.label6","母板校验不通过，");
		if(CMyString.isEmpty(_sFileName))
		{
			return sResult+ I18NMessage.get(MasterMgr.class,"MasterMgr.label3","指定的文件名为空");
		}
		String sFileExt = CMyFile.extractFileExt(_sFileName);
		if(!sFileExt.equalsIgnoreCase("zip"))
		{
			return sResult+CMyString.format(I18NMessage.get(MasterMgr.class,"MasterMgr.label8","指定的文件[{0}]不是zip文件"), 
											new String[]{_sFileName});
		}
		FilesMan filesMan = FilesMan.getFilesMan();
		//获取该文件存放的路径
		String sFilePath = filesMan.mapFilePath(_sFileName, 0);
		
		if(!CMyFile.fileExists(sFilePath+_sFileName))
		{
			return sResult+ CMyString.format(I18NMessage.get(MasterMgr.class,"MasterMgr.label9","指定的文件[{0}]不存在"), 
											new String[]{_sFileName});
		}
		CMyUnzip myUnzip = new CMyUnzip();
		//这里使用Zip文件所在路径再加上一个unZip文件夹来存储解压的文件
		String sUnZipPath = filesMan.mapFilePath(_sFileName, 0)+"unZip"+CMyFile.extractMainFileName(_sFileName)+"\\";
		try {
			myUnzip.setZipFile(sFilePath+_sFileName);
			Enumeration eItems = myUnzip.getItems();
			boolean bIncludeIndexOrDetail = false;
			int nHtmlFileNumber =0;//标记出现的html的个数
			String sOnlyHtmlFileName = null;//标记只有一个html类型的文件的文件名
			// Type 1 requires index.html and type 2 requires detail.html; while scanning, entries
			// whose names contain .html are counted and the last one is remembered, up to the
			// match.
			switch(_nMasterType){
				case 2://详细页模版，进行详细页的模版校验
					//判断是否包含detail.html
					while(eItems.hasMoreElements())
					{
						ZipEntry ze = (ZipEntry)eItems.nextElement();
						//首先进行包含detail.html的测试
						if(ze.getName().equalsIgnoreCase("detail.html"))
						{
							bIncludeIndexOrDetail = true;
							break;
						}else{
							//不包含detail.html，测试html的个数，如果为一之后，将文件名记录下
							if(ze.getName().indexOf(".html")!=-1)
							{
								// The count covers only entries seen before the required file,
								// because the loop stops at a match.
								nHtmlFileNumber++;
								sOnlyHtmlFileName = ze.getName();
							}
						}
					}
					break;
				case 1://列表页模版，进行列表页的模版校验
					//判断是否包含index.html
					while(eItems.hasMoreElements())
					{
						ZipEntry ze = (ZipEntry)eItems.nextElement();
						if(ze.getName().equalsIgnoreCase("index.html"))
						{
							bIncludeIndexOrDetail = true;
							break;
						}else{
							//不包含index.html，测试html的个数，如果为一之后，将文件名记录下
							if(ze.getName().indexOf(".html")!=-1)
							{
								nHtmlFileNumber++;
								sOnlyHtmlFileName = ze.getName();
							}
						}
					}
					break;
				// Any other type falls back to the one-argument check, which requires index.html.
				default:
					//母板类型信息错误,使用原来的校验方式
					return validateMasterFile(_sFileName);
			}
			if(!bIncludeIndexOrDetail)
			{
				// Without the required file, exactly one HTML entry is accepted as the template: a
				// zip with a.html and style.css passes as type 1 and a.html is checked.
				if(nHtmlFileNumber<1)
				{
					//没有包含，也没有html文件
					return  sResult+ CMyString.format("[{0}中没有包含母板html文件]", new String[]{_sFileName});
				}else if(nHtmlFileNumber>1)
				{
					//提示包含多个html文件，现在的导入导出格式只支持一个html文件
					return sResult + CMyString.format("[{0}]中包含多个html文件，zip文件中只允许有一个html格式的文件", 
																	new String[]{_sFileName});
				}
			}
			//选择解压到指定文件夹sUnZipPath中，true代表覆盖已有文件
			myUnzip.unzip(sUnZipPath, true);
			// Exactly one branch runs: the required file when found, otherwise the single HTML
			// file counted above.
			String sCheckResult =null;
			if(bIncludeIndexOrDetail&&_nMasterType== 1)
			{
				sCheckResult = checkFile(sUnZipPath,"index.html");
			}else if(bIncludeIndexOrDetail&&_nMasterType== 2)
			{
				sCheckResult = checkFile(sUnZipPath,"detail.html");
			}else if(!bIncludeIndexOrDetail){
				//只有一个html文件
				sCheckResult = checkFile(sUnZipPath,sOnlyHtmlFileName);
			}
			if(CMyString.isEmpty(sCheckResult))
			{
				return null;
			}else{
				return sResult +sCheckResult;
			}
		} catch (Throwable e) {
			return I18NMessage.get(MasterMgr.class,"MasterMgr.label7","校验母板时出错")+CMyException.getStackTraceText(e);
		}finally{
			CMyFile.deleteDir(sUnZipPath);
		}
	}
	
	/**
	 * 检测文件是否有效，即测试该文件的内容是否有html、head等必要的标记
	 * @param _sFilePath 文件所在的文件夹路径：即_sFileName存在的文件夹路径
	 * @param _sFileName 要测试的文件名称,不包括存储路径
	 * @return 测试如果有效，则返回null,否则返回错误信息
	 */
	private String checkFile(String _sFilePath,String _sFileName) throws Exception
	{
		//文件存放在unZip文件夹中
		String sFile = _sFilePath + _sFileName;
		// The markup is read using the encoding that CharsetDetector reports for the file.
		if(CMyString.isEmpty(sFile))
		{
			return "文件【"+sFile + "】不存在";
		}
		String sEncode = CharsetDetector.detect(sFile);//获取文件编码格式
		String sFileContent = CMyFile.readFile(sFile, sEncode);
		//要求包含html、head、body标签，且head中包含tag为TRS_Resources的TRS_TagCreator标记
		String sPattern = "(?is)<html[^>]*>.*<head>.*(?:<TRS_TagCreator\\s*tag\\s*=\\s*(?:'|\")?TRS_Resources(?:'|\")?[^/]*/>|<TRS_TagCreator\\s*tag\\s*=\\s*(?:'|\")?TRS_Resources(?:'|\")?[^>]*>\\s*</TRS_TagCreator>).*</head>.*<body[^>]*>.*</body>.*</html>";
		// The case-insensitive, dot-all pattern requires, in order: an html tag, a head tag
		// without attributes, a TRS_TagCreator element whose tag is TRS_Resources (self-closing or
		// with an empty closing tag), then the closing head, a body pair and the closing html;
		// find lets other text surround them.
		Matcher matcher = Pattern.compile(sPattern).matcher(sFileContent);
		boolean bMatches = matcher.find();
		if (!bMatches)
		{
			return "文件【" + _sFileName+"】不符合要求，没有包含正确的html、head、body标签或者没有在head中包含指定tag等于TRS_Resources的TRS_TagCreator标记";
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.widget.IMasterMgr#getMasterFileContent(com.calbedor.components.common.publish.widget.Master, int)
	 */
	public String getMasterFileContent(Master oMaster, int _nFileType) throws WCMException
	{
		/*
		 * 说明：获取母板文件的内容，可能存在的问题非常多，因为可能是非法的母板文件
		 */
		int nMasterId = oMaster.getId();
		// The template's zip must exist under its mapped directory, or the method throws with the
		// master id and file name.
		String sFileName = oMaster.getFileName();
		FilesMan filesMan = FilesMan.getFilesMan();
		//获取该文件存放的路径
		String sFilePath = filesMan.mapFilePath(sFileName, 0);
		if (!CMyFile.fileExists(sFilePath + sFileName))
		{
			throw new WCMException(CMyString.format(I18NMessage.get(MasterMgr.class,"MasterMgr.label14","指定的母板[Id={0}]的母板文件[{1}]不存在"), new String[]
			{ CMyString.numberToStr(nMasterId), sFileName}));
		}
		//解压之后文件存放的位置
		String sUnZipPath = sFilePath + "unZip" + CMyFile.extractMainFileName(sFileName) + "\\";
		try
		{
			CMyUnzip myUnzip = new CMyUnzip();
			myUnzip.setZipFile(sFilePath + sFileName);
			// The whole archive is extracted before the entries are scanned, so the chosen file
			// can be read from disk.
			myUnzip.unzip(sUnZipPath, true);
			Enumeration eItems = myUnzip.getItems();
			ZipEntry ze = null;
			String sFileNameOfMaster = null;
			// Types 1 and 2 pick index.html if present and otherwise the last HTML entry seen;
			// type 3 does the same with detail.html; any other type picks nothing and returns
			// null.
			switch(_nFileType){
				case 1://列表页
				case 2://详细页
					while (eItems.hasMoreElements())
					{
						ze = (ZipEntry) eItems.nextElement();
						//判断文件是否为html类型的文件
						if (ze.getName().toLowerCase().indexOf(".html") != -1)
						{
							// Matched in lower case, so names such as PAGE.HTML also count as HTML
							// here.
							sFileNameOfMaster = ze.getName();
							//找到文件名称后，就可直接跳出循环
							if (ze.getName().equalsIgnoreCase("index.html"))
							{
								break;
							}
						}
					}
					break;
				case 3:
					while (eItems.hasMoreElements())
					{
						ze = (ZipEntry) eItems.nextElement();
						//判断文件是否为html类型的文件
						if (ze.getName().toLowerCase().indexOf(".html") != -1)
						{
							sFileNameOfMaster = ze.getName();
							//找到文件名称后，就可直接跳出循环
							if (ze.getName().equalsIgnoreCase("detail.html"))
							{
								break;
							}
						}
					}
					break;
			}
			
			if(sFileNameOfMaster == null)
			{
				// Returns null instead of throwing when the archive has no HTML entry, after
				// removing the scratch folder.
				CMyFile.deleteDir(sUnZipPath);
				//该zip文件中没有html文件
				return null;
			}
			String sFile = sUnZipPath + sFileNameOfMaster;
			String sEncode = CharsetDetector.detect(sFile);// 获取文件编码格式
			String sFileContent = CMyFile.readFile(sFile, sEncode);
			// The scratch folder is removed before the content is returned.
			CMyFile.deleteDir(sUnZipPath);
			return sFileContent;
		}
		catch (CMyException e)
		{
			// Cleans up before wrapping the error, so a failed read does not leave the extracted
			// files behind.
			CMyFile.deleteDir(sUnZipPath);
			throw new WCMException(I18NMessage.get(MasterMgr.class,"MasterMgr.label15","获取文件内容失败"), e);
		}
	}
	/**
	 * 根据名称查找母板，按MASTERID倒序取第一个
	 */
	private Master findMasterByName(User _oCurrUser, String _sMasterName) throws WCMException
	{
		// Sorting by id descending makes the first result the newest record with this name.
		WCMFilter filter = new WCMFilter(null, "MNAME=?",
				"MASTERID desc");
		filter.addSearchValues(_sMasterName);
		// Returns null when no record has the name.
		Masters oMasters = Masters.openWCMObjs(_oCurrUser, filter);
		// 根据重名规则，正常情况下最多只有一个
		return oMasters.size() > 0 ? (Master) oMasters.getAt(0) : null;
	}
}
