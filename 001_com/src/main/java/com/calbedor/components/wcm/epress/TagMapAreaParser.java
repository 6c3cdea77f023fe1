/*
 * Builds the HTML image-map areas for an e-paper layout page. parse takes the host content's
 * Document and reads its "w,h" pagesize. It queries every document in the same channel with the
 * same PublishDate and DocStatus of at least 1. makeMapArea turns each of those documents, except
 * the host, into an <Area> tag with a link and an optional truncated title. calAreaCoords0 scales
 * the document's MAP percentages to pixels through parseFloat, which uses the shared percent
 * formatter. getBeanInfo declares the tag attributes that makeMapArea reads.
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

/*
 * 标签解析器 输出某一期的所有DOC的MAP热区
 */
public class TagMapAreaParser implements ITagParser {

	/**
	 * Static cache of the tag description, shared by all instances and filled on the first
	 * getBeanInfo call.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * The percent suffix in the pattern makes parse divide by 100, so "25%" reads as 0.25;
	 * parseFloat depends on this.
	 */
	private DecimalFormat m_floatParser = new DecimalFormat("0.00%");

	/**
	 * Builds the description once and returns the cached object afterwards; the attribute names
	 * must match those read in makeMapArea.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_MAPAREA");
			tbi.setDesc("电子报版面图Map置标");

			TagBeanAttrInfo tbai = null;

			// 是否使用绝对路径
			tbai = new TagBeanAttrInfo();
			tbai.setName("ISURLABS");
			tbai.setDesc("是否使用绝对路径");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);

			// 图大小的属性
			tbai = new TagBeanAttrInfo();
			tbai.setName("WIDTH");
			tbai.setDesc("版面图的宽");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("HEIGHT");
			tbai.setDesc("版面图的高");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			
			// 热区形状
			tbai = new TagBeanAttrInfo();
			tbai.setName("AREASHAPE");
			tbai.setDesc("热区的形状");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("poly");
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			
			// 标题截断长度
			tbai = new TagBeanAttrInfo();
			tbai.setName("TRUNCATETITLE");
			tbai.setDesc("标题截断后的字符数");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			// 标题截断后的替换字符
			tbai = new TagBeanAttrInfo();
			tbai.setName("TRUNCATEDFLAG");
			tbai.setDesc("标题截断后的替换字符");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("...");
			tbi.addAttrInfo(tbai);
			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;

	}

	@Override
	public void setTagItem(TagItem _item) {

	}

	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) {
		return null;
	}

	@Override
	public String[] parse(PublishTagContext _context) throws WCMException {
		// Only a content host has a Document substance to read; for any other host the tag outputs
		// nothing.
		IPublishElement host = _context.getUpperHost();
		if ((host == null) || (!(host instanceof IPublishContent))) {
			return null;
		}
		
		WCMFilter filter = new WCMFilter("WCMDOCUMENT", "", "");
		filter.setSelect("DocId,Map,DocTitle,DocChannel,DocType,CrTime");
		int ix = 0;
		Document hostDoc = (Document) host.getSubstance();

		// Expected as "width,height", for example "800,1200"; without a comma both sizes stay 0,
		// which scales every coordinate to 0 unless WIDTH and HEIGHT are given.
		String sImgSize = hostDoc.getAttributeValue("pagesize");
		int nImgWidth = 0;
		int nImgHeight = 0;
		if (CMyString.isEmpty(sImgSize) == false && 
				sImgSize.indexOf(",") != -1) { // 图片实际大小
			int[] temp = CMyString.splitToInt(sImgSize, ",");
			nImgWidth = temp[0];
			nImgHeight = temp[1];
		}
		
		StringBuffer buff = new StringBuffer(128);
		buff.append("DocChannel=?");
		buff.append(" AND PublishDate=?");
		// Search values are bound by index in the order of the ? placeholders, channel first and
		// then publish date; reordering the clauses needs these reordered too.
		filter.addSearchValues(ix++, hostDoc.getChannelId());

		String sPublishDate = hostDoc
				.getPropertyAsString("PublishDate");
		filter.addSearchValues(ix++, sPublishDate);
		
		// Any document with status 1 or higher is included, the host page as well; makeMapArea
		// skips the host by id.
		buff.append(" AND DocStatus>=1");
		filter.setWhere(buff.toString());
		buff = null;

		Documents docs = new Documents(null);
		docs.open(filter);
		if (docs.isEmpty()) {
			return null;
		}

		// The result is a single string of concatenated areas, wrapped in a one-element array.
		String sResult = makeMapArea(_context, docs, nImgWidth, nImgHeight, hostDoc.getId());
		return new String[] { sResult };
	}
	
	private String makeMapArea(PublishTagContext _context, Documents _docs, int _nDefaultWidth, int _nDefaultHeight, int _nPageDocId) throws WCMException {
		// 页面上实际显示的图片的大小可由标签自行指定
		int nWidth = _context.getAttribute("WIDTH", 0);
		// A missing or non-positive WIDTH falls back to the pagesize width; HEIGHT below works the
		// same way.
		if (nWidth <= 0) {
			nWidth = _nDefaultWidth;
		}
		
		int nHeight = _context.getAttribute("HEIGHT", 0);
		if (nHeight <= 0) {
			nHeight = _nDefaultHeight;
		}
		
		StringBuffer result = new StringBuffer(256);
		PublishPathCompass compass = _context.getPathCompass();
		boolean zRelativeUrl = !_context.getAttribute("ISURLABS", false);// 相对路径
		String areaShape = _context.getAttribute("AREASHAPE");
		if (areaShape == null || areaShape.trim().length() == 0) {
			areaShape = "poly";
		}
		// The rect check ignores case, but the shape attribute is written out exactly as given.
		boolean zRectShape = "rect".equals(areaShape.toLowerCase());
		String linkUrl = null;
		String pagePath = _context.getPageHttpPath();
		IPublishContent content = null;
		IPublishFolder folder = null;
		String title = null;
		int nTruncatedLen = _context.getAttribute("TRUNCATETITLE", 0); // 标题截断位置
		String sTruncatedFlag= "...";								   // 截断后的替换字符
		// Titles are only cut when TRUNCATETITLE is positive; otherwise TRUNCATEDFLAG is not read.
		boolean zTruncated = nTruncatedLen > 0;
		if (zTruncated) {
			sTruncatedFlag = _context.getAttribute("TRUNCATEDFLAG");
		}
		int nPageDocId = _nPageDocId;
		for (int i = 0, size = _docs.size(); i < size; i++) {
			Document doc = (Document) _docs.getAt(i);
			if (doc == null || nPageDocId == doc.getId()) {			// 不包括自身
				continue;
			}
			// 输出格式 <Area coords='...' shape='...' href='...' title='...'>
			result.append("<Area");
			result.append(" coords='");
			// 输出坐标
			result.append(calAreaCoords0(doc, nWidth, nHeight, zRectShape));
			result.append("'");
			// 输出热区形状
			result.append(" shape='").append(areaShape).append("'");
			
			// 输出热区指向的路径
			content = PublishElementFactory.makeContentFrom(doc, folder);
			if (folder == null) {
				folder = content.getFolder();
			}

			linkUrl = compass.getHttpUrl(content, 0);
			// 计算相对路径
			if (zRelativeUrl) {
				// Unless ISURLABS is true, the link is rewritten relative to the current page's
				// path.
				linkUrl = HtmlUtil.calRelativePath(linkUrl, pagePath);
			}
			result.append(" href='").append(linkUrl).append("'");
			// 热区所指向稿件的标题
			title = doc.getTitle();
			// For example, with TRUNCATETITLE 10, a 12-character title keeps its first 10
			// characters and then gets the flag, such as "...".
			if(zTruncated && title != null && (title.length() > nTruncatedLen)) {
				title = title.substring(0, nTruncatedLen);
				title += sTruncatedFlag;
			}
			// 单引号会提前结束属性值
			if (title != null) {
				title = title.replace("'", "&#39;");
			}
			result.append(" title='").append(title).append("'");
			// 结束一个热区
			result.append(">");
		}
		return result.toString();
	}
	
	/**
	 * 按版面图的宽高将百分比坐标换算为像素坐标。
	 * @param _doc 热区Doc
	 * @param _width 版面图宽度
	 * @param _height 版面图高度
	 * @param _zRectShape 是否为矩形热区
	 * @return 热区坐标字符串
	 */
	protected String calAreaCoords0(Document _doc, int _width, int _height, boolean _zRectShape) {
		// Reads MAP as a comma list of percentages and scales each value by the image size,
		// truncating to int. For example, MAP "10,20,50,60" at 800x1000 gives "80,200,400,600"; an
		// empty MAP gives an empty string.
		float width = (float)_width;
		float height = (float)_height;
		String coordssrc = _doc.getPropertyAsString("MAP");
		if (CMyString.isEmpty(coordssrc)) {
			return "";
		}
		String[] coords = coordssrc.split(",");
		int temp = 0;
		StringBuffer result = new StringBuffer(128);
		for(int i=0; i<coords.length; i++) {
			result.append(",");
			// Values alternate x, y, so even positions scale by width and odd ones by height.
			if ((i & 0x01) == 0) { // x 坐标
				temp = (int)(width * parseFloat(coords[i]));
			} else { // y 坐标
				temp = (int)(height * parseFloat(coords[i]));
			}
			result.append(temp);
		}
		if (_zRectShape) {
			_zRectShape = !_zRectShape;
		}
		// Drops the leading comma that each loop step adds before its value.
		return result.substring(1);
	}
	
