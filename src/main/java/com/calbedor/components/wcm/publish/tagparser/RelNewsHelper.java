/*
 * Builds the document list for the related-news tag placed on a document page. getDocuments reads
 * the tag attributes and first collects documents linked to the host document through the relation
 * table. It then fills what is left of the NUM quota with published documents that share one of
 * the host's semicolon-separated keywords, optionally limited to a channel or to the page's site.
 * Every candidate is loaded through loadDoc, which uses one title set across both phases, so a
 * title already taken drops later documents with the same title. With SORTBYRELTIME set, the
 * result's id list is rebuilt from key and release-time pairs sorted with SimpleDocComparator.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * 相关新闻标签对应的助手类
 * 
 */
class RelNewsHelper {

	/**
	 * Maps the MODE attribute, compared without regard to case, to the codes switched on in
	 * getDocuments; an unknown name gets 30, the same as USERDEF, so "relwords" gives 20 and "foo"
	 * gives 30.
	 */
	private static class ModeHelper {
		private static Map MODES = new HashMap(4);
		static {
			MODES.put("USERDEF", new Integer(30));
			MODES.put("RELWORDS", new Integer(20));
			MODES.put("KEYWORDS", new Integer(10));
			MODES.put("ALL", new Integer(0));
		}

		static int getMode(String modeStr) {
			// toUpperCase needs a non-null modeStr; getDocuments replaces an empty MODE with
			// USERDEF before calling.
			Integer mode = (Integer) MODES.get(modeStr.toUpperCase());
			if (mode != null) {
				return mode.intValue();
			} else {
				return 30;
			}
		}
	}
	
	/**
	 * Used when the tag has no NUM; it caps the total returned across the relation and keyword
	 * phases together.
	 */
	private static final int MAX_NUM_DEFAULT = 20;

