package com.calbedor.components.common.publish.widget;

import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

public interface ILayoutServiceProvider extends ISelfDefinedServiceProvider
{
}
