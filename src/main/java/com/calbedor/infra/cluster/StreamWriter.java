package com.calbedor.infra.cluster;

import java.io.IOException;
import java.io.Serializable;

/**
 * StreamWriter
 * 对象流数据写入器
 */
public interface StreamWriter{
    /**
     * size is the number of bytes written; ClusterMessage uses it as the body length.
     */
    public long size();

    public void flush() throws IOException;
    public void write( int value ) throws IOException;
    public void write( byte[] value ) throws IOException;
    public void write( byte[] value, int offset, int len ) throws IOException;

    public void write_boolean(boolean value) throws IOException;

    public void write_byte(byte value)throws IOException;

    public void write_char(char value)throws IOException;

    public void write_short(short value)throws IOException;

    public void write_int(int value)throws IOException;

    public void write_long(long value)throws IOException;

    public void write_float(float value)throws IOException;

    public void write_double(double value)throws IOException;

    public void write_string(String value)throws IOException;

    /**
     * Values passed here must be Serializable and made of JDK (java.*) and com.calbedor classes only:
     * read_object refuses any other class, and can also throw ClassNotFoundException on the reading side.
     */
    public void write_object(Serializable value)throws IOException;

    public void write_byte_array(byte[] value)throws IOException;
}
