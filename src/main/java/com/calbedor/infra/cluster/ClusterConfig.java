/*
 * Holds the settings of one cluster member: membership flags, multicast, TCP and UDP transport
 * addresses and tuning, session cookie and limit rules, and the addresses of members outside the
 * multicast range. Every field is read from an internal Properties store that load fills from a
 * file, URL or Properties object, keeping only keys that start with "cluster.". The constructor
 * runs load once with nothing, so each field starts at its default. Address strings stay as text
 * until an InetAddress getter resolves them once and caches the result, and "auto" lets the TCP
 * and UDP listeners share the multicast bind address, which itself falls back to the local host.
 */
package com.calbedor.infra.cluster;

import com.calbedor.infra.cluster.impl.transport.AddressByUDP;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ClusterConfig
{
    private static final Logger s_logger = Logger.getLogger(ClusterConfig.class);

    /**
     * Accumulates cluster.-prefixed keys across every load call; a key loaded earlier stays until
     * a later load supplies the same key, and each load re-derives every field from this store.
     */
    private final Properties configs = new Properties();

    private boolean enabled; // 是否激活集群
    private boolean master; // 是否为Master成员
    private String memberName; // 成员的名称，必须唯一，否则无法识别
    private String memberHost; // 成员的地址，必须唯一，否则无法识别

    private int magicNumber; // 标记消息是否属于某个集群

    /**
     * Cached result of resolving multicastBind; stays null until getInetMulticastBind runs, and
     * neither load nor setMulticastBind clears it.
     */
    private InetAddress inetMulticastBind; // 绑定网卡
    private String multicastBind; // 绑定网卡

    /**
     * Filled lazily by getInetMulticastAddress; changing multicastAddress afterwards does not
     * refresh it.
     */
    private InetAddress inetMulticastAddress; // MulticastAddress对应的InetAddress
    private String multicastAddress; // 组播的地址
    private int multicastPort; // 集群用的组播端口
    private int multicastThreadCount; // 处理多播数据的线程数目
    private int multicastTTL;

    /**
     * Resolved lazily; with tcpListenAddress "auto" it takes the same value as inetMulticastBind.
     */
    private InetAddress inetTCPListenAddress; // TCPListenAddress对应的InetAddress，监听的网卡
    private String tcpListenAddress; // TCP监听（同数据发送）的服务器地址
    private int tcpListenPort; // TCP监听（同数据发送）的服务器端口
    private int tcpBufferSize; // TCP缓冲区大小
    private int tcpSoTimeout; // TCP Socket超时时间
    private int tcpThreadCount; // TCP线程池中的线程数目

    /**
     * Resolved lazily under the same "auto" rule as the TCP listen address.
     */
    private InetAddress inetUDPListenAddress; // UDPListenAddress对应的InetAddress，监听的网卡
    private String udpListenAddress; // UDP监听（同数据发送）的服务器地址
    private int udpListenPort; // UDP监听（同数据发送）的服务器端口
    private int udpBufferSize; // UDP缓冲区大小
    private int udpSoTimeout; // UDP Socket超时时间
    private int udpThreadCount; // UDP线程池中的线程数目

    private String tracerDirectory;

    private String cookieName;
    private String cookiePath;
    private int cookieTLD; // 在ip情况下，Domain表示第多少个'.'之前的,在有域名的情况下，表示第几个层子域
    private String cookieDomain; // Cookie的域名

    private String balancerRoute; // 负载均衡的路由标识
    private String balancerSeparator; // 参数名和参数值的分隔符，典型为分号(';')或则"."

    private int sessionTimeout; // 会话无操作超时时间
    private int sessionLimit; // 会话数目,-1为不限制
    private String sessionUnlimitURI; // 不限制session的URI
    private int addressLimit; // 同一IP地址的会话最大个数
    private String addressSpecial; // 同一IP地址下有效的参数名

    /**
     * Built from cluster.brothers.hosts; a slot is null when its host failed to resolve, and the
     * array stays null if no load ever saw a nonblank host list.
     */
    private Address[] brotherAddresses; // 不在集群组播地址范围内的成员的地址

    private boolean tcpNoDelay; // 是否启用TCP_NODELAY
    private boolean keepAlive;
    private boolean reuseAddress;

    /**
     * Reads the file as a Properties file and merges it through load(Properties); any failure,
     * including a missing file or a bad number, is logged and swallowed, so the caller cannot tell
     * whether the settings changed.
     */
    public final void load(File file)
    {
        InputStream is = null;
        try
        {
            is = new FileInputStream(file);
            Properties props = new Properties();
            props.load(is);

            this.load(props);
        }
        catch (Exception e)
        {
            s_logger.error("Load cluster config failed, from file:" + file, e);
        }
        finally
        {
            // The stream is null when opening failed, so there is nothing to close; close failures
            // are ignored so they never reach the caller.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Exception ignore)
                {
                }
            }
        }
    }

    /**
     * Same flow as load(File), but the stream comes from url.openStream(), so any URL scheme the
     * JVM supports can be used.
     */
    public final void load(URL url)
    {
        InputStream is = null;
        try
        {
            is = url.openStream();
            Properties props = new Properties();
            props.load(is);

            this.load(props);
        }
        catch (Exception e)
        {
            s_logger.error("Load cluster config failed, from url:" + url, e);
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Exception ignore)
                {
                }
            }
        }
    }

    /**
     * Merges props into the store, then re-reads every field; null props just re-applies the
     * current store, which is how the constructor sets all defaults. Keys must be Strings, since
     * each is cast before the prefix check. A parse error (say cluster.tcpListenPort=abc) throws
     * out of this method after the fields above that key are already updated, and the bad text
     * remains in the store.
     */
    public final void load(Properties props)
    {
        if (props != null)
        {
            Iterator itr = props.keySet().iterator();
            while (itr.hasNext())
            {
                String key = (String) itr.next();
                // Only cluster.-prefixed keys are kept, so unrelated entries in a shared
                // properties file are ignored; the prefix check is case-sensitive.
                if (key.startsWith("cluster."))
                {
                    configs.setProperty(key, props.getProperty(key));
                }
            }
        }

        // Each field is re-read from the whole store, so a key absent from this and all earlier
        // loads falls back to its default here.
        this.enabled = getConfig("cluster.enabled", true);
        this.master = getConfig("cluster.master", true);

        this.memberName = getConfig("cluster.memberName");
        this.memberHost = getConfig("cluster.memberHost");

        // The (short) cast selects the short overload, so a configured value must be decimal text
        // within -32768..32767; the result then widens into the int field.
        this.magicNumber = getConfig("cluster.magicNumber", (short) 0x0101);

        // The literal "auto" is matched exactly, case-sensitive, by getInetMulticastBind.
        this.multicastBind = getConfig("cluster.multicastBind", "auto");

        this.multicastAddress = getConfig("cluster.multicastAddress", "230.0.0.1");
        this.multicastPort = getConfig("cluster.multicastPort", 54321);
        this.multicastThreadCount = getConfig("cluster.multicastThreadCount", 2);
        this.multicastTTL = getConfig("cluster.multicastTTL", 32);

        this.tcpListenAddress = getConfig("cluster.tcpListenAddress", "auto");
        this.tcpListenPort = getConfig("cluster.tcpListenPort", 54322);
        this.tcpBufferSize = getConfig("cluster.tcpBufferSize", 8196);
        this.tcpSoTimeout = getConfig("cluster.tcpSoTimeout", 5000);
        this.tcpThreadCount = getConfig("cluster.tcpThreadCount", 5);
        this.udpListenAddress = getConfig("cluster.udpListenAddress", "auto");
        this.udpListenPort = getConfig("cluster.udpListenPort", 54323);
        this.udpBufferSize = getConfig("cluster.udpBufferSize", 8196);
        this.udpSoTimeout = getConfig("cluster.udpSoTimeout", 5000);
        this.udpThreadCount = getConfig("cluster.udpThreadCount", 5);

        this.tracerDirectory = getConfig("cluster.tracerDirectory");

        this.cookieName = getConfig("cluster.session.cookieName", "CSID");
        this.cookiePath = getConfig("cluster.session.cookiePath", "/");
        this.cookieTLD = getConfig("cluster.session.cookieTLD", 2);
        // A null default picks the String overload, since null fits none of the primitive ones;
        // these fields stay null when unset.
        this.cookieDomain = getConfig("cluster.session.cookieDomain", null);
        this.balancerRoute = getConfig("cluster.session.balancerRoute", null);
        this.balancerSeparator = getConfig("cluster.session.balancerSeparator", null);
        this.sessionTimeout = getConfig("cluster.session.timeout", 1800);
        this.sessionLimit = getConfig("cluster.session.limit", -1);
        this.sessionUnlimitURI = getConfig("cluster.session.unimitURI", null);
        this.addressLimit = getConfig("cluster.session.addressLimit", -1);
        this.addressSpecial = getConfig("cluster.session.addressSpecial", null);

        this.keepAlive = getConfig("cluster.socket.keepAlive", false);
        this.reuseAddress = getConfig("cluster.socket.reuseAddress", false);
        this.tcpNoDelay = getConfig("cluster.socket.tcpNoDelay", false);

        // With an empty default and the trim check, a blank or whitespace-only list leaves
        // brotherAddresses untouched, keeping whatever an earlier load built.
        String brothers = getConfig("cluster.brothers.hosts", "");
        if (brothers != null && brothers.trim().length() > 0)
        {
            // Hosts are trimmed, so "a, b" looks up "b" without its leading space.
            String[] hosts = brothers.split(",");
            // One slot per comma-separated entry, so "a,b,c" gives length 3 even if some entries
            // fail to resolve.
            this.brotherAddresses = new Address[hosts.length];
            for (int i = 0, len = hosts.length; i < len; i++)
            {
                InetAddress inetAddress = null;
                try
                {
                    inetAddress = InetAddress.getByName(hosts[i].trim());
                }
                catch (UnknownHostException e)
                {
                    // !!! ignore it
                    s_logger.warn("UnknownHost:" + hosts[i]);
                    // Skipping leaves slot i null; for "a,bad,c" the result is [a, null, c], so
                    // readers of getBrotherAddresses must allow null entries.
                    continue;
                }
                // udpListenPort is assigned earlier in this method, so each brother uses the port
                // from the same load; moving this block above that line would use the previous
                // value.
                brotherAddresses[i] = new AddressByUDP(inetAddress, this.udpListenPort);
            }
        }
    }

    /**
     * Returns the raw stored text or null; unlike the typed overloads it has no default.
     */
    final String getConfig(String key)
    {
        return configs.getProperty(key);
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case; any other present value,
     * such as "yes" or "1", gives false rather than the default.
     */
    final boolean getConfig(String key, boolean zDefault)
    {
        String value = configs.getProperty(key);
        return value != null ? Boolean.valueOf(value) : zDefault;
    }

    /**
     * The value is parsed untrimmed, so text like "5 " or "abc" throws NumberFormatException out
     * of load.
     */
    final int getConfig(String key, int iDefault)
    {
        String value = configs.getProperty(key);
        return value != null ? Integer.parseInt(value) : iDefault;
    }

    /**
     * Short.parseShort rejects text outside the short range, such as 40000, with
     * NumberFormatException.
     */
    final short getConfig(String key, short iDefault)
    {
        String value = configs.getProperty(key);
        return value != null ? Short.parseShort(value) : iDefault;
    }

    /**
     * A key that is present always wins over the default, even when its value is empty.
     */
    final String getConfig(String key, String sDefault)
    {
        String value = configs.getProperty(key);
        return value != null ? value : sDefault;
    }

    /**
     * Runs load with no properties so every field holds its default before any file or URL is
     * loaded.
     */
    public ClusterConfig()
    {
        super();
        load((Properties) null);
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public final boolean isMaster()
    {
        return master;
    }

    public final void setMaster(boolean master)
    {
        this.master = master;
    }

    /**
     * Falls back to the host name when no name is set or it is empty, so two members on one host
     * without explicit names get the same name.
     */
    public final String getMemberName()
    {
        if (memberName != null && memberName.length() > 0)
        {
            return memberName;
        }
        return getMemberHost();
    }

    public final void setMemberName(String memberName)
    {
        this.memberName = memberName;
    }

    /**
     * Resolves and caches the local host name on first need; if lookup fails it returns
     * "HostNameError" without caching, so the next call retries.
     */
    public final String getMemberHost()
    {
        if (memberHost == null || memberHost.length() <= 0)
        {
            try
            {
                InetAddress localhost = InetAddress.getLocalHost();
                memberHost = localhost.getHostName();
            }
            catch (Exception e)
            {
                s_logger.error("Get local host name failed", e);
                return "HostNameError";
            }
        }
        return memberHost;
    }

    public final void setMemberHost(String memberHost)
    {
        this.memberHost = memberHost;
    }

    public int getMagicNumber()
    {
        return magicNumber;
    }

    public void setMagicNumber(int magicNumber)
    {
        this.magicNumber = magicNumber;
    }

    /**
     * Resolves multicastAddress once and caches it; a later setMulticastAddress or load has no
     * effect until setInetMulticastAddress(null) clears the cache. Throws UnknownHostException
     * when the text cannot be resolved.
     */
    public final InetAddress getInetMulticastAddress() throws UnknownHostException
    {
        if (this.inetMulticastAddress == null)
        {
            this.inetMulticastAddress = InetAddress.getByName(multicastAddress);
        }
        return this.inetMulticastAddress;
    }

    public final void setInetMulticastAddress(InetAddress inetMulticastAddress)
    {
        this.inetMulticastAddress = inetMulticastAddress;
    }

    public String getMulticastAddress()
    {
        return multicastAddress;
    }

    public void setMulticastAddress(String address)
    {
        this.multicastAddress = address;
    }

    /**
     * With "auto" it uses the local host address, otherwise it resolves multicastBind; either
     * result is cached like the multicast address.
     */
    public final InetAddress getInetMulticastBind() throws UnknownHostException
    {
        if (this.inetMulticastBind == null)
        {
            if ("auto".equals(multicastBind))
            {
                this.inetMulticastBind = getInetAutoAddress();
            }
            else
            {
                this.inetMulticastBind = InetAddress.getByName(multicastBind);
            }
        }
        return this.inetMulticastBind;
    }

    public final void setInetMulticastBind(InetAddress inetMulticastBind)
    {
        this.inetMulticastBind = inetMulticastBind;
    }

    public String getMulticastBind()
    {
        return multicastBind;
    }

    public void setMulticastBind(String bind)
    {
        this.multicastBind = bind;
    }

    public int getMulticastPort()
    {
        return multicastPort;
    }

    public void setMulticastPort(int port)
    {
        this.multicastPort = port;
    }

    public final int getMulticastThreadCount()
    {
        return this.multicastThreadCount;
    }

    public final void setMulticastThreadCount(int multicastThreadCount)
    {
        this.multicastThreadCount = multicastThreadCount;
    }

    public int getMulticastTTL()
    {
        return multicastTTL;
    }

    public void setMulticastTTL(int ttl)
    {
        multicastTTL = ttl;
    }

    /**
     * Any lookup failure is logged as fatal and rethrown unchecked, so "auto" paths fail with
     * RuntimeException rather than UnknownHostException.
     */
    public final InetAddress getInetAutoAddress()
    {
        try
        {
            return InetAddress.getLocalHost();
        }
        catch (Exception e)
        {
            s_logger.fatal("Get local host address failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * "auto" defers to getInetMulticastBind, so with all defaults the chain is TCP listen to
     * multicast bind to local host, and both end at the same address.
     */
    public final InetAddress getInetTCPListenAddress() throws UnknownHostException
    {
        if (this.inetTCPListenAddress == null)
        {
            if ("auto".equals(tcpListenAddress))
            {
                this.inetTCPListenAddress = getInetMulticastBind();
            }
            else
            {
                this.inetTCPListenAddress = InetAddress.getByName(this.tcpListenAddress);
            }
        }
        return this.inetTCPListenAddress;
    }

    public final void setInetTCPListenAddress(InetAddress inetTCPListenAddress)
    {
        this.inetTCPListenAddress = inetTCPListenAddress;
    }

    public final String getTCPListenAddress()
    {
        return tcpListenAddress;
    }

    public final void setTCPListenAddress(String tcpListenAddress)
    {
        this.tcpListenAddress = tcpListenAddress;
    }

    public final int getTCPListenPort()
    {
        return tcpListenPort;
    }

    public final void setTCPListenPort(int tcpListenPort)
    {
        this.tcpListenPort = tcpListenPort;
    }

    public final int getTCPBufferSize()
    {
        return tcpBufferSize;
    }

    public final void setTCPBufferSize(int tcpBufferSize)
    {
        this.tcpBufferSize = tcpBufferSize;
    }

    public final int getTCPSoTimeout()
    {
        return this.tcpSoTimeout;
    }

    public final void setTCPSoTimeout(int tcpSoTimeout)
    {
        this.tcpSoTimeout = tcpSoTimeout;
    }

    public final int getTCPThreadCount()
    {
        return this.tcpThreadCount;
    }

    public final void setTCPThreadCount(int tcpThreadCount)
    {
        this.tcpThreadCount = tcpThreadCount;
    }

    /**
     * Same rule as the TCP listener: "auto" reuses the multicast bind address, otherwise the
     * configured text is resolved and cached.
     */
    public final InetAddress getInetUDPListenAddress() throws UnknownHostException
    {
        if (this.inetUDPListenAddress == null)
        {
            if ("auto".equals(udpListenAddress))
            {
                this.inetUDPListenAddress = getInetMulticastBind();
            }
            else
            {
                this.inetUDPListenAddress = InetAddress.getByName(this.udpListenAddress);
            }
        }
        return this.inetUDPListenAddress;
    }

    public final void setInetUDPListenAddress(InetAddress inetUDPListenAddress)
    {
        this.inetUDPListenAddress = inetUDPListenAddress;
    }

    public final String getUDPListenAddress()
    {
        return udpListenAddress;
    }

    public final void setUDPListenAddress(String udpListenAddress)
    {
        this.udpListenAddress = udpListenAddress;
    }

    public final int getUDPListenPort()
    {
        return udpListenPort;
    }

    public final void setUDPListenPort(int udpListenPort)
    {
        this.udpListenPort = udpListenPort;
    }

    public final int getUDPBufferSize()
    {
        return udpBufferSize;
    }

    public final void setUDPBufferSize(int udpBufferSize)
    {
        this.udpBufferSize = udpBufferSize;
    }

    public final int getUDPSoTimeout()
    {
        return this.udpSoTimeout;
    }

    public final void setUDPSoTimeout(int udpSoTimeout)
    {
        this.udpSoTimeout = udpSoTimeout;
    }

    public final int getUDPThreadCount()
    {
        return this.udpThreadCount;
    }

    public final void setUDPThreadCount(int udpThreadCount)
    {
        this.udpThreadCount = udpThreadCount;
    }

    public final String getTracerDirectory()
    {
        return tracerDirectory;
    }

    public final void setTracerDirectory(String tracerDirectory)
    {
        this.tracerDirectory = tracerDirectory;
    }

    public final String getCookieName()
    {
        return cookieName;
    }

    public final void setCookieName(String cookieName)
    {
        this.cookieName = cookieName;
    }

    public String getCookiePath()
    {
        return cookiePath;
    }

    public void setCookiePath(String cookiePath)
    {
        this.cookiePath = cookiePath;
    }

    public final int getCookieTLD()
    {
        return this.cookieTLD;
    }

    public final void setCookieTLD(int cookieTLD)
    {
        this.cookieTLD = cookieTLD;
    }

    public final String getCookieDomain()
    {
        return this.cookieDomain;
    }

    public final void setCookieDomain(String cookieDomain)
    {
        this.cookieDomain = cookieDomain;
    }

    public final String getBalancerRoute()
    {
        return this.balancerRoute;
    }

    public final void setBalancerRoute(String balancerRoute)
    {
        this.balancerRoute = balancerRoute;
    }

    public final String getBalancerSeparator()
    {
        return this.balancerSeparator;
    }

    public final void setBalancerSeparator(String balancerSeparator)
    {
        this.balancerSeparator = balancerSeparator;
    }

    public final int getSessionTimeout()
    {
        return this.sessionTimeout;
    }

    public final void setSessionTimeout(int sessionTimeout)
    {
        this.sessionTimeout = sessionTimeout;
    }

    public final int getSessionLimit()
    {
        return this.sessionLimit;
    }

    public final void setSessionLimit(int sessionLimit)
    {
        this.sessionLimit = sessionLimit;
    }

    public final String getSessionUnlimitURI()
    {
        return this.sessionUnlimitURI;
    }

    public final void setSessionUnlimitURI(String sessionUnlimitURI)
    {
        this.sessionUnlimitURI = sessionUnlimitURI;
    }

    public final int getAddressLimit()
    {
        return this.addressLimit;
    }

    public final void setAddressLimit(int addressLimit)
    {
        this.addressLimit = addressLimit;
    }

    public final String getAddressSpecial()
    {
        return this.addressSpecial;
    }

    public final void setAddressSpecial(String addressSpecial)
    {
        this.addressSpecial = addressSpecial;
    }

    public final boolean getTcpNoDelay()
    {
        return this.tcpNoDelay;
    }

    public final void setTcpNoDelay(boolean tcpNoDelay)
    {
        this.tcpNoDelay = tcpNoDelay;
    }

    public final boolean getKeepAlive()
    {
        return this.keepAlive;
    }

    public final void setKeepAlive(boolean keepAlive)
    {
        this.keepAlive = keepAlive;
    }

    public final boolean getReuseAddress()
    {
        return this.reuseAddress;
    }

    public final void setResuseAddress(boolean reuseAddress)
    {
        this.reuseAddress = reuseAddress;
    }

    /**
     * Returns the array itself, not a copy, so changes made by a caller are seen by this config.
     */
    public final Address[] getBrotherAddresses()
    {
        return this.brotherAddresses;
    }

    /**
     * Stores the caller's array as given; null slots are kept.
     */
    public final void setBrotherAddresses(Address[] brotherAddresses)
    {
        this.brotherAddresses = brotherAddresses;
    }
}
