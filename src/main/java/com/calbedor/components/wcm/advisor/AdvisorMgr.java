/*
 * Manages a four-level advisor tree in which each advisor has steps, each step has option groups
 * and each group has options. The query methods filter children by their parent's id, sort them by
 * AORDER and merge in the caller's filter. The delete methods walk down the tree and remove
 * children before their parent. Copying clones the tree into another channel and records
 * old-to-new option keys in m_mOptionIdMapping. afterAdvisorSave then uses that map to rewrite the
 * option-id lists in the copy. The map is reset by every single-channel copy, so a second copy
 * started on the same instance before the first finishes replaces it.
 */
package com.calbedor.components.wcm.advisor;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AdvisorMgr {
	private static Logger logger = Logger.getLogger(AdvisorMgr.class);
	
	/**
	 * Maps each source option's key to its copy's key during one advisor copy; getNewOptionIds
	 * looks entries up by Integer and casts the stored values to Integer.
	 */
	private Map m_mOptionIdMapping;//旧的和新的选项ID(集)
	/**
	 * 描述：根据一个栏目,查询与该栏目关联的顾问对象
	 * 方法：queryByChannel
	 * @param Channel channel 		栏目
	 * @param WCMFilter queryCondition			过滤器
	 * @return Advisors 				one-to-Many
	 * @throws WCMException
	 */
	public Advisors queryByChannel(Channel channel,WCMFilter queryCondition)
	throws WCMException
	{
		// A null channel fails at once with error code 10 before any rights check or query runs.
		if(channel == null)
		{
			throw new WCMException(10,I18NMessage.get(AdvisorMgr.class,"AdvisorMgr.label1","栏目为空，无法获取顾问数据！"));
		}
		User login = getLoginUser();
		// Only this query checks rights; the login user must hold right 14 on the channel,
		// otherwise the error message names the channel's description.
		boolean bValue = AuthServer.hasRight(login,channel,14);
		if (!bValue)
		{
			throw new WCMException(CMyString.format(I18NMessage.get(AdvisorMgr.class,"AdvisorMgr.label2","您没有权限查看栏目[{0}]下的顾问！"), new String[]{channel.getDesc()}));
		}

		// Restricts rows to the channel; the caller's condition is merged on top, and the login
		// user is passed on to the opened collection.
		WCMFilter filter = new WCMFilter("","ChannelId=?","");
		filter.addSearchValues(channel.getId());
		filter.mergeWith(queryCondition);
		return Advisors.openWCMObjs(login,filter);
	}

	/**
	 * 描述：根据一个顾问对象,查询与其关联的多个步骤
	 * 方法：queryStepsByAdvisor
	 * @param com.calbedor.components.wcm.advisor.Advisor advisor
	 * @param com.calbedor.infra.persistent.WCMFilter queryCondition
	 * @return com.calbedor.components.wcm.advisor.Steps
	 * @exception WCMException
	 */
	public Steps queryStepsByAdvisor(Advisor advisor,WCMFilter queryCondition)
	throws WCMException
	{
		if(advisor == null)
		{
			throw new WCMException(10,I18NMessage.get(AdvisorMgr.class,"AdvisorMgr.label3","顾问对象无效，无法获取其步骤！"));
		}
		int advisorId = advisor.getId();
		WCMFilter filter = new WCMFilter("","ADVISORID=?","AORDER ASC");
		filter.addSearchValues(advisorId);
		filter.mergeWith(queryCondition);
		// The steps are opened without a user, unlike queryByChannel; the internal delete and copy
		// paths pass a null condition here.
		return Steps.openWCMObjs(null,filter);
	}

	/**
	 * 描述：根据一个顾问步骤,查询其关联的多个选项组
	 * 方法：queryOptionGroupsByStep
	 * @param com.calbedor.components.wcm.advisor.Step step
	 * @return com.calbedor.components.wcm.advisor.OptionGroups
	 * @exception WCMException
	 */
	public OptionGroups queryOptionGroupsByStep(Step step,WCMFilter queryCondition)
	throws WCMException
	{
		if(step == null)
		{
			throw new WCMException(10,I18NMessage.get(AdvisorMgr.class,"AdvisorMgr.label4","顾问步骤对象无效，无法获取其选项组！"));
		}
		int stepId = step.getId();
		
		WCMFilter filter = new WCMFilter("","STEPID=?","AORDER ASC");
		filter.addSearchValues(stepId);
		filter.mergeWith(queryCondition);
		return OptionGroups.openWCMObjs(null,filter);
	}

	/**
	 * 描述：根据一个顾问步骤组,查询其关联的多个选项
	 * 方法：queryOptionsByOptionGroup
	 * @param com.calbedor.components.wcm.advisor.OptionGroup optionGroup
	 * @return com.calbedor.components.wcm.advisor.Options
	 * @exception WCMException
	 */
	public Options queryOptionsByOptionGroup(OptionGroup optionGroup,WCMFilter queryCondition)
	throws WCMException
	{
		if(optionGroup == null)
		{
			throw new WCMException(10,I18NMessage.get(AdvisorMgr.class,"AdvisorMgr.label5","顾问步骤对象无效，无法获取其选项组！"));
		}	
		int optionGroupId = optionGroup.getId();
		WCMFilter filter = new WCMFilter("","GROUPID=?","AORDER ASC");
		filter.addSearchValues(optionGroupId);
		filter.mergeWith(queryCondition);
		return Options.openWCMObjs(null,filter);
	}
	/**
	 * 描述：根据一个顾问对象,查询其所有的选项
	 * 方法：queryOptionsByAdvisor
	 * @param advisor
	 * @param queryCondition
	 * @return Options
	 * @throws WCMException
	 */
	public Options queryOptionsByAdvisor(Advisor advisor,WCMFilter queryCondition)
	throws WCMException
	{
		// Nested EXISTS clauses climb from option to group to step to advisor, so one query
		// returns every option under the advisor across all of its steps, sorted by AORDER within
		// the combined result.
		String sqlWhere		= "EXISTS(SELECT 1 FROM XWCMOPTIONGROUP WHERE XWCMOPTIONGROUP.OPTIONGROUPID = XWCMOPTION.GROUPID AND EXISTS(SELECT 1 FROM XWCMSTEP WHERE XWCMSTEP.STEPID = XWCMOPTIONGROUP.STEPID AND EXISTS(SELECT 1 FROM XWCMADVISOR WHERE XWCMADVISOR.ADVISORID = ? AND XWCMADVISOR.ADVISORID = XWCMSTEP.ADVISORID)))";
		WCMFilter filter	= new WCMFilter("",sqlWhere,"AORDER ASC");
		filter.addSearchValues(advisor.getId());
		filter.mergeWith(queryCondition);
		return Options.openWCMObjs(null,filter);
	}
	/**
	 * 描述：删除一个顾问对象,并删除与其关联的步骤等下层对象
	 * 方法：deleteAdvisor
	 * @param com.calbedor.components.wcm.advisor.Advisor advisor
	 * @exception WCMException
	 */
	public void deleteAdvisor(Advisor advisor)
	throws WCMException
	{
		if(advisor == null)
		{
			throw new WCMException(10,I18NMessage.get(AdvisorMgr.class,"AdvisorMgr.label6","待删除的顾问对象不能为空！"));
		}		
		// Each step's groups and options are deleted before the advisor row itself, so no child
		// row is left pointing at a removed parent.
		Steps steps = queryStepsByAdvisor(advisor,null);
		//从后向前删除
		for(int i=steps.size()-1;i>=0;i--)
		{
			// Null entries are skipped rather than failing the whole delete.
			Step step = (Step)steps.getAt(i);
			if(step == null) continue;
			deleteStep(step);
		}
		//删除顾问
		advisor.delete();
	}

	/**
	 * 描述：删除一个步骤,并删除与其关联的OptionGroups等下层对象
	 * 方法：deleteStep
	 * @param step
	 * @exception WCMException
	 */
	public void deleteStep(Step step)
	throws WCMException
	{
		if(step == null)
		{
			throw new WCMException(10,I18NMessage.get(AdvisorMgr.class,"AdvisorMgr.label7","待删除的步骤对象不能为空！"));
		}
		// Deleting the groups first also removes their options through deleteOptionGroup before
		// the step row goes.
		OptionGroups groups = queryOptionGroupsByStep(step,null);
		//从后向前删除
		for(int i= groups.size()-1;i>=0;i--)
		{
			OptionGroup group = (OptionGroup)groups.getAt(i);
			if(group == null) continue;
			deleteOptionGroup(group);
		}
		//删除步骤
		step.delete();
	}

	/**
	 * 描述：删除一个OptionGroup,并删除与其关联的下层对象
	 * 方法：deleteOptionGroup
	 * @param group
	 * @exception WCMException
	 */
	public void deleteOptionGroup(OptionGroup group)
	throws WCMException
	{
		if(group == null)
		{
			throw new WCMException(10,I18NMessage.get(AdvisorMgr.class,"AdvisorMgr.label8","待删除的选项组对象不能为空！"));
		}
		// The options are deleted from the last index to the first, and the group row is removed
		// only after all of them.
		Options options = queryOptionsByOptionGroup(group,null);
		//从后向前删除
		for(int i=options.size()-1;i>=0;i--)
		{
			Option option = (Option)options.getAt(i);
			if(option == null) continue;
			deleteOption(option);
		}
		//删除OptionGroup
		group.delete();
	}

	/**
	 * 描述：删除Option
	 * 方法：deleteOption
	 * @param option
	 * @exception WCMException
	 */
	public void deleteOption(Option option)
	throws WCMException
	{
		if(option == null)
		{
			throw new WCMException(10,I18NMessage.get(AdvisorMgr.class,"AdvisorMgr.label9","待删除的选项对象不能为空！"));
		}
		option.delete();
	}

	/**
	 * 描述：把一个顾问拷贝到多个栏目
	 * 方法：copy
	 * @param com.calbedor.components.wcm.advisor.Advisor advisor
	 * @param com.calbedor.components.wcm.content.persistent.Channels channels
	 * @param com.calbedor.cms.auth.persistent.User user
	 * @return void
	 * @exception WCMException
	 */
	public void copy(Advisor advisor, Channels channels, User user) throws WCMException {
		// Each channel gets its own full copy through the single-channel overload, which resets
		// the option-key map per channel; null channels are skipped.
		for(int i=0; i<channels.size(); i++){
			Channel channel = (Channel)channels.getAt(i);
			if(channel == null)
				continue;
			copy(advisor,channel, user);
		}
	}

	/**
	 * 描述：把一个顾问拷贝到一个栏目
	 * 方法：copy
	 * @param com.calbedor.components.wcm.advisor.Advisor advisor
	 * @param com.calbedor.components.wcm.content.persistent.Channel channel
	 * @param com.calbedor.cms.auth.persistent.User user
	 * @return void
	 * @exception WCMException
	 */
	public void copy(Advisor advisor, Channel channel, User user)
	throws WCMException
	{
		//重新初始化选项ID映射
		m_mOptionIdMapping = new HashMap();
		//复制顾问到栏目
		Advisor newAdvisor = (Advisor)advisor.cloneToNewObj();
		// The clone is attached to the target channel before its first save, so it is stored under
		// that channel.
		newAdvisor.setChannelId(channel.getId());
		//复制顾问中的附页文件
		String appendixFileName = newAdvisor.getAppendixFileName();
		if(!CMyString.isEmpty(appendixFileName)){
			// The copy gets its own copy of the appendix file, so deleting either advisor's file
			// leaves the other intact.
			newAdvisor.setAppendixFileName(FilesMan.getFilesMan().copyWCMFile(appendixFileName,"P0"));
		}
		//保存顾问
		newAdvisor.save(user);
		//复制步骤到新的顾问(父顾问)中
		Steps steps = queryStepsByAdvisor(advisor,null);
		// The new advisor was saved just above, so its id exists here for copy(step, newAdvisor,
		// user) to attach the new steps.
		for(int i=0; i<steps.size(); i++){
			Step step = (Step)steps.getAt(i);
			if(step == null)
				continue;
			//复制步骤
			copy(step,newAdvisor,user);
		}
		// This must run after all steps are copied, because an option in an early step may name
		// options in later steps whose new keys are only in the map once every copy has been
		// saved.
		afterAdvisorSave(newAdvisor);
	}

	/**
	 * Rewrites the option-id references inside the copied tree, meaning the groups' last-options
	 * lists and each option's last-options and not-allowed-select lists. It maps old ids to new
	 * ones through getNewOptionIds and saves with the context login user instead of the copy's
	 * user.
	 */
	private void afterAdvisorSave(Advisor newAdvisor)
	throws WCMException
	{
		Steps steps = queryStepsByAdvisor(newAdvisor,null);
		for(int i=0; i<steps.size(); i++)
		{
			Step step = (Step)steps.getAt(i);
			if(step == null)
				continue;
			OptionGroups groups = queryOptionGroupsByStep(step,null);
			for(int j=0; j<groups.size(); j++){
				OptionGroup group = (OptionGroup)groups.getAt(j);
				if(group == null)
					continue;
				//更改选项组的前置选项ID
				String lastOptionIds = group.getLastOptions();
				if(!CMyString.isEmpty(lastOptionIds)){
					group.setLastOptions(getNewOptionIds(lastOptionIds));
					group.save(ContextHelper.getLoginUser());
				}
			}

		}
		Options options = queryOptionsByAdvisor(newAdvisor,null);
		for(int j=0; j<options.size(); j++){
			Option option = (Option)options.getAt(j);
			if(option == null)
				continue;
			// Tracks whether either list changed, so options with no references are not saved
			// again.
			boolean bSave = false;
			//更改选项的前置选项ID
			String lastOptionIds = option.getLastOptions();
			if(!CMyString.isEmpty(lastOptionIds)){
				option.setLastOptions(getNewOptionIds(lastOptionIds));
				bSave = true;
			}
			//更改选项不可选择的选项ID
			String notAllowedSelectIds = option.getNotAllowedSelectOptions();
			if(!CMyString.isEmpty(notAllowedSelectIds)){
				option.setNotAllowedSelectOptions(getNewOptionIds(notAllowedSelectIds));
				bSave = true;
			}
			//保存被修改的选项
			if(bSave){
				option.save(ContextHelper.getLoginUser());
			}
		}
	}

	private void copy(Step step,Advisor parentAdvisor, User user)
	throws WCMException
	{
		//复制步骤
		Step newStep = (Step)step.cloneToNewObj();
		// parentAdvisor has already been saved, so getId returns the new advisor's id and not the
		// source advisor's id.
		newStep.setAdvisorId(parentAdvisor.getId());
		// The step is saved before its groups are copied, because copy(group, newStep, user) reads
		// newStep.getId() for the foreign key.
		newStep.save(user);
		//复制选项组
		OptionGroups groups = queryOptionGroupsByStep(step,null);
		for(int i=0; i<groups.size(); i++){
			OptionGroup group = (OptionGroup)groups.getAt(i);
			if(group == null)
				continue;
			//复制选项组
			copy(group,newStep,user);
		}
	}

	private void copy(OptionGroup group, Step newStep, User user)
	throws WCMException
	{
		OptionGroup newGroup = (OptionGroup)group.cloneToNewObj();
		newGroup.setStepId(newStep.getId());
		//保存记录
		newGroup.save(user);
		//复制选项
		Options options = queryOptionsByOptionGroup(group,null);
		for(int i=0; i<options.size(); i++){
			Option option = (Option)options.getAt(i);
			if(option == null)
				continue;
			//复制选项
			copy(option,newGroup, user);
		}
	}

	/**
	 * Clones an option into the new group and copies its picture file when that file exists. If
	 * the file is missing, only an error is logged and the new option is given no new file name.
	 * The option is saved before its source key and new key are recorded in m_mOptionIdMapping, so
	 * that the new key exists when it is stored.
	 */
	private void copy(Option option, OptionGroup parentGroup, User user)
	throws WCMException
	{
		Option newOption = (Option)option.cloneToNewObj();
		newOption.setGroupId(parentGroup.getId());
		//复制文件
		String aFileProperty[] = {"PICTRUE"};
		for(int i=0; i<aFileProperty.length; i++){
			//得到所关联的文件
			String strFileName = option.getPropertyAsString(aFileProperty[i]);	
			if (!CMyString.isEmpty(strFileName)){
				FilesMan filesman  = FilesMan.getFilesMan();
				if(!filesman.fileExists(strFileName)){
					logger.error(CMyString.format("顾问图片时图片不存在[{0}]",new String[]{strFileName}));
				}else{
					//复制关联的文件
					String newFileName = filesman.copyWCMFile(strFileName,"P0");
					//设置关联的文件
					newOption.setPropertyWithString(aFileProperty[i],newFileName);
				}
			}
		}
		//保存选项
		newOption.save(user);
		//登记选项Key的映射关系
		m_mOptionIdMapping.put(option.getKey(),newOption.getKey());
	}

	/**
	 * Translates a comma list of old option ids through the map, dropping ids that have no copy.
	 * For example, with a map of 3→21 and 7→25, the input "3,7,9" gives "21,25". Empty input
	 * returns "".
	 */
	private String getNewOptionIds(String oldOptionIds)
	{
		if(CMyString.isEmpty(oldOptionIds))	return "";
		int aOldOptionIds[] = CMyString.splitToInt(oldOptionIds,",");
		StringBuffer sbIds = new StringBuffer();
		for(int i=0; i<aOldOptionIds.length; i++){
			Integer oldKey = new Integer(aOldOptionIds[i]);
			if(m_mOptionIdMapping.containsKey(oldKey)){
				Integer newKey = (Integer)m_mOptionIdMapping.get(oldKey);
				sbIds.append(newKey.intValue()).append(",");
			}
		}
		// Removes the trailing comma added after the last id; when nothing matched, the buffer is
		// empty and "" is returned.
		if(sbIds.length()>0) sbIds.setLength(sbIds.length()-1);
		return sbIds.toString();
	}
	
	//得到登录用户
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}
}
