/*
 * Turns a TRS_PHOTO publishing tag into HTML for the picture appendixes of the document behind the
 * tag's upper host. parse finds the document, loads its type-20 appendixes (optionally filtered by
 * RELATEDCOLUMN), and picks one by its 1-based INDEX, or all of them when INDEX is -1. It passes
 * each one to parseAppendix. parseAppendix checks the file, scales it with compressImageFile, and
 * copies the result into the host's local publish path with distributeImageFile. It then returns
 * either a bare URL or an IMG tag, optionally wrapped in a link by addAutoLink. parse sets
 * m_oDocument, and the helpers read it for titles and error text, so they only work after parse;
 * clear drops it again.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.publish.PublishContentViewDataImpl;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.NamesRegister;
import com.calbedor.infra.util.html.HtmlUtil;
import com.calbedor.infra.util.image.CMyImage;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.presentation.plugin.PluginConfig;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.IMagicImage;
import com.calbedor.wcm.photo.impl.ImageMagickCmd;
import com.calbedor.wcm.photo.impl.MagicImageImpl;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title: XWCMImageAppendixTagParser.java
 * </p>
 * <p>
 * Description: 附件图片标签处理器
 * </p>
 */
// <TRS_PHOTO FIELD="field" INDEX="index" WIDTH="width" HEIGHT="height" EXTRA="extra"/>
public class XWCMImageAppendixTagParser implements ITagParser
{
	private static Logger logger = Logger.getLogger(XWCMImageAppendixTagParser.class);
	/**
	 * Maps appendix type names to numeric codes and is filled once in the static block; parse uses
	 * the PIC code 20 as a literal.
	 */
	private static NamesRegister s_oAppendixTypeRegister = new NamesRegister();
	/**
	 * Each parse call overwrites this, and parseAppendix, findAppendix and compressImageFile read
	 * it, so one instance handles one tag run at a time.
	 */
	private Document m_oDocument = null;
	/**
	 * Set by setTagItem and reset by clear; nothing else shown here reads it.
	 */
	private TagItem m_tagItem = null;

	static
	{
		s_oAppendixTypeRegister.register("LINK", 40);
		s_oAppendixTypeRegister.register("FILE", 10);
		s_oAppendixTypeRegister.register("PIC", 20);
		s_oAppendixTypeRegister.register("ALL", 60);
	}

	public XWCMImageAppendixTagParser()
	{
		super();
	}

