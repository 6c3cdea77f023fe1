/*
 * Stores each crawled post for one account. visit looks for a mapping row keyed by account key and
 * platform post id. If one exists, it only refreshes the retweet flag and the comment and repost
 * counts. If not, it builds a content record, saves the mapping row, saves a record for a
 * retweeted original when there is one, and saves the content record last. Errors after the log
 * output are caught per post so the crawl keeps going, and a mapping row already saved is then
 * deleted so the post is tried again later.
 */
package com.calbedor.scm.sdk.crawler.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.domain.ISCMMicroContentMgr;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.AccountMicroContent;
import com.calbedor.scm.persistent.SCMMicroContent;
import com.calbedor.scm.persistent.SCMRetweededMC;
import com.calbedor.scm.sdk.crawler.IWeiboVisitor;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 访问者接口对应的实现类
 */
public class WeiboVisitorImpl implements  IWeiboVisitor{
    
    /**
     * Static and not final, so each constructor overwrites it with the system config value, using
     * the current value as the default; every instance sees the last value read.
     */
    private static String SCM_WEIBO_SOURCE = "官网门户管家";
    
    /**
     * Group id given to every newly created content record.
     */
    private static final int SCM_DEFAULT_GROUP_ID = 0x0001;
    /**
     * Joins the thumbnail and medium picture URLs into the single picture field.
     */
    private static final String PIC_SEPERATOR = ";";//图片分割符
    
    private static Logger logger = Logger.getLogger(WeiboVisitorImpl.class);
    
    private Account m_oAccount;
    
    private ISCMMicroContentMgr m_oSCMMicroContentMgr = null;
    
    /**
     * Bound with the account key and the platform post id, in that order.
     */
    private static final String SQL_EXISTS_MICROCONTENT = 
        "SELECT ACCOUNTMICROCONTENTID FROM XWCMACCOUNTMICROCONTENT where ACCOUNTID=? AND MICROCONTENTID=?";
    
    /**
     * 类的构造器
     * @param _oAccount 当前抓取的账号
     * @throws WCMException 
     */
    public WeiboVisitorImpl(Account _oAccount) throws WCMException{
        m_oAccount =  _oAccount;
        m_oSCMMicroContentMgr = (ISCMMicroContentMgr)DreamFactory.createObjectById("ISCMMicroContentMgr");
        // Writes the static field, so it changes the value for every existing instance too.
        SCM_WEIBO_SOURCE = ConfigServer.getServer().getSysConfigValue("SCM_WEIBO_SOURCE", SCM_WEIBO_SOURCE);
    }
    
    /**
     * 输出到控制台进行跟踪(调试用)
     * @param _oMC 微博内容
     */
    private void printInfo(MicroContent _oMC){
        System.out.println("=======================================");
        logger.info(_oMC.getUser());
        logger.info("["+_oMC.getUser().getName() + "] : "+_oMC.getContent());
        logger.info("CommentCount:"+_oMC.getCommentCount()+"; RepostCount:"+_oMC.getRepostCount()+"; source:"+ _oMC.getSource());
        System.out.println("++++++++++++++++++++++++++++++++++++++++");
    }
    
