/*
 * Supplies the TRS_SEGMENTS list tag, which on a document page lists the documents that belong to
 * that document's video segments. The tag builds on the document-list parsing of
 * WCMTagParserDocuments and defines two methods that fetch the elements for the current host. Both
 * take the host document's id and find its video record with quality 0. They then collect the
 * documents of that record's children. They return null instead of an empty collection when
 * nothing is found or when the folder is not set up for detail pages. One keeps only documents
 * whose status id is 10; the other keeps all of them and also runs in preview.
 */
package com.calbedor.components.video.publish;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementsCMSObjsImpl;
import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserDocuments;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.List;

/**
 * @see com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl
 *
 */
public class SegmentsTagParser  extends WCMTagParserDocuments{
	/**
	 * Null until getBeanInfo first runs, then reused for every later call.
	 */
	private TagBeanInfo tagBeanInfo = null;
	public TagBeanInfo getBeanInfo() {
		if(null == tagBeanInfo) {

			TagBeanAttrInfo tbai = null;

			TagBeanInfo tbi = new TagBeanInfo();
            tbi.setName("TRS_SEGMENTS");
            tbi.setDesc("TRS_SEGMENTS");
            tbi.setType(TagBeanInfo.BodyType.TAMPLATE);

            // <STARTPOS></STARTPOS>
            tbai = new TagBeanAttrInfo();
            // STARTPOS is the only integer attribute with a default (0). NUM and PAGESIZE are
            // declared with no default.
            tbai.setName("STARTPOS");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            tbai.setDefaultValue("0");
            tbi.addAttrInfo(tbai);
            
            // <NUM></NUM>
            tbai = new TagBeanAttrInfo();
            tbai.setName("NUM");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            tbi.addAttrInfo(tbai);
            // <PAGESIZE></PAGESIZE>
            tbai = new TagBeanAttrInfo();
            tbai.setName("PAGESIZE");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            tbi.addAttrInfo(tbai);
			//<WHERE></WHERE>
			tbai = new TagBeanAttrInfo();
			tbai.setName("WHERE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			//<ORDER></ORDER>
			tbai = new TagBeanAttrInfo();
			tbai.setName("ORDER");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			//<TARGET></TARGET>
			tbai = new TagBeanAttrInfo();
			tbai.setName("TARGET");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);



			// <AUTOMORE></AUTOMORE>
			tbai = new TagBeanAttrInfo();
			// AUTOMORE accepts only true or false and defaults to false. The MORETEXT default
			// below comes from the localized message, falling back to the given text.
			tbai.setName("AUTOMORE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[]{"true","false"});
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);

			// <BEGINMORE></BEGINMORE>
			tbai = new TagBeanAttrInfo();
			tbai.setName("BEGINMORE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			// <ENDMORE></ENDMORE>
			tbai = new TagBeanAttrInfo();
			tbai.setName("ENDMORE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			// <MORETEXT></MORETEXT>
			tbai = new TagBeanAttrInfo();
			tbai.setName("MORETEXT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue(I18NMessage.get(SegmentsTagParser.class,
                                                "SegmentsTagParser.label1", "更多内容"));
			tbi.addAttrInfo(tbai);

			// <MOREEXTRA></MOREEXTRA>
			tbai = new TagBeanAttrInfo();
			tbai.setName("MOREEXTRA");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			// <MORETARGET></MORETARGET>
			tbai = new TagBeanAttrInfo();
			// MORETARGET defaults to _self, and TRUNCATEDFLAG defaults to three dots.
			tbai.setName("MORETARGET");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("_self");
			tbi.addAttrInfo(tbai);

			// <TRUNCATEDFLAG></TRUNCATEDFLAG>
			tbai = new TagBeanAttrInfo();
			tbai.setName("TRUNCATEDFLAG");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("...");
			tbi.addAttrInfo(tbai);

			//<ALINK></ALINK>
			tbai = new TagBeanAttrInfo();
			tbai.setName("ALINK");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			//<AUTOFORMAT></AUTOFORMAT>
			tbai = new TagBeanAttrInfo();
			tbai.setName("AUTOFORMAT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			//<SELECT></SELECT>
			tbai = new TagBeanAttrInfo();
			tbai.setName("SELECT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
 
			// Assigned only after every attribute has been added, so the cached value is always
			// the complete description.
			this.tagBeanInfo = tbi;
		}
		return tagBeanInfo;
	}
	
	/**
	 * 根据TRS_SEGMENTS置标的应用位置（栏目），返回该栏目下的对应的所有要发布的内容元素。 
	 * @param _context PublishTagContext 
	 * @param _filter WCMFilter 处理后的条件语句 目前不起作用 
	 * @return IPublishElements 要发布内容的集合 
	 * @exception WCMException
	 */
	protected IPublishElements getPublishedContentsInCurrentFolder(PublishTagContext _context, WCMFilter _filter) throws WCMException {
		// The cast assumes the tag sits on a document page. Any other host type fails here with a
		// ClassCastException, outside the try block, so that exception is not wrapped.
		PublishContentDocumentImpl host = (PublishContentDocumentImpl) _context.getUpperHost();
		int parentDocId = host.getId();
		// A host id of 0 returns null without any lookup.
		if (parentDocId==0) {
			return null;
        }
        try {
			IPublishFolder folder = getCurrFolder(_context);
			if( null == folder ){
				return null; 
			} 
			else if ( folder.canDoDetailPageTask() ) {
				IPublishElements segments = getPublishedContents(parentDocId);
				return segments;
			}else{ //在栏目下面没有勾选详细页任务，则返回null，不继续执行。
				return null;
			}
        }catch(Exception e) {
			throw new WCMException(
				CMyString.format(I18NMessage.get(SegmentsTagParser.class,
                                                "SegmentsTagParser.label2",
                                                "获取[{0}]的数据失败!"),
                                new String[]{getCurrFolder(_context).getInfo()}),e);
		}
	}
	
	/**
	 * 根据TRS_SEGMENTS置标的应用位置（栏目），返回该栏目下的对应的所有内容元素。 
	 * @param aContext PublishTagContext 
	 * @param searchfilter WCMFilter 处理后的条件语句 目前不起作用 
	 * @return IPublishElements 要发布内容的集合 
	 * @exception WCMException
	 */
	protected IPublishElements getAllContentsInCurrentFolder(PublishTagContext aContext, WCMFilter searchfilter)
		throws WCMException {
		// Same cast and zero-id rules as getPublishedContentsInCurrentFolder.
		PublishContentDocumentImpl host = (PublishContentDocumentImpl) aContext.getUpperHost();
		int parentDocId = host.getId();
		if (parentDocId ==0) {
			return null;
        }
        try {
			IPublishFolder folder = getCurrFolder(aContext);
			if ( null == folder ) {
                return null;
			}
			else{
				//预览情况下或者在栏目下面勾选了任务有详细页生成的任务 则遍历获取
				if(aContext.isPreview() || folder.canDoDetailPageTask()){
					IPublishElements segments = getAllContents(parentDocId);
					return segments;
				}
				return null;
			}
        }catch( Exception e ) {
			throw new WCMException(
				CMyString.format(I18NMessage.get(SegmentsTagParser.class,
                                                "SegmentsTagParser.label211",
                                                "获取[{0}]的数据失败!"),
                                new String[]{getCurrFolder(aContext).getInfo()}),e);
		}
	}
	
	
	/**
	 * 获取parent下面已发布的分段document
	 * @param parentDocId
	 * @return
	 * @throws Exception 
	 */
	private IPublishElements getPublishedContents(int parentDocId) throws Exception {
		// The record with quality 0 for the host document is the parent. Its id is what the
		// segment records point to as their parent id.
		XVideo parentXVideo = XVideo.findByDocIdAndQuality(parentDocId, 0);
		List segments = XVideo.findByParentId(parentXVideo.getId());
		com.calbedor.components.wcm.content.persistent.Document document;
		XVideo segment;
		Documents docs = new Documents(null);
		for(int i = 0 ; i < segments.size() ; i++){
			segment = (XVideo) segments.get(i);
			document = com.calbedor.components.wcm.content.persistent.Document.findById(segment.getDocId());
			// A segment is kept only when its document exists and has a status id of exactly 10.
			// Segments whose document lookup returns null are skipped.
			if(null != document && document.getStatusId() == 10) {
				docs.addElement(document);
			}
		}
		// An empty result is turned into null, matching the other null returns of the calling
		// method.
		if (docs.isEmpty()) {
			return null;
		}
		return new PublishElementsCMSObjsImpl(docs);
		
	}
	
	
	/**
	 * 获取parent下面的所有分段document
	 * @param parentDocId
	 * @return
	 * @throws Exception 
	 */
	private IPublishElements getAllContents(int parentDocId) throws Exception{
		// Same lookup as getPublishedContents but without the status check, so every segment whose
		// document still exists is listed.
		XVideo parentXVideo = XVideo.findByDocIdAndQuality(parentDocId, 0);
		List segments = XVideo.findByParentId(parentXVideo.getId());
		com.calbedor.components.wcm.content.persistent.Document document;
		XVideo segment;
		Documents docs = new Documents(null);
		for(int i = 0 ; i < segments.size() ; i++){
			segment = (XVideo) segments.get(i);
			document = com.calbedor.components.wcm.content.persistent.Document.findById(segment.getDocId());
			if (null != document) {
				docs.addElement(document);
			}
		}
		// Returns null rather than an empty collection, the same as getPublishedContents.
		if (docs.isEmpty()) {
			return null;
		}
		return new PublishElementsCMSObjsImpl(docs);
	}
}
