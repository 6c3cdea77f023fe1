/*
 * Implements the TRS_RELNEWS publishing tag: for the document being published it gathers related
 * documents and feeds them one at a time to the tag's body as nested publishing contexts. parse
 * calls getDocuments to build the list and wraps it in a publish-element container. It then hands
 * control to TagParseHelper.parse4List, which calls back into getRecordSize, setStartPos and
 * getNextRecordContext or substantiateContext to step through the records. When the ID attribute
 * is set, the documents come from a field of the host's metadata view data; otherwise they are
 * fetched by relation mode and narrowed by site, channel, parent-channel, time and duplicate-title
 * rules. Record position, sequence number, current document id and the reused record context are
 * instance state shared across these calls, so setTagItem must come before parse.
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
 * Acts as both the tag parser and the list source that parse4List iterates, which is why parse
 * passes this into the helper.
 */
public class WCMTagParserRelNewsForViewData implements ITagParser,ITagParser4List {
    /**
     * Set by setTagItem and read by parse; clear() nulls it, so a cleared instance needs
     * setTagItem again before the next parse.
     */
    private TagItem m_tagItem = null;
    /** 相关新闻文档集合 */
    private IPublishElements m_contents;
    /** 当前记录指针 */
    private int m_nCurrPos = 0;
    /** 当前文档的ID值 */
    private int m_nCurrDocId = 0;
    /** 当前记录序列号 */
    protected int m_nCurrNumber = 1;
    /** 用于结果集的持久化，是为了避免重复分配 */
    private PublishTagContext m_nextRecordContext = null;

    /** 关联新闻的模式到数字常量的映射 */
    private static NamesRegister s_oNameRegister = new NamesRegister();

    static {
        // The lookup in getDocuments falls back to 30 for any unregistered name, so an unknown
        // MODE behaves like USERDEF; RELWORDS resolves here even though the MODE attribute's
        // declared enum does not list it.
        s_oNameRegister.register("USERDEF", 30); //手工模式
        s_oNameRegister.register("RELWORDS", 20); //相关词模式
        s_oNameRegister.register("KEYWORDS", 10); //关键词模式
        s_oNameRegister.register("ALL", 0); //全部模式
    }

    /** 存放标记对应的接口类 */
    private static TagBeanInfo s_TagBeanInfo = null ;

    public WCMTagParserRelNewsForViewData(){
    }
    
    /**
     * 取得与标签相关的接口类信息
     */
    public TagBeanInfo getBeanInfo() {
        // The description is built on the first call and kept in a static field, so every instance
        // returns the same TagBeanInfo object afterwards.
        if (s_TagBeanInfo == null) {
            TagBeanAttrInfo tbai = null ;
            TagBeanInfo tbi = new TagBeanInfo() ;
            tbi.setName("TRS_RELNEWS");
            tbi.setDesc("TRS_RELNEWS");
            tbi.setType(TagBeanInfo.BodyType.TAMPLATE) ;
    
            tbai = new TagBeanAttrInfo();
            tbai.setName("ID");
            tbai.setType(TagBeanAttrInfo.Type.STRING) ;
            tbi.addAttrInfo(tbai);
    
            tbai = new TagBeanAttrInfo();
            tbai.setName("NUM");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER) ;
            tbi.addAttrInfo(tbai);
    
            tbai = new TagBeanAttrInfo();
            tbai.setName("STARTPOS");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER) ;
            // STARTPOS defaults to 0, the value that ends up in setStartPos when the template
            // gives none, starting iteration at the first related document.
            tbai.setDefaultValue("0") ;
            tbi.addAttrInfo(tbai);
    
            tbai = new TagBeanAttrInfo();
            tbai.setName("TARGET");
            tbai.setType(TagBeanAttrInfo.Type.STRING) ;
            tbai.setDefaultValue("_blank") ;
            tbi.addAttrInfo(tbai);
    
            tbai = new TagBeanAttrInfo();
            tbai.setName("MODE");
            tbai.setType(TagBeanAttrInfo.Type.STRING) ;
            tbai.setEnumValue(new String[]{"USERDEF","KEYWORDS","ALL"});
            tbai.setDefaultValue("USERDEF") ;
            tbi.addAttrInfo(tbai);
    
