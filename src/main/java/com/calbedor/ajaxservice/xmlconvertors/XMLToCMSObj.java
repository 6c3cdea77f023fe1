/*
 * Turns an XML string of OBJECT elements into CMSObj instances of the same class as the source
 * instance given to the constructor. An element with a positive ID loads the stored object, checks
 * that the user may edit it and locks it; an element without one becomes a new object. Each other
 * attribute naming a field of the source table is then copied in. Call parse first, then read
 * getCMSObjs and getObjectIds; if parse fails, objects already built get cancelUpdate for the
 * current user.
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
	/**
     * 日志处理器
     */
	private static Logger logger = Logger.getLogger(XMLToCMSObj.class);

	/**
	 * 记录当前操作用户
	 */
	private User m_oCurrUser = null;

	/**
	 * 保存id编号的字符串
	 */
	private StringBuffer m_sbObjectIds = new StringBuffer("0");

	/**
	 * 转换的对象 数据
	 */
	private CMSObj[] m_pCMSObjs = null;
    
    private CMSObj m_oSrcInstance = null;
	public XMLToCMSObj(User _currUser,CMSObj _oSrcInstance) {
		m_oCurrUser = _currUser;
        m_oSrcInstance = _oSrcInstance;
	}

	/**
	 * 解析对象
	 */
	public void parse(String _sXMLText) throws WCMException {
		clear();

		// Blank or null input leaves the reset results: getCMSObjs returns null and getObjectIds
		// returns 0.
		if (_sXMLText == null || (_sXMLText = _sXMLText.trim()).length() == 0) { // 用户并没有选择对象
			return;
		}

		TableInfo currTableInfo = DBManager.getDBManager().getTableInfo(
				m_oSrcInstance.getDbTableName());


		boolean bException = true;
		try {
			/**
			 * 开启文档数据流、读数据、获取所有OBJECT标签（List）、对每个内容节点进行循环操作（调用parse方法解析数据）
			 */
			Document rootDocument = null;
			try {
				// 禁止DOCTYPE声明，防止外部实体注入
				SAXReader reader = new SAXReader();
				// With DOCTYPE declarations disallowed, any document containing one fails to read
				// and is reported through the same format error as malformed XML.
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				rootDocument = reader.read(new StringReader(_sXMLText)); // Step 1
			} catch (Exception e) {
				logger.error(
						I18NMessage.get(XMLToCMSObj.class,"XMLToCMSObj.label1",
						"提交的转换成对象的XML格式有误！\n======== XML BEGIN =======") + _sXMLText
								+ "\n======== XML END =======", e);
				throw new WCMException(I18NMessage.get(XMLToCMSObj.class,"XMLToCMSObj.label2",
						"提交的转换成对象的XML格式有误！"), e);
			}

			// Only direct children of the root named OBJECT are converted; each result's array
			// index matches its position in this list.
			List lObjects = rootDocument.getRootElement().elements("OBJECT"); // Step
																				// 2
			// 生成保存已对象编号的空间
			m_pCMSObjs = new CMSObj[lObjects.size()];
			m_sbObjectIds = new StringBuffer(5 * (lObjects.size() + 1));
			m_sbObjectIds.append("0");

			int nSize = lObjects.size();
			for (int i = 0; i < nSize; i++) {
				Element element = (Element) lObjects.get(i);
				if (element == null)
					continue;
				try {
					m_pCMSObjs[i] = toCMSObj(element, currTableInfo); // Step
																		// 3
				} catch (WCMException e) {
					// The message gives the 1-based position of the failing element; objects
					// converted before it are released by the finally block.
					throw new WCMException(I18NMessage.get(XMLToCMSObj.class,"XMLToCMSObj.label3",
							"处理第[")
							+ (i + 1)
							+ I18NMessage.get(XMLToCMSObj.class,"XMLToCMSObj.label4",
									"]个节点发生异常！"), e);
				}
			}

			bException = false;
		} finally { // released the locks if occur exception
			// The flag is cleared only after the loop finishes, so any exception, checked or not,
			// cancels the objects already stored.
			if (bException)
				cancelUpdate();
		}
	}

	/**
	 * Matches ID in any letter case, because toCMSObj reads the ID attribute itself and it must
	 * not be written as a property.
	 */
	private boolean isIgnoreProperty(String paramName) {
		// 忽略ID属性，ID属性是另外处理的。
		paramName = paramName.toUpperCase(); // 屏蔽大小写问题

		// Step 1: 属性名的处理

		if (paramName.equals("ID"))
			return true;

		return false;
	}

	private void clear() {
		m_sbObjectIds = new StringBuffer("0");
		m_pCMSObjs = null;
	}

	/**
	 * 放弃操作
	 */
	public void cancelUpdate() {
		if (m_pCMSObjs == null)
			return;

		for (int i = 0; i < m_pCMSObjs.length; i++) {
			if (m_pCMSObjs[i] != null)
				m_pCMSObjs[i].cancelUpdate(m_oCurrUser);
		}
	}

	/**
	 * 将XML对象转换成CMSObj对象
	 * 
	 * @throws WCMException
	 */
	private CMSObj toCMSObj(Element element, TableInfo currTableInfo)
			throws WCMException {
		// --------- 获取ID属性 ------------------------------------
		String sId = element.attributeValue("ID");
		int nId = 0;
		if (sId != null && (sId = sId.trim()).length() > 0) {
			try {
				nId = Integer.parseInt(sId);
			} catch (NumberFormatException e) {
				throw new WCMException("ID[" + sId
						+ I18NMessage.get(XMLToCMSObj.class,"XMLToCMSObj.label5","]不是整型数！"), e);
			}
		}

		// -------------- 如果ID存在，获取对象并编辑，否则创建一个新的对象 --
		CMSObj currObject = null;
		try {
			// A fresh instance of the source class serves new objects; for a positive ID it is
			// replaced below by the stored object.
			currObject = (CMSObj) m_oSrcInstance.getClass().newInstance();
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(XMLToCMSObj.class,"XMLToCMSObj.label6","对象初始化失败！"), e);
		}

		if (nId > 0) {
			currObject = (CMSObj) BaseObj.findById(m_oSrcInstance.getClass(), nId);
			// The ID is recorded only after the edit check and lock succeed, so getObjectIds lists
			// just the objects locked here.
			currObject.validCanEditAndLock(m_oCurrUser);
			m_sbObjectIds.append(",");
			m_sbObjectIds.append(nId);
		}

		// ---------------- 获取属性列表进行循环 -------------------------------
		List lPropertyNames = element.attributes();
		int nPropertySize = lPropertyNames.size();
		for (int j = 0; j < nPropertySize; j++) {
			Attribute attr = (Attribute) lPropertyNames.get(j);
			if (attr == null)
				continue;

			// 获取属性名称
			String sPropertyName = attr.getName();

			// 忽略ID属性
			if (isIgnoreProperty(sPropertyName))
				continue;
			// Attributes naming no field of the source table are logged and skipped rather than
			// failing the parse.
			if (currTableInfo.getFieldInfo(sPropertyName) == null) {
				logger.warn(I18NMessage.get(XMLToCMSObj.class,"XMLToCMSObj.label7","更新对象[")
						+ this.m_oSrcInstance + I18NMessage.get(XMLToCMSObj.class,"XMLToCMSObj.label8","]时候，由于字段[")
						+ sPropertyName + I18NMessage.get(XMLToCMSObj.class,"XMLToCMSObj.label9","]在表[")
						+ this.m_oSrcInstance.getDbTableName()
						+ I18NMessage.get(XMLToCMSObj.class,"XMLToCMSObj.label10","]中不存在，忽略数据！"));

				continue;
			}

			// 设置该属性的值到对象中
			try {
				currObject.setPropertyWithString(sPropertyName, attr.getValue());
			} catch (Exception e) {
				// Only a loaded object holds a lock; it is cancelled here because it is not yet
				// stored in m_pCMSObjs, so cancelUpdate in parse would miss it.
				if (nId > 0)
					currObject.cancelUpdate(m_oCurrUser);
				throw new WCMException(I18NMessage.get(XMLToCMSObj.class,"XMLToCMSObj.label11",
						"处理属性[Name=")
						+ sPropertyName
						+ I18NMessage.get(XMLToCMSObj.class,"XMLToCMSObj.label12","]发生异常！[Value=")
						+ attr.getValue() + "]", e);
			}
		}
		return currObject;
	}


	public CMSObj[] getCMSObjs() {
		return m_pCMSObjs;
	}

	/**
	 * 返回已处理对象的编号串
	 */
	public String getObjectIds() {
		return m_sbObjectIds.toString();
	}

}
