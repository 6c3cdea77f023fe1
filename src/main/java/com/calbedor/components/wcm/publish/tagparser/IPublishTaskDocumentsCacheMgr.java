package com.calbedor.components.wcm.publish.tagparser;

/**
 * Marker interface with no members; implementing it adds no methods.
 */
public interface IPublishTaskDocumentsCacheMgr
{
}
