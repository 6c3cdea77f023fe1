/*
 * App-channel variant of the document service. It gives the abstract provider the app status
 * codes, "app."-prefixed operation types and keys, and the app rules for attachments, viewing and
 * removal. The status getters return the DocStatusEnum arrays: DAIBIAN {1, 2}, DAISHEN {18},
 * DAIQIAN {16} and YIQIANFA {10}. Both right hooks accept a user who is an administrator or who
 * holds the operation on either the module right object or the channel document; any other user
 * has the denial logged and gets an AuthError. saveDocumentInApp adds a focus-image check in front
 * of the inherited save.
 */
package com.calbedor.gov.editorcenter.document;

import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.util.CMyString;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;

import org.apache.log4j.Logger;

public class AppDocumentServiceProvider extends AbstractDocumentServiceProvider {
	private static Logger logger = Logger.getLogger(AppDocumentServiceProvider.class);

	@Override
	int[] getDocStatusOfDaibian() {
		return DocumentConstants.DocStatusEnum.DAIBIAN.value;
	}

	@Override
	int[] getDocStatusOfDaishen() {
		return DocumentConstants.DocStatusEnum.DAISHEN.value;
	}

	@Override
	int[] getDocStatusOfDaiqian() {
		return DocumentConstants.DocStatusEnum.DAIQIAN.value;
	}

	@Override
	int[] getDocStatusOfYiqianfa() {
		return DocumentConstants.DocStatusEnum.YIQIANFA.value;
	}

	@Override
	int[] getDocStatusOfTimedPublish() {
		// Timed publish and recycle bin each use a single fixed code, 88888 and -99999, rather
		// than a DocStatusEnum array.
		return new int[] { 88888 };
	}

	@Override
	int[] getDocStatusOfRecycled() {
		return new int[] { -99999 };
	}

	@Override
	String getOprTypeOfDaibian() {
		return "app.daibian";
	}

	@Override
	String getOprTypeOfDaishen() {
		return "app.daishen";
	}

	@Override
	String getOprTypeOfDaiqian() {
		return "app.daiqian";
	}

	@Override
	String getOprTypeOfYiqianfa() {
		return "app.yifa";
	}

	@Override
	String getOprTypeOfTimedPublish() {
		return "app.timedpublish";
	}

	@Override
	String getOprTypeOfRecycled() {
		return "app.recyclebin";
	}

	@Override
	String getOprKeyOfSongshen() {
		return "app.daibian.songshen";
	}

	@Override
	String getOprKeyOfDaishenSongQian() {
		return "app.daishen.songqian";
	}

	@Override
	String getOprKeyOfDaibianSongQian() {
		return "app.daibian.songqian";
	}

	@Override
	void handleAttachment(MetaViewData oViewData, MethodContext _oMethodContext) throws Exception {
		// Pictures, files and videos are processed in turn by the inherited dowithDocAppendix,
		// each with its field name and the type code 20, 10 or 50 passed through unchanged.
		dowithDocAppendix(oViewData, _oMethodContext, "DocRelPic", 20);
		dowithDocAppendix(oViewData, _oMethodContext, "DocRelFile", 10);
		dowithDocAppendix(oViewData, _oMethodContext, "DocRelVideo", 50);
		dowithDocRelNews(oViewData, _oMethodContext);
		dowithOtherPublish(oViewData, _oMethodContext);
		// Called only after all five steps above have run on oViewData.
		m_oGovDocumentMgr.updateThumbAndAttachField(oViewData);
		// Sets output flags on WCMJSONHelper for the reply: page info is turned off, and the
		// all-appendix, related-news and other-publish fields are each marked with the string
		// "true".
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.ALLAPPENDIX, Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.DOCRELNEWS, Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OTHERPUBLISH, Boolean.TRUE.toString());
	}

	@Override
	void rightOnFindDocument(User loginUser, ChnlDoc chnlDoc, Channel channel, Document document) throws Exception {
		// The operation type is derived from the document's current status, so the right needed to
		// view it changes as the status changes.
		String sOprType = toOprType(chnlDoc.getStatusId());
		// Any one of three conditions is enough: the user is an administrator, holds the right on
		// the module object, or holds it on this channel document; later AuthServer calls are
		// skipped once an earlier condition succeeds.
		if (!loginUser.isAdministrator()//管理员拥有所有权限
				&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), sOprType)
				&& !m_oAuthServer.hasRight(loginUser, chnlDoc, sOprType)) {
			LogAuthUtil.logAuthError(chnlDoc, sOprType);
			throw new AuthError(I18NMessageProperties.get("DocumentServiceProvider.no.right.browse.document.of.channel",
					channel.getName(), document.getTitle()));
		}
		// Flags are set only after the check passes; unlike handleAttachment, this also marks the
		// related-news document title field.
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.ALLAPPENDIX, Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.DOCRELNEWS, Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.DOCRELNEWS_RELDOCTITLE, Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OTHERPUBLISH, Boolean.TRUE.toString());
	}

	@Override
	void rightOnRemoveDocument(User loginUser, ChnlDoc chnlDoc, Document document, Channel channel) throws Exception {
		// Removal always requires the fixed key "app.daibian.remove", whatever status the document
		// is in.
		String oprKey = "app.daibian.remove";
		if (!loginUser.isAdministrator()
				&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
				&& !m_oAuthServer.hasRight(loginUser, chnlDoc, oprKey)) {
			LogAuthUtil.logAuthError(chnlDoc, oprKey);
			throw new AuthError(I18NMessageProperties
					.get("WebDocumentServiceProvider.no.right.remove.document", chnlDoc.getChannelId()));
		}
		// The status test comes after the right check, so a user without the right gets the
		// no-right error before any status is looked at; a status that isDocStatusNotPub rejects
		// gives the remove-failure error.
		int nStatusId = chnlDoc.getStatusId();
		boolean docStatus = isDocStatusNotPub(nStatusId);
		if (!docStatus) {
			throw new AuthError(
					I18NMessageProperties.get("WebDocumentServiceProvider.fail.remove.document", document.getTitle()));
		}
	}

	public ApiResult saveDocumentInApp(MethodContext _oMethodContext) throws Exception {
		// Only ISFOCUSIMAGE equal to 1 triggers the check; a missing value defaults to 0, and 0 or
		// any other value skips it.
		int isfocusimage = _oMethodContext.getValue("ISFOCUSIMAGE", 0);
		if (isfocusimage == 1) {
			String focusimagetitle = _oMethodContext.getValue("FOCUSIMAGETITLE");
			String focusimage = _oMethodContext.getValue("FOCUSIMAGE");
			// The focus image and its title must both be non-empty; otherwise the method throws
			// before anything is saved.
			if (CMyString.isEmpty(focusimage) || CMyString.isEmpty(focusimagetitle)) {
				throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.invalid.app.save.parameter"));
			}
		}
		// Saving, and any validation it does, is delegated to the inherited saveDocument; the
		// saved record is returned as the API data.
		MetaViewData oMetaViewData = saveDocument(_oMethodContext);
		return new ApiResult().data(oMetaViewData);
	}
}
