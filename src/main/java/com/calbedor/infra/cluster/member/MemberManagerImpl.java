/*
 * Tracks which nodes belong to the cluster, from the local node's point of view. It sends periodic
 * heartbeats and admits an unknown sender through a handshake: welcome, declare, accepted, then an
 * optional accept-ack. It marks remote members suspect, failed or left by the age of their last
 * pulse or by a leave message. Two daemon threads drive it, each with a cycle of 500. One sends
 * heartbeats. The other promotes finished handshakes from freshmen into allMembers and
 * listMembers, removes dead members and expires stale entries in synQueue. Callers set the cluster
 * context, then call prepare, start and finally close.
 */
package com.calbedor.infra.cluster.member;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import com.calbedor.infra.cluster.Address;
import com.calbedor.infra.cluster.ClusterConfig;
import com.calbedor.infra.cluster.ClusterContext;
import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.MemberListener;
import com.calbedor.infra.cluster.MemberManager;
import com.calbedor.infra.cluster.Startable;
import com.calbedor.infra.cluster.impl.transport.AddressByUDP;
import com.calbedor.infra.cluster.util.DaemonThreadBase;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MemberManagerImpl
    implements MemberManager, Startable
{

    private static final Logger s_logger = Logger.getLogger(MemberManagerImpl.class);

    /**
     * Runs heartBeat once per 500 cycle; each Throwable is caught and logged so a failed send does
     * not escape loop.
     */
    private static class HeartBeat extends DaemonThreadBase
    {
    	final MemberManagerImpl manager;

        public HeartBeat(MemberManagerImpl impl)
        {
            super("MemberManagerImpl$HeartBeat");
            manager = impl;
        }

        public void loop()
        {
            try
            {
                manager.heartBeat();
            }
            catch(Throwable e)
            {
                s_logger.error("Unexpected exception", e);
            }
        }

        protected int getCycle()
        {
            return 500;
        }
    }

    /**
     * Each cycle runs dealFresh, checkDead and dealQueue in that order, so a member admitted this
     * cycle is already in listMembers when the dead check runs. Each step has its own try block,
     * so an error in one still lets the later steps run.
     */
    private static class MemberShip extends DaemonThreadBase
    {
    	final MemberManagerImpl manager;

        public MemberShip(MemberManagerImpl impl)
        {
            super("MemberManagerImpl$MemberShip");
            manager = impl;
        }

        public void loop()
        {
            try
            {
                manager.dealFresh();
            }
            catch(Throwable e)
            {
                s_logger.error("Unexpected exception", e);
            }
            try
            {
                manager.checkDead();
            }
            catch(Throwable e)
            {
                s_logger.error("Unexpected exception", e);
            }
            try
            {
            	manager.dealQueue();
            }
            catch(Throwable e)
            {
                s_logger.error("Unexpected exception", e);
            }
        }

        protected int getCycle()
        {
            return 500;
        }

    }

    // Pending handshake entry, keyed by the remote member's GUID
    private class SYN
    {

        /**
         * GUID of the remote node whose heartbeat opened this handshake; dealQueue uses it to
         * remove the entry.
         */
        private String guid;
        /**
         * Time in currentTimeMillis when the entry was created or last refreshed by a declare;
         * dealQueue drops it once it is 30000 ms old.
         */
        private long times;
    }

    /**
     * The local node's own member; whenever an attribute is set with a Serializable value, that
     * value is also sent to the cluster as a minor-7 message, and receivers store it on their copy
     * of this member.
     */
    private class LocalMemberImpl extends MemberImpl
    {

        public void setAttribute(String name, Object value)
        {
            super.setAttribute(name, value);
            if(value instanceof Serializable)
                sendMemberAttribute(name, (Serializable)value);
        }
    }

    /**
     * Starts with a suspect threshold of 2500 ms and a failure threshold of 30000 ms, measured
     * against currentTimeMillis differences in checkDead; the setters below can change both. The
     * threads are only built here and do not run until start.
     */
    public MemberManagerImpl(){
        heartbeatSuspect = 2500;
        heartbeatTimeout = 30000;
        threadHeartBeat = new HeartBeat(this);
        threadMemberShip = new MemberShip(this);
        freshmen = new ConcurrentHashMap();
        synQueue = new ConcurrentHashMap();
        denyList = new ConcurrentHashMap();
        allMembers = new ConcurrentHashMap();
        listMembers = null;
        localMember = new LocalMemberImpl();
        memberListenersMutex = new Object();
        m_zBrotherConfiged = false;
    }

    public final ClusterContext getClusterContext()
    {
        return context;
    }

    public final void setClusterContext(ClusterContext clusterContext)
    {
        context = clusterContext;
    }

    /**
     * Reads the config from context, so setClusterContext must come first; prepare should also
     * have run, because every outgoing message carries localMember's GUID.
     */
    public void start()
    {
        threadHeartBeat.startup();
        threadMemberShip.startup();
        m_zBrotherConfiged = context.getConfig().getBrotherAddresses() != null;
    }

    /**
     * Sends the leave notice while the threads are still alive, then stops them and clears the
     * member maps; synQueue and listMembers keep their contents.
     */
    public void close()
    {
        sendMemberLeft();
        threadHeartBeat.terminate();
        threadMemberShip.terminate();
        freshmen.clear();
        allMembers.clear();
    }

    public void prepare()
    {
        initMemebersLocal();
    }

    /**
     * Copies identity, addresses and ports from the config into localMember and registers it in
     * allMembers. It is never put into listMembers. An unresolvable TCP or UDP listen address is
     * logged as fatal and rethrown unchecked, so preparation stops at that point.
     */
    private void initMemebersLocal()
    {
        ClusterConfig config = context.getConfig();
        localMember.setLocal(true);
        localMember.setMaster(config.isMaster());
        localMember.setName(config.getMemberName());
        localMember.setHost(config.getMemberHost());
        try
        {
            localMember.setTCPAddress(config.getInetTCPListenAddress());
        }
        catch(UnknownHostException e)
        {
            s_logger.fatal("Unknown TCP listen address", e);
            throw new RuntimeException("Unknown TCP listen address", e);
        }
        localMember.setTCPPort(config.getTCPListenPort());
        try
        {
            localMember.setUDPAddress(config.getInetUDPListenAddress());
        }
        catch(UnknownHostException e)
        {
            s_logger.fatal("Unknown UDP listen address", e);
            throw new RuntimeException("Unknown UDP listen address", e);
        }
        localMember.setUDPPort(config.getUDPListenPort());
        localMember.setMaxMemory(Runtime.getRuntime().maxMemory());
        localMember.setState(com.calbedor.infra.cluster.Member.State.NORMAL);
        addMember(localMember);
    }

    public int getAcceptedMessage()
    {
        return 4;
    }

    /**
     * Sends each MemberMessage to its handler by minor id (1 heartbeat, 2 welcome, 3 declare, 4
     * accepted, 5 accept-ack, 6 left, 7 attribute, 8 are-you-ok) and ignores any other message
     * type. Only the are-you-ok handler uses the sender argument.
     */
    public void receive(ClusterMessage msg, Member sender)
    {
        if(msg == null)
            return;
        if(msg instanceof MemberMessage)
        {
            MemberMessage message = (MemberMessage)msg;
            switch(msg.getMinorId())
            {
            case 1:
                receiveHeartBeat(message);
                break;

            case 2:
                receiveWelcome(message);
                break;

            case 3:
                receiveDeclare(message);
                break;

            case 4:
                receiveAccepted(message);
                break;

            case 5:
                receiveAcceptACK(message);
                break;

            case 6:
                receiveMemberLeft(message);
                break;

            case 7:
                receiveMemberAttribute(message);
                break;

            case 8:
                receiveAreYouOK(sender);
                break;

            default:
                s_logger.error("Unknown minor message id ");
                break;
            }
            return;
        } else
        {
            return;
        }
    }

    /**
     * A heartbeat from a known member or a freshman only refreshes its pulse and memory figures.
     * From any other GUID it starts the handshake, unless the source host is in denyList.
     */
    void receiveHeartBeat(MemberMessage message)
    {
        MemberImpl member = null;
        String fromGUID = message.getFromGUID();
        boolean isLoggerDebugEnabled = s_logger.isDebugEnabled();
        if(isLoggerDebugEnabled)
            s_logger.debug((new StringBuffer("receive heartbeat from:")).append(fromGUID).toString());
        if(fromGUID == null)
            return;
        member = (MemberImpl)allMembers.get(fromGUID);
        if(member == null)
        {
            member = (MemberImpl)freshmen.get(fromGUID);
            if(isLoggerDebugEnabled)
                s_logger.debug((new StringBuffer("receive heartbeat check freshmen:")).append(member).toString());
        }
        if(member != null)
        {
            if(isLoggerDebugEnabled)
                s_logger.debug((new StringBuffer("receive heartbeat from:")).append(member).toString());
            member.setPulseTime(System.currentTimeMillis());
            member.setFreeMemory(message.getFreeMemory());
            member.setTotalMemory(message.getTotalMemory());
            // pulseTime was set to local now on the line above, so this stores the remote clock
            // minus the local clock at receipt, transit delay included; for example a remote time
            // of 10050 received at local 10000 gives 50.
            member.setTimeDifference(message.getCurrentTime() - member.getPulseTime());
            return;
        }
        String fromAddress = message.getSourceAddress().getHostAddress();
        if(denyList.containsKey(fromAddress))
        {
            if(isLoggerDebugEnabled)
                s_logger.debug((new StringBuffer("receive heartbeat from:")).append(fromGUID).append(",in denyList:").append(fromAddress).toString());
            return;
        }
        // Repeated heartbeats from a sender whose handshake is pending get a fresh welcome, which
        // lets the handshake recover if an earlier welcome was lost.
        if(synQueue.containsKey(message.getFromGUID()))
        {
            if(isLoggerDebugEnabled)
                s_logger.debug((new StringBuffer("receive heartbeat from:")).append(fromGUID).append(", in synQueue:").append(synQueue).toString());
            sendWelcome(message);
        } else
        {
            boolean addSynQueue = false;
            // The check is repeated under the lock so that, when two heartbeats race past the
            // unlocked check, only one thread creates the SYN entry and sends the welcome.
            synchronized(synQueue)
            {
                if(synQueue.containsKey(fromGUID))
                {
                    addSynQueue = false;
                } else
                {
                    SYN syn = new SYN();
                    syn.guid = fromGUID;
                    syn.times = System.currentTimeMillis();
                    synQueue.put(fromGUID, syn);
                    addSynQueue = true;
                }
            }
            if(addSynQueue)
            {
                if(isLoggerDebugEnabled)
                    s_logger.debug((new StringBuffer("receive heartbeat add synQueue:")).append(fromGUID).toString());
                sendWelcome(message);
            } else
            if(isLoggerDebugEnabled)
                s_logger.debug((new StringBuffer("receive heartbeat from:")).append(fromGUID).append(", in synQueue:").append(synQueue).toString());
        }
    }

    /**
     * When brother addresses are configured, builds a separate message per brother, each with its
     * own timestamp, and targets it at that brother; a null entry is sent with no target set.
     * Otherwise one untargeted message goes through context.send.
     */
    void sendHeartBeat()
    {
        if(m_zBrotherConfiged)
        {
            Address brothers[] = context.getConfig().getBrotherAddresses();
            int len = brothers.length;
            for(int i = 0; i < len; i++)
            {
                MemberMessage message = buildHearBeatMessage();
                Address address = brothers[i];
                if(address != null)
                    message.setTargetAddress(address);
                context.send(message);
            }

        } else
        {
            MemberMessage message = buildHearBeatMessage();
            context.send(message);
        }
    }

    /**
     * Reply to an are-you-ok, sent straight to the asking member instead of through the brother or
     * untargeted path.
     */
    private void sendHeartBeat(Member sender)
    {
        MemberMessage message = buildHearBeatMessage();
        context.send(message, sender);
    }

    /**
     * Also refreshes localMember's own free and total memory, so the local view matches what is
     * sent.
     */
    protected MemberMessage buildHearBeatMessage()
    {
        Runtime runtime = Runtime.getRuntime();
        MemberImpl member = localMember;
        member.setFreeMemory(runtime.freeMemory());
        member.setTotalMemory(runtime.totalMemory());
        MemberMessage message = new MemberMessage();
        message.setMinorId(1);
        message.setFromGUID(localMember._guid());
        message.setFreeMemory(member.getFreeMemory());
        message.setTotalMemory(member.getTotalMemory());
        message.setCurrentTime(System.currentTimeMillis());
        return message;
    }

    /**
     * Ignores welcomes meant for another GUID. If the welcomer is already a member, a no-ack
     * accepted is enough to resync it; otherwise this node declares itself to continue the
     * handshake.
     */
    void receiveWelcome(MemberMessage message)
    {
        String toGUID = message.getToGUID();
        if(s_logger.isDebugEnabled())
            s_logger.debug((new StringBuffer("receive welcome to:")).append(toGUID).toString());
        if(!localMember._guid().equals(toGUID))
            return;
        MemberImpl member = null;
        String fromGUID = message.getFromGUID();
        if(s_logger.isDebugEnabled())
            s_logger.debug((new StringBuffer("receive welcome from:")).append(fromGUID).toString());
        member = (MemberImpl)allMembers.get(fromGUID);
        if(member != null)
        {
            if(s_logger.isDebugEnabled())
                s_logger.debug((new StringBuffer("receive welcome direct accept:")).append(member).toString());
            sendAcceptedNoACK(message);
        } else
        {
            if(s_logger.isDebugEnabled())
                s_logger.debug((new StringBuffer("receive welcome send declare :")).append(fromGUID).toString());
            sendDeclare(message);
        }
    }

    /**
     * Turns the received heartbeat into the welcome in place: from and to GUIDs are swapped, and
     * the local public key and UDP listen address and port are added. sendDeclare and
     * sendAcceptedNoACK later target that listen address.
     */
    void sendWelcome(MemberMessage message)
    {
        // With brothers configured, welcomes are only sent while the context is RUNNING. Each goes
        // to the heartbeat's source host at this node's own configured UDP port.
        if(m_zBrotherConfiged)
        {
            if(context.getState() != com.calbedor.infra.cluster.ClusterContext.State.RUNNING)
                return;
            String fromAddress = message.getSourceAddress().getHostAddress();
            InetAddress inetAddress = null;
            try
            {
                inetAddress = InetAddress.getByName(fromAddress);
                message.setTargetAddress(new AddressByUDP(inetAddress, context.getConfig().getUDPListenPort()));
            }
            // unresolved sender: keep the message's current target
            catch(UnknownHostException e) { }
        }
        message.setMinorId(2);
        message.setToGUID(message.getFromGUID());
        message.setFromGUID(localMember._guid());
        message.setPublicKey(localMember.getPublicKey());
        message.setListenAddress(localMember.getUDPAddress());
        message.setListenPort(localMember.getUDPPort());
        context.send(message);
    }

    /**
     * The declared member is the remote node's own member object. A declare from a node already in
     * allMembers only clears its SYN. One with no pending SYN is dropped, so a declare counts only
     * after a heartbeat from that GUID was welcomed.
     */
    void receiveDeclare(MemberMessage message)
    {
        MemberImpl member = message.getDeclareMember();
        if(s_logger.isDebugEnabled())
            s_logger.debug((new StringBuffer("receive declare :")).append(member).toString());
        if(allMembers.containsKey(member._guid()))
        {
            if(s_logger.isDebugEnabled())
                s_logger.debug((new StringBuffer("receive stale declare:")).append(member).toString());
            synQueue.remove(member._guid());
            return;
        }
        SYN syn = (SYN)synQueue.get(member._guid());
        if(syn == null)
        {
            if(s_logger.isDebugEnabled())
                s_logger.debug((new StringBuffer("receive invalid declare:")).append(member).toString());
            return;
        }
        // The new member waits in freshmen as SYN_RECV, which dealFresh skips, until an accept-ack
        // or memberArrive sets it NORMAL.
        member.setState(com.calbedor.infra.cluster.Member.State.SYN_RECV);
        member.setPulseTime(System.currentTimeMillis());
        freshmen.put(member._guid(), member);
        // Refreshing the SYN time gives the ack a full 30000 ms before dealQueue discards the
        // entry.
        syn.times = System.currentTimeMillis();
        if(s_logger.isDebugEnabled())
            s_logger.debug((new StringBuffer("receive declare add to freshmen, need ack :")).append(member).toString());
        sendAcceptedNeedACK(message);
    }

    /**
     * Reuses the received welcome and sends it back to the listen address and port the welcomer
     * put in it. localMember is attached as the declared member.
     */
    void sendDeclare(MemberMessage message)
    {
        message.setTargetAddress(message.getListenAddress());
        message.setTargetPort(message.getListenPort());
        message.setMinorId(3);
        message.setDeclareMember(localMember);
        context.send(message);
    }

    /**
     * Runs on the node that declared itself. The accepting node arrives directly as NORMAL in
     * freshmen because it already holds this node, and the SYN for it is removed. An ack is
     * returned whenever the sender asked for one, even for a member that is already known, so the
     * other side can still complete.
     */
    void receiveAccepted(MemberMessage message)
    {
        MemberImpl member = message.getDeclareMember();
        if(s_logger.isDebugEnabled())
            s_logger.debug((new StringBuffer("receive accepted :")).append(member).append(",ack:").append(message.isNeedAcceptACK()).toString());
        if(allMembers.containsKey(member._guid()))
        {
            if(s_logger.isDebugEnabled())
                s_logger.debug((new StringBuffer("receive stale accepted:")).append(member).toString());
            if(message.isNeedAcceptACK())
                sendAcceptACK(message);
            return;
        }
        // Locks the same monitor as the SYN creation in receiveHeartBeat, so a heartbeat from this
        // GUID handled at the same time cannot re-add a SYN between the freshmen insert and the
        // removal.
        synchronized(synQueue)
        {
            member.setState(com.calbedor.infra.cluster.Member.State.NORMAL);
            member.setPulseTime(System.currentTimeMillis());
            freshmen.put(member._guid(), member);
            synQueue.remove(member._guid());
            threadMemberShip.runow();
        }
        if(message.isNeedAcceptACK())
            sendAcceptACK(message);
    }

    /**
     * Answers a declare at the declared member's UDP address and port and asks for an ack. The
     * other side then promotes this node, and the ack tells this node to promote it in turn.
     */
    void sendAcceptedNeedACK(MemberMessage message)
    {
        MemberImpl member = message.getDeclareMember();
        message.setTargetAddress(member.getUDPAddress());
        message.setTargetPort(member.getUDPPort());
        message.setMinorId(4);
        message.setDeclareMember(localMember);
        message.setNeedAcceptACK(true);
        context.send(message);
    }

    /**
     * Used when the welcomer is already known. It goes to the welcome's listen address, and no ack
     * is asked for because no freshman on this side waits for one.
     */
    void sendAcceptedNoACK(MemberMessage message)
    {
        message.setTargetAddress(message.getListenAddress());
        message.setTargetPort(message.getListenPort());
        message.setMinorId(4);
        message.setDeclareMember(localMember);
        message.setNeedAcceptACK(false);
        context.send(message);
    }

    /**
     * Only a freshman still in SYN_RECV is promoted. An ack for anything else is logged at debug
     * level and ignored.
     */
    void receiveAcceptACK(MemberMessage message)
    {
        String fromGUID = message.getFromGUID();
        if(s_logger.isDebugEnabled())
            s_logger.debug((new StringBuffer("receive AcceptACK:")).append(fromGUID).toString());
        MemberImpl member = (MemberImpl)freshmen.get(fromGUID);
        if(member != null && member.getState() == com.calbedor.infra.cluster.Member.State.SYN_RECV)
        {
            member.setState(com.calbedor.infra.cluster.Member.State.NORMAL);
            threadMemberShip.runow();
        } else
        if(s_logger.isDebugEnabled())
            s_logger.debug((new StringBuffer("receive invalid AcceptACK:")).append(member).toString());
    }

    /**
     * Reuses the accepted message, so its other fields and target stay as they were received; only
     * the minor id and sender GUID change.
     */
    void sendAcceptACK(MemberMessage message)
    {
        message.setMinorId(5);
        message.setFromGUID(localMember._guid());
        context.send(message);
    }

    /**
     * Marks the member LEFT. checkDead removes it on its next cycle and fires memberLeft. A leave
     * from an unknown GUID changes nothing.
     */
    void receiveMemberLeft(MemberMessage message)
    {
        String fromGUID = message.getFromGUID();
        if(s_logger.isDebugEnabled())
            s_logger.debug((new StringBuffer("receive member left:")).append(fromGUID).toString());
        MemberImpl member = (MemberImpl)allMembers.get(fromGUID);
        if(member != null)
            member.setState(com.calbedor.infra.cluster.Member.State.LEFT);
        else
        if(s_logger.isDebugEnabled())
            s_logger.debug((new StringBuffer("receive member left:")).append(member).toString());
    }

    void sendMemberLeft()
    {
        MemberMessage message = new MemberMessage();
        message.setMinorId(6);
        message.setFromGUID(localMember._guid());
        context.send(message);
    }

    void sendMemberAttribute(String attributeName, Serializable attributeValue)
    {
        MemberMessage message = new MemberMessage();
        message.setMinorId(7);
        message.setFromGUID(localMember._guid());
        message.setAttributeName(attributeName);
        message.setAttributeValue(attributeValue);
        context.send(message);
    }

    /**
     * Applies another node's attribute to its local copy. The local member is skipped so that its
     * own broadcast can never loop back into it.
     */
    void receiveMemberAttribute(MemberMessage message)
    {
        String fromGUID = message.getFromGUID();
        if(s_logger.isDebugEnabled())
            s_logger.debug((new StringBuffer("receive member atrribute:")).append(fromGUID).toString());
        MemberImpl member = (MemberImpl)allMembers.get(fromGUID);
        if(member != null && !member.isLocal())
            member.setAttribute(message.getAttributeName(), message.getAttributeValue());
    }

    /**
     * Listeners are kept in a copy-on-write array: each change builds a new array and swaps the
     * reference, and the fire methods read the reference once. A listener added or removed while
     * an event is being sent does not change the loop already running. Duplicates are matched by
     * identity and rejected with a warning.
     */
    public synchronized void addListener(MemberListener listener)
    {
        if(listener == null)
            return;
        synchronized(memberListenersMutex)
        {
        	MemberListener oldListeners[] = memberListeners;
        	MemberListener newListeners[] = (MemberListener[])null;
            if(oldListeners != null && oldListeners.length > 0)
            {
                int oldLength = oldListeners.length;
                newListeners = new MemberListener[oldLength + 1];
                for(int oldIndex = 0; oldIndex < oldLength; oldIndex++)
                {
                	MemberListener tempListener = oldListeners[oldIndex];
                    if(tempListener == listener)
                    {
                        s_logger.warn((new StringBuffer("Duplicate MemberListener: ")).append(listener).toString());
                        return;
                    }
                    newListeners[oldIndex] = tempListener;
                }

                newListeners[oldLength] = listener;
                memberListeners = newListeners;
                return;
            }
            newListeners = new MemberListener[1];
            newListeners[0] = listener;
            memberListeners = newListeners;
        }
    }

    /**
     * Matches by identity and drops every copy. For example, removing L2 from [L1, L2, L3] gives
     * [L1, L3]. Removing the only listener leaves the array null, and removing one that is absent
     * keeps the old array and logs a warning.
     */
    public void removeListener(MemberListener listener)
    {
        if(listener == null)
            return;
        synchronized(memberListenersMutex)
        {
        	MemberListener oldListeners[] = memberListeners;
        	MemberListener newListeners[] = (MemberListener[])null;
            if(oldListeners != null && oldListeners.length > 0)
            {
                int oldLength = oldListeners.length;
                if(oldLength > 1)
                    newListeners = new MemberListener[oldLength - 1];
                int oldIndex = 0;
                int newIndex = 0;
                while(oldIndex < oldLength)
                {
                	MemberListener tempListener = oldListeners[oldIndex++];
                    if(tempListener != listener)
                    {
                        // the new array only has room when the listener is present
                        if(newIndex < oldLength - 1)
                            newListeners[newIndex] = tempListener;
                        newIndex++;
                    }
                }

                // oldIndex ends at oldLength, so it exceeds newIndex only when at least one
                // element matched the listener.
                if(oldIndex > newIndex)
                    memberListeners = newListeners;
                else
                    s_logger.warn((new StringBuffer("MemberListener not exist: ")).append(listener).toString());
            }
        }
    }

    private void heartBeat()
    {
        sendHeartBeat();
    }

    /**
     * Expires handshakes that never finished. Stale entries are collected first and removed
     * afterwards, so the map is not changed while it is being iterated. For example, an entry with
     * times 1000 checked at 31000 gives an endLifeTime of 1000 and is removed, because the test is
     * less-or-equal.
     */
    private void dealQueue()
    {
        if(synQueue.size() <= 0)
            return;
        java.util.List deadlist = new ArrayList();
        long currentTime = System.currentTimeMillis();
        long endLifeTime = currentTime - 30000L;
        Iterator itr = synQueue.values().iterator();
        while(itr.hasNext()) 
        {
            SYN syn = (SYN)itr.next();
            if(syn == null)
                continue;
            if(syn.times <= endLifeTime)
                deadlist.add(syn);
        }
        if(deadlist.size() > 0)
        {
            itr = deadlist.iterator();
            while(itr.hasNext())
            {
                SYN syn = (SYN)itr.next();
                if(syn == null)
                    continue;
                synQueue.remove(syn.guid);
            }

        }
        deadlist.clear();
        deadlist = null;
    }

    /**
     * Promotes every remote freshman that is no longer SYN_RECV. Its transport is prepared, it is
     * added to allMembers and listMembers, and memberJoined fires only when addMember reports a
     * newly added remote member. The freshman is removed from freshmen even when addMember refused
     * it.
     */
    private void dealFresh()
    {
        if(freshmen.size() <= 0)
            return;
        java.util.List todolist = new ArrayList();
        Iterator itr = freshmen.values().iterator();
        while(itr.hasNext())
        {
            MemberImpl member = (MemberImpl)itr.next();
            if(member == null)
                continue;
            if(member.isLocal())
                continue;
            if(member.getState() == com.calbedor.infra.cluster.Member.State.SYN_RECV)
                continue;
            todolist.add(member);
        }

        if(todolist.size() > 0)
        {
            itr = todolist.iterator();
            while(itr.hasNext())
            {
                MemberImpl member = (MemberImpl)itr.next();
                if(member == null)
                    continue;
                member.prepareTransport();
                if(addMember(member))
                    fireMemberJoined(member);
                freshmen.remove(member._guid());
            }

        }
        todolist.clear();
        todolist = null;
    }

    /**
     * Works on a snapshot of listMembers taken once and walks it backwards. With the defaults, a
     * pulse 3000 ms old makes a NORMAL member SUSPECT and sends it an are-you-ok. A pulse 31000 ms
     * old makes it FAILED. A fresh pulse returns a SUSPECT member to NORMAL.
     */
    private void checkDead()
    {
        MemberImpl loopMembers[] = listMembers;
        if(loopMembers == null || loopMembers.length <= 0)
            return;
        java.util.List deadlist = new ArrayList();
        long tCurrent = System.currentTimeMillis();
        for(int i = loopMembers.length - 1; i >= 0; i--)
        {
            MemberImpl member = loopMembers[i];
            if(member == null)
                continue;
            if(member.isLocal())
                continue;
            if(member.getState() == com.calbedor.infra.cluster.Member.State.LEFT)
            {
                deadlist.add(member);
                continue;
            }
            long times = tCurrent - member.getPulseTime();
            if(times > heartbeatTimeout)
            {
                member.setState(com.calbedor.infra.cluster.Member.State.FAILED);
                deadlist.add(member);
            } else
            if(times > heartbeatSuspect)
            {
                if(member.getState() == com.calbedor.infra.cluster.Member.State.NORMAL)
                {
                    member.setState(com.calbedor.infra.cluster.Member.State.SUSPECT);
                    sendAreYouOK(member);
                    s_logger.warn((new StringBuffer("Member suspect: ")).append(member).toString());
                }
            } else
            if(member.getState() == com.calbedor.infra.cluster.Member.State.SUSPECT)
            {
                member.setState(com.calbedor.infra.cluster.Member.State.NORMAL);
                s_logger.info((new StringBuffer("Member normal: ")).append(member).toString());
            }
        }

        MemberImpl member;
        // Removal and events come after the scan, so listMembers is replaced only once the
        // snapshot has been fully read. The event type follows the state recorded during the scan.
        if(deadlist.size() > 0)
        {
            for(Iterator itr = deadlist.iterator(); itr.hasNext();)
            {
                member = (MemberImpl)itr.next();
                if(member == null)
                    continue;
                if(member.isLocal())
                    continue;
                if(!removeMember(member))
                    return;
                if(member.getState() == com.calbedor.infra.cluster.Member.State.LEFT)
                    fireMemberLeft(member);
                else
                if(member.getState() == com.calbedor.infra.cluster.Member.State.FAILED)
                    fireMemberFailed(member);
            }

        }
        deadlist.clear();
        deadlist = null;
    }

    /**
     * Asks a suspect member directly for a heartbeat; its reply refreshes pulseTime through
     * receiveHeartBeat.
     */
    void sendAreYouOK(Member member)
    {
        MemberMessage message = new MemberMessage();
        message.setMinorId(8);
        message.setFromGUID(localMember._guid());
        context.send(message, member);
    }

    void receiveAreYouOK(Member sender)
    {
        s_logger.info((new StringBuffer("Receive Are You OK from: ")).append(sender).toString());
        sendHeartBeat(sender);
    }

    /**
     * Registers the member in allMembers keyed by GUID. A GUID that is already present is logged
     * as fatal and rejected. The local member goes only into the map and returns false. A remote
     * member is appended to a new copy of listMembers, and true tells dealFresh to fire
     * memberJoined.
     */
    private final boolean addMember(MemberImpl member)
    {
        if(allMembers.containsKey(member._guid()))
        {
            s_logger.fatal((new StringBuffer("Member already in list, member:")).append(member).toString());
            return false;
        }
        allMembers.put(member._guid(), member);
        if(member.isLocal())
        {
            return false;
        } else
        {
            MemberImpl oldArray[] = listMembers;
            int oldLength = oldArray != null ? oldArray.length : 0;
            MemberImpl newArray[] = new MemberImpl[oldLength + 1];
            if(oldLength > 0)
                System.arraycopy(oldArray, 0, newArray, 0, oldLength);
            newArray[oldLength] = member;
            listMembers = newArray;
            return true;
        }
    }

    /**
     * Matches entries in listMembers by GUID. For example, removing B from [A, B, C] gives [A, C].
     * When one entry or none remains, listMembers becomes null instead of an empty array, which
     * checkDead and hasMember both treat as having no members.
     */
    private final boolean removeMember(MemberImpl member)
    {
        if(!allMembers.containsKey(member._guid()))
        {
            s_logger.fatal((new StringBuffer("Member not in list, member:")).append(member).toString());
            return false;
        }
        allMembers.remove(member._guid());
        if(member.isLocal())
            return false;
        MemberImpl oldArray[] = listMembers;
        int oldLength = oldArray != null ? oldArray.length : 0;
        if(oldLength <= 1)
        {
            listMembers = null;
            return true;
        }
        MemberImpl newArray[] = new MemberImpl[oldLength - 1];
        int newIndex = 0;
        for(int oldIndex = 0; oldIndex < oldLength; oldIndex++)
        {
            MemberImpl oldMember = oldArray[oldIndex];
            if(!oldMember._guid().equals(member._guid()))
                newArray[newIndex++] = oldMember;
        }

        listMembers = newArray;
        return true;
    }

    /**
     * Each listener's failure is caught and logged so the remaining listeners are still told; the
     * same holds for the joined and left events below.
     */
    protected void fireMemberFailed(Member member)
    {
        s_logger.info((new StringBuffer("Member failed: ")).append(member).toString());
        MemberListener listeners[] = memberListeners;
        if(listeners == null || listeners.length <= 0)
            return;
        int length = listeners.length;
        for(int i = 0; i < length; i++)
        {
            MemberListener listener = listeners[i];
            if(listener == null)
                continue;
            try
            {
                listener.memberFailed(member);
            }
            catch(Throwable e)
            {
                s_logger.error("Error on memberFailed", e);
            }
        }

    }

    protected void fireMemberJoined(Member member)
    {
        s_logger.info((new StringBuffer("Member joined: ")).append(member).toString());
        MemberListener listeners[] = memberListeners;
        if(listeners == null || listeners.length <= 0)
            return;
        int length = listeners.length;
        for(int i = 0; i < length; i++)
        {
            MemberListener listener = listeners[i];
            if(listener == null)
                continue;
            try
            {
                listener.memberJoined(member);
            }
            catch(Throwable e)
            {
                s_logger.error("Error on memberJoined", e);
            }
        }

    }

    protected void fireMemberLeft(Member member)
    {
        s_logger.info((new StringBuffer("Member left: ")).append(member).toString());
        MemberListener listeners[] = memberListeners;
        if(listeners == null || listeners.length <= 0)
            return;
        int length = listeners.length;
        for(int i = 0; i < length; i++)
        {
            MemberListener listener = listeners[i];
            if(listener == null)
                continue;
            try
            {
                listener.memberLeft(member);
            }
            catch(Throwable e)
            {
                s_logger.error("Error on memberLeft", e);
            }
        }

    }

    /**
     * Looks the GUID up in allMembers, then in freshmen, and prepares the member's transport. A
     * freshman still in SYN_RECV becomes NORMAL, and runow is called on the membership thread so
     * dealFresh can promote it. An unknown GUID gives null.
     */
    public final MemberImpl memberArrive(String guid)
    {
        MemberImpl member = null;
        member = (MemberImpl)allMembers.get(guid);
        if(member != null)
        {
            member.prepareTransport();
            return member;
        }
        member = (MemberImpl)freshmen.get(guid);
        if(member != null)
        {
            member.prepareTransport();
            if(member.getState() == com.calbedor.infra.cluster.Member.State.SYN_RECV)
                member.setState(com.calbedor.infra.cluster.Member.State.NORMAL);
            threadMemberShip.runow();
            return member;
        } else
        {
            return null;
        }
    }

    /**
     * Returns the live copy-on-write array of remote members only; it may be null, and the local
     * member is never in it.
     */
    public final MemberImpl[] membersArray()
    {
        return listMembers;
    }

    /**
     * Counts only remote members, unlike count, which includes the local member held in
     * allMembers.
     */
    public boolean hasMember()
    {
        if(listMembers == null || listMembers.length < 1)
            return false;
        else
            return true;
    }

    /**
     * Iterates allMembers values, the local member included; remove does nothing, so the map
     * cannot be changed through this iterator.
     */
    public Iterator members()
    {
        return new Iterator() {

                Iterator itr;

                public void remove()
                {
                }

                public Object next()
                {
                    return itr.next();
                }

                public boolean hasNext()
                {
                    return itr.hasNext();
                }

                {
                    itr = allMembers.values().iterator();
                }
            };
    }

    public Member member()
    {
        return localMember;
    }

    public int count()
    {
        return allMembers.size();
    }

    public Member find(String name)
    {
        // The concurrent map refuses a null key; a null GUID (e.g. a stored message without one)
        // finds no member, as before.
        if(name == null)
            return null;
        return (Member)allMembers.get(name);
    }

    /**
     * Looks the member up by its GUID, so any object carrying the same GUID finds the stored
     * instance.
     */
    public Member find(Member member)
    {
        return find(member._guid());
    }

    public final int getHeartbeatSuspect()
    {
        // Returns milliseconds, not the cycle count the setter takes.
        return heartbeatSuspect;
    }

    // argument is a number of heartbeat cycles
    public final void setHeartbeatSuspect(int heartbeatSuspect)
    {
        // Non-positive values are ignored. For example, 5 cycles become 2500 ms.
        if(heartbeatSuspect > 0)
            this.heartbeatSuspect = heartbeatSuspect * 500;
    }

    public final int getHeartbeatTimeout()
    {
        return heartbeatTimeout;
    }

    // argument is a number of heartbeat cycles
    public final void setHeartbeatTimeout(int heartbeatTimeout)
    {
        // Non-positive values are ignored. For example, 60 cycles become 30000 ms.
        if(heartbeatTimeout > 0)
            this.heartbeatTimeout = heartbeatTimeout * 500;
    }
    
    private static final int HEARTBEAT_CYCLE = 500;
	private static final int HEARTBEAT_SUSPECT = 2500;

	private int heartbeatSuspect;

	private static final int HEARTBEAT_TIMEOUT = 30000;

	private int heartbeatTimeout;

	private final HeartBeat threadHeartBeat;

	private final MemberShip threadMemberShip;

	private ClusterContext context;

	/**
	 * Members whose handshake reached this node, keyed by GUID, waiting for dealFresh to move them
	 * into allMembers.
	 */
	private final Map freshmen;

	/**
	 * Pending handshakes as SYN entries keyed by the remote GUID. They are added on a first
	 * heartbeat and removed on an accepted, a declare from a known member, or expiry in dealQueue.
	 */
	private final Map synQueue;

	/**
	 * Keyed by source host address string; receiveHeartBeat drops heartbeats from any host present
	 * here before starting a handshake.
	 */
	private final Map denyList;

	/**
	 * Every admitted member keyed by GUID, the local member included.
	 */
	private final Map allMembers;

	/**
	 * Remote members only, replaced as a whole on each add or remove. A reader that copies the
	 * reference once sees a stable array.
	 */
	private MemberImpl listMembers[];

	private final MemberImpl localMember;

	private MemberListener memberListeners[];

	private final Object memberListenersMutex;

	/**
	 * True when the config lists brother addresses; heartbeats and welcomes are then sent to
	 * explicit targets.
	 */
	private boolean m_zBrotherConfiged;

}
