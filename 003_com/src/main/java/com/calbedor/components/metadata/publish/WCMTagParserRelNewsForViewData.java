/*
 * Builds the related-document list for a TRS_RELNEWS tag and feeds it one document at a time to
 * the list-parsing helper. parse calls getDocuments, wraps the result and hands itself to
 * TagParseHelper.parse4List; the list methods at the end then walk m_contents using the shared
 * position m_nCurrPos and sequence counter m_nCurrNumber. With an ID attribute, the documents come
 * from metadata view data cached in the tag context. Otherwise they come from
 * DocumentMgr.getRelatedDocuments and are narrowed by site, channel, parent channel, a time
 * comparison and a duplicate-title check.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.element.PublishElementsCMSObjsImpl;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.RelationMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.Relation;
import com.calbedor.components.wcm.content.persistent.Relations;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.NamesRegister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TAG - TRS_RELNEWS 相关文档
 * <p>
 * 配置示例：
 * <p>
 * [TRS_RELNEWS MODE="ALL|KEYWORDS|USERDEF"]
 *
 * @see ITagParser#parse(PublishTagContext)
 */
public class WCMTagParserRelNewsForViewData implements ITagParser, ITagParser4List {
    /**
     * Tag whose attributes drive getDocuments and whose body parse4List renders for each record;
     * set by setTagItem before parse.
     */
    private TagItem m_tagItem = null;

    /**
     * 相关文档
     */
    private IPublishElements m_contents;

    /**
     * 当前读取位置
     */
    private int m_nCurrPos = 0;

    /**
     * 当前文档ID
     */
    private int m_nCurrDocId = 0;

    /**
     * 当前文档序号
     */
    protected int m_nCurrNumber = 1;
    /**
     * 下条文档的上下文
     */
    private PublishTagContext m_nextRecordContext = null;

    /**
     * MODE 名称与取值的对应
     */
    private static NamesRegister s_oNameRegister = new NamesRegister();

    static {
        // MODE name to number map used by getDocuments; 30 (USERDEF) is also the value passed as
        // the fallback argument when MODE is looked up.
        s_oNameRegister.register("USERDEF", 30);
        s_oNameRegister.register("RELWORDS", 20);
        s_oNameRegister.register("KEYWORDS", 10);
        s_oNameRegister.register("ALL", 0);

    }

    /**
     * Attribute description shared by all instances, built on the first getBeanInfo call.
     */
    private static TagBeanInfo s_TagBeanInfo = null;

