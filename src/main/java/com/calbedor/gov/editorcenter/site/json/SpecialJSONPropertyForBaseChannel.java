/*
 * Adds derived fields to the property map that the JSON layer builds for a channel or site.
 * transformSpecialPropertyMap calls a fixed sequence of helpers, and each helper writes into the
 * same map. Most helpers run only when the request has switched on a matching "special" key, which
 * is read through WCMJSONHelper.getJSONSpecial. When a helper fails, it usually logs to log4j and
 * to SimpleLogServer with the object's ID, and often writes a default value, so the helpers after
 * it still run. Three managers are looked up from DreamFactory once, in the constructor, and are
 * shared by the helpers.
 */
package com.calbedor.gov.editorcenter.site.json;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.gov.common.IGovExtAttributeMgr;
import com.calbedor.gov.common.log.enums.SystemWarn;
import com.calbedor.gov.common.persistent.ExtAttribute;
import com.calbedor.gov.editorcenter.site.ISiteMgr;
import com.calbedor.gov.editorcenter.site.SiteConstants;
import com.calbedor.gov.sysmgmt.chnlmgmt.ChannelConstants;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.ClassificationObj;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.ClassificationObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds no per-call state: the three manager fields are set only in the constructor, and each call
 * reads its switches from the current request context.
 */
