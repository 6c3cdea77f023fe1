/*
 * Keeps an in-memory index of template assignments, loaded from the WCMTEMPLATEEMPLOY table and
 * keyed first by employer type and then by employer id, with one TemplateEmployDetail per
 * employer. The whole index is built lazily by init the first time any lookup or change event
 * needs it, and is published only once it is fully loaded. The add, delete and modify listener
 * callbacks then patch the loaded index in place, and clear or reinit drop it so the next access
 * reloads everything. Lookups return null, or an empty Templates, when an employer has no entry.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploy;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.cache.ICachedPOMgr;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 缓存管理模板雇主（由模板雇主数据初始化）
 *
 */
public class TemplateEmployCacheMgrImpl implements ITemplateEmployCacheMgr {
	private static Logger logger = Logger.getLogger(TemplateEmployCacheMgrImpl.class);

	/**
	 * 模板雇主对象缓存
	 */
	private Map m_hTemplateEmployCache = null;

	/**
	 * 获取指定对象的详细信息模板
	 * @param oTarget 发布对象
	 * @return 默认模板，如果没有定义任何模板，则返回Null
	 */
	public Template getDetailTemplate(IPublishElement oTarget)throws WCMException{
		// The element's own type and id serve as the employer type and id, so a folder or document
		// is looked up the same way as any other employer.
		return getDetailTemplate(oTarget.getType(),oTarget.getId());
	}

	/**
	 * 获取指定栏目的大纲模板
	 * @param oOwnerFolder 指定栏目
	 * @return 默认大纲模板，如果没有定义任何模板，则返回Null
	 */
	public Template getDefaultOutlineTemplate(IPublishFolder oOwnerFolder)throws WCMException{
		// A null detail means either the employer type has no rows at all or this employer id has
		// none under that type.
		TemplateEmployDetail oTemplateEmployCache = getTemplateEmployCache(oOwnerFolder.getType(),oOwnerFolder.getId());
		if(oTemplateEmployCache == null)
			return null;
		else
			return oTemplateEmployCache.getDefaultOutlineTemplate();
	}
	
	/**
	 * 获得指定栏目下的所有大纲模板
	 * @param oOwnerFolder 指定栏目
	 * @return 该栏目下所有大纲模板(包括默认大纲模板和非默认大纲模板)
	 */
	public Templates getOutlineTemplates(IPublishFolder oOwnerFolder)
			throws WCMException {
		TemplateEmployDetail oTemplateEmployCache = getTemplateEmployCache(oOwnerFolder.getType(),oOwnerFolder.getId());
		// Callers always get a collection here, never null; the empty one is built with the system
		// user and is not stored in the cache.
		if(oTemplateEmployCache == null)
			return new Templates(User.getSystem()); //返回一个空的模板集合
		else{
			return oTemplateEmployCache.getOutlineTemplates();
		}
	}

