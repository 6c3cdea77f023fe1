/*
 * Builds the HTML Area elements of an image map that link a page image to the other documents of
 * the same issue. parse takes the current document from the upper host and reads its default size
 * from the pagesize attribute. It then queries documents of the same channel and PublishDate with
 * DocStatus at least 1. makeMapArea writes one Area for each of those documents except the current
 * one. Each Area gets coordinates from calAreaCoords0, a link from the path compass, and an
 * escaped, optionally truncated title. Coordinates come from each document's MAP property as
 * percentages, scaled by the image width and height.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * 生成版面图地图热区链接的置标
 */

public class TagMapAreaParser implements ITagParser {

	/**
	 * Shared by all instances; built on the first getBeanInfo call and reused afterwards.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * Per-instance percent parser used by parseFloat; clear sets it to null, so parseFloat must
	 * not run after clear.
	 */
	private DecimalFormat m_floatParser = new DecimalFormat("0.00%"); //百分比解析;

	public TagMapAreaParser() {
	}

	@Override
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo oTagBeanInfo = new TagBeanInfo();
			oTagBeanInfo.setName("TRS_MAPAREA");
			oTagBeanInfo.setDesc("电子报版面图Map置标");
			TagBeanAttrInfo oAttrInfo = null;

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("ISURLABS");
			oAttrInfo.setDesc("是否使用绝对路径");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setDefaultValue("false");
			oTagBeanInfo.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("WIDTH");
			oAttrInfo.setDesc("版面图的宽");
			oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			oTagBeanInfo.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("HEIGHT");
			oAttrInfo.setDesc("版面图的高");
			oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			oTagBeanInfo.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("AREASHAPE");
			oAttrInfo.setDesc("热区的形状");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setDefaultValue("poly");
			oAttrInfo.setRequired(false);
			oTagBeanInfo.addAttrInfo(oAttrInfo);
			
			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("TRUNCATETITLE");
			oAttrInfo.setDesc("标题截断后的字符数");
			oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			oTagBeanInfo.addAttrInfo(oAttrInfo);

			oAttrInfo = new TagBeanAttrInfo();
			oAttrInfo.setName("TRUNCATEDFLAG");
			oAttrInfo.setDesc("标题截断后的替换字符");
			oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			oAttrInfo.setDefaultValue("...");
			oTagBeanInfo.addAttrInfo(oAttrInfo);

