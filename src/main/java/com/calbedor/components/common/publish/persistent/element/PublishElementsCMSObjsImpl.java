/*
 * Wraps a CMSBaseObjs container as an IPublishElements collection, as created by
 * PublishElementFactory.makeElementsFrom. Entries stay CMS objects: get turns one into a publish
 * element on demand, add accepts only CMSObj instances, and iteration is not offered.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishElementsIterator;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * 标题: PublishElementsCMSObjsImpl<br>
 * 描述: 一个IPublishElements集合的实现。
 * 
 * 该类使用一个CMS域对象容器来实现IPublishElements集合。<br>
 */
public class PublishElementsCMSObjsImpl implements IPublishElements {
	// ////////////////////////////////////////////////////////////////////////
	// Constructors

	public PublishElementsCMSObjsImpl(CMSBaseObjs _objs) {
		// Stored by reference, so size, clear, add and remove all act directly on the given
		// container.
		m_objs = _objs;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Interface Methods from IPublishElements

	public int size() {

		return m_objs.size();

	}

	public boolean isEmpty() {
		return m_objs.isEmpty();
	}

	public void clear() {
		m_objs.clear();
	}

	public IPublishElement get(int _nIndex) throws WCMException {

		CMSObj obj = (CMSObj) m_objs.getAt(_nIndex);
		// A missing entry yields null here, because makeElementFrom would otherwise throw on a
		// null object.
		if (obj == null)
			return null;
		// Each call builds a fresh element, so repeated reads of one index do not return the same
		// instance.
		return PublishElementFactory.makeElementFrom(obj);

	}

	public void add(Object _element) throws Exception {

		// Null is silently ignored instead of being added.
		if (_element == null)
			return;

		if (!(_element instanceof CMSObj))
			throw new WCMException(10,
					"Element type must be CMSObj!");

		m_objs.addElement((CMSObj) _element);
	}

	public IPublishElementsIterator toIterator() throws WCMException {
		throw new WCMException(
				I18NMessage
						.get(
								PublishElementsCMSObjsImpl.class,
								"PublishElementsCMSObjsImpl.label1",
								"本集合不支持此方法！"));
	}

	public void remove(int _nIndex) throws WCMException {
		m_objs.removeAt(_nIndex, false);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Data Members

	private CMSBaseObjs m_objs = null;

}
