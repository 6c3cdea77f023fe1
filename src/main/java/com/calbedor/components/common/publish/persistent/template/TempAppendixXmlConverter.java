package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 导出模板附件（TempAppendix）为XML，同时把每个附件的文件从所属根对象（站点等）的模板附件目录
 * 复制到导出目录（initConverter指定）下的同名文件，导入时按APDFILE从解压目录取回。
 */
public class TempAppendixXmlConverter extends BaseObjToXmlConverter {

	private static Logger s_logger = Logger.getLogger(TempAppendixXmlConverter.class);

	private int m_nRootType = 0;

	private int m_nRootId = 0;

	private String m_sExportPath = null;

	/**
	 * @param _nRootType 附件所属根对象的类型（站点为103）
	 * @param _nRootId 附件所属根对象的ID
	 * @param _sExportPath 附件文件复制到的目录；为空时不复制文件
	 */
	public void initConverter(int _nRootType, int _nRootId, String _sExportPath) {
		m_nRootType = _nRootType;
		m_nRootId = _nRootId;
		// A trailing separator is ensured so file names can be appended directly, e.g. "/exp" and
		// "a.css" give "/exp/a.css".
		m_sExportPath = CMyString.isEmpty(_sExportPath) ? null
				: CMyString.setStrEndWith(_sExportPath, File.separatorChar);
	}

	/**
	 * Adds no child elements and returns null; the hook is used only to copy each appendix file as
	 * a side effect.
	 */
	protected Element[] getChildElement(BaseObj obj) throws WCMException {
		if (m_sExportPath != null && obj instanceof TempAppendix) {
			copyAppendixFile((TempAppendix) obj);
		}
		return null;
	}

	private void copyAppendixFile(TempAppendix _appendix) throws WCMException {
		String sFile = _appendix.getFile();
		if (CMyString.isEmpty(sFile)) {
			return;
		}
		// The source folder comes from the root set in initConverter, not from the appendix's own
		// ROOTTYPE and ROOTID.
		String sSrcFile = FilesMan.getFilesMan().getTemplateAppendixPath(m_nRootType, m_nRootId, 0, false) + sFile;
		// A missing file is logged and skipped, so the export goes on without it.
		if (!CMyFile.fileExists(sSrcFile)) {
			s_logger.warn(I18NMessage.get(TempAppendixXmlConverter.class, "TempAppendixXmlConverter.label1",
					"模板附件的文件不存在：") + sSrcFile);
			return;
		}
		String sDestFile = m_sExportPath + sFile;
		try {
			// APDFILE may contain subfolders, so the target's parent folder is created first.
			File oParent = new File(sDestFile).getParentFile();
			if (oParent != null && !oParent.exists()) {
				oParent.mkdirs();
			}
			CMyFile.copyFile(sSrcFile, sDestFile);
		} catch (Exception ex) {
			throw new WCMException(10, I18NMessage.get(TempAppendixXmlConverter.class,
					"TempAppendixXmlConverter.label2", "复制模板附件的文件失败：") + sSrcFile, ex);
		}
	}
}
