/*
 * Turns site membership records into object access records. execute takes from getAllSiteMembers
 * every site member that has neither a positive right nor an object member row for its site. For
 * each one whose site still exists, it saves a visible, non-operating ObjectMember as the current
 * login user. Each conversion is logged and also collected into an HTML fragment that is returned
 * to the caller.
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

public class UpgradeObjectMember4SiteMember {
	 private static Logger logger = Logger.getLogger(UpgradeObjectMember4SiteMember.class);
	public String execute() throws WCMException {
		StringBuffer sb = new StringBuffer();
		logger.info("开始进行站点成员到对象访问控制的转换...");
		User loginUser = ContextHelper.getLoginUser();
		SiteMembers siteMembers = getAllSiteMembers();
		int count = siteMembers.size();
		// Members that are null, or whose site can no longer be found, are skipped without a log
		// line.
		for(int i=0;i<count;i++){
			SiteMember siteMember = (SiteMember)siteMembers.getAt(i);
			if(siteMember!=null){
				WebSite site = WebSite.findById(siteMember.getSiteId());
				if(site != null){
					String log = "转换为可访问:站点["+site.getDispDesc()+"][id="+site.getId()+"],操作者[type="+siteMember.getObjType()+"][id="+siteMember.getObjId()+"]";
					 ObjectMember objectMember = ObjectMember.createNewInstance();
					 objectMember.setObjType(WebSite.OBJ_TYPE);
					 objectMember.setObjId(siteMember.getSiteId());
					 objectMember.setMemberId(siteMember.getObjId());
					 objectMember.setMemberType(siteMember.getObjType());
					 objectMember.setVisible(true);
					 objectMember.setDoOperation(false);
					 objectMember.save(loginUser);
					 logger.info(log);
					 // Each line ends in <br />, so the result reads as one line per conversion
					 // when rendered as HTML.
					 sb.append(log).append("<br />");
				}
			}
		}
		logger.info("完成进行站点成员到对象访问控制的转换");
		return sb.toString();
	}
	/**
	 * 取出所有在站点上既没有权限记录、也没有对象成员记录的站点成员
	 * 
	 * @throws WCMException
	 */
	private SiteMembers getAllSiteMembers() throws WCMException {
		// A WCMRIGHT row excludes a member only when its rightValue is above 0, so members holding
		// only zero-valued rights are still converted. The second clause leaves out members that
		// already have an XWCMOBJECTMEMBER row with objType 103 whose objId is their siteid.
		String sType = "not exists( select 1 from WCMRIGHT where WCMRIGHT.oprType = WCMSITEUSER.objType and WCMRIGHT.oprId = WCMSITEUSER.objId and WCMRIGHT.objType = 103 and WCMRIGHT.objId = WCMSITEUSER.siteid and WCMRIGHT.rightValue > 0)" ;
		sType+=" and not exists( select 1 from XWCMOBJECTMEMBER where XWCMOBJECTMEMBER.MemberType = WCMSITEUSER.objType and XWCMOBJECTMEMBER.MemberId = WCMSITEUSER.objId and XWCMOBJECTMEMBER.objType = 103 and XWCMOBJECTMEMBER.objId = WCMSITEUSER.siteid)";
		WCMFilter filter = new WCMFilter(null,sType,null);
		return SiteMembers.openWCMObjs(ContextHelper.getLoginUser(),filter);
	}
}
