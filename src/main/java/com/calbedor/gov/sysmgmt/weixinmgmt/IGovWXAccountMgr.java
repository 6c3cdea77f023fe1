package com.calbedor.gov.sysmgmt.weixinmgmt;

import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Classification;
import com.calbedor.gov.sysmgmt.weixinmgmt.enums.WXAccountTypeEnum;
import com.calbedor.gov.sysmgmt.weixinmgmt.persistent.GovWxAccount;
import com.calbedor.gov.sysmgmt.weixinmgmt.persistent.GovWxAccounts;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * Persistence operations for WeChat accounts used by the service provider.
 */
public interface IGovWXAccountMgr {

	/**
	 * 按状态查询分类下的微信公众号
	 * 
	 * @param classification 分类
	 * @param filter 查询条件
	 * @param wxAccountTypeEnum 公众号状态
	 * @return 微信公众号集合
	 * @throws WCMException 
	 */
	public GovWxAccounts queryWXAccounts(Classification classification, WCMFilter filter, WXAccountTypeEnum wxAccountTypeEnum) throws WCMException ;

	/**
	 * 删除微信公众号
	 * 
	 * @param govWxAccount
	 * @param isErase
	 *            是否彻底删除
	 * @throws WCMException 
	 * @throws ParameterError 
	 */
	public void deleteWxAccount(GovWxAccount govWxAccount, boolean isErase) throws WCMException, ParameterError;
	
	/**
	 * 更改公众号状态
	 * @param govWxAccount 微信公众号
	 * @param wxAccountTypeEnum 目标状态
	 * @throws WCMException 
	 */
	public void changeAccountStatus(GovWxAccount govWxAccount, WXAccountTypeEnum wxAccountTypeEnum) throws WCMException;

}
