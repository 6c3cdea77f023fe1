package com.calbedor.gov.tools;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaDBField;
import com.calbedor.components.metadata.definition.MetaDBTable;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.components.wcm.content.domain.ContentExtFieldMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.components.wcm.content.persistent.ContentExtFields;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.gov.metadata.GovMetaDataConstants;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.CMyResultSets;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.database.FieldInfo;
import com.calbedor.infra.util.database.TableInfo;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Static methods cover reports, selects and script generation; instance methods need the record
 * path given to the constructor because they write and read SQL files and the appendix-id
 * properties file under it. The nested FieldUpdateInfo and MetaDataUpdateInfo are inner classes,
 * so each instance belongs to a MetaViewUtil and can call its makeAppendixIdsFromOldValue.
 */
public class MetaViewUtil 
{
    private static Logger logger = Logger.getLogger( MetaViewUtil.class );

	private static IMetaDataDefCacheMgr m_oDataDefCacheMgr = null;
	static
	{
	    // Obtained once when the class loads and shared by all callers; makeSelectApdFields reads
	    // a view's field definitions through it.
	    m_oDataDefCacheMgr = (IMetaDataDefCacheMgr)DreamFactory.createObjectById("IMetaDataDefCacheMgr");
	}
    private static IMetaViewEmployerMgr m_oViewEmployerMgr = null;
    static
    {
        // Shared manager that records which view a channel uses; setViewToChannelHavingData,
        // changeView and changeDocumentToView write through setEmployer, and changeView reads the
        // current channels of a view through getEmployers.
        m_oViewEmployerMgr = (IMetaViewEmployerMgr)DreamFactory.createObjectById("IMetaViewEmployerMgr");
    }
	
	/**
	 * Root folder for generated update scripts and for old_appendixid.properties; each view gets a
	 * subfolder named after its true table, and each run gets a millisecond-named subfolder inside
	 * that.
	 */
	private String m_sRecordPath = null;

    /**
     * Correlated subquery against WCMChannel: a channel passes when no employer row carries its
     * id, that is, when no view has been assigned to it yet.
     */
    private static final String WHERE_QUERY_CHANNELS_NOVIEW = "not exists(select 1 from XWCMMetaViewEmployer where XWCMMetaViewEmployer.ChannelId=WCMChannel.ChannelId)";

	public MetaViewUtil( String _sRecordPath)
	{
		// The path is stored as given; makeTablePath creates the folder and turns it into a
		// canonical path when it is first needed.
		this.m_sRecordPath = _sRecordPath;
	}

    public static WebSite findSiteById( int _nSiteId ) throws Exception
    {
        return WebSite.findById( _nSiteId );
    }
	
	public static MetaView findViewById( int _nViewId ) throws Exception
	{
		return MetaView.findById( _nViewId );
	}
	
    /**
     * 计算字符串中换行符的个数
     */
    public static int caculateWrapCount( String _sSrc )
    {
        // Counts only '\n', so "a\r\nb" gives 1 and a lone '\r' counts as 0; a null argument fails
        // with NullPointerException at the length call.
        int nCount = 0;
        int nLength = _sSrc.length();
        for ( int i = 0; i<nLength; i++ )
        {
            if ( _sSrc.charAt(i) == '\n' )
            {
                nCount ++;
            }
        }
        return nCount;
    }
    
    /**
     * Produces a complete select element named SiteId: a first option with value 0, then one
     * option per site with its id as the value and its name passed through CMyString.transDisplay.
     * The buffer size of fifty characters per site plus a hundred is only a starting capacity.
     */
    public static String makeSelectSiteHTML( int _nCurrSiteId ) throws Exception
    {
        WebSites sites = WebSites.openWCMObjs( null, null );
        int nViewCount = sites.size();
        StringBuffer sbHTML = new StringBuffer(nViewCount*50+100);
        sbHTML.append("<select name=\"SiteId\">\n");
        // Value 0 stands for the whole system rather than one site.
        sbHTML.append("<option value=\"0\">全系统\n");
        for ( int i= 0; i<nViewCount; i++ )
        {
            WebSite site = (WebSite)sites.getAt( i );
            // Null entries from the collection are skipped rather than rendered.
            if ( site == null ) continue;
            sbHTML.append("<option value=\""+
                     site.getId()+"\""+(_nCurrSiteId == site.getId() ? "selected" : "")+
                     ">"+CMyString.transDisplay(site.getName())+"\n" );            
        }
        sbHTML.append("</select>\n");
        return sbHTML.toString();
    }
    
	/**
	 * Unlike makeAllViewSelectHTML, this returns only option elements with no surrounding select
	 * tag, so the caller must supply the select element and its name. Each option shows the view
	 * description followed by its true table name in brackets, and the view whose id equals
	 * _nCurrViewId is marked selected; for example, id 5 with current id 5 gives value="5"
	 * selected.
	 */
	public static String makeSelectViewHTML( int _nCurrViewId ) throws Exception
	{
	    // The default news view is created when missing, so the list below includes it.
	    MetaView oNewsView = GovMetaDataConstants.findGovNewsView();
	    if ( oNewsView == null )
	    {
	        oNewsView = createView( "GovDocNews", "资讯" );
	    }
		// Views are opened after the possible creation above, so a news view created in this call
		// already appears in the list.
		MetaViews views = MetaViews.openWCMObjs( null, null );
		int nViewCount = views.size();
		StringBuffer sbHTML = new StringBuffer(nViewCount*50+100);
		// Value 0 stands for the plain document library with no view.
		sbHTML.append("<option value=\"0\">文档\n");
		for ( int i= 0; i<nViewCount; i++ )
		{
			MetaView view = (MetaView)views.getAt( i );
			if ( view == null ) continue;
			sbHTML.append("<option value=\""+
							 view.getId()+"\" "+(view.getId() == _nCurrViewId ? "selected" : "")+
							 ">"+CMyString.transDisplay(view.getDesc())+
							 "["+view.getTrueTableName()+"]\n" );			
		}
		return sbHTML.toString();
	}

    /**
     * Same options as makeSelectViewHTML, wrapped in a select named ViewId whose first option,
     * value 0, prompts the user to choose; it also creates the default news view when that view is
     * not found.
     */
    public static String makeAllViewSelectHTML( int _nCurrViewId ) throws Exception
    {
        MetaView oNewsView = GovMetaDataConstants.findGovNewsView();
        if ( oNewsView == null )
        {
            oNewsView = createView( "GovDocNews", "资讯" );
        }
        MetaViews views = MetaViews.openWCMObjs( null, null );
        int nViewCount = views.size();
        StringBuffer sbHTML = new StringBuffer(nViewCount*50+100);
        sbHTML.append("<select name=\"ViewId\">\n");
        sbHTML.append("<option value=\"0\">请选择指定的视图\n");
        for ( int i= 0; i<nViewCount; i++ )
        {
            MetaView view = (MetaView)views.getAt( i );
            if ( view == null ) continue;
            sbHTML.append("<option value=\""+
                             view.getId()+"\" "+(view.getId() == _nCurrViewId ? "selected" : "")+
                             ">"+CMyString.transDisplay(view.getDesc())+
                             "["+view.getTrueTableName()+"]\n" );            
        }
        sbHTML.append("</select>\n");
        return sbHTML.toString();
    }
	
    /**
     * Saves a new table definition named _sViewName, with _sViewDesc as both alias and
     * description, as the user from ContextHelper.getLoginUser. It then asks the definition
     * manager to derive a view from the saved table and returns that view, which is used here for
     * the news and open-data defaults.
     */
    private static MetaView createView( String _sViewName, String _sViewDesc ) throws WCMException
    {
        IMetaDataDefMgr mgr = (IMetaDataDefMgr)DreamFactory.createObjectById( "IMetaDataDefMgr" );
        MetaDBTable tableInfo = MetaDBTable.createNewInstance();
        tableInfo.setName( _sViewName );
        tableInfo.setAnotherName( _sViewDesc );
        tableInfo.setDesc( _sViewDesc );
        // The saved definition returned by mgr.save replaces the local one, and that returned
        // object is what createViewFromDBTable receives.
        tableInfo = mgr.save(ContextHelper.getLoginUser(), tableInfo );
        return mgr.createViewFromDBTable( tableInfo );        
    }    
    
    /**
     * Assigns a view to each channel that already holds documents but has no employer row, using
     * the DocKind recorded for its documents in WCMChnlDoc, with the system user. A channel whose
     * documents carry several non-zero DocKinds yields one row per kind, so setEmployer is called
     * once per kind, in the order the rows are read.
     */
    public void setViewToChannelHavingData( WebSites _sites ) throws Exception
    {
        User user = User.getSystem();
        // A null or empty site list means no site restriction; otherwise the query gains a SiteId
        // in(...) clause built from getIdListAsString.
        String sSiteLimitSQL = _sites != null && !_sites.isEmpty() ? "  and SiteId in("+_sites.getIdListAsString()+" )" : ""; 
        // Reads only channels with no view assigned yet, so running the method again skips
        // channels it has already set.
        String sSQL = "select distinct ChnlId, DocKind from WCMChnlDoc where not exists(select 1 from  XWCMMetaViewEmployer where XWCMMetaViewEmployer.ChannelId=WCMChnlDoc.ChnlId)"+sSiteLimitSQL+" and ChnlId>0 order by ChnlId";
        CMyResultSets aMyResulteSets = new CMyResultSets();
        // At most 20000 channel/kind pairs are read in one call; if there are more, the rest wait
        // for another run.
        int nMaxReadCount = 20000;
        aMyResulteSets.setMaxBufferSize( nMaxReadCount );
        aMyResulteSets.setPageSize( nMaxReadCount );
        aMyResulteSets.open( sSQL, "" );
        int nViewId = 0; 
        int nChannelId = 0; 
        MetaView oChannelView = null;
        Channel channel = null;
        int nSize = aMyResulteSets.size();
        for ( int i=0; i<nSize; i++ )
        {
            BaseObj aObj = aMyResulteSets.getAt( i );
            // A missing DocKind is read as 0 through the default argument and is skipped along
            // with the plain-library rows.
            nViewId = aObj.getPropertyAsInt( "DocKind", 0 );
            // A DocKind of 0 means the plain document library, so no view is assigned for it.
            if ( nViewId == 0 ) continue;
            oChannelView = MetaView.findById( nViewId );
            if ( oChannelView == null )
            {
                // Unknown views and channels are reported on stderr and skipped, so one bad row
                // does not stop the remaining rows.
                System.err.println( "视图【"+nViewId+"】不存在！" );
                continue;
            }
            nChannelId = aObj.getPropertyAsInt( "ChnlId", 0 );
            // A negative channel id is mapped to its positive value before the lookup.
            if ( nChannelId < 0 )
            {
                nChannelId = - nChannelId;
            }
            channel = Channel.findById( nChannelId );
            if ( channel == null )
            {
                System.err.println( "栏目【"+nChannelId+"】不存在！" );
                continue;
            }
            System.out.println( "set the view["+oChannelView.getName()+"] to the "+channel+"" );
            m_oViewEmployerMgr.setEmployer( user, channel, oChannelView );
        }
    }

