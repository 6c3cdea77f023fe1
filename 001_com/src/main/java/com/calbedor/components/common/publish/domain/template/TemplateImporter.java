/*
 * Imports publishing templates into a site or channel folder, either from a zip archive or from a
 * single HTML file, and can also list the template names inside a zip. The zip import unzips the
 * archive and sorts its entries into template files and appendix files. It reads an optional
 * TemplateTypeInfos.xml to set each template's type, visual flag, output name and description.
 * Each template's name clash is resolved by the import mode, and the template is saved with the
 * appendixes, with success or failure recorded per template in a Reports object. That report and
 * the parsed XML objects are instance fields written during an import and read later in the same
 * call. After the loop, each saved template is passed to the parse manager, and the uploaded zip
 * and its unzip folder are deleted.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.common.publish.widget.WidgetInstParameter;
import com.calbedor.components.common.publish.widget.WidgetInstance;
import com.calbedor.components.wcm.content.service.portervisitors.PorterUtil;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.persistent.XmlToObjConverter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.CMyUnzip;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.Reports;
import com.calbedor.infra.util.jazzlib.ZipEntry;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 模板导入管理器
 */
public class TemplateImporter {
	private static final Logger m_oLogger = Logger.getLogger(TemplateImporter.class.getName());
	/** 用来保存模版导入报表信息的 */
	private Reports m_importReports;

	/**
	 * 相关模版和实例参数导入
	 */
	private static XmlToObjConverter m_converter = new XmlToObjConverter(2);
	// 注册下要解析的对象类
	static {
		// The static block registers these XML element names before any import runs, so that
		// convertXml in getExportInfo builds Template, WidgetInstance and WidgetInstParameter
		// objects from the config file.
		m_converter.registPersistentObj("WCMTEMPLATE", Template.class);
		m_converter.registPersistentObj("XWCMWIDGETINSTANCE",
				WidgetInstance.class);
		m_converter.registPersistentObj("XWCMWIDGETINSTPARAMETER",
				WidgetInstParameter.class);
	}

	/**
	 * 下面是变量的解析结果
	 */
	private XmlObject[] m_XmlObjTemplates;
	
	/**
	 * 从指定的压缩文件中提取模板名称列表!
	 * 
	 * @return
	 * @throws WCMException
	 */
	public String[] extractTemplateNamesFromZip(String _sZipFileName)
		throws WCMException
	{
		// The dot check comes first so that the extension substring below always has a dot to cut
		// at; the extension test is case-insensitive, so "pack.ZIP" and "a.tar.zip" are both
		// accepted.
		if (_sZipFileName.indexOf(".") < 0){
			throw new WCMException(10,
				I18NMessage.get(TemplateImporter.class,"TemplateImporter.label1","不是zip文件，无法得到模板名称！"));
		}
		if (!_sZipFileName.substring(_sZipFileName.lastIndexOf(".") + 1)
							.toUpperCase().equals("ZIP")){
			throw new WCMException(10,I18NMessage.get(TemplateImporter.class,"TemplateImporter.label1","不是zip文件，无法得到模板名称！"));
		}
		// A name that is not an existing file is resolved against the FilesMan mapped directory.
		String sFullName = getFullName(_sZipFileName);
		String sUnzipPath = CMyFile.extractFilePath(sFullName);
		// The millisecond timestamp gives each call its own temporary unzip directory, which is
		// deleted again once the names are collected.
		sUnzipPath = sUnzipPath + "unziptemplate" + System.currentTimeMillis();
		//开始解压zip模板文件
		CMyUnzip currUnzip = new CMyUnzip();
		try
		{
			currUnzip.setZipFile(sFullName);
			// Any exception while unzipping is reported as error 54 with a localized message.
			currUnzip.unzip(sUnzipPath, true);
			
		} catch(Exception ex){
			throw new WCMException(54,I18NMessage.get(TemplateImporter.class,"TemplateImporter.label2","无法正确解压缩文件！"));
		}
		//从zip文件列表中析取出可能的模板列表!		
		List lTempNames = new ArrayList();
		Enumeration tempImportEnu = null;
		try{
			tempImportEnu = currUnzip.getItems();			
		} catch(Exception ex){
			throw new WCMException(54,I18NMessage.get(TemplateImporter.class,"TemplateImporter.label3","无法正确读取解压缩后的文件！"));
		}
		
		ZipEntry aFile = null;
		String sDstFile, sExt, sItemFullFileName, sItemFileName;
		while (tempImportEnu.hasMoreElements())
		{
			aFile = (ZipEntry) tempImportEnu.nextElement();
			if (aFile == null){
				continue;
			}
			sDstFile = aFile.getName();
			// Entry names use '/', which is replaced with the platform separator so that
			// extractFileName and extractFileExt split the path on the right character.
			if (File.separator != "/"){
				sDstFile = CMyString.replaceStr(sDstFile, "/", File.separator);
			}
			sItemFullFileName = sUnzipPath + sDstFile;
			sExt = CMyFile.extractFileExt(sItemFullFileName);
			sItemFileName = CMyFile.extractFileName(sItemFullFileName);
			// Only the bare name is kept, without folder or extension; for example, an entry
			// "news/list.html" gives "list" when html is a configured template extension.
			if (isSupportedTemplateExt(sExt)){
			  lTempNames.add(sItemFileName.substring(0,sItemFileName.lastIndexOf(".")));
			}
		}
		// The extracted files are only needed to read names, so the directory is removed before
		// returning.
		CMyFile.deleteDir(sUnzipPath);
		// Names are copied in enumeration order, and the same name found in different folders
		// appears more than once.
		String[] sTempNames = new String[lTempNames.size()];
		for (int i=0;i<lTempNames.size();i++){
			sTempNames[i] = (String)lTempNames.get(i);
		}
		return sTempNames;
	}

