/*
 * Exposes form ("infoview") operations as context-driven service methods, each reading its
 * parameters from a MethodContext and handing off to the import service, the infoview service,
 * persistent lookups or query helpers. Import and data-query entry points require signature data:
 * importInfoViewData checks for SignData and passes it to the import service, while the query,
 * content and delete methods call assertSignData first. Uploaded and downloaded file names are
 * resolved through FilesMan and confined to the mapped base directory by isInsideBasePath.
 * Template export is stateful: initInfoViewTemFileUrls must set the two staging paths before
 * templates and config files are copied there and zipped.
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
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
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
 * 表单相关的处理服务
 */
public class InfoviewService implements IGlueServiceProvider {

	/**
	 * Import service reused across calls, so settings pushed into it (such as the select fields)
	 * stay on this instance for later imports.
	 */
	InfoViewDocImportService m_oService = null;
	
	IInfoViewService m_oInfoviewService = null;
	/**
	 * File-store mapper used by getAbsolutePath to resolve a form's directory to its storage base
	 * path.
	 */
	private FilesMan m_oFilesManMgr;
	/**
	 * Staging directory for exported templates and config files, with a trailing separator; it
	 * stays null until initInfoViewTemFileUrls runs.
	 */
	private String m_sWCMPath = null;
	/**
	 * Directory that receives templates.zip, also set only by initInfoViewTemFileUrls.
	 */
	private String m_sWCMTempaltesPath = null;
	
	public InfoviewService(){
		m_oService = new InfoViewDocImportService();
		m_oInfoviewService = new InfoViewService();
		m_oFilesManMgr = FilesMan.getFilesMan();
	}
	
	public void checkSysInfos (MethodContext _context) throws Exception {
		// Passes the raw channelid and infoviewid strings through unparsed; any validation happens
		// in the import service.
		m_oService.checkSysInfos(_context.getValue("channelid"), _context.getValue("infoviewid"));
	}

	/**
	 * 根据站点、栏目名称和表单取得对应的栏目信息
	 */
	public String retriveChannelInfo (MethodContext _context) throws Exception {
		return m_oService.retriveChannelInfo(_context.getValue("SiteId"), _context.getValue("ChannelName"), _context.getValue("InfoViewId"));
	}

	/**
	 * 导入表单数据，提交的数据必须带有签名
	 */
	public String importInfoViewData (MethodContext _context) throws Exception {

		// The body is read from the service context's stream first and from the servlet request's
		// stream only when the former is null.
		InputStream ins = _context.getServiceContext().getInputStream();

		if(ins == null) {
			ins = _context.getServiceContext().getRequest().getInputStream();
		}
		byte[] content = StreamBuddy.readFromInputStream(ins);
		String sSign = _context.getValue("SignData");
		// Only presence is checked here; the decoded signature bytes go to the import service
		// together with the content.
		if (CMyString.isEmpty(sSign)) {
			throw new WCMException(I18NMessage.get(InfoviewService.class,"InfoviewService.label1","密钥不匹配，不允许没有签名的数据提交至WCM系统！"));
		} else {
			byte[] btSignData = BASE64DecoderStream.decode(sSign);

			String sPostUser = _context.getValue("PostUser");
			//接收前端传过来的表字段的名字，对表字段进行筛选去取数据
			String sSelect = _context.getValue("SelectFields");
			// An absent SelectFields becomes an empty string rather than null before it is stored
			// on the shared import service.
			m_oService.setSelectFields(CMyString.showNull(sSelect, ""));

			String result = m_oService.importInfoViewData(content, btSignData, _context.getValue("channelid"), _context.getValue("infoviewid"), _context.getValue("documentid"), sPostUser, _context.getValue("Attribute"));
			return result;
		}
	}
	/**
	 * 自定义数据提交接口
	 * <P>API说明：提交XML数据，或在ObjectXml为空时提交Zip文件。
	 */
	public String importInfoViewDataForCustom(MethodContext _context)
			throws Exception {
		//Zip上传时，此参数为空
		String sDocXml = CMyString.decodeForCDATA(_context.getValue("ObjectXml"));
		// An empty ObjectXml with a non-empty ZipData takes the zip route; if both are empty,
		// control falls through to XML parsing of the empty string.
		if(sDocXml.isEmpty()){
			if(!CMyString.isEmpty(_context.getValue("ZipData"))){
				String fileName = _context.getValue("ZipData");
				FilesMan filesMan = FilesMan.getFilesMan();
				String sZipPath = filesMan.mapFilePath(fileName, 0);
				// Rejects a ZipData name that resolves outside the mapped base directory, for
				// example one that climbs out with "..".
				if(!isInsideBasePath(sZipPath, fileName)){
					throw new WCMException("获取文件" + fileName + "失败！");
				}
				String _sZipFile = sZipPath + fileName;
				return m_oService.importDataForCustomZip(_sZipFile,_context.getValue("channelid"), _context.getValue("infoviewid"), _context.getValue("DOCUMENTID"), _context.getValue("PostUser"),_context.getValue("Attribute"));
			}
		}
		Document xmlDoc = ServiceHelper.createInfoViewService().getDOM4JDocument(sDocXml);
		// The whole parameter map goes to the custom import, so every request value, not only the
		// named ones, is available as a document property.
		Map propertyMap = _context.getValues();
		return m_oService.importInfoViewDataForCustom(xmlDoc, _context.getValue("channelid"), _context.getValue("infoviewid"), _context.getValue("PostUser"), propertyMap);
	}	
	
