package com.calbedor.webframework.provider;

/** 自定义操作的ServiceProvider */
public interface ISelfDefinedServiceProvider extends IServiceProvider {

}
