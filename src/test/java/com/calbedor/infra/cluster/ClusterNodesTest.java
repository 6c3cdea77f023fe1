package com.calbedor.infra.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calbedor.infra.cluster.impl.ClusterContextImpl;
import com.calbedor.infra.cluster.impl.ExtensionMessage;
import com.calbedor.infra.cluster.io.FilterStreamReader;
import com.calbedor.infra.cluster.io.FilterStreamWriter;
import com.calbedor.infra.cluster.member.MemberManagerImpl;
import com.calbedor.infra.cluster.util.ClusterSessionFilterImplDemo;
import com.calbedor.infra.cluster.util.ClusterStartup;
import com.calbedor.infra.session.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.mutable.MutableInt;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two nodes in this JVM, each built as main.Main builds it (ClusterConfig loaded from a settings
 * file, ClusterContextImpl started), on loopback; a third node joins in the last test. The token
 * test stops the token owner, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterNodesTest
{
    private static final String TOKEN = "k2.token";
    private static ClusterContextImpl[] nodes = new ClusterContextImpl[2];
    private static List<String>[] calls = new List[] {new CopyOnWriteArrayList<String>(), new CopyOnWriteArrayList<String>()};
    private static Server web;
    private static ClusterTestNodes set;
    private static String sessionId;

    @BeforeClass
    public static void startNodes() throws Exception
    {
        set = new ClusterTestNodes("127.0.0.21", "127.0.0.22", "127.0.0.23");
        Thread[] starting = new Thread[2];
        for (int i = 0; i < 2; i++)
        {
            ClusterConfig config = new ClusterConfig();
            config.load(set.writeConfig(i, ClusterTestNodes.tempDir("node" + i)));
            final ClusterContextImpl node = new ClusterContextImpl();
            node.setConfig(config);
            final List<String> seen = calls[i];
            // an extension that records each call and answers it
            node.getExtensionManager().addExtension(new Extension()
            {
                public String getExtensionId()
                {
                    return "k2.echo";
                }

                public Object callByCluster(Object param, Member sender)
                {
                    seen.add(param + " from " + sender.getName());
                    return "echo:" + param;
                }
            });
            nodes[i] = node;
            starting[i] = new Thread(node::start);
            starting[i].start();
        }
        for (Thread t : starting)
        {
            t.join();
        }
        assertTrue("nodes did not join", waitUntil(20000, () -> other(0) != null && other(1) != null));
    }

    @AfterClass
    public static void stopNodes() throws Exception
    {
        if (web != null) web.stop();
        for (ClusterContextImpl node : nodes)
        {
            if (node != null) node.close();
        }
    }

    /** The member that node i knows as the other node. */
    private static Member other(int i)
    {
        String name = "node" + (1 - i);
        for (Iterator itr = nodes[i].getMemberManager().members(); itr.hasNext();)
        {
            Member m = (Member) itr.next();
            if (name.equals(m.getName())) return m;
        }
        return null;
    }

    private static boolean waitUntil(long millis, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** A message carrying an extension call goes from node 0 to node 1 and is acknowledged with the answer. */
    @Test
    public void messageAndExtensionCallAreAcknowledged() throws Exception
    {
        ExtensionMessage message = new ExtensionMessage();
        message.setExtensionId("k2.echo");
        message.setArguments("hello");
        message.setNeedACK(true);
        nodes[0].send(message, other(0));
        ACK ack = message.getWaitACK();
        assertTrue(ack.waitFor(1, 10000));
        assertEquals(ACK.State.FINISH, ack.state());
        assertEquals("echo:hello", ack.result(0).getValue());
        assertEquals("node1", ack.result(0).getMember().getName());
        assertEquals("[hello from node0]", calls[1].toString());
        assertTrue(calls[0].isEmpty());

        // the extension manager's own call, to every member, without an ACK
        nodes[1].getExtensionManager().sendToCluster("k2.echo", "back");
        assertTrue(waitUntil(10000, () -> calls[0].contains("back from node1")));
    }

    /** A stream gives back the values the cluster sends; a value of another library's class is refused. */
    @Test
    public void readerTakesTheClassesTheClusterSendsOnly() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FilterStreamWriter writer = new FilterStreamWriter(out);
        writer.write_object(new Object[] {Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), new Hashtable()});
        writer.write_object(new MutableInt(7));
        FilterStreamReader reader = new FilterStreamReader(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(4, ((Object[]) reader.read_object()).length);
        try
        {
            reader.read_object();
            fail("MutableInt read");
        }
        catch (InvalidClassException expected)
        {
        }
    }

    /** A session made and changed through node 0's session filter in a web container is seen on node 1. */
    @Test
    public void sessionMadeOnOneNodeIsSeenOnTheOther() throws Exception
    {
        ClusterStartup.setContext(nodes[0]);
        web = new Server();
        ServerConnector connector = new ServerConnector(web);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        web.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(ClusterSessionFilterImplDemo.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(UserServlet.class, "/user");
        web.setHandler(context);
        web.start();
        String base = "http://127.0.0.1:" + connector.getLocalPort() + "/user?name=";

        HttpURLConnection first = (HttpURLConnection) new URL(base + "alice").openConnection();
        String sessionId = read(first);
        String cookie = first.getHeaderField("Set-Cookie");
        assertTrue(cookie, cookie.startsWith("CSID=" + sessionId));

        Session replica = nodes[1].getSessionManager().getSessionContext().getSession(sessionId);
        assertNotNull(replica);
        assertTrue(waitUntil(5000, () -> "alice".equals(replica.getAttribute("user"))));

        // no name sets the attribute to null, which removes it on node 1 as well
        HttpURLConnection removal = (HttpURLConnection) new URL(base.substring(0, base.indexOf('?'))).openConnection();
        removal.setRequestProperty("Cookie", "CSID=" + sessionId);
        assertEquals(sessionId, read(removal));
        assertTrue(waitUntil(5000, () -> replica.getAttribute("user") == null));

        HttpURLConnection second = (HttpURLConnection) new URL(base + "bob").openConnection();
        second.setRequestProperty("Cookie", "CSID=" + sessionId);
        assertEquals(sessionId, read(second));
        assertTrue(waitUntil(5000, () -> "bob".equals(replica.getAttribute("user"))));
        ClusterNodesTest.sessionId = sessionId;
    }

    public static class UserServlet extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            req.getSession(true).setAttribute("user", req.getParameter("name"));
            resp.getWriter().print(req.getSession().getId());
        }
    }

    private static String read(HttpURLConnection c) throws IOException
    {
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes()).trim();
    }

    /** A token is claimed by one node, seen as that node's on the other, and passes over when its owner stops. */
    @Test
    public void z2TokenPassesToTheOtherNodeWhenItsOwnerStops() throws Exception
    {
        for (ClusterContextImpl node : nodes)
        {
            node.getTokenManager().addListener(TOKEN, evt -> true);
        }
        assertTrue(waitUntil(10000, () -> nodes[0].getTokenManager().getToken(TOKEN) != null
            && nodes[1].getTokenManager().getToken(TOKEN) != null));
        int owner = nodes[0].getTokenManager().getToken(TOKEN).isOwnedBy(nodes[0].getMemberManager().member()) ? 0 : 1;
        int survivor = 1 - owner;
        Member ownerMember = nodes[owner].getMemberManager().member();
        assertTrue(nodes[survivor].getTokenManager().getToken(TOKEN).isOwnedBy(other(survivor)));
        assertTrue(nodes[owner].getTokenManager().getToken(TOKEN).isOwnedBy(ownerMember));

        // the survivor gives up on a silent member after 3 s instead of 30 s
        ((MemberManagerImpl) nodes[survivor].getMemberManager()).setHeartbeatTimeout(6);
        nodes[owner].close();
        nodes[owner] = null;
        Member survivorMember = nodes[survivor].getMemberManager().member();
        assertTrue(waitUntil(TimeUnit.SECONDS.toMillis(20), () -> {
            Token token = nodes[survivor].getTokenManager().getToken(TOKEN);
            return token != null && token.isOwnedBy(survivorMember);
        }));
    }

    /** A node that joins later fetches the sessions of the running node in one transfer. */
    @Test
    public void z3NodeJoiningLaterGetsTheSessions() throws Exception
    {
        ClusterConfig config = new ClusterConfig();
        config.load(set.writeConfig(2, ClusterTestNodes.tempDir("node2")));
        ClusterContextImpl late = new ClusterContextImpl();
        late.setConfig(config);
        late.start();
        try
        {
            assertTrue(waitUntil(20000, () -> late.getSessionManager().getSessionContext().getSession(sessionId) != null));
            Session s = late.getSessionManager().getSessionContext().getSession(sessionId);
            assertEquals("bob", s.getAttribute("user"));
        }
        finally
        {
            late.close();
        }
    }
}
