/*
 * Builds WCMFilter objects that select rows of the channel-document link table WCMChnlDoc for one
 * channel, several channels, one site or several sites, as a where clause with ? placeholders,
 * search values added in the same order, and an order clause. Each entry point first uses a regex
 * to check whether the caller's filter (and, for a single channel, the channel's own query and
 * order) mentions the data table. If it does, a join variant adds that table to the from list and
 * links WCMChnlDoc.DocId to the table's id field. Optional permission filtering (switched on by
 * setNeedWithAuthFilter), department filtering and a publish start time are layered on afterwards.
 * The table name, id field and regex are instance state that makeMetadataChannelFilterWithJoin
 * rewrites, so later calls on the same instance see the new values; the time range manager is
 * static and shared.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.IDepartmentMgr;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.resource.DocLevel;
import com.calbedor.components.wcm.resource.DocLevelMgr;
import com.calbedor.components.wcm.resource.DocLevels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * 构造基于栏目与数据信息表的WCMFilter
 * 1、通过makeChannelFilter获取基于栏目与数据的filter；如果再自定义query中使用了针对数据表的查询条件，就会自动追加到结果filter上
 * （如果采用读取支持多种模式型的makeMetadataChannelFilterWithJoin,主要是为了确保对于模式的子表类型的查询而做的）
 * 2、通过makeFilter获取基于站点的filter；如果再自定义query中使用了针对数据表的查询条件，就会自动追加到结果filter上
 */
public class DatasWithChnlDocFilterHelper {
    /**
     * Flags (?ism) make the match case-insensitive and let . cross line breaks, and String.matches
     * needs the whole text to match, so .*NAME.* means "NAME appears anywhere in any case"; for
     * example "wcmdocument.title like ?" matches.
     */
    private String m_sRegContainsDataTable = "(?ism).*" + //$NON-NLS-1$
            "WCMDOCUMENT" + //$NON-NLS-1$
			".*"; //$NON-NLS-1$
	private static Logger logger = Logger.getLogger(DatasWithChnlDocFilterHelper.class);
	/**
	 * Static, so one manager is shared by every instance; it is created lazily by
	 * makeChannelFilter(Channel, ...) and by both single-site builders before first use.
	 */
	private static IDocumentsTimeRangeMgr m_oTimeRangeMgr = null;
	/**
	 * Created lazily in makeMetadataChannelFilterWithJoin the first time this instance needs a
	 * channel's metadata view.
	 */
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;

	/**
	 * Data table joined by the join variants and placed in the detection regex;
	 * makeMetadataChannelFilterWithJoin can replace it per call.
	 */
	private String m_sTableName = "WCMDOCUMENT"; //$NON-NLS-1$
	/**
	 * Column of the data table that is equated with WCMChnlDoc.DocId in every join predicate.
	 */
	private String m_sIdFieldName = "DOCID"; //$NON-NLS-1$
	/**
	 * 指示获取的文档是否需要进行权限过滤
	 */
	private boolean m_bNeedWithAuthFilter = false;

	/**
	 * User whose rights, name, document level and department drive the permission parts; set from
	 * the context by both constructors and replaced by setNeedWithAuthFilter.
	 */
	private User m_oLoginUser = null;

	/**
	 * 当进行权限过滤时，表示需要的栏目权限，默认为34
	 */
	private int m_nRightIndex = 34;

	/**
	 * Keeps the WCMDOCUMENT / DOCID defaults and the matching regex, so only the user is filled in
	 * here.
	 */
	public DatasWithChnlDocFilterHelper() {

		m_oLoginUser = ContextHelper.getLoginUser();

	}

	/**
	 * 指定数据类型和标识字段的构造函数
	 * 
	 * @param tableName
	 * @param sIdFieldName
	 */
	public DatasWithChnlDocFilterHelper(String tableName, String sIdFieldName) {
		// Stored upper-cased, so the join predicates and from lists built from it always use the
		// upper-case name.
		this.m_sTableName = tableName.toUpperCase();
		this.m_sIdFieldName = sIdFieldName;//$NON-NLS-1$
		// The regex is rebuilt from the new table name so that query detection looks for this
		// table instead of the default one.
		this.m_sRegContainsDataTable = "(?ism).*" + m_sTableName + ".*";

		m_oLoginUser = ContextHelper.getLoginUser();

	}

	/**
	 * Convenience form: no order clause and the positive (non-negative) status conditions.
	 */
	public WCMFilter makeChannelFilter(Channel channel, WCMFilter filter)
			throws WCMException {
		return makeChannelFilter(channel, filter, false, false);
	}

