/*
 * Turns one persistent object, or the current page of a collection, into an XML string with dom4j.
 * toXmlString first lets the subclass adjust the context, then dispatches by type: a collection
 * gets a root named after its class, with paging attributes and one child per item, while a single
 * object becomes the root itself. Each item's properties become child elements named by
 * upper-cased key, holding CDATA, plain text, formatted dates or attributes. Subclasses add root
 * and element attributes and register special properties, kept in a per-class prefixed register
 * that is filled lazily on the first lookup and rendered by getSpecialProperty.
 */
package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.NullValue;
import com.calbedor.infra.util.AttributesString;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.infra.util.NamesRegister;
import com.calbedor.infra.util.database.CDBText;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * BaseObj（或其集合）对象到XML字符串的转换器
 */
public abstract class BaseWCMObjectToXML implements IXMLConvertor {

   /**
    * The per-class prefix keeps subclasses' property ids apart in the register, e.g.
    * "com.calbedor.ajaxservice.xmlconvertors.UserToXML.PASSWORD".
    */
   private String m_sPrefix = getClass().getName() + ".";

   /**
    * 特殊属性注册表
    */
   private NamesRegister m_oSpecialPropertiesRegister = new NamesRegister();

   // 特殊属性对应的新节点名
   private HashMap m_hmNewTagNames = new HashMap(1);

   /**
    * 为true时，若指定了SelectFields，则只输出这些字段；否则输出对象的全部属性。
    */
   protected boolean m_bToXMLDependsOnSelectFields = true;

   /**
    * 要输出的字段，逗号分隔
    */
   private static final String PARAM_SELECT_FIELDS = "SelectFields";

   /**
    * 取得单个对象转换时根节点的特殊属性，每项为{属性名, 属性值}。
    *
    * @param context MethodContext
    * @param baseobj BaseObj
    * @return String[][]
    * @throws ConvertException
    */
   protected abstract String[][] getSpecialRootAttributes(MethodContext context,
         BaseObj baseobj) throws ConvertException;

   /**
    * 取得元素节点的特殊属性，每项为{属性名, 属性值}。
    *
    * @param context MethodContext
    * @param baseobj BaseObj
    * @return String[][]
    * @throws ConvertException
    */
   protected abstract String[][] getSpecialElementAttributes(MethodContext context,
         BaseObj baseobj) throws ConvertException;

   /**
    * 留给子类在转换前对context做的特殊处理。
    *
    * @param context MethodContext
    */
   protected void specialDoWith(MethodContext context) {
   }

   /**
    * 取得集合转换时根节点的特殊属性，每项为{属性名, 属性值}。
    *
    * @param context MethodContext
    * @param baseobjs BaseObjs
    * @return String[][]
    * @throws ConvertException
    */
   protected abstract String[][] getSpecialRootAttributes(MethodContext context,
         BaseObjs baseobjs) throws ConvertException;

   /*
    * (non-Javadoc)
    *
    * @see com.calbedor.webframework.xmlserver.IXMLConvertor#toXmlString(com.calbedor.webframework.context.MethodContext,
    *      java.lang.Object)
    */
   public String toXmlString(MethodContext context, Object data)
         throws ConvertException {
      // This runs before the type check, so the subclass's context changes apply to both the
      // collection and the single-object path.
      specialDoWith(context);
      // Collections are tested first; anything that is neither kind raises ConvertException naming
      // the actual class.
      if (data instanceof BaseObjs) {
         return toXMLString(context, (BaseObjs) data);
      } else if (data instanceof BaseObj) {
         return toXMLString(context, (BaseObj) data);
      }
      throw new ConvertException(I18NMessage.get(BaseWCMObjectToXML.class,
            "BaseWCMObjectToXML.label1", "类型[") + data.getClass().getName()
            + I18NMessage.get(BaseWCMObjectToXML.class, "BaseWCMObjectToXML.label2",
                  "]不匹配！"));
   }

