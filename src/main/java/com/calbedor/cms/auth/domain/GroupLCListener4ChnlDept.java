/*
 * Delete listener that, when a group is deleted, opens the ChnlDepts records whose GROUPID matches
 * that group's id and removes them all; deletions of any other object type are logged as errors
 * and otherwise ignored.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.components.stat.ChnlDepts;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

import org.apache.log4j.Logger;

public class GroupLCListener4ChnlDept implements IObjectLCListenerOnDel {
    
    private static Logger logger = Logger.getLogger(GroupLCListener4ChnlDept.class);

    @Override
    public void notifyOnDelObj(BaseObj obj, int nEventType)
            throws WCMException {
        if(!(obj instanceof Group)) {
            logger.error(getClass() + "不能监听对象[" + obj.getClass() + "]的删除！");
            return;
        }
        int nId = ((Group)obj).getId();
        WCMFilter oFilter = new WCMFilter("", "GROUPID = ?", "");
        oFilter.addSearchValues(nId);
        ChnlDepts list = ChnlDepts.openWCMObjs(null, oFilter);
        list.removeAll();
    }

}
