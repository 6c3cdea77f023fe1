package com.calbedor.cms.process.config;

/**
 * 流程配置中在value节点的描述
 * <p>实例
 * <pre>
 * &lt;transition name=&quot;b&quot; desc=&quot;ddddddddddd&quot;&gt;
 * 	&lt;value name=&quot;CreateBirth&quot; desc=&quot;CreateBirth&quot;/&gt;
 * 	&lt;value name=&quot;Career&quot; desc=&quot;Career&quot;/&gt;
 * &lt;/transition&gt;
 * </pre>
 * </p>
 */
public class ValueConfig {
	//属性名
	private String m_sName=null;
	//描述
	private String m_sDesc=null;


	// 返回属性名
	public String getName() {
		// Null until setName is called; nothing checks or defaults it.
		return m_sName;
	}
	
	// 设置属性名
	public void setName(String sName) {
		m_sName = sName;
	}

	/**
	 * The description is free text and may be null.
	 */
	public String getDesc() {
		return m_sDesc;
	}

	public void setDesc(String sDesc) {
		m_sDesc = sDesc;
	}

}
