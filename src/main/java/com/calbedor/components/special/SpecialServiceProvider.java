/*
 * Exposes the special-topic operations (delete, restore, query, save, style, copy and lookup) to
 * service calls, reading every argument from a MethodContext and the current user from
 * ContextHelper. Each mutating call loads the Special objects, checks the user's right code with
 * SpecialAuthServer, and only then hands the work to the ISpecialMgr held in the single field.
 * Listing goes the other way: query first asks the manager for rows and then drops each one the
 * user lacks right 4 for. The class itself keeps no per-request state, so calls can come in any
 * order.
 */
package com.calbedor.components.special;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.widget.PageStyle;
import com.calbedor.components.common.publish.widget.SpecialAuthServer;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.webframework.context.MethodContext;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Title: 专题接口服务提供者类</p>
 * <p>Description: 提供专题对象的AJAX接口和JWCM的接口两套方案。本类同时实现了两套方案</p>
 *
 */
public class SpecialServiceProvider implements ISpecialServiceProvider{
	/**
	 * Obtained once from DreamFactory in the constructor and shared by every method; each
	 * persistence step goes through it.
	 */
	private ISpecialMgr m_oSpecialMgr = null;
	
	/** 构造函数 */
	public SpecialServiceProvider() {
		m_oSpecialMgr = (ISpecialMgr) DreamFactory.createObjectById("ISpecialMgr");
	}

	/** 删除专题（移入回收站或彻底删除取决于参数值） */
	public void delete(MethodContext oContext ) throws Exception {
		User oUser = ContextHelper.getLoginUser();

		Specials oSpecials = Specials.findByIds(oUser, oContext.getObjectIds());
		// A missing Drop value counts as false, so by default specials go to the recycle bin
		// rather than being removed for good.
		boolean bDrop = oContext.getValue("Drop",false);

		int nCount = oSpecials.size();
		for (int i = 0; i < nCount; i++) {
			Special oSpecial = (Special)oSpecials.getAt(i);
			if (oSpecial==null)
				continue;

			// Right 3 guards a permanent drop and right 2 a move to the recycle bin; the check
			// runs per special, so a failure throws after the manager has already been called for
			// the specials earlier in the list.
			if (bDrop){
				if (!SpecialAuthServer.hasRight(oUser, oSpecial, 3))//没有彻底删除的权限
					throw new WCMException(1002,"您没有权限删除专题【"+oSpecial.getSpecialName()+"】！");
			}
			else{
				if (!SpecialAuthServer.hasRight(oUser, oSpecial, 2))//没有删除的权限
					throw new WCMException(1002,"您没有权限将专题【"+oSpecial.getSpecialName()+"】放入回收站！");
			}
			m_oSpecialMgr.delete(oUser, oSpecial, bDrop);
		}
	}

	/** 是否存在同名的专题 */
	public boolean existsSimilarName(MethodContext oContext) throws Exception {
		String specialName = oContext.getValue("SpecialName");
		int specialId = oContext.getObjectId();
		return m_oSpecialMgr.existsSimilarName(specialId, specialName);
	}
	
	/** 根据条件，获取最新的专题列表对象（根据实际权限返回数据） */
	public Object query(MethodContext oContext) throws Exception {
		User oUser = ContextHelper.getLoginUser();

		WCMFilter oFilter = new WCMFilter();
		// Status defaults to 0; each search value is added in the same order as its ? placeholder
		// in sWhere, so the two must stay in step.
		int nStatus = oContext.getValue("Status", 0);
		String sWhere = "STATUS=?";
		oFilter.addSearchValues(nStatus);
		// Administrators always see every creator's specials, even when OnlyMine is true.
		if (!oUser.isAdministrator() && oContext.getValue("OnlyMine", false)) {//只是看自己创建的
			sWhere = sWhere + " and CRUSER=?";
			oFilter.addSearchValues(oUser.getName());
		}
		oFilter.setWhere(sWhere);
		// Caller-supplied conditions are merged after the status and creator conditions are set.
		oFilter.mergeWith(oContext.getExtraWCMFilter());
		Specials oSpecials = m_oSpecialMgr.query(oUser, oFilter);
		
		// Walks backwards so removing an entry never shifts the indexes still to be visited.
		for (int i = oSpecials.size()-1; i >= 0; --i) { 
			Special oSpecial = (Special) oSpecials.getAt(i);
	 		if (oSpecial==null) 
	 			continue;
	 		if (!SpecialAuthServer.hasRight(oUser, oSpecial, 4) )
	 			oSpecials.remove(oSpecial,false);				 				
	 	 }
		return oSpecials;
	}
	
