/*
 * Streamable named token that reports whether a given Member owns it.
 */
package com.calbedor.infra.cluster;

/**
 * Token
 * 独占令牌
 */
public interface Token extends Streamable{
    public String getName();

    public boolean isOwnedBy( Member member );
}
