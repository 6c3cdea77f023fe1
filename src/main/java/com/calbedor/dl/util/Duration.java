package com.calbedor.dl.util;

/**
 * 时长（秒），用于把视频时长显示为 时:分:秒
 */
public class Duration {

	private final long m_lSeconds;

	/**
	 * @param _nSeconds 秒数，不能为负
	 */
	public Duration(long _nSeconds) {
		// Zero is allowed and shows as "00:00".
		if (_nSeconds < 0) {
			throw new IllegalArgumentException("negative duration: " + _nSeconds);
		}
		m_lSeconds = _nSeconds;
	}

	/**
	 * @param _sSeconds 秒数的文本（可带小数，按整秒计）；null、空或非数字抛 IllegalArgumentException
	 */
	public Duration(String _sSeconds) {
		this(parse(_sSeconds));
	}

	private static long parse(String _sSeconds) {
		if (_sSeconds == null || _sSeconds.trim().length() == 0) {
			throw new IllegalArgumentException("empty duration");
		}
		try {
			// The cast truncates toward zero, so "12.9" gives 12 seconds and "-0.5" gives 0, which
			// is accepted.
			return (long) Double.parseDouble(_sSeconds.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid duration: " + _sSeconds, e);
		}
	}

	/** 默认显示：不足一小时为 mm:ss，否则 h:mm:ss */
	public String defaultShow() {
		// For example, 3725 seconds shows as "1:02:05" and 125 as "02:05". Hours are not padded,
		// so 36000 shows as "10:00:00".
		long lHours = m_lSeconds / 3600;
		long lMinutes = (m_lSeconds % 3600) / 60;
		long lSecs = m_lSeconds % 60;
		if (lHours > 0) {
			return String.format("%d:%02d:%02d", lHours, lMinutes, lSecs);
		}
		return String.format("%02d:%02d", lMinutes, lSecs);
	}
}
