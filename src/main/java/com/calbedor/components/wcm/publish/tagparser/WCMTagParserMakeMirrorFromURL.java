/*
 * Turns a document into its published URL. parse takes a document id from the URL attribute, or
 * from the upper host when no URL is given, then reads DocPubURL from WCMChnlDoc for that id
 * within the root site. The ITagParser lifecycle methods do nothing, and main prints the id
 * extracted from a sample path.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.metadata.publish.PublishContentViewDataImpl;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WCMTagParserMakeMirrorFromURL implements ITagParser {
	public void clear() {
	}

	public TagBeanInfo getBeanInfo() {
		return null;
	}

	public void setTagItem(TagItem item) {
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder folder)
			throws WCMException {
		return null;
	}

	public String[] parse(PublishTagContext context) throws WCMException {
		int docId = 0;
		String url = context.getAttribute("URL");
		if (!CMyString.isEmpty(url)) {
			docId = makeDocId(url);
			// A URL with no numeric id in the recognized pattern is returned unchanged.
			if (docId == 0)
				return new String[] { url };
		} else {
			IPublishElement upperHost = context.getUpperHost();
			// Without a URL, the tag must run inside a document or metadata view context, whose id
			// is then used.
			if ((!(upperHost instanceof PublishContentDocumentImpl))
					&& (!(upperHost instanceof PublishContentViewDataImpl))) {
				throw new WCMException("当前置标使用的场景不对，需要在文档或元数据上下文下使用");
			}
			docId = upperHost.getId();
		}

		// The query filters on the root's id plus fixed Modal and DocStatus values, and its string
		// result is returned as is.
		String catchedUrl = DBManager
				.getDBManager()
				.sqlExecuteStringQuery(
						"select DocPubURL from WCMChnlDoc where DocId=? and SiteId=? and Modal=? and DocStatus=?",
						new int[] { docId, context.getRoot().getId(),
								3, 10 });

		return new String[] { catchedUrl };
	}

	private static int makeDocId(String url) {
		// For the sample path in main, the greedy groups leave group 1 as 1913798, the text before
		// the final dot. Text that is not numeric gives 0.
		Pattern p = Pattern.compile("(?im)/t.*_(.*)[\\.|_]");
		Matcher m = p.matcher(url);
		if (m.find()) {
			try {
				return Integer.parseInt(m.group(1));
			} catch (NumberFormatException e) {
				// 不是文档发布地址
				return 0;
			}
		}
		return 0;
	}

	public static void main(String[] args) {
		String r = "(?im)/t.*_(.*)[\\.|_]";
		Pattern p = Pattern.compile(r);
		String t = "/news/xzxw/whhb/201307/t20130730_1913798.htm";
		Matcher m = p.matcher(t);
		if (m.find())
			System.out.println("[" + m.group(1) + "]");
	}
}
