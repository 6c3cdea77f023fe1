/*
 * Persistent key/value record in XWCMINDIVIDUATION holding one user's customization. PARAMNAME is
 * the key and PARAMVALUE the value, with OBJECTIDSVALUE holding a comma-separated id list, and
 * flags for checked and shared state. USERID holds the owner, and the value -1 marks system-wide
 * entries. Writes go through guarded hooks: isValid accepts only new or modified objects, and
 * insert writes only when both hold. Static finders wrap the generic BaseObj lookups.
 */
package com.calbedor.components.wcm.individuation;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

/**
 * <p>Title: Individuation</p>
 * <p>Description: 个性应用的中间表对象，以KEYVALUE的形式存储用户定制的信息</p>
 */
public class Individuation extends CMSObj 
{
    /**
     * Type code returned by getWCMType.
     */
    public static final int OBJ_TYPE = 1576803201;
    
    /**
     * 线上数据表名
     */
    public final static String DB_TABLE_NAME = "XWCMINDIVIDUATION";
    
    /**
     * 主键
     */
    public static final String DB_ID_NAME = "INDIVIDUATIONID";
    
    /**
     * 用户id为-1表征系统用户
     */
    public static final int USERID_FOR_SYSTEM = -1;
    
    /**
     * 返回数据表名
     * 
     * @return
     */
    @Override
    public String getDbTableName() {
        return DB_TABLE_NAME ;
    }

    /**
     * 返回主键字段的字段名称
     * 
     * @return
     */
    @Override
    public String getIdFieldName() {
        return DB_ID_NAME ;
    }

    /**
     * 返回对象类型
     * 
     * @return
     */
    @Override
    public int getWCMType() {
        return OBJ_TYPE;
    }
    
    /**
     * 获取应用发起的用户ID
     * 
     * @return
     */
    public int getUserId()
    {
        // Returns 0 when USERID is unset; -1 marks a system entry, as read by
        // IndividuationMgr.getIndividuations4System.
        return getPropertyAsInt("USERID", 0);
    }
    
    /**
     * 设置应用发起的用户ID
     * 
     * @return
     */
    public boolean setUserId(int _iUserId) throws WCMException
    {    
        return setProperty("USERID", _iUserId);
    }
    
    /**
     * 获取个性化对象所属的分类。如某种类型的筛选器
     */
    @Override
    public String getAttribute()
    {
        return getPropertyAsString("ATTRIBUTE");
    }
    
    /**
     * 设置个性化对象所属的分类。如某种类型的筛选器
     */
    @Override
    public boolean setAttribute(String _sAttribute) throws WCMException
    {
        return setProperty("ATTRIBUTE", _sAttribute);
    }

    /**
     * 获取定制表达式名称（如筛选器名称形式，经排序归类后的不同类别的筛选器如信息来源）
     */
    public String getParamName()
    {
        return getPropertyAsString("PARAMNAME");
    }
    
    /**
     * 设置定制表达式名称（如筛选器名称形式，经排序归类后的不同类别的筛选器如信息来源）
     */
    public boolean setParamName(String _sName) throws WCMException
    {
        return setProperty("PARAMNAME", _sName);
    }
    
    /**
     * 获取定制表达式内容名称（如某个同为信息来源筛选器的具体值如人民日报）
     */
    public String getParamValue()
    {
        return getPropertyAsString("PARAMVALUE");
    }
    
    /**
     * 设置定制表达式内容名称（如某个同为信息来源筛选器的具体值如人民日报）
     */
    public boolean setParamValue(String _sValue) throws WCMException
    {
        return setProperty("PARAMVALUE", _sValue);
    }
    
    /**
     * 获取定制对象Id集合组成的字符串
     */
    public String getObjectIdsValue()
    {
        //增加为空判断字样以避免界面中显示出现null字样
        return CMyString.showNull(getPropertyAsString("OBJECTIDSVALUE"),"");
    }
    
    /**
     * 设置定制对象Id集合组成的字符串
     */
    public boolean setObjectIdsValue(String _sValue) throws WCMException
    {
        return setProperty("OBJECTIDSVALUE", _sValue);
    }
    
    /**
     * 获取是否为对象是否被选中状态
     */
    public boolean isIsChecked()
    {
        // Defaults to false when ISCHECKED is unset.
        return getPropertyAsBoolean("ISCHECKED", false);
    }
  
    /**
     * 设置是否为共享个性化对象
     */
    public boolean setIsShared(boolean bShared) throws WCMException
    {
        // Marks the entry as shared; isIsShared reads it back and defaults to false.
        return setProperty("ISSHARED", bShared);
    }
    
    /**
     * 获取是否为共享个性化对象
     */
    public boolean isIsShared()
    {
        return getPropertyAsBoolean("ISSHARED", false);
    }
    
    /**
     * 设置对象是否被选中
     */
    public boolean setIsChecked(boolean bChecked) throws WCMException
    {
        return setProperty("ISCHECKED", bChecked);
    }
    
    /**
     * 属性合法性检查：只有新增或属性有修改时才视为合法
     * @see com.calbedor.infra.persistent.BaseObj#isValid()
     */
	@Override
	public boolean isValid() throws WCMException {
		// A saved object with no changed properties fails validation instead of returning false.
		if(isAddMode() || isModified())
		{
			return true;
		}
        else
        {
            // Error code 1107 with a localized message, falling back to the given default text.
            throw new WCMException(1107, I18NMessage.get(
                    Individuation.class, "Individuation.label1","对象属性没有更改(Individuation.isValid)"));
        }
	}
    
    /*
     * 只有在添加模式下且属性有变动，才执行数据库写操作
     * 
     * @see com.calbedor.infra.persistent.BaseObj#insert()
     */
    @Override
    public void insert(User user) throws WCMException {
        // Stricter than isValid: this needs add mode and changes together, so an unchanged new
        // object is silently not inserted.
        if (isAddMode() && isModified())
            super.insert(user);
    }
    
    /**
     * 根据ID 返回定制信息
     * 
     * @param objId
     * @return Individuation
     * @throws WCMException
     */
    public static final Individuation findById(int objId) throws WCMException 
    {
        // Ids of zero or below give null without a query.
        if (objId <= 0)
            return null;
        return (Individuation) BaseObj.findById(Individuation.class, objId);
    }
    
    /**
     * 创建一个新的实例
     */
    public static final Individuation createNewInstance() throws WCMException {
        // Builds an unsaved instance through BaseObj, so it starts in add mode and will be written
        // by insert once a property is set.
        return (Individuation) BaseObj.createNewInstance(Individuation.class);
    }
    
    /**
     * 根据KEYVALUE取得 Individuation
     * 
     * @param pValue
     *            ：KEYVALUE
     * @return Individuation
     * @throws WCMException
     */
    public static final Individuation findByKey(Object pValue)
            throws WCMException 
    {
        // Delegates to BaseObj.findByKey with the given key value.
        return (Individuation) BaseObj.findByKey(Individuation.class, pValue);
    }
}
