/*
 * Holds a collection of ChannelSyn rules loaded for a user, tied to the WCMCHANNELSYN table and
 * its id column through the overrides below. openWCMObjs loads the rules that match a filter
 * through CMSBaseObjs. createNewInstance and findByIds both start an empty collection, and
 * findByIds then adds the given id string.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class ChannelSyns extends CMSBaseObjs
{
	public ChannelSyns(User currUser)
	{
		super(currUser);
	}

	public ChannelSyns(User currUser, int nType, int nActionWeight)
	{
		super(currUser, nType, nActionWeight);
	}

    /**
     * 取得装入当前对象的db表
     * @return String
     */
    protected String getDbTableName()
    {
        // Both overrides read ChannelSyn's constants, so the collection uses the same table and id
        // column as a single rule.
        return ChannelSyn.DB_TABLE_NAME;
    }	
    
    /**
     * 取得对象id的数据库字段名称。
     * @return String
     */
    public String getIdFieldName()
    {
        return ChannelSyn.DB_ID_NAME;
    }

	public Class getElementClass()
	{
		return ChannelSyn.class;
	}

	public BaseObjs newInstance() throws Exception
	{
		// Builds an instance for the same user as this one.
		return new ChannelSyns(currUser);
	}

    /**
     * 通过传入的用户对象和查询条件对象装载多个ChannelSyn对象。
     * 如果发生错误，则抛出异常。
     *
     * @param oUserObj	User
     * @param oFilter WCMFilter
     * @return ChannelSyns
     * @throws WCMException
     */
    public static ChannelSyns openWCMObjs(User oUserObj, WCMFilter oFilter)
            throws WCMException
    {
        return (ChannelSyns) CMSBaseObjs.openWCMObjs(oUserObj,
                ChannelSyns.class, oFilter);
    }

	public static ChannelSyns findByIds(User oUserObj, String sChannelIds)
	{
		ChannelSyns oSyns = createNewInstance(oUserObj);
		// A null or empty id string yields the empty collection. Otherwise the whole string is
		// passed to addElement unchanged.
		if (sChannelIds == null || sChannelIds.length() <= 0) return oSyns;
		oSyns.addElement(sChannelIds);
		return oSyns;
	}

    /**
     * 创建ChannelSyns对象.
     * @param oUserObj
     * @return
     */
	public static ChannelSyns createNewInstance(User oUserObj)
	{
		ChannelSyns oSyns = new ChannelSyns(oUserObj);
		return oSyns;
	}
}
