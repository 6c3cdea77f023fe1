/*
 * Chooses as receivers the department managers of the organization whose name equals the
 * description of the channel holding the flow's document. The flow content's subinstance is cast
 * to Document, and its channel's getDesc supplies the group name for
 * FlowUserHelper.getDeptMgrsByGrpName. A failure anywhere in that chain, including the
 * WCMExceptions thrown here, is caught and logged, and the method returns null. It also returns
 * null when the context or its flow content is null.
 */
package com.calbedor.cms.process.engine.creators;

import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.cms.process.engine.AbstractToUsersCreator;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.FlowUserHelper;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * {@link IToUsersCreator 流程接收用户创建器}的实现，尝试从上下文环境中获取流程表单对象包含的频道，再将频道与组织对应然后获取到该组织的组织管理员信息。
 *
 */

public class GroupAdminsFromChnlAsToUsersCreator extends
		AbstractToUsersCreator {
	protected static Logger logger = Logger.getLogger(GroupAdminsFromChnlAsToUsersCreator.class);

	@Override
	public Users createToUsers(FlowContext context,
			ToUsersCreatorConfig config) throws WCMException {
		if(context != null) {
			IFlowContent flowContent = context.getFlowContent();
			if (flowContent != null) {
				try {
					// The cast expects the flow content to wrap a Document; any other subinstance
					// type raises ClassCastException, which the catch below logs like the other
					// failures.
					Document doc = (Document) flowContent.getSubinstance();
					if(doc == null)
						throw new WCMException(I18NMessage.get(GroupAdminsFromChnlAsToUsersCreator.class, "GroupAdminsFromChnlAsToUsersCreator.label1", "没有获取到上下文环境中的表单对象！"));
					Channel channel = null;
					String groupName = null;
					// 以频道显示名作为组织名
					if((channel = doc.getChannel()) == null || (groupName = channel.getDesc()) == null)
						throw new WCMException(I18NMessage.get(GroupAdminsFromChnlAsToUsersCreator.class, "GroupAdminsFromChnlAsToUsersCreator.label2", "没有从上下文环境中的表单对象上没有获取到频道显示名！"));
					return FlowUserHelper.getDeptMgrsByGrpName( groupName );
				} catch (Exception e) {
					logger.error(I18NMessage.get(GroupAdminsFromChnlAsToUsersCreator.class, "GroupAdminsFromChnlAsToUsersCreator.label3", "获取频道对应的组织管理员信息失败！"), e);
				}
			}
		}
		return null;
	}

}
