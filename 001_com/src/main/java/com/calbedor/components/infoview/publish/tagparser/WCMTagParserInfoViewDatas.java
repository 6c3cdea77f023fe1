/*
 * Builds the record list for a publishing tag that lists the data rows of a form, for both
 * publishing and preview. parse first resolves the current channel and folder, then hands off to
 * the inherited list parser. The isValidate and findObjects hooks both resolve the form once and
 * keep it on the instance. findObjects takes one of two paths. With a channel and
 * DirectFromInfoViewTable false, it queries channel-document rows that have a matching row in the
 * form's table. Otherwise it queries the form's own table, restricted by an exists clause on
 * WCMChnlDoc. Select-column lists are built per table and cached on the tag item.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.infoview.InfoViewEmployMgr;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewDatas;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.DocumentsGetHelper;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *	表单数据
 *  <pre>
 *  Example:
 *  TRS_INFOVIEWDATAS
 *  Attributes:
 *     InfoViewId  - The Master ID of a InfoView.
 *     Where       - The Where clause of the sql sentence;
 *     Order       - The Order clause of the sql sentence;
 *  </pre>
 */
public class WCMTagParserInfoViewDatas extends BaseTagParser4List 
{
	
	/** 日志对象 */
    private static Logger logger = Logger.getLogger( WCMTagParserInfoViewDatas.class );

	/** 必要的ELEMENT，一定要有*/
	private  static ArrayList FIELDS_DEFAULT_LIST_OF_DOCUMENT = new ArrayList(16);

	/** 表单常用属性*/
	private  static ArrayList FIELDS_DEFAULT_LIST_OF_INFOVIEWDATA;

	/* 表单管理接口 */
	private InfoViewEmployMgr m_oInfoViewEmployMgr = null;

	/* 当前遍历的表单 */
	private InfoView m_oCurrInfoview = null;

	/* 当前遍历的栏目*/
	private BaseChannel m_oChannel = null;

	/* 当前遍历的标签*/
	private TagItem m_oTagItem = null;

	/* 日志对象 */
	private Logger m_oLogger = Logger.getLogger(WCMTagParserInfoViewDatas.class);    

