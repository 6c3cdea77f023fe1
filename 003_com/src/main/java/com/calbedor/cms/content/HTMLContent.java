/*
 * Finds file references in the configured tag attributes of an HTML body, then lists them,
 * rewrites them or saves the files they point to. An instance wraps one HTML string, and the
 * private parseHTMLContent either collects the referenced names into cached lists or rewrites W0
 * sources with path prefixes. The static saveHtmlContent family walks the same tags and calls
 * saveFile for each source not yet seen. saveFile takes the file from a caller's name map, keeps
 * or copies a W0 file, copies a U0/ST upload through saveNewPic, or downloads an outside file
 * through isNeedDownload and downloadFile. Tag names and attribute names are read once from
 * configuration into static arrays that all calls share, paired by index.
 */
package com.calbedor.cms.content;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 文档HTML内容的解析与保存
 * 
 */
public class HTMLContent {
	private static Logger s_logger = Logger.getLogger(HTMLContent.class);
	/**
	 * html中需要处理的图片的TAG
	 */
	private static String[] HTML_TAG_NAMES = null;

	/**
	 * 图片标记属性，例如<IMG src="abc.gif">, 那么 srcTagName=src
	 */
	private static String[] HTML_TAG_SRCS = null;

	/**
	 * Never changed after construction, so every parse starts again from the original text and
	 * earlier rewrites do not pile up on the instance.
	 */
	private String m_sSrcHTMLContent = null;
	private List m_listFiles = null;
	/**
	 * Shared by getWCMFiles and parseHTMLContentWihtMultImgPre: names added by a rewrite call stay
	 * here, and a later getWCMFiles sees a non-null list and returns it without parsing again.
	 */
	private List m_listWCMFiles = null;

	/**
	 * Read by saveNewPic to decide whether the U0/ST source is deleted after it is copied into W0;
	 * nothing in this class assigns it.
	 */
	private static boolean s_bDeleteUploadPic = true;

	protected List m_listSrcFiles = null; // 临时使用

	/**
	 * 以HTML内容构造
	 */
	public HTMLContent(String sHTMLContent) {
		// A null or empty content makes every parse return "" and leaves the lists empty.
		m_sSrcHTMLContent = sHTMLContent;
	}

	/**
	 * 获取HTML内容里面所有的文件(包含内嵌图片)
	 * 
	 * @return List
	 */
	public List getFiles() throws WCMException {
		if (m_listFiles == null) {
			m_listFiles = new ArrayList();
			// Listing mode with no W0 filter: every non-empty attribute value is recorded, cut to
			// the part after its last '/'.
			parseHTMLContent(m_listFiles, null, true, false); // 获取全部文件
		}
		return m_listFiles;
	}

	/**
	 * 获取正文中的内嵌WCM文件（不包含上传文件）
	 * 
	 * @return List
	 */
	public List getWCMFiles() throws WCMException {
		if (m_listWCMFiles == null) {
			m_listWCMFiles = new ArrayList();
			// Same listing mode, but sources that are not valid W0 files are skipped.
			parseHTMLContent(m_listWCMFiles, null, true, true);// 获取WCM文件
		}
		return m_listWCMFiles;
	}

	/**
	 * 解析图片，注意图片过滤器和内容过滤器的区别。
	 * 
	 * @return 处理后的HTML内容
	 */
	public String parseHTMLContent(String imgPrefix) throws WCMException {
		// A null prefix becomes a one-element array holding null, so each name then gets its path
		// from FilesMan.mapFilePath.
		return parseHTMLContentWihtMultImgPre(new String[] { imgPrefix });
	}

	/**
	 * 解析图片，注意图片过滤器和内容过滤器的区别。
	 * 
	 * @param imgPrefixs
	 *            图片的前缀，如果为null则使用对应的图片生成规则
	 * @return 处理后的HTML内容
	 */
	public String parseHTMLContentWihtMultImgPre(String[] imgPrefixs)
			throws WCMException {
		// The list is created but not cleared, so each rewrite call appends its names to whatever
		// is already cached.
		if (m_listWCMFiles == null) {
			m_listWCMFiles = new ArrayList();
		}
		// 获取WCM文件，并将内容中的文件名替换成表示 路径的形式，如：/abc.gif->im1/abc.gif
		return parseHTMLContent(m_listWCMFiles, imgPrefixs, false, true);
	}

