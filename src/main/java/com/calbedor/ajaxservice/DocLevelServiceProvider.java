/*
 * Serves the document security level Ajax calls: query lists levels with LVALUE above zero plus
 * the level with id 1, save creates or updates a level after a duplicate-name check, and new
 * levels get an LVALUE placed between the chosen predecessor and the next higher value. The
 * delete, findById and findByIds entry points do nothing or return null.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.resource.DocLevel;
import com.calbedor.components.wcm.resource.DocLevels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * 文档密级管理服务支持Provider.
 * <p>
 * 支持方法调用接口如下:
 * 
 * <pre>
 *  	查询文档密级     	/doclevel/query.ajaxservice
 *  	保存文档密级     	/doclevel/save.ajaxservice
 *  	删除文档密级(空)
 *  	查看文档密级(空)
 *  	文档密级重名验证 	/doclevel/existsSimilarName.ajaxservice
 * </pre>
 *  
 */
public class DocLevelServiceProvider implements IGlueServiceProvider {
	/**
	 * 删除文档密级(空实现)
	 * 
	 * @param context - 调用上下文参数
	 * @see com.calbedor.webframework.provider.IGlueServiceProvider#delete(com.calbedor.webframework.context.MethodContext)
	 */
	@SuppressWarnings("unchecked")
	public void delete(MethodContext context) throws Throwable {
	}

	/**
	 * 查询密级值大于0的文档密级（按密级值降序），并在首位加入不受密控制的密级
	 * 
	 * @param context
	 *            - 通用调用参数
	 * @return 文档密级集合
	 * @throws Throwable
	 *             - 查询出错时抛出
	 */
	public Object query(MethodContext context) throws Throwable {
		// Only levels whose LVALUE is above zero are read, highest value first. The level with id
		// 1 is added separately below.
		WCMFilter oFilter = new WCMFilter("","LVALUE>0","LVALUE desc");
		// 进行文档密级的查询操作
		DocLevels oDocLevels = DocLevels.openWCMObjs(ContextHelper.getLoginUser(),oFilter);
		// 遍历查询出的文档密级（不做处理）
		int size = oDocLevels.size();
		for(int i = 0 ;i < size ;i++){
			DocLevel docLevel = (DocLevel) oDocLevels.getAt(i);
			if(docLevel == null){
				continue;
			}
		}
		
		//添加不受密控制
		DocLevel docLevel = DocLevel.findById(1);
		// Inserting at index 0 puts the id 1 level ahead of all the queried levels.
		oDocLevels.addElement(docLevel,0);
		return oDocLevels;
	}

	/**
	 * 查询密级值大于0的文档密级（按密级值升序），并在末尾加入不受密控制的密级
	 * 
	 * @param context
	 *            - 通用调用参数
	 * @return 文档密级集合
	 * @throws Throwable
	 *             - 查询出错时抛出
	 */
	public Object queryBySecurityDesc(MethodContext context) throws Throwable {
		// Same selection as query but in ascending order. Here the id 1 level is appended at the
		// end instead of the front.
		WCMFilter oFilter = new WCMFilter("","LVALUE>0","LVALUE asc");
		// 进行文档密级的查询操作
		DocLevels oDocLevels = DocLevels.openWCMObjs(ContextHelper.getLoginUser(),oFilter);
		
		//添加不受密控制
		DocLevel docLevel = DocLevel.findById(1);
		oDocLevels.addElement(docLevel);
		return oDocLevels;
	}
	
