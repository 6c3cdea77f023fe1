/*
 * Pages through the documents a user may view. queryDocumentsForUser builds a WCMUserDoc filter
 * from the channels the user can reach, the user's document level, the user id and the user's
 * groups. It then hands that filter to queryDocumentsOfCurrPage, which counts the matches, runs
 * the full query and keeps only the rows of the requested page. makeChannelsWithRightOfChannel
 * walks the channel tree recursively to collect the leaf channels the user can reach.
 */
package com.calbedor.components.wcm.content;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 查询文档中心<br>
 * 按用户权限分页查询文档<br>
 */
public class QueryDocumentCenter {
	private static Logger logger = Logger.getLogger(QueryDocumentCenter.class);

	// 分页查询当前页的文档
	public static Documents queryDocumentsOfCurrPage(WCMFilter filter,
			String sqlFromName, int iCurrentPage, int iPageSize)
			throws WCMException {
		Documents wcmDoc = null;
		CPager cPager = null;
		DBManager dbm = DBManager.getDBManager();
		// The count wraps filter.getSelect(), so with the "distinct WCMUserDoc.docid" select built
		// below it counts distinct documents.
		String sSQLCount = "select count(" + filter.getSelect() + ")"
				+ " from " + filter.getFrom(); // 第一次查询出总记录数，然后再通过综合关联去查询出当前页的文章
		if (!CMyString.isEmpty(filter.getWhere()))
			sSQLCount = sSQLCount + " where " + filter.getWhere();
		int totalRecs = dbm.sqlExecuteIntQuery(sSQLCount, filter
				.getSearchValues());
		// Zero matches returns an empty Documents without opening a connection.
		if (totalRecs <= 0) {
			return new Documents(null);
		}
		cPager = new CPager(iPageSize);
		cPager.setItemCount(totalRecs);
		cPager.setCurrentPageIndex(iCurrentPage);
		wcmDoc = null;
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = dbm.getConnection();
			// The full, unpaged query runs here; paging happens by skipping rows in the loop, with
			// the fetch size set to one page.
			ps = conn.prepareStatement(filter.toSQL());
			ps.setFetchSize(iPageSize);
			DBManager.setParameters(ps, filter);
			rs = ps.executeQuery();
			int nRecCount = iPageSize;
			wcmDoc = new Documents(null, nRecCount, 2);
			wcmDoc.setRecCount(totalRecs);
			int pageListPos = 0;
			int last = 0;
			int docId = 0;
			Document doc;
			// last is the 1-based row number, so rows numbered below cPager.getFirstItemIndex()
			// are skipped. A DOCID that findById cannot resolve is dropped without being counted,
			// so the loop reads further rows to fill the page, and the last page may come back
			// short.
			while (rs.next()) {
				last++;
				if (last < cPager.getFirstItemIndex())
					continue; // 过滤前面无用的记录去到本页面第一条记录的位置
				docId = rs.getInt("DOCID");
				doc = Document.findById(docId, sqlFromName);
				if (doc != null) {
					wcmDoc.addElement(doc);
					pageListPos++;
					if(pageListPos >= iPageSize) break;
				}
			}
		} catch (Exception e) {
			// Any failure is wrapped as WCMException 1100; the finally block still closes the
			// result set and the statement, in that order, and returns the connection.
			throw new WCMException(1100, "Failed to Desc!", e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					logger.error("Failed to close result", e);
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e) {
					logger.error("Failed to close prepared statement", e);
				}
			if (conn != null) {
				dbm.freeConnection(conn);
			}
		}
		return wcmDoc;
	}

	// iCurrentPage 当前页号
	// iPageSize 当前页所取的文档数量
	// bIncludeChilds 是否包括所有有权限的子栏目
	// 如果是站点，则自动去取所有有权限的Channel
	public static Documents queryDocumentsForUser(User user,
			BaseChannel oBaseChnl, String sqlFromName, int iCurrentPage,
			int iPageSize, boolean bIncludeChilds, WCMFilter filter)
			throws WCMException {
		Channels oChnls = null;
		StringBuffer strbSelect = new StringBuffer();
		// The leading condition takes one of three forms, and the search values added below must
		// follow the placeholder order: this condition's placeholders first, then DocLevel, then
		// the user id.
		if (oBaseChnl.isSite() && user.isAdministrator()) {
			strbSelect
					.append("exists(select 1 from WCMChannel b where b.SiteId=? and b.ChannelId=WCMUserDoc.ChnlId)");
		} else if (oBaseChnl.isSite() || bIncludeChilds) // 如果站点点或根据所有子点，
															// 找到有权限的所有子点
		{
			oChnls = new Channels(null);
			makeChannelsWithRightOfChannel(user, oBaseChnl,
					30, oChnls); // 找到有权限的所有子点
			// An empty result throws here instead of building an empty in() list.
			if (oChnls.isEmpty()) {
				throw new WCMException("您没有可以浏览文档的栏目！" + user);
			}
			// E.g. three channels give "ChnlId in(?,?,?)": one "?," per channel, then setLength
			// drops the trailing comma.
			strbSelect.append("ChnlId in(");
			int nSize = oChnls.size();
			for (int i = 0; i < nSize; i++) {
				strbSelect.append("?,");
			}
			strbSelect.setLength(strbSelect.length() - 1);
			strbSelect.append(")");
		} else {
			strbSelect.append("ChnlId=?");
		}
		strbSelect.append(" and (");
		// 所有用户浏览权限
		strbSelect.append("(OprId=0 and DocLevel<=?)");
		// 指定用户浏览权限
		strbSelect.append(" or (OprType=")
				.append(204 + " and OprId=?").append(")");
		// 指定用户组浏览权限
		Groups groups = user.getGroups();
		// Group ids are written into the SQL text by getIdListAsString, so they add no search
		// values and leave the parameter order unchanged.
		if (groups != null && !groups.isEmpty()) {
			strbSelect.append(" or (OprType=").append(
					201 + " and OprId in("
							+ groups.getIdListAsString() + ")");
			strbSelect.append(")");
		}
		strbSelect.append(")");
		// 用distinct去掉重复的文档ID
		WCMFilter oFilter = new WCMFilter("WCMUserDoc", strbSelect.toString(),
				"WCMUserDoc.DocId desc", "distinct WCMUserDoc.docid");
		String sUserdocLevel = user.getAttributeValue("DocLevel"); // 获取用户的文档浏览级别
		int nDocLevel = 0;
		// A missing DocLevel attribute means level 0; a non-numeric value makes Integer.parseInt
		// throw NumberFormatException.
		if (!CMyString.isEmpty(sUserdocLevel)) {
			nDocLevel = Integer.parseInt(sUserdocLevel);
		}
		// oChnls is null in the admin-on-site case and the single-channel case, so one id fills
		// the single SiteId=? or ChnlId=? placeholder.
		if (oChnls == null) {
			oFilter.addSearchValues(oBaseChnl.getId());
		} else {
			int nSize = oChnls.size();
			for (int i = 0; i < nSize; i++) {
				oFilter.addSearchValues(oChnls.getIdAt(i));
			}
		}
		oFilter.addSearchValues(nDocLevel);
		oFilter.addSearchValues(user.getId());
		// The caller's filter is merged only after this method's own values are in place; the
		// shorter overload passes null here.
		oFilter.mergeWith(filter);
		return queryDocumentsOfCurrPage(oFilter, sqlFromName, iCurrentPage,
				iPageSize);
	}
	
	/**
	 * Resolves the channel id and queries only that channel (bIncludeChilds false, no extra
	 * filter); an unknown id throws.
	 */
	public static Documents queryDocumentsForUser(User oCurrentUser,
			int nBaseChnlId, String sqlFromName, int iCurrentPage,
			int iPageSize) throws WCMException {
		Channel oBaseChnl = Channel.findById(nBaseChnlId);
		if (oBaseChnl == null) {
			throw new WCMException("指定栏目不存在！[ChannelId=" + nBaseChnlId + "]");
		}
		return queryDocumentsForUser(oCurrentUser, oBaseChnl, sqlFromName,
				iCurrentPage, iPageSize, false, null);
	}


	/**
	 * 递归生成有某个权限的channels<br>
	 * 当user不是创建者且对当前channel没有权限时不再深入<br>
	 */
	private static Channels makeChannelsWithRightOfChannel(User user,
			BaseChannel oChnl, int right, Channels rets) throws WCMException {
		if (oChnl == null)
			return rets;

		List list = oChnl.getChildren(null);
		// Creator status is decided by name equality; a creator keeps a new RightValue and skips
		// the AuthServer lookup.
		boolean isCreator = user.getName().equals(oChnl.getCrUserName());
		RightValue value = new RightValue();
		if (!isCreator) {
			// 如果不是创建者，取该点上的权限
			value = AuthServer.getRightValue(oChnl, user);
		}

		// A leaf is added only if the user created it or holds the right; a site with no children
		// is never added.
		if (list == null || list.isEmpty()) {
			// 站点不加入
			if (oChnl.isSite()) {
				return rets;
			}
			// 是叶子,如果有权限则加进来
			if (isCreator || value.isHasRight(right)) {
				rets.addElement(oChnl);
			}
			return rets;
		}
		// 非叶子
		// 如果不是创建者 而且在这点没有权限则不再查询下级点
		if (!isCreator && value.getValue() <= 0)
			return rets;

		// Reached only when the user is the creator or has any positive right value on this
		// channel, not necessarily the requested one; non-leaf channels are never added
		// themselves.
		int size = list.size();

		for (int i = 0; i < size; i++) {
			Channel chnl = (Channel) list.get(i);
			// Each call adds into the same rets list and returns it, so the caller's list holds
			// the full result.
			makeChannelsWithRightOfChannel(user, chnl, right, rets);
		}
		return rets;
	}
}
