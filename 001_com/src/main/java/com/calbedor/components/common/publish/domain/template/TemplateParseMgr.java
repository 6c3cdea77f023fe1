/*
 * Turns a template's publish text into a tag document tree and caches that tree per template id in
 * a static LRU cache shared by all instances. On a cache miss, parse reads the text and, if the
 * template is not yet marked parsed, rebuilds its nest and quote records, sets the parsed flag in
 * the database and copies modified appendix files out. It then syncs the template's parameters.
 * Nested unparsed templates are parsed recursively, and a name list kept in context slot 8 detects
 * loops. The notify and listener callbacks drop cached trees and stored rules so later parses
 * rebuild them. checkTemplate runs lexical, grammar and semantic checks into a Report.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.message.notify.NotificationServer;
import com.calbedor.components.common.message.notify.Notifier;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.config.persistent.TemplateParseConfig;
import com.calbedor.components.common.publish.domain.distribute.FileDistributeShip;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagDocumentReader;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.domain.tagparser.TagParserFactory;
import com.calbedor.components.common.publish.domain.tagparser.TemplateParameter;
import com.calbedor.components.common.publish.domain.tagparser.TemplateParameterList;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TempAppendix;
import com.calbedor.components.common.publish.persistent.template.TempAppendixes;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateArgument;
import com.calbedor.components.common.publish.persistent.template.TemplateArguments;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * <p><b>模板语义规则分析管理对象</b></p>
 * 用于管理模板语义规则分析和生成模板文档对象树对象DOM
 * 
 */
