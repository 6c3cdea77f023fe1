/*
 * Renders its child tags only on records that end the list or a page, or with reverse=true only on
 * the other records. getPageSize resolves the page size and start position by walking up the
 * enclosing tags and keeps them in instance fields. parse checks the context's sequence number,
 * shifted by the start position, against the list's record size, and the unshifted number against
 * the page size.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.infra.common.WCMException;

import java.util.List;

import org.apache.log4j.Logger;

public class TagParserIsLastRecord extends BaseTagParser {
    private static Logger logger = Logger.getLogger(TagParserIsLastRecord.class);
    private static final int PAGE_SIZE_UNINITED=-1;
    private static final int PAGE_SIZE_NOT_SET=0;
    
    private int mStartPos = 0;
    /**
     * Stays -1 until resolved. A value of 0 afterwards means no page size applies, and only the
     * end-of-list test remains.
     */
    private int mPageSize = PAGE_SIZE_UNINITED;
    
    private static final int DEFAULT_PAGE_SIZE = 20;
    
    private int getPageSize(PublishTagContext context) throws WCMException{
        if(mPageSize!=PAGE_SIZE_UNINITED)
            return mPageSize;
        int nNum = -1;
        // The nearest tag that sets PageSize, then Num, then StartPos decides. If no tag does, the
        // size ends at 0 and the start position stays 0.
        for(TagItem item = context.getTagItem();item!=null;item=item.getParent()){
            mPageSize = item.getIntAttribute("PageSize",PAGE_SIZE_NOT_SET);
            if(mPageSize!=PAGE_SIZE_NOT_SET){//PageSize
                mStartPos = item.getIntAttribute("StartPos",0);
                break;
            }
            nNum = item.getIntAttribute("Num",PAGE_SIZE_NOT_SET);
            if(nNum!=PAGE_SIZE_NOT_SET){//number
                mPageSize = nNum;
                mStartPos = item.getIntAttribute("StartPos",0);
                break;
            }
            int nStartPos = item.getIntAttribute("StartPos",PAGE_SIZE_UNINITED);
            if(nStartPos != PAGE_SIZE_UNINITED){
                mStartPos = nStartPos;
                break;
            }
        }
        return mPageSize;
    }
    
    public String[] parse(PublishTagContext context) throws WCMException {
        int nPageSize = getPageSize(context);
            
        int nIndex = context.getSequenceNumber();
        ITagParser4List myTagParserList = context.getTagParser4List();
        int nRecordSize = myTagParserList.getRecordSize();
        if (logger.isDebugEnabled())
            logger.debug("RecordSize:"+nRecordSize+",PageSize:"+nPageSize+",Index:"+nIndex+",StartPos:"+mStartPos);
        
        String[] result;
        boolean bReverse = context.getAttribute("reverse",false);
        if(!bReverse){
            // With start 0, record size 7 and page size 3, indexes 3, 6 and 7 match. A start
            // position of 2 moves the end-of-list match from 7 to 5.
            if((mStartPos+nIndex==nRecordSize)||(nPageSize!=0&&(nIndex%nPageSize==0))){
                TagItem oTagItem = context.getTagItem();
                List tagChildren = oTagItem.getChildren();
                result = TagParseHelper.parseItems(tagChildren, context);
            }else
                result = null;
        }else{
            // Reverse renders the children on every record that the test above rejects.
            if((mStartPos+nIndex==nRecordSize)||(nPageSize!=0&&(nIndex%nPageSize==0))){
                result = null;
            }else{
                TagItem oTagItem = context.getTagItem();
                List tagChildren = oTagItem.getChildren();
                result = TagParseHelper.parseItems(tagChildren, context);
            }
        }
        
        return result;
    }
}