    /**
     * 实现微博的访问信息
     */
    public void visit(MicroContent _oMC) {
        if(_oMC == null)
            return;
        
        // This call is outside the try block, so an exception raised here propagates to the
        // crawler instead of being logged.
        printInfo(_oMC);
        
        AccountMicroContent oAccountMC = null;
        try {//try-catch 防止某一条数据错误直接影响爬取主流程
            
            //判断是否已存在
            List loArgs = new ArrayList();
            loArgs.add(m_oAccount.getKey());
            loArgs.add(_oMC.getId());
            // Any value above zero is taken as the id of an existing mapping row; otherwise a new
            // record is created.
            int nId = DBManager.getDBManager().sqlExecuteIntQuery(SQL_EXISTS_MICROCONTENT, loArgs);
            if(nId > 0){ 
                // Only the flag and the counters are refreshed; the stored content and pictures
                // stay as first saved.
                AccountMicroContent oAMC = AccountMicroContent.findById(nId); 
                //如果已经存在，更新转发、评论计数
                oAMC.setIsRetweeted(_oMC.isRetweeted());
                oAMC.setCommentCount(_oMC.getCommentCount());
                oAMC.setRepostCount(_oMC.getRepostCount());
                oAMC.save(User.getSystem());
                
                return;
            }
                            
            //如果不存在，保存微博内容
            SCMMicroContent oSCMMC = SCMMicroContent.createNewInstance();
            // The id must be assigned here because the mapping row copies it before the content
            // record itself is saved.
            oSCMMC.setNextId();
            oSCMMC.setGroupId(SCM_DEFAULT_GROUP_ID);
            // A null or empty text is replaced by a fixed placeholder text.
            if(null!=_oMC.getContent() && !"".equals(_oMC.getContent()))
            	oSCMMC.setContent(_oMC.getContent());
            else oSCMMC.setContent("转发微博");
            oSCMMC.setSource(_oMC.getSource());
            oSCMMC.setPublishAccountIds(String.valueOf(m_oAccount.getId()));
            oSCMMC.setIsRetweeted(_oMC.isRetweeted());
            //保存图片
            if(!CMyString.isEmpty(_oMC.getThumbnailPic()) && !CMyString.isEmpty(_oMC.getBmiddlePic()))
                oSCMMC.setPicture(_oMC.getThumbnailPic()+PIC_SEPERATOR+_oMC.getBmiddlePic());
            oSCMMC.setCrUser(User.getSystem());
            Date dCreateTime =_oMC.getCreateDate();
            // A null create date throws here, before anything is saved, so the catch finds no
            // mapping to remove.
            oSCMMC.setProperty("CRTIME", new CMyDateTime(dCreateTime.getTime()));
                                
            //保存账号微博映射
            oAccountMC = AccountMicroContent.createNewInstance();
            oAccountMC.setAccountId(m_oAccount.getId());
            oAccountMC.setCommentCount(_oMC.getCommentCount());
            oAccountMC.setIsRetweeted(_oMC.isRetweeted());
            oAccountMC.setRepostCount(_oMC.getRepostCount());
            oAccountMC.setSCMMicroContentId(oSCMMC.getId());
            oAccountMC.setMicroContentId(_oMC.getId());
            oAccountMC.setProperty("CRTIME", new CMyDateTime(dCreateTime.getTime()));
            
            // The mapping row is saved before the content record, which is why the catch deletes
            // it when a later step fails.
            oAccountMC.save(User.getSystem());
            
            // The flag was copied from the crawled post above.
            if (oSCMMC.isRetweeted()){
            	MicroContent oOriginalMC = _oMC.getRetweetedMicroContent();
            	if (null != oOriginalMC){
            		SCMRetweededMC oSCMRMC =  SCMRetweededMC.createNewInstance();
            		//can't support the interface.The retweetMC field not support multi-retweeted relation.
                	//retweetMC's retweetMC is original microcontent,because the depth of retweetMC is 1  
                	if (oOriginalMC.isRetweeted()){
                		oOriginalMC = oOriginalMC.getRetweetedMicroContent();
                		oSCMRMC.setOriginalMCId(oOriginalMC.getId());
                	}
                	
                	oSCMRMC.setContent(oOriginalMC.getContent());
                	oSCMRMC.setMCId(oOriginalMC.getId());
                	oSCMRMC.setSCMMCId(oSCMMC.getId());
                	// The create date is copied into the persistence date type before being set.
                	CMyDateTime oCreateDate = new CMyDateTime();
                	oCreateDate.setDateTime(oOriginalMC.getCreateDate());
                	oSCMRMC.setCreateDate(oCreateDate);
                	
                	MicroUser oUser = oOriginalMC.getUser();
                	if (null!=oUser) oSCMRMC.setAccountNickName(oUser.getName());
                	oSCMRMC.setThumbnailPic(oOriginalMC.getThumbnailPic());
                	oSCMRMC.setBmiddlePic(oOriginalMC.getBmiddlePic());
                	oSCMRMC.setOriginalPic(oOriginalMC.getOriginalPic());
                	oSCMRMC.setSource(oOriginalMC.getSource());
                	
		                oSCMRMC.save(User.getSystem()); 
                	
                	// Points the content record at the same item the retweet record describes.
                	oSCMMC.setRetweetedID(oOriginalMC.getId());
            	}
            }
            // Saved last, after its mapping row and any retweet record.
            oSCMMC.save(User.getSystem());
        
        } catch (Exception e) {
            //捕获可能出现的异常(未指定异常), 防止影响主流程
            logger.error("处理微博信息["+_oMC.getContent()+"]时发生异常", e);
            // A mapping row left without its content row would mark the post as stored on every
            // later crawl, so it is removed and the next crawl tries the post again.
            if (oAccountMC != null) {
                // A failed delete is only logged, and the mapping row then stays in place.
                try {
                    oAccountMC.delete(User.getSystem());
                } catch (Exception ex) {
                    logger.error("删除微博映射[" + oAccountMC.getId() + "]失败", ex);
                }
            }
        }
        
    }

}
