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
import com.calbedor.key.wcm.BaseWCMKeyUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;

import org.aton.container.IClearable;

/**
 * 发布环节的全局路径测算和维护组件。
 */
public class PublishPathCompass implements IClearable
{
	/**
	 * Lazily filled roots; each ends with its separator once set.
	 */
	private String m_sPublishLocalRoot = null;
	private String m_sPreviewLocalRoot = null;
	private String m_sPreviewHttpRoot = null;
	private String m_sPublishHttpRoot = null;
	
	/**
	 * Per-instance caches keyed by folder path key; clear() must be called to drop stale entries
	 * when the folder tree or templates change.
	 */
	private HashMap m_hFolderInfoCache,m_hRootDomainCache,m_hDomainCache;
	
	
	private TemplateEmployMgr m_templateEmployMgr = null;
	
	/**
	 * The caches are created empty here, and clear() empties them again.
	 */
	public PublishPathCompass()
	{
		m_hFolderInfoCache=new HashMap();
		m_hRootDomainCache=new HashMap();
		m_hDomainCache=new HashMap();
	}
	public void clear()
	{
		m_hFolderInfoCache.clear();
		m_hRootDomainCache.clear();
		m_hDomainCache.clear();
	}

	/**
	 * 为了缓存，由于现在细览文件扩展名是从模板中找出来的，
	 * 为了不频繁地去查Template，
	 * 把查询到的信息缓存起来
	 * @param folder 栏目对象
	 * @return 栏目的全数据路径、细览文件扩展名和http数据路径
	 * @throws WCMException
	 */
	private String[] findFolderInfo(IPublishFolder folder) throws WCMException
	{
		String sPathKey=folder.getPathKey();
		// The cache is read under the lock; two threads may still compute the same entry, and the
		// last put wins with equal data.
		String[] arFolderInfo;
		synchronized (m_hFolderInfoCache) {
			arFolderInfo=(String[])m_hFolderInfoCache.get(sPathKey);
		}
		if(arFolderInfo==null)
		{
			synchronized (m_hFolderInfoCache) {
				String fullDataPath=calFullDataPath(folder,false);
				String detailPageExt=findFolderDetailPageExt(folder);
				// Forced to end with '/' so it strips cleanly from the full path.
				String rootDataPath=CMyString.setStrEndWith(folder.getRoot().getDataPath(),'/');
				arFolderInfo=new String[3];
				arFolderInfo[FOLDERINFO_INDEX_FULLDATAPATH]=fullDataPath;
				arFolderInfo[FOLDERINFO_INDEX_DETAILPAGEEXT]=detailPageExt;
				// replaceFirst treats rootDataPath as a regular expression, so regex characters in
				// the root data path can change what gets removed.
				arFolderInfo[FOLDERINFO_INDEX_HTTPDATAPATH]=fullDataPath.replaceFirst(rootDataPath, "");
				m_hFolderInfoCache.put(sPathKey,arFolderInfo);
			}
			
		}
		
		return arFolderInfo;
	}
	
	private String findFolderDetailPageExt(IPublishFolder folder) throws WCMException
	{
		String detailPageExt = null;
		
		if( m_templateEmployMgr == null )
			m_templateEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
		Template template = m_templateEmployMgr.getDetailTemplate(folder);
		if( template != null )
		{
			detailPageExt = template.getOutputFileExt();														
		}
		
		// Falls back to "htm" when the folder has no detail template or the template gives no
		// extension.
		if( detailPageExt == null )
			detailPageExt = "htm";
		
		return (detailPageExt);		
	}
	
	/**
	 * 根据栏目或文档计算其保存路径；不包括本地存放根路径
	 * 
	 * @param bLocal 是否返回本地物理路径
	 * 			false 返回逻辑路径
	 * @throws WCMException 计算失败
	 * @see #getFullDataPath(IPublishFolder,boolean)
	 * @see #calFullDataPath(IPublishContent,boolean)
	 */
	public static String calFullDataPath(IPublishElement element,boolean bLocal) throws WCMException
	{
		// Dispatches on isFolder so each element goes to its typed overload.
		String sFullDataPath = null;
		if(element.isFolder())
			sFullDataPath= calFullDataPath((IPublishFolder)element,bLocal);
		else
			sFullDataPath= calFullDataPath((IPublishContent)element,bLocal);
		return (sFullDataPath);
	}
	
