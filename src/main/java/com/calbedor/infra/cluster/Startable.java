/*
 * Start and close pair for components that have a running lifetime.
 */
package com.calbedor.infra.cluster;

/**
 * 可启动对象
 */
public interface Startable{
    public void start();
    public void close();
}
