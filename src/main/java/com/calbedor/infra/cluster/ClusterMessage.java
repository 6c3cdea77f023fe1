/*
 * Defines the abstract base for binary cluster messages: a fixed 32-byte header followed by a body
 * that each subclass serializes through the Streamable _save and _load methods. flush writes the
 * body first through a ByteArrayStreamWriter, so the body length is known before the header is
 * written. The header then records that length along with the magic number, the version, the flag
 * bits, the sequence, the one-byte major and minor ids and the StreamType code of the subclass.
 * stuff reads the body back from the same layout. Alongside the wire fields each message carries
 * endpoint addresses and ports, an ACK to wait on, a callback, and creation and send timestamps,
 * none of which flush writes into the buffer.
 */
package com.calbedor.infra.cluster;

import com.calbedor.infra.cluster.io.ByteArrayStreamReader;
import com.calbedor.infra.cluster.io.ByteArrayStreamWriter;
import com.calbedor.infra.cluster.io.StreamDataUtil;

import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * 集群通信消息
 * <br><br>
 * <table border=1>
 *  <tr><th>偏移</th><th>长度</th><th>&nbsp;</th><th>含义</th></tr>
 *  <tr><td> 0</td><td>2</td><td>short</td><td>集群指纹</td></tr>
 *  <tr><td> 2</td><td>1</td><td>byte</td><td>主版本号</td></tr>
 *  <tr><td> 3</td><td>1</td><td>byte</td><td>次版本号</td></tr>
 *  <tr><td> 4</td><td>4</td><td>int</td> <td>选项(位标识)</td></tr>
 *  <tr><td> 8</td><td>4</td><td>int</td> <td>流水号</td></tr>
 *  <tr><td>12</td><td>1</td><td>byte</td><td>主消息号</td></tr>
 *  <tr><td>13</td><td>1</td><td>byte</td><td>次消息号</td></tr>
 *  <tr><td>14</td><td>2</td><td>short</td><td>消息类型号</td></tr>
 *  <tr><td>16</td><td>12</td><td>&nbsp;</td> <td>预留</td></tr>
 *  <tr><td>28</td><td>4</td><td>int</td> <td>消息体长度</td></tr>
 *  <tr><th colspan="4"> </th></tr>
 *  <tr><th colspan="4">消息版本</th></tr>
 *  <tr><td>  MAJOR_VERSION</td><td>&nbsp;</td><td>主版本号</td></tr>
 *  <tr><td>  MINOR_VERSION</td><td>&nbsp;</td><td>次版本号</td></tr>
 *  <tr><td>  DEFAULT_MAGIC</td><td>&nbsp;</td><td>缺省魔数</td></tr>
 *  <tr><td>  HEADER_SIZE</td><td>&nbsp;</td><td>消息头长度</td></tr>
 *  <tr><th colspan="4"> </th></tr>
 *  <tr><th colspan="4">消息选项</th></tr>
 *  <tr><td>  FLAG_NEEDACK</td><td>1</td><td>需要回复</td></tr>
 *  <tr><td>  FLAG_DELAY_SEND</td><td>2</td><td>延迟发送</td></tr>
 *  <tr><td>  FLAG_DELAY_RECEIVE</td><td>4</td><td>延迟接收</td></tr>
 *  <tr><td>  FLAG_ENCRYPTED</td><td>8</td><td>加密消息</td></tr>
 *  <tr><td>  FLAG_SIGNED</td><td>16</td><td>签名消息</td></tr>
 *  <tr><td>  FLAG_BROADCAST</td><td>32</td><td>广播消息</td></tr>
 * </table>
 */
public abstract class ClusterMessage implements Streamable {
    /** logger */
    private static final Logger s_logger = Logger.getLogger(ClusterMessage.class);

    /**
     * getMajorVersion and getMinorVersion always return these constants, so every header flushHead
     * writes carries 2 and 0, and checkVersion accepts only that pair.
     */
    public static final int MAJOR_VERSION = 2;
    public static final int MINOR_VERSION = 0;

