/*
 * Publishes a custom form for the TRS_INFOVIEWS tag. parse picks the form, either by INFOVIEWID or
 * as the first form employed by the host object, and selects the views to publish. It stores the
 * form, host id, views and a resource map in the context's extra attributes, where the map holds
 * script tags, stylesheet links and a hidden-field form. Only after that does it parse the child
 * items. A TRS_INFOVIEWPAGE child is parsed once per view, with KEY_INFOVIEW_VIEW set to that view
 * so TagParserInfoViewPage can read it, and the result array then holds the main page first and
 * one page per view after it.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.domain.tagparser.TagParseResults;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.infoview.InfoViewConfig;
import com.calbedor.components.infoview.InfoViewEmployMgr;
import com.calbedor.components.infoview.InfoViewMgr;
import com.calbedor.components.infoview.config.GatewayConfig;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewView;
import com.calbedor.components.infoview.persistent.InfoViewViews;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * TagParserInfoViews 标签的解释类
 */
public class TagParserInfoViews implements ITagParser {
	/**
	 * These keys are shared with TagParserInfoViewPage, which reads the form and view from the
	 * same extra-attribute map; KEY_INFOVIEW_VIEW is overwritten for each view during parseItems.
	 */
	public static final String KEY_INFOVIEW_VIEW 	= 	"InfoViews.InfoViewView";	// 当前特定视图
	public static final String KEY_INFOVIEW_VIEWS	= 	"InfoViews.InfoViewViews";	// 当前表单指定的所有视图
	public static final String KEY_HOSTID			=	"InfoViews.HostId";			// 当前表单所在的目录ID
	public static final String KEY_INFOVIEW         =   "InfoViews.InfoView";       // 当前表单对象
	
	//表单提交相关的资源环境
	public static final String KEY_INFOVIEW_RESOURCE=	"InfoViews.Resource";		// 表单发布相关资源环境,存放HashMap,里面的key为:js,css,form
	
	/**
	 * Lazily built descriptor shared by all instances.
	 */
	private static TagBeanInfo s_TagBeanInfo=null;
    
