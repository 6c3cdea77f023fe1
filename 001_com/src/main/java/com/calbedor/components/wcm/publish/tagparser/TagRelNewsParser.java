/*
 * Lists documents related to the current content for the TRS_RELNEWS tag. parse first fixes the
 * column list to read, cached on the tag item. It then fetches the related documents through
 * RelNewsHelper, wraps them as publish elements and lets TagParseHelper.parse4List pull one record
 * context per document. Each record context gets the document as its upper host after the
 * document's folder is set from its FOLDERID property or its original home. The cursor, the
 * sequence counter and the shared record context live on the instance, so one instance serves one
 * parse at a time.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.element.PublishElementsCMSObjsImpl;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * 关联文档解析器。其属性如下：
 * MODE:查找方式，取值为USERDEF/KEYWORDS/ALL，默认为USERDEF
 * MULTISITE:是否支持多站点，取值为true/false，默认为false
 * NUM:可选，指定显示相关文档的数目
 * <p>
 * 
 */	
public class TagRelNewsParser implements ITagParser,ITagParser4List
{
	/**
	 * Columns always selected, in this order, before any column requested by child TRS_DOCUMENT
	 * tags.
	 */
	private static ArrayList DEFAULT_FIELDS = new ArrayList(16);

	/**
	 * Maps child-tag field names to the WCMDOCUMENT columns read in their place; mapped names skip
	 * the column-existence check.
	 */
	private static HashMap FIELDS_MAP = null;

	private TagItem m_tagItem = null;

	private IPublishElements m_contents;

	private int m_nCurrPos = 0;
	
	protected int m_nCurrNumber = 1;

	private PublishTagContext m_nextRecordContext = null;

	private static TagBeanInfo s_TagBeanInfo = null;

	static
	{
		DEFAULT_FIELDS.add("DOCID");
		DEFAULT_FIELDS.add("DOCCHANNEL");
		DEFAULT_FIELDS.add("DOCSTATUS");
		DEFAULT_FIELDS.add("DOCTYPE");
		DEFAULT_FIELDS.add("DOCTITLE");
		DEFAULT_FIELDS.add("CRUSER");
		DEFAULT_FIELDS.add("CRTIME");
		DEFAULT_FIELDS.add("DOCFLAG");
		DEFAULT_FIELDS.add("TITLECOLOR");//标题的颜色
		DEFAULT_FIELDS.add("DOCLINK");//页面的正常链接
		DEFAULT_FIELDS.add("DOCFILENAME");
		DEFAULT_FIELDS.add("DOCVERSION");
		DEFAULT_FIELDS.add("DOCRELTIME");
		DEFAULT_FIELDS.add("DOCPUBTIME");

		FIELDS_MAP = new HashMap(3);
		FIELDS_MAP.put("DOCFROM", "DOCSOURCE");
		FIELDS_MAP.put("DOCHTMLCON", "DOCPUBHTMLCON");
		FIELDS_MAP.put("DOCHTMLCONTENT", "DOCPUBHTMLCON");
	}

	public TagRelNewsParser()
	{
	}

