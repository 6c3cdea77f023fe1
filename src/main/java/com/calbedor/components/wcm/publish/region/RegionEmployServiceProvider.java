package com.calbedor.components.wcm.publish.region;

import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * <p>
 * File: RegionEmployServiceProvider.java
 * </p>
 * <p>
 * Detail: 模点的rest服务, 注意不需要注释@return返回的GlueResultSet是List<CMSObj>
 * 元素的集合。格式如下：属性名1属性值1...属性3属性值3
 * </p>
 * 
 */
public class RegionEmployServiceProvider implements IGlueServiceProvider{
	/**
	 * 根据条件检索模点, 应支持分页
	 * 
	 * @param methodContext
	 * @return
	 * @throws Throwable
	 */
	public Object query(MethodContext methodContext) throws Throwable {
		return null;
	}

	/**
	 * 根据id/ids批量删除模点
	 * 
	 * @param methodContext
	 * @throws Throwable
	 */
	public void delete(MethodContext methodContext) throws Throwable {

	}

	/**
	 * 保存模点 <br>
	 * 如果模点列表中存在id=0的模点, 则创建模点 <br>
	 * 如果模点列表中存在的模点的id不为0, 则保存模点的内容 <br>
	 * 如果模点列表中已有的模点不在id列表中, 则把他删除 <br>
	 * 
	 * @param methodContext
	 * @return
	 * @throws Throwable
	 */
	public int save(MethodContext methodContext) throws Throwable {
		return 0;
	}

	/**
	 * 根据ID查看模点
	 * 
	 * @param methodContext
	 * @return
	 * @throws Throwable
	 */
	public Object findById(MethodContext methodContext) throws Throwable {
		return null;
	}

	/**
	 * 根据ids批量查看模点
	 * 
	 * @param methodContext
	 * @return
	 * @throws Throwable
	 */
	public Object findByIds(MethodContext methodContext) throws Throwable {
		return null;
	}

}
