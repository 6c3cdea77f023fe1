/*
 * Generates one page per classification node ("分类法") by running a named template over each node
 * wrapped as a folder, whenever a page that holds this tag is published. parse first calls
 * makeClassInfosCanDoPublish, which fills m_oNeedPublishClassInfos with the nodes this publish
 * task may touch: null means no limit and empty means none. parse then resolves the root and
 * template, builds the page of the start node, and walks its children down to ToLevel. Outside
 * preview, and only on the page of the task's start folder, it then republishes that folder's
 * ancestors once each. Both instance fields are shared by parse and its helpers and are rebuilt at
 * the start of every parse.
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
 * 根据指定的分类法ID生成分类法索引
 * WCMTagParserClassIndexGener
 */
public class WCMTagParserClassIndexGener implements ITagParser {
    private static Logger logger = Logger.getLogger(WCMTagParserClassIndexGener.class);

    /**
     * Holds the nodes that may get pages in the current parse: null allows all, an empty list
     * allows none, otherwise only the listed IDs; every path of makeClassInfosCanDoPublish assigns
     * it, and canDoPublish reads it.
     */
    private ClassInfos m_oNeedPublishClassInfos = null;
    public TemplateQuote[] analyzeQuotes(
            IPublishFolder _root) {
        // 没有引用任何资源
        return null;
    }

