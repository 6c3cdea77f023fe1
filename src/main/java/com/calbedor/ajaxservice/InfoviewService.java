/*
 * Exposes infoview operations as glue service methods: each public method reads named parameters
 * from the MethodContext, checks them, and hands off to the document-import service, the infoview
 * service, the query and template helpers or the persistent InfoView and Document classes. The
 * methods queryData, queryData2, queryData3, getDocContent and deleteData first pass
 * assertSignData, which verifies a Base64 signature of RawData. Paths built from request file
 * names are confined with isInsideFolder before use. Template export depends on
 * initInfoViewTemFileUrls filling the two directory fields before putInfoViewTemplateInfoOnePath
 * and the zip step read them; makeTemplatesToZip calls them in that order.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.infoview.helper.InfoViewNewQueryHelper;
import com.calbedor.components.infoview.helper.InfoViewTemplateHelper;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViews;
import com.calbedor.components.infoview.persistent.InfoviewXmlConverter;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.BASE64DecoderStream;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyZip;
import com.calbedor.service.IInfoViewService;
import com.calbedor.service.ISecurityService;
import com.calbedor.service.ServiceHelper;
import com.calbedor.service.impl.InfoViewDocImportService;
import com.calbedor.service.impl.InfoViewService;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;
import com.calbedor.webframework.xmlserver.parser.StreamBuddy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;

/**
 * Holds one import service and one infoview service for the life of the provider, so every call on
 * an instance shares them.
 */
public class InfoviewService implements IGlueServiceProvider {
    InfoViewDocImportService m_oService = null;
    IInfoViewService m_oInfoviewService = null;
    private FilesMan m_oFilesManMgr;
    /**
     * Staging directory where template and config XML files are gathered before zipping; null
     * until initInfoViewTemFileUrls runs, and it always ends with a separator.
     */
    private String m_sWCMPath = null;
    /**
     * Directory that receives templates.zip; set by the same init call and also ending with a
     * separator.
     */
    private String m_sWCMTempaltesPath = null;

    public InfoviewService() {
        this.m_oService = new InfoViewDocImportService();
        this.m_oInfoviewService = new InfoViewService();
        this.m_oFilesManMgr = FilesMan.getFilesMan();
    }

    /**
     * Passes the raw channelid and infoviewid strings, unparsed and possibly null, straight to the
     * import service.
     */
    public void checkSysInfos(MethodContext oContext) throws Exception {
        String sChnlId = oContext.getValue("channelid");
        String sInfoViewId = oContext.getValue("infoviewid");
        this.m_oService.checkSysInfos(sChnlId, sInfoViewId);
    }

    public String retriveChannelInfo(MethodContext oContext) throws Exception {
        String sSiteId = oContext.getValue("SiteId");
        String sChannelName = oContext.getValue("ChannelName");
        String sInfoViewId = oContext.getValue("InfoViewId");
        return this.m_oService.retriveChannelInfo(sSiteId, sChannelName, sInfoViewId);
    }

    /**
     * The whole request body becomes the data set, taken from the service context's stream or,
     * when that is null, from the servlet request stream; the bytes, the decoded signature, the
     * ids, the user and Attribute then go to the import service.
     */
    public String importInfoViewData(MethodContext oContext) throws Exception {
        InputStream oInputStream = oContext.getServiceContext().getInputStream();
        if (null == oInputStream) {
            oInputStream = oContext.getServiceContext().getRequest().getInputStream();
        }
        byte[] btDataSet = StreamBuddy.readFromInputStream(oInputStream);
        byte[] btSign = null;
        String sSignData = oContext.getValue("SignData");
        // A missing or empty SignData stops the import with an exception before anything is
        // decoded.
        if (CMyString.isEmpty(sSignData)) {
            throw new WCMException(I18NMessage.get(InfoviewService.class,"InfoviewService.label1","密钥不匹配，不允许没有签名的数据提交至WCM系统！"));
        }
        btSign = BASE64DecoderStream.decode(sSignData);
        String sPostUser = oContext.getValue("PostUser");
        String sSelectField = oContext.getValue("SelectFields");
        // SelectFields is handed to the shared import service before the import call; a null value
        // becomes an empty string.
        this.m_oService.setSelectFields(CMyString.showNull(sSelectField, ""));
        return this.m_oService.importInfoViewData(btDataSet, btSign, oContext.getValue("channelid"), oContext.getValue("infoviewid"), oContext.getValue("documentid"), sPostUser, oContext.getValue("Attribute"));
    }

