/*
 * Imports submitted form data as content documents. Callers can first validate a channel and form
 * pair with checkSysInfos, or with retriveChannelInfo when the channel is known only by name. An
 * importInfoViewData overload then verifies the signed zip bytes, writes them to a file and
 * unpacks them. importData parses the form XML and turns inline file and image references into
 * Appendix records. It then saves a new or existing Document, starting new ones in workflow.
 * importDataForCustom takes already parsed XML plus a field map instead of a zip. The status for
 * new documents is cached in a static field shared by every instance.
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
import com.calbedor.service.IInfoViewService;
import com.calbedor.service.ISecurityService;
import com.calbedor.service.ServiceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 文档导入类
 */
public class InfoViewDocImportService {
	/**
	 * Used only when the temporary unzip directory cannot be removed.
	 */
	private static Logger logger = Logger.getLogger(InfoViewDocImportService.class);
	/**
	 * Comma-separated field names echoed into importData's result XML; null or empty means no
	 * extra elements are written.
	 */
	private String m_sSelectFields = null;
	
	/**
	 * Created lazily by getDocumentMgr on first use, and reused after that by both import paths
	 * for saving documents.
	 */
	DocumentMgr m_oDocumentMgr = null;
	
	public DocumentMgr getDocumentMgr(){
        if(m_oDocumentMgr == null)
        {
        
        	m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
        }
        return m_oDocumentMgr;
    }
	
