package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyZip;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 导出文档：文档（及附件记录）写为XML（DocumentImporter能导入的格式：WCMDOCUMENTS下
 * 每篇文档一个WCMDOCUMENT，附件在其WCMAPPENDIXS中）；导出附件时XML与附件文件一起压缩为zip。
 * 由DreamFactory以"DocumentExporter"创建。
 */
public class DocumentExporter {
	private static Logger s_logger = Logger.getLogger(DocumentExporter.class);

	/** 附件文件不导出的附件类型：外部文件(40) */
	private static final int APPENDIX_FLAG_EXTERNAL = 40;

	/**
	 * 导出文档
	 * 
	 * @param _docs 要导出的文档
	 * @param _sExportFields 导出的文档字段，以逗号分隔；为空时导出全部字段
	 * @param _bExportAppendix 是否导出附件
	 * @return 导出文件的文件名（在FilesMan的临时目录"ST"中）
	 */
	public String export(Documents _docs, String _sExportFields,
			boolean _bExportAppendix) throws WCMException {
		if (_docs == null) {
			throw new WCMException(10, I18NMessage.get(DocumentExporter.class,
					"DocumentExporter.label1", "无效的文档集合[null]!"));
		}
		FilesMan oFilesMan = FilesMan.getFilesMan();
		// The XML goes under the "ST" temp area of FilesMan; callers get back only the bare file
		// name, never the path.
		String sXmlFileName = oFilesMan.getNextFileName("ST", "xml", null, true);
		List listAppendixFiles = new ArrayList();
		DocumentXmlWriter writer = new DocumentXmlWriter(_sExportFields,
				_bExportAppendix, listAppendixFiles);
		Element root = DocumentHelper.createElement("WCMDOCUMENTS");
		for (int i = 0; i < _docs.size(); i++) {
			Document doc = (Document) _docs.getAt(i);
			if (doc == null)
				continue;
			root.add(writer.toXmlElement(doc));
		}
		try {
			CMyFile.writeFile(sXmlFileName, DocumentHelper.createDocument(root)
					.asXML(), "UTF-8");
		} catch (CMyException e) {
			throw new WCMException(1100, I18NMessage.get(DocumentExporter.class,
					"DocumentExporter.label2", "写导出文件失败!"), e);
		}
		// Without appendix export, or when no appendix file was found on disk, the plain XML is
		// the result; otherwise it is zipped together with the collected files.
		if (!_bExportAppendix || listAppendixFiles.isEmpty()) {
			return CMyFile.extractFileName(sXmlFileName);
		}

		String sZipFileName = oFilesMan.getNextFileName("ST", "zip", null, true);
		CMyZip oMyZip = new CMyZip();
		try {
			oMyZip.setZipFileName(sZipFileName);
			oMyZip.addToZip(sXmlFileName, false);
			for (int i = 0; i < listAppendixFiles.size(); i++) {
				oMyZip.addToZip((String) listAppendixFiles.get(i), false);
			}
			oMyZip.done();
		} catch (CMyException e) {
			s_logger.error("failed to zip files!", e);
			// A partly written zip is removed before rethrowing.
			CMyFile.deleteFile(sZipFileName);
			throw new WCMException(1100, I18NMessage.get(DocumentExporter.class,
					"DocumentExporter.label3", "压缩文件失败!"), e);
		} finally {
			// The XML is deleted on success as well, since by then it lives inside the zip.
			CMyFile.deleteFile(sXmlFileName);
		}
		return CMyFile.extractFileName(sZipFileName);
	}

	/**
	 * 文档写为XML元素：指定字段（文档Id和栏目总是写出，栏目带栏目名），附件记录作为子元素
	 */
	private static class DocumentXmlWriter extends BaseObjToXmlConverter {
		private String m_sFields;

		private boolean m_bWithAppendix;

		private List m_listAppendixFiles;

		DocumentXmlWriter(String _sFields, boolean _bWithAppendix,
				List _listAppendixFiles) {
			if (!CMyString.isEmpty(_sFields)) {
				// Matching ignores case and blanks, but the caller's string is kept. Example:
				// "docTitle, DocChannel" becomes ",DOCTITLE,DOCCHANNEL,", which lacks DOCID, so
				// the list becomes "DOCID,docTitle, DocChannel". An empty list stays as is and
				// means all fields.
				String sFields = "," + _sFields.toUpperCase().replaceAll("\\s", "") + ",";
				if (sFields.indexOf(",DOCID,") < 0)
					_sFields = "DOCID," + _sFields;
				if (sFields.indexOf(",DOCCHANNEL,") < 0)
					_sFields = _sFields + ",DOCCHANNEL";
			}
			m_sFields = _sFields;
			m_bWithAppendix = _bWithAppendix;
			m_listAppendixFiles = _listAppendixFiles;
		}

		protected String getFieldList(BaseObj obj) {
			return (obj instanceof Document) ? m_sFields : null;
		}

		protected void addProperty(Element properties, BaseObj obj,
				String sName, Object value) throws WCMException {
			super.addProperty(properties, obj, sName, value);
			if ((obj instanceof Document) && "DOCCHANNEL".equalsIgnoreCase(sName)) {
				// Relies on super.addProperty having created the child under the upper-cased field
				// name; the channel name goes under the attribute name defined by
				// XmlToDocumentConverter.
				Channel channel = ((Document) obj).getChannel();
				if (channel != null) {
					properties.element(sName.toUpperCase()).addAttribute(
							XmlToDocumentConverter.ATTR_CHANNEL_NAME,
							channel.getName());
				}
			}
		}

		/**
		 * Besides returning the WCMAPPENDIXS element, this fills m_listAppendixFiles with the
		 * absolute paths of the files to zip; each path is added once, and missing files are
		 * skipped without error.
		 */
		protected Element[] getChildElement(BaseObj obj) throws WCMException {
			if (!m_bWithAppendix || !(obj instanceof Document))
				return null;
			WCMFilter filter = new WCMFilter("", "AppDocId=?", "");
			filter.addSearchValues(obj.getId());
			// Reads with the context's login user, so export must run where ContextHelper has one.
			Appendixes appendixes = Appendixes.openWCMObjs(ContextHelper
					.getLoginUser(), filter);
			if (appendixes.isEmpty())
				return null;
			Element element = DocumentHelper.createElement("WCMAPPENDIXS");
			FilesMan oFilesMan = FilesMan.getFilesMan();
			for (int i = 0; i < appendixes.size(); i++) {
				Appendix appendix = (Appendix) appendixes.getAt(i);
				if (appendix == null)
					continue;
				element.add(toXmlElement(appendix, null));
				String sFile = appendix.getFile();
				// External appendices (flag 40) and records without a file name are exported as
				// records only.
				if (appendix.getFlag() == APPENDIX_FLAG_EXTERNAL
						|| CMyString.isEmpty(sFile))
					continue;
				String sFullName = oFilesMan.mapFilePath(sFile, FilesMan.PATH_LOCAL)
						+ sFile;
				if (CMyFile.fileExists(sFullName)
						&& !m_listAppendixFiles.contains(sFullName))
					m_listAppendixFiles.add(sFullName);
			}
			return new Element[] { element };
		}
	}
}
