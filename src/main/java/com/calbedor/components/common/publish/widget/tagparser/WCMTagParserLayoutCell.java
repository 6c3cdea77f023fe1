/*
 * Renders a layout cell by parsing its child items with the same context and returning their
 * output unchanged, so the cell adds no markup of its own.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.infra.common.WCMException;

/**
 * <p>
 * Title:布局单元格的置标解析器
 * </p>
 *
 */
public class WCMTagParserLayoutCell extends BaseTagParser {

  public String[] parse(PublishTagContext context) throws WCMException {
    return TagParseHelper.parseItems(context.getTagItem().getChildren(), context);
  }
}
