package com.calbedor.idm.client.filter.logicProcessor;

/**
 * sso命令 http请求 模板
 */
public abstract class AbstractIDSCmdProcessor implements IDSCmdProcessor{
	
}
