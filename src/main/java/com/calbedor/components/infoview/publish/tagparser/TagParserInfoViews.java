/*
 * Handles the form container tag by first choosing an info-view form. The form is the one named by
 * INFOVIEWID or, without it, the first form the host object employs. It then chooses the form's
 * publishable views. The form, host id, views and a generated resource map (script tags,
 * stylesheet links and a hidden-field form) go into the context's extra attributes under the KEY_
 * constants. Child tags are then parsed against that map. A page child tag produces one iframe per
 * view in the shared output and is parsed once per view with KEY_INFOVIEW_VIEW switched to that
 * view. The result holds the shared content at index 0 and then each view's output.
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

public class TagParserInfoViews implements ITagParser
{
	/**
	 * Keys into the context's extra attribute map; TagParserInfoViewPage reads the form and the
	 * current view through KEY_INFOVIEW and KEY_INFOVIEW_VIEW.
	 */
	public static final String KEY_INFOVIEW_VIEW = "InfoViews.InfoViewView";
	public static final String KEY_INFOVIEW_VIEWS = "InfoViews.InfoViewViews";
	public static final String KEY_HOSTID = "InfoViews.HostId";
	public static final String KEY_INFOVIEW = "InfoViews.InfoView";
	public static final String KEY_INFOVIEW_RESOURCE = "InfoViews.Resource";

	/**
	 * Lazily built tag description, shared by all instances once the first getBeanInfo call fills
	 * it.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	@Override
	public TagBeanInfo getBeanInfo()
	{
		if (s_TagBeanInfo == null)
		{
			TagBeanInfo tBeanInfo = null;
			tBeanInfo = new TagBeanInfo(); 
			// 设置标签名称
			tBeanInfo.setName("TRS_INFOVIEWS");
			// 描述:TRS标签
			tBeanInfo.setDesc("TRS_INFOVIEWS"); 
			// 设置标签类型
			tBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);	

			// 设置表单ID属性信息
			TagBeanAttrInfo attrSplit = new TagBeanAttrInfo();
			// Optional form id; parse reads it with a default of 0 and treats any value of 0 or
			// below as not given.
			attrSplit.setName("INFOVIEWID");
			attrSplit.setDesc("INFOVIEWID");
			attrSplit.setType(TagBeanAttrInfo.Type.INTEGER);
			attrSplit.setRequired(false);
			tBeanInfo.addAttrInfo(attrSplit);
			
			// 设置是否发布全部视图属性信息
			attrSplit = new TagBeanAttrInfo();
			// Declared as a string but read by parse as a boolean defaulting to false; when true,
			// PUBVIEWNAMES is ignored.
			attrSplit.setName("PUBALL");
			attrSplit.setDesc("PUBALL");
			attrSplit.setType(TagBeanAttrInfo.Type.STRING);
			attrSplit.setRequired(false);
			tBeanInfo.addAttrInfo(attrSplit);
			
			// 设置视图名称属性信息
			attrSplit = new TagBeanAttrInfo();
			// Comma-separated view names, matched exactly against view names in getPublishViews.
			attrSplit.setName("PUBVIEWNAMES");
			attrSplit.setDesc("PUBVIEWNAMES");
			attrSplit.setType(TagBeanAttrInfo.Type.STRING);
			attrSplit.setRequired(false);
			tBeanInfo.addAttrInfo(attrSplit);
			
			// 设置表单行为属性信息
			attrSplit = new TagBeanAttrInfo();
			attrSplit.setName("POSTACTION");
			attrSplit.setDesc("POSTACTION");
			attrSplit.setType(TagBeanAttrInfo.Type.STRING);
			attrSplit.setRequired(false);
			tBeanInfo.addAttrInfo(attrSplit);
			// 设置表单文件上传行为属性信息
			attrSplit = new TagBeanAttrInfo();
			// Passed through buildProps into the hidden fileuploadurl field.
			attrSplit.setName("FILEACTION");
			attrSplit.setDesc("FILEACTION");
			attrSplit.setType(TagBeanAttrInfo.Type.STRING);
			attrSplit.setRequired(false);
			tBeanInfo.addAttrInfo(attrSplit);
			
			// 验证码
			attrSplit = new TagBeanAttrInfo();
			// Read as a boolean defaulting to false and rendered as the hidden verifycode value
			// "1" or "0".
			attrSplit.setName("VERIFYCODE");
			attrSplit.setDesc("VERIFYCODE");
			attrSplit.setType(TagBeanAttrInfo.Type.STRING);
			attrSplit.setRequired(false);
			tBeanInfo.addAttrInfo(attrSplit);
			
			// 验证码URL
			attrSplit = new TagBeanAttrInfo();
			attrSplit.setName("VERIFYCODEURL");
			attrSplit.setDesc("VERIFYCODEURL");
			attrSplit.setType(TagBeanAttrInfo.Type.STRING);
			attrSplit.setRequired(false);
			tBeanInfo.addAttrInfo(attrSplit);
			
			// 读取文件url地址
			attrSplit = new TagBeanAttrInfo();
			attrSplit.setName("READFILEURL");
			attrSplit.setDesc("READFILEURL");
			attrSplit.setType(TagBeanAttrInfo.Type.STRING);
			attrSplit.setRequired(false);
			tBeanInfo.addAttrInfo(attrSplit);

			s_TagBeanInfo = tBeanInfo;
		}

		return s_TagBeanInfo;
	}

	/**
	 * 什么都不需要做
	 * 
	 * @param item
	 */
	public void setTagItem(TagItem item) {
	}

	/**
	 * 什么都不需要做
	 * 
	 * @param folder
	 * @return
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder folder) {
		// This tag adds no template quotes.
		return null;
	}

	/**
	 * 解析<TRS_INFOVIEWS>标签：确定要发布的表单及其可发布的视图，
	 * 然后解析该标签下的子标签
	 * 
	 */
	public String[] parse(PublishTagContext context) throws WCMException {
		InfoView infoview = null;
		InfoViewView viewToPublish = null;
		InfoViewEmployMgr infoviewemployer = (InfoViewEmployMgr)
			DreamFactory.createObjectById("InfoViewEmployMgr");
		// The host may be null; the check further down keeps a null host out of KEY_HOSTID.
		CMSObj cmsobj = context.getUpperHost().getSubstance();
		int infoviewId = context.getAttribute("INFOVIEWID", 0);
		if(infoviewId > 0)
		{//指定了infoview如何处理
			// An explicit id must resolve to a form, otherwise publishing stops with an exception.
			infoview = InfoView.findById(infoviewId);
			if(infoview == null)
			{
				throw new WCMException(I18NMessage.get(
						TagParserInfoViews.class,"TagParserInfoViews.label1","指定的InfoView[Id=")
					+ infoviewId + 
					I18NMessage.get(TagParserInfoViews.class,"TagParserInfoViews.label2","]无效!"));
			}
		}else
		{
			//默认使用第1个引用的表单
			List employedViews = infoviewemployer.getEmployedInfoViews(cmsobj);
			// Without an id, the first form employed by the host is used, and having none is an
			// error.
			if(employedViews != null && employedViews.size() > 0)
			{
				infoview = (InfoView) employedViews.get(0);
			}
			if(infoview == null)
			{
				throw new WCMException(I18NMessage.get(
						TagParserInfoViews.class,"TagParserInfoViews.label3","当前栏目没有配置正确的自定义表单!"));
			}
		}
		// Only publishable views are returned, so a form whose views are all unpublishable stops
		// here with an exception.
		InfoViewView publishedViews[] = getPublishViews(infoview, context.getAttribute("PUBALL",false),
				context.getAttribute("PUBVIEWNAMES"));
		if (publishedViews == null || publishedViews.length == 0)
		{
			throw new WCMException(I18NMessage.get(
					TagParserInfoViews.class,"TagParserInfoViews.label4","当前表单没有任何可发布的视图!"));
		}
		// 进行下级标签的解析
		Map extraAttrs = context.getExtraAttributes();
		// The map is attached to the context before it is filled so that child parsers, which read
		// it from the context, see the same entries.
		if (extraAttrs == null)
		{
			extraAttrs = new HashMap(4);
			context.setExtraAttributes(extraAttrs);
		}
		extraAttrs.put(KEY_INFOVIEW, infoview);
		// A null host only skips the host id here, but getFormAction throws for it when the
		// resource map is built below, so parse needs a host to succeed.
		if (cmsobj != null)
			extraAttrs.put(KEY_HOSTID, new Integer(cmsobj.getId()));
		extraAttrs.put(KEY_INFOVIEW_VIEWS, publishedViews);
		// 生成资源项
		HashMap resourceMap = new HashMap();
		resourceMap.put("infoview", infoview);//当前表单
		resourceMap.put("cmsobj", cmsobj);//当前频道
		// getFormAction reads the "infoview" and "cmsobj" entries of resourceMap to build the
		// hidden-field form.
		extraAttrs.put(KEY_INFOVIEW_RESOURCE, buildResourceEnv(context,resourceMap));
		// Returns null when the tag has no children.
		return parseItems(context.getTagItem().getChildren(), context,
				publishedViews);
	}
	// 生成表单使用的外部资源项，一个map结构返回资源信息
	private HashMap buildResourceEnv(PublishTagContext context, HashMap resourceMap) throws WCMException
	{
	    InfoViewMgr infoviewMgr = (InfoViewMgr)DreamFactory.createObjectById("InfoViewMgr");
	    InfoViewConfig infoviewConfig = infoviewMgr.getInfoViewConfig();
	    
        HashMap map = new HashMap();
        // The literal already ends with '/', so it is unchanged, and the ${ROOT_PATH} placeholder
        // stays as literal text in the generated markup.
        String resource = CMyString.setStrEndWith("${ROOT_PATH}images/infoview/", '/');
        // The map holds three ready-made HTML fragments under "js", "css" and "form".
        map.put("js", this.getScripts(infoviewConfig, resource));
        map.put("css", this.getStyles(infoviewConfig, resource));
        map.put("form", getFormAction(infoviewConfig, resource,context,resourceMap));
        
        return map;
	}
	
	/**
	 * Gathers the page URL, site, channel, encoding and tag attributes into a FormProperty for
	 * getFormAction.
	 */
	private FormProperty buildProps(PublishTagContext context,InfoView infoview,int channelId) throws WCMException
	{
	    FormProperty pps = new FormProperty();
	    pps.setSelfURL(context.getPageHttpPath());
        pps.setGateWayInitPage(context.getAttribute("INITPAGE"));  
        pps.setChannelID(channelId);

        int siteId = context.getRoot().getId();
        pps.setSiteID(siteId); 

        String infoviewTitle = context.getAttribute("INFOVIEWTITLE");
        // An empty INFOVIEWTITLE falls back to the form's own name.
        if(CMyString.isEmpty(infoviewTitle))
        {
        	infoviewTitle = infoview.getName();
        }
        pps.setInfoviewTitle(infoviewTitle);
        
        pps.setFileAction(context.getAttribute("FILEACTION"));
        pps.setFormEncoding(context.getPageElement().getEncoding());
	    
        pps.setVerifyCodeEnable(context.getAttribute("VERIFYCODE",false));
        pps.setVerifyCodeURL(context.getAttribute("VERIFYCODEURL"));
        pps.setReadFileURL(context.getAttribute("READFILEURL"));
	    pps.setResetButton(context.getAttribute("RESETBUTTON",false));
	    return pps;
	}
	
    private void buildPropertyForGateway(FormProperty pps,InfoViewConfig infoviewConfig)
    {
        // Copies the gateway page properties from the configuration, which later supply the
        // non-reserved hidden parameters.
        pps.setGatewayPageProperties(infoviewConfig.getGatewayConfig().getGatewayPageProperties());
    }
    private String getFormAction(InfoViewConfig infoviewConfig, String resourceBase,PublishTagContext context,HashMap resourceMap) throws WCMException
    {
        // Builds a form named frmAction with fixed hidden fields, then any extra gateway
        // parameters, then the form's template content in a hidden textarea.
        StringBuffer result = new StringBuffer(); 
        InfoView infoview = (InfoView) resourceMap.get("infoview");
        if (infoview == null) {
        	throw new WCMException(I18NMessage.get(
        			TagParserInfoViews.class,"TagParserInfoViews.label5","无效的表单,无法发布!"));
        }
        CMSObj cmsobj = (CMSObj) resourceMap.get("cmsobj");
        if (cmsobj == null) {
        	throw new WCMException(I18NMessage.get(
        			TagParserInfoViews.class,"TagParserInfoViews.label6","无效的频道,无法发布!"));
        }   
        // The null checks above run first because buildProps uses the host id and the form name.
        FormProperty pps = buildProps(context,infoview,cmsobj.getId());
        buildPropertyForGateway(pps,infoviewConfig);
		// Called after every setter, so values read below such as getFormAction,
		// getValidVerifycodeUrl and getNeedInit come after normalize.
		pps.normalize();
        //拼成表单及其动作url
        result.append("<form name=\"frmAction\" id=\"frmAction\" ");
        result.append("action=\"");
        result.append(pps.getFormAction());
        result.append("\">");
        result.append(makeHiddenFieldStr("fileuploadurl",pps.getFileAction()));
        result.append(makeHiddenFieldStr("readfileurl",pps.getReadFileURL()));
        result.append(makeHiddenFieldStr("verifycode",pps.isVerifyCodeEnable()?"1":"0"));
        result.append(makeHiddenFieldStr("verifycodeurl",pps.getVerifyCodeURL()));
        result.append(makeHiddenFieldStr("ValidVerifycodeUrl",pps.getValidVerifycodeUrl()));
		result.append(makeHiddenFieldStr("GateWayInit",pps.getGateWayInitPage()));
		//添加非保留的网关页面参数
		Map params = pps.getNonReservedGatewayPageProps();
		// A null or empty parameter map adds no fields, and otherwise fields follow the map's
		// iteration order.
		if(params != null && params.size() > 0)
		{
			for(Iterator it = params.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry)it.next();
				result.append(makeHiddenFieldStr((String)entry.getKey(),(String)entry.getValue()));
			}
		}
        result.append(makeHiddenFieldStr("encoding",pps.getFormEncoding()));
        result.append(makeHiddenFieldStr("InfoViewId",String.valueOf(infoview.getId())));
        result.append(makeHiddenFieldStr("ChannelId",String.valueOf(pps.getChannelID())));
        result.append(makeHiddenFieldStr("SiteId",String.valueOf(pps.getSiteID())));
        result.append(makeHiddenFieldStr("NeedInit",String.valueOf(pps.getNeedInit())));
        result.append(makeHiddenFieldStr("resourcebase",resourceBase));
        result.append(makeHiddenFieldStr("InfoviewTitle",pps.getInfoviewTitle()));
        // Fields given without a value are written with an empty value.
        result.append(makeHiddenFieldStr("CachedInfoviewId"));
        result.append(makeHiddenFieldStr("JustCached"));
        result.append(makeHiddenFieldStr("CachedInfoviewId"));
        result.append("<textarea style=\"display:none\" name=\"ObjectXML\">");
        result.append(infoview.getTemplateFileContent());
        result.append("</textarea>");
        result.append("</form>");
        return result.toString();       
    }
    private String makeHiddenFieldStr(String name)
	{
    	return makeHiddenFieldStr(name,null);
    }
	private String makeHiddenFieldStr(String name,String value)
	{
		// An empty name yields no markup, and a null value becomes an empty one; for example
		// ("SiteId", "7") gives <input name="SiteId" type="hidden" value="7">.
		if(CMyString.isEmpty(name)) return "";
		if(value == null) value = "";
		return "<input name=\""+name+"\" type=\"hidden\" value=\""+value+"\">";
	}
    private String getScripts(InfoViewConfig infoviewConfig, String resourceBase)
    {
        StringBuffer result = new StringBuffer(); 
        // Each comma-separated script URI is prefixed with the resource base; for example "a.js"
        // becomes src='${ROOT_PATH}images/infoview/a.js'.
        String uris[] = CMyString.split(infoviewConfig.getScriptURI(),",");
        for(int i =0 ; i < uris.length; i++)
        {
            result.append("<script language='JavaScript' src='");
            result.append(resourceBase);
            result.append(uris[i]);
            result.append("'></script>\n");
        }
        // Two fixed scripts always follow the configured ones, in this order.
        result.append("<script language='JavaScript' src='");
        result.append(resourceBase);
        result.append("CTRSButton.js");
        result.append("'></script>\n");        

        //发布使用的js文件
        result.append("<script language='JavaScript' src='");
        result.append(resourceBase);
        result.append("infoview_publish.js");
        result.append("'></script>\n");     
        return result.toString();
    }
    private String getStyles(InfoViewConfig infoviewConfig, String resourceBase)
    {
        StringBuffer result = new StringBuffer();
        // One stylesheet link per comma-separated style URI, prefixed with the resource base like
        // the scripts.
        String uris[] = CMyString.split(infoviewConfig.getStyleURI(),",");
        for(int i =0 ; i < uris.length; i++)
        {
            result.append("<link rel='stylesheet' type='text/css' href='");
            result.append(resourceBase);
            result.append(uris[i]);
            result.append("'>\n");
        }        
        return result.toString();
    }
	/**
	 * 按照标签的解析机制解析子标签，然后放到一个String数组中 <br>
	 * 遇到<TRS_INFOVIEWPAGE>时，先生成多视图显示的iframe，再按每一个视图分别解析该标签
	 * 
	 * @param childs
	 *            子标签列表
	 * @param context
	 *            上下文信息
	 * @param publishedViews
	 *            要解析到的视图
	 * @return 返回一个String数组，其中第1个是整个表单共用的内容<br>
	 *         从第2个元素开始是每一个视图对应的URL地址的内容
	 * @throws WCMException
	 */
	private String[] parseItems(List childs, PublishTagContext context,
			InfoViewView[] publishedViews) throws WCMException
	{
		String[] result = null;
		// Null or empty children give null instead of an empty array.
		if ((childs == null) || (childs.isEmpty()))
		{
			return null;
		}
		Map extraAttrs = context.getExtraAttributes();
		TagParseResults pageCode = new TagParseResults();
		try
		{
			Object child = null;
			String[] tempStr = null;
			for (int i = 0; i < childs.size(); i++)
			{
				child = childs.get(i);
				// Plain text between tags goes straight into the shared page code.
				if (child instanceof String)
				{
					pageCode.append((String) child);
					continue;
				}
				TagItem item = (TagItem) child;
				// The page tag is matched case-insensitively and gets special handling, while
				// every other tag is parsed once into the shared code.
				if ("TRS_INFOVIEWPAGE".equalsIgnoreCase(item
						.getName()))
				{
					// 首先生成多视图显示的页面
					tempStr = getViewPageUrls(context, publishedViews.length);
					pageCode.append(new String[] { generateIframe(tempStr) });
					// 生成各个视图对应的<form>表单
					result = new String[publishedViews.length + 1];
					for (int j = 0; j < publishedViews.length; j++)
					{
						// The current view is swapped into the shared map before each parse, and
						// the last view stays there after the loop.
						extraAttrs.put(TagParserInfoViews.KEY_INFOVIEW_VIEW,
								publishedViews[j]);
						// 解析标签
						tempStr = TagParseHelper.parseItem(item, context);
						// Only the first string of each view's result is kept, and a null result
						// leaves that slot null.
						if ((tempStr != null) && (tempStr.length >= 0))
						{
							result[j + 1] = tempStr[0];
						}
					}
					continue;
				}
				tempStr = TagParseHelper.parseItem(item, context);
				if (tempStr != null)
				{
					pageCode.append(tempStr);
				}
			}
			// With a page tag, slot 0 takes the first string of the shared results, and otherwise
			// all shared results are returned as they are.
			if (result != null)
			{
				result[0] = pageCode.toStrArray()[0];
			} else
			{
				result = pageCode.toStrArray();
			}
		} finally
		{
			// The accumulated page code is cleared even when a child parse throws.
			pageCode.clear();
		}

		return result;
	}

	/**
	 * 获取各个视图的静态页面的URL地址
	 * 
	 * @param context
	 *            上下文环境
	 * @param viewCount
	 *            视图的数量
	 * @return 各个视图页面的URL地址
	 */
	private String[] getViewPageUrls(PublishTagContext context, int viewCount)
	{
		// Without a template, the names fall back to infoview_multi and htm.
		Template template = context.getPageContext().getTemplate();
		String tempName = "infoview_multi";
		String tempExt = "htm";
		if (template != null)
		{
			tempName = template.getOutputFileName();
			tempExt = template.getOutputFileExt();
		}
		String[] urls = new String[viewCount];
		for (int i = 0; i < viewCount; i++)
		{
			// Numbering starts at 1; for example output name index, extension html and 3 views
			// give index_1.html, index_2.html and index_3.html.
			urls[i] = tempName + "_" + (i + 1) + "." + tempExt;
		}
		return urls;
	}

	private String generateIframe(String iframeSrc[])
	{
		StringBuffer result = new StringBuffer();
		// Ids run infoview_multiview_1 upward to match the URL numbering, and only the first frame
		// is visible.
		for (int i = 0; i < iframeSrc.length; i++)
		{
		    result.append("<iframe id=\"infoview_multiview_");
			result.append(i+1);
		    result.append("\" src=\"");
		    result.append(iframeSrc[i]);
		    result.append("\" style=\"width:100%;height:100%;");
		    if(i != 0)
		    {
			    result.append("display:none;");
		    }
		    result.append("\" frameborder=0 scrolling=no></iframe>");
		}
		return result.toString();
	}

	/**
	 * Returns the publishable views of the form in the order InfoViewViews lists them, as an empty
	 * array when none qualify.
	 */
	public InfoViewView[] getPublishViews(InfoView infoview, boolean publicAll,String viewNames)
	throws WCMException 
	{
		InfoViewView[] pubViews = null;
		Vector views = new Vector();
		InfoViewViews infoviewViews = null;
		infoviewViews = InfoViewViews.findBy(infoview);
		// PUBALL set to true, or an empty name list, selects every publishable view.
		if((!publicAll) && (!CMyString.isEmpty(viewNames))){
			//如果用户指定了视图名称
			HashMap temp = new HashMap();
			// Names are split on commas without trimming, so "a, b" only matches views named "a"
			// and " b", and repeated names count once.
			String[] temps = viewNames.split(",");
			for(int i = 0; i < temps.length; i++){
				temp.put(temps[i], "");
			}
			for (int i = 0; i < infoviewViews.size(); i++)
			{
				InfoViewView view = (InfoViewView) infoviewViews.getAt(i);
				//要加入2个判断：一是看这个视图是否是可发布的，一个是看这个视图名称是否在指定的里面
				if(view.isPublicFill() && temp.containsKey(view.getName())){
					views.add(view);
				}
			}
		}else{
			for (int i = 0; i < infoviewViews.size(); i++)
			{
				InfoViewView view = (InfoViewView) infoviewViews.getAt(i);
				if(view.isPublicFill())//看视图是否是可发布的。
					views.add(view);
			}
		}
		pubViews = new InfoViewView[views.size()];
		views.toArray(pubViews);
		return pubViews;
	}

	@Override
	public void clear()
	{
		// Do nothing
		
	}
}
