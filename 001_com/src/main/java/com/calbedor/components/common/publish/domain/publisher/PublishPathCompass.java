/*
 * Works out where published folders and contents go: relative data paths, local disk paths under
 * the publish (LP) or preview (LV) roots, and HTTP URLs built from site domains or configured HTTP
 * roots. Static methods compute paths straight from the folder tree and publish-server config.
 * Instance methods read through findFolderInfo, which caches per folder path key the full data
 * path, the detail page extension and the root-relative HTTP path. Each content path here is its
 * real home folder's path plus an optional date subdirectory, and a page URL adds a file name from
 * makeDetailPageFileName. Caches and lazily read roots live on the instance, and clear empties
 * only the three maps.
 */
package com.calbedor.components.common.publish.domain.publisher;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.config.persistent.FileNamedStyle;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishContentImplBase;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.publish.element.PublishFolderChannelImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;

import org.aton.container.IClearable;

public class PublishPathCompass implements IClearable{
	/**
	 * Maps a folder's path key to a three-entry array indexed by the FOLDERINFO_INDEX constants;
	 * filled by findFolderInfo.
	 */
	private HashMap m_hFolderInfoCache;
	/**
	 * Maps a folder's path key to its root folder's domain; filled by getRootDomain.
	 */
	private HashMap m_hRootDomainCache;
	/**
	 * Maps a folder's path key to the domain of the nearest folder, itself or an ancestor, that
	 * has one; filled by getDomain.
	 */
	private HashMap m_hDomainCache;
	
	public PublishPathCompass(){
		m_hFolderInfoCache = new HashMap();
		m_hRootDomainCache = new HashMap();
		m_hDomainCache = new HashMap();
	}
	
	/**
	 * 清空缓存的路径信息
	 */
	public void clear(){
		// Only the three maps are emptied; the lazily read local and HTTP roots and the template
		// manager stay loaded.
		m_hFolderInfoCache.clear();
		m_hRootDomainCache.clear();
		m_hDomainCache.clear();
	}
	
	/**
	 * The local and HTTP roots below are read from the FilesMan path config (LP for publish, LV
	 * for preview) on first use and then reused.
	 */
	private String m_sPublishLocalRoot = null;
	private String m_sPreviewLocalRoot = null;
	private String m_sPreviewHttpRoot = null;
	private String m_sPublishHttpRoot = null;
	/**
	 * Obtained lazily from DreamFactory by findFolderDetailPageExt.
	 */
	private TemplateEmployMgr m_templateEmployMgr = null;
	
	/** 完全路径 */
	private static final int FOLDERINFO_INDEX_FULLDATAPATH = 0;
	/** 栏目模板详细页扩展名 */
	private static final int FOLDERINFO_INDEX_DETAILPAGEEXT = 1;
	/** 站点发布Http全路径 */
	private static final int FOLDERINFO_INDEX_HTTPDATAPATH = 2;
	
	/**
	 * Builds a folder's path info on first request and caches it; every instance path method for
	 * folders reads through here, so an entry stays in use until clear is called.
	 */
	private String[] findFolderInfo(IPublishFolder _folder) throws WCMException{
		Object key = _folder.getPathKey();
		String[] info = (String[])m_hFolderInfoCache.get(key);
		if(info == null){
			synchronized(m_hFolderInfoCache){
				// The cached full path is in '/' form; callers convert separators themselves when
				// they need local format.
				String sFullDataPath = PublishPathCompass.calFullDataPath(_folder, false);
				String sDetailPageExt = findFolderDetailPageExt(_folder);
				String sRootPath = _folder.getRoot().getDataPath();
				sRootPath = CMyString.setStrEndWith(sRootPath, '/');
				info = new String[]{
						sFullDataPath,
						sDetailPageExt,
						sFullDataPath.replaceFirst(sRootPath, "")
					};
				m_hFolderInfoCache.put(key, info);
			}
		}
		return info;
	}
	/**
	 * The detail page extension is the output file extension of the folder's detail template; with
	 * no template or no extension it falls back to "htm".
	 */
	private String findFolderDetailPageExt(IPublishFolder _folder) throws WCMException{
		String sDetailPageExt = null;
		if(m_templateEmployMgr == null)
			m_templateEmployMgr = (TemplateEmployMgr)DreamFactory.createObjectById("TemplateEmployMgr");
		Template template = m_templateEmployMgr.getDetailTemplate(_folder);
		if(template != null)
			sDetailPageExt = template.getOutputFileExt();
		return (sDetailPageExt != null)?sDetailPageExt:"htm";
	}
	