    /**
     * Accepts either inline XML in ObjectXml, which is CDATA-decoded first, or the name of an
     * uploaded zip in ZipData.
     */
    public String importInfoViewDataForCustom(MethodContext oContext) throws Exception {
        String sObjectXml = CMyString.decodeForCDATA(oContext.getValue("ObjectXml"));
        // The zip path runs only when the decoded XML is empty and ZipData is not; in every other
        // case the XML path runs, even with an empty XML string.
        if ((sObjectXml.isEmpty()) && (!CMyString.isEmpty(oContext.getValue("ZipData")))) {
            String sZipName = oContext.getValue("ZipData");
            FilesMan uploadMgr = FilesMan.getFilesMan();
            // mapFilePath yields the base directory, and the raw name is appended to it without
            // adding a separator.
            String oFilePath = uploadMgr.mapFilePath(sZipName, 0);
            String sZipBasePath = oFilePath;
            oFilePath = oFilePath + sZipName;
            // Compares canonical paths, which resolve .. segments and symbolic links, so a name
            // such as ../x.zip that lands outside the base directory is refused.
            if (!isInsideFolder(sZipBasePath, new File(oFilePath))) {
                throw new WCMException("获取文件" + sZipName + "失败！");
            }
            // The document id is read here under the key DOCUMENTID, while importInfoViewData
            // reads it as documentid.
            String sResult = this.m_oService.importDataForCustomZip(oFilePath, oContext.getValue("channelid"), oContext.getValue("infoviewid"), oContext.getValue("DOCUMENTID"), oContext.getValue("PostUser"), oContext.getValue("Attribute"));

            return sResult;
        }

        // The XML is parsed into a dom4j Document by a freshly created infoview service rather
        // than by the field instance.
        Document oDocument = ServiceHelper.createInfoViewService().getDOM4JDocument(sObjectXml);

        // The full parameter map is passed on as the document message, so every request parameter
        // reaches the import.
        Map documentMessage = oContext.getValues();
        String sResult = this.m_oService.importInfoViewDataForCustom(oDocument, oContext.getValue("channelid"), oContext.getValue("infoviewid"), oContext.getValue("PostUser"), documentMessage);
        return sResult;
    }

    /**
     * Lists infoviews visible to the login user. An InfoviewId of 7 adds the condition
     * INFOVIEWID=7, while 0, a negative value or a missing parameter lists them all.
     */
    public InfoViews queryFlowInfoviews(MethodContext oContext)
            throws WCMException {
        int nInfoviewId = oContext.getValue("InfoviewId", 0);
        WCMFilter oFilter = oContext.getExtraWCMFilter();
        if (null == oFilter) {
            oFilter = new WCMFilter();
        }
        // Page size -1 is set even on a filter the caller supplied, so that filter's page size is
        // replaced.
        oFilter.setPageSize(-1);
        if (0 < nInfoviewId) {
            oFilter.setWhere("INFOVIEWID=" + nInfoviewId);
        }
        InfoViews oInfoViews = new InfoViews(ContextHelper.getLoginUser());
        oInfoViews.open(oFilter);
        return oInfoViews;
    }