    /**
     * 将视图A切换为B
     */
    public static String changeView( MetaView _fromView, MetaView _toView ) throws Exception
    {
        // Reassigns every channel that currently uses _fromView to _toView and returns a numbered
        // report. The employer table is copied before any setEmployer call, so if an assignment
        // fails part-way, the backup table still holds the assignments as they were when the call
        // began.
        User user = ContextHelper.getLoginUser();
        String sBackupTableName = "XWCMMetaViewEmployer"+ CMyDateTime.now().toString("yyMMddHHmmss");
        // The backup table name carries a timestamp to the second, so two runs within the same
        // second would both try to create the same table.
        String sBackupSQL = "create table "+sBackupTableName+" as select * from XWCMMetaViewEmployer;";
        // The backup runs as its own statement through sqlExecuteUpdate before the channel list is
        // read.
        DBManager.getDBManager().sqlExecuteUpdate( sBackupSQL );
        Channels channels = m_oViewEmployerMgr.getEmployers( _fromView, null );
        int nChannelCount = channels.size();
        StringBuffer sbResult = new StringBuffer(nChannelCount*20+100);
        sbResult.append( "以下["+nChannelCount+"]个栏目的视图将由["+_fromView.getDesc()+"]["+_fromView.getTrueTableName()+"][ID="+_fromView.getId()+"]改为["+_toView.getDesc()+"]["+_toView.getTrueTableName()+"][ID="+_toView.getId()+"]:\n" );
        sbResult.append( "视图配置关系表备份在 "+sBackupTableName+" 表中\n" );
        for ( int i=0; i<nChannelCount; i++ )
        {
            Channel channel = (Channel)channels.getAt( i );
            if ( channel == null ) continue;
            // i+1 is evaluated as integer addition before the string is joined, so the first
            // channel is listed as "1、" rather than "01、".
            sbResult.append( i+1+"、" );
            sbResult.append( channel );
            sbResult.append( "\n" );
            // Each channel is reassigned in the same step that reports it, so the report and the
            // changes advance together.
            m_oViewEmployerMgr.setEmployer( user, channel, _toView );
        }
        return sbResult.toString();
    }

    /**
     * 将所有的WCMDOCUCMENT的视图改为指定的视图
     */
    public static String changeDocumentToView( MetaView _toView ) throws Exception
    {
        // Treats every channel with no employer row as using the plain document table and assigns
        // _toView to each, after the same timestamped backup of XWCMMetaViewEmployer that
        // changeView makes. The report lists the channels in the order Channels.openWCMObjs
        // returns them.
        User user = ContextHelper.getLoginUser();
        String sBackupTableName = "XWCMMetaViewEmployer"+ CMyDateTime.now().toString("yyMMddHHmmss");
        String sBackupSQL = "create table "+sBackupTableName+" as select * from XWCMMetaViewEmployer;";
        DBManager.getDBManager().sqlExecuteUpdate( sBackupSQL );
        // 视图表中中还不存在配置信息栏目列表
        WCMFilter filter = new WCMFilter( null, WHERE_QUERY_CHANNELS_NOVIEW, null );
        Channels channels = Channels.openWCMObjs( null, filter );
        int nChannelCount = channels.size();
        StringBuffer sbResult = new StringBuffer(nChannelCount*20+100);
        sbResult.append( "以下["+nChannelCount+"]个栏目的视图将由WCMDocument改为["+_toView.getDesc()+"]["+_toView.getTrueTableName()+"][ID="+_toView.getId()+"]:\n" );
        sbResult.append( "视图配置关系表备份在 "+sBackupTableName+" 表中\n" );
        for ( int i=0; i<nChannelCount; i++ )
        {
            Channel channel = (Channel)channels.getAt( i );
            if ( channel == null ) continue;
            sbResult.append( i+1+"、" );
            sbResult.append( channel );
            sbResult.append( "\n" );
            m_oViewEmployerMgr.setEmployer( user, channel, _toView );
        }
        return sbResult.toString();
    }
    
    public static String makeUnifyDocumentToNewsViewResult( ) throws Exception
    {
        // Shortcut that previews a move of plain documents into the news view returned by
        // GovMetaDataConstants.findGovNewsView.
        return makeUnifyDocumentToViewResult(GovMetaDataConstants.findGovNewsView());
    }

    /**
     * Builds, without running it, a script that removes columns from a view table. For each named
     * column that exists, it deletes the column's rows from XWCMDBFieldInfo and XWCMViewFieldInfo;
     * one alter table statement then drops all of them together. Names that are not columns become
     * lines starting with '#'. For example, "Title,Title" yields one pair of deletes and "alter
     * table T drop column Title;", where T is the true table name.
     */
    public static String createDropSQL( String _sTableName, String _sDropDBFields ) throws Exception
    {
        // The delete statements use the logical name _sTableName, while the alter statement and
        // the existence check use the physical name from makeTrueTableName.
        String sTrueTableName = MetaDataConstants.makeTrueTableName( _sTableName );
        DBManager dbMgr = DBManager.getDBManager();
        TableInfo oTableInfo = dbMgr.getTableInfo( sTrueTableName );
        if ( oTableInfo == null )
        {
            // A missing table stops the method with an exception that names both the physical and
            // the logical name.
            throw new Exception( "指定的表不存在！["+sTrueTableName+"]["+_sTableName+"]" );
        }
        StringBuffer sbSQLForDropFields = new StringBuffer();
        StringBuffer sbSQLForDropColum = new StringBuffer();
        sbSQLForDropColum.append( "alter table "+sTrueTableName+" " );
        
        Map<String ,String > hDropSQL = new HashMap<String, String>();
        // Splitting on commas with surrounding spaces turns "A , B ,C" into A, B and C; main
        // prints the result of both splits for comparison.
        String[] pDropDBFields = _sDropDBFields.trim().split( "[ ]*,[ ]*" );
        int nDropFieldCount = 0;
        for ( String sDropDBField : pDropDBFields )
        {
            if ( !oTableInfo.isField( sDropDBField ) )
            {
                sbSQLForDropFields.append( "#指定的字段["+sDropDBField+"]在表["+_sTableName+"]中不存在！\n" );
                continue;
            }
            else if ( hDropSQL.containsKey( sDropDBField.toUpperCase() ) )
            {
                // Repeats are found by upper-cased name, so "Title, TITLE" drops the column once,
                // provided isField accepts both spellings.
                continue;
            }
            StringBuffer sbSQLForDropOneField = new StringBuffer();

            sbSQLForDropOneField.append( "delete from XWCMDBFieldInfo where TableName='"+_sTableName+"' and FieldName='"+sDropDBField+"';\n" );            
            sbSQLForDropOneField.append( "delete from XWCMViewFieldInfo where TableName='"+_sTableName+"' and FieldName='"+sDropDBField+"';\n" );            
            // The separator logic uses the count before it is incremented: no comma before the
            // first column, a comma before each later one, and a line break before the fourth,
            // seventh and so on. Dropping A,B,C,D gives "drop column A,drop column B,drop column
            // C,\ndrop column D".
            if ( nDropFieldCount > 0 )
            {
                sbSQLForDropColum.append( ',' );
                // After every third column a line break goes into the single alter statement to
                // keep the lines short.
                if ( nDropFieldCount%3==0 ) sbSQLForDropColum.append( '\n' );
            }
            nDropFieldCount ++;
            sbSQLForDropColum.append( "drop column "+sDropDBField );
            
            
            // The map holds the per-column delete text keyed by upper-cased name; only its keys
            // are read, for the duplicate check.
            hDropSQL.put( sDropDBField.toUpperCase(), sbSQLForDropOneField.toString() );
            sbSQLForDropFields.append( sbSQLForDropOneField );
        }
        sbSQLForDropFields.append( "\n" );
        sbSQLForDropFields.append( sbSQLForDropColum );
        sbSQLForDropFields.append( ";" );
        return sbSQLForDropFields.toString();    
    }
    /**
     * Read-only preview for merging _fromView into _view: column differences in both directions,
     * then how many rows each channel holds under _fromView's DocKind, largest first. The counts
     * come from WCMChnlDoc, so they count channel-document links rather than rows of the view
     * table.
     */
    public static String makeUnifyViewResult( MetaView _fromView, MetaView _view ) throws Exception
	{
	    StringBuffer sbResult = new StringBuffer( );
	    
		String sSQL = "select ChnlId,Count(*) DocCount from WCMChnlDoc"+
				          " Where DocKind="+_fromView.getId()+
                          " group by ChnlId order by DocCount desc";
		CMyResultSets aMyResulteSets = new CMyResultSets();
		aMyResulteSets.open( sSQL, "" );
		StringBuffer sbDataResult = new StringBuffer();
		sbDataResult.append( "视图【"+_fromView.getDesc()+"."+_fromView.getTrueTableName()+"】【ID="+_fromView.getId()+"】的数据迁移情况：\n" );		
		Channel channel = null;
		int nDocCount=0, nChannelId = 0;
		int nSize = aMyResulteSets.size();
		for ( int i=0; i<nSize; i++ )
		{
			BaseObj aObj = aMyResulteSets.getAt( i );
			nChannelId = aObj.getPropertyAsInt( "ChnlId", 0 );
			if ( nChannelId < 0 )
			{
			    nChannelId = -nChannelId;
			}
			// A channel id with no matching channel yields null here, which string concatenation
			// prints as "null" in the report.
			channel = Channel.findById( nChannelId );
			sbDataResult.append( "栏目【"+channel+"】【ID="+nChannelId+"】" );
			nDocCount = aObj.getPropertyAsInt( "DocCount", 0 );
			sbDataResult.append( "有【"+nDocCount+"】条记录将被移动到新视图下" );
			sbDataResult.append( "\n" );
		}
        // Calling createDiffInfo twice with the arguments swapped reports columns missing or
        // different on either side; each call starts from the columns of its first argument.
        sbResult.append( createDiffInfo( _fromView, _view ) );
		sbResult.append( createDiffInfo( _view, _fromView ) );
		sbResult.append( sbDataResult );
		return sbResult.toString();
	}

	/**
	 * Preview for moving plain documents, those with DocKind 0 or null, into _view. Grouping by
	 * both ChnlId and DocKind means a channel with rows of each kind appears twice, once per
	 * group. Only one diff is made, from the view table toward WCMDOCUMENT.
	 */
	public static String makeUnifyDocumentToViewResult( MetaView _view ) throws Exception
	{
		String sSQL = "select ChnlId,DocKind,Count(*) DocCount from WCMChnlDoc"+
				          " Where DocKind=0 or DocKind is null"+
                          " group by ChnlId,DocKind order by DocCount Desc";
		CMyResultSets aMyResulteSets = new CMyResultSets();
		aMyResulteSets.open( sSQL, "" );
		// The initial capacities assume about a hundred characters per channel line; the buffers
		// grow as needed.
		StringBuffer sbResult = new StringBuffer( aMyResulteSets.size()*100*3+300 );
		StringBuffer sbDataResult = new StringBuffer( aMyResulteSets.size()*100 );
		Channel channel = null;
		int nDocCount=0, nChannelId = 0;
		int nSize = aMyResulteSets.size();
		for ( int i=0; i<nSize; i++ )
		{
			BaseObj aObj = aMyResulteSets.getAt( i );
			nChannelId = aObj.getPropertyAsInt( "ChnlId", 0 );
			if ( nChannelId < 0 )
			{
			    nChannelId = -nChannelId;
			}
			channel = Channel.findById( nChannelId );
			sbDataResult.append( "栏目【"+channel+"】【ID="+nChannelId+"】" );
			sbDataResult.append( "在文字库WCMDocument下" );
			nDocCount = aObj.getPropertyAsInt( "DocCount", 0 );
			sbDataResult.append( "有【"+nDocCount+"】条记录将被移动到新视图下" );
			sbDataResult.append( "\n" );
		}
		// Starts from the view table's columns, so it lists view columns that WCMDOCUMENT lacks or
		// defines differently, not the reverse.
		sbResult.append( createDiffInfo( _view.getTrueTableName(), "WCMDOCUMENT" ) );
		sbResult.append( sbDataResult );
		return sbResult.toString();
	}

