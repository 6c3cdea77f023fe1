/*
 * Wraps a single Channel as ICMSObjSubstanceContent, so that a channel can be compared and
 * identified by type and id alongside other substances. The channel comes from a constructor,
 * loadById, makeFrom or setSubstance, and the identity methods read it. With no channel held, the
 * id is 0 and the info is null.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.ICMSObjSubstanceContent;
import com.calbedor.infra.common.WCMException;

public abstract class ChannelSubstanceImplBase implements
        ICMSObjSubstanceContent
{
    protected Channel m_oCurrChannel = null;

    public ChannelSubstanceImplBase()
    {

    }

    public ChannelSubstanceImplBase(int nChannelId) throws WCMException
    {
        loadById(nChannelId);
    }

    public ChannelSubstanceImplBase(CMSObj current)
    {
        makeFrom(current);
    }

    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        // Equality holds for any ICMSObjSubstanceContent with the same type and id, even one of
        // another class.
        if (!(obj instanceof ICMSObjSubstanceContent))
            return false;

        ICMSObjSubstanceContent aResult = (ICMSObjSubstanceContent) obj;
        return (getType() == aResult.getType())
                && (getId() == aResult.getId());
    }

    public int hashCode()
    {
        // Combines the same two values that equals compares. For channel id 5 the hash is 31 times
        // Channel.OBJ_TYPE plus 5.
        return 31 * getType() + getId();
    }

    public int getType()
    {
        return Channel.OBJ_TYPE;
    }

    public int getId()
    {
        if (m_oCurrChannel == null)
            return 0;
        return m_oCurrChannel.getId();
    }

    public CMSObj getSubstance()
    {
        return m_oCurrChannel;
    }

    public void setSubstance(CMSObj substance)
    {
        // The cast throws ClassCastException when the substance is not a Channel, and makeFrom
        // behaves the same way.
        m_oCurrChannel = (Channel) substance;
    }

    public String getInfo()
    {
        if (m_oCurrChannel == null)
            return null;
        return m_oCurrChannel.toString();
    }

    public boolean loadById(int nChannelId) throws WCMException
    {
        // An id that finds no channel leaves the field null and returns false.
        m_oCurrChannel = Channel.findById(nChannelId);
        return m_oCurrChannel != null;
    }

    public void makeFrom(CMSObj current)
    {
        m_oCurrChannel = (Channel) current;
    }
}
