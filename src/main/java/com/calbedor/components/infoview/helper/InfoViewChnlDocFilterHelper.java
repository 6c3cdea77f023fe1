/*
 * Builds WCMFilter objects, each a table list, a where clause with ? placeholders, search values
 * and an order, that select channel-document rows from WCMCHNLDOC for one channel, several
 * channels, one site or several sites. The public entry points scan the caller's filter, and for a
 * single channel also the channel's own query and order, first for the text WCMDOCUMENT and then
 * for the per-info table name fixed at construction. The first hit picks a builder that joins that
 * table on the document id; otherwise WCMCHNLDOC is queried alone. Each builder adds status tests,
 * flipped to negative ones when hidden or inverse rows are asked for, and then merges the caller's
 * filter. Single-channel and single-site builders also read a start time from a time-range manager
 * created lazily into a static field, and append a CrTime lower bound.
 */
package com.calbedor.components.infoview.helper;

import com.calbedor.DreamFactory;
import com.calbedor.components.infoview.InfoViewConstants;
import com.calbedor.components.wcm.content.domain.IDocumentsTimeRangeMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

/**
 * Instances differ only in the per-info table name and the regex that spots it; the time-range
 * manager is shared by all instances and by the static builders.
 */
public class InfoViewChnlDocFilterHelper {
    /**
     * Matches any text containing WCMDOCUMENT in any case: (?i) ignores case, (?s) lets . cross
     * line breaks, and the leading and trailing .* turn String.matches, which needs a whole-string
     * match, into a contains test.
     */
    private static final String REG_CONTAINS_WCMDOCUMENT = "(?ism).*WCMDOCUMENT.*";
    /**
     * The same contains test for the per-info table; it holds the WCMDOCUMENT pattern only until
     * the constructor replaces it.
     */
    private String m_sRegContainsDataTable = REG_CONTAINS_WCMDOCUMENT;
    
	/**
	 * Created on first use through DreamFactory and never reset. The static single-channel
	 * document builder reads it without creating it, so it relies on makeChannelFilter having run
	 * first.
	 */
	private static IDocumentsTimeRangeMgr m_oTimeRangeMgr = null;
	/**
	 * The join builders add this table to the table list and join it through its DocumentId
	 * column. Its text is also spliced into the regex below.
	 */
	private String m_sTableName = "WCMDOCUMENT";

	public InfoViewChnlDocFilterHelper(int infoId) {
        // The regex is rebuilt from the table name so that isQueryInInfoView looks for this table;
        // a name T gives (?ism).*T.*.
        m_sTableName = InfoViewConstants.makeTrueTableName(infoId);
        m_sRegContainsDataTable = "(?ism).*" + m_sTableName + ".*";
    }
    
    /**
	 * 根据已知的筛选器WCMFilter，栏目Channel，构造一个针对WCMCHNLDOC表的筛选器, orderBy
	 * 
	 * @param oChannel 栏目, WCMFilter Filter,用户自定义Filter
	 * @return 针对WCMCHNLDOC的WCMFilter
	 */
	public WCMFilter makeChannelFilter(Channel oChannel, WCMFilter filter)
			throws WCMException {
		// Delegates with no order and with visible rather than hidden documents.
		return makeChannelFilter(oChannel, filter, false, false);
	}

