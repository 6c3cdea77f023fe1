/*
 * Turns metadata view records, singly or as a list, into dom4j XML strings, shaped by options read
 * from the MethodContext. toXmlString sends a list to a paging branch, which writes one child
 * element per record on the current page under a root named after the list class. A single record
 * goes to a detail branch. Both branches build each record element in makeElementFromBaseObj,
 * which walks the record's own properties and its channel-document properties, then formats dates,
 * escapes values, and adds classification, related-document, status and rights details. Field-type
 * lookups all go through the definition cache manager held by each instance. A null context is
 * allowed: there is then no paging, every field is output and the default date format is used.
 */
package com.calbedor.components.metadata.service.xmlconvertors;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.NullValue;
import com.calbedor.infra.util.AttributesString;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.infra.util.database.CDBText;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ViewDataToXML implements IXMLConvertor {
	
	private static Logger logger = Logger.getLogger(ViewDataToXML.class);
	
	/**
	 * Fetched from the factory by id when the convertor is constructed; every field-type, editor
	 * and view-field lookup below goes through it.
	 */
	private IMetaDataDefCacheMgr m_oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr"); 
	/**
	 * When true and the request names select fields, each record's output follows those names and
	 * their order rather than hashtable key order; being protected, a subclass can switch it off.
	 */
	protected boolean m_bToXMLDependsOnSelectFields = true;

	public String[] registerTargetClassName() {
		return new String[] {
							"com.calbedor.components.metadata.center.MetaViewData",
							"com.calbedor.components.metadata.center.MetaViewDatas" };
	}

	/**
	 * BaseObjs values take the paging branch and BaseObj values the detail branch; any other type
	 * raises a ConvertException that names its class.
	 */
	public String toXmlString(MethodContext methodcontext, Object obj)
			throws ConvertException {
		if (obj instanceof BaseObjs)
			return toXMLString(methodcontext, (BaseObjs) obj);
		else if (obj instanceof BaseObj)
			return toXMLString(methodcontext, (BaseObj) obj);
		throw new ConvertException(I18NMessage.get(ViewDataToXML.class, "ViewDataToXML.label1", "类型[")
				+ obj.getClass().getName() + I18NMessage.get(ViewDataToXML.class, "ViewDataToXML.label2", "]不匹配！"));
	}

	private String toXMLString(MethodContext methodcontext, BaseObjs objs) throws ConvertException {
		
		//如果methodcontext中设置了OnlyReturnIds属性，则直接返回OID串
		if (methodcontext != null && methodcontext.getValue("OnlyReturnIds", false)) {
			// IdsValueType 0 turns on HTML return and gives a bare list such as 3,7,9; 1 turns on
			// JSON return and gives {Ids:"3,7,9"}; any other value gives <Ids>3,7,9</Ids> and
			// leaves the return mode unchanged.
			switch (methodcontext.getValue("IdsValueType", 0)) {
			case 0:
				//HTML方式
				methodcontext.setReturnHTML(true);
				return objs.getIdListAsString(',');
			case 1:
				//JSON方式
				methodcontext.setReturnJSON(true);
				return "{Ids:\"" + objs.getIdListAsString(',') + "\"}";
			default:
				return "<Ids>"+objs.getIdListAsString(',')+"</Ids>";
			}
		}
		
		//methodcontext可能为空
		String s = makeTagName(objs.getClass());
		String as = makeTagName(objs.getElementClass());
		// Without a context, the page size stays -1, so setPageAttributes writes only Num.
		int pageSize =-1,pageIdx = 1;
		if(methodcontext!=null){
			pageSize = methodcontext.getPageSize();
			pageIdx = methodcontext.getPageIndex();
		}
		
		// The loops below take their range from this pager and treat its item indexes as 1-based,
		// which is why they read position i - 1.
		CPager cpager = new CPager(pageSize);
		cpager.setCurrentPageIndex(pageIdx);
		cpager.setItemCount(objs.size());
		Element element = DocumentHelper.createElement(s);
		setPageAttributes(cpager, element);
		
/** 若查询条件中,只选择了当前数据对象的ID属性,则要采取输出ID的优化处理;
 * 标签示例 : <MetaView id="BIGDATA.SIMPLEView"  selectFields="ID"  />
 */
		String[] strSelectFields = makeSelectFields(methodcontext);
		// When the only select field is the ID field, compared ignoring case, records are not
		// built at all: each item becomes <Child><ID>id</ID></Child> from getIdAt, with the ID tag
		// spelled as getIdFieldName returns it.
		if(strSelectFields != null && strSelectFields.length ==1 && strSelectFields[0].equalsIgnoreCase(objs.getIdFieldName())){
			String strIdFieldName = objs.getIdFieldName();
			for (int i = cpager.getFirstItemIndex(); i <= cpager.getLastItemIndex(); i++) {
				element.addElement(as).addElement(strIdFieldName).addText(String.valueOf(objs.getIdAt(i-1)));
			}
		}else{
		// List items use getProperties (isForDetail false) rather than getAllProperty, and null
		// entries are skipped.
		for (int i = cpager.getFirstItemIndex(); i <= cpager.getLastItemIndex(); i++) {
			BaseObj obj = objs.getAt(i - 1);
			if (obj != null)
				element.add(makeElementFromBaseObj(methodcontext, as, obj, false, strSelectFields));
		}
		}

		return element.asXML();
	}

	/** 将数据对象属性串组装成数组形式 */
	private String[] makeSelectFields(MethodContext methodcontext) {
		// Null is returned for a null context, a missing or empty SelectFields value, or "*"; each
		// of these means output all fields. A value such as ID,TITLE becomes {"ID","TITLE"}.
		if(methodcontext==null)
			return null;
		
		String fields = null;
		String[] selectFields = null;
		fields = methodcontext.getValue("SelectFields");
		if (fields != null && fields.length() > 0 && !fields.equals("*"))
			selectFields = CMyString.split(fields, ",");

		return selectFields;
	}

	/**
	 * @param element 为元素添加特殊属性
	 */
	private void setElementAttributes(Element element, String[][] specialAttrs) throws ConvertException {
		// A null array or a null row is ignored, a row with fewer than two entries raises an
		// error, and entries after the second are not used.
		if (specialAttrs == null)
			return;

		for (int i = 0; i < specialAttrs.length; i++) {
			if (specialAttrs[i] == null)
				continue;

			if (specialAttrs[i].length < 2)
				throw new ConvertException(I18NMessage.get(ViewDataToXML.class, "ViewDataToXML.label3", "getSpecialRootAttributes的返回值不符合规范！"));

			element.addAttribute(specialAttrs[i][0], specialAttrs[i][1]);
		}
	}


	/* (non-Javadoc)
	 * 将BaseObj转成单个XML元素
	 */
	private String toXMLString(MethodContext methodcontext, BaseObj obj) throws ConvertException {
		// The detail branch uses getAllProperty (isForDetail true), so it can output more
		// properties than a list item does.
		String sTagName = makeTagName(obj.getClass());
		String[] selectFields = makeSelectFields(methodcontext);
		Element node = makeElementFromBaseObj(methodcontext, sTagName, obj, true, selectFields);

		return node.asXML();
	}

	
	/**
	 * At most one attribute pair, Right, is returned. Any exception from the user or document
	 * lookup is wrapped in a ConvertException.
	 */
	private String[][] getSpecialElementAttributes(MethodContext methodcontext, BaseObj obj) throws ConvertException {
		MetaViewData mvd = (MetaViewData) obj;
		// Rights are added only when a method context asks for them. Administrators get the full
		// administrator rights; everyone else gets the rights computed on the channel document
		// that backs this view record.
		if(methodcontext != null && methodcontext.getValue("ContainsRight", false)){
			try {
				User loginUser = ContextHelper.getLoginUser();
				if(loginUser.isAdministrator())
					return new String[][]{{"Right", RightValue.getAdministratorValues()}};
				
				ViewDocument info = ViewDocument.findById(mvd.getChannel(), mvd.getChnlDocId(), null, "cruser");
				return new String[][]{{"Right", info.getRightValue(loginUser).toString()}};
			} catch(Exception e) {
				throw new ConvertException(I18NMessage.get(ViewDataToXML.class, "ViewDataToXML.label4", "构造[") + mvd + I18NMessage.get(ViewDataToXML.class, "ViewDataToXML.label5", "]权限信息失败!"), e);
			}
		}
		
		return null;
	}

	/**
	 * 设置分页属性
	 * 
	 * @param cpager
	 *            分页信息
	 * @param element
	 *            节点
	 */
	private void setPageAttributes(CPager cpager, Element element) {
		// Num is always written. The page attributes appear only for a positive page size: 25
		// items with size 10 on page 2 give Num=25, PageSize=10, CurrPageIndex=2 and the pager's
		// PageCount.
		element.addAttribute("Num", String.valueOf(cpager.getItemCount()));
		if (cpager.getPageSize() <= 0)
			return;
		
		element.addAttribute("PageSize", String.valueOf(cpager.getPageSize()));
		element.addAttribute("PageCount", String.valueOf(cpager.getPageCount()));
		element.addAttribute("CurrPageIndex", String.valueOf(cpager.getCurrentPageIndex()));
	}

	/**
	 * 某个字段是否转成HTML，如果指定的名称出现在fieldsToHtml中，则转成HTML
	 * 
	 * @param methodcontext
	 * @param sAttributeName
	 * @return
	 */
	protected boolean isToHTML(MethodContext methodcontext, String sAttributeName) {
		if (methodcontext == null)
			return false;

		String fieldsToHtml = methodcontext.getValue("FieldsToHTML");

		if (fieldsToHtml == null || fieldsToHtml.length() == 0)
			return false;

		// Wrapping the list in commas means only whole names match. For example, title,body
		// becomes ,TITLE,BODY, so BODY matches but BOD does not.
		String sFields = ("," + fieldsToHtml + ",").toUpperCase();
		return sFields.indexOf("," + sAttributeName.toUpperCase() + ",") >= 0;
	}

	/**
	 * 将单个数据对象转成XML元素
	 */
	protected Element makeElementFromBaseObj(MethodContext methodcontext, String sElementTagName, BaseObj obj,
			boolean isForDetail, String[] selectFields) throws ConvertException {
		try {
			// A record that is not a MetaViewData fails this cast, and the catch at the end turns
			// that into a ConvertException.
			MetaViewData mvd = (MetaViewData) obj;
			int iMetaViewId = mvd.getMetaView().getId();
			// The record's own table comes first and the channel-document table second. A name
			// present in both tables produces two child elements.
			Hashtable[] hts = getPropertiesArray(obj, isForDetail);

			Element element = DocumentHelper.createElement(sElementTagName);
			for (Hashtable ht : hts) {
				if (ht == null) continue;
				
				String sAttributeName = null;
				
				//若用户指定了数据对象列表输出字段,首选按用户自定义字段排列输出
				Object[] selectFieldArrayName =(m_bToXMLDependsOnSelectFields && selectFields!=null && selectFields.length > 0)?selectFields:ht.keySet().toArray();
				for (int k = 0; k < selectFieldArrayName.length; k++) {
					String sDisplayName = null;
					
					// Names are upper-cased before lookup, so only upper-case keys in the tables
					// ever match.
					sAttributeName = ((String) selectFieldArrayName[k]).toUpperCase(); //属性键
					
					if(!ht.containsKey(sAttributeName)) continue;
					
					// The child element is added before its value is examined, so a key with an
					// empty value still yields an empty element.
					Element fieldElement = element.addElement(sAttributeName);
					
					Object object = ht.get(sAttributeName); // 属性值

					// An ATTRIBUTE value is parsed as a name/value string, and each pair becomes
					// an XML attribute on the child, which gets no text.
					if (sAttributeName.equals("ATTRIBUTE") && object != null) {
						//对属性字符串特殊处理
						AttributesString attStr = new AttributesString(object.toString());
						List list = attStr.getNameList();
						int size = list.size();
						for (int i = 0; i < size; i++) {
							String s1 = (String) list.get(i);
							fieldElement.addAttribute(s1, attStr.getAttributeValue(s1));
						}
						
						continue;
					}
					
					// Non-null dates become strings here, so the escaping and the CDATA handling
					// below see the formatted text; null dates stay as CMyDateTime objects.
					if (object instanceof CMyDateTime) {
						CMyDateTime oDateTimeObject = (CMyDateTime) object;
						if (!oDateTimeObject.isNull()) {
							object = convertDateTimeValueToString(methodcontext, oDateTimeObject);// 转换成字符串
						} 
					}

					MetaViewField oViewField = m_oDataDefCacheMgr.getMetaViewField(iMetaViewId, sAttributeName);

					// isAddEdit from the context selects between the edit rules and the display
					// rules in isTransHTML.
					if (oViewField != null && isTransHTML(oViewField, methodcontext != null && methodcontext.getValue("isAddEdit", false))) {
						object = CMyString.filterForHTMLValue(object.toString());
					}

					// 如果字段配置为"分类法"，则再输出一个属性,nodeValue 为分类法的名字
					if (m_oDataDefCacheMgr.isFieldWithType(iMetaViewId, sAttributeName, 10)) {
						makeClassInfoField(fieldElement, object);
					}
					
					// 如果字段配置为"相关文档"，则再输出一个属性,nodeValue 为相关文档的名字
					if (m_oDataDefCacheMgr.isFieldWithType(iMetaViewId, sAttributeName, 14)) {
						makeRelDocField(fieldElement, object);
					}
					
					// 处理编辑器字段
					if (object != null && m_oDataDefCacheMgr.isEditorField(iMetaViewId, sAttributeName)) {						
						HTMLContent oContent = new HTMLContent(object.toString());
						object = oContent.parseHTMLContent(null);
					}

					// sAttributeName等于DocStatus时，输出状态的ID和NAME属性
					if (sAttributeName.equals("DOCSTATUS")) {
						makeStatus(fieldElement, mvd.getStatus());
						continue;
					}

					if (isCData(object)) {
						// 转成HTML或者包含使用CDATA
						if (sDisplayName == null) {
							if (object == null || object instanceof NullValue)
								sDisplayName = "";
							else
								sDisplayName = object.toString();
						}
						
						// An empty string leaves the element without text.
						if (sDisplayName != null && sDisplayName.length() > 0) {
							if (isToHTML(methodcontext, sAttributeName)) {
								sDisplayName = CMyString.transDisplay(sDisplayName, false);
							}
							
                                                 	// Content that already contains a CDATA start or end
                                                 	// marker is set as plain text, which dom4j escapes,
                                                 	// because nesting it in another CDATA section would
                                                 	// end that section early.
                                                 	if (sDisplayName.matches("(?ism).*<!\\[CDATA\\[.*|.*\\]\\]>.*")) {//内容本身含CDATA标记时不再嵌套CDATA
								fieldElement.setText(sDisplayName);
														
						} else { 
								fieldElement.addCDATA(sDisplayName);
							}
						}
					} else {
						if (sDisplayName != null) {
							fieldElement.setText(sDisplayName);
						} else if (object instanceof CMyDateTime) {
							CMyDateTime oDateTimeObject = (CMyDateTime) object;
							if (!oDateTimeObject.isNull()) {
								sDisplayName = convertDateTimeValueToString(methodcontext, oDateTimeObject); // 转换成字符串
								fieldElement.setText(sDisplayName);
							}
						} else {
							if (sDisplayName == null) {
								// Null and NullValue give no text; other values such as numbers
								// are written through toString.
								if (object == null || object instanceof NullValue)
									sDisplayName = "";
								else
									sDisplayName = object.toString();
							}
							if (sDisplayName != null && sDisplayName.length() > 0)	
								fieldElement.setText(sDisplayName);
						}
					}
				}
				
				// 为了输出权限属性
				setElementAttributes(element, getSpecialElementAttributes(methodcontext, obj));
			}

			return element;
		} catch(Exception e) {
			throw new ConvertException(I18NMessage.get(ViewDataToXML.class, "ViewDataToXML.label6", "处理单个元素失败！"), e);
		}
	}


	/**
	 * The value is a comma-separated id list. For example, "3,5" with both entries found gives
	 * Id="3,5", Name="A,B", and a Code list built only from entries that have CCODE. Entries not
	 * found (null) are left out, so Id lists found ids only and is empty when none are found. An
	 * empty value gives Name="" and Id="0", and a failed lookup gives a red error marker in Name
	 * with Id="0".
	 */
	private void makeClassInfoField(Element fieldElement, Object object) {
		StringBuffer sIdBuffer = null;
		StringBuffer sNameBuffer = null;
		StringBuffer sCodeBuffer = null;
		String sViewDataName = "";
		String sViewDataId = "0";
		String sViewDataCode = null;

		if (object != null && object.toString().length() != 0) {
			sIdBuffer = new StringBuffer();
			sNameBuffer = new StringBuffer();
			sCodeBuffer = new StringBuffer();
			sViewDataId = object.toString();
			ClassInfos oClassInfos = null;
			try {
				oClassInfos = ClassInfos.findByIds(null, sViewDataId);
			} 
			
			catch (Exception e) {
				logger.fatal(I18NMessage.get(ViewDataToXML.class, "ViewDataToXML.label7", "获取记录的分类法字段时出现错误，分类法的ids:[") + sViewDataId + I18NMessage.get(ViewDataToXML.class, "ViewDataToXML.label8", "]不合法"));
				fieldElement.addAttribute("Name", "<font color='red'>ERROR-IDS</font>");
				fieldElement.addAttribute("Id", "0");
				return ;
			}

			for (int j = 0, size = oClassInfos.size(); j < size; j++) {
				ClassInfo oClassInfo = (ClassInfo) oClassInfos.getAt(j);
				// 如果有被删除的分类法，则不加入
				if (oClassInfo != null) {
					if (oClassInfo.containsProperty("CCODE")) {
						sCodeBuffer.append(oClassInfo.getPropertyAsString("CCODE")).append(",");
					}
					sIdBuffer.append(oClassInfo.getId()).append(",");
					sNameBuffer.append(oClassInfo.getName()).append(",");
				}
			}

			// The id and name buffers are always appended together, so trimming one trailing comma
			// from both is consistent.
			if (sIdBuffer.length() > 0) { // 去掉最后一个,号
				sIdBuffer.setLength(sIdBuffer.length() - 1);
				sNameBuffer.setLength(sNameBuffer.length() - 1);
			}
			if (sCodeBuffer.length() > 0) {
				sCodeBuffer.setLength(sCodeBuffer.length() - 1);
				sViewDataCode = sCodeBuffer.toString();
			}
			sViewDataId = sIdBuffer.toString();
			// Names are filtered for HTML because they go into an attribute value.
			sViewDataName = CMyString.filterForHTMLValue(sNameBuffer.toString());
		}

		fieldElement.addAttribute("Name", sViewDataName);
		fieldElement.addAttribute("Id", sViewDataId);

		if(sViewDataCode != null)
			fieldElement.addAttribute("Code", sViewDataCode);
	}

	/**
	 * Titles of related documents that are found and not deleted are joined with a backquote. Id
	 * keeps the raw field value, unlike the classification case, which rebuilds it from the
	 * entries found. An empty value gives Name="" and Id="0"; a failed lookup gives Name="" and
	 * Id="-1".
	 */
	private void makeRelDocField(Element fieldElement, Object object) {
		Documents oRelDocuments;
		String sViewDataName = "";
		String sViewDataId = "0";

		if (object != null && object.toString().length() != 0) {
			sViewDataId = object.toString();
			StringBuffer sBuffer = new StringBuffer();
			oRelDocuments = null;
			try {
				oRelDocuments = Documents.findByIds(null, sViewDataId);
			} catch (Exception e) {
				logger.fatal(I18NMessage.get(ViewDataToXML.class, "ViewDataToXML.label9", "获取记录的相关文档字段时出现错误，相关文档字段值:[") + sViewDataId + I18NMessage.get(ViewDataToXML.class, "ViewDataToXML.label8", "]不合法"));
				fieldElement.addAttribute("Name", "");
				fieldElement.addAttribute("Id", "-1");
				return ;
			}

			for (int j = 0, size = oRelDocuments.size(); j < size; j++) {
				Document oRelDocument = (Document) oRelDocuments.getAt(j);
				if (oRelDocument != null) {
					if (!oRelDocument.isDeleted()) {
						sBuffer.append(oRelDocument.getTitle()).append("`");
					}
				}
			}

			if (sBuffer.length() > 0) {
				sBuffer.setLength(sBuffer.length() - 1);
			}

			sViewDataName = sBuffer.toString();
		}

		fieldElement.addAttribute("Name", sViewDataName);
		fieldElement.addAttribute("Id", sViewDataId);
	}

	/**
	 * MetaViewData records return two tables, their own properties and then the channel-document
	 * properties; any other record returns only its own.
	 */
	protected Hashtable[] getPropertiesArray(BaseObj obj, boolean isForDetail) {
		Hashtable ht;
		if(isForDetail)
			ht = obj.getAllProperty();
		else
			ht = obj.getProperties();

		if (obj instanceof MetaViewData) {
			MetaViewData oMVD = (MetaViewData) obj;
			return new Hashtable[] { ht, oMVD.getChnlDocProperties() };
		} else
			return new Hashtable[] { ht };
	}

	/**
	 * 按请求中的DateTimeFormat参数转换日期值类型，缺省为yyyy-MM-dd HH:mm:ss
	 * 
	 * @param oMethodContext
	 *            Request请求
	 * @param oDateTimeObject
	 *            日期对象
	 * @return 日期字符串
	 */
	protected String convertDateTimeValueToString(MethodContext oMethodContext, CMyDateTime oDateTimeObject) {

		// The default applies when there is no context or when the context has no DateTimeFormat
		// value.
		String DateTimeFormat = "yyyy-MM-dd HH:mm:ss";

		if (oMethodContext != null) {
			DateTimeFormat = oMethodContext.getValue("DateTimeFormat");

			if (DateTimeFormat == null) {
				DateTimeFormat = "yyyy-MM-dd HH:mm:ss";
			}
		}
		return oDateTimeObject.toString(DateTimeFormat);
	}
	
	/**
	 * 是否添加CDATA标签
	 * 
	 * @param value
	 * @return
	 */
	private boolean isCData(Object value) {
		// CDBText values always take the CDATA path, even when empty, while strings take it only
		// when they are non-empty; any other type is written as plain text.
		if (value instanceof CDBText) {
			return true;
		} else if (value instanceof String && ((String) value).length() > 0) {
				return true;
		}
		
		return false;
	}

	/**
	 * For example, com.calbedor.components.metadata.center.MetaViewData becomes MetaViewData, and
	 * a name with no dot is returned whole.
	 */
	private String makeTagName(Class clazz) {
		String s = clazz.getName();
		int i = s.lastIndexOf('.');
		if (i >= 0)
			s = s.substring(i + 1);
		return s;
	}

	private void makeStatus(Element fieldElement, Status oStatus) {
		// A record without a status still gets an ID of 0 and a localized NAME label.
		if (oStatus == null) {
			fieldElement.addAttribute("ID", "0");
			fieldElement.addAttribute("NAME", I18NMessage.get(ViewDataToXML.class, "ViewDataToXML.label10", "未知"));
		} else {
			fieldElement.addAttribute("ID", oStatus.getKey().toString());
			fieldElement.addAttribute("NAME", oStatus.getDisp());
		}
	}

	/**
	 * 是否需要将字段值内容变为html
	 * 
	 * @param oViewField
	 * @param isEdit
	 * @return
	 * @throws WCMException
	 */
	private boolean isTransHTML(MetaViewField oViewField, boolean isEdit) throws WCMException {
		// Editor fields are never escaped. Outside add/edit mode every other field is escaped,
		// while in add/edit mode only the listed type codes are, among them 10 (classification).
		if (m_oDataDefCacheMgr.isEditorField(oViewField))
			return false;
		
		if (!isEdit) {
			return true;
		}
		
		switch (oViewField.getType()) {
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10: //分类法字段
		case 15:
		case 17:
			return true;
		default:
			return false;
		}
	}
}
