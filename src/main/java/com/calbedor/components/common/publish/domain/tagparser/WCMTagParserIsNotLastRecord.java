/*
 * Outputs a list tag's child content at every record that neither ends a page nor ends the list,
 * or, with reverse=true, only at those end records. Its normal-mode test is the complement of
 * TagParserIsLastRecord's normal mode. getPageSize resolves the page size and StartPos once per
 * instance by walking up the tag's parents, and parse checks the sequence number against them and
 * the list's record count.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 在列表中非每页最后一条记录处输出子内容；reverse为true时取反。
 */
public class WCMTagParserIsNotLastRecord extends BaseTagParser {
	private static Logger logger = Logger.getLogger(WCMTagParserIsNotLastRecord.class);

    private static final int PAGE_SIZE_UNINITED = -1;
	private static final int PAGE_SIZE_NOT_SET = 0;

	private int mStartPos = 0;

	private int mPageSize = PAGE_SIZE_UNINITED;

	private final static int DEFAULT_PAGE_SIZE = 20;

	/**
	 * 返回分页大小
	 * <li>如果找到了PageSize或Num属性，则为该属性值</li>
	 * <li>否则为0（没有标记时为-1）</li>
	 */
	private int getPageSize(PublishTagContext tagContext) throws WCMException {
	    // A value of 0 is cached too, so later calls skip the walk.
	    if (this.mPageSize != PAGE_SIZE_UNINITED) {
			return this.mPageSize;
		}

	    TagItem tagItem = tagContext.getTagItem();

		this.mPageSize = PAGE_SIZE_UNINITED;
		// The nearest tag wins: PageSize, then Num, then a bare StartPos, which stops the walk
		// with page size 0.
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

			// 向父标记中寻找
			tagItem = tagItem.getParent();
		}
		return this.mPageSize;
	}

	public String[] parse(PublishTagContext tagContext) throws WCMException {
		int pageSize = this.getPageSize(tagContext);

		int index = tagContext.getSequenceNumber();
		int recordSize = tagContext.getTagParser4List().getRecordSize();

		if (logger.isDebugEnabled()) {
			logger.debug("RecordSize:"+recordSize
						 +",PageSize:"+pageSize
						 +",Index:"+index+",StartPos:"+this.mStartPos);
		}

		boolean reverse = tagContext.getAttribute("reverse", false);

		String[] probeResult = null;

		if (!reverse) {
			// With recordSize 45, StartPos 0 and pageSize 20, every index except 20, 40 and 45
			// matches; pageSize 0 leaves only the list-end test.
			if ((index+this.mStartPos != recordSize) && (pageSize == 0 || index % pageSize != 0)) {
				probeResult = TagParseHelper.parseItems(tagContext.getTagItem().getChildren(),
						tagContext);
			}
		} else {
			// Reverse mode matches just those end records, which are 20, 40 and 45 in the same
			// example.
			if ((index+this.mStartPos == recordSize)	|| (pageSize != 0 && (index % pageSize == 0))) {
				probeResult = TagParseHelper.parseItems(tagContext.getTagItem().getChildren(),
						tagContext);
			}
		}

		return probeResult;
	}
}
