/*
 * Stores images as image-library documents. It copies the chosen image into server storage and can
 * keep a separately watermarked copy of the original. It also writes a 75x75 thumbnail and a
 * series of scaled copies, watermarks them and records their comma-separated file names on the
 * document. IImageLibConfig.isCmdUsed() chooses between two imaging routes: ImageMagickCmd
 * operations, or an IMagicImage object created by DreamFactory. saveImageInfo drives the chain in
 * this order: markOriginalImg, scaleImage0 (which delegates to scaleImageWithCmd in command mode),
 * addWaterMark over the resulting names, then DocumentMgr.save. The remaining methods maintain
 * WCMDocQuoteImage rows, list image appendixes and import one appendix through saveImageInfo.
 */
package com.calbedor.wcm.photo.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyFileX;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.IImageLibMgr;
import com.calbedor.wcm.photo.IMagicImage;
import com.calbedor.wcm.photo.ImageInfo;
import com.calbedor.wcm.photo.ImageLibHelper;
import com.calbedor.wcm.photo.impl.ImageMagickCmd.ImageObj;

import org.apache.log4j.Logger;

/**
 * Holds one DBManager for the quote-table methods; the imaging methods keep no state in fields and
 * create their helpers per call.
 */
public class ImageLibMgrImpl implements IImageLibMgr {
	/** * 与数据库的接口对象 * */
	private DBManager m_oDBMgr = null;
	/**
	 * Removes every quote row of one document; the DocId is bound as the single parameter.
	 */
	static final String SQL_DELETE_DOC_QUOTE_IMGS = "delete from WCMDocQuoteImage where DocId=?";
	/**
	 * Used as the WHERE text of a WCMDOCUMENT filter: the correlated EXISTS keeps documents that
	 * have a quote row for the bound image id.
	 */
	static final String SQL_GET_QUOTE_DOCUMENTS = "EXISTS(SELECT WCMDocQuoteImage.DocId from WCMDocQuoteImage where WCMDocQuoteImage.QuoteImageId=? and WCMDocument.DocId=WCMDocQuoteImage.DocId)";
	static final String SQL_INSERT_DOC_QUOTE_IMG = "insert into WCMDocQuoteImage(DocId, QuoteImageId) values(?, ?)";
	/**
	 * Existence probe for one (DocId, QuoteImageId) pair, so recordDocumentQuoteImage can skip
	 * inserting a duplicate row.
	 */
	static final String SQL_EXISTS_DOC_QUOTE_IMG = "SELECT DOCID FROM WCMDocQuoteImage WHERE DocId=? AND QuoteImageId=?";

	private static Logger logger = Logger.getLogger(ImageLibMgrImpl.class);

	/**
	 * * 构造返回，初始化Manager时刻已经持有一个数据库访问对象 *
	 */
	public ImageLibMgrImpl() {
		// Obtained once here; every deleteDocumentQuoteImage overload and recordDocumentQuoteImage
		// run their SQL through it.
		m_oDBMgr = DBManager.getDBManager();
	}

	/**
	 * Keeps a marked copy of the saved source under the SRCFILEMARKED attribute when the config
	 * asks for it, and leaves SRCFILE untouched. The copy may be converted from BMP and then
	 * watermarked.
	 */
	private void markOriginalImg(Document document, String srcFileSavedInServer, ImageInfo info) throws java.lang.Exception {
		IImageLibConfig imageLibConfig = (IImageLibConfig) DreamFactory.createObjectById("IImageLibConfig");
		if (!imageLibConfig.isOriginalMarked()) {
			return;
		}
		// On the first save there is no marked copy yet, so a new W0 file is created. Later saves
		// overwrite the existing marked file with the current source, so its name stays stable.
		String markedfn = document.getAttributeValue("SRCFILEMARKED");
		FilesMan fileman = FilesMan.getFilesMan();
		String fext = CMyFile.extractFileExt(srcFileSavedInServer);
		if (CMyString.isEmpty(markedfn)) {
			markedfn = fileman.copyWCMFile(srcFileSavedInServer, "W0");
		} else {
			CMyFile.copyFile(CMyFileX.autoToAbsoluteFilePath(srcFileSavedInServer), CMyFileX.autoToAbsoluteFilePath(markedfn));
		}
		// The last configured scale size is the key passed to getWaterMarkSize on both routes
		// below.
		int[] scalesizes = imageLibConfig.getScaleSizes();
		if (imageLibConfig.isCmdUsed()) {
			ImageObj src = new ImageObj(markedfn);
			// 自动转换bmp图片格式
			if ("bmp".equals(fext.toLowerCase())) {
				String bmp2type = info.getConvertToImageType();
				if (!CMyString.isEmpty(bmp2type) && !"bmp".equals(bmp2type)) {
					try {
						ImageMagickCmd.convertBmp(src, bmp2type);
						fext = bmp2type;
						// convertBmp leaves the converted file in src.filename; only its bare name
						// is kept as the new marked file name.
						markedfn = CMyFile.extractFileName(src.filename);
					} catch (Exception e) {
						throw new WCMException("转换图片[" + markedfn + "]为[" + bmp2type + "]失败", e);
					}
				}
			}
			if (info.isAddMark()) {
				int[] arMarkpos = info.getMarkPos();

				// 水印文件
				String watermarkfile = info.getMarkImageFile();
				ImageObj watermark = new ImageObj();
				watermark.setFilename(watermarkfile);
				// The watermark name is made absolute by prefixing its mapped directory. A fresh
				// ST temp name is reserved in case addWatermarkWithCmd must scale the watermark
				// down first.
				watermarkfile = fileman.mapFilePath(watermarkfile, 0) + watermarkfile;
				String tempwatermarkfile = fileman.getNextFileName("ST", CMyFile.extractFileExt(watermarkfile), CMyDateTime.now(), true);
				ImageObj tempwatermark = new ImageObj(tempwatermarkfile, 0, 0);

				// 添加水印
				addWatermarkWithCmd(imageLibConfig, scalesizes[scalesizes.length - 1], watermark, tempwatermark, watermarkfile, tempwatermarkfile, src.filename, arMarkpos);
			}
		} else {
			// The object route writes the converted image as a new W0 file and deletes the old
			// marked copy. markedfn then points at the converted file.
			IMagicImage magicImage = (IMagicImage) DreamFactory.createObjectById("IMagicImage");
			// 自动转换bmp图片格式
			if ("bmp".equals(fext.toLowerCase())) {
				String bmp2type = info.getConvertToImageType();
				if (!CMyString.isEmpty(bmp2type) && !"bmp".equals(bmp2type)) {
					try {
						magicImage.initMagicImage(markedfn);
						magicImage.convertImageFormat(bmp2type);
						String temp = magicImage.writeImageToWCMData("W0");
						fileman.deleteFile(markedfn);
						markedfn = temp;
					} catch (Exception e) {
						throw new WCMException("转换图片[" + markedfn + "]为[" + bmp2type + "]失败", e);
					}
				}
			}
			// 是否需要加水印
			if (info.isAddMark()) {
				// A watermark width of 0 or less means no watermark for this size, so the marked
				// copy stays unmarked.
				int nWaterWidth = imageLibConfig.getWaterMarkSize(scalesizes[scalesizes.length - 1]);
				if (nWaterWidth > 0) {
					magicImage.initMagicImage(info.getMarkImageFile());
					addWaterMark(markedfn, magicImage, nWaterWidth, info.getMarkPos());
				}
			}
		}
		// Stored last because the BMP conversion may have replaced the file name.
		document.setAttribute("SRCFILEMARKED", markedfn);
	}

