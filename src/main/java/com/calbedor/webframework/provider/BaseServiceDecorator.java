/*
 * Forwards each provider operation to a wrapped IServiceProvider, so subclasses override only the
 * operations they change. Each forwarding method casts the wrapped provider to the matching
 * operation interface. Calling an operation the wrapped provider does not implement throws
 * ClassCastException, and calling one before a decoratee is set throws NullPointerException.
 * decorate only stores a ServiceContext for subclasses; the forwarding methods here never read it.
 */
package com.calbedor.webframework.provider;

import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.context.ServiceContext;

import org.apache.log4j.Logger;

/**
 * Service服务装饰器，该类不要直接使用，该类仅定义了服务装饰器的缺省实现：否则的话可能会出现异常！
 * 
 */
public abstract class BaseServiceDecorator implements IGlueServiceProvider {

	protected static Logger logger = Logger.getLogger(BaseServiceDecorator.class);

	/**
	 * Target of every forwarded call; here only the one-argument constructor sets it, and the
	 * no-argument one leaves it null.
	 */
	protected IServiceProvider serviceDecoratee = null;
	/**
	 * 服务上下文
	 */
	protected ServiceContext serviceContext = null;

	/**
	 * 无参构造函数
	 */
	public BaseServiceDecorator() {
	}

	/**
	 * 构造函数 加载被装饰Service的实例
	 * 
	 * @param serviceDecoratee
	 *            被装饰的Service
	 */
	public BaseServiceDecorator(IServiceProvider serviceDecoratee) {
		this.serviceDecoratee = serviceDecoratee;
	}

	/**
	 * 设置服务上下文
	 * 
	 * @param serviceContext
	 *            服务上下文
	 */
	public void decorate(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
	}

	/**
	 * 删除指定内容对象
	 * 
	 * @param methodContext
	 *            方法调用上下文环境
	 */
	public void delete(MethodContext methodContext) throws Throwable {
		IDeleteServiceProvider idspDecoratee = (IDeleteServiceProvider) serviceDecoratee;
		idspDecoratee.delete(methodContext);
	}

	/**
	 * 保存对象
	 * 
	 * @param methodContext
	 *            方法调用上下文环境
	 * @return 被装饰Service的返回值
	 */
	public int save(MethodContext methodContext) throws Throwable {
		ISaveServiceProvider issDecoratee = (ISaveServiceProvider) serviceDecoratee;
		// Returns the wrapped provider's result unchanged, so its create/update code (0 or 1 per
		// ISaveServiceProvider) passes through.
		return issDecoratee.save(methodContext);
	}

	public Object findById(MethodContext methodContext) throws Throwable {
		IFindByIdServiceProvider ifispDecoratee = (IFindByIdServiceProvider) serviceDecoratee;
		return ifispDecoratee.findById(methodContext);
	}

	/**
	 * 查询对象列表
	 * 
	 * @param methodContext
	 *            方法调用上下文环境
	 * @return 查询结果
	 */
	public Object query(MethodContext methodContext) throws Throwable {
		IQueryServiceProvider iqspDecoratee = (IQueryServiceProvider) serviceDecoratee;
		return iqspDecoratee.query(methodContext);
	}
	
	/**
	 * 读取指定IDS的数据
	 * 
	 * @param methodContext
	 *            方法调用上下文环境
	 * @return 查询结果
	 */
	public Object findByIds(MethodContext methodContext) throws Throwable{

		IFindByIdsServiceProvider ifispDecoratee = (IFindByIdsServiceProvider) serviceDecoratee;
		return ifispDecoratee.findByIds(methodContext);
	}
}
