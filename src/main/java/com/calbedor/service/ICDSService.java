package com.calbedor.service;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.common.WCMException;

/**
 * CDS远程服务类接口
 * 
 *
 */
public interface ICDSService {

	/**
	 * 获取内容同步状态信息
	 * 
	 * @param strTQ 检索表达式
	 * @param startPosition 起始条数，用于分页
	 * @param pageSize 页大小，用于分页
	 * @param sortField 排序字段，多个用逗号分割
	 * @param sortOrder 排序规则，多个用逗号分割(与sortField一一对应)
	 * @return CDS具体的内容同步状态信息，用于显示前台
	 * @throws WCMException
	 */
	public String getSystemInfo(String strTQ, int startPosition, int pageSize, String sortField, String sortOrder) throws WCMException;

	/**
	 * 获取内容同步信息
	 * 
	 * @param strTQ 检索表达式
	 * @param startPosition 起始条数，用于分页
	 * @param pageSize 页大小，用于分页
	 * @return CDS具体的内容同步信息，用于显示前台
	 * @throws WCMException
	 */
	public String getSystemInfo(String strTQ, int startPosition, int pageSize) throws WCMException;

	/**
	 * 根据指定栏目获取栏目树
	 * 
	 * @param parentChannel 父栏目
	 * @param recursive 是否递归
	 * @return 栏目树对应的XML格式内容
	 */
	public String getChannelsXML(BaseChannel parentChannel, boolean recursive) throws WCMException;

	/**
	 * 获取所有栏目
	 * 
	 * @param recursive 是否递归
	 * @return 栏目树对应的XML格式内容
	 * @throws WCMException
	 */
	public String getAllChannelsXML(boolean recursive) throws WCMException;

}