			s_TagBeanInfo = oTagBeanInfo;
		}
		return s_TagBeanInfo;
	}

	@Override
	public void setTagItem(TagItem oTagItem) {
	}

	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder upperHost) {
		return null;
	}

	@Override
	public String[] parse(PublishTagContext oContext) throws WCMException {
		IPublishElement host = oContext.getUpperHost();
		// Only a content host has a document to map; any other host returns null.
		if ((host == null) || (!(host instanceof IPublishContent)))
			return null;
		
		//创建查询,收集同一天出版日期的版面上所有的图链接
		WCMFilter filter = new WCMFilter("WCMDOCUMENT", "", "");
		filter.setSelect("DocId,Map,DocTitle,DocChannel,DocType,CrTime");
		
		int nIs = 0;
		int width = 0, height = 0;//发布页高宽   
		Document oDoc = (Document)host.getSubstance();
		
		// pagesize holds "width,height", e.g. "800,1200". Without a comma both stay 0, and only
		// the WIDTH and HEIGHT attributes can set them.
		String layoutSize = oDoc.getAttributeValue("pagesize");
		if(!CMyString.isEmpty(layoutSize) && layoutSize.indexOf(",") != -1){
			int[] sz = CMyString.splitToInt(layoutSize, ",");
			width = sz[0];
			height = sz[1];
		}
		
		StringBuffer buff = new StringBuffer(128);
		buff.append("DocChannel=?");
		buff.append(" AND PublishDate=?");
		// nIs counts placeholders in order: 0 binds the channel id and 1 the publish date,
		// matching the two ? in buff.
		filter.addSearchValues(nIs++, oDoc.getChannelId());
		
		// Bound as the current document's string value, so only documents whose PublishDate
		// matches it are selected.
		String dPublishdate = oDoc.getPropertyAsString("PublishDate");
		filter.addSearchValues(nIs++, dPublishdate);
		
		buff.append(" AND DocStatus>=1");
		
		filter.setWhere(buff.toString());
		
		Documents oDocs = new Documents(null);
		oDocs.open(filter);
		// No rows returns null rather than an empty string.
		if(oDocs.isEmpty()){//没有文档记录
			return null;
		}
		String strMapArea = makeMapArea(oContext , oDocs,width ,height, oDoc.getId());
		
		return new String[] { strMapArea };
	}
	
	/**
	 * 生成Map热区链接
	 */
	private String makeMapArea(PublishTagContext oContext,Documents oDocs,int nDefaultWidth,int nDefaultHeight, int nCurrentId) throws WCMException {
		//热区的范围是基于页面图片的高宽确定的，所以需要高宽
		int nWidth = oContext.getAttribute("WIDTH", 0); //运行的页面图的宽  
		if(nWidth <=0){//页面宽仍然无效
			nWidth = nDefaultWidth;
		}
		int nHeight = oContext.getAttribute("HEIGHT", 0);//页面图高
		if(nHeight <=0){//页面高仍然无效
			nHeight= nDefaultHeight;
		}
		
		StringBuffer strBuff = new StringBuffer(256);
		PublishPathCompass oCompass = oContext.getPathCompass();
		boolean isUrlRel = !oContext.getAttribute("ISURLABS",false);//是否使用相对路径  
		String sAreaShape = oContext.getAttribute("AREASHAPE");//热区形状  
		if(sAreaShape == null || sAreaShape.trim().length() == 0){
			sAreaShape = "poly";
		}
		//当是矩形时，需要特殊处理
		boolean bRect = "rect".equals(sAreaShape.toLowerCase()); 
		
		String pageHttpPath = oContext.getPageHttpPath() ;//获取页面地址
		IPublishContent obj = null;
		IPublishFolder oFolderContext = null;
		String strTooltips = null;
		String strUrl = null;
		
		int nTruncateLen = oContext.getAttribute("TRUNCATETITLE", 0);//是否截断关联显示标题
		String dot = "...";
		// dot is replaced by TRUNCATEDFLAG only when truncation is on.
		boolean bTrunc = (nTruncateLen>0);
		if(bTrunc){//需要被截断,则截
			dot = oContext.getAttribute("TRUNCATEDFLAG");//替换字符
		}
		
		int nId = nCurrentId;

		Document oDoc = null;
		int len = oDocs.size();
		for(int i=0 ; i<len ; ++i){
			oDoc = (Document)oDocs.getAt(i);
			// Null rows and the current document are skipped, so the page never links to itself.
			if(oDoc == null || nId == oDoc.getId()){
				continue;
			}
			//构建AREA标识
			strBuff.append("<Area");
			strBuff.append(" coords='");
			// An empty MAP gives coords='', but the Area is still written.
			strBuff.append(calAreaCoords0(oDoc, nWidth, nHeight, bRect));
			strBuff.append("'");
			strBuff.append(" shape='").append(sAreaShape).append("'");
			
			// The first document is built with a null folder; its folder is then reused for every
			// later document.
			obj = PublishElementFactory.makeContentFrom(oDoc,oFolderContext);
			if(oFolderContext==null){
				oFolderContext = obj.getFolder();
			}
			strUrl = oCompass.getHttpUrl(obj, 0);
			
			if (isUrlRel) // 是否使用相对路径
			{strUrl = HtmlUtil.calRelativePath(strUrl, pageHttpPath);
			}
			
			strBuff.append(" href='").append(strUrl).append("'");
			strTooltips = oDoc.getTitle();
			// The title is cut to nTruncateLen characters before escaping, so an entity like &amp;
			// is never split; the flag is appended without escaping.
			if(bTrunc && strTooltips != null && strTooltips.length()>nTruncateLen){//截断
				strTooltips = escapeAttrValue(strTooltips.substring(0,nTruncateLen)) + dot;
			}else{
				strTooltips = escapeAttrValue(strTooltips);
			}
			strBuff.append(" title='").append(strTooltips).append("'");
			// Each Area ends with > and no end tag, and the areas are joined with no separator.
			strBuff.append(">");
		}
		
		return strBuff.toString();
	}
	
	/**
	 * 将文本转换为HTML属性值
	 */
	private static String escapeAttrValue(String str){
		if(str == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for(int i=0 ; i<str.length() ; ++i){
			char c = str.charAt(i);
			switch(c){
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 计算热区范围
	 */
	protected String calAreaCoords0(Document doc,int nWidth,int nHeight,boolean bRect){
		float faw = nWidth;//热区宽
		float fah = nHeight;//热区高
		
		String strMapArea = doc.getPropertyAsString("MAP");//热区值存放属性
		if(CMyString.isEmpty(strMapArea)){//没有设置热区信息,则不构建AREA
			return "";
		}
		
		// Values alternate x and y: even positions are scaled by width and odd positions by
		// height, then truncated toward zero. For example, MAP "10%,20%" at 800x600 gives
		// "80,120".
		String[] items = strMapArea.split(",");
		int ires = 0;
		float fvalue = 0;
		StringBuffer sb = new StringBuffer(128);
		for(int i=0 ; i<items.length;++i){
			sb.append(",");
			//奇数项记录的是Width上的比例
			//偶数项记录的是Height上的比例
			if((i&0x1)==0){//偶数
				fvalue = parseFloat(items[i]) * faw;
			}else{//奇数
				fvalue = parseFloat(items[i]) * fah;
			}
			ires = (int)fvalue;
			sb.append(ires);
		}
		if(bRect){//矩形热区
			if(!bRect){
				items = strMapArea.split(";");//多个矩形区域
			}
		}
		// Drops the comma added before the first value.
		return sb.substring(1);
	}
	
	/**
	 * 计算热区范围
	 */
	protected String calAreaCoords(Document doc,int nWidth,int nHeight,boolean bRect){
		float faw = nWidth;//热区宽
		float fah = nHeight;//热区高
		
		StringBuffer strBuff = new StringBuffer(128);
		
		String strMapArea = doc.getPropertyAsString("MAP");//热区值存放属性
		if(strMapArea==null||strMapArea.trim().length()==0){//没有设置热区信息,则不构建AREA
			return "";
		}
		String[] autxitems = null;
		
		autxitems = strMapArea.split(";");//多个矩形区域
		
		int[] autxabcd = new int[4];
	    // Starting at the far edges lets any rectangle inside the image lower xmin and ymin and
	    // raise xmax and ymax.
	    int xmin = nWidth, xmax = 0;
	    int ymin = nHeight, ymax = 0;
	    
	    for(int i=0; i<autxitems.length; i++) {
	    	String [] subitems = autxitems[i].split(",");//由于都是矩形热区
	    	for(int n = 0 ; n<autxabcd.length ; ++n){
	    		//按比例换算
		    	autxabcd[0] = (int)(parseFloat(subitems[0]) * faw);
		    	autxabcd[1] = (int)(parseFloat(subitems[1]) * fah);
		    	autxabcd[2] = (int)(parseFloat(subitems[2]) * faw + autxabcd[0]);
		    	autxabcd[3] = (int)(parseFloat(subitems[3]) * fah + autxabcd[1]);
	    	}
	    	
	    	if(!bRect){//多个不规则热区范围	    		
                for(int idx=0; idx<autxabcd.length; idx++) {
                	strBuff.append(",").append(autxabcd[idx]);
                }
                continue;
	    	}
	    	//否则求所有矩形的轮廓
	        if (xmin > autxabcd[0]) {
	          xmin = autxabcd[0];
	        }
	        if (xmax < autxabcd[2]) {
	          xmax = autxabcd[2];
	        }
	        if (ymin > autxabcd[1]) {
	          ymin = autxabcd[1];
	        }
	        if (ymax < autxabcd[3]) {
	          ymax = autxabcd[3];
	        }
	        
	    }
		
	    if (bRect) {//多个矩形拼起来的范围框
		    strBuff.append(xmin).append(",").
		            append(ymin).append(",");
		    strBuff.append(xmax+1).append(",").append(ymax+2);
			   return strBuff.toString();
	    } else {
	        return strBuff.substring(1);
	    }
	}
	
	/**
	 * Appends % when missing, so "25" and "25%" both give 0.25. An unparsable value gives 0, which
	 * puts that coordinate at 0.
	 */
	private float parseFloat(String val){
	    try
	    {
	    	if(!val.endsWith("%"))
	    		val +="%";
	      Number number = m_floatParser.parse(val);
	      return number.floatValue();
	    }
	    catch (ParseException e)
	    {
	      ;
	    }
	    return 0.0F;
	}

	@Override
	public void clear() {
		// Drops the parser; this instance cannot compute coordinates again after clear.
		m_floatParser = null;
	}

	public static void main(String[] args) {
	}

}
