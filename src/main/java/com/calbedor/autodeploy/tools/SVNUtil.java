/*
 * Reads Subversion revision numbers, either the latest revision of a remote repository or the
 * revision of a local working copy. getRevisionFromServer must register the protocol factory
 * through setUp before creating the repository, since the factory chosen depends on the URL
 * scheme. main exercises only the local lookup.
 */
package com.calbedor.autodeploy.tools;

import java.io.File;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNUtil
{
	private static String m_shsh="";
	
	/**
	 * Only the repository's latest revision is fetched; no working copy is involved.
	 */
	public long getRevisionFromServer(String _sUrl,String _sUserName,String _sPassword) throws Exception
	{
		//本例别为 http协议 和 svn协议 设置了库
		setUp(_sUrl);
		//创建库的访问连接
		SVNRepository repository= SVNRepositoryFactory.create(SVNURL.parseURIDecoded(_sUrl));
		//设置用户名和密码
		ISVNAuthenticationManager authManager= SVNWCUtil.createDefaultAuthenticationManager(_sUserName,_sPassword);
		//设置验证信息（即用户名和密码）
		repository.setAuthenticationManager(authManager);
		//得到版本库的最新版本号　　
		long headRevision= repository.getLatestRevision();
		return headRevision;
	}
	private void setUp(String _sUrl) throws Exception
	{
		// A null or blank URL throws; an http prefix also covers https, and any other scheme
		// registers nothing here.
		if((_sUrl != null) && (_sUrl.trim().length() != 0))
		{
			if(_sUrl.startsWith("http"))
			{
				DAVRepositoryFactory.setup();
			}
			else if(_sUrl.startsWith("svn"))
			{
				SVNRepositoryFactoryImpl.setup();
			}
			return;
		}
		throw new Exception("连接svn的url不能为空！");
	}
	
	public long getRevisionFromLocal(String _sProjectLocalPath) throws Exception
	{
		SVNClientManager clientManager = SVNClientManager.newInstance();
		SVNWCClient wcClient = clientManager.getWCClient();  
		String fileUrl = _sProjectLocalPath;
		// The number returned is the working copy's revision, while the two printed values are the
		// last committed revision and the copy source revision.
		SVNInfo info = wcClient.doInfo(new File(fileUrl),   
	                SVNRevision.WORKING);  
	    System.out.println("commited revision:" + info.getCommittedRevision().getNumber());  
	    
	    System.out.println("copy from revision:" + info.getCopyFromRevision().getNumber());  
	    long headRevision = info.getRevision().getNumber();
		return headRevision;
	}
	
	public static void main(String[] args) 
	{
		try 
		{
			SVNUtil getter =  new SVNUtil();
			String urlStr = System.getProperty("SVNUtil.url", "svn://203.0.113.87/repos/trunk/installer-libs");
			String sUserName = "readonly";
			String sPassWord = "PASSWORD_PLACEHOLDER";
			String sLibsProjectPath = "D:\\myWorkSpace\\TRS.WCM.Installer.Libs\\SourceCode";
			sLibsProjectPath = "D:\\ContinuousIntegration\\jenkins\\workspace\\TRSWCM65_SP_PUBLISH\\TRSWCMV65-1095.15";
			// The path comes from the SVNUtil.path system property when set; the URL and account
			// values above are not used by this run.
			sLibsProjectPath = System.getProperty("SVNUtil.path", "D:/ContinuousIntegration/jenkins/workspace/TRSWCM65_SP_PUBLISH/TRSWCMV65-1095.15/govinfo_ebooktool_build");
			System.out.println("the revision from local is : " + getter.getRevisionFromLocal(sLibsProjectPath));		
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		

	}

}
