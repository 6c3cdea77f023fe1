/*
 * Turns MetaViewData and MetaViewDatas results into dom4j XML strings, or into a bare id list when
 * the request asks only for ids. toXmlString sends collections to a paged path driven by CPager
 * and single objects to a full-text path, and both build each record through
 * makeElementFromBaseObj. That method merges the record's own properties with its channel-document
 * properties and picks a rendering per field: attribute strings, dates, class-info and
 * related-document lookups, editor HTML, status, CDATA or plain text. All options are read from
 * MethodContext values such as SelectFields, FieldsToHTML, DateTimeFormat, ContainsRight and
 * isAddEdit, and field definitions come from the shared cache manager field.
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
import com.calbedor.components.wcm.content.persistent.Channel;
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

/**
 * 数据中心用于把MetaViewData,MetaViewDatas对象输出为XML/JSON的转换器！
 */
public class ViewDataToXML implements IXMLConvertor {
	private static Logger logger = Logger.getLogger(ViewDataToXML.class);

	/**
	 * 通过DreamFactory按Id"IMetaDataDefCacheMgr"创建的数据定义缓存管理器
	 */

	private IMetaDataDefCacheMgr m_oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory
			.createObjectById("IMetaDataDefCacheMgr");

	/**
	 * When true and SelectFields is given, only the selected names are emitted, in the order they
	 * were listed; when false, every key of each property table is emitted. It is protected so
	 * subclasses can change it.
	 */
	protected boolean m_bToXMLDependsOnSelectFields = true;

	@Override
	public String[] registerTargetClassName() {
		// Class names whose results this convertor is used for.
		return new String[] {
				MetaViewData.class.getName(),
				MetaViewDatas.class.getName()
			};
	}

	@Override
	public String toXmlString(MethodContext _methodContext, Object _result)
			throws ConvertException {
		// BaseObjs is tested before BaseObj, so collections always take the paged path; any other
		// type raises a ConvertException naming its class.
		if (_result instanceof BaseObjs) {
			return toXMLString(_methodContext, (BaseObjs) _result);
		} else if (_result instanceof BaseObj) {
			return toXMLString(_methodContext, (BaseObj) _result);
		} else {
			throw new ConvertException(I18NMessage.get(ViewDataToXML.class,
					"ViewDataToXML.label1",
					"类型[") + _result.getClass().getName() + I18NMessage.get(ViewDataToXML.class,
					"ViewDataToXML.label2",
					"]不匹配！"));
		}
	}

	private String toXMLString(MethodContext _methodContext,
			BaseObjs _baseObjects) throws ConvertException {
		//----------------------------------------------------------------------
		// 只返回Ids列表
		if (_methodContext != null && _methodContext.getValue("OnlyReturnIds", false)) {
			String sValue;
			// IdsValueType picks the output: with ids 3 and 5, 0 gives "3,5" and flags HTML, 1
			// gives {Ids:"3,5"} and flags JSON, and any other value gives <Ids>3,5</Ids> with no
			// return flag set.
			int nValueType = _methodContext.getValue("IdsValueType",0);
			switch (nValueType) {
				case 0 : // HTML
					sValue = _baseObjects.getIdListAsString(',');
					_methodContext.setReturnHTML(true);
					break;
				case 1 : // JSON
					sValue = "{Ids:\"" + _baseObjects.getIdListAsString(',') + "\"}";
					_methodContext.setReturnJSON(true);
					break;
				default :
					sValue = "<Ids>" + _baseObjects.getIdListAsString(',') + "</Ids>";
					break;
			}
			return sValue;
		}
		
		// Root and child tags are simple class names, e.g. MetaViewDatas containing MetaViewData.
		String sObjectsTagName = makeTagName(_baseObjects.getClass());
		String sObjectTagName = makeTagName(_baseObjects.getElementClass());

		// 页数和页码
		int nPageSize = -1;
		// Without a context the page size stays -1 and the index stays 1, so setPageAttributes
		// writes only Num.
		int nPageIndex = 1;
		if (_methodContext != null) {
			nPageSize = _methodContext.getPageSize(); // cpager页面上默认-1
			nPageIndex = _methodContext.getPageIndex(); // cpager页面上默认1
		}

		CPager currPager = new CPager(nPageSize);
		currPager.setCurrentPageIndex(nPageIndex);
		// The item count is the whole collection size, so the pager's first and last item indexes
		// bound the loops; they are 1-based, hence getAt(i - 1).
		currPager.setItemCount(_baseObjects.size());

		// 开始生成XML
		Element rootElement = DocumentHelper.createElement(sObjectsTagName);
		setPageAttributes(currPager, rootElement);
		String[] pSelectFields = makeSelectFields(_methodContext);
		// Shortcut when SelectFields is exactly the id field, compared case-insensitively: ids
		// come from getIdAt instead of building full records. The child tag uses getIdFieldName as
		// returned, not upper-cased as the general path does.
		if (pSelectFields != null
			&& pSelectFields.length == 1
			&& pSelectFields[0].equalsIgnoreCase(_baseObjects.getIdFieldName())) {
			String sIdFieldName = _baseObjects.getIdFieldName();
			for (int i = currPager.getFirstItemIndex(); i <= currPager.getLastItemIndex(); i++) {
				Element element = rootElement.addElement(sObjectTagName);
				element.addElement(sIdFieldName).addText(String.valueOf(_baseObjects.getIdAt(i - 1)));
			}
		} else {
			for (int i = currPager.getFirstItemIndex(); i <= currPager.getLastItemIndex(); i++) {
				BaseObj object = _baseObjects.getAt(i - 1);
				// Null entries are skipped, so a page can hold fewer children than Num and the
				// page size suggest.
				if (object == null) {
					continue;
				}
				// List items pass false, so they use getProperties rather than getAllProperty.
				Element elChild = makeElementFromBaseObj(_methodContext, sObjectTagName, object,false, pSelectFields);
				rootElement.add(elChild);
			}
		}

		// 返回XML字符串
		return rootElement.asXML();
	}
	
