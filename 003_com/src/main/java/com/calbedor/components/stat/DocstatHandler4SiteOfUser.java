/*
 * Adds up document counts per site, or per site and a second column, from a statistics result set,
 * counting only rows whose creator the configured user may see. The constructors load the user by
 * name and set isAdmin when one of the user's own groups passes AuthServer.hasRight with right 13.
 * visitStart has to run before visitStatItem, because nCrUserIndex stays -1 until visitStart finds
 * the CRUSER column. visitStatItem then runs once per row: it checks the creator and adds the
 * count in column 1 to the slot keyed by column 2, or by columns 2 and 3.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DocstatHandler4SiteOfUser extends BaseStatHandler {
	/**
	 * Position of the CRUSER column in the result set, searched from column 2 on; -1 until
	 * visitStart finds it.
	 */
	private int nCrUserIndex = -1;

	private String sUserName = "";

	/**
	 * True once the user holds right 13 on one of their own groups; it then checks each row's
	 * creator by group.
	 */
	private boolean isAdmin = false;
	
	/**
	 * Set when the caller asks for the administrator view; a system administrator with this flag
	 * sees every row.
	 */
	private boolean asAdmin = false;
	
	User user = null;

	/**
	 * 按照用户和站点进行统计
	 */
	public DocstatHandler4SiteOfUser(String userName, boolean asAdmin) throws WCMException {
		sUserName = userName;
		user = User.findByName(sUserName);
		this.asAdmin = asAdmin;
		// The group check runs only when asAdmin is passed, so with false both flags stay false.
		if(asAdmin){
			Groups groups = user.getGroups();
			for(int i=0; i< groups.size(); i++){
				if(AuthServer.hasRight(user, (Group) groups.getAt(i), 13)){
					isAdmin = true;
					break;
				}
			}
		}
	}
	
	/**
	 * 按照用户和站点进行统计
	 */
	public DocstatHandler4SiteOfUser(String userName) throws WCMException {
		// Unlike the two-argument form, finding right 13 here sets both isAdmin and asAdmin; with
		// no such group both stay false.
		sUserName = userName;
		user = User.findByName(sUserName);
		Groups groups = user.getGroups();
		for(int i=0; i< groups.size(); i++){
			if(AuthServer.hasRight(user, (Group) groups.getAt(i), 13)){
				isAdmin = true;
				asAdmin = true;
				break;
			}
		}
	}

	public void visitStatItem(ResultSet rsValue, int nCountIndex)
			throws WCMException {
		int nIndex = nCountIndex;
		try{
			String sPath = "";
			// This local holds the row's creator and hides the field; this.sUserName below is the
			// viewing user.
			String sUserName = rsValue.getString(nCrUserIndex);
			boolean isRight = false;
			// Three cases: a group manager sees a row when it holds right 13 on any group of the
			// creator; a system administrator with asAdmin sees every row; anyone else sees only
			// rows they created, with names compared ignoring case.
			if(isAdmin){
				User crUser = CMyString.isEmpty(sUserName) ? null : User.findByName(sUserName);
				Groups groups = (crUser == null) ? null : crUser.getGroups();
				for(int i=0; groups != null && i< groups.size(); i++){
					if(AuthServer.hasRight(user,(Group)groups.getAt(i), 13)){
						isRight = true;
					}
				}
			}else if(user.isAdministrator() && asAdmin){
				isRight = true;
			}else{
				isRight = this.sUserName.equalsIgnoreCase(sUserName);
			}
			// Rows with an empty creator are skipped in every case.
			if( ! CMyString.isEmpty( sUserName ) && isRight){
				int nValue = rsValue.getInt( 1 );
				String sTempPath = "";
				// With three or fewer columns the key is column 2 alone; with four or more,
				// columns 2 and 3 form the key.
				if( rsValue.getMetaData().getColumnCount() <= 3 ){
					sTempPath = makeKey(new String[] { rsValue.getString( 2 ) });
				}else{
					sTempPath = makeKey(new String[] { rsValue.getString( 2 ), rsValue.getString( 3 ) });
				}
				// Adds to the count already stored for this key, so rows with the same key sum: 3
				// then 4 gives 7.
				int nTempValue = getValue( nIndex, sTempPath );
				WebSite wTempSite = WebSite.findById(Integer.parseInt(rsValue.getString(2)));
				setValue(nIndex, sTempPath, nValue + nTempValue);
				addMajorObject(rsValue.getString(2));
			}
		}catch( SQLException e ){
			throw new WCMException( 1100, "按照用户遍历站点统计结果出现错误", e );
		}
	}

	/**
	 * @see BaseStatHandler#visitStart(java.sql.ResultSet,int)
	 */
	@Override
	public void visitStart(ResultSet rs, int countIndex) throws WCMException {
		super.visitStart(rs, countIndex);
		try{
			ResultSetMetaData metaData = rs.getMetaData();
			int nCount = metaData.getColumnCount();
			for(int i = 2; i <= nCount; i++){
				if("CRUSER".equals( metaData.getColumnName(i).toUpperCase())){
					nCrUserIndex = i;
					return;
				}
			}
		}catch( SQLException e ){
			throw new WCMException( 1100, "设置cruser的索引位置出现错误", e );
		}
	}

}