	/**
	 * Default columns that every select list starts with; nested-tag fields are appended after
	 * them.
	 */
	static
	{
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCID");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCCHANNEL");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCSTATUS");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCTITLE");
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCFLAG");		
		FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("CRTIME");
		
		// Defaults used for any table other than WCMDOCUMENT, that is, the form's own table.
		FIELDS_DEFAULT_LIST_OF_INFOVIEWDATA = new ArrayList(4);
		FIELDS_DEFAULT_LIST_OF_INFOVIEWDATA.add("ChannelId");
		FIELDS_DEFAULT_LIST_OF_INFOVIEWDATA.add("CRTIME");
		FIELDS_DEFAULT_LIST_OF_INFOVIEWDATA.add("DOCTITLE");
	}

	public WCMTagParserInfoViewDatas()
	{
		// The manager is created once per parser; makeCurrInfoview uses it to find the form
		// attached to a channel.
		m_oInfoViewEmployMgr = ( InfoViewEmployMgr ) DreamFactory.createObjectById(
                "InfoViewEmployMgr" );
	}	

	/** 
	 * 解析开始
	 * 	先确定当前栏目，再交由父类解析
	 * @param _context 标签解析的上下文对象
	 * @return 父类解析的结果
	 */
	public String[] parse(PublishTagContext _context)throws WCMException
	{	
		// The channel must be known before super.parse, because makeCurrInfoview and findObjects
		// read m_oChannel; m_oCurrFolder is replaced only when a channel was found.
		makeCurrChannel(_context);
		if( this.m_oChannel != null )
		{
			this.m_oCurrFolder = 
						( IPublishFolder )PublishElementFactory.makeElementFrom(
								this.m_oChannel);
		}
		return super.parse(_context);		
	}

	/** 
	 * 确定当前使用该标签的栏目
	 * <pre>
	 * 	标签属性ChannelId
	 * 	或者该标签所在元素所属的栏目
	 * </pre>
	 * @param _context 标签解析的上下文对象
	 */
	private void makeCurrChannel(PublishTagContext _context)
	{		
		try
		{
			// A ChannelId of 0 or an absent attribute means the channel is taken from the folder
			// that hosts the tag.
			int nChannelId = _context.getAttribute("ChannelId", 0);			
			if( nChannelId != 0 )
			{
				this.m_oChannel = 
					(BaseChannel)Channel.findById(nChannelId);
			}
			else
			{			
				this.m_oChannel = 
					(BaseChannel)WCMTagParserHelper.findFolderHost(_context.getTagItem(),_context,false);
			}
			// When the lookup yields null, this call throws; the catch below logs it at debug and
			// parsing goes on with m_oChannel null.
			this.m_oLogger.debug("\u5f53\u524d\u680f\u76ee\u662f\uff1a----"+m_oChannel.getName());
		}
		catch(Exception ignored)
		{
			// Any lookup failure is swallowed here, so m_oChannel keeps whatever it held before
			// this call.
			this.m_oLogger.debug(ignored);
		}	
	}

	/** 
	 * 在指定的栏目或表单中，查找满足条件的表单数据
	 */
	protected CMSBaseObjs findObjects(PublishTagContext _context)
			throws WCMException
	{		
		// The form has to be resolved first, since both branches use its table name and id.
		makeCurrInfoview(_context);
		String sExtraWhere = _context.getAttribute("Where");
		String sOrder = _context.getAttribute("Order");
		
		//根据具体栏目查询
		if(m_oChannel!=null && !_context.getAttribute(
				"DirectFromInfoViewTable", false ))
		{		
			// This filter carries only the order and the exists clause, and is merged into the
			// main filter below.
			WCMFilter extraFilter = new WCMFilter( null,null,sOrder );
			//当Where属性不为空时
			if(!CMyString.isEmpty(sExtraWhere))
			{		
				// The user's Where is parenthesised inside a subquery on the form table, so its
				// columns refer to that table. For table T and Where "A=1" the result is
				// exists(select T.DocumentId from T where (A=1) and
				// WCMChnlDoc.DocId=T.DocumentId).
				sExtraWhere = "exists(select "
								+ this.m_oCurrInfoview.getTrueTableName() + ".DocumentId"
								+ " from "
								+ this.m_oCurrInfoview.getTrueTableName()							
								+ " where ("
								+ sExtraWhere							
								+ ") and WCMChnlDoc.DocId="
								+ this.m_oCurrInfoview.getTrueTableName() + ".DocumentId"							
								+ ")";
				
			}				
			else
			{
				// Without a Where, the clause only demands that the document has a row in the form
				// table.
				sExtraWhere = "exists(select "
								+ this.m_oCurrInfoview.getTrueTableName() + ".DocumentId"
								+ " from "
								+ this.m_oCurrInfoview.getTrueTableName()							
								+ " where WCMChnlDoc.DocId="
								+ this.m_oCurrInfoview.getTrueTableName() + ".DocumentId"							
								+ ")";
			}
			extraFilter.setWhere(sExtraWhere);		
						
			// The DocFlag placeholder is bound to the form id below; columns come from
			// TRS_DOCUMENT nested tags and are cached under WCMDOCUMENT.SELECT.
			WCMFilter filter = new WCMFilter("WCMChnlDoc","WCMChnlDoc.DocFlag=?","",
						getSelectFields("WCMDOCUMENT", "TRS_DOCUMENT", _context));
			filter.mergeWith(extraFilter);
			filter.addSearchValues(this.m_oCurrInfoview.getId());
			
			IPublishFolder folder = 
				(IPublishFolder) PublishElementFactory.makeElementFrom(this.m_oChannel);
			// Preview accepts the folder root's incremental-publish statuses plus 10; publishing
			// accepts only 10.
			if( _context.isPreview() )
			{
				return getPreviewContents(folder,filter);
			}
			else
			{
				return getPublishedContents(filter);
			}
		}
		//检索全站表单
		else
		{
		    // Queries the form table itself; conditions on WCMChnlDoc sit inside one exists
		    // clause, which is opened below and closed at the second ")" append.
		    WCMFilter filter = new WCMFilter( null,null,null );
			StringBuffer sbWhere = new StringBuffer( 300 );

		    sbWhere.append("exists(select WCMChnlDoc.DocId from WCMChnlDoc where WCMChnlDoc.DocId=");
		    sbWhere.append(this.m_oCurrInfoview.getTrueTableName()+".DocumentId");
		    // Search values are added in the same order as their ? marks: form id, then the
		    // statuses, then the site or channel id.
		    sbWhere.append(" and WCMChnlDoc.docFlag =? ");
			filter.addSearchValues(this.m_oCurrInfoview.getId());		    
		    
			// Publishing uses status 10 only; preview with a channel swaps in the root folder's
			// list from getPreviewStatus.
			int[] _pStatuses = new int[]{10};
			if(_context.isPreview())
			{
				if(m_oChannel!=null)
				{
				    IPublishFolder folder = ( IPublishFolder )PublishElementFactory.makeElementFrom(
							this.m_oChannel);
				    _pStatuses = getPreviewStatus(folder);
				}
			}
			sbWhere.append(" and WCMChnlDoc.DOCSTATUS in(");
			for(int i=0;i<_pStatuses.length;i++)
			{
				sbWhere.append("?,");
				filter.addSearchValues(_pStatuses[i]);
			}			
			// Drops the trailing comma, so {10} becomes "in(?)".
			if(_pStatuses.length>0)
			{
				sbWhere.setLength(sbWhere.length()-1);
			}
			sbWhere.append(")");
			// IgnoreChannel true drops the channel restriction and searches every channel.
			if( m_oChannel != null && 
				!_context.getAttribute("IgnoreChannel", false))
			{		
				// For a site, every channel of that site qualifies, and the site's id is bound to
				// SiteId.
				if( this.m_oChannel.isSite() )
				{
					sbWhere.append(" and WCMChnlDoc.ChnlId in(select WCMChannel.ChannelId from WCMChannel where WCMChannel.SiteId=?)");
					filter.addSearchValues(this.m_oChannel.getId());
				}			
				else
				{
					Channel oChannel = ( Channel )this.m_oChannel;			
					// Channels marked only-search skip the ChnlId match and rely on their own
					// query text below.
					if( !oChannel.isOnlySearch() )
					{					
						sbWhere.append( " and WCMChnlDoc.ChnlId=?" );
						filter.addSearchValues(this.m_oChannel.getId());
					}
					String sQuery = oChannel.getQuery();
					if( sQuery != null && sQuery.length() > 0 )
				    {		
						// sbWhere already holds text here, so this always appends " and (".
						sbWhere.append(sbWhere.length() > 0 ? " and (" : "(");
						sbWhere.append( sQuery );
						sbWhere.append( ')' );			
				    }
				}
			}
			sbWhere.append(")");
			// The extra Where goes outside the exists clause, so it applies to the form table's
			// columns.
			if(!CMyString.isEmpty(sExtraWhere))
			{
				//拼接where子句
				sbWhere.append(" and ("+sExtraWhere+")");
			}
			filter.setWhere(sbWhere.toString());
	     	if(!CMyString.isEmpty(sOrder))
	     	{
	     		filter.setOrder(sOrder);
	     	}
	     	else
	     	{
	     		filter.setOrder("CRTIME desc");
	     	}
		    InfoViewDatas infoviewDatas = new InfoViewDatas(m_oCurrInfoview.getId());
			// Columns come from TRS_INFOVIEWDATA nested tags; the cache key uses the upper-cased
			// table name.
			String sSelectFields = getSelectFields(m_oCurrInfoview.getTrueTableName().toUpperCase(), "TRS_INFOVIEWDATA", _context);
			filter.setSelect(sSelectFields);
		  
			// A missing NUM becomes 300 and is written back to the tag item so later reads see it.
			// Page size and buffer both equal it, so a single page holds every row.
			int nMaxNum = _context.getAttribute("NUM", -1);
			if( nMaxNum == -1 )
			{
				nMaxNum = 300;
				_context.getTagItem().setAttribute("NUM", nMaxNum);
			}
			infoviewDatas.setPageSize(nMaxNum);
			infoviewDatas.setMaxBufferSize(nMaxNum);
			infoviewDatas.open(filter);		    	
			return infoviewDatas;
		}		
	}

	/** 
	 * 检验当前上下文是否可以使用标签
	 */
	protected boolean isValidate(PublishTagContext _context) throws WCMException
	{
		// Returns true whenever the form resolves; makeCurrInfoview throws otherwise.
		makeCurrInfoview(_context);
		return true;
	}

	/** 
	 * 确定当前遍历的表单
	 */
	private void makeCurrInfoview(PublishTagContext _context)
			throws WCMException
	{
		// Once set, the form is kept for the life of this parser, and later calls reuse it without
		// rereading attributes.
		if(this.m_oCurrInfoview != null)
		{
			return;
		}		
		int nInfoViewId = _context.getAttribute("InfoViewId", 0);			
		if(nInfoViewId > 0)
		{
		    System.out.println("----infoviewId:---------"+nInfoViewId);		    
			// An explicit InfoViewId takes precedence over the forms attached to the channel.
			this.m_oCurrInfoview = (InfoView)InfoView.findById(nInfoViewId);
		}
		else
		{	
			IPublishElement upperHost;			
			upperHost = _context.getUpperHost();
			// The host's object is used only to name its class in the exception message.
			CMSObj subinstance = upperHost.getSubstance();			
			// Only a Channel, not a site, can supply a form; the first entry returned for code 101
			// and this channel id is taken.
			if(m_oChannel != null && m_oChannel instanceof Channel)
			{
				int nChannelId = this.m_oChannel.getId();
				List lstInfoViews = 
					this.m_oInfoViewEmployMgr.getEmployedInfoViews(
							101,nChannelId );
				if ( lstInfoViews != null && lstInfoViews.size() > 0 )
				{
					this.m_oCurrInfoview = (InfoView)lstInfoViews.get(0);
				}
			}
			else
			{	
				throw new WCMException("\u7f6e\u6807\u4f7f\u7528\u573a\u666f\u4e0d\u5bf9\uff0c\u53ea\u80fd\u7528\u5728\u6307\u5b9a\u680f\u76ee\u6216\u8005\u6307\u5b9a\u6587\u6863\u4e0a\uff01\u5f53\u524d\u5bf9\u8c61\u662f["
						+ subinstance.getClassName( true) 
						+ "]\u7684\u5b9e\u4f8b");
			}
		}
		// Both paths can leave no form, for example an unknown id or an empty list, and either
		// case ends here with an exception.
		if( this.m_oCurrInfoview == null )
		{
			throw new WCMException("\u6ca1\u6709\u5173\u8054\u5230\u6709\u6548\u7684\u8868\u5355");
		}
		this.m_oLogger.debug("\u5f53\u524d\u8868\u5355\u662f\uff1a----"+m_oCurrInfoview.getName());
	}

	/**
	 * 根据表相应的字段
	 * @param _sTableName 表单的table名 
	 * @param _sElementTagName 内嵌字段标签名
	 * @param _tagContext 标签解析的上下文对象
	 */
	protected String getSelectFields(String _sTableName,
			String _sElementTagName, PublishTagContext _tagContext)
	{
		// The key is the table name plus ".SELECT", upper-cased; for example, "wcmdocument"
		// becomes "WCMDOCUMENT.SELECT".
		String sKey = (_sTableName + ".SELECT").toUpperCase();		
		String sSelectFields = _tagContext.getTagItem().getExtraAttributeValue(sKey);
		if( sSelectFields == null )
		{
			// Checked again under a lock on the tag item, so concurrent parses of one tag build
			// and store the list only once.
			synchronized( _tagContext.getTagItem())
			{
				sSelectFields = _tagContext.getTagItem().getExtraAttributeValue( sKey );
				if( sSelectFields == null )
				{                    
					sSelectFields = 
						makeSelectFields(_sTableName, 
										_sElementTagName,
										_tagContext);  
					_tagContext.getTagItem().setExtraAttribute(
							sKey,sSelectFields);
				}
			}
		}
		return sSelectFields;		
	}

	/**
	 * 根据标签中内嵌标签获取字段
	 */
	private String makeSelectFields(String _sTableName,
			String _sTagName,
			PublishTagContext _tagContext)
	{
		ArrayList arDefaultFields = null;
		// Only the WCMDOCUMENT table gets the document defaults; any other table gets the form
		// defaults.
		if(_sTableName.equalsIgnoreCase("WCMDOCUMENT"))
		{
			arDefaultFields = FIELDS_DEFAULT_LIST_OF_DOCUMENT;
		}
		else
		{
			arDefaultFields = FIELDS_DEFAULT_LIST_OF_INFOVIEWDATA;
		}
		// Joins the defaults with commas; the form list gives "ChannelId,CRTIME,DOCTITLE".
		String sSelectFields = (String)arDefaultFields.get(0);
		int nSize = arDefaultFields.size();
		for(int i=1;i<nSize;i++)
		{
			sSelectFields += ("," + arDefaultFields.get(i));
		}
		ArrayList listChildFields = 
			TagParseHelper.makeSelectFields(_tagContext.getTagItem(),_sTagName);	
		DBManager dbMgr = DBManager.getDBManager();
		String sFieldName;
		int nSize1 = listChildFields.size();
		for(int i=0;i<nSize1;i++)
		{
			sFieldName = (String)listChildFields.get(i);		
			// The skip only matches a name spelled exactly as a default, since indexOf compares
			// case-sensitively.
			if(arDefaultFields.indexOf(sFieldName)<0)
			{		
				try 
				{
					// A field missing from the table gets a warning and is left out. If the lookup
					// throws, a warning is added and the field is still appended.
					if(dbMgr.getFieldInfo(_sTableName,sFieldName)==null)
					{
						_tagContext.addWarning("TRS_DOCUMENT\u7f6e\u6807\u6307\u5b9a\u7684Field["+sFieldName+"]\u5728WCMDocument\u8868\u4e2d\u4e0d\u5b58\u5728\uff01");
						continue;
					}
				}
				catch (WCMException ex) 
				{			
					ex.printStackTrace();
					try 
					{
						_tagContext.addWarning("\u83b7\u53d6\u6307\u5b9a\u7684Field["+sFieldName+"]\u4eceWCMDocument\u8868\u4e2d\u53d1\u751f\u5f02\u5e38\uff01"+
							CMyException.getStackTraceText(ex));
					} 					
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				sSelectFields += ("," + sFieldName);
			}
		}
		return sSelectFields;
	}	

	
	/**
	 * 获取预览时的数据。
	 * @param _folder 当前栏目对应的IPublishFolder对象
	 * @param _filter 查询时使用的WCMFilter对象
	 * @return 返回预览出的数据
	 */
	private CMSBaseObjs getPreviewContents(IPublishFolder _folder,
			WCMFilter _filter)throws WCMException
	{
		// Preview statuses come from the root of the given folder.
		return getContents(getPreviewStatus(_folder),
							_filter);
	}
    
	/**
	 * 获取已发布的数据。
	 * @param _filter 查询时使用的WCMFilter对象
	 * @return 返回已发布的数据
	 */
	private CMSBaseObjs getPublishedContents(WCMFilter _filter)
			throws WCMException
	{
		return getContents(getPublishStatus(), _filter);
	}
	
	/**
	 * 获取内容数据文档。
	 * @param _pStatuses 文档的状态。
	 * @param _filter 查询时使用的WCMFilter对象。
	 * @return 返回内容检索出的文档列表。
	 */
	private CMSBaseObjs getContents( int[] _pStatuses,
								    WCMFilter _filter ) throws WCMException
	{   		
		m_oLogger.debug( "sql\u662f\uff1a----" + _filter );
		// A null or empty status list yields null instead of a query.
		if( _pStatuses != null && _pStatuses.length > 0 )
		{
			DebugTimer aTimer = new DebugTimer();
			aTimer.start();
			WCMFilter filter = new WCMFilter( "",
											  "",
											  "" );
			// The row count is capped by the template-parse configuration.
			filter.setMaxRowNumber(PublishServerConfigMapper.getTemplateParseConfig().getWcmOutlineContentsMaxNum());
			String sWhere = "WCMCHNLDOC.DOCSTATUS in(?";
			// Placeholders are numbered 0 to n-1; statuses {2,3,10} give "WCMCHNLDOC.DOCSTATUS
			// in(?,?,?)".
			filter.addSearchValues( 0, _pStatuses[0] );

			int nSize = _pStatuses.length;
			for( int i = 1; i < nSize; i++ )
			{
				sWhere += ",?";
				filter.addSearchValues( i, _pStatuses[i] );            
			}
			sWhere += ")";   
			filter.setWhere( sWhere );
			
			if( _filter != null )
			{
				filter.mergeWith( _filter );
			}
			m_oLogger.debug( "sql2\u662f\uff1a----" + _filter );
			Documents docs = null;
			// In optimized mode the current channel must be a Channel, and a site or null fails
			// with an exception.
			if(Document.DOCUMENTS_GET_OPTIMIZE)
			{
				if( m_oChannel != null && m_oChannel instanceof Channel )
				{
					docs = DocumentsGetHelper.getDocuments( (Channel)m_oChannel, filter ); 
				}
				else
				{
					throw new WCMException("\u7f6e\u6807\u4f7f\u7528\u573a\u666f\u4e0d\u5bf9\uff0c\u53ea\u80fd\u7528\u5728\u8868\u5355\u6216\u6307\u5b9a\u680f\u76ee\u4e0a\uff01\u5f53\u524d\u5bf9\u8c61\u662f["
						+ this.m_oChannel+ "]\u7684\u5b9e\u4f8b");
				}
			}
			else
			{
				// Otherwise DocumentMgr fetches documents for any BaseChannel, including a site.
				DocumentMgr mgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
				docs = mgr.getDocuments( this.m_oChannel, filter );
			}
			aTimer.stop();
			return docs;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * 获取指定栏目或指定对象的预览状态列表。
	 * @param _folder 要检索状态IPublishFolder 类型的对象。
	 * @return 返回状态的列表。 
	 * @throws WCMException
	 */
    private int[] getPreviewStatus( IPublishFolder _folder ) throws WCMException
	{
		// Statuses are looked up for the root of the folder, not for the folder itself.
		IPublishFolder root = (IPublishFolder)_folder.getRoot();
		IFolderPubStatusCacheMgr m_oCacheMgr = ( IFolderPubStatusCacheMgr ) DreamFactory.createObjectById(
	                "IFolderPubStatusCacheMgr" );
		int[] pCanDoPubStatusIds = 
			m_oCacheMgr.findStatusesCanDoIncreasePub(
									root.getType(),root.getId() );
		if(pCanDoPubStatusIds==null)
		{
			return new int[]{10};
		}
		else
		{
			// Copies the cached statuses and appends 10, so {2,3} becomes {2,3,10}; a null cache
			// result gives just {10}.
			int[] pStatusIds = new int[pCanDoPubStatusIds.length+1];
			System.arraycopy(pCanDoPubStatusIds,0,pStatusIds,
					0,pCanDoPubStatusIds.length);
			pStatusIds[pStatusIds.length-1] = 10;
			return pStatusIds;
		}		
	}	
    
	/**
	 * 获取已经发布文档的状态列表数组。
	 * @return 返回已经发布的状态列表数组。
	 * @throws WCMException
	 */
	private int[] getPublishStatus() throws WCMException
	{
		// Publishing always accepts status 10 alone.
		return new int[]{10};
	}

}
