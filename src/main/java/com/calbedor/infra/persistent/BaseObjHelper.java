/*
 * Builds BaseObj instances from XML text through SAX handlers. The single-object form fills one
 * object via BaseObjHandler, and the list form parses a record set via BaseObjsHandler. When a
 * parsed id is positive, the stored object is loaded by id and takes the place of the fresh
 * instance. The id property is then removed, so it is not applied as a field value. toIdsString
 * joins the resulting ids, and parser errors are reported as WCMException.
 */
package com.calbedor.infra.persistent;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyJAXPXMLParser;
import com.calbedor.infra.util.CMyString;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 操作BaseObj及其子类的工具类
 * 该类的主要方法如下：
 * toWCMObj(String _sWCMObjXMLContent, BaseObj _oWCMObj) 和 
 * toWCMObj(String _sWCMObjXMLContent, int _nObjId, Class _oWCMObjClass)
 * 分别用来解析XML文件并设置已有的对象及生成相应对象的实例。
 * 
 */
public class BaseObjHelper {	
	 /**
	 * 根据传入的XML文件内容设置WCMObj属性，返回设置后的对象
	 * @param _sWCMObjXMLContent XML文件内容
	 * @param _oWCMObj 要设置的WCMObj对象
	 * @return 设置后的WCMObj对象
	 */
	public static BaseObj toWCMObj(
            String _sWCMObjXMLContent, BaseObj _oWCMObj) throws WCMException {
		BaseObj updateObj = null;
		// Null or empty content returns null and leaves _oWCMObj untouched.
		if (_sWCMObjXMLContent != null
				&& _sWCMObjXMLContent.length() > 0) {
			try {
				BaseObjHandler wcmHandler = new BaseObjHandler(_oWCMObj);
				// The filtered text, not the raw argument, is what gets parsed.
				String content = CMyString.filterForJDOM(
                        _sWCMObjXMLContent);
				parseXMLFile(new InputSource(new java.io.StringReader(
                        content)), wcmHandler, false);				
				// The handler returns the same object it was given, so updateObj is _oWCMObj with
				// the parsed values set.
				updateObj = wcmHandler.getWCMObj();
				//移除ID属性
				updateObj.removeProperty(updateObj.getIdFieldName());
			} catch (Exception ex) {
				// Every failure here, including a WCMException from parsing, is rewrapped with
				// code 1104 and the class name and id of the target object.
				throw new WCMException(
                        1104,
								I18NMessage.get(
                                        BaseObjHelper.class,"BaseObjHelper.label1","设置对象[")
										+ _oWCMObj.getClassName(
                                        false) + "]["
										+ _oWCMObj.getId() + I18NMessage.get(
                                                BaseObjHelper.class,
                                                "BaseObjHelper.label2","]属性时发生异常！"),
										ex);
			}
		} 
		return updateObj;
	}
    
    /**
     * 与上面一个相同，只是它先生成对象的实例，若ID大于0则查找已有的对象。
     * 这里的ID也就是在数据库中对应的纪录的PRIMARY KEY
     * @param _sWCMObjXMLContent XML文件内容
     * @param _nObjId 对象的ID
     * @param _oWCMObjClass WCMObj相应的类
     * @return 设置后的WCMObj对象
     */
	public static BaseObj toWCMObj(
            String _sWCMObjXMLContent, int _nObjId, Class _oWCMObjClass) throws WCMException {
		BaseObj updateObj = null;
		if (_sWCMObjXMLContent != null
				&& _sWCMObjXMLContent.length() > 0) {
			BaseObj currObj = null;
			try {
				//创建该对象
				currObj = BaseObj.createNewInstance(_oWCMObjClass);
			} catch (Exception ex) {
				// Instantiation failures become code 2 carrying the class name.
				throw new WCMException(2,
                        I18NMessage.get(BaseObjHelper.class,
                                "BaseObjHelper.label3",
										"产生指定对象[")
										+ _oWCMObjClass.getName() + I18NMessage.get(
                                                BaseObjHelper.class,"BaseObjHelper.label4","]的实例失败！"),
										ex);
			}
            // A positive id swaps the new instance for the stored one. A lookup miss throws code
            // 200006 here, not wrapped in code 2 or 1104.
            if (_nObjId > 0) {
            	currObj = findAndLockWCMObj(currObj, _nObjId);
            }
			updateObj = toWCMObj(_sWCMObjXMLContent, currObj);
		} 
		return updateObj;
	}
	