    /**
     * Builds the attribute list once and caches it in s_TagBeanInfo, so later calls return the
     * same object; defaults declared here are STARTPOS 0, TARGET _blank, MODE USERDEF, MULTISITE
     * false and CONTAINCHILDREN false.
     */
    public TagBeanInfo getBeanInfo() {
        if (s_TagBeanInfo == null) {
            TagBeanAttrInfo _attrInfo = null;
            TagBeanInfo _beanInfo = new TagBeanInfo();
            _beanInfo.setName("TRS_RELNEWS");
            _beanInfo.setDesc("TRS_RELNEWS");
            _beanInfo.setType(TagBeanInfo.BodyType.TAMPLATE);

            _attrInfo = new TagBeanAttrInfo();
            _attrInfo.setName("ID");
            _attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            _beanInfo.addAttrInfo(_attrInfo);

            _attrInfo = new TagBeanAttrInfo();
            _attrInfo.setName("NUM");
            _attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
            _beanInfo.addAttrInfo(_attrInfo);

            _attrInfo = new TagBeanAttrInfo();
            _attrInfo.setName("STARTPOS");
            _attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
            _attrInfo.setDefaultValue("0");
            _beanInfo.addAttrInfo(_attrInfo);

            _attrInfo = new TagBeanAttrInfo();
            _attrInfo.setName("TARGET");
            _attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            _attrInfo.setDefaultValue("_blank");
            _beanInfo.addAttrInfo(_attrInfo);

            _attrInfo = new TagBeanAttrInfo();
            _attrInfo.setName("MODE");
            _attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            _attrInfo.setEnumValue(new String[]{"USERDEF", "KEYWORDS", "ALL"});
            _attrInfo.setDefaultValue("USERDEF");
            _beanInfo.addAttrInfo(_attrInfo);

            _attrInfo = new TagBeanAttrInfo();
            _attrInfo.setName("MULTISITE");
            _attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            _attrInfo.setEnumValue(new String[]{"true", "false"});
            _attrInfo.setDefaultValue("false");
            _beanInfo.addAttrInfo(_attrInfo);

            _attrInfo = new TagBeanAttrInfo();
            _attrInfo.setName("CHNLID");
            _attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            _beanInfo.addAttrInfo(_attrInfo);

            _attrInfo = new TagBeanAttrInfo();
            _attrInfo.setName("SITEIDS");
            _attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            _beanInfo.addAttrInfo(_attrInfo);

            _attrInfo = new TagBeanAttrInfo();
            _attrInfo.setName("CONTAINCHILDREN");
            _attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            _attrInfo.setEnumValue(new String[]{"true", "false"});
            _attrInfo.setDefaultValue("false");
            _beanInfo.addAttrInfo(_attrInfo);

            _attrInfo = new TagBeanAttrInfo();
            _attrInfo.setName("CHNLIDS");
            _attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            _beanInfo.addAttrInfo(_attrInfo);

            _attrInfo = new TagBeanAttrInfo();
            _attrInfo.setName("TIMEFIELD");
            _attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            _beanInfo.addAttrInfo(_attrInfo);

            _attrInfo = new TagBeanAttrInfo();
            _attrInfo.setName("TIMECONDITION");
            _attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            _beanInfo.addAttrInfo(_attrInfo);

            _attrInfo = new TagBeanAttrInfo();
            _attrInfo.setName("PARENTCHANNELID");
            _attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            _beanInfo.addAttrInfo(_attrInfo);

            s_TagBeanInfo = _beanInfo;
        }
        return s_TagBeanInfo;
    }

    /**
     * 设置传递进来的TagItem
     */
    public void setTagItem(TagItem tag) {
        m_tagItem = tag;
    }

    /**
     * 清空成员变量
     */
    public void clear() {
        // Only the list, the next-record context and the tag item are released; m_nCurrPos,
        // m_nCurrNumber and m_nCurrDocId keep their values.
        if (m_contents != null) {
            m_contents.clear();
        }
        if (m_nextRecordContext != null) {
            m_nextRecordContext = null;
        }
        if (m_tagItem != null) {
            m_tagItem = null;
        }
    }

    /**
     * 本置标没有模板引用
     */
    public TemplateQuote[] analyzeQuotes(IPublishFolder instance) {
        return null;
    }

    /*
     * <p>产生 "当前文档 " 的 "相关文档" 列表，并置入 "下一个上下文" 的备选集合 中。</p>
     * <p>"当前文档 " 存放在传来的 PublishTagContext 的 "主用属性" 中。</p>
     */
    public String[] parse(PublishTagContext context) throws WCMException {
        // getDocuments may throw if the tag is not on a document; an empty result yields null
        // instead of output.
        Documents tempContents = getDocuments(context);
        m_contents = new PublishElementsCMSObjsImpl(tempContents);

        if (m_contents != null && !m_contents.isEmpty()) {//获取相关文档后，发布上下文
            //构造用于生成若干结果的上下文
            m_nextRecordContext = new PublishTagContext(context, m_tagItem, this);

            //执行解析
            return TagParseHelper.parse4List(m_tagItem, context, this);
        }
        return null;
    }

