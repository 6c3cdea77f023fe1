/*
 * Cluster lock contract that is also Streamable, so a lock can be written to and read from a
 * binary stream. Besides blocking and timed acquisition, it exposes the holding Member, the
 * current State and the time that state was entered, an extra attribute, and a Throwable for
 * tracing.
 */
package com.calbedor.infra.cluster;

/**
 * Lock
 * 集群锁
 */
public interface Lock extends Streamable {
    public void lock();

    public void lock( Object attr );

    public void unlock();

    public boolean tryLock();

    public boolean tryLock( long millis );

    public boolean tryLock( long millis, Object attr );

    public Object extra();

    public State state();

    public long stateTime();

    public Member locker();

    public Throwable tracer();

	/**
	 * State
	 * 状态
	 */
	public final class State extends InnerState{
        /** 新建 */
        private static final int INT_NEW = 1;
        /** 打开 */
        private static final int INT_OPEN = 2;
        /** 失效 */
        private static final int INT_UNKNOW = 3;
        /** 锁定 */
        private static final int INT_LOCKED = 4;

        public static final State NEW = new State(INT_NEW,"NEW");
        public static final State OPEN = new State(INT_OPEN,"OPEN");
        public static final State UNKNOW = new State(INT_UNKNOW,"UNKNOW");
        public static final State LOCKED = new State(INT_LOCKED,"LOCKED");

        /**
         * Inverse of the integer codes 1..4; for example, valueOf(4) returns LOCKED, while 0 or 5
         * throws IllegalArgumentException.
         */
        public static final State valueOf(int i){
            switch( i ){
                case INT_NEW:return NEW;
                case INT_OPEN:return OPEN;
                case INT_UNKNOW:return UNKNOW;
                case INT_LOCKED:return LOCKED;
                default:throw new IllegalArgumentException();
            }
        }

        private State(int index,String name){
            super(index,name);
        }
    }
}
