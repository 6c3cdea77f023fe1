/*
 * Builds login validators by reflection from the class held in CLASS_VALIDATOR, which defaults to
 * LoginValidatorDefaultImpl.
 */
package com.calbedor.webframework.controler.servlet;

/**
 * 创建登录校验器实例的工厂
 */
public class LoginValidatorFactory {
	/**
	 * Public and mutable; any class set here needs an accessible no-argument constructor for
	 * newInstance.
	 */
	public static Class CLASS_VALIDATOR = LoginValidatorDefaultImpl.class;
	
	public LoginValidatorFactory() {
	}

	/**
	 * 按CLASS_VALIDATOR创建登录校验器,失败时返回null
	 * @return
	 */
	public static ILoginValidator createLoginValidator(){
		try{
			Object obj = CLASS_VALIDATOR.newInstance();
			return (ILoginValidator) obj;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Reached when instantiation or the cast fails; callers then get null.
		return null;
	}
}
