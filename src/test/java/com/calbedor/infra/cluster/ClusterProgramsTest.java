package com.calbedor.infra.cluster;

import static org.junit.Assert.assertTrue;

import com.calbedor.infra.cluster.ClusterTestNodes.Program;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node program and the console started as the README starts them, each in its own JVM: node1 by
 * main.Main with the classpath's own /trswcmcluster.properties (src/main/resources), the console node2
 * by shell.ClusterConsole with src/test/resources/cluster/trswcmcluster-node2.properties, and a second
 * console node3 on 127.0.0.3 with the same ports, to receive node2's extension calls.
 */
public class ClusterProgramsTest
{
    private static final String EXT = "K3";
    private static Program[] nodes = new Program[3];

    @BeforeClass
    public static void startNodes() throws Exception
    {
        File node2 = new File("src/test/resources/cluster/trswcmcluster-node2.properties");
        Properties node3 = new Properties();
        try (InputStream in = new FileInputStream(node2))
        {
            node3.load(in);
        }
        node3.setProperty("cluster.memberName", "node3");
        node3.setProperty("cluster.tcpListenAddress", "127.0.0.3");
        node3.setProperty("cluster.udpListenAddress", "127.0.0.3");
        node3.setProperty("cluster.brothers.hosts", "127.0.0.1,127.0.0.2");
        File dir = ClusterTestNodes.tempDir("node3");
        File node3File = new File(dir, "trswcmcluster.properties");
        try (OutputStream out = new FileOutputStream(node3File))
        {
            node3.store(out, null);
        }
        File empty = ClusterTestNodes.tempDir("node1");
        nodes[0] = new Program(empty, "com.calbedor.infra.cluster.main.Main");
        nodes[1] = new Program(empty, "com.calbedor.infra.cluster.shell.ClusterConsole", node2.getPath(), EXT);
        nodes[2] = new Program(dir, "com.calbedor.infra.cluster.shell.ClusterConsole", node3File.getPath(), EXT);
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

    /** The node started by Main and the console list each other as members. */
    @Test
    public void nodeAndConsoleJoinEachOther() throws Exception
    {
        assertTrue(nodes[0].output(), joined(nodes[0], "node2"));
        assertTrue(nodes[1].output(), joined(nodes[1], "node1"));
    }

    /** The console's commands, run against the running nodes. */
    @Test
    public void consoleRunsItsCommands() throws Exception
    {
        Program console = nodes[1], other = nodes[2];
        assertTrue(console.output(), console.await(40000, "Welcome, you are using cluster console"));
        assertTrue(other.output(), other.await(40000, "Welcome, you are using cluster console"));

        console.type("help");
        assertTrue(console.output(), console.await(5000, "\tsendext\tsend extension message.", "\thelp\tlist the commands."));

        console.type("list");
        assertTrue(console.output(), console.await(5000, "name:node1,", "name:node3,"));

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