	/**
	 * 从模板内容分析静态的引用
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder p_srcFolder) throws WCMException
	{
		// No static quotes are reported, and the result is null rather than an empty array.
		return null;
	}

	/**
	 * Shared by all instances; the first getBeanInfo call builds it and later calls return the
	 * same object.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	public TagBeanInfo getBeanInfo()
	{
		if (s_TagBeanInfo == null)
		{
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_PHOTO");
			tbi.setDesc("TRS_PHOTO");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);
			tbai = new TagBeanAttrInfo();
			tbai.setName("FIELD");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("INDEX");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			// A value of 0 lies outside findAppendix's 1..size range, so by default the first
			// picture appendix is used.
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("WIDTH");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			// A WIDTH or HEIGHT of 0 means "not given"; with both at 0, compressImageFile keeps
			// the source dimensions.
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("HEIGHT");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("EXTRA");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			// <-- 定义超链接 -->
			tbai = new TagBeanAttrInfo();
			tbai.setName("TARGET");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			// addAutoLink reads this target when AUTOLINK is true.
			tbai.setDefaultValue("_blank");
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("LINKTEXT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("UrlIsAbs");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[]{"true", "false"});
			// Only consulted when FIELD is _RECURL; false makes parseAppendix return a
			// page-relative URL.
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("AUTOLINK");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[]{"true", "false"});
			tbai.setDefaultValue("false");
			// When true, parseAppendix wraps the IMG tag in a link built by addAutoLink.
			tbi.addAttrInfo(tbai);
			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	private AppendixMgr getAppMgr()
	{
		// The manager is looked up through the factory on every call rather than cached.
		return (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
	}

	public void setTagItem(TagItem _item)
	{
		m_tagItem = _item;
	}

	/**
	 * 压缩图片，将图片压缩为对应标签WIDTH、HEIGHT指定的大小
	 * 
	 * @param _sCompressImageFullpath
	 *            压缩图片的绝对路径名
	 * @param _context
	 * @return String 压缩后的图片名，文件名为（压缩图片全路径名，不含扩展名）_width_height.jpg
	 */
	private String compressImageFile(String _sCompressImageFullpath, PublishTagContext _context) throws Exception
	{
		// 判断原始图片是否存在
		if (!CMyFile.fileExists(_sCompressImageFullpath))
		{
			return null;
		}

		// Missing attributes read as 0, which the branch below treats as unspecified.
		int nTagHeight = _context.getAttribute("HEIGHT", 0);
		int nTagWidth = _context.getAttribute("WIDTH", 0);
		String newImage = null;

		// 取得后缀名
		String sSrcFileExt = CMyFile.extractFileExt(_sCompressImageFullpath);
		// 获取原始图片文件路径
		FileStore compressFile = new FileService(_sCompressImageFullpath);

		// 获取原始图片的宽、高
		int[] size = CMyImage.getImageSize(_sCompressImageFullpath);
		int nSrcWidth = size[0];
		int nSrcHeight = size[1];

		int width;
		int height;
		// 保证宽高比例计算压缩后大小
		if (nTagWidth > 0 && nTagHeight > 0)
		{
			// 如果同时指定了宽和高，则以指定的宽为优先
			width = nTagWidth;
			// Multiplying before dividing keeps precision; integer division then truncates once.
			height = width * nSrcHeight / nSrcWidth;
		}
		else if (nTagHeight <= 0 && nTagWidth > 0)
		{
			// 仅指定了宽度
			width = nTagWidth;
			height = width * nSrcHeight / nSrcWidth;
		}
		else if (nTagWidth <= 0 && nTagHeight > 0)
		{
			// 仅指定了高度
			height = nTagHeight;
			// For an 800x600 source with only HEIGHT=300, width becomes 300*800/600=400.
			width = height * nSrcWidth / nSrcHeight;
		}
		else
		{
			// 未指明宽高，则取原始图片宽高作为目标宽高进行压缩
			height = nSrcHeight;
			width = nSrcWidth;
		}

		// The scaling backend is chosen in order: the ImageMagick command if configured, then the
		// photo plugin, and otherwise in-process ImageIO.
		IImageLibConfig m_libConf = (IImageLibConfig) DreamFactory.createObjectById("IImageLibConfig");
		String fn = CMyFile.extractFileName(_sCompressImageFullpath);
		// This branch returns a fresh "W0" file name from FilesMan instead of the name_w_h.jpg
		// scheme, so the reuse check further down does not apply to it.
		if (m_libConf.isCmdUsed())
		{
			ImageMagickCmd.ImageObj srcimg = new ImageMagickCmd.ImageObj();
			srcimg.setFilename(fn);
			FilesMan fileman = FilesMan.getFilesMan();
			String filename = fileman.getNextFileName("W0", CMyFile.extractFileExt(srcimg.filename), CMyDateTime
					.now(), true);
			ImageMagickCmd.ImageObj dstimg = new ImageMagickCmd.ImageObj(filename, width, height);
			ImageMagickCmd.scale(srcimg, dstimg);
			return dstimg.filename;
		}
		if (PluginConfig.isStartPhoto())
		{
			IMagicImage oMagicImage = new MagicImageImpl();
			oMagicImage.initMagicImage(fn);
			oMagicImage.scaleImage(width, height);
			String result = oMagicImage.writeImageToSystemTemp();
			return result;
		}
		// 原始文件的输入流
		InputStream srcIn = compressFile.getInputStream();
		Image srcFile;
		try
		{
			srcFile = ImageIO.read(srcIn);
		}
		finally
		{
			// Closing in finally releases the stream even when ImageIO.read throws.
			srcIn.close();
		}

		String sTagHeight = height + "";
		String sTagWidth = width + "";

		// Strips the extension and its dot: /a/pic.png scaled to 200x150 becomes
		// /a/pic_200_150.jpg.
		String sFileFullPathBeforePoint = _sCompressImageFullpath.substring(0, _sCompressImageFullpath.length()
				- (sSrcFileExt.length() + 1));
		// 强制转换为".jpg"后缀
		newImage = sFileFullPathBeforePoint + "_" + sTagWidth + "_" + sTagHeight
				+ ".jpg";

		// A scaled file of more than 10 bytes from an earlier publish is reused without redrawing.
		if (CMyFile.fileExists(newImage) && new FileService(newImage).length() > 10)
		{
			return newImage;
		}
		// 指定转换的图片大小
		BufferedImage bImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// 进行转换
		bImage.getGraphics().drawImage(srcFile, 0, 0, width, height, null);
		// 输出的流
		OutputStream out = null;
		// 写入失败时有限次重试，每次间隔30ms
		for (int i = 0; i < n_maxRepeatTimes; i++)
		{
			try
			{
				out = new FileService(newImage).getOutputStream();
				// The format name comes from newImage's extension, which is always jpg here.
				ImageIO.write(bImage, CMyFile.extractFileExt(newImage), out);
				// 校验写出的文件大小，避免写出不完整的图片
				FileStore file = new FileService(newImage);
				// A written file of 20 bytes or less starts another attempt at once, without
				// sleeping. If every attempt ends that way, the loop finishes and the path is
				// returned anyway.
				if (file.length() <=20)
				{
					continue;
				}
				break;
			}
			catch (Throwable e)
			{
				// Only the last failed attempt throws, adding the document id and title; earlier
				// failures wait 30 ms and retry.
				if (i == (n_maxRepeatTimes - 1))
				{
					throw new WCMException("Compress image failed [DOCID=" + m_oDocument.getDocId() + ",DOCTITLE="
							+ m_oDocument.getTitle() + "]", e);
				}
				Thread.sleep(30);
			}
			finally
			{
				if (out != null)
				{
					out.close();
				}
			}
		}

		return newImage;
	}// end-compressImageFile