            tbai = new TagBeanAttrInfo();
            tbai.setName("MULTISITE");
            tbai.setType(TagBeanAttrInfo.Type.STRING) ;
            tbai.setEnumValue(new String[]{"true","false"});
            tbai.setDefaultValue("false") ;
            tbi.addAttrInfo(tbai);
    
            tbai = new TagBeanAttrInfo();
            tbai.setName("CHNLID");
            tbai.setType(TagBeanAttrInfo.Type.STRING) ;
            tbi.addAttrInfo(tbai);
    
            tbai = new TagBeanAttrInfo();
            tbai.setName("SITEIDS");
            tbai.setType(TagBeanAttrInfo.Type.STRING) ;
            tbi.addAttrInfo(tbai);
    
            tbai = new TagBeanAttrInfo();
            tbai.setName("CONTAINCHILDREN");
            tbai.setType(TagBeanAttrInfo.Type.STRING) ;
            tbai.setEnumValue(new String[]{"true","false"});
            tbai.setDefaultValue("false") ;
            tbi.addAttrInfo(tbai);
    
            tbai = new TagBeanAttrInfo();
            tbai.setName("CHNLIDS");
            tbai.setType(TagBeanAttrInfo.Type.STRING) ;
            tbi.addAttrInfo(tbai);
    
            tbai = new TagBeanAttrInfo();
            tbai.setName("TIMEFIELD");
            tbai.setType(TagBeanAttrInfo.Type.STRING) ;
            tbi.addAttrInfo(tbai);
    
            tbai = new TagBeanAttrInfo();
            tbai.setName("TIMECONDITION");
            tbai.setType(TagBeanAttrInfo.Type.STRING) ;
            tbi.addAttrInfo(tbai);
    