    /**
     * 根据置标属性取得当前文档的相关文档集合
     */
    private Documents getDocuments(PublishTagContext context) throws WCMException {

        Documents ret = null;
        // 检验这个TRS_RELNEWS只能应用在（发布文档）里
        IPublishElement publishedObj = context.getUpperHost();

        if (!(publishedObj instanceof IPublishContent)) {
            throw new WCMException(I18NMessage.get(WCMTagParserRelNewsForViewData.class, "WCMTagParserRelNewsForViewData.label1",
                    "TRS_RELNEWS只能应用到文档上!当前对象是[") + publishedObj.getInfo() + "]");
        }

        // When ID is set, its value is a property name on the current view data, whose string
        // value is the list of document ids; MODE, NUM, site, channel, time and title filters are
        // all skipped on this path.
        String docIds = context.getAttribute("ID");

        if (!CMyString.isEmpty(docIds)) {
            MetaViewData viewData = findViewData(context);

            if (viewData == null) {
                // No view data gives an empty list rather than an exception.
                return Documents.createNewInstance(null);
            } else {
                ret = Documents.findByIds(null, viewData.getPropertyAsString(docIds));
                // 剔除回收站文档
                excludeInvalidDocuments(ret);
                return ret;
            }
        }

        // 有关文档对象
        Document currDoc = null;
        try {
            // A substance that is not a Document is turned into a WCMException carrying the
            // substance.
            currDoc = (Document) publishedObj.getSubstance();
        } catch (ClassCastException ex) {
            throw new WCMException(I18NMessage.get(WCMTagParserRelNewsForViewData.class, "WCMTagParserRelNewsForViewData.label2",
                    "TRS_RELNEWS只能应用到文档上!相关对象是：[") + publishedObj.getSubstance() + "]", ex);
        }

        // Stored for getNextRecordContext, which looks up relation rows by this id; only this
        // mode-based path sets it.
        this.m_nCurrDocId = currDoc.getDocId();

        // 默认为相关新闻
        String moder = context.getAttribute("MODE");
        // Blank or missing MODE falls back to USERDEF; the trimmed value is upper-cased before
        // lookup, so "keywords" resolves like "KEYWORDS".
        if (moder == null || (moder = moder.trim()).length() == 0)
            moder = "USERDEF";

        int modeInt = s_oNameRegister.lookup(moder.toUpperCase(), 30);
        boolean bMultiSite = context.getAttribute("MULTISITE", false);
        //Prepare WCMFilter & DocumentMgr
        DocumentMgr docMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
        WCMFilter filter = new WCMFilter("", "DocStatus=10 and DocChannel>0", "");

        String chnlidsStr = context.getAttribute("CHNLIDS");
        String siteIds = context.getAttribute("SITEIDS");
        String parentChannelId = context.getAttribute("PARENTCHANNELID");
        //站点、栏目或父栏目存在的情况下,忽略{MULTISITE}=XX的检查
        if (!CMyString.isEmpty(chnlidsStr) || !CMyString.isEmpty(siteIds) || !CMyString.isEmpty(parentChannelId)) {
            // CHNLID alone does not force multi-site, because this check runs before the CHNLID
            // fallback below.
            bMultiSite = true;
        }
        //文档数量
        int topNum = context.getAttribute("NUM", 100);

        // NUM (default 100) caps the rows fetched before the filters below, so the final list can
        // be shorter than NUM.
        filter.setMaxRowNumber(topNum);
        Documents relNews = docMgr.getRelatedDocuments(currDoc, modeInt, filter, true, bMultiSite, false);
        List siteIdList = new ArrayList();
        if (!CMyString.isEmpty(siteIds)) {
            // SELF means the site of the current document's channel; otherwise a comma-separated
            // list whose entries are trimmed but parsed only inside the filter loop.
            if ("SELF".equalsIgnoreCase(siteIds)) {//如果为SELF,则表示当前文档的站点
                siteIdList.add(currDoc.getChannel().getSiteId() + "");
            } else {
                String[] siteVals = siteIds.split(",");
                try {
                    for (int i = 0; i < siteVals.length; i++) {
                        siteIdList.add(siteVals[i].trim());
                    }
                } catch (Exception e) {
                    siteIdList.clear();
                }
            }
        }
        List channelList = new ArrayList();
        //如果CHNLIDS为空，则尝试取CHNLID属性值
        if (CMyString.isEmpty(chnlidsStr)) {
            // CHNLIDS takes priority; CHNLID is read only when CHNLIDS is empty.
            chnlidsStr = context.getAttribute("CHNLID");
        }
        if ("SELF".equalsIgnoreCase(chnlidsStr)) {
            channelList.add(currDoc.getChannelId() + "");
        } else if (!CMyString.isEmpty(chnlidsStr)) {
            String[] chnlids = chnlidsStr.split(",");
            try {
                for (int i = 0; i < chnlids.length; i++) {
                    channelList.add(chnlids[i].trim());
                }
            } catch (Exception e) {
                channelList.clear();
            }
        }

        int parentChannelId_ = 0;
        // SELF means the current document's channel; an unparsable value becomes 0, which disables
        // the parent-channel filter.
        if ("SELF".equalsIgnoreCase(parentChannelId)) {//SELF,则取当前文档所在栏目
            parentChannelId_ = currDoc.getChannelId();
        } else if (!CMyString.isEmpty(parentChannelId)) {
            try {
                parentChannelId_ = Integer.parseInt(parentChannelId);
            } catch (Exception e) {
                parentChannelId_ = 0;
            }
        }

        // A document is kept when its site is listed, or its channel is listed (or, with
        // CONTAINCHILDREN, a listed channel is an ancestor of its channel's parent), or its
        // channel's parent chain reaches parentChannelId_; every other one is removed.
        if (siteIdList.size() > 0 || channelList.size() > 0 || parentChannelId_ != 0) {
            // Walking backwards keeps the remaining indexes valid after removeAt.
            for (int i = relNews.size() - 1; i >= 0; i--) {
                Document doc = (Document) relNews.getAt(i);
                if (doc != null) {
                    boolean isOk = false;
                    boolean isSiteTrue = false;
                    for (int j = siteIdList.size() - 1; j >= 0; j--) {
                        int jsiteId = Integer.parseInt(siteIdList.get(j).toString());
                        if (doc.getChannel().getSiteId() == jsiteId) {
                            isSiteTrue = true;
                            break;
                        }
                    }
                    if (isSiteTrue == false) {
                        for (int j = channelList.size() - 1; j >= 0; j--) {
                            int jchannelId = Integer.parseInt(channelList.get(j).toString());

                            if (doc.getChannelId() == jchannelId) {
                                isOk = true;
                                break;
                            } else {
                                if (context.getAttribute("CONTAINCHILDREN", false)) {//是否检查父子栏目
                                    // Checks from the parent upward; the document's own channel
                                    // was already compared for equality just above.
                                    isOk = isAncestor(jchannelId, doc.getChannel().getParent());
                                    if (isOk) {
                                        break;
                                    }
                                }
                            }
                        }
                        if (!isOk) {
                            if (parentChannelId_ != 0) {//判断docId是否属于parentChannelId的子栏目或孙栏目...
                                // Starts from the channel's parent, so a document sitting directly
                                // in parentChannelId_ is not matched here, only those in its child
                                // or deeper channels.
                                isSiteTrue = isAncestor(parentChannelId_, doc.getChannel().getParent());
                                if (isSiteTrue) {
                                    continue;
                                }
                            }
                            if (!isSiteTrue) {
                                relNews.removeAt(i, false);
                            }
                        }
                    }
                } else {
                    relNews.removeAt(i, false);
                }
            }
        }

        String tfield = context.getAttribute("TIMEFIELD");
        String tWarp = context.getAttribute("TIMECONDITION");
        // Both TIMEFIELD and TIMECONDITION must be present; the field is read from the current
        // document and from each candidate.
        if (tfield != null && tWarp != null) {
            CMyDateTime ment_time = currDoc.getPropertyAsDateTime(tfield);
            for (int i = relNews.size() - 1; i >= 0; i--) {
                Document doc = (Document) relNews.getAt(i);
                if (doc == null) {
                    relNews.removeAt(i, false);
                } else {
                    // A positive t means the current document's value compares greater than the
                    // candidate's.
                    long t = ment_time.compareTo(doc.getPropertyAsDateTime(tfield));
                    // ">" removes candidates for which t is positive, leaving those whose value is
                    // not below the current document's; "<" removes those with a negative t.
                    if (tWarp.equals(">") && t > 0) {
                        relNews.removeAt(i, false);
                    } else if (tWarp.equals("<") && t < 0)
                        relNews.removeAt(i, false);
                }
            }
        }

        //移除列表中文档标题相同的文档
        ArrayList titleList = new ArrayList(relNews.size());
        // Seeding with the current title drops any candidate titled like the current document.
        titleList.add(currDoc.getTitle().trim());
        // Titles are compared after trim; the backward walk keeps the highest-index copy, e.g.
        // current title C and candidates [A, B, A] give i=2 A kept, i=1 B kept, i=0 A removed,
        // leaving [B, A].
        for (int i = relNews.size() - 1; i >= 0; i--) {
            Document doc = (Document) relNews.getAt(i);
            if (doc == null) {
                relNews.removeAt(i, false);
            } else {
                String title = doc.getTitle().trim();
                if (titleList.contains(title)) {
                    relNews.removeAt(i, false);
                } else {
                    titleList.add(title);
                }
            }
        }

        return relNews;
    }

