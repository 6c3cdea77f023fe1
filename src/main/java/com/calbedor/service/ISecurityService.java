package com.calbedor.service;

/**
 * 签名验证服务：用指定名字的公钥验证外部系统提交的数据签名。
 * 由DreamFactory以"ISecurityService"创建（实现类SecurityService）。
 */
public interface ISecurityService {
	/**
	 * 验证签名
	 * @param _sKeyName 公钥的名字（如InfogateKey）
	 * @param _data 原始数据
	 * @param _sign 签名数据
	 * @return 签名与数据相符时返回true
	 * @throws Exception 公钥没有配置或无法读取、签名算法不可用时
	 */
	public boolean verify(String _sKeyName, byte[] _data, byte[] _sign) throws Exception;
}
