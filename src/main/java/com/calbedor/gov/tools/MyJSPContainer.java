/*
 * Creates a set of default roles on every web site and records the outcome. The servlet class
 * itself only holds the nested RightUtil and a newline counter. RightUtil opens all sites and asks
 * the site-role manager for each site's default roles. It then writes a timestamped report to a
 * file under the record root it was built with and returns the same text.
 */
package com.calbedor.gov.tools;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.gov.editorcenter.auth.ISiteRoleMgr;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.DebugTimer;

import javax.servlet.http.HttpServlet;

public class MyJSPContainer extends HttpServlet
{

	private static final long serialVersionUID = 3009861576751075422L;
	public static class RightUtil
	{
		private String m_sRecordRootPath = null;
		/**
		 * Obtained by id from DreamFactory when a RightUtil is constructed, and used for every
		 * site in the loop.
		 */
		private ISiteRoleMgr m_oSiteRoleMgr = (ISiteRoleMgr)DreamFactory.createObjectById("ISiteRoleMgr");
		
		public RightUtil(String _sRecordRootPath)
		{
			this.m_sRecordRootPath = _sRecordRootPath;
		}
		
		// 给所有的站点产生一套默认的角色
		public String createDefaultRoleOnAllSites() throws Exception
		{
			StringBuffer sbResult = new StringBuffer();
			sbResult.append(CMyDateTime.now()
					+ " 开始产生指定站点的默认角色....\n");
			DebugTimer timer = new DebugTimer();
			timer.start();
			WebSites sites = WebSites.openWCMObjs(null, null);
			int nSize = sites.size();
			for (int i = 0; i < nSize; i++)
			{
				WebSite site = (WebSite)sites.getAt(i);
				if (site == null) continue;
				
				// Numbering uses the list index plus one, so a skipped null site leaves a gap in
				// the numbers.
				sbResult.append((i+1) + "、");
				// A failure on one site is caught and its stack trace added to the report, so the
				// loop goes on with the remaining sites.
				try
				{
					Roles roles = this.m_oSiteRoleMgr.createDefaultRolesOnSite(site);
					sbResult.append(site + " 下产生了默认角色:");
					int nRoleSize = roles.size();
					for(int nRoleIndex = 0;nRoleIndex < nRoleSize;nRoleIndex++){
						Role role = (Role)roles.getAt(nRoleIndex);
						if (role == null) continue;
						sbResult.append(role.getName());
						sbResult.append(' ');
					}
					sbResult.append('\n');
				}catch(Exception e)
				{
					sbResult.append(site + " 下产生了默认角色失败，具体原因如下：\n");
					sbResult.append(CMyException.getStackTraceText(e));
					sbResult.append('\n');
				}
			}
			timer.stop();
			sbResult.append(CMyDateTime.now()
					+ " 产生所有站点的默认角色用时["
					+ timer.getTime() + "]ms!\n");
			// The directory is created before writing, and the millisecond suffix gives each run
			// its own file name.
			String sPath = this.m_sRecordRootPath+"/right/role/";
			CMyFile.makeDir(sPath, true);
			CMyFile.writeFile(sPath + "default_role_on_site_"
					+ System.currentTimeMillis() + ".txt", sbResult
					.toString(), "UTF-8");
			return sbResult.toString();
		}
	}//end RightUtil
	
	/**
	 * Counts only '\n' characters, so a "\r\n" pair counts once and a lone '\r' not at all;
	 * "a\nb\n" gives 2.
	 */
	public static int caculateWrapCount(String _sSrc)
	{
		int nCount = 0;
		int nLength = _sSrc.length();
		for(int i=0;i <nLength;i++)
		{
			if(_sSrc.charAt(i) == '\n') nCount++;
		}
		return nCount;
	}
}
