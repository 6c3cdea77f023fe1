/*
 * Adapts a caller-supplied raw List of CMSObj entries to IPublishElements, storing the CMSObj
 * objects and turning one into a publish element only when get asks for it, through
 * PublishElementFactory. The list is held by reference, so size, clear, add and remove act on the
 * caller's own list. toIterator always throws, so callers must walk the collection by index with
 * size and get.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishElementsIterator;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.List;

public class PublishElementsCMSListImpl implements IPublishElements {
    /**
     * Assigned straight from the constructor argument; a null list makes every method other than
     * toIterator throw NullPointerException.
     */
    private List m_list = null;

    public PublishElementsCMSListImpl(List p_list) {
        this.m_list = p_list;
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

    public IPublishElement get(int p_nIndex) throws WCMException {
        // An entry that is not a CMSObj fails this cast with ClassCastException; add blocks such
        // entries, but the caller can still place them in the shared list directly.
        CMSObj dObj = (CMSObj) m_list.get(p_nIndex);
        return PublishElementFactory.makeElementFrom(dObj);
    }

    public void add(Object p_Element) throws Exception {
        // Null is dropped without error, so add(null) leaves size unchanged.
        if (p_Element == null) {
            return;
        }
        if (!(p_Element instanceof CMSObj)) {
            throw new WCMException(10, "Element type must be CMSObj!");
        }
        m_list.add(p_Element);
    }

    public IPublishElementsIterator toIterator() throws WCMException {
        throw new WCMException(I18NMessage.get(PublishElementsCMSListImpl.class,
                "PublishElementsCMSListImpl.label1", "本集合不支持此方法！"));
    }

    public void remove(int p_nIndex) {
        m_list.remove(p_nIndex);
    }
}
