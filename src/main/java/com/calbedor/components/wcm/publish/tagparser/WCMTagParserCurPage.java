/*
 * Renders a breadcrumb for the page's folder as a single string. parse takes the channel behind
 * the page element's folder. Depending on autolink, it builds HTML links with getLinkedPath or
 * plain text with getDescPath: the current channel, its ancestors prepended with a delimiter, and
 * a home label in front. getDelim, getFromPosition and getHomePageDesc serve both builders by
 * reading the VALUE, fromPosition and HOMEPAGEDESC attributes. The tag description is built once
 * and cached in the static s_TagBeanInfo.
 */
package com.calbedor.components.wcm.publish.tagparser;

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
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.util.regex.Pattern;

public class WCMTagParserCurPage implements ITagParser {
	/**
	 * Set by setTagItem and nulled by clear(); parse does not read it.
	 */
	private TagItem m_tagItem;

	public WCMTagParserCurPage() {
		super();
	}

	/**
	 * getDelim trims whatever VALUE yields, so a declared default of ' > ' would arrive as '>',
	 * while an absent or blank value becomes '&nbsp;&gt;&nbsp;'.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo beanInfo = new TagBeanInfo();
			beanInfo.setName("TRS_CURPAGE");
			beanInfo.setDesc("TRS_CURPAGE");
			beanInfo.setType(TagBeanInfo.BodyType.IGNORE);

			TagBeanAttrInfo attrInfo;
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("VALUE");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue(" > ");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ONLY");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setEnumValue(new String[] { "true", "false" });
			attrInfo.setDefaultValue("false");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("AUTOLINK");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setEnumValue(new String[] { "true", "false" });
			attrInfo.setDefaultValue("true");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("TARGET");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("_self");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("EXTRA");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("HOMEPAGEDESC");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("USEDNAME");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("INDEXNAME");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("FROMPOSITION");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("HIDECURRCHNL");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setEnumValue(new String[] { "true", "false" });
			attrInfo.setDefaultValue("false");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("CURRCHNLNOLINK");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setEnumValue(new String[] { "true", "false" });
			attrInfo.setDefaultValue("false");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("CURRCHNLCLS");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			s_TagBeanInfo = beanInfo;
		}
		return s_TagBeanInfo;
	}

	/**
	 * Returns a single quote of type 5 marked with setQuotedFolderWithParent; the host argument is
	 * not used.
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder oHost)
			throws WCMException {
		TemplateQuote quote = new TemplateQuote();
		quote.setQuotedFolderWithParent();
		quote.setQuoteType(5);
		return new TemplateQuote[] { quote };
	}

	public void setTagItem(TagItem tagItem) {
		this.m_tagItem = tagItem;
	}

	public void clear() {
		if (m_tagItem != null) {
			m_tagItem = null;
		}
	}

	/**
	 * A missing page element, folder or folder substance raises WCMException code 10. Otherwise
	 * the result is a one-element array holding the whole breadcrumb.
	 */
	public String[] parse(PublishTagContext oContext) throws WCMException {
		IPublishElement oElement = oContext.getPageElement();
		if (oElement == null)
			throw new WCMException(10, "Page element required in context!");

		IPublishFolder oFolder = oElement.getFolder();
		if (oFolder == null)
			throw new WCMException(10, "FolderTypeConfig required in page element!");

		BaseChannel channel = (BaseChannel) oFolder.getSubstance();
		if (channel == null)
			throw new WCMException(10,
					"Start folder substance required in page context!");

		boolean fOnly = oContext.getAttribute("only", false);

		String strPath;
		if (oContext.getAttribute("autolink", true)) {
			String strSubFix = null;
			// Only a content page gets a sub-directory, which getLinkedPath turns into the base
			// href of the current-channel link; folder pages pass null and link from './'.
			if (!oElement.isFolder()) {
				strSubFix = PublishPathCompass.calSubDirectory(
						(IPublishContent) oElement, false);
			}
			strPath = getLinkedPath(oContext, channel, fOnly, strSubFix);
		} else {
			strPath = getDescPath(oContext, channel, fOnly);
		}
		return new String[] { strPath };
	}

