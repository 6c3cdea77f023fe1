/*
 * Tag parser for the comment tag in published templates: on a document page it produces the
 * comment application's URL, or a single value when FIELD is set. parse resolves the application
 * base URL through four fallbacks in order: the tag's APPURL attribute, the COMMENT_APPURL system
 * setting, a component entry config's link path, then the site root domain. Without FIELD it
 * appends a 'comment?newsid=...&encoding=...&data=...' query. Its data is a signed NewsComment
 * built from the document's object, topic, channel and site relations and from the tag's
 * attributes. The default and SIGNDATA paths read the tag item stored by setTagItem, so it has to
 * be set before parse; clear drops it.
 */
package com.calbedor.components.comment.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.comment.domain.NewsComment;
import com.calbedor.components.comment.publish.helper.CommentParserEntity;
import com.calbedor.components.comment.publish.helper.CommentParserUtil;
import com.calbedor.components.common.conjection.persistent.EntryConfig;
import com.calbedor.components.common.conjection.service.IComponentEntryConfigService;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

public class XWCMTagParserComment implements ITagParser {
	private static Logger s_logger = Logger.getLogger(XWCMTagParserComment.class);

	private TagItem m_tagItem = null;
	// 当前页面的编码格式
	private String m_sCurrPageEncoding = "UTF-8";
	/**
	 * Built on the first getBeanInfo call and then shared by all instances.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	@Override
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_COMMENT");
			tbi.setDesc("TRS_COMMENT");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);
			tbai = new TagBeanAttrInfo();
			tbai.setName("COUNTER");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("CONTENTTYPE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("IPDISPLAYSTYLE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("TOPRANGE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("DISPLAYCOMMENT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("TOPICID");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("TOPICTITLE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("ENCODING");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("FIELD");
			tbai.setDesc("获取特殊的几个具体值");
			tbai.setRequired(false);
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			// Only these three values produce output; for any other FIELD value, parseField
			// returns an array whose single entry is null.
			tbai.setEnumValue(new String[] { "APPURL", "VERIFYCODEIMG", "SIGNDATA" });
			tbi.addAttrInfo(tbai);
			tbai = new TagBeanAttrInfo();
			tbai.setName("APPURL");
			tbai.setDesc("指定APPURL");
			tbai.setRequired(false);
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	@Override
	public void setTagItem(TagItem _item) {
		m_tagItem = _item;
	}

	@Override
	public void clear() {
		if (m_tagItem != null) {
			m_tagItem = null;
		}
	}

	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) {
		// The tag reports no template references.
		return null;
	}

	@Override
	public String[] parse(PublishTagContext _context) throws WCMException {
		IPublishElement element = _context.getUpperHost();
		if (element == null) {
			// A missing host element yields null instead of an error, while a host whose substance
			// is not a Document is rejected.
			return null;
		}
		if (!(element.getSubstance() instanceof Document)) {
			throw new WCMException(I18NMessage.get(XWCMTagParserComment.class,"XWCMTagParserComment.label1","当前的对象[")
					+ element + I18NMessage.get(XWCMTagParserComment.class,"XWCMTagParserComment.label2","]不是文档对象！"));
		}
		String result = _context.getAttribute("APPURL");
		// Each fallback is tried only while the value so far is empty.
		if (CMyString.isEmpty(result)) {
			result = ConfigServer.getServer().getSysConfigValue("COMMENT_APPURL", "");
		}
		if (CMyString.isEmpty(result)) {
			IComponentEntryConfigService configSrv = (IComponentEntryConfigService) DreamFactory
					.createObjectById("IComponentEntryConfigService");
			EntryConfig currConfig = configSrv.getTypedEntryConfig(4);
			// A missing entry config leaves result null, so the root-domain fallback is used.
			result = currConfig == null ? null : currConfig.getLinkPath();
		}
		if (CMyString.isEmpty(result)) {
			result = _context.getPathCompass().getRootDomain(_context.getRoot());
		}
		String field = _context.getAttribute("FIELD");
		if (!CMyString.isEmpty(field)) {
			// FIELD is handled before the trailing '/' is added, so FIELD=APPURL returns the base
			// URL exactly as resolved.
			return parseField(result, field, element);
		}
		Document doc = (Document) element.getSubstance();
		try {
			// Ensures a single '/' before the query, e.g. base 'app' gives
			// 'app/comment?newsid=12&encoding=UTF-8&data=...'.
			result = CMyString.setStrEndWith(result, '/');
			if (element.getEncoding() != null) {
				m_sCurrPageEncoding = element.getEncoding();
			}
			result += parseComment(doc, m_tagItem);
		} catch (Exception ex) {
			throw new WCMException(new StringBuilder().append("Failed to parse the  coment of document[")
					.append(doc.getId()).append("]!").toString(), ex);
		}

		return new String[] { result };
	}

	/**
	 * 对<TRS_COMMENT FIELD="..."></>字段的解析
	 * 
	 */
	private String[] parseField(String result, String field, IPublishElement _element) throws WCMException {
		String[] r = new String[1];
		String sField = field.toUpperCase();
		if ("APPURL".equals(sField)) {
			r[0] = result;
		} else if ("VERIFYCODEIMG".equals(sField)) {
			// The slash is added only when missing, so 'app' and 'app/' both give
			// 'app/cn/randCodeGen.jsp'.
			if (result.charAt(result.length() - 1) != '/') {
				result = result + '/';
			}
			result = result + "cn/randCodeGen.jsp";
			r[0] = result;
		} else if ("SIGNDATA".equals(sField)) {
			Document doc = (Document) _element.getSubstance();
			NewsComment newsComment = makeNewsComment(doc, m_tagItem);
			try {
				// Returns the same signed data that parseComment places in the data parameter.
				r[0] = newsComment.getDataWithSign();
			} catch (Exception e) {
				throw new WCMException("获取签名数据出现异常", e);
			}
		}
		return r;
	}

