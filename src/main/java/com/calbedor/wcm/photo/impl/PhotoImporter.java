/*
 * Imports photos and their document records from a Zip package into the content store.
 * importViaZipFile unpacks the package into a temporary folder beside it, parses each extracted
 * XML file, and turns every WCMDOCUMENT element into a document whose properties are the element's
 * children. A child named by PROP_PICFILE points at a picture in the package: processPic moves it
 * into managed storage and writes an icon and scaled copies, and the comma-separated list of
 * stored names becomes the DOCRELWORDS property. The temporary folder is removed in a finally
 * block, whether or not the import succeeds.
 */
package com.calbedor.wcm.photo.impl;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.XmlDocWithDom4j;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.IMagicImage;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * 图片导入程序
 */
public class PhotoImporter {
	/**
	 * Child element name that marks a picture reference instead of a plain property.
	 */
	private static final String PROP_PICFILE = "_PICFILE_";

	private static final Logger logger = Logger.getLogger(PhotoImporter.class);

	/**
	 * Created once when the class loads and shared by every importer instance.
	 */
	static private DocumentMgr m_oDocumentMgr = (DocumentMgr) DreamFactory
			.createObjectById("DocumentMgr");

	// 图片库配置对象
	static private IImageLibConfig m_oImageLibConfig = (IImageLibConfig) DreamFactory
			.createObjectById("IImageLibConfig");

	// 文件管理对象
	private FilesMan m_oFileMan = null;

	/**
	 * 通过Zip包导入图片
	 * 
	 * @param strFileName
	 *            String ZIP包所在的全路径文件名
	 * @throws WCMException
	 *             当全路径文件名所指文件不存在或文件读取错误
	 */
	public void importViaZipFile(String strFileName, Channel baseChannel)
			throws WCMException {
		File srcZipFile = new File(strFileName);
		if (!srcZipFile.exists()) {
			throw new WCMException(55,
					I18NMessage.get(PhotoImporter.class,
							"PhotoImporter.label1", "文件[")
							+ strFileName
							+ I18NMessage.get(PhotoImporter.class,
									"PhotoImporter.label2", "]不存在！"));
		}
		// 解压缩目录名称
		StringBuffer strAppPathName = new StringBuffer(64);
		// The folder name carries the current time in milliseconds, so separate imports get
		// distinct folders beside the package.
		strAppPathName.append(srcZipFile.getParent());
		strAppPathName.append(File.separator);
		strAppPathName.append("temp").append(System.currentTimeMillis());
		strAppPathName.append(File.separator);
		String strDestFolder = strAppPathName.toString();

		CMyUnZipFile uzip = new CMyUnZipFile(strFileName, strDestFolder);
		try {
			// Only files with the xml extension are collected into the filtered list read after
			// unpacking.
			uzip.addFileExtFilters("xml");
			uzip.doUnZipAnd();
			//调试时保留zip包,协助调试问题
			if(!PhotoImporter.logger.isDebugEnabled()){
				// The package is removed after a successful unpack unless debug logging is on.
				srcZipFile.delete();
			}
		} catch (CMyException e) {
			throw new WCMException(200,
					I18NMessage.get(PhotoImporter.class,
							"PhotoImporter.label3", "Zip文件解压失败!"), e);
		}
		List oFilterXmlFiles = uzip.getFilteredFiles();

		Document oDoc = null;

		try {
			// processPic relies on this file manager, so it must be set before any picture is
			// handled.
			m_oFileMan = FilesMan.getFilesMan();
			
			if (oFilterXmlFiles != null&&oFilterXmlFiles.size() > 0) {
				// XML files are handled from last to first; a file that fails to parse is skipped
				// with a debug log instead of ending the import.
				for (int i = oFilterXmlFiles.size() - 1; i >= 0; i--) {
					String strFilepath = (String) oFilterXmlFiles.get(i);
					try {
						oDoc = XmlDocWithDom4j.parse(strFilepath);
					} catch (DocumentException e) {
						if (logger.isDebugEnabled()) {
							logger.debug("parse fail!", e);
						}
						continue;
					}
					// Files without any WCMDOCUMENT element under WCMDOCUMENTS are skipped.
					List documentNodes = oDoc.selectNodes("//WCMDOCUMENTS/WCMDOCUMENT");
					if (documentNodes == null || documentNodes.isEmpty()) {
						continue;
					}

					for (Iterator itDoc = documentNodes.iterator(); itDoc
							.hasNext();) {
						Element eDoc = (Element) itDoc.next();
						com.calbedor.components.wcm.content.persistent.Document wcmdoc = new com.calbedor.components.wcm.content.persistent.Document();
						for (Iterator itProp = eDoc.elementIterator(); itProp
								.hasNext();) {
							Element eProp=(Element) itProp.next();
							String propName = eProp.getName();
							String propVal = eProp.getText();
							if (PROP_PICFILE.equals(propName)) {
								// 导入文件
								propName = "DOCRELWORDS";
								// The picture path is relative to the unpack folder; isInFolder
								// rejects any value that resolves outside it, such as one starting
								// with ../, and the import stops with an error.
								String strPicPath = strDestFolder + propVal;
								if (!isInFolder(strDestFolder, strPicPath)) {
									throw new WCMException(55,
											I18NMessage.get(PhotoImporter.class,
													"PhotoImporter.label4", "图片[")
													+ strPicPath
													+ I18NMessage.get(PhotoImporter.class,
															"PhotoImporter.label2", "]不存在！"));
								}
								propVal = processPic(strPicPath);
							}
							wcmdoc.setPropertyWithString(propName, propVal);
						}
						if (baseChannel != null) {
							wcmdoc.setChannel(baseChannel);
						}
						m_oDocumentMgr.save(wcmdoc);
					}
				}
			}
		} finally {
			CMyFile.deleteDir(strDestFolder);
		}
	}