    /**
     * Returns an Infoviews XML element holding one Infoview element per infoview, each with Id,
     * Name and, for the one the channel employs, Used set to true; returns null when there are no
     * infoviews.
     */
    public String queryChannelUsableInfoviews(MethodContext oContext)
            throws WCMException {
        int nChnlId = oContext.getValue("ChannelId", 0);
        int nEmployedId = 0;
        // A missing or zero ChannelId skips the channel lookup and leaves nEmployedId at 0, so no
        // entry is flagged.
        if (0 < nChnlId) {
            Channel oChnl = Channel.findById(nChnlId);
            if (null == oChnl) {
                throw new WCMException("[ID=" + nChnlId
                        + I18NMessage.get(InfoviewService.class,"InfoviewService.label2","]的栏目不存在或已被删除！"));
            }
            List oInfoViews = this.m_oInfoviewService
                    .getEmployedInfoViews(oChnl);
            InfoView oEmployedView = null;
            // When the channel has several employed infoviews, only the first one in the list is
            // flagged.
            if ((null != oInfoViews) && (0 < oInfoViews.size())) {
                oEmployedView = (InfoView) oInfoViews.get(0);
            }
            nEmployedId = null == oEmployedView ? 0 : oEmployedView.getId();
        }
        WCMFilter oFilter = oContext.getExtraWCMFilter();
        if (null == oFilter) {
            oFilter = new WCMFilter();
        }
        oFilter.setPageSize(-1);
        InfoViews oInfoViews = this.m_oInfoviewService.getInfoViews(oFilter);
        if ((null != oInfoViews) && (0 < oInfoViews.size())) {
            StringBuffer oInfoviewNodes = new StringBuffer();
            StringBuffer oNode = null;
            String sNode = null;
            // bEmployed stops an infoview whose id is 0 from being flagged when no employed view
            // was found.
            boolean bEmployed = nEmployedId > 0;
            int i = 0;
            for (int nCount = oInfoViews.size(); i < nCount; i++) {
                InfoView oInfoView = (InfoView) oInfoViews.getAt(i);
                if (null == oInfoView) {
                    continue;
                }
                sNode = WCMProcessServiceHelper.makeXMLNode("Id",
                        String.valueOf(oInfoView.getId()));
                sNode = sNode
                        + WCMProcessServiceHelper.makeXMLNode("Name",
                        oInfoView.getName());
                if ((bEmployed) && (nEmployedId == oInfoView.getId())) {
                    sNode = sNode
                            + WCMProcessServiceHelper.makeXMLNode("Used",
                            "true");
                }
                oInfoviewNodes.append(WCMProcessServiceHelper.makeXMLNode(
                        "Infoview", sNode, false));
            }
            sNode = WCMProcessServiceHelper.makeXMLNode("Infoviews",
                    oInfoviewNodes.toString(), false);
            // Clears the buffer only after its content has been copied into sNode, so the returned
            // string is unaffected.
            oInfoviewNodes.setLength(0);
            return sNode;
        }
        return null;
    }

    /**
     * The channel comes from the context's current host and falls back to a lookup by ChannelId;
     * both the channel and the infoview must exist, or a WCMException names the missing id.
     */
    public void setEmployedInfoView(MethodContext oContext)
            throws WCMException {
        int nChnlId = oContext.getValue("ChannelId", 0);
        int nEmpolyedId = oContext.getValue("InfoviewId", 0);
        Channel oChnl = (Channel) oContext.getCurrHost();
        if (null == oChnl) {
            oChnl = Channel.findById(nChnlId);
            if (null == oChnl) {
                throw new WCMException("[ID=" + nChnlId
                        + I18NMessage.get(InfoviewService.class,"InfoviewService.label2","]的栏目不存在或已被删除！"));
            }
        }
        InfoView oInfoView = InfoView.findById(nEmpolyedId);
        if (null == oInfoView) {
            throw new WCMException("[ID=" + nEmpolyedId
                    + I18NMessage.get(InfoviewService.class,"InfoviewService.label3","]的表单不存在或已被删除！"));
        }
        this.m_oInfoviewService.setEmployedInfoView(oChnl, oInfoView);
    }