    public static String makeUnifyDocumentToNewsViewSQL( ) throws Exception
    {
        // Shortcut that builds the plain-document migration script for the default news view.
        return makeUnifyDocumentToViewSQL(GovMetaDataConstants.findGovNewsView());
    }
    
    /**
     * Returns a script whose statements must run in this order: align the target's <table>ID
     * column with MetaDataId, insert the source rows keyed by their MetaDataId with every column
     * the two tables share, then move DocKind in WCMChnlDoc and WCMDocument from the source view
     * id to the target view id. Columns that exist only in the target are left out of the insert.
     */
    public static String makeUnifyViewSQL( MetaView _fromView, MetaView _toView ) throws Exception
    {
        DBManager dbMgr = DBManager.getDBManager();
        StringBuffer sbResult = new StringBuffer( );

        TableInfo oIntoTableInfo = dbMgr.getTableInfo( _toView.getTrueTableName() );

        sbResult.append( "update " );
        sbResult.append( oIntoTableInfo.getTableName() );
        // For a target table T this yields "update T set TID=MetaDataId where TID<>MetaDataId;",
        // followed by blank lines that separate the statements in the script.
        sbResult.append( " set "+oIntoTableInfo.getTableName()+"ID=MetaDataId where "+oIntoTableInfo.getTableName()+"ID<>MetaDataId;\n\n\n" );

        TableInfo oFromTableInfo = dbMgr.getTableInfo( _fromView.getTrueTableName() );
        sbResult.append( "insert into " );
        sbResult.append( oIntoTableInfo.getTableName() );
        sbResult.append( " \n(");
        // The target's <table>ID column gets the source MetaDataId; the first update gives every
        // target row the same rule, <table>ID equal to MetaDataId.
        String[] pSpecialFieldNames ={oIntoTableInfo.getTableName()+"ID"};
		for ( String sSpecialFieldName : pSpecialFieldNames )
		{
		    sbResult.append( sSpecialFieldName );
		    sbResult.append( "," );
		}
		String sFields = createFieldsSQL( pSpecialFieldNames, oIntoTableInfo, oFromTableInfo );
        sbResult.append( sFields );
        sbResult.append( " )\n" );
        // The source MetaDataId is selected first so it lands in the special column listed first;
        // the shared columns follow in the same order on both sides because sFields is used twice.
        sbResult.append( "select MetaDataId, " );
        sbResult.append( sFields );
        sbResult.append( "\n from "+oFromTableInfo.getTableName() );
        sbResult.append( ";\n\n\n" );
        // The statements are only returned as a script; nothing here runs them, and the order is
        // copy first, then repoint WCMChnlDoc and WCMDocument.
        sbResult.append( "update WCMChnlDoc set DocKind="+_toView.getId()+" where DocKind="+_fromView.getId()+";\n\n\n" );
        sbResult.append( "update WCMDocument set DocKind="+_toView.getId()+" where DocKind="+_fromView.getId()+";\n\n\n" );
        return sbResult.toString();
    }
    
	public static String makeUnifyDocumentToViewSQL( MetaView _toView ) throws Exception
    {
        DBManager dbMgr = DBManager.getDBManager();
	    StringBuffer sbResult = new StringBuffer( );
	    
	    // Both table infos come from DBManager by name; the source here is the fixed name
	    // WCMDOCUMENT.
	    TableInfo oIntoTableInfo = dbMgr.getTableInfo( _toView.getTrueTableName() );
	    TableInfo oFromTableInfo = dbMgr.getTableInfo( "WCMDOCUMENT" );
	    sbResult.append( "insert into " );
	    sbResult.append( oIntoTableInfo.getTableName() );
	    sbResult.append( " \n(");
		// Document rows fill the id, MetaDataId and ChannelId from DocId, DocId and DocChannel, in
		// this order, which must match the select on the line below.
		String[] pSpecialFieldNames ={oIntoTableInfo.getTableName()+"ID",
		        							  "MetaDataId",
											  "ChannelId"};
		for ( String sSpecialFieldName : pSpecialFieldNames )
		{
		    sbResult.append( sSpecialFieldName );
		    sbResult.append( "," );
		}
		String sFields = createFieldsSQL( pSpecialFieldNames, oIntoTableInfo, oFromTableInfo );
        sbResult.append( sFields );
	    sbResult.append( " )\n" );
	    // Positions must line up with pSpecialFieldNames: DocId fills <table>ID, DocId again fills
	    // MetaDataId, DocChannel fills ChannelId, and the shared columns follow.
	    sbResult.append( "select DocId,DocId,DocChannel, " );
	    sbResult.append( sFields );
	    sbResult.append( "\n from WCMDocument where DocKind=0 or DocKind is null;\n\n\n" );
	    // The DocKind updates come after the insert so the insert's where clause still finds the
	    // plain documents; running them first would leave the insert nothing to copy.
	    sbResult.append( "update WCMChnlDoc set DocKind="+_toView.getId()+" where DocKind=0 or DocKind is null;\n\n\n" );
	    sbResult.append( "update WCMDocument set DocKind="+_toView.getId()+" where DocKind=0 or DocKind is null;\n\n\n" );
	    return sbResult.toString();
    }

	/**
	 * 生成两表共有字段（除特殊字段外）的逗号分隔列表
	 */
	private static String createFieldsSQL(String[] pSpecialFieldNames, TableInfo _oIntoTableInfo,
			TableInfo _oFromTableInfo)
	{
		// Iterates the target table's columns, so the list follows the target's column order and
		// spelling; special names are matched without regard to case.
		StringBuffer sbFieldsSQL = new StringBuffer();
	    // The count starts at the number of special fields, so line breaks fall where they belong
	    // in the full column list, after the special names already written.
	    int nFieldCount = pSpecialFieldNames.length;
	    for ( Enumeration<String> enFieldNames = _oIntoTableInfo.getFieldNames(); enFieldNames.hasMoreElements(); )
	    {
	        String sFieldName = enFieldNames.nextElement();
		    boolean bIsSpecial = false;
			for ( String sSpecialFieldName : pSpecialFieldNames )
			{
			    if ( sFieldName.equalsIgnoreCase( sSpecialFieldName ) )
			    {
			        bIsSpecial = true;
			        break;
			    }
			}
			if ( bIsSpecial )
			{
			    continue;
			}
	        // Columns of the target table that the source does not have are left out and logged,
	        // so the insert and the select lists always match.
	        if ( _oFromTableInfo.getFieldInfo( sFieldName ) == null )
	        {
	            logger.warn( "表["+_oFromTableInfo.getTableName()+"]不存在字段["+sFieldName+"]" );
	            continue;
	        }
	        // Worked example with three special names and shared columns a to g: the count reaches
	        // 5 at b and 10 at g, so the text is "a,b,\nc,d,e,f,g,\n" before the trim and
	        // "a,b,\nc,d,e,f,g" after it.
	        nFieldCount++;
	        sbFieldsSQL.append( sFieldName );
	        if ( nFieldCount%5==0 ) sbFieldsSQL.append( ",\n" );
	        else sbFieldsSQL.append(  "," );
	    }
	    // Five fields per line: the separator after every fifth field is ",\n", so two characters
	    // are trimmed in that case and one otherwise; an empty list would make charAt(-1) throw.
	    if ( sbFieldsSQL.charAt( sbFieldsSQL.length()-1 )=='\n' )
	    {
	        sbFieldsSQL.setLength( sbFieldsSQL.length()-2 );
	    }
	    else
	    {
	        sbFieldsSQL.setLength( sbFieldsSQL.length()-1 );
	    }
		String sFields = sbFieldsSQL.toString();
		return sFields;
	}
	
	/**
	 * Adds a heading naming both views, printed through their toString, and their true tables,
	 * then delegates to the table-name overload.
	 */
	private static String createDiffInfo( MetaView _oSrcView, MetaView _oDstView ) throws WCMException
	{
	    String sSrcTableName = _oSrcView.getTrueTableName();
	    String sDstTableName = _oDstView.getTrueTableName();
	    StringBuffer sbResult = new StringBuffer();
	    sbResult.append( "以老视图【"+_oSrcView+"】【"+sSrcTableName+"】为基础，对比哪些字段在新视图【"+_oDstView+"】【"+sDstTableName+"】中不存在！\n" );
	    sbResult.append(createDiffInfo( sSrcTableName, sDstTableName ));

	    return sbResult.toString();
	}
	
	/**
	 * Compares each column of the source table with the same-named column of the destination, one
	 * output line per source column, so columns without differences produce empty lines. If
	 * DBManager cannot describe either table, the method reports it and returns with only the
	 * heading.
	 */
	private static String createDiffInfo( String _sSrcTableName, String _sDstTableName ) throws WCMException
	{
	    StringBuffer sbResult = new StringBuffer();
	    sbResult.append( "以表【"+_sSrcTableName+"】为基础，对比哪些字段在新表【"+_sDstTableName+"】中不存在！\n" );
	    sbResult.append( "----------------------------------\n" );
	    TableInfo oSrcTableInfo = DBManager.getDBManager().getTableInfo( _sSrcTableName );
	    if ( oSrcTableInfo == null )
	    {
	        sbResult.append( "表【"+_sSrcTableName+"】不存在！\n" );
	        return sbResult.toString();
	    }
	    TableInfo oDstTableInfo = DBManager.getDBManager().getTableInfo( _sDstTableName );
	    if ( oDstTableInfo == null )
	    {
	        sbResult.append( "表【"+_sDstTableName+"】不存在！\n" );
	        return sbResult.toString();
	    }
	    for ( Enumeration<String> enSrcFieldNames = oSrcTableInfo.getFieldNames(); 
	    			enSrcFieldNames.hasMoreElements(); )
	    {
	        String sSrcFieldName = enSrcFieldNames.nextElement();
	        // Messages that already end in "\n" gain a second one here, leaving a blank line after
	        // them.
	        sbResult.append( createFieldDiffInfo( oSrcTableInfo, oDstTableInfo, sSrcFieldName ) );
	        sbResult.append( "\n" );
        }
	    sbResult.append( "----------------------------------\n" );
        return sbResult.toString();
	}
	
