package com.calbedor.components.wechat;

public interface IWeChatMgr {
}
