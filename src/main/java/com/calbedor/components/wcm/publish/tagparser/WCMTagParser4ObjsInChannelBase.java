/*
 * Builds list output for the documents of one channel. parse resolves the host folder, queries
 * contents through a filter made from WHERE, ORDER, SELECT, NUM and STARTPOS, and hands control to
 * TagParseHelper.parse4List, which calls back into this class record by record. The folder,
 * content list, read position, sequence counter and a single reused record context are per-parse
 * state; clear resets them in parse's finally block, so each parse starts fresh. Subclasses supply
 * the content queries and may add select fields.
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
 * <ol>
 * 文章或文件列表TagParser基类
 * </ol>
 */

public abstract class WCMTagParser4ObjsInChannelBase extends
		WCMTagParser4FolderHostBase implements ITagParser4List

{
	/*
	 * 该类既可用于文档列表输出场合,也可以用于汇总输出文档所涉及的文件夹封封面场合
	 * 对于文档列表输出,m_bForceSetCurrFolderOfContent为true,即输出文档属于的文件夹为当前文件夹
	 * 对于输出封面,m_bForceSetCurrFolderOfContent为false,即输出文档属于自身的文件夹
	 * 默认为强制设置
	 */
	protected boolean m_bForceSetCurrFolderOfContent = true;
	/**
	 * Used when NUM is absent or not positive.
	 */
	private static final int ATTR_NUM_DEFAULTVALUE = 500;
	// 当前栏目
	protected IPublishFolder m_oCurrFolder;
	// 当前数组
	private IPublishElements m_contents;
	// 多记录解析起始位置
	private int m_nCurrPos = 0;
	// 多记录记录相对前偏移
	protected int m_nCurrNumber = 1;
	// 每个记录对应的tagcontext
	private PublishTagContext m_nextRecordContext = null;

	/**
	 * The read position and record context are reset only when a content list exists.
	 */
	public void clear() {
		if (m_tagItem != null)
			m_tagItem = null;
		if (m_oCurrFolder != null)
			m_oCurrFolder = null;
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

	public int getRecordSize()
	{
		return m_contents == null ? 0 : m_contents.size();
	}

	public void setStartPos(int position)
	{
		m_nCurrPos = position;
	}

	/**
	 * Null entries are skipped, and the sequence number counts only the documents returned. For
	 * example, [null, A] from position 0 returns A as record 1 and leaves the position at 2. The
	 * same context object is returned on every call, so each call overwrites the previous record.
	 */
	public PublishTagContext getNextRecordContext() throws WCMException 
	{
		if (m_nCurrPos >= getRecordSize())
			return null;
		try 
		{
			IPublishContent doc = (IPublishContent) m_contents.get(m_nCurrPos++);
			int num = m_contents.size();
			while ( doc == null && m_nCurrPos < num) {
				doc = (IPublishContent) m_contents.get(m_nCurrPos++);
			}
			if (doc == null)
				return null;
			/*
			 * 当设置为true时把文档的所属栏目设为当前栏目
			 * 当设置为false，文档的所属栏目为自身的栏目
			 */
			if( m_bForceSetCurrFolderOfContent || doc.getFolder() == null )
			{
				// The folder is overwritten when forced, and filled only where missing otherwise.
				doc.setFolder(m_oCurrFolder);	
			}
			m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
			m_nextRecordContext.setUpperHost(doc);
			return m_nextRecordContext;
		}
		catch (Exception err) 
		{
			// The reported position has already been advanced past the failing record.
			throw new WCMException(220,"Failed to get the tag context of next record at "+ m_nCurrPos, err);
		}
	}

	/**
	 * Gives the shared context without a current document, and does not advance the position.
	 */
	public PublishTagContext getDelegatedContext() 
	{
		if (m_nCurrPos >= getRecordSize()) return null;		
		m_nextRecordContext.setUpperHost(null);
		return m_nextRecordContext;
	}
	
	/**
	 * Unlike getNextRecordContext, this neither checks bounds nor skips nulls, and it always sets
	 * the current folder. Any failure while fetching or casting is wrapped as error 220.
	 */
	public PublishTagContext substantiateContext(PublishTagContext ctx) throws WCMException
	{
		try 
		{
			IPublishContent doc = (IPublishContent) m_contents.get(m_nCurrPos++);
			doc.setFolder(m_oCurrFolder);
			ctx.setSequenceNumber(m_nCurrNumber++);
			ctx.setUpperHost(doc);
			return ctx;
		} catch (Exception err) {
			throw new WCMException(220,"Failed to get the tag context of next record at "+ m_nCurrPos, err);
		}
	}

	/**
	 * The folder is resolved once per parse, with child lookup allowed, and it is pushed into the
	 * context as the upper folder. parse restores the previous upper folder afterwards.
	 */
	private void findFolder(PublishTagContext current) throws WCMException 
	{
		if(m_oCurrFolder != null) return;
		Channel drCol  = (Channel)findHost(current,true);
		if (drCol == null) return;
		m_oCurrFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(drCol);
		current.setUpperFolder(m_oCurrFolder);
	}

	public String[] parse(PublishTagContext current) throws WCMException 
	{
		String[] rlt = null;
		IPublishFolder tmpFolder = current.getUpperFolder();
		try 
		{
			// A tag without children yields null.
			if (m_tagItem.hasChildren())
			{
				findFolder(current);
				WCMFilter filter = getContentsFilter(current);
				if (current.isPreview())
					m_contents = getAllContentsInCurrentFolder(current, filter);
				else
					m_contents = getPublishedContentsInCurrentFolder(current,filter);				
				
				// Created after the contents are fetched, so that every record reuses this one
				// context.
				m_nextRecordContext = new PublishTagContext(current, m_tagItem,
						this);
				rlt = TagParseHelper.parse4List(m_tagItem, current, this);
				// The more-link is appended only to a single-string result with AUTOMORE true, and
				// only when the list holds at least NUM documents. NUM defaults to 0 here, so the
				// link is appended whenever NUM is absent. For example, NUM=10 with 10 documents
				// appends it.
				if (rlt != null && rlt.length == 1 && current.getAttribute("AUTOMORE", false) && m_contents != null && m_contents.size() >= current.getAttribute("NUM", 0))
				{
					String stmp = parseAutoMore(m_oCurrFolder,current);
					if (stmp != null)
						rlt[0] += stmp;
				}
			}
			return rlt;
		} catch (Exception err) {
			StringBuffer sb = new StringBuffer(4096);
			sb.append(I18NMessage.get(WCMTagParser4ObjsInChannelBase.class,"WCMTagParser4ObjsInChannelBase.label1","解析 "));
			sb.append(m_oCurrFolder == null ? "m_currFolder == null"
					: m_oCurrFolder.getInfo());
			sb.append(I18NMessage.get(WCMTagParser4ObjsInChannelBase.class,"WCMTagParser4ObjsInChannelBase.label2"," 的文档列表失败!置标内容: \n"));
			sb.append(m_tagItem.toString());
			throw new WCMException(234,sb.toString(),err);
		} 
		finally
		{
			try
			{
				// The upper folder is restored even on failure, and errors from doing so are
				// ignored. clear then makes the instance ready for the next tag.
				current.setUpperFolder(tmpFolder);
			}
			catch(Exception t){}
			clear();
		}
	}

	/**
	 * 获取已发布的文档列表
	 * 
	 * @param filter
	 *            过滤条件
	 * @return 文档列表
	 */
	protected abstract IPublishElements getPublishedContentsInCurrentFolder(PublishTagContext current,WCMFilter filter)	throws WCMException;

	/**
	 * 获取全部文档列表
	 * 
	 * @param filter
	 *            过滤条件
	 * @param current
	 * @return 文档列表
	 */
	protected abstract IPublishElements getAllContentsInCurrentFolder(PublishTagContext current,WCMFilter filter)	throws WCMException;

	/**
	 * 获取过滤信息
	 * 
	 * @param current
	 *            上下文
	 * @return 列表过滤条件
	 */
	private WCMFilter getContentsFilter(PublishTagContext current) throws WCMException 
	{
		// SELECT is appended only when getSelectFields is non-empty, so with the default it is
		// dropped. The row limit covers the skipped rows: NUM=0 becomes 500; NUM=2000 with a
		// maximum of 1000 becomes 1000; STARTPOS=20 then gives 1020.
		WCMFilter filter = new WCMFilter("", "", "");
		String it = current.getAttribute("WHERE");
		if (!CMyString.isEmpty(it))
			filter.setWhere(it);
		it = current.getAttribute("ORDER");
		if (!CMyString.isEmpty(it))
			filter.setOrder(it);
		it = getSelectFields(current);
		String sp = current.getAttribute("SELECT");
		if (it.length() > 0 && !CMyString.isEmpty(sp))
			it = it + "," + sp;
		filter.setSelect(it);
		int nStartPos = current.getAttribute("STARTPOS", 0);
		if (nStartPos < 0)
			nStartPos = 0;
		int nMaxNum = getDefaultMaxNum();
		int nNum = current.getAttribute("NUM", ATTR_NUM_DEFAULTVALUE);
		if (nNum <= 0)
			nNum = ATTR_NUM_DEFAULTVALUE;
		else if (nNum > nMaxNum)
			nNum = nMaxNum;
		filter.setMaxRowNumber(nNum + nStartPos);
		return filter;
	}

	/**
	 * Static, so one lazily read value is shared by all instances.
	 */
	private static int m_nDefaultMaxNum = 0;

	/**
	 * 获取默认的最大文档数
	 */
	private static int getDefaultMaxNum() 
	{
		// A config value of 0 or less becomes 1000. If the config read throws, the cache stays 0
		// and the next call reads it again.
		if (m_nDefaultMaxNum == 0) 
		{
			int nTmp = 0;
			try 
			{
				nTmp = PublishServerConfigMapper.getTemplateParseConfig()
						.getWcmOutlineContentsMaxNum();
				if (nTmp <= 0)
					nTmp = 1000;
			} 
			catch (Exception err) {
			}
			m_nDefaultMaxNum = nTmp;
		}
		return m_nDefaultMaxNum;
	}

	/**
	 * 自动添加更多
	 * 
	 * @param folder
	 *            父栏目
	 * @param tagcontext
	 *            上下文
	 * @return 转换后的字符串
	 * @throws Exception
	 *             出错时抛出
	 */
	public String parseAutoMore(IPublishFolder folder,PublishTagContext tagcontext) throws Exception 
	{
		// Output is BEGINMORE, an anchor carrying MOREEXTRA and the more text, then ENDMORE. A
		// blank MORETEXT becomes the localized default, and a blank MORETARGET becomes "_blank".
		// MOREEXTRA is appended as given.
		String sBeginMore = tagcontext.getAttribute("BEGINMORE");
		String sEndMore = tagcontext.getAttribute("ENDMORE");
		String sMoreText = tagcontext.getAttribute("MORETEXT");
		String sMoreTarget = tagcontext.getAttribute("MORETARGET");
		String sMoreExtra = tagcontext.getAttribute("MOREEXTRA");
		if (sMoreText == null || (sMoreText = sMoreText.trim()).length() == 0)
		{
			sMoreText = I18NMessage.get(WCMTagParser4ObjsInChannelBase.class,"WCMTagParser4ObjsInChannelBase.label3","更多内容...");
		}
		if (sMoreTarget == null || (sMoreTarget = sMoreTarget.trim()).length() == 0)
			sMoreTarget = "_blank";
		StringBuffer buf = new StringBuffer();
		try 
		{
			// The link is made relative to the page being written, from the folder's absolute HTTP
			// path.
			String sHrefURL = HtmlUtil.calRelativePath(tagcontext.getPathCompass().getAbsoluteHttpPath(folder), tagcontext.getPageHttpPath());
			if (sBeginMore != null && sBeginMore.length() > 0)
				buf.append(sBeginMore);				
			buf.append("<A href=\"").append(sHrefURL);
			buf.append("\" target=\"").append(sMoreTarget).append("\" ");
			if (sMoreExtra != null)
				buf.append(sMoreExtra);
			buf.append('>').append(sMoreText).append("</A>");
			if (sEndMore != null && sEndMore.length() > 0)
				buf.append(sEndMore);
			return buf.toString();
		} finally {
			// Runs after toString has built the result, so the returned string is unaffected.
			buf.setLength(0);
		}
	}

	/**
	 * May still return null when no host folder is found.
	 */
	protected IPublishFolder getCurrFolder(PublishTagContext current)
			throws WCMException {
		if (m_oCurrFolder == null)
			findFolder(current);
		return m_oCurrFolder;
	}

	/**
	 * 获取要选择的数据列
	 * 
	 * @param current
	 *            上下文
	 * @return 字串
	 */
	protected String getSelectFields(PublishTagContext current) {
		// Subclasses return a non-empty column list here to enable the tag's SELECT attribute.
		return "";
	}

}
