/*
 * Returns the publish URL (DocPubURL) stored in the database for one document. The document is
 * taken either from the URL attribute, by reading the id out of its file name, or from the current
 * host, which must be document or metadata content. A URL with no readable id comes back
 * unchanged, and any other host throws a WCMException. The lookup keeps only rows whose channel
 * belongs to the root site, and whose Modal and DocStatus match the fixed values in the query. The
 * other interface methods keep no state and return null.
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

/**
 * <p>
 * Title: 置标解析器-镜像路径
 * </p>
 * <p>
 * Description: <br>
 * 通过置标的使用场景或参数指定的文档的URL路径获取其镜像路径，镜像路径以数据库中实际存储为准，场景有两种<br>
 * 	1.未指定URL参数时，用在文档或元数据上下文中，根据当前文档ID获取镜像路径<br>
 *   2.参数指定文档的URL时，先通过文档的URL算出文档的ID，再根据文档ID获取镜像路径；算不出ID时原样返回URL<br>
 * </p>
 */
public class WCMTagParserMakeMirrorFromURL implements ITagParser {

	/**
	 * 构造函数
	 */
	public WCMTagParserMakeMirrorFromURL() {

	}

	/**
	 * 释放相关资源
	 */
	public void clear() {

	}

	/**
	 * 返回属性列表
	 */
	public TagBeanInfo getBeanInfo() {
		return null;
	}

	/**
	 * 设置通用置标
	 */
	public void setTagItem(TagItem _item) {

	}

	/**
	 * 用于在初始化阶段便预内存（无须每次生成的时候都分析一次）标签的模板片段引用信息
	 * 
	 * @param _root
	 * @return
	 * @throws WCMException
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
			throws WCMException {
		return null;
	}

	/**
	 * 执行置标解析并返回解析结果
	 */
	public String[] parse(PublishTagContext _context) throws WCMException {
		int nDocId = 0;
		String sURL = _context.getAttribute("URL");
		// 如果配置了URL参数，则根据URL获取文档ID，优先级高
		if (!CMyString.isEmpty(sURL)) {
			// makeDocId returns 0 when the pattern does not match, and 0 is treated here as "no
			// id".
			nDocId = makeDocId(sURL);
			if (nDocId == 0) {
				return new String[]{sURL};
			}
		} 
		// 如果没有配置URL参数，则使用当前上下文获取文档ID
		else {
			IPublishElement element = _context.getUpperHost();
			if ((element instanceof PublishContentDocumentImpl) || (element instanceof PublishContentViewDataImpl)) {
				nDocId = ((IPublishElement) element).getId();
			} else {
				// Only these two host types are accepted, so folders and other elements stop
				// publishing with this exception.
				throw new WCMException("当前置标使用的场景不对，需要在文档或元数据上下文下使用");
			}
		}

		DBManager dbMgr = DBManager.getDBManager();
		// Parameters bind in order: document id, root site id, the two Modal values, then
		// DocStatus.
		String sMirrorURL = dbMgr
						.sqlExecuteStringQuery(
								"select DocPubURL from WCMChnlDoc a where DocId=? and exists(select 1 from WCMChannel b where b.SiteId=? and b.ChannelId=a.ChnlId) and Modal in(?, ?) and DocStatus=?",
								new int[] { nDocId, _context.getRoot().getId(), 1, 3, 10 });
		return new String[] { sMirrorURL };
	}

	/**
	 * 根据URL获得文档ID
	 * 
	 * @param _sURL
	 * @return
	 */
	private static int makeDocId(String _sURL) {
		// The greedy prefix picks the last underscore followed by digits, a dot and at least one
		// more character. For example, /news/t20130730_1913798.htm?rand=9.1 yields 1913798,
		// because the final dot in 9.1 has no underscore and digits before it.
		String sReg = "(?im).*_([\\d]+)\\..+$";
		Pattern pattern = Pattern.compile(sReg);
		Matcher matcher = pattern.matcher(_sURL);
		// 如果找到了，返回匹配到的文档ID
		if (matcher.find()) {
			// A digit run outside the int range makes parseInt throw NumberFormatException.
			return Integer.parseInt(matcher.group(1));
		}
		return 0;
	}

	/**
	 * Runs the same pattern on a sample URL and prints the captured id in brackets.
	 */
	public static void main(String[] args) {
		String sTestData = "/news/xzxw/whhb/201307/t20130730_1913798.htm?rand=9.1";
		String sReg = "(?im).*_([\\d]+)\\..+$";
		Pattern pattern = Pattern.compile(sReg);
		Matcher matcher = pattern.matcher(sTestData);

		// 如果找到了，输出匹配的部分
		if (matcher.find()) {
			System.out.println("[" + matcher.group(1) + "]");
		}
	}
}