	private static boolean isInFolder(String strFolder, String strPath) {
		try {
			// Both paths are made canonical, which resolves .. segments, and a separator is added
			// so a sibling such as temp1x does not match the folder temp1; any IOException counts
			// as outside.
			String strBase = new File(strFolder).getCanonicalPath()
					+ File.separator;
			return new File(strPath).getCanonicalPath().startsWith(strBase);
		} catch (IOException e) {
			return false;
		}
	}

	private String processPic(String picSrcPath) throws WCMException {
		File srcFile = new File(picSrcPath);
		if (!srcFile.exists()) {
			throw new WCMException(55,
					I18NMessage.get(PhotoImporter.class,
							"PhotoImporter.label4", "图片[")
							+ picSrcPath
							+ I18NMessage.get(PhotoImporter.class,
									"PhotoImporter.label2", "]不存在！"));
		}
		// The extension is the text after the last dot; a path with no dot yields the whole path.
		String ext = picSrcPath.substring(picSrcPath.lastIndexOf('.') + 1);
		// The picture is renamed to a new managed P0 name, out of the unpack folder that is
		// deleted at the end of the import.
		String destPath = m_oFileMan.getNextFilePathName("P0", ext);
		File destFile = new File(destPath);
		srcFile.renameTo(destFile);

		int[] scaleSizes = m_oImageLibConfig.getScaleSizes();
		// bmp convert to gif.
		IMagicImage magicImage = new MagicImageImpl();
		try {
			magicImage.initMagicImage(destPath);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(PhotoImporter.class,
					"PhotoImporter.label5",
					"初始化原始图片失败！[File=")
					+ destPath + "]",e);
		}
		// BMP sources are converted to GIF; the new format and gif extension stay set on the image
		// object, so the scaled copies below are also written as gif files.
		if ("bmp".equalsIgnoreCase(ext)) {
			String newExt = "gif";
			try {
				magicImage.initMagicImage(destPath);
				magicImage.convertImageFormat(newExt);
				destPath = magicImage.writeImageToWCMData("W0");
			} catch (Exception e) {
				throw new WCMException(I18NMessage.get(PhotoImporter.class,
						"PhotoImporter.label6", "转换图片[")
						+ destPath
						+ I18NMessage.get(PhotoImporter.class,
								"PhotoImporter.label7", "]为[")
						+ newExt
						+ I18NMessage.get(PhotoImporter.class,
								"PhotoImporter.label8", "]失败"), e);
			}
		}
		StringBuffer sizesPath = new StringBuffer(
				(scaleSizes.length + 1) * 24);
		// create the icon image.
		try {
			// The icon is scaled to exactly 75x75 without keeping the aspect ratio, and its name
			// is always the first entry of the returned list.
			magicImage.scaleImage(75, 75);
			sizesPath.append(magicImage.writeImageToWCMData("W0"));

			// This is still the source size, because scaling only produces new bytes, so every
			// copy below is scaled from the original.
			int width = (int) magicImage.getWidth();
			int height = (int) magicImage.getHeight();
			boolean horizontalPriority = width > height;
			int scaleImage = horizontalPriority ? width : height;
			int scaleSize = 0;
			int count = scaleSizes.length;
			// Scale sizes start at index 1, and the loop stops at the first size larger than the
			// longer side: for a 1024x768 photo with later sizes 150, 500 and 1200 it writes
			// 150x112 and 500x375 copies and stops at 1200, returning three names.
			for (int i = 1; i < count; i++) {
				scaleSize = scaleSizes[i];
				if (scaleSize > scaleImage)
					break;
				// Only the longer side is fixed and the other is derived; a square photo takes the
				// vertical branch.
				if (horizontalPriority)
					magicImage.scaleImage(scaleSize, 0);
				else
					magicImage.scaleImage(0, scaleSize);
				destPath = magicImage.writeImageToWCMData("W0");
				sizesPath.append(",").append(destPath);
			}
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(PhotoImporter.class,
					"PhotoImporter.label9", "缩放图片失败！"), e);
		}
		return sizesPath.toString();
	}
}
