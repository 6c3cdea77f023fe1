/*
 * Packages publishing templates for transfer. A single template or a collection can be serialized
 * to a temporary XML file. A non-empty collection can instead be bundled into a GBK-encoded zip
 * that holds each template's text file, its appendix files and a type-info XML. The public
 * export(Templates) opens the zip, calls the private per-template export for each item in order,
 * then exportTypeInfos, then closes the zip. The instance field m_sTempApdName carries a
 * star-delimited list of appendix names already zipped across those per-template calls, so within
 * one run each appendix name is added once.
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
	 * 保存模板中所有附件名称，防止已导过的附件再次导出
	 */
	private String m_sTempApdName;
	/**
	 * Shared by every instance and created once in the static block; only exportTypeInfos uses it,
	 * to write the type-info XML.
	 */
	private static ObjToXmlConverter m_converter;
	public static final String TEMPLATETYPEINFOS_XMLFILE = "TemplateTypeInfos.xml";
	static {
		m_converter = new ObjToXmlConverter();
	}

	public TemplateExporter() {
		m_sTempApdName = "";
	}

	/**
	 * 将模板导出到一个xml文件中
	 * 
	 * @param _currTemplate
	 * @return
	 * @throws WCMException
	 */
	public String exportToXMLFile(Template _currTemplate) throws WCMException {
		// 如果currTemplate为null,无法进行导出
		if (_currTemplate == null)
			throw new WCMException(10, I18NMessage.get(
					TemplateExporter.class, "TemplateExporter.label1",
					"要导出的模板为空，无法导出！"));

		// 创建一个xml转换器
		TemplateXmlConverter tempConverter = new TemplateXmlConverter();
		// 获取文件管理器
		FilesMan filesMan = FilesMan.getFilesMan();
		// 从文件管理器获取临时文件名name
		String sTempXmlFile = filesMan.getNextFileName("ST", "xml", null, true);
		// 执行转换
		tempConverter.toXMLFile(_currTemplate, sTempXmlFile);

		// Only the bare file name is returned, taken from the full path that FilesMan chose; the
		// single and collection overloads build their XML the same way.
		return CMyFile.extractFileName(sTempXmlFile);
	}

	/**
	 * 将模板创建到一个xml文件中
	 * 
	 * @param _currTemplates
	 * @return
	 * @throws WCMException
	 */
	public String exportToXMLFile(Templates _currTemplates) throws WCMException {
		// 如果currTemplates为null,无法进行导出
		if (_currTemplates == null)
			throw new WCMException(10, I18NMessage.get(
					TemplateExporter.class, "TemplateExporter.label2",
					"要导出的模板集合为空，无法导出！"));

		// 创建一个xml转换器
		TemplateXmlConverter tempConverter = new TemplateXmlConverter();
		// 获取文件管理器
		FilesMan filesMan = FilesMan.getFilesMan();
		// 从文件管理器获取临时文件名name
		String sTempXmlFile = filesMan.getNextFileName("ST", "xml", null, true);
		// 执行转换
		tempConverter.toXMLFile(_currTemplates, sTempXmlFile);

		return CMyFile.extractFileName(sTempXmlFile);
	}

	/**
	 * 将模板压缩到一个文件中
	 * 
	 * @param _currTemplates
	 *            Templates 导出的模板集合，其中的对象必须是Template类型
	 * @throws WCMException
	 * @return String 导出的文件的文件名
	 */
	public String export(Templates _currTemplates) throws WCMException {
		// A null collection and an empty one are rejected alike, with code 10, before any zip path
		// is reserved.
		if((_currTemplates == null) || _currTemplates.isEmpty()) {
			throw new WCMException(10, I18NMessage.get(
					TemplateExporter.class, "TemplateExporter.label3",
			        "没有指定有效的模板,无法完成导出!"));
		}
		// 1 -3,获取一zip文件名，并创建CMyZip的实例
		FilesMan aFilesMan = FilesMan.getFilesMan();
		String sPath = aFilesMan.getNextFilePathName("ST", "zip");
		CMyZip oMyZip = new CMyZip();
		try {
			// 编码设为GBK
			oMyZip.setEncoding("GBK");
			// 打开zip文件
			oMyZip.setZipFileName(sPath);
			// 2,依次把模板对应的模板文件导出
			Template currTemplate = null;
			// Each element is cast to Template, so any other element type ends the loop with a
			// ClassCastException.
			for (int i = 0; i < _currTemplates.size(); i++) {
				currTemplate = (Template) _currTemplates.getAt(i);
				// 把模板对应的模板文件导出
				export(currTemplate, oMyZip);
			}// end for
			// 3,导出模板类型信息
			exportTypeInfos(_currTemplates, oMyZip);
			// 4,关闭zip文件
			oMyZip.done();
			// Clearing the appendix list after done() lets the same exporter run again without
			// skipping appendixes that an earlier run zipped.
			m_sTempApdName = "";
		} catch (CMyException ex) {
			// 5,处理异常，把创建的zip文件删除,抛出异常
			try {
				// Any failure while deleting the partial zip is swallowed, so the CMyException
				// that surfaces is the original one, wrapped with code 1100.
				aFilesMan.deleteFile(sPath);
			} catch (Exception ex0) {
			}
			throw new WCMException(1100, I18NMessage.get(
					TemplateExporter.class, "TemplateExporter.label4",
			        "导出模板时,压缩文件发生异常!"), ex);
		}
		return CMyFile.extractFileName(sPath);
	}// end method

	/**
	 * 把模板对应的模板文件,附件导出
	 * 
	 * @param _currTemplate
	 * @param _oMyZip
	 * @throws WCMException
	 * @throws CMyException
	 */
	private void export(Template _currTemplate, CMyZip _oMyZip)
			throws WCMException, CMyException {
		// 1,把模板对应的模板文件导出
		// 1,1,读取Template的内容, 从数据库中读取该模板的模板文件的内容
		String sTemplateContent = _currTemplate.getTextWithImgFilter(
				"../" + "site" + _currTemplate.getRootId() + "/", true, false);
		// 1,2,在temp目录下创建模板文件
		String sTemplateExt = _currTemplate.getOutputFileExt();
		// For example, an output extension "htm" becomes ".htm", so the file is written as temp/
		// plus the pinyin form of the template name plus ".htm"; a null or empty extension gives
		// no suffix.
		if (sTemplateExt != null && sTemplateExt.length() > 0) {
			sTemplateExt = "." + sTemplateExt;
		} else {
			sTemplateExt = "";
		}// end if-else
		// 模板名称采用拼音形式保存
		String sFileName = "temp" + File.separator
				+ PinyinHelper.convert(_currTemplate.getName()) + sTemplateExt;
		try {
			// 1,3,写模版文件
			CMyFile.writeFile(sFileName, sTemplateContent,
					_currTemplate.getCharSet());
		} catch (CMyException ex) {
			// Only write errors are converted here; a failure in addToZip or deleteFile propagates
			// as CMyException to export(Templates).
			throw new WCMException(1100, I18NMessage.get(
					TemplateExporter.class, "TemplateExporter.label5",
			        "根据模板的内容创建相对应的模板文件发生异常!"), ex);
		}// end try-catch
		// 1,4,把创建的模版文件添加到zip文件中
		_oMyZip.addToZip(sFileName, _currTemplate.getName());
		// 1,5,创建的模版文件到zip文件中后，立即删除刚创建的模版文件
		CMyFile.deleteFile(sFileName);
		// 2,导出附件
		// 2,1获取当前模版的附件集合
		TempAppendixes aTempApds = _currTemplate
				.getAppendixes(ContextHelper.getLoginUser());
		// 2,2根据模版rootType、模版rootId拼接出附件所在的路径
		String sApdFilePath = FilesMan.getFilesMan().getTemplateAppendixPath(
				_currTemplate.getRootType(), _currTemplate.getRootId(), 0, true);
		String sTempApdFileName = "";
		// 2,3 把每个附件保存待导出的路径下
		for (int i = 0; i < aTempApds.size(); i++) {
			TempAppendix aTempApd = (TempAppendix) aTempApds.getAt(i);
			// The check matches whole names only. With m_sTempApdName "a.gif*b.css*", prefixing
			// "*" gives "*a.gif*b.css*", so "*b.css*" is found while "ab.css" is not. A name is
			// recorded only when its file exists, so a missing appendix is looked up again for
			// later templates.
			if (aTempApd != null) {
				// 取附件的文件名
				sTempApdFileName = aTempApd.getFile();
				// 2,4把每个附件导出（存在重复附件的情况）
				if (("*" + m_sTempApdName).indexOf("*" + sTempApdFileName + "*") == -1) {
					// 获取附件的路径
					sFileName = sApdFilePath + sTempApdFileName;
					// 判断该路径下附件是否存在
					if (CMyFile.fileExists(sFileName)) {
						// 把当前附件导出
						_oMyZip.addToZip(sFileName);
						// 导过的附件名称保存
						m_sTempApdName = m_sTempApdName + sTempApdFileName
								+ "*";
					}// end if
				}// end if
			}// end if
		}// end for
	}// end method

	/**
	 * 把模板类型信息导出
	 * 
	 * @param _templates
	 *            模板集合
	 * @param _oMyZip
	 *            导出的zip文件
	 * @throws CMyException
	 */
	private void exportTypeInfos(Templates _templates, CMyZip _oMyZip)
			throws CMyException {
		// 获取服务器的文件管理接口
		FilesMan filesMan = FilesMan.getFilesMan();
		// 获取xml文件全物理路径
		String sXmlFile = filesMan.getNextFilePathName("ST", ".xml");
		// 获取待导出的xml文件全路径
		String sTargetFile = CMyFile.extractFilePath(sXmlFile) + "temp"
				+ System.currentTimeMillis() + File.separator
				+ TEMPLATETYPEINFOS_XMLFILE;
		// The converter writes to a path from FilesMan, and the result is copied into a fresh
		// directory named temp plus the current millis. That copy lets the zip entry use the fixed
		// name TemplateTypeInfos.xml.
		try {
			// exclude属性
			String excludeAttributes = "TempName" + "," // 模板名称
					+ "TempType" + "," // 模板类型
					+ "TempExt" + "," // 模板文件后缀
					+ "OutputFileName" + "," // 输出文件名称规则
					+ "Visual" + "," // 是否启用可视化编辑
					+ "TempDesc";// 模板说明

			// 将templates对象数组导出到xml文件
			m_converter.toXMLFile(_templates, sXmlFile, null,
					excludeAttributes);
			// copy xml文件到临时目录
			CMyFile.copyFile(sXmlFile, sTargetFile, true);
			// 将复制出的xml文件添加到导出的zip文件
			_oMyZip.addToZip(sTargetFile, false);
		} finally {
			// 删除临时生成的xml文件和临时路径
			CMyFile.deleteFile(sXmlFile);
			// This runs even when conversion or zipping fails. Removing the copy's parent
			// directory also removes the copy, and the original XML is deleted just above.
			CMyFile.deleteDir(CMyFile.extractFilePath(sTargetFile));
		}
	}
}
