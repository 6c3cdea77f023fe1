/*
 * Builds WCMFilter query objects (FROM, WHERE, ORDER and bind parameters) that select documents
 * through the WCMChnlDoc link table for one channel, many channels, one site or many sites. Each
 * public builder first checks, through isQueryInSpecifyTable, whether the caller's filter or the
 * channel's own query names the data table; if so a join variant adds that table and the condition
 * WCMChnlDoc.DocId = table.idField. Every builder ends the same way: it adds status and recycle
 * conditions, then the optional login-user rights and doc-level clauses, the department filter and
 * the start-time limit, and merges in the caller's filter. The table name, id field and detection
 * regex are instance state. The channel-filter path rewrites them when a channel has a metadata
 * view, so later calls on the same instance use the rewritten values.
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
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * 带有中间表数据的过滤器助手
 */
public class DatasWithChnlDocFilterHelper {
	/**
	 * Case-insensitive, multi-line and dot-all pattern that matches any text containing the table
	 * name anywhere, including inside a longer identifier. The name is inserted as is, so it is
	 * read as a regular expression.
	 */
	private String m_sRegContainsDataTable = "(?ism).*" + "WCMDOCUMENT" + ".*";
	
	private static Logger logger = Logger.getLogger(DatasWithChnlDocFilterHelper.class);
	
	/**
	 * Static, so one manager is shared by all instances; it is created lazily on the first call of
	 * makeChannelFilter or makeFilter.
	 */
	private static IDocumentsTimeRangeMgr m_oTimeRangeMgr = null;
	
	/**
	 * Created lazily by makeMetadataChannelFilterWithJoin on its first call for this instance.
	 */
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;
	
	/**
	 * Data table joined against WCMChnlDoc.DocId. It is kept uppercase by the two-argument
	 * constructor and replaced by the metadata view's table when a channel has a view.
	 */
	private String m_sTableName = "WCMDOCUMENT";
	
	/**
	 * Column of the data table compared with WCMChnlDoc.DocId in every join condition; the
	 * metadata path switches it to MetaDataId.
	 */
	private String m_sIdFieldName = "DOCID";
	
	/**
	 * Off by default, so no rights or doc-level SQL is added until setNeedWithAuthFilter turns it
	 * on.
	 */
	private boolean m_bNeedWithAuthFilter = false;
	
	private User m_oLoginUser = null;
	
	/**
	 * Right index passed unchanged to AuthServer.hasRight for each channel checked.
	 */
	private int m_nRightIndex = 34;

	/**
	 * Keeps the defaults WCMDOCUMENT/DOCID and takes the login user from the current context.
	 */
	public DatasWithChnlDocFilterHelper() {
		m_oLoginUser = ContextHelper.getLoginUser();
	}
	
	/**
	 * Rebuilds the detection regex from the uppercased name so that join detection follows the new
	 * table; a null table name fails here with a NullPointerException.
	 */
	public DatasWithChnlDocFilterHelper(String _sTableName, String _sIdFieldName) {
		m_sTableName = _sTableName.toUpperCase();
		m_sIdFieldName = _sIdFieldName;
		m_sRegContainsDataTable = "(?ism).*" + m_sTableName + ".*";
		m_oLoginUser = ContextHelper.getLoginUser();
	}
	
	/**
	 * Shorthand that builds the filter without the channel's ordering and outside the recycle bin.
	 */
	public WCMFilter makeChannelFilter(Channel _channel, WCMFilter _filter) throws WCMException {
		return makeChannelFilter(_channel, _filter, false, false);
	}
	