	/**
	 * 将HTML内容对象解析为文件对象列表返回，如果getFiles为false，则将HTML内容置换为相应的文件表达式(webPic)
	 * 
	 * @param bGetFiles
	 *            获取所有文件 还是去除上传文件
	 * @return String 返回HTML内容
	 */
	private String parseHTMLContent(List files, String[] sHTMLImgPres,
			boolean bGetFiles, boolean isGetWCMFiles) throws WCMException {
		// 清空线性表内容
		if (bGetFiles) {
			// Only listing mode clears the list first; rewrite mode appends to it.
			files.clear();
		}

		// 如果没有内容，返回空
		if (m_sSrcHTMLContent == null || m_sSrcHTMLContent.length() == 0) {
			return "";
		}

		// Each tag pass parses the output of the previous pass, so rewrites made for one tag are
		// kept when the next tag is processed.
		String html = m_sSrcHTMLContent;

		String[] tagNames = getTagNames(); // html中需要处理的图片的TAG
		String[] tagSrcs = getTagSrcs(); // 图片标记属性，例如<IMG src="abc.gif">,
											// 那么 srcTagName=src
		if (tagNames == null || tagSrcs == null) {
			return m_sSrcHTMLContent;
		}

		// Names and attributes are paired by position; for example, names "IMG,A" with attributes
		// "src,href" give IMG→src and A→href.
		int iTotal = tagNames.length > tagSrcs.length ? tagNames.length
				: tagSrcs.length;
		// Declared outside both loops, so the prefix rotation carries on across elements and tags:
		// with {"im1/","im2/"}, W0 images get im1/, im2/, im1/ and so on in document order.
		int iImgPreIndex = 0;
		FilesMan filesman = FilesMan.getFilesMan();

		try {
			for (int i = 0; i < iTotal; i++) {
				String sName = tagNames[i]; // 获取元素名（如<IMG）
				String sSrcTag = tagSrcs[i]; // 获取元素中的Src属性（如src="*.*"）
				HtmlElementFinder finder = new HtmlElementFinder(html); // /生成HTML查找器
				HtmlElement e;

				// Every branch hands the element back with putElement before moving on, and
				// getContent then yields the text for the next pass.
				while ((e = finder.findNextElement(sName, true)) != null) { // 遍历所有<IMG/>
					String sSRC = e.getAttributeValue(sSrcTag); // 获取图片属性SRC(如果src="abc"则返回abc,如果src"=http://127.0.0.1/abc
																// 则返回http://127.0.0.1/abc)

					if (sSRC == null || sSRC.length() == 0) {
						finder.putElement(e);
						continue;
					}

					if (bGetFiles) {// 获取正文中的所有文件列表（内嵌图片+上传文件）

						if (isGetWCMFiles
								&& !FilesMan.isValidFile(sSRC, "W0")) {
							finder.putElement(e);
							continue;
						}
						// WCM文件
						String sImageName = sSRC;
						// The test is pos > 0, so "/abc.gif" is kept whole while "img/abc.gif"
						// becomes "abc.gif".
						int pos = sImageName.lastIndexOf('/');
						if (pos > 0) {
							sImageName = sImageName.substring(pos + 1);
						}
						files.add(sImageName);
					} else {
						// 将内容中的文件名替换成表示处理路径，如：/abc.gif->im1/abc.gif

						if (!FilesMan.isValidFile(sSRC, "W0")) { // 只处理WCM文件
							finder.putElement(e);
							continue;
						}
						String sImageName = sSRC;
						int pos = sImageName.lastIndexOf('/');
						// Here pos >= 0, so "/abc.gif" becomes "abc.gif" before the prefix is
						// added.
						if (pos >= 0) {
							sImageName = sImageName.substring(pos + 1);
						}
						files.add(sImageName);

						String sPre = sHTMLImgPres[iImgPreIndex++]; // 图片前缀
						// 确保iImgPreIndex在调用循环时不溢出
						if (iImgPreIndex >= sHTMLImgPres.length) {
							iImgPreIndex = 0;
						}
						if (sPre == null) {
							// With no prefix, FilesMan.mapFilePath with mode 1 supplies the path
							// that goes in front of the bare name.
							sPre = filesman.mapFilePath(sImageName, 1);
						}
						sSRC = sPre + sImageName;
						e.setAttribute(sSrcTag, sSRC);
					}
					finder.putElement(e);
				}

				html = finder.getContent();
			}
		} catch (Exception e) {
			// Any exception from parsing or FilesMan surfaces as WCMException code 2 with a
			// localized message.
			throw new WCMException(2, I18NMessage.get(HTMLContent.class,
					"HTMLContent.label1", "使用图片过滤器提取文档HTML内容失败(Document.getHtmlContentWithImgFilter)"), e);
		}

		return html;
	}