public class TemplateParseMgr implements IObjectLCListenerOnAdd,IObjectLCListenerOnDel,
        IObjectLCListenerOnModify {
    
    private Logger logger = Logger.getLogger(TemplateParseMgr.class.getName());
    
    /**
     * 语法检查时忽略的属性项
     */
   private static final List DATEREL_ATTRS = Arrays.asList(new String[] {"LOCALE", "TIMEZONE","INMILLIS","ONLYTEMPLATENAME"});
    
    /**
     * Expiry passed to cache.pexpire right after parse or parseForCluster stores a tree; being a
     * public static field, changing it affects only entries stored afterwards.
     */
    public static long LRU_CACHE_EXPIRES = 3600000l; //lrucache过期时间
    /**
     * Static, so every instance reads and writes the same entries; keys come from getKey(int), the
     * runtime class name plus the template id.
     */
    private static Cache cache = (Cache)DreamFactory.createObjectById("lruCache"); //lrucache缓存对象

    /**
     * 模板嵌套关系管理器对象
     */
    private TemplateNestMgr m_templateNestMgr;

    /**
     * 模板引用关系管理器对象
     */
    private TemplateQuoteMgr m_templateQuoteMgr;

    /**
     * 默认构造函数
     */
    public TemplateParseMgr() {
        // The nest and quote managers hold the relations that buildSemanticRules writes and
        // clearSemanticRules erases.
        m_templateNestMgr = (TemplateNestMgr) DreamFactory.createObjectById("TemplateNestMgr");
        m_templateQuoteMgr = (TemplateQuoteMgr) DreamFactory.createObjectById("TemplateQuoteMgr");
        try
        {
        	// The cache is static, so each new instance resets the maximum size for all instances;
        	// on failure the error is only logged and the previous size stays.
        	TemplateParseConfig myConfig = PublishServerConfigMapper.getTemplateParseConfig();
        	cache.setMaxSize(myConfig.getDomCacheMaxSize());
        	logger.info("Template name cache maximum size: "+ myConfig.getDomCacheMaxSize());
        }
        catch (Exception ex)
        {
        	logger.error("Failed to load configuration from publish server config!", ex);
        }
        // Runs on every construction, even when loading the configuration above failed.
        TemplateParseAngel.scanAll();
    }
    
    /**
     * 设置模板缓存的大小
     * 
     * @param _nMaxSize 缓存的大小
     */
    public void setCacheMaxSize(int _nMaxSize)
    {
    	// Acts on the shared static cache, so the new size applies to every instance, not just
    	// this one.
    	cache.setMaxSize(_nMaxSize);
    }

    /**
     * 根据模板对象生成模板文档对象树（此对象采用了资源池）；
     * <br> 如果该模板未被分析规则，则在生成文档对象树的时候，同时分析模板语义规则，
     * 并更新模板（已分析规则）标志；
     * <br> 如果该模板已分析规则，则直接生成并返回其文档对象树；
     * 
     * @param _template 要分析的模板对象
     * 
     * @return 生成的模板文档对象树
     * 
     * @throws Exception 处理过程中出现异常
     */
    public TagDocument parse(Template _template) throws Exception {
        // A null template is rejected with code 10 before any cache access.
        if (_template == null) {
            throw new WCMException(10,"Template required!");
        }
        Integer key = new Integer(_template.getId());
        // Unlocked fast path: a hit returns the shared cached tree object itself, so all callers
        // get the same instance until it is removed or expires.
        TagDocument result = (TagDocument)cache.get(getKey(key.intValue()));
        if (result != null)
        {
        	return result;
        }
        // Locking on the template object plus the second lookup keeps two threads holding the same
        // Template instance from reading and analyzing it twice; distinct objects with the same id
        // are not serialized by this lock.
        synchronized (_template) {
	        result = (TagDocument)cache.get(getKey(key.intValue()));
	        if (result != null)
	        {
	        	return result;
	        }
            String sText = _template.getPubText();
            try {
                // Any Throwable from the reader, including Errors, becomes code 220 with id and
                // name; nothing is cached, so the next call reads again.
                result = TagDocumentReader.read(sText,_template);
            }
            catch (Throwable ex)
            {
                logger.error("Failed to read DOM of the template [" + _template.getId() +"]", ex);
                throw new WCMException(220,
                    "Failed to read DOM of the template [" + _template.getId() +"]("+ _template.getName()+")", ex);
            }
            // Rules are rebuilt only while the parsed flag is false, in this order: erase old
            // relations, write new ones, set the flag, then copy appendixes only if the template's
            // appendix-modified flag is set. If a step throws, nothing is cached and the flag may
            // stay false, so the next parse retries.
            if (!_template.isParsed())
            {
                logger.debug("to analyze semantic rules in template [" + _template.getId() + "] ");
                clearSemanticRules(_template);
                buildSemanticRules(_template,result);
                updateTemplateParsedFlag(_template);
                uploadAppendixes(_template,false);
            }
            // Runs on every cache miss, including templates already marked parsed, so parameter
            // records follow the current text.
            uploadParameters(_template, result);
            // Marks the in-memory template parsed on both paths; updateTemplateParsedFlag has
            // already done so when rules were just built.
            _template.refreshProperty("ISPARSED", true);
            cache.set(getKey(key.intValue()), result);
            // Expiry is set after storing, so a cached tree lives for LRU_CACHE_EXPIRES from its
            // last rebuild.
            cache.pexpire(getKey(key.intValue()), LRU_CACHE_EXPIRES);
        }
        return result;
    }

    /**
     * 当添加新模板时，执行此函数；
     * <br>未分析模板语义规则；
     * 
     */
    public void notifyTemplateAdded(Template _template) {
        if (logger.isDebugEnabled()) {
            logger.debug("notifyTemplateAdded: "+_template.getInfo());
        }
        // Adding a template does not parse it here; the tree is built on the first parse call.
        TemplateParseAngel.scan(_template);
    }

    /**
     * 当修改模板时，执行此函数；
     * <br> 将撤消已分析出来的语义规则，以备再次重新分析；
     * 
     */
    public void notifyTemplateModified(Template _template) throws WCMException {
        if (logger.isDebugEnabled()) {
            logger.debug("notifyTemplateModified: "+_template.getInfo());
        }
        // Relations are erased before the cached tree is dropped; the next parse reads the text
        // again, but rebuilds rules only if the template's parsed flag is false at that time.
        clearSemanticRules(_template);
        removeCache(_template);
        TemplateParseAngel.scan(_template);
    }

    /**
     * 当删除模板时，执行此函数；
     * <br> 该源模板会出现在其它“嵌套模板”的语义中，也会出现在相应元素的语义中；
     * <br> 应该撤消该源模板关联的语义规则；
     * 
     */
    public void notifyTemplateDeleted(Template _template) throws WCMException {
        if (logger.isDebugEnabled()) {
            logger.debug("notifyTemplateDeleted: "+_template.getInfo());
        }
        // Same clearing as for a modification, without the TemplateParseAngel scan.
        clearSemanticRules(_template);
        removeCache(_template);
    }

    private void removeCache(Template _template) {
        Integer key = new Integer(_template.getId());
        // Uses the same key as parse, so the next parse or parseForCluster for this id misses the
        // cache.
        cache.clear(getKey(key.intValue()));
    }

    /**
     * 清除当前模板的语义规则；
     * <br>清空已分析的语义规则，以备重新分析；
     * 
     * @param _template 要清除语义规则的模板对象
     * 
     * @throws WCMException 处理过程中出现异常
     */
    private void clearSemanticRules(Template _template) throws WCMException
    {
        try {
            // Nest records are cleared before quote records; a failure in either is wrapped as
            // code 1100 with the original cause kept.
            m_templateNestMgr.clearNestRecordsOf(_template);
            m_templateQuoteMgr.clearQuotesOfTemplate(_template);
        }
        catch (Exception ex) {
            throw new WCMException(1100, "Failed to clear the old result before analyzing template semantic rules!", ex);
        }
    }

    /**
     * 从模板的文档对象树中取出相应语义，并生成相关规则；
     * <br> 每取出一种（类别）“置标”的语义，就调用该类的语义分析函数，并保存到数据库表中；
     * <br> 文档对象树中静态的语义并不需要保存到数据库表中；
     * 
     * @param _template 需要分析规则的模板对象
     * @param _tagDoc 该模板的置标文档对象树
     * 
     * @throws WCMException 处理过程中出现异常
     */
    private void buildSemanticRules(Template _template, TagDocument _tagDoc) throws WCMException
    {
        // Holds the names of nested templates being parsed in this context, stored under context
        // key 8, used to detect nesting loops.
        List buildedTemplates = null;
        try {
            IPublishFolder root = _template.getRoot();
            // A missing root throws a WCMException without a code, which the WCMException catch
            // below passes on unchanged.
            if (root == null) {
                throw new WCMException("Root of "+ _template.getInfo()+" not exist: type="+
                    _template.getRootType() +",id="+ _template.getRootId());
            }
            int nTemplateType = _template.getType();
            int nTemplateId = _template.getId();
            int nTagItemIndex, nQuoteIndex;
            for (nTagItemIndex = 0; nTagItemIndex < _tagDoc.getItemCount(); nTagItemIndex++) {
                Object item = _tagDoc.getItemAt(nTagItemIndex);
                // Items are either plain strings (static text, nothing to store) or TagItems.
                if (item instanceof String) {
                    continue; //不用处理普通字串项
                }
                TagItem tag = (TagItem) item;
                String sName = tag.getName();

                if (TagParserFactory.isNestedTemplateTag(sName))
                {
                    String sTempName = tag.getAttribute("TEMPNAME");
                    // A TEMPNAME that is a variable parameter can't be resolved to one template,
                    // so no nest record is written for it.
                    if (TagItem.isVariableParameter(sTempName))
                    {
                        continue; //嵌套模板不处理带变量（记录）的模板
                    }
                    Template nestedTemplate = null;
                    try
                    {
                        // A lookup failure is printed and treated like "not found", so that tag
                        // gets no nest record and no recursive parse.
                        nestedTemplate = TagParseHelper.findNestedTemplate(sTempName, root);
                    } catch (Exception ignore){
                        ignore.printStackTrace();
                    }
                    if (nestedTemplate != null)
                    {
                        // The nest record is written whether or not the nested template is already
                        // parsed; recursion below happens only when it is not.
                        m_templateNestMgr.addNestRecord(nTemplateId, nestedTemplate.getId());
                        if (!nestedTemplate.isParsed())
                        {
                            int contextKey = 8;
                            // Loop example: A nests B and B nests A, both unparsed. Building A
                            // stores ["B"] and parses B; building B finds A unparsed, stores
                            // ["B","A"] and parses A; building A again finds "B" in the list and
                            // throws 234 with the chain.
                            buildedTemplates = (List) ContextParameters.get(contextKey, true);
                            if (buildedTemplates == null) {
                                buildedTemplates = new ArrayList(4);
                                ContextParameters.set(contextKey, buildedTemplates);
                            } else if (buildedTemplates.contains(sTempName)) {
                                throw new WCMException(234,
                                    I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label1","嵌套模板存在嵌套环路")
                                     + buildedTemplates
                                    + ":"+ sTempName);
                            }
                            buildedTemplates.add(sTempName);
                            // Recursion goes through parse, so the nested template also gets its
                            // rules, parsed flag, appendixes, parameters and cache entry.
                            parse(nestedTemplate); //递归分析
                        }
                    }
                } 
                else
                {
                    // Every non-nesting tag needs a parser; an unknown name aborts the whole build
                    // with code 10.
                    ITagParser parser = TagParserFactory.createParserByName(sName);
                    if (parser == null)
                    {
                        throw new WCMException(10, "Unsupported tag <" + sName + ">");
                    }
                    try
                    {
                        parser.setTagItem(tag);
                        // The parser works out which objects the tag quotes under the template's
                        // root; each non-null quote is stamped with this template's id and type
                        // and saved, and any failure becomes code 234 with the tag text.
                        TemplateQuote quotes[] = parser.analyzeQuotes(root);
                        if (quotes != null)
                        {
                            for (nQuoteIndex = 0; nQuoteIndex < quotes.length; nQuoteIndex++) {
                                TemplateQuote aQuote = quotes[nQuoteIndex];
                                if (aQuote != null) {
                                    aQuote.setTemplate(nTemplateId,nTemplateType);
                                    m_templateQuoteMgr.save(aQuote);
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        throw new WCMException(234,"Failed to analyze the quoting relations in tag: " + tag.toString(), ex);
                    }
                }
            }
        }
        catch (WCMException ex)
        {
            // Rethrown as-is so codes 10 and 234 from inner steps survive; other exceptions become
            // code 233.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new WCMException(233, "Failed to analyze the semantic rules for " + _template.getInfo(), ex);
        }
        finally {
            // Runs in every call, nested ones included, and empties the shared list so a finished
            // build leaves nothing behind for the next one in the same context.
            buildedTemplates = (List) ContextParameters.get(8);
            if (buildedTemplates != null) {
                buildedTemplates.clear();
                buildedTemplates = null;
            }
        }
    }

    /**
     * 根据情况更新模板对象的“已分析规则”标志
     * 
     * @param _template 需要更新状态的模板对象
     * 
     * @throws WCMException 处理过程中出现异常
     */
    private void updateTemplateParsedFlag(Template _template) throws WCMException {
        try {
            // Updates the flag by template id directly in the table, then mirrors it in memory so
            // isParsed() is true without reloading.
            String sSql = "UPDATE WCMTEMPLATE SET IsParsed=1 WHERE TEMPID=" + _template.getId();
            DBManager.getDBManager().sqlExecuteUpdate(sSql);
            _template.refreshProperty("ISPARSED", true);
        }
        catch (Exception ex)
        {
            throw new WCMException(1100, "Failed to update the template parsed flag!",ex);
        }
    }

    /**
     * 分析模板的附录是否已被更新过；
     * <br> 如已被更新，则根据“已更新”的附录记录是否为空：
     * <br>  ---非空：则复制文件并发布；
     * <br>  ---为空：则重置模板附录“更新标志”信息，之后仅更新附录记录的状态；
     * <br>注意：分析处理过程中，将判断模板的附录记录，如为空，则重置模板本身的“附录更新”标志；
     * 
     * @param _template 需要分析的模板对象
     * @param _bForceAll 是否处理模板的全部附录
     * 
     * @throws WCMException 处理过程中出现异常
     */
    public void uploadAppendixes(Template _template, boolean _bForceAll) throws WCMException
    {
        // A null template is a no-op; without _bForceAll, work is done only when the template's
        // appendix-modified flag is set.
        if (_template == null)
        {
            return;
        }

        //只操作模板关联的“已更新”的附录文件
        if (!_bForceAll && !_template.isApdModified())
        {
            return;
        }

        //如过滤条件为空，则表示全部操作；否则，表示仅打开已更新处理的附录记录
        int[] arrFlags = null;
        if (!_bForceAll)
        {
            // A null filter opens every appendix record; in the unforced case only records with
            // flag 0 or 2 are opened.
            arrFlags = new int[] {0, 2};
        }
        TempAppendixes appendixes = null;
        TempAppendix anAppendix = null;
        IPublishFolder root = null;
        String sSourcePath = null, sLocalPublishPath = null,sLocalPreviewPath=null;
        String sFileName = null, sFilePathName = null;
        StringBuffer buffWarnings = new StringBuffer();
        FileDistributeShip ship = null;
        PublishPathCompass compass = null;
        try
        {
            User currUser = ContextHelper.getLoginUser();

            //根据过滤条件，打开要处理的附录记录
            appendixes = _template.getAppendixes(currUser, arrFlags);
            for (int index = 0; index < appendixes.size(); index++)
            {
                anAppendix = (TempAppendix)appendixes.getAt(index);
                if (anAppendix == null)
                {
                    continue;
                }
                // Root, source path and target paths are resolved once, on the first non-null
                // appendix, so a template with no appendix records does no path work.
                if (root == null)
                {
                    root = _template.getRoot();
                    sSourcePath = FilesMan.getFilesMan().getTemplateAppendixPath(root.getType(), root.getId(), 0, true);
                    compass = new PublishPathCompass();
                    // Copies go into the images/ subdirectory of both the publish and the preview
                    // local paths, which are created first if absent.
                    sLocalPublishPath = compass.getLocalPath(root,false) + "images/";
                    sLocalPreviewPath = compass.getLocalPath(root,true) + "images/";
                    //确保发布本地目录images子目录存在
                    PublishSyncGlobalTuner.insureLocalPathExists(sLocalPublishPath);
                    //确保预览本地目录images子目录存在
                    PublishSyncGlobalTuner.insureLocalPathExists(sLocalPreviewPath);
                }
                // Only the file name of the record is kept; example: a record file "a/b/logo.gif"
                // is copied from sSourcePath + "logo.gif" into both images directories and then
                // distributed.
                sFileName = CMyFile.extractFileName(anAppendix.getFile());
                sFilePathName = sSourcePath + sFileName;
                if (logger.isDebugEnabled()) {
                    logger.debug("to copy template appendix file [" + sFilePathName + "] to [" +
                        sLocalPublishPath + "] and [" +sLocalPreviewPath+"]");
                }
                if (CMyFile.fileExists(sFilePathName))
                {
                    CMyFile.copyFile(sFilePathName, sLocalPublishPath + sFileName);
                    CMyFile.copyFile(sFilePathName, sLocalPreviewPath + sFileName);
                    // One batch-mode FileDistributeShip is created on the first existing file and
                    // reused for the rest.
                    if (ship == null)
                    {
                        ship = new FileDistributeShip(compass);
                        ship.setBatchMode(true);
                    }
                    ship.distributeFile(sFilePathName, root,"images/");
                }
                else
                {
                    // A missing source file is logged and collected as a warning instead of
                    // thrown, so the loop continues and the record's flag is still set below.
                    String sMessage = "Appendix file of "+_template.getInfo()+" missing: "+sFilePathName;
                    logger.error(sMessage);
                    buffWarnings.append("\n").append(sMessage);
                }

                // Each record handled gets flag 3; canEdit comes before the change, and on an
                // update failure cancelUpdate is called before rethrowing, which ends the loop and
                // is wrapped as code 220.
                if (anAppendix.getFlag() != 3) //状态已为3时无需更新
                {
                    anAppendix.canEdit(currUser);
                    try
                    {
                        anAppendix.setFlag(3); //执行分析之后，更新附录状态
                        anAppendix.update(currUser);
                    } catch (Exception ex) {
                        anAppendix.cancelUpdate(currUser);
                        throw ex;
                    }
                }
            }
            // Clears the template's appendix-modified flag with the same canEdit, update and
            // cancelUpdate pattern, also in the forced case.
            if (_template.isApdModified())
            {
                if (logger.isDebugEnabled()) {
                    logger.debug("to update template ApdModified = false ...");
                }
                _template.canEdit(currUser);
                try
                {
                    _template.setApdModified(false);
                    _template.update(currUser);
                } catch (Exception ex) {
                    _template.cancelUpdate(currUser);
                    throw ex;
                }
            }
            final String EVENT="Publish.WhenTemplateAppendixNotFound";
            // A notification is sent only when some files were missing and the notification server
            // wants this event.
            if (buffWarnings.length() > 0 && NotificationServer.getInstance().needNotifyForEvent(EVENT))
            {
                if (logger.isDebugEnabled())
                {
                	logger.debug("to send notification on event "+EVENT);
                }
                Notifier notifier = new Notifier();
                notifier.setParameter("TemplateInfo",_template.getInfo());
                notifier.setParameter("Message",buffWarnings.toString());
                notifier.executeOnEvent(EVENT);
            }
        }
        catch (Exception ex)
        {
            // Any failure, including rethrown update errors, becomes code 220; records already
            // updated keep their new flags.
            throw new WCMException(220, "Failed to upload the appendixes of "+ _template.getInfo(), ex);
        }
        finally
        {
            // Releases the warning buffer, the appendix list, the path compass and the
            // distribution ship whether or not an error occurred.
            buffWarnings.setLength(0);
            if (appendixes != null)
            {
                appendixes.clear();
            }
            if (compass != null)
            {
            	compass.clear();
            }
            if (ship != null)
            {
            	ship.clear();
            }
        }
    }
    
    /**
    * 上传参数信息
    * 
    * @param _template 模板对象
    * @param _document 该模板的置标文档对象树
    * @throws WCMException
    */
    private void uploadParameters(Template _template, TagDocument _document) throws WCMException {
    	TemplateParameterList newList = new  TemplateParameterList ();
        TemplateParameterList oldList = _template.getTemplateParameters();
        // oldMaps starts with the previously stored parameter names; each name found in the new
        // tree is removed from it, leaving only names no longer used.
        HashMap oldMaps = oldList != null ? oldList.getNameMaps() : null;
        Iterator itr = _document.findItems(null);
        while(itr.hasNext()) {
            TagItem tagItem = (TagItem)itr.next();
            // Iteration ends at the first null item instead of skipping it.
            if(tagItem == null) break;
            HashMap allVariables = tagItem.getVariableParameters();
            if(allVariables == null) continue;
            Iterator itrVariables = allVariables.values().iterator();
            if(itrVariables == null) continue;
            while(itrVariables.hasNext()) {
                TemplateParameter aParameter = (TemplateParameter)itrVariables.next();
                aParameter.setTemplateId(_template.getId());
                aParameter.setTemplateName(_template.getName());
                newList.addParameter(aParameter);
                if (oldMaps != null)
                {
                	oldMaps.remove(aParameter.getParameterName());
                }
            }
        }
        // The list built from the current tree replaces the template's parameters as a whole.
        _template.setTemplateParameters(newList);
        if(logger.isDebugEnabled()) {
            logger.debug("template arguments :" + newList);
        }
        // Stale arguments are deleted as the system user; example: old names {A, B} and new {A}
        // leave {B}, so only argument B of this template is deleted.
        if (oldMaps != null && oldMaps.size()>0) {
            WCMFilter filter = new WCMFilter("","TEMPLATEID="+_template.getId(),"");
            TemplateArguments tas = TemplateArguments.createNewInstance(User.getSystem());
            tas.open(filter);
            // Walks backwards so deleting an argument does not shift the ones not yet visited.
            for (int i=tas.size()-1; i>=0; i--) {
                TemplateArgument ta = (TemplateArgument)tas.getAt(i);
                if (ta != null && oldMaps.get(ta.getArgumentName()) != null) {
                    ta.delete();
                }
            }
            tas.clear();
        }
    }
    
    /**
     * 语法校验
     * @param _template
     * @return 错误报告
     */
    public Report checkTemplate(Template _template) {
    	// Same check with the edit marker included in the report title.
    	return checkTemplate(_template, true);
    }
    
    /**
     * 语法校验
     * @param _template
     * @param bCanEdit 报告中是否带编辑标识
     * @return 错误报告
     */
    public Report checkTemplate(Template _template, boolean bCanEdit) {
        StringBuffer sbPrefix = new StringBuffer(1024);
        if(_template.getId()>0) sbPrefix.append(_template.getInfo());
        // Template name followed by its tempId attribute; showNull covers a missing attribute.
        String sTempInfo = _template.getName() + CMyString.showNull(_template.getAttributeValue("tempId"));
    	String sLocation = "";
    	String sFolderInfo = "";
    	try {
	    	// Location text names the folder's object type; a missing folder or a failure is
	    	// stated in the text instead of ending the check.
	    	IPublishFolder folder = _template.getFolder();
	    	if (folder==null) 
	    		sLocation = I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label3","不存在");
	    	else
	    	{
	    		String sObjDesc = WCMTypes.getLowerObjName(folder.getSubstance().getWCMType());
	    		sLocation = I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label2"," 存放位置:") + sObjDesc;
	    		sFolderInfo = folder.getInfo();
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		sLocation += I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label4"," 存放位置获取失败!");
    	}
    	// The edit marker is added only for stored templates (id above 0) when bCanEdit is true.
    	if(_template.getId()>0 && bCanEdit) sLocation += "~Edit-"+ _template.getId()+"~";
    	
        Report report = new Report("");
        report.setRelateObject(_template);
        // Stages run in order lexical, grammar, semantic; the first failing stage sets type 5 and
        // its title, and later stages are skipped.
        TagDocument tagDoc = checkLexical(_template,report);
        if (tagDoc != null) {
            if(!checkGrammar(tagDoc,report)) {
            	report.setType(5);
            	report.setRportTitle(CMyString.format(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label6","{0}{1}, 当前编辑的模板存在语法错误！"), new Object[]{sTempInfo,sLocation,sFolderInfo}));
                return report;
            }
            if(!checkSemantic(_template,tagDoc,report)) {
            	report.setType(5);
            	report.setRportTitle(CMyString.format(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label7"," {0}{1}, 当前编辑的模板存在语义错误！"), new Object[]{sTempInfo,sLocation,sFolderInfo}));
                return report;
            }
        } else {
        	report.setType(5);
        	report.setRportTitle(CMyString.format(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label5"," {0}{1}, 当前编辑的模板存在文法错误！"), new Object[]{sTempInfo,sLocation,sFolderInfo}));
            return report;
        }
        // Reached only when all three stages pass; the type is left as the Report was created.
        report.setRportTitle(CMyString.format(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label8"," {0}{1}, 当前编辑的模板语法正确！"), new Object[]{ sTempInfo,sLocation,sFolderInfo}));
        return report;
    }
    
    /**
     * 词法检查
     * @param _template
     * @return 置标文档对象树，出错时返回null
     */
 	public TagDocument checkLexical(Template _template, Report _report) {
 		try	{
 			// Reads the text without passing the template, unlike parse.
 			return TagDocumentReader.read(_template.getPubText());
 		} catch (Throwable ex) {
			// Any Throwable marks the report with type 5 and the message as detail; the null
			// return tells checkTemplate to stop.
			_report.setType(5);
			_report.setRportDetail(ex.getMessage());
 		}
 		return null;
 	}
 	
 	public boolean checkGrammar(TagDocument _tagDoc, Report _report) {
 		// Messages from every tag are collected before deciding, so the report lists all grammar
 		// errors at once.
 		StringBuffer sbResult = new StringBuffer();
 		Iterator itr = _tagDoc.findItems(null);
        while(itr.hasNext()) {
            TagItem tagItem = (TagItem)itr.next();
            if(tagItem == null) break;
            checkTagItem(tagItem,sbResult);
        }
 		if(sbResult.length()>0) {
 			_report.setRportDetail(sbResult.toString());
 			return false;
 		}
 		return true;
 	}

 	private void checkTagItem(TagItem _tagItem, StringBuffer _sbResult) {
 		ITagParser tarParser = null;
 		//TRS_RECORD置标不做检查
 		if ("TRS_RECORD".equals(_tagItem.getName())) {
 		    return ;
        }
 		try	{
 			// A parser creation failure is treated like an unknown tag and reported as
 			// unrecognized.
 			tarParser = TagParserFactory.createParserByName(_tagItem.getName());
 		} catch (Exception e) {
 			//忽略，按找不到置标分析器处理
 		}
 		if(tarParser == null) { //找不到相应的置标分析器
  			_sbResult.append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label9","置标")).append(_tagItem.getDescWithPos()).append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label10","不可识别的")).append("\n");
  			return;
  		}
 		TagBeanInfo tagInfo = null;
 		try	{
 	 		// If the bean info can't be read the error is logged and the tag is not checked
 	 		// further, so no message is added.
 	 		tagInfo = tarParser.getBeanInfo();
		} catch(Throwable e) {
			logger.error(_tagItem.getDescWithPos()+tarParser.getClass().toString(), e);
		}
 		if(tagInfo == null) return;
 		HashMap existAtrrs = _tagItem.getAttributes();
 		if(existAtrrs != null) {
 			Iterator itr = existAtrrs.keySet().iterator(); 
 			if (itr!=null) {
	 			while (itr.hasNext()) {
	 				String sKey = (String)itr.next();
	 				
	 				//过滤日期格式化相关的属性项（非语义问题）
	 				if (DATEREL_ATTRS.contains(sKey.toUpperCase())) {
	 				    continue;
	 				}
	 				String sVal = _tagItem.getAttribute(sKey);
	 				TagBeanAttrInfo attrInfo = tagInfo.getAttrInfo(sKey);
	 				if (attrInfo == null) {
	 					_sbResult.append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label9","置标")).append(_tagItem.getDescWithPos()).append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label11","的属性[")).append(sKey).append("=").append(sVal).append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label12","]无效\n"));
	 					continue;
	 				}
	 				// A comma-separated value is checked part by part; example: "A,B" checks "A"
	 				// and "B" against the same attribute info.
	 				String[] aFormatType = CMyString.split(sVal,",");
	 				for (int i=0; i < aFormatType.length; i++ ) {
	 					checkTagAttr(_tagItem,attrInfo,aFormatType[i],_sbResult);	
	 				}
	 			}
 			}
 		}
 		// Each required attribute that is absent or empty adds a message naming its description.
 		TagBeanAttrInfo[] requiredAttr = tagInfo.getRequiredAttr();
 		if(requiredAttr!=null&&requiredAttr.length>0) {
 			for (int i=requiredAttr.length-1; i>=0; i--) {
 				TagBeanAttrInfo attr = requiredAttr[i];
 				String attrValue = _tagItem.getAttribute(attr.getName());
 				if(attrValue == null || attrValue.length()==0)
 					_sbResult.append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label9","置标")).append(_tagItem.getDescWithPos()).append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label11","的属性[")).append(attr.getDesc()).append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label13","]是必须的\n"));
 			}
 		}
 		TagBeanInfo.BodyType type = tagInfo.getType();
 		// Tags whose body type is ARGUMENT must have text; an empty string passes, only null is
 		// reported.
 		if(type == TagBeanInfo.BodyType.ARGUMENT) {
 			if(_tagItem.getText() == null) {
 				_sbResult.append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label9","置标")).append(_tagItem.getDescWithPos()).append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label14","的参数是必须的\n"));
 			}
 		}
 	}
    
    private void checkTagAttr(TagItem _tagItem, TagBeanAttrInfo _attrInfo, String _value, StringBuffer _sbResult) {
        TagBeanAttrInfo.Type type = _attrInfo.getType();
        // A variable value passes only if the attribute allows variables, and is never checked
        // against the enum list.
        if(TagItem.isVariableParameter(_value)) {
            if(!_attrInfo.getVariable())
                _sbResult.append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label9","置标")).append(_tagItem.getDescWithPos()).append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label11","的属性[")).append(_attrInfo.getName()).append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label15","]的值不允许为变量:")).append(_value).append("\n");
            return ;
        }
        if(type == TagBeanAttrInfo.Type.INTEGER) {
            //数字格式暂不检查
        }

        // An empty or missing enum list accepts any value; otherwise the value must match one
        // entry ignoring case, e.g. "desc" matches "DESC".
        String[] sValids = _attrInfo.getEnumValue();
        if(sValids != null && sValids.length > 0) {
            boolean found = false;
            for(int i = sValids.length-1; i >= 0; i--) {
                if(sValids[i].equalsIgnoreCase(_value))
                    found = true;
            }
            if(!found) {
                _sbResult.append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label9","置标")).append(_tagItem.getDescWithPos()).append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label11","的属性[")).append(_attrInfo.getName()).append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label16","]的值<")).append(_value).append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label17",">必须在列表")).append(_attrInfo.getEnumValueString()).append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label18","中\n"));
            }
        }
    }
    
    private boolean checkSemantic(Template _template, TagDocument _tagDoc, Report _report) {
        StringBuffer sbResult = new StringBuffer();
        IPublishFolder root = null;
        try	{
        	// A missing root or a failure getting it is recorded as a message, and the per-tag
        	// checks below are then skipped.
        	root = _template.getRoot(); 
        	if (root == null) {
        	    sbResult.append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label19","获取模板[")).append(_template).append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label20","]的根目录失败\n"));
        	}
        } catch (Exception e) {
            sbResult.append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label19","获取模板[")).append(_template).append(I18NMessage.get(TemplateParseMgr.class,"TemplateParseMgr.label21","]的根目录出错:")).append(e.getMessage()).append("\n");
        }
        
        if (root != null)
        {
            Iterator itr = _tagDoc.findItems(null);
            while(itr.hasNext()) {
                TagItem tagItem = (TagItem)itr.next();
                if(tagItem == null) break;
                // Tags without bean info (unknown, TRS_RECORD or failing) are skipped; the rest
                // check themselves against the root and append to sbResult.
                TagBeanInfo tagInfo = this.getTagBeanInfo(tagItem);
                if(tagInfo == null) continue;
                tagInfo.checkSemantic(root, tagItem, sbResult, _template.getName());
            }
        }
        
     	if(sbResult.length()>0) {
     		_report.setRportDetail(sbResult.toString());
     		return false;
     	}
     	return true;
    }

    /**
     * Same parser lookup as checkTagItem, but returns null instead of reporting problems.
     */
    private TagBeanInfo getTagBeanInfo(TagItem _tagItem) {
        ITagParser tarParser = null;
        //TRS_RECORD置标不做检查
        if ("TRS_RECORD".equals(_tagItem.getName())) {
            return null;
        }
        try	{
            tarParser = TagParserFactory.createParserByName(_tagItem.getName());
        } catch (Exception e) {
            //忽略，按找不到置标分析器处理
        }
        if(tarParser == null) { //找不到相应的置标分析器
            return null;
        }
        try	{
            return tarParser.getBeanInfo();
        } catch(Throwable e) {
            logger.error(_tagItem.getDescWithPos()+tarParser.getClass().toString(), e);
        }
        return null;
    }

    private boolean isListening(BaseObj object)
    {
    	// Only objects whose WCM type is 102 are handled; the Template casts in the callbacks rely
    	// on this.
    	return ((object != null) && object.getWCMType() == 102);
    }

	public void notifyOnAddObj(BaseObj objAdded) throws WCMException {
		if (isListening(objAdded))
		{
			// An added object only gets its tree and parameters built, through parseForCluster.
			parseForCluster((Template)objAdded);
		}
	}

	public void notifyOnDelObj(BaseObj objDeleted, int type) throws WCMException {
		if (isListening(objDeleted))
		{
			// Deletion here only drops the cached tree; stored relations are not cleared, unlike
			// notifyTemplateDeleted.
			removeCache((Template)objDeleted);
		}
	}

	public void notifyOnModifyObj(BaseObj objModified, int type) throws WCMException {
		if (isListening(objModified))
		{
			removeCache((Template)objModified);
			// Swaps the new property values into the live property table, so that parseForCluster
			// reads the modified template text. The old values are restored afterwards, also when
			// parseForCluster throws.
			Hashtable oldProps = objModified.getProperties();
			Hashtable temp = new Hashtable(oldProps.size());
			temp.putAll(oldProps);
			try {
				oldProps.putAll(objModified.getNewProperties());
				parseForCluster((Template)objModified);
			} finally {
				// Clearing before refilling also removes keys that were present only in the new
				// properties.
				oldProps.clear();
				oldProps.putAll(temp);
				temp.clear();
			}
		}
	}
	
	private void parseForCluster(Template template) throws WCMException
	{
		try{
            Integer key = new Integer(template.getId());
            // Same double-checked cache lookup as parse; it builds only the tree and parameter
            // list, with no rule building, parsed flag, appendix copying or stale argument
            // deletion.
            TagDocument result = (TagDocument)cache.get(getKey(key.intValue()));
            if (result != null)
            {
            	return;
            }
            synchronized (template) {
    	        result = (TagDocument)cache.get(getKey(key.intValue()));
    	        if (result != null)
    	        {
    	        	return;
    	        }
                String sText = template.getPubText();
                try {
                    // Reads without passing the template and catches Exception, not Throwable.
                    result = TagDocumentReader.read(sText);
                }
                catch (Exception ex)
                {
                    logger.error("Failed to read DOM of the template [" + template.getId() +"]", ex);
                    throw new WCMException(220,
                        "Failed to read DOM of the template [" + template.getId() +"]("+ template.getName()+")", ex);
                }
                TemplateParameterList newList = new  TemplateParameterList ();
                Iterator itr = result.findItems(null);
                while(itr.hasNext()) {
                    TagItem tagItem = (TagItem)itr.next();
                    // As in uploadParameters, the loop stops at the first null item.
                    if(tagItem == null) break;
                    HashMap allVariables = tagItem.getVariableParameters();
                    if(allVariables == null) continue;
                    Iterator itrVariables = allVariables.values().iterator();
                    if(itrVariables == null) continue;
                    while(itrVariables.hasNext()) {
                        TemplateParameter aParameter = (TemplateParameter)itrVariables.next();
                        aParameter.setTemplateId(template.getId());
                        aParameter.setTemplateName(template.getName());
                        newList.addParameter(aParameter);
                    }
                }
                template.setTemplateParameters(newList);
                cache.set(getKey(key.intValue()), result);
                // Stored and given the same expiry as in parse, so a later parse on this instance
                // gets this tree.
                cache.pexpire(getKey(key.intValue()), LRU_CACHE_EXPIRES);
    		}
        } catch (Exception ex)
        {
        	WCMException wcmEx = null;
			// WCMExceptions pass through unchanged; anything else becomes code 1100 with the cause
			// kept.
			if (ex instanceof WCMException)
			{
				wcmEx = (WCMException)ex;
			}
			else
			{
				wcmEx = new WCMException(1100,"解释模板失败", ex);
			}
			throw wcmEx;
        }
	}

    /**
     * 获取key前缀
     * 
     * @return 当前类名
     */
    private String getKey()
    {
        // The runtime class name, so a subclass gets its own key prefix.
        return this.getClass().getName();
    }
    
    /**
     * 获取key
     * 
     * @param i 模板ID
     * @return 缓存key
     */
    private String getKey(int i)
    {
        // Example: template id 42 gives
        // "com.calbedor.components.common.publish.domain.template.TemplateParseMgr.42" for this
        // class.
        return getKey()+"."+i;
    }

}
