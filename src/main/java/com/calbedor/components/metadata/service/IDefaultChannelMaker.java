package com.calbedor.components.metadata.service;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;

/**
 * 业务栏目的默认栏目构造器：为使用指定视图的业务构建缺省的默认栏目。实现类通过服务发现注册
 * （DefaultChannelMakerCenter按registerViewIds登记）。
 */
public interface IDefaultChannelMaker
{
	/**
	 * @return 构造器负责的视图ID
	 */
	public int[] registerViewIds();

	/**
	 * 为指定视图构建默认栏目
	 * @param loginUser 当前用户
	 * @param viewId 视图ID
	 * @return 默认栏目，不能构建时为null
	 */
	public Channel makeDefaultChannel(User loginUser, int viewId) throws WCMException;
}
