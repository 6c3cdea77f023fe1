package com.calbedor.webframework.provider;

/** 服务提供者接口 */
public interface IServiceProvider {

}
