/*
 * Exposes stop-word create, modify, query, lookup and batch delete to the web layer. Each public
 * method reads its arguments from the MethodContext. It lets administrators through and otherwise
 * needs a right from the IAuthServer, then acts on StopWord records and writes a system-management
 * operation log. Deleting each word is handed to the IStopWordMgr, whose Report is gathered into
 * one Reports batch, while saving and lookup work on StopWord directly.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.RightSysMgmtObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.StopWord;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.StopWords;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

/**
 * 功能：敏感词管理
 * 
 */
public class StopWordServiceProvider implements ISelfDefinedServiceProvider
{
	/**
	 * Both collaborators are looked up by id from DreamFactory, once per provider instance.
	 */
	private IStopWordMgr mStopWordMgr= (IStopWordMgr) DreamFactory.createObjectById("IStopWordMgr");
	private IAuthServer mOAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");
    /**
     * Written on every save, so modifying a word also resets its status to this value.
     */
    private static final int NORMAL_STATUS = 1;
    private static final String DELETE_STOPWORD = "删除敏感词";
    /**
     * Names of the request parameters read from the MethodContext.
     */
    public static class Parameters
    {
        /**
         * 敏感词ID
         */
        public static final String STOPWORDID = "STOPWORDID";
        /**
         * 以逗号分隔的敏感词ID
         */
        public static final String STOPWORDIDS = "STOPWORDIDS";
        /**
         * 敏感词
         */
        public static final String STOPWORD = "STOPWORD";
        /**
         * 级别
         */
        public static final String LEVEL = "LEVEL";
        /**
         * 用来替代敏感词的内容
         */
        public static final String SUBSTITUTE = "SUBSTITUTE";
        /**
         * 检索字段
         */
        public static final String SEARCHFIELDS = "SEARCHFIELDS";
        /**
         * 检索值
         */
        public static final String SEARCHVALUE = "SEARCHVALUE";
    }
    public StopWordServiceProvider()
    {
    }

