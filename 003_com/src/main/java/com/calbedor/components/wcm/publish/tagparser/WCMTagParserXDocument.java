/*
 * Resolves the host object for a tag that shows an external data row bound to the current
 * document, and describes the tag's attributes to the publishing framework. findHost checks that
 * the upper host is a document rather than a folder and validates the DBTableName attribute. It
 * then queries that table for the document's id, with a filter built from the SELECT, WHERE, Order
 * and From attributes. The first row found is cached in the context's extra attributes under the
 * document key, so later tags in the same context can reuse it. getBeanInfo builds the attribute
 * description once and keeps it in a static field.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParserContentBase;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.XDocument;
import com.calbedor.components.wcm.content.persistent.XDocuments;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 显示绑定到文章中的文档内容:TRS_DOCUMENT
 */
public class WCMTagParserXDocument extends TagParserContentBase {
	private static Logger logger = Logger
			.getLogger(WCMTagParserXDocument.class);
	/**
	 * Built by getBeanInfo on its first call and shared by every instance afterwards.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * 取得发布当前记录的主索引对象.
	 * 
	 * @param _ctx
	 *            当前的标签SQL解析上下文
	 * @throws WCMException
	 *             标签属性解析错误或者主索引获取出现异常
	 */
	protected CMSObj findHost(PublishTagContext _ctx) throws WCMException {
		// The element being published one level up; its substance must be a Document for the rest
		// of the method to run.
		IPublishElement pub = _ctx.getUpperHost();
		// Folders are rejected first, with a message naming the element, before the substance type
		// is checked.
		if (pub.isFolder()) {
			throw new WCMException(
					I18NMessage
							.get(WCMTagParserXDocument.class,
									"WCMTagParserXDocument.label1",
									"TRS_XDOCUMENT置标不能应用到栏目[")
							+ pub.getInfo()
							+ I18NMessage.get(WCMTagParserXDocument.class,
									"WCMTagParserXDocument.label2", "]上！"));
		}
		if (!(pub.getSubstance() instanceof Document)) {
			throw new WCMException(
					I18NMessage
							.get(WCMTagParserXDocument.class,
									"WCMTagParserXDocument.label3",
									"TRS_XDOCUMENT置标目前只能用到文档对象上，不能用到其它对象[")
							+ pub.getInfo()
							+ I18NMessage.get(WCMTagParserXDocument.class,
									"WCMTagParserXDocument.label2", "]上！"));
		}
		Document doc = (Document) pub.getSubstance();
		// The cache map below is keyed by the document key, while the query uses the document id.
		Object oKey = doc.getKey();
		String table = _ctx.getAttribute("DBTableName");
		// The trimmed value is assigned back to table, so a value such as ' T1 ' is used as 'T1'
		// in the checks, the query and the cache comparison below.
		if (table == null || (table = table.trim()).length() == 0){
			throw new WCMException(
					I18NMessage.get(WCMTagParserXDocument.class,
							"WCMTagParserXDocument.label4",
							"没有指定TableName属性！"));
		}
		// A table name containing a single quote or an asterisk is refused; any other non-empty
		// name is passed on to the query.
		if (table.indexOf('\'') >= 0 || table.indexOf('*') >= 0){
			throw new WCMException(
					I18NMessage.get(WCMTagParserXDocument.class,
							"WCMTagParserXDocument.label5", "TableName属性[")
							+ table
							+ I18NMessage.get(WCMTagParserXDocument.class,
									"WCMTagParserXDocument.label6", "]非法！"));

		}

		// Extra attributes act as a per-context cache keyed by the document key, so repeated tags
		// for one document in the same publish reuse the first fetched row instead of querying
		// again. A cached entry is returned only when it came from the table this tag names.
		XDocument xdoc = null;
		if(_ctx.getExtraAttributes()!=null)
		{
			xdoc =( XDocument) _ctx.getExtraAttributes().get(oKey);
		}
		
		if (xdoc != null && table.equals(xdoc.getDbTableName()))
			return xdoc;

		String select = _ctx.getAttribute("SELECT");
		String where = _ctx.getAttribute("WHERE");
		String order = _ctx.getAttribute("Order");
		String from = _ctx.getAttribute("From");
		// Each of these attributes may be absent and is passed to the filter as read, in the order
		// from, where, order, select.
		WCMFilter filter = new WCMFilter(from, where, order, select);	
		// MAXSIZE caps the rows fetched and defaults to 200 when the attribute is not given; only
		// the first row is used below.
		filter.setMaxRowNumber(_ctx.getAttribute("MAXSIZE",200));//设置获取条数
		XDocuments xdocs = new XDocuments();
		// Rows are looked up in the named table for this document's id, narrowed by the filter.
		xdocs.open(table, doc.getId(), filter, null);
		// No matching row does not throw: the problem is logged, recorded as a publish warning
		// against the document, and null is returned with nothing cached, so a later tag for the
		// same document queries again.
		if (xdocs.isEmpty()) {
			logger.error(I18NMessage.get(WCMTagParserXDocument.class,
					"WCMTagParserXDocument.label7", "指定的文档[DocID=")
					+ doc.getId()
					+ I18NMessage.get(WCMTagParserXDocument.class,
							"WCMTagParserXDocument.label8", "]在表[")
					+ table
					+ I18NMessage.get(WCMTagParserXDocument.class,
							"WCMTagParserXDocument.label9", "]对应的数据!"));
			_ctx.addWarning(
				doc.toString(),
				doc.getId(),
				I18NMessage.get(WCMTagParserXDocument.class,
						"WCMTagParserXDocument.label7", "指定的文档[DocID=")
						+ doc.getId()
						+ I18NMessage.get(WCMTagParserXDocument.class,
								"WCMTagParserXDocument.label8", "]在表[")
						+ table
						+ I18NMessage.get(WCMTagParserXDocument.class,
								"WCMTagParserXDocument.label9", "]对应的数据!"));
			return null;
		}
		xdoc = (XDocument) xdocs.getAt(0);
		// The row is stamped with the table it came from, which is what the cache check above
		// compares against, and with the id field name reported by the query.
		xdoc.setTableName(table);
		xdoc.setIdName(xdocs.getIdFieldName());
		//按文档对外部数据进行缓冲
		@SuppressWarnings("unchecked")
		HashMap<Object,XDocument> hmAttrs = (HashMap<Object,XDocument>)_ctx.getExtraAttributes();
		// The map is created on first use with capacity 1 and stored back on the context; an
		// existing map is updated in place, so a row from another table for the same document
		// replaces the earlier one.
		if (hmAttrs == null) hmAttrs = new HashMap<Object,XDocument>(1);
		hmAttrs.put(oKey,xdoc);
		_ctx.setExtraAttributes(hmAttrs);
		return xdoc;
	}

