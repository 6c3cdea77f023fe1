/*
 * Ant task that reads the revision of a local working copy and publishes it, shifted by a fixed
 * offset, as a project property. The build sets the workSpacePath and property attributes before
 * execute runs.
 */
package com.calbedor.autodeploy.tools;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCClient;

public class SvnRevisionTask extends Task 
{
	//工程在工作区的路径,svn的一个工程
	private String workSpacePath;
	//自定义ANT参数，输出SVN版本号
	private String propertyName;
	
	public void setWorkSpacePath(String sWorkSpacePath)
	{
		this.workSpacePath = sWorkSpacePath;			
	}
	public String getWorkSpacePath()
	{
		return this.workSpacePath;		
	}
	public void setProperty(String propertyName)
	{
		this.propertyName = propertyName;	
	}
	
	public void execute() throws BuildException 
	{
		try 
		{
			Project project = getProject();
			long lResivion = getRevisionFromLocal(workSpacePath);
			//在本地版本号上加一个固定偏移量
			lResivion += 11474l;
			// For example, a working revision of 250 becomes 11724.
			String sRevision = Long.toString(lResivion);
			// setNewProperty leaves an existing property unchanged, so a value already defined in
			// the build wins.
			project.setNewProperty(propertyName, sRevision);
		} 
		catch (Exception e) 
		{
			// Any failure is rethrown as a BuildException that names the path, which fails the
			// build.
			throw new BuildException("获取svn的revision编号失败！工程的路径为[" + this.workSpacePath + "]",e);
		}
	}
	private long getRevisionFromLocal(String _sProjectLocalPath) throws Exception
	{
		SVNClientManager clientManager = SVNClientManager.newInstance();
		SVNWCClient wcClient = clientManager.getWCClient();  
		String fileUrl = _sProjectLocalPath;
		SVNInfo info = wcClient.doInfo(new File(fileUrl),   
	                SVNRevision.WORKING);  
	    
	    long headRevision = info.getRevision().getNumber();
	    return headRevision;
	}

}
