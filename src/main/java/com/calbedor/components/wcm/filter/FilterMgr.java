/*
 * Queries and maintains filters with their option groups and options: lookups by channel, filter
 * and group, cascading deletes, and copying a filter to other channels. Copying clones the filter,
 * then each group under the new filter, then each option under the new group. Along the way it
 * records old option keys against new ones in an instance map, and a final pass rewrites option id
 * references on the copies through that map. The map lives on the instance and is reset by each
 * single-channel copy.
 */
package com.calbedor.components.wcm.filter;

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

public class FilterMgr
{

	private static Logger logger = Logger.getLogger(FilterMgr.class);
	
	/**
	 * Old option key to new option key for the filter currently being copied; the option copy
	 * fills it and getNewOptionIds reads it.
	 */
	private Map m_mOptionIdMapping;

	public Filters queryByChannel(Channel oChannel, WCMFilter oFilter) throws WCMException
	{
		if (oChannel == null)
			throw new WCMException(10,
					I18NMessage.get(FilterMgr.class,"FilterMgr.label1","栏目为空，无法获取筛选器数据！"));
		User user = getLoginUser();
		// Viewing requires right 14 on the channel for the current login user, who is also passed
		// to the load.
		if(!AuthServer.hasRight(user,oChannel,14))
			throw new WCMException(CMyString.format(I18NMessage.get(FilterMgr.class,"FilterMgr.label2","您没有权限查看栏目[{0}]下的筛选器！"),new String[]{oChannel.getDesc()}));
		
		// The channel id is the base condition, and mergeWith adds the caller's extra conditions;
		// the other methods here pass null for that argument.
		WCMFilter filter = new WCMFilter("","ChannelId=?","");
		filter.addSearchValues(oChannel.getId());
		filter.mergeWith(oFilter);
		
		return Filters.openWCMObjs(user,filter);
	}

	public FilterOptionGroups queryGroupsByFilter(Filter filter, WCMFilter oFilter) throws WCMException
	{
		if (filter == null)
			throw new WCMException(10,
					I18NMessage.get(FilterMgr.class,"FilterMgr.label3","筛选器对象无效，无法获取其步骤！"));
		int filterId = filter.getId();
		// Groups come back in ascending FORDER and are loaded without a user.
		WCMFilter wcmFilter = new WCMFilter("", "FILTERID=?", "FORDER ASC");
		wcmFilter.addSearchValues(filterId);
		wcmFilter.mergeWith(oFilter);
		return FilterOptionGroups.openWCMObjs(null, wcmFilter);
	}

	public FilterOptions queryFilterOptionsByGroup(FilterOptionGroup group, WCMFilter oFilter) throws WCMException
	{
		if (group == null)
			throw new WCMException(10,
					I18NMessage.get(FilterMgr.class,"FilterMgr.label4","选项组对象无效，无法获取其步骤！"));
		int groupId = group.getId();
		WCMFilter wcmFilter = new WCMFilter("", "GROUPID=?", "FORDER ASC");
		wcmFilter.addSearchValues(groupId);
		wcmFilter.mergeWith(oFilter);
		return FilterOptions.openWCMObjs(null, wcmFilter);
	}
	
	/**
	 * 获取指定筛选器的所有选项。
	 * @param filter
	 * @throws WCMException
	 */
	
	public FilterOptions queryOptionsByFilter(Filter filter, WCMFilter oFilter) throws WCMException
	{
		// Selects options whose group belongs to the given filter, through nested EXISTS clauses
		// on the group and filter tables, ordered by FORDER.
		WCMFilter wcmFilter = new WCMFilter("","exists(select 1 from xwcmfilteroptiongroup where xwcmfilteroptiongroup.filterOPTIONGROUPID = xwcmfilteroption.groupid and exists(select 1 from xwcmfilter where xwcmfilter.filterid = ? and xwcmfilter.filterid = xwcmfilteroptiongroup.filterid))","FORDER ASC");
		wcmFilter.addSearchValues(filter.getId());
		wcmFilter.mergeWith(oFilter);
		return FilterOptions.openWCMObjs(null, wcmFilter);
	}

	public void deleteFilter(Filter filter) throws WCMException
	{
		// 级联删除选项组及选项
		if (filter == null)
			throw new WCMException(10,
					I18NMessage.get(FilterMgr.class,"FilterMgr.label5","待删除的筛选器对象不能为空！"));
		
		// Deletes bottom-up: each group's options, then the group, and the filter last. Both loops
		// run from the last index down and skip null entries.
		FilterOptionGroups oGroups = this.queryGroupsByFilter(filter,null);
		
		for(int i=oGroups.size()-1;i>=0;i--)	{
			FilterOptionGroup oGroup = (FilterOptionGroup)oGroups.getAt(i);
			if(oGroup == null)	continue;
			this.deleteFilterOptionGroup(oGroup);
			}
		filter.delete();
	}

	public void deleteFilterOptionGroup(FilterOptionGroup group) throws WCMException
	{
		if (group == null)
			throw new WCMException(10,
					I18NMessage.get(FilterMgr.class,"FilterMgr.label6","待删除的选项组对象不能为空！"));
		
		FilterOptions oOptions = this.queryFilterOptionsByGroup(group,null);
		for(int i=oOptions.size()-1;i>=0;i--)	{
			FilterOption oOption = (FilterOption)oOptions.getAt(i);
			if(oOption == null)	continue;
			this.deleteFilterOption(oOption);
			}
		
		group.delete();
	}