	/**
	 * 获取基于栏目的文档过滤类
	 * 
	 * @param channel
	 * @param filter
	 * @param needOrder
	 * @param isNegative
	 * @return
	 * @throws WCMException
	 *             已经针对 模型进行处理
	 */
	public WCMFilter makeChannelFilter(Channel channel, WCMFilter filter,
			boolean needOrder, boolean isNegative) throws WCMException {
		// The shared manager must exist before any branch runs, because
		// makeChannelFilterWithJoin(Channel, ...) uses it without creating it.
		if (m_oTimeRangeMgr == null) {
		    m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory.createObjectById("IDocumentsTimeRangeMgr");
		}
		WCMFilter fComposite = null;
		
		// 检测查询器及栏目的查询条件、排序中是否使用了数据表的字段
		if (isQueryInSpecifyTable(filter, channel)) {
			// A join over the default data table is prepared only when the filter, channel query
			// or channel order mentions that table.
			fComposite = makeChannelFilterWithJoin(channel, filter, needOrder,
					isNegative);
		}
		// With no metadata view this hands back fComposite unchanged, so any non-null result means
		// a join filter exists and ends the method; only when both steps yield null is the plain
		// single-table filter below built.
		WCMFilter fResult = makeMetadataChannelFilterWithJoin(channel, filter,
				fComposite, needOrder, isNegative);
		if (fResult != null) {
			return fResult;
		}
		// Plain case: only the link table is queried, with no join.
		fResult = new WCMFilter("WCMCHNLDOC", null, null); //$NON-NLS-1$
		StringBuffer sbWhere = new StringBuffer();
		// An only-search channel adds no CHNLID restriction, so the condition starts empty and the
		// channel query alone decides which rows qualify.
		if (!channel.isOnlySearch()) {
			sbWhere.append("CHNLID=?"); //$NON-NLS-1$
			fResult.addSearchValues(channel.getId());
		}

		String sQuery = channel.getQuery();
		if (!CMyString.isEmpty(sQuery)) {
			// " and (" is used only when CHNLID=? was already written; for an only-search channel
			// with query X=1 the text is just "(X=1)".
			sbWhere.append(sbWhere.length() > 0 ? " and (" : "("); //$NON-NLS-1$
													// //$NON-NLS-2$
			sbWhere.append(sQuery);
			sbWhere.append(')');
		}
		// With permission filtering on: a user who holds the right on the channel is unrestricted
		// if administrator or channel creator, and otherwise gets the document-level condition
		// only when the channel uses levels; a user without the right sees only documents he
		// created.
		if(m_bNeedWithAuthFilter){
			//栏目权限过滤
			//如果对 栏目有相关权限 则不需要进行权限过滤
			if(AuthServer.hasRight(m_oLoginUser,channel,m_nRightIndex)){
				if(!m_oLoginUser.isAdministrator()
						&& !channel.getCrUserName().equalsIgnoreCase(m_oLoginUser.getName())){
					if(channel.isUseDocLevel()){
						//添加文档过滤级别
						makeDocLevelWhere(fResult, sbWhere);
					}
				}
			}else{
				//如果对栏目没有相关权限  则只能检索出自己创建的文档。
				sbWhere.append(" and CrUser=?");  //$NON-NLS-1$
				// The name is added right after the CrUser placeholder, keeping values in the same
				// order as the ? marks.
				fResult.addSearchValues(m_oLoginUser.getName());
			}
		}
		// The condition text is taken out and the buffer is cleared so it can be reused for the
		// status part.
		String sCondition = sbWhere.toString();
		sbWhere.setLength(0);
		// Keyword checks run on an upper-cased copy; sCondition itself becomes upper case only
		// when one of the replacements below fires. Matching is on exact text, so "SRCCHNLID = 0"
		// with spaces is not rewritten.
		sQuery = sCondition.toUpperCase();
		if (sQuery.indexOf("SRCCHNLID=0") >= 0) { //$NON-NLS-1$
			sQuery = CMyString.replaceStr(sQuery, "SRCCHNLID=0", "MODAL=1"); //$NON-NLS-1$ //$NON-NLS-2$
			sCondition = sQuery;
		}
		// This filter has no WCMDOCUMENT in its from list, so a join predicate written in the
		// channel query is neutralised to 1=1.
		if (sQuery.indexOf("WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID") >= 0) { //$NON-NLS-1$
			sQuery = CMyString.replaceStr(sQuery, "WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID", "1=1"); //$NON-NLS-1$ //$NON-NLS-2$
			sCondition = sQuery;
		}
		//条件中已包含DocStatus时,只需要 Modal>0&&DocChannel>0 即可

		String strFilterWhere = null;
		// The caller's where is normalised to upper case for keyword checks, and blank text is
		// treated as absent.
		if (filter != null && filter.getWhere() != null) {
		    strFilterWhere = filter.getWhere().trim().toUpperCase();
			if (strFilterWhere.length() == 0) {
				strFilterWhere = null;
			}
		}
		// When DOCSTATUS is already constrained by the caller or the channel condition, only Modal
		// and DocChannel are tested; negative mode selects rows where any tested flag is below
		// zero.
		if ((strFilterWhere != null && strFilterWhere.indexOf("DOCSTATUS") >= 0)
				|| sQuery.indexOf("DOCSTATUS") >= 0) { //$NON-NLS-1$ //$NON-NLS-2$
			sbWhere.append(isNegative ?
					" (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" :
					" WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			sbWhere
					.append(isNegative ?
							" (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" :
							" WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
			// //$NON-NLS-1$ //$NON-NLS-2$
		}
		// This is a plain substring test, so SRCCHNLID also counts; and since the condition
		// written above contains CHNLID=? for every channel that is not only-search, the CHNLID>0
		// term is added only for only-search channels.
		if (((strFilterWhere == null) || (strFilterWhere.indexOf("CHNLID") < 0)) && (sQuery.indexOf("CHNLID") < 0)) { //$NON-NLS-1$ //$NON-NLS-2$
			// 条件中未限定CHNLID时,非反向查询只取CHNLID>0的记录
		    sbWhere.append(isNegative ? "" : " and WCMChnlDoc.CHNLID>0");
		}
		// Example: channel 5, not only-search, no query, no permission filtering, no DOCSTATUS in
		// the filter gives "CHNLID=? AND ( WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and
		// WCMChnlDoc.DocChannel>0)" with values [5].
		String sWhere = sCondition + " AND (" + sbWhere.toString() + ")";

		String sOrder;
		// Order falls back from the channel's order, to the site's order, to priority then
		// document order, both descending; blank text counts as missing.
		if (needOrder) {
			sOrder = channel.getOrderBy();
			if (sOrder == null || sOrder.trim().length() == 0) {
				sOrder = channel.getSite().getOrderBy();
				if (sOrder == null || sOrder.trim().length() == 0) {
					sOrder = "WCMChnlDoc.DOCORDERPRI desc, WCMChnlDoc.DocOrder desc"; //$NON-NLS-1$
				}
			}
		} else {
			sOrder = "";
		}
		fResult.setWhere(sWhere);
		fResult.setOrder(sOrder);
		// The caller's filter is merged after the channel where and order are set and before the
		// start time and department conditions are added.
		fResult.mergeWith(filter);
		//周期性发布
		//栏目发布开始时间
		CMyDateTime startTime = m_oTimeRangeMgr.getStartDateTime(channel
				.getId());
		// When the channel has a publish start time, only documents created at or after it are
		// kept.
		if (startTime != null) {
			String where = fResult.getWhere();
			if (where.length() > 0) {
				where += " and ";
            }
			fResult.setWhere(where + "CrTime >= ?");
			// The insert index equals the current value count, so the time is placed last,
			// matching the "CrTime >= ?" appended at the end of the where.
			int nTemp = 0;
			if (fResult.getSearchValues() != null) {
				nTemp = fResult.getSearchValues().size();
			}
			//where参数化CrTime
			fResult.addSearchValues(nTemp, startTime);
		}
		/** 处理部门权限 */
		fResult.mergeWith(makeDeptFilter(channel));

		return fResult;
	}



	
	
	
	/**
	 * 如果使用到模式，需要根据其中存储的数据是子表还是主表来进行联合查询
	 * @param channel
	 * @param filter
	 * @param fComposite
	 * @param needOrder
	 * @param isNegative
	 * @return
	 * @throws WCMException
	 */
	private WCMFilter makeMetadataChannelFilterWithJoin(Channel channel,
			WCMFilter filter,WCMFilter fComposite,boolean needOrder, boolean isNegative) throws WCMException {
		// Created on first use and then kept on this instance.
		if(this.m_oMetaViewEmployerMgr==null)
		{this.m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");}
		// No view for the channel means no metadata table, and the caller's join filter, possibly
		// null, is returned as is.
		MetaView view = m_oMetaViewEmployerMgr.getViewOfEmployer(channel);
		if(view==null)
		{
		return fComposite;
		}
		// A multi-table view uses its name directly as the table; otherwise the real table name is
		// derived from the view name.
		if(view.isMultiTable())
		{
			m_sTableName = view.getName();
		}
		else
		{
			m_sTableName = MetaDataConstants.makeTrueTableName(view.getName());
		}

		
		
		
		// These assignments change instance state: every later call on this helper uses the
		// metadata table, MetaDataId and the new regex, not the constructor values.
		m_sIdFieldName = "MetaDataId";//$NON-NLS-1$
		m_sRegContainsDataTable = "(?ism).*" + m_sTableName + ".*";
		// Detection is repeated with the metadata table's regex, since the earlier check looked
		// only for the previous table.
		if (isQueryInSpecifyTable(filter,channel))
		{
			//如果还没有联表的filter
			if(fComposite==null)
			{
				// No earlier join exists, so a fresh join between WCMChnlDoc and the metadata
				// table is built.
				fComposite = makeChannelFilterWithJoin(channel, filter, needOrder,isNegative);
			}
			else
			{
			
				//如果已经包含了该表则直接返回，否则将该表加入联表查询。
				if(fComposite.getFrom().toUpperCase().indexOf(m_sTableName.toUpperCase())>0)
				{
					// The metadata table is already in the from list, so the existing join filter
					// is returned unchanged.
					return fComposite;
				}
				// The table is appended to the from list and linked on DocId, so both data tables
				// are joined to the same link row.
				fComposite.setFrom(fComposite.getFrom() + "," +m_sTableName);
				fComposite.setWhere(fComposite.getWhere() + " AND WCMChnlDoc.DocId="+m_sTableName+"."+this.m_sIdFieldName);
			}
		}
		
		// Null here means neither the default table nor the metadata table is referenced, which
		// makes the caller build the plain filter.
		return fComposite;
	}

	
	
	
	
	
	
	/**
	 * 使用联表查询数据表的栏目过滤
	 * 
	 * @param channel
	 * @param filter
	 * @param needOrder
	 * @param isNegative
	 * @return
	 * @throws WCMException
	 */
	private WCMFilter makeChannelFilterWithJoin(Channel channel,
			WCMFilter filter, boolean needOrder, boolean isNegative) throws WCMException {
		//多表 strFilterWhere大写;
		WCMFilter fResult = new WCMFilter("WCMCHNLDOC"+","+m_sTableName, null, null); //$NON-NLS-1$
		// Collects the joined condition; the join predicate comes first so every later part is
		// ANDed with it.
		StringBuffer sbWhere = new StringBuffer();
		// With the defaults this reads "WCMChnlDoc.DocId=WCMDOCUMENT.DOCID".
		sbWhere.append("WCMChnlDoc.DocId="+m_sTableName+"."+this.m_sIdFieldName);
		// Same only-search rule as the plain filter, but with the column qualified because two
		// tables are in the from list.
		if (!channel.isOnlySearch()) {
			sbWhere.append(" and WCMChnlDoc.CHNLID=?"); //$NON-NLS-1$
			fResult.addSearchValues(channel.getId());
		}

		String sQuery = channel.getQuery();
		if (!CMyString.isEmpty(sQuery)) {
			// The channel's own query is bracketed so its or-terms stay inside it.
			sbWhere.append(" AND (").append(sQuery).append(')');
		}
		//按照栏目权限过滤文档
		//如果对 栏目有相关权限 则不需要进行权限过滤
		if(m_bNeedWithAuthFilter){
			// Same three-way permission split as the plain filter, with CrUser qualified to the
			// link table.
			if(AuthServer.hasRight(m_oLoginUser,channel,m_nRightIndex)){
				if(!m_oLoginUser.isAdministrator()
						&& !channel.getCrUserName().equalsIgnoreCase(m_oLoginUser.getName())){
					if(channel.isUseDocLevel()){
						//添加文档过滤级别
						makeDocLevelWhere(fResult, sbWhere);
					}
				}
			}else{
				//如果对栏目没有相关权限  则只能检索出自己创建的文档。
				sbWhere.append(" and WCMChnlDoc.CrUser=?");  //$NON-NLS-1$
				fResult.addSearchValues(m_oLoginUser.getName());
			}
		}
		// As in the plain filter, the condition is taken out, upper-cased for checks and rewritten
		// only when SRCCHNLID=0 occurs.
		String sCondition = sbWhere.toString();
		sbWhere.setLength(0);
		sQuery = sCondition.toUpperCase();
		if (sQuery.indexOf("SRCCHNLID=0") >= 0) { //$NON-NLS-1$
			sQuery = CMyString.replaceStr(sQuery, "SRCCHNLID=0", "MODAL=1"); //$NON-NLS-1$ //$NON-NLS-2$
			sCondition = sQuery;
		}
		//条件中已包含DocStatus时,只需要 Modal>0&&DocChannel>0 即可
		String strFilterWhere = null;
		// Blank caller where is treated as absent.
		if (filter != null && filter.getWhere() != null) {
			strFilterWhere = filter.getWhere().trim().toUpperCase();
			if (strFilterWhere.length() == 0) {
				strFilterWhere = null;
			}
		}
		// DOCSTATUS already constrained by caller or channel condition means only Modal and
		// DocChannel are tested here.
		if ((strFilterWhere != null && strFilterWhere.indexOf("DOCSTATUS") >= 0)
				|| sQuery.indexOf("DOCSTATUS") >= 0) { //$NON-NLS-1$ //$NON-NLS-2$
			sbWhere.append(isNegative ? 
					"( WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" :
                    "WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			sbWhere
					.append(isNegative ? 
							" ( WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" :
								" WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The substring test also matches the CHNLID=? written above, so CHNLID>0 is added only
		// for only-search channels without other CHNLID mentions.
		if (((strFilterWhere == null) || (strFilterWhere.indexOf("CHNLID") < 0)) && (sQuery.indexOf("CHNLID") < 0)) { //$NON-NLS-1$ //$NON-NLS-2$
			// 条件中未限定CHNLID时,非反向查询只取CHNLID>0的记录
		    sbWhere.append(isNegative ? "" : " and WCMChnlDoc.CHNLID>0");
		}
		// Status group is bracketed and ANDed onto the joined condition.
		String sWhere = sCondition + " AND (" + sbWhere.toString() + ")";
		String sOrder;
		if (needOrder) {
			sOrder = channel.getOrderBy();
			if (sOrder == null || sOrder.trim().length() == 0) {
				// A channel without a site goes straight to the default priority order instead of
				// failing.
				WebSite site = channel.getSite();
				if (site == null
						|| (sOrder = site.getOrderBy()) == null
						|| sOrder.trim().length() == 0) {
					sOrder = "WCMChnlDoc.DOCORDERPRI desc, WCMChnlDoc.DocOrder desc"; //$NON-NLS-1$
				} 
			}
		} else {
			sOrder = "";
		}
		fResult.setWhere(sWhere);
		fResult.setOrder(sOrder);
		// Caller's filter is merged into the join result after where and order are set.
		fResult.mergeWith(filter);

		// 处理部门权限
		fResult.mergeWith(makeDeptFilter(channel));
		//周期性发布
		CMyDateTime startTime = m_oTimeRangeMgr.getStartDateTime(channel
				.getId());
		// Here the department filter is merged before the start time, and the time column is
		// qualified with the data table name; the value is appended after all earlier values,
		// matching its placeholder at the end.
		if (startTime != null) {
			String where = fResult.getWhere();
			if (where.length() > 0) {
				where += " and ";
            }
			fResult.setWhere(where + m_sTableName + ".CrTime >= ?");
			fResult.addSearchValues(startTime);//$NON-NLS-1$ 
		}

		return fResult;
	}

	/**
	 * Builds the filter for every document of one site, through an exists subquery over the site's
	 * channels.
	 */
	public WCMFilter makeFilter(WebSite site, WCMFilter filter,
			boolean withOrder, boolean isNegative) {
	    // Only the caller's filter is checked; with no channel there is no channel query or order
	    // to inspect.
	    if (isQueryInSpecifyTable(filter, null)) {
			return makeFilterWithJoin(site, filter, withOrder, isNegative);
	    }
		// Positive mode links each link row to a channel by exact id.
		String  strJoinField = "WCMChnlDoc.CHNLID=WCMChannel.ChannelId";
		if(isNegative)
		{
			// Negative mode also accepts link rows whose CHNLID is the negated channel id.
			strJoinField = "(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)";
			try {
			    // If WCMCHNLDOC has a POSCHNLID column, that column alone is used for the negative
			    // link; a WCMException keeps the previous join text and only logs a warning.
			    if (DBManager.getDBManager().getTableInfo("WCMCHNLDOC").getFieldInfo("POSCHNLID") != null) {
			        strJoinField = "(WCMChnlDoc.POSCHNLID=WCMChannel.ChannelId)";// a column variable in WCMCHNLDOC
					}
			}
			catch (WCMException e) {
				logger.warn("WCMCHNLDOC表中不存在字段POSCHNLID");
			}
		}
		WCMFilter fResult = new WCMFilter("WCMCHNLDOC", null, null); //$NON-NLS-1$
		// The subquery keeps only channels with Status>=0 that belong to the site; SiteId=? is the
		// first placeholder, filled by the site id below.
		String sChannelJoin = "exists(Select WCMChannel.ChannelId from WCMChannel where "
				+ strJoinField
				+ " and Status>=0 and SiteId=?)"; //$NON-NLS-1$
		String strFilterWhere = null;
		if (filter != null && filter.getWhere() != null) {
			strFilterWhere = filter.getWhere().trim().toUpperCase();
			if (strFilterWhere.length() == 0) {
				strFilterWhere = null;
			}
		}
		// Initial capacity leaves room for the status text appended next.
		StringBuffer sbWhere = new StringBuffer(sChannelJoin.length() + 40);
		sbWhere.append(sChannelJoin);
		// A caller constraint on DOCSTATUS drops the DOCSTATUS test; in negative mode a negative
		// ChnlId also qualifies.
		if (strFilterWhere != null && strFilterWhere.indexOf("DOCSTATUS") >= 0) { //$NON-NLS-1$
			sbWhere.append(isNegative ?
					" and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)" :
					" and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0"); //$NON-NLS-1$
		} else {
			sbWhere
					.append(isNegative ?
							" and (WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)" :
								" and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0"); //$NON-NLS-1$
		}
		fResult.setWhere(sbWhere.toString());
		// The site id is added before the caller's filter is merged, matching the position of
		// SiteId=? at the front of the where.
		fResult.addSearchValues(site.getId());
		String sOrder = "";
		// Site queries default to newest created first when an order is requested.
		if (withOrder) {
			//默认为与发布顺序相反
			sOrder = "WCMChnlDoc.CrTime Desc";//$NON-NLS-1$
		}
		fResult.setOrder(sOrder);
		// The caller's filter is merged before the start time, so the time value is appended after
		// the caller's values.
		fResult.mergeWith(filter);
		
		//周期性发布
		if (m_oTimeRangeMgr == null) {
		    m_oTimeRangeMgr =
                (IDocumentsTimeRangeMgr) DreamFactory
                        .createObjectById("IDocumentsTimeRangeMgr");
        }
		// The start time is looked up by site id and the site object type, not by channel.
		CMyDateTime startTime =
            m_oTimeRangeMgr.getStartDateTime(site.getId(),
                    WebSite.OBJ_TYPE);
		//站点发布开始时间
		if (startTime != null) {
			String where = fResult.getWhere();
			if (where.length() > 0) {
				where += " and ";
            }
			//where参数化CrTime
			fResult.setWhere(where + "WCMChnlDoc.CrTime >= ?");
			// Appended last, matching the "WCMChnlDoc.CrTime >= ?" placed at the end of the where.
			fResult.addSearchValues(startTime);//$NON-NLS-1$ 
		}

		return fResult;
	}

	/**
	 * 使用一次性的联表查询获取站点的filter。
	 * 
	 * @param site
	 * @param filter
	 * @param withOrder
	 * @param isNegative
	 * @return
	 */
	private WCMFilter makeFilterWithJoin(WebSite site, WCMFilter filter, boolean withOrder, boolean isNegative) {
		// Join form for one site: the data table is added to the from list and linked after the
		// exists subquery.
		WCMFilter fResult = new WCMFilter("WCMCHNLDOC"+","+m_sTableName, null, null); //$NON-NLS-1$
		// Unlike the plain site filter, the subquery has no Status>=0 test and never uses
		// POSCHNLID.
		String sChannelJoin = "exists(Select WCMChannel.ChannelId from WCMChannel where " 
			+ (isNegative ?
					"(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)" :
						"WCMChnlDoc.CHNLID=WCMChannel.ChannelId")
				+ " and SiteId=?)" //$NON-NLS-1$
				+" and WCMChnlDoc.DocId="+m_sTableName+"."+this.m_sIdFieldName;
		String strFilterWhere = null;
		if (filter != null && filter.getWhere() != null) {
			strFilterWhere = filter.getWhere().trim().toUpperCase();
			if (strFilterWhere.length() == 0) {
				strFilterWhere = null;
			}
		}
		StringBuffer sbWhere = new StringBuffer(sChannelJoin.length() + 40);
		sbWhere.append(sChannelJoin);
		if (strFilterWhere != null && strFilterWhere.indexOf("DOCSTATUS") >= 0) { //$NON-NLS-1$
			sbWhere.append(isNegative ? 
					" and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)" :
					" and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0"); //$NON-NLS-1$
		} else {
			sbWhere
					.append(isNegative ? 
							" and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)" :
								" and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0"); //$NON-NLS-1$
		}
		fResult.setWhere(sbWhere.toString());
		// Site id fills the SiteId=? placeholder inside the subquery, the first ? of the where.
		fResult.addSearchValues(site.getId());
		String sOrder = "";
		if (withOrder) {
			//默认为与发布顺序相反
			sOrder = "WCMChnlDoc.CrTime Desc";//$NON-NLS-1$
		}
		fResult.setOrder(sOrder);
		fResult.mergeWith(filter);
		//周期性发布
		if (m_oTimeRangeMgr == null) {
		    m_oTimeRangeMgr =
                (IDocumentsTimeRangeMgr) DreamFactory
                        .createObjectById("IDocumentsTimeRangeMgr");
        }
		CMyDateTime startTime =
            m_oTimeRangeMgr.getStartDateTime(site.getId(),
                    WebSite.OBJ_TYPE);
		//站点发布开始时间
		if (startTime != null) {
			String where = fResult.getWhere();
			if (where.length() > 0) {
				where += " and ";
            }
			fResult.setWhere(where + "WCMChnlDoc.CrTime >= ?");
			fResult.addSearchValues(startTime);//$NON-NLS-1$ 
		}
		return fResult;
	}

	/**
	 * Builds the filter for documents of several sites through a SiteId in(...) list.
	 */
	public WCMFilter makeFilter(WebSites sites, WCMFilter filter,
			boolean withOrder, boolean isNegative) {
		// Null or empty site lists give null; a single site uses the one-site builder with its
		// start time.
		if (sites == null || sites.isEmpty()) {
			return null;
		} else if(sites.size()==1) {
			return this.makeFilter((WebSite)sites.getAt(0),filter,withOrder, isNegative);
		}else if (this.isQueryInSpecifyTable(filter,null)) {
			return this.makeFilterWithJoin(sites, filter, withOrder, isNegative);
		}
		// Plain multi-site filter over the link table only.
		WCMFilter fResult = new WCMFilter("WCMCHNLDOC", null, null); //$NON-NLS-1$
		StringBuffer sbWhere = new StringBuffer(300 + sites.size() * 2);
		// The in-list opens with one placeholder for the first site; the loop adds one more per
		// remaining site.
		sbWhere
				.append("exists(Select WCMChannel.ChannelId from WCMChannel where WCMChnlDoc.CHNLID=WCMChannel.ChannelId and Status>=0 and SiteId in(?"); //$NON-NLS-1$
		// Example: three sites give "SiteId in(?,?,?)" with values [id0, id1, id2].
		fResult.addSearchValues(sites.getIdAt(0));
		for (int i = 1, size = sites.size(); i < size; ++i) {
			sbWhere.append(',').append('?');
			fResult.addSearchValues(sites.getIdAt(i));
		}

		sbWhere.append("))"); //$NON-NLS-1$
		// Negative mode opens a bracket that stays open so that the DOCSTATUS alternative can join
		// it; it is closed below.
		sbWhere.append(isNegative ?
				" and (WCMChnlDoc.DocChannel<0 or WCMChnlDoc.Modal<0" :
					" and WCMChnlDoc.DocChannel>0"); //$NON-NLS-1$

		String strFilterWhere = null;
		if (filter != null && filter.getWhere() != null) {
			strFilterWhere = filter.getWhere().trim().toUpperCase();
			if (strFilterWhere.length() == 0) {
				strFilterWhere = null;
			}
		}
		// Without DOCSTATUS in the caller's filter, the status condition is added; in negative mode
		// DOCSTATUS below zero is one more alternative, as in the other methods.
		if (strFilterWhere == null || strFilterWhere.indexOf("DOCSTATUS") < 0) { //$NON-NLS-1$
			// Positive without a caller DOCSTATUS gives " and WCMChnlDoc.DocChannel>0 and
			// (WCMChnlDoc.Modal>0 and WCMChnlDoc.DOCSTATUS>0)"; negative gives " and
			// (WCMChnlDoc.DocChannel<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DOCSTATUS<0)". With
			// DOCSTATUS in the caller's filter, positive mode tests only DocChannel.
			sbWhere.append(isNegative ?
					" or WCMChnlDoc.DOCSTATUS<0" :
					" and (WCMChnlDoc.Modal>0 and WCMChnlDoc.DOCSTATUS>0)"); //$NON-NLS-1$
		}
		if (isNegative) {
			// Closes the bracket opened for negative mode.
			sbWhere.append(")");
		}
		fResult.setWhere(sbWhere.toString());

		String sOrder = "";
		if (withOrder) {
			sOrder = "WCMChnlDoc.CrTime Desc";//$NON-NLS-1$
		}
		fResult.setOrder(sOrder);
		// The caller's filter is merged last, after the site ids are already in the value list.
		fResult.mergeWith(filter);
		return fResult;
	}

	/**
	 * 使用联表的方式获取多站点信息。
	 * 
	 * @param sites
	 * @param filter
	 * @param withOrder
	 * @param isNegative
	 * @return
	 */
	private WCMFilter makeFilterWithJoin(WebSites sites, WCMFilter filter,
			boolean withOrder, boolean isNegative) {
		// Join form for several sites; the site in-list is built as in the plain form but without
		// the Status>=0 test.
		WCMFilter fResult = new WCMFilter("WCMCHNLDOC"+","+m_sTableName, null, null); //$NON-NLS-1$
		StringBuffer sbWhere = new StringBuffer(300 + sites.size() * 2);
		sbWhere
				.append("exists(Select WCMChannel.ChannelId from WCMChannel where WCMChnlDoc.CHNLID=WCMChannel.ChannelId and SiteId in(?");
		// Site ids are added first, in list order, so they line up with the in(...) placeholders.
		fResult.addSearchValues(sites.getIdAt(0));
		for (int i = 1, size = sites.size(); i < size; ++i) {
			sbWhere.append(',').append('?');
			fResult.addSearchValues(sites.getIdAt(i));
		}
		sbWhere.append("))"); //$NON-NLS-1$
		
		// The data table is linked after the subquery, so the join applies to every matched link
		// row.
		sbWhere.append(" and WCMChnlDoc.DocId="+m_sTableName+"."+this.m_sIdFieldName);
		

		String strFilterWhere = null;
		if (filter != null && filter.getWhere() != null) {
			strFilterWhere = filter.getWhere().trim().toUpperCase();
			if (strFilterWhere.length() == 0) {
				strFilterWhere = null;
			}
		}
		// Same DOCSTATUS rule as the single-site join variant, without the ChnlId<0 alternative.
		if (strFilterWhere != null && strFilterWhere.indexOf("DOCSTATUS") >= 0) { //$NON-NLS-1$
			sbWhere.append(isNegative ? 
					" and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" :
					" and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0"); //$NON-NLS-1$
		} else {
			sbWhere
					.append(isNegative ? 
							" and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" :
								" and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0"); //$NON-NLS-1$
		}
		fResult.setWhere(sbWhere.toString());
		String sOrder = "";
		if (withOrder) {
			sOrder = "WCMChnlDoc.CrTime Desc";//$NON-NLS-1$
		}
		fResult.setOrder(sOrder);
		// The caller's filter is merged after the site values.
		fResult.mergeWith(filter);
		return fResult;
	}

	/**
	 * 获取多栏目查询的filter类 检测了 针对MetaData的filter进行查询。
	 * 
	 * @param channels
	 * @param filter
	 * @param isNergative
	 * @return
	 * @throws WCMException
	 */
	public WCMFilter makeChannelFilter(Channels channels, WCMFilter filter, boolean isNergative)
			throws WCMException {
		// Empty list gives null; one channel uses the single-channel builder with ordering on, so
		// it keeps channel order and start time.
		if (channels.isEmpty()) {
			return null;
		} else if (channels.size() == 1) {
			return this.makeChannelFilter((Channel) channels.getAt(0), filter,
					true, isNergative);
		} else {
			
			// Only the caller's filter is checked here; channel queries are not inspected for
			// several channels.
			if (isQueryInSpecifyTable(filter,null)) {
				return makeChannelFilterWithJoin(channels, filter, isNergative);
			}
			// The default order for several channels is newest created first.
			WCMFilter fResult = new WCMFilter("", "", "WCMChnlDoc.CrTime Desc"); //没有模型时进行查询. //$NON-NLS-1$
			
			// 从Channel找到与CrUser有关的栏目权限，如docLevel字段等
			// Step 1. 执行栏目权限过滤
			StringBuffer sbWoRight = new StringBuffer(channels.size() * 10 + 16);//针对无权限的栏目进行过滤。只能检索自己创建的文档
			// The three buffers receive, in turn, channels without the right, channels with full
			// access and channels needing document-level checks.
			StringBuffer sbPlain = new StringBuffer(channels.size() * 2 + 16);	//针对有全部权限的栏目进行过滤。不需要设置创建者	
			StringBuffer sbWithDocLevel = new StringBuffer(channels.size() * 2 + 16);//针对有文档操作级别的栏目进行过滤。
			
			// The helper writes the three conditions and adds values to fResult in the order full
			// access, no right plus user name, document level, which is the order they are joined
			// below.
			makeChnlIdWhere(channels, fResult, sbWoRight, sbPlain,
					sbWithDocLevel);
			
			// The status condition applies to the whole channel group; negative mode selects rows
			// with any negative flag.
			String conditionTmp = isNergative
					? "(WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
					: "WCMChnlDoc.DocChannel>0 and WCMChnlDoc.DocStatus>0 and WCMChnlDoc.Modal>0";
			

	
			StringBuffer sbWhereComposite = new StringBuffer(channels.size() * 2
					+ conditionTmp.length() + 16);
			//拼接有权限的栏目
			if (sbPlain.length() > 0) {
				// Full-access channels come first so their values lead the value list, as the
				// helper added them.
				sbWhereComposite.append("(");
				sbWhereComposite.append(sbPlain);
				sbWhereComposite.append(")");
			}
			//拼接无权限的栏目
			if (sbWoRight.length() > 0) {
				// Each further group is ORed in, because a row matches when its channel falls in
				// any group.
				if (sbWhereComposite.length() > 0) {
					sbWhereComposite.append(" or ");
				}
				sbWhereComposite.append("(");
				sbWhereComposite.append(sbWoRight);
				sbWhereComposite.append(")");
			}
			// 拼接文档级别的栏目
			if (sbWithDocLevel.length() > 0) {
				if (sbWhereComposite.length() > 0) {
					sbWhereComposite.append(" or ");
				}
				sbWhereComposite.append("(");
				sbWhereComposite.append(sbWithDocLevel);
				sbWhereComposite.append(")");
			}
			// Every channel lands in exactly one group, so with two or more channels at least one
			// group is present; wrapping the groups keeps the status AND from binding to the last
			// group only, e.g. "((WCMChnlDoc.ChnlId in(?,?)) or (WCMChnlDoc.ChnlId in(?) and
			// WCMChnlDoc.CrUser=?)) and ...".
			sbWhereComposite.insert(0, '(').insert(sbWhereComposite.length(),
					')');
			sbWhereComposite.append(" and ").append(conditionTmp);
			fResult.setWhere(sbWhereComposite.toString());
			// Step 2. 加入原检索器过滤条件
			fResult.mergeWith(filter);
			/** 处理部门权限 */
			fResult.mergeWith(makeDeptFilter(channels));
			return fResult;
		}
	}

	/**
	 * Sorts each channel into one of three groups, writes an IN-list condition per group and adds
	 * the matching values to the filter.
	 */
	private void makeChnlIdWhere(Channels channels, WCMFilter filter,
			StringBuffer sbWoRight, StringBuffer sbPlain, StringBuffer sbWithDocLevel)
			throws WCMException {
		int size = channels.size();
		// 栏目数量达到1000时，改用区间OR语句
		if(size >= 1000) {
			makeChnlIdWhereWithOr(channels, filter, sbWoRight, sbPlain,
					sbWithDocLevel);
			return;
		}
		int nPlain = 0, nWoRight = 0, nWithDocLevel = 0;
		// Arrays sized to the full count; unused slots stay 0, which the copy loops below treat as
		// the end of the list.
		int[] plainChannelIds = new int[size];
		int[] woRightChannelIds = new int[size];
		int[] withDocLevelChannelIds = new int[size];

		Channel channel = null;
		// Administrator status is read once, outside the loop.
		boolean isAdmin = m_oLoginUser.isAdministrator();
		for (int i = 0; i < size; i++) {
			channel = (Channel) channels.getAt(i);
			//拼接是否无权限的判断条件
			if(m_bNeedWithAuthFilter){
				// Without the right the channel goes to the creator-only group; with it,
				// non-administrators who did not create a doc-level channel go to the doc-level
				// group; everyone else goes to the full-access group.
				if(!AuthServer.hasRight(m_oLoginUser, channel,m_nRightIndex)){
					if (sbWoRight.length() > 0) {
						sbWoRight.append(',');
					} else {
						sbWoRight.append("WCMChnlDoc.ChnlId in(");
					}
					sbWoRight.append('?');
					woRightChannelIds[nWoRight++] = channel.getId();
				}
				else if(!isAdmin&&!channel.getCrUserName().equalsIgnoreCase(m_oLoginUser.getName())&&channel.isUseDocLevel()){
					// 拼接文档权限的构造条件
					if (sbWithDocLevel.length() > 0) {
						sbWithDocLevel.append(',');
					} else {
						sbWithDocLevel.append("WCMChnlDoc.ChnlId in(");
					}
					sbWithDocLevel.append('?');
					withDocLevelChannelIds[nWithDocLevel++] = channel.getId();
                }else{
                    //有权限且无需文档级别过滤
                    if (sbPlain.length() > 0) {
                        sbPlain.append(',');
                    } else {
                        sbPlain.append("WCMChnlDoc.ChnlId in(");
                    }
                    sbPlain.append('?');
                    plainChannelIds[nPlain++] = channel.getId();
                }
			}
			else{
				//不需要过滤
				if (sbPlain.length() > 0) {
					sbPlain.append(',');
				} else {
					sbPlain.append("WCMChnlDoc.ChnlId in(");
				}
				sbPlain.append('?');
				plainChannelIds[nPlain++] = channel.getId();
			}
		}

	
		// Values are copied until the first slot that is not above zero, so channel ids are
		// expected to be positive.
		for (int i = 0; i < size; i++) {
			if (plainChannelIds[i] > 0) {
				filter.addSearchValues(plainChannelIds[i]);
			} else {
				break;
			}
		}
		// Values of channels without the right follow the full-access values, matching the order
		// the groups are joined.
		for (int i = 0; i < size; i++) {
			if (woRightChannelIds[i] > 0) {
				filter.addSearchValues(woRightChannelIds[i]);
			} else {
				break;
			}
		}
		
		
		if (sbWoRight.length() > 0) {
			// The creator name comes right after this group's channel ids, matching its CrUser
			// placeholder.
			sbWoRight.append(") and WCMChnlDoc.CrUser=?");
			filter.addSearchValues(m_oLoginUser.getName());
		}
		if (sbPlain.length() > 0) {
			sbPlain.append(")");
		}

		// Doc-level channel ids come after the creator name and before the level values that
		// makeDocLevelWhere adds.
		for (int i = 0; i < size; i++) {
			if (withDocLevelChannelIds[i] > 0) {
				filter.addSearchValues(withDocLevelChannelIds[i]);
			} else {
				break;
			}
		}
		// 拼接对于文档级别权限的过滤条件
		if (sbWithDocLevel.length() > 0) {
			// The IN list is closed first so the level condition appended next applies to the
			// whole list.
			sbWithDocLevel.append(")");
			makeDocLevelWhere(filter, sbWithDocLevel);
		}
	
	}

	/**
	 * 栏目数量较多时使用区间OR语句拼装栏目条件。
	 * @param channels
	 * @param filter
	 * @param sbWoRight
	 * @param sbPlain
	 * @param sbWithDocLevel
	 * @throws WCMException
	 */
	private void makeChnlIdWhereWithOr(Channels channels, WCMFilter filter,
			StringBuffer sbWoRight, StringBuffer sbPlain, 
			StringBuffer sbWithDocLevel) throws WCMException {
		// Delegates unchanged to the range-based builder.
		makeChnlIdWhereWithOr2(channels, filter, sbWoRight, sbPlain,
				sbWithDocLevel);
	}

	/**
	 * 与makeChnlIdWhere()相同的分类，但把IN列表替换为OR语句;
	 * 连续递增的ChannelId缩略为区间表达式，用于大数量SQL拼装中
	 * @param channels
	 * @param filter
	 * @param sbWoRight
	 * @param sbPlain
	 * @param sbWithDocLevel
	 * @throws WCMException
	 */
	private void makeChnlIdWhereWithOr2(Channels channels, WCMFilter filter,
			StringBuffer sbWoRight, StringBuffer sbPlain, 
			StringBuffer sbWithDocLevel) throws WCMException {
		// Same grouping as makeChnlIdWhere, but ids are collected first and written later as OR
		// terms.
		int size = channels.size();
		int nPlain = 0, nWoRight = 0, nWithDocLevel = 0;
		int[] plainChannelIds = new int[size];
		int[] woRightChannelIds = new int[size];
		int[] withDocLevelChannelIds = new int[size];

		Channel channel = null;
		boolean isAdmin = m_oLoginUser.isAdministrator();
		// The classification here matches the one in makeChnlIdWhere, so both produce the same
		// grouping.
		for (int i = 0; i < size; i++) {
			channel = (Channel) channels.getAt(i);
			//拼接是否无权限的判断条件
			if(m_bNeedWithAuthFilter){
				if(!AuthServer.hasRight(m_oLoginUser, channel,m_nRightIndex)){
					woRightChannelIds[nWoRight++] = channel.getId();
				}
				else if(!isAdmin&&!channel.getCrUserName().equalsIgnoreCase(m_oLoginUser.getName())&&channel.isUseDocLevel()){
					// 拼接文档权限的构造条件
					withDocLevelChannelIds[nWithDocLevel++] = channel.getId();
                }else{
                    //有权限且无需文档级别过滤
					plainChannelIds[nPlain++] = channel.getId();
                }
			}
			else{
				//不需要过滤
				plainChannelIds[nPlain++] = channel.getId();
			}
		}

		// 参数顺序需与拼装顺序一致：有权限、无权限(及创建者)、文档级别
		if (nPlain > 0) {
			// Trimming to the real count keeps the unused zero slots out of the sort and range
			// merge.
			int[] a = new int[nPlain];
			System.arraycopy(plainChannelIds, 0, a, 0, nPlain);
			plainChannelIds = a;
			a = null;
			// Values are added group by group in the same order the groups are joined by the
			// callers.
			appendParams(plainChannelIds, filter, sbPlain);
		}
		if (nWoRight > 0) {
			int[] a = new int[nWoRight];
			System.arraycopy(woRightChannelIds, 0, a, 0, nWoRight);
			woRightChannelIds = a;
			a = null;
			appendParams(woRightChannelIds, filter, sbWoRight);
		}
		// The OR terms are bracketed before AND CrUser=? is added, so the creator test applies to
		// every term.
		if (sbWoRight.length() > 0) {
			sbWoRight.insert(0, '(');
			sbWoRight.append(") and WCMChnlDoc.CrUser=?");
			filter.addSearchValues(m_oLoginUser.getName());
		}
		if (nWithDocLevel > 0) {
			int[] a = new int[nWithDocLevel];
			System.arraycopy(withDocLevelChannelIds, 0, a, 0, nWithDocLevel);
			withDocLevelChannelIds = a;
			a = null;
			appendParams(withDocLevelChannelIds, filter, sbWithDocLevel);
		}
		// Bracketed so its OR terms stay together when the caller ORs groups.
		if (sbPlain.length() > 0) {
			sbPlain.insert(0, '(');
			sbPlain.append(")");
		}
		if (sbWithDocLevel.length() > 0) {
			sbWithDocLevel.insert(0, '(');
			// The id ranges are closed before the doc-level conditions are appended, so they are
			// ANDed with all ranges rather than with the last range only.
			sbWithDocLevel.append(")");
			// Document-level conditions are added after the doc-level channel values, matching
			// their position in the text.
			makeDocLevelWhere(filter, sbWithDocLevel);
		}
	}

	/**
	 * Writes the ids as OR terms, merging runs of consecutive ids into one range. The ids must not
	 * be empty, as every caller ensures, and the array is sorted in place.
	 */
	private void appendParams(int[] ids, WCMFilter filter, StringBuffer sb) {
		Arrays.sort(ids);
		
		StringBuffer sbCase = new StringBuffer(768);
		// Example: [7,3,4,5,9] sorts to [3,4,5,7,9] and gives "ChnlId>=? and ChnlId<=? or ChnlId=?
		// or ChnlId=?" with values 3,5,7,9. Duplicates give overlapping terms.
		for (int i = 0, j = ids.length; i < j;) {
			int iMin = ids[i];
			int iMax = iMin;
			// 合并连续递增的ID为一个区间
			while (i < j - 1 && ids[i + 1] == iMax + 1) {
				iMax = ids[++i];
			}
			if (iMin == iMax) {
				sbCase.append(" or WCMChnlDoc.ChnlId=?");
				filter.addSearchValues(iMin);
			} else {
				sbCase.append(" or WCMChnlDoc.ChnlId>=?");
				sbCase.append(" and WCMChnlDoc.ChnlId<=?");
				filter.addSearchValues(iMin);
				filter.addSearchValues(iMax);
			}
			++i;
		}
		// Drops the leading " or " left by the first term.
		sb.append(sbCase.substring(4));
	}

	/**
	 * 使用联表查询来获取多栏目情况下的 filter. 所以组装了一条较长的查询语句。 这个方法仅供makeChannelFilter
	 * (Channels channels, WCMFilter filter, boolean isNergative) throws WCMException;方法调用
	 * 
	 * @param channels
	 * @param filter
	 * @param isNegative
	 * @return
	 * @throws WCMException
	 */
	private WCMFilter makeChannelFilterWithJoin(Channels channels,
			WCMFilter filter, boolean isNegative) throws WCMException {
		// The status test and the join predicate are kept together so they are ANDed after the
		// channel groups.
		String conditionTmp = (
				(isNegative ?
						" (WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" :
							" WCMChnlDoc.DocStatus>0 and WCMChnlDoc.DocChannel>0 and WCMChnlDoc.Modal>0")
							)
				+ " and WCMChnlDoc.DocId="+m_sTableName+"."+this.m_sIdFieldName;
		
				
		// Join form for several channels: link table plus the current data table.
		WCMFilter fResult = new WCMFilter("WCMChnlDoc"+","+m_sTableName, null, null);
		
		
		
		
		// Step 1. 拼接栏目信息表WCMChnlDoc的过滤条件
		StringBuffer sbWoRight = new StringBuffer(channels.size() * 10 + 16);
		StringBuffer sbPlain = new StringBuffer(channels.size() * 2 + 16);
		StringBuffer sbWithDocLevel = new StringBuffer(channels.size() * 2 + 16);
		// Fills the groups and adds their values to fResult in the order the groups are joined
		// below.
		makeChnlIdWhere(channels, fResult, sbWoRight, sbPlain,
				sbWithDocLevel);		

		StringBuffer sbWhereComposite = new StringBuffer(channels.size() * 2
				+ conditionTmp.length() + 16);
		//针对有权限的栏目在前。
		if (sbPlain.length() > 0) {
			sbWhereComposite.append("(").append(sbPlain).append(")");
		}
		// 再次拼接无权限的栏目
		if (sbWoRight.length() > 0) {
			if (sbWhereComposite.length() > 0) {
				sbWhereComposite.append(" or ");
			}
			sbWhereComposite.append("(").append(sbWoRight).append(")");
		}
		// 拼接文档权限的过滤条件
		if (sbWithDocLevel.length() > 0) {
			if (sbWhereComposite.length() > 0) {
				sbWhereComposite.append(" or ");
			}
			sbWhereComposite.append("(").append(sbWithDocLevel).append(")");
		}

		// Groups are bracketed and ANDed only when present; otherwise the status and join text
		// stand alone.
		if (sbWhereComposite.length() > 0) {
			sbWhereComposite.insert(0, '(').append(")").append(" and ");
		}
		sbWhereComposite.append(conditionTmp);
		fResult.setWhere(sbWhereComposite.toString());


		// Step 2. 加入原检索器过滤条件
		fResult.mergeWith(filter);
		// 处理部门权限
		fResult.mergeWith(makeDeptFilter(channels));

		// The department filter, merged last, adds its own values after those of the caller.
		return fResult;
	}

	/**
	 * Returns true as soon as the caller's where, order or select, or the channel's query or
	 * order, contains the current data table name in any case; a null filter or channel just skips
	 * those checks.
	 */
	private boolean isQueryInSpecifyTable(WCMFilter filter, Channel channel) {

		if (filter != null) {
			if (filter.getWhere() != null) {
				if (filter.getWhere().matches(m_sRegContainsDataTable)) {
					return true;
				}
			}
			if (filter.getOrder() != null) {
				if (filter.getOrder().matches(m_sRegContainsDataTable)) {
					return true;
				}
			}
			if (filter.getSelect() != null) {
				if (filter.getSelect().matches(m_sRegContainsDataTable)) {
					return true;
				}
			}
		}
		
		if(channel==null) {
		    return false;
		}
		
		String sTmp = channel.getQuery();
		if (sTmp != null) {
			if (sTmp.matches(m_sRegContainsDataTable)) {
				return true;
			}
		}

		sTmp = channel.getOrderBy();
		if (sTmp != null) {
			if (sTmp.matches(m_sRegContainsDataTable)) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Diagnostic entry point: lists jsp entries and folders in three fixed directories, then
	 * fetches at most one document per channel and logs the SQL of any fetch taking over 2000 ms.
	 */
	public static void main(String[] args) {
		String[] dirs = { "D:\\" + "ExampleSite"+"\\webapps\\wcm\\wcm_use\\",
				"D:\\" + "ExampleSite"+"\\webapps\\wcm\\test\\",
				"D:\\" + "ExampleSite"+"\\webapps\\wcm\\temp\\" };
		for (int i = 0; i < dirs.length; i++) {
			System.out.println("目录:" + dirs[i] + "<BR>");
			File[] files = new File(dirs[i]).listFiles();
			for (int j = 0; j < files.length; j++) {
				// indexOf greater than zero means the text jsp occurs after the first character of
				// the name.
				if (files[j].getName().indexOf("jsp") > 0)
					System.out.println("文件:" + files[j].getName());
				if (files[j].isDirectory()) {
					System.out.println("目录:" + files[j].getName());
				}
			}
		}

		try {
			DebugTimer timer = new DebugTimer();
			Documents docs = null;
			WCMFilter filter = new WCMFilter();
			// One row per channel is enough to time the query.
			filter.setMaxRowNumber(1);
			// Every channel is opened, ordered by ChannelId.
			Channels channelsParent = Channels.openWCMObjs(null, new WCMFilter(
					"", "", "ChannelId"));
			int nCount = channelsParent.size();
			for (int i = 0; i < nCount; i++) {
				Channel channels = ((Channel) channelsParent.getAt(i));
				if (channels != null) {
					timer.start();

					try {
						docs = DocumentsGetHelper.getDocuments(
								channels, //取栏目
								filter);
					} catch (Throwable th) {
						// A failure for one channel is logged and the loop goes on with the next
						// channel.
						logger.error("[" + channels + "]出现异常!", th);
					}
					timer.stop();
					if (timer.getTime() > 2000 && docs != null) {
						logger.info("Long!!! get [" + channels
								+ "] documents use[" + timer.getTime() + "]ms ["
								+ docs.size() + "] SQL:"
								+ docs.getFilter().toSQL());
					}
					if (docs != null) {
						docs.clear();
                    }
				}
			}

		} catch (Exception e) {
			logger.error("测试出现异常！", e);
		}
	}
	
	/**
	 * 设置登录用户及是否需要权限过滤
	 * @param user
	 * @param bNeedWithAuthFilter
	 */
	public void setNeedWithAuthFilter(User user,boolean bNeedWithAuthFilter){
		// Sets the user and switches permission filtering for every later call on this instance.
		this.m_oLoginUser = user;
		this.m_bNeedWithAuthFilter = bNeedWithAuthFilter;
	}
	
	/**
	 * 加入部门权限信息
	 * @param channel
	 * @return
	 * @throws WCMException
	 */
	private WCMFilter makeDeptFilter(Channel channel)throws WCMException{
		// Wraps the single channel in a list so the multi-channel department logic is reused.
		Channels channels = Channels.createNewInstance(m_oLoginUser);
		channels.addElement(channel);
		return makeDeptFilter(channels);
	}
	
	
	/**
	 * 加入部门权限信息。
	 * 部门管理员还可以查找下级部门的文档；无部门信息时只能查找自己创建的文档。
	 * @param channels
	 * @return
	 * @throws WCMException
	 */
	private WCMFilter  makeDeptFilter(Channels channels) throws WCMException{
		// Administrators get no department filter, and neither do users when the WITH_DEPT_FILTER
		// setting (default false) is off or WCMCHNLDOC has no CRDEPT column.
		if(m_oLoginUser.isAdministrator()){
			return null;
		}else{
			boolean isOpenDeptFilter = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("WITH_DEPT_FILTER", "false"));
			if(DBManager.getDBManager().getFieldInfo("WCMCHNLDOC", "CRDEPT")==null){
				isOpenDeptFilter = false;
			}
			//未设置返回空
			if(!isOpenDeptFilter){
				return null;
			}
			
			
			// The user's department id and department-admin status decide the condition used for
			// each channel.
			IDepartmentMgr mgr = (IDepartmentMgr) DreamFactory.createObjectById("IDepartmentMgr");
			String departmentId = mgr.getDepartmentInfo(m_oLoginUser);
			boolean isAdmin = mgr.isDepartmentAdmin(m_oLoginUser);
		
			
			String CONDITION_WHERE = null;
			// A user with a department matches that department; a department admin also matches
			// ids starting with it; a user without one matches only his own documents.
			if(!CMyString.isEmpty(departmentId)){
				CONDITION_WHERE = "WCMChnlDoc.CrDept = ?";
				if(isAdmin){
					CONDITION_WHERE = "(" + CONDITION_WHERE
						+ " or WCMChnlDoc.CrDept like ?)";
				}
				
			}else{
				CONDITION_WHERE = "WCMCHNLDOC.CRUSER=?";
			}
			
			
			WCMFilter deptFilters=new WCMFilter();
			StringBuffer sbWhere=new StringBuffer();
			
			
	
			int size = channels.size();
			Channel curChannel = null;
			// One bracketed term per channel with department filtering, ORed together; if no
			// channel qualifies the where stays empty.
			for (int i = 0; i < size; ++i) {
				curChannel = (Channel) channels.getAt(i);
				if(curChannel==null|| !curChannel.isDoDeptFilter()){
					continue;
				}
				if (sbWhere.length() > 0) {
					sbWhere.append(" or ");
				}
				sbWhere.append("(").append("WCMChnlDoc.docChannel=?");
				// Per channel the values are the channel id, then the department id and, for
				// admins, its prefix pattern, or the user name. Example: admin in department 0102
				// gives [chnlId, "0102", "0102%"].
				deptFilters.addSearchValues(curChannel.getId());
				sbWhere.append(" and ").append(CONDITION_WHERE);
				if(!CMyString.isEmpty(departmentId)){
					deptFilters.addSearchValues(departmentId);
					if(isAdmin){
						deptFilters.addSearchValues(departmentId+"%");
					}
				}else{
					deptFilters.addSearchValues(m_oLoginUser.getName());
				}
				sbWhere.append(")");
			}
			
		
			deptFilters.setWhere(sbWhere.toString());
			return deptFilters;

		}
		
	}
	
	/**
	 * 添加文档的级别信息
	 * @param filter
	 * @param buff
	 * @throws WCMException 
	 */
	private void makeDocLevelWhere(WCMFilter filter,
			StringBuffer buff) throws WCMException {
		// Builds the document-level condition from the user's own level and the levels below it.
		DocLevel userLevel = m_oLoginUser.getDocLevel();
		int nLevelId = userLevel.getId();
		
		DocLevels docLevels= new DocLevelMgr().queryLowerDocLevels(m_oLoginUser,userLevel);
		
		
		// Begins with " and (", so the buffer must already hold a condition to attach to.
		buff.append(" and (");
		// With no lower levels the row's level must equal the user's own.
		if(docLevels.isEmpty()){
			buff.append("WCMChnlDoc.DOCLEVEL=?");
			filter.addSearchValues(nLevelId);
		}
		else{

			// Lower levels come first and the user's level last; null entries are skipped.
			// Example: lower levels 1 and 2, user level 3 gives "DOCLEVEL in( ?, ?, ?)" with
			// values 1,2,3.
			buff.append("WCMChnlDoc.DOCLEVEL in(");
			int size = docLevels.size();
			DocLevel tmp = null;
			for (int i = 0; i < size; i++) {
				tmp = (DocLevel) docLevels.getAt(i);
				if(tmp==null){
					continue;
				}
				buff.append(" ?,");
				filter.addSearchValues(tmp.getId());
			}
			buff.append(" ?)");
			filter.addSearchValues(nLevelId);
		
		}
		
		// Rows with no level or level 0, or created by the user, always pass the level check.
		buff.append(" or WCMChnlDoc.DOCLEVEL is null");
		buff.append(" or WCMChnlDoc.DOCLEVEL=0");
		buff.append(" or WCMChnlDoc.CrUser=?");
		filter.addSearchValues(m_oLoginUser.getName());
		buff.append(")");
		
	}
}
