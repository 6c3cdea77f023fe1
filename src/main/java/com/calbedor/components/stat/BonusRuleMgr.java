/*
 * Stores and removes bonus rules for the service and calculator layers. Both save paths check the
 * start,end range through validRange before writing, and query opens a BonusRules collection
 * straight from the given filter.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * <p>
 * Title: 奖励规则管理对象
 * </p>
 * 
 */
public class BonusRuleMgr implements IBonusRuleMgr {

	/** 删除奖励规则 */
	public boolean delete(User oUser, BonusRules oRules) throws WCMException {
		// A null collection counts as a successful delete.
		if (oRules == null)
			return true;

		// 删除所有奖励规则
		int nSize = oRules.size();
		// Goes from the last index to the first; null entries are skipped.
		for (int i = nSize - 1; i >= 0; i--) {
			BonusRule oRule = (BonusRule) oRules.getAt(i);
			if (oRule == null)
				continue;// 不在删除之列
			oRule.delete(oUser);
		}
		return true;
	}

	/** 根据条件，获取最新的奖励规则列表对象 */
	public BonusRules query(User oUser, WCMFilter oFilter) throws WCMException {
		BonusRules oRules = BonusRules.openWCMObjs(oUser, oFilter);
		return oRules;
	}

	/**
	 * 保存奖励规则，并返回保存完毕后的对奖励规则对象
	 * 
	 * @param oUser
	 *            保存该奖励规则的用户对象
	 * @param nType
	 *            奖励规则类型
	 * @param sRange
	 *            奖励规则作用范围
	 * @param nPricePerUnit
	 *            奖励单位金额
	 * @return updated BonusRule 保存完毕后的对奖励规则对象
	 */
	public BonusRule save(User oUser, int nType, String sRange, float nPricePerUnit)
			throws WCMException {
		// Always builds a new rule, so this overload only inserts and never updates.
		BonusRule oBonusRule = new BonusRule();
		oBonusRule.setBonusType(nType);
		
		//判断范围是否有效
		if(!validRange(sRange))
        	throw new WCMException(
        	"保存奖励规则时失败，奖励范围必须是以逗号隔开的两个数值，并且第一个数小于第二个数！");
		oBonusRule.setRange(sRange);
		oBonusRule.setPricePerUnit(nPricePerUnit);

		oBonusRule.save(oUser);

		return oBonusRule;
	}

	/**
	 * 保存奖励规则对象，并返回保存完毕后的对奖励规则对象
	 * 
	 * @param oUser
	 *            保存该奖励规则的用户对象
	 * @param oBonusRule
	 *            被保存的奖励规则对象
	 * @return 已经保存过的奖励规则对象
	 */
	public BonusRule save(User oUser, BonusRule oBonusRule) throws WCMException {
	    
	    //判断范围是否有效
        if(!validRange(oBonusRule.getRange()))
        	throw new WCMException(
        	"保存奖励规则时失败，奖励范围必须是以逗号隔开的两个数值，并且第一个数小于第二个数！");
        
		// The range is checked before saving, so a rule with a bad range is never written.
		oBonusRule.save(oUser);
		return oBonusRule;
	}
	
	/** 判断范围是否有效, 格式为以"," 隔开的两个数值, 第一个数小于第二个数! */
    private boolean validRange(String sRange){
        // Needs exactly two comma-separated parts: 0,500 and 0,# pass, 500,500 and 0,500,900 fail;
        // a non-numeric part makes parseInt throw NumberFormatException.
        String[]sRanges = sRange.split(",");
        if(sRanges.length !=2){
            return false;
        }
        //如果结尾区间为"#",即表示为无穷大
        if ( sRanges[1].equalsIgnoreCase("#") ){
            // # stands for no upper bound, the same way the calculator reads it.
            sRanges[1] = "2147483647";
        }
        if(Integer.parseInt(sRanges[0]) >=Integer.parseInt(sRanges[1])){
            return false;
        }
        return true;
    }
}
