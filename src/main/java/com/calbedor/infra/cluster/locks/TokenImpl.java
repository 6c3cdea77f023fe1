/*
 * Represents a named cluster token together with the GUID of the member that owns it. It streams
 * the name and then the owner GUID as two strings. Equality, hashing and toString depend on the
 * name alone, so tokens with different owners still count as equal in maps and sets.
 */
package com.calbedor.infra.cluster.locks;

import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.StreamReader;
import com.calbedor.infra.cluster.StreamType;
import com.calbedor.infra.cluster.StreamWriter;
import com.calbedor.infra.cluster.Token;

import java.io.IOException;

public class TokenImpl implements Token
{
    private String name;

    private String ownerGUID;

    public TokenImpl(String name)
    {
        this.name = name;
    }

    public String _guid()
    {
        return null;
    }

    public StreamType _type()
    {
        return null;
    }

    public void _load(StreamReader is) throws IOException
    {
        // Reads in the same order _save writes, name first; changing one side without the other
        // swaps the two fields.
        this.name = is.read_string();
        this.ownerGUID = is.read_string();
    }

    public void _save(StreamWriter os) throws IOException
    {
        os.write_string(this.name);
        os.write_string(this.ownerGUID);
    }

    public final String getName()
    {
        return this.name;
    }

    public final String getOwnerGUID()
    {
        return ownerGUID;
    }
    
    

    public final void setOwnerGUID(String ownerGUID)
    {
        this.ownerGUID = ownerGUID;
    }

    public final boolean isOwnedBy(Member member)
    {
        if (member == null)
            return false;

        // If no owner GUID was set, equals on the member's GUID sees null and returns false, so an
        // unowned token belongs to nobody.
        if (member._guid().equals(this.ownerGUID))
            return true;

        return false;
    }

    public int hashCode()
    {
        return this.name.hashCode();
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;

        if (other == null || (!(other instanceof TokenImpl)))
            return false;

        return this.name.equals(((TokenImpl) other).getName());
    }

    public String toString()
    {
        return this.name;
    }
}