	private String[] makeSelectFields(MethodContext _methodContext) {
		if (_methodContext == null) {
			return null;
		}
		String[] pSelectFields = null;
		String sSelectFields = _methodContext.getValue("SelectFields");
		// Null is returned for no context, an empty value or "*", all meaning every field;
		// "DOCID,TITLE" becomes {"DOCID","TITLE"}.
		if (sSelectFields != null && sSelectFields.length() > 0 && (!sSelectFields.equals("*"))) {
			pSelectFields = CMyString.split(sSelectFields, ",");
		}
		return pSelectFields;
	}
	
	private void setElementAttributes(Element _rootElement,String[][] _pAttributes) throws ConvertException {
		if (_pAttributes == null) {
			return;
		}
		// Each row is {name, value}; null rows are skipped, rows shorter than two raise
		// ConvertException, and extra entries are ignored.
		for (int i = 0; i < _pAttributes.length; i++) {
			if (_pAttributes[i] == null) {
				continue;
			}
			if (_pAttributes[i].length < 2) {
				throw new ConvertException(I18NMessage.get(ViewDataToXML.class,
						"ViewDataToXML.label3",
						"getSpecialRootAttributes的返回值不符合规范！"));
			}
			_rootElement.addAttribute(_pAttributes[i][0], _pAttributes[i][1]);
		}
	}

	private String toXMLString(MethodContext _methodContext, BaseObj _baseObject) throws ConvertException {
		// A single object loads all properties (true), gets no paging attributes and is the root
		// element itself.
		String[] pSelectFields = makeSelectFields(_methodContext);
		String sObjectTagName = makeTagName(_baseObject.getClass());
		Element root = makeElementFromBaseObj(_methodContext,sObjectTagName, _baseObject,true,pSelectFields);
		return root.asXML();
	}

	/**
	 * @function:	构造元素的特殊属性（权限信息）。
	 */
	private String[][] getSpecialElementAttributes(MethodContext context,BaseObj object) throws ConvertException {
		MetaViewData oMetaViewData = (MetaViewData)object;
		// The context must be non-null here. Administrators get the full administrator right
		// value; other users get the right value of the channel document found through the
		// record's channel and ChnlDocId. Any exception on the way becomes a ConvertException.
		if (context.getValue("ContainsRight",false)) { // 包含权限信息
			try {
				User loginUser = ContextHelper.getLoginUser();
				if (loginUser.isAdministrator()) {
					return new String[][] {
						{
							"Right",
							RightValue.getAdministratorValues()
						}
					};
				}
				Channel oChannel = oMetaViewData.getChannel();
				ViewDocument viewDocument = ViewDocument
						.findById(oChannel, oMetaViewData.getChnlDocId(),null,"cruser");
				return new String[][] {
					{
						"Right",
						viewDocument.getRightValue(loginUser).toString()
					}
				};
			} catch (Exception e) {
				throw new ConvertException(I18NMessage.get(ViewDataToXML.class,
						"ViewDataToXML.label4",
						"构造[") + oMetaViewData + I18NMessage.get(ViewDataToXML.class,
						"ViewDataToXML.label5",
						"]权限信息失败!"), e);
			}
		}
		return null;
	}

