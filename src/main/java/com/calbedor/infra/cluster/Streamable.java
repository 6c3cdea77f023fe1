/*
 * Contract for objects that name their StreamType and write and read their own state through
 * StreamWriter and StreamReader.
 */
package com.calbedor.infra.cluster;

import java.io.IOException;

/**
 * Streamable
 * 二进制流传检
 */
public interface Streamable{
    public String _guid();

    public StreamType _type();

    public void _save( StreamWriter out ) throws IOException;

    public void _load( StreamReader in ) throws IOException;
}
