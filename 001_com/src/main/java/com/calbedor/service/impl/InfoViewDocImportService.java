/*
 * Imports submitted form data as content documents. A signed ZIP byte array, or a ZIP already on
 * disk, is unpacked and its ivx data file parsed as XML. Inline file and image references in that
 * XML become appendix records, and a document is then created or updated and saved through the
 * DocumentMgr. A second path takes a ready dom4j Document plus a map of optional values and saves
 * it without any appendix handling. Both paths run as the system user, give new documents a status
 * from a cached configuration lookup, attach a random serial and an optional public password,
 * start the workflow for new documents, and answer with a small hand-built XML string. The check
 * methods can first confirm that a channel exists and that its first employed form matches the
 * given id.
 */
package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMProcessServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.infoview.InfoViewDataHelper;
import com.calbedor.components.infoview.InfoViewMgr;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewData;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.resource.Statuses;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.XmlDocWithDom4j;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.service.IInfoViewService;
import com.calbedor.service.ISecurityService;
import com.calbedor.service.ServiceHelper;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Its only state is the lazily created DocumentMgr and the select-field list, so one instance can
 * serve many imports as long as the select fields suit each call.
 */
public class InfoViewDocImportService{
    
	private static Logger logger = Logger.getLogger(InfoViewDocImportService.class);

    /**
     * Comma-separated field names whose values importData appends to its result XML; null or empty
     * adds nothing. It is held per instance, so it applies to every later ZIP import made through
     * this object.
     */
    private String m_sSelectFields = null;
    
	public InfoViewDocImportService()
	{
	}

	/**
	 * 获取DocumentMgr对象实例
	 * @return DocumentMgr对象实例
	 */
	DocumentMgr m_oDocumentMgr = null;
    /**
     * Creates the DocumentMgr through the factory on the first call and reuses it afterwards; both
     * import paths save documents through it.
     */
    public DocumentMgr getDocumentMgr()
    {
    	if ( m_oDocumentMgr == null )
    		m_oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
        return m_oDocumentMgr;
    }
	