	/**
	 * <p>根据栏目计算其保存路径；不包括本地存放根路径</p>
	 * <p>如果在根路径下发布，还有更简单的一条路！</p>
	 * @param folder 栏目对象
	 * @param bLocal 是否返回本地物理路径
	 * 			false 返回逻辑路径
	 * @throws WCMException 计算失败
	 * @see #getFullDataPath(IPublishFolder,boolean)
	 * @see #calFullDataPath(IPublishContent,boolean)
	 */
	public static String calFullDataPath(IPublishFolder folder,boolean bLocal) throws WCMException
	{
		String sPath = null;
		
		// In root-path mode every folder sits one level under the root's data path, not in a
		// nested tree.
		if(PublishServerConfigMapper.isPublishInRootPath())
		{	
			IPublishFolder root=folder.getRoot();
			sPath=CMyString.setStrEndWith(root.getDataPath(),'/');
			// Tests the value after setStrEndWith has already run, so this throws only if that
			// helper returns null.
			if(sPath==null)
				throw new WCMException("["+root.getInfo()+I18NMessage.get(PublishPathCompass.class, "PublishPathCompass.label1", "]没有设置存放路径！"));
			if(!folder.isRoot())
			{	
				/*按配置，保存到磁盘的文件路径可包含频道Id*/
				boolean bAppend= "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("PublishInRootPathAppendChnlId","true"));
				String div=null;
				if( bAppend )
					div = folder.getDataPath()+"_"+folder.getId();
				else
					div = folder.getDataPath();
				div += "/";
				sPath+=div;
			}
		}
		else
		{
			sPath = CMyString.setStrEndWith(folder.getDataPath(),'/');
			IPublishFolder pub_folder=folder.getParent();
			// Otherwise ancestor data paths are prepended one by one up to the top, so root
			// "site", parent "a" and folder "b" give "site/a/b/".
			for(;pub_folder!=null;pub_folder=pub_folder.getParent())
			{
				sPath=CMyString.setStrEndWith(pub_folder.getDataPath(),'/')+sPath;
			}
		}
		// Logical paths always use '/'; only local paths are switched to the platform separator.
		if( bLocal && File.separatorChar!='/' )
		{
			sPath=sPath.replace('/',File.separatorChar);
		}
		
		return sPath;
	}
	
	/**
	 * 根据文档计算其保存路径；不包括本地存放根路径
	 * 
	 * @param content 文档对象
	 * @param bLocal 是否返回本地物理路径
	 * 			false 返回逻辑路径
	 * @throws WCMException 计算失败
	 * @see #getFullDataPath(IPublishFolder,boolean)
	 * @see #calFullDataPath(IPublishFolder,boolean)
	 */
	public static String calFullDataPath(IPublishContent content,boolean bLocal) throws WCMException
	{
		// A content without a real home folder raises error 1100.
		IPublishFolder homeFolder = content.getRealHome();
		if( homeFolder == null )
			throw new WCMException(1100, "Home folder of content not found!");

		return (calFullDataPath(homeFolder,bLocal) + calSubDirectory(content,bLocal));
	}
	
	public static String calSubDirectory(IPublishContent content,boolean bLocal) throws WCMException
	{
		// if file naming style need not current date and if publish server config current date is closed,then return empty string;
		FileNamedStyle style = content.getFileNamedStyle();
		if( style != null && style.isDirByDate() && PublishServerConfigMapper.isDirDividedByDate() )
		{
			CMyDateTime dtCreated = content.getCreatedTime();
			// A missing or null creation time gives no subdirectory rather than an error.
			if( dtCreated != null && !dtCreated.isNull() )
			{
				String sDayDir = dtCreated.toString(PublishServerConfigMapper.getDirDividedByDateFormat(bLocal));
				// The trailing separator matches the path kind: the platform separator for local
				// paths, '/' for logical ones.
				return sDayDir + (bLocal?File.separatorChar:'/');
			}
		}
		return "";	
	}
	
	/**
	 * 取得指定文档最新的细览文件名，文件名无文件分隔符
	 * @param content 文档
	 * @param extension 扩展名
	 * @param number 页序号
	 * @return 细览文件名
	 */
	public static String makeDetailPageFileName(IPublishContent content,String extension,int number)
	{
		String fileName = "";
		
		FileNamedStyle style = content.getFileNamedStyle();
		
		// Without a naming style the legacy name "t" plus the content id is used.
		if( style != null )
			fileName = getRuledFileNamedString(content, style);
		else 
			fileName = getOldFileNamedString(content);
		
		fileName = makePageFileName(fileName, extension, number);		
		
		return fileName;
	}
	/**
	 * 取得指定文档最新的细览文件名(即扩展名前的部分)
	 * @param content 文档
	 * @return 细览文件名(不含扩展名)
	 */
	public static String makeDetailPageFileName(IPublishContent content)
	{
		String fileName = "";
		
		FileNamedStyle style = content.getFileNamedStyle();
		
		if( style != null )
			fileName = getRuledFileNamedString(content, style);
		else 
			fileName = getOldFileNamedString(content);
		
		return fileName;
	}
	
