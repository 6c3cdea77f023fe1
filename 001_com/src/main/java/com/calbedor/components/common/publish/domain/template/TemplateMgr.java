/*
 * Manages templates and their appendix files. It validates and saves templates, and rewrites the
 * resource links in template text so that each referenced file becomes an appendix stored under
 * the root's appendix directory. It also keeps the template-to-appendix relation rows matched to
 * the links that remain. Saving runs validate, then prepareSave, which calls processContent and
 * getNewContent; these walk the configured tag/attribute pairs, send each link through
 * processAppendix and its copy helpers (which apply the same-name mode), collect the used appendix
 * ids in a map and finally prune every relation not in that map. Other public methods query
 * templates by folder, redistribute appendixes, rename nested template references, filter text for
 * preview and clone visual templates with their widget instances into channels. A parse manager
 * from DreamFactory is held per instance, and a Reports field is shared between
 * copyVisualTempToChnls and the widget copy it calls.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.cms.content.ImgRec;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagDocumentReader;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.TempApdRel;
import com.calbedor.components.common.publish.persistent.template.TempAppendix;
import com.calbedor.components.common.publish.persistent.template.TempAppendixes;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.common.publish.widget.IWidgetInstParameterMgr;
import com.calbedor.components.common.publish.widget.WidgetInstance;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.cache.ICacheMgr;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.Reports;
import com.calbedor.infra.util.database.CDBText;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class TemplateMgr {

	/**
	 * Marker attribute: an element carrying it, with any value, is left untouched by the
	 * link-rewriting passes in getNewContent and processTemplateAppendixes.
	 */
	private final static String ATTRIBUTE_IGNOREAPD = "IGNOREAPD";
	/**
	 * Quote character used whenever this class writes the appendix markers and the rewritten link
	 * back into an element.
	 */
	private final static char CHAR_QUOTE = '"';
	
	/**
	 * RELATED, OLDID and OLDSRC are written onto a rewritten element. OLDID holds the appendix
	 * record id, OLDSRC holds the appendix file name and RELATED is set to 1.
	 * isExistsTemplateApdRelation later reads them to recognise links already bound to this
	 * template.
	 */
	private final static String ATTRIBUTE_RELATED = "RELATED";
	private final static String ATTRIBUTE_OLDID = "OLDID";
	private final static String ATTRIBUTE_OLDSRC = "OLDSRC";
	private static Logger s_logger = Logger.getLogger(TemplateMgr.class);
	/**
	 * Obtained once in the constructor. It is used for the parse notifications after save, to
	 * parse templates when renaming nested references and to upload appendixes when
	 * redistributing.
	 */
	private TemplateParseMgr m_parseMgr = null; 
	/**
	 * Report of the current copyVisualTempToChnls run. It is replaced at the start of each run,
	 * and copyWidgetInstances adds warnings to it, so that method needs the field to be set first.
	 */
	private Reports m_oReports;
	
	public TemplateMgr(){
		this.m_parseMgr = (com.calbedor.components.common.publish.domain.template.TemplateParseMgr) DreamFactory.createObjectById("TemplateParseMgr");
	}
	
	/***
	 * 保存模板<br>
	 * @param _currTemplate:要保存的目标模板对象
	 * @param _sTempApdPath:预览模板所需附件素材路径
	 * @throws WCMException
	 */
	public Template save(Template _currTemplate, String _sTempApdPath, boolean _bDowithAppendix, int _nPicMode) throws WCMException {
		// Delegates with an empty upload map, so appendix sources come only from the links
		// themselves or the W0 file store; parsing after save is requested.
		return (Template)save(_currTemplate, new HashMap(), _bDowithAppendix, _nPicMode, true);
	}
	
		/***
		 * 保存模板<br>
		 * @param _currTemplate:要保存的目标模板对象
		 * @param _tempapds:预览模板所需附件素材列表
		 * @param _bDowithAppendix:是否处理模板附件
		 * @param _nPicMode:处理同名图片的模式
		 * @param _zParseIfNecessary: 是否根据情况尝试解析模板 
		 * @throws WCMException
		 * @throws BizError
		 */
	public Template save(Template _currTemplate,HashMap _tempapds, boolean _bDowithAppendix, int _nPicMode, boolean _zParseIfNecessary) throws WCMException {
		// Null is rejected before validate, which applies the full set of save rules.
		if(_currTemplate==null){
			throw new WCMException(10,I18NMessage.get(TemplateMgr.class, "TemplateMgr.label1", "当前模板为空,无法进行保存!"));
		}
		//1、校验要保存的模板
		this.validate(_currTemplate);
		
		//2、保存模板
		try {
			// Both flags are read before prepareSave and the save call, so they describe the
			// template as passed in. The content flag is false for a new template, which is
			// announced as added instead. prepareSave may rewrite TEMPTEXT and guesses a type for
			// new templates, so it has to run before the properties are persisted.
			boolean bAddMode = _currTemplate.isAddMode();
			boolean bContentModifiied = !bAddMode && _currTemplate.isChangeProperty("TEMPTEXT");
			//调用保存模板前的准备工作
			prepareSave(_currTemplate,_tempapds, _bDowithAppendix, _nPicMode);

			//如果模板内容发生变化，则认为模板不是已解析的
			if(bContentModifiied){
				// Clearing the parsed flag before the save call stores it together with the new
				// text, so the record does not keep a parsed state from the previous text.
				_currTemplate.setParsed(false);
			}
			
			//保存该模板
			_currTemplate.save(ContextHelper.getLoginUser());
			
			//模板 保存成功后，根据此次保存的情况尝试解析模板
			if(_zParseIfNecessary){
				// At most one notification is sent: added for a new template, modified for changed
				// text. An edit that touches only other properties sends none.
				if(bAddMode){
					m_parseMgr.notifyTemplateAdded(_currTemplate);
				}else if(bContentModifiied){
					m_parseMgr.notifyTemplateModified(_currTemplate);
				}
			}
			return _currTemplate;
		} catch (com.calbedor.infra.common.BizError bizError) {
			throw bizError;
		} catch (Exception ex) {
			throw new WCMException(1100,I18NMessage.get(TemplateMgr.class, "TemplateMgr.label22", "保存模板失败."), ex);
		}
	}
	
	/**
	 * 删除模板
	 * @param _templateToDelete
	 * @return
	 * @throws WCMException
	 */
	public boolean delete(Template _templateToDelete) throws WCMException {
		// Null is rejected. The cleanup steps below run while the template row still exists; the
		// database delete comes last, and the result is true only when exactly one row was
		// removed.
		if(_templateToDelete==null){
			throw new WCMException(10,"Valid template required!");
		}

		//1、删除指定的模板所包含的附件对象
		_templateToDelete.clearAppendixes();
		
		//2、调用组件提供的 服务，清除指定模板对象的所有设置
		TemplateEmployMgr employMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
		employMgr.clearEmploysOfTemplate(_templateToDelete);
		
		//3、通知模板解析器从模板解析器缓存中移除指定模板对象
		TemplateParseMgr parseMgr = (TemplateParseMgr) DreamFactory.createObjectById("TemplateParseMgr");
		parseMgr.notifyTemplateDeleted(_templateToDelete);
		
		//4、通知模板对应的元素工厂（模板是属于内部元素）从元素工厂中清除自己，这里的元数据工厂通过Dream加载
		ICacheMgr cacheMgr = (ICacheMgr) DreamFactory.createObjectById("TemplateCacheMgr");
		cacheMgr.notifyOnDelObj(_templateToDelete, 3);
		
		//5、调用模板的delete方法，从数据库中删除模板
		return _templateToDelete.delete(ContextHelper.getLoginUser()) == 1;
	}
	
	/**
	 * 获取指定模板的预览内容
	 * @param _currTemplate
	 * @return
	 * @throws WCMException
	 */
	public String preview(Template _currTemplate) throws WCMException{
		// A null template is rejected. Otherwise the appendix directory of the template's root is
		// handed to the template's own image filter, which builds the text.
		if(_currTemplate==null){
			throw new WCMException(10,I18NMessage.get(TemplateMgr.class, "TemplateMgr.label2", "无效的模板对象,无法预览!"));
		}
		//获取模板预览物理路径对象
		String sAppendixPath = FilesMan.getFilesMan().getTemplateAppendixPath(_currTemplate.getRootType(),_currTemplate.getRootId(),1, true);
		//根据预览物理路径获取模板内容
		String sContent = _currTemplate.getTextWithImgFilter(sAppendixPath,true); 
		return sContent;
	}
	
	/**
	 * 根据模板所属站点以及模板所属根目录Id查询所有该站、该Root下的所有模板附件
	 * @param _nRootType：模板所属根目录类型  
	 * @param _nRootId   ：模板所属根目录ID
	 * @param _filter ：过滤条件，可以过滤模板名称等其他信息，可以为null，表示查询指定Site、指定Root下所有的附件
	 * @return oTempAppendixes  附件列表
	 * @throws WCMException
	 */
	public TempAppendixes getTempAppendixesInRoot(int _nRootType, int _nRootId, WCMFilter _filter) throws WCMException{
		try {
			// Root id and type are concatenated as integers into the condition, and the caller's
			// filter, when given, is merged into it.
			String sWhere = "ROOTID="+_nRootId +" AND ROOTTYPE="+_nRootType ;
			WCMFilter filter = new WCMFilter("",sWhere,"");
			if(_filter!=null)
				filter.mergeWith(_filter);
			TempAppendixes appendixes = new TempAppendixes(ContextHelper.getLoginUser());
			appendixes.open(filter);
			return appendixes;
		} catch (Exception ex) {
			throw new WCMException(1100, "Failed to query and fetch template appendixes in the folder root!", ex);
		}
	}
	
	/**
	 * 获取文件夹下受管理的全部模板
	 * <br>比如：/example/DocHtmlCon/example/index/t.html应该在<br>
	 * /example/  下 或者 /example/DocHtmlCon/example/index/  下
	 * @param _folder 输入母模板所在的文件夹
	 * @param _nTemplateType 模板类型常量， -1表示 返回所有类型的模板
	 * @param _filter 		      所要返回的模板需要满足的设置条件
	 * @param _bIncludingThoseInChildren  是否包括该文件夹下内容的模板
	 * @return Templates 返回满足条件的模板数组
	 * @exception WCMException
	 */
	public Templates getManagedTemplates(IPublishFolder _folder, int _nTemplateType, WCMFilter _filter, boolean _bIncludingThoseInChildren) throws WCMException{
		if(_folder==null){
			throw new WCMException(10,"Valid folder required!");
		}
		try {
			StringBuffer buff = new StringBuffer();
			// The folder's own type and id fill the first two placeholders in both branches, so
			// for a root folder they serve as ROOTTYPE and ROOTID.
			int nType = _folder.getType();
			int nId = _folder.getId();
			// A root folder with children included is answered by one query over every template
			// whose root is this folder. Any other case queries only templates stored directly in
			// this folder, and the children are recursed below.
			if(_folder.isRoot() && _bIncludingThoseInChildren){
				buff.append("ROOTTYPE= ?");
				buff.append(" AND ROOTID= ?");
			}else{
				buff.append("FOLDERTYPE= ?");
				buff.append(" AND FOLDERID= ?");
			}
			// -1 means any type: the TEMPTYPE clause and its value are both left out, which keeps
			// placeholders and values aligned.
			if(_nTemplateType!=-1){
				buff.append(" AND TEMPTYPE= ?");
			}
			WCMFilter filter = new WCMFilter("",buff.toString(),"");
			filter.addSearchValues(nType);
			filter.addSearchValues(nId);
			if(_nTemplateType!=-1){
				filter.addSearchValues(_nTemplateType);
			}
			buff.setLength(0);
			// The caller's filter is merged after the placeholder values are added, and the same
			// filter is passed unchanged to each child query.
			if(_filter!=null)
				filter.mergeWith(_filter);

			Templates templates = new Templates(ContextHelper.getLoginUser());
			templates.open(filter);
			// A non-root folder walks its children recursively, skipping deleted ones, and appends
			// each child's result before clearing it. Example: folder A with children B and C
			// returns A's templates, then B's subtree, then C's subtree.
			if (_bIncludingThoseInChildren && !_folder.isRoot()) {
				IPublishElements children = _folder.getChildren();
				if (children != null) {
					for (int i = 0; i < children.size(); i++) {
						IPublishFolder child = (IPublishFolder) children.get(i);
						if (!child.isDeleted()) {
							Templates childTemplates = getManagedTemplates(
									child, _nTemplateType, _filter, true);
							if (childTemplates != null && !childTemplates.isEmpty()) {
								templates.addWith(childTemplates);
								childTemplates.clear();
							}
						}
					}
				}
			}
			
			// The single root-wide query can return templates whose folder is missing or deleted,
			// so those are dropped. Walking from the end keeps the indices not yet visited valid
			// while removing.
			if(_folder.isRoot() && _bIncludingThoseInChildren){
				for(int i=templates.size()-1; i>=0 ; i--){
					Template template = (Template) templates.getAt(i);
					if(template==null){
						templates.removeAt(i, false);
					}else{
						IPublishFolder host = template.getFolder();
						if(host==null || host.isDeleted() ){
							templates.removeAt(i, false);
						}
					}
				}
			}
			return templates;
		} catch (Exception ex) {
			// Any failure, including a WCMException from a child query, is wrapped again with code
			// 1100.
			throw new WCMException(1100, "Failed to query and fetch the managed templates in folder!", ex);
		}
	}
	
	/**
	 * 获取文件夹下可选的模板(母模板)
	 * @param _folder 输入母模板所在的文件夹
	 * @param _nTemplateType 模板类型常量， -1表示 返回所有类型的模板
	 * @param _filter 		      所要返回的模板需要满足的设置条件
	 * @param _bIncludingThoseInParent  是否包括该文件夹的Parent中的模板
	 * @exception WCMException
	 */
	public Templates getOptionalTemplates(IPublishFolder _folder, int _nTemplateType, WCMFilter _filter, boolean _bIncludingThoseInParent) throws WCMException{
		if(_folder==null){
			throw new WCMException(10,"Valid folder required!");
		}
		try {
			// Starts with the templates placed directly in this folder, without children. If
			// asked, it then appends those of each ancestor from the parent upwards until
			// getParent returns null; a root folder adds no ancestors.
			Templates templates = getManagedTemplates(_folder, _nTemplateType, _filter, false);
			if (_bIncludingThoseInParent) {
				IPublishFolder parent = _folder.isRoot() ? null : _folder
						.getParent();
				while (parent != null) {
					Templates parentTemplates = getManagedTemplates(parent,
							_nTemplateType, _filter, false);
					if (parentTemplates != null && !parentTemplates.isEmpty()) {
						templates.addWith(parentTemplates);
						parentTemplates.clear();
					}
					parent = parent.getParent();
				}
			}
			return templates;
		} catch (Exception ex) {
			throw new WCMException(1100, "Failed to query and fetch the optional templates in folder!", ex);
		}
	}
	
	/**
	 * 触发重新分发附件的动作
	 * @param _folder - 要重新分发那个目录下的模板附件
	 * @param _zRecursive - 是否递归
	 * @return
	 */
	public Reports redistributeAppendixes(IPublishFolder _folder, boolean _zRecursive) throws WCMException{
		// -1 selects every template type. _zRecursive decides whether child folders are included,
		// or for a root, the whole root.
		int iType = -1; // 所有类型的模板
		Templates templates = getManagedTemplates(_folder, iType, null, _zRecursive);
		return redistributeAppendixes(templates);
	}

	/**
	 * 触发重新分发附件的动作
	 * @param _templates - 要重新分发的模板
	 * @return
	 */
	public Reports redistributeAppendixes(Templates _templates) {
		Reports reports = new Reports("");
		// Null or empty input returns a report with a title and one warning, and no work is done.
		if(_templates==null || _templates.size()<=0){
			reports.setTitle(I18NMessage.get(TemplateMgr.class, "TemplateMgr.label3", "不存在需要重新分发附件的模板。"));
			reports.addWarnedReport(I18NMessage.get(TemplateMgr.class, "TemplateMgr.label4", "不存在需要重新分发附件的模板"), null);
			return reports;
		}
		// Each template is uploaded separately, so a failure is logged and reported as failed
		// without stopping the rest. Null entries are skipped and counted in neither list.
		for (int i = 0; i < _templates.size(); i++) {
			Template template = (Template) _templates.getAt(i);
			if (template != null) {
				try {
					m_parseMgr.uploadAppendixes(template, true);
					reports.addSucessedReport(CMyString.format(I18NMessage.get(TemplateMgr.class, "TemplateMgr.label5", "重新分发模板[{0}]的附件成功"),
							new Object[] { template }));

				} catch (Exception e) {
					s_logger.error("redistribute appendixes failed for template:" + template, e);
					reports.addFailedReport(CMyString.format(
							I18NMessage.get(TemplateMgr.class, "TemplateMgr.label7", "重新分发模板[{0}]的附件失败"), 
							new Object[] { template }), e);
				}
			}
		}
		// The title is built after the loop from the final counts; for example, 8 templates with 1
		// failure report 7 succeeded and 1 failed.
		StringBuffer sb = new StringBuffer(256);
		sb.append(I18NMessage.get(TemplateMgr.class, "TemplateMgr.label8", "重新分发模板附加成功！\n"));
		sb.append(I18NMessage.get(TemplateMgr.class, "TemplateMgr.label9", "成功分发["));
		sb.append(reports.getSucessedReporter().size());
		sb.append(I18NMessage.get(TemplateMgr.class, "TemplateMgr.label10", "]个模板；有["));
		sb.append(reports.getFailedReporter().size());
		sb.append(I18NMessage.get(TemplateMgr.class, "TemplateMgr.label11", "]个模板失败。"));
		reports.setTitle(sb.toString());
		return reports;
	}
	
	/**
	 * 修正历史模板称呼（TAG属性TEMPNAME为旧名称）的正文
	 * @param templates: 要进行检测的模板
	 * @param sOldName: 旧名称
	 * @param sNewName: 新名称
	 * @throws WCMException
	 */
	public void updateNestedTemplateName(Templates templates, String sOldName, String sNewName) throws WCMException {
		//1. 参数校验
		if(templates==null || templates.size()<=0){
			return ;
		}
		// Both names are trimmed in place, so TEMPNAME is compared against the trimmed old name.
		// Blank names throw IllegalArgumentException, while a null or empty template list simply
		// returns.
		if(sOldName==null || (sOldName=sOldName.trim()).length()<=0){
			throw new IllegalArgumentException("Source template name is null.");
		}
		if(sNewName==null || (sNewName=sNewName.trim()).length()<=0){
			throw new IllegalArgumentException("Target template name is null.");
		}
		//2. 遍历每个模板，并修正共正文
		for (int i = 0; i < templates.size(); i++) {
			Template template = (Template) templates.getAt(i);
			if (template != null) {
				TagDocument tagDoc = null;
				try{
					// Parsing goes through the parse manager. A template that fails to parse is
					// logged at info level and left unchanged.
					tagDoc = this.m_parseMgr.parse(template);
				}catch (Exception e) {
					//解析失败的模板跳过不处理
					s_logger.info("Template["+template+"] has parse error:", e);
					continue;
				}
				boolean zChanged = false;
				// Every TRS_TEMPLATE tag whose TEMPNAME equals the old name exactly
				// (case-sensitive) gets the new name. A null item ends the scan for this template.
				Iterator itr = tagDoc.findItems("TRS_TEMPLATE");
				while(itr.hasNext()){
					TagItem tagItem = (TagItem) itr.next();
					if(tagItem==null){
						break;
					}else{
						if(sOldName.equals(tagItem.getAttribute("TEMPNAME"))){
							tagItem.setAttribute("TEMPNAME", sNewName);
							zChanged = true;
						}
					}
				}
				// The text is rebuilt from the tag document and saved only when at least one tag
				// changed, so untouched templates are not written.
				if(zChanged){
					template.setText(tagDoc.toString());
					template.save();
				}
			}
		}
	}
	
	/***
	 * 验证模板名称,正文,以及模板所属站点
	 * @param _currTemplate
	 * @throws WCMException
	 */
	private void validate(Template _currTemplate) throws WCMException {
		// Rules for saving: a non-null template, a name that is not blank after trimming,
		// non-empty text and a root id other than 0. The text check throws BizError; the others
		// throw WCMException.
		if (_currTemplate == null) {
			throw new WCMException(10,I18NMessage.get(TemplateMgr.class, "TemplateMgr.label12", "模板为空！"));
		}
		if (_currTemplate.getName() == null || _currTemplate.getName().trim().length() == 0) {
			throw new WCMException(10,I18NMessage.get(TemplateMgr.class, "TemplateMgr.label13", "模板名称为空！"));
		}

		if(CMyString.isEmpty(_currTemplate.getTempText())){
			throw new BizError("模板内容不应为空！");
		}
		
		if (_currTemplate.getRootId() == 0) {
			throw new WCMException(1106, I18NMessage.get(TemplateMgr.class, "TemplateMgr.label14", "模板所属站点没有设置！"));
		}
	}
	
	/***
	 * 保存模板前的准备工作<br>
	 *  检查模板的合法性
	 *  处理模板正文中的附件链接
	 *  设置模板的类型
	 * @throws Exception 
	 */
	private Template prepareSave(Template _currTemplate, HashMap _tempapds, boolean _bDowithAppendix, int _nPicMode) throws Exception {
		//1、检查模板及模板名称
		if (_currTemplate == null) {
			// On the save path validate has already run these checks. A null name is caught here,
			// but a blank name is left to validate.
			throw new WCMException(20,I18NMessage.get(TemplateMgr.class, "TemplateMgr.label15", "模板为空，无法保存！"));
		}
		if (_currTemplate.getName() == null) {
			throw new WCMException(10,I18NMessage.get(TemplateMgr.class, "TemplateMgr.label16", "模板名称为空，无法保存！"));
		}
		
		//2、处理模板正文
		_currTemplate = this.processContent(_currTemplate, _tempapds, _bDowithAppendix, _nPicMode);
		
		//3、未设置模板类型时设置默认类型
		this.setDefaultTypeIfNecessary(_currTemplate);
		
		//4、最后返回处理后的模板对象
		return _currTemplate;
	}
	
	/**
	 * 当新增模板的“类型”没有设置的时候，根据模版名称来推测模板的类型，并且设置给模板
	 * 
	 * @param _currTemplate 封装从页面获得的模板对象
	 * @throws WCMException
	 */
	private void setDefaultTypeIfNecessary(Template _currTemplate) throws WCMException{
		//1、只针对【新增模板】，且用户未指定模板类型
		if(_currTemplate.isAddMode() && _currTemplate.getProperty("TEMPTYPE")==null){
			// Only a new template without an explicit TEMPTYPE gets a type guessed from its name;
			// existing templates keep whatever they have.
			_currTemplate.setType(Template.guessTypeByName(_currTemplate.getName()));
		}
	}
	
	/***
	 * 处理模板内容中的附件链接<br>
	 * 如果模板内容保持原样则不处理。模板保存对应图片链接路径的处理逻辑如下：<br>
	 * 1.只对正文编辑区图片链接进行相对路径的处理，非正文编辑区图片链接不做处理；<br>
	 * 2.将编辑器图片链接的绝对路径转换成相对路径；<br>
	 * 3.将正文编辑区图片的绝对路径转换成相对路径；<br>
	 * 4.保存模板上除正文编辑区以外的图片链接不变。<br>
	 * 图片素材保存后,图片链接采用相对路径，并在输出时根据系统配置的路径进行处理。<br>
	 * @param _template 模板对象
	 * @return 可以直接保存或修改	返回处理之后的模板
	 */
	public Template processContent(Template _template,HashMap _tempapds, boolean _bDoWithAppendix, int _nPicMode) throws Exception {
		// Without appendix handling the template is returned untouched, so its links, relations
		// and apdModified flag stay as they were.
		if (!_bDoWithAppendix) {
			return _template;
		}

		//只有新增模板或模板正文有改动时才进行处理
		if(!_template.isAddMode() && _template.getNewProperty("TEMPTEXT")==null){
			return _template;
		}

		Template template = _template;
		String sNewContent = getNewContent(template, _tempapds, _nPicMode);
		// The rewritten text replaces TEMPTEXT as a CDBText built for the current database type.
		template.setProperty("TEMPTEXT", new CDBText(DBManager.getDBManager().getDBTypeAsInt(), sNewContent));
		return template;
	}

	/***
	 * 处理上传附件后，替换模板内容中的附件路径<br>
	 * 如果模板内容保持原样则不处理。模板保存对应图片链接路径的处理逻辑如下： <br>
	 * 1.只对正文编辑区图片链接进行相对路径的处理，非正文编辑区图片链接不做处理；<br>
	 * 2.将编辑器图片链接的绝对路径转换成相对路径；<br>
	 * 3.将正文编辑区图片的绝对路径转换成相对路径；<br>
	 * 4.保存模板上除正文编辑区以外的图片链接不变。<br>
	 * 图片素材保存后,图片链接采用相对路径，并在输出时根据系统配置的路径进行处理。<br>
	 * @param _template :目标模板
	 * @param _tempapds : 附件文件名与文件物理路径的对应关系
	 * @param _nPicMode : 处理同名图片的模式
	 * @return sNewContent 替换后的新内容
	 * @throws WCMException
	 */
	private String getNewContent(Template _template, HashMap _tempapds, int _nPicMode) throws Exception{
		// A new template gets its id here, before any relation row is written, because
		// processAppendix and the relation lookups use _template.getId().
		boolean bNew = _template.isAddMode();
		if (bNew) {
			_template.setNextId();
		}

		// Templates whose TEMPEXT is XML (html when unset) return their current text, with no link
		// handling and no pruning.
		if ("XML".equalsIgnoreCase(_template.getFinalPropertyAsString("TEMPEXT","html"))) {
			return getContent(_template);
		}
		// Tags and attribute names are paired by index. When either is missing from the
		// configuration, the text is returned unchanged.
		String[] sWithSrcTags = PublishServerConfigMapper.getTemplateTagsHavingSrc();
		String[] sSrcAttributeNames = PublishServerConfigMapper.getTemplateTagSrcAttributeNames();

		String sContent = getContent(_template);
		if (sWithSrcTags == null || sSrcAttributeNames == null) {
			return sContent;
		}
		//获取保存模板预览素材路径
		String sAppendixLocalPath = FilesMan.getFilesMan().getTemplateAppendixPath(_template.getRootType(),_template.getRootId(),0, true);
		// The directory must end with a separator because file names are appended to it directly
		// below.
		sAppendixLocalPath = CMyString.setStrEndWith(sAppendixLocalPath, File.separatorChar);
		if(s_logger.isDebugEnabled()){
			s_logger.debug("sAppendixLocalPath:"+sAppendixLocalPath);
		}
		//	key:附件链接, value:附件记录（素材id、附件文件名）
		HashMap hImgRecs = new HashMap(5, 1.0f);
		//标识是否需要重建模板与附件的关联关系
		boolean[] bAddNewAppendixRelation = new boolean[1];
		
		HtmlElementFinder finder = null;		//html标签查找器
		HtmlElement element = null;				//SRC标签元素
		// Pairs beyond the shorter array are ignored; for example, 4 tags and 3 attribute names
		// process only the first 3 pairs.
		int nTagCount = (sWithSrcTags.length > sSrcAttributeNames.length ? sSrcAttributeNames.length : sWithSrcTags.length);
		//循环含有src属性的多个标签
		for (int i = 0; i < nTagCount; i++) {
			// Each tag pass gets a new finder over the text produced by the previous pass, so
			// rewrites from earlier tags are kept.
			finder = new HtmlElementFinder(sContent);
			element = null;
			String sTagName = sWithSrcTags[i];
			String sSrcAttributeName = sSrcAttributeNames[i];
			if(s_logger.isDebugEnabled()){
				s_logger.debug("sTagName:"+sTagName);
			}
			//循环处理多个含有src属性的标签
			while ((element = finder.findNextElement(sTagName, true)) != null) {
				String sSrcAttributeValue = element.getAttributeValue(sSrcAttributeName);
				// Elements with no link value, or marked IGNOREAPD, are put back as they are.
				if (CMyString.isEmpty(sSrcAttributeValue) == true || element.getAttribute(ATTRIBUTE_IGNOREAPD) != null) {
					finder.putElement(element);
					continue;
				}
				//获取附件文件名
				int nPos = sSrcAttributeValue.lastIndexOf('\\');
				if (nPos < 0) {
					nPos = sSrcAttributeValue.lastIndexOf('/');
				}
				// The file name is cut after the last backslash, or after the last slash when
				// there is none: 'a/b/logo.png' gives 'logo.png', and a plain 'logo.png' (position
				// -1) gives itself.
				String sResFileName = sSrcAttributeValue.substring(nPos + 1);
				if (s_logger.isDebugEnabled()) {
					s_logger.debug("sSrcAttributeValue:" + sSrcAttributeValue + ";sResFileName:" + sResFileName);
				}
				// 1.原来已经处理过的，在hImgRecs中存在
				ImgRec imgRec = (ImgRec) hImgRecs.get(sSrcAttributeValue);
				// Case 1: this exact link value was already handled, so the element takes the
				// recorded appendix attributes and nothing is copied again.
				if (imgRec != null) {
					setElementAttribute(element, sSrcAttributeName, imgRec);
				} 
				// 2.在hImgRecs中不存在。可能这个图片是复制过来的
				// 调用isExistsTemplateApdRelation判断要处理的附件是否为旧的复制过来的附件
				else if (isExistsTemplateApdRelation(_template.getId(), element, sSrcAttributeName)) {
					//模板与附件的关联关系已存在，记录该附件
					putNewHTMLRecord(hImgRecs, sSrcAttributeValue, Integer.parseInt(element.getAttributeValue(ATTRIBUTE_OLDID)), element.getAttributeValue(ATTRIBUTE_OLDSRC));
					// Only in overwrite mode (1) does an uploaded file with the same lower-cased
					// name replace the stored appendix file, and that replacement marks the
					// appendixes as modified.
					if(_nPicMode==1){
						String sUpdateFile = (String) _tempapds.get(sResFileName.toLowerCase());
						if(!CMyString.isEmpty(sUpdateFile)){
							CMyFile.copyFile(sUpdateFile, sAppendixLocalPath + sResFileName);
							// 更新处理后附件素材与模板关系
							bAddNewAppendixRelation[0] = true;
							//如果是CSS文件，则处理里面的内嵌元素
							String typeAttr = element.getAttributeValue("type");
							// A stylesheet link also has its CSS re-read, so the resources it
							// references become appendixes too.
							if("link".equals(sTagName.toLowerCase()) && "text/css".equalsIgnoreCase(typeAttr)){
								processCSSFile(sResFileName, _template, _tempapds, _nPicMode,hImgRecs,bAddNewAppendixRelation);
							}
						}
					}
				}
				// 3.原网站上的附件
				else {
					// Case 3: stale markers are removed first, so a link that ends up unbound
					// carries none.
					removeExtraAttributes(element);
					//获取素材的物理路径
					String sSrcFile = null;
					// Uploaded files are looked up by their lower-cased bare file name.
					if(_tempapds!=null && _tempapds.size()>0){
						sSrcFile = (String) _tempapds.get(CMyFile.extractFileName(sSrcAttributeValue, null).toLowerCase());
					}
					if(s_logger.isDebugEnabled()){
						s_logger.debug("sSrcFile:"+ sSrcFile + "\n_tempapds:"+_tempapds);
					}
					/*如果文件有效，则直接使用，否则过滤掉该附件*/
					if(CMyString.isEmpty(sSrcFile) && FilesMan.isValidFile(sResFileName, "W0")){
						sSrcFile = FilesMan.getFilesMan().mapFilePath(sResFileName, 0) + sResFileName;
						if(!CMyFile.fileExists(sSrcFile)){
							finder.putElement(element);
							continue;
						}
					}
					TempAppendix appendix = null;
					// A null source path makes processAppendix work from the link value itself, as
					// a URL or an existing path.
					if(CMyString.isEmpty(sSrcFile)){
						appendix = this.processAppendix(_template, sSrcAttributeValue, null, sAppendixLocalPath, _nPicMode, bAddNewAppendixRelation);
					}else{
						appendix = this.processAppendix(_template, sSrcAttributeValue, CMyFile.extractFilePath(sSrcFile), sAppendixLocalPath, _nPicMode, bAddNewAppendixRelation);
					}
					// With no appendix, the link value is written back unchanged. Otherwise the
					// link becomes the appendix's file and is marked; for example, src
					// 'images/logo.png' becomes the appendix file name, with OLDSRC set to the
					// same name, OLDID set to the record id and RELATED set to 1.
					if (appendix == null) {
						element.setAttribute(sSrcAttributeName, sSrcAttributeValue);
					} else {
						//如果是CSS文件，则处理里面的内嵌元素
						String typeAttr = element.getAttributeValue("type");
						if("link".equals(sTagName.toLowerCase()) && "text/css".equalsIgnoreCase(typeAttr)){
							processCSSFile(sResFileName, _template, _tempapds, _nPicMode,hImgRecs,bAddNewAppendixRelation);
						}
						String sAppendixFile = appendix.getFile();
						// 4.更新模板正文以及模板正文中图片链接与新附件关联关系
						element.setAttribute(ATTRIBUTE_OLDSRC, sAppendixFile, CHAR_QUOTE);
						element.setAttribute(ATTRIBUTE_OLDID, String.valueOf(appendix.getId()), CHAR_QUOTE);
						element.setAttribute(sSrcAttributeName, sAppendixFile, CHAR_QUOTE);
						element.setAttribute(ATTRIBUTE_RELATED, "1", CHAR_QUOTE);
						// The record is keyed by the original link value, so later repeats of the
						// same value take case 1.
						putNewHTMLRecord(hImgRecs, sSrcAttributeValue, appendix.getId(), sAppendixFile);
					}
				}
				finder.putElement(element);
			}
			// This pass's output becomes the input of the next tag pass.
			sContent = finder.getContent();
		}
		////处理背景图片
		boolean bMatch=false;
		// Background images are matched with the pattern on Template, where group 2 is the URL.
		// This loop records and copies appendixes but does not rewrite the text.
		Matcher oMatcher = Template.m_oBackgroundImagePattern.matcher(sContent);
		if (s_logger.isDebugEnabled()) {
			s_logger.debug(_tempapds);
		}
		while (oMatcher.find()) {
			String sSrcAttributeValue = oMatcher.group(2);
			int nPos = sSrcAttributeValue.lastIndexOf('\\');
			if (nPos < 0) {
				nPos = sSrcAttributeValue.lastIndexOf('/');
			}
			String sResFileName = sSrcAttributeValue.substring(nPos + 1);

			ImgRec imgRec = (ImgRec) hImgRecs.get(sSrcAttributeValue);
			//如果已处理过背景图片，则不需要再处理
			if (imgRec!=null) {
				continue;
			}
			//如果模板与该背景图片已存在关联关系，则只在同名直接覆盖模式下更新附件
			int nAppendixId = queryTemplateApdRelationId(_template.getId(), sResFileName);
			// An existing relation for this file name is recorded, keyed by the lower-cased file
			// name, so pruning keeps it. Outside overwrite mode that ends the work; in overwrite
			// mode an uploaded replacement is copied over and then processed again, and without an
			// upload nothing more happens.
			if (nAppendixId > 0) {
				putNewHTMLRecord(hImgRecs, CMyFile.extractFileName(sSrcAttributeValue,null).toLowerCase(), nAppendixId, sSrcAttributeValue);
				if(_nPicMode!=1){
					continue;
				}
				String sUpdateFile = (String) _tempapds.get(sResFileName.toLowerCase());
				if(!CMyString.isEmpty(sUpdateFile)){
					CMyFile.copyFile(sUpdateFile, sAppendixLocalPath + sResFileName);
					bAddNewAppendixRelation[0] = true;
				}else{
					continue;
				}
			}
			String sSrcFile = (String) _tempapds.get(sResFileName.toLowerCase());
			//如果文件有效，则直接使用，否则过滤掉该附件
			if(CMyString.isEmpty(sSrcFile) && FilesMan.isValidFile(sResFileName, "W0")){
				sSrcFile = FilesMan.getFilesMan().mapFilePath(sResFileName, 0) + sResFileName;
			}
			// A background image with no existing source file is skipped.
			if(CMyString.isEmpty(sSrcFile) || !CMyFile.fileExists(sSrcFile)){
				continue;
			}
					
			TempAppendix appendix = null;
			appendix = this.processAppendix(_template, sSrcAttributeValue, CMyFile.extractFilePath(sSrcFile), sAppendixLocalPath, _nPicMode, bAddNewAppendixRelation);
			if(appendix==null){
				continue;
			}
			String sAppendixFile = appendix.getFile();
			putNewHTMLRecord(hImgRecs, sSrcAttributeValue, appendix.getId(), sAppendixFile);
			//记录已处理过背景图片
			bMatch=true;
		}
		if(s_logger.isDebugEnabled() && !bMatch){
			s_logger.debug(Template.m_oBackgroundImagePattern);
			s_logger.debug(sContent);
		}
		//删除不再使用的模板附件关联
		delTempApdRel(_template, hImgRecs);
		
		//如果添加了模板与附件关系，则标记模板中的附件发生了更新
		if(bAddNewAppendixRelation[0]){
			// Pruning has already run, emptying hImgRecs. The flag is set when any relation was
			// added or any file was overwritten.
			_template.setApdModified(true);
		}
		
		// finder is null only when no tag pair was processed; otherwise the last pass's content is
		// returned, which is the same text as sContent.
		if (finder == null) {
			return sContent;
		}
		return finder.getContent();
	}
	
	/**
	 * 处理CSS文件内嵌资源
	 * 1、CSS文件本身作为附件处理
	 * 2、CSS文件内嵌资源作为附件处理
	 * @param _sCSSFileName
	 * @param _template
	 * @param _tempapds
	 * @param _nPicMode
	 * @param _hImgRecs
	 * @param _bAddNewAppendixRelation
	 * @throws WCMException 
	 * @throws CMyException 
	 */
	private void processCSSFile(String _sCSSFileName,Template _template,HashMap _tempapds, int _nPicMode, HashMap _hImgRecs, boolean[] _bAddNewAppendixRelation) throws WCMException, CMyException{
		//下分发目录
		String sAppendixLocalPath = FilesMan.getFilesMan().getTemplateAppendixPath(_template.getRootType(),_template.getRootId(),0, true);
		//附件读取器
		CSSResourceProcessor cssProcessor = new CSSResourceProcessor();
		//生成css文件名 
		String sCSSFile = sAppendixLocalPath+_sCSSFileName;
		//判断文件是否存在如果不存在则直接返回
		if(!CMyFile.fileExists(sCSSFile)){
			// The CSS must already be in the appendix directory, meaning the link was copied there
			// first; otherwise nothing is done.
			return;
		}
		// The detected charset is used both to read the file and to write the rewritten content
		// back.
		String sEncoding = CharsetDetector.detect(sCSSFile);
		String sFileContent = null;
		//读取文件内容，若失败则抛出异常
		try {
			sFileContent = CMyFile.readFile(sCSSFile, sEncoding);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(TemplateMgr.class, "TemplateMgr.label17", "读取样式文件失败！[File=")+_sCSSFileName+"]",e);
		}
		//是否启用图片站点
		boolean bStartImagesSite = "TRUE".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("START_IMAGE_SITE","false"));
		//替换内嵌附件URL
		String sNewCSSContent = null;
		// When START_IMAGE_SITE is true, the root's data path is converted to image URL prefixes
		// for the rewrite. A missing root is an error only in that mode.
		if(bStartImagesSite){
			IPublishFolder rootFolder = _template.getRoot(); /*站点*/ 
			if(rootFolder==null){
				throw new WCMException(I18NMessage.get(Template.class, "Template.label18", "模板[")+_template+I18NMessage.get(Template.class, "Template.label19", "]的Root[ID=")+_template.getRootId()+I18NMessage.get(Template.class, "Template.label20", "]不存在！"));
			}
			String[] pImgSrcPre = Template.convertURL2ImageURL(rootFolder.getDataPath());
			sNewCSSContent = cssProcessor.processConent(sFileContent,_tempapds,sAppendixLocalPath,pImgSrcPre);
		}else{
			sNewCSSContent = cssProcessor.processConent(sFileContent,_tempapds,sAppendixLocalPath);
		}
		//如果没有内嵌元素，则直接返回
		if(sNewCSSContent==null){
			// A null result means there are no embedded resources, and the CSS file is left
			// untouched.
			return;
		}
		
		//样式文件与附件的处理
		/*所有附件均需要判断是否存在同名文件以及同名覆盖重命名等操作*/
		String[] pRelateFiles = cssProcessor.getRelateFiles();
		// Each resource the processor reported is handled like a link. Its source directory is the
		// upload's directory when its lower-cased name was uploaded; otherwise it is the appendix
		// directory itself, so a file already there is reused.
		for (int nRelateFileIndex = 0; nRelateFileIndex < pRelateFiles.length; nRelateFileIndex++) {
			String sFileName = pRelateFiles[nRelateFileIndex];
			
			//附件源目录：在附件列表中存在时取列表中的路径，否则取下分发目录
			String sFilePath = sAppendixLocalPath;
			if(!_tempapds.isEmpty() && _tempapds.containsKey(sFileName.toLowerCase())){
				sFilePath= CMyFile.extractFilePath((String) _tempapds.get(sFileName.toLowerCase()));
			}
			//保存样式文件内的附件
			TempAppendix appendix = this.processAppendix(_template, sFileName, sFilePath, sAppendixLocalPath, _nPicMode, _bAddNewAppendixRelation);
			if(appendix!=null){
				// Recorded under its own file name so the pruning step keeps its relation.
				putNewHTMLRecord(_hImgRecs, sFileName, appendix.getId(), sFileName);
			}
		}
		// Written back to the same path it was read from, in the detected encoding.
		CMyFile.writeFile(sAppendixLocalPath+_sCSSFileName, sNewCSSContent, sEncoding);
		
	}
	
	/***
	 * 清除html元素中不需要的属性
	 *
	 * @param _element
	 */
	private void removeExtraAttributes(HtmlElement _element) {
		_element.removeAttribute(ATTRIBUTE_RELATED);
		_element.removeAttribute(ATTRIBUTE_OLDSRC);
		_element.removeAttribute(ATTRIBUTE_OLDID);
	}	
	/***
	 * 模板素材记录 <br>
	 * 记录附件素材ID、原始文件名及发布后的地址
	 * @param _hHTMLRecs 附件记录表
	 * @param _sHTMLRecordKey
	 * @param _nTemplateAppendixId 素材ID
	 * @param _sApdFileName 素材文件名称
	 */
	private void putNewHTMLRecord(HashMap _hHTMLRecs, String _sHTMLRecordKey, int _nTemplateAppendixId, String _sApdFileName) {
		// The published link equals the appendix file name; the key is chosen by the caller.
		ImgRec newImgRec = new ImgRec();
		newImgRec.oldId = _nTemplateAppendixId;
		newImgRec.oldSrc = _sApdFileName;
		newImgRec.pubSrc = newImgRec.oldSrc;
		_hHTMLRecs.put(_sHTMLRecordKey, newImgRec);
	}
	
	/***
	 * 判断该模板和图片关联关系是否存在<br>
	 * @param _nTemplateId  模板ID
	 * @param _element html 标签如：<IMG ...>
	 * @param _sSrcAttributeName 该标签上对应的属性，如：src,href
	 * @return bExists 图片关联关系是否存在。(true:存在，false:不存在)
	 * @throws WCMException
	 */
	private boolean isExistsTemplateApdRelation(int _nTemplateId, HtmlElement _element, String _sSrcAttributeName) throws WCMException{
		
		// All of these must hold: OLDSRC is non-blank; OLDID is an integer (a missing value makes
		// parseInt throw NumberFormatException, giving false); the link's file name equals OLDSRC
		// ignoring case; an appendix with that id exists whose file equals that name exactly; and
		// a relation row ties it to this template. Example: src 'images/logo.png', OLDSRC
		// 'logo.png' and OLDID '42' pass the name test.
		String sOldSrc = _element.getAttributeValue(ATTRIBUTE_OLDSRC);
		int nApdId = 0;
		if(sOldSrc==null || (sOldSrc=sOldSrc.trim()).length()<=0){//过滤未标记为系统附件的链接文件
			return false;
		}else{//过滤无效链接附件
			try {
				nApdId = Integer.parseInt(_element.getAttributeValue(ATTRIBUTE_OLDID));
			} catch (NumberFormatException e) {
				return false;
			}
		}
		// A null separator makes extractFileName try the platform separator first, then the other
		// slash.
		String sApdFile = extractFileName(_element.getAttributeValue(_sSrcAttributeName),null);
		
		if(!sOldSrc.equalsIgnoreCase(sApdFile)){
			return false;
		}
		TempAppendix tempAppendix  = TempAppendix.findById(nApdId);
		if(tempAppendix==null || !tempAppendix.getFile().equals(sApdFile)){
			return false;
		}
		
		DBManager dbMgr = DBManager.getDBManager();
		String strSQL = "select TempId from WCMTempApdRel where TempId=? and AppendixId=?";
		// Any TempId above 0 returned by the query counts as an existing relation.
		return (dbMgr.sqlExecuteIntQuery(strSQL, new int[]{_nTemplateId,nApdId}) > 0);
	}
	
	/***
	 * 获取该模板和素材(图片)关联的附件ID
	 * @param _nTemplateId
	 * @param _sSrcAttributeName
	 * @return nAppendixId  附件ID
	 * @throws WCMException
	 */
	private int queryTemplateApdRelationId(int _nTemplateId, String _sSrcAttributeName) throws WCMException{
		// The second placeholder is bound to ApdFile, so the relation is found through the
		// appendix file name. The caller treats a result above 0 as found.
		DBManager dbMgr = DBManager.getDBManager();
		String strSQL = "select AppendixId from WCMTempApdRel where TempId=? and exists(select 1 from wcmtempappendix where ApdFile=? and WCMTempApdRel.AppendixId=wcmtempappendix.TempAppendixId)";
		ArrayList lParameters = new ArrayList();
		lParameters.add(new Integer(_nTemplateId));
		lParameters.add(_sSrcAttributeName);
		int nAppendixId = dbMgr.sqlExecuteIntQuery(strSQL, lParameters);
		return nAppendixId;
	}
	
	/***
	 * 拷贝附件文件并保存为模板附件，建立模板与附件的关联关系<br>
	 * @param _template要保存的目标模板对象
	 * @param _sAppendixFile 素材名称
	 * @param _sSrcFilePath 素材物理路径
	 * @param _sDestPath 目标路径
	 * @param _nPicMode 处理同名图片的模式(1为同名直接覆盖，2为放弃上传，3为重命名上传，4为提示存在同名文件)
	 * @param _bAddNewAppendixRelateion 是否需要重建模板与附件的关联关系
	 * @return tempAppendix将素材保存到模板素材表
	 * @throws WCMException
	 */
	private TempAppendix processAppendix(Template _template, String _sAppendixFile, String _sSrcFilePath, String _sDestPath,  int _nPicMode, boolean[] _bAddNewAppendixRelateion) throws WCMException{
		//一、文件名合法性判断
		if(!this.isValidRes(_sAppendixFile)){
			// Names without a dot, or with a forbidden extension, produce no appendix.
			return null;
		}
		//二、获取文件
		String sFileName = getFullFileNameFrom(_sAppendixFile, _sSrcFilePath);
		if(s_logger.isDebugEnabled()){
			s_logger.debug("_sAppendixFile:"+_sAppendixFile);
			s_logger.debug("_sSrcFilePath:"+_sSrcFilePath);
			s_logger.debug("==>sFileName:"+sFileName);		
			s_logger.debug("_sDestPath:"+_sDestPath);		
		}
		//根据当前同名附件模式，将附件拷贝到目标路径，若返回Null则表示不需要重新拷贝附件
		sFileName = copyAppendixFile(sFileName, _sDestPath, _nPicMode);
		// copyAppendixFile returns null when the source is missing, or when mode 2 declines an
		// existing name. The link's bare file name is then used, so a file already in the
		// directory can still be bound.
		if(sFileName==null){
			sFileName = extractFileName(_sAppendixFile,null);
		}
		//判断下分发目录下是否存在该文件，没有则返还null
		FileStore file = new FileService(_sDestPath + sFileName);
		// Only a regular file present in the destination directory becomes an appendix, whether it
		// was copied now or was already there.
		if (file.exists() && !file.isDirectory()) {
			//根据附件名称来判断素材是否已经在模板附件表中
			TempAppendix appendix = getTemplateAppendix(_template.getRootType(), _template.getRootId(), sFileName);
			boolean bNeedToAddRelation = false;
			if(appendix==null){
				appendix =  _template.addAppendix(ContextHelper.getLoginUser(), sFileName, false);
				bNeedToAddRelation = true;
			}else{
				bNeedToAddRelation = (!hasTempApdRel(_template, appendix));
			}
			//如果模板与附件的关联关系不存在，则新建
			if(bNeedToAddRelation){
				addTempApdRel(_template, appendix);
				// The one-element array carries the flag back by reference, so any addition sets
				// it for the caller.
				if(!_bAddNewAppendixRelateion[0]){
					_bAddNewAppendixRelateion[0] = true;
				}
			}
			return appendix;
		}
		return null;
	}
	
	/***
	 * 校验附件名称是否有效
	 * @param _sFileName
	 * @return 附件名称是否有效(true:有效,false:无效)
	 */
	private boolean isValidRes(String _sFileName) throws WCMException{
		// Empty names, names without a dot and forbidden extensions are rejected.
		if(CMyString.isEmpty(_sFileName)){
			return false;
		}
		//没有文件名后缀
		if(_sFileName.indexOf('.')<0){
			return false;
		}
		//禁止上传的文件类型
		return !FileHelper.isForbidFileExt(_sFileName);	
	}
	
	/**
	 * 将上传素材 copy 到下分发路径
	 * @param _sFileName
	 * @param _sDestPath
	 * @param _nPicMode
	 * @return
	 * @throws WCMException
	 */
	private String copyAppendixFile(String _sFileName, String _sDestPath, int _nPicMode) throws WCMException {
		// Values containing 'http:' are downloaded; anything else is treated as a local path.
		if(CMyString.isEmpty(_sFileName)){
			return null;
		}
		if (isFromHttp(_sFileName) == true) {
			return copyAppendixFileViaHttp(_sFileName, _sDestPath, _nPicMode);
		}
		return copyAppendixFileFromLocal(_sFileName, _sDestPath, _nPicMode);
	}
	
	/**拷贝指定的本地附件文件到目标文件<br>
	 * @param _sFullFileName : 要拷贝的本地文件的全路径，包括磁盘提符等
	 * @param _sDestPath : 目标文件夹
	 * @param _nPicMode : 同名处理模式
	 */
	private String copyAppendixFileFromLocal(String _sFullFileName, String _sDestPath,int _nPicMode) throws WCMException{
		//一、源文件是否存在
		if(!CMyFile.fileExists(_sFullFileName)){
			// A missing source returns null, which processAppendix treats as "use the destination
			// file if it already exists".
			s_logger.warn(_sFullFileName+" not exists!");
			SimpleLogServer.warn(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(), "文件复制", "文件不存在", String.format("文件[%s]不存在",_sFullFileName));
			return null;
		}
		
		//二、获取当前文件的文件名
		String sFileName = CMyFile.extractFileName(_sFullFileName);
		//三、处理目标文件可能存在的同名问题
		sFileName = processFileNameIfNecessary(sFileName, _sDestPath, _nPicMode);
		
		//四、文件复制
		if(sFileName!=null){
			// A copy failure is logged (with the stack only when debug is on), and the resolved
			// name is still returned; the caller then checks whether the destination file exists.
			try {
				CMyFile.copyFile(_sFullFileName, _sDestPath + sFileName);
			}catch (CMyException e) {
				if(s_logger.isDebugEnabled()){
					s_logger.error("failed to copy a local file["+_sFullFileName+"]!",e);
					SimpleLogServer.error(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(), "文件复制", "文件复制失败", String.format("复制文件[%s]失败",_sFullFileName),e);
				}else{
					s_logger.warn("failed to copy a local file["+_sFullFileName+"]!");
					SimpleLogServer.warn(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(), "文件复制", "文件复制失败", String.format("复制文件[%s]失败",_sFullFileName));
				}
			}
		}
		return sFileName;
	}
	
	/**从httpUrl中获取资源文件，并拷贝到目标路径中
	 * @param _sFullFileName : 要拷贝的httpUrl地址
	 * @param _sDestPath : 目标路径
	 * @param _nPicMode ：同名处理模式
	 */
	private String copyAppendixFileViaHttp(String _sFullFileName, String _sDestPath, int _nPicMode) throws WCMException{
		//一、从httpUrl字符串中获取文件名
		String sFileName = CMyFile.extractHttpFileName(_sFullFileName);
		//二、校验模板相关附件中同名处理问题
		sFileName = processFileNameIfNecessary(sFileName, _sDestPath, _nPicMode);
		//三、调用httpUrl中获取资源文件
		if (sFileName != null) {
			try {
				// Download errors are logged and the name is still returned; processAppendix
				// decides from whether the file arrived.
				CMy3WLib.getFile(_sFullFileName, _sDestPath + sFileName);
			} catch (CMyException e) {
				s_logger.error("failed to get the file via http["+ _sFullFileName +"]",e);
			}
		}
		return sFileName;
	}
	
	/**
	 * 在遇到同名文件的处理<br>
	 * @param _sFileName :当前文件名
	 * @param _sDestPath ：目标路径
	 * @param _nPicMode  : 处理同名文件时的模式
	 * @return 文件名
	 * @throws WCMException 
	 */
	private String processFileNameIfNecessary(String _sFileName, String _sDestPath,int _nPicMode) throws WCMException{
		//如果目标文件已经存在，则需要考虑是否覆盖或如何重命名
		if (CMyFile.fileExists(_sDestPath + _sFileName)==true) {
			// Modes apply only when the destination name already exists. Mode 1 keeps the name so
			// the copy overwrites, 2 returns null so nothing is copied, 3 picks a free numbered
			// name, 4 throws naming the file, and any other value throws as invalid.
			switch(_nPicMode){
			case 1://直接覆盖文件
				break;
			case 2: //放弃上传
				_sFileName = null;
				break;
			case 3://上传文件后自动重命名
				_sFileName = getNewFileName(_sFileName, _sDestPath);
				break;
			case 4://提示存在同名文件
				throw new WCMException(10, I18NMessage.get(TemplateMgr.class, "TemplateMgr.label18", "存在同名的文件[")+_sFileName +"]");
			default:
				throw new WCMException(10,I18NMessage.get(TemplateMgr.class, "TemplateMgr.label19", "无效的附件处理类型!"));
			}
		}
		return _sFileName;
	}

	/**
	 * 当目标文件存在时的重命名处理方式<br>
	 * sFileName_1<br>
	 * sFileName_2<br>
	 * sFileName_n<br>
	 * @param _sFileName 当前文件名
	 * @param _sDestPath 目标路径
	 * @return 处理后的文件名
	 */
	private String getNewFileName(String _sFileName, String _sDestPath) {
		// Expects a dot in the name, and splits at the first one. Example: with 'a.min.css' and
		// 'a_1.min.css' present, 'a.min.css' tries 'a_1.min.css' and returns 'a_2.min.css'.
		int nDotPos = _sFileName.indexOf(".");
		String sTemp = _sFileName.substring(0, nDotPos);
		String sExt = _sFileName.substring(nDotPos, _sFileName.length());
		
		for(int k=1;CMyFile.fileExists(_sDestPath + _sFileName);k++){
			_sFileName = sTemp+"_"+k+ sExt;
		}
		return _sFileName;
	}
	
	/**
	 *  获取完整的文件物理路径名 <br>
	 *  如果_sSrcAttributeValue为URL或存在的文件，或者_sSrcFilePath为空，则不作任何修改；<br>
	 *  如果_sSrcFilePath本身是存在的文件，则直接返回_sSrcFilePath；<br>
	 *  否则返回_sSrcFilePath加上_sSrcAttributeValue中的文件名
	 * @param _sSrcAttributeValue
	 * @param _sSrcFilePath
	 * @return 文件物理路径
	 */
	private String getFullFileNameFrom(String _sSrcAttributeValue, String _sSrcFilePath){
		// URLs are returned as they are, so the copy step downloads them.
		if(isFromHttp(_sSrcAttributeValue) == true){
			return _sSrcAttributeValue;
		}
		//如果本身就是绝对路径，或者_sSrcFilePath为空，则直接返回附件名称
		if(isAbsoluteFile(_sSrcAttributeValue)==true || CMyString.isEmpty(_sSrcFilePath)==true){
			// A value naming an existing file, or a missing source directory, leaves the value
			// itself as the path to copy from.
			return _sSrcAttributeValue;
		}
		//若_sSrcFilePath为绝对路径，则直接返回
		if(isAbsoluteFile(_sSrcFilePath)==true){
			// A source path that is itself an existing file takes precedence over the link's name.
			return _sSrcFilePath;
		}
		if(File.separator != "/"){
			_sSrcAttributeValue = CMyString.replaceStr(_sSrcAttributeValue, "/", File.separator);
		}
		// Otherwise the directory is joined with the link's file name; on a '/' system, '/up/'
		// with 'img/logo.png' gives '/up/logo.png'.
		return _sSrcFilePath + CMyFile.extractFileName(_sSrcAttributeValue);
	}
	
	/**
	 * 判断指定的文件路径是否是存在的文件
	 * @param _sFileName
	 * @return
	 */
	private boolean isAbsoluteFile(String _sFileName){
		// True only for an existing regular file; blank input gives false.
		if(CMyString.isEmpty(_sFileName)){
			return false;
		}
		FileStore file = new FileService(_sFileName);
		return file.exists() && file.isFile();
	}
	/***
	 * 根据附件记录设置元素的链接属性 <br>
	 * @param _element 要处理的html元素
	 * @param _sSrcAttributeName 要处理的链接属性
	 * @param _imgRec 图片记录 包括素材id,发布路径, 老地址链接
	 */
	private void setElementAttribute(HtmlElement _element, String _sSrcAttributeName, ImgRec _imgRec){
		// OLDID is written only for a positive id; the link attribute takes the recorded published
		// name.
		_element.setAttribute(ATTRIBUTE_OLDSRC, _imgRec.oldSrc, CHAR_QUOTE);
		if(_imgRec.oldId>0){
			_element.setAttribute(ATTRIBUTE_OLDID, String.valueOf(_imgRec.oldId), CHAR_QUOTE);
		}
		_element.setAttribute(_sSrcAttributeName, _imgRec.pubSrc, CHAR_QUOTE);
		_element.setAttribute(ATTRIBUTE_RELATED, "1", CHAR_QUOTE);
	}
	/***
	 * 获取要处理的模板的内容<br>
	 * @param _template
	 * @return 获取当前内容
	 */
	private String getContent(Template _template) {
		String sContent = "";
		//如果当前模板是添加模式（保存一个新模板）,则直接获取模板的正文
		if (_template.isAddMode()) {
			// A new template's text is read directly. An edited one uses the pending TEMPTEXT
			// value, whose presence processContent has checked.
			sContent = _template.getText();
		} else {
			//否则获取TEMPTEXT对应的新属性值
			sContent = _template.getNewPropertyAsString("TEMPTEXT");
		}
		return sContent;
	}
	/**
	 * 删除模板和附件之间的无效关联关系<br>
	 * 服务于：processContent
	 * @param _template ：要保存的目标模板
	 * @param _hImgRecs ：图片记录 包括素材id,发布路径, 老地址链接
	 */
	private void delTempApdRel(Template _template, HashMap _hImgRecs){
		// Ids recorded during this pass are kept, and every other relation of the template is
		// removed.
		String sUsedPicIds = getUsedPicIds(_hImgRecs);
		delTempApdRel(_template, sUsedPicIds);
	}
	
	/***
	 * 获取有效的模板素材id<br>
	 * @param _hImgRecs
	 * @return sUsedPicIds 有效的模板素材ID
	 */
	private String getUsedPicIds(HashMap _hImgRecs){
		String sUsedPicIds = "";
		//这里才是真正用到过的附件的值
		if (_hImgRecs != null) {
			for (Iterator eImgRecs = _hImgRecs.values().iterator(); eImgRecs.hasNext();) {
				ImgRec imgRec = (ImgRec)eImgRecs.next();
				sUsedPicIds += String.valueOf(imgRec.oldId) + ",";
			}
			// The caller's map is emptied here, so it cannot be read again after pruning.
			_hImgRecs.clear();
		}
		// Example: records with ids 5 and 9 give '5,9', in the map's iteration order; no records
		// give null.
		return sUsedPicIds.length()>1?sUsedPicIds.substring(0, sUsedPicIds.length()-1):null;
	}
	
	/**
	 * 判断当前链接的文件是否是在网络资源上
	 * @param _sSrc
	 * @return
	 */
	private boolean isFromHttp(String _sSrc){
		return _sSrc.toLowerCase().indexOf("http:") >= 0 ;
	}
	
	/***
	 * 根据模板根目录和模板素材名称获取TempAppendix素材记录
	 * @param _nRootType ：模板所属根目录类型
	 * @param _nRootId ：模板所属根目录id
	 * @param _sFileName ：模板素材名称
	 * @return TempAppendix对象
	 * @throws WCMException
	 */
	private TempAppendix getTemplateAppendix(int _nRootType, int _nRootId, String _sFileName) throws WCMException{
		if(_sFileName==null || (_sFileName=_sFileName.trim()).length()==0 ){
			return null;
		}
		// The file name is escaped with filterForSQL before it is embedded. The first match within
		// the root is returned.
		String sWhere = "ROOTID="+_nRootId +" AND ROOTTYPE="+_nRootType +" AND APDFILE='"+CMyString.filterForSQL(_sFileName)+"'";
		WCMFilter aFilter = new WCMFilter("", sWhere, "");
		TempAppendixes appendixes = TempAppendixes.openWCMObjs(ContextHelper.getLoginUser(),aFilter);
		if (appendixes != null && !appendixes.isEmpty()) {
			return (TempAppendix)appendixes.getAt(0);
		}
		return null;
	}
	
	/***
	 * 判断模板与附件是否存在关联关系<br>
	 * 服务于processAppendix方法
	 * @param _currTemplate
	 * @param _currTempAppendix
	 * @return
	 * @throws WCMException
	 */
	private boolean hasTempApdRel(Template _currTemplate, TempAppendix _currTempAppendix) throws WCMException{
		// Both arguments are required. A query error is logged and answered as "no relation",
		// which makes processAppendix add one.
		if (_currTemplate == null || _currTempAppendix == null) {
			throw new WCMException(10,I18NMessage.get(TemplateMgr.class, "TemplateMgr.label20", "模板或附件对象为空，无法判断！"));
		}
		try {
			String strSQL = "select count(*) from WCMTempApdRel  where tempid=" + _currTemplate.getId()
					+ " and appendixid=" + _currTempAppendix.getId();
			return (DBManager.getDBManager().sqlExecuteIntQuery(strSQL) >= 1);
		} catch (Exception ex) {
			s_logger.error(I18NMessage.get(TemplateMgr.class, "TemplateMgr.label21", "查询模板和模板附件是否存在关联关系时发生错误！") + ex.toString());
		}
		return false;
	}
	
	/***
	 * 模板与附件建立关联关系<br>
	 * 服务于processAppendix方法
	 *
	 * @param _currTemplate 模板对象
	 * @param _currTempAppendix 模板附件对象
	 * @return
	 * @throws WCMException
	 */
	private boolean addTempApdRel(Template _currTemplate, TempAppendix _currTempAppendix) throws WCMException{
		// Inserts one relation row. The template must already have an id; new templates get theirs
		// in getNewContent.
		TempApdRel rel = new TempApdRel();
		rel.setTemplateId(_currTemplate.getId());
		rel.setTempAppendixId(_currTempAppendix.getId());
		rel.insert();
		return true;
	}
	
	/***
	 * 删除模板和图片关系记录，并在没有其他模板使用这个图片的情况下删除该图片<br> 
	 * 
	 * @param _currTemplate 当前模板对象
	 * @param _sUsedIds 模板素材ID
	 * @return
	 */
	private int delTempApdRel(Template _currTemplate, String _sUsedIds){
		DBManager dbman = DBManager.getDBManager();
		Connection conn=null;
		PreparedStatement pstmt = null;
		
		// Ids to keep, parsed from the comma list that getUsedPicIds built.
		int [] usedIds = CMyString.splitToInt(_sUsedIds,",");
		
		try {
			conn = dbman.getConnection();
			//选择历史图片id和关联记录id
			String sql = "select APPENDIXID,RECID from WCMTEMPAPDREL where TEMPID=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, _currTemplate.getId());
			ResultSet rs = pstmt.executeQuery();
			//Key：APId  value:RID(关联ID)
			Map retMap = new HashMap();
			// Relations whose appendix id is in the keep list are skipped; the rest are collected
			// as appendix id to relation id.
			while(rs.next()){
				if(isUsedApd(usedIds, rs.getInt(1)))	continue;
				retMap.put(new Integer(rs.getInt(1)),new Integer(rs.getInt(2)));
			}				
			rs.close();
			pstmt.close();
			
			//删掉关联关系
			if(retMap.isEmpty())	return 0;
			// The return value is the number of collected appendixes whose relations are deleted,
			// counted before any appendix is spared below.
			int ret = retMap.size();
			sql = "delete from WCMTEMPAPDREL where RECID=?";
			pstmt = conn.prepareStatement(sql);
			Iterator itr = retMap.values().iterator();
			while(itr.hasNext()){
				pstmt.setInt(1, ((Integer)itr.next()).intValue());
				pstmt.executeUpdate();
			}
			pstmt.close();
			
			// Appendixes still related to any template after the deletes are dropped from the map,
			// so only orphaned records are deleted next.
			sql = "select count(RECID) from WCMTEMPAPDREL where APPENDIXID=?";
			pstmt = conn.prepareStatement(sql);
			itr = retMap.keySet().iterator();
			while(itr.hasNext()){
				pstmt.setInt(1, ((Integer)itr.next()).intValue());
				rs = pstmt.executeQuery();
				if(rs.next()){
					if(rs.getInt(1)>0)	itr.remove();
				}
				rs.close();
			}
			pstmt.close();
			
			//再删掉图片
			if(retMap.isEmpty())	return ret;
			// Appendix rows are deleted only when no relation row remains for them; no file on
			// disk is removed in this method.
			sql = "delete from WCMTEMPAPPENDIX where TEMPAPPENDIXID=?";
			pstmt = conn.prepareStatement(sql);
			itr = retMap.keySet().iterator();
			while(itr.hasNext()){
				pstmt.setInt(1, ((Integer)itr.next()).intValue());
				pstmt.executeUpdate();
			}
			return ret;
		} catch (Exception ex) {
		}finally{
			// Whatever happened above, the statement is closed and the connection returned; a
			// failure leads to the final return of 0.
			if(pstmt!=null)		try{pstmt.close();}catch(Exception ex){}
			if(conn!=null)		try{dbman.freeConnection(conn);}catch(Exception ex){}
		}		
		return 0;
	}
	
	/***
	 * 判断图片是否被当前模板使用<br>
	 * 服务于delTempApdRel
	 * 
	 * @param usedIds 该模板使用到的图片素材id
	 * @param id 附件ID
	 * @return
	 */
	private boolean isUsedApd(int[] usedIds, int id){
		// Linear scan; an empty list means no appendix is kept.
		if(usedIds.length==0)	return false;
		for(int i=usedIds.length-1;i>=0;i--){
			if(id==usedIds[i])	return true;
		}
		return false;
	}
	
	/***
	 * 提取文件名称<br>
	 * @param _sFilePathName 文件路径+文件名称
	 * @param _sFileSeparator 路径分隔符
	 * @return
	 */
	private static String extractFileName(String _sFilePathName,String _sFileSeparator){
		int nPos = -1; 
		if(_sFileSeparator == null){
			// With no separator given, the platform separator is tried first, then the other
			// slash; 'a\b.png' on a '/' system gives 'b.png'.
			nPos = _sFilePathName.lastIndexOf(File.separatorChar);
			if(nPos < 0 ){
				nPos = _sFilePathName.lastIndexOf(File.separatorChar=='/'?'\\':'/');
			}
		}else{
			nPos = _sFilePathName.lastIndexOf(_sFileSeparator);
		}
		if(nPos < 0 ){
			return _sFilePathName;
		}
		return _sFilePathName.substring(nPos+1);
	}
	
	/**
	 * 处理Template的附件 ，改变其源文件的引用
	 * @param _template 目标模板对象
	 * @param sTempText 模板内容                  
	 * @param _nPicMode 处理同名图片的模式，1同名直接覆盖，2放弃上传，3重命名上传，4提示存在同名文件
	 * @return
	 * @throws Exception
	 */
	public String processTemplateAppendixes(Template _template, String sTempText, int _nPicMode) throws Exception{
		// Empty text is returned as is. Unlike getNewContent, this pass downloads external images,
		// copies appendixes to the preview and publish images directories, and does not prune
		// relations.
		if(CMyString.isEmpty(sTempText))	return sTempText;
		//1、获取需要处理的标签名和属性列表
		String[] tags = PublishServerConfigMapper.getTemplateTagsHavingSrc();//获取所有Template相关src的标签
		String[] attributeNames = PublishServerConfigMapper.getTemplateTagSrcAttributeNames();//获取所有Template相关src的标签属性名
		if (tags == null || attributeNames == null) {
			return sTempText;
		}
		
		//2、获取模板附件的本地路径
		String sAppendixLocalPath = FilesMan.getFilesMan().getTemplateAppendixPath(_template.getRootType(),
				_template.getRootId(), 0, true);
		// The directory must end with a separator because file names are appended to it directly.
		sAppendixLocalPath = CMyString.setStrEndWith(sAppendixLocalPath, File.separatorChar);
		
		//3、获取预览或发布路径
		PublishPathCompass compass = new PublishPathCompass();
		IPublishFolder root = _template.getRoot();
		// Each appendix is also copied into the images directory under the root's preview and
		// publish local paths.
		String sPreviewLocalPath = CMyString.setStrEndWith(compass.getPreviewLocalPath(root), File.separatorChar);
		String sPubLocalPath = CMyString.setStrEndWith(compass.getPublishLocalPath(root), File.separatorChar);
		String[] dirs = {
				sPreviewLocalPath + "images" + File.separatorChar,
				sPubLocalPath + "images" + File.separatorChar
		};
		//	key:附件链接, value:附件记录（素材id、附件文件名）
		HashMap hImgRecs = new HashMap(5, 1.0f);
		//附件文件名和文件物理路径对应关系 
		HashMap tempapds = new HashMap();
		//标识是否需要重建模板与附件的关联关系
		boolean[] bAddNewAppendixRelation = new boolean[1];
		
		HtmlElementFinder finder = null;// html标签查找器
		HtmlElement element = null;// SRC标签元素
		int nTagCount = (tags.length > attributeNames.length ? attributeNames.length: tags.length);
		
		//配置中没有IMG/SRC时补上
		boolean bNeedToAddImgSrc = addImgSrcIfNeed(tags, attributeNames);
		// IMG/SRC is appended when the configuration lacks it, and the count grows by one, so
		// image links are processed whatever the configuration.
		if(bNeedToAddImgSrc){
			tags = this.appendToArray(tags,"IMG");
			attributeNames = this.appendToArray(attributeNames, "SRC");
			nTagCount++;
		}
		// Each pass re-scans the text produced by the previous pass.
		for (int i = 0; i < nTagCount; i++) {
			finder = new HtmlElementFinder(sTempText);
			element = null;
			String sTagName = tags[i];
			String attributeName = attributeNames[i];
			//循环处理多个含有src属性的标签
			while ((element = finder.findNextElement(sTagName, true)) != null) {
				//标签属性值
				String attributeValue = element.getAttributeValue(attributeName);
				//如果属性为空，或者指定"不处理附件"的标签元素，则直接跳过当前元素的处理
				if (CMyString.isEmpty(attributeValue) == true || element.getAttribute(ATTRIBUTE_IGNOREAPD) != null) {
					finder.putElement(element);
					continue;
				}

				//处理img标签没有uploadpic，oldsrc，并且src属性不是本地资源，则认为是互联网IMG，抓取到本地
				if("IMG".equalsIgnoreCase(sTagName) && "SRC".equalsIgnoreCase(attributeName)){
					// Only an IMG src with neither uploadpic nor oldsrc is considered for
					// download. A value containing '/' is flagged NeedDownload before
					// HTMLContent.isNeedDownload decides.
					String uploadPic = element.getAttributeValue("uploadpic");
					if(CMyString.isEmpty(uploadPic) && CMyString.isEmpty(element.getAttributeValue("oldsrc"))){
						if(attributeValue.indexOf("/")>=0){
							element.setAttribute("NeedDownload", "true");
						}
						if(!HTMLContent.isNeedDownload(element,attributeValue)){
							finder.putElement(element);
							continue;
						}
						// The image is fetched to a fresh U0 store path, and that path's file name
						// becomes uploadpic, which case 3 then copies into the appendix directory.
						FilesMan filesMan = FilesMan.getFilesMan();
						String sExt = CMyFile.extractFileExt(attributeValue);
						String sFilePathName = filesMan.getNextFilePathName("U0",sExt);
						CMy3WLib.getFile(attributeValue, sFilePathName);
						element.setAttribute("uploadpic", CMyFile.extractFileName(sFilePathName));
					}
				}
				
				//获取附件文件名
				int nPos = attributeValue.lastIndexOf('\\');
				if (nPos < 0) {
					nPos = attributeValue.lastIndexOf('/');
				}
				String sResFileName = attributeValue.substring(nPos + 1);
				
				// 1.原来已经处理过的，在hImgRecs中存在
				ImgRec imgRec = (ImgRec) hImgRecs.get(attributeValue);
				// Case 1: a link value already handled takes the recorded appendix attributes.
				if (imgRec != null) {
					setElementAttribute(element, attributeName, imgRec);
				}
				// 2.调用isExistsTemplateApdRelation判断要处理的附件在该模板中是否存在,如果存在就不copy了
				else if (isExistsTemplateApdRelation(_template.getId(), element, attributeName)) {
					// Case 2: an appendix already bound to this template is recorded as in use,
					// and is overwritten only in mode 1 when an upload exists.
					putNewHTMLRecord(hImgRecs, attributeValue, 
							Integer.parseInt(element.getAttributeValue(ATTRIBUTE_OLDID)), 
							element.getAttributeValue(ATTRIBUTE_OLDSRC));
					//大小写问题
					String sUpdateFile = (String) tempapds.get(sResFileName.toLowerCase());
					if(_nPicMode==1 && !CMyString.isEmpty(sUpdateFile)){
						CMyFile.copyFile(sUpdateFile, sAppendixLocalPath + sResFileName);
						// 更新处理后附件素材路径
						bAddNewAppendixRelation[0] = true;
						//如果是CSS文件，则处理里面的内嵌元素
						String typeAttr = element.getAttributeValue("type");
						if("link".equals(sTagName.toLowerCase()) && "text/css".equalsIgnoreCase(typeAttr)){
							processCSSFile(sResFileName,_template, tempapds, _nPicMode,hImgRecs,bAddNewAppendixRelation);
						}
					}
				}
				// 3.原网站上的附件
				else {
					// Case 3: markers are removed. An uploaded picture is copied from its store
					// path into the appendix directory, and its name replaces the link value, so
					// the appendix is built from that file.
					removeExtraAttributes(element);
					String uploadPic = element.getAttributeValue("uploadpic");
					//处理已上传的图片
					if(!CMyString.isEmpty(uploadPic)){
						String uploadPicLocalPath = FilesMan.getFilesMan().mapFilePath(uploadPic,0);
						String uploadPicLocalFile = CMyString.setStrEndWith(uploadPicLocalPath, File.separatorChar) + uploadPic;
						CMyFile.copyFile(uploadPicLocalFile,sAppendixLocalPath + uploadPic);
						attributeValue = uploadPic;
					}
					
					String sSrcFile = (String) tempapds.get(CMyFile.extractFileName(attributeValue,null).toLowerCase());
					TempAppendix appendix = null;
					if(CMyString.isEmpty(sSrcFile)){
						appendix = this.processAppendix(_template, attributeValue, null, sAppendixLocalPath ,_nPicMode, bAddNewAppendixRelation);
					}else{
						appendix = this.processAppendix(_template, attributeValue, CMyFile.extractFilePath(sSrcFile), sAppendixLocalPath, _nPicMode, bAddNewAppendixRelation);
					}
					// Runs whether or not an appendix was created. It copies from the appendix
					// directory, using the link value's relative path if present there, else its
					// bare name.
					copyAppendixToDirs(sAppendixLocalPath, attributeValue, dirs);
					if (appendix == null) {
						element.setAttribute(attributeName, attributeValue);
					} else {
						//如果是CSS文件，则处理里面的内嵌元素
						String typeAttr = element.getAttributeValue("type");
						if("link".equals(sTagName.toLowerCase()) && "text/css".equalsIgnoreCase(typeAttr)){
							processCSSFile(sResFileName,_template, tempapds, _nPicMode,hImgRecs,bAddNewAppendixRelation);
						}
						String sAppendixFile = appendix.getFile();
						// 4.更新模板正文以及模板正文中图片链接与新附件关联关系
						element.setAttribute(ATTRIBUTE_OLDSRC, sAppendixFile, CHAR_QUOTE);
						element.setAttribute(ATTRIBUTE_OLDID, String.valueOf(appendix.getId()),	CHAR_QUOTE);
						element.setAttribute(attributeName, sAppendixFile, CHAR_QUOTE);
						element.setAttribute(ATTRIBUTE_RELATED, "1", CHAR_QUOTE);
						putNewHTMLRecord(hImgRecs, attributeValue, 	appendix.getId(), sAppendixFile);
					}
				}
				finder.putElement(element);
			}
			sTempText = finder.getContent();
		}

		//当有增加附件或修改附件关联时，标记模板的附件发生了更新
		if(bAddNewAppendixRelation[0]){
			// Only the modified flag is set here; relations are not pruned.
			_template.setApdModified(true);
		}
		if (finder == null) {
			return sTempText;
		}
		return finder.getContent();
	}
	
	/**
	 * 判断数组tags和attributeNames中是否缺少img和src配置项
	 * @param tags
	 * @param attributeNames
	 * @return
	 */
	private boolean addImgSrcIfNeed(String[] tags, String[] attributeNames){
		// Returns true when no pair within the shorter length is img/src (case-insensitive),
		// telling the caller to append it.
		int nTagCount = (tags.length > attributeNames.length ? attributeNames.length: tags.length);
		for (int i = 0; i < nTagCount; i++) {
			String sTagName = tags[i];
			String sAttributeName = attributeNames[i];
			if("img".equalsIgnoreCase(sTagName) && "src".equalsIgnoreCase(sAttributeName))
				return false;
		}
		return true;
	}
	
	/**将附件文件复制到各目标目录中
	 * @param sSrcFilePath:	   要复制的源文件所在的位置
	 * @param sAttributeValue: 要复制的文件名称
	 * @param aDestPath:  目标路径包括预览路径和发布路径
	*/
	private void copyAppendixToDirs(String sSrcFilePath,String sAttributeValue,String[] aDestPath) throws CMyException{
		//将sAttributeValue中的"/"和"\"替换为File.separator
		String sSrcFileName = CMyString.replaceStr(sAttributeValue, "/", File.separator);
		// Both slash kinds become the platform separator. Example: '/images/a.png' loses its
		// leading separator below, then 'images/a.png' under the source directory is tried first,
		// falling back to 'a.png'.
		sSrcFileName = CMyString.replaceStr(sSrcFileName, "\\", File.separator);
		
		//源文件名
		String sFileName = CMyFile.extractFileName(sSrcFileName);
		//去掉开头的路径分隔符
		if(sSrcFileName.substring(0,1).equals(File.separator)){
			sSrcFileName = sSrcFileName.substring(1);
		}
		
		String sFullFileName = "";
		//判断要复制的文件是否存在
		if(CMyFile.fileExists(sSrcFilePath+sSrcFileName)){
			sFullFileName = sSrcFilePath + sSrcFileName;
		}else{
			sFullFileName = sSrcFilePath + sFileName;
		}
		for(int i=0;i<aDestPath.length;i++){
			//判断目标目录是否存在复制的文件，没有则复制
			if(!CMyFile.fileExists(aDestPath[i]+sFileName)){
				aDestPath[i] = CMyString.setStrEndWith(aDestPath[i], File.separatorChar);
				CMyFile.copyFile(sFullFileName, aDestPath[i]+sFileName);
			}
		}
	}
	
	/**
	 * 使用模板图片附件过滤器来过滤指定的模板正文<br>
	 * @param _template ：预览模板
	 * @param sText     : 模板正文
	 * @param _bRemoveExtraAttribute 
	 * 		   boolean值<br>
	 *         如为true，则去除提供给编辑器使用的编辑器属性，去掉提供给存储结构化数据使用的属性<br>
	 *         如为false，则保留这些属性<br>
	 * @return html格式字符串
	 * @throws WCMException
	 */
	public String getTextWithImgFilter(Template _template, String sText, boolean _bRemoveExtraAttribute) throws WCMException{
		// Null or empty text yields an empty string.
		if(sText==null || sText.length()==0 ){
			return "";
		}
		//1、从配置中获取页面中各个标签对应的URL属性值
	    String [] _pImgSrcPre = {FilesMan.getFilesMan().getTemplateAppendixPath(_template.getRootType(), _template.getRootId(), 1, true)};
		String [] arTagName = PublishServerConfigMapper.getTemplateTagsHavingSrc();
		String[] arTagSrcName = PublishServerConfigMapper.getTemplateTagSrcAttributeNames(); 
		
		if(arTagName == null || arTagSrcName == null ){
	    	return sText;
	    }
		
		// IMG/SRC is added when missing, as in processTemplateAppendixes; the count is taken
		// before the append and then raised by one.
		boolean bNeedAddImgSrc = addImgSrcIfNeed(arTagName, arTagSrcName);
		int nTagCount = (arTagName.length > arTagSrcName.length ? arTagSrcName.length: arTagName.length);
		if(bNeedAddImgSrc){
			arTagName = this.appendToArray(arTagName,"IMG");
			arTagSrcName = this.appendToArray(arTagSrcName, "SRC");
			nTagCount++;
		}
	    
		int nImgSrcPreIndex = 0; //url属性数值的起始点
		String sSrcPre = null;//前缀地址
		try {
			for(int nTagIndex=0;nTagIndex<nTagCount;nTagIndex++){
				String currTagName    = arTagName[nTagIndex];
				String currTagSrcName = arTagSrcName[nTagIndex];
				HtmlElementFinder imgFinder = new HtmlElementFinder(sText);
				HtmlElement element ;
				while((element = imgFinder.findNextElement(currTagName,true))!= null){
					if(_bRemoveExtraAttribute){
						element.removeAttribute("ignoreapd");
					}
					// Only elements carrying OLDSRC are rewritten: the link attribute becomes
					// prefix plus OLDSRC, so prefix '/apd/' with 'logo.png' gives '/apd/logo.png'.
					// With removal on, the three markers are then dropped.
					String strSrc = element.getAttributeValue(ATTRIBUTE_OLDSRC);
					if(strSrc!=null){
						//轮流取数组中的值，而不是始终取出第一个值
						sSrcPre = _pImgSrcPre[nImgSrcPreIndex++];
						//每个url属性赋不同的值，即前缀值，如：　http://203.0.113.14/ || http://203.0.113.15/. 然后循环往复
						strSrc = sSrcPre + strSrc;
						//初始值需要复位
						if(nImgSrcPreIndex>=_pImgSrcPre.length){
							nImgSrcPreIndex = 0;
						}
										
						element.setAttribute(currTagSrcName, strSrc);
						if(_bRemoveExtraAttribute){
							element.removeAttribute(ATTRIBUTE_OLDSRC);
							element.removeAttribute(ATTRIBUTE_OLDID);
							element.removeAttribute(ATTRIBUTE_RELATED);
						}
					}
					imgFinder.putElement(element);
				}
				sText = imgFinder.getContent();
			}
			return sText;
		} catch (Exception ex) {
			// Any failure during the passes is wrapped with code 2.
			throw new WCMException(2,I18NMessage.get(Template.class, "Template.label21", "使用图片过滤器提取模板正文内容失败"),ex);
		}
	}
	
	/**
	 * 把一个新增加的字符串放在数组的最后返回
	 */
	private String[] appendToArray(String[] strs, String _sStr){
		// Example: ['LINK','SCRIPT'] plus 'IMG' gives ['LINK','SCRIPT','IMG']; the input array
		// itself is not changed.
		int nLength = strs.length;
		String[] newArray = new String[strs.length+1];
		System.arraycopy(strs, 0, newArray, 0, nLength);
		System.arraycopy(new String[]{_sStr}, 0, newArray, nLength, 1);
		return newArray;
	}
	
	/**
	 * 公共的批量类似创建模板方法
	 * @param _toChannels 待创建模板的栏目
	 * @param _srcTemplate 源母板（栏目列表母板、栏目详细母板）
	 * @return
	 * @throws WCMException
	 */
	public Reports copyVisualTempToChnls(Channels _toChannels,Template _srcTemplate)throws WCMException{
		// Only a template whose VISUAL property is true can be copied, and a null channel list is
		// rejected.
		if (_srcTemplate == null || !_srcTemplate.getPropertyAsBoolean("VISUAL",
				false)) {
			throw new WCMException("源模板为空，或指定的模板不是可视化模板。");
		}
		if (_toChannels == null) {
			throw new WCMException("要创建模板的栏目为空。");
		}
		
		// A fresh report for each run; copyWidgetInstances adds warnings to this same field.
		this.m_oReports=new Reports("");
		
		int nToChannelId = 0;
		Channel currChannel = new Channel();
		String sResultIds="";
		IPublishElement publishElement = null;
		Template newTemplate = null;
		// Each channel gets its own clone. The first failure records a failed entry and then
		// aborts the whole run with an exception; templates and configs already saved for earlier
		// channels stay saved.
		for (int i = 0; i < _toChannels.size(); i++) {
			currChannel = (Channel) _toChannels.getAt(i);
			if (currChannel != null) {
				try {
					// 获取当前栏目ID
					nToChannelId = currChannel.getId();
					// 获取栏目对应的发布元素
					publishElement = PublishElementFactory.lookupElement(
							101, nToChannelId);
					
					//产生克隆的模板
					newTemplate = (Template) _srcTemplate.cloneToNewObj();
					// The clone gets a name unique within its root and is placed in the channel's
					// publish folder before it is saved.
					newTemplate.setName(getNewTempName(newTemplate));
					newTemplate.setFolder((IPublishFolder) publishElement);
					//copy创建规则
					copyWidgetInstances(_srcTemplate,newTemplate);
					// The id is read after copyWidgetInstances, which is where the clone is saved;
					// the caller's VISUAL check guarantees that save happens.
					int nNewTemplateId = newTemplate.getId();
					
					//设置栏目详细页、栏目列表页母板
					User currUser = this.getLoginUser();
					WCMFolderPublishConfig currPublishConfig = new WCMFolderPublishConfig((IPublishFolder) publishElement);
					currPublishConfig.setFolderType(101, nToChannelId);
					currPublishConfig.setDataPath(nToChannelId+"");
					currPublishConfig.canEdit(currUser);
					// A source of type 1 makes the clone the channel's outline template (the id
					// passed as a string); any other type makes it the detail template.
					if(_srcTemplate.getType()==1){
						currPublishConfig.setOutlineTemplateId(nNewTemplateId+"");
						currPublishConfig.save(currUser);
					}else{
						currPublishConfig.setDetailTemplateId(nNewTemplateId);
						currPublishConfig.save(currUser);
					}
					
					//保存产生报表信息
					m_oReports.addSucessedReport("在栏目【"+currChannel+"】下创建模板成功！");
					// New ids are collected as a comma list and converted to int[] after the loop.
					if(CMyString.isEmpty(sResultIds)){
						sResultIds = nNewTemplateId+"";
					}else{
						sResultIds = sResultIds+","+nNewTemplateId;
					}
				} catch (Throwable ex) {
					m_oReports.addFailedReport("在栏目【"+currChannel+"】下创建母板失败！",ex);
					throw new WCMException("类似创建模板出现异常",ex);
				}
			}
		}
		m_oReports.setTitle("类似创建可视化模板");
		// An empty list splits into one empty string, which becomes 0, so a run with no channels
		// reports result ids [0].
		String[] sResult = sResultIds.split(",");
		int[] nResult = new int[sResult.length];
		for(int i=0;i<sResult.length;i++){
			if(CMyString.isEmpty(sResult[i])){
				sResult[i] = "0";
			}
			nResult[i] =  Integer.parseInt(sResult[i]);
		}
		m_oReports.setResultIds(nResult);
		return this.m_oReports;
	}
	private String getNewTempName(Template _template)throws WCMException{
		String sTempName = _template.getName();
		//去掉名称中的"_数字"后缀
		sTempName = _template.getName().replaceAll("(_\\d+)+", "");
		// Every run of underscore-and-digits was removed above, so 'news_3' becomes 'news'. If
		// 'news' is taken in the root and max(tempid) is 120, 'news_121', 'news_122' and so on are
		// tried until one is free.
		int nPostNumber = DBManager.getDBManager().sqlExecuteIntQuery("select max(tempid) from wcmtemplate", new int[0]);
		String sNewTempName = sTempName;
		while(this.existsTempName(sNewTempName, _template.getRootId(), _template.getRootType())){
			nPostNumber++;
			sNewTempName = sTempName+"_"+nPostNumber;
		}
		return sNewTempName;
	}
	
	private boolean existsTempName(String _sTempName,int _rootId,int _rootType)throws WCMException{
		// Counts templates with exactly this name in the given root id and type.
		WCMFilter filter = new WCMFilter("WCMTEMPLATE","TEMPNAME=? and ROOTID=? and ROOTTYPE=?","","");
		filter.addSearchValues(_sTempName);
		filter.addSearchValues(_rootId);
		filter.addSearchValues(_rootType);
		return DBManager.getDBManager().sqlExecuteCountQuery(filter)>0;
	}
	
	/**
	 * copy创建规则
	 * @param _srcTemplate
	 * @param _newTemplate
	 * @throws Exception
	 */
	private void copyWidgetInstances(Template _srcTemplate,Template _newTemplate) throws Exception{
		 // A non-visual source returns without saving the clone; copyVisualTempToChnls has already
		 // checked VISUAL, so on that path the save below always happens.
		 if (!_srcTemplate.getPropertyAsBoolean("VISUAL", false)) {
    	    	return;
    	    }
	    	/**更新语句的参数占位符**/
	    	StringBuffer sbWhere = new StringBuffer();
	    	/**新资源实例的id**/
	    	StringBuffer sbIds = new StringBuffer();
	    	IWidgetInstParameterMgr m_oWidgetInstParameterMgr = (IWidgetInstParameterMgr) DreamFactory.createObjectById("IWidgetInstParameterMgr");
        //解析源模版中的ID属性
        TagDocument tagDoc = TagDocumentReader.read(_srcTemplate.getText());
        // For each TRS_WIDGET id that resolves to an instance, the instance is cloned and saved,
        // its parameters are copied, and one placeholder plus the new id are collected. Ids that
        // do not resolve, including 0, are skipped.
        Iterator iterator = tagDoc.findItems("TRS_WIDGET");
        int nWidgetInstanceId = 0;
        while(iterator.hasNext()){
        	TagItem item = (TagItem)iterator.next();
        	nWidgetInstanceId = item.getIntAttribute("id", 0);
        	WidgetInstance srcWidgetInstance = WidgetInstance.findById(nWidgetInstanceId);
        	//过滤　为ｉｄ为０或者内容型之类没有设置规则的资源实例
        	if(srcWidgetInstance == null){
        		continue;
        	}
        	sbWhere.append("?,");
        	WidgetInstance newWidgetInstance = (WidgetInstance) srcWidgetInstance.cloneToNewObj();
        	newWidgetInstance.save(this.getLoginUser());
        	Map oParameters = m_oWidgetInstParameterMgr.getParameters(srcWidgetInstance);
        	m_oWidgetInstParameterMgr.addParameters(newWidgetInstance, oParameters);
        	sbIds.append(newWidgetInstance.getId()).append(",");
        }
        // With no instances copied, the clone is saved with its text unchanged.
        if(sbWhere.length()<=0){
        	_newTemplate.save(this.getLoginUser());
        	return ;
        }
        // Trailing commas are dropped: '?,?,' becomes '?,?' and '7,8,' becomes '7,8'.
        sbWhere.setLength(sbWhere.length()-1);
        sbIds.setLength(sbIds.length()-1);
        //解析新模版中的ID属性
        tagDoc = TagDocumentReader.read(_newTemplate.getText());
        iterator = tagDoc.findItems("TRS_WIDGET");
        //更新新模板中资源实例的id
        int i = 0;
        String[] sIds = sbIds.toString().split(",");
        // The clone's text is scanned with the same filter, so the n-th resolving tag gets the
        // n-th new id. This relies on both texts listing the same widget tags in the same order.
        while(iterator.hasNext()){
            TagItem item = (TagItem)iterator.next();
            if(WidgetInstance.findById(item.getIntAttribute("id", 0)) == null){
            	continue;
            }
            item.setAttribute("id", sIds[i]);
            i++;
        }
        _newTemplate.setText(tagDoc.toString());
        _newTemplate.save(this.getLoginUser());
        /**
         * 将新资源实例的模板id更新为新模板id，
         * (1,2,3,4,5)--->新模版id(6)
         */
        StringBuffer sbSQL = new StringBuffer();
        sbSQL.append("update ").append("XWCMWIDGETINSTANCE");
        sbSQL.append(" set templateid=? ");
        sbSQL.append(" where ").append("WIDGETINSTANCEID");
        sbSQL.append(" in (");
        sbSQL.append(sbWhere);
        sbSQL.append(")");
        int nNewTemplateId = _newTemplate.getId();
        // The template id goes first to match the placeholder order: 'set templateid=? ... in
        // (?,?)' takes [12,7,8] for template 12 and new instances 7 and 8.
        sbIds.insert(0, nNewTemplateId + ",");
        try {
				// A failed update is logged and added to the run's report as a warning instead of
				// failing the copy.
				DBManager.getDBManager().sqlExecuteUpdate(new String[]{sbSQL.toString()}, 
															CMyString.splitToInt(sbIds.toString(), ","));
		} catch (WCMException e) {
			s_logger.info("类似创建可视化模板时，执行sql更新建立模板与资源实例id的关联时出现错误",e);
			this.m_oReports.addWarnedReport("可视化模板【"+_newTemplate+"】与资源实例id关联时出错！",e);
		}
		
	}
	/**
     * 获取当前用户对象
     * @return
     */
    private User getLoginUser(){
       return com.calbedor.cms.ContextHelper.getLoginUser();
    }
}
