package com.calbedor.webframework.entity;

/**
 * 
 * 空对象，用于返回接口返回消息中没有业务对象的情况
 * 
 */

public class VOIDObject {

}
