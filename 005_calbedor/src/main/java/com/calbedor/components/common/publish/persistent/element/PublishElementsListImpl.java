/*
 * Holds publish elements that have already been built in a list created and owned by this
 * instance, with no conversion on read. add accepts only IPublishElement instances and silently
 * skips null, which is why get can cast without a type check. Iteration is not offered: toIterator
 * always throws, so callers use size and get.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.components.common.publish.domain.taskdispatch.IPublishElementsIterator;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;
import java.util.List;

public class PublishElementsListImpl implements IPublishElements {
	/**
	 * Created per instance and never exposed, so only add can insert entries and every entry is an
	 * IPublishElement.
	 */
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

	public IPublishElement get(int p_nIndex) {
		return (IPublishElement) m_list.get(p_nIndex);
	}

	public void add(Object p_Element) throws Exception {
		if (p_Element == null)
			return;
		// Rejected with error code 10; the list stays unchanged.
		if (!(p_Element instanceof IPublishElement)) {
			throw new WCMException(10, "Element type must be IPublishElement!");
		}
		m_list.add(p_Element);
	}

	public IPublishElementsIterator toIterator() throws WCMException {
		throw new WCMException(I18NMessage.get(PublishElementsListImpl.class, "PublishElementsListImpl.label1", "本集合不支持此方法！"));
	}

	public void remove(int p_nIndex) {
		m_list.remove(p_nIndex);
	}
}
