/*
 * Presents a caller-supplied list of CMS objects as an IPublishElements collection, converting
 * each entry to a publish element only when it is read.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishElementsIterator;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.List;

/**
 * 标题 : 一个IPublishElements集合的实现。<br>
 * 描述 : 该类使用一个CMS域对象列表来实现IPublishElements集合。
 */
public class PublishElementsCMSListImpl implements IPublishElements {

	private List m_list = null;

	public PublishElementsCMSListImpl(List _list) {
		// The list is kept by reference, so add, remove and clear change the caller's list too.
		m_list = _list;
	}

	public int size() {

		return m_list.size();

	}

	public boolean isEmpty() {

		return m_list.isEmpty();

	}

	public void clear() {

		m_list.clear();

	}

	public IPublishElement get(int _nIndex) throws WCMException {

		CMSObj obj = (CMSObj) m_list.get(_nIndex);

		// A new element is built on every call, so two reads of one index return distinct objects;
		// a null entry makes the factory throw WCMException.
		return PublishElementFactory.makeElementFrom(obj);

	}

	public void add(Object _element) throws Exception {

		if (_element == null)
			return;

		if (!(_element instanceof CMSObj))
			throw new WCMException(10,
					"Element type must be CMSObj!");

		m_list.add(_element);
	}

	public IPublishElementsIterator toIterator() throws WCMException {
		throw new WCMException(
				I18NMessage
						.get(
								PublishElementsCMSListImpl.class,
								"PublishElementsCMSListImpl.label1",
								"本集合不支持此方法！"));
	}

	public void remove(int _nIndex) {
		m_list.remove(_nIndex);
	}
}
