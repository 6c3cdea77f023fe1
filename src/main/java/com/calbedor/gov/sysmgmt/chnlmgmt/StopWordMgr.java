/*
 * Deletes a stop word as the logged-in user and turns the outcome into a Report built through
 * setResult.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.StopWord;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.Report;

public class StopWordMgr implements IStopWordMgr
{
    public StopWordMgr()
    {
    }

    /**
     * 功能： 删除Stopword
     * @see com.calbedor.gov.sysmgmt.chnlmgmt.IStopWordMgr#eraseStopwords(com.calbedor.gov.sysmgmt.chnlmgmt.persistent.StopWord, String)
     */
    @Override
    public Report eraseStopwords(StopWord _oStopWord , String _oStopWordID) throws WCMException
    {
        Report report = null;
        User loginUser = ContextHelper.getLoginUser();
        
        // A null word is not thrown as an error. It yields a type 5 report whose title carries the
        // requested id string, so batch callers can record the miss and go on.
        if(_oStopWord == null)
        {
        	report = setResult(String.format("删除敏感词[ID=%s]失败", _oStopWordID), 5, "敏感词不存在");
        }
        else
        {
	        _oStopWord.delete(loginUser);
	        // Success gives a type 3 report whose detail is the literal text "null", not a null
	        // reference.
	        report = setResult(String.format("删除敏感词[%s]成功", _oStopWord.getStopWord()), 3, "null");
        }

        return report;
    }

    @Override
    public Report setResult(String _title , int _type , String _detail)
    {
        // Arguments are reordered for the Report constructor, which takes the type first, then the
        // title and detail.
        Report report = new Report(_type, _title, _detail);
        return report;
    }
}