	/**
	 * 提供基本HTML内容保存功能
	 * 
	 * @param strHTML
	 *            要处理内容HTML
	 * @return String 返回经过处理的HTML
	 */
	public static String saveHtmlContent(String sHTML) throws WCMException {
		// Defaults: new file names are generated, A tags are processed, and no outside file map is
		// used.
		return saveHtmlContent(sHTML, false, true);
	}

	/**
	 * 保存Html内容，依赖参数不同而存在表现差异
	 * 
	 * @param sHTML要保存的HTML代码
	 * @param bCopyOnly
	 *            是否只复制文件
	 * @param bDealWithA
	 *            存在差异因素一，是否处理A标签
	 * @return String 调整后的正文HTML内容
	 */
	public static String saveHtmlContent(String sHTML, boolean bCopyOnly,
			boolean bDealWithA) throws WCMException {
		return saveHtmlContent(sHTML, bCopyOnly, bDealWithA, null);
	}

	/**
	 * 差异因素包括： 1、是否处理A标签的内容 2、文件的拷贝方式（是否只拷贝）
	 * 
	 * @param sHTML
	 *            HTML内容
	 * @param bCopyOnly
	 *            是否不重新生成文件名，而采用源文件名并且进行拷贝。
	 * @param bDealWithA
	 *            是否处理A标签
	 * @return
	 * @throws WCMException
	 */
	private static String saveHtmlContent(String sHTML, boolean bCopyOnly,
			boolean bDealWithA, HashMap hOutFiles) throws WCMException {
		String[] tagNames = getTagNames(); // html中需要处理的图片的TAG
		String[] tagSrcs = getTagSrcs(); // 图片标记属性，例如<IMG src="abc.gif">,
											// 那么 srcTagName=src
		if (tagNames == null) {
			return sHTML;
		}

		String html = sHTML;
		int nameCount = tagNames.length;
		int srcCount = tagSrcs.length;
		int iTotal = nameCount > srcCount ? nameCount : srcCount;
		String sSrc = null; // 图片源
		String sNewSrc = null; // 新生成的图片名称
		ImgRec img = null; // 已经保存过的相同的图片

		// Per-call record of source to saved name, so a source that appears several times,
		// compared without case, is saved only once.
		Vector vecImgs = new Vector();

		try {
			for (int i = 0; i < iTotal; i++) { // 遍历所有配置了的Tag
				String sName = tagNames[i]; // 获取元素名
				// With bDealWithA false, a configured tag named A in any case is skipped
				// completely.
				if (!bDealWithA) {
					if (sName.equalsIgnoreCase("A")) {
						continue;
					}
				}
				String sSrcTag = tagSrcs[i]; // 图片标记属性名
				HtmlElementFinder finder = new HtmlElementFinder(html); // 生成Html查找器
				HtmlElement e;

				while ((e = finder.findNextElement(sName, true)) != null) { // 遍历所有<IMG/>

					String sIgnore = e.getAttributeValue("IGNORE");
					String sAttrValue = e.getAttributeValue(sSrcTag);
					// An element marked IGNORE="1", or one without the attribute, is left exactly
					// as it was.
					if ((sIgnore != null && sIgnore.equals("1"))
							|| sAttrValue == null) {
						finder.putElement(e); // 将图片放回原位置
						continue;
					}

					// Trimmed before the empty check and the lookup, so " a.gif " and "a.gif"
					// count as the same source.
					sSrc = sAttrValue.trim();
					if (sSrc.length() == 0) {
						finder.putElement(e);
						continue;
					}

					sNewSrc = null;

					// 查看需要处理的图片已经处理过了吗?
					img = getRepeatedImg(sSrc, vecImgs);
					if (img != null) {
						// A repeat gets the saved name in both the source attribute and OLDSRC,
						// with no second save.
						e.setAttribute(sSrcTag, img.oldSrc); // 将图片替换
						e.setAttribute("OLDSRC", img.oldSrc); // 设置属性OLDSRC
						finder.putElement(e);
						continue;
					}

					// 保存文件
					sNewSrc = saveFile(e, sSrc, bCopyOnly, hOutFiles);
					// A null result leaves the element unchanged and unrecorded, so a later
					// identical source tries to save again.
					if (sNewSrc != null) {
						img = new ImgRec();
						img.src = sSrc;
						img.oldSrc = sNewSrc;
						vecImgs.add(img);

						e.setAttribute(sSrcTag, sNewSrc); // 将图片替换
						e.setAttribute("OLDSRC", img.oldSrc); // 设置属性OLDSRC
					}

					finder.putElement(e);
				}

				html = finder.getContent();
			}
		} catch (Exception e) {
			throw new WCMException(1100,
					I18NMessage.get(HTMLContent.class, "HTMLContent.label2",
							"保存HTML内容失败!"), e);
		}

		return html;
	}

