package com.calbedor.infra.cluster;

import static org.junit.Assert.assertTrue;

import com.calbedor.infra.cluster.ClusterTestNodes.Program;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node program (main.Main, settings from /trswcmcluster.properties on its classpath) and the
 * console (shell.ClusterConsole, settings file as argument), each started as users start them, in
 * its own JVM, on loopback: nodes 0 and 1 run Main, nodes 2 and 3 the console.
 */
public class ClusterProgramsTest
{
    private static final String EXT = "K3";
    private static Program[] nodes = new Program[4];

    @BeforeClass
    public static void startNodes() throws Exception
    {
        ClusterTestNodes set = new ClusterTestNodes("127.0.0.11", "127.0.0.12", "127.0.0.13", "127.0.0.14");
        for (int i = 0; i < 4; i++)
        {
            File dir = ClusterTestNodes.tempDir("node" + i);
            File config = set.writeConfig(i, dir);
            nodes[i] = i < 2
                ? new Program(dir, "com.calbedor.infra.cluster.main.Main")
                : new Program(dir, "com.calbedor.infra.cluster.shell.ClusterConsole", config.getPath(), EXT);
        }
    }

    @AfterClass
    public static void stopNodes()
    {
        for (Program p : nodes)
        {
            if (p != null) p.stop();
        }
    }

    private static boolean joined(Program p, String name) throws InterruptedException
    {
        return p.awaitMatch(30000, Pattern.compile("Member joined: MemberImpl:\\{[^}]*name:" + name + ","));
    }

    /** K1: two nodes started by Main list each other as members. */
    @Test
    public void mainNodesJoinEachOther() throws Exception
    {
        assertTrue(nodes[0].output(), joined(nodes[0], "node1"));
        assertTrue(nodes[1].output(), joined(nodes[1], "node0"));
    }

    /** K3: the console's commands, run against the running nodes. */
    @Test
    public void consoleRunsItsCommands() throws Exception
    {
        Program console = nodes[2], other = nodes[3];
        assertTrue(console.output(), console.await(40000, "Welcome, you are using cluster console"));
        assertTrue(other.output(), other.await(40000, "Welcome, you are using cluster console"));

        console.type("help");
        assertTrue(console.output(), console.await(5000, "\tsendext\tsend extension message.", "\thelp\tlist the commands."));

        console.type("list");
        assertTrue(console.output(), console.await(5000, "name:node0,", "name:node1,", "name:node3,"));

        // sendext: count, interval, message, member ("" = every member)
        console.type("sendext", "1", "0", "hello-k3", "");
        assertTrue(other.output(), other.await(10000, "Ext:K3 call by:MemberImpl:{guid:", "name:node2,", "with:hello-k3"));

        // holdext: the console's extension waits 1 s before it answers a call from the other console
        console.type("holdext", "1");
        Thread.sleep(500);
        long sent = System.currentTimeMillis();
        other.type("sendext", "1", "0", "from-node3", "");
        assertTrue(console.output(), console.await(10000, "with:from-node3"));
        assertTrue(System.currentTimeMillis() - sent >= 1000);

        console.type("debugext", "debug", "tcpset");
        assertTrue(console.output(), console.await(5000, "DebugExt on.", "Debug on.", "TcpNoDelay, KeepAlive, ReuseAddress on."));

        // senddebug: count, interval, message; after 10 s it prints each debug message with its ACK delay
        console.type("senddebug", "1", "0", "dbg");
        assertTrue(console.output(), console.await(20000, "Debug message sended."));
        // the dump line: sent (sendDelay >= 0) and acknowledged (askDelay >= 0)
        assertTrue(console.output(), console.awaitMatch(15000, Pattern.compile("DebugMsg: seq=0, sendDelay=\\d+, askDelay=\\d+\n")));

        console.type("restart");
        assertTrue(console.output(), console.await(40000, "Restarting...", "Cluster context change state to RUNNING."));
        console.type("list");
        assertTrue(console.output(), console.await(20000, "name:node3,"));

        console.type("exit");
        assertTrue(console.output(), console.process.waitFor(20, TimeUnit.SECONDS));
    }
}
