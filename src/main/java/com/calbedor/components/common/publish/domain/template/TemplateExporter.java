/*
 * Packs templates for export, either as a single XML file or as a zip archive, and returns only
 * the bare name of the file it produced. For the zip, each template's text goes to a temporary
 * file, which is added under the template's own name and then deleted. Next come the template's
 * appendix files. A star-separated list in an instance field skips names already added, so the
 * list is shared by all templates in one zip call. Last, a type-info XML is added under a fixed
 * name.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.persistent.template.TempAppendix;
import com.calbedor.components.common.publish.persistent.template.TempAppendixes;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateXmlConverter;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.ObjToXmlConverter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyZip;
import com.calbedor.infra.util.PinyinHelper;

import java.io.File;

public class TemplateExporter {
	/**
	 * Grows during one zip export: after adding a.jpg and b.doc it holds "a.jpg*b.doc*".
	 */
	private String m_sTempApdName = ""; //格式： 如“xxx.doc*xxx.jpg*"
	private static ObjToXmlConverter m_converter = new ObjToXmlConverter();
	/**
	 * 模板类型的配置描述文件
	 */
	public static final String TEMPLATETYPEINFOS_XMLFILE = "TemplateTypeInfos.xml";
	
	public TemplateExporter() {}
	
	public String exportToXMLFile(Template template) throws WCMException {
		if (template == null)
			throw new WCMException(10, I18NMessage.get(TemplateExporter.class, "TemplateExporter.label1","要导出的模板为空，无法导出！"));

		TemplateXmlConverter converter = new TemplateXmlConverter();

		FilesMan fm = FilesMan.getFilesMan();
		// FilesMan hands out the next unique file name with prefix ST; only the bare name goes
		// back to the caller.
		String sXMLOutputFile = fm.getNextFileName("ST", "xml", null, true);
		converter.toXMLFile(template, sXMLOutputFile);
		return CMyFile.extractFileName(sXMLOutputFile);
	}
	
	public String exportToXMLFile(Templates templates) throws WCMException {
		if (templates == null)
			throw new WCMException(10, I18NMessage.get(TemplateExporter.class, "TemplateExporter.label2","要导出的模板集合为空，无法导出！"));

		TemplateXmlConverter converter = new TemplateXmlConverter();
		
		FilesMan fm = FilesMan.getFilesMan();
		String sXMLOutputFile = fm.getNextFileName("ST", "xml", null, true);
		converter.toXMLFile(templates, sXMLOutputFile);
		return CMyFile.extractFileName(sXMLOutputFile);
	}
	
	/**
	 * Rejects a null or empty collection, then writes every template into one zip and returns that
	 * zip's file name.
	 */
	public String export(Templates templates) throws WCMException {
		if (templates == null || templates.isEmpty())
			throw new WCMException(10, I18NMessage.get(TemplateExporter.class, "TemplateExporter.label3","没有指定有效的模板,无法完成导出!"));

		FilesMan fm = FilesMan.getFilesMan();
		String sZIPOutputFile = fm.getNextFilePathName("ST", "zip"); //ST是模板的前缀
		CMyZip zip = new CMyZip();
		try {
			zip.setEncoding("GBK"); //处理中文乱码
			zip.setZipFileName(sZIPOutputFile);
			Template subTemplate = null;
			for (int i = 0; i < templates.size(); i++) {
				subTemplate = (Template) templates.getAt(i);
				export(subTemplate, zip);
			}

			// The type-info file is added after all templates, so it describes the whole
			// collection.
			exportTypeInfos(templates, zip);

			zip.done();
			// Cleared after a finished zip, so a later export on this instance does not skip
			// appendixes it has not yet added.
			m_sTempApdName = "";
		} catch (CMyException e) {
			try {
				// The partial zip is removed, and errors while deleting it are ignored so the
				// wrapped zip exception is what propagates.
				fm.deleteFile(sZIPOutputFile);
			} catch (Exception e1) {
			}
			throw new WCMException(1100, I18NMessage.get(TemplateExporter.class,"TemplateExporter.label4","导出模板时,压缩文件发生异常!"),e);
		}
		return CMyFile.extractFileName(sZIPOutputFile);
	}
	
	private void export(Template template, CMyZip zip) throws WCMException, CMyException {
		// Image references in the text are rewritten to paths relative to "../site" plus the root
		// id.
		String sTempText = template.getTextWithImgFilter("../site" + template.getRootId() + "/", true, false);
		String outFileExt = template.getOutputFileExt();
		String fileSurfix = "";
		// A suffix is added only for a non-empty extension; "htm" gives ".htm", and null gives
		// none.
		if (outFileExt != null && outFileExt.length() > 0)
			fileSurfix = "." + outFileExt;
		final String tempStr = "temp";
		String sTempTxtFile = tempStr + File.separator + PinyinHelper.convert(template.getName()) + fileSurfix; //临时的txt文件或者tmpl文件
		try {
			CMyFile.writeFile(sTempTxtFile, sTempText, template.getCharSet());
		} catch (CMyException e) {
			throw new WCMException(1100, I18NMessage.get(TemplateExporter.class, "TemplateExporter.label5","根据模板的内容创建相对应的模板文件发生异常!"),e);
		}
		// The temporary name comes from the pinyin conversion, while the zip entry keeps the
		// template name.
		zip.addToZip(sTempTxtFile, template.getName()); //导出的模板，xml中记录的文件名跟外部的原文件名可以不相同
		CMyFile.deleteFile(sTempTxtFile);

		// 定制Zip打包文件中， 应该不能同名？
		TempAppendixes apdxxes = template.getAppendixes(ContextHelper.getLoginUser());
		// Appendix files are read from the directory for this template's root type and root id.
		String appendixPath = FilesMan.getFilesMan().getTemplateAppendixPath(template.getRootType(), template.getRootId(), 0, true);
		TempAppendix appendix = null;
		String sName = ""; //附件名称
		for (int i = 0; i < apdxxes.size(); i++) {
			appendix = (TempAppendix) apdxxes.getAt(i);
			if (appendix != null) {
				sName = appendix.getFile();
				
				//解决的问题是不能include同样的图片
				if (("*" + m_sTempApdName).indexOf("*" + sName + "*") == -1) { //如果在模板Zip文件中不存在同名的附件
					String sFullName = appendixPath + sName;
					// A missing file is skipped and not recorded, so a later template may still
					// add it.
					if (CMyFile.fileExists(sFullName)) {
						zip.addToZip(sFullName); //批量导出模板时会有相同的附件,必须加个判断
						m_sTempApdName += sName + "*";
					}
				}
			}
		}
	}

	/**
	 * 产生模板类型配置描述XML文件,并加入ZIP
	 */
	private void exportTypeInfos(Templates templates, CMyZip zip) throws CMyException {
		FilesMan fm = FilesMan.getFilesMan();
		String sTempTypeInfoXML = fm.getNextFilePathName("ST", ".xml");

		// The copy sits in a timestamped folder so its zip entry carries the fixed name
		// TemplateTypeInfos.xml.
		String newTempTypeInfoXML = CMyFile.extractFilePath(sTempTypeInfoXML) + "temp" + System.currentTimeMillis() + File.separator + TEMPLATETYPEINFOS_XMLFILE;
		try {
			// Only the listed template fields are written to the type-info XML.
			m_converter.toXMLFile(templates, sTempTypeInfoXML, null, "TempName,TempType,TempExt,OutputFileName,Visual,TempDesc");
			CMyFile.copyFile(sTempTypeInfoXML, newTempTypeInfoXML, true);
			zip.addToZip(newTempTypeInfoXML, false);
		}finally {
			// Runs even on failure, removing both the generated file and the timestamped folder.
			CMyFile.deleteFile(sTempTypeInfoXML); //删除临时生成的配置描述文件
			CMyFile.deleteDir(CMyFile.extractFilePath(newTempTypeInfoXML));
		}
	}
}
