/*
 * Records which channels a template's list tags read from, writing rows of template id, folder
 * type, folder id and quoted channel id into WCMChannelChildIndexQuote. The public analyer() first
 * deletes the old rows for the top template id. It parses the template into a tag tree and gathers
 * the folders that use the template or the templates it nests. Three passes then resolve channels:
 * list tags with CHILDINDEX or PARENTCHANNELID, tags under TRS_CHANNELS loops, and
 * TRS_PAGEGENERATE targets, which are parsed in turn against the same folders. The fields
 * m_oTemplate, m_oTagDoc and lEmployers are shared by all passes, so analysis of one instance has
 * to run start to finish on one thread.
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
 * 分析模板标签对栏目的引用，并保存到栏目索引引用表
 */
public class WCMTemplateChildIndexAnalyer {

	private static Logger logger = Logger.getLogger(WCMTemplateChildIndexAnalyer.class);
	
	/**
	 * 保存栏目对数据库的引用
	 * <br>参数为<br>TemplateId、FolderType、FolderId、QuoteChannelId
	 */
	public static final String INSERT_CHANNEL_CHILDINDEX_QUOTE = "insert into WCMChannelChildIndexQuote " +
			"(TemplateId, FolderType, FolderId, QuoteChannelId) " +
			"values(?, ?, ?, ?)";
	
	/**
	 * Takes the same four parameters in the same order as the insert, so saveQuoteInDB can pass
	 * one array to both statements and skip rows that already exist.
	 */
	public static final String QUERY_CHANNEL_CHILDINDEX_QUOTE = "select 1 from WCMChannelChildIndexQuote where TemplateId=? and FolderType = ? and FolderId=? and QuoteChannelId=?";
	
	/**
	 * 要解析的模板
	 */
	private Template m_oTemplate = null;
	
	/**
	 * 栏目相关内容多次解析使用的顶层模板，即如果是嵌套模板，是最顶层的模板。
	 */
	private final int m_nTopTemplateId ;
	
	/**
	 * 输出的标签树
	 */
	private TagDocument m_oTagDoc = null;
	
	/**
	 * Obtained in the constructors and used for the existence check, the inserts and the deletes.
	 */
	private DBManager dbMgr = null;
	/**
	 * 父模板使用对象集合。
	 * 该数组引用的生命周期仅限于分析单个模板的时候。不能在被递归调用时使用，
	 * 因为递归时，需要分析嵌套模板对象，也使用该内存结构，导致不能分析嵌套模板对象时使用的Employers.
	 */
	private List lEmployers = null;
	
	/**
	 * 构造器
	 * @param _template 要分析的模板
	 */
	public WCMTemplateChildIndexAnalyer(Template _template){
		m_oTemplate = _template;
		// Fixed at construction, so rows found while analysing templates reached through
		// TRS_PAGEGENERATE are still stored under this top-level template id.
		m_nTopTemplateId = m_oTemplate.getId();
		dbMgr = DBManager.getDBManager();
	}
	
	public WCMTemplateChildIndexAnalyer(IPublishFolder _root){
		// Sets the top template id to 0, which is the id used by the deletes and inserts.
		m_nTopTemplateId = 0;
		dbMgr = DBManager.getDBManager();
	}
	
	/**
	 * 模板解析
	 * @throws WCMException
	 */
	public void analyer() throws WCMException{
		// The delete must come first: saveQuoteInDB skips any row that already exists, so rows
		// from an earlier run would otherwise stay and block nothing from going stale.
		removeOldAnalyeInfo();
		analyer(false);
	}
	
