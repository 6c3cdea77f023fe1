/*
 * Keeps a registry of extensions keyed by extension id and runs the cluster calls made to them.
 * receive looks up the extension named in an incoming ExtensionMessage. Depending on the message's
 * delay-receive flag, it either runs the call on the receiving thread or stores the extension and
 * sender on the message and puts it on a shared queue. A pool of worker threads polls that queue
 * and runs the same process step. process invokes the extension and, when the message asks for an
 * acknowledgement, sends an ACKMessage back to the sender. The sendToCluster methods build the
 * outgoing messages.
 */
package com.calbedor.infra.cluster.impl;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import com.calbedor.infra.cluster.ClusterContext;
import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Extension;
import com.calbedor.infra.cluster.ExtensionManager;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.ack.ACKMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 缺省的扩展管理插件.
 */
public class ExtensionManagerDefault implements ExtensionManager
{
private static final Logger s_logger = Logger.getLogger(ExtensionManagerDefault.class);

/**
 * A daemon thread that polls the manager's shared queue until terminate clears its flag.
 */
private static class Worker extends Thread
{
    private boolean zRunning;
    private final ExtensionManagerDefault manager;

    public Worker(ExtensionManagerDefault manager, int num)
    {
        this.manager = manager;
        zRunning = true;
        setName("ExtensionManager$Worker$_" + num);
        setDaemon(true);
    }
    
    public void run(){
        while(zRunning){
            // A null result is treated as an empty queue: the worker sleeps 10 ms and polls again
            // instead of blocking.
            ExtensionMessage msg = (ExtensionMessage)manager.messagesQueue.get();
            if(msg == null)
            {
            	try{
            		this.sleep(10);
            	}catch (Throwable e) {
            		// 忽略，继续轮询
            	}
            	continue;
            	
            }
            
            // Extension and sender were attached to the message by receive before it was queued.
            manager.process(msg.getExtension(), msg, msg.getSender());
        } // while
    } // run

