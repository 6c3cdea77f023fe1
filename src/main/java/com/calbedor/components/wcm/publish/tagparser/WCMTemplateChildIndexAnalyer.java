/*
 * Records which channels a template's output tags read, for each folder that uses the template or
 * a template nested in it, as WCMChannelChildIndexQuote rows keyed by top template id, folder
 * type, folder id and quoted channel id. The public analyer deletes the top template's old rows,
 * parses the template and builds a de-duplicated list of non-content employers. It then runs three
 * passes: standalone tags carrying CHILDINDEX or PARENTCHANNELID, TRS_CHANNELS blocks expanded
 * over child channels, and TRS_PAGEGENERATE templates analysed recursively against the same
 * employers. The current template, parsed document and employer list are instance state that each
 * step reads from the one before. Channels are resolved through findFolderHost, which reads tag
 * attributes, substitutes folder template arguments for variable parameters, and applies ID,
 * CHANNELTYPE and CHILDINDEX.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TemplateParameter;
import com.calbedor.components.common.publish.domain.template.TemplateCacheMgr;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.domain.template.TemplateNestMgr;
import com.calbedor.components.common.publish.domain.template.TemplateParseMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateArgument;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 以下语句就是子栏目的引用,凡是出现如下语句,都存储为子栏目引用 
 * 1.输出接口：TRS_OUTLINE、TRS_DOCUMENTS、TRS_VIEWDATAS中含有CHILDINDEX,
 * 	TRS_ROLLDOCUMENTS中含有PARENTCHANNELID 
 * 2.如果出现如下代码段: <TRS_CHANNELS ...> <TRS_OUTLINE/下列代码> </TRS_CHANNELS>,
 * 	则标签TRS_OUTLINE、TRS_DOCUMENTS、TRS_VIEWDATAS
 * 	、TRS_ROLLDOCUMENTS都为隐含引用,隐含引用的栏目属性同上 
 * 3.如果出现频道标签TRS_CHANNEL, 直接引用当前频道
 */
public class WCMTemplateChildIndexAnalyer{
	
	private static Logger logger = Logger
			.getLogger(WCMTemplateChildIndexAnalyer.class);
	//插入模板和和栏目信息的SQL语句。
	public final static String INSERT_CHANNEL_CHILDINDEX_QUOTE = "insert into WCMChannelChildIndexQuote (TemplateId, FolderType, FolderId, QuoteChannelId) values(?, ?, ?, ?)";
	//查询模板和和栏目信息的SQL语句。
	public final static String QUERY_CHANNEL_CHILDINDEX_QUOTE = "select 1 from WCMChannelChildIndexQuote where TemplateId=? and FolderType = ? and FolderId=? and QuoteChannelId=?";
	//要被分析的模板。
	private Template m_oTemplate = null;
	// 最顶层的模版id
	private final int m_nTopTemplateId;

	// 分析器得到的模版文档
	private TagDocument m_oTagDoc = null;

	// 数据库管理管理器。
	private DBManager dbMgr = null;
	
	// 使用该模版的发布对象(不含文档)。
	private List lEmployers = null;

	// 本次分析中已分析过的模版id。
	private final HashSet m_hsAnalysedTemplates = new HashSet();
	
	/**
	 * Takes the top template id from the given template; every row this analyser deletes or writes
	 * carries that id in params[0], even while nested page-generate templates are being analysed.
	 */
	public WCMTemplateChildIndexAnalyer(Template template){
		this.m_oTemplate = template;
		m_nTopTemplateId = m_oTemplate.getId();
		this.dbMgr = DBManager.getDBManager();
	}
	
	/**
	 * Sets the top template id to 0 and stores neither the folder nor a template.
	 */
	public WCMTemplateChildIndexAnalyer(IPublishFolder folder){
		m_nTopTemplateId = 0;
		this.dbMgr = DBManager.getDBManager();
	}
	
	/**
	 * Old rows are deleted before any new row is written, and employers are computed only in this
	 * first call (false), then reused by recursive calls.
	 */
	public void analyer() throws WCMException{
		removeOldAnalyeInfo();
		// The visited set must be emptied per run; otherwise templates seen in an earlier run
		// would be skipped by anzlyzePageGenTags.
		m_hsAnalysedTemplates.clear();
		this.analyer(false);
	}
	
