package com.calbedor.components.wcm.publish.region;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 
 * <p>
 * Title: 信任区基本信息
 * </p>
 *
 */
public class RegionInfo extends CMSObj {
    /**对象类型*/
    public static final int OBJ_TYPE = 1911708670;
    public static final String DB_TABLE_NAME = "XWCMREGIONINFO";

    public static final String DB_ID_NAME = "REGIONINFOID";

    public RegionInfo() {
        super();
    }

    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    public int getWCMType() {
        return OBJ_TYPE;
    }
	/**
	 * 属性ChannelId定义
	 * 获取属性ChannelId,频道ID
	 * @return int 数据类型
	 */
    public int getChannelId(){
        return getPropertyAsInt("CHANNELID",0);
    }

	/**
	 * 属性WebSiteId定义
	 * 设置属性WebSiteId，网站ID
	 * @param websiteid int 数据类型
	 * @return boolean 成功返回true否则false，保存到内存中，并未写入数据库，需要调用Save()写入数据库
	 */
	public boolean setWebSiteId(int websiteid) throws WCMException{
		return setProperty("WEBSITEID", websiteid);
	}
    
	/**
	 * 属性WebSiteId定义
	 * 获取属性WebSiteId,网站ID
	 * @return int 数据类型
	 */
    public int getWebSiteId(){
        return getPropertyAsInt("WEBSITEID",0);
    }
    
	/**
	 * 属性ChannelId定义
	 * 设置属性ChannelId，频道ID
	 * @param channelId int 数据类型
	 * @return boolean 成功返回true否则false，保存到内存中，并未写入数据库，需要调用Save()写入数据库
	 */
    public boolean setChannelId(int channelId) throws WCMException{
		return setProperty("CHANNELID",channelId);
    }

	/**
	 * 属性Name定义
	 * 获取属性Name,名称
	 * @return String 数据类型
	 */
    public String getName(){
        return getPropertyAsString("RNAME");
    }
    
	/**
	 * 属性Name定义
	 * 设置属性Name，设置信任区名称
	 * @param name String 数据类型
	 * @return boolean 成功返回true否则false，保存到内存中，并未写入数据库，需要调用Save()写入数据库
	 */
    public boolean setName(String name) throws WCMException {
		return setProperty("RNAME",name);
    }

	/**
	 * 属性Width定义
	 * 获取属性Width,宽度
	 * @return int 数据类型
	 */
    public int getWidth(){
        return getPropertyAsInt("WIDTH",0);
    }
    
	/**
	 * 属性Width定义
	 * 设置属性Width，设置信任区宽度
	 * @param width int 数据类型
	 * @return boolean 成功返回true否则false，保存到内存中，并未写入数据库，需要调用Save()写入数据库
	 */
    public boolean setWidth(int width) throws WCMException{
        return setProperty("WIDTH",width);
    }

	/**
	 * 属性RowNumber定义
	 * 获取属性RowNumber,行数
	 * @return int 数据类型
	 */
    public int getRowNumber(){
        return getPropertyAsInt("ROWNUMBER",0);
    }
    
	/**
	 * 属性RowNumber定义
	 * 设置属性RowNumber,行数
	 * @return boolean 成功返回true否则false
	 */
    public boolean setRowNumber(int number) throws WCMException{
        return setProperty("ROWNUMBER",number);
    }	

	/**
	 * 属性CellNum定义
	 * 获取属性CellNum
	 * @return int 数据类型
	 */
    public int getCellNum(){
        return getPropertyAsInt("CELLNUM",0);
    }
    
	/**
	 * 属性CellNum定义
	 * 设置属性CellNum
	 * @return boolean 成功返回true否则false
	 */
    public boolean setCellNum(int number) throws WCMException{
        return setProperty("CELLNUM",number);
    }	
    
	/**
	 * 判断本对象是否合法，在Save数据前，系统会自动调用本方法进行判断，
	 * 如果返回false，会抛出异常拒绝保存。
	 * 提醒：如果希望在保存前对数据的合法性进行判断，可以主动调用此方法得到对象是否合法的标志。
	 * @return boolean 数据是否合法
	 */
    public boolean isValid() throws WCMException {
        // On add, ChannelId, RName and Width are required, while WebSiteId, RowNumber and CellNum
        // are optional. An update with nothing changed fails with 1107.
        if(isAddMode()){
        	if(getProperty("CHANNELID") == null)
        		throw new WCMException(1106,"属性ChannelId没有设置(RegionInfo.isValid)");
        	if(getProperty("RNAME") == null)
        		throw new WCMException(1106,"属性Name没有设置(RegionInfo.isValid)");
        	if(getProperty("WIDTH") == null)
        		throw new WCMException(1106,"属性Width没有设置(RegionInfo.isValid)");
        }else{
        	if(!isModified())
            	throw new WCMException(1107,"对象属性没有更改(RegionInfo.isValid)");
        }
        return true;
    }
	
