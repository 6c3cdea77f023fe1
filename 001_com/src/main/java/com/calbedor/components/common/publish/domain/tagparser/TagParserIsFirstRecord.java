/*
 * Renders its child tags only on records that start the list or a page, or with reverse=true only
 * on the other records. getPageSize takes the page size and start position from the nearest
 * enclosing tag that sets PageSize, Num or StartPos, and keeps them in instance fields. parse
 * compares the context's sequence number with that page size and with the record size of the
 * enclosing list.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.infra.common.WCMException;

import java.util.List;

import org.apache.log4j.Logger;

public class TagParserIsFirstRecord extends BaseTagParser {
    private static Logger logger = Logger.getLogger(TagParserIsFirstRecord.class);
    private static final int PAGE_SIZE_UNINITED=-1;
    private static final int PAGE_SIZE_NOT_SET=0;
    
    private int mStartPos = 0;
    /**
     * Stays -1 until getPageSize has found a tag item. After that it holds the resolved size,
     * where 0 means no size applies.
     */
    private int mPageSize = PAGE_SIZE_UNINITED;
    
    private static final int DEFAULT_PAGE_SIZE = 20;
    
    private int getPageSize(PublishTagContext context) throws WCMException{
        if(mPageSize!=PAGE_SIZE_UNINITED)
            return mPageSize;
        int nNum = -1;
        // Walks from this tag up through its ancestors, and PageSize beats Num on the same tag. A
        // tag that sets only StartPos ends the search with the size left at 0, and so does
        // reaching the top without a match.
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
        boolean bReverse = context.getAttribute("reverse",false);
        
        String[] result;
        if(!bReverse){
            // With record size 10 and no page size, indexes 1, 11 and 21 match. A page size of 4
            // adds 5, 9 and so on. With a record size of 1, 1%nRecordSize is 0, so every index
            // matches.
            if((nIndex%nRecordSize == 1%nRecordSize)||(nPageSize!=0&&(nIndex % nPageSize == 1))){
                TagItem oTagItem = context.getTagItem();
                List tagChildren = oTagItem.getChildren();
                result = TagParseHelper.parseItems(tagChildren, context);
            }else
                result = null;
        }
        else{
            // Reverse inverts the same test, so the children are rendered on every record that
            // does not start the list or a page.
            if((nIndex%nRecordSize == 1%nRecordSize)||(nPageSize!=0&&(nIndex % nPageSize == 1)))
                result = null;
            else{
                TagItem oTagItem = context.getTagItem();
                List tagChildren = oTagItem.getChildren();
                result = TagParseHelper.parseItems(tagChildren, context);
            }
        }
        
        return result;
    }
}
