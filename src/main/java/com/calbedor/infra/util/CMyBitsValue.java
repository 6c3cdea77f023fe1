package com.calbedor.infra.util;

/**
 * 以一个 long 的各位表示的一组开关（位序号从 0 开始）。
 * 字符串形式为可读的各位：第 i 个字符为第 i 位（'1' 为开），如 "101" 表示第 0、2 位开。
 */
public class CMyBitsValue {

	/** 无效值（如权限不存在时） */
	public static final long BITSVALUE_INVALID = -1;

	private static final int MAX_BITS = 64;

	protected long value = 0;

	public CMyBitsValue() {
	}

	public CMyBitsValue(long _lValue) {
		value = _lValue;
	}

	public CMyBitsValue(String _sBits) {
		setValue(_sBits);
	}

	public CMyBitsValue(CMyBitsValue _other) {
		value = _other == null ? 0 : _other.value;
	}

	public long getValue() {
		return value;
	}

	public int getValueAsInt() {
		// Keeps only bits 0-31. When bit 31 is set, the result is negative.
		return (int) value;
	}

	public void setValue(long _lValue) {
		value = _lValue;
	}

	/**
	 * 以可读的各位设置；只有 '1' 为开，空串为 0
	 */
	public void setValue(String _sBits) {
		long lValue = 0;
		if (_sBits != null) {
			String sBits = _sBits.trim();
			// Characters past the 64th are ignored. Any character other than '1' counts as off, so
			// "1x1" gives 5.
			for (int i = 0; i < sBits.length() && i < MAX_BITS; i++) {
				if (sBits.charAt(i) == '1') {
					// Character i maps to bit i, so "101" is 5 and "011" is 6.
					lValue |= 1L << i;
				}
			}
		}
		value = lValue;
	}

	public boolean getBit(int _nIndex) {
		return getBit(value, _nIndex);
	}

	public void setBit(int _nIndex, boolean _bOn) {
		value = setBit(value, _nIndex, _bOn);
	}

	/**
	 * 并入另一组开关（按位或）
	 */
	public void or(CMyBitsValue _other) {
		if (_other != null) {
			value |= _other.value;
		}
	}

	public void or(long _lValue) {
		value |= _lValue;
	}

	public static boolean getBit(int _nValue, int _nIndex) {
		// Indexes outside 0-31 read as off rather than wrapping, because Java shifts an int by the
		// index mod 32.
		return _nIndex >= 0 && _nIndex < 32 && (_nValue & (1 << _nIndex)) != 0;
	}

	public static boolean getBit(long _lValue, int _nIndex) {
		return _nIndex >= 0 && _nIndex < MAX_BITS && (_lValue & (1L << _nIndex)) != 0;
	}

	public static boolean getBitOfInt(int _nValue, int _nIndex) {
		return getBit(_nValue, _nIndex);
	}

	public static int setBit(int _nValue, int _nIndex, boolean _bOn) {
		// An index out of range leaves the value unchanged.
		if (_nIndex < 0 || _nIndex >= 32) {
			return _nValue;
		}
		return _bOn ? (_nValue | (1 << _nIndex)) : (_nValue & ~(1 << _nIndex));
	}

	public static long setBit(long _lValue, int _nIndex, boolean _bOn) {
		if (_nIndex < 0 || _nIndex >= MAX_BITS) {
			return _lValue;
		}
		return _bOn ? (_lValue | (1L << _nIndex)) : (_lValue & ~(1L << _nIndex));
	}

	/**
	 * 可读的各位，第 i 个字符为第 i 位
	 */
	public String toString() {
		// Always 64 characters, lowest bit first. The value 5 gives "101" followed by 61 zeros,
		// and parsing that string back gives 5.
		StringBuffer sb = new StringBuffer(MAX_BITS);
		for (int i = 0; i < MAX_BITS; i++) {
			sb.append(getBit(value, i) ? '1' : '0');
		}
		return sb.toString();
	}
}
