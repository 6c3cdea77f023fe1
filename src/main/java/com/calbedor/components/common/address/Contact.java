/*
 * Stores one contact, a person who may or may not be a system user, as a row of table WCMCONTACT
 * keyed by CONTACTID with type code 304. Each accessor pair reads or writes one named column
 * through the inherited getProperty and setProperty. Before saving, isValid requires USERNAME on a
 * new object and a pending change on an existing one. insert stamps the creation time before
 * handing off to the superclass. The link to a system user is made only by matching USERNAME
 * against User.findByName. The static finders pass this class to the BaseObj lookups.
 */
package com.calbedor.components.common.address;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 非系统用户类型的业务对象，该个人资料可能属于某个系统用户
 */
public class Contact extends CMSObj
{
    /**
     * Type code returned by getWCMType; ContactGrp uses 305, so the two record kinds keep distinct
     * codes.
     */
    public static final int OBJ_TYPE = 304;
    public static final String DB_TABLE_NAME = "WCMCONTACT";
    public static final String DB_ID_NAME = "CONTACTID";

    @Override
	public String getDbTableName() 
    {
        return DB_TABLE_NAME;
    }

    @Override
	public String getIdFieldName() 
    {
        return DB_ID_NAME;
    }

    public Contact() 
    {
    }

    public int getWCMType()
    {
        return OBJ_TYPE;
    }

    /**
     * 获得用户姓名
     * @return String 用户姓名
     */
    public String getUserName()
    {
        return (String) getProperty("USERNAME");
    }
    
    /**
     * 设置用户姓名，该属性值应与系统用户对象的名称相同
     * @param strUserName 用户姓名
     */
    public boolean setUserName(String strUserName) throws WCMException
    {
        // Passes on setProperty's result unchanged. isSystemUser and getSystemUserId match this
        // value against system user names, so changing it can make the contact gain or lose its
        // system user.
        return setProperty("USERNAME", strUserName);
    }

    /**
     * 获得用户昵称
     * @return String 昵称
     */
    public String getNickName()
    {
        return (String) getProperty("NICKNAME");
    }
    
    /**
     * 设置昵称
     * @param strNickName 昵称
     */
    public boolean setNickName(String strNickName) throws WCMException
    {
        return setProperty("NICKNAME", strNickName);
    }
    
    /**
     * 获得卡片描述信息
     * @return String 卡片描述信息
     */
    public String getDesc()
    {
        return (String) getProperty("CDESC");
    }
    
    /**
     * 设置卡片描述信息
     * @param strDesc 卡片描述信息
     */
    public boolean setDesc(String strDesc) throws WCMException
    {
        return setProperty("CDESC", strDesc);
    }

    /**
     * 获得用户的电子邮件地址
     * @return String 用户的电子邮件地址
     */
    public String getEmail()
    {
        return (String) getProperty("EMAIL");
    }

    /**
     * 设置用户的电子邮件地址
     * @param strEmail 用户的电子邮件地址
     */
    public boolean setEmail(String strEmail) throws WCMException
    {
        return setProperty("EMAIL", strEmail);
    }

    /**
     * 获得属性信息
     * @return String 属性信息
     */
    public String getAttribute()
    {
        return (String) getProperty("ATTRIBUTE");
    }
    
    /**
     * 设置属性信息
     * @param strAttribute 属性信息
     */
    public boolean setAttribute(String strAttribute) throws WCMException
    {
        return setProperty("ATTRIBUTE", strAttribute);
    }

    /**
     * 获得手机号码
     * @return String 手机号码
     */
    public String getMobile()
    {
        return (String) getProperty("MOBILE");
    }

    /**
     * 设置手机号码
     * @param strMobile 手机号码
     */
    public boolean setMobile(String strMobile) throws WCMException
    {
        return setProperty("MOBILE", strMobile);
    }

    /**
     * 获得电话号码
     * @return String 电话号码
     */
    public String getTel()
    {
        return (String) getProperty("TEL");
    }