	private String parseComment(Document doc, TagItem _oTagItem) throws WCMException {
		String sCommentURL = null;
		try {
			NewsComment aComment = makeNewsComment(doc, _oTagItem);
			String sData = aComment.getDataWithSign();
			sCommentURL = new StringBuilder().append("comment?newsid=").append(doc.getId()).append("&encoding=")
					.append(m_sCurrPageEncoding).append("&data=").append(sData).toString();
			String sDisplayComment = _oTagItem.getAttribute("DISPLAYCOMMENT");
			if (sDisplayComment != null) {
				// Only 'false', in any case, adds '&displaycomment=0'; 'true' adds nothing,
				// another value throws, and an absent attribute skips this step.
				String sAppendParam = getIfDisplayCommentParam(sDisplayComment);
				sCommentURL += sAppendParam;
			}
		} catch (Exception ex) {
			// Validation errors from the helpers below are wrapped here and wrapped again by
			// parse.
			throw new WCMException("Failed to parse the comment tag!", ex);
		}
		return sCommentURL;
	}

	private NewsComment makeNewsComment(Document doc, TagItem _oTagItem) throws WCMException {
		NewsComment aComment = new NewsComment();
		aComment.setLimit(1);
		// 获取评论解析实体属性值（对象、主题、栏目、站点的所有关系）
		CommentParserEntity entity = CommentParserUtil.getCommentParserEntity(doc, _oTagItem);
		if (s_logger.isDebugEnabled()) {
			s_logger.info(new StringBuilder().append("Entity is : ").append(entity.toString()).toString());
		}
		aComment.setNewsId(entity.getId());
		aComment.setNewsTitle(entity.getTitle());
		aComment.setTopicId(entity.getTopicId());
		aComment.setTopicTitle(entity.getTopicTitle());
		aComment.setSiteId(entity.getSiteId());
		aComment.setChannelId(entity.getChannelId());
		// register the additional data
		int nPostCounter = _oTagItem.getIntAttribute("COUNTER", 0);
		// COUNTER 0, also the default when the attribute is absent, leaves no additional data; any
		// other value builds the semicolon-joined string in getAdditionalData.
		if (nPostCounter != 0) {
			String sAdditionalData = getAdditionalData(_oTagItem, nPostCounter);
			aComment.setAdditionalData(sAdditionalData);
		}
		return aComment;
	}

