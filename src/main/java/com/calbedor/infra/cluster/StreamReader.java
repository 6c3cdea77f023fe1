/*
 * Reads the typed values consumed by Streamable._load: raw bytes through skip and read, plus one
 * method for each primitive, strings, serialized objects and byte arrays. Values have to be read
 * back in the same order and types that the StreamWriter calls wrote them; read_object can also
 * fail with ClassNotFoundException.
 */
package com.calbedor.infra.cluster;

import java.io.IOException;

/**
 * StreamReader
 * 对象流数据读取器
 */
public interface StreamReader {
    public long size();

    public long skip( long n ) throws IOException;
    public int read() throws IOException;
    public int read( byte[] buff ) throws IOException;
    public int read( byte[] buff, int offset, int len ) throws IOException;
    public void readFully( byte[] buff ) throws IOException;
    public void readFully( byte[] buff, int offset, int len ) throws IOException;

    public boolean read_boolean() throws IOException;

    public byte read_byte()throws IOException;

    public char read_char()throws IOException;

    public short read_short()throws IOException;

    public int read_int()throws IOException;

    public long read_long()throws IOException;

    public float read_float()throws IOException;

    public double read_double()throws IOException;

    public String read_string()throws IOException;

    public Object read_object()throws IOException, ClassNotFoundException;

    public byte[] read_byte_array()throws IOException;
}