    /**
     * 判断channelId是否为channel本身或其上级栏目
     */
    private boolean isAncestor(int channelId, Channel channel) throws WCMException {
        // Walks upward including the given channel itself; a null channel returns false. Example:
        // chain 5 → 3 → 1 with channelId 1 returns true on the third step.
        Channel parentTemp = channel;
        while (parentTemp != null) {
            if (parentTemp.getId() == channelId) {
                return true;
            }
            parentTemp = parentTemp.getParent();
        }
        return false;
    }

    /**
     * 所有子栏目Id,包括子栏目的子栏目ID
     */
    private void getAllChildChannelIds(List chnlIds, int chnlId) throws WCMException {
        Channel channel = Channel.findById(chnlId);
        if (channel != null) {
            List children = channel.getAllChildren(null);
            if (children != null && children.size() > 0) {
                for (int i = 0, cnt = children.size(); i < cnt; i++) {
                    Channel c = (Channel) children.get(i);
                    int cId = c.getId();
                    chnlIds.add(cId);
                    getAllChildChannelIds(chnlIds, cId);
                }
            }

        }
    }

    /**
     * 排除无效文档
     */
    private void excludeInvalidDocuments(Documents documents) throws WCMException {
        if (documents == null) {
            return;
        }

        // Backwards so removeAt does not shift entries still to be checked; null entries and
        // deleted documents are dropped.
        for (int i = documents.size() - 1; i >= 0; i--) {
            Document doc = (Document) documents.getAt(i);

            if (doc == null || doc.isDeleted()) {
                documents.removeAt(i, false);
            }
        }
    }