	/**
	 * 把内容数据表和关联表中间表的关联链接条件放在过滤器里面
	 * @param _channel 频道对象
	 * @param _filter 额外的过滤器
	 * @param _bIncludeOrder 要不要把频道中的排序方式加进来
	 * @param _bFromRecycle 要不要从回收站里取
	 * @throws WCMException
	 */
	public WCMFilter makeChannelFilter(Channel _channel, WCMFilter _filter,
			boolean _bIncludeOrder, boolean _bFromRecycle) throws WCMException {
		// Created once and kept in the static field, so makeChannelFilterWithJoin (reached only
		// from here) can use it without its own null check.
		if(m_oTimeRangeMgr == null) {
			m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory
					.createObjectById("IDocumentsTimeRangeMgr");
		}
		WCMFilter joinFilter = null;
		// A join is needed only when the filter's where/order/select or the channel's query/order
		// mention the data table; otherwise joinFilter stays null here.
		if (this.isQueryInSpecifyTable(_filter, _channel)) {// 判断查询条件中是否含有带有表名的字段
			joinFilter = makeChannelFilterWithJoin(_channel, _filter,
					_bIncludeOrder, _bFromRecycle);
		}
		// Always runs: a channel with a metadata view may turn a null joinFilter into a join on
		// the view table, or add the view table to the existing join. A null result falls through
		// to the plain link-table filter below.
		joinFilter = makeMetadataChannelFilterWithJoin(_channel, _filter,joinFilter, _bIncludeOrder, _bFromRecycle);
		if (joinFilter != null)
			return joinFilter;
		// Plain variant: only WCMCHNLDOC is in FROM, so every condition below must name columns of
		// that table.
		WCMFilter aFilter = new WCMFilter("WCMCHNLDOC", null, null);
		StringBuffer sbWhere = new StringBuffer();
		// Search-only channels get no channel-id restriction; their stored query alone decides
		// which link rows match.
		if (!_channel.isOnlySearch()) {
			sbWhere.append("CHNLID=?");
			aFilter.addSearchValues(_channel.getId());
		}
		String sQuery = _channel.getQuery();
		if(!CMyString.isEmpty(sQuery)) {
			// The channel query is parenthesised and joined with " and " only when a CHNLID clause
			// already precedes it.
			sbWhere.append(sbWhere.length() > 0 ? " and (" : "(");
			sbWhere.append(sQuery);
			sbWhere.append(')');
		}
		
		// 权限在SQL中过滤
		if(this.m_bNeedWithAuthFilter) {
			// Three outcomes follow. A user with the right who is an administrator or the
			// channel's creator gets no extra clause. A user with the right on a doc-level channel
			// gets the doc-level clause. A user without the right sees only the documents they
			// created.
			boolean bHasRight = AuthServer.hasRight(m_oLoginUser, _channel, m_nRightIndex);
			if(bHasRight) {
				if(!m_oLoginUser.isAdministrator()) {
					if(!_channel.getCrUserName().equalsIgnoreCase(m_oLoginUser.getName())) {
						if (_channel.isUseDocLevel()) {
							makeDocLevelWhere(aFilter, sbWhere);
						}
					}
				}
			} else {
				// 只能看到自己创建的文档
				sbWhere.append(" and CrUser=?");
				aFilter.addSearchValues(m_oLoginUser.getName());
			}
		}
		String sWhere = sbWhere.toString();
		
		sbWhere.setLength(0);
		String sUperCaseWhere = sWhere.toUpperCase();
		// Once the marker is found, the whole where text is replaced by its uppercased form with
		// SRCCHNLID=0 turned into MODAL=1. Literal values written into the channel query are
		// uppercased with it; bound parameters are not touched.
		if(sUperCaseWhere.indexOf("SRCCHNLID=0") >= 0) {
			sUperCaseWhere = CMyString.replaceStr(sUperCaseWhere, "SRCCHNLID=0", "MODAL=1");
			sWhere = sUperCaseWhere;
		}
		
		// The data table is not in FROM on this path, so a join condition copied from a channel
		// query is neutralised to 1=1 instead of referring to an absent table.
		if(sUperCaseWhere.indexOf("WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID") >= 0) {
			sUperCaseWhere = CMyString.replaceStr(sUperCaseWhere, "WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID", "1=1");
			sWhere = sUperCaseWhere;
		}
		
		// The caller's where is trimmed and uppercased only for the keyword checks below. A blank
		// where counts as absent, and the original text is what mergeWith later uses.
		String sExtraWhere = null;
		if (_filter != null && _filter.getWhere() != null) {
			sExtraWhere = _filter.getWhere().trim().toUpperCase();
			if (sExtraWhere.length() == 0) {
				sExtraWhere = null;
			}
		}
		// When the caller or the channel already constrains DOCSTATUS, the default DocStatus test
		// is left out and only Modal/DocChannel are checked. Recycle mode flips every test to look
		// for negative values joined by OR.
		if ((sExtraWhere != null && sExtraWhere.indexOf("DOCSTATUS") >= 0)
				|| sUperCaseWhere.indexOf("DOCSTATUS") >= 0) {
			sbWhere.append(_bFromRecycle ? " (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" : " WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		} else {
			sbWhere.append(_bFromRecycle ? " (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)"
							: " WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		}
		
		// The WCMChnlDoc.CHNLID>0 guard is added only outside the recycle bin and only if neither
		// where mentions CHNLID. A "CHNLID=?" clause, as added above, already counts as a mention.
		if ((sExtraWhere == null || sExtraWhere.indexOf("CHNLID") < 0) && sUperCaseWhere.indexOf("CHNLID") < 0) {
			sbWhere.append(_bFromRecycle ? (""): (" and WCMChnlDoc.CHNLID>0"));
		}
		
		// Example: channel 5 with no query and no rights filter gives "CHNLID=? AND (
		// WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0)" with the
		// parameter 5. The CHNLID>0 guard is skipped because CHNLID already appears.
		sWhere = sWhere + " AND (" + sbWhere.toString() + ")";
		String sOrder = null;
		// Order falls back from the channel to its site to the default of priority, then DocOrder,
		// both descending. Without _bIncludeOrder an empty order is set.
		if(_bIncludeOrder) {
			sOrder = _channel.getOrderBy();
			if (sOrder == null || sOrder.trim().length() == 0) {
				sOrder = _channel.getSite().getOrderBy();
				if (sOrder == null || sOrder.trim().length() == 0) {
					sOrder = "WCMChnlDoc.DOCORDERPRI desc, WCMChnlDoc.DocOrder desc";
				}
			}
		} else {
			sOrder = "";
		}
		aFilter.setWhere(sWhere);
		aFilter.setOrder(sOrder);
		
		//合并额外过滤条件
		aFilter.mergeWith(_filter);
		
		// The channel's start time is added after the caller's filter is merged, so "CrTime >= ?"
		// ends the where text.
		CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime(_channel.getId());
		if(dtStartTime != null) {
			//过滤条件
			sWhere = aFilter.getWhere();
			if(sWhere.length() > 0) {
				sWhere = sWhere + " and ";
			}
			sWhere = sWhere + "CrTime >= ?";
			aFilter.setWhere(sWhere);
			// Inserting at the current parameter count appends the time value last, matching the
			// position of its placeholder at the very end of the where text.
			int nIndex = 0;
			if(aFilter.getSearchValues() != null) {
				nIndex = aFilter.getSearchValues().size();
			}
			aFilter.addSearchValues(nIndex, dtStartTime);
		}
		
		// The department restriction is merged last, so its parameters follow the time value.
		aFilter.mergeWith(makeDeptFilter(_channel));
		return aFilter;
	}
	
	/**
	 * Checks whether the channel has a metadata view. If it does, the method points the instance's
	 * table name, id field (MetaDataId) and regex at the view table; these changes stay for later
	 * calls. It then builds a join or extends the given one only when the filter or the channel
	 * query names that table, and otherwise returns joinFilter unchanged, which may be null.
	 */
	private WCMFilter makeMetadataChannelFilterWithJoin(Channel _channel, WCMFilter _filter, WCMFilter joinFilter, boolean _bIncludeOrder, boolean _bFromRecycle)throws WCMException {
		if (m_oMetaViewEmployerMgr == null) {
			m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
		}
		MetaView view = m_oMetaViewEmployerMgr.getViewOfEmployer(_channel);
		if (view == null) {
			return joinFilter;
		}
		// Single-table views are mapped to their real table name through MetaDataConstants;
		// multi-table views use the view name directly.
		if (!view.isMultiTable())
			m_sTableName = MetaDataConstants.makeTrueTableName(view.getName());
		else {
			m_sTableName = view.getName();
		}
		m_sIdFieldName = "MetaDataId";
		m_sRegContainsDataTable = "(?ism).*" + m_sTableName + ".*";
		if (!isQueryInSpecifyTable(_filter, _channel))
			return joinFilter;
		if (joinFilter == null)
			return makeChannelFilterWithJoin(_channel, _filter, _bIncludeOrder,_bFromRecycle);
		// If the view table is found in the existing FROM text at a position after its first
		// character, the join is returned as is, so the table is not listed twice.
		if (joinFilter.getFrom().toUpperCase().indexOf(m_sTableName.toUpperCase()) > 0) {
			return joinFilter;
		}
		// Otherwise the view table is appended to FROM and joined to the link rows through
		// WCMChnlDoc.DocId = table.MetaDataId.
		joinFilter.setFrom(joinFilter.getFrom() + "," + m_sTableName);
		joinFilter.setWhere(joinFilter.getWhere() + " AND WCMChnlDoc.DocId=" + m_sTableName + "." + m_sIdFieldName);
		return joinFilter;
	}
	
	/**
	 * Join variant of the single-channel filter. The where always starts with the link condition,
	 * so every later clause can begin with " and ". Columns that both tables may hold, such as
	 * CrUser and CrTime, are qualified with their table.
	 */
	private WCMFilter makeChannelFilterWithJoin(Channel _channel, WCMFilter _filter, boolean _bIncludeOrder,	boolean _bFromRecycle) throws WCMException {
		WCMFilter aFilter = new WCMFilter("WCMCHNLDOC," + m_sTableName, null, null);
		StringBuffer sbWhere = new StringBuffer();
		sbWhere.append("WCMChnlDoc.DocId=" + m_sTableName + "." + m_sIdFieldName);
		if (!_channel.isOnlySearch()) {
			sbWhere.append(" and WCMChnlDoc.CHNLID=?");
			aFilter.addSearchValues(_channel.getId());
		}
		String sQuery = _channel.getQuery();
		if(!CMyString.isEmpty(sQuery)) {
			sbWhere.append(" AND (").append(sQuery).append(')');
		}
		
		// 权限在SQL中过滤
		if(this.m_bNeedWithAuthFilter) {
			// Same three rights outcomes as makeChannelFilter, except that the own-documents test
			// is written as WCMChnlDoc.CrUser so it is not ambiguous across the two tables.
			boolean bHasRight = AuthServer.hasRight(m_oLoginUser, _channel, m_nRightIndex);
			if(bHasRight) {
				if(!m_oLoginUser.isAdministrator()) {
					if(!_channel.getCrUserName().equalsIgnoreCase(m_oLoginUser.getName())) {
						if (_channel.isUseDocLevel()) {
							makeDocLevelWhere(aFilter, sbWhere);
						}
					}
				}
			} else {
				// 只能看到自己创建的文档
				sbWhere.append(" and WCMChnlDoc.CrUser=?");
				aFilter.addSearchValues(m_oLoginUser.getName());
			}
		}
		String sWhere = sbWhere.toString();
		
		sbWhere.setLength(0);
		String sUperCaseWhere = sWhere.toUpperCase();
		// Only the SRCCHNLID rewrite is applied here; the join condition is real on this path and
		// must not become 1=1.
		if(sUperCaseWhere.indexOf("SRCCHNLID=0") >= 0) {
			sUperCaseWhere = CMyString.replaceStr(sUperCaseWhere, "SRCCHNLID=0", "MODAL=1");
			sWhere = sUperCaseWhere;
		}
		
		String sExtraWhere = null;
		if(_filter != null && _filter.getWhere() != null) {
			sExtraWhere = _filter.getWhere().trim().toUpperCase();
			if(sExtraWhere.length() == 0) {
				sExtraWhere = null;
			}
		}
		// Status and recycle tests follow the same rules as in makeChannelFilter.
		if((sExtraWhere != null && sExtraWhere.indexOf("DOCSTATUS") >= 0)
			|| sUperCaseWhere.indexOf("DOCSTATUS") >= 0) {
			sbWhere.append((_bFromRecycle ? "( WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" : "WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0"));
		} else {
			sbWhere.append(_bFromRecycle ? " ( WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" : " WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
		}
		
		// The join condition itself contains no CHNLID, so the guard is added unless the channel
		// id clause, the channel query or the caller's where mentions CHNLID.
		if ((sExtraWhere == null || sExtraWhere.indexOf("CHNLID") < 0) && sUperCaseWhere.indexOf("CHNLID") < 0) {
			sbWhere.append(_bFromRecycle ? ("") : (" and WCMChnlDoc.CHNLID>0"));
		}
		
		sWhere = sWhere + " AND (" + sbWhere.toString() + ")";
		String sOrder = null;
		if(_bIncludeOrder) {
			sOrder = _channel.getOrderBy();
			if (sOrder == null || sOrder.trim().length() == 0) {
				// A channel may have no site; the null check keeps the default order from failing
				// in that case.
				WebSite site = _channel.getSite();
				// 频道可能没有所属站点，此时使用缺省排序
				if(site == null || (sOrder = site.getOrderBy()) == null || sOrder.trim().length() == 0) {
					sOrder = "WCMChnlDoc.DOCORDERPRI desc, WCMChnlDoc.DocOrder desc";
				}
			}
		} else {
			sOrder = "";
		}
		aFilter.setWhere(sWhere);
		aFilter.setOrder(sOrder);
		
		//合并额外过滤条件
		aFilter.mergeWith(_filter);
		
		// Here the department filter is merged before the time limit, so the time value ends the
		// parameter list.
		aFilter.mergeWith(makeDeptFilter(_channel));
		
		// The manager was created by makeChannelFilter, which is the only route into this method.
		CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime(_channel.getId());
		if(dtStartTime != null) {
			//过滤条件
			sWhere = aFilter.getWhere();
			if(sWhere.length() > 0) {
				sWhere = sWhere + " and ";
			}
			// CrTime is qualified with the data table, so the start time is checked against the
			// data row rather than the link row.
			sWhere = sWhere + m_sTableName + ".CrTime >= ?";
			aFilter.setWhere(sWhere);
			aFilter.addSearchValues(dtStartTime);
		}
		return aFilter;
	}
	
	/**
	 * 获得站点下的内容文档
	 * @param _site 站点
	 * @param _extraFilter 局部过滤条件
	 * @param _bIncludeOrder 是否包含排序
	 * @param _bFromRecycle 是否从回收站获取数据
	 */
	public WCMFilter makeFilter(WebSite _site, WCMFilter _extraFilter, boolean _bIncludeOrder, boolean _bFromRecycle) {
		// No channel is passed, so only the caller's where, order and select decide whether the
		// data table must be joined.
		if(isQueryInSpecifyTable(_extraFilter, null)) {
			return makeFilterWithJoin(_site, _extraFilter, _bIncludeOrder, _bFromRecycle);
		}
		
		// Links each link row to a channel of the site through an EXISTS subquery; only channels
		// with Status>=0 count.
		String sWCMChnlWhere = "WCMChnlDoc.CHNLID=WCMChannel.ChannelId";
		if(_bFromRecycle) {
			// Recycled link rows may carry a negated channel id, so both signs are matched. When
			// the table has a POSCHNLID column, that column is used instead; if the table lookup
			// throws, a warning is logged and the ChnlId form stays.
			sWCMChnlWhere = "(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)";
			try {
				if(DBManager.getDBManager().getTableInfo("WCMCHNLDOC").getFieldInfo("POSCHNLID") != null) {	
					sWCMChnlWhere = "(WCMChnlDoc.POSCHNLID=WCMChannel.ChannelId)";
				}
			} catch(WCMException ee) {
				logger.warn("WCMCHNLDOC表中不存在字段POSCHNLID");
			}
		}
		
		WCMFilter aFilter = new WCMFilter("WCMCHNLDOC", null, null);
		String sWhere = "exists(Select WCMChannel.ChannelId from WCMChannel where " + sWCMChnlWhere + " and Status>=0 and SiteId=?)";
				
		String sExtraWhere = null;
		if(_extraFilter != null && _extraFilter.getWhere() != null) {
			sExtraWhere = _extraFilter.getWhere().trim().toUpperCase();
			if(sExtraWhere.length() == 0) {
				sExtraWhere = null;
			}
		}
		
		StringBuffer buff = new StringBuffer(sWhere.length() + 40);
		buff.append(sWhere);
		// As in the channel builders, a caller condition on DOCSTATUS drops the default status
		// test. Recycle mode also accepts link rows whose ChnlId is negative.
		if((sExtraWhere != null) && (sExtraWhere.indexOf("DOCSTATUS") >= 0)) {
			buff.append((_bFromRecycle ? (" and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)"): (" and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0")));
		} else {
			buff.append((_bFromRecycle ? (" and (WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)"): (" and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0")));
		}
		
		aFilter.setWhere(buff.toString());
		// The only placeholder so far is SiteId=?, so the site id is the first parameter.
		aFilter.addSearchValues(_site.getId());
		
		String sOrder = null;
		if(_bIncludeOrder) {
			sOrder = "WCMChnlDoc.CrTime Desc";
		} else {
			sOrder = "";
		}
		aFilter.setOrder(sOrder);
		
		//合并额外过滤条件
		aFilter.mergeWith(_extraFilter);
		
		if(m_oTimeRangeMgr == null) {
			m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory.createObjectById("IDocumentsTimeRangeMgr");
		}
		// Time range is looked up by site id together with the constant 103, and its value is
		// appended after the merged caller parameters.
		CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime(_site.getId(), 103);
		if(dtStartTime != null) {
			//过滤条件
			sWhere = aFilter.getWhere();
			if(sWhere.length() > 0) {
				sWhere = sWhere + " and ";
			}
			sWhere = sWhere + "WCMChnlDoc.CrTime >= ?";
			aFilter.setWhere(sWhere);
			aFilter.addSearchValues(dtStartTime);
		}
		return aFilter;
	}
	
	/**
	 * 获得站点下的内容文档
	 * @param _site 站点
	 * @param _extraFilter 局部过滤条件
	 * @param _bIncludeOrder 是否包含排序
	 * @param _bFromRecycle 是否从回收站获取数据
	 */
	private WCMFilter makeFilterWithJoin(WebSite _site, WCMFilter _extraFilter, boolean _bIncludeOrder, boolean _bFromRecycle) {
		// Join variant for one site. Unlike makeFilter, its channel subquery has no Status>=0 test
		// and no POSCHNLID check, and the join condition follows the EXISTS clause.
		WCMFilter aFilter = new WCMFilter("WCMCHNLDOC," + m_sTableName, null, null);
		String sWhere = "exists(Select WCMChannel.ChannelId from WCMChannel where "
				+ (_bFromRecycle ? "(WCMChnlDoc.CHNLID=WCMChannel.ChannelId or WCMChnlDoc.CHNLID=-WCMChannel.ChannelId)" : "WCMChnlDoc.CHNLID=WCMChannel.ChannelId")
				+ " and SiteId=?) and WCMChnlDoc.DocId=" + m_sTableName + "." + m_sIdFieldName;
		
		String sExtraWhere = null;
		if(_extraFilter != null && _extraFilter.getWhere() != null) {
			sExtraWhere = _extraFilter.getWhere().trim().toUpperCase();
			if(sExtraWhere.length() == 0) {
				sExtraWhere = null;
			}
		}
		
		StringBuffer buff = new StringBuffer(sWhere.length() + 40);
		buff.append(sWhere);
		// Same status and recycle selection as makeFilter, including the negative ChnlId case in
		// recycle mode.
		if((sExtraWhere != null) && (sExtraWhere.indexOf("DOCSTATUS") >= 0)) {
			buff.append((_bFromRecycle ? (" and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)"): (" and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0")));
		} else {
			buff.append((_bFromRecycle ? (" and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0 or WCMChnlDoc.ChnlId<0)"): (" and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0")));
		}
		aFilter.setWhere(buff.toString());
		aFilter.addSearchValues(_site.getId());
		
		String sOrder = null;
		if(_bIncludeOrder) {
			sOrder = "WCMChnlDoc.CrTime Desc";
		} else {
			sOrder = "";
		}
		aFilter.setOrder(sOrder);
		
		//合并额外过滤条件
		aFilter.mergeWith(_extraFilter);
		
		if(m_oTimeRangeMgr == null) {
			m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory.createObjectById("IDocumentsTimeRangeMgr");
		}
		// The start-time limit is applied on the link row's CrTime, not the data table's, even
		// though the data table is joined.
		CMyDateTime dtStartTime = m_oTimeRangeMgr.getStartDateTime(_site.getId(), 103);
		if(dtStartTime != null) {
			//过滤条件
			sWhere = aFilter.getWhere();
			if(sWhere.length() > 0) {
				sWhere = sWhere + " and ";
			}
			sWhere = sWhere + "WCMChnlDoc.CrTime >= ?";
			aFilter.setWhere(sWhere);
			aFilter.addSearchValues(dtStartTime);
		}
		return aFilter;
	}
	
	/**
	 * 获得站点集合下的内容文档
	 * @param _sites
	 * @param _extraFilter 额外的过滤条件
	 * @param _bIncludeOrder
	 * @param _bFromRecycle
	 */
	public WCMFilter makeFilter(WebSites _sites, WCMFilter _extraFilter, boolean _bIncludeOrder, boolean _bFromRecycle) {
		// Returns null for no sites. One site is handled by the single-site builder, which also
		// applies that site's start time; the multi-site branch below adds no time limit.
		if ((_sites == null) || _sites.isEmpty()) {
			return null;
		}
		if(_sites.size() == 1) {
			// 只有一个时按单个站点的方式处理
			return makeFilter((WebSite) _sites.getAt(0), _extraFilter,_bIncludeOrder, _bFromRecycle);
		} else {
			// 查询涉及数据表时使用关联方式
			if(isQueryInSpecifyTable(_extraFilter, null)) {
				return makeFilterWithJoin(_sites, _extraFilter, _bIncludeOrder, _bFromRecycle);
			}
			WCMFilter aFilter = new WCMFilter("WCMCHNLDOC", null, null);
			StringBuffer sbWhere = new StringBuffer(300 + _sites.size() * 2);
			// One placeholder per site inside SiteId in(...), with the ids added in the same
			// order. Two sites give "in(?,?)" with parameters id0, id1.
			sbWhere.append("exists(Select WCMChannel.ChannelId from WCMChannel where WCMChnlDoc.CHNLID=WCMChannel.ChannelId and Status>=0 and SiteId in(?");
			aFilter.addSearchValues(_sites.getIdAt(0));
			int nSize = _sites.size();
			for(int i = 1; i < nSize; i++) {
				sbWhere.append(",?");
				aFilter.addSearchValues(_sites.getIdAt(i));
			}
			sbWhere.append("))");
			
			// In recycle mode a parenthesis is opened here and closed below. Result without a
			// caller DOCSTATUS: " and (WCMChnlDoc.DocChannel<0 or WCMChnlDoc.Modal<0 or
			// WCMChnlDoc.DOCSTATUS<0)". With one, the DOCSTATUS part is left out.
			sbWhere.append(_bFromRecycle ? " and (WCMChnlDoc.DocChannel<0 or WCMChnlDoc.Modal<0" : " and WCMChnlDoc.DocChannel>0");
			
			String sExtraWhere = null;
			if(_extraFilter != null && _extraFilter.getWhere() != null) {
				sExtraWhere = _extraFilter.getWhere().trim().toUpperCase();
				if(sExtraWhere.length() == 0) {
					sExtraWhere = null;
				}
			}
			// Outside the recycle bin a caller condition on DOCSTATUS also drops the Modal>0 test,
			// leaving only DocChannel>0 from the defaults.
			if((sExtraWhere == null) || (sExtraWhere.indexOf("DOCSTATUS") < 0)) {
				sbWhere.append(_bFromRecycle ? " or WCMChnlDoc.DOCSTATUS<0" : " and (WCMChnlDoc.Modal>0 and WCMChnlDoc.DOCSTATUS>0)");
			}
			if(_bFromRecycle) {
				sbWhere.append(")");
			}
			aFilter.setWhere(sbWhere.toString());

			String sOrder = null;
			if(_bIncludeOrder) {
				sOrder = "WCMChnlDoc.CrTime Desc";
			} else {
				sOrder = "";
			}
			aFilter.setOrder(sOrder);

			//合并额外过滤条件
			aFilter.mergeWith(_extraFilter);

			return aFilter;
		}
	}

	/**
	 * 获得站点集合下的内容文档
	 * @param _sites
	 * @param _extraFilter 额外的过滤条件
	 * @param _bIncludeOrder
	 * @param _bFromRecycle
	 */
	private WCMFilter makeFilterWithJoin(WebSites _sites, WCMFilter _extraFilter, boolean _bIncludeOrder, boolean _bFromRecycle) {
			// Multi-site join variant, reached only with at least two sites, so getIdAt(0) always
			// exists; like the plain multi-site path it adds no start-time limit.
			WCMFilter aFilter = new WCMFilter("WCMCHNLDOC," + m_sTableName, null, null);
			StringBuffer sbWhere = new StringBuffer(300 + _sites.size() * 2);
			sbWhere.append("exists(Select WCMChannel.ChannelId from WCMChannel where WCMChnlDoc.CHNLID=WCMChannel.ChannelId and SiteId in(?");
			aFilter.addSearchValues(_sites.getIdAt(0));
			int nSize = _sites.size();
			for(int i = 1; i < nSize; i++) {
				sbWhere.append(",?");
				aFilter.addSearchValues(_sites.getIdAt(i));
			}
			// The join condition follows the closed subquery, tying each link row to its data row.
			sbWhere.append(")) and WCMChnlDoc.DocId=" + m_sTableName + "." + m_sIdFieldName);
			
			String sExtraWhere = null;
			if(_extraFilter != null && _extraFilter.getWhere() != null) {
				sExtraWhere = _extraFilter.getWhere().trim().toUpperCase();
				if(sExtraWhere.length() == 0) {
					sExtraWhere = null;
				}
			}
			if((sExtraWhere != null) && (sExtraWhere.indexOf("DOCSTATUS") >= 0)) {
				sbWhere.append(_bFromRecycle ? " and (WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" : " and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
			} else {
				sbWhere.append(_bFromRecycle ? " and (WCMChnlDoc.DOCSTATUS<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)" : " and WCMChnlDoc.DOCSTATUS>0 and WCMChnlDoc.Modal>0 and WCMChnlDoc.DocChannel>0");
			}
			aFilter.setWhere(sbWhere.toString());

			String sOrder = null;
			if(_bIncludeOrder) {
				sOrder = "WCMChnlDoc.CrTime Desc";
			} else {
				sOrder = "";
			}
			aFilter.setOrder(sOrder);

			//合并额外过滤条件
			aFilter.mergeWith(_extraFilter);

			return aFilter;
	}
	
	/**
	 * An empty collection gives null. A single channel goes through the single-channel builder
	 * with ordering on. Several channels get one filter whose where is an OR of per-right channel
	 * groups, ANDed with the status defaults.
	 */
	public WCMFilter makeChannelFilter(Channels _channels, WCMFilter _filter, boolean _bFromRecycle) throws WCMException {
		if(_channels.isEmpty()) {
			return null;
		}
		if(_channels.size() == 1) {
			// 只有一个时按单个频道的方式处理
			return makeChannelFilter((Channel) _channels.getAt(0), _filter, true, _bFromRecycle);
		} else {
			// 查询涉及数据表时使用关联方式
			if(isQueryInSpecifyTable(_filter, null)) {
				return makeChannelFilterWithJoin(_channels, _filter, _bFromRecycle);
			}
			// Given no FROM table, this filter is ordered newest first by WCMChnlDoc.CrTime.
			WCMFilter filter = new WCMFilter("", "", "WCMChnlDoc.CrTime Desc");
			StringBuffer sbWhereOnlySelf = new StringBuffer(_channels.size() * 10 + 16);
			StringBuffer sbWhereNotLimit = new StringBuffer(_channels.size() * 2 + 16);
			StringBuffer sbWhereOnlyDocLevel = new StringBuffer(_channels.size() * 2 + 16);
			
			// Fills the three id groups (no limit, own documents only, doc level) and adds their
			// parameters in exactly that order. This matches the order in which the groups are
			// joined below.
			makeChnlIdWhere(_channels, filter, sbWhereOnlySelf, sbWhereNotLimit, sbWhereOnlyDocLevel);
			
			String DEFAULT_WHERE = _bFromRecycle ? ("(WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)") : ("WCMChnlDoc.DocChannel>0 and WCMChnlDoc.DocStatus>0 and WCMChnlDoc.Modal>0");
			
			StringBuffer sbWhere = new StringBuffer(_channels.size() * 2 + DEFAULT_WHERE.length() + 16);
			if(sbWhereNotLimit.length() > 0) {
				sbWhere.append("(");
				sbWhere.append(sbWhereNotLimit);
				sbWhere.append(")");
			}
			if(sbWhereOnlySelf.length() > 0) {
				if(sbWhere.length() > 0) {
					sbWhere.append(" or ");
				}
				sbWhere.append("(");
				sbWhere.append(sbWhereOnlySelf);
				sbWhere.append(")");
			}
			
			if(sbWhereOnlyDocLevel.length() > 0) {
				if(sbWhere.length() > 0) {
					sbWhere.append(" or ");
				}
				sbWhere.append("(");
				sbWhere.append(sbWhereOnlyDocLevel);
				sbWhere.append(")");
			}
			
			// The OR of the groups is parenthesised as a whole, so the following " and " defaults
			// apply to every group.
			sbWhere.insert(0, '(').insert(sbWhere.length(), ')');
			sbWhere.append(" and ");
			sbWhere.append(DEFAULT_WHERE);
			
			filter.setWhere(sbWhere.toString());
			filter.mergeWith(_filter);
			// Department restriction covers all the channels and is merged after the caller's
			// filter.
			filter.mergeWith(makeDeptFilter(_channels));
			return filter;
		}
	}
	
	private void makeChnlIdWhere(Channels _channels, WCMFilter _filter,
			StringBuffer _sbWhereOnlySelf, StringBuffer _sbWhereNotLimit, StringBuffer _sbWhereOnlyDocLevel) throws WCMException {
		// Sorts each channel by the login user's rights into one of three groups. Each group gets
		// a "WCMChnlDoc.ChnlId in(...)" list opened on its first id. From 1000 channels on, the
		// work goes to the range-based variant.
		int nSize = _channels.size();
		if(nSize >= 1000) { // 数量达到1000时不用“in”，改用OR的方式
			makeChnlIdWhereWithOr(_channels, _filter, _sbWhereOnlySelf, _sbWhereNotLimit, _sbWhereOnlyDocLevel);
			return;
		}
		int[] pNotLimitChannelIds = new int[nSize];
		int[] pLimitChannelIds = new int[nSize];
		int[] pUseDocLevelChannelIds = new int[nSize];
		
		int nNotLimitCount = 0, nLimitCount = 0, nUseDocLevelCount = 0;
		Channel channel = null;
		// Read once, because the rights branch needs it for every channel.
		boolean bAdministrator = m_oLoginUser.isAdministrator();
		for(int i=0; i<nSize; i++) {
			channel = (Channel) _channels.getAt(i);
			if(this.m_bNeedWithAuthFilter) {
				if(!AuthServer.hasRight(m_oLoginUser, channel, m_nRightIndex)) {
					// Channels the user has no right on go to the own-documents group.
					if(_sbWhereOnlySelf.length() > 0) {
						_sbWhereOnlySelf.append(",");
					} else {
						_sbWhereOnlySelf.append("WCMChnlDoc.ChnlId in(");
					}
					_sbWhereOnlySelf.append("?");
					pLimitChannelIds[nLimitCount++] = channel.getId();
				} else {
					if (!bAdministrator) {
						if(!channel.getCrUserName().equalsIgnoreCase(m_oLoginUser.getName())) {
							if (channel.isUseDocLevel()) {
								// 需要额外处理文档密级
								if(_sbWhereOnlyDocLevel.length() > 0) {
									_sbWhereOnlyDocLevel.append(",");
								} else {
									_sbWhereOnlyDocLevel.append("WCMChnlDoc.ChnlId in(");
								}
								_sbWhereOnlyDocLevel.append("?");
								pUseDocLevelChannelIds[nUseDocLevelCount++] = channel.getId();
								// Doc-level channels are not also listed in the unrestricted
								// group.
								continue;
							}
						}
					}
					
					if(_sbWhereNotLimit.length() > 0) {
						_sbWhereNotLimit.append(",");
					} else {
						_sbWhereNotLimit.append("WCMChnlDoc.ChnlId in(");
					}
					_sbWhereNotLimit.append("?");
					pNotLimitChannelIds[nNotLimitCount++] = channel.getId();
				}
			} else {
				if(_sbWhereNotLimit.length() > 0) {
					_sbWhereNotLimit.append(",");
				} else {
					_sbWhereNotLimit.append("WCMChnlDoc.ChnlId in(");
				}
				_sbWhereNotLimit.append("?");
				pNotLimitChannelIds[nNotLimitCount++] = channel.getId();
			}
		}
		
		// The id arrays are zero-filled, so the copy stops at the first empty slot, which for
		// positive channel ids is where the filled part ends.
		for(int i=0; i<nSize; i++) {
			if(pNotLimitChannelIds[i] > 0) {
				_filter.addSearchValues(pNotLimitChannelIds[i]);
			} else {
				break;
			}
		}
		for(int i=0; i<nSize; i++) {
			if(pLimitChannelIds[i] > 0) {
				_filter.addSearchValues(pLimitChannelIds[i]);
			} else {
				break;
			}
		}
		if(_sbWhereOnlySelf.length() > 0) {
			// Example: channels 7 and 9 without the right give "WCMChnlDoc.ChnlId in(?,?) and
			// WCMChnlDoc.CrUser=?" with parameters 7, 9 and the user name, added after the
			// unrestricted ids.
			_sbWhereOnlySelf.append(") and WCMChnlDoc.CrUser=?");
			_filter.addSearchValues(m_oLoginUser.getName());
		}
		if(_sbWhereNotLimit.length() > 0) {
			_sbWhereNotLimit.append(")");
		}
		
		
		for (int i = 0; i < nSize; i++) {
			if (pUseDocLevelChannelIds[i] > 0) {
				_filter.addSearchValues(pUseDocLevelChannelIds[i]);
			} else {
				break;
			}
		}
		if (_sbWhereOnlyDocLevel.length() > 0) {
			_sbWhereOnlyDocLevel.append(")");
			// Doc-level ids are added before makeDocLevelWhere appends its own " and (...)" clause
			// and parameters, so the placeholders stay in order.
			makeDocLevelWhere(_filter, _sbWhereOnlyDocLevel);
		}

	}
	
	private void makeChnlIdWhereWithOr(Channels _channels, WCMFilter _filter,
			StringBuffer _sbWhereOnlySelf, StringBuffer _sbWhereNotLimit, StringBuffer _sbWhereOnlyDocLevel) throws WCMException {
		// Thin delegate kept as the entry point for the large-collection case.
		makeChnlIdWhereWithOr2(_channels, _filter, _sbWhereOnlySelf, _sbWhereNotLimit, _sbWhereOnlyDocLevel);
	}
	
	/**
	 * 将连续的频道ID合并为范围条件
	 */
	private void makeChnlIdWhereWithOr2(Channels _channels, WCMFilter _filter, StringBuffer _sbWhereOnlySelf, StringBuffer _sbWhereNotLimit, StringBuffer _sbWhereOnlyDocLevel)
			throws WCMException {
		// Groups channels by rights the same way as makeChnlIdWhere. Instead of IN lists, each
		// group's ids are sorted and written as equality or range conditions by appendParams,
		// which keeps the SQL short when ids are consecutive.
		int nSize = _channels.size();		
		int[] pNotLimitChannelIds = new int[nSize];
		int[] pLimitChannelIds = new int[nSize];
		int[] pUseDocLevelChannelIds = new int[nSize];

		int nNotLimitCount = 0;
		int nLimitCount = 0;
		int nUseDocLevelCount = 0;
		Channel channel = null;
		boolean bAdministrator = m_oLoginUser.isAdministrator();
		for (int i = 0; i < nSize; i++) {
			channel = (Channel) _channels.getAt(i);
			if (m_bNeedWithAuthFilter) {
				if (!AuthServer.hasRight(m_oLoginUser, channel, m_nRightIndex)) {
					pLimitChannelIds[nLimitCount++] = channel.getId();
				} else {
					if (!bAdministrator) {
						if (!channel.getCrUserName().equalsIgnoreCase(m_oLoginUser.getName())) {
							if (channel.isUseDocLevel()) {
								// 需要额外处理文档密级
								pUseDocLevelChannelIds[nUseDocLevelCount++] = channel.getId();
								continue;
							}
						}
					}

					pNotLimitChannelIds[nNotLimitCount++] = channel.getId();
				}
			} else {
				pNotLimitChannelIds[nNotLimitCount++] = channel.getId();
			}
		}

		// 参数的添加顺序需与最终条件中的顺序一致：不受限、仅本人、文档密级
		if (nNotLimitCount > 0) {
			// Only the filled part is copied, so appendParams sorts and scans real ids and no zero
			// slots.
			int[] pNotLimited = new int[nNotLimitCount];
			System.arraycopy(pNotLimitChannelIds, 0, pNotLimited, 0, nNotLimitCount);
			pNotLimitChannelIds = null;
			appendParams(pNotLimited, _filter, _sbWhereNotLimit);
		}
		if (nLimitCount > 0) {
			int[] pLimited = new int[nLimitCount];
			System.arraycopy(pLimitChannelIds, 0, pLimited, 0, nLimitCount);
			pLimitChannelIds = null;
			appendParams(pLimited, _filter, _sbWhereOnlySelf);
		}
		if (_sbWhereOnlySelf.length() > 0) {
			// The group's conditions contain OR, so they are parenthesised before the CrUser test
			// is ANDed on. Example: "(WCMChnlDoc.ChnlId=?) and WCMChnlDoc.CrUser=?".
			_sbWhereOnlySelf.insert(0, '(');
			_sbWhereOnlySelf.append(") and WCMChnlDoc.CrUser=?");
			_filter.addSearchValues(m_oLoginUser.getName());
		}
		
		if (nUseDocLevelCount > 0) {
			int[] pUseDocLevel = new int[nUseDocLevelCount];
			System.arraycopy(pUseDocLevelChannelIds, 0, pUseDocLevel, 0, nUseDocLevelCount);
			pUseDocLevelChannelIds = null;
			appendParams(pUseDocLevel, _filter, _sbWhereOnlyDocLevel);
		}

		if (_sbWhereNotLimit.length() > 0) {
			// Parenthesised so the OR chain stays one unit when the caller combines the groups.
			_sbWhereNotLimit.insert(0, '(');
			_sbWhereNotLimit.append(")");
		}
		
		if (_sbWhereOnlyDocLevel.length() > 0) {
			// Wrapped before makeDocLevelWhere appends " and (...)", so the doc-level test applies
			// to all of this group's ranges.
			_sbWhereOnlyDocLevel.insert(0, '(');
			_sbWhereOnlyDocLevel.append(")");
			makeDocLevelWhere(_filter, _sbWhereOnlyDocLevel);
		}
	}
	
	/**
	 * Sorts the ids in place, then turns each run of consecutive ids into one range. Example:
	 * {9,3,5,4} sorts to {3,4,5,9} and gives "WCMChnlDoc.ChnlId>=? and WCMChnlDoc.ChnlId<=? or
	 * WCMChnlDoc.ChnlId=?" with parameters 3, 5, 9. AND binds tighter than OR, so each range stays
	 * grouped.
	 */
	private void appendParams(int[] ids, WCMFilter _filter,	StringBuffer where) {
		Arrays.sort(ids);
		StringBuffer buff = new StringBuffer(768);
		int len = ids.length;
		int current;
		for(int i = 0; i < len; i++) {
			current = ids[i];
			int left = current;
			// Advances i while the next id is exactly one higher; a repeated id stops the run, so
			// duplicates only produce an overlapping extra condition.
			for(; (i < len - 1 && ids[i+1] == current + 1); 
						current = ids[++i]); 
			//找到一个连续的序列，合并条件进来
			if(left == current) {
				//左右值相等，说明是单个的
				buff.append(" or WCMChnlDoc.ChnlId=?");
				_filter.addSearchValues(left);
			} else {
				buff.append(" or WCMChnlDoc.ChnlId>=?");
				buff.append(" and WCMChnlDoc.ChnlId<=?");
				_filter.addSearchValues(left);
				_filter.addSearchValues(current);
			}
		}
		where.append(buff.substring(" or ".length()));
	}
	
	/**
	 * Multi-channel join variant. The default status tests carry the join condition, and the
	 * channel groups come from makeChnlIdWhere as in the plain path. The group expression is
	 * wrapped and ANDed only when at least one group is present. No order is set here.
	 */
	private WCMFilter makeChannelFilterWithJoin(Channels _channels, WCMFilter _filter, boolean _bFromRecycle) throws WCMException {
		String DEFAULT_WHERE = (_bFromRecycle ? (" (WCMChnlDoc.DocStatus<0 or WCMChnlDoc.Modal<0 or WCMChnlDoc.DocChannel<0)") :
			(" WCMChnlDoc.DocStatus>0 and WCMChnlDoc.DocChannel>0 and WCMChnlDoc.Modal>0")) + " and WCMChnlDoc.DocId=" + m_sTableName + "." + m_sIdFieldName;
			WCMFilter filter = new WCMFilter("WCMChnlDoc," + m_sTableName, null, null);
			StringBuffer sbWhereOnlySelf = new StringBuffer(_channels.size() * 10 + 16);
			StringBuffer sbWhereNotLimit = new StringBuffer(_channels.size() * 2 + 16);
			StringBuffer sbWhereOnlyDocLevel = new StringBuffer(_channels.size() * 2 + 16);
			
			makeChnlIdWhere(_channels, filter, sbWhereOnlySelf, sbWhereNotLimit, sbWhereOnlyDocLevel);
			
			StringBuffer sbWhere = new StringBuffer(_channels.size() * 2 + DEFAULT_WHERE.length() + 16);
			if(sbWhereNotLimit.length() > 0) {
				sbWhere.append("(");
				sbWhere.append(sbWhereNotLimit);
				sbWhere.append(")");
			}
			if(sbWhereOnlySelf.length() > 0) {
				if(sbWhere.length() > 0) {
					sbWhere.append(" or ");
				}
				sbWhere.append("(");
				sbWhere.append(sbWhereOnlySelf);
				sbWhere.append(")");
			}
			if(sbWhereOnlyDocLevel.length() > 0) {
				if(sbWhere.length() > 0) {
					sbWhere.append(" or ");
				}
				sbWhere.append("(");
				sbWhere.append(sbWhereOnlyDocLevel);
				sbWhere.append(")");
			}
			
			if (sbWhere.length() > 0) {
				sbWhere.insert(0, '(').append(")").append(" and ");
			}
			sbWhere.append(DEFAULT_WHERE);
			
			filter.setWhere(sbWhere.toString());
			filter.mergeWith(_filter);
			
			return filter;
	}
	
	/**
	 * Reports whether the data table appears in the filter's where, order or select, or in the
	 * channel's stored query or order. matches needs the whole text to match, which the leading
	 * and trailing .* with dot-all allow even across line breaks.
	 */
	private boolean isQueryInSpecifyTable(WCMFilter _filter, Channel _channel) {
		if(_filter != null) {
			if(_filter.getWhere() != null && _filter.getWhere().matches(m_sRegContainsDataTable))
				return true;
			if(_filter.getOrder() != null && _filter.getOrder().matches(m_sRegContainsDataTable))
				return true;
			if(_filter.getSelect() != null && _filter.getSelect().matches(m_sRegContainsDataTable))
				return true;
		}
		// Site and multi-channel callers pass no channel, so only the filter is checked.
		if(_channel == null) {
			return false;
		}
		// 这里还需要处理频道中的查询条件
		String sQuery = _channel.getQuery();
		if(sQuery != null && sQuery.matches(m_sRegContainsDataTable)) {
			return true;
		}
		String sOrder = _channel.getOrderBy();
		if(sOrder != null && sOrder.matches(m_sRegContainsDataTable)) {
			return true;
		}
		return false;
	}

	/**
	 * Stand-alone diagnostic: lists JSP file names and subdirectories in three fixed folders, then
	 * fetches at most one document per channel, in ChannelId order. Each fetch is timed, and those
	 * over 2000 ms are logged with their SQL.
	 */
	public static void main(String[] _args) {
		String[] pPath = new String[3];
		pPath[0] = "D:\\ExampleCorp\\webapps\\wcm\\wcm_use\\";
		pPath[1] = "D:\\ExampleCorp\\webapps\\wcm\\test\\";
		pPath[2] = "D:\\ExampleCorp\\webapps\\wcm\\temp\\";

		for (int i = 0; i < pPath.length; i++) {
			System.out.println("目录:" + pPath[i] + "<BR>");
			FileStore file = new FileService(pPath[i]);
			FileStore[] pFiles = file.listFiles();

			for (int j = 0; j < pFiles.length; j++) {
				// Any name containing "jsp" after its first character is printed, directories
				// included.
				if (pFiles[j].getName().indexOf("jsp") > 0) {
					System.out.println("文件:" + pFiles[j].getName());
				}
				if (pFiles[j].isDirectory()) {
					System.out.println("目录:" + pFiles[j].getName());
				}
			}
		}

		try {
			DebugTimer timer = new DebugTimer();
			Documents newDocuments = null;
			WCMFilter filter = new WCMFilter();
			filter.setMaxRowNumber(1);
			WCMFilter chnlFilter = new WCMFilter("", "", "ChannelId");
			Channels channels = Channels.openWCMObjs(null, chnlFilter);
			for(int i = 0, nSize = channels.size(); i < nSize; i ++) {
				Channel channel = (Channel) channels.getAt(i);
				if(channel == null)
					continue;
				timer.start();
				try {
					newDocuments = DocumentsGetHelper.getDocuments(channel, filter);
				} catch(Throwable ex) {
					logger.error("[" + channel + "]出现异常!", ex);
				}
				timer.stop();
 
				if(timer.getTime() > 2000) { // 2s
					if(newDocuments != null) {
						// newDocuments is not reset between channels, so after a failed fetch this
						// line can refer to the previous channel's result.
						logger.info("Long!!! get [" + channel + "] documents use[" + timer.getTime() + "]ms [" + newDocuments.size() + "] SQL:" + newDocuments.getFilter().toSQL());
					}
				}
				if(newDocuments != null)
					newDocuments.clear();
			}
		} catch (Exception ex) {
			logger.error("测试出现异常！", ex);
		}		
	}

	/**
	 * Replaces the login user as well as the flag; call it before building filters so the rights
	 * checks use this user.
	 */
	public void setNeedWithAuthFilter(User _loginUser, boolean _bNeedWithAuthFilter) {
		this.m_oLoginUser = _loginUser;
		this.m_bNeedWithAuthFilter = _bNeedWithAuthFilter;
	}
	
	/**
	 * Wraps one channel in a collection created for the login user, so both overloads share one
	 * implementation.
	 */
	private WCMFilter makeDeptFilter(Channel oChannel) throws WCMException {
		Channels oChannels=Channels.createNewInstance(m_oLoginUser);
		oChannels.addElement(oChannel);
		return makeDeptFilter(oChannels);
	}
	
	private WCMFilter makeDeptFilter(Channels oChannels) throws WCMException {
		// Returns null for administrators, when the WITH_DEPT_FILTER setting (default "false") is
		// not "true", or when WCMCHNLDOC has no CRDEPT column.
		if(m_oLoginUser.isAdministrator()){
			return null;
		}
		boolean bWithDeptFilter = ("true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("WITH_DEPT_FILTER","false")));
		if(DBManager.getDBManager().getFieldInfo("WCMCHNLDOC", "CRDEPT") == null){
			bWithDeptFilter = false;
		}
		if(!bWithDeptFilter){
			return null;
		}
		
		IDepartmentMgr departmentMgr = (IDepartmentMgr) DreamFactory.createObjectById("IDepartmentMgr");
		String sLoginUserDeptInfo = departmentMgr.getDepartmentInfo(m_oLoginUser);
        
        boolean bIsDepartmentAdmin = departmentMgr.isDepartmentAdmin(m_oLoginUser);
		
		// Users with department info match their own department; department admins also match any
		// department whose info starts with theirs. Users without department info fall back to
		// their own documents.
		String sQueryDeptDocuments = null;
		boolean bLoginUserNoDeptInfo = CMyString.isEmpty(sLoginUserDeptInfo);
        if (!bLoginUserNoDeptInfo) {
        	String sQueryCurrDeptDocuments = "WCMChnlDoc.CrDept = ?";
        	if (bIsDepartmentAdmin) {
        		sQueryDeptDocuments = "(" + sQueryCurrDeptDocuments + " or WCMChnlDoc.CrDept like ?)";
        	} else {
        		sQueryDeptDocuments = sQueryCurrDeptDocuments;
        	}
        } else {
        	sQueryDeptDocuments = "WCMCHNLDOC.CRUSER=?";
        }
		
		WCMFilter filter = new WCMFilter();
        StringBuffer sbWhere = new StringBuffer();
        int nSize = oChannels.size();
        // Adds one OR term per channel with department filtering enabled; if none has it, the
        // where stays empty. Example: department "D1", department admin, channel 12 gives
        // "(WCMChnlDoc.docChannel=? and (WCMChnlDoc.CrDept = ? or WCMChnlDoc.CrDept like ?))" with
        // parameters 12, "D1", "D1%".
        for(int i=0;i<nSize;i++){
        	Channel oChannel = (Channel) oChannels.getAt(i);
        	
        	// 没有启用单位过滤,不让进入过滤器
        	if(oChannel == null || !oChannel.isDoDeptFilter())
        	{
        		continue;
        	}
        	
        	if(sbWhere.length()>0){
        		sbWhere.append(" or ");
        	}
            sbWhere.append("(WCMChnlDoc.docChannel=?");
            
            filter.addSearchValues(oChannel.getId());
            
            sbWhere.append(" and ").append(sQueryDeptDocuments);
            if (!bLoginUserNoDeptInfo) {
                filter.addSearchValues(sLoginUserDeptInfo);
                if (bIsDepartmentAdmin) {
                	filter.addSearchValues(sLoginUserDeptInfo + "%");
                }
            } else {
            	filter.addSearchValues(m_oLoginUser.getName());
            }
            sbWhere.append(")");
        }
        filter.setWhere(sbWhere.toString());
        return filter;
	}
	
	/**
	 * Appends " and (...)" that lets through documents at the user's level or a lower one, with no
	 * level or level 0, or created by the user. Example: user level 3 with lower levels 1 and 2
	 * gives "WCMChnlDoc.DOCLEVEL in( ?, ?, ?)" with parameters 1, 2, 3, then the user name.
	 */
	private void makeDocLevelWhere(WCMFilter _filter, StringBuffer _sbWhere) throws WCMException {
		DocLevel docLevel = m_oLoginUser.getDocLevel();
		int nDocLevelId = docLevel.getId();
	
		DocLevelMgr docLevelMgr = new DocLevelMgr();
		DocLevels docLevels = docLevelMgr.queryLowerDocLevels(m_oLoginUser, docLevel);
		
		_sbWhere.append(" and (");
		
		// With no lower levels, an equality on the user's own level replaces the IN list.
		if(docLevels.isEmpty()) {
			_sbWhere.append("WCMChnlDoc.DOCLEVEL=?");
			_filter.addSearchValues(nDocLevelId);
		} else {
			_sbWhere.append("WCMChnlDoc.DOCLEVEL in(");
			int nSize = docLevels.size();
			for(int i=0; i<nSize; i++) {
				DocLevel currLevel = (DocLevel) docLevels.getAt(i);
				// Null entries are skipped, so the list always ends with the user's own level as
				// its last placeholder.
				if(currLevel != null) {
					_sbWhere.append(" ?,");
					_filter.addSearchValues(currLevel.getId());
				}
			}
			_sbWhere.append(" ?)");
			_filter.addSearchValues(nDocLevelId);
		}
		
		_sbWhere.append(" or WCMChnlDoc.DOCLEVEL is null");
		_sbWhere.append(" or WCMChnlDoc.DOCLEVEL=0");
		_sbWhere.append(" or WCMChnlDoc.CrUser=?");
		_filter.addSearchValues(m_oLoginUser.getName());
		_sbWhere.append(")");
	}
}