	/**
	 * 计算坐标
	 */
	protected String calAreaCoords(Document _doc, int _width, int _height, boolean _zRectShape) {
		// Reads MAP as ";"-separated rectangles of "x,y,w,h" percentages. Each rectangle becomes
		// its pixel corners, or, for a rect shape, all rectangles merge into one bounding box.
		float width = (float)_width;
		float height = (float)_height;
		
		StringBuffer result = new StringBuffer(128);
		String coordssrc = _doc.getPropertyAsString("MAP");
		if (coordssrc == null || coordssrc.trim().length() == 0) {
			return "";
		}
		String[] coords = coordssrc.split(";");
		String[] temp = null;
		int[] intTemp = new int[4];
		int xMin = _width, xMax = 0;
		int yMin = _height, yMax = 0;
		
		for(int i=0; i<coords.length; i++) {
			temp = coords[i].split(",");
			for(int j=0; j<4; j++) {
				if (_zRectShape) {
					// 短型坐标
					intTemp[0] = (int)(parseFloat(temp[0]) * width);		// 左上X
					intTemp[1] = (int)(parseFloat(temp[1]) * height);		// 左上Y
					// The right edge is the left edge plus the scaled width; for example,
					// "10,10,20,30" at 1000x1000 gives 100,100,300,400.
					intTemp[2] = (int)(parseFloat(temp[2]) * width + intTemp[0]);	// 右下X
					intTemp[3] = (int)(parseFloat(temp[3]) * height + intTemp[1]);	// 右下Y
					if (xMin > intTemp[0]) { xMin = intTemp[0]; }
					if (xMax < intTemp[2]) { xMax = intTemp[2]; }
					if (yMin > intTemp[1]) { yMin = intTemp[1]; }
					if (yMax < intTemp[3]) { yMax = intTemp[3]; }
				} else {
					intTemp[0] = (int)(parseFloat(temp[0]) * width);		// 左上X
					intTemp[1] = (int)(parseFloat(temp[1]) * height);		// 左上Y
					intTemp[2] = (int)(parseFloat(temp[2]) * width + intTemp[0]);	// 右下X
					intTemp[3] = (int)(parseFloat(temp[3]) * height + intTemp[1]);	// 右下Y
				}
			}
			if (_zRectShape) {
				continue;
			}
			for(int j=0; j<intTemp.length; j++) {
				result.append(",").append(intTemp[j]);
			}
		}
		
		// The buffer is still empty here because rect passes skip the append, so no comma needs
		// stripping; the box is padded by 1 px on the right and 2 px at the bottom, giving
		// "100,100,301,402" for the example above.
		if (_zRectShape) {
			result.append(xMin).append(",").append(yMin).append(",");
			result.append(xMax + 1).append(",").append(yMax + 2);
			return result.toString();
		}
		return result.substring(1);
	}
	
	/**
	 * Appends "%" when it is missing, so "25" and "25%" both yield 0.25 and "12.5" yields 0.125;
	 * text that cannot be parsed yields 0.
	 */
	private float parseFloat(String s) {
		try {
			if (!s.endsWith("%")) {
				s += "%" ;
			}
			return m_floatParser.parse(s).floatValue();
		} catch (ParseException e) {
			return 0.0f;
		}
	}

	@Override
	public void clear() {
		// Releases the formatter that parseFloat uses.
		m_floatParser = null;
	}

	public static void main(String[] args) {
	}
}