	//======================  静态方法  ===================================

	public static String calFullDataPath(IPublishElement _element, boolean _bLocalFileSystemFormat) throws WCMException{
		// Dispatches on isFolder so folder and content elements reach the matching overload.
		if(_element.isFolder())
			return PublishPathCompass.calFullDataPath((IPublishFolder)_element,_bLocalFileSystemFormat);
		return PublishPathCompass.calFullDataPath((IPublishContent)_element, _bLocalFileSystemFormat);
	}

	/**
	 * 计算_folder全路径
	 */
	public static String calFullDataPath(IPublishFolder _folder, boolean _bLocalFileSystemFormat) throws WCMException{
		String sPath;
		// Two layouts: with publish-in-root-path on, each non-root folder sits directly under the
		// root's directory; otherwise paths nest along the parent chain.
		if(PublishServerConfigMapper.isPublishInRootPath()){
			IPublishFolder root = _folder.getRoot();
			sPath = CMyString.setStrEndWith(root.getDataPath(), '/');
			if(sPath == null)
				throw new WCMException("[" + root.getInfo() + I18NMessage.get(PublishPathCompass.class, "PublishPathCompass.label1", "]没有设置存放路径！"));
			if(!_folder.isRoot()){
				// PublishInRootPathAppendChnlId defaults to "true", and then the folder id is
				// appended, so folders sharing a data path under one root get distinct
				// directories: root "site", folder "news" id 12 gives "site/news_12/", otherwise
				// "site/news/".
				if("true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("PublishInRootPathAppendChnlId", "true"))){
					sPath += _folder.getDataPath()+"_"+ _folder.getId() + "/";
				}else{
					sPath += _folder.getDataPath() + "/";
				}
			}	
		}else{
			// Prepends each ancestor's data path up to the top, e.g. folder "b" under "a" under
			// root "site" gives "site/a/b/".
			sPath = CMyString.setStrEndWith(_folder.getDataPath(), '/');
			
			IPublishFolder parent = _folder.getParent();
			while(parent != null){
				sPath = CMyString.setStrEndWith(parent.getDataPath(), '/') + sPath;				
				parent = parent.getParent();
			}
		}
		// Slashes are swapped only where the platform separator is not '/', so elsewhere the local
		// and HTTP forms are identical.
		if(_bLocalFileSystemFormat && File.separatorChar != '/' )
			sPath = sPath.replace('/', File.separatorChar);
		return sPath;
	}
	
	/**
	 * 计算内容的路径
	 */
	public static String calFullDataPath(IPublishContent _content, boolean _bLocalFileSystemFormat )throws WCMException{
		IPublishFolder home = _content.getRealHome();
		// Error 1100 when the content has no real home folder.
		if(home == null)
			throw new WCMException(1100,"Home folder of content not found!");
		return PublishPathCompass.calFullDataPath(home, _bLocalFileSystemFormat)
				+ PublishPathCompass.calSubDirectory(_content, _bLocalFileSystemFormat);
	}
	
	/**
	 * 计算内容的子文件夹
	 */
	public static String calSubDirectory(IPublishContent _content, boolean _bLocalFileSystemFormat) throws WCMException{
		FileNamedStyle oFileNamedStyle = _content.getFileNamedStyle();
		// A date subdirectory is used only when the content's naming style asks for it, the
		// publish server allows date division and the created time is set; if any check fails, the
		// result is "" and the content sits directly in its folder.
		if(oFileNamedStyle != null && oFileNamedStyle.isDirByDate() && PublishServerConfigMapper.isDirDividedByDate()){
			CMyDateTime dtCreated = _content.getCreatedTime();
			if( null != dtCreated && !dtCreated.isNull()){
				// The date format from the server config depends on the local-format flag, and the
				// trailing separator follows the same flag.
				return dtCreated.toString( PublishServerConfigMapper.getDirDividedByDateFormat(_bLocalFileSystemFormat))
						+ (_bLocalFileSystemFormat?File.separatorChar:'/');
			}
		}
		return "";
	}
	
