/*
 * Reads custom form field values for a Document and renders a form's content pattern as text. Form
 * data is XML held in the document content. getProperty and getFieldValue(Document, String) parse
 * it with dom4j once, cache the tree on the document under KEY_DOM4J, and then resolve the field
 * name through an XPath. buildContent walks the form's content pattern: four WCM system names are
 * read from document properties, and every other name is read from the XML. Both lookups return
 * null for documents whose channel type is not 13.
 */
package com.calbedor.components.infoview;

import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewField;
import com.calbedor.components.infoview.persistent.InfoViewFields;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public final class InfoViewDataHelper
{
	private InfoViewDataHelper()
	{

	}

	private static HashMap WCM_SYSTEM_FIELD_DESCS = null;
	/**
	 * Built on the first call and reused afterwards. Its keys are the pattern names that
	 * buildContent treats as system fields.
	 */
	private static HashMap getWcmSystemDisplays()
	{
		if(WCM_SYSTEM_FIELD_DESCS == null)
		{
			WCM_SYSTEM_FIELD_DESCS = new HashMap();
			WCM_SYSTEM_FIELD_DESCS.put("DOCTITLE",
					I18NMessage.get(InfoViewDataHelper.class, "InfoViewDataHelper.label2", "文档标题"));
			WCM_SYSTEM_FIELD_DESCS.put("CRUSER",
					I18NMessage.get(InfoViewDataHelper.class, "InfoViewDataHelper.label3", "发稿人"));
			WCM_SYSTEM_FIELD_DESCS.put("CRTIME",
					I18NMessage.get(InfoViewDataHelper.class, "InfoViewDataHelper.label4", "创建时间"));
			WCM_SYSTEM_FIELD_DESCS.put("ARCHIVESERIAL",
					I18NMessage.get(InfoViewDataHelper.class, "InfoViewDataHelper.label5", "存档编号"));
		}
		return WCM_SYSTEM_FIELD_DESCS;
	}

	private static HashMap WCM_SYSTEM_FIELDS = null;
	/**
	 * Maps each pattern name to the Document property that holds its value. ARCHIVESERIAL is read
	 * from DOCNO, and the other three keep their own names.
	 */
	private static HashMap getWcmSystemFields()
	{
		if(WCM_SYSTEM_FIELDS == null)
		{
			WCM_SYSTEM_FIELDS = new HashMap();
			WCM_SYSTEM_FIELDS.put("DOCTITLE", "DOCTITLE");
			WCM_SYSTEM_FIELDS.put("CRUSER", "CRUSER");
			WCM_SYSTEM_FIELDS.put("CRTIME", "CRTIME");
			WCM_SYSTEM_FIELDS.put("ARCHIVESERIAL", "DOCNO");
		}
		return WCM_SYSTEM_FIELDS;
	}

	/**
	 * The property key under which a document's parsed form XML is cached, so later lookups skip
	 * parsing.
	 */
	public static final String KEY_DOM4J = "KEY_DOM4JDOCUMENT"; 

	/**
	 * Each field is stored under both its XPath and its plain name, so a pattern entry can use
	 * either one. Null entries are skipped, and a later field with the same key overwrites an
	 * earlier one.
	 */
	private static HashMap getInfoViewFields( InfoView infoView ) throws WCMException
	{
		InfoViewFields allFields = infoView.allFields();
		HashMap fields = new HashMap();
		String fieldPath;
		String fieldName;
		String fieldDesc;
		for(int i = 0; i < allFields.size(); i++)
		{
			InfoViewField field = (InfoViewField) allFields.getAt(i);
			if (field == null) continue;
			fieldPath = field.getXPath();
			fieldName = field.getName();
			fieldDesc = field.getDesc();
			fields.put(fieldPath, fieldDesc);
			fields.put(fieldName, fieldDesc);
		}
		return fields;
	}

	/**
	 * Example: for the pattern "ARCHIVESERIAL,,age", DOCNO is read from the document under label5,
	 * the empty entry between the commas is skipped, and "age" is labelled from the form fields
	 * and read from localDoc4j. Each entry appends one "label=value" line.
	 */
	public static String buildContent( InfoView infoView, Document doc
			, org.dom4j.Document localDoc4j ) throws WCMException
	{
		String contentPattern = CMyString.showNull(infoView.getDocContentPattern());
		String[] fields = contentPattern.split(",");
		StringBuffer result = new StringBuffer();

		for(int i = 0; i < fields.length; i++)
		{
			String fieldName = fields[i];
			if(CMyString.isEmpty(fieldName) ) continue;

			String wcmFieldName = (String) getWcmSystemFields().get(fieldName);

			String fieldDesc = null;
			String fieldValue = null;
			if( wcmFieldName != null )
			{
				fieldDesc = (String) getWcmSystemDisplays().get(fieldName);	
				fieldValue = doc.getPropertyAsString(wcmFieldName);
			}
			else
			{
				fieldDesc = (String) getInfoViewFields(infoView).get(fieldName);
				// localDoc4j is used without a null check whenever the pattern holds a non-system
				// name.
				fieldValue = getFieldValue(fieldName, localDoc4j);
			}

			fieldValue = CMyString.showNull(fieldValue);
			result.append(CMyString.showNull(fieldDesc, fieldName)).append("=");
			result.append(fieldValue).append("\n");
		}
		return result.toString();
	}

	private static final Logger s_logger = Logger.getLogger(InfoViewDataHelper.class);
	public static final String getProperty( Document doc, String key ) throws WCMException
	{
		// 13: 自定义表单频道
		if(doc.getChannel().getType() != 13)
		{
			return null;
		}

		org.dom4j.Document dom4jDoc = null;
		// A tree cached by an earlier call is reused; the content is parsed only when no tree is
		// cached yet.
		dom4jDoc = (org.dom4j.Document) doc.getProperty(KEY_DOM4J);
		if(dom4jDoc == null)
		{
			String strContent = doc.getContent();			
			if(strContent == null)
			{
				return null;		
			}

			StringReader strReader = new StringReader(strContent);
			SAXReader saxReader = new SAXReader();
			try
			{
				// These two SAX features turn off external general and parameter entities, so the
				// content cannot pull in outside resources while it is parsed.
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dom4jDoc = saxReader.read(strReader);
			}
			catch (Exception ex)
			{
				// A parse failure is logged and swallowed; dom4jDoc stays null, so the method
				// returns null.
				s_logger.error(I18NMessage.get(InfoViewDataHelper.class, "InfoViewDataHelper.label1",
						"将自定义表单的数据格式化为DOM4J对象出错"), ex);
			}
			if ( dom4jDoc == null )
			{
				return null;
			}
			doc.setProperty(KEY_DOM4J, dom4jDoc, false);
		}
		return getFieldValue(key, dom4jDoc);
	}

	/**
	 * 取文档的表单字段值，先取文档属性，没有时再从表单数据中解析
	 */
	public static final String getFieldValue( Document doc
			, String fieldName ) throws WCMException
	{
		// 13: 自定义表单频道
		if(doc.getChannel().getType() != 13)
		{
			return null;
		}
		
		// A document property with the same name takes priority over the XML. getProperty does not
		// check properties and always reads the XML.
		Object objValue = doc.getProperty(fieldName);
		if(objValue != null) return objValue.toString();
		
		org.dom4j.Document dom4jDoc = null;
		dom4jDoc = (org.dom4j.Document) doc.getProperty(KEY_DOM4J);
		if(dom4jDoc == null)
		{
			String strContent = doc.getContent();			
			if(strContent == null)
			{
				return null;		
			}

			StringReader strReader = new StringReader(strContent);
			SAXReader saxReader = new SAXReader();
			try
			{
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dom4jDoc = saxReader.read(strReader);
			}
			catch (Exception ex)
			{
				s_logger.error(I18NMessage.get(InfoViewDataHelper.class, "InfoViewDataHelper.label1",
						"将自定义表单的数据格式化为DOM4J对象出错"), ex);
			}
			if ( dom4jDoc == null )
			{
				return null;
			}
			doc.setProperty(KEY_DOM4J, dom4jDoc, false);
		}
		return getFieldValue(fieldName, dom4jDoc);
	}

	/**
	 * Example: with key "age" and a root prefix "iv", the path becomes "iv:age" and then
	 * "//iv:age". The key "/iv:a/iv:b" already has a prefix and starts with a single slash, so it
	 * becomes "//iv:a/iv:b". The key "//x:b" is kept as it is.
	 */
	private final static String getFieldValue( String key, org.dom4j.Document dom4jDoc )
	{
		String xPath = null;
		// 未带命名空间前缀时，补上根节点的前缀
		if(key.indexOf(':') < 0)
		{
			String rootElement = dom4jDoc.getRootElement().getNamespacePrefix();			
			xPath = rootElement + ':' + key;
		}
		else
		{
			xPath = key;
		}
		if(xPath.charAt(0) != '/')
		{
			xPath = "//" + xPath;
		}
		else if(!xPath.startsWith("//"))
		{
			xPath = '/' + xPath;
		}

		Node node = dom4jDoc.selectSingleNode( xPath);
		if ( node == null ) return null;
		// selectSingleNode returns only the first match, and getStringValue concatenates the text
		// of that node and all its descendants.
		return node.getStringValue();
	}
}
