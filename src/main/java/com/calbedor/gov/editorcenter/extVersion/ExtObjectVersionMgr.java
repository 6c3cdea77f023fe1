/*
 * Records and lists document versions, enriching them with operation-log data through a version
 * manager obtained from the object factory. buildVersion turns a MetaDataLog into a JSON
 * description and stores the version through that manager. It then sets extension flags and marks
 * the same user's previous non-special version as ExtType 1. The find methods query versions,
 * parse each stored description into a JSON object, and add the id, number, creator, time and a
 * readable ExtType label. They also merge in versions of documents released, submitted or derived
 * from the same original. In findObjectVersions, ExtType 2 versions are listed for every creator,
 * while ExtType 1 versions are limited to the login user's and capped at five.
 */
package com.calbedor.gov.editorcenter.extVersion;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.common.log.MetaDataLog;
import com.calbedor.gov.editorcenter.constant.ExtObjectVersionConstants;
import com.calbedor.gov.editorcenter.tempCore.IObjectVersionMgr;
import com.calbedor.gov.editorcenter.tempCore.ObjectVersion;
import com.calbedor.gov.editorcenter.tempCore.ObjectVersions;
import com.calbedor.gov.editorcenter.tempCore.ServiceHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.CMyResultSet;
import com.calbedor.infra.persistent.CMyResultSets;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.util.HashSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * <p>Description:版本管理扩展类</p>
 */
public class ExtObjectVersionMgr 
{
	private static Logger logger = Logger.getLogger(ExtObjectVersionMgr.class);

	/**
	 * Created once per instance in the constructor. Every store and lookup of ObjectVersion goes
	 * through it.
	 */
	private IObjectVersionMgr m_versionMgr;
	
	public ExtObjectVersionMgr()
	{
		m_versionMgr = (IObjectVersionMgr) DreamFactory.createObjectById("ObjectVersionMgrExt");
	}
	
	/** 构建版本 */ 
	public ObjectVersion buildVersion(MetaViewData _MetaData, MetaDataLog _MetaDataLog)  
            throws WCMException  
    { 
		// Default build: no version URL, ExtType 2 and special type 0.
		return this.buildVersion(_MetaData,_MetaDataLog,"",2, 0);
    }   
	
	/** 构建版本 */ 
	public ObjectVersion buildVersion(MetaViewData _MetaData, MetaDataLog _MetaDataLog, String _sVersionUrl, int _ExtType)  
            throws WCMException  
    { 
		// Same as the five-argument form with special type 0, so a later build can demote this
		// version.
		return this.buildVersion(_MetaData, _MetaDataLog, _sVersionUrl, _ExtType, 0);
    }   
	
	/** 构建版本 */ 
	public ObjectVersion buildSpecialVersion(MetaViewData _MetaData, MetaDataLog _MetaDataLog)  
            throws WCMException  
    { 
		// Special type 1 keeps this version out of the ExtType demotion that later builds by the
		// same user perform.
		return this.buildVersion(_MetaData, _MetaDataLog, "", 2, 1);
    }   
	