	/**
	 * Returns the first difference found, checked in a fixed order: column missing in the
	 * destination, data type, default value, length, nullability, scale. An empty string means
	 * that none of the checks that ran found a difference.
	 */
	private static String createFieldDiffInfo( TableInfo _oSrcTableInfo, TableInfo _oDstTableInfo, String _sFieldName )
	{
	    String sDstTableName = _oDstTableInfo.getTableName();
	    String sSrcTableName = _oSrcTableInfo.getTableName();
        FieldInfo oDstFieldInfo = _oDstTableInfo.getFieldInfo( _sFieldName );
        FieldInfo oSrcFieldInfo = _oSrcTableInfo.getFieldInfo( _sFieldName );
        if ( oDstFieldInfo == null )
        {
            return "表【"+sDstTableName+"】中不存在字段【"+_sFieldName+"】!";
        }
        // Assumes the field exists in the source table; callers pass source field names, except
        // createExtFiledsDiff, which passes extension field names.
        if ( !oSrcFieldInfo.getDataTypeName().equalsIgnoreCase( oDstFieldInfo.getDataTypeName() ) )
        {
            return "表【"+sDstTableName+"】中字段【"+_sFieldName+"】类型不一样!源类型=["+oSrcFieldInfo.getDataTypeName()+"]";
        }
        // A source field with no default skips the later checks for length, nullability and scale
        // as well.
        if ( oSrcFieldInfo.getDataDefault() == null )
        {
            return "";
        }
        // The destination default may be null; String.equalsIgnoreCase(null) returns false, so a
        // missing destination default is reported as a difference.
        if ( !oSrcFieldInfo.getDataDefault().equalsIgnoreCase( oDstFieldInfo.getDataDefault() ) )
        {
            return "新表【"+sDstTableName+"】中字段【"+_sFieldName+"】默认值不一样!源默认值=["+oSrcFieldInfo.getDataDefault()+"]被比较的默认值=["+oDstFieldInfo.getDataDefault()+"]\n";
        }
        // The length, nullability and scale messages name the source table, while the earlier
        // messages name the destination table.
        if ( oSrcFieldInfo.getDataLength() != oDstFieldInfo.getDataLength() )
        {
            return "表【"+sSrcTableName+"】中字段【"+_sFieldName+"】长度不一样!源长度=["+oSrcFieldInfo.getDataLength()+"]被比较的长度=["+oDstFieldInfo.getDataLength()+"]\n";
        }
        if ( oSrcFieldInfo.isNullable() != oDstFieldInfo.isNullable() )
        {
            return "表【"+sSrcTableName+"】中字段【"+_sFieldName+"】是否允许Null不一样!源允许Null=["+oSrcFieldInfo.isNullable()+"]被比较的允许Null=["+oDstFieldInfo.isNullable()+"]\n";
        }
        if ( oSrcFieldInfo.getDataScale() != oDstFieldInfo.getDataScale() )
        {
            return "表【"+sSrcTableName+"】中字段【"+_sFieldName+"】精度不一样!源精度=["+oSrcFieldInfo.getDataScale()+"]被比较的精度=["+oDstFieldInfo.getDataScale()+"]\n";
        }
        return "";
    }
	
	/**
	 * Compares each extension field defined for a site or channel, by name, between WCMDOCUMENT
	 * and the view's true table, using the first-difference rules of createFieldDiffInfo. The
	 * results are joined without separators between fields.
	 */
	private static String createExtFiledsDiff( BaseChannel _oSiteOrChannel, MetaView _view ) throws Exception
	{
	    ContentExtFieldMgr oContentExtFieldMgr = (ContentExtFieldMgr)DreamFactory.createObjectById( "ContentExtFieldMgr" );
	    TableInfo oSrcTableInfo = DBManager.getDBManager().getTableInfo( "WCMDOCUMENT" );
	    TableInfo oDstTableInfo = DBManager.getDBManager().getTableInfo( _view.getTrueTableName() );
	    ContentExtFields oContentExtFields = oContentExtFieldMgr.getExtFields( _oSiteOrChannel, null );
	    
	    StringBuffer sbResult = new StringBuffer();
	    sbResult.append( "["+_oSiteOrChannel+"]的扩展字段和视图【"+_view+"】的比较结果！\n" );
	    sbResult.append( "--------------------ExtField Begin-------------------------]\n" );
	    int nSize = oContentExtFields.size();
	    for ( int i=0; i<nSize; i++ )
	    {
	        ContentExtField oContentExtField = (ContentExtField) oContentExtFields.getAt( i );
	        sbResult.append( createFieldDiffInfo( oSrcTableInfo, oDstTableInfo, oContentExtField.getName() ) );
	    }
	    sbResult.append( "--------------------ExtField END-------------------------\n" );
	    return sbResult.toString();
	    
	}
	
	/**
	 * Maps material id to appendix id and is filled by initAppendixIdsForMaterial; null means not
	 * loaded yet, and an empty map means there is no material table.
	 */
	private static Map<Integer, Integer> m_hAppendixIdsForMaterial = null;
	/**
	 * Builds the map once and reuses it for the life of the class; without a material table it
	 * becomes an empty map, so createUpdateInfoFromMaterial finds no key rather than a null map.
	 */
	private static synchronized void initAppendixIdsForMaterial() throws Exception
	{
	    // Loads once per class lifetime; because the method is synchronized, a second caller waits
	    // and then returns here.
	    if ( m_hAppendixIdsForMaterial != null )
	    {
	        return;
	    }
	    if ( !containsMaterial() )
	    {
            m_hAppendixIdsForMaterial = new HashMap<Integer, Integer>();
	        return;
	    }
	    DBManager dbMgr = DBManager.getDBManager();
	    // The row count serves as both the map's starting capacity and the bound of the outer
	    // loop.
	    int nAppendixCount = dbMgr.sqlExecuteIntQuery("select count(*) from WCMAppendix");
        Map<Integer, Integer> hTemp = new HashMap<Integer, Integer>( nAppendixCount );
        String SQL="select AppFromType,AppFromId,AppendixId from WCMAppendix";
        // Only appendix rows of the material from-type (618, the same value used in
        // createMoveMaterialInAppendixSQL) go into the map, keyed by material id.
        int nCurrFromType = 618;
        int nRangCount = 6000;
        // With 13000 appendix rows the outer loop runs for i = 0, 6000 and 12000; the first pass
        // stores every matching row, the second skips 6000 rows and stores the rest again, and the
        // third skips 12000.
        for ( int i=0; i<nAppendixCount; i=i+nRangCount )
        {
            Connection oConn   = null;
            PreparedStatement  oPreStmt = null;
            ResultSet result = null;    
            try
            {
                oConn = dbMgr.getConnection( );
                oPreStmt = oConn.prepareStatement( SQL );
                result = oPreStmt.executeQuery();
                int nDataIndex = 0;
                // The end index is i plus the full row count, not i plus nRangCount, so the first
                // pass already reads every row and later passes only repeat it and overwrite the
                // same keys.
                int nEndIndex = i+nAppendixCount;
                // Each pass runs the full query again and skips the first i rows on the client
                // side; nothing is paged in the database.
                while ( result.next() && ++nDataIndex <= nEndIndex )
                {
                    if ( nDataIndex <= i )
                    {
                        continue;
                    }
                    int nFromType = result.getInt( "AppFromType" );
                    if ( nFromType != nCurrFromType )
                    {
                        continue;
                    }
                    // When one material has several appendix rows, the one read last wins.
                    hTemp.put( result.getInt( "AppFromId" ), result.getInt( "AppendixId" ) );
                }    
            }
            catch ( Exception ex )
            {
                // Any failure during a pass is wrapped in WCMException code 1100 and ends the
                // load.
                throw new WCMException( 1100, "Failed to Desc!" , ex );
            }
            finally
            {
                if ( result != null )
                {
                    try
                    {
                        result.close();
                    }
                    catch ( Exception e )
                    {
                        logger.error("Failed to close result", e);
                    }
                }
                if ( oPreStmt != null )
                {
                    try
                    {
                        oPreStmt.close();
                    }
                    catch (Exception ex)
                    {
                        logger.error("Failed to close prepared statement", ex);
                    }
                }
                if ( oConn != null )
                {
                    // The connection goes back through freeConnection after each pass, whether the
                    // pass succeeded or not.
                    dbMgr.freeConnection( oConn );
                }
            }
        }
	    // The map is published only after it is fully built, so a failed load leaves it null and a
	    // later call tries again.
	    m_hAppendixIdsForMaterial = hTemp;
	}

