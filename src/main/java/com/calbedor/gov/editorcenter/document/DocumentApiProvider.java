/*
 * Document API provider whose real work is two lookups: the DOCIDs of all published documents
 * under a site or channel, and the channel document published at a given URL. Every abstract
 * status getter returns an empty array, and every operation-type and operation-key getter returns
 * null. The attachment and right hooks have empty bodies.
 */
package com.calbedor.gov.editorcenter.document;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

public class DocumentApiProvider extends AbstractDocumentServiceProvider {
	private static Logger logger = Logger.getLogger(DocumentApiProvider.class);

	/**
	 * Document manager obtained from DreamFactory by the id "IGovDocumentMgr" when the provider is
	 * created.
	 */
	private IGovDocumentMgr govDocumentMgr = (IGovDocumentMgr) DreamFactory.createObjectById("IGovDocumentMgr");

	/**
	 * 查询栏目/站点下所有已发布文档的DOCID
	 * 
	 * @param _oMethodContext
	 * @return
	 * @throws Exception
	 */
	public ApiResult queryAllPublishedDocIds(MethodContext _oMethodContext) throws Exception {
		// The host site or channel and an extra filter over the WCMCHNLDOC table are both built
		// from the request parameters. They are then passed, with the login user, to the manager's
		// published-document query.
		BaseChannel siteOrChannel = WCMAJAXServiceHelper.makeHost(_oMethodContext);
		WCMFilter wcmFilter = WCMServiceHelper.makeExtraWCMFilter(_oMethodContext, "WCMCHNLDOC");

		ChnlDocs chnlDocs = govDocumentMgr.queryAllPublishedDocs(ContextHelper.getLoginUser(), siteOrChannel,
				wcmFilter);

		// Only the document ids are returned, as the string produced by getDocIdsAsString, not the
		// channel document objects.
		return new ApiResult().data(chnlDocs.getDocIdsAsString());
	}

	/**
	 * 根据发布后的URL地址获取文档的信息
	 * 
	 * @param oMethodContext
	 * @return
	 * @throws WCMException
	 */
	public ChnlDoc findDocumentByUrl(MethodContext oMethodContext) throws WCMException {
		String url = oMethodContext.getValue("URL");
		// The URL is bound as a query parameter rather than joined into the condition text, and
		// surrounding whitespace is trimmed first.
		WCMFilter wcmFilter = new WCMFilter("WCMCHNLDOC", " DOCPUBURL = ? ", "");
		wcmFilter.addSearchValues(url.trim());
		ChnlDocs chnlDocs = ChnlDocs.openWCMObjs(null, wcmFilter);
		ChnlDoc chnlDoc = null;
		// If several documents are published at the same URL, only the first one in the returned
		// list is used; if there is no match, null is returned.
		if (!chnlDocs.isEmpty()) {
			chnlDoc = (ChnlDoc) chnlDocs.getAt(0);
			Document document = chnlDoc.getDocument();
			// The document title is copied onto the channel document as the extended property
			// DOCTITLE, so it travels with the returned object.
			chnlDoc.setExtProperty("DOCTITLE", document.getTitle());
		}
		return chnlDoc;
	}

	@Override
	int[] getDocStatusOfDaibian() {
		// The status getters return empty arrays rather than null.
		return new int[0];
	}

	@Override
	int[] getDocStatusOfDaishen() {
		return new int[0];
	}

	@Override
	int[] getDocStatusOfDaiqian() {
		return new int[0];
	}

	@Override
	int[] getDocStatusOfYiqianfa() {
		return new int[0];
	}

	@Override
	int[] getDocStatusOfTimedPublish() {
		return new int[0];
	}

	@Override
	int[] getDocStatusOfRecycled() {
		return new int[0];
	}

	/**
	 * Operation types and keys are all null for this provider.
	 */
	@Override
	String getOprTypeOfDaibian() {
		return null;
	}

	@Override
	String getOprTypeOfDaishen() {
		return null;
	}

	@Override
	String getOprTypeOfDaiqian() {
		return null;
	}

	@Override
	String getOprTypeOfYiqianfa() {
		return null;
	}

	@Override
	String getOprTypeOfTimedPublish() {
		return null;
	}

	@Override
	String getOprTypeOfRecycled() {
		return null;
	}

	@Override
	String getOprKeyOfSongshen() {
		return null;
	}

	@Override
	String getOprKeyOfDaishenSongQian() {
		return null;
	}

	@Override
	String getOprKeyOfDaibianSongQian() {
		return null;
	}

	/**
	 * No attachment handling here, and no right checks when finding or removing a document: these
	 * hooks do nothing.
	 */
	@Override
	void handleAttachment(MetaViewData oViewData, MethodContext _oMethodContext) throws Exception {

	}

	@Override
	void rightOnFindDocument(User loginUser, ChnlDoc chnlDoc, Channel channel, Document document) throws Exception {

	}

	@Override
	void rightOnRemoveDocument(User loginUser, ChnlDoc chnlDoc, Document document, Channel channel) throws Exception {

	}

}
