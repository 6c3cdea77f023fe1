package com.calbedor.components.special;

import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * Declares no methods of its own. SpecialServiceProvider implements it.
 */
public interface ISpecialServiceProvider extends IGlueServiceProvider
{
}
