/*
 * Renders the TRS_CURPAGE tag as a breadcrumb trail that ends at the channel the page being
 * published belongs to. getBeanInfo describes the accepted attributes once and caches them in a
 * static field. parse picks the starting channel from the page element and its upper host. It then
 * hands off to getLinkedPath, which builds anchor links with relative or absolute URLs, or to
 * getDescPath, which joins plain names, depending on AUTOLINK. Both builders walk up through
 * parent channels, placing the delimiter from getDelim between entries, skipping manager-only
 * channels and stopping at a channel named by FROMPOSITION. Either builder may then add a home
 * entry labelled by getHomePageDesc.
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
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.util.regex.Pattern;

public class WCMTagParserCurPage implements ITagParser {
    /**
     * Filled once by getBeanInfo and then returned to every caller, whichever instance asks.
     */
    private static TagBeanInfo s_TagBeanInfo = null;

    private TagItem m_tagItem;

    /**
     * Builds the descriptor in a local variable and assigns the static field only after every
     * attribute has been added, so a non-null s_TagBeanInfo is always complete.
     */
    public TagBeanInfo getBeanInfo() {
        if (s_TagBeanInfo == null) {
            TagBeanInfo tagBeanInfo = new TagBeanInfo();
            tagBeanInfo.setName("TRS_CURPAGE");
            tagBeanInfo.setDesc("TRS_CURPAGE");
            tagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);

            TagBeanAttrInfo tagAttr = new TagBeanAttrInfo();
            tagAttr.setName("VALUE");
            tagAttr.setType(TagBeanAttrInfo.Type.STRING);
            // This default is not what getDelim falls back to: getDelim trims VALUE, and only an
            // empty result gives "&nbsp;&gt;&nbsp;".
            tagAttr.setDefaultValue(" > ");
            tagBeanInfo.addAttrInfo(tagAttr);

            tagAttr = new TagBeanAttrInfo();
            tagAttr.setName("ONLY");
            tagAttr.setType(TagBeanAttrInfo.Type.STRING);
            // The enum lists the accepted strings; parse reads this attribute as a boolean and
            // falls back to false, which matches the declared default.
            tagAttr.setEnumValue(new String[] { "true", "false" });
            tagAttr.setDefaultValue("false");
            tagBeanInfo.addAttrInfo(tagAttr);

            tagAttr = new TagBeanAttrInfo();
            tagAttr.setName("AUTOLINK");
            tagAttr.setType(TagBeanAttrInfo.Type.STRING);
            tagAttr.setEnumValue(new String[] { "true", "false" });
            // parse also falls back to true when this is absent, so links are built unless
            // AUTOLINK is explicitly false.
            tagAttr.setDefaultValue("true");
            tagBeanInfo.addAttrInfo(tagAttr);

            tagAttr = new TagBeanAttrInfo();
            tagAttr.setName("TARGET");
            tagAttr.setType(TagBeanAttrInfo.Type.STRING);
            tagAttr.setDefaultValue("_self");
            tagBeanInfo.addAttrInfo(tagAttr);

            tagAttr = new TagBeanAttrInfo();
            tagAttr.setName("EXTRA");
            tagAttr.setType(TagBeanAttrInfo.Type.STRING);
            tagBeanInfo.addAttrInfo(tagAttr);

            tagAttr = new TagBeanAttrInfo();
            // When empty, the label comes from configuration or a localized text; the value
            // '@truename', in any case, is replaced by the site's display description.
            tagAttr.setName("HOMEPAGEDESC");
            tagAttr.setType(TagBeanAttrInfo.Type.STRING);
            tagBeanInfo.addAttrInfo(tagAttr);

            tagAttr = new TagBeanAttrInfo();
            // When true, channel names replace display descriptions for the current channel and
            // its parents; the home entry is not affected.
            tagAttr.setName("USEDNAME");
            tagAttr.setType(TagBeanAttrInfo.Type.STRING);
            tagBeanInfo.addAttrInfo(tagAttr);

            tagAttr = new TagBeanAttrInfo();
            // Appended verbatim to every folder URL, so the link opens that page inside the folder
            // rather than the folder URL alone.
            tagAttr.setName("INDEXNAME");
            tagAttr.setType(TagBeanAttrInfo.Type.STRING);
            tagBeanInfo.addAttrInfo(tagAttr);

            tagAttr = new TagBeanAttrInfo();
            tagAttr.setName("FROMPOSITION");
            tagAttr.setType(TagBeanAttrInfo.Type.STRING);
            // Read by getFromPosition as TYPE:NAME; only the CHANNEL type together with a name
            // stops the parent walk.
            tagBeanInfo.addAttrInfo(tagAttr);

            tagAttr = new TagBeanAttrInfo();
            tagAttr.setName("HIDECURRCHNL");
            tagAttr.setType(TagBeanAttrInfo.Type.STRING);
            tagAttr.setEnumValue(new String[] { "true", "false" });
            tagAttr.setDefaultValue("false");
            tagBeanInfo.addAttrInfo(tagAttr);

            tagAttr = new TagBeanAttrInfo();
            tagAttr.setName("CURRCHNLNOLINK");
            tagAttr.setType(TagBeanAttrInfo.Type.STRING);
            tagAttr.setEnumValue(new String[] { "true", "false" });
            tagAttr.setDefaultValue("false");
            tagBeanInfo.addAttrInfo(tagAttr);

            tagAttr = new TagBeanAttrInfo();
            tagAttr.setName("CURRCHNLCLS");
            tagAttr.setType(TagBeanAttrInfo.Type.STRING);
            tagBeanInfo.addAttrInfo(tagAttr);

            tagAttr = new TagBeanAttrInfo();
            // Read only by getDescPath, so it has no effect while AUTOLINK is true.
            tagAttr.setName("Reverse");
            tagAttr.setType(TagBeanAttrInfo.Type.STRING);
            tagAttr.setEnumValue(new String[] { "true", "false" });
            tagAttr.setDefaultValue("false");
            tagBeanInfo.addAttrInfo(tagAttr);

            tagAttr = new TagBeanAttrInfo();
            // Read only by getDescPath; the linked trail decides on its home link by FROMPOSITION
            // instead.
            tagAttr.setName("HideHome");
            tagAttr.setType(TagBeanAttrInfo.Type.STRING);
            tagAttr.setEnumValue(new String[] { "true", "false" });
            tagAttr.setDefaultValue("false");
            tagBeanInfo.addAttrInfo(tagAttr);
            s_TagBeanInfo = tagBeanInfo;
        }

        return s_TagBeanInfo;
    }

    public void setTagItem(TagItem tagItem) {
        this.m_tagItem = tagItem;
    }

    /**
     * Drops the tag item reference so the parser keeps nothing after use.
     */
    public void clear() {
        if (m_tagItem != null) {
            m_tagItem = null;
        }
    }

    // 引用当前文件夹及其所有上级文件夹
    public TemplateQuote[] analyzeQuotes(IPublishFolder folder)
            throws WCMException {

        TemplateQuote tq = new TemplateQuote();
        tq.setQuotedFolderWithParent();
        tq.setQuoteType(5);
        return new TemplateQuote[] { tq };
    }

    /**
     * Returns a one-element array holding the rendered trail. It throws a code-10 WCMException
     * when the page element, its folder or the resolved start channel is missing.
     */
    public String[] parse(PublishTagContext context) throws WCMException {
        IPublishElement pageElem = context.getPageElement();
        if (pageElem == null)
            throw new WCMException(10,
                    "Page element required in context!");

        IPublishFolder publishFolder = pageElem.getFolder();
        if (publishFolder == null)
            throw new WCMException(10,
                    "FolderTypeConfig required in page element!");

        // 默认取模板所属的栏目或站点, 若当前页附属于文档或栏目则改用其所在栏目
        BaseChannel substance = (BaseChannel) publishFolder.getSubstance();
        // The two upper-host checks run independently; when neither type matches, the folder's own
        // substance stays the start.
        if (pageElem.getType() != 605) {
            IPublishElement upperHost = context.getUpperHost();
            if (upperHost.getType() == 605) {
                substance = ((Document) upperHost.getSubstance()).getChannel();
            }
            if (upperHost.getType() == 101) {
                substance = (Channel) upperHost.getSubstance();
            }
        }

        // This can still be null after the casts, for example when the folder has no substance or
        // the document has no channel.
        if (substance == null)
            throw new WCMException(10,
                    "Start folder substance required in page context!");
        // 是否仅输出当前栏目
        boolean only = context.getAttribute("only", false);

        String linkedPath = "";
        String sSubDirectory = null;
        // sSubDirectory only selects between the two absolute-URL forms in getLinkedPath. For a
        // folder page it stays null unless the upper host has type 605.
        if (context.getAttribute("autolink", true)) {
            if (pageElem.isFolder()) {
                sSubDirectory = null;
                IPublishElement upperHost = context.getUpperHost();
                if (upperHost.getType() == 605) {
                    sSubDirectory = PublishPathCompass.calSubDirectory(
                            (IPublishContent) context.getUpperHost(), false);
                }
            } else {
                // For a non-folder page, the page element itself is treated as content when
                // computing the subdirectory.
                sSubDirectory = PublishPathCompass.calSubDirectory(
                        (IPublishContent) pageElem, false);
            }
            linkedPath = getLinkedPath(context, substance, only, sSubDirectory);
        } else {
            linkedPath = getDescPath(context, substance, only);
        }

        return new String[] { linkedPath };
    }

    /**
     * Absolute URL of the upper host; getLinkedPath uses it for the current channel when absolute
     * URLs are requested and there is no subdirectory.
     */
    protected String getApdHttpPath(PublishTagContext context)
            throws WCMException {
        IPublishElement upperHost = context.getUpperHost();
        return context.getPathCompass().getAbsoluteHttpPath(upperHost);
    }

    /**
     * Absolute URL of the given folder, used for parent channels and for the current channel when
     * a subdirectory exists.
     */
    protected String getApdHttpPath(PublishTagContext context,
            IPublishFolder folder) throws WCMException {
        return context.getPathCompass().getAbsoluteHttpPath(folder);
    }

    /**
     * Builds the trail right to left. It starts with the current channel's link, prepends each
     * visible parent, and finally prepends the home link. The delimiter goes in only when the part
     * already built is non-empty, so a hidden current channel leaves no leading delimiter. Any
     * exception, including a WCMException, is rethrown wrapped with code 1100.
     */
    private String getLinkedPath(PublishTagContext context,
            BaseChannel substance, boolean only, String sSubDirectory)
            throws WCMException {
        try {
            String target = context.getAttribute("TARGET");
            String extra = context.getAttribute("EXTRA");
            // UrlIsAbs false, the fallback, makes every URL in the trail relative to the page's
            // HTTP path.
            boolean bHttpUrl = context.getAttribute("UrlIsAbs", false);

            IPublishFolder folder = (IPublishFolder) PublishElementFactory
                    .makeElementFrom(substance);

            context.getPathCompass().getFullDataPath(
                    context.getUpperHost(), false);

            // 索引页名称
            String sIndexName = context.getAttribute("INDEXNAME");
            if (sIndexName == null)
                sIndexName = "";

            String sServerName = "";

            if (!bHttpUrl) {
                // 相对路径
                sServerName = HtmlUtil.calRelativePath(context.getPathCompass()
                        .getAbsoluteHttpPath(folder), context.getPageHttpPath());
            } else if (sSubDirectory == null || sSubDirectory.length() == 0) {
                // 绝对路径
                sServerName = getApdHttpPath(context);
            } else {
                // With absolute URLs and a subdirectory, the channel folder's own URL is used
                // instead of the upper host's.
                sServerName = getApdHttpPath(context, folder);
            }
            // With INDEXNAME absent it is empty here, so the link is the folder URL unchanged.
            sServerName = sServerName + sIndexName;

            boolean bUsedName = context.getAttribute("USEDNAME", false);
            String substanceName = null;
            if (bUsedName) {
                substanceName = substance.getName();
            } else {
                substanceName = substance.getDispDesc();
            }

            // hidecurrchnl
            String link = "";
            // The current channel's link is the only one that gets the CurrChnlCls class; ancestor
            // and home links keep the plain EXTRA.
            if (!context.getAttribute("HideCurrChnl", false)) {
                // currchnlnolink="false" currchnlcls='...' 属性
                if (context.getAttribute("CurrChnlNoLink", false)) {
                    // CurrChnlNoLink outputs the bare name, with no anchor and no class.
                    link = link + substanceName;
                } else {
                    String sCurrChnlCls = CMyString.showEmpty(context
                            .getAttribute("CurrChnlCls"), "CurrChnlCls");
                    // a标签额外属性
                    String sCurrExtra;
                    if (CMyString.isEmpty(extra)) {
                        sCurrExtra = "class=\"" + sCurrChnlCls + "\"";
                    } else {
                        // 若extra中有class属性, 添加到class的值中
                        String sRegex = "(?is)(class\\s*=\\s*)(['\"])(.*?)\\2";
                        // The pattern matches class= with either quote, ignoring case and spanning
                        // lines, and captures the opening quote so the closing one must be the
                        // same. Only the first class attribute is changed, by appending the class
                        // name inside its quotes. Example: extra class='nav' id=x with class cur
                        // becomes class='nav cur' id=x.
                        if (Pattern.compile(sRegex).matcher(extra).find()) {
                            sCurrExtra = extra.replaceFirst(sRegex, "$1$2$3 "
                                    + sCurrChnlCls + "$2");
                        } else {
                            // When extra has no class attribute, one is appended after a space.
                            sCurrExtra = extra + " class=\"" + sCurrChnlCls + "\"";
                        }
                    }
                    link = link
                            + HtmlUtil.renderLink(sServerName, target,
                                    substanceName, sCurrExtra, substanceName);
                }

            }

            // 不是站点且是仅管理栏目
            if (!substance.isSite() && ((Channel) substance).isOnlyManager()) {
                // A manager-only current channel contributes no link even though one was built
                // above; parent and home links are still added.
                link = "";
            }

            // An absent attribute gives an empty array, which disables the stop check and lets the
            // home link be added; a value without a colon gives one element, which stops nothing
            // and also suppresses the home link.
            String[] fromPositionArray = getFromPosition(context);
            // not only and not site
            // 只有当前栏目不为站点的时候 才加载上级栏目
            if (!only && !substance.isSite()) {
                String delim = getDelim(context);// 分隔符
                IPublishFolder parentFolder = folder.getParent();

                // The two loops differ only in whether a parent is labelled by getName or
                // getDispDesc; keep them in step when changing either.
                if (bUsedName) {
                    // The walk ends at a null parent or the root folder, and the root never gets a
                    // link from this loop.
                    while ((parentFolder != null) && !parentFolder.isRoot()) {
                        BaseChannel pFolder = (BaseChannel) parentFolder
                                .getSubstance();
                        // 若指定了须在某个栏目前停止, 且当前栏目是所指定的栏目, 则停止输出上级栏目的链接
                        if (fromPositionArray != null
                                && fromPositionArray.length > 1
                                && !pFolder.isSite()
                                && fromPositionArray[0].equals("CHANNEL")
                                && pFolder.getName().equals(
                                        fromPositionArray[1])) {
                            // The matched channel and everything above it are left out, and a site
                            // is never matched. Example: fromPosition 'channel:News' becomes
                            // [CHANNEL, News] and stops before the parent named News.
                            break;
                        }
                        // Manager-only parents are skipped, but the walk carries on above them.
                        if (!pFolder.isSite()
                                && ((Channel) pFolder).isOnlyManager()) {
                            // The folder must advance before continue; otherwise the loop would
                            // test the same folder again forever.
                            parentFolder = parentFolder.getParent();
                            continue;
                        }

                        if (!bHttpUrl) {
                            sServerName = HtmlUtil.calRelativePath(context
                                    .getPathCompass().getAbsoluteHttpPath(
                                            parentFolder), context
                                    .getPageHttpPath());
                        } else {
                            sServerName = getApdHttpPath(context, parentFolder);
                        }
                        sServerName = sServerName + sIndexName;
                        // Labelled by name, matching the current channel when USEDNAME is true.
                        String pName = pFolder.getName();
                        // 上级栏目
                        link = HtmlUtil.renderLink(sServerName, target, pName,
                                extra, pName)
                                + (CMyString.isEmpty(link) ? "" : delim) + link;

                        // Step to the next ancestor; the loop condition then ends the walk at null
                        // or the root.
                        parentFolder = parentFolder.getParent();
                    }
                } else {
                    while ((parentFolder != null) && !parentFolder.isRoot()) {
                        BaseChannel pFolder = (BaseChannel) parentFolder
                                .getSubstance();
                        // 若指定了须在某个栏目前停止, 且当前栏目是所指定的栏目, 则停止输出上级栏目的链接
                        if (fromPositionArray != null
                                && fromPositionArray.length > 1
                                && !pFolder.isSite()
                                && fromPositionArray[0].equals("CHANNEL")
                                && pFolder.getName().equals(
                                        fromPositionArray[1])) {
                            break;
                        }
                        if (!pFolder.isSite()
                                && ((Channel) pFolder).isOnlyManager()) {
                            parentFolder = parentFolder.getParent();
                            continue;
                        }

                        if (!bHttpUrl) {
                            sServerName = HtmlUtil.calRelativePath(context
                                    .getPathCompass().getAbsoluteHttpPath(
                                            parentFolder), context
                                    .getPageHttpPath());
                        } else {
                            sServerName = getApdHttpPath(context, parentFolder);
                        }
                        sServerName = sServerName + sIndexName;
                        // Labelled by display description, matching the current channel when
                        // USEDNAME is false.
                        String pName = pFolder.getDispDesc();
                        // 上级栏目
                        link = HtmlUtil.renderLink(sServerName, target, pName,
                                extra, pName)
                                + (CMyString.isEmpty(link) ? "" : delim) + link;

                        parentFolder = parentFolder.getParent();
                    }
                }

                // 如果fromPosition为空, 则加上站点
                if (fromPositionArray == null || fromPositionArray.length <= 0) {

                    // The home link targets the root of the current channel's folder, and its
                    // label is resolved from the root's channel.
                    IPublishFolder root = folder.getRoot();
                    if (!bHttpUrl) {
                        sServerName = HtmlUtil.calRelativePath(context
                                .getPathCompass().getAbsoluteHttpPath(root),
                                context.getPageHttpPath());
                    } else {
                        sServerName = getApdHttpPath(context, parentFolder);
                    }
                    sServerName = sServerName + sIndexName;
                    BaseChannel bChnl = (BaseChannel) root.getSubstance();
                    String homePageDesc = getHomePageDesc(context,bChnl);
                    link = HtmlUtil.renderLink(sServerName, target,homePageDesc,
                            extra, homePageDesc)
                            + (CMyString.isEmpty(link) ? "" : delim) + link;
                }
            }

            // Can be empty when the current channel is hidden or manager-only and nothing else was
            // added.
            return link;
        } catch (Exception x) {
            throw new WCMException(1100,
                    "Failed to assemble the linked path of current folder!", x);
        }
    }

    /**
     * Plain-text variant used when AUTOLINK is false; apart from the delimiter, no HTML is
     * produced. Example with the default delimiter D, channel News, its parent Dept whose
     * getParent is null, and home label H: without Reverse the result is H D Dept D News, and with
     * Reverse it is News D Dept D H.
     */
    private String getDescPath(PublishTagContext context,
            BaseChannel substance, boolean only) throws WCMException {

        boolean bReversed = context.getAttribute("Reverse", false);
        boolean bUsedName = context.getAttribute("USEDNAME", false);
        String substanceName = null;
        if (bUsedName) {
            substanceName = substance.getName();
        } else {
            substanceName = substance.getDispDesc();
        }

        // Returns a single name with no delimiter and no home entry, whatever HideHome says.
        if (only || substance.isSite()) {
            return substanceName;
        }

        String[] fromPositionArray = getFromPosition(context);
        String delim = getDelim(context);
        // This walk follows Channel.getParent instead of publish folders and ends only when it
        // returns null.
        Channel parentFolder = ((Channel) substance).getParent();
        while (parentFolder != null) {
            // Manager-only parents are skipped before the FROMPOSITION check, so a manager-only
            // channel named there does not stop the walk.
            if (parentFolder.isOnlyManager()) {
                parentFolder = parentFolder.getParent();
                continue;
            }

            // 若指定了须在某个栏目前停止, 且当前栏目是所指定的栏目, 则停止输出上级栏目
            if (fromPositionArray != null
                    && fromPositionArray.length > 1
                    && fromPositionArray[0].equals("CHANNEL")
                    && parentFolder.getName().equals(fromPositionArray[1])) {
                // As in getLinkedPath, the named channel is excluded; here, though, the home entry
                // is still added afterwards unless HideHome is true.
                break;
            }

            if (bReversed) {
                substanceName += delim
                        + (bUsedName ? parentFolder.getName() : parentFolder
                                .getDispDesc());
            } else
                substanceName = (bUsedName ? parentFolder.getName()
                        : parentFolder.getDispDesc())
                        + delim + substanceName;

            parentFolder = parentFolder.getParent();
        }
        if (context.getAttribute("HideHome", false)) {
            return substanceName;
        }
        
        //homepage 当前站点
        String homePageDesc = getHomePageDesc(context,substance);
        if(bReversed) {
            substanceName += delim + homePageDesc;
        } else {
            substanceName = homePageDesc + delim + substanceName;
        }
        return substanceName;
    }

    private String getHomePageDesc(PublishTagContext context, BaseChannel channel) throws WCMException {
        String homePageDesc = null;
        homePageDesc = context.getAttribute("HOMEPAGEDESC");
        if(CMyString.isEmpty(homePageDesc)) {
            boolean isReplaceAsSiteName = false;
            // If reading the configuration fails, the error is swallowed and treated as false, so
            // the localized label is used.
            try {
                isReplaceAsSiteName = "true".equals(ConfigServer.getServer()
                        .getSysConfigValue("TAGCURPAGE_USEDESC", "false"));
            } catch(WCMException e) {
                //ignore
            }
            if(isReplaceAsSiteName) {
                homePageDesc = channel.getSite().getDispDesc();
            } else {
                // 前台显示为: 首页
                homePageDesc = I18NMessage.get(WCMTagParserCurPage.class, "WCMTagParserCurPage.label1", "首页");
            }
        } else if("@truename".equals(homePageDesc.toLowerCase())) {
            homePageDesc = channel.getSite().getDispDesc();
        }
        return homePageDesc;

    }

    /**
     * Surrounding whitespace is trimmed, so the declared default ' > ' becomes '>' with no spaces,
     * and ' | ' becomes '|'.
     */
    private String getDelim(PublishTagContext context) {
        String delim = null;
        String sValue = context.getAttribute("VALUE");
        if (sValue == null || (delim = sValue.trim()).length() == 0)
            delim = "&nbsp;&gt;&nbsp;";
        return delim;

    }

    /**
     * Splits on ':' and upper-cases only the type part, so 'channel:News' gives [CHANNEL, News]
     * and the name keeps its case. An absent attribute gives an empty array; an empty string gives
     * one empty element.
     */
    private String[] getFromPosition(PublishTagContext context) {
        String fromPosition = context.getAttribute("fromPosition");
        if (fromPosition == null)
            return new String[0];
        String[] split = fromPosition.split(":");
        // 统一成大写字母
        split[0] = split[0].toUpperCase();
        return split;
    }
}
