/*
 * Turns an issued-article count or a hit count into bonus points using the tiered rules stored in
 * the bonus-rule table. Both methods query the rules of one BonusType through IBonusRuleMgr as the
 * system user, ordered by PRICEPERUNIT ascending, then add up, per rule, the part of the amount
 * that falls inside that rule's start,end range times its unit price. The two methods differ only
 * in the BonusType they filter on.
 */
package com.calbedor.components.stat;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * <p>Title: 奖励计算组件默认实现</p>
 */
public class BonusCalculator implements IBonusCalculator {
    private static Logger logger = Logger.getLogger(BonusCalculator.class);

	private IBonusRuleMgr m_oBonusRuleMgr;

	public BonusCalculator(){
		m_oBonusRuleMgr = (IBonusRuleMgr) DreamFactory.createObjectById("IBonusRuleMgr");
	}

	/**
	 * 根据指定的发文量,计算出计发行量奖励积分:
	 * <br/> 1). 首先,查询奖励表里的奖励规则;
	 * <br/> 2). 然后,根据发文量与奖励规则,计算出奖励积分
	 * @param nIssuedAmount 发文量
	 * @return 奖励积分
	 * @throws WCMException 统计数据库操作出错
	 */
	public float caclulateIssuedAmountBonus(int nIssuedAmount) throws WCMException {
		// Zero returns at once without querying the rules.
		if (nIssuedAmount==0)
			return 0f ;
		//查询奖励规则表里的所有的计发文量奖励规则
		User oSysteUser = User.getSystem();
		// Rules are read as the system user, so the result does not depend on who is logged in.
		WCMFilter oFilter = new WCMFilter("","BonusType = ?","PRICEPERUNIT ASC");
		oFilter.addSearchValues(BonusRule.ISSUEDAMOUNT_BONUS);
		BonusRules oRules = m_oBonusRuleMgr.query(oSysteUser, oFilter);
		if( oRules == null ) return 0f;
		int nStartInt = 0; // 发布量区间的开始
		int nEndInt = 0; // 发布量区间的结尾
		float fPricePerUnit = 0; // 发布量区间的单位价格
		float fBonusPrice = 0f; // 工作量奖励积分

		int nBonusSize = oRules.size();
		for (int i = 0; i < nBonusSize; i++) {
			BonusRule oRule = (BonusRule)oRules.getAt(i);
			if (oRule==null )
				continue;

	  		//获取有效的Range属性，判断是否为空
            String sRangeValue = oRule.getRange();
            if(CMyString.isEmpty(sRangeValue)){
            	logger.error("奖励规则【id=" + oRule.getId() +"】的奖励范围为空");
            	// An empty range becomes 0,0, which adds (0 - 0) * price, i.e. nothing, for any
            	// positive amount.
            	sRangeValue = "0,0";
            }
            //对Range属性进行分析
	        String[] sRanges = sRangeValue.split(",");
			nStartInt  = Integer.parseInt(sRanges[0]);
	  		//如果结尾区间为"#",即表示为无穷大
	        if ( sRanges[1].equalsIgnoreCase("#") ){
	            // A # end means no upper bound; Integer.MAX_VALUE makes the amount always fall
	            // inside the range.
	            sRanges[1] = "2147483647";
	        }
	        nEndInt = Integer.parseInt(sRanges[1]);
	  		fPricePerUnit = oRule.getPricePerUnit();

	  		//判断发布量是否处于该区间：

  			//不足起始点,不计算任何积分,直接进入下次循环
			if( nIssuedAmount <= nStartInt ) {
				// Amounts at or below the start earn nothing from this rule.
				continue;
			}

			//超过结束点,则计算到结束点
			if( nIssuedAmount > nEndInt ){
				// Example: rules 0,100 at 1.0 and 100,# at 2.0 with amount 150 give 100 * 1.0 here
				// for the first rule, then (150 - 100) * 2.0 = 100 below for the second, 200 in
				// total.
				fBonusPrice += (nEndInt - nStartInt) * fPricePerUnit;
				continue;
			}else{
				//计算 起始点到发布量之间
				fBonusPrice += (nIssuedAmount - nStartInt) * fPricePerUnit;
			}
		} //end for
		// The sum covers every matching tier, not only the one the amount ends in.
		return fBonusPrice;
	}

	/**
	 * 根据指定的点击量,计算出计点击量奖励积分:
	 * <br/> 1). 首先,查询奖励表里的奖励规则;
	 * <br/> 2). 然后,根据点击量与奖励规则,计算出奖励积分
	 * @param nHitAmount 点击量
	 * @return 奖励积分
	 * @throws WCMException 统计数据库操作出错
	 */
	public float caclulateHitsBonus(int nHitAmount) throws WCMException {
		if (nHitAmount==0)
			return 0f ;

		//查询奖励规则表里的所有的计点击量奖励规则
		User oSysteUser = User.getSystem();
		WCMFilter oFilter = new WCMFilter("","BonusType = ?","PRICEPERUNIT ASC");
		oFilter.addSearchValues(BonusRule.HITS_BONUS);
		BonusRules oRules = m_oBonusRuleMgr.query(oSysteUser, oFilter);
		if( oRules == null ) return 0f;

		int nStartInt = 0; // 点击量区间的开始
		int nEndInt = 0; // 点击量区间的结尾
		float fPricePerUnit = 0; // 点击量区间的单位价格
		float fBonusPrice = 0f; // 工作量奖励积分

		int nBonusSize = oRules.size();
		for (int i = 0; i < nBonusSize; i++) {
			BonusRule oRule = (BonusRule)oRules.getAt(i);
			if (oRule==null )
				continue;

	  		//获取有效的Range属性，判断是否为空
            String sRangeValue = oRule.getRange();
            if(CMyString.isEmpty(sRangeValue)){
            	logger.error("奖励规则【id=" + oRule.getId() +"】的奖励范围为空");
            	sRangeValue = "0,0";
            }
            //对Range属性进行分析
	        String[] sRanges = sRangeValue.split(",");
			nStartInt  = Integer.parseInt(sRanges[0]);
	  		//如果结尾区间为"#",即表示为无穷大
	        if ( sRanges[1].equalsIgnoreCase("#") ){
	            sRanges[1] = "2147483647";
	        }
	        nEndInt = Integer.parseInt(sRanges[1]);
	  		fPricePerUnit = oRule.getPricePerUnit();

	  		//判断点击量是否处于该区间：
  			//不足起始点,不计算任何积分,直接进入下次循环
			if( nHitAmount <= nStartInt ) {
				continue;
			}

			//超过结束点,则计算到结束点
			if( nHitAmount > nEndInt ){
				// Same tier sum as for issued amounts: a fully passed range adds its whole width
				// times its unit price.
				fBonusPrice += (nEndInt - nStartInt) * fPricePerUnit;
				continue;
			}else{
				//计算 起始点到点击量之间
				fBonusPrice += (nHitAmount - nStartInt) * fPricePerUnit;
			}
		} //end for
		return fBonusPrice;
	}

}
