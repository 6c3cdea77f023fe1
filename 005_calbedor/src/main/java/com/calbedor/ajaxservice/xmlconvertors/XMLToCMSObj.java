/*
 * Turns an XML list of OBJECT elements into CMSObj instances of the same class as the source
 * instance, ready for update. parse clears earlier results and reads the XML with external
 * entities and DTDs switched off. It then builds one object per element through toCMSObj: an
 * element with a positive ID loads that stored object and locks it for the current user, and any
 * other element gets a fresh instance. Attributes that match fields of the source's table are set
 * from their string values. Results are read through getCMSObjs and getObjectIds after parse, and
 * if any step fails, cancelUpdate runs on the objects built so far before the exception leaves.
 */
package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.database.TableInfo;

import java.io.StringReader;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XMLToCMSObj {
	private static Logger logger = Logger.getLogger(XMLToCMSObj.class);

	private User m_oCurrUser = null;

	/**
	 * Comma list of the IDs of loaded objects, always starting with "0" so it is never empty; for
	 * elements with IDs 12 and 7 and one without an ID, it reads "0,12,7".
	 */
	private StringBuffer m_sbObjectIds = new StringBuffer("0");

	private CMSObj[] m_pCMSObjs = null;

	private CMSObj m_oSrcInstance = null;

	public XMLToCMSObj(User currUser, CMSObj oInstance) {
		m_oCurrUser = currUser;
		m_oSrcInstance = oInstance;
	}

	/**
	 * @param sXML 
	 * <ROOT Text="">
	 * 	  <OBJECT ...> </OBJECT>
	 * </ROOT>
	 */
	public void parse(String sXML) throws WCMException {
		clear();
		// Null or blank input returns right after clear, leaving no objects and an ID list of "0".
		if (sXML == null || (sXML = sXML.trim()).length() == 0) {
			return;
		}

		// when parsing succ, don't destroy it!
		boolean isException = true;
		// The table info is fetched once and used to check every attribute name against the
		// table's fields.
		TableInfo table = DBManager.getDBManager().getTableInfo(
				m_oSrcInstance.getDbTableName());
		CMSObj oCMSObj = null;
		try {
			// start parse!
			Document document = null;
			try {
				// external entities and DTDs are not loaded
				SAXReader reader = new SAXReader();
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				document = reader.read(new StringReader(sXML));
			} catch (Exception e) {
				logger.error(I18NMessage.get(XMLToCMSObj.class,
						"XMLToCMSObj.label1","提交的转换成对象的XML格式有误！\n======== XML BEGIN =======")
						+ sXML
						+ "\n======== XML END =======", e);
				throw new WCMException(I18NMessage.get(XMLToCMSObj.class,
						"XMLToCMSObj.label2","提交的转换成对象的XML格式有误！"), e);
			}

			// Only direct children named OBJECT are read; attributes of the root are not used.
			List elements = document.getRootElement().elements("OBJECT");
			// 分配空间
			m_pCMSObjs = new CMSObj[elements.size()];
			m_sbObjectIds = new StringBuffer(5 * (elements.size() + 1));
			m_sbObjectIds.append("0");

			int iSize = elements.size();
			for (int i = 0; i < iSize; i++) {
				Element element = (Element) elements.get(i);
				if (element != null) {
					try {
						// parse the element
						oCMSObj = toCMSObj(element, table);
						if (oCMSObj != null) {
							// The array index matches the element's position, so a slot stays null
							// when no object was built for it.
							m_pCMSObjs[i] = oCMSObj;
							oCMSObj = null;
						}
					} catch (WCMException e) {
						// The reported position is one-based, so a failure on the first element
						// reports 1.
						throw new WCMException(I18NMessage.get(
								XMLToCMSObj.class, "XMLToCMSObj.label3","处理第[")
								+ (1 + i) + I18NMessage.get(XMLToCMSObj.class,
										"XMLToCMSObj.label4","]个节点发生异常！"), e);
					}
				}
			}

			// parsing succ.
			isException = false;
		} finally {
			// parsing fail, destroy it!
			if (isException)
				cancelUpdate();
		}
	}

	/**
	 * The check ignores case, so "id" and "Id" are skipped too, because toCMSObj has already
	 * handled the ID.
	 */
	private boolean isIgnoreProperty(String name) {
		if (name.toUpperCase().equals("ID"))
			return true;
		return false;
	}

	private void clear() {
		m_sbObjectIds = new StringBuffer("0");
		m_pCMSObjs = null;
	}

	/**
	 * Calls cancelUpdate with the current user on each built object; it does nothing before a
	 * parse or after a blank one.
	 */
	public void cancelUpdate() {
		if (m_pCMSObjs == null)
			return;
		for (int i = 0; i < m_pCMSObjs.length; i++) {
			if (m_pCMSObjs[i] != null) {
				m_pCMSObjs[i].cancelUpdate(m_oCurrUser);
			}
		}
	}

	/**
	 * convert element 2 real object!
	 */
	private CMSObj toCMSObj(Element element, TableInfo tableInfo)
			throws WCMException {
		String sValue = element.attributeValue("ID");
		int iObjId = 0;
		// A blank, zero or negative ID yields a new object, while a non-numeric ID such as "abc"
		// throws.
		if (sValue != null && (sValue = sValue.trim()).length() > 0) {
			try {
				iObjId = Integer.parseInt(sValue);
			} catch (NumberFormatException e) {
				throw new WCMException("ID[" + sValue
						+ I18NMessage.get(XMLToCMSObj.class,
								"XMLToCMSObj.label5","]不是整型数！"), e);
			}
		}

		CMSObj oCMSObj = null;
		// 初始化对象
		try {
			// Needs a no-argument constructor on the source instance's class that reflection can
			// reach; any reflection failure becomes a WCMException.
			oCMSObj = (CMSObj) m_oSrcInstance.getClass().newInstance();
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(XMLToCMSObj.class,
					"XMLToCMSObj.label6","对象初始化失败！"), e);
		}

		// 创建并锁定对象, 确定对象可编辑 ~~#id 附加到对象id中
		if (iObjId > 0) {
			// 从数据库中查找对象，并将该对象锁定.
			oCMSObj = (CMSObj) BaseObj.findById(m_oSrcInstance.getClass(),
					iObjId);
			{
				// Locking happens before any attribute is applied, so the lock is already held
				// when properties change.
				oCMSObj.validCanEditAndLock(m_oCurrUser);
			}

			m_sbObjectIds.append(",");
			m_sbObjectIds.append(iObjId);
		}

		List attributes = element.attributes();

		int iSize = attributes.size();
		for (int i = 0; i < iSize; i++) {
			Attribute attribute = (Attribute) attributes.get(i);
			if (attribute != null) {
				String sName = attribute.getName();
				if (isIgnoreProperty(sName))
					continue;

				// name must effective!
				if (tableInfo.getFieldInfo(sName) == null) {
					logger.warn(I18NMessage.get(XMLToCMSObj.class,
							"XMLToCMSObj.label7","更新对象[")
							+ m_oSrcInstance
							+ I18NMessage.get(XMLToCMSObj.class,
									"XMLToCMSObj.label8","]时候，由于字段[")
							+ sName
							+ I18NMessage.get(XMLToCMSObj.class,
									"XMLToCMSObj.label9","]在表[")
							+ m_oSrcInstance.getDbTableName()
							+ I18NMessage.get(XMLToCMSObj.class,
									"XMLToCMSObj.label10","]中不存在，忽略数据！"));
					continue;
				}
				try {
					oCMSObj.setPropertyWithString(sName, attribute
							.getValue());
				} catch (Exception e) {
					// The object is not yet stored, so its lock is released here.
					if (iObjId > 0)
						oCMSObj.cancelUpdate(m_oCurrUser);
					throw new WCMException(I18NMessage.get(
							XMLToCMSObj.class, "XMLToCMSObj.label11","处理属性[Name=")
							+ sName
							+ I18NMessage.get(XMLToCMSObj.class,
									"XMLToCMSObj.label12","]发生异常！[Value=")
							+ attribute.getValue() + "]", e);
				}
			}
		}

		return oCMSObj;
	}

	/**
	 * @return the m_pCMSObjs
	 */
	public CMSObj[] getCMSObjs() {
		return m_pCMSObjs;
	}

	public String getObjectIds() {
		return m_sbObjectIds.toString();
	}

}