	/**
	 * 解析
	 * @throws WCMException
	 */
	private void analyer(boolean recuseCall) throws WCMException{
		if (logger.isDebugEnabled()){
			logger.debug("Analyzing template quote: "+m_oTemplate);
		}
		
		try{
			// Any failure in parsing, including runtime errors, is wrapped in a WCMException
			// naming the template.
			TemplateParseMgr tpm = (TemplateParseMgr) DreamFactory.createObjectById("TemplateParseMgr");
			m_oTagDoc = tpm.parse(m_oTemplate);
		}catch(Throwable ex){
			throw new WCMException("analyer "+m_oTemplate+"失败！", ex);
		}
		
		//如果模版内无标签，直接返回
		if(m_oTagDoc==null)
			return ;
		
		// Only the first call builds the folder list; recursive calls for TRS_PAGEGENERATE
		// templates reuse it, so a nested template is analysed against the folders of the top
		// template.
		if (!recuseCall){
			lEmployers = makeEmployers();
			HashSet employers = new HashSet();
			// Walks backwards so removing index i never shifts an entry not yet visited. It drops
			// null entries, content elements and repeated type.id keys, keeping the occurrence
			// nearest the end: [A, B, A] gives [B, A].
			for(int i = lEmployers.size() -1; i>=0; i--){
				IPublishElement employer = (IPublishElement) lEmployers.get(i);
				if(employer == null || (employer instanceof IPublishContent)){
					lEmployers.remove(i);
				}else{
					String sKey = employer.getType()+"."+employer.getId();
					if(employers.contains(sKey))
						lEmployers.remove(i);
					else
						employers.add(sKey);
				}
			}
			employers.clear();
			
			if (logger.isDebugEnabled()){
				logger.debug("Employers of this template: "+lEmployers);
			}			
		}
		
		//Employer是否为空
		if(lEmployers.isEmpty())
			return;
		
		//分析TRS_OUTLINE/TRS_DOCUMENTS/TRS_VIEWDATAS的CHILDINDEX
		analyseTagsContainsChildIndex();
		
		//分析TRS_CHANNELS
		analyseChannelsTags();

		//分析TRS_PAGEGENERATE的TEMPNAME
		anzlyzePageGenTags();
		
	}
	
	/**
	 * 处理TRS_PAGEGENERATE标签里的模版
	 * @throws WCMException 
	 */
	private void anzlyzePageGenTags() throws WCMException{
		// Resolves each distinct TEMPNAME to a Template through the roots of the folder users,
		// then analyses each found template recursively. When several roots find the name, the
		// lookup for the last folder in the list is the one kept in the map.
		String sTagName = "TRS_PAGEGENERATE";
		Iterator<TagItem> itr = m_oTagDoc.findItems(sTagName);
		HashMap<String, Template> templates = new HashMap();
		while(itr.hasNext()){
			TagItem item = itr.next();
			if(item == null) continue;
			
			//按名称查找模版
			String tempname = item.getAttribute("TEMPNAME");
			if(logger.isDebugEnabled()){
				logger.debug("tempname: "+tempname);
			}
			// A name already resolved is not looked up again; a name no root could find is never
			// put in the map, so repeated tags with that name are looked up and warned about
			// again.
			if(templates.containsKey(tempname)) continue;
			
			TemplateCacheMgr templateCacheMgr = (TemplateCacheMgr)DreamFactory.createObjectById("TemplateCacheMgr");
			int nSize = lEmployers.size();
			for(int i=0; i<nSize; i++){
				IPublishElement employer = (IPublishElement) lEmployers.get(i);
				if(employer == null || !employer.isFolder()) continue;
				
				IPublishFolder folder = (IPublishFolder)employer;
				Template template = templateCacheMgr.lookupByName(folder.getRoot(), tempname);
				if(template != null){
					templates.put(tempname, template);
				}else{
					logger.warn("Template not found: "+tempname+"@"+folder.getRoot().getInfo());
				}
			}
		}
		
		// The map is local to this call, so the recursive analyer(true) below, which replaces
		// m_oTemplate and m_oTagDoc, does not disturb this iteration.
		Iterator<Template> tempalteItr = templates.values().iterator();
		while(tempalteItr.hasNext()){
			m_oTemplate = tempalteItr.next();
			
			analyer(true);
		}
		templates.clear();
	}
	
	/**
	 * 分析带CHILDINDEX属性的标签及带PARENTCHANNELID属性的TRS_ROLLDOCUMENTS
	 * @throws WCMException
	 */
	private void analyseTagsContainsChildIndex() throws WCMException{
		//查找指定的标签内容
		List lTagItems = findTagItemsContainsChildIndex();
		
		if (lTagItems == null || lTagItems.isEmpty()){
			return ;
		}
		
		//TEMPLATEID FOLDERTYPE FOLDERID QUOTECHANNELID
		int[] pParameters = new int[4];
		pParameters[0] = m_nTopTemplateId;
		
		int nSize = lEmployers.size();
		for(int i = 0; i <nSize; i++){
			IPublishElement employer = (IPublishElement) lEmployers.get(i);
			// Only folders can host the referenced channels; content users were already removed,
			// but nulls and other kinds are still guarded here.
			if (employer == null || !(employer instanceof IPublishFolder)){
				continue;
			}
			
			IPublishFolder folder = (IPublishFolder) employer;
			
			pParameters[1] = employer.getType();
			pParameters[2] = employer.getId();

			int nTagSize = lTagItems.size();
			for(int nTagItemIndex = 0; nTagItemIndex < nTagSize; nTagItemIndex++){
				TagItem tagItem = (TagItem) lTagItems.get(nTagItemIndex);
				if (tagItem == null){
					continue;
				}
				
				//索引CHILDINDEX
				saveQuoteInfo(pParameters, folder, tagItem);
			}
		}
	}
	