	/**
	 * 生成内容的详细页主文件名
	 */
	public static String makeDetailPageFileName(IPublishContent _content, String _sExt, int _nPageIndex){
		String sFileName = "";
		
		// A content with a naming style gets a rule-based name; without one the name is "t"
		// followed by the content id.
		FileNamedStyle aStyle = _content.getFileNamedStyle();
		if(aStyle != null)
			sFileName = getRuledFileNamedString(_content, aStyle);
		else
			sFileName = getOldFileNamedString(_content);
		
		return makePageFileName(sFileName, _sExt, _nPageIndex);
	}
	
	/**
	 * 生成内容的详细页主文件名,忽略页码
	 */
	public static String makeDetailPageFileName(IPublishContent _content){
		// Same naming as the overload above, but the bare name is returned with no page suffix and
		// no extension.
		String sFileName = "";
		
		FileNamedStyle aStyle = _content.getFileNamedStyle();
		if(aStyle != null)
			sFileName = getRuledFileNamedString(_content, aStyle);
		else
			sFileName = getOldFileNamedString(_content);
		
		return sFileName;
	}
	
	/**
	 * 规则命名
	 */
	private static String getRuledFileNamedString(IPublishContent _content, FileNamedStyle _aStyle){
		String sPattern = _aStyle.getPattern();
		// A pattern takes precedence and is filled by MessageFormat with {0} the substance id, {1}
		// the created date-time and {2} the detail template type.
		if(sPattern != null){
			Object [] args = new Object[]{
					new Integer(_content.getSubstance().getId()),
					_content.getCreatedTime().getDateTime(),
					new Integer(((PublishContentImplBase)_content).getDetailTemplateType())
			};
			return MessageFormat.format(sPattern, args);
		}
		
		String result = "";
		try {
			result += _aStyle.getPrefix();

			String sToken = (_aStyle.getToken() == null)?"":_aStyle.getToken();
			// Without a pattern the name is the prefix plus, by adden: token and substance id (1),
			// token and created time in milliseconds (2), or token, substance id and template type
			// run together (3, e.g. id 42 and type 1 give "421"); any other value leaves only the
			// prefix.
			switch(_aStyle.getAdden()){
				case 1: result += sToken + _content.getSubstance().getId(); break;
				case 2: result += sToken + _content.getCreatedTime().getTimeInMillis();break;
				case 3: result += sToken + _content.getSubstance().getId() + ((PublishContentImplBase)_content).getDetailTemplateType(); break;
			}

			return result;
		}catch (Exception e) {
			// Any failure while reading the style or the content is rethrown unchecked, with the
			// publish server id in the message.
			throw new RuntimeException("Cannot read correctly with FileNamedStyle @["+ PublishServerConfigMapper.getPublishSrvId() +"]!", e);
		}
	}
	
	/**
	 * 旧命名
	 */
	private static String getOldFileNamedString(IPublishContent _content){
		return "t" + _content.getId();
	}
	
	/**
	 * 生成分页文件名
	 */
	public static String makePageFileName(String _sFileName, String _sExt, int _nPageIndex){
		// A page index of 0 or below names the page without a suffix: "t5" with "htm" gives
		// "t5.htm", and index 2 gives "t5_2.htm".
		if(_nPageIndex <= 0)
			return _sFileName + '.' + _sExt;
		return _sFileName + '_' + _nPageIndex + '.' + _sExt;
	}
	
	//======================  动态方法  =====================================
	
	//1. 本地路径
	
	/**
	 * 获取本地相对全路径
	 */
	public String getFullDataPath(IPublishElement _element, boolean _bLocalFileSystemFormat) throws WCMException{
		if(_element.isFolder())
			return getFullDataPath((IPublishFolder)_element, _bLocalFileSystemFormat);
		return getFullDataPath((IPublishContent)_element, _bLocalFileSystemFormat );
	}
	
	/**
	 * 获取栏目相对的发布路径，使用缓存
	 */
	public String getFullDataPath(IPublishFolder _folder, boolean _bLocalFileSystemFormat) throws WCMException{
		return getFullDataPath(_folder, _bLocalFileSystemFormat, false);
	}
	
	/**
	 * 获取栏目相对的发布路径，使用缓存
	 */
	private String getFullDataPath(IPublishFolder _folder, boolean _bLocalFileSystemFormat, boolean _bWEBHttpPath) throws WCMException{
		// _bWEBHttpPath picks the cached root-relative HTTP entry instead of the full data path.
		String[] info = findFolderInfo(_folder);
		String sPath = info[_bWEBHttpPath ? FOLDERINFO_INDEX_HTTPDATAPATH : FOLDERINFO_INDEX_FULLDATAPATH];
		if(_bLocalFileSystemFormat && File.separatorChar != '/' )
			sPath = sPath.replace('/', File.separatorChar);
		return sPath;
	}
	
