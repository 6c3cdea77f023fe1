package com.calbedor.components.special;

import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

public interface ISpecialServiceProvider extends ISelfDefinedServiceProvider
{
}
