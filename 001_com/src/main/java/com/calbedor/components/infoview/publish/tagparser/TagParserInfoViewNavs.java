/*
 * Renders a navigation strip for an InfoView's publicly fillable views. It takes the view list
 * from the context, or looks it up when absent, then parses the tag's children once per view
 * inside a span with a fixed id. Before each child pass it stores that view's output file name,
 * the view itself and its 1-based index in the context's extra attributes under the public KEY_
 * constants; nested TagParserInfoViewNav tags read their values from there. Each pass overwrites
 * these entries, so after parse they hold the last view's values.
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
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.infoview.InfoViewEmployMgr;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewView;
import com.calbedor.components.infoview.persistent.InfoViewViews;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 *	 TRS_INFOVIEWNAVS
 */
public class TagParserInfoViewNavs implements ITagParser {

	/**
	 * Keys shared with TagParserInfoViewNav; parse writes a fresh value under each of them on
	 * every loop pass.
	 */
	public static final String KEY_HTTP_URL = "InfoViewNavs.HttpUrl";

	public static final String KEY_VIEW_INDEX = "InfoViewNavs.ViewIndex";

	public static final String KEY_INFOVIEW_VIEW = "InfoViewNavs.InfoViewView";
	
	public TagParserInfoViewNavs() {
	}
	
	/**
	 * Id of the span wrapping the whole strip; being a non-final public static, a change here
	 * affects every later render.
	 */
	public static String INFOVIEW_NAVS_ID = "InfoView_Navs";
	