	/** 构建版本 */ 
	public ObjectVersion buildVersion(MetaViewData _MetaData, MetaDataLog _MetaDataLog, String _sVersionUrl,
                                    int _ExtType, int _specialType)  
                    throws WCMException  
	    { 
			//根据操作日志信息自动构造适合存储的json格式信息
			String sVersionDesc = this.makeVersionDesc(_MetaData, _MetaDataLog);
			// The description is built before the version is stored, so it is persisted together
			// with the version. A null _MetaData yields an empty description.
			ObjectVersion objVersion = m_versionMgr.buildVersion(_MetaData,sVersionDesc);
			
			//添加版本扩展信息
			if(CMyString.isEmpty(_sVersionUrl))
				;
			else{
				// A non-empty URL is wrapped in single quotes; for example, a/b.html becomes
				// 'a/b.html'. An empty URL is passed on unchanged.
				_sVersionUrl = "'"+_sVersionUrl+"'";
			}
        
			// Flags are given as "name|value" strings. Here ExtType, SpecialType, the possibly
			// quoted URL and the log's id are written onto the new version.
			ServiceHelper.setFlagQuickly(objVersion, "ExtType|" + _ExtType, "SpecialType|" + _specialType,
                      "VersionUrl|" + _sVersionUrl,
                      "MetaDataLogId|" + _MetaDataLog.getId());
			
			
			int versionNum = objVersion.getVersionNum();
			// This demotes the creating user's previous version to ExtType 1. For example, if the
			// new version is number 7, then version 6 of the same object is updated when the login
			// user created it and it is not special. If another user created version 6, no row
			// changes.
			String sql = "update xwcmobjectversion set "+
						" ExtType=1 where objectid="+_MetaData.getMetaDataId()+" and objecttype="+1936280531+
						" and cruser=? and versionnum="+(versionNum-1)+" and specialtype<>1";
			// Only the login user's name is a bound parameter; the object id, type and version
			// number are concatenated into the SQL.
			DBManager.getDBManager().sqlExecuteUpdate(new Object[] { ContextHelper.getLoginUser().getName() }, sql);

			return objVersion;
	    } 
	
	public void updateProcess(String _oUserName, int _srcMetaDataId) throws WCMException 
	{
	}
    
	/** 从版本中得到对象 */ 
	public CMSObj getCMSObjFromVersion(ObjectVersion _version)  
            throws WCMException  
    { 
            // Rebuilding the object from a version is left entirely to the wrapped manager.
            return m_versionMgr.getCMSObjFromVersion(_version);
    }  
	
	/**
	 * 查找版本
	 * @param _oMetaViewData
	 * @param _extraFilter
	 * @return
	 * @throws WCMException
	 */
	public JSONArray findTop5ObjectVersions(MetaViewData _oMetaViewData, WCMFilter _extraFilter) throws WCMException 
	{
		WebSite _oWebsite = _oMetaViewData.getChannel().getSite();
		_oWebsite.getPropertyAsInt("mediatype", 0);
        
		// Delegates with containsAll true. The cap of five applies only to ExtType 1 entries,
		// inside findObjectVersions.
		return this.findAllObjectVersions(_oMetaViewData, _extraFilter,true);
	}
	
	
	/**  
	 * 查找版本，类型为1的版本只取当前登录人创建的
	 */ 
	public JSONArray findObjectVersions(CMSObj _CMSObj, WCMFilter _extraFilter)   
            throws WCMException  
    { 
		
		// Selects this object's versions that are ExtType 2 from any creator, or ExtType 1 created
		// by the login user, newest first. The values added below must follow the order of the ?
		// marks: id, type, 2, 1, user name.
		WCMFilter filter = new WCMFilter("", "OBJECTID=? and OBJECTTYPE=? and ( EXTTYPE=? OR (EXTTYPE=? AND CRUSER=?) )",  
                "crtime desc");
        filter.addSearchValues(_CMSObj.getId());
        filter.addSearchValues(_CMSObj.getWCMType());
        filter.addSearchValues(2);
        filter.addSearchValues(1);
        filter.addSearchValues(ContextHelper.getLoginUser().getName());
        
        // The caller's filter is merged in, so it can narrow the result further.
        ObjectVersions objs = m_versionMgr.findObjectVersions(_CMSObj, filter.mergeWith(_extraFilter));
        
        //定义json数组
        JSONArray jsonArray = new JSONArray();
        
        for(int i=0; i<objs.size();i++) 
        {
        	ObjectVersion obj = (ObjectVersion)objs.getAt(i);
        	if(obj != null)
        	{
        		//版本描述 json转化
        		String versionDesc = ExtObjectVersionConstants.transferVersionDesc(obj.getPropertyAsString("VERSIONDESC"));
        		JSONObject jsonObj = JSONObject.fromObject(versionDesc);
        
        		//基本信息
        		jsonObj.put("OBJECTVERSIONID",obj.getId());
        		jsonObj.put("OBJECTID",obj.getObjectId());
        		jsonObj.put("OBJECTTYPE",obj.getObjectType());
        		jsonObj.put("VERSIONNUM",obj.getVersionNum());
        		jsonObj.put("CRUSER",obj.getCrUser().getTrueName());
        		jsonObj.put("CRTIME",obj.getCrTime().toString());
        		// EXTTYPE is replaced by its readable label, with a missing value read as 0.
        		jsonObj.put("EXTTYPE",ExtObjectVersionConstants.getObjectVersionDesc(obj.getPropertyAsInt("EXTTYPE",0)));  
        		//类型为1的版本最多保留5个
        		if(obj.getPropertyAsInt("EXTTYPE",0) == 1)
        		{
        			// Since the list is ordered newest first, only the five newest ExtType 1
        			// versions are kept. For example, with seven of them, the two oldest are
        			// dropped. ExtType 2 versions are never capped.
        			if(getNumOfArray(jsonArray,"EXTTYPE",ExtObjectVersionConstants.getObjectVersionDesc(obj.getPropertyAsInt("EXTTYPE",0))) < 5)
        				jsonArray.add(jsonObj);
        		}
        		else
        		{
            		jsonArray.add(jsonObj);
        		}
        	}
        }

        return jsonArray;
    } 
	
