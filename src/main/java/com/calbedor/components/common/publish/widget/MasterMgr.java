/*
 * Manages page masters: records whose content is a zip that must hold a valid HTML page, plus an
 * optional thumbnail, with the value "0" standing for "no thumbnail". The save methods validate
 * the zip, copy it and the picture into the file manager's "W0" area, then persist the record.
 * Export writes each master as XML into one zip together with its zip and picture files. Import
 * unzips such a package, turns each XML file into Master objects, handles name clashes by the
 * chosen mode and saves them, recording the outcome in the instance's Reports. Validation unzips
 * into a temporary "unZip" folder and checks the page markup with a regular expression.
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

public class MasterMgr implements IMasterMgr {

	private static Logger s_logger = Logger.getLogger(MasterMgr.class);

	/**
	 * Shared by all instances; import registers the master type on it before converting any XML,
	 * so convertXml can map elements to Master objects.
	 */
	private static XmlToObjConverter m_converter = new XmlToObjConverter(1);

	/**
	 * Rebuilt at the start of each public import; the private import helpers add success and
	 * failure entries to it and set result ids, and the public method returns it.
	 */
	private Reports m_importReports;

	/**
	 * 注册母板对象的转换器
	 */
	private void registerConverter() {
		//为了提升效率，可以将其实现改为一次性的
		m_converter.registPersistentObj("XWCMMASTER", Master.class);
	}

	/**
	 * Looks the master up by exact name, so an existing record with that name is edited and
	 * otherwise a new one is built. Validation and copying happen before any field is set, so a
	 * bad file leaves the record unsaved.
	 */
	@Override
	/**
	 * 通过模板包文件,保存模板 如果已存在名称为masterName的模板,则修改;否则,以masterName为模板名称,
	 * 保存至数据库,即在数据库中增加一新的模板条目
	 */
	public Master save(User loginUser, String masterName, String masterFileName) throws WCMException {
		//首先根据名称查找,看是修改还是增加.
		WCMFilter filter = new WCMFilter("", "MName=?", "", "");
		// Fills the single "?" placeholder in "MName=?".
		filter.addSearchValues(masterName);
		Masters masters = Masters.openWCMObjs(loginUser, filter);

		Master master = null;
		if (masters.isEmpty()) {
			//没有找到模板,则增加一个
			master = Master.createNewInstance();
		} else {
			//如果找到了原先的,则修改原先的
			master = (Master) masters.getAt(0);
			// getAt may give null even for a non-empty list; a new instance keeps the rest of the
			// method on the add path.
			if (master == null) {
				//即使当前列队为空时，为了保持一致，均使用createNewInstance来创建对象
				master = Master.createNewInstance();
			}
		}

		// Uses the type-less check, which requires index.html in the zip.
		String error = validateMasterFile(masterFileName);
		if (!CMyString.isEmpty(error)) {
			//对新上传的文件合法性进行效验,不通过则返回错误
			throw new WCMException(error);
		}

		//将相关文件复制到真实的发布目录中
		String newMasterFileName = copyFileIfNeed(masterFileName, false);

		// Name and picture are set only for new records; an existing record keeps its name and
		// picture and only its file name changes below.
		if (master.isAddMode()) {
			//增加主要属性:模板名(不用copy文件)、缩略图名(文件)
			master.setMName(masterName);
			
			//如果没有选择图片，直接使用系统的标准图片
			String newMasterPic = master.getPicFileName();
			// "0" is the no-thumbnail marker that delete, export and the import helpers all test
			// for.
			if (CMyString.isEmpty(newMasterPic)) {
				//如果没有，则使用0当作标记
				master.setPicFileName("0");
			}
			else{
				newMasterPic = copyFileIfNeed(newMasterPic, false);
				master.setPicFileName(newMasterPic);
			}
		}
		master.setFileName(newMasterFileName);

		// Persists the record; the file copies made above are not undone if this throws.
		master.save(loginUser);
		return master;
	}

	/**
	 * 根据情况拷贝文件,如果已经存放在指定目录,那么不拷贝;否则,拷贝至配置的文件夹下
	 * @param fileName 需要复制的文件名
	 * @param bHasCompletePath 文件名是否为完整路径
	 * @return 复制后的文件名
	 * @throws WCMException 抛出WCMException异常
	 */
	private String copyFileIfNeed(String fileName, boolean bHasCompletePath) throws WCMException {
		//目标文件所在路径(即通过上传的文件,需要拷贝至的路径)
		FilesMan files = FilesMan.getFilesMan();

		// A bare name is resolved by the file manager and copied into the "W0" area. A full path
		// is copied from disk with the given flag, and only the file name part is returned.
		if (!bHasCompletePath) {
			String flag = files.getFileFlag(fileName);
			String newFileName = fileName;
			if (flag != "W0") {
				newFileName = files.copyWCMFile(fileName, "W0");
			}
			return newFileName;
		} else {
			// The returned full path is cut down to its file name, because Master stores bare
			// names that mapFilePath later turns back into directories.
			String fullFileName = files.copyFile(fileName, "W0", true);
			return CMyFile.extractFileName(fullFileName);
		}

	}

	/**
	 * Saves a prepared master object. Unlike the name-based save, the zip is checked against the
	 * master's type, and for an existing record the picture is copied only when its property was
	 * changed.
	 */
	public Master save(User loginUser, Master master) throws WCMException {

		if (master == null) {
			// Rejects a null master before any file work.
			throw new WCMException(I18NMessage.get(MasterMgr.class, "MasterMgr.label1", "\u9700\u8981\u4fdd\u5b58\u7684\u6bcd\u677f\u4e3a\u7a7a\uff01"));
		}
		//新的母板路径
		String masterFileName = master.getFinalPropertyAsString("FILENAME");

		// Types 1 and 2 look for index.html or detail.html, or for a single HTML file; other types
		// fall back to the index.html check.
		String error = validateMasterFile(masterFileName, master.getMasterType());

		if (!CMyString.isEmpty(error)) {
			throw new WCMException(error);
		}

		//复制母板文件至静态发布目录
		String newMasterFileName = copyFileIfNeed(masterFileName, false);

		//新生成的母板
		if (master.isAddMode()) {
			//新的缩略图路径，无论如何，都不克为空
			String newMasterPic = master.getPicFileName();
			if (!CMyString.isEmpty(newMasterPic)) {
				newMasterPic = copyFileIfNeed(newMasterPic, false);
				master.setPicFileName(newMasterPic);
			} else {
				//如果没有，则使用0当作标记
				master.setPicFileName("0");
			}
		} else {
			//仅当修改母板缩略图路径属性时才拷贝原路径中的文件至新的静态发布目录
			if (master.isChangeProperty("PicFileName")) {
				// Reads the pending new value, because the stored value is still the old one while
				// the change is unsaved.
				String newmasterPicFileName = (String) master.getNewProperty("PicFileName");
				if (CMyString.isEmpty(newmasterPicFileName)) {
					//如果没有，则使用0当作标记
					master.setPicFileName("0");
				} else {
					newmasterPicFileName = copyFileIfNeed(newmasterPicFileName, false);
					master.setPicFileName(newmasterPicFileName);
				}
			}
		}

		// The zip name is replaced in both add and edit mode, so every save copies the zip file
		// again when it is not already flagged "W0".
		master.setFileName(newMasterFileName);
		master.save(loginUser);
		return master;
	}

	/**
	 * Deletes each master's database row first, then its zip, then its thumbnail. Null entries are
	 * skipped, and a null list counts as success.
	 */
	public boolean delete(User loginUser, Masters masters) throws WCMException {

		if (masters == null) {
			return true;
		}

		for (int i = 0; i < masters.size(); i++) {
			Master master = (Master) masters.getAt(i);

			if (master == null) {
				continue;
			}

			// Read before delete, so the file names are still at hand to remove the files
			// afterwards.
			String fileName = master.getFileName();
			master.delete(loginUser);

			FilesMan files = FilesMan.getFilesMan();
			//设计文件管理器后,将删除母板相关的文件的操作放置到文件管理器中
			String filePath = files.mapFilePath(fileName, 0);
			// mapFilePath returns the directory for a managed file name; the name is appended to
			// get the full path.
			CMyFile.deleteFile(filePath + fileName);

			String picFile = master.getPicFileName();
			// Empty or "0" means there is no thumbnail file to remove.
			if (CMyString.isEmpty(picFile) || picFile.equals("0")) {
				continue;
			}
			CMyFile.deleteFile(files.mapFilePath(picFile,
					0) + picFile);
		}
		return true;
	}

	/**
	 * Builds one zip holding, for each master, a temporary XML description, the master's zip and
	 * any existing thumbnail. importMasters reads this layout back. Returns only the zip's file
	 * name, or null for a null list.
	 */
	@Override
	/**
	 * 导出指定的master<br><br>
	 * 将模板信息以涵XML的形式导出,并将zip文件的文件名返回
	 * @param masters,需要导出的母板队列集合
	 * @return	zip文件的文件名
	 * @throws WCMException
	 */
	public String export(Masters masters) throws WCMException {

		if (masters == null)//否则文件为空，还导出啥啊。
		{
			return null;
		}

		FilesMan files = FilesMan.getFilesMan();
		// The "ST" flag and "zip" extension ask the file manager for a fresh, unused file path.
		String zipFileName = files.getNextFilePathName("ST", "zip");
		CMyZip zip = new CMyZip();
		try {
			zip.setZipFileName(zipFileName);
		} catch (CMyException e1) {
			throw new WCMException("\u521b\u5efazip\u6587\u4ef6\u5931\u8d25", e1);
		}

		// A single converter is reused for every master in the loop.
		ObjToXmlConverterByDOM4j byDOM4jOBJ = new ObjToXmlConverterByDOM4j();
		String xmlFileName = "";
		for (int i = 0; i < masters.size(); i++) {
			Master master = (Master) masters.getAt(i);
			if (master == null) {
				continue;
			}
			/*
			 增加临时母板xml文件控制!
			 */
			try {
				// A new temporary XML name for each master, so descriptions of different masters
				// don't overwrite each other inside the zip.
				xmlFileName = files.getNextFileName("ST", "xml", null, true);
				byDOM4jOBJ.toXMLFile(master, xmlFileName);

				//add xml to zip Object
				zip.addToZip(xmlFileName, false);

				// Files are added by their full mapped path, and the XML keeps the bare FileName
				// and PicFileName that import later resolves against the unzip folder.
				String realFileName = master.getFileName();
				String filePath = files.mapFilePath(realFileName, 0);

				zip.addToZip(filePath + realFileName, false);

				// The continue below still runs the finally block, so the temporary XML is deleted
				// even for masters without a thumbnail.
				String masterPicName = master.getPicFileName();
				if (CMyString.isEmpty(masterPicName) || masterPicName.equals("0")) {
					continue; //如果母板缩略图为空,或者母板缩略图为0则no handler
				}
				String picpath = files.mapFilePath(masterPicName, 0) + masterPicName;
				if (CMyFile.fileExists(picpath)) {
					zip.addToZip(picpath, false);
				} else {
					s_logger.info("\u627e\u4e0d\u5230\u6bcd\u677f\u7f29\u7565\u56fe\uff1a" + picpath);
				}
			} catch (CMyException e) {
				throw new WCMException("\u6dfb\u52a0\u6bcd\u677f\u76f8\u5173\u8d44\u6e90\u5230zip\u6587\u4ef6\u5931\u8d25", e);
			} finally {
				// Removes the temporary XML after it was added to the zip; a failure here is only
				// logged so the export goes on.
				try {
					files.deleteFile(xmlFileName);
				} catch (Exception e) {
					s_logger.error("\u5220\u9664\u539f\u6bcd\u677f\u7f29\u7565\u56fe\u65f6\u51fa\u9519", e);
				}
			}
		}

		// done() finishes writing the zip; a failure here is rethrown as WCMException.
		try {
			zip.done();
			return CMyFile.extractFileName(zipFileName);
		} catch (CMyException e) {
			throw new WCMException("\u5bfc\u51fa\u6bcd\u677f\u65f6\u51fa\u73b0\u9519\u8bef", e);
		}
	}

	/**
	 * 导入对应的master 抛出WCMException
	 * @param fileName 需要导入的zip文件的名称,必须在WCM的文件夹中
	 * @throws WCMException
	 */
	public Reports importMasters(User loginUser, String fileName) throws WCMException {
		/*
		 注意：有可能文件解压回来，产生多个master，那就sorry，只好再把日志添加
		 下吧。
		 */

		//首先,将需要的zip文件解压出来,然后找出xml对应的文件
		m_importReports = new Reports("");

		// Rejects an empty name first; then only a name ending in .zip, in any case, is accepted.
		if (CMyString.isEmpty(fileName)) {
			throw new WCMException(I18NMessage.get(MasterMgr.class, "MasterMgr.label3", "\u6307\u5b9a\u6587\u4ef6\u540d\u4e3a\u7a7a"));
		}

		String fileExt = CMyFile.extractFileExt(fileName);
		if (!fileExt.equalsIgnoreCase("zip")) {
			throw new WCMException(
					1200,
					I18NMessage.get(MasterMgr.class, "MasterMgr.label4", "\u5bfc\u5165\u7684\u6587\u4ef6\u4e0d\u662fzip\u6587\u4ef6"));
		}

		//获取文件的绝对路径
		String maskFileName = getFullFileName(fileName);

		//实际的处理过程
		String saveZipPath = CMyFile.extractFilePath(maskFileName);
		// Unzips next to the archive into a folder named after it, e.g. "/w/ST/pkg.zip" goes to
		// "/w/ST/pkg/", with a trailing separator so names can be appended directly.
		String path = saveZipPath + CMyFile.extractMainFileName(maskFileName) + File.separator;
		/* 默认下zip文件的名称为*.zip,解压后存放文件的文件夹默认为zip的文件名,
		 例如c:\\file12.zip,在解压之后,zip的内容将覆盖至c:\\file12 */
		CMyUnZipFile unzip = new CMyUnZipFile(maskFileName, path);

		// The xml filter decides which extracted files getFilteredFiles later lists.
		try {
			unzip.addFileExtFilters("xml"); //设置过滤条件,过滤掉非xml文件
			unzip.doUnZipAnd(); //执行解压操作
		} catch (Exception e1) {
			throw new WCMException("\u89e3\u538b\u6587\u4ef6\u5931\u8d25", e1);
		}

		//手动注册,主要是对于留给模板的类一个转换器,如果在用户录入的过程中需要模板,需要放入此地
		registerConverter();

		//将解压后存放在path中所有的xml文件记录保存在XmlObject中
		List filesQue = unzip.getFilteredFiles();

		XmlObject[] objs;
		String xmlFileName = null;

		// A null list is an error, but an empty list imports nothing and returns an empty report.
		if (filesQue == null) {
			throw new WCMException(10, "\u5bfc\u5165\u7684zip\u5305\u4e2d\u6ca1\u6709\u6709\u6548\u7684\u63cf\u8ff0\u6bcd\u677f\u4fe1\u606f\u7684xml\u6587\u4ef6.");
		}
		// Each XML file may hold several masters; all of them go through the same unzip folder and
		// the same report.
		for (int i = 0; i < filesQue.size(); i++) {
			xmlFileName = (String) filesQue.get(i);

			objs = m_converter.convertXml(xmlFileName, null, null);
			// This overload always renames masters whose names clash (mode 3).
			importMasters(objs, path, 3);
		}
		// Removes the unzip folder only after every XML file is processed, because
		// masterFileHandler copies files out of it.
		CMyFile.deleteDir(path);

		m_importReports.setTitle("\u5bfc\u5165\u6bcd\u677f\u6587\u4ef6");
		return m_importReports;
	}

	/**
	 * Same as the two-argument import, but the caller picks the clash handling: 1 overwrites, 2
	 * skips, 3 renames.
	 */
	public Reports importMasters(User loginUser, String fileName, int iMode) throws WCMException {
		/*
		 注意：有可能文件解压回来，产生多个master，那就sorry，只好再把日志添加
		 下吧。
		 */

		//首先,将需要的zip文件解压出来,然后找出xml对应的文件
		m_importReports = new Reports("");

		if (CMyString.isEmpty(fileName)) {
			throw new WCMException(I18NMessage.get(MasterMgr.class, "MasterMgr.label3", "\u6307\u5b9a\u6587\u4ef6\u540d\u4e3a\u7a7a"));
		}

		String fileExt = CMyFile.extractFileExt(fileName);
		if (!fileExt.equalsIgnoreCase("zip")) {
			throw new WCMException(
					1200,
					I18NMessage.get(MasterMgr.class, "MasterMgr.label4", "\u5bfc\u5165\u7684\u6587\u4ef6\u4e0d\u662fzip\u6587\u4ef6"));
		}

		//获取文件的绝对路径
		String maskFileName = getFullFileName(fileName);

		//实际的处理过程
		String saveZipPath = CMyFile.extractFilePath(maskFileName);
		String path = saveZipPath + CMyFile.extractMainFileName(maskFileName) + File.separator;
		/* 默认下zip文件的名称为*.zip,解压后存放文件的文件夹默认为zip的文件名,
		 例如c:\\file12.zip,在解压之后,zip的内容将覆盖至c:\\file12 */
		CMyUnZipFile unzip = new CMyUnZipFile(maskFileName, path);

		try {
			unzip.addFileExtFilters("xml"); //设置过滤条件,过滤掉非xml文件
			unzip.doUnZipAnd(); //执行解压操作
		} catch (Exception e1) {
			throw new WCMException("\u89e3\u538b\u6587\u4ef6\u5931\u8d25", e1);
		}

		//手动注册,主要是对于留给模板的类一个转换器,如果在用户录入的过程中需要模板,需要放入此地
		registerConverter();

		//将解压后存放在path中所有的xml文件记录保存在XmlObject中
		List filesQue = unzip.getFilteredFiles();

		XmlObject[] objs;
		String xmlFileName = null;

		if (filesQue == null) {
			throw new WCMException(10, "\u5bfc\u5165\u7684zip\u5305\u4e2d\u6ca1\u6709\u6709\u6548\u7684\u63cf\u8ff0\u6bcd\u677f\u4fe1\u606f\u7684xml\u6587\u4ef6.");
		}
		for (int i = 0; i < filesQue.size(); i++) {
			xmlFileName = (String) filesQue.get(i);

			objs = m_converter.convertXml(xmlFileName, null, null);
			// The unzip folder is passed so the zip and picture names in each description can be
			// resolved inside it.
			importMasters(objs, path, iMode);
		}
		CMyFile.deleteDir(path);

		m_importReports.setTitle("\u5bfc\u5165\u6bcd\u677f\u6587\u4ef6");
		return m_importReports;
	}

	/**
	 * 存储指定的模板(importMaster)
	 * @param objs, 母板队列
	 * @param path, 存在母板的路径
	 */
	private void importMasters(XmlObject[] objs, String path, int processMode) throws WCMException {
		//添加返回数据
		int[] masterIds = new int[objs.length];
		// masterIds lines up with objs; skipped or failed objects leave 0 at their index.
		for (int i = 0; i < objs.length; i++) {
			//保存并修改字段
			Master master = importMaster(objs[i], path, processMode);
			if (master != null) {
				masterIds[i] = master.getId();
			}
		}
		// Called once per XML file, each time with only that file's ids.
		m_importReports.setResultIds(masterIds);
	}

	/**
	 * importMaster 存储对应的XmlObject
	 * 并将日志记录放置在了m_importReports中
	 * @param obj, 需要存储的模板
	 * @param path, 解压存放模板的路径
	 * @return, 返回导入的母板,失败或忽略时返回null
	 * @throws WCMException
	 */
	private Master importMaster(XmlObject obj, String path, int processMode) throws WCMException {
		// Taken from the request context rather than from a parameter, so a logged-in context must
		// exist.
		User loginUser = ContextHelper.getLoginUser();
		if (obj == null) {
			throw new WCMException(20, "\u5bfc\u5165\u7684\u6570\u636e\u4e0d\u6b63\u786e\uff0cxml\u6587\u4ef6\u4e0d\u662f\u4e00\u4e2a\u6709\u6548\u7684\u6bcd\u677f\u63cf\u8ff0\u6587\u4ef6");
		}

		// The converter has already built the object; failures from here on are caught and
		// reported instead of thrown.
		BaseObj savedObj = obj.getCurrentObj();

		try {
			Master master = (Master) savedObj;

			//将模板id设置为下一个有效的ID
			master.setNextId();

			//根据用户选择的方式处理与已有模板同名的情况
			String masterName = master.getMName();
			// setNextId ran first, so the exclusion by id in existsMName matches no existing row
			// and any master with this name counts as a clash.
			if (existsMName(master.getId(), masterName)) {
				//如果已经存在同名的模板时，根据指定的方式处理
				switch (processMode) {
				// Overwrite mode: files are copied and checked first, then the existing record
				// takes all imported properties.
				case 1: {
					masterFileHandler(master, path); //保存模板文件

					masterPicFileHandler(master, path);

					//修改当前条目属性,避免干扰
					Master target = findMasterByName(loginUser, masterName);
					// setNewProperties copies the imported id too, so the existing id is saved and
					// restored to update that row instead of another one.
					int id = target.getId(); //记录id
					target.setNewProperties(master.getAllProperty());
					target.setId(id); //恢复id
					//覆盖信息,不用担心保存的obj存取模板名称得不到相关信息的问题，我们不用信息
					target.setProperty("CRUSER", loginUser.getName());
					target.setProperty("CRTIME", CMyDateTime.now());
					target.save(loginUser);

					m_importReports.addSucessedReport("\u5bfc\u5165\u6bcd\u677f\u3010" + masterName + "\u3011\u6210\u529f.");
					return target;
				}
				// Skip mode records a failure entry and returns null without copying any files.
				case 2: {
					WCMException e = new WCMException("\u5df2\u5b58\u5728\u540d\u79f0\u4e3a[" + masterName + "]\u7684\u6bcd\u677f,\u5ffd\u7565\u8be5\u5bfc\u5165");
					m_importReports.addFailedReport("\u5df2\u5b58\u5728\u540c\u540d\u7684\u6bcd\u677f\uff0c\u60a8\u9009\u62e9\u4e86\u5ffd\u7565\u5904\u7406\uff0c\u6240\u4ee5\u5ffd\u7565\u6bcd\u677f["
							+ masterName + "]\u7684\u5bfc\u5165", e);
					return null;
				}
				// Rename mode changes the name and falls through to the normal save below; a mode
				// not listed here also falls through and saves under the clashing name.
				case 3: {
					changeMasterName(master);
					break;
				}
				}
			}

			// The file is copied and checked before the record is saved, so a master with an
			// invalid zip is never stored.
			masterFileHandler(master, path); //保存模板文件
			masterPicFileHandler(master, path);

			//最后完成起来.
			master.setCrUser(loginUser);
			master.setProperty("CRTIME", CMyDateTime.now());
			master.save(loginUser);

			m_importReports.addSucessedReport("\u5bfc\u5165\u6bcd\u677f\u3010" + master.getMName() + "\u3011\u6210\u529f.");
			return master;
		} catch (Exception e) {
			//将导入失败的记录添加至日志记录中
			m_importReports.addFailedReport("\u5bfc\u5165\u6bcd\u677f\u5931\u8d25", e);
		}
		// Reached only when the catch above ran, i.e. the import of this object failed.
		return null;
	}

	/**
	 * 对导入的模板文件进行处理
	 */
	private void masterFileHandler(Master master, String path) throws WCMException {
		// The name is resolved inside the unzip folder and copied as a full path; validation then
		// uses the copied bare name and the master's type.
		String fileName = copyFileIfNeed(resolveInPath(path, master.getFileName()), true);
		String error = validateMasterFile(fileName, master.getMasterType());
		// validateMasterFile returns null on success and a message otherwise.
		if (error != null) {
			throw new WCMException(error);
		}
		master.setFileName(fileName);
	}

	/**
	 * 对导入的母板中的图片进行处理
	 */
	private void masterPicFileHandler(Master master, String path) throws WCMException {
		// Only a real picture name is copied; "0" is kept as it is and an empty name becomes "0".
		String fileName = master.getPicFileName();
		if (!CMyString.isEmpty(fileName)) {
			//将缩略图拷贝至指定的目录
			//如果picFileName为0的话,就不拷贝了
			if (!fileName.equals("0")) {
				fileName = copyFileIfNeed(resolveInPath(path, fileName), true);
				master.setPicFileName(fileName);
			}
		} else {
			master.setPicFileName("0");
		}
	}

	/**
	 * 拼接解压目录与其中的文件名,并确认结果位于解压目录之内
	 */
	private String resolveInPath(String path, String fileName) throws WCMException {
		// Canonical paths resolve "..", so "/w/ST/pkg/" with "../x.zip" becomes "/w/ST/x.zip".
		// That is outside "/w/ST/pkg/", and it is rejected.
		try {
			File base = new File(path).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			String basePath = base.getPath();
			// The trailing separator stops a sibling such as "/w/ST/pkg2/..." from passing the
			// prefix test for "/w/ST/pkg".
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (!target.getPath().startsWith(basePath)) {
				throw new WCMException("\u6bcd\u677f\u6587\u4ef6\u540d\u4e0d\u6b63\u786e\uff1a" + fileName);
			}
		} catch (IOException e) {
			throw new WCMException("\u6bcd\u677f\u6587\u4ef6\u540d\u4e0d\u6b63\u786e\uff1a" + fileName, e);
		}
		// Returns the plain joined path, not the canonical one, once the check has passed.
		return path + fileName;
	}

	/**
	 *在同名的情况下,修改导入模板的名称
	 */
	private void changeMasterName(Master master) throws WCMException {
		// Worked case: name "News_3_7", id 42, clashing. The base is "News"; if "News" is taken,
		// it tries "News_42", then "News_43", until a free name is found.
		String masterName = master.getMName();
		int id = master.getId();

		// Matches one or more "_digits" groups; replaceAll removes every match in the name, not
		// only at its end.
		String s = "(_\\d+)+";//将以_{数字}结尾
		String baseName;
		String rs;
		int iCopy;
		try {
			//检验是否需要重命名:
			if (!existsMName(id, masterName)) {
				return; //不需要重命名
			}

			//处理重命名
			baseName = masterName.replaceAll(s, "");
			// The plain base name is tried first, before any numbered suffix.
			rs = baseName;

			//取得拷贝次数(Copy：mark)
			iCopy = id;

			//如果已经存在,那么不停地修改重名后缀
			while (existsMName(id, rs)) {
				// The suffix counts up from the master's own id, so the first candidate carries
				// the id number.
				rs = baseName + "_" + iCopy;
				iCopy++;
			}

			//设置不重复的新名称
			master.setMName(rs);
		} catch (Exception e) {
			throw new WCMException("\u6821\u9a8c\u6bcd\u677f\u91cd\u540d\u65f6\u51fa\u9519", e);
		}
	}

	/**
	 * Counts rows with this name and a different id, so a master does not clash with itself when
	 * edited.
	 */
	public boolean existsMName(int id, String mName) throws Exception {
		WCMFilter filter = new WCMFilter("XWCMMASTER", "MasterId!=? and MName=?", "", "");
		filter.addSearchValues(id);
		filter.addSearchValues(mName);
		return DBManager.getDBManager().sqlExecuteCountQuery(filter) > 0;
	}

	/**
	 * Passes the filter straight to the list loader with the user's rights.
	 */
	public Masters query(User loginUser, WCMFilter filter) throws WCMException {
		return Masters.openWCMObjs(loginUser, filter);
	}

	/**
	 * Type-less check: the file must be a managed .zip that exists and has an entry named exactly
	 * index.html. That page, and detail.html or outline.html when present, must match the markup
	 * rule in checkFile. Returns null when valid, else a prefixed message.
	 */
	@Override
	public String validateMasterFile(String fileName) throws WCMException {
		String s = I18NMessage.get(MasterMgr.class, "MasterMgr.label6", "\u6bcd\u677f\u6821\u9a8c\u4e0d\u901a\u8fc7\uff0c");
		if (CMyString.isEmpty(fileName)) {
			return s + I18NMessage.get(MasterMgr.class, "MasterMgr.label3", "\u6307\u5b9a\u7684\u6587\u4ef6\u540d\u4e3a\u7a7a");
		}
		String suffix = CMyFile.extractFileExt(fileName);
		if (!suffix.equalsIgnoreCase("zip")) {
			return s
					+ CMyString.format(I18NMessage.get(MasterMgr.class,
							"MasterMgr.label8", "\u6307\u5b9a\u7684\u6587\u4ef6[{0}]\u4e0d\u662fzip\u6587\u4ef6"),
							new String[] { fileName });
		}

		FilesMan files = FilesMan.getFilesMan();
		// The bare name maps to the directory the file manager keeps it in.
		String zipFileFullName = files.mapFilePath(fileName, 0);
		if (!CMyFile.fileExists((zipFileFullName + fileName))) {
			return s + CMyString.format(I18NMessage.get(MasterMgr.class,
					"MasterMgr.label9", "\u6307\u5b9a\u7684\u6587\u4ef6[{0}]\u4e0d\u5b58\u5728"), new String[] { fileName });
		}

		// Extracts into "unZip" plus the zip's main name, next to the zip, e.g. "M1.zip" goes to
		// ".../unZipM1/".
		CMyUnzip unzip = new CMyUnzip();
		//解压文件存放的新路径
		String unZipPath = files.mapFilePath(fileName, 0) + "unZip" + CMyFile.extractMainFileName(fileName) + File.separator;

		try {
			unzip.setZipFile(zipFileFullName + fileName);
			Enumeration emu = unzip.getItems(); //获取所有项目
			boolean indexFlag = false;
			ZipEntry entry;
			while (emu.hasMoreElements()) {
				//如果之前没有发现index.html,那么此时才去判断是否存在index.html
				entry = (ZipEntry) emu.nextElement();
				// The name is compared as a whole, so an index.html inside a subfolder does not
				// count.
				if (entry.getName().equalsIgnoreCase("index.html")) {
					indexFlag = true;
					break;
				}
			}
			if (!indexFlag) {
				return s
						+ CMyString.format(I18NMessage.get(MasterMgr.class,
								"MasterMgr.label10", "[{0}]\u4e2d\u6ca1\u6709\u5305\u542b\u6307\u5b9a\u6587\u4ef6index.html"),
								new String[] { fileName });
			}
			//zip中存在index.html,那么就接着处理之
			unzip.unzip(unZipPath, true);

			//找到文件,就验证可用否
			String error = checkFile(unZipPath, "index.html");

			// Returns at the first failing page; detail.html and outline.html are only checked
			// after index.html passes.
			if (!CMyString.isEmpty(error)) {
				return s + error;
			}

			//如果detail.html存在的话,就将detail.html也校验一下呗
			if (unzip.getItem("detail.html") != null) {
				error = checkFile(unZipPath, "detail.html");
				if (!CMyString.isEmpty(error)) {
					return s + error;
				}
			}

			if (unzip.getItem("outline.html") != null) {
				error = checkFile(unZipPath, "outline.html");
				if (!CMyString.isEmpty(error)) {
					return s + error;
				}
			}

			// The temporary folder is deleted on success and in the catch below.
			CMyFile.deleteDir(unZipPath);
		} catch (Throwable e) {
			// Any Throwable, including unzip and read errors, becomes a message with the stack
			// trace instead of an exception.
			CMyFile.deleteDir(unZipPath);
			return I18NMessage.get(MasterMgr.class, "MasterMgr.label7",
					"\u6821\u9a8c\u6bcd\u677f\u65f6\u51fa\u9519") + CMyException.getStackTraceText(e);
		}
		return null;
	}

	/**
	 * Type 1 wants index.html and type 2 wants detail.html. Without that file, the zip must hold
	 * exactly one name containing ".html", and that one is checked. Other types use the
	 * index.html-only check.
	 */
	public String validateMasterFile(String masterFileName, int masterType) throws WCMException {
		String s = I18NMessage.get(MasterMgr.class, "MasterMgr.label6", "\u6bcd\u677f\u6821\u9a8c\u4e0d\u901a\u8fc7\uff0c");
		if (CMyString.isEmpty(masterFileName)) {
			return s + I18NMessage.get(MasterMgr.class, "MasterMgr.label3", "\u6307\u5b9a\u7684\u6587\u4ef6\u540d\u4e3a\u7a7a");
		}
		String suffix = CMyFile.extractFileExt(masterFileName);
		if (!suffix.equalsIgnoreCase("zip")) {
			return s
					+ CMyString.format(I18NMessage.get(MasterMgr.class,
							"MasterMgr.label8", "\u6307\u5b9a\u7684\u6587\u4ef6[{0}]\u4e0d\u662fzip\u6587\u4ef6"),
							new String[] { masterFileName });
		}
		FilesMan files = FilesMan.getFilesMan();
		String zipFileFullName = files.mapFilePath(masterFileName, 0);
		if (!CMyFile.fileExists((zipFileFullName + masterFileName))) {
			return s + CMyString.format(I18NMessage.get(MasterMgr.class,
					"MasterMgr.label9", "\u6307\u5b9a\u7684\u6587\u4ef6[{0}]\u4e0d\u5b58\u5728"), new String[] { masterFileName });
		}

		CMyUnzip unzip = new CMyUnzip();
		// The same folder naming as the type-less check; the finally block removes it on every
		// exit after this point.
		String unZipPath = files.mapFilePath(masterFileName, 0) + "unZip" + CMyFile.extractMainFileName(masterFileName) + File.separator;
		try {
			unzip.setZipFile(zipFileFullName + masterFileName);
			Enumeration emu = unzip.getItems(); //获取所有项目

			//定义是否存在指定文件，htmlCount:包含html扩展名文件的计数器
			boolean indexFlag = false;
			// Counts only the HTML names seen before the wanted file, since the loop stops when it
			// finds it.
			int htmlCount = 0;
			String htmlFileName = null;
			switch (masterType) {
			case 1: {
				while (emu.hasMoreElements()) {
					//如果之前没有发现index.html,那么此时才去判断是否存在index.html
					ZipEntry entry = (ZipEntry) emu.nextElement();
					if (entry.getName().equalsIgnoreCase("index.html")) {
						indexFlag = true;
						break;
					}
					// The test is case-sensitive and matches ".html" anywhere in the name.
					// Example: entries "a.html" and "b.html" in type 1 give a count of 2 and the
					// error about several HTML files.
					if (entry.getName().indexOf(".html") != -1) {
						htmlCount++;
						htmlFileName = entry.getName();
					}
				}
				break;
			}
			case 2: {
				while (emu.hasMoreElements()) {
					//如果之前没有发现detail.html,那么此时才去判断是否存在detail.html
					ZipEntry entry = (ZipEntry) emu.nextElement();
					if (entry.getName().equalsIgnoreCase("detail.html")) {
						indexFlag = true;
						break;
					}
					if (entry.getName().indexOf(".html") != -1) {
						htmlCount++;
						htmlFileName = entry.getName();
					}
				}
				break;
			}
			// The return inside the try still runs the finally block.
			default: {
				return validateMasterFile(masterFileName);
			}
			}
			//没有指定文件时,zip中只允许有一个html文件
			if (!indexFlag) {
				// For example, a type 2 zip with only "page.html" passes here, and that file is
				// checked below.
				if (htmlCount < 1) {
					return s + CMyString.format("[{0}\u4e2d\u6ca1\u6709\u5305\u542b\u6bcd\u677fhtml\u6587\u4ef6]", new String[] { masterFileName });
				} else if (htmlCount > 1) {
					return s + CMyString.format("[{0}]\u4e2d\u5305\u542b\u591a\u4e2ahtml\u6587\u4ef6\uff0czip\u6587\u4ef6\u4e2d\u53ea\u5141\u8bb8\u6709\u4e00\u4e2ahtml\u683c\u5f0f\u7684\u6587\u4ef6", new String[] { masterFileName });
				}
			}
			//解压后校验母板html文件
			unzip.unzip(unZipPath, true);

			//找到文件,就验证可用否
			String error = null;
			// One file is checked: the wanted page, or else the single HTML file found.
			if (indexFlag && masterType == 1) {
				error = checkFile(unZipPath, "index.html");
			} else if( indexFlag && masterType == 2) {
				error = checkFile(unZipPath, "detail.html");
			} else if( !indexFlag && htmlCount == 1 ) {
					error = checkFile(unZipPath, htmlFileName);
			}

			if (!CMyString.isEmpty(error)) {
				return s + error;
			}

		} catch (Throwable e) {
			return I18NMessage.get(MasterMgr.class, "MasterMgr.label7",
					"\u6821\u9a8c\u6bcd\u677f\u65f6\u51fa\u9519") + CMyException.getStackTraceText(e);
		} finally {
			// Runs for every outcome of the try, including the returns inside it.
			CMyFile.deleteDir(unZipPath);
		}
		return null;
	}

	/**
	 * Reads the file with its detected charset and tests it against one pattern. Returns null when
	 * it matches, else a message naming the file.
	 */
	private String checkFile(String path, String fileName) throws Exception {
		String tempPath = path + fileName;

		String s;
		if (CMyString.isEmpty(tempPath)) {
			s = "\u6587\u4ef6\u3010" + tempPath + "\u3011\u4e0d\u5b58\u5728";
			return s;
		}

		// Detecting the charset first keeps non-ASCII pages from being misread before matching.
		String charSet = CharsetDetector.detect(tempPath);
		String content = CMyFile.readFile(tempPath, charSet);

		// Case-insensitive, and "." spans lines. It needs html, a bare head tag, then the
		// resources tag-creator element (self-closed, or opened and closed with only whitespace
		// between), then the closing head, a body pair and a closing html. Example:
		// "<html><head><TRS_TagCreator tag='TRS_Resources'/></head><body></body></html>" matches.
		String regex = "(?is)<html[^>]*>.*"//html标签
				+ "<head>.*"//head标签
				+ "(?:"
				+ "<TRS_TagCreator\\s*tag\\s*=\\s*(?:'|\")?TRS_Resources(?:'|\")?[^/]*/>"//一种匹配的tag标签
				+ "|"
				+ "<TRS_TagCreator\\s*tag\\s*=\\s*(?:'|\")?TRS_Resources(?:'|\")?[^>]*>\\s*</TRS_TagCreator>"//一种匹配的tag标签
				+ ")"
				+ ".*</head>" + ".*<body[^>]*>.*</body>" + ".*</html>";//body标签
		Pattern pattern = Pattern.compile(regex);
		Matcher m = pattern.matcher(content);

		// find() allows text before the html tag, such as a doctype.
		if (!m.find()) {
			s = "\u6587\u4ef6\u3010" + fileName + "\u3011\u4e0d\u7b26\u5408\u8981\u6c42\uff0c\u6ca1\u6709\u5305\u542b"
					+ "\u6b63\u786e\u7684html\u3001head\u3001body\u6807\u7b7e\u6216\u8005\u6ca1\u6709\u5728head\u4e2d\u5305\u542b\u6307\u5b9atag\u7b49\u4e8eTRS_Resources\u7684TRS_TagCreator\u6807\u8bb0";
			return s;
		}
		return null;
	}

	/**
	 * 获取母板文件内容
	 */
	public String getMasterFileContent(Master master, int type) throws WCMException {
		// Unzips the master's zip into a temporary folder, picks the page for the type, reads it
		// with its detected charset and removes the folder again.
		int id = master.getId();
		String fileName = master.getFileName();
		FilesMan files = FilesMan.getFilesMan();
		String path = files.mapFilePath(fileName, 0);

		// A missing zip is an error carrying the master's id and file name.
		if (!CMyFile.fileExists((path + fileName))) {
			throw new WCMException(CMyString.format(I18NMessage.get(
					MasterMgr.class, "MasterMgr.label14",
					"\u6307\u5b9a\u7684\u6bcd\u677f[Id={0}]\u7684\u6bcd\u677f\u6587\u4ef6[{1}]\u4e0d\u5b58\u5728"),
					new String[] { CMyString.numberToStr(id), fileName }));
		}

		//文件存放位置
		String unZipPath = path + "unZip" + CMyFile.extractMainFileName(fileName) + File.separator;
		try {
			// 解压文件
			CMyUnzip unzip = new CMyUnzip();
			unzip.setZipFile(path + fileName);
			unzip.unzip(unZipPath, true);

			Enumeration emu = unzip.getItems(); //获取所有项目
			ZipEntry entry;
			String htmlFileName = null;
			// Types 1 and 2 stop at index.html and type 3 at detail.html; if that name is absent,
			// the last name containing ".html" is used. Other types pick nothing, so null is
			// returned.
			switch (type) {
			case 1:
			case 2: {
				while (emu.hasMoreElements()) {
					entry = (ZipEntry) emu.nextElement();
					// Lower-cased first, so "PAGE.HTML" counts here, which the validation loops
					// would not count.
					if (entry.getName().toLowerCase().indexOf(".html") != -1) {
						htmlFileName = entry.getName();
						if (entry.getName().equalsIgnoreCase("index.html")) {
							break;
						}
					}
				}
				break;
			}
			// Example: entries "a.html" then "b.html" with no detail.html give "b.html".
			case 3: {
				while (emu.hasMoreElements()) {
					entry = (ZipEntry) emu.nextElement();
					if (entry.getName().toLowerCase().indexOf(".html") != -1) {
						htmlFileName = entry.getName();
						if (entry.getName().equalsIgnoreCase("detail.html")) {
							break;
						}
					}
				}
				break;
			}
			}
			// No HTML entry gives null rather than an exception, after the folder is cleaned up.
			if (htmlFileName == null)
			{
				CMyFile.deleteDir(unZipPath);
				return null;
			}
			String filePath = unZipPath + htmlFileName;
			String charSet = CharsetDetector.detect(filePath);
			String content = CMyFile.readFile(filePath, charSet);
			// The folder is removed before returning the content; read errors are caught below and
			// also remove it.
			CMyFile.deleteDir(unZipPath);
			return content;
		} catch (CMyException e) {
			CMyFile.deleteDir(unZipPath);
			throw new WCMException(I18NMessage.get(MasterMgr.class,
					"MasterMgr.label15", "\u83b7\u53d6\u6587\u4ef6\u5185\u5bb9\u5931\u8d25"), e);
		}
	}

	/**
	 * 用于通过mask fileName获取fullFileName
	 * @param maskFileName: 文件名
	 * @return : 返回正常情况下的文件的绝对路径全名
	 */
	private String getFullFileName(String maskFileName) throws WCMException {
		// A name that already exists on disk is used as is; otherwise it is treated as a managed
		// name and joined to its mapped directory.
		String fullFileName = maskFileName;

		FilesMan files = FilesMan.getFilesMan();
		if (!CMyFile.fileExists(maskFileName)) {
			//文件不存在时，映射到文件管理器中的路径
			String mappedfullFileName = files.mapFilePath(maskFileName, 0);
			fullFileName = mappedfullFileName + maskFileName;
		}
		return fullFileName;
	}

	/**
	 * 根据名称查找模板
	 * @param loginUser: 登录用户
	 * @param masterName: 查找模板的名称
	 * @return 成功返回对应的模板,否则返回null
	 */
	private Master findMasterByName(User loginUser, String masterName) throws WCMException {
		// Ordered by descending id, so if several masters share the name, the newest id wins.
		WCMFilter filter = new WCMFilter(null, "MNAME=?", "MASTERID desc");
		filter.addSearchValues(masterName);

		Masters masters = Masters.openWCMObjs(loginUser, filter);
		// Returns null when nothing matches; the overwrite branch in importMaster calls getId on
		// the result directly.
		return (masters.size() > 0) ? (Master) masters.getAt(0) : null;
	}

}
