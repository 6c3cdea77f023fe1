package com.calbedor.service;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.database.DataType;

/**
 * CMS数据库相关的远程服务接口定义
 * 
 *
 */
public interface IDBService {
	/**
	 * 获取系统支持的所有数据类型
	 * 
	 * @return 系统支持的所有数据类型
	 * @throws WCMException
	 */
	public DataType[] getSupportedDataTypes() throws WCMException;
}