	/**
	 * 保存文件并返回文件名称。 如果在外部文件映射中，则拷贝到W0下；如果是WCM文件，则拷贝或返回文件名；否则作为新图片处理
	 * 
	 * @param element
	 * @param sSrc
	 * @return
	 */
	private static String saveFile(HtmlElement element, String sSrc,
			boolean bCopyOnly, HashMap hOutFiles) {
		String filePathName = null;
		FilesMan filesMan = FilesMan.getFilesMan();

		// 如果提供了外部文件映射，则优先从中拷贝
		if (hOutFiles != null) {
			// The path is removed for both separators, so "x/y/a.GIF" and "C:\tmp\a.GIF" both give
			// "a.GIF"; it is then lowercased, so map keys must be lowercase names.
			String uniqueSrcName = CMyFile.extractFileName(sSrc, "/"); // 支持linux操作系统
			uniqueSrcName = CMyFile.extractFileName(uniqueSrcName, "\\"); // 支持windows操作系统的操作
			filePathName = (String) hOutFiles
					.get(uniqueSrcName.toLowerCase());

			if (filePathName != null) {
				try {
					// When a mapped file is found, the result is the copy or null, and the W0 and
					// upload checks below are not tried.
					return filesMan.copyFile(filePathName, "W0",
							false);
				} catch (Exception ex) {
					s_logger.error(I18NMessage.get(HTMLContent.class,
							"HTMLContent.label3", "拷贝文件[") + filePathName + I18NMessage.get(HTMLContent.class, "HTMLContent.label4", "]失败！"),
							ex);
					return null;
				}
			}
		}

		// 是否存在
		if (FilesMan.isValidFile(sSrc, "W0")) {
			// In copy-only mode a W0 file is copied to a new W0 file whose name is returned;
			// otherwise the name after the last '/' is reused, and a source without '/' gives
			// null.
			if (bCopyOnly) {
				try {
					return filesMan.copyWCMFile(sSrc, "W0");
				} catch (WCMException e) {
					return null;
				}
			} else {
				int pos = sSrc.lastIndexOf('/');
				if (pos >= 0) {
					return sSrc.substring(pos + 1);
				} else {
					return null;
				}
			}
		}

		// 获取上传文件所在的物理位置
		String sFilePathName = element
				.getAttributeValue("UploadPic");
		// UploadPic gives the uploaded file's location; a value shorter than 8 characters counts
		// as absent, and the source itself is used.
		if (sFilePathName == null || sFilePathName.length() < 8) {
			sFilePathName = sSrc;
		}
		return saveNewPic(element, sFilePathName);
	}

