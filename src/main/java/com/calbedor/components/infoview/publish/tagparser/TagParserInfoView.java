/*
 * Turns a form tag into HTML when a page is previewed or published. parse first takes the form,
 * its view and a host id from the context's extra attributes. If no form is there, it loads the
 * form named by INFOVIEWID, or else takes the first form employed by the upper host, and throws
 * WCMException when neither gives one. It then fills a FormProperty from tag attributes and the
 * page context, takes the submit button markup from a TRS_INFOVIEWSUBMIT child tag, and asks
 * InfoViewMgr for preview or publish markup. While InfoViewMgr builds that markup it collects the
 * files the form depends on, and distributeInfoViewFiles then places them next to the page.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.infoview.InfoViewEmployMgr;
import com.calbedor.components.infoview.InfoViewMgr;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewView;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TagParserInfoView implements ITagParser {
	private static Logger s_logger = Logger.getLogger(TagParserInfoView.class);
	/**
	 * Built on the first getBeanInfo call and returned unchanged after that, so every parser
	 * instance shares one description.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * Declares the tag with an ignored body and twelve attributes, all of them optional.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo attrInfo = null;
			TagBeanInfo tagBeanInfo = new TagBeanInfo();
			tagBeanInfo.setName("TRS_INFOVIEW");
			tagBeanInfo.setDesc("TRS_INFOVIEW");
			tagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("INFOVIEWID");
			attrInfo.setDesc("INFOVIEWID");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			attrInfo.setRequired(false);
			tagBeanInfo.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("POSTACTION");
			attrInfo.setDesc("POSTACTION");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			tagBeanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("FILEACTION");
			attrInfo.setDesc("FILEACTION");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			tagBeanInfo.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("VERIFYCODE");
			attrInfo.setDesc("VERIFYCODE");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			tagBeanInfo.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("VERIFYCODEURL");
			attrInfo.setDesc("VERIFYCODEURL");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			tagBeanInfo.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("READFILEURL");
			attrInfo.setDesc("READFILEURL");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			tagBeanInfo.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("RESETBUTTON");
			attrInfo.setDesc("RESETBUTTON");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			tagBeanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ONLYCHACHED");
			attrInfo.setDesc("ONLYCHACHED");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			tagBeanInfo.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("TOPDOMAIN");
			attrInfo.setDesc("TOPDOMAIN");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			tagBeanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("FORMEXTRA");
			attrInfo.setDesc("FORMEXTRA");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			tagBeanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("REFORMHTML");
			attrInfo.setDesc("REFORMHTML");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			tagBeanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("SELECTFIELDS");
			attrInfo.setDesc("SELECTFIELDS");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			tagBeanInfo.addAttrInfo(attrInfo);

			s_TagBeanInfo = tagBeanInfo;
		}
		return s_TagBeanInfo;
	}

	public void setTagItem(TagItem tagItem) {
	}

	/**
	 * Returns null, so this tag reports no template quotes.
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder publishFolder)
			throws WCMException {
		return null;
	}

	/**
	 * Returns a one-element array holding the whole form markup.
	 */
	public String[] parse(PublishTagContext context) throws WCMException {
		//直接从context中获取infoview或infoviewview对象
		Map<String, Object> mapDatas = context.getExtraAttributes();
		InfoView infoViewObj = null;
		InfoViewView infoViewViewObj = null;
		// Stays 0 unless the context supplies InfoViews.HostId or the fallback lookup below sets
		// it.
		int hostId = 0;
		if (mapDatas != null)
		{
			if (mapDatas != null && mapDatas.containsKey("InfoViews.InfoView"))
			{
				infoViewObj = (InfoView)mapDatas.get("InfoViews.InfoView");
			}
			
			if (mapDatas != null && mapDatas.containsKey("InfoViews.InfoViewView"))
			{
				infoViewViewObj = (InfoViewView)mapDatas.get("InfoViews.InfoViewView");
			}
			
			if (mapDatas != null && mapDatas.containsKey("InfoViews.HostId"))
			{
				// A null value keeps hostId at 0; a value that is not an Integer makes the cast
				// throw ClassCastException.
				Object objChnlId = mapDatas.get("InfoViews.HostId");
				if (objChnlId!= null)
					hostId = (Integer)objChnlId;
			}
		}
		// Only runs when the context gave no form. In that case hostId is replaced by the upper
		// host's id, even if the context also supplied InfoViews.HostId.
		if (infoViewObj == null)
		{
			//若没有在标签中配置表单ID，那么从当前栏目下找表单，如果存在，那么显示第一个表单。
			//若一个都不存在，那么报错。
			InfoViewEmployMgr infoViewEmployMgrObj = (InfoViewEmployMgr) DreamFactory.createObjectById("InfoViewEmployMgr");
			CMSObj hostObj = context.getUpperHost().getSubstance();
			
			// The attribute defaults to 0. For example, INFOVIEWID="12" loads form 12 and throws
			// if it does not exist, while 0 or a negative value falls back to the host's first
			// employed form.
			int infoviewTempId = context.getAttribute("INFOVIEWID", 0);
			if (infoviewTempId>0)
			{
				infoViewObj = InfoView.findById(infoviewTempId);
				if (infoViewObj == null)
				{
					throw new WCMException(I18NMessage.get(TagParserInfoView.class, "TagParserInfoView.label1", "指定的InfoView[Id=")+infoviewTempId+I18NMessage.get(TagParserInfoView.class, "TagParserInfoView.label2", "]无效!"));
				}
			}
			else
			{
				List<InfoView> infoViews = infoViewEmployMgrObj.getEmployedInfoViews(hostObj);
				if (infoViews!=null && infoViews.size()>0)
				{
					// When several forms are employed, only the first one in the returned list is
					// rendered.
					infoViewObj = infoViews.get(0);
				}
				if (infoViewObj == null)
				{
					throw new WCMException(I18NMessage.get(TagParserInfoView.class, "TagParserInfoView.label3", "当前栏目没有配置正确的自定义表单!"));
				}
			}
			
			// Set even when INFOVIEWID chose the form, so the channel id always comes from the
			// upper host on this path.
			hostId = hostObj.getId();
		} 		
		
		InfoViewMgr infoViewMgr = (InfoViewMgr) DreamFactory.createObjectById("InfoViewMgr");
		
		FormProperty formProperty = new FormProperty();
		formProperty.setSelfURL(context.getPageHttpPath());
		formProperty.setGateWayInitPage(context.getAttribute("INITPAGE"));
		formProperty.setChannelID(hostId);
		formProperty.setSiteID(context.getRoot().getId());
		String infoViewTitle = context.getAttribute("INFOVIEWTITLE");
		// An empty or missing INFOVIEWTITLE falls back to the form's own name.
		if(CMyString.isEmpty(infoViewTitle)){
			infoViewTitle = infoViewObj.getName();
		}
		
		formProperty.setInfoviewTitle(infoViewTitle);
		formProperty.setFileAction(context.getAttribute("FILEACTION"));
		// The form uses the page's encoding so its markup matches the page it is embedded in.
		formProperty.setFormEncoding(context.getPageElement().getEncoding());
		
		formProperty.setVerifyCodeEnable(context.getAttribute("VERIFYCODE",false));
		formProperty.setVerifyCodeURL(context.getAttribute("VERIFYCODEURL"));
		formProperty.setValidVerifycodeUrl(context.getAttribute("VALIDVERIFYCODEURL"));
		formProperty.setReadFileURL(context.getAttribute("READFILEURL"));
		
		formProperty.setResetButton(context.getAttribute("RESETBUTTON",false));
		
		// Cached-only mode is on if either spelling of the attribute is true.
		formProperty.setOnlyCached(context.getAttribute("ONLYCHACHED", false) || context.getAttribute("ONLYCACHED", false));
		formProperty.setSelectFields(context.getAttribute("SELECTFIELDS"));
		formProperty.setFormExtra(context.getAttribute("FormExtra"));
		
		//获得内嵌标签
		List olist = context.getTagItem().getChildren();
		// Children that are null or not TagItem are skipped. The name match ignores case, and only
		// the first TRS_INFOVIEWSUBMIT child supplies the submit button; later ones are ignored.
		if(olist!=null&&olist.size()>0){
			int iLength = olist.size();
			for(int i=0;i<iLength;i++){
				Object objTag = olist.get(i);
				if(objTag!=null&&objTag instanceof TagItem){
					TagItem tagItem = (TagItem)objTag;
					if(tagItem.getName().toUpperCase().equals("TRS_INFOVIEWSUBMIT")){
						formProperty.setSubmitButtonHTML(tagItem.getText());
						break;
					}
				}
			}
		}
		
		//根据解析场景的不同，调用不同的解析方法、预览or发布。
		//解析时会收集表单依赖的图片文件地址
		List infoViewFiles = new ArrayList();
		// InfoViewMgr fills infoViewFiles with file paths as it renders, and
		// distributeInfoViewFiles reads them afterwards.
		String[] pParseResult = new String[1];
		if (context.isPreview())
		{
			pParseResult[0] = infoViewMgr.forPreviewMultiView(infoViewObj, infoViewViewObj, formProperty, infoViewFiles);			
			pParseResult[0] = infoViewMgr.appendJsAndCsses(pParseResult[0]);
		}
		else
		{
			// The POSTACTION form action is set only when publishing; preview leaves it at
			// whatever FormProperty holds by default.
			formProperty.setFormAction(context.getAttribute("POSTACTION"));
			pParseResult[0] = infoViewMgr.forPublishMultiView(infoViewObj, infoViewViewObj, formProperty, infoViewFiles);			
			pParseResult[0] = infoViewMgr.appendJsAndCsses(pParseResult[0]);
			// REFORMHTML is applied only when publishing, and after appendJsAndCsses, so it works
			// on the markup that already includes the added scripts and styles.
			if(context.getAttribute("REFORMHTML",false)){
				pParseResult[0] = reformHtml(pParseResult[0]);
			}
		}
		
		//发布表单依赖的图片
		distributeInfoViewFiles(infoViewFiles, context);
		
		return pParseResult;
	}

	/**
	 * 只取head里面的内容和body里面的内容。
	 * 
	 * */
	private String reformHtml(String html) {
		// Joins the inner text of the first head and the first body, without their tags. For
		// example, "<html><head><title>T</title></head><body><form/></body></html>" becomes
		// "<title>T</title><form/>". The match is exact, so "<body class=x>" or "<HEAD>" is not
		// found and the input is returned as it is.
		int headStart = html.indexOf("<head>");
		int headEnd = html.indexOf("</head>", headStart);
		
		int contentStart = html.indexOf("<body>");
		int contentEnd = html.indexOf("</body>", contentStart);
		
		// If any marker is missing, the html is returned unchanged instead of being cut.
		if(headStart == -1 || headEnd == -1 || contentStart == -1 || contentEnd  == -1){
			return html;
		}
		
		StringBuffer newHbuffer = new StringBuffer();
		newHbuffer.append(html.substring(headStart + "<head>".length() ,  headEnd));
		newHbuffer.append(html.substring(contentStart + "<body>".length(), contentEnd));
		
		return newHbuffer.toString();
	}
	/**
	 * There is no per-parse state to reset.
	 */
	public void clear() {
	}
	
	/**
	 * 发布表单中的图片，
	 * 图片部署到页面同一个目录下；
	 * @param fileNameList
	 * @param context
	 */
	private void distributeInfoViewFiles(List fileNameList, PublishTagContext context)
	{
		// 发布图片
		if (fileNameList != null && fileNameList.size()>0)
		{
			try
			{
				boolean bPreview = context.isPreview(); //是否是预览,来确定不同的发布地址
				
				PublishPathCompass compass = context.getPathCompass();
				IPublishElement publishElement = context.getPageElement();
				
				String oneFileName = "";
				String copyFullPath = "";
				int iLength = fileNameList.size();
				// Walks the list backwards. If two files share a base name, the entry nearer the
				// start is copied last and wins.
				for(int i = iLength - 1; i >= 0; i--){
					oneFileName = (String)fileNameList.get(i);
					
					// Null entries and paths that do not exist on disk are skipped without a log
					// entry.
					if(oneFileName == null || (!CMyFile.fileExists(oneFileName)) )
					{
						continue;
					}
					
					// Only the base name is kept, so every file lands directly in the page
					// directory.
					String sFileName = CMyFile.extractFileName(oneFileName);//只取文件名
					//获取页面的本地目录
					copyFullPath = compass.getLocalPath(publishElement, bPreview);
					PublishSyncGlobalTuner.insureLocalPathExists(copyFullPath);
					CMyFile.copyFile(oneFileName, copyFullPath + sFileName);
					//发布非预览文件到远程
					if (!bPreview) {
						// Remote distribution happens only when publishing, using the source path
						// rather than the local copy.
						context.getFileDistributeShip().distributeFile(oneFileName, publishElement, null, true);
					}
				} //end for
			} // end outer try
			catch (Exception ex)
			{
				// Any failure stops the remaining files and is only logged, so parse still returns
				// the form markup.
				s_logger.error(I18NMessage.get(TagParserInfoView.class, "TagParserInfoView.label4", "发布自定义表单中的图片失败！"), ex);
			}
		}
	}
}