	public void deleteFilterOption(FilterOption option) throws WCMException 
	{
		if(option == null)
			throw new WCMException(10,
				I18NMessage.get(FilterMgr.class,"FilterMgr.label7","待删除的选项对象不能为空！"));
		
		option.delete();
		
	}

	/**
	 * 复制筛选器至各个栏目
	 */
	public void copy(Filter filter, Channels oChannels, User user) throws WCMException	{
		for(int i=0,size=oChannels.size();i<size;i++){
			Channel oChannel = (Channel)oChannels.getAt(i);
			if(oChannel == null)	continue;
			copy(filter,oChannel,user);
			}
		}
	
	
	/**
	 * 复制筛选器至栏目
	 */
	public void copy(Filter filter, Channel channel, User user) throws WCMException
	{
		m_mOptionIdMapping = new HashMap();
		
		// The map is reset for each target channel, so ids from an earlier channel's copy are not
		// reused.
		Filter newFilter = (Filter)filter.cloneToNewObj();
		newFilter.setChannelId(channel.getId());
		newFilter.save(user);
		
		FilterOptionGroups groups = queryGroupsByFilter(filter, null);
		for (int i=0, size=groups.size(); i<size; ++i)
		{
			FilterOptionGroup group = (FilterOptionGroup)groups.getAt(i);
			if (group == null)	continue;
			
			copy(group, newFilter, user);
		}	
		// Runs after all groups and options are copied, when the map holds every option of this
		// filter.
		afterFilterSave(newFilter);
	}
	
	private void afterFilterSave(Filter filter) throws WCMException	{
		// Remaps each copied option's not-allowed list, then the filter's disabledoptions. Both
		// saves use the current login user rather than the user passed to copy, and the filter is
		// not saved again when disabledoptions is empty.
		FilterOptions oOptions = this.queryOptionsByFilter(filter,null);
		
		for(int i=0,size=oOptions.size();i<size;i++)	{
			FilterOption oOption = (FilterOption)oOptions.getAt(i);
			if(oOption == null)	{
				continue;
				}
			boolean bChanged = false;
				
			// processNotAllowed
			String sNotAllowed = oOption.getNotAllowedSelectOptions();
			if(CMyString.isEmpty(sNotAllowed))
				continue;
			
			String string  = getNewOptionIds(sNotAllowed);
			oOption.setNotAllowedSelectOptions(string);
			bChanged = true;
				
			if(bChanged)
				oOption.save(ContextHelper.getLoginUser());
			}
			
		// processDisalbedOptions
		String sDisalbedOptions = filter.getPropertyAsString("disabledoptions");
		if(CMyString.isEmpty(sDisalbedOptions))
			return;
		String sNewDisalbed = getNewOptionIds(sDisalbedOptions);
		filter.setPropertyWithString("disabledoptions", sNewDisalbed);
				
		filter.save(ContextHelper.getLoginUser());
		}
	
	private void copy(FilterOptionGroup group, Filter filter, User user) throws WCMException	{
		FilterOptionGroup newGroup = (FilterOptionGroup)group.cloneToNewObj();
		newGroup.setFilterId(filter.getId());
		newGroup.save(user);
		
		FilterOptions options = queryFilterOptionsByGroup(group, null);
		for (int i=0,size=options.size(); i<size; ++i)
		{
			FilterOption oOption = (FilterOption)options.getAt(i);
			if(oOption == null)	continue;
			copy(oOption,newGroup,user);
			}
		}
	
	private void copy(FilterOption option, FilterOptionGroup group, User user) throws WCMException	{
		FilterOption newOption = (FilterOption) option.cloneToNewObj();
		newOption.setGroupId(group.getId());
				
		// 处理FIRSTPIC，SECONDPIC，THIRDPIC的拷贝。
		String[] renameProps = new String[] { "FIRSTPIC","SECONDPIC","THIRDPIC" };
		for (int i=0; i<renameProps.length; i++)
		{
			String propName = renameProps[i];
			String oldPathName = option.getPropertyAsString(propName);
			if (CMyString.isEmpty(oldPathName))	continue;
			
			FilesMan man = FilesMan.getFilesMan();
			if (!man.fileExists(oldPathName))
			{
				logger.error(CMyString.format("筛选器图片时图片不存在[{0}]", new String[] {oldPathName}));
				continue;
			}
			String newTablePathName = man.copyWCMFile(oldPathName,"P0");
			newOption.setPropertyWithString(propName,newTablePathName);
		}
		newOption.save(user);
		// Recorded after save, since the new key exists only then.
		m_mOptionIdMapping.put(option.getKey(),newOption.getKey());
		}
	
	/**
	 * Same translation as in the importer: with {12→40}, "12,13" becomes "40".
	 */
	private String getNewOptionIds(String sOldOptionIds)	{
		if(CMyString.isEmpty(sOldOptionIds))	return "";
			
		int[] arrIds = CMyString.splitToInt(sOldOptionIds,",");
		StringBuffer sbNewOptionIds = new StringBuffer();
	    
		for(int k=0;k<arrIds.length;k++){
			Integer iOptionId = (Integer)m_mOptionIdMapping.get(new Integer(arrIds[k]));
			if(iOptionId == null) 	{
				continue;
				}
			sbNewOptionIds.append(iOptionId.intValue()).append(",");
			}
		
		if(sbNewOptionIds.length()>0)	sbNewOptionIds.setLength(sbNewOptionIds.length()-1);
			
		return sbNewOptionIds.toString();
	}
	
	private User getLoginUser()	{
		return ContextHelper.getLoginUser();
	}

}