    /**
     * 用于根据指定的系统id进行导入前检测
     * @param p_sChalId
     * @param p_sFormId
     * @throws Exception
     */
	 public void checkSysInfos(String p_sChalId, String p_sFormId) throws Exception{
        // 以系统管理员身份初始化上下文
        ContextHelper.initContext(User.getSystem());
        // Both ids are parsed before any lookup; a non-numeric value for either aborts with code
        // 10, and the message quotes both raw strings.
        int chalId = 0, formId = 0;
		try {
			chalId = Integer.parseInt(p_sChalId);
			formId = Integer.parseInt(p_sFormId);
		} catch (NumberFormatException e1) {
			throw new WCMException(
					10, I18NMessage.get(
							InfoViewDocImportService.class, "InfoViewDocImportService.label1", "\u65e0\u6548\u7684\u53c2\u6570[ChannelId=")
							+ p_sChalId + ",InfoViewId=" + p_sFormId + "]!", e1);
		}
        // 检查指定的频道id合法性
        Channel channel = Channel.findById(chalId);
        // A channel that exists but is flagged deleted is rejected the same way as a missing one.
        if (channel == null || channel.isDeleted()) {
            throw new WCMException(200006,
                    I18NMessage.get(
							InfoViewDocImportService.class, "InfoViewDocImportService.label2", "\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u9891\u9053/\u9891\u9053\u5df2\u88ab\u5220\u9664!"));
        }
        
        // 检测指定的表单id合法性
        InfoView view = InfoView.findById(formId);
        if (view == null) {
            throw new WCMException(200006,
                    I18NMessage.get(
							InfoViewDocImportService.class, "InfoViewDocImportService.label3", "\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u8868\u5355/\u8868\u5355\u5df2\u88ab\u5220\u9664!"));
        }
        
        IInfoViewService ivs = ServiceHelper
        		.createInfoViewService();
        // Only the first employed form of the channel is compared with formId, so a request passes
        // only when its form is first in that list, e.g. employed forms [7, 9] with formId 9 is
        // rejected with code 1100.
        List<InfoView> views = ivs.getEmployedInfoViews(channel);
        if( views == null || views.size() == 0)
        {
        	throw new WCMException(1100,
                    I18NMessage.get(
							InfoViewDocImportService.class, "InfoViewDocImportService.label4", "\u6307\u5b9a\u7684\u9891\u9053\u6ca1\u6709\u6307\u5b9a\u6709\u6548\u7684\u8868\u5355!"));
        }
        view = views.get(0);
        // 检测表单和频道的关系合法性
        if( view == null || view.getId() != formId)
        {
        	throw new WCMException(1100,
        			I18NMessage.get(
							InfoViewDocImportService.class, "InfoViewDocImportService.label5", "\u6307\u5b9a\u7684\u9891\u9053\u4e0e\u8868\u5355\u4e0d\u5339\u914d!"));
        }
        
    }
    
    
    /**
     * 用于根据指定的系统id进行导入前检测
     * @param p_sSiteId
     * @param p_sChannelName
     * @param p_sFormId
     * @return
     * @throws Exception
     */
    public String retriveChannelInfo(String p_sSiteId, String p_sChannelName,
    		String p_sFormId) throws Exception{
        // 以系统管理员身份初始化上下文
        ContextHelper.initContext(User.getSystem());
        int siteId = 0, formId = 0;
		try {
			siteId = Integer.parseInt(p_sSiteId);
			formId = Integer.parseInt(p_sFormId);
		} catch (NumberFormatException e1) {
			throw new WCMException(
					10, I18NMessage.get(
							InfoViewDocImportService.class, "InfoViewDocImportService.label6", "\u65e0\u6548\u7684\u53c2\u6570[SiteId=")
							+ p_sSiteId + ",InfoViewId=" + p_sFormId + "]!", e1);
		}
		  // Runs the same checks as checkSysInfos, but the channel is resolved by name inside the
		  // given site, and its numeric id is returned as a string for use as a channel id in
		  // later calls.
		  Channel channel = Channel.findByName(siteId, p_sChannelName);
        // 检查指定的频道id合法性
        if (channel == null || channel.isDeleted()) {
            throw new WCMException(200006,
                    I18NMessage.get(
							InfoViewDocImportService.class, "InfoViewDocImportService.label2", "\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u9891\u9053/\u9891\u9053\u5df2\u88ab\u5220\u9664!"));
        }
        
        // 检测指定的表单id合法性
        InfoView view = InfoView.findById(formId);
        if (view == null) {
            throw new WCMException(200006,
                    I18NMessage.get(
							InfoViewDocImportService.class, "InfoViewDocImportService.label3", "\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u8868\u5355/\u8868\u5355\u5df2\u88ab\u5220\u9664!"));
        }
        
        IInfoViewService ivs = ServiceHelper
        		.createInfoViewService();
        List<InfoView> views = ivs.getEmployedInfoViews(channel);
        if( views == null || views.size() == 0)
        {
        	throw new WCMException(1100,
					I18NMessage.get(
							InfoViewDocImportService.class, "InfoViewDocImportService.label4", "\u6307\u5b9a\u7684\u9891\u9053\u6ca1\u6709\u6307\u5b9a\u6709\u6548\u7684\u8868\u5355!"));
        }
        view = views.get(0);
        // 检测表单和频道的关系合法性
        if( view == null || view.getId() != formId)
        {
        	throw new WCMException(1100,
        			I18NMessage.get(
							InfoViewDocImportService.class, "InfoViewDocImportService.label5", "\u6307\u5b9a\u7684\u9891\u9053\u4e0e\u8868\u5355\u4e0d\u5339\u914d!"));
        }
        return String.valueOf(channel.getId());
    }
    

    /**
     * 导入InfoView的数据
     * @param p_inZipStream 表单数据的zip包数据
     * @param p_inSignStream 签名数据
     * @param p_sChalId 频道id
     * @param p_sFormId 表单id
     * @return
     */
    public String importInfoViewData(byte[] p_inZipStream, byte[] p_inSignStream, String p_sChalId, String p_sFormId) throws Exception{
      // A doc id of "0" makes importData create a new document; the null post user and attribute
      // leave those properties unset.
      return importInfoViewData(p_inZipStream, p_inSignStream, p_sChalId, p_sFormId, "0", null, null);
    }
    
