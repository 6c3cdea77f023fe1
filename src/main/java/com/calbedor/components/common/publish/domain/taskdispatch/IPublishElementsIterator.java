package com.calbedor.components.common.publish.domain.taskdispatch;

import java.util.Iterator;

import org.aton.container.IClearable;

/**
 * 逐个取出待发布对象（IPublishElement）的迭代器；用完后必须调用clear释放所占的资源（如数据库连接）
 */
public interface IPublishElementsIterator extends Iterator, IClearable {
}
