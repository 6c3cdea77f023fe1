/*
 * Describes one cluster node: its name and host, separate TCP and UDP endpoints, liveness and
 * master role, start and last pulse times, memory figures, clock offset against the local machine,
 * and a string-keyed attribute bag. It extends Streamable, so a member can be written to and read
 * from binary streams. The nested State class is a closed set of seven node states keyed by
 * integer codes 1 to 7, and valueOf turns a code back into its state.
 */
package com.calbedor.infra.cluster;

import java.net.InetAddress;

/**
 * 集群成员
 */
public interface Member extends Streamable{
    /**
     * 获取本节点的名称
     */
    public String getName();

    /**
     * 获取主机地址
     */
    public String getHost();

    /**
     * TCP连接地址
     */
    public InetAddress getTCPAddress();

    /**
     * TCP连接端口
     */
    public int getTCPPort();

    /**
     * UDP连接地址
     */
    public InetAddress getUDPAddress();

    /**
     * UDP连接端口
     */
    public int getUDPPort();

    /**
     * 获取状态
     */
    public State getState();

    /**
     * 判断节点是否有效，脉冲周期内无心跳则认为无效
     */
    public boolean isValid();

    /**
     * 是否本机集群成员
     */
    public boolean isLocal();

    /**
     * 是否主控节点
     */
    public boolean isMaster();

    /**
     * 获取启动时间
     */
    public long getStartTime();

    /**
     * 获取上次心跳时间
     */
    public long getPulseTime();

    /**
     * 获取本节点可用的最大内存数
     */
    public long getMaxMemory();

    /**
     * 获取本节点可用的空闲内存数
     */
    public long getFreeMemory();

    /**
     * 获取本节点可用的总内存数
     */
    public long getTotalMemory();

    /**
     * 获取与本机的当前时间差
     */
    public long getTimeDifference();

    /**
     * 获取本机当前时间
     */
    public long currentTimeMillis();

    /**
     * 获取属性
     * @param name 属性名
     * @return 属性值
     */
    public Object getAttribute(String name);

    /**
     * 设置属性
     * @param name 属性名
     * @param value 属性值
     */
    public void setAttribute(String name, Object value);

    /**
     * State
     * <br><br>
     * 状态说明
     * <br><br>
     * <table>
     *  <tr><td>NORMAL </td><td>正常节点</td></tr>
     *  <tr><td> LEFT </td><td>离开节点</td></tr>
     *  <tr><td>FAILED </td><td>失效节点</td></tr>
     *  <tr><td>SUSPECT </td><td>疑似失效节点</td></tr>
     *  <tr><td>SYN_REQ </td><td>同步请求</td></tr>
     *  <tr><td>SYN_SEND </td><td>发送同步数据</td></tr>
     *  <tr><td>SYN_RECV </td><td>接收同步数据</td></tr>
     * </table>
     */
    public final class State extends InnerState{
        /** 正常状态 */
        private static final int INT_NORMAL = 1;

        /** 脱离状态 */
        private static final int INT_LEFT = 2;

        /** 失效状态 */
        private static final int INT_FAILED = 3;

        /** 疑似失效状态 */
        private static final int INT_SUSPECT = 4;

        /** 完全同步请求 */
        private static final int INT_SYN_REQ = 5;

        /** 发送同步数据 */
        private static final int INT_SYN_SEND = 6;

        /** 接收同步数据 */
        private static final int INT_SYN_RECV = 7;

        /**
         * The codes run 1..7 in this order: NORMAL 1, LEFT 2, FAILED 3, SUSPECT 4, SYN_REQ 5,
         * SYN_SEND 6, SYN_RECV 7. The name passed to InnerState is the constant's own name.
         */
        public static final State NORMAL = new State(INT_NORMAL,"NORMAL");
        public static final State LEFT = new State(INT_LEFT,"LEFT");
        public static final State FAILED = new State(INT_FAILED,"FAILED");
        public static final State SUSPECT = new State(INT_SUSPECT,"SUSPECT");
        public static final State SYN_REQ = new State(INT_SYN_REQ,"SYN_REQ");
        public static final State SYN_SEND = new State(INT_SYN_SEND,"SYN_SEND");
        public static final State SYN_RECV = new State(INT_SYN_RECV,"SYN_RECV");

        /**
         * Maps a code back to its shared instance; for example, valueOf(5) returns SYN_REQ. Any
         * value outside 1..7, including 0 or a negative number, throws IllegalArgumentException
         * with no message.
         */
        public static final State valueOf(int i){
            switch( i ){
                case INT_NORMAL:return NORMAL;
                case INT_LEFT:return LEFT;
                case INT_FAILED:return FAILED;
                case INT_SUSPECT:return SUSPECT;
                case INT_SYN_REQ:return SYN_REQ;
                case INT_SYN_SEND:return SYN_SEND;
                case INT_SYN_RECV:return SYN_RECV;
                default:throw new IllegalArgumentException();
            }
        }

        /**
         * The constructor is private, so the seven constants are the only State instances and
         * valueOf returns the same object each time.
         */
        private State(int index,String name){
            super(index,name);
        }
    }
}