    /**
     * 导入InfoView表单的数据
     * @param p_inZipStream 表单数据的zip包数据
     * @param p_inSignStream 签名数据
     * @param p_sChalId 频道id
     * @param p_sFormId 表单id
     * @param p_sDocId 文档id
     * @param p_sPostUser
     * @param p_sAttribute
     * @return
     * @throws Exception
     */
    public String importInfoViewData(byte[] p_inZipStream, byte[] p_inSignStream, String p_sChalId, String p_sFormId, String p_sDocId, String p_sPostUser, String p_sAttribute) throws Exception{
        // The signature over the zip bytes is checked with the "InfogateKey" key before anything
        // is written; a verifier exception and a false result both end with code 1100, the first
        // keeping the cause.
        ISecurityService securityService = (ISecurityService) DreamFactory.createObjectById("ISecurityService");

        boolean ok = false;
        try {
            ok = securityService.verify("InfogateKey", p_inZipStream, p_inSignStream);
        } catch (Exception he) {
            throw new WCMException(1100,
                    I18NMessage.get(
							InfoViewDocImportService.class, "InfoViewDocImportService.label7", "\u9a8c\u8bc1\u6570\u636e\u6709\u6548\u6027\u5931\u8d25!"), he);
        }
        
        if (!ok){
            throw new WCMException(1100,
                    I18NMessage.get(
							InfoViewDocImportService.class, "InfoViewDocImportService.label8", "\u65e0\u6548\u6570\u636e,\u7b7e\u540d\u6709\u8bef!"));
        }

        // The zip reaches disk only after verification, and importData deletes it after unzipping.
        // The channel and form ids are parsed unguarded here, so non-numeric values throw
        // NumberFormatException; an empty doc id becomes 0, which means create a new document.
        String zipFilePath = writeFile(p_inZipStream, "zip");//保存导入时上传的zip文件
        int channelId = Integer.parseInt(p_sChalId);
        int formId = Integer.parseInt(p_sFormId);
        int docId = 0;
        if(!CMyString.isEmpty(p_sDocId)){
        	docId = Integer.parseInt(p_sDocId);
        }
        return importData(zipFilePath, channelId, formId, docId, p_sPostUser, p_sAttribute);
    }
    
	/**
     * 导入InfoView表单的数据
     * @param p_sZipFilePath zip文件路径
     * @param p_sChalId 频道id
     * @param p_sFormId 表单id
     * @param p_sDocId 文档id
     * @param p_sPostUser
     * @param p_sAttribute
     * @return
     * @throws WCMException
     */
    public String importDataForCustomZip(String p_sZipFilePath, String p_sChalId, String p_sFormId,
    		String p_sDocId, String p_sPostUser, String p_sAttribute) throws WCMException{
        // No signature check on this path, and the doc id must be numeric; importData deletes the
        // zip at the given path once it has been unpacked.
        int channelId = Integer.parseInt(p_sChalId);
        int formId = Integer.parseInt(p_sFormId);
        int docId = Integer.parseInt(p_sDocId);
        return importData(p_sZipFilePath, channelId, formId, docId, p_sPostUser,p_sAttribute);
    }

    /**
     * Bypasses all zip handling: the caller supplies the parsed XML and a map of extra values, and
     * the result comes from importDataForCustom.
     */
    public String importInfoViewDataForCustom(Document p_doc, String p_sChalId, String p_sFormId,
    		String p_sPostUser, Map p_Map)throws Exception{
        int channelId = Integer.parseInt(p_sChalId);
        int formId = Integer.parseInt(p_sFormId);
        return importDataForCustom(p_doc, channelId, formId, p_sPostUser,p_Map);
    }