	/**
	 * 查询表单列表，可按表单ID过滤
	 */
	public InfoViews queryFlowInfoviews(MethodContext _context) throws WCMException {
		int nInfoviewId = _context.getValue("InfoviewId",0);
		WCMFilter filter = _context.getExtraWCMFilter();
		if(filter == null) {
			filter = new WCMFilter();
		}
		//不分页
		filter.setPageSize(-1);
		// A non-positive or missing InfoviewId leaves the filter's where clause untouched, listing
		// every form the filter allows.
		if(nInfoviewId > 0) {
			filter.setWhere("INFOVIEWID="+nInfoviewId);
		}
		InfoViews result = new InfoViews(ContextHelper.getLoginUser());
		result.open(filter);
		return result;
	}
	
	/**
	 * 查询可用的表单列表，并标记栏目所启用的表单
	 */
	public String queryChannelUsableInfoviews (MethodContext _context)
			throws WCMException {
		int nChannelId = _context.getValue("ChannelId",0);
		int nInfoViewId = 0;
		
		if(nChannelId > 0) {
			Channel chnl = Channel.findById(nChannelId);
			if(chnl == null){
				throw new WCMException("[ID=" + nChannelId + I18NMessage.get(InfoviewService.class,"InfoviewService.label2","]的栏目不存在或已被删除！"));
			}
			// Only the first employed form is kept as the marked one; any further forms the
			// channel employs are not flagged.
			List oList = m_oInfoviewService.getEmployedInfoViews(chnl);
			//取第一个启用的表单
			InfoView infoview = null;
			if(oList != null && oList.size() > 0){
				infoview = (InfoView)oList.get(0);
			}
			// A channel with no employed form yields 0, which disables the Used marker below.
			nInfoViewId = infoview == null ? 0 : infoview.getId();
		}
		WCMFilter filter = _context.getExtraWCMFilter();
		if(filter == null) {
			filter = new WCMFilter();
		}
		//不分页
		filter.setPageSize(-1);
		InfoViews infoviews = m_oInfoviewService.getInfoViews(filter);
		// Returns null rather than an empty Infoviews element when no forms match.
		if(infoviews != null && infoviews.size() > 0){
			StringBuffer sb = new StringBuffer();
			InfoView infoview = null;
			String sNode = null;
			boolean bUsedInfoview = (nInfoViewId > 0);
			for(int i = 0; i < infoviews.size(); i++){
				infoview = (InfoView)infoviews.getAt(i);
				if(infoview != null) {
					sNode = WCMProcessServiceHelper.makeXMLNode("Id", String.valueOf(infoview.getId()));
					sNode += WCMProcessServiceHelper.makeXMLNode("Name", infoview.getName());
					// Example: the channel employs form 5 and the list holds 3 and 5; only the
					// node for 5 gets a Used child with value true.
					if(bUsedInfoview && nInfoViewId == infoview.getId()) {
						sNode += WCMProcessServiceHelper.makeXMLNode("Used", "true");
					}
					sb.append(WCMProcessServiceHelper.makeXMLNode("Infoview", sNode, false));
				}
			}
			String result = WCMProcessServiceHelper.makeXMLNode("Infoviews",sb.toString(), false) ;
			sb.setLength(0);
			return result;
		}
		return null;
	}
	
