/*
 * Listens for deletions and passes each deleted ClassInfo to the view manager's
 * moveViewDatasByClassInfo, along with the logged-in user and a null third argument. Deleted
 * objects of any other type are ignored.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.IClassInfoViewMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

public class ClassInfoListenerForViewData implements IObjectLCListenerOnDel
{
	private static IClassInfoViewMgr m_oClassInfoViewMgr = null;
    
    /**
     * Created through DreamFactory on the first call and then shared by all listener instances.
     */
    public static IClassInfoViewMgr getClassInfoViewMgr()
    {
        if(m_oClassInfoViewMgr==null)
            m_oClassInfoViewMgr = (IClassInfoViewMgr)DreamFactory.createObjectById("IClassInfoViewMgr");
        return m_oClassInfoViewMgr;
    }
    
    public ClassInfoListenerForViewData()
    {
        
    }
    
    public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException
    {
        if(!(obj instanceof ClassInfo))
        {
            return;
        }
        ClassInfo curObj = (ClassInfo)obj;
        getClassInfoViewMgr().moveViewDatasByClassInfo(getLoginUser(), curObj, null);
    }
    
    private User getLoginUser()
    {

        return ContextHelper.getLoginUser();
    }
}
