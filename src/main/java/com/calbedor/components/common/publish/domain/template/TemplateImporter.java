/*
 * Imports page templates into a site or channel, either from an uploaded zip archive or from a
 * single template file, and lists the template names inside a zip. The zip path unpacks the
 * archive and sorts entries into template files, which the caller's selection filters, and
 * appendix files. It reads an optional TemplateTypeInfos.xml descriptor, then creates or updates
 * each template and saves it with the appendix map. Name clashes with templates under the folder's
 * root are resolved by roleMask. Each import overwrites the instance fields m_importReports and
 * m_XmlObjTemplates, so calls on one instance must not overlap.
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
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TemplateImporter {
	/**
	 * Shared by every instance; the static block maps three XML tag names so converted descriptor
	 * entries come back as Template, WidgetInstance and WidgetInstParameter objects.
	 */
	private static final Logger m_oLogger = Logger.getLogger(TemplateImporter.class.getName());
	/**
	 * Report of the import in progress; recreated at the start of each import and also written by
	 * processTemplateName when roleMask is 4.
	 */
	private Reports m_importReports;
	private static XmlToObjConverter m_converter = new XmlToObjConverter(2);

	static {
        m_converter.registPersistentObj("WCMTEMPLATE", Template.class);
        m_converter.registPersistentObj("XWCMWIDGETINSTANCE", WidgetInstance.class);
        m_converter.registPersistentObj("XWCMWIDGETINSTPARAMETER", WidgetInstParameter.class);

    }
	/**
	 * Objects parsed from TemplateTypeInfos.xml by getExportInfo, handed to PorterUtil.doImports
	 * for every template of the same import.
	 */
	private XmlObject[] m_XmlObjTemplates;

	/**
	 * 从zip压缩文件中获得所有模板的名称
	 * @param zipFileName
	 *            String
	 * @throws WCMException
	 * @return String[]
	 */
	public String[] extractTemplateNamesFromZip(String zipFileName)
			throws WCMException {
		// Only the text after the last dot is checked, case-insensitively after upper-casing, so
		// "a.tar.zip" passes while "a.zip.bak" or a name with no dot fails with code 10.
		if (zipFileName.indexOf(".") < 0)
			throw new WCMException(
					10,
					I18NMessage
							.get(
									TemplateImporter.class,
									"TemplateImporter.label1",
									"不是zip文件，无法得到模板名称！"));
		// not zip
		String ext = zipFileName.substring(zipFileName.lastIndexOf(".") + 1)
				.toUpperCase();
		if (!ext.equals("ZIP"))
			throw new WCMException(
					10,
					I18NMessage
							.get(
									TemplateImporter.class,
									"TemplateImporter.label1",
									"不是zip文件，无法得到模板名称！"));
		String fullZipFileName = getFullName(zipFileName);
		String filePath = CMyFile.extractFilePath(fullZipFileName);
		// Unpacks into a new folder beside the archive, named unziptemplate plus the current time
		// in milliseconds, which is removed again before returning.
		filePath = filePath + "unziptemplate" + System.currentTimeMillis();
		CMyUnzip zip = new CMyUnzip();
		try {
			zip.setZipFile(fullZipFileName);
			zip.unzip(filePath, true);
		} catch (Exception ex) {
			throw new WCMException(
					54,
					I18NMessage
							.get(
									TemplateImporter.class,
									"TemplateImporter.label2",
									"无法正确解压缩文件！"));
		}
		List templateNames = new ArrayList();
		Enumeration items = null;
		try {
			// The entries are read from the same CMyUnzip object after unzip, so this must come
			// after the unzip call succeeded.
			items = zip.getItems();
		} catch (Exception ex) {
			throw new WCMException(
					54,
					I18NMessage
							.get(
									TemplateImporter.class,
									"TemplateImporter.label3",
									"无法正确读取解压缩后的文件！"));
		}
		while (items.hasMoreElements()) {
			ZipEntry item = (ZipEntry) items.nextElement();
			if (item == null)
				continue;
			String itemName = item.getName();
			// 统一路径分割符
			if (File.separator != "/")
				itemName = CMyString
						.replaceStr(itemName, "/", File.separator);
			String fName = filePath + itemName;

			String itemExt = CMyFile.extractFileExt(fName);
			String itemFileName = CMyFile.extractFileName(fName);
			// Only extensions in the configured template list count, and the last extension is cut
			// off, e.g. "news/index.htm" yields "index"; equal file names in different folders are
			// listed twice.
			if (isSupportedTemplateExt(itemExt))
				templateNames.add(itemFileName.substring(0, itemFileName
						.lastIndexOf(".")));
		}
		CMyFile.deleteDir(filePath);
		String[] names = new String[templateNames.size()];
		for (int j = 0; j < templateNames.size(); j++)
			names[j] = (String) templateNames.get(j);
		return names;
	}

	/**
	 * 从压缩文件中导入模板
	 * @param parentFlowObject
	 *            IPublishFolder
	 * @param templateItemInTape
	 *            String
	 * @param roleMask
	 *            int
	 * @param tempSaveType
	 *            int
	 * @throws WCMException
	 * @return Reports
	 */
	public Reports importFromZip(IPublishFolder parentFlowObject,
			String templateItemInTape, int roleMask, int tempSaveType,
			String[] formNamesForImport) throws WCMException {
		// Passes null for the overwrite list, so no template is refused on that ground.
		return this.importFromZipFile(parentFlowObject, templateItemInTape,
				roleMask, tempSaveType, formNamesForImport, null);
	}


	/**
	 * 从压缩文件中导入模板，需要判断客户端是否有权限覆盖模板
	 * @param parentFlowObject
	 *            IPublishFolder
	 * @param templateItemInTape
	 *            String
	 * @param roleMask
	 *            int
	 * @param tempSaveType
	 *            int
	 * @throws WCMException
	 * @return Reports
	 */
	public Reports importFromZip(IPublishFolder parentFlowObject,
			String templateItemInTape, int roleMask, int tempSaveType,
			String[] formNamesForImport,
			Templates clientCanRewTemplates) throws WCMException {
		return this.importFromZipFile(parentFlowObject, templateItemInTape,
				roleMask, tempSaveType, formNamesForImport, clientCanRewTemplates );
	}

	/**
	 * Shared body of both importFromZip overloads; validates the inputs, unpacks, classifies
	 * files, imports each selected template, notifies the parser, then deletes the archive and the
	 * unpack folder.
	 */
	private Reports importFromZipFile(IPublishFolder parentFlowObject,
			String templateItemInTape, int roleMask, int tempSaveType,
			String[] formNamesForImport, Templates clientCanRewTemplates) throws WCMException {

		assertNotNullParam(
				parentFlowObject,
				I18NMessage
						.get(
								TemplateImporter.class,
								"TemplateImporter.label4",
								"无效的站点/频道对象,无法完成模板的导入!"));
		assertNotNullParam(
				templateItemInTape,
				I18NMessage
						.get(
								TemplateImporter.class,
								"TemplateImporter.label5",
								"没有指定导入的源zip文件,无法完成模板导入!"));
		// not zip
		assertZipFile(templateItemInTape);

		String fullZipFileName = getFullName(templateItemInTape);
		// Unpack folder sits next to the archive and is named "unzip" plus the archive's file
		// name, e.g. "/up/t.zip" unpacks into "/up/unzipt.zip/".
		String unzipPath = CMyFile.extractFilePath(fullZipFileName)
				+ "unzip"
				+ CMyFile.extractFileName(templateItemInTape)
				+ File.separator;
		Hashtable nameIndex = null;
		HashMap allFilesNeedsSave = new HashMap();
		List templateFilesExceptAppendixs = new ArrayList();
		// nameIndex maps each entry name to the value used later as the extracted file's path.
		nameIndex = unzip(fullZipFileName, unzipPath);

		// Must run before the loop: getExportInfo removes the descriptor entry from nameIndex, so
		// it is neither imported as a template nor stored as an appendix.
		Map indexTemplatesInfo = getExportInfo(nameIndex);

		Set nameSet = nameIndex.keySet();
		for (Iterator it = nameSet.iterator(); it.hasNext();)// 循环解压后的所有文件
		{
			String name = (String) it.next();
			// Thumbs.db entries are skipped whatever the selection.
			if ("Thumbs.db".equals(CMyFile.extractFileName(name, null)) )
			{
				continue;
			}

			String ext = CMyFile.extractFileExt(name);
			// 判断文件的后缀名
			if (isSupportedTemplateExt(ext)) {
				String tempFileName = CMyFile.extractFileName(name);
				// A template file is kept when the selection names it with or without its last
				// extension, e.g. "index.htm" or "index"; a null or empty selection keeps every
				// template file.
				if (isTempFileSelected(tempFileName, formNamesForImport)
						|| isTempFileSelected(tempFileName.substring(0, tempFileName.lastIndexOf(".")), formNamesForImport))
					templateFilesExceptAppendixs.add(name);
			}
			else if (isSupportedAppendixExt(ext))// 处理各类附件，放到Map里面
			{
				// Appendixes ignore the selection and are keyed by lower-cased file name, so
				// same-named files from different folders overwrite each other and only the last
				// one is saved.
				allFilesNeedsSave.put(CMyFile.extractFileName(name)
						.toLowerCase(), nameIndex.get(name));
			}else

			if(isTempFileSelected(CMyFile.extractFileName(name), formNamesForImport))
			{
				templateFilesExceptAppendixs.add(name);
			}
			else
				m_oLogger.warn("unsupport file for template["+CMyFile.extractFileName(name)+"]!");
		}
		// Created before the loop because processTemplateName adds conflict failures to this same
		// report.
		m_importReports = new Reports("");
		ArrayList importedIds = new ArrayList(5);
		List importedTemplateList = new ArrayList(templateFilesExceptAppendixs.size());
		for (int i = 0; i < templateFilesExceptAppendixs.size(); i++) {
			String templateItem = (String) templateFilesExceptAppendixs.get(i);
			if (templateItem != null) {
				String templateName = CMyFile.extractFileName(templateItem);
				String ext = "";
				// Extension and base name split at the last dot; a name without a dot keeps its
				// full text and an empty extension.
				if (templateName.indexOf(".") != -1) {
					ext = templateName.substring(templateName.lastIndexOf(".") + 1,templateName.length());
					templateName = templateName.substring(0,templateName.lastIndexOf("."));
				}
				Template template = null;

				try {
					//1、创建(如果不存在则创建) 2、更新模板
					template = this.createTemplateWithFile(parentFlowObject,
							(String) nameIndex.get(templateItem), roleMask,
							templateName);
					if (template!=null) {

						// A template contained in clientCanRewTemplates is reported as failed with
						// code 1002 and is not saved.
						if( clientCanRewTemplates!=null && clientCanRewTemplates.indexOf(template) > -1)
						{
							m_importReports
							.addFailedReport(
									CMyString
									.format(
											I18NMessage
											.get(
													TemplateImporter.class,
													"TemplateImporter.label8",
													"导入[{0}]失败!"),
													new Template[] { template }),
													new WCMException(
															1002,
															I18NMessage
															.get(
																	TemplateImporter.class,
																	"TemplateImporter.label39",
																	"没有覆盖该模板的权限")));
							continue;
						}

						// When a descriptor exists, every imported template needs an entry under
						// its base name; the exception below is caught for this template only,
						// recorded as a failure, and the loop goes on.
						if (indexTemplatesInfo!=null)
						{
							Template indexTemplate = (Template)indexTemplatesInfo.get(templateName);
							if (indexTemplate==null)
							{
								throw new WCMException("在源zip文件中的模板配置文件【"  //$NON-NLS-1$
										+"TemplateTypeInfos.xml"  //$NON-NLS-1$
										+"】中没有找到模板名称为【"  //$NON-NLS-1$
										+templateName
										+"】的配置信息！请确保zip文件中的模板配置文件里包含对应的模板名称配置后重新执行导入！"); //$NON-NLS-1$
							}
							template.setProperty("TempType", indexTemplate.getType());
							//默认设置下模板的visual属性
							template.setProperty("Visual", indexTemplate.getPropertyAsBoolean("Visual", false));
							//配置中指定了输出文件名时才设置
							if (!CMyString.isEmpty(indexTemplate.getOutputFileName()))
							{
								template.setOutputFileName(indexTemplate.getOutputFileName());
							}
							template.setDesc(CMyString.showEmpty( indexTemplate.getDesc()));
						}
						//给模板设置扩展名称
						template.setProperty("TempExt", ext); //$NON-NLS-1$
						PorterUtil.doImports(template, null, m_XmlObjTemplates);
						// The appendix map goes with every template, so each save receives all
						// appendixes of the archive; tempSaveType is forwarded unchanged.
						this.getTemplateMgr().save(template, allFilesNeedsSave,true, tempSaveType,false);
						importedTemplateList.add(template);

						m_importReports
								.addSucessedReport(CMyString
										.format(
												I18NMessage
														.get(
																TemplateImporter.class,
																"TemplateImporter.label7",
																"导入[{0}]成功!"),
												new Template[] { template }));
						// Ids are collected only after a successful save and end up as the
						// report's extra data.
						importedIds.add(new Integer(template.getId()));
					}
				} catch (Throwable ex) {
					m_importReports
							.addFailedReport(CMyString
									.format(
											I18NMessage
													.get(
															TemplateImporter.class,
															"TemplateImporter.label8",
															"导入[{0}]失败!"),
											new Template[] { template }), ex);
				}
			}
		}
		// Parser notification runs only after all saves, and its errors are swallowed so they
		// never change the report counts.
		if (importedTemplateList.size()>0)
		{
			TemplateParseMgr parseMgr = this.getTemplateParseMgr();
			for (int i = 0; i < importedTemplateList.size(); i++) {
				Template template = (Template) importedTemplateList.get(i);
				try
				{
					parseMgr.notifyTemplateModified(template);
				}
				catch(Exception ex)
				{

				}
			}
		}

		// Title counts successes and failures, which include permission refusals and roleMask 4
		// conflicts added during the loop.
		m_importReports
				.setTitle(CMyString
						.format(
								I18NMessage
										.get(
												TemplateImporter.class,
												"TemplateImporter.label10",
												"成功导入{0}个,导入失败{1}个!"),
								new int[] {
										m_importReports.getSucessedReporter()
												.size(),
										m_importReports.getFailedReporter()
												.size() }));
		m_importReports.setExtraData(importedIds);
		// Both the uploaded archive and the unpack folder are removed once the report is complete.
		CMyFile.deleteFile(templateItemInTape);
		CMyFile.deleteDir(unzipPath);
		return m_importReports;
	}

	private void assertZipFile(String templateZipFile) throws WCMException {
		if (!"zip".equalsIgnoreCase(CMyFile.extractFileExt(templateZipFile)))
			throw new WCMException(
					10,
					I18NMessage
							.get(
									TemplateImporter.class,
									"TemplateImporter.label12",
									"不是一个Zip文件,无法完成导入!"));
	}

	private Hashtable unzip(String fullZipFileName,String unzipPath) throws WCMException
	{
		// Entry names are decoded as GBK; an unpack failure is logged and rethrown as code 200
		// with the cause attached.
		CMyUnZipFile unZip = new UnZipFile4Template(fullZipFileName, unzipPath);
		try {
			unZip.setFileNameEncoding("GBK");
			unZip.doUnZipAnd();
		} catch (CMyException e) {
			m_oLogger.debug("failed to unzip the file",e); //$NON-NLS-1$
			throw new WCMException(
					200,I18NMessage
							.get(
									TemplateImporter.class,
									"TemplateImporter.label13",
									"解压文件失败！"),e);
		}
		Hashtable nameIndex =  unZip.getAllFileNameIndex();
		return nameIndex;
	}
	private String getFullName(String zipFileName) throws WCMException {
		String fullZipFileName = zipFileName;
		// A path that does not exist as given is treated as relative and prefixed with the root
		// FilesMan maps it to with type 0.
		if (!CMyFile.fileExists(zipFileName)) {
			FilesMan fm;
			fm = FilesMan.getFilesMan();
			String processRoot = fm.mapFilePath(zipFileName,
					0);
			fullZipFileName = processRoot + zipFileName;
		}
		return fullZipFileName;
	}

	private Map getExportInfo(Hashtable nameIndex) throws WCMException
	{
		// remove both fetches and deletes the descriptor entry; without a descriptor null is
		// returned and templates keep only what createTemplate set.
		String templateForMgrData = (String)nameIndex.remove("TemplateTypeInfos.xml"); //$NON-NLS-1$
		if (templateForMgrData==null)
		{
			return null;
		}
		this.m_XmlObjTemplates = m_converter.convertXml(templateForMgrData, null, null);
		XmlObject[] xmlObjs = m_XmlObjTemplates;
		Map indexTemplatesInfo = new HashMap(xmlObjs.length);
		for (int i=0;i<xmlObjs.length;i++)
		{
			Template template = (Template)xmlObjs[i].getCurrentObj();
			// Keyed by template name; if two descriptor entries share a name the later one wins.
			indexTemplatesInfo.put(template.getName(), template);
		}
		return indexTemplatesInfo;
	}
	/**
	 * 导入html文件形式的模板
	 * @param parentPublishFolderObj
	 *            IPublishFolder
	 * @param sourceTemplate
	 *            String
	 * @param roleMask
	 *            int
	 * @param templateNameForImport
	 *            String
	 * @throws WCMException
	 * @return Reports
	 */
	public Reports importFromHTML(IPublishFolder parentPublishFolderObj,
			String sourceTemplate, int roleMask, String templateNameForImport)
			throws WCMException {
		assertNotNullParam(
				parentPublishFolderObj,
				I18NMessage
						.get(
								TemplateImporter.class,
								"TemplateImporter.label14",
								"无效的站点/频道对象,无法完成模板导入!"));
		assertNotNullParam(
				sourceTemplate,
				I18NMessage
						.get(
								TemplateImporter.class,
								"TemplateImporter.label15",
								"没有指定要导入的模板文件,无法导入!"));
		assertNotNullParam(
				templateNameForImport,
				I18NMessage
						.get(
								TemplateImporter.class,
								"TemplateImporter.label16",
								"无效的模板文件名!"));
		// The source file's extension must be in the configured template list, otherwise code 10
		// is thrown before any report exists.
		assertUnSuppportTemplateExt(sourceTemplate);
		String importResultComment = I18NMessage
				.get(
						TemplateImporter.class,
						"TemplateImporter.label17", "导入模板 [") + templateNameForImport + "] ";
		m_importReports = new Reports(importResultComment);
		try {
			// The import name must contain a dot; otherwise substring throws, which the catch
			// below records as a failed import.
			String templateName = templateNameForImport.substring(0,
					templateNameForImport.lastIndexOf("."));
			Template template = createTemplateWithFile(parentPublishFolderObj,
					getFullName(sourceTemplate), roleMask, templateName);
			// A skipped file (ignore mode, or the conflict already reported in mode 4) returns the
			// report without a success entry.
			if (template==null)
			{
				return m_importReports;
			}
			//给模板设置扩展名称
			template.setProperty("TempExt", //$NON-NLS-1$
					sourceTemplate.substring(sourceTemplate.lastIndexOf(".") + 1));  //$NON-NLS-1$
			// Saved without appendixes, using save mode 2.
			this.getTemplateMgr().save(template, "",true, 2);			 //$NON-NLS-1$
			m_importReports
					.addSucessedReport(I18NMessage
							.get(
									TemplateImporter.class,
									"TemplateImporter.label18",
									"导入成功!"));
			ArrayList importedIds =new ArrayList();
			importedIds.add(new Integer(template.getId()));
			m_importReports.setExtraData(importedIds);
		} catch (Throwable ex) {
			m_oLogger.debug("failed to import template from html file:",ex);
			m_importReports
					.addFailedReport(I18NMessage
							.get(
									TemplateImporter.class,
									"TemplateImporter.label19",
									"导入失败!"), ex);

		}
		return m_importReports;
	}

	/**
	 * Looked up through DreamFactory on every call rather than cached.
	 */
	private TemplateMgr getTemplateMgr() {
		return (TemplateMgr) DreamFactory
				.createObjectById("TemplateMgr");
	}

	private TemplateParseMgr getTemplateParseMgr() {
		return (TemplateParseMgr) DreamFactory.createObjectById("TemplateParseMgr");
	}

	private void assertUnSuppportTemplateExt(String sourceTemplate)
			throws WCMException {
		// Compared case-insensitively against the configured template extensions.
		if (!isSupportedTemplateExt(CMyFile.extractFileExt(sourceTemplate))) {
			throw new WCMException(
					10,
					I18NMessage
							.get(
									TemplateImporter.class,
									"TemplateImporter.label20",
									"在支持的模板文件") + sourceTemplate); //$NON-NLS-1$
		}
	}

	private Template createTemplateWithFile(IPublishFolder parentFloder,
			String templateFileName, int roleMask, String templateTempName)
			throws WCMException {
		Template template = null;
		// A missing file yields empty content rather than an error.
		String templateContent = getFileContent(templateFileName);

		// Existing templates are looked up under the root folder, not the given folder, so a
		// same-named template anywhere under that root counts as a clash.
		IPublishFolder pFlowObj = parentFloder
				.getRoot();
		template = getTemplateCacheMgr().lookupByName(
				pFlowObj, templateTempName);

		// 如果同名模板所属栏目已被删除到回收站中，则不能导入
		if (template != null) {
			IPublishFolder folder = template
					.getFolder();
			// A clashing template without a folder is deleted as the login user and the file is
			// then created as a new template.
			if (folder == null) {
				// 如果为空的话，则删除模板
				template.delete(ContextHelper.getLoginUser());
				template = null;
			} else {
				if (folder.isDeleted()) {
					throw new WCMException(
							I18NMessage
									.get(
											TemplateImporter.class,
											"TemplateImporter.label21",
											"同名模板[TempName=")
									+ templateTempName
									+ I18NMessage
											.get(
													TemplateImporter.class,
													"TemplateImporter.label22",
													"]所属栏目[") + folder
									+ I18NMessage
											.get(
													TemplateImporter.class,
													"TemplateImporter.label23",
													"]被删除到回收站中，此模板不能被导入！")
									);
				}
			}
		}
		if (template != null) {
			// Only reached on a real clash; null means skip, the same name means overwrite in
			// place, any other name means create under that new name.
			templateTempName = processTemplateName(templateTempName,
					parentFloder, roleMask);
			if (templateTempName == null)
				return null;

			if (templateTempName.equals(template.getName())) {
				template = updateTemplate(template, templateContent);
			} else {
				template = createTemplate(parentFloder, templateTempName,
						templateContent, pFlowObj);
			}
		} else {
			template = createTemplate(parentFloder, templateTempName,
					templateContent, pFlowObj);
		}
		return template;
	}

	private TemplateCacheMgr getTemplateCacheMgr() {
		return (TemplateCacheMgr) DreamFactory
				.createObjectById("TemplateCacheMgr");
	}

	private Template updateTemplate(Template template, String content)
			throws WCMException {
		// canEdit is called for the login user before the existing template's text is replaced.
		template.canEdit(ContextHelper.getLoginUser());
		template.setText(content);
		return template;
	}

	private Template createTemplate(IPublishFolder parentFloder,
			String templateName, String templateContent,
			IPublishFolder pFlowObj) throws WCMException {
		Template template;
		template = Template.createNewInstance();
		template.setText(templateContent);
		template.setFolder(parentFloder, pFlowObj);
		template.setName(templateName);
		// The type is guessed from the name; zip imports may later replace it from the descriptor.
		template.setType(Template.guessTypeByName(templateName));
		return template;
	}

	private String getFileContent(String sourceTemplate) throws WCMException {
		String templateContent = "";
		if (CMyFile.fileExists(sourceTemplate)) {
			try {
				// The charset is detected per file before reading, so files of mixed encodings can
				// share one archive.
				String charSet = CharsetDetector.detect(sourceTemplate);
				templateContent = CMyFile.readFile(sourceTemplate,charSet);
			} catch (CMyException ex) {
				throw new WCMException(ex.getErrNo(), ex.getMyMessage(), ex.getRootCause());
			}
		}
		return templateContent;
	}

	private String processTemplateName(String templateName,
			IPublishFolder parentFolder, int roleMask) throws WCMException {
		String newName = null;
		// Clash modes: 1 keeps the name (overwrite), 2 skips, 3 picks a free name, 4 records a
		// failure in the current report and skips; any other value throws code 10.
		switch (roleMask) {
		case 1:
			// cover
			newName = templateName;
			break;
		case 2:
			// ignore
			newName = null;
			break;
		case 3:
			// auto rename
			newName = getNewName(templateName, parentFolder
					.getRoot());
			break;
		case 4:
			// parentType stays null when the folder is neither a site nor a channel.
			String parentType = null;
			if (parentFolder.getType() == WebSite.OBJ_TYPE)
				parentType = I18NMessage
						.get(
								TemplateImporter.class,
								"TemplateImporter.label37",
								"站点");
			else if (parentFolder.getType() == Channel.OBJ_TYPE)
				parentType = I18NMessage
						.get(
								TemplateImporter.class,
								"TemplateImporter.label38",
								"栏目");
			WCMException wcmException = new WCMException(
					CMyString
							.format(
									I18NMessage
											.get(
													TemplateImporter.class,
													"TemplateImporter.label24",
													"在{0}["),
									new String[] { parentType })
							+ parentFolder.getInfo()
							+ I18NMessage
									.get(
											TemplateImporter.class,
											"TemplateImporter.label25",
											"]中已存在名称为[") + templateName
							+ I18NMessage
									.get(
											TemplateImporter.class,
											"TemplateImporter.label26",
											"]的模板!"));

			m_importReports
					.addFailedReport(I18NMessage
							.get(
									TemplateImporter.class,
									"TemplateImporter.label27",
									"模板[")
							+ templateName
							+ I18NMessage
									.get(
											TemplateImporter.class,
											"TemplateImporter.label28",
											"]已存在!"), wcmException);
			newName = null;
			break;
		default:
			throw new WCMException(
					10,
					I18NMessage
							.get(
									TemplateImporter.class,
									"TemplateImporter.label29",
									"无效的同名处理模式[")
							+ roleMask
							+ I18NMessage
									.get(
											TemplateImporter.class,
											"TemplateImporter.label30",
											"],有效值为(1,2,3,4)!"));
		}
		return newName;
	}

	private String getNewName(String templateName, IPublishFolder parentFlowObj)
			throws WCMException {
		String newName = templateName;
		int index = 1;
		TemplateCacheMgr cacheMgr = this.getTemplateCacheMgr();
		// Tries "_1", "_2" and so on; e.g. if "index" and "index_1" exist, "index_2" is returned.
		while (cacheMgr.lookupByName(
				parentFlowObj, newName) != null)
		{
			newName = templateName + "_" + index;
			index++;
		}
		return newName;
	}

	private boolean isSupportedTemplateExt(String ext) throws WCMException {
		m_oLogger.debug(I18NMessage.get(
						TemplateImporter.class,
						"TemplateImporter.label31", "开始识别模板后缀")); //$NON-NLS-1$ //$NON-NLS-2$
		String[] exts = PublishServerConfigMapper
				.getTemplateSupportedExts();
		// With nothing configured no extension is supported, so name listing returns nothing and
		// zip import treats no file as a template.
		if (exts == null || exts.length == 0)
			return false;
		for (int i = 0; i < exts.length; i++)
			if (ext.equalsIgnoreCase(exts[i]))
				return true;
		return false;
	}

	private boolean isSupportedAppendixExt(String ext) throws WCMException {
		m_oLogger.debug(I18NMessage
						.get(
								TemplateImporter.class,
								"TemplateImporter.label32",
								"开始识别模板附件后缀"));
		String[] exts = PublishServerConfigMapper
				.getTemplateSupportedApdExts();

		if (exts == null || exts.length == 0)
			return false;
		for (int i = 0; i < exts.length; i++)
			if (ext.equalsIgnoreCase(exts[i]))
				return true;
		return false;
	}

	private boolean isTempFileSelected(String fileName, String[] formNamesForImport)
	{
		// Null or empty selection selects everything; otherwise an exact, case-sensitive match
		// against a selected name is required.
		if (formNamesForImport == null || formNamesForImport.length == 0)
			return true;
		for (int i = 0; i < formNamesForImport.length; i++)
			if (fileName.equals(formNamesForImport[i]))
				return true;
		return false;

	}



	private void assertNotNullParam(Object param, String message)
			throws WCMException {
		if (param == null)
			throw new WCMException(10,
					message);

	}


	/**
	 * 获取模板导入支持的文件类型
	 * @return String[]
	 * @throws WCMException
	 */
	public static final String[] getSupportedTemplateFileExt()
	throws WCMException {
		String[] supportedExts = PublishServerConfigMapper
				.getTemplateSupportedExts();
		// Returns an empty array instead of null when nothing is configured.
		if (supportedExts != null)
			return supportedExts;
		return new String[] {};
	}


}
