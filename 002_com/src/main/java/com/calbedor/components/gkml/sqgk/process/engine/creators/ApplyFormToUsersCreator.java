/*
 * Works out the receivers of a flow step from an organization named in a field of the ApplyForm
 * attached to the flow content. createToUsers reads the Type, FieldName, Suffix and UserIds
 * settings from the creator config. getTrueGrpName then reads the organization path from the form,
 * and getGroup resolves that path to a Group by walking down from a root group that is cached per
 * instance. Type 1 picks one user whose name is derived from the group name. Type 2 keeps only
 * those of the configured user IDs that belong to the group. Every failed step returns an empty
 * Users.
 */
package com.calbedor.components.gkml.sqgk.process.engine.creators;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.cms.process.engine.AbstractToUsersCreator;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.components.gkml.sqgk.persistent.ApplyForm;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * 申请表中动态读取组织作为接收人创建器<BR>
 * 此类通过解析申请表的组织字段，经过类型判断后获取相应的用户集合
 */
public class ApplyFormToUsersCreator extends AbstractToUsersCreator{
	protected static Logger logger = Logger.getLogger(ApplyFormToUsersCreator.class);

	/**
	 * 创建接收人的具体实现代码
	 * @throws WCMException 当创建接收人过程中出现错误时将抛出此异常
	 */
	@Override
	public Users createToUsers(FlowContext _oFlowContext, ToUsersCreatorConfig _oCreatorConfig) throws WCMException {
		String sType = _oCreatorConfig.getAttribute("Type");
		// A missing or blank Type gives an empty result before any form or group lookup is done.
		if (sType == null || (sType = sType.trim()).length() <= 0) {
			return new Users(null, 1, 1);
		}
		// 获取申请表中指定字段，实际有效的组织名称
		String sGroupPath = getTrueGrpName(_oFlowContext, _oCreatorConfig);
		if (sGroupPath == null) {
			return new Users(null, 1, 1);
		}
		// 如果找不到对应的组织，直接返回空用户集合
		Group group = getGroup(sGroupPath);
		if (group == null) {
			return new Users(null, 1, 1);
		}
		// 根据组织与组织路径，获取该组织实际对应的名称(如:山西:运城市，可能返回:山西_运城市)
		String sActaulGName = getDealerName(group, sGroupPath);
		// Type values other than 1 or 2 fall through to the default branch and give an empty list.
		int nType = Integer.parseInt(sType);
		Users oUsers = null;
		switch (nType) {
			case 1 :
				// 按组织名称加后缀查找同名用户
				String sSuffix = CMyString.showNull(_oCreatorConfig.getAttribute("Suffix"), "");
				oUsers = new Users(null, 1, 1);
				// * 依据名称获取指定用户
				User oUser = User.findByName(sActaulGName + sSuffix);
				if (oUser != null)
					oUsers.addElement(oUser);
				break;
			case 2 :
				// 指定的用户中属于该组织的用户
				String sUserIds = _oCreatorConfig.getAttribute("UserIds");
				if (sUserIds == null || (sUserIds = sUserIds.trim()).length() <= 0) {
					return new Users(null, 1, 1);
				}
				// 返回这些用户ID中属于该组织的用户集合
				oUsers = Users.createNewInstance(null);
				// The first condition limits users to the configured comma-separated IDs, and the
				// second limits them to members of the group. For example, UserIds "3,5,8" and
				// group members 5, 8 and 9 give users 5 and 8.
				String sWhere = "userid in(" + sUserIds + ")" + " and userid in(" +
						"select wcmgrpuser.userid from wcmgrpuser " +
						"where wcmgrpuser.groupid=" + group.getId() + ")";
				WCMFilter filter = new WCMFilter("", sWhere, "");
				oUsers.open(filter);
				break;
			default :
				oUsers = new Users(null, 1, 1);
				break;
		}
		return oUsers;
	}

