/*
 * Renders one attachment of the main layout page of the current document's issue for an e-paper
 * page tag. parse takes the host document from the tag context. getMainId finds the DOCID of the
 * ISPAGEIMG=1 document with the same channel and publish date. parse then loads one attachment of
 * that document whose flag matches MODE and passes it to WCMAppendixGenerator. If any link in that
 * chain is missing (no content host, no main page, no attachment), parse returns null rather than
 * throwing.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.publish.tagparser.WCMAppendixGenerator;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import common.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 电子报刊 输出主版面附件
 */
public class WCMTagEPressMainResParser implements ITagParser {
	private static final Logger LOG = Logger
			.getLogger(WCMTagEPressMainResParser.class);

	public WCMTagEPressMainResParser() {

	}

	public void clear() {
	}

	/**
	 * Shared by all instances; filled on the first getBeanInfo call and returned as-is afterwards.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	@Override
	public TagBeanInfo getBeanInfo() {
		// Built only once per loaded class; every later call returns this same object.
		if (s_TagBeanInfo == null) {
			// 初始化标签属性说明
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_EPRESSMAINRES");
			tbi.setDesc("TRS_EPRESSMAINRES");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);

			tbai = new TagBeanAttrInfo();
			tbai.setName("MODE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[] { "PIC", "PDF" });
			tbai.setDefaultValue("FILE");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("INDEX");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("-1");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("AUTOLINK");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[] { "true", "false" });
			tbai.setDefaultValue("true");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("TARGET");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("_blank");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("EXTRA");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("BEGINHTML");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("ENDHTML");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("MEMO");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[] { "true", "false" });
			tbai.setDefaultValue("true");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("BEGINMEMO");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("ENDMEMO");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("SEPERATOR");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("FIELD");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("UPLOAD");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("NAMEONLY");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[] { "true", "false" });
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("WIDTH");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("HEIGHT");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("WHERE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("RELATEDCOLUMN");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			s_TagBeanInfo = tbi;
		}

		return s_TagBeanInfo;
	}

	@Override
	public void setTagItem(TagItem _item) {

	}

	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
			throws WCMException {
		return null;
	}

	@Override
	public String[] parse(PublishTagContext _context) throws WCMException {
		// 取得当前所在容器的信息
		IPublishElement content = _context.getUpperHost();

		// Only a content page has a document to take the channel and date from, so folder pages
		// yield no output.
		if (content == null || !(content instanceof IPublishContent))
			return null;

		CMSObj doc = (CMSObj) (content.getSubstance());
		if (doc == null)
			return null;

		// Matches the same DOCCHANNEL and exactly the same PUBLISHDATE string; 0 is the fallback
		// passed for a missing DOCCHANNEL.
		int nMainDocId = getMainId(doc.getPropertyAsInt("DOCCHANNEL", 0), doc.getPropertyAsString("PUBLISHDATE"));
		// 0 covers both "no main page" and "lookup failed", since getMainId reports the two cases
		// the same way.
		if (nMainDocId == 0)
			return null;

		// 取得主版面下的指定mode附件
		WCMFilter filter = new WCMFilter("", "APPDOCID=? and APPFLAG=?", "");
		filter.addSearchValues(nMainDocId);

		String mode = _context.getAttribute("MODE");
		// The values are bound in order, APPDOCID then APPFLAG. MODE PDF in any case selects flag
		// 10; every other value, including PIC or an absent MODE, selects 20.
		if ("pdf".equalsIgnoreCase(mode))
			filter.addSearchValues(10);
		else
			filter.addSearchValues(20);

		// Only the first matching attachment is used, even if the main page has several of that
		// kind.
		filter.setMaxRowNumber(1);

		Appendixes appendixes = new Appendixes(null);
		appendixes.open(filter);

		// With no attachment the tag outputs nothing. Otherwise NAMEONLY=true asks the generator
		// for mode 1 and anything else for mode 2, and the one generated string is the tag's whole
		// output.
		if (appendixes.isEmpty()) {
			return null;
		}

		// 输出模式
		int nReturnMode = _context.getAttribute("NAMEONLY", false) ? 1 : 2;

		// 输出内容
		return new String[] { WCMAppendixGenerator.generateAppendix(
				(Appendix) appendixes.getAt(0), (IPublishContent) content,
				_context, nReturnMode) };
	}

	/**
	 * Returns the DOCID of the ISPAGEIMG=1 document in the given channel with exactly the given
	 * publish date. It returns 0 when there is none or when any exception occurs, and the
	 * exception is logged. setMaxRows(1) limits the result to one row, so if several documents
	 * qualify, the database decides which is returned.
	 */
	private int getMainId(int nDocChannel, String sPubDate) {
		String sql = "select DOCID from WCMDOCUMENT where DOCCHANNEL=? and PUBLISHDATE=? and ISPAGEIMG=1";

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		DBManager dbman = DBManager.getDBManager();
		try {
			conn = dbman.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, nDocChannel);
			pstmt.setString(2, sPubDate);
			pstmt.setFetchSize(1);
			pstmt.setMaxRows(1);
			rs = pstmt.executeQuery();

			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} catch (Exception e) {
			LOG.error("failed to get main page docid.", e);
			return 0;
		} finally {
			// Closes in reverse order of opening and hands the connection back through
			// DBManager.freeConnection on every path, early returns included; close failures are
			// ignored so they cannot replace the result.
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
				}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception e) {
				}
			if (conn != null)
				dbman.freeConnection(conn);
		}
	}
}