	/**
	 * 在数据库中插入本对象代表的记录。
	 * 提醒：不可以直接调用本方法来保存对象，而应该调用Save方法。Save方法在保存前会进行许多判断，
	 * 包括自动的权限判断、完整性判断、合法性判断等，如果希望自行进行数据库操作，请派生子类覆盖该方法。
	 * @param user User 创建用户
	 * @exception WCMException
	 *                操作失败时抛出
	 */
    public void insert(User user) throws WCMException {
        if(isAddMode() && isModified()){
            super.insert(user);
        }
    }

    /**
	 * 通过对象ID查找一个RegionInfo对象
	 * @param id int
	 * @exception WCMException 操作失败时抛出
	 * @return RegionInfo 成功时返回RegionInfo
	 */
	public static final RegionInfo findById(int id)throws WCMException{
        // Ids of zero or below give null without a query.
        if(id<=0) return null;
        return (RegionInfo) BaseObj.findById(RegionInfo.class, id);
    }

 	/**
	 * 创建一个新的RegionInfo对象。
	 * 警告：本函数不会在数据库中创建记录，对对象的保存需要调用Save；
	 * @exception WCMException 操作失败时抛出
	 * @return RegionInfo 成功时返回RegionInfo
	 */
	public static final RegionInfo createNewInstance() throws WCMException {
        return (RegionInfo)BaseObj.createNewInstance(RegionInfo.class);
    }

	/**
	 * 通过键值查找一个RegionInfo对象
	 * @param key Object
	 * @exception WCMException 操作失败时抛出
	 * @return RegionInfo 成功时返回RegionInfo
	 */
    public static final RegionInfo findByKey(Object key) throws WCMException{
        return(RegionInfo) BaseObj.findByKey(RegionInfo.class, key);
    }
    
    /**
	 * 根据频道ID查找信任区基本信息
	 * @param channelId int
	 * @exception WCMException 操作失败时抛出
	 * @return RegionInfo 成功时返回RegionInfo
	 */
    public static final RegionInfo findByChannelId(int channelId,int index) throws WCMException {
        // index is 0-based in ascending id order. For example, with three regions, index 2 returns
        // the newest and index 3 returns null. A negative index is not checked.
        WCMFilter filter = new WCMFilter("", "ChannelId=?", RegionInfo.DB_ID_NAME + " asc");
        filter.addSearchValues(channelId);
        // The lookup opens with a null user, so it runs without a login user.
        RegionInfos ris = RegionInfos.openWCMObjs(null,filter);
        if(ris.isEmpty() || ris.size() <= index) return null;
        RegionInfo ri =(RegionInfo) ris.getAt(index);
        return ri;
    }
    
    /**
	 * 根据频道ID和信任区名称查找信任区基本信息
	 * @param channelId int
	 * @param name 信任区名称
	 * @exception WCMException 操作失败时抛出
	 * @return RegionInfo 成功时返回RegionInfo
	 */
    public static final RegionInfo findByChannelId(int channelId,String name)throws WCMException {
        // Duplicate names in one channel are allowed; the one with the lowest id wins.
        WCMFilter filter = new WCMFilter("", "ChannelId=? and RName=?", RegionInfo.DB_ID_NAME + " asc");
        filter.addSearchValues(channelId);
        filter.addSearchValues(name);
        RegionInfos ris = RegionInfos.openWCMObjs(null,filter);
        if(ris.isEmpty()) return null;
        RegionInfo ri =(RegionInfo) ris.getAt(0);
        return ri;
    }
    
    /**
     * 根据网站ID查找信任区基本信息
     * @param siteId
     * @return
     * @throws WCMException
     */
    public static final RegionInfo findBySiteId(int siteId, int index) throws WCMException {
        WCMFilter filter = new WCMFilter("", "WebSiteId=?", RegionInfo.DB_ID_NAME + " asc");
        filter.addSearchValues(siteId);
        RegionInfos ris = RegionInfos.openWCMObjs(null, filter);
        // The same 0-based ascending index rule applies as in findByChannelId.
        if(ris.isEmpty() || ris.size() <= index) return null;
        RegionInfo ri = (RegionInfo) ris.getAt(index);
        return ri;
    }

    /**
     * 根据网站ID和信任区名称查找信任区基本信息
     * @param siteId
     * @param name
     * @return
     * @throws WCMException
     */
    public static final RegionInfo findBySiteId(int siteId, String name) throws WCMException {
        WCMFilter filter = new WCMFilter("", "WebSiteId=? and RName=?", RegionInfo.DB_ID_NAME + " asc");
        filter.addSearchValues(siteId);
        filter.addSearchValues(name);
        RegionInfos ris = RegionInfos.openWCMObjs(null, filter);
        if(ris.isEmpty()) return null;
        RegionInfo ri = (RegionInfo) ris.getAt(0);
        return ri;
    }

    /**
     * 根据信任区名称查找信任区基本信息
     * @param name
     * @return
     * @throws WCMException
     */
    public static final RegionInfo findByName(String name) throws WCMException {
        // A name shared across channels or sites yields the region with the lowest id.
        WCMFilter filter = new WCMFilter("", "RName=?", RegionInfo.DB_ID_NAME + " asc");
        filter.addSearchValues(name);
        RegionInfos ris = RegionInfos.openWCMObjs(null, filter);
        if(ris.isEmpty()) return null;
        RegionInfo ri =(RegionInfo) ris.getAt(0);
        return ri;
    }
}
