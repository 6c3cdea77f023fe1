/*
 * Ajax service that saves and deletes the rights an operator holds on content objects, where the
 * operator is a group, a role or a user. Each change passes two checks. First, the login user must
 * administer the operator. Second, the login user must hold a right value on the target object
 * that depends on its type: 7 for a WebSite, 55 for a Channel and 59 otherwise. Saving answers
 * with the saved right ids, and deleting answers with the operator's remaining right value on the
 * object.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.RoleAuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

public class AuthServiceProvider implements ISelfDefinedServiceProvider{
	/**
	 * 保存操作人的权限
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public String saveOperatorRights(MethodContext oContext) throws Exception{
		User loginUser = getLoginUser();
		
		//检验当前操作的Operator
		CMSObj oOperator = makeOperator(oContext);
		
		//验证登录用户是否是URL地址中指定的Operator的管理人员(可以为这个Operator设置权限)
		validLoginUserIsAdminOfOperator(loginUser,oOperator);
		
		//开始保存
		String strVal = oContext.getValue("RightsXML");
		XmlObject[] rowRights = new XmlToRightConvertor(2).convertXml(strVal,null);
		Right newRight = null;
		int nMaxSaveCount = rowRights.length;
		StringBuffer out = new StringBuffer(nMaxSaveCount*5);
		// Each row is checked and saved before the next row is read, so a failure on a later row
		// leaves the earlier rows saved.
		for(int i = 0; i < nMaxSaveCount; i++){
			newRight = (Right)(rowRights[i].getCurrentObj());
			
			//验证登录用户是否有权限给这个对象设置权限
			//需要特殊处理:站点和栏目所需的权限值不同
			CMSObj oAuthedObj = makeObject(newRight.getObjType(),newRight.getObjId());
			int nRightAppliedValueForObj = 59;
			if(oAuthedObj instanceof WebSite) nRightAppliedValueForObj = 7;
			else if(oAuthedObj instanceof Channel) nRightAppliedValueForObj = 55;
			
			if(!AuthServer.hasRight(loginUser,oAuthedObj,nRightAppliedValueForObj)){
				throw new WCMException(I18NMessage.get(AuthServiceProvider.class,"AuthServiceProvider.label2","您没有权限给当前对象设置权限！(操作人=")+loginUser+I18NMessage.get(AuthServiceProvider.class,"AuthServiceProvider.label3",",对象=")+oAuthedObj+")");
			}
			
			// A new right gets the operator named in the request. An existing right is checked
			// against the operator it already belongs to and must pass validCanEditAndLock for the
			// login user before it is saved.
			if(newRight.isAddMode()){
				newRight.setOperator(oOperator);
			}else{
				validLoginUserIsAdminOfOperator(loginUser,newRight.getOperator());
				newRight.validCanEditAndLock(loginUser);
			}
			newRight.save(loginUser);

			// Example: saving three rows whose ids are 5, 8 and 9 returns "5,8,9".
			if(i > 0) out.append(",");
			out.append(newRight.getId());
		}
		oContext.setReturnHTML(true);
		return out.toString();
	}
	
	public String deleteOperatorRight(MethodContext oContext)throws Exception{
		User loginUser = getLoginUser();
		
		Right oRight = Right.findById(oContext.getObjectId());
		if(oRight == null){
			throw new WCMException(I18NMessage.get(AuthServiceProvider.class,"AuthServiceProvider.label1","指定的Right对象不存在![ID=")+oContext.getObjectId()+"]");
		}
		
		//验证登录用户是否是URL地址中指定的Operator的管理人员(可以为这个Operator设置权限)
		CMSObj oOperator = oRight.getOperator();
		validLoginUserIsAdminOfOperator(loginUser,oOperator);

		//验证登录用户是否有权限给这个对象设置权限
		//需要特殊处理:站点和栏目所需的权限值不同
		CMSObj oAuthedObj = makeObject(oRight.getObjType(),oRight.getObjId());
		int nRightAppliedValueForObj = 59;
		if(oAuthedObj instanceof WebSite) nRightAppliedValueForObj = 7;
		else if(oAuthedObj instanceof Channel) nRightAppliedValueForObj = 55;
		
		if(!AuthServer.hasRight(loginUser,oAuthedObj,nRightAppliedValueForObj)){
			throw new WCMException(I18NMessage.get(AuthServiceProvider.class,"AuthServiceProvider.label2","您没有权限给当前对象设置权限！(操作人=")+loginUser+I18NMessage.get(AuthServiceProvider.class,"AuthServiceProvider.label3",",对象=")+oAuthedObj+")");
		}
		
		
		//删除这个权限
		oRight.delete(loginUser);
		oContext.setReturnHTML(true);
		// The value is read after the delete, so it reflects the operator's remaining rights on
		// the object.
		return AuthServer.getRightValue(oAuthedObj,oOperator).toString();
	}
	
	
	private CMSObj makeOperator(MethodContext oContext)throws WCMException{
		//检验当前操作的Operator
		int nOperatorId = oContext.getValue("OperatorId",0);
		int nOperatorType = oContext.getValue("OperatorType", 0);
		// Type and id both default to 0 when absent, and a lookup that finds nothing throws with
		// both values.
		CMSObj oOperator = (CMSObj)BaseObj.findById(nOperatorType, nOperatorId);
		if(oOperator == null){
			throw new WCMException(I18NMessage.get(AuthServiceProvider.class,"AuthServiceProvider.label4","找不到指定的Operator[Type=")+nOperatorType+",Id="+nOperatorId+I18NMessage.get(AuthServiceProvider.class,"AuthServiceProvider.label5","]或许被删除？"));
		}
		return oOperator;
	}
	
	private CMSObj makeObject(int nObjectType,int nObjectId)throws WCMException{
		//检验当前操作的Object
		CMSObj oObject = (CMSObj)BaseObj.findById(nObjectType, nObjectId);
		if(oObject == null){
			throw new WCMException(I18NMessage.get(AuthServiceProvider.class,"AuthServiceProvider.label6","找不到指定的Object[Type=")+nObjectType+",Id="+nObjectId+I18NMessage.get(AuthServiceProvider.class,"AuthServiceProvider.label5","]或许被删除？"));
		}
		return oObject;
	}
	
	private void validLoginUserIsAdminOfOperator(User operator,CMSObj oOperatorObj)throws WCMException{
		//验证登录用户是否是URL地址中指定的Operator的管理人员(可以为这个Operator设置权限)
		if(operator.isAdministrator()) return;

		//如果不是Admin(Administrator),则需要验证其是否是要修改的Operator的管理人员
		boolean bIsOperatorAdmin = false;
		// Any other operator type leaves the flag false and ends in the exception below, since
		// only administrators returned early.
		switch (oOperatorObj.getWCMType()) {
		//用户组:管理员/父组管理员可以管理
		case Group.OBJ_TYPE:
			bIsOperatorAdmin = isAdminOfGroup(operator, (Group)oOperatorObj);
			break;
		//角色:需要拥有该角色的相应权限
		case Role.OBJ_TYPE:
			// A role can be managed when the login user holds right 11 on it through
			// RoleAuthServer.
			bIsOperatorAdmin = RoleAuthServer.hasRight(operator, (Role)oOperatorObj, 11);
			break;
		//用户:其所属组(并包含父)管理员可以管理
		case User.OBJ_TYPE:
			// A user can be managed when any of its groups, or any ancestor of one, is
			// administered by the login user; the loop stops at the first match.
			Groups oGroups = ((User)oOperatorObj).getGroups();
			int nGroups = oGroups.size();
			Group oGroup = null;
			for(int i=0 ; i < nGroups; i++){
				oGroup = (Group)oGroups.getAt(i);
				if( oGroup == null) continue;

				bIsOperatorAdmin = isAdminOfGroup(operator, oGroup);
				if(bIsOperatorAdmin) break;
			}
			break;
		default:
		}
		
		//验证，如果不为授权人的管理员则给予相应提示
		if(!bIsOperatorAdmin){
			throw new WCMException(I18NMessage.get(AuthServiceProvider.class,"AuthServiceProvider.label7","用户[")+operator.getName()+I18NMessage.get(AuthServiceProvider.class,"AuthServiceProvider.label8","]没有权限管理")+oOperatorObj+"！");
		}
	}
	
	/**
	 * Walks from the group up through its parents until one has the operator as administrator or
	 * the chain ends in null. Example: the target is in group C and the login user administers C's
	 * parent B; the check fails on C, the recursion reaches B and returns true.
	 */
	private boolean isAdminOfGroup(User operator,Group group)throws WCMException{
		//如果为空,返回false
		if(group == null) return false;
		//如果为Group的管理员,返回true
		if(group.isAdministrator(operator)) return true;
		
		return isAdminOfGroup(operator,group.getParent());
	}
	
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}
}
