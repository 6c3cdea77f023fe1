/*
 * Chooses as receivers the department managers of the groups listed under GroupIds in the next
 * node's ToUsersCreatorParams property. The property is parsed as semicolon-separated attributes,
 * and the GroupIds value is trimmed. The resulting string then goes to
 * FlowUserHelper.getDeptMgrsByGrpIds.
 */
package com.calbedor.cms.process.engine.creators;

import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.cms.process.engine.AbstractToUsersCreator;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.FlowUserHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.AttributesString;

import org.apache.log4j.Logger;

/**
 * <p>
 * {@link IToUsersCreator 流程接收用户创建器}的实现，根据下一节点参数中配置的组，查找这些组的部门管理员作为流程接收用户。
 * </p>
 *
 * 当参数中包含"GroupIds"时，根据其中配置的组ID列表查找部门管理员；
 * 若参数中存在但"GroupIds"为空，则返回空用户对象集合。
 * <p>
 * 例如参数中包含 "GroupIds=111,222,333" ，则以组111、222、333的部门管理员作为接收用户。
 * </p>
 *
 * @see IToUsersCreator
 */
public class GroupAdminsAsToUsersCreator extends AbstractToUsersCreator {
	/**
	 * Shared by all instances; the node and parameter debug messages are only concatenated when
	 * debug is enabled.
	 */
	protected static Logger logger = Logger.getLogger(GroupAdminsAsToUsersCreator.class);
	public GroupAdminsAsToUsersCreator() {
		super();
	}

	@Override
	public Users createToUsers(FlowContext context,
			ToUsersCreatorConfig config) throws WCMException {
		String groupIds = "";
		if(logger.isDebugEnabled()){
			logger.debug("当前节点ID："+context.getNextNode().getId()+"节点名称："+context.getNextNode().getName());
		}
		//获取下一个节点的属性：ToUsersCreatorParams参数
        String toUsersCreatorParams = context.getNextNode().getPropertyAsString("ToUsersCreatorParams");
        if(logger.isDebugEnabled()){
        	logger.debug("当前节点接收用户的参数："+toUsersCreatorParams);
        }
        // When the node has no ToUsersCreatorParams at all, groupIds keeps its initial empty
        // string and is still passed to the helper. Only a present property whose GroupIds is
        // missing or blank returns early.
        if (toUsersCreatorParams!=null){
        	 //格式化配置属性
        	 AttributesString params = new AttributesString();
        	 params.setDelim(";");
        	 params.setAttributes(toUsersCreatorParams);
        	//获取组节点参数
        	String groupIds_tmp = params.getAttributeValue("GroupIds");
        	//判断是否有值
        	if(groupIds_tmp==null||(groupIds=groupIds_tmp.trim()).length()<=0)
        		return new Users(null, 1, 1);
        }
		// The trimmed ID list is handed over as one string, commas included, for example
		// 111,222,333.
		return FlowUserHelper.getDeptMgrsByGrpIds(groupIds);

	}

}
