/*
 * Runs the inherited permission check first. For an edit of an existing configuration, it then
 * parses the submitted ObjectXML with dom4j and compares its CKEY and CTYPE values against the
 * stored configuration. A changed key or type throws a WCMException with code 10.
 */
package com.calbedor.servlet.acl;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.Config;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.servlet.Acl;

import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * 编辑已有配置时不允许修改配置名称和配置类型
 */
public class SysConfigAddEdit extends Acl {

    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response) throws WCMException {
        // The base check runs first, so a denied user never reaches the XML parsing.
        boolean bAllow = super.check(request, response); //权限验证
        if (!bAllow) {
            return bAllow;
        }
        RequestHelper rh = new RequestHelper(request, response,request.getSession().getServletContext());
        int nConfigId = rh.getInt("ConfigId", 0);
        if (nConfigId == 0) { //新增，不用检查
            return true;
        }
        Config config = Config.findById(nConfigId);
        // A ConfigId that finds no stored configuration is allowed through.
        if (config == null) {
            return true;
        }
        String sObjectXML = rh.getString("ObjectXML");
        SAXReader reader = new SAXReader();
        reader.setValidation(false);
        try {
            // 禁止解析外部实体和外部DTD
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = reader.read(new StringReader(sObjectXML));
            Node nodeKey = doc.selectSingleNode("//CKEY");
            String sConfigKey = nodeKey.getText();
            // The key comparison is exact and case-sensitive.
            if (!config.getConfigKey().equals(sConfigKey)) {
                throw new WCMException(10, "配置名称不允许修改!");
            }
            Node typeKey = doc.selectSingleNode("//CTYPE");
            String sType = typeKey.getText();
            // The stored numeric type is turned into its decimal string, so type 20 matches only
            // the text 20; 020, or the same digits with surrounding spaces, does not match.
            if (!String.valueOf(config.getType()).equals(sType)) {
                throw new WCMException(10, "配置类型不允许修改!");
            }
            return true;
        } catch (WCMException ex) { //WCMException 直接抛出
            throw ex;
        } catch (Exception ex) {
            // Any other exception, for example unparsable XML or an absent CKEY or CTYPE node,
            // ends as a plain denial.
            return false;
        }
    }
}