	// bGetEmployer为true时沿用已取得的引用者，不再重新计算
	private void analyer(boolean bGetEmployer) throws WCMException{
		if (logger.isDebugEnabled()) {
			logger.debug("Analyzing template quote: " + m_oTemplate);
		}
		// Any parse failure, including Errors, is wrapped in a WCMException naming the template; a
		// null document means there is nothing to analyse.
		try{
			TemplateParseMgr oTplParserMgr = (TemplateParseMgr) DreamFactory
					.createObjectById("TemplateParseMgr");
			m_oTagDoc = oTplParserMgr.parse(this.m_oTemplate);
		}catch(Throwable err){
			throw new WCMException("analyer "+m_oTemplate+"失败！", err);
		}
		if(m_oTagDoc == null)return;
		
		// Recursive calls for page-generate templates skip this block, so quotes found in nested
		// pages are stored against the top template's employer folders.
		if(!bGetEmployer){
			lEmployers = makeEmployers();
			HashSet hsQuoted = new HashSet();
			// Walks backwards so remove(i) does not shift elements not yet visited. Nulls and
			// content employers are dropped, and duplicates are keyed by type and id, e.g. type 1
			// and id 5 give "1.5"; the occurrence nearest the end of the list is the one kept.
			for(int i=lEmployers.size()-1;i>=0;i--){
				IPublishElement employer = (IPublishElement)lEmployers.get(i);
				if(employer == null || employer instanceof IPublishContent){
					lEmployers.remove(i);
					continue;
				}
				String key = employer.getType()+"."+employer.getId();
				if(hsQuoted.contains(key)){
					lEmployers.remove(i);
				}else{
					hsQuoted.add(key);
				}
			}
			hsQuoted.clear();
			
			if (logger.isDebugEnabled()) {
				logger.debug("Employers of this template: " + lEmployers);
			}
		}
		// With no employers no row can be keyed, so all three passes are skipped, including
		// recursion into page-generate templates.
		if (lEmployers.isEmpty()) {
			return;
		}
		// The page-generate pass runs last because its recursion replaces m_oTemplate and
		// m_oTagDoc, which the first two passes read.
		this.analyseTagsContainsChildIndex();
		this.analyseChannelsTags();
		this.anzlyzePageGenTags();
	}
	
	// 同一个被引用的模版只分析一次。
	private void anzlyzePageGenTags() throws WCMException{
		//下面专门处理PageGenerate相关的标签,增加模板关联关系的分析
		Iterator itPageGenerate;
		Template quotedTemplate ;
		HashMap hmQuotedTemplates;
		TagItem oItem;
		String tempName;
		int i,size;
		IPublishElement employer;
		
		// Each distinct TEMPNAME is resolved once, by name, in the root of every folder employer;
		// when several roots hold it, the last one found stays in the map.
		itPageGenerate = m_oTagDoc.findItems("TRS_PAGEGENERATE");
		hmQuotedTemplates = new HashMap();
		while(itPageGenerate.hasNext()){
			oItem = (TagItem)itPageGenerate.next();
			if(oItem == null)continue;
			
			tempName = oItem.getAttribute("TEMPNAME");
			if (logger.isDebugEnabled()) {
				logger.debug("tempname: " + tempName);
			}
			if(hmQuotedTemplates.containsKey(tempName))
				continue;
			TemplateCacheMgr oCacheMgr = (TemplateCacheMgr) DreamFactory
							.createObjectById("TemplateCacheMgr");
			size = lEmployers.size();
			for (i = 0; i < size; i++) {
				employer = (IPublishElement) lEmployers.get(i);
				if (employer == null || !employer.isFolder())
					continue;
				IPublishFolder currFolder = (IPublishFolder) employer;
				quotedTemplate = oCacheMgr.lookupByName(currFolder.getRoot(),tempName);
				if(quotedTemplate != null){
					hmQuotedTemplates.put(tempName, quotedTemplate);
				}else{
					logger.warn("Template not found: "+tempName+"@"+currFolder.getRoot().getInfo());
				}
			}
		}
		
		// The current template is marked visited before recursing, so a page that generates
		// itself, or a cycle of pages, is analysed only once; add returns false for ids already
		// present.
		m_hsAnalysedTemplates.add(Integer.valueOf(m_oTemplate.getId()));
		itPageGenerate = hmQuotedTemplates.values().iterator();
		while(itPageGenerate.hasNext()){
			quotedTemplate = (Template)itPageGenerate.next();
			if(!m_hsAnalysedTemplates.add(Integer.valueOf(quotedTemplate.getId())))
				continue;
			// The fields are not restored after recursion, so once this loop ends they refer to
			// the last template analysed.
			m_oTemplate = quotedTemplate;
			this.analyer(true);
		}
		
		hmQuotedTemplates.clear();
	}
	
