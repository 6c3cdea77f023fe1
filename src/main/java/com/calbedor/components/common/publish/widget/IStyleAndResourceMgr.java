package com.calbedor.components.common.publish.widget;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface IStyleAndResourceMgr
{
}
