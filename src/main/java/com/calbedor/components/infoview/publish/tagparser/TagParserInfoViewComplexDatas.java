/*
 * Renders the body of a list tag once per entry of a document's complex field, where an entry is
 * the set of stored rows sharing one field order. parse resolves the document from the ID
 * attribute or the tag host, findDataMaps queries its rows and groups them into one map per field
 * order, and parse keeps the non-null maps in m_oComplexFieldDatas. TagParseHelper.parse4List then
 * receives this parser and reads records through getNextRecordContext, which hands each map to the
 * body under the extra attribute COMPLEXFIELDDATA. The document, entry list, position and record
 * context are instance state set in parse, so parse must run before records are read.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.infoview.helper.ComplexFieldData;
import com.calbedor.components.infoview.helper.ComplexFieldDatas;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 该类用于解析表单内复合字段内容的标签&lt;TRS_INFOVIEWCOMPLEXDATAS&gt;
 * @description 表单内复合字段内容解析标签
 */

public class TagParserInfoViewComplexDatas extends BaseTagParser4List{
	/**
	 * Built once by getBeanInfo and, being static, shared by every instance of this parser.
	 */
	protected static TagBeanInfo m_sTagBeanInfo = null;

	/**
	 * Entry maps filled by parse and read by index in getNextRecordContext; while null,
	 * getRecordSize reports zero records.
	 */
	private List m_oComplexFieldDatas;

	/**
	 * Once found, makeCurrDocument keeps this value, so isValidate and findDataMaps share one
	 * lookup.
	 */
	private Document m_oCurrDocument = null;
	/**
	 * One map reused for every record: each getNextRecordContext call overwrites its
	 * COMPLEXFIELDDATA entry and passes the same map to the context.
	 */
	private Map hmComplexFieldData = new HashMap();

	protected int m_nCurrNumber = 1;
	/**
	 * Zero-based index of the next entry; setStartPos sets it and getNextRecordContext advances
	 * it, while m_nCurrNumber counts records from 1.
	 */
	private int m_nCurrPos = 0;
	private PublishTagContext m_nextRecordContext = null;

	/**
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#getBeanInfo()
	 */
	public TagBeanInfo getBeanInfo(){
		if(m_sTagBeanInfo == null){
			TagBeanInfo tagBeanInfo = null;
			TagBeanAttrInfo mbr = null;
			tagBeanInfo = new TagBeanInfo();
			tagBeanInfo.setName("TRS_INFOVIEWCOMPLEXDATAS");
			tagBeanInfo.setDesc("TRS_INFOVIEWCOMPLEXDATAS");
			tagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);

			mbr = new TagBeanAttrInfo();
			mbr.setName("ID");
			mbr.setType(TagBeanAttrInfo.Type.STRING);
			mbr.setDefaultValue("0");
			tagBeanInfo.addAttrInfo(mbr);

			mbr = new TagBeanAttrInfo();
			mbr.setName("STARTPOS");
			mbr.setType(TagBeanAttrInfo.Type.INTEGER);
			mbr.setDefaultValue("0");
			tagBeanInfo.addAttrInfo(mbr);

			mbr = new TagBeanAttrInfo();
			mbr.setName("ORDER");
			mbr.setType(TagBeanAttrInfo.Type.STRING);
			tagBeanInfo.addAttrInfo(mbr);

			mbr = new TagBeanAttrInfo();
			mbr.setName("WHERE");
			mbr.setType(TagBeanAttrInfo.Type.STRING);
			tagBeanInfo.addAttrInfo(mbr);

			m_sTagBeanInfo = tagBeanInfo;
		}