    /**
     * 返回当前列表记录总数
     */
    public int getRecordSize() {
        // Zero before parse has run.
        return (m_contents == null) ? 0 : m_contents.size();
    }

    /**
     * 设定取列表的起始位置
     */
    public void setStartPos(int beginRecNum) {
        m_nCurrPos = beginRecNum;
    }

    /**
     * 获取下一条目的上下文
     */
    public PublishTagContext getNextRecordContext() throws WCMException {
        // Returns null once every document has been handed out, which ends the list.
        if (m_nCurrPos >= getRecordSize())
            return null;

        try {
            // Reads the document at the current position, then advances the position for the next
            // call.
            IPublishContent content = (IPublishContent) m_contents.get(m_nCurrPos++);
            //关联记录中指定的栏目
            int channelId = 0;

            // Looks up the relation rows linking the current document (DocId) to this related
            // document (RelDocId), ordered by SERN.
            WCMFilter filter = new WCMFilter("", "RelDocId=?", "SERN");
            filter.addSearchValues(content.getId());

            WCMFilter filter2 = new WCMFilter("", "DocId=?", "SERN");
            filter2.addSearchValues(m_nCurrDocId);
            filter.mergeWith(filter2);

            Relations relations = ((RelationMgr) DreamFactory.createObjectById("RelationMgr")).getRelations(filter);
            if (relations.size() > 0) {
                Relation relation = (Relation) relations.getAt(0);
                // The first relation row's CHANNELID becomes the document's folder if that channel
                // exists; otherwise the document keeps its own home folder.
                channelId = relation.getPropertyAsInt("CHANNELID", 0);
                if (Channel.findById(channelId) != null) {
                    content.setFolder((IPublishFolder) PublishElementFactory.lookupElement(101, channelId));
                } else {
                    content.setFolder(content.getOriginalHome());
                }
            } else {
                content.setFolder(content.getOriginalHome());
            }

            // Numbering starts at 1 and counts up across calls; the same context object is
            // returned each time, so each record must be used before the next call changes it.
            m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
            m_nextRecordContext.setUpperHost(content);

            return m_nextRecordContext;
        } catch (Exception e) {
            // Any failure, including the relation lookup, is rethrown with the position already
            // advanced past the failing record.
            throw new WCMException(220, "Failed to get the tag context of next record at " + m_nCurrPos, e);
        }

    }

