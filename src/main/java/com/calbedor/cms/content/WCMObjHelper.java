/*
 * Turns import XML into CMSObj instances and offers small helpers around them. The single-object
 * toWCMObj methods parse with WCMHandler into one object. That object is first created from a
 * class and, for a positive ID, replaced with the stored object after findAndLockWCMObj has
 * checked edit rights. toWCMObjList parses with WCMObjsHandler into clones and swaps each entry
 * carrying a positive ID for its stored object, calling cancelUpdate for the user on what was
 * loaded if a later step fails. The other methods join IDs or property values into delimited
 * strings and release a lock held by a user.
 */
package com.calbedor.cms.content;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyJAXPXMLParser;
import com.calbedor.infra.util.CMyString;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Description: 建立在WCM基础之上的帮助性的方法.
 * 
 */
public class WCMObjHelper {
	private static Logger logger = Logger.getLogger(WCMObjHelper.class);

	/**
	 * 使用指定WCMOBJ XML内容填充现有的一个对象
	 * 
	 * @param _sWCMObjXMLContent
	 *            指定的WCMObj XML内容
	 * @param _oWCMObj
	 *            指定待填充的对象 (此对象之前必需实例化) setProperty是由其调用
	 * @return 填充好的对象
	 */
	public static CMSObj toWCMObj(String _sWCMObjXMLContent, CMSObj _oWCMObj) throws WCMException {
		// Null or empty XML yields null rather than an object.
		if ((null == _sWCMObjXMLContent) || (_sWCMObjXMLContent.length() <= 0))
			return null;

		Reader reader = null;
		try {
			WCMHandler wcmHandler = new WCMHandler(_oWCMObj);
			// The XML passes through CMyString.filterForJDOM before parsing, which the list method
			// does not do.
			reader = getReader(CMyString.filterForJDOM(_sWCMObjXMLContent));
			parseXMLFile(new InputSource(reader), wcmHandler, false);

			CMSObj updateObj = wcmHandler.getWCMObj();
			// The id field, CRUSER and CRTIME are removed after parsing, so values for them in the
			// XML are not kept on the returned object.
			updateObj.removeProperty(updateObj.getIdFieldName());

			updateObj.removeProperty("CRUSER");
			updateObj.removeProperty("CRTIME");

			return updateObj;
		} catch (Exception ex) {
			// Every exception, including the code 150 WCMException from parseXMLFile, is rewrapped
			// as code 1104 naming the object's class and ID.
			throw new WCMException(1104, I18NMessage.get(WCMObjHelper.class,"WCMObjHelper.label1","设置对象[")
					+ _oWCMObj.getClassName(false) + I18NMessage.get(WCMObjHelper.class,"WCMObjHelper.label2","]对象ID[") + _oWCMObj.getId()
					+ I18NMessage.get(WCMObjHelper.class,"WCMObjHelper.label3","]属性时发生异常！"), ex);
		} finally {
			if (reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 使用指定WCMOBJ XML内容填充一个类型为_oWCMObjClass类的对象
	 * 
	 * @param _sWCMObjXMLContent
	 *            指定的WCMObj XML内容
	 * @param _loginUser
	 *            当前登录用户
	 * @param _nObjId -
	 *            后台ID， 如果大于0则按此id查找并修改已有对象， 否则表示为增加方式
	 * @param _oWCMObjClass
	 *            指定对象类型 注意， 此对象一定要是CMSObj的子类
	 * @return 返回 _oWCMObjClass类型的对象
	 */
	public static CMSObj toWCMObj(String _sWCMObjXMLContent, User _loginUser, int _nObjId,
			Class _oWCMObjClass) throws WCMException {
		if ((null == _sWCMObjXMLContent) || (_sWCMObjXMLContent.length() <= 0))
			return null;

		CMSObj currObj = null;
		try {
			// Failure to instantiate the class is reported as code 2. The instance is either the
			// object to fill or, for a positive ID, only supplies the class for the lookup.
			currObj = (CMSObj) BaseObj.createNewInstance(_oWCMObjClass);
		} catch (Exception ex) {
			throw new WCMException(2,
					I18NMessage.get(WCMObjHelper.class,"WCMObjHelper.label4","产生指定对象[") + _oWCMObjClass.getName()
							+ I18NMessage.get(WCMObjHelper.class,"WCMObjHelper.label5","]的实例失败！"), ex);
		}

		// For example, _nObjId 12 replaces the new instance with stored object 12, which must
		// exist and be editable by the user, otherwise findAndLockWCMObj throws.
		if (_nObjId > 0) {
			currObj = findAndLockWCMObj(_loginUser, currObj, _nObjId);
		}
	
		try {
			return WCMObjHelper.toWCMObj(_sWCMObjXMLContent, currObj);
		} catch (WCMException ex) {
			// Only an object not in add mode gets cancelUpdate for the user before the exception
			// is rethrown.
			if (!currObj.isAddMode())
				currObj.cancelUpdate(_loginUser);
			throw ex;
		}	
	}

	/**
	 * 解析指定的XML并转化为指定类型的WCMObj对象列表
	 * 
	 * @param _sWCMObjsXMLContent -
	 *            指定的WCMObjs XML内容
	 * @param _obj -
	 *            指定WCMObjs到时要转化为的对象类型
	 * @param _loginUser
	 *            当前登录用户
	 * @return List转化指定对象的列表 或为null
	 * @exception Exception
	 *                抛出所有异常
	 */
	public static List toWCMObjList(String _sWCMObjsXMLContent, CMSObj _obj, User _loginUser)
			throws Exception {
		if ((null == _sWCMObjsXMLContent) || (_sWCMObjsXMLContent.length() <= 0))
			return null;

		WCMObjsHandler oWCMObjsHandler = new WCMObjsHandler(_obj); // 解析这个XML得到临时对象数组
		parseXMLFile(new InputSource(getReader(_sWCMObjsXMLContent)), oWCMObjsHandler, false);

		List arWCMObjList = oWCMObjsHandler.getWCMObjList();
		BaseObj currObj = null;
		List arLockedObjs = new ArrayList();
		// Walking from the last entry, an object with no id property is left as parsed, a positive
		// id brings in the stored object, and every other entry only loses its id property.
		for (int i = arWCMObjList.size() - 1; i >= 0; i--) {
			currObj = (BaseObj) arWCMObjList.get(i);
			if (currObj.getProperty(currObj.getIdFieldName()) == null)
				continue;

			// For example, ids 5 and 0 give the stored object 5 carrying the parsed properties via
			// setNewProperties, while the entry with 0 stays a parsed clone; both lose the id
			// property. An id that does not read as an int counts as 0.
			int nId = currObj.getPropertyAsInt(currObj.getIdFieldName(), 0);
			if (nId > 0 ) {
				CMSObj newObj = null;
				try {
					newObj = findAndLockWCMObj(_loginUser, currObj, nId);
				} catch (WCMException ex) {
					// If any lookup fails, cancelUpdate is called for every stored object already
					// collected before the exception is rethrown.
					for (int j = 0; j < arLockedObjs.size(); j++)
						((CMSObj) arLockedObjs.get(j)).cancelUpdate(_loginUser);
					throw ex;
				}
				arLockedObjs.add(newObj);
				newObj.setNewProperties(currObj.getProperties());
				arWCMObjList.remove(i);
				arWCMObjList.add(i, newObj);
				
				currObj = newObj;
			}
			currObj.removeProperty(currObj.getIdFieldName());
		}

		return arWCMObjList;
	}

	/**
	 * Description:开始解析XML
	 * 
	 * @param is
	 *            输入源
	 * @param handler
	 *            WCMObj或WCMObjs SAX分析器实现对象
	 * @param validating
	 *            是否校验
	 * @exception WCMException
	 *                解析数据出错时抛出
	 */
	private static void parseXMLFile(InputSource is, DefaultHandler handler, boolean validating)
			throws WCMException {
		try {
			CMyJAXPXMLParser.parseXMLFile(is, handler, validating);
		} catch (SAXException e) {
			// Only SAX errors reach the caller, as code 150. Configuration and I/O errors are
			// logged at debug level, and the method returns normally with whatever the handler has
			// collected.
			throw new WCMException(150,
					I18NMessage.get(WCMObjHelper.class,"WCMObjHelper.label6","解析数据时发生异常！") + e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			logger.debug("ParserConfigurationException:" + e.getMessage());
		} catch (IOException e) {
			logger.debug("IOException:" + e.getMessage());
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * 解析arWCMObj返回逗号分隔的ID字符串
	 * 
	 * @param _arWCMObj
	 *            ID列表
	 * @return ID1,ID2,...,IDn
	 */
	public static String toIdsString(List _arWCMObj) {
		return toIdsString(_arWCMObj, ",");
	}

	/**
	 * 解析arWCMObj返回用_sDelim分隔的ID字符串
	 * 
	 * @param _arWCMObj
	 *            ID列表
	 * @param _sDelim
	 *            返回字符串分隔符
	 * @return ID1_sDelimID2_sDelim..._sDelimIDn
	 */
	public static String toIdsString(List _arWCMObj, String _sDelim) {
		if ((_arWCMObj == null) || (_arWCMObj.isEmpty()))
			return "";

		// The capacity is only an estimate of twenty characters per ID plus the delimiter.
		StringBuffer sbResult = new StringBuffer(_arWCMObj.size() * (20 + _sDelim.length()));
		int nSize = _arWCMObj.size();
		for (int i = 0; i < nSize; i++) {
			BaseObj baseObj = (BaseObj) _arWCMObj.get(i);
			if (baseObj != null) {
				sbResult.append(baseObj.getId());
				sbResult.append(_sDelim);
			}
		}
		// Every appended ID is followed by the delimiter, so the last one is cut off: IDs 3 and 7
		// with "," build "3,7," and return "3,7". If nothing was appended, the result is empty.
		if (sbResult.length() > 0)
			sbResult.setLength(sbResult.length() - _sDelim.length());

		return sbResult.toString();
	}

	/**
	 * 集合对象arWCMObj返回逗号分隔的指定属性(_sPropertyName)字符串
	 * 
	 * @param _oCurrBaseObjs
	 *            集合对象列表
	 * @param _sPropertyName
	 *            指定属性
	 * @return IDV1,IDV2,...,IDVn
	 */
	public static String concatProperties(BaseObjs _oCurrBaseObjs, String _sPropertyName) {
		return concatProperties(_oCurrBaseObjs, _sPropertyName, ",");
	}

	/**
	 * 集合对象arWCMObj返回用_sDelim分隔的指定属性(_sPropertyName)字符串，空值跳过
	 * 
	 * @param _oCurrBaseObjs
	 *            集合对象列表
	 * @param _sPropertyName
	 *            指定属性
	 * @param _sDelim
	 *            返回字符串分隔符
	 * @return IDV1_sDelimIDV2_sDelim..._sDelimIDVn
	 */
	public static String concatProperties(BaseObjs _oCurrBaseObjs, String _sPropertyName,
			String _sDelim) {
		if ((_oCurrBaseObjs == null) || (_oCurrBaseObjs.isEmpty()))
			return "";

		StringBuffer sbResult = new StringBuffer(_oCurrBaseObjs.size() * (20 + _sDelim.length()));
		int nSize = _oCurrBaseObjs.size();
		for (int i = 0; i < nSize; i++) {
			BaseObj baseObj = _oCurrBaseObjs.getAt(i);
			if (baseObj != null) {
				String sValue = baseObj.getPropertyAsString(_sPropertyName);
				// Empty property values are skipped as well, so values a, empty and b give "a,b".
				if (!CMyString.isEmpty(sValue)) {
					sbResult.append(sValue);
					sbResult.append(_sDelim);
				}
			}
		}
		if (sbResult.length() > 0)
			sbResult.setLength(sbResult.length() - _sDelim.length());

		return sbResult.toString();
	}

	/**
	 * Description: 解开指定类型，ID的对象
	 * 
	 * @param _nObjType
	 *            类型
	 * @param _nObjId
	 *            ID
	 * @param _unlockerUser
	 *            当前谋求解锁的用户
	 * @exception WCMException
	 *                解锁用户不是锁定者时抛出
	 */
	public static void unlock(int _nObjType, int _nObjId, User _unlockerUser) throws WCMException, CMyException {
		LockerMgr lockerMgr = (LockerMgr) DreamFactory.createObjectById("LockerMgr");
		Locker locker = lockerMgr.getLocker(_nObjType, _nObjId, false);
		//没有锁定者就无需解锁
		if( locker == null ) return;
		// Only the user holding the lock may remove it. Anyone else gets a WCMException naming
		// both users, the type and the ID.
		if (locker.lockUserIs(_unlockerUser))
			lockerMgr.removeLocker(_nObjType, _nObjId);
		else
			throw new WCMException("["+_unlockerUser+I18NMessage.get(WCMObjHelper.class,"WCMObjHelper.label7","]不能解锁[")+locker.getLockUser()+I18NMessage.get(WCMObjHelper.class,"WCMObjHelper.label8","]锁定的对象[Type=")+_nObjType+
					",Id="+_nObjId+"]");
	}

	// ///////////////////////////////////////////////////////////////////////	
	// 根据id查找后台对象，并检查当前用户是否可以修改，可能引发异常
	private static CMSObj findAndLockWCMObj(User _loginUser, BaseObj _currObj, int _nObjId)
			throws WCMException {
		// The lookup uses the class of the given object, so a template of the right subclass finds
		// rows of that type. A missing row raises 200006, and an object the user cannot edit
		// raises 1013 with the locker's name.
		CMSObj currObj = (CMSObj) BaseObj.findById(_currObj.getClass(), _nObjId);
		if (null == currObj) {
			throw new WCMException(200006,
					I18NMessage.get(WCMObjHelper.class,"WCMObjHelper.label9","类型为[") + _currObj.getClassName(false)
							+ I18NMessage.get(WCMObjHelper.class,"WCMObjHelper.label10","],ID为[") + _nObjId + I18NMessage.get(WCMObjHelper.class,"WCMObjHelper.label11","]的对象没有找到!"));
		} else if (!currObj.canEdit(_loginUser)) {
			throw new WCMException(1013,
					I18NMessage.get(WCMObjHelper.class,"WCMObjHelper.label12","对象已经被用户[") + currObj.getLockerUserName() + I18NMessage.get(WCMObjHelper.class,"WCMObjHelper.label13","]锁定！不能被修改"));
		}
			
		return currObj;
	}

	/**
	 * 根据输入的字符串获得Reader
	 */
	private static Reader getReader(String _sValue) {
		return new StringReader(_sValue);
	}
}