   /**
    * 将对象集合中当前页的对象转换为XML<br>
    * 如果传递 OnlyReturnIds 参数，则只返回逗号分隔的ID<BR>
    *
    * @param context MethodContext
    * @param baseobjs BaseObjs
    * @return String
    * @throws ConvertException
    */
   private String toXMLString(MethodContext context, BaseObjs baseobjs)
         throws ConvertException {
      // 只返回对象的ID
      if (context != null && context.getValue("OnlyReturnIds", false)) {
         String sContent;

         // IdsValueType picks the wrapping; for ids 3 and 5 the cases give 3,5 flagged as HTML,
         // {Ids:"3,5"} flagged as JSON, and <Ids>3,5</Ids> with no flag for any other value.
         switch (context.getValue("IdsValueType", 0)) {
         case 0: // HTML格式
            sContent = baseobjs.getIdListAsString(',');
            context.setReturnHTML(true);
            break;

         case 1: // JSON格式
            sContent = "{Ids:\"" + baseobjs.getIdListAsString(',') + "\"}";
            context.setReturnJSON(true);
            break;

         default: // XML格式
            sContent = "<Ids>" + baseobjs.getIdListAsString(',') + "</Ids>";
            break;
         }

         return sContent;
      }

      // 获取集合的根节点名和元素节点名
      String sTagName = makeTagName(baseobjs.getClass());
      // The root and item tags are the simple class names of the collection and of its element
      // class.
      String sElName = makeTagName(baseobjs.getElementClass());
      // Without a context the page size stays -1, which makes setPageAttributes write only Num.
      int nPageSize = -1; // 不分页
      int nPageIndex = 1; // 第一页
      if (context != null) {
         nPageSize = context.getPageSize();
         nPageIndex = context.getPageIndex();
      }
      CPager pager = new CPager(nPageSize);
      pager.setCurrentPageIndex(nPageIndex);
      // The pager counts the whole collection, and its first and last item indexes bound both
      // loops below.
      pager.setItemCount(baseobjs.size());

      // 生成根节点
      Element root = DocumentHelper.createElement(sTagName);
      setPageAttributes(pager, root);
      // Paging attributes go on first, so a subclass root attribute with the same name replaces
      // them.
      setRootAttributes(context, baseobjs, root);

      String[] saSelectedFields = makeSelectFields(context);

      // 如果用户仅选择了ID字段
      if (saSelectedFields != null && saSelectedFields.length == 1
            && saSelectedFields[0].equalsIgnoreCase(baseobjs.getIdFieldName())) {
         // 直接根据IDs来循环生成XML节点
         String sElIdField = baseobjs.getIdFieldName();
         // When SelectFields names only the id column, in any case, ids come from getIdAt and the
         // objects are never fetched; each item holds one child named as getIdFieldName returns.
         int startPageIndex = pager.getFirstItemIndex();
         int endPageIndex = pager.getLastItemIndex();
         for (int i = startPageIndex; i <= endPageIndex; i++) {
            // Pager item indexes are treated as 1-based, and i - 1 is the zero-based position, so
            // first index 1 reads position 0.
            int nElId = baseobjs.getIdAt(i - 1);
            root.addElement(sElName).addElement(sElIdField).addText(
                  String.valueOf(nElId));
         }
      }
      // 否则，从baseobjs得到BaseObj对象，枚举之
      else {
         // Full properties are loaded only when the request sets _loadtext_; the single-object
         // path always loads them.
         boolean bLoadText = context != null
               && context.getValue("_loadtext_", false);
         BaseObj baseobj;
         int startPageIndex = pager.getFirstItemIndex();
         int endPageIndex = pager.getLastItemIndex();
         for (int i = startPageIndex; i <= endPageIndex; i++) {
            baseobj = baseobjs.getAt(i - 1);
            // Null entries are skipped, so a page can hold fewer children than its index range.
            if (baseobj == null) {
               continue;
            }
            root.add(makeElementFromBaseObj(context, sElName, baseobj, bLoadText,
                  saSelectedFields));
         }
      }

      return root.asXML();
   }

