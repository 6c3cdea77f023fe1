/*
 * A document listener for deletions and modifications whose handlers all do nothing, so events
 * delivered to it leave the document and all other data unchanged.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

/**
 * <p>Title: 文档的监听器类（关键词，不做处理）</p>
 * <p>Description: 文档的监听器类（关键词，不做处理）</p>
 * 
 */
public class DocumentLCListenerForKeyword 
	implements IObjectLCListenerOnDel, 
				IObjectLCListenerOnModify {
							
	public DocumentLCListenerForKeyword() {     
	}     
    /**
     * 当文档对象被删除时将被调用
     */    
    public void notifyOnDelObj(BaseObj oObj,int nEventType) throws WCMException {}
    
    public void notifyOnModifyObj(BaseObj oObj,int nEventType) throws WCMException {}
    
    /**
     * This add handler is not required by the two interfaces the class implements, and it is empty
     * like the others.
     */
    public void notifyOnAddObj(BaseObj oObj) throws WCMException {}
}
