/*
 * Holds already-built publish elements in an ArrayList, the collection that
 * PublishElementFactory.lookupElements fills. Unlike the CMS-backed variants, get returns the
 * stored instance itself rather than a newly made one.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.components.common.publish.domain.taskdispatch.IPublishElementsIterator;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;
import java.util.List;

/**
 * 标题 : 一个IPublishElements集合的实现。<br>
 * 描述 : 可用作一个IPublishElements集合实现，存储内在原理为使用了一个List对象集合。
 */
public class PublishElementsListImpl implements IPublishElements {

	private List m_list = new ArrayList();

	public int size() {

		return m_list.size();

	}

	public boolean isEmpty() {

		return m_list.isEmpty();

	}

	public void clear() {

		m_list.clear();

	}

	public IPublishElement get(int _nIndex) {

		return (IPublishElement) m_list.get(_nIndex);

	}

	public void add(Object _element) throws Exception {

		if (_element == null)
			return;

		// Only IPublishElement instances are accepted, which keeps the cast in get from failing;
		// anything else raises WCMException with code 10.
		if (!(_element instanceof IPublishElement))
			throw new WCMException(10,
					"Element type must be IPublishElement!");

		m_list.add(_element);
	}

	public IPublishElementsIterator toIterator() throws WCMException {
		// Iteration is not supported, so callers must walk the collection with size and get.
		throw new WCMException(
				I18NMessage
						.get(
								PublishElementsListImpl.class,
								"PublishElementsListImpl.label1",
								"本集合不支持此方法！"));
	}

	public void remove(int _nIndex) {
		m_list.remove(_nIndex);

	}

}
