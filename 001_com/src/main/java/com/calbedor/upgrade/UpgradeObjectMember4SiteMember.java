/*
 * Converts site memberships into object access records. execute takes the site members found by
 * getAllSiteMembers and creates one ObjectMember per member for that member's site, with visible
 * set and doOperation cleared. Each record is saved under the current login user. The method
 * returns one description per converted member, each followed by "<br />". The query skips members
 * that already have an object member record for the same site. A second run therefore leaves out
 * the pairs the first run saved.
 */
package com.calbedor.upgrade;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.ObjectMember;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.SiteMember;
import com.calbedor.components.wcm.content.persistent.SiteMembers;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;

/**
 * 数据库升级之 ：将原先的站点访问控制，转换成为对象的访问控制
 */
public class UpgradeObjectMember4SiteMember {

	private static Logger logger = Logger.getLogger(UpgradeObjectMember4SiteMember.class);
	
	/**
	 * 执行
	 * @return 转换结果信息
	 * @throws WCMException 
	 */
	public String execute() throws WCMException{
		//升级的结果信息
		StringBuffer result = new StringBuffer();				
		logger.info("开始进行站点成员到对象访问控制的转换...");
		// 1 获得当前用户
		User loginUser = ContextHelper.getLoginUser();
		// 2 获得所有的站点成员
		SiteMembers memebers = this.getAllSiteMembers();
		// The size is read once, before any records are saved, so the loop covers only the members
		// found by the initial query.
		int nSize = memebers.size();
		// 3 遍历站点成员
		for (int i = 0 ;i <nSize;i++){
			// 4 获得站点成员
			SiteMember siteMember = (SiteMember) memebers.getAt(i);
			// A null entry is skipped without adding a line to the result.
			if(siteMember == null) continue;
			// 5 获得站点
			WebSite site = WebSite.findById(siteMember.getSiteId());
			// A member whose site cannot be loaded is skipped, so nothing is saved or reported for
			// it.
			if(site == null) continue;
			// 6 存在站点和成员之间的对应关系
			String info = "转换为可访问:站点["+site.getDispDesc()+"][id="+site.getId()+"]," +
					"操作者[type="+siteMember.getObjType()+"][id="+siteMember.getObjId()+"]";
			// 7 进行转换（对象类型103为站点）
			ObjectMember objectMember = ObjectMember.createNewInstance();
			// The site id becomes the object id, and the member's own objType/objId become the
			// member type/id of the new record.
			objectMember.setObjType(103);
			objectMember.setObjId(siteMember.getSiteId());
			objectMember.setMemberId(siteMember.getObjId());
			objectMember.setMemberType(siteMember.getObjType());
			// Visible true with doOperation false grants access to the site without granting
			// operations on it.
			objectMember.setVisible(true);
			objectMember.setDoOperation(false);
			
			// A WCMException from save propagates out of execute and ends the loop.
			objectMember.save(loginUser);
			
			logger.info(info);
			// If no member qualifies, the method returns an empty string.
			result.append(info).append("<br />");
		}
		logger.info("完成进行站点成员到对象访问控制的转换");		
		return result.toString();		
	}

	/**
	 * 获得所有的站点成员
	 * @return
	 */
	private SiteMembers getAllSiteMembers() throws WCMException {
		// 该成员对该站点没有授权
		String sWhere = "not exists( select 1 from WCMRIGHT "
						+ "where WCMRIGHT.oprType = WCMSITEUSER.objType "
						+ "and WCMRIGHT.oprId = WCMSITEUSER.objId "
						+ "and WCMRIGHT.objType = 103 and WCMRIGHT.objId = WCMSITEUSER.siteid "
						+ "and WCMRIGHT.rightValue > 0)";
		// 该成员对该站点还没有可访问的对象记录
		sWhere += " and not exists( select 1 from XWCMOBJECTMEMBER"
				+ " where XWCMOBJECTMEMBER.MemberType = WCMSITEUSER.objType "
				+ "and XWCMOBJECTMEMBER.MemberId = WCMSITEUSER.objId "
				+ "and XWCMOBJECTMEMBER.objType = 103"
				+ " and XWCMOBJECTMEMBER.objId = WCMSITEUSER.siteid)";
		 // The where clause is the filter's only non-null argument.
		 WCMFilter filter = new WCMFilter(null,sWhere,null);
		// Both subqueries are correlated on WCMSITEUSER columns, so only site-user rows with no
		// positive WCMRIGHT entry and no XWCMOBJECTMEMBER row for the same site are returned.
		return SiteMembers.openWCMObjs(ContextHelper.getLoginUser(),filter);
	}
	
}
