/*
 * Turns a rolling-documents template tag into a list of documents, taken from the channel–document
 * table within a creation-time window. The tag's attributes choose where the documents come from:
 * a site (by id or name), the descendants of a parent channel, an explicit FromChannelIds list, or
 * else the current folder. The init methods record that choice in the instance fields for channel
 * ids, channels, site id and the site-mode flag, and queryRollDocuments reads those fields to
 * build and bind its SQL. getPublishedContentsInCurrentFolder settles the source, row limit,
 * order, time window and reference modal, runs the query, and wraps each document as content
 * placed in the channel its row came from. analyzeQuotes uses the same channel lookup to report
 * quoted folders when auto-triggering is on. These fields live on the instance, so a later call
 * sees what an earlier call set.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.element.PublishElementsListImpl;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.database.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
* 滚动发布文档标签.解析该标签可获得文档列表.
* 该标签具有以下特性:
* <ol>
* <li>可以指定多个被引用的频道(通过FromChannelIds指定)
* <li>可以指定文档被引用到的引用方式(通过MODAL指定)
* </ol>
*/
public class WCMTagParserRollDocuments extends WCMTagParserDocuments
{
    /**
     * Time limit, in the milliseconds the warning log reports, above which
     * getPublishedContentsInCurrentFolder writes the template, site and tag to the warning log. It
     * is public and non-final, so changing it affects every instance.
     */
    public static int TIME_EXEC_WARN = 1500;
    private static final int MAX_EXP_NUMBER = 1000;
    /**
     * A child level from 0 up to 3 makes initSiteChnls0 list channel ids one by one. A CHILDLEVEL
     * below 0, or at or above this value, switches to a site-wide query by site id instead.
     */
    private static final int MAX_SITE_LEVEL =4;
	//定义日志器
    private static Logger logger = Logger.getLogger(WCMTagParserRollDocuments.class);
    public WCMTagParserRollDocuments()
    {
        //引用发布时不强制将内容的所属目录设为当前频道
        m_bForceSetCurrFolderOfContent = false;
    }

    /**
     * Channel objects for m_sQuoteConteteChannelIds. initQuoteContentChannels loads them only
     * while this is null, and analyzeQuotes turns each entry into one quote.
     */
    protected Channels m_oQuoteContentChannels = null;
    /**
     * Comma-separated channel ids whose documents are queried, e.g. "6,8,7". It is filled by
     * initChildChnls, initSiteChnls0, the FromChannelIds attribute or the current folder, and
     * queryRollDocuments splits it into ints.
     */
    protected String m_sQuoteConteteChannelIds = null;