    public void setVerifyParamValue(MethodContext oContext) throws WCMException {
        int id = oContext.getValue("infoviewId", 0);
        // The value defaults to 1, so omitting it switches the verify code on.
        int verifyParamValue = oContext.getValue("verifyParamValue", 1);
        // Only 0 or 1 is accepted, together with a positive infoviewId; anything else fails with
        // code 200006.
        if (((verifyParamValue != 1) && (verifyParamValue != 0)) || (id <= 0)) {
            throw new WCMException(
                    200006,
                    "您输入的参数不合法!请重新输入");
        }
        InfoView oInfoView = InfoView.findById(id);
        if (null == oInfoView) {
            throw new WCMException(200006, "找不到id为[" + id + "]的表单对象!");
        }
        // 1 becomes true and 0 becomes false, and the change is saved at once.
        oInfoView.setNeedVerifycode(verifyParamValue == 1);
        oInfoView.save();
    }

    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

    /**
     * Comma-separated field list returned when an infoview has no search fields of its own.
     */
    private static String m_sDefaultSearchFields = "_DOCSTATUS,DOCTITLE,CRTIME,CRUSER,DOCNO,RANDOMSERIAL";

    /**
     * Wraps the search fields as <result><![CDATA[...]]></result>; a missing infoview fails with
     * code 200006.
     */
    public String querySearchFields(MethodContext oContext) throws WCMException {
        int nInfoviewId = oContext.getValue("InfoviewId", 0);
        InfoView oInfoview = InfoView.findById(nInfoviewId);
        if (null == oInfoview) {
            throw new WCMException(
                    200006,
                    I18NMessage
                            .get(InfoviewService.class,"InfoviewService.label4","获取ID为[")
                            + nInfoviewId
                            + I18NMessage.get(InfoviewService.class,"InfoviewService.label5","]的自定义表单失败！"));
        }
        String sSearchFields = oInfoview.getSearchFields();
        if ((null == sSearchFields) || (sSearchFields.length() <= 0)) {
            sSearchFields = m_sDefaultSearchFields;
        }
        StringBuffer sb = new StringBuffer();

        sb.append("<result>").append("<![CDATA[").append(sSearchFields).append("]]></result>");
        return sb.toString();
    }

    public String queryData(MethodContext oContext) throws Throwable {
        assertSignData(oContext);
        // DocStatusMode is rewritten before the helper reads the context.
        prepareDocStatusMode(oContext);
        return InfoViewNewQueryHelper.queryDataXML(oContext);
    }

    public String queryData2(MethodContext oContext) throws Throwable {
        assertSignData(oContext);
        prepareDocStatusMode(oContext);
        boolean withCombinInfo = oContext.getValue("Combin", false);
        // With Combin=true the output is the same as queryData; otherwise queryDataXML2 builds it.
        if (withCombinInfo) {
            return InfoViewNewQueryHelper.queryDataXML(oContext);
        }
        return InfoViewNewQueryHelper.queryDataXML2(oContext);
    }

    public String queryData3(MethodContext oContext) throws Throwable {
        assertSignData(oContext);
        prepareDocStatusMode(oContext);
        return InfoViewNewQueryHelper.queryDataXML3(oContext);
    }

    /**
     * Returns the stored content of one form document after the signature check.
     */
    public String getDocContent(MethodContext oContext) throws Throwable {
        assertSignData(oContext);
        String docIdStr = oContext.getValue("DocumentId");
        int docId = 0;
        // An empty DocumentId leaves docId at 0 and is rejected below; a non-numeric value
        // surfaces as NumberFormatException from parseInt.
        if (!CMyString.isEmpty(docIdStr)) {
            docId = Integer.parseInt(docIdStr);
        }

        if (docId == 0) {
            throw new WCMException("传入的文档ID必须大于0！");
        }
        com.calbedor.components.wcm.content.persistent.Document document = com.calbedor.components.wcm.content.persistent.Document.findById(docId);
        if (document == null) {
            throw new WCMException("没有找到ID为【" + docId + "】的文档！");
        }
        // A flag of 0 means the document is not a form document, and its content is refused.
        if (document.getFlag() == 0) {
            throw new WCMException("ID为【" + docId + "】的文档不是表单文档！");
        }

        return document.getContent();
    }

