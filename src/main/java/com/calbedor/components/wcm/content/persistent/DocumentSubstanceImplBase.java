package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.ICMSObjSubstanceContent;
import com.calbedor.infra.common.WCMException;

/**
 * Wraps one Document as CMS substance content; the document may be null, and the getters handle
 * that.
 */
public abstract class DocumentSubstanceImplBase implements
        ICMSObjSubstanceContent
{
    protected Document m_oCurrDocument = null;

    public DocumentSubstanceImplBase()
    {

    }

    /**
     * An unknown id leaves the document null instead of throwing.
     */
    public DocumentSubstanceImplBase(int nDocumentId) throws WCMException
    {
        loadById(nDocumentId);
    }

    public DocumentSubstanceImplBase(CMSObj current)
    {
        makeFrom(current);
    }

    /**
     * Equality uses only the type and id.
     */
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        // Any ICMSObjSubstanceContent with the same type and id counts as equal, even when it is
        // another class.
        if (!(obj instanceof ICMSObjSubstanceContent))
            return false;

        ICMSObjSubstanceContent aResult = (ICMSObjSubstanceContent) obj;
        return (getType() == aResult.getType())
                && (getId() == aResult.getId());
    }

    public int hashCode()
    {
        // Built only from type and id so it agrees with equals. Overflow simply wraps.
        return getType() * 31 + getId();
    }

    public int getType()
    {
        return Document.OBJ_TYPE;
    }

    public int getId()
    {
        // A missing document reports id 0.
        if (m_oCurrDocument == null)
            return 0;
        return m_oCurrDocument.getId();
    }

    public CMSObj getSubstance()
    {
        return m_oCurrDocument;
    }

    public void setSubstance(CMSObj substance)
    {
        // A non-Document throws ClassCastException; null is accepted and clears the document.
        m_oCurrDocument = (Document) substance;
    }

    public String getInfo()
    {
        // With no document there is no info, and null is returned.
        if (m_oCurrDocument == null)
            return null;
        return m_oCurrDocument.toString();
    }

    public boolean loadById(int nDocumentId) throws WCMException
    {
        m_oCurrDocument = Document.findById(nDocumentId);
        // Returns false and leaves the field null when no document has that id.
        return m_oCurrDocument != null;
    }

    public void makeFrom(CMSObj current)
    {
        m_oCurrDocument = (Document) current;
    }
}