    // 功能：保存敏感词
    public StopWord saveStopword(MethodContext methodContext) throws WCMException, ParameterError
    {
    	User loginUser = ContextHelper.getLoginUser();
        // STOPWORDID is required: a missing or non-numeric value throws NumberFormatException
        // before any rights check.
        int stopWordID = Integer.parseInt(methodContext
                .getValue(Parameters.STOPWORDID));
        String mStopWord = methodContext.getValue(Parameters.STOPWORD);
        int level = methodContext.getValue(Parameters.LEVEL, 0);
        String substitute = methodContext.getValue(Parameters.SUBSTITUTE);
        
        StopWord stopWord;
        CMyDateTime dateTime = CMyDateTime.now();
        String sOprKey;
		// Any id above 0 means modify. An id of 0 or below creates a new word, and that same id is
		// copied onto it before saving.
		if(stopWordID > 0)
        {
            stopWord = StopWord.findById(stopWordID);
            sOprKey = "configmgmt.stopword.modify";
        }
        else
        {
            stopWord = StopWord.createNewInstance();
            stopWord.setStopWordID(stopWordID);
            sOprKey = "configmgmt.stopword.create";
        }
		// 权限判断
      	if(!loginUser.isAdministrator()
				&& !mOAuthServer.hasRight(loginUser, this.getModuleRightObj(), sOprKey)			
				&& !mOAuthServer.hasRight(loginUser, stopWord, sOprKey))
		{
			throw new AuthError(I18NMessageProperties
					.get("StopWordServiceProvider.no.right.save.stopword"));
		}
     	
        // A substitute that still contains the word is refused, since replacing the word would
        // leave it in the text. For example, word "ab" with substitute "xaby" fails, while "**"
        // passes.
        if(substitute != null && substitute.contains(mStopWord))
        {
            throw new ParameterError(I18NMessageProperties.get("StopWordServiceProvider.substitute.cannot.contains.stopword"));
        }
        stopWord.setStopWord(mStopWord);
        stopWord.setLevel(level);
        stopWord.setOPerUser(loginUser.getName());
        stopWord.setOPerTime(dateTime);
        stopWord.setStatus(NORMAL_STATUS);
        // An empty substitute is skipped rather than written, so on modify the previous substitute
        // stays.
        if(!CMyString.isEmpty(substitute))
            stopWord.setSubstitute(substitute);
        // The log is written only after save returns, so a failed save leaves no log entry. The id
        // test is repeated to pick the modify or create wording.
        stopWord.save();
        if(stopWordID > 0)
        	SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil
				.getLogUser(), "修改敏感词",
				"修改了敏感词[" + stopWord.getStopWord() + "][敏感词ID=" + stopWord.getId() + "]", "");
        else
        	SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil
				.getLogUser(), "新建敏感词", 
				"新建了敏感词[" + stopWord.getStopWord() + "][敏感词ID=" + stopWord.getId() + "]", "");
        return stopWord;
    }

    /**
     * 功能： 查询敏感词
     * 
     * @param methodContext
     */
    public StopWords queryStopwords(MethodContext methodContext) throws Exception
    {
       StopWords stopWords = query(methodContext);
       addLog(stopWords);
        return stopWords;
    }
    
	private void addLog(StopWords stopWords) {
		StringBuilder stopWordNames = new StringBuilder();
		// Null entries are skipped, and names are joined with commas, so "a" and "b" give "a,b,"
		// before the trailing comma is removed.
		for(int i = 0 ; i < stopWords.size() ; i++){
			StopWord stopWord = (StopWord) stopWords.getAt(i);
			if(stopWord != null){
				stopWordNames.append(stopWord.getStopWord()).append(",");
			}
		}
		if(stopWordNames.length() > 0){ // 去除最后一个逗号
			stopWordNames = stopWordNames.deleteCharAt(stopWordNames.length() - 1);
		}
		// One log line is written per query, even when nothing matched.
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil
				.getLogUser(), "查询敏感词", 
				"查询结果[敏感词IDs=" + CMyString.showNull(stopWords.getIdListAsString()) + "][敏感词" + stopWordNames + "]", "");
		
	}

    private StopWords query(MethodContext methodContext) throws Exception
    {
        User loginUser = ContextHelper.getLoginUser();
        WCMFilter filter = new WCMFilter();
        StopWords stopWords = null;

        int level = methodContext.getValue(Parameters.LEVEL,-1);
		// 权限判断
		String sOprKey = "configmgmt.stopword";
		// Unlike saving, the fallback right here is checked on the user alone rather than on a
		// specific word, since no word has been loaded yet.
		if(!loginUser.isAdministrator()
				&& !mOAuthServer.hasRight(loginUser, this.getModuleRightObj(), sOprKey) 
				&& !mOAuthServer.hasRight(loginUser, sOprKey))
		{
			throw new AuthError(I18NMessageProperties.get("StopWordServiceProvider.no.right.query.stopword"));
		}
        // Only a positive LEVEL filters, so both the default -1 and 0 list every level.
        if(level > 0)
        {
            filter.setWhere("level = ?");
            filter.addSearchValues(level);
        }

        // Request-supplied conditions for WCMSTOPWORD are merged first, then newest-first ordering
        // by opertime, and then the page index and size come from the request.
        WCMFilter extFilter = WCMServiceHelper.makeExtraWCMFilter(methodContext ,"WCMSTOPWORD");
        filter.mergeWith(extFilter);
        WCMFilter orderFilter = new WCMFilter();
        orderFilter.setOrder("opertime desc");
        filter.mergeWith(orderFilter);
        filter.setCurrPage(methodContext.getPageIndex());
        filter.setPageSize(methodContext.getPageSize());
        stopWords = StopWords.openWCMObjs(loginUser, filter);
        return stopWords;
    }

    public StopWord findStopwordById(MethodContext methodContext) throws WCMException, ParameterError
    {
        User loginUser = ContextHelper.getLoginUser();
        // Follows the same required-integer rule as saveStopword and needs the same query rights
        // as listing.
        int stopWordID = Integer.parseInt(methodContext
                .getValue(Parameters.STOPWORDID));
		// 权限判断
		String sOprKey = "configmgmt.stopword";
		if(!loginUser.isAdministrator()
				&& !mOAuthServer.hasRight(loginUser, this.getModuleRightObj(), sOprKey) 
				&& !mOAuthServer.hasRight(loginUser, sOprKey))
		{
			throw new AuthError(I18NMessageProperties.get("StopWordServiceProvider.no.right.query.stopword"));
		}
        // 功能：根据敏感词ID获取敏感词详细信息
        StopWord stopWord = StopWord.findById(stopWordID);
        // An unknown id is a ParameterError here, whereas batch delete records it as a failed
        // report.
        if(stopWord == null)
        {
            throw new ParameterError(I18NMessageProperties.get("StopWordServiceProvider.invalid.id",stopWordID));
        }
        SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil
				.getLogUser(), "查找敏感词",
				"查找结果[敏感词ID=" + stopWord.getId() + "][敏感词=" + stopWord.getStopWord() + "]", "");
        return stopWord;
    }

    /**
     * 功能：删除敏感词
     * 
     * @param methodContext
     */
    public Reports removeStopwords(MethodContext methodContext) throws WCMException, ParameterError
    {
        User loginUser = ContextHelper.getLoginUser();
        String stopWordIDs = methodContext.getValue(Parameters.STOPWORDIDS);
        // The ids are split on bare commas and each piece is parsed as is. So "3, 4" fails on " 4"
        // with NumberFormatException, by which point the earlier ids have already been processed.
        String[] tempStopWordIDs = stopWordIDs.split(",");

        Reports reports = new Reports(DELETE_STOPWORD);
        String operKey = "configmgmt.stopword.remove";
        // Each id is handled on its own: a rights failure adds a failed report and the loop moves
        // on to the next id.
        for(int i = 0; i < tempStopWordIDs.length; i++)
        {
        	StopWord stopWord = StopWord.findById(Integer.parseInt(tempStopWordIDs[i]));
        	// 权限判断
        	if(!loginUser.isAdministrator()
    				&& !mOAuthServer.hasRight(loginUser, this.getModuleRightObj(), operKey)
    				&& !mOAuthServer.hasRight(loginUser, stopWord, operKey ))
    		{
        		reports.addFailedReport(I18NMessageProperties
						.get("StopWordServiceProvider.no.right.remove.stopword"), null);
    		}else
    		{
	            // A word that does not exist is still passed to eraseStopwords, which returns the
	            // failure report for it.
	            reports.addReport(mStopWordMgr.eraseStopwords(stopWord , tempStopWordIDs[i]));
	            // 敏感词不存在时已记入失败报告，不再记录删除日志
	            if(stopWord != null)
					SimpleLogServer.operation(
							LogConstant.Module.SYSTEMMANAGEMENT.desc,
							LogUserUtil.getLogUser(),
							"删除敏感词",
							"删除了敏感词["
									+ stopWord.getStopWord()
									+ "][敏感词ID="
									+ stopWord.getId()
									+ "]", "");
	        }
        }
        return reports;
    }
    
    /**
	 * 获得模块定义的操作权限
	 * @return
	 * @throws WCMException
	 */
	private CMSObj getModuleRightObj() throws  WCMException
	{
		// A new RightSysMgmtObj is made on each call and used as the module-level target of the
		// rights checks.
		return RightSysMgmtObj.createNewInstance();
	}
}