	/**
	 * 由指定文档的细览文件命名规范获得细览文件命名字符串
	 * @param content 文档
	 * @param style 文件命名规范
	 * @return 细览文件命名字符串
	 */
	private static String getRuledFileNamedString(IPublishContent content, FileNamedStyle style)
	{
		String fileName = "";
		String pattern = style.getPattern();
		if( pattern != null )
		{
			// The pattern gets {0} as the substance id, {1} as the creation date and {2} as the
			// detail template type.
			Object[] arg = { new Integer(content.getSubstance().getId()),
							 content.getCreatedTime().getDateTime(),
							 new Integer(((PublishContentImplBase)content).getDetailTemplateType()) };
			fileName = MessageFormat.format( pattern, arg );
		}
		else 
		{
			try
			{
				fileName += style.getPrefix();
				String token = (style.getToken()==null)?"":style.getToken();
				int adden = style.getAdden();
				// Other adden values leave only the prefix.
				switch( adden )
				{
					case 1: // 追加文档ID
						fileName += token + content.getSubstance().getId();
						break;
					case 2: // 追加创建时间
						fileName += token + content.getCreatedTime().getTimeInMillis();
						break;
					case 3: // 追加文档ID和模板类型
						// Id and template type are joined with no separator, so id 12 with type 3
						// gives "123".
						fileName += token + content.getSubstance().getId() + ((PublishContentImplBase)content).getDetailTemplateType();
						break;
					default:
						break;
				}
			}
			catch( Exception ex )
			{
				// Any failure while reading the style becomes an unchecked exception carrying the
				// publish server id.
				throw new RuntimeException( "Cannot read correctly with FileNamedStyle @[" + PublishServerConfigMapper.getPublishSrvId() + "]!", ex );
			}
		}
		
		return fileName;
	}
	
	private static String getOldFileNamedString(IPublishContent content)
	{
		String fileName = "";
		fileName = "t" + content.getId();
		return fileName;
	}

	/**
	 * 由给定文件名、扩展名和序号构建细览文件名
	 * @param fileName 文件名
	 * @param extension 扩展名
	 * @param number 页序号，不大于0时不追加序号
	 * @return 细览文件名
	 */
	public static String makePageFileName(String fileName,String extension,int number)
	{
		StringBuffer sb = new StringBuffer(fileName);
		// Page 0 and negative numbers get no suffix: ("t5","htm",0) gives "t5.htm" and
		// ("t5","htm",2) gives "t5_2.htm".
		if(number<=0)
			sb.append('.').append(extension);
		else	
			sb.append('_').append(number).append('.').append(extension);
		return sb.toString();
	}
	
	/**
	 * 根据栏目或文档计算其数据路径；不包括本地存放根路径
	 * 
	 * @return 数据路径
	 * @param element 内容对象
	 * @throws WCMException 计算失败
	 * @see #getPublishLocalPath(IPublishElement)
	 * @see #calFullDataPath(IPublishElement,boolean)
	 */
	public String getFullDataPath(IPublishElement element,boolean bLocal) throws WCMException
	{
		String sFullDataPath = null;
		if(element.isFolder())
			sFullDataPath= getFullDataPath((IPublishFolder)element,bLocal);
		else
			sFullDataPath= getFullDataPath((IPublishContent)element,bLocal);
		return (sFullDataPath);	
	}
	
