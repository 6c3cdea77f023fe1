/*
 * Deletes a document's view data when the document is deleted. The document's dockind is taken as
 * a view id, and if that view exists, a MetaViewData carrying the document's id is deleted as the
 * context login user. Add and modify notifications are ignored.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

/**
 * 监听器，文档删除时同步删除对应的视图数据
 * 
 */
public class DocumentListenerForMetaViewData implements
    IObjectLCListenerOnDel, IObjectLCListenerOnAdd,
        IObjectLCListenerOnModify {
    
    public void notifyOnDelObj(BaseObj baseobj, int nEventType) 
        throws WCMException {
        // 605: Document 的对象类型
        if(baseobj == null || baseobj.getWCMType() != Document.OBJ_TYPE) {
            return;
        }
        Document doc = (Document) baseobj;
        int nViewId = doc.getPropertyAsInt("dockind",0);
        // Only 0 is skipped here; a negative value still goes to the view lookup.
        if(nViewId == 0){
        	return ;
        }
        // 获得视图信息
        MetaView mv = MetaView.findById(nViewId);
        // A dockind that names no view is skipped silently, whereas the channel listener throws in
        // that case.
        if (mv == null){
        	return ;
        }
        // 使用视图信息构造视图数据
        MetaViewData mvd = new MetaViewData(mv);
        // The view data shares its id with the document, the same key the channel listener matches
        // against MetaDataId.
        mvd.setId(doc.getId());
        // 删除指定的视图数据
        mvd.delete(getLoginUser());
    }
    
    //空操作
    public void notifyOnAddObj(BaseObj baseobj) throws WCMException {
    }
    
    
    //空操作
    public void notifyOnModifyObj(BaseObj obj, int nEventType)  throws WCMException {
    }
    
    private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}

}
