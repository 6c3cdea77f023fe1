/*
 * Implements IWeiboVisitor by logging each visited MicroContent through log4j: first user and
 * text, then comment count, repost count and source. Two separator lines printed to standard
 * output frame each entry. Keeps no state between visits.
 */
package com.calbedor.scm.sdk.crawler.impl;

import com.calbedor.scm.sdk.crawler.IWeiboVisitor;
import com.calbedor.scm.sdk.model.MicroContent;

import org.apache.log4j.Logger;

/**
 * 微博游览者跟踪者，用来跟踪IWeiboCrawler的微博游览
 * 
 */
public class WeiboVisitorTracer implements IWeiboVisitor
{
    private static Logger logger = Logger.getLogger(WeiboVisitorTracer.class);

    public WeiboVisitorTracer()
    {
    }

    public void visit(MicroContent content)
    {
        System.out.println("=======================================");
        // content must be non-null, because its getters are called directly.
        logger.info(content.getUser() + ":" + content.getContent());
        logger.info("CommentCount:" + content.getCommentCount()
                + ";RepostCount:" + content.getRepostCount() + ";source:"
                + content.getSource());
        System.out.println("++++++++++++++++++++++++++++++++++++++++");
    }
}