	public String[] parse(PublishTagContext _context) throws WCMException
	{
		// Must come first, because every later step reads m_oDocument for titles and error text.
		m_oDocument = getDocument(_context);
		if (m_oDocument == null)
		{
			logger.debug("Document that contants tag named TRS_PHOTO  is null");
			return null;
		}

		// 图片类型的附件
		int nAppType = 20;

		// -1 renders all pictures, 1..n picks one, and any other value falls back to the first.
		int nIndex = _context.getAttribute("INDEX", 0);

		// 获取所有符合条件的附件文件
		Appendixes aApps = getAllAppendixes(_context, nAppType);
		// Without picture appendixes the tag produces no output.
		if (aApps == null || aApps.size() == 0)
		{
			return null;
		}

		Appendix appendix = null;

		// INDEX为-1时处理全部附件图片
		if (nIndex == -1)
		{
			String[] arrResult = new String[aApps.size()];
			// findAppendix is 1-based, so i maps to result slot i-1. One failing appendix throws
			// and aborts the whole array.
			for (int i = 1; i <= aApps.size(); i++)
			{
				appendix = findAppendix(aApps, i);
				arrResult[i - 1] = parseAppendix(appendix, _context);
			}
			return arrResult;
		}
		appendix = findAppendix(aApps, nIndex);
		// With INDEX=5 and only 3 pictures, this renders the first picture.
		return new String[]{parseAppendix(appendix, _context)};

	}