	/**
	 * 获取域名下面栏目的路径
	 */
	private String getDomainDataPath(IPublishFolder _folder) throws WCMException{
		// Yields the folder's path relative to the domain that serves it.
		StringBuffer dataPath = new StringBuffer();
		// In root-path mode the result follows the same flat layout as the static calFullDataPath,
		// in '/' form.
		if(PublishServerConfigMapper.isPublishInRootPath()){
			IPublishFolder root = _folder.getRoot();
			String sPath = CMyString.setStrEndWith(root.getDataPath(), '/');
			if(sPath == null)
				throw new WCMException("[" + root.getInfo() + I18NMessage.get(PublishPathCompass.class, "PublishPathCompass.label1", "]没有设置存放路径！"));
			if(!_folder.isRoot()){
				if("true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("PublishInRootPathAppendChnlId", "true"))){
					sPath += _folder.getDataPath()+"_"+ _folder.getId() + "/";
				}else{
					sPath += _folder.getDataPath() + "/";
				}
			}
			return sPath;
		}else{
			String domain = _folder.getRootDomain();
			// Stops at the top folder when no ancestor has a domain, as getDomain does.
			while(_folder != null && CMyString.isEmpty(domain)){
				dataPath.insert(0, CMyString.setStrEndWith(_folder.getDataPath(), '/'));
				_folder = _folder.getParent();
				domain = (_folder == null) ? null : _folder.getRootDomain();
			}
			return dataPath.toString();
		}
	}
	
	public String getFullDataPath(IPublishContent _content, boolean _bLocalFileSystemFormat) throws WCMException{
		IPublishFolder home = _content.getRealHome();
		return getFullDataPath(home, _bLocalFileSystemFormat) + PublishPathCompass.calSubDirectory(_content, _bLocalFileSystemFormat);
	}

	
	//2. Http路径
	
	/**
	 * 获取栏目根域名
	 * @param _folder 栏目
	 * @throws WCMException
	 */
	public String getRootDomain(IPublishFolder _folder) throws WCMException{
		IPublishFolder root = _folder.getRoot();
		// This keeps its own cache, separate from the one used by getDomain, under the folder's
		// path key.
		Object key = _folder.getPathKey();
		String sDomain = (String)m_hRootDomainCache.get(key);
		if(sDomain == null){
			synchronized(m_hRootDomainCache){
				// The value is the root's domain with a trailing '/', whichever folder under that
				// root asked.
				sDomain = CMyString.setStrEndWith(root.getRootDomain(), '/');
				m_hRootDomainCache.put(key, sDomain);
			}
		}
		return sDomain;
	}
	
	
	/**
	 * Walks from the folder through its parents until one has a non-empty root domain; the result
	 * is cached under the starting folder's key, not under the folder that supplied the domain.
	 */
	public String getDomain(IPublishFolder _folder) throws WCMException{
		Object key = _folder.getPathKey();
		String sDomain = (String)m_hDomainCache.get(key);
		if(sDomain == null){
			synchronized(m_hDomainCache){
				String useDomain = _folder.getRootDomain();
				while(_folder != null && CMyString.isEmpty(useDomain)){
					_folder = _folder.getParent();
					useDomain = (_folder == null) ? null : _folder.getRootDomain();
				}
				sDomain = CMyString.setStrEndWith(useDomain, '/');
				m_hDomainCache.put(key, sDomain);
			}
		}
		return sDomain;
	}
	
	/**
	 * 获取对象的绝对http路径
	 */
	public String getAbsoluteHttpPath(IPublishElement _element)throws WCMException{
		if(_element.isFolder())
			return getAbsoluteHttpPath((IPublishFolder)_element);
		return getAbsoluteHttpPath((IPublishContent)_element);
	}
	
	/**
	 * 获取对象的绝对http路径
	 */
	public String getAbsoluteHttpPath(IPublishFolder _folder)throws WCMException{
		int nSiteNum = 0;
		try {
			// Channel folders are served from their nearest domain plus the path below that
			// domain; other folder types go straight to the root-domain form below.
			if(nSiteNum== 0 && _folder instanceof PublishFolderChannelImpl)
				return getDomain(_folder) + getDomainDataPath(_folder);
		} catch (WCMException e) {
			// Only a WCMDatainvalidException with error number 1100 is swallowed, which falls
			// through to the root-domain form; any other WCMException propagates.
			if(!(e instanceof WCMDatainvalidException && e.getErrNo() == 1100))
				throw e;
		}
		// Joins the root domain with the cached root-relative path, e.g. domain "d/" and path
		// "news/" give "d/news/".
		return getRootDomain(_folder) + getFullDataPath(_folder, false, true);
	}
	