    /**
     * Returns the named upload file only if its canonical path lies inside the mapped directory
     * and the file exists; otherwise it returns null. Mapping or path-resolution failures become a
     * WCMException that names the file.
     */
    public File getDocFile(MethodContext oContext) throws WCMException {
        String sFileName = oContext.getValue("FileName");
        File oFile = null;
        FilesMan uploadMgr = FilesMan.getFilesMan();

        String oFilePath = "";
        try {
            oFilePath = uploadMgr.mapFilePath(sFileName, 0);
        } catch (WCMException e) {
            throw new WCMException("获取文件" + sFileName + "失败！");
        }
        String sBasePath = oFilePath;
        oFilePath = oFilePath + sFileName;
        oFile = new File(oFilePath);
        try {
            if (!isInsideFolder(sBasePath, oFile)) {
                return null;
            }
        } catch (IOException e) {
            throw new WCMException("获取文件" + sFileName + "失败！");
        }
        if (oFile.exists()) {
            return oFile;
        }
        return null;
    }

    /**
     * Appends a separator to the base before the prefix test, so a sibling such as /data/up2 does
     * not pass as being inside /data/up. The base itself counts as inside. Likewise,
     * /data/up/../etc/x resolves to /data/etc/x and fails.
     */
    private static boolean isInsideFolder(String sBasePath, File oFile) throws IOException {
        String sBase = new File(sBasePath).getCanonicalPath();
        String sTarget = oFile.getCanonicalPath();
        String sPrefix = sBase.endsWith(File.separator) ? sBase : sBase + File.separator;
        return sTarget.equals(sBase) || sTarget.startsWith(sPrefix);
    }

    /**
     * Turns DocStatusMode into the DocStatusMode/DocStatus2 pair that the query helpers read; when
     * DocStatusMode is absent, the context is left untouched.
     */
    private void prepareDocStatusMode(MethodContext oContext) {
        if (oContext.getValue("DocStatusMode") == null) {
            return;
        }

        int docStatusMode = oContext.getValue("DocStatusMode", 0);
        int statusType = oContext.getValue("statusType", -1);
        // A missing statusType (-1) defaults to 10. For example, DocStatusMode=2 with no
        // statusType sets DocStatus2 to 10 and clears DocStatusMode.
        statusType = statusType == -1 ? 10 : statusType;

        // Mode values other than 0, 1 and 2 match no case, so the original DocStatusMode and
        // DocStatus2 values stay as they were.
        switch (docStatusMode) {
            case 0:
                oContext.setValue("DocStatusMode", "");
                oContext.setValue("DocStatus2", "");
                break;
            case 1:
                oContext.setValue("DocStatusMode", statusType);
                oContext.setValue("DocStatus2", "");
                break;
            case 2:
                oContext.setValue("DocStatus2", statusType);
                oContext.setValue("DocStatusMode", "");
        }
    }

    /**
     * Wraps the template helper's output for the login user in the same <result> CDATA envelope as
     * querySearchFields.
     */
    public String generaterContent(MethodContext oContext) throws WCMException {
        String content = InfoViewTemplateHelper.generateContent(oContext,
                getLoginUser());

        StringBuffer sb = new StringBuffer();
        sb.append("<result>").append("<![CDATA[").append(content).append("]]></result>");

        return sb.toString();
    }

    /**
     * After the signature check, deletes each document listed in DocumentIds from its own channel;
     * Drop defaults to true and is passed to the document manager.
     */
    public void deleteData(MethodContext oContext) throws Throwable {
        assertSignData(oContext);

        String docIds = oContext.getValue("DocumentIds");
        boolean drop = oContext.getValue("Drop", true);

        // The context is set to the system user before getLoginUser is read for the lookup and the
        // deletions.
        ContextHelper.initContext(User.getSystem());

        Documents documents = Documents.findByIds(getLoginUser(), docIds);
        DocumentMgr manager = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");

        int size = documents.size();
        for (int i = 0; i < size; i++) {
            com.calbedor.components.wcm.content.persistent.Document document = (com.calbedor.components.wcm.content.persistent.Document) documents.getAt(i);
            // Null entries returned by the lookup are skipped.
            if (document != null)
                manager.delete(document, document.getChannel(), drop);
        }
    }

