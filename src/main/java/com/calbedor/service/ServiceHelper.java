package com.calbedor.service;

import com.calbedor.DreamFactory;

/**
 * 创建服务层各个服务对象的入口。服务实现由DreamFactory按接口名（bean id）创建：
 * IChannelService、IDocumentService、IInfoViewService、IRecentService、IWCMProcessService、IUserService。
 */
public class ServiceHelper {

	private ServiceHelper() {
	}

	/**
	 * 栏目服务（实现类ChannelService）
	 */
	public static IChannelService createChannelService() {
		return (IChannelService) DreamFactory.createObjectById("IChannelService");
	}

	/**
	 * 文档服务（实现类DocumentService）
	 */
	public static IDocumentService createDocumentService() {
		return (IDocumentService) DreamFactory.createObjectById("IDocumentService");
	}

	/**
	 * 表单（InfoView）服务（实现类InfoViewService）
	 */
	public static IInfoViewService createInfoViewService() {
		return (IInfoViewService) DreamFactory.createObjectById("IInfoViewService");
	}

	/**
	 * 当前用户最近操作的文档和栏目的服务（实现类RecentService）
	 */
	public static IRecentService createRecentService() {
		return (IRecentService) DreamFactory.createObjectById("IRecentService");
	}

	/**
	 * 当前用户的工作流服务（实现类WCMProcessService）
	 */
	public static IWCMProcessService createWCMProcessService() {
		return (IWCMProcessService) DreamFactory.createObjectById("IWCMProcessService");
	}

	/**
	 * 用户服务（实现类UserService）
	 */
	public static IUserService createUserService() {
		return (IUserService) DreamFactory.createObjectById("IUserService");
	}
}