    /**
     * 获取委托的上下文
     */
    public PublishTagContext getDelegatedContext() {
        if (m_nCurrPos >= getRecordSize())
            return null;

        //自身的上下文。从自身的上下文，可以衍生出列表中下一项的上下文。
        m_nextRecordContext.setUpperHost(null);
        return m_nextRecordContext;
    }

    /**
     * 用下一条目填充给定的上下文
     */
    public PublishTagContext substantiateContext(PublishTagContext tagContext) throws WCMException {
        try {
            // Advances the same position as getNextRecordContext, so the two methods share one
            // cursor through the list.
            IPublishContent content = (IPublishContent) m_contents.get(m_nCurrPos++);

            // Unlike getNextRecordContext, no relation lookup is made; the folder is always the
            // document's original home.
            content.setFolder(content.getOriginalHome());
            tagContext.setSequenceNumber(m_nCurrNumber++);
            tagContext.setUpperHost(content);
            return tagContext;
        } catch (Exception e) {
            throw new WCMException(220, "Failed to get the tag context of next record at " + m_nCurrPos, e);
        }
    }

    /**
     * 查找ViewData，保证取得缓存中的数据
     */
    private MetaViewData findViewData(PublishTagContext context) throws WCMException {
        // A MetaViewData host is returned directly; a Document host gets its view and view data
        // from the context cache or loads them; any other host type throws.
        CMSObj obj = context.getUpperHost().getSubstance();

        if (obj instanceof MetaViewData) {
            return (MetaViewData) obj;
        } else if (obj instanceof Document) {
            Document doc = (Document) obj;

            MetaView view = getMetaViewCachedByTagContext(context, doc);
            MetaViewData viewData = getViewDataCachedByTagContext(context, obj, view);

            return viewData;
        }

        throw new WCMException(I18NMessage.get(WCMTagParserRelNewsForViewData.class, "WCMTagParserRelNewsForViewData.label3",
                "TRS_ViewData置标不能应用到当前场景下！[UpperHost=") + obj.getClassName(true) + "]");
    }

    /**
     * 根据当前发布上下文<code>context</code>，返回缓存的当前文档<code>document</code>的视图
     */
    private MetaView getMetaViewCachedByTagContext(PublishTagContext context, Document document) throws WCMException {
        // Caches in the context's extra attributes, creating the map if absent, so several tags in
        // the same context share one lookup.
        Map tmps = context.getExtraAttributes();

        if (tmps == null) {
            tmps = new HashMap(1);
            context.setExtraAttributes(tmps);
        }

        // Keyed by document id, e.g. document 57 uses "Curr.View.57"; the view itself is found by
        // the document's kind id.
        String key = "Curr.View." + document.getId();
        MetaView view = (MetaView) tmps.get(key);

        if (view == null) {
            view = MetaView.findById(document.getKindId());

            if (view == null) {
                // A document whose kind id names no view fails the tag instead of returning null.
                throw new WCMException(I18NMessage.get(WCMTagParserRelNewsForViewData.class, "WCMTagParserRelNewsForViewData.label4",
                        "当前文档关联的视图不存在！[DocId=") + document.getId() + ",ViewId=" + document.getKindId() + "]");
            }

            tmps.put(key, view);
        }

        return view;
    }

    /**
     * 根据发布上下文<code>context</code>，获取当前文档的元数据视图的数据<br>
     * 当数据被存放在对应上下文时，不再去获取数据
     */
    private MetaViewData getViewDataCachedByTagContext(PublishTagContext context, CMSObj obj, MetaView view) throws WCMException {
        Map tmps = context.getExtraAttributes();

        if (tmps == null) {
            tmps = new HashMap(1);
            context.setExtraAttributes(tmps);
        }

        // Keyed by the object id under a different prefix from the view entry, so the two caches
        // in the same map do not collide.
        String key = "Curr.ViewData." + obj.getId();
        MetaViewData viewData = (MetaViewData) tmps.get(key);

        if (viewData != null) {
            return viewData;
        }

        viewData = new MetaViewData(view);
        // Loaded only on a cache miss; the result is stored before return so later tags in this
        // context reuse it.
        viewData.loadById(obj.getId(), "");
        tmps.put(key, viewData);

        return viewData;
    }
}