	public String getAbsoluteHttpPath(IPublishContent _content) throws WCMException{
		IPublishFolder home = _content.getRealHome();
		// The date subdirectory uses '/' because the result is a URL.
		return getAbsoluteHttpPath(home) + PublishPathCompass.calSubDirectory(_content, false);
	}
	
	/**
	 * 获取对象的绝对Http路径
	 */
	public String getHttpUrl(IPublishContent _content, int _nPageIndex) throws WCMException{
		IPublishFolder home = _content.getRealHome();
		Template detail = null;
		// Any failure reading the content's own detail template is ignored and treated as having
		// none.
		try{
			detail = _content.getDetailTemplate();
		}catch(Exception ex){		
		}
		String sExt = "html";
		// The content's own template extension comes first; otherwise the home folder's cached
		// detail extension, which defaults to "htm", is used.
		if(detail != null){
			sExt = detail.getOutputFileExt();
		}else{
			String[] info = findFolderInfo(home);
			sExt = info[FOLDERINFO_INDEX_DETAILPAGEEXT];
		}
		return getAbsoluteHttpPath(home)
				+ PublishPathCompass.calSubDirectory(_content, false) 
				+ makeDetailPageFileName(_content, sExt, _nPageIndex);
	}
	
	/**
	 * 获取对象的页面地址
	 */
	public String getPreviewHttpUrl(IPublishContent _content, int _nPageIndex) throws WCMException{
		IPublishFolder home = _content.getRealHome();
		// The preview URL always takes its extension from the home folder's detail template, not
		// from the content's own template.
		String[] info = findFolderInfo(home);
		String sExt = info[FOLDERINFO_INDEX_DETAILPAGEEXT];
		return getPreviewHttpPath(_content) + makeDetailPageFileName(_content, sExt, _nPageIndex);
	}
	
	/**
	 * 获取对象的页面地址
	 */
	public String getPublishHttpUrl(IPublishContent _content, int _nPageIndex) throws WCMException{
		// The extension comes directly from the content's own detail template.
		return getPublishHttpPath(_content) 
				+ makeDetailPageFileName(_content, _content.getDetailTemplate().getOutputFileExt(), _nPageIndex);
	}
	
	/**
	 * 获取本地绝对路径
	 */
	public String getLocalPath(IPublishElement _element, boolean _bPreview) throws WCMException{
		// The preview flag selects the LV root; otherwise the LP root is used.
		return _bPreview ? getPreviewLocalPath(_element) : getPublishLocalPath(_element);
	}
	
	/**
	 * 获取发布本地路径
	 */
	public String getPublishLocalPath(IPublishElement _element) throws WCMException{
		if(_element.isFolder())
			return getPublishLocalPath((IPublishFolder)_element);
		return getPublishLocalPath((IPublishContent)_element);
	}

	/**
	 * 获取栏目发布本地路径
	 */
	public String getPublishLocalPath(IPublishFolder _folder) throws WCMException{
		if(m_sPublishLocalRoot == null){
			synchronized(this){
				// Index 0 of the LP config is the local publish directory; a missing value fails
				// with error 14 and leaves the root unset, so the next call reads the config
				// again.
				String sPath = FilesMan.getFilesMan().getPathConfigValue("LP", 0);
				if(sPath == null)
					throw new WCMException(14, "Path config for LP required!");
				m_sPublishLocalRoot = CMyString.setStrEndWith(sPath, File.separatorChar);
			}
		}
		// The root ends with the platform separator and the folder path is in local format, so the
		// two join directly.
		return m_sPublishLocalRoot + getFullDataPath(_folder, true);
	}
	
	/**
	 * 获取内容发布本地路径
	 */
	public String getPublishLocalPath(IPublishContent _content) throws WCMException{
		IPublishFolder home = _content.getRealHome();
		return getPublishLocalPath(home) 
				+ PublishPathCompass.calSubDirectory(_content, true); 
	}
	
	/**
	 * 获取预览本地路径
	 */
	public String getPreviewLocalPath(IPublishElement _element) throws WCMException{
		if(_element.isFolder())
			return getPreviewLocalPath((IPublishFolder)_element);
		return getPreviewLocalPath((IPublishContent)_element);
	}
	
