package com.calbedor.infra.cluster;

import java.util.Iterator;

/**
 * You can use this interface like Future, when you want to know if all members has
 * received this ClusterMessage, or you want to get all members' result of this
 * ClusterMessage
 * 
 * @see ClusterContext#send(ClusterMessage)
 */
public interface ACK
{
    /**
     * A member this message is expected to reach; results() entries also satisfy this.
     */
    public static interface Expect
    {
        Member getMember();
    }

    /**
     * One member's answer to the message, with the time it was recorded.
     */
    public static interface Result extends Expect
    {
        Object getValue();

        long getTime();
    }

    /**
     * Typesafe ACK state constants; ids 1 to 4 are the only values valueOf accepts.
     */
    public static final class State extends InnerState
    {
        private static final int INT_NEW = 1;
        private static final int INT_WAIT = 2;
        private static final int INT_FAIL = 3;
        private static final int INT_FINISH = 4;
        public static final State NEW = new State(INT_NEW, "NEW");
        public static final State WAIT = new State(INT_WAIT, "WAIT");
        public static final State FAIL = new State(INT_FAIL, "FAIL");
        public static final State FINISH = new State(INT_FINISH, "FINISH");

        /**
         * Maps a stored id back to its shared constant, so states can be compared with ==; any
         * other id throws IllegalArgumentException.
         */
        public static final State valueOf(int id)
        {
            switch (id)
            {
                case INT_NEW:
                    return NEW;
                case INT_WAIT:
                    return WAIT;
                case INT_FAIL:
                    return FAIL;
                case INT_FINISH:
                    return FINISH;
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * Private so the four constants above are the only instances.
         */
        private State(int id, String name)
        {
            super(id, name);
        }
    }

    /**
     * @return 返回当前的ACK状态
     */
    public State state();

    /**
     * 设置当前的ACK状态
     */
    void state(State state);

    /**
     * 返回最近一次状态变化的时间
     */
    long stateTime();

    /**
     * 得到调用ClusterContext.send方法时候的堆栈记录
     */
    Throwable waitTracer();

    /**
     * 阻塞等待任务完成<br>
     * 出现异常的时候自行调用<code>waitTracer</code>
     * 
     * @see #waitTracer()
     */
    void waitFor();

    /**
     * 阻塞等待任务完成
     * 
     * @see #waitFor
     */
    void waitFor(boolean accumulate);

    /**
     * 指定线程阻塞等待模式
     * 
     * @param count 接收数目
     * @param timeout 阻塞等待的时间，单位为毫秒
     * @see #waitFor
     */
    boolean waitFor(int count, long timeout);

    /**
     * 期望从哪些成员收到消息
     */
    Iterator expects();

    /**
     * 得到刚才调用该ClusterMessage的结果数目
     */
    int resultCount();

    /**
     * 得到刚才所有调用该ClusterMessage的结果
     */
    Iterator results();

    /**
     * 得到接收端返回的结果值
     */
    Result result(boolean accumulate);

    /**
     * 得到指定索引的ACK Result
     * 
     * @param index - 索引值
     */
    Result result(int index);
}
