/*
 * Builds WCMFilter objects that select WCMChnlDoc rows for one channel, several channels, one site
 * or several sites, each with a table list, a WHERE clause, an optional ORDER BY and positional
 * search values matching its "?" placeholders. Every public builder first inspects the caller's
 * extra filter (and, for a single channel, the channel's own query and order) and picks one of
 * three shapes: a join with WCMDocument when that text mentions WCMDOCUMENT, a join with the
 * instance's info-view table when it mentions that table, otherwise WCMChnlDoc alone. Each shape
 * then adds status terms on DocStatus, Modal and DocChannel, positive for live rows or negative
 * for the recycle bin, and merges the caller's filter. Single-channel and single-site shapes also
 * add a creation-time lower bound from a shared, lazily created time-range manager. The private
 * single-channel join builders read that manager without creating it, so they rely on
 * makeChannelFilter(Channel, ...) having set it first.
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
 * Instances differ only in the info-view table name given to the constructor, which drives the
 * join shapes and the second table test.
 */
public class InfoViewChnlDocFilterHelper {

	/**
	 * Case-insensitive, dot-all pattern used with String.matches, which needs a whole-string
	 * match, so the leading and trailing ".*" turn it into a test for WCMDOCUMENT anywhere in the
	 * text.
	 */
	private static final String REG_CONTAINS_WCMDOCUMENT = "(?ism).*WCMDOCUMENT.*";

	/**
	 * Same contains-test for the info-view table; it starts as the WCMDOCUMENT pattern and the
	 * constructor always replaces it with one built from the table name.
	 */
	private String m_sRegContainsDataTable = REG_CONTAINS_WCMDOCUMENT;

	public InfoViewChnlDocFilterHelper(int _nInfoViewId) {
		// Field initializers, including the "WCMDOCUMENT" default of m_sTableName declared below,
		// run before this body, so these assignments always win.
		m_sTableName = InfoViewConstants.makeTrueTableName(_nInfoViewId);
		m_sRegContainsDataTable = "(?ism).*" + m_sTableName + ".*";
	}

	/**
	 * Shared by all instances and by the static builders; null until makeChannelFilter(Channel,
	 * ...) or one of the single-site builders creates it through DreamFactory.
	 */
	private static IDocumentsTimeRangeMgr m_oTimeRangeMgr = null;

	private String m_sTableName = "WCMDOCUMENT";

	public WCMFilter makeChannelFilter(Channel _channel, WCMFilter _filter) throws WCMException {
		return makeChannelFilter(_channel, _filter, false, false);
	}