		return m_sTagBeanInfo;
	}

	/**
	 * @see com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List#setStartPos(int)
	 */
	@Override
	public void setStartPos(int nPos) {
		m_nCurrPos = nPos;
	}

	/**
	 * @see com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List#getRecordSize()
	 */
	@Override
	public int getRecordSize() {
		return m_oComplexFieldDatas == null ? 0 : m_oComplexFieldDatas.size();
	}

	/**
	 * @see com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List#getNextRecordContext()
	 */
	@Override
	public PublishTagContext getNextRecordContext() throws WCMException {
		// Past the end, including when no entries were found, null tells the caller there are no
		// more records.
		if(m_nCurrPos >= getRecordSize())
			return null;

		try {
			// The post-increment reads the current entry and moves on, so with three entries and
			// start 0 the calls return entries 0, 1, 2 and then null.
			Map oComplexFieldData = (Map) m_oComplexFieldDatas.get(m_nCurrPos++);
			// The resolved document becomes each record's upper host, so tags in the body still
			// see that document.
			PublishContentDocumentImpl documentImpl = new PublishContentDocumentImpl(m_oCurrDocument);
			m_nextRecordContext.setSequenceNumber(m_nCurrNumber ++);
			m_nextRecordContext.setUpperHost(documentImpl);
			hmComplexFieldData.put("COMPLEXFIELDDATA", oComplexFieldData);
			m_nextRecordContext.setExtraAttributes(hmComplexFieldData);

			return m_nextRecordContext;
		} catch (Exception e) {
			// m_nCurrPos was already advanced before anything here could throw, so the reported
			// position is one past the failing entry.
			throw new WCMException(220,"Failed to get the tag context of next record at " + m_nCurrPos, e);
		}
	}

	/**
	 * Emits nothing when the tag has no body or no document can be resolved; otherwise builds the
	 * entry list and lets parse4List render the body per entry.
	 */
	@Override
	public String[] parse(PublishTagContext tagContext) throws WCMException {
		/*
		 * 无循环体标签直接返回
		 */
		if(!tagContext.getTagItem().hasChildren())
			return null;

		/*
		 * 验证该标签是否可用
		 */
		if(!this.isValidate(tagContext))
			return null;

		/*
		 * 查询出复合字段的内容数据集合
		 */
		Map oComplexFieldDatas = findDataMaps(tagContext);
		// findDataMaps returns null only when no document is found, and isValidate has already
		// returned false in that case, so the map is not null here.
		m_oComplexFieldDatas = new ArrayList(oComplexFieldDatas.size());

		/*
		 * 去除复合字段内容数据为null的数据
		 */
		for(Iterator it = oComplexFieldDatas.entrySet().iterator();it.hasNext();){
			Map.Entry entry = (Map.Entry)it.next();
			Object value = entry.getValue();
			if(value == null)
				continue;
			m_oComplexFieldDatas.add((value));
		}

		// Created only after the list is filled, because parse4List reaches the records through
		// getNextRecordContext, which fills this context.
		m_nextRecordContext = new PublishTagContext(tagContext, tagContext.getTagItem(), this);

		return TagParseHelper.parse4List(tagContext.getTagItem(), tagContext, this);
	}

	protected Map findDataMaps(PublishTagContext tagContext) throws WCMException {
		makeCurrDocument(tagContext);
		if(m_oCurrDocument == null)
			return null;

		WCMFilter filter = new WCMFilter("","","");

		int nDocumentId = m_oCurrDocument.getId();
		String sWhere = "DOCUMENTID=?";
		// Parameters bind in the order of the ? placeholders: the document id first, then, for a
		// WHERE attribute, the id, field name and value of the subquery.
		filter.addSearchValues(nDocumentId);
		String sWhereAttr = tagContext.getAttribute("where");
		if(!CMyString.isEmpty(sWhereAttr)){
			// WHERE must read name=value with exactly one '='; for example GENDER=F keeps every
			// entry that has a GENDER row equal to F, with all its other fields, while text with
			// no '=' or with two is ignored.
			String[] values = sWhereAttr.split("=");
			if(values.length == 2){
				sWhere += " AND FIELDORDER in(SELECT FIELDORDER FROM XWCMCOMPLEXFIELDDATA WHERE DOCUMENTID=? AND FIELDNAME=? AND FIELDVALUE=?)";
				filter.addSearchValues(nDocumentId);
				filter.addSearchValues(values[0]);
				filter.addSearchValues(values[1]);
			}
		}
		filter.setWhere(sWhere);

		String sOrderAttr = tagContext.getAttribute("order");
		if(!CMyString.isEmpty(sOrderAttr)){
			filter.setOrder(sOrderAttr);
		}

		ComplexFieldDatas oComplexFieldDatas = ComplexFieldDatas.openWCMObjs(null, filter);
		Map results = new HashMap();
		for(int i=0; i<oComplexFieldDatas.size(); i++){
			ComplexFieldData oComplexFieldData = (ComplexFieldData)oComplexFieldDatas.getAt(i);

			/*
			 * 取得复合字段的条目，复合字段名和内容
			 */
			int fieldOrder = oComplexFieldData.getFieldOrder();
			String fieldName = oComplexFieldData.getFieldName();
			String fieldValue = CMyString.showNull(oComplexFieldData.getFieldValue());

			/*
			 * 按复合字段的条目顺序，将复合字段的名和内容存在Map对象
			 */
			if(results.containsKey(String.valueOf(fieldOrder))){
				Map fieldData = (Map)results.get(String.valueOf(fieldOrder));
				fieldData.put(fieldName.toUpperCase(), fieldValue);
			} else{
				Map fieldData = new HashMap();
				fieldData.put(fieldName.toUpperCase(), fieldValue);
				results.put(String.valueOf(fieldOrder), fieldData);
			}
		}
		return results;
	}

	/**
	 * 验证标签是否可用，当前标签不能用在非文档之外的场景中
	 * @see com.calbedor.components.common.publish.domain.tagparser.BaseTagParser#isValidate(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
	 */
	@Override
	protected boolean isValidate(PublishTagContext tagContext)
			throws WCMException {
		makeCurrDocument(tagContext);
		if(m_oCurrDocument == null){
			return false;
		}
		return true;
	}

	/**
	 * Looks the document up only while the field is null; a miss leaves it null, so a later call
	 * repeats the lookup and adds another warning.
	 */
	private void makeCurrDocument(PublishTagContext tagContext) throws WCMException {
		if(m_oCurrDocument != null) return;

		String sID = tagContext.getAttribute("ID");
		// An empty ID or OWNER takes the document hosting the tag; any other value must be a
		// numeric document id, since Integer.parseInt throws NumberFormatException otherwise.
		if(CMyString.isEmpty(sID) || "OWNER".equalsIgnoreCase(sID)){
			/*
			 * 根标签或者取所有者
			 */
			m_oCurrDocument = WCMTagParserHelper.findDocumentHost(tagContext);
		} else{
			m_oCurrDocument = Document.findById(Integer.parseInt(sID));
		}

		// A missing document only adds a warning to the tag context; callers check the null field
		// and skip output.
		if(m_oCurrDocument == null){
			StringBuffer message = new StringBuffer(256);
			//输出当前标签位置
			message.append(tagContext.getTagItem().getDescWithPos());
			message.append("置标使用的场景不对,可能直接用在了概览页面中或者其它非");
			message.append("TRS_DOCUMENTS概览置标中！");
			tagContext.addWarning(message.toString());
			return;
		}
	}

	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List#findObjects(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
	 */
	@Override
	protected CMSBaseObjs findObjects(PublishTagContext tagContext)
			throws WCMException {
		// Records come from m_oComplexFieldDatas through getNextRecordContext, so this returns no
		// objects.
		return null;
	}
}