    /**
     * Describes the tag TRS_ClassIndexGener with an empty body and seven attributes, of which only
     * TemplateName is marked required.
     */
    public TagBeanInfo getBeanInfo() {
        TagBeanInfo tagBeanInfo = new TagBeanInfo("TRS_ClassIndexGener", 
                                                    I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label1", "在当前的栏目或者站点下产生分类法首页"), 
                                                    TagBeanInfo.BodyType.EMPTY);
        TagBeanAttrInfo attrInfo = null;
        // 属性：发布的层次
        attrInfo = new TagBeanAttrInfo();
        // Depth of children to generate; publishClassInfo reads it with a default of 1, which
        // means only the direct children of the start node.
        attrInfo.setName("ToLevel");
        attrInfo.setDesc(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label2", "发布的层次"));
        attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
        tagBeanInfo.addAttrInfo(attrInfo);
        
        // 属性：模板名称
        attrInfo = new TagBeanAttrInfo();
        attrInfo.setName("TemplateName");
        attrInfo.setDesc(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label3", "分类法使用的模板"));
        attrInfo.setType(TagBeanAttrInfo.Type.STRING);
        attrInfo.setRequired(true);
        tagBeanInfo.addAttrInfo(attrInfo);
        
        attrInfo = new TagBeanAttrInfo();
        // Start node by ID; when no node is found by ID, parse falls back to the ClassInfoName
        // attribute.
        attrInfo.setName("ID");
        attrInfo.setDesc(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label4", "指定发布的分类法"));
        attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
        tagBeanInfo.addAttrInfo(attrInfo);
        
        attrInfo = new TagBeanAttrInfo();
        // A positive value replaces the page's root with that site's folder; an unknown site makes
        // parse throw.
        attrInfo.setName("SiteId");
        attrInfo.setDesc(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label10", "指定当前关联的root"));
        attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
        tagBeanInfo.addAttrInfo(attrInfo);
        
        attrInfo = new TagBeanAttrInfo();
        attrInfo.setName("INSITE");
        attrInfo.setDesc(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label5", "是否生成站点的分类法首页"));
        attrInfo.setEnumValue(new String[]{"true", "false"});
        attrInfo.setType(TagBeanAttrInfo.Type.STRING);
        tagBeanInfo.addAttrInfo(attrInfo);
        
        attrInfo = new TagBeanAttrInfo();
        attrInfo.setName("ClassInfoName");
        attrInfo.setDesc(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label6", "分类法名称"));
        attrInfo.setType(TagBeanAttrInfo.Type.STRING);
        tagBeanInfo.addAttrInfo(attrInfo);
        
        attrInfo = new TagBeanAttrInfo();
        // Read as IgnoreLevel in isClassInfoIgnored: -1 ignores nothing, 0 keeps only leaves, and
        // a positive N drops nodes whose computed level is at most N.
        attrInfo.setName("IGNORELEVEL");
        attrInfo.setDesc(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label11", "忽略的级别"));
        attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
        tagBeanInfo.addAttrInfo(attrInfo);
        
        return tagBeanInfo;
    }
    
    /**
     * Root used for template lookup and as the root of every generated page; parse resets it on
     * each call so a SiteId from an earlier call does not leak into the next.
     */
    private IPublishFolder m_oRealRoot = null, m_oRealHostOfClassInfo = null;
    public String[] parse(
            PublishTagContext _context) throws WCMException {
        makeClassInfosCanDoPublish(_context);
        // A non-null but empty set means this page must produce no classification pages, so parse
        // stops before resolving the site or template; null (unrestricted) goes on.
        if(m_oNeedPublishClassInfos != null && m_oNeedPublishClassInfos.isEmpty())
            return null;
        
        m_oRealRoot = null;
        
        // 判断当前是否存在上下文的站点，如果有，就需要将当前的站点指定为发布的站点
        int nSiteId = _context.getAttribute("SiteId", 0);
        if (nSiteId > 0) {
            WebSite site = WebSite.findById(nSiteId);
            if (site == null)
                throw new WCMException(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label7", "指定的站点不存在！[SiteId=") + nSiteId + "]");
            
            // 必须修改执行的root，直接通过指定的站点ID获取元素对象。
            m_oRealRoot = (IPublishFolder) PublishElementFactory.makeElementFrom(site);
        }
        else 
            m_oRealRoot = _context.getRoot();
        
        String sTemplateName = _context.getAttribute("TemplateName");
        if (CMyString.isEmpty(sTemplateName))
            throw new WCMException(I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label8", "没有指定模板名称！[属性名=TemplateName]"));
                            
        // The template is looked up from the resolved root, so with SiteId set it is searched
        // under that site and not under the page's own root.
        Template template = TagParseHelper.findNestedTemplate(sTemplateName, m_oRealRoot);
        int nCurrLevel = 0;
        ClassInfo parentClassInfo = ClassInfo.findById(_context.getAttribute("ID", 0));
        if (parentClassInfo == null) {
            parentClassInfo = findClassInfoByName(_context.getAttribute("ClassInfoName"));
        }
        // 判断是否已经选择了起始分类法，如果没有，那么就从root作为起始分类法 
        if (parentClassInfo != null) {
            // 判断当前分类法是否需要进行页面推送
            if (!canDoPublish(parentClassInfo.getId()))
                return null;
            
            generateClassInfoPage(_context, parentClassInfo, template);
        }
        // Starts at level 0 so the first increment in publishClassInfo puts the children at level
        // 1 and compares them with ToLevel; the start node itself was already generated just
        // above.
        publishClassInfo(_context, nCurrLevel, parentClassInfo, template);
        
        // 推送完所有指定的分类法后，便从当前的指定的点处开始推送上层的点
        if (!_context.isPreview() 
            && (m_oNeedPublishClassInfos == null || !m_oNeedPublishClassInfos.isEmpty())) {
            // Ancestor republishing is skipped when SiteId replaced the root, because those
            // ancestors belong to another tree than the task's.
            if (m_oRealRoot.getId() != _context.getRoot().getId())
                return null;
            
            PublishTaskContext taskContext = _context.getPageContext().getTaskContext();
            IPublishFolder taskFolder = taskContext.getStartFolder();
        	// Only the page of the task's start folder walks the ancestors, so the walk happens
        	// once per task and not once for each folder the task publishes.
        	if (taskFolder == null || !taskFolder.equals(_context.getPageElement()))
        		return null;
        	
        	String sKey;
            IPublishFolder parent = taskFolder.getParent();
            while (parent != null) {
                // The cache key joins the folder type and ID with a dot, so folders of different
                // types that share an ID do not collide; a cached key means that ancestor and the
                // rest of its chain were already handled, so the loop stops there.
                sKey = parent.getType() + "." + parent.getId();
				// 已经推送过的点，就不再重复处理
				if (taskContext.getCachObject(sKey) != null)
					break;
                
                PublishServer.getInstance().publishFolder(parent, 8);
				// 放入缓存中，防止重复处理
				taskContext.putInCache(sKey, "");

                // The root is published and cached before the loop ends on it, so the whole chain
                // up to and including the root is covered.
                if (parent.isRoot()) {
                    return null;
                }

                parent = parent.getParent();
            }
            // end while (parent != null)
        }

        return null;
    }
    
    /**
     * Chooses which nodes may get pages from the page type, preview mode, the InSite attribute and
     * the task's publish type, and ends by querying the nodes linked to the published documents or
     * content.
     */
    private void makeClassInfosCanDoPublish(PublishTagContext _context) throws WCMException { 
        IPublishElement pageElement = _context.getPageElement();
        if (pageElement instanceof IPublishContent) {
            // 目前是在元数据上面放置这样的标签，那么是不支持对这个做处理的
            // 需要警告，因为目前发布的逻辑里面并不支持
            _context.addWarning(pageElement.getInfo(), pageElement.getId(), I18NMessage.get(WCMTagParserClassIndexGener.class, "WCMTagParserClassIndexGener.label9", "出于性能考虑，暂时不支持在细览中放置这样的置标！"));
            m_oNeedPublishClassInfos = new ClassInfos(null);
            return ;
        }
        
        int nPublishType = 1;
        // Any element that is not content is treated as a folder here; the cast throws if that
        // does not hold.
        IPublishFolder pageFolder = (IPublishFolder) pageElement;
        IPublishFolder startFolder = null;
        if (pageFolder.isRoot() && !_context.getAttribute("InSite", false)) {
            // 如果当前的点就是root，并且也不需要进行整站的发布，那么这里就需要直接返回，因为在后面还会开始生成root，所以这里就应该
            // 直接返回，本身也不会产生与分类法相关的页面
            m_oNeedPublishClassInfos = new ClassInfos(null);
            return ;
        }
        
        // 如果设计要引用任务的起点，那么在非预览模式下就需要做这样的处理
        if (_context.isPreview()) {
            // 如果是预览，那么如果是指定的inSite属性也要考虑
            if (_context.getAttribute("InSite", false) && !pageFolder.isRoot()) {
                // 如果指定了inSite，但是当前的页面并不是root，那么也不产生数据
                m_oNeedPublishClassInfos = new ClassInfos(null);
                return ;
            }
            
            startFolder = pageFolder;
        }
        else {
            // Outside preview the start folder and publish type come from the task, so the scope
            // follows what the task publishes and not only the current page.
            startFolder = _context.getPageContext().getTaskContext().getStartFolder();
            nPublishType = _context.getPageContext().getTaskContext().getTask().getPublishType();
        }
        
        // 如果发布的起点是root，而当前不是root，并且需要生成整站点的话，就不应该生成页面
        if (startFolder.isRoot() && !pageFolder.isRoot() && _context.getAttribute("InSite", false)) {
            m_oNeedPublishClassInfos = new ClassInfos(null);
            return ;
        }
        
        // Type 7 with content IDs is handled as type 12, so the query below is limited to those
        // IDs.
        if (nPublishType == 7) {
            // 指定了内容ID时，按内容发布来处理
            String sContentIds = _context.getPageContext().getTaskContext().getTask().getContentIds();
            if (!CMyString.isEmpty(sContentIds)) {
                // 这个时候就需要将这个发布行为用内容发布来处理，否则会整站发布
                nPublishType = 12;
            }
        }
        
        // Type 2 leaves the set null (every node allowed); types 5 and 8 allow none; type 12 goes
        // on to the query only when the page is the task's start folder, as the case falls out of
        // the switch with no break.
        switch(nPublishType) {
        case 2:
            // 不限制分类法，所有的分类法都需要发布
            m_oNeedPublishClassInfos = null;
            return ;
        case 5:
        case 8:
            // 这两种发布类型下不生成分类法页面
            m_oNeedPublishClassInfos = new ClassInfos(null);
            return ;
        case 12:
            // 内容：如果发布的起点不是当前页面的点，那么就不需要生成分类法
            if (!startFolder.equals(pageFolder)) {
                m_oNeedPublishClassInfos = new ClassInfos(null);
                return ;
            }
        }
        
        WCMFilter filterQueryClassInfos = new WCMFilter();
        String sQueryClassInfoIdsWhere = null;
        // Content-based types limit the nodes to those linked to the listed content IDs; the
        // pattern accepts only digits split by commas and optional spaces, for example "12, 34",
        // before they are joined into the SQL.
        switch(nPublishType) {
        // 对于发布的是内容的，那么就需要将内容的部分数据查询出来
        case 3:
        case 10:
        case 12:
            String sContentIds = _context.getPageContext().getTaskContext().getTask().getContentIds();
            // 只接受以逗号分隔的数字ID，防止拼接进SQL的内容被注入
            if (!CMyString.isEmpty(sContentIds) && sContentIds.matches("\\s*\\d+(\\s*,\\s*\\d+)*\\s*")) {
                sQueryClassInfoIdsWhere = "ClassInfoId in(select b.ClassInfoId from XWCMClassInfoView b where b.MetaDataId in(" + sContentIds + "))";
            }
            break;
        default:
            // On the root the folder ID is bound as the site ID, which widens the search to every
            // channel of the site; elsewhere it is bound as a single channel ID.
            if (startFolder.isRoot())
                sQueryClassInfoIdsWhere = "exists(select 1 from XWCMClassInfoView a where a.ClassInfoId=XWCMClassInfo.ClassInfoId and exists(select 1 from WCMChnlDoc b where b.ChnlId in(select c.ChannelId from WCMChannel c where c.SiteId=?) and b.DocStatus=? and b.DocId=a.MetaDataId))";
            else {
                sQueryClassInfoIdsWhere = "exists(select 1 from XWCMClassInfoView a where a.ClassInfoId=XWCMClassInfo.ClassInfoId and exists(select 1 from WCMChnlDoc b where b.ChnlId=? and b.DocStatus=? and b.DocId=a.MetaDataId))";
            }
            
            // The two bound values follow the order of the placeholders: first the site or channel
            // ID, then document status 10.
            filterQueryClassInfos.addSearchValues(startFolder.getId());
            filterQueryClassInfos.addSearchValues(10);
        }
        
        filterQueryClassInfos.setWhere(sQueryClassInfoIdsWhere);
        logger.debug(filterQueryClassInfos);
        
        DebugTimer timer = new DebugTimer();
        timer.start();
        ClassInfos classInfos = ClassInfos.openWCMObjs(null, filterQueryClassInfos);
        timer.stop();
        logger.debug("query relate classinfos use[" + timer.getTime() + "]ms!");
        
        // 对于查询出来的分类法，需要补齐其父分类法，否则展现上不能体现层次关系
        int nSize = classInfos.size();
        ClassInfo classInfo = null;
        // nSize is fixed before the loop, so ancestors appended inside it are not scanned again;
        // the inner climb already adds the whole chain. For example, with only C in the list,
        // where C's parent is B and B's parent is the root A, the climb appends B, then A, and
        // stops because A is a root.
        for (int i = 0; i < nSize; i++) {
            classInfo = (ClassInfo) classInfos.getAt(i);
            if (classInfo == null)
                continue;
            
            // 向上逐个处理，如果碰到不存在的，又没有碰到root就不停，同时如果碰到了root，那么就要处理完这个就可以了
            while (classInfo != null && !classInfo.isRoot()) {
                // Stops climbing as soon as the parent is already listed, since that parent's own
                // chain was or will be filled when it is scanned.
                if (classInfos.indexOf(classInfo.getParentId()) >= 0)
                    break;
                
                classInfo = ClassInfo.findById(classInfo.getParentId());
                classInfos.addElement(classInfo);
            }
        }
        
        m_oNeedPublishClassInfos = classInfos;
    }
    
    /**
     * The attribute defaults to -1, so without it no node is ignored.
     */
    private static boolean isClassInfoIgnored(ClassInfo _classInfo, PublishTagContext _context) throws WCMException {
        int nIgnoreLevel = _context.getAttribute("IgnoreLevel", -1);
        return isClassInfoIgnored(_classInfo, nIgnoreLevel);
    }
    
    private static boolean isClassInfoIgnored(ClassInfo _classInfo, int _nIgnoreLevel) throws WCMException {
    	// A missing node counts as ignored, so generateClassInfoPage produces no page for it.
    	if (_classInfo == null)
    		return true;
    	
    	switch(_nIgnoreLevel) {
    	case -1: // -1：表示不忽略
    		return false;
    	case 0: // 0：表示只发布最底层，因此如果不是最底层的就会被忽略
    		return !_classInfo.isLeaf();
    	default : // 不在上面的都进行计算level
    		// For example, with IgnoreLevel 2 the root (level 1) and its direct children (level 2)
    		// get no page, while grandchildren (level 3) do.
    		int nLevel = caculateClassInfoLevel(_classInfo);
    		return (nLevel <= _nIgnoreLevel);
    	}
    }
    
    /**
     * 计算分类法的层级，从自身开始向上逐级查找到root为止
     * @param _classInfo
     * @return
     * @throws WCMException 
     */
    private static int caculateClassInfoLevel(ClassInfo _classInfo) throws WCMException {
        // A root node returns 1, and each step up to a parent adds one, so a direct child of the
        // root is level 2; the loop stops on a root or a missing parent.
        int nLevel = 1;
        ClassInfo classInfo = _classInfo;
        while (classInfo != null && !classInfo.isRoot()) {
        	classInfo = ClassInfo.findById(classInfo.getParentId());
        	
        	if ((++nLevel) > 20) {
        		// 以防出错发生了死循环，导致丢失了起始分类法，当超过20时不再进行查询
        		logger.error(I18NMessage.get(WCMTagParserClassIndexGener.class, 
        						"WCMTagParserClassIndexGener.label12", 
        						"系统存在错误的分类法数据，有死循环！[开始分类法为：") + _classInfo+ "]");
        		// After the cap the method returns 21, which still exceeds any IgnoreLevel up to
        		// 20.
        		break;
        	}
        }

        return nLevel;
    }
    /**
     * 进行递归，获得分类法的子
     * @param _context
     * @param _nCurrLevel
     * @param _parentClassInfo
     * @param _template
     * @throws WCMException
     */
    private void publishClassInfo(
            PublishTagContext _context,
            int _nCurrLevel, 
            ClassInfo _parentClassInfo,
            Template _template) throws WCMException {
        // Example with ToLevel 2: the children of the start node run at level 1, the grandchildren
        // at level 2, and the next call sees level 3 and returns.
        _nCurrLevel ++;
        
        int nToLevel = _context.getAttribute("ToLevel", 1);
        if(logger.isDebugEnabled())logger.debug("1.发布分类法:"+_parentClassInfo+",level:"+nToLevel);
        if(_nCurrLevel > nToLevel)
            // 当前的层次已经达到了指定的层次
            return ;
        if(logger.isDebugEnabled())logger.debug("2.发布分类法:"+_parentClassInfo+",level:"+nToLevel);

        // 开始查询一下当前分类法的子分类法
        IClassInfoMgr classInfoMgr = (IClassInfoMgr) DreamFactory.createObjectById("IClassInfoMgr");
        ClassInfos classInfos = classInfoMgr.queryChildren(null, _parentClassInfo, null);
        int nSize = classInfos.size();
        ClassInfo classInfo = null;
        for(int i=0;i<nSize;i++){
            // A node outside the allowed set is skipped together with its whole subtree, because
            // the recursion below is skipped as well; the ancestor filling in
            // makeClassInfosCanDoPublish keeps allowed deep nodes reachable.
            if(!canDoPublish(classInfos.getIdAt(i)))
                continue;
            
            classInfo = (ClassInfo) classInfos.getAt(i);
            if(classInfo == null)
                continue;
            
            // 进行子分类法的递归生成
            generateClassInfoPage(_context, classInfo, _template);
            
            // 查询当前分类法的下层分类法，进行下层的递归操作
            publishClassInfo(_context, _nCurrLevel, classInfo, _template);
        }
    }
    
    private void generateClassInfoPage(
            PublishTagContext _context, 
            ClassInfo classInfo, Template _template) throws WCMException {
    	if (logger.isDebugEnabled())logger.debug("1当前的分类法信息:"+classInfo);
    	if(isClassInfoIgnored(classInfo, _context))
    		// 如果是忽略的分类法，那么就不产生页面
    		return ;
    	if (logger.isDebugEnabled())logger.debug("2当前的分类法信息:"+classInfo);
    	
    	// Falls back to the context's root and upper host when no override is set.
    	IPublishFolder root = m_oRealRoot == null ? _context.getRoot() : m_oRealRoot;
    	IPublishFolder hostOfClassInfo = m_oRealHostOfClassInfo == null ? (IPublishFolder) _context.getUpperHost() : m_oRealHostOfClassInfo;
    	
    	// Wrapping the node as a folder lets PageGenerator build its page the same way it builds a
    	// folder page, with the resolved root and host.
    	PublishFolderClassImpl folderClassImpl = new PublishFolderClassImpl();
		folderClassImpl.setSubstance(classInfo);
		folderClassImpl.setRoot(root);

		// 如果已经指定了需要站点全部生成，那么就按照站点的方式进行生成
		if (_context.getAttribute("InSite", false)) {
			folderClassImpl.setHost(root);
		}
		else
			folderClassImpl.setHost(hostOfClassInfo);
        
        // The new page context reuses the current task context and progress monitor, so the
        // generated pages share the task's cache and progress reporting.
        PublishPageContext pageContext = new PublishPageContext(folderClassImpl, _context.getPageContext().getTaskContext(), _context.getPageContext().getProgressMonitor());
        PageGenerator.generatePage(pageContext, _template);
    }
    
    public void setTagItem(TagItem _item) {
        // nothing to do
    }

    public void clear() {
        // nothing to do
    }

    /**
     * Only IDs in the set pass when a set exists; an empty set rejects every ID.
     */
    private boolean canDoPublish(int _nClassInfoId){
        if(m_oNeedPublishClassInfos == null)
            // 无限制性
            return true;
        
        return m_oNeedPublishClassInfos.indexOf(_nClassInfoId) >= 0;
    }
    
    /**
     * Matches the CName column exactly and keeps only the first row; an empty name or no match
     * returns null.
     */
    private static ClassInfo findClassInfoByName(String _sClassInfoName)
            throws WCMException {
        if (CMyString.isEmpty(_sClassInfoName))
            return null;

        WCMFilter filterByName = new WCMFilter("", "CName=?", "");
        filterByName.setMaxRowNumber(1);
        filterByName.addSearchValues(_sClassInfoName);

        ClassInfos classInfos = ClassInfos.openWCMObjs(null, filterByName);
        if (classInfos.isEmpty())
            return null;

        return (ClassInfo) classInfos.getAt(0);
    }
}
