package com.calbedor.components.wechat.persistent;

public class WXAccount {
}