    /**缺省UDP报文长度*/
    public static final int MAX_UDP_BUFFER_SIZE = 32 * 1024;
    /**报文头长度*/
    public static final int HEADER_SIZE = 32;
    /**默认魔数*/
    public static final int DEFAULT_MAGIC = 0x0101;

    /**需要回复*/
    public static final int FLAG_NEEDACK = 1;
    /**延迟发送*/
    public static final int FLAG_DELAY_SEND = 2;
    /**延迟接收*/
    public static final int FLAG_DELAY_RECEIVE = 4;
    /**加密消息*/
    public static final int FLAG_ENCRYPTED = 8;
    /**签名消息*/
    public static final int FLAG_SIGNED = 16;
    /**广播消息*/
    public static final int FLAG_BROADCAST = 32;

    /**
     * These bounds match the one-byte id slots in the header. setMajorId and setMinorId mask with
     * 0xff, so a stored id always lies in 0..255; for example, setMajorId(300) stores 44.
     */
    public static final int MAX_MAJOR_ID = 255;
    public static final int MIN_MAJOR_ID = 0;
    public static final int MAX_MINOR_ID = 255;
    public static final int MIN_MINOR_ID = 0;
    public static final int EXTENSION_ID = 127;

    /**
     * Returns the constant only. A new message's own magic number starts at 0 until setMagicNumber
     * is called, and flushHead writes that field, not this constant.
     */
    public static final int getDefaultMagic(){
        return DEFAULT_MAGIC;
    }

    /**
     * Both parts must match exactly: (2,0) is accepted, while (2,1) or (3,0) returns false.
     */
    public static final boolean checkVersion(int majorVersion,int minorVersion){
        if( majorVersion == MAJOR_VERSION && minorVersion == MINOR_VERSION ){
            return true;
        }
        return false;
    }

    /**
     * Stamped once, when the object is constructed; there is no setter, and like sendTime it is
     * never written into the header.
     */
    private long createTime = System.currentTimeMillis();

    /**消息源地址*/
    private InetAddress sourceAddress;
    /**消息源端口*/
    private int sourcePort;

    /**消息目标地址*/
    private InetAddress targetAddress;
    /**消息目标端口*/
    private int targetPort;

    /**等待回复对象*/
    private ACK waitACK;
    /**消息回调对象*/
    private Callbackable callback;

    //---------------------------------------------------------
    private int magicNumber;
    /**
     * Holds a bit set of the FLAG_* constants, written as-is into the header. Each boolean setter
     * below touches only its own bit, whereas setFlag replaces all bits at once.
     */
    private int flag;
    private int sequence;
    /**
     * The setters keep these in 0..255 and flushHead writes the low byte, so 200 goes out as the
     * byte 0xC8.
     */
    private int majorId;
    private int minorId;
    /**
     * Holds the body byte count. flushBody sets it from the writer size and flushHead then copies
     * it into header bytes 28..31, so it is stale until flushBody has run.
     */
    private int length;
    /**
     * Zero until one of the setSendTime overloads is called; it is not part of the wire header.
     */
    private long sendTime;
    //---------------------------------------------------------

    public final int flush(byte[] buff, int offset){
        // The returned total is the body bytes plus HEADER_SIZE; for example, a 100-byte body
        // gives 132.
        int size = 0;
        // The body must go first because flushBody is what sets length and flushHead copies length
        // into the header; reversing the two calls would write the previous or zero length.
        size += flushBody(buff,offset);
        size += flushHead(buff,offset);
        return size;
    }

