/*
 * Carries a call to a named cluster extension. On the wire it holds only the extension id and the
 * serializable arguments, written and read in that order by _save and _load. The extension and
 * sender fields are never serialized. They are package-level slots that the manager fills on the
 * receiving side, so a worker thread can process the message later.
 */
package com.calbedor.infra.cluster.impl;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Extension;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.StreamReader;
import com.calbedor.infra.cluster.StreamType;
import com.calbedor.infra.cluster.StreamWriter;

import java.io.IOException;
import java.io.Serializable;

/**
 * 用于调用集群插件的消息.
 */

public class ExtensionMessage
    extends ClusterMessage
{
    /**
     * Set as the major id in the constructor and returned by the manager's getAcceptedMessage,
     * which ties these messages to that manager.
     */
    public static final int MAJOR_MESSAGE_ID = 0x7f;
    
    private String extensionId;
    private Extension extension;
    private Member sender;
    private Serializable arguments;

    /**
     * 缺省的构造函数.
     */
    public ExtensionMessage()
    {
        setMajorId(MAJOR_MESSAGE_ID);
    } // ExtensionMessage

    public String _guid()
    {
        // Returns null for every instance.
        return null;
    }
    
    public StreamType _type()
    {
        // Links this message to its registered stream type, through which a reader can create
        // empty instances to load.
        return InnerStreamTypes.ExtensionMessage;
    }
    
    public void _load(StreamReader is)
	        throws IOException
	{
	    // Reads the id, then the arguments, in the same order _save writes them; changing one
	    // order without the other misreads the stream.
	    this.extensionId = is.read_string();

	    try{
	        this.arguments = (Serializable)is.read_object();
	    }catch(ClassNotFoundException e)
	    {
	        // The checked ClassNotFoundException becomes an unchecked IllegalStateException, since
	        // _load declares only IOException.
	        throw new IllegalStateException("Class not found:" + e.toString());
	    }
	}

    public void _save(StreamWriter os)
    	throws IOException
    {
	    os.write_string(this.extensionId);
	    os.write_object(this.arguments);	    
	}

    public final String getExtensionId() {
        return extensionId;
    }
    public final void setExtensionId(String extensionId) {
        this.extensionId = extensionId;
    }

    /**
     * Not part of the wire form; it stays null until the receiving manager sets it before queuing.
     */
    final Extension getExtension() {
        return extension;
    }

    final void setExtension(Extension extension) {
        this.extension = extension;
    }

    final Member getSender() {
        return sender;
    }

    final void setSender(Member sender) {
        this.sender = sender;
    }

    public final Serializable getArguments() {
        return arguments;
    }
    public final void setArguments(Serializable arguments) {
        this.arguments = arguments;
    }

} // class ExtensionMessage