	private String parseAppendix(Appendix appendix, PublishTagContext _context) throws WCMException
	{
		// 获取附件文件路径
		String sSrcPathName = findSrcPathName(appendix);
		// 查找附件的发布目标
		IPublishElement upperHost = _context.getUpperHost();
		// Built up front so that both validation failures report the same identifiers.
		String sErrorInfo = "[DOCTITLE=" + m_oDocument.getTitle() + ",DOCID=" + m_oDocument.getId() + "，APPENDIXID=" +  appendix.getId()+ "]";

		// 检测文件是否存在
		if (!CMyFile.fileExists(sSrcPathName))
		{
			throw new WCMException("The uploaded file is not exist on the server " + sErrorInfo);
		}

		// 检测文件是否为图片
		if (!isValidImage(sSrcPathName))
		{
			throw new WCMException("Not available image"+ sErrorInfo);
		}

		// 2. 获取图片压缩后路径、文件名
		String sZipFilePathName = null;
		try
		{
			sZipFilePathName = compressImageFile(sSrcPathName, _context);
		}
		catch (Exception e)
		{
			throw new WCMException("Exception caused when compressing image "+ sErrorInfo,e);
		}
		// 3. 获取压缩后的图片名
		String sZipImageName = CMyFile.extractFileName(sZipFilePathName);

		// 4. 分发附件
		distributeImageFile(_context, upperHost, sZipImageName);

		// 5. 判断返回对象
		// 判断FIELD属性的值，若值为“_RECURL”，则此处需要直接返回附件路径
		String sField = _context.getAttribute("FIELD");
		// _RECURL returns the URL alone, with no IMG tag and no AUTOLINK wrapping.
		if ("_RECURL".equalsIgnoreCase(sField))
		{
			String sURL = getApdHttpPath(_context) + sZipImageName;
			// 根据UrlIsAbs属性判断该返回哪种路径，缺省情况下为相对路径
			if (!_context.getAttribute("UrlIsAbs", false))
			{
				// By default the host's absolute directory URL plus the file name is made relative
				// to the current page.
				sURL = HtmlUtil.calRelativePath(sURL, _context.getPageHttpPath());
			}
			return sURL;
		}
		// 6. 计算相对路径
		PublishPathCompass compass = _context.getPathCompass();
		// The host's directory, made relative to the page, plus the scaled file name gives the src
		// attribute.
		String sRelativeImageURL = HtmlUtil.calRelativePath(compass.getAbsoluteHttpPath(upperHost), _context
				.getPageHttpPath())
				+ sZipImageName;
		Document docuemnt = m_oDocument;
		// 7. 获取图片描述信息
		String sImageDesc = docuemnt.getTitle();
		// 8. 获取标签扩展属性 （要返回给用户的图片标签属性）
		String sExtra = _context.getAttribute("EXTRA");
		// 9. 返回IMG标签文本
		String sResult = HtmlUtil.renderImage(sRelativeImageURL, sImageDesc, sExtra, null, null);

		// 10. 判断是否需要在图片外添加超链接
		if (_context.getAttribute("AUTOLINK", false))
		{
			sResult = addAutoLink(sResult, _context);
		}
		return sResult;
	}

	/**
	 * 获取附件路径
	 * 
	 * @param _context
	 * @return
	 * @throws WCMException
	 */
	protected static String getApdHttpPath(PublishTagContext _context) throws WCMException
	{
		// 查找附件的发布目标
		IPublishElement apdOwner = _context.getUpperHost();
		PublishPathCompass compass = _context.getPathCompass();
		return compass.getAbsoluteHttpPath(apdOwner);
	}

	/**
	 * 按序号（从1开始）获取附件图片，序号不在范围内时返回第一个附件图片
	 * 
	 * @param aApps
	 * @param index
	 * @return
	 * @throws WCMException
	 */
	private Appendix findAppendix(Appendixes aApps, int index) throws WCMException
	{
		// Any index outside 1..size, including 0 and negatives, falls back to the first appendix;
		// parse ensures the list is not empty.
		if (index > 0 && index <= aApps.size())
		{
			if (index > 0 && index <= aApps.size())
			{
				return (Appendix) aApps.getAt(index - 1);
			}
			else
			{
				throw new WCMException("Your index setted is beyond the sum of images"
						+ " the document contants [CHANNELID=" + m_oDocument.getChannelId() + ",DOCID="
						+ m_oDocument.getId() + ",DOCTITLE=" + m_oDocument.getTitle() + "]");
			}
		}
		Appendix appendix = (Appendix) aApps.getAt(0);// 第一个附件
		return appendix;
	}