	/**
	 * 获取模板的使用者
	 * @return List {@link IPublishElement}
	 */
	private List makeEmployers() throws WCMException{
		// Collects the users of this template and of every template it nests, since a folder that
		// uses a nesting template is also affected. The result can hold duplicates and nulls;
		// analyer removes them.
		List lResult = new ArrayList();
		TemplateEmployMgr employMgr = (TemplateEmployMgr)DreamFactory.createObjectById("TemplateEmployMgr");
		//获取父模板对应的内容列表
		List lEmployers = employMgr.getEmployers(this.m_oTemplate , null);
		if(lEmployers != null && !lEmployers.isEmpty())
			lResult.addAll(lEmployers);
		
		TemplateNestMgr templateNestMgr = (TemplateNestMgr) DreamFactory.createObjectById("TemplateNestMgr");
		Templates templates = templateNestMgr.getTemplatesNested(m_oTemplate);
		int nSize = templates.size();
		for(int i=0; i<nSize; i++){
			Template templateNested = (Template) templates.getAt(i);
			if(templateNested != null){
				List lEmployersTemp = employMgr.getEmployers(templateNested , null);
				if(lEmployersTemp != null && !lEmployersTemp.isEmpty())
					lResult.addAll(lEmployersTemp);
			}
		}		
		return lResult;
	}
	
	/**
	 * 分析TRS_CHANNELS标签
	 * @throws WCMException
	 */
	private void analyseChannelsTags() throws WCMException{
		//查找指定的标签内容
		List lTagItems = findChannelsTagItems();
		
		if (lTagItems == null || lTagItems.isEmpty()){
			return ;
		}
		
		//TEMPLATEID FOLDERTYPE FOLDERID QUOTECHANNELID
		int[] pParameters = new int[4];
		pParameters[0] = m_nTopTemplateId;
		
		int nSize = lEmployers.size();
		for(int i = 0; i < nSize; i++){
			IPublishElement employer = (IPublishElement) lEmployers.get(i);
			if (employer == null || !(employer instanceof IPublishFolder)){
				continue;
			}
			
			pParameters[1] = employer.getType();
			pParameters[2] = employer.getId();
			
			//分析文档使用的栏目
			IPublishFolder oFolder = (IPublishFolder) employer;
			
			int nTagSize = lTagItems.size();
			for(int nTagItemIndex = 0; nTagItemIndex < nTagSize; nTagItemIndex++){
				TagItem tagItem = (TagItem) lTagItems.get(nTagItemIndex);
				if (tagItem == null){
					continue;
				}
				
				//CMSObj parent 可能是一个站点
				analyseChannelsTag(tagItem, oFolder, pParameters);
			}
		}
		
	}
	