	/**
	 * Builds the result right to left. It starts with the current-channel link and prepends each
	 * shown ancestor link with the delimiter, then prepends the root link when fromPosition is
	 * absent. Ancestor hrefs come from HtmlUtil.calRelativePath between the ancestor's and the
	 * upper host's full data paths, plus INDEXNAME. Any exception becomes WCMException 1100.
	 */
	private String getLinkedPath(PublishTagContext context,
			BaseChannel oChannel, boolean fOnly, String astrSubFix)
			throws WCMException {
		try {
			String strTarget = context.getAttribute("TARGET");
			String strExtra = context.getAttribute("EXTRA");

			IPublishFolder oChannelFolder = (IPublishFolder) PublishElementFactory
					.makeElementFrom(oChannel);
			String strFullDataPath = context.getPathCompass().getFullDataPath(
					context.getUpperHost(), false);

			String strIndexPageName = context.getAttribute("INDEXNAME");
			if (strIndexPageName == null)
				strIndexPageName = "";

			String strBaseHref;
			// Example: with no sub-directory and INDEXNAME 'index.html', the current-channel link
			// points to './index.html'; a null INDEXNAME gives './'.
			if ((astrSubFix == null) || astrSubFix.length() == 0) {
				strBaseHref = "./";
			} else {
				strBaseHref = HtmlUtil.calParentRelativePath(astrSubFix);
			}
			strBaseHref = strBaseHref + strIndexPageName;

			String strPath = "";
			boolean fUseName = context.getAttribute("USEDNAME", false);
			String strChnlDesc = null;
			if (fUseName) {
				strChnlDesc = oChannel.getName();
			} else {
				strChnlDesc = oChannel.getDispDesc();
			}

			// HideCurrChnl leaves out the current channel entirely; CurrChnlNoLink shows its label
			// as plain text.
			if (!context.getAttribute("HideCurrChnl", false)) {
				if (context.getAttribute("CurrChnlNoLink", false)) {
					strPath = strPath + strChnlDesc;
				} else {
					String strCurrChnlCls = CMyString.showEmpty(context
							.getAttribute("CurrChnlCls"), "CurrChnlCls");
					String strCurrExtra;
					if (CMyString.isEmpty(strExtra)) {
						strCurrExtra = "class=\"" + strCurrChnlCls + "\"";
					} else {
						// (?is) makes the match case-insensitive and lets '.' span lines; \2
						// requires the closing quote to match the opening one. Example: EXTRA
						// 'class="nav" id="x"' with class cur becomes 'class="nav cur" id="x"';
						// only the first class attribute is extended. If EXTRA has no class
						// attribute, one is appended.
						String lc_REGEX = "(?is)(class\\s*=\\s*)(['\"])(.*?)\\2";
						if (Pattern.compile(lc_REGEX).matcher(strExtra).find()) {
							strCurrExtra = strExtra.replaceFirst(lc_REGEX,
									"$1$2$3 " + strCurrChnlCls + "$2");
						} else {
							strCurrExtra = strExtra + " class=\"" + strCurrChnlCls
									+ "\"";
						}
					}
					strPath = strPath
							+ HtmlUtil.renderLink(strBaseHref, strTarget, null,
									strCurrExtra, strChnlDesc);
				}
			}

			// An absent fromPosition gives an empty array: the ancestor walk then has no stop
			// point, and the root link is added below.
			String[] aFPs = getFromPosition(context);

			// With ONLY set, or when the current channel is a site, the result is just the
			// current-channel entry.
			if (!fOnly && !oChannel.isSite()) {
				String strDelim = getDelim(context);

				IPublishFolder oParentFolder = oChannelFolder.getParent();
				if (fUseName) {
					// Climbs until a null parent or the root folder, which is added separately
					// below. Example: with fromPosition 'channel:News', the walk stops at the
					// first non-site ancestor named News, so that ancestor and everything above it
					// are left out. Site ancestors are never stop points.
					while ((oParentFolder != null) && (!oParentFolder.isRoot())) {
						BaseChannel oParentChannel = (BaseChannel) oParentFolder
								.getSubstance();
						if ((null != aFPs) && (aFPs.length > 0)
								&& !oParentChannel.isSite()) {
							if (aFPs[0].equals("CHANNEL")
									&& oParentChannel.getName().equals(aFPs[1]))
								break;
						}

						// Site ancestors always get a link; a channel with isOnlyManager true gets
						// none, but the walk continues past it.
						if ((oParentChannel.isSite())
								|| (!((Channel) oParentChannel).isOnlyManager())) {

							String strParentFullDataPath = context
									.getPathCompass().getFullDataPath(
											oParentFolder, false);
							String strRelative = HtmlUtil.calRelativePath(
									strParentFullDataPath, strFullDataPath);
							String strLink = strRelative + strIndexPageName;

							String strChnlName = oParentChannel.getName();
							// The delimiter is inserted only when something already follows, so
							// the path never starts or ends with one; for example, ancestor A
							// before current B gives 'A > B'.
							strPath = HtmlUtil.renderLink(strLink, strTarget,
									null, strExtra, strChnlName)
									+ (CMyString.isEmpty(strPath) ? "" : strDelim)
									+ strPath;
						}
						oParentFolder = oParentFolder.getParent();
					}
				} else {
					// Same walk as the USEDNAME branch, except that links are labelled with
					// getDispDesc; the fromPosition stop test still compares getName.
					while ((oParentFolder != null) && (!oParentFolder.isRoot())) {
						BaseChannel oParentChannel = (BaseChannel) oParentFolder
								.getSubstance();
						if ((null != aFPs) && (aFPs.length > 0)
								&& !oParentChannel.isSite()) {
							if (aFPs[0].equals("CHANNEL")
									&& oParentChannel.getName().equals(aFPs[1]))
								break;
						}

						if ((oParentChannel.isSite())
								|| (!((Channel) oParentChannel).isOnlyManager())) {
							String strParentFullDataPath = context
									.getPathCompass().getFullDataPath(
											oParentFolder, false);
							String strRelative = HtmlUtil.calRelativePath(
									strParentFullDataPath, strFullDataPath);
							String strLink = strRelative + strIndexPageName;

							String strChnlDispDesc = oParentChannel
									.getDispDesc();
							strPath = HtmlUtil.renderLink(strLink, strTarget,
									null, strExtra, strChnlDispDesc)
									+ (CMyString.isEmpty(strPath) ? "" : strDelim)
									+ strPath;
						}
						oParentFolder = oParentFolder.getParent();
					}
				}

				// The root link is labelled by getHomePageDesc for the root folder's substance.
				if ((null == aFPs) || (aFPs.length <= 0)) {
					oParentFolder = oChannelFolder.getRoot();
					String strParentFullDataPath = context.getPathCompass()
							.getFullDataPath(oParentFolder, false);
					String strRelative = HtmlUtil.calRelativePath(
							strParentFullDataPath, strFullDataPath);
					String strLink = strRelative + strIndexPageName;

					String strChnlDispDesc = getHomePageDesc(context,
							(BaseChannel) oParentFolder.getSubstance());
					strPath = HtmlUtil.renderLink(strLink, strTarget, null,
							strExtra, strChnlDispDesc)
							+ (CMyString.isEmpty(strPath) ? "" : strDelim)
							+ strPath;
				}
			}
			return strPath;
		} catch (Exception oE) {
			throw new WCMException(1100,
					"Failed to assemble the linked path of current folder!",
					oE);
		}
	}