	/**
	 * Tries the WCMDocument join first and the info-view join second, so a query mentioning both
	 * tables gets the WCMDocument join. _bIncludeOrder adds the channel's, the site's or a default
	 * ORDER BY; _bFromRecycle flips the status terms to find removed rows.
	 */
	public WCMFilter makeChannelFilter(Channel _channel, WCMFilter _filter,
			boolean _bIncludeOrder, boolean _bFromRecycle) throws WCMException {

		// Must run before the two delegations below, because makeChannelFilterInDocument and
		// makeChannelFilterWithJoin read m_oTimeRangeMgr without creating it.
		if (m_oTimeRangeMgr == null) {
			m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory
					.createObjectById("IDocumentsTimeRangeMgr");
		}

		if (isQueryInDocument(_filter, _channel))
			return makeChannelFilterInDocument(_channel, _filter, _bIncludeOrder, _bFromRecycle);

		if (isQueryInInfoView(_filter, _channel))
			return makeChannelFilterWithJoin(_channel, _filter, _bIncludeOrder, _bFromRecycle);

		StringBuffer buff = new StringBuffer();

		// 第一部分：子栏目Query和搜索的子栏目
		String sQuery = _channel.getQuery();

		// A channel that is only a search contributes just its query; any other channel limits
		// rows to itself through CHNLID=?, whose value is added once the filter object exists.
		boolean bInCurrChannelSearch = !_channel.isOnlySearch();

		boolean bAppendChannelLimit = false;
		if (bInCurrChannelSearch) {
			buff.append("CHNLID=?");
			bAppendChannelLimit = true;
		}

		// The query is wrapped in parentheses so its own "or" terms cannot escape the AND with the
		// channel limit.
		if (!CMyString.isEmpty(sQuery)) {
			buff.append(bAppendChannelLimit ? " and (" : "(").append(sQuery).append(')');
		}

		String sWhere = buff.toString();
		buff.setLength(0);

		// 如果SrcChnlId=0的话，换成Modal=1
		String sUperCaseWhere = sWhere.toUpperCase();
		// Only the exact text without spaces is rewritten; once it is, the whole clause, including
		// any literal text in the channel query, continues in upper case.
		if (sUperCaseWhere.indexOf("SRCCHNLID=0") >= 0) {
			sUperCaseWhere = CMyString.replaceStr(sUperCaseWhere, "SRCCHNLID=0", "MODAL=1");
			sWhere = sUperCaseWhere;
		}

		if (sUperCaseWhere.indexOf("WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID") >= 0) {
			sUperCaseWhere = CMyString.replaceStr(sUperCaseWhere, "WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID", "1=1");
			sWhere = sUperCaseWhere;
		}

		// 判断外部传入的WCMFilter中是否含有DocStatus和ChnlId相关的条件
		String sExtraWhere = null;
		// A blank caller clause is turned into null, so it counts as mentioning neither DOCSTATUS
		// nor CHNLID.
		if (_filter != null && _filter.getWhere() != null) {
			sExtraWhere = _filter.getWhere().trim().toUpperCase();
			if (sExtraWhere.length() == 0)
				sExtraWhere = null;
		}

		// If DocStatus is already constrained by the caller or the channel query, only Modal and
		// DocChannel are added; the recycle form ORs negative values because any one of them marks
		// a removed row.
		if ((sExtraWhere != null && sExtraWhere.indexOf("DOCSTATUS") >= 0)
				|| sUperCaseWhere.indexOf("DOCSTATUS") >= 0) {
			buff.append(_bFromRecycle ? " (Modal<0 or DocChannel<0)" : " Modal>0 and DocChannel>0");
		} else {
			buff.append(_bFromRecycle ? " (DOCSTATUS<0 or Modal<0 or DocChannel<0)"
					: " DOCSTATUS>0 and Modal>0 and DocChannel>0");
		}

		// 如果外部传入的WCMFilter中含有CHNLID相关的条件，或者栏目的条件中含有CHNLID相关的条件
		// 则不再对ChnlId或者-ChnlId进行限定
		if ((sExtraWhere != null && sExtraWhere.indexOf("CHNLID") >= 0)
				|| sUperCaseWhere.indexOf("CHNLID") >= 0) {
		} else {
			// Example: a normal channel with an empty query gives "CHNLID=?", whose upper case
			// holds CHNLID, so this is skipped and the clause becomes "CHNLID=? AND ( DOCSTATUS>0
			// and Modal>0 and DocChannel>0)". A SrcChnlId term also contains CHNLID and suppresses
			// the limit; recycle queries never get it.
			buff.append(_bFromRecycle ? "" : " and CHNLID>0");
		}

		sWhere = sWhere + " AND (" + buff.toString() + ")";

		String sOrder;
		// The order falls back from the channel to its site and then to the priority and order
		// columns; an empty string means no ORDER BY.
		if (_bIncludeOrder) {
			sOrder = _channel.getOrderBy();
			if (sOrder == null || sOrder.trim().length() == 0) {
				sOrder = _channel.getSite().getOrderBy();

				if (sOrder == null || sOrder.trim().length() == 0)
					sOrder = "DOCORDERPRI desc, DocOrder desc";
			}
		} else
			sOrder = "";

		WCMFilter aFilter = new WCMFilter("WCMCHNLDOC", sWhere, sOrder);

		// Added before mergeWith so the channel id is already the first search value, lining up
		// with the CHNLID=? that opens the clause.
		if (bInCurrChannelSearch)
			aFilter.addSearchValues(_channel.getId());

		aFilter.mergeWith(_filter);

		// 设置默认的移动时间
		CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime(_channel.getId());
		// The "CrTime >= ?" term is appended after the merged caller conditions, and its value is
		// inserted at index size(), after every existing value, matching its place as the last
		// placeholder.
		if (dtStartTime != null) {
			sWhere = aFilter.getWhere();
			if (sWhere.length() > 0) {
				sWhere = sWhere + " and ";
			}
			sWhere = sWhere + "CrTime >= ?";
			aFilter.setWhere(sWhere);
			int nIndex = 0;
			if (aFilter.getSearchValues() != null) {
				nIndex = aFilter.getSearchValues().size();
			}
			aFilter.addSearchValues(nIndex, dtStartTime);
		}
		return aFilter;
	}

