/*
 * Request handlers for advisors and their nested steps, option groups and options. Each handler
 * resolves its target from the MethodContext and walks up the chain option, option group, step,
 * advisor, channel through validOption, validOptionGroup, validStep and validRight. It then asks
 * AuthServer whether the login user holds the requested right on that channel. Queries and export
 * check right 14; saves, deletes, copy, import and wizard generation check right 13. The work
 * itself goes to the AdvisorMgr created at construction or to the exporter and importer classes.
 * createXMLForAdvisor renders a TRS_WIZARD tag against a channel's publish element and writes and
 * distributes wizard.xml. The generic delete, query, save, findById and findByIds entry points do
 * nothing.
 */
package com.calbedor.components.wcm.advisor;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagDocumentReader;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

public class AdvisorCenterServiceProvider implements IGlueServiceProvider {
	/**
	 * Set once in the constructor; every delegated query, delete and copy goes through this
	 * manager.
	 */
	private AdvisorMgr m_oAdvisorMgr = null;

	public AdvisorCenterServiceProvider() {
		// The factory object registered under "AdvisorMgr" is cast here, so it must be an
		// AdvisorMgr.
		m_oAdvisorMgr = (AdvisorMgr) DreamFactory
				.createObjectById("AdvisorMgr");
	}

	public Steps queryStepsByAdvisor(MethodContext oMethodContext)
			throws Throwable {
		int nId = oMethodContext.getObjectId();
		User loginUser = this.getLoginUser();

		Advisor oAdvisor = Advisor.findById(nId);
		// The right is checked against the advisor's own channel.
		this.validRight(oAdvisor, loginUser, 14);

		return m_oAdvisorMgr.queryStepsByAdvisor(oAdvisor, null);
	}

