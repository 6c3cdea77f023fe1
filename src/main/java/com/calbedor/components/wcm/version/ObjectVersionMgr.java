/*
 * Manages stored versions of CMS objects. buildVersion turns an object and its related objects
 * into XML through the converter, lets a per-class special handler process extra fields, inserts
 * an ObjectVersion row with the next version number, then prunes the oldest versions beyond the
 * configured maximum. recover parses that XML back, overwrites the live main object's properties,
 * inserts or updates each related object, runs the handlers, and saves the main object last.
 * delete runs the handlers' delete hooks for the main and related objects before removing the
 * version row. Listing and building need an ObjectVersionConfig whose class name matches the
 * object and whose build switch is on; a matching but invalid config raises an error.
 */
package com.calbedor.components.wcm.version;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.version.config.ObjectVersionConfig;
import com.calbedor.components.wcm.version.parser.ObjectForElementConverter;
import com.calbedor.components.wcm.version.parser.ObjectForXmlCompleteConverter;
import com.calbedor.gov.editorcenter.tempCore.ObjectVersion;
import com.calbedor.gov.editorcenter.tempCore.ObjectVersions;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.XMLConfigServer;
import com.calbedor.infra.persistent.NullValue;
import com.calbedor.infra.persistent.ObjectTypesFinder;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.DataType;
import com.calbedor.infra.util.database.TableInfo;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ObjectVersionMgr implements IObjectVersionMgr
{
	@Override
	public void delete(ObjectVersion _oVersion) throws WCMException
	{
		if (_oVersion == null)
		{
			throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,
					"ObjectVersionMgr.label1", "对象版本数据为空，无法删除！"));
		}
		String sXml = _oVersion.getVersionContent();
		try
		{
			// The parsed map is keyed by the main object with its related objects as the value;
			// only the first key is used, and an empty map raises the same parse error as
			// malformed XML.
			Map<CMSObj, List<CMSObj>> hMap = ObjectForXmlCompleteConverter
					.parseXmlData(sXml);
			Iterator<CMSObj> iterator = hMap.keySet().iterator();
			CMSObj cMainCMSObj = null;
			if (iterator.hasNext())
			{
				cMainCMSObj = iterator.next();
			}
			if (cMainCMSObj == null)
			{
				throw new WCMException(
						150,
						I18NMessage.get(ObjectVersionMgr.class,
								"ObjectVersionMgr.label7", "对象版本xml数据解析异常"));

			}
			// The loop below calls size() on this list, so the map value for the main key must not
			// be null.
			List<CMSObj> relationCMSObjs = (List) hMap.get(cMainCMSObj);
			// 对象主类中的特殊字段处理
			ObjSpecialHandlerFactory factory = ObjSpecialHandlerFactory
					.getNewInstance();
			IObjSpecialHandler specialHandler = factory
					.getSpecialHandler(cMainCMSObj.getClass());
			// The main object is passed both as the object to process and as the owning main
			// object, together with this version's number.
			specialHandler.deleteSpecialField(cMainCMSObj, cMainCMSObj,
					_oVersion.getVersionNum());
			// 关联对象处理
			for (int i = 0; i < relationCMSObjs.size(); i++)
			{
				CMSObj cRelationObj = relationCMSObjs.get(i);
				specialHandler = factory.getSpecialHandler(cRelationObj
						.getClass());
				specialHandler.deleteSpecialField(cRelationObj, cMainCMSObj,
						_oVersion.getVersionNum());
			}
		} catch (DocumentException e)
		{
			throw new WCMException(
					150,
					I18NMessage.get(ObjectVersionMgr.class,
							"ObjectVersionMgr.label7", "对象版本xml数据解析异常"));
		}
		// The version row is removed only after every handler call above returns; any exception
		// leaves the row in place.
		_oVersion.delete(getLoginUser());
	}

	@Override
	public ObjectVersions findObjectVersions(CMSObj _CMSObj,WCMFilter _extraFilter) throws WCMException
	{
		if (_CMSObj == null)
		{
			throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,
					"ObjectVersionMgr.label2", "对象为空，无法查找对象版本列表"));

		}
		if (!isAbleToBuildVersion(_CMSObj))
		{
			throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,
					"ObjectVersionMgr.label6", "该对象没有开启版本管理功能"));
		}
		int wcmType = _CMSObj.getWCMType();
		int objId = _CMSObj.getId();
		// Both values are ints from the object. Callers such as getNewVersionNum and
		// deleteMaximumVersion pass their ordering and row limits through the extra filter merged
		// here.
		String sWhere = "ObjectType=" + wcmType + " and ObjectId=" + objId;
		WCMFilter filter = new WCMFilter("" , sWhere , "VersionNum,VersionDesc");
		filter.mergeWith(_extraFilter);
		return ObjectVersions.openWCMObjs(getLoginUser(), filter);
	}

	@Override
	public ObjectVersions findObjectVersions(CMSObj _CMSObj)
			throws WCMException
	{
		// A null extra filter keeps only the type and id condition.
		return findObjectVersions(_CMSObj,null);
	}

	@Override
	public void recover(ObjectVersion _oVersion) throws WCMException
	{
		if (_oVersion == null)
		{
			throw new WCMException(
					10,
					I18NMessage.get(ObjectVersionMgr.class,
							"ObjectVersionMgr.label4", "对象版本为空，无法进行对象版本恢复"));
		}
		String sXml = _oVersion.getVersionContent();
		try
		{
			Map<CMSObj, List<CMSObj>> hMap = ObjectForXmlCompleteConverter
					.parseXmlData(sXml);
			Iterator<CMSObj> iterator = hMap.keySet().iterator();
			CMSObj cMainCMSObj = null;
			if (iterator.hasNext())
			{
				cMainCMSObj = iterator.next();
			}
			if (cMainCMSObj == null)
			{
				throw new WCMException(
						150,
						I18NMessage.get(ObjectVersionMgr.class,
								"ObjectVersionMgr.label7", "对象版本xml数据解析异常"));

			}
			List<CMSObj> relationCMSObjs = (List) hMap.get(cMainCMSObj);
			int mainObjId = cMainCMSObj.getPropertyAsInt(
					cMainCMSObj.getIdFieldName(), 0);
			// The live object is reloaded by the id stored in the snapshot; if it no longer
			// exists, recovery stops with code 150.
			CMSObj mainCMSObj = getCMSObjById(cMainCMSObj.getWCMType(),
					mainObjId);
			if (mainCMSObj == null)
			{
				throw new WCMException(
						150,
						I18NMessage.get(ObjectVersionMgr.class,
								"ObjectVersionMgr.label8",
								"对象版本数据异常，对应的对象已不存在"));
			}
			// The live object takes the snapshot values before the handlers run, so the handlers
			// see the restored state.
			setNewProperties(mainCMSObj, cMainCMSObj);
			// 对象主类中的特殊字段处理
			ObjSpecialHandlerFactory factory = ObjSpecialHandlerFactory
					.getNewInstance();
			IObjSpecialHandler specialHandler = factory
					.getSpecialHandler(mainCMSObj.getClass());
			specialHandler.recoverSpecialField(mainCMSObj, mainCMSObj,
					_oVersion.getVersionNum());
			// 关联对象处理
			for (int i = 0; i < relationCMSObjs.size(); i++)
			{
				CMSObj cRelationObj = relationCMSObjs.get(i);
				int relationObjId = cRelationObj.getPropertyAsInt(
						cRelationObj.getIdFieldName(), 0);
				specialHandler = factory.getSpecialHandler(cRelationObj
						.getClass());
				// A related snapshot with no id is not inserted or updated here; only the handler
				// receives the parsed copy.
				if (relationObjId == 0)
				{

					specialHandler.recoverSpecialField(cRelationObj,
							mainCMSObj, _oVersion.getVersionNum());
				} else
				{
					CMSObj relationObj = getCMSObjById(cRelationObj.getWCMType(),
							relationObjId);
					// A related object that no longer exists is recreated from the snapshot copy;
					// an existing one is overwritten with the snapshot values and updated.
					if (relationObj == null)
					{
						relationObj = cRelationObj;
						relationObj.insert(getLoginUser());
					} else
					{
						setNewProperties(relationObj, cRelationObj);
						relationObj.update(ContextHelper.getLoginUser());
					}
					specialHandler.recoverSpecialField(relationObj, mainCMSObj,
							_oVersion.getVersionNum());
					
				}

			}

			// The main object is saved only after all related objects and handlers have been
			// processed.
			mainCMSObj.update(ContextHelper.getLoginUser());
		} catch (DocumentException e)
		{
			throw new WCMException(
					150,
					I18NMessage.get(ObjectVersionMgr.class,
							"ObjectVersionMgr.label7", "对象版本xml数据解析异常"));
		}

	}

	@Override
	public ObjectVersion buildVersion(CMSObj _CMSObj, String _sVersionDesc)
			throws WCMException
	{
		if (_CMSObj == null)
		{
			throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,
					"ObjectVersionMgr.label5", "对象为空，无法查找对象版本列表"));
		}
		ObjectVersionConfig oConfig = getObjectVersionConfig(_CMSObj);
		// 判断版本开关是否打开
		if (oConfig == null || !oConfig.isBuild())
		{
			throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,
					"ObjectVersionMgr.label6", "该对象没有开启版本管理功能"));
		}
		// 获取新的版本号
		int newVersionNum = getNewVersionNum(_CMSObj);
		ObjAndConfigHandler handler = ObjectForXmlCompleteConverter
				.parseObjData(_CMSObj, oConfig);
		String sXMLData = handler.getXmlData();
		// 对象主类中的特殊字段处理
		IObjSpecialHandler specialHandler = ObjSpecialHandlerFactory
				.getNewInstance().getSpecialHandler(_CMSObj.getClass());
		// The handlers run before the version row is inserted, so a handler exception leaves no
		// new row.
		specialHandler.parseSpecialField(_CMSObj, _CMSObj, newVersionNum);

		// 关联对象处理
		List<CMSObj> relationObjs = handler.getRelationObjs();
		for (int i = 0; i < relationObjs.size(); i++)
		{
			CMSObj relationObj = relationObjs.get(i);
			specialHandler = ObjSpecialHandlerFactory.getNewInstance()
					.getSpecialHandler((relationObjs.get(i)).getClass());
			specialHandler.parseSpecialField(relationObj, _CMSObj,
					newVersionNum);
		}

		ObjectVersion version = new ObjectVersion();
		version.setVersionNum(newVersionNum);
		version.setVersionContent(sXMLData);
		version.setObjectType(_CMSObj.getWCMType());
		version.setObjectId(_CMSObj.getId());
		// An empty description defaults to the user name plus "保存版本v" and the number, e.g. user
		// admin with number 8 gives "admin保存版本v8".
		if (CMyString.isEmpty(_sVersionDesc))
		{
			_sVersionDesc = (getLoginUser().getName() + "保存版本v" + newVersionNum);
		}
		version.setVersionDesc(_sVersionDesc);
		version.insert(getLoginUser());
		// Pruning runs after the insert, so the new version counts toward the maximum.
		this.deleteMaximumVersion(_CMSObj);
		return version;
	}

	/***
	 * 取一个对象版本，然后解析该对象版本的内容（即xml数据），最终得到一个封装好的对象
	 */
	@Override
	public CMSObj getCMSObjFromVersion(ObjectVersion _version)
			throws WCMException
	{
		if (_version == null)
		{
			throw new WCMException(
					10,
					I18NMessage.get(ObjectVersionMgr.class,
							"ObjectVersionMgr.label16", "对象版本信息为空"));
		}

		// 获取对象的类类型
		int nWCMType = _version.getObjectType();
		// The class comes from the stored object type, and the id comes from the version row
		// rather than the XML.
		Class classWCMObj = ObjectTypesFinder.findObjectClassByType(nWCMType);
		// 创建新的对象
		CMSObj cmsObj = (CMSObj) CMSObj.createNewInstance(classWCMObj);
		cmsObj.setId(_version.getObjectId());

		try
		{
			Document document = DocumentHelper.parseText(_version
					.getVersionContent());
			Element root = document.getRootElement();
			// 判断该xml数据是否对应请求解析对象的数据
			if (!root.attributeValue("TYPE").equals(cmsObj.getClass().getName()))
			{
				throw new WCMException(
						2,
						I18NMessage.get(ObjectVersionMgr.class,
								"ObjectVersionMgr.label10", "xml数据与要转换的对象不符"));
			}
			ObjectForElementConverter.parseElementToCMSObj(root, cmsObj);
			return cmsObj;
		} catch (Exception e)
		{
			throw new WCMException("xml解析异常", e);
		}
	}

	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

	private int getNewVersionNum(CMSObj _CMSObj) throws WCMException
	{
		int newVersionNum = 1;
		// The filter orders by VERSIONNUM descending, selects only that column, and limits the
		// result to one row, so the single result is the highest number. With no versions yet, the
		// method returns 1.
		WCMFilter extraFilter  = new WCMFilter("" , "" , "VERSIONNUM desc" , "VERSIONNUM" , 1);
		// This goes through findObjectVersions, so the config check applies here too.
		ObjectVersions objectVersions = findObjectVersions(_CMSObj , extraFilter);
		if (!objectVersions.isEmpty())
		{
			ObjectVersion objectVersion = (ObjectVersion) objectVersions.getAt(0);
			if (objectVersion != null)
			{
				newVersionNum = objectVersion.getVersionNum() + 1;
			}
		}
		return newVersionNum;
	}

	private boolean isAbleToBuildVersion(CMSObj _CMSObj) throws WCMException
	{
		ObjectVersionConfig config = getObjectVersionConfig(_CMSObj);
		if (config != null && config.isBuild())
		{
			return true;
		}
		return false;
	}

	private ObjectVersionConfig getObjectVersionConfig(CMSObj _CMSObj)
			throws WCMException
	{
		List list = XMLConfigServer.getInstance().getConfigObjects(
				ObjectVersionConfig.class);
		ObjectVersionConfig config = null;
		// The first config whose class name equals the object's class name decides the result: it
		// is returned if valid, and an exception is thrown otherwise. Later entries are not
		// examined.
		for (Iterator it = list.iterator(); it.hasNext();)
		{
			config = (ObjectVersionConfig) it.next();
			if (config != null
					&& _CMSObj.getClassName(true).equals(config.getClassname()))
			{
				if (config.isValid())
				{
					return config;
				} else
				{
					throw new WCMException(
							I18NMessage
									.get(ObjectVersionMgr.class,
											"ObjectVersionMgr.label8",
											"该对象版本管理功能配置错误"));
				}
			}
		}
		return null;
	}

	private CMSObj getCMSObjById(int _nObjType, int _nObjId)
			throws WCMException
	{
		Class currClass = ObjectTypesFinder.findObjectClassByType(_nObjType);
		Method mFindById = null;
		try
		{
			// Looks up a public static findById(int) on the resolved class by reflection; any
			// failure, including a missing method or an error inside findById, yields null, which
			// callers treat as "object does not exist".
			mFindById = currClass.getMethod("findById",
					new Class[]
					{ Integer.TYPE });
			return (CMSObj) mFindById.invoke(null,
					new Object[]
					{ Integer.valueOf(_nObjId) });
		} catch (Exception e)
		{
			// 查找失败时视为对象不存在
		}
		return null;
	}

	private void setNewProperties(CMSObj _cmsObj, CMSObj _parseObj)
			throws WCMException
	{
		if (_cmsObj == null)
		{
			return;
		}
		// Table metadata supplies each column's SQL type so that cleared fields get a typed null.
		TableInfo tableInfo = DBManager.getDBManager().getTableInfo(
				_cmsObj.getDbTableName());
		Hashtable m_hProperties = _cmsObj.getAllProperty();
		Hashtable m_hTempProperties = new Hashtable();
		// A copy is enumerated and modified, so the object's own table is not changed until
		// setNewProperties.
		m_hTempProperties.putAll(m_hProperties);
		Enumeration enKeys = m_hTempProperties.keys();
		String sKey = null;
		Object objValue = null;
		while (enKeys.hasMoreElements())
		{
			sKey = (String) enKeys.nextElement();
			// Every column except the id is cleared first; then the snapshot keys overwrite it. A
			// column absent from the snapshot therefore ends up null (or "" for CLOB), while the
			// id keeps its live value unless the snapshot also carries it.
			if (!sKey.equalsIgnoreCase(_cmsObj.getIdFieldName()))
			{
				// Every property key must exist as a column in the table info; the result of
				// getFieldInfo is used without a null check.
				DataType dataType = tableInfo.getFieldInfo(sKey)
						.getDataType();
				NullValue nullValue = new NullValue(dataType.getType());
				// 2005 即 CLOB 类型，置为空字符串
				if (dataType.getType() == 2005)
				{
					m_hTempProperties.put(sKey, "");
				}
				else
				{
					m_hTempProperties.put(sKey, nullValue);
				}
			}
		}
		Hashtable m_hNewProperties = _parseObj.getAllProperty();
		Enumeration enNewKeys = m_hNewProperties.keys();
		String sNewKey = null;
		while (enNewKeys.hasMoreElements())
		{
			sNewKey = (String) enNewKeys.nextElement();
			m_hTempProperties.put(sNewKey, m_hNewProperties.get(sNewKey));
		}
		// The fully merged table replaces the object's pending properties in one call; persisting
		// is left to the caller's update.
		_cmsObj.setNewProperties(m_hTempProperties);
	}

	private void deleteMaximumVersion(CMSObj _CMSObj) throws WCMException
	{
		if (_CMSObj == null)
		{
			throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,
					"ObjectVersionMgr.label17", "对象为空，无法查找对象版本列表"));
		}
		ObjectVersionConfig oConfig = getObjectVersionConfig(_CMSObj);
		if (oConfig == null)
		{
			throw new WCMException(
					11,
					I18NMessage.get(ObjectVersionMgr.class,
							"ObjectVersionMgr.label18", "无法获取到当前对象配置版本管理信息"));
		}
		int iMaximumVersion = oConfig.getMaximumVersion();
		// A maximum of zero or less falls back to 100.
		if (iMaximumVersion <= 0)
		{
			iMaximumVersion = 100;
		}
		// Sorting by version number descending puts the oldest versions at the highest indexes.
		ObjectVersions objectVersions = findObjectVersions(_CMSObj,new WCMFilter("" , "" , "versionnum desc" , ""));
		if ( objectVersions != null )
		{
			// Walks from the end toward the limit, e.g. a maximum of 100 with 103 versions deletes
			// indexes 102, 101 and 100, which are the three oldest.
			for (int i = objectVersions.size() -1 ; i >= iMaximumVersion ; i --)
			{
				ObjectVersion objectVersion = (ObjectVersion) objectVersions
						.getAt(i);
				if (objectVersion != null)
				{
					// Goes through delete so that each pruned version's special-field data is also
					// cleaned up by its handlers.
					delete(objectVersion);// 删除该版本
				}
			}
		}
	}
}