	/**
	 * <p>根据栏目计算其数据路径；不包括本地存放根路径</p>
	 * @return 数据路径
	 * @param folder 栏目对象
	 * @param bLocal 是否返回本地物理路径
	 * 			false 返回逻辑路径
	 * @throws WCMException 计算失败
	 * @see #getPublishLocalPath(IPublishFolder)
	 * @see #calFullDataPath(IPublishFolder,boolean)
	 */
	public String getFullDataPath(IPublishFolder folder,boolean bLocal) throws WCMException
	{
		return getFullDataPath(folder, bLocal, false);
	}
	/**
	 * bHttpPath控制是在本地，还是其对应的http地址；只有在这个内部有这么写了
	 * @param folder 栏目对象
	 * @param bLocal 是否返回本地物理路径
	 * @param bHttpPath 是否返回去掉根栏目路径的http数据路径
	 * @return 数据路径
	 * @throws WCMException
	 */
	private String getFullDataPath(IPublishFolder folder,boolean bLocal,boolean bHttpPath) throws WCMException
	{
		// Served from the per-instance cache, so changes to a folder's template or path are not
		// seen until clear().
		String[] arFolderInfo=findFolderInfo(folder);
		int nIndex=bHttpPath?FOLDERINFO_INDEX_HTTPDATAPATH:FOLDERINFO_INDEX_FULLDATAPATH;
		String sPath = arFolderInfo[nIndex];
		if(bLocal && File.separatorChar!='/')
		{
			sPath=sPath.replace('/',File.separatorChar);
		}
		
		return sPath;
	}
	
	private String getDomainDataPath(IPublishFolder folder) throws WCMException
	{
		//		如果不是在根目录下发布，取的是DATAPATH的相对路径
		StringBuffer sbPath=new StringBuffer();

		// Builds the same root-path-mode path as calFullDataPath.
		if(PublishServerConfigMapper.isPublishInRootPath())
		{	
			IPublishFolder root=folder.getRoot();
			String sPath=CMyString.setStrEndWith(root.getDataPath(),'/');
			// Tests the value after setStrEndWith has already run, so this throws only if that
			// helper returns null.
			if(sPath==null)
				throw new WCMException("["+root.getInfo()+I18NMessage.get(PublishPathCompass.class, "PublishPathCompass.label1", "]没有设置存放路径！"));
			if(!folder.isRoot())
			{	
				boolean bAppend= "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("PublishInRootPathAppendChnlId","true"));
				String div=null;
				if( bAppend )
					div = folder.getDataPath()+"_"+folder.getId();
				else
					div = folder.getDataPath();
				div += "/";
				sPath+=div;
			}
			return sPath;
			
		}

		// Climbs until an ancestor with a root domain is found and collects data paths beneath it;
		// that ancestor's own data path is not included.
		String val=folder.getRootDomain();
		// Stops at the top folder when no folder up the chain has a root domain, as getDomain does.
		while (folder!=null&&CMyString.isEmpty(val))	{	
			sbPath.insert(0,CMyString.setStrEndWith(folder.getDataPath(),'/'));
			folder=folder.getParent();
			val=(folder==null)?null:folder.getRootDomain();
		}

		return sbPath.toString();
	}
	/**
	 * 根据文档计算其数据路径；包括{@link #getFullDataPath(IPublishFolder,boolean)}
	 * 
	 * @return 数据路径
	 * @param content 文档对象
	 * @param bLocal 是否返回本地物理路径
	 * 			false 返回逻辑路径
	 * @throws WCMException 计算失败
	 * @see #getFullDataPath(IPublishFolder,boolean)
	 * @see #calFullDataPath(IPublishContent,boolean)
	 */
	public String getFullDataPath(IPublishContent content,boolean bLocal) throws WCMException
	{
		// A missing real home is not checked here, unlike calFullDataPath.
		IPublishFolder homeFolder = content.getRealHome();

		return (getFullDataPath(homeFolder,bLocal) + calSubDirectory(content,bLocal));
	}
	/**
	 * 将栏目所在树型结构的根的根路径返回；
	 * 
	 * @param folder 栏目
	 * @return 栏目所在树的根路径。
	 * @throws WCMException 当栏目无对应的根栏目时
	 */
	public String getRootDomain(IPublishFolder folder) throws WCMException
	{
		IPublishFolder root=folder.getRoot();
		String sPathKey=folder.getPathKey();
		// Keeps its own cache, separate from the one used by getDomain, under the folder's path key.
		String sRootDomain;
		synchronized (m_hRootDomainCache) {
			sRootDomain=(String)m_hRootDomainCache.get(sPathKey);
		}
		if(sRootDomain==null)
		{
			synchronized (m_hRootDomainCache) {
				// Always uses the tree root's domain, even when the folder itself has one.
				sRootDomain=root.getRootDomain();
				sRootDomain=CMyString.setStrEndWith(sRootDomain,'/');
				m_hRootDomainCache.put(sPathKey,sRootDomain);
			}
		}
		
		return sRootDomain;
	}
	public String getDomain(IPublishFolder folder) throws WCMException
	{
		String sPathKey=folder.getPathKey();
		String sDomain;
		synchronized (m_hDomainCache) {
			sDomain=(String)m_hDomainCache.get(sPathKey);
		}
		if(sDomain==null)
		{
			synchronized (m_hDomainCache) {
				String sTemRootDomain=folder.getRootDomain();
				// Walks up to the nearest folder that has its own domain; when none has one, null
				// is returned and nothing is cached.
				while(folder!=null&&CMyString.isEmpty(sTemRootDomain))
				{
					folder=folder.getParent();
					sTemRootDomain=(folder==null)?null:folder.getRootDomain();
				}
				if(CMyString.isEmpty(sTemRootDomain))
					return null;
				sDomain=CMyString.setStrEndWith(sTemRootDomain,'/');
				m_hDomainCache.put(sPathKey,sDomain);
			}
		}
		
		return sDomain;
	}
	