	/**
	 * For every folder employer, saves a quote for each collected tag; params is reused, holding
	 * the top template id, folder type, folder id, and the channel id that saveQuoteInDB fills in.
	 */
	private void analyseTagsContainsChildIndex() throws WCMException{
		List lItems = this.findTagItemsContainsChildIndex();
		if (lItems == null || lItems.isEmpty()){
			return;
		}
		int i,j,size;
		TagItem oItem;
		
		int[] params = new int[4];
		params[0] = m_nTopTemplateId;
		
		IPublishElement employer;
		size = lEmployers.size();
		for (i = 0; i < size; i++) {
			employer = (IPublishElement) lEmployers.get(i);
			if (employer == null || !(employer instanceof IPublishFolder))
				continue;
			IPublishFolder currFolder = (IPublishFolder) employer;
			params[1] = employer.getType();
			params[2] = employer.getId();
			
			int itemsSize = lItems.size();
			for(j=0;j<itemsSize;j++){
				oItem = (TagItem)lItems.get(j);
				if(oItem == null)continue;
				saveQuoteInfo(params, currFolder, oItem);
			}
		}	
	}
	
	/**
	 * Gathers the direct employers of the current template plus the employers of every template
	 * getTemplatesNested returns; nothing is filtered here, as analyer removes nulls, contents and
	 * duplicates.
	 */
	private List makeEmployers() throws WCMException{
		List lEmployers = new ArrayList();
		
		TemplateEmployMgr oEmployMgr = (TemplateEmployMgr) DreamFactory
				.createObjectById("TemplateEmployMgr");
		List lDirectEmployers = oEmployMgr.getEmployers(this.m_oTemplate, null);
		if(lDirectEmployers != null && !lDirectEmployers.isEmpty())
			lEmployers.addAll(lDirectEmployers);
		
		// 同时加入所有嵌套模版的引用者
		TemplateNestMgr oNestMgr = (TemplateNestMgr) DreamFactory.createObjectById("TemplateNestMgr");
		Templates allTemplates = oNestMgr.getTemplatesNested(this.m_oTemplate);
		Template tplNest;
		List lNestedEmployers;
		int size = allTemplates.size();
		for(int j=0;j<size;j++){
			tplNest = (Template)allTemplates.getAt(j);
			if(tplNest != null){
				lNestedEmployers = oEmployMgr.getEmployers(tplNest, null);
				if(lNestedEmployers != null && !lNestedEmployers.isEmpty()){
					lEmployers.addAll(lNestedEmployers);
				}					
			}
		}
		return lEmployers;
	}
	
	/**
	 * Like analyseTagsContainsChildIndex, but each TRS_CHANNELS tag is expanded over the child
	 * channels of the channel it resolves to for each folder employer.
	 */
	private void analyseChannelsTags() throws WCMException {
		List lChannelTags = this.findChannelsTagItems();
		if(lChannelTags == null || lChannelTags.isEmpty()){
			return;
		}
		int[] params = new int[4];
		params[0] = m_nTopTemplateId;
		IPublishElement employer ;
		TagItem oItem;
		int i,j,size;
		
		size = lEmployers.size();
		for(i=0;i<size;i++){
			employer = (IPublishElement)lEmployers.get(i);
			if (employer == null || !(employer instanceof IPublishFolder))
				continue;
			params[1] = employer.getType();
			params[2] = employer.getId();
			IPublishFolder currFolder = (IPublishFolder) employer;
			int sizeChannel = lChannelTags.size();
			for(j=0;j<sizeChannel;j++){
				oItem = (TagItem)lChannelTags.get(j);
				if(oItem == null)continue;
				this.analyseChannelsTag(oItem, currFolder, params);
			}
		}
	}
	