    /**
     * 将参数数据写入文件
     * @param p_inStream
     * @param p_sExt
     * @return
     * @throws Exception
     */
    private String writeFile(byte[] p_inStream, String p_sExt)throws Exception{
        // The target path comes from FilesMan under the "U0" category with the given extension;
        // the stream is closed in finally with close errors swallowed, so write failures propagate
        // but close failures do not.
        String filePath = null;
        FileOutputStream fos = null;
        try {
			FilesMan filemgr = FilesMan.getFilesMan();
			filePath = filemgr.getNextFilePathName("U0", p_sExt);
			fos = new FileOutputStream(filePath);
			fos.write(p_inStream);
			return filePath;
        } finally {
            try {
                if (fos != null)
                    fos.close();
                fos = null;
            } catch (Exception ex) {

            }
        }
	}
    
    /**
     * 导入表单数据
     * @param p_sZipFile 要导入的zip文件路径
     * @param p_nChalId 要导入的频道
     * @param p_nFormId 要导入的表单Id
     * @param p_nDocId 要导入的表单所对应的的内容Id
     * @param p_sPostUser
     * @param p_sAttribute
     * @return
     * @throws WCMException
     */
    private String importData(String p_sZipFile, int p_nChalId, int p_nFormId, int p_nDocId,
    		String p_sPostUser, String p_sAttribute) throws WCMException {
        // 以系统管理员身份初始化上下文
        ContextHelper.initContext(User.getSystem());
		// Files are unpacked into a new "unzipiv" directory, named with the current milliseconds,
		// beside the zip file; the "ivx" filter decides which entries getDataFile later sees
		// through getFilteredFiles.
		String unzipPath = CMyFile.extractFilePath(p_sZipFile) + "unzipiv"
		+ System.currentTimeMillis() + File.separator; 
		CMyUnZipFile unzipTool = new CMyUnZipFile(p_sZipFile, unzipPath);
		unzipTool.addFileExtFilters("ivx");
		try
		{
			unzipTool.doUnZipAnd();
		} catch (CMyException e) {
            throw new WCMException(50,
                    "Failed to unzip the file!", e);
		}
		finally{
			// The uploaded zip is deleted whether unpacking succeeded or failed.
			CMyFile.deleteFile(p_sZipFile);
		}
		
        // The finally block of this try removes the unzip directory on every exit after unpacking,
        // including exceptions.
        try {
        	String dataFile = getDataFile(unzipTool);
        	Document formDataDoc = null;
        	try {
        		formDataDoc = XmlDocWithDom4j.parse(dataFile);
        		formDataDoc.setXMLEncoding("UTF-8");
			} catch (Exception e) {
				throw new WCMException(150,
						"Failed to parse xml file", e);
			}
        	
            // Index consulted by processAppendix, keyed by upper-cased source file names, to
            // locate unpacked attachment files.
            Hashtable allFiles = unzipTool.getAllFileNameIndex();

            List<Appendix> appList = new ArrayList<Appendix>();
            
        	// Flag 10 marks inline files and 20 inline images; files are appended before images,
        	// and this list order later becomes each appendix's APPSERN.
        	List list = processAppendix(allFiles, formDataDoc.selectNodes("//@trs_is_inline_file"), 10);
            if (list != null)
                appList.addAll(list);
            List list2 = processAppendix(allFiles, formDataDoc.selectNodes("//@trs_is_inline_image"), 20);
            if (list2 != null)
                appList.addAll(list2);
            // processLink always returns null, so linked images never add appendices.
            List list3 = processLink(formDataDoc.selectNodes("//@trs_is_linked_image"));
            if (list3 != null)
                appList.addAll(list3);
            
            // 获取表单服务
            IInfoViewService formService = ServiceHelper.createInfoViewService();

            // 获取对应的表单
            InfoView infoView = InfoView.findById(p_nFormId);
            // 创建内容对象
            com.calbedor.components.wcm.content.persistent.Document doc = null;
            
            // Doc id 0 creates a type 10 document whose flag holds the form id; otherwise the
            // existing document is loaded and only title, content, serial and password property
            // are changed.
            if(p_nDocId == 0){
                doc = new com.calbedor.components.wcm.content.persistent.Document();
                doc.setType(10);
                doc.setChannel(p_nChalId);
                doc.setFlag(p_nFormId);
                doc.setStatus(getImportDocStatus());
                if( !CMyString.isEmpty(p_sPostUser) )
                	doc.setProperty("PostUser", p_sPostUser);
                if( !CMyString.isEmpty(p_sAttribute) )
                	doc.setAttribute(p_sAttribute);
            }else{
            	doc = com.calbedor.components.wcm.content.persistent.Document.findById(p_nDocId);
            }
            
            // The content is serialized after processAppendix rewrote attachment elements to
            // stored file names and removed the marker attributes, so the saved XML points at the
            // copied files.
            doc.setTitle(formService.getDocumentTitle(infoView, formDataDoc, p_sPostUser));
            doc.setContent(formDataDoc.asXML());
			InfoViewMgr ivm = (InfoViewMgr) DreamFactory.createObjectById("InfoViewMgr");
			// A fresh serial is drawn on every call, including updates of an existing document,
			// and is stored both as an attribute and as the document's serial.
			String randomSerial = ivm.getRandomSerial();
			doc.setAttribute("RandomSerial", randomSerial);
			doc.setRandomSerial(randomSerial);
			
			// Only a two-element array is used, as property name and value; the same value is
			// echoed later as publicpassword.
			String[] infos = ivm.getPublicPassword();
			if(infos.length == 2){
				doc.setProperty(infos[0], infos[1]);
			}
			
			// The system user context is set again right before saving, since the form service
			// calls above ran in between.
			ContextHelper.initContext(User.getSystem());
			
			getDocumentMgr().save(doc);
			
			// Only newly created documents are started in workflow; updated ones are just saved.
			if(p_nDocId == 0){
            	WCMProcessServiceHelper.startDocumentInFlow(ContextHelper.getLoginUser(), doc, true);
			}
            // 构建附件对象
            Appendix appendix = null;
            // Appendices are inserted after the save so the document id and version exist; APPSERN
            // is the 0-based list index, e.g. two inline files then one inline image get 0, 1 and
            // 2.
            for (int i = 0; i < appList.size(); i++) {
                appendix = appList.get(i);
                appendix.setDocId(doc.getId()); 
                //附件序号按出现顺序设置
				appendix.setProperty("APPSERN",i);
				appendix.setUsedByVersion(doc.getVersion(), true); 
                appendix.insert();
            }

            StringBuffer result = new StringBuffer(64);
            result.append("<infoviewresult>");
            result.append("<randomserial>");
            result.append(doc.getRandomSerial());
            result.append("</randomserial>");
            
            result.append("<infoviewid>");
            result.append(p_nFormId);
            result.append("</infoviewid>");
            
            // The form data row is found by form id and document id so its own id field can be
            // reported in the result.
            InfoViewData infoViewData = InfoViewData.findById2(p_nFormId, doc.getId());
            int dataId = infoViewData.getPropertyAsInt(infoViewData.getIdFieldName(), 0);
            
            result.append("<infoviewdataid>");
            result.append(dataId);
            result.append("</infoviewdataid>");
            
            //输出相关字段
            String selectFields = getSelectFields();
            if(!CMyString.isEmpty(selectFields)){
                // Each configured name becomes an element, filled with the document's field value
                // passed through filterForXML, e.g. "Title,Age" yields a Title element followed by
                // an Age element.
                String[] aSelectFields = selectFields.split(",");
                for(int i=0;i<aSelectFields.length;i++){
                    result.append("<" + aSelectFields[i] + ">");
                    result.append(CMyString.filterForXML(String.valueOf(InfoViewDataHelper.getFieldValue(doc, aSelectFields[i]))));
                    result.append("</" + aSelectFields[i] + ">");
                }
            }
			if(infos.length == 2){
				result.append("<publicpassword>");
				result.append(infos[1]);
				result.append("</publicpassword>");
			}
            result.append("</infoviewresult>");
            return result.toString();
        } finally {
            try {
                // A failure here is only logged, as a warning emitted just when debug logging is
                // enabled, so the import result is still returned.
                CMyFile.deleteDir(unzipPath);
            } catch (Exception e) {
                if (logger.isDebugEnabled())
                    logger.warn(I18NMessage.get(
							InfoViewDocImportService.class, "InfoViewDocImportService.label9", "\u65e0\u6cd5\u5220\u9664\u8868\u5355\u63d0\u4ea4\u8fc7\u7a0b\u4e2d\u7684\u89e3\u538b\u7684\u4e34\u65f6\u6587\u4ef6\u76ee\u5f55[")
                            + unzipPath
                            + I18NMessage.get(
									InfoViewDocImportService.class, "InfoViewDocImportService.label10", "]\uff0c\u60a8\u53ef\u4ee5\u624b\u52a8\u5c06\u5176\u5220\u9664\uff01"));
            }
        }
    }