	/**
	 * 新增图片，如果图片文件不在档案馆中，则下载到W0中，否则复制到W0，并按配置删除原文件
	 * 
	 * @param strSrcPicURL
	 * @return
	 */
	private static String saveNewPic(HtmlElement e, String strSrcPicURL) {
		FilesMan filesman = FilesMan.getFilesMan();
		String strPicURL = null;

		// Uploaded or ST files are copied into W0; UploadPic is removed only after the copy (and
		// delete) succeed, so a failure leaves it in place.
		if (FilesMan.isValidFile(strSrcPicURL, "U0")
				|| FilesMan.isValidFile(strSrcPicURL, "ST")) // 上传文件
		{
			try {
				strPicURL = filesman.copyWCMFile(strSrcPicURL, "W0"); // 复制档案馆中的文件到W0中
				// 删除上传文件，在发表后正文不再需要，所以删除
				if (s_bDeleteUploadPic) {
					filesman.deleteFile(strSrcPicURL); // 删除上传文件
				}
				e.removeAttribute("UploadPic");
			} catch (Exception ex) {
				s_logger.error(
						I18NMessage.get(HTMLContent.class, "HTMLContent.label5",
								"复制文件失败：addNewPic：") + strSrcPicURL, ex);
				strPicURL = null;
			}
		} else {
			// Anything else is fetched only when isNeedDownload agrees; downloadFile returns a
			// full path, which is cut down to the file name.
			if (isNeedDownload(e, strSrcPicURL)) {
				strPicURL = downloadFile(strSrcPicURL);
				if (strPicURL != null && strPicURL.length() > 0) {
					strPicURL = CMyFile.extractFileName(strPicURL);
				}
			} else {
				strPicURL = null;
			}
		}
		return strPicURL;
	}

	/**
	 * 检查是否需要从外部下载文件
	 * 
	 * @param elementSRC
	 * @param sReferFileURL
	 * @return
	 */
	public static boolean isNeedDownload(HtmlElement e, String sReferFileURL) {
		// 以路径分隔符结尾的不是文件
		char cLast = sReferFileURL.charAt(sReferFileURL.length() - 1);
		if (cLast == '/' || cLast == '\\') {
			return false;
		}

		// 去除参数
		String filename = sReferFileURL;
		// The query is dropped before the extension check, so "a.exe?x=1" is tested as "a.exe".
		int pos = sReferFileURL.lastIndexOf("?");
		if (pos >= 0) {
			filename = sReferFileURL.substring(0, pos);
		}
		if (com.calbedor.infra.support.file.FileHelper
				.isForbidFileExt(filename)) {
			return false;
		}

		boolean bNeedDownload = true;

		// 保存Content中图片
		if (!e.getName().equalsIgnoreCase("A")) {
			bNeedDownload = true;

			// 当发现下载标记时，不考虑是否是外部连接，或是不是上传文件，都将下载。
			boolean tNeedDownLoadTag = (e
					.getAttribute("NeedDownload") != null);

			// 删除下载标记
			e.removeAttribute("NeedDownload");

			if (tNeedDownLoadTag) {
				bNeedDownload = true;
				return bNeedDownload;
			}
			// 判断是否是外部连接
			bNeedDownload = (sReferFileURL.toUpperCase().indexOf("HTTP:") == 0)
					|| (sReferFileURL.toUpperCase().indexOf("HTTPS:") == 0);

			if (!bNeedDownload) {
				return bNeedDownload;
			}

			// 排除脚本文件
			String sExtFileName = "";
			pos = sReferFileURL.lastIndexOf('/');
			if (pos >= 0) {
				sExtFileName = sReferFileURL.substring(pos + 1);
			}

			String sExt = "";
			// The extension starts after the first '.' of the last path segment, so
			// "page.asp?id=3" gives "asp?id=3", which starts with ASP and blocks the download.
			pos = sExtFileName.indexOf('.');
			if (pos >= 0) {
				sExt = sExtFileName.substring(pos + 1);
			}

			String tEXTS[] = new String[] { "ASP", "JSP", "PHP" };
			int tL = tEXTS.length;

			for (int i = 0; i < tL; i++) {
				if (sExt.toUpperCase().startsWith(tEXTS[i])) {
					bNeedDownload = false;
					break;
				}
			}

			return bNeedDownload;

		} else {
			// Links are downloaded only when marked with NeedDownload and their extension does not
			// look like a web page.
			bNeedDownload = (e
					.getAttribute("NeedDownload"))!=null;
			// 删除下载标记
			e.removeAttribute("NeedDownload");

			// 只处理A链接下的非网页文件。
			if (bNeedDownload && !isHTMLContent(sReferFileURL)) {
				bNeedDownload = true;
			} else {
				bNeedDownload = false;
			}
		}
		return bNeedDownload;
	}

	/**
	 * 获取相同名称的图片
	 * 
	 * @param sImgSrc
	 *            待查询图片的名称
	 * @param vecImgs
	 *            图片记录对象的Vector
	 * @return
	 */
	private static ImgRec getRepeatedImg(String sImgSrc, Vector vecImgs) {
		for (int i = 0; i < vecImgs.size(); i++) {
			ImgRec ri = (ImgRec) vecImgs.get(i);
			if (sImgSrc.compareToIgnoreCase(ri.src) == 0) {
				return ri;
			}
		}
		return null;
	}