public class SpecialJSONPropertyForBaseChannel implements
		ISpecialJSONPropertyParser {
	private static Logger logger = Logger
			.getLogger(SpecialJSONPropertyForBaseChannel.class);
	/**
	 * Used as the fallback for getPropertyAsInt, so a site with no CHNLOUTLINETEMP property looks
	 * up template id 0.
	 */
	private static final int FIRST_INDEX = 0; // 获取索引位置
	private ISiteMgr oSiteMgr;
	private IGovExtAttributeMgr govExtAttributeMgr;
	private IMetaViewEmployerMgr metaViewEmployerMgr;

	/**
	 * Map keys that this parser writes, exposed so that code reading the resulting map can use the
	 * same names.
	 */
	public static class Parameters {
		public static final String CLASSIFICATIONID = "CLASSIFICATIONID";
		public static final String VIEWID = "ViewId";
	}

	/**
	 * Each lookup is cast to its interface, so an id registered to an object of another type fails
	 * here with a ClassCastException and the parser is not built.
	 */
	public SpecialJSONPropertyForBaseChannel() {
		oSiteMgr = (ISiteMgr) DreamFactory.createObjectById("ISiteMgr");
		govExtAttributeMgr = (IGovExtAttributeMgr) DreamFactory
				.createObjectById("IGovExtAttributeMgr");
		metaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
				.createObjectById("IMetaViewEmployerMgr");
	}

	/**
	 * The map is both input and output: the presence of CRUSER decides whether TRUENAME is added,
	 * and every helper after that adds its own keys to the same map in the order listed.
	 */
	@Override
	public void transformSpecialPropertyMap(BaseObj _obj,
			Map<String, Object> _hProperties) {
		// Assumes the object is a CMSObj; if it has no creating user, TRUENAME is left out rather
		// than set to null.
		if (_hProperties.containsKey("CRUSER")) { // 填充创建用户的真实姓名
			User oCrUser = ((CMSObj) _obj).getCrUser();
			if (oCrUser != null) {
				_hProperties.put("TRUENAME", oCrUser.getTrueName());
			}
		}

		dowithChildren(_obj, _hProperties); // 获取正常状态的子栏目

		dowithPublishConfig(_obj, _hProperties); // 获取发布配置信息

		dowithView(_obj, _hProperties); // 获取当前Channel关联的视图Id、视图名称

		dowithSite(_obj, _hProperties); // 获取当前Channel所属的站点

		dowithPubUrl(_obj, _hProperties); // 获取栏目或者站点发布链接

		// [JSON附加处理]
		dowithAdditionalProperties(_obj, _hProperties);
		// 获取viewInfoId
		dowithViewInfoId(_obj, _hProperties);

		doWithOutlinetemp(_obj, _hProperties);

		doWithChnlTemplate(_obj, _hProperties);

		doWithDetailtemp(_obj, _hProperties);

		doWithDataPath(_obj, _hProperties);

		doWithWebHttp(_obj, _hProperties);

		doWithMpId(_obj, _hProperties);

		doWithSameName(_obj, _hProperties);
	}

	/**
	 * 栏目是否重名
	 * 
	 * @param obj
	 * @param hProperties
	 */
	private void doWithSameName(BaseObj obj, Map<String, Object> hProperties) {
		// Has no try block, unlike the other helpers; the object must be a Channel whenever
		// SAMENAME is switched on.
		if (!this.isSpecialJsonOpen("SAMENAME"))
			return;

		Channel channel = (Channel) obj;
		// The context argument, when present, must be a Channels list. SAMENAME is true only when
		// this channel is found in that list by indexOf, and false when it is not found or when
		// the argument is absent.
		Object object = ContextHelper.getArg(WCMJSONHelper.CONTEXT_INDEX_IDS);
		if (object != null) {
			Channels channels = (Channels) object;
			if (channels.indexOf(channel) >= 0)
				hProperties.put("SAMENAME", true);
			else
				hProperties.put("SAMENAME", false);
		} else {
			hProperties.put("SAMENAME", false);
		}

	}

	/**
	 * 获取栏目MPID
	 * 
	 * @param obj
	 * @param hProperties
	 */
	private void doWithMpId(BaseObj obj, Map<String, Object> hProperties) {
		// Writes MPID from the extended attribute of that name, or an empty string if there is
		// none. If the lookup throws, MPID is left out of the map altogether.
		if (!this.isSpecialJsonOpen("MPID")) {
			return;
		}
		try {
			BaseChannel baseChannel = (BaseChannel) obj;
			ExtAttribute attribute = govExtAttributeMgr
					.findExtAttributeByObjAndName(baseChannel, "MPID");
			hProperties.put("MPID",
					attribute == null ? "" : attribute.getAttributeValue());
		} catch (WCMException e) {
			logger.error("处理网脉ID失败");
			SimpleLogServer.warn(
					LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(),
					SystemWarn.RESPONSE.oper,
					SystemWarn.RESPONSE.type,
					new StringBuffer("处理网脉ID失败").append(",栏目[ID=").append(obj.getId())
							.append("]").toString(), e);
		}

	}

	/**
	 * 获取发布地址
	 * 
	 * @param obj
	 * @param hProperties
	 */
	private void doWithWebHttp(BaseObj obj, Map<String, Object> hProperties) {
		if (!this.isSpecialJsonOpen("WEBHTTP")) {
			return;
		}
		// WEBHTTP is set to the root domain of the folder publish config found by WCM type and id.
		// With no config the key stays absent rather than null.
		BaseChannel baseChannel = (BaseChannel) obj;
		try {
			FolderPublishConfig folderPublishConfig = FolderPublishConfig
					.findOf(baseChannel.getWCMType(), baseChannel.getId());
			if (folderPublishConfig != null) {
				hProperties.put("WEBHTTP",
						folderPublishConfig.getRootDomain());
			}
		} catch (WCMException e) {
			logger.error("处理发布地址失败！");
			if (baseChannel.isSite()) {
				SimpleLogServer.warn(
						LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(),
						SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("处理发布地址失败").append(",站点[ID=")
								.append(baseChannel.getId()).append("]")
								.toString(), e);
			} else {
				SimpleLogServer.warn(
						LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(),
						SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("处理发布地址失败").append(",栏目[ID=")
								.append(baseChannel.getId()).append("]")
								.toString(), e);
			}
		}

	}

	/**
	 * 获取存放目录
	 * 
	 * @param obj
	 * @param hProperties
	 */
	private void doWithDataPath(BaseObj obj, Map<String, Object> hProperties) {
		// Same lookup as WEBHTTP, but it copies the data path into DATAPATH. The key is absent
		// when there is no config or when the lookup fails.
		if (!this.isSpecialJsonOpen("DATAPATH")) {
			return;
		}
		BaseChannel baseChannel = (BaseChannel) obj;
		try {
			FolderPublishConfig folderPublishConfig = FolderPublishConfig
					.findOf(baseChannel.getWCMType(), baseChannel.getId());
			if (folderPublishConfig != null) {
				hProperties.put("DATAPATH", folderPublishConfig.getDataPath());
			}
		} catch (WCMException e) {
			logger.error("处理存放目录失败！");
			if (baseChannel.isSite()) {
				SimpleLogServer.warn(
						LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(),
						SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("处理存放目录失败").append(",站点[ID=")
								.append(baseChannel.getId()).append("]")
								.toString(), e);
			} else {
				SimpleLogServer.warn(
						LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(),
						SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("处理存放目录失败").append(",栏目[ID=")
								.append(baseChannel.getId()).append("]")
								.toString());
			}
		}
	}

	/**
	 * 处理栏目首页模板
	 * 
	 * @param obj
	 * @param hProperties
	 */
	private void doWithChnlTemplate(BaseObj obj, Map<String, Object> hProperties) {
		if (!this.isSpecialJsonOpen("CHNLTEMPLATE")) {
			return;
		}
		try {
			// Requires a WebSite, because the property is read through the WebSite cast. A missing
			// CHNLOUTLINETEMP value gives 0, and that id is then passed to Template.findById.
			int chnloutlinetemp = ((WebSite) obj).getPropertyAsInt(
					"CHNLOUTLINETEMP", FIRST_INDEX);
			Template template = Template.findById(chnloutlinetemp);
			// removeField never returns null, so CHNLTEMPLATE is always a map when this line is
			// reached, and the map is empty when no template was found.
			Map<String, Object> map = removeField(template);
			hProperties.put("CHNLTEMPLATE", map);

		} catch (WCMException e) {
			logger.error("处理栏目首页模板失败！");
			SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
					SystemWarn.RESPONSE.type,
					new StringBuffer("处理存放目录失败").append(",站点[ID=")
							.append(obj.getId()).append("]").toString(), e);
		}
	}

	/**
	 * Reduces a template to a two-entry map, TEMPID and TEMPNAME. A null template gives an empty
	 * map, so callers can put the result without a null check.
	 */
	private Map<String, Object> removeField(Template template) {
		Map<String, Object> stringObjectMap = new HashMap<String, Object>();
		if (template != null) {
			stringObjectMap.put("TEMPID", template.getId());
			stringObjectMap.put("TEMPNAME", template.getName());
		}
		return stringObjectMap;
	}

	/**
	 * The detail template comes from the site manager and is reduced by removeField. The
	 * DETAILTEMP key is written only when the lookup does not throw.
	 */
	private void doWithDetailtemp(BaseObj obj, Map<String, Object> hProperties) {
		if (!this.isSpecialJsonOpen("DETAILTEMP"))
			return;
		try {
			Template template = oSiteMgr
					.findDetailtempByBaseChannel((BaseChannel) obj);
			Map<String, Object> map = removeField(template);
			hProperties.put("DETAILTEMP", map);

		} catch (WCMException e) {
			logger.error("处理细览模板失败！");
			if (((BaseChannel) obj).isSite()) {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("处理细览模板失败").append(",站点[ID=")
								.append(obj.getId()).append("]").toString(), e);
			} else {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("处理细览模板失败").append(",栏目[ID=")
								.append(obj.getId()).append("]").toString(), e);
			}

		}

	}

	/**
	 * Mirrors doWithDetailtemp, but fetches the outline template into OUTLINETEMP.
	 */
	private void doWithOutlinetemp(BaseObj obj, Map<String, Object> hProperties) {
		if (!this.isSpecialJsonOpen("OUTLINETEMP"))
			return;
		try {
			Template template = oSiteMgr
					.findOutlinetempByBaseChannel((BaseChannel) obj);
			Map<String, Object> map = removeField(template);
			hProperties.put("OUTLINETEMP", map);

		} catch (WCMException e) {
			logger.error("处理首页模板失败！");
			if (((BaseChannel) obj).isSite()) {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("处理首页模板失败").append(",站点[ID=")
								.append(obj.getId()).append("]").toString(), e);
			} else {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("处理首页模板失败").append(",栏目[ID=")
								.append(obj.getId()).append("]").toString(), e);
			}

		}

	}

	/**
	 * True only when the switch value is a String equal to "true" with case ignored. For example,
	 * "TRUE" gives true, while "1", a missing switch (null) or any other text gives false. A
	 * non-String value would fail the cast with a ClassCastException.
	 */
	private boolean isSpecialJsonOpen(String _sKey) {
		return Boolean.TRUE.toString().equalsIgnoreCase(
				(String) WCMJSONHelper.getJSONSpecial(_sKey));
	}

	/**
	 * 处理其他字段
	 * 
	 * @param _obj
	 * @param _hProperties
	 */
	private void dowithAdditionalProperties(BaseObj _obj,
			Map<String, Object> _hProperties) {
		// Runs only for WebSite objects, so channels get no CLASSIFICATIONID from here. Sites get
		// the classification id of the first matching row, or 0 when there is none or the query
		// fails.
		try {
			// 处理 分类方法的ClassificationId
			if (_obj instanceof WebSite) {
				int siteId = _obj.getId();
				WCMFilter filter = new WCMFilter("", "OBJTYPE=? AND OBJID=?",
						"", "");
				// The two search values bind the placeholders in order: OBJTYPE is object type
				// 103, and OBJID is the site's id.
				filter.addSearchValues(103);
				filter.addSearchValues(siteId);
				ClassificationObjs classificationObjs = ClassificationObjs
						.openWCMObjs(ContextHelper.getLoginUser(), filter);
				if (!classificationObjs.isEmpty()) {
					// When several rows match, only the first returned one is used.
					ClassificationObj classificationObj = (ClassificationObj) classificationObjs
							.getAt(0);
					_hProperties.put(Parameters.CLASSIFICATIONID,
							classificationObj.getClassificationId());
				} else {
					_hProperties.put(Parameters.CLASSIFICATIONID, 0);
				}
			}
		} catch (Exception e) {
			_hProperties.put(Parameters.CLASSIFICATIONID, 0);
			logger.error("处理额外字段失败！", e);
			if (((BaseChannel) _obj).isSite()) {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("处理首页模板失败").append(",站点[ID=")
								.append(_obj.getId()).append("]").toString(), e);
			} else {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("处理首页模板失败").append(",栏目[ID=")
								.append(_obj.getId()).append("]").toString(), e);
			}

		}
	}

	/**
	 * 处理栏目发布链接
	 * 
	 * @param _obj
	 * @param _hProperties
	 */
	private void dowithPubUrl(BaseObj _obj, Map<String, Object> _hProperties) {
		// When the switch is on, the URL key is always written. It holds null if resolving the
		// path threw, so readers must expect a present key with a null value.
		if (!this
				.isSpecialJsonOpen(SiteConstants.FieldName.CHANNELORWEBSITEPUBURL))
			return;

		String pubUrl = null;
		try {
			pubUrl = getUrlById(_obj, _obj.getWCMType());
		} catch (Exception e) {
			logger.error("获取站点或栏目发布链接时出错", e);
			if (((BaseChannel) _obj).isSite()) {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type, new StringBuffer(
								"获取站点或栏目发布链接时出错").append(",站点[ID=")
								.append(_obj.getId()).append("]").toString(), e);
			} else {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type, new StringBuffer(
								"获取站点或栏目发布链接时出错").append(",栏目[ID=")
								.append(_obj.getId()).append("]").toString(), e);
			}
		}
		_hProperties.put(SiteConstants.FieldName.CHANNELORWEBSITEPUBURL,
				pubUrl);
	}

	/**
	 * 处理栏目所属站点
	 * 
	 * @param _obj
	 * @param _hProperties
	 */
	public void dowithSite(BaseObj _obj, Map<String, Object> _hProperties) {
		// Unlike the other switches, SiteDesc is expected to hold a Boolean rather than the string
		// that isSpecialJsonOpen compares. A null or false value skips the step.
		Object flag = WCMJSONHelper.getJSONSpecial("SiteDesc");
		if (flag == null || !(Boolean) flag){
			return;
		}
		try {
			WebSite site = ((BaseChannel) _obj).getSite();
			// If the channel has no resolvable site, the error is only logged and SiteDesc is left
			// absent.
			if (site == null) {
				logger.error("The site["
						+ _obj.getProperty("SiteId")
						+ "] of " + _obj + " is invalid!");
				return;
			}
			_hProperties.put("SiteDesc", site.getDesc());
		} catch (Exception e) {
			logger.error("The site["
					+ _obj.getProperty("SiteId") + "] of "
					+ _obj + " fail!", e);
		}
	}

	/**
	 * Looks up the publish element by type and id and asks the compass for its absolute HTTP path.
	 * The finally block clears the compass even when the lookup throws.
	 */
	private String getUrlById(BaseObj _baseObj, int _ObjType)
			throws WCMException {
		PublishPathCompass compass = new PublishPathCompass();
		try {
			int nObjId = _baseObj.getId();
			IPublishElement element = PublishElementFactory.lookupElement(
					_ObjType, nObjId);
			String sPath = compass.getAbsoluteHttpPath(element);
			return sPath;
		} finally {
			compass.clear();
		}
	}

	/**
	 * 获取子栏目
	 * 
	 * @param _obj
	 * @param _hProperties
	 */
	public void dowithChildren(BaseObj _obj, Map<String, Object> _hProperties) {
		// HasChildren is written whenever this switch is on, based on the child count visible to
		// the login user. The CHILDREN list is added only when there is at least one child and the
		// CHILDREN switch is also on.
		if (!this.isSpecialJsonOpen("HasChildren"))
			return;

		try {
			BaseChannel channel = (BaseChannel) _obj;
			if (channel.getChildrenSize(ContextHelper.getLoginUser()) > 0) {
				_hProperties.put("HasChildren", true);
				if (!this.isSpecialJsonOpen("CHILDREN"))
					return;
				// Fetches only children in the normal status, so this list can be shorter than the
				// count checked above.
				List<Channel> chnlList = channel
						.getChildren(
								ContextHelper.getLoginUser(),
								ChannelConstants.ChannelTypeEnum.STATUS_NORM.value);
				List<Channel> nChnlList = new ArrayList<Channel>(
						chnlList.size());
				// Walks the list from the end, so the result is reversed and has null entries
				// dropped. For example, [A, null, B] becomes [B, A].
				for (int i = chnlList.size() - 1; i >= 0; i--) {
					Channel channel1 = chnlList.get(i);
					if (channel1 != null) {
						nChnlList.add(channel1);
					}
				}
				_hProperties.put("CHILDREN", nChnlList);
			} else {
				_hProperties.put("HasChildren", false);
			}
		} catch (Exception e) {
			// On failure HasChildren is forced to false, even if it was already set to true. Any
			// CHILDREN value is left out.
			_hProperties.put("HasChildren", false);
			logger.error("获取子数目失败！", e);
			if (((BaseChannel) _obj).isSite()) {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type, new StringBuffer(
								"获取子数目失败").append(",站点[ID=").append(_obj.getId())
								.append("]").toString(), e);
			} else {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type, new StringBuffer(
								"获取子数目失败").append(",栏目[ID=").append(_obj.getId())
								.append("]").toString(), e);
			}

		}
	}

	/**
	 * 获取栏目关联的视图id&名称
	 * 
	 * @param _obj
	 * @param _hProperties
	 */
	public void dowithView(BaseObj _obj, Map<String, Object> _hProperties) {
		// On success ViewId and ViewName come from the channel's view. Any exception, including
		// one from a null view, sets them to 0 and an empty string instead.
		if (!this.isSpecialJsonOpen("ViewConfig"))
			return;

		try {
			Channel channel = (Channel) _obj;
			// Casts to the concrete MetaViewEmployerMgr class. If a different implementation is
			// registered, the cast fails and the catch writes the fallback values.
			MetaViewEmployerMgr oMetaViewEmployerMgr = (MetaViewEmployerMgr) DreamFactory
					.createObjectById("IMetaViewEmployerMgr");
			MetaView view = oMetaViewEmployerMgr.getViewOfEmployer(channel);
			_hProperties.put(Parameters.VIEWID, view.getId());
			_hProperties.put("ViewName", view.getName());
		} catch (Exception e) {
			_hProperties.put(Parameters.VIEWID, 0);
			_hProperties.put("ViewName", "");
			logger.error("获取视图配置失败！", e);
			if (((BaseChannel) _obj).isSite()) {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("获取视图配置失败").append(",站点[ID=")
								.append(_obj.getId()).append("]").toString(), e);
			} else {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("获取视图配置失败").append(",栏目[ID=")
								.append(_obj.getId()).append("]").toString(), e);
			}

		}
	}

	/**
	 * Builds a publish folder from the channel and reads its publish config. That gives the
	 * outline template ids and names as strings, the detail template id and name (0 and "" when
	 * there is none), the URL and the data path. Keys written before an exception stay in the map.
	 */
	private void dowithPublishConfig(BaseObj _obj, Map<String, Object> _map) {
		if (!this.isSpecialJsonOpen("PublishConfig"))
			return;
		try {

			IPublishFolder folder = (IPublishFolder) PublishElementFactory
					.makeElementFrom(((BaseChannel) _obj));
			WCMFolderPublishConfig oFolderPublishConfig = new WCMFolderPublishConfig(
					folder);
			Templates oOutlineTemplates = oFolderPublishConfig
					.getOutlineTemplates();
			// The ids and the TempName values come from the same Templates list, so the two
			// strings list the templates in the same order.
			_map.put("IndexTemplates", oOutlineTemplates.getIdListAsString());
			_map.put("IndexTemplateNames",
					oOutlineTemplates.makeFiledValueListAsString("TempName"));
			Template oDetailTemplate = oFolderPublishConfig
					.getDetailTemplate();
			_map.put("DetailTemplate",
					oDetailTemplate == null ? 0 : oDetailTemplate.getId());
			_map.put("DetailTemplateName",
					oDetailTemplate == null ? "" : oDetailTemplate.getName());
			_map.put("URL", oFolderPublishConfig.getURL());
			_map.put("DataPath", oFolderPublishConfig.getDataPath());
		} catch (Exception e) {
			logger.error("获取发布配置信息失败!", e);
			if (((BaseChannel) _obj).isSite()) {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("获取发布配置信息失败").append(",站点[ID=")
								.append(_obj.getId()).append("]").toString(), e);
			} else {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("获取发布配置信息失败").append(",栏目[ID=")
								.append(_obj.getId()).append("]").toString(), e);
			}

		}

	}

	/**
	 * Builds a "/name" path by recursion, prepending each channel's name until it reaches a
	 * channel whose parent id is 0; that top channel's own name is not included. Example: with C
	 * under B under A, and A at the top, starting from C with "" gives "/C", then "/B/C", and
	 * returns "/B/C" at A.
	 */
	public String getChannelParent(int channelId, String result) {

		Channel oChannel = null;
		try {
			oChannel = Channel.findById(channelId);

			if (oChannel.getParentId() == 0) {
				return result;
			} else {
				result = oChannel.getName() + result;
				result = "/" + result;

			}

		} catch (WCMException e1) {
			e1.printStackTrace();
		}

		return getChannelParent(oChannel.getParentId(), result);
	}

	/**
	 * Tells the JSON helper which classes this parser applies to, so only Channel and WebSite
	 * objects are passed to transformSpecialPropertyMap.
	 */
	@Override
	public String[] registerClassNames() {
		return new String[] { Channel.class.getName(), WebSite.class.getName() };
	}


	/**
	 * <b>获取viewInfoId</b>
	 * 
	 * @param obj
	 * @param hProperties
	 */
	private void dowithViewInfoId(BaseObj obj, Map<String, Object> hProperties) {
		// Uses the manager held in the field to find the default view. VIEWINFOID is written only
		// when a view exists, and it stays absent on null or on a WCMException.
		if (!this.isSpecialJsonOpen("VIEWINFOID")) {
			return;
		}
		try {
			MetaView defaultMetaView = metaViewEmployerMgr
					.getViewOfEmployer((BaseChannel) obj);
			if (defaultMetaView != null)
				hProperties.put("VIEWINFOID", defaultMetaView.getId());
		} catch (WCMException e) {
			logger.error("查询viewInfoId失败!", e);
			if (((BaseChannel) obj).isSite()) {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("查询viewInfoId失败").append(",站点[ID=")
								.append(obj.getId()).append("]").toString(), e);
			} else {
				SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
						SystemWarn.RESPONSE.type,
						new StringBuffer("查询viewInfoId失败").append(",栏目[ID=")
								.append(obj.getId()).append("]").toString(), e);
			}

		}

	}

}