	/**
	 * In command mode this delegates to scaleImageWithCmd and returns null, although the delegate
	 * has already set RelateWords. Otherwise it works on a W0 working copy of the source and
	 * converts it from BMP if asked. In edit mode it deletes old scaled files that nothing uses
	 * any more. It then writes the thumbnail and the standard sizes and stores their joined names
	 * in RelateWords. The working copy is deleted in the finally block whether scaling succeeds or
	 * fails.
	 */
	protected String scaleImage0(ImageInfo _imageInfo, Document _document) throws WCMException {
		IImageLibConfig imageLibConfig = (IImageLibConfig) DreamFactory.createObjectById("IImageLibConfig");
		int[] pScaleSizes = imageLibConfig.getScaleSizes();
		if (imageLibConfig.isCmdUsed()) {
			scaleImageWithCmd(imageLibConfig, _imageInfo, _document);
			return null;
		}
		// A copy is scaled rather than the stored source, so the original file under SRCFILE is
		// never altered here.
		String sSrcImage = saveImageFileToServer(_imageInfo.getImageFileName(), "W0");
		IMagicImage magicImage = (IMagicImage) DreamFactory.createObjectById("IMagicImage");
		try {
			magicImage.initMagicImage(sSrcImage);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label6", "初始化原始图片失败！[File=") + sSrcImage + "]", e);
		}
		// The BMP test uses the extension of the name from ImageInfo, not of the working copy.
		if (CMyFile.extractFileExt(_imageInfo.getImageFileName()).equalsIgnoreCase("BMP")) {
			// 完成BMP图片的类型转换 如果指定的目标类型是空，或者是bmp，则不进行任何处理
			String bmp2type = _imageInfo.getConvertToImageType();
			if (!CMyString.isEmpty(bmp2type) && !"bmp".equals(bmp2type)) {
				try {
					magicImage.initMagicImage(sSrcImage);
					magicImage.convertImageFormat(bmp2type);
					// The pre-conversion copy is deleted right away. sSrcImage then names the
					// converted copy, which the finally block deletes.
					String sTemp = sSrcImage;
					sSrcImage = magicImage.writeImageToWCMData("W0");
					CMyFile.deleteFile(convertToAbsolutePath(sTemp));
				} catch (Exception e) {
					throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label7", "转换图片[") + sSrcImage + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label8", "]为[")
							+ bmp2type + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label9", "]失败"), e);
				}
			}
		}
		// This is passed as null, so writeImage2File takes its new-file branch for every size and
		// each save gets fresh W0 names.
		String[] pOldFileNames = null;
		// In edit mode RelateWords still holds the previous scaled names. deleteUnUsedImages
		// removes those that no quoting document or appendix still references.
		if (!_document.isAddMode()) {
			String names = _document.getRelateWords();
			if (!CMyString.isEmpty(names)) {
				deleteUnUsedImages(names, _document.getId());
			}
		}
		// The capacity is only an estimate of about 24 characters per file name; the buffer grows
		// if names are longer.
		StringBuffer result = new StringBuffer(24 * (pScaleSizes.length + 1));
		try {
			// 生成缩略图。
			magicImage.scaleImage(75, 75);
			String fn = writeImage2File(magicImage, pOldFileNames, 0);
			result.append(fn);

			// 生成标准尺寸的图片。
			int nWidth = (int) magicImage.getWidth();
			int nHeight = (int) magicImage.getHeight();
			// With the "width" style, scaling always follows the width. With "auto", it follows
			// the width only when the image is wider than tall. Any other style follows the
			// height. Example: auto with 800x600 scales by width; with 600x800 it scales by
			// height.
			boolean bScaleWidth = "width".equals(imageLibConfig.getScaleStyle()) || ("auto".equalsIgnoreCase(imageLibConfig.getScaleStyle()) && nWidth > nHeight);
			// 如果是按宽度缩放，则宽度作为依据，否则高度。
			int nCurrScale = bScaleWidth ? nWidth : nHeight;
			int nScaleSize = 0;
			int len = pScaleSizes.length;
			// 缩略图从第二个尺寸开始即被生成。0就是缩略图尺寸
			for (int i = 1; i < len; i++) {
				nScaleSize = pScaleSizes[i];
				if (nScaleSize > nCurrScale) {
					break;
				}
				if (bScaleWidth) {
					magicImage.scaleImage(nScaleSize, 0);
				} else {
					magicImage.scaleImage(0, nScaleSize);
				}
				fn = writeImage2File(magicImage, pOldFileNames, i);
				result.append(",").append(fn);
			}
		} catch (WCMException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label10", "缩放图片失败！"), e);
		} finally {
			CMyFile.deleteFile(convertToAbsolutePath(sSrcImage));
		}
		// RelateWords lists the thumbnail name first, then each produced size in configuration
		// order.
		_document.setRelateWords(result.toString());
		return result.toString();
	}

	/**
	 * The command route scales the file named in ImageInfo directly; saveImageInfo has already set
	 * that name to the server copy. It writes the thumbnail and each standard size. Each standard
	 * size is watermarked right after it is written; the thumbnail is never watermarked. Only bare
	 * file names go into the result.
	 */
	private String scaleImageWithCmd(IImageLibConfig conf, ImageInfo info, Document _document) throws WCMException {
		String sSrcImage = info.getImageFileName();
		FilesMan fileman = FilesMan.getFilesMan();
		if (!_document.isAddMode()) {
			String names = _document.getRelateWords();
			if (!CMyString.isEmpty(names)) {
				deleteUnUsedImages(names, _document.getId());
			}
		}
		int[] pScaleSizes = conf.getScaleSizes();

		// 预处理加水印问题
		boolean zAddWatermark = info.isAddMark();
		int[] arMarkpos = info.getMarkPos();

		// 水印文件
		String watermarkfile = null;
		String tempwatermarkfile = null;
		ImageObj watermark = null;
		ImageObj tempwatermark = null;

		StringBuffer result = new StringBuffer(24 * (pScaleSizes.length + 1));
		try {
			if (zAddWatermark) {
				watermarkfile = info.getMarkImageFile();
				watermark = new ImageObj();
				watermark.setFilename(watermarkfile);
				watermarkfile = fileman.mapFilePath(watermarkfile, 0) + watermarkfile;
				tempwatermarkfile = fileman.getNextFileName("ST", CMyFile.extractFileExt(watermarkfile), CMyDateTime.now(), true);
				tempwatermark = new ImageObj(tempwatermarkfile, 0, 0);
			}
			ImageObj srcimg = new ImageObj();
			srcimg.setFilename(sSrcImage);
			String fext = CMyFile.extractFileExt(sSrcImage);
			// 自动转换bmp图片格式
			if ("bmp".equals(fext.toLowerCase())) {
				String bmp2type = info.getConvertToImageType();
				if (!CMyString.isEmpty(bmp2type) && !"bmp".equals(bmp2type)) {
					try {
						// After conversion, fext becomes the target type, so every output file
						// below gets the new extension.
						ImageMagickCmd.convertBmp(srcimg, bmp2type);
						fext = bmp2type;
					} catch (Exception e) {
						throw new WCMException("转换图片[" + sSrcImage + "]为[" + bmp2type + "]失败", e);
					}
				}
			}
			// 生成75x75的缩略图
			String fn = fileman.getNextFileName("W0", fext, CMyDateTime.now(), true);
			ImageObj dstimg = new ImageObj(fn, 75, 75);
			ImageMagickCmd.scale(srcimg, dstimg);
			result.append(CMyFile.extractFileName(fn));

			// 生成标准图片
			int nScaleSize = 0;
			// 如果是按宽度缩放，则宽度作为依据，否则高度
			boolean bScaleWidth = "width".equals(conf.getScaleStyle()) || ("auto".equalsIgnoreCase(conf.getScaleStyle()) && srcimg.width > srcimg.height);
			if (bScaleWidth) {
				int nCurrScale = srcimg.width;
				// Only the width and file name of dstimg change on each pass; the height stays 0
				// for the whole width-based loop.
				dstimg.height = 0;
				// 从第二个尺寸开始才是标准图片
				int len = pScaleSizes.length;
				for (int i = 1; i < len; i++) {
					nScaleSize = pScaleSizes[i];
					if (nScaleSize > nCurrScale) {
						break;
					}
					fn = fileman.getNextFileName("W0", fext, CMyDateTime.now(), true);
					// 如果尺寸等于原图尺寸，直接把原图文件拷贝一份，再按需加水印
					if (nScaleSize == nCurrScale) {
						result.append(",").append(CMyFile.extractFileName(fn));
						String sOriginalImage = srcimg.filename;
						CMyFile.copyFile(sOriginalImage, fn);
						if (zAddWatermark) {
							addWatermarkWithCmd(conf, nScaleSize, watermark, tempwatermark, watermarkfile, tempwatermarkfile, fn, arMarkpos);
						}
						break;
					}
					dstimg.width = nScaleSize;
					dstimg.filename = fn;
					ImageMagickCmd.scale(srcimg, dstimg);
					if (zAddWatermark) {
						addWatermarkWithCmd(conf, nScaleSize, watermark, tempwatermark, watermarkfile, tempwatermarkfile, fn, arMarkpos);
					}
					result.append(",").append(CMyFile.extractFileName(fn));
				}
			} else {
				// This mirrors the width branch, using the height as the limit and zeroing
				// dstimg.width.
				int nCurrScale = srcimg.height;
				dstimg.width = 0;
				// 从第二个尺寸开始才是标准图片
				int len = pScaleSizes.length;
				for (int i = 1; i < len; i++) {
					nScaleSize = pScaleSizes[i];
					if (nScaleSize > nCurrScale) {
						break;
					}
					fn = fileman.getNextFileName("W0", fext, CMyDateTime.now(), true);
					if (nScaleSize == nCurrScale) {
						result.append(",").append(CMyFile.extractFileName(fn));
						String sOriginalImage = srcimg.filename;
						CMyFile.copyFile(sOriginalImage, fn);
						if (zAddWatermark) {
							addWatermarkWithCmd(conf, nScaleSize, watermark, tempwatermark, watermarkfile, tempwatermarkfile, fn, arMarkpos);
						}
						break;
					}
					dstimg.height = nScaleSize;
					dstimg.filename = fn;
					ImageMagickCmd.scale(srcimg, dstimg);
					if (zAddWatermark) {
						addWatermarkWithCmd(conf, nScaleSize, watermark, tempwatermark, watermarkfile, tempwatermarkfile, fn, arMarkpos);
					}
					result.append(",").append(CMyFile.extractFileName(fn));
				}
			}
		} catch (Exception e) {
			throw new WCMException("缩放图片失败！", e);
		}
		_document.setRelateWords(result.toString());
		return result.toString();
	}

	/**
	 * Reduces an img src to a bare file name. Text after the last '/' is returned; a value without
	 * '/' is kept only if it starts with "W0"; anything else, and null, gives "". Example:
	 * "a/b/W0x.jpg" gives "W0x.jpg"; "x.jpg" gives "".
	 */
	private String getWebPic(String attributeValue) {
		String sResult = "";
		if (null != attributeValue) {
			int nIndex = attributeValue.lastIndexOf('/');
			if (nIndex >= 0) {
				sResult = attributeValue.substring(nIndex + 1);
			} else if (attributeValue.startsWith("W0")) {
				sResult = attributeValue;
			}
		}
		return sResult;
	}

	/**
	 * Builds one comma-joined string of names still in use. These come from img elements marked
	 * fromphoto="1" in the HTML of every document quoting this image, and from the files of
	 * appendixes whose RelatePhotoIds equals the image id with APPFLAG 20. Each name in the given
	 * list that is not found in that string is deleted.
	 */
	private void deleteUnUsedImages(String names, int nPhotoDocId) throws WCMException {
		// 第一步：查询图片所在主文档的所有图片字段，查找是否 存在这个图片
		// 1 取出引用图片的所有图片文档 (提取该文档的所有图片)
		IImageLibMgr m_libManager = (IImageLibMgr) DreamFactory.createObjectById("IImageLibMgr");
		// The quoting documents are fetched through a DreamFactory-created IImageLibMgr, not
		// through this instance.
		Documents docs = m_libManager.getDocumentsQuoteImage(nPhotoDocId);
		Document tempDoc = null;
		String sUsedUrl = "";
		// 2 从正文中提取来自图片库的图片链接
		int size = docs.size();
		for (int i = 0; i < size; i++) {
			tempDoc = (Document) docs.getAt(i);
			if (null != tempDoc) {
				HtmlElementFinder finder = new HtmlElementFinder(tempDoc.getHtmlContent());
				HtmlElement photo = null;
				String photourl = null;
				while ((photo = finder.findNextElement("img")) != null) {
					if ("1".equals(photo.getAttributeValue("fromphoto"))) {
						photourl = getWebPic(photo.getAttributeValue("src"));
						// getWebPic yields "" for src values it cannot reduce, so those are not
						// recorded as used.
						if (!photourl.equals("")) {
							sUsedUrl += photourl + ",";
						}
					}
				}
			}
		}

		// 3 查找图片集
		String sWhere = "RelatePhotoIds = ? AND APPFLAG = 20";
		WCMFilter filter = new WCMFilter("WCMAPPENDIX", sWhere, "");
		// The photo id is bound as a string value for the single placeholder in sWhere.
		filter.addSearchValues(nPhotoDocId + "");
		Appendixes appendixs = Appendixes.openWCMObjs(null, filter);
		Appendix tempAppendix = null;
		int size1 = appendixs.size();
		for (int i = 0; i < size1; i++) {
			tempAppendix = (Appendix) appendixs.getAt(i);
			if (null != tempAppendix) {
				if (null != tempAppendix.getFile()) {
					sUsedUrl += tempAppendix.getFile() + ",";
				}
			}
		}
		// 4 对比这些url 和删除旧的图片文件
		// 要删除的图片文件  
		String[] temp = names.split(",");
		FilesMan fileMan = FilesMan.getFilesMan();
		int len = temp.length;
		for (int i = 0; i < len; i++) {
			// Matching is by substring over the whole joined string, so a name counts as used if
			// it appears anywhere in it, not only as an exact entry.
			if (sUsedUrl.indexOf(temp[i]) < 0) {
				fileMan.deleteFile(temp[i]);
			}
		}
	}

	/**
	 * The allowed watermark width comes from the config for this scale size; 0 or less means no
	 * watermark. A watermark wider than allowed is first scaled into the temp file and that file
	 * is applied; otherwise the watermark file is applied as is.
	 */
	private void addWatermarkWithCmd(IImageLibConfig conf, int nScaleSize, ImageObj watermark, ImageObj tempwatermark, String watermarkfile, String tempwatermarkfile, String fn, int[] arMarkpos) throws Exception {
		int nWatermarkWidth = conf.getWaterMarkSize(nScaleSize);
		if (nWatermarkWidth <= 0) {
			return;
		}
		int w = watermark.width;
		if (w > nWatermarkWidth) {
			int h = watermark.height;
			tempwatermark.width = nWatermarkWidth;

			// Integer arithmetic decides the height. If the proportional height is 10 or less, the
			// original height is kept; otherwise the height is set to 0. Example: a 200x20
			// watermark with width 80 gives 20*80/200 = 8, so the height stays 20. A 200x100
			// watermark gives 40, so the height becomes 0.
			if (h * nWatermarkWidth / w <= 10) {
				tempwatermark.height = h;
			} else {
				tempwatermark.height = 0;
			}
			ImageMagickCmd.scale(watermark, tempwatermark);
			ImageMagickCmd.addWaterkmark(tempwatermarkfile, fn, arMarkpos);
		} else {
			ImageMagickCmd.addWaterkmark(watermarkfile, fn, arMarkpos);
		}
	}

	/**
	 * Overwrites the old file at this index when one exists and returns its bare name. Otherwise
	 * it writes a new W0 file and returns the name writeImageToWCMData gives.
	 */
	private String writeImage2File(IMagicImage _magicImage, String[] _oldFileNames, int _index) throws Exception {
		String fn = null;
		if (_oldFileNames != null && _oldFileNames.length > _index) {
			fn = _oldFileNames[_index];
			_magicImage.writeImage(fn);
			fn = CMyFile.extractFileName(fn);
		} else {
			fn = _magicImage.writeImageToWCMData("W0");
		}
		return fn;
	}

	/**
	 * 根据ImageInfo信息缩放图片，并把生成的文件记录到文档中
	 * 
	 * @param _imageInfo 从Web传入的图片信息对象
	 * @param _document 图片对应的文档
	 * @return 缩放后的图片文件名，以逗号分隔
	 */
	protected String scaleImage(ImageInfo _imageInfo, Document _document) throws WCMException {
		IMagicImage magicImage = (IMagicImage) DreamFactory.createObjectById("IMagicImage");
		IImageLibConfig imageLibConfig = (IImageLibConfig) DreamFactory.createObjectById("IImageLibConfig");
		String sSrcImageFilePath = saveImageFileToServer(_imageInfo.getImageFileName(), "W0");
		int[] pScaleSizes = imageLibConfig.getScaleSizes();
		// 完成BMP图片的类型转换 如果指定的目标类型是空，或者是bmp，则不进行任何处理
		if (CMyFile.extractFileExt(_imageInfo.getImageFileName()).equalsIgnoreCase("BMP")) {
			String bmp2type = _imageInfo.getConvertToImageType();
			if (!CMyString.isEmpty(bmp2type) && !"bmp".equals(bmp2type)) {
				try {
					magicImage.initMagicImage(sSrcImageFilePath);
					magicImage.convertImageFormat(_imageInfo.getConvertToImageType());
					// From here on the converted W0 copy is the image that gets scaled.
					sSrcImageFilePath = magicImage.writeImageToWCMData("W0");
				} catch (Exception e) {
					throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label7", "转换图片[") + sSrcImageFilePath + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label8", "]为[")
							+ _imageInfo.getConvertToImageType() + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label9", "]失败"), e);
				}
			}
		}
		FilesMan filesMan = FilesMan.getFilesMan();
		StringBuffer sbImageFiles = new StringBuffer(24 * (pScaleSizes.length + 1));
		String[] pOldFileNames = null;
		if (!_document.isAddMode()) {
			pOldFileNames = ImageLibHelper.getAllImageFiles(_document);
		}
		try {
			magicImage.initMagicImage(sSrcImageFilePath);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label6", "初始化原始图片失败！[File=") + sSrcImageFilePath + "]", e);
		}
		try {
			// 宽大于高时按宽度缩放，否则按高度缩放
			boolean bScaleWidth = magicImage.getWidth() > magicImage.getHeight();
			for (int i = 0; i < pScaleSizes.length; i++) {
				// 图片尺寸小于目标尺寸时不再生成
				int nCurrScale = (int) (bScaleWidth ? magicImage.getWidth() : magicImage.getHeight());
				// Index 0 is always written. A later size stops the loop when it exceeds the
				// current dimension; an equal size is still written.
				if (i != 0 && nCurrScale < pScaleSizes[i]) {
					break;
				}
				// 按宽度和高度从缓冲图片中创建图片
				if (bScaleWidth) {
					// For index 0 the other dimension is fixed at 75. Example: if sizes[0] is 75,
					// the thumbnail is requested as 75x75. Later indexes pass 0 for the other
					// dimension.
					magicImage.scaleImage(pScaleSizes[i], i == 0 ? 75 : 0);
				} else {
					magicImage.scaleImage(i == 0 ? 75 : 0, pScaleSizes[i]);
				}
				String sCurrFileName = null;
				// 当旧文件不为空的时候，替换旧文件，否者另存新文件
				if (pOldFileNames != null && pOldFileNames.length > i) {
					// The stored old name is mapped to its directory for writing, but the bare
					// name is what goes into the result.
					String sOldFilePath = filesMan.mapFilePath(pOldFileNames[i], 0) + pOldFileNames[i];
					magicImage.writeImage(sOldFilePath);
					sCurrFileName = pOldFileNames[i];
				} else {
					sCurrFileName = magicImage.writeImageToWCMData("W0");
				}
				if (i > 0) {
					sbImageFiles.append(',');
				}
				sbImageFiles.append(sCurrFileName);
			}
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label10", "缩放图片失败！"), e);
		}
		_document.setRelateWords(sbImageFiles.toString());
		return sbImageFiles.toString();
	}

	/**
	 * Returns without work when there are no files or no mark is requested. The watermark is
	 * loaded once and shared by every call below. Files and scale sizes are paired by index, so
	 * the thumbnail at index 0 uses sizes[0]. The loop stops when the files run out.
	 */
	private void addWaterMark(ImageInfo _imageInfo, String[] _pScaleImageFiles) throws WCMException {
		if (_pScaleImageFiles == null || _pScaleImageFiles.length <= 0) {
			return;
		} else if (!_imageInfo.isAddMark()) {
			return;
		}
		IMagicImage warterMarkImage = new MagicImageImpl();
		try {
			warterMarkImage.initMagicImage(_imageInfo.getMarkImageFile());
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label12", "读取水印文件[") + _imageInfo.getMarkImageFile() + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label13", "]失败！"));
		}
		IImageLibConfig imageLibConfig = (IImageLibConfig) DreamFactory.createObjectById("IImageLibConfig");
		int[] pScaleSizes = imageLibConfig.getScaleSizes();
		try {
			int scaleImagesCount = _pScaleImageFiles.length;
			int nWaterWidth = 0;
			int[] pWaterMarkpos = _imageInfo.getMarkPos();
			for (int i = 0; i < pScaleSizes.length; i++) {
				if (scaleImagesCount > i) {
					// A size whose configured watermark width is 0 or less leaves that file
					// unmarked.
					nWaterWidth = imageLibConfig.getWaterMarkSize(pScaleSizes[i]);
					if (nWaterWidth > 0) {
						addWaterMark(_pScaleImageFiles[i], warterMarkImage, nWaterWidth, pWaterMarkpos);
					}
				} else {
					break;
				}
			}
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label14", "图片加水印失败！"), e);
		}
	}

	/**
	 * Watermarks one existing file in place. In command mode it follows the same steps as
	 * markOriginalImg, keyed by the last configured scale size. Otherwise the watermark width
	 * comes from the system setting described below.
	 */
	public void addWaterMark(String _sImageFile, String _sWaterMarkFile, int[] _pWarterMarkPos) throws Exception {
		IImageLibConfig imageLibConfig = (IImageLibConfig) DreamFactory.createObjectById("IImageLibConfig");
		FilesMan fileman = FilesMan.getFilesMan();
		int[] scalesizes = imageLibConfig.getScaleSizes();

		//=== 调用本地化命令加水印
		if (imageLibConfig.isCmdUsed()) {
			ImageObj src = new ImageObj(_sImageFile);
			int[] arMarkpos = _pWarterMarkPos;

			// 水印文件
			String watermarkfile = _sWaterMarkFile;
			ImageObj watermark = new ImageObj();
			watermark.setFilename(watermarkfile);
			watermarkfile = fileman.mapFilePath(watermarkfile, 0) + watermarkfile;
			String tempwatermarkfile = fileman.getNextFileName("ST", CMyFile.extractFileExt(watermarkfile), CMyDateTime.now(), true);
			ImageObj tempwatermark = new ImageObj(tempwatermarkfile, 0, 0);

			// 添加水印
			addWatermarkWithCmd(imageLibConfig, scalesizes[scalesizes.length - 1], watermark, tempwatermark, watermarkfile, tempwatermarkfile, src.filename, arMarkpos);
			return;
		}

		//=== 使用MagicImage加水印
		IMagicImage oSrcMagicImage = (IMagicImage) DreamFactory.createObjectById("IMagicImage");
		IMagicImage oWaterMarkMagicImage = (IMagicImage) DreamFactory.createObjectById("IMagicImage");
		try {
			oSrcMagicImage.initMagicImage(_sImageFile);
			oWaterMarkMagicImage.initMagicImage(_sWaterMarkFile);
		} catch (Exception e) {
			// Both images are loaded in one try, so the message names only the source file even if
			// the watermark failed to load.
			throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label15", "初始化图片[") + _sImageFile + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label13", "]失败！"), e);
		}
		// 计算水印大小
		int nWidth;
		try {
			// A setting of 1 or more is a pixel width; below 1 it is a fraction of the source
			// width. If the result is wider than the source, it is halved. Example: the default
			// "50" on a 40-pixel image gives 25; 0.25 on an 800-pixel image gives 200.
			float fConfigValue = Float.parseFloat(ConfigServer.getServer().getSysConfigValue("WATERMARK_SIZE_FOR_DOC_APPENDIX", "50"));
			double nSrcWidth = oSrcMagicImage.getWidth();
			nWidth = (int) ((fConfigValue >= 1) ? fConfigValue : Math.round(nSrcWidth * fConfigValue));
			if (nWidth > (int) Math.round(nSrcWidth)) {
				nWidth = Math.round(nWidth) / 2;
			}
		} catch (Exception e) {
			throw new WCMException("获取系统配置和源图片的宽度失败！", e);
		}
		addWaterMark(_sImageFile, oWaterMarkMagicImage, nWidth, _pWarterMarkPos);
	}

	/**
	 * Loads the target and shrinks the watermark to the allowed width if it is wider. It then
	 * applies the watermark at the given position, writes the result to a system temp file and
	 * moves that file over the target. A failure of the final move is only logged, so callers go
	 * on with the unmarked file.
	 */
	private void addWaterMark(String _sImageFile, IMagicImage _warterMarkImage, int _nWarterWidth, int[] _pWarterMarkPos) throws WCMException {
		IMagicImage oSrcMagicImage = (IMagicImage) DreamFactory.createObjectById("IMagicImage");
		boolean bScaleWidth = true;
		try {
			oSrcMagicImage.initMagicImage(_sImageFile);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label15", "初始化图片[") + _sImageFile + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label13", "]失败！"), e);
		}
		// This starts as the file the watermark was loaded from. It is replaced by a temp file
		// once the watermark is scaled, and that file is what gets applied.
		String sWaterMarkImageFile = _warterMarkImage.getSrcImageFileName();
		try {
			// 如果是按高度缩放水印，进行旋转
			if (!bScaleWidth) {
				// 对图片进行90度旋转, 旋转后水印图片源已经变化
				_warterMarkImage.rotateImage(90);
				// 获得旋转后的图片文件
				sWaterMarkImageFile = _warterMarkImage.writeImageToSystemTemp();
				// 重新读取旋转后的图片文件
				_warterMarkImage.initMagicImage(sWaterMarkImageFile);
			}
			int w = (int) _warterMarkImage.getWidth();
			if (w > _nWarterWidth) {
				// 对对应尺寸的水印图片进行缩放
				_warterMarkImage.scaleImage(_nWarterWidth, 0);
				// 获得新的水印文件
				sWaterMarkImageFile = _warterMarkImage.writeImageToSystemTemp();
			}
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label16", "水印文件[") + sWaterMarkImageFile + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label17", "]缩放失败！"), e);
		}
		String sTempImageFile = null;
		try {
			// 给源图片添加处理过后的水印
			oSrcMagicImage.addWaterMark(sWaterMarkImageFile, _pWarterMarkPos);
			// 获取处理后的图片文件
			sTempImageFile = oSrcMagicImage.writeImageToSystemTemp();
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label18", "给文件[") + _sImageFile + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label19", "]添加水印[")
					+ sWaterMarkImageFile + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label13", "]失败！"), e);
		}
		try {
			// 将生成后的图片覆盖原始图片
			oSrcMagicImage.initMagicImage(sTempImageFile);
			// The target name is made absolute before the move, because callers may pass a bare
			// stored name.
			CMyFile.moveFile(sTempImageFile, CMyFileX.autoToAbsoluteFilePath(_sImageFile));
		} catch (Exception e) {
			logger.error(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label18", "给文件[") + _sImageFile + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label19", "]添加水印[")
					+ sWaterMarkImageFile + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label13", "]失败！"), e);
		}
	}

	/**
	 * Resolves the source, reserves the next file name under the given path flag with the same
	 * extension, and copies the file into the mapped directory. It returns the bare new name, not
	 * the path. Callers use "W0" for working copies and "P0" for stored originals.
	 */
	private String saveImageFileToServer(String _sImageFileName, String _sPathFlag) throws WCMException {
		FilesMan filesMan = FilesMan.getFilesMan();
		String sImageFileName = convertToAbsolutePath(_sImageFileName);
		String sNewFileName = filesMan.getNextFileName(_sPathFlag, CMyFile.extractFileExt(sImageFileName));
		String sNewFilePath = filesMan.mapFilePath(sNewFileName, 0) + sNewFileName;
		try {
			CMyFile.copyFile(sImageFileName, sNewFilePath);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label20", "保存文件[") + sImageFileName + "]-->[" + sNewFilePath + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label13", "]失败！"), e);
		}
		return sNewFileName;
	}

	/**
	 * An existing path is returned unchanged. Otherwise the mapped directory is prefixed. If the
	 * mapping throws, the original name is checked again, and a missing file raises an error
	 * naming the path that was tried.
	 */
	private String convertToAbsolutePath(String _sImageFileName) throws WCMException {
		FilesMan filesMan = FilesMan.getFilesMan();
		String sImageFileName = _sImageFileName;
		if (CMyFile.fileExists(sImageFileName)) {
			return sImageFileName;
		}
		try {
			sImageFileName = filesMan.mapFilePath(_sImageFileName, 0) + _sImageFileName;
		} catch (WCMException e) {
			// 映射失败时按原路径继续检查
		}
		if (!CMyFile.fileExists(sImageFileName)) {
			throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label21", "指定的图片文件[") + sImageFileName + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label4", "]不存在！"));
		}
		return sImageFileName;
	}

	/**
	 * In add mode this builds a new type-10 document whose content is the title and whose SRCFILE
	 * holds a P0 copy. In edit mode it loads the document, checks edit rights, and swaps the
	 * source when a different non-empty file name arrives. Both modes then mark the original,
	 * scale, watermark, record the watermark settings and save.
	 */
	public ImageInfo saveImageInfo(ImageInfo _imageInfo) throws WCMException {
		if (_imageInfo == null) // 如果该图片不存在
		{
			throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label1", "传入的ImageInfo为空！"));
		}
		DocumentMgr documentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
		// 如果是添加模式，完成图片的添加操作
		Document document = null;
		String sSrcFileSavedInServer = null;
		try {
			if (_imageInfo.isAddMode()) {
				document = Document.createNewInstance();
				document.setType(10);
				document.setContent(_imageInfo.getImageTitle());
				// 将原始图片拷贝到指定文件目录中
				sSrcFileSavedInServer = saveImageFileToServer(_imageInfo.getImageFileName(), "P0");
				document.setAttribute("SRCFILE", sSrcFileSavedInServer);
				document.setReleaseTime(CMyDateTime.now());
			}
			// 如果是修改模式，则获取原有的图片对象
			else {
				document = Document.findById(_imageInfo.getId());
				document.canEdit(ContextHelper.getLoginUser());
				sSrcFileSavedInServer = document.getAttributeValue("SRCFILE");
				// The comparison ignores case, so a name that differs only in case keeps the old
				// source. When the source is swapped, the old file is deleted before the new copy
				// is saved.
				if (!sSrcFileSavedInServer.equalsIgnoreCase(_imageInfo.getImageFileName()) && _imageInfo.getImageFileName() != null && _imageInfo.getImageFileName().length() > 0) {
					try {
						CMyFile.deleteFile(convertToAbsolutePath(sSrcFileSavedInServer));
						sSrcFileSavedInServer = saveImageFileToServer(_imageInfo.getImageFileName(), "P0");
						document.setAttribute("SRCFILE", sSrcFileSavedInServer);
					} catch (CMyException e) {
						throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label2", "保存文件失败！"), e);
					}
				}
			}
			try {
				markOriginalImg(document, sSrcFileSavedInServer, _imageInfo);
			} catch (WCMException ex) {
				// A WCMException passes through unchanged; other failures from markOriginalImg
				// become a save-failed error.
				throw ex;
			} catch (Exception ex) {
				throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label2", "保存文件失败！"), ex);
			}
			// 缩放图片
			_imageInfo.setImageFileName(sSrcFileSavedInServer);
			String sImageFiles = scaleImage0(_imageInfo, document);
			// 添加水印
			addWaterMark(_imageInfo, CMyString.split(sImageFiles, ","));
			document.setAttribute("WATERMARKFILE", _imageInfo.getMarkImageFile());
			int[] sWaterMarkPos = _imageInfo.getMarkPos();
			// The positions are joined with a trailing comma: {1,2} becomes "1,2,", and a null or
			// empty array becomes "".
			String pos = "";
			if (sWaterMarkPos != null && sWaterMarkPos.length > 0) {
				for (int i = 0; i < sWaterMarkPos.length; i++) {
					pos += sWaterMarkPos[i] + ",";
				}
			}
			document.setAttribute("WATERMAREKPOS", pos);
			int nDocChannelId = _imageInfo.getImageKindId();
			// The main channel is set only in add mode. A missing channel throws before anything
			// is saved.
			if (_imageInfo.isAddMode()) {
				// 获取文档所在栏目对象
				Channel docChannel = Channel.findById(nDocChannelId);
				if (docChannel == null) {
					throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label3", "指定的主分类[ID=") + nDocChannelId + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label4", "]不存在！"));
				}
				document.setChannel(docChannel);
			}
			if (_imageInfo.isAddMode())
				document.setTitle(_imageInfo.getImageTitle());
			document = documentMgr.save(document);
			if (_imageInfo.isAddMode()) {
				int[] pOtherChannelIds = _imageInfo.getOtherImageKinedId();
				//创建文档时，设置其他分类
				for (int i = 0; i < pOtherChannelIds.length; i++) {
					if (pOtherChannelIds[i] != nDocChannelId) {
						Channel channel = Channel.findById(pOtherChannelIds[i]);
						if (channel == null) {
							throw new WCMException(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label5", "指定分类[ID=") + pOtherChannelIds[i] + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label4", "]不存在！"));
						}
						documentMgr.quoteTo(document, channel);
					}
				}
			}
			_imageInfo.setId(document.getId());
			return _imageInfo;
		} finally {
			// In edit mode a document still locked at this point is released for the login user,
			// whether the save succeeded or threw.
			if (!_imageInfo.isAddMode() && document != null && document.isLocked()) {
				document.cancelUpdate(ContextHelper.getLoginUser());
			}
		}
	}

	/**
	 * 从文档图片引用表中移除指定文档对指定图片的引用关系
	 * 
	 * @param _nDocumentId 文档ID
	 * @param _nImageId 图片ID
	 * @exception WCMException 如果执行出错
	 */
	public void deleteDocumentQuoteImage(int _nDocumentId, int _nImageId) throws WCMException {
		// Removes the single row for this document and image pair; both ids are bound as
		// parameters.
		String SQL_DELETE_DOC_QUOTE_IMG[] = new String[] { "delete from WCMDocQuoteImage where DocId=? and QuoteImageId=?" };
		int pParameters[] = new int[] { _nDocumentId, _nImageId };
		m_oDBMgr.sqlExecuteUpdate(SQL_DELETE_DOC_QUOTE_IMG, pParameters);
	}

	/**
	 * 根据文档ID从文档图片引用表中移除其它在不包括_sExcludeImageIds中的 图片引用关系
	 * 
	 * @param _nDocumentId 文档ID
	 * @param _sExcludeImageIds 在WCMDocQuoteImage表中不需要删除的图片ID
	 * @exception WCMException 如果执行出错
	 */
	public void deleteDocumentQuoteImage(int _nDocumentId, String _sExcludeImageIds) throws WCMException {
		// A null or empty exclude list deletes every quote row of the document.
		boolean bDeleteAll = (_sExcludeImageIds == null) || (_sExcludeImageIds.length() == 0);
		// 只允许以逗号分隔的整数ID拼入SQL
		if (!bDeleteAll && !_sExcludeImageIds.matches("\\s*-?\\d+\\s*(,\\s*-?\\d+\\s*)*")) {
			throw new WCMException("图片ID列表[" + _sExcludeImageIds + "]无效！");
		}
		String deleteSQL[] = new String[] { "delete from WCMDocQuoteImage where DocId=?" + ((bDeleteAll) ? "" : " and QuoteImageId not in(" + _sExcludeImageIds + ")") };
		int pParameters[] = new int[] { _nDocumentId };
		m_oDBMgr.sqlExecuteUpdate(deleteSQL, pParameters);
	}

	/**
	 * 根据文档ID从文档图片引用表中移除所有的图片引用关系
	 * 
	 * @param _nDocumentId 文档ID
	 * @exception WCMException 如果执行出错
	 */
	public void deleteDocumentQuoteImage(int _nDocumentId) throws WCMException {
		String deleteSQL[] = new String[] { "delete from WCMDocQuoteImage where DocId=?" };
		int pParameters[] = new int[] { _nDocumentId };
		m_oDBMgr.sqlExecuteUpdate(deleteSQL, pParameters);
	}

	/**
	 * 根据图片ID获取引用该图片的文档列表。
	 * 
	 * @param _nImageId 图片ID
	 * @exception WCMException 如果执行出错
	 */
	public Documents getDocumentsQuoteImage(int _nImageId) throws WCMException {
		WCMFilter filter = new WCMFilter("WCMDOCUMENT", SQL_GET_QUOTE_DOCUMENTS, "");
		// The query runs over a join of documents and quote rows. It returns the distinct DocIds
		// whose quote rows carry the bound image id.
		WCMFilter filter2 = new WCMFilter("wcmdocument d JOIN WCMDocQuoteImage q ON d.DocId = q.DocId", "q.QuoteImageId=? AND q.QuoteImageId IS NOT NULL", " ");
		filter2.setSelect(" DISTINCT q.DOCID");
		filter2.addSearchValues(0, _nImageId);
		return Documents.openWCMObjs(null, filter2);
	}

	/**
	 * 根据文档ID记录文档和图片的引用关系
	 * 
	 * @param _nDocumentId 文档ID
	 * @param _nImageId 发生引用的图片ID
	 * @exception WCMException 如果执行出错
	 */
	public void recordDocumentQuoteImage(int _nDocumentId, int _nImageId) throws WCMException {
		int[] pParameters = new int[] { _nDocumentId, _nImageId };
		// Checks first, then inserts, so calling twice with the same pair leaves a single row.
		boolean bExistsData = m_oDBMgr.sqlExecuteIntQuery(SQL_EXISTS_DOC_QUOTE_IMG, pParameters) > 0;
		if (bExistsData) {
			return;
		}
		m_oDBMgr.sqlExecuteUpdate(new String[] { SQL_INSERT_DOC_QUOTE_IMG }, pParameters);
	}

	/**
	 * 获取文档附件中符合条件，可以导入到图片库的附件。
	 * 
	 * @param _extraFilter 累加限制条件。
	 * @param _oChannelOrSite 指定节点或站点。
	 * @param _bIncludeImported 是否包括已经导入过图片库的附件。
	 * @return 附件列表。
	 */
	public Appendixes getImageAppendixes(final WCMFilter _extraFilter, final BaseChannel _oChannelOrSite, final boolean _bIncludeImported) throws WCMException {
		// The placeholders are positional, so the values are added in the order they appear in the
		// WHERE text. That order is flags 20 and 30, then 0 when already-imported appendixes are
		// excluded, then the site or channel id.
		int nParamIndex = 0;
		WCMFilter filter = new WCMFilter("", null, "");
		filter.addSearchValues(nParamIndex++, 20);
		filter.addSearchValues(nParamIndex++, 30);
		String sWhere = "AppFlag in(?, ?)";
		if (!_bIncludeImported) {
			sWhere += " and IsImportToImageLib=?";
			filter.addSearchValues(nParamIndex++, 0);
		}
		if (_oChannelOrSite != null) {
			String sSiteWhere;
			// For a site, the appendix's document must be placed (Modal=1) in some channel of that
			// site. For a channel, it must be placed in that channel. Both cases bind the same
			// single id.
			if (_oChannelOrSite.isSite()) {
				sSiteWhere = "exists(select WCMChannel.ChannelId from WCMChannel where WCMChannel.SiteId=? and WCMChnlDoc.ChnlId=WCMChannel.ChannelId)";
				sWhere += " and exists(select WCMChnlDoc.DocId from WCMChnlDoc where WCMChnlDoc.Modal=1 and " + sSiteWhere + " and WCMAppendix.AppDocId=WCMChnlDoc.DocId)";
			} else {
				sWhere += " and exists(select WCMChnlDoc.DocId from WCMChnlDoc where WCMChnlDoc.Modal=1 and WCMChnlDoc.ChnlId=? and WCMAppendix.AppDocId=WCMChnlDoc.DocId)";
			}
			filter.addSearchValues(nParamIndex++, _oChannelOrSite.getId());
		}
		filter.setWhere(sWhere);
		// The extra filter is merged after the WHERE text is set, so its conditions add to the
		// ones built here.
		filter.mergeWith(_extraFilter);
		return Appendixes.openWCMObjs(null, filter);
	}

	/**
	 * 导入图片附件。
	 * 
	 * @param _currUser 当前用户。
	 * @param _nAppendixId 文档附件ID。
	 * @param _imageInfo 导入图片信息对象。
	 * @return 导入完毕后的图片对象。
	 */
	public ImageInfo importImageAppendix(final User _currUser, final int _nAppendixId, final ImageInfo _imageInfo) throws WCMException {
		// Returns null and logs when the appendix is missing, has a flag other than 20 or 30, has
		// no owning document, or already quotes the image library. Otherwise it fills the
		// ImageInfo from the document title and the appendix files and saves it through
		// saveImageInfo. Whether it adds or edits depends on the caller's ImageInfo.
		Appendix appendix = Appendix.findById(_nAppendixId);
		if (appendix == null) {
			logger.error(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label22", "没有找到指定的图片附件！[ID=") + _nAppendixId + "]");
			return null;
		} else if (appendix.getFlag() != 20 && appendix.getFlag() != 30) {
			logger.error(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label23", "指定的附件[ID=") + _nAppendixId + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label24", "]不是图片！"));
			return null;
		}
		Document document = Document.findById(appendix.getDocId());
		if (document == null) {
			logger.error(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label25", "没有找到指定的图片附件[ID=") + _nAppendixId + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label26", "]的所属文档！[DocId=") + appendix.getDocId()
					+ "]");
			return null;
		}
		int nTypeQuoted = ImageLibHelper.getTypeQuotedImageLib(appendix);
		if (nTypeQuoted != 0) {
			logger.error(I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label27", "指定的图片附件[ID=") + _nAppendixId + I18NMessage.get(ImageLibMgrImpl.class, "ImageLibMgrImpl.label28", "]是引用图片库的附件！"));
			return null;
		}
		_imageInfo.setImageTitle(document.getTitle());
		_imageInfo.setImageFileName(appendix.getFile());
		_imageInfo.setSrcFileName(appendix.getSrcFile());
		ImageInfo result = saveImageInfo(_imageInfo);
		// The appendix is flagged as imported only once. canEdit is called before the property
		// change and the update.
		if (appendix.getPropertyAsInt("IsImportToImageLib", 0) == 0) {
			appendix.canEdit(_currUser);
			appendix.setProperty("IsImportToImageLib", 1L);
			appendix.update(_currUser);
		}
		return result;
	}
}