	/** 保存专题 */
	public int save(MethodContext oContext) throws Throwable {
		User oUser = ContextHelper.getLoginUser();

		Special oSpecial = null;
		String sSpecialName = oContext.getValue("SpecialName");
		String sStyleName = oContext.getValue("StyleName");

		//先获取，如果为0，则是新增模式；否则是修改模式
		int nSpecialID = oContext.getObjectId();
		// An ObjectId of 0 means add mode: a new Special is built and the name must not already be
		// taken (checked with id 0, so no existing special is excluded).
		if (nSpecialID==0){
			oSpecial = new Special();

			if (m_oSpecialMgr.existsSimilarName(0, sSpecialName))	//已经存在名称相同的专题
				throw new WCMException(1008,
						"已经存在名称为["+sSpecialName+"]的专题。");
		}
		else{
			oSpecial = Special.findById(nSpecialID);
			if (oSpecial==null)
				throw new WCMException("指定的专题不存在！[ObjectId="+nSpecialID+"]");
		}

		//检查权限。如果出错，抛出异常
		if (oSpecial.isAddMode()){
			if (!SpecialAuthServer.hasRight(oUser, oSpecial, 1))//没有创建的权限
				throw new WCMException(1002,"您没有权限新建专题！");
		} 
		else{
			if (!SpecialAuthServer.hasRight(oUser, oSpecial, 2))//没有编辑的权限
				throw new WCMException(1002,"您没有权限修改专题【"+oSpecial.getSpecialName()+"】");
		}

		//设置属性
		oSpecial = (Special)WCMAJAXServiceHelper.setWCMObjectProperties(oUser, oContext, oSpecial, 
			new String[]{"ObjectId", "StyleName"});
		
		// Publish host and port come from the current request; without one, the loopback host and
		// port 8080 set here are used, and the result ends in /pub/special.
		HttpServletRequest oReq = oContext.getServiceContext().getRequest();
		String sHttp = "127.0.0.1";
		int nPort = 8080;
		if (oReq!=null){
			sHttp = oReq.getServerName();
			nPort = oReq.getServerPort();
		}
		String sPublishURL = "http://"+sHttp+":"+nPort+"/pub/special";
		// The style is resolved before saving, so an unknown StyleName aborts with nothing
		// written.
		PageStyle oStyle = PageStyle.findByName(sStyleName);
		if (oStyle==null)
			throw new WCMException("指定的页面风格不存在！[StyleName="+sStyleName+"]");

		// The style is attached only after the special has been saved.
		m_oSpecialMgr.save(oUser, oSpecial, sPublishURL);
		m_oSpecialMgr.setStyle(oSpecial, oStyle);

		return oSpecial.getId();
	}

	/** 设置专题页面风格 */
	public boolean setStyle(MethodContext oContext) throws Throwable {
		int specialId = oContext.getObjectId();
		String sName = oContext.getValue("StyleName");
		int nId = oContext.getValue("StyleId", 0);

		Special oSpecial = Special.findById(specialId);
		if (oSpecial==null)
			throw new WCMException("指定的专题不存在！[ObjectId="+specialId+"]");
		if (!SpecialAuthServer.hasRight(ContextHelper.getLoginUser(), oSpecial, 2))//没有编辑的权限
			throw new WCMException(1002,"您没有权限修改专题【"+oSpecial.getSpecialName()+"】");

		PageStyle oStyle = null;
		// A non-blank StyleName takes precedence; StyleId is used only when the name is empty, and
		// if both are missing or unmatched an exception is thrown.
		if (sName!=null && !sName.trim().equals("")){
			oStyle = PageStyle.findByName(sName);
		}
		else if (nId!=0){
			oStyle = PageStyle.findById(nId);
		}
		
		if (oStyle==null)
			throw new WCMException("指定的页面风格不存在！");

		return m_oSpecialMgr.setStyle(oSpecial, oStyle);
	}

	/** 获取专题页面风格 */
	public PageStyle getStyle(MethodContext oContext) throws Exception {
		int specialId = oContext.getObjectId();
		
		Special oSpecial = Special.findById(specialId);
		if (oSpecial==null)
			throw new WCMException("指定的专题不存在！[ObjectId="+specialId+"]");

		return m_oSpecialMgr.getStyle(oSpecial);
	}

	/** 从指定专题复制 */
	public boolean createFrom(MethodContext oContext) throws Throwable{
		boolean result = false;
		int specialId = oContext.getObjectId();
		Special oSpecial = Special.findById(specialId);
		if (oSpecial == null){
			throw new WCMException("指定的专题不存在！[ObjectId="+specialId+"]");
		}
		// Copying needs create right 1 on the source special.
		if (!SpecialAuthServer.hasRight(ContextHelper.getLoginUser(), oSpecial, 1)){//没有创建的权限
			throw new WCMException(1002,"您没有权限新建专题！");
		}
		result = m_oSpecialMgr.createFrom(oSpecial);
		return result;
	}
	
	/** 根据id获取一个专题对象 */
	public Object findById(MethodContext oContext) throws Throwable{
		int nSpecialId = oContext.getObjectId();
		return Special.findById(nSpecialId);
	}
	
	/** 根据id获取多个专题对象 */
	public Object findByIds(MethodContext oContext) throws Throwable{
		// Specials.findByIds returns an empty collection when no ids are given.
		return Specials.findByIds(ContextHelper.getLoginUser(), oContext.getObjectIds());
	}
	
	/** 从回收站恢复一个（多个）专题 */
	public void restore(MethodContext oContext) throws Exception{
		User oUser = ContextHelper.getLoginUser();
		Specials oSpecials = Specials.findByIds(oUser, oContext.getObjectIds());
		
		int nCount = oSpecials.size();
		for (int i = 0; i < nCount; i++) {
			Special oSpecial = (Special)oSpecials.getAt(i);
			if (oSpecial==null)
				continue;

			// Restoring is guarded by edit right 2 and, as in delete, stops at the first special
			// without it.
			if (!SpecialAuthServer.hasRight(oUser, oSpecial, 2))//没有编辑[恢复也具有编辑权限]的权限
				throw new WCMException(1002,"您没有权限恢复回收站中的专题！");
			m_oSpecialMgr.restore(oUser, oSpecial);
		}
	}
	
	/** 根据栏目Id获取这些栏目下的所有专题 */
	public Specials findByChnlIds(MethodContext oContext) throws Exception{
		String channelIds = oContext.getValue("ChannelIds");		
		// ChannelIds is passed through as the raw string from the context.
		return m_oSpecialMgr.findSpecialsByChnlIds(ContextHelper.getLoginUser(), channelIds);
	}
}