	/**
	 * 设置某个栏目启用的表单
	 */
	public void setEmployedInfoView (MethodContext _context) throws WCMException {
		int nChannelId = _context.getValue("ChannelId",0);
		int nInfoviewId = _context.getValue("InfoviewId",0);
	
		// The current host, when present, takes precedence over the ChannelId parameter, which is
		// looked up only when there is no host.
		Channel chnl = (Channel)_context.getCurrHost();
		if(chnl == null) {
			chnl = Channel.findById(nChannelId);
			if(chnl == null){
				throw new WCMException("[ID=" + nChannelId + I18NMessage.get(InfoviewService.class,"InfoviewService.label2","]的栏目不存在或已被删除！"));
			}
		}
		InfoView infoview = InfoView.findById(nInfoviewId);
		if(infoview == null){
			throw new WCMException("[ID=" + nInfoviewId + I18NMessage.get(InfoviewService.class,"InfoviewService.label3","]的表单不存在或已被删除！"));
		}

		m_oInfoviewService.setEmployedInfoView(chnl, infoview);
	}

	/**
	 * 设置验证码
	 * @throws WCMException
	 */
	public void setVerifyParamValue(MethodContext _context)throws WCMException{
		int infoviewId = _context.getValue("infoviewId",0);
		// Defaults to 1, so a request with no verifyParamValue turns the verification code on.
		int verifyParamValue = _context.getValue("verifyParamValue",1);
		// Only 0 and 1 are accepted and the form id must be positive; anything else, such as 2 or
		// id 0, ends in error 200006.
		if((verifyParamValue == 1||verifyParamValue==0)&&infoviewId>0){
				InfoView oInfoview = InfoView.findById(infoviewId);
				if(oInfoview==null){
					throw new WCMException(200006,"找不到id为["+infoviewId+"]的表单对象!");
				}
				boolean isNeedVerifycode = verifyParamValue==1?true:false;
				oInfoview.setNeedVerifycode(isNeedVerifycode);
				oInfoview.save();
		}else{
			throw new WCMException(200006,"您输入的参数不合法!请重新输入");
		}
	}
	
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
	//默认值
	private static String m_sDefaultSearchFields = "_DOCSTATUS,DOCTITLE,CRTIME,CRUSER,DOCNO,RANDOMSERIAL";
	
	/**
	 * 查询表单的搜索字段，未设置时返回默认值
	 * @return 格式为： <result><![CDATA[搜索字段]]></result>
	 */
	public String querySearchFields(MethodContext _context) throws WCMException{
		int nInfoviewId = _context.getValue("InfoviewId", 0);
		
		InfoView infoview = InfoView.findById(nInfoviewId);
		if(infoview == null){
			throw new WCMException(200006 
					,I18NMessage.get(InfoviewService.class,"InfoviewService.label4","获取ID为[") 
					+ nInfoviewId + I18NMessage.get(InfoviewService.class,"InfoviewService.label5","]的自定义表单失败！"));
		}
		// A null or empty stored value falls back to the static default field list.
		String sSearchFields = infoview.getSearchFields();
		if(sSearchFields == null || sSearchFields.length()<=0){
			//启用默认值
			sSearchFields = m_sDefaultSearchFields;
		}
		StringBuffer sbResult = new StringBuffer();
		// The fields are placed inside CDATA unescaped, matching the documented result format.
		sbResult.append("<result><![CDATA[").append(sSearchFields).append("]]></result>");
		return sbResult.toString();
	}
	
	
	public	String queryData(MethodContext _context) throws Throwable{
		// Signature check comes first, then the status parameters are rewritten before the helper
		// reads the context.
		assertSignData(_context); 
		prepareDocStatusMode(_context);
		return InfoViewNewQueryHelper.queryDataXML(_context);
	}

	public	String queryData2(MethodContext _context) throws Throwable{
		assertSignData(_context);
		prepareDocStatusMode(_context);
		// Combin defaults to false, so the second XML variant is used unless the caller asks for
		// the combined form.
		if(_context.getValue("Combin",false)){
			return InfoViewNewQueryHelper.queryDataXML(_context);
		}else{
			return InfoViewNewQueryHelper.queryDataXML2(_context);
		}
	}
	
	public	String queryData3(MethodContext _context) throws Throwable{
		assertSignData(_context);
		prepareDocStatusMode(_context);
		return InfoViewNewQueryHelper.queryDataXML3(_context);
	}
	