	/**
	 * 从zip中导入模版
	 * @param _folder 所属父目录
	 * @param _sFileName 导入的zip文件
	 * @param _nImportMode 同名处理模式
	 * @param _nPicMode 上传图片处理模式
	 * @param _arSelected 要导入的模版名称
	 * @return
	 * @throws WCMException
	 */
	public Reports importFromZip(IPublishFolder _folder, String _sFileName,
			int _nImportMode, int _nPicMode, String[] _arSelected)
			throws WCMException {
		// A null no-right list means no clashing template is excluded by permission here.
		return importFromZipFile(_folder, _sFileName, _nImportMode, _nPicMode,
				_arSelected, null);
	}

	/**
	 * 从zip中导入模版
	 * @param _folder 所属父目录
	 * @param _sFileName 导入的zip文件
	 * @param _nImportMode 同名处理模式
	 * @param _nPicMode 上传图片处理模式
	 * @param _arSelected 要导入的模版名称
	 * @param _oTemplatesWithNoRight 登录用户没有覆盖权限的同名模板列表
	 * @return
	 * @throws WCMException
	 */
	public Reports importFromZip(IPublishFolder _folder, String _sFileName,
			int _nImportMode, int _nPicMode, String[] _arSelected,
			Templates _oTemplatesWithNoRight) throws WCMException {
		return importFromZipFile(_folder, _sFileName, _nImportMode, _nPicMode,
				_arSelected, _oTemplatesWithNoRight);
	}

