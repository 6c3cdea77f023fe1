/*
 * Generates taxonomy (class info) index pages for a TRS_ClassIndexGener tag found on a folder
 * page, using a named nested template. parse first calls makeClassInfosCanDoPublish, which stores
 * in m_oNeedPublishClassInfos either null (publish anything), an empty set (publish nothing) or
 * the class infos linked to the task's documents plus their ancestors. It then picks the root
 * folder and the starting class info, renders that one and walks its children down to ToLevel
 * through publishClassInfo and generateClassInfoPage. canDoPublish checks each id against that
 * set. Outside preview, it may finally republish the ancestor folders of the task's start folder.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.publisher.PageGenerator;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IClassInfoMgr;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;

import org.apache.log4j.Logger;

/**
 * 分类法
 */
public class WCMTagParserClassIndexGener implements ITagParser {

    private static Logger logger = Logger.getLogger(WCMTagParserClassIndexGener.class);

    /**
     * Set by makeClassInfosCanDoPublish at the start of every parse and read by canDoPublish: null
     * allows every id, an empty set blocks all of them, otherwise only ids in the set pass.
     */
    private ClassInfos m_oNeedPublishClassInfos = null;

    public WCMTagParserClassIndexGener() {
    }

    /**
     * Returns null, so this parser reports no template references of its own.
     */
    public TemplateQuote[] analyzeQuotes(IPublishFolder relationFolder) {
        return null;
    }

