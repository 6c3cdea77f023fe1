/*
 * Defines the lock message for the cluster protocol: major id 2, stream type
 * InnerStreamTypes.LockMessage and a null GUID, with a stream form that writes and reads no
 * fields.
 */
package com.calbedor.infra.cluster.locks;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.StreamReader;
import com.calbedor.infra.cluster.StreamType;
import com.calbedor.infra.cluster.StreamWriter;
import com.calbedor.infra.cluster.impl.InnerStreamTypes;

import java.io.IOException;

public class LockMessage extends ClusterMessage
{
    /**
     * LockManagerImpl.getAcceptedMessage returns this value.
     */
    public static final int MAJOR_MESSAGE_ID = 2;

    public String _guid()
    {
        return null;
    }

    public StreamType _type()
    {
        return InnerStreamTypes.LockMessage;
    }

    public void _load(StreamReader is) throws IOException
    {

    }

    public void _save(StreamWriter os) throws IOException
    {

    }

}
