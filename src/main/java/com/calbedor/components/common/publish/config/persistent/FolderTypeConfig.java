/*
 * A separate PublishElementConfig subtype with no members of its own; everything is inherited.
 */
package com.calbedor.components.common.publish.config.persistent;

public class FolderTypeConfig extends com.calbedor.components.common.publish.config.persistent.PublishElementConfig
{}