    /**
     * Requires buff to hold at least offset + 32 bytes and requires _type() to return a non-null
     * StreamType, whose code fills bytes 14..15. Bytes 16..27 are skipped and keep whatever the
     * buffer already held.
     */
    public final int flushHead(byte[] buff, int offset){
        //magic cluster,2 bytes
        StreamDataUtil.write_short(buff,offset,(short)getMagicNumber());
        //major version,1 bytes
        buff[offset + 2] = (byte)getMajorVersion();
        //minor version,1 bytes
        buff[offset + 3] = (byte)getMinorVersion();
        //flag,4 bytes
        StreamDataUtil.write_int(buff,offset + 4,getFlag());
        //sequence,4 bytes
        StreamDataUtil.write_int(buff,offset + 8,getSequence());
        //major message id,1 bytes
        buff[offset + 12] = (byte)(getMajorId() & 0xff);
        //minor message id,1 bytes
        buff[offset + 13] = (byte)(getMinorId() & 0xff);
        //stream id,2 bytes
        StreamDataUtil.write_short(buff,offset + 14,(short)_type().getClazzType());
        //reserve,12 bytes
        //body length,4 bytes
        StreamDataUtil.write_int(buff,offset + ( 7 * 4 ),length);
        return HEADER_SIZE;
    }

    public final int flushBody(byte[] buff, int offset){
        // The body starts right after the space reserved for the header, so flushHead can fill the
        // header afterwards without moving the body.
        ByteArrayStreamWriter writer = new ByteArrayStreamWriter(buff,offset + HEADER_SIZE);
        try{
            _save(writer);
        }catch(Throwable ex){
            s_logger.fatal("Flush message body failed",ex);
            throw new RuntimeException("Flush message body failed",ex);
        }
        // Records the body size so that flushHead can write it; the same value is returned to
        // flush.
        setLength((int)writer.size());
        return getLength();
    }

    /**
     * Reads a message laid out the way flush writes it, starting at offset; the body is always
     * taken from HEADER_SIZE bytes past offset.
     */
    public final void stuff( byte[] buff, int offset ){
        stuffHead(buff,offset);
        stuffBody(buff,offset);
    }

    public final void stuffHead( byte[] buff, int offset ){
    }

    /**
     * Unlike its neighbours this method is not final, so a subclass may replace how the body is
     * read. The default passes a reader positioned at offset + HEADER_SIZE to _load and turns any
     * failure into a logged RuntimeException.
     */
    public void stuffBody( byte[] buff, int offset ){
        try{
            _load(new ByteArrayStreamReader(buff,offset + HEADER_SIZE));
        }catch(Throwable ex){
            s_logger.fatal("Flush message body failed",ex);
            throw new RuntimeException("Load message body failed",ex);
        }
    }

    /**
     * Copies the InetAddress and port out of addr; a null addr throws NullPointerException.
     */
    public final void setSourceAddress( Address addr ){
        this.sourceAddress = addr.getInetAddress();
        this.sourcePort = addr.getPort();
    }

    public final void setTargetAddress( Address addr ){
        this.targetAddress = addr.getInetAddress();
        this.targetPort = addr.getPort();
    }

    public final InetAddress getSourceAddress() {return sourceAddress;}
    public final void setSourceAddress(InetAddress addr) {this.sourceAddress = addr;}

    public final int getSourcePort() {return sourcePort;}
    public final void setSourcePort(int port) {this.sourcePort = port;}

    public final InetAddress getTargetAddress() {return targetAddress;}
    public final int getTargetPort() {return targetPort;}
    public final void setTargetPort(int port) {this.targetPort = port;}
    public final void setTargetAddress(InetAddress addr) {this.targetAddress = addr;}

    /**
     * The ACK and callback are plain references held with the message; flush serializes neither of
     * them.
     */
    public final ACK getWaitACK() {return waitACK;}
    public final void setWaitACK(ACK ack) {this.waitACK = ack;}

    public final Callbackable getCallback() {return callback;}
    public final void setCallback(Callbackable cn) {this.callback = cn;}

    //更改消息的魔数
    public final int getMagicNumber(){return magicNumber;}
    /**
     * The value is stored as an int, but flushHead writes only its low 16 bits; for example,
     * 0x12345 goes out as 0x2345.
     */
    public final void setMagicNumber(int magic){this.magicNumber = magic;}