	private void setPageAttributes(CPager _pager, Element _element) {
		
		// Num is always written; PageSize, PageCount and CurrPageIndex only when the page size is
		// positive. For example, 25 items with size 10 on page 3 give Num=25, PageSize=10 and
		// CurrPageIndex=3.
		_element.addAttribute("Num", String.valueOf(_pager.getItemCount()));
		//pager的尺寸小于等于0时返回时不显示分页的属性,只显示Num(总数)
		if(_pager.getPageSize()<=0) return;
		
		_element.addAttribute("PageSize", String.valueOf(_pager.getPageSize()));
		_element.addAttribute("PageCount", String.valueOf(_pager.getPageCount()));
		_element.addAttribute("CurrPageIndex",
				String.valueOf(_pager.getCurrentPageIndex()));
	}
	
	protected boolean isToHTML(MethodContext _methodContext, String _sFieldName) {
		if (_methodContext == null) {
			return false;
		}
		String sFieldsToHTML = _methodContext.getValue("FieldsToHTML");
		if (sFieldsToHTML == null || sFieldsToHTML.length() == 0) {
			return false;
		}
		// Wrapping both sides in commas makes this a whole-name, case-insensitive match: with
		// FieldsToHTML "title,Content", ",TITLE,CONTENT," contains ",CONTENT," but not ",CONT,".
		// Spaces around names prevent a match.
		return ("," + sFieldsToHTML + ",").toUpperCase()
			.indexOf("," + _sFieldName.toUpperCase() + ",") >= 0;
	}