    /**
     * 导入表单数据
     * @param p_doc      解析后的xml数据
     * @param p_nChalId  要导入的频道
     * @param p_nFormId  要导入的表单Id
     * @param p_sPostUser 录入人
     * @param p_map      导入映射
     * @return
     * @throws WCMException
     */
    private String importDataForCustom(Document p_doc, int p_nChalId, int p_nFormId, String p_sPostUser, Map p_map) 
    throws WCMException {
        // 以系统管理员身份初始化上下文
        ContextHelper.initContext(User.getSystem());
        
        p_doc.setXMLEncoding("UTF-8");
        // 获取表单服务
        IInfoViewService formService = ServiceHelper.createInfoViewService();

        // 获取对应的表单
        InfoView infoView = InfoView.findById(p_nFormId);
        // A positive DOCUMENTID in the map switches to update mode: the document must exist, only
        // title and content change, no workflow is started, and the bare id is returned instead of
        // XML.
        Integer documentId = (Integer)p_map.get("DOCUMENTID");
        if(documentId != null && documentId > 0){
            int docId =  documentId.intValue();
            com.calbedor.components.wcm.content.persistent.Document doc = com.calbedor.components.wcm.content.persistent.Document.findById(docId);
            if(doc == null)
            	throw new WCMException("\u65e0\u6cd5\u627e\u5230ID\u4e3a\u3010"+docId+"\u3011\u7684\u6587\u6863\uff0c\u4fee\u6539\u6587\u6863\u5931\u8d25\uff01");
            // Uses the two-argument getDocumentTitle, without the post user that importData
            // passes.
            doc.setTitle(formService.getDocumentTitle(infoView, p_doc));
            doc.setContent(p_doc.asXML());
			getDocumentMgr().save(doc);
			return docId+"";
        }
        
        
        
        // 创建内容对象
        com.calbedor.components.wcm.content.persistent.Document doc = new com.calbedor.components.wcm.content.persistent.Document();
        doc.setType(10);
        doc.setChannel(p_nChalId);
        doc.setFlag(p_nFormId);
        doc.setStatus(getImportDocStatus());
        if( !CMyString.isEmpty(p_sPostUser) )
            doc.setProperty("PostUser", p_sPostUser);

        // CRUSER, CRTIME and DOCRELTIME from the map override creator and times; missing or empty
        // entries are skipped, and each value must be a String or the cast fails.
        if( !CMyString.isEmpty((String)p_map.get("CRUSER")) )
            doc.setCrUser((String)p_map.get("CRUSER"));
        
        if( !CMyString.isEmpty((String)p_map.get("CRTIME")) )
            doc.setPropertyWithString("CrTime", (String)p_map.get("CRTIME"));
        
        if( !CMyString.isEmpty((String)p_map.get("DOCRELTIME")) )
            doc.setPropertyWithString("docreltime", (String)p_map.get("DOCRELTIME"));

        doc.setTitle(formService.getDocumentTitle(infoView, p_doc));
        doc.setContent(p_doc.asXML());
		String randomSerial = "";
		InfoViewMgr ivm = (InfoViewMgr) DreamFactory.createObjectById("InfoViewMgr");
        // A non-empty RANDOMSERIAL from the map is used as given; otherwise a new serial is
        // generated by InfoViewMgr.
        if( !CMyString.isEmpty((String)p_map.get("RANDOMSERIAL")) )
        	randomSerial = (String)p_map.get("RANDOMSERIAL");
        else
        	randomSerial = ivm.getRandomSerial();
		doc.setAttribute("RandomSerial", randomSerial);
		doc.setRandomSerial(randomSerial);
		
		String[] infos = ivm.getPublicPassword();
		if(infos.length == 2){
			doc.setProperty(infos[0], infos[1]);
		}
		
		getDocumentMgr().save(doc);
    	// Every document created on this path is started in workflow.
    	WCMProcessServiceHelper.startDocumentInFlow(ContextHelper.getLoginUser(), doc, true);
		
        // Unlike importData, this result carries only the serial and, when configured, the public
        // password.
        StringBuffer result = new StringBuffer(64);
        result.append("<infoviewresult>");
        result.append("<randomserial>");
        result.append(doc.getRandomSerial());
        result.append("</randomserial>");
        
		if(infos.length == 2){
			result.append("<publicpassword>");
			result.append(infos[1]);
			result.append("</publicpassword>");
		}
        result.append("</infoviewresult>");
        return result.toString();
    }
    
    
    /**
     * Holds the resolved status id; any non-positive value means not yet resolved, so the config
     * lookup is repeated until a positive id is cached, after which config changes are not
     * re-read.
     */
    private static int m_nNewDocStatus = -1;
    private static int getImportDocStatus() throws WCMException{
        if( m_nNewDocStatus<=0){
            // Falls back to status 1 when the config value is empty or no status matches it.
            int ndefaultStatus = 1;
            String statusDisp = ConfigServer.getServer().getSysConfigValue("INFOGATE_IMPORT_DOCSTATUS",  "");
            if(!CMyString.isEmpty(statusDisp)){
                Statuses statuses = Statuses.createNewInstance(null);
                // Finds statuses whose SDISP equals the configured value and takes the id of the
                // first match.
                WCMFilter filter = new WCMFilter("", "SDISP=?", "");
                filter.addSearchValues(0, statusDisp);
                statuses.open(filter);
                if(statuses!=null && statuses.size() > 0){
                    ndefaultStatus = statuses.getIdAt(0);
                }
            }
            m_nNewDocStatus = ndefaultStatus;
        }
        return m_nNewDocStatus;
    }

