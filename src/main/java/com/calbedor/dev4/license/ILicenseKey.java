package com.calbedor.dev4.license;

/**
 * 不管是哪种实现方式， 一般用于表示注册码 通常的用法应该为如下模式 VerifyManager mgr = new VerifyManager();
 * mgr.registerPrimaryKeyFinder(specifiedKeyFinder);
 *
 */
public interface ILicenseKey {

}
