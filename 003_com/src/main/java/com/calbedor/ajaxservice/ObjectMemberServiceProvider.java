/*
 * Reads and writes ObjectMember records that link a member (group 201, role 203 or user 204) to a
 * channel (101) or site (103). Single records go through save, delete and findById, and two
 * queries list records from the object side or the member side. Two bulk saves take the records as
 * XML. Before a write, the code checks that the caller may set rights on the target object,
 * through canSetRight, checkCanSetRight, findBaseChannel or the right host's validation.
 * saveObjectsOfMember then collects every ancestor of each object a saved record makes visible and
 * passes them to addVisible, so the member can also see the path to that object.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.xmlconvertors.XMLToCMSObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.IObjectMemberMgr;
import com.calbedor.cms.auth.domain.IRightHost;
import com.calbedor.cms.auth.domain.ObjectMemberSet;
import com.calbedor.cms.auth.domain.RightHostFactory;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.ObjectMember;
import com.calbedor.cms.auth.persistent.ObjectMembers;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMObjHelper;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.util.ArrayList;
import java.util.List;

public class ObjectMemberServiceProvider implements IGlueServiceProvider{
	public void delete(MethodContext context) throws Throwable
	{
		User loginUser = getLoginUser();
		// Each record is checked before anything is removed, so a single failed check aborts the
		// whole delete.
		ObjectMembers objs = ObjectMembers.findByIds(loginUser,context.getObjectIds());
		//与保存一样检查设置权限
		for (int i = 0; i < objs.size(); i++)
			checkCanSetRight(loginUser,(ObjectMember)objs.getAt(i));
		objs.removeAll(true);
	}
	
	public Object query(MethodContext context) throws Throwable
	{
		return null;
	}
	
	public int save(MethodContext context) throws Throwable
	{
		User loginUser = getLoginUser();
		ObjectMember obj = null;

		int nObjId = context.getObjectId();
		// Id 0 creates a record; any other id must already exist.
		if (nObjId == 0)
		{
			obj = new ObjectMember();
		}
		else
		{
			obj = ObjectMember.findById(nObjId);
			if (obj == null)
			{
				throw new WCMException(I18NMessage.get(DocumentServiceProvider.class,"ObjectMemberServiceProvider.label19","指定的成员不存在![ObjectId=")+context.getObjectId() + "]");
			}
			// The check runs before and after the request's properties are applied. The first
			// guards the object the record points to now, and the second guards the object the
			// request may move it to.
			checkCanSetRight(loginUser,obj);
		}
		obj = (ObjectMember)WCMAJAXServiceHelper.setWCMObjectProperties(loginUser,context, obj, null);
		checkCanSetRight(loginUser,obj);
		obj.save(loginUser);

		return obj.getId();
	}
	
	public Object findById(MethodContext context) throws Throwable
	{
		return ObjectMember.findById(context.getObjectId());
	}
	
	public Object findByIds(MethodContext context) throws Throwable
	{
		return null;
	}

	/**
	 * 查询指定对象的成员列表
	 * <p>参数：ObjType、ObjId
	 * @param sContext
	 * @return
	 * @throws Exception
	 */
	public ObjectMembers queryMembersOfObject(MethodContext sContext) throws Exception
	{
		User loginUser = getLoginUser();

		int nObjType = sContext.getValue("ObjType",0);
		int nObjId = sContext.getValue("ObjId",0);

		BaseChannel oObj = null;
		// Only channels and sites are accepted; any other type throws before querying.
		switch (nObjType)
		{
			case 101:
				oObj = Channel.findById(nObjId);
				break;
			case 103:
				oObj = WebSite.findById(nObjId);
				break;
			default:
				throw new WCMException("不支持您指定的对象类型！[ObjType=" + nObjType + "]");
		}

		if (oObj == null)
		{
			throw new WCMException("您指定的对象不存在！[ObjType=" + nObjType + ", ObjId=" + nObjId + "]");
		}

		WCMFilter oSearch = new WCMFilter("","ObjType=? and ObjId=?","");
		// Values are added in placeholder order: ObjType, then ObjId.
		oSearch.addSearchValues(nObjType);
		oSearch.addSearchValues(nObjId);

		return ObjectMembers.openWCMObjs(loginUser,oSearch);
	}

	/**
	 * 查询指定成员的对象列表
	 * <p>参数：MemberType、MemberId
	 * @param sContext
	 * @return
	 * @throws Exception
	 */
	public ObjectMembers queryObjectsOfMember(MethodContext sContext) throws Exception
	{
		User loginUser = getLoginUser();

		int nMemberType = sContext.getValue("MemberType",0);
		int nMemberId = sContext.getValue("MemberId",0);

		// Called only to reject unknown member types or missing members; its result is not used.
		findMember(nMemberType,nMemberId);

		WCMFilter oSearch = new WCMFilter("","MemberType=? and MemberId=?","");
		oSearch.addSearchValues(nMemberType);
		oSearch.addSearchValues(nMemberId);

		return ObjectMembers.openWCMObjs(loginUser,oSearch);
	}

	/**
	 * 保存指定的成员信息
	 * <p>参数：MemberType、MemberId、ObjectMembersXML
	 * @param sContext
	 * @throws Exception
	 */
	public void saveObjectsOfMember(MethodContext sContext) throws Exception
	{
		User loginUser = getLoginUser();

		//解析出成员列表
		XMLToCMSObj oHandler = new XMLToCMSObj(loginUser,new ObjectMember());
		oHandler.parse(sContext.getValue("ObjectMembersXML"));
		CMSObj[] aMembers = oHandler.getCMSObjs();

		int nFaceType = sContext.getValue("MemberType",0);
		int nFaceId = sContext.getValue("MemberId",0);

		// Collects ancestors that must become visible; a List with contains() keeps each one once.
		List cache = new ArrayList();
		for (int i=0;i<aMembers.length;i++)
		{
			ObjectMember member = (ObjectMember)aMembers[i];

			// Each record's target object is loaded by its type and id and checked before that
			// record is saved.
			BaseChannel oObj = (BaseChannel)BaseChannel.findById(member.getObjType(),member.getObjId());
			//检查修改权限
			if(!canSetRight(loginUser,oObj))
				throw new WCMException(1002,"用户["+loginUser+"]没有权限设置["+oObj+"]的可访问可操作！");

			// Only new records take the member from MemberType and MemberId; existing records keep
			// their own member.
			if (member.isAddMode())
			{
				member.setMember(nFaceType,nFaceId);
			}
			member.save(loginUser);
			//查看修饰的对象是否可见，如果可见，则父对象递归可见
			if(member.isVisible()&&!oObj.isSite()){
				BaseChannel temp=oObj.getHost();
				while(temp!=null){
					if(!cache.contains(temp)){
						cache.add(temp);
						temp=temp.getHost();
					}
					else
						temp=temp.getHost();
				}
			}

		}
		//递归的将可见的父对象保存到表中
		addVisible(cache,nFaceType,nFaceId);
	}
	/**
	 * A security admin always passes. A site needs right 7 and any other object needs right 55,
	 * the same rights findBaseChannel uses for maintaining members.
	 */
	private boolean canSetRight(User oUser, BaseChannel oObj) throws WCMException
	{
		if(oUser.isSecurityAdmin())
			return true;
		if(oObj.getWCMType()==103){
			return AuthServer.hasRight(oUser,oObj,7);
		}
		return AuthServer.hasRight(oUser,oObj,55);
	}
	private void checkCanSetRight(User oUser, ObjectMember oMember) throws WCMException
	{
		BaseChannel oObj = (BaseChannel)BaseChannel.findById(oMember.getObjType(),oMember.getObjId());
		// An object that cannot be found counts as no permission.
		if(oObj == null || !canSetRight(oUser,oObj))
			throw new WCMException(1002,"用户["+oUser+"]没有权限设置["+oObj+"]的可访问可操作！");
	}
	
	
	/**
	 * For each cached ancestor not yet visible to the member, turns visibility on. An existing
	 * record is updated and saved; otherwise a new record is built and inserted. Returns at once
	 * on a null or empty list.
	 */
	private void addVisible(List cache,int nFaceType, int nFaceId)throws WCMException{
		
		if(cache==null||cache.size()==0)
			return ;
		IObjectMemberMgr mgr = (IObjectMemberMgr)DreamFactory.createObjectById("IObjectMemberMgr");
		// The member is loaded generically by type and id so mgr.isVisible can test it against
		// each ancestor.
		CMSObj oMember = (CMSObj)BaseObj.findById(nFaceType,nFaceId);
		User loginUser = getLoginUser();
		for(int i=0;i<cache.size();i++){
			BaseChannel oChannel=(BaseChannel) cache.get(i);
			int type=oChannel.getWCMType();
			int id = oChannel.getId();
			if(!mgr.isVisible(oMember,type,id)){
				ObjectMember m=mgr.getObjectMember(nFaceType,nFaceId, type, id);
				if(m!=null){
					m.setVisible(true);
					m.save(loginUser);
				}else {
					m=ObjectMember.createNewInstance();
					m.setMemberType(nFaceType);
					m.setMemberId(nFaceId);
					m.setObjType(type);
					m.setObjId(id);
					m.setVisible(true);
					m.insert(loginUser);
				}
			}
		}
	}

	/**
	 * 保存指定对象的成员列表
	 * <p>传入列表的处理包括增删改
	 * <p>参数：ObjType、ObjId、ObjectMembersXML
	 * @param sContext
	 * @throws Exception
	 */
	public void saveMembersOfObject(MethodContext sContext) throws Exception
	{
		User loginUser = getLoginUser();

		int nObjType = sContext.getValue("ObjType",0);
		int nObjId = sContext.getValue("ObjId",0);

		// Validates the type, the object's existence and the member-maintenance right; the
		// returned object is not used.
		findBaseChannel(nObjType,nObjId);

		// ImpartModes属性的值是使用","分割的
		int[] impartModes = CMyString.splitToInt(sContext.getValue("ImpartModes"),",");

		ObjectMember oTempMember = ObjectMember.createNewInstance();
		List oMemberList = WCMObjHelper.toWCMObjList(sContext.getValue("ObjectMembersXML"),oTempMember,loginUser);
		IRightHost host = RightHostFactory.makeRightHostFrom(nObjType, nObjId);
		// Without a right host the call returns silently and saves nothing.
		if(host == null) {
			return;
		}
		try {
			// Rethrows unchanged, so any validation failure stops the save before ObjectMemberSet
			// is built.
			host.validateCanDoSetRight(loginUser);
		}catch(Exception e) {
			throw e;
		}
		ObjectMemberSet oSets = new ObjectMemberSet(loginUser, host, oMemberList, impartModes);
		oSets.save();
	}
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}
	private CMSObj findMember(int nMemberType,int nMemberId) throws WCMException{
		// Maps 201 to Group, 203 to Role and 204 to User. Other types throw, as does a missing
		// member.
		CMSObj oMember = null;
		switch (nMemberType)
		{
			case 201:
			oMember = Group.findById(nMemberId);
				break;
			case 203:
				oMember = Role.findById(nMemberId);
				break;
			case 204:
				oMember = User.findById(nMemberId);
				break;
			default:
				throw new WCMException("不支持您指定的成员类型！[MememberType=" + nMemberType + "]");
		}

		if (oMember == null)
		{
			throw new WCMException("您指定的成员类型不存在！[MememberType=" + nMemberType + ", MememberId=" + nMemberId + "]");
		}
		return oMember;
	}
	//找到objtype所对应的对象类型
 	private BaseChannel findBaseChannel(int nObjType,int nObjId) throws WCMException
	{
		// Channels need right 55 and sites right 7 before the existence check, which runs
		// afterwards for both types.
		BaseChannel oObj = null;
		User loginUser = getLoginUser();
		switch (nObjType)
		{
			case 101:
				oObj = Channel.findById(nObjId);
				//检查能够维护成员的权限
				if(!AuthServer.hasRight(loginUser,oObj,55))
					throw new WCMException("您没有权限维护当前对象的成员！对象信息：["+oObj+"]");
				break;
			case 103:
				oObj = WebSite.findById(nObjId);
				//检查能够维护成员的权限
				if(!AuthServer.hasRight(loginUser,oObj,7))
					throw new WCMException("您没有权限维护当前对象的成员！对象信息：["+oObj+"]");
				break;
			default:
				throw new WCMException("不支持您指定的对象类型！[ObjType=" + nObjType + "]");
		}
		if (oObj == null)
		{
			throw new WCMException("您指定的对象不存在！[ObjType=" + nObjType + ", ObjId=" + nObjId + "]");
		}
		return oObj;
	}
}