	/**
	 * Runs the per-view conversion for each view the filter selects; each view that produces
	 * changes gets its own millisecond-named folder.
	 */
	public void createUpdateApdFieldSQL( WCMFilter _filter ) throws Exception
	{
	    MetaViews views = MetaViews.openWCMObjs( null, _filter );
	    int nSize = views.size();
	    for ( int i=0; i<nSize; i++ )
	    {
	        MetaView view = (MetaView)views.getAt( i );
	        if ( view == null ) continue;
	        createUpdateApdFieldSQL( view );
	    }
	}
	/**
	 * Reads every row of the view's true table in pages, collects for each row the appendix-type
	 * fields whose values need converting, and hands the collected list to
	 * writeUpdateApdFieldSQLinFile. The table itself is not updated here; the generated script
	 * runs later through updateApdField.
	 */
	public void createUpdateApdFieldSQL( MetaView _view ) throws Exception
	{
	    StringBuffer sbSelectFields = makeSelectApdFields( _view );
	    // An empty list means the view has no main-table field of type 8 or 32, so no SQL file is
	    // written.
	    if ( sbSelectFields.length()==0 ) return;

	    String sTrueTableName = _view.getTrueTableName();
        // Drops the trailing comma of the select list before splitting, so "ThumbFiles,Pic,"
        // becomes {"ThumbFiles","Pic"}.
        String[] pApdFields = sbSelectFields.substring( 0, sbSelectFields.length()-1 ).split(",");
        List<MetaDataUpdateInfo> arMetaDataUpdateResult = null;
        DBManager dbMgr = DBManager.getDBManager();
        
        // The row count is taken once and bounds the paging loop; an empty table returns before
        // the material map is loaded or any file is written.
        int nMetaDataCount = dbMgr.sqlExecuteIntQuery("select count(*) from "+sTrueTableName);
        if ( nMetaDataCount <= 0 )
        {
        	return;
        }
		// Must run before any createUpdateInfoFromMaterial call, because that method reads
		// m_hAppendixIdsForMaterial directly.
		initAppendixIdsForMaterial();
        // Results from all pages accumulate in this one list until the end, so memory grows with
        // the number of rows that need changes.
        arMetaDataUpdateResult = new ArrayList<MetaDataUpdateInfo>();
        // Rows are taken newest first, so each output file is named after the highest MetaDataId
        // in its batch.
        String sQueryMetaSQL = "select "+sbSelectFields+"MetaDataId from "+sTrueTableName+" order by MetaDataId desc";
        // With 6000 rows per page, 13000 rows are read as limit 0,6000, then limit 6000,6000, then
        // limit 12000,6000.
        int nRangCount = 6000;
        DebugTimer timer = new DebugTimer();
        for ( int i=0; i<nMetaDataCount; i=i+nRangCount )
        {
            // MySQL-style "limit offset,count" paging in steps of 6000 rows; other databases would
            // reject this syntax.
            String sLimitSQL = sQueryMetaSQL + " limit "+i+","+nRangCount;
            System.out.println( sLimitSQL+"...." );
            timer.start();
            Connection oConn   = null;
            PreparedStatement  oPreStmt = null;
            ResultSet result = null;    
            try
            {
                oConn = dbMgr.getConnection( );
                oPreStmt = oConn.prepareStatement( sLimitSQL );
                result = oPreStmt.executeQuery();
                while ( result.next() )
                {
                    int nMetaDataId = result.getInt( "MetaDataId" );
                
                    String sApdValue = null;
                    List<FieldUpdateInfo> arUpdateInfos = new ArrayList<FieldUpdateInfo>();
                    for ( String sApdField : pApdFields )
                    {
                        // Columns are read by the names from makeSelectApdFields, the same names
                        // that make up the select list.
                        sApdValue = result.getString( sApdField );
                        if ( sApdValue == null )
                        {
                            continue;
                        }
                        sApdValue = sApdValue.trim();
                        // Blank values and the literal text "null", in any case, are treated as
                        // empty and skipped.
                        if ( sApdValue.length() == 0 || sApdValue.equalsIgnoreCase("null") )
                        {
                            continue;
                        }
                        try
                        {
                            // Values starting with P0, W0 or U0 are taken as stored file names and
                            // turned into appendix ids only later, when getAppendixIds runs while
                            // the file is being written.
                            if ( sApdValue.startsWith( "P0" ) 
                                    || sApdValue.startsWith( "W0" )
                                    || sApdValue.startsWith( "U0" )  )
                            {
                                FieldUpdateInfo updateInfo = new FieldUpdateInfo( sApdField, sApdValue, null );
                                updateInfo.m_nMetaDataId = nMetaDataId;
                                updateInfo.m_sTrueTableName = sTrueTableName;
                                arUpdateInfos.add( updateInfo );
                            }
                            else if ( sApdValue.indexOf( '/' )<0 )
                            {
                            	FieldUpdateInfo updateInfo = createUpdateInfoFromMaterial( sTrueTableName, nMetaDataId, sApdField, sApdValue );
                            	arUpdateInfos.add( updateInfo );
                            }
                        }
                        catch ( Exception e )
                        {
                            // A field that cannot be converted, for instance a material value that
                            // is not a number and fails parseInt, is logged and skipped; the row's
                            // other fields still count.
                            logger.warn( "["+sTrueTableName+"].["+nMetaDataId+"] data's ["+sApdField+"].value["+sApdValue+"] is not expected!", e );
                        }
                    }
                    // Rows in which no field needs a change produce no update statement.
                    if ( arUpdateInfos.isEmpty() )
                    {
                        continue;
                    }
                    MetaDataUpdateInfo oMetaDataUpdateInfo = new MetaDataUpdateInfo( nMetaDataId, arUpdateInfos );
                    arMetaDataUpdateResult.add( oMetaDataUpdateInfo );
                }    
            }
            catch ( Exception ex )
            {
                // A database failure aborts the whole run before any file is written, because the
                // files are written only after the loop.
                throw new WCMException( 1100, "Failed to Desc!" , ex );
            }
            finally
            {
                if ( result != null )
                {
                    try
                    {
                        result.close();
                    }
                    catch ( Exception e )
                    {
                        logger.error("Failed to close result", e);
                    }
                }
                if ( oPreStmt != null )
                {
                    try
                    {
                        oPreStmt.close();
                    }
                    catch (Exception ex)
                    {
                        logger.error("Failed to close prepared statement", ex);
                    }
                }
                if ( oConn != null )
                {
                    dbMgr.freeConnection( oConn );
                }
            }
            timer.stop();
            System.out.println( sLimitSQL+" use ["+timer.getTime()+"]ms!" );
        }
        // Called even when the list is empty; the writer then loops over nothing and creates no
        // SQL file.
        writeUpdateApdFieldSQLinFile( sTrueTableName, arMetaDataUpdateResult );    
	}
	
	/**
	 * Builds a select named SQLTime that lists the run folders under the view's folder, newest
	 * first, after an empty-value prompt. Folders whose names are not all digits are left out.
	 */
	public String makeSelectUpdateApdSQLHTML( MetaView _view ) throws Exception
	{
	    String sViewPath = makeTablePath( _view );
	    // No view folder means no script has been generated for this view, so a message is
	    // returned instead of a select.
	    if ( !CMyFile.fileExists( sViewPath ) )
	    {
	        return "没有更新的SQL文件";
	    }
	    FileStore[] pFileStore = CMyFile.listSubDirectories( sViewPath );
	    // Folders are sorted by modification time, newest first; the equals override does not
	    // affect sorting.
	    Arrays.sort( pFileStore, new Comparator<FileStore>()
		{
			// 文件夹以修改时间降序排序
			@Override
			public int compare(FileStore f1, FileStore f2)
			{
				// Subtracting f1 from f2 puts later times first: times 2000 and 1000 give 1, so f2
				// sorts before f1.
				long diff = f2.lastModified() - f1.lastModified();
				if (diff > 0)
					return 1;
				else if (diff == 0)
					return 0;
				else
					return -1;
			}

			@Override
			public boolean equals(Object obj)
			{
				return true; // 与任何对象都视为相等
			}
		});
	    int nSQLTimeCount = pFileStore.length;
	    StringBuffer sbHTML = new StringBuffer( nSQLTimeCount*50+100 );
	    sbHTML.append("<select name=\"SQLTime\">\n");
	    sbHTML.append("<option value=\"\">请选择要执行那个时间段的SQL\n");
	    for ( int i=0; i<nSQLTimeCount; i++ )
        {
	        String sPathName = pFileStore[i].getName();
	        // Only all-digit folder names, the millisecond names that writeUpdateApdFieldSQLinFile
	        // creates, are offered as choices.
	        Pattern pattern = Pattern.compile("^[1-9][0-9]+$");
	        Matcher matcher = pattern.matcher(sPathName);
	        if ( matcher.find()==false )
	            continue;
            sbHTML.append("<option value=\""+
                     sPathName+"\">"+sPathName+"\n" );            
        }
	    sbHTML.append("</select>\n");
	    return sbHTML.toString();
	}
	
	public String makeTablePath( MetaView _view ) throws Exception
	{
	    // Public form of the table path, keyed by the view's true table name.
	    return makeTablePath( _view.getTrueTableName() );
	}
	
	private String makeTablePath( String _sTrueTableName ) throws Exception
	{
		// Ensures the record folder exists, then builds "<canonical record path>/<table>/"; for a
		// record path that resolves to "/data/rec" and table T, the result is "/data/rec/T/" on a
		// Unix file system. The table folder itself is not created here.
		CMyFile.makeDir( m_sRecordPath, true );
		File path = new File(m_sRecordPath);
		return path.getCanonicalPath() + File.separatorChar + _sTrueTableName + File.separatorChar;
	}