	/**
	 * 分析TRS_CHANNELS标签
	 * 
	 * @param _currTagItem 当前 CHANNELS 标签
	 * @param _upperHostFolder 当前上级内容所属的栏目或站点
	 * @param _pParametersOfFolderQuoting 要保存到栏目索引的参数
	 *    pParameters[0] == templateId 模板id
	 *    pParameters[1] == folder.getType() 要保存的内容发布元素类型
	 *    pParameters[2] == folder.getId() 要保存的内容发布元素Id
	 *    pParameters[3] == .. 空项，用于存放内容索引引用的栏目
	 * 
	 * @throws WCMException
	 * @return void
	 */
	private void analyseChannelsTag(TagItem _currTagItem, IPublishFolder _upperHostFolder, int[] _pParametersOfFolderQuoting) throws WCMException{
		if (logger.isDebugEnabled()){
			logger.debug("Analyzing TRS_CHANNELS quote, params: ");
			int len = _pParametersOfFolderQuoting.length;
			for(int i=0; i<len; i++){
				logger.debug(i+":"+_pParametersOfFolderQuoting[i]);
			}
		}
		
		//cmsParent可能是站点
		BaseChannel parentChannel = findFolderHost(_currTagItem, _upperHostFolder);
		if (parentChannel == null){
			return ;
		}
		if (logger.isDebugEnabled()){
			logger.debug("Analyzing TRS_CHANNELS quote, parent: "+parentChannel);
		}
		
		List lChildrenOfChannel = parentChannel.getChildren(null);
		if (lChildrenOfChannel == null || lChildrenOfChannel.isEmpty()){
			return ;
		}
		
		IPublishFolder currFolder ;
		int nChildrenSize = lChildrenOfChannel.size();
		
		// A negative StartPos is clamped to 0; a non-numeric value throws NumberFormatException
		// out of getValueOfTag.
		int nStartPos = getValueOfTag(_upperHostFolder, _currTagItem, "StartPos", 0);
		if(nStartPos < 0){
			nStartPos = 0;
		}
		
		// NUM defaults to the child count, so an absent NUM walks every child from StartPos.
		// Example: 5 children, StartPos 2, NUM 2 visits indices 2 and 3.
		int nNum = getValueOfTag(_upperHostFolder, _currTagItem, "NUM", nChildrenSize);
		
		int nCounter = 0;
		//选取指定的开始位置
		for(int nChannelChildIndex = nStartPos; nChannelChildIndex < nChildrenSize && nCounter < nNum; nChannelChildIndex++){
			Channel childChannel = (Channel) lChildrenOfChannel.get(nChannelChildIndex);
			// A null child is skipped before nCounter is incremented, so it does not count toward
			// NUM.
			if(childChannel == null)
				continue;
			//currFolder 会与上级内容同类型。
			currFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(childChannel);
			
			//处理子标签
			List lChildren = _currTagItem.getChildren();
			// Only direct children of the loop tag are examined; text and other non-tag children
			// are ignored.
			int nChildCount = lChildren.size();
			for(int nChildIndex = 0; nChildIndex < nChildCount; nChildIndex++){
				Object oChild = lChildren.get(nChildIndex);
				if (oChild instanceof TagItem){
					//是标签的情况
					TagItem oChildTagItem = (TagItem) oChild;
					//处理递归
					if (oChildTagItem.getName().equalsIgnoreCase("TRS_CHANNELS")){
						//递归调用：处理下级
						analyseChannelsTag(oChildTagItem , currFolder, _pParametersOfFolderQuoting);
					}else{
						if (logger.isDebugEnabled()){
							logger.debug("TRS_CHANNELS: "+currFolder.getInfo());
						}
						// Tags other than the four list tags reach saveQuoteInfo too and are
						// ignored there.
						saveQuoteInfo(_pParametersOfFolderQuoting, currFolder, (TagItem) oChild);
					}
				}
			}
			nCounter ++;
		}
	}
		
	/**
	 * <pre>保存引用信息到数据库</pre>
	 * <pre>INSERT INTO WCMChannelChildIndexQuote(TemplateId,FolderType,FolderId,QuoteChannelId)</pre>
	 * @param _pRelateFolderParameters [TemplateId,FolderType,FolderId,QuoteChannelId]
	 * @param _currFolder 要保存到的文件夹(栏目)
	 * @param _currTagItem 当前标签内容
	 * @return void
	 * @throws WCMException
	 */
	private void saveQuoteInfo(int[] _pRelateFolderParameters, IPublishFolder _currFolder, TagItem _currTagItem) throws WCMException{
		if (logger.isDebugEnabled()){
			logger.debug("saveQuoteInfo: "+_currTagItem.getName());
			logger.debug("currFolder: "+_currFolder.getInfo());
		}
		
		BaseChannel channelOfChildTag = null;
		
		// These three tags quote exactly one channel, resolved from their CHILDINDEX, ID and
		// CHANNELTYPE relative to the current folder.
		if (_currTagItem.getName().equalsIgnoreCase("TRS_DOCUMENTS") || 
				_currTagItem.getName().equalsIgnoreCase("TRS_VIEWDATAS") ||
				_currTagItem.getName().equalsIgnoreCase("TRS_OUTLINE")){
			
			channelOfChildTag = findFolderHost(_currTagItem, _currFolder);
			
		}else if (_currTagItem.getName().equalsIgnoreCase("TRS_ROLLDOCUMENTS")){
			// TRS_ROLLDOCUMENTS can quote several channels; each one found by the finder is
			// stored, and the later call with a null channel returns at once in saveQuoteInDB.
			RollDocumentsChannelsFinder finder = new RollDocumentsChannelsFinder(_currFolder);
			String sChannelIds = finder.find(_currTagItem);
			if(CMyString.isEmpty(sChannelIds)) return;
			Channels channels = Channels.findByIds(null, sChannelIds);
			for(int i = 0, nSize = channels.size(); i<nSize; i++){
				saveQuoteInDB(_pRelateFolderParameters, (Channel) channels.getAt(i));
			}
		}else{
			// Any other tag name yields no row.
			return ;
		}

		saveQuoteInDB(_pRelateFolderParameters, channelOfChildTag);
	}
	
