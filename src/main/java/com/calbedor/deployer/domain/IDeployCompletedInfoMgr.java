package com.calbedor.deployer.domain;

import com.calbedor.infra.util.CMyException;

/**
 * 部署完成信息的管理：判断一个应用（如"WCM"）的部署是否已经完成
 */
public interface IDeployCompletedInfoMgr
{
	/**
	 * 判断指定应用的部署是否已经完成
	 * @param _sAppName 应用名，如"WCM"
	 * @return 部署已完成返回true
	 * @throws CMyException 部署信息无法读取时
	 */
	public boolean isCompleted(String _sAppName) throws CMyException;
}