    /**
     * Picks the form data file among the unpacked files that passed the "ivx" filter, throwing
     * code 1100 when there are none.
     */
    private String getDataFile(CMyUnZipFile p_unzipTool) throws WCMException {
        List dataLst = p_unzipTool.getFilteredFiles();
        if (dataLst == null || dataLst.size() == 0)
        {
            throw new WCMException(1100,
                    I18NMessage.get(
							InfoViewDocImportService.class, "InfoViewDocImportService.label11", "\u6ca1\u6709\u6709\u6548\u7684\u8868\u5355\u6570\u636e!"));
        }

        String dataFile = null;
        // A single filtered file is used as is; with several, the first whose file name starts
        // with "TRSInfoViewData" wins, and if none matches the empty-name check below throws.
        if (dataLst.size() != 1)
        {
            for (int i=0; i<dataLst.size(); i++)
            {
                String nameTmp = CMyFile.extractFileName((String)dataLst.get(i));
                if (nameTmp.startsWith("TRSInfoViewData"))
                {
                    // Both branches keep the full path from the list.
                    dataFile = (String)dataLst.get(i);
                    break;
                }
            }

        }
        else
        {
            dataFile = (String)dataLst.get(0);
        }

        if (CMyString.isEmpty(dataFile))
        {
            throw new WCMException(1100,
                    I18NMessage.get(
							InfoViewDocImportService.class, "InfoViewDocImportService.label11", "\u6ca1\u6709\u6709\u6548\u7684\u8868\u5355\u6570\u636e!"));
        }

        return dataFile;
	}

    
    /**
     * Copies each referenced attachment into managed storage and builds an unsaved Appendix for
     * it; returns null for no marker nodes, and skips references that are blank or absent from the
     * zip.
     */
    private List processAppendix(Hashtable p_allFileHt, List p_attrNodes, int p_nAppType)throws WCMException {
    	if(p_attrNodes == null || p_attrNodes.size() == 0){
    		return null;
    	}

        String fileName = null;
        String srcFileName = null;
        String destFileName = null;
        FilesMan filemgr = FilesMan.getFilesMan();

        String appType  = null;

        // Flag 10 stores files under the "P0" category; any other flag uses "W0".
        if (p_nAppType == 10)
            appType = "P0";
        else
            appType = "W0";

        List apps = new ArrayList(p_attrNodes.size());

        Node tmpAttr = null;
        Appendix appTmp = null;

        String displayName = null;
        String relatedColumName = null;//获取附件在内容中的字段
        for (int i=0; i<p_attrNodes.size(); i++)
        {
            tmpAttr = (Node)p_attrNodes.get(i);

            // The marker is an attribute, so its parent element holds the source file name as text
            // and may carry a FileName attribute used as display name.
            Element parent = tmpAttr.getParent();
            srcFileName = parent.getTextTrim();
            if( CMyString.isEmpty(srcFileName) ){continue;}

            displayName = parent.attributeValue("FileName");

            // Names are upper-cased to match the unzip index keys; a name not found in the zip is
            // skipped without error.
            fileName = (String)p_allFileHt.get(srcFileName.toUpperCase());
            if( CMyString.isEmpty(fileName) ){continue;}

            destFileName = filemgr.copyFile(fileName, appType, false);

            relatedColumName = parent.getName();
            // Replacing the element text with the stored name and detaching the marker attribute
            // changes the parsed document, which importData later saves as content.
            parent.setText(destFileName);
            tmpAttr.detach();

            // 构造附件对象
            appTmp = new Appendix();
            // Alt text and description fall back to the source file name when no FileName
            // attribute is present.
            appTmp.setAlt(CMyString.showNull(displayName, srcFileName));
            appTmp.setDesc(CMyString.showNull(displayName, srcFileName));

            appTmp.setSrcFile(srcFileName);
            appTmp.setFile(destFileName);
            appTmp.setFileExt(CMyFile.extractFileExt(srcFileName));
            appTmp.setFlag(p_nAppType);
            appTmp.setCrUser("system");
            // The element name of the reference is kept as the related column, tying the appendix
            // to that form field.
            appTmp.setRelatedColumn(relatedColumName);

            apps.add(appTmp);
        }

        return apps;
	}
    
    /**
     * Linked image markers are ignored; the null return is treated by importData as contributing
     * nothing.
     */
    private List processLink(List p_attrNodes) throws WCMException{
        // 关联图片暂不处理
        return null;
	}


	/**
	 * @return the m_sSelectFields
	 */
	private String getSelectFields() {
		return m_sSelectFields;
	}


	/**
	 * @param selectFields the m_sSelectFields to set
	 */
	public void setSelectFields(String selectFields) {
		// Must be set before importData runs to affect its result; the string is split on commas
		// without trimming.
		m_sSelectFields = selectFields;
	}
}
