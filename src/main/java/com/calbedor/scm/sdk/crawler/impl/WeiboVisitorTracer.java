/*
 * Visitor that logs each post's author, text, comment and repost counts between separator lines on
 * standard output, and stores nothing.
 */
package com.calbedor.scm.sdk.crawler.impl;

import com.calbedor.scm.sdk.crawler.IWeiboVisitor;
import com.calbedor.scm.sdk.model.MicroContent;

import org.apache.log4j.Logger;

/**
 * 访问者接口对应的实现类 主要用于测试
 */
public class WeiboVisitorTracer implements  IWeiboVisitor{
    
    private static Logger logger = Logger.getLogger(WeiboVisitorTracer.class);

    public void visit(MicroContent _oMC) {
        System.out.println("=======================================");
       
        // There is no null check, so a null post raises an exception here, unlike
        // WeiboVisitorImpl, which returns early on null.
        logger.info(_oMC.getUser()+":"+_oMC.getContent());
        logger.info("CommentCount:"+_oMC.getCommentCount()+";RepostCount:"+_oMC.getRepostCount()+";source:"+ _oMC.getSource());
        System.out.println("++++++++++++++++++++++++++++++++++++++++");
    }

}
