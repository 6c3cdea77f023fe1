package com.calbedor.components.metadata.center.xml;

import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.infra.I18NMessage;
import com.calbedor.common.ExceptionNumber;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyZip;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 视图数据导出：把视图数据写成XML（MetaViewDataToXML）或Excel（MetaViewDataToExcel）文件，
 * 连同字段中引用的附件一起打成zip包，返回zip包的文件名（不含路径，位于FilesMan的ST目录）。
 */
public class MetaViewDataExporter
{
	private static Logger logger = Logger.getLogger(MetaViewDataExporter.class);

	private MetaView m_oView = null;

	public MetaViewDataExporter(MetaView _oView)
	{
		m_oView = _oView;
	}

	/**
	 * 导出全部字段及附件为XML的zip包
	 */
	public String exportToZip(MetaViewDatas _oViewDatas) throws WCMException
	{
		return exportToZip(_oViewDatas, null, true);
	}

	/**
	 * 导出为XML的zip包
	 * @param _oViewDatas 视图数据
	 * @param _sFields 导出的字段（逗号分隔），为空时导出全部字段
	 * @param _bWithAppendix 是否导出附件
	 * @return zip包的文件名
	 */
	public String exportToZip(MetaViewDatas _oViewDatas, String _sFields,
			boolean _bWithAppendix) throws WCMException
	{
		MetaViewDataToXML oConverter = new MetaViewDataToXML(m_oView);
		return export(oConverter, "xml", _oViewDatas, _sFields, _bWithAppendix);
	}

	/**
	 * 导出为Excel的zip包
	 * @param _oViewDatas 视图数据
	 * @param _sFields 导出的字段（逗号分隔），为空时导出全部字段
	 * @param _bWithAppendix 是否导出附件
	 * @return zip包的文件名
	 */
	public String exportToExcelZip(MetaViewDatas _oViewDatas, String _sFields,
			boolean _bWithAppendix) throws WCMException
	{
		MetaViewDataToExcel oConverter = new MetaViewDataToExcel(m_oView);
		return export(oConverter, "xls", _oViewDatas, _sFields, _bWithAppendix);
	}

	private String export(BaseObjToXmlConverter _oConverter, String _sExt,
			MetaViewDatas _oViewDatas, String _sFields, boolean _bWithAppendix)
			throws WCMException
	{
		// The data set is modified: the exporter's view fills in only when the data set has none.
		if (_oViewDatas.getMetaView() == null && m_oView != null)
			_oViewDatas.setMetaView(m_oView);
		FilesMan oFilesMan = FilesMan.getFilesMan();
		// Both files come from the ST area. Only the zip's bare name is returned, so callers must
		// resolve it there.
		String sZipFile = oFilesMan.getNextFileName("ST", "zip", null, true);
		String sDataFile = oFilesMan.getNextFileName("ST", _sExt, null, true);
		try
		{
			CMyZip oZipper = new CMyZip();
			oZipper.setZipFileName(sZipFile);
			// An empty field list becomes null, which exports all fields.
			_oConverter.toXMLFile(_oViewDatas, sDataFile, null,
					CMyString.isEmpty(_sFields) ? null : _sFields);
			oZipper.addToZip(sDataFile, false);
			if (_bWithAppendix)
			{
				// Only these two converter types reach this private method, so the cast holds.
				List<?> oAppFiles = (_oConverter instanceof MetaViewDataToXML)
						? ((MetaViewDataToXML) _oConverter).getAppFiles()
						: ((MetaViewDataToExcel) _oConverter).getAppFiles();
				// Walks the list from the end, so attachments enter the zip in reverse list order.
				for (int i = oAppFiles.size() - 1; i >= 0; i--)
				{
					String sFileName = (String) oAppFiles.get(i);
					if (CMyString.isEmpty(sFileName))
						continue;
					String sFullName = oFilesMan.mapFilePath(sFileName, 0) + sFileName;
					// A missing attachment is logged and skipped rather than failing the export.
					if (!CMyFile.fileExists(sFullName))
					{
						logger.warn("Appendix file not found, skipped: " + sFullName);
						continue;
					}
					oZipper.addToZip(sFullName, false);
				}
				// Empties the converter's list once its files are zipped.
				oAppFiles.clear();
			}
			oZipper.done();
		}
		catch (CMyException e)
		{
			// Only CMyException is wrapped; on failure the finally block still removes the data
			// file.
			throw new WCMException(ExceptionNumber.ERR_FILEOP_FAIL, I18NMessage.get(
					MetaViewDataExporter.class, "MetaViewDataExporter.label1",
					"导出视图数据失败！"), e);
		}
		finally
		{
			// the zip is written by done(): the data file goes only after it
			CMyFile.deleteFile(sDataFile);
		}
		return CMyFile.extractFileName(sZipFile);
	}
}