	private void saveQuoteInDB(int[] _pRelateFolderParameters, BaseChannel _quoteChannel) throws WCMException{
		// Sites are never recorded; only channels become QuoteChannelId values.
		if (_quoteChannel == null || _quoteChannel.isSite()){
			return ;
		}
		
		if (logger.isDebugEnabled()){
			logger.debug("quote channel: "+_quoteChannel);
		}
		
		_pRelateFolderParameters[3] = _quoteChannel.getId();
		
		if (logger.isDebugEnabled()){
			logger.debug("quote channel: "+_quoteChannel+", sql:"+QUERY_CHANNEL_CHILDINDEX_QUOTE);
			for(int param: _pRelateFolderParameters){
				logger.debug("param: "+param);
			}
		}
		
		//存在则不保存
		int count = dbMgr.sqlExecuteIntQuery(QUERY_CHANNEL_CHILDINDEX_QUOTE, _pRelateFolderParameters);
		if(count>0) return;
		
		//替换之前要重新获取
		_pRelateFolderParameters[3] = _quoteChannel.getId();
		
		dbMgr.sqlExecuteUpdate(new String[]{INSERT_CHANNEL_CHILDINDEX_QUOTE}, _pRelateFolderParameters);
	}
	
	/**
	 * 清除旧的分析结果
	 * @throws WCMException
	 */
	private void removeOldAnalyeInfo() throws WCMException{
		// Both tables are cleared by the top template id; only WCMChannelChildIndexQuote is
		// written again by this class.
		final String REMOVEALL_CHANNEL_CHILDINDEX_SQL = "delete from WCMChannelChildIndexQuote where TemplateId=?";
		dbMgr.sqlExecuteUpdate(new String[]{REMOVEALL_CHANNEL_CHILDINDEX_SQL}, new int[]{m_nTopTemplateId});
		
		final String REMOVEALL_TEMPLATEQUOTE_SQL = "delete from WCMTEMPLATEQUOTE where TemplateId=?";
		dbMgr.sqlExecuteUpdate(new String[]{REMOVEALL_TEMPLATEQUOTE_SQL}, new int[]{m_nTopTemplateId});
		
	}
	
	/**
	 * 获取模板运用到的有CHILDINDEX属性的标签列表
	 * @return List {@link TagItem}
	 */
	private List findTagItemsContainsChildIndex(){
		// Gathers list tags outside TRS_CHANNELS loops; only the immediate parent is checked, so a
		// tag nested deeper inside a loop is still taken here as well as by the loop pass.
		Iterator itr = null;
		List lTagItems = new ArrayList();
		String[] pTagNames = new String[]{"TRS_OUTLINE", "TRS_DOCUMENTS", "TRS_VIEWDATAS"};
		for(int i = 0; i < pTagNames.length; i++){
			String sTagName = pTagNames[i];
			itr = m_oTagDoc.findItems(sTagName);
			while (itr.hasNext()){
				TagItem tagItem = (TagItem) itr.next();
				if(tagItem == null){
					// The scan of a tag name stops at the first null item rather than skipping it.
					break;
				}
				
				TagItem parent = tagItem.getParent();
				//上级是循环标签则不做解析
				if(parent != null && parent.getName().equals("TRS_CHANNELS"))
					continue;
				
				HashMap mapAttrs = tagItem.getAttributes();
				if(mapAttrs == null)
					continue;
				
				// Only the presence of CHILDINDEX is checked; its value is interpreted later by
				// findFolderHost.
				if(mapAttrs.containsKey("CHILDINDEX"))
					lTagItems.add(tagItem);
			}
		}
		
		itr = m_oTagDoc.findItems("TRS_ROLLDOCUMENTS");
		while (itr.hasNext()){
			TagItem tagItem = (TagItem) itr.next();
			if(tagItem == null){
				break;
			}
			
			TagItem parent = tagItem.getParent();
			//上级是循环标签则不做解析
			if(parent != null && parent.getName().equals("TRS_CHANNELS"))
				continue;
			
			HashMap mapAttrs = tagItem.getAttributes();
			if(mapAttrs == null)
				continue;
			
			//判断逻辑使用了PARENTCHANNELID则认为CHILDINDEX的值为-1
			if(mapAttrs.containsKey("PARENTCHANNELID"))
				lTagItems.add(tagItem);
		}
		
		return lTagItems;
	}

