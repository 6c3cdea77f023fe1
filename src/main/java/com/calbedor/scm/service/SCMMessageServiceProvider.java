package com.calbedor.scm.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.scm.domain.ISCMMessageMgr;
import com.calbedor.scm.domain.SCMAuthServer;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.model.MicroMessage;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.Map;

/**
 * @description 消息接口
 *
 */
public class SCMMessageServiceProvider implements ISelfDefinedServiceProvider {

    ISCMMessageMgr m_oSCMMessageMgr = (ISCMMessageMgr) DreamFactory.createObjectById("ISCMMessageMgr");
    
    public Map<Account, MicroMessage> queryUnReadMessages(MethodContext _oContext) throws Throwable {
    	_oContext.setReturnJSON(true);
    	return m_oSCMMessageMgr.queryUnReadMessages();
    }
    
    public boolean setMessageRead(MethodContext _oContext) throws Throwable {
    	User oLoginUser = ContextHelper.getLoginUser();
    	int nAccountId = _oContext.getValue("AccountId", 0);
    	int nMessageType = _oContext.getValue("MessageType", 0);
    	Account oAccount = Account.findById(nAccountId);
    	if(oAccount == null) {
    		throw new WCMException("没有找到账号" + nAccountId);
    	}
    	if(!SCMAuthServer.hasRight(oLoginUser, oAccount, 44)) {
    		throw new WCMException("您无权操作此账号" + nAccountId);
    	}
    	if(m_oSCMMessageMgr.setMessageRead(oAccount, nMessageType)) {
    		return true;
    	}
    	return false;
    }
}
