/*
 * Keeps a document's publish file name in step with the URL field of its metadata view. Both
 * listener callbacks feed one routine, which finds the view's field flagged IsURLField and writes
 * its value to WCMDOCUMENT.PublishFileName for the row whose DOCID equals the object's MetaDataId.
 * Add and modify differ only in how the value is read. The write happens only when the site of the
 * object's channel has the new detail-page rule enabled.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObjDefaultImpl;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.publish.NewRuleOfDetailPageHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.util.CMyString;

import java.util.Iterator;
import java.util.Map;

/**
 * 元数据文档-本地化监听器
 * 
 * 当字段绑定URL时,则同步到发布名称字段去
 * 
 */
public class MetaDataLCListnerForSynPageName implements IObjectLCListenerOnModify, IObjectLCListenerOnAdd {

	/**
	 * Parameters bind in order: the new file name first, then the document ID.
	 */
	private static final String sUpdateSQL = "update WCMDOCUMENT  set PublishFileName=? where DOCID=?";
	
	 /**
     * 获取URL字段的DBName
     * 
     * @param viewId 视图ID
     * @return URL字段的DBName,没有时返回null
     * @throws WCMException
     */
    private static String getURLFieldDBName(int viewId) throws WCMException{
    	// Returns the first field, in the cache map's iteration order, whose IsURLField property
    	// is true; a field without that property counts as false.
    	IMetaDataDefCacheMgr cacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");
    	Map fields = cacheMgr.getMetaViewFields(viewId);
    	Iterator it = fields.values().iterator();
    	while(it.hasNext()){
    		MetaViewField field = (MetaViewField) it.next();
    		if(field == null){
    			continue;
    		}
    		if(field.getPropertyAsBoolean("IsURLField", false)){
    			return field.getDBName();
    		}
    	}
    	return null;
    }

	public void notifyOnModifyObj(BaseObj obj, int nEventType) throws WCMException {
		this.synPageNameField(obj, false);
	}

	public void notifyOnAddObj(BaseObj obj) throws WCMException {
		this.synPageNameField(obj, true);
	}
	
	/**
	 * 处理本地化逻辑
	 * 
	 * @param obj 元数据对象
	 * @param isAdd 是否为新增
	 * @throws WCMException
	 */
	private void synPageNameField(BaseObj obj, boolean isAdd) throws WCMException{

        if (!(obj instanceof CMSObjDefaultImpl)) {
            return;
        }
        
        int viewId = ((CMSObjDefaultImpl)obj).getViewId();
        if(viewId <= 0){
        	return;
        }
        
        String urlFieldDBName = getURLFieldDBName(viewId);
        if(CMyString.isEmpty(urlFieldDBName)){
        	return;
        }
        
        String urlFieldValue = null;
        // On add only a non-empty value is synced, so a blank URL field leaves the existing file
        // name alone.
        if(isAdd){//新增
        	urlFieldValue = obj.getPropertyAsString(urlFieldDBName);
        	if(CMyString.isEmpty(urlFieldValue)){
        		return;
        	}
        }else{//修改时判断该字段信息是否改变
        	// On modify the write is skipped unless this field changed; the final value is then
        	// written with no emptiness check.
        	if(!obj.isChangeProperty(urlFieldDBName)){
        		return;
        	}
        	urlFieldValue = obj.getFinalPropertyAsString(urlFieldDBName);
        }

        // A missing ChannelId defaults to 0; if no channel is found the sync stops.
        int chnlId = obj.getPropertyAsInt("ChannelId", 0);
        Channel chnl = Channel.findById(chnlId);
        if (chnl == null) {
            return;
        }
        
        //是否启用新规则，不启用不处理
        if(!NewRuleOfDetailPageHelper.enableNewRule(chnl.getSiteId())){
        	return;
        }

        // The target row comes from MetaDataId, so an object whose MetaDataId matches no document
        // updates nothing.
        Object[] params = {urlFieldValue,obj.getProperty("MetaDataId")};
        
        DBManager.getDBManager().sqlExecuteUpdate(new String[] { sUpdateSQL }, params);
    }
}
