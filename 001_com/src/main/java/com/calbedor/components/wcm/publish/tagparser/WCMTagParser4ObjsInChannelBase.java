/*
 * Base for list tags that loop over the documents of a channel or folder. parse turns the host
 * channel into a publish folder and builds a query filter from WHERE, ORDER, SELECT, STARTPOS and
 * NUM. It asks a subclass for all contents in preview, or only published ones otherwise, and hands
 * itself to TagParseHelper.parse4List as the record source. The record methods share a cursor, a
 * 1-based sequence counter and one reusable PublishTagContext, so they only work between the fetch
 * and the clear that parse runs in its finally block. With AUTOMORE, a link to the folder may be
 * appended after the list.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

/**
 * 标签 TRS_CHANNEL_XXX_LIST 的父类，它用来循环生成栏目下或者文件夹下文档或子栏目的内容。<br>
 */
public abstract class WCMTagParser4ObjsInChannelBase extends
		WCMTagParser4FolderHostBase implements ITagParser4List {
	/**
	 * 临时标志：是否在文件夹中查找文档时，要设置文档所属文件夹，默认是设置一定要赋值的。
	 */
	protected boolean m_bForceSetCurrFolderOfContent = true;

	/**
	 * 类型标签属性的默认值：500
	 */
	private final static int ATTR_NUM_DEFAULTVALUE = 500;

	/**
	 * 该知识类所对应的发布栏目或文件夹
	 */
	protected IPublishFolder m_oCurrFolder;

	/**
	 * 存放查询到的文档
	 */
	private IPublishElements m_contents;

	/**
	 * 从0开始
	 */
	private int m_nCurrPos = 0;

	/**
	 * 从1开始
	 */
	protected int m_nCurrNumber = 1;

	/**
	 * 用于临时操作
	 */
	private PublishTagContext m_nextRecordContext = null;

	/**
	 * Cached cap on NUM from the template parse config, shared by all instances; 0 means not
	 * loaded yet, see getDefaultMaxNum.
	 */
	private static int m_nDefaultMaxNum = 0;

	/**
	 * 清化对象：主要是清除引用。
	 */
	public void clear() {
		if (m_tagItem != null)
			m_tagItem = null;

		if (m_oCurrFolder != null) {
			m_oCurrFolder = null;
		}

		// The cursor and the shared record context are reset only when a result list exists, while
		// the sequence counter below is reset in every case, so the next parse numbers from 1
		// again.
		if (m_contents != null) {
			m_contents.clear();
			m_nCurrPos = 0;

			m_nextRecordContext = null;
		}
		m_nCurrNumber = 1;
	}

	@Override
	protected int getQuoteType() {
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRecordSize() {
		return (m_contents == null) ? 0 : m_contents.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setStartPos(int _nPos) {
		m_nCurrPos = _nPos;
	}

	/**
	 * {@inheritDoc}
	 */
	public PublishTagContext getNextRecordContext() throws WCMException {
		// Null once the cursor has passed the end, which marks the list as exhausted.
		if (m_nCurrPos >= getRecordSize()) {
			return null;
		}

		try {
			// 取出文档, 并且循环下去, 直到不为空, 或超过记录数.
			IPublishContent content = (IPublishContent) m_contents
					.get(m_nCurrPos++);
			int size = m_contents.size();
			// Null entries are skipped: the cursor keeps advancing until a non-null content is
			// found or the list ends, e.g. entries [null, A] with the cursor at 0 yield A and
			// leave the cursor at 2.
			for (; (content == null) && m_nCurrPos < size; content = (IPublishContent) m_contents
					.get(m_nCurrPos++))
				;

			// Only nulls after the cursor give null. Below, when the force flag is off, a content
			// that already has a folder keeps it; otherwise it is pointed at the current folder.
			if (content == null) {
				return null;
			}

			// 重置文档的发布父文件夹
			if (m_bForceSetCurrFolderOfContent || content.getFolder() == null)
				content.setFolder(m_oCurrFolder);

			// The same context object is returned on every call with only its sequence number and
			// upper host replaced, so callers must use it before asking for the next record.
			m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
			m_nextRecordContext.setUpperHost(content);

			return m_nextRecordContext;
		} catch (Exception ex) {
			throw new WCMException(220,
					"Failed to get the tag context of next record at "
							+ m_nCurrPos, ex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public PublishTagContext getDelegatedContext() {
		if (m_nCurrPos >= getRecordSize()) {
			return null;
		}
		// Returns the shared context with no upper host, or null when no records remain; the
		// cursor is not moved.
		m_nextRecordContext.setUpperHost(null);
		return m_nextRecordContext;
	}

	/**
	 * {@inheritDoc}
	 */
	public PublishTagContext substantiateContext(PublishTagContext _tagConext)
			throws WCMException {
		try {
			// Unlike getNextRecordContext, this fills the caller's context, does not skip null
			// entries and always overrides the content's folder; a null entry ends in the
			// WCMException below.
			IPublishContent content = (IPublishContent) m_contents
					.get(m_nCurrPos++);
			// 临时用来重置文档的发布父文件夹
			content.setFolder(m_oCurrFolder);

			_tagConext.setSequenceNumber(m_nCurrNumber++);
			_tagConext.setUpperHost(content);

			return _tagConext;
		} catch (Exception ex) {
			throw new WCMException(220,
					"Failed to get the tag context of next record at "
							+ m_nCurrPos, ex);
		}
	}

	private void findFolder(PublishTagContext _context) throws WCMException {
		// A folder already resolved is kept until clear, so the lookup runs at most once per
		// parse.
		if (m_oCurrFolder != null)
			return;

		Channel channel;
		
		// A null host leaves m_oCurrFolder null and the context's upper folder unchanged.
		channel = (Channel) findHost(_context, true);
		if (channel == null)
			return;

		m_oCurrFolder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(channel);

		// The resolved folder becomes the context's upper folder; parse puts back the previous
		// value in its finally block.
		_context.setUpperFolder(m_oCurrFolder);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] parse(PublishTagContext _context) throws WCMException {
		// Saved so the upper folder set by findFolder can be restored however parse ends.
		IPublishFolder oldUpperFolder = _context.getUpperFolder();
		try {

			// A tag with no body has nothing to repeat per record, so nothing is queried.
			if (!m_tagItem.hasChildren())
				return null;

			findFolder(_context);

			WCMFilter contentsFilter = getContentsFilter(_context);

			if (_context.isPreview()) {
				m_contents = getAllContentsInCurrentFolder(_context,
						contentsFilter);
			} else {
				m_contents = getPublishedContentsInCurrentFolder(_context,
						contentsFilter);
			}

			// m_contents 可能是一个空集合对象.

			m_nextRecordContext = new PublishTagContext(_context, m_tagItem,
					this);
			// This parser is passed as the record source, so m_contents and m_nextRecordContext
			// must both be set before this call.
			String[] results = TagParseHelper.parse4List(m_tagItem, _context,
					this);

			/**
			 * AUTOMORE为真时，在循环输出文档列表下附加一个更多内容链接
			 */
			if ((results != null) && (results.length == 1)) {
				// The more-link is added only for a single result string and when the list holds
				// at least NUM entries, e.g. NUM=10 with 10 fetched documents adds it and 9 does
				// not; without NUM the threshold is 0.
				if (_context.getAttribute("AUTOMORE",
						false)) {
					// 发布条数大于所设定的条数
					if ((m_contents != null)
							&& (m_contents.size() >= _context.getAttribute(
									"NUM", 0))) {
						String sAutoMore = parseAutoMore(m_oCurrFolder,
								_context);
						if (sAutoMore != null) {
							results[0] += sAutoMore;
						}
					}
				}// end if
			}// end if
			return results;
		} catch (Exception ex) {
			
			// The message names the folder, or notes that none was found, followed by the full tag
			// text.
			StringBuffer sb = new StringBuffer(4096);

			sb
					.append(I18NMessage.get(
							WCMTagParser4ObjsInChannelBase.class,
							"WCMTagParser4ObjsInChannelBase.label1", "解析 "));
			sb.append(m_oCurrFolder == null ? "m_currFolder == null"
					: m_oCurrFolder.getInfo());
			sb
					.append(I18NMessage
							.get(WCMTagParser4ObjsInChannelBase.class,
									"WCMTagParser4ObjsInChannelBase.label2",
									" 的文档列表失败!置标内容: \n"));
			sb.append(m_tagItem.toString());

			throw new WCMException(
					234, sb
							.toString(), ex);
		} finally {
			try {
				// Failures while restoring are swallowed so they cannot mask the result or the
				// original exception.
				_context.setUpperFolder(oldUpperFolder);
			} catch (Exception e) {

			}
			// Drops the folder and results, so the next parse resolves everything afresh.
			this.clear();
		}
	}

	/**
	 * 取得指定栏目中指定条件合适的文档ID表
	 * 
	 * @throws WCMException
	 */
	protected abstract IPublishElements getPublishedContentsInCurrentFolder(
			PublishTagContext _tagContext, WCMFilter _contentsFilter)
			throws WCMException;

	/**
	 * 取得指定栏目中指定条件合适的文档ID表
	 * 
	 * @throws WCMException
	 */
	protected abstract IPublishElements getAllContentsInCurrentFolder(
			PublishTagContext _tagContext, WCMFilter _contentsFilter)
			throws WCMException;

	/**
	 * 取查询表标签中查询条件
	 * 
	 * @param _tagContext
	 * @return WCMFilter
	 */
	private WCMFilter getContentsFilter(PublishTagContext _tagContext)
			throws WCMException {
		// 取查询文档的查询条件
		WCMFilter filter = new WCMFilter("", "", "");

		String sWhere = _tagContext.getAttribute("WHERE");
		if (!CMyString.isEmpty(sWhere)) {
			filter.setWhere(sWhere);
		}

		String sOrder = _tagContext.getAttribute("ORDER");
		if (!CMyString.isEmpty(sOrder)) {
			filter.setOrder(sOrder);
		}

		String sSelectFields = getSelectFields(_tagContext);
		String sSelect = _tagContext.getAttribute("SELECT");
		// SELECT is appended only when a subclass supplies base fields; with the default empty
		// getSelectFields the SELECT attribute is not used.
		if (sSelectFields.length() > 0 && !CMyString.isEmpty(sSelect)) {
            sSelectFields += "," + sSelect;
        }
		filter.setSelect(sSelectFields);

		// 设定最大记录数和起始位置
		int nStartPos = _tagContext.getAttribute(
				"STARTPOS", 0);
		if (nStartPos < 0) {
			nStartPos = 0;
		}

		int nDefaultMaxNum = getDefaultMaxNum();

		// NUM at or below zero falls back to 500 without the cap; above the configured cap it is
		// cut down, e.g. NUM=2000 with a cap of 1000 gives 1000.
		int nMaxNum = _tagContext.getAttribute("NUM",
				ATTR_NUM_DEFAULTVALUE);
		// 在页面上设置为负数或零时取默认值
		if (nMaxNum <= 0)
			nMaxNum = ATTR_NUM_DEFAULTVALUE;
		else if ((nMaxNum > nDefaultMaxNum)) {
			nMaxNum = nDefaultMaxNum;
		}
		// The row limit also counts the skipped rows, e.g. STARTPOS=10 and NUM=20 give 30 rows.
		filter.setMaxRowNumber(nMaxNum + nStartPos);

		return filter;
	}

	private static int getDefaultMaxNum() {
		// Loaded lazily from the template parse config, where a value of zero or less becomes
		// 1000; if reading the config throws, 0 is stored, so the next call tries again.
		if (m_nDefaultMaxNum == 0) {
			int nDefaultMaxNum = 0;
			try {
				nDefaultMaxNum = PublishServerConfigMapper
						.getTemplateParseConfig().getWcmOutlineContentsMaxNum();
				if (nDefaultMaxNum <= 0)
					nDefaultMaxNum = 1000;
			} catch (Exception ne) {
			}
			m_nDefaultMaxNum = nDefaultMaxNum;
		}
		return m_nDefaultMaxNum;
	}

	/**
	 * 输出AutoMore信息
	 * 
	 * @param _currFolder
	 *            其所对应的发布栏目或文件夹
	 * @param _context
	 *            发布标签上下文
	 * @return String 返回用字符串描述的AutoMore信息
	 * @throws Exception
	 */
	public String parseAutoMore(IPublishFolder _currFolder,
			PublishTagContext _context) throws Exception {
		String sBegin = _context.getAttribute("BEGINMORE");
		String sEnd = _context.getAttribute("ENDMORE");
		String sText = _context.getAttribute("MORETEXT");
		String sTarget = _context
				.getAttribute("MORETARGET");
		String sExtra = _context.getAttribute("MOREEXTRA");

		// A blank MORETEXT falls back to a localized default text, and a blank MORETARGET to
		// _blank.
		if (sText != null) {
			sText = sText.trim();
		}
		if ((sText == null) || (sText.length() == 0)) {
			sText = I18NMessage.get(WCMTagParser4ObjsInChannelBase.class,
					"WCMTagParser4ObjsInChannelBase.label3", "更多内容...");
		}
		if (sTarget != null) {
			sTarget = sTarget.trim();
		}
		if ((sTarget == null) || (sTarget.length() == 0)) {
			sTarget = "_blank";
		}

		StringBuffer buff = new StringBuffer();
		try {
			// The folder's absolute URL is made relative to the current page's path before it goes
			// into href.
			String sUrl = _context.getPathCompass().getAbsoluteHttpPath(
					_currFolder);
			sUrl = HtmlUtil.calRelativePath(sUrl, _context.getPageHttpPath());
			if (sBegin != null && sBegin.length() > 0)
				buff.append(sBegin);

			buff.append("<A href=\"").append(sUrl);
			buff.append("\" target=\"").append(sTarget).append("\" ");
			// MOREEXTRA is inserted as is, after a space, inside the opening A tag.
			if (sExtra != null) {
				buff.append(sExtra);
			}
			buff.append('>').append(sText).append("</A>");
			if (sEnd != null && sEnd.length() > 0)
				buff.append(sEnd);
			return buff.toString();
		} finally {
			buff.setLength(0);
		}
	}

	/**
	 * 取当前所对应的发布栏目或文件夹。
	 * 
	 * @param _tagContext
	 *            发布标签上下文
	 * @return IPublishFolder 发布栏目或文件夹对象
	 * @throws WCMException
	 */
	protected IPublishFolder getCurrFolder(PublishTagContext _tagContext)
			throws WCMException {
		// Resolved on first use from the given context; stays null if no channel host is found.
		if (m_oCurrFolder == null) {
			findFolder(_tagContext);
		}
		return m_oCurrFolder;
	}

	/*
	 * 取用于查询结果的select字段。 子类可以override该方法。
	 */
	protected String getSelectFields(PublishTagContext oChnlContext) {
		// No extra fields by default; getContentsFilter appends SELECT only when this is
		// non-empty.
		return "";
	}
}