	/**
	 * 获取指定文档的相关文档集合
	 * 
	 * @param context PublishTagContext
	 * @param fields 文档的字段列表, 如果为null或空串则使用默认字段
	 * @return Documents 返回相关文档集合; 按关键字查找而文档没有关键字时返回null
	 * @throws WCMException
	 */
	public static Documents getDocuments(PublishTagContext context, String fields) throws WCMException {
		Connection conn = null;
		PreparedStatement pst = null, pstRel = null;
		ResultSet rs = null;
		Document doc = null;
		Documents result = null;

		IPublishElement host = context.getUpperHost();
		// The tag only works inside a document: the upper host must be an IPublishContent whose
		// substance is a Document, otherwise a WCMException naming the host or substance is
		// thrown.
		if (!(host instanceof IPublishContent)) { // 上层PublishElement必须是文档
			throw new WCMException("TRS_RELNEWS只能应用到文档上!"
					+ "当前对象是[" + host.getInfo() + "]");
		}

		Document currDoc;
		try {
			currDoc = (Document) host.getSubstance();
		} catch (ClassCastException e) {
			throw new WCMException("TRS_RELNEWS只能应用到文档上!"
					+ "相关对象是：[" + host.getSubstance() + "]", e);
		}

		String mode = context.getAttribute("MODE");
		if (CMyString.isEmpty(mode)) {
			mode = "USERDEF";
		}

		int currDocId = currDoc.getId();
		int maxNum = context.getAttribute("NUM",
				MAX_NUM_DEFAULT);

		boolean byRelWords = false;
		String sKeywords = currDoc.getKeywords();

		String[] keywords = null; // 关键字（字符串）
		// USERDEF uses relations only; RELWORDS and KEYWORDS both use keywords only and return
		// null, not an empty list, when the document has none; ALL uses relations, then keywords
		// if any. Splitting on ';' turns "a;b" into two lookups.
		switch (ModeHelper.getMode(mode)) {
		case 30: // USERDEF
			byRelWords = true;
			break;
		case 20: // RELWORDS
		case 10: // KEYWORDS
			if (CMyString.isEmpty(sKeywords)) {
				return null;
			}
			keywords = sKeywords.split(";");
			break;
		case 0: // ALL
			byRelWords = true;
			if (!CMyString.isEmpty(sKeywords)) {
				keywords = sKeywords.split(";");
			}
			break;
		}

		DBManager oDBManager = DBManager.getDBManager();

		// Keeps only related documents whose channel-document entry has docstatus 10, in relation
		// sern order; the template and channel columns are copied into each document's properties.
		String sqlRel = "select relation.reldocid,entity.modal,entity.chnlid from wcmrelation relation, wcmchnldoc entity "
				+ "where entity.chnlid=relation.channelid and entity.docid=relation.reldocid and entity.docstatus=10 and relation.docid=? "
				+ "order by relation.sern asc";

		int siteId = context.getPageFolder().getRoot().getId();

		// 跨站点查找时不限制站点
		boolean isMultisite = context.getAttribute("MULTISITE", false);
			// The site filter defaults to the page folder's root; MULTISITE=true sets it to 0,
			// which leaves the site condition out of the keyword query.
			if( isMultisite ) {
				siteId = 0;
			}
			
		int chnlId = 0;
		String chnlIdStr = context.getAttribute("CHNLID");
		// CHNLID "self", in any case, means the page folder; an unparsable value is ignored and
		// leaves 0, so the site filter applies instead.
		if (!CMyString.isEmpty(chnlIdStr)) {
			if ("self".equals(chnlIdStr.toLowerCase())) {
				chnlId = context.getPageFolder().getId();
			} else {
				try {
					chnlId = Integer.parseInt(chnlIdStr);
				} catch (Exception e) {
				}
			}
		}
		String sqlKeywords = "select relkeywords.docid from wcmdockeyword relkeywords,wcmchnldoc entity where "
				+ "relkeywords.docid=entity.docid and entity.docstatus=10 and relkeywords.dockeyword=? ";
		// The channel filter wins over the site filter, so one extra parameter or none is added,
		// and the binding in the keyword loop must follow the same order.
		if (chnlId > 0) {
			sqlKeywords += " and entity.chnlid=?";
		} else if (siteId > 0) {
			sqlKeywords += " and entity.srcsiteid=?";
		}
		String sqlKeywordsOrder = sqlKeywords
				+ " order by relkeywords.doccrtime desc,relkeywords.dockeywordorder asc";

		String sql = "select ";
		if (CMyString.isEmpty(fields)) {
			// fields is pasted into the select list as given; it must include doctitle, because
			// loadDoc reads that column by name.
			sql += "docid,doctitle,cruser,crtime,docreltime,titlecolor,doctype,doclink,docfilename,docchannel";
		} else {
			sql += fields;
		}
		sql += " from wcmdocument where docid=? and docstatus=10";

		// Shared by both phases through loadDoc and cleared in finally.
		Set docTitleSet = new HashSet(maxNum); // 文档标题集合
		try {
			conn = oDBManager.getConnection();

			// 准备语句
			pst = conn.prepareStatement(sql);
			int i = 1;

			// 查找出结果
			result = new Documents(User.getSystem());
			// Filled only when SORTBYRELTIME is true; a document with no release time is recorded
			// as 0.
			List relWrds = new ArrayList(maxNum);// 根据相关词找到的相关文档对象
			boolean bSortByRelTime = context.getAttribute(
					"SORTBYRELTIME", false);// 是否根据相关时间排序

			/**
			 * 先加入协同资源
			 */
			if (byRelWords) {
				pstRel = conn.prepareStatement(sqlRel);

				pstRel.setFetchSize(maxNum);
				// Reads at most twice the quota, e.g. NUM=20 reads up to 40 relation rows, which
				// leaves room for rows that loadDoc turns down.
				pstRel.setMaxRows(maxNum + maxNum);

				pstRel.setInt(i++, currDocId);
				rs = pstRel.executeQuery();
				while (rs.next()) {
					// maxNum only falls by one per accepted document, so this check stops the loop
					// once the quota is used up.
					if (maxNum <= 0)
						break;

					int j = 1;
					pst.setInt(j, rs.getInt(1));
					// loadDoc returns null for an unpublished or missing document or a repeated
					// title; such rows do not use up the quota.
					doc = loadDoc(pst, docTitleSet);
					if( doc==null )
					{
						continue;
					}
					// 记录相关文档的模板和所在频道
					Hashtable docProperties = doc.getProperties();
					// Only documents found by relation get MODAL and FOLDERID; keyword matches do
					// not.
					docProperties.put("MODAL", rs.getObject(2));
					docProperties.put("FOLDERID", rs.getObject(3));
					result.addElement(doc);
					if (bSortByRelTime) {
						CMyDateTime dateTime = doc.getReleaseTime();
						long l = 0;
						if (dateTime != null && !dateTime.isNull()) {
							l = dateTime.getTimeInMillis();
						}
						relWrds.add(new SimpleDoc(doc.getKey(), l));
					}
					maxNum--;
				}
				// Closed here because pstRel and rs are reassigned in the keyword phase, and
				// finally only closes the last ones.
				pstRel.close();
				rs.close();
			}

			/**
			 * 再加入相同关键字的文档
			 */
			if (maxNum > 0 && keywords != null
					&& keywords.length > 0) {
				pstRel = conn.prepareStatement(sqlKeywordsOrder);
				int len = keywords.length;
				for (int ki = 0; ki < len && maxNum > 0; ki++) {
					int j = 1;
					// Limits are reset for each keyword because maxNum shrinks as documents are
					// added.
					pstRel.setFetchSize(maxNum + maxNum);
					pstRel.setMaxRows(maxNum + maxNum);
					pstRel.setString(j++, keywords[ki]);
					if (chnlId > 0) {
						pstRel.setInt(j++, chnlId);
					} else if (siteId > 0) {
						pstRel.setInt(j++, siteId);
					}
					rs = pstRel.executeQuery();
					int n = 0;
					while (rs.next()) {
						if (maxNum <= 0)
							break;
						n = rs.getInt(1);
						// Skips the host document and any id that result.indexOf already reports,
						// so relation hits and earlier keyword hits are not loaded again.
						if (result.indexOf(n) != -1 || n == currDocId)
							continue;
						pst.setInt(1, n);
						doc = loadDoc(pst, docTitleSet);
						if( doc==null )
						{
							continue;
						}
						result.addElement(doc);
						maxNum--;
						if (bSortByRelTime) {
							CMyDateTime dateTime = doc.getReleaseTime();
							long l = 0;
							if (dateTime != null && !dateTime.isNull()) {
								l = dateTime.getTimeInMillis();
							}
							relWrds.add(new SimpleDoc(doc.getKey(), l));
						}
					}
					rs.close();
				}
			}
			// 根据相关时间重排序
			if (bSortByRelTime) {
				// Only entries recorded in relWrds go back, in comparator order, into the id list
				// from result.getIdList, which is cleared first.
				Collections.sort(relWrds, new SimpleDocComparator());
				Vector docIdVector = result.getIdList();
				docIdVector.clear();
				int dSize = relWrds.size();
				for (i = 0; i < dSize; i++) {
					SimpleDoc sdoc = (SimpleDoc) relWrds.get(i);
					docIdVector.add(sdoc._key);
				}
				relWrds.clear();
			}
			return result;
		} catch (WCMException e) {
			// A WCMException passes through unchanged; SQL and other failures are wrapped with
			// code 40.
			throw e;
		} catch (Exception e) {
			throw new WCMException(40, "获取相关文档失败", e);
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {
			}
			try {
				if (pstRel != null) pstRel.close();
			} catch (Exception e) {
			}
			try {
				if (pst != null) pst.close();
			} catch (Exception e) {
			}
			if (conn != null) oDBManager.freeConnection(conn);
			docTitleSet.clear();
		}
	}

