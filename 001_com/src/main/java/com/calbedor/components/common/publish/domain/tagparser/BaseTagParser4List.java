/*
 * Renders list-style tags. parse checks the tag, has the subclass query its objects and wraps them
 * as publish elements. It then hands itself to TagParseHelper.parse4List and may append a "more"
 * link. The record methods step a cursor, m_nCurrPos, through that element list, stamping one
 * reused PublishTagContext with each record and a running sequence number. The fields hold
 * per-parse state, so an instance serves one list at a time.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.html.HtmlUtil;

/**
 * 抽象的列表类型的标签解析器
 * 
 */

public abstract class BaseTagParser4List extends BaseTagParser implements ITagParser4List {

	/**
	 * Only read here: it is set as the folder of every content record and is the target of the
	 * "more" link.
	 */
	protected IPublishFolder m_oCurrFolder;
	private IPublishElements m_contents;
	private int m_nCurrPos = 0;
	/**
	 * Counts only the non-null records handed out, so numbering stays 1, 2, 3 even when null
	 * entries are skipped.
	 */
	protected int m_nCurrNumber = 1; // 当前记录序号
	/**
	 * One context object is reused for every record, and each call overwrites its host and
	 * sequence number. A caller must finish with one record before asking for the next.
	 */
	private PublishTagContext m_nextRecordContext = null;

	/**
	 * 查询待解析的结果
	 */
	protected abstract CMSBaseObjs findObjects(PublishTagContext _context) throws WCMException;

	/**
	 * 判断是否符合条件
	 */
	protected abstract boolean isValidate(PublishTagContext _context) throws WCMException;

	/**
	 * 一般由TagParserFactory调用
	 */
	@Override
	public String[] parse(PublishTagContext _context) throws WCMException {
		// A list tag without children has no record template to repeat, so nothing is rendered.
		if (!_context.getTagItem().hasChildren())
			return null;
		if (!isValidate(_context))
			return null;

		//	查询待解析的结果，并绑定实例信息
		CMSBaseObjs oDefaultObjects = findObjects(_context); 
		m_contents = PublishElementFactory.makeElementsFrom(oDefaultObjects);
		m_nextRecordContext = new PublishTagContext(_context, _context
				.getTagItem(), this);

		String results[] = TagParseHelper.parse4List(_context.getTagItem(),
				_context, this);
		// The link is appended only when the helper returns exactly one string.
		if (results != null && results.length == 1) {
			if (_context.getAttribute("AUTOMORE", false)) {
				String sAutoMore = parseAutoMore(m_oCurrFolder, _context);
				if (sAutoMore != null) {
					results[0] += sAutoMore;
				}
			}
		}
		return results;
	}

	private String parseAutoMore(IPublishFolder _currFolder,
			PublishTagContext _context) throws WCMException {
		String sBegin = _context.getAttribute("BEGINMORE");
		String sEnd = _context.getAttribute("ENDMORE");
		String sText = _context.getAttribute("MORETEXT");
		String sTarget = _context.getAttribute("MORETARGET");
		String sExtra = _context.getAttribute("MOREEXTRA");
		if (sText == null || (sText = sText.trim()).length() == 0) {
			sText = I18NMessage.get(BaseTagParser4List.class, "BaseTagParser4List.label1",
					"\u66f4\u591a\u5185\u5bb9..."); // "更多内容..."
		}
		if (sTarget == null || (sTarget = sTarget.trim()).length() == 0) {
			sTarget = "_blank";
		}
		StringBuffer buff = new StringBuffer();
		try {
			String sUrl = _context.getPathCompass().getAbsoluteHttpPath(
					_currFolder);
			sUrl = HtmlUtil.calRelativePath(sUrl, _context.getPageHttpPath());
			// 替换BEGINMORE
			if (sBegin != null && sBegin.length() > 0) {
				// 小心的客户并不是什么都嫩给我们填
				buff.append(sBegin);
			}
			// Produces, for example, BEGINMORE + <A href="../news/" target="_blank"
			// MOREEXTRA>text</A> + ENDMORE, with MOREEXTRA inserted verbatim.
			buff.append("<A href=\"").append(sUrl);
			buff.append("\" target=\"").append(sTarget).append("\" ");
			if (sExtra != null) {
				buff.append(sExtra);
			}
			buff.append('>').append(sText).append("</A>");
			if (sEnd != null && sEnd.length() > 0) {
				buff.append(sEnd);
			}
			return buff.toString();
		} finally {
			buff.setLength(0);
		}
	}

	@Override
	public int getRecordSize() {
		return getObjectsSize();
	}

	private int getObjectsSize() {
		// Before parse has run there is no element list, so the size is 0.
		if (m_contents == null)
			return 0;
		return m_contents.size();
	}

	@Override
	public void setStartPos(int _nPos) {
		m_nCurrPos = _nPos;
	}

	@Override
	public PublishTagContext getNextRecordContext() throws WCMException {
		// Null ends the iteration once the cursor has passed the last element.
		if (m_nCurrPos >= getRecordSize())
			return null;
		try {
			// 依次取出下一个子结果
			IPublishElement element = m_contents.get(m_nCurrPos++);
			int size = m_contents.size();
			// Null entries are skipped. With [A, null, B] and the cursor at 1, get(1) is null,
			// get(2) yields B, and the cursor ends at 3.
			while (element == null && m_nCurrPos < size)
				element = m_contents.get(m_nCurrPos++);
			if (element == null)
				return null;
			if (element instanceof IPublishContent) {
				IPublishContent content = (IPublishContent) element;
				content.setFolder(m_oCurrFolder);
			}
			// 修改新PublishTagContext对象的属性值
			m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
			m_nextRecordContext.setUpperHost(element);
			return m_nextRecordContext;
		} catch (Exception ex) {
			// Any failure is rethrown with code 220 and the cursor position, which is already past
			// the element that failed.
			throw new WCMException(
					220,
					"Failed to get the tag context of next record at "
							+ m_nCurrPos, ex);
		}
	}

	@Override
	public PublishTagContext getDelegatedContext() {
		if (m_nCurrPos >= getRecordSize())
			return null;
		// Clears the host, so the returned context carries no record while still signalling that
		// records remain.
		m_nextRecordContext.setUpperHost(null);
		return m_nextRecordContext;
	}
	
	/**
	 * 根据当前_tagConext使其具体化，使用了递归，以至取下一条记录
	 * 
	 * @param _tagConext
	 * @return 具体化后的_tagConext
	 * @throws WCMException
	 */
	@Override
	public PublishTagContext substantiateContext(PublishTagContext _tagConext)
			throws WCMException {
		try {
			// 依次取出下一个子结果
			IPublishElement element = m_contents.get(m_nCurrPos++);
			// Null entries are skipped by recursing with the advanced cursor, one stack frame per
			// null.
			if (element == null)
				return substantiateContext(_tagConext);
			if (element instanceof IPublishContent) {
				IPublishContent content = (IPublishContent) element;
				content.setFolder(m_oCurrFolder);
			}
			// 修改新PublishTagContext对象的属性值
			_tagConext.setSequenceNumber(m_nCurrNumber++);
			_tagConext.setUpperHost(element);
			return _tagConext;
		} catch (Exception ex) {
			throw new WCMException(
					220,
					"Failed to get the tag context of next record at "
							+ m_nCurrPos, ex);
		}
	}
}