    /**
    * 设置标签的参数规范(包括参数名,参数类型,参数含义),扩展类可重载其实现自定义.
    * @return 参数定义寄主,其中有该标签参数的定义.
    */
    public TagBeanInfo getBeanInfo()
    {
        // The base class fills s_TagBeanInfo first. The name, body type and extra attributes below
        // are then set on that same object, and that object is returned.
        super.getBeanInfo();
        TagBeanAttrInfo tbai = null;

        //标签名
        s_TagBeanInfo.setName( "TRS_ROLLDOCUMENTS");
        //标签描述
        s_TagBeanInfo.setDesc( "TRS_ROLLDOCUMENTS");
        //标签解析类型:模板
        s_TagBeanInfo.setType (TagBeanInfo.BodyType.TAMPLATE);





        //频道ID们
        tbai = new TagBeanAttrInfo();
        tbai.setName("FROMCHANNELIDS");
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        s_TagBeanInfo.addAttrInfo(tbai);

        //自动触发引用发布
        tbai = new TagBeanAttrInfo();
        tbai.setName("AUTOTRIGGER");
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        // Only true and false are offered; analyzeQuotes compares the value with TRUE ignoring
        // letter case.
        tbai.setEnumValue(new String[]{"true", "false"});
        tbai.setDefaultValue("false");
        s_TagBeanInfo.addAttrInfo(tbai);
        /*
        * 发布日期。格式为“今天往前推几天”，如果为今天，那么就是0。为-1代表不启用该属性。默认为-1。
        * 该参数的优先度高于 TimeRange
        */
        tbai = new TagBeanAttrInfo();
        tbai.setName("QUERYDAY");
        tbai.setType(TagBeanAttrInfo.Type.INTEGER);
        // -1 turns the single-day window off. Any value of 0 or more is read as a day offset, and
        // then TIMERANGE is ignored.
        tbai.setDefaultValue("-1");
        s_TagBeanInfo.addAttrInfo(tbai);

        /*
        * 当前时间往前推的天数。默认为1，即从1天开始的根据创建时间筛选。
        */
        tbai = new TagBeanAttrInfo();
        tbai.setName("TIMERANGE");
        tbai.setType(TagBeanAttrInfo.Type.INTEGER);
        tbai.setDefaultValue("1");
        s_TagBeanInfo.addAttrInfo(tbai);

        /*
        * 头部代码.即改参数在WCMFilter中对应的属性是"Select".
        */
        tbai = new TagBeanAttrInfo();
        tbai.setName("SELECT");
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        s_TagBeanInfo.addAttrInfo(tbai);
        /*
        * 尾部代码.即改参数在WCMFilter中对应的属性是"WHERE".
        */
        tbai = new TagBeanAttrInfo();
        tbai.setName("WHERE");
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        s_TagBeanInfo.addAttrInfo(tbai);
        /*
        * 查询类.即改参数在WCMFilter中对应的属性是"From".
        */
        tbai = new TagBeanAttrInfo();
        tbai.setName("FROM");
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        s_TagBeanInfo.addAttrInfo(tbai);
		//排序字段,即改参数在WCMFilter中对应的属性是"Order".
        tbai = new TagBeanAttrInfo();
        tbai.setName("ORDERBY");
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        s_TagBeanInfo.addAttrInfo(tbai);
        //引用方式
        tbai = new TagBeanAttrInfo();
        tbai.setName("MODAL");
        tbai.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class,"WCMTagParserRollDocuments.label1", "文档的引用类型,以字符','分隔的字符串"));
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        s_TagBeanInfo.addAttrInfo(tbai);


        // 指定查询站点的文档信息
        tbai = new TagBeanAttrInfo();
        tbai.setName("SITEID");
        tbai.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class,"WCMTagParserRollDocuments.label2", "获取指定站点(ID)的文档"));
        tbai.setType(TagBeanAttrInfo.Type.INTEGER);
        s_TagBeanInfo.addAttrInfo(tbai);

        // 指定查询站点的文档信息
        tbai = new TagBeanAttrInfo();
        tbai.setName("SITENAME");
        tbai.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class,"WCMTagParserRollDocuments.label3", "获取指定站点(名称)的文档"));
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        s_TagBeanInfo.addAttrInfo(tbai);

        // 指定频道ID获取其子孙频道的集合
        tbai = new TagBeanAttrInfo();
        tbai.setName("PARENTCHANNELID");
        tbai.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class,"WCMTagParserRollDocuments.label4", "获取指定父频道下的子频道文档集合,与CHILDLEVEL一起作用"));
        tbai.setType(TagBeanAttrInfo.Type.INTEGER);
        s_TagBeanInfo.addAttrInfo(tbai);

        // 指定频道ID获取其子孙频道的集合的级次
        tbai = new TagBeanAttrInfo();
        tbai.setName("CHILDLEVEL");
        tbai.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class,"WCMTagParserRollDocuments.label5", "获取几级的子频道"));
        tbai.setType(TagBeanAttrInfo.Type.INTEGER);
        s_TagBeanInfo.addAttrInfo(tbai);

        // 指定栏目类型
        tbai = new TagBeanAttrInfo();
        tbai.setName("CHNLTYPE");
        tbai.setDesc(I18NMessage.get(WCMTagParserRollDocuments.class,"WCMTagParserRollDocuments.label6", "栏目/频道类型"));
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        // The default 0 keeps child channels of type 0 only. initChildChnls and initSiteChnls0
        // read -1 as no type limit and a comma list as several types.
        tbai.setDefaultValue("0");
        s_TagBeanInfo.addAttrInfo(tbai);

        //将频道自身的文档包含于查询条件之内
        tbai = new TagBeanAttrInfo();
        tbai.setName("INCLUDEPARENT");
        tbai.setType(TagBeanAttrInfo.Type.STRING);
        tbai.setEnumValue(new String[]{"true", "false"});
        // When true, initChildChnls appends the parent channel's own id after its descendants.
        tbai.setDefaultValue("false");
        s_TagBeanInfo.addAttrInfo(tbai);
        return s_TagBeanInfo;
    }

    /**
    * 分析该标签是否引用其它模板或发布内容等.
    * @param _root 分析时的根发布目录.
    * @return 模板引用列表.
    */
    public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
        throws WCMException
    {
        // It is called with no context, so the ids come from the tag item's FromChannelIds. A
        // variable value cannot be resolved yet and yields null, and so does an empty channel
        // list.
        if(!initQuoteContentChannels(null)) return null;
        // Quotes are reported only when AUTOTRIGGER equals TRUE in any letter case; an absent or
        // false value returns null.
        if (!"TRUE".equalsIgnoreCase(m_tagItem.getAttribute("AUTOTRIGGER"))) {
            return null;
        }
        //计算引用
        //增加频道集合.因为分析引用时的算法和解析时的算法相同,所以需做此假设(即如果解析时将m_oCurrFolder作为频道,则m_oQuoteContentChannels也将为空),
        //所以此处可以放心计算runtime属性m_oQuoteContentChannels.

		TemplateQuote[] pTemplateQuote = new TemplateQuote[m_oQuoteContentChannels.size()];
		int nSize = m_oQuoteContentChannels.size();

		// One quote is built per channel at the same index. A null channel leaves a null slot, so
		// callers can meet null entries in the returned array.
		for (int i=0;i<nSize;i++) {
			Channel channel = (Channel)m_oQuoteContentChannels.getAt(i);
			if (channel == null) {
				continue;
			}
			TemplateQuote aQuote = new TemplateQuote();
        	aQuote.setQuoteType(1);
        	// Quote type 1 and the trailing -1 are passed as they stand; the quoted folder is
        	// identified by the channel's WCM type and id.
        	aQuote.setQuotedFolder(channel.getWCMType(), channel.getId(), -1);
			pTemplateQuote[i] = aQuote;
		}

		return pTemplateQuote;
    }

    /**
    * 设置引用内容的频道(供getContents方法使用).
    * 指定了父频道时直接返回true;否则根据FromChannelIds属性查找被引用的频道.
    * @return 是否存在被引用的频道.
    * @throws WCMException
    */
    private boolean initQuoteContentChannels(PublishTagContext _tagContext)
        throws WCMException
    {
        // With a context, a PARENTCHANNELID attribute means initChildChnls owns the id list.
        // Nothing is loaded here, and true is returned even if that list later turns out empty.
        if (_tagContext != null && isQueryChildDocs(_tagContext))
        {
            return true;
        }

        // The id string is read only while it is unset, so ids already stored by initChildChnls or
        // initSiteChnls0 take precedence over FromChannelIds.
        if(m_sQuoteConteteChannelIds == null ){
            if(_tagContext!= null){
                m_sQuoteConteteChannelIds =_tagContext.getAttribute("FromChannelIds");
            }else{
                m_sQuoteConteteChannelIds =  m_tagItem.getAttribute("FromChannelIds");
                if(TagItem.isVariableParameter(m_sQuoteConteteChannelIds))
                    return false;
            }
        }

        // The channels are loaded once per instance; a non-null list is reused on later calls even
        // if the id string has changed.
        if (m_oQuoteContentChannels == null)
        {
            m_oQuoteContentChannels = Channels.findByIds(User.getSystem(), m_sQuoteConteteChannelIds);
        }

        // A null or empty lookup returns false, which lets getPublishedContentsInCurrentFolder
        // fall back to the current folder.
        if (m_oQuoteContentChannels == null || m_oQuoteContentChannels.isEmpty() )
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
	 * 获取当前栏目的文档列表(标签中有些类需要覆盖).
     * 该方法属于“可重载方法”(外界可在子类重载该方法,并手动控制标签的一系列行为:)则该标签所参数_parseFolder无效,即不会根据该指引确定具体的文档位置,而是由该类自身重载后进行动态确定,这样虽然繁锁,但是更自由(如果不了解标签中的个个方法,请勿轻易重载该方法).
	 * @param _tagContext 标签解析上下文.
	 * @param _filter 过滤器.
	 * @return 当前栏目的文档列表.
	 * @exception WCMException
	 */
	protected IPublishElements getAllContentsInCurrentFolder(PublishTagContext _tagContext, WCMFilter _filter) throws WCMException
	{
        // A site choice takes precedence over PARENTCHANNELID when both are set.
        // getPublishedContentsInCurrentFolder repeats the same selection, so the chosen init runs
        // again and recomputes the same fields.
        if (isQuerySiteDocs(_tagContext))
        {
            initSiteChnls(_tagContext);
        }
        else if(isQueryChildDocs(_tagContext))
        {
            initChildChnls(_tagContext);
        }
		return getPublishedContentsInCurrentFolder(_tagContext,_filter);
	}

	/**
	 * 获取当前栏目的已经发布的文档列表(标签中有些类需要覆盖).
     * 该方法属于“可重载方法”(外界可在子类重载该方法,并手动控制标签的一系列行为:)则该标签所参数_parseFolder无效,即不会根据该指引确定具体的文档位置,而是由该类自身重载后进行动态确定,这样虽然繁锁,但是更自由(如果不了解标签中的个个方法,请勿轻易重载该方法).
	 * @param _context 标签解析上下文.
	 * @param _filter 过滤器.
	 * @return 当前栏目的已经发布的文档列表.
	 * @exception WCMException
	 */
	protected IPublishElements getPublishedContentsInCurrentFolder(PublishTagContext _context, WCMFilter _filter) throws WCMException
	{
        if (isQuerySiteDocs(_context))
        {
            initSiteChnls(_context);
        }
        else if(isQueryChildDocs(_context))
        {
            initChildChnls(_context);
        }

        // The source is already settled when quoted channels exist, a site id was recorded or site
        // mode is on. Otherwise the current folder's id becomes the only source channel, and with
        // no current folder the result is null.
        if(initQuoteContentChannels(_context) || m_nSiteId >0 || m_zQuerySiteDocs)
        {
            // 不做操作;
        }
        else
        {
            //如果当前没有被引用栏目,则将当前栏目做为文档来源(即将m_oCurrFolder作为m_oQuoteContentChannels)
            if(m_oCurrFolder == null)
            {
                return null;
            }
            m_sQuoteConteteChannelIds=String.valueOf(m_oCurrFolder.getId());
            m_oQuoteContentChannels = Channels.findByIds(null, m_sQuoteConteteChannelIds);
        }

	    //如果既没有被引用的频道,也不是查询站点的信息，
        //则取消滚动文章
        if((m_sQuoteConteteChannelIds == null || m_sQuoteConteteChannelIds.length()==0)
             && (!m_zQuerySiteDocs))
        {
            return null;
        }

		// The row limit and order are set on this new filter. queryRollDocuments reads the order,
		// the WHERE text and the row cap from it.
		WCMFilter filter = new WCMFilter();
		filter.mergeWith(_filter);
        // NUM defaults to 20 rows; a value of 0 or less makes queryRollDocuments use 200 instead.
        int nMaxNum = _context.getAttribute("NUM",20);
        filter.setMaxRowNumber(nMaxNum);

        //排序字段,请不要和过滤器混淆
        String sOrderBy = _context.getAttributeTrim("ORDER");
        if (sOrderBy== null || sOrderBy.length()== 0) {
            // 文档的排列方式
            sOrderBy = "CrTime Desc";
        }
        // The order text is appended to the SQL as is. Naming a WCMDOCUMENT column in it makes
        // queryRollDocuments join that table.
        filter.setOrder(sOrderBy);

        //查询日
        int nPublishDay =_context.getAttribute("QUERYDAY", -1);

        //时间区间
        int nTimeRange =_context.getAttribute("TimeRange", 1);
        CMyDateTime dtStartTime = null;
        CMyDateTime dtEndTime = null;
        // If computing the window fails, the start falls back to now, which keeps only documents
        // created from this moment on. An end time set before the failure is kept.
        try {
            // Example: QUERYDAY=0 gives today from 00:00:00 to 23:59:59, and QUERYDAY=2 gives the
            // same span for the date shifted two days back. Otherwise only a start time, now minus
            // TimeRange days, is set, and the end stays null.
            if( nPublishDay >= 0) {
                // 获取往前推nPublishDay天的日期字符串
                String sDate = CMyDateTime.now().dateAdd(3,-nPublishDay).toString("yyyy-MM-dd");

                // 结束日期设定为当天的最后时刻，精确到秒
                dtEndTime = new CMyDateTime();
                dtEndTime.setDateTimeWithString(sDate+" 23:59:59","yyyy-MM-dd HH:mm:ss");

                // 起始日期设定为当天第一时刻
                dtStartTime = new CMyDateTime();
                dtStartTime.setDateTimeWithString(sDate + " 00:00:00","yyyy-MM-dd HH:mm:ss");
            } else {
                // 起始时刻设定为当前时刻往前推nTimeRange天
                dtStartTime = CMyDateTime.now().dateAdd(3,-nTimeRange);
            }
        } catch (Exception _ex) {
            // 如果由于某种原因出错。那么查询的范围将为从当前时间，往前推0天
            dtStartTime = CMyDateTime.now();
        }

        // 取得匹配的引用类型
        String sModal = _context.getAttribute("MODAL");
        if (CMyString.isEmpty(sModal)) {
            sModal = "1";//默认为原文的引用类型
        }
        DebugTimer timer = new DebugTimer();
        timer.start();
        // Modal text such as "1" or "1,2" is passed unchanged; queryRollDocuments turns it into
        // the Modal condition.
        IPublishElements contents = queryRollDocuments(filter,dtStartTime, dtEndTime, sModal);
        timer.stop();

        // Only queries slower than TIME_EXEC_WARN are reported, with the template, its root folder
        // when there is one, and the tag item.
        if(timer.getTime() > TIME_EXEC_WARN)
        {
            logger.warn( "========Template Info=========" );
            logger.warn( _context.getPageContext().getTemplate() );
            IPublishFolder root = _context.getPageContext().getTemplate().getRoot();
            if(root != null)
            {
                logger.warn( "========Template Site=========" );
                logger.warn( root.getInfo() );
            }
            logger.warn( "========TagItem Info=========" );
            logger.warn( _context.getTagItem() );
            logger.warn( "========Parse use ["+timer.getTime()+"]ms=========" );
        }
		return contents;
	}

    /**
	 * 快速获取文档列表.
     * 该方法用于获取滚动发布文档的列表专用.
	 * @param _filter
	 * @param _dtStartTime
     * @param _dtEndTime
     * @param _sModal
	 * @return 当前栏目的部分文档列表.
	 * @exception WCMException
	 */
    private IPublishElements queryRollDocuments(WCMFilter _filter,
            CMyDateTime _dtStartTime,
            CMyDateTime _dtEndTime,
            String _sModal)
    throws WCMException
	{
        // Builds a single SELECT over WCMCHNLDOC. It filters by modal, DocStatus 10, the channel
        // or site source, the creation-time window and the filter's WHERE text, then binds the
        // channel ids or the site id as parameters.
        DebugTimer timer = new DebugTimer();
        timer.start();
		DBManager dbMgr = DBManager.getDBManager();
        StringBuffer sbQuerySQL = new StringBuffer(200);
        sbQuerySQL.append("select");
        // Oracle数据库时可按配置加入索引提示
        if( dbMgr.getDBTypeAsInt() == 1){
                String enableOracleHint = ConfigServer.getServer().getSysConfigValue("Roll_Document_Oracle_Hint", "true");
                if(enableOracleHint.equalsIgnoreCase("true")){
                    sbQuerySQL.append(" /*+ index (WCMCHNLDOC IX_WCMCHNLDOC_CHNL )*/ ");
                }
        }
        sbQuerySQL.append(" WCMCHNLDOC.DOCID,WCMCHNLDOC.Modal,WCMCHNLDOC.ChnlId");
        sbQuerySQL.append(" from WCMCHNLDOC");

        // The caller normally passes CrTime Desc, so this fallback applies only when the filter's
        // order is empty.
        String sOrder = _filter.getOrder();
        if(CMyString.isEmpty(sOrder)){
            sOrder = "WCMCHNLDOC.CrTime Desc";
        }
        // If the order or the WHERE mentions WCMDOCUMENT, that table is added to FROM. The join
        // condition is added later by scanning the whole SQL text.
        if(sOrder.toUpperCase().indexOf("WCMDOCUMENT.")!= -1
                || (_filter.getWhere() != null && _filter.getWhere().toUpperCase().indexOf("WCMDOCUMENT")!= -1)){
            //按文档字段排序或条件中引用文档字段时需关联WCMDOCUMENT表
            sbQuerySQL.append(" ,WCMDOCUMENT");
        }

		//modal
		int[] arChnlIds = null;
        // A single modal must be a whole number. Integer.parseInt throws NumberFormatException
        // here, before the try block, so it is not wrapped in WCMException. A list like "1,2"
        // becomes Modal in(1,2).
        if (_sModal.indexOf(',')==-1) {
            sbQuerySQL.append(" Where WCMCHNLDOC.Modal=");
            sbQuerySQL.append(Integer.parseInt(_sModal.trim()));//应该就只是一个数字
        } else {
            int[] arModals = CMyString.splitToInt(_sModal, ",");
            sbQuerySQL.append(" Where WCMCHNLDOC.Modal in(");
            for (int i = 0; i < arModals.length; i++) {
                if (i > 0) {
                    sbQuerySQL.append(',');
                }
                sbQuerySQL.append(arModals[i]);
            }
            sbQuerySQL.append(")");
        }

        //获取站点的文档信息
        if (m_zQuerySiteDocs && m_nSiteId >0) {
            sbQuerySQL.append(" and WCMCHNLDOC.DocStatus=");
            sbQuerySQL.append("10"); //发布的文档
            sbQuerySQL.append(" ");
            sbQuerySQL.append("and exists(select channelid from wcmchannel where siteid=?");
            sbQuerySQL.append(" and WCMCHNLDOC.CHNLID=wcmchannel.channelid)");

        } else {
            // When there are fewer than 1000 ids, each one gets its own placeholder; larger lists
            // are compressed into ranges.
            arChnlIds = CMyString.splitToInt(m_sQuoteConteteChannelIds,",");
            // Oracle可以支持1000个表达式，故暂时设定 999为上限。
            if (arChnlIds.length < 1000) {
                sbQuerySQL.append(" and WCMCHNLDOC.DocStatus=");
                sbQuerySQL.append("10"); //发布的文档
                // The number of placeholders equals arChnlIds.length, which matches the binding
                // loop further down.
                sbQuerySQL.append(" and ChnlId in(?");
                int len = arChnlIds.length;
                for (int i=1;i<len;i++) {
                    sbQuerySQL.append(",?");
                }

                sbQuerySQL.append(")");
            } else {
                sbQuerySQL.append(" and WCMCHNLDOC.DocStatus=");
                sbQuerySQL.append("10"); //发布的文档
                sbQuerySQL.append(" and (");

                // A single id uses one slot and a run of two or more uses two, so the slots needed
                // never exceed the number of ids and this array cannot overflow.
                int[] range = new int[arChnlIds.length];
                int index = 0;

                StringBuffer buff = new StringBuffer(768);
                // Sorting puts consecutive ids side by side so each run becomes one range.
                // Example: 3,4,5,9 gives "ChnlId>=? and ChnlId<=? or ChnlId=?" with parameters
                // 3,5,9. AND binds tighter than OR, so each range stays intact.
                Arrays.sort(arChnlIds);
                int len = arChnlIds.length;
                int left,current;
                for (int i=0;i<len;i++) {
                    current = arChnlIds[i];
                    left = current;
                    // The run grows while the next sorted id is exactly one higher. A duplicate id
                    // ends the run and becomes its own single condition.
                    while (i < len - 1 && (arChnlIds[i + 1] == current + 1)) {
                        i++;
                        current = arChnlIds[i];
                    }

                    if (left == current) {
                        buff.append(" or ChnlId=?");
                        range[index++] = left;
                    } else {
                        buff.append(" or ChnlId>=? and ChnlId<=?");
                        range[index++] = left;
                        range[index++] = current;
                    }
                }
                // substring(4) drops the leading " or " of the first condition.
                sbQuerySQL.append(buff.substring(4));
                // arChnlIds is replaced by the values to bind, in placeholder order, and the
                // binding loop below relies on that order.
                arChnlIds = new int[index];
                System.arraycopy(range,0,arChnlIds,0,index);
                sbQuerySQL.append(")");
            }
        }

        DBType dbType = dbMgr.getDBType();
        //用于条件，保证WCMCHNLDOC.CrTime存在索引。转换成字符串无法用到索引。
        if (_dtEndTime !=null) {
            // Both bounds are inclusive, so a single-day window covers 00:00:00 through 23:59:59
            // of that day.
            sbQuerySQL.append(" and WCMCHNLDOC.CrTime>=" + dbType.sqlDate(_dtStartTime.toString())
                    + " and WCMCHNLDOC.CrTime<=" + dbType.sqlDate(_dtEndTime.toString()));
        } else {
            sbQuerySQL.append(" and WCMCHNLDOC.CrTime>=" + dbType.sqlDate(_dtStartTime.toString()));
        }

        // The filter's WHERE text is wrapped in parentheses so that an OR inside it cannot break
        // out of the AND chain.
        if ( null != _filter.getWhere() &&
                _filter.getWhere().trim().length() > 0 ) {
            sbQuerySQL.append(" and (");
            sbQuerySQL.append(_filter.getWhere());
            sbQuerySQL.append(")");
        }

        //当前条件有关联数据库内容
        if (sbQuerySQL.toString().toUpperCase().indexOf("WCMDOCUMENT")!=-1) {
            sbQuerySQL.append(" and WCMCHNLDOC.DOCID=WCMDOCUMENT.DOCID");
        }
        sbQuerySQL.append(" order by ").append(sOrder);

        if(logger.isDebugEnabled()){
            logger.debug("=============query SQL of rolldocuments====================");
            logger.debug(sbQuerySQL);
        }

        //不使用DISTINCT，查询结果中重复的DOCID在添加时移除
        Documents documents = new Documents(null);
		documents.setFilter(_filter);

        Connection oConn = null;
        PreparedStatement oStmt = null;
        ResultSet rsData = null;

        // A row limit of 0 or less falls back to 200. The statement's max rows and the channel-id
        // array share this size, so the array cannot be overrun.
        int nMaxSize =_filter.getMaxRowNumber();
        if (nMaxSize <= 0) {
            nMaxSize = 200;//最大200个文档
        }
        // 记录频道ID，与文档的一致。
        int[] pChannelIdsOfMirror = new int[nMaxSize];

        try{
            oConn = dbMgr.getConnection();
            oStmt = oConn.prepareStatement(sbQuerySQL.toString());
            if(nMaxSize > 0 ) {
                oStmt.setMaxRows(nMaxSize);
            }
            // Parameters must match the placeholders: the site id alone in site mode, otherwise
            // every value of arChnlIds in sequence.
            int ix=1;
            if (m_zQuerySiteDocs && m_nSiteId > 0) {
                if(logger.isDebugEnabled()){
                    logger.debug("=============query param"+ix+"=" + m_nSiteId + " of rolldocuments====================");
                }
                oStmt.setInt(ix++,m_nSiteId);
            } else if (arChnlIds != null) {
                boolean zDebugEnable = logger.isDebugEnabled();
                int len = arChnlIds.length;
                for (int i=0; i<len; i++) {
                    if(zDebugEnable){
                        logger.debug("=============query param"+ix+"=" + arChnlIds[i] + " of rolldocuments====================");
                    }
                     oStmt.setInt(ix++,arChnlIds[i]);
                }
            }

            rsData =oStmt.executeQuery();

            int nDocId = 0;
            int nIndex = 0;
            boolean bAddSuccess = false;
            while(rsData.next()) {
                nDocId =rsData.getInt(1);
                // Channel ids are recorded only for DOCIDs not yet in the list, in arrival order,
                // so entry i matches documents.getAt(i) in the loop below. A document found in
                // several channels keeps the channel of its first row under the chosen order.
                bAddSuccess = (documents.indexOf(nDocId) <0);
                documents.addElement(nDocId);
                if (bAddSuccess) {
                    pChannelIdsOfMirror[nIndex] = rsData.getInt(3);
                    nIndex++;
                }
            }
        }catch(SQLException ex) {
            // SQL failures carry code 40 and other failures code 0, both with the full SQL text in
            // the message.
            throw new WCMException ( 40,"查询数据失败，SQL语句可能不对？：SQL="+ sbQuerySQL.toString() , ex);
        }catch(Exception ex) {
            throw new WCMException ( 0,"查询数据失败，数据有问题？：SQL="+ sbQuerySQL.toString() , ex);
        }finally{
            // On every path the result set and statement are closed quietly and the connection is
            // handed back to DBManager.
            if(rsData != null) {
                try { rsData.close(); }catch(Exception ex) {}
                rsData = null;
            }
            if(oStmt != null) {
                try { oStmt.close();}catch(Exception ex) {}
                oStmt = null;
            }

            if(oConn != null) {
                dbMgr.freeConnection( oConn );
                oConn = null;
            }
        }

        timer.stop();
        // Queries slower than 1000 ms log the SQL and the start time.
        if(timer.getTime()>1000){
            logger.warn("excute SQL["+sbQuerySQL+"] use["+timer.getTime()+"] ms!");
            logger.warn("CrTime>="+_dtStartTime);
        }

		PublishElementsListImpl contents = new PublishElementsListImpl();
        // Each document becomes publish content; a failure to add one is logged and the loop goes
        // on.
        int nSize = documents.size();
		for (int i=0; i<nSize; i++) {
            Document document = (Document)documents.getAt(i);
            // A null document is skipped, but i still advances, so the channel-id lookup stays
            // aligned.
            if(document== null) {
                continue;
            }
            //生成发布内容
            IPublishContent content = (IPublishContent) PublishElementFactory.makeElementFrom(document);

			try {
                contents.add(content);
            }catch(Exception ignore){
                ignore.printStackTrace(System.err);
                logger.error("Exception to add roll document",ignore);
            }
            // The content is placed in the channel whose WCMCHNLDOC row matched. A channel id of
            // 0, or a channel that is not found, leaves setFolder uncalled.
            int nChannelId = pChannelIdsOfMirror[i];
            if(nChannelId > 0) {
                Channel channel = Channel.findById(nChannelId);
                if(channel!= null) {
                    IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom(channel);
                    content.setFolder(folder);
                }
            }
        }
		return contents;
	}
    /**
    * 不解析更多滚动内容,始终返回null
    */
    public String parseAutoMore( IPublishFolder _currFolder , PublishTagContext _context)
        throws Exception
    {
        return null;
    }

    /**
     * 检测是否指定了站点ID或站点名称
     */
    private boolean isQuerySiteDocs(PublishTagContext context)
     throws WCMException
    {
        // A positive SITEID or a non-empty SITENAME counts. Callers check this before
        // PARENTCHANNELID.
        int nSiteId = context.getAttribute("SITEID", 0);
        String sSiteName = context.getAttribute("SITENAME");
        return (nSiteId > 0 || !CMyString.isEmpty(sSiteName));
    }

    /**
     * 找到所有的站点栏目
     */
    private void initSiteChnls(PublishTagContext _context) throws WCMException
    {

        int nSiteId = _context.getAttribute("SITEID", 0);
        String sSiteName = _context.getAttribute("SITENAME");

        // The name is used only when no positive SITEID is given. The lookup reads at most one
        // WCMWEBSITE row, with the name bound as a parameter.
        if (nSiteId <= 0) {
            WebSites sites = new WebSites(null);
            WCMFilter sitefilter = new WCMFilter();
            sitefilter.setSelect("WCMWEBSITE");
            sitefilter.setWhere("SITENAME=?");
            sitefilter.addSearchValues(sSiteName);
            sitefilter.setMaxRowNumber(1);
            //按名称查找站点
            sites.open(sitefilter);
            if (!sites.isEmpty()) {
                WebSite site = (WebSite)sites.getAt(0);
                nSiteId = site.getId();
            }
        }
        // An unknown site name leaves every field untouched, so the source falls through to
        // FromChannelIds or the current folder.
        if (nSiteId <=0 )
            return;

        // CHILDLEVEL defaults to -1 here, which makes initSiteChnls0 query the whole site by id.
        initSiteChnls0(nSiteId,
            _context.getAttribute("CHILDLEVEL", -1),
            _context.getAttribute("CHNLTYPE"));    }

    /**
     * 是否获取频道的文档.
     */
    private boolean isQueryChildDocs(PublishTagContext context)
    {
        // Any non-blank value counts, numeric or not; initChildChnls decides how to read it.
        String parentid = context.getAttribute("PARENTCHANNELID");
        return parentid != null && parentid.trim().length()>0;
    }

    /**
     * 找到所有查询的频道
     */
    private void initChildChnls(PublishTagContext context) throws WCMException
    {

        int nChnlId = 0;
        String sChnlType = context.getAttribute("CHNLTYPE");

        try {
            String paretnid = context.getAttribute("PARENTCHANNELID");
            // A numeric value is a channel id that must exist and not be deleted, otherwise
            // WCMException is thrown. A non-numeric value goes to the catch below.
            nChnlId = Integer.parseInt(paretnid);
            // 为空,抛出异常
             Channel channel = Channel.findById(nChnlId);
            if (channel == null)
            {
                throw new WCMException(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label10","指定的频道没有找到[Id=")+ nChnlId + "]!");
            }
            if (channel.isDeleted())
            {
                throw new WCMException(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label11","指定的频道[") + channel
                                       + I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label12","]已删除!"));
            }
        }
        catch (NumberFormatException e) {
            // 如果不是数字，则按名称定位父频道
            BaseChannel parent = findIdAppointedFolder( context, true );
            // findIdAppointedFolder returns null only when a named channel is missing and the
            // server setting ignores that; then nothing changes. A site found this way is handled
            // like SITEID, with CHILDLEVEL defaulting to -1.
            if (parent == null)
            {
                return;
            }
            nChnlId = parent.getId();
            if (parent.isSite())
            {
                initSiteChnls0(nChnlId,
                        context.getAttribute("CHILDLEVEL",-1),
                        sChnlType);
                return;
            }
        }

        DBManager manager = DBManager.getDBManager();
        // CHILDLEVEL defaults to 0 here, meaning direct children only; a negative level adds no
        // descendants. Example: parent 5 with children 6 and 7, and 8 under 6, gives "6,8,7" at
        // level 1, in depth-first order.
        int nLevel= context.getAttribute("CHILDLEVEL", 0);
        StringBuffer buff = new StringBuffer(256);

        // An empty value or "0" uses getChildIds, whose SQL fixes chnltype=0; any other value
        // builds a typed query.
        if (CMyString.isEmpty(sChnlType) || "0".equals(sChnlType))
        {
            getChildIds(manager, nLevel, buff, nChnlId);
        }
        else
        {
            StringBuffer sql = new StringBuffer(128);
            sql.append( "select channelid from wcmchannel where ");
            sql.append( "parentid=? and status=0");
            int[] nTypes = CMyString.splitToInt(sChnlType,",");
            if (nTypes.length == 1)
            {
                // A lone -1 drops the type condition, and no type values are bound.
                if (nTypes[0] != -1) {
                    sql.append(" and chnltype=?");
                } else {
                    // chnltype=-1表示不限制频道类型
                    nTypes = new int[0];
                }
            }
            else
            {
                sql.append(" and chnltype in(?");

                int len = nTypes.length;
                for(int i=1;i<len;i++)
                {
                    sql.append(",?");
                }
                sql.append(")");
            }
            // The same SQL is reused at every depth, so the type values are bound again for each
            // parent.
            getChildIdsWithType(manager,sql.toString(),nLevel,buff,nChnlId,nTypes);
        }

		if ("TRUE".equalsIgnoreCase(context.getAttribute("INCLUDEPARENT")))
		{
			buff.append(',').append(nChnlId);
		}
        // The buffer starts with a comma, so its length exceeds 1 only when an id was appended.
        // With no ids the previous m_sQuoteConteteChannelIds is kept, and the channel objects are
        // not reloaded here in either case.
        if (buff.length() > 1) {
            m_sQuoteConteteChannelIds =buff.substring(1);
        }
   }

   /**
    * Depth-first walk: each child's id is appended, then its own children are fetched with one
    * level less, until the level drops below 0. Each call takes its own connection and keeps it
    * while recursing, so a walk from level n can hold n+1 connections at once.
    */
   private void getChildIdsWithType(DBManager manager, String sql,
          int nLevel, StringBuffer buff,
          int nParentId, int[] types) throws WCMException
    {
        if (nLevel <0) return;

        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;

        try{
	    	conn = manager.getConnection();
	    	pstmt = conn.prepareStatement(sql);
            int ix =1;
    		// The parent id is parameter 1, followed by one value per type placeholder in the SQL.
    		pstmt.setInt(ix++,nParentId);
            int len = types.length;
            for(int i=0;i<len;i++)
            {
                pstmt.setInt(ix++,types[i]);
            }

    	    rs = pstmt.executeQuery();
	        int nId = 0;
    		while(rs.next()){
    			nId = rs.getInt(1);
                buff.append(',').append(nId);
		        getChildIdsWithType(manager,sql,nLevel-1,buff,nId, types);
    		}
        }catch(Exception e){
            // Any failure, including a WCMException from a deeper call, is wrapped again in this
            // same message.
            throw new WCMException(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label13","获取频道集合失败!"),e);
        }finally{
		    if( rs != null)
            {
			    try{rs.close();}catch(Exception e){}
                rs = null;
            }
		    if (pstmt != null )
            {
                try{pstmt.close();}catch(Exception e){}
                pstmt = null;
            }
		    if (conn != null)
            {
                manager.freeConnection(conn);
                conn = null;
            }
        }
   }
   /**
    * 找到站点下的所有栏目
    */
    private void initSiteChnls0(int nSiteId, int nLevel, String sChnlType)
        throws WCMException
    {
        // Example: CHILDLEVEL -1 or 5 records the site and turns on site mode, leaving the channel
        // ids as they were; levels 0 to 3 resolve concrete channel ids instead.
        if (nLevel < 0 || nLevel >= MAX_SITE_LEVEL) {
            m_nSiteId = nSiteId;
            m_zQuerySiteDocs = true;
            return;
        }

		StringBuffer sql = new StringBuffer(128);
		sql.append( "select channelid from wcmchannel where ");
		// The first query selects only the site's top-level channels, those with parentid 0 and
		// status 0.
		sql.append( "status=0 and parentid=0 and siteid=?");
        int[] nTypes = null;
        // An empty type means type 0, "-1" means no type condition, and anything else lists one or
        // more types.
        if (CMyString.isEmpty(sChnlType))
        {
            nTypes =new int[]{0};
            sql.append(" and chnltype=?");
        }
        else if("-1".equals(sChnlType))
        {
            nTypes = new int[0];
        }
        else
        {
		    nTypes = CMyString.splitToInt(sChnlType,",");
		    if (nTypes.length == 1)
		    {
			    sql.append(" and chnltype=?");
		    }
		    else
		    {
				sql.append(" and chnltype in(?");

    			int len = nTypes.length;
    			for(int i=1;i<len;i++)
                {
    				sql.append(",?");
    			}
                sql.append(")");
		    }
        }

		DBManager manager = DBManager.getDBManager();
		Connection conn = null;
	    PreparedStatement pstmt = null;
		ResultSet rs = null;
        try{

	    	conn = manager.getConnection();
	    	pstmt = conn.prepareStatement(sql.toString());
	        int ix =1;
    		pstmt.setInt(ix++,nSiteId);
            int len = nTypes.length;
            for(int i=0;i<len;i++)
            {
                pstmt.setInt(ix++,nTypes[i]);
            }
    	    rs = pstmt.executeQuery();
            StringBuffer buff = new StringBuffer(128);
            int nChnlId = 0;
            // With a positive level, each top-level channel is followed by its descendants down to
            // level-1 further generations; at level 0 only top-level ids are collected. Example:
            // level 1 adds each top channel's direct children right after it.
            if (nLevel >0)
            {
                // The buffer can be reused because the first statement was already prepared from
                // its earlier text.
                sql.setLength(0);
                sql.append( "select channelid from wcmchannel ");
                sql.append( " where status=0 and parentid=?");
                // 未限制频道类型时不加类型条件
                if (nTypes.length > 0)
                {
                    sql.append(" and chnltype in(?");
        			int len1 = nTypes.length;
        			for(int i=1;i<len1;i++)
                    {
        				sql.append(",?");
        			}
                    sql.append(")");
                }
                while(rs.next()){
                    nChnlId = rs.getInt(1);
                    buff.append(',').append(nChnlId);
                    getChildIdsWithType(manager,sql.toString(),nLevel-1,buff,nChnlId, nTypes);
                }
            }else{
                while(rs.next()){
                    buff.append( ',');
                    nChnlId = rs.getInt(1);
                    buff.append(nChnlId);
                }
            }

            // Unlike initChildChnls, this reloads the channel objects too. If no channel is found,
            // site mode stays off and the earlier ids remain.
            if (buff.length() > 1) {
                m_sQuoteConteteChannelIds =buff.substring(1);
                m_oQuoteContentChannels = Channels.findByIds(User.getSystem(), m_sQuoteConteteChannelIds);
            }
        }catch(Exception e){
            throw new WCMException(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label13","获取频道集合失败!"),e);
        }finally{
		    if( rs != null)
            {
			    try{rs.close();}catch(Exception e){}
                rs = null;
            }
		    if (pstmt != null )
            {
			    try{pstmt.close();}catch(Exception e){}
                pstmt = null;
            }
		    if (conn != null)
            {
                manager.freeConnection(conn);
                conn = null;
            }
        }
    }

    /**
    * 根据PARENTCHANNELID属性定位文件夹(SITE/CHANNEL/OWNER关键字或频道名称).
    * @param _bIsFromAllCataTag 未指定属性时是否按SITE处理(否则按OWNER处理).
    * @return 定位到的频道或站点.
    */
    private static BaseChannel findIdAppointedFolder(PublishTagContext _context, boolean _bIsFromAllCataTag)
        throws WCMException {
        //可定位文件夹
        IPublishElement _upperHost = _context.getUpperHost();
        IPublishFolder _root = _context.getRoot();
        String sName = _context.getAttribute("PARENTCHANNELID");
        int nHashcode;
        // A blank attribute selects one of two fixed codes, depending on _bIsFromAllCataTag.
        // Otherwise the switch key is the String.hashCode of the upper-cased name, and only a key
        // outside the three cases is searched as a channel name.
        if (sName==null||((sName = sName.trim()).length()==0)) {
            nHashcode = _bIsFromAllCataTag ? 2545479 : 75627155;
        } else {
            nHashcode = sName.toUpperCase().hashCode();
        }
        BaseChannel channelOrSite;
        switch (nHashcode) {
            // Takes the host folder, or the host element's folder, and climbs to its site unless
            // it already is one.
            case 2545479:
                //当前站点
                if (_upperHost == null)
                    throw new WCMException("Upper Host is Null!");
                try {
                    if (_upperHost instanceof IPublishFolder) {
                        channelOrSite = (BaseChannel)((IPublishFolder)_upperHost).getSubstance();
                    } else {
                        // 如果是附着于元素的标签，则使用宿主元素的频道。
                        channelOrSite = (BaseChannel)_upperHost.getFolder().getSubstance();
                    }
                    //获得所属站点
                    if (!channelOrSite.isSite()) {
                        channelOrSite = channelOrSite.getSite();
                    }
                } catch (ClassCastException ex) {
                    // A host whose substance is not a BaseChannel fails with code 10.
                    throw new WCMException(10, "Upper host must be a channel or a site!");
                }
                break;
            // Takes the host folder the same way, but returns its getHost() result unless it is a
            // site.
            case -1942094678:
                // 当前频道
                if (_upperHost == null)
                    throw new WCMException("Upper Host is Null!");
                try {
                    if (_upperHost instanceof IPublishFolder) {
                        channelOrSite = (BaseChannel)((IPublishFolder)_upperHost).getSubstance();
                    } else {
                        // 如果是附着于元素的标签，则使用宿主元素的频道。
                        channelOrSite = (BaseChannel)_upperHost.getFolder().getSubstance();
                    }
                    //获得宿主
                    if (!channelOrSite.isSite()) {
                        channelOrSite = channelOrSite.getHost();
                    }
                } catch (ClassCastException ex) {
                    throw new WCMException(10, "Upper host must be a channel or a site!");
                }
                break;
            // Returns the host folder itself, site or channel, without climbing.
            case 75627155:
                //宿主元素所在的文件夹
                if (_upperHost == null)
                    throw new WCMException("Upper Host is Null!");
                try {
                    if (_upperHost instanceof IPublishFolder) {
                        channelOrSite = (BaseChannel)((IPublishFolder)_upperHost).getSubstance();
                    } else {
                        channelOrSite = (BaseChannel)_upperHost.getFolder().getSubstance();
                    }
                } catch (ClassCastException ex) {
                    throw new WCMException(10, "Upper host must be a channel or a site!");
                }
                break;
            // The trimmed name, in its own letter case, is searched under the root folder's id. If
            // it is missing, the server setting chooses between a context warning with null and
            // WCMException code 233.
            default:
                //按名称查找频道
                channelOrSite = Channel.findByName(_root.getId(), sName);
				if (channelOrSite == null) {
					String sMsg = I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label14","指定的频道 [") + sName + I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label15","]在")
								  + _root.getInfo() + I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label16","没有找到!");

					if (PublishServerConfigMapper.isIgnoreIfHostNotFound()) {
						_context.addWarning(sMsg);
						return null;
					} else {
						throw new WCMException(233, sMsg);
					}
				}
        }
        return channelOrSite;
    }

   /**
    * Same depth-first walk as getChildIdsWithType, but with the channel type fixed at 0. Level 0
    * returns only direct children, and each level holds its own connection while it recurses.
    */
   private void getChildIds(DBManager manager,
          int nLevel, StringBuffer buff,
          int nParentId) throws WCMException
    {
        if (nLevel <0) return;

		String sql = "select channelid from wcmchannel where "+
                "parentid=? and chnltype=0 and status=0";
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;

        try{

	    	conn = manager.getConnection();
	    	pstmt = conn.prepareStatement(sql);
    		pstmt.setInt(1,nParentId);
    	    rs = pstmt.executeQuery();
	        int nId = 0;
    		while(rs.next()){
    			nId = rs.getInt(1);
                buff.append(',').append(nId);
	            getChildIds(manager,nLevel-1,buff,nId);
    		}
        }catch(Exception e){
            throw new WCMException(I18NMessage.get(WCMTagParserRollDocuments.class, "WCMTagParserRollDocuments.label13","获取频道集合失败!"),e);
        }finally{
		    if( rs != null)
            {
			    try{rs.close();}catch(Exception e){}
                rs = null;
            }
		    if (pstmt != null )
            {
			    try{pstmt.close();}catch(Exception e){}
                pstmt = null;
            }
		    if (conn != null)
            {
                manager.freeConnection(conn);
                conn = null;
            }
        }
   }

   /**
    * 站点ID.
    */
   private int m_nSiteId = 0;

   /**
    * Site-wide query mode. Only initSiteChnls0 sets it, together with m_nSiteId, and nothing here
    * clears it, so it stays on for later calls on the same instance.
    */
   private boolean m_zQuerySiteDocs = false;
}