	/**
	 * 将该类中支持的属性全部告知TagManager 
	 */
	public TagBeanInfo getBeanInfo()
    {
        TagBeanAttrInfo tbai=null;
        // Built once; all eight declared attributes are optional, and INFOVIEWID is the only
        // integer one.
        if(s_TagBeanInfo == null){
            TagBeanInfo tbi=new TagBeanInfo();
            tbi.setName("TRS_INFOVIEWS");
            tbi.setDesc("TRS_INFOVIEWS");
            tbi.setType(TagBeanInfo.BodyType.IGNORE);
            //InfoView id
            tbai= new TagBeanAttrInfo();
            tbai.setName("INFOVIEWID");
            tbai.setDesc("INFOVIEWID");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);
            //是否发布所有视图
            tbai= new TagBeanAttrInfo();
            tbai.setName("PUBALL");
            tbai.setDesc("PUBALL");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);
            //要发布的视图列表
            tbai= new TagBeanAttrInfo();
            tbai.setName("PUBVIEWNAMES");
            tbai.setDesc("PUBVIEWNAMES");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);
            //表单提交的URL地址
            tbai= new TagBeanAttrInfo();
            tbai.setName("POSTACTION");
            tbai.setDesc("POSTACTION");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);
            //文件上传URL地址
            tbai= new TagBeanAttrInfo();
            tbai.setName("FILEACTION");
            tbai.setDesc("FILEACTION");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);
            //是否启用验证码
            tbai= new TagBeanAttrInfo();
            tbai.setName("VERIFYCODE");
            tbai.setDesc("VERIFYCODE");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);
            //验证码图片URL地址
            tbai= new TagBeanAttrInfo();
            tbai.setName("VERIFYCODEURL");
            tbai.setDesc("VERIFYCODEURL");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);
            //文件下载URL地址
            tbai= new TagBeanAttrInfo();
            tbai.setName("READFILEURL");
            tbai.setDesc("READFILEURL");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);
            
            s_TagBeanInfo=tbi;
        }
		return s_TagBeanInfo;
    }
	

    /**
     * 输入TagItem对象
     */
    public void setTagItem(TagItem _item){}

    /**
     * 标签分析
     */
    public TemplateQuote[] analyzeQuotes(IPublishFolder _root){
        return null;
    }

    /**
     * 执行发布
     * @param _context PublishTagContext
     * @return String[]
     */
    public String[] parse(PublishTagContext _context) throws WCMException{
        InfoView oInfoView = null;       //目标表单   
        InfoViewEmployMgr m_oIVEmployMgr = null;
        m_oIVEmployMgr = (InfoViewEmployMgr)DreamFactory.createObjectById("InfoViewEmployMgr");
        // obj may be null. KEY_HOSTID is then not stored, but getFormAction later throws for a
        // missing host object.
        CMSObj obj = _context.getUpperHost().getSubstance();
      
        //1. 获得表单对象
        int nInfoViewID = _context.getAttribute("INFOVIEWID", 0);
        if(nInfoViewID > 0){
            oInfoView = InfoView.findById(nInfoViewID);
            //检查表单合法性
            if(oInfoView == null){
                // An explicit id that finds no form is an error rather than a fallback to the
                // host's forms.
                throw new WCMException(I18NMessage.get(TagParserInfoViews.class, "TagParserInfoViews.label1", "指定的InfoView[Id=") + nInfoViewID + I18NMessage.get(TagParserInfoViews.class, "TagParserInfoViews.label2", "]无效!"));
            }
        }else{
            List list = m_oIVEmployMgr.getEmployedInfoViews(obj);
            if(list != null && list.size() > 0){
                oInfoView = (InfoView) list.get(0);
            }
            if (oInfoView==null){
                throw new WCMException(I18NMessage.get(TagParserInfoViews.class, "TagParserInfoViews.label3", "当前栏目没有配置正确的自定义表单!"));
            }
        }
        //2. 获得要发布的视图（如果当前表单有视图）
        boolean bPublishAll = _context.getAttribute("PUBALL", false);
        String sPubViewNames = _context.getAttribute("PUBVIEWNAMES");
        // An empty PUBVIEWNAMES behaves like PUBALL, so the tag publishes every publicly fillable
        // view unless names are listed.
        InfoViewView[] oPubViews = getPublishViews(oInfoView, bPublishAll, sPubViewNames);
        if(oPubViews == null || oPubViews.length == 0){//表单没有任何视图
            throw new WCMException(I18NMessage.get(TagParserInfoViews.class, "TagParserInfoViews.label4", "当前表单没有任何可发布的视图!"));
        }
        //3. 将当前表单与它所有的待发布的视图放在上下文中
        Map mapExtra = _context.getExtraAttributes();
        // A new map is created and attached when the context has none, so child parsers that call
        // getExtraAttributes see the same map.
        if(mapExtra == null){
            mapExtra = new HashMap(4);
            _context.setExtraAttributes(mapExtra);
        }
        mapExtra.put(KEY_INFOVIEW, oInfoView);
        if(obj != null){
            mapExtra.put(KEY_HOSTID, new Integer(obj.getId()));
        }
        mapExtra.put(KEY_INFOVIEW_VIEWS, oPubViews);
        //4. 设定标签的资源环境
        HashMap hsMoreInfo = new HashMap();
        hsMoreInfo.put("infoview", oInfoView);
        hsMoreInfo.put("cmsobj", obj);
        // The resource map is built before the children are parsed, so child tags can read it from
        // the context.
        mapExtra.put(KEY_INFOVIEW_RESOURCE, buildResourceEnv(_context, hsMoreInfo));
        List children = _context.getTagItem().getChildren();
        // Returns null when the tag has no child items.
        String[] saResult = parseItems(children, _context, oPubViews);
        return saResult;        
    }
    
    /**
     * 提交表单需要的资源，包括：js，css和form，使用HashMap方式返回，里面的key为：js,css,form
     */
    private HashMap buildResourceEnv(PublishTagContext _context, HashMap _hsMoreInfo) throws WCMException{
        InfoViewMgr ivManager = (InfoViewMgr)DreamFactory.createObjectById("InfoViewMgr");
        InfoViewConfig oConfig = ivManager.getInfoViewConfig();
        HashMap hsResult = new HashMap(); 
        // The prefix keeps the ${ROOT_PATH} placeholder as literal text; setStrEndWith only
        // guarantees the trailing slash, which is already present here.
        String sPrefix = "${ROOT_PATH}images/infoview/";
        sPrefix = CMyString.setStrEndWith(sPrefix, '/');
        hsResult.put("js", getScripts(oConfig, sPrefix));
        hsResult.put("css", getStyles(oConfig, sPrefix));
        hsResult.put("form", getFormAction(oConfig, sPrefix, _context, _hsMoreInfo));
        return hsResult;
    }  

	/**
	 * 创建InfoView的一些属性值，如Encoding和验证码信息
	 * @param _context，与标签设定的属性有关，如验证码的url与是否激活
	 */
	private FormProperty buildProps(PublishTagContext _context, InfoView oCurrInfoView, int nHostId) throws WCMException{         
		// The title falls back to the form's name when INFOVIEWTITLE is empty. VERIFYCODE and
		// RESETBUTTON default to false when absent.
		FormProperty oProperty = new FormProperty();
		oProperty.setSelfURL(_context.getPageHttpPath());
		oProperty.setGateWayInitPage(_context.getAttribute("INITPAGE"));
		oProperty.setChannelID(nHostId);
		// The site id is taken from the publish root, while the channel id comes from the host
		// object passed in.
		oProperty.setSiteID(_context.getRoot().getId());
		String sInfoviewTitle = _context.getAttribute("INFOVIEWTITLE");
		if(CMyString.isEmpty(sInfoviewTitle)){
			sInfoviewTitle = oCurrInfoView.getName();
		}
		oProperty.setInfoviewTitle(sInfoviewTitle);
		oProperty.setFileAction(_context.getAttribute("FILEACTION"));
		oProperty.setFormEncoding(_context.getPageElement().getEncoding());
		oProperty.setVerifyCodeEnable(_context.getAttribute("VERIFYCODE", false));
		oProperty.setVerifyCodeURL(_context.getAttribute("VERIFYCODEURL"));
        oProperty.setReadFileURL(_context.getAttribute("READFILEURL"));
        oProperty.setResetButton(_context.getAttribute("RESETBUTTON", false));
		return oProperty;
	}
	
    /**
     * 获得表单提交相关的网关属性值
     */
    private void buildPropertyForGateway(FormProperty _oProperty, InfoViewConfig oConfig){     
        GatewayConfig oGatewayConfig = oConfig.getGatewayConfig();
        // Copies only the gateway page properties from the manager's configuration onto the form
        // property.
        _oProperty.setGatewayPageProperties(oGatewayConfig.getGatewayPageProperties());
    }     
    
    /**
     * 创建Form的隐藏字段，包含与信息提交与文件提交相关的URL地址
     */
    private String getFormAction(InfoViewConfig _config, String _prefix, PublishTagContext _context, HashMap _moreInfo) throws WCMException{
        StringBuffer sb = new StringBuffer();
        
        //1. 获得InfoView对象、频道对象
        InfoView oInfoView = (InfoView) _moreInfo.get("infoview");
        // Both lookups read the map that parse fills with the keys "infoview" and "cmsobj".
        if(oInfoView == null){
            throw new WCMException(I18NMessage.get(TagParserInfoViews.class, "TagParserInfoViews.label5", "无效的表单,无法发布!"));
        }
        CMSObj cmsObj = (CMSObj)_moreInfo.get("cmsobj");
        if (cmsObj == null){
            throw new WCMException(I18NMessage.get(TagParserInfoViews.class, "TagParserInfoViews.label6", "无效的频道,无法发布!"));
        }
            
        //2. 获得一些单独的属性值
        FormProperty oFormProperty = buildProps(_context, oInfoView, cmsObj.getId());
        
        //3.取InfoViewMgr上配置的发布所需相关信息config来填充oFormProperty的gateway相关属性
        buildPropertyForGateway(oFormProperty, _config);
        // normalize runs after the gateway properties are set and before any getter is used to
        // build the markup.
        oFormProperty.normalize();  
        //4. 构建表单中的静态信息，包括表单提交的URL地址
        sb.append("<form name=\"frmAction\" id=\"frmAction\" ");
        sb.append("action=\"");
        sb.append(oFormProperty.getFormAction());
        sb.append("\">");
        
        //5. 文件提交有关隐藏字段
        sb.append(this.makeHiddenFieldStr("fileuploadurl", oFormProperty.getFileAction()));
        sb.append(this.makeHiddenFieldStr("readfileurl", oFormProperty.getReadFileURL()));
        //验证码有关信息
        sb.append(this.makeHiddenFieldStr("verifycode", oFormProperty.isVerifyCodeEnable()? "1" : "0"));
        sb.append(this.makeHiddenFieldStr("verifycodeurl", oFormProperty.getVerifyCodeURL()));
        sb.append(this.makeHiddenFieldStr("ValidVerifycodeUrl", oFormProperty.getValidVerifycodeUrl()));
        //网关初始化

        sb.append(this.makeHiddenFieldStr("GateWayInit", oFormProperty.getGateWayInitPage()));
        
        //网关页面中的额外的属性，有可能覆盖前面，所以放后面
        Map nonReservedProps = oFormProperty.getNonReservedGatewayPageProps();
        if(nonReservedProps != null && nonReservedProps.size() > 0){
            Iterator entries = nonReservedProps.entrySet().iterator();
            while(entries.hasNext()){
                Map.Entry entry = (Map.Entry)entries.next();
                sb.append(this.makeHiddenFieldStr((String)entry.getKey(), (String)entry.getValue()));
            }
        }
        //6. 表单、频道、站点等基本信息
        sb.append(this.makeHiddenFieldStr("encoding", oFormProperty.getFormEncoding()));
        sb.append(this.makeHiddenFieldStr("InfoViewId", String.valueOf(oInfoView.getId())));
        sb.append(this.makeHiddenFieldStr("ChannelId", String.valueOf(oFormProperty.getChannelID())));
        sb.append(this.makeHiddenFieldStr("SiteId", String.valueOf(oFormProperty.getSiteID())));
        sb.append(this.makeHiddenFieldStr("NeedInit", String.valueOf(oFormProperty.getNeedInit())));
        sb.append(this.makeHiddenFieldStr("resourcebase", _prefix));
        sb.append(this.makeHiddenFieldStr("InfoviewTitle", oFormProperty.getInfoviewTitle()));
        sb.append(this.makeHiddenFieldStr("CachedInfoviewId"));
        sb.append(this.makeHiddenFieldStr("JustCached"));
        sb.append(this.makeHiddenFieldStr("CachedInfoviewId"));
        //7. 处理TextArea
        sb.append("<textarea style=\"display:none\" name=\"ObjectXML\">");
        sb.append(oInfoView.getTemplateFileContent());
        sb.append("</textarea>");
        //8. 完成
        sb.append("</form>");
        return sb.toString();
    }
    
    /**
     * 生成隐藏字段字符串
     */
    private String makeHiddenFieldStr(String _sFieldName){
        return makeHiddenFieldStr(_sFieldName, null);
    }
    
    /**
     * 生成隐藏字段字符串
     */
    private String makeHiddenFieldStr(String _sFieldName, String _sFieldValue){
        // An empty name produces no markup at all. A null value becomes an empty value attribute,
        // so ("SiteId", "5") yields <input name="SiteId" type="hidden" value="5">.
        if(CMyString.isEmpty(_sFieldName)){
            return "";
        }
        _sFieldValue = _sFieldValue == null? "" : _sFieldValue;
        return "<input name=\"" + _sFieldName + "\" type=\"hidden\" value=\"" + _sFieldValue + "\">";
    }    
    
    /**
     * 获得JS文件的装载信息
     */
    private String getScripts(InfoViewConfig oConfig, String _sPrefix){
        StringBuffer sbResult = new StringBuffer();
        // Each comma-separated script name from the configuration is prefixed with the resource
        // base. For "a.js,b.js", two tags with src ${ROOT_PATH}images/infoview/a.js and .../b.js
        // are written before the two fixed scripts, which are always appended last.
        String[] saScript = CMyString.split(oConfig.getScriptURI(), ",");
        for(int i = 0; i < saScript.length; i++){
            sbResult.append("<script language='JavaScript' src='");
            sbResult.append(_sPrefix);
            sbResult.append(saScript[i]);
            sbResult.append("'></script>\n");
        }
        //加载与发布设定有关的js
        sbResult.append("<script language='JavaScript' src='");
        sbResult.append(_sPrefix);
        sbResult.append("CTRSButton.js");
        sbResult.append("'></script>\n");
        sbResult.append("<script language='JavaScript' src='");
        sbResult.append(_sPrefix);
        sbResult.append("infoview_publish.js");
        sbResult.append("'></script>\n");
        return sbResult.toString();
    }
    
    /**
     * 获得CSS文件的装载信息
     */
    private String getStyles(InfoViewConfig oConfig, String _sPrefix){
        StringBuffer sbResult = new StringBuffer();
        // Same prefixing as the scripts, one link per comma-separated name, with no fixed
        // stylesheets added.
        String[] saStyle = CMyString.split(oConfig.getStyleURI(), ",");
        for(int i = 0; i < saStyle.length; i++){
            sbResult.append("<link rel='stylesheet' type='text/css' href='");
            sbResult.append(_sPrefix);
            sbResult.append(saStyle[i]);
            sbResult.append("'>\n");
        }
        return sbResult.toString();
    }
    
    /**
     * 解析子标签，遇到TRS_INFOVIEWPAGE标签时为每个视图生成一个页面
     *
     * @param _items List
     * @param _context PublishTagContext
     * @param oPubViews InfoViewView[]
     * @return String[]
     */
    private String[] parseItems(List _items,
                                PublishTagContext _context, InfoViewView[] oPubViews) throws WCMException{
        // Returns null for no children, and parse passes that null straight back.
        if(_items == null || _items.isEmpty()){
            return null;
        }
        Map mapExtra = _context.getExtraAttributes();
        String[] result = null;
        String[] multiPages = null;//多视图的结果
        TagParseResults parseResults = new TagParseResults();
        try{
            for(int nItemIndex = 0; nItemIndex < _items.size(); nItemIndex++){
                Object item = _items.get(nItemIndex);
                //处理字符串
                if(item instanceof String){
                    parseResults.append((String)item);
                }else{
                    //处理标签
                    TagItem tagItem = (TagItem)item;
                    //判定是否为TRS_INFOVIEWPAGE标签
                    if("TRS_INFOVIEWPAGE".equalsIgnoreCase(tagItem.getName())){//处理TRS_INFOVIEWPAGE标签
                        // The iframe markup goes into the main page in place of the
                        // TRS_INFOVIEWPAGE tag, one iframe per view.
                        String[] aViewPageUrls = getViewPageUrls(_context, oPubViews.length);//从第1个开始编号
                        parseResults.append(new String[]{generateIframe(aViewPageUrls)});
                        //处理视图结果多个之间的关系
                        multiPages = new String[oPubViews.length + 1];
                        //视图页面从第2个位置开始（第1个为主页面）
                        for(int nViewIndex = 0; nViewIndex < oPubViews.length; nViewIndex++){
                            InfoViewView oPubView = oPubViews[nViewIndex];
                            mapExtra.put(TagParserInfoViews.KEY_INFOVIEW_VIEW, oPubView);//放的是InfoViewView
                            String[] arrTmp = TagParseHelper.parseItem(tagItem, _context);
                            // A view whose parse returns nothing leaves its slot null.
                            if(arrTmp!=null&&arrTmp.length>0){//结果放在数组第2下标开始的位置
                            	multiPages[nViewIndex + 1] = arrTmp[0];
                            }
                        }
                    }else{//处理其它标签
                        String[] results = TagParseHelper.parseItem(tagItem, _context);
                        if(results != null){
                            parseResults.append(results);
                        }
                    }
                }
            }
            if(multiPages != null){
                // Takes only the first element of the accumulated results as the main page.
                multiPages[0] = (String)parseResults.toStrArray()[0];
                result = multiPages;
            }else{
                result = (String[])parseResults.toStrArray();
            }
        }finally{
            // Clearing in finally runs whether parsing succeeded or threw.
            parseResults.clear();
        }
        return result;
    }
    
    /**
     * 获得视图页面的输出文件
     * @param _context PublishTagContext
     * @return String[]
     */
    private String[] getViewPageUrls(PublishTagContext _context, int nLength){
        // Without a template the names default to infoview_multi_N.htm.
        String[] aViewPageUrls;
        Template oTemplate = _context.getPageContext().getTemplate();
        String sFileName = "infoview_multi";
        String sFileExt = "htm";
        if(oTemplate != null){
            sFileName = oTemplate.getOutputFileName();
            sFileExt = oTemplate.getOutputFileExt();
        }
        aViewPageUrls = new String[nLength];
        for(int i = 0 ; i < nLength; i++){
            // For output name "index", extension "html" and 3 views, this gives index_1.html,
            // index_2.html and index_3.html, in the same view order that parseItems uses to fill
            // positions 1 to 3 of the result.
            aViewPageUrls[i] = sFileName + "_" + (i + 1) + "." + sFileExt;
        }
        return aViewPageUrls;
    }
    
    /**
     * 生成IFRAME元素
     */
    private String generateIframe(String[] _viewPageUrls){
        StringBuffer sbResult = new StringBuffer();
        for(int i = 0 ; i < _viewPageUrls.length; i++){
            // Iframe ids are numbered from 1 like the file names; the first frame is visible and
            // every later one gets display:none.
            sbResult.append("<iframe id=\"infoview_multiview_");
            sbResult.append(i + 1);
            sbResult.append("\" src=\"");
            sbResult.append(_viewPageUrls[i]);
            sbResult.append("\" style=\"width:100%;height:100%;");
            if(i != 0){//只有第1个显示，其余的都隐藏
                sbResult.append("display:none;");
            }
            sbResult.append("\" frameborder=0 scrolling=no></iframe>");
        }
        return sbResult.toString();
    }

    /**
     * 获得所有待公开填报与提交的视图
     */
    public InfoViewView[] getPublishViews(InfoView _oInfoView, boolean _bPushlishAll, String sPubViewNames) throws WCMException{
        Vector vPublishViews = new Vector();
        InfoViewView[] oResult = null;
        InfoViewViews allViews = InfoViewViews.findBy(_oInfoView);
        //是否发布所有可填报的视图
        if(_bPushlishAll || CMyString.isEmpty(sPubViewNames)){
            for(int i = 0; i < allViews.size(); i++){
                InfoViewView aView = (InfoViewView) allViews.getAt(i);
                if(aView.isPublicFill()){
                    vPublishViews.add(aView);
                }
            }
        }else{//只发布指定的视图
            HashMap hsViewNames = new HashMap();
            // Names are matched exactly after splitting on commas, with no trimming, so "a, b"
            // looks for " b" and does not match a view named "b".
            String[] aPubViewNames = sPubViewNames.split(",");
            for(int i = 0; i < aPubViewNames.length ; i++){
                hsViewNames.put(aPubViewNames[i], "");
            }
            for(int i = 0; i < allViews.size(); i++){
                InfoViewView aView = (InfoViewView) allViews.getAt(i);
                if(aView.isPublicFill() && hsViewNames.containsKey(aView.getName())){
                    vPublishViews.add(aView);
                }
            }
        }
        // The array is never null but may be empty, a case parse rejects; its order follows the
        // order of the form's views.
        oResult = new InfoViewView[vPublishViews.size()];
        vPublishViews.toArray(oResult);
        return oResult;
    }

    public void clear(){
    }
}
