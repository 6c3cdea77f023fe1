/*
 * Holds one cluster member's identity, addresses, ports, timing, memory figures, keys, transport
 * and named attributes, and writes or reads them as a fixed-order stream record. Identity is the
 * guid: equals and hashCode compare only it, and it is built lazily from the TCP address and port
 * unless _load has already taken it from the stream. _save and _load must keep the same field
 * order, since the record carries no field tags. Free and total memory, pulse time, state, the
 * local flag, clock offset, private key and transport are not in the record and stay as set
 * locally.
 */
package com.calbedor.infra.cluster.member;

import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.StreamReader;
import com.calbedor.infra.cluster.StreamType;
import com.calbedor.infra.cluster.StreamWriter;
import com.calbedor.infra.cluster.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Member实现类，可以用来进行序列化。
 */
public class MemberImpl implements Member {
	/**
	 * Cached identity; once filled by _guid() or _load, later changes to the TCP address or port
	 * do not alter it.
	 */
	private String _guid;
	private String name; // 节点名称
	private String host; // 所在主机
	private InetAddress tcpAddress; // 发送地址
	private int tcpPort;
	private InetAddress udpAddress;
	private int udpPort;

	private State state;

	private boolean local; // 是否为本地节点
	private boolean master; // 是否为主节点
	private long startTime; // 启动时间
	private long pulseTime; // 最后脉动时间
	private long maxMemory; // 最大可用内存
	private long freeMemory; // 当前空闲内存
	private long totalMemory; // 当前总内存

	private long timeDifference; // 时钟偏差，单位为毫秒。

	// 公钥
	private PublicKey publicKey;
	// 私钥
	private PrivateKey privateKey;
	// 信息传输器
	private MemberTransport transport;

	/**
	 * Equal only to another MemberImpl with the same guid, so two members on one TCP address and
	 * port match even if their names differ; unless a guid was loaded, tcpAddress must be set
	 * first.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof MemberImpl) {
			MemberImpl other = (MemberImpl) obj;
			return (_guid().equals(other._guid()));
		}
		return false;
	}

	/**
	 * Hashes the same guid that equals compares, keeping the two consistent for hash-based
	 * collections.
	 */
	public int hashCode() {
		return _guid().hashCode();
	}

	/**
	 * Both the TCP and UDP addresses must be set, since their host addresses are read directly
	 * here.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(256);
		sb.append("MemberImpl:").append("{").append("guid:").append(_guid())
				.append(",name:").append(getName()).append(",host:").append(
						getHost()).append(",tcpAddress:").append(
						getTCPAddress().getHostAddress()).append(",tcpPort:")
				.append(getTCPPort()).append(",udpAddress:").append(
						getUDPAddress().getHostAddress()).append(",udpPort:")
				.append(getUDPPort()).append("}");
		return sb.toString();
	}

	public String _guid() {
		if (_guid == null) {
			// The guid is the bytes2hex text of the raw address bytes (four for IPv4, sixteen for
			// IPv6) followed by the short2hex text of the TCP port.
			byte[] raw = tcpAddress.getAddress();
			String address = StringUtil.bytes2hex(raw, 0, raw.length);
			String port = StringUtil.short2hex(tcpPort);
			_guid = new StringBuffer(String.valueOf(address)).append(port).toString();
		}
		return _guid;
	}

	public StreamType _type() {
		return null;
	}

	/**
	 * Reads fields in exactly the order _save writes them; the guid comes from the stream rather
	 * than being recomputed, so the loaded member keeps the sender's identity.
	 */
	public void _load(StreamReader is) throws IOException {
		_guid = is.read_string();
		name = is.read_string();
		host = is.read_string();
		tcpPort = is.read_int();
		udpPort = is.read_int();
		master = is.read_boolean();
		startTime = is.read_long();
		maxMemory = is.read_long();
		// 公钥数据读出后不使用
		is.read_byte_array();

		// If the address array's class cannot be resolved, both addresses keep their prior values
		// and reading goes on with the attributes; a null element makes the setters throw
		// IllegalArgumentException.
		try {
			InetAddress addresses[] = (InetAddress[]) is.read_object();
			setTCPAddress(addresses[0]);
			setUDPAddress(addresses[1]);
		} catch (ClassNotFoundException ce) {

		}
		try {
			// Each attribute is preceded by true and the list ends with false; the local name here
			// shadows the name field, which is not changed.
			while (is.read_boolean()) {
				String name = is.read_string();
				Serializable value = (Serializable) is.read_object();
				setAttribute(name, value);
			}
		} catch (ClassNotFoundException ce) {

		}
	}

