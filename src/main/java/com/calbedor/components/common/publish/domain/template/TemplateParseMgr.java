/*
 * Parses template text into TagDocument objects, caches each one by template id, and on a
 * template's first parse records its nesting and quoting relations, marks it parsed, copies its
 * appendix files and rebuilds its variable parameters. A second path, parseForCluster, runs on add
 * and modify lifecycle events and caches the document and parameters without touching the relation
 * tables. The notify methods drop cached documents and rescan through TemplateParseAngel. The
 * checkTemplate family validates a template in three stages (lexical, grammar, semantic) and stops
 * at the first failing stage, putting the result in a Report. Both parse paths share m_cache and
 * lock on the Template instance being parsed.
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
import org.aton.cache.LRUCacheContainer;

/**
 * 解析器管理者
 *  
 */
public class TemplateParseMgr implements IObjectLCListenerOnAdd, IObjectLCListenerOnDel, IObjectLCListenerOnModify {

	private Logger logger = Logger.getLogger(TemplateParseMgr.class.getName());
	
    /**
     * Attribute names that checkTagItem skips; each tag attribute name is upper-cased before
     * lookup, so any spelling of these names is skipped.
     */
    private static final List DATEREL_ATTRS = Arrays.asList(new String[] {
        "LOCALE", "TIMEZONE", "INMILLIS", "ONLYTEMPLATENAME"
    });

    // 模板结构缓存对象, 以模板ID为键
    private LRUCacheContainer m_cache;
    // 嵌套关系和引用关系的管理对象
    private TemplateNestMgr m_templateNestMgr = (TemplateNestMgr) DreamFactory.createObjectById("TemplateNestMgr");
    /**
     * Both managers come from DreamFactory by id; clearSemanticRules empties their records for a
     * template before buildSemanticRules writes new ones.
     */
    private TemplateQuoteMgr m_templateQuoteMgr = (TemplateQuoteMgr) DreamFactory.createObjectById("TemplateQuoteMgr");

    /**
     * The cache exists before the config is read, so a config failure is only logged and the cache
     * keeps whatever size LRUCacheContainer starts with; the template scan starts after that
     * either way.
     */
    public TemplateParseMgr() {
        m_cache = new LRUCacheContainer();
        try {
        	 TemplateParseConfig templateParseConfig = PublishServerConfigMapper.getTemplateParseConfig();
            m_cache.setMaxSize(templateParseConfig.getDomCacheMaxSize());
            logger.info("Template name cache maximum size: " + m_cache.getMaxSize());
        } catch (Exception e) {
        	logger.error("Failed to load configuration from publish server config!", e);
        }

        //启动对所有模板的扫描，完成对模板语义信息的解析
        TemplateParseAngel.scanAll();
    }

    /**
     * 设置解析DOM对象缓存的最大容量
	 * @param maxSize
	 */
	public void setCacheMaxSize(int maxSize)  {
		// Changes the capacity of the single cache that parse and parseForCluster both fill.
		this.m_cache.setMaxSize(maxSize);
	}
	
	/**
	 * 获取解析DOM对象缓存的最大容量
	 * @return 最大容量
	 */
	public int getCacheMaxSize()  {
		return this.m_cache.getMaxSize();
	}

	/*解析模板, 结果放入缓存*/
    public TagDocument parse(Template template) throws Exception {
        // A null template is rejected with code 10. Otherwise a cached document is returned at
        // once; on a miss the text is read, semantic rules and appendixes are handled only if the
        // template is not yet flagged parsed, parameters are refreshed, and the document is
        // cached.
        if (template == null) {
            throw new WCMException(10, "Template required!");
        }
 
        // The boxed template id is the key that removeCache and parseForCluster also use, so all
        // three work on the same entries.
        Integer id = new Integer(template.getId());
        TagDocument doc = (TagDocument)m_cache.get(id);
        if (doc != null) {
            // 如果缓存中存在，直接返回
            return doc;
        }

        // Double-checked lookup: the first get runs without a lock, then threads holding the same
        // Template object are serialized and the cache is checked again so the text is read only
        // once per instance.
        synchronized (template) {
            // 如果缓存不存在，对模板进行解析
            doc = (TagDocument)m_cache.get(id);
            if (doc != null) {
                // 加锁成功, 再次判断是否已经被其他线程解析
                return doc;
            }

            String sTpl = template.getPubText();
            try {
            	// A read failure is logged and rethrown as code 220; nothing is cached, so the
            	// next call reads again.
            	doc = TagDocumentReader.read(sTpl);
            } catch (Exception e) {
            	logger.error("Failed to read DOM of the template ["+template.getId()+"]", e);
                throw new WCMException(220, "Failed to read DOM of the template ["+template.getId()+"]("+template.getName()+")", e);
            }
            
            // Order matters: old records are cleared before new ones are built, and the parsed
            // flag is set only after the build succeeds, so an exception in buildSemanticRules
            // leaves the flag unset and the next parse clears and rebuilds again.
            if (!template.isParsed()) {
                logger.debug("to analyze semantic rules in template ["+template.getId()+"] ");
                clearSemanticRules(template);
                buildSemanticRules(template, doc);
                updateTemplateParsedFlag(template);
                /*解析完成后，将模板对应的素材文件一并转移*/
                uploadAppendixes(template, false);
            }
            // This runs on every cache miss, even for templates already flagged parsed, so the
            // template's in-memory parameter list always matches the freshly read document.
            uploadParameters(template, doc);

            // The document is cached only after every earlier step has succeeded; any exception
            // leaves no entry for this id.
            m_cache.put(id, doc);
        }

        return doc;
    }