	/**
	 * <p>
	 * 根据栏目或文档计算出绝对的访问URL。其中包含服务和数据路径。
	 * </p>
	 * 对于栏目，存在三种情况
	 * <ul>
	 * <li>存在对应的根栏目，即可在《环境管理》中添加过此栏目)如"http://127.0.0.1:81/news/folder1/"</li>
	 * <li>不存在对应的根栏目，但在整个树型结构（同一根栏目下）中存在有根栏目"http://127.0.0.1:81/news/folder0/folder1/"其中news就是存在的根栏目</li>
	 * <li>不存在对应的根栏目，且在整个树型结构（同一根栏目下）中，不存在有根栏目"http://127.0.0.1:81/folder0/folder1/"</li>
	 * </ul>
	 * 
	 * @param element 栏目或文档
	 * @return 栏目下或文档所在栏目的URL地址
	 * @throws WCMException 计算失败
	 * @see #getAbsoluteHttpPath(IPublishFolder)
	 * @see #getAbsoluteHttpPath(IPublishContent)
	 */
	public String getAbsoluteHttpPath(IPublishElement element) throws WCMException
	{
		String sAbsoluteHttpPath = null;
		if(element.isFolder())
			sAbsoluteHttpPath= getAbsoluteHttpPath((IPublishFolder)element);
		else
			sAbsoluteHttpPath= getAbsoluteHttpPath((IPublishContent)element);
		return (sAbsoluteHttpPath);	
	}

