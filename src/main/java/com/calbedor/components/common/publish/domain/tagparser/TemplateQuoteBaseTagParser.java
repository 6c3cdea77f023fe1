/*
 * Collects template quotes from a tag's subtree. setTagItem must be called first; analyzeQuotes
 * then asks a parser for each child tag and joins their results in child order. A null result
 * means no tag item was set, while an empty array means no child yielded any quote.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;

import java.util.List;

/**
 * 模板引用分析专用的TagParser
 */
public abstract class TemplateQuoteBaseTagParser extends BaseTagParser {

    private TagItem mItem;

    public void setTagItem(TagItem tagItem) {
        this.mItem = tagItem;

    }

    public TemplateQuote[] analyzeQuotes(IPublishFolder folder) throws WCMException {

        if (mItem == null) {
            return null;
        }

        TemplateQuote[] templateQuotes = new TemplateQuote[0];

        List<?> children = mItem.getChildren();
        int size = children.size();

        for (int i = 0; i < size; i++) {
            Object obj = children.get(i);

            // Plain text between tags is kept as String children and carries no quotes.
            if (obj instanceof String) {
                continue;
            }

            TagItem item = (TagItem) obj;
            String name = item.getName();

            ITagParser tagParser = TagParserFactory.createParserByName(name);
            if (tagParser == null) {
                // Any child tag without a parser aborts the whole analysis with WCMException code
                // 10.
                throw new WCMException(10,
                        "Unsupported tag <" + name + ">");
            }

            // The child parser needs its own tag before analyzeQuotes; a subclass that keeps this
            // method then recurses into that tag's children.
            tagParser.setTagItem(item);

            TemplateQuote[] tq = tagParser.analyzeQuotes(folder);

            // 将子分析器的结果与当前结果整合。
            if (tq != null) {
                // Grows by copying into a new array, older quotes first: 2 collected so far plus 3
                // from the child give 5.
                TemplateQuote[] newtq = new TemplateQuote[templateQuotes.length + tq.length];
                System.arraycopy(templateQuotes, 0, newtq, 0, templateQuotes.length);
                System.arraycopy(tq, 0, newtq, templateQuotes.length, tq.length);
                templateQuotes = newtq;
            }
        }

        return templateQuotes;
    }
}