	/**
	 * 解析公共属性的子类特殊属性,各个节点类型需要各自重写该方法.
	 * 
	 * @param _fieldIdx
	 *            字段序号,由于当前类型不解析具体字段,所以该参数没任何价值
	 * @param _ctx
	 *            当前解析上下文
	 * @throws WCMException
	 *             解析错误...
	 */
	protected String[] parseHostSpecialProperty(int _fieldIdx,
			PublishTagContext _ctx) throws WCMException {
		// Always returns null; neither the field index nor the context is consulted.
		return null;
	}

	/**
	 * 每个子类对象都需要有自己的特殊属性,需要进行注册
	 * 
	 */
	protected void registerHostSpecialProperties() {

	}

	/**
	 * 取得各节点的Bean描述信息对象...
	 * 
	 * @return 对象描述信息.
	 */
	public TagBeanInfo getBeanInfo() {
		// The description is built on the first call only; later calls return the same object, so
		// changes to the attribute list below take effect only after the class is loaded again.
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo[] attrs = null;

			// 开始构造自己的说明信息
			TagBeanInfo bInfo = new TagBeanInfo();
			bInfo.setName("TRS_DOCUMENT");
			bInfo.setDesc("TRS_DOCUMENT");
			bInfo.setType(TagBeanInfo.BodyType.IGNORE);
			// 开始构造自己的属性信息
			TagBeanAttrInfo aInfo = new TagBeanAttrInfo();
			aInfo.setName("FIELD");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			aInfo.setDefaultValue("DOCTITLE");
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("NUM");
			aInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			aInfo.setDefaultValue("0");
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("DATEFORMAT");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			aInfo.setDefaultValue("yyyy-MM-dd HH:mm:ss");
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("AUTOFORMAT");
			aInfo.setEnumValue(new String[] { "true", "false" });
			aInfo.setDefaultValue("false");
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("AUTOFORMATTYPE");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			aInfo.setEnumValue(new String[] { "HTML", "HTMLValue",
					"JAVASCRIPT", "JS", "XML", "JSON" });
			aInfo.setDefaultValue("HTML");
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("AUTOCOLOR");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			aInfo.setEnumValue(new String[] { "true", "false" });
			aInfo.setDefaultValue("true");
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("AUTOLINK");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			aInfo.setEnumValue(new String[] { "true", "false" });
			aInfo.setDefaultValue("false");
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("TARGET");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			aInfo.setDefaultValue("_self");
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("EXTRA");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("LINKALT");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			aInfo.setEnumValue(new String[] { "true", "false" });
			aInfo.setDefaultValue("false");
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("LINKALTTEXT");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("LINKTEXT");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("TRUNCATEDFLAG");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			aInfo.setDefaultValue("...");
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("VALUE");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("CLASSNAME");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("TRUEUSER");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			bInfo.addAttrInfo(aInfo);

			TagBeanAttrInfo tableAttr = new TagBeanAttrInfo();
			tableAttr.setName("DBTableName");
			tableAttr.setType(TagBeanAttrInfo.Type.STRING);
			// DBTableName is the only attribute marked required here; findHost still checks it
			// itself and throws when it is missing or blank.
			tableAttr.setRequired(true);
			bInfo.addAttrInfo(tableAttr);
			// SQL相关属性
			aInfo = new TagBeanAttrInfo();
			// These four describe the query options that findHost reads when building its filter.
			aInfo.setName("WHERE");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("FROM");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("ORDER");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			bInfo.addAttrInfo(aInfo);
			aInfo = new TagBeanAttrInfo();
			aInfo.setName("SELECT");
			aInfo.setType(TagBeanAttrInfo.Type.STRING);
			bInfo.addAttrInfo(aInfo);

			// The static field is set only after every attribute has been added.
			s_TagBeanInfo = bInfo;
		}
		return s_TagBeanInfo;
	}
}