	/**
	 * 从数据库中读取模板雇主数据，初始化缓存
	 */
	public boolean init()throws WCMException{
		// The first null check runs without the lock so that loaded lookups stay cheap; the check
		// is repeated inside the lock so that only one thread loads when several arrive together.
		if(m_hTemplateEmployCache != null)
			return true;

		synchronized(this){
			if(m_hTemplateEmployCache != null)
				return true;

			// The first pass only collects the distinct employer types, so that the second pass
			// can fill one sub-map per type with a separate query.
			List oEmployerTypes = new ArrayList(4);
			DBManager oDBMgr = DBManager.getDBManager();
			Connection conn = null;
			PreparedStatement ps= null;
			if(logger.isDebugEnabled())
				logger.debug("get EMPLOYERTYPE...");
			try{
				conn = oDBMgr.getConnection();

				//从数据库中读取雇主的类型
				ps = conn.prepareStatement("select distinct EMPLOYERTYPE from WCMTEMPLATEEMPLOY");
				ResultSet rs = ps.executeQuery();
				while(rs.next())
					oEmployerTypes.add(new Integer(rs.getInt(1)));

				rs.close();
				ps.close();
				ps = null;
			}catch(Exception oex){
				// Any failure in this first pass is wrapped in a WCMException, and the cache field
				// is left null.
				throw new WCMException(I18NMessage.get(TemplateEmployCacheMgrImpl.class,"TemplateEmployCacheMgrImpl.label1","读取雇主类型数据失败!"),oex);
			}
			finally{
				if(ps != null){
					try{
						ps.close();
					}catch(Exception oex2){
					}
				}
				// The connection is returned before the second phase, which takes a fresh
				// connection from the same DBManager.
				if(conn != null)
					oDBMgr.freeConnection(conn);
			}

			if(logger.isDebugEnabled())
				logger.debug("get EMPLOYERTYPE end!");

			//再从数据库读取模板数据
			try{
				conn = oDBMgr.getConnection();
				
				//先从模板缓存中获取所有的Template对象
				ICachedPOMgr oCachedPOMgr = (ICachedPOMgr)DreamFactory.createObjectById("ICachedPOMgr");
				// Template objects come from the shared persistent-object cache and are keyed by
				// TEMPLATEID; a row whose template is absent there gets null, which
				// TemplateEmployDetail.putEmploy ignores.
				Hashtable oTemplateCache = oCachedPOMgr.getBuffer(oCachedPOMgr.getCacheIndex(Template.class));

				// The new index is built in a local map and assigned to the field only after every
				// type has loaded, so a failed load leaves the field null and the next access
				// tries again.
				Map hTemplateEmployCache = new Hashtable(4);
				Integer oTmpEmployerType;
				Map hTemplateEmployDetail;
				ResultSet rs;
				// A single prepared statement is reused for every employer type, with only the
				// parameter rebound on each pass.
				ps = conn.prepareStatement("select * from WCMTEMPLATEEMPLOY where EMPLOYERTYPE=?");

				// The types are walked from last to first; the order has no effect because each
				// type fills its own sub-map.
				for(int i=oEmployerTypes.size()-1;i>=0;--i){
					oTmpEmployerType = (Integer)oEmployerTypes.get(i);
					hTemplateEmployDetail = new Hashtable(1000);
					hTemplateEmployCache.put(oTmpEmployerType,hTemplateEmployDetail);

					ps.setInt(1,oTmpEmployerType.intValue());
					ps.setFetchSize(1000);
					rs = ps.executeQuery();

					// Rows are grouped by EMPLOYERID, and the first row seen for an employer
					// creates its detail. For example, three rows for employer 5 share one
					// TemplateEmployDetail.
					while(rs.next()){
						Integer oEmployerId = new Integer(rs.getInt("EMPLOYERID"));
						TemplateEmployDetail oTemplateEmployCache = (TemplateEmployDetail)hTemplateEmployDetail.get(oEmployerId);
						if(oTemplateEmployCache == null){
							oTemplateEmployCache = new TemplateEmployDetail();
							hTemplateEmployDetail.put(oEmployerId,oTemplateEmployCache);
						}
						// Only an ISDEFAULT value of 1 marks the row as default; any other value
						// is passed as non-default.
						oTemplateEmployCache.putEmploy(rs.getInt("TEMPLATEEMPLOYID"),rs.getInt("TEMPLATETYPE"),(Template)oTemplateCache.get(new Integer(rs.getInt("TEMPLATEID"))),rs.getInt("ISDEFAULT")==1);
					}
					rs.close();
				}

				//更新缓存
				m_hTemplateEmployCache = hTemplateEmployCache;

				// The statement is closed and set to null here so that the finally block does not
				// close it a second time.
				ps.close();
				ps = null;
			}catch(SQLException oex){
				throw new WCMException(I18NMessage.get(TemplateEmployCacheMgrImpl.class,"TemplateEmployCacheMgrImpl.label2","读取数据失败!"),oex);
			}
			finally{
				if(ps != null){
					try{
						ps.close();
					}catch(Exception oex2){
					}
				}
				if(conn != null)
					oDBMgr.freeConnection(conn);
			}


			// A successful load returns true, while every failure path throws instead of returning
			// false.
			return true;
		}
	}

	/**
	 * 重新初始化缓存数据
	 */
	public boolean reinit()throws WCMException{
		// Between clear and init another thread may trigger its own load through
		// getTemplateEmployCache; init's inner null check keeps the loads from overlapping.
		clear();
		return init();
	}