	/**
	 * 根据已知的筛选器WCMFilter，栏目Channel，构造一个针对WCMCHNLDOC表的筛选器
	 * 
	 * @param oChannel
	 *            栏目
	 * @param filter
	 *            用户自定义Filter
	 * @param withOrder
	 *            是否加Order By
	 * @param isHiddenMutilDocs 
	 * @return 针对WCMCHNLDOC的WCMFilter
	 */
	@SuppressWarnings("unchecked")
	public WCMFilter makeChannelFilter(Channel oChannel, WCMFilter filter,
			boolean withOrder, boolean isHiddenMutilDocs) throws WCMException {

		// The manager must be in place before the dispatch below, because
		// makeChannelFilterInDocument reads the field without this null check.
		if (m_oTimeRangeMgr == null) {
			m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory
					.createObjectById("IDocumentsTimeRangeMgr");
		}
		
		// The WCMDOCUMENT check runs first, so a query naming both WCMDOCUMENT and the info table
		// is joined with WCMDOCUMENT only.
		if (isQueryInDocument(filter, oChannel)) {
            return makeChannelFilterInDocument(oChannel, filter, withOrder, isHiddenMutilDocs);
        }
        if (isQueryInInfoView(filter, oChannel)) {
			return makeChannelFilterWithJoin(oChannel, filter, withOrder, isHiddenMutilDocs);
		}
		// From here the filter covers WCMCHNLDOC alone, with unqualified column names.
		StringBuffer buff = new StringBuffer();

		String sCHQuery = oChannel.getQuery();
		// Unless the channel is search-only, rows are tied to this channel through a CHNLID
		// placeholder; its value is added once the filter object exists.
		boolean hasChnlId = !oChannel.isOnlySearch();

		// WCMChnlDoc.CHNLID=WChannel.ChannelId
		// and (query) and
		// (DocChannel>0 and Modal>0 and DocStatus>0)
		int nCHIDIndex = 0, pindex = 0;
		if (hasChnlId) {
			buff.append("CHNLID=?");
			// pindex only records that a condition comes before the channel query, so that the
			// query is joined with " and ".
			pindex = nCHIDIndex + 1;
		}
		
		// The channel query is wrapped in parentheses so its or terms cannot bind to the CHNLID
		// test; a query A or B becomes CHNLID=? and (A or B).
		if (!CMyString.isEmpty(sCHQuery)) {
			buff.append(pindex != 0 ? " and (" : "(").append(sCHQuery).append(
					')');
		}
		String sBuff = buff.toString();
		// buff is emptied so it can collect the status part separately.
		buff.setLength(0);
		// The tests below run on upper-cased text. When a rewrite happens, the upper-cased text,
		// channel query included, becomes the clause.
		String queryUpper = sBuff.toUpperCase();
		if (queryUpper.indexOf("SRCCHNLID=0") >= 0) {
			queryUpper = CMyString.replaceStr(queryUpper, "SRCCHNLID=0", "MODAL=1");
			sBuff = queryUpper;
		}  
		if (queryUpper.indexOf("WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID") >= 0) {
			queryUpper = CMyString.replaceStr(queryUpper, "WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID", "1=1");
			sBuff = queryUpper;
		}

		String sFilUpperWhere = null;
		// A where that is null, empty or blank counts as absent, so the tests below look only at
		// real caller text.
		if (filter != null && filter.getWhere() != null) {
			sFilUpperWhere = filter.getWhere().trim().toUpperCase();
			if (sFilUpperWhere.length() == 0) {
				sFilUpperWhere = null;
			}
		}
		// If the caller or the channel already constrains DOCSTATUS, it is left out here so that
		// the two tests do not clash; Modal and DocChannel are always checked. isHiddenMutilDocs
		// turns the and-ed positive tests into an or of negative ones, selecting the rows the
		// normal filter skips.
		if ((sFilUpperWhere != null && sFilUpperWhere.indexOf("DOCSTATUS") >= 0)
				|| queryUpper.indexOf("DOCSTATUS") >= 0) {
			buff.append(isHiddenMutilDocs ? " (Modal<0 or DocChannel<0)"
					: " Modal>0 and DocChannel>0");
		} else {
			buff.append(isHiddenMutilDocs ? " (DOCSTATUS<0 or Modal<0 or DocChannel<0)"
					: " DOCSTATUS>0 and Modal>0 and DocChannel>0");
		}
		// CHNLID>0 is added only when no text mentions CHNLID, and never for hidden documents.
		// Because CHNLID=? is present whenever the channel is not search-only, this applies only
		// to search-only channels. Example: a search-only channel with query DOCTYPE=1 gives
		// (DOCTYPE=1) AND ( DOCSTATUS>0 and Modal>0 and DocChannel>0 and CHNLID>0).
		if ((sFilUpperWhere == null || sFilUpperWhere.indexOf("CHNLID") < 0)
				&& queryUpper.indexOf("CHNLID") < 0) {
			buff.append(isHiddenMutilDocs ? "" : " and CHNLID>0");
		}

		// The status part is always and-ed on inside its own parentheses, which keeps the or form
		// used for hidden rows grouped.
		sBuff = sBuff + " AND (" + buff.toString() + ")";

		String sOrder = "";
		// The order falls back from the channel to its site, then to a fixed priority-and-order
		// sort; without withOrder it stays empty.
		if (withOrder) {
			sOrder = oChannel.getOrderBy();
			if (sOrder == null || sOrder.trim().length() == 0) {
				sOrder = oChannel.getSite().getOrderBy();
				if (sOrder == null || sOrder.trim().length() == 0) {
					sOrder = "DOCORDERPRI desc, DocOrder desc";
				}
			}
		}

		WCMFilter newFilter = new WCMFilter("WCMCHNLDOC", sBuff, sOrder);
		// The channel id fills CHNLID=?, which is the first placeholder in the clause.
		if (hasChnlId) {
			//让栏目ID作为模版参数，防止SQL注入.
			newFilter.addSearchValues(oChannel.getId());
		}
		newFilter.mergeWith(filter);
		
		// The start time is looked up by channel id; when there is none, no time bound is added.
		CMyDateTime min = m_oTimeRangeMgr.getStartDateTime(oChannel.getId());
		if(min != null) {
			String where = newFilter.getWhere();
			if(where.length() > 0) {
				where += " and ";
			}
			newFilter.setWhere(where + "CrTime >= ?");
			
			// The value is inserted at the index equal to the current count of search values, that
			// is after all others, matching its ? at the end of the where text. With only the
			// channel id present, min goes to index 1.
			int idx = 0;
			if(newFilter.getSearchValues() != null) {
				idx = newFilter.getSearchValues().size();
			}
			newFilter.addSearchValues(idx, min);
		}
		return newFilter;
	}

