/*
 * Deletes video documents from a recycle bin and reports how it went. The target is either a list
 * of channel-document links or every recycled link under one site or channel. Both public entry
 * points first check rights, collect the ChnlDocs and pass them to deleteFromChnldocs. That method
 * deletes plain links and shared copies right away, gathers the file tokens of the other videos,
 * and sends them in one delete request through the XVideoMgr. It then deletes only the documents
 * whose token is not named in the reply's failure text. Every record deletion goes through delete,
 * which also removes all links of the same document and its XVideo rows.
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

public class VideoRecycleServiceProviderForWCMV61 implements
		ISelfDefinedServiceProvider {

		private static final Logger LOG = Logger.getLogger(DBTransfer.class);
		/**
		 * Keys of the JSON reply to the delete request: "result" equal to "ok" means every file
		 * was removed, otherwise "videoDeleteFailed" holds the failed tokens.
		 */
		private static final String RESULT = "result";
		private static final String VIDEO_DELETE_FAILED = "videoDeleteFailed";
		private static final String OK = "ok";
		private XVideoMgr xvideoMgr = null;

		public VideoRecycleServiceProviderForWCMV61() {
			// The manager is fetched once per instance and later used both to test whether a
			// copied video is shared and to send the delete request.
			xvideoMgr = WCMContextHelper.getXVideoMgr();
		}

		/**
		 * 视频删除
		 * 
		 * @param _methodContext
		 * @input: ID：待删除的视频文档的ChnlDocId，多个文档用逗号分隔 
		 */
		public Reports deleteVideos(MethodContext _methodContext) throws Throwable {
			User loginUser = getLoginUser();
			String sChnlDocIds = _methodContext.getObjectIds();
			// Administrators skip this check; anyone else needs right index 33 on every channel
			// that owns one of the listed ids, and a non-numeric id aborts before any document is
			// loaded.
			validateDeleteRight(loginUser, sChnlDocIds, 33, I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label1", I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label62", "删除")));
			ChnlDocs chnldocs = ChnlDocs.findByIds(loginUser, sChnlDocIds);
			// With false, only documents that define their own rights are checked, and the first
			// one lacking right 33 throws, so nothing is deleted.
			validateChnlDocsRight(loginUser, chnldocs, false);
			return deleteFromChnldocs(loginUser, chnldocs);
		}
		/**
		 * 清空回收站
		 * 
		 * @param _methodContext
		 */
		public Reports clearRecycleVideos(MethodContext _methodContext)throws Throwable {
			User loginUser = getLoginUser();
			// Exactly one of SiteID and ChannelId may be given; both at once raises an error.
			BaseChannel oSiteOrChannel = this.makeCurrChannelOrSite(_methodContext);
			validateClearRight(loginUser, oSiteOrChannel, 33, I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label2", I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label63", "清空回收站的文档")));
			// The query returns links that are in the recycle bin or logically deleted.
			ChnlDocs chnldocs = this.chnlDocsFromSiteORChannel(oSiteOrChannel);
			return deleteFromChnldocs(loginUser, chnldocs);
		}
		
		/**
		 * 从ChnlDocs删除对象，已经过权限<br>
		 * 被删除的对象包括<br>
		 * 1.逻辑删除的文档<br>
		 * 2.引用文档<br>
		 * 当文档为物理文档时，将从服务器删除视频文件；删除ChnlDocs对象以及源文档WCMDocument对象
		 * 
		 * @param loginUser
		 * @param chnldocs
		 * @throws WCMException
		 */
		private Reports deleteFromChnldocs(User loginUser, ChnlDocs chnldocs)throws WCMException {
			// Because this is true, a document the user may not delete is dropped from the
			// collection and skipped instead of stopping the whole run.
			boolean bCleanAll = true;
			//将所有物理视频文档放入容器以便发送请求 
			StringBuffer sSourceFileNames = new StringBuffer();
			int nDeleted = 0;
			int nTotalSize = chnldocs.size();
			// Whenever slot i is removed, i and nSize are both decremented, so the element that
			// shifts into slot i is read next; e.g. removing slot 2 of 5 leaves 4 entries and slot
			// 2 is read again.
			for (int i = 0, nSize = nTotalSize; i < nSize; i++) {
				ChnlDoc chnldoc = (ChnlDoc) chnldocs.getAt(i);
				if(chnldoc == null){
					continue;
				}
				//检查是否经过授权，并且没有越权删除 
				if (!bCleanAll) {
					if(DocumentAuthServer.isDefineRightOnDocument(chnldoc.getDocId())
							&& !DocumentAuthServer.hasRight(loginUser, chnldoc, 33)){
						continue;
					}
				}else{
					if(!DocumentAuthServer.hasRight(loginUser, chnldoc, 33)){
						// Whatever is removed from chnldocs is left out of the second pass, which
						// deletes only what still remains in the collection.
						chnldocs.removeAt(i, false);
						--i;
						--nSize;
						continue;
					}
				}
				// A non-entity link has no video file of its own, so it is deleted at once and
				// counted.
				if (!chnldoc.isEntity()) {
					// 删除链接文档
					chnldocs.removeAt(i, false);
					--i;
					--nSize;
					chnldoc.delete(loginUser);
					++nDeleted;
					continue;
				}
				// A document with no XVideo row stays in chnldocs; it is deleted later only if the
				// server reports no failure at all.
				List videos = XVideo.findXVideosByDocId(chnldoc.getDocId());
				if(videos.size() == 0){
					continue;
				}
				// Only the first XVideo decides the copy state and the token that is sent.
				XVideo videoObj = (XVideo) videos.get(0);
				int nCopied=videoObj.isCopied();
				//处理常规拷贝文档 
				if(nCopied == 1 && xvideoMgr.isUsedByOthers(videoObj)){
					chnldocs.removeAt(i, false);
					--i;
					--nSize;
					this.delete(loginUser, chnldoc, videos);
					++nDeleted;
					continue;
				}else{
					String sCurrSrc=videoObj.getFileName();
					// With no file name there is nothing to send; the records are deleted now, but
					// the document is neither removed from chnldocs nor counted here.
					if(sCurrSrc==null){
						//此时的XVideo对象有可能是转码失败时的数据，此时不需要删除视频文件
						if(videoObj.getConvertStatus() == 0){
							this.delete(loginUser, chnldoc, videos);
							continue;
						}
						this.delete(loginUser, chnldoc, videos);
						continue;
					}
					// The token is the part after the last '/', e.g. "a/b/clip.mp4" gives
					// "clip.mp4"; tokens are joined as "clip.mp4;talk.flv;".
					sCurrSrc=sCurrSrc.substring(sCurrSrc.lastIndexOf('/')+1);					
					if(sCurrSrc!=null &&!"".equals(sCurrSrc.trim())){
						sSourceFileNames.append(sCurrSrc).append(';');
				    }
				}
 			}
			
			// The report is built before the request and is returned only when fewer documents
			// were deleted than were passed in.
			Reports reports=new Reports(I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label3", I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label64", "删除视频错误")));
			if(sSourceFileNames.length()==0){
				// When no token was collected, the request and the second pass are skipped and
				// null is returned, as on full success.
				return null;
			}
			//将属于物理视频文档的token发送给TRSVIDEO，但是这个token此时可能是集合 ;
			String sResult = xvideoMgr.sendDeleteReuqest(sSourceFileNames
					.toString());
			// A null reply is treated as the video service being unreachable and falls through to
			// the error branch.
			if (sResult != null) {
				JSONObject resultJson = null;
				try {
					// A reply that cannot be parsed is logged and reported, and no further
					// documents are deleted.
					resultJson = new JSONObject(sResult);
				} catch (JSONException e) {
					// 解析发生异常
					LOG.error(e.getMessage(), e);
					reports.addFailedReport(e.getMessage(), null);
					return reports;
				}
				//result为ok表示全部删除成功，否则videoDeleteFailed给出失败的token
				String sDeleteResult = jsonStringValue(resultJson, RESULT);
				// The buffer is cleared and reused to hold the failure text; if it is still empty
				// afterwards, no file is taken as failed.
				sSourceFileNames.delete(0,sSourceFileNames.length());
				if (!OK.equals(sDeleteResult)) {
					String sErrorInfo = jsonStringValue(resultJson,
							VIDEO_DELETE_FAILED);
					// If result is not "ok" but carries no failure field, the buffer stays empty
					// and every remaining document is deleted.
					if (sErrorInfo != null) {
						sSourceFileNames.append(sErrorInfo);
						//登记失败的token 
						reports.addFailedReport(new StringBuffer(I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label4", I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label65", "视频删除失败，视频文件无法删除。( TOKEN : "))).append(sErrorInfo).append(" )").toString(), null);
					}
				}
				if(sSourceFileNames.length() == 0){
					//没有删除失败的视频，删除所有链接记录 
					for (int i = 0, nSize=chnldocs.size(); i < nSize; i++) {
						ChnlDoc chnldoc = (ChnlDoc) chnldocs.getAt(i);
						List videos = XVideo.findXVideosByDocId(chnldoc.getDocId());
						delete(loginUser, chnldoc, videos);
					}
					nDeleted += chnldocs.size();
				}else{
					//需要过滤失败的源视频对应的链接文档，不能删除这部分链接文档
					for (int i = 0, nSize=chnldocs.size(); i < nSize; i++) {
						ChnlDoc chnldoc = (ChnlDoc) chnldocs.getAt(i);
						List videos = XVideo.findXVideosByDocId(chnldoc.getDocId());
						if(videos.size() == 0){
							continue;
						}
						XVideo videoObj = (XVideo) videos.get(0);
						// The token sent for it (its file name after the last slash) is matched as a
						// substring against the raw failure text, so a token contained in a longer
						// failed token also counts as failed.
						String sCurrSrc=videoObj.getFileName();
						sCurrSrc=sCurrSrc.substring(sCurrSrc.lastIndexOf('/')+1);
						// A blank token is tested first because indexOf of an empty string returns
						// 0 and would mark it as failed; documents without a video were skipped
						// above.
						if("".equals(sCurrSrc.trim()) || sSourceFileNames.indexOf(sCurrSrc)==-1){
							//此链接文档所链接的源文档和删除视频出错的文档无关，则可以删除此链接文档
							delete(loginUser, chnldoc, videos);
							++nDeleted;
						}
					}
				} 
				// The success line and its title are added only when at least one document was
				// deleted.
				if(nDeleted > 0){
					reports.setTitle(I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label5", I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label66", "删除视频提示")));
					reports.addSucessedReport(new StringBuffer(I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label6", I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label67", "成功删除的视频个数："))).append(String.valueOf(nDeleted)).toString());
				}
			}else{
				// Reached when the request returns null; the error goes both into the report and
				// into the log.
				String sError = I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label7", I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label68", "请求TRSVIDEO服务失败，TRSVIDEO没有启动或网络访问有问题。"));
				reports.addFailedReport(sError, null);
				LOG.error(sError);
			}
			// nTotalSize is taken before any removal, so documents skipped for lacking rights also
			// make the report come back; e.g. 5 passed in and 5 deleted gives null, while 5 and 4
			// gives the report.
			return  nDeleted == nTotalSize ? null : reports;
		}	
		private void delete(User loginUser, ChnlDoc doc, List videos)
				throws WCMException {
			// Modal 0 and no extra filter select every ChnlDoc of this document, so all its links
			// are removed before the document itself and then each non-null XVideo.
			ChnlDocs chns = getChnlDocs(doc.getDocId(),0,null);
			chns.removeAll(true);
			doc.delete(loginUser);
			for (int i = 0; i < videos.size(); i++) {
				XVideo xvideo = (XVideo) videos.get(i);
				if(xvideo != null){
					xvideo.delete(loginUser);
				}
			}
		}
		/**
		 * 验证删除的权限信息
		 * 
		 * @param loginUser
		 * @param chnldocs
		 * @param bCleanAll
		 *            true:要求对每个文档都有删除权限；
		 *            false:只检查在文档上定义了权限的文档
		 * @throws WCMException
		 */
		private void validateChnlDocsRight(User loginUser, ChnlDocs chnldocs,
				boolean bCleanAll) throws WCMException {
			ChnlDoc chnldoc;
			// When true, every document needs right 33; when false, only documents that define
			// their own rights are checked. The first failure throws with the user's name and the
			// DocId.
			if(bCleanAll){
				for (int i = 0, nSize=chnldocs.size() ; i < nSize; i++) {
					chnldoc = (ChnlDoc) chnldocs.getAt(i);
					if (!DocumentAuthServer.
							hasRight(loginUser, chnldoc, 33)) {
						throw new WCMException(CMyString.format(I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label8", I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label69", "您[{0}]对文档[DocId={1}]没有权限进行删除")),
								new String[] { loginUser.getName(),
										String.valueOf(chnldoc.getDocId()) }));
					}
				}
			}else{
				for (int i = 0, nSize=chnldocs.size(); i < nSize; i++) {
					chnldoc = (ChnlDoc) chnldocs.getAt(i);
					if (!DocumentAuthServer.isDefineRightOnDocument(chnldoc.getDocId())) {
						continue;
					}
					if (!DocumentAuthServer.
							hasRight(loginUser, chnldoc, 33)) {
						throw new WCMException(CMyString.format(I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label9", I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label69", "您[{0}]对文档[DocId={1}]没有权限进行删除")),
								new String[] { loginUser.getName(),
										String.valueOf(chnldoc.getDocId()) }));
					}
				}
			}
		}		
		/**
		 * 获取一个站点或者栏目下的所有回收站里面的ChnlDocs
		 * 
		 * @param _oSiteOrChannel
		 * @throws WCMException
		 */
		private ChnlDocs chnlDocsFromSiteORChannel(BaseChannel _oSiteOrChannel)throws WCMException {
			String sQueryChnlDocsSQL = null;
			// For a site, links are matched in any channel of that site whose Status is at least
			// 0; for a channel, only that channel is searched.
			if (_oSiteOrChannel.isSite()) {
				//注意，这里面包括了对Modal小于0的查询，也就是把逻辑删除的文档也查询出来了
				sQueryChnlDocsSQL = "(DocStatus<0 or Modal<0) and " +
						"exists( select c.ChannelId from WCMChannel c " +
						"  Where c.Status>=0 and c.SiteId=? and WCMChnlDoc.ChnlId=c.ChannelId)";
			} else {
				sQueryChnlDocsSQL = "ChnlId=? and (DocStatus<0 or Modal<0)";
			}
			WCMFilter filter = new WCMFilter("WCMChnlDoc",
					sQueryChnlDocsSQL, "");
			// The site or channel id fills the single placeholder of either query.
			filter.addSearchValues(_oSiteOrChannel.getId());
			ChnlDocs chnlDocs = ChnlDocs.openWCMObjs(
					null, filter );
			return chnlDocs;
		}
		
		/**
		* 获取指定文档的所有ChnlDocs对象。
		* @param _nDocId 被获取的文档
		* @param _nDocModal 不为0时只获取该Modal的ChnlDoc
		* @param _extraFilter 附加的过滤条件
		*/
		private ChnlDocs getChnlDocs(int _nDocId, int _nDocModal, WCMFilter _extraFilter) throws WCMException {
			// E.g. DocId 42 with modal 0 gives "DOCID=42", and with modal 3 gives "DOCID=42 AND
			// MODAL=3".
			String sWhere = (new StringBuffer("DOCID=")).append(_nDocId).toString();
			if(_nDocModal != 0)
				sWhere = sWhere+(" AND MODAL=")+_nDocModal;
			WCMFilter filter = new WCMFilter("", sWhere, "");
			// The extra filter is merged in as given; delete passes null.
			filter.mergeWith(_extraFilter);
			return ChnlDocs.openWCMObjs(getLoginUser(), filter);
		}
		
		/**
		 * 验证清空回收站的权限信息，用于清空回收站
		 * 
		 * @param _loginUser
		 * @param _oSiteOrChannel
		 * @param _nRightIndex
		 * @param _sOperDesc
		 * @throws WCMException
		 */
		private void validateClearRight(User _loginUser,
				BaseChannel _oSiteOrChannel, int _nRightIndex, String _sOperDesc)
				throws WCMException {
			// On failure the message names the user, the site or channel, and the operation text.
			if (AuthServer.hasRight(_loginUser, _oSiteOrChannel,
					_nRightIndex) == false) {
				throw new WCMException( CMyString.format(I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label11", I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label70", "对不起，您[{0}]没有权限在[{1}]上执行[{2}]操作！")),
						new String[] { _loginUser.getName(),
								_oSiteOrChannel.getName(), _sOperDesc }));
			}
		}

		/**
		 * 验证删除的权限信息
		 * 
		 * @param _loginUser
		 * @param _sChnlDocIds
		 *            需要操作的ChnlDoc Id信息（逗号分隔）
		 * @param _nRightIndex
		 * @param _sOperDesc
		 *            操作类别的描述字串
		 * @throws WCMException
		 */
		private void validateDeleteRight(User _loginUser,
				String _sChnlDocIds, int _nRightIndex, String _sOperDesc)
				throws WCMException {
			if (_loginUser.isAdministrator()) {
				return;
			}
			// Each listed link is mapped to its channel, and the clear-right check is run on every
			// non-null channel found.
			Channels channels = this.findChannelsByChnlDocIds(_loginUser,
					_sChnlDocIds);
			int nSize = channels.size();
			Channel channel;
			for (int i = 0; i < nSize; i++) {
				channel = (Channel) channels.getAt(i);
				if (channel != null) {
					this.validateClearRight(_loginUser, channel, _nRightIndex,
							_sOperDesc);
				}
			}
		}
		
		private Channels findChannelsByChnlDocIds(User _loginUser,
				String _sChnlDocIds) throws WCMException {
			// The ChnlId of the matching WCMChnlDoc rows is read as ChannelId, so the query loads
			// channels rather than links.
			WCMFilter filter = new WCMFilter(
					"WCMChnlDoc",
					(new StringBuffer("RecId in(")).append(toIdList(_sChnlDocIds)).append(
							")").toString(), "", "ChnlId As ChannelId");
			return Channels.openWCMObjs(_loginUser, filter);
		}

		private String toIdList(String _sIds) throws WCMException {
			StringBuffer sb = new StringBuffer();
			if (_sIds == null) {
				return sb.toString();
			}
			// Ids are trimmed, blanks are skipped and each must parse as an int; e.g. " 3, ,12"
			// gives "3,12", "3,x" throws, and null gives an empty list.
			String[] parts = _sIds.split(",");
			for (int i = 0; i < parts.length; i++) {
				String sId = parts[i].trim();
				if (sId.length() == 0) {
					continue;
				}
				int nId;
				try {
					nId = Integer.parseInt(sId);
				} catch (NumberFormatException e) {
					throw new WCMException("Invalid id [" + sId + "]");
				}
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(nId);
			}
			return sb.toString();
		}
		
		private BaseChannel makeCurrChannelOrSite(MethodContext _methodContext) throws WCMException {
			// Both ids default to 0; when neither is positive the method returns null without
			// looking anything up.
			int nSiteId = _methodContext.getValue("SiteID",0);
			int nChannelId = _methodContext.getValue("ChannelId",0);
			if (nSiteId <= 0 && nChannelId <= 0) {
				return null;
			}
			if (nSiteId > 0 && nChannelId > 0) {
				throw new WCMException((new StringBuffer(I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label15", I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label71", "指定的参数有误！同时指定了站点ID["))))
						.append(nSiteId).append(I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label16", I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label72", "]和栏目ID[")))
						.append(nChannelId).append("]!").toString());
			}
			BaseChannel oSiteOrChannel = null;
			if (nSiteId > 0) {
				oSiteOrChannel = (BaseChannel) WebSite
						.findById(nSiteId);
			}
			if (nChannelId > 0) {
				oSiteOrChannel = (BaseChannel) Channel.findById(nChannelId);
				// Only a channel is stored in the context cache under "CurrChannel"; a site is not
				// stored there.
				_methodContext.putContextCacheData("CurrChannel", oSiteOrChannel);				
			}
			// An id that matches no site or channel raises an error naming both ids.
			if (oSiteOrChannel == null) {
				throw new WCMException((new StringBuffer(I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label17", I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label73", "指定的参数有误！没有找到指定的站点[ID=")))).append(nSiteId).append(I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label18", I18NMessage.get(VideoRecycleServiceProviderForWCMV61.class, "VideoRecycleServiceProviderForWCMV61.label74", "]或栏目[ID="))).append(nChannelId).append("]!").toString());
			}
			return oSiteOrChannel;
		}
		
		 /**
	     * 获取当前登录用户。
	     */
	    private User getLoginUser() {
	        return ContextHelper.getLoginUser();
	    }

		private String jsonStringValue(JSONObject _json, String _sName) {
			try {
				// A missing key makes getString throw, which is turned into null so callers can
				// test for absence.
				return _json.getString(_sName);
			} catch (JSONException e) {
			}
			return null;
		}

	}
