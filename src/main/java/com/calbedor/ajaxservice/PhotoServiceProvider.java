/*
 * Serves the photo library's AJAX calls: it checks rights on a category (channel) or library
 * (site), then passes list and detail queries to the inherited document view provider with fixed
 * column lists. It also turns uploaded, zipped or imported image files into photo documents
 * through the image library manager. The constructor creates four service objects once, and every
 * method shares them. Creating photos runs assertHostValid and then assertHasRight before any file
 * work, saves each image, and only then calls startFlowIfNeed, which submits the new documents to
 * the channel's workflow on a background thread. The image edit operations pick the ImageMagick
 * command wrapper or MagicImageImpl on each call through the config's isCmdUsed flag, and return
 * the resulting file name and size as JSON, with setReturnJSON set to match the returned string.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.FlowContentFactory;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.IFlowServer;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowEmployMgr;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.domain.ContentExtFieldMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.components.wcm.content.persistent.ContentExtFields;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gyl.imagesmetadatas.ImagesMetaDatas;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.database.DBType;
import com.calbedor.infra.util.database.DataType;
import com.calbedor.service.IDocumentService;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.IImageLibMgr;
import com.calbedor.wcm.photo.IMagicImage;
import com.calbedor.wcm.photo.ImageInfo;
import com.calbedor.wcm.photo.ImageLibConstants;
import com.calbedor.wcm.photo.ImageLibHelper;
import com.calbedor.wcm.photo.impl.ImageMagickCmd;
import com.calbedor.wcm.photo.impl.MagicImageImpl;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.log4j.Logger;

/**
 * 图片服务提供器
 */