	/**
	 * 检查系统信息
	 * @param _sChannelId 频道id
	 * @param _sInfoViewId 表单id
	 * @throws WCMException 
	 */
	public void checkSysInfos(String _sChannelId, String _sInfoViewId) throws Exception 
	{
		// Sets the system user as the current context before any lookup, so the finds below run
		// under that user.
		ContextHelper.initContext(User.getSystem());
		int nChannelId = 0, nInfoViewId = 0;
		// Both ids must parse as integers; a failure is rethrown as a WCMException whose message
		// carries the raw values.
		try
		{
			nChannelId = Integer.parseInt(_sChannelId);
			nInfoViewId = Integer.parseInt(_sInfoViewId);
		}
		catch (NumberFormatException e)
		{
			String msg = I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label1", "\u65e0\u6548\u7684\u53c2\u6570[ChannelId=") + _sChannelId + ",InfoViewId=" + _sInfoViewId
					+ "]!";
			throw new WCMException(10, msg, e);
		}

		Channel channel = Channel.findById(nChannelId);
		// A channel that exists but is marked deleted is rejected the same way as a missing one.
		if (channel == null || channel.isDeleted())
			throw new WCMException(200006,
					I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label2", "\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u9891\u9053/\u9891\u9053\u5df2\u88ab\u5220\u9664!"));

		//检查表单	
		InfoView infoView = InfoView.findById(nInfoViewId);
		if (infoView == null)
			throw new WCMException(200006,
					I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label3", "\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u8868\u5355/\u8868\u5355\u5df2\u88ab\u5220\u9664!"));

		IInfoViewService oInfoViewService = ServiceHelper.createInfoViewService();
		List employedList = oInfoViewService.getEmployedInfoViews(channel);
		// getEmployedInfoViews may yield null or an empty list; both mean the channel has no form
		// and are rejected.
		if (employedList == null || employedList.size() == 0)
			throw new WCMException(1100,
					I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label4", "\u6307\u5b9a\u7684\u9891\u9053\u6ca1\u6709\u6307\u5b9a\u6709\u6548\u7684\u8868\u5355!"));
		
		// Only the first employed form is compared: with employed forms [7, 9] and nInfoViewId 9,
		// the check still fails.
		InfoView employed = (InfoView)employedList.get(0);
		if (employed == null || employed.getId() != nInfoViewId)
			throw new WCMException(1100, 
					I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label5", "\u6307\u5b9a\u7684\u9891\u9053\u4e0e\u8868\u5355\u4e0d\u5339\u914d!"));
	}    
    
    
    /**
	 * 作用同checkSysInfos，按站点和频道名称查找频道并检查其表单
	 * @param siteId 站点id
	 * @param channelName 频道名称
	 * @param infoViewId 表单id
	 * @return 所找到的频道的id
	 * @throws Exception 
	 */
	public String  retriveChannelInfo(String siteId,String channelName, String infoViewId) throws Exception 
	{
		// Makes the same checks as checkSysInfos, except that the channel is found by site id and
		// channel name rather than by id.
		ContextHelper.initContext(User.getSystem());
		int nSiteId=0, nInfoViewId = 0;
		try
		{ 
			nSiteId=Integer.parseInt(siteId);
			nInfoViewId = Integer.parseInt(infoViewId);
		}
		catch (NumberFormatException e)
		{
			String msg = I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label6", "\u65e0\u6548\u7684\u53c2\u6570[SiteId=") + siteId + ",InfoViewId=" + infoViewId
					+ "]!";
			throw new WCMException(10, msg, e);
		}

		Channel channel = Channel.findByName(nSiteId,channelName);
		if (channel == null || channel.isDeleted())
			throw new WCMException(200006,
					I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label2", "\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u9891\u9053/\u9891\u9053\u5df2\u88ab\u5220\u9664!"));

		//检查表单	
		InfoView infoView = InfoView.findById(nInfoViewId);
		if (infoView == null)
			throw new WCMException(200006,
					I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label3", "\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u8868\u5355/\u8868\u5355\u5df2\u88ab\u5220\u9664!"));

		IInfoViewService oInfoViewService = ServiceHelper.createInfoViewService();
		List employedList = oInfoViewService.getEmployedInfoViews(channel);
		if (employedList == null || employedList.size() == 0)
			throw new WCMException(1100,
					I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label4", "\u6307\u5b9a\u7684\u9891\u9053\u6ca1\u6709\u6307\u5b9a\u6709\u6548\u7684\u8868\u5355!"));
		
		InfoView employed = (InfoView)employedList.get(0);
		if (employed == null || employed.getId() != nInfoViewId)
			throw new WCMException(1100, 
					I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label5", "\u6307\u5b9a\u7684\u9891\u9053\u4e0e\u8868\u5355\u4e0d\u5339\u914d!"));

		// The caller receives the resolved channel id as a string, e.g. "42", which can be passed
		// as the channel argument of an import.
		return String.valueOf(channel.getId());
	}    
	
	/**
	 * 提交数据
	 * @param _importData 压缩数据本身
	 * @param _signData 压缩文件的数字签名
	 * @param _sChannelId 频道id
	 * @param _sInfoViewId 表单id
	 * @return 导入结果XML
	 * @throws Exception 
	 */
	public String importInfoViewData(byte[] _importData, byte[] _signData,
			String _sChannelId, String _sInfoViewId) throws Exception {
		// Passing "0" as the document id makes importData create a new document; the post user and
		// attribute string stay unset.
		return this.importInfoViewData(_importData, _signData, _sChannelId, _sInfoViewId, "0", null, null);
	}
	
	/**
	 * 提交数据
	 * @param _importData 压缩数据本身
	 * @param _signData 压缩文件的数字签名
	 * @param _sChannelId 频道id
	 * @param _sInfoViewId 表单id
	 * @param _nDocumentId 标识是创建文档还是修改文档
	 * @param _sPostUser 文档的发布用户
	 * @param _sAttributeStr 文档的属性字串
	 * @return 导入结果XML
	 * @throws Exception 
	 */
	public String importInfoViewData(byte[] _importData, byte[] _signData,
			String _sChannelId, String _sInfoViewId, String _nDocumentId, String _sPostUser, String _sAttributeStr) throws Exception 
	{
		ISecurityService service = (ISecurityService)DreamFactory.createObjectById("ISecurityService");
		boolean zVerify = false;
		try
		{
			// The signature over the raw ZIP bytes is checked with the key named InfogateKey; any
			// exception from the check ends the call with a WCMException.
			zVerify = service.verify("InfogateKey", _importData, _signData);
		}
		catch (Exception e)
		{
			throw new WCMException(1100, 
					I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label7", "\u9a8c\u8bc1\u6570\u636e\u6709\u6548\u6027\u5931\u8d25!"), e);
		}

		// A signature that does not match stops the import before anything is written to disk.
		if (!zVerify)
			throw new WCMException(1100, 
					I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label8", "\u65e0\u6548\u6570\u636e,\u7b7e\u540d\u6709\u8bef!"));

		// The bytes go to a new file in the U0 area; importData deletes that ZIP after unpacking
		// it.
		String file = this.writeFile(_importData, "zip");
		int nChannelId = Integer.parseInt(_sChannelId);
		int nInfoViewId = Integer.parseInt(_sInfoViewId);
		int nDocumentId = 0;
		// A null or empty document id means 0, i.e. a new document; any other text must be an
		// integer.
		if (!CMyString.isEmpty(_nDocumentId))
			nDocumentId = Integer.parseInt(_nDocumentId);
		return this.importData(file, nChannelId, nInfoViewId, nDocumentId, _sPostUser, _sAttributeStr);
	}
	
	/**
	 * 提交数据用于自命名ZIP包
	 * @param _sZipFile 压缩文件
	 * @param _nChannelId 频道id
	 * @param _nInfoViewId 表单id
	 * @param _nDocumentId 标识是创建文档还是修改文档
	 * @param _sPostUser 文档的发布用户
	 * @param _sAttributeStr 文档的属性字串
	 * @return
	 * @throws WCMException
	 */
    public String importDataForCustomZip(String _sZipFile,String _nChannelId,String _nInfoViewId,String _nDocumentId, String _sPostUser, String _sAttributeStr) throws WCMException{
        int channelId = Integer.parseInt(_nChannelId);
        int infoviewId = Integer.parseInt(_nInfoViewId);
        // Unlike importInfoViewData, this path needs the document id as a numeric string; an empty
        // value makes Integer.parseInt throw.
        int documentId = Integer.parseInt(_nDocumentId);
        return this.importData(_sZipFile,channelId,infoviewId,documentId, _sPostUser, _sAttributeStr);
    }
    
    /**
	 * 提交数据用于自命名XML
	 * @param xmlDoc 数据对象
	 * @param _sChannelId 频道id
	 * @param _sInfoViewId 表单id
	 * @param _sPostUser 文档的发布用户
	 * @param _hMap 存储需要设置的属性值 
	 * @return
	 * @throws Exception
	 */
    public String importInfoViewDataForCustom(Document xmlDoc,
			String _sChannelId, String _sInfoViewId, String _sPostUser, Map _hMap) throws Exception 
	{
		// Channel and form ids must be integer strings; the map is handed on unchanged.
		int nChannelId = Integer.parseInt(_sChannelId);
		int nInfoViewId = Integer.parseInt(_sInfoViewId);
		return this.importDataForCustom(xmlDoc, nChannelId, nInfoViewId, _sPostUser, _hMap);
	}
	
	/**
	 * 写字节码到文件
	 * @param _pFileContent
	 * @param _sFileExt
	 * @return
	 * @throws Exception
	 */
	private String writeFile(byte[] _pFileContent, String _sFileExt) throws Exception {
		// Asks FilesMan for the next file name under U0 with the given extension, writes the whole
		// array and returns that name. Write errors propagate, while an error on closing the
		// stream is ignored.
		OutputStream fos = null;
		try {
			String sFileName = FilesMan.getFilesMan().getNextFilePathName(
					"U0", _sFileExt);
			fos =new FileService(sFileName).getOutputStream(); 
			fos.write(_pFileContent);
			return sFileName;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 根据上传的发布数据填充表单
	 * @param _sZipFile 压缩数据文件
	 * @param _nChannelId 频道id
	 * @param _nInfoViewId 表单id
	 * @param _nDocumentId 文档号，如果为０则表示新建文档
	 * @param _sPostUser 发文用户
	 * @param _sAttributeStr 属性字串
	 * @return
	 * @throws WCMException
	 */
	private String importData(String _sZipFile, int _nChannelId,
			int _nInfoViewId, int _nDocumentId, String _sPostUser, String _sAttributeStr) throws WCMException 
	{
		// 登录管理员用户
		ContextHelper.initContext(User.getSystem());

		//解压数据
		//以当前时间作为解压目录（保证每次都能产生不同的临时目录）
		String unzipPath = CMyFile.extractFilePath(_sZipFile) + "unzipiv"
				+ System.currentTimeMillis() + File.separator; 

		// The unpack directory sits beside the ZIP and is named unzipiv plus the current
		// millisecond count, e.g. unzipiv1234567890123. The ivx filter decides which unpacked
		// files getDataFile can pick from.
		CMyUnZipFile unzipFile = new CMyUnZipFile(_sZipFile, unzipPath);
		//過濾出以ivx作爲後綴的文件
		unzipFile.addFileExtFilters("ivx"); 
		try
		{
			unzipFile.doUnZipAnd();
		}
		catch (CMyException e)
		{
			throw new WCMException(50, "Failed to unzip the file!", e);
		}
		finally
		{
			// The ZIP is deleted whether unpacking succeeds or fails, so a retry needs the data
			// submitted again.
			CMyFile.deleteFile(_sZipFile);
		}

		// From here on, the finally block removes the unpack directory, including when parsing or
		// saving throws.
		try
		{
			// Chooses the form data file among the unpacked ivx files and throws when none is
			// suitable.
			String dataFile = getDataFile(unzipFile);
			Document xmlDoc = null;
			try
			{
				xmlDoc = XmlDocWithDom4j.parse(dataFile);
				// The encoding is set on the parsed document so that asXML, used below as the
				// document content, declares utf-8.
				xmlDoc.setXMLEncoding("utf-8");
			}
			catch (Exception e)
			{
				throw new WCMException(150, "Failed to parse xml file", e);
			}

			//处理正文当中的附件信息
			// 读取ZIP文件中的所有文件索引
			Hashtable mapFiles = unzipFile.getAllFileNameIndex();
			// Appendices are collected before the document exists and get their document id only
			// after the save below.
			List appendixes = new ArrayList();
			// Each selected node is a marker attribute whose parent element holds the name of a
			// ZIP entry. Inline files are flagged 10 and inline images 20. processAppendix
			// rewrites those elements, so this must run before the XML is turned into document
			// content.
			List fileapdNodes = xmlDoc.selectNodes("//@trs_is_inline_file");
			List fileapds = processAppendix(mapFiles, fileapdNodes, 10);
			// processAppendix returns null when no marker is found, hence the check before addAll.
			if ( fileapds != null )
				appendixes.addAll(fileapds);

			List picapdNodes = xmlDoc.selectNodes("//@trs_is_inline_image");
			List picapds = processAppendix(mapFiles, picapdNodes, 20);
			if ( picapds != null )
				appendixes.addAll(picapds);
			
			List linkapdNodes = xmlDoc.selectNodes("//@trs_is_linked_image");
			List linkapds = processLink(linkapdNodes);
			if ( linkapds != null )
				appendixes.addAll(linkapds);
			
			IInfoViewService service = ServiceHelper.createInfoViewService();
			InfoView infoView = InfoView.findById(_nInfoViewId);
			com.calbedor.components.wcm.content.persistent.Document document = null;
			// An id of 0 builds a new document of type 10 in the given channel, with the form id
			// as its flag and the configured import status. Any other id loads an existing
			// document, and its channel, status, post user and attributes are left as they were.
			if (_nDocumentId == 0)
			{
				document = new com.calbedor.components.wcm.content.persistent.Document();
				document.setType(10);
				document.setChannel(_nChannelId);
				document.setFlag(_nInfoViewId);
				document.setStatus(getImportDocStatus());
				if (!CMyString.isEmpty(_sPostUser))
					document.setProperty("PostUser", _sPostUser);
				if (!CMyString.isEmpty(_sAttributeStr))
					document.setAttribute(_sAttributeStr);
			}
			else
			{
				document = com.calbedor.components.wcm.content.persistent.Document.findById(_nDocumentId);
			}

			// The form service derives the title from the form definition, the data XML and the
			// post user; the content is the whole XML after the appendix rewriting.
			String title = service.getDocumentTitle(infoView, xmlDoc, _sPostUser);
			document.setTitle(title);
			document.setContent(xmlDoc.asXML());

			InfoViewMgr manager = (InfoViewMgr)DreamFactory.createObjectById("InfoViewMgr");
			// A fresh random serial is stored both as the RandomSerial attribute and through
			// setRandomSerial, and it is echoed in the result.
			String randomSerial = manager.getRandomSerial();
			document.setAttribute("RandomSerial", randomSerial);
			document.setRandomSerial(randomSerial);
			// getPublicPassword is used only when it returns exactly two entries: the first
			// becomes a property name and the second its value, which is also returned as
			// publicpassword.
			String[] pwd = manager.getPublicPassword();
			if (pwd.length == 2)
				document.setProperty(pwd[0], pwd[1]);

			// The system user is set again as the context right before saving, and the workflow
			// start below takes that context user as the acting user.
			ContextHelper.initContext(User.getSystem());
			getDocumentMgr().save(document); 
			// Only new documents are started in the workflow; an updated document is saved without
			// a flow start.
			if (_nDocumentId == 0)
			{
				// 开始流转
				WCMProcessServiceHelper.startDocumentInFlow(ContextHelper.getLoginUser(), document, true);
			}

			Appendix appendix = null;
			// Appendices are inserted after the save so that document.getId() and getVersion() are
			// set. APPSERN numbers them in collection order, files before images: two files and
			// one image get 0, 1 and 2.
			for (int i = 0; i < appendixes.size(); i++)
			{
				appendix = (Appendix)appendixes.get(i);
				appendix.setDocId(document.getId());
				appendix.setProperty("APPSERN", i);
				appendix.setUsedByVersion(document.getVersion(), true);
				appendix.insert();
			}

			//返回表单id和randomserial 
			StringBuffer result = new StringBuffer(64);
			result.append("<infoviewresult>");
			result.append("<randomserial>");
			result.append(document.getRandomSerial());
			result.append("</randomserial>");
			result.append("<infoviewid>");
			result.append(_nInfoViewId);
			result.append("</infoviewid>");
			// The form data row is looked up by form id and document id to return its id field;
			// getPropertyAsInt falls back to 0 when that field has no integer value.
			InfoViewData viewData = InfoViewData.findById2(_nInfoViewId, document.getId());
			int nInfoviewDataId = viewData.getPropertyAsInt(viewData.getIdFieldName(), 0);
			result.append("<infoviewdataid>");
			result.append(nInfoviewDataId);
			result.append("</infoviewdataid>");
			//增加页面设定的返回：设置SelectFields属性值
			String sSelectFields = this.getSelectFields();
			if (!CMyString.isEmpty(sSelectFields))
			{
				// Each name becomes an element wrapping that field's value from the saved
				// document, e.g. "TITLE,AUTHOR" adds <TITLE>…</TITLE><AUTHOR>…</AUTHOR>.
				String[] sFieldsArr = sSelectFields.split(",");
				for (int i = 0; i < sFieldsArr.length; i++)
				{
					result.append("<" + sFieldsArr[i] + ">");
					result.append(InfoViewDataHelper.getFieldValue(document, sFieldsArr[i]));
					result.append("</" + sFieldsArr[i] + ">");
				}
			}

			if (pwd.length == 2)
			{
				result.append("<publicpassword>");
				result.append(pwd[1]);
				result.append("</publicpassword>");
			}
			
			result.append("</infoviewresult>");
			return result.toString();
		}
		finally
		{
			//删除文件
			try
			{
				// A failed cleanup is caught here, so it can neither replace the import result nor
				// hide an exception thrown earlier.
				CMyFile.deleteDir(unzipPath);
			}
			catch (Exception ex)
			{
				if (logger.isDebugEnabled())
					logger.warn(I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label9", "\u65e0\u6cd5\u5220\u9664\u8868\u5355\u63d0\u4ea4\u8fc7\u7a0b\u4e2d\u7684\u89e3\u538b\u7684\u4e34\u65f6\u6587\u4ef6\u76ee\u5f55[")
							+ unzipPath + I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label10", "]\uff0c\u60a8\u53ef\u4ee5\u624b\u52a8\u5c06\u5176\u5220\u9664\uff01"));
			}
		}
	}

	/**
	 * 自定义格式XML数据发布
	 * @param xmlDoc
	 * @param _nChannelId
	 * @param _nInfoViewId
	 * @param _sPostUser
	 * @param _hMap
	 * @return
	 * @throws WCMException
	 */
	private String importDataForCustom(Document xmlDoc, int _nChannelId,
			int _nInfoViewId, String _sPostUser, Map _hMap) throws WCMException {
		
		// 登录管理员用户
		ContextHelper.initContext(User.getSystem());
		// The caller's document is changed in place, since its XML declaration is set to utf-8
		// before it is stored.
		xmlDoc.setXMLEncoding("utf-8");
		
		IInfoViewService service = ServiceHelper.createInfoViewService();
		InfoView infoView = InfoView.findById(_nInfoViewId);
		com.calbedor.components.wcm.content.persistent.Document newDoc = null;
		
		// If DOCUMENTID is present, it must be an Integer because it is cast directly; a positive
		// value selects update mode.
		Integer sDocumentId = (Integer)_hMap.get("DOCUMENTID");
		// Update mode changes only the title and content of the existing document. It returns the
		// id as plain text, e.g. "123", instead of the result XML, and starts no workflow. A
		// missing document raises a WCMException.
		if(sDocumentId != null && sDocumentId>0){
			int nDocId = sDocumentId;
			newDoc = com.calbedor.components.wcm.content.persistent.Document.findById(nDocId);
			if(null != newDoc){
				String title = service.getDocumentTitle(infoView, xmlDoc);
				newDoc.setTitle(title);
				newDoc.setContent(xmlDoc.asXML());
				getDocumentMgr().save(newDoc);
				return nDocId+"";
			}else{
				throw new WCMException("\u65e0\u6cd5\u627e\u5230ID\u4e3a\u3010"+nDocId+"\u3011\u7684\u6587\u6863\uff0c\u4fee\u6539\u6587\u6863\u5931\u8d25\uff01");
			}		
		}else{
		// 不需要处理正文当中的图片字段(忽略处理附件)
		
		newDoc = new com.calbedor.components.wcm.content.persistent.Document();
		newDoc.setType(10);
		newDoc.setChannel(_nChannelId);
		newDoc.setFlag(_nInfoViewId);
		newDoc.setStatus(getImportDocStatus());
		
		if (!CMyString.isEmpty(_sPostUser))
			newDoc.setProperty("PostUser", _sPostUser);
		// CRUSER, CRTIME and DOCRELTIME are optional String entries; each is applied only when
		// non-empty, and the two times are set from their text form.
		if (!CMyString.isEmpty((String)_hMap.get("CRUSER")))
			newDoc.setCrUser((String)_hMap.get("CRUSER"));
		if (!CMyString.isEmpty((String)_hMap.get("CRTIME")))
			newDoc.setPropertyWithString("CrTime",(String)_hMap.get("CRTIME"));
		if (!CMyString.isEmpty((String)_hMap.get("DOCRELTIME")))
			newDoc.setPropertyWithString("docreltime",(String)_hMap.get("DOCRELTIME"));
		
		// This title overload takes no post user, unlike the one used for ZIP imports.
		String title = service.getDocumentTitle(infoView, xmlDoc);
		newDoc.setTitle(title);
		newDoc.setContent(xmlDoc.asXML());

		String randomSerial = "";
		InfoViewMgr manager = (InfoViewMgr)DreamFactory.createObjectById("InfoViewMgr");
		// A non-empty RANDOMSERIAL from the map is reused; otherwise a new serial is generated.
		if (!CMyString.isEmpty((String)_hMap.get("RANDOMSERIAL")))
			randomSerial = (String)_hMap.get("RANDOMSERIAL");
		else
			randomSerial = manager.getRandomSerial();
		newDoc.setAttribute("RandomSerial", randomSerial);
		newDoc.setRandomSerial(randomSerial);
		String[] pwd = manager.getPublicPassword();
		if (pwd.length == 2)
			newDoc.setProperty(pwd[0], pwd[1]);

		// Every document created on this path is saved and then started in the workflow, acting as
		// the context user, which is the system user set above.
		getDocumentMgr().save(newDoc); 
		
		// 开始流转
		WCMProcessServiceHelper.startDocumentInFlow(ContextHelper.getLoginUser(), newDoc, true);
		
		//返回表单id和randomserial 
		StringBuffer result = new StringBuffer(64);
		// This result carries no infoviewid, infoviewdataid or selected fields, only the serial
		// and, when present, the public password.
		result.append("<infoviewresult>");
		result.append("<randomserial>");
		result.append(newDoc.getRandomSerial());
		result.append("</randomserial>");

		if (pwd.length == 2)
		{
			result.append("<publicpassword>");
			result.append(pwd[1]);
			result.append("</publicpassword>");
		}
		
		result.append("</infoviewresult>");
		return result.toString();		
		}
	}
	
	/**
	 * Cached status id for imported documents, shared by all instances; -1 means it has not been
	 * looked up yet.
	 */
	private static int m_nNewDocStatus = -1;
	private static int getImportDocStatus() throws WCMException {
		// The lookup runs while the cache is zero or negative. When INFOGATE_IMPORT_DOCSTATUS is
		// unset, or names no status, the status is 1; otherwise it is the id of the first status
		// whose SDISP equals the configured name.
		if (m_nNewDocStatus <= 0)
		{
			int nNewDocStatus = 1;
			ConfigServer oConfigServer = ConfigServer.getServer();
			String sStatusName = oConfigServer.getSysConfigValue("INFOGATE_IMPORT_DOCSTATUS", "");
			if (!CMyString.isEmpty(sStatusName))
			{
				Statuses oStatuses = Statuses.createNewInstance(null);
				// The filter has a single bound parameter, filled with the configured status name
				// at index 0.
				WCMFilter filter = new WCMFilter("", "SDISP=?", ""); 
				filter.addSearchValues(0, sStatusName);
				oStatuses.open(filter);
				if ( oStatuses != null && oStatuses.size() > 0 )
				{
					nNewDocStatus = oStatuses.getIdAt(0);
				}
			}
			
			m_nNewDocStatus = nNewDocStatus;
		}
		
		return m_nNewDocStatus;
	}
//---以下是附件处理部分
	/**
	 * 获得数据文件
	 * @param unzipFile
	 * @return
	 * @throws WCMException
	 */
	private String getDataFile(CMyUnZipFile unzipFile) throws WCMException {
		// With exactly one filtered file, that file is used whatever its name. With several, the
		// first whose name starts with TRSInfoViewData is used, e.g. [a.ivx, TRSInfoViewData1.ivx]
		// gives the second. If none matches, the exception below is thrown.
		List xmlFiles = unzipFile.getFilteredFiles();
		if (xmlFiles == null || xmlFiles.size() == 0)
		{
			throw new WCMException(1100, 
					I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label11", "\u6ca1\u6709\u6709\u6548\u7684\u8868\u5355\u6570\u636e!"));
		}
		String dataFile = null;
		if (xmlFiles.size() != 1)
		{
			String temp = null;
			for (int i = 0; i < xmlFiles.size(); i++)
			{
				temp = CMyFile.extractFileName((String)xmlFiles.get(i));
				if (temp.startsWith("TRSInfoViewData"))
				{
					dataFile = (String)xmlFiles.get(i);
					break;
				}
			}
		}
		else
		{
			dataFile = (String)xmlFiles.get(0);
		}

		if (CMyString.isEmpty(dataFile))
		{
			throw new WCMException(1100, 
					I18NMessage.get(InfoViewDocImportService.class, "InfoViewDocImportService.label11", "\u6ca1\u6709\u6709\u6548\u7684\u8868\u5355\u6570\u636e!"));
		}
		return dataFile;
	}
	
	/**
	 * 处理附件信息: 非图片附件 和 图片附件
	 * 
	 * @param mapFiles
	 *            文件名-tmp文件名
	 * @param fileapds
	 *            节点中的附件定义
	 * @param _nFlag
	 *            -- 类型标记
	 * @return
	 * @throws WCMException 
	 */
	private List processAppendix(Hashtable mapFiles, List fileapds, int _nFlag) throws WCMException {
		// A null or empty node list returns null rather than an empty list, which the caller
		// checks for.
		if (fileapds == null || fileapds.size() == 0)
		{
			return null;
		}

		Node tempNode = null;
		Element parentNode = null;
		String fn = null;
		String fnNew = null;

		FilesMan fileMan = FilesMan.getFilesMan();
		String pathFlag = null;
		// Flag 10 copies files into the P0 area; every other flag, here 20, goes to W0.
		if (_nFlag == 10)
		{
			pathFlag = "P0";
		}
		else
		{
			pathFlag = "W0";
		}
		List appendixes = new ArrayList(fileapds.size());
		Appendix appendix = null;
		String sFileDesc = null;
		String sRelatedColumn = null;
		for (int i = 0; i < fileapds.size(); i++)
		{
			tempNode = (Node)fileapds.get(i);
			parentNode = tempNode.getParent();

			// The trimmed text of the marker's parent element is the file name inside the ZIP;
			// empty text skips the node.
			fn = parentNode.getTextTrim();

			if (CMyString.isEmpty(fn))
				continue;

			sFileDesc = parentNode.attributeValue("FileName");

			// The upper-cased name is looked up in the ZIP file index to get the unpacked file's
			// path; a name with no entry is skipped and its element left unchanged.
			String sFileName = (String)mapFiles.get(fn.toUpperCase());

			// ZIP包中没有该文件则忽略
			if (CMyString.isEmpty(sFileName))
				continue;
			// 复制文件
			fnNew = fileMan.copyFile(sFileName, pathFlag, false);

			// The element name records which form field the appendix belongs to. The element text
			// is then replaced by the stored name returned by copyFile, and the marker attribute
			// is removed so the saved XML no longer carries it.
			sRelatedColumn = parentNode.getName();
			// 替换节点信息
			parentNode.setText(fnNew);
			tempNode.detach();

			// 创建一个文档附件对象
			appendix = new Appendix();
			// The FileName attribute serves as the alt text and description, falling back to the
			// original file name when it is absent.
			appendix.setAlt(CMyString.showNull(sFileDesc, fn));
			appendix.setDesc(CMyString.showNull(sFileDesc, fn));
			appendix.setSrcFile(fn);
			appendix.setFile(fnNew);
			appendix.setFileExt(CMyFile.extractFileExt(fn));
			appendix.setFlag(_nFlag);
			appendix.setCrUser("system");
			appendix.setRelatedColumn(sRelatedColumn);
			appendixes.add(appendix);
		}
		return appendixes;
	}

	/**
	 * 处理链接属性，链接附件暂不处理
	 * 
	 * @param linkapds
	 * @return 始终为null
	 * @throws WCMException 
	 */
	private List processLink(List linkapds) throws WCMException {
		return null;
	}

	/**
	 * 设置导入结果中需附带返回的字段（逗号分隔）
	 * @param temp
	 */
	public void setSelectFields(String temp){
		// Affects only the importData results of later calls on this instance; null or an empty
		// string adds no fields.
		m_sSelectFields = temp;
	}
	/**
	 * 获取导入结果中需附带返回的字段（逗号分隔）
	 * @return
	 */
	private String getSelectFields(){
		return m_sSelectFields;
	}
	
	

}