	/**
	 * 从流程引擎上下文中，获取有效的组织名称
	 * @param _oFlowContext 上下文
	 * @throws WCMException
	 * @return String
	 */
	private String getTrueGrpName(FlowContext _oFlowContext, ToUsersCreatorConfig _oCreatorConfig)
			throws WCMException {
		String sGroupName = _oCreatorConfig.getAttribute("FieldName");	//申请表单的组织字段
		if (sGroupName == null || (sGroupName = sGroupName.trim()).length() <= 0) {
			return null;
		}
		IFlowContent flowContent = null;
		String sActaulGName = sGroupName;
		// With no flow context or flow content, the FieldName value itself is used as the
		// organization path.
		if (_oFlowContext != null && ((flowContent = _oFlowContext.getFlowContent()) != null)) {
			try {
				CMSObj oCMSObj = flowContent.getSubinstance();
				// Any subinstance that is not an ApplyForm returns null, which the caller turns
				// into an empty result.
				if(oCMSObj instanceof ApplyForm){
					ApplyForm applyForm = (ApplyForm) oCMSObj;
					if (applyForm == null) {
						throw new WCMException("没有获取到上下文环境中的ApplyForm对象！");
					}
					sActaulGName = applyForm.getPropertyAsString(sGroupName);
					if (CMyString.isEmpty(sActaulGName)) {
						throw new WCMException("没有从上下文环境中的ApplyForm对象上，获取到名为[" + sGroupName
								+ "]的组织字段信息！（是否正确填写了该字段？）");
					}
					return sActaulGName;
				}
				return null;
			} catch (Exception ex) {
				sActaulGName = sGroupName;
			}
		}
		return sActaulGName;
	}
	
	private String sRootGroupDesc = "组织机构";
	private Group rootGroup = null;

	private Group getRootGroup() throws WCMException {
		// Only a found root is cached, so a missing root is queried again on every call.
		if (rootGroup == null) { // 避免重复到数据库中查询组织信息
			rootGroup = getGroup(sRootGroupDesc, 0);
		}
		return rootGroup;
	}
	
	/**
	 * 根据名称获取组织
	 * @param sGroupPath 支持路径组织查寻(每个级别的组织名称使用:分开),如山西:运城市
	 * @return 返回指定的组织对象
	 */
	private Group getGroup(String sGroupPath) throws WCMException {
		// A plain name matches a group of that name under any parent, and the first match is used.
		if (sGroupPath.indexOf(":") < 0) {
			return getGroup(sGroupPath, -1);
		} 
		Group root=getRootGroup();
		if (root == null)
			throw new WCMException("系统不存在名称为[" + sRootGroupDesc
					+ "]的组织");
		int nParentId = root.getId();
		Group group = null;
		String[] aGroupName = sGroupPath.split(":");
		// Each segment must be a child of the previous one. For "A:B", A is looked up under the
		// root and B under A. A segment that is not found stops the walk and returns null.
		for (int i = 0; i < aGroupName.length; i++) {
			group = getGroup(aGroupName[i], nParentId);
			if (group == null)
				break;
			nParentId = group.getId();
		}
		return group;
	}

	private Group getGroup(String sGroupName,int nParentId)throws WCMException{
		WCMFilter filter=new WCMFilter();
		StringBuffer sbWhere=new StringBuffer("gname=?");
		filter.addSearchValues(sGroupName);
		// A parent ID of -1 means no parent condition, while the root lookup passes 0 and so
		// matches parentid=0.
		if (nParentId!=-1){
			sbWhere.append(" and parentid=?");
			filter.addSearchValues(nParentId);
		}
		filter.setWhere(sbWhere.toString());
		
		Groups groups=Groups.openWCMObjs(ContextHelper.getLoginUser(), filter);	
		if (groups==null || groups.size()<=0) return null;
		return (Group)groups.getAt(0); 
	}


	/**
	 * 根据组织与组织路径，获取该组织实际对应的组织名称
	 * @param oGroup 组织
	 * @param sGroupPath 组织所对应的路径集合
	 * @return String
	 */
	private String getDealerName(Group oGroup, String sGroupPath) {
		if (sGroupPath.indexOf(":") < 0) 
			return sGroupPath;
		// A user named exactly like the group takes precedence. Otherwise the first segment is
		// joined to the group name, so "A:B:C" becomes "A_C".
		if (User.findByName(oGroup.getName())!=null) 
			return oGroup.getName();
		String[] aGroupName = sGroupPath.split(":");
		return aGroupName[0]+"_"+oGroup.getName();
	}
}