	/**  
	 * 查找自定义版本，并加上同一原始文档发布或报送产生的文档的最新版本
	 */ 
	public JSONArray findMyObjectVersions(CMSObj _CMSObj, WCMFilter _extraFilter)   
            throws WCMException  
    {  
		// The original document's id comes from the MetaDataId property and defaults to 0.
		int _OriginMetaDataId = _CMSObj.getPropertyAsInt("MetaDataId", 0);
		
		JSONArray resutArray = this.findObjectVersions(_CMSObj, _extraFilter);
        
		// Ids already returned are remembered so that the extra query below cannot add them twice.
		HashSet<Integer> ObjVerIds = new HashSet<>();
		for(int i=0; i < resutArray.size(); ++i)
		{
			JSONObject result = resutArray.getJSONObject(i);
			ObjVerIds.add(result.getInt("OBJECTVERSIONID"));
		}
		
		// Gathers metadata ids from release operations (opertype 1, status 0, positive id) and
		// from submissions that share this original. For each such object it keeps only its
		// highest-id ExtType 2 version, ordered newest first.
		String sql = "select VERSIONDESC,OBJECTVERSIONID,OBJECTID,OBJECTTYPE,VERSIONNUM,CRUSER,CRTIME,EXTTYPE " +
		        "from xwcmobjectversion where objectversionid in( " +
		        	"select max(objectversionid) from xwcmobjectversion " +
		        	"where OBJECTID in(" +
		        		"select metadataid from(" +
		        			"select METADATAID from xwcmreleaseoperation " +
		        			"where ORIGINMETADATAID="+_OriginMetaDataId+" and opertype="+1+" and status=0 and METADATAID>0 " +
		        			"union all select METADATAID from xwcmmysubmit " +
		        			"where ORIGINMETADATAID="+_OriginMetaDataId+
		        	")as submitoper" +
		        ") and EXTTYPE="+2 +
		        " "+
		        " GROUP BY OBJECTID"+
		    	")"+
		        " order by crtime desc";
		
		CMyResultSets rets = new CMyResultSets();
		// No ExtType 1 rows or per-user filter apply here, unlike findObjectVersions.
		rets.open(sql, "");
		
        for(int i=0; i<rets.size(); i++) 
        {
        	CMyResultSet set = (CMyResultSet)rets.getAt(i);
        	
        	// Rows that are null or already in the list are skipped.
        	if(set != null && !ObjVerIds.contains(set.getPropertyAsInt("OBJECTVERSIONID", 0)))
        	{
        		//版本描述 json转化
        		String versionDesc = ExtObjectVersionConstants.transferVersionDesc(set.getPropertyAsString("VERSIONDESC"));
        		JSONObject jsonObj = JSONObject.fromObject(versionDesc);
        		
        		//基本信息
        		jsonObj.put("OBJECTVERSIONID",set.getPropertyAsInt("OBJECTVERSIONID", 0));
        		jsonObj.put("OBJECTID",set.getPropertyAsInt("OBJECTID", 0));
        		jsonObj.put("OBJECTTYPE",set.getPropertyAsInt("OBJECTTYPE", 0));
        		jsonObj.put("VERSIONNUM",set.getPropertyAsInt("VERSIONNUM", 0));
        		String crUserName = set.getPropertyAsString("CRUSER");
        		// The stored creator login name is swapped for the user's real name when the user
        		// exists, otherwise the login name stays.
        		User crUser = User.findByName(crUserName);
        		if(crUser != null)
        			crUserName = crUser.getTrueName();
        		jsonObj.put("CRUSER",crUserName);
        		
        		jsonObj.put("CRTIME",set.getPropertyAsDateTime("CRTIME").toString());
        		jsonObj.put("EXTTYPE",ExtObjectVersionConstants.getObjectVersionDesc(set.getPropertyAsInt("EXTTYPE", 0)));  
            	
        		// These entries are appended after the object's own versions, so the combined list
        		// is not sorted by time as a whole.
        		resutArray.add(jsonObj);
        	}
        }
        
        return resutArray;
    } 
	