    /**
     * Only the scan is started here; the cache and the stored relations are left as they are.
     */
    public void notifyTemplateAdded(Template template) {
        if(logger.isDebugEnabled()) {
        	logger.debug("notifyTemplateAdded: " + template.getInfo());
        }
        TemplateParseAngel.scan(template);
    }

    /**
     * Stored relations are cleared and the cached document dropped before the rescan, so the scan
     * cannot reuse data built from the old text.
     */
    public void notifyTemplateModified(Template template) throws WCMException {
        if(logger.isDebugEnabled()) {
        	logger.debug("notifyTemplateModified: " + template.getInfo());
        }
        clearSemanticRules(template);
        removeCache(template);
        TemplateParseAngel.scan(template);
    }

    /**
     * Same cleanup as a modification, but with no rescan.
     */
    public void notifyTemplateDeleted(Template template) throws WCMException {
        if(logger.isDebugEnabled()) {
        	logger.debug("notifyTemplateDeleted: " + template.getInfo());
        }
        clearSemanticRules(template);
        removeCache(template);
    }
    
    /**
     * Removes the entry and calls clear on the removed document; when the id is not cached this
     * does nothing.
     */
    private void removeCache(Template template) {
        Integer id = new Integer(template.getId());
        TagDocument ret = (TagDocument)m_cache.remove(id);
        if (ret != null) {
            ret.clear();
        }    	
    }

    /*清除缓存在数据库中的语义规则*/
    private void clearSemanticRules(Template template) throws WCMException {
        // Any failure from either manager becomes code 1100; if clearing nest records throws, the
        // quotes are not cleared.
        try {
            m_templateNestMgr.clearNestRecordsOf(template);
            m_templateQuoteMgr.clearQuotesOfTemplate(template);
        } catch (Exception e) {
            throw new WCMException(1100, "Failed to clear the old result before analyzing template semantic rules!", e);
        }
    }
    
