/*
 * Contract for deciding whether a URL may be accessed, given acceptor and check-type strings.
 */
package com.calbedor.infra.util;

public interface IURLAcceptor
{
    /**
     * url是否允许被访问？
     * @return true：允许访问；false：禁止访问！
     */
    public boolean accept(String sURL, String sAcceptor, String sCheckType);
}