            tbai = new TagBeanAttrInfo();
            tbai.setName("PARENTCHANNELID");
            tbai.setType(TagBeanAttrInfo.Type.STRING) ;
            tbi.addAttrInfo(tbai);
            s_TagBeanInfo = tbi ;
        }
        return s_TagBeanInfo ;
    }

    /**
     * 记录关联标签的信息结构
     * @param _item  工作元素
     */
    public void setTagItem(TagItem _item) {
        m_tagItem= _item;
    }

    /**
     * 标签处理完毕后，清理所有引用对象。
     */
    public void clear() {
        // Only empties the container and keeps the reference, so getRecordSize reports 0 after
        // clear rather than failing.
        if(m_contents != null)
            m_contents.clear();

        if(m_nextRecordContext != null)
            m_nextRecordContext = null;
        
        if(m_tagItem != null)
            m_tagItem = null;
    }

    /** 实现ITagParser接口中的静态请求需求对象方法 */
    public TemplateQuote[] analyzeQuotes(IPublishFolder _root) {
        // Returning null declares no template quotes for this tag.
        return null;
    }

    /**
     * 解析标签
     * @param _context 标签的上下文信息
     * @return 替换后的正文
     */
    public String[] parse(PublishTagContext _context) throws WCMException {
        // A null return means the tag produces no output when no related documents survive the
        // filtering.
        Documents relateDocs = null;
        // 1.1 根据各属性的值从数据库中得到相关文档的集合
        relateDocs = getDocuments(_context);

        // 1.2 填充容器
        m_contents = new PublishElementsCMSObjsImpl(relateDocs);

        // 进入列表循环分析处理子标签，采用模版Trans方法执行子标签的解析
        if(m_contents != null && ! m_contents.isEmpty()) {
            // The record context must exist before parse4List runs, because the helper calls
            // getNextRecordContext, which reuses this single object for every record.
            m_nextRecordContext = new PublishTagContext(_context,m_tagItem,this);
            String[] results = TagParseHelper.parse4List(m_tagItem,_context,this);
            return results;
        }
        
        return null;
    }

    /**
     * 根据各属性的值从数据库中得到相关文档集合
     * @return  Documents的实例表示数据库中取出的文档集合
     */
    private Documents getDocuments(PublishTagContext _context) throws WCMException {
        Document oDoc = null;
        // The upper host is the element the tag is placed in; both the ID path and the relation
        // path need it to be a content element.
        IPublishElement upperHost=_context.getUpperHost();

        // 关联新闻只能作用在文档上
        if (!(upperHost instanceof IPublishContent))
            throw new WCMException(I18NMessage.get(WCMTagParserRelNewsForViewData.class,
                    "WCMTagParserRelNewsForViewData.label1","TRS_RELNEWS只能应用到文档上!当前对象是[") + upperHost.getInfo() +"]");    

      //1. 如果定义了ID属性，则返回视图数据中该字段所指定ID的文档
        String sIdFields=_context.getAttribute("ID");
      // On the ID path the view-data field's value is passed to Documents.findByIds as the id
      // list, and only null or deleted documents are dropped; MODE, NUM, site, channel, time and
      // title rules do not apply and m_nCurrDocId is not updated.
      if(!CMyString.isEmpty(sIdFields)){
        MetaViewData viewData = findViewData(_context);
        // No view data yields an empty collection, so parse then returns null instead of failing.
        if(viewData == null)
          return Documents.createNewInstance(null);   
        Documents oDocs = Documents.findByIds(null, viewData.getPropertyAsString(sIdFields));
        excludeInvalidDocuments(oDocs);
        return oDocs;
      }
      //1. END 处理定义了ID属性的情况

        try{
            oDoc = (Document)(upperHost.getSubstance());
        }catch(ClassCastException ex){
            throw new WCMException(I18NMessage.get(WCMTagParserRelNewsForViewData.class,
                    "WCMTagParserRelNewsForViewData.label2","TRS_RELNEWS只能应用到文档上!相关对象是：[") + upperHost.getSubstance() +"]",ex);
        }
        // Kept for getNextRecordContext, which looks up the relation row between this document and
        // each related document.
        m_nCurrDocId = oDoc.getDocId();

        // 2.1 从标签属性中得到MODE的值
        // 模式类型：默认为USERDEF
        // 手工模式"USERDEF"; 关键词"KEYWORDS"; 全部"ALL"
        String sMode = _context.getAttribute("MODE");
        // Missing or blank MODE becomes USERDEF; the trimmed value is uppercased below, so
        // "keywords" matches KEYWORDS.
        if ((sMode == null) || ((sMode = sMode.trim()).length() == 0))
            sMode = "USERDEF";

        int nGetRelateMode = s_oNameRegister.lookup(sMode.toUpperCase(), 30);

        // 是否跨站点获取相关文档
        boolean bMultiSite = _context.getAttribute("MULTISITE",false);

        // Any of CHNLIDS, SITEIDS or PARENTCHANNELID forces a cross-site fetch, since those
        // filters are applied locally afterwards and may name channels on other sites.
        DocumentMgr documentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");

        // 2.2 取得相关文档集合
        WCMFilter filter = new WCMFilter("", "DocStatus=10 and DocChannel>0", "");

        // 2.2.0 检查是否指定了相关的站点或频道id
        String sChnlIds = _context.getAttribute("CHNLIDS");
        String sSiteIds = _context.getAttribute("SITEIDS");
        String sParentChannelId = _context.getAttribute("PARENTCHANNELID");
        if(!CMyString.isEmpty(sChnlIds) 
                || !CMyString.isEmpty(sSiteIds) 
                || !CMyString.isEmpty(sParentChannelId))
            bMultiSite = true;

        // 2.2.1 设置最大关联文档数，默认为100
        int nMaxNum = _context.getAttribute("NUM", 100);
        // The NUM cap (default 100) limits the fetch before the local filters run, so fewer than
        // NUM documents can remain.
        filter.setMaxRowNumber(nMaxNum);

        // 2.2.2 获得相关信息数组
        Documents relateDocs = documentMgr.getRelatedDocuments(oDoc, nGetRelateMode, filter,true,bMultiSite,false);
        
        // 如果指定了站点，记录用于过滤的站点id
        List lSiteIds = new ArrayList();
        if(!CMyString.isEmpty(sSiteIds)){
            // SELF resolves to the site of the current document's channel; otherwise entries are
            // kept as trimmed strings and parsed to int only while filtering.
            if("SELF".equalsIgnoreCase(sSiteIds)){
                int nSiteId = oDoc.getChannel().getSiteId();
                lSiteIds.add((String.valueOf(nSiteId)));
            }else{
                String ssSiteIds[] = sSiteIds.split(",");
                try{
                    for(int i=0;i<ssSiteIds.length;i++)
                        lSiteIds.add(ssSiteIds[i].trim());
                }catch(Exception e) {
                    lSiteIds.clear();
                }
            } 
        }
        
        // 2.2.3 得到用于过滤的频道id
        int nChannelId = 0;
        List ChannelIds = new ArrayList();
        // CHNLIDS takes precedence; CHNLID is read only when CHNLIDS is empty, and both accept
        // SELF for the current document's channel.
        if(CMyString.isEmpty(sChnlIds))
            sChnlIds = _context.getAttribute("CHNLID");
        if("SELF".equalsIgnoreCase(sChnlIds)){
            nChannelId = oDoc.getChannelId();
            ChannelIds.add(String.valueOf(nChannelId));
        } else if(!CMyString.isEmpty(sChnlIds)){
            String sChannelIds[] = sChnlIds.split(",");
            try{
                for(int i=0;i<sChannelIds.length;i++)
                    ChannelIds.add(sChannelIds[i].trim());
            } catch(Exception ex) {
                ChannelIds.clear();
            }
        }

        // 2.2.4 指定的父频道id
        int nParentChannelId = 0;
        // A PARENTCHANNELID that is not a number leaves the value at 0, which switches the
        // ancestor filter off.
        if("SELF".equalsIgnoreCase(sParentChannelId))
            nParentChannelId = oDoc.getChannelId();
        else if(!CMyString.isEmpty(sParentChannelId)){
            try{
                nParentChannelId = Integer.parseInt(sParentChannelId);
            } catch(Exception ex) {
                nParentChannelId = 0;
            }
        }

        // 2.3 在2.2的基础上进行过滤
        if(lSiteIds.size()>0 || ChannelIds.size()>0 || nParentChannelId!=0){
          // Walks backwards so removeAt does not shift the indexes still to be visited; a document
          // is kept if it matches any one of the site, channel or ancestor tests.
          for(int i=relateDocs.size()-1;i>=0;i--){
            Document tmpDoc = (Document)relateDocs.getAt(i);
            if (tmpDoc != null) {
              boolean bExist = false;   
              // With only SITEIDS given, a document outside those sites is removed, since the
              // channel list is empty and the parent id is 0.
              for(int j=lSiteIds.size()-1;j>=0;j--){// 过滤站点用
                int iSiteId = Integer.parseInt(lSiteIds.get(j).toString());
                if (tmpDoc.getChannel().getSiteId() == iSiteId) {
                  bExist = true;
                  break;
                }
              }
              
              if(!bExist){
                for(int j=ChannelIds.size()-1;j>=0;j--){// 过滤频道用
                  int iChnlId = Integer.parseInt(ChannelIds.get(j).toString());
                  // The direct test compares the document's own channel; the CONTAINCHILDREN
                  // branch tests only the channels above it, so together they cover the channel
                  // and its descendants.
                  if (tmpDoc.getChannelId() == iChnlId) {
                    bExist = true;
                    break;
                  }else{// 根据containchildren属性来过滤是否包含子频道
                    boolean bContainChildren = _context.getAttribute("CONTAINCHILDREN",
                    		false);
                    if(bContainChildren){
                      Channel parentChannel = tmpDoc.getChannel().getParent();
                      // Example: a document in channel 7 under 5 under 1 with CHNLIDS=1 fails the
                      // direct test, then isAncestor(1, channel 5) walks 5 then 1 and returns
                      // true.
                      bExist = isAncestor(iChnlId,parentChannel);    
                      if(bExist)
                        break;
                    }
                  }
                }
                
                // 根据父频道id过滤当前文档的所有父
                if(!bExist && nParentChannelId!=0){
                  // Starting from the parent means a document placed directly in PARENTCHANNELID
                  // is not matched by this test, only documents in its descendants.
                  Channel parentChannel = tmpDoc.getChannel().getParent();
                  bExist = isAncestor(nParentChannelId,parentChannel);            
                }

                // 至此bExist为false,表示文档过滤需要删除
                if(!bExist)
                  relateDocs.removeAt(i,false);
              } 
            } else {
                    // Null entries are dropped here so later loops can dereference each remaining
                    // document.
                    relateDocs.removeAt(i,false);
            }
          }
        }

        //2.5增加基于时间属性过虑
        String timeFilterField = _context.getAttribute("TIMEFIELD");
        String timeFilterCondition = _context.getAttribute("TIMECONDITION");
        // Both TIMEFIELD and TIMECONDITION must be set; the field is read from the current
        // document and from each related document and compared.
        if((timeFilterField!=null) && (timeFilterCondition!=null)){
        	CMyDateTime m_nCurrDocTime  = (CMyDateTime) oDoc.getPropertyAsDateTime(timeFilterField);
        	for(int i=relateDocs.size()-1;i>=0;i--){
        		Document tmpDoc = (Document)relateDocs.getAt(i);
        		if (tmpDoc == null){
        			relateDocs.removeAt(i,false);
        		}else{
        			CMyDateTime docTime = (CMyDateTime) (tmpDoc.getPropertyAsDateTime(timeFilterField));
        			long timeDiffer = m_nCurrDocTime.compareTo(docTime);
        			// With ">" a document older than the current one (current compares greater) is
        			// removed, keeping those at or after its time; "<" removes documents later
        			// than the current one; any other condition removes nothing.
        			if((timeFilterCondition.equals(">")) && (timeDiffer > 0)){
        				relateDocs.removeAt(i,false); 				
        			}else if((timeFilterCondition.equals("<")) && (timeDiffer < 0)){
        				relateDocs.removeAt(i,false); 
        			}
        		}  		
        	}
        }
        
        // 2.6 标题与当前文档或其他相关文档重复的文档不要显示
        ArrayList arExistDocumentTitles = new ArrayList(relateDocs.size());
        // Seeding with the current title removes any related document titled the same as the page
        // being published.
        arExistDocumentTitles.add(oDoc.getTitle().trim());
        // Scanning from the end keeps the last occurrence of a repeated title: titles A, B, A with
        // current title C keep indexes 1 and 2 and remove index 0.
        for(int i=relateDocs.size()-1;i>=0;i--){
            Document document = (Document)relateDocs.getAt(i);
            if (document == null) {
                relateDocs.removeAt(i,false);
            } else {
                String sTitle = document.getTitle().trim();
                if(arExistDocumentTitles.contains(sTitle)){
                    relateDocs.removeAt(i,false);
                } else {
                    arExistDocumentTitles.add(sTitle);
                }
            }
        }

        return relateDocs;
    } //getDocuments

    //判断nAncestorChnlId是否是oChannel的所有父
    private boolean isAncestor(int nAncestorChnlId,Channel oChannel) throws WCMException{
      // The start channel itself counts, so callers pass the document channel's parent to test
      // only strict ancestors.
      while (oChannel != null) {
        if (oChannel.getId() == nAncestorChnlId) {
          return true;
        } else {
          oChannel = oChannel.getParent();
        }
      }
      return false;
    }
    //得到_nParentChannelId的所有子频道id
    private void getAllChildChannelIds(List _oChildChannelIds,int _nParentChannelId) throws WCMException{
      // Depth-first recursion: each child's id is appended as an Integer, followed by the ids
      // gathered from that child's own children; a missing parent channel adds nothing.
      Channel parentChannel = Channel.findById(_nParentChannelId);
      if(parentChannel!=null){
        List tmpChannels = parentChannel.getAllChildren(null);
        if (tmpChannels != null && tmpChannels.size()>0) {
            int length = tmpChannels.size();
            for (int i = 0; i < length; i++) {
                Channel tmpChannel = (Channel) tmpChannels.get(i);
                int nChannelId = tmpChannel.getId();
                _oChildChannelIds.add(Integer.valueOf(nChannelId));
                getAllChildChannelIds(_oChildChannelIds,nChannelId);
            }
        }
      }
    }
    
    /** 移除无效的数据 */
    private void excludeInvalidDocuments(Documents oDocs) throws WCMException{
      if(oDocs == null) return;
      
      for(int i=oDocs.size()-1;i>=0;i--){
        Document oDocument = (Document)oDocs.getAt(i);
        // Deleted documents are removed as well as null ones, from the end so indexes stay valid.
        if(oDocument == null || oDocument.isDeleted())
          oDocs.removeAt(i, false);
      }
      return;
    }

    /**
     * 返回Tag记录的数量。
     */
    public int getRecordSize() {
        // Guards against a parser whose parse never ran, where the container is still null.
        return m_contents == null ? 0 : m_contents.size();
    }

    /**
     * 标签解析前会调用该方法，以便为Tag记录进行定位。
     */
    public void setStartPos(int _nPos) {
        // Sets the index of the next record returned; the sequence number is not reset here and
        // keeps counting from its current value.
        m_nCurrPos = _nPos;
    }

    /**
     * 标签解析过程中会调用该方法，以便在解释嵌套时通过调用该方法获得嵌套标签的解析上下文；
     * 同时，内部的上下文将作为子标签针对该标签进行工作。
     */
    public PublishTagContext getNextRecordContext() throws WCMException {
        // Returns null once the position passes the last record, which is how the list loop learns
        // to stop.
        if(m_nCurrPos >= getRecordSize()) return null;
        try{
            IPublishContent content = (IPublishContent) m_contents.get(m_nCurrPos++) ;
            
            // 查找当前文档与该相关文档的关联记录，以关联记录中的频道作为所属栏目
            WCMFilter aFilter = new WCMFilter("", "RelDocId=?", "SERN");
            aFilter.addSearchValues(content.getId());
            WCMFilter mergeFilter = new WCMFilter("", "DocId=?", "SERN");
            mergeFilter.addSearchValues(m_nCurrDocId);
            aFilter.mergeWith(mergeFilter);
            RelationMgr currRelationMgr = (RelationMgr) DreamFactory.createObjectById("RelationMgr");
            Relations relations = currRelationMgr.getRelations(aFilter);
            if (relations.size() > 0) {
                Relation relation = (Relation) relations.getAt(0);
                int nChannelId = relation.getPropertyAsInt("CHANNELID", 0);
                // The related document is shown under the relation's channel only if that channel
                // still exists; otherwise, or without a relation row, it falls back to its
                // original home folder.
                if (Channel.findById(nChannelId) != null) {
                    IPublishFolder publishElement = (IPublishFolder) PublishElementFactory
                            .lookupElement(101,
                                    nChannelId);
                    content.setFolder(publishElement);
                } else {
                    content.setFolder(content.getOriginalHome());
                }
            }
            else
                content.setFolder(content.getOriginalHome());

            // The same context object is reused for every record, so the caller must finish with
            // one record before asking for the next; sequence numbers start at 1.
            m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
            m_nextRecordContext.setUpperHost(content);
            
            return m_nextRecordContext;
        }catch(Exception ex){
            // Any failure, including a non-content element or a failed relation lookup, is wrapped
            // with code 220 and the current position.
            throw new WCMException(220,"Failed to get the tag context of next record at "+m_nCurrPos, ex);
        }
    }

    /**
     * 获得一个透传的上下文信息，使得内部的解析直接使用该标签的属性值完成内部环境；
     * 当某个标签将另一组标签委托该标签处理时，调用该方法
     */
    public PublishTagContext getDelegatedContext() {
        // Does not advance the position; it hands back the shared context with no upper host so
        // the delegated tags resolve against this tag's own attributes.
        if(m_nCurrPos >= getRecordSize()) return null;
        m_nextRecordContext.setUpperHost(null);
        return m_nextRecordContext;
    }

    /**
     * 给定的标签上下文，用当前的发布内容进行持久化实现
     * @param _tagConext
     * @return PublishTagContext 已经持久化的标签上下文
     */
    public PublishTagContext substantiateContext(PublishTagContext _tagConext) throws WCMException {
        try{
            // Unlike getNextRecordContext there is no bounds check and no relation lookup: it
            // fills the caller's context with the next record, always in its original home folder,
            // and a read past the end is reported as WCMException 220.
            IPublishContent oContent = (IPublishContent) m_contents.get(m_nCurrPos++) ;
            oContent.setFolder(oContent.getOriginalHome());
            _tagConext.setSequenceNumber(m_nCurrNumber++);
            _tagConext.setUpperHost(oContent);
            return _tagConext;
        }catch(Exception ex){
            throw new WCMException(220,"Failed to get the tag context of next record at "+m_nCurrPos, ex);
        }
    }
    
    /**
     * 找到一个Metaview数据对象
     * @param _context
     * @return
     * @throws WCMException
     */
    private MetaViewData findViewData(PublishTagContext _context) throws WCMException {
      IPublishElement upperHost = _context.getUpperHost();
      // A host that is itself view data is used directly; a document host is resolved through its
      // view; any other host type is rejected.
      CMSObj obj = upperHost.getSubstance();
      
      // 1.1 直接获得的就是元数据对象
      if(obj instanceof MetaViewData)
        return (MetaViewData)obj;
      
      // 1.2 判断是否是文档，如果属于文档，找到对应的View定义，再加载其对像
      if (obj instanceof Document) {
        // Both the view and the loaded view data are cached in the context's extra attributes,
        // keyed by document id, so several tags on one page load them once.
        MetaView view = getMetaViewCachedByTagContext(_context, (Document)obj);
        return getViewDataCachedByTagContext(_context, obj, view);          
      }
      
      throw new WCMException(I18NMessage.get(WCMTagParserRelNewsForViewData.class,
              "WCMTagParserRelNewsForViewData.label3","TRS_ViewData置标不能应用到当前场景下！[UpperHost=") + obj.getClassName(true) + "]");
    }
    
    private MetaView getMetaViewCachedByTagContext(PublishTagContext _oTagContext, Document _document) throws WCMException {
      Map hExtraAttributes = _oTagContext.getExtraAttributes();
      if(hExtraAttributes == null) {
        hExtraAttributes = new HashMap(1);
        _oTagContext.setExtraAttributes(hExtraAttributes);
      }
      String sKey = "Curr.View." + _document.getId();
      MetaView view = (MetaView)hExtraAttributes.get(sKey);
      if(view == null) {
        // The document's kind id is used as the view id, and a missing view aborts the parse
        // instead of yielding empty data.
        view = MetaView.findById(_document.getKindId());
        if(view == null)
          throw new WCMException(I18NMessage.get(WCMTagParserRelNewsForViewData.class,
                  "WCMTagParserRelNewsForViewData.label4","当前文档关联的视图不存在！[DocId=") + _document.getId() + ",ViewId=" + _document.getKindId() + "]");
        hExtraAttributes.put(sKey, view);
      }
      return view;
    }

    private MetaViewData getViewDataCachedByTagContext(PublishTagContext _oTagContext, CMSObj _host, MetaView _view) throws WCMException {
      Map hExtraAttributes = _oTagContext.getExtraAttributes();
      if(hExtraAttributes == null) {
        hExtraAttributes = new HashMap(1);
        _oTagContext.setExtraAttributes(hExtraAttributes);
      }
      String sKey = "Curr.ViewData." + _host.getId();
      MetaViewData viewData = (MetaViewData)hExtraAttributes.get(sKey);
      if(viewData != null)
        return viewData;
      
      viewData = new MetaViewData(_view);
      // The view data is loaded by the host's id and stored under "Curr.ViewData." plus that id,
      // so a later call for the same host returns the cached instance.
      viewData.loadById(_host.getId(), "");
      hExtraAttributes.put(sKey, viewData);
      return viewData;
    }
}