	protected Element makeElementFromBaseObj(MethodContext _methodContext, String _sTagName, BaseObj _baseObj,boolean _bLoadText, String[] _pSelectFields)
			throws ConvertException {
		try {
			// The cast means only MetaViewData objects succeed; any other BaseObj ends in the
			// ConvertException below.
			MetaViewData viewData = (MetaViewData) _baseObj;
			// The view id keys every field-definition lookup in the cache manager below.
			int nViewId = viewData.getMetaView().getId();
			// 如果加载内容文本，则获取所有属性，包括类型为binary的；
			// 否则，不加载类型为binary的属性；
			Hashtable[] pProperties = getPropertiesArray(_baseObj,_bLoadText);
			Element element = DocumentHelper.createElement(_sTagName);
			int nCount = pProperties.length;
			// For MetaViewData there are two tables, own properties then channel-document
			// properties, written into the same element. A name present in both yields two child
			// elements, and the special attributes are set once per non-null table.
			for (int nPropertyIndex = 0; nPropertyIndex < nCount; nPropertyIndex++) {
				Hashtable properties = pProperties[nPropertyIndex];
				if (properties == null) {
					continue;
				}
				Object[] pKeys = null;
				if (m_bToXMLDependsOnSelectFields
					&& _pSelectFields != null
					&& _pSelectFields.length > 0) {
					pKeys = _pSelectFields;
				} else {
					pKeys = properties.keySet().toArray();
				}
				for (int i = 0; i < pKeys.length; i++) {
					// Names are upper-cased before lookup, so only entries stored under upper-case
					// keys are output; selected names absent from a table are skipped.
					String sName = ((String) pKeys[i]).toUpperCase();
					if (!properties.containsKey(sName)) {
						continue;
					}
					// The child is created before the value is examined, so fields whose value
					// writes nothing still appear as empty elements.
					Element field = element.addElement(sName);
					Object oValue = properties.get(sName);
					
					//Attribute属性为字符串("ba=1,bb=2"),特殊处理
					if(sName.equals("ATTRIBUTE") && oValue!=null){
						// Each name from the parsed attribute string becomes an XML attribute of
						// the ATTRIBUTE element, and no text is written for it.
						AttributesString attrs = new AttributesString(oValue.toString());
						List listNames = attrs.getNameList();
						for(int j = 0 ,nSize=listNames.size();j<nSize;j++){
							String sAttrName = (String)listNames.get(j);
							field.addAttribute(sAttrName,attrs.getAttributeValue(sAttrName));
						}
						continue;
					}
					
					/*CMyDateTime 字段需要根据指定的时间格式字符串输出结果*/
					if (oValue instanceof CMyDateTime) {
						CMyDateTime dtValue = (CMyDateTime) oValue;
						// Non-null dates become formatted strings here, so the escaping and CDATA
						// steps below see the formatted text; null dates stay CMyDateTime.
						if (!dtValue.isNull()) {
							oValue = convertDateTimeValueToString(_methodContext, dtValue);
						}
					}
					MetaViewField oViewField = m_oDataDefCacheMgr.getMetaViewField(nViewId, sName);
					// isTransHTML decides whether the value is HTML-filtered; this call needs a
					// non-null context.
					if (oViewField != null && isTransHTML(oViewField,_methodContext.getValue("isAddEdit", false))) {
						oValue = CMyString.filterForHTMLValue(oValue.toString());
					}
					String sValue = null;
					/*classinfo编辑筐*/
					if (m_oDataDefCacheMgr.isFieldWithType(nViewId, sName, 10)) {
						makeClassInfoField(field, oValue);
					}
					/*RelDoc编辑筐*/
					if (m_oDataDefCacheMgr.isFieldWithType(nViewId, sName, 14)) {
						makeRelDocField(field, oValue);
					}
					/*Editor Field needing parse it*/
					if (oValue != null && m_oDataDefCacheMgr.isEditorField(nViewId,sName)) {
						// Editor-field values are replaced by the result of parsing them as HTML
						// content.
						HTMLContent oHContent = new HTMLContent(oValue.toString());
						oValue = oHContent.parseHTMLContent(null);
					}
					/**processing the docstatus*/
					if (sName.equals("DOCSTATUS")) {
						// The status element is built from the record's status object, not from
						// the DOCSTATUS property value.
						makeStatus(field, viewData.getStatus());
						continue;
					}
					/*processing filed which value is character data*/
					if (isCData(oValue)) {
						if (sValue == null) {
							if (oValue == null || oValue instanceof NullValue) {
								sValue = "";
							} else {
								sValue = oValue.toString();
							}
						}
						if (sValue != null && sValue.length() > 0) {
							if (isToHTML(_methodContext, sName)) {
								sValue = CMyString.transDisplay(sValue, false);
							}
							// A value that already contains a CDATA start or end marker cannot be
							// nested inside another CDATA section, so it is written as escaped
							// text instead.
							if (sValue.matches("(?ism).*<!\\[CDATA\\[.*|.*\\]\\]>.*")) {
								field.setText(sValue);
							} else {
								field.addCDATA(sValue);
							}
						}
						continue;
					}
					if (sValue != null) {
						field.setText(sValue);
						continue;
					}
					// Only null dates reach this point, since non-null ones were already
					// converted, and they leave the element empty.
					if (oValue instanceof CMyDateTime) {
						CMyDateTime dtValue = (CMyDateTime) oValue;
						if (!dtValue.isNull()) {
							field.setText(convertDateTimeValueToString(_methodContext, dtValue));
						}
						continue;
					}
					// Remaining values such as numbers are written with toString; null and
					// NullValue leave the element empty.
					if (sValue == null) {
						if (oValue == null || oValue instanceof NullValue) {
							sValue = "";
						} else {
							sValue = oValue.toString();
						}
					}
					if (sValue != null && sValue.length() > 0) {
						field.setText(sValue);
					}
				}

				//设置特殊元素属性
				String[][] pSpecialProperty = getSpecialElementAttributes(_methodContext,_baseObj);
				setElementAttributes(element, pSpecialProperty); 
			}
			return element;
		} catch (Exception e) {
			throw new ConvertException(I18NMessage.get(ViewDataToXML.class,
					"ViewDataToXML.label6",
					"处理单个元素失败！"), e);
		}
	}
	
