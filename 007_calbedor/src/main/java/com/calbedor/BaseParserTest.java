package com.calbedor;

/**
 * <p>Title: 模版解析测试基类</p> 
 * <p>Description: 执行解析模版测试的测试类的基类</p> 
 */
public class BaseParserTest extends TRSParserBaseTest{

}
