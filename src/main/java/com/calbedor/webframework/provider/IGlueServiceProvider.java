package com.calbedor.webframework.provider;

/** 胶合的ServiceProvider */
public interface IGlueServiceProvider extends IDeleteServiceProvider, IQueryServiceProvider, ISaveServiceProvider, ISelfDefinedServiceProvider, IFindByIdServiceProvider,IFindByIdsServiceProvider {

}