	/**
	 * 获取栏目预览本地路径
	 */
	public String getPreviewLocalPath(IPublishFolder _folder) throws WCMException{
		if(m_sPreviewLocalRoot == null){
			synchronized(this){
				String sPath = FilesMan.getFilesMan().getPathConfigValue("LV", 0);
				// Unlike the LP check, a blank LV value is rejected as well as a missing one.
				if(sPath == null || (sPath=sPath.trim()).length() == 0)
					throw new WCMException(14, "Path config for LV required!");
				m_sPreviewLocalRoot = CMyString.setStrEndWith(sPath, File.separatorChar);
			}
		}
		return m_sPreviewLocalRoot + getFullDataPath(_folder, true);
	}

	/**
	 * 获取内容预览本地路径
	 */
	public String getPreviewLocalPath(IPublishContent _content) throws WCMException{
		IPublishFolder home = _content.getRealHome();
		return getPreviewLocalPath(home) 
				+ PublishPathCompass.calSubDirectory(_content, true); 
	}

	/**
	 * 获取对象的预览http路径
	 */
	public String getPreviewHttpPath(IPublishElement _element)throws WCMException{
		if(_element.isFolder()){
			IPublishFolder _folder = (IPublishFolder)_element;
			if(m_sPreviewHttpRoot == null){
				synchronized(this){
					// Index 1 of the LV config is the preview HTTP root; backslashes become '/' so
					// it can prefix a URL path.
					String sPath = FilesMan.getFilesMan().getPathConfigValue("LV", 1);
					if(sPath == null || (sPath=sPath.trim()).length() == 0)
						throw new WCMException(14, "Path config for LV required!");
					sPath =sPath.replace('\\', '/');
					m_sPreviewHttpRoot = CMyString.setStrEndWith(sPath, '/');
				}
			}
			return m_sPreviewHttpRoot + getFullDataPath(_folder, false);
		}
		
		IPublishContent _content = (IPublishContent)_element;
		IPublishFolder home = _content.getRealHome();
		return getPreviewHttpPath(home) 
				+ PublishPathCompass.calSubDirectory(_content, false); 
	}
	
	/**
	 * 获取对象的发布http路径
	 */
	public String getPublishHttpPath(IPublishElement _element)throws WCMException{
		if(_element.isFolder()){
			IPublishFolder _folder = (IPublishFolder)_element;
			if(m_sPublishHttpRoot == null){
				synchronized(this){
					// Index 1 of the LP config is the publish HTTP root, normalised the same way
					// as the preview root.
					String sPath = FilesMan.getFilesMan().getPathConfigValue("LP", 1);
					if(sPath == null
							|| (sPath=sPath.trim()).length() == 0)
						throw new WCMException(14, "Path config for LV required!");
					sPath = sPath.replace('\\', '/');
					m_sPublishHttpRoot = CMyString.setStrEndWith(sPath, '/');
				}
			}
			return m_sPublishHttpRoot + getFullDataPath(_folder, false);
		}
		
		IPublishContent _content = (IPublishContent)_element;
		IPublishFolder home = _content.getRealHome();
		return getPublishHttpPath(home) 
				+ PublishPathCompass.calSubDirectory(_content, false); 
	}
	
	/**
	 * 基于发布根目录生成其根图片目录
	 */
	public String getRootImageHttpPath(IPublishElement _element) throws WCMException{
		// Works from the element's data path in '/' form and appends "images/" to the relative
		// path HtmlUtil derives from it.
		String sFullDataPath = getFullDataPath(_element, false);
		return HtmlUtil.calParentRelativePath(sFullDataPath) + "images/";
	}

	/**
	 * 计算站点根目录与当前对象路径之间的相对路径
	 */
	public String getRootHttpPathFrom(IPublishElement _element) throws WCMException{
		try{
			// Yields the relative path from the site root's data path to the element's, as
			// computed by HtmlUtil; any failure is wrapped as error 220.
			IPublishFolder root = _element.getFolder().getRoot();
			String sRootDataPath = getFullDataPath(root, false);
			String sEleDataPath = getFullDataPath(_element, false);
			return HtmlUtil.calRelativePath(sRootDataPath, sEleDataPath);
		}catch(Exception ex){
			throw new WCMException(220, "Failed to calculate the root http path from " + _element.getInfo(), ex);
		}
	}
}
