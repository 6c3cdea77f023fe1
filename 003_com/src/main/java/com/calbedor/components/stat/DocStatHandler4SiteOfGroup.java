/*
 * Totals document counts per site for one group, with column 1 as the count and column 2 as the
 * site id. When the STAT_BY_CHANNELEDITAUTH setting is true and the login user is not an
 * administrator, a row counts only if a representative non-administrator member of the group has
 * right 31 on the site. Otherwise a row counts once for each time the group appears among the
 * groups, and the ancestors of those groups, of the row's creator. visitStart has to run first so
 * that the creator column is located before any rows are visited.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DocStatHandler4SiteOfGroup extends BaseStatHandler {

	private int nCrUserIndex = -1;
	private int nGroupId = 0;
	/**
	 * First member who is neither the group's administrator nor a system administrator; it stays
	 * null when the group has no such member, and then the site-permission mode counts nothing.
	 */
	private User  noAdminUserOrGroupAdmin = null;

	/**
	 * 按组统计站点文档的统计结果处理器
	 * <br>nGroupId - 要统计的组
	 */
	public DocStatHandler4SiteOfGroup( int nGroupId )throws WCMException {
		this.nGroupId = nGroupId;
		Group theGroup = Group.findById(nGroupId);
		Users users = theGroup.getUsers(null);
		//添加默认第一个不属于组管理员的用户
		for(int i = 0;i < users.size();i ++){
			User tempUser = (User)users.getAt(i);
			if(theGroup.isAdministrator(tempUser) || tempUser.isAdministrator()){
				continue;
			}
			else{
				noAdminUserOrGroupAdmin = tempUser;
				break;
			}
		}
	}

	public void visitStatItem( ResultSet rs, int nStatIndex ) throws WCMException {	
		try {	

			int nDocCount = rs.getInt(1);
			boolean statByChannel = false;
			String sValue = ConfigServer.getServer().getSysConfigValue("STAT_BY_CHANNELEDITAUTH", "false");
			//判断配置是否按照栏目编辑权限来统计
			if(sValue != null && "true".equalsIgnoreCase(sValue.trim())){
				//按照栏目编辑权限统计全体用户
				statByChannel = true;
			}
			//当前用户是管理员的不需要根据栏目编辑权限
			User crUser = ContextHelper.getLoginUser();
			if(crUser.isAdministrator()){
				statByChannel = false;
			}
			if(statByChannel){
			
				int nWebSiteId = rs.getInt(2);
				WebSite oSite = WebSite.findById(nWebSiteId);
				if(noAdminUserOrGroupAdmin == null)
					return;
					if(AuthServer.hasRight(noAdminUserOrGroupAdmin, oSite, 31)){
						String key = makeGroupKey(null,rs);
						int nPrevCount = this.getValue(nStatIndex,key);
						this.setValue(nStatIndex,key,nPrevCount+nDocCount);
						this.addMajorObject(rs.getString(2));
					}
					return;
			}
			// 准备统计前，预处理当前用户所属关联组，以排除对不可统计用户所属组的统计
			Groups oRelGroups = makeCurrRelGroups(rs.getString(nCrUserIndex));

			// 计算要统计的组列表并逐一做该组的统计值添加
			int nGroupCount = oRelGroups.size();

			//做重要属性值设置	
			for(int i = 0 ; i < nGroupCount ; i++ ){
				Group theGroup = (Group) oRelGroups.getAt(i);
				// Only the constructor's group is credited; other groups in the creator's chain
				// are passed over.
				if(theGroup != null && theGroup.getId() == nGroupId) {
					String key = makeGroupKey(theGroup,rs);
					nDocCount += getValue(nStatIndex,key);
					this.setValue(nStatIndex,key,nDocCount);
					this.addMajorObject(rs.getString(2));
				}
			}

		} catch (SQLException e) {
			// A SQLException is printed and swallowed, so the row is dropped without stopping the
			// statistic.
			e.printStackTrace();
		}

	}
	
	/*
	 * 找到统计SQL 中的 CrUser 列
	 * @see com.calbedor.components.stat.BaseStatHandler#visitStart(java.sql.ResultSet, int)
	 */
	@Override
	public void visitStart(ResultSet rs, int nStatIndex ) throws WCMException{
		super.visitStart(rs, nStatIndex);
		
		try{
			ResultSetMetaData rsMeta = rs.getMetaData();
			int nColCount = rsMeta.getColumnCount();
			// The search starts at column 2 because column 1 holds the count; if there is no
			// CRUSER column, the index stays -1.
			for(int nCol = 2;nCol <= nColCount;nCol ++){
				if("CRUSER".equals(rsMeta.getColumnName(nCol).toUpperCase())){
					nCrUserIndex = nCol;
					break;
				}
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		} 
	}
	
	
	
	private String makeGroupKey( Group theGroup , ResultSet rs  ) throws SQLException{
		ResultSetMetaData rsMeta = rs.getMetaData();
		int nSiteId = rs.getInt(2);
		int nColCount = rsMeta.getColumnCount();
		//从 2(0开始后)开始,最后一列有可能是SiteId- nColCount-2
		String[] vals = new String[nColCount-2];
		//vals[0]是SiteId..
		vals[0] = String.valueOf(nSiteId);
		// Fills vals[1..] from columns 3 through second-to-last; with 5 columns vals holds the
		// site id, column 3 and column 4.
		for(int nCol = 1;nCol < nColCount-2;nCol ++){
			vals[nCol] = rs.getString(nCol+2);
		}
		return makeKey(vals);
	}
	
	private Groups makeCurrRelGroups(String sUserName) throws WCMException{
		Groups oRelGroups = new Groups(null);
		User oCrUser = User.findByName(sUserName);
		// An unknown creator name yields an empty list, so the row adds nothing.
		if(oCrUser == null) return oRelGroups;
		Group oCrGroup = null;
		Groups userGroups = oCrUser.getGroups(); 
		// 每个组归属到部门信息
		int nGroupCount = userGroups.size();
		for( int i = 0 ; i < nGroupCount ; i ++ )
		{
			oCrGroup = (Group) userGroups.getAt(i);
			if( oCrGroup != null )
			{
				// Adds the group and then each parent in turn up to the root, so a user in a
				// subgroup also counts for every enclosing group.
				do{
					oRelGroups.addElement( oCrGroup );
					oCrGroup = (Group) oCrGroup.getParent();
				}while(oCrGroup != null);
			}
		}

		return oRelGroups;
	}


}