	private void makeClassInfoField(Element _currFieldElement, Object _currValue) {
		String sClsssName = null;
		String sClassId = "0";
		String sClassCode = null;
		// An empty value gives Name "" and Id "0". Otherwise the ids are looked up and rebuilt as
		// parallel comma lists, e.g. two classes named A and B give Id="1,2" and Name="A,B". Ids
		// that are not found drop out of both lists.
		if (_currValue == null || _currValue.toString().length() == 0) {
			sClsssName = "";
		} else {
			StringBuffer sbClassIds = new StringBuffer(); // 字段的ClassInfo值，与Code和Name一一对应
			StringBuffer sbClassName = new StringBuffer();// 分类名称，与Ids对应
			StringBuffer sbClassCode = new StringBuffer();// 分类code，与Ids对应
			ClassInfos oClassInfos = null;
			try {
				oClassInfos = ClassInfos.findByIds(null,_currValue.toString());
			} catch (Exception e) {
				// A failed lookup is logged, and the element gets a red ERROR-IDS name with Id 0
				// instead of throwing.
				logger.fatal(I18NMessage.get(ViewDataToXML.class,
						"ViewDataToXML.label7",
						"获取记录的分类法字段时出现错误，分类法的ids:[") + _currValue + I18NMessage.get(ViewDataToXML.class,
						"ViewDataToXML.label8",
						"]不合法"));
				_currFieldElement.addAttribute("Name",
						"<font color='red'>ERROR-IDS</font>");
				_currFieldElement.addAttribute("Id", "0");
				return;
			}
			for (int j = 0,nSize=oClassInfos.size(); j < nSize; j++) {
				ClassInfo oClassInfo = (ClassInfo) oClassInfos.getAt(j);
				if (oClassInfo == null) {
					continue;
				}
				// Codes are added only for classes that have CCODE, so the Code list can be
				// shorter than the Id list; Code is omitted entirely when none have one.
				if (oClassInfo.containsProperty("CCODE")) {
					sbClassCode.append(oClassInfo.getPropertyAsString("CCODE")).append(",");
				}
				sbClassIds.append(oClassInfo.getId()).append(",");
				sbClassName.append(oClassInfo.getName()).append(",");
			}
			//将最后那个","去掉
			if(sbClassIds.length()>0){
				sbClassIds.setLength(sbClassIds.length()-1);
				sbClassName.setLength(sbClassName.length()-1);
			}
			if(sbClassCode.length()>0){
				sbClassCode.setLength(sbClassCode.length()-1);
				sClassCode = sbClassCode.toString();
			}
			sClassId = sbClassIds.toString();
			// Names are HTML-filtered after joining, so the filter sees the whole comma list.
			sClsssName = CMyString.filterForHTMLValue(sbClassName.toString());
		}
		_currFieldElement.addAttribute("Name", sClsssName);
		_currFieldElement.addAttribute("Id", sClassId);
		if (sClassCode != null) {
			_currFieldElement.addAttribute("Code", sClassCode);
		}
	}
	
	private void makeRelDocField(Element _currFieldElement, Object _currValue) {
		String sRelDocTitles = null;
		String sRelDocIds = "0";
		if (_currValue == null || _currValue.toString().length() == 0) {
			sRelDocTitles = "";
		} else {
			// Id keeps the raw stored value, while Name lists only the titles of documents that
			// are found and not deleted, joined with a backtick; the two lists can therefore
			// differ in length.
			sRelDocIds = _currValue.toString();
			StringBuffer sb = new StringBuffer();// 文档名称，与Ids对应
			Documents oDocuments = null;
			try {
				oDocuments = Documents.findByIds(null,sRelDocIds);
			} catch (Exception e) {
				logger.fatal(I18NMessage.get(ViewDataToXML.class,
						"ViewDataToXML.label9",
						"获取记录的相关文档字段时出现错误，相关文档字段值:[") + sRelDocIds + I18NMessage.get(ViewDataToXML.class,
						"ViewDataToXML.label8",
						"]不合法"));
				// A failed lookup gives Name "" and Id "-1", which differs from the "0" used for
				// an empty value.
				_currFieldElement.addAttribute("Name", "");
				_currFieldElement.addAttribute("Id", "-1");
				return;
			}
			for (int j = 0,nSize=oDocuments.size(); j < nSize; j++) {
				Document oDocument = (Document) oDocuments.getAt(j);
				if (oDocument == null) {
					continue;
				}
				if (oDocument.isDeleted()) {
					continue;
				}
				sb.append(oDocument.getTitle()).append("`");
			}
			if(sb.length()>0){
				sb.setLength(sb.length()-1);
			}
			sRelDocTitles = sb.toString();
		}
		_currFieldElement.addAttribute("Name", sRelDocTitles);
		_currFieldElement.addAttribute("Id", sRelDocIds);
	}

