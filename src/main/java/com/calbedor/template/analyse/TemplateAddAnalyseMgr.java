/*
 * Changes the text of every template that the filter selects, either adding an analytics snippet
 * or removing it again. addAnalyseCode puts the given code in front of the first closing body tag.
 * It skips templates whose text already holds the "//ta.analytics.example/" marker and reports
 * them under "undo". rollBackTemplate deletes script or noscript blocks that hold that marker.
 * Both methods return a map of name lists keyed "lock" and "sucess"; addAnalyseCode also uses
 * "undo". Each entry has the form "Id为[id]名称[name]".
 */
package com.calbedor.template.analyse;

import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class TemplateAddAnalyseMgr {
    private static Logger logger = Logger.getLogger(TemplateAddAnalyseMgr.class);

    public Map<String, List<String>> addAnalyseCode(WCMFilter filter, String analyseCode) throws WCMException {

        Templates templates = queryTemplates(filter);
        Map<String, List<String>> mapInfo = new HashMap<String, List<String>>();
        mapInfo.put("lock", new ArrayList<String>());
        mapInfo.put("undo", new ArrayList<String>());
        mapInfo.put("sucess", new ArrayList<String>());
        // The empty-result check comes before the analyseCode check, so an empty selection returns
        // the empty lists even when no code was given.
        if (templates == null || templates.isEmpty())
            return mapInfo;
        if (analyseCode == null || "".equals(analyseCode))
            throw new WCMException("请输入需要查询值");
        for (int i = 0; i < templates.size(); i++) {
            Template template = (Template) templates.getAt(i);
            try {
                String sContent = template.getText();
                if (sContent.indexOf("//ta.analytics.example/") != -1) {
                    mapInfo.get("undo").add("Id为[" + template.getId() + "]名称[" + template.getName() + "]");
                } else {
                    // (?i) also matches "</BODY>", and $0 puts the matched tag back after the
                    // quoted snippet, so "$" or "\" in the snippet stays literal. Example:
                    // "x</BODY>" with code "<script>a</script>" gives
                    // "x<script>a</script></BODY>". Text with no closing body tag is left
                    // unchanged, and it is neither saved nor listed.
                    String sNewContent = sContent.replaceFirst("(?i)</body>", Matcher.quoteReplacement(analyseCode) + "$0");
                    if (!sNewContent.equals(sContent)) {
                        template.setText(sNewContent);
                        mapInfo.get("sucess").add("Id为[" + template.getId() + "]名称[" + template.getName() + "]");
                        template.save();
                    }
                }
            } catch (WCMException e) {
                // 200006: 模板正被他人编辑锁定
                if (e.getErrNo() == 200006)
                    mapInfo.get("lock").add("Id为[" + template.getId() + "]名称[" + template.getName() + "]正在编辑锁定");
                logger.info("Id为[" + template.getId() + "]名称[" + template.getName() + "]正在编辑锁定");
            }
        }
        return mapInfo;
    }

    public Map<String, List<String>> rollBackTemplate(WCMFilter filter) throws WCMException {
        Templates templates = queryTemplates(filter);
        Map<String, List<String>> mapInfo = new HashMap<String, List<String>>();
        mapInfo.put("lock", new ArrayList<String>());
        mapInfo.put("sucess", new ArrayList<String>());
        if (templates == null || templates.isEmpty())
            return mapInfo;
        for (int i = 0; i < templates.size(); i++) {
            Template template = (Template) templates.getAt(i);
            try {
                String sContent = template.getText();
                // (?is) makes the match case-insensitive and lets "." cross newlines. Group 1 is
                // "script>" or "noscript>", so only bare opening tags qualify. The tempered part
                // stops before that element's closing tag, so "<script>a()</script>" with no
                // marker is kept. "<script>u='//ta.analytics.example/';</script>" is removed up to
                // and including its "</script>".
                String sNewContent = sContent.replaceAll("(?is)<(script>|noscript>)(?:(?!</\\1).)*?(//ta.analytics.example/)+.*?(</\\1)", "");
                if (!sNewContent.equals(sContent)) {
                    template.setText(sNewContent);
                    mapInfo.get("sucess").add("Id为[" + template.getId() + "]名称[" + template.getName() + "]");
                    template.save();
                }
            } catch (WCMException e) {
                // 200006: 模板正被他人编辑锁定
                if (e.getErrNo() == 200006)
                    mapInfo.get("lock").add("Id为[" + template.getId() + "]名称[" + template.getName() + "]正在编辑锁定");
                logger.info("Id为[" + template.getId() + "]名称[" + template.getName() + "]正在编辑锁定");
            }
        }
        return mapInfo;
    }

    private Templates queryTemplates(WCMFilter filter) {
        Templates templates = null;
        try {
            // A WCMException here is printed and turns into null, which both callers treat like an
            // empty result.
            templates = Templates.openWCMObjs(null, filter);
        } catch (WCMException e) {
            e.printStackTrace();
        }
        return templates;
    }
}
