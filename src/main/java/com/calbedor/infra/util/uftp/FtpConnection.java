package com.calbedor.infra.util.uftp;

/**
 * 到一个分发目标的连接（FTP 由 {@link FtpConnectionImpFtp}、SFTP 由 {@link FtpConnectionImpSSH} 实现），
 * 由 {@link FtpConnectionCache} 管理：打开、空闲时保持、回到起始目录、关闭。远程路径以 / 分隔。
 */
public abstract class FtpConnection {

	/**
	 * Shared by every connection. getTempFileName is static synchronized, so each call moves the
	 * counter once, even across threads. It wraps from 99999 back to 0.
	 */
	private static int m_nTempSeq = 0;

	/** 登录后的起始目录 */
	protected String m_sHomePath = null;

	private FtpConfig m_oFtpConfig;

	/**
	 * This starts at construction, so a connection that was never marked idle counts as idle since
	 * it was created.
	 */
	private long m_lIdleTimestamp = System.currentTimeMillis();

	/** 所在的队列及队列中的前后连接，由 {@link ChainList} 维护 */
	ChainList m_oList;

	FtpConnection m_oPrev;

	FtpConnection m_oNext;

	public void setConfig(FtpConfig _config) {
		m_oFtpConfig = _config;
	}

	public FtpConfig getFtpConfig() {
		return m_oFtpConfig;
	}

	/**
	 * 记下开始空闲的时间
	 */
	public void setIdleTimestamp() {
		m_lIdleTimestamp = System.currentTimeMillis();
	}

	/**
	 * 已经空闲的毫秒数
	 */
	public long getIdleTimemills() {
		return System.currentTimeMillis() - m_lIdleTimestamp;
	}

	/**
	 * 从所在的队列中取出（不在队列中时什么也不做）
	 */
	public void cutFromList() {
		// The field is read once, so the null check and the cut use the same list.
		ChainList list = m_oList;
		if (list != null) {
			list.cut(this);
		}
	}

	/**
	 * 远程上一个不重复的临时名称，如 "~tmp1702380000000_1"；给出名称时以它开头
	 */
	protected static synchronized String getTempFileName(String _sName) {
		// The millisecond clock plus the counter keep names apart. For example, the name "a" with
		// counter 3 gives "a.~del1702380000000_3".
		m_nTempSeq = (m_nTempSeq + 1) % 100000;
		return (_sName == null ? "~tmp" : _sName + ".~del") + System.currentTimeMillis() + "_" + m_nTempSeq;
	}

	/**
	 * 检查设置：能否连接、登录、进入根目录、建立目录、传输数据；没有问题时为 null，否则为问题的说明
	 */
	protected abstract String verifyConfig();

	protected abstract void open() throws Exception;

	protected abstract void close();

	/**
	 * 空闲时保持连接
	 */
	public abstract void onIdle() throws Exception;

	/**
	 * 根路径下是否不能写
	 */
	public abstract boolean isReadOnly() throws Exception;

	public abstract String toAbsolutePath(String _sPath) throws Exception;

	/**
	 * 上传本地文件到远程路径（需要时建立目录）
	 */
	public abstract boolean uploadFile(String _sLocal, String _sRemote) throws Exception;

	public abstract boolean hasTheFile(String _sPath) throws Exception;

	public abstract boolean deleteFile(String _sPath) throws Exception;

	public abstract boolean deleteDirectory(String _sPath) throws Exception;

	public abstract boolean renameFile(String _sSourcePath, String _sTargetFile) throws Exception;

	protected abstract void toHomeDirectory() throws Exception;
}