    /*缓存模板中的语义规则*/
    private void buildSemanticRules(Template template, TagDocument doc) throws WCMException {
        // Walks the document's items in order and skips plain-text strings. Nested-template tags
        // add a nest record and may parse the nested template recursively; every other tag is
        // handed to its parser, and each quote that parser finds is saved under this template's id
        // and type.
        List nestList = null;
        try{
            IPublishFolder root = template.getRoot();
            // The root folder is required because nested template lookup and quote analysis both
            // resolve against it.
            if(root == null) {
                throw new WCMException("Root of "+template.getInfo()+" not exist: type="+template.getRootType()+",id="+template.getRootId());
            }
            int refType = template.getType();
            int refId = template.getId();
            //depth first for nest
            for (int i=0; i<doc.getItemCount(); ++i) {
                Object obj = doc.getItemAt(i);
                //跳过纯文本
                if(obj instanceof String) continue;
               
                TagItem tag = (TagItem)obj;
                String name = tag.getName();
                //如果是嵌套模板，找到对应的子模板
                if(TagParserFactory.isNestedTemplateTag(name)) {
                    // A TEMPNAME given as a variable parameter cannot be resolved while parsing,
                    // so that tag gets no nest record.
                    String nestTplName = tag.getAttribute("TEMPNAME");
                    if(TagItem.isVariableParameter(nestTplName)) continue;
                    Template nestTpl = null;
                    try{
                        // A lookup exception is only printed, and the tag is then treated as
                        // naming no template.
                        nestTpl = TagParseHelper.findNestedTemplate(nestTplName, root);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                    if(nestTpl != null) {
                        // A nest record is written for each nested template found, whether or not
                        // it is already parsed; only unparsed ones are parsed recursively below.
                        m_templateNestMgr.addNestRecord(refId, nestTpl.getId());
                        if(!nestTpl.isParsed()) {
                            // 上下文中记录嵌套模板名列表的参数类型
                            int type = 8;
                            // The list lives in ContextParameters, so every recursion level shares
                            // it. A nested name is added before recursing, and meeting a name
                            // already in the list throws 234. For example, if A nests B and B
                            // nests A and neither is parsed, the walk adds B, then A, then meets B
                            // again and throws.
                            nestList = (List)ContextParameters.get(type, true);
                            if(nestList == null) {
                                nestList = new ArrayList(4);
                                ContextParameters.set(type, nestList);
                            }else if(nestList.contains(nestTplName)){
                                throw new WCMException(234, I18NMessage.get(TemplateParseMgr.class, "TemplateParseMgr.label1", "嵌套模板存在嵌套环路")+nestList+":"+nestTplName); //$NON-NLS-1$
                            }
                            nestList.add(nestTplName);
                            //recurse parse
                            this.parse(nestTpl);
                        }
                    }
                    
                    //end of nest templte tag
                    continue;
                }
                
                //handle other tags 其它标签
                ITagParser parser = TagParserFactory.createParserByName(name);
                // A tag with no parser aborts the whole analysis with code 10; the WCMException
                // catch below passes it on unchanged.
                if (parser == null) {
                    throw new WCMException(10, "Unsupported tag <" + name + ">");
                }
                try {
                    parser.setTagItem(tag);
                    // analyzeQuotes may return null or an array with null slots; both are skipped,
                    // and each real quote is stamped with this template's id and type before it is
                    // saved.
                    TemplateQuote quote[] = parser.analyzeQuotes(root);
                    if(quote != null) {
                        for(int j=0; j<quote.length; ++j) {
                            TemplateQuote refer = quote[j];
                            if(refer != null) {
                                refer.setTemplate(refId, refType);
                                m_templateQuoteMgr.save(refer);
                            }
                        }
                    }
                }catch(Exception e) {
                    // Any failure here, including one from saving a quote, is rewrapped as code
                    // 234 naming the tag.
                    throw new WCMException(234, "Failed to analyze the quoting relations in tag: " + tag.toString(), e);
                }
            }//for
        }catch (WCMException e) {
            // WCMExceptions keep their own codes (10, 234); any other exception becomes 233.
            throw e;
        }catch (Exception e) {
            throw new WCMException(233, "Failed to analyze the semantic rules for " + template.getInfo(), e);
        }finally {
            // This runs after every build, including recursive ones, and empties the shared
            // nest-name list.
            nestList = (List) ContextParameters.get(8);
            if(nestList != null) {
                nestList.clear();
                nestList = null;
            }
        }
    }
    
    private void updateTemplateParsedFlag(Template template) throws WCMException {
        try {
            // Sets the flag in the database, then mirrors it on the in-memory object so that later
            // isParsed checks on this instance see the change without a reload.
            String stmt = "UPDATE WCMTEMPLATE SET IsParsed=1 WHERE TEMPID="+template.getId();
            DBManager.getDBManager().sqlExecuteUpdate(stmt);
            template.refreshProperty("ISPARSED", true);
        }catch (Exception e) {
            throw new WCMException(1100, "Failed to update the template parsed flag!", e);
        }
    }
    
    /*copy模板素材*/
    public void uploadAppendixes(Template template, boolean uploadAll) throws WCMException {
        // A null template is ignored. Unless uploadAll is set, nothing happens when the
        // appendix-modified flag is off. With uploadAll the condition array is null; otherwise the
        // fixed condition values filter which appendixes are fetched.
        if(template == null) return;
        if(!uploadAll && !template.isApdModified()) return;
        int []conditions = uploadAll?null : new int[] {0, 2};
        TempAppendixes apds = null;
        TempAppendix apd = null;
        IPublishFolder root = null;
        String srcAppendCatalog = null;
        String tgtAppendCatalog = null;
        String pubAppendCatalog = null;
        String transferFile = null;
        String destFile = null;
        StringBuffer missingBuffer = new StringBuffer();
        FileDistributeShip ship = null;
        PublishPathCompass compass = null;
        try {
            User login = ContextHelper.getLoginUser();
            apds = template.getAppendixes(login, conditions);
            for(int i=0; i < apds.size(); ++i) {
                apd = (TempAppendix)apds.getAt(i);
                if(apd == null) continue;
                // Root, source catalog and target paths are resolved on the first non-null
                // appendix, so a template without appendixes never looks up its root or creates
                // directories.
                if(root == null) {
                    root = template.getRoot();
                    srcAppendCatalog = FilesMan.getFilesMan().getTemplateAppendixPath(root.getType(), root.getId(), 0, true);
                    compass = new PublishPathCompass();
                    // Two local targets, from getLocalPath(root, false) and getLocalPath(root,
                    // true), each with "images/" appended; both are created if missing before any
                    // copy.
                    tgtAppendCatalog = compass.getLocalPath(root, false) + "images/";
                    pubAppendCatalog = compass.getLocalPath(root, true) + "images/";
                    //ensure images directories exist
                    PublishSyncGlobalTuner.insureLocalPathExists(tgtAppendCatalog);
                    PublishSyncGlobalTuner.insureLocalPathExists(pubAppendCatalog);
                }
                // Only the file-name part of the stored appendix path is kept; the source file is
                // that name under the template appendix catalog.
                transferFile = CMyFile.extractFileName(apd.getFile());
                destFile = srcAppendCatalog + transferFile;
                if(this.logger.isDebugEnabled()) {
                	logger.debug("to copy template appendix file ["+destFile+"] to [" + tgtAppendCatalog + "] and [" + pubAppendCatalog+"]");
                }
                // An existing file is copied to both local directories and then distributed
                // through one batch-mode ship, created on first use. A missing file is logged and
                // collected, and the loop goes on.
                if (CMyFile.fileExists(destFile)) {
                    CMyFile.copyFile(destFile, tgtAppendCatalog + transferFile);
                    CMyFile.copyFile(destFile, pubAppendCatalog + transferFile);

                    if (ship == null) {
                        ship = new FileDistributeShip(compass);
                        ship.setBatchMode(true);
                    }
                    ship.distributeFile(destFile, root, "images/");
                } else {
                    String errMsg = "Appendix file of " + template.getInfo() + " missing: " + destFile;
                    logger.error(errMsg);
                    missingBuffer.append("\n").append(errMsg);
                }
                
                // 标记已发布
                if (apd.getFlag() != 3) {
                    // The appendix gets flag 3 even when its file was missing. If the update
                    // throws, cancelUpdate is called before rethrowing, which ends the loop and
                    // surfaces as code 220.
                    apd.canEdit(login);
                    try {
                        apd.setFlag(3); 
                        apd.update(login);
                    } catch (Exception ex) {
                        apd.cancelUpdate(login);
                        throw ex;
                    }
                }
            }//for
            // The modified flag is cleared only after every appendix is processed; an earlier
            // exception leaves it set, so a later parse tries the upload again.
            if(template.isApdModified()) {
                if(this.logger.isDebugEnabled()) {
                	logger.debug("to update template ApdModified = false ...");
                }
                template.canEdit(login);
                try{
                    template.setApdModified(false);
                    template.update(login);
                }catch(Exception e) {
                    template.cancelUpdate(login);
                    throw e;
                }
            }
            // All missing files go into one notification per call, and only if the notification
            // server wants the event; the messages are joined with newlines.
            if (missingBuffer.length() > 0) {
                NotificationServer notiServer = NotificationServer.getInstance();
                String eventName = "Publish.WhenTemplateAppendixNotFound";
                if (notiServer.needNotifyForEvent(eventName)) {
                    if(this.logger.isDebugEnabled())
                    	logger.debug("to send notification on event " + eventName);
                    Notifier notifier = new Notifier();
                    notifier.setParameter("TemplateInfo", template.getInfo());
                    notifier.setParameter("Message", missingBuffer.toString());
                    notifier.executeOnEvent(eventName);
                }
            }
        } catch (Exception ex) {
            // Any failure, including a WCMException from inside the loop, is rewrapped as code
            // 220.
            throw new WCMException(220,
                    "Failed to upload the appendixes of " + template.getInfo(), ex);
        } finally {
            // Runs on success and failure alike; the collections, compass and ship are cleared.
            destFile = null;
            transferFile = null;

            missingBuffer.setLength(0);

            if (apds != null) { apds.clear(); apds = null; }
            if (compass != null) { compass.clear(); compass = null; }
            if (ship != null) { ship.clear(); ship = null; }
        }
    }
    
    /**
     * Builds a new parameter list from the variable parameters of every tag, stamping each with
     * this template's id and name. Names found in the document are removed from the old name map.
     * Any names left over are parameters that no longer exist, and their stored arguments are
     * deleted. For example, old {a, b} and document {a, c} leave {b}, so arguments named b are
     * removed.
     */
    private void uploadParameters(Template template, TagDocument doc) throws WCMException {
        TemplateParameterList params = new TemplateParameterList();
        TemplateParameterList old = template.getTemplateParameters();
        //取得模板所有参数的名字列表
        HashMap oldNames = (old != null) ? old.getNameMaps() : null;
        TagItem item;
        Iterator iter = doc.findItems(null);
        while(iter.hasNext()) {
            item = (TagItem) iter.next();
            // The walk stops at the first null item instead of skipping it.
            if (item == null) {
                break;
            }
            HashMap vParas = item.getVariableParameters();
            if(vParas == null) {
                continue;
            }
            TemplateParameter para;
            Iterator paraIter = vParas.values().iterator();
            if(paraIter == null) {
                continue;
            }
            while(paraIter.hasNext()) {
                para = (TemplateParameter)paraIter.next();
                para.setTemplateId(template.getId());
                para.setTemplateName(template.getName());
                params.addParameter(para);
                //将其移出列表
                if(oldNames != null) {
                    oldNames.remove(para.getParameterName());
                }
            }
        }

        //reset for template's field value
        template.setTemplateParameters(params);
        // The argument table is touched only when at least one old parameter name was not seen in
        // the document.
        if(oldNames != null && oldNames.size() > 0) {
            //删除已经失效的模板调用的参数（该模板参数在改模板中已经不存在了）
            WCMFilter filter = new WCMFilter("","TEMPLATEID=" + template.getId(), "");
            TemplateArguments args = TemplateArguments.createNewInstance(User.getSystem());
            args.open(filter);
            TemplateArgument arg = null;
            // Walks backwards and deletes each argument whose name is among the vanished
            // parameters; args.clear runs after the loop.
            for(int i=args.size()-1 ;i>=0;i--) {
                arg = (TemplateArgument)args.getAt(i);
                if(arg == null) continue;
                if(oldNames.get(arg.getArgumentName()) != null) {
                    arg.delete();
                }
            }
            args.clear();
        }
    }

	/**
	 * 检查模板是否有语法语义错误
	 * 
	 * @param template
	 * @return Report: Report结果类型为5 代表发生错误
	 */
	public Report checkTemplate(Template template) {
		// Defaults to edit mode, so a saved template's id is added to the location text.
		return checkTemplate(template, true);
	}
    /**
     * 检查模板是否有语法语义错误
     * 
     * @param template
     *            待检查的模板
     * @param bEditMode
     *            是否处于编辑中
     * @return Report: Report结果类型为5 代表发生错误
     */
    public Report checkTemplate(Template template,boolean bEditMode) {
		// Three values feed every report title: the name plus the tempId attribute, the location
		// text, and the folder info. The stages run lexical, then grammar, then semantic; the
		// first failure sets type 5 and its own title and returns.
		StringBuffer sBuffer = new StringBuffer(1024);
		if(template.getId() > 0) {
			sBuffer.append(template.getInfo());
		}
		String sCheckContent = template.getName() +
				CMyString.showNull(template.getAttributeValue("tempId"));
		String sTemplateLocation = "";
		String sFolderInfo = "";
		try {
			// A folder lookup failure does not stop the check; a failure note is appended to the
			// location text.
			IPublishFolder loc = template.getFolder();
			if(loc == null) {
				sTemplateLocation = I18NMessage.get(TemplateParseMgr.class,
	                "TemplateParseMgr.label3", "不存在"); //$NON-NLS-1$
			} else {
				String sTYPE = WCMTypes.getLowerObjName(loc.getSubstance()
								.getWCMType());
				sTemplateLocation = I18NMessage.get(TemplateParseMgr.class,
						"TemplateParseMgr.label2", " 存放位置:")+sTYPE; //$NON-NLS-1$
				sFolderInfo = loc.getInfo();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			sTemplateLocation += I18NMessage.get(TemplateParseMgr.class,
					"TemplateParseMgr.label4", " 存放位置获取失败!"); //$NON-NLS-1$
		}
		// 如果编辑中拼上模板id
		if(template.getId() > 0 && bEditMode){
			// For example, a saved template with id 42 in edit mode gets "~Edit-42~" on its
			// location text.
			sTemplateLocation += "~Edit-"+template.getId()+"~";
		}
        Report report = new Report(""); //$NON-NLS-1$
        report.setRelateObject(template);
		
		// On a read failure checkLexical has already set type 5 and put the exception message in
		// the report detail.
		TagDocument tdoc = this.checkLexical(template, report);		
		if (tdoc == null) {
			report.setType(5);
			String sError = I18NMessage.get(TemplateParseMgr.class,
					"TemplateParseMgr.label5",
					" {0}{1}, 当前编辑的模板存在文法错误！");
			report.setRportTitle(CMyString.format(sError, new Object[] {
							sCheckContent, sTemplateLocation, sFolderInfo}));
			return report;
		}		
		
		
		if (!this.checkGrammar(tdoc, report)) {
			report.setType(5);
			String sError = I18NMessage.get(TemplateParseMgr.class,
					"TemplateParseMgr.label6",
					"{0}{1}, 当前编辑的模板存在语法错误！");
			report.setRportTitle(CMyString.format(sError, new Object[] {
							sCheckContent, sTemplateLocation, sFolderInfo}));
			return report;
		}
		
		if (!this.checkSemantic(template, tdoc, report)) {			
			report.setType(5);
			String sError = I18NMessage.get(TemplateParseMgr.class,
					"TemplateParseMgr.label7",
					" {0}{1}, 当前编辑的模板存在语义错误！");
			report.setRportTitle(CMyString.format(sError, new Object[] {
							sCheckContent, sTemplateLocation, sFolderInfo }));
			return report;
		}
		// On success the report keeps the type it was constructed with; only the title is set.
		String sError = I18NMessage.get(TemplateParseMgr.class,
				"TemplateParseMgr.label8",
				" {0}{1}, 当前编辑的模板语法正确！");
		report.setRportTitle(CMyString.format(sError, new Object[] {
						sCheckContent, sTemplateLocation, sFolderInfo }));
		return report;
	}

	/**
	 * 词法检查 通过解析Reader中的内容进行词法检查
	 * 
	 * @param template
	 * @return 如果有语法错误返回null，否则返回解析之后的TagDocument
	 */
	public TagDocument checkLexical(Template template, Report report) {
		try {
			// Uses the same reader as parse, but the result is not cached; any Throwable, Errors
			// included, turns into a null return.
			return TagDocumentReader.read(template.getPubText());
		} catch (Throwable e) {
			report.setType(5);
			report.setRportDetail(e.getMessage());
		}
		return null;
	}
	
	/**
	 * 文法检查 , 已经把需要检查的模板内容解析成TagDocument
	 * 
	 * @param tdoc
	 * @return boolean
	 */
	public boolean checkGrammar(TagDocument tdoc, Report report) {
		// Errors from all items are collected rather than stopping at the first bad tag; the whole
		// text becomes the report detail.
		StringBuffer error = new StringBuffer();
		TagItem item;
		Iterator iter = tdoc.findItems(null);
		while (iter.hasNext()) {
			// Stops at the first null item, like the other walks over findItems.
			item = (TagItem) iter.next();
			if (item == null) {
				break;
			}
			// 检查标签使用是否正确
			checkTagItem(item, error);
		}
		if (error.length() > 0) {
			report.setRportDetail(error.toString());
			return false;
		}
		return true;
	}
	
	/**
	 * 文法检查 检查TagItem的属性是否都符合要求
	 * 
	 * @param item
	 * @param error
	 */
	private void checkTagItem(TagItem item, StringBuffer error) {
		ITagParser parser = null;
		// TRS_RECORD tags skip every grammar check.
		if("TRS_RECORD".equals(item.getName())) {
			// TRS_RECORD置标不做检查
			return;
		}
		try {
			// A factory exception is treated the same as a null parser, so the tag is reported as
			// unrecognized.
			parser = TagParserFactory.createParserByName(item.getName());
		} catch (Exception e) {
			// 产生错误表示没创建出实例来,parser的值为null
		}
		if (parser == null) {
			error.append(I18NMessage.get(TemplateParseMgr.class,
					"TemplateParseMgr.label9", "置标")); //$NON-NLS-1$
			error.append(item.getDescWithPos());
			error.append(I18NMessage.get(TemplateParseMgr.class,
					"TemplateParseMgr.label10", "不可识别的")); //$NON-NLS-1$
			error.append("\n"); //$NON-NLS-1$
			return;
		}
		TagBeanInfo info = null;
		try {
			// If the bean info cannot be obtained, the failure is logged and this tag is skipped
			// with no error text added.
			info = parser.getBeanInfo();
		} catch (Throwable e) {
			logger.error(item.getDescWithPos() + parser.getClass().toString(), e);//$NON-NLS-1$
		}
		if (info == null) {
			// 当info为null时需要提升排错信息
			return;
		}
		// 检查所有的属性是否正确
		HashMap attrs = item.getAttributes();
		// Each attribute is looked up in the bean info by its name as written; unknown attributes
		// are reported as invalid.
		if (attrs != null) {
			Iterator iterator = attrs.keySet().iterator();
			if (iterator != null) {
				String attrName;
				String attrValue;
				TagBeanAttrInfo attrInfo;
				String[] tempStrs;
				while (iterator.hasNext()) {
					attrName = (String) iterator.next();
					//仅作语法检查时，跳过与日期有关的属性
					if(DATEREL_ATTRS.contains(attrName.toUpperCase())) continue;
					attrValue = item.getAttribute(attrName);
					attrInfo = info.getAttrInfo(attrName);
					if (attrInfo == null) {
						error.append(I18NMessage.get(TemplateParseMgr.class,
										"TemplateParseMgr.label9", "置标")); //$NON-NLS-1$
						error.append(item.getDescWithPos());
						error.append(I18NMessage
								.get(TemplateParseMgr.class,
										"TemplateParseMgr.label11",
										"的属性[")); //$NON-NLS-1$
						error.append(attrName).append("="); //$NON-NLS-1$
						error.append(attrValue);
						error.append(I18NMessage
								.get(TemplateParseMgr.class,
										"TemplateParseMgr.label12",
										"]无效\n")); //$NON-NLS-1$

					} else {
						// Values are split on commas and each piece is checked; for example, "A,B"
						// is checked as "A" and then "B".
						tempStrs = CMyString.split(attrValue, ","); //$NON-NLS-1$
						for (int i = 0; i < tempStrs.length; i++) {
							checkTagAttr(item, attrInfo, tempStrs[i], error);
						}
					}
				}// while
			}// if
		}// if
		// 检查是否有必选属性没有出现
		TagBeanAttrInfo[] requireAttrs = info.getRequiredAttr();
		// Required attributes whose value is missing or empty are reported; because the loop runs
		// backwards, the messages come out in reverse order of the required list.
		if (requireAttrs != null && requireAttrs.length > 0) {
			for (int i = requireAttrs.length - 1; i >= 0; i--) {
				TagBeanAttrInfo attrInfo = requireAttrs[i];
				String attrValue = item.getAttribute(attrInfo.getName());
				if (attrValue == null || attrValue.length() == 0) {
					error.append(I18NMessage.get(TemplateParseMgr.class,
									"TemplateParseMgr.label9", "置标")); //$NON-NLS-1$
					error.append(item.getDescWithPos());
					error.append(I18NMessage.get(TemplateParseMgr.class,
									"TemplateParseMgr.label11", "的属性[")); //$NON-NLS-1$
					error.append(attrInfo.getDesc());
					error.append(I18NMessage.get(TemplateParseMgr.class,
									"TemplateParseMgr.label13", "]是必须的\n")); //$NON-NLS-1$
				}
			}
		}
		// 作为参数使用时特别检测属性值
		if (info.getType() == TagBeanInfo.BodyType.ARGUMENT && item.getText() == null) {
			// A tag whose bean type is ARGUMENT must have body text.
			error.append(I18NMessage.get(TemplateParseMgr.class,
					"TemplateParseMgr.label9", "置标")); //$NON-NLS-1$
			error.append(item.getDescWithPos());
			error.append(I18NMessage.get(TemplateParseMgr.class,
							"TemplateParseMgr.label14", "的参数是必须的\n")); //$NON-NLS-1$
		}
	}
	
	private void checkTagAttr(TagItem item, TagBeanAttrInfo attrsInfo, String value,
			StringBuffer error) {
		// A variable-parameter value is checked only for whether the attribute allows variables;
		// it then returns without the enum check.
		TagBeanAttrInfo.Type type = attrsInfo.getType();
		// 检查是否是允许的变量类型
		if (TagItem.isVariableParameter(value)) {
			if (!attrsInfo.getVariable()) {
				error.append(I18NMessage.get(TemplateParseMgr.class,
								"TemplateParseMgr.label9", "置标")); //$NON-NLS-1$
				error.append(item.getDescWithPos());
				error.append(I18NMessage.get(TemplateParseMgr.class,
								"TemplateParseMgr.label11", "的属性[")); //$NON-NLS-1$
				error.append(attrsInfo.getName());
				error.append(I18NMessage.get(TemplateParseMgr.class,
								"TemplateParseMgr.label15", "]的值不允许为变量:")); //$NON-NLS-1$
				error.append(value).append("\n"); //$NON-NLS-1$
			}
			return;
		}
		if(TagBeanAttrInfo.Type.INTEGER == type) {
			// 整型属性值暂不做检查
		}

		// 检查属性值是否在枚举列表中
		String[] enumVaule = attrsInfo.getEnumValue();
		// Enum matching ignores case; for an enum list {"TRUE", "FALSE"}, the value "true" passes.
		if (enumVaule != null && enumVaule.length > 0) {
			boolean found = false;
			String tempValue;
			for (int i = enumVaule.length - 1; i >= 0; i--) {
				tempValue = enumVaule[i];
				if (tempValue.equalsIgnoreCase(value)) {
					found = true;
				}
			}
			if (!found) {
				error.append(I18NMessage.get(TemplateParseMgr.class,
								"TemplateParseMgr.label9", "置标")); //$NON-NLS-1$
				error.append(item.getDescWithPos());
				error.append(I18NMessage
						.get(TemplateParseMgr.class,
								"TemplateParseMgr.label11",
								"的属性[")); //$NON-NLS-1$
				error.append(attrsInfo.getName());
				error.append(I18NMessage
						.get(TemplateParseMgr.class,
								"TemplateParseMgr.label16",
								"]的值<")); //$NON-NLS-1$
				error.append(value);
				error.append(I18NMessage.get(TemplateParseMgr.class,
								"TemplateParseMgr.label17", ">必须在列表")); //$NON-NLS-1$
				error.append(attrsInfo.getEnumValueString());
				error.append(I18NMessage.get(TemplateParseMgr.class,
								"TemplateParseMgr.label18", "中\n")); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * 对语义进行检查
	 * 
	 * @param tdoc
	 * @return
	 */
	private boolean checkSemantic(Template tplt, TagDocument tdoc, Report report) {
		// A missing root, or a failure to get it, is recorded as an error and skips the per-tag
		// checks. Otherwise each tag's bean info runs its own semantic check against the root and
		// writes into the shared buffer.
		StringBuffer error = new StringBuffer();
		IPublishFolder root = null;
		try {
			root = tplt.getRoot();
			if (root == null) {
				error.append(I18NMessage.get(TemplateParseMgr.class,
						"TemplateParseMgr.label19", "获取模板[")).append(tplt).append(I18NMessage.get(TemplateParseMgr.class, "TemplateParseMgr.label20", "]的根目录失败\n"));
			}
		} catch (Exception e) {
			error.append(I18NMessage.get(TemplateParseMgr.class,
					"TemplateParseMgr.label19", "获取模板["
					)).append(tplt).append(I18NMessage.get(TemplateParseMgr.class, "TemplateParseMgr.label21", "]的根目录出错:"))
					.append(e.getMessage()).append("\n");
		}

		if (root != null) {
			TagItem item;
			Iterator iter = tdoc.findItems(null);
			while(iter.hasNext()) {
				item = (TagItem) iter.next();
				if (item == null) {
					break;
				}
				// Unlike checkGrammar, tags with no parser or bean info are skipped here without
				// any message.
				TagBeanInfo beanInfo = getTagBeanInfo(item);
				if (beanInfo == null) {
					continue;
				}
				//将语义检查的内容分拆到语义检查器中
				beanInfo.checkSemantic(root, item, error,tplt.getName());
			}
		}
		if (error.length() > 0) {
			report.setRportDetail(error.toString());
			return false;
		}
		return true;
	}

	/**
	 * 获取置标解释类
	 * 
	 * @param item
	 * @return
	 */
	private TagBeanInfo getTagBeanInfo(TagItem item) {
		// Returns null for TRS_RECORD, for tags the factory cannot handle, and when getBeanInfo
		// throws (that case is logged).
		ITagParser parser = null;
		TagBeanInfo info = null;
		if("TRS_RECORD".equals(item.getName())) {
			// TRS_RECORD置标不做语义检查
			return null;
		}
		try {
			parser = TagParserFactory.createParserByName(item.getName());
		} catch (Exception e) {
			// 产生错误表示没创建出实例来,parser的值为null
		}
		if (parser == null) {
			return null;
		}
		try {
			info = parser.getBeanInfo();
		} catch (Throwable e) {
			logger.error(item.getDescWithPos() + parser.getClass().toString(), e);
			return null;
		}
		return info;
	}
	
	/**
	 * 判断某类型的obj是被本类监听的
	 */
	private boolean isListening(BaseObj obj) {
		// Only Template objects are handled; null and other object types are ignored.
		return (obj != null && obj.getWCMType() == Template.OBJ_TYPE);
	}

	/**
	 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd#notifyOnAddObj(BaseObj)
	 * @exception WCMException
	 */
	public void notifyOnAddObj(BaseObj obj) throws WCMException {
		if (isListening(obj)) {
			// Caches the document and parameters without writing nest or quote records.
			this.parseForCluster((Template) obj);
		}
	}

	/**
	 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel#notifyOnDelObj(BaseObj,
	 *      int)
	 * @exception WCMException
	 */
	public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException {
		if(isListening(obj)) {
			// Only the cached document is dropped; unlike notifyTemplateDeleted, no stored
			// relations are cleared.
			this.removeCache((Template)obj);
		}
	}
	
	/**
	 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify#notifyOnModifyObj(BaseObj,
	 *      int)
	 * @exception WCMException
	 */
	public void notifyOnModifyObj(BaseObj obj, int nEventType) throws WCMException {
		if (isListening(obj)) {
			// The cache entry is removed first; otherwise parseForCluster would find the old
			// document and return without reading the new text.
			this.removeCache((Template) obj);
			// The pending new property values are laid over the current ones so that parsing sees
			// the modified text. The original values are restored afterwards, also when parsing
			// throws.
			Hashtable values = obj.getProperties();
			Hashtable bakups = new Hashtable(values.size());
			bakups.putAll(values);
			try {
				values.putAll(obj.getNewProperties());
				this.parseForCluster((Template) obj);
			} finally {
				// The table is cleared before the backup is restored, so keys that exist only in
				// the new properties do not remain afterwards.
				values.clear();
				values.putAll(bakups);
				bakups.clear();
			}
		}
	}
	
	/**
	 * 解析模板的变量参数并放入缓存
	 * 
	 * @param template
	 * @throws WCMException
	 */
	private void parseForCluster(Template template) throws WCMException {
		// Uses the same locked, double-checked lookup as parse, but only reads the text, collects
		// parameters and caches; no relations, parsed flag, appendixes or argument cleanup are
		// touched.
		try {
            Integer id = new Integer(template.getId());
            TagDocument doc = (TagDocument)m_cache.get(id);
            if (doc != null) {
                // 如果缓存中存在，直接返回
                return ;
            }

            // Locks on the Template instance, the same object parse locks on, so the two paths do
            // not read the same instance's text at once.
            synchronized (template) {
                // 如果缓存不存在，对模板进行解析
                doc = (TagDocument) m_cache.get(id);
                if (doc != null) {
                    // 加锁成功, 再次判断是否已经被其他线程解析
                    return;
                }

                String pubText = template.getPubText();
                try {
                	doc = TagDocumentReader.read(pubText);
                } catch (Exception e) {
                	logger.error("Failed to read DOM of the template ["+template.getId()+"]", e);
                    throw new WCMException(220, "Failed to read DOM of the template ["+template.getId()+"]("+template.getName()+")", e);
                }

            	//收集模板中的变量参数
                TemplateParameterList params = new TemplateParameterList();
                TagItem item;
                // Same collection as uploadParameters, but without tracking old names or deleting
                // stale arguments.
                Iterator iter = doc.findItems(null);
                while(iter.hasNext()) {
                    item = (TagItem) iter.next();
                    if (item == null) {
                        break;
                    }
                    HashMap vParas = item.getVariableParameters();
                    if(vParas == null) {
                        continue;
                    }
                    TemplateParameter para;
                    Iterator paraIter = vParas.values().iterator();
                    if(paraIter == null) {
                        continue;
                    }
                    while(paraIter.hasNext()) {
                        para = (TemplateParameter)paraIter.next();
                        para.setTemplateId(template.getId());
                        para.setTemplateName(template.getName());
                        params.addParameter(para);
                    }
                }

                //reset for template's field value
                template.setTemplateParameters(params);

                // The document is cached only after the parameters are set on the template.
                m_cache.put(id, doc);
            }
        } catch (Exception e) {
            // WCMExceptions, including the code 220 read failure, pass through unchanged; anything
            // else is wrapped as code 1100.
            WCMException outerEx = null;
            if(e instanceof WCMException) {
                outerEx = (WCMException)e;
            }else {
                outerEx = new WCMException(1100, "解释模板失败",e);
            }
            throw outerEx;
        }
	}
}