public class PhotoServiceProvider extends ViewDocumentServiceProvider 
															implements IGlueServiceProvider
{
	
	/**
	 * Shared by all instances; only the workflow thread in startFlowIfNeed writes to it, logging a
	 * warning for the non-default flow mode and an error when submission fails.
	 */
	static final Logger s_logger = Logger.getLogger(PhotoServiceProvider.class);
	
	/**
	 * Library configuration used by the query and edit methods: it supplies the supported file
	 * extensions, the scale sizes with their descriptions and watermark sizes, the default BMP
	 * conversion type, and isCmdUsed, which picks between the ImageMagick command wrapper and
	 * MagicImageImpl.
	 */
	private IImageLibConfig m_libConf = null;
	
	/**
	 * Image library manager used by saveOriginImg and getQuoteDocs; save, saveImageInfo,
	 * addWaterMark and importSysPics instead obtain their own instance from DreamFactory on each
	 * call.
	 */
	private IImageLibMgr m_libManager = null;
	
	/**
	 * Document service used only by getQuoteKinds to list the extra channels that quote a photo
	 * document.
	 */
	private IDocumentService m_docService = null;
	
	/**
	 * Extension field manager used by getExtendedProps to read the custom field definitions of a
	 * photo's channel.
	 */
	private ContentExtFieldMgr m_oExtFieldMgr = null;

	/**
	 * 构造器，初始化服务对象
	 */
	public PhotoServiceProvider()
	{
		// Each service is looked up by its registered id; the casts throw ClassCastException at
		// construction if an id yields an object of another type, so a mismatch fails here rather
		// than on first use.
		m_libConf = (IImageLibConfig) DreamFactory
				.createObjectById("IImageLibConfig");
		m_libManager = (IImageLibMgr) DreamFactory
				.createObjectById("IImageLibMgr");
		m_docService = (IDocumentService) DreamFactory
				.createObjectById("IDocumentService");
		m_oExtFieldMgr = (ContentExtFieldMgr)DreamFactory.createObjectById("ContentExtFieldMgr");
	}

	/**
	 * 不支持
	 */
	public void delete(MethodContext _context) throws Throwable
	{
	}
	
	/**
	 * Column list for channel-document rows, handed to the parent provider as ChnlDocSelectFields
	 * by query and queryRecycle and as SelectFieldsOfChnlDoc by findById.
	 */
	private static final String FIELDS_OF_CHNLDOC = "RecId,ChnlId,DocId,DocStatus,CrTime,CrUser,DocChannel";
	
	/**
	 * Column list for document rows, passed under DocumentSelectFields or SelectFieldsOfDocument
	 * next to the channel-document list; a column left out here is not loaded for the photo list
	 * or detail views.
	 */
	private static final String FIELDS_OF_DOCUMENT = "DocId,DocTitle,DocContent,DocType,DocSource,DocAbstract,DocRelWords,DocPeople,DocPlace,DocRelTime,Attribute,CrTime,CrUser";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.webframework.provider.IServiceProvider#query(com.calbedor.webframework.context.MethodContext)
	 */
	public Object query(MethodContext _context) throws Exception
	{
		// Lists photos of one category or library after a right check, then delegates to the
		// inherited query with the photo column lists.
		User loginUser = ContextHelper.getLoginUser();

		BaseChannel host = getHost(_context);
		// getHost returns null only when SiteType was given and no host was found, because
		// otherwise assertHostValid throws first; in that case the right check is skipped.
		if(host != null)
		{
			// Right index 30 on the host is required to view the list; failing it raises error
			// code 1002 with the localized message.
			if(!AuthServer.hasRight(loginUser,host,30))
			{
			//对不起，您无权查看图片列表！
				throw new WCMException(1002,I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label1", "对不起，您无权查看图片列表！"));
			}
		}		
		
		// The inherited query is handed the plural keys ChannelIds and SiteIds, so the single ids
		// from this request are copied into them before delegating.
		_context.setValue("ChannelIds", _context.getValue("ChannelId"));
		_context.setValue("SiteIds", _context.getValue("SiteId"));
		
		_context.setValue("ChnlDocSelectFields",FIELDS_OF_CHNLDOC);
		_context.setValue("DocumentSelectFields",FIELDS_OF_DOCUMENT);
		return super.query(_context);
	}
	
	/**
	 * Same host resolution, right check and field setup as query, but delegates to the inherited
	 * recycle listing; a change to the checks in one method should be mirrored in the other.
	 */
	public ViewDocuments queryRecycle(MethodContext _context) throws Exception
	{
		User loginUser = ContextHelper.getLoginUser();

		BaseChannel host = getHost(_context);
		if(host != null)
		{
			if(!AuthServer.hasRight(loginUser,host,30))
			{
			//对不起，您无权查看图片列表！
				throw new WCMException(1002,I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label1", "对不起，您无权查看图片列表！"));
			}
		}		
		
		_context.setValue("ChannelIds", _context.getValue("ChannelId"));
		_context.setValue("SiteIds", _context.getValue("SiteId"));
		
		_context.setValue("ChnlDocSelectFields",FIELDS_OF_CHNLDOC);
		_context.setValue("DocumentSelectFields",FIELDS_OF_DOCUMENT);
		return super.queryRecycle(_context);		
	}
	
	/**
	 * 获取发布后的地址。以JSON串的方式返回。
	 * 
	 * @param _context
	 *            MethodContext
	 * @return String
	 * @throws Exception
	 */
	public Object getPublishUrls(MethodContext _context) throws Exception
	{
		// Answers with JSON of the form {urls:[[scaled, original, label], ...]}, one row per
		// channel-document found for ChnlDocIds, in the order ChnlDocs.findByIds returns them.
		User loginUser = ContextHelper.getLoginUser();

		String sChnlDocIds = _context.getValue("ChnlDocIds");
		// ScaleIndex picks which stored scale of each image fills the first column; it defaults to
		// 0 when absent.
		int nScaleIndex = _context.getValue("ScaleIndex",0);
		ChnlDocs currChnlDocs = ChnlDocs.findByIds(loginUser,sChnlDocIds);
		

		HashMap retVal = new HashMap(1);
		// No matching rows yields an empty urls array instead of an error; unlike getOriginalUrls,
		// an empty id list is not rejected here.
		if(currChnlDocs == null || currChnlDocs.size() == 0)
		{
			retVal.put("urls",new String[0][2]);
		}
		else
		{
		
			ChnlDoc currChnlDoc = null;
			Document currDocument = null;
			String[][] urls = new String[currChnlDocs.size()][3];
			for(int i = 0; i < currChnlDocs.size();i++)
			{
				currChnlDoc = (ChnlDoc)currChnlDocs.getAt(i);
				// The label column starts empty, so a null row ends as three empty strings and
				// rows without status 10 carry no label.
				urls[i][2] = "";
				if(currChnlDoc != null)
				{
					currDocument = currChnlDoc.getDocument();
					// Both paths come from ImageLibHelper with false as the last argument; the
					// first uses the scale index, the second the original image file.
					urls[i][0] = ImageLibHelper.getImageFileNameByScaleIndex(currDocument,nScaleIndex,false);
					urls[i][1] = ImageLibHelper.getOrigImageFilePath(currDocument,false);
					// A channel-document status id of 10 puts the localized label2 message into
					// the label column.
					if(currChnlDoc.getStatusId() == 10)
					{
						urls[i][2] =  I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label2", "已发");
					}
				}
				else
				{
					urls[i][0] = "";
					urls[i][1] = "";
				
				}
			}
			
			retVal.put("urls",urls);
		}
		// Marks the returned string as JSON for the framework, matching the JSONHelper output
		// below.
		_context.setReturnJSON(true);

		return JSONHelper.toSimpleJSON2(retVal, 0);
	}
	
	
	/**
	 * 获取发布后的地址。以JSON串的方式返回。
	 * 
	 * @param _context
	 *            MethodContext
	 * @return String
	 * @throws Exception
	 */
	public Object getOriginalUrls(MethodContext _context) throws Exception
	{
		// Same JSON shape as getPublishUrls, but both URL columns hold the original source file,
		// resolved either to its published HTTP location or to its stored file location.
		User loginUser = ContextHelper.getLoginUser();

		String sChnlDocIds = _context.getValue("ChnlDocIds");
		// An empty id list is rejected with error code 10 before any lookup.
		if ( CMyString.isEmpty(sChnlDocIds) )
			throw new WCMException(10, 
					I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label3", "无效的ID序列!"));

		ChnlDocs currChnlDocs = ChnlDocs.findByIds(loginUser,sChnlDocIds);
		

		HashMap retVal = new HashMap(1);
		if(currChnlDocs == null || currChnlDocs.size() == 0)
		{
			retVal.put("urls",new String[0][2]);
		}
		else
		{
		
			ChnlDoc currChnlDoc = null;
			Document currDocument = null;
			String[][] urls = new String[currChnlDocs.size()][3];
			String fn = null;
			IPublishContent content = null;
			IPublishFolder folder = null;
			// The path compass and file manager are created once and reused for every row.
			PublishPathCompass compass = new PublishPathCompass();
			FilesMan fileman = FilesMan.getFilesMan();
			// Holds the channel of the cached publish folder so consecutive rows in the same
			// channel skip the lookup; rows in channels 5, 5, 7 cause two folder lookups, not
			// three.
			int nChnlId = 0;
			for(int i = 0,size = currChnlDocs.size(); i < size;i++)
			{
				currChnlDoc = (ChnlDoc)currChnlDocs.getAt(i);
				urls[i][2] = "";
				if(currChnlDoc != null)
				{
					currDocument = currChnlDoc.getDocument();
					// SRCFILE is the stored file name of the original image; a directory prefix is
					// added below to make it a full path.
					fn = currDocument.getAttributeValue("SRCFILE");
					// The path choice uses the document's own status while the label below uses
					// the channel-document status, so the two can differ for one row.
					if(currDocument.getStatusId() == 10)
					{
						if ( nChnlId != currChnlDoc.getChannelId() )
						{
							nChnlId = currChnlDoc.getChannelId();
							folder = (IPublishFolder)PublishElementFactory.lookupElement(Channel.OBJ_TYPE,nChnlId);
						}
						// The document is wrapped as publish content under its channel folder so
						// the compass can compute the HTTP directory it is published to; the file
						// name is appended to that directory.
						content = PublishElementFactory.makeContentFrom(currDocument,folder/* parent */);
						fn = compass.getAbsoluteHttpPath(content) + fn;
					}
					else {
						// Other images get the local directory from mapFilePath with mode 1
						// prepended to the file name.
						fn = fileman.mapFilePath(fn, 1)+ fn;
					}
					// Both columns hold the same path, keeping the three-column row layout of
					// getPublishUrls.
					urls[i][0] = fn;
					urls[i][1] = fn;
					if(currChnlDoc.getStatusId() == 10)
					{
						urls[i][2] = I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label2", "已发");
					}
				}
				else
				{
					urls[i][0] = "";
					urls[i][1] = "";
				}
			}
			
			retVal.put("urls",urls);
		}
		_context.setReturnJSON(true);

		return JSONHelper.toSimpleJSON2(retVal, 0);
	}

	
	private void keepCode(User loginUser,String sChnlDocIds)
	{
		DBManager dbmanager = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement pstmt = null, pstmt4Doc = null;
		ResultSet rs = null,docrs = null;
		int[] recids = CMyString.splitToInt(sChnlDocIds, ",");
		StringBuffer sql = new StringBuffer(128).append("select recid,docid,chnlid,docstatus from wcmdocument");
		//where recid in(1,2,3.....)
		sql.append(" where recid in(").append('?');
		int len = recids.length;
		for(int i = 1;i < len;i++)
		{
			sql.append(",?");
		}
		sql.append(')');
		try
		{
			conn = dbmanager.getConnection();
			pstmt = conn.prepareStatement(sql.toString());
			
			sql.setLength(0);
			sql.append("select docid,docchannel,crtime,docstatus,attribute")
				.append("  from wcmdocument where docid=?");
			
			pstmt4Doc = conn.prepareStatement(sql.toString());
			sql.setLength(0);
			int ix = 1;
			pstmt.setInt(ix++, recids[0]);
			for(int i = 1,len1 = recids.length;i < len1;i++)
			{
				pstmt.setInt(ix++, recids[i]);
			}
			rs = pstmt.executeQuery();
			
			ChnlDoc chnldoc = null;
			while(rs.next())
			{
				chnldoc = new ChnlDoc();
				chnldoc.readFromRs(rs, null);
				pstmt4Doc.setInt(1, chnldoc.getDocId());
				docrs = pstmt4Doc.executeQuery();
				if(docrs.next())
				{
					
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Resolves the category or library named by the request: a positive ChannelId selects a
	 * Channel, otherwise SiteId selects a WebSite and zSite marks the host as a library for the
	 * error messages.
	 */
	private BaseChannel getHost(MethodContext _context) throws WCMException
	{
		int nHostId = _context.getValue("ChannelId", 0);
		BaseChannel host = null;
		boolean zSite = false;
		if(nHostId > 0)
		{
			host = Channel.findById(nHostId);
		}
		else
		{
			nHostId = _context.getValue("SiteId", 0);
			host = WebSite.findById(nHostId);
			zSite = true;
		}
		// SiteType defaults to -1 and only then is the host validated, so any SiteType of 0 or
		// more lets a missing host come back as null and a deleted host come back unchecked.
		int nSiteType = _context.getValue("SiteType",-1);
		if(nSiteType < 0) //未指定SiteType时校验宿主是否有效
		{
			assertHostValid(nHostId,host,zSite);
		}
		return host;
	}

	/**
	 * Throws WCMException 200006 when the host is null or flagged deleted; the message joins
	 * localized pieces with the id and names the host as a library when zSite is true, otherwise
	 * as a category.
	 */
	private void assertHostValid(int nHostId, BaseChannel host, boolean zSite) throws WCMException
	{
		String msg;
		if(host == null)
		{
			msg = I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label4", "没有找到[id=")+nHostId + I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label5", "]的");
			if(zSite)
			{
				msg = msg + I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label6", "图片库");
			}
			else
			{
				msg = msg + I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label7", "图片分类");
			}
			throw new WCMException(200006, msg);
		}

		// A host that still exists but is flagged deleted gets a different message asking the user
		// to refresh the navigation tree.
		if(host.isDeleted())
		{
			msg = "[id=" + nHostId + I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label5", "]的");
			if(zSite)
			{
				msg = msg + I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label6", "图片库");
			}
			else
			{
				msg = msg + I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label7", "图片分类");
			}
			msg = msg + I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label8", "已被删除！请刷新您的导航树");
			throw new WCMException(200006, msg);
		}
	}

	/**
	 * 以'PhotoDocId'传入的ID，用上传的图片文件更新原始记录，可添加水印<br>
	 * <B>context paramters: </B><br/>
	 * PhotoDocId:须更新的图片记录ID<br/>
	 * WatermarkFile：水印图片文件路径<br/>
	 * WatermarkPos:水印放置位置<br/>
	 * BmpConverType:原BMP需要转换图片类型
	 * 
	 * @return 成功时返回图片记录ID
	 */
	public int save(MethodContext _context) throws Throwable
	{
		// The document must exist, or error 200006 is raised before any file work.
		int nPhotoDocId = _context.getValue("PhotoDocId", 0);
		Document doc = Document.findById(nPhotoDocId);
		if(doc == null)
		{
			throw new WCMException(
					200006, I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label9", "没有找到[Id=")+nPhotoDocId+I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label10", "]的图片！"));
		}
		
		// PhotoFile names the uploaded replacement image that is handed to the library manager.
		String image = _context.getValue("PhotoFile");
		String wmpic = _context.getValue("WatermarkFile");
		boolean zAddWatermark = false;
		int[] pos = null;
		// A watermark is applied only when WatermarkFile passes FilesMan.isValidFile with type W0
		// and WatermarkPos is non-empty; if either is missing, the mark flag stays false and pos
		// stays null.
		if (FilesMan.isValidFile(wmpic, "W0"))
		{
			String watermarkPos = _context.getValue("WatermarkPos");
			if (!CMyString.isEmpty(watermarkPos))
			{
				zAddWatermark = true;
				// Positions are a comma list of integers, so WatermarkPos "1,3" becomes the array
				// {1, 3}.
				pos = CMyString.splitToInt(watermarkPos, ",");
			}
		}
		
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setImageFileName(image);
		// The existing document id is set on the ImageInfo here, while saveImageInfo leaves it
		// unset and reads the id back from the manager.
		imageInfo.setId(nPhotoDocId);
		imageInfo.setAddMark(zAddWatermark);
		imageInfo.setMarkImageFile(wmpic);
		imageInfo.setMarkPos(pos);

		String bmp2Type = _context.getValue("BmpConverType");
		imageInfo.setConvertToImageType(bmp2Type);

		// A fresh manager is obtained from DreamFactory here rather than the m_libManager field.
		IImageLibMgr libmanager = (IImageLibMgr) DreamFactory
				.createObjectById("IImageLibMgr");
		libmanager.saveImageInfo(imageInfo);
		// Returns the requested id, not an id read back from the manager.
		return nPhotoDocId;
	}
	
	/**
	 * 在上传(或本地提交)时，可添加水印
	 * 
	 * @param _context
	 *            MethodContext
	 * @return 传入的图片文件名序列
	 * @throws Throwable
	 */
	public String addWaterMark(MethodContext _context) throws Throwable
	{
		// Stamps a watermark onto already uploaded files and echoes UploadedFiles back unchanged;
		// an empty list raises error 10.
		String uploadFiles = _context.getValue("UploadedFiles");

		if ( CMyString.isEmpty(uploadFiles) )
			throw new WCMException(10, 
					I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label11", "没有指定要保存的图片！"));

		String watermarkFile = _context.getValue("WatermarkFile");
		String watermarkPos = _context.getValue("WatermarkPos");
		// Both WatermarkFile and WatermarkPos must be non-empty, otherwise the files are returned
		// untouched; unlike save, the watermark file is not checked with isValidFile.
		if(!CMyString.isEmpty(watermarkPos) && !CMyString.isEmpty(watermarkFile))
		{
			IImageLibMgr libmanager = (IImageLibMgr)DreamFactory.createObjectById("IImageLibMgr");
			String[] images = uploadFiles.split(",");
			int[] pos = CMyString.splitToInt(watermarkPos,",");
			// Files are processed from last to first; each call receives the same mark file and
			// position array.
			for (int i=images.length-1;i>=0;i--)
			{
				libmanager.addWaterMark(images[i],watermarkFile,pos);
			}
		}
		return uploadFiles;
	}
	
	/**
	 * 添加图片的其他属性信息，并返回图片ID拼成的序列(','分割)<br>
	 * <b>context paramters: </b><br>
	 * MainKindId:第一需要保存的图片分类Id<br>
	 * OtherKindIds:其他需要保存的图片分类Ids(，分割)<br>
	 * UploadedFiles:以逗号(,)分割的上传的图片名序列<br>
	 * WatermarkFile:水印图片文件地址<br>
	 * WatermarkPos:水印图片放置位置<br/>
	 * BmpConverType:原BMP需要转换图片类型<br/>
	 * 
	 * @return 保存的图片ID拼成的序列(','分割)
	 */
	public String saveImageInfo(MethodContext _context) throws Throwable
	{
		// The main category must exist and not be deleted, and the user needs right 31 through
		// assertHasRight, all checked before the upload list is read.
		int nMainKindId = _context.getValue("MainKindId", 0);
		Channel channel = Channel.findById(nMainKindId);
		assertHostValid(nMainKindId,channel,false);
		assertHasRight(channel);
		
		String uploadFiles = _context.getValue("UploadedFiles");
		if (CMyString.isEmpty(uploadFiles))
			throw new WCMException(10, 
					I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label11", "没有指定要保存的图片！"));
		
		// In batch mode UploadedFiles is a single zip file; extractPicFiles0 unpacks it and
		// returns the entry names and the extracted files as index-aligned arrays.
		boolean zBatchMode = _context.getValue("BatchMode",false);
		String[] images = null;
		String[] names = null;
		if(zBatchMode)
		{
			String[][] pics = extractPicFiles0(uploadFiles);
			names = pics[0];
			images = pics[1];
			// A zip with no supported image raises WCMDatainvalidException, so nothing is saved
			// and no workflow starts.
			if (images.length == 0)
				throw new WCMDatainvalidException(I18NMessage.get(PhotoServiceProvider.class,
					"PhotoServiceProvider.label12","导入的zip文件中没有有效的图片！"));
		}
		else
		{
			// Outside batch mode each comma-separated upload is one image; SourceFiles, when
			// given, supplies display names by the same index and must have at least as many
			// entries, since names[i] is read for every image. Without it the stored names double
			// as source names.
			images = uploadFiles.split(",");
			String sourceFiles = _context.getValue("SourceFiles");
			if(!CMyString.isEmpty(sourceFiles))
			{
				names = sourceFiles.split(",");
			}
			else
			{
				names = images;
			}
		}
		
		
		String watermarkFile = _context.getValue("WatermarkFile");
		boolean zAddWatermark = false;
		int[] pos = null;
		if (FilesMan.isValidFile(watermarkFile, "W0"))
		{
			String watermarkPos = _context.getValue("WatermarkPos");
			if (!CMyString.isEmpty(watermarkPos))
			{
				zAddWatermark = true;
				pos = CMyString.splitToInt(watermarkPos, ",");
			}
		}

		// An empty OtherKindIds becomes an empty array, so every ImageInfo gets a non-null list of
		// extra categories.
		String otherKindIds = _context.getValue("OtherKindIds");
		int[] kindIds = null;
		if (CMyString.isEmpty(otherKindIds))
			kindIds = new int[0];
		else
			kindIds = CMyString.splitToInt(otherKindIds, ",");

		String bmp2Type = _context.getValue("BmpConverType");
		
		IImageLibMgr libmanager = (IImageLibMgr) DreamFactory
				.createObjectById("IImageLibMgr");
		StringBuffer result = new StringBuffer(64);
		ImageInfo imageInfo = null;
		// Images are saved from last to first and ids are appended in that order: for uploads
		// a,b,c, c is saved first and its id leads the returned list.
		for (int i = images.length - 1; i >= 0; i--)
		{
			imageInfo = new ImageInfo();
			imageInfo.setImageKindId(nMainKindId);
			imageInfo.setOtherImageKinedId(kindIds);
			imageInfo.setImageFileName(images[i]);
			imageInfo.setSrcFileName(names[i]);
			imageInfo.setAddMark(zAddWatermark);
			imageInfo.setMarkImageFile(watermarkFile);
			imageInfo.setMarkPos(pos);
			imageInfo.setConvertToImageType(bmp2Type);
			imageInfo = libmanager.saveImageInfo(imageInfo);
			result.append(",").append(imageInfo.getId());
		}
		// substring(1) drops the leading comma, so ",12,11" becomes "12,11".
		String docids = result.substring(1);
		// Workflow submission runs on a separate thread after all saves, and the id list is
		// returned without waiting for it.
		startFlowIfNeed(channel,docids,_context);
		return docids;
	}
	
	/**
	 * Submits newly saved documents to the workflow configured for the channel; with no flow it
	 * returns immediately.
	 */
	private void startFlowIfNeed(Channel _channel,String _docids,MethodContext _context) throws WCMException
	{
		final Channel channel = _channel;
		final String docids = _docids;
		FlowEmployMgr manager = (FlowEmployMgr)DreamFactory.createObjectById("FlowEmployMgr");
		Flow flow = manager.getFlow(channel);
		if(flow == null)
		{
			return;
		}
		
		// The login user is read on the request thread and captured, because the worker thread
		// installs it with ContextHelper.initContext before loading documents.
		final User loginUser = ContextHelper.getLoginUser();
		final MethodContext context = _context;
		Thread thread = new Thread()
		{
			public void run()
			{
				IFlowServer flowServer = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
				IFlowContent flowContent = null;
				Documents documents = null;
				ContextHelper.initContext(loginUser);
				try
				{
					documents = Documents.findByIds(loginUser,docids);
					FlowContext flowContext = null;
					// DefaultFlowModal defaults to true; when false nothing is submitted and only
					// a warning is logged. This value is read on the worker thread, possibly after
					// the request has returned.
					boolean zDefaultFlowModal = context.getValue("DefaultFlowModal", true);
					if(zDefaultFlowModal)
					{
						Document document = null;
						for(int i = 0,size = documents.size();i < size;i++)
						{
							document = (Document)documents.getAt(i);
							if(document != null)
							{
								flowContent = FlowContentFactory.makeFlowContent(document);
								flowContext = new FlowContext(loginUser,flowContent);
								flowContext.setPostDesc(I18NMessage.get(PhotoServiceProvider.class,
										"PhotoServiceProvider.label13","系统根据栏目工作流配置自动驱动流转！"));
								// Each document is submitted separately with an automatic post
								// description; a failure stops the remaining documents and is only
								// logged, never reported to the caller.
								flowServer.submitTo(flowContext);
							}
						}
					}
					else
					{
						s_logger.warn("Flow Modal Not implement!");
					}
				}
				catch (Exception e)
				{
					s_logger.error("put the image into flow failed!",e);
				}
				finally
				{
					// The loaded collection is cleared whether or not submission succeeded.
					if(documents != null)
					{
						documents.clear();
					}
				}
			}
		};
		thread.start();
	}

	

	/**
	 * 解压zip文件，返回其中受支持格式的图片文件
	 */
	private String[] extractPicFiles(String _fn) throws CMyException
	{
		// A name that is not an existing file is resolved through FilesMan.mapFilePath with mode 0
		// before unpacking.
		String zipfile = _fn;
		if(!CMyFile.fileExists(zipfile))
		{
			zipfile = FilesMan.getFilesMan().mapFilePath(zipfile, 0) + zipfile;
		}
		String unzipPath = CMyFile.extractFilePath(zipfile);
		// Extraction goes to unziptemp/<current millis>/ beside the zip, so two extractions
		// started in the same millisecond from the same folder would share a directory.
		unzipPath += "unziptemp"+File.separator+System.currentTimeMillis()+File.separator;
		IImageLibConfig libconf = (IImageLibConfig)DreamFactory.createObjectById("IImageLibConfig");
		String[] supportPicFormat = libconf.getSupportImageFileExt();
		try
		{
			CMyUnZipFile unzipper = new CMyUnZipFile(zipfile, unzipPath);
			unzipper.setZipFile(zipfile);
			
			// Each supported extension is registered as a filter before extraction, so
			// getFilteredFiles returns only those files.
			for (int i=0,formatCount = supportPicFormat.length;i<formatCount;i++)
			{
				unzipper.addFileExtFilters(supportPicFormat[i]);
			}
			unzipper.doUnZipAnd();
			
			String[] emptyArray = new String[0];
			List filteredFiles = unzipper.getFilteredFiles();
			// A null filter result becomes an empty array, so callers can always test the length.
			if (filteredFiles == null)
				return emptyArray;
			return (String[])filteredFiles.toArray(emptyArray);
		}
		finally
		{
			// The zip is deleted in finally, so it is removed even when extraction throws.
			CMyFile.deleteFile(zipfile);
		}
	}
	
	/**
	 * 解压zip文件，返回[0]源文件名序列、[1]解压后的图片文件序列
	 */
	private String[][] extractPicFiles0(String _fn) throws CMyException
	{
		// Batch variant used by saveImageInfo; path resolution, temp folder and zip deletion match
		// extractPicFiles.
		String zipfile = _fn;
		if(!CMyFile.fileExists(zipfile))
		{
			zipfile = FilesMan.getFilesMan().mapFilePath(zipfile, 0) + zipfile;
		}
		String unzipPath = CMyFile.extractFilePath(zipfile);
		unzipPath += "unziptemp"+File.separator+System.currentTimeMillis()+File.separator;
		IImageLibConfig libconf = (IImageLibConfig)DreamFactory.createObjectById("IImageLibConfig");
		try
		{
			UnZipFile4Batch unzipper = new UnZipFile4Batch(zipfile, unzipPath);
			unzipper.setZipFile(zipfile);
			unzipper.setFilters(libconf.getSupportImageFileExt());
			unzipper.doUnZipAnd();
			
			// The index is a sorted map from entry name to extracted file, so both rows come out
			// in ascending key order and result[0][i] names the file in result[1][i].
			SortedMap files = unzipper.getSortedFileNameIndex();
			Iterator itrFile = files.keySet().iterator();
			List names = new ArrayList(files.size());
			List images = new ArrayList(files.size());
			String name = null;
			while(itrFile.hasNext())
			{
				name = (String)itrFile.next();
				names.add(name);
				images.add(files.get(name));
			}
			// Each row is allocated with the exact count, so toArray fills the given arrays in
			// place instead of returning new ones.
			String[][] result = new String[2][names.size()];
			names.toArray(result[0]);
			images.toArray(result[1]);
			return result;
		}
		finally
		{
			CMyFile.deleteFile(zipfile);
		}
	}

	/**
	 * <pre>
	 *  判断是否有权限操作
	 * </pre>
	 * 
	 * @param _host
	 * @throws WCMException
	 */
	private void assertHasRight(BaseChannel _host) throws WCMException
	{
		// Right index 31 on the host is required to add images; otherwise error 1002 is thrown.
		User loginUser = ContextHelper.getLoginUser();
		if(!AuthServer.hasRight(loginUser,_host,31))
		{
			//对不起，您没有权限上传图片！
			throw new WCMException(1002, I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label14", "对不起您没有权限上传图片！"));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.webframework.provider.IServiceProvider#findById(com.calbedor.webframework.context.MethodContext)
	 */
	public Object findById(MethodContext _context) throws Throwable
	{
		// The inherited findById reads the column lists under SelectFieldsOf... keys, which differ
		// from the keys query uses.
		_context.setValue("SelectFieldsOfChnlDoc",FIELDS_OF_CHNLDOC);
		_context.setValue("SelectFieldsOfDocument",FIELDS_OF_DOCUMENT);
		return super.findById(_context);
	}

	/**
	 * 不支持
	 */
	public Object findByIds(MethodContext _context) throws Throwable
	{
		// Always throws UnsupportedOperationException, whatever the context holds.
		throw new java.lang.UnsupportedOperationException("never use:"+_context);
	}

	/**
	 * 获取服务器上支持的图片格式
	 * 
	 * @param _context
	 *            MethodContext
	 * @return Object
	 * @throws Throwable
	 */
	public Object getSupportedFormat(MethodContext _context) throws Throwable
	{
		// Returns the supported extensions as a brace list numbered from 1, e.g. {jpg:1,png:2} for
		// {jpg, png}; the names are not quoted, and the string goes out with setReturnJSON(false).
		_context.setReturnJSON(false);
		String[] supported = m_libConf.getSupportImageFileExt();
		StringBuffer buff = new StringBuffer(32);
		buff.append("{");
		// The first entry is read unconditionally, so the configured list must hold at least one
		// extension or ArrayIndexOutOfBoundsException is thrown.
		buff.append(supported[0]);
		buff.append(":");
		buff.append(1);
		for (int i = 1,count = supported.length; i < count; i++)
		{
			buff.append(",");
			buff.append(supported[i]);
			buff.append(":");
			buff.append(i + 1);
		}
		buff.append("}");
		return buff.toString();
	}
	
	/**
	 * 获取图片库维护的不同尺寸的图片
	 * 
	 * @param _context
	 * @return JSON Object
	 * @throws Throwable
	 */
	public Object getSacledImages(MethodContext _context) throws Throwable
	{
		// setReturnJSON is turned on only just before returning, so it stays off if an exception
		// escapes.
		_context.setReturnJSON(false);
		int nDocId = _context.getObjectId();
		Document doc = Document.findById(nDocId);
		if (doc == null)
		{
			throw new WCMException(200006,
				I18NMessage.get(PhotoServiceProvider.class,
					"PhotoServiceProvider.label9", "没有找到[Id=") +
						nDocId +
						I18NMessage.get(PhotoServiceProvider.class,
								"PhotoServiceProvider.label15","]的图片!"));
		}
		
		// RelateWords holds the comma-separated scaled file names; entry i is described with scale
		// description i.
		String[] images = CMyString.split(doc.getRelateWords(), ",");
		String image = null;
		HashMap result = new HashMap(2);
		result.put("doctitle", doc.getTitle());
		Map temp = null;
		// One extra slot is reserved for the original image, which is added only when exactly one
		// scaled file exists.
		List scaleImages = new ArrayList(images.length + 1);
		// Both branches build the same map fields; the command branch reuses one ImageObj and
		// reads width and height after each setFilename, the other reuses one MagicImageImpl
		// through initMagicImage per file.
		if (m_libConf.isCmdUsed()){
			ImageMagickCmd.ImageObj imageObj = new ImageMagickCmd.ImageObj();
			for (int i = 0,len = images.length; i < len; i++)
			{
				image = images[i];
				temp = new HashMap(4);
				imageObj.setFilename(image);
				temp.put("file", image);
				temp.put("width",String.valueOf(imageObj.width));
				temp.put("height",String.valueOf(imageObj.height));
				temp.put("desc", m_libConf.getScaleDescAt(i));
				scaleImages.add(temp);
			}
			// With exactly one scaled file the SRCFILE original is appended too, labelled with
			// scale description 1.
			if (images.length == 1)
			{
				image = doc.getAttributeValue("SRCFILE");
				temp = new HashMap(4);
				temp.put("file", image);
				imageObj.setFilename(image);
				temp.put("width",String.valueOf(imageObj.width));
				temp.put("height",String.valueOf(imageObj.height));
				temp.put("desc", m_libConf.getScaleDescAt(1));
				scaleImages.add(temp);
			}
		}
		else
		{
			IMagicImage magicImage = new MagicImageImpl();
			for (int i = 0,len = images.length; i < len; i++)
			{
				image = images[i];
				magicImage.initMagicImage(image);
				temp = new HashMap(4);
				temp.put("file", image);
				temp.put("width",String.valueOf((int)magicImage.getWidth()));
				temp.put("height",String.valueOf((int)magicImage.getHeight()));
				temp.put("desc", m_libConf.getScaleDescAt(i));
				scaleImages.add(temp);
			}
			if (images.length == 1)
			{
				image = doc.getAttributeValue("SRCFILE");
				magicImage.initMagicImage(image);
				temp = new HashMap(4);
				temp.put("file", image);
				temp.put("width",String.valueOf((int)magicImage.getWidth()));
				temp.put("height",String.valueOf((int)magicImage.getHeight()));
				temp.put("desc", m_libConf.getScaleDescAt(1));
				scaleImages.add(temp);
			}
		}

		result.put("ScaleImages",scaleImages.toArray());
		_context.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(result, 0);
	}
	
	public Object loadLibConf(MethodContext _context) throws Throwable
	{
		// Returns the library settings as JSON: firstInstall, the supported extensions as a comma
		// list, the default BMP conversion type and one entry per scale size.
		int[] sizes = m_libConf.getScaleSizes();
		int size = sizes[1];
		HashMap result = new HashMap(4);
		Boolean firstInstall = !m_libConf.isInstalled();
		result.put("firstInstall",firstInstall);
		result.put("surpportedExt",CMyString.join(m_libConf.getSupportImageFileExt(), ","));
		result.put("bmp2type",m_libConf.getDefaultConvertImageFileExt());
		
		int len = sizes.length;
		// The array has one slot per scale size but the loop starts at index 1, so slot 0 stays
		// null in the JSON; sizes {a, b, c} give [null, {b...}, {c...}].
		Object[] imageSizes = new Object[len];
		Map temp = null;
		String wmSize = null;
		for (int i = 1; i < len; i++)
		{
			size = sizes[i];
			temp = new HashMap(4);
			temp.put("size", String.valueOf(size));
			// Sizes are marked editable only while the library is not yet installed.
			temp.put("sizeEditable",firstInstall);
			// The watermark size is looked up by the scale size value, not by its index.
			wmSize = String.valueOf(m_libConf.getWaterMarkSize(size));
			temp.put("wmsize", wmSize);
			temp.put("desc", m_libConf.getScaleDescAt(i));
			imageSizes[i] = temp;
		}
		// The key spellings iamgeSizes and surpportedExt are part of the returned JSON; renaming
		// them changes the output.
		result.put("iamgeSizes", imageSizes);
		_context.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(result, 0);
	}
	
	public void saveLibConf(MethodContext _context) throws Throwable
	{
		// Stores library settings from comma lists; ScaleSizes, ScaleSizeDescs and WatermarkSizes
		// become three arrays whose element i describes the same scale.
		String supportedExt = _context.getValue("SupportedExt");
		String bmp2type = _context.getValue("DefaultConvertType");
		//以下均以逗号(，)分割序列
		String scaleSizes = _context.getValue("ScaleSizes");
		String scaleSizeDescs = _context.getValue("ScaleSizeDescs");
		String wmSizes = _context.getValue("WatermarkSizes");

		m_libConf.setImageFileExt(split(supportedExt), bmp2type);
		m_libConf.setScaleSizes(split2Int(scaleSizes)
				, split(scaleSizeDescs)
				, split2Int(wmSizes));
		// The two setters change the config object and only saveConfig persists it; if either
		// setter throws, saveConfig is not reached.
		m_libConf.saveConfig();
	}
	
	private int[] split2Int(String _string)
	{
		// Splits on commas into ints via CMyString.splitToInt.
		return CMyString.splitToInt(_string,",");
	}
	
	private String[] split(String _string)
	{
		return CMyString.split(_string,",");
	}
	
	/**
	 * 获取图片引用的目录(包含主类别)
	 * 
	 * @param _context
	 *            MethodContext
	 * @return 以JSON的方式将目录返回
	 * @throws Throwable
	 */
	public Object getQuoteKinds(MethodContext _context) throws Throwable
	{
		// Returns null when the photo is missing; otherwise JSON with CurrentPath, MainKind and
		// OtherKinds, each a breadcrumb from getChnlPath.
		int nPhotoDocId = _context.getObjectId();
		Document doc = Document.findById(nPhotoDocId);
		if (doc == null)
			return null;
		HashMap result = new HashMap(3);
		
		// RecId names the channel-document row being viewed; its channel becomes CurrentPath,
		// falling back to the document's own channel when the row is not found.
		int nRecId = _context.getValue("RecId", 0);
		ChnlDoc chnldoc = ChnlDoc.findById(nRecId);
		
		if(chnldoc != null)
		{
			result.put("CurrentPath",getChnlPath(chnldoc.getChannel()));
		}
		else
		{
			result.put("CurrentPath",getChnlPath(doc.getChannel()));
		}

		result.put("MainKind",getChnlPath(doc.getChannel()));
		// The other quoting channels come from the document service; null or empty gives an empty
		// OtherKinds array, and null entries are skipped.
		Channels channels = m_docService.getQuoteChannels(doc);
		if (channels == null||channels.isEmpty())
		{
			result.put("OtherKinds",new String[0]);
		} 
		else
		{
			List kinds = new ArrayList(channels.size());
			Channel channel = null;
			for(int i = 0,size = channels.size();i < size;i++)
			{
				channel = (Channel)channels.getAt(i);
				if(channel != null) 
					kinds.add(getChnlPath(channel));
			}
			result.put("OtherKinds", kinds.toArray());
		}
		_context.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(result, 0);
	}

	public Object getQuoteDocs(MethodContext _context) throws Throwable
	{
		int nPhotoDocId = _context.getObjectId();
		// Lists the documents that quote the given photo, each with title, breadcrumb path and
		// status id as a string; null entries are skipped.
		Documents docs = m_libManager.getDocumentsQuoteImage(nPhotoDocId);
		HashMap result = new HashMap(docs.size());
		List images = new ArrayList(docs.size());
		Document doc = null;
		Map temp = null;
		for (int i = 0,size = docs.size();i < size;i++)
		{
			doc = (Document) docs.getAt(i);
			if(doc != null)
			{
				temp = new HashMap(3);
				temp.put("DocTitle", doc.getTitle());
				temp.put("ChnlPath", getChnlPath(doc.getChannel()));
				temp.put("DocStatus",String.valueOf(doc.getStatusId()));
				images.add(temp);
			}
		}
		result.put("Documents",images.toArray());
		_context.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(result, 0);
	}
	
	/**
	 * Builds a breadcrumb of the site description, the ancestors and the channel, joined by
	 * &nbsp;>&nbsp;; a null channel gives an empty string.
	 */
	private String getChnlPath(Channel _channel) throws WCMException
	{
		if(_channel == null)
		{
			return "";
		}
		StringBuffer buff = new StringBuffer(128);
		buff.append(_channel.getSite().getDesc());
		buff.append("&nbsp;>&nbsp;");
		Channel parent = _channel.getParent();
		// Ancestors are appended while walking up, nearest first: for channel C under B under top
		// channel A in site S the result reads S > B > A > C.
		while(parent != null)
		{
			buff.append(parent.getDesc());
			parent = parent.getParent();
			buff.append("&nbsp;>&nbsp;");
		}
		buff.append(_channel.getDesc());		
		return buff.toString();
	}
	

	/**
	 * 获取其他附加属性
	 * 
	 * @param _context
	 *            MethodContext
	 * @return 以JSON的方式返回附加属性
	 * @throws Throwable
	 */
	public Object getExtendedProps(MethodContext _context) throws Throwable
	{
		// Returns null when the photo is missing or its channel has no extension fields; otherwise
		// one entry per field with description, name, display value, client type and length
		// bounds.
		int nPhotoDocId = _context.getObjectId();
		Document doc = Document.findById(nPhotoDocId);
		if (doc == null)
			return null;

		BaseChannel host = doc.getChannel();
		ContentExtFields fields = m_oExtFieldMgr.getExtFields(host, null);
		if(fields.isEmpty())
		{
			return null;
		}
		HashMap result = new HashMap(1);
		List props = new ArrayList(fields.size());
		Map temp = null;
		ContentExtField field = null;
		String fieldValue = null;
		String fieldName = null;
		DataType dataType = null;
		for (int i = 0,size = fields.size();i < size;i++)
		{
			field = (ContentExtField)fields.getAt(i);
			if(field != null)
			{
				temp = new HashMap(5);
				temp.put("desc", field.getDesc());
				fieldName = field.getName();
				temp.put("name", fieldName);
				
				// The current value is read from the document by field name and escaped for
				// display by transDisplay.
				fieldValue = doc.getPropertyAsString(fieldName);
				temp.put("value",CMyString.transDisplay(fieldValue, false));
				
				// type, maxlen and minlen are all derived from the field's SQL type through the
				// three mapping helpers below.
				dataType = field.getType();
				temp.put("type",mapExtfieldType(dataType.getType()));
				temp.put("maxlen",mapExtfieldMaxLength(dataType,field.getMaxLength()));
				temp.put("minlen",mapExtfeildMinLength(dataType));
				props.add(temp);
			}
		}
		
		result.put("ExtendedProps",props.toArray());
		_context.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(result, 0);
	}
	
	/**
	 * Maps a SQL type to the maximum length string sent to the client: numeric types get the
	 * largest value of a Java range, e.g. INTEGER gives 2147483647; CLOB gives an empty string;
	 * any other type falls back to the length defined on the field.
	 */
	private String mapExtfieldMaxLength(DataType _dataType,int _definedMaxLen)
	{
		int nType = _dataType.getType();
		switch (nType)
		{
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.DOUBLE:
			return "9223372036854775807";
		case Types.INTEGER:
			return "2147483647";
		case Types.NUMERIC:
		case Types.SMALLINT:
			return "32767";
		case Types.DATE:
		case Types.TIMESTAMP:
			// DATE and TIMESTAMP share the fixed value 8.
			return "8";
		case Types.CLOB:
			return "";
		default:
			return String.valueOf(_definedMaxLen);
		}
	}
	
	/**
	 * When the length is user defined the minimum is 0; otherwise it is the negated bound for the
	 * type, e.g. INTEGER gives -2147483647, and every type other than BIGINT and INTEGER,
	 * non-numeric ones included, gives -32767.
	 */
	private String mapExtfeildMinLength(DataType _dataType)
	{
		if(_dataType.isLengthDefinedByUser())
		{
			return "0";
		}
		
		int nType = _dataType.getType();
		String result = "-";
		if(Types.BIGINT == nType)
		{
			result += "9223372036854775807";
		}
		else if(Types.INTEGER == nType)
		{
			result += "2147483647";
		}
		else
		{
			result += "32767";
		}
		return result;
	}
	
	/**
	 * sql type to js type
	 */
	private String mapExtfieldType(int _sqltype)
	{
		// Integer types map to int, DATE and TIMESTAMP to date, FLOAT and DOUBLE to float, CLOB to
		// an empty string and anything else to string.
		switch (_sqltype)
		{
		case Types.BIGINT:
		case Types.NUMERIC:
		case Types.INTEGER:
		case Types.SMALLINT:
			return "int";
		case Types.DATE:
		case Types.TIMESTAMP:
			return "date";
		case Types.FLOAT:
		case Types.DOUBLE:
			return "float";
		case Types.CLOB:
			return "";
		default:
			return "string";
		}
	}

	/**
	 * Returns the default BMP conversion type as plain text, with null mapped to an empty string.
	 */
	public Object getDefaultBmpConverType(MethodContext _context) throws Throwable
	{
		_context.setReturnJSON(false);
		String type = m_libConf.getDefaultConvertImageFileExt();
		if(type == null)
			type = "";
		return type;
	}
	
	/**
	 * 读取某图片的原图属性
	 * <p>key : fn - 原图地址<br>
	 * width - 原图宽度<br>
	 * height - 原图高度<br>
	 * libid - 图片库ID
	 * </p>
	 * 
	 * @param _context
	 * @return  读取某图片的原图属性 (JSON)
	 * @throws Throwable
	 */
	public Object loadOriginImg(MethodContext _context) throws Throwable
	{
		// Returns JSON with the original file name, its width and height, the library (site) id
		// and the title; a missing document or an empty SrcFile raises error 200006.
		int nPhotoId = _context.getValue("PhotoId",0);
		// Only four columns are loaded, enough for the attribute, channel and title read below.
		Document photodoc = Document.findById(nPhotoId, "DocId,Attribute,DocChannel,DocTitle");

		if(photodoc == null)
		{
			throw new WCMException(200006
					,I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label16", "没有找到图片[Id=")+nPhotoId+"]!");
		}
		
		String fn = photodoc.getAttributeValue("SrcFile");
		if(CMyString.isEmpty(fn))
		{
			throw new WCMException(200006
					,I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label17", "没有找到原图!"));
		}
		int nHeight = 0;
		int nWidth = 0;
		
		// The size is measured by whichever backend isCmdUsed selects; both yield whole pixel
		// values.
		if(m_libConf.isCmdUsed())
		{
			ImageMagickCmd.ImageObj imageObj = new ImageMagickCmd.ImageObj();
			imageObj.setFilename(fn);
			nHeight = imageObj.height;
			nWidth = imageObj.width;
		}
		else
		{
			IMagicImage oMagicImage = new MagicImageImpl();
			oMagicImage.initMagicImage(fn);
			nHeight = (int) oMagicImage.getHeight();
			nWidth = (int) oMagicImage.getWidth();
		}
		HashMap result = new HashMap(5);
		result.put("fn",fn);
		result.put("width",String.valueOf(nWidth));
		result.put("height",String.valueOf(nHeight));
		// libid is the site id of the photo's channel.
		result.put("libid",String.valueOf(photodoc.getChannel().getSiteId()));
		result.put("doctitle",photodoc.getTitle());
		_context.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(result, 0);
	}
	
	/**
	 * 制定缩放图片
	 * 
	 * @param _context
	 *            MethodContext
	 * @return 返回JSON数据
	 * @throws Throwable
	 */
	public Object scaleImage(MethodContext _context) throws Throwable
	{
		// Scales FileName to ScaleWidth by ScaleHeight and returns the new file's name and size;
		// both sizes default to 0 when absent.
		String fn = _context.getValue("FileName");
		int width = _context.getValue("ScaleWidth",0);
		int height = _context.getValue("ScaleHeight",0);
		String sFolderExt = _context.getValue("FolderExt");
		// Only a missing FolderExt falls back to ST; an empty string is passed on as it is.
		if(sFolderExt == null)
		{
			sFolderExt = "ST";
		}
		if (m_libConf.isCmdUsed()){
			ImageMagickCmd.ImageObj srcimg = new ImageMagickCmd.ImageObj();
			srcimg.setFilename(fn);
			FilesMan fileman = FilesMan.getFilesMan();
			// In the command branch a new file name is generated from the folder type and the
			// source extension, and the scaled image is written to that name.
			String filename = fileman.getNextFileName(sFolderExt,CMyFile.extractFileExt(srcimg.filename), CMyDateTime.now(), true);
			ImageMagickCmd.ImageObj dstimg = new ImageMagickCmd.ImageObj(filename,width,height);
			ImageMagickCmd.scale(srcimg, dstimg);
			return newImage(_context, dstimg); 
		}
		else
		{
			// This branch writes the result to the system temp location and reads its size back
			// through newImage.
			IMagicImage oMagicImage = new MagicImageImpl();
			oMagicImage.initMagicImage(fn);
			oMagicImage.scaleImage(width, height);
			String result = oMagicImage.writeImageToSystemTemp();
			return newImage(_context, result);
		}
		

	}
	/**
	 * Reads the size of a file and returns JSON with fn, width and height; only the bare name
	 * without directory is passed to initMagicImage and returned as fn.
	 */
	private Object newImage(MethodContext _context,String _fn) throws Throwable
	{
		_context.setReturnJSON(true);
		String fn = CMyFile.extractFileName(_fn);
		IMagicImage oMagicImage = new MagicImageImpl();
		oMagicImage.initMagicImage(fn);
		int nHeight = (int) oMagicImage.getHeight();
		int nWidth = (int) oMagicImage.getWidth();
		HashMap result = new HashMap(3);
		result.put("fn",fn);
		result.put("width",String.valueOf(nWidth));
		result.put("height",String.valueOf(nHeight));
		return JSONHelper.toSimpleJSON(result, 0);
	}
	
	/**
	 * 制定旋转图片
	 * 
	 * @param _context
	 *            MethodContext
	 * @return 返回JSON数据
	 * @throws Throwable
	 */
	public Object rotateImage(MethodContext _context) throws Throwable
	{
		// Rotates FileName by Degree; the command branch returns the values held in the source
		// object after the call, while the other branch writes a temp copy.
		String fn = _context.getValue("FileName");
		String rotateDegree = _context.getValue("Degree");
		if (m_libConf.isCmdUsed()){
			ImageMagickCmd.ImageObj srcimg = new ImageMagickCmd.ImageObj(fn);
			ImageMagickCmd.roateImg(srcimg,rotateDegree);
			return newImage(_context, srcimg); 
		}
		else
		{
			IMagicImage oMagicImage = new MagicImageImpl();
			oMagicImage.initMagicImage(fn);
			// Degree is parsed as a double here, so a missing or non-numeric value throws
			// NullPointerException or NumberFormatException; the command branch passes the string
			// on unparsed.
			oMagicImage.rotateImage(Double.parseDouble(rotateDegree));
			String result = oMagicImage.writeImageToSystemTemp();
			return newImage(_context, result);
		}
	}
	/**
	 * Builds the same JSON as the String overload, but from the values already held in the command
	 * wrapper's object, without opening the file again.
	 */
	private Object newImage(MethodContext _context,ImageMagickCmd.ImageObj img) throws Throwable
	{
		_context.setReturnJSON(true);
		HashMap result = new HashMap(3);
		result.put("fn",CMyFile.extractFileName(img.filename));
		result.put("width",String.valueOf(img.width));
		result.put("height",String.valueOf(img.height));
		return JSONHelper.toSimpleJSON(result, 0);
	}
	
	/**
	 * 制定加图片边框
	 * 
	 * @param _context
	 *            MethodContext
	 * @return 返回JSON数据
	 * @throws Throwable
	 */
	public Object addBorder(MethodContext _context) throws Throwable
	{
		// Adds a border of BorderColor with the given width and height, both defaulting to 0,
		// through whichever backend isCmdUsed selects.
		String fn = _context.getValue("FileName");
		int borderWidth = _context.getValue("BorderWidth",0);
		int borderHeight = _context.getValue("BorderHeight",0);
		String borderColor = _context.getValue("BorderColor");

		if (m_libConf.isCmdUsed()){
			ImageMagickCmd.ImageObj srcimg = new ImageMagickCmd.ImageObj(fn);
			ImageMagickCmd.borderImg(srcimg,borderColor,borderWidth,borderHeight);
			return newImage(_context, srcimg); 
		}
		else
		{
			IMagicImage oMagicImage = new MagicImageImpl();
			oMagicImage.initMagicImage(fn);
			oMagicImage.borderImage(borderColor, borderWidth, borderHeight);
			String result = oMagicImage.writeImageToSystemTemp();
			return newImage(_context, result);
		}
	}
	
	/**
	 * 制定图片凸起(或凹陷)效果
	 * 
	 * @param _context
	 *            MethodContext
	 * @return 返回JSON数据
	 * @throws Throwable
	 */
	public Object raiseImage(MethodContext _context) throws Throwable
	{
		// Applies a raised edge of RaiseWidth by RaiseHeight, or a sunken one when IsRaised is
		// false, which is the default.
		String fn = _context.getValue("FileName");
		int width = _context.getValue("RaiseWidth",0);
		int height = _context.getValue("RaiseHeight",0);
		boolean zRaised = _context.getValue("IsRaised",false);

		if (m_libConf.isCmdUsed()){
			ImageMagickCmd.ImageObj srcimg = new ImageMagickCmd.ImageObj(fn);
			ImageMagickCmd.raiseImg(srcimg,width,height,zRaised);
			return newImage(_context, srcimg); 
		}
		else
		{
			IMagicImage oMagicImage = new MagicImageImpl();
			oMagicImage.initMagicImage(fn);
			oMagicImage.raiseImage(width, height, zRaised);
			String result = oMagicImage.writeImageToSystemTemp();
			return newImage(_context, result);
		}
	}
	
	/**
	 * Saves an edited image into the photo record given by PhotoId through the library manager and
	 * returns the id it reports, as a string.
	 */
	public Object saveOriginImg(MethodContext _context) throws Throwable
	{
		String fn = _context.getValue("FileName");
		String srcf = _context.getValue("SrcFile");

		int nPhotoId = _context.getValue("PhotoId",0);

		// The keys here are WaterMarkFile, WaterMarkPos and ConvertType, spelled differently from
		// the Watermark.../BmpConverType keys read by save and saveImageInfo.
		String wmfile = _context.getValue("WaterMarkFile");
		// The mark flag follows only whether a file name was given. The isValidFile check below
		// decides the position: MARKPOS_RIGHT_BOTTOM when WaterMarkPos is empty, and null when the
		// file fails the check.
		boolean zAddWaterMark = !CMyString.isEmpty(wmfile);
		int[] pos = null;
		if (FilesMan.isValidFile(wmfile, "W0"))
		{
			String watermarkPos = _context.getValue("WaterMarkPos");
			zAddWaterMark = true;
			if (!CMyString.isEmpty(watermarkPos))
			{
				pos = CMyString.splitToInt(watermarkPos, ",");
			} else
			{
				pos = new int[] { ImageLibConstants.MARKPOS_RIGHT_BOTTOM };
			}
		}
		
		String bmp2type = _context.getValue("ConvertType");

		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setId(nPhotoId);
		imageInfo.setImageFileName(fn);
		imageInfo.setSrcFileName(srcf);
		imageInfo.setAddMark(zAddWaterMark);
		imageInfo.setMarkImageFile(wmfile);
		imageInfo.setMarkPos(pos);
		imageInfo.setConvertToImageType(bmp2type);		
		imageInfo = m_libManager.saveImageInfo(imageInfo);
		
		return String.valueOf(imageInfo.getId());
	}		
	/**
	 * 在图片库中选取图片
	 * 
	 * @param _context
	 *            MethodContext
	 * @return Appendixes
	 * @throws Throwable
	 */
	public Object getSysPics(MethodContext _context) throws Throwable
	{
		// Selects photo-library appendices through an EXISTS subquery on wcmdocument; its
		// placeholders are bound from the filter's search values in the order the clauses are
		// appended.
		WCMFilter filter = new WCMFilter("", "", "");
		StringBuffer buff = new StringBuffer(128);
		buff.append("EXISTS(");
			buff.append("SELECT docid FROM wcmdocument WHERE");
				// AppFlag 20 and a positive DocStatus are fixed conditions; the search, time and
				// host clauses follow, each ending in AND so the host clause closes the chain.
				buff.append(" wcmappendix.AppFlag=20 AND ");
				buff.append(" DocStatus>0 AND ");				
				buff.append(" docid=wcmappendix.appdocid AND ");
				String searchKey = _context.getValue("SearchKey");
				String searchValue = _context.getValue("SearchValue");
				//检索字段名直接拼入SQL，只接受由字母、数字、下划线和点组成的字段名
				if(!CMyString.isEmpty(searchKey) && !CMyString.isEmpty(searchValue)
						&& searchKey.matches("[\\w.,]+"))
				{
					// The key may list several comma-separated columns, uppercased, each OR-ed in:
					// SearchKey doctitle,docpeople with value sea gives (DOCTITLE LIKE ? OR
					// DOCPEOPLE LIKE ? ) with two bound values %sea%.
					String[] keys = searchKey.toUpperCase().split(",");
					String key = keys[0];
					buff.append("(");
					DBType db = DBManager.getDBManager().getDBType();
					// DOCHTMLCON goes through the database type's CLOB filter, which receives the
					// value directly, so no placeholder value is added for it.
					if("DOCHTMLCON".equals(key))
					{
						buff.append(db.sqlFilterForClob(key, searchValue));
					}
					else
					{
						buff.append(key);
						buff.append(" LIKE ? ");
						filter.addSearchValues("%"+searchValue+"%");
					}
					
					for(int i =1,len = keys.length;i < len; i++)
					{
						key = keys[i];
						buff.append(" OR ");
						if("DOCHTMLCON".equals(key))
						{
							buff.append(db.sqlFilterForClob(key, searchValue));
						}
						else
						{
							buff.append(key);
							buff.append(" LIKE ? ");
							filter.addSearchValues("%"+searchValue+"%");
						}
					}
					buff.append(")");
					buff.append(" AND ");
				}				
				// Start and end times are exclusive bounds on the creation time, parsed with
				// CMyDateTime.
				String dtStart = _context.getValue("StartTime");
				if(!CMyString.isEmpty(dtStart))
				{
					buff.append(" WCMDocument.CrTime>? AND ");
					CMyDateTime dt = new CMyDateTime();
					dt.setDateTimeWithString(dtStart);
					filter.addSearchValues(dt);	
				}
				String dtEnd = _context.getValue("EndTime");
				if(!CMyString.isEmpty(dtEnd))
				{
					buff.append(" WCMDocument.CrTime<? AND ");
					CMyDateTime dt = new CMyDateTime();
					dt.setDateTimeWithString(dtEnd);
					filter.addSearchValues(dt);
				}
				// A positive ChannelId restricts to that channel; otherwise SiteId, defaulting to
				// 0, restricts to any channel of that site.
				int nHostId = _context.getValue("ChannelId", 0);
				if(nHostId > 0)
				{
					buff.append(" wcmdocument.DocChannel=?");
					filter.addSearchValues(nHostId);
				}
				else
				{
					nHostId = _context.getValue("SiteId", 0);
					buff.append(" EXISTS(SELECT channelid FROM WCMChannel WHERE ");
						buff.append(" wcmdocument.DocChannel=ChannelId AND SiteId=?)");
					filter.addSearchValues(nHostId);
				}						
			buff.append(")");
		filter.setWhere(buff.toString());
		// Only the id, document id, file and description columns of each appendix are loaded.
		filter.setSelect("AppendixId,AppDocId,AppFile,AppDesc");
		Appendixes appendixs = new Appendixes(null);
		appendixs.open(filter);
		
		Appendix appendix = null;
		FilesMan fileman = FilesMan.getFilesMan();
		List supported = Arrays.asList(m_libConf.getSupportImageFileExt());
		String fn = null;
		String fext = null;
		// Appendices whose file is missing or whose extension is not configured are dropped;
		// walking backwards keeps the indexes not yet visited valid after each removal.
		for (int i = appendixs.size()-1; i >=0 ; i--)
		{
			appendix = (Appendix) appendixs.getAt(i);
			//去除文件不存在或者不支持的图片
			if(appendix != null)
			{
				fn = appendix.getFile();
				// The extension is lowercased before the lookup, so the configured extensions must
				// be lowercase to match.
				fext = appendix.getFileExt().toLowerCase();
				if(!fileman.fileExists(fn)||!supported.contains(fext))
				{
					appendixs.remove(appendix,false);
				}
			}
		}
		return appendixs;
	}	
		
	
	/**
	 * 导入图片<br>
	 * 上传图片或从图片库中导入
	 * @return 成功导入的图片Id组合起来的序列, ','分割
	 */
	public Object importSysPics(MethodContext _context) throws Throwable
	{
		// Copies existing library images into the main category as new photo documents, with the
		// same host checks, watermark and extra-category handling as saveImageInfo, but in forward
		// order.
		int nMainKindId = _context.getValue("MainKindId", 0);
		Channel channel = Channel.findById(nMainKindId);
		assertHostValid(nMainKindId,channel,false);
		assertHasRight(channel);
		String picids = _context.getValue("PicIds");
		User loginUser = ContextHelper.getLoginUser();
		Appendixes pics = Appendixes.findByIds(loginUser,picids);
		String watermarkFile = _context.getValue("WatermarkFile");
		boolean zAddWatermark = false;
		int[] pos = null;
		if (FilesMan.isValidFile(watermarkFile, "W0"))
		{
			String watermarkPos = _context.getValue("WatermarkPos");
			if (!CMyString.isEmpty(watermarkPos))
			{
				zAddWatermark = true;
				pos = CMyString.splitToInt(watermarkPos, ",");
			}
		}
		String otherKindIds = _context.getValue("OtherKindIds");
		int[] kindIds = null;
		if (CMyString.isEmpty(otherKindIds))
			kindIds = new int[0];
		else
			kindIds = CMyString.splitToInt(otherKindIds, ",");
		String bmp2Type = _context.getValue("BmpConverType");
		Appendix pic = null;
		IImageLibMgr libmanager = (IImageLibMgr)DreamFactory.createObjectById("IImageLibMgr");
		StringBuffer result = new StringBuffer(64);
		ImageInfo imageInfo = null;
		Document appdoc = null;
		for(int i = 0,size = pics.size();i < size;i++)
		{
			pic = (Appendix)pics.getAt(i);
			// Only appendices with flag 20 whose owning document still exists are imported; that
			// document's title becomes the source name.
			if(pic != null && pic.getFlag() == 20)
			{
				appdoc = Document.findById(pic.getDocId());
				if(appdoc != null)
				{
					imageInfo = new ImageInfo();
					imageInfo.setImageKindId(nMainKindId);
					imageInfo.setOtherImageKinedId(kindIds);
					imageInfo.setImageFileName(pic.getFile());
					imageInfo.setSrcFileName(appdoc.getTitle());
					imageInfo.setAddMark(zAddWatermark);
					imageInfo.setMarkImageFile(watermarkFile);
					imageInfo.setMarkPos(pos);
					imageInfo.setConvertToImageType(bmp2Type);
					imageInfo = libmanager.saveImageInfo(imageInfo);
					result.append(",").append(imageInfo.getId());
				}
			}
		}
		// If no appendix passes the checks the buffer is empty, substring(1) throws
		// StringIndexOutOfBoundsException, and no workflow is started.
		String docids = result.substring(1);
		//启用流程！
		startFlowIfNeed(channel,docids,_context);	
		return docids;
	}
		
	/**
	 * <pre>
	 *读取图片库中的图片属性
	 * </pre>
	 * @param _context
	 * @return 图片属性 (JSON)
	 * @throws WCMException
	 */
	public Object loadSysPicProps(MethodContext _context) throws WCMException
	{
		// Returns the title, creation time and user, keywords and breadcrumb path of a library
		// photo as JSON; only the five listed columns are loaded, and null keywords become an
		// empty string.
		int nPhotoId = _context.getValue("PhotoId",0);
		String fields = "DocTitle,CrUser,CrTime,DocKeywords,DocChannel";
		Document photodoc = Document.findById(nPhotoId, fields);
		HashMap result = new HashMap(5);
		result.put("DocTitle",photodoc.getTitle());
		result.put("CrTime",photodoc.getCrTime());
		result.put("CrUser",photodoc.getCrUser());
		result.put("DocKeywords",CMyString.showNull(photodoc.getKeywords(), ""));
		result.put("DocPath", getChnlPath(photodoc.getChannel()));
		_context.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(result, 0);
	}	

	/**
	 * 裁剪图片
	 * 
	 * @param _context
	 *            MethodContext
	 * @return 新生成的图片信息
	 * @throws Throwable
	 */
	public Object cropImage(MethodContext _context) throws Throwable
	{
		// Crops a width by height rectangle at x,y, all four defaulting to 0; the file key is
		// Filename, not FileName as in the other edit methods.
		String sFileName = _context.getValue("Filename");

		int nX = _context.getValue("x", 0);
		int nY = _context.getValue("y", 0);
		int nWidth = _context.getValue("width", 0);
		int nHeight = _context.getValue("height", 0);
		
		// The command branch returns the values held in the source object after the crop; the
		// other branch writes the crop to a new file in the ST folder with the source extension
		// and reads its size back.
		if(m_libConf.isCmdUsed())
		{
			ImageMagickCmd.ImageObj srcimg = new ImageMagickCmd.ImageObj();
			srcimg.setFilename(sFileName);
			ImageMagickCmd.crop(srcimg, nX, nY, nWidth, nHeight);
			return newImage(_context, srcimg); 
		}
		else
		{
			FilesMan fileman = FilesMan.getFilesMan();
			String sNewAbsoluteFileName = fileman.getNextFileName("ST", CMyFile.extractFileExt(sFileName), CMyDateTime.now(),true);
			
			IMagicImage oMagicImage = new MagicImageImpl();
			oMagicImage.initMagicImage(sFileName);
			oMagicImage.cropImage(nX, nY, nWidth, nHeight, sNewAbsoluteFileName);
			return newImage(_context, sNewAbsoluteFileName); 
		}

	}
	/** 提取元数据信息*/
	public void saveExtif( MethodContext _context ) throws Throwable
	{	
		// Fills each photo's abstract from metadata in its source file; ObjectIds and SrcFiles are
		// comma lists paired by index.
		User loginUser = ContextHelper.getLoginUser();	
		String sFileName = _context.getValue("SrcFiles");
		String sObjids = _context.getValue("ObjectIds");
		String results = "";
		String sSrc = "";
		Document currDocument  = null;			
		int nIdLength = sObjids.split(",").length;
		int nSrcLength = sFileName.split(",").length;

		// Lists of unequal length end the call silently, with nothing saved.
		if( nIdLength != nSrcLength)
			return;
		if(nIdLength > 0)
		{
			for(int i = 0;i < nIdLength;i++)
			{
				// Each id must parse as an int and name an existing document, or the call throws;
				// documents handled before that point stay saved.
				currDocument = Document.findById(Integer.parseInt(sObjids.split(",")[i]));
				if(currDocument == null)
				{
					throw new WCMException(200006
							,I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label16", "没有找到图片[Id=")+sObjids.split(",")[i]+"]!");
				}
				// The full path is the mapFilePath directory with mode 0 followed by the file
				// name.
				sSrc = FilesMan.getFilesMan().mapFilePath(sFileName.split(",")[i], 0);
				results = ImagesMetaDatas.getWCMExif( sSrc+ sFileName.split(",")[i]);
				// EXIF text of at least 10 characters after trimming becomes the abstract and IPTC
				// is skipped; otherwise IPTC text is tried with the same threshold, and if neither
				// qualifies the document is left unchanged.
				if( results.trim().length()>=10)
				{
					currDocument.setAbstract( results);
					currDocument.save(loginUser);
					continue;
				}
				results = ImagesMetaDatas.getWCMIptc( sSrc + sFileName.split(",")[i]);
				if( results.trim().length()>=10)
				{
					currDocument.setAbstract( results);
					currDocument.save(loginUser);
				}
			}
		}
	}
}
