/*
 * Handles two recycle-bin actions for video documents: deleting chosen documents by id, and
 * emptying the recycle bin of a site or channel. Both entry points check rights (right index 33)
 * first on channels or the site and then on each document, and only then pass the document set to
 * deleteFromChnldocs. That method deletes mapped documents, documents whose shared video is still
 * used elsewhere, and documents without a video locally at once. For the rest it sends one batched
 * token request to the video service through the XVideoMgr and deletes locally only documents
 * whose tokens the reply does not list as failed. It returns null when every document was deleted
 * or no token had to be sent, otherwise a Reports object.
 */
package com.calbedor.components.video.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.video.domain.DBTransfer;
import com.calbedor.components.video.domain.WCMContextHelper;
import com.calbedor.components.video.domain.XVideoMgr;
import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoRecycleServiceProvider implements ISelfDefinedServiceProvider{

	/**
	 * Log output goes to the logger named after DBTransfer, not after this class.
	 */
	private static final Logger LOG = Logger.getLogger(DBTransfer.class);
	
	/**
	 * Keys and result values read from the JSON reply to the batched delete request.
	 */
	private static final String DENIED_IP = "deniedIp";
	
	private static final String DB_ERROR = "dbError";
	
	private static final String RESULT = "result";
	
	private static final String THUMB_DELETE_FAILED = "thumbDeleteFailed";
	
	private static final String VIDEO_DELETE_FAILED = "videoDeleteFailed";
	
	private static final String OK = "ok";
	
	private static final String DENIED = "denied";
	
	/**
	 * Obtained once per instance, and used to check whether a copied video is shared and to send
	 * the delete request.
	 */
	private XVideoMgr xvideoMgr = null;
	
	public VideoRecycleServiceProvider(){
		super();
		xvideoMgr = WCMContextHelper.getXVideoMgr();
	}
	
	/**
	 * Rights are checked twice, both before anything is deleted: per channel of the given ids
	 * (skipped for administrators), then per document, where clearInSite false means only
	 * documents with their own rights are checked.
	 */
	public Reports deleteVideos(MethodContext methodContext) throws Throwable {
		User loginUser = this.getLoginUser();
		// This id string is spliced into a "RecId in(...)" clause, which is why
		// findChannelsByChnlDocIds restricts its characters.
		String ids = methodContext.getObjectIds();
		validateDeleteRight(loginUser, ids, 33, I18NMessage.get(VideoRecycleServiceProvider.class, "VideoRecycleServiceProvider.label1", "删除"));//"删除"
		ChnlDocs chnldocs = ChnlDocs.findByIds(loginUser, ids);	
		validateChnlDocsRight(loginUser, chnldocs, false);
		return deleteFromChnldocs(loginUser,chnldocs);
	}
	
	/**
	 * With a site every recycled document must grant right 33 to the user; with a channel only
	 * documents that define their own rights are checked.
	 */
	public Reports clearRecycleVideos(MethodContext _methodContext) throws Throwable{
		User loginUser = this.getLoginUser();
		BaseChannel siteOrChannel = makeCurrChannelOrSite(_methodContext);
		validateClearRight(loginUser,siteOrChannel,33, I18NMessage.get(VideoRecycleServiceProvider.class, "VideoRecycleServiceProvider.label2", "清空回收站的文档"));
		ChnlDocs chnldocs = this.chnlDocsFromSiteORChannel(siteOrChannel);
		validateChnlDocsRight(loginUser, chnldocs, siteOrChannel.isSite());
		return deleteFromChnldocs(loginUser,chnldocs);		
	}
	
	private Reports deleteFromChnldocs(User loginUser,ChnlDocs chnldocs) throws WCMException{	
		StringBuffer tokens = new StringBuffer();
		int deleteCount = 0;
		int total = chnldocs.size();
		// After each removeAt both size and i are decremented, so the element that shifts into
		// index i is not skipped; removing index 2 of 5 leaves size 4 and revisits index 2.
		for(int i=0,size=total;i<size;i++){
			ChnlDoc chnldoc = (ChnlDoc)(Object)chnldocs.getAt(i);
			if (chnldoc == null){
				continue;
			}
			if (!chnldoc.isEntity()) {
				// 映射型文档，直接统计下
				chnldocs.removeAt(i, false);
				size--;
				i--;
				chnldoc.delete(loginUser);
				deleteCount++;
			} else {
				//按文档id查询对应的视频
				List xvideos = XVideo
						.findXVideosByDocId(chnldoc.getDocId());
				// Only the first video record of the document decides whether it is kept or sent;
				// all records are deleted together later.
				if(xvideos.size() != 0){
					XVideo xvideo = (XVideo) xvideos.get(0);
					// 被引用的视频在WCM内不删除
					if(xvideo.isCopied() == 1 && xvideoMgr.isUsedByOthers(xvideo)){
						chnldocs.removeAt(i, false);
						size--;
						i--;
						delete(loginUser,chnldoc,xvideos);
						deleteCount ++;
						continue;
					}
					String srcFileName = xvideo.getSrcFileName();
					// The token is the source file name, or, when that is blank, the first 11
					// characters of the stored file name; the failure check below rebuilds it by
					// the same rule, so both must stay identical.
					if(srcFileName == null || "".equals(srcFileName.trim())){
						srcFileName = xvideo.getFileName().substring(0, 11);
					}
					tokens.append(srcFileName).append(';');
				}else{
					chnldocs.removeAt(i, false);
					size--;
					i--;
					delete(loginUser,chnldoc,xvideos);
					deleteCount ++;
				}		
			}
		}
		Reports reports = new Reports(I18NMessage.get(
				VideoRecycleServiceProvider.class,
				"VideoRecycleServiceProvider.label3", "删除视频错误"));
		// Reaching this with no tokens means every non-null document was already deleted locally,
		// so null is returned as full success.
		if(tokens.length() == 0){
			return null;
		}
		// All tokens go in one request, each followed by ';', for example "abc;def;"; a null reply
		// means the service could not be reached and no entity document is deleted.
		String responseText = xvideoMgr.sendDeleteReuqest(tokens.toString());
		if(responseText != null){
			JSONObject json = null;
			try {
				json = new JSONObject(responseText);
			} catch (JSONException e) {
				// An unparsable response is reported as a failure. The remaining entity documents
				// are left undeleted.
				LOG.error(e.getMessage(), e);
				reports.addFailedReport(e.getMessage(), null);
				return reports;
			}
			// jsonStringValue gives null for an absent key, so a reply without "result" takes the
			// non-ok branch but, lacking failure fields, deletes every sent document.
			String result = jsonStringValue(json, RESULT);
			StringBuffer failedTokens = new StringBuffer();
			// On "denied" no entity document is deleted; the message carries the deniedIp value
			// when no reason is given, otherwise a fixed invalid-client text.
			if(DENIED.equals(result)){
				String failedInfo = null;
				String reason = jsonStringValue(json, "reason");
				if(reason == null){
					failedInfo = new StringBuffer(I18NMessage
							.get(VideoRecycleServiceProvider.class,
									"VideoRecycleServiceProvider.label4",
									"WCM请求TRSVIDEO删除视频文件失败: WCM的IP["))
							.append(jsonStringValue(json, DENIED_IP)).append(
									I18NMessage.get(
											VideoRecycleServiceProvider.class,
											"VideoRecycleServiceProvider.label5",
											"]被拒绝!")).toString();
				}else{
					failedInfo = I18NMessage.get(
							VideoRecycleServiceProvider.class,
							"VideoRecycleServiceProvider.label6",
							"TRSVIDEO删除视频文件失败：非法的客户端！");
				}
				reports.addFailedReport(failedInfo, null);
				LOG.error(failedInfo);
			}else{
				// The three failure fields are concatenated without separators into failedTokens,
				// which only serves the substring test below.
				if(!OK.equals(result)){
					String videoFailed = jsonStringValue(json,
							VIDEO_DELETE_FAILED);
					String thumbFailed = jsonStringValue(json,
							THUMB_DELETE_FAILED);
					String dbError = jsonStringValue(json, DB_ERROR);
					if(videoFailed != null){
						failedTokens.append(videoFailed);
						reports.addFailedReport(new StringBuffer(
								I18NMessage
										.get(
												VideoRecycleServiceProvider.class,
												"VideoRecycleServiceProvider.label7",
												"视频删除失败，视频文件无法删除。( TOKEN : "))
								.append(videoFailed).append(" )").toString(),
								null);
					}
					if(thumbFailed != null){
						failedTokens.append(thumbFailed);
						reports.addFailedReport(new StringBuffer(
								I18NMessage
										.get(
												VideoRecycleServiceProvider.class,
												"VideoRecycleServiceProvider.label8",
												"视频删除失败，缩略图无法删除。( TOKEN ：")).append(
								thumbFailed).append(" )").toString(), null);
					}
					if(dbError != null){
						failedTokens.append(dbError);
						reports.addFailedReport(new StringBuffer(I18NMessage
								.get(
										VideoRecycleServiceProvider.class,
										"VideoRecycleServiceProvider.label9",
										"视频删除失败，TRSVIDEO数据库异常。( TOKEN ：")).append(
								dbError).append(" )").toString(), null);
					}
				}
				// From this point chnldocs holds only the entity documents whose tokens were sent,
				// because mapped, shared and video-less ones were removed in the first loop.
				if(failedTokens.length() == 0){//没有删除失败的视频，全部删除
					// Each video record is looked up again because the first loop kept no
					// per-document video list.
					for(int i=0,size=chnldocs.size();i<size;i++){
						ChnlDoc chnldoc = (ChnlDoc)(Object)chnldocs.getAt(i);
						List xvideos = XVideo.findXVideosByDocId(chnldoc.getDocId());
						this.delete(loginUser, chnldoc, xvideos);
					}
					// The whole remaining list counts, since every document in it was deleted by
					// the loop above.
					deleteCount += chnldocs.size();
				}else{
					for(int i=0,size=chnldocs.size();i<size;i++){
						ChnlDoc chnldoc = (ChnlDoc)(Object)chnldocs.getAt(i);
						List xvideos = XVideo.findXVideosByDocId(chnldoc.getDocId());
						if(xvideos.size() != 0){
							XVideo xvideo = (XVideo) xvideos.get(0);
							// This is a substring test against the concatenated failure text. A
							// video is deleted locally only when the token sent for it appears in
							// none of the failed token lists.
							String srcFileName = xvideo.getSrcFileName();
							if(srcFileName == null || "".equals(srcFileName.trim())){
								srcFileName = xvideo.getFileName().substring(0, 11);
							}
							if(failedTokens.indexOf(srcFileName) == -1){//不在删除失败列表中的视频才删除
								this.delete(loginUser, chnldoc, xvideos);
								deleteCount ++;
							}
						}
					}
				}
				// The success line is added only if something was deleted; the report title is
				// switched from the error title to a notice title.
				if(deleteCount > 0){
					reports.setTitle(I18NMessage.get(
							VideoRecycleServiceProvider.class,
							"VideoRecycleServiceProvider.label10", "删除视频提示"));
					reports.addSucessedReport(new StringBuffer(I18NMessage
							.get(
									VideoRecycleServiceProvider.class,
									"VideoRecycleServiceProvider.label11",
									"成功删除的视频个数：")).append(
							String.valueOf(deleteCount)).toString());
				}
			}
		}else{
			String failedInfo = I18NMessage
					.get(
							VideoRecycleServiceProvider.class,
							"VideoRecycleServiceProvider.label12",
							"请求TRSVIDEO服务失败，TRSVIDEO没有启动或网络访问有问题。");

			reports.addFailedReport(failedInfo, null);
			LOG.error(failedInfo);
		}
		// Example: 5 documents, 2 mapped and 3 sent, with one token failing, gives deleteCount 4,
		// so the report with one failure and count 4 is returned; with no failure the count is 5
		// and null is returned.
		return deleteCount == total ? null : reports;
	}
	
	private void delete(User loginUser,ChnlDoc chnldoc,List xvideos) throws WCMException{
		// DocId alone with modal 0 selects every ChnlDoc row of the document, whatever its modal.
		ChnlDocs chnldocs = this.getChnlDocs(chnldoc.getDocId(),0,null);//按文档id查询所有关联的ChnlDoc
		chnldocs.removeAll(true);
		chnldoc.delete(loginUser);
		for(int i = 0;i<xvideos.size();i++){
			XVideo xvideo = (XVideo)xvideos.get(i);
			if(xvideo != null){
				xvideo.delete(loginUser);
			}
		}
	}

	/**
	 * Throws a WCMException naming the user and DocId on the first document lacking right 33,
	 * which aborts the whole action before any deletion.
	 */
	private void validateChnlDocsRight(User loginUser, ChnlDocs chnldocs,
			boolean clearInSite) throws WCMException {
		if (clearInSite) {
			for (int i = 0, size = chnldocs.size(); i < size; i++) {
				ChnlDoc chnldoc = (ChnlDoc) (Object) chnldocs.getAt(i);
				if (!DocumentAuthServer.hasRight(loginUser, chnldoc,
						33))
					throw new WCMException(CMyString.format(I18NMessage
							.get(VideoRecycleServiceProvider.class,
									"VideoRecycleServiceProvider.label13",
									"您[{0}]对文档[DocId={1}]没有权限删除"),// 您[{0}]对文档[DocId={1}]没有权限删除
							new String[] { loginUser.getName(),
									String.valueOf(chnldoc.getDocId()) }));
			}
		} else {
			for (int i = 0, size = chnldocs.size(); i < size; i++) {
				ChnlDoc chnldoc = (ChnlDoc) (Object) chnldocs.getAt(i);
				if (DocumentAuthServer.isDefineRightOnDocument(chnldoc
						.getDocId())
						&& !DocumentAuthServer.hasRight(loginUser, chnldoc,
								33))
					throw new WCMException(CMyString.format(I18NMessage
							.get(VideoRecycleServiceProvider.class,
									"VideoRecycleServiceProvider.label14",
									"您[[{0}]对文档[DocId={1}]没有权限删除"),// 您[[{0}]对文档[DocId={1}]没有权限删除
							new String[] { loginUser.getName(),
									String.valueOf(chnldoc.getDocId()) }));
			}
		}
	}
	
	private ChnlDocs chnlDocsFromSiteORChannel(BaseChannel siteOrChannel) throws WCMException {
		String sQueryChnlDocsSQL = "";
		// Both clauses select documents with a negative DocStatus or Modal; the site clause also
		// requires the channel to have Status >= 0 and belong to the site.
		if (siteOrChannel.isSite()) {
			// 查询出指定站点下，所有的进入回收站的文档
			sQueryChnlDocsSQL = "(DocStatus<0 or Modal<0) and "
					+ " exists( select c.ChannelId from WCMChannel c   "
					+ "Where c.Status>=0 and c.SiteId=? and WCMChnlDoc.ChnlId=c.ChannelId)";
		} else {
			// 查询出指定栏目下进入回收站的文档
			sQueryChnlDocsSQL = "ChnlId=? and (DocStatus<0 or Modal<0)";
		}
		WCMFilter filter = new WCMFilter("WCMChnlDoc", sQueryChnlDocsSQL, "");
		// Each clause has exactly one placeholder, bound here to the site or channel id.
		filter.addSearchValues(siteOrChannel.getId());
		ChnlDocs chnlDocs = ChnlDocs.openWCMObjs(null, filter);
		return chnlDocs;
	}
	
	/**
	 * Builds the where clause from the document id and an optional modal: DocId 42 with modal 0
	 * gives "DOCID=42", with modal 2 gives "DOCID=42 AND MODAL=2".
	 */
	private ChnlDocs getChnlDocs(int _nDocId, int _nDocModal,
			WCMFilter _extraFilter) throws WCMException {
		String sWhere = new StringBuffer("DOCID=").append(_nDocId).toString();
		if (_nDocModal != 0) {
			sWhere = new StringBuffer(sWhere).append(" AND MODAL=").append(
					_nDocModal).toString();
		}
		WCMFilter filter = new WCMFilter("", sWhere, "");
		filter.mergeWith(_extraFilter);
		// 查询条件是：文档ID，以及可选的MODAL
		return ChnlDocs.openWCMObjs(getLoginUser(), filter);
	}

	private void validateClearRight(User _loginUser,
			BaseChannel _oSiteOrChannel, int _nRightIndex, String _sOperDesc)
			throws WCMException {
		// The exception text is filled with the user name, the site or channel name and the
		// operation description.
		if (!AuthServer.hasRight(_loginUser, _oSiteOrChannel, _nRightIndex)) {
			throw new WCMException(CMyString.format(I18NMessage.get(VideoRecycleServiceProvider.class, "VideoRecycleServiceProvider.label16", "对不起，您[{0}]没有权限在[{1}]上执行[{2}]操作！"),//"对不起，您[{0}]没有权限在[{1}]上执行[{2}]操作！"
					new String[] { _loginUser.getName(), _oSiteOrChannel.getName(), _sOperDesc }));
		}
	}

	private void validateDeleteRight(User _loginUser, String _sChnlDocIds,
			int _nRightIndex, String _sOperDesc) throws WCMException {
		// Administrators skip the channel check here; validateChnlDocsRight still runs afterwards.
		if (_loginUser.isAdministrator())
			return;
		Channels channels = findChannelsByChnlDocIds(_loginUser, _sChnlDocIds);
		for (int i = 0, nSize = channels.size(); i < nSize; i++) {
			Channel channel = (Channel) channels.getAt(i);
			// Null entries in the channel list are skipped.
			if (channel != null) {
				validateClearRight(_loginUser, channel, _nRightIndex,
						_sOperDesc);
			}
		}
	}

	private Channels findChannelsByChnlDocIds(User _loginUser,
			String _sChnlDocIds) throws WCMException {
		// 只允许数字ID列表拼入SQL
		if (_sChnlDocIds != null && !_sChnlDocIds.matches("[\\s\\d,\\-]*")) {
			throw new WCMException("Invalid ChnlDoc ids: " + _sChnlDocIds);
		}
		// Reads each ChnlDoc row's ChnlId under the alias ChannelId so the rows open as Channel
		// objects.
		WCMFilter filter = new WCMFilter("WCMChnlDoc", new StringBuffer(
				"RecId in(").append(_sChnlDocIds).append(")").toString(), "",
				"ChnlId As ChannelId");
		return Channels.openWCMObjs(_loginUser, filter);
	}

	private BaseChannel makeCurrChannelOrSite(MethodContext _methodContext)
			throws WCMException {
		// Both ids default to 0 when absent, so missing parameters count as not given.
		int nSiteId = _methodContext.getValue("SiteID", 0);
		int nChannelId = _methodContext.getValue("ChannelId", 0);
		// With neither id given the method returns null instead of throwing.
		if (nSiteId <= 0 && nChannelId <= 0)
			return null;
		// Giving both a site id and a channel id is rejected as ambiguous.
		if (nSiteId > 0 && nChannelId > 0)
			throw new WCMException(
					new StringBuffer(
							I18NMessage
									.get(VideoRecycleServiceProvider.class,
											"VideoRecycleServiceProvider.label20",
											"指定的参数有误！同时指定了站点ID["))
							.append(nSiteId).append(
									I18NMessage
											.get(
													VideoRecycleServiceProvider.class,
													"VideoRecycleServiceProvider.label21",
													"]和栏目ID[")).append(
							nChannelId).append("]!").toString());
		BaseChannel baseChannel = null;
		if (nSiteId > 0)
			baseChannel = WebSite.findById(nSiteId);
		if (nChannelId > 0) {
			baseChannel = Channel.findById(nChannelId);
			// cache current channel
			_methodContext.putContextCacheData("CurrChannel", baseChannel);
		}
		// An id that finds no site or channel is reported with both requested ids.
		if (baseChannel == null)
			throw new WCMException(
					new StringBuffer(
							I18NMessage
									.get(VideoRecycleServiceProvider.class,
											"VideoRecycleServiceProvider.label22",
											"指定的参数有误！没有找到指定的站点[ID=")).append(nSiteId)
							.append(
									I18NMessage
											.get(
													VideoRecycleServiceProvider.class,
													"VideoRecycleServiceProvider.label23",
													"]或栏目[ID=")).append(
							nChannelId).append("]!").toString());
		return baseChannel;
	}
	
	/**
	 * 获取当前登录用户
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
	
	/**
	 * getString throws JSONException for a missing key, which becomes null here so callers test
	 * for null instead of catching.
	 */
	private String jsonStringValue(JSONObject json,String key){
		try {
			return json.getString(key);
		} catch (JSONException e) {
			return null;
		}
	}
}