    public final int getMajorVersion(){return MAJOR_VERSION;}
    public final int getMinorVersion(){return MINOR_VERSION;}

    /**
     * Each is/set pair reads or changes one bit of flag and leaves the others alone. For example,
     * with flag 0b101, setNeedACK(false) gives 0b100 and isDelayReceive stays true.
     */
    public final boolean isNeedACK(){
        return ( (flag & FLAG_NEEDACK) != 0 );
    }

    public final void setNeedACK(boolean need){
        if( need ){
            flag |= FLAG_NEEDACK;
        }else{
            flag &= ~FLAG_NEEDACK;
        }
    }

    public final boolean isDelaySend(){
        return ( (flag & FLAG_DELAY_SEND) != 0 );
    }

    public final void setDelaySend(boolean delaySend){
        if( delaySend ){
            flag |= FLAG_DELAY_SEND;
        }else{
            flag &= ~FLAG_DELAY_SEND;
        }
    }

    public final boolean isDelayReceive(){
        return ( (flag & FLAG_DELAY_RECEIVE) != 0 );
    }

    public final void setDelayReceive(boolean delay){
        if( delay ){
            flag |= FLAG_DELAY_RECEIVE;
        }else{
            flag &= ~FLAG_DELAY_RECEIVE;
        }
    }

    public final boolean isEncrypted(){
        return ( (flag & FLAG_ENCRYPTED) != 0 );
    }

    public final void setEncrypted(boolean encrypted){
        if( encrypted ){
            flag |= FLAG_ENCRYPTED;
        }else{
            flag &= ~FLAG_ENCRYPTED;
        }
    }

    public final boolean isSigned(){
        return ( (flag & FLAG_SIGNED) != 0 );
    }

    public final void setSigned(boolean signed){
        if( signed ){
            flag |= FLAG_SIGNED;
        }else{
            flag &= ~FLAG_SIGNED;
        }
    }

    public final boolean isBroadcast(){
        return ( (flag & FLAG_BROADCAST) != 0 );
    }

    public final void setBroadcast(boolean broadcast){
        if( broadcast ){
            flag |= FLAG_BROADCAST;
        }else{
            flag &= ~FLAG_BROADCAST;
        }
    }

    public final int getFlag() {return flag;}
    /**
     * Overwrites every bit at once, including the bits managed by the individual boolean setters.
     */
    public final void setFlag(int flag) {this.flag = flag;}

    public final int getSequence() {return sequence;}
    public final void setSequence(int sequence) {this.sequence = sequence;}

    public final int getMajorId() {return majorId;}
    public final void setMajorId(int majorId) {this.majorId = ( majorId & 0xff );}

    public final int getMinorId() {return minorId;}
    public final void setMinorId(int minorId) {this.minorId = ( minorId & 0xff );}

    public final int getLength() {return length;}
    /**
     * The next flushBody overwrites this value, so a length set here reaches the wire only if
     * flushHead is called on its own.
     */
    public final void setLength(int length) {this.length = length;}

    //---------------------------------------------------------

    public String toString(){
        // Omits flag, magic number and length; each endpoint prints as the InetAddress text, then
        // '/', then the port.
        StringBuffer buff = new StringBuffer(128);
        buff.append("ClusterMessage");
        buff.append('{');
        buff.append("sequence:").append(getSequence());
        buff.append(",majorId:").append(getMajorId());
        buff.append(",minorId:").append(getMinorId());
        buff.append(",source:").append(getSourceAddress()).append('/').append(getSourcePort());
        buff.append(",target:").append(getTargetAddress()).append('/').append(getTargetPort());
        buff.append('}');
        return buff.toString();
    }

    public final long getSendTime(){return sendTime;}
    public final void setSendTime(long time){this.sendTime = time;}
    /**
     * Stamps the current clock; the overload above lets a caller supply its own time.
     */
    public final void setSendTime(){this.sendTime = System.currentTimeMillis();}

    public final long getCreateTime(){return createTime;}
}