	/**
	 * 获取模板中包含引用栏目子标签的TRS_CHANNELS标签列表
	 * @return List {@link TagItem}
	 */
	private List findChannelsTagItems(){
		List lTagItems = new ArrayList();
		// Only the document's top-level items are scanned; loops nested inside a loop are reached
		// by the recursion in analyseChannelsTag instead.
		int nSize = m_oTagDoc.getItemCount();
		for(int i = 0; i < nSize; i++){
			Object item = m_oTagDoc.getItemAt(i);
			if(item == null || !(item instanceof TagItem))
				continue;
			
			TagItem tagItem = (TagItem) item;
			if(tagItem.getName().equalsIgnoreCase("TRS_CHANNELS")){
				Iterator itChildren = tagItem.findItems( new String[]{
						"TRS_ROLLDOCUMENTS",
						"TRS_OUTLINE",
						"TRS_DOCUMENTS",
						"TRS_VIEWDATAS"
				});
				// A loop is kept only if findItems reports at least one of the four list tag
				// names, because otherwise it cannot produce a row.
				if(itChildren.hasNext())
					lTagItems.add(tagItem);
			}
		}
		return lTagItems;
	}
	
	/**
	 * 按标签的CHILDINDEX、ID、CHANNELTYPE属性查找标签引用的栏目或站点
	 * <p>CHILDINDEX: -2 上级栏目，-1 本身，其他值为指定位置的子栏目</p>
	 */
	private static BaseChannel findFolderHost(TagItem _tagItem, IPublishFolder _folerEmployer) throws WCMException{
		// CHILDINDEX defaults to -1, the channel itself; a value that is not an integer throws
		// NumberFormatException.
		int nChildIndex = -1;
		String sValue = getAttribute(_folerEmployer, null, "CHILDINDEX", _tagItem);
		if(!CMyString.isEmpty(sValue)){
			nChildIndex = Integer.parseInt(sValue);
		}
		
		String sId = getAttribute(_folerEmployer, null, "ID", _tagItem);
		BaseChannel channelOrSite = findIdAppointedFolder(sId, _folerEmployer);
		if(channelOrSite == null)
			return null;
		
		//CHANNELTYPE为1或2时查找指定类型的栏目
		int nChannelType = getAttribute(_folerEmployer, _tagItem, "CHANNELTYPE", 0);
		if(nChannelType == 1 || nChannelType == 2)
			return findTopNewsOrPicChannel(channelOrSite, nChannelType);
		
		BaseChannel folder;
		switch(nChildIndex){
			case -2: //上级栏目
				if(channelOrSite.isSite())
					throw new WCMException(235, "Site has no parent!");
				
				folder = ((Channel) channelOrSite).getParent();
				// A null parent with parentId 0 means the channel sits directly under its site, so
				// the site is returned; a nonzero parentId whose channel cannot be loaded raises
				// error 235.
				if(folder == null){
					if(((Channel) channelOrSite).getParentId() != 0)
						throw new WCMException(235, channelOrSite.getInfo() + "的父频道没有找到!");
					folder = channelOrSite.getSite();
				}
				break;
			case -1: //本身
				folder = channelOrSite;
				break;
			default: //指定位置的子栏目
				// Any other value is a child position; a missing child is logged and null is
				// returned, which every caller treats as nothing to record.
				folder = channelOrSite.getChildAt(nChildIndex);
				if(folder == null){
					logger.error("Child " + nChildIndex + " of " + channelOrSite.getInfo() + " is not found!");
				}
				break;
		}
		return folder;
	}
	
