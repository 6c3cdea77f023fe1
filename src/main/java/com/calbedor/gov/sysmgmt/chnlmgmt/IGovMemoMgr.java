/*
 * Declares memo queries filtered by an ActionTypeEnum, either paged by index and size or limited
 * to one site id, plus a save for a single Memo.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.gov.sysmgmt.chnlmgmt.enums.ActionTypeEnum;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Memo;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Memos;
import com.calbedor.infra.common.WCMException;

public interface IGovMemoMgr
{
	public Memos queryMemos(ActionTypeEnum _ActionTypeEnum, int _nPageIndex, int _nPageSize) throws WCMException;
	public Memos queryMemos(ActionTypeEnum _ActionTypeEnum, int _nSiteId) throws WCMException;
	
	/**
	 * 功能： 保存操作建议
	 * @param _oMemo
	 * @throws WCMException
	 */
	public void saveMemo(Memo _oMemo) throws WCMException;
}