    public void delete(MethodContext oContext) throws Throwable {
        this.m_oInfoviewService.delete(oContext.getObjectIds());
    }

    /**
     * A missing extra filter is replaced by a default WCMFilter; unlike queryFlowInfoviews, the
     * page size is not forced to -1 here.
     */
    public Object query(MethodContext oContext) throws Throwable {
        WCMFilter oFilter = oContext.getExtraWCMFilter();
        return this.m_oInfoviewService.getInfoViews(null == oFilter ? new WCMFilter() : oFilter);
    }

    public int save(MethodContext oContext) throws Throwable {
        int nObjectId = oContext.getObjectId();
        // An object id above 0 loads the existing infoview for update; otherwise a new one is
        // created, filled with the request properties, saved, and its getId result is returned.
        InfoView oInfoView = nObjectId > 0 ? this.m_oInfoviewService.findById(nObjectId) : new InfoView();
        WCMAJAXServiceHelper.setWCMObjectProperties(getLoginUser(), oContext, oInfoView, null);
        this.m_oInfoviewService.save(oInfoView);
        return oInfoView.getId();
    }

    public Object findById(MethodContext oContext) throws Throwable {
        return this.m_oInfoviewService.findById(oContext.getObjectId());
    }

    public Object findByIds(MethodContext oContext) throws Throwable {
        return InfoViews.findByIds(getLoginUser(), oContext.getObjectIds());
    }

    /**
     * Base64-decodes SignData and asks the security service to verify it, under the key name
     * InfogateKey, against the UTF-8 bytes of RawData. A missing value, any failure while creating
     * the service, decoding or verifying (code 1100, wrapping the cause), or a false result throws
     * WCMException; returning normally means the check passed.
     */
    public void assertSignData(MethodContext context) throws Throwable {
        String rawData = context.getValue("RawData");
        String secret = context.getValue("SignData");

        if ((CMyString.isEmpty(rawData)) || (CMyString.isEmpty(secret))) {
            throw new WCMException(I18NMessage.get(InfoviewService.class,"InfoviewService.label1","不允许没有签名的数据提交至WCM系统！"));
        }

        int errorId = 0;
        boolean isValid = false;
        try {
            ISecurityService ss = (ISecurityService) DreamFactory.createObjectById("ISecurityService");
            byte[] signDatas = BASE64DecoderStream.decode(secret);
            isValid = ss.verify("InfogateKey", rawData.getBytes("UTF-8"), signDatas);
        } catch (Exception e) {
            throw new WCMException(1100,I18NMessage.get(InfoviewService.class,"InfoviewService.label6","验证数据有效性失败!"),e);
        }

        if (!isValid)
            throw new WCMException(1100, I18NMessage.get(InfoviewService.class,"InfoviewService.label7","无效数据,签名有误!"));
    }