	public OptionGroups queryOptionGroupsByStep(MethodContext oMethodContext)
			throws Throwable {
		User loginUser = this.getLoginUser();

		int nId = oMethodContext.getObjectId();
		Step oStep = Step.findById(nId);
		if (oStep == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							"" + nId, WCMTypes.getLowerObjName(Step.OBJ_TYPE) }));

		}

		// Passing 0 makes validStep use the step's own advisor id.
		validStep(oStep, 0, loginUser, 14);
		return m_oAdvisorMgr.queryOptionGroupsByStep(oStep, null);
	}

	public Options queryOptionsByGroup(MethodContext oMethodContext)
			throws Throwable {
		int nId = oMethodContext.getObjectId();
		OptionGroup oOptionGroup = OptionGroup.findById(nId);
		if (oOptionGroup == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							"" + nId, WCMTypes.getLowerObjName(OptionGroup.OBJ_TYPE) }));

		}

		validOptionGroup(oOptionGroup, 0, getLoginUser(), 14);
		return m_oAdvisorMgr.queryOptionsByOptionGroup(oOptionGroup, null);
	}

	public Options queryOptionsOtherSteps(MethodContext oMethodContext)
			throws WCMException {
		// The step id is read from the "StepId" parameter, not from the object id.
		int nId = oMethodContext.getValue("StepId", 0);
		Step oStep = Step.findById(nId);
		if (oStep == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							"" + nId, WCMTypes.getLowerObjName(Step.OBJ_TYPE) }));
		}
		int nAdvisorId = oStep.getAdvisorId();
		validStep(oStep, 0, getLoginUser(), 14);

		// Selects options under the advisor's other steps. For example, step 5 of advisor 2 yields
		// every option under advisor 2's steps except those of step 5, sorted by STEPID and then
		// AORDER.
		String sSQL = "STEPID <> ? AND STEPID IN (SELECT STEPID FROM XWCMSTEP where ADVISORID=?)";
		WCMFilter oWCMFilter = new WCMFilter("", sSQL, "STEPID,AORDER");

		// Values bind to the placeholders in order: first the excluded step, then the advisor.
		oWCMFilter.addSearchValues(nId);
		oWCMFilter.addSearchValues(nAdvisorId);
		return Options.openWCMObjs(null, oWCMFilter);
	}

	public Options queryOtherOptionsInOneGroup(MethodContext oMethodContext)
			throws WCMException {
		int nId = oMethodContext.getValue("OptionId", 0);
		Option oOption = Option.findById(nId);
		if (oOption == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							"" + nId, WCMTypes.getLowerObjName(Option.OBJ_TYPE) }));
		}
		int nGroupId = oOption.getGroupId();
		validOption(oOption, nGroupId, getLoginUser(), 14);

		// Sibling options in the same group, excluding the given option, sorted by AORDER.
		String sSQL = "GroupId = ? and optionid <> ?";
		WCMFilter oWCMFilter = new WCMFilter("", sSQL, "AORDER");
		oWCMFilter.addSearchValues(nGroupId);
		oWCMFilter.addSearchValues(nId);
		return Options.openWCMObjs(null, oWCMFilter);
	}

	public int saveStep(MethodContext oMethodContext) throws Throwable {
		User loginUser = getLoginUser();

		int nId = oMethodContext.getObjectId();
		Step oStep = null;

		int nAdvisorId = oMethodContext.getValue("AdvisorId", 0);
		int nRet = 0;

		// Object id 0 means a new step is created; any other id loads the existing one.
		if (nId == 0) { // 新增
			oStep = new Step();
		} else {
			oStep = Step.findById(nId);
		}

		// 检查参数是否合法
		if (nId == 0 && nAdvisorId == 0) {
			throw new WCMException(
					I18NMessage
							.get(AdvisorCenterServiceProvider.class,
									"AdvisorCenterServiceProvider.label1",
									"必须传入参数GroupId！"));
		}

		// For an existing step, this first checks the channel of its current advisor. The next
		// line checks the advisor named by AdvisorId, or the same one when that is 0. Moving a
		// step therefore needs the right on both the source and the target channel.
		if (nId != 0) this.validStep(oStep, 0, loginUser, 13);
		this.validStep(oStep, nAdvisorId, loginUser, 13);
		// Copies request parameters onto the step, excluding ObjectId so the id is not
		// overwritten.
		oStep = (Step) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser,
				oMethodContext, oStep, new String[] { "ObjectId" });

		oStep.save(loginUser);

		// For a new step this is the id assigned by save.
		nRet = oStep.getId();
		return nRet;
	}

	public int saveOptionGroup(MethodContext oMethodContext) throws Throwable {
		User loginUser = getLoginUser();

		int nId = oMethodContext.getObjectId();
		OptionGroup oOptionGroup = null;

		int nStepId = oMethodContext.getValue("StepId", 0);
		int nRet = 0;

		if (nId == 0) { // 新增
			oOptionGroup = new OptionGroup();
		} else {
			oOptionGroup = OptionGroup.findById(nId);
		}

		// 检查参数是否合法
		if (nId == 0 && nStepId == 0) {
			throw new WCMException(
					I18NMessage
							.get(AdvisorCenterServiceProvider.class,
									"AdvisorCenterServiceProvider.label1",
									"必须传入参数GroupId！"));
		}

		// As in saveStep, an existing group is checked under its current step and then under the
		// requested StepId.
		if (nId != 0) this.validOptionGroup(oOptionGroup, 0, loginUser, 13);
		this.validOptionGroup(oOptionGroup, nStepId, loginUser, 13);
		oOptionGroup = (OptionGroup) WCMAJAXServiceHelper
				.setWCMObjectProperties(loginUser, oMethodContext,
						oOptionGroup, new String[] { "ObjectId" });

		oOptionGroup.save(loginUser);

		nRet = oOptionGroup.getId();
		return nRet;
	}

	public int saveOption(MethodContext oMethodContext) throws Throwable {
		User loginUser = getLoginUser();

		int nId = oMethodContext.getObjectId();
		Option oOption = null;

		int nGroupId = oMethodContext.getValue("GroupId", 0);
		int nRet = 0;
		if (nId == 0) { // 新增
			oOption = new Option();
		} else {
			oOption = Option.findById(nId);
		}

		// 检查参数是否合法
		if (nId == 0 && nGroupId == 0) {
			throw new WCMException(
					I18NMessage
							.get(AdvisorCenterServiceProvider.class,
									"AdvisorCenterServiceProvider.label1",
									"必须传入参数GroupId！"));
		}

		// An existing option is checked under its current group and then under the requested
		// GroupId.
		if (nId != 0) this.validOption(oOption, 0, loginUser, 13);
		this.validOption(oOption, nGroupId, loginUser, 13);
		oOption = (Option) WCMAJAXServiceHelper.setWCMObjectProperties(
				loginUser, oMethodContext, oOption, new String[] { "ObjectId" });

		oOption.save(loginUser);

		nRet = oOption.getId();
		return nRet;
	}

	public void deleteAdvisor(MethodContext oMethodContext)
			throws WCMException {
		User loginUser = getLoginUser();
		String xml = oMethodContext.getValue("AdvisorIds");
		Advisors oAdvisors = Advisors.findByIds(loginUser, xml);
		// Walks the list from the end and skips null entries. An advisor that fails the right
		// check throws and stops the loop, so advisors already handled stay deleted.
		for (int i = oAdvisors.size() - 1; i >= 0; i--) {
			Advisor oTmpAdvisor = (Advisor) oAdvisors.getAt(i);
			if (oTmpAdvisor == null) {
				continue;
			}

			validRight(oTmpAdvisor, loginUser, 13);

			m_oAdvisorMgr.deleteAdvisor(oTmpAdvisor);
		}
	}

	public void deleteStep(MethodContext oMethodContext) throws Throwable {
		User loginUser = getLoginUser();

		int nId = oMethodContext.getObjectId();
		Step oStep = Step.findById(nId);
		if (oStep == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							"" + nId, WCMTypes.getLowerObjName(Step.OBJ_TYPE) }));

		}

		// Right 13 on the step's advisor channel is required before the manager deletes it.
		validStep(oStep, 0, loginUser, 13);

		m_oAdvisorMgr.deleteStep(oStep);
	}

	public void deleteOptionGroup(MethodContext oMethodContext)
			throws Throwable {
		User loginUser = getLoginUser();

		int nId = oMethodContext.getObjectId();
		OptionGroup oOptionGroup = OptionGroup.findById(nId);
		if (oOptionGroup == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							"" + nId, WCMTypes.getLowerObjName(OptionGroup.OBJ_TYPE) }));
		}

		validOptionGroup(oOptionGroup, 0, loginUser, 13);

		m_oAdvisorMgr.deleteOptionGroup(oOptionGroup);

		return;
	}

	public void deleteOption(MethodContext oMethodContext) throws Throwable {
		User loginUser = getLoginUser();

		int nId = oMethodContext.getObjectId();
		Option oOption = Option.findById(nId);
		if (oOption == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							"" + nId, WCMTypes.getLowerObjName(Option.OBJ_TYPE) }));
		}

		validOption(oOption, 0, loginUser, 13);

		m_oAdvisorMgr.deleteOption(oOption);

		return;
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	private void validOption(Option oOption, int nGroupId, User loginUser,
			int nRight) throws WCMException {
		// A group id of 0 means the option's own group; the check then continues up through the
		// group's step.
		if (nGroupId == 0) {
			nGroupId = oOption.getGroupId();
		}

		OptionGroup oOptionGroup = OptionGroup.findById(nGroupId);
		if (oOptionGroup == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							"" + nGroupId, WCMTypes.getLowerObjName(OptionGroup.OBJ_TYPE) }));

		}
		validOptionGroup(oOptionGroup, 0, loginUser, nRight);
	}

	private void validOptionGroup(OptionGroup oOptionGroup, int nStepId,
			User loginUser, int nRight) throws WCMException {
		// A step id of 0 means the group's own step.
		if (nStepId == 0) {
			nStepId = oOptionGroup.getStepId();
		}

		Step oStep = Step.findById(nStepId);
		if (oStep == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							"" + nStepId, WCMTypes.getLowerObjName(Step.OBJ_TYPE) }));

		}
		validStep(oStep, 0, loginUser, nRight);
	}

	private void validStep(Step oStep, int nAdvisorId, User loginUser,
			int nRight) throws WCMException {
		// An advisor id of 0 means the step's own advisor; the chain ends at validRight on that
		// advisor's channel.
		if (nAdvisorId == 0) {
			nAdvisorId = oStep.getAdvisorId();
		}
		Advisor oAdvisor = Advisor.findById(nAdvisorId);
		if (oAdvisor == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							"" + nAdvisorId, WCMTypes.getLowerObjName(Advisor.OBJ_TYPE) }));

		}
		validRight(oAdvisor, loginUser, nRight);
	}

	/**
	 * Final link of the chain: loads the advisor's channel, failing with 200006 if it is missing,
	 * then tests nRight with AuthServer. The message is two localized fragments joined around the
	 * channel id.
	 */
	private void validRight(Advisor oAdvisor, User loginUser, int nRight)
			throws WCMException {
		int nChannelId = oAdvisor.getChannelId();
		Channel oChannel = Channel.findById(nChannelId);
		if (oChannel == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							"" + nChannelId, WCMTypes.getLowerObjName(Channel.OBJ_TYPE) }));
		}
		if (!AuthServer.hasRight(getLoginUser(), oChannel, nRight)) {
			throw new WCMException(
					I18NMessage
							.get(AdvisorCenterServiceProvider.class,
									"AdvisorCenterServiceProvider.label2",
									"您没有权限在栏目【id=")
							+ nChannelId
							+ I18NMessage
									.get(AdvisorCenterServiceProvider.class,
											"AdvisorCenterServiceProvider.label3",
											"】下的操作顾问信息！ "));
		}
		return;
	}

	/**
	 * Same permission test as validRight, for callers that already hold the channel, such as copy
	 * and import.
	 */
	private void validateRight(Channel oChannel, User loginUser, int nRight)
			throws WCMException {
		if (!AuthServer.hasRight(getLoginUser(), oChannel, nRight)) {
			throw new WCMException(
					I18NMessage
							.get(AdvisorCenterServiceProvider.class,
									"AdvisorCenterServiceProvider.label2",
									"您没有权限在栏目【id=")
							+ oChannel.getId()
							+ I18NMessage
									.get(AdvisorCenterServiceProvider.class,
											"AdvisorCenterServiceProvider.label3",
											"】下的操作顾问信息！ "));
		}
	}

	/**
	 * The generic provider entry points have no behaviour in this class.
	 */
	public void delete(MethodContext oMethodContext) throws Throwable {
		return;
	}

	public Object query(MethodContext oMethodContext) throws Throwable {
		return null;
	}

	public int save(MethodContext oMethodContext) throws Throwable {
		return 0;
	}

	public Object findById(MethodContext oMethodContext) throws Throwable {
		return null;
	}

	public Object findByIds(MethodContext oMethodContext) throws Throwable {
		return null;
	}

	public void copy(MethodContext oMethodContext) throws Throwable {
		User loginUser = getLoginUser();
		String advisorIds = oMethodContext.getValue("AdvisorIds");
		String channelIds = oMethodContext.getValue("ChannelIds");
		Channels oChannels = Channels.findByIds(loginUser, channelIds);
		// All target channels are checked before anything is copied, so a missing right on any of
		// them aborts with nothing copied.
		int nCnt = oChannels.size();
		// 验证用户对所有目标栏目是否有创建权限
		for (int i = 0; i < nCnt; i++) {
			Channel oTmpChannel = (Channel) oChannels.getAt(i);
			if (oTmpChannel == null) {
				continue;
			}
			validateRight(oTmpChannel, loginUser, 13);
		}
		Advisors oAdvisors = Advisors.findByIds(loginUser, advisorIds);
		// Each source advisor is checked against its own channel and then copied by the manager
		// into every target channel.
		for (int i = oAdvisors.size() - 1; i >= 0; i--) {
			Advisor oTmpAdvisor = (Advisor) oAdvisors.getAt(i);
			if (oTmpAdvisor == null) {
				continue;
			}
			validRight(oTmpAdvisor, loginUser, 13);

			m_oAdvisorMgr.copy(oTmpAdvisor, oChannels, loginUser);
		}
	}

	public String export(MethodContext oMethodContext) throws Throwable {
		User loginUser = getLoginUser();
		
		String xml;
		String advisorIds = oMethodContext.getValue("AdvisorIds");
		Advisors oAdvisors = Advisors.findByIds(loginUser, advisorIds);
		int nCnt = oAdvisors.size();
		// 校验用户对所选顾问所属栏目的权限
		for (int i = 0; i < nCnt; i++) {
			Advisor oTmpAdvisor = (Advisor) oAdvisors.getAt(i);
			if (oTmpAdvisor == null) {
				continue;
			}
			validRight(oTmpAdvisor, loginUser, 14);
		}
		xml = new AdvisorExporter().export(oAdvisors);
		return xml;
	}

	public void importAdvisors(MethodContext oMethodContext) throws Throwable {
		User loginUser = this.getLoginUser();
		// ImportType defaults to 1 and is passed through to AdvisorImporter.
		int nType = oMethodContext.getValue("ImportType", 1);
		int nChannelId = oMethodContext.getValue("ChannelId", 0);
		Channel channel = Channel.findById(nChannelId);
		if (channel == null)
			throw new WCMException("传入的栏目Id["+nChannelId+"]不存在");
		this.validateRight(channel, loginUser, 13);		
		String sFilePath = oMethodContext.getValue("ImportFile");
		AdvisorImporter oAdvisorImporter = new AdvisorImporter(nType, channel);
		// ImportToCurrChnl defaults to true when absent.
		oAdvisorImporter.setImportToCurrChnl(oMethodContext.getValue("ImportToCurrChnl", true));
		oAdvisorImporter.importFromZip(sFilePath);
	}
	
	public void createXMLForAdvisor(MethodContext oMethodContext)
			throws Throwable {
		// The value read from "ChannelId" is used as the channel id for the lookup, the right
		// check and the publish element.
		int nSiteId = oMethodContext.getValue("ChannelId", 0);
		Channel oChannel = Channel.findById(nSiteId);
		if (oChannel == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							"" + nSiteId, WCMTypes.getLowerObjName(Channel.OBJ_TYPE) }));

		}

		if (!AuthServer.hasRight(getLoginUser(), oChannel, 13)) {
			throw new WCMException(
					I18NMessage
							.get(AdvisorCenterServiceProvider.class,
									"AdvisorCenterServiceProvider.label2",
									"您没有权限在栏目【id=")
							+ nSiteId
							+ I18NMessage
									.get(AdvisorCenterServiceProvider.class,
											"AdvisorCenterServiceProvider.label3",
											"】下的操作顾问信息！ "));
		}

		String sAdvisorIds = oMethodContext.getValue("AdvisorIds");
		// Empty AdvisorIds renders one wizard tag with no name. Otherwise there is one render per
		// id; for example, "3,7" gives two passes, and each writes and distributes the same
		// wizard.xml path in turn.
		if (CMyString.isEmpty(sAdvisorIds)) {
			this.createAdvisorXML(null, nSiteId, oMethodContext);
		} else {
			int[] nAdvisorIds = CMyString.splitToInt(sAdvisorIds, ",");
			for (int i = 0; i < nAdvisorIds.length; i++) {
				Advisor oAdvisor = Advisor.findById(nAdvisorIds[i]);
				this.createAdvisorXML(oAdvisor, nSiteId, oMethodContext);
			}
		}
	}

	/*******
	 * 解析TRS_WIZARD置标，生成wizard.xml并分发到栏目的发布目录
	 * 
	 * @param oAdvisor
	 * @param nSiteId
	 * @param oMethodContext
	 * @throws CMyException
	 */
	private void createAdvisorXML(Advisor oAdvisor, int nSiteId,
			MethodContext oMethodContext) throws CMyException {
		// XML declaration placed ahead of the single TRS_WIZARD tag.
		String sHedder = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
		String sTemplateCotent = "";
		String sTemplate = "";

		if (oAdvisor == null) {
			sTemplate = sHedder + "<TRS_WIZARD FIELD=\"XML\" disFile=\"true\"/>";
		} else {
			String sAdvisorName = oAdvisor.getAdvisorName();

			// The advisor's name is placed in the tag's name attribute.
			sTemplate = sHedder + "<TRS_WIZARD FIELD=\"XML\" name=\""
					+ sAdvisorName + "\" DisFile=\"true\"/>";
		}
		// Builds the chain of contexts: the task context, then a page context bound to the
		// channel's publish element, then the tag context used for parsing and for file
		// distribution.
		PublishTaskContext oPublishTaskContext = new PublishTaskContext(null,
				null);
		IPublishElement oPublishElement = makeElement(nSiteId);
		PublishPageContext oPublishPageContext = new PublishPageContext(
				oPublishElement, oPublishTaskContext);
		PublishTagContext oPublishTagContext = new PublishTagContext(
				oPublishPageContext);

		PublishPathCompass publishPathCompass = new PublishPathCompass();

		// isPreview defaults to true and selects which local publish path PublishPathCompass
		// returns.
		boolean isPreview = oMethodContext.getValue("isPreview", true);
		String sPublishLocalDirPath = publishPathCompass.getLocalPath(
				oPublishElement, isPreview);

		try {
			TagDocument oTagDocument = TagDocumentReader.read(sTemplate);
			if (oTagDocument == null) {
				throw new WCMException(
						I18NMessage
								.get(AdvisorCenterServiceProvider.class,
										"AdvisorCenterServiceProvider.label4",
										"将模板内容转换为TagDocument失败！"));
			}
			String[] sContents = TagParseHelper.parseItems(
					oTagDocument.getItems(), oPublishTagContext);
			// Only the first parsed item's output is kept, since the template holds a single tag.
			sTemplateCotent = sContents[0];
		} catch (Exception e) {
			throw new WCMException(
					I18NMessage
							.get(AdvisorCenterServiceProvider.class,
									"AdvisorCenterServiceProvider.label5",
									"解析置标【TRS_WIZARD】失败！"), e);
		}

		String sWszardfile = sPublishLocalDirPath + "wizard" + ".xml";
		// The file is written in CMyString's default encoding and then distributed from that local
		// path through the tag context's distribute ship.
		CMyFile.writeFile(sWszardfile, sTemplateCotent,
				CMyString.GET_ENCODING_DEFAULT);

		// 分发准备好的 缓存至 文件发布临时目录
		oPublishTagContext.getFileDistributeShip().distributeFile(
				sWszardfile, oPublishElement, null, false);
	}

	private IPublishElement makeElement(int nChannelId) throws WCMException {
		IPublishElement element = null;
		// Looks up the publish element for the channel type and id; a null result means the
		// channel is unknown and raises an error that names the id.
		element = PublishElementFactory.lookupElement(Channel.OBJ_TYPE, nChannelId);

		if (null == element) {
			throw new WCMException(
					I18NMessage
							.get(AdvisorCenterServiceProvider.class,
									"AdvisorCenterServiceProvider.label6",
									"指定的栏目[Id=")
							+ nChannelId
							+ I18NMessage
									.get(AdvisorCenterServiceProvider.class,
											"AdvisorCenterServiceProvider.label7",
											"]不存在！"));
		}
		return element;
	}

}