   /**
    * 分析得到SelectFields，未指定或为"*"时返回null
    */
   private String[] makeSelectFields(MethodContext context) {
      if (context == null)
         return null;
      String[] saSelectedFields = null;
      String sSelectedFields = context.getValue(PARAM_SELECT_FIELDS);
      // For example, UserId,UserName splits into two names; they are upper-cased only later, when
      // matched against property keys.
      if (sSelectedFields != null && sSelectedFields.length() > 0
            && !sSelectedFields.equals("*"))
         saSelectedFields = CMyString.split(sSelectedFields, ",");
      return saSelectedFields;
   }

   /**
    * Asks the subclass for collection-level attributes and writes them onto the collection root.
    */
   private void setRootAttributes(MethodContext context, BaseObjs baseobjs,
         Element root) throws ConvertException {
      setElementAttributes(root, this.getSpecialRootAttributes(context, baseobjs));
   }

   /**
    * 设置XML元素的特殊属性值。
    */
   private void setElementAttributes(Element elParent, String[][] saSpecialAttributes)
         throws ConvertException {
      // A null array adds nothing; null rows are skipped, rows with fewer than two cells throw
      // ConvertException, and cells past the second are ignored.
      if (saSpecialAttributes == null)
         return;
      for (int i = 0; i < saSpecialAttributes.length; i++) {
         if (saSpecialAttributes[i] == null)
            continue;
         if (saSpecialAttributes[i].length < 2)
            throw new ConvertException(I18NMessage.get(BaseWCMObjectToXML.class,
                  "BaseWCMObjectToXML.label3", "getSpecialRootAttributes的返回值不符合规范！"));
         elParent.addAttribute(saSpecialAttributes[i][0], saSpecialAttributes[i][1]);
      }
   }

   /**
    * 将单个BaseObj对象转换为XML字符串。
    *
    * @param context MethodContext
    * @param baseobj BaseObj
    * @return String
    * @throws ConvertException
    */
   private String toXMLString(MethodContext context, BaseObj baseobj)
         throws ConvertException {
      String[] saSelectedFields = makeSelectFields(context);
      // The single object is converted with full properties and becomes the root itself, named
      // after its class, with no paging attributes.
      Element elRoot = makeElementFromBaseObj(context, makeTagName(baseobj.getClass()),
            baseobj, true, saSelectedFields);
      // Root attributes are added after the element attributes set inside makeElementFromBaseObj,
      // so a same-named root attribute replaces them.
      setElementAttributes(elRoot, this.getSpecialRootAttributes(context, baseobj));
      return elRoot.asXML();
   }

   // 设置记录数及分页相关的属性
   private void setPageAttributes(CPager pager, Element root) {
      root.addAttribute("Num", String.valueOf(pager.getItemCount()));
      // A page size of 0 or less means unpaged, so only Num, the total item count, is written;
      // otherwise PageSize, PageCount and CurrPageIndex follow.
      if (pager.getPageSize() <= 0)
         return;
      root.addAttribute("PageSize", String.valueOf(pager.getPageSize()));
      root.addAttribute("PageCount", String.valueOf(pager.getPageCount()));
      root.addAttribute("CurrPageIndex", String.valueOf(pager.getCurrentPageIndex()));
   }

   /**
    * Tells whether a field, or a special property's sub-attribute written as TAG.NAME, is listed
    * in FieldsToHTML and so passes through CMyString.transDisplay.
    */
   protected boolean isToHTML(MethodContext context, String sFieldName) {
      if (context == null)
         return false;
      String sFieldsToHTML = context.getValue("FieldsToHTML");
      if (sFieldsToHTML == null || sFieldsToHTML.length() == 0)
         return false;
      // Wrapping both sides in commas and upper-casing them gives an exact, case-insensitive match
      // on a whole item: with Title,Body, the name body matches ,TITLE,BODY, but bod does not.
      return ("," + sFieldsToHTML + ",").toUpperCase().indexOf(
            "," + sFieldName.toUpperCase() + ",") < 0 ? false : true;
   }

