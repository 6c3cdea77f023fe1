package com.calbedor.infra.cluster;

import java.net.InetAddress;

/**
 * 集群传输地址的基类：网络地址加端口，由具体协议（TCP、UDP、多播）派生。
 * 两个地址在协议和key字符串都相同时相等。
 */
public abstract class Address
{
    private final InetAddress inetAddress;

    private final int port;

    /**
     * 派生类的字段在父类构造后才赋值，所以key字符串在第一次使用时生成
     */
    private String keyString;

    protected Address(InetAddress inetAddress, int port)
    {
        this.inetAddress = inetAddress;
        this.port = port;
    }

    public final InetAddress getInetAddress()
    {
        return inetAddress;
    }

    public final int getPort()
    {
        return port;
    }

    /**
     * @return 协议名，如"TCP"、"UDP"
     */
    public abstract String getProtocol();

    public abstract boolean isMulticastAddress();

    /**
     * 构造key字符串函数
     * @return String 形如"UDP:127.0.0.1:54323"
     */
    protected String makeKeyString()
    {
        // Uses the IP text, not the host name, so names resolving to the same address give equal
        // keys.
        return new StringBuffer(getProtocol()).append(':')
            .append(inetAddress.getHostAddress()).append(':').append(port)
            .toString();
    }

    private String keyString()
    {
        // Built once and kept, so makeKeyString must depend only on values that no longer change.
        if (keyString == null)
        {
            keyString = makeKeyString();
        }
        return keyString;
    }

    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        // Only the same concrete class can be equal, even when the keys match.
        if (obj == null || obj.getClass() != getClass()) return false;
        return keyString().equals(((Address) obj).keyString());
    }

    public int hashCode()
    {
        return keyString().hashCode();
    }

    public String toString()
    {
        return keyString();
    }
}
