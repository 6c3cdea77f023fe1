/*
 * Adapts a CMSBaseObjs collection to IPublishElements in the same way as the list-based variant:
 * CMSObj entries are stored as they are and converted to publish elements by PublishElementFactory
 * only on get. The collection passed to the constructor is kept by reference, so every change made
 * here is seen by its other holders. Unlike the list-based variant, get returns null instead of
 * calling the factory when the stored slot is null. toIterator always throws, so access is by
 * index only.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishElementsIterator;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

public class PublishElementsCMSObjsImpl implements IPublishElements {
    private CMSBaseObjs m_objs = null;

    public PublishElementsCMSObjsImpl(CMSBaseObjs p_list) {
        m_objs = p_list;
    }

    public int size() {
        return m_objs.size();
    }

    public boolean isEmpty() {
        return m_objs.isEmpty();
    }

    public void clear() {
        m_objs.clear();
    }

    public IPublishElement get(int p_nIndex) throws WCMException {
        CMSObj dObj = (CMSObj) m_objs.getAt(p_nIndex);
        // A null slot from getAt yields null, so callers of get must check for null.
        return dObj == null ? null : PublishElementFactory.makeElementFrom(dObj);
    }

    public void add(Object p_Element) throws Exception {
        // Null input is ignored rather than rejected, so the collection size stays the same.
        if (p_Element == null) {
            return;
        }
        if (!(p_Element instanceof CMSObj)) {
            // Non-CMSObj input fails with error code 10 before the collection is touched.
            throw new WCMException(10, "Element type must be CMSObj!");
        }
        m_objs.addElement((CMSObj) p_Element);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.calbedor.components.common.publish.persistent.element.IPublishElements
     * #toIterator()
     */
    public IPublishElementsIterator toIterator() throws WCMException {
        throw new WCMException(I18NMessage.get(PublishElementsCMSObjsImpl.class,
                "PublishElementsCMSObjsImpl.label1", "本集合不支持此方法！"));
    }

    public void remove(int index) throws WCMException {
        // Removal is by position; the false argument is passed through to CMSBaseObjs as written.
        m_objs.removeAt(index, false);
    }

}
