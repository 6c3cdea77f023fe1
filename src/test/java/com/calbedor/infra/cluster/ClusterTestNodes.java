package com.calbedor.infra.cluster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Settings and processes for cluster nodes on loopback. Every node of a set has its own loopback
 * address (127.0.0.x) and names the others in cluster.brothers.hosts: the multicast listener drops
 * packets from its own address, so nodes sharing one address never hear each other's multicast.
 * Brothers are reached on the shared UDP port, chosen free on every address of the set.
 */
final class ClusterTestNodes
{
    private final String[] hosts;
    private final int udpPort;
    private final int multicastPort;
    private final int[] tcpPorts;

    ClusterTestNodes(String... hosts) throws IOException
    {
        this.hosts = hosts;
        this.udpPort = freeUdpPort(hosts);
        this.multicastPort = freeUdpPort(new String[] {"127.0.0.1"});
        this.tcpPorts = new int[hosts.length];
        for (int i = 0; i < hosts.length; i++)
        {
            try (ServerSocket s = new ServerSocket())
            {
                s.bind(new InetSocketAddress(hosts[i], 0));
                tcpPorts[i] = s.getLocalPort();
            }
        }
    }

    private static int freeUdpPort(String[] hosts) throws IOException
    {
        for (int attempt = 0; attempt < 50; attempt++)
        {
            int port;
            try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(hosts[0], 0)))
            {
                port = s.getLocalPort();
            }
            List<DatagramSocket> held = new ArrayList<>();
            try
            {
                for (String host : hosts)
                {
                    held.add(new DatagramSocket(new InetSocketAddress(host, port)));
                }
                return port;
            }
            catch (IOException busy)
            {
                // try another port
            }
            finally
            {
                for (DatagramSocket s : held)
                {
                    s.close();
                }
            }
        }
        throw new IOException("no UDP port free on all of the loopback addresses");
    }

    /** The cluster settings of node i, as a trswcmcluster.properties holds them. */
    Properties config(int i)
    {
        Properties p = new Properties();
        p.setProperty("cluster.memberName", "node" + i);
        p.setProperty("cluster.multicastAddress", "230.0.0.1");
        p.setProperty("cluster.multicastBind", "127.0.0.1");
        p.setProperty("cluster.multicastPort", String.valueOf(multicastPort));
        p.setProperty("cluster.multicastTTL", "0");
        p.setProperty("cluster.tcpListenAddress", hosts[i]);
        p.setProperty("cluster.tcpListenPort", String.valueOf(tcpPorts[i]));
        p.setProperty("cluster.udpListenAddress", hosts[i]);
        p.setProperty("cluster.udpListenPort", String.valueOf(udpPort));
        StringBuilder brothers = new StringBuilder();
        for (int j = 0; j < hosts.length; j++)
        {
            if (j != i)
            {
                brothers.append(brothers.length() > 0 ? "," : "").append(hosts[j]);
            }
        }
        p.setProperty("cluster.brothers.hosts", brothers.toString());
        return p;
    }

    /** Writes node i's settings to dir/trswcmcluster.properties and returns that file. */
    File writeConfig(int i, File dir) throws IOException
    {
        dir.mkdirs();
        File file = new File(dir, "trswcmcluster.properties");
        try (OutputStream out = new FileOutputStream(file))
        {
            config(i).store(out, null);
        }
        return file;
    }

    /**
     * A program run in its own JVM with the test classpath; its output is collected.
     */
    static final class Program
    {
        final Process process;
        private final StringBuffer output = new StringBuffer();
        /** Output length when input was last typed: await looks only at what came after. */
        private volatile int mark;

        Program(File classpathHead, String mainClass, String... args) throws IOException
        {
            List<String> cmd = new ArrayList<>();
            cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            cmd.add("-cp");
            cmd.add(classpathHead.getPath() + File.pathSeparator + System.getProperty("java.class.path"));
            cmd.add("-Dlog4j.configuration=cluster/log4j-node.properties");
            cmd.add(mainClass);
            for (String a : args)
            {
                cmd.add(a);
            }
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
                {
                    String line;
                    while ((line = in.readLine()) != null)
                    {
                        output.append(line).append('\n');
                    }
                }
                catch (IOException ignore)
                {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        String output()
        {
            return output.toString();
        }

        /**
         * Waits until the output since the last typed input holds every text given; returns
         * whether it did in time.
         */
        boolean await(long millis, String... texts) throws InterruptedException
        {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end)
            {
                String out = output().substring(mark);
                boolean all = true;
                for (String t : texts)
                {
                    all &= out.contains(t);
                }
                if (all)
                {
                    return true;
                }
                Thread.sleep(100);
            }
            return false;
        }

        /** Waits until the whole output matches the pattern somewhere; returns whether it did in time. */
        boolean awaitMatch(long millis, Pattern pattern) throws InterruptedException
        {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end)
            {
                if (pattern.matcher(output()).find())
                {
                    return true;
                }
                Thread.sleep(100);
            }
            return false;
        }

        /** Types lines on the program's standard input. */
        void type(String... lines) throws IOException
        {
            mark = output.length();
            OutputStream in = process.getOutputStream();
            for (String line : lines)
            {
                in.write((line + "\n").getBytes());
            }
            in.flush();
        }

        void stop()
        {
            process.destroyForcibly();
        }
    }

    static File tempDir(String name) throws IOException
    {
        return Files.createTempDirectory(name).toFile();
    }
}