	private static TagBeanInfo s_TagBeanInfo = null;
	/**
	 * Declares an ignored body and one optional integer attribute, INFOVIEWID, which is consulted
	 * only when the context carries no InfoView.
	 */
	public TagBeanInfo getBeanInfo() {
		if(s_TagBeanInfo == null){
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_INFOVIEWNAVS");
			tbi.setDesc("TRS_INFOVIEWNAVS");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);
			//处在复杂模式（制定查询条件）时，用于指定Infoview
			tbai = new TagBeanAttrInfo();
			tbai.setName("INFOVIEWID");
			tbai.setDesc("INFOVIEWID");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	public void setTagItem(TagItem _item) {
		// no need
	}

	public void clear() {
		// no need
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) throws WCMException {
		return null;
	}

	public String[] parse(PublishTagContext _context) throws WCMException {
		Map upperHostExtra = _context.getExtraAttributes();
		
		// 注意，该对象为infoview的主表对象
		InfoView oCurrInfoView = null;
		InfoViewView[] aCurrInfoViewViews = null;
		if (upperHostExtra != null) {
			// 获取infoview对象
			oCurrInfoView = (InfoView)upperHostExtra.get("InfoViews.InfoView");
			// 获取InfoViewViews
			aCurrInfoViewViews = (InfoViewView[])upperHostExtra.get("InfoViews.InfoViewViews");
		}
		// 上下文中没有视图时，自行查找可发布的视图
		if(aCurrInfoViewViews == null){
			// getPubViews also copes with a null oCurrInfoView by resolving one from INFOVIEWID or
			// from the upper host.
			aCurrInfoViewViews = getPubViews(_context, oCurrInfoView);
		}
		
		String[] saResult = new String[1];
		String[] arrTmp = null;
		// Creates and registers a map when none exists, so the per-view entries below have a place
		// to go and the children can see them.
		if(upperHostExtra == null){
			upperHostExtra = new HashMap(1);
			_context.setExtraAttributes(upperHostExtra);
		}
		
		StringBuffer sbResult = new StringBuffer();
		// 需要重新将Spans包装起来，套上
		List tagChildren = _context.getTagItem().getChildren();
		Template oTemplate = _context.getPageContext().getTemplate();// 这里还有出现null的时候 
		// Without a template, URLs use the infoview_multi base name and the htm extension.
		String sFileName = "infoview_multi";
		String sFileExt = "htm";
		if(oTemplate != null){
			sFileName = oTemplate.getOutputFileName();
			sFileExt = oTemplate.getOutputFileExt();
		}
		// 构造URL信息
		String sTmpUrl = "";
		sbResult.append("<span id='");
		sbResult.append(INFOVIEW_NAVS_ID);
		sbResult.append("'>");
		// Example: output file news with extension html and three views yields news_1.html,
		// news_2.html and news_3.html, with children seeing indexes 1 to 3. Zero views still emit
		// the empty span.
		for (int i=0; i < aCurrInfoViewViews.length; i++) {
			InfoViewView oInfoViewView = aCurrInfoViewViews[i];
			// 只是序号
			sTmpUrl = sFileName + "_" + (i+1) + "." + sFileExt;
			// 把每个视图的URL信息放到上下文中
			upperHostExtra.put(KEY_HTTP_URL, sTmpUrl);
			// 把当前视图压入上下文，待后继置标解析
			upperHostExtra.put(KEY_INFOVIEW_VIEW, oInfoViewView);
			// 把当前的序号放到上下文中，允许子置标读取
			upperHostExtra.put(KEY_VIEW_INDEX, new Integer(i+1));

			// Only the first string of each child pass is appended; a pass that returns nothing
			// adds no text for that view.
			arrTmp = TagParseHelper.parseItems(tagChildren, _context);
			if (arrTmp != null && arrTmp.length > 0) {
				sbResult.append(arrTmp[0]);
			}
		}
		sbResult.append("</span>");
		saResult[0] = sbResult.toString();
		return saResult;
	}

	/**
	 * 取得InfoView中可公开填写的视图
	 */
	private InfoViewView[] getPubViews(PublishTagContext _context, InfoView oCurrInfoView) throws WCMException	{
		if (oCurrInfoView == null) {
			// 从属性中取InfoViewID
			int iInfiViewID = _context.getAttribute("INFOVIEWID", 0);
			CMSObj obj = _context.getUpperHost().getSubstance();
			// 查询InfoView
			oCurrInfoView = findInfoView(iInfiViewID, obj);
		}
			
		// Keeps only views whose isPublicFill is true, in the order InfoViewViews returns them.
		InfoViewViews oIVViews = InfoViewViews.findBy(oCurrInfoView);
		Vector vPublishViews = new Vector();
		InfoViewView aView = null;
		for (int i=0; i < oIVViews.size(); i++) {
			aView = (InfoViewView)oIVViews.getAt(i);
			// 过滤，isPublicFill = true
			if(aView.isPublicFill())
				vPublishViews.add(aView);
		}
		InfoViewView[] aCurrInfoViewViews = new InfoViewView[vPublishViews.size()];
		vPublishViews.toArray(aCurrInfoViewViews);
		return aCurrInfoViewViews;
	}

	/**
	 * 按ID查找InfoView，未指定ID时取宿主栏目上应用的第一个InfoView
	 */
	private InfoView findInfoView(int iInfiViewID, CMSObj obj) throws WCMException {
		InfoViewEmployMgr m_oIVEmployMgr = (InfoViewEmployMgr) DreamFactory
				.createObjectById("InfoViewEmployMgr");
		InfoView infoview = null;
		// A positive id must resolve to an existing InfoView or a localized error is thrown; zero
		// or negative ids use the host instead.
		if(iInfiViewID > 0){
			infoview = InfoView.findById(iInfiViewID);
			if (infoview == null)
				throw new WCMException(I18NMessage.get(
						TagParserInfoViewNavs.class,
						"TagParserInfoViewNavs.label1",
						"\u6307\u5b9a\u7684InfoView[Id=") + iInfiViewID //$NON-NLS-1$
						+ I18NMessage.get(
								TagParserInfoViewNavs.class,
								"TagParserInfoViewNavs.label2", "]\u65e0\u6548!")); //$NON-NLS-1$ //$NON-NLS-2$
		}else{
			CMSObj oHost = obj;
			// A Document host is swapped for its channel before the lookup. The first element of
			// the returned list is taken, and a null or empty list raises a localized error.
			if (obj instanceof Document) {
				oHost = ((Document) obj).getChannel();
			}
			List list = m_oIVEmployMgr.getEmployedInfoViews(oHost);
			if (list != null && list.size() > 0) {
				infoview = (InfoView) list.get(0);
			}
			if (infoview == null)
				throw new WCMException(
						I18NMessage
								.get(
										TagParserInfoViewNavs.class,
										"TagParserInfoViewNavs.label3",
										"TRS_INFOVIEWNAV\u7f6e\u6807\u53ea\u80fd\u5728\u7279\u5b9a\u73af\u5883\u4f7f\u7528\uff0c\u6307\u5b9aInfoViewId\u6216\u8005\u5e94\u7528\u5728\u81ea\u5b9a\u4e49\u8868\u5355\u680f\u76ee!")); //$NON-NLS-1$
		}
		return infoview;
	}

}
