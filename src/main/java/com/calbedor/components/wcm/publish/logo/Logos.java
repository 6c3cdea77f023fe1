/*
 * List type for Logo records: it reads XWCMLOGO through the inherited list machinery and yields
 * Logo elements. Static factories create a list for a user, and findOf opens one host's logos
 * sorted by LOGOORDER, the order that Logo.findOf uses for positional lookup.
 */
package com.calbedor.components.wcm.publish.logo;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Logos extends CMSBaseObjs
{

    /**
     * 构造函数
     * 
     * @param user
     */
    public Logos(User user)
    {
        super(user);
    }

    /**
     * 构造函数
     * 
     * @param user
     * @param PageIndex
     * @param iPerPageCount
     */
    public Logos(User user, int PageIndex, int iPerPageCount)
    {
        super(user, PageIndex, iPerPageCount);
    }

    @Override
    protected String getDbTableName()
    {
        return Logo.DB_TABLE_NAME;
    }

    @Override
    public String getIdFieldName()
    {
        return Logo.DB_ID_NAME;
    }

    /**
     * 此方法用于取得与该列表操作对应的持久化对象类。
     * 
     * @return Logo对象的Class
     */
    @Override
    public Class getElementClass()
    {
        return Logo.class;
    }

    /**
     * 列出Logo的方法。
     * 
     * @param host
     *            打开Logo对象的用户
     * @param filter
     *            打开Logo的条件
     * @return 返回表示Logo列表的对象，若没有符合条件的Logo，则返回空Logos对象
     */
    public final static Logos findOf(User host, int hostType, int hostId, WCMFilter filter) throws WCMException
    {
        // The host condition binds host type at index 0 and host id at index 1 and sorts by
        // LOGOORDER; the caller's filter is then merged in, and Logo.findOf passes null for it.
        StringBuffer buff = new StringBuffer("HostType=? and HostId=?");
        WCMFilter filter1 = new WCMFilter("", buff.toString(), "LOGOORDER");
        filter1.addSearchValues(0, hostType);
        filter1.addSearchValues(1, hostId);
        filter1.mergeWith(filter);

        return Logos.openWCMObjs(host, filter1);
    }

    /**
     * 返回对象列表中指定Logo ID的对象
     * 
     * @param user
     *            指定用户
     * @param ids
     *            指定多个ID，ID间使用逗号分隔
     * @return 特定ID的Logo列表
     */
    public final static Logos findByIds(User user, String ids)
    {
        Logos logos = createNewInstance(user);
        // A null or empty id string yields an empty list; otherwise the whole comma-separated
        // string is handed to addElement.
        if (ids != null && ids.length() > 0)
        {
            logos.addElement(ids);
            return logos;
        }
        return logos;
    }

    /**
     * 打开指定条件的Logo列表的方法。
     * 
     * @param host
     *            打开Logo列表的用户
     * @param filter
     *            打开Logo列表的过滤条件
     * @return Logos
     */
    public final static Logos openWCMObjs(User host, WCMFilter filter) throws WCMException
    {
        // The list is created for the given user first and only then opened with the filter.
        Logos logos = Logos.createNewInstance(host);
        logos.open(filter);
        return logos;
    }

    /**
     * 创建Logos对象
     * 
     * @param host
     *            用户
     * @return Logos
     */
    public static Logos createNewInstance(User host)
    {
        return new Logos(host);
    }

    @Override
    public BaseObjs newInstance() throws Exception
    {
        // New lists built through the base class keep the current user of this list.
        return new Logos(currUser);
    }

}
