package com.calbedor.components.infoview.db;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

/**
 * 监听器，表单文档(DocFlag为表单Id)新增、修改、删除时同步其表单数据(InfoViewDBStoreServer)；
 * 其首发栏目的ChnlDoc移到别的栏目时，表单数据随之改栏目。
 */
public class DocumentLCListenerForInfoViewData implements
    IObjectLCListenerOnAdd, IObjectLCListenerOnModify, IObjectLCListenerOnDel {

    public void notifyOnAddObj(BaseObj baseobj) throws WCMException {
        Document doc = (Document) baseobj;
        // Only documents with a positive flag, the form ID, carry form data. Others are ignored.
        if (doc.getFlag() > 0) {
            getInfoViewDBStoreServer().saveInfoViewData(doc.getFlag(), doc);
        }
    }

    public void notifyOnModifyObj(BaseObj baseobj, int nEventType) throws WCMException {
        // ChnlDoc modifications arrive here too. They must return before the Document cast below,
        // which would otherwise throw.
        if (baseobj instanceof ChnlDoc) {
            ChnlDoc chnlDoc = (ChnlDoc) baseobj;
            // Only the entity ChnlDoc whose CHNLID changed moves the form data; other ChnlDoc
            // edits are ignored.
            if (!chnlDoc.isEntity() || !chnlDoc.isChangeProperty("CHNLID")) {
                return;
            }
            Document doc = chnlDoc.getDocument();
            if (doc != null && doc.getFlag() > 0) {
                getInfoViewDBStoreServer().changeChnnlOfInfoviewDatasaveInfoViewData(doc.getFlag(), doc, chnlDoc);
            }
            return;
        }
        // Anything that is not a ChnlDoc is treated as a Document, and its form data is saved
        // again.
        Document doc = (Document) baseobj;
        if (doc.getFlag() > 0) {
            getInfoViewDBStoreServer().saveInfoViewData(doc.getFlag(), doc);
        }
    }

    public void notifyOnDelObj(BaseObj baseobj, int nEventType) throws WCMException {
        Document doc = (Document) baseobj;
        if (doc.getFlag() > 0) {
            // Deleting a form document removes its form data.
            getInfoViewDBStoreServer().deleteInfoViewData(doc.getFlag(), doc);
        }
    }

    private InfoViewDBStoreServer getInfoViewDBStoreServer() {
        // A server is obtained by ID through the factory on every call.
        return (InfoViewDBStoreServer) DreamFactory.createObjectById("InfoViewDBStoreServer");
    }
}
