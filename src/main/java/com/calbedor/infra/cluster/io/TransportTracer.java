/*
 * Writes a binary trace of network traffic to a file. newTracer opens the file in a directory, an
 * initialize method records IPv4 addresses and ports from a socket, and each trace call appends
 * one record. Every value is big-endian, and each record has 32 fixed bytes: an 8-byte marker, an
 * 8-byte millisecond timestamp, a 4-byte address and 2-byte port for each end, and a 4-byte
 * length, followed by the payload. Failures while writing, flushing or closing are logged and not
 * rethrown.
 */
package com.calbedor.infra.cluster.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class TransportTracer {
    private static final Logger s_logger = Logger.getLogger(TransportTracer.class);
    
    private final File file;
    private OutputStream os;
    
    /**
     * These are set by initialize and written by every trace call, so initialize must run before
     * the first trace.
     */
    private byte[] srcAddr;
    private byte[] srcPort;
    
    private byte[] dstAddr;
    private byte[] dstPort;
    
    // marks the start of each trace record
    private static final byte[] MAGICK_HEADER = new byte[] { 
	85, 85, 85, 85, 85, 85, 85, 85 
    };
      
    /**
     * Returns null, after logging, when tmpDir exists but is not a directory or the file cannot be
     * opened, so callers must check the result. FileOutputStream truncates an existing file of the
     * same name.
     */
    public final static TransportTracer newTracer(String tmpDir, String name) {
	try {
	    File tmpDirFile = new File(tmpDir);
	    if (tmpDirFile.exists() && tmpDirFile.isDirectory() == false) {
		throw new IOException("path:" + tmpDir + " not directory");
	    }
	    if (tmpDirFile.exists() == false) {
		tmpDirFile.mkdirs();
	    }

	    DateFormat df = new SimpleDateFormat("");
	    String dateTimeStr = df.format(new Date());
	    name = dateTimeStr + name;
	    File file = new File(tmpDirFile, name);

	    OutputStream os = new FileOutputStream(file);
	    return new TransportTracer(file, os);
	} catch (Exception e) {
	    s_logger.error("Create new tracer failed", e);
	}
	return null;
    }

    /**
     * Keeps the low 16 bits, high byte first; port 8080 (0x1F90) gives {0x1F, 0x90}.
     */
    private final static byte[] short2bytes(int v) {
	byte[] bytes = new byte[2];
	bytes[0] = (byte) (v >>> 8);
	bytes[1] = (byte) (v >>> 0);
	return bytes;
    }
    
    private TransportTracer(File file, OutputStream os) {
	this.file = file;
	this.os = os;
    }
    
    public final File getFile() {
	return this.file;
    }
    
    /**
     * Only the local side comes from a datagram socket: as sender it fills the source, as receiver
     * the destination. Any field that is still unset or has the wrong length, such as a 16-byte
     * IPv6 address, becomes zeros instead of failing.
     */
    public final TransportTracer initialize(DatagramSocket so, boolean sending) {
	try {
	    if (sending) {
		srcAddr = so.getLocalAddress().getAddress();
		srcPort = short2bytes(so.getLocalPort());
	    } else {
		dstAddr = so.getLocalAddress().getAddress();
		dstPort = short2bytes(so.getLocalPort());
	    }
	} catch (Exception e) {
	    s_logger.error("initialize tracer failed", e);
	    return null;
	}
	if (srcAddr == null || srcAddr.length != 4) {
	    srcAddr = new byte[] { 0, 0, 0, 0 };
	}
	if (srcPort == null || srcPort.length != 2) {
	    srcPort = new byte[] { 0, 0 };
	}
	if (dstAddr == null || dstAddr.length != 4) {
	    dstAddr = new byte[] { 0, 0, 0, 0 };
	}
	if (dstPort == null || dstPort.length != 2) {
	    dstPort = new byte[] { 0, 0 };
	}
	return this;
    }
    
    /**
     * Both ends come from the connected socket, swapped by direction. Unlike the datagram variant,
     * a non-IPv4 address returns null instead of zeros, but the fields assigned before the check
     * stay set.
     */
    public final TransportTracer initialize(Socket so, boolean sending) {
	try {
	    if (sending) {
		srcAddr = so.getLocalAddress().getAddress();
		srcPort = short2bytes(so.getLocalPort());
		
		dstAddr = so.getInetAddress().getAddress();
		dstPort = short2bytes(so.getPort());
		
	    } else {
		srcAddr = so.getInetAddress().getAddress();
		srcPort = short2bytes(so.getPort());
		
		dstAddr = so.getLocalAddress().getAddress();
		dstPort = short2bytes(so.getLocalPort());
	    }
	} catch (Exception e) {
	    s_logger.error("initialize tracer failed", e);
	    return null;
	}
	
	if (srcAddr == null || srcAddr.length != 4) {
	    return null;
	}
	if (srcPort == null || srcPort.length != 2) {
	    return null;
	}
	if (dstAddr == null || dstAddr.length != 4) {
	    return null;
	}
	if (dstPort == null || dstPort.length != 2) {
	    return null;
	}
	return this;
    }

    private void writeHead() {
	this.writeData(MAGICK_HEADER, 0, MAGICK_HEADER.length);
    }

    private void writeAddress(byte[] addr) {
	this.writeData(addr, 0, 4);
    }
    
    private void writePort(byte port[]) {
	this.writeData(port, 0, 2);
    }
    
    private void writePort(int port) {
	byte buf[] = BUFF_FOR_LONG;
	buf[0] = (byte) (port >>> 8);
	buf[1] = (byte) (port >>> 0);
	this.writeData(buf, 0, 2);
    }
    
    private void writeLong(long newVal) {
	byte buf[] = BUFF_FOR_LONG; 
	buf[0] = (byte) (newVal >>> 56);
	buf[1] = (byte) (newVal >>> 48);
	buf[2] = (byte) (newVal >>> 40);
	buf[3] = (byte) (newVal >>> 32);
	buf[4] = (byte) (newVal >>> 24);
	buf[5] = (byte) (newVal >>> 16);
	buf[6] = (byte) (newVal >>> 8);
	buf[7] = (byte) (newVal >>> 0);
	this.writeData(buf, 0, 8);
    }
    
    private void writeInt(int newVal) {
	byte buf[] = BUFF_FOR_LONG; 
	buf[0] = (byte) (newVal >>> 24);
	buf[1] = (byte) (newVal >>> 16);
	buf[2] = (byte) (newVal >>> 8);
	buf[3] = (byte) (newVal >>> 0);
	this.writeData(buf, 0, 4);
    }

    /**
     * Exceptions are logged and not rethrown, so trace callers get no signal when a record is cut
     * short.
     */
    public void writeData(byte[] src, int off, int len) {
	try {
	    os.write(src, off, len);
	} catch (Exception e) {
	    s_logger.error("write data failed", e);
	}
    }

    // record layout: header, timestamp, source address/port, destination address/port, length, payload
    public void trace(byte src[], int off, int len) {
	this.writeHead();
	this.writeLong(System.currentTimeMillis());
	
	this.writeAddress(srcAddr);
	this.writePort(srcPort);
	
	this.writeAddress(dstAddr);
	this.writePort(dstPort);

	this.writeInt(len);
	this.writeData(src, off, len);
    }

    /**
     * Used for outgoing datagrams: the destination comes from the arguments, not from the fields
     * set by initialize.
     */
    public void trace(byte src[], int off, int len, InetAddress toAddress, int toPort) {
	this.writeHead();
	this.writeLong(System.currentTimeMillis());
	
	this.writeAddress(srcAddr);
	this.writePort(srcPort);
	
	this.writeAddress(toAddress.getAddress());
	this.writePort(toPort);
	
	this.writeInt(len);
	this.writeData(src, off, len);
    }
    
    /**
     * Used for received datagrams: the packet's sender is the source, and the local endpoint from
     * initialize is the destination. Only the filled range of the packet buffer, starting at its
     * offset, is written.
     */
    public void trace(DatagramPacket packet) {
	this.writeHead();
	this.writeLong(System.currentTimeMillis());
	
	this.writeAddress(packet.getAddress().getAddress());
	this.writePort(packet.getPort());
	
	this.writeAddress(dstAddr);
	this.writePort(dstPort);
	
	this.writeInt(packet.getLength());
	this.writeData(packet.getData(), packet.getOffset(), packet.getLength());
    }
    
    public void flush() {
	try {
	    os.flush();
	} catch (Exception e) {
	    s_logger.error("flush tracer failed", e);
	}
    }
    
    public void close() {
	try {
	    os.close();
	} catch (Exception e) {
	    s_logger.error("close tracer failed", e);
	}
    }
    
    /**
     * A scratch buffer shared by writePort(int), writeInt and writeLong and sized for a long.
     * Sharing works because writeData passes each fill to the stream before the next fill begins.
     */
    private final byte[] BUFF_FOR_LONG = new byte[8];
}