   /**
    * 将数据库对象转换为XML元素对象。
    * 特殊字段的转换由子类在registerHostSpecialProperties中注册并在getSpecialProperty中实现。
    *
    * @param context MethodContext
    * @param elName String
    * @param baseobj BaseObj
    * @param bLoadText boolean 是否读取全部属性
    * @param saSelectedFields String[] 要输出的字段
    * @return Element
    */
   protected Element makeElementFromBaseObj(MethodContext context, String elName,
         BaseObj baseobj, boolean bLoadText, String[] saSelectedFields)
         throws ConvertException {
      // Every hashtable from getPropertiesArray is written into the same element; the base version
      // returns one.
      Hashtable[] mas = getPropertiesArray(baseobj, bLoadText);
      Element elEntity = DocumentHelper.createElement(elName);
      // For each non-null hashtable, the subclass's element attributes are applied after all of
      // its fields are written.
      for (int m = 0; m < mas.length; m++) {
         if (mas[m] == null)
            continue;
         Object value = null;
         // Keys come from SelectFields when that switch is on and fields were given, otherwise
         // from the hashtable's own keys.
         Object[] keys = m_bToXMLDependsOnSelectFields && saSelectedFields != null
               && saSelectedFields.length > 0 ? saSelectedFields : mas[m].keySet()
               .toArray();
         String key = null;
         Element elProperty = null;
         for (int i = 0; i < keys.length; i++) {
            // Keys are upper-cased before the lookup, so property keys must be upper-case to be
            // found; a selected field with no match still gets an empty element, because the
            // element is added first.
            key = ((String) keys[i]).toUpperCase();
            elProperty = elEntity.addElement(key);
            value = mas[m].get(key);
            // A non-null ATTRIBUTE value is parsed with AttributesString and spread onto its
            // element as XML attributes, with no text.
            if (key.equals("ATTRIBUTE") && value != null) {
               AttributesString attributes = new AttributesString(value.toString());
               List lstAttributeNames = attributes.getNameList();
               int nCount = lstAttributeNames.size();
               String sAttributeName;
               for (int j = 0; j < nCount; j++) {
                  sAttributeName = (String) lstAttributeNames.get(j);
                  elProperty.addAttribute(sAttributeName, attributes
                        .getAttributeValue(sAttributeName));
               }
               continue;
            }

            String sValue = null;

            // 处理注册过的特殊字段
            int nSpecialPropertyId = lookupHostSpecialPropertyId(key);
            // Only ids above 0 are special; -1 means unregistered, and 0 belongs only to the
            // register's marker entry.
            if (nSpecialPropertyId > 0) {
               String[][] ssValues = getSpecialProperty(context, baseobj,
                     nSpecialPropertyId, value);
               // A null result from the subclass leaves the field to the normal handling below.
               if (ssValues != null) {
                  // 检查元素名有没有变化
                  String sNewElName = (String) m_hmNewTagNames.get(key);
                  if (sNewElName != null)
                     elProperty.setName(sNewElName);
                  // 如果返回的是单值
                  if (ssValues.length == 1 && ssValues[0].length == 1) {
                     // A single value replaces the raw one but still goes through the
                     // CDATA-or-text choice below, which tests the raw value's type.
                     sValue = ssValues[0][0];
                  }
                  // 如果返回的是键值对
                  else if (ssValues.length == 1 && ssValues[0].length == 2) {
                     // A single pair becomes one attribute, and since there is no continue here,
                     // the raw value is still written as the element's content below.
                     boolean bToHTML;
                     bToHTML = isToHTML(context, (sNewElName == null ? key : sNewElName)
                           + "." + ssValues[0][0]);

                     // FieldsToHTML matches the sub-attribute as TAG.NAME, for example
                     // AUTHOR.Email when the tag is AUTHOR and the pair's name is Email.
                     elProperty.addAttribute(ssValues[0][0], bToHTML ? CMyString
                           .transDisplay(ssValues[0][1], false) : ssValues[0][1]);
                  }
                  // 如果返回的是多键值对，只输出属性
                  else {
                     // Every other shape, including one row with more than two cells, is read as
                     // name/value rows written only as attributes; continue skips the raw value.
                     for (int k = 0; k < ssValues.length; k++) {
                        boolean bToHTML = isToHTML(context,
                              (sNewElName == null ? key : sNewElName) + "."
                                    + ssValues[k][0]);
                        elProperty.addAttribute(ssValues[k][0], bToHTML ? CMyString
                              .transDisplay(ssValues[k][1], false) : ssValues[k][1]);
                     }
                     continue;
                  }
               }
            }
            // 文本内容放入CDATA
            if (isCData(value)) {
               // Non-empty strings and CDBText go to CDATA; a null or NullValue becomes empty
               // text, which is not written, so the element stays empty.
               if (sValue == null)
                  sValue = value == null || value instanceof NullValue ? "" : value
                        .toString();

               if (null != sValue && sValue.length() > 0) {
                  // After the optional HTML conversion, text that already contains a CDATA opener
                  // or closer is set as escaped text instead, because a CDATA section cannot hold
                  // ]]>.
                  if (isToHTML(context, key))
                     sValue = CMyString.transDisplay(sValue, false);

                  // 已含CDATA标记的文本不能再放入CDATA
                  if (sValue.matches("(?ism).*<!\\[CDATA\\[.*|.*\\]\\]>.*"))
                     elProperty.setText(sValue);
                  else
                     elProperty.addCDATA(sValue);
               }
            }
            // 如果是普通文本，则直接作为节点文本
            else {
               // 如果有特殊转换的字符串，则为该字符串；
               // 否则时间对象按格式转换，其余转换为字符串
               if (sValue != null) {
                  // A special single value is written as plain text when the raw value is not
                  // CDATA material.
                  elProperty.setText(sValue);
               } else {
                  if (value instanceof CMyDateTime) {
                     CMyDateTime dt = (CMyDateTime) value;
                     // A null CMyDateTime leaves the element empty; any other is formatted by
                     // convertDateTimeValueToString.
                     if (!dt.isNull()) {
                        elProperty.setText(convertDateTimeValueToString(context, dt));
                     }
                  }
                  // 非CData
                  else {
                     // Other values, such as numbers, use toString, and an empty result adds no
                     // text.
                     sValue = value == null || value instanceof NullValue ? "" : value
                           .toString();
                     if (sValue != null && sValue.length() > 0) {
                        elProperty.setText(sValue);
                     }
                  }
               }
            }
         }

         // 获取特殊节点属性
         setElementAttributes(elEntity, this.getSpecialElementAttributes(context,
               baseobj));
      }
      return elEntity;
   }

