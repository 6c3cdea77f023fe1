/*
 * Crawls one account's timeline page by page and hands every non-null item to a visitor. The
 * content manager is built from the OAuth passed to the constructor. execute reads the paging
 * settings from the extra params and loops over pages through getWeiboInPage, which retries failed
 * requests by calling itself again. The retry counter is an instance field: execute resets it
 * before each page, and getWeiboInPage increments it.
 */
package com.calbedor.scm.sdk.crawler.impl;

import com.calbedor.scm.sdk.IMicroContentMgr;
import com.calbedor.scm.sdk.crawler.IWeiboVisitor;
import com.calbedor.scm.sdk.impl.TencentMicroContentMgr;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;
import com.calbedor.scm.sdk.model.OAuth;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 腾讯微博的抓取器
 */
public class TencentWeiboCrawler extends SCMWeiboCrawler {
    
    private static Logger logger = Logger.getLogger(TencentWeiboCrawler.class);
    /**
     * The two type bits are ORed for the default request type, 0x0001|0x0002 = 3, which asks for
     * both original and reposted items.
     */
    private final int TENCENT_TYPE_ORIGINAL = 0x0001;//原创
    private final int TENCENT_TYPE_REPOSTED = 0x0002;//转发
    
    private IMicroContentMgr m_oTencentMicroContentMgr;

    /** 请求数据时的休眠时间 默认是1s 这个值可调整 */
    public static  int SLEEP_MILLISECONDS_IN_EVERY_REQUEST = 1000; //ms
    /** 请求重试次数 */
    public static int MAX_REQUEST_RETRY_TIMES = 3;
    /**
     * Counts failed attempts for the current page only; execute sets it back to 0 before each
     * page.
     */
    private int m_nCurrRetryTimes = 0;
    
    public TencentWeiboCrawler(OAuth _oAuth) {
        super(_oAuth);
        
        m_oTencentMicroContentMgr = new TencentMicroContentMgr(_oAuth);
    }

    /**
     * 利用访问者模式抓取数据
     */
    public void execute(IWeiboVisitor _oVisitor){
        ExtraParams oEParams = this.getExtraParams();
        int nCurrPageIndex = oEParams.getParamAsInt("PageIndex", 0);
        int nPageSize = oEParams.getParamAsInt("PageSize", 70);
        // Page sizes above 70 are forced down to 70; the default is also 70.
        if(nPageSize > 70)//单页最多70 超过70强制转为70
            nPageSize = 70;
        int nPageNum = oEParams.getParamAsInt("PageNum", 10);
        int nPageFlag = oEParams.getParamAsInt("PageFlag",0);
        MicroContentWrapper oMCWrapper = null;
        boolean bAutomaticPaging  = true;//默认自动翻页
        int nLastPageIndex = 0;
        
        // Only consulted when PageFlag is 2. For example, PageIndex 0 and PageNum 10 give 10, so
        // pages 0 through 9 are fetched.
        nLastPageIndex = nCurrPageIndex + nPageNum;//确定爬取的页数
        // Any other flag value keeps automatic paging, where only the total count ends the loop.
        if(nPageFlag == 2){//指定页数
            bAutomaticPaging  = false;
        }
        
        while(true) {
            m_nCurrRetryTimes = 0;
        
            oMCWrapper = getWeiboInPage(nCurrPageIndex, nPageSize);
            // A null wrapper means the retries for this page ran out, so the remaining pages are
            // not fetched.
            if(oMCWrapper == null)
                return;
            
            List lstMcs = oMCWrapper.getMicroContents();
            MicroContent oMC = null;
            for(int nIdx=0;nIdx<lstMcs.size();nIdx++) {
                oMC = (MicroContent)lstMcs.get(nIdx);
                if(oMC != null)
                    _oVisitor.visit(oMC);
            }
            
            nCurrPageIndex ++;//页号加1 
            // For example, with size 70 and total 100: after page 0 the index is 1 and 0 > 100
            // fails; after page 1 it is 1*70 = 70, still not over; after page 2 it is 140 > 100,
            // so the loop stops after three pages.
            if(((nCurrPageIndex-1) * nPageSize) > oMCWrapper.getTotalNumber())//超出了总页数的要求
                break;
            if((!bAutomaticPaging) && nCurrPageIndex >= nLastPageIndex)//指定页数时 到达了页数要求
                break;
            
            //两次请求之间让线程稍微等等
            try {
                // The pause happens only between requests, never after the final page. An
                // interrupt is logged at debug level and the loop goes on.
                Thread.sleep(SLEEP_MILLISECONDS_IN_EVERY_REQUEST);
            } catch (InterruptedException e) {
                logger.debug("尝试线程睡眠时出现异常",e);
            }
        }
    }

    /**
     * Retries by recursion. With MAX_REQUEST_RETRY_TIMES 3, failures move the counter 0→1→2→3→4,
     * and the fifth failure sees 4 > 3 and returns null: five attempts in all.
     */
    private MicroContentWrapper getWeiboInPage(int _nCurrPageIndex,int _nPageSize){
        MicroContentWrapper oMCWrapper = null;
        ExtraParams oEParams = this.getExtraParams();
        int nContentType =  oEParams.getParamAsInt("type", TENCENT_TYPE_ORIGINAL|TENCENT_TYPE_REPOSTED );
        
        try {
            oMCWrapper = m_oTencentMicroContentMgr.getUserTimelineByType(nContentType, _nCurrPageIndex, _nPageSize, oEParams);
        } catch(Exception e) {
            if(m_nCurrRetryTimes > MAX_REQUEST_RETRY_TIMES) {
                logger.error("请求超出了尝试的最大次数["+MAX_REQUEST_RETRY_TIMES+"]",e);
                return null;
            }
            
            //异常重试
            m_nCurrRetryTimes++;
            // This retry pause is a fixed 1000 ms, separate from
            // SLEEP_MILLISECONDS_IN_EVERY_REQUEST.
            try{Thread.sleep(1000);}catch(InterruptedException ex){}
            return getWeiboInPage(_nCurrPageIndex,_nPageSize);
        }
        
        return oMCWrapper;
    }
    

}
