package com.calbedor.infra.session.impl;

/**
 * <p>Description: 实现缺省的SessionContext</p>
 */
public class StandardContextImpl extends StandardContextBase
{

}
