/*
 * Coordinates ownership of named tokens across cluster members, keeping a local map from token
 * name to TokenImpl and a map from name to listener lists. Claiming a token takes two phases: a
 * create request is queued, a daemon thread sends it to the other members with acks required, and
 * if every ack says true and local listeners agree, an owned message announces the claim. Incoming
 * create and owned messages are answered or recorded, and listeners see each ownership change
 * through onEvent. start must run before most other calls, since it builds the maps, the queue and
 * the sender thread.
 */
package com.calbedor.infra.cluster.locks;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import com.calbedor.infra.cluster.ACK;
import com.calbedor.infra.cluster.ClusterContext;
import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.MemberManager;
import com.calbedor.infra.cluster.Startable;
import com.calbedor.infra.cluster.Token;
import com.calbedor.infra.cluster.TokenEvent;
import com.calbedor.infra.cluster.TokenListener;
import com.calbedor.infra.cluster.TokenManager;
import com.calbedor.infra.cluster.ack.ACKMessage;
import com.calbedor.infra.cluster.impl.ClusterMessageQueue;
import com.calbedor.infra.cluster.locks.tokenevent.TokenDuplicatedEvent;
import com.calbedor.infra.cluster.locks.tokenevent.TokenOwnedEvent;
import com.calbedor.infra.cluster.locks.tokenevent.TokenReceivedEvent;
import com.calbedor.infra.cluster.locks.tokenevent.TokenSuspectEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TokenManagerImpl implements TokenManager, Startable
{
    private static final Logger s_logger = Logger.getLogger(TokenManagerImpl.class);

    /**
     * Token name to TokenImpl, holding both tokens this member owns and tokens it has learned
     * other members own.
     */
    private Map tokens;

    /**
     * Token name to a List of TokenListener; onEvent synchronizes on the list while it calls the
     * listeners.
     */
    private Map listeners;

    private ClusterContext context;

    /**
     * Create requests wait here until the sender thread takes them; sendTokenCreate(TokenMessage)
     * also puts refused requests back here.
     */
    private ClusterMessageQueue tokenCreateMessageQueue;

    private TokenMessageSender tokenCreateMessageSender;

    public final ClusterContext getClusterContext()
    {
        return this.context;
    }

    public final void setClusterContext(ClusterContext clusterContext)
    {
        this.context = clusterContext;
    }

    /**
     * Every field built here is used by receive, the membership callbacks, addListener and close,
     * so those calls fail with NullPointerException before start.
     */
    public void start()
    {
        this.tokens = new ConcurrentHashMap(8);
        this.listeners = new ConcurrentHashMap(4);
        this.tokenCreateMessageQueue = new ClusterMessageQueue(64);
        this.tokenCreateMessageSender = new TokenMessageSender();
        this.tokenCreateMessageSender.startup();
    }

    public void close()
    {
        this.tokens.clear();
        this.listeners.clear();
        // terminate only clears the running flag, so the sender thread exits after its current
        // request or sleep and logs how many queued requests it drops.
        this.tokenCreateMessageSender.terminate();
    }

    public void prepare()
    {

    }

    public int getAcceptedMessage()
    {
        return TokenMessage.MAJOR_MESSAGE_ID;
    }

    public void receive(ClusterMessage msg, Member sender)
    {
        if ((msg == null) || (!(msg instanceof TokenMessage)))
        {
            return;
        }

        TokenMessage message = (TokenMessage) msg;

        // The minor id selects the phase: create asks for a vote, owned announces the winner, and
        // pass is only logged.
        switch (message.getMinorId())
        {
            case TokenMessage.MINOR_CREATE:
                receiveTokenCreate(message, sender);
                break;
            case TokenMessage.MINOR_OWNED:
                receiveTokenOwned(message, sender);
                break;
            case TokenMessage.MINOR_PASS:
                s_logger.info("TODO: token pass not implement.");
                break;
            default:
                s_logger.warn(
                        new StringBuffer("Unknown minor message id: ").append(message.getMinorId()).toString());
        }
    }

    public void memberFailed(Member member)
    {
        // A suspect event lets listeners veto the takeover. With no listeners onEvent returns true
        // and the takeover goes ahead. If any listener returns false, the token stays mapped to
        // the failed member and a warning is logged.
        Iterator itr = this.tokens.values().iterator();
        while (itr.hasNext())
        {
            TokenImpl token = (TokenImpl) itr.next();
            if (token.isOwnedBy(member))
            {
                TokenSuspectEvent event = new TokenSuspectEvent(this.context);
                event.setSource(member);
                event.setToken(token);

                boolean takeOver = onEvent(event);

                if (takeOver)
                {
                    s_logger.info(new StringBuffer("taking over token: ").append(token).toString());
                    // Dropping the entry before queuing means a refused create finds no mapping in
                    // sendTokenCreate and is requeued instead of abandoned.
                    this.tokens.remove(token.getName());
                    sendTokenCreate(token);
                }
                else
                {

                    s_logger.warn(new StringBuffer().append(member).append(
                            " failed arrvied. But it seems alive for service.").toString());
                }
            }
        }
    }

    public void memberJoined(Member member)
    {
        // A new member learns about each token this member owns through direct owned messages.
        this.sendOwnedTokens(member);
    }

    public void memberLeft(Member member)
    {
        this.takeOverTokenIfNeed(member);
    }

    /**
     * Synchronized so that two callers registering for the same new name do not each create a list
     * and lose a listener.
     */
    public synchronized void addListener(String tokenName, TokenListener listener)
    {
        List list = (List) this.listeners.get(tokenName);
        if (list == null)
        {
            list = new ArrayList(4);
            this.listeners.put(tokenName, list);
        }
        list.add(listener);

        // For an unknown name a create request is queued and the listener hears the outcome later
        // through onEvent. For a known name the listener is told at once with a received event
        // whose source is the owner found by GUID, which is null if find does not know it. The
        // listener's return value is not used here.
        TokenImpl token = (TokenImpl) this.tokens.get(tokenName);
        if (token == null)
        {
            token = new TokenImpl(tokenName);
            this.sendTokenCreate(token);
            return;
        }
        else
        {
            TokenReceivedEvent event = new TokenReceivedEvent(this.context);
            event.setSource(this.context.getMemberManager().find(token.getOwnerGUID()));
            event.setToken(token);
            listener.actionPerformed(event);
        }
    }

    /**
     * Unlike memberFailed, the tokens of a departing member are reclaimed without asking
     * listeners.
     */
    private void takeOverTokenIfNeed(Member member)
    {
        Iterator itr = this.tokens.values().iterator();
        while (itr.hasNext())
        {
            TokenImpl token = (TokenImpl) itr.next();
            if (token.isOwnedBy(member))
            {
                this.tokens.remove(token.getName());
                this.sendTokenCreate(token);
            }
        }
    }

    /**
     * Only queues the request; the sender thread does the network exchange, so callers do not wait
     * for acks.
     */
    private void sendTokenCreate(TokenImpl token)
    {
        TokenMessage message = new TokenMessage();
        message.setMinorId(TokenMessage.MINOR_CREATE);
        message.setTokenName(token.getName());
        this.tokenCreateMessageQueue.put(message);
    }

    /**
     * Runs on the sender thread, so the next queued request is not taken until this one returns.
     * Success needs every ack value to equal Boolean.TRUE, and the loop stops at the first
     * refusal. Example: results true, false, true; the second sets ok to false, the third is never
     * read, and the request is requeued unless the name is now mapped. If results yields nothing,
     * ok stays true and the claim proceeds.
     */
    private void sendTokenCreate(TokenMessage message)
    {
        message.setNeedACK(true);
        this.context.send(message);
        ACK ack = message.getWaitACK();
        ack.waitFor();
        Iterator itr = ack.results();
        boolean ok = true;

        Object expected = Boolean.TRUE;
        TokenImpl token = new TokenImpl(message.getTokenName());
        ACK.Result result;

        while (itr.hasNext() && ok)
        {
            result = (ACK.Result) itr.next();
            ok = expected.equals(result.getValue());
            if ((!ok) && s_logger.isDebugEnabled())
            {
                s_logger.debug(new StringBuffer().append(result.getMember()).append(
                        "said no to your token created. Token=").append(token).toString());
            }
        }

        if (ok)
        {
            Member localMember = this.context.getMemberManager().member();

            TokenOwnedEvent event = new TokenOwnedEvent(this.context);
            event.setSource(localMember);
            event.setToken(token);
            // Local listeners get the final veto. If any refuses, the token is neither announced
            // nor recorded, and the request is not requeued.
            boolean owned = onEvent(event);

            if (owned)
            {
                // The request object is reused as the owned announcement, sent without acks.
                message.setNeedACK(false);
                message.setMinorId(TokenMessage.MINOR_OWNED);
                context.send(message);

                token.setOwnerGUID(localMember._guid());
                this.tokens.put(token.getName(), token);
            }
        }
        else
        {
            // retry later unless another member has taken the token meanwhile
            if (this.tokens.containsKey(token.getName()))
            {
                return;
            }
            else
            {
                // Requeued for the sender thread to try again.
                this.tokenCreateMessageQueue.put(message);
            }
        }
    }

    private void receiveTokenCreate(TokenMessage message, Member sender)
    {
        String tokenName = message.getTokenName();
        Token token = (Token) this.tokens.get(tokenName);
        boolean createAble = false;
        // A known name is re-created only for its current owner. For an unowned name the answer is
        // true only when the sender's GUID sorts after this member's by String.compareTo: a
        // request from "b" reaching "a" gets true, and one from "a" reaching "b" gets false. So a
        // sender gets all true only if its GUID is greater than that of every member that replies.
        if (token == null)
        {
            // nobody owns it yet: the member with the greater GUID wins
            createAble = sender._guid().compareTo(this.context.getMemberManager().member()._guid()) > 0;
        }
        else
        {
            createAble = token.isOwnedBy(sender);
        }

        ACKMessage ack = new ACKMessage();
        // The ack carries the request's sequence number so the sender's ACK can be matched to it.
        ack.setAckFor(message.getSequence());
        ack.setValue(createAble);

        this.context.send(ack, sender);
    }

    private void sendOwnedTokens(Member receiver)
    {
        Member localMember = this.context.getMemberManager().member();
        Iterator itr = this.tokens.values().iterator();
        TokenImpl token;
        while (itr.hasNext())
        {
            token = (TokenImpl) itr.next();
            if (token.isOwnedBy(localMember))
            {
                TokenMessage message = new TokenMessage();
                message.setMinorId(TokenMessage.MINOR_OWNED);
                message.setTokenName(token.getName());
                this.context.send(message, receiver);
            }
        }
    }

    /**
     * Accepts the sender as owner unless this member owns the name or another member that
     * memberManager still finds does. In those two cases listeners get a duplicated event, their
     * answer is ignored, and the map is left unchanged.
     */
    private void receiveTokenOwned(TokenMessage message, Member sender)
    {
        TokenImpl token = new TokenImpl(message.getTokenName());

        TokenImpl tokenOwned = (TokenImpl) this.tokens.get(token.getName());
        if (tokenOwned != null)
        {
            MemberManager memberManager = this.context.getMemberManager();
            if (tokenOwned.isOwnedBy(memberManager.member()))
            {
                s_logger.fatal(new StringBuffer("System error. ").append(sender).append(
                        " said he owned the token that I owned. Token=").append(token).toString());
                TokenDuplicatedEvent dupEvent = new TokenDuplicatedEvent(this.context);
                dupEvent.setSource(memberManager.member());
                dupEvent.setToken(tokenOwned);
                onEvent(dupEvent);
                return;
            }

            // A recorded owner that memberManager no longer finds is replaced by the sender, and
            // so is an entry the sender already owned.
            String ownerGUID = tokenOwned.getOwnerGUID();
            if (!sender._guid().equals(ownerGUID))
            {
                Member owner = memberManager.find(ownerGUID);
                if (owner != null)
                {
                    String msg = new StringBuffer("What's up? ").append(sender).append(
                            " said he owned the token that owned by ").append(owner).toString();
                    msg += ", ignore it anyway. Token=" + token;
                    s_logger.warn(msg);
                    TokenDuplicatedEvent dupEvent = new TokenDuplicatedEvent(this.context);
                    dupEvent.setSource(memberManager.member());
                    dupEvent.setToken(tokenOwned);
                    onEvent(dupEvent);
                    
                    return;
                }
            }

            // A fresh TokenImpl replaces the old entry, so the map holds the same object that the
            // received event carries.
            this.tokens.remove(token.getName());
        }

        token.setOwnerGUID(sender._guid());
        this.tokens.put(token.getName(), token);
        TokenReceivedEvent event = new TokenReceivedEvent(this.context);
        event.setSource(sender);
        event.setToken(token);
        onEvent(event);
    }

    /**
     * Calls the listeners registered for the token's name in order and stops at the first that
     * returns false. The result is true when none refuses or none are registered. size is read
     * once, so a listener added during the loop is not called this time.
     */
    private boolean onEvent(TokenEvent event)
    {
        List list = (List) listeners.get(event.getToken().getName());

        if (list != null)
        {
            boolean ok = true;
            synchronized (list)
            {
                for (int i = 0, size = list.size(); i < size && ok; i++)
                {
                    ok = ((TokenListener) list.get(i)).actionPerformed(event);
                }
            }
            return ok;
        }
        return true;
    }

    public Token getToken(String tokenName)
    {
        TokenImpl token = (TokenImpl) this.tokens.get(tokenName);
        return token;
    }

    /**
     * The iterator runs over the live map values, not a copy.
     */
    public Iterator tokens()
    {
        return this.tokens.values().iterator();
    }

    /**
     * A single daemon thread that drains the create queue; being a daemon, it does not keep the
     * JVM alive.
     */
    private class TokenMessageSender implements Runnable
    {
        private boolean running;

        public TokenMessageSender()
        {
            this.running = true;
        }

        public void startup()
        {
            Thread t = new Thread(this, "TokenCreateMessageSender");
            t.setDaemon(true);
            t.start();
        }

        public void run()
        {
            TokenMessage msg;
            while (running)
            {
                // A null from get is treated as an empty queue and answered with a 10 ms sleep
                // before polling again.
                msg = (TokenMessage) TokenManagerImpl.this.tokenCreateMessageQueue.get();
                if (msg == null)
                {
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (Throwable e)
                    {

                    }
                }
                else
                {
                    // An exception thrown from sendTokenCreate ends run and, with it, this thread.
                    TokenManagerImpl.this.sendTokenCreate(msg);
                }
            }

            if (TokenManagerImpl.this.tokenCreateMessageQueue.size() > 0)
            {
                s_logger.warn(new StringBuffer("Terminating, drop messages:").append(
                        TokenManagerImpl.this.tokenCreateMessageQueue.size()).toString());
            }
        }

        private void terminate()
        {
            this.running = false;
        }
    }
}
