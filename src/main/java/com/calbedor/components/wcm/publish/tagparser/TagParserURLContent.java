/*
 * Implements the TRS_URLCONTENT tag: it fetches a URL over HTTP and outputs the response body,
 * optionally narrowed to the inner content of one named element. getBeanInfo declares the URL and
 * TAG attributes. parse expands page variables in the URL, splits off the query string, sends a
 * GET through CMy3WLib, and returns the text as a one-element array.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TagParserURLContent extends BaseTagParser {

	private static Logger logger = Logger
			.getLogger(TagParserURLContent.class);

	@Override
	public TagBeanInfo getBeanInfo() {
		// A new description is built on every call; nothing is cached.
		TagBeanInfo tagBeanInfo = null;
		// 本标签需要的标签bean对象.
		tagBeanInfo = new TagBeanInfo();
		tagBeanInfo.setName("TRS_URLCONTENT");
		tagBeanInfo.setDesc("TRS_URLCONTENT");
		tagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);

		// 要获取内容的URL
		TagBeanAttrInfo urlAttrInfo = new TagBeanAttrInfo();
		urlAttrInfo.setName("URL");
		urlAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(urlAttrInfo);

		// 获取URL内容中置标的内容
		TagBeanAttrInfo tagAttrInfo = new TagBeanAttrInfo();
		tagAttrInfo.setName("TAG");
		tagAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagAttrInfo);
		return tagBeanInfo;
	}

	public String[] parse(PublishTagContext pContext) throws WCMException {
		String sURL = pContext.getAttribute("url");
		if (logger.isDebugEnabled())
			logger.debug("获取地url属性:" + sURL);
		IPublishFolder pageFolder = pContext.getPageFolder();
		HashMap cacheHash = new HashMap();
		// Page variables resolve to the page folder's root id as SITEID and the folder's own id as
		// CHANNELID.
		cacheHash.put("SITEID", String.valueOf(pageFolder.getRoot().getId()));
		cacheHash.put("CHANNELID", String.valueOf(pageFolder.getId()));
		sURL = CMyString.parsePageVariables(sURL, cacheHash);
		if (logger.isDebugEnabled()) {
			logger.debug("SiteId:" + pageFolder.getRoot().getId()
					+ ";ChannelId:" + pageFolder.getId());
			logger.debug("解析后的url地址:" + sURL);
		}
		String baseUrl = sURL;
		String paramStr = "";
		// Splits at the first '?': "page.jsp?a=1&b=2" gives base "page.jsp" and parameters
		// "a=1&b=2". A '?' at position 0 is not split off.
		int index = sURL.indexOf("?");
		if (index > 0) {
			baseUrl = sURL.substring(0, index);
			paramStr = sURL.substring(index + 1);
		}

		String body = "";
		try {
			body = CMy3WLib.doGet(baseUrl, paramStr).getBodyAsString();

			String tagName = pContext.getAttribute("tag");
			if (!CMyString.isEmpty(tagName)) {
				// After the name, the pattern needs a space or '>', so "<div>" and "<div id=x>"
				// match but "<divx>" does not. The lazy group stops at the first closing tag,
				// ignoring case and spanning lines.
				String target = "<" + tagName + "(?: [^>]*>|>)(.*?)</" + tagName
						+ ">";
				Pattern p = Pattern.compile("(?is)" + target);
				Matcher m = p.matcher(body);
				// With no match, the full body is output.
				if (m.find())
					body = m.group(1);
			}
		} catch (Exception e) {
			// Any failure, in the fetch or the pattern, is only logged. The output is then the
			// empty string, or the full body if the fetch had already succeeded.
			logger.error("获取url内容失败！", e);
		}

		return new String[] { body };
	}
}
