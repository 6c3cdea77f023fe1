/*
 * An abstract base for a thread that receives messages. start() caches the receiver dispatcher and
 * the configured magic number, then starts the thread. run() registers the receiver with the
 * context, calls doReceive until isContinue() turns false, logs every throwable and keeps looping,
 * and finally cleans up and deregisters. Subclasses decode headers with getMessageFromHeader and
 * pass the results to dispatch.
 */
package com.calbedor.infra.cluster.impl;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.ClusterReceiver;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.StreamType;
import com.calbedor.infra.cluster.io.StreamDataUtil;

import org.apache.log4j.Logger;

/**
 * Базовый класс получателя сообщений.
 */
public abstract class ClusterReceiverBase extends ClusterTransporterBase implements
        ClusterReceiver {
    private static final Logger s_logger = Logger.getLogger(ClusterReceiverBase.class);
    /**
     * A static counter shared by all receivers gives each name a unique suffix: the name "r"
     * becomes "r_0", then "r_1"; a null name becomes "null_N".
     */
    private static int receiverNumber = 0;
    private static synchronized int nextReceiverNumber() {
        return receiverNumber++;
    }

    private ClusterReceiverDispatcher dispatcher;
    private int magicNumber;

    public ClusterReceiverBase(String name) {
        super(new StringBuffer(String.valueOf(name)).append("_").append(nextReceiverNumber()).toString());
    }

    public void run() {
        // Добавить себя получателям.
        getContext().addReceiver(this);

        while (isContinue()) {
            try {
                doReceive();
            }
            catch (Throwable e) {
                // If logging itself fails, the error goes to standard output; either way the loop
                // continues with the next doReceive.
                try {
                    s_logger.error("Unexpected receive exception", e);
                }
                catch (Exception ex) {
                    System.out.println("Unexpected receive exception.");
                    e.printStackTrace(System.out);
                }
            }
        }
        cleanup();
        // Удалить себя из получателей.
        getContext().removeReceiver(this);
    }

    /**
     * Передать полученное сообщение диспетчеру
     */
    protected final void dispatch(ClusterMessage msg, Member sender) {
        dispatcher.dispatch(msg, sender);
    }

    protected boolean checkMagicNumber(int magicNumber) {
        // Compares against the value cached in start(), so it only works after start() has run.
        if (this.magicNumber == magicNumber)
            return true;
        return false;
    }
    
    protected final ClusterMessage getMessageFromHeader(byte[] buffer) {
        // Получить магическое число.
        int magicNumber = StreamDataUtil.read_short(buffer, 0) & 0xFFFF;
        if (!checkMagicNumber(magicNumber)) {
            s_logger.error(new StringBuffer("Bad magic mumber:").append(magicNumber)
                    .append(", from:").append(getRemoteMember()).toString());
            return null;
        }

        // Получить версию сообщения Кластера
        int majorVersion = buffer[2] & 0xFF;
        int minorVersion = buffer[3] & 0xFF;
        if (!ClusterMessage.checkVersion(majorVersion, minorVersion)) {
            s_logger.error(new StringBuffer("Bad message version:")
                    .append(majorVersion).append(",").append(minorVersion).toString());
            return null;
        }

        // Другая информация сообщения
        int flag = StreamDataUtil.read_int(buffer, 4);
        int sequence = StreamDataUtil.read_int(buffer, 8);
        int majorId = buffer[12] & 0xFF;
        int minorId = buffer[13] & 0xFF;
        short streamType = StreamDataUtil.read_short(buffer, 14);
        int length = StreamDataUtil.read_int(buffer, 28);
        // Проверка тип сообщения
        StreamType type = StreamType.valueOf(streamType);
        // An unknown stream type rejects the message with null, the same as a bad magic number or
        // version.
        if (type == null) {
            s_logger.error(new StringBuffer("Bad message version:")
                    .append(majorVersion).append(",").append(minorVersion).toString());
            return null;
        }
        // Создать сообщение
        ClusterMessage message = (ClusterMessage) type.newInstance();
        message.setMagicNumber(magicNumber);
        message.setFlag(flag);
        message.setSequence(sequence);
        message.setMajorId(majorId);
        message.setMinorId(minorId);
        message.setLength(length);

        return message;
    }

    protected abstract void doReceive();
    
    /**
     * Количество прочитанных байт
     */
    protected abstract long getReadBytes();


    public void start() {
        // The dispatcher and magic number are cached before startThread so the first doReceive
        // sees them.
        dispatcher = getContext().receiverDispatcher;
        magicNumber = getConfig().getMagicNumber();
        startup();
        startThread();
    }

    public void close() {
        stopThread();
    }
}