    /**
     * 设置电话号码
     * @param strTel 电话号码
     */
    public boolean setTel(String strTel) throws WCMException
    {
        return setProperty("TEL", strTel);
    }

    /**
     * 获取联系人对象的邮寄地址
     * @return String 邮寄地址
     */
    public String getAddress()
    {
        return (String) getProperty("ADDRESS");
    }

    /**
     * 设置联系人对象的邮寄地址
     * @param strAddress 邮寄地址
     */
    public boolean setAddress(String strAddress) throws WCMException
    {
        return setProperty("ADDRESS", strAddress);
    }
    
    /**
     * 检查对象属性是否有效
     * 如果无效抛错，在该对象修改或存入之前调用
     *
     * @return boolean true表示有效
     */
    @Override
	public boolean isValid() throws WCMException
    {
        if (isAddMode())
        {
            // Reads the raw property map instead of getUserName; an entry that is missing or set
            // to null fails with code 1106.
            String sUserName=(String) getAllProperty().get("USERNAME");
            if (sUserName==null)
                throw new WCMException(1106, 
                	I18NMessage.get(Contact.class, "Contact.label1", "属性UserName没有设置(Contact.isValid)"));
        }
        else
        {
            // Outside add mode, saving an untouched object counts as an error (1107), not as a
            // no-op.
            if (!isModified())
                throw new WCMException(1107, 
                	I18NMessage.get(Contact.class, "Contact.label2", "对象属性没有更改(Contact.isValid)"));
        }
        // The method returns only true; every invalid state is reported by throwing.
        return true;
    }

    /**
     * 插入前调用，设置联系人对象的CrTime属性
     * @param docuser 增加本类对象的用户对象
     */
    @Override
	public void insert(User docuser) throws WCMException
    {
        // Outside add mode, or with no property map, the call returns quietly without inserting,
        // and no CrTime is set.
        if (isAddMode() && getAllProperty()!=null)
        {
            // CrTime is set on the object before delegating, so it is among the properties present
            // when super.insert runs.
            setCrTime();
            super.insert(docuser);
        }
    }

    /**
     * 判断该联系人对象是否是系统用户
     * @return boolean true表示是系统用户
     */
    public boolean isSystemUser() 
    {
        // Decided purely by name, so renaming either the contact or the user changes the answer.
        return (User.findByName(getUserName()) != null); 
    }
    
    /**
     * 获得该联系人的系统用户id
     * @return String 系统用户id
     */
    public String getSystemUserId() 
    {
        // Throws an unchecked UnsupportedOperationException rather than WCMException. Callers that
        // want to avoid it can test isSystemUser first.
        if(!isSystemUser()) 
            throw new UnsupportedOperationException("not a system user");
        // Looks the user up by name a second time; the numeric id comes back as text, so id 42
        // becomes "42".
        return String.valueOf(User.findByName(getUserName()).getId());
    }

    /**
     * 根据指定对象ID（OBJECTID），查找并返回对应的联系人对象。
     * @param objectId 联系人对象的 objectid
     * @return Contact 联系人对象
     */
    public static final Contact findById(int objectId) throws WCMException
    {
        // Zero and negative ids return null without querying.
        if(objectId <= 0)
            return null;
        return (Contact) BaseObj.findById(Contact.class, objectId);
    }

    /**
     * 创建一个新的对象，但该对象尚未保存
     */
    public static final Contact createNewInstance() throws WCMException
    {
        // The object is not yet stored; it must be filled through the setters and saved, as
        // ContactMgr.addContactFromSystemUser does.
        return (Contact) BaseObj.createNewInstance(Contact.class);
    }

    /**
     * 根据指定的记录ID（UNIQUEID），查找并返回对应对象。
     * @param uid
     * @return Contact
     */
    public static final Contact findByKey(Object uid) throws WCMException
    {
        // Unlike findById, the key gets no range check here.
        return (Contact) BaseObj.findByKey(Contact.class, uid);
    }
}
