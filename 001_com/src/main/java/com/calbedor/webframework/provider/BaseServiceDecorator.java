/*
 * Base for decorators that wrap an IServiceProvider. Each provider method casts the wrapped object
 * to the matching interface and forwards the MethodContext, so a subclass overrides only the calls
 * it changes. decorate just stores the ServiceContext for subclasses.
 */
package com.calbedor.webframework.provider;

import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.context.ServiceContext;

import org.apache.log4j.Logger;

/**
 * 服务装饰器基础类，通过此类可以实现对现有服务的装饰，各方法默认直接委托给被装饰的服务。
 */
public abstract class BaseServiceDecorator implements IGlueServiceProvider {
    protected static Logger logger = Logger.getLogger(BaseServiceDecorator.class);
	protected IServiceProvider serviceDecoratee = null;
	protected ServiceContext serviceContext = null;
	
	/**
	 * Leaves serviceDecoratee null; a subclass must set it before any provider call, or the
	 * forwarding methods throw NullPointerException.
	 */
	public BaseServiceDecorator(){
		
	}
	public BaseServiceDecorator(IServiceProvider _serviceProvider){
		this.serviceDecoratee = _serviceProvider;
	}

	public void decorate(ServiceContext _serviceContext){
		this.serviceContext = _serviceContext;
	}
	
	/**
	 * The wrapped provider must implement IDeleteServiceProvider or this cast throws
	 * ClassCastException; the same holds for each forwarding method below.
	 */
	public void delete(MethodContext _context) throws Throwable{
		((IDeleteServiceProvider)this.serviceDecoratee).delete(_context);
	}
	
	public int save(MethodContext _context) throws Throwable{
		return ((ISaveServiceProvider)this.serviceDecoratee).save(_context);
	}

	public Object findById(MethodContext _context) throws Throwable{
		return ((IFindByIdServiceProvider)this.serviceDecoratee).findById(_context);
	}

	public Object query(MethodContext _context) throws Throwable{
		return ((IQueryServiceProvider)this.serviceDecoratee).query(_context);
	}

	public Object findByIds(MethodContext _context) throws Throwable{
		return ((IFindByIdsServiceProvider)this.serviceDecoratee).findByIds(_context);
	}
}