	/**
	 * 从服务器加载标签名称
	 * 
	 * @return
	 */
	private static String[] getTagNames() {
		// A successful split is cached for good; a missing property returns null without caching,
		// so it is read again on the next call.
		if (HTML_TAG_NAMES != null)
			return HTML_TAG_NAMES;

		String sTagNames = ConfigServer.getServer().getInitProperty(
				"DOC_HTML_TAG_NAMES");

		if (sTagNames == null || sTagNames.length() == 0)
			return null;

		try {
			HTML_TAG_NAMES = CMyString.split(sTagNames, ",");
		} catch (Exception e) {
			HTML_TAG_NAMES = null;
		}
		return HTML_TAG_NAMES;
	}

	/**
	 * 从服务器加载Src属性值
	 * 
	 * @return
	 */
	private static String[] getTagSrcs() {
		if (HTML_TAG_SRCS != null)
			return HTML_TAG_SRCS;

		String sTagSrcs = ConfigServer.getServer().getInitProperty(
				"DOC_HTML_TAG_SRCS");

		if (sTagSrcs == null || sTagSrcs.length() == 0)
			return null;

		try {
			HTML_TAG_SRCS = CMyString.split(sTagSrcs, ",");
		} catch (Exception e) {
			HTML_TAG_SRCS = null;
		}
		return HTML_TAG_SRCS;
	}

	private static boolean isHTMLContent(String sReferFileURL) {
		String extName = CMyFile.extractFileExt(sReferFileURL);
		extName = extName.toLowerCase();

		// Containment tests, so "shtml", "xhtml" and "aspx" also count as page extensions.
		if (extName.indexOf("htm") >= 0)
			return true;

		if (extName.indexOf("asp") >= 0)
			return true;

		if (extName.indexOf("jsp") >= 0)
			return true;

		if (extName.indexOf("php") >= 0)
			return true;

		return false;
	}

	private static String downloadFile(String sFileURL) {
		String filePathName = null;

		try {
			// An existing local path must lie under the U0, ST or W0 root; anything else must be a
			// public http(s) URL; otherwise nothing is fetched and null is returned.
			if (CMyFile.fileExists(sFileURL) ? !isInFilesFolder(sFileURL) : !isPublicHttpUrl(sFileURL)) {
				return null;
			}
			FilesMan filesman = FilesMan.getFilesMan();
			// The target is a new W0 path with the source's extension; copy or download errors are
			// logged and give null.
			filePathName = filesman.getNextFilePathName("W0",
					CMyFile.extractFileExt(sFileURL));
			if (CMyFile.fileExists(sFileURL)) {
				CMyFile.copyFile(sFileURL, filePathName);
			} else
				CMy3WLib.getFile(sFileURL, filePathName);
		} catch (Exception e) {
			s_logger.error("Fail to download[" + sFileURL + "]!", e);
			filePathName = null;
		}

		return filePathName;
	}

