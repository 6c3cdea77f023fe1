/*
 * Totals document counts over one user's editable channels: the constructor keeps each channel on
 * which that user has right 31, and visitStatItem adds a row's count only when that row's channel,
 * read from the last column, is among them. Rows are counted only while the
 * STAT_BY_CHANNELEDITAUTH setting is true; otherwise visitStatItem does nothing.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DocStatHandler4User extends BaseStatHandler {

	private int nCrUserIndex = -1;
	private int nGroupId = 0;
	private User targetUser = null;
	private Channels ochannels = new Channels(null);

	
	/**
	 * 按用户栏目编辑权限分类的统计结果处理器
	 * <br>sUserName - 要统计的用户名
	 */
	public DocStatHandler4User( String sUserName ) throws WCMException {
		  targetUser = User.findByName(sUserName);
		  
		  // Every channel returned by openWCMObjs is checked once, at construction, so each row
		  // later needs only a list lookup.
		  Channels channels = Channels.openWCMObjs(null, null);
		  for(int i=0;i<channels.size();i++){
			  Channel theChannel = (Channel)channels.getAt(i);
			  //判断为真就加入
			  if(AuthServer.hasRight(targetUser,theChannel, 31)){				  
				  ochannels.addElement(theChannel);
			  }
		  }
	}

	public void visitStatItem( ResultSet rs, int nStatIndex ) throws WCMException {	
		try {
			
			boolean statByChannel = false;
			String sValue = ConfigServer.getServer().getSysConfigValue("STAT_BY_CHANNELEDITAUTH", "false");
			//判断配置是否按照栏目编辑权限来统计
			if(sValue != null && "true".equalsIgnoreCase(sValue.trim())){
				//按照栏目编辑权限统计全体用户
				statByChannel = true;
			}
			if(statByChannel){
			
				int col = rs.getMetaData().getColumnCount();
				int channelId = rs.getInt(col);
				if(ochannels.indexOf(channelId) >= 0){
					//如果在，则要进行数量加和。
					int nDocCount = rs.getInt(1);
					String key = makeOwnKey(rs);
					int nPrevCount = this.getValue(nStatIndex,key);
					this.setValue(nStatIndex,key,nPrevCount+nDocCount);
					this.addMajorObject(rs.getString(2));
				}
					
				return;
			}
		} catch (SQLException e) {
			throw new WCMException("构造结果集时出现异常",e);
		}
		

	}
	
	private String makeOwnKey( ResultSet rs  ) throws SQLException{
		ResultSetMetaData rsMeta = rs.getMetaData();
		int nColCount = rsMeta.getColumnCount();
		//从 2(0开始后)开始,最后一列有可能是SiteId- nColCount-2
		String[] vals = new String[nColCount-2];
		// The key covers columns 2 through second-to-last; with 4 columns vals holds columns 2 and
		// 3, leaving out the count and the channel id.
		for(int nCol = 0;nCol < nColCount-2;nCol ++){
			vals[nCol] = rs.getString(nCol+2);
		}
		return makeKey(vals);
	}
		
	



}
