/*
 * Keeps saved versions of CMS objects and restores or removes them. buildVersion turns an object
 * and its related objects into XML with ObjectForXmlCompleteConverter, runs each object's special
 * handler, and stores the XML under the next version number for that object's type and id. It then
 * deletes the oldest versions beyond the configured maximum. recover parses stored XML back into a
 * main object and its related objects, copies those values onto the live database rows and updates
 * them, and delete runs the delete handlers before removing the record. Whether a class is
 * versioned is decided by an ObjectVersionConfig entry matched on the class name.
 */
package com.calbedor.gov.editorcenter.tempCore;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.version.IObjSpecialHandler;
import com.calbedor.components.wcm.version.ObjAndConfigHandler;
import com.calbedor.components.wcm.version.ObjSpecialHandlerFactory;
import com.calbedor.components.wcm.version.config.ObjectVersionConfig;
import com.calbedor.components.wcm.version.parser.ObjectForElementConverter;
import com.calbedor.components.wcm.version.parser.ObjectForXmlCompleteConverter;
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
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 对象版本控制Mgr
 */
public class ObjectVersionMgr implements IObjectVersionMgr
{
    /**
     * 删除对象版本记录。
     * @param _oVersion 对象版本对象
     * @throws WCMException 业务异常
     */
    @Override
    @SuppressWarnings("unchecked")
	public void delete(ObjectVersion _oVersion) throws WCMException{
        // A null version is rejected before any XML is parsed or any handler runs.
        if(_oVersion==null){
            throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label1","对象版本数据为空，无法删除！"));
        }
       
        // The stored XML is parsed so that each object it holds can have its special fields
        // removed before the record itself is deleted.
        String sXml=_oVersion.getVersionContent();
        try {
            // 解析版本xml数据
            Map<CMSObj, List<CMSObj>> hMap = ObjectForXmlCompleteConverter.parseXmlData(sXml);
            // 获取主对象
            Iterator<CMSObj> iterator=hMap.keySet().iterator();
            CMSObj cMainCMSObj=null;
            if(iterator.hasNext()){
                cMainCMSObj=iterator.next();
            }
            // An empty map means the XML held no object, and this is reported with the same code
            // 150 as a parse failure.
            if(cMainCMSObj==null){
                throw new WCMException(150, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label7","对象版本xml数据解析异常"));
            }
            // 取出关联对象
            List relationCMSObjs=hMap.get(cMainCMSObj);
            // 执行对象处理操作
            ObjSpecialHandlerFactory factory=ObjSpecialHandlerFactory.getNewInstance();
            IObjSpecialHandler specialHandler=factory.getSpecialHandler(cMainCMSObj.getClass());
            // The main object is passed both as the object to clean up and as its own owner;
            // related objects below get the main object as owner.
            specialHandler.deleteSpecialField(cMainCMSObj, cMainCMSObj, _oVersion.getVersionNum());
            for(int i=0;i<relationCMSObjs.size();i++){
                CMSObj cRelationObj=(CMSObj)relationCMSObjs.get(i);
                // Related objects whose id field is 0 are skipped here, while recover still passes
                // such objects to its handler.
                if(cRelationObj.getPropertyAsInt(cRelationObj.getIdFieldName(), 0)==0){
                    continue;
                }
                specialHandler=factory.getSpecialHandler(cRelationObj.getClass());
                specialHandler.deleteSpecialField(cRelationObj,cMainCMSObj, _oVersion.getVersionNum());
            }
        }catch (DocumentException e) {
            // Only DocumentException is turned into code 150; a WCMException thrown by a handler
            // passes through unchanged, and in both cases the record is not deleted.
            throw new WCMException(150, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label7","对象版本xml数据解析异常"));
        }
        // The record is removed only after every handler call above has returned, and it runs as
        // the current login user.
        _oVersion.delete(getLoginUser());
    }


    /**
     * 根据对象获取其版本列表
     * @param _CMSObj 对象
     * @param _extraFilter 附加过滤条件
     * @return ObjectVersions 对象版本列表
     * @throws WCMException 解析异常
     */
    @Override
    public ObjectVersions findObjectVersions(CMSObj _CMSObj,WCMFilter _extraFilter) throws WCMException{
        if(_CMSObj==null){
            throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label2","对象为空，无法查找对象版本列表"));
        }
    
        // A class whose versioning is turned off is refused here even if version rows for the
        // object already exist.
        if (!isAbleToBuildVersion(_CMSObj)) {
            throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label6","该对象没有开启版本管理功能"));
        }
        int wcmType=_CMSObj.getWCMType();
        int objId=_CMSObj.getId();
        // The condition is built from the two ints, so type 5 and id 42 give "ObjectType=5 and
        // ObjectId=42".
        String sWhere="ObjectType="+wcmType+" and ObjectId="+objId;
        // By default rows are ordered by VersionNum and then VersionDesc; the caller's extra
        // filter is merged in, which is how getNewVersionNum and deleteMaximumVersion get
        // newest-first ordering.
        WCMFilter filter =new WCMFilter("",sWhere,"VersionNum,VersionDesc");
        filter.mergeWith(_extraFilter);
        return ObjectVersions.openWCMObjs(getLoginUser(), filter);
    }


    /**
     * 根据对象获取其版本列表
     * @param _CMSObj 对象
     * @return ObjectVersions 对象版本列表
     * @throws WCMException 解析异常
     */
    @Override
    public ObjectVersions findObjectVersions(CMSObj _CMSObj) throws WCMException
    {
        // Same lookup with a null extra filter, so the default ordering is used.
        return findObjectVersions(_CMSObj,null);
    }



    /**
     * 通过对象版本数据恢复对象信息
     * @param _oVersion 对象版本对象
     * @throws WCMException 解析异常
     */
    @Override
    @SuppressWarnings("unchecked")
	public void recover(ObjectVersion _oVersion) throws WCMException{
        if(_oVersion==null){
            throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label4","对象版本为空，无法进行对象版本恢复"));
        }
        
        // The version XML is parsed the same way as in delete: the first key of the map is the
        // main object and its value is the list of related objects.
        String sXml=_oVersion.getVersionContent();
        try {
            // 解析版本xml数据
            Map<CMSObj, List<CMSObj>> hMap = ObjectForXmlCompleteConverter.parseXmlData(sXml);
            // 获取主对象
            Iterator<CMSObj> iterator=hMap.keySet().iterator();
            CMSObj cMainCMSObj=null;
            if(iterator.hasNext()){
                cMainCMSObj=iterator.next();
            }
            if(cMainCMSObj==null){
                throw new WCMException(150, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label7","对象版本xml数据解析异常"));
            }
            // 取出关联对象
            List relationCMSObjs=hMap.get(cMainCMSObj);
            // 获取原主对象
            int mainObjId=cMainCMSObj.getPropertyAsInt(cMainCMSObj.getIdFieldName(), 0);
            CMSObj mainCMSObj=getCMSObjById(cMainCMSObj.getWCMType(), mainObjId);
            // getCMSObjById also returns null when the reflective lookup itself fails, so both a
            // deleted object and a failed lookup end here with code 150.
            if(mainCMSObj==null){
                throw new WCMException(150, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label8","对象版本数据异常，对应的对象已不存在"));
            }
            // 设置新数据信息
            setNewProperties(mainCMSObj, cMainCMSObj);
            // 执行对象恢复操作
            ObjSpecialHandlerFactory factory=ObjSpecialHandlerFactory.getNewInstance();
            IObjSpecialHandler specialHandler=factory.getSpecialHandler(mainCMSObj.getClass());
            // The main object's handler runs on the live object with the copied values, not on the
            // parsed copy.
            specialHandler.recoverSpecialField(mainCMSObj,mainCMSObj, _oVersion.getVersionNum());

            for(int i=0;i<relationCMSObjs.size();i++){
                CMSObj cRelationObj=(CMSObj)relationCMSObjs.get(i);
                int relationObjId=cRelationObj.getPropertyAsInt(cRelationObj.getIdFieldName(), 0);
                specialHandler=factory.getSpecialHandler(cRelationObj.getClass());
                // A related object with id 0 has no row to load, so the handler alone gets the
                // parsed object and no insert or update is done here.
                if(relationObjId==0){
                    // 新增关联
                    specialHandler.recoverSpecialField(cRelationObj,mainCMSObj, _oVersion.getVersionNum());
                }else{
                    // 修改关联
                    CMSObj relationObj=getCMSObjById(cRelationObj.getWCMType(), relationObjId);

                    // If the related row has been deleted since the version was saved, the parsed
                    // copy is inserted as a new row; otherwise its values are copied onto the live
                    // row and updated.
                    if(relationObj==null){
                        relationObj=cRelationObj;
                        relationObj.insert(getLoginUser());
                    }else{
                        setNewProperties(relationObj,cRelationObj);
                        relationObj.update(ContextHelper.getLoginUser());
                    }
                    specialHandler.recoverSpecialField(relationObj,mainCMSObj, _oVersion.getVersionNum());
                }
            }
            // The main object's copied values are written only after every related object has been
            // handled, and they run as the login user.
            mainCMSObj.update(ContextHelper.getLoginUser());
        }catch (DocumentException e) {
            // Only XML parse errors are rewrapped with code 150; handler and persistence errors
            // pass through.
            throw new WCMException(150, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label7","对象版本xml数据解析异常"));
        }
    }

    /**
     * 保存一条对象版本记录
     * @param _CMSObj 对象
     * @param _sVersionDesc 版本描述
     * @return ObjectVersion 插入的对象版本
     * @throws WCMException 解析异常
     */
    @Override
    @SuppressWarnings("unchecked")
	public ObjectVersion buildVersion(CMSObj _CMSObj,String _sVersionDesc) throws WCMException {
        if(_CMSObj==null){
            throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label5","对象为空，无法查找对象版本列表"));
        }
        // 获取对象版本配置信息
        ObjectVersionConfig oConfig=getObjectVersionConfig(_CMSObj);
        if(oConfig==null || !oConfig.isBuild()){
            throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label6","该对象没有开启版本管理功能"));
        }
        // 得到分配版本号
        int newVersionNum = getNewVersionNum(_CMSObj);
        // 生成对象版本数据
        ObjAndConfigHandler handler = ObjectForXmlCompleteConverter.parseObjData(_CMSObj,oConfig);
        String sXMLData = handler.getXmlData();
        // 执行对象处理操作
        IObjSpecialHandler specialHandler=ObjSpecialHandlerFactory.getNewInstance().getSpecialHandler( _CMSObj.getClass());
        // Special handlers get the new version number before the record is inserted, the main
        // object first and then each related object in list order.
        specialHandler.parseSpecialField(_CMSObj, _CMSObj, newVersionNum);
        List<CMSObj> relationObjs=handler.getRelationObjs();
        for(int i=0;i<relationObjs.size();i++){
            CMSObj relationObj=relationObjs.get(i);
            specialHandler=ObjSpecialHandlerFactory.getNewInstance().getSpecialHandler( relationObjs.get(i).getClass());
            specialHandler.parseSpecialField(relationObj,_CMSObj, newVersionNum);
        }
        // 保存记录
        ObjectVersion version = new ObjectVersion();
        version.setVersionNum(newVersionNum);
        version.setVersionContent(sXMLData);
        version.setObjectType(_CMSObj.getWCMType());
        version.setObjectId(_CMSObj.getId());
        // With an empty description, a login user named "editor" saving version 3 gets
        // "editor保存版本v3".
        if (CMyString.isEmpty(_sVersionDesc)) {  // 默认版本描述：xx保存版本vxx
            _sVersionDesc = getLoginUser().getName() + "保存版本v" + newVersionNum;
        }
        version.setVersionDesc(_sVersionDesc);
        version.insert(getLoginUser());
        // 删除超出数量的版本
        deleteMaximumVersion(_CMSObj);
        return version;
    }

    /**
     * 构建对象版本
     * @param _CMSObj 对象
     * @param _sVersionDesc 版本描述
     * @param _ctrime 构建时间
     * @param _ctruser 构建用户
     * @return
     * @throws WCMException
     */
    @Override
    @SuppressWarnings("unchecked")
	public ObjectVersion buildVersion(CMSObj _CMSObj,String _sVersionDesc,long _ctrime,String _ctruser) throws WCMException {
        // Both the creating user and the version's timestamp come from the caller. If no user is
        // found under that name, the method stops before any version data is built.
        User _cuser=User.findByName(_ctruser);
        if(_cuser==null){
            throw new WCMException("构建用户不存在：" + _ctruser);
        }
        if(_CMSObj==null){
            throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label5","对象为空，无法查找对象版本列表"));
        }
        // 获取对象版本配置信息
        ObjectVersionConfig oConfig=getObjectVersionConfig(_CMSObj);
        if(oConfig==null || !oConfig.isBuild()){
            throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label6","该对象没有开启版本管理功能"));
        }
        // 得到分配版本号
        int newVersionNum = getNewVersionNum(_CMSObj);
        // 生成对象版本数据
        ObjAndConfigHandler handler = ObjectForXmlCompleteConverter.parseObjData(_CMSObj,oConfig);
        // From here the steps are the same as the other buildVersion, except for which user and
        // creation time are used.
        String sXMLData = handler.getXmlData();
        // 执行对象处理操作
        IObjSpecialHandler specialHandler=ObjSpecialHandlerFactory.getNewInstance().getSpecialHandler( _CMSObj.getClass());
        specialHandler.parseSpecialField(_CMSObj, _CMSObj, newVersionNum);
        List<CMSObj> relationObjs=handler.getRelationObjs();
        for(int i=0;i<relationObjs.size();i++){
            CMSObj relationObj=relationObjs.get(i);
            specialHandler=ObjSpecialHandlerFactory.getNewInstance().getSpecialHandler( relationObjs.get(i).getClass());
            specialHandler.parseSpecialField(relationObj,_CMSObj, newVersionNum);
        }
        // 保存记录
        ObjectVersion version = new ObjectVersion();
        version.setVersionNum(newVersionNum);
        version.setVersionContent(sXMLData);
        version.setObjectType(_CMSObj.getWCMType());
        version.setObjectId(_CMSObj.getId());
        if (CMyString.isEmpty(_sVersionDesc)) {  // 默认版本描述：xx保存版本vxx
            // The default description uses the named user rather than the login user.
            _sVersionDesc = _cuser.getName() + "保存版本v" + newVersionNum;
        }
        version.setVersionDesc(_sVersionDesc);
        // The creation time is set from the caller's value before the insert, and the insert runs
        // as the named user.
        version.setCrTime(_ctrime);
        version.insert(_cuser);
        // 删除超出数量的版本
        deleteMaximumVersion(_CMSObj);
        return version;
    }
    
    /**
     * 获取对象版本包含的信息对象
     * @param _version 对象版本
     * @return CMSOBJ 信息对象
     * @throws WCMException 业务异常
     */
    @Override
    public CMSObj getCMSObjFromVersion(ObjectVersion _version) throws WCMException{
        if (_version == null) {
            throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label16","对象版本信息为空"));
        }
        // 创建版本包含的Java对象
        int nWCMType = _version.getObjectType(); // 获取版本包含的对象类型
        // The Java class is found from the type stored on the record, and a new empty instance
        // gets the record's object id.
        Class classWCMObj = ObjectTypesFinder.findObjectClassByType(nWCMType); // 找到WCM对象的Java类型
        CMSObj cmsObj = (CMSObj)CMSObj.createNewInstance(classWCMObj);
        cmsObj.setId(_version.getObjectId()); // 设置ID
        try{
            // 解析XML内容，创建Java对象
            Document document = DocumentHelper.parseText(CMyString.filterForJDOM(_version.getVersionContent()));
            Element root=document.getRootElement();
            // The root TYPE attribute must equal the fully qualified class name; this mismatch
            // error is caught below and rethrown as "xml解析异常" with it as the cause.
            if (!root.attributeValue("TYPE").equals(cmsObj.getClass().getName())){
                throw new WCMException(
                        2,
                        I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label10","xml数据与要转换的对象不符"));
            }
            // Values from the XML are set on the new in-memory instance only; nothing is read from
            // or written to the database.
            ObjectForElementConverter.parseElementToCMSObj(root, cmsObj);
            return cmsObj;
        } catch(Exception e){
            throw new WCMException("xml解析异常",e);
        }

    }


    /**
     * Every database write in this class, except those in the user-supplied buildVersion, runs as
     * the user in the current context.
     */
    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }


    /**
     * 生成新的版本号
     * @param _CMSObj
     * @return
     * @throws WCMException
     */
    private int getNewVersionNum(CMSObj _CMSObj) throws WCMException {
        int newVersionNum = 1;
        // 根据版本的最大版本号得到新的版本号
        WCMFilter extraFilter=new WCMFilter("","","VERSIONNUM desc","VERSIONNUM",1);
        // Going through findObjectVersions means this throws when versioning is off for the
        // object's class.
        ObjectVersions objectVersions = findObjectVersions(_CMSObj,extraFilter);
        if(!objectVersions.isEmpty()){
            ObjectVersion objectVersion=(ObjectVersion)objectVersions.getAt(0);
            if(objectVersion!=null){
                newVersionNum=objectVersion.getVersionNum()+1;
            }
        }
        return newVersionNum;
    }

    /**
     * 是否开启对象版本管理功能
     * @param _CMSObj 对象
     * @return boolean 是否开启版本功能
     * @throws WCMException
     */
    private boolean isAbleToBuildVersion(CMSObj _CMSObj) throws WCMException {
        // An entry that matches but is invalid makes getObjectVersionConfig throw, so this method
        // does not return false in that case.
        ObjectVersionConfig config = getObjectVersionConfig(_CMSObj);
        if (config != null && config.isBuild()) {
            return true;
        }
        return false;
    }


    /**
     * 获取对象的版本设置对象
     * @param _CMSObj 对象
     * @return ObjectVersionConfig 版本设置对象
     * @throws WCMException
     */
    private ObjectVersionConfig getObjectVersionConfig(CMSObj _CMSObj) throws WCMException {
        // All version config entries are fetched and scanned in order on every call; nothing is
        // cached here.
        List list=XMLConfigServer.getInstance().getConfigObjects(ObjectVersionConfig.class);
        ObjectVersionConfig config = null;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            config = (ObjectVersionConfig) it.next();
            // The first entry whose class name equals the object's getClassName(true) wins; if
            // none matches, null is returned.
            if (config != null && _CMSObj.getClassName(true).equals(config.getClassname())) {
                if (!config.isValid()) {
                    throw new WCMException(I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label8","该对象版本管理功能配置错误"));
                }
                return config;
            }
        }
        return null;
    }

    /**
     * 根据id查找对象
     * @param _nObjType
     * @param _nObjId
     * @return
     */
    private CMSObj getCMSObjById(int _nObjType,int _nObjId) throws WCMException{
        Class currClass = ObjectTypesFinder.findObjectClassByType(_nObjType);
        Method mFindById=null;
        CMSObj cmsObj=null;
        try {
            // The class must have a public static findById(int), which is invoked with a null
            // target.
            mFindById = currClass.getMethod("findById", new Class[]{Integer.TYPE});
            cmsObj=(CMSObj) mFindById.invoke(null, new Object[]{Integer.valueOf(_nObjId)});
            
        }catch(Exception e){
            // Any failure, including a missing method or an exception thrown inside findById, is
            // turned into null, so callers see the same result as "not found".
            cmsObj=null;
        }
        return cmsObj;
    }

    /**
     * 为原始cms对象设置数据：复制_parseObj中的数据到_cmsObj中
     * @param _cmsObj：原始cms对象
     * @param _parseObj：cms对象
     * @throws WCMException
     */
    private void setNewProperties(CMSObj _cmsObj,CMSObj _parseObj) throws WCMException {
        if(_cmsObj==null){
            return;
        }
        // 获取原对象的属性set
        TableInfo tableInfo=DBManager.getDBManager().getTableInfo(_cmsObj.getDbTableName());

        // A copy of the property table is filled and then handed to setNewProperties, so the puts
        // below never touch the object's own table.
        Hashtable m_hProperties=_cmsObj.getAllProperty();
        Hashtable m_hTempProperties=new Hashtable();
        m_hTempProperties.putAll(m_hProperties);
        // 设置当前对象的所有属性值为空
        Enumeration enKeys=m_hTempProperties.keys();
        String sKey=null;
        Object objValue=null;
        while(enKeys.hasMoreElements()){
            sKey=(String)enKeys.nextElement();
            // The id field keeps its current value so the object still points to the same row.
            if(sKey.equalsIgnoreCase(_cmsObj.getIdFieldName())){
                continue;
            }
            // The column type from the table metadata decides the blank value: e.g. with TITLE,
            // BODY (CLOB) and STATUS, and a version holding only TITLE, BODY becomes "", STATUS
            // becomes a NullValue, and TITLE takes the version's value.
            DataType dataType=tableInfo.getFieldInfo(sKey).getDataType();
            NullValue nullValue=new NullValue(dataType.getType());
            if(dataType.getType()!=Types.CLOB){
            	m_hTempProperties.put(sKey, nullValue);
            } else {
            	m_hTempProperties.put(sKey, "");
            }
            
        }
        // 重新设置值
        Hashtable m_hNewProperties=_parseObj.getAllProperty();
        Enumeration enNewKeys=m_hNewProperties.keys();
        // Every property of the parsed object is copied over the blanks, including its id field if
        // it has one.
        while(enNewKeys.hasMoreElements()){
            String sNewKey=(String)enNewKeys.nextElement();
            m_hTempProperties.put(sNewKey, m_hNewProperties.get(sNewKey));
        }
        // 设置新属性到对象中
        _cmsObj.setNewProperties(m_hTempProperties);
    }
    /**
     * 删除多余的版本
     * @param _CMSObj
     * @throws WCMException
     */
    private void deleteMaximumVersion(CMSObj _CMSObj) throws WCMException{
        if(_CMSObj==null){
            throw new WCMException(10, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label17","对象为空，无法查找对象版本列表"));
        }
        ObjectVersionConfig oConfig=getObjectVersionConfig(_CMSObj);
        if(oConfig==null){
            throw new WCMException(11, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label18","无法获取到当前对象配置版本管理信息"));
        }
        int iMaximumVersion=oConfig.getMaximumVersion();
        // A maximum of zero or less is treated as 100.
        if(iMaximumVersion<=0){
            iMaximumVersion=100;
        }
        // Versions are loaded newest first, so indexes from the maximum upward are the oldest
        // ones.
        ObjectVersions objectVersions=findObjectVersions(_CMSObj,new WCMFilter("","","versionnum desc",""));
        if(objectVersions!=null){
            // With a maximum of 5 and 7 versions, indexes 6 and then 5 are deleted, leaving the 5
            // newest; each deletion also runs the special handlers.
            for(int i=objectVersions.size()-1;i>=iMaximumVersion;i--){
                ObjectVersion objectVersion=(ObjectVersion)objectVersions.getAt(i);
                if(objectVersion!=null){
                    delete(objectVersion);
                }
            }
        }
    }
}