   /**
    * 返回BaseObj的属性
    *
    * @param baseobj BaseObj
    * @param bLoadText boolean 是否读取全部属性
    * @return Hashtable[]
    */
   protected Hashtable[] getPropertiesArray(BaseObj baseobj, boolean bLoadText) {
      Hashtable property;
      if (bLoadText) {
         // getAllProperty is used when full text is requested and getProperties otherwise; the
         // single result is wrapped in a one-element array.
         property = baseobj.getAllProperty();
      } else {
         property = baseobj.getProperties();
      }
      return new Hashtable[] { property };
   }

   // 按用户指定的格式（DateTimeFormat）转换时间
   protected String convertDateTimeValueToString(MethodContext context, CMyDateTime dt) {
      // 默认格式
      String sDateFormat = "yyyy-MM-dd HH:mm:ss";

      // With no DateTimeFormat in the context, or no context, the format stays yyyy-MM-dd
      // HH:mm:ss.
      if (context != null) {
         // 取用户设置的格式
         sDateFormat = context.getValue("DateTimeFormat");

         // 如果用户没有设置，就仍用默认的格式
         if (sDateFormat == null)
            sDateFormat = "yyyy-MM-dd HH:mm:ss";
      }
      return dt.toString(sDateFormat);
   }

   /**
    * CDBText或非空字符串作为CDATA输出
    */
   private boolean isCData(Object value) {
      if (value instanceof CDBText) {
         return true;
      }
      if (value instanceof String) {
         if (((String) value).length() > 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * 取得不含包名的类名作为节点名
    *
    * @param type Class
    * @return String
    */
   private String makeTagName(Class type) {
      // Strips the package, so com.calbedor.cms.auth.persistent.Users becomes Users; a name with
      // no dot is returned unchanged.
      String sXMLTagName = type.getName();
      // 去掉包名
      int nStartIndex = sXMLTagName.lastIndexOf('.');
      if (nStartIndex >= 0)
         sXMLTagName = sXMLTagName.substring(nStartIndex + 1);
      return sXMLTagName;
   }

   /**
    * 注册转换过程中需要以特殊方式处理的属性，由子类通过registerHostSpecialProperty完成。
    */
   protected abstract void registerHostSpecialProperties();

   /**
    * 处理注册过的特殊属性字段。
    *
    * @param context MethodContext
    * @param baseobj BaseObj 当前正在转换的对象
    * @param nId int 相应的特殊属性Id。
    * @param objValue Object 需要做特殊处理的属性值。
    * @return String[][] 单值{{值}}，或属性{{名称, 值}, ...}；返回null时按普通字段处理。
    * @throws ConvertException
    */
   protected abstract String[][] getSpecialProperty(MethodContext context,
         BaseObj baseobj, int nId, Object objValue) throws ConvertException;

   /**
    * 注册一个特殊属性。
    *
    * @param sSortedName String 属性名。
    * @param nId int 相应的特殊属性Id
    */
   protected void registerHostSpecialProperty(String sSortedName, int nId) {
      registerHostSpecialProperty(sSortedName, nId, null);
   }

   /**
    * 注册一个特殊属性。
    *
    * @param sSortedName String 属性名。
    * @param nId int 相应的特殊属性Id
    * @param sNewElName String 输出时使用的新节点名，为null时不改名。
    */
   protected void registerHostSpecialProperty(String sSortedName, int nId,
         String sNewElName) {
      // Register keys carry this class's prefix plus the upper-cased name, as
      // lookupHostSpecialPropertyId builds them; rename entries use the upper-cased name alone.
      m_oSpecialPropertiesRegister.register(m_sPrefix + sSortedName.toUpperCase(), nId);
      if (sNewElName != null)
         m_hmNewTagNames.put(sSortedName.toUpperCase(), sNewElName);
   }

   /**
    * 根据name去寻找特殊属性的Id，首次查找时注册子类的特殊属性
    *
    * @param name String 属性名。
    * @return int 特殊属性Id，未注册时为-1
    */
   private int lookupHostSpecialPropertyId(String name) {
      // The bare prefix, registered with id 0, marks that registerHostSpecialProperties has run;
      // the check is repeated inside the lock so that concurrent first lookups register only once.
      if (!m_oSpecialPropertiesRegister.contains(m_sPrefix)) {
         synchronized (m_oSpecialPropertiesRegister) {
            if (!m_oSpecialPropertiesRegister.contains(m_sPrefix)) {
               registerHostSpecialProperties();
               m_oSpecialPropertiesRegister.register(m_sPrefix, 0);
            }
         }
      }
      // Unregistered names return -1; in UserToXML, for example, PASSWORD maps to 1.
      return m_oSpecialPropertiesRegister.lookup(m_sPrefix + name.toUpperCase(), -1);
   }
}
