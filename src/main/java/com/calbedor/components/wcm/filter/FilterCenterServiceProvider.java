/*
 * Serves requests that read, save, delete, copy, export and import filters, their option groups
 * and their options, plus writing a filter XML file for a channel. Each method reads ids from the
 * MethodContext, loads the objects and checks rights before it changes anything. Options, groups
 * and filters are checked by walking option to group to filter to the filter's channel, then
 * asking AuthServer whether the login user holds the requested right on that channel. Loading
 * groups and options, and deleting and copying, go through the shared FilterMgr; saves use
 * WCMAJAXServiceHelper to copy request values onto the object before saving it.
 */
package com.calbedor.components.wcm.filter;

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
import com.calbedor.components.wcm.advisor.AdvisorCenterServiceProvider;
import com.calbedor.components.wcm.advisor.OptionGroup;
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

public class FilterCenterServiceProvider implements IGlueServiceProvider {
	/**
	 * Created once in the constructor through DreamFactory under the id "FilterMgr" and shared by
	 * every query, delete and copy call of this provider.
	 */
	private FilterMgr m_oFilterMgr = null;

	public FilterCenterServiceProvider() {
		this.m_oFilterMgr = ((FilterMgr) DreamFactory
				.createObjectById("FilterMgr"));
	}

	/**
	 * The object id is the filter id. The right check uses the filter's channel, so a filter whose
	 * channel no longer exists fails with object-not-found rather than returning groups.
	 */
	public FilterOptionGroups queryFilterOptionGroupsByFilter(
			MethodContext context) throws Throwable {
		Filter filter = Filter.findById(context.getObjectId());
		if (filter == null) {
			throw new WCMException(10, I18NMessage.get(
					FilterCenterServiceProvider.class, "FilterCenterServiceProvider.label1",
					"过滤器对象无效，无法获取其选项组！"));
		}

		validRight(filter, getLoginUser(), 14);
		return this.m_oFilterMgr.queryGroupsByFilter(filter, null);
	}

