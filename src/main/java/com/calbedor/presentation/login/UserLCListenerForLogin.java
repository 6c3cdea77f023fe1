/*
 * Reacts to lifecycle events of persisted objects: when a User is deleted, or modified so that its
 * STATUS or ISDELETED property changed, it calls LoginHelper.kickUser for that user, passing the
 * currently logged-in user as the acting one. Null objects and objects of other types are ignored.
 */
package com.calbedor.presentation.login;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.presentation.util.LoginHelper;

public class UserLCListenerForLogin implements IObjectLCListenerOnDel,IObjectLCListenerOnModify{
	public UserLCListenerForLogin(){
	}
	
	public void notifyOnDelObj(BaseObj baseObj,int nEventType) throws WCMException{
		if(!this.isListening(baseObj)){
			return;
		}
		LoginHelper.kickUser(ContextHelper.getLoginUser(),(User)baseObj);
	}
	
	public void notifyOnModifyObj(BaseObj baseObj,int nEventType) throws WCMException{
		if(!this.isListening(baseObj)){
			return;
		}
		// Changes to any other property leave the user's login untouched.
		if(baseObj.isChangeProperty("STATUS")||baseObj.isChangeProperty("ISDELETED")){
			LoginHelper.kickUser(ContextHelper.getLoginUser(),(User)baseObj);
		}
	}

	/**
	 * 测试指定对象是否可以由该批量监听接口来处理，如果返回true就说明是受监听的，否则就不是。
	 * 在本类则是要求是User类型的实例，否则就不处理。
	 */
	private boolean isListening(BaseObj baseObj){
		return (baseObj!=null && baseObj instanceof User);
	}

}