	/**
	 * WCMDocument-join form for one site: link rows whose channel belongs to the site, joined to
	 * WCMDocument by DocId, with each status column written as WCMChnlDoc.X so it refers to the
	 * link row.
	 */
	private static WCMFilter makeFilterInDocument(WebSite _site, WCMFilter _extraFilter, boolean _bIncludeOrder,
			boolean _bFromRecycle) {
		WCMFilter aFilter = new WCMFilter("WCMCHNLDOC,WCMDOCUMENT", null, null);
		// In the recycle bin a row's CHNLID may be the negated channel id, so both signs are
		// matched against WCMChannel.
		String sWhere = "exists(Select WCMChannel.ChannelId from WCMChannel where "
				+ (_bFromRecycle ? "(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)"
						: "WCMChnlDoc.CHNLID=WCMChannel.ChannelId") + " and SiteId=?) and WCMChnlDoc.DocId=WCMDocument.DocId";

		// 判断外部传入的WCMFilter中是否含有DocStatus和ChnlId相关的条件
		String sExtraWhere = null;
		if (_extraFilter != null && _extraFilter.getWhere() != null) {
			sExtraWhere = _extraFilter.getWhere().trim().toUpperCase();
			if (sExtraWhere.length() == 0)
				sExtraWhere = null;
		}

		StringBuffer buff = new StringBuffer(sWhere.length() + 40);
		buff.append(sWhere);
		// Only the caller's filter is checked for DocStatus here, since a site has no query of its
		// own; the recycle form also accepts a negative ChnlId.
		if (sExtraWhere != null && sExtraWhere.indexOf("DOCSTATUS") >= 0)
			buff
					.append(_bFromRecycle ? " and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)"
							: " and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		else
			buff
					.append(_bFromRecycle ? " and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)"
							: " and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		aFilter.setWhere(buff.toString());

		// SiteId=? is the only placeholder so far, so the site id goes first, ahead of any values
		// mergeWith brings in.
		aFilter.addSearchValues(_site.getId());

		String sOrder;
		if (_bIncludeOrder)
			sOrder = "WCMChnlDoc.CrTime Desc";
		else
			sOrder = "";
		aFilter.setOrder(sOrder);
		aFilter.mergeWith(_extraFilter);

		// 设置默认的移动时间
		if (m_oTimeRangeMgr == null) {
			m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory
					.createObjectById("IDocumentsTimeRangeMgr");
		}

		// The bound is looked up by site id plus the argument 103, unlike the channel builders,
		// which pass only the channel id; its value is appended last, matching the trailing
		// placeholder.
		CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime(_site.getId(), 103);
		if (dtStartTime != null) {
			sWhere = aFilter.getWhere();
			if (sWhere.length() > 0) {
				sWhere = sWhere + " and ";
			}
			sWhere = sWhere + "WCMChnlDoc.CrTime >= ?";
			aFilter.setWhere(sWhere);
			aFilter.addSearchValues(dtStartTime);
		}
		return aFilter;
	}

	/**
	 * Multi-site WCMDocument-join form, reached only from makeFilter(WebSites, ...) with two or
	 * more sites, so getIdAt(0) exists; it adds no creation-time bound.
	 */
	private static WCMFilter makeFilterInDocument(WebSites _sites, WCMFilter _extraFilter, boolean _bIncludeOrder,
			boolean _bFromRecycle) {
		WCMFilter aFilter = new WCMFilter("WCMCHNLDOC,WCMDOCUMENT", null, null);

		StringBuffer sbWhere = new StringBuffer(300 + _sites.size() * 2);
		sbWhere.append(
				"exists(Select WCMChannel.ChannelId from WCMChannel where WCMChnlDoc.CHNLID=WCMChannel.ChannelId and SiteId in(?");
		// Example: sites 4, 7 and 9 produce "SiteId in(?,?,?)" with search values 4, 7, 9 in that
		// order; the first id is added outside the loop so commas fall only between placeholders.
		aFilter.addSearchValues(_sites.getIdAt(0));
		int nSize = _sites.size();
		for (int i = 1; i < nSize; i++) {
			sbWhere.append(",?");
			aFilter.addSearchValues(_sites.getIdAt(i));
		}
		sbWhere.append(")) and WCMChnlDoc.DocId=WCMDocument.DocId");

		// 判断外部传入的WCMFilter中是否含有DocStatus相关的条件
		String sExtraWhere = null;
		if (_extraFilter != null && _extraFilter.getWhere() != null) {
			sExtraWhere = _extraFilter.getWhere().trim().toUpperCase();
			if (sExtraWhere.length() == 0)
				sExtraWhere = null;
		}

		if (sExtraWhere != null && sExtraWhere.indexOf("DOCSTATUS") >= 0)
			sbWhere.append(_bFromRecycle ? " and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
					: " and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		else
			sbWhere.append(_bFromRecycle ? " and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
					: " and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		aFilter.setWhere(sbWhere.toString());

		String sOrder;
		if (_bIncludeOrder)
			sOrder = "WCMChnlDoc.CrTime Desc";
		else
			sOrder = "";
		aFilter.setOrder(sOrder);
		aFilter.mergeWith(_extraFilter);

		return aFilter;
	}

	/**
	 * WCMDocument-join form for one channel: the same steps as the plain builder, but the DocId
	 * join comes first, columns are WCMChnlDoc-qualified and the time bound is placed on
	 * WCMDocument.CrTime.
	 */
	private static WCMFilter makeChannelFilterInDocument(Channel _channel, WCMFilter _filter,
			boolean _bIncludeOrder, boolean _bFromRecycle) throws WCMException {
		StringBuffer buff = new StringBuffer();
		buff.append("WCMDocument.DocId=WCMChnlDoc.DocId");

		// 第一部分：子栏目Query和搜索的子栏目
		String sQuery = _channel.getQuery();

		// Because the DocId join is always present, the clause is never empty, so the channel
		// limit and the query are added with a leading "and".
		boolean bInCurrChannelSearch = !_channel.isOnlySearch();

		if (bInCurrChannelSearch)
			buff.append(" and WCMChnlDoc.CHNLID=?");
		if (!CMyString.isEmpty(sQuery))
			buff.append(" AND (").append(sQuery).append(')');

		String sWhere = buff.toString();
		buff.setLength(0);

		// 如果SrcChnlId=0的话，换成Modal=1
		String sUperCaseWhere = sWhere.toUpperCase();
		if (sUperCaseWhere.indexOf("SRCCHNLID=0") >= 0) {
			sUperCaseWhere = CMyString.replaceStr(sUperCaseWhere, "SRCCHNLID=0", "MODAL=1");
			sWhere = sUperCaseWhere;
		}

		// 判断外部传入的WCMFilter中是否含有DocStatus和ChnlId相关的条件
		String sExtraWhere = null;
		if (_filter != null && _filter.getWhere() != null) {
			sExtraWhere = _filter.getWhere().trim().toUpperCase();
			if (sExtraWhere.length() == 0)
				sExtraWhere = null;
		}

		if ((sExtraWhere != null && sExtraWhere.indexOf("DOCSTATUS") >= 0)
				|| sUperCaseWhere.indexOf("DOCSTATUS") >= 0)
			buff.append(_bFromRecycle ? "( WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
					: "WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		else
			buff
					.append(_bFromRecycle ? " ( WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
							: " WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");

		// 如果外部传入的WCMFilter中含有CHNLID相关的条件，或者栏目的条件中含有CHNLID相关的条件
		// 则不再对ChnlId或者-ChnlId进行限定
		if ((sExtraWhere != null && sExtraWhere.indexOf("CHNLID") >= 0)
				|| sUperCaseWhere.indexOf("CHNLID") >= 0) {
		} else {
			buff.append(_bFromRecycle ? "" : " and WCMChnlDoc.CHNLID>0");
		}

		sWhere = sWhere + " AND (" + buff.toString() + ")";

		String sOrder;
		if (_bIncludeOrder) {
			sOrder = _channel.getOrderBy();
			if (sOrder == null || sOrder.trim().length() == 0) {
				WebSite site = _channel.getSite();
				// A channel without a site is tolerated here and simply gets the default order.
				if (site == null || (sOrder = site.getOrderBy()) == null || sOrder.trim().length() == 0)
					sOrder = "WCMChnlDoc.DOCORDERPRI desc, WCMChnlDoc.DocOrder desc";
			}
		} else
			sOrder = "";
		int nSearchParamIndex = 0;
		WCMFilter aFilter = new WCMFilter("WCMCHNLDOC,WCMDocument", sWhere, sOrder);
		// The index 0 puts the channel id ahead of the caller's values merged next, matching the
		// first placeholder.
		if (bInCurrChannelSearch)
			aFilter.addSearchValues(nSearchParamIndex++, _channel.getId());
		aFilter.mergeWith(_filter);

		// 设置默认的移动时间
		CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime(_channel.getId());
		if (dtStartTime != null) {
			sWhere = aFilter.getWhere();
			if (sWhere.length() > 0) {
				sWhere = sWhere + " and ";
			}
			sWhere = sWhere + "WCMDocument.CrTime >= ?";
			aFilter.setWhere(sWhere);
			int nIndex = 0;
			if (aFilter.getSearchValues() != null) {
				nIndex = aFilter.getSearchValues().size();
			}
			aFilter.addSearchValues(nIndex, dtStartTime);
		}
		return aFilter;
	}

	/**
	 * Multi-channel WCMDocument-join form, reached only from makeChannelFilter(Channels, ...) with
	 * two or more channels, so the in-list is always opened; channel queries and orders are not
	 * used, and no order or time bound is set.
	 */
	private static WCMFilter makeChannelFilterInDocument(Channels _channels, WCMFilter _filter,
			boolean _bFromRecycle) {
		// 一共三个部分用AND连起来
		final String DEFAULT_WHERE = (_bFromRecycle ? " (WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
				: " WCMChnlDoc.DocStatus>0 and WCMChnlDoc.DocChannel>0 and WCMChnlDoc.Modal>0")
				+ " and WCMDocument.DocId=WCMChnlDoc.DocId";

		WCMFilter filter = new WCMFilter("WCMChnlDoc,WCMDocument", "", "");

		StringBuffer sbWhere = new StringBuffer(_channels.size() * 2 + DEFAULT_WHERE.length() + 16);

		if (!_channels.isEmpty()) {
			sbWhere.append("WCMChnlDoc.ChnlId in(");
		}

		int nSize = _channels.size();
		// Example: channels 5 and 8 give "WCMChnlDoc.ChnlId in(?,?) and" followed by the status
		// and join terms, with search values 5 then 8.
		for (int i = 0; i < nSize; i++) {
			if (i > 0) {
				sbWhere.append(",");
			}
			sbWhere.append("?");
			filter.addSearchValues(_channels.getIdAt(i));
		}

		if (!_channels.isEmpty()) {
			sbWhere.append(") and ");
		}

		sbWhere.append(DEFAULT_WHERE);

		filter.setWhere(sbWhere.toString());
		filter.mergeWith(_filter);

		return filter;
	}

	/**
	 * Info-view join form for one channel: like the WCMDocument form, but WCMChnlDoc.DocId is
	 * joined to DocumentId of m_sTableName and the time bound uses that table's CrTime, which is
	 * why it is an instance method.
	 */
	private WCMFilter makeChannelFilterWithJoin(Channel _channel, WCMFilter _filter,
			boolean _bIncludeOrder, boolean _bFromRecycle) throws WCMException {
		StringBuffer buff = new StringBuffer();
		buff.append("WCMChnlDoc.DocId=").append(m_sTableName).append(".").append("DocumentId");

		// 第一部分：子栏目Query和搜索的子栏目
		String sQuery = _channel.getQuery();

		boolean bInCurrChannelSearch = !_channel.isOnlySearch();

		if (bInCurrChannelSearch)
			buff.append(" and WCMChnlDoc.CHNLID=?");
		if (!CMyString.isEmpty(sQuery))
			buff.append(" AND (").append(sQuery).append(')');

		String sWhere = buff.toString();
		buff.setLength(0);

		// 如果SrcChnlId=0的话，换成Modal=1
		String sUperCaseWhere = sWhere.toUpperCase();
		if (sUperCaseWhere.indexOf("SRCCHNLID=0") >= 0) {
			sUperCaseWhere = CMyString.replaceStr(sUperCaseWhere, "SRCCHNLID=0", "MODAL=1");
			sWhere = sUperCaseWhere;
		}

		// 判断外部传入的WCMFilter中是否含有DocStatus和ChnlId相关的条件
		String sExtraWhere = null;
		if (_filter != null && _filter.getWhere() != null) {
			sExtraWhere = _filter.getWhere().trim().toUpperCase();
			if (sExtraWhere.length() == 0)
				sExtraWhere = null;
		}

		if ((sExtraWhere != null && sExtraWhere.indexOf("DOCSTATUS") >= 0)
				|| sUperCaseWhere.indexOf("DOCSTATUS") >= 0)
			buff.append(_bFromRecycle ? "( WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
					: "WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		else
			buff
					.append(_bFromRecycle ? " ( WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
							: " WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");

		// 如果外部传入的WCMFilter中含有CHNLID相关的条件，或者栏目的条件中含有CHNLID相关的条件
		// 则不再对ChnlId或者-ChnlId进行限定
		if ((sExtraWhere != null && sExtraWhere.indexOf("CHNLID") >= 0)
				|| sUperCaseWhere.indexOf("CHNLID") >= 0) {
		} else {
			buff.append(_bFromRecycle ? "" : " and WCMChnlDoc.CHNLID>0");
		}

		sWhere = sWhere + " AND (" + buff.toString() + ")";

		String sOrder;
		if (_bIncludeOrder) {
			sOrder = _channel.getOrderBy();
			if (sOrder == null || sOrder.trim().length() == 0) {
				WebSite site = _channel.getSite();
				if (site == null || (sOrder = site.getOrderBy()) == null || sOrder.trim().length() == 0)
					sOrder = "WCMChnlDoc.DOCORDERPRI desc, WCMChnlDoc.DocOrder desc";
			}
		} else
			sOrder = "";
		int nSearchParamIndex = 0;
		WCMFilter aFilter = new WCMFilter("WCMCHNLDOC," + m_sTableName, sWhere, sOrder);
		if (bInCurrChannelSearch)
			aFilter.addSearchValues(nSearchParamIndex++, _channel.getId());
		aFilter.mergeWith(_filter);

		// 设置默认的移动时间
		CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime(_channel.getId());
		if (dtStartTime != null) {
			sWhere = aFilter.getWhere();
			if (sWhere.length() > 0) {
				sWhere = sWhere + " and ";
			}
			sWhere = sWhere + m_sTableName + ".CrTime >= ?";
			aFilter.setWhere(sWhere);
			int nIndex = 0;
			if (aFilter.getSearchValues() != null) {
				nIndex = aFilter.getSearchValues().size();
			}
			aFilter.addSearchValues(nIndex, dtStartTime);
		}
		return aFilter;
	}

	/**
	 * 根据给出的已扩展filter，产生一个网站角度下的WCMChnlDoc限定条件。
	 * 
	 * 方案为：
	 * 
	 * <pre>
	 * exists(Select WCMChannel.ChannelId from WCMChannel where 
	 * WCMChnlDoc.CHNLID=WCMChannel.ChannelId and SiteId=?) and
	 * DOCSTATUS>0 and Modal>0 and DocChannel>0 and
	 * others
	 * </pre>
	 * 
	 * @param _site
	 *            对应的网站
	 * @param _extraFilter
	 *            扩充的flter,可以额外增加查询条件，如：与文档状态，工作流，以及其他字段相关的查询语句。
	 * @param _bIncludeOrder
	 *            是否包含排序语句。
	 * @param _bFromRecycle
	 *            是否查询回收站中的文档。
	 * @return filter
	 */
	public WCMFilter makeFilter(WebSite _site, WCMFilter _extraFilter, boolean _bIncludeOrder,
			boolean _bFromRecycle) {
		// Only the caller's filter decides the shape at site level; the plain form below has no
		// join and leaves its columns unqualified.
		if (isQueryInDocument(_extraFilter, null))
			return makeFilterInDocument(_site, _extraFilter, _bIncludeOrder, _bFromRecycle);

		if (isQueryInInfoView(_extraFilter, null))
			return makeFilterWithJoin(_site, _extraFilter, _bIncludeOrder, _bFromRecycle);

		WCMFilter aFilter = new WCMFilter("WCMCHNLDOC", null, null);
		// The same sign rule as the join forms: recycle rows may carry the negated channel id.
		String sWhere = "exists(Select WCMChannel.ChannelId from WCMChannel where "
				+ (_bFromRecycle ? "(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)"
						: "WCMChnlDoc.CHNLID=WCMChannel.ChannelId") + " and SiteId=?)";

		// 判断外部传入的WCMFilter中是否含有DocStatus和ChnlId相关的条件
		String sExtraWhere = null;
		if (_extraFilter != null && _extraFilter.getWhere() != null) {
			sExtraWhere = _extraFilter.getWhere().trim().toUpperCase();
			if (sExtraWhere.length() == 0)
				sExtraWhere = null;
		}

		StringBuffer buff = new StringBuffer(sWhere.length() + 40);
		buff.append(sWhere);
		if (sExtraWhere != null && sExtraWhere.indexOf("DOCSTATUS") >= 0)
			buff.append(_bFromRecycle ? " and (Modal<0 or DocChannel<0 or ChnlId<0)" : " and Modal>0 and DocChannel>0");
		else
			buff.append(_bFromRecycle ? " and (DocStatus<0 or Modal<0 or DocChannel<0 or ChnlId<0)"
					: " and DOCSTATUS>0 and Modal>0 and DocChannel>0");
		aFilter.setWhere(buff.toString());

		aFilter.addSearchValues(_site.getId());

		String sOrder;
		if (_bIncludeOrder)
			sOrder = "CrTime Desc";
		else
			sOrder = "";
		aFilter.setOrder(sOrder);
		aFilter.mergeWith(_extraFilter);

		// 设置默认的移动时间
		if (m_oTimeRangeMgr == null) {
			// Creates the shared manager itself, so this public path works even if no channel
			// filter was built before.
			m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory
					.createObjectById("IDocumentsTimeRangeMgr");
		}
		CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime(_site.getId(), 103);
		if (dtStartTime != null) {
			sWhere = aFilter.getWhere();
			if (sWhere.length() > 0) {
				sWhere = sWhere + " and ";
			}
			sWhere = sWhere + "CrTime >= ?";
			aFilter.setWhere(sWhere);
			aFilter.addSearchValues(dtStartTime);
		}
		return aFilter;
	}

	/**
	 * Info-view join form for one site, matching the WCMDocument form except for the joined table,
	 * its DocumentId column and the table list.
	 */
	private WCMFilter makeFilterWithJoin(WebSite _site, WCMFilter _extraFilter, boolean _bIncludeOrder,
			boolean _bFromRecycle) {
		WCMFilter aFilter = new WCMFilter("WCMCHNLDOC," + m_sTableName, null, null);
		String sWhere = "exists(Select WCMChannel.ChannelId from WCMChannel where "
				+ (_bFromRecycle ? "(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)"
						: "WCMChnlDoc.CHNLID=WCMChannel.ChannelId") + " and SiteId=?) and WCMChnlDoc.DocId="
				+ m_sTableName + "." + "DocumentId";

		// 判断外部传入的WCMFilter中是否含有DocStatus和ChnlId相关的条件
		String sExtraWhere = null;
		if (_extraFilter != null && _extraFilter.getWhere() != null) {
			sExtraWhere = _extraFilter.getWhere().trim().toUpperCase();
			if (sExtraWhere.length() == 0)
				sExtraWhere = null;
		}

		StringBuffer buff = new StringBuffer(sWhere.length() + 40);
		buff.append(sWhere);
		if (sExtraWhere != null && sExtraWhere.indexOf("DOCSTATUS") >= 0)
			buff
					.append(_bFromRecycle ? " and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)"
							: " and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		else
			buff
					.append(_bFromRecycle ? " and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)"
							: " and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		aFilter.setWhere(buff.toString());

		aFilter.addSearchValues(_site.getId());

		String sOrder;
		if (_bIncludeOrder)
			sOrder = "WCMChnlDoc.CrTime Desc";
		else
			sOrder = "";
		aFilter.setOrder(sOrder);
		aFilter.mergeWith(_extraFilter);

		// 设置默认的移动时间
		if (m_oTimeRangeMgr == null) {
			m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory
					.createObjectById("IDocumentsTimeRangeMgr");
		}

		CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime(_site.getId(), 103);
		if (dtStartTime != null) {
			sWhere = aFilter.getWhere();
			if (sWhere.length() > 0) {
				sWhere = sWhere + " and ";
			}
			sWhere = sWhere + "WCMChnlDoc.CrTime >= ?";
			aFilter.setWhere(sWhere);
			aFilter.addSearchValues(dtStartTime);
		}
		return aFilter;
	}

	/**
	 * A null or empty set gives null and a single site goes to the single-site builder, so every
	 * multi-site builder below always sees at least two sites.
	 */
	public WCMFilter makeFilter(WebSites _sites, WCMFilter _extraFilter, boolean _bIncludeOrder,
			boolean _bFromRecycle) {
		if (_sites == null || _sites.isEmpty())
			return null;
		else if (_sites.size() == 1)
			return makeFilter((WebSite) _sites.getAt(0), _extraFilter, _bIncludeOrder, _bFromRecycle);

		if (isQueryInDocument(_extraFilter, null))
			return makeFilterInDocument(_sites, _extraFilter, _bIncludeOrder, _bFromRecycle);

		if (isQueryInInfoView(_extraFilter, null))
			return makeFilterWithJoin(_sites, _extraFilter, _bIncludeOrder, _bFromRecycle);

		WCMFilter aFilter = new WCMFilter("WCMCHNLDOC", null, null);

		StringBuffer sbWhere = new StringBuffer(300 + _sites.size() * 2);
		sbWhere.append("exists(Select WCMChannel.ChannelId from WCMChannel where "
				+ "WCMChnlDoc.CHNLID=WCMChannel.ChannelId and SiteId in(?");
		aFilter.addSearchValues(_sites.getIdAt(0));
		int nSize = _sites.size();
		for (int i = 1; i < nSize; i++) {
			sbWhere.append(",?");
			aFilter.addSearchValues(_sites.getIdAt(i));
		}
		sbWhere.append("))");

		// DocChannel is always tested, Modal only in the recycle form, and no creation-time bound
		// is added for several sites.
		sbWhere.append(_bFromRecycle ? " and (DocChannel<0 or Modal<0)" : " and DocChannel>0");

		// A blank caller clause also leads here, because indexOf on the empty trimmed text returns
		// -1, so DOCSTATUS is then added.
		if ((_extraFilter == null) || (_extraFilter.getWhere() == null)
				|| (_extraFilter.getWhere().trim().toUpperCase().indexOf("DOCSTATUS") < 0)) {
			sbWhere.append(_bFromRecycle ? " and DOCSTATUS<0" : " and DOCSTATUS>0");
		}
		aFilter.setWhere(sbWhere.toString());

		String sOrder;
		if (_bIncludeOrder) {
			sOrder = "CrTime Desc";
		} else {
			sOrder = "";
		}
		aFilter.setOrder(sOrder);
		aFilter.mergeWith(_extraFilter);
		return aFilter;
	}

	/**
	 * Multi-site info-view join form; like the multi-site WCMDocument form it sets no
	 * creation-time bound.
	 */
	private WCMFilter makeFilterWithJoin(WebSites _sites, WCMFilter _extraFilter, boolean _bIncludeOrder,
			boolean _bFromRecycle) {
		WCMFilter aFilter = new WCMFilter("WCMCHNLDOC," + m_sTableName, null, null);

		StringBuffer sbWhere = new StringBuffer(300 + _sites.size() * 2);
		sbWhere.append("exists(Select WCMChannel.ChannelId from WCMChannel where "
				+ "WCMChnlDoc.CHNLID=WCMChannel.ChannelId and SiteId in(?");
		aFilter.addSearchValues(_sites.getIdAt(0));
		int nSize = _sites.size();
		for (int i = 1; i < nSize; i++) {
			sbWhere.append(",?");
			aFilter.addSearchValues(_sites.getIdAt(i));
		}
		sbWhere.append("))" + " and WCMChnlDoc.DocId=" + m_sTableName + "." + "DocumentId");

		// 判断外部传入的WCMFilter中是否含有DocStatus和ChnlId相关的条件
		String sExtraWhere = null;
		if (_extraFilter != null && _extraFilter.getWhere() != null) {
			sExtraWhere = _extraFilter.getWhere().trim().toUpperCase();
			if (sExtraWhere.length() == 0)
				sExtraWhere = null;
		}

		if (sExtraWhere != null && sExtraWhere.indexOf("DOCSTATUS") >= 0)
			sbWhere.append(_bFromRecycle ? " and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
					: " and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		else
			sbWhere.append(_bFromRecycle ? " and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
					: " and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		aFilter.setWhere(sbWhere.toString());

		String sOrder;
		if (_bIncludeOrder)
			sOrder = "WCMChnlDoc.CrTime Desc";
		else
			sOrder = "";
		aFilter.setOrder(sOrder);
		aFilter.mergeWith(_extraFilter);

		return aFilter;
	}

	/**
	 * An empty set gives null, and a single channel goes to the single-channel builder with
	 * ordering always on; two or more channels get no ORDER BY of their own and ignore the
	 * channels' queries.
	 */
	public WCMFilter makeChannelFilter(Channels _channels, WCMFilter _filter, boolean _bFromRecycle)
			throws WCMException {
		if (_channels.isEmpty())
			return null;
		else if (_channels.size() == 1) {
			return makeChannelFilter((Channel) _channels.getAt(0), _filter, true, _bFromRecycle);
		}

		if (isQueryInDocument(_filter, null))
			return makeChannelFilterInDocument(_channels, _filter, _bFromRecycle);

		if (isQueryInInfoView(_filter, null))
			return makeChannelFilterWithJoin(_channels, _filter, _bFromRecycle);

		return makeSimpleChannelFilter(_channels, _filter, _bFromRecycle);
	}

	/**
	 * Plain multi-channel form, reached only with two or more channels: the same in-list and
	 * status terms as the join forms, without any join term.
	 */
	private WCMFilter makeSimpleChannelFilter(Channels _channels, WCMFilter _filter, boolean _bFromRecycle) {
		final String DEFAULT_WHERE = _bFromRecycle ? "(WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
				: "WCMChnlDoc.DocChannel>0 and WCMChnlDoc.DocStatus>0 and WCMChnlDoc.Modal>0";

		WCMFilter filter = new WCMFilter("", "", "");

		StringBuffer sbWhere = new StringBuffer(_channels.size() * 2 + DEFAULT_WHERE.length() + 16);

		if (!_channels.isEmpty()) {
			sbWhere.append("ChnlId in(");
		}

		int nSize = _channels.size();
		for (int i = 0; i < nSize; i++) {
			if (i > 0) {
				sbWhere.append(",");
			}
			sbWhere.append("?");
			filter.addSearchValues(_channels.getIdAt(i));
		}

		if (!_channels.isEmpty()) {
			sbWhere.append(") and ");
		}

		sbWhere.append(DEFAULT_WHERE);

		filter.setWhere(sbWhere.toString());
		filter.mergeWith(_filter);

		return filter;
	}

	/**
	 * Info-view join form for several channels; the table list is WCMChnlDoc plus m_sTableName,
	 * and the join term closes the default conditions.
	 */
	private WCMFilter makeChannelFilterWithJoin(Channels _channels, WCMFilter _filter, boolean _bFromRecycle) {
		// 一共三个部分用AND连起来

		final String DEFAULT_WHERE = (_bFromRecycle ? " (WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
				: " WCMChnlDoc.DocStatus>0 and WCMChnlDoc.DocChannel>0 and WCMChnlDoc.Modal>0")
				+ " and WCMChnlDoc.DocId=" + m_sTableName + "." + "DocumentId";

		WCMFilter filter = new WCMFilter("WCMChnlDoc," + m_sTableName, "", "");

		StringBuffer sbWhere = new StringBuffer(_channels.size() * 2 + DEFAULT_WHERE.length() + 16);

		if (!_channels.isEmpty()) {
			sbWhere.append("WCMChnlDoc.ChnlId in(");
		}

		int nSize = _channels.size();
		for (int i = 0; i < nSize; i++) {
			if (i > 0) {
				sbWhere.append(",");
			}
			sbWhere.append("?");
			filter.addSearchValues(_channels.getIdAt(i));
		}

		if (!_channels.isEmpty()) {
			sbWhere.append(") and ");
		}

		sbWhere.append(DEFAULT_WHERE);

		filter.setWhere(sbWhere.toString());
		filter.mergeWith(_filter);

		return filter;
	}

	/**
	 * Every builder calls this before isQueryInInfoView, so WCMDocument wins when both tables are
	 * mentioned.
	 */
	private boolean isQueryInDocument(WCMFilter _filter, Channel _channel) {
		return isQueryInTable(_filter, _channel, REG_CONTAINS_WCMDOCUMENT);
	}

	private boolean isQueryInInfoView(WCMFilter _filter, Channel _channel) {
		return isQueryInTable(_filter, _channel, m_sRegContainsDataTable);
	}

	/**
	 * Returns true at the first match among the filter's where, order and select text, then the
	 * channel's query and order; a null channel limits the test to the filter, and a null filter
	 * limits it to the channel.
	 */
	private boolean isQueryInTable(WCMFilter _filter, Channel _channel, String sTableName) {
		if (_filter != null) {
			if (_filter.getWhere() != null
					&& _filter.getWhere().matches(sTableName))
				return true;

			if (_filter.getOrder() != null && _filter.getOrder().matches(sTableName))
				return true;

			if (_filter.getSelect() != null && _filter.getSelect().matches(sTableName))
				return true;
		}

		if (_channel == null)
			return false;

		String sQuery = _channel.getQuery();
		if (sQuery != null && sQuery.matches(sTableName))
			return true;

		String sOrder = _channel.getOrderBy();
		if (sOrder != null && sOrder.matches(sTableName))
			return true;

		return false;
	}
}