	public FilterOptions queryFilterOptionsByGroup(MethodContext context)
			throws Throwable {
		User loginUser = getLoginUser();
		int objectId = context.getObjectId();
		FilterOptionGroup group = FilterOptionGroup.findById(objectId);
		if (group == null) {
			throw new WCMException(200006, 
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(objectId),
							WCMTypes.getLowerObjName(FilterOptionGroup.OBJ_TYPE) }));
		}

		// Passing 0 as the filter id makes validGroup use the group's own filter, so the right is
		// checked on that filter's channel.
		validGroup(group, 0, loginUser, 14);
		return this.m_oFilterMgr.queryFilterOptionsByGroup(group, null);
	}

	/**
	 * Returns every option of the same filter except the given one, ordered by group and then
	 * FORDER. For example, OptionId 5 in a group of filter 7 gives FILTEROPTIONID <> 5 and a group
	 * that belongs to filter 7.
	 */
	public FilterOptions queryOtherOptions(MethodContext context)
			throws Throwable {
		User loginUser = getLoginUser();
		int i = context.getValue("OptionId", 0);
		int groupId = FilterOption.findById(i).getGroupId();
		FilterOptionGroup group = FilterOptionGroup.findById(groupId);
		if (group == null) {
			throw new WCMException(200006, 
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(groupId),
							WCMTypes.getLowerObjName(FilterOptionGroup.OBJ_TYPE) }));
		}

		int filterId = group.getFilterId();
		Filter filter = Filter.findById(filterId);
		if (filter == null) {
			throw new WCMException(200006, 
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(filterId),
							WCMTypes.getLowerObjName(Filter.OBJ_TYPE) }));
		}

		validRight(filter, loginUser, 14);
		WCMFilter filter1 = new WCMFilter(
				"",
				"FILTEROPTIONID <> ? AND GROUPID IN (SELECT FILTEROPTIONGROUPID FROM XWCMFILTEROPTIONGROUP WHERE FILTERID = ?)",
				"GROUPID,FORDER");
		// The values are bound in placeholder order: first the option id to exclude, then the
		// filter id for the subquery.
		filter1.addSearchValues(i);
		filter1.addSearchValues(filterId);

		return FilterOptions.openWCMObjs(null, filter1);
	}

	/**
	 * Lists every option in every group of the filter named by FilterId, with the same ordering as
	 * queryOtherOptions.
	 */
	public FilterOptions queryOptionsByFilter(MethodContext context)
			throws Throwable {
		User loginUser = getLoginUser();
		int i = context.getValue("FilterId", 0);
		Filter filter = Filter.findById(i);
		if (filter == null) {
			throw new WCMException(200006, 
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(i),
							WCMTypes.getLowerObjName(Filter.OBJ_TYPE) }));
		}

		validRight(filter, loginUser, 14);
		WCMFilter filter1 = new WCMFilter(
				"",
				"GROUPID IN (SELECT FILTEROPTIONGROUPID FROM XWCMFILTEROPTIONGROUP WHERE FILTERID = ?)",
				"GROUPID,FORDER");
		filter1.addSearchValues(i);

		return FilterOptions.openWCMObjs(null, filter1);
	}

	/**
	 * An object id of 0 creates a new group, which then requires FilterId. An existing group is
	 * first checked against its own filter, then against FilterId, so moving it to another filter
	 * needs the right on both channels. With FilterId 0 the same filter is simply checked twice.
	 */
	public int saveFilterOptionGroup(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		int i = context.getObjectId();
		int filterId = context.getValue("FilterId", 0);
		FilterOptionGroup group = null;
		if (i == 0)
			group = new FilterOptionGroup();
		else {
			group = FilterOptionGroup.findById(i);
		}

		if ((i == 0) && (filterId == 0)) {
			throw new WCMException(I18NMessage.get(
					FilterCenterServiceProvider.class, "FilterCenterServiceProvider.label2",
					"必须传入参数FilterId！"));
		}

		if (i != 0)
			validGroup(group, 0, loginUser, 13);
		validGroup(group, filterId, loginUser, 13);
		FilterOptionGroup group1 = (FilterOptionGroup) WCMAJAXServiceHelper
				.setWCMObjectProperties(loginUser, context, group,
						new String[] { "ObjectId" });

		group1.save(loginUser);
		return group1.getId();
	}

	/**
	 * For an existing filter the right is checked before the request values are applied (the
	 * stored channel) and again after (the channel the request sets). Changing the channel
	 * therefore needs the right on both. A new filter is checked only once, against the channel
	 * taken from the request.
	 */
	public int saveFilter(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		int i = context.getObjectId();
		Filter filter = null;
		if (i == 0)
			filter = new Filter();
		else {
			filter = Filter.findById(i);
		}

		if (i != 0)
			validRight(filter, loginUser, 13);
		Filter filter1 = (Filter) WCMAJAXServiceHelper.setWCMObjectProperties(
				loginUser, context, filter, new String[] { "ObjectId" });

		validRight(filter1, loginUser, 13);
		filter1.save(loginUser);
		return filter1.getId();
	}

	/**
	 * Mirrors saveFilterOptionGroup one level down: a new option needs GroupId, and an existing
	 * one is checked through its current group and then through GroupId.
	 */
	public int saveFilterOption(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		int i = context.getObjectId();
		int groupId = context.getValue("GroupId", 0);
		FilterOption option = null;
		if (i == 0)
			option = new FilterOption();
		else {
			option = FilterOption.findById(i);
		}

		if ((i == 0) && (groupId == 0)) {
			throw new WCMException(I18NMessage.get(
					FilterCenterServiceProvider.class, "FilterCenterServiceProvider.label3",
					"必须传入参数GroupId！"));
		}

		if (i != 0)
			validOption(option, 0, loginUser, 13);
		validOption(option, groupId, loginUser, 13);
		FilterOption option1 = (FilterOption) WCMAJAXServiceHelper
				.setWCMObjectProperties(loginUser, context, option,
						new String[] { "ObjectId" });

		option1.save(loginUser);
		return option1.getId();
	}

	public void delete(MethodContext context) throws Throwable {
	}

	/**
	 * Walks the found filters from last to first and skips null entries. Each filter is checked
	 * just before it is deleted, so a denied right stops the loop with the filters after it
	 * already deleted.
	 */
	public void deleteFilter(MethodContext context) throws WCMException {
		User loginUser = getLoginUser();
		Filters filters = Filters.findByIds(loginUser,
				context.getValue("FilterIds"));
		for (int i = filters.size() - 1; i >= 0; i--) {
			Filter filter = (Filter) filters.getAt(i);
			if (filter == null)
				continue;
			validRight(filter, loginUser, 13);
			this.m_oFilterMgr.deleteFilter(filter);
		}
	}

	/**
	 * Rights are checked through the group's filter before FilterMgr removes the group.
	 */
	public void deleteFilterOptionGroup(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		int i = context.getObjectId();
		FilterOptionGroup group = FilterOptionGroup.findById(i);
		if (group == null) {
			throw new WCMException(200006, 
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(i),
							WCMTypes.getLowerObjName(FilterOptionGroup.OBJ_TYPE) }));
		}

		validGroup(group, 0, loginUser, 13);
		this.m_oFilterMgr.deleteFilterOptionGroup(group);
	}

	/**
	 * The option's group and filter are resolved inside validOption, so a missing group or filter
	 * also aborts the delete.
	 */
	public void deleteFilterOption(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		int i = context.getObjectId();
		FilterOption option = FilterOption.findById(i);
		if (option == null) {
			throw new WCMException(200006, 
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(i),
							WCMTypes.getLowerObjName(OptionGroup.OBJ_TYPE) }));
		}

		validOption(option, 0, loginUser, 13);
		this.m_oFilterMgr.deleteFilterOption(option);
	}

	public Object query(MethodContext context) throws Throwable {
		return null;
	}

	public int save(MethodContext context) throws Throwable {
		return 0;
	}

	public Object findById(MethodContext context) throws Throwable {
		return null;
	}

	public Object findByIds(MethodContext context) throws Throwable {
		return null;
	}

	/**
	 * Every target channel in ChannelIds is checked first, so a denial on any channel aborts
	 * before anything is copied. Each filter is then checked on its own channel and copied into
	 * all the found channels.
	 */
	public void copy(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		String value = context.getValue("FilterIds");
		Channels channels = Channels.findByIds(loginUser,
				context.getValue("ChannelIds"));
		Channel channel = null;
		int size = channels.size();
		for (int i = 0; i < size; i++) {
			channel = (Channel) channels.getAt(i);
			if (channel == null)
				continue;
			validateRight(channel, loginUser, 13);
		}

		Filters filters = Filters.findByIds(loginUser, value);
		Filter filter = null;
		for (int i = filters.size() - 1; i >= 0; i--) {
			filter = (Filter) filters.getAt(i);
			if (filter == null)
				continue;
			validRight(filter, loginUser, 13);
			this.m_oFilterMgr.copy(filter, channels, loginUser);
		}
	}

	/**
	 * All filters are checked before the exporter runs, so one denial stops the whole export. The
	 * result is the zip file name produced by FilterExporter.
	 */
	public String export(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		Filters filters = Filters.findByIds(loginUser,
				context.getValue("FilterIds"));
		Filter filter = null;
		int size = filters.size();
		for (int i = 0; i < size; i++) {
			filter = (Filter) filters.getAt(i);
			if (filter == null)
				continue;
			validRight(filter, loginUser, 14);
		}

		FilterExporter filterExporter = new FilterExporter();
		return filterExporter.export(filters);
	}

	public void importFilters(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		// ImportType defaults to 1 and is passed unchanged to FilterImporter; ImportToCurrChnl
		// defaults to true.
		int i = context.getValue("ImportType", 1);
		int channelId = context.getValue("ChannelId", 0);
		Channel channel = Channel.findById(channelId);
		if (channel == null) {
			throw new WCMException("传入的栏目Id[" + channelId + "]不存在");
		}

		validateRight(channel, loginUser, 13);
		String fileName = context.getValue("ImportFile");
		FilterImporter filterImporter = new FilterImporter(i, channel);
		filterImporter.setImportToCurrChnl(context.getValue(
				"ImportToCurrChnl", true));
		filterImporter.importFromZip(fileName);
	}

	/**
	 * With an empty FilterIds string, one XML without a filter name is built for the channel.
	 * Otherwise one is built per id. An id whose filter is not found yields null and is written
	 * the same way as the empty case.
	 */
	public void createXMLForFilter(MethodContext methodcontext)
			throws Throwable {
		int i = methodcontext.getValue("ChannelId", 0);
		Channel channel = Channel.findById(i);
		if (channel == null) {
			throw new WCMException(200006, 
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(i), WCMTypes.getLowerObjName(Channel.OBJ_TYPE) }));
		}
		if (!AuthServer.hasRight(getLoginUser(), channel, 13)) {
			throw new WCMException(I18NMessage.get(
					FilterCenterServiceProvider.class, "FilterCenterServiceProvider.label4",
					"您没有权限在栏目【id=")
					+ i
					+ I18NMessage.get(FilterCenterServiceProvider.class, "FilterCenterServiceProvider.label5",
							"】下的操作筛选器信息！ "));
		}

		String filterIdsString = methodcontext.getValue("FilterIds");
		if (CMyString.isEmpty(filterIdsString)) {
			createFilterXML(null, i, methodcontext);
			return;
		}
		int filterIds[] = CMyString.splitToInt(filterIdsString, ",");
		// Each pass writes the same filter.xml path under the channel, so with several ids the
		// file on disk holds the output of the last one.
		for (int j = 0; j < filterIds.length; j++) {
			Filter filter = Filter.findById(filterIds[j]);
			createFilterXML(filter, i, methodcontext);
		}

	}

	/**
	 * Looks up the channel as a publish element by Channel.OBJ_TYPE and id, and throws instead of
	 * returning null so callers can build publish contexts from it directly.
	 */
	protected IPublishElement makeElement(int i) throws WCMException {
		IPublishElement publishelement = null;
		publishelement = PublishElementFactory
				.lookupElement(Channel.OBJ_TYPE, i);
		if (publishelement == null)
			throw new WCMException(I18NMessage.get(
					FilterCenterServiceProvider.class, "FilterCenterServiceProvider.label6",
					"指定的栏目[Id=")
					+ i + I18NMessage.get(FilterCenterServiceProvider.class, "FilterCenterServiceProvider.label7", "]不存在！"));
		return publishelement;
	}

	/**
	 * Builds a one-tag template, a TRS_FILTER tag with FIELD="XML" and a name attribute only when
	 * a filter is given. The tag is parsed in a tag context bound to a page context for the
	 * channel. The output is written as filter.xml in the channel's local publish path (preview
	 * path unless isPreview is false) and then distributed through the tag context's file
	 * distribution.
	 */
	private void createFilterXML(Filter filter, int channelId,
			MethodContext methodContext) throws CMyException {
		String xmlDocument = "";
		String xmlBefore = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
		String tag = "";
		if (filter == null) {
			xmlBefore = xmlBefore
					+ "<TRS_FILTER FIELD=\"XML\" DisFile=\"true\"/>";
		} else {
			tag = filter.getFilterName();
			xmlBefore = xmlBefore + "<TRS_FILTER FIELD=\"XML\" name=\"" + tag
					+ "\" DisFile=\"true\"/>";
		}
		PublishTaskContext pptaskcontext = new PublishTaskContext(null, null);
		IPublishElement element = null;
		element = makeElement(channelId);
		PublishPageContext pppagecontext = new PublishPageContext(element,
				pptaskcontext);
		String filepath = "";
		PublishTagContext pptagcontext = new PublishTagContext(pppagecontext);
		filepath = new PublishPathCompass().getLocalPath(element, methodContext
				.getValue("isPreview", true));
		try {
			TagDocument tagdocument = TagDocumentReader.read(xmlBefore);
			if (tagdocument == null)
				throw new WCMException(I18NMessage.get(
						FilterCenterServiceProvider.class, "FilterCenterServiceProvider.label8",
						"将模板内容转换为TagDocument失败！"));
			// The template holds exactly one tag, so the first parsed result is that tag's output.
			xmlDocument = TagParseHelper.parseItems(tagdocument.getItems(),
					pptagcontext)[0];
		} catch (Exception exception) {
			throw new WCMException(I18NMessage.get(
					FilterCenterServiceProvider.class, "FilterCenterServiceProvider.label9",
					"解析置标【TRS_FILTER】失败！"), exception);
		}
		String filtername = filepath + "filter" + ".xml";
		// Written with the default encoding from CMyString, while the XML header declares utf-8.
		CMyFile.writeFile(filtername, xmlDocument,
				CMyString.GET_ENCODING_DEFAULT);
		pptagcontext.getFileDistributeShip().distributeFile(filtername,
				element, null, false);
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * A group id of 0 means the option's own group is used. The group must exist, and the check
	 * then continues through validGroup to the filter's channel.
	 */
	private void validOption(FilterOption option, int i, User user, int j)
			throws WCMException {
		int groupId = i;
		if (groupId == 0)
			groupId = option.getGroupId();
		FilterOptionGroup group = FilterOptionGroup.findById(groupId);
		if (group == null) {
			throw new WCMException(200006, 
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(groupId),
							WCMTypes.getLowerObjName(FilterOptionGroup.OBJ_TYPE) }));
		}

		validGroup(group, 0, user, j);
	}

	private void validGroup(FilterOptionGroup group, int i, User user, int j)
			throws WCMException {
		// Same convention as validOption: 0 falls back to the group's stored filter id.
		int filterId = i;
		if (filterId == 0)
			filterId = group.getFilterId();
		Filter filter = Filter.findById(filterId);
		if (filter == null) {
			throw new WCMException(200006, 
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(filterId),
							WCMTypes.getLowerObjName(Filter.OBJ_TYPE) }));
		}

		validRight(filter, user, j);
	}

	/**
	 * End of the option, group and filter check chain. It loads the filter's channel, throws
	 * object-not-found if it is missing, and otherwise asks AuthServer for right number i on that
	 * channel for the context's login user.
	 */
	private void validRight(Filter filter, User user, int i)
			throws WCMException {
		int channelId = filter.getChannelId();
		Channel channel = Channel.findById(channelId);
		if (channel == null) {
			throw new WCMException(200006, 
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(channelId),
							WCMTypes.getLowerObjName(Channel.OBJ_TYPE) }));
		}

		if (!AuthServer.hasRight(getLoginUser(), channel, i))
			throw new WCMException(I18NMessage.get(
					FilterCenterServiceProvider.class, "FilterCenterServiceProvider.label4",
					"您没有权限在栏目【id=")
					+ channelId
					+ I18NMessage.get(FilterCenterServiceProvider.class, "FilterCenterServiceProvider.label5",
							"】下的操作筛选器信息！ "));
	}

	/**
	 * Checks a right directly on an already loaded channel, used where channels come straight from
	 * the request (copy, import).
	 */
	private void validateRight(Channel channel, User user, int i)
			throws WCMException {
		if (!AuthServer.hasRight(getLoginUser(), channel, i))
			throw new WCMException(I18NMessage.get(
					AdvisorCenterServiceProvider.class, "AdvisorCenterServiceProvider.label2",
					"您没有权限在栏目【id=")
					+ channel.getId()
					+ I18NMessage.get(AdvisorCenterServiceProvider.class, "AdvisorCenterServiceProvider.label3",
							"】下的操作顾问信息！ "));
	}
}