	/**
	 * 构造一个针对WCMCHNLDOC的筛选器，Where子句中增加Where inverse==true则倒排条件为<0（用于得到非）
	 * 
	 * @param oSite
	 * @param filter,
	 *            用户自定义Filter
	 * @param hasOrder
	 *            是否加OrderBy
	 * @param inverse
	 * @return
	 */
	private static WCMFilter makeFilterInDocument(WebSite oSite, WCMFilter filter,
			boolean hasOrder, boolean inverse) {
		// Limits rows to one site through an exists subquery on WCMChannel, and joins WCMDOCUMENT
		// to WCMChnlDoc by DocId; every column is qualified so the two tables do not clash.
		WCMFilter newFilter = new WCMFilter("WCMCHNLDOC,WCMDOCUMENT", null, null);
		//从文档到栏目还要从栏目到站点限定范围
		String beforeWhere = "exists(Select WCMChannel.ChannelId from WCMChannel where "
				+ (inverse ? "(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)"
						: "WCMChnlDoc.CHNLID=WCMChannel.ChannelId") + " and SiteId=?)"
					+ " and WCMChnlDoc.DocId=WCMDocument.DocId";
		String sFilUpperWhere = null;
		if (filter != null && filter.getWhere() != null) {
			sFilUpperWhere = filter.getWhere().trim().toUpperCase();
			if (sFilUpperWhere.length() == 0) {
				sFilUpperWhere = null;
			}
		}
		
		//当Where子句中含有DocStatus时，不再加入DocStatus条件
		StringBuffer sBuff = new StringBuffer(beforeWhere.length() + 40);
		sBuff.append(beforeWhere);
		
		
		if(sFilUpperWhere != null && sFilUpperWhere.indexOf("DOCSTATUS") >= 0){
			sBuff.append(inverse ? " and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)"
				: " and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		}else{
			sBuff.append(inverse ? " and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)"
				: " and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		}
		
		newFilter.setWhere(sBuff.toString());
		// The site id is the only placeholder in the built clause, so it is added before the
		// caller's filter is merged.
		newFilter.addSearchValues(oSite.getId());
		String orderBy = hasOrder ? "WCMChnlDoc.CrTime Desc" : "";
		newFilter.setOrder(orderBy);
		newFilter.mergeWith(filter);
		
		// The method is static, so it creates the shared manager itself when needed.
		if (m_oTimeRangeMgr == null) {
			m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory
					.createObjectById("IDocumentsTimeRangeMgr");
		}
		// The start time is looked up for the site object type rather than for a channel.
		CMyDateTime min = m_oTimeRangeMgr.getStartDateTime(oSite.getId(), WebSite.OBJ_TYPE);
		if(min != null) {
			String where = newFilter.getWhere();
			if(where.length() > 0) {
				where += " and ";
			}
			newFilter.setWhere(where + "WCMChnlDoc.CrTime >= ?");
			// The value is appended without an index, after whatever the merge added, matching the
			// ? placed last in the where text.
			newFilter.addSearchValues(min);
		}
		
		
		return newFilter;
	}
	
	/**
	 * Multi-site form: one ? per site in an IN list, with values added in the same order, so three
	 * sites give SiteId in(?,?,?). It reads getIdAt(0) without a check, so it needs at least one
	 * site; its only caller passes two or more. It adds no time bound and, under inverse, does not
	 * match negated channel ids.
	 */
	private static WCMFilter makeFilterInDocument(WebSites oSites, WCMFilter filter,
			boolean hasOrder, boolean inverse) {
		WCMFilter newFilter = new WCMFilter("WCMCHNLDOC,WCMDOCUMENT", null, null);
		//从文档到栏目还要从栏目到站点限定范围
		StringBuffer beforeWhere = new StringBuffer(300 + 2 * oSites.size());
		beforeWhere.append("exists(Select WCMChannel.ChannelId from WCMChannel where "
				+ "WCMChnlDoc.CHNLID=WCMChannel.ChannelId and SiteId in(?");
		newFilter.addSearchValues(oSites.getIdAt(0));
		int nSize = oSites.size();
		for (int i = 1; i < nSize; i++) {
			beforeWhere.append(",?");
			newFilter.addSearchValues(oSites.getIdAt(i));
		}
		beforeWhere.append("))").append(" and WCMChnlDoc.DocId=WCMDocument.DocId");
		String sFilUpperWhere = null;
		if(filter!=null&&filter.getWhere()!=null){
			sFilUpperWhere = filter.getWhere().trim().toUpperCase();
			if(sFilUpperWhere.length()==0){
				sFilUpperWhere = null;
			}
		}
		if(sFilUpperWhere!=null&&sFilUpperWhere.indexOf("DOCSTATUS")>=0){
			beforeWhere.append(inverse?" and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)":" and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		}else{
			beforeWhere.append(inverse?" and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)":" and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		}
		newFilter.setWhere(beforeWhere.toString());
		String orderBy = hasOrder ? "WCMChnlDoc.CrTime Desc" : "";
		newFilter.setOrder(orderBy);
		newFilter.mergeWith(filter);
		return newFilter;
	}

	/**
	 * 根据已知的筛选器WCMFilter，栏目Channel，构造一个针对WCMCHNLDOC表的筛选器(新查询方法专用，查询子表)
	 * 
	 * @param oChannel 栏目, WCMFilter Filter,用户自定义Filter
	 * @return 针对WCMCHNLDOC的WCMFilter
	 */
	private static WCMFilter makeChannelFilterInDocument(Channel channel, WCMFilter filter,
			boolean withOrder, boolean isHiddenMutilDocs) throws WCMException {
		StringBuffer buff = new StringBuffer();
		// The DocId join always leads, so the channel test and the query are joined with AND
		// regardless of pindex.
		buff.append("WCMDocument.DocId=WCMChnlDoc.DocId");

		String sCHQuery = channel.getQuery();
		boolean hasChnlId = !channel.isOnlySearch();

		int nCHIDIndex = 0, pindex = 0;
		if (hasChnlId) {
			buff.append(" and WCMChnlDoc.CHNLID=?");
			pindex = nCHIDIndex + 1;
		}
		
		if (!CMyString.isEmpty(sCHQuery)) {
			buff.append(" AND (").append(sCHQuery).append(')');
		}
		String sBuff = buff.toString();
		buff.setLength(0);
		String queryUpper = sBuff.toUpperCase();
		//如果原查询中含有“选出所有子栏目中的文档”的查询条件，则要将其换掉
		if (queryUpper.indexOf("SRCCHNLID=0") >= 0) {
			queryUpper = CMyString.replaceStr(queryUpper, "SRCCHNLID=0", "MODAL=1");
			sBuff = queryUpper;
		}  

		String sFilUpperWhere = null;
		if (filter != null && filter.getWhere() != null) {
			sFilUpperWhere = filter.getWhere().trim().toUpperCase();
			if (sFilUpperWhere.length() == 0) {
				sFilUpperWhere = null;
			}
		}
		if ((sFilUpperWhere != null && sFilUpperWhere.indexOf("DOCSTATUS") >= 0)
				|| queryUpper.indexOf("DOCSTATUS") >= 0) {
			buff.append(isHiddenMutilDocs ? "( WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
					: "WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		} else {
			buff.append(isHiddenMutilDocs ? " ( WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
					: " WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		}
		if ((sFilUpperWhere == null || sFilUpperWhere.indexOf("CHNLID") < 0)
				&& queryUpper.indexOf("CHNLID") < 0) {
			buff.append(isHiddenMutilDocs ? "" : " and WCMChnlDoc.CHNLID>0");
		}

		sBuff = sBuff + " AND (" + buff.toString() + ")";

		String sOrder = "";
		if (withOrder) {
			sOrder = channel.getOrderBy();
			if (sOrder == null || sOrder.trim().length() == 0) {
				// A missing site also leads to the fixed, table-qualified order.
				WebSite site = channel.getSite();
				if (site == null || (sOrder = site.getOrderBy()) == null
						|| sOrder.trim().length() == 0) {
					sOrder = "WCMChnlDoc.DOCORDERPRI desc, WCMChnlDoc.DocOrder desc";
				}
			}
		}
		// pindex is reset so that the channel id goes to index 0, the position of
		// WCMChnlDoc.CHNLID=? in the clause.
		pindex = 0;
		WCMFilter newFilter = new WCMFilter("WCMCHNLDOC,WCMDocument", sBuff, sOrder);
		if (hasChnlId) {
			//让栏目ID作为模版参数，防止SQL注入.
			newFilter.addSearchValues(pindex++, channel.getId());
		}
		newFilter.mergeWith(filter);
		
		// The lower bound is on WCMDocument.CrTime and is placed after all other search values, as
		// in the plain channel filter.
		CMyDateTime min = m_oTimeRangeMgr.getStartDateTime(channel.getId());
		if(min != null) {
			String where = newFilter.getWhere();
			if(where.length() > 0) {
				where += " and ";
			}
			newFilter.setWhere(where + "WCMDocument.CrTime >= ?");
			
			int idx = 0;
			if(newFilter.getSearchValues() != null) {
				idx = newFilter.getSearchValues().size();
			}
			newFilter.addSearchValues(idx, min);
		}
		return newFilter;
	}

	/**
	 * 构造一个针对WCMChnlDoc和WCMDocument的筛选器
	 * @param isHiddenMutilDocs
	 * @return
	 */
	private static WCMFilter makeChannelFilterInDocument(Channels oChannels,
			WCMFilter oFilter, boolean isHiddenMutilDocs) {
		// Multi-channel document form: an IN list with one placeholder per channel, then the
		// status tests and the DocId join, with no order and no time bound. Two channels give
		// WCMChnlDoc.ChnlId in(?,?) and  WCMChnlDoc.DocStatus>0 and ....
		String baseWhere = isHiddenMutilDocs ? " (WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
				: " WCMChnlDoc.DocStatus>0 and WCMChnlDoc.DocChannel>0 and WCMChnlDoc.Modal>0";

		baseWhere += " and WCMDocument.DocId=WCMChnlDoc.DocId";

		WCMFilter newFilter = new WCMFilter("WCMChnlDoc,WCMDocument", "", "");
		StringBuffer buff = new StringBuffer(oChannels.size()*2 + baseWhere.length() + 16);
		// The IN list opener and its closing ") and " use the same emptiness test, so an empty set
		// leaves only the status tests and the join.
		if (oChannels.isEmpty()==false) {
			buff.append("WCMChnlDoc.ChnlId in(");
		}
		int nSize = oChannels.size();
		int nChannelId;
		for (int i = 0; i < nSize; i++) {
			if (i > 0)
				buff.append(",");
			buff.append("?");
			//栏目ID作为查询用参数，而不是硬编码，防SQL注入
			nChannelId = oChannels.getIdAt(i);
			newFilter.addSearchValues(nChannelId);
		}

		if (oChannels.isEmpty()==false) {
			buff.append(") and ");
		}
		buff.append(baseWhere);
		newFilter.setWhere(buff.toString());
		newFilter.mergeWith(oFilter);
		return newFilter;
	}
	
	/**
	 * 根据已知的筛选器WCMFilter，栏目Channel，构造一个针对多张数据表（C5InfoView自定义表方案）的筛选器
	 * 
	 * @param oChannel 栏目, WCMFilter Filter,用户自定义Filter
	 * @return 针对WCMCHNLDOC和C5InfoView的WCMFilter
	 */
	private WCMFilter makeChannelFilterWithJoin(Channel oChannel, WCMFilter filter,
			boolean withOrder, boolean isHiddenMutilDocs) throws WCMException {
		//水平切分：select * from WCMChnlDoc,C5InfoView_XXXX where WCMChnlDoc.DocId=C5InfoView_XXXX.DocumentId
        StringBuffer buff = new StringBuffer();
        // Same steps as the single-channel document builder, but the second table is the per-info
        // table, joined from WCMChnlDoc.DocId to its DocumentId. For a table T and a channel that
        // is not search-only, the clause starts WCMChnlDoc.DocId=T.DocumentId and
        // WCMChnlDoc.CHNLID=?.
        buff.append("WCMChnlDoc.DocId=" + m_sTableName + "." + "DocumentId");

		String sCHQuery = oChannel.getQuery();
		boolean hasChnlId = !oChannel.isOnlySearch();

		// WCMChnlDoc.CHNLID=WChannel.ChannelId
		// and (query) and
		// (DocChannel>0 and Modal>0 and DocStatus>0)
		int nCHIDIndex = 0, pindex = 0;
		if (hasChnlId) {
			buff.append(" and WCMChnlDoc.CHNLID=?");
			pindex = nCHIDIndex + 1;
		}
		
		if (!CMyString.isEmpty(sCHQuery)) {
			buff.append(" AND (").append(sCHQuery).append(')');
		}
		String sBuff = buff.toString();
		buff.setLength(0);
		String queryUpper = sBuff.toUpperCase();
		if (queryUpper.indexOf("SRCCHNLID=0") >= 0) {
			queryUpper = CMyString.replaceStr(queryUpper, "SRCCHNLID=0", "MODAL=1");
			sBuff = queryUpper;
		} 

		String sFilUpperWhere = null;
		if (filter != null && filter.getWhere() != null) {
			sFilUpperWhere = filter.getWhere().trim().toUpperCase();
			if (sFilUpperWhere.length() == 0) {
				sFilUpperWhere = null;
			}
		}
		if ((sFilUpperWhere != null && sFilUpperWhere.indexOf("DOCSTATUS") >= 0)
				|| queryUpper.indexOf("DOCSTATUS") >= 0) {
			buff.append(isHiddenMutilDocs ? "( WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
					: "WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		} else {
			buff.append(isHiddenMutilDocs ? " ( WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
					: " WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		}
		if ((sFilUpperWhere == null || sFilUpperWhere.indexOf("CHNLID") < 0)
				&& queryUpper.indexOf("CHNLID") < 0) {
			buff.append(isHiddenMutilDocs ? "" : " and WCMChnlDoc.CHNLID>0");
		}

		sBuff = sBuff + " AND (" + buff.toString() + ")";

		String order = "";
		if (withOrder) {
			order = oChannel.getOrderBy();
			if (order == null || order.trim().length() == 0) {
				WebSite site = oChannel.getSite();
				if (site == null || (order = site.getOrderBy()) == null
						|| order.trim().length() == 0) {
					order = "WCMChnlDoc.DOCORDERPRI desc, WCMChnlDoc.DocOrder desc";
				}
			}
		}
		
		// Reset so that the channel id lands at index 0, matching the first ? in the clause.
		pindex = 0;
		WCMFilter newFilter = new WCMFilter("WCMCHNLDOC," + m_sTableName, sBuff, order);
        if (hasChnlId) {
            //让栏目ID作为模版参数，防止SQL注入.
            newFilter.addSearchValues(pindex++, oChannel.getId());
        }
		newFilter.mergeWith(filter);
		
		// The lower bound is on the info table's CrTime and is placed after all other search
		// values.
		CMyDateTime min = m_oTimeRangeMgr.getStartDateTime(oChannel.getId());
		if(min != null) {
			String where = newFilter.getWhere();
			if(where.length() > 0) {
				where += " and ";
			}
			newFilter.setWhere(where + m_sTableName + ".CrTime >= ?");
			
			int idx = 0;
			if(newFilter.getSearchValues() != null) {
				idx = newFilter.getSearchValues().size();
			}
			newFilter.addSearchValues(idx, min);
		}
		return newFilter;
	}
	
	/**
	 * 构造一个针对WCMCHNLDOC和C5InfoView表的筛选器，Where子句中增加Where inverse==true则倒排条件为<0（用于得到非）
	 * 此时SQL语句为：（主表WCMChnlDoc）
	 * 		select * from WCMChnlDoc,C5InfoView_XXXX where WCMChnlDoc.DocId=C5InfoView_XXXX.DocumentId and ...
	 * @param oSite
	 * @param filter,
	 *            用户自定义Filter
	 * @param hasOrder
	 *            是否加OrderBy
	 * @param inverse
	 * @return
	 */
	private WCMFilter makeFilterWithJoin(WebSite oSite, WCMFilter filter,
			boolean hasOrder, boolean inverse) {
		// Site filter joined with the per-info table; it is built like the WCMDOCUMENT site filter
		// except for the joined table and its DocumentId column.
		WCMFilter newFilter = new WCMFilter("WCMCHNLDOC," + m_sTableName, null, null);
		String baseWhere = "exists(Select WCMChannel.ChannelId from WCMChannel where "
				+ (inverse ? "(WCMChnlDoc.CHNLID=WCMChannel.ChannelId " +
										"or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)"
						: "WCMChnlDoc.CHNLID=WCMChannel.ChannelId") + " and SiteId=?)"
				+ " and WCMChnlDoc.DocId=" + m_sTableName + "." + "DocumentId";
		String sFilUpperWhere = null;
		if (filter != null && filter.getWhere() != null) {
			sFilUpperWhere = filter.getWhere().trim().toUpperCase();
			if (sFilUpperWhere.length() == 0) {
				sFilUpperWhere = null;
			}
		}
		StringBuffer sBuff = new StringBuffer(baseWhere.length() + 40);
		sBuff.append(baseWhere);
		
		if(sFilUpperWhere != null && sFilUpperWhere.indexOf("DOCSTATUS")>=0){
			sBuff.append(inverse ? " and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)"
				: " and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		}else{
			sBuff.append(inverse ? " and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)"
				: " and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		}
		
		newFilter.setWhere(sBuff.toString());
		newFilter.addSearchValues(oSite.getId());
		String orderBy = hasOrder ? "WCMChnlDoc.CrTime Desc" : "";
		newFilter.setOrder(orderBy);
		newFilter.mergeWith(filter);
		
		if (m_oTimeRangeMgr == null) {
			m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory
					.createObjectById("IDocumentsTimeRangeMgr");
		}
		CMyDateTime min = m_oTimeRangeMgr.getStartDateTime(oSite.getId(), WebSite.OBJ_TYPE);
		if(min != null) {
			String where = newFilter.getWhere();
			if(where.length() > 0) {
				where += " and ";
			}
			newFilter.setWhere(where + "WCMChnlDoc.CrTime >= ?");
			newFilter.addSearchValues(min);
		}
		
		return newFilter;
	}

	/**
	 * 构造一个筛选器，Where子句中增加Where inverse==true则倒排条件为<0（用于得到非）
	 * 
	 * @param infoSite
	 * @param filter
	 * @param withOrder
	 * @param inverse
	 * @return
	 */
	public WCMFilter makeFilter(WebSite infoSite, WCMFilter filter,
			boolean withOrder, boolean inverse) {
	    // A null channel is passed, so only the caller's filter decides which join is used.
	    if (isQueryInDocument(filter, null)) {
	        return makeFilterInDocument(infoSite, filter, withOrder, inverse);
	    }
	    if (isQueryInInfoView(filter, null)) {
            return makeFilterWithJoin(infoSite, filter, withOrder, inverse);
        }
		// Plain site filter on WCMCHNLDOC alone, with unqualified columns and CrTime Desc as the
		// optional order.
		WCMFilter newFilter = new WCMFilter("WCMCHNLDOC", null, null);
		String baseWhere = "exists(Select WCMChannel.ChannelId from WCMChannel where "
				+ (inverse ? "(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)"
						: "WCMChnlDoc.CHNLID=WCMChannel.ChannelId") + " and SiteId=?)";
		String sFilUpperWhere = null;
		if (filter != null && filter.getWhere() != null) {
			sFilUpperWhere = filter.getWhere().trim().toUpperCase();
			if (sFilUpperWhere.length() == 0) {
				sFilUpperWhere = null;
			}
		}
		StringBuffer sBuff = new StringBuffer(baseWhere.length() + 40);
        sBuff.append(baseWhere);
		// Example: non-inverse with a caller where of DocStatus=10 gives exists(... and SiteId=?)
		// and Modal>0 and DocChannel>0, which leaves the status test to the caller.
		if(sFilUpperWhere != null && sFilUpperWhere.indexOf("DOCSTATUS")>=0){
		    sBuff.append(inverse ? " and (Modal<0 or DocChannel<0 or ChnlId<0)"
		        : " and Modal>0 and DocChannel>0");
		}else{
			sBuff.append(inverse ? " and (DocStatus<0 or Modal<0 or DocChannel<0 or ChnlId<0)"
		        : " and DOCSTATUS>0 and Modal>0 and DocChannel>0");
		}
		newFilter.setWhere(sBuff.toString());
		newFilter.addSearchValues(infoSite.getId());
		String orderBy = withOrder ? "CrTime Desc" : "";
		newFilter.setOrder(orderBy);
		newFilter.mergeWith(filter);
		
		if (m_oTimeRangeMgr == null) {
			m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory
					.createObjectById("IDocumentsTimeRangeMgr");
		}
		// The bound is on unqualified CrTime and is appended after the merged search values.
		CMyDateTime min = m_oTimeRangeMgr.getStartDateTime(infoSite.getId(), WebSite.OBJ_TYPE);
		if(min != null) {
			String where = newFilter.getWhere();
			if(where.length() > 0) {
				where += " and ";
			}
			newFilter.setWhere(where + "CrTime >= ?");
			newFilter.addSearchValues(min);
		}
		
		
		return newFilter;
	}

	/**
	 * 构造一个筛选器，Where子句中增加Where inverse==true则倒排条件为<0（用于得到非）
	 * 
	 * @param oSites
	 * @param filter
	 * @param hasOrder
	 * @param inverse
	 * @return
	 */
	public WCMFilter makeFilter(WebSites oSites, WCMFilter filter,
			boolean hasOrder, boolean inverse) {
		// A null or empty site list gives null, which callers must handle. A single site goes to
		// the single-site form, the only site path that adds a time bound.
		if (oSites == null || oSites.isEmpty()) {
			return null;
		} else if (oSites.size() == 1) {
			return makeFilter((WebSite) oSites.getAt(0), filter, hasOrder, inverse);
		}
		if (isQueryInDocument(filter, null)) {
            return makeFilterInDocument(oSites, filter, hasOrder, inverse);
        }
        if (isQueryInInfoView(filter, null)) {
            return makeFilterWithJoin(oSites, filter, hasOrder, inverse);
        }
		// Plain multi-site filter: the site ids fill an IN list inside the exists subquery in list
		// order, and no time bound is added.
		WCMFilter newFilter = new WCMFilter("WCMCHNLDOC", null, null);
		StringBuffer beforeWhere = new StringBuffer(300 + 2 * oSites.size());
		beforeWhere
				.append("exists(Select WCMChannel.ChannelId from WCMChannel where "
						+ "WCMChnlDoc.CHNLID=WCMChannel.ChannelId and SiteId in(?");
		newFilter.addSearchValues(oSites.getIdAt(0));
		int nSize = oSites.size();
		for (int i = 1; i < nSize; i++) {
			beforeWhere.append(",?");
			newFilter.addSearchValues(oSites.getIdAt(i));
		}
		beforeWhere.append("))");
		StringBuffer sBuff = new StringBuffer(beforeWhere.length() + 40);
		sBuff.append(beforeWhere);
		// DocChannel and Modal are always tested here, as in the single-site filter.
		sBuff.append(inverse?" and (DocChannel<0 or Modal<0)":" and DocChannel>0 and Modal>0");
		String sFilUpperWhere = null;
		if(filter!=null&&filter.getWhere()!=null){
			sFilUpperWhere = filter.getWhere().trim().toUpperCase();
			if(sFilUpperWhere.length()==0){
				sFilUpperWhere = null;
			}
		}
		// DOCSTATUS is tested only when the caller's where does not mention it. Under inverse it
		// is a separate and-ed term, giving (DocChannel<0 or Modal<0) and DOCSTATUS<0.
		if(sFilUpperWhere==null||sFilUpperWhere.indexOf("DOCSTATUS")<0){
			sBuff.append(inverse?" and DOCSTATUS<0":" and DOCSTATUS>0");
		}
		newFilter.setWhere(sBuff.toString());
		String orderBy = hasOrder ? "CrTime Desc" : "";
		newFilter.setOrder(orderBy);
		newFilter.mergeWith(filter);
		return newFilter;
	}

	/**
	 * 构造一个针对多张数据表的筛选器
	 * @param hasOrder
	 * @param inverse
	 * @return
	 */
	private WCMFilter makeFilterWithJoin(WebSites oSites, WCMFilter oFilter,
			boolean hasOrder, boolean inverse) {
		// Multi-site join with the per-info table: the same site IN list as the plain form, plus
		// the DocumentId join and qualified status tests, with no time bound. It reads index 0
		// unchecked and relies on its caller passing two or more sites.
		WCMFilter newFilter = new WCMFilter("WCMCHNLDOC," + m_sTableName, null, null);
		StringBuffer beforeWhere = new StringBuffer(300 + 2 * oSites.size());
		beforeWhere
				.append("exists(Select WCMChannel.ChannelId from WCMChannel where "
						+ "WCMChnlDoc.CHNLID=WCMChannel.ChannelId and SiteId in(?");
		newFilter.addSearchValues(oSites.getIdAt(0));
		int nSize = oSites.size();
		for (int i = 1; i < nSize; i++) {
			beforeWhere.append(",?");
			newFilter.addSearchValues(oSites.getIdAt(i));
		}
		beforeWhere.append(")) and WCMChnlDoc.DocId=" + m_sTableName + "." + "DocumentId");
		String sFilUpperWhere = null;
		if(oFilter!=null&&oFilter.getWhere()!=null){
			sFilUpperWhere = oFilter.getWhere().trim().toUpperCase();
			if(sFilUpperWhere.length()==0){
				sFilUpperWhere = null;
			}
		}
		if(sFilUpperWhere!=null&&sFilUpperWhere.indexOf("DOCSTATUS")>=0){
			beforeWhere.append(inverse?" and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)":" and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		}else{
			beforeWhere.append(inverse?" and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)":" and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		}
		newFilter.setWhere(beforeWhere.toString());
        String orderBy = hasOrder ? "WCMChnlDoc.CrTime Desc" : "";
        newFilter.setOrder(orderBy);
		newFilter.mergeWith(oFilter);
		return newFilter;
	}

	/**
	 * 根据多个栏目构造筛选器
	 * 
	 * @param oChannels
	 * @param oFilter
	 * @param isHiddenMutilDocs
	 * @return
	 * @throws WCMException
	 */
	public WCMFilter makeChannelFilter(Channels oChannels, WCMFilter oFilter,
			boolean isHiddenMutilDocs) throws WCMException {

		// oChannels must not be null. An empty set gives null; one channel goes to the
		// single-channel builder with order on, so only that case gets an order and a time bound.
		if (oChannels.isEmpty()) {
			return null;
		} else if (oChannels.size() == 1) {
            return makeChannelFilter((Channel) oChannels.getAt(0), oFilter, true, isHiddenMutilDocs);
        }

        // For two or more channels the same WCMDOCUMENT-then-info-table order picks the builder,
        // looking only at the caller's filter.
        if (isQueryInDocument(oFilter, null)) {
            return makeChannelFilterInDocument(oChannels, oFilter, isHiddenMutilDocs);
        }
        if (isQueryInInfoView(oFilter, null)) {
            return makeChannelFilterWithJoin(oChannels, oFilter, isHiddenMutilDocs);
        }
		return makeSimpleChannelFilter(oChannels, oFilter, isHiddenMutilDocs);
	}

	/**
	 * 根据多个栏目构造筛选器
	 * 
	 * @param channels
	 * @param filter
	 * @param isHiddenMutilDocs
	 * @return
	 */
	private WCMFilter makeSimpleChannelFilter(Channels channels, WCMFilter filter,
			boolean isHiddenMutilDocs) {
		// Plain multi-channel filter: an unqualified ChnlId IN list with one placeholder per
		// channel, then the status tests. Its new filter names no table and sets no order.
		String baseWhere = isHiddenMutilDocs ? "(WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
				: "WCMChnlDoc.DocChannel>0 and WCMChnlDoc.DocStatus>0 "
						+ "and WCMChnlDoc.Modal>0";

		WCMFilter newFilter = new WCMFilter("", "", "");
		StringBuffer buff = new StringBuffer(channels.size()*2 + baseWhere.length() + 16);
		if (channels.isEmpty()==false) {
			buff.append("ChnlId in(");
		}
		int nSize = channels.size();
		for (int i = 0; i < nSize; i++) {
			if (i > 0)
				buff.append(",");
			buff.append("?");
			newFilter.addSearchValues(channels.getIdAt(i));
		}
		if (channels.isEmpty()==false) {
			buff.append(") and ");
		}
		buff.append(baseWhere);
		newFilter.setWhere(buff.toString());
		newFilter.mergeWith(filter);
		return newFilter;
	}

	/**
	 * 根据多个栏目构造多张数据表筛选器（C5InfoView自定义表方案）
	 * 
	 * @param channels
	 * @param filter
	 * @param isHiddenMutilDocs
	 * @return
	 */
	private WCMFilter makeChannelFilterWithJoin(Channels channels, WCMFilter filter,
			boolean isHiddenMutilDocs) {
		// Join form of the multi-channel filter: ids appear in the IN list in the same order as
		// their search values, and the join to the per-info table ends the clause.
		String baseWhere = isHiddenMutilDocs ? " (WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
				: " WCMChnlDoc.DocStatus>0 and WCMChnlDoc.DocChannel>0 "
						+ "and WCMChnlDoc.Modal>0";

		baseWhere += " and WCMChnlDoc.DocId=" + m_sTableName + "." + "DocumentId";

		WCMFilter newFilter = new WCMFilter("WCMChnlDoc," + m_sTableName, "", "");
		StringBuffer buff = new StringBuffer(channels.size()*2 + baseWhere.length() + 16);
		if (channels.isEmpty()==false) {
			buff.append("WCMChnlDoc.ChnlId in(");
		}
		int nSize = channels.size();
		for (int i = 0; i < nSize; i++) {
			if (i > 0)
				buff.append(",");
			buff.append("?");
			newFilter.addSearchValues(channels.getIdAt(i));
		}
		if (channels.isEmpty()==false) {
			buff.append(") and ");
		}
		buff.append(baseWhere);
		newFilter.setWhere(buff.toString());
		newFilter.mergeWith(filter);
		return newFilter;
	}

	/**
    *
    * @param oWCMFilter, 用户自定义Filter
    * @param oChannel, 栏目
    * @return
    */
   private boolean isQueryInDocument(WCMFilter oWCMFilter, Channel oChannel) {
       // True when the caller's filter, or the channel's query or order, mentions WCMDOCUMENT in
       // any case.
       return isQueryInTable(oWCMFilter, oChannel, REG_CONTAINS_WCMDOCUMENT);
   }
    
    /**
    *
    * @param oWCMFilter, 用户自定义Filter
    * @param oChannel, 栏目
    * @return
    */
   private boolean isQueryInInfoView(WCMFilter oWCMFilter, Channel oChannel) {
       // The same test for the table name set in the constructor.
       return isQueryInTable(oWCMFilter, oChannel, m_sRegContainsDataTable);
   }
   
    /**
    *
    * @param oWCMFilter, 用户自定义Filter
    * @param oChannel, 栏目
    * @return
    */
   private boolean isQueryInTable(WCMFilter oWCMFilter, Channel oChannel, String sReg) {
       // Checks the where, order and select of the filter, then the channel's query and order, and
       // returns true on the first match. Null parts are skipped, and a null channel limits the
       // test to the filter. Because the pattern is a contains test, a qualified column such as
       // WCMDOCUMENT.DOCID in an order text also counts.
       if (oWCMFilter != null) {
           if (oWCMFilter.getWhere() != null && oWCMFilter.getWhere().matches(sReg)) {
               return true;
           }
           if (oWCMFilter.getOrder() != null && oWCMFilter.getOrder().matches(sReg)) {
               return true;
           }
           if (oWCMFilter.getSelect() != null && oWCMFilter.getSelect().matches(sReg)) {
               return true;
           }
       }

       if (oChannel == null) 
           return false;
       String chQuery = oChannel.getQuery();
       if (chQuery != null && chQuery.matches(sReg)) {
           return true;
       }
       
       String chOrder = oChannel.getOrderBy();
       if (chOrder != null && chOrder.matches(sReg)) {
           return true;
       }
       return false;
   }
}