    /**
     * Only clears the flag; a worker notices it at the top of its next loop pass.
     */
    private void terminate()
    {
        this.zRunning = false;
    }

} // class Worker

private ClusterContext context;
/**
 * Maps extension id to Extension; the concurrent map lets readers look up entries without taking
 * the lock used by add and remove.
 */
private final Map extensionsMap;
private final ClusterMessageQueue messagesQueue;

private int workerCount;
private final List workersList;

/**
 * 缺省的构造函数.
 */
public ExtensionManagerDefault()
{
    this.extensionsMap = new ConcurrentHashMap();
    //用默认值。
    this.messagesQueue = new ClusterMessageQueue(4096);

    // Default pool size of 5; a change through setWorkerCount takes effect only on the next start.
    this.workerCount = 5;
    this.workersList = new ArrayList(workerCount);
}

public void start()
{
    // Tops the pool up to workerCount, numbering new workers from the current size. For example,
    // with 2 live workers and a count of 5, workers 2, 3 and 4 are added; if the pool is already
    // full, nothing starts.
    int i = workersList.size();
    while(workersList.size() < workerCount)
    {
        Worker worker = new Worker(this, i);
        worker.start();
        
        workersList.add(worker);
        
        i++;
    } // while
}

public void close()
{
    // Signals every worker to stop and empties the list, so a later start builds a fresh set of
    // workers.
    Iterator itr = workersList.iterator();
    while(itr.hasNext())
    {
        Worker worker = (Worker)itr.next();
        worker.terminate();
    } // while
    
    workersList.clear();
}


public final int getWorkerCount() {
    return workerCount;
}

public final void setWorkerCount(int workerCount) {
    this.workerCount = workerCount;
}

public final ClusterContext getClusterContext() {
    return context;
}
public final void setClusterContext(ClusterContext clusterContext) {
    this.context = clusterContext;
}

/**
 * 获取扩展.
 */
public Extension getExtension(String _guid)
{
   // A null id yields null rather than a map lookup.
   if(_guid == null) return null;
   return (Extension) this.extensionsMap.get(_guid);
}

/**
 * 确定是否存在这样一个扩展.
 */
public boolean hasExtension(String _guid)
{
   if(_guid == null) return false;
   return this.extensionsMap.containsKey(_guid);
}

/**
 * 添加一个扩展.
 */
public synchronized Extension addExtension(Extension ext)
{
    // A null extension or an extension with a null id is rejected, and null is returned.
    if(ext == null) return null;
    String _guid = ext.getExtensionId();
    if(_guid == null)
    {
        s_logger.error("Invalid extension:" + ext + ",with _guid: null");
        return null;
    }
    
    Extension oldExtension = (Extension)extensionsMap.get(_guid);
    // Re-adding the very same instance is a no-op that returns null; a different instance under
    // the same id replaces the old one.
    if(oldExtension != null && oldExtension == ext)
    {
        s_logger.warn("To add reduplicate extension:" + ext);
        return null;
    }
    
    this.extensionsMap.put(_guid, ext);
    s_logger.info("Add extension:" + ext + "," + "and replace:" + oldExtension);
    
    // Returns the replaced extension, or null if the id was new.
    return oldExtension;
}

/**
 * 从Extension列表中移除指定的Extension
 */
public synchronized boolean removeExtension(Extension ext)
{
    if(ext == null)return false;
    String _guid = ext.getExtensionId();
    if(_guid == null)
    {
        s_logger.error("Invalid extension:" + ext + ",with _guid: null");
        return false;
    } // if
    
    // Removal is by the argument's id, so any extension registered under that id is removed, even
    // if it is a different instance.
    Extension oldExtension = (Extension)this.extensionsMap.remove(_guid);
    if(oldExtension != null)
    {
        s_logger.info("Remove extension:" + ext);
        return true;
    } // if
    
    s_logger.error("Not found extension:" + ext);
    return false;
}

public int getAcceptedMessage()
{
    // The manager claims messages whose major id matches the one ExtensionMessage sets in its
    // constructor.
    return ExtensionMessage.MAJOR_MESSAGE_ID;
}

/**
 * 检测接收的消息是否可以被接受.
 */
private final ExtensionMessage acceptInternal(
        ClusterMessage msg, Member sender)
{
    // Any message that is not an ExtensionMessage yields null, which receive treats as not
    // accepted.
    if(msg instanceof ExtensionMessage)
    {
        ExtensionMessage extmsg = (ExtensionMessage)msg;
        return extmsg;
    } // if
    return null;
}   // acceptInternal

/**
 * 接收消息.
 */
public void receive(ClusterMessage msg, Member sender)
{
    ExtensionMessage extmsg = acceptInternal(msg, sender);
    if(extmsg == null) return;
    
    // A missing id or an unknown extension is logged and the message is dropped, with no
    // acknowledgement sent.
    String guid = extmsg.getExtensionId();
    if(guid == null)
    {
        s_logger.error("Invalid extension message without 'GUID'");
        return;
    } // if
    
    Extension extension = getExtension(guid);
    if(extension == null)
    {
        s_logger.error("Invalid extension id:" + guid);
        return;
    } // if

    // When the delay-receive flag is set, the call runs on this receiving thread; otherwise it is
    // handed to the worker pool.
    if(extmsg.isDelayReceive())
    {
    	process(extension, extmsg, sender);
    }else
    {

    	extmsg.setExtension(extension);
    	extmsg.setSender(sender);

    	this.messagesQueue.put(extmsg);
    }
} // receive

private void process(Extension extension, ExtensionMessage msg, Member sender)
{
    // The extension's return value is used only for the acknowledgement; if no ACK is requested,
    // it is discarded.
    Object result = extension.callByCluster(msg.getArguments(), sender);
    
    // ! 为空不一定直接不回复，如无参数或回调后，处理情况刚好为空
    if(msg.isNeedACK())
    {
        ACKMessage ackMsg = new ACKMessage();
        ackMsg.setAckFor(msg.getSequence());
        // 不处理非序列化的result
        if(result != null && result instanceof Serializable)
        {
            ackMsg.setValue((Serializable)result);
        } // if
        // The ACK is matched to the call by the original message's sequence number.
        this.context.send(ackMsg, sender);
    } // if
} // process

/**
 * 调用集群上指定的扩展.
 */
public void sendToCluster(String guid, Serializable args)
{
    // Each overload builds the same message and differs only in the addressing: the whole cluster,
    // one member, or an array of members.
    ExtensionMessage message = new ExtensionMessage();
    message.setExtensionId(guid);
    message.setArguments(args);
    this.context.send(message);
}

public void sendToCluster(String guid, Serializable args, Member member)
{
    ExtensionMessage message = new ExtensionMessage();
    message.setExtensionId(guid);
    message.setArguments(args);
    this.context.send(message, member);
}

public void sendToCluster(String guid, Serializable args, Member[] members)
{
    ExtensionMessage message = new ExtensionMessage();
    message.setExtensionId(guid);
    message.setArguments(args);
    this.context.send(message, members);
}

} // class ExtensionManagerDefault
