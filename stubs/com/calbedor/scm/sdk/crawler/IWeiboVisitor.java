package com.calbedor.scm.sdk.crawler;

public interface IWeiboVisitor {
}