	/**
	 * 删除缓存的数据
	 */
	public void clear(){
		// The lock is taken on this, the same lock init uses, and the dropped map is left intact
		// for readers still holding it; after clear the next access reloads everything from the database.
		if(m_hTemplateEmployCache == null)
			return;
		synchronized(this){
			if(m_hTemplateEmployCache == null)
				return;
			m_hTemplateEmployCache = null;
		}
	}

	/**
	 * 新增模板雇主时将该雇主对象加入到缓存
	 */
	public void notifyOnAddObj(BaseObj poObject)throws WCMException{
		// Objects that are not TemplateEmploy are only logged and otherwise ignored, and the same
		// holds in the delete and modify callbacks.
		if(!(poObject instanceof TemplateEmploy)){
			logger.error("Listener["+getClass()+I18NMessage.get(TemplateEmployCacheMgrImpl.class,"TemplateEmployCacheMgrImpl.label3","]不能监听对象[")+poObject.getClass()+I18NMessage.get(TemplateEmployCacheMgrImpl.class,"TemplateEmployCacheMgrImpl.label4","]的新增！"));
			return;
		}
		putEmployInCache((TemplateEmploy)poObject);
	}

	/**
	 * 向缓存中添加新的模板雇主对象
	 * @param oTemplateEmploy 待添加的模板雇主对象
	 */
	private void putEmployInCache(TemplateEmploy oTemplateEmploy)throws WCMException{
		//先添加该模板雇主到雇主次级缓存，如果找不到该次级缓存则新建一个
		Integer oTmpEmployerType = new Integer(oTemplateEmploy.getEmployerType());
		// Calling getTemplateEmployCache here loads the whole index first if it is not yet loaded,
		// so the new assignment is applied on top of the database contents.
		Map hTemplateEmployDetail = (Map)getTemplateEmployCache().get(oTmpEmployerType);
		if(hTemplateEmployDetail == null){
			// A type that was unseen at load time gets its own sub-map on first use.
			hTemplateEmployDetail = new Hashtable(1);
			getTemplateEmployCache().put(oTmpEmployerType,hTemplateEmployDetail);
		}

		putEmployInCache(hTemplateEmployDetail,oTemplateEmploy);
	}

	/**
	 * 删除模板雇主时将该雇主对象从缓存中删除
	 */
	public void notifyOnDelObj(BaseObj poObject, int nEventType)throws WCMException{
		if(!(poObject instanceof TemplateEmploy)){
			logger.error("Listener["+getClass()+I18NMessage.get(TemplateEmployCacheMgrImpl.class,"TemplateEmployCacheMgrImpl.label3","]不能监听对象[")+poObject.getClass()+I18NMessage.get(TemplateEmployCacheMgrImpl.class,"TemplateEmployCacheMgrImpl.label5","]的删除！"));
			return;
		}
		removeEmployFromCache((TemplateEmploy)poObject);
	}

	/**
	 * 修改模板雇主时需要更新缓存
	 */
	public void notifyOnModifyObj(BaseObj poObject, int nEventType)throws WCMException{
		if(!(poObject instanceof TemplateEmploy)){
			logger.error("Listener["+getClass()+I18NMessage.get(TemplateEmployCacheMgrImpl.class,"TemplateEmployCacheMgrImpl.label3","]不能监听对象[")+poObject.getClass()+I18NMessage.get(TemplateEmployCacheMgrImpl.class,"TemplateEmployCacheMgrImpl.label6","]的修改！"));
			return;
		}

		// An event for an object with no changed properties leaves the cache untouched.
		if(!poObject.isModified())
			return;

		// Only changes to TEMPLATEID or TEMPLATETYPE remove the old entry first; any other change
		// puts the merged copy over the existing entry.
		TemplateEmploy oTemplateEmploy = (TemplateEmploy)poObject;

		//如果模板ID或者模板类型修改了，需要先从高速缓存中删除该模板雇主
		//再修改好属性后放入相应的位置
		if(oTemplateEmploy.isChangeProperty("TEMPLATEID") || oTemplateEmploy.isChangeProperty("TEMPLATETYPE"))
			removeEmployFromCache(oTemplateEmploy);

		//先复制原有的属性
		TemplateEmploy oNewTemplateEmploy = new TemplateEmploy();
		// The stored properties are copied first and the changed ones laid over them, so that the
		// copy placed in the cache carries the values after the modification.
		oNewTemplateEmploy.setProperties(oTemplateEmploy.getProperties());
		//然后设置所有修改的属性
		oNewTemplateEmploy.setProperties(oTemplateEmploy.getNewProperties());
		//最后把新建对象放入缓存
		putEmployInCache(oNewTemplateEmploy);
	}