    /**
     * Clears the plain files that earlier exports left in staging, copies the selected templates
     * and configs into it, zips the directory into templates.zip and returns that file, or null if
     * it was not written.
     */
    public File makeTemplatesToZip(MethodContext oContext)
            throws IOException, CMyException {
        initInfoViewTemFileUrls();
        //清空打包目录中之前导出的文件
        File[] oldFiles = new File(this.m_sWCMPath).listFiles();
        // listFiles returns null when the directory cannot be listed, so the cleanup is skipped
        // rather than failing.
        if (oldFiles != null) {
            for (File oldFile : oldFiles) {
                if (oldFile.isFile()) oldFile.delete();
            }
        }
        String infoViewIds = "";
        // Has to run after initInfoViewTemFileUrls, because it writes into m_sWCMPath.
        putInfoViewTemplateInfoOnePath(oContext.getValue("InfoViewIds"));
        CMyZip zip = new CMyZip();
        zip.setEncoding("UTF-8");
        zip.setZipFileName(this.m_sWCMTempaltesPath + "templates.zip");
        zip.addToZip(this.m_sWCMPath, false);
        zip.done();
        File file = new File(this.m_sWCMTempaltesPath + "templates.zip");
        if (file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * An empty id list returns early and nothing is copied. For example, "3,12" copies
     * template3.xml and template12.xml into staging, each with an infoviewconf_<id>.xml beside it.
     */
    public void putInfoViewTemplateInfoOnePath(String infoViewIds) throws IOException, CMyException {
        if (CMyString.isEmpty(infoViewIds)) {
            return;
        }
        String[] infoViewArr = null;
        List thisList = new ArrayList();
        String tempstr = null;
        infoViewArr = infoViewIds.split(",");
        for (int i = 0; i < infoViewArr.length; i++) {
            thisList.add(infoViewArr[i]);
        }
        InfoViews infoViews = getInfoViews();
        for (int i = 0; i < infoViews.size(); i++) {
            InfoView infoView = (InfoView) infoViews.getAt(i);
            if ((infoViewIds == null) || (infoViewIds.equals("")) || 
                    (thisList.contains(String.valueOf(infoView.getId())))) {
                String infoViewTemFileUrl = getInfoViewTemPath(infoView);
                // An infoview with no template file on disk is skipped entirely, including its
                // config XML.
                if (CMyFile.fileExists(infoViewTemFileUrl)) {
                    CMyFile.copyFile(infoViewTemFileUrl, this.m_sWCMPath + "template" + infoView.getId() + ".xml");
                    makeInfogateConfig2XML(infoView);
                }
            }
        }
    }

    private void makeInfogateConfig2XML(InfoView infoview) throws WCMException {
        new InfoviewXmlConverter().toXMLFile(infoview, this.m_sWCMPath + "infoviewconf_" + infoview.getId() + ".xml");
    }

    /**
     * Lists every infoview the login user can see, with the same page size of -1 this class uses
     * wherever it lists all infoviews.
     */
    public InfoViews getInfoViews() throws WCMException {
        WCMFilter filter = new WCMFilter();
        filter.setPageSize(-1);
        InfoViews infoViews = new InfoViews(getLoginUser());
        infoViews.open(filter);
        return infoViews;
    }

    /**
     * Given WCM_PATH /opt/wcm, staging becomes /opt/wcm/infoviewtemplates/infoviewtemps/ and the
     * zip directory /opt/wcm/infoviewtemplates/infoviewtempszip/; missing directories are created.
     */
    public void initInfoViewTemFileUrls() throws WCMException {
        String WCM_PATH = ConfigServer.getServer().getInitProperty("WCM_PATH");

        this.m_sWCMPath = (WCM_PATH + File.separator + "infoviewtemplates" 
                + File.separator + "infoviewtemps" + File.separator);
        this.m_sWCMTempaltesPath = (WCM_PATH + File.separator + "infoviewtemplates" 
                + File.separator + "infoviewtempszip" + File.separator);
        if (!CMyFile.fileExists(this.m_sWCMPath)) {
            new File(this.m_sWCMPath).mkdirs();
        }
        if (!CMyFile.fileExists(this.m_sWCMTempaltesPath))
            new File(this.m_sWCMTempaltesPath).mkdirs();
    }

    /**
     * A mapping failure is printed and gives an empty string instead of an exception.
     */
    public String getInfoViewTemPath(InfoView infoView) {
        String infoViewTemFilePath = "";
        try {
            infoViewTemFilePath = getAbsolutePath(infoView,
                    infoView.getTemplateFile());
        } catch (WCMException e) {
            e.printStackTrace();
        }
        return infoViewTemFilePath;
    }

    /**
     * Joins the mapped base, the infoview's own path and the file name with separators; for
     * example, base B, path P and file t.xml give B/P/t.xml.
     */
    public String getAbsolutePath(InfoView infoView, String fileName)
            throws WCMException {
        String sInfoViewPath = infoView.getInfoViewPath();
        String oFilePath = this.m_oFilesManMgr.mapFilePath(sInfoViewPath, 0);
        return
                oFilePath + File.separatorChar + sInfoViewPath + File.separatorChar
                        + fileName;
    }
}