	/**
	 * 从zip中导入模版
	 * 
	 * @param _folder
	 *            所属父目录
	 * @param _sFileName
	 *            导入的zip文件
	 * @param _nImportMode
	 *            同名处理模式
	 * @param _nPicMode
	 *            上传图片处理模式
	 * @param _arSelected
	 *            要导入的模版名称
	 * @param _oTemplatesWithNoRight
	 * 			外部传进来的，已有同名模板，但是登录用户对此模板没有覆盖权限的模板列表
	 * @return
	 * @throws WCMException
	 */
	private Reports importFromZipFile(IPublishFolder _folder,
			String _sFileName, int _nImportMode, int _nPicMode,
			String[] _arSelected, Templates _oTemplatesWithNoRight)
			throws WCMException {
		//检查数据是否合法
		assertNotNullParam(_folder,
			I18NMessage.get(TemplateImporter.class,"TemplateImporter.label4","无效的站点/频道对象,无法完成模板的导入!"));
		assertNotNullParam(_sFileName,I18NMessage.get(TemplateImporter.class,"TemplateImporter.label5","没有指定导入的源zip文件,无法完成模板导入!"));
		// Both null checks and the zip extension check run before any file is touched, so invalid
		// input leaves the disk unchanged.
		assertZipFile(_sFileName);

		// The unzip folder sits beside the zip and is named "unzip" plus the zip's file name, for
		// example "unzipt.zip" followed by a separator for "t.zip".
		String sFullName = getFullName(_sFileName);
		// unzip path
		String sUnzipPath = CMyFile.extractFilePath(sFullName) + "unzip"
				+ CMyFile.extractFileName(_sFileName) + File.separator;
		// Appendixes are keyed by lowercased bare file name, so lookups ignore case, and of two
		// same-named appendixes in different folders only the last one seen is kept.
		HashMap appendixes = new HashMap();
		List templateFiles = new ArrayList();

		//unzip the file to the target directory
		Hashtable files = unzip(sFullName, sUnzipPath);
		if(m_oLogger.isDebugEnabled())m_oLogger.debug("files:"+files);
		//get the export configs
		Map exportInfos = getExportInfo(files);
		//classify the unzipped files into templates and appendixes
		Iterator iter = files.keySet().iterator();
		while (iter.hasNext()) {
			String filename = (String) iter.next();
			// Thumbs.db entries are skipped before the extension checks.
			if ("Thumbs.db".equals(CMyFile.extractFileName(filename,null))){
				continue;
			}
			String fileext = CMyFile.extractFileExt(filename);
			// Order matters here. A template extension is checked first, and such a file is taken
			// only if it is selected. Then appendix extensions are checked. Finally, any other
			// file whose full name is selected is taken as a template. A template-extension file
			// that is not selected is silently ignored, and only the last branch logs a warning.
			if ( isSupportedTemplateExt(fileext)) {
				String sTempFileName = CMyFile.extractFileName(filename);
				// Selection matches either the file name with extension or without it, so both
				// "list.html" and "list" select list.html; a null or empty selection selects
				// everything.
				if (isTempFileSelected(sTempFileName, _arSelected)
						|| isTempFileSelected(sTempFileName.substring(0, sTempFileName.lastIndexOf(".")), _arSelected)) {
					templateFiles.add(filename);
				}
			}else if (isSupportedAppendixExt(fileext)) {
				appendixes.put(CMyFile.extractFileName(filename).toLowerCase(), files
						.get(filename));
			}else if(isTempFileSelected(CMyFile.extractFileName(filename),_arSelected)){
				templateFiles.add(filename);
			}else{
				m_oLogger.warn("unsupport file for template[" + CMyFile.extractFileName(filename) + "]!");				
			}
		}//end while()
		
		if(m_oLogger.isDebugEnabled()){
			m_oLogger.debug("+++++++++++++++++++++++++++");
			m_oLogger.debug("templateFiles:"+templateFiles);
		}
		if(m_oLogger.isDebugEnabled()){
			m_oLogger.debug("==============================");
			m_oLogger.debug("appendixes:"+appendixes);
		}
		// Each import replaces the report held by this instance; processTemplateName writes mode-4
		// failures into this same object.
		m_importReports = new Reports("");
		ArrayList arSavedTemplateId = new ArrayList(5);
		List templateSaves = new ArrayList(templateFiles.size());
		StringBuilder templateNames = new StringBuilder();
		StringBuilder templateIds = new StringBuilder();
		// Begin import....
		for (int i = 0; i < templateFiles.size(); i++) {
			String templatefile = (String) templateFiles.get(i);
			if (templatefile == null) {
				continue;
			}
			// The name is split at the last dot; for example, "index.shtml" gives name "index" and
			// extension "shtml", while a name without a dot keeps an empty extension.
			String templatename = CMyFile.extractFileName(templatefile);
			String templateext = "";
			if (templatename.indexOf(".") != -1) {
				templateext = templatename.substring(templatename
						.lastIndexOf(".") + 1, templatename.length()); //no dot
				templatename = templatename.substring(0, templatename
						.lastIndexOf(".")); // no ext with dot
			}

			Template template = null;
			try {
				// The entry name is swapped for its extracted file path, which is the file that
				// createTemplateWithFile reads.
				templatefile = (String) files.get(templatefile);
				// A null result means the clash was skipped (mode 2 or 4), so nothing is recorded
				// in this loop; mode 4 has already added its own failure entry.
				template = createTemplateWithFile(_folder, templatefile,
						_nImportMode, templatename);
				
				if (template != null) {
					// 登录用户没有覆盖权限的同名模板不导入
					if ((_oTemplatesWithNoRight!=null) && (_oTemplatesWithNoRight.indexOf(template) > -1)) {
						m_importReports
								.addFailedReport(
										CMyString.format(I18NMessage.get(TemplateImporter.class,"TemplateImporter.label8","导入[{0}]失败!"),
												new Template[] { template }),
										new WCMException(
												1002,
												I18NMessage.get(TemplateImporter.class,"TemplateImporter.label39","没有覆盖该模板的权限")));
					} else {
						//根据xml文件设置模板的相关配置信息
						if (exportInfos != null) {
							// Once a config file exists, every imported template needs an entry in
							// it; a missing entry throws, and the catch below turns that into a
							// failure for this template only while the loop goes on.
							Template tmp = (Template)exportInfos.get(templatename);
							if(tmp==null) throw new WCMException("在源zip文件中的模板配置文件【TemplateTypeInfos.xml】中没有找到模板名称为【"+templatename+"】的配置信息！请确保zip文件中的模板配置文件里包含对应的模板名称配置后重新执行导入！");
							template.setProperty("TempType", tmp.getType());
							// Visual defaults to false when the config entry lacks it, and the
							// output file name is only overridden when the config gives a
							// non-empty one.
							template.setProperty("Visual", tmp.getPropertyAsBoolean("Visual",false));
							if(!CMyString.isEmpty(tmp.getOutputFileName())){
								template.setOutputFileName(tmp.getOutputFileName());
							}
							template.setDesc(CMyString.showEmpty(tmp.getDesc()));
						}						
						
						// TempExt stores the extension without its dot, taken from the archive
						// entry name.
						template.setProperty("TempExt", templateext);
						//convert it with xml content
						PorterUtil.doImports(template, null, m_XmlObjTemplates);
						
						if(m_oLogger.isDebugEnabled()){
							m_oLogger.debug("++++++++++++++++++++++++++++++");
							m_oLogger.debug("template:"+template);
							m_oLogger.debug("++++++++++++++++++++++++++++++");
						}
						//save the template and related appendiexes
						getTemplateMgr().save(template, appendixes, true,
								_nPicMode, false);
						// Only templates that were saved are collected, and these are the ones
						// later passed to the parse manager.
						templateSaves.add(template);
						m_importReports
								.addSucessedReport(CMyString.format(I18NMessage.get(TemplateImporter.class,"TemplateImporter.label7","导入[{0}]成功!"),
										new Template[] { template }));
						arSavedTemplateId.add(new Integer(template.getId()));
						templateNames.append(template.getName()).append(",");
						templateIds.append(template.getId()).append(",");
					}
				}

			} catch (Throwable t) {
				m_importReports.addFailedReport(CMyString.format(I18NMessage.get(TemplateImporter.class,"TemplateImporter.label8","导入[{0}]失败!"),
						new Template[] { template }), t);
			}
		}//end for()
		// 记录导入模板日志
		String tempTemplateName = templateNames.length() > 0 ? templateNames.substring(0, templateNames.length()-1) : "";
		String tempTemplateId = templateIds.length() > 0 ? templateIds.substring(0,templateIds.length()-1) : "";
		// One operation log entry covers the whole batch, and it is written even when nothing was
		// saved.
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "通过Zip导入","导入了模板[" + tempTemplateName + "][模板ID=" + tempTemplateId + "]", _folder.getInfo());
		//提示模板解析管理器，模板已经更新!
		if(templateSaves.size() > 0){
			TemplateParseMgr parseMgr = getTemplateParseMgr();
			for(int i = 0 ;i < templateSaves.size();i++){
				try {//防止单个模板解析失败导致整个导入失败
				    parseMgr.notifyTemplateModified((Template) templateSaves.get(i));
				}catch(Exception e) {
					
				}
			}			
		}
		//更新report返回的信息	
		m_importReports.setTitle(CMyString.format(I18NMessage.get(TemplateImporter.class,"TemplateImporter.label10","成功导入{0}个,导入失败{1}个!"),new int[] {m_importReports.getSucessedReporter().size(),m_importReports.getFailedReporter().size()}));
		// The title set just above counts the success and failure entries, and the extra data
		// carries the saved template ids as Integers.
		m_importReports.setExtraData(arSavedTemplateId);
		// clear
		CMyFile.deleteFile(_sFileName);
		CMyFile.deleteDir(sUnzipPath);
		return m_importReports;
	}

	/**
	 * @param _sFileName
	 * @throws WCMException
	 */
	private void assertZipFile(String _sFileName) throws WCMException {
		//determine the file has the zip extension
		String sExpectedExt = "zip";
		// The comparison ignores case, so "ZIP" and "zip" both pass.
		String sExt = CMyFile.extractFileExt(_sFileName);
		if (!sExpectedExt.equalsIgnoreCase(sExt)) {
			throw new WCMException(10,I18NMessage.get(TemplateImporter.class,"TemplateImporter.label12","不是一个Zip文件,无法完成导入!"));
		}
	}

	/**
	 * @param _sZipFile
	 * @param _sUnzipPath
	 * @throws WCMException
	 */
	private Hashtable unzip(String _sZipFile, String _sUnzipPath)
			throws WCMException {
		// GBK is set for entry names so that archives whose names were written in that encoding
		// decode correctly.
		CMyUnZipFile uzf = new UnZipFile4Template(_sZipFile, _sUnzipPath);
		try {
			uzf.setFileNameEncoding("GBK");
			uzf.doUnZipAnd();
		} catch (CMyException e) {
			// The unzip failure is logged at debug level and rethrown as error 200 with the
			// original cause attached.
			m_oLogger.debug("failed to unzip the file", e);
			throw new WCMException(200,I18NMessage.get(TemplateImporter.class,"TemplateImporter.label13","解压文件失败！"),e);
		}
		return uzf.getAllFileNameIndex();
	}

	/**
	 * 获得文件全名
	 * 
	 * @param _sFileName
	 * @return
	 * @throws WCMException
	 */
	private String getFullName(String _sFileName) throws WCMException {
		String sFullName = _sFileName;
		// For example, "t.zip" that does not exist as given becomes the FilesMan path mapped for
		// type 0 followed by "t.zip".
		if (!CMyFile.fileExists(_sFileName)) {
			FilesMan filesMan = FilesMan.getFilesMan();
			sFullName = filesMan.mapFilePath(_sFileName, 0)
					+ _sFileName;
		}
		return sFullName;
	}

	/**
	 * @param _files
	 * @return
	 * @throws WCMException
	 */
	//target--->正式输出文件名
	//type--->模板类型(页面,列表,搜索....)
	//desc--->备注
	private Map getExportInfo(Hashtable _files) throws WCMException {
		String EXPORT_CONFIG = "TemplateTypeInfos.xml";
		
		// The config entry is removed rather than read, so the caller's table no longer contains
		// it.
		String file = (String) _files.remove(EXPORT_CONFIG);
		if (file == null){
			// A null result tells the caller to skip the per-template config step.
			return null;
		}

		// The parsed objects are kept in a field because the import loop passes them to
		// PorterUtil.doImports.
		m_XmlObjTemplates = m_converter.convertXml(file, null, null);
		//保存到一个Map里面
		//key--->模板名称 ; value--->模板对象!
		XmlObject[] templates = m_XmlObjTemplates;
		Map infos = new HashMap(templates.length);
		for (int i = 0; i < templates.length; i++) {
			Template template = (Template)(templates[i].getCurrentObj());
			// Entries are keyed by template name, so a name repeated in the XML keeps only its
			// last entry.
			infos.put(template.getName(),template);
		}
		return infos;
	}

	/**
	 * import template from HTML file!
	 * 
	 * @param _folder
	 *            target folder!
	 * @param _sFileName
	 *            file path!
	 * @param _nImportMode
	 *            if the template name exists how to deal with it; overwrite the
	 *            old version,import as new file or do nothing.
	 * @param _sSrcName
	 *            source file name!
	 * @return the import reports!
	 */
	public Reports importFromHTML(IPublishFolder _folder, String _sFileName,
			int _nImportMode, String _sSrcName) throws WCMException {

		//检查数据是否合法
		assertNotNullParam(_folder, I18NMessage.get(TemplateImporter.class,"TemplateImporter.label14","无效的站点/频道对象,无法完成模板导入!"));
		assertNotNullParam(_sFileName, I18NMessage.get(TemplateImporter.class,"TemplateImporter.label15","没有指定要导入的模板文件,无法导入!"));
		assertNotNullParam(_sSrcName, I18NMessage.get(TemplateImporter.class,"TemplateImporter.label16","无效的模板文件名!"));
		// Only the stored file's extension is checked against the supported template extensions.
		assertUnSuppportTemplateExt(_sFileName);

		String msgTitle = I18NMessage.get(TemplateImporter.class,"TemplateImporter.label17","导入模板 [") + _sSrcName + "] ";
		m_importReports = new Reports(msgTitle);

		try {
			// The source name must contain a dot; without one, substring throws and the catch
			// records a failed import.
			String sSrcName = _sSrcName.substring(0, _sSrcName.lastIndexOf("."));
			String sFullFileName = getFullName(_sFileName);
			Template template = createTemplateWithFile(_folder, sFullFileName,
					_nImportMode, sSrcName);
			// A null template means the clash was skipped, so the report is returned with no
			// success entry.
			if (template == null) {
				return m_importReports;
			}
			// The extension comes from the stored file name, not from the source name.
			int nLastDotPos = _sFileName.lastIndexOf(".");
			template.setProperty("TempExt", _sFileName
					.substring(nLastDotPos + 1));
			// Unlike the zip import, no appendixes are saved here.
			getTemplateMgr().save(template, "", true, 2);
			m_importReports.addSucessedReport(I18NMessage.get(TemplateImporter.class,"TemplateImporter.label18","导入成功!"));
			ArrayList arSavedTemplateId = new ArrayList();
			arSavedTemplateId.add(new Integer(template.getId()));
			m_importReports.setExtraData(arSavedTemplateId);
			SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "通过HTML导入","导入了模板[" + template.getName() + "][模板ID=" + template.getId() + "]", _folder.getInfo());
		} catch (Throwable t) {
			m_oLogger.debug("failed to import template from html file:", t);
			m_importReports.addFailedReport(
					I18NMessage.get(TemplateImporter.class,"TemplateImporter.label19","导入失败!"), t);
		}

		return m_importReports;

	}

	/**
	 * Gets the TemplateMgr object!
	 */
	private TemplateMgr getTemplateMgr() {

		// The manager is fetched from DreamFactory on each call rather than cached.
		TemplateMgr templateMgr = (TemplateMgr) DreamFactory
				.createObjectById("TemplateMgr");
		return templateMgr;
	}

	/**
	 * Gets the TemplateParseMgr object!
	 */
	private TemplateParseMgr getTemplateParseMgr() {

		TemplateParseMgr templateParseMgr = (TemplateParseMgr) DreamFactory
				.createObjectById("TemplateParseMgr");
		return templateParseMgr;
	}

	/**
	 * Asserts the file has a supported template extension!
	 * 
	 * @param _sFileName
	 *            file name!
	 */
	private void assertUnSuppportTemplateExt(String _sFileName)
			throws WCMException {
		String sExt = CMyFile.extractFileExt(_sFileName);
		if (!isSupportedTemplateExt(sExt)) {
			throw new WCMException(10,I18NMessage.get(TemplateImporter.class,"TemplateImporter.label20","在支持的模板文件")
					+ _sFileName);
		}
	}

	/**
	 * create a new template with the selected files.
	 */
	private Template createTemplateWithFile(IPublishFolder _folder,
			String _sFileName, int _nImportMode, String _sRealName)
			throws WCMException {
		// The content is read before the clash lookup; a file that does not exist yields empty
		// text.
		String sContent = getFileContent(_sFileName);
		IPublishFolder root = _folder.getRoot();
		// Clashes are looked up by name under the folder's root, not only in the target folder.
		Template template = getTemplateCacheMgr().lookupByName(root,
				_sRealName);
		if(template!=null){
			IPublishFolder host = template.getFolder();
			// A clashing template with no folder is deleted, and the import then proceeds as if
			// there were no clash.
			if(host==null){
				template.delete(ContextHelper.getLoginUser());
				template = null;
			} else if(host.isDeleted()){
				throw new WCMException(I18NMessage.get(TemplateImporter.class,"TemplateImporter.label21","同名模板[TempName=") + _sRealName + I18NMessage.get(TemplateImporter.class,"TemplateImporter.label22","]所属栏目[") + host + I18NMessage.get(TemplateImporter.class,"TemplateImporter.label23","]被删除到回收站中，此模板不能被导入！"));
			}
		}
		if (template != null) {

			String sNewName = processTemplateName(_sRealName, _folder,
					_nImportMode);

			//如果跳过,值为null!
			if (sNewName == null) {
				return null;
			}
			// An unchanged name only comes back from mode 1, so the existing template is
			// overwritten; mode 3 returns a fresh name, which creates a new template.
			if (sNewName.equals(template.getName())) {
				// overwrite the template!
				template = updateTemplate(template, sContent);
			} else {
				// as a new template
				template = createTemplate(_folder, sNewName, sContent, root);
			}
		} else {
			// With no clash, the template is created under its original name.
			template = createTemplate(_folder, _sRealName, sContent, root);
		}
		return template;
	}

	private TemplateCacheMgr getTemplateCacheMgr() {
		return (TemplateCacheMgr) DreamFactory
				.createObjectById("TemplateCacheMgr");
	}

	/**
	 * 覆盖模板
	 * 
	 * @param _template
	 *            the template
	 * @param _sNewContent
	 *            new text
	 * @return the template
	 * @throws WCMException
	 */
	private Template updateTemplate(Template _template, String _sNewContent)
			throws WCMException {

		// 判断当前用户对模版是否有修改权限
		_template.canEdit(ContextHelper.getLoginUser());

		// The permission check runs first; the text is then replaced on the existing object, and
		// the caller saves it.
		_template.setText(_sNewContent);
		return _template;
	}

	/**
	 * @param _folder
	 * @param _sRealName
	 * @param _sContent
	 * @param _root
	 */
	private Template createTemplate(IPublishFolder _folder, String _sRealName,
			String _sContent, IPublishFolder _root) throws WCMException {
		Template newTemp = Template.createNewInstance();
		newTemp.setText(_sContent);
		newTemp.setFolder(_folder, _root);
		newTemp.setName(_sRealName);
		// The template type is guessed from the name, and the zip import may later replace it with
		// the config file's type.
		newTemp.setType(Template.guessTypeByName(_sRealName));
		return newTemp;
	}

	/**
	 * 读取模板文件内容
	 */
	private String getFileContent(String _sFileName) throws WCMException {
		String sContent = "";
		if (CMyFile.fileExists(_sFileName)) {
			try {
				// The charset is detected per file, so templates in different encodings are read
				// as text correctly.
				String encoding = CharsetDetector.detect(_sFileName);
				sContent = CMyFile.readFile(_sFileName, encoding);
			} catch (CMyException ex) {
				// The read failure is rethrown with the same error number, message and root cause.
				throw new WCMException(ex.getErrNo(), ex.getMyMessage(), ex
						.getRootCause());
			}
		}
		return sContent;
	}

	/**
	 * 如果存在同名的模板
	 * @param _sRealName 源模板名称
	 * @param _folder 目标文件夹
	 * @param _nImportMode 同名策略
	 * @return
	 * @throws WCMException
	 */
	private String processTemplateName(String _sRealName,
			IPublishFolder _folder, int _nImportMode) throws WCMException {
		// Valid modes are 1 (overwrite), 2 (skip), 3 (rename) and 4 (reject duplicates).
		switch (_nImportMode) {

		// 覆盖
		case 1:
			return _sRealName;

			// 跳过
		case 2:
			return null;

			// 重命名
		case 3:
			return getNewName(_sRealName, _folder.getRoot());

			// 不允许重复
		case 4: {
			String sFolder = null;
			// 获取当前文件夹是站点还是栏目
			if (_folder.getType() == 103) {
				sFolder = I18NMessage.get(TemplateImporter.class,"TemplateImporter.label37","站点");
			} else if (_folder.getType() == 101) {
				sFolder = I18NMessage.get(TemplateImporter.class,"TemplateImporter.label38","栏目");
			}
			WCMException e = new WCMException(CMyString.format(I18NMessage.get(TemplateImporter.class,"TemplateImporter.label24","在{0}["), new String[] { sFolder })
					+ _folder.getInfo()
					+ I18NMessage.get(TemplateImporter.class,"TemplateImporter.label25","]中已存在名称为[")
					+ _sRealName
					+ I18NMessage.get(TemplateImporter.class,"TemplateImporter.label26","]的模板!"));
			// Mode 4 records its failure in the current report and returns null, so the report
			// must already be created by the calling import method.
			m_importReports.addFailedReport(
					I18NMessage.get(TemplateImporter.class,"TemplateImporter.label27","模板[")
					+ _sRealName + I18NMessage.get(TemplateImporter.class,"TemplateImporter.label28","]已存在!"), e);
			return null;
		}

		default:
			// Any other mode throws, and the zip loop records that as a failure for that template.
			throw new WCMException(10,I18NMessage.get(TemplateImporter.class,"TemplateImporter.label29","无效的同名处理模式[")
					+ _nImportMode + I18NMessage.get(TemplateImporter.class,"TemplateImporter.label30","],有效值为(1,2,3,4)!"));
		}
	}
	
	/**
	 * the new name for the template up!
	 */
	private String getNewName(String _sRealName, IPublishFolder _root)
			throws WCMException {
		String sTempName = _sRealName;
		int k = 1;

		TemplateCacheMgr manager = getTemplateCacheMgr();
		// Suffixes are tried in order; for example, if "index" and "index_1" both exist, the
		// result is "index_2".
		while (manager.lookupByName(_root, sTempName) != null) {
			sTempName = _sRealName + "_" + k;
			k++;
		}

		return sTempName;
	}

	/**
	 * 返回是否支持的模版类型!
	 */
	private boolean isSupportedTemplateExt(String _sExt) throws WCMException {
		m_oLogger.debug(I18NMessage.get(TemplateImporter.class,"TemplateImporter.label31","开始识别模板后缀"));
		String[] sTempExts = PublishServerConfigMapper
				.getTemplateSupportedExts();
		// An absent or empty configured list means no extension is treated as a template.
		if (sTempExts == null || sTempExts.length == 0) {
			return false;
		}
		for (int i = 0; i < sTempExts.length; i++) {
			// Extensions are compared ignoring case, so "HTML" matches a configured "html".
			if (_sExt.equalsIgnoreCase(sTempExts[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否支持相关的模板附件类型!
	 */
	private boolean isSupportedAppendixExt(String _sExt) throws WCMException {
		m_oLogger.debug(I18NMessage.get(TemplateImporter.class,"TemplateImporter.label32","开始识别模板附件后缀"));
		String[] sTempApdExts = PublishServerConfigMapper
				.getTemplateSupportedApdExts();
		// An absent or empty configured list means no file is treated as an appendix.
		if (sTempApdExts == null || sTempApdExts.length == 0) {
			return false;
		}
		for (int i = 0; i < sTempApdExts.length; i++) {
			if (_sExt.equalsIgnoreCase(sTempApdExts[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断指定的模板文件是否被选中,未指定选中列表时视为全部选中
	 * @param _sTempFile
	 * @param _sSelectedFiles
	 * @return
	 */
	private boolean isTempFileSelected(String _sTempFile,
			String[] _sSelectedFiles) {
		// A null or empty selection means every file counts as selected.
		if (_sSelectedFiles == null || _sSelectedFiles.length == 0){
			return true;
		}
		for (int i = 0; i < _sSelectedFiles.length; i++) {
			// Names are matched exactly and case-sensitively.
			if (_sTempFile.equals(_sSelectedFiles[i])) {
				return true;
			}
		}
		return false;
	}

	private void assertNotNullParam(Object _param, String _desc)
			throws WCMException {
		if (_param == null) {
			throw new WCMException(10,
					_desc);
		}
	}
	
	public static final String[] getSupportedTemplateFileExt() 
		throws WCMException
	{
		// A null configured list is returned as an empty array, so callers never get null.
		String[] exts = PublishServerConfigMapper.getTemplateSupportedExts();
		if(exts != null){
			return exts;
		}
		return new String[0];
	}
}