	/**
	 * 该 方法不仅设置对象的属性，同时生成相应对象的实例
	 * @param _sWCMObjsXMLContent 记录集的XML文件内容
	 * @param _obj 对象
	 * @return 设置后的对象列表
	 */
	public static List toWCMObjList(
            String _sWCMObjsXMLContent, BaseObj _obj) throws Exception {
		List arWCMObjList = null;

		// Unlike toWCMObj, the content is parsed without filterForJDOM; null or empty content
		// returns null.
		if (_sWCMObjsXMLContent != null && _sWCMObjsXMLContent.length() > 0) {
			BaseObjsHandler oWCMObjsHandler =
					new BaseObjsHandler(_obj);
			parseXMLFile(
                        new 
					InputSource(new StringReader(_sWCMObjsXMLContent)),
					oWCMObjsHandler, false);
			arWCMObjList = oWCMObjsHandler.getWCMObjList();
			BaseObj currObj = null;
			BaseObj newObj = null;
			int nId = 0;
			// Walking from the end with remove(i) followed by add(i) keeps each replacement at its
			// original position, so list order is preserved.
			for (int i = arWCMObjList.size() - 1; i >= 0; i--) {
				currObj = (BaseObj) arWCMObjList.get(i);
				// Entries without an id property stay exactly as parsed.
				if(currObj.getProperty(currObj.getIdFieldName()) != null){
					nId =
							currObj.getPropertyAsInt(currObj.getIdFieldName(), 0);
					// Example: an entry whose id property is 15 is replaced by stored object 15
					// carrying the parsed values, while an id of 0 or an unparsable one keeps the
					// parsed entry.
					if (nId > 0) {
						newObj = findAndLockWCMObj(currObj, nId);
						newObj.setNewProperties(currObj.getProperties());
						arWCMObjList.remove(i);
						arWCMObjList.add(i, newObj);
						currObj = newObj;
					} 
					// The id property is removed from whichever object now occupies the slot.
					currObj.removeProperty(currObj.getIdFieldName());
				}
				
			}
		}
		
		return arWCMObjList;
	}
	
	/**
	 * 该方法拼接对象的ID，并用逗号作为分隔符
	 * @param _arWCMObj 对象列表
	 * @return 用逗号分开的对象ID的字符串
	 */
    public static String toIdsString(List _arWCMObj){
		return toIdsString(_arWCMObj,",");	
    }	
	
    /**
     * 该方法拼接对象的ID，并用指定的分隔符
     * @param _arWCMObj 对象列表
     * @param _sDelim 分隔符
     * @return 用指定字符分开的对象ID的字符串
     */
	public static String toIdsString(List _arWCMObj, String _sDelim) {
		// A null list gives "". Ids of 0 are skipped, so objects with ids 3, 0 and 7 give "3,7"
		// with the default delimiter.
		if (_arWCMObj == null)
			return "";
		int nId = 0;
		boolean bFirst = true;
		String sIds = "";
		for (int i = 0; i < _arWCMObj.size(); i++) {
			nId = ((BaseObj) _arWCMObj.get(i)).getId();
			if (nId != 0) {
				if (bFirst) {
					sIds = String.valueOf(nId);
					bFirst = false;
				} else
					sIds += _sDelim + nId;
			}
		}
		return sIds;
	}
	
	/**
	 * 该方法根据对象ID查找对象
	 * @param _currObj 对象
	 * @param _nObjId 对象ID
	 * @return 查找到的对象
	 */
	private static BaseObj findAndLockWCMObj(
			BaseObj _currObj, int _nObjId) throws WCMException {
		// The lookup uses the runtime class of the given object.
		BaseObj currObj =
				BaseObj.findById(_currObj.getClass(), _nObjId);
		if (currObj == null)
			throw new WCMException(
                    200006,
					I18NMessage.get(
                            BaseObjHelper.class,"BaseObjHelper.label5","指定的对象或许被删除!ID为[")
							+ _nObjId
							+ "]");
		return currObj;
	}
    
	/**
	 * 解析XML文件，并将解析的结果传给指定Handler处理
	 * @param is XML文件
	 * @param handler 解析结果要传递处理的Handler
	 * @param validating 是否需要根据DTD进行有效性确认
	 * @throws WCMException
	 */
	private static void parseXMLFile(InputSource is, DefaultHandler handler, boolean validating) throws WCMException {
		try {
			CMyJAXPXMLParser.parseXMLFile(is,handler,validating);
		} catch (SAXException e) {
			throw new WCMException(
                    150,
					I18NMessage.get(
                            BaseObjHelper.class,"BaseObjHelper.label6","解析数据时发生异常！")
							+ e.getMessage(),
							e);
		} catch (ParserConfigurationException e) {
			// Configuration and I/O failures are only printed to standard output. The method then
			// returns normally, so callers go on to read whatever the handler holds.
			System.out.println("ParserConfigurationException:"
                    + e.getMessage());
		} catch (IOException e) {
			System.out.println("IOException:"
                    + e.getMessage());
		}
	}
}
