/*
 * Serves AJAX requests for document sources on behalf of the logged-in user, which it reads from
 * ContextHelper on each call. query opens a list of sources through a WCMFilter built from the
 * request's query filter. getOperators builds the page operators for one source or for a set of
 * sources. save either creates a source, finds or adds one by name, or updates an existing one,
 * and then returns the source's ID.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.resource.Source;
import com.calbedor.components.wcm.resource.Sources;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.wcm.config.PageOperators;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * <p>Title: SourceServiceProvider.java</p> 
 * <p>Description: 文档来源相关操作服务类</p> 
 */
public class SourceServiceProvider implements IGlueServiceProvider{

	public void delete(MethodContext methodCtx) throws Throwable {
		
	}

	public Object findById(MethodContext methodCtx) throws Throwable {
		return null ;
	}

	public Object findByIds(MethodContext methodCtx) throws Throwable {
		return null;
	}

	/**
	 * A positive single object ID takes priority, and the ID list is only read when there is no
	 * positive ID. If neither is given, the method throws.
	 */
	public PageOperators getOperators(MethodContext methodCtx) throws Throwable {
		
		User loginUser = getLoginUser();
		int src = methodCtx.getObjectId() ;
		
		//获取来源操作
		if (src > 0) {
			return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser, "source", findBySource(src));
		}
		//获取某些来源集合操作
		String srcIds = methodCtx.getObjectIds() ;
		if(srcIds != null && srcIds.length() > 0) {
			Sources sources = Sources.findByIds(loginUser, srcIds) ;
			// An ID list that matches no sources is an error rather than an empty result.
			if (sources.isEmpty()) 
				throw new WCMException(
						I18NMessage.get(SourceServiceProvider.class, "SourceServiceProvider.label2", "没有找到指定的栏目[ObjectIds=") + srcIds + "]！");
			
			// A list that resolves to exactly one source gets the single-object operators under
			// the "source" key. Two or more sources get the batch operators under "sources".
			if (sources.size() == 1) 
				return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser, "source", (CMSObj)sources.getAt(0));
			
			//构造批量的来源对象操作
			return PageOperatorsForServiceHelper.makeCMSBaseObjsOpertators(loginUser, "sources", sources);
		}
		//其他方式的查询无法一此处函数调用返回
		throw new WCMException(
				I18NMessage.get(SourceServiceProvider.class, "SourceServiceProvider.label3", "不支持的操作获取方式！"));
	}

	public Object query(MethodContext methodCtx) throws Throwable {
		User loginUser = getLoginUser();
		// Sources are opened for loginUser, so the query runs with that user's context.
		return Sources.openWCMObjs(loginUser, new WCMFilter(methodCtx.getQueryFilter()));
	}

	public int save(MethodContext methodCtx) throws Throwable {
		User loginUser = getLoginUser();
		Source source = null ;
		int srcID = methodCtx.getObjectId() ;
		
		// The object ID selects the mode: 0 creates a new source, -1 finds or adds a source by
		// name, and any other value, including other negative values, loads the existing source
		// with that ID.
		if(srcID == 0) {//新建来源
			source = new Source();
		}else if(srcID == -1) {//按名称增加来源，检查来源是否已存在
			String srcName = methodCtx.getValue("SrcName");
			//查找是否已存在
			WCMFilter filter = new WCMFilter("WCMSource","SrcName=?","","SourceId") ;
			filter.addSearchValues(srcName);
			// A positive result means a source with that exact SrcName already exists. Its ID is
			// returned at once and nothing is saved.
			int sourceId = DBManager.getDBManager().sqlExecuteIntQuery(filter);
			if(sourceId > 0) return sourceId ;
			//构造新的来源
			source = new Source() ;
			source.setName(srcName) ;
			// In the by-name path the description is set to the name, and only these two fields
			// come from the request.
			source.setDesc(srcName) ;
		}else {
			//根据ID查找来源
			source = Source.findById(srcID);
			if(source == null) {
				throw new WCMException(I18NMessage.get(SourceServiceProvider.class, "SourceServiceProvider.label1", "指定的文档不存在![ObjectId=") + methodCtx.getObjectId() + "]");
			}
		}
		// For new and existing sources, all request values except "ObjectId" are copied onto the
		// object, so a posted ObjectId cannot overwrite its identity.
		if(srcID != -1) {
			source = (Source)WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, methodCtx, source,new String[] {"ObjectId"});
		}
		source.save(loginUser) ;
		
		// After save, getId gives the new ID for a created source or the unchanged ID for an
		// updated one.
		return source.getId() ;
	}
	
	/**
	 * 
	 * 函数介绍：取得当前登录用户。
	 * 返回类型：User
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * 
	 * 函数介绍：获取指定Id的来源对象。
	 * 输入参数：sourceID
	 * 返回类型：Source
	 * 异常抛出：WCMException
	 */
	private Source findBySource(int sourceID) throws WCMException {
		// Used only by getOperators. A missing source becomes a WCMException that carries the
		// requested ID.
		Source source = Source.findById(sourceID) ;

		if (source == null) 
			throw new WCMException(I18NMessage.get(SourceServiceProvider.class, "SourceServiceProvider.label4", "没有找到指定的来源[ID=") + sourceID + "]！");
		
		return source ;
	}
}