	/**
	 * 根据doc id从数据库中查出Doc对象
	 * 
	 * @param pst
	 *            PreparedStatement
	 * @param title2
	 *            Set
	 * @return Document
	 * @throws SQLException
	 * @throws WCMException
	 */
	protected static Document loadDoc(PreparedStatement pst, Set title2)
			throws SQLException, WCMException {
		ResultSet rs = null;
		try {
			// Runs the docid query the caller has already bound; only the first row counts.
			rs = pst.executeQuery();
			Document doc = null;
			if (rs.next()) {
				String title = rs.getString("doctitle");
				// A null title is stored too, so after one document with a null title later ones
				// are dropped.
				if (!title2.contains(title)) {
					// 标题已出现过的文档不再加载
					title2.add(title);
					doc = new Document();
					doc.readFromRs(rs, null);
				}
			}
			return doc;
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 返回n个'?'的字符串，用逗号分隔
	 * 
	 * @param n
	 *            int
	 * @return String
	 */
	protected static String makeMark(int n) {
		// Example: n=3 gives "?,?,?"; n=0 still gives "?", because the first mark is written
		// before the loop.
		if (n == 1) return "?";
		StringBuffer ret = new StringBuffer(n + n);
		ret.append('?');
		for (int i = 1; i < n; i++) {
			ret.append(",?");
		}
		return ret.toString();
	}
}
