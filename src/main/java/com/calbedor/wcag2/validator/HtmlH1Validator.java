/*
 * Compares the first H1's inner HTML with the page title read from the shared known map under
 * "document.title". HtmlTitleValidator writes that key when it finds a non-empty title, so it must
 * run first on the same map. doValid returns string codes: "0" for no H1 and "-1" for more than
 * two. It returns a one-entry list when the title does not contain the H1 text, and TRUE
 * otherwise. getWarning and getExample turn those codes into text.
 */
package com.calbedor.wcag2.validator;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcag2.HTMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <div class="new">W3C/WCAG2标准：页面正文中的H1节点的内容应该完全匹配或包含于页面标题（Title）的内容</div>
 */
public class HtmlH1Validator extends AbstractValidator{

	protected String m_sType=I18NMessage.get(HtmlH1Validator.class, "HtmlH1Validator.label1", "标题");
	protected Object m_oWarning=I18NMessage.get(HtmlH1Validator.class, "HtmlH1Validator.label2", "页面正文中的H1节点的内容应该完全匹配或包含于页面标题（Title）的内容");

	/**
	 * 方法说明:检测是否存在标题节点
	 */
	@Override
	public Object doValid(String content,HashMap known){
		/*
		 * 验证结果:
		 * return Boolean.TRUE 表正常
		 * return 错误列表 表H1与Title不匹配
		 * return "0" 表无H1节点
		 * return "-1" 表H1节点数超过2个
		 */
		List rst=new ArrayList();
		String eleName="H1";
		List tags=HTMLUtil.findTagOuterHTML(content,eleName);
		//判断H1节点数是否为0
		if (tags.size()==0){
			return "0";
		}
		//判断H1节点数是否>2
		if(tags.size()>2){
			return "-1";
		}
		String docTitle=CMyString.showNull((String) known.get("document.title"));
		//判断当H1节点数不超过2且大于0，且H1与Title不匹配时
		int[] pos=(int[]) tags.get(0);
		String innerHTML=HTMLUtil.getEleInnerHTML(content,pos);
		// This is a substring test, not equality. Title "Home - Site" with H1 "Home" passes, while
		// H1 "Welcome" fails. Inner HTML is not trimmed, so spaces or tags inside the H1 must also
		// appear in the title. An empty H1 gives indexOf("")==0 and passes.
		if (docTitle.indexOf(innerHTML)==-1){
			int[] lenPos=HTMLUtil.getPosition(content.substring(0,pos[0]));
			rst.add(new String[]{
					String.valueOf(lenPos[0]),String.valueOf(lenPos[1]),
					HTMLUtil.getEleOuterHTML(content,pos)
					}
				);
			return rst;
		}
		return Boolean.TRUE;
	}

	/**
	 * 方法说明:错误提示
	 */
	@Override
	public Object getWarnObj(){
		return m_oWarning;
	}

	/**
	 * 方法说明:标准所属类型
	 */
	@Override
	public String getType(){
		return m_sType;
	}
	
	/**
	 * 根据错误代码返回提示内容
	 */
	@Override
	public String getWarning(Object obj){
		// The codes are matched with equals, so a list or Boolean result falls through to the
		// mismatch message.
		if("0".equals(obj)){
			return I18NMessage.get(HtmlH1Validator.class, "HtmlH1Validator.label3", "页面正文中没有和Title相对应的H1节点");
		}else if("-1".equals(obj)){
			return I18NMessage.get(HtmlH1Validator.class, "HtmlH1Validator.label4", "页面正文中的H1节点数超过2个,不建议");
		}else{
			return I18NMessage.get(HtmlH1Validator.class, "HtmlH1Validator.label2", "页面正文中的H1节点的内容应该完全匹配或包含于页面标题（Title）的内容");
		}
	}

	/**
	 * Left empty because the example depends on which code doValid returned; getExample supplies
	 * it instead.
	 */
	protected String m_oExample="";
	/**
	 * 方法说明:提供修改示例
	 */
	@Override
	public Object getExampleObj(){
		return m_oExample;
	}

	/**
	 * 根据错误代码获取修改示例
	 */
	@Override
	public String getExample(Object obj){
		// Uses the same codes as getWarning, so any new code from doValid needs a branch in both
		// methods.
		if("0".equals(obj)){	//无H1节点
			return I18NMessage.get(HtmlH1Validator.class, "HtmlH1Validator.label5", "在页面Body部分添加隐藏的H1节点与Title对应，内容保持一致，例如：<br>")+
					"<br>&nbsp;&nbsp&lt;h1 style=\"display:none\" class=\"nav_hide\""+
					I18NMessage.get(HtmlH1Validator.class, "HtmlH1Validator.label6", "&gt;描述这个页面的说明&lt;/h1&gt;");
		}else if("-1".equals(obj)){		//H1节点大于2
			return I18NMessage.get(HtmlH1Validator.class, "HtmlH1Validator.label7", "将页面正文中的部分H1节点调整为H2-H6节点");
		}
		else{							//不匹配
			return I18NMessage.get(HtmlH1Validator.class, "HtmlH1Validator.label8", "调整H1节点/Title使得H1和Title的内容相等");
		}
	}
}
