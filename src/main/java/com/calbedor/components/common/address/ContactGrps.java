package com.calbedor.components.common.address;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class ContactGrps extends CMSBaseObjs
{

    /**
     * 构造函数
     * @param currentUser 当前登录用户，需要指定该对象的CurrUser属性
     */
    public ContactGrps(User currentUser)
    {
        super(currentUser);
    }

    /**
     * 构造函数
     * @param currentUser 当前登录用户，需要指定该对象的CurrUser属性
     * @param nPage 当前分页页号
     * @param nCountPerPage 每页记录数
     */
    public ContactGrps(User currentUser, int nPage, int nCountPerPage)
    {
        super(currentUser, nPage, nCountPerPage);
    }

    /**
     * 返回存放对象的数据库表名
     * @return String：存放对象的数据库表名
     */
    protected String getDbTableName()
    {
        return "WCMCONTGROUP";
    }

    /**
     * 获得 ID 字段名
     * @return 字符串，对应于 ID 字段名（如：GROUPID）
     */
    public String getIdFieldName()
    {
        return "GROUPID";
    }

    /**
     * 获得 集合对象的每个成员的 类型
     * @return Class：ContactGrp.class
     */
    public Class getElementClass()
    {
        return ContactGrp.class;
    }

    /**
     * 以当前用户创建一个新的空集合
     * @return 新的集合对象
     * @throws Exception
     */
    public BaseObjs newInstance() throws Exception
    {
        // The new empty collection is bound to the same current user as this one.
        ContactGrps docGroups = new ContactGrps(currUser);
        return docGroups;
    }

    /**
     * 根据名称和父对象id，查找并返回对应对象。
     * @param sName 要查找的对象名称
     * @param nParentId 要查找的对象属性父对象的id
     */
    public ContactGrp getByName(String sName, int nParentId)
    {
        int size = 0;
        ContactGrp obj = null;
        size = size();
        for(int i = 0; i < size; i++)
        {
            obj = (ContactGrp)getAt(i);
            // Names are compared ignoring case, and the parent must match exactly. A null name on
            // a stored element would throw here.
            if(obj != null && obj.getParentId() == nParentId && obj.getName().compareToIgnoreCase(sName) == 0)
                return obj;
            obj = null;
        }

        // 未找到对象
        currIndex = -3;
        return null;
    }


    /**
     * 根据指定的记录ID（objectID），查找并返回对应的对象集合。
     * @param currentUser 当前用户
     * @param ids 指定的记录ID范围，形如“id1,id2,id3...”
     * @return ContactGrps
     */
    public static final ContactGrps findByIds(User currentUser, String ids)
    {
        ContactGrps objs = createNewInstance(currentUser);
        // A null or empty id list gives an empty collection rather than null.
        if( ids == null || ids.length() <=0 )
            return objs;
        // The whole comma-separated string is passed in a single call.
        objs.addElement(ids);
        return objs;
    }

    public static final ContactGrps openWCMObjs(User currentUser, WCMFilter filter)
    throws WCMException
    {
        ContactGrps objs = createNewInstance(currentUser);
        objs.open(filter);
        return objs;
    }


    /**
     * 创建一个新的对象
     * @return obj
     */
    public static ContactGrps createNewInstance(User currentUser)
    {
        return new ContactGrps(currentUser);
    }
}