	/**
	 * 添加自动链接，使得被处理的图片标签生成的结果带有链接
	 * 
	 * @param _sValue
	 *            被处理的图片标签的处理结果
	 * @param _context
	 *            标签处理上下文环境
	 * @return 加入超链接之后的标签运行结果文本
	 */
	protected static String addAutoLink(String _sValue, PublishTagContext _context) throws WCMException
	{
		// 1. 获取超链接的target
		String sTarget = _context.getAttribute("TARGET");
		// 2. 获取超链接的extra
		String sExtra = "";
		// 3. 计算超链接文本
		String sLinkText = _context.getAttribute("LINKTEXT");
		// 4. 计算超链接替代文本
		String sAltText = null;
		// 超链接URL
		String sUrl = getAutoLinkUrl(_context);
		// A link host keeps its URL as computed; other hosts get a URL relative to the current
		// page.
		if (!_context.getUpperHost().isLink())
		{
			sUrl = HtmlUtil.calRelativePath(sUrl, _context.getPageHttpPath());
		}// if
		String sResult = HtmlUtil.renderLink(sUrl, sTarget, sAltText, sExtra, _sValue, sLinkText);
		return sResult;
	}

	/**
	 * 获取超链接超文本url
	 */
	protected static String getAutoLinkUrl(PublishTagContext _context) throws WCMException
	{
		// 1. 获取内容链接路径
		IPublishElement element = _context.getUpperHost();
		// The cast assumes the host is content; parse only continues for document or view-data
		// hosts.
		IPublishContent content = (IPublishContent) element;
		String sUrl = "";
		PublishPathCompass compass = _context.getPathCompass();

		// Body type 40 links to the host directory plus its file name, 30 links to the external
		// URL, and anything else links to the host's own page URL at index 0.
		switch (content.getBodyType())
		{
		case 40: // 单文件文档的情况
			// 如果附件为文件，则为所在的文档的路径
			String sFileName = content.getFileName();
			sUrl = compass.getAbsoluteHttpPath((IPublishElement) _context.getUpperHost()) + sFileName;
			break;
		case 30: // 外部链接
			sUrl = content.getLinkUrl();
			break;
		default:
			sUrl = compass.getHttpUrl((IPublishContent) _context.getUpperHost(), 0);
			break;
		}// Switch
		return sUrl;
	}

	// 写文件、复制文件失败时的最大重试次数
	private static int n_maxRepeatTimes = 5;

	private void distributeImageFile(PublishTagContext _context, IPublishElement _upperHost, String _imageFile)
			throws WCMException
	{
        String sFileName = _imageFile;
				
		// The source path is rebuilt from the file name alone through FilesMan's mapping.
		String sSrcFilePathName = FilesMan.getFilesMan().mapFilePath(sFileName, 0)
				+ sFileName;
		// 判断源文件是否存在
		if (!CMyFile.fileExists(sSrcFilePathName))
		{
			// A missing source only adds a warning to the context; execution continues.
			_context.addWarning(_upperHost.getInfo()+"-image "  ,_upperHost.getId(),"Can't find image ["
							+ sFileName + "]which belongs to(" + _upperHost.getInfo() + ")");// 提醒源文件不存在
		}
		// 获取目标路径
		PublishPathCompass compass = _context.getPathCompass();
		boolean bPreview = _context.isPreview();
		// Forcing a trailing separator lets the file name be appended directly.
		String sLocalPath = CMyString.setStrEndWith(compass.getLocalPath(_upperHost, bPreview), File.separatorChar);
		// 拷贝到目标目录，确保目录必须存在，若不存在，将自动创建目录
		PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
		// 判断目标文件是否已经存在
		if (CMyFile.fileExists(sLocalPath + sFileName))
		{
			return;
		}
		// Each attempt copies the file and compares the sizes; equal sizes end the loop. A size
		// mismatch retries immediately, and after 5 mismatches execution continues without an
		// error.
		for (int i = 0; i < n_maxRepeatTimes; i++)
		{
			try
			{
				// 复制到目标路径
				CMyFile.copyFile(sSrcFilePathName, sLocalPath + sFileName);
				//判断源文件与复制完成的文件大小是否一致
				if (new FileService(sSrcFilePathName).length() == (new FileService(sLocalPath + sFileName)).length())
				{
					break;
				}
			}
			catch (Throwable e)
			{
				if (i == (n_maxRepeatTimes - 1))
				{
					throw new WCMException("Exception caused at upperHost(" + _upperHost.getInfo()
							+ ") when copying image [" + sFileName + "]", e);
				}
				else
				{
					try
					{
						// Failed attempts wait 30 ms before retrying.
						Thread.sleep(30);
					}
					catch (InterruptedException e1)
					{
						throw new WCMException("Interrupt Exception!", e1);
					}
				}
			}
		}
		// 若不为预览，则处理附件的分发
		if (!bPreview)
		{
			_context.getFileDistributeShip().distributeFile(sSrcFilePathName, _upperHost);
		}
	}

