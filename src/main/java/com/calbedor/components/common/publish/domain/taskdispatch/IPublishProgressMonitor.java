package com.calbedor.components.common.publish.domain.taskdispatch;

import java.util.Iterator;

import org.aton.container.IClearable;

/**
 * 发布进度监视器：记录发布线程最近的进度信息
 */
public interface IPublishProgressMonitor extends IClearable {

	/**
	 * 监视器的标识（发布线程名）
	 */
	public String getId();

	/**
	 * 最近的进度信息（String），从旧到新
	 */
	public Iterator buffer();

	/**
	 * 记录一条进度信息
	 */
	public void info(String _sMessage);
}