	public	String getDocContent(MethodContext _context) throws Throwable{
		assertSignData(_context);
		String sDocumentId = _context.getValue("DocumentId");
		int nDocId = 0;
		if(!CMyString.isEmpty(sDocumentId)){
			// A non-numeric DocumentId throws NumberFormatException from parseInt; a missing one
			// stays 0 and is rejected just below.
			nDocId = Integer.parseInt(sDocumentId);
		}
		if(nDocId==0){
			throw new WCMException("传入的文档ID必须大于0！");
		}
		com.calbedor.components.wcm.content.persistent.Document doc = com.calbedor.components.wcm.content.persistent.Document.findById(nDocId);
		if(doc==null){
			throw new WCMException("没有找到ID为【" + nDocId + "】的文档！");
		}
		int nDocFlag = doc.getFlag(); 
		// Documents whose flag is 0 are refused, so only form-flagged documents return their
		// content.
		if(nDocFlag==0){
			//非表单
			throw new WCMException("ID为【" + nDocId + "】的文档不是表单文档！");
		}
		String sContent = doc.getContent();
		return sContent;
	}
	
	public FileStore getDocFile(MethodContext _context) throws WCMException {
		String sFileName = _context.getValue("FileName");
		
		FilesMan currFilesMan = FilesMan.getFilesMan();
		String sFilePath = "";
		try{
			// The mapped path is the base directory; the requested name is appended to it after
			// the containment check.
			sFilePath = currFilesMan.mapFilePath(sFileName, 0);
		}catch(WCMException e){
			throw new WCMException("获取文件" + sFileName + "失败！");
		}
		if(!isInsideBasePath(sFilePath, sFileName)){
			throw new WCMException("获取文件" + sFileName + "失败！");
		}
		FileStore oFile = new FileService(sFilePath + sFileName);
		if(oFile.exists()){
			return oFile;
		}
		// A resolvable but absent file gives null instead of an exception.
		return null;
	}

