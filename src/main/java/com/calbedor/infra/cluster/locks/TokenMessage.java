/*
 * Carries one token name between members as a cluster message with major id 3, whose minor id
 * selects create (1), owned (2) or pass (3). The constructor sets the major id so every instance
 * carries it, and only the token name is streamed.
 */
package com.calbedor.infra.cluster.locks;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.StreamReader;
import com.calbedor.infra.cluster.StreamType;
import com.calbedor.infra.cluster.StreamWriter;
import com.calbedor.infra.cluster.impl.InnerStreamTypes;

import java.io.IOException;

public class TokenMessage extends ClusterMessage
{
    /**
     * TokenManagerImpl.getAcceptedMessage returns this value.
     */
    public static final int MAJOR_MESSAGE_ID = 3;

    public static final int MINOR_CREATE = 1;

    public static final int MINOR_OWNED = 2;

    public static final int MINOR_PASS = 3;

    /**
     * Null until set; TokenManagerImpl sets it on every message it builds.
     */
    private String tokenName;

    public final String getTokenName()
    {
        return this.tokenName;
    }

    public final void setTokenName(String tokenName)
    {
        this.tokenName = tokenName;
    }

    public TokenMessage()
    {
        super.setMajorId(TokenMessage.MAJOR_MESSAGE_ID);
    }

    public String _guid()
    {
        return null;
    }

    public StreamType _type()
    {
        return InnerStreamTypes.TokenMessage;
    }

    public void _load(StreamReader is) throws IOException
    {
        this.tokenName = is.read_string();
    }

    public void _save(StreamWriter os) throws IOException
    {
        os.write_string(this.tokenName);
    }
}