	/**
	 * Plain-text counterpart with no links. The current channel is always included, and the home
	 * label is always prepended for a non-site channel when ONLY is off. Only the USEDNAME branch
	 * applies fromPosition as a stop point; the display-description branch walks every parent.
	 * Example: C under B under A, with no HOMEPAGEDESC, gives the home label, A, B and C joined by
	 * the delimiter.
	 */
	private String getDescPath(PublishTagContext context,
			BaseChannel oChannel, boolean fOnly) throws WCMException {
		boolean fUseName = context.getAttribute("USEDNAME", false);
		String strChnlDesc = null;
		if (fUseName) {
			strChnlDesc = oChannel.getName();
		} else {
			strChnlDesc = oChannel.getDispDesc();
		}

		if (!fOnly && !oChannel.isSite()) {
			String[] aFPs = getFromPosition(context);

			String strDelim = getDelim(context);

			Channel oParentChannel = ((Channel) oChannel).getParent();
			if (fUseName) {
				// Keeps climbing unless fromPosition is 'CHANNEL:<name>' and this parent's name
				// equals it; the matching parent is left out.
				while ((oParentChannel != null)
						&& (null == aFPs
								|| aFPs.length <= 0
								|| !aFPs[0].equals("CHANNEL") || !oParentChannel
								.getName().equals(aFPs[1]))) {
					String strChnlName = oParentChannel.getName();
					// Parents with isOnlyManager true are skipped, but their own parents are still
					// visited.
					if (!oParentChannel.isOnlyManager()) {
						strChnlDesc = strChnlName + strDelim + strChnlDesc;
					}
					oParentChannel = oParentChannel.getParent();
				}
			} else {
				while (oParentChannel != null) {
					if (!oParentChannel.isOnlyManager()) {
						String strChnlDispDesc = oParentChannel.getDispDesc();
						strChnlDesc = strChnlDispDesc + strDelim + strChnlDesc;
					}
					oParentChannel = oParentChannel.getParent();
				}
			}

			String strHomePageDesc = getHomePageDesc(context, oChannel);
			strChnlDesc = strHomePageDesc + strDelim + strChnlDesc;
		}
		return strChnlDesc;
	}