	private String findSrcPathName(Appendix appendix) throws WCMException
	{
		String sSrcFilePathName = "";
		// 获取附件在物理层上的路径
		String sFileName = appendix.getFile();
		// A null or empty file name yields null, which parseAppendix then passes to its existence
		// check.
		if (sFileName != null && sFileName.length() != 0)
		{
			sSrcFilePathName = FilesMan.getFilesMan().mapFilePath(sFileName, 0) + sFileName;
		}
		else
		{
			return null;
		}
		return sSrcFilePathName;
	}

	private Appendixes getAllAppendixes(PublishTagContext _context, int nAppType) throws WCMException
	{
		String sRelatedColumn = _context.getAttribute("RELATEDCOLUMN");
		boolean bRelated = !CMyString.isEmpty(sRelatedColumn); // 仅获取与栏目相关的附件

		Appendixes aApps = getAppMgr().getAppendixes(m_oDocument, nAppType);
		if (bRelated)
		{
			// Iterating backwards means removals do not shift entries that have not been visited
			// yet.
			for (int n = aApps.size() - 1; n >= 0; n--)
			{
				Appendix appendix = (Appendix) aApps.getAt(n);
				if (appendix == null)
					continue;
				// The match is exact and case-sensitive; null entries skipped above stay in the
				// list.
				if (!sRelatedColumn.equals(appendix.getRelatedColumn()))
				{
					aApps.remove(appendix);
				}
			}
		}
		return aApps;
	}

	/**
	 * 通过upperhost 获得文档对象
	 * 
	 * @param _context
	 * @return
	 * @throws WCMException
	 */
	private Document getDocument(PublishTagContext _context) throws WCMException
	{
		// 查找附件的发布目标
		IPublishElement oElement = _context.getUpperHost();
		// Only these two host kinds yield a document; any other host gives null, and parse returns
		// no output.
		if (oElement instanceof PublishContentDocumentImpl)
		{
			return (Document) oElement.getSubstance(); // 通过PublishContentDocumentImpl找到Document
		}
		else if (oElement instanceof PublishContentViewDataImpl)
		{
			MetaViewData oViewData = (MetaViewData) oElement.getSubstance();
			return oViewData.getDocument();
		}

		return null;
	}
	
	/**
	 * clear资源
	 */
	public void clear()
	{
		// Dropping both references lets a reused instance hold no state from the previous tag.
		if(m_tagItem!=null)
		{
			m_tagItem = null;			
		}
		if(m_oDocument!=null)
		{
			m_oDocument = null;
		}
	}
	
	private static boolean isValidImage(String _sFileName){
		// A file counts as an image when getImageSize reports no negative dimension, so a size of
		// zero passes.
		int[] size = CMyImage.getImageSize(_sFileName);
		return size[0] >=0 && size[1] >= 0 ;
	}
}