	/** 
	 * 封装着要添加到versiondesc里的描述信息，以json字符串形式返回
	 */  
	private String makeVersionDesc(MetaViewData _MetaData, MetaDataLog _MetaDataLog) 
	{
		// A null _MetaData gives an empty description and the log is not read. Otherwise
		// _MetaDataLog must be non-null.
		if(_MetaData == null)
			return "";
		
		JSONObject jsonObj = new JSONObject();
		// Keys written here become the top-level fields of each listed version after parsing.
		jsonObj.put("OPERDESC",_MetaDataLog.getOperDesc()); //操作描述
		jsonObj.put("MEDIAID",_MetaDataLog.getMediaId()); //媒体ID
		jsonObj.put("MEDIATYPE",_MetaDataLog.getMediaType()); //媒体类型

		jsonObj.put("SRCMETADATAID",_MetaDataLog.getSrcMetaDataId()); //源文档ID
		jsonObj.put("TYPE",_MetaDataLog.getType()); //类型
		jsonObj.put("SRCCHNLID",_MetaDataLog.getSrcChnlId()); //源文档栏目id
		jsonObj.put("DESCHNLID",_MetaDataLog.getDesChnlId()); //目标文档栏目id
		jsonObj.put("OPERTIME",_MetaDataLog.getOperTime().toString()); //操作时间
		jsonObj.put("OPERUSER",_MetaDataLog.getOperUser()); //操作人
		jsonObj.put("OPINION",_MetaDataLog.getOpinion()); //操作意见
		jsonObj.put("TARGETNAME",_MetaDataLog.getTargetName()); //目标对象名称
		jsonObj.put("SOURCENAME",_MetaDataLog.getSourceName()); //源对象名称
		jsonObj.put("OPERKEY",_MetaDataLog.getOperKey()); //操作类型
		jsonObj.put("DESUSER",_MetaDataLog.getDesUser()); //目标用户
		
		return jsonObj.toString();
	}
	
	/** 
	 *  统计数组中指定属性为类型1版本描述的个数
	 */  
	private int getNumOfArray(JSONArray _jsonArray, String _attribute, String _value)
	{
		int nResult = 0;

		for(int i=0; i < _jsonArray.size(); ++i)
		{
			JSONObject oJson = _jsonArray.getJSONObject(i);
			// Counts entries whose attribute equals the label returned for ExtType 1. getString
			// requires the attribute to be present in every entry.
			if(oJson.getString(_attribute).equals(ExtObjectVersionConstants.getObjectVersionDesc(1)))
				++nResult;
		}
		return nResult;
	}
	
