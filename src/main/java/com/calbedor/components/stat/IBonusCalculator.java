package com.calbedor.components.stat;

import com.calbedor.infra.common.WCMException;

/**
 * 绩效（奖励）计算器：按奖励规则计算发稿量和点击量的绩效，由DreamFactory以Id"IBonusCalculator"创建
 */
public interface IBonusCalculator {

	/**
	 * 按发稿量计算绩效
	 */
	public float caclulateIssuedAmountBonus(int nIssuedAmount) throws WCMException;

	/**
	 * 按点击量计算绩效
	 */
	public float caclulateHitsBonus(int nHitAmount) throws WCMException;
}
