/*
 * A persistent per-channel record that stores which statuses may publish (STATUSESCANDOPUB) and
 * the status a document takes after modification (STATUSIDAFTERMODIFY). The table and id-column
 * names tell the inherited persistence code where the rows live. Rows are tied to a channel
 * through FOLDERTYPE and FOLDERID, and findOf looks them up by that pair. isValid requires all
 * four properties on a new object and at least one change on an existing one. insert proceeds only
 * for a new object that has changes.
 */
package com.calbedor.components.wcm.publish;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 描述：指定可发布状态配置对象
 *
 */
public class WCMPubStatusConfig extends CMSObj {

	/**
	 * Returned by getWCMType as this object's type code.
	 */
	public static final int OBJ_TYPE = 864684658;

	public static final String DB_TABLE_NAME = "WCMPUBSTATUSCONFIG";

	public static final String DB_ID_NAME = "WCMPUBSTATUSCONFIGID";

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
     * 描述：设置关联栏目的类型和id
     */
    public void setFolderType(BaseChannel folder) throws WCMException
    {
        // Copies the channel's WCM type and id into FOLDERTYPE and FOLDERID, which findOf later
        // matches on.
        setFolderType(folder.getWCMType());
        setFolderId(folder.getId());
    }

    /**
     * 描述：设置栏目对象的类型和id
     */
    public void setFolderType(int folderType,int folderId) throws WCMException
    {
        setFolderType(folderType);
        setFolderId(folderId);
    }

    /**
     * 描述：获取栏目对象的类型
     */
    public int getFolderType(){
    	// Returns 0 when FOLDERTYPE has not been set.
    	return getPropertyAsInt("FOLDERTYPE", 0);
    }
    
    /**
     * 描述：设置栏目对象的类型
     */
    private boolean setFolderType(int folderType) throws WCMException{
    	return setProperty("FOLDERTYPE", folderType);
    }
    
    /**
     * 描述：获取栏目对象的id
     */
    public int getFolderId(){
    	// Returns 0 when FOLDERID has not been set.
    	return getPropertyAsInt("FOLDERID", 0);
    }
    
    /**
     * 描述：设置栏目对象的id
     */
    private boolean setFolderId(int folderId) throws WCMException{
    	return setProperty("FOLDERID", folderId);
    }
    
    /**
     * 描述：获取栏目对象的可发布状态
     */
    public String getStatusesCanDoPub(){
    	return getPropertyAsString("STATUSESCANDOPUB");
    }
    
    /**
     * 描述：设置栏目对象的可发布状态
     */
    public boolean setStatusesCanDoPub(String statusesCanDoPub) throws WCMException{
    	return setProperty("STATUSESCANDOPUB", statusesCanDoPub);
    }
    
    /**
     * 描述：文档修改后的状态
     */
    public int getStatusIdAfterModify(){
    	return getPropertyAsInt("STATUSIDAFTERMODIFY", 0);
    }
    
    /**
     * 描述：文档修改后的状态
     */
    public boolean setStatusIdAfterModify(int statusIdAfterModify) throws WCMException{
    	return setProperty("STATUSIDAFTERMODIFY", statusIdAfterModify);
    }

    /**
     * 描述：检查对象合法性
     */
    public boolean isValid() throws WCMException{
    	// For a new object, the properties are checked in a fixed order and error 1106 is thrown
    	// for the first one missing. For an existing object with no changes, error 1107 is thrown.
    	// Otherwise the result is true.
    	if(isAddMode()) {
            if(getProperty("FOLDERTYPE") == null)
                throw new WCMException(1106, I18NMessage.get(WCMPubStatusConfig.class, "WCMPubStatusConfig.label1", "属性FolderType没有设置(WCMPubStatusConfig.isValid)"));
            if(getProperty("FOLDERID") == null)
                throw new WCMException(1106, I18NMessage.get(WCMPubStatusConfig.class, "WCMPubStatusConfig.label2", "属性FolderId没有设置(WCMPubStatusConfig.isValid)"));
            if(getProperty("STATUSESCANDOPUB") == null)
                throw new WCMException(1106, I18NMessage.get(WCMPubStatusConfig.class, "WCMPubStatusConfig.label3", "属性StatusesCanDoPub没有设置(WCMPubStatusConfig.isValid)"));
            if(getProperty("STATUSIDAFTERMODIFY") == null)
                throw new WCMException(1106, I18NMessage.get(WCMPubStatusConfig.class, "WCMPubStatusConfig.label4", "属性StatusIdAfterModify没有设置(WCMPubStatusConfig.isValid)"));
    	}
        else
        if(!isModified()){
            throw new WCMException(1107, I18NMessage.get(WCMPubStatusConfig.class, "WCMPubStatusConfig.label5", "对象属性没有更改(WCMPubStatusConfig.isValid)"));
        }
        return true;  
    }
    
	@Override
	public void insert(User user) throws WCMException{
        // A non-new or unmodified object is skipped silently, without an exception.
        if( isAddMode() ) {
            if(isModified()) { 
                super.insert(user);
            }
        }
	}

    /**
     * 描述：根据ID查询
     */
    public static final WCMPubStatusConfig findById(int nId) throws WCMException {
        // Ids of zero or below return null without querying.
        if(nId <= 0) {
            return null;
        }
        else {
            return (WCMPubStatusConfig)BaseObj.findById(WCMPubStatusConfig.class, nId);
        }
    }

    /**
     * 描述：创建新实例
     */
    public static final WCMPubStatusConfig createNewInstance() throws WCMException {
        return (WCMPubStatusConfig)BaseObj.createNewInstance(WCMPubStatusConfig.class);
    }

    /**
     * 描述：根据主键查询
     */
    public static final WCMPubStatusConfig findByKey(Object keyValue) throws WCMException {
        return (WCMPubStatusConfig)BaseObj.findByKey(WCMPubStatusConfig.class, keyValue);
    }
    
    public static final WCMPubStatusConfig findOf(int folderType,int folderId) throws WCMException {
        String where = "FolderType="+folderType+" and FolderId="+folderId;
        WCMFilter filter = new WCMFilter("", where ,"");
        // At most one row is fetched; if several configs match the same channel, the first
        // returned is used.
        filter.setMaxRowNumber(1);
        // The query always runs as the system user, whatever user the caller has.
        WCMPubStatusConfigs configs = WCMPubStatusConfigs.openWCMObjs(com.calbedor.cms.auth.persistent.User.getSystem(), filter);
        if(configs.isEmpty()){
        	return null;
        }
        return (WCMPubStatusConfig)configs.getAt(0);
    }
}
