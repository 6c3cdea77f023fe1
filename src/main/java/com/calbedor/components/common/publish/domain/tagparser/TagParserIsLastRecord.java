/*
 * Outputs a list tag's child content at the last record of each page and at the last record of the
 * list, or, with reverse=true, at all other records. getPageSize resolves the page size and
 * StartPos once per instance by walking up the tag's parents. parse then tests the current
 * sequence number against both the page size and the enclosing list's record count.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 在列表每页的最后一条记录处输出子内容；reverse为true时取反。
 */
public class TagParserIsLastRecord extends BaseTagParser {
    private static Logger logger = Logger.getLogger(TagParserIsLastRecord.class);

    private static final int PAGE_SIZE_UNINITED = -1;
    private static final int PAGE_SIZE_NOT_SET = 0;

    private int mStartPos = 0;

    private int mPageSize = PAGE_SIZE_UNINITED;

    private final static int DEFAULT_PAGE_SIZE = 20;

    /**
     * 向上查找PageSize或Num属性作为分页大小，同时取得StartPos。
     */
    private int getPageSize(PublishTagContext tagContext) throws WCMException {
        // A value of 0 is cached too, so the parent walk runs only once per instance.
        if (this.mPageSize != PAGE_SIZE_UNINITED) {
            return this.mPageSize;
        }

        TagItem tagItem = tagContext.getTagItem();

        this.mPageSize = PAGE_SIZE_UNINITED;
        // The nearest tag wins: PageSize first, then Num (each also reading StartPos, default 0),
        // then a bare StartPos, which stops the walk with page size 0. If no ancestor matches, the
        // page size ends as 0 and StartPos stays 0.
        while (tagItem != null) {
            this.mPageSize = tagItem.getIntAttribute("PageSize", PAGE_SIZE_NOT_SET);
            if (this.mPageSize != PAGE_SIZE_NOT_SET) {
                this.mStartPos = tagItem.getIntAttribute("StartPos", 0);
                break;
            }

            this.mPageSize = tagItem.getIntAttribute("Num", PAGE_SIZE_NOT_SET);
            if (this.mPageSize != PAGE_SIZE_NOT_SET) {
                this.mStartPos = tagItem.getIntAttribute("StartPos", 0);
                break;
            }

            int startPos = tagItem.getIntAttribute("StartPos", PAGE_SIZE_UNINITED);
            if (startPos != PAGE_SIZE_UNINITED) {
                this.mStartPos = startPos;
                break;
            }

            tagItem = tagItem.getParent();
        }
        return this.mPageSize;
    }

    public String[] parse(PublishTagContext tagContext) throws WCMException {
        int pageSize = this.getPageSize(tagContext);

        int index = tagContext.getSequenceNumber();
        int recordSize = tagContext.getTagParser4List().getRecordSize();

        if (logger.isDebugEnabled()) {
            logger.debug("RecordSize:" + recordSize
                    + ",PageSize:" + pageSize
                    + ",Index:" + index
                    + ",StartPos:" + this.mStartPos);

        }

        boolean reverse = tagContext.getAttribute("reverse", false);

        String[] probeResult = null;

        if (!reverse) {
            // StartPos shifts the list-end test. With recordSize 45, StartPos 0 and pageSize 20,
            // indices 20, 40 and 45 match; with StartPos 5, the end test hits index 40 instead of
            // 45.
            if ((index + this.mStartPos == recordSize)
                    || (pageSize != 0)
                    && (index % pageSize == 0)) {
                probeResult = TagParseHelper.parseItems(tagContext.getTagItem().getChildren(),
                        tagContext);
            }
        } else {
            // Exact complement of the normal-mode test, so each record is output in exactly one of
            // the two modes.
            if ((index + this.mStartPos != recordSize)
                    && (pageSize == 0 || !(index % pageSize == 0))) {
                probeResult = TagParseHelper.parseItems(tagContext.getTagItem().getChildren(),
                        tagContext);
            }
        }

        return probeResult;
    }
}
