/*
 * Keeps a metadata row's channel in step with its document. When a modified ChnlDoc has a changed
 * ChnlId and a positive DocKind, DocKind is taken as a view id and the view's data table is
 * resolved. That table's ChannelId is then set to the new channel for the row whose MetaDataId
 * equals the document id.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

public class ChnlDocLCListenerForSynToMetaData implements IObjectLCListenerOnModify {
 
	public void notifyOnModifyObj(BaseObj obj, int nEventType)
		throws WCMException {

		// 614: ChnlDoc 的对象类型
		if(obj == null || obj.getWCMType() != ChnlDoc.OBJ_TYPE) {
			return;
		}
		
        ChnlDoc chnldoc = (ChnlDoc)obj;
        // Objects whose isEntity is false return here, and so do edits that leave ChnlId
        // unchanged.
        if (!chnldoc.isEntity() || !chnldoc.isChangeProperty("ChnlId")) { // 不是修改所属栏目，直接跳出不处理
            return;
        }
        
        //只对元数据文档进行处理
        int nViewId = chnldoc.getPropertyAsInt("DocKind",0);
        if(nViewId <= 0){
        	return ;
        }

		//获取所存在的视图
		MetaView metaView = MetaView.findById(nViewId);

		if (metaView == null) {
			// A DocKind that names no existing view is not skipped: a WCMException propagates out
			// of notifyOnModifyObj.
			throw new WCMException(I18NMessage.get(ChnlDocLCListenerForSynToMetaData.class,
                    "ChnlDocLCListenerForSynToMetaData.label1", "指定的视图[ViewId=")
                    + nViewId
                    + I18NMessage.get(ChnlDocLCListenerForSynToMetaData.class,
                    "ChnlDocLCListenerForSynToMetaData.label2", "]不存在，不能修改所属栏目！"));
		}
		
        // This reads the new, pending value rather than the stored one, and falls back to 0 if it
        // is absent.
        int nNewChannelId = chnldoc.getNewPropertyAsInt("ChnlId", 0);
		String sTableName = MetaDataConstants.makeTrueTableName(metaView.getMainTableName());
		
        // Builds, for example, "update WCMMetaTableArticle set ChannelId=? where MetaDataId=?".
        // The placeholders are bound to the new channel id and then the document id.
        String updateSQL = new StringBuilder("update ")
                .append(sTableName).append(" set ")
                .append(MetaDataConstants.FIELDNAME_CHANNEL_ID).append("=? where ")
                .append(MetaDataConstants.FIELDNAME_METADATA_ID).append("=?")
                .toString();
		
		// 更新表的记录
		DBManager.getDBManager().sqlExecuteUpdate(new String [] {updateSQL}, new int[]{nNewChannelId, chnldoc.getDocId()});
	}
}