	public void _save(StreamWriter os) throws IOException {
		os.write_string(_guid());
		os.write_string(name);
		os.write_string(host);
		os.write_int(tcpPort);
		os.write_int(udpPort);
		os.write_boolean(master);
		os.write_long(startTime);
		os.write_long(maxMemory);
		// The key slot is written in both branches, with null when no key is set, so the single
		// read_byte_array in _load stays aligned.
		if (publicKey == null) {
			os.write_byte_array(null);
		} else {
			os.write_byte_array(publicKey.getEncoded());
		}
		InetAddress addresses[] = new InetAddress[2];
		addresses[0] = tcpAddress;
		addresses[1] = udpAddress;
		os.write_object(addresses);
		// Locks the same map that getAttribute and setAttribute lock, so attributes cannot change
		// mid-write; values that are not Serializable are skipped and never reach the stream.
		synchronized (attributes) {
			if (!attributes.isEmpty()) {
				Iterator entItr = attributes.entrySet().iterator();
				while (entItr.hasNext()) {
					Map.Entry ent = (Map.Entry) entItr.next();
					Object value = ent.getValue();
					if (value instanceof Serializable) {
						os.write_boolean(true);
						os.write_string((String) ent.getKey());
						os.write_object((Serializable) value);
					}
				}
			}
		}
		// This closing false ends the read loop in _load and is written even when there are no
		// attributes.
		os.write_boolean(false);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host
	 *            the host to set
	 */
	public final void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the tcpAddress
	 */
	public InetAddress getTCPAddress() {
		return tcpAddress;
	}

	/**
	 * @param tcpAddress
	 *            the tcpAddress to set
	 */
	public final void setTCPAddress(InetAddress tcpAddress) {
		// Null is rejected because _guid() and toString() both dereference the TCP address.
		if (tcpAddress == null) {
			throw new IllegalArgumentException("tcpAddress is null.");
		}
		this.tcpAddress = tcpAddress;
	}

	/**
	 * @return the tcpPort
	 */
	public int getTCPPort() {
		return tcpPort;
	}

	/**
	 * @param tcpPort
	 *            the tcpPort to set
	 */
	public final void setTCPPort(int tcpPort) {
		this.tcpPort = tcpPort;
	}

	public InetAddress getUDPAddress() {
		return udpAddress;
	}

	public final void setUDPAddress(InetAddress udpAddress) {
		// Null is rejected because toString() dereferences the UDP address.
		if (udpAddress == null) {
			throw new IllegalArgumentException("udpAddress is null.");
		}
		this.udpAddress = udpAddress;
	}

	public int getUDPPort() {
		return udpPort;
	}

	public final void setUDPPort(int udpPort) {
		this.udpPort = udpPort;
	}

	/**
	 * @return the state
	 */
	public State getState() {
		return state;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	final void setState(State state) {
		// Package-private, so only code in this package can change the state that isValid reads.
		this.state = state;
	}

	public boolean isValid() {
		// Only NORMAL counts as valid; a null or any other state gives false.
		if (State.NORMAL == state) {
			return true;
		}
		return false;
	}

	/**
	 * @return the local
	 */
	public boolean isLocal() {
		return local;
	}

	/**
	 * @param local
	 *            the local to set
	 */
	public final void setLocal(boolean local) {
		this.local = local;
	}

	/**
	 * @return the master
	 */
	public final boolean isMaster() {
		return master;
	}

	/**
	 * @param master
	 *            the master to set
	 */
	public final void setMaster(boolean master) {
		this.master = master;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime
	 *            the startTime to set
	 */
	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the pulseTime
	 */
	public long getPulseTime() {
		return pulseTime;
	}

	/**
	 * @param pulseTime
	 *            the pulseTime to set
	 */
	public final void setPulseTime(long pulseTime) {
		this.pulseTime = pulseTime;
	}

	/**
	 * @return the maxMemory
	 */
	public final long getMaxMemory() {
		return maxMemory;
	}

	/**
	 * @param maxMemory
	 *            the maxMemory to set
	 */
	public final void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}

	/**
	 * @return the freeMemory
	 */
	public final long getFreeMemory() {
		// Integer.MIN_VALUE works as a marker: with it stored, the getter reports this JVM's live
		// free memory instead; the default 0 is returned as it is.
		if (freeMemory == Integer.MIN_VALUE) {
			return Runtime.getRuntime().freeMemory();
		}
		return freeMemory;
	}

	/**
	 * @param freeMemory
	 *            the freeMemory to set
	 */
	public final void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}

	/**
	 * @return the totalMemory
	 */
	public final long getTotalMemory() {
		// Same marker as getFreeMemory: Integer.MIN_VALUE yields this JVM's live total memory from
		// Runtime.
		if (totalMemory == Integer.MIN_VALUE) {
			return Runtime.getRuntime().totalMemory();
		}
		return totalMemory;
	}

	/**
	 * @param totalMemory
	 *            the totalMemory to set
	 */
	public final void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}

	/**
	 * @return the timeDifference
	 */
	public long getTimeDifference() {
		return timeDifference;
	}

	/**
	 * @param timeDifference
	 *            the timeDifference to set
	 */
	public final void setTimeDifference(long timeDifference) {
		this.timeDifference = timeDifference;
	}

	public long currentTimeMillis() {
		// Shifts the local clock by timeDifference; with a local clock of 1,000,000 ms and a
		// difference of 250 the result is 1,000,250.
		return System.currentTimeMillis() + timeDifference;
	}

	/**
	 * @return the publicKey
	 */
	public final PublicKey getPublicKey() {
		return publicKey;
	}

	/**
	 * @param publicKey
	 *            the publicKey to set
	 */
	public final void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * @return the privateKey
	 */
	public final PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * @param privateKey
	 *            the privateKey to set
	 */
	public final void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * Synchronized so concurrent callers create at most one transport; later calls keep it, though
	 * setTransport can still replace it.
	 */
	public final synchronized void prepareTransport() {
		if (transport == null) {
			transport = new MemberTransport();
		}
	}

	/**
	 * @return the transport
	 */
	public final MemberTransport getTransport() {
		return transport;
	}

	/**
	 * @param transport
	 *            the transport to set
	 */
	public final void setTransport(MemberTransport transport) {
		this.transport = transport;
	}

	/**
	 * Every access here, including the loop in _save, synchronizes on this map itself.
	 */
	private Map attributes = new HashMap();

	public Object getAttribute(String name) {
		synchronized (attributes) {
			return attributes.get(name);
		}
	}

	public void setAttribute(String name, Object value) {
		synchronized (attributes) {
			// A null value removes the name, so null is never stored and getAttribute returns null
			// for both absent and removed names.
			if (value == null) {
				attributes.remove(name);
			} else {
				attributes.put(name, value);
			}
		}
	}
}
