package com.calbedor.components.wcm.individuation;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

/**
 * 记录用户色彩个性化选项表
 * 
 * 
 */
public class Individuation extends CMSObj {

   
    /** The Constant OBJ_TYPE. */
	public static final int OBJ_TYPE = 1576803201;

    
    /** The Constant DB_TABLE_NAME. */
	public static final String DB_TABLE_NAME = "XWCMINDIVIDUATION";

    
    /** The Constant DB_ID_NAME. */
	public static final String DB_ID_NAME = "INDIVIDUATIONID";
    
	/**
	 * Rows with USERID -1 hold system defaults, read by getIndividuations4System.
	 */
	public static final int USERID_FOR_SYSTEM = -1; //系统个性化设置
    
    /* (non-Javadoc)
     * @see com.calbedor.cms.content.CMSObj#getDbTableName()
     */
    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    
    /* (non-Javadoc)
     * @see com.calbedor.cms.content.CMSObj#getIdFieldName()
     */
    public String getIdFieldName() {
        return DB_ID_NAME;
    }



    /**
     * 获取当前对象在WCM系统中的类型
     *
     * @see com.calbedor.cms.base.interfaces.IWCMType#getWCMType()
     */
    public int getWCMType(){
        return OBJ_TYPE;
    }



    /**
     * 获取当前用户id.
     *
     * @return the user id
     */
    public int getUserId(){
        return getPropertyAsInt("USERID", 0);
    }



    
	/**
	 * 设置当前用户id.
     *
     * @param _nUserId the new user id
     * @return boolean
     * @throws WCMException the WCM exception
     */
    public boolean setUserId(int _nUserId) throws WCMException{
        return setProperty("USERID", _nUserId);
    }



    
	/**
	 * 获取配置属性属于对象类型 与限制源表的type一致Channel-101
     *
     * @return the attribute
     */
    public String getAttribute(){
        return getPropertyAsString("ATTRIBUTE");
    }



    
	/**
	 * 设置配置属性属于对象类型 与限制源表的type一致Channel-101.
     *
     * @param _sAttribute the new attribute
     * @return boolean
     * @throws WCMException the WCM exception
     */
    public boolean setAttribute(String _sAttribute) throws WCMException{
        return setProperty("ATTRIBUTE", _sAttribute);
    }



    
	/**
	 * 获取参数名称 如customChannel最大数量.
     *
     * @return the param name
     */
    public String getParamName(){
        return getPropertyAsString("PARAMNAME");
    }



    
	/**
	 * 设置参数名称 如customChannel最大数量.
     *
     * @param _sParamName the new param name
     * @return boolean
     * @throws WCMException the WCM exception
     */
    public boolean setParamName(String _sParamName) throws WCMException{
        return setProperty("PARAMNAME", _sParamName);
    }



    
	/**
	 * 获取参数值 如10 表示用户最多定义10个个性化栏目.
     *
     * @return the param value
     */
    public String getParamValue(){
        return getPropertyAsString("PARAMVALUE");
    }



    
	/**
	 * 设置参数值 如10 表示用户最多定义10个个性化栏目.
     *
     * @param _sParamValue the new param value
     * @return boolean
     * @throws WCMException the WCM exception
     */
    public boolean setParamValue(String _sParamValue) throws WCMException{
        return setProperty("PARAMVALUE", _sParamValue);
    }

    
    
	/**
	 * 记录Object ID 如Channel columnID用“，”分隔;暂时只有client端使用.
     *
     * @return the object ids value
     */
    public String getObjectIdsValue(){
        // Never returns null; an absent value becomes an empty string, so split in clearRepeat is
        // safe.
        return CMyString.showNull(getPropertyAsString("OBJECTIDSVALUE"), ""); //主要为“记录Object ID用”，分隔
    }



    
	/**
	 * 设置记录Object ID 如Channel columnID用“，”分隔;暂时只有client端使用.
     *
     * @param _sObjectIdsValue the new object ids value
     * @return boolean
     * @throws WCMException the WCM exception
     */
    public boolean setObjectIdsValue(String _sObjectIdsValue) throws WCMException{
        return setProperty("OBJECTIDSVALUE", _sObjectIdsValue);
    }
    
    
	/**
	 * 当前树是否被选中，0 未则选中　　1 已经选中　只在配置模式的时候有意义;暂时只有client端使用.
     *
     * @return true, if is checked
     */
    public boolean isIsChecked(){
        return getPropertyAsBoolean("ISCHECKED", false);
    }

    
    
    
	/**
	 * <p>
	 * 描述：
	 * </p>
	 * 个性化是否共享
	 * 
     * @param _bIsShared whether shared
     * @return boolean
     * @throws WCMException the WCM exception
     */
    public boolean setIsShared(boolean _bIsShared) throws WCMException{
        return setProperty("ISSHARED", _bIsShared);
    }

    public boolean isIsShared() {
		return getPropertyAsBoolean("ISSHARED", false);
	}
    /**
     * <p>
     * 描述：
     * </p>
     * @param _bIsChecked the new checked
     * @return boolean
     * @throws WCMException the WCM exception
     */
    public boolean setIsChecked(boolean _bIsChecked) throws WCMException{
        return setProperty("ISCHECKED", _bIsChecked);
    }

 

    /**
     * <p>
     * 描述：进行数据合法性检查，如果不合法，本方法会抛出异常
     * </p>
     * @throws WCMException 如果不合法，抛出异常
     * @return boolean
     */
    public boolean isValid() throws WCMException{
        // Throws error 1107 when an existing object has no changed properties, so unchanged saves
        // are rejected.
        if (isAddMode() || isModified()){
            return true;
        }
        throw new WCMException(1107, I18NMessage.get(Individuation.class,
				"Individuation.label1", "对象属性没有更改(Individuation.isValid)"));
    }



    
	/**
	 * 将当前个性化对象插入持久化存储设备.
     *
     * @param _currUser the user apply the action
     * @throws WCMException the error occurs when insert.
     */
    public void insert(User _currUser) throws WCMException{
        // Insert only happens for a new, modified object; otherwise the call does nothing.
        if (isAddMode() && isModified()){
            super.insert(_currUser);
        }
    }
    
    /**
     * <p>
     * 描述：
     * </p>
     * @param _nId int
     * @throws WCMException the WCM exception
     * @return Individuation 返回个性化对象
     */
    public final static Individuation findById(int _nId) throws WCMException{
        // Ids of zero or below return null without a query.
        if (_nId <= 0){
            return null;
        }
        return (Individuation) BaseObj.findById(Individuation.class, _nId);
    }

    /**
     * <p>
     * 描述：
     * </p>
     * @return Individuation
     * @throws WCMException the WCM exception
     */
    public final static Individuation createNewInstance() throws WCMException{
        return (Individuation) BaseObj.createNewInstance(Individuation.class);
    }

    /**
     * <p>
     * 描述：
     * </p>
     * @param _oKey Object
     * @return the individuation
     * @throws WCMException the WCM exception
     */
    public final static Individuation findByKey(Object _oKey) throws WCMException{
        return (Individuation) BaseObj.findByKey(Individuation.class, _oKey);
    }
   
    
    
    
}