	/**
	 * 获取是否显示评论内容在列表中的附加参数。
	 * 
	 * @param sDisplayComment
	 *            评论内容是否显示在列表中的标记。true表示显示，false表示不显示。
	 * @return 标签属性TRS_COMMENT的DISPLAYCOMMENT生成的附加参数字串。
	 * @throws WCMException.
	 */
	private String getIfDisplayCommentParam(String sDisplayComment) throws WCMException {
		// Lower-cased first, so 'TRUE' and 'False' are accepted.
		sDisplayComment = sDisplayComment.toLowerCase();
		if (!sDisplayComment.equals("false") && !sDisplayComment.equals("true")) {
			throw new WCMException(new StringBuilder().append("invalid attribute value '").append(sDisplayComment)
					.append("' for DISPLAYCOMMENT of ").append("<TRS_COMMENT>!").toString());
		}
		String sAppendParam = sDisplayComment.equals("false") ? "&displaycomment=0" : "";
		return sAppendParam;
	}

	/**
	 * 生成由评论组件标签TRS_COMMENT其余附属参数构成的附加信息。
	 * 
	 * @param _oTagItem
	 *            评论组件标签对象。
	 * @param nPostCounter
	 *            是否自动记录评论次数标记。非0表示记录。
	 * @return 由标签TRS_COMMENT其余属性构成的附加信息。
	 * @throws WCMException.
	 */
	private String getAdditionalData(TagItem _oTagItem, int nPostCounter) throws WCMException {
		String sContentType = _oTagItem.getAttribute("CONTENTTYPE");
		String sTopRange = _oTagItem.getAttribute("TOPRANGE");
		// Defaults to 1 and, unlike CONTENTTYPE and TOPRANGE, is not checked against a list of
		// valid values.
		int nIPDisplayStyle = _oTagItem.getIntAttribute("IPDISPLAYSTYLE", 1);
		// An absent CONTENTTYPE defaults to JS, while a given value must pass NewsComment's check
		// or the tag fails.
		if (sContentType == null) {
			sContentType = "JS";
		} else if (!NewsComment.isValidContentType(sContentType)) {
			throw new WCMException(new StringBuilder().append("invalid attribute value '").append(sContentType)
					.append("' for CONTENTTYPE of ").append("<TRS_COMMENT>!").toString());
		}
		if (sTopRange == null) {
			sTopRange = "TIME";
		} else if (!NewsComment.isValidTopRange(sTopRange)) {
			throw new WCMException(new StringBuilder().append("invalid attribute value '").append(sTopRange)
					.append("' for TOPRANGE of ").append("<TRS_COMMENT>!").toString());
		}
		String sContentEncoding = _oTagItem.getAttribute("ENCODING");
		// Empty or absent ENCODING falls back to the page encoding taken from the element in
		// parse.
		if (CMyString.isEmpty(sContentEncoding)) {
			sContentEncoding = m_sCurrPageEncoding;
		}
		// 附加信息的格式:
		// 评论次数;内容格式Flag;排行榜依据;地址显示方式;内容生成按照的编码格式
		String sAdditionalData = new StringBuilder().append(nPostCounter).append(";").append(sContentType).append(";")
				.append(sTopRange).append(";").append(nIPDisplayStyle).append(";").append(sContentEncoding).toString();
		// Example: COUNTER=5 with no other attributes on a UTF-8 page gives '5;JS;TIME;1;UTF-8'.
		return sAdditionalData;
	}
}