	/**
	 * The descriptor is built on the first call and cached statically. STARTPOS defaults to 0,
	 * TARGET to _blank, MODE to USERDEF and MULTISITE to false, while NUM, CHNLID and
	 * SORTBYRELTIME have no default.
	 */
	public TagBeanInfo getBeanInfo()
	{
		if(s_TagBeanInfo == null)
		{
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_RELNEWS");
			tbi.setDesc("TRS_RELNEWS");
			tbi.setType(TagBeanInfo.BodyType.TAMPLATE);

			tbai = new TagBeanAttrInfo();
			tbai.setName("NUM");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("STARTPOS");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("TARGET");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("_blank");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("MODE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[] {"USERDEF","KEYWORDS","ALL"});
			tbai.setDefaultValue("USERDEF");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("MULTISITE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[] {"true","false"});
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("CHNLID");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("SORTBYRELTIME");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			
			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	/**
	 * Must be called before parse, because getSelectFields and parse4List both use m_tagItem and
	 * clear sets it back to null.
	 */
	public void setTagItem(TagItem _item)
	{
		m_tagItem = _item;
	}

	public void clear()
	{
		// Asks the element collection to clear itself; the cursor and the sequence counter are not
		// reset here.
		if(m_contents != null)
			m_contents.clear();

		if(m_nextRecordContext != null)
			m_nextRecordContext = null;

		if(m_tagItem != null)
			m_tagItem = null;
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
	{
		return null;
	}

	public String[] parse(PublishTagContext _context) throws WCMException
	{
		// The select list is resolved before the fetch and passed to RelNewsHelper together with
		// the context.
		Documents reldocs = RelNewsHelper.getDocuments(_context,getSelectFields(_context));

		// A null or empty result returns null before m_contents or the record context are created.
		if(reldocs == null || reldocs.isEmpty())
			return null;
		
		m_contents = new PublishElementsCMSObjsImpl(reldocs);
		m_nextRecordContext = new PublishTagContext(_context, m_tagItem, this);

		String[] results = TagParseHelper.parse4List(m_tagItem, _context, this);

		return results;
	}

	public int getRecordSize()
	{
		return m_contents == null ? 0 : m_contents.size();
	}

	public void setStartPos(int _nPos)
	{
		this.m_nCurrPos = _nPos;
	}

	public PublishTagContext getNextRecordContext() throws WCMException
	{
		if(m_nCurrPos >= getRecordSize())
			return null;

		try
		{
			final IPublishContent content = (IPublishContent)m_contents.get(m_nCurrPos++);
            // A missing FOLDERID reads as 0, and the document then falls back to its original
            // home; a positive id sets the folder to that channel's publish element.
            int nFolderId = content.getSubstance().getPropertyAsInt("FOLDERID",0);
            if(nFolderId > 0)
            {
                Channel channel = Channel.findById(nFolderId);
                content.setFolder((IPublishFolder)PublishElementFactory.makeElementFrom(channel));
            }
            else
                content.setFolder(content.getOriginalHome());

			// The one shared context is reused, so its sequence number and host are overwritten
			// for each document.
			m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
			m_nextRecordContext.setUpperHost(content);
			return m_nextRecordContext;
		}
		catch(Exception ex)
		{
			throw new WCMException(220,"Failed to get the tag context of next record at " + m_nCurrPos,ex);
		}
	}

	public PublishTagContext getDelegatedContext()
	{
		// Returns the shared context with its host cleared, without advancing the cursor; returns
		// null once every document has been handed out.
		if(m_nCurrPos >= getRecordSize())
			return null;

		m_nextRecordContext.setUpperHost(null);
		return m_nextRecordContext;
	}

	public PublishTagContext substantiateContext(PublishTagContext _tagConext)
			throws WCMException
	{
		try
		{
			// Uses the same folder resolution as getNextRecordContext, applied to the caller's
			// context and without a bounds check, so an index past the end surfaces as
			// WCMException 220.
			final IPublishContent content = (IPublishContent)m_contents.get(m_nCurrPos++);
            int nFolderId = content.getSubstance().getPropertyAsInt("FOLDERID",0);
            if(nFolderId > 0)
            {
                Channel channel = Channel.findById(nFolderId);
                content.setFolder((IPublishFolder)PublishElementFactory.makeElementFrom(channel));
            }
            else
                content.setFolder(content.getOriginalHome());
			
			_tagConext.setSequenceNumber(m_nCurrNumber++);
			_tagConext.setUpperHost(content);
			return _tagConext;
		}
		catch(Exception ex)
		{
			throw new WCMException(220,
					"Failed to get the tag context of next record at "
							+ m_nCurrPos, ex);
		}
	}
	
	private String getSelectFields(PublishTagContext _tagContext)
	{
		// The fast path reads the cached SELECT attribute without locking; once it is set, every
		// later parse with this tag item reuses it.
		String sSelectFields = m_tagItem.getExtraAttributeValue("SELECT");

		//不需要同步
		if(sSelectFields == null)
		{
			synchronized(m_tagItem)
			{
				// The value is read again under the lock because another thread may have stored
				// the list between the first check and acquiring the monitor.
				sSelectFields = m_tagItem.getExtraAttributeValue("SELECT");

				//只允许一个线程执行
				if(sSelectFields == null)
				{
					sSelectFields = makeSelectFields(_tagContext);
					m_tagItem.setExtraAttribute("SELECT",sSelectFields);
				}
			}
		}

		return sSelectFields;
	}

	private String makeSelectFields(PublishTagContext _tagContext)
	{
		StringBuffer buff = new StringBuffer(256);
		List defauts = DEFAULT_FIELDS;

		// Starting with element 0 and prefixing the rest with commas gives a list with no leading
		// comma, e.g. "DOCID,DOCCHANNEL,...,DOCPUBTIME" for the 14 defaults.
		buff.append(defauts.get(0));
		int nSize = defauts.size();
		for(int i = 1; i < nSize; i++)
			buff.append(',').append(defauts.get(i));

		ArrayList listChildFields = TagParseHelper
				.makeSelectFields(m_tagItem, "TRS_DOCUMENT");
		DBManager dbMgr = DBManager.getDBManager();
		int nSize1 = listChildFields.size();
		for(int i = 0; i < nSize1; i++)
		{
			String sFieldName = (String)listChildFields.get(i);

			if(CMyString.isEmpty(sFieldName))
				continue;

			// Names are uppercased before comparison, so "doctitle" matches the default DOCTITLE
			// and is not added a second time.
			sFieldName = sFieldName.toUpperCase();

			if(!defauts.contains(sFieldName) )
			{
				String sMapField = (String) FIELDS_MAP.get(sFieldName);
				boolean zValid = true;

				// Example: DOCFROM becomes DOCSOURCE and is appended without checking the table,
				// while an unmapped FOO is appended only if WCMDOCUMENT has a FOO column.
				if(sMapField != null)
					sFieldName = sMapField;
				else
				{
					try
					{
						zValid = dbMgr.getFieldInfo("WCMDOCUMENT", sFieldName)!= null;
					}
					catch(Exception ex)
					{
						// A failed lookup counts as a missing column, so the field is dropped
						// instead of failing the parse.
						zValid = false;
					}
				}

				if(zValid)
					buff.append(',').append(sFieldName);
			}
		}

		return buff.toString();
	}
}
