/*
 * Expands TRS_INFOVIEWNAVS into a span that holds one rendering of the tag's children for each
 * publicly fillable view of a form. The views come from the context's extra attributes when
 * publishing supplies them. Otherwise they are looked up from the InfoView stored there, from
 * INFOVIEWID, or as the first form employed by the host's channel. For each view, the loop writes
 * its URL, the view and its 1-based index into the shared extra-attributes map under the KEY_
 * constants before rendering the children, which is how nested TRS_INFOVIEWNAV tags learn which
 * view they describe.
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

public class TagParserInfoViewNavs implements ITagParser {
	/**
	 * These three keys are the contract with TagParserInfoViewNav, which reads them from the same
	 * map.
	 */
	public static final String KEY_HTTP_URL = "InfoViewNavs.HttpUrl";
	public static final String KEY_VIEW_INDEX = "InfoViewNavs.ViewIndex";
	public static final String KEY_INFOVIEW_VIEW = "InfoViewNavs.InfoViewView";
	/**
	 * Id of the span that wraps the whole output.
	 */
	public static String INFOVIEW_NAVS_ID = "InfoView_Navs";
	private static TagBeanInfo s_TagBeanInfo = null;

	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			// 生成TagBeanInfo
			TagBeanInfo aInfo = null;
			aInfo = new TagBeanInfo();
			aInfo.setName("TRS_INFOVIEWNAVS");
			aInfo.setDesc("TRS_INFOVIEWNAVS");
			aInfo.setType(TagBeanInfo.BodyType.IGNORE);

			// 设置通用标签属性
			TagBeanAttrInfo attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("INFOVIEWID");
			attrInfo.setDesc("INFOVIEWID");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			attrInfo.setRequired(false);
			aInfo.addAttrInfo(attrInfo);
			s_TagBeanInfo = aInfo;
		}
		return s_TagBeanInfo;
	}

	public String[] parse(PublishTagContext context) throws WCMException {
		Map extraAttributes = context.getExtraAttributes();
		InfoView infoview = null;
		InfoViewView[] infoviewViews = null;
		if (extraAttributes != null) {
			infoview = (InfoView) extraAttributes.get("InfoViews.InfoView");
			infoviewViews = (InfoViewView[]) extraAttributes
					.get("InfoViews.InfoViewViews");
		}
		if (infoviewViews == null)
			infoviewViews = getPubViews(context, infoview);
		String[] retDatas = new String[1];
		// Creates and installs a map so that child tags always find the per-view keys, even when
		// publishing supplied no extra attributes.
		if (extraAttributes == null) {
			extraAttributes = new HashMap(1);
			context.setExtraAttributes(extraAttributes);
		}
		StringBuffer strbuf = new StringBuffer();
		List items = context.getTagItem().getChildren();
		// 生成URL前缀
		Template template = context.getPageContext().getTemplate();
		// Fallback page name used when the page context has no template.
		String prefix = "infoview_multi";
		String postfix = "htm";
		if (template != null) {
			prefix = template.getOutputFileName();
			postfix = template.getOutputFileExt();
		}
		String http_url = "";
		strbuf.append("<span id='" + INFOVIEW_NAVS_ID + "'>");
		for (int i = 0; i < infoviewViews.length; i++) {
			InfoViewView infoviewView = infoviewViews[i];
			// Pages are numbered from 1, so with the defaults the first view links to
			// infoview_multi_1.htm.
			http_url = prefix + "_" + (i + 1) + "." + postfix;
			// These entries are overwritten on each iteration and still hold the last view's
			// values after the loop ends.
			extraAttributes.put(KEY_HTTP_URL, http_url);
			extraAttributes.put(KEY_INFOVIEW_VIEW, infoviewView);
			extraAttributes.put(KEY_VIEW_INDEX, new Integer(i + 1));
			// The children are rendered again for each view, and only the first output string is
			// kept.
			String[] contents = TagParseHelper.parseItems(items, context);
			if (contents != null && contents.length > 0)
				strbuf.append(contents[0]);
		}
		strbuf.append("</span>");
		retDatas[0] = strbuf.toString();
		return retDatas;
	}

	/**
	 * Resolves the form when none was passed, then keeps only views whose isPublicFill is true, in
	 * the order InfoViewViews returns them. An empty result gives a span with no entries.
	 */
	private InfoViewView[] getPubViews(PublishTagContext context,
			InfoView infoview) throws WCMException {
		if (infoview == null) {
			// INFOVIEWID defaults to 0, which selects the owner-based lookup.
			int infoviewId = context.getAttribute("INFOVIEWID", 0);
			infoview = findInfoView(infoviewId, context.getUpperHost()
					.getSubstance());
		}
		InfoViewViews infoviewViews = InfoViewViews.findBy(infoview);
		Vector vPubViews = new Vector();
		for (int i = 0; i < infoviewViews.size(); i++) {
			InfoViewView infoviewViewTmp = (InfoViewView) infoviewViews.getAt(i);
			if (infoviewViewTmp.isPublicFill())
				vPubViews.add(infoviewViewTmp);
		}
		InfoViewView[] pubViews = new InfoViewView[vPubViews.size()];
		vPubViews.toArray(pubViews);
		return pubViews;
	}

	/**
	 * A positive id must name an existing InfoView, or a WCMException is thrown. Otherwise the
	 * owner is used, with a Document replaced by its channel, and the first employed form is
	 * taken; if no form is employed, a WCMException is also thrown.
	 */
	private InfoView findInfoView(int infoViewId, CMSObj owner)
			throws WCMException {
		InfoViewEmployMgr mgr = (InfoViewEmployMgr) DreamFactory
				.createObjectById("InfoViewEmployMgr");
		InfoView infoView = null;
		if (infoViewId > 0) {
			infoView = InfoView.findById(infoViewId);
			if (infoView == null)
				throw new WCMException(I18NMessage.get(
						TagParserInfoViewNavs.class,
						"TagParserInfoViewNavs.label1", "指定的InfoView[Id=")
						+ infoViewId
						+ I18NMessage.get(TagParserInfoViewNavs.class,
								"TagParserInfoViewNavs.label2", "]无效!"));
		} else {
			CMSObj infoOwner = owner;
			if (owner instanceof Document)
				infoOwner = ((Document) owner).getChannel();
			List infoViews = mgr.getEmployedInfoViews(infoOwner);
			if (infoViews != null && infoViews.size() > 0)
				infoView = (InfoView) infoViews.get(0);
			if (infoView == null)
				throw new WCMException(
						I18NMessage
								.get(TagParserInfoViewNavs.class,
										"TagParserInfoViewNavs.label3",
										"TRS_INFOVIEWNAV置标只能在特定环境使用，指定InfoViewId或者应用在自定义表单栏目!"));
		}
		return infoView;
	}

	/**
	 * No per-tag state is kept here; parse reads the tag from its context.
	 */
	public void setTagItem(TagItem tagitem) {
	}

	public void clear() {
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder publishfolder)
			throws WCMException {
		return null;
	}
}
