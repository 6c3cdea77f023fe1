/*
 * Service entry points for master templates. They read ids and values from a MethodContext, check
 * the login user's rights through SpecialAuthServer, and pass the actual work to an IMasterMgr
 * that DreamFactory creates once per provider. Export and delete refuse the whole request if any
 * one master lacks the right; query instead drops the masters the user may not export. Saving from
 * request data picks a new or existing object, checks the matching right, copies the request
 * properties onto it, and then lets the manager persist it.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;

public class MasterServiceProvider implements IMasterServiceProvider
{
	private IMasterMgr masterMgr = (IMasterMgr) DreamFactory
			.createObjectById("IMasterMgr");

	public String export(MethodContext context) throws Exception
	{
		User loginUser = getLoginUser();
		String moIds = context.getObjectIds();
		// Export needs at least one id. Delete has no such check and passes on whatever collection
		// findByIds returns, which is empty for a null or empty id string.
		if (CMyString.isEmpty(moIds))
		{
			throw new WCMException(I18NMessage.get(MasterServiceProvider.class,"MasterServiceProvider.label1","要导出的母板的Id为空"));
		}
		
		Masters ms = Masters.findByIds(loginUser, moIds);
		
		//验证权限
		int size = ms.size();
		Master m = null;
		// Rights are checked for every master before anything is exported, so one forbidden master
		// stops the whole export. Right 24 is the one this class uses for export.
		for(int i =0;i < size;i ++)
		{
			m = (Master)ms.getAt(i);
			if(m == null)
				continue;
			//导出母板验证
			if(!SpecialAuthServer.hasRight(loginUser, m, 24))
			{
				throw new WCMException(1002,"您没有权限导出母板【"+m.getMName()+"】");
			}
				
		}
		
		return masterMgr.export(ms);
	}

	public int save(MethodContext context) throws Throwable
	{
		User loginUser = getLoginUser();
		int masterId = context.getObjectId();
		Master master = null;
		// Id 0 means a new master, and any other id must exist. Because Master.findById returns
		// null for negative ids, an id such as -1 also ends in the not-found error.
		if(masterId == 0)
		{
			master = new Master();
		}else
		{	
			master = Master.findById(masterId);
			if (master == null)
			{
				throw new WCMException(CMyString.format(I18NMessage.get(MasterServiceProvider.class,"MasterServiceProvider.label2","指定Id为[{0}]的母板不存在"), new int[] { masterId }));
			}
		}
		
		//保存
		if(master.isAddMode())
		{
			//新建权限验证
			if(!SpecialAuthServer.hasRight(loginUser, master, 21))
			{
				throw new WCMException(1002,"您没有权限新建母板");
			}
		}else
		{
			//修改权限验证
			if(!SpecialAuthServer.hasRight(loginUser, master, 22))
			{
				throw new WCMException(1002,"您没有权限修改母板【"+master.getMName()+"】");
			}
		}
		
		master = (Master) WCMAJAXServiceHelper
				.setWCMObjectProperties(loginUser, context, master,
						new String[] { "ObjectId" });

		master = masterMgr.save(loginUser, master);

		return master.getId();
	}

	public Master save(String fileName ,String mname) throws WCMException
	{
		User loginUser = getLoginUser();
		// The display name is reduced to its file-name part and checked by the manager. A non-null
		// result is an error message that stops the save; null lets the save continue.
		String tips = validateMasterFile(CMyFile.extractFileName(mname));
		if(tips != null)
		{
			throw new WCMException(tips);
		}
		return masterMgr.save(loginUser, fileName, mname);
	}

	public String validateMasterFile(MethodContext context) throws Exception
	{
		String fileName = context.getValue("FileName");
		return validateMasterFile(fileName);
	}

	public String validateMasterFile(String mname) throws WCMException
	{
		mname = CMyFile.extractFileName(mname);
		return masterMgr.validateMasterFile(mname);
	}

	public void delete(MethodContext context) throws Throwable
	{
		User loginUser = getLoginUser();
		String moIds = context.getObjectIds();
		Masters ms = Masters.findByIds(loginUser, moIds);

		//权限验证
		int size = ms.size();
		Master m = null;
		for(int i =0;i < size;i ++)
		{
			m = (Master)ms.getAt(i);
			if(m == null)
				continue;
			//删除母板权限验证
			if(!SpecialAuthServer.hasRight(loginUser, m, 23))
			{
				throw new WCMException(1002,"您没有权限删除母板【"+m.getMName()+"】");
			}
				
		}		
		
		masterMgr.delete(loginUser, ms);
	}

	public Object query(MethodContext context) throws Throwable
	{
		User loginUser = getLoginUser();
		WCMFilter filter = context.getExtraWCMFilter();
		Masters ms = masterMgr.query(loginUser, filter);

		//权限验证
		int size = ms.size();
		Master m = null;
		// Walks from the end so that removing a master does not shift the entries still to be
		// checked.
		for(int i = size-1 ;i >= 0 ;i --)
		{
			m = (Master)ms.getAt(i);
			if(m == null)
				continue;
			//导出母板验证
			if(!SpecialAuthServer.hasRight(loginUser, m, 24))
			{
				ms.remove(m, false);
			}
				
		}
		
		return ms;
	}

	public Object queryMasterByContentType(MethodContext context) throws Throwable
	{
		User loginUser = getLoginUser();
		
		// A missing MasterFileType defaults to 0, which is rejected.
		int masterFileType = context.getValue("MasterFileType",0);
		if(masterFileType == 0)
		{
			throw new WCMException("您必传入母版的文件类型参数！");
		}
		
		WCMFilter mWCMFilter = new WCMFilter();
		mWCMFilter.mergeWith(context.getExtraWCMFilter());
		Masters masters = masterMgr.query(loginUser, mWCMFilter);
		
		Master m = null;
		String content = "";
		for(int i = masters.size()-1 ;i >= 0 ;i --)
		{
			m = (Master)masters.getAt(i);
			if(m == null) continue;
			//取端文件的内容
			content = masterMgr.getMasterFileContent(m, masterFileType);
			// Masters whose file of the requested type has empty content are removed. Removal by
			// index runs from the end for the same reason as in query.
			if(CMyString.isEmpty(content))
				masters.removeAt(i, false);
		}
		
		return masters;
	}

	public Object findById(MethodContext context) throws Throwable
	{
		int id = context.getObjectId();
		return Master.findById(id);
	}

	public Object findByIds(MethodContext context) throws Throwable
	{
		String moIds = context.getObjectIds();
		return Masters.findByIds(getLoginUser(), moIds);
	}

	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

	public String importMasters(MethodContext context) throws Exception
	{
		User loginUser = getLoginUser();
		
		//新建权限验证
		if(!SpecialAuthServer.hasRight(loginUser, Master.createNewInstance(), 21))
		{
			throw new WCMException(1002,"您没有新建母板的权限，不能导入母板");
		}

		
		//母板文件名称
		String fileName = context.getValue("FileName");
		//导入模式是覆盖/不覆盖
		int importMode = context.getValue("ImportMode",1);
		return masterMgr.importMasters(loginUser, fileName, importMode).toJSONXML();
	}

	public boolean existsMName(MethodContext context) throws Throwable
	{
		int id = context.getObjectId();
		String mname = context.getValue("MNAME");
		return masterMgr.existsMName(id, mname);
	}

}
