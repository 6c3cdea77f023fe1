/*
 * Renders the tag body once per field-order group of a document's complex-field data. parse first
 * resolves the target document, which is the hosting document when ID is empty or OWNER, and
 * caches it in m_oCurrDocument. findDataMaps then loads that document's ComplexFieldData rows and
 * groups them by field order into one map per order, keyed by upper-cased field name. parse copies
 * the non-null maps into m_oComplexFieldDatas and hands this parser to TagParseHelper.parse4List.
 * getRecordSize and getNextRecordContext walk that list, exposing each map to child tags as
 * COMPLEXFIELDDATA with the document as upper host.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.infoview.helper.ComplexFieldData;
import com.calbedor.components.infoview.helper.ComplexFieldDatas;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TagParserInfoViewComplexDatas extends BaseTagParser4List
{
	/**
	 * Tag description built lazily by getBeanInfo and shared by every instance of this parser.
	 */
	protected static TagBeanInfo m_sTagBeanInfo = null;

	/**
	 * 按字段顺序分组的复合字段数据
	 */
	private List m_oComplexFieldDatas;

	//当前文档对象
	private Document m_oCurrDocument = null;
	/**
	 * A single extra-attribute map reused for each record: every getNextRecordContext call
	 * overwrites its COMPLEXFIELDDATA entry, so a record's data is only current until the next
	 * call.
	 */
	private Map hmComplexFieldData = new HashMap();

	/**
	 * 返回置标信息
	 *
	 * @return 返回置标信息
	 */
	public TagBeanInfo getBeanInfo()
	{
		// Declares the tag with an ignored body type and four attributes: ID and STARTPOS
		// defaulting to 0, and ORDER and WHERE with no default.
		if (m_sTagBeanInfo == null)
		{
			TagBeanAttrInfo tbai = null;

			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_INFOVIEWCOMPLEXDATAS");
			tbi.setDesc("TRS_INFOVIEWCOMPLEXDATAS");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);

			tbai = new TagBeanAttrInfo();
			tbai.setName("ID");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("STARTPOS");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("ORDER");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("WHERE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			m_sTagBeanInfo = tbi;
		}
		return m_sTagBeanInfo;
	}

	/**
	 * 设置开始位置
	 *
	 */
	public void setStartPos(int _nPos)
	{
		// Moves the read cursor used by getNextRecordContext; a value of 2 makes the first
		// returned record the third map in the list.
		m_nCurrPos = _nPos;
	}

	/**
	 * 返回当前记录数
	 *
	 */
	public int getRecordSize()
	{
		// Before parse has filled the list this reports 0, so no record is produced.
		return m_oComplexFieldDatas == null ? 0 : m_oComplexFieldDatas.size();
	}

	//序号
	protected int m_nCurrNumber = 1;
	//当前位置
	private int m_nCurrPos = 0;

	/**
	 * 返回下一条记录的标签上下文
	 *
	 */
	public PublishTagContext getNextRecordContext() throws WCMException
	{
		// Returning null once the cursor reaches the list size signals there are no more records.
		if (m_nCurrPos >= getRecordSize())
		{
			return null;
		}
		try
		{
			// The cursor advances here, so with three maps successive calls return maps 0, 1, 2
			// and then null; the sequence number counts from 1 independently of the start
			// position.
			Map oDataMap = (Map) m_oComplexFieldDatas.get(m_nCurrPos++);
			//通过当前文档构造IPublishElement对象
			IPublishElement publishElement = new PublishContentDocumentImpl(m_oCurrDocument);
			//设置序号属性
			m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
			//设置外壳属性
			m_nextRecordContext.setUpperHost(publishElement);
			//设置扩展属性
			hmComplexFieldData.put("COMPLEXFIELDDATA", oDataMap);
			// The same context object is returned each time, with only its sequence number, host
			// and extra attributes replaced.
			m_nextRecordContext.setExtraAttributes(hmComplexFieldData);
			return m_nextRecordContext;
		}
		catch (Exception ex)
		{
			// The position in the message is the cursor after it was incremented.
			throw new WCMException(220,
			                       "Failed to get the tag context of next record at " + m_nCurrPos, ex);
		}

	}

    /**
     * Created once per parse from the incoming context and reused for every record.
     */
    private PublishTagContext m_nextRecordContext = null;

    public String[] parse(PublishTagContext _context) throws WCMException
	{
		// Without child tags there is nothing to repeat per record, so the tag produces no output.
		if (!_context.getTagItem().hasChildren())
		{
			return null;
		}
		//校验环境合法
		if (!isValidate(_context))
		{
			// isValidate resolves the document first, so by the time findDataMaps runs
			// m_oCurrDocument is set and a map comes back rather than null.
			return null;
		}
		Map oDataMaps = findDataMaps(_context);
		m_oComplexFieldDatas = new ArrayList(oDataMaps.size());
		// The map's iteration order is kept, so records follow the ascending or descending field
		// order chosen in findDataMaps; null group values are skipped.
		for (Iterator it = oDataMaps.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) it.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			if (value == null)
			{
				continue;
			}
			m_oComplexFieldDatas.add(value);
		}
		m_nextRecordContext = new PublishTagContext(_context, _context.getTagItem(), this);
		String[] results = TagParseHelper.parse4List(_context.getTagItem(), _context, this);
		return results;
	}

	
	/**
	 * 查找
	 */	
	protected Map findDataMaps(PublishTagContext _context) throws WCMException
	{
		//计算文档对象
		makeCurrDocument(_context);
		// makeCurrDocument returns at once when the document is already cached, so calling it
		// again after isValidate does no further lookup.
		if (m_oCurrDocument == null)
		{
			return null;
		}
		WCMFilter filter = new WCMFilter("", "", "");
		int nDocumentId = m_oCurrDocument.getId();
		// Rows are always restricted to the current document, whose id is bound as the first
		// parameter.
		String sWhere = "DOCUMENTID=?";
		filter.addSearchValues(nDocumentId);
		String sCondition = _context.getAttribute("where");
		if (!CMyString.isEmpty(sCondition))
		{
			// A WHERE attribute such as TITLE=abc keeps only this document's field-order groups
			// that contain a TITLE field equal to abc. Input that does not split into exactly two
			// parts, such as a=b=c or text without '=', is ignored.
			String[] arrConditions = sCondition.split("=");
			if (arrConditions.length == 2)
			{
				sWhere += " AND FIELDORDER in(SELECT FIELDORDER FROM XWCMCOMPLEXFIELDDATA WHERE DOCUMENTID=? AND FIELDNAME=? AND FIELDVALUE=?)";
				// Parameters are added in placeholder order: the document id again, then the field
				// name, then the field value.
				filter.addSearchValues(nDocumentId);
				filter.addSearchValues(arrConditions[0]);
				filter.addSearchValues(arrConditions[1]);
			}
		}
		filter.setWhere(sWhere);
		ComplexFieldDatas complexFieldDatas = ComplexFieldDatas.openWCMObjs(null, filter);
		String sOrder = _context.getAttribute("order"); //排序列
		// Keys are Integer field orders, and the default TreeMap yields the groups in ascending
		// order.
		Map complexDataMap = new TreeMap(); //主键,值Map
		if (!CMyString.isEmpty(sOrder))
		{
			filter.setOrder(sOrder);
			String[] orders = sOrder.split(" ");
			// An ORDER value whose second word is desc, such as 'FIELDORDER desc', switches the
			// map to descending keys, so groups 1, 2, 3 come out as 3, 2, 1.
			if (orders.length > 1 && "desc".equalsIgnoreCase(orders[1].trim()))
			{
				complexDataMap = new TreeMap(new Comparator()
				{
					public int compare(Object o1, Object o2)
					{
						return ((Integer) o2).intValue() - ((Integer) o1).intValue();
					}
				});
			}
		}
		for (int i = 0; i < complexFieldDatas.size(); i++)
		{
			ComplexFieldData data = (ComplexFieldData) complexFieldDatas.getAt(i);
			int nOrder = data.getFieldOrder();
			String sFieldName = data.getFieldName();
			String sValue = CMyString.showNull(data.getFieldValue());
			Map currDataMap;
			// Rows sharing a field order merge into one map: rows (1, name, a), (1, age, 3), (2,
			// name, b) give {1={NAME=a, AGE=3}, 2={NAME=b}}. A repeated name within one order
			// keeps the last value.
			if (complexDataMap.containsKey(new Integer(nOrder)))
			{
				currDataMap = (Map) complexDataMap.get(new Integer(nOrder));
				currDataMap.put(sFieldName.toUpperCase(), sValue);
			}
			else
			{
				currDataMap = new HashMap();
				currDataMap.put(sFieldName.toUpperCase(), sValue);
				complexDataMap.put(new Integer(nOrder), currDataMap);

			}
		}
		return complexDataMap;

	}

	/**
	 * 判断环境
	 *
	 * @param _context --PublishTagContext
	 * @throws WCMException
	 * @return boolean
	 */
	protected boolean isValidate(PublishTagContext _context) throws WCMException
	{
		//计算文档对象
		makeCurrDocument(_context);
		if (m_oCurrDocument == null)
		{
			return false;
		}
		return true;
	}

	/**
	 * 计算当前文档对象
	 *
	 * @param _context - PublishTagContext
	 */
	private void makeCurrDocument(PublishTagContext _context) throws WCMException
	{
		if (m_oCurrDocument != null)
		{
			// The resolved document is kept for the life of this instance, so later calls never
			// re-read the ID attribute.
			return;
		}
		// The target is the hosting document when ID is empty or OWNER in any case; otherwise it
		// is the document with that numeric id, and a non-numeric ID throws NumberFormatException.
		String sId = _context.getAttribute("ID");
		if (CMyString.isEmpty(sId) || "OWNER".equalsIgnoreCase(sId))
		{
			m_oCurrDocument = WCMTagParserHelper.findDocumentHost(_context);
		}
		else
		{
			m_oCurrDocument = Document.findById(Integer.parseInt(sId));
		}
		// When no document is found, a warning carrying the tag's position is added to the context
		// and callers stop with no output.
		if (m_oCurrDocument == null)
		{
			StringBuffer sb = new StringBuffer(256);
			sb.append(_context.getTagItem().getDescWithPos());
			sb.append("置标使用的场景不对,可能直接用在了概览页面中或者其它非");
			sb.append("TRS_DOCUMENTS概览置标中！");
			_context.addWarning(sb.toString());
		}
	}

	protected CMSBaseObjs findObjects(PublishTagContext _context) throws WCMException
	{
		// Records come from complex-field maps rather than CMS objects, so no object list is
		// returned.
		return null;
	}
}
