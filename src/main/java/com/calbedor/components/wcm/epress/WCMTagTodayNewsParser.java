/*
 * Implements the TRS_TODAYNEWS publishing tag. It lists the documents in the current content's
 * original channel that have the same publish date and a publishable status. Both content-lookup
 * hooks first require the enclosing host to be a content item, then take one of two routes. When
 * CHNLDOCSYNCED is true, getWithChnlDoc queries channel-document rows alone and loads the matching
 * documents by id. Otherwise makeFilter builds a joined document/channel-document filter, merges
 * in the caller's filter and opens Documents with it. Both routes order by DOCORDERPRI and then
 * DOCORDER, descending, and ask IFolderPubStatusCacheMgr which statuses may be published.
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
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserDocuments;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.Iterator;

public class WCMTagTodayNewsParser extends WCMTagParserDocuments {
	/**
	 * Built on the first getBeanInfo call, then shared by every instance of this parser.
	 */
	private static TagBeanInfo s_tagBeanInfo = null;

	public TagBeanInfo getBeanInfo() {
		if (s_tagBeanInfo == null) {
			TagBeanInfo tagBeanInfo = new TagBeanInfo();
			tagBeanInfo.setName("TRS_TODAYNEWS");
			tagBeanInfo.setDesc("TRS_TODAYNEWS");
			TagBeanAttrInfo syncedAttrInfo = new TagBeanAttrInfo();
			syncedAttrInfo.setName("CHNLDOCSYNCED");
			syncedAttrInfo.setDefaultValue("基本属性同步到chnldoc");
			syncedAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
			syncedAttrInfo.setDefaultValue("false");
			tagBeanInfo.addAttrInfo(syncedAttrInfo);
			// inherit the attributes of the documents tag
			Iterator iterator = super.getBeanInfo().getAttrInfos();
			while (iterator.hasNext()) {
				TagBeanAttrInfo attrInfo = (TagBeanAttrInfo) iterator.next();
				tagBeanInfo.addAttrInfo(attrInfo);
			}

			s_tagBeanInfo = tagBeanInfo;
		}
		return s_tagBeanInfo;
	}

	protected IPublishElements getPublishedContentsInCurrentFolder(PublishTagContext context,
			WCMFilter filter) throws WCMException {
		try {
			IPublishElement upperHost = context.getUpperHost();
			// Without a content host there is no channel or publish date to match, so null is
			// returned instead of an element list.
			if (upperHost == null || !(upperHost instanceof IPublishContent))
				return null;
			// When the attribute is true, the channel-document route is taken, and the caller's
			// filter contributes only its select list.
			if (context.getAttribute("chnldocsynced", false))
				return getWithChnlDoc(context, filter, (IPublishContent) upperHost);
			WCMFilter documentFilter = makeFilter(context, filter, (IPublishContent) upperHost);
			Documents documents = new Documents(null);
			documents.open(documentFilter);
			return PublishElementFactory.makeElementsFrom(documents);
		} catch (Exception e) {
			throw new WCMException((new StringBuilder()).append("获取[")
					.append(getCurrFolder(context).getInfo()).append("]的数据失败!").toString(), e);
		}
	}

	/**
	 * Runs the same lookup as getPublishedContentsInCurrentFolder, so this tag returns the same
	 * set for both hooks.
	 */
	protected IPublishElements getAllContentsInCurrentFolder(PublishTagContext context, WCMFilter filter)
			throws WCMException {
		try {
			IPublishElement upperHost = context.getUpperHost();
			if (upperHost == null || !(upperHost instanceof IPublishContent))
				return null;
			if (context.getAttribute("chnldocsynced", false))
				return getWithChnlDoc(context, filter, (IPublishContent) upperHost);
			WCMFilter documentFilter = makeFilter(context, filter, (IPublishContent) upperHost);
			Documents documents = new Documents(null);
			documents.open(documentFilter);
			return PublishElementFactory.makeElementsFrom(documents);
		} catch (WCMException e) {
			throw e;
		} catch (Exception e) {
			throw new WCMException((new StringBuilder()).append("获取[")
					.append(getCurrFolder(context).getInfo()).append("]的数据失败!").toString(), e);
		}
	}

	private IPublishElements getWithChnlDoc(PublishTagContext context, WCMFilter filter,
			IPublishContent content) throws WCMException {
		IPublishFolder originalHome = content.getOriginalHome();
		// The where clause is assembled in buffer and set at the end; the caller's filter is never
		// merged here.
		WCMFilter chnlDocFilter = new WCMFilter("", "", "DOCORDERPRI desc,DOCORDER desc");
		StringBuffer buffer = new StringBuffer(64);
		buffer.append("DOCCHANNEL=? AND ");
		chnlDocFilter.addSearchValues(0, originalHome.getId());
		// The host's own PUBLISHDATE is matched by equality, so only documents stored with exactly
		// that value qualify.
		String publishDate = content.getSubstance().getPropertyAsString("PUBLISHDATE");
		buffer.append("ISPAGEIMG=0");
		buffer.append(" AND PUBLISHDATE=?");
		chnlDocFilter.addSearchValues(1, publishDate);
		IPublishFolder root = originalHome.getRoot();
		IFolderPubStatusCacheMgr statusCacheMgr = (IFolderPubStatusCacheMgr) DreamFactory
				.createObjectById("IFolderPubStatusCacheMgr");
		int statuses[] = statusCacheMgr.findStatusesCanDoPub(root.getType(), root.getId());
		// Each allowed status gets its own placeholder and one search value; for example, statuses
		// [10, 12] give " AND DOCSTATUS in(?,?)". If no statuses are reported, the literal 10 is
		// written directly into the SQL.
		if (statuses != null && statuses.length != 0) {
			buffer.append(" AND DOCSTATUS in(?");
			chnlDocFilter.addSearchValues(statuses[0]);
			int length = statuses.length;
			for (int j = 1; j < length; j++) {
				buffer.append(",?");
				chnlDocFilter.addSearchValues(statuses[j]);
			}

			buffer.append(")");
		} else {
			buffer.append(" AND DOCSTATUS=");
			buffer.append(10);
		}
		chnlDocFilter.setWhere(buffer.toString());
		// Only the record id and document id are fetched, since the documents themselves are
		// loaded by id below.
		chnlDocFilter.setSelect("RECID,DOCID");
		ChnlDocs chnlDocs = new ChnlDocs(null);
		chnlDocs.open(chnlDocFilter);
		if (chnlDocs.isEmpty())
			return null;
		// The buffer is reused to collect document ids; for example, ids 5 and 9 give ",5,9", and
		// substring(1) yields "5,9".
		buffer.setLength(0);
		int size = chnlDocs.size();
		for (int l = 0; l < size; l++) {
			ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt(l);
			if (chnlDoc == null)
				continue;
			buffer.append(',').append(chnlDoc.getDocId());
		}

		// If every row was null, there are no ids to look up.
		if (buffer.length() == 0)
			return null;
		Documents documents = Documents.findByIds(null, buffer.substring(1));
		if (filter != null && !CMyString.isEmpty(filter.getSelect()))
			documents.setSelect(filter.getSelect());
		return PublishElementFactory.makeElementsFrom(documents);
	}

	private WCMFilter makeFilter(PublishTagContext context, WCMFilter filter,
			IPublishContent content) throws WCMException {
		IPublishFolder originalHome = content.getOriginalHome();
		// Joins WCMDOCUMENT to WCMCHNLDOC on DOCID and keeps only channel-document rows whose
		// CHNLID equals their DOCCHANNEL.
		WCMFilter documentFilter = new WCMFilter("WCMDOCUMENT,WCMCHNLDOC", "",
				"WCMCHNLDOC.DOCORDERPRI desc,WCMCHNLDOC.DOCORDER desc");
		StringBuffer buffer = new StringBuffer(64);
		buffer.append("wcmchnldoc.DocChannel=? AND ");
		documentFilter.addSearchValues(0, originalHome.getId());
		String publishDate = content.getSubstance().getPropertyAsString("PublishDate");
		buffer.append("ISPAGEIMG=0");
		buffer.append(" AND PublishDate=?");
		documentFilter.addSearchValues(1, publishDate);
		IPublishFolder root = originalHome.getRoot();
		IFolderPubStatusCacheMgr statusCacheMgr = (IFolderPubStatusCacheMgr) DreamFactory
				.createObjectById("IFolderPubStatusCacheMgr");
		int statuses[] = statusCacheMgr.findStatusesCanDoPub(root.getType(), root.getId());
		if (statuses != null && statuses.length != 0) {
			buffer.append(" AND WCMDocument.DocStatus in(?");
			documentFilter.addSearchValues(statuses[0]);
			int length = statuses.length;
			for (int j = 1; j < length; j++) {
				buffer.append(",?");
				documentFilter.addSearchValues(statuses[j]);
			}

			// Unlike the channel-document route, both branches end with AND so the join conditions
			// appended next can follow.
			buffer.append(") AND ");
		} else {
			buffer.append(" AND WCMDocument.DocStatus=");
			buffer.append(10);
			buffer.append(" AND ");
		}
		buffer.append("WCMCHNLDOC.CHNLID=WCMCHNLDOC.DOCCHANNEL ");
		buffer.append("and WCMCHNLDOC.DOCID=WCMDOCUMENT.DOCID");
		documentFilter.setWhere(buffer.toString());
		// The caller's filter is merged in only after this method's where clause is set.
		documentFilter.mergeWith(filter);
		return documentFilter;
	}
}
