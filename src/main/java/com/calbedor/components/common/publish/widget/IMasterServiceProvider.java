package com.calbedor.components.common.publish.widget;

import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * Marker type with no methods beyond those of IGlueServiceProvider.
 */
public interface IMasterServiceProvider extends IGlueServiceProvider
{
}
