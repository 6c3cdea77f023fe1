/*
 * Manages publishing templates: saving them with validation and type defaults, deleting them,
 * looking them up by folder, root or ancestor chain, and turning resources referenced in template
 * HTML into template appendix files and relation rows. On save, save() runs prepareSave(), then
 * getNewContent(), which rewrites each configured tag attribute to a stored appendix name and
 * stamps bookkeeping attributes on the element. Those attributes let later saves recognise
 * existing appendixes instead of copying them again. Relation rows missing from a save's record
 * map are then deleted, along with any appendix no template still uses. The same machinery serves
 * processTemplateAppendixes(), and getTextWithImgFilter() maps the stamped names back to preview
 * paths. A second area clones visual templates and their widget instances into channels.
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
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.cache.ICacheMgr;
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

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class TemplateMgr
{
	/**
	 * Marks an element whose resource must be left alone by the appendix scans; its presence
	 * alone, not its value, causes the skip.
	 */
	private final static String ATTRIBUTE_IGNOREAPD = "IGNOREAPD";
	/**
	 * Set to "1" on elements whose resource has been turned into a template appendix.
	 */
	private final static String ATTRIBUTE_RELATED="RELATED";
	/**
	 * Holds the appendix id as text; isExistsTemplateApdRelation parses it back and needs it to be
	 * a valid integer.
	 */
	private final static String ATTRIBUTE_OLDID="OLDID";
	/**
	 * Holds the stored appendix file name, which getTextWithImgFilter prefixes with the preview
	 * root.
	 */
	private final static String ATTRIBUTE_OLDSRC="OLDSRC";

	private final static char CHAR_QUOTE = '\"';	
	private static Logger s_logger = Logger.getLogger(TemplateMgr.class);
	/**
	 * Shared parse manager used for notifications, parsing and appendix upload; created once per
	 * instance in the constructor.
	 */
	private TemplateParseMgr m_parseMgr = null;
	public TemplateMgr()
	{
		m_parseMgr = (TemplateParseMgr)DreamFactory.createObjectById("TemplateParseMgr");
	}

	/**
	 * 保存模板，如果模板内容已经改变，则进行重新解析分配.
	 * @param tObj Template 要保存的模板对象
	 * @param filePath String 未使用
	 * @param save boolean 是否处理模板正文
	 * @param appendMode int 附件同名时的处理方式
	 * @return Template 业务上的模板对象
	 * @throws WCMException
	 *             操作不合法、保存失败时候抛出异常
	 */
	public Template save(Template tObj,String filePath,boolean save, int appendMode) throws WCMException
	{
		// Delegates with an empty upload map, so only resources already on disk or reachable by
		// URL can become appendixes, and notification is always on.
		HashMap localFiles = new HashMap();
		return save(tObj,localFiles,save,appendMode,true);
	}
	
	/**
	 * 保存模板，如果模板内容已经改变，则进行重新解析分配.
	 * @param tempObj Template 要保存的模板对象
	 * @param needNotify boolean 是否通知模板解析管理器
	 * @return Template 业务上的模板对象
	 * @throws WCMException
	 *             操作不合法、保存失败时候抛出异常
	 */
	public Template save(Template tempObj, HashMap localFiles,boolean save, int appendMode, boolean needNotify) throws WCMException
	{	
		// Null is rejected before validate(), and validation errors propagate with their own codes
		// because they are raised outside the try block.
		if (tempObj == null)
		{
			throw new WCMException(10, 
					I18NMessage.get(TemplateMgr.class,"TemplateMgr.label1",  "当前模板为空,无法进行保存!"));
		}else{
			validate(tempObj);		
		}
		try
		{
			// Both flags are read before prepareSave(), which can overwrite TEMPTEXT, so they
			// reflect what the caller changed.
			boolean blIsAdd = tempObj.isAddMode();
			boolean blChange = !blIsAdd && (tempObj.isChangeProperty("TEMPTEXT"));
			tempObj = prepareSave(tempObj,localFiles, save,appendMode);

			// Clears the parsed flag only for edits of an existing template whose text changed.
			if (blChange)
				tempObj.setParsed(false);

			tempObj.save(ContextHelper.getLoginUser());
			// New templates get an "added" notification, edited ones a "modified" one only when
			// their text changed; property-only edits send nothing.
			if(needNotify){
				if (blIsAdd)
				{
					m_parseMgr.notifyTemplateAdded(tempObj);
				}else if (blChange){
					m_parseMgr.notifyTemplateModified(tempObj);
				}
			}
			return tempObj;
		}catch(Exception ex){
			// Any failure inside the try, including file copy, appendix or database errors, is
			// wrapped with code 1100.
			throw new WCMException(1100,
					I18NMessage.get(TemplateMgr.class,"TemplateMgr.label22",  "保存模板失败."),ex);
		}
	}
	
	/**
	 * 删除指定的模板对象.
	 * @param tObj Template the do to be deleted.
	 * @throws WCMException
	 *             操作不合法、保存失败时候抛出异常
	 * @return true/false for delete the template successfully/not.
	 */
	public boolean delete(Template tObj) throws WCMException
	{   
		// Dependent data goes first (appendix ownership, employ records, parse-manager state,
		// cache entries), and the template row is deleted last; success means the delete reported
		// exactly one row.
		boolean bSucc = false;
		
		if(tObj == null)
			throw new WCMException(10, "Valid template required!");
		// 先删除模板-TRS_FILE对象的所属关系，
		// 再通知模板Mgr, Earse掉编译后的对象
		tObj.clearAppendixes();
		((TemplateEmployMgr)DreamFactory.createObjectById("TemplateEmployMgr")).clearEmploysOfTemplate(tObj);

		TemplateParseMgr parseMgr = (TemplateParseMgr)DreamFactory.createObjectById("TemplateParseMgr");
		parseMgr.notifyTemplateDeleted(tObj);
		//清除TemplateCache中tObj的不同路径缓存
		ICacheMgr templateCache = (ICacheMgr)DreamFactory.createObjectById("TemplateCacheMgr");
		templateCache.notifyOnDelObj(tObj, 3);
		
		//删除模板
		bSucc = tObj.delete(ContextHelper.getLoginUser()) == 1;
		return bSucc;
	}
	
	/**
	 * 预览模板.
	 * @param objRoot Template root the related template
	 * @throws WCMException
	 *             操作不合法、保存失败时候抛出异常
	 * @return String 业务上的模板对象的真实编译之后的文本内容
	 */		
	public String preview(Template objRoot) throws WCMException
	{
		String sContent = "";
		if (objRoot == null)
			throw new WCMException(10, 
				I18NMessage.get(TemplateMgr.class,"TemplateMgr.label2",  "无效的模板对象,无法预览!"));

		FilesMan files = FilesMan.getFilesMan();

		// Renders the text through the template's own image filter, rooted at the appendix path of
		// the template's root, so relative appendix names resolve for viewing.
		String sRoot = files.getTemplateAppendixPath(
		objRoot.getRootType(), objRoot.getRootId(),
		1, true);
		
		sContent = objRoot.getTextWithImgFilter(sRoot, true);
		return sContent;
	}

	/**
	 * 获取指定ROOT的所有模板附件
	 * @return TempAppendixes 所有模板附件
	 * @throws WCMException
	 *             操作不合法、获取模板转换逻辑对象失败时候抛出异常
	 */
	public TempAppendixes getTempAppendixesInRoot(int rootType, int rootId, WCMFilter filter) throws WCMException
	{		
		TempAppendixes appendixes = null;

		try
		{
			// Root type and id are ints, so they are concatenated into the WHERE clause; a caller
			// filter is then merged on top.
			String sWhere ="ROOTID="+rootId+" AND ROOTTYPE="+rootType;
			WCMFilter sWCMFilter =new WCMFilter("",sWhere,"");
			if(filter != null)
				sWCMFilter.mergeWith(filter);

			appendixes = new TempAppendixes(ContextHelper.getLoginUser());			
			appendixes.open(sWCMFilter);
		}catch(Exception ex)
		{
			throw new WCMException(1100,
					"Failed to query and fetch template appendixes in the folder root!",
					ex);
		}

		return appendixes;
	}

	/**
	 * 查询所有父文件夹类型为folder的模板的List
	 * @param folder IPublishFolder:Published Folder 的实例.
	 * @param tempType 指定的模板类型
	 * @return Templates 从数据库查询返回的Templates实例
	 * @throws WCMException
	 *             操作不合法、查询模板对象失败时候抛出异常
	 */
	public Templates getManagedTemplates(IPublishFolder folder, int tempType, WCMFilter filter, boolean needSubFolders) throws WCMException
	{
		// With tempType -1 no type condition is added; any other value restricts the query to that
		// type.
		if(folder == null)
			throw new WCMException(10, "Valid folder required!");

		Templates templates = null;		
		try
		{
			WCMFilter sWCMFilter = null;
			StringBuffer buffer = new StringBuffer();
			int nFolderType = folder.getType();
			int nFolderId = folder.getId();

			// A root folder with needSubFolders queries by ROOTTYPE/ROOTID, which covers every
			// folder under that root in one query; otherwise only templates directly in this
			// folder are matched.
			if (folder.isRoot() && needSubFolders)
			{
				buffer.append("ROOTTYPE= ?");				
				buffer.append(" AND ROOTID= ?");
			}else{
				buffer.append("FOLDERTYPE= ?");
				buffer.append(" AND FOLDERID= ?");
			}
			
			if (tempType != -1)
			{
				buffer.append(" AND TEMPTYPE= ?");
			}
			sWCMFilter = new WCMFilter("", buffer.toString(), ""); 
			// The values bind positionally: folder type, folder id, then the type when given, so
			// their order must match the placeholders built above.
			sWCMFilter.addSearchValues(nFolderType);
			sWCMFilter.addSearchValues(nFolderId);
			
			if (tempType != -1)
			{
				sWCMFilter.addSearchValues(tempType);
			}
			buffer.setLength(0);
			if(filter != null)
				sWCMFilter.mergeWith(filter);

			templates = new Templates(ContextHelper.getLoginUser());
			templates.open(sWCMFilter);
			
			// For a non-root folder the subtree is collected by recursion with needSubFolders
			// true, skipping deleted children; each child's results are appended and its
			// collection cleared.
			if (needSubFolders && (!folder.isRoot()))
			{
				IPublishElements subFolders = folder.getChildren();
				if (subFolders != null)
				{
					int nSize = subFolders.size();
					IPublishFolder subFolder = null;
					Templates subTemplates = null;
					
					for (int i = 0;i<nSize; i++)
					{
						subFolder = (IPublishFolder)subFolders.get(i);
						if (!subFolder.isDeleted())
						{
							subTemplates = getManagedTemplates(subFolder,
									tempType, filter, true);
							if(subTemplates != null && !subTemplates.isEmpty())
							{
								templates.addWith(subTemplates);
								subTemplates.clear();
							}
						}
					}
				}
			}
		
			// The root query can return templates whose folder is gone or deleted, so those are
			// removed here. The loop runs backwards so removeAt does not shift entries not yet
			// checked.
			if (folder.isRoot() && needSubFolders)
			{
				int nSize = templates.size();
				Template temp = null;
				IPublishFolder subFolder = null;
				
				for (int j = nSize - 1; j >= 0; j--)
				{
					temp = (Template)templates.getAt(j);
					if (temp == null)
					{
						templates.removeAt(j, false);
					}else 
					{
						subFolder = temp.getFolder();
						if(subFolder != null && !subFolder.isDeleted())
						{
							continue;
						}else{
							templates.removeAt(j, false);
						}
					}
				}
			}
		}catch(Exception ex)
		{
			throw new WCMException(1100,
				"Failed to query and fetch the managed templates in folder!",
				ex);
		}

		return templates;
	}

	/**
	 * 查询能使用和管理托管管理类型的folder的模板
	 * @param folder IPublishFolder:Published Folder 的实例.
	 * @param tempType 指定的模板类型
	 * @return Templates 从数据库查询返回的Templates实例
	 * @throws WCMException 
	 *             操作不合法、查询模板对象失败时候抛出异常
	 */
	
	public Templates getOptionalTemplates(IPublishFolder folder, int tempType, WCMFilter filter, boolean needParentFolders) throws WCMException
	{
		if(folder == null)
			throw new WCMException(10, "Valid folder required!");

		Templates templates = null;
		try
		{
			// Starts with the folder's own templates only, then appends those of each ancestor
			// until getParent() returns null.
			templates = getManagedTemplates(folder, tempType, filter, false);
			
			if (needParentFolders && (!folder.isRoot()))
			{				
				IPublishFolder parentFolder = null;				
				Templates parentTemplates = null;				
				//父folder不为null，且该folder不是根folder（根folder则无父folder）
				parentFolder = folder.getParent();				
				while ((parentFolder != null))
				{
					parentTemplates = getManagedTemplates(parentFolder,
						tempType, filter, false);
					if(parentTemplates != null && !parentTemplates.isEmpty())
					{
						templates.addWith(parentTemplates);
						parentTemplates.clear();
					}
					parentFolder = parentFolder.getParent();
				}
			}
		}catch(Exception ex)
		{
			throw new WCMException(1100,
				"Failed to query and fetch the optional templates in folder!",
				ex);
		}

		return templates;
	}

	/**
	 * 给树形结构的模板重新分发其附件
	 * @param folder IPublishFolder Content-Folder的实例.
	 * @return Reports 分发结果报告
	 * @throws WCMException
	 *             
	 */
	
	public Reports redistributeAppendixes(IPublishFolder folder, boolean blSubTree) throws WCMException
	{
		// tempType -1 selects every type; blSubTree chooses between the whole subtree and this
		// folder alone.
		Templates templates = getManagedTemplates(folder, -1, null, blSubTree);		
		return redistributeAppendixes(templates);
	}
		
	public Reports redistributeAppendixes(Templates templates)
	{
		// Each template is uploaded independently: a failure is logged and reported, and the loop
		// moves on. The title then counts successes and failures, for example 3 succeeded and 1
		// failed.
		Reports reports = new Reports("");
		if (templates == null || templates.size() <= 0)
		{
			reports.setTitle(I18NMessage.get(TemplateMgr.class,"TemplateMgr.label3",  "不存在需要重新分发附件的模板。"));
			reports.addWarnedReport(I18NMessage.get(TemplateMgr.class,"TemplateMgr.label4",  "不存在需要重新分发附件的模板"),null);
		}else 
		{			
			Template tObj = null;
			for (int i = 0; i < templates.size(); i++)
			{
				tObj = (Template)templates.getAt(i);
				if (tObj != null)
				{

					try
					{
						m_parseMgr.uploadAppendixes(tObj, true);

						reports.addSucessedReport(
							CMyString.format(
								I18NMessage.get(TemplateMgr.class,"TemplateMgr.label5",  "重新分发模板[{0}]的附件成功"),
								new Object[] {tObj}));
					} catch (Exception e)
					{
						s_logger.error("redistribute appendixes failed for template:" +tObj, e);
						reports.addFailedReport(
							CMyString.format(
								I18NMessage.get(TemplateMgr.class,"TemplateMgr.label7",  "重新分发模板[{0}]的附件失败"),
								new Object[] { tObj }),
							e);
					}
				}
			}

			StringBuffer bufMsg = new StringBuffer(256);
			bufMsg.append(I18NMessage.get(TemplateMgr.class,"TemplateMgr.label8",  "重新分发模板附加成功！\n"));
			bufMsg.append(I18NMessage.get(TemplateMgr.class,"TemplateMgr.label9",  "成功分发["));
			bufMsg.append(reports.getSucessedReporter().size());
			bufMsg.append(I18NMessage.get(TemplateMgr.class,"TemplateMgr.label10",  "]个模板；有["));
			bufMsg.append(reports.getFailedReporter().size());
			bufMsg.append(I18NMessage.get(TemplateMgr.class,"TemplateMgr.label11",  "]个模板失败。"));
			reports.setTitle(bufMsg.toString());

			// Empties the caller's collection once processing ends.
			templates.clear();
		}

		return reports;
	}

	/**
	 * 更新嵌套模板的名称的引用。
	 * @param templates 模板集合
	 * @param srcTempName 源模板名称
	 * @param dstTempName 目标模板名称
	 */
	public void updateNestedTemplateName(Templates templates, String srcTempName, String dstTempName)
		throws WCMException
	{
		if (templates == null || templates.size() <= 0)
		{
			return ;
		}
		
		// Both names are trimmed before comparison; the match against TEMPNAME is exact and
		// case-sensitive.
		if (srcTempName == null || (srcTempName = srcTempName.trim()).length() <= 0)
			throw new IllegalArgumentException("Source template name is null.");
		if (dstTempName == null || (dstTempName = dstTempName.trim()).length() <= 0)
			throw new IllegalArgumentException("Target template name is null.");
			
		Template template = null;		
		for (int i = 0; i < templates.size(); i++)
		{
			template = (Template)templates.getAt(i);
			if (template == null)
			{
				continue;
			}
			TagDocument document = null;
			try{
				// Templates that fail to parse are logged and skipped, so one broken template does
				// not stop renaming in the rest.
				document = m_parseMgr.parse(template);
			}catch(Exception ex)
			{
				s_logger.info("Template["+template+"] has parse error:",ex);
				continue;
			}

			boolean blModified = false;
			String name = null;
			TagItem item = null;
			Iterator iter = document.findItems("TRS_TEMPLATE");
			while(iter.hasNext())
			{
				item = (TagItem)iter.next();
				// A null item ends the scan of this template's tags.
				if (item == null)
				{
					break;
				}
				
				name = item.getAttribute("TEMPNAME");
				if (srcTempName.equals(name))
				{
					item.setAttribute("TEMPNAME", dstTempName);
					blModified = true;
				}
			}
			
			// 如果本模板存在改动则对本模板进行保存
			if (blModified)
			{
				// Only templates where at least one TRS_TEMPLATE reference was renamed are
				// re-serialised and saved.
				template.setText(document.toString());
				template.save();
			}
		}
	}

	/**
	 * 校验模板合法性
	 * @param tObj
	 * @throws WCMException
	 */
	private void validate(Template tObj) throws WCMException
	{
		if(tObj == null)
			throw new WCMException(10,
					I18NMessage.get(TemplateMgr.class,"TemplateMgr.label12",  "模板为空！"));
		
		// The name must have a non-blank value, and the root id must be non-zero.
		if((tObj.getName() == null) || (tObj.getName().trim()).length()==0)
			throw new WCMException(10,
					I18NMessage.get(TemplateMgr.class,"TemplateMgr.label13",  "模板名称为空！"));
		
		if (tObj.getRootId() == 0)
        {
            throw new WCMException(1106, I18NMessage.get(TemplateMgr.class,
            		"TemplateMgr.label14",  "模板所属站点没有设置！"));
        }
	}
	


	/*
	 * ************* 下面的一些方法负责正文信息的处理
	 */

	/**
	 * 在正文中进行图片相关的处理，生成新的模板正文内容信息; <br/>
	 * 	1.	首先,检查各个正文内容中图片地址，判断是否为本系统上存在的文件，
	 * 		如果为系统上存在的文件，则直接在正文中替换成服务器端地址。<br/>
	 * 	2.	如果为网络连接或者本地文件，则将正文图片保存、记录在“模板-附件关系”中。<br/>
	 * @return Template 处理过正文的模板对象
	 */
	private Template prepareSave(Template pObj, HashMap localFiles, boolean save, int appendMode) throws Exception
	{
		
		if (pObj == null)
		{
			throw new WCMException(20,
					I18NMessage.get(TemplateMgr.class,"TemplateMgr.label15",  "模板为空，无法保存！"));
		}

		// Only checks for null here; blank names have already been rejected by validate().
		if (pObj.getName() == null)
		{
			throw new WCMException(10, 
					I18NMessage.get(TemplateMgr.class,"TemplateMgr.label16",  "模板名称为空，无法保存！"));
		}	
		
		// Content is processed before the type default so the appendix handling sees the template
		// in its current add or edit state.
		pObj = processContent(pObj, localFiles, save, appendMode);
		//设置模板类型
		setDefaultTypeIfNecessary(pObj);

		return pObj;
	}

	private void setDefaultTypeIfNecessary(Template tObj) throws WCMException
	{	
		// Only a new template with no explicit TEMPTYPE gets a type guessed from its name;
		// existing templates keep theirs.
		if (tObj.isAddMode() && (tObj.getProperty("TEMPTYPE") == null))
		{
			tObj.setType(Template.guessTypeByName(tObj.getName()));  
		}	
	}

	public Template processContent(Template tObj, HashMap localFiles, boolean save, int appendMode) throws Exception
	{
		// Leaves the text untouched when the caller skips content handling, or when an existing
		// template has no new TEMPTEXT.
		if(!save)
			return tObj;

		if(!tObj.isAddMode()&& (tObj.getNewProperty("TEMPTEXT")==null))
			return tObj;

		Template objTmpl = tObj;
		
		String sContent = getNewContent(objTmpl,localFiles, appendMode);
		DBManager dbMgr = DBManager.getDBManager();
		// Stores the rewritten text wrapped in a CDBText built for the current database type.
		objTmpl.setProperty("TEMPTEXT", 
			new CDBText(dbMgr.getDBTypeAsInt(), sContent));
		
		return objTmpl;
	}

	/**
	 * 生成并保存正文内容.
	 * @return String 最终处理好的正文内容
	 */
	private String getNewContent(Template tObj,HashMap localFiles, int appendMode) throws Exception
	{		
		// A new template gets its id here, before any appendix relation rows are written that
		// refer to it.
		if(tObj.isAddMode())
			tObj.setNextId();
		
		String sSuffix = tObj.getFinalPropertyAsString("TEMPEXT","html");
		// XML templates are returned without any resource scanning.
		if("XML".equalsIgnoreCase(sSuffix))
			return getContent(tObj);
		
		String[] sTempTag = PublishServerConfigMapper.getTemplateTagsHavingSrc();
		String[] sTempAttr = PublishServerConfigMapper.getTemplateTagSrcAttributeNames();

		String sContent = getContent(tObj);
		
		if(sTempTag == null || sTempAttr == null)
			return sContent;
		
		String sAppendixFolder = CMyString.setStrEndWith(
				FilesMan.getFilesMan().getTemplateAppendixPath(
				tObj.getRootType(), tObj.getRootId(), 0, true), File.separatorChar);
		
		// Records map each resource reference to the appendix it resolved to. They serve repeat
		// references within this save, and at the end delTempApdRel() keeps exactly the relation
		// ids they hold. bBackup is a one-element array so helpers can raise the "appendixes
		// modified" flag.
		HashMap oRecordMap = new HashMap(5, 1.0f);
		boolean[] bBackup = new boolean[1];
		bBackup[0] = false;
		HtmlElementFinder htmlFinder = null;
		
		// Tag and attribute names are paired by index, and only up to the shorter list's length.
		int tempSize = sTempTag.length > sTempAttr.length ? sTempAttr.length : sTempTag.length;
		
		for(int i = 0; i < tempSize; i++)
		{
			// Each tag pass re-parses the content produced by the previous pass, so rewrites from
			// earlier tags carry forward.
			htmlFinder = new HtmlElementFinder(sContent);
			HtmlElement element = null;
			String tag = sTempTag[i];
			String attr = sTempAttr[i];
			while((element=htmlFinder.findNextElement(tag, true))!=null)
			{				
				String sRes = element.getAttributeValue(attr);				
				if(!CMyString.isEmpty(sRes) && element.getAttribute(ATTRIBUTE_IGNOREAPD)==null)
				{
					// The file name is the part after the last backslash or, if there is none,
					// after the last slash; "img/a.gif" gives "a.gif".
					int nIdx = sRes.lastIndexOf('\\');
					if(nIdx < 0)
						nIdx = sRes.lastIndexOf('/');
					String fileName = sRes.substring(nIdx+1);
					ImgRec imgRec = (ImgRec)oRecordMap.get(sRes);				
					// A reference already resolved in this save reuses its record, so the same
					// file is not copied or related twice.
					if (imgRec != null)
					{
						setElementAttribute(element, attr, imgRec);
					}
					else if (isExistsTemplateApdRelation(tObj.getId(), element, attr))
					{
						putNewHTMLRecord(oRecordMap, sRes, 
							Integer.parseInt(element.getAttributeValue("OLDID")), 
							element.getAttributeValue("OLDSRC"));
	
						if (appendMode == 1)
						{
							String srcFilePath = (String)localFiles.get(fileName.toLowerCase());
							if(!CMyString.isEmpty(srcFilePath))
							{
								CMyFile.copyFile(srcFilePath, sAppendixFolder+fileName);
								bBackup[0] = true;
								String sType = element.getAttributeValue("type");
								if ("link".equals(tag.toLowerCase())&&"text/css".equalsIgnoreCase(sType))
								{
									processCSSFile(fileName, tObj,localFiles, appendMode, oRecordMap, bBackup);
								}
							}
	
						}
					}else{
						//屏蔽无用属性
						removeExtraAttributes(element);
					
						String srcFilePath = null;
						if(localFiles!=null && localFiles.size() > 0)
							srcFilePath = (String)localFiles.get(CMyFile.extractFileName(sRes,null).toLowerCase());
						// Resolves only when an uploaded file exists, the name fails the "W0"
						// validity check, or a mapped W0 file exists. The assignment inside the
						// condition runs only when the first two tests fail.
						if(!CMyString.isEmpty(srcFilePath)
								||!FilesMan.isValidFile(fileName, "W0")
								||CMyFile.fileExists(srcFilePath=FilesMan.getFilesMan().mapFilePath(fileName, 0)+fileName))
						{
							TempAppendix objApd = null;
							if(CMyString.isEmpty(srcFilePath))
							{
								objApd = processAppendix(tObj, sRes, null, sAppendixFolder,appendMode, bBackup);
							}else{
								objApd = processAppendix(tObj, sRes, CMyFile.extractFilePath(srcFilePath), sAppendixFolder,appendMode, bBackup);
							}				
							
							if (objApd == null)
							{
								// When no appendix was produced, the original reference is written
								// back unchanged.
								element.setAttribute(attr,sRes);
							}
							else{
								String sType = element.getAttributeValue("type");
								if ("link".equals(tag.toLowerCase())&&"text/css".equalsIgnoreCase(sType))
								{
									processCSSFile(fileName, tObj,localFiles, appendMode, oRecordMap, bBackup);
								}
								String sApdFile = objApd.getFile();
								// Stamps the appendix name and id so a later save can recognise
								// this reference through isExistsTemplateApdRelation().
								element.setAttribute(ATTRIBUTE_OLDSRC, sApdFile,CHAR_QUOTE);
								element.setAttribute(ATTRIBUTE_OLDID, String.valueOf(objApd.getId()),CHAR_QUOTE);
								element.setAttribute(attr, sApdFile,CHAR_QUOTE);
								element.setAttribute(ATTRIBUTE_RELATED, "1",CHAR_QUOTE);
								putNewHTMLRecord(oRecordMap, sRes, objApd.getId(), sApdFile);
							}
							
							
						}
					}
				}
				
				// Each element, changed or not, is handed back so the finder's rebuilt content
				// includes it.
				htmlFinder.putElement(element);
			}
			
			sContent = htmlFinder.getContent();
		}
		
		boolean isFindBackground = false;
		
		// Background images are matched by a regex on the final text; group 2 holds the URL, and
		// these are registered as appendixes without rewriting the text.
		Matcher matcher = Template.m_oBackgroundImagePattern.matcher(sContent);
		
		if(s_logger.isDebugEnabled())
		{
			s_logger.debug(localFiles);
		}
		while(matcher.find())
		{
			String res = matcher.group(2);
			int nIdx = res.lastIndexOf('\\');
			if(nIdx<0)
				nIdx = res.lastIndexOf('/');
			String fileName = res.substring(nIdx+1);
			
			ImgRec imgRec = (ImgRec)oRecordMap.get(res);
			if (imgRec != null)
			{
				continue;
			}
			
			// An existing relation to an appendix of this file name is kept; in mode 1 an uploaded
			// file of that name is also copied over the stored one.
			int nbgAppendId = queryTemplateApdRelationId(tObj.getId(), fileName);
			if(nbgAppendId > 0)
			{
				// This record is keyed by the lowercased file name, not by the matched text, so
				// the lookup above by the raw match will not find it.
				putNewHTMLRecord(oRecordMap, CMyFile.extractFileName(res,null).toLowerCase(), nbgAppendId, res);
				
				
				if(appendMode != 1)
				{
					continue;
				}
				String srcfile = (String)localFiles.get(fileName.toLowerCase());
				if(CMyString.isEmpty(srcfile))
					continue;
				
				CMyFile.copyFile(srcfile, sAppendixFolder+fileName);
				bBackup[0] = true;
			}
			
			String srcfile = (String)localFiles.get(fileName.toLowerCase());
			if(CMyString.isEmpty(srcfile) && FilesMan.isValidFile(fileName, "W0"))
			{
				srcfile = FilesMan.getFilesMan().mapFilePath(fileName, 0)+fileName;
			}
			
			// References with no upload and no mapped W0 file on disk are skipped.
			if(CMyString.isEmpty(srcfile) || !CMyFile.fileExists(srcfile))
				continue;
			
			TempAppendix objApd = processAppendix(tObj, res,CMyFile.extractFilePath(srcfile), sAppendixFolder,appendMode, bBackup);
			if (objApd == null)
			{
				continue;
			}
			
			String sRes = objApd.getFile();
			putNewHTMLRecord(oRecordMap, res, objApd.getId(), sRes);
			
			isFindBackground = true;
		}
		
		if(s_logger.isDebugEnabled() && !isFindBackground)
		{
			s_logger.debug(Template.m_oBackgroundImagePattern);
			s_logger.debug(sContent);
		}
		// Relations of this template whose appendix id is not in the record map are removed here,
		// which drops appendixes no longer referenced.
		delTempApdRel(tObj, oRecordMap);

		if (bBackup[0])
			tObj.setApdModified(true);

		// htmlFinder stays null only when no tag pair was processed; then the text is returned as
		// it was read.
		if(htmlFinder==null)
			return sContent;

		return htmlFinder.getContent();
	}

	/**
	 * Works on the copy of the stylesheet already in the appendix folder; if it is not there,
	 * nothing happens.
	 */
	private void processCSSFile(String fileName,Template tObj,HashMap localFiles,
			int appendMode,HashMap oRecordMap,boolean[] bBackup) throws WCMException, CMyException
	{
		FilesMan files = FilesMan.getFilesMan();
		String dstapndPath = files.getTemplateAppendixPath(tObj.getRootType(), 
				tObj.getRootId(), 0, true);
		CSSResourceProcessor cssProcessor = new CSSResourceProcessor();
		String srcFile = dstapndPath + fileName;
		if(!CMyFile.fileExists(srcFile))
			return ;
		
		// The charset is detected once and reused for writing, so the rewritten file keeps its
		// original encoding.
		String sCharset = CharsetDetector.detect(srcFile);
		
		String content = null;
		
		try {
			content = CMyFile.readFile(srcFile,sCharset);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(TemplateMgr.class,
					"TemplateMgr.label17",  "读取样式文件失败！[File=")
					+ fileName + "]", e);
		}
		
		// A null result from the processor means the stylesheet needs no handling, and the file is
		// left untouched.
		content = cssProcessor.processConent(content, localFiles, dstapndPath);
		if(content == null)//表示可以忽略掉
			return ;
		
		String[] oRelateFiles = cssProcessor.getRelateFiles();
		for (int i = 0; i < oRelateFiles.length; i++) {
			String fullFileName = oRelateFiles[i] ;
			
			String srcfile = dstapndPath;
			// Each file referenced by the stylesheet is taken from the uploaded file's directory
			// when one was uploaded under that name, otherwise from the appendix folder itself.
			if(!localFiles.isEmpty() && localFiles.containsKey(fullFileName.toLowerCase()))
			{
				srcfile = (String)localFiles.get(fullFileName.toLowerCase());
				srcfile = CMyFile.extractFilePath(srcfile);
			}
			//加入缓存map
			TempAppendix objApd = processAppendix(tObj, fullFileName, srcfile, dstapndPath, appendMode, bBackup);
			
			if (objApd == null)
				continue;
			putNewHTMLRecord(oRecordMap, fullFileName, objApd.getId(), fullFileName);	
		}
		
		//将其写入磁盘			
		CMyFile.writeFile(dstapndPath+fileName, content,sCharset);	
	}

	private void removeExtraAttributes(HtmlElement element)
	{
		element.removeAttribute(ATTRIBUTE_RELATED);
		element.removeAttribute(ATTRIBUTE_OLDSRC);
		element.removeAttribute(ATTRIBUTE_OLDID);
	}

	/**
	 * The map key is the reference as it appears in the content, while the record's pubSrc is set
	 * equal to oldSrc. setElementAttribute therefore writes the stored appendix name back into the
	 * element.
	 */
	private void putNewHTMLRecord(HashMap oRecordMap, String pubSrc, int oldId, String oldSrc)
	{
		ImgRec imgRec = new ImgRec();
		imgRec.oldId = oldId;
		imgRec.oldSrc = oldSrc;		
		imgRec.pubSrc = imgRec.oldSrc;
		oRecordMap.put(pubSrc, imgRec);
	}


	/**
	 * 是否存在HTMLElement中描述模板-附件关系.
	 * @param tempId int 
	 * @param element HtmlElement
	 * @return boolean 
	 */
	private boolean isExistsTemplateApdRelation(int tempId, HtmlElement element, String eleAttrName) throws WCMException
	{
		// A stamped relation counts as valid only if several checks hold. OLDSRC must be non-blank
		// and OLDID an integer, and the file name in the attribute must equal OLDSRC ignoring
		// case. The appendix with that id must exist with exactly that file name, and a relation
		// row must exist for this template.
		boolean bRelation = false;
		String sOldSrc = element.getAttributeValue(ATTRIBUTE_OLDSRC);
		if(sOldSrc == null || (sOldSrc = sOldSrc.trim()).length() <= 0)
			return false;
		
		int oldId = 0;
		try
		{
			oldId = Integer.parseInt(element.getAttributeValue(ATTRIBUTE_OLDID));
		}catch(NumberFormatException ex)
		{
			return false;
		}
		
		String fullsrc=element.getAttributeValue(eleAttrName);
		
		String sSrc = extractFileName(fullsrc,null);
		if(!sOldSrc.equalsIgnoreCase(sSrc))
			return false;
			
		TempAppendix tabApd = TempAppendix.findById(oldId);
		if(tabApd==null || !tabApd.getFile().equals(sSrc))
			return false;
		
		int nCnt = DBManager.getDBManager().sqlExecuteIntQuery(
			"select TempId from WCMTempApdRel where TempId=? and AppendixId=?",
			new int[]{tempId, oldId});
		if(nCnt>0)
		bRelation = true;
		
		return bRelation;
	}
	
	private int queryTemplateApdRelationId(int tempId, String fileName) throws WCMException
	{
		int nRtnId = 0;
		
		DBManager mgr = DBManager.getDBManager();
		// Returns the id of an appendix related to this template whose stored file name equals
		// fileName; a positive value marks an existing relation.
		String sql = "select AppendixId from WCMTempApdRel where TempId=? and exists(select 1 from wcmtempappendix where ApdFile=? and WCMTempApdRel.AppendixId=wcmtempappendix.TempAppendixId)";
		
		ArrayList<Object> sqlArg = new ArrayList<Object>();
		sqlArg.add(new Integer(tempId));
		sqlArg.add(fileName);
		nRtnId = mgr.sqlExecuteIntQuery(sql, sqlArg);
		
		return nRtnId;
	}

	private TempAppendix processAppendix(Template objRoot, String sResSrc, String srcFilePath, String sDstPathRoot, int appendMode, boolean bBackup[]) throws WCMException
	{
		// Only references with an extension and no forbidden file extension can become appendixes.
		if(!isValidRes(sResSrc))
			return null;

		boolean bAppdAssoc = false;
		String sFileName = copyAppendixFile(getFullFileNameFrom(sResSrc,srcFilePath), sDstPathRoot, appendMode);

		// When nothing was copied (no source, duplicate skipped in mode 2, or source missing), the
		// reference's own file name is used. The appendix is then accepted only if that file
		// already exists in the folder.
		if(sFileName == null)
			sFileName = extractFileName(sResSrc,null);
		
		File fAppendFile = new File(sDstPathRoot + sFileName);
		if(!fAppendFile.exists() || fAppendFile.isDirectory())
			return null;

		// Appendix rows are shared per root and file name, so a file already stored for another
		// template in the same root is reused, not duplicated.
		TempAppendix objApd = getTemplateAppendix(objRoot.getRootType(), objRoot.getRootId(), sFileName);
		
		
		if (objApd == null)
		{
			//create an new appendix-record.
			objApd = objRoot.addAppendix(ContextHelper.getLoginUser(), sFileName, false);
			bAppdAssoc = true;
		}
		else if (!hasTempApdRel(objRoot, objApd)) // 本身模板与附件无关系
		{
			bAppdAssoc = true;
		}
		
		// A new relation row is added for a new appendix, or for an existing one not yet linked to
		// this template, and the modified flag is raised.
		if(bAppdAssoc){
			addTempApdRel(objRoot, objApd);
			//建立附件与Template的关系.
			if (!bBackup[0])
				bBackup[0] = true;
		}

		return objApd;
	}

	private boolean isValidRes(String sRes) throws WCMException
	{
		if (CMyString.isEmpty(sRes))
			return false;

		if (sRes.indexOf('.') < 0)
			return false;

		if (FileHelper.isForbidFileExt(sRes))
			return false;

		return true;
	}

	private String copyAppendixFile(String sResSrc, String sDstPathRoot, int appendMode) throws WCMException
	{
		if(CMyString.isEmpty(sResSrc))
			return null;

		// URLs go through an HTTP download; any other path is treated as a local file to copy.
		if (isFromHttp(sResSrc))
		{
			return copyAppendixFileViaHttp(sResSrc, sDstPathRoot, appendMode);
		}

		return copyAppendixFileFromLocal(sResSrc, sDstPathRoot, appendMode);
	}

	private String copyAppendixFileFromLocal(String sResSrc, String sDstPathRoot, int appendMode) throws WCMException
	{
		if (!CMyFile.fileExists(sResSrc))
		{
			s_logger.warn(sResSrc + " not exists!");
			return null;
		}
		
		// The destination name may change, or become null, depending on the duplicate-name mode.
		String fileName = CMyFile.extractFileName(sResSrc);

		fileName = processFileNameIfNecessary(fileName, sDstPathRoot, appendMode);

		if (fileName != null)
		{
			try
			{
				CMyFile.copyFile(sResSrc, sDstPathRoot + fileName);
			}catch(CMyException ex)
			{
				if(s_logger.isDebugEnabled())
				{
					s_logger.error("failed to copy a local file[" + sResSrc + "]!", ex);
				}else{
					s_logger.warn("failed to copy a local file[" + sResSrc + "]!");
				}
			}			
		}
		
		return fileName;
	}

	private String copyAppendixFileViaHttp(String sResSrc, String sDstPathRoot, int appendMode) throws WCMException
	{
		String fileName = null;
		
		fileName = CMyFile.extractHttpFileName(sResSrc);		

		fileName = processFileNameIfNecessary(fileName, sDstPathRoot, appendMode);	

		if (fileName != null)
		{
			try {
				// Download failures are logged and the name is still returned, as in the local
				// case.
				CMy3WLib.getFile(sResSrc, sDstPathRoot + fileName);
			} catch (CMyException e) {
				s_logger.error("failed to get the file via http[" + sResSrc + "]",e);
			}
		}

		return fileName;
	}

	private String processFileNameIfNecessary(String fileName, String sDstPathRoot, int appendMode) throws WCMException
	{
		// exists file with duplicated name
		if (CMyFile.fileExists(sDstPathRoot + fileName)) 
		{
			switch (appendMode)
			{
				case 1:  ; break;
				case 2:  
					fileName= null;
					break;
				case 3: 
					fileName = getNewFileName(fileName, sDstPathRoot);
					break;
				case 4: 
					throw new WCMException(10, I18NMessage.get(TemplateMgr.class,"TemplateMgr.label18",  "存在同名的文件[") + fileName +"]"); 
				default: 
					throw new WCMException(10, I18NMessage.get(TemplateMgr.class,"TemplateMgr.label19",  "无效的附件处理类型!")); 
			}
		}

		return fileName;
	}
	
	private String getNewFileName(String fileName, String folderpath)
	{
		// Splits at the first dot and inserts _1, _2 and so on until the name is free; with
		// logo.png and logo_1.png present, "logo.png" becomes "logo_2.png", and "a.min.css"
		// becomes "a_1.min.css".
		int nIdx = fileName.indexOf(".");
		String sHead = fileName.substring(0, nIdx);
		String sTail = fileName.substring(nIdx, fileName.length());
		
		int nPos = 1;
		
		while (CMyFile.fileExists(folderpath+fileName))
		{
			fileName = sHead + "_" + nPos++ + sTail; 
		}
		
		return fileName;
	}
	
	private String getFullFileNameFrom(String resSrc,String srcFilePath)
	{
		// URLs are used as they are. A srcFilePath naming an existing file is used directly;
		// otherwise it is treated as a directory and the reference's file name is appended.
		if(isFromHttp(resSrc))
			return resSrc;
		
		if(!CMyString.isEmpty(srcFilePath))
		{
			if(isAbsoluteFile(srcFilePath))
				return srcFilePath;
			
			if(File.separator!="/")
				resSrc = CMyString.replaceStr(resSrc,"/",File.separator);
			
			return srcFilePath+CMyFile.extractFileName(resSrc);
		}
		
		// Null means no local source is known, and copyAppendixFile then copies nothing.
		return null;
	}
	
	private boolean isAbsoluteFile(String path)
	{
		if(CMyString.isEmpty(path))
			return false;
		
		// Despite the name, this tests only that the path currently exists as a regular file.
		File tmpfile = new File(path);
		return tmpfile.exists() && tmpfile.isFile();
	}
	
	private void setElementAttribute(HtmlElement element, String attrName, ImgRec imgRec)
	{
		element.setAttribute(ATTRIBUTE_OLDSRC,imgRec.oldSrc,CHAR_QUOTE);		
		
		// OLDID is written only for positive ids, so a record without a valid id leaves any
		// previous OLDID in place.
		if(imgRec.oldId > 0)
			element.setAttribute(ATTRIBUTE_OLDID,String.valueOf(imgRec.oldId),CHAR_QUOTE);
		
		
		element.setAttribute(attrName, imgRec.pubSrc,CHAR_QUOTE);
		element.setAttribute(ATTRIBUTE_RELATED, "1",CHAR_QUOTE);
	}
	
	private String getContent(Template tObj)
	{
		String sCont = "";
		// A new template's text comes from getText(); an existing one uses the pending TEMPTEXT
		// value, which processContent has already checked is not null.
		if(tObj.isAddMode())
			sCont = tObj.getText();
		else
			sCont = tObj.getNewPropertyAsString("TEMPTEXT");
		
		return sCont;
	}	
	
	private void delTempApdRel(Template tObj, HashMap oRecordMap)
	{
		delTempApdRel(tObj, getUsedPicIds(oRecordMap));
	}

	private String getUsedPicIds(HashMap oRecordMap)
	{
		String sIds = "";
		if (oRecordMap != null)
		{
			Collection collRec = oRecordMap.values();
			ImgRec imgRec = null;

			for (Iterator nIt = collRec.iterator(); nIt.hasNext();)
			{
				imgRec = (ImgRec)nIt.next();
				// Joins the recorded appendix ids with commas in map iteration order; for ids 5
				// and 7 the result is "5,7" (or "7,5"). The map is cleared, and an empty map gives
				// null.
				sIds += String.valueOf(imgRec.oldId) + ",";
			}
			oRecordMap.clear();
		}

		return (sIds.length() > 1) ? sIds.substring(0, sIds.length()-1) : null;
	}
	
	private boolean isFromHttp(String fullFileName)
	{
		// Any reference containing "http:" anywhere, in any case, counts as remote.
		return (fullFileName.toLowerCase()).indexOf("http:")>=0;
	}
	
	private TempAppendix getTemplateAppendix(int rootType, int rootId, String fileName) throws WCMException
	{
		TempAppendix tabApd = null;

		if(fileName==null || (fileName=fileName.trim()).length()==0)
			return null;

		StringBuffer sql = new StringBuffer();
		
		sql.append("ROOTID=").append(rootId);
		sql.append(" AND ROOTTYPE=").append(rootType);
		// The file name is escaped with filterForSQL before being placed in quotes; when several
		// rows match, the first is used.
		sql.append(" AND APDFILE=").append("'").append(CMyString.filterForSQL(fileName)).append("'");

		WCMFilter filter = new WCMFilter("", sql.toString(), "");
		TempAppendixes tabApds = TempAppendixes.openWCMObjs(ContextHelper.getLoginUser(),filter);
		if (tabApds == null || tabApds.isEmpty())
		{
			tabApd = null;
		}else
		{
			tabApd = (TempAppendix)tabApds.getAt(0);
		}		
		
		return tabApd;
	}
	
	private boolean hasTempApdRel(Template objRoot, TempAppendix objApd) throws WCMException
	{
		if(objRoot != null && objApd != null)
		{
			try
			{
				String sql = "select count(*) from WCMTempApdRel "
						+ " where tempid="+objRoot.getId()
						+ " and appendixid="+objApd.getId();
				// A database error here is logged and treated as "no relation", which makes the
				// caller add one.
				int nCnt = DBManager.getDBManager().sqlExecuteIntQuery(sql);
				return nCnt>=1;
			}catch(Exception ex){
				s_logger.error(I18NMessage.get(TemplateMgr.class,
						"TemplateMgr.label21",  "查询模板和模板附件是否存在关联关系时发生错误！")
						+ ex.toString());
			}			
			return false;
		}else{
			throw new WCMException(10,
				I18NMessage.get(TemplateMgr.class,
				"TemplateMgr.label20",  "模板或附件对象为空，无法判断！"));
		}
	}
	
	private boolean addTempApdRel(Template objRoot, TempAppendix objApd) throws WCMException
	{
		TempApdRel tabApdRel = new TempApdRel();
		tabApdRel.setTemplateId(objRoot.getId());
		tabApdRel.setTempAppendixId(objApd.getId());
		tabApdRel.insert();
		return true;
	}
	
	private int delTempApdRel(Template tObj, String sIds)
	{
		DBManager mgr = DBManager.getDBManager();
		Connection con = null;
		PreparedStatement st = null;

		// Phase one collects, keyed by appendix id, the relation rows of this template whose
		// appendix is not among the used ids.
		int[] nIds = CMyString.splitToInt(sIds, ",");
		try
		{
			con = mgr.getConnection();
			st = con.prepareStatement(
				"select APPENDIXID,RECID from WCMTEMPAPDREL where TEMPID=?");
			st.setInt(1, tObj.getId());
			ResultSet rs = st.executeQuery();

			Map mapRecds = new HashMap();
			while (rs.next())
			{
				if (isUsedApd(nIds, rs.getInt(1)))
					continue;

				mapRecds.put(new Integer(rs.getInt(1)), new Integer(rs.getInt(2)));
			}
			rs.close();
			st.close();

			if (mapRecds.isEmpty())
				return 0;

			int nCnt = mapRecds.size();
			// Removes those relation rows by their RECID, then counts the relations each appendix
			// still has with any template.
			st = con.prepareStatement("delete from WCMTEMPAPDREL where RECID=?");
			Collection recIds = mapRecds.values();
			for (Iterator it = recIds.iterator(); it.hasNext();)
			{
				st.setInt(1, ((Integer)it.next()).intValue());
				st.executeUpdate();
			}

			st.close();

			st = con.prepareStatement("select count(RECID) from WCMTEMPAPDREL where APPENDIXID=?");
			for (Iterator it = mapRecds.keySet().iterator(); it.hasNext();)
			{
				st.setInt(1, ((Integer)it.next()).intValue());
				rs = st.executeQuery();
				if (rs.next() && (rs.getInt(1) > 0))
				{
					// Appendixes still related to another template are dropped from the delete
					// list; only those left with no relation lose their WCMTEMPAPPENDIX row.
					it.remove();
				}
				rs.close();
			}
			st.close();
			if (mapRecds.isEmpty())
			{
				// Returns the number of relation rows removed, whether or not any appendix rows
				// were deleted. For relations (apd 5, rec 11) and (apd 6, rec 12) with used ids
				// "5", row 12 goes and the method returns 1. Appendix 6 is removed too if nothing
				// else uses it.
				return nCnt;
			}

			st = con.prepareStatement("delete from WCMTEMPAPPENDIX where TEMPAPPENDIXID=?");
			for (Iterator it = mapRecds.keySet().iterator(); it.hasNext();)
			{
				st.setInt(1, ((Integer)it.next()).intValue());
				st.executeUpdate();
			}

			return nCnt;
		}catch(Exception ex)
		{
			// Any database error yields 0; the statement and connection are still released in
			// finally.
			return 0;
		}finally
		{
			if (st != null)
			{
				try
				{
					st.close();
				}catch(Exception ex)
				{
				}
			}
			if (con != null)
			{
				try
				{
					mgr.freeConnection(con);
				}catch(Exception ex)
				{
				}
			}
		}
	}
	
	private boolean isUsedApd(int[] nIds, int nApdId)
	{
		if(nIds.length==0)
			return false;
		
		for(int i=nIds.length-1; i>=0; i--)
			if(nApdId == nIds[i])
				return true;
		
		return false;
	}
	
	private static String extractFileName(String path,String separator)
	{
		int i=-1;
		
		if(separator == null)
		{
			// Tries the platform separator first, then the other one; on a "/" system "img\\a.gif"
			// has no "/", so the backslash split gives "a.gif".
			i = path.lastIndexOf(File.separatorChar);
			if(i<0)
				i = path.lastIndexOf(File.separatorChar=='/'?'\\':'/');
		}
		
		else
			i = path.lastIndexOf(separator);
		
		if(i<0)
			return path;
		return path.substring(i+1);
	}
	
	
	/**
	 * 分发模板正文中引用的附件，并修改正文中的相关路径
	 */
	public String processTemplateAppendixes(Template tObj,String sContent, int appendMode) throws Exception
	{
		if(CMyString.isEmpty(sContent)) return sContent;
		
		String[] sTempTag = PublishServerConfigMapper.getTemplateTagsHavingSrc();
		String[] sTempAttr = PublishServerConfigMapper.getTemplateTagSrcAttributeNames();
		
		if(sTempTag == null || sTempAttr == null)
			return sContent;

		String sAppendixFolder = CMyString.setStrEndWith(
				FilesMan.getFilesMan().getTemplateAppendixPath(
				tObj.getRootType(), tObj.getRootId(), 0, true), File.separatorChar);

		PublishPathCompass pathCompass = new PublishPathCompass();
		IPublishFolder pubFolder = tObj.getRoot();
		
		String sPreview = pathCompass.getPreviewLocalPath(pubFolder);
		sPreview = CMyString.setStrEndWith(sPreview, File.separatorChar);
		String sPublish = pathCompass.getPublishLocalPath(pubFolder);
		sPublish = CMyString.setStrEndWith(sPublish, File.separatorChar);
		
		// Appendixes found here are also copied into the "images" folders under both the preview
		// and the publish path of the template's root.
		String[] sImages ={
				sPreview + "images" + File.separatorChar, 
				sPublish + "images" + File.separatorChar};

		HashMap oRecordMap = new HashMap(5, 1.0f);
		HashMap map = new HashMap();
		boolean[] bBackup = new boolean[1];
		bBackup[0] = false;

		//本来默认解析的变量中没有imgUrl, 所以如果默认解析器中没有，
		//则给它加上
		HtmlElementFinder htmlFinder = null;
		int tempSize = sTempTag.length > sTempAttr.length ? sTempAttr.length : sTempTag.length;
		
		// IMG/SRC is added when the configured pairs lack it, so inline images are always scanned.
		if(addImgSrcIfNeed(sTempTag, sTempAttr))
		{
			sTempTag = appendToArray(sTempTag, "IMG");
			sTempAttr = appendToArray(sTempAttr, "SRC");
			tempSize = tempSize + 1;
		}
		
		for(int i = 0; i < tempSize; i++)
		{
			htmlFinder = new HtmlElementFinder(sContent);			
		
			HtmlElement element = null;
		
			String tag = sTempTag[i];
			String attr = sTempAttr[i];
		
			while((element=htmlFinder.findNextElement(tag, true))!=null)
			{				
				String sRes = element.getAttributeValue(attr);				
				if(!CMyString.isEmpty(sRes) && element.getAttribute(ATTRIBUTE_IGNOREAPD)==null)
				{
					// Images not yet handled (no uploadpic and no oldsrc) are checked for
					// download; HTMLContent decides whether the remote file is still needed, and
					// elements it rejects are passed through unchanged.
					if("IMG".equalsIgnoreCase(tag) && "SRC".equalsIgnoreCase(attr)
							&& CMyString.isEmpty(element.getAttributeValue("uploadpic")) 
							&& CMyString.isEmpty(element.getAttributeValue("oldsrc")))
					{
						//地址中包含"/"时标记为需要下载
						if(sRes.indexOf("/")>=0){
							element.setAttribute("NeedDownload","true");
						}
						/*比较一下这个远程图片是不是已经下载过了，
						如果有下载过，则不再处理该元素*/
						if(!HTMLContent.isNeedDownload(element, sRes)){
							htmlFinder.putElement(element);
							continue;
						}
						//下载没有下载过的图片
						String fullFileName = FilesMan.getFilesMan().getNextFilePathName("U0", CMyFile.extractFileExt(sRes));
						CMy3WLib.getFile(sRes, fullFileName);
						String uploadPic = CMyFile.extractFileName(fullFileName);
						element.setAttribute("uploadpic",uploadPic);
					}
					
					int nIdx = sRes.lastIndexOf('\\');
					if(nIdx < 0)
						nIdx = sRes.lastIndexOf('/');
					String fileName = sRes.substring(nIdx+1);
					ImgRec imgRec = (ImgRec)oRecordMap.get(sRes);				
					if (imgRec != null)
					{
						setElementAttribute(element, attr, imgRec);
					}
					else if (isExistsTemplateApdRelation(tObj.getId(), element, attr))
					{
						putNewHTMLRecord(oRecordMap, sRes, 
							Integer.parseInt(element.getAttributeValue("OLDID")), 
							element.getAttributeValue("OLDSRC"));
						
						if (appendMode == 1 && !CMyString.isEmpty((String)map.get(fileName.toLowerCase())))
						{
							CMyFile.copyFile((String)map.get(fileName.toLowerCase()), sAppendixFolder + fileName);
							bBackup[0] = true;
							String sType = element.getAttributeValue("type");
							if ("link".equals(tag.toLowerCase())&&"text/css".equalsIgnoreCase(sType))
							{
								processCSSFile(fileName, tObj,map, appendMode, oRecordMap, bBackup);
							}
						}
					}else{
						//屏蔽无用属性
						removeExtraAttributes(element);
						// A downloaded image is copied from its mapped U0 location into the
						// appendix folder, and its stored name replaces the reference for the rest
						// of the processing.
						String uploadPic = element.getAttributeValue("uploadpic");
						if(!CMyString.isEmpty(uploadPic))
						{							
							String path = FilesMan.getFilesMan().mapFilePath(uploadPic, 0);							
							CMyFile.copyFile(CMyString.setStrEndWith(path, File.separatorChar)+uploadPic, sAppendixFolder+uploadPic);
							sRes= uploadPic;
						}
					
						String srcFilePath = (String)map.get(CMyFile.extractFileName(sRes,null).toLowerCase());
					
						TempAppendix objApd = null;
						if(CMyString.isEmpty(srcFilePath))
							objApd = processAppendix(tObj, sRes, null, sAppendixFolder,appendMode, bBackup);							
						else
							objApd = processAppendix(tObj, sRes, CMyFile.extractFilePath(srcFilePath), sAppendixFolder,appendMode, bBackup);				
					
						// Copying to the preview and publish image folders happens whether or not
						// an appendix record was produced.
						copyAppendixToDirs(sAppendixFolder,sRes,sImages);
	
						if (objApd == null)
						{
							element.setAttribute(attr,sRes);
						}else
						{
							String sType = element.getAttributeValue("type");
							if ("link".equals(tag.toLowerCase())&&"text/css".equalsIgnoreCase(sType))
							{
								processCSSFile(fileName,tObj,map, appendMode, oRecordMap, bBackup);
							}
							String sApdFile = objApd.getFile();
							element.setAttribute(ATTRIBUTE_OLDSRC, sApdFile,CHAR_QUOTE);
							element.setAttribute(ATTRIBUTE_OLDID, String.valueOf(objApd.getId()),CHAR_QUOTE);
							element.setAttribute(attr, sApdFile,CHAR_QUOTE);
							element.setAttribute(ATTRIBUTE_RELATED, "1",CHAR_QUOTE);
							putNewHTMLRecord(oRecordMap, sRes, objApd.getId(), sApdFile);
						}
							
						}				
				}
				htmlFinder.putElement(element);
			}
			
			sContent = htmlFinder.getContent();
		}
		if (bBackup[0])
			tObj.setApdModified(true);

		if(htmlFinder==null)
			return sContent;

		return htmlFinder.getContent();
	
	}
	
	private boolean addImgSrcIfNeed(String[] sTempTag, String[] sTempAttr)
	{
		// Returns false as soon as an IMG/SRC pair (any case) is found within the paired range;
		// otherwise true, meaning the pair must be appended.
		int tempSize = sTempTag.length > sTempAttr.length ? sTempAttr.length : sTempTag.length;
		for (int i = 0; i < tempSize; i++)
		{			
			String tag = sTempTag[i];
			String attr = sTempAttr[i];
			if("img".equalsIgnoreCase(tag) && "src".equalsIgnoreCase(attr))
				return false;
		}
		return true;
	}
	
	private void copyAppendixToDirs(String sAppendixFolder, String srcAppendixPath, String[] sImages) throws CMyException {
		// Separators are normalised and a leading one dropped, so "/img/a.gif" is looked up as
		// "img" + separator + "a.gif" under the appendix folder, falling back to the bare file
		// name.
		String tailPathName = CMyString.replaceStr(srcAppendixPath, "/", File.separator);
		tailPathName = CMyString.replaceStr(tailPathName, "\\", File.separator);
		
		String fileName = CMyFile.extractFileName(tailPathName);
		
		if(tailPathName.substring(0, 1).equals(File.separator))
			tailPathName = tailPathName.substring(1, tailPathName.length());
		
		String source = "";
		if(CMyFile.fileExists(sAppendixFolder + tailPathName))
			source = sAppendixFolder + tailPathName;
		else
			source = sAppendixFolder + fileName;
				
		for(int i = 0; i < sImages.length; i++)
		{
			// Each target folder receives the file only if a file of that name is not there yet;
			// existing copies are never replaced.
			if(!CMyFile.fileExists(sImages[i] + fileName))
			{
				sImages[i] = CMyString.setStrEndWith(sImages[i], File.separatorChar);
				CMyFile.copyFile(source, sImages[i] + fileName);
			}
		}
	}
	
	/**
	 * 使用图片过滤器提取模板正文内容
	 * @param template 模板对象
	 * @param originalContent 未经过图片过滤器处理的模板正文
	 * @param isPreview 是否为预览模式
	 * @return 经过图片过滤器处理的模板正文，正文为空时返回空字符串
	 */
	public String getTextWithImgFilter(Template template,String originalContent, boolean isPreview) throws WCMException
	{
		if (originalContent == null || originalContent.length() == 0)
			return "";
		
		FilesMan files = FilesMan.getFilesMan();
		
		//模板附件的预览路径
		String sImgRootAfterProcess = files.getTemplateAppendixPath(
				template.getRootType(), 
				template.getRootId(), 
				1, 
				true);
		// With a single root, the round-robin index always returns to 0, so every element uses the
		// preview appendix path.
		String[] dirs = {sImgRootAfterProcess};
		String[] sTempTag = PublishServerConfigMapper.getTemplateTagsHavingSrc();
		String[] sTempAttr = PublishServerConfigMapper.getTemplateTagSrcAttributeNames();
		
		if(sTempTag == null || sTempAttr == null)
			return originalContent;
		//本来默认解析的变量中没有imgUrl, 所以如果默认解析器中没有，
		//则给它加上
		boolean addImg = addImgSrcIfNeed(sTempTag, sTempAttr);
		HtmlElementFinder htmlFinder = null;
		int i = 0;
		int tempSize = sTempTag.length > sTempAttr.length ? sTempAttr.length : sTempTag.length;
		
		if(addImg)
		{
			sTempTag = appendToArray(sTempTag, "IMG");
			sTempAttr = appendToArray(sTempAttr, "SRC");
			tempSize = tempSize + 1;
		}
		
		try
		{
			int index = 0;
			for(; i < tempSize; i++)
			{	
				String tag = sTempTag[i];
				String attr = sTempAttr[i];
				
				htmlFinder = new HtmlElementFinder(originalContent);
				HtmlElement e = null;
				while( (e=htmlFinder.findNextElement(tag, true)) != null) 
				{		
					if (isPreview){
						e.removeAttribute("ignoreapd");					
					}
					String sOldSrc = e.getAttributeValue(ATTRIBUTE_OLDSRC);
					// Only elements stamped with OLDSRC are rewritten: OLDSRC "a.gif" becomes the
					// preview appendix root followed by "a.gif".
					if (sOldSrc != null)
					{
						String pathRoot = dirs[index++];
						String sNewSrc = pathRoot + sOldSrc;
						index = index >= dirs.length ? 0 : index;
						e.setAttribute(attr,sNewSrc);
						//预览模式下去掉用于修改时的临时属性
						if(isPreview)
						{
							e.removeAttribute(ATTRIBUTE_OLDSRC);
							e.removeAttribute(ATTRIBUTE_OLDID);
							e.removeAttribute(ATTRIBUTE_RELATED);
						}
					}
					
					htmlFinder.putElement(e);
				}
				originalContent = htmlFinder.getContent();	
			}				
		}
		catch (Exception ex)
		{
			// Any failure while filtering is wrapped with code 2.
			throw new WCMException(
				2,
				I18NMessage.get(Template.class,"Template.label21",  "使用图片过滤器提取模板正文内容失败"),
				ex);
		}	
		return originalContent;
	}
	
	private String[] appendToArray(String[] src , String e)
	{
		int oldLen = src.length;
		String[] result = new String[src.length+1];
		System.arraycopy(src, 0, result, 0, oldLen);
		System.arraycopy(new String[]{e}, 0, result, oldLen, 1);
		return result;
	}
	
	/**
	 * Per-call report, reset by copyVisualTempToChnls and also written to by copyWidgetInstances,
	 * so that helper must run only after the report has been created.
	 */
	private Reports m_oReports;//处理结果报告
	public Reports copyVisualTempToChnls(Channels targetChannels, Template temp)throws WCMException
	{
		// Only visual templates can be copied, and a channel collection is required.
		if(temp== null || !temp.getPropertyAsBoolean("VISUAL", false))
			throw new WCMException("源模板为空，或指定的模板不是可视化模板。");
		if(targetChannels==null)
			throw new WCMException("要创建模板的栏目为空。");
		
		m_oReports = new Reports("");

		//拼装成功创建的模板id
		int s_channelId = 0;
		Channel chnl = new Channel();
		String suc_channelIds="";

		for (int i=0; i< targetChannels.size();i++){
			chnl= (Channel)targetChannels.getAt(i);
			if(chnl==null)	continue;		
			try {
				s_channelId = chnl.getId();
				// Each channel's publish folder becomes the new template's folder and receives the
				// publish config that points at the copy.
				IPublishElement folder = PublishElementFactory.lookupElement(Channel.OBJ_TYPE, s_channelId);
				
				//拷贝模板
				Template copy_tmp = (Template) temp.cloneToNewObj();
				String newName = getNewTempName(copy_tmp);
				copy_tmp.setName(newName);
				copy_tmp.setFolder((IPublishFolder)folder);
				
				//拷贝模板下配置的组件实例
				copyWidgetInstances(temp, copy_tmp);
				
				int template_id = copy_tmp.getId();
				//设置模板
				User loginUser = getLoginUser();
				WCMFolderPublishConfig wcmFolderPublish = new WCMFolderPublishConfig((IPublishFolder)folder);
				wcmFolderPublish.setFolderType(Channel.OBJ_TYPE, s_channelId);
				wcmFolderPublish.setDataPath(s_channelId+"");
				wcmFolderPublish.canEdit(loginUser);
				
				// A source of type 1 becomes the channel's outline template; any other type
				// becomes its detail template.
				if(temp.getType()==1)
				{			
					wcmFolderPublish.setOutlineTemplateId(template_id+"");			
					wcmFolderPublish.save(loginUser);			
				}else
				{			
					wcmFolderPublish.setDetailTemplateId(template_id);
					wcmFolderPublish.save(loginUser);
				}
				StringBuffer msg = new StringBuffer();
				m_oReports.addSucessedReport(msg
						.append("在栏目【").append(chnl).append("】下创建模板成功！").toString());
				// Despite its name, this list collects the ids of the new templates,
				// comma-separated.
				if(CMyString.isEmpty(suc_channelIds)){
					suc_channelIds = template_id+"";
				}else{
					suc_channelIds += ","+template_id ;
				}
			} catch (Throwable e) {
				StringBuffer msg = new StringBuffer();
				m_oReports.addFailedReport(msg
						.append("在栏目【").append(chnl).append("】下创建母板失败！").toString(),e);
				// The first failure records a failed report, then throws, so later channels are
				// not processed and the report is not returned.
				throw new WCMException("类似创建模板出现异常",e);
			}			
		}
		m_oReports.setTitle("类似创建可视化模板");
		// With an empty channel list the string is empty; split gives one empty entry, which
		// becomes 0, so the result ids are {0}.
		String[] strs = suc_channelIds.split(",");
		int[] arrobjIds = new int[strs.length];
		for(int i=0;i<strs.length;i++){
			if(CMyString.isEmpty(strs[i])) strs[i]="0";
			arrobjIds[i] = Integer.parseInt(strs[i]);
		}		
		m_oReports.setResultIds(arrobjIds);
		return m_oReports;
	}
	
	private String getNewTempName(Template temp) throws WCMException {
		String oldName = temp.getName();
		// Strips every trailing "_number" group, so "list_2_3" becomes "list". If that base name
		// is taken in the root, numbering starts one above the largest template id in the table;
		// for max id 40 the first candidate is "list_41".
		String baseName = oldName.replaceAll("(_\\d+)+", "");
		String newName = baseName;
		DBManager db = DBManager.getDBManager();
		int number = db.sqlExecuteIntQuery("select max(tempid) from wcmtemplate", new int[0]);
		while(existsTempName(newName, temp.getRootId(), temp.getRootType())) {
			number ++;
			newName = baseName+"_"+number;
		}
		return newName;
	}

	private boolean existsTempName(String sTemplateName, int nRootId, int nRootType) throws WCMException{
		boolean result = false;
		WCMFilter filter = new WCMFilter("WCMTEMPLATE","TEMPNAME=? and ROOTID=? and ROOTTYPE=?","","");
		filter.addSearchValues(sTemplateName);
		filter.addSearchValues(nRootId);
		filter.addSearchValues(nRootType);
		DBManager db = DBManager.getDBManager();		
		int temp = db.sqlExecuteCountQuery(filter);
		if(temp>0) result = true;
		return result;
	}
	
	private void copyWidgetInstances(Template temp, Template copy_tmp)throws Exception {
		// Non-visual templates are returned without being saved; the caller has already rejected
		// them.
		if( !temp.getPropertyAsBoolean("VISUAL", false)) return;
		//构成 in (?,?...) 的参数占位
		StringBuffer inParam = new StringBuffer();
		StringBuffer ids = new StringBuffer();
		IWidgetInstParameterMgr instParaMgr = (IWidgetInstParameterMgr)DreamFactory.createObjectById("IWidgetInstParameterMgr");
		
		// Widget instances are found through the TRS_WIDGET tags of the source text. Each one that
		// still exists is cloned, saved and given copies of its parameters, and the new ids are
		// collected in tag order.
		TagDocument doc = TagDocumentReader.read(temp.getText());
		Iterator iterItems = doc.findItems("TRS_WIDGET");
		int count = 0;
		while(iterItems.hasNext()){
			TagItem item = (TagItem)iterItems.next();
			//拷贝组件实例
			WidgetInstance wi = WidgetInstance.findById(item.getIntAttribute("id", 0));
			if(wi==null) continue;
			inParam.append("?,");
			WidgetInstance wi1 = (WidgetInstance)wi.cloneToNewObj();
			wi1.save(this.getLoginUser());
			//组件参数拷贝到新的组件实例上
			instParaMgr.addParameters(wi1, instParaMgr.getParameters(wi));
			ids.append(wi1.getId()).append(",");
		}
		
		// With no existing widget instances, the copy is saved as is.
		if(inParam.length()<=0){ //该模板没有需要处理的组件实例
			copy_tmp.save(this.getLoginUser());
			return;
		}
		inParam.setLength(inParam.length()-1); //去掉后面的“,”
		ids.setLength(ids.length()-1); //去掉后面的“,”
		
		//将新组件实例id更新到新模板中的组件配标的属性。
		doc = TagDocumentReader.read(copy_tmp.getText());
		iterItems = doc.findItems("TRS_WIDGET");
		String[] widgetInstanceIds = ids.toString().split(",");
		int i = 0;
		while(iterItems.hasNext()){
			TagItem item = (TagItem)iterItems.next();
			if(WidgetInstance.findById(item.getIntAttribute("id", 0)) == null) continue;
			item.setAttribute("id", widgetInstanceIds[i++]);
		}
		
		copy_tmp.setText(doc.toString());
		copy_tmp.save(this.getLoginUser());
		
		StringBuffer sql = new StringBuffer();
		// The single update sets templateid on every cloned instance; its parameters are the
		// template id first, then the instance ids, matching the placeholders.
		sql.append("update ").append("XWCMWIDGETINSTANCE").append(" set templateid=? ");
		sql.append(" where ").append("WIDGETINSTANCEID").append(" in (").append(inParam).append(")");
		int id = copy_tmp.getId();
		ids.insert(0, id+",");
		try{
			DBManager mgr = DBManager.getDBManager();
			mgr.sqlExecuteUpdate(new String[]{sql.toString()},CMyString.splitToInt(ids.toString(),","));
		}catch(WCMException ex){
			s_logger.info("类似创建可视化模板时，执行sql更新建立模板与资源实例id的关联时出现错误",ex);
			m_oReports.addWarnedReport("可视化模板【"+copy_tmp+"】与资源实例id关联时出错！", ex);
		}
		
	}
	
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}
}