	/**
	 * <p>根据栏目计算出绝对的访问URL。其中包含服务和数据路径。</p>
	 * 对于栏目，存在三种情况
	 * <ul>
	 * <li>存在对应的根栏目，即可在《环境管理》中添加过此栏目)如"http://127.0.0.1:81/news/folder1/"</li>
	 * <li>不存在对应的根栏目，但在整个树型结构（同一根栏目下）中存在有根栏目"http://127.0.0.1:81/news/folder0/folder1/"其中news就是存在的根栏目</li>
	 * <li>不存在对应的根栏目，且在整个树型结构（同一根栏目下）中，不存在有根栏目"http://127.0.0.1:81/folder0/folder1/"</li>
	 * </ul>
	 * 
	 * @param folder 栏目
	 * @return 栏目的URL地址
	 * @throws WCMException 计算失败
	 * @see #getAbsoluteHttpPath(IPublishElement)
	 * @see #getAbsoluteHttpPath(IPublishContent)
	 */
	public String getAbsoluteHttpPath(IPublishFolder folder) throws WCMException
	{
		String sAbsolutePath=null;
		/**
		 * 需要判断当前环境以进行特殊处理，当前模式为0时按栏目所在域名和数据路径计算
		 */	
		int currentmode = -1;
		BaseWCMKeyUtil keyUtil = null;
		try {
			// A failure to get the key utility is only printed, and the default path below is
			// used.
			keyUtil = BaseWCMKeyUtil.getInstance();
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		if (keyUtil != null)
			currentmode = keyUtil.func2();
		
		try
		{
			// Mode 0 applies only to channel folders, which take the nearest domain up the tree
			// plus the data path below it.
			if(currentmode==0 && folder instanceof PublishFolderChannelImpl)
			{
				String sDomain=getDomain(folder);
				if(sDomain!=null)
					sAbsolutePath=sDomain+getDomainDataPath(folder);
			}
		}
		catch( WCMException e )
		{
			// Only WCMDatainvalidException with error 1100, a missing home folder, falls through
			// to the default path; every other error is rethrown.
			if( e instanceof WCMDatainvalidException && e.getErrNo() == 1100 )
			{
				/*
				 * 栏目异常时会找不到home栏目的情况,因为请求栏目地址来生成“所属栏目”
				 * 这里只让content使用
				 */
			}
			else throw e;
		}
		
		// Default: the root domain plus the folder path with the root data path removed.
		if( sAbsolutePath == null )
		{
			String sDomain=getRootDomain(folder);
			String sRootPath=getFullDataPath(folder,false,true);
			sAbsolutePath=sDomain+sRootPath;
		}
		
		return sAbsolutePath;
	}

	/**
	 * <p>
	 * 根据文档计算出绝对的访问URL。其中包含服务和数据路径。
	 * </p>
	 * <ul>
	 * <li>存在对应的根栏目，即可在《环境管理》中添加过此栏目)如"http://127.0.0.1:81/news/folder1/"</li>
	 * <li>不存在对应的根栏目，但在整个树型结构（同一根栏目下）中存在有根栏目"http://127.0.0.1:81/news/folder0/folder1/"其中news就是存在的根栏目</li>
	 * <li>不存在对应的根栏目，且在整个树型结构（同一根栏目下）中，不存在有根栏目"http://127.0.0.1:81/folder0/folder1/"</li>
	 * </ul>
	 * 
	 * @param content 文档
	 * @return 文档所在目录的URL地址
	 * @throws WCMException 计算失败
	 * @see #getAbsoluteHttpPath(IPublishFolder)
	 * @see #getAbsoluteHttpPath(IPublishElement)
	 */
	public String getAbsoluteHttpPath(IPublishContent content) throws WCMException
	{
		IPublishFolder homeFolder = content.getRealHome();

		return (getAbsoluteHttpPath(homeFolder) + calSubDirectory(content,false));
	}
	
	/**
	 * 可直接访问栏目/文档的细览页的WEB地址
     * @param content 文档
     * @param number 页序号
     * @return 细览页的WEB地址
     */
    public String getHttpUrl(IPublishContent content, int number) throws WCMException
    {
    	IPublishFolder homeFolder = content.getRealHome();

		Template detailTemplate = null;
		// This "html" value is always overwritten: by the template's extension, or by the cached
		// folder extension that defaults to "htm".
		String detailPageExt = "html";
		// 取细览模板失败时改用栏目缓存的细览扩展名
		try{
			// A template lookup failure is ignored so that the cached folder extension is used
			// instead.
			detailTemplate = content.getDetailTemplate();
			}catch(Exception ex){}
		if( detailTemplate == null )
		{
			IPublishFolder folderTmpHome = homeFolder;
			String arFolderInfo[]=findFolderInfo(folderTmpHome);
			detailPageExt=arFolderInfo[FOLDERINFO_INDEX_DETAILPAGEEXT];
		}
		else
		{
			detailPageExt = detailTemplate.getOutputFileExt();			
		}

    	return getAbsoluteHttpPath(homeFolder) + calSubDirectory(content,false) + makeDetailPageFileName(content,detailPageExt,number);
    }
    
     /**
     * 获得预览内容的http路径，包括文件名
     * <b>返回的路径是相对于web上的</b>
     * @see PublishPathCompass#getPreviewHttpPath(IPublishElement)
     * @param content 文档
     * @param number 页序号
     * @return 预览内容的http路径
     * @throws WCMException
     */
    public String getPreviewHttpUrl(IPublishContent content, int number) throws WCMException{
    	IPublishFolder folderTmpHome = content.getRealHome();
		// Preview URLs always take the folder's cached extension, not the content's own template.
		String arFolderInfo[]=findFolderInfo(folderTmpHome);
		String detailPageExt=arFolderInfo[FOLDERINFO_INDEX_DETAILPAGEEXT];
    	return getPreviewHttpPath(content) + makeDetailPageFileName(content,detailPageExt,number);
    }
    /**
     * 获得发布内容的http路径，包括文件名
     * <b>返回的路径是相对于web上的</b>
     * @see PublishPathCompass#getPublishHttpPath(IPublishElement)
     * @param content 文档
     * @param number 页序号
     * @return 发布内容的http路径
     * @throws WCMException
     */
    public String getPublishHttpUrl(IPublishContent content, int number) throws WCMException{
    	// Without a detail template the folder's cached extension is used.
    	Template detailTemplate = content.getDetailTemplate();
    	String detailPageExt = (detailTemplate != null) ? detailTemplate.getOutputFileExt() : findFolderInfo(content.getRealHome())[FOLDERINFO_INDEX_DETAILPAGEEXT];
    	return getPublishHttpPath(content) + makeDetailPageFileName(content,detailPageExt,number);
    }
	
		/**
	 * 根据栏目或文档计算其本地保存路径；包括发布或预览的本地存放根路径
	 * 
	 * @param element 内容对象
	 * @param bPreview 是否预览
	 * @return 包含数据存放路径的绝对路径
	 * @throws WCMException 计算失败
	 * @see #getPublishLocalPath(IPublishElement)
	 * @see #getPreviewLocalPath(IPublishElement)
	 */
	public String getLocalPath(IPublishElement element,boolean bPreview) throws WCMException
	{
		return bPreview?getPreviewLocalPath(element):getPublishLocalPath(element);
	}
	/**
	 * <p>根据栏目或文档计算其保存路径；包括发布的本地存放根路径</p>
	 * @param element 内容对象
	 * @return 包含发布数据存放路径的绝对路径
	 * @throws WCMException 计算失败
	 * @see #getPublishLocalPath(IPublishFolder)
	 * @see #getPublishLocalPath(IPublishContent)
	 */
	public String getPublishLocalPath(IPublishElement element) throws WCMException
	{
		String sPublishLocalPath = null;
		if(element.isFolder())
			sPublishLocalPath= getPublishLocalPath((IPublishFolder)element);
		else
			sPublishLocalPath= getPublishLocalPath((IPublishContent)element);
		return (sPublishLocalPath);	
	}
	
	/**
	 * 计算栏目所在树型结构中的全路径；包括发布的本地存放根路径
	 * 
	 * @param folder 栏目对象
	 * @return 包含发布数据存放路径的绝对路径
	 * @throws WCMException 计算失败
	 * @see #getFullDataPath(IPublishFolder,boolean)
	 * @see #getPublishLocalPath(IPublishContent)
	 */
	public String getPublishLocalPath(IPublishFolder folder) throws WCMException
	{
		// The null check is outside the lock, so concurrent first callers may each read the
		// config; they store the same value.
		if(m_sPublishLocalRoot==null)
		synchronized (this) {
			// Index 0 of the "LP" path config is the local publish root.
			String sPath = FilesMan.getFilesMan().getPathConfigValue("LP",0);
			if( sPath == null )
				throw new WCMException(14, "Path config for LP required!");
			
			m_sPublishLocalRoot = CMyString.setStrEndWith(sPath,File.separatorChar);
		}

		return m_sPublishLocalRoot + getFullDataPath(folder,true);
	}
	/**
	 * 取内容对应的本地存放全路径，
	 * 客户环境为Windows时路径分隔符为\,UNIX为/;
	 * 包括{@link #getPublishLocalPath(IPublishFolder)}
	 * 
	 * @param content 内容
	 * @return 包含数据存放路径的绝对路径
	 * @throws WCMException 计算失败
	 * @see #getPublishLocalPath(IPublishFolder)
	 * @see #getPreviewLocalPath(IPublishContent)
	 */
	public String getPublishLocalPath(IPublishContent content) throws WCMException
	{
		IPublishFolder homeFolder = content.getRealHome();
		return  getPublishLocalPath(homeFolder) + calSubDirectory(content,true);
	}
	
	/**
	 * 根据栏目或文档计算其预览本地存放路径
	 * @param element 内容对象
	 * @return 包含预览数据存放路径的绝对路径
	 * @throws WCMException
	 */
	public String getPreviewLocalPath(IPublishElement element) throws WCMException
	{
		String sLocalPath = null;
		if(element.isFolder())
			sLocalPath= getPreviewLocalPath((IPublishFolder)element);
		else
			sLocalPath= getPreviewLocalPath((IPublishContent)element);
		return (sLocalPath);	
	}
	/**
	 * 计算栏目所在树型结构中的全路径；包括预览的本地存放根路径
	 * 
	 * @param folder 栏目对象
	 * @return 包含预览数据存放路径的绝对路径
	 * @throws WCMException 计算失败
	 * @see #getFullDataPath(IPublishFolder,boolean)
	 * @see #getPreviewLocalPath(IPublishContent)
	 */
	public String getPreviewLocalPath(IPublishFolder folder) throws WCMException
	{
		if(m_sPreviewLocalRoot==null)
		synchronized (this) {
			String sPath = FilesMan.getFilesMan().getPathConfigValue("LV",0);
			// Unlike the publish root, a blank value is rejected here and the value is trimmed.
			if( sPath == null || (sPath = sPath.trim()).length() == 0 )
				throw new WCMException(14, "Path config for LV required!");
			m_sPreviewLocalRoot = CMyString.setStrEndWith(sPath,File.separatorChar);
		}
		return m_sPreviewLocalRoot + getFullDataPath(folder,true);
	}
	/**
	 * 取内容对应的本地存放全路径，
	 * 客户环境为Windows时路径分隔符为\,UNIX为/;
	 * 包括{@link #getPreviewLocalPath(IPublishFolder)}
	 * 
	 * @param content 内容
	 * @return 包含预览数据存放路径的绝对路径
	 * @throws WCMException 计算失败
	 * @see #getPreviewLocalPath(IPublishFolder)
	 * @see #getPublishLocalPath(IPublishContent)
	 */
	public String getPreviewLocalPath(IPublishContent content) throws WCMException
	{
		return getPreviewLocalPath(content.getRealHome()) + calSubDirectory(content,true);
	}
	
	/**
	 * 根据栏目或文档计算其预览http路径；包括预览的http根路径
	 * @param element 内容对象
	 * @return http格式的预览数据存放路径
	 * @throws WCMException 计算失败
	 * @see #getPreviewLocalPath(IPublishContent)
	 */
	public String getPreviewHttpPath(IPublishElement element) throws WCMException
	{
		if(element.isFolder())
		{
			IPublishFolder folder=(IPublishFolder)element;
			if(m_sPreviewHttpRoot==null)
			synchronized (this) {
				// Index 1 of the path config is the HTTP root; backslashes are normalised to '/'.
				String sPath = FilesMan.getFilesMan().getPathConfigValue("LV",1);
				if( sPath == null || (sPath = sPath.trim()).length() == 0 )
					throw new WCMException(14, "Path config for LV required!");
				m_sPreviewHttpRoot = CMyString.setStrEndWith(sPath.replace('\\','/'),'/');
			}
			return m_sPreviewHttpRoot + getFullDataPath(folder,false);
		}
		else
		{
			IPublishContent content=(IPublishContent)element;
			return getPreviewHttpPath(content.getRealHome()) + calSubDirectory(content,false);
		}
	}
	
	/**
	 * 根据栏目或文档计算其发布http路径；包括发布的http根路径
	 * @param element 内容对象
	 * @return http格式的发布数据存放路径
	 * @throws WCMException 计算失败
	 * @see #getPreviewHttpPath(IPublishElement)
	 * @see #getPublishLocalPath(IPublishContent)
	 */
	public String getPublishHttpPath(IPublishElement element) throws WCMException
	{
		if(element.isFolder())
		{
			IPublishFolder folder=(IPublishFolder)element;
			if(m_sPublishHttpRoot==null)
			synchronized (this) {
				String sPath = FilesMan.getFilesMan().getPathConfigValue("LP",1);
				if( sPath == null || (sPath = sPath.trim()).length() == 0 )
					throw new WCMException(14, "Path config for LV required!");
				m_sPublishHttpRoot = CMyString.setStrEndWith(sPath.replace('\\','/'),'/');
			}
			return m_sPublishHttpRoot + getFullDataPath(folder, false);
		}
		else
		{
			IPublishContent content=(IPublishContent)element;
			return getPublishHttpPath(content.getRealHome()) + calSubDirectory(content,false);
		}
	}
	
	/**
	 * Relative path from the element's logical data path up to an "images/" directory.
	 */
	public String getRootImageHttpPath(IPublishElement folder) throws WCMException
	{
		/**
		 * 这里显然不是正确的用法，应该要去掉当前网站的部分
		 */
		String sPath = getFullDataPath(folder,false);
		
		return HtmlUtil.calParentRelativePath(sPath) + "images/";
	}
	
	public String getRootHttpPathFrom(IPublishElement element) throws WCMException
	{
		try
		{
			// Assumes element.getFolder() is non-null; any failure is wrapped as error 220.
			IPublishFolder folderRoot = element.getFolder().getRoot();
			
			String sPath = getFullDataPath(folderRoot,false);
			String sElementFullPath = getFullDataPath(element, false);

			return HtmlUtil.calRelativePath(sPath,sElementFullPath);
		}
		catch(Exception e)
		{
			throw new WCMException( 220,
				"Failed to calculate the root http path from " + element.getInfo(),e);			
		}
	}

	//发布管理的栏目信息缓存中各项的下标
	private static final int FOLDERINFO_INDEX_FULLDATAPATH=0;
	/**
	 * These indexes must match the order in which findFolderInfo fills its array of three.
	 */
	private static final int FOLDERINFO_INDEX_DETAILPAGEEXT=1;
	private static final int FOLDERINFO_INDEX_HTTPDATAPATH=2;
}