	/**
	 * 获取模板雇主缓存，如果还没有初始化，则进行初始化
	 * @return 模板雇主的缓存
	 */
	private Map getTemplateEmployCache() throws WCMException{
		// Every access path goes through this method, which makes init run on first use.
		if(m_hTemplateEmployCache == null){
			init();
		}
		return m_hTemplateEmployCache;
	}

	/**
	 * 获取指定雇主对象的模板雇主缓存
	 */
	private TemplateEmployDetail getTemplateEmployCache(int nEmployerType, int nEmployerId) throws WCMException{
		//先获取该雇主类型下的模板雇主缓存
		Map hTemplateEmployDetail = (Map)getTemplateEmployCache().get(new Integer(nEmployerType));
		// An employer type with no rows has no sub-map, so the lookup returns null.
		if(hTemplateEmployDetail == null){ //找不到缓存，说明该类型的雇主不存在
			return null;
		}

		//返回在该类型缓存下具体的的雇主的模板缓存
		return (TemplateEmployDetail)hTemplateEmployDetail.get(new Integer(nEmployerId));
	}

	/**
	 * 将模板雇主对象放入高速缓存中
	 * @param hTemplateEmployDetail 模板雇主的详细缓存
	 * @param oTemplateEmploy 待添加的的模板雇主对象
	 */
	private void putEmployInCache(Map hTemplateEmployDetail, TemplateEmploy oTemplateEmploy)throws WCMException{
		Integer oTmpEmployerId = new Integer(oTemplateEmploy.getEmployerId());
		TemplateEmployDetail oTemplateEmployCache = (TemplateEmployDetail)hTemplateEmployDetail.get(oTmpEmployerId);

		//没有缓存则建缓存，有缓存则加入
		if(oTemplateEmployCache == null){
			// An employer seen for the first time gets a detail built from just this one
			// assignment.
			hTemplateEmployDetail.put(oTmpEmployerId,new TemplateEmployDetail(oTemplateEmploy));
		}else{
			oTemplateEmployCache.putEmploy(oTemplateEmploy);
		}
	}

	/**
	 * 从缓存中删除待删除的模板雇主对象
	 * @param oTemplateEmploy 待删除的模板雇主对象
	 */
	private void removeEmployFromCache(TemplateEmploy oTemplateEmploy)throws WCMException{
		//先获取模板雇主类型所的次级缓存
		Integer oTmpEmployerType = new Integer(oTemplateEmploy.getEmployerType());
		Map hTemplateEmployDetail = (Map)getTemplateEmployCache().get(oTmpEmployerType);

		if(hTemplateEmployDetail == null) //次级缓存还不存在，无需处理
			return;

		//再获取该雇主的模板雇主缓存
		Integer oTmpEmployerId = new Integer(oTemplateEmploy.getEmployerId());
		TemplateEmployDetail oTemplateEmployCache = (TemplateEmployDetail)hTemplateEmployDetail.get(oTmpEmployerId);

		if(oTemplateEmployCache == null) //缓存还不存在，无需处理
			return;

		//调用对象的缓存将该模板移除
		oTemplateEmployCache.removeEmploy(oTemplateEmploy);

		// An employer whose detail no longer holds any template is removed from the map. The
		// type's sub-map stays in place even when it ends up empty.
		if(oTemplateEmployCache.isEmpty()){
			hTemplateEmployDetail.remove(oTmpEmployerId);
		}
	}

	/**
	 * 获取指定雇主的详细模板
	 * @param nEmployerType 雇主类型
	 * @param nEmployerId 雇主ID
	 * @return 默认的详细模板
	 */
	public Template getDetailTemplate(int nEmployerType, int nEmployerId)throws WCMException{
		TemplateEmployDetail oTemplateEmployCache = getTemplateEmployCache(nEmployerType,nEmployerId);
		// A null detail gives null, the same result as an employer that has no default detail
		// template.
		return oTemplateEmployCache == null?null:oTemplateEmployCache.getDefaultDetailTemplate();
	}
}
