package com.calbedor.service;

import com.calbedor.index.persistent.IndexTemp;
import com.calbedor.infra.common.WCMException;

/**
 * 索引临时表（待建索引的对象）的服务接口
 */
public interface IIndexTempService {
	/**
	 * Takes one IndexTemp record; failures surface as WCMException.
	 */
	public void save(IndexTemp indexTmp) throws WCMException;
}