	/**
	 * 保存文档密级
	 * 
	 * @param context - 请求调用参数
	 * @return int 保存后文档密级的ID
	 * @throws Throwable
	 *             - 指定的密级不存在或已存在同名密级时抛出
	 * @see com.calbedor.webframework.provider.IGlueServiceProvider#save(com.calbedor.webframework.context.MethodContext)
	 */
	public int save(MethodContext context) throws Throwable {
		int docLevelId = context.getObjectId();
		String lname = null;
		DocLevel docLevel = null;
		User loginUser = ContextHelper.getLoginUser();
		// A positive ObjectId means edit and the level must exist. Zero or a negative value
		// creates a new instance.
		if(docLevelId > 0){
			docLevel = DocLevel.findById(docLevelId);
			if(docLevel==null){
				throw new WCMException("指定的文档密级[ObjectId=" + docLevelId + "]不存在");
			}
		}else{
			docLevel= DocLevel.createNewInstance();
		}
		lname = context.getValue("LNAME");
		// The name check excludes the row whose id equals docLevelId. A new level (id 0) is
		// therefore compared against every stored level.
		if(existsSimilarName(docLevelId,lname)){
			throw new WCMException("已经存在密级名称为[" + lname + "]的密级!");
		}
		// LVALUE is computed only for a new level. It is written into the context so the property
		// copy below picks it up along with the other request values.
		if(docLevel.isAddMode()){
			int preDocLevelId = context.getValue("PreDocLevelId",0);
			context.setValue("LVALUE", calculateNextLevelValue(preDocLevelId));
		}
		// ObjectId and PreDocLevelId are request-only values, so they are excluded from the copy
		// onto the level.
		docLevel = (DocLevel) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser,
				context, docLevel,new String[]{"ObjectId","PreDocLevelId"});
		docLevel.save(loginUser);
		return docLevel.getId();
	}

	/**
	 * 根据前一个密级计算新密级的密级值：取前一个密级值与其后第一个密级值的中间值
	 */
	private int calculateNextLevelValue(int preLevelId) throws WCMException {
		DocLevel preDocLevel = DocLevel.findById(preLevelId);
		// A PreDocLevelId of -1 or 0 means no predecessor. A fresh unsaved instance then supplies
		// the starting LValue.
		if(preLevelId== -1 || preLevelId==0){
			preDocLevel = DocLevel.createNewInstance();
		}else{
			preDocLevel = DocLevel.findById(preLevelId);
			if(preDocLevel==null){
				throw new WCMException("指定的文档密级[ObjectId=" + preLevelId + "]不存在");
			}
		}
		int preLevelValue = preDocLevel.getLValue();
		WCMFilter filter = new WCMFilter("XWCMDOCLEVEL", "LVALUE>?", "LVALUE ASC", "LVALUE");
		filter.addSearchValues(preLevelValue);
		// Reads the first LVALUE greater than the predecessor's value, taking the smallest because
		// of the ascending order.
		int nextLevelValue = DBManager.getDBManager().sqlExecuteIntQuery(filter);
		// A result of -999 takes the append path. For example, a predecessor value of 300 yields
		// 400.
		if(nextLevelValue==-999){
			return preLevelValue + 100;
		}
		// Adjacent values leave no room in between: 300 and 301 would give (300+301)/2 = 300,
		// which collides with the predecessor. The code rejects this case instead.
		if(nextLevelValue-preLevelValue==1){
			throw new WCMException("当前文档密级[" + preDocLevel + "]的LValue="+preLevelValue+"，系统已经存在密级值LValue="+nextLevelValue+"的记录");
		}
		// Integer midpoint of the gap, e.g. 300 and 400 give 350. Repeated inserts into the same
		// gap halve it each time until the check above fires.
		return (preLevelValue + nextLevelValue) / 2;
	}

	
	
	
	/**
	 * 获取具体文档密级的信息(空)
	 * 
	 * @param context - 调用上下文参数
	 * @return Object 返回null
	 * @see com.calbedor.webframework.provider.IGlueServiceProvider#findById(com.calbedor.webframework.context.MethodContext)
	 */
	public Object findById(MethodContext context) throws Throwable {
		return null;
	}

	/**
	 * 根据特定的一组文档密级ID,返回文档密级对象(空)
	 * 
	 * <p>
	 * <b>当前ID列表信息样例:</b>
	 * </p>
	 * ObjectIds = 1,2,3,4,5
	 * 
	 * @param context - 调用上下文参数
	 * @return Object 返回null
	 * @see com.calbedor.webframework.provider.IGlueServiceProvider#findByIds(com.calbedor.webframework.context.MethodContext)
	 */
	public Object findByIds(MethodContext context) throws Throwable {
		return null;
	}


	/**
	 * 判断文档密级是否重名
	 * 
	 * @param context - 调用上下文参数
	 * @return boolean 当文档密级名字存在时，返回true，否则返回false
	 * @throws Throwable
	 *             - 抛出异常
	 */
	public boolean existsSimilarName(MethodContext context) throws Throwable {
		// DOCLEVELID defaults to 0, so a request without it is checked against all levels.
		return existsSimilarName(context.getValue("DOCLEVELID",0),context.getValue("LNAME"));
	}

	private boolean existsSimilarName(int docLevelId, String lname) throws Exception {
		WCMFilter oFilter = new WCMFilter("XWCMDOCLEVEL",
				"DOCLEVELID <> ? and LNAME = ?", "", "DOCLEVELID");
		oFilter.addSearchValues(docLevelId);
		oFilter.addSearchValues(lname);
		// The query selects the matching DOCLEVELID. A positive id means another level already
		// uses this name.
		return (DBManager.getDBManager().sqlExecuteIntQuery(oFilter) > 0);
	}
	
}