	/**
	 * 查找栏目Id指定的栏目
	 * 
	 * @param _sName 值有着特定的缩写，解释如下：
	 * <p>SiteID: [站点Id值]</p> 表示将相应的Id值作为站点Id，并验证其是否存在。
	 * <p>ChannelID: [栏目Id值]</p> 表示将相应的Id值作为栏目Id，并验证其是否存在。
	 * <p>Site</p> 表示上级所属的站点
	 * <p>null或空</p> 表示上级本身（栏目或者WebSite）
	 * <p>字符串</p> 表示上级为栏目，获取栏目名称
	 * 
	 * <pre>如果不存在，抛出异常</pre> 
	 * */
	private static BaseChannel findIdAppointedFolder(String _sName, IPublishFolder _employerFolder) throws WCMException{
		
		IPublishElement _upperHost = _employerFolder;
		// The root is used only for the name lookup in the default case.
		IPublishFolder _root = _employerFolder.getRoot();
		BaseChannel channelOrSite;

		String sName = _sName;
		int nHashcode;
		// Both prefixes match without regard to case; for example "ChannelID:12" loads channel 12.
		// An id of 0 or less falls through to the hash match and then the name lookup, using the
		// whole string.
		if(sName != null && (sName = sName.trim()).length() != 0){
			String sKey = "SITEID:";
			if (sName.toUpperCase().startsWith(sKey)){
				//站点
				int nSiteId = Integer.parseInt(sName.substring(sKey.length()));
				if (nSiteId > 0){
					channelOrSite = WebSite.findById(nSiteId);
					return channelOrSite;
				}
			}else{
				sKey = "CHANNELID:";
				if (sName.toUpperCase().startsWith(sKey)){
					//栏目ID
					int nChannelId = Integer.parseInt(sName.substring(sKey.length()));
					if (nChannelId > 0){
						channelOrSite = Channel.findById(nChannelId);
						return channelOrSite;
					}
				}
			}
			// The upper-cased name's hash picks one of the fixed keyword cases below; any other
			// hash falls to the name lookup.
			nHashcode = sName.toUpperCase().hashCode();
		}else{
			//未指定时按上级本身处理
			nHashcode = 75627155;
		}
		
		switch (nHashcode){
		
			case 2545479: //上级所属的站点
				if(_upperHost == null)
					throw new WCMException("Upper Host is Null!");
				
				try{
					// The employer passed in is always a folder here, so its substance is cast
					// directly; a substance that is not a channel or site becomes error 10.
					if(_upperHost instanceof IPublishFolder){
						channelOrSite = (BaseChannel)_upperHost.getSubstance();
					}else{
						channelOrSite = (BaseChannel)_upperHost.getFolder().getSubstance();
					}
					
					// A channel is replaced by its site; a site is returned as is.
					if (! channelOrSite.isSite()){
						channelOrSite = channelOrSite.getSite();
					}
				}catch(ClassCastException ex){
					throw new WCMException(10,
							"Upper host must be a channel or a site!");
				}
				break;
			case 75627155: //上级本身
				if(_upperHost == null)
					throw new WCMException("Upper Host is Null!");
				
				try{
					if(_upperHost instanceof IPublishFolder){
						channelOrSite = (BaseChannel)_upperHost.getSubstance();
					}else{
						channelOrSite = (BaseChannel)_upperHost.getFolder().getSubstance();
					}
				}catch(ClassCastException ex){
					throw new WCMException(10,
							"Upper host must be a channel or a site!");
				}
				break;
			case -1942094678: //上级的宿主
				if(_upperHost == null)
					throw new WCMException("Upper Host is Null!");
				
				try{
					if(_upperHost instanceof IPublishFolder){
						channelOrSite = (BaseChannel)_upperHost.getSubstance();
					}else{
						channelOrSite = (BaseChannel)_upperHost.getFolder().getSubstance();
					}
					
					if (! channelOrSite.isSite()){
						// For a channel, getHost is used instead of getSite.
						channelOrSite = channelOrSite.getHost();
					}
				}catch(ClassCastException ex){
					throw new WCMException(10,
							"Upper host must be a channel or a site!");
				}
				break;
			default: //按名称查找栏目
				// Names are looked up only under the employer's root; a missing name is logged and
				// raises error 233.
				channelOrSite = Channel.findByName(_root.getId(), sName);
				if(channelOrSite == null){
					String sMsg = "指定的频道 [" + sName + "]在" + _root.getInfo() + "没有找到!";
					logger.error(sMsg);
					throw new WCMException(233, sMsg);
				}
		}
		
		return channelOrSite;
	
	}
	
