/*
 * Picks flow receivers from the flow content's creator. When the flow is starting, it returns just
 * that creator user. Otherwise it queries the users recorded as PostUser in flow-doc rows for the
 * current serial number.
 */
package com.calbedor.cms.process.engine.creators;

import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.cms.process.engine.AbstractToUsersCreator;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * <p>
 * 以流程内容的创建用户为流程接收用户：流程启动时直接返回创建用户，
 * 否则查询该流程中作为发送用户记录的用户。
 * </p>
 *
 * @see IToUsersCreator
 */
public class CrUserAsToUsersCreator extends AbstractToUsersCreator {

	public CrUserAsToUsersCreator() {
		super();
	}

	@Override
	public Users createToUsers(FlowContext context,
			ToUsersCreatorConfig config) throws WCMException {
		// Built up front so that the no-content return and the starting return both hand back this
		// same collection.
		Users usersReturned = new Users(null, 1, 1);
		IFlowContent flowContent = context.getFlowContent();
		if(flowContent == null) return usersReturned;// 如果没有流程内容对象，直接返回空用户对象集合

		// 如果当前操作是流程启动，则直接以创建文档的用户为流程接收用户。
		if(context.isStarting()){
			usersReturned.addElement(flowContent.getCrUser());
			return usersReturned;
		}else{// 否则查询第一个接收该节点流程之用户
			WCMFilter filter = new WCMFilter("", "exists(select WCMFlowDoc.PostUser from WCMFlowDoc where WCMFlowDoc.Flag=? and WCMFlowDoc.SerialNum=? and WCMUser.UserName=WCMFlowDoc.PostUser)", "");
			// Placeholders bind in the order they are added: Flag gets 0, then SerialNum gets the
			// context's serial number. The EXISTS ties each WCMUser row to a flow-doc row whose
			// PostUser equals its UserName.
			filter.addSearchValues(0);
			filter.addSearchValues(context.getSerialNum());
			return Users.openWCMObjs(null, filter);
		}
	}
}
