package com.calbedor.infra.cluster.util;

/**
 * 字符串工具：把字节、端口号写成定长的十六进制字符串（小写），用于成员的GUID
 */
public final class StringUtil
{
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtil()
    {
    }

    /**
     * 从offset开始的length个字节，每个字节两位十六进制
     */
    public static String bytes2hex(byte[] bytes, int offset, int length)
    {
        // offset + length must stay within the array, or an ArrayIndexOutOfBoundsException is
        // thrown.
        StringBuffer sb = new StringBuffer(length * 2);
        for (int i = offset, end = offset + length; i < end; i++)
        {
            // Masking after the shift drops the sign bits of negative bytes. For example, byte -1
            // gives "ff", not an index of -1.
            sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0F]).append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 取低16位，写成4位十六进制
     */
    public static String short2hex(int value)
    {
        StringBuffer sb = new StringBuffer(4);
        for (int shift = 12; shift >= 0; shift -= 4)
        {
            // Bits above the low 16 are ignored. For example, 0x12345 gives "2345", and 5 gives
            // "0005".
            sb.append(HEX_DIGITS[(value >> shift) & 0x0F]);
        }
        return sb.toString();
    }
}
