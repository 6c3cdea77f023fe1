/*
 * Rebuilds an e-press issue when a document under an e-press channel is retitled or deleted. Both
 * events lead to onEvent, which takes the parent of the document's channel and checks that
 * EPressConf registers it. When the document's PUBLISHDATE is set and differs from today,
 * EPressHistoryGenerator then regenerates the issue for that date.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;

public class DocumentLCListener4EPress implements
		IObjectLCListenerOnModify,IObjectLCListenerOnDel{
	public DocumentLCListener4EPress(){
		
	}

	public void notifyOnModifyObj(BaseObj obj, int nEventType)
			throws WCMException {
        // 605为文档的对象类型
        if( obj == null || obj.getWCMType() != Document.OBJ_TYPE )
            return ;
        Document doc = (Document) obj;
        // Modifications that leave DOCTITLE unchanged are ignored.
        if (!doc.isChangeProperty("DOCTITLE"))
        	return;
        onEvent(doc);
	}

    private void onEvent(Document doc) throws WCMException {
        Channel channel = null;
        try{
            // Any failure while reading the channel or its parent is swallowed; channel then stays
            // null and handling ends.
            channel = doc.getChannel().getParent();
        }catch(Exception ex){}

        if (channel == null)
            return;
        int nChannelId = channel.getId();
        // 判断目录是否是电子报刊目录节点.
        if (!EPressConf.instance().existsEPress(nChannelId)){
            return;
        }
        // 从文档中取出文档属于第几期
        String sPubTime = doc.getPropertyAsString("PUBLISHDATE");
        CMyDateTime cmNow = CMyDateTime.now();
        // An empty PUBLISHDATE, or one equal to today in yyyy.MM.dd form, stops here; if parsing
        // fails, cmNow keeps the current time and generation still runs.
        if( !CMyString.isEmpty(sPubTime)
        && !cmNow.toString("yyyy.MM.dd").equals(sPubTime)) {
        	try{
        		cmNow.setDateWithString(sPubTime, 1);
        	}catch(CMyException ce){}
        }else{
        	return;
        }
        // 创建该期目录
        EPressHistoryGenerator generator = new EPressHistoryGenerator(channel);
        generator.generate( cmNow);
    }

    public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException {
        if (obj != null && obj.getWCMType() == 605 ){
            onEvent((Document)obj);
        }
    }
}
