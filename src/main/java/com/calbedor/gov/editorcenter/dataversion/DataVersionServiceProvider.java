/*
 * Returns the history of one metadata record as a list of maps, one map per stored version.
 * getMetaViewDataVersions loads the record and queries its version rows through a WCMFilter. For
 * records of the release-source view only, it checks the channel right through hasRight. It then
 * walks the versions from the highest index down, keeps those whose metadata log matches the
 * site's media type, and rebuilds each one through the shared version manager. Version numbers in
 * the output count only the versions actually kept.
 */
package com.calbedor.gov.editorcenter.dataversion;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.common.log.MetaDataLog;
import com.calbedor.gov.editorcenter.constant.ReleaseSourceConstants;
import com.calbedor.gov.editorcenter.extVersion.ExtObjectVersionMgr;
import com.calbedor.gov.editorcenter.tempCore.ObjectVersion;
import com.calbedor.gov.editorcenter.tempCore.ObjectVersions;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataVersionServiceProvider implements ISelfDefinedServiceProvider {
	
	private static Logger logger = Logger.getLogger(DataVersionServiceProvider.class);
	/**
	 * Version manager obtained from DreamFactory by the id "ExtObjectVersionMgr", once per
	 * provider instance; it turns a stored ObjectVersion back into the content object it recorded.
	 */
	private ExtObjectVersionMgr m_extversionMgr =  (ExtObjectVersionMgr)DreamFactory.createObjectById("ExtObjectVersionMgr");
	
	/**
	 * 根据某个数据的ID获取到此数据的历史版本信息
	 * @param _methodContext
	 * @return
	 * @throws WCMException
	 * @throws ParameterError
	 */
	public ApiResult getMetaViewDataVersions(MethodContext _methodContext) throws WCMException, ParameterError {
		User oLoginUser = ContextHelper.getLoginUser();
		
		// A missing MetaDataId parameter falls back to 0 and then goes through the same lookup and
		// null check as any other id.
		int nMetaDataId = _methodContext.getValue("MetaDataId", 0);
		MetaViewData currMetaData = MetaViewData.findById(nMetaDataId);
		if (currMetaData == null) {
			throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.invalid.document", nMetaDataId));
		}
		// 判断应该处在什么媒体类型下 -- 还需要判断有没有权限（和栏目有关系）
		WebSite currSite = currMetaData.getChannel().getSite();
		// 查出版本表中关于此数据的相关版本信息(包含版本ID，版本时间...)
		String sWhere = "objecttype=1936280531 and Objectid=" + nMetaDataId;
		WCMFilter filter = new WCMFilter("", sWhere, "");
		ObjectVersions objVersions = ObjectVersions.openWCMObjs(ContextHelper.getLoginUser(), filter);
		// An empty history returns an empty list before any right or site check runs.
		if (objVersions.isEmpty()) {
			return new ApiResult().data(new ArrayList<>());
		}
		// 数据的视图ID -- 来源类目
		int nViewId = currMetaData.getMetaView().getId();
		// Only records of the release-source view are checked for the channel right with index 38
		// and for having a site; records of other views go straight to the listing.
		if (nViewId == ReleaseSourceConstants.getReleaseSourceViewId()) {
			Channel channel = currMetaData.getChannel();
			if (!hasRight(oLoginUser, channel, 38)) {
				throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.no.right.browse.in.channel",
						channel.getId(), channel.getName()));
			}
			if (null == currSite) {
				throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.not.found.belong.site",
						currMetaData.getId(), currMetaData.getTitle()));
			}
		}
		int nVersionNum = 1;
		//在metadatalog里面要获取媒体类型
		int nMediaType = currSite.getPropertyAsInt("mediatype", 0);
		ArrayList<Map<String, Object>> oMetaDatas = new ArrayList<Map<String, Object>>();
		// Walks from the last index to the first, so the entry at the highest index is numbered 1.
		// Example: with three versions where index 1 has no matching log, index 2 becomes "1" and
		// index 0 becomes "2".
		for (int i = objVersions.size() - 1; i >= 0; i--) {
			// 逆序遍历版本, 获取对应版本的元数据信息
			ObjectVersion objVersion = (ObjectVersion) objVersions.getAt(i);
			if (objVersion == null) {
				continue;
			}
			int nMetaLogId = objVersion.getMetaDataLogId();
			MetaDataLog dataLog = MetaDataLog.findById(nMetaLogId);
			if(null == dataLog || dataLog.getMediaType() != nMediaType){
				continue;
			}
			// Rebuilds the record as it was in that version; a null result is skipped and does not
			// use up a version number.
			MetaViewData oMetaData = (MetaViewData) m_extversionMgr.getCMSObjFromVersion(objVersion);
			if (oMetaData != null) {
				Map<String, Object> map = new HashMap<String, Object>();
				// The version number is stored as a string, while CRUSER holds the creator User
				// object itself and TRUENAME holds that user's display name.
				map.put("VERSIONNUM", nVersionNum + "");
				map.put("TITLE", oMetaData.getPropertyAsString("DOCTITLE"));
				map.put("CONTENT", oMetaData.getPropertyAsString("DOCCONTENT"));
				map.put("METADATAID", oMetaData.getMetaDataId());
				map.put("HTMLCONTENT", oMetaData.getPropertyAsString("DOCHTMLCON"));
				map.put("CRUSER", objVersion.getCrUser());
				map.put("CRTIME", objVersion.getCrTime().toString());
				map.put("TRUENAME", objVersion.getCrUser().getTrueName());
				oMetaDatas.add(map);
				nVersionNum++;
			}
		}
		return new ApiResult().data(oMetaDatas);
	}
	
	/**
	 * 有没有对应的操作权限
	 * @param _loginUser
	 * @param _channel
	 * @param _nRightIndex 权限索引值
	 * @return
	 * @throws WCMException
	 */
	private boolean hasRight(User _loginUser, Channel _channel, int _nRightIndex) throws WCMException {
		// Administrators pass every right check without consulting AuthServer.
		if (_loginUser.isAdministrator()) {
			return true;
		}
		return AuthServer.hasRight(_loginUser, _channel, _nRightIndex);
	}
}
