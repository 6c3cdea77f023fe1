package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.StopWord;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.Report;

/**
 * eraseStopwords takes the id separately, so a failure report can still name it when the stop word
 * object is absent.
 */
public interface IStopWordMgr
{

    /**
     * 功能：删除StopWord
     * @param _oStopWord
     * @param _oStopWordID
     * @return
     * @throws WCMException 
     */
    public Report eraseStopwords(StopWord _oStopWord, String _oStopWordID) throws WCMException;

    /**
     * 功能：生成操作结果报告
     * @param _oStopWord
     * @param _oStopWordID
     * @param _oAction
     * @return
     */
    public Report setResult(String _oStopWord, int _oStopWordID, String _oAction);

}