	/**
	 * 服务器上的文件只取系统上传、临时与网页图片目录（U0、ST、W0）之内的
	 */
	private static boolean isInFilesFolder(String sFile) {
		try {
			// Canonical paths resolve ".." and links, and the added separator stops a sibling such
			// as "/data/W0x" from matching the root "/data/W0".
			String sPath = new File(sFile).getCanonicalPath();
			String[] flags = { "U0", "ST", "W0" };
			for (int i = 0; i < flags.length; i++) {
				String sRoot = FilesMan.getFilesMan().getPathConfigValue(
						flags[i], FilesMan.PATH_LOCAL);
				if (sRoot != null
						&& sPath.startsWith(new File(sRoot).getCanonicalPath()
								+ File.separator))
					return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 只下载其他站点的HTTP/HTTPS地址（不取本机回环、链路本地等地址）
	 */
	public static boolean isPublicHttpUrl(String sURL) {
		try {
			URL url = new URL(sURL);
			String sProtocol = url.getProtocol();
			if (!"http".equalsIgnoreCase(sProtocol)
					&& !"https".equalsIgnoreCase(sProtocol))
				return false;
			// All resolved addresses must pass; a single loopback, link-local, wildcard or
			// multicast address rejects the URL, and a bad URL or unknown host returns false
			// through the catch.
			InetAddress[] addrs = InetAddress.getAllByName(url.getHost());
			for (int i = 0; i < addrs.length; i++) {
				if (addrs[i].isLoopbackAddress() || addrs[i].isLinkLocalAddress()
						|| addrs[i].isAnyLocalAddress()
						|| addrs[i].isMulticastAddress())
					return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The map is keyed by lowercase file name and maps to a file path; saveFile copies a matching
	 * file into W0 before trying any other way.
	 */
	public static String saveHTMLContentFromOut(String sHTML,
			HashMap hOutFiles) throws WCMException {
		return saveHtmlContent(sHTML, false, true, hOutFiles);
	}

	public static String getBodyContent(String sHtml) throws WCMException {
		try {
			// Tags are searched in an uppercase copy, and the positions found are used to cut the
			// original text.
			String sHtmlU = sHtml.toUpperCase();

			int pos = sHtmlU.indexOf("<BODY>");
			if (pos >= 0) {
				pos += "<BODY>".length();
			} else {
				pos = sHtmlU.indexOf("<BODY ");
				if (pos < 0) {
					return sHtml;
				}

				// For a tag with attributes such as "<BODY class=x>", the element is parsed from
				// that position, and the value fromString returns is added to pos to step past the
				// opening tag.
				HtmlElement e = new HtmlElement();
				e.ONLY_SEARCH_SELF = true;
				pos += e.fromString(sHtml.substring(pos));
			}

			// A negative position from the parse makes the whole input come back unchanged.
			if (pos < 0) {
				return sHtml;
			}

			// The last closing tag is used; if there is none, everything after the opening tag is
			// returned.
			int posEnd = sHtmlU.lastIndexOf("</BODY>");
			if (posEnd < 0) {
				return sHtml.substring(pos);
			}

			return sHtml.substring(pos, posEnd);

		} catch (Exception e) {
			s_logger.error(I18NMessage.get(HTMLContent.class,
					"HTMLContent.label6", "获取文档Body的HTML内容发生异常!"), e);
			throw new WCMException(1100,
					I18NMessage.get(HTMLContent.class, "HTMLContent.label6",
							"获取文档Body的HTML内容发生异常!"), e);
		}
	}

	/**
	 * for test
	 */
	public static void main(String[] args) {
		// Sample content with repeated upload and W0 images, used to run both rewrite modes and
		// then list the W0 names.
		try {
			HTMLContent html = new HTMLContent(
					"<P align=center><IMG src='U020041026612707828449.gif'></P>"
							+ I18NMessage.get(HTMLContent.class,
									"HTMLContent.label7",
									"<P>正文内容1</P><P align=center>")
							+ I18NMessage
									.get(HTMLContent.class,
											"HTMLContent.label8",
											"<IMG src='U020041026612707828449.gif'></P><P>正文内容2</P>")
							+ "<P align=center><IMG src='U020041026370966871586.html'></P>"
							+ I18NMessage.get(HTMLContent.class,
									"HTMLContent.label9",
									"<P>正文内容3</P><P>正文内容2</P>")
							+ "<P align=center><IMG src='W020080724538753281750.gif' OLDSRC=W020080724538753281750.gif></P>"
							+ "<P align=center><IMG src='W020080724538753281750.gif' OLDSRC=W020080724538753281750.gif></P>"
							+ "<P align=center><IMG src='W020080724538753281750.gif' OLDSRC=W020080724538753281750.gif></P>"
							+ I18NMessage.get(HTMLContent.class,
									"HTMLContent.label10", "<P>正文内容3</P>"));

			s_logger.info("===============WEBPIC===============");
			// A null prefix makes each W0 image take its path from mapFilePath.
			String wp = html.parseHTMLContent(null);
			s_logger.info(wp);

			s_logger.info("===============IMAGES===============");
			wp = html.parseHTMLContentWihtMultImgPre(new String[] { "im1/",
					"im2/" });
			s_logger.info(wp);

			// This returns the list already filled by the two rewrite calls above, so it is not
			// parsed again.
			List wps = html.getWCMFiles();
			for (int i = 0; i < wps.size(); i++) {
				s_logger.info(i + ":" + wps.get(i));
			}

		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
}