    public String readUpdateApdFieldSQL( MetaView _view, long _lSQLTime ) throws Exception
    {
        // The run folder is the table path plus the millisecond number chosen from the list that
        // makeSelectUpdateApdSQLHTML builds.
        String sRecordUpdatePath = makeTablePath( _view ) + _lSQLTime + File.separatorChar;
        FileStore[] pSQLFileStores = CMyFile.listFiles( sRecordUpdatePath, "sql" );
        StringBuffer sbSQL = new StringBuffer( );
        for ( FileStore fileStore : pSQLFileStores )
        {
            // Each file's text is preceded by a '#' line naming the file, so the combined preview
            // reads as one script with comment lines.
            sbSQL.append( "# 更新脚本："+fileStore.getName() + " 的更新内容" );
            sbSQL.append( "\n" );
            sbSQL.append( CMyFile.readFile( fileStore.getAbsolutePath(), "UTF-8" ) );
            sbSQL.append( "\n" );
        }
        return sbSQL.toString();
    }
	/**
	 * Executes each .sql file of the chosen run as one JDBC batch in its own transaction and
	 * returns one timing line per file. Files committed before a failing file stay committed; only
	 * the failing file is rolled back before the exception propagates.
	 */
	public String updateApdField( MetaView _view, long _lSQLTime )
	        throws Exception
	{
		DBManager dbMgr = DBManager.getDBManager();
		String sRecordUpdatePath = makeTablePath( _view ) + _lSQLTime + File.separatorChar;
		FileStore[] pSQLFileStores = CMyFile.listFiles( sRecordUpdatePath, "sql" );
		StringBuffer sbResult = new StringBuffer();
		for ( FileStore fileStore : pSQLFileStores )
		{
		    logger.warn( "execute update apd sql [file="+fileStore.getAbsolutePath()+"]...." );
		    DebugTimer timer = new DebugTimer();
		    timer.start();
	        String sSQL = CMyFile.readFile( fileStore.getAbsolutePath(), "UTF-8" );
	        // Each line must be exactly one statement, since the file is split on newlines; the
	        // trailing ';' that writeUpdateApdFieldSQLinFile puts on each line goes to the JDBC
	        // driver unchanged.
	        String[] pUpdateSQL = sSQL.split( "\n" );
	        Connection conn = dbMgr.getConnection();
	        // Autocommit is off, so each file's batch commits as one unit; if it fails, the
	        // exception leaves the method before commit.
	        conn.setAutoCommit( false );
	        Statement statement = conn.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY );
	        try
	        {
	            for ( String sUpdateSQL : pUpdateSQL )
	            {
	                sUpdateSQL = sUpdateSQL.trim();
	                // Header lines start with '#' and are left out of the batch.
	                if ( sUpdateSQL.startsWith( "#" ) )
	                {
	                    continue;
	                }
                    statement.addBatch( sUpdateSQL );
	            }
	            statement.executeBatch();
	            conn.commit();
	        }
	        catch ( Exception e )
	        {
	            // The rollback undoes only this file's batch; finally then closes the statement,
	            // turns autocommit back on and frees the connection before the exception leaves.
	            conn.rollback();
	            throw e;
	        }
	        finally
	        {
	            if ( statement != null )
	            {
	                statement.close();
	            }
	            // Autocommit is restored before the connection is returned, so the next user of
	            // the connection gets the default mode.
	            conn.setAutoCommit( true );
	            dbMgr.freeConnection( conn );
	        }
	        timer.stop();
	        sbResult.append( "执行视图【"+_view+"】【"+_lSQLTime+"】更新附件字段SQL【"+fileStore.getName()+"】耗时【"+timer.getTime()+"】ms!" );
		}
		return sbResult.toString();
	}
	
	/**
	 * Writes the collected changes as one update statement per row into a new run folder, in files
	 * of at most 100000 rows. Each file is named after the MetaDataId of its first row; because
	 * rows were read in descending MetaDataId order, that is the highest id in the file. An empty
	 * list writes no file.
	 */
	private void writeUpdateApdFieldSQLinFile( String _sTrueTableName, List<MetaDataUpdateInfo> _arMetaDataUpdateResult ) throws Exception
	{
	    // Every run writes into a new folder named by the current millisecond;
	    // makeSelectUpdateApdSQLHTML lists these folders and updateApdField reads one back by that
	    // number.
	    String sRecordUpdatePath = makeTablePath(_sTrueTableName) + System.currentTimeMillis() + File.separatorChar;
		CMyFile.makeDir( m_sRecordPath, true );
		// At most 100000 update statements go into one file, so each file becomes one batch and
		// one commit in updateApdField.
		int nUpdateSQLRange = 100000;
	    String sUpdateSQLPrex = "update "+_sTrueTableName+" set ";
	    int nResultCount = _arMetaDataUpdateResult.size();
	    // With 250000 rows, files start at indexes 0, 100000 and 200000, and the last file holds
	    // 50000 rows because nEndIndex is capped at the list size.
	    for ( int i=0; i<nResultCount; i=i+nUpdateSQLRange )
	    {
	        FileWriter fileWriter = null;
	        try
	        {
		        int nStarMetaDataId = _arMetaDataUpdateResult.get( i ).m_nMetaDataId;
		        String sUpdateSQLFileName = sRecordUpdatePath+"UpdateApdData_" + nStarMetaDataId +".sql";
		        // The '#' header line is written first; updateApdField skips lines starting with
		        // '#'.
		        CMyFile.writeFile( sUpdateSQLFileName, "# create "+CMyDateTime.now()+"\n", "UTF-8" );
		        DebugTimer timer = new DebugTimer();
		        timer.start();
		        System.out.println( sUpdateSQLFileName+"........." );
		        // Opened in append mode so the statements follow the header line written just
		        // before.
		        fileWriter = new FileWriter( sUpdateSQLFileName, true );
		        MetaDataUpdateInfo oMetaDataUpdateInfo = null;
		        int nEndIndex = i + nUpdateSQLRange;
		        if ( nEndIndex > nResultCount )
		        {
		            nEndIndex = nResultCount;
		        }
		        for ( int nMetaIndex = i; nMetaIndex<nEndIndex; nMetaIndex++ )
		        {
	                oMetaDataUpdateInfo = _arMetaDataUpdateResult.get( nMetaIndex );
	                List<FieldUpdateInfo> arFieldUpdateInfos = oMetaDataUpdateInfo.m_arFieldUpdateInfos;
	                StringBuffer sbUpdateSQL = new StringBuffer( sUpdateSQLPrex.length() + arFieldUpdateInfos.size()*40 );
	                sbUpdateSQL.append( sUpdateSQLPrex );
	                FieldUpdateInfo updateFieldInfo;
	                int nSize = arFieldUpdateInfos.size();
	                for ( int nFieldIndex =0; nFieldIndex<nSize; nFieldIndex++ )
	                {
	                    updateFieldInfo = arFieldUpdateInfos.get( nFieldIndex );
	                    // Each field becomes name='ids', for example ThumbFiles='101,102', and the
	                    // pairs are joined with commas.
	                    sbUpdateSQL.append(updateFieldInfo.m_sFieldName);
	                    sbUpdateSQL.append("='");
	                    // Values are put inside single quotes without escaping, so they must not
	                    // contain a quote; getAppendixIds may insert appendix rows at this point.
	                    sbUpdateSQL.append(updateFieldInfo.getAppendixIds());
	                    sbUpdateSQL.append("',");
	                }
	                // Removes the trailing comma after the last "field='ids'" pair; the list never
	                // holds fewer than one pair, because empty rows were dropped earlier.
	                sbUpdateSQL.setLength( sbUpdateSQL.length()-1 );
	                // A finished statement looks like "update T set ThumbFiles='101,102' where
	                // MetaDataId=7;" on a single line, which updateApdField needs because it
	                // splits the file on newlines.
	                sbUpdateSQL.append( " where MetaDataId="+oMetaDataUpdateInfo.m_nMetaDataId+";\n" );
	                fileWriter.write( sbUpdateSQL.toString() );
		        }
		        // Closing here and setting the writer to null keeps the finally block from closing
		        // it a second time; finally closes it only when an exception skipped this step.
		        fileWriter.close();
		        fileWriter = null;
		        timer.stop();
		        System.out.println( sUpdateSQLFileName + " end! use ["+timer.getTime()+"]ms" );
	        }
	        finally
	        {
	            if ( fileWriter != null )
	            {
	                fileWriter.close();
	            }
	        }
	    }
	}
	
	/**
	 * Returns the main-table field names of types 8 and 32 as "A,B,", with a trailing comma, in
	 * the iteration order of the cached field map; an empty buffer means the view has no such
	 * field.
	 */
	private static StringBuffer makeSelectApdFields( MetaView _view ) throws WCMException
	{
        Map hFields = m_oDataDefCacheMgr.getMetaViewFields( _view.getId() );
	    Iterator iter = hFields.values().iterator();
	    StringBuffer sbSelectFields = new StringBuffer();
		while ( iter.hasNext() )
	    {
			MetaViewField field = (MetaViewField)iter.next();
			// Fields not stored in the main table are skipped, because the later select reads only
			// the view's true table.
			if ( field == null || !field.isFromMainTable() ) continue;
	        // Only field types 8 and 32 hold appendix values to convert; every other type is
	        // ignored.
	        switch ( field.getType() )
	        {
		        case 8:
		        case 32:
		            sbSelectFields.append( field.getName() );
		            sbSelectFields.append( ',' );
                    break;
                default:
                    break;
	        }
	    }
		return sbSelectFields;
	}
	
	/**
	 * True when DBManager can describe a table named XWCMMaterial.
	 */
	public static boolean containsMaterial() throws Exception
	{
		return DBManager.getDBManager().getTableInfo( "XWCMMaterial" ) != null;
	}

	/**
	 * Builds an insert that copies materials of MaterialType 1 that have a file name into
	 * WCMAppendix. Each appendix id is the material id plus the current highest AppendixId, so
	 * MaterialId 12 with a highest AppendixId of 5000 becomes AppendixId 5012, and AppFromId keeps
	 * the material id for initAppendixIdsForMaterial to map back. Other columns get fixed values:
	 * AppDocId 0, AppFileType -1, AppFlag 20 and FileExt 'jpg'.
	 */
	public static String createMoveMaterialInAppendixSQL() throws Exception
	{
		DBManager dbMgr = DBManager.getDBManager();

		// AppFromType 618 marks WCMAppendix rows copied from XWCMMaterial;
		// initAppendixIdsForMaterial filters on the same value, so both must change together.
		int nFromTypeInAppendixFromMaterial = 618; // 素材在附件表中的来源类型
		// The highest material id already copied lets a rerun pick up only newer materials, so the
		// insert can be repeated without copying a row twice.
		int nMaxMaterialIdDone = dbMgr.sqlExecuteIntQuery("select max(AppFromId) from WCMAppendix"+
				" where AppFromType="+nFromTypeInAppendixFromMaterial );
		// Offsetting by the current highest AppendixId places every copied id above each appendix
		// id that existed when this query ran.
		int nMaxAppendixId = dbMgr.sqlExecuteIntQuery("select max(AppendixId) from WCMAppendix");
		int nMaxMaterialId = dbMgr.sqlExecuteIntQuery("select max(MaterialId) from XWCMMaterial");
		// Returns null when every material is already copied; moveMaterialInAppendixSQL checks for
		// this through CMyString.isEmpty.
		if ( nMaxMaterialId <= nMaxMaterialIdDone )
			return null;

		// When some materials were copied before, only materials with a larger id are selected;
		// when none were, the id condition is omitted and all qualifying materials are copied.
		String sInsertAppendixSQL = " insert into WCMAppendix (AppendixId, AppDocId, AppDesc, \n"+
				" AppFileType, AppFlag, AppFile, FileExt, Attribute, \n"+
				" AppFromType, AppFromId, CrTime, CrUser) \n"+
				" select  MaterialId+"+nMaxAppendixId+" AppendixId, 0, Title, \n "+
				" -1, 20, FileName, 'jpg', Attribute, \n "+
				" "	+ nFromTypeInAppendixFromMaterial + ", MaterialId, CrTime, CrUser \n "+
				" from XWCMMaterial \n "+
				" where MaterialType=1 and FileName is not null \n"+
				( nMaxMaterialIdDone  > 0 ? " and MaterialId>" + nMaxMaterialIdDone : "" );
		return sInsertAppendixSQL;
	}

	/**
	 * Runs the insert from createMoveMaterialInAppendixSQL at once and returns the elapsed time
	 * with the executed SQL, or a message when there is no material table or nothing left to copy.
	 * Material values can be mapped only after this copy, and because the material map loads once
	 * per class, materials copied after it loaded stay unmapped until the class is loaded again.
	 */
	public static String moveMaterialInAppendixSQL() throws Exception
	{
		if ( !containsMaterial() )
		{
			return "没有素材库表，不需要将素材库迁移到附件表中！";
		}
		DebugTimer timer = new DebugTimer();
		timer.start();
		String sInsertAppendixSQL = createMoveMaterialInAppendixSQL();
		if ( CMyString.isEmpty( sInsertAppendixSQL ) )
			return "素材库中没有再需要处理的素材！";
		
		DBManager.getDBManager().sqlExecuteUpdate( sInsertAppendixSQL );
		timer.stop();
		return "将素材库插入到Appendix中耗时【"+timer.getTime()+"】毫秒！执行的SQL：\n"+sInsertAppendixSQL;
	}
	
	/**
	 * Turns an old file-name value into a comma-separated list of appendix ids, inserting an
	 * appendix for each file name not yet in the properties file. For "P0a.jpg,Photo;W0b.doc" the
	 * keys are "P0A.JPG", with description "Photo", and "W0B.DOC", whose description falls back to
	 * the upper-cased name. The result is the two ids joined by a comma, for example "101,102".
	 */
	private  String makeAppendixIdsFromOldValue( int _nMetaDataId, String _sTrueTableName, String _sApdValue ) throws Exception
	{
        Properties hOldMapAppendixIds = new Properties();
        // The properties file maps each upper-cased old file name to the appendix id created for
        // it, so repeat runs and shared files reuse one appendix instead of inserting duplicates.
        String sPropFileName = m_sRecordPath+File.separatorChar+"old_appendixid.properties";
        // The properties file is read on every call and rewritten when a new appendix was added,
        // so the mapping on disk carries over between calls and runs.
        FileService fsProperties = new FileService(sPropFileName);
        if ( !fsProperties.exists() )
        {
            // An absent file is created holding a single newline, so the load below has a file to
            // read.
            CMyFile.writeFile( sPropFileName, "\n", "UTF-8" );
            fsProperties = new FileService(sPropFileName);
        }
        InputStream isFile = fsProperties.getInputStream();
        try
        {
            hOldMapAppendixIds.load(isFile);
        }
        finally
        {
            isFile.close();
        }
        StringBuffer sbAppendixIds = new StringBuffer( );
        // Values look like "file,desc;file,desc"; if a desc is missing, the file name is used in
        // its place.
        String[] pAppFiles = _sApdValue.split("[ ]*;[ ]*");
        int nAppendixIndex = 0;
        boolean bUpdateProperties = false;
        for ( String sAppFile : pAppFiles )
        {
            nAppendixIndex ++;
            String[] pAppInfo = sAppFile.split("[ ]*,[ ]*");
            // Keys are upper-cased, so "p0a.jpg" and "P0A.JPG" share one appendix; the appendix
            // itself keeps the original spelling through pAppInfo[0].
            String sFileName = pAppInfo[0].toUpperCase();
            String sFileDesc = pAppInfo.length>1 ? pAppInfo[1]:sFileName;
            // U0 names only trigger a warning; they are still converted like the others.
            if ( sFileName.startsWith("U0") )
            {
                logger.warn("元数据["+_sTrueTableName+"].["+_nMetaDataId+"]的附件还在临时目录！" );
            }
            String sAppendixId = hOldMapAppendixIds.getProperty( sFileName );
            if ( sAppendixId == null )
            {
                Appendix appendix = Appendix.createNewInstance();
                appendix.setFile( pAppInfo[0] );
                appendix.setDesc( sFileDesc );
                // The whole "file,desc" piece is stored as the source file, and the metadata row
                // id is stored as the document id.
                appendix.setSrcFile( sAppFile );
                appendix.setDocId( _nMetaDataId );
                // Serial numbers start at 1 and follow the order of the files within the value.
                appendix.setSerialNo( nAppendixIndex );
                String sFileExt = CMyFile.extractFileExt( sFileName );
                appendix.setFileExt( sFileExt );
                appendix.setFlag( getFlag( sFileExt ) );
                // Inserted as the system user; the id read next comes from this insert.
                appendix.insert( User.getSystem() );
                sAppendixId = String.valueOf( appendix.getId() );
                hOldMapAppendixIds.setProperty( sFileName, sAppendixId );
                bUpdateProperties = true;
            }
            sbAppendixIds.append(sAppendixId);
            sbAppendixIds.append(',');
        }
        // The mapping is written back only when a new appendix was inserted, so a run made only of
        // lookups leaves the file untouched.
        if ( bUpdateProperties )
        {
            OutputStream osFile = fsProperties.getOutputStream();
            try
            {
                hOldMapAppendixIds.store( osFile, "create "+CMyDateTime.now() );
            }
            finally
            {
                osFile.close();
            }
        }
        // Assumes at least one file name, because the value was already checked to be non-empty.
        sbAppendixIds.setLength( sbAppendixIds.length()-1 );
        return sbAppendixIds.toString();
	}

	/**
	 * Maps a comma-separated list of material ids to the appendix ids stored in
	 * m_hAppendixIdsForMaterial. For "12, 15" where only 12 maps to 5012, the result carries
	 * "5012" and a warning is logged for 15. The returned info already has its appendix ids set,
	 * so its getAppendixIds returns them without touching the properties file.
	 */
	private FieldUpdateInfo createUpdateInfoFromMaterial( String _sTrueTableName, int _nMetaDataId, String _sApdField, String _sApdValue ) throws WCMException
	{
	    StringBuffer sbAppendixIds = new StringBuffer();
	    String[] pMaterialIds = _sApdValue.split( "[ ]*,[ ]*" );
	    for ( String sMaterialId : pMaterialIds )
	    {
	        // A part that is not a number throws NumberFormatException, which is unchecked and
	        // reaches the caller's catch, so that field is skipped.
	        int nMaterialId = Integer.parseInt( sMaterialId );
	        // Material ids with no copied appendix are logged and dropped; if none is found,
	        // setLength(-1) throws, and the caller logs this and skips the field.
	        if ( !m_hAppendixIdsForMaterial.containsKey( nMaterialId ) )
	        {
	            logger.warn( "指定的素材ID没有迁移到素材库中!["+_sTrueTableName+"].["+_nMetaDataId+"][FieldName="+_sApdField+"]" );
	            continue;
	        }
	        sbAppendixIds.append( m_hAppendixIdsForMaterial.get( Integer.valueOf( nMaterialId ) ) );
	        sbAppendixIds.append( ',' );
	    }
	    sbAppendixIds.setLength( sbAppendixIds.length()-1 );
	    FieldUpdateInfo updateInfo = new FieldUpdateInfo( _sApdField, null, sbAppendixIds.toString() );
	    return updateInfo;
	}
	
	/**
	 * Holds one field change: either appendix ids known up front (material path) or an old file
	 * value that is resolved when first read.
	 */
	public class FieldUpdateInfo
	{
	    private String                      m_sFieldName    = null;
	    /**
	     * Holds the raw old value on the file-name path; it is null on the material path.
	     */
	    private String                      m_sFieldValue   = null;
	    /**
	     * Null until resolved; the material path sets it in the constructor, and the file-name
	     * path fills it in getAppendixIds.
	     */
	    private String m_sAppendixIds = null;
		/**
		 * Set by the outer class only on the file-name path, where getAppendixIds passes them to
		 * makeAppendixIdsFromOldValue.
		 */
		private int m_nMetaDataId;
		private String m_sTrueTableName;
	    public FieldUpdateInfo( String _sFieldName, String _sFieldValue, String _sAppendixIds )
	    {
	        this.m_sFieldName = _sFieldName;
	        this.m_sFieldValue = _sFieldValue;
	        this.m_sAppendixIds = _sAppendixIds;
	    }
        public String getFieldName()
        {
            return m_sFieldName;
        }
        public void setFieldName(String fieldName)
        {
            m_sFieldName = fieldName;
        }
        public String getFieldValue()
        {
            return m_sFieldValue;
        }
        public void setFieldValue(String fieldValue)
        {
            m_sFieldValue = fieldValue;
        }
        /**
         * Computed lazily and at most once per instance, with a double check under a lock; for P0,
         * W0 or U0 values this is what inserts the appendix rows.
         */
        public String getAppendixIds() throws Exception
        {
            if ( m_sAppendixIds != null )
            {
                return m_sAppendixIds;
            }
            synchronized ( this )
            {
                if ( m_sAppendixIds != null )
                {
                    return m_sAppendixIds;
                }
                // If the conversion throws, the field stays null, so a later call tries again.
                m_sAppendixIds = makeAppendixIdsFromOldValue( m_nMetaDataId, m_sTrueTableName, m_sFieldValue );
            }
            return m_sAppendixIds;
        }
	}
	/**
	 * Holds all field changes for one metadata row; it becomes one update statement.
	 */
	public class MetaDataUpdateInfo
	{
		/**
		 * The row's MetaDataId, used in the where clause and in the file name when the row starts
		 * a file.
		 */
		private int m_nMetaDataId;
		/**
		 * The field changes for this row, in the order the fields were read; each becomes one
		 * name='ids' pair.
		 */
		private List<FieldUpdateInfo> m_arFieldUpdateInfos = null;
		public MetaDataUpdateInfo( int _nMetaDataId,  List<FieldUpdateInfo> _arFieldUpdateInfos )
		{
			this.m_nMetaDataId = _nMetaDataId;
			this.m_arFieldUpdateInfos = _arFieldUpdateInfos;
		}
	}
	
    /**
     * For example, "png" is upper-cased to "PNG" and gets 80, while "pdf" gets 70; an empty
     * extension also gets 70.
     */
    private static int getFlag( String _sFileType )
    {
        // Image extensions get flag 80 and every other extension gets 70; the match ignores case.
        return IMAGE_TYPES.contains( _sFileType.toUpperCase() ) ? 80 : 70;
    }
    /**
     * The entries are upper case because getFlag upper-cases the extension before the lookup;
     * Arrays.asList backs the list with the array, so its size is fixed.
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList(new String[]{ "JPEG", "GIF", "JPG", "PNG", "BMP" , "TIF", "TIFF", "IFF", "PSD", "SGI", "PCX", "TGA", "RAS", "RSB" });

    /**
     * Adds missing default columns to every view's table right away and joins the per-view
     * reports, each followed by a separator line even when nothing was added.
     */
    public static String addDefaultFieldsResult() throws Exception
    {
        MetaViews views = MetaViews.openWCMObjs( null, null );
        StringBuffer sbResult = new StringBuffer();
        int nSize = views.size();
        for ( int i=0; i<nSize; i++ )
        {
            MetaView view = (MetaView)views.getAt( i );
            if ( view == null ) continue;
            sbResult.append( addDefaultFieldsResult( view ) );
            sbResult.append( "-----------------------------------\n\n" );
        }
        return sbResult.toString();
    }
    
    /**
     * Compares the view's true table with toDefaultFields and runs an add-column statement for
     * each missing column right away. Each add runs separately, so if one fails, the exception
     * leaves the earlier columns in place and the table info is not reloaded.
     */
    public static String addDefaultFieldsResult( MetaView _view ) throws Exception
    {
        DBManager dbMgr = DBManager.getDBManager();
        String sTrueTableName = _view.getTrueTableName();
        TableInfo oTableInfo = dbMgr.getTableInfo( sTrueTableName );
        StringBuffer sbResult = new StringBuffer();
        boolean bAddField  = false;
        List<MetaDBField> arDBFields = toDefaultFields();
        int nSize= arDBFields.size();
        for ( int i=0; i<nSize; i++ )
        {
            MetaDBField dbField = arDBFields.get( i );
            if ( oTableInfo.getFieldInfo( dbField.getName() ) == null )
            {
                createFieldInDB( dbField, sTrueTableName );
                sbResult.append( sTrueTableName+" 成功增加字段 ["+dbField.getAnotherName()+"]["+dbField.getName()+"]\n" );
                bAddField = true;
            }
        }
        if ( bAddField )
        {
            // The table metadata is reloaded only after columns were added, so the next
            // getFieldInfo sees them.
            dbMgr.reloadTableInfo( sTrueTableName );
        }
        return sbResult.toString();
    }
    /**
     * Builds the add-column statement through the database type's sqlAddField, passing the field's
     * name, SQL type, length, nullability, default and scale, then runs it at once. Nullability is
     * passed as the negation of isNotNull.
     */
    private static void createFieldInDB( MetaDBField _oDBFieldInfo, String _sTableName )throws Exception
    {
        DBManager dbMgr = DBManager.getDBManager();
        int nLength = _oDBFieldInfo.getLength();
        // DB type 12 (java.sql.Types.VARCHAR) fields get a longer length from
        // MetaDataConstants.getExpandLength.
        if (_oDBFieldInfo.getDBType() == 12)
        {
            nLength = MetaDataConstants.getExpandLength( nLength );
        }
        String sCreateSQL = dbMgr.getDBType().sqlAddField( _sTableName, _oDBFieldInfo.getName(), _oDBFieldInfo.getSqlType(), nLength, !_oDBFieldInfo.isNotNull(), _oDBFieldInfo.getDefaultValue(), _oDBFieldInfo.getScale() );
        dbMgr.sqlExecuteUpdate( sCreateSQL );
    }
    
    /**
     * Not purely a report: it first runs makeAddDefaultViewResult, which creates the default views
     * when they are missing. It then lists, per view, the default columns that would be added,
     * skipping views with nothing to add.
     */
    public static String makeAddDefaultFieldsResult() throws Exception
    {
    	StringBuffer sbResult = makeAddDefaultViewResult();
        // Views are opened after the defaults may have been created, so new default views are
        // included in the listing.
        MetaViews views = MetaViews.openWCMObjs( null, null );
        int nSize = views.size();
        for ( int i=0; i<nSize; i++ )
        {
            MetaView view = (MetaView)views.getAt( i );
            if ( view == null ) continue;
            String sViewResult = makeAddDefaultFieldsResult( view );
            if ( CMyString.isEmpty( sViewResult ) ) continue;
            sbResult.append( sViewResult );
            sbResult.append( "-----------------------------------\n\n" );
        }
        return sbResult.toString();
    }
    
    /**
     * Creates the news and open-data views when they are missing; a failed lookup is logged and
     * treated as missing.
     */
    private static StringBuffer makeAddDefaultViewResult() throws Exception
    {
        StringBuffer sbResult = new StringBuffer();
        { // 增加资讯视图
	    	MetaView oNewsView = null;
	        try
			{
	    		oNewsView = GovMetaDataConstants.findGovNewsView();
			} 
			catch (Exception e) 
			{
				logger.error("Fail to find view!", e);
			}
	    	if ( oNewsView == null )
	    	{
	    		// createView saves through ContextHelper.getLoginUser, so the definition is saved
	    		// as whoever is logged in for this call.
	    		oNewsView = createView( "GovDocNews", "资讯" );
	    		sbResult.append( "系统不存在资讯视图，已产生了默认的资讯视图！[TableName=" +oNewsView.getTrueTableName()+"]["+oNewsView.getId()+"]\n"  );
	    		sbResult.append( "-----------------------------------\n\n" );
	    	}
        }
        { // 增加信息公开视图
        	MetaView oOpenDataView = null;
        	try
			{
        		oOpenDataView = GovMetaDataConstants.findOpenDataView();
			} 
			catch (Exception e) 
			{
				logger.error("Fail to find view!", e);
			}
        	if ( oOpenDataView == null )
	    	{
	    		oOpenDataView = createView( "GovOpenData", "信息公开" );
	    		sbResult.append( "系统不存在信息公开视图，已产生了默认的信息公开视图！[TableName=" +oOpenDataView.getTrueTableName()+"]["+oOpenDataView.getId()+"]\n"  );
	    		sbResult.append( "-----------------------------------\n\n" );
	    	}
        }
        return sbResult;
    }
    
    /**
     * Dry run for addDefaultFieldsResult: lists the missing default columns and changes nothing.
     */
    public static String makeAddDefaultFieldsResult( MetaView _view ) throws Exception
    {
        DBManager dbMgr = DBManager.getDBManager();
        String sTrueTableName = _view.getTrueTableName();
        TableInfo oTableInfo = dbMgr.getTableInfo( sTrueTableName );
        StringBuffer sbResult = new StringBuffer();
        List<MetaDBField> arDBFields = toDefaultFields();
        int nSize= arDBFields.size();
        for ( int i=0; i<nSize; i++ )
        {
            MetaDBField dbField = arDBFields.get( i );
            if ( oTableInfo.getFieldInfo( dbField.getName() ) == null )
            {
                sbResult.append( sTrueTableName+" 将要增加字段 ["+dbField.getAnotherName()+"]["+dbField.getName()+"]\n" );
            }
        }
        return sbResult.toString();
    }
    
	/**
	 * Shared log message for every default field that fails to build.
	 */
	private static String errorLog = "Fail to create default fields of gov document!";
	
	/**
	 * Cached list returned by toDefaultFields; callers receive this same list object, so a change
	 * made by one caller is seen by later callers.
	 */
	private static List<MetaDBField> m_arDBFields = null;

	/**
	 * Defines the default columns that addDefaultFieldsResult and makeAddDefaultFieldsResult look
	 * for: eleven fields whose DB types are java.sql.Types codes, 4 INTEGER, 5 SMALLINT and 12
	 * VARCHAR. ThumbFiles has field type 8, one of the two types that makeSelectApdFields selects
	 * for appendix conversion.
	 */
	public static List<MetaDBField> toDefaultFields()
	{
		// The list is built once and cached without a lock; two threads calling at the same time
		// may each build one, and the last to finish is kept.
		if ( m_arDBFields != null ) return m_arDBFields;
		
		// The starting capacity of 8 is below the eleven entries; the ArrayList grows as they are
		// added.
		List<MetaDBField> arDBFields = new ArrayList<MetaDBField>( 8 );
		{
			// A field that fails to build is logged and left out, so the list can be shorter than
			// eleven entries.
			try
	        {
	            MetaDBField field = MetaDBField.createNewInstance();
	            field.setName( "FromType" );
	            field.setAnotherName( "第三方类型" );
	            field.setDBType( 4 );
	            field.setType( 1 );
	            arDBFields.add( field );
	        }
	        catch ( Exception e )
	        {
	            logger.error( errorLog, e );
	        }
		}
		{
			try
	        {
	            MetaDBField field = MetaDBField.createNewInstance();
	            field.setName( "FromId" );
	            field.setAnotherName( "第三方ID" );
	            field.setDBType( 12 );
	            // VARCHAR lengths given here are widened by MetaDataConstants.getExpandLength when
	            // createFieldInDB adds the column.
	            field.setLength( 100 );
	            field.setType( 3 );
	            arDBFields.add( field );
	        }
	        catch ( Exception e )
	        {
	            logger.error( errorLog, e );
	        }
		}
		{
			try
	        {
	            MetaDBField field = MetaDBField.createNewInstance();
	            field.setName( "OriginMetaDataId" );
	            field.setAnotherName( "源文档ID" );
	            field.setDBType( 4 );
	            field.setType( 1 );
	            arDBFields.add( field );
	        }
	        catch ( Exception e )
	        {
	            logger.error( errorLog, e );
	        }
		}
		{
			try
	        {
	            MetaDBField field = MetaDBField.createNewInstance();
	            field.setName( "AttachPic" );
	            field.setAnotherName( "含图" );
	            field.setDBType( 5 );
	            field.setType( 5 );
	            arDBFields.add( field );
	        }
	        catch ( Exception e )
	        {
	            logger.error( errorLog, e );
	        }
		}
		{
			try
	        {
	            MetaDBField field = MetaDBField.createNewInstance();
	            field.setName( "AttachVideo" );
	            field.setAnotherName( "含视频" );
	            field.setDBType( 5 );
	            field.setType( 5 );
	            arDBFields.add( field );
	        }
	        catch ( Exception e )
	        {
	            logger.error( errorLog, e );
	        }
		}
		{
			try
	        {
	            MetaDBField field = MetaDBField.createNewInstance();
	            field.setName( "AttachAudio" );
	            field.setAnotherName( "含音频" );
	            field.setDBType( 5 );
	            field.setType( 5 );
	            arDBFields.add( field );
	        }
	        catch ( Exception e )
	        {
	            logger.error( errorLog, e );
	        }
		}
		{
			try
	        {
	            MetaDBField field = MetaDBField.createNewInstance();
	            field.setName( "DocType" );
	            field.setAnotherName( "文档类型" );
	            field.setDBType( 4 );
	            field.setType( 6 );
	            // The enum text pairs each label with a number through a backquote and separates
	            // the five pairs with '~', for example 文字 with 20.
	            field.setEnmValue( "文字`20~图片`50~视频`60~链接`30~文件`40" );
	            arDBFields.add( field );
	        }
	        catch ( Exception e )
	        {
	            logger.error( errorLog, e );
	        }
		}
		{
			try
	        {
	            MetaDBField field = MetaDBField.createNewInstance();
	            field.setName( "ThumbFiles" );
	            field.setAnotherName( "文档附图" );
	            field.setDBType( 12 );
	            field.setLength( 600);
	            field.setType( 8 );
	            arDBFields.add( field );
	        }
	        catch ( Exception e )
	        {
	            logger.error( errorLog, e );
	        }
		}
		{
			try
	        {
	            MetaDBField field = MetaDBField.createNewInstance();
	            field.setName( "commentFlag" );
	            field.setAnotherName( "文章评论" );
	            field.setDBType( 5 );
	            field.setType( 5 );
	            arDBFields.add( field );
	        }
	        catch ( Exception e )
	        {
	            logger.error( errorLog, e );
	        }
		}
		{
			try
	        {
	            MetaDBField field = MetaDBField.createNewInstance();
	            field.setName( "readingMoodFlag" );
	            field.setAnotherName( "阅读心情" );
	            field.setDBType( 4 );
	            field.setType( 5 );
	            arDBFields.add( field );
	        }
	        catch ( Exception e )
	        {
	            logger.error( errorLog, e );
	        }
		}
		{
			try
	        {
	            MetaDBField field = MetaDBField.createNewInstance();
	            field.setName( "ShortTitle" );
	            field.setAnotherName( "短标题" );
	            field.setDBType( 12 );
	            field.setLength( 100 );
	            // ShortTitle is the only field that sets NotNull explicitly; the others keep
	            // whatever value createNewInstance gives them.
	            field.setNotNull( false );
	            field.setType( 39 );
	            arDBFields.add( field );
	        }
	        catch ( Exception e )
	        {
	            logger.error( errorLog, e );
	        }
		}
		// Stored only after every field has been tried, so a reader never gets a half-built list
		// through this field.
		m_arDBFields = arDBFields;
		return arDBFields;
	}

	/**
	 * Standalone check with no database access: prints how File resolves a path with no trailing
	 * slash, a doubled one and a single one, then compares the two ways of splitting a comma list.
	 */
	public static void main( String[] args )
	{
		try
		{
			String sPath = "/Users/demo/git";
			System.out.println( sPath );
			File path = new File( sPath );
			// On a Unix file system the canonical form drops trailing slashes, so all three paths
			// print the same canonical path.
			System.out.println( path.getCanonicalPath() );
			System.out.println( "is dir:" + path.isDirectory() );
			System.out.println( "exists:" + path.exists() );
			sPath = "/Users/demo/git//";
			System.out.println( sPath );
			path = new File( sPath );
			System.out.println( path.getCanonicalPath() );
			System.out.println( "is dir:" + path.isDirectory() );
			System.out.println( "exists:" + path.exists() );
			sPath = "/Users/demo/git/";
			System.out.println( sPath );
			path = new File( sPath );
			System.out.println( path.getCanonicalPath() );
			System.out.println( "is dir:" + path.isDirectory() );
			System.out.println( "exists:" + path.exists() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		String _sDropDBFields = "A , B    ,C,D,  E";
		// The regex split yields [A] [B] [C] [D] [E], while the plain comma split below keeps the
		// spaces: [A ], [ B    ], [C], [D], [  E].
		String[] pDropDBFields = _sDropDBFields.trim().split( "[ ]*,[ ]*" );
		for ( String sDreopDBField : pDropDBFields )
		{
			System.out.println( "[" + sDreopDBField + "]" );
		}
		pDropDBFields = _sDropDBFields.trim().split( "," );
		for ( String sDreopDBField : pDropDBFields )
		{
			System.out.println( "[" + sDreopDBField + "]" );
		}
	}

}
