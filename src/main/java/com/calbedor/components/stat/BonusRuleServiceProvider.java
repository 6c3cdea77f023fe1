/*
 * Gives service access to bonus rules: delete and save are open only to administrators, query is
 * open to any logged-in user, and lookup by id is not supported. Delete builds a BonusRules
 * collection from the request ids, save builds or loads a BonusRule and fills it from the request,
 * and both hand the work to the IBonusRuleMgr created in the constructor, which checks the range
 * before writing.
 */
package com.calbedor.components.stat;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * <p> Title: 奖励积分服务提供者</p>
 * <p> Description: 奖励积分服务提供者</p>
 */
public class BonusRuleServiceProvider implements IGlueServiceProvider {

    private IBonusRuleMgr m_oBonusRuleMgr = null;

    public BonusRuleServiceProvider() {
        m_oBonusRuleMgr = (IBonusRuleMgr) DreamFactory.createObjectById("IBonusRuleMgr");
    }

    /** 不支持按id获取奖励规则对象，始终返回null */
    public Object findById(MethodContext oContext) throws Throwable {
        // Callers always receive null, even for an existing id.
        return null;
    }

    /** 不支持按id获取多个奖励规则对象，始终返回null */
    public Object findByIds(MethodContext oContext) throws Throwable {
        return null;
    }

    /** 删除奖励规则（多个奖励规则） */
    public void delete(MethodContext oContext) throws Throwable {
		User oUser = getLoginUser();

        // The administrator check runs before any rule is loaded.
        if (!oUser.isAdministrator()){
            throw new WCMException(1002,
                    "用户[" + oUser + "]不是管理员，没有删除奖励规则的权限！");
        }

		BonusRules oRules = BonusRules.findByIds(oUser, oContext.getObjectIds());
		m_oBonusRuleMgr.delete(oUser, oRules);
    }

    /** 根据条件，获取最新的奖励规则列表对象 */
    public Object query(MethodContext oContext) throws Throwable {
    	// Query applies only the caller-supplied filter, with no permission check of its own.
    	WCMFilter oFilter = oContext.getExtraWCMFilter();
        BonusRules oRules = m_oBonusRuleMgr.query(getLoginUser(),oFilter);
        return oRules;
    }

    /** 保存奖励规则（仅管理员可操作） */
	public int save(MethodContext oContext) throws Throwable {
		User oUser = getLoginUser();

        if (!oUser.isAdministrator()){
            throw new WCMException(1002,
                    "用户[" + oUser + "]不是管理员，没有新增或修改奖励规则的权限！");
        }

		BonusRule oRule = null;
		int nObjectID = oContext.getObjectId();
		
		//先获取，如果为0，则是新增模式；否则是修改模式
		if (nObjectID==0){
			// ObjectId 0 means a new rule; any other id must already exist.
			oRule = BonusRule.createNewInstance();
		}
		else{
			oRule = BonusRule.findById(nObjectID);
			if (oRule==null)
				throw new WCMException("指定的奖励规则不存在![ObjectId="+nObjectID+"]");
		}

		//设置属性
		oRule = (BonusRule)WCMAJAXServiceHelper.setWCMObjectProperties(oUser, oContext, oRule, 
				new String[]{"ObjectId"});

		// The manager rejects a malformed range here, after the request properties have been
		// copied onto the rule.
		m_oBonusRuleMgr.save(oUser, oRule);
		return oRule.getId();
	}

    /*================================================*/
    /** 以JWCM登录用户身份执行接口方法 */
    private User getLoginUser()  {
    	// Every method reads the current user through this helper.
    	return ContextHelper.getLoginUser();
    }
}
