/*
 * Keeps the shared EPressConf registry in step with object lifecycle events: an added channel with
 * an EPressUID attribute is registered under that UID and its id, and each deleted object is
 * passed on for removal.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.util.CMyString;

/**  用于新增/删除Channel的侦听器
 */
public class ChannelLCListener4EPress implements IObjectLCListenerOnDel,
        IObjectLCListenerOnAdd {

    public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException {
        // Every deleted object is forwarded here, whatever its type or nEventType, with no check
        // like the one in notifyOnAddObj.
        EPressConf.instance().notifyOnDelObj(obj);
    }

    /**
     * Only channels (type 101) that carry a non-empty EPressUID attribute are registered, so
     * ordinary channels are ignored.
     */
    public void notifyOnAddObj(BaseObj obj) throws WCMException {
        // 将拥有EPressUID属性的目录（对象类型101）放入电子报刊配置表中。
        if (obj != null && Channel.OBJ_TYPE == obj.getWCMType()) {
            String sEPressUid = obj.getAttributeValue("EPressUID");
            if (!CMyString.isEmpty(sEPressUid))
                EPressConf.instance().add(sEPressUid, obj.getId());
        }
    }

}
