/*
 * Lists e-paper articles for one layout page and one issue date, reusing the documents tag it
 * extends and overriding its two content fetches. Both fetches first store the host document's
 * publish date as the page-context attribute HISTORYDATE. makeFilter or getWithChnlDoc then read
 * it back: HISTORYDATE wins over the PUBLISHDATE attribute, which wins over today's date. MAINPAGE
 * selects the main layout document (ISPAGEIMG=1) instead of ordinary articles, and DOCNUM caps the
 * count. CHNLDOCSYNCED swaps the joined query for a two-step lookup of channel-document rows, then
 * documents by id.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserDocuments;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.Iterator;

/**
 * 电子报刊 按照链接版面和发布期号来显示文章列表
 */
public class WCMTagParserEPressNews extends WCMTagParserDocuments {
	/**
	 * Shared cache of the attribute description, built on the first getBeanInfo call.
	 */
	private static TagBeanInfo s_tagBeanInfo = null;

	@Override
	public TagBeanInfo getBeanInfo() {
		if (s_tagBeanInfo == null) {

			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_EPRESSNEWS");
			tbi.setDesc("TRS_EPRESSNEWS");

			TagBeanAttrInfo tbai = new TagBeanAttrInfo();
			tbai.setName("ID");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("OWNER");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("PUBLISHDATE");
			tbai.setDesc("PUBLISHDATE");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("0");
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("MAINPAGE");
			tbai.setDefaultValue("是否为主版面");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("CHNLDOCSYNCED");
			tbai.setDefaultValue("基本属性同步到chnldoc");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);

			// Inherited attributes are copied in after the four e-paper ones and before DOCNUM, so
			// the combined list keeps that order.
			Iterator itr = super.getBeanInfo().getAttrInfos();
			while (itr.hasNext())
				tbi.addAttrInfo((TagBeanAttrInfo) itr.next());

			tbai = new TagBeanAttrInfo();
			tbai.setName("DOCNUM");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);

