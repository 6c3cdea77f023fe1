/*
 * Chooses as receivers the department managers of the organization named by a field of the flow's
 * document form. The field name comes from the config attribute FieldName. The field's value is
 * read through the InfoViewDataHelper implementor that DiscoveryFactoryBuddy returns, then passed
 * to FlowUserHelper.getDeptMgrsByGrpName.
 */
package com.calbedor.cms.process.engine.creators;

import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.cms.process.engine.AbstractToUsersCreator;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.FlowUserHelper;
import com.calbedor.components.infoview.mad.InfoViewDataHelper;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DiscoveryFactoryBuddy;

import org.apache.log4j.Logger;

/**
 * {@link IToUsersCreator 流程接收用户创建器}的实现，尝试从上下文环境中获取流程表单对象指定字段的值，再将字段值与组织对应然后获取到该组织的组织管理员信息。
 */

public class GroupAdminsFromFlowAsToUsersCreator extends
		AbstractToUsersCreator {
	protected static Logger logger = Logger.getLogger(GroupAdminsFromFlowAsToUsersCreator.class);

	@Override
	public Users createToUsers(FlowContext context,
			ToUsersCreatorConfig config) throws WCMException {
		String fieldName = config.getAttribute("FieldName");
		// A missing or blank FieldName returns a new Users with nothing added before the context
		// is looked at.
		if (fieldName == null || (fieldName = fieldName.trim()).length() <= 0)
			return new Users(null, 1, 1);

		if(context != null) {
			IFlowContent flowContent = context.getFlowContent();
			if (flowContent != null) {
				try {
					Document doc = (Document) flowContent.getSubinstance();
					if(doc == null)
						throw new WCMException(I18NMessage.get(GroupAdminsFromFlowAsToUsersCreator.class,
								"GroupAdminsFromFlowAsToUsersCreator.label1", "没有获取到上下文环境中的表单对象！"));
					// 寻找InfoViewDataHelper实现类
		    		InfoViewDataHelper dataHelper = (InfoViewDataHelper) DiscoveryFactoryBuddy.getImplementor(InfoViewDataHelper.class);
		    		if (dataHelper == null) {// 当前未安装表单选件
		    			throw new WCMException(I18NMessage.get(GroupAdminsFromFlowAsToUsersCreator.class,
								"GroupAdminsFromFlowAsToUsersCreator.label2", "没有安装表单选件！请正确安装后再使用该选项功能！"));
		    		}
		    		String groupName = dataHelper.getProperty(doc, fieldName);
		    		// An empty field value is raised as an error rather than passed on. An
		    		// unfilled form field therefore ends in a logged message and a null result.
		    		if (CMyString.isEmpty( groupName ) )
						throw new WCMException(I18NMessage.get(GroupAdminsFromFlowAsToUsersCreator.class,
								"GroupAdminsFromFlowAsToUsersCreator.label3", "没有从上下文环境中的表单对象上，获取到名为[]的组织字段信息！（是否正确填写了该字段？）"));
					return FlowUserHelper.getDeptMgrsByGrpName( groupName );
				} catch (Exception e) {
					logger.error(I18NMessage.get(GroupAdminsFromFlowAsToUsersCreator.class,
								"GroupAdminsFromFlowAsToUsersCreator.label4", "获取组织管理员信息失败！"), e);
					return null;
				}
			}
		}
		// Reached only when the context or its flow content is null; the trimmed FieldName text
		// itself is then used as the organization name.
		return FlowUserHelper.getDeptMgrsByGrpName( fieldName );
	}

}
