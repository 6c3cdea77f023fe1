/*
 * Registers the stream types of the cluster's internal message classes, each with a short type
 * code. The static initializer builds one StreamType per message kind and adds each to
 * StreamType's registry. It runs once, the first time this class is initialized. Each type loads
 * its message class by name for the StreamType constructor and creates new empty instances through
 * a direct constructor call.
 */
package com.calbedor.infra.cluster.impl;

import com.calbedor.infra.cluster.StreamType;
import com.calbedor.infra.cluster.Streamable;

/**
 * 内部消息类型
 */

public final class InnerStreamTypes
{

public static final StreamType ACKMessage;
public static final StreamType LockMessage;
public static final StreamType TokenMessage;
public static final StreamType MemberMessage;
public static final StreamType SessionMessage;
public static final StreamType ExtensionMessage;
public static final StreamType DebugMessage;

static
{
    try{
        // The constructors declare ClassNotFoundException, so the block must catch it; an
        // ExceptionInInitializerError makes the failed initialization visible to the first user of
        // the class.
        ACKMessage = new TAM();
        LockMessage = new TLM();
        TokenMessage = new TTM();
        MemberMessage = new TMM();
        SessionMessage = new TSM();
        ExtensionMessage = new TEM();
        DebugMessage = new TDM();
        
        // Registration order follows the order of the codes, 0x01 to 0x07.
        StreamType.add(ACKMessage);
        StreamType.add(LockMessage);
        StreamType.add(TokenMessage);
        StreamType.add(MemberMessage);
        StreamType.add(SessionMessage);
        StreamType.add(ExtensionMessage);
        StreamType.add(DebugMessage);
    } catch(ClassNotFoundException e)
    {
        throw new ExceptionInInitializerError(e);
    } // try
}

/**
 * Does nothing itself, but calling a static method forces class initialization, which runs the
 * registration block above.
 */
public static final void register()
{
    //empty
}

private static Class loadAckMessageClass()
{
    // Caches the loaded class in a static field, so later calls skip Class.forName; the other load
    // methods below follow the same pattern.
    Class clazz = ackMessageClass;
    if(clazz == null)
    {
        try{

            clazz = Class.forName("com.calbedor.infra.cluster.ack.ACKMessage");

        } catch(ClassNotFoundException e)
        {
            // A missing class is raised as NoClassDefFoundError, an Error, rather than the checked
            // ClassNotFoundException.
            throw new NoClassDefFoundError(e.getMessage());
        } // try
        
        ackMessageClass = clazz;
    } // if

    return clazz;
}

static Class ackMessageClass;

private static class TAM extends StreamType
{
    public TAM() throws ClassNotFoundException
    {
        // Passes type code 0x01 and the ACKMessage class to StreamType; the other types pass 0x02
        // to 0x07 in the same way.
        super((short)0x01, loadAckMessageClass());
    }

    public Streamable newInstance()
    {
        // Builds an empty instance for a reader to fill; the class created here must match the
        // class passed to the constructor.
        return new com.calbedor.infra.cluster.ack.ACKMessage();
    }
} // class TAM

private static Class loadLockMessageClass()
{
    Class clazz = lockMessageClass;
    if(clazz == null)
    {
        try{
            clazz = Class.forName("com.calbedor.infra.cluster.locks.LockMessage");

        } catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        } // try
        
        lockMessageClass = clazz;
    } // if

    return clazz;
}

static Class lockMessageClass;

private static class TLM extends StreamType
{
    public TLM() throws ClassNotFoundException
    {
        super((short)0x02, loadLockMessageClass());
    }

    public Streamable newInstance()
    {
        return new com.calbedor.infra.cluster.locks.LockMessage();
    }
} // class TLM

private static Class loadTokenMessageClass()
{
    Class clazz = tokenMessageClass;
    if(clazz == null)
    {
        try{
            clazz = Class.forName("com.calbedor.infra.cluster.locks.TokenMessage");

        } catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        } // try
        
        tokenMessageClass = clazz;
    } // if

    return clazz;
}

static Class tokenMessageClass;

private static class TTM extends StreamType
{
    public TTM() throws ClassNotFoundException
    {
        super((short)0x03, loadTokenMessageClass());
    }

    public Streamable newInstance()
    {
        return new com.calbedor.infra.cluster.locks.TokenMessage();
    }
} // class TTM

private static Class loadMemberMessageClass()
{
    Class clazz = memberMessageClass;
    if(clazz == null)
    {
        try{
            clazz = Class.forName("com.calbedor.infra.cluster.member.MemberMessage");

        } catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        } // try
        
        memberMessageClass = clazz;
    } // if

    return clazz;
}

static Class memberMessageClass;

private static class TMM extends StreamType
{
    public TMM() throws ClassNotFoundException
    {
        super((short)0x04, loadMemberMessageClass());
    }

    public Streamable newInstance()
    {
        return new com.calbedor.infra.cluster.member.MemberMessage();
    }
} // class TMM

private static Class loadSessionMessageClass()
{
    Class clazz = sessionMessageClass;
    if(clazz == null)
    {
        try{

            clazz = Class.forName("com.calbedor.infra.cluster.session.SessionMessage");

        } catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        } // try
        
        sessionMessageClass = clazz;
    } // if

    return clazz;
}

static Class sessionMessageClass;

private static class TSM extends StreamType
{
    public TSM() throws ClassNotFoundException
    {
        super((short)0x05, loadSessionMessageClass());
    }

    public Streamable newInstance()
    {
        return new com.calbedor.infra.cluster.session.SessionMessage();
    }
} // class TSM

private static Class loadExtensionMessageClass()
{
    Class clazz = extensionMessageClass;
    if(clazz == null)
    {
        try{

            clazz = Class.forName("com.calbedor.infra.cluster.impl.ExtensionMessage");

        } catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        } // try
        
        extensionMessageClass = clazz;
    } // if

    return clazz;
}

static Class extensionMessageClass;

private static class TEM extends StreamType
{
    public TEM() throws ClassNotFoundException
    {
        // Code 0x06 is the stream type that ExtensionMessage returns from its _type method.
        super((short)0x06, loadExtensionMessageClass());
    }

    public Streamable newInstance()
    {
        return new com.calbedor.infra.cluster.impl.ExtensionMessage();
    }
} // class TEM

private static Class loadDebugMessageClass()
{
    Class clazz = debugMessageClass;
    if(clazz == null)
    {
        try{

            clazz = Class.forName("com.calbedor.infra.cluster.debug.DebugMessage");

        } catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        } // try
        
        debugMessageClass = clazz;
    } // if

    return clazz;
}

static Class debugMessageClass;

private static class TDM extends StreamType
{
    public TDM() throws ClassNotFoundException
    {
        super((short)0x07, loadDebugMessageClass());
    }

    public Streamable newInstance()
    {
        // Code 0x07's factory, like the others, creates the class named in its matching load
        // method.
        return new com.calbedor.infra.cluster.debug.DebugMessage();
    }
} // class TDM

/**
 * Constructor
 */
private InnerStreamTypes()
{
    // empty
}
} // class InnerStreamTypes