			s_tagBeanInfo = tbi;
		}
		return s_tagBeanInfo;
	}

	@Override
	protected IPublishElements getPublishedContentsInCurrentFolder(
			PublishTagContext _context, WCMFilter _filter) throws WCMException {
		try {
			IPublishFolder folder = getCurrFolder(_context);
			if (folder == null)
				return null;

			// 获取当前的历史PUBLISHDATE
			IPublishElement host = _context.getUpperHost();
			// HISTORYDATE must be set before the filter is built, because makeFilter and
			// getWithChnlDoc read the date from the page context, not from the host.
			if ((host != null) && (host instanceof IPublishContent)) {
				Document doc = (Document) (host.getSubstance());
				_context.getPageContext().setExtraAttribute("HISTORYDATE",
						doc.getPropertyAsString("PublishDate"));
			}

			// This path passes _bAll false, so only documents with status 10 are listed.
			if (_context.getAttribute("chnldocsynced", false))
				return getWithChnlDoc(_context, _filter, folder, false);

			WCMFilter filter = makeFilter(_context, _filter, folder, false);
			Documents docs = new Documents(null);
			docs.open(filter);

			// 有限制输出
			int nMaxNum = _context.getAttribute("DOCNUM", 0);
			// Trims from the end, so the first DOCNUM documents in DOCORDERPRI/DOCORDER order
			// remain; e.g. 8 results with DOCNUM=5 remove indexes 7, 6 and 5. A DOCNUM of 0 or an
			// absent DOCNUM keeps all.
			if ((nMaxNum > 0) && (docs.size() > nMaxNum)) {
				for (int i = docs.size(); i > nMaxNum; i--) {
					docs.removeAt(i - 1, false);
				}
			}
			return PublishElementFactory.makeElementsFrom(docs);
		} catch (Exception e) {
			// Any failure, WCMException included, is wrapped with the folder's info; getCurrFolder
			// is called again to build the message.
			throw new WCMException("获取[" + getCurrFolder(_context).getInfo()
					+ "]的数据失败!", e);
		}
	}

	/**
	 * Same steps as getPublishedContentsInCurrentFolder except that _bAll is true, so any status
	 * the root folder may publish is accepted. Here a WCMException is rethrown unwrapped and only
	 * other exceptions are wrapped.
	 */
	protected IPublishElements getAllContentsInCurrentFolder(
			PublishTagContext _tagContext, WCMFilter _filter)
			throws WCMException {
		try {
			// 获取当前正被处理的容器（频道或者栏目）
			IPublishFolder folder = getCurrFolder(_tagContext);
			if (folder == null)
				return null;

			// 获取当前的历史PUBLISHDATE
			IPublishElement host = _tagContext.getUpperHost();
			if ((host != null) && (host instanceof IPublishContent)) {
				Document doc = (Document) (host.getSubstance());
				_tagContext.getPageContext().setExtraAttribute("HISTORYDATE",
						doc.getPropertyAsString("PublishDate"));
			}

			if (_tagContext.getAttribute("chnldocsynced", false))
				return getWithChnlDoc(_tagContext, _filter, folder, true);

			WCMFilter filter = makeFilter(_tagContext, _filter, folder, true);
			Documents docs = new Documents(null);
			docs.open(filter);

			// 有限制输出
			int nMaxNum = _tagContext.getAttribute("DOCNUM", 0);
			if ((nMaxNum > 0) && (docs.size() > nMaxNum)) {
				for (int i = docs.size(); i > nMaxNum; i--) {
					docs.removeAt(i - 1, false);
				}
			}
			return PublishElementFactory.makeElementsFrom(docs);
		} catch (WCMException e) {
			throw e;
		} catch (Exception e) {
			throw new WCMException("获取[" + getCurrFolder(_tagContext).getInfo()
					+ "]的数据失败!", e);
		}
	}

	/**
	 * First reads RECID and DOCID of matching channel-document rows, ordered by DOCORDERPRI then
	 * DOCORDER descending, then loads those documents through Documents.findByIds. Only _filter's
	 * select list is applied; its where conditions are not used on this path. Returns null when no
	 * rows match.
	 */
	private IPublishElements getWithChnlDoc(PublishTagContext _tagContext,
			WCMFilter _filter, IPublishFolder _folder, boolean _bAll)
			throws WCMException {
	
		// 第一步 取频道文档记录
		WCMFilter filter = new WCMFilter("", "",
				"DOCORDERPRI desc,DOCORDER desc");
		StringBuffer buff = new StringBuffer(64);

		buff.append("DOCCHANNEL=? AND ");
		// Values are bound in the order the conditions are written: channel id at 0, publish date
		// at 1, then any status values appended.
		filter.addSearchValues(0, _folder.getId());

		buff.append("ISPAGEIMG=");
		if ("true".equals(_tagContext.getAttribute("MAINPAGE"))) {
			buff.append(1);
			// Main page mode expects one row, but a positive DOCNUM later replaces this limit.
			filter.setMaxRowNumber(1);
		} else
			buff.append(0);
		filter.setSelect("RECID,DOCID");
		// 发布日期优先取宿主文档的历史日期，其次取PUBLISHDATE属性，否则为当前日期
		String sPublishDate = _tagContext.getAttribute("PUBLISHDATE");
		String sHistoryDate = (String) (_tagContext.getPageContext()
				.getExtraAttribute("HISTORYDATE"));

		// A date that fails to parse is ignored and the next source is not tried; a non-empty
		// HISTORYDATE hides the PUBLISHDATE attribute entirely.
		CMyDateTime dtPublishDate = CMyDateTime.now();
		if (!CMyString.isEmpty(sHistoryDate)) {
			try {
				dtPublishDate.setDateTimeWithString(sHistoryDate);
			} catch (Exception e) {
			}
		} else if (!CMyString.isEmpty(sPublishDate)) {
			try {
				dtPublishDate.setDateTimeWithString(sPublishDate);
			} catch (Exception e) {
			}
		}

		// The date is compared as a yyyy.MM.dd string, so any time part is dropped.
		buff.append(" AND PUBLISHDATE=?");
		filter.addSearchValues(1, dtPublishDate
				.toString("yyyy.MM.dd"));

		if (_bAll) {
			// 取得发布目录
			IPublishFolder root = _folder.getRoot();

			// 取得发布目录可发布的状态
			IFolderPubStatusCacheMgr manager = (IFolderPubStatusCacheMgr) (DreamFactory
					.createObjectById("IFolderPubStatusCacheMgr"));
			int[] arStatusCanPub = manager.findStatusesCanDoPub(root.getType(),
					root.getId());
			// With no publishable statuses for the root folder, the query falls back to status 10;
			// otherwise it gets one placeholder per status, e.g. two statuses give in(?,?).
			if ((arStatusCanPub == null) || (arStatusCanPub.length == 0)) {
				buff.append(" AND DOCSTATUS=");
				buff.append(10);
			} else {
				buff.append(" AND DOCSTATUS in(?");
				filter.addSearchValues(arStatusCanPub[0]);
				for (int i = 1, len = arStatusCanPub.length; i < len; i++) {
					buff.append(",?");
					filter.addSearchValues(arStatusCanPub[i]);
				}
				buff.append(")");
			}
		} else {
			buff.append(" AND DOCSTATUS=");
			buff.append(10);
		}

		// 输出条件
		filter.setWhere(buff.toString());

		int nMaxNum = _tagContext.getAttribute("DOCNUM", 0);
		if (nMaxNum > 0)
			filter.setMaxRowNumber(nMaxNum);

		ChnlDocs chnldocs = new ChnlDocs(null);
		chnldocs.open(filter);

		if (chnldocs.isEmpty()) {
			return null;
		}

		// Reuses the buffer to build a comma-separated id list with a leading comma, which
		// substring(1) strips: ids 12 and 15 give ",12,15", then "12,15". Null entries are
		// skipped, and if all are null the method returns null.
		buff.setLength(0);
		int size = chnldocs.size();
		for (int i = 0; i < size; i++) {
			ChnlDoc chnldoc = (ChnlDoc) chnldocs.getAt(i);
			if (chnldoc != null)
				buff.append(',').append(chnldoc.getDocId());
		}

		if (buff.length() == 0)
			return null;

		// 第二步 查主表
		Documents docs = Documents.findByIds(null, buff.substring(1));
		if ((_filter != null) && (!CMyString.isEmpty(_filter.getSelect())))
			docs.setSelect(_filter.getSelect());

		return PublishElementFactory.makeElementsFrom(docs);
	}

	/**
	 * Builds the joined WCMDOCUMENT/WCMCHNLDOC filter with the same channel, ISPAGEIMG, date and
	 * status rules as getWithChnlDoc, then adds modal=1 and the DOCID join. Each status branch
	 * ends with " AND " so the fixed tail can follow. With _bAll false, the where clause ends
	 * "PublishDate=? AND WCMDocument.DocStatus=10 AND modal=1 and
	 * WCMCHNLDOC.DOCID=WCMDOCUMENT.DOCID".
	 */
	private WCMFilter makeFilter(PublishTagContext _tagContext,
			WCMFilter _filter, IPublishFolder _folder, boolean _bAll)
			throws WCMException {
		WCMFilter filter = new WCMFilter("WCMDOCUMENT,WCMCHNLDOC", "",
				"WCMCHNLDOC.DOCORDERPRI desc,WCMCHNLDOC.DOCORDER desc");
		StringBuffer buff = new StringBuffer(64);

		buff.append("wcmchnldoc.DocChannel=? AND ");
		filter.addSearchValues(0, _folder.getId());

		buff.append("ISPAGEIMG=");
		if ("true".equals(_tagContext.getAttribute("MAINPAGE"))) {
			buff.append(1);
			filter.setMaxRowNumber(1);
			// The main page needs only its publish date and attribute columns, and at most one
			// row.
			filter.setSelect("PublishDate,Attribute");
		} else
			buff.append(0);

		// 发布日期优先取宿主文档的历史日期，其次取PUBLISHDATE属性，否则为当前日期
		String sPublishDate = _tagContext.getAttribute("PUBLISHDATE");
		String sHistoryDate = (String) (_tagContext.getPageContext()
				.getExtraAttribute("HISTORYDATE"));

		CMyDateTime dtPublishDate = CMyDateTime.now();
		if (!CMyString.isEmpty(sHistoryDate)) {
			try {
				dtPublishDate.setDateTimeWithString(sHistoryDate);
			} catch (Exception e) {
			}
		} else if (!CMyString.isEmpty(sPublishDate)) {
			try {
				dtPublishDate.setDateTimeWithString(sPublishDate);
			} catch (Exception e) {
			}
		}

		buff.append(" AND PublishDate=?");
		filter.addSearchValues(1, dtPublishDate
				.toString("yyyy.MM.dd"));

		if (_bAll) {
			// 取得发布目录
			IPublishFolder root = _folder.getRoot();

			// 取得发布目录可发布的状态
			IFolderPubStatusCacheMgr manager = (IFolderPubStatusCacheMgr) (DreamFactory
					.createObjectById("IFolderPubStatusCacheMgr"));
			int[] arStatusCanPub = manager.findStatusesCanDoPub(root.getType(),
					root.getId());
			if ((arStatusCanPub == null) || (arStatusCanPub.length == 0)) {
				buff.append(" AND WCMDocument.DocStatus=");
				buff.append(10);
				buff.append(" AND ");
			} else {
				buff.append(" AND WCMDocument.DocStatus in(?");
				filter.addSearchValues(arStatusCanPub[0]);
				for (int i = 1, len = arStatusCanPub.length; i < len; i++) {
					buff.append(",?");
					filter.addSearchValues(arStatusCanPub[i]);
				}
				buff.append(") AND ");
			}
		} else {
			buff.append(" AND WCMDocument.DocStatus=");
			buff.append(10);
			buff.append(" AND ");
		}
		buff.append("modal=1 ");
		buff.append("and WCMCHNLDOC.DOCID=WCMDOCUMENT.DOCID");

		filter.setWhere(buff.toString());

		// 合并searchGroup
		filter.mergeWith(_filter);

		return filter;
	}
}