	/**
	 * Decides whether base plus name, once canonicalized, lies strictly under the canonical base
	 * directory; an empty name or an IOException gives false.
	 */
	private static boolean isInsideBasePath(String _sBasePath, String _sFileName) {
		if(CMyString.isEmpty(_sFileName)) {
			return false;
		}
		try {
			String sBase = new File(_sBasePath == null ? "" : _sBasePath).getCanonicalPath();
			String sTarget = new File((_sBasePath == null ? "" : _sBasePath) + _sFileName).getCanonicalPath();
			// The separator is appended so that a sibling such as /data/files2 is not accepted as
			// lying under /data/files.
			String sPrefix = sBase.endsWith(File.separator) ? sBase : sBase + File.separator;
			// Example: base /data/files/ with a.txt gives /data/files/a.txt, accepted; ../x gives
			// /data/x, rejected.
			return sTarget.startsWith(sPrefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Rewrites the DocStatusMode and DocStatus2 parameters in place before a query runs; only
	 * modes 0, 1 and 2 change anything.
	 */
	private void prepareDocStatusMode(MethodContext _context){
		if( _context.getValue("DocStatusMode")!=null){
			int nDocStatusMode =  _context.getValue("DocStatusMode",0);
			// A missing statusType (-1) leaves the default status 10; any other value replaces it.
			int statusType =  _context.getValue("statusType",-1);
			int tempStatus = 10;
			if (statusType==-1) {
				tempStatus =10;
			}else{
				tempStatus = statusType;
			}
			// Example: mode 1 with no statusType sets DocStatusMode to 10 and clears DocStatus2;
			// mode 2 with statusType 15 sets DocStatus2 to 15 and clears DocStatusMode.
			switch (nDocStatusMode) {
			case 0: {
				_context.setValue("DocStatusMode", "");
				_context.setValue("DocStatus2", "");
				break;
			}
			case 1: {
				_context.setValue("DocStatusMode", tempStatus);
				_context.setValue("DocStatus2", "");
				break;
			}
			case 2: {
				_context.setValue("DocStatus2", tempStatus);
				_context.setValue("DocStatusMode", "");
				break;
			}
			}
		}
	}

	public String generaterContent(MethodContext _context) throws WCMException {
		
		User loginUser = getLoginUser();
		// The template content is built for the current login user and wrapped in a CDATA result
		// element.
		String sContent = InfoViewTemplateHelper.generateContent(_context, loginUser);
		StringBuffer sbResult = new StringBuffer();
		sbResult.append("<result><![CDATA[").append(sContent).append("]]></result>");
		return sbResult.toString();
	}

	public void deleteData(MethodContext _context) throws Throwable {
		assertSignData(_context);
		String sDocumentIds = _context.getValue("DocumentIds");
		// Drop defaults to true and is passed unchanged to every DocumentMgr.delete call.
		boolean bDrop = _context.getValue("Drop", true);
		// The context is set to the system user before the login user is read, so the id lookup
		// and the deletes use the user this context yields.
		ContextHelper.initContext(User.getSystem());
		User loginUser = getLoginUser();
		// DocumentIds is handed over as one string; entries that come back null are skipped.
		Documents documents = Documents.findByIds(loginUser, sDocumentIds);
		DocumentMgr oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
		int nSize = documents.size();
		for(int i = 0; i < nSize; i++){
			com.calbedor.components.wcm.content.persistent.Document document = (com.calbedor.components.wcm.content.persistent.Document)documents.getAt(i);
			if(document != null){
				Channel channel = document.getChannel();
				oDocumentMgr.delete(document, channel, bDrop);
			}
		}
	}

	/**
	 * The generic provider operations below are empty: delete does nothing, the lookups return
	 * null and save returns 0.
	 */
	@Override
	public void delete(MethodContext context) throws Throwable {
	
	}

	@Override
	public Object query(MethodContext context) throws Throwable {
		return null;
	}

	@Override
	public int save(MethodContext context) throws Throwable {
		return 0;
	}

	@Override
	public Object findById(MethodContext context) throws Throwable {
		return null;
	}

	@Override
	public Object findByIds(MethodContext context) throws Throwable {
		return null;
	}
	
	/**
	 * Verifies that SignData, Base64-decoded, is a valid signature of RawData's UTF-8 bytes under
	 * the InfogateKey key, rejecting the call otherwise.
	 */
	public void assertSignData(MethodContext _context) throws Throwable{
		//验证签名
		String sRawData = _context.getValue("RawData");
		String sSignData = _context.getValue("SignData");
		// Either value missing or empty fails before any security service is created.
		if(CMyString.isEmpty(sRawData) || CMyString.isEmpty(sSignData)) {
			throw new WCMException(I18NMessage.get(InfoviewService.class,"InfoviewService.label1","不允许没有签名的数据提交至WCM系统！"));
		}else {
			boolean zVerify = false;
			try{
				ISecurityService service = (ISecurityService)DreamFactory.createObjectById("ISecurityService");
				byte []btSignData = BASE64DecoderStream.decode(sSignData);
				zVerify = service.verify("InfogateKey", sRawData.getBytes("utf-8"), btSignData);
			}catch(Exception e){
				throw new WCMException(1100,I18NMessage.get(InfoviewService.class,"InfoviewService.label6","验证数据有效性失败!"),e);
			}
			if( !zVerify ) {
				throw new WCMException(1100,I18NMessage.get(InfoviewService.class,"InfoviewService.label7","无效数据,签名有误!"));
			}
		}
	}
	
	/**
	 * 打包表单模板接口
	 * @param _context
	 * @return 打包后的zip文件，不存在时返回null
	 */
	public FileStore makeTemplatesToZip(MethodContext _context)throws IOException,CMyException{
		// Must run first because the cleanup, copy and zip steps below all use the staging paths
		// it sets.
		initInfoViewTemFileUrls();
		//清空打包目录中之前导出的文件
		File[] oldFiles = new File(m_sWCMPath).listFiles();
		if(oldFiles != null){
			for(File oldFile : oldFiles){
				// Only plain files are removed; subdirectories of the staging directory stay and
				// are zipped with the new files.
				if(oldFile.isFile()) oldFile.delete();
			}
		}
		
		String sInfoviewIds="";
		sInfoviewIds =  _context.getValue("InfoViewIds");
		putInfoViewTemplateInfoOnePath(sInfoviewIds);
		CMyZip oMyZip = new CMyZip();
		oMyZip.setEncoding("utf-8");
		oMyZip.setZipFileName(m_sWCMTempaltesPath + "templates.zip");
		//压缩该目录下的所有文件
		oMyZip.addToZip(m_sWCMPath, false);
		oMyZip.done();
		FileStore file = new FileService(m_sWCMTempaltesPath + "templates.zip");
		if(file.exists()){
			return file;
		}else{
			return null;
		}
	}
	/**
	 * 将指定表单的模板以及配置文件导出到打包目录
	 * @param _infoviewids 逗号分隔的表单ID
	 */
	public void putInfoViewTemplateInfoOnePath(String _infoviewids) throws IOException,CMyException{
		
		// An empty id list exports nothing, so the zip then holds only what the staging directory
		// kept.
		if(CMyString.isEmpty(_infoviewids)) return;
		ArrayList aIdList = new ArrayList();
		String[] ids = null;
			ids = _infoviewids.split(",");
		for(int k=0;k<ids.length;k++){
			// Ids are kept as exact strings, so "1, 2" stores " 2", which matches no form id.
			aIdList.add(ids[k]);
		}
		
		// Every form visible to the login user is scanned and filtered against the requested ids.
		InfoViews oInfoViews = getInfoViews();
		for(int i=0; i< oInfoViews.size(); i++){
			InfoView oInfoView = (InfoView)oInfoViews.getAt(i);
			if(_infoviewids==null||_infoviewids.equals("")||aIdList.contains(String.valueOf(oInfoView.getId())) ){
				//取得表单模板文件的路径
				String infoTemPath = getInfoViewTemPath(oInfoView);
				//模板文件存在，则复制到指定的目录
				if(CMyFile.fileExists(infoTemPath)){
					// Each exported form produces template<id>.xml plus infoviewconf_<id>.xml, and
					// only when its template file exists.
					CMyFile.copyFile(infoTemPath, m_sWCMPath + "template" + oInfoView.getId() + ".xml");
					//生成配置信息的xml数据文件
					makeInfogateConfig2XML(oInfoView);
				}
			}
			
		}
	}
	
	/**
	 * 根据表单生成配置信息的xml文件
	 */
	private void makeInfogateConfig2XML(InfoView  oInfoView)throws WCMException{
		InfoviewXmlConverter infoviewConveter = new InfoviewXmlConverter();
		//表单配置文件的输出路径
		String srcXMLFile = m_sWCMPath + "infoviewconf_" + oInfoView.getId() + ".xml";
		infoviewConveter.toXMLFile(oInfoView, srcXMLFile);
	}
	public InfoViews  getInfoViews() throws WCMException{
		WCMFilter filter = new WCMFilter();
		// A page size of -1 loads all forms in one list.
		filter.setPageSize(-1);
		InfoViews result = new InfoViews(getLoginUser());
		result.open(filter);
		return result;
	}
	
	/**
	 *　1.得到文件存储根目录 <br>
	 *　2.构造模板目录和压缩文件目录名称 <br>
	 *　3.如果以上文件目录及子目录不存在，则创建
	 */
	public void initInfoViewTemFileUrls() throws WCMException{
		String sWcmUrl = ConfigServer.getServer().getInitProperty("WCM_PATH");
		//模板及配置文件存储的路径，格式为：WCM_PATH/infoviewtemplates/infoviewtemps/
		m_sWCMPath = sWcmUrl + File.separator +  "infoviewtemplates"+ File.separator + "infoviewtemps" + File.separator;
		//压缩文件存储的路径，格式为：WCM_PATH/infoviewtemplates/infoviewtempszip/
		m_sWCMTempaltesPath = sWcmUrl + File.separator +  "infoviewtemplates"+ File.separator + "infoviewtempszip" + File.separator;
		boolean bIsExists = CMyFile.fileExists(m_sWCMPath);
		// Directories are created only when missing, so repeated calls leave existing content in
		// place.
		if(!bIsExists){
			FileStore oFile = new FileService(m_sWCMPath);
			oFile.mkdirs();
		}
		//如果文件夹不存在，创建出来
		bIsExists = CMyFile.fileExists(m_sWCMTempaltesPath);
		if(!bIsExists){
			FileStore oFile = new FileService(m_sWCMTempaltesPath);
			oFile.mkdirs();
		}

	}
	/**
	 * 返回表单模板文件的路径，出错时返回空串
	 * @param _oInfoView
	 * @return
	 */
	public String getInfoViewTemPath(InfoView  _oInfoView) {
		String filePath = "";
		try {
			filePath = getAbsolutePath(_oInfoView, _oInfoView.getTemplateFile());
		} catch (WCMException ex) {
			// Resolution errors are printed and swallowed, leaving the empty-string result.
			ex.printStackTrace();
		}
		return filePath;
	}
	
	/**
	 * 依据表单目录，获取表单文件在文件存储上的绝对路径
	 */
	public String getAbsolutePath(InfoView _oInfoView, String sFileName) throws WCMException {		// get base path first
		String sInfoViewPath = _oInfoView.getInfoViewPath();
		String sBasePath = m_oFilesManMgr.mapFilePath(sInfoViewPath, 0);
		// Example: if the base maps to B, form path IV and file t.xml give B/IV/t.xml, with the
		// platform separator.
		return sBasePath + File.separatorChar + sInfoViewPath
				+ File.separatorChar + sFileName;
	}

}
