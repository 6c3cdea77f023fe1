/*
 * Serves a list tag that outputs the documents related to the document being published. parse
 * collects them in one of two ways: from an id string held in a view-data property named by the ID
 * attribute, or from DocumentMgr using the strategy chosen by MODE and optionally limited to one
 * channel. The list sits in m_contents with a cursor and a running sequence number.
 * getNextRecordContext and substantiateContext each take the next document, give it a publish
 * folder and place it in a context. The view and its view data are cached in the context's extra
 * attributes.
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
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.NamesRegister;

import java.util.HashMap;
import java.util.Map;

public class WCMTagParserRelNewsForViewData implements ITagParser,ITagParser4List{

	/**
	 * This is set by setTagItem before parse, which passes it both to the shared record context
	 * and to TagParseHelper.parse4List.
	 */
	private TagItem m_tagItem = null;
	//保存状态.
	private IPublishElements m_contents;
	/**
	 * This is the cursor into m_contents: both record methods read the element here and then
	 * advance it, and setStartPos can move it.
	 */
	private int m_nCurrPos = 0;
	/**
	 * This is recorded by getDocuments only on the MODE path, and getNextRecordContext uses it to
	 * find the relation row between this document and each listed one.
	 */
	private int m_nCurrDocId = 0;
	
	/**
	 * This starts at 1 and goes up once for each record context handed out.
	 */
	protected  int m_nCurrNumber=1;
	/**
	 * This one context is created in parse and reused for every record, so each
	 * getNextRecordContext call overwrites the host and sequence number of the previous record.
	 */
	private PublishTagContext m_nextRecordContext = null;

	private static NamesRegister s_oNameRegister = new NamesRegister();
	static{//系统中不能存在同名的策略名称(大小写不敏感). 最好全部大写
		// These map MODE names to the integer strategy codes passed to
		// DocumentMgr.getRelatedDocuments.
		s_oNameRegister.register("USERDEF",30);
		s_oNameRegister.register("RELWORDS",20);
		s_oNameRegister.register("KEYWORDS",10);
		s_oNameRegister.register("ALL", 0);
	}
	
	private static TagBeanInfo s_TagBeanInfo = null;
	/**
	 * The descriptor is built once and kept in a static field shared by all instances; STARTPOS,
	 * TARGET, MODE and MULTISITE get defaults, while ID, NUM and CHNLID have none.
	 */
	public TagBeanInfo getBeanInfo(){
		if(null == s_TagBeanInfo){
			TagBeanInfo beanIf = null;
			beanIf = new TagBeanInfo();
			beanIf.setName("TRS_RELNEWS");
			beanIf.setDesc("TRS_RELNEWS");
			beanIf.setType(TagBeanInfo.BodyType.TAMPLATE);

			TagBeanAttrInfo idInfo = new TagBeanAttrInfo();
			idInfo.setName("ID");
			idInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanIf.addAttrInfo(idInfo);
			
			TagBeanAttrInfo numRec = new TagBeanAttrInfo();
			numRec.setName("NUM");
			numRec.setType(TagBeanAttrInfo.Type.INTEGER);
			beanIf.addAttrInfo(numRec);
			
			TagBeanAttrInfo posRecInfo = new TagBeanAttrInfo();
			posRecInfo.setName("STARTPOS");
			posRecInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			posRecInfo.setDefaultValue("0");
			beanIf.addAttrInfo(posRecInfo);
			
			TagBeanAttrInfo targetInfo = new TagBeanAttrInfo();
			targetInfo.setName("TARGET");
			targetInfo.setType(TagBeanAttrInfo.Type.STRING);
			targetInfo.setDefaultValue("_blank");
			beanIf.addAttrInfo(targetInfo);
			
			TagBeanAttrInfo modeInfo = new TagBeanAttrInfo();
			modeInfo.setName("MODE");
			modeInfo.setType(TagBeanAttrInfo.Type.STRING);
			modeInfo.setEnumValue(new String[]{"USERDEF","KEYWORDS","ALL"});
			modeInfo.setDefaultValue("USERDEF");
			beanIf.addAttrInfo(modeInfo);
			
			TagBeanAttrInfo multiSiteInfo = new TagBeanAttrInfo();
			multiSiteInfo.setName("MULTISITE");
			multiSiteInfo.setType(TagBeanAttrInfo.Type.STRING);
			multiSiteInfo.setEnumValue(new String[]{"true","false"});
			multiSiteInfo.setDefaultValue("false");
			beanIf.addAttrInfo(multiSiteInfo);
			
			TagBeanAttrInfo chnldInfo = new TagBeanAttrInfo();
			chnldInfo.setName("CHNLID");
			chnldInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanIf.addAttrInfo(chnldInfo);
			
			s_TagBeanInfo = beanIf;
		}
		return s_TagBeanInfo;
	}

	public void setTagItem(TagItem tagItem) {
		m_tagItem = tagItem;		
	}

	/**
	 * The cursor, document id and sequence counter keep their values here.
	 */
	public void clear(){
		if(m_contents!=null)m_contents.clear();
		if(m_nextRecordContext!=null)m_nextRecordContext = null;
		
		if(m_tagItem!=null)m_tagItem=null;
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder homu) { return null; }
	
	public String[] parse(PublishTagContext parentCntxt)throws WCMException{
		// An empty result returns null before any record context is created.
		m_contents  = new PublishElementsCMSObjsImpl( getDocuments( parentCntxt ) );
		if(m_contents == null || m_contents.isEmpty()) return null;
		m_nextRecordContext = new PublishTagContext(parentCntxt,m_tagItem,this);
		return TagParseHelper.parse4List(m_tagItem,parentCntxt,this);
	}
	
	/**
	 * 得到关联文档 ID="xxx"
	 */
	private Documents getRelatedDocumentsById(PublishTagContext tagCntxt,String atrId) 
					throws WCMException {
		MetaViewData mdata  = findViewData(tagCntxt);
		//通过 mdata 进一步解析出 真正的关联信息。	
		if( mdata == null) return Documents.createNewInstance(null);
		// The ID attribute's value names a view-data property; that property's string goes to
		// Documents.findByIds, and null or deleted entries are then dropped.
		Documents selectDocs = Documents.findByIds(null, mdata.getPropertyAsString(atrId));
		excludeInvalidDocuments( selectDocs );
		return selectDocs;
	}	

	/**获取数据.
	 * 1.如果有ID.则是通过ID直接查找
	 * 2.否则,是通过所选择的策略(MODE)来确定, 可用CHNLID限定频道
	 */
	private Documents getDocuments(PublishTagContext tagCntxt)
		throws WCMException{
		IPublishElement publisHost = tagCntxt.getUpperHost();
		if(!(publisHost instanceof IPublishContent)) 
			throw new WCMException(I18NMessage.get(WCMTagParserRelNewsForViewData.class,"WCMTagParserRelNewsForViewData.label1","TRS_RELNEWS只能应用到文档上!当前对象是[")+publisHost.getInfo()+"]");
		
		final String relID = tagCntxt.getAttribute("ID");
		// A non-empty ID takes precedence, so MODE, MULTISITE and CHNLID are ignored and
		// m_nCurrDocId is left unchanged.
		if(!CMyString.isEmpty(relID)){
			return getRelatedDocumentsById( tagCntxt, relID );
		}

		Document dom;
		try {
			// A substance that is not a Document is rethrown as a WCMException that names the
			// substance.
			IPublishContent iPC = (IPublishContent) publisHost;
			dom = (Document) iPC.getSubstance();
		} catch (ClassCastException e) {
			throw new WCMException(I18NMessage.get(WCMTagParserRelNewsForViewData.class,"WCMTagParserRelNewsForViewData.label2","TRS_RELNEWS只能应用到文档上!相关对象是：[")
					+publisHost.getSubstance()+"]", e);
		}
		m_nCurrDocId = dom.getDocId();
		String mode = tagCntxt.getAttribute("MODE");
		// A missing or blank MODE becomes USERDEF, and the name is upper-cased before lookup, so
		// keywords maps to 10; 30, the USERDEF code, is also passed as lookup's second argument.
		if(mode!=null){
			mode = mode.trim();
			if(mode.length()==0)mode=null;
		}
		if(mode ==null) mode="USERDEF";
		int currMode = s_oNameRegister.lookup(mode.toUpperCase(),30);
		
		boolean multiSite = tagCntxt.getAttribute("MULTISITE", false);
		//以下一句获取频道代号:如是指定当前频道 则 SELF; 如果是数字,则是整数频道ID; 其它 忽略.
		String chnlStr = tagCntxt.getAttribute("CHNLID");
		int chnlId = 0;
		// SELF in any case selects the document's own channel, and a number is used as a channel
		// id; text that fails to parse gives 0, which turns channel filtering off. For example,
		// CHNLID=12 keeps only documents in channel 12.
		if("SELF".equalsIgnoreCase(chnlStr)) chnlId = dom.getChannelId();
		else if(!CMyString.isEmpty(chnlStr))
			try{chnlId = Integer.parseInt(chnlStr);}catch(Exception e){chnlId = 0;}
		
		DocumentMgr domMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		final WCMFilter filter = new WCMFilter("","DocStatus=10 and DocChannel>0","");
		Documents docs = domMgr.getRelatedDocuments(dom, currMode, filter, true, multiSite);
		//指定了频道时, 过滤掉不在该频道下的文档
		if(chnlId!=0){
			// The loop walks backwards so that removing index i does not shift positions still to
			// be visited.
			for(int i=docs.size()-1;i>=0;i--){
				Document d = (Document)docs.getAt(i);
				final int ci = d.getChannelId();
				if(ci!=chnlId){
					docs.removeAt(i,false);
				}
			}
		}
		return docs;
	}
	
	/**排除非法文档.进行一些有效性的测试. */
	private void excludeInvalidDocuments( Documents selectDocs ) throws WCMException{
		if(selectDocs == null) return ;
		for(int i= selectDocs.size()-1 ;i>=0;i--){
			Document d_ = (Document)selectDocs.getAt(i);
			// The loop runs from the end for the same reason, so a removal never skips an entry.
			if(d_==null) { selectDocs.removeAt(i,false);continue; }
			if(d_.isDeleted())selectDocs.removeAt(i,false);
		}
	}
	
	public int getRecordSize() { return (m_contents == null ? 0: m_contents.size()); }
	
	public void setStartPos(int pos) { m_nCurrPos = pos; }
	
	/** 获取每个记录的环境 */
	public PublishTagContext getNextRecordContext() throws WCMException {
		if(m_nCurrPos>=getRecordSize())return null;
		try {
			// The cursor advances before the relation lookup, so a failure later in this block
			// still moves past this record.
			IPublishContent  content =(IPublishContent)m_contents.get(m_nCurrPos++);
			String conditions = "RelDocId=?";
			WCMFilter relfilter = new WCMFilter("",conditions,"SERN");
			relfilter.addSearchValues(content.getId());
			String conditions2 = "DocId=?";
			WCMFilter filter2 = new WCMFilter("",conditions2,"SERN");
			filter2.addSearchValues(m_nCurrDocId);
			// The merged conditions select relation rows that link the current document (DocId) to
			// this listed document (RelDocId), with SERN passed as each filter's third argument.
			relfilter.mergeWith(filter2);
			RelationMgr relMgr=(RelationMgr)DreamFactory.createObjectById("RelationMgr");
			Relations Rels = relMgr.getRelations(relfilter);
			
			// When the first relation's CHANNELID names an existing channel, the document is
			// published under that channel's folder; with no relation or no such channel, it uses
			// its original home.
			if(Rels.size()>0){
				Relation  rel = (Relation)Rels.getAt(0);
		    	int chnlId = rel.getPropertyAsInt("CHANNELID", 0);
		    	Channel channel = null;
		    	channel = Channel.findById(chnlId);
		    	if(channel!=null){
		    		 IPublishFolder folder =(IPublishFolder) PublishElementFactory.lookupElement(Channel.OBJ_TYPE,chnlId);
		    		 content.setFolder(folder);
		    	}else{
		    		content.setFolder(content.getOriginalHome());
		    	}
			}else {
				content.setFolder(content.getOriginalHome());
			}
			m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
			m_nextRecordContext.setUpperHost(content);
			return m_nextRecordContext;
		} catch (Exception e) {
			throw new WCMException(220,"Failed to get the tag context of next record at " + m_nCurrPos,e);
		}
	}	
	
	public PublishTagContext getDelegatedContext() {
		// This returns the shared context with its host cleared and leaves the cursor where it is,
		// or null once every record has been used.
		if(m_nCurrPos>=getRecordSize())return null;
		m_nextRecordContext.setUpperHost(null);
		return m_nextRecordContext;
	}

	public PublishTagContext substantiateContext(PublishTagContext newContext)
		 throws WCMException{
		try {
			// This fills a context supplied by the caller instead of the shared one, skips the
			// relation lookup and always uses the document's original home as its folder.
			IPublishContent content = (IPublishContent) m_contents.get(m_nCurrPos++);
			content.setFolder(content.getOriginalHome());
			newContext.setSequenceNumber(m_nCurrNumber++);
			newContext.setUpperHost(content);
			return newContext;
		} catch (Exception e) {
			throw new WCMException(220,
					"Failed to get the tag context of next record at "
							+ m_nCurrPos, e);
		}		
	}
	
	
	/**查找源数据.
	 * @param publishContext 上下文
	 * @throws WCMException 
	 */
	private MetaViewData findViewData(PublishTagContext publishContext) throws WCMException{
		IPublishElement publishHost = publishContext.getUpperHost();
		CMSObj cmsHost = publishHost.getSubstance();
		// A view-data host is returned directly; a document host is resolved first to its view by
		// kind id and then to view data loaded by the document's id.
		if(cmsHost instanceof MetaViewData) return (MetaViewData)cmsHost;
		if(cmsHost instanceof Document){//文档.
			//首先, 根据上下文的扩展属性中缓存的MetaView获取元数据视图, 以文档ID为标识
				MetaView mview = getMetaViewCachedByTagContext(publishContext,(Document)cmsHost);

			return getViewDataCachedByTagContext(publishContext, cmsHost, mview);
		}
		
		throw new WCMException(I18NMessage.get(WCMTagParserRelNewsForViewData.class,"WCMTagParserRelNewsForViewData.label3","TRS_ViewData置标不能应用到当前场景下！[UpperHost=")+
				cmsHost.getClassName(true)+"]");		
	}
	
	
	
	/**根据上下文Session缓存,通过其扩展属性考获取当前Document所关联的MetaView信息.
	 * @throws WCMException
	 */
	private MetaView getMetaViewCachedByTagContext(PublishTagContext publishContext,Document dom) throws WCMException{
		Map<String,Object>map = publishContext.getExtraAttributes();
		if(map==null){
			map = new HashMap<String,Object>(1);
			publishContext.setExtraAttributes(map);
		}
		// Views are cached per document id, so document 42 is stored under Curr.View.42; a missing
		// view throws rather than caching null.
		final String PAR_KEYVIEW = "Curr.View."+dom.getId();
		MetaView currView = (MetaView)map.get(PAR_KEYVIEW);
		if(currView==null){
			final int docKind = dom.getKindId();
			currView = MetaView.findById(docKind);
			if(currView==null) throw new WCMException(I18NMessage.get(WCMTagParserRelNewsForViewData.class,"WCMTagParserRelNewsForViewData.label4","当前文档关联的视图不存在！[DocId=")+dom.getId()+",ViewId="+docKind+"]");
			map.put(PAR_KEYVIEW, currView);
		}
		return currView;
	}
	
	/**根据上下文Session缓存,通过扩展属性考获取MetaVidewData.
	 * @param publishContext 
	 * @param cmsHost 文档
	 * @param mview 所关联的视图
	 * @return 视图数据
	 */
	private MetaViewData getViewDataCachedByTagContext(
			PublishTagContext publishContext, CMSObj cmsHost, MetaView mview) throws WCMException {
		MetaViewData mviewData;
		
		// 把加载好的视图数据保存,避开反复加载
		Map<String,Object>map = publishContext.getExtraAttributes();
		if(map==null){
			map = new HashMap<String,Object>(1);
			publishContext.setExtraAttributes(map);
		}
		
		// For host 42 the key is Curr.ViewData.42, so only the first call on this context loads
		// the view data, and later calls return the cached object.
		final String PAR_KEYDATA = "Curr.ViewData."+cmsHost.getId();
		mviewData = (MetaViewData)map.get(PAR_KEYDATA);
		if(mviewData!=null) return mviewData;

		mviewData = new MetaViewData(mview);		
		mviewData.loadById(cmsHost.getId(), "");
		map.put(PAR_KEYDATA, mviewData);
		
		return mviewData;
	}
}