	/**
	 * 如果加载内容文本，则获取所有属性，包括类型为binary的；<br>
	 * 否则，不加载类型为binary的属性；<br>
	 * 对于MetaViewData，同时获取其对应的ChnlDoc属性。
	 */
	protected Hashtable[] getPropertiesArray(BaseObj _baseObj,boolean _bLoadText) {
		Hashtable properties ;
		if(_bLoadText){
			properties = _baseObj.getAllProperty();
		}else{
			properties = _baseObj.getProperties() ;
		}
		if (_baseObj instanceof MetaViewData) {
			MetaViewData viewData = (MetaViewData) _baseObj;
			// The record's own table comes first, so its fields precede the channel-document
			// fields in the output.
			return new Hashtable[] { properties, viewData.getChnlDocProperties() };
		} else {
			return new Hashtable[] { properties };
		}
	}

	/**
	 * 根据MethodContext构造CMyDateTime对象的输出。<br>
	 * 若MethodContext指定了DateTimeFormat，则使用该显示格式；<br>
	 * 否则使用默认显示格式。
	 */
	protected String convertDateTimeValueToString(
			MethodContext _methodContext, CMyDateTime _dtValue) {
		String sDateTimeFormat = "yyyy-MM-dd HH:mm:ss";
		if (_methodContext != null) {
			// A context without DateTimeFormat also falls back to the default pattern.
			sDateTimeFormat = _methodContext.getValue("DateTimeFormat");
			if (sDateTimeFormat == null) {
				sDateTimeFormat = "yyyy-MM-dd HH:mm:ss";
			}
		}
		String sDtValue = _dtValue.toString(sDateTimeFormat);
		return sDtValue;
	}

	/**
	 * 用于判断是否使用CData节点
	 * <p>
	 * 所设定的规则为：CDBText类型或者是字符串且长度大于零时为真。
	 */
	private boolean isCData(Object _value) {
		// 类型为CDBText时使用背CData节点封装。
		if (_value instanceof CDBText) {
			return true;
		} else if (_value instanceof String
				&& ((String) _value).length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 获取类的Tagname, like:MetaViewData -> "MetaViewData"
	 */
	private String makeTagName(Class _objectClass) {
		// Only the text after the last dot is kept, so a nested class keeps its Outer$Inner form.
		String sObjectsTagName = _objectClass.getName();
		int nPos = sObjectsTagName.lastIndexOf('.');
		if (nPos >= 0) {
			sObjectsTagName = sObjectsTagName.substring(nPos + 1);
		}
		return sObjectsTagName;
	}
	private void makeStatus(Element _currElement,Status status) {
		// A missing status is written as ID 0 with a localized "unknown" name.
		if (status == null) {
			_currElement.addAttribute("ID", "0");
			_currElement.addAttribute("NAME", I18NMessage.get(ViewDataToXML.class,
					"ViewDataToXML.label10",
					"未知"));
			return;
		}
		_currElement.addAttribute("ID", status.getKey().toString());
		_currElement.addAttribute("NAME", status.getDisp());
	}

	/**
	 * 判断该字段是否需要进行htmlEncode转换
	 * 当该字段为编辑筐时，不进行转换
	 * 在编辑时，根据字段的类型进行不同转换
	 * @param oViewField 字段定义
	 * @param _isAddEdit 是否是编辑
	 */

	private boolean isTransHTML(MetaViewField oViewField, boolean _isAddEdit) throws WCMException {
		// Editor fields are never filtered. Outside add/edit every other field is filtered; during
		// add/edit only the listed type codes are. A true result sends the value through
		// filterForHTMLValue at the caller.
		if(m_oDataDefCacheMgr.isEditorField(oViewField)) {
			return false;
		}
		if(!_isAddEdit) return true;
		int _iFieldType = oViewField.getType();
		switch(_iFieldType){
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 15:
		case 17:
			return true;
		default:
			return false;
		}
	}

}
