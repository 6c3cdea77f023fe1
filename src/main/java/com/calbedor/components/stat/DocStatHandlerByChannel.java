/*
 * Accumulates document counts per channel, per column value or per related group, limited to
 * channels tied to the departments the login user administers. The constructor fixes that channel
 * set, and visitStart resolves the column positions by name. visitStatItem filters each row by
 * that set and by the accept condition, then adds the count from column 1 under keys built by
 * makePrivateKey. Group filtering and grouping rely on makeCurrRelGroups, which maps a channel to
 * its department groups and their readable ancestors.
 */
package com.calbedor.components.stat;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.DebugTimer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DocStatHandlerByChannel extends BaseStatHandler 
{	
	private static Logger logger = Logger.getLogger(DocStatHandlerByChannel.class);
	private Channels canManagerChannels = new Channels(null);
	/**
	 * getKeyIndex returns error for a null or empty name, and group when a non-empty name matches
	 * no column.
	 */
	private final int error = -2;
	private final int group = -1;	
	private User loginUser; 

	private IChnlDeptMgr m_oChnlDeptMgr = null;
	private HashMap m_hRelGroupsOfChannel = null;				//当前系统的关联组数据（缓存）
	private int nTypeIndex = -1; 

	private String sTypeName = "";
	private String acceptType = "";
	private String acceptValue = "";
	//
	private int acceptTypeIndex = -1;//统计条件的动态模式:如果无即使用组统计
	private int nChannelIndex = -1;
	private int nAddFieldCount = -1 ;//其它需要加的字段
	private Channels acceptChannels = null; 

	/**
	 * 按栏目分类的统计结果处理器
	 * <br>dynamicName - 统计分类字段
	 * <br>acceptTypeName, acceptTypeValue - 统计条件字段及其取值
	 * <br>addFieldCount - 其它附加字段的个数
	 */
	public DocStatHandlerByChannel( String dynamicName , String acceptTypeName , String acceptTypeValue, int addFieldCount) throws WCMException {
		m_hRelGroupsOfChannel = new HashMap();
		
	
		sTypeName = dynamicName;
		acceptType = acceptTypeName;
		acceptValue = acceptTypeValue;
		
		nAddFieldCount = addFieldCount;
		
		m_oChnlDeptMgr = (IChnlDeptMgr) DreamFactory.createObjectById("IChnlDeptMgr");
		Groups currentUserGroups = new Groups(null);

		//获取当前用户的组
		loginUser = ContextHelper.getLoginUser();
		Groups tempGroups = loginUser.getGroups();
		
		//只收集当前用户担任管理员的组
		for(int i=0;i<tempGroups.size();i++){
			Group ctemp = (Group)tempGroups.getAt(i);
			if(ctemp.isAdministrator(loginUser)){
				currentUserGroups.addElement(ctemp);
			}
		}

		String channelIds = null;
			
		// With no administered groups the constructor stops here, and canManagerChannels keeps the
		// empty list it was given at field initialisation.
		if(currentUserGroups == null || currentUserGroups.size() == 0){
			return;
		}
		//关联组的所有栏目
		channelIds = m_oChnlDeptMgr.getChnlIdsByDepts(currentUserGroups);
		canManagerChannels = Channels.findByIds(loginUser, channelIds);
		
	}
	
	/**
	 * 在访问统计数据前，确定各统计字段所在的列
	 * <br>nStatIndex - 当前要统计栏目的索引
	 */
	@Override
	public void visitStart( ResultSet rs, int nStatIndex ) throws WCMException {
		
		// Each index is a 1-based column, -1 for a name that is not found, or -2 for a null or
		// empty name; all of them have to be set before rows are visited.
		nTypeIndex = getKeyIndex(sTypeName,rs);
		acceptTypeIndex = getKeyIndex(acceptType,rs);
		//accept 里面不一定有channelId 所以想知道组所在栏目权限，需要从原sql里面给加了channelId。。。
		nChannelIndex = getKeyIndex("ChnlId",rs);
		
		super.visitStart(rs, nStatIndex);
	}


	public void visitStatItem( ResultSet rs, int nStatIndex ) throws WCMException 
	{	
		try 
		{	
			int nValue = rs.getInt(1);
			// Both -1 and -2 fail here, so the query has to return a ChnlId column.
			if(nChannelIndex < 0){
				//缺少栏目字段时无法统计
				throw new WCMException("没有传入栏目字段或者栏目字段有误");
			}
			//得到栏目id 用于判断栏目或者组是否可以统计这条数据...
			int tempChnlId = rs.getInt(nChannelIndex);
			//不在可管理栏目范围内的数据不统计
			if(canManagerChannels.indexOf(tempChnlId) < 0){
				return;
			}
			
			//按统计条件过滤
			if(acceptTypeIndex > 0){
				//栏目累计统计时,判断该数据所属栏目是否在要统计的栏目之下
				if("ChnlId".equalsIgnoreCase(acceptType) && "TRUE".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("STAT_BY_CHANNELECUMULATIVE", "TRUE"))){
						//获取审计的栏目
						int acceptChannelID = rs.getInt(acceptTypeIndex);
						//遍历栏目的祖先，是否包含自己要统计的id,如果包含则统计,否则舍弃。
						Channel tempChannel = Channel.findById(acceptChannelID);
						boolean statTheChannel = false;
						if(tempChannel == null){
							return;}
						else{
							// Walks from the row's accept channel up through its parents. With
							// acceptValue 5 and a row in channel 9 whose parent is 5, the row is
							// kept; a row whose ancestors never reach 5 is dropped. acceptValue
							// has to parse as an integer here.
							while(tempChannel != null){
								if(tempChannel.getId() == Integer.parseInt(acceptValue)){
									statTheChannel = true;
									break;
								}
								tempChannel = tempChannel.getParent();
							}
							if(!statTheChannel){
								return;
							}
								
						}
				}else{
					String tempTypeName = rs.getString(acceptTypeIndex);
					if(!tempTypeName.equalsIgnoreCase(this.acceptValue)){
						//如果栏目的一些字段(acceptTypeIndex)跟栏目默认的统计条件(acceptValue) 不等则直接跳出...
						return ;
					}
				}
				
			}
			//没有统计条件字段时需要判断组的权限...
			if(acceptTypeIndex == -1){
				//判断指定组是否在目标栏目的关联组中
				Groups tempGroups = makeCurrRelGroups(Channel.findById(tempChnlId));
				// acceptTypeIndex -1 means an accept field was named but not returned; acceptValue
				// is then read as a group id, which has to be among the related groups of the
				// row's channel.
				if(tempGroups.indexOf(Group.findById(Integer.parseInt(this.acceptValue))) < 0){
					return ; 
				}
			}

			if(nTypeIndex > 0){					
				
				if(sTypeName.equalsIgnoreCase("ChnlId") && ("TRUE").equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("STAT_BY_CHANNELECUMULATIVE", "TRUE"))){
					rs.getString(nTypeIndex);

					Channel tempChannel = Channel.findById(tempChnlId);
					// The value is added to the row's channel and to every ancestor, so a document
					// in C under B under A raises the totals of C, B and A.
					while(tempChannel != null){
						
						String sMajorVal = tempChannel.getId()+"";
						String key = makePrivateKey(sMajorVal,rs);
						int nPrevCount = this.getValue(nStatIndex,key);
						this.setValue(nStatIndex,key,nPrevCount+nValue);
						this.addMajorObject(sMajorVal);
						
						tempChannel = tempChannel.getParent();
					}
				}
				else{
					String sMajorVal = rs.getString(nTypeIndex);
					String key = makePrivateKey(sMajorVal,rs);
					int nPrevCount = this.getValue(nStatIndex,key);
					this.setValue(nStatIndex,key,nPrevCount+nValue);
					this.addMajorObject(sMajorVal);
				}
			
			} 
			else 
			{
				// Without a type column, each related group of the channel receives the full count
				// of the row.
				Channel oCrChl = Channel.findById(tempChnlId);	
				if(oCrChl == null)
					throw new WCMException("未找到指定栏目! [ChannelId = "+tempChnlId + "]");
				DebugTimer oDebugTimer = new DebugTimer();
				oDebugTimer.start();
				Groups oGroups = makeCurrRelGroups(oCrChl);	
				oDebugTimer.stop();
				logger.debug("makeCurrRelGroups of channel-"+tempChnlId+" use["+oDebugTimer.getTime()+"]ms");
				oDebugTimer.start();
					
				int nGroupCount = oGroups.size();
				for(int i = 0 ; i < nGroupCount ; i++ ){
					Group theGroup = (Group) oGroups.getAt(i);
					if(theGroup != null) {
						String sMajorVal = theGroup.getId()+"";
						String key = makePrivateKey(sMajorVal,rs);
						int nPrevCount = this.getValue(nStatIndex,key);
						this.setValue(nStatIndex,key,nPrevCount+nValue);
						this.addMajorObject(sMajorVal);
					}
				}		
			}
		} 
		catch (SQLException e) 
		{	
			logger.debug("构造结果集时出现异常",e);
			throw new WCMException("构造结果集时出现异常",e);
		}

	}

	/**
	 * 构造一个分类统计的主键
	 */
	private String makePrivateKey( String sMajorVal , ResultSet rs  ) throws SQLException
	{
		//有附加字段时,把最后一列加入主键
		int nColCount = rs.getMetaData().getColumnCount();
		// With nAddFieldCount 2 and 4 columns, 4 > 3, so the last column joins the key; with 3
		// columns the key is the major value alone.
		if(nColCount > 1+nAddFieldCount){
			String[] vals = new String[2];
			vals[0] = sMajorVal;
			vals[1] = rs.getString(nColCount);
			return makeKey(vals);
		}

		return sMajorVal;
	}
	
	// 构造当前栏目所有与部门相关的组（类似：根目录\公告 <=> 办公室）
	private Groups makeCurrRelGroups(Channel oChannel) throws WCMException
	{
		Groups oRelGroups = (Groups) m_hRelGroupsOfChannel.get(oChannel);
		if(oRelGroups != null) return oRelGroups;

		//// 找到与栏目关联的部门
		Groups oDeptGroups = new Groups(null);
		String depstr = m_oChnlDeptMgr.getDepIdsByChannel( oChannel ).toString(); 
		String sRelDeptIds = "";
		// Drops the first and last character of the id list's string form, so "[3, 7]" becomes "3,
		// 7"; a form of two characters or fewer gives no ids.
		if(depstr.length()<=2)
		{
			sRelDeptIds = "";
		}
		else
		{
			sRelDeptIds = depstr.substring(1, depstr.length()-1);
		}
		
		oRelGroups = Groups.findByIds(loginUser, sRelDeptIds.trim());
		//因为该栏目可能在其它相关部门子目录下，所以需要再向扩大扩展该栏目对应的上级组列表
		Group oCrGroup = null;

		// 每个组归属到部门信息
		int nGroupCount = oRelGroups.size();
		// nGroupCount is taken before the loop, so only the groups found by id are walked;
		// ancestors added inside the loop are not walked again.
		for( int i = 0 ; i < nGroupCount ; i ++ )
		{
			oCrGroup = (Group) oRelGroups.getAt(i);
			if( oCrGroup != null )
			{
				// The climb stops at the first group on which the login user lacks right 13, so
				// that group and every group above it are left out. Each starting group that
				// passes is added once more.
				do{
					//组上级只要有部门读权限都显示。
  				if(!AuthServer.hasRight(loginUser, oCrGroup, 13)) break;
					oRelGroups.addElement( oCrGroup );
					oCrGroup = oCrGroup.getParent();
				}while(oCrGroup != null);
			}
		}

		m_hRelGroupsOfChannel.put(oChannel.getKey(),oRelGroups);
		return oRelGroups;
	}
	
	private int getKeyIndex(String key,ResultSet rs) throws WCMException{
		int index = error;
		if(key == null)
			return error;
		// A null key has already returned error, and an empty key also leaves index at error.
		if(!"".equals(key) ){
			index = group;
			try{
				ResultSetMetaData rsMeta = rs.getMetaData();
				int nColCount = rsMeta.getColumnCount();
				for(int nCol = 1;nCol <= nColCount;nCol ++){
					if(key.equalsIgnoreCase(rsMeta.getColumnName(nCol))){
						index = nCol;
						break;
					}
				}
			}
			catch (SQLException e) {
				throw new WCMException(
					1100,
					"设置cruser的索引位置出现错误",
					e);
			}
		}
		
		return index;
		
	}


}