	/**
	 * 将版本的所属对象改为新的对象
	 * @param _ownerId
	 * @param _newOwnerId
	 * @throws WCMException
	 */
	public void changeVersionsOwner(int _ownerId, int _newOwnerId) throws WCMException
	{
        // Moves every version row from one object id to another, whatever its object type.
        try {
        	DBManager dbmg = DBManager.getDBManager();
            String updateVersionOwner = " update xwcmobjectversion set objectid=? where objectid=? ";
            // The bound values follow the SQL order: the new id for the SET, then the old id for
            // the WHERE.
            dbmg.sqlExecuteUpdate(new int[]{_newOwnerId, _ownerId}, updateVersionOwner);
        } catch (Exception e) {
            String logDesc = "修改版本信息异常!";

            // Any exception is logged and not rethrown, so callers get no error when the update
            // fails.
            logger.error(logDesc, e);
        }
	}
	
	/**  
	 * 查找所有版本
	 */ 
	public JSONArray findAllObjectVersions(CMSObj _CMSObj, WCMFilter _filter,boolean _bContainsAll)   
			throws WCMException  
    {
		//如果是要求只限本身版本
		if(_bContainsAll == false)
		{
			// Without containsAll, only the object's own versions are returned.
			return this.findObjectVersions(_CMSObj, _filter);
		}
		
		JSONArray allObjectVersions = new JSONArray();

		JSONArray myObjectVersion = new JSONArray();
		if(_CMSObj.getWCMType() == MetaViewData.OBJ_TYPE)
		{
			int nDataId = _CMSObj.getPropertyAsInt("MetaDataId", 0);
			MetaViewData viewData = MetaViewData.findById(nDataId);
			viewData.getChannel().getSite();
			int nOriginDocId = viewData.getPropertyAsInt("OriginMetaDataId", 0);
			if(nOriginDocId > 0)
			{
				MetaViewData metaViewData = MetaViewData.findById(nOriginDocId);
				WebSite webSite = metaViewData.getChannel().getSite();
				webSite.getPropertyAsInt("mediatype", 0);
			}
			for (int i = myObjectVersion.size() - 1; i >= 0; i--) 
			{
				JSONObject jsonObject = myObjectVersion.getJSONObject(i);
				myObjectVersion.remove(i);
			}
		}
        
		// The object's own versions are fetched with the same filter and appended after
		// myObjectVersion.
		JSONArray objectVersions = this.findObjectVersions(_CMSObj, _filter);
        
		allObjectVersions.addAll(myObjectVersion);
		allObjectVersions.addAll(objectVersions);
        
		return allObjectVersions;
	}
	
	/**  
	 * 查找所有的版本
	 */ 
	public JSONArray findAllMyObjectVersions(CMSObj _CMSObj, WCMFilter _filter,boolean _bContainsAll)   
			throws WCMException  
    {
		//如果是要求只限本身版本
		if(_bContainsAll == false)
		{
			// Without containsAll, the result is the object's own versions plus the latest
			// versions from released or submitted copies.
			return this.findMyObjectVersions(_CMSObj, _filter);
		}
		
		JSONArray allObjectArray = new JSONArray();
		JSONArray myVersions = this.findMyObjectVersions(_CMSObj, _filter);
		// The object's own versions come first. Each derived document's versions are then appended
		// after the earlier blocks.
		allObjectArray.addAll(0,myVersions);
		
		//查出以本文档为原始文档的所有文档
		MetaViewData viewData = (MetaViewData)_CMSObj;
		// Selects documents whose OriginDocId is this object's metadata id, oldest first. Their
		// versions are then appended in that creation order.
		WCMFilter filter = new WCMFilter("","OriginDocId=?","crtime asc","DocId");
		filter.addSearchValues(viewData.getMetaDataId());
        WebSite webSite = viewData.getChannel().getSite();
        
        Documents oDocuments = Documents.openWCMObjs(null , filter);
        int nSize = oDocuments.size();
        
		for(int i=0;i<nSize;++i)
		{
			Document element = (Document)oDocuments.getAt(i);
			if(element == null)continue;
			int nDocId = element.getDocId();
			//加上该文档的所有版本
			MetaViewData oViewData = MetaViewData.findById(nDocId);
			// Each derived document uses findObjectVersions, so it contributes its ExtType 2
			// versions and at most five ExtType 1 versions from the login user.
			JSONArray objectArray = this.findObjectVersions(oViewData, _filter);
			allObjectArray.addAll(objectArray);
		}
        
		return allObjectArray;
	}
}
