package com.calbedor.components.common.publish.widget;

import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

public interface IWidgetServiceProvider extends ISelfDefinedServiceProvider
{
}
