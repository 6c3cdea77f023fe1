/*
 * Parses list-style tags. parse checks that the tag has children and is valid, then builds the
 * element collection from the subclass's findObjects. It creates one reusable record context and
 * hands iteration to TagParseHelper.parse4List, which pulls records back through
 * getNextRecordContext, or through getDelegatedContext plus substantiateContext. The cursor
 * m_nCurrPos and the sequence counter m_nCurrNumber are shared by these methods and advance as
 * records are consumed.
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
 * 解析标签的解析类。
 */
public abstract class BaseTagParser4List extends BaseTagParser implements
                        ITagParser4List {

    /**
     * 当前处理的文件夹
     */
    protected IPublishFolder m_oCurrFolder;
    
    /**
     * 当前处理记录数
     */
    protected int m_nCurrNumber = 1;

    /**
     * 生成的临时上下文
     */
    private PublishTagContext m_nextRecordContext = null;

    /**
     * 查找对象
     * <p>
     * @param context  
     * 			上下文
     * @return
     * @throws WCMException
     */
    protected abstract CMSBaseObjs findObjects(PublishTagContext context) throws WCMException;

    /**
     * 判断标签是否合法
     * <p>
     * @param context
     * 				上下文
     * @return
     * @throws WCMException
     */
    protected abstract boolean isValidate(PublishTagContext context) throws WCMException;
    
    /**
     * m_contents and m_nextRecordContext must be assigned before parse4List runs, since the helper
     * reads records through the callbacks below.
     */
    public String[] parse(PublishTagContext context) throws WCMException {
        //如果没有子标签（或子模板），直接返回null 
        if (!context.getTagItem().hasChildren()) {
            return null;
        }
        
        //当前标签是否有效（如表名等属性不存在表示无效标签）
        if (!isValidate(context)) {
            return null;
        }

        //生成元素集合
        m_contents = PublishElementFactory.makeElementsFrom(findObjects(context));
        //生成临时上下文，子标签可以用该环境递归查询编辑
        m_nextRecordContext = new PublishTagContext(context,context.getTagItem(), this);

        //开始遍历解析
        String[] contents = TagParseHelper.parse4List(context.getTagItem(),context, this);

        // The auto "more" link is added only when the result is a single string. For example,
        // ["<li>a</li>"] with AUTOMORE true becomes ["<li>a</li><A href=...>...</A>"].
        if (contents!=null && contents.length==1){
            // PROC 当前元素自动化分页标签相关处理
            boolean bAutoMore = context.getAttribute("AUTOMORE", false);
            if (bAutoMore) {
                String moreStr = parseAutoMore(m_oCurrFolder, context);
                if (moreStr != null) {
                    contents[0] = contents[0] + moreStr;
                }
            }
        }
        return contents;
    }
    
    /**
     * 分析自动化分页的内容并返回该内容。
     * @param folder 当前发布的文件夹
     * @param context 发布上下文
     * @return 自动化分页的外部相关联内容
     * @throws WCMException 
     */
    private String parseAutoMore(IPublishFolder folder, PublishTagContext context) throws WCMException {
        String beginMore = context.getAttribute("BEGINMORE");
        String endMore = context.getAttribute("ENDMORE");
        String moreText = context.getAttribute("MORETEXT");
        String moreTarget = context.getAttribute("MORETARGET");
        String moreExtra = context.getAttribute("MOREEXTRA");
        // A blank or missing MORETEXT falls back to the localized label; otherwise the trimmed
        // text is used. MORETARGET follows the same rule, defaulting to _blank.
        if (moreText == null || (moreText = moreText.trim()).length() == 0) {// 更多内容...
            moreText = I18NMessage.get(BaseTagParser4List.class,"BaseTagParser4List.label1","更多内容...");
        }
        if (moreTarget == null || (moreTarget = moreTarget.trim()).length() == 0) {
            moreTarget = "_blank";
        }
        StringBuffer buffer = new StringBuffer();
        try {
            // The folder's absolute HTTP path is made relative to the page being published, so the
            // link resolves from that page.
            String relativePath = context.getPathCompass().getAbsoluteHttpPath(folder);
            String strMorePath = HtmlUtil.calRelativePath(relativePath,context.getPageHttpPath());
            // 生成自动分页的HTML
            if (beginMore != null && beginMore.length() > 0) {
                buffer.append(beginMore);
            }
            buffer.append("<A href=\"");
            buffer.append(strMorePath);
            buffer.append("\" target=\"");
            buffer.append(moreTarget).append("\" ");
            // MOREEXTRA is inserted as-is into the tag; only null is skipped.
            if (moreExtra != null) {
                buffer.append(moreExtra);
            }
            buffer.append('>').append(moreText).append("</A>");
            if (endMore != null && endMore.length() > 0) {
                buffer.append(endMore);
            }
            return buffer.toString();
        } finally{
        	// Runs after toString has already produced the returned value, so clearing the buffer
        	// does not affect the result.
        	buffer.setLength(0);
        }
    }

    public int getRecordSize() {
        return getObjectsSize();
    }

    /**
     * 获取该标签对应对象集合大小。
     * 
     * @return int
     */
    private int getObjectsSize() {
        // Before parse, or when parse returned early, m_contents is null, so the size is 0 and
        // both context getters return null.
        if (m_contents == null)
            return 0;
        return m_contents.size();
    }

    /**
     * 当前列表元素集合。
     */
    private IPublishElements m_contents;

    /**
     * 当前起始遍历位置。
     */
    private int m_nCurrPos = 0;

    public void setStartPos(int pos) {
        m_nCurrPos = pos;
    }

    /**
     * The same context object is returned on every call, updated with a new sequence number and
     * upper host, so the caller must use it before the next call. Null elements are skipped: with
     * elements [null, x, y] and the cursor at 0, it reads 0, then 1, returns x, and leaves the
     * cursor at 2.
     */
    public PublishTagContext getNextRecordContext() throws WCMException {
        // 当前位置超过最大范围。
        if (m_nCurrPos >= getRecordSize())
            return null;

        try {
        	IPublishElement element = m_contents.get(m_nCurrPos++);
        	
        	// 跳过集合中的空元素，继续遍历，不使遍历被中途截断。
        	int size = m_contents.size();
        	while (element == null && m_nCurrPos < size) {
        		element = m_contents.get(m_nCurrPos++);
        	}
        	// Reached only when every remaining element was null.
        	if (element==null) {
        		return null;
        	}
        	if(element instanceof IPublishContent){
        		((IPublishContent)element).setFolder(m_oCurrFolder);
        	}
            // The sequence number advances only for records actually returned, so skipped nulls
            // leave no gaps.
            m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
            m_nextRecordContext.setUpperHost(element);
            return m_nextRecordContext;
        } catch (Exception e) {
            // The reported position is the cursor after its increment, one past the element that
            // failed.
            throw new WCMException(220,"Failed to get the tag context of next record at "+ m_nCurrPos, e);
        }
    }
    
    /**
     * Does not move the cursor. It only confirms that records remain and clears the upper host,
     * leaving substantiateContext to attach the next element to a delegator.
     */
    public PublishTagContext getDelegatedContext() {
        // 当前位置超过最大范围。
        if (m_nCurrPos >= getRecordSize()) {
        	return null;
        }
        m_nextRecordContext.setUpperHost(null);
        return m_nextRecordContext;
    }
    
    /**
     * Fills the caller's delegator instead of the cached context. Each run of null elements adds
     * one recursive call per null.
     */
    public PublishTagContext substantiateContext(PublishTagContext delegator) throws WCMException {
    	// 不能调用getNextRecordContext()函数，由于其中使用的是缓存的当前上下文
    	// 对象，而不是当前传入的代理对象，因此必须重新编写。
        try {
        	IPublishElement element = m_contents.get(m_nCurrPos++);
        	
        	// 跳过集合中的空元素，继续遍历，不使遍历被中途截断。
        	if (element==null) {
        		// A trailing null at the end of the collection ends the iteration with null.
        		if (m_nCurrPos >= getRecordSize()) {
        			return null;
        		}
        		return substantiateContext(delegator);
        	}
        	if(element instanceof IPublishContent){
        		((IPublishContent)element).setFolder(m_oCurrFolder);
        	}
            delegator.setSequenceNumber(m_nCurrNumber++);
            delegator.setUpperHost(element);
            return delegator;
        } catch (Exception e) {
            throw new WCMException(220,"Failed to get the tag context of next record at "+ m_nCurrPos, e);
        }
    }
}
