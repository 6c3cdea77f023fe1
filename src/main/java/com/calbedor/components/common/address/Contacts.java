/*
 * A collection of Contact records stored in the WCMCONTACT table and keyed by CONTACTID. The
 * static helpers delegate to CMSBaseObjs to load contacts from an ID list or a filter, or to
 * create an empty collection. Each helper casts the result back to Contacts, which relies on the
 * base class building an instance of the class it is given.
 */
package com.calbedor.components.common.address;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 *
 * 功能: 联系人集合
 *
 */
public class Contacts extends CMSBaseObjs {

    public Contacts(User user) {
        super(user);
    }

    public Contacts(User user, int n32FirstRec, int n32RecCount) {
        super(user, n32FirstRec, n32RecCount);
    }

    protected String getDbTableName() {
        return "WCMCONTACT";
    }

    public String getIdFieldName() {
        return "CONTACTID";
    }

    public Class getElementClass() {
        return Contact.class;
    }

    /**
     * 返回新实例, 之前的配置将不会被复制<br/>
     */
    public BaseObjs newInstance() throws Exception {
        // Only the current user is carried over. A record window passed to the three-argument
        // constructor is not copied.
        return new Contacts(currUser);
    }

    /**
     * 根据指定ID序列打开联系人
     *
     * <p>该序列ID之间应以","分隔</p>
     *
     * @param user 用户
     * @param sIDs 指定的ID序列
     * @return 获取到的指定联系人序列
     * @throws WCMException
     */
    public static final Contacts findByIds(User user, String sIDs) throws WCMException {
        // An empty ID string is rejected with error 10 before any lookup. A valid sequence looks
        // like "3,7,12".
        if (sIDs.length() <= 0) {
            throw new WCMException(10,
                    I18NMessage.get(Contacts.class, "Contacts.label1", "指定对象ID序列无效！"));
        }
        return (Contacts) CMSBaseObjs.findWCMObjsByIds(user, Contacts.class, sIDs);
    }

    /**
     * 根据查询条件打开联系人
     *
     * @param user 用户
     * @param filter 查询条件
     * @return 获取到的指定联系人序列
     * @throws WCMException
     */
    public static final Contacts openWCMObjs(User user, WCMFilter filter) throws WCMException {
    	// The filter decides which contacts are loaded, and the collection is created for the
    	// given user.
    	return (Contacts) CMSBaseObjs.openWCMObjs(user,Contacts.class,filter);
    }

    /**
     * 新建一个空的联系人集合
     *
     * @return 新建的空联系人集合
     * @throws WCMException
     */
    public static Contacts createNewInstance(User user) throws WCMException {
        return (Contacts) CMSBaseObjs.createInstance(user,Contacts.class);
    }
    
}