	/**
	 * 在父栏目的前两个子栏目中查找指定类型的栏目，找不到时向上级查找
	 * @param _parent
	 * @param _nChannelType
	 * @return
	 * @throws WCMException 
	 */
	private static BaseChannel findTopNewsOrPicChannel(BaseChannel _parent, int _nChannelType) throws WCMException{
		if(_parent == null)
			throw new WCMException("没有指定父频道！");
		
		//只取头两个
		BaseChannel parent = _parent;
		User system = User.getSystem();		
		// Only the first two children by position are checked. Example: children of types [0, 2]
		// with type 2 requested return the second child; with [0, 0] the search moves to the host.
		for(int i = 0, nChildrenSize = parent.getChildrenSize(system); i < nChildrenSize && i < 2; i++){
			Channel child = parent.getChildAt(i);
			if(child == null)
				continue;
			
			if(child.getType() == _nChannelType)
				return child;
		}
		
		// The climb ends at a site: if its first two children also do not match, an exception is
		// raised instead of returning null.
		if (parent.isSite())
			throw new WCMException("没有找到指定类型["+_nChannelType+"]的频道！");
		
		return findTopNewsOrPicChannel(parent.getHost(), _nChannelType);
	}
	
	/**
	 * 获取标签或模板属性值
	 * @throws WCMException 
	 */
	public static int getAttribute(IPublishElement _element, TagItem _item, String _sName, int _nDefault) throws WCMException{
		String sValue = null;
		// Passes the still-null sValue as the nested template identity, so template arguments are
		// looked up by variable name alone.
		sValue = getAttribute(_element, sValue, _sName, _item);
				
		// An absent or empty attribute gives the default; a non-integer value becomes WCMException
		// code 2 with the attribute name.
		if(sValue==null || sValue.length()==0)
			return _nDefault;
		
		try {
			return Integer.parseInt(sValue);
		} catch (Exception ex) {
			throw new WCMException(
					2,
					"Value ["
							+ sValue
							+ "] of attribute ["
							+ _sName
							+ "] is not integer!",ex);
		}
	}

	/**
	 * 获取标签的整数属性值
	 * 
	 * @param _element 属性值所属的发布元素
	 * @param _tagItem 标签
	 * @param _sValueName 属性名
	 * @param _nDefault 属性未设置时的缺省值
	 * @return int 属性值
	 */
	private static int getValueOfTag(IPublishElement _element,  TagItem _tagItem, String _sValueName, int _nDefault){
		// Unlike getAttribute(int), a malformed value here propagates as an unchecked
		// NumberFormatException.
		int nChildLevel = _nDefault;
		String sValue = getAttribute(_element, null , _sValueName, _tagItem);
		if(!CMyString.isEmpty(sValue)){
			nChildLevel = Integer.parseInt(sValue);
			
		}
		
		return nChildLevel;
	}
	
	/**
	 * 获取标签或模板属性值
	 */
	private static String getAttribute(IPublishElement _element,
			String _sIdentityNameOfNestTemplate , String _sName, TagItem _oCurrTagItem)   {
		String sValue;
		// Resolution order: a null attribute gives null; a literal value is returned trimmed; a
		// variable is replaced by the element's template argument, else by the parameter default.
		sValue = _oCurrTagItem.getAttributeTrim(_sName);
		if(sValue == null)
			return null;
		
		if(!TagItem.isVariableParameter(sValue))
			return sValue;
		
		TemplateParameter tp = _oCurrTagItem.getVariableParameter(_sName);
		if(tp == null)
			return sValue;
		
		String sVariableName = tp.getParameterName();
		// Variables whose name begins with '@' are returned unresolved.
		if(sVariableName.charAt(0) == '@')
			return sValue;
		
		HashMap mVariableArgument = null;
		try{
			mVariableArgument = _element.getTemplateArguments();
			if (mVariableArgument == null){
				return tp.getParameterDefaultValue();
			}
		}catch(Exception e){
			return sValue;
		}

		// The key combines the nested template identity with the variable name; when the value is
		// missing under that key, the parameter's default is used.
		String sVariableKey = TemplateArgument.makeCacheKey(_sIdentityNameOfNestTemplate, sVariableName);	
		String sVariableValue = (String)mVariableArgument.get(sVariableKey);
		if(sVariableValue != null)
			return sVariableValue;
		return tp.getParameterDefaultValue();
	}

}
