/*
 * Runs queries for region-use records on behalf of the current login user. Each query builds a
 * WCMFilter with a parameterized where clause, binds its values in placeholder order, sorts by
 * REGIONEMPLOYID descending so the newest record comes first, and opens a RegionEmploys
 * collection.
 */
package com.calbedor.components.wcm.publish.region;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 
 * <p>
 * Title: 导航区域使用管理类
 * </p>
 *
 */
public class RegionEmployMgr {
    
    /**
     * The user is read from ContextHelper at each call, so results follow whoever is logged in on
     * that call.
     */
    private User getLoginUser(){
        return  ContextHelper.getLoginUser();
    }
    
    public RegionEmployMgr(){
    }
    
    /**
     * 根据域ID，类型及对象ID查找RegionEmploy。
     * @param regionId 域ID.
     * @param objid 对象ID
     * @param type 对象类型
     * @return RegionEmploy
     */
    public RegionEmploy findRegionEmployByInfo(int regionId, int objid, int type) throws WCMException{
        WCMFilter filter = new WCMFilter("", "RegionId=? AND ObjId=? and ObjType=?", "REGIONEMPLOYID desc");
        filter.addSearchValues(regionId);
        filter.addSearchValues(objid);
        filter.addSearchValues(type);
        // Because of the descending sort, element 0 is the newest match, i.e. the one with the
        // highest REGIONEMPLOYID.
        return (RegionEmploy)RegionEmploys.openWCMObjs(getLoginUser(), filter).getAt(0);
    }
    
    /**
     * 根据域ID和对象类型查找并生成List
     * @param regionId 域ID.
     * @param types 对象类型
     * @return RegionEmploys
     */
    public RegionEmploys getRegionEmploysByRegionAndType(int regionId, int[] types) throws WCMException{
    	// 计入where
    	StringBuffer sb = new StringBuffer()	;
    	sb.append("RegionId=?");
    	sb.append(" and ObjType in (");
    	// The where text is set only after the loop, once one placeholder per type has been
    	// appended.
    	WCMFilter filter = new WCMFilter("", "", "REGIONEMPLOYID desc");	
    	// regionId is bound first so it fills the RegionId placeholder; the types follow in array
    	// order.
    	filter.addSearchValues(regionId);
    	for (int i = 0; i < types.length; i++) {
    		int type = types[i];
    		filter.addSearchValues(type);
			sb.append("?,");
		}
    	// Drops the trailing comma, e.g. types {a, b} give "RegionId=? and ObjType in (?,?)"; at
    	// least one type is needed for the trim to hit a comma.
    	sb.setLength(sb.length() - 1);
    	sb.append(")");
    	filter.setWhere(sb.toString());
    	
    	return RegionEmploys.openWCMObjs(getLoginUser(), filter);
    }
    
    /**
     * 根据对象的ID和对象的类型返回List对象
     * @param objId 对象ID
     * @param objType 对象类型
     * @return RegionEmploys
     */
    public RegionEmploys getRegionEmploysByObj(int objId,int objType ) throws WCMException{
        WCMFilter filter = new WCMFilter("", "ObjId=? and ObjType=?", "REGIONEMPLOYID desc");
        filter.addSearchValues(objId);
        filter.addSearchValues(objType);
        return RegionEmploys.openWCMObjs(getLoginUser(), filter);
    }
    
    /**
     * 根据信任区查找其使用列表
     * 
     * @param regionInfo 信任区
     * @return RegionEmploys 
     */
    public RegionEmploys getRegionEmploysByRegion(RegionInfo regionInfo) throws WCMException{
        // A null region yields null, not an empty collection, so callers must check for it.
        if (regionInfo == null){
            return null;
        }
        WCMFilter filter = new WCMFilter("", "RegionId=?", "REGIONEMPLOYID desc");
        filter.addSearchValues(regionInfo.getId());
        return RegionEmploys.openWCMObjs(getLoginUser(), filter);
    }
}
