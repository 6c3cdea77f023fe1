/*
 * Stores memos and lists the login user's memos per object type and action type, newest first by
 * CrTime. saveMemo saves a memo, then re-reads that same list and trims entries beyond the fifth.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.gov.sysmgmt.chnlmgmt.enums.ActionTypeEnum;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Memo;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Memos;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class GovMemoMgr implements IGovMemoMgr
{

	/**
	 * 通过操作类型和对象类型查询该操作下的条数
	 * 
	 * @param oActionTypeEnum 操作类型
	 * @param objType 对象类型
	 * @param recentNum 最近显示的条数
	 * @throws WCMException
	 */
	public Memos queryMemos(ActionTypeEnum oActionTypeEnum,int objType,int recentNum) throws WCMException{
		Memos memos = queryMemos(oActionTypeEnum, objType);
		// Because the list is newest first, trimming from the end keeps the newest recentNum
		// entries: 8 memos with recentNum 3 lose indexes 7 down to 3. A recentNum of 0 or less
		// empties the list.
		for (int i = memos.size() - 1; i >= recentNum; i--)
		{
			memos.removeAt(i, false);
		}
		return memos;
	}
	
	/**
	 * 通过操作类型和对象类型当前用户查询记录
	 * 
	 * @param oActionTypeEnum 操作类型
	 * @param objType 对象类型
	 * @throws WCMException
	 */
	public Memos queryMemos(ActionTypeEnum oActionTypeEnum, int objType) throws WCMException{
		// 登陆用户
		User loginUser = ContextHelper.getLoginUser();
		// 查询记录
		WCMFilter wcmFilter = new WCMFilter("WCMMEMO"," OBJTYPE = ? AND ACTIONTYPE = ? AND CrUser = ? "," CrTime DESC ");
		wcmFilter.addSearchValues(objType);
		wcmFilter.addSearchValues(oActionTypeEnum.value);
		// Memos are matched to the user by login name, not by id.
		wcmFilter.addSearchValues(loginUser.getName());
		// 查询并返回
		Memos memos = Memos.openWCMObjs(loginUser, wcmFilter);
		return memos;
	}
	
	
	/**
	 * 保存备忘录,同时以每个用户，每类操作最多保存5个
	 * 
	 * @param memo 备忘录
	 * @throws WCMException
	 */
	public void saveMemo(Memo memo) throws WCMException
	{
		// 登陆用户
		User loginUser = ContextHelper.getLoginUser();
		// 保存备忘录
		memo.save(loginUser);
		
		// The re-read list includes the memo just saved. Items past index 4 are dropped with the
		// one-argument removeAt, unlike the removeAt(i, false) used in the listing method.
		Memos memos = queryMemos(ActionTypeEnum.getActionType(memo.getActionType()),memo.getObjType());
		if (memos.size() > 5)
		{
			for (int i = memos.size() - 1; i >= 5; i--)
			{
				memos.removeAt(i);
			}
		}
	}

}