    /**
     * Builds the tag's metadata: its name, its description and the accepted attributes with their
     * types. A fresh TagBeanInfo is created on each call.
     */
    public TagBeanInfo getBeanInfo() {

        TagBeanInfo info = new TagBeanInfo();
        info.setName("TRS_ClassIndexGener");
        info.setDesc(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label1", "在当前的栏目或者站点下产生分类法首页"));
        // EMPTY body type: the tag takes only attributes, and parse emits no markup of its own.
        info.setType(TagBeanInfo.BodyType.EMPTY);

        TagBeanAttrInfo attrInfo = null;
        TagBeanAttrInfo strAttrInfo = null;

        attrInfo = new TagBeanAttrInfo();
        attrInfo.setName("ToLevel");
        attrInfo.setDesc(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label2", "发布的层次"));
        attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
        info.addAttrInfo(attrInfo);

        strAttrInfo = new TagBeanAttrInfo();
        strAttrInfo.setName("TemplateName");
        strAttrInfo.setDesc(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label3", "分类法使用的模板"));
        strAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
        // TemplateName is the only attribute flagged as required, matching the exception parse
        // throws when it is blank.
        strAttrInfo.setRequired(true);
        info.addAttrInfo(strAttrInfo);

        attrInfo = new TagBeanAttrInfo();
        attrInfo.setName("ID");
        attrInfo.setDesc(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label4", "指定发布的分类法"));
        attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
        info.addAttrInfo(attrInfo);

        attrInfo = new TagBeanAttrInfo();
        attrInfo.setName("SiteId");
        attrInfo.setDesc(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label10", "指定当前关联的root"));
        attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
        info.addAttrInfo(attrInfo);

        strAttrInfo = new TagBeanAttrInfo();
        strAttrInfo.setName("INSITE");
        strAttrInfo.setDesc(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label5", "是否生成站点的分类法首页"));
        // INSITE is declared as a string limited to the two values true and false, while the code
        // reads it as a boolean named InSite.
        strAttrInfo.setEnumValue(new String[]{"true", "false"});
        strAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
        info.addAttrInfo(strAttrInfo);

        attrInfo = new TagBeanAttrInfo();
        attrInfo.setName("ClassInfoName");
        attrInfo.setDesc(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label6", "分类法名称"));
        attrInfo.setType(TagBeanAttrInfo.Type.STRING);
        info.addAttrInfo(attrInfo);

        attrInfo = new TagBeanAttrInfo();
        attrInfo.setName("IGNORELEVEL");
        attrInfo.setDesc(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label11", "忽略的级别"));
        attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
        info.addAttrInfo(attrInfo);
        return info;
    }

    /**
     * The folder used as root for generated pages. It is reset at each parse to the site named by
     * SiteId, or to the context root, and generateClassInfoPage falls back to the context root
     * when it is null.
     */
    private IPublishFolder m_oRealRoot = null;

    /**
     * Nothing here assigns this field, so generateClassInfoPage always takes the tag context's
     * upper host as the page host.
     */
    private IPublishFolder m_oRealHostOfClassInfo = null;

    public String[] parse(PublishTagContext tagContext) throws WCMException {
        makeClassInfosCanDoPublish(tagContext); //对于没有被引用的分类法就不发布了
        // Only an empty set ends the call here. A null set means there is no restriction, and
        // publishing goes on.
        if (m_oNeedPublishClassInfos != null && m_oNeedPublishClassInfos.isEmpty()) {
            return null;
        }

        m_oRealRoot = null;
        // SiteId of 0 or less (the default) keeps the context root. A positive id that matches no
        // site is an error rather than a silent fallback.
        int siteId = tagContext.getAttribute("SiteId", 0);
        if (siteId > 0) {
            WebSite currSite = WebSite.findById(siteId);
            if (currSite == null) {
                throw new WCMException(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label7", "指定的站点不存在！[SiteId=") + siteId + "]");
            } else {
                m_oRealRoot = (IPublishFolder) PublishElementFactory.makeElementFrom(currSite);
            }
        } else {
            m_oRealRoot = tagContext.getRoot();
        }
        String templateName = tagContext.getAttribute("TemplateName");
        if (CMyString.isEmpty(templateName)) {
            throw new WCMException(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label8", "没有指定模板名称！[属性名=TemplateName]"));
        }
        // The template is looked up under the resolved root, so with SiteId it comes from that
        // site rather than the current one.
        Template nestedTpl = TagParseHelper.findNestedTemplate(templateName, m_oRealRoot);
        int iLevel = 0;

        // The ID lookup is tried first with a default of 0. Only when it finds nothing is
        // ClassInfoName used, and a blank name leaves classInfo null.
        int classInfoID = tagContext.getAttribute("ID", 0);
        ClassInfo classInfo = ClassInfo.findById(classInfoID);
        if (classInfo == null) {
            String classInfoName = tagContext.getAttribute("ClassInfoName");
            classInfo = findClassInfoByName(classInfoName);
        }
        // A class info that was found but is not in the publishable set stops the whole call, and
        // its subtree is skipped. When nothing was found, the code goes straight to publishing the
        // children of a null class info.
        if (classInfo != null) {
            if (canDoPublish(classInfo.getId())) {
                //首先生成当前的分类法
                generateClassInfoPage(tagContext, classInfo, nestedTpl);
            } else {
                return null;
            }
        }

        // iLevel starts at 0. publishClassInfo raises it to 1 before comparing it with ToLevel, so
        // the default ToLevel of 1 renders only the direct children.
        publishClassInfo(tagContext, iLevel, classInfo, nestedTpl);

        //如果是预览 结束了，
        if (tagContext.isPreview()) {
            return null;
        }

        if (m_oNeedPublishClassInfos != null && m_oNeedPublishClassInfos.isEmpty()) {
            return null;
        }

        // Upward folder republishing happens only when SiteId did not redirect publishing to a
        // different site root.
        if (m_oRealRoot.getId() != tagContext.getRoot().getId()) {
            return null;
        }

        PublishTaskContext pt = tagContext.getPageContext().getTaskContext();
        IPublishFolder startFolder = pt.getStartFolder();
        // Only the page of the task's own start folder triggers the walk. Pages of other folders
        // in the same task return here, so the ancestors are republished at most once per task.
        if (startFolder == null || !startFolder.equals(tagContext.getPageElement())) {
            return null;
        }
        //发布上级有引用分类法的文件夹
        IPublishFolder down = startFolder;
        // The walk starts at the parent, because the start folder itself is the page being
        // published now.
        down = down.getParent();
        while (down != null) {
            // The key is built from type and id, such as "<type>.42", and stored in the task
            // cache. A folder already reached by this or an earlier walk in the same task ends the
            // loop.
            String cacheKey = down.getType() + "." + down.getId();
            Object cacheVal = pt.getCachObject(cacheKey);
            if (cacheVal != null) {
                break;
            }
            // Each ancestor is published with the value 8. In makeClassInfosCanDoPublish's switch,
            // that same number yields an empty set and no class pages.
            PublishServer.getInstance().publishFolder(down, 8);
            pt.putInCache(cacheKey, "");
            // Stops after the root so the walk never goes past the top folder, even if getParent
            // returns something there.
            if (down.isRoot()) {
                break;
            }
            down = down.getParent();
        }
        return null;
    }

    /**
     * 是否可以发布
     *
     * @see #parse
     */
    private void makeClassInfosCanDoPublish(PublishTagContext tagContext) throws WCMException {
        // Decides which class infos this tag may publish for the current page, from the page type,
        // the preview flag, the InSite attribute and the task's publish type, and stores the
        // result in m_oNeedPublishClassInfos.
        IPublishElement relationElement = tagContext.getPageElement();
        if (relationElement instanceof IPublishContent) {
            tagContext.addWarning(relationElement.getInfo(),
                    relationElement.getId(),
                    I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label9", "出于性能考虑，暂时不支持在细览中放置这样的置标！"));
            // An empty ClassInfos, not null, so parse returns at once and canDoPublish rejects
            // every id.
            m_oNeedPublishClassInfos = new ClassInfos(null);
            return;
        }
        // Preview keeps publishType 1, which reaches the default query branch scoped to the page's
        // own folder.
        int publishType = 1;
        IPublishFolder relationFolder = (IPublishFolder) relationElement;
        IPublishFolder startFolder = null;
        // A site root page renders class pages only when InSite is true. A channel page with
        // InSite true is blocked in preview and again below when the task starts at the root.
        if (relationFolder.isRoot() && !tagContext.getAttribute("InSite", false)) {
            m_oNeedPublishClassInfos = new ClassInfos(null);
            return;
        }
        if (tagContext.isPreview()) {
            if (tagContext.getAttribute("InSite", false) && !relationFolder.isRoot()) {
                m_oNeedPublishClassInfos = new ClassInfos(null);
                return;
            }
            startFolder = relationFolder;
        } else {
            // Outside preview the scope comes from the task, so the query covers the folder where
            // publishing started, not necessarily this page's folder.
            startFolder = tagContext.getPageContext().getTaskContext().getStartFolder();
            publishType = tagContext.getPageContext().getTaskContext().getTask().getPublishType();
        }

        if (startFolder.isRoot() && !relationFolder.isRoot()) {
            if (tagContext.getAttribute("InSite", false)) {
                m_oNeedPublishClassInfos = new ClassInfos(null);
                return;
            }
        }

        // Type 7 with a non-empty content id list is treated exactly like type 12 from here on.
        if (publishType == 7) {
            String contentIds = tagContext.getPageContext().getTaskContext().getTask().getContentIds();
            if (!CMyString.isEmpty(contentIds)) {
                publishType = 12;
            }
        }

        // Type 2 returns without a query and without a restriction. Types 5 and 8 publish
        // nothing. Type 12 publishes nothing unless this page belongs to the start folder;
        // otherwise it continues to the content-id query.
        switch (publishType) {
            case 2:
                m_oNeedPublishClassInfos = null;
                return;
            case 5:
            case 8:
                m_oNeedPublishClassInfos = new ClassInfos(null);
                return;
            case 12:
                if (!startFolder.equals(relationFolder)) {
                    m_oNeedPublishClassInfos = new ClassInfos(null);
                    return;
                }
        }
        // It stays null when a 3, 10 or 12 task has no content ids, so the filter is then opened
        // with no where clause.
        String where = null;

        WCMFilter filter = new WCMFilter();
        switch (publishType) {
            case 3:
            case 10:
            case 12:
                // 只取与这些内容关联的分类法
                String contentIds = tagContext.getPageContext().getTaskContext().getTask().getContentIds();
                // contentIds is concatenated into the SQL as it is, so it must already be a
                // comma-separated list of numbers. For example, "5,9" gives MetaDataId in(5,9).
                if (!CMyString.isEmpty(contentIds)) {
                    where = "ClassInfoId in(select b.ClassInfoId from XWCMClassInfoView b where b.MetaDataId in(" + contentIds + ")" + ")";
                }
                break;

            // Both queries keep class infos attached to documents in the start folder. At the root
            // this means every channel of the site whose id is bound, and otherwise just that one
            // channel.
            default:
                // 取当前站点或栏目下文档关联的分类法
                if (startFolder.isRoot()) {
                    where = "exists(select 1 from XWCMClassInfoView a where a.ClassInfoId=XWCMClassInfo.ClassInfoId and exists(select 1 from WCMChnlDoc b where b.ChnlId in(select c.ChannelId from WCMChannel c where c.SiteId=?) and b.DocStatus=? and b.DocId=a.MetaDataId))";
                } else {
                    where = "exists(select 1 from XWCMClassInfoView a where a.ClassInfoId=XWCMClassInfo.ClassInfoId and exists(select 1 from WCMChnlDoc b where b.ChnlId=? and b.DocStatus=? and b.DocId=a.MetaDataId))";
                }
                // The bound values fill the two placeholders in order: the folder or site id
                // first, then the document status value 10.
                filter.addSearchValues(startFolder.getId());
                filter.addSearchValues(10);
        }


        filter.setWhere(where);
        logger.debug(filter);
        DebugTimer t = new DebugTimer();
        t.start();
        // The timing around this query is only logged at debug level. The result is the working
        // set that the loop below extends.
        ClassInfos relates = ClassInfos.openWCMObjs(null, filter);
        t.stop();
        logger.debug("query relate classinfos use[" + t.getTime() + "]ms!");
        // The size is read before the loop, so ancestors appended by addElement are not visited by
        // the outer loop. Each appended parent is still followed upward by the inner while.
        int size = relates.size();
        for (int i = 0; i < size; i++) {
            ClassInfo classInfo = (ClassInfo) relates.getAt(i);
            if (classInfo != null) {
                while (classInfo != null) {
                    // The climb stops at a root or at a parent already in the set. For example, if
                    // leaf C is related and its parent B is not, B is added, then B's parent A if
                    // missing, until a root or an existing entry is reached.
                    if (classInfo.isRoot() || relates.indexOf(classInfo.getParentId()) >= 0) {
                        break;
                    }
                    classInfo = ClassInfo.findById(classInfo.getParentId());
                    relates.addElement(classInfo);//增加上级的分类法，因为分类法的选择所发布的栏目，文档之上的分类法，以及这些分类法的上级
                }
            }
        }
        // The result keeps related class infos together with their ancestors, so that canDoPublish
        // lets the recursive walk pass through parent nodes to reach them.
        m_oNeedPublishClassInfos = relates;
    }

    /**
     * IgnoreLevel defaults to -1, which ignores nothing.
     */
    private static boolean isClassInfoIgnored(ClassInfo classInfo, PublishTagContext tagContext) throws WCMException {
        int ignoreLevel = tagContext.getAttribute("IgnoreLevel", -1);
        return isClassInfoIgnored(classInfo, ignoreLevel);
    }

    /**
     * A null class info is always ignored. Level 0 skips every non-leaf. A positive n skips every
     * node whose depth is at most n, so IgnoreLevel 1 skips roots only and 2 skips roots and their
     * direct children.
     */
    private static boolean isClassInfoIgnored(ClassInfo classInfo, int ignoreLevel) throws WCMException {
        if (classInfo == null) {
            return true;
        }
        switch (ignoreLevel) {
            case -1:
                return false;
            case 0:
                return !classInfo.isLeaf();
            default:
                return caculateClassInfoLevel(classInfo) <= ignoreLevel;
        }
    }

    /**
     * Depth counts the node itself as 1 and adds one for each parent step. For example, a root
     * gives 1, its child 2 and its grandchild 3.
     */
    private static int caculateClassInfoLevel(ClassInfo classInfo) throws WCMException {
        int levels = 1;
        ClassInfo current = classInfo;
        // The loop also ends when a parent lookup returns null, and that missing step is still
        // counted.
        while (current != null && !current.isRoot()) {
            current = ClassInfo.findById(current.getParentId());
            levels++;
            // This guard stops a parent cycle after 20 steps up, logs an error and returns 21.
            if (levels > 20) {
                logger.error(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label12", "系统存在错误的分类法数据，有死循环！[开始分类法为：") + classInfo + "]");
                break;
            }
        }
        return levels;
    }

    /**
     * 注意顺序问题，先生成自己的，后进入下级发布
     */
    private void publishClassInfo(PublishTagContext tagContext, int iLevel, ClassInfo classInfo, Template nestedTpl) throws WCMException {
        // iLevel is a parameter copy, so each recursion depth keeps its own count while sibling
        // calls share the caller's value.
        iLevel++;
        int toLevel = tagContext.getAttribute("ToLevel", 1);
        if (logger.isDebugEnabled()) {
            logger.debug("1." + "发布分类法:" + classInfo + ",level:" + toLevel);
        }
        // ToLevel limits how deep the recursion goes. With ToLevel 2, the children (iLevel 1) and
        // grandchildren (iLevel 2) are rendered, and the call at iLevel 3 returns.
        if (iLevel > toLevel) {
            return; //发布到指定的层级为止
        }
        if (logger.isDebugEnabled()) {
            logger.debug("2." + "发布分类法:" + classInfo + ",level:" + toLevel);
        }
        IClassInfoMgr classInfoMgr = (IClassInfoMgr) DreamFactory.createObjectById("IClassInfoMgr");
        // The children come from the IClassInfoMgr implementation that DreamFactory resolves by
        // id, and are filtered by canDoPublish one by one.
        ClassInfos children = classInfoMgr.queryChildren(null, classInfo, null);
        int size = children.size();
        for (int i = 0; i < size; i++) {
            int childId = children.getIdAt(i);
            // A child outside the publishable set is skipped together with its whole subtree. That
            // is why the ancestors were added to the set beforehand.
            if (canDoPublish(childId)) {
                ClassInfo child = (ClassInfo) children.getAt(i);
                if (child != null) {
                    generateClassInfoPage(tagContext, child, nestedTpl);
                    // The recursion runs even when generateClassInfoPage skipped this child
                    // because of IgnoreLevel, so ignored upper levels still lead down to deeper
                    // ones.
                    publishClassInfo(tagContext, iLevel, child, nestedTpl);
                }
            }
        }
    }

    /**
     * 此时生成的分类法，默认root是 m_oRealRoot，  但是host则另当别论了，
     */
    private void generateClassInfoPage(PublishTagContext tagContext, ClassInfo classInfo, Template nestedTpl) throws WCMException {
        if (logger.isDebugEnabled()) {
            logger.debug("1" + "当前的分类法信息:" + classInfo);
        }
        if (isClassInfoIgnored(classInfo, tagContext)) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("2" + "当前的分类法信息:" + classInfo);
        }

        // The root falls back to the context root when parse has not set m_oRealRoot.
        IPublishFolder root = m_oRealRoot == null ? tagContext.getRoot() : m_oRealRoot;
        IPublishFolder realHost = m_oRealHostOfClassInfo == null ? (IPublishFolder) tagContext.getUpperHost() : m_oRealHostOfClassInfo;

        PublishFolderClassImpl pageElement = new PublishFolderClassImpl();
        pageElement.setSubstance(classInfo);
        pageElement.setRoot(root);
        boolean inSite = tagContext.getAttribute("InSite", false);
        // With InSite, the root also becomes the host, so the page is placed under the site rather
        // than under the tag's upper host.
        if (inSite) {
            pageElement.setHost(root);
        } else {
            pageElement.setHost(realHost);
        }
        // Each class info page is rendered in a new page context that shares the current task
        // context and progress monitor, using the nested template.
        PageGenerator.generatePage(new PublishPageContext(pageElement, tagContext.getPageContext().getTaskContext(), tagContext.getPageContext().getProgressMonitor()), nestedTpl);
    }

    public void setTagItem(TagItem tagItem) {
    }

    public void clear() {
    }

    /**
     * 当前的分类法是否可以发布
     */
    private boolean canDoPublish(int classInfoId) {
        // null means no restriction was computed, as for publish type 2, so every id passes.
        if (m_oNeedPublishClassInfos == null) {
            return true;
        }
        return m_oNeedPublishClassInfos.indexOf(classInfoId) >= 0;
    }

    private static ClassInfo findClassInfoByName(String classInfoName) throws WCMException {
        if (CMyString.isEmpty(classInfoName)) {
            return null;
        }

        // The lookup is an exact match on CName, and at most one row is read. When several class
        // infos share the name, whichever row the query returns first is used.
        WCMFilter wf = new WCMFilter("", "CName=?", "");
        wf.setMaxRowNumber(1);
        wf.addSearchValues(classInfoName);
        ClassInfos classInfos = ClassInfos.openWCMObjs(null, wf);
        return classInfos.isEmpty() ? null : (ClassInfo) classInfos.getAt(0);
    }
}
