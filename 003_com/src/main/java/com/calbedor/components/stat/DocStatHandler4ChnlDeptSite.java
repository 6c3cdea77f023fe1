/*
 * Credits each document count row of one site to every group of the login user that qualifies for
 * the row's channel, keeping the totals in the inherited value table. Rows are read by position:
 * column 1 is the count, column 2 the channel id, the last column the site id, and any columns in
 * between become the rest of the key. visitStatItem resolves the channel, asks makeCurrRelGroups
 * for the qualifying groups and, for each one, adds the count under a key from makePrivateKey.
 */
package com.calbedor.components.stat;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.DebugTimer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DocStatHandler4ChnlDeptSite extends BaseStatHandler 
{	

	private static Logger logger = Logger.getLogger(DocStatHandler4UserDept.class);
	/**
	 * Holds the qualifying group lists built by makeCurrRelGroups, stored under each channel's
	 * key.
	 */
	private HashMap m_hRelGroupsOfChannel = null;
	private int m_SiteId = 0;
	private IChnlDeptMgr m_oChnlDeptMgr = null;
	
	/**
	* 按栏目部门分类的统计结果处理器
	* <br>nSiteId - 要指定唯一的站点
	*/
	public DocStatHandler4ChnlDeptSite( int nSiteId ) {
		m_SiteId = nSiteId;
		m_hRelGroupsOfChannel = new HashMap();
		m_oChnlDeptMgr = (IChnlDeptMgr) DreamFactory.createObjectById("IChnlDeptMgr");
	}
	
	public void visitStatItem( ResultSet rs, int nStatIndex ) throws WCMException 
	{	
		try 
		{	
			//判断SiteId
			//获得最后一列，这里约定最后一列为SiteId
			int nColCount = rs.getMetaData().getColumnCount();
			int nVSiteId = rs.getInt(nColCount);
			// Rows from any other site are ignored, so one handler only totals the site given to
			// its constructor.
			if(nVSiteId != m_SiteId)
				return ;
			
			//////////////////////////////////////////
			//第一列约定为数量
			int nDocCount = rs.getInt(1);
			// Zero counts are skipped, since they would add nothing yet would still register the
			// groups as major objects.
			if(nDocCount == 0) return ;
			int nChannelId = rs.getInt(2);
			Channel oCrChl = (Channel) Channel.findById(nChannelId);	
			if(oCrChl == null)
				throw new WCMException("未找到指定栏目! [ChannelId = "+nChannelId + "]");
			DebugTimer oDebugTimer = new DebugTimer();
			oDebugTimer.start();
			Groups oGroups = makeCurrRelGroups(oCrChl);	
			oDebugTimer.stop();
			logger.debug("makeCurrRelGroups of channel-"+nChannelId+" use["+oDebugTimer.getTime()+"]ms");
			oDebugTimer.start();
			int nGroupCount = oGroups.size();
			for(int i = 0 ; i < nGroupCount ; i++ ){
				Group theGroup = (Group) oGroups.getAt(i);
				if(theGroup != null) {
					String sMajorVal = theGroup.getId()+"";
					String key = makePrivateKey(sMajorVal,rs);
					int nPrevCount = this.getValue(nStatIndex,key);
					// Counts accumulate, so two rows with counts 4 and 6 that share a group and
					// the same extra columns leave 10 under one key.
					this.setValue(nStatIndex,key,nPrevCount+nDocCount);
					this.addMajorObject(sMajorVal);
				}
			}			
			oDebugTimer.stop();
			logger.debug("merge datacount of channel-"+nChannelId+" use["+oDebugTimer.getTime()+"]ms");
		} 
		catch (SQLException e) 
		{	
			logger.debug("构造结果集时出现异常",e);
			throw new WCMException("构造结果集时出现异常",e);
		}

	}
	
	private String makePrivateKey( String sMajorVal , ResultSet rs  ) throws SQLException{
		int nColCount = rs.getMetaData().getColumnCount();
		//从 2(0开始后)开始,最后一列有可能是SiteId
		String[] vals = new String[nColCount-2];
		//vals[0]是主属性值（组ID）
		vals[0] = sMajorVal;
		// Copies columns 3 through second-to-last into vals[1..]; with 5 columns vals has length 3
		// and holds the group id, column 3 and column 4, leaving out the count, the channel id and
		// the site id.
		for(int nCol = 2;nCol < nColCount-1;nCol ++){
			vals[nCol-1] = rs.getString(nCol+1);
		}
		return makeKey(vals);
	}
	
	private Groups makeCurrRelGroups(Channel oChannel) throws WCMException{
		User loginUser = ContextHelper.getLoginUser();
		Groups oRelGroups = (Groups)m_hRelGroupsOfChannel.get(oChannel);
		if(oRelGroups != null) return oRelGroups;
		//// 找到与登录用户有关的组
		Groups userGroups = loginUser.getGroups();
		Groups oPermitGroups = new Groups(loginUser);
		for(int i=0;i<userGroups.size();i++){
			Group oPermitGroup = (Group)userGroups.getAt(i);
			Users users = oPermitGroup.getUsers(loginUser);
			User oTempUser = null;
			for(int j=0;j<users.size();j++){
				User oTemp = (User)users.getAt(j);
				// The first member who is neither this group's administrator nor a system
				// administrator stands in for the group in the right check below.
				if(!oPermitGroup.isAdministrator(oTemp) && !oTemp.isAdministrator()){
					oTempUser = (User)users.getAt(j);
					break;
				}
			}
			//不存在有效用户,该组忽略
			if(oTempUser == null){
				continue;
			}
			
			// An administrator login keeps every group that has such a member, without checking
			// the channel.
			if(loginUser.isAdministrator()){
				oPermitGroups.addElement(oPermitGroup);
			}
			else{
				if(AuthServer.hasRight(oTempUser, oChannel, 31)){
					//过滤掉没编辑权限的用户组关系
					oPermitGroups.addElement(oPermitGroup);
				}
				
			}
			
		}

		m_hRelGroupsOfChannel.put(oChannel.getKey(),oPermitGroups);
		return oPermitGroups;
	}


}