	/**
	 * 处理TRS_CHANNELS
	 * @param oItem TagItem TRS_CHANNELS标签
	 * @param currFolder IPublishFolder
	 * @param params int[] Here[0] is the id of top template,Here[1] is the type of the folder
	 * that quote this template, here[2] is the id of the folder
	 * @throws WCMException
	 */
	private void analyseChannelsTag(TagItem oItem, IPublishFolder currFolder, int[] params) throws WCMException{
		if (logger.isDebugEnabled()) {
			logger.debug("Analyzing TRS_CHANNELS quote, params: ");
			int i, size = params.length;
			for (i = 0; i < size; i++) {
				logger.debug(i + ":" + params[i]);
			}
		}
		// The tag's ID, CHANNELTYPE and CHILDINDEX pick the parent whose children are walked; when
		// it resolves to nothing, the block quotes nothing.
		BaseChannel channelParent = findFolderHost(oItem, currFolder);
		if (channelParent == null) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Analyzing TRS_CHANNELS quote, parent: "
					+ channelParent);
		}
		List lChildren = channelParent.getChildren(null);
		if (lChildren == null || lChildren.isEmpty()) {
			return;
		}
		int size = lChildren.size();
		// StartPos below 0 becomes 0 and NUM defaults to the child count. Example: with 5
		// children, StartPos 1 and NUM 2 visit indexes 1 and 2; a NUM larger than what remains
		// stops at the last child, and NUM 0 visits none.
		int nStartPos = getValueOfTag(currFolder, oItem, "StartPos", 0);
		if(nStartPos<0)nStartPos = 0;
		int nNUM = getValueOfTag(currFolder, oItem, "NUM", size);
		Channel child;
		IPublishFolder childFolder;
		Object oSubItem;
		TagItem oChildItem;
		int j,itemsSize;
		// i counts only non-null children, since continue skips the increment at the end, so null
		// entries do not use up NUM.
		for(int i=0,index=nStartPos;index<size&&i<nNUM;index++){
			child = (Channel)lChildren.get(index);
			if(child == null)continue;
			// The child is wrapped as a publish folder so nested tags resolve ID and CHILDINDEX
			// relative to that child.
			childFolder = (IPublishFolder)PublishElementFactory.makeElementFrom(child);
			
			List lItems = oItem.getChildren();
			itemsSize = lItems.size();
			for(j=0;j<itemsSize;j++){
				oSubItem = lItems.get(j);
				if(!(oSubItem instanceof TagItem))continue;
				oChildItem = (TagItem)oSubItem;
				// Nested TRS_CHANNELS recurse with the child as current folder; every other tag
				// child is passed to saveQuoteInfo, which ignores names it does not handle, and
				// non-tag children are skipped.
				if(oChildItem.getName().equalsIgnoreCase("TRS_CHANNELS")){
					this.analyseChannelsTag(oChildItem, childFolder, params);
				}else{
					if (logger.isDebugEnabled()) {
						logger.debug("TRS_CHANNELS: "
								+ childFolder.getInfo());
					}
					saveQuoteInfo(params, childFolder, (TagItem)oSubItem);
				}
			}		
			i++;
		}		
	}
	
	/**
	 * Chooses the quoted channel by tag name; an unhandled name leaves channel null, which
	 * saveQuoteInDB ignores.
	 */
	private void saveQuoteInfo(int[] nParams, IPublishFolder currFolder, TagItem oItem) throws WCMException{
		if (logger.isDebugEnabled()) {
			logger.debug("saveQuoteInfo: " + oItem.getName());
			logger.debug("currFolder: " + currFolder.getInfo());
		}
		BaseChannel channel = null;
		if (oItem.getName().equalsIgnoreCase("TRS_DOCUMENTS")
				|| oItem.getName().equalsIgnoreCase("TRS_VIEWDATAS")
				|| oItem.getName().equalsIgnoreCase("TRS_OUTLINE")) {
			channel = findFolderHost(oItem,currFolder);
		}
		else if(oItem.getName().equalsIgnoreCase("TRS_ROLLDOCUMENTS")){
			// A roll-documents tag may yield several channel ids in one string; each channel found
			// is saved, and an empty result saves nothing.
			RollDocumentsChannelsFinder channelFinder = new RollDocumentsChannelsFinder(currFolder);
			String sChlIds = channelFinder.find(oItem);
			if(CMyString.isEmpty(sChlIds)){
				return;
			}else{
				Channels channels = Channels.findByIds(null,sChlIds);
				int size = channels.size();
				for(int i=0;i<size;i++){
					channel = (Channel)channels.getAt(i);
					saveQuoteInDB(nParams, channel);
				}
				return;
			}
		}	
		else if ("TRS_CHANNEL".equalsIgnoreCase(oItem.getName())) {
			// TRS_CHANNEL标签直接引用当前频道。
			channel = (BaseChannel) currFolder.getSubstance();
		}
		saveQuoteInDB(nParams, channel);	
	}
	
	/**
	 * Sites are never stored. A row is inserted only when the exact four-value row is absent, so
	 * the same quote reached through several tags, employers or recursion leaves one row.
	 */
	private void saveQuoteInDB(int[] params, BaseChannel channel) throws WCMException{
		if(channel == null || channel.isSite())return;
		if (logger.isDebugEnabled()) {
			logger.debug("quote channel: " + channel);
		}
		// Writes the channel id into the caller's shared array, overwriting the previous value on
		// each call.
		params[3] = channel.getId();

		if (logger.isDebugEnabled()) {
			logger.debug("quote channel: " + channel + ", sql:"
					+ QUERY_CHANNEL_CHILDINDEX_QUOTE);
			for (int i : params) {
				logger.debug("param: " + i);
			}
		}

		int nCount = dbMgr.sqlExecuteIntQuery(
					QUERY_CHANNEL_CHILDINDEX_QUOTE, params);
		if (nCount > 0)
			return;
		params[3] = channel.getId();
		dbMgr.sqlExecuteUpdate(new String[]{INSERT_CHANNEL_CHILDINDEX_QUOTE}, params);
	}
	
	/**
	 * 在进行模板关联索引分析前，先做旧索引信息的删除操作(根据顶层模板)
	 * @throws WCMException
	 */
	private void removeOldAnalyeInfo() throws WCMException{
		// Deletes every row of the top template, across all folders and nested templates analysed
		// under it.
		String sSQL = "delete from WCMChannelChildIndexQuote where TemplateId=?";
		this.dbMgr.sqlExecuteUpdate(new String[]{sSQL}, new int[]{m_nTopTemplateId});
	}
	
	/**
	 * Tags whose parent is TRS_CHANNELS, compared case-sensitively, are left to
	 * analyseChannelsTags, which handles them per child channel; only the presence of CHILDINDEX
	 * matters, not its value.
	 */
	private List findTagItemsContainsChildIndex(){
		Iterator it;
		TagItem oItem;
		String[] sTagnames = new String[]{ 
				"TRS_OUTLINE", "TRS_DOCUMENTS", "TRS_VIEWDATAS" };
		List lRet = new ArrayList();
		for (int i = 0; i < sTagnames.length; i++) {
			String ws_sTagTagItem = sTagnames[i];
			it = m_oTagDoc.findItems(ws_sTagTagItem);
			while (it.hasNext()) {
				oItem = (TagItem) it.next();
				// A null item ends the scan for this tag name instead of skipping one entry.
				if (oItem == null)
					break;
				{
					TagItem oParent = oItem.getParent();
					if (oParent != null
							&& oParent.getName().equals("TRS_CHANNELS"))
						continue;
				}
				HashMap ws_hmAttrs = oItem.getAttributes();
				if (ws_hmAttrs != null && ws_hmAttrs.containsKey("CHILDINDEX"))
					lRet.add(oItem);
			}
		}

		// Same selection for TRS_ROLLDOCUMENTS, keyed on the presence of PARENTCHANNELID.
		it = m_oTagDoc.findItems("TRS_ROLLDOCUMENTS");
		while (it.hasNext()) {
			oItem = (TagItem) it.next();
			if (oItem == null)
				break;
			{
				TagItem oParent = oItem.getParent();
				if (oParent != null
						&& oParent.getName().equals("TRS_CHANNELS"))
					continue;
			}
			HashMap ws_hmAttrs = oItem.getAttributes();
			if (ws_hmAttrs != null && ws_hmAttrs.containsKey("PARENTCHANNELID"))
				lRet.add(oItem);
		}
		
		return lRet;
	}
	
	/**
	 * 查找含有相关文档输出标签的TRS_CHANNELS标签。
	 * @return List 返回按次序放置的TRS_CHANNELS标签集合{@link TagItem}
	 */
	private List findChannelsTagItems() {
		// Walks the document's items by index so the result keeps document order; a TRS_CHANNELS
		// tag is kept when any of the four output tags is found within it.
		List lTags = new ArrayList();
		int itemCount = m_oTagDoc.getItemCount();
		Object oItem;
		TagItem ti;
		for (int i = 0; i < itemCount; i++) {
			oItem = m_oTagDoc.getItemAt(i);
			if (oItem == null || !(oItem instanceof TagItem))
				continue;
			ti = (TagItem) oItem;
			if (ti.getName().equalsIgnoreCase(
					"TRS_CHANNELS")) {
				// 查看在TRS_CHANNELS标签中有无含有相关文档的输出标签，如果有则添加该标签。
				Iterator it = ti.findItems(new String[] {
						"TRS_ROLLDOCUMENTS",
						"TRS_OUTLINE",
						"TRS_DOCUMENTS",
						"TRS_VIEWDATAS" });
				if (it.hasNext())
					lTags.add(ti);
			}
		}
		return lTags;
	}

	// 根据标签的ID、CHANNELTYPE、CHILDINDEX属性找到标签引用的频道。
	private static BaseChannel findFolderHost(TagItem oItem, IPublishFolder currFolder)
			throws WCMException {

		// CHILDINDEX defaults to -1 when absent or empty, which selects the ID-resolved channel
		// itself; non-integer text makes parseInt throw NumberFormatException.
		int oid = -1;
		String v_TagAttr = getAttribute(currFolder, null, "CHILDINDEX", oItem);
		if (!CMyString.isEmpty(v_TagAttr))
			oid = Integer.parseInt(v_TagAttr);
		v_TagAttr = getAttribute(currFolder, null, "ID", oItem);
		BaseChannel channel = findIdAppointedFolder(v_TagAttr, currFolder);
		if (channel == null)
			return null;

		// A CHANNELTYPE of 1 or 2 takes precedence over CHILDINDEX entirely.
		int level = getAttribute(currFolder, oItem, "CHANNELTYPE", 0);
		// 如果CHANNELTYPE为1或2,则查找该类型的频道
		if (level == 1 || level == 2) {
			return findTopNewsOrPicChannel(channel, level);
		}

		// CHILDINDEX: -2表示父频道, -1表示当前频道, 其他值表示第几个子频道
		BaseChannel baseChannel;
		switch (oid) {
		case -2:
			// A site has no parent, so -2 on a site throws; a channel whose parent id is 0 sits
			// directly under the site, and the site is returned instead.
			if (channel.isSite())
				throw new WCMException(235, "Site has no parent!");
			baseChannel = ((Channel) channel).getParent();
			if (baseChannel == null) {
				if (((Channel) channel).getParentId() != 0)
					throw new WCMException(235, channel.getInfo() + "的父频道没有找到!");

				baseChannel = (BaseChannel) channel.getSite();
			}
			break;
		case -1:
			baseChannel = channel;
			break;
		default:
			// Any other value, including those below -2, goes to getChildAt; a missing child is
			// only logged and null is returned, which saveQuoteInDB skips and analyseChannelsTag
			// treats as nothing to iterate.
			baseChannel = channel.getChildAt(oid);
			if (baseChannel == null)
				logger.error("Child " + oid + " of " + channel.getInfo() + " is not found!");
			break;
		}
		return baseChannel;
	}

	/**
	 * 根据ID属性查找指定的频道或站点，未指定ID时取当前文件夹。
	 * @param ws_sId ID属性值
	 * @param currFolder 当前文件夹
	 * @return 找到的频道或站点
	 * @throws WCMException
	 */
	private static BaseChannel findIdAppointedFolder(String ws_sId,
			IPublishFolder currFolder) throws WCMException {
		int i = 0;
		IPublishElement currElement = currFolder; //保存当前文件夹
		IPublishFolder currSite = currFolder.getRoot(); //获取当前活动文件夹的根文件夹
		// A blank ID is treated as no ID.
		if (ws_sId != null) {
			ws_sId = ws_sId.trim();
			if (ws_sId.length() == 0)
				ws_sId = null;
		}
		BaseChannel channel;
		int nHashCode;

		if (ws_sId != null) {
			String ws_sPrefix = "SITEID:";
			// The prefixes match regardless of case. SITEID:n and CHANNELID:n with n above 0
			// return that site or channel directly; n of 0 or less falls through, so "CHANNELID:0"
			// is finally searched as a channel name. Non-digit text after a prefix throws
			// NumberFormatException.
			if (ws_sId.toUpperCase().startsWith(ws_sPrefix)) {// 站点ID>0时为指定站点
				i = Integer.parseInt(ws_sId.substring(ws_sPrefix.length()));
				if (i > 0)
					return WebSite.findById(i);
			} else if (ws_sId.toUpperCase().startsWith("CHANNELID:")) {
				i = Integer.parseInt(ws_sId.substring("CHANNELID:".length()));
				if (i > 0)
					return Channel.findById(i);
			}
			// The upper-cased ID's hash is compared with three fixed values to match keywords
			// regardless of case; with no ID, the value of the current-folder case is used.
			nHashCode = ws_sId.toUpperCase().hashCode();
		} else {
			// 未指定ID时默认为当前文件夹
			nHashCode = 75627155;
		}

		// //////////////以下代码 是忽略大小写的查找。
		switch (nHashCode) {
		case -1942094678:
			// 为上级
			if (currElement == null)
				throw new WCMException("Upper Host is Null!");
			// Returns the site itself, or the channel's host; a substance that is not a
			// BaseChannel fails the cast and becomes WCMException code 10.
			try {
				channel = (currElement instanceof IPublishFolder) ? (BaseChannel) currElement
						.getSubstance()
						: (BaseChannel) currElement.getFolder().getSubstance();
				return (channel.isSite()) ? channel
						: channel.getHost();
			} catch (ClassCastException err) {
				throw new WCMException(10,
						"Upper host must be a channel or a site!");
			}
		case 2545479:
			// 为站点
			if (currElement == null)
				throw new WCMException("Upper Host is Null!");
			// Returns the site of the current channel, or the substance itself when it is already
			// a site.
			try {
				BaseChannel upChls = (currElement instanceof IPublishFolder) ? (BaseChannel) currElement
						.getSubstance()
						: (BaseChannel) currElement.getFolder().getSubstance();
				return (upChls.isSite()) ? upChls : (BaseChannel) upChls.getSite();
			} catch (ClassCastException err) {
				throw new WCMException(10,
						"Upper host must be a channel or a site!");
			}
		case 75627155:
			// 为当前文件夹
			if (currElement == null)
				throw new WCMException("Upper Host is Null!");
			try {
				channel = (currElement instanceof IPublishFolder) ? (BaseChannel) currElement
						.getSubstance()
						: (BaseChannel) currElement.getFolder().getSubstance();
				return channel;
			} catch (ClassCastException err) {
				throw new WCMException(10,
						"Upper host must be a channel or a site!");
			}
		default:
			;
		}

		// 按名称在当前站点中查找频道。
		channel = Channel.findByName(currSite.getId(), ws_sId);
		if (channel == null) {
			String strErrorMessage = "指定的频道 [" + ws_sId + "]在"
					+ currSite.getInfo() + "没有找到!";
			logger.error(strErrorMessage);
			throw new WCMException(233, strErrorMessage);
		}
		return channel;
	}

	/**
	 * 在当前频道的前两个子频道中查找指定类型的频道，找不到则往上一级查找，
	 * 直到站点仍未找到时抛出异常。
	 */
	private static BaseChannel findTopNewsOrPicChannel(
			BaseChannel currChannel, int iType) throws WCMException {
		// Example: asked for type 1 on a channel whose first two children have types 0 and 2, the
		// search moves on to its host; reaching a site without a match throws.
		if (currChannel == null) {
			throw new WCMException("没有指定父频道！");
		}
		BaseChannel baseChannel = currChannel;// 当前频道
		int children_size = baseChannel.getChildrenSize(User.getSystem());
		Channel tmp;
		for (int i = 0; i < children_size; i++) {
			if (i >= 2) {// 只找前两个子频道
				break;
			}
			tmp = baseChannel.getChildAt(i);
			if (tmp == null)
				continue;
			if (tmp.getType() == iType) {
				return tmp;
			}
		}// 如果都没找到，往上一级进行查找
		if (baseChannel.isSite()) {
			throw new WCMException("没有找到指定类型[" + iType + "]的频道！");
		}
		BaseChannel parentChannel = baseChannel.getHost();// 上一级频道
		return findTopNewsOrPicChannel(parentChannel, iType);
	}

	/**
	 * Public integer variant: an empty or absent value gives the default, while non-integer text
	 * throws WCMException code 2.
	 */
	public static int getAttribute(IPublishElement currFolder, TagItem item,
			String attributeName, int defaultValue) throws WCMException {
		String attributeStr = getAttribute(currFolder, null, attributeName,
				item);

		if (attributeStr == null || attributeStr.length() == 0)
			return defaultValue;

		int returnValue = defaultValue;
		try {
			returnValue = Integer.parseInt(attributeStr);
		} catch (Exception error) {
			throw new WCMException(2, "Value ["
							+ attributeStr + "] of attribute ["
							+ attributeName + "] is not integer!", error);
		}
		return returnValue;
	}
	
	/**
	 * Same reading as the public getAttribute, but non-integer text escapes as an unchecked
	 * NumberFormatException.
	 */
	private static int getValueOfTag(IPublishElement currFolder, TagItem oTag,
			String szAttrName, int nDefaultVal) {
		String szValue = getAttribute(currFolder, null, szAttrName, oTag);
		if (CMyString.isEmpty(szValue))
			return nDefaultVal;
		return Integer.parseInt(szValue);
	}

	/**
	 * 取标签的属性值；若属性为变量参数，则从文件夹的模板参数中取值，
	 * 取不到时使用参数的默认值。以"@"开头的参数直接返回属性值。
	 */
	private static String getAttribute(IPublishElement currFolder,
			String sKeyPrefix, String szAttrName, TagItem oTag)
			{
		// Reads the trimmed value; a value that is not in variable-parameter form is returned
		// unchanged.
		String attributeValue = oTag.getAttributeTrim(szAttrName);
				
		if (attributeValue == null)
			return null;

		if (!TagItem.isVariableParameter(attributeValue))
			return attributeValue;

		// Without a parameter record, or for a parameter name starting with '@', the raw variable
		// text is returned.
		TemplateParameter template = oTag.getVariableParameter(szAttrName);
		if(template==null)
			return attributeValue;

		String prefix = template.getParameterName();
		if (prefix.charAt(0) == '@')
			return attributeValue;

		String value = null;
		HashMap tplArguments;
		// A failing argument read returns the raw attribute text, while a null argument map yields
		// the parameter's default value.
		try {
			tplArguments = currFolder.getTemplateArguments();
			if (null == tplArguments)
				return template.getParameterDefaultValue();
		} catch (Exception err) {
			return attributeValue;
		}
		// The lookup key comes from sKeyPrefix and the parameter name; every caller here passes a
		// null prefix.
		value = (String) tplArguments.get(TemplateArgument
				.makeCacheKey(sKeyPrefix, prefix));

		if (value != null)
			return value;
		return template.getParameterDefaultValue();
	}
}
