/*
 * Finds and rewrites file references in HTML, using tag and attribute pairs read once from the
 * DOC_HTML_TAG_NAMES and DOC_HTML_TAG_SRCS settings and cached in static arrays. Each pass walks
 * one tag with HtmlElementFinder, puts every found element back, and feeds the rebuilt HTML into
 * the next pass. Instance methods work on the HTML given to the constructor: they list W0 file
 * names into lazily created lists, or point W0 sources at a prefix or mapped path. The static
 * saveHtmlContent methods store each referenced file as a W0 file and swap in its new name. They
 * copy W0, U0 or ST files, or download them, but only from public http(s) URLs or local files
 * under the U0, ST or W0 roots. getBodyContent and makeHTMLContentWithPre work on strings passed
 * to them.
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

public class HTMLContent {
    private static Logger s_logger = Logger.getLogger(HTMLContent.class);

	/**
	 * Split setting values. null means not yet loaded or not configured, and in that case the
	 * getter reads the setting again on its next call.
	 */
	private static String[] HTML_TAG_NAMES = null;
	private static String[] HTML_TAG_SRCS = null;

	//原始HTML内容
	private String m_sSrcHTMLContent = null;
	/**
	 * Names from src values that are not W0 files, filled only by getFiles.
	 */
	private List<String> m_listFiles = null;
	/**
	 * Names of W0 files. getWCMFiles fills this list, and the rewrite methods append to it without
	 * clearing it.
	 */
	private List<String> m_listWCMFiles = null;

	/**
	 * When true, saveNewPic deletes the U0 or ST source after it is copied into W0.
	 */
	private static boolean s_bDeleteUploadPic = false;
	/**
	 * 原始文件列表
	 */
	protected List<String> m_listSrcFiles = null;

	/**
	 * Nothing is parsed here; parsing runs on the first getter or rewrite call.
	 */
	public HTMLContent(String _sContent) {
		m_sSrcHTMLContent = _sContent;
	}

	//获取文档中非WEB图片(W0)文件的文件列表
	public List<String> getFiles() throws WCMException {
		// The list is parsed once and then returned as is, so later calls see the cached, shared
		// list.
		if (m_listFiles == null) {
			m_listFiles = new ArrayList<String>();
			// The inventory call clears the list and leaves the HTML unchanged; passing false as
			// the last flag keeps only values that are not W0.
			parseHTMLContent(m_listFiles, null, true, false);
		}
		return m_listFiles;
	}

	//获取文档中所有的WEB图片(W0)文件列表
	public List<String> getWCMFiles() throws WCMException {
		if (m_listWCMFiles == null) {
			m_listWCMFiles = new ArrayList<String>();
			parseHTMLContent(m_listWCMFiles, null, true, true);
		}

		return m_listWCMFiles;
	}

	/**
	 * A null prefix makes each W0 source use the directory from FilesMan.mapFilePath.
	 */
	public String parseHTMLContent(String _sImgSrcPre) throws WCMException {
		return parseHTMLContentWihtMultImgPre(new String[]{_sImgSrcPre});
	}
	
	//图片路径前缀支持多组
	public String parseHTMLContentWihtMultImgPre(String[] _pImgSrcPre) throws WCMException {
		// The list is not cleared here, so names from repeated calls pile up in it.
		if(m_listWCMFiles == null){
			m_listWCMFiles = new ArrayList<String>();
		}
		return parseHTMLContent(m_listWCMFiles, _pImgSrcPre, false, true);
	}

	public String parseHTMLContentWithDomainPre(String _pImgSrcPre) throws WCMException {
		if(m_listWCMFiles == null){
			m_listWCMFiles = new ArrayList<String>();
		}
		// In domain mode the prefix goes in front of the mapped directory, not in place of it.
		return parseHTMLContent(m_listWCMFiles, new String[] { _pImgSrcPre }, false, true, true);
	}

	private String parseHTMLContent(List<String> _listFiles, String[] _pImgSrcPre,boolean _bOnlyParseFile,boolean _bParseWebPicFile) throws WCMException
	{
		return parseHTMLContent( _listFiles,  _pImgSrcPre, _bOnlyParseFile, _bParseWebPicFile,false);
	}

	private String parseHTMLContent(List _listFiles, String[] _pImgSrcPre,
			boolean _bOnlyParseFile,boolean _bParseWebPicFile,boolean _bFileDomain)throws WCMException {
		// Only inventory mode starts from an empty list.
		if(_bOnlyParseFile)
			_listFiles.clear();

		if (m_sSrcHTMLContent == null || m_sSrcHTMLContent.length() == 0)
			return "";

		String sResult = m_sSrcHTMLContent;
		String[] arTagName = getTagNames();
		String[] arTagSrcName = getTagSrcs();
		if (arTagName == null || arTagSrcName == null)
			return m_sSrcHTMLContent;
		// The two settings pair up by index, for example IMG,A with SRC,HREF. Both must have the
		// same count, or indexing the shorter array throws and the call fails with the
		// WCMException below.
		int nTagSize = (arTagName.length > arTagSrcName.length) ? arTagName.length
				: arTagSrcName.length;
		int nTagIndex = 0;
		HtmlElement element = null;
		String currTagName = null;
		String currTagSrcName = null;
		String sFileName = null;
		int nPos = -1;
		FilesMan aFilesMan = FilesMan.getFilesMan();
		try {
			int nImageSrcPreIndex = 0;
			for (nTagIndex = 0; nTagIndex < nTagSize; nTagIndex++) {
				currTagName = arTagName[nTagIndex];
				currTagSrcName = arTagSrcName[nTagIndex];
				// Each tag pass searches the output of the previous pass, so rewrites from earlier
				// tags are kept.
				HtmlElementFinder imgFinder = new HtmlElementFinder(sResult);
				//查找img标记
				while ((element = imgFinder.findNextElement(currTagName, true)) != null) {
					sFileName = element.getAttributeValue(currTagSrcName);
					if (sFileName == null || sFileName.length() == 0) {
						// Every found element is handed back with putElement, changed or not,
						// before the next search.
						imgFinder.putElement(element);
						continue;
					}
					if(_bOnlyParseFile){
						//如果是WEB图片文件
						if(_bParseWebPicFile != FilesMan.isValidFile(sFileName,"W0")){
							imgFinder.putElement(element);
							continue;
						}

						//获取最后一级文件名，也就是/后面的
						nPos = sFileName.lastIndexOf('/');
						// Here a single leading slash is kept: "/a.gif" stays "/a.gif", while the
						// rewrite branch below turns it into "a.gif".
						if(nPos > 0)
						{
							sFileName = sFileName.substring(nPos + 1);
						}
						_listFiles.add(sFileName);

					}
					else{
						//如果不是WEB图片文件,不修改图片路径
						if(!FilesMan.isValidFile(sFileName,"W0")){
							imgFinder.putElement(element);
							continue;
						}

						//获取最后一级文件名，也就是/后面的
						nPos = sFileName.lastIndexOf('/');
						if(nPos >= 0)
						{
							sFileName = sFileName.substring(nPos + 1);
						}

						_listFiles.add(sFileName);

						// Prefixes rotate across W0 sources in every tag pass. With
						// {"im1/","im2/"}, the first three sources get im1/, im2/, im1/.
						String _sImgSrcPre = _pImgSrcPre[nImageSrcPreIndex++];
						if(nImageSrcPreIndex >= _pImgSrcPre.length){
							nImageSrcPreIndex = 0;
						}
						if(!_bFileDomain){
							String sFilePath = _sImgSrcPre;
							if(sFilePath == null){
								String sWEBPIC = aFilesMan.mapFilePath(sFileName,1);
								sFilePath = sWEBPIC;
							}
							// For example, prefix "im1/" and src "/pub/W020.gif" give
							// "im1/W020.gif".
							element.setAttribute(currTagSrcName,sFilePath + sFileName);
						}
						else{
							//获取绝对路径
							element.setAttribute(currTagSrcName,CMyString.showEmpty(_sImgSrcPre)+aFilesMan.mapFilePath(sFileName,1)+ sFileName);
						}
					}

					imgFinder.putElement(element);
				}
				sResult = imgFinder.getContent();
			}
			return sResult;
		} catch (Exception ex) {
			// Any failure during parsing comes out as WCMException code 2.
			throw new WCMException(
					2,
                I18NMessage.get(HTMLContent.class, "HTMLContent.label1", "使用图片过滤器提取文档HTML内容失败(Document.getHtmlContentWithImgFilter)"), ex);
		}
	}

	/**
	 * By default W0 files are not copied again and A links may be downloaded.
	 */
	public static String saveHtmlContent(String _sHTMLContent)
			throws WCMException {
		return saveHtmlContent(_sHTMLContent, false,true);
	}

	/**
	 * 转换HTML文件中的文件及文件夹地址<br>
	 * 包括<IMG 与 <A中的地址
	 *
	 * @param _sHTMLContent
	 * @param _bRecopyAllPics
	 *            是否重新拷贝WCM文件
	 * @param _bDownloadA
	 *            是否下载WEB文件<A标记
	 * @return
	 * @throws WCMException
	 */
	public static String saveHtmlContent(String _sHTMLContent,
			boolean _bRecopyAllPics, boolean _bDownloadA) throws WCMException {
		return saveHtmlContent(_sHTMLContent,_bRecopyAllPics,_bDownloadA,null);
	}

	/**
	 * 转换HTML文件中的文件及文件夹地址<br>
	 * 包括<IMG 与 <A中的地址
	 *
	 * @param _sHTMLContent
	 * @param _bRecopyAllPics
	 *            是否重新拷贝WCM文件
	 * @param _bDownloadA
	 *            是否下载WEB文件<A标记
	 * @return
	 * @throws WCMException
	 */
	private static String saveHtmlContent(String _sHTMLContent,
			boolean _bRecopyAllPics, boolean _bDownloadA,HashMap<String,String> _hmOutFile) throws WCMException {
		// Walks each configured tag, saves each src through saveFile, and writes the saved name
		// into both the src attribute and OLDSRC.
		String sImgSrc = null;
		String currTagName = null;
		String currTagSrcName = null;
		String[] arTagName = getTagNames();
		String[] arTagSrcName = getTagSrcs();

		if (arTagName == null)
			return _sHTMLContent;

		int nTagSize = (arTagName.length > arTagSrcName.length) ? arTagName.length
				: arTagSrcName.length;
		int nTagIndex = 0;
		HtmlElementFinder imgFinder = null;
		HtmlElement element = null;
		String sIgnore = null;
		String sFileName = null;
		ImgRec imgRec = null;
		// Links each source already handled in this call to its saved name, so repeated sources
		// are stored once.
		Vector<ImgRec> vImgRecs = new Vector<ImgRec>();
		try {
			for (nTagIndex = 0; nTagIndex < nTagSize; nTagIndex++) {
				currTagName = arTagName[nTagIndex];

				// A tags are matched case-insensitively and skipped entirely unless _bDownloadA is
				// set.
				if (!_bDownloadA && currTagName.equalsIgnoreCase("A"))
					continue;

				currTagSrcName = arTagSrcName[nTagIndex];
				imgFinder = new HtmlElementFinder(_sHTMLContent);
				while ((element = imgFinder.findNextElement(currTagName, true)) != null) {
					sIgnore = element.getAttributeValue("IGNORE");
					sImgSrc = element.getAttributeValue(currTagSrcName);
					// Skips elements marked IGNORE="1" and sources that are missing or blank. The
					// condition also trims sImgSrc in place for the steps below.
					if ((sIgnore != null && sIgnore.equals("1"))
							|| sImgSrc == null
							|| (sImgSrc = sImgSrc.trim()).length() == 0) {

						imgFinder.putElement(element);
						continue;
					}

					sFileName = null;
					//判断是否存在重复图片. 若存在,则使用已保存的图片地址
					imgRec = getRepeatedImg(sImgSrc, vImgRecs);

					if (imgRec != null) {
						element.setAttribute(currTagSrcName, imgRec.oldSrc);
						element.setAttribute("OLDSRC", imgRec.oldSrc);
						imgFinder.putElement(element);
						continue;
					}
					//保存图片文件
					sFileName = saveFile(element, sImgSrc,_bRecopyAllPics,_hmOutFile);
					// A null result leaves the element's src as it was. The source is not
					// recorded, so a later copy of it is tried again.
					if(sFileName != null)
					{
						//添加处理图片(只添加新图片)
						imgRec = new ImgRec();
						imgRec.src = sImgSrc;
						imgRec.oldSrc = sFileName;
						vImgRecs.add(imgRec);
						//替换新图片引用字符串
						element.setAttribute(currTagSrcName, sFileName);
						//文件路径额外保存
						element.setAttribute("OLDSRC", imgRec.oldSrc);
					}

					imgFinder.putElement(element);
				}
				_sHTMLContent = imgFinder.getContent();
			}
			return _sHTMLContent;
		} catch (Exception ex) {
			// Any failure during saving comes out as WCMException code 1100.
			throw new WCMException(1100, I18NMessage.get(HTMLContent.class, "HTMLContent.label2", "保存HTML内容失败!"), ex);
		}
	}

	/**
	 * 保存文件
	 *
	 * @param element
	 * @param _sImgSrc
	 * @return
	 */
	private static String saveFile(HtmlElement element, String _sImgSrc,
			boolean _bRecopyAllPics, HashMap<String,String> _hmOutFile) {
		// Tries, in order: the outside-file map, W0 files already stored, then U0 or ST copy or
		// download.
		FilesMan filesMan = FilesMan.getFilesMan();

		if(_hmOutFile != null){
			// Keeps only the part after the last slash or backslash, then lowercases it. For
			// example, "C:\tmp\Pic.GIF" becomes the key "pic.gif", so map keys must be lowercase.
			String sImgFileName = CMyFile.extractFileName(_sImgSrc, "/");
			sImgFileName = CMyFile.extractFileName(sImgFileName, "\\");
			String sSrcFile = _hmOutFile.get(sImgFileName.toLowerCase());

			if(sSrcFile != null){
				try{
					// A mapped file is copied into W0 and its new name returned. On failure the
					// error is logged and null returned, with no fallback to the other ways.
					return filesMan.copyFile(sSrcFile,"W0", false);
				}
				catch(Exception ignore){
					s_logger.error(I18NMessage.get(HTMLContent.class, "HTMLContent.label3", "拷贝文件[") + sSrcFile + I18NMessage.get(HTMLContent.class, "HTMLContent.label4", "]失败！"),ignore);
				}
				return null;
			}
		}

		// W0 sources are either copied again, with copy errors swallowed, or reduced to their
		// name. A bare name with no slash returns null, so its element stays unchanged.
		if (FilesMan.isValidFile(_sImgSrc, "W0")) {
			if (_bRecopyAllPics) {
				try {
					return filesMan.copyWCMFile(_sImgSrc,
							"W0");
				} catch (WCMException ignore) {
				}
			} else {
				int nPos = _sImgSrc.lastIndexOf('/');
				if (nPos >= 0)
					return _sImgSrc.substring(nPos + 1);
			}
			return null;
		} else {
			// 取出上传图片的真实地址进行保存
			String sUploadPic = element
					.getAttributeValue("UploadPic");
			// An UploadPic value shorter than 8 characters is ignored and the src is used instead.
			if (sUploadPic == null || sUploadPic.length() < 8) {
				sUploadPic = _sImgSrc;
			}
			return saveNewPic(element, sUploadPic);
		}
	}

	/**
	 * 保存新图片
	 *
	 * @param _currElement
	 * @param _currImgSrc
	 * @return
	 */
	private static String saveNewPic(HtmlElement _currElement,
			String _currImgSrc) {
		FilesMan currFilesMan = FilesMan.getFilesMan();
		String sFileName = null;
		// U0 and ST files are copied into W0. UploadPic is removed only after the copy succeeds.
		if (FilesMan.isValidFile(_currImgSrc, "U0")
				|| FilesMan.isValidFile(_currImgSrc, "ST")) {
			// 仅仅是文档保存的时候使用
			try {
				sFileName = currFilesMan.copyWCMFile(_currImgSrc,
						"W0");
				if (s_bDeleteUploadPic) {
					currFilesMan.deleteFile(_currImgSrc);
				}
				_currElement.removeAttribute("UploadPic");
			} catch (Exception ex) {
				s_logger
						.error(I18NMessage.get(HTMLContent.class, "HTMLContent.label5", "复制文件失败：addNewPic：") + _currImgSrc, ex);
				sFileName = null;
			}
		} else {
			if (isNeedDownload(_currElement, _currImgSrc)) {
				sFileName = downloadFile(_currImgSrc);

				//文件名减去路径
				if(sFileName!=null && sFileName.length()>0){
					// downloadFile returns a full path, but the HTML keeps only the file name.
					sFileName = CMyFile.extractFileName(sFileName);
				}
			}
		}
		return sFileName;
	}

	/**
	 * 判断一个文件地址，是不是需要下载内容(指从外部URL获取到本地服务器中)
	 * @param _currElement
	 * @param _sSrc
	 * @return
	 */
	public static boolean isNeedDownload(HtmlElement _currElement,String _sSrc)
	{
		// Needs a non-empty source; saveHtmlContent ensures this by skipping blank values. A value
		// ending in / or \ is a folder and is never downloaded.
		int nLasChar = _sSrc.charAt(_sSrc.length() - 1);
		//如果是文件就下载
		if(nLasChar != '/' && nLasChar != '\\'){
			String sSrcFile = _sSrc;
			//去除最后一个问号后的所有参数组成的后缀
			//比如文件后缀为 .jsp?id=1111
			//就是去除?id=1111
			int nParameterPos = _sSrc.lastIndexOf("?");
			if(nParameterPos >= 0){
				sSrcFile = _sSrc.substring(0,nParameterPos);
			}
			//禁止下载的文件后缀 ,以防恶性文件的下载
			if(FileHelper.isForbidFileExt(sSrcFile)){
				return false;
			}
			//A标记仅在明确指定下载且不是HTML文件时下载
			boolean bResult = true;
			if(!_currElement.getName().equalsIgnoreCase("A")){
				//判断是否明确指定下载参数。
				bResult = _currElement.getAttribute("NeedDownload")!=null;
				// NeedDownload is removed in both branches, so it never stays in the saved HTML.
				_currElement.removeAttribute("NeedDownload");
				if (bResult) return true;

				//判断开始格式是否匹配。只下载HTTP/HTTPS地址。
				bResult = _sSrc.toUpperCase().indexOf("HTTP:")==0 || _sSrc.toUpperCase().indexOf("HTTPS:")==0;
				if(!bResult) return bResult;

				//判断结束格式是否匹配。主要控制动态URL不下载。
				int nPos = _sSrc.lastIndexOf('/');
				String sFileExt = nPos >= 0? _sSrc.substring(nPos+1) : "";
				nPos = sFileExt.indexOf('.');
				sFileExt = nPos >= 0? sFileExt.substring(nPos+1) : "";
				String[]sForbiddenTypes = new String[]{"ASP","JSP","PHP"};
				for(int m=0,nLenght=sForbiddenTypes.length;m<nLenght;m++){
					if (sFileExt.toUpperCase().startsWith(sForbiddenTypes[m])) {
						bResult = false;
						break;
					}
				}
			} else {
				// A links are downloaded only when NeedDownload is present and the address is not
				// a page type.
				bResult = _currElement.getAttribute("NeedDownload")!=null && !isHTMLContent(_sSrc);
				_currElement.removeAttribute("NeedDownload");
			}
			return bResult;
		}
		return false;
	}

	/**
	 * 判断要处理的图片文件是否在新旧图片列表中已存在,返回旧图片存在的地址
	 *
	 * @param _sCurrImg
	 * @param _vImgRecs
	 * @return
	 */
	public static ImgRec getRepeatedImg(String _sCurrImg, Vector<ImgRec> _vImgRecs) {
		//循环判断图片文件是忽略大小写是否重复
		for (int i = 0; i < _vImgRecs.size(); i++) {
			// Linear scan comparing sources without regard to case; the first match wins.
			ImgRec aImgRec = _vImgRecs.get(i);
			if (_sCurrImg.compareToIgnoreCase(aImgRec.src) == 0)
				return aImgRec;
		}
		return null;
	}

	/**
	 * 获取html中需要过滤的标记
	 *
	 */
	public static String[] getTagNames() {
		if (HTML_TAG_NAMES != null)
			return HTML_TAG_NAMES;

		ConfigServer configServer = ConfigServer.getServer();
		String sTagNames = configServer
				.getInitProperty("DOC_HTML_TAG_NAMES");
		// An empty setting returns null without caching it, so the setting is read again on the
		// next call.
		if (sTagNames == null || sTagNames.length() == 0)
			return null;
		try {
			HTML_TAG_NAMES = CMyString.split(sTagNames, ",");
		} catch (Exception ex) {
			// A split failure leaves the cache null, and callers then return their input
			// unchanged.
			HTML_TAG_NAMES = null;
		}
		return HTML_TAG_NAMES;
	}

	/**
	 * 获取html中需要过滤的标记对应的属性
	 *
	 */
	public static String[] getTagSrcs() {
		if (HTML_TAG_SRCS != null)
			return HTML_TAG_SRCS;

		ConfigServer configServer = ConfigServer.getServer();
		String sTagSrcs = configServer
				.getInitProperty("DOC_HTML_TAG_SRCS");
		if (sTagSrcs == null || sTagSrcs.length() == 0)
			return null;
		try {
			HTML_TAG_SRCS = CMyString.split(sTagSrcs, ",");
		} catch (Exception ex) {
			HTML_TAG_SRCS = null;
		}
		return HTML_TAG_SRCS;
	}

	/**
	 * 判断一个文件地址，是不是HTML类型的文件
	 * @param _sFileName
	 * @return
	 */
	private static boolean isHTMLContent(String _sFileName) {
		// Substring match, so extensions such as "shtml", "aspx" and "php5" also count as pages.
		String sExt = CMyFile.extractFileExt(_sFileName).toLowerCase();
		if (sExt.indexOf("htm") >= 0)
			return true;
		else if (sExt.indexOf("asp") >= 0)
			return true;
		else if (sExt.indexOf("jsp") >= 0)
			return true;
		else if (sExt.indexOf("php") >= 0)
			return true;
		return false;
	}

	private static String downloadFile(String _sUrlFile) {
		try {
			// An existing local path must lie under the U0, ST or W0 roots. Anything else must
			// pass isPublicHttpUrl.
			if (CMyFile.fileExists(_sUrlFile) ? !isInFilesFolder(_sUrlFile) : !isPublicHttpUrl(_sUrlFile)) {
				return null;
			}
			FilesMan filesMan = FilesMan.getFilesMan();
			String sExt = CMyFile.extractFileExt(_sUrlFile);
			// Reserves a new W0 path with the source's extension.
			String sFilePathName = filesMan.getNextFilePathName("W0", sExt);
			if (CMyFile.fileExists(_sUrlFile)) {
				CMyFile.copyFile(_sUrlFile, sFilePathName);
			} else {
				// A remote source is passed with the target path to CMy3WLib.getFile.
				CMy3WLib.getFile(_sUrlFile, sFilePathName);
			}
			return sFilePathName;
		} catch (Exception ex) {
			// Failures are logged and give null, and the element keeps its original src.
			s_logger.error("Fail to download[" + _sUrlFile + "]!", ex);
			return null;
		}
	}

	/**
	 * 服务器上的文件只取系统上传、临时与网页图片目录（U0、ST、W0）之内的
	 */
	private static boolean isInFilesFolder(String _sFile) {
		try {
			// The canonical path resolves ".." and links before the prefix test. Adding the
			// separator to the root stops a sibling folder like "W0x" from matching "W0".
			String sPath = new File(_sFile).getCanonicalPath();
			for (String sFlag : new String[] { "U0", "ST", "W0" }) {
				String sRoot = FilesMan.getFilesMan().getPathConfigValue(sFlag, FilesMan.PATH_LOCAL);
				if (sRoot != null && sPath.startsWith(new File(sRoot).getCanonicalPath() + File.separator)) {
					return true;
				}
			}
		} catch (Exception ex) {
		}
		return false;
	}

	public static boolean isPublicHttpUrl(String _sUrl) {
		try {
			URL url = new URL(_sUrl);
			String sProtocol = url.getProtocol();
			if (!"http".equalsIgnoreCase(sProtocol) && !"https".equalsIgnoreCase(sProtocol)) {
				return false;
			}
			// Every address the host resolves to is checked, and one loopback, link-local,
			// wildcard or multicast address is enough to refuse. Bad URLs or failed lookups also
			// return false.
			for (InetAddress addr : InetAddress.getAllByName(url.getHost())) {
				if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()
						|| addr.isAnyLocalAddress() || addr.isMulticastAddress()) {
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}


	/**
	 * 从指定的文件映射中，拷贝存在的文件，并转化地址
	 * @param _sHTMLContent
	 * @param _hmOutFile
	 * @return
	 */
	public static String saveHTMLContentFromOut(String _sHTMLContent,HashMap<String,String> _hmOutFile) throws WCMException{
		// The map links lowercase file names to local source paths, and saveFile looks those paths
		// up first.
		return saveHtmlContent(_sHTMLContent,false,true,_hmOutFile);
	}

    /**
     * 获取BODY内部内容
     * 
     * @param _sHTMLContent
     * @return 如果不存在,返回原有值
     * @throws WCMException
     */
    public static String getBodyContent(String _sHTMLContent) throws WCMException {
        try {
            // Positions are found in an uppercase copy and then used on the original, so the tag
            // match ignores case.
            String sContent = _sHTMLContent.toUpperCase();
            int nStartPose = sContent.indexOf("<BODY>");
            if (nStartPose < 0) {
                nStartPose = sContent.indexOf("<BODY ");
                if (nStartPose < 0) {
                    return _sHTMLContent;
                }
                //BODY标记带属性,需要跳过整个标记
                HtmlElement elBody = new HtmlElement();
                elBody.ONLY_SEARCH_SELF = true;
                // The value fromString returns is used as the length of the opening BODY tag, to
                // skip past its attributes.
                nStartPose += elBody.fromString(_sHTMLContent.substring(nStartPose));
            } else {
                nStartPose += "<BODY>".length();
            }
            if (nStartPose < 0) {
                return _sHTMLContent;
            }
            // Uses the last closing tag. Without one, everything after the opening tag is
            // returned.
            int nEndPose = sContent.lastIndexOf("</BODY>");
            if (nEndPose < 0) {
                return _sHTMLContent.substring(nStartPose);
            }
            return _sHTMLContent.substring(nStartPose, nEndPose);
        } catch (Exception ex) {
            s_logger.error(I18NMessage.get(HTMLContent.class, "HTMLContent.label6", "获取文档Body的HTML内容发生异常!"), ex);
            throw new WCMException(1100,
                    I18NMessage.get(HTMLContent.class, "HTMLContent.label6", "获取文档Body的HTML内容发生异常!"), ex);
        }
    }

    /**
     * 修改指定标签的文件路径
     * 
     * @param _sHTMLContent
     * @param _pImgSrcPre 支持图片路径前缀数组
     * @return
     * @throws WCMException
     */
    public static String makeHTMLContentWithPre(String _sHTMLContent, String... _pImgSrcPre)
            throws WCMException {
        // Unlike parseHTMLContent, this puts the prefix in front of the whole value, not just the
        // file name: "pic/a.gif" with "../" becomes "../pic/a.gif".
        if (CMyString.isEmpty(_sHTMLContent)) {
            return _sHTMLContent;
        }

        String sResult = _sHTMLContent;
        String[] arTagName = getTagNames();
        String[] arTagSrcName = getTagSrcs();
        if (arTagName == null || arTagSrcName == null) {
            return _sHTMLContent;
        }
        int nTagSize = (arTagName.length > arTagSrcName.length) ? arTagName.length
                : arTagSrcName.length;
        int nTagIndex = 0;
        HtmlElement element = null;
        String currTagName = null;
        String currTagSrcName = null;
        String sFileName = null;

        try {
            int nImageSrcPreIndex = 0;
            for (nTagIndex = 0; nTagIndex < nTagSize; nTagIndex++) {
                currTagName = arTagName[nTagIndex];
                currTagSrcName = arTagSrcName[nTagIndex];
                HtmlElementFinder imgFinder = new HtmlElementFinder(sResult);
                //查找img标记
                while ((element = imgFinder.findNextElement(currTagName, true)) != null) {
                    sFileName = element.getAttributeValue(currTagSrcName);
                    if (sFileName == null || sFileName.length() == 0) {
                        imgFinder.putElement(element);
                        continue;
                    }

                    //以<TRS开头的置标不做处理
                	if(sFileName.matches("(?is)^<TRS.*")){
                		imgFinder.putElement(element);
                		continue;
                	}
                    // 网络路径不做处理
                    if (sFileName.startsWith("http:") || sFileName.startsWith("https:")
                            || sFileName.startsWith("ftp:")) {
                        imgFinder.putElement(element);
                        continue;
                    }

                    // Prefixes rotate as in parseHTMLContent. With no prefixes at all, the first
                    // eligible element fails and the call throws WCMException.
                    String _sImgSrcPre = _pImgSrcPre[nImageSrcPreIndex++];
                    if (nImageSrcPreIndex >= _pImgSrcPre.length) {
                        nImageSrcPreIndex = 0;
                    }

                    element.setAttribute(currTagSrcName, _sImgSrcPre + sFileName);
                    imgFinder.putElement(element);
                }
                sResult = imgFinder.getContent();
            }
            return sResult;
        } catch (Exception ex) {
            throw new WCMException("追加前缀失败！", ex);
        }
    }

    /**
     * Runs both rewrites on the same original HTML, then prints the shared W0 list. That list
     * holds names from both rewrites, because getWCMFiles finds it already created and does not
     * parse again.
     */
    public static void main(String[] args) {
        try {

            HTMLContent aHTMLContent = new HTMLContent(
                    "<P align=center><IMG src='U020041026612707828449.gif'></P>"
                            + I18NMessage.get(HTMLContent.class, "HTMLContent.label7", "<P>正文内容1</P><P align=center>") +
                            I18NMessage.get(HTMLContent.class, "HTMLContent.label8","<IMG src='U020041026612707828449.gif'></P><P>正文内容2</P>")
                            + "<P align=center><IMG src='U020041026370966871586.html'></P>" +
                            I18NMessage.get(HTMLContent.class, "HTMLContent.label9", "<P>正文内容3</P><P>正文内容2</P>") 
                            + "<P align=center><IMG src='W020080724538753281750.gif' OLDSRC=W020080724538753281750.gif></P><P align=center><IMG src='W020080724538753281750.gif' OLDSRC=W020080724538753281750.gif></P><P align=center><IMG src='W020080724538753281750.gif' OLDSRC=W020080724538753281750.gif></P>"
                            + I18NMessage.get(HTMLContent.class, "HTMLContent.label10","<P>正文内容3</P>") );

            s_logger.info("===============WEBPIC===============");
            s_logger.info(aHTMLContent.parseHTMLContent(null));
            s_logger.info("===============IMAGES===============");
            s_logger.info(aHTMLContent.parseHTMLContentWihtMultImgPre(new String[]{"im1/","im2/"}));

            List<String> listHTMLWCMFiles = aHTMLContent.getWCMFiles();
            for(int i=0; i<listHTMLWCMFiles.size(); i++){
            	s_logger.info(i + ":" + listHTMLWCMFiles.get(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }
}
