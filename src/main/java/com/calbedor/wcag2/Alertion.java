/*
 * Holds one reported violation: its level, class, warning text, offending HTML, number, result
 * list and example, each set and read through a plain getter and setter. FAIL and WARN are level
 * labels looked up from I18NMessage by key.
 */
package com.calbedor.wcag2;

import com.calbedor.infra.I18NMessage;

import java.util.List;

/**
 * 违反提醒的基本单元
 * 
 */
public class Alertion {
    /**
     * Both labels are static final, so each is looked up once when the class is initialised and
     * stays fixed afterwards.
     */
    public final static String FAIL = I18NMessage.get(Alertion.class,"Alertion.label1","错误");
    public final static String WARN = I18NMessage.get(Alertion.class,"Alertion.label2","警告");

    /* 违反的提醒及描述*/
    String m_sKlass = null;
    //警告策略
    String m_sWarning = null;

    @Override
    public String toString() {
        // Joins level, class, warning, number and HTML with colons and ends with ";\n", e.g. "错误 :
        // k : w : 3:<img>;\n"; unset strings print as "null", and the result list and example are
        // left out.
        return m_sLevel + " : " + m_sKlass + " : " + m_sWarning + " : " + m_nNum + ":" + m_sHTML + ";\n";
    }

    public String getKlass() {
        return m_sKlass;
    }

    public void setKlass(String m_sKlass) {
        this.m_sKlass = m_sKlass;
    }

    public String getWarning() {
        return m_sWarning;
    }

    public void setWarning(String m_sWarning) {
        this.m_sWarning = m_sWarning;
    }

    public String getHTML() {
        return m_sHTML;
    }

    public void setHTML(String m_sHTML) {
        this.m_sHTML = m_sHTML;
    }

    public String getLevel() {
        return m_sLevel;
    }

    public void setLevel(String m_sLevel) {
        this.m_sLevel = m_sLevel;
    }

    /* 违反的HTML代码 */
    String m_sHTML = null;
    /* 违反的错误级别 */
    String m_sLevel = null;
    /* 违反的错误代号 */
    int m_nNum = 0;
    /* 查找的结果 */
    List m_lstRst = null;
    /* 提示示例 */
    String m_sExample = null;

    /**
     * 设置提示示例
     * @param m_sExample
     */
    public void setExample(String m_sExample) {
        this.m_sExample = m_sExample;
    }

    public void setNum(int m_nNum) {
        this.m_nNum = m_nNum;
    }

    public int getNum() {
        return m_nNum;
    }

    /**
     * Returns the very list reference given to setRst, or null if setRst was never called.
     */
    public List getRst() {
        return m_lstRst;
    }

    public void setRst(List m_lstRst) {
        this.m_lstRst = m_lstRst;
    }

    public String getExample() {
        return m_sExample;
    }
}
