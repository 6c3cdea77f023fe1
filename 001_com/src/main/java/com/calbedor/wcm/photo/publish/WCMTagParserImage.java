/*
 * Renders the TRS_IMAGE publishing tag for a document. parse checks that the host is a Document
 * and picks one image file, either the original SRCFILE or a scaled copy chosen by INDEX or SIZE
 * from the configured scale list. distributeImageFile copies that file into the host's local
 * output folder and, outside preview, hands it to file distribution. parse then returns img markup
 * (optionally wrapped in a link), a bare URL, or a file size. With FIELD=UPLOADALL it only
 * distributes every image (plus the original when asked) and returns null. The tag's attribute
 * metadata is built once and cached in a static field that all instances share.
 */
package com.calbedor.wcm.photo.publish;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.ImageLibHelper;

import java.io.File;

public class WCMTagParserImage extends BaseTagParser {
	/**
	 * Set in the constructor from the factory; parse reads only its scale sizes from it.
	 */
	IImageLibConfig m_oImageLibConfig = null;

	/**
	 * Filled on the first getBeanInfo call and returned unchanged afterwards.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * 用凭借反射机制，获取该组件相关信息
	 * 
	 * @return
	 */
	@Override
	public TagBeanInfo getBeanInfo() {
		// Built only while the cache is empty; it declares each attribute parse reads, with its
		// type, allowed values and defaults.
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_IMAGE");
			tbi.setDesc("TRS_IMAGE");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);
			tbai = new TagBeanAttrInfo();
			tbai.setName("FIELD");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("IMAGE");
			// IMAGE renders markup, _RECURL returns only the URL, UPLOADALL distributes all images
			// and returns null.
			tbai.setEnumValue(new String[] { "IMAGE", "_RECURL", "UPLOADALL" });
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("INDEX");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("SIZE");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("75");
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("EXTRA");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("WIDTH");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("HEIGHT");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("UPLOAD");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[] { "true", "false" });
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("RETURNFILESIZE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("false");
			tbai.setEnumValue(new String[] { "true", "false" });
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("UPLOADALL");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("AUTOLINK");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[] { "true", "false" });
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("TARGET");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("_self");
			tbi.addAttrInfo(tbai);
			// 获取原图
			tbai = new TagBeanAttrInfo();
			tbai.setName("ORIGINAL");
			tbai.setDesc(I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label1", "获取原图"));
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);
			// URL地址是否使用绝对路径
			tbai = new TagBeanAttrInfo();
			tbai.setName("URLISABS");
			tbai.setDesc(I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label2", "是否使用绝对路径"));
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);

			// Published to the static field only after every attribute has been added.
			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	public WCMTagParserImage() {
		m_oImageLibConfig = (IImageLibConfig) DreamFactory.createObjectById("IImageLibConfig");
	}

	/**
	 * 将标签内容替换为指定的图像文件路径！
	 * 
	 * @throws WCMException
	 */
	@Override
	public String[] parse(PublishTagContext _context) throws WCMException {
		IPublishElement upperHost = _context.getUpperHost();
		// Folders and non-Document hosts are rejected with an exception, so the Document casts
		// below always hold.
		if (upperHost.isFolder()) {
			throw new WCMException(I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label3", "TRS_IMAGE置标不能应用到栏目[") + upperHost.getInfo()
					+ I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label4", "]上！"));
		}
		if (!(upperHost.getSubstance() instanceof Document)) {
			throw new WCMException(I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label5", "TRS_IMAGE置标目前只能用到文档对象上，不能用到其它对象[")
					+ upperHost.getInfo() + I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label4", "]上！"));
		}
		Document document = (Document) upperHost.getSubstance();
		String field = _context.getAttribute("FIELD");
		// UPLOADALL
		if ("UPLOADALL".equalsIgnoreCase(field)) {
			// Each scaled image file of the document is copied and distributed; none of them is
			// rendered.
			String[] pAllImages = ImageLibHelper.getAllImageFiles(document);
			for (int i = 0; i < pAllImages.length; i++) {
				this.distributeImageFile(_context, upperHost, pAllImages[i]);
			}
			if ("true".equalsIgnoreCase(_context.getAttribute("ORIGINAL"))) {
				// The document is reloaded with its attributes so that SRCFILE, the original file
				// name, can be read.
				Document tmpDocument = (Document) Document.findById(document.getId(), "attribute");
				String sSrcFile = tmpDocument.getAttributeValue("SRCFILE");
				this.distributeImageFile(_context, upperHost, sSrcFile);
			}
			return null;
		}
		// --------------------------------UPLOADALL-----------------------------------------

		/** 真实输出的图片名称 */
		String sImageFile = null;
		// Unlike the UPLOADALL check above, ORIGINAL must be exactly lowercase "true" here.
		if ("true".equals(_context.getAttribute("ORIGINAL"))) {
			Document tmpDocument = (Document) Document.findById(document.getId(), "attribute");
			sImageFile = tmpDocument.getAttributeValue("SRCFILE");
		} else {
			// ---------------------------原图处理ORIGINAL--------------------------------------
			int[] pAllScale = m_oImageLibConfig.getScaleSizes();
			// Both values fall back to -1 when absent. An INDEX past the end is clamped to the
			// last scale: with 3 scales, INDEX=7 becomes 2.
			int nIndex = _context.getAttribute("INDEX", -1);
			int nSize = _context.getAttribute("SIZE", -1);
			if (nIndex >= pAllScale.length) {
				nIndex = pAllScale.length - 1;
			}
			// 当Index存在而Index却小于0时，此时应对Size参数进行修订，使其恢复一定范围内的正常值！
			if (nIndex < 0) {
				// 对Size取一定范围的值
				nSize = this.makeNewSize(pAllScale, nSize);
			}

			// Only exactly -1 selects by size; other negative indexes still go to the index lookup
			// after their size has been snapped.
			if (nIndex == -1) {// 说明是要按尺寸(Size)来获取！
				if (nSize <= 0) {
					throw new WCMException(I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label6", "TRS_IMAGE置标上必须指定Index或者Size!"));
				}
				sImageFile = ImageLibHelper.getImageFileNameByScale(document, nSize);
			} else {// 说明是要按级别(Index)来获取！
				sImageFile = ImageLibHelper.getImageFileNameByScaleIndex(document, nIndex);
			}
			// When nothing matches, the last entry of the full image list is used; with no images
			// at all, the tag outputs nothing.
			if (sImageFile == null || sImageFile.length() <= 0) {// 如果没有找到相应大小或索引的图片，找最大索引的图片
				String[] pSrcImageFiles = ImageLibHelper.getAllImageFiles(document);
				if (pSrcImageFiles != null && pSrcImageFiles.length > 0) {
					// 把最后一张图片设置为默认图片
					sImageFile = pSrcImageFiles[pSrcImageFiles.length - 1];
				} else {
					return null;
				}
			}
			// After the fallback, this is reached only if the chosen list entry itself is null or
			// empty.
			if (sImageFile == null || sImageFile.length() <= 0) {
				_context.addWarning(I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label7", "根据TRS_IMAGE置标上找不到[") + document
						+ I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label8", "]指定Index[") + nIndex
						+ I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label9", "]或者Size[") + nSize
						+ I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label10", "]找不到图片!"));
				return null;
			}
		}
		
		// 将指定的镜像源文件复制到本地目录
		if ("IMAGE".equalsIgnoreCase(field) || _context.getAttribute("UPLOAD", false) || CMyString.isEmpty(field)) {
			// The file is copied only for FIELD IMAGE, an empty FIELD, or UPLOAD=true; _RECURL
			// without UPLOAD returns a URL but copies nothing.
			this.distributeImageFile(_context, upperHost, sImageFile);
		}

		/** 图像文件的Http访问地址 */
		PublishPathCompass compass = (PublishPathCompass) _context.getPathCompass();
		// This is the host's publish directory URL; the image file name is appended later.
		String sUrl = compass.getAbsoluteHttpPath(upperHost);
		// Returns the readable size of the stored source file, built from the same mapped
		// directory plus name as distributeImageFile, before any URL handling.
		if (_context.getAttribute("RETURNFILESIZE", false)) {
			FilesMan oFilesMan = FilesMan.getFilesMan();
			String sAbsoluteFileName = oFilesMan.mapFilePath(sImageFile, 0);
			FileStore file = new FileService(sAbsoluteFileName + sImageFile);
			return new String[] { FileHelper.convertFileSize(file.length()) };
		}
		if (!_context.getAttribute("URLISABS", false)) {
			// Unless URLISABS is true, the URL becomes relative to the page being generated.
			sUrl = HtmlUtil.calRelativePath(sUrl, _context.getPageHttpPath());
		}
		sUrl += sImageFile;

		if ("_RECURL".equalsIgnoreCase(field)) {
			return new String[] { sUrl };
		}

		Document docuemnt = (Document) upperHost.getSubstance();
		String sImageDesc = docuemnt.getTitle();
		String sExtra = (String) _context.getAttribute("EXTRA");
		// The document title becomes the image description; EXTRA, WIDTH and HEIGHT are passed
		// through as given.
		String sResult = HtmlUtil.renderImage(sUrl, sImageDesc, sExtra, _context.getAttribute("WIDTH"), _context.getAttribute("HEIGHT"));
		// The fallback passed here is true, so a link is added whenever AUTOLINK does not resolve
		// to false.
		if (_context.getAttribute("AUTOLINK", true)) {
			sResult = WCMTagParserImage.addAutoLink(sResult, _context);
		}
		return new String[] { sResult };
	}

	/**
	 * 根据总的尺寸数组，及旧尺寸，得出新尺寸
	 * 
	 * @param _pAllScale
	 * @param _nOldSize
	 * @return
	 */
	private int makeNewSize(int[] _pAllScale, int _nOldSize) {
		// 看看当前尺寸是否在全部定义的尺寸内
		// 是则直接返回，不是，则返回最接近的尺寸
		boolean bContainSize = false;
		// A size that is already one of the configured scales is returned unchanged.
		for (int i = 0; i < _pAllScale.length; i++) {
			if (_pAllScale[i] == _nOldSize) {
				bContainSize = true;
				break;
			}
		}
		// Walks from the last scale down to the first scale below the requested size, then picks
		// the nearer of it and the next one. With {75,150,300}: 200 gives offsets 50 and 100, so
		// 150; 225 ties at 75 and takes 300; 400 returns 300; 50 finds no smaller scale and stays
		// 50.
		for (int i = _pAllScale.length - 1; !bContainSize && i >= 0; i--) {
			if (_pAllScale[i] >= _nOldSize) {// 继续找！
				continue;
			}
			if (i == _pAllScale.length - 1) {// 已经是最大的图片了
				_nOldSize = _pAllScale[i];

			} else {// 应该找到一个跟当前数刚好大的。取左右值比较绝对值
				int nCurrOffset = _nOldSize - _pAllScale[i];
				int nPreOffset = _pAllScale[i + 1] - _nOldSize;
				if (nPreOffset > nCurrOffset) {
					_nOldSize = _pAllScale[i];
				} else {
					_nOldSize = _pAllScale[i + 1];
				}
			}
			break;
		}
		return _nOldSize;
	}

	/**
	 * 将指定的镜像源文件复制到本地目录
	 * 
	 * @param _context
	 * @param _upperHost
	 * @param _imageFile
	 * @throws WCMException
	 */

	private void distributeImageFile(PublishTagContext _context, IPublishElement _upperHost, String _imageFile) throws WCMException {
		String sFileName = _imageFile;
		// The source path is the storage directory that FilesMan maps for the name, followed by
		// the name itself.
		String sSrcFilePathName = FilesMan.getFilesMan().mapFilePath(sFileName, 0) + sFileName;

		// A missing source file only adds a warning; nothing is copied or distributed.
		if (!CMyFile.fileExists(sSrcFilePathName)) {
			_context.addWarning(_upperHost.getInfo() + I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label11", "-图片"), _upperHost.getId(),
					I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label12", "在磁盘上没有找到(") + _upperHost.getInfo()
							+ I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label13", ")的图片[") + sFileName + "]");
			return;
		}
		PublishPathCompass compass = (PublishPathCompass) _context.getPathCompass();
		boolean bPreview = _context.isPreview();
		// Preview and publish use different local paths. A trailing separator is forced before the
		// name is appended, and the directory is created if absent.
		String sLocalPath = compass.getLocalPath(_upperHost, bPreview);
		sLocalPath = CMyString.setStrEndWith(sLocalPath, File.separatorChar);
		PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);

		try {
			// A failed copy is logged as a warning and does not stop distribution below.
			CMyFile.copyFile(sSrcFilePathName, sLocalPath + sFileName);
		} catch (CMyException e) {
			e.printStackTrace();
			_context.addWarning(_upperHost.getInfo() + I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label11", "-图片"), _upperHost.getId(),
					I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label14", "拷贝(") + _upperHost.getInfo()
							+ I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label13", ")的图片[") + sFileName
							+ I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label15", "]发生异常:") + CMyException.getStackTraceText(e));
		}

		// 非预览才分发
		if (!bPreview) {
			if (_upperHost instanceof IPublishContent) {
				// 没有所属栏目时，使用原始栏目进行分发
				IPublishFolder folder = _upperHost.getFolder();
				// A content item without a folder gets its original home set on the host object
				// itself, so the change outlives this call.
				if (folder == null) {
					IPublishContent content = (IPublishContent) _upperHost;
					content.setFolder(content.getOriginalHome());
					_upperHost = content;
				}
			}
			// The source storage path is distributed, not the local copy made above.
			_context.getFileDistributeShip().distributeFile(sSrcFilePathName, _upperHost);
		}
	}

	/**
	 * Wraps the rendered image in a link to the host content, using TARGET and LINKTEXT, an empty
	 * extra and no alt text.
	 */
	protected static String addAutoLink(String _sValue, PublishTagContext _context) throws WCMException {
		String sTarget = (String) _context.getAttribute("TARGET");
		String sExtra = "";
		String sLinkText = (String) _context.getAttribute("LINKTEXT");
		String sAltText = null;
		String sUrl = getAutoLinkUrl(_context);
		// For link hosts the URL is kept as returned; any other host gets a URL relative to the
		// current page.
		if (!_context.getUpperHost().isLink()) {
			sUrl = HtmlUtil.calRelativePath(sUrl, _context.getPageHttpPath());
		}
		return HtmlUtil.renderLink(sUrl, sTarget, sAltText, sExtra, _sValue, sLinkText);
	}

	/**
	 * 获取标签LINK置标的自动连接路径
	 * 
	 * @param _context
	 * @return
	 * @throws WCMException
	 */
	protected static String getAutoLinkUrl(PublishTagContext _context) throws WCMException {
		// Throws unless the host exists and is an IPublishContent, because the URL is derived from
		// content fields.
		IPublishElement oUpperHost = _context.getUpperHost();
		if (oUpperHost == null) {
			throw new WCMException(I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label16", "没有找到UpperHost对象!"));
		}
		if (!(oUpperHost instanceof IPublishContent)) {
			throw new WCMException(I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label17", "当前UpperHost[") + oUpperHost.getInfo()
					+ I18NMessage.get(WCMTagParserImage.class, "WCMTagParserImage.label18", "]不是IPublishContent对象"));
		}

		IPublishContent oContent = (IPublishContent) oUpperHost;
		String sUrl = "";
		PublishPathCompass compass = (PublishPathCompass) _context.getPathCompass();
		int nType = oContent.getBodyType();
		// Body type 30 uses the content's own link URL, and 40 uses the host directory URL plus
		// its file name. Any other type asks the path compass for the content URL with argument 0.
		switch (nType) {
		case 30:
			sUrl = oContent.getLinkUrl();
			break;
		case 40:
			String sFileName = oContent.getFileName();
			sUrl = compass.getAbsoluteHttpPath(_context.getUpperHost()) + sFileName;
			break;
		default:
			sUrl = compass.getHttpUrl((IPublishContent) _context.getUpperHost(), 0);
		}
		return sUrl;
	}
}
