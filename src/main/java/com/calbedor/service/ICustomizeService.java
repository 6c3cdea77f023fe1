package com.calbedor.service;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.common.WCMException;

/**
 * 用户定制业务逻辑类
 * 
 */
public interface ICustomizeService {

	/**
	 * 获取当前登录用户
	 * 
	 * @return 当前登录用户
	 */
	public User getLoginUser();

	/**
	 * 判断当前用户是否用户定制过
	 * 
	 * @return true: 代表用户定制过 false: 代表当前用户未进行用户定制
	 */
	public boolean hasCustomized() throws WCMException;

	/**
	 * 设置模块至快捷操作模块中
	 * 
	 * @param nCtrlCode 所需要设置的模块号
	 * @return true: 代表设置成功 false : 代表设置失败
	 * 
	 */
	public boolean save(int nCtrlCode) throws WCMException;

	/**
	 * 从快捷操作模块中删除模块
	 * 
	 * @param nCtrlCode 所需要删除的模块号
	 * @return true: 代表删除成功 false : 代表删除失败
	 * 
	 */
	public boolean delete(int nCtrlCode) throws WCMException;

	/**
	 * 获取当前用户设置至快捷操作模块集合的列表
	 * 
	 * @return
	 * 
	 */
	public int[] getMoudels() throws WCMException;

	/**
	 * 保存用户定制栏目
	 * 
	 * @param strIds 栏目Id
	 */
	public boolean saveChannels(String strIds) throws WCMException;

	/**
	 * 删除用户定制栏目
	 * 
	 * @param channelIds 栏目Id数组
	 */
	public boolean deleteChannels(int[] channelIds) throws WCMException;

	/**
	 * 获取当前用户定制的栏目列表
	 * 
	 * @return 定制栏目
	 */
	public Channels getChannels() throws WCMException;

	/**
	 * 根据当前站点ID获取对应的定制栏目列表
	 * 
	 * @param siteId 站点Id
	 * @return 当前站点下的定制栏目列表
	 */
	public Channels getChannels(int siteId) throws WCMException;

	/**
	 * 保存用户定制站点
	 * 
	 * @param siteIds 站点Id数组
	 * @return true: 代表设置成功
	 */
	public boolean saveSites(int[] siteIds) throws WCMException;

	/**
	 * 删除用户定制站点
	 * 
	 * @param siteIds 站点Id数组
	 * @return true: 代表删除成功
	 */
	public boolean deleteSites(int[] siteIds) throws WCMException;

	/**
	 * 获取用户定制模块下的所有的站点列表
	 * 
	 * @return
	 */
	public WebSites getWebSites() throws WCMException;

	/**
	 * 设置用户定制栏目（全量）
	 * 
	 * @param strIds 所有栏目Id
	 */
	public void setCustomizedChannels(String strIds) throws WCMException;

}