	private String getHomePageDesc(PublishTagContext context,
			BaseChannel oChannel) throws WCMException {
		String strHomePageDesc;
		strHomePageDesc = context.getAttribute("HOMEPAGEDESC");
		if (CMyString.isEmpty(strHomePageDesc)) {
			boolean fUseDesc = false;
			try {
				fUseDesc = ("true".equals(ConfigServer.getServer()
						.getSysConfigValue("TAGCURPAGE_USEDESC", "false")));
			} catch (WCMException oE) {
			}

			if (fUseDesc)
				strHomePageDesc = oChannel.getSite().getDispDesc();
			else
				strHomePageDesc = I18NMessage.get(
						WCMTagParserCurPage.class,
						"WCMTagParserCurPage.label1",
						"\u9996\u9875");
		} else if ("@truename".equals(strHomePageDesc.toLowerCase())) {
			strHomePageDesc = oChannel.getSite().getDispDesc();
		}
		return strHomePageDesc;
	}

	/**
	 * Example: VALUE '  |  ' becomes '|'; an absent or whitespace-only VALUE becomes
	 * '&nbsp;&gt;&nbsp;'.
	 */
	private String getDelim(PublishTagContext context) {
		String strDelim = context.getAttribute("VALUE");
		if (strDelim == null) {
			strDelim = "&nbsp;&gt;&nbsp;";
		} else {
			strDelim = strDelim.trim();
			if (strDelim.length() == 0)
				strDelim = "&nbsp;&gt;&nbsp;";
		}
		return strDelim;
	}

	/**
	 * Splits on ':' and upper-cases only the first part, so 'channel:News' gives ['CHANNEL',
	 * 'News'] and the name keeps its case.
	 */
	private String[] getFromPosition(PublishTagContext context) {
		String[] arrFPs = null;
		String strConfig = context.getAttribute("fromPosition");
		if (strConfig == null) {
			arrFPs = new String[0];
		} else {
			arrFPs = strConfig.split(":");
			arrFPs[0] = arrFPs[0].toUpperCase();
		}
		return arrFPs;
	}

	private static TagBeanInfo s_TagBeanInfo = null;
}
