/*
 * Converts microblog post and comment text for three platform keys, "Sina", "Tencent" and "T163",
 * either into display HTML or into another platform's emoticon text. The steps escape angle
 * brackets, turn URLs into links or image previews, and swap emoticon tokens for image tags or for
 * the matching token of another platform. Most steps follow one pattern: collect regex matches,
 * drop duplicates while keeping first-seen order, then call String.replace once per distinct
 * match, using a local lookup table. Public static entry points create a throwaway instance and
 * chain the private steps in a fixed order, and microContentTranslate and
 * commentMicroContentTranslate dispatch on the platform key. The class has no fields and every
 * table is rebuilt on each call, so calls share no state.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no fields; an instance exists only so the static entry points can call the private
 * translation steps, and a new one is created on every call.
 */
public class CMyContentTranslate {

    /**
     * sina内容中的url转换成链接<br/>
     *
     * @return String
     */
    private String sinaUrlTranslate(String sContent) {
        Pattern oPattern = Pattern.compile("(http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?"
                + "(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?");
        Matcher oMatcher = oPattern.matcher(sContent);
        List<String> result = new ArrayList<String>();
        List<String> tempReturn = new ArrayList<String>();

        // find() walks left to right without overlap, so the list holds every URL in the order it
        // appears, repeats included.
        while (oMatcher.find()) {
            result.add(oMatcher.group());
        }
        // With no URL the input is returned untouched, which also skips the dedup and replace work
        // below.
        if (result.size() <= 0) {
            return sContent;
        }
        // Removes repeats while keeping first-seen order. String.replace already rewrites every
        // occurrence, so a second pass for the same URL would find it again inside the inserted
        // href and link text and wrap it a second time.
        for (int i = 0; i < result.size(); i++) {
            if (tempReturn.contains(result.get(i)) == false) {
                tempReturn.add(result.get(i));
            }
        }

        for (int i = 0; i < tempReturn.size(); i++) {
            sContent = sContent.replace(tempReturn.get(i), "<a href='" + tempReturn.get(i) + "' target='_blank'>"
                    + tempReturn.get(i) + "</a>");
        }

        return sContent;
    }

    /**
     * 微博内容中的url替换为固定长度的占位字符<br/>
     *
     * @return String
     */
    public static String microContentUrlShortLength(String sContent) {
        // Uses the same URL pattern, match collection and dedup as sinaUrlTranslate, but the
        // replacement is a placeholder instead of an anchor.
        Pattern oPattern = Pattern.compile("(http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?"
                + "(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?");
        Matcher oMatcher = oPattern.matcher(sContent);
        List<String> result = new ArrayList<String>();
        List<String> tempReturn = new ArrayList<String>();

        while (oMatcher.find()) {
            result.add(oMatcher.group());
        }
        if (result.size() <= 0) {
            return sContent;
        }
        for (int i = 0; i < result.size(); i++) {
            if (tempReturn.contains(result.get(i)) == false) {
                tempReturn.add(result.get(i));
            }
        }

        for (int i = 0; i < tempReturn.size(); i++) {
            // Every distinct URL, long or short, becomes the same fixed run of 'o' characters. A
            // length measured on the result therefore counts each link as the same constant: a
            // 40-character and a 12-character URL both add the placeholder's length.
            sContent = sContent.replace(tempReturn.get(i), "oooooooooooooooooooooooooo");
        }

        return sContent;
    }

    /**
     * Sina内容特殊符号转换<br/>
     * @return String
     */
    @SuppressWarnings("unchecked")
    private String sinaHTMLranslate(String sContent) {
        // Matches each single '<' or '>' on its own, so the match list holds only those two
        // strings.
        Pattern oPattern = Pattern.compile("<|>");
        Matcher oMatcher = oPattern.matcher(sContent);
        List<String> result = new ArrayList<String>();
        List<String> tempReturn = new ArrayList<String>();

        while (oMatcher.find()) {
            result.add(oMatcher.group());
        }
        if (result.size() <= 0) {
            return sContent;
        }
        // After dedup the list holds at most two entries, one per bracket character found.
        for (int i = 0; i < result.size(); i++) {
            if (tempReturn.contains(result.get(i)) == false) {
                tempReturn.add(result.get(i));
            }
        }

        // Only the two brackets are mapped. '&' is not escaped, so an entity already in the text,
        // such as "&amp;", passes through unchanged.
        HashMap oFaceMap = new HashMap();
        oFaceMap.put("<", "&lt;");
        oFaceMap.put(">", "&gt;");

        if (tempReturn.size() > 0) {
            for (int i = 0; i < tempReturn.size(); i++) {
                // The lookup always succeeds here, because the pattern can only produce the two
                // keys. "a<b>c" becomes "a&lt;b&gt;c".
                if (oFaceMap.get(tempReturn.get(i)) != null) {
                    String sTransAffter = (String) oFaceMap.get(tempReturn.get(i)).toString();
                    sContent = sContent.replace(tempReturn.get(i), sTransAffter);
                }
            }
        }

        return sContent;
    }

    /**
     * sina中表情的转换<br/>
     * 目前来说只做了表情，其他的格式化
     *
     * @return String
     */
    @SuppressWarnings("unchecked")
    private String sinaTranslateFaces(String sContent) {
        // 处理表情
        Pattern oPatternFace = Pattern.compile("\\[([^\\]]*)\\]");
        // The pattern matches any square-bracketed run that contains no ']'. Every bracketed word,
        // known or not, is collected, and the table below decides which ones become images.
        Matcher oMatcherFace = oPatternFace.matcher(sContent);
        List<String> resultFace = new ArrayList<String>();
        List<String> tempResult = new ArrayList<String>();
        // Keys include their square brackets, so they compare directly with the matched text.
        // Values are image paths relative to the page that renders the HTML.
        HashMap oFaceMap = new HashMap();
        oFaceMap.put("[伦敦奥火]", "../images/sinaface/lundunaohuo.gif");
        oFaceMap.put("[加油]", "../images/sinaface/jiayou.gif");
        oFaceMap.put("[奥运金牌]", "../images/sinaface/lxhgold.gif");
        oFaceMap.put("[奥运银牌]", "../images/sinaface/lxhsilver.gif");
        oFaceMap.put("[奥运铜牌]", "../images/sinaface/lxhbronze.gif");
        oFaceMap.put("[夺冠感动]", "../images/sinaface/lxhduoguan.gif");
        oFaceMap.put("[喜得金牌]", "../images/sinaface/lxhhappygold.gif");
        oFaceMap.put("[冠军诞生]", "../images/sinaface/lxhguanjun.gif");
        oFaceMap.put("[din推撞]", "../images/sinaface/dintuizhuang.gif");
        oFaceMap.put("[lb味]", "../images/sinaface/lbwei.gif");
        oFaceMap.put("[bobo纠结]", "../images/sinaface/bobojiujie.gif");
        oFaceMap.put("[g头晕]", "../images/sinaface/guibao30touyun.gif");
        oFaceMap.put("[织]", "../images/sinaface/zz2_thumb.gif");
        oFaceMap.put("[神马]", "../images/sinaface/horse2_thumb.gif");
        oFaceMap.put("[浮云]", "../images/sinaface/fuyun_thumb.gif");
        oFaceMap.put("[给力]", "../images/sinaface/geili_thumb.gif");
        oFaceMap.put("[围观]", "../images/sinaface/wg_thumb.gif");
        oFaceMap.put("[威武]", "../images/sinaface/vw_thumb.gif");
        oFaceMap.put("[熊猫]", "../images/sinaface/panda_thumb.gif");
        oFaceMap.put("[兔子]", "../images/sinaface/rabbit_thumb.gif");
        oFaceMap.put("[奥特曼]", "../images/sinaface/otm_thumb.gif");
        oFaceMap.put("[囧]", "../images/sinaface/j_thumb.gif");
        oFaceMap.put("[互粉]", "../images/sinaface/hufen_thumb.gif");
        oFaceMap.put("[礼物]", "../images/sinaface/liwu_thumb.gif");
        oFaceMap.put("[呵呵]", "../images/sinaface/smilea_thumb.gif");
        oFaceMap.put("[嘻嘻]", "../images/sinaface/tootha_thumb.gif");
        oFaceMap.put("[哈哈]", "../images/sinaface/laugh.gif");
        oFaceMap.put("[可爱]", "../images/sinaface/tza_thumb.gif");
        oFaceMap.put("[可怜]", "../images/sinaface/kl_thumb.gif");
        oFaceMap.put("[挖鼻屎]", "../images/sinaface/kbsa_thumb.gif");
        oFaceMap.put("[吃惊]", "../images/sinaface/cj_thumb.gif");
        oFaceMap.put("[害羞]", "../images/sinaface/shamea_thumb.gif");
        oFaceMap.put("[挤眼]", "../images/sinaface/zy_thumb.gif");
        oFaceMap.put("[闭嘴]", "../images/sinaface/bz_thumb.gif");
        oFaceMap.put("[鄙视]", "../images/sinaface/bs2_thumb.gif");
        oFaceMap.put("[爱你]", "../images/sinaface/lovea_thumb.gif");
        oFaceMap.put("[泪]", "../images/sinaface/sada_thumb.gif");
        oFaceMap.put("[偷笑]", "../images/sinaface/heia_thumb.gif");
        oFaceMap.put("[亲亲]", "../images/sinaface/qq_thumb.gif");
        oFaceMap.put("[生病]", "../images/sinaface/sb_thumb.gif");
        oFaceMap.put("[太开心]", "../images/sinaface/mb_thumb.gif");
        oFaceMap.put("[懒得理你]", "../images/sinaface/ldln_thumb.gif");
        oFaceMap.put("[右哼哼]", "../images/sinaface/yhh_thumb.gif");
        oFaceMap.put("[左哼哼]", "../images/sinaface/zhh_thumb.gif");
        oFaceMap.put("[嘘]", "../images/sinaface/x_thumb.gif");
        oFaceMap.put("[衰]", "../images/sinaface/cry.gif");
        oFaceMap.put("[委屈]", "../images/sinaface/wq_thumb.gif");
        oFaceMap.put("[吐]", "../images/sinaface/t_thumb.gif");
        oFaceMap.put("[打哈欠]", "../images/sinaface/k_thumb.gif");
        oFaceMap.put("[抱抱]", "../images/sinaface/bba_thumb.gif");
        oFaceMap.put("[怒]", "../images/sinaface/angrya_thumb.gif");
        oFaceMap.put("[疑问]", "../images/sinaface/yw_thumb.gif");
        oFaceMap.put("[馋嘴]", "../images/sinaface/cza_thumb.gif");
        oFaceMap.put("[拜拜]", "../images/sinaface/88_thumb.gif");
        oFaceMap.put("[思考]", "../images/sinaface/sk_thumb.gif");
        oFaceMap.put("[汗]", "../images/sinaface/sweata_thumb.gif");
        oFaceMap.put("[困]", "../images/sinaface/sleepya_thumb.gif");
        oFaceMap.put("[睡觉]", "../images/sinaface/sleepa_thumb.gif");
        oFaceMap.put("[钱]", "../images/sinaface/money_thumb.gif");
        oFaceMap.put("[失望]", "../images/sinaface/sw_thumb.gif");
        oFaceMap.put("[酷]", "../images/sinaface/cool_thumb.gif");
        oFaceMap.put("[花心]", "../images/sinaface/hsa_thumb.gif");
        oFaceMap.put("[哼]", "../images/sinaface/hatea_thumb.gif");
        oFaceMap.put("[鼓掌]", "../images/sinaface/gza_thumb.gif");
        oFaceMap.put("[晕]", "../images/sinaface/dizzya_thumb.gif");
        oFaceMap.put("[悲伤]", "../images/sinaface/bs_thumb.gif");
        oFaceMap.put("[抓狂]", "../images/sinaface/crazya_thumb.gif");
        oFaceMap.put("[黑线]", "../images/sinaface/h_thumb.gif");
        oFaceMap.put("[阴险]", "../images/sinaface/yx_thumb.gif");
        oFaceMap.put("[怒骂]", "../images/sinaface/nm_thumb.gif");
        oFaceMap.put("[心]", "../images/sinaface/hearta_thumb.gif");
        oFaceMap.put("[伤心]", "../images/sinaface/unheart.gif");
        oFaceMap.put("[猪头]", "../images/sinaface/pig.gif");
        oFaceMap.put("[ok]", "../images/sinaface/ok_thumb.gif");
        oFaceMap.put("[耶]", "../images/sinaface/ye_thumb.gif");
        oFaceMap.put("[good]", "../images/sinaface/good_thumb.gif");
        oFaceMap.put("[不要]", "../images/sinaface/no_thumb.gif");
        oFaceMap.put("[赞]", "../images/sinaface/z2_thumb.gif");
        oFaceMap.put("[来]", "../images/sinaface/come_thumb.gif");
        oFaceMap.put("[弱]", "../images/sinaface/sad_thumb.gif");
        oFaceMap.put("[蜡烛]", "../images/sinaface/lazu_thumb.gif");
        oFaceMap.put("[蛋糕]", "../images/sinaface/cake.gif");
        oFaceMap.put("[钟]", "../images/sinaface/clock_thumb.gif");
        oFaceMap.put("[话筒]", "../images/sinaface/m_thumb.gif");
        oFaceMap.put("[din分身1]", "../images/sinaface/dinfenshena_thumb.gif");
        oFaceMap.put("[din分身2]", "../images/sinaface/dinfenshenb_thumb.gif");

        // Collects the bracketed tokens in order of appearance, repeats included.
        while (oMatcherFace.find()) {
            resultFace.add(oMatcherFace.group());
        }
        if (resultFace.size() <= 0) {
            return sContent;
        }
        // Dedup keeps a token from being replaced twice. Without it, a repeat would run replace
        // again on text that already holds the img tag.
        for (int i = 0; i < resultFace.size(); i++) {
            if (tempResult.contains(resultFace.get(i)) == false) {
                tempResult.add(resultFace.get(i));
            }
        }

        if (tempResult.size() > 0) {
            for (int i = 0; i < tempResult.size(); i++) {
                // Bracketed text with no table entry, such as "[foo]", is left as plain text. A
                // match like "[[哈哈]" also has no entry, because the opening bracket is part of the
                // match.
                if (oFaceMap.get(tempResult.get(i)) != null) {
                    String url = (String) oFaceMap.get(tempResult.get(i)).toString();
                    // The title strips the outer brackets by taking characters 1 to length-1:
                    // "[哈哈]" becomes an img with src '../images/sinaface/laugh.gif' and title
                    // '哈哈'. Every occurrence of the token is replaced.
                    sContent = sContent.replace(tempResult.get(i), "<img src='" + url + "' title='"
                            + tempResult.get(i).substring(1, tempResult.get(i).length() - 1) + "' border=0 />");
                }
            }
        }
        return sContent;
    }

    /**
     * sina中内容的转换<br/>
     * 处理特殊符号、url及表情
     *
     * @return String
     */
    public static String sinaContentTranslate(String sContent) {
        // Escaping must come first. If it ran after the URL step, the anchor tags inserted there
        // would themselves be turned into &lt;a ... &gt; text.
        CMyContentTranslate oTranslate = new CMyContentTranslate();
        sContent = oTranslate.sinaHTMLranslate(sContent);
        sContent = oTranslate.sinaUrlTranslate(sContent);
        sContent = oTranslate.sinaTranslateFaces(sContent);
        return sContent;
    }

    /**
     * sina中内容的转换<br/>
     * 处理特殊符号、url及表情，腾讯平台只处理表情
     *
     * @return String
     */
    public static String sinaContentTranslate(String sContent, String sPlat) {
        CMyContentTranslate oTranslate = new CMyContentTranslate();
        // Same chain as the one-argument overload, except that the "Tencent" key skips escaping
        // and link creation and only renders emoticons. sPlat must be non-null, because equals is
        // called on it.
        if (!sPlat.equals("Tencent")) {
            sContent = oTranslate.sinaHTMLranslate(sContent);
            sContent = oTranslate.sinaUrlTranslate(sContent);
        }
        sContent = oTranslate.sinaTranslateFaces(sContent);
        return sContent;
    }

    /**
     * tencent中表情的转换<br/>
     * 目前来说只做了表情，其他的格式化
     *
     * @return String
     */
    @SuppressWarnings("unchecked")
    private String tencentTranslateFaces(String sContent) {
        // 处理表情
        Pattern oPatternFace = Pattern.compile("/微笑|/坏笑|/憨笑|/可爱|/可怜|/抠鼻|/惊讶|/害羞|/调皮|/闭嘴|/鄙视|/爱你|/流泪" + "|/偷笑|/亲亲|/快哭了|/阴险|/右哼哼|/左哼哼|/嘘|/衰|/委屈|/吐"
                + "|/哈欠|/发怒|/疑问|/再见|/奋斗|/流汗|/困|/睡|/大兵|/糗大了|/酷|/鼓掌|/发呆|/撇嘴|/色|/得意|/大哭|/尴尬" + "|/呲牙|/抓狂|/冷汗|/傲慢|/饥饿|/惊恐|/晕|/折磨|/骷髅|/敲打|/擦汗|/吓|/菜刀|/西瓜|/啤酒|/篮球|/乒乓|/咖啡" + "|/饭|/猪头|/玫瑰|/凋谢|/示爱|/爱心|/心碎|/蛋糕|/闪电|/炸弹|/刀|/足球|/瓢虫|/便便|/握手|/胜利|/抱拳|/勾引" + "|/拳头|/差劲|/NO|/OK|/月亮|/太阳|/礼物|/拥抱|/强|/弱|/磕头|/回头|/跳绳|/挥手|/激动|/街舞|/献吻|/左太极" + "|/右太极|/转圈|/飞吻|/跳跳|/发抖|/怄火|/爱情|/白眼|/难过|/咒骂");

        // The pattern is a fixed alternation of slash-prefixed face names, with no delimiter after
        // the name. A token is found anywhere, even glued to other text: "ok/微笑!" matches "/微笑".
        Matcher oMatcherFace = oPatternFace.matcher(sContent);
        List<String> resultFace = new ArrayList<String>();
        List<String> tempResult = new ArrayList<String>();
        // Keys keep their leading slash, matching the pattern's alternatives exactly. Values are
        // relative image paths under the tencentface folder.
        HashMap oFaceMap = new HashMap();
        oFaceMap.put("/微笑", "../images/tencentface/weixiao.gif");
        oFaceMap.put("/坏笑", "../images/tencentface/huaixiao.gif");
        oFaceMap.put("/憨笑", "../images/tencentface/hanxiao.gif");
        oFaceMap.put("/可爱", "../images/tencentface/keai.gif");
        oFaceMap.put("/可怜", "../images/tencentface/kelian.gif");
        oFaceMap.put("/抠鼻", "../images/tencentface/koubi.gif");
        oFaceMap.put("/惊讶", "../images/tencentface/jingya.gif");
        oFaceMap.put("/害羞", "../images/tencentface/haixiu.gif");
        oFaceMap.put("/调皮", "../images/tencentface/tiaopi.gif");
        oFaceMap.put("/闭嘴", "../images/tencentface/bizui.gif");
        oFaceMap.put("/鄙视", "../images/tencentface/bishi.gif");
        oFaceMap.put("/爱你", "../images/tencentface/aini.gif");
        oFaceMap.put("/流泪", "../images/tencentface/liulei.gif");
        oFaceMap.put("/偷笑", "../images/tencentface/touxiao.gif");
        oFaceMap.put("/亲亲", "../images/tencentface/qinqin.gif");
        oFaceMap.put("/快哭了", "../images/tencentface/kuaikule.gif");
        oFaceMap.put("/阴险", "../images/tencentface/yinxian.gif");
        oFaceMap.put("/右哼哼", "../images/tencentface/youhengheng.gif");
        oFaceMap.put("/左哼哼", "../images/tencentface/zuohengheng.gif");
        oFaceMap.put("/嘘", "../images/tencentface/xu.gif");
        oFaceMap.put("/衰", "../images/tencentface/shuai.gif");
        oFaceMap.put("/委屈", "../images/tencentface/weiqu.gif");
        oFaceMap.put("/吐", "../images/tencentface/tu.gif");
        oFaceMap.put("/哈欠", "../images/tencentface/haqian.gif");
        oFaceMap.put("/发怒", "../images/tencentface/fanu.gif");
        oFaceMap.put("/疑问", "../images/tencentface/yiwen.gif");
        oFaceMap.put("/再见", "../images/tencentface/zaijian.gif");
        oFaceMap.put("/奋斗", "../images/tencentface/fendou.gif");
        oFaceMap.put("/流汗", "../images/tencentface/liuhan.gif");
        oFaceMap.put("/困", "../images/tencentface/kun.gif");
        oFaceMap.put("/睡", "../images/tencentface/shui.gif");
        oFaceMap.put("/大兵", "../images/tencentface/dabing.gif");
        oFaceMap.put("/糗大了", "../images/tencentface/qiudale.gif");
        oFaceMap.put("/酷", "../images/tencentface/ku.gif");
        oFaceMap.put("/白眼", "../images/tencentface/baiyan.gif");
        oFaceMap.put("/鼓掌", "../images/tencentface/guzhang.gif");
        oFaceMap.put("/发呆", "../images/tencentface/fadai.gif");
        oFaceMap.put("/撇嘴", "../images/tencentface/piezui.gif");
        oFaceMap.put("/得意", "../images/tencentface/deyi.gif");
        oFaceMap.put("/色", "../images/tencentface/se.gif");
        oFaceMap.put("/大哭", "../images/tencentface/daku.gif");
        oFaceMap.put("/尴尬", "../images/tencentface/ganga.gif");
        oFaceMap.put("/呲牙", "../images/tencentface/ciya.gif");
        oFaceMap.put("/抓狂", "../images/tencentface/zhuakuang.gif");
        oFaceMap.put("/冷汗", "../images/tencentface/lenghan.gif");
        oFaceMap.put("/傲慢", "../images/tencentface/aoman.gif");
        oFaceMap.put("/饥饿", "../images/tencentface/jie.gif");
        oFaceMap.put("/惊恐", "../images/tencentface/jingkong.gif");
        oFaceMap.put("/晕", "../images/tencentface/yun.gif");
        oFaceMap.put("/折磨", "../images/tencentface/zhemo.gif");
        oFaceMap.put("/骷髅", "../images/tencentface/kulou.gif");
        oFaceMap.put("/敲打", "../images/tencentface/qiaoda.gif");
        oFaceMap.put("/擦汗", "../images/tencentface/cahan.gif");
        oFaceMap.put("/吓", "../images/tencentface/xia.gif");
        oFaceMap.put("/菜刀", "../images/tencentface/caidao.gif");
        oFaceMap.put("/西瓜", "../images/tencentface/xigua.gif");
        oFaceMap.put("/啤酒", "../images/tencentface/pijiu.gif");
        oFaceMap.put("/篮球", "../images/tencentface/lanqiu.gif");
        oFaceMap.put("/乒乓", "../images/tencentface/pingpang.gif");
        oFaceMap.put("/咖啡", "../images/tencentface/kafei.gif");
        oFaceMap.put("/饭", "../images/tencentface/fan.gif");
        oFaceMap.put("/猪头", "../images/tencentface/zhutou.gif");
        oFaceMap.put("/玫瑰", "../images/tencentface/meigui.gif");
        oFaceMap.put("/凋谢", "../images/tencentface/diaoluo.gif");
        oFaceMap.put("/示爱", "../images/tencentface/shiai.gif");
        oFaceMap.put("/爱心", "../images/tencentface/aixin.gif");
        oFaceMap.put("/心碎", "../images/tencentface/xinsui.gif");
        oFaceMap.put("/蛋糕", "../images/tencentface/dangao.gif");
        oFaceMap.put("/闪电", "../images/tencentface/shandian.gif");
        oFaceMap.put("/炸弹", "../images/tencentface/zhadan.gif");
        oFaceMap.put("/刀", "../images/tencentface/dao.gif");
        oFaceMap.put("/足球", "../images/tencentface/zuqiu.gif");
        oFaceMap.put("/瓢虫", "../images/tencentface/piaochong.gif");
        oFaceMap.put("/便便", "../images/tencentface/bianbian.gif");
        oFaceMap.put("/握手", "../images/tencentface/woshou.gif");
        oFaceMap.put("/胜利", "../images/tencentface/shengli.gif");
        oFaceMap.put("/抱拳", "../images/tencentface/baoquan.gif");
        oFaceMap.put("/勾引", "../images/tencentface/gouyin.gif");
        oFaceMap.put("/拳头", "../images/tencentface/quantou.gif");
        oFaceMap.put("/差劲", "../images/tencentface/chajin.gif");
        oFaceMap.put("/NO", "../images/tencentface/no.gif");
        oFaceMap.put("/OK", "../images/tencentface/ok.gif");
        oFaceMap.put("/月亮", "../images/tencentface/yueliang.gif");
        oFaceMap.put("/太阳", "../images/tencentface/taiyang.gif");
        oFaceMap.put("/礼物", "../images/tencentface/liwu.gif");
        oFaceMap.put("/拥抱", "../images/tencentface/yongbao.gif");
        oFaceMap.put("/强", "../images/tencentface/qiang.gif");
        oFaceMap.put("/弱", "../images/tencentface/ruo.gif");
        oFaceMap.put("/磕头", "../images/tencentface/ketou.gif");
        oFaceMap.put("/回头", "../images/tencentface/huitou.gif");
        oFaceMap.put("/跳绳", "../images/tencentface/tiaosheng.gif");
        oFaceMap.put("/挥手", "../images/tencentface/huishou.gif");
        oFaceMap.put("/激动", "../images/tencentface/jidong.gif");
        oFaceMap.put("/街舞", "../images/tencentface/jiewu.gif");
        oFaceMap.put("/献吻", "../images/tencentface/xianwen.gif");
        oFaceMap.put("/左太极", "../images/tencentface/zuotaiji.gif");
        oFaceMap.put("/右太极", "../images/tencentface/youtaiji.gif");
        oFaceMap.put("/转圈", "../images/tencentface/zhuanquan.gif");
        oFaceMap.put("/飞吻", "../images/tencentface/feiwen.gif");
        oFaceMap.put("/跳跳", "../images/tencentface/tiaotiao.gif");
        oFaceMap.put("/发抖", "../images/tencentface/fadou.gif");
        oFaceMap.put("/怄火", "../images/tencentface/ouhuo.gif");
        oFaceMap.put("/爱情", "../images/tencentface/aiqing.gif");
        oFaceMap.put("/难过", "../images/tencentface/nanguo.gif");
        oFaceMap.put("/咒骂", "../images/tencentface/zhouma.gif");

        while (oMatcherFace.find()) {
            resultFace.add(oMatcherFace.group());
        }
        if (resultFace.size() <= 0) {
            return sContent;
        }
        for (int i = 0; i < resultFace.size(); i++) {
            if (tempResult.contains(resultFace.get(i)) == false) {
                tempResult.add(resultFace.get(i));
            }
        }

        if (tempResult.size() > 0) {
            for (int i = 0; i < tempResult.size(); i++) {
                // Every alternative in the pattern has a table entry, so each distinct match is
                // rendered. The null check only guards against the two lists drifting apart.
                if (oFaceMap.get(tempResult.get(i)) != null) {
                    String url = (String) oFaceMap.get(tempResult.get(i)).toString();
                    // substring(1) drops only the leading slash for the title: "/微笑" becomes an
                    // img titled '微笑' with src '../images/tencentface/weixiao.gif'.
                    sContent = sContent.replace(tempResult.get(i), "<img src='" + url + "' title='"
                            + tempResult.get(i).substring(1) + "' border=0 />");
                }
            }
        }
        return sContent;
    }

    /**
     * tencent表情转sina
     *
     * @return String
     */
    @SuppressWarnings("unchecked")
    public static String tencentToSinaFace(String sContent) {
        // 处理表情
        Pattern oPatternFace = Pattern.compile("/微笑|/可爱|/可怜|/抠鼻|/惊讶|/害羞|/调皮|/闭嘴|/鄙视|/爱你|/流泪|/偷笑|/亲亲|/嘘|/衰|/委屈|/吐|/哈欠|/发怒|/疑问|/再见"
                + "|/流汗|/困|/糗大了|/酷|/鼓掌");

        // Only the 26 Tencent tokens that have a counterpart in the Sina table are listed. Any
        // other slash token, such as "/菜刀", is left in the text as is.
        Matcher oMatcherFace = oPatternFace.matcher(sContent);
        List<String> resultFace = new ArrayList<String>();
        List<String> tempResult = new ArrayList<String>();
        // Every value here is also a key of the table in sinaTranslateFaces. Text converted by
        // this method can therefore be passed through sinaContentTranslate, and each converted
        // face becomes an image.
        HashMap oFaceMap = new HashMap();
        oFaceMap.put("/微笑", "[呵呵]");
        oFaceMap.put("/可爱", "[可爱]");
        oFaceMap.put("/可怜", "[可怜]");
        oFaceMap.put("/抠鼻", "[挖鼻屎]");
        oFaceMap.put("/惊讶", "[吃惊]");
        oFaceMap.put("/害羞", "[害羞]");
        oFaceMap.put("/调皮", "[挤眼]");
        oFaceMap.put("/闭嘴", "[闭嘴]");
        oFaceMap.put("/鄙视", "[鄙视]");
        oFaceMap.put("/爱你", "[爱你]");
        oFaceMap.put("/流泪", "[泪]");
        oFaceMap.put("/偷笑", "[偷笑]");
        oFaceMap.put("/亲亲", "[亲亲]");
        oFaceMap.put("/嘘", "[嘘]");
        oFaceMap.put("/衰", "[衰]");
        oFaceMap.put("/委屈", "[委屈]");
        oFaceMap.put("/吐", "[吐]");
        oFaceMap.put("/哈欠", "[打哈欠]");
        oFaceMap.put("/发怒", "[怒]");
        oFaceMap.put("/疑问", "[疑问]");
        oFaceMap.put("/再见", "[拜拜]");
        oFaceMap.put("/流汗", "[汗]");
        oFaceMap.put("/困", "[困]");
        oFaceMap.put("/糗大了", "[失望]");
        oFaceMap.put("/酷", "[酷]");
        oFaceMap.put("/鼓掌", "[鼓掌]");

        while (oMatcherFace.find()) {
            resultFace.add(oMatcherFace.group());
        }
        if (resultFace.size() <= 0) {
            return sContent;
        }
        for (int i = 0; i < resultFace.size(); i++) {
            if (tempResult.contains(resultFace.get(i)) == false) {
                tempResult.add(resultFace.get(i));
            }
        }

        if (tempResult.size() > 0) {
            for (int i = 0; i < tempResult.size(); i++) {
                if (oFaceMap.get(tempResult.get(i)) != null) {
                    String sFactText = (String) oFaceMap.get(tempResult.get(i)).toString();
                    // Every occurrence is swapped for the Sina bracket token: "hi/流泪" becomes
                    // "hi[泪]" and "/再见" becomes "[拜拜]".
                    sContent = sContent.replace(tempResult.get(i), sFactText);
                }
            }
        }
        return sContent;
    }

    /**
     * sina表情文本转换成tencent表情文本
     *
     * @return String
     */
    @SuppressWarnings("unchecked")
    public static String tencentTranslateFaceText(String sContent) {
        // 处理表情
        Pattern oPatternFace = Pattern.compile("\\[呵呵\\]|\\[可爱\\]|\\[可怜\\]|\\[挖鼻屎\\]|\\[吃惊\\]|\\[害羞\\]|\\[挤眼\\]|\\[闭嘴\\]|\\[鄙视\\]|\\[爱你\\]"
                + "|\\[泪\\]|\\[偷笑\\]|\\[亲亲\\]|\\[嘘\\]|\\[衰\\]|\\[委屈\\]|\\[吐\\]|\\[打哈欠\\]|\\[怒\\]|\\[疑问\\]|\\[拜拜\\]" + "|\\[汗\\]|\\[困\\]|\\[失望\\]|\\[酷\\]|\\[鼓掌\\]");
        // This is the reverse of tencentToSinaFace's table: the same 26 Sina tokens, with brackets
        // escaped so they match literally.
        Matcher oMatcherFace = oPatternFace.matcher(sContent);
        List<String> resultFace = new ArrayList<String>();
        List<String> tempResult = new ArrayList<String>();
        HashMap oFaceMap = new HashMap();

        // Each replacement starts with a space, so a token glued to the preceding text ends up
        // separated from it: "好[呵呵]" becomes "好 /微笑".
        oFaceMap.put("[呵呵]", " /微笑");
        oFaceMap.put("[可爱]", " /可爱");
        oFaceMap.put("[可怜]", " /可怜");
        oFaceMap.put("[挖鼻屎]", " /抠鼻");
        oFaceMap.put("[吃惊]", " /惊讶");
        oFaceMap.put("[害羞]", " /害羞");
        oFaceMap.put("[挤眼]", " /调皮");
        oFaceMap.put("[闭嘴]", " /闭嘴");
        oFaceMap.put("[鄙视]", " /鄙视");
        oFaceMap.put("[爱你]", " /爱你");
        oFaceMap.put("[泪]", " /流泪");
        oFaceMap.put("[偷笑]", " /偷笑");
        oFaceMap.put("[亲亲]", " /亲亲");
        oFaceMap.put("[嘘]", " /嘘");
        oFaceMap.put("[衰]", " /衰");
        oFaceMap.put("[委屈]", " /委屈");
        oFaceMap.put("[吐]", " /吐");
        oFaceMap.put("[打哈欠]", " /哈欠");
        oFaceMap.put("[怒]", " /发怒");
        oFaceMap.put("[疑问]", " /疑问");
        oFaceMap.put("[拜拜]", " /再见");
        oFaceMap.put("[汗]", " /流汗");
        oFaceMap.put("[困]", " /困");
        oFaceMap.put("[失望]", " /糗大了");
        oFaceMap.put("[酷]", " /酷");
        oFaceMap.put("[鼓掌]", " /鼓掌");

        while (oMatcherFace.find()) {
            resultFace.add(oMatcherFace.group());
        }
        if (resultFace.size() <= 0) {
            return sContent;
        }
        for (int i = 0; i < resultFace.size(); i++) {
            if (tempResult.contains(resultFace.get(i)) == false) {
                tempResult.add(resultFace.get(i));
            }
        }

        if (tempResult.size() > 0) {
            for (int i = 0; i < tempResult.size(); i++) {
                if (oFaceMap.get(tempResult.get(i)) != null) {
                    String sFactText = (String) oFaceMap.get(tempResult.get(i)).toString();
                    // A round trip does not restore the original spacing: "/微笑" goes to "[呵呵]"
                    // through tencentToSinaFace and comes back as " /微笑".
                    sContent = sContent.replace(tempResult.get(i), sFactText);
                }
            }
        }
        return sContent;
    }

    /**
     * sina表情文本转换成网易表情文本
     */
    @SuppressWarnings("unchecked")
    public static String t163TranslateFaceText(String sContent) {
        // 处理表情
        Pattern oPatternFace = Pattern.compile("\\[呵呵\\]|\\[可怜\\]|\\[挖鼻屎\\]|\\[吃惊\\]|\\[害羞\\]|\\[挤眼\\]|\\[闭嘴\\]|\\[鄙视\\]|\\[爱你\\]"
                + "|\\[泪\\]|\\[偷笑\\]|\\[亲亲\\]|\\[嘘\\]|\\[衰\\]|\\[委屈\\]|\\[吐\\]|\\[打哈欠\\]|\\[怒\\]|\\[疑问\\]|\\[拜拜\\]" + "|\\[汗\\]|\\[困\\]|\\[失望\\]|\\[酷\\]|\\[鼓掌\\]");
        // This pattern lists 25 bracket tokens, and "[可爱]" is not among them, so that token stays
        // unchanged in the output.
        Matcher oMatcherFace = oPatternFace.matcher(sContent);
        List<String> resultFace = new ArrayList<String>();
        List<String> tempResult = new ArrayList<String>();
        HashMap oFaceMap = new HashMap();

        // Most targets start with a space, like the Tencent version, so a converted face is set
        // apart from the text before it.
        oFaceMap.put("[呵呵]", " [微笑]");

        oFaceMap.put("[可怜]", " [e可怜]");
        oFaceMap.put("[挖鼻屎]", " [挖鼻孔]");
        oFaceMap.put("[吃惊]", " [惊讶]");
        oFaceMap.put("[害羞]", " [害羞]");
        oFaceMap.put("[挤眼]", " [眨眼]");
        oFaceMap.put("[闭嘴]", " [不说]");
        oFaceMap.put("[鄙视]", " [鄙视你]");
        oFaceMap.put("[爱你]", " [飞吻]");
        oFaceMap.put("[泪]", " [流泪]");
        oFaceMap.put("[亲亲]", " [亲亲]");
        oFaceMap.put("[衰]", " [黑线]");
        oFaceMap.put("[委屈]", "[扭捏]");
        oFaceMap.put("[吐]", " [我吐]");
        oFaceMap.put("[打哈欠]", " [i打哈欠]");
        oFaceMap.put("[怒]", " [气呼呼]");
        oFaceMap.put("[疑问]", " [疑问]");
        oFaceMap.put("[拜拜]", " [再见]");
        oFaceMap.put("[汗]", " [汗]");
        oFaceMap.put("[困]", " [困]");
        oFaceMap.put("[失望]", " [叹气]");
        oFaceMap.put("[酷]", " [耍酷]");
        oFaceMap.put("[鼓掌]", " [鼓掌]");

        while (oMatcherFace.find()) {
            resultFace.add(oMatcherFace.group());
        }
        if (resultFace.size() <= 0) {
            return sContent;
        }
        for (int i = 0; i < resultFace.size(); i++) {
            if (tempResult.contains(resultFace.get(i)) == false) {
                tempResult.add(resultFace.get(i));
            }
        }

        if (tempResult.size() > 0) {
            for (int i = 0; i < tempResult.size(); i++) {
                // "[偷笑]" and "[嘘]" are matched by the pattern but have no table entry, so the null
                // check leaves them in the text as Sina tokens.
                if (oFaceMap.get(tempResult.get(i)) != null) {
                    String sFactText = (String) oFaceMap.get(tempResult.get(i)).toString();
                    sContent = sContent.replace(tempResult.get(i), sFactText);
                }
            }
        }
        return sContent;
    }

    /**
     * 网易微博文本表情转 新浪
     */
    @SuppressWarnings("unchecked")
    public static String t163ToSinaFaceText(String sContent) {
        // 处理表情
        Pattern oPatternFace = Pattern.compile("\\[微笑\\]|\\[e可怜\\]|\\[挖鼻孔\\]|\\[惊讶\\]|\\[害羞\\]|\\[眨眼\\]|\\[不说\\]|\\[鄙视你\\]|\\[飞吻\\]|\\[流泪\\]" + "|\\[亲亲\\]|\\[黑线\\]|\\[扭捏\\]|\\[我吐\\]|\\[i打哈欠\\]|\\[气呼呼\\]|\\[疑问\\]|\\[再见\\]|\\[汗\\]|\\[困\\]|\\[叹气\\]"
                + "|\\[耍酷\\]|\\[鼓掌\\]");
        // This pattern accepts the T163 bracket names produced by t163TranslateFaceText and maps
        // them back to Sina names.
        Matcher oMatcherFace = oPatternFace.matcher(sContent);
        List<String> resultFace = new ArrayList<String>();
        List<String> tempResult = new ArrayList<String>();
        HashMap oFaceMap = new HashMap();

        // Several entries map a name to itself, for example "[害羞]", "[亲亲]" and "[疑问]". Those
        // tokens are matched and rewritten unchanged, so the text is the same.
        oFaceMap.put("[微笑]", "[呵呵]");
        oFaceMap.put("[e可怜]", "[可怜]");
        oFaceMap.put("[挖鼻孔]", "[挖鼻屎]");
        oFaceMap.put("[惊讶]", "[吃惊]");
        oFaceMap.put("[害羞]", "[害羞]");
        oFaceMap.put("[眨眼]", "[挤眼]");
        oFaceMap.put("[不说]", "[闭嘴]");
        oFaceMap.put("[鄙视你]", "[鄙视]");
        oFaceMap.put("[飞吻]", "[爱你]");
        oFaceMap.put("[流泪]", "[泪]");
        oFaceMap.put("[亲亲]", "[亲亲]");
        oFaceMap.put("[黑线]", "[衰]");
        oFaceMap.put("[扭捏]", "[委屈]");
        oFaceMap.put("[我吐]", "[吐]");
        oFaceMap.put("[i打哈欠]", "[打哈欠]");
        oFaceMap.put("[气呼呼]", "[怒]");
        oFaceMap.put("[疑问]", "[疑问]");
        oFaceMap.put("[再见]", "[拜拜]");
        oFaceMap.put("[汗]", "[汗]");
        oFaceMap.put("[困]", "[困]");
        oFaceMap.put("[叹气]", "[失望]");
        oFaceMap.put("[耍酷]", "[酷]");
        oFaceMap.put("[鼓掌]", "[鼓掌]");

        while (oMatcherFace.find()) {
            resultFace.add(oMatcherFace.group());
        }
        if (resultFace.size() <= 0) {
            return sContent;
        }
        for (int i = 0; i < resultFace.size(); i++) {
            if (tempResult.contains(resultFace.get(i)) == false) {
                tempResult.add(resultFace.get(i));
            }
        }

        if (tempResult.size() > 0) {
            for (int i = 0; i < tempResult.size(); i++) {
                if (oFaceMap.get(tempResult.get(i)) != null) {
                    String sFactText = (String) oFaceMap.get(tempResult.get(i)).toString();
                    // Only the bracket token is swapped, and surrounding spaces are kept: "a
                    // [气呼呼]" becomes "a [怒]". A space added earlier by t163TranslateFaceText is
                    // not removed.
                    sContent = sContent.replace(tempResult.get(i), sFactText);
                }
            }
        }
        return sContent;
    }

    // 网易、腾讯表情转新浪后再转换内容
    public static String tencentT163ToSina(String sContent) {
        // T163 names are turned into Sina names first, then Tencent slash tokens. The full Sina
        // chain then escapes, links and renders them, so faces from all three sources end up as
        // Sina images.
        sContent = t163ToSinaFaceText(sContent);
        sContent = CMyContentTranslate.tencentToSinaFace(sContent);
        sContent = CMyContentTranslate.sinaContentTranslate(sContent);
        return sContent;
    }

    // 网易、腾讯表情转新浪后再转换内容
    public static String tencentT163ToSina(String sContent, String sPlat) {
        sContent = t163ToSinaFaceText(sContent);
        sContent = CMyContentTranslate.tencentToSinaFace(sContent);
        // Same chain as the one-argument version, but the platform key is forwarded. A "Tencent"
        // key therefore skips escaping and linking in the last step. sPlat must be non-null.
        sContent = CMyContentTranslate.sinaContentTranslate(sContent, sPlat);
        return sContent;
    }

    // 新浪表情文本转换为对应平台的表情文本
    public static String platTranslateFaceText(String sContent, String sPlat) {
        // The key comparison is case-sensitive. "Sina" or any other key returns the text
        // unchanged, because no branch matches.
        if (sPlat.equals("T163")) {
            sContent = t163TranslateFaceText(sContent);
        }
        else if (sPlat.equals("Tencent")) {
            sContent = tencentTranslateFaceText(sContent);
        }
        return sContent;
    }

    /**
     * tencent中内容的转换<br/>
     * 目前来说只做了表情，其他的格式化
     *
     * @return String
     */
    public static String tencentContentTranslate(String sContent) {
        // Only Tencent emoticons are rendered. URLs and angle brackets are not touched in this
        // one-argument Tencent path.
        CMyContentTranslate oTranslate = new CMyContentTranslate();
        sContent = oTranslate.tencentTranslateFaces(sContent);
        return sContent;
    }

    /**
     * t163中表情的转换<br/>
     * 目前来说只做了表情，其他的格式化
     *
     * @return String
     */
    @SuppressWarnings("unchecked")
    private String t163TranslateFaces(String sContent) {
        // 处理表情
        Pattern oPatternFace = Pattern.compile("\\[([^\\]]*)\\]");
        // Any bracketed run is collected, the same as in the Sina version. Only names in the T163
        // table below become images, and everything else stays as text.
        Matcher oMatcherFace = oPatternFace.matcher(sContent);
        List<String> resultFace = new ArrayList<String>();
        List<String> tempResult = new ArrayList<String>();
        HashMap oFaceMap = new HashMap();
        // This table includes every bracket name that t163TranslateFaceText can emit, so Sina text
        // converted to T163 names can be rendered here.
        oFaceMap.put("[k石化]", "../images/t163face/shihua.gif");
        oFaceMap.put("[k囧]", "../images/t163face/jiong.gif");
        oFaceMap.put("[j抓]", "../images/t163face/zhua.gif");
        oFaceMap.put("[j潜水]", "../images/t163face/qianshui.gif");
        oFaceMap.put("[j汗]", "../images/t163face/han.gif");
        oFaceMap.put("[i嗯]", "../images/t163face/en.gif");
        oFaceMap.put("[g凌乱]", "../images/t163face/lingluan.gif");
        oFaceMap.put("[g扯]", "../images/t163face/che.gif");
        oFaceMap.put("[g巴掌]", "../images/t163face/bahang.gif");
        oFaceMap.put("[e流鼻血]", "../images/t163face/liubixie.gif");
        oFaceMap.put("[e开心]", "../images/t163face/kaixin.gif");
        oFaceMap.put("[e汗]", "../images/t163face/han1.gif");
        oFaceMap.put("[g飘]", "../images/t163face/piao.gif");
        oFaceMap.put("[i转]", "../images/t163face/zhuan.gif");
        oFaceMap.put("[崩溃]", "../images/t163face/bengkui.gif");
        oFaceMap.put("[鄙视你]", "../images/t163face/bishini.gif");
        oFaceMap.put("[不说]", "../images/t163face/bizui.gif");
        oFaceMap.put("[大哭]", "../images/t163face/daku.gif");
        oFaceMap.put("[飞吻]", "../images/t163face/feiwen.gif");
        oFaceMap.put("[工作忙]", "../images/t163face/gongzuomang.gif");
        oFaceMap.put("[鼓掌]", "../images/t163face/guzhang.gif");
        oFaceMap.put("[害羞]", "../images/t163face/haixiu.gif");
        oFaceMap.put("[坏]", "../images/t163face/huai.gif");
        oFaceMap.put("[坏笑]", "../images/t163face/tushetou.gif");
        oFaceMap.put("[教训]", "../images/t163face/jiaoxun.gif");
        oFaceMap.put("[惊讶]", "../images/t163face/jinya.gif");
        oFaceMap.put("[可爱]", "../images/t163face/keai.gif");
        oFaceMap.put("[老大]", "../images/t163face/laoda.gif");
        oFaceMap.put("[欠揍]", "../images/t163face/qianzou.gif");
        oFaceMap.put("[撒娇]", "../images/t163face/sajiao.gif");
        oFaceMap.put("[色迷迷]", "../images/t163face/se.gif");
        oFaceMap.put("[送花]", "../images/t163face/songhua.gif");
        oFaceMap.put("[偷笑]", "../images/t163face/toutouxiao.gif");
        oFaceMap.put("[挖鼻孔]", "../images/t163face/koubikong.gif");
        oFaceMap.put("[我吐]", "../images/t163face/wotu.gif");
        oFaceMap.put("[嘘]", "../images/t163face/xu.gif");
        oFaceMap.put("[仰慕你]", "../images/t163face/xingxingyan.gif");
        oFaceMap.put("[yeah]", "../images/t163face/yeah.gif");
        oFaceMap.put("[疑问]", "../images/t163face/yi.gif");
        oFaceMap.put("[晕]", "../images/t163face/yun.gif");
        oFaceMap.put("[眨眼]", "../images/t163face/jiyan.gif");
        oFaceMap.put("[砸死你]", "../images/t163face/zasini.gif");
        oFaceMap.put("[嗷嗷嗷]", "../images/t163face/aoaoao.gif");
        oFaceMap.put("[尴尬]", "../images/t163face/emituofo.gif");
        oFaceMap.put("[阿弥陀佛]", "../images/t163face/ganga.gif");
        oFaceMap.put("[哈哈]", "../images/t163face/haha.gif");
        oFaceMap.put("[汗]", "../images/t163face/han12.gif");
        oFaceMap.put("[黑线]", "../images/t163face/heixian.gif");
        oFaceMap.put("[很得意]", "../images/t163face/hendeyi.gif");
        oFaceMap.put("[奸笑]", "../images/t163face/jianxiao.gif");
        oFaceMap.put("[睫毛弯弯]", "../images/t163face/jiemaowanwan.gif");
        oFaceMap.put("[惊恐]", "../images/t163face/jingkong.gif");
        oFaceMap.put("[啾啾]", "../images/t163face/jiujiu.gif");
        oFaceMap.put("[沮丧]", "../images/t163face/jusang.gif");
        oFaceMap.put("[乐]", "../images/t163face/kaixin12.gif");
        oFaceMap.put("[困]", "../images/t163face/kun.gif");
        oFaceMap.put("[流口水]", "../images/t163face/liukoushui.gif");
        oFaceMap.put("[流泪]", "../images/t163face/liulei.gif");
        oFaceMap.put("[迷惑]", "../images/t163face/mihuo.gif");
        oFaceMap.put("[摸摸]", "../images/t163face/momo.gif");
        oFaceMap.put("[扭捏]", "../images/t163face/niunie.gif");
        oFaceMap.put("[拍桌子]", "../images/t163face/paizhuozi.gif");
        oFaceMap.put("[飘啊飘]", "../images/t163face/piaoapiao.gif");
        oFaceMap.put("[气呼呼]", "../images/t163face/qihuhu.gif");
        oFaceMap.put("[亲亲]", "../images/t163face/qinqin.gif");
        oFaceMap.put("[亲一个]", "../images/t163face/qinyige.gif");
        oFaceMap.put("[色色]", "../images/t163face/semimi.gif");
        oFaceMap.put("[耍酷]", "../images/t163face/shuaku.gif");
        oFaceMap.put("[叹气]", "../images/t163face/tanqi.gif");
        oFaceMap.put("[微笑]", "../images/t163face/weixiao.gif");
        oFaceMap.put("[无辜]", "../images/t163face/wugu.gif");
        oFaceMap.put("[秀一下]", "../images/t163face/xiuyixia.gif");
        oFaceMap.put("[再见]", "../images/t163face/zaijian.gif");
        oFaceMap.put("[擂鼓]", "../images/t163face/gu.gif");
        oFaceMap.put("[爆青筋]", "../images/t163face/zhuakuang.gif");
        oFaceMap.put("[黑社会]", "../images/t163face/zhuangku.gif");
        oFaceMap.put("[不好]", "../images/t163face/buhao.gif");
        oFaceMap.put("[抽烟]", "../images/t163face/chouyan.gif");
        oFaceMap.put("[灯泡]", "../images/t163face/dengpao.gif");
        oFaceMap.put("[电话]", "../images/t163face/dianhua.gif");
        oFaceMap.put("[好]", "../images/t163face/hao.gif");
        oFaceMap.put("[喝酒]", "../images/t163face/hejiu.gif");
        oFaceMap.put("[花]", "../images/t163face/hua.gif");
        oFaceMap.put("[礼物]", "../images/t163face/liwu.gif");
        oFaceMap.put("[杀死你]", "../images/t163face/shasini.gif");
        oFaceMap.put("[屎]", "../images/t163face/shi.gif");
        oFaceMap.put("[吻你]", "../images/t163face/wenni.gif");
        oFaceMap.put("[握手]", "../images/t163face/woshou.gif");
        oFaceMap.put("[心]", "../images/t163face/xin.gif");
        oFaceMap.put("[心碎]", "../images/t163face/xinsui.gif");
        oFaceMap.put("[炸弹]", "../images/t163face/zhadan.gif");
        oFaceMap.put("[月亮]", "../images/t163face/yuliang.gif");
        oFaceMap.put("[勾引]", "../images/t163face/gouyin.gif");
        oFaceMap.put("[纠结]", "../images/t163face/jiujie.gif");
        oFaceMap.put("[开心]", "../images/t163face/kaixin13.gif");
        oFaceMap.put("[困死了]", "../images/t163face/kunsile.gif");
        oFaceMap.put("[路过]", "../images/t163face/luguo.gif");
        oFaceMap.put("[冒泡]", "../images/t163face/maopao.gif");
        oFaceMap.put("[飘走]", "../images/t163face/piaozou.gif");
        oFaceMap.put("[思考]", "../images/t163face/sikao.gif");
        oFaceMap.put("[我顶]", "../images/t163face/woding.gif");
        oFaceMap.put("[我晕]", "../images/t163face/woyun.gif");
        oFaceMap.put("[抓狂]", "../images/t163face/zhuakuang2.gif");
        oFaceMap.put("[装酷]", "../images/t163face/zhuangku2.gif");
        oFaceMap.put("[福]", "../images/t163face/fu.gif");
        oFaceMap.put("[红包]", "../images/t163face/hongbao.gif");
        oFaceMap.put("[菊花]", "../images/t163face/jvhua.gif");
        oFaceMap.put("[蜡烛]", "../images/t163face/lazhu.gif");
        oFaceMap.put("[圣诞老人]", "../images/t163face/sdlr.gif");
        oFaceMap.put("[圣诞帽]", "../images/t163face/sdm.gif");
        oFaceMap.put("[圣诞树]", "../images/t163face/sds.gif");
        oFaceMap.put("[粽子]", "../images/t163face/zongzi.gif");
        oFaceMap.put("[i打哈欠]", "../images/t163face/yanxun.gif");
        oFaceMap.put("[e可怜]", "../images/t163face/kelian.gif");

        while (oMatcherFace.find()) {
            resultFace.add(oMatcherFace.group());
        }
        if (resultFace.size() <= 0) {
            return sContent;
        }
        for (int i = 0; i < resultFace.size(); i++) {
            if (tempResult.contains(resultFace.get(i)) == false) {
                tempResult.add(resultFace.get(i));
            }
        }

        if (tempResult.size() > 0) {
            for (int i = 0; i < tempResult.size(); i++) {
                if (oFaceMap.get(tempResult.get(i)) != null) {
                    String url = (String) oFaceMap.get(tempResult.get(i)).toString();
                    // The title strips both brackets: "[微笑]" becomes an img titled '微笑' with src
                    // '../images/t163face/weixiao.gif'.
                    sContent = sContent.replace(tempResult.get(i), "<img src='" + url + "' title='"
                            + tempResult.get(i).substring(1, tempResult.get(i).length() - 1) + "' border=0 />");
                }
            }
        }
        return sContent;
    }

    /**
     * 对网易中url进行处理<br/>
     *
     * @return String
     */
    @SuppressWarnings("unchecked")
    private String t163UrlTranslate(String sContent) throws WCMException {
        // Uses the same URL pattern and dedup as sinaUrlTranslate. Each distinct URL is then
        // handled by one of two branches, which depend on its first 13 characters.
        Pattern oPattern = Pattern.compile("(http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?"
                + "(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?");
        Matcher oMatcher = oPattern.matcher(sContent);
        List<String> result = new ArrayList<String>();
        List<String> tempReturn = new ArrayList<String>();
        while (oMatcher.find()) {
            result.add(oMatcher.group());
        }
        if (result.size() <= 0) {
            return sContent;
        }
        for (int i = 0; i < result.size(); i++) {
            if (tempReturn.contains(result.get(i)) == false) {
                tempReturn.add(result.get(i));
            }
        }

        for (int i = 0; i < tempReturn.size(); i++) {
            // URLs shorter than 13 characters skip both branches and stay in the text as plain
            // text. The guard also keeps substring(0, 13) from throwing.
            if (tempReturn.get(i).length() >= 13) {
                // The literal compared here is exactly 13 characters long. A match on it means the
                // URL becomes a link, and any other URL becomes an image preview.
                if (tempReturn.get(i).substring(0, 13).equals("http://163.fm")) {
                    // The URL pattern never includes ';', so a semicolon right after the link is
                    // left outside the match. When one is present, the link plus semicolon is
                    // replaced, which drops that semicolon. Otherwise only the bare URL is
                    // replaced.
                    if (sContent.contains(tempReturn.get(i) + ';')) {
                        sContent = sContent.replace(tempReturn.get(i) + ';',
                                "<a href='" + tempReturn.get(i) + "' target='_blank'>" + tempReturn.get(i) + "</a>");
                    }
                    else {
                        sContent = sContent.replace(tempReturn.get(i),
                                "<a href='" + tempReturn.get(i) + "' target='_blank'>" + tempReturn.get(i) + "</a>");
                    }
                }
                else {
                    // The preview host is read from ConfigServer under SCM_APACHE_ADDR. This call
                    // is why the method declares WCMException.
                    String sAddress = ConfigServer.getServer().getSysConfigValue("SCM_APACHE_ADDR", "127.0.0.1");
                    // Every occurrence of the URL is removed from the text, because its preview is
                    // appended at the end instead.
                    sContent = sContent.replace(tempReturn.get(i), "");
                    // Two proxy URLs are built from the original URL: a 120x120 thumbnail with the
                    // gif flag set, and a 440-wide larger image. The original URL is appended to
                    // each as the url parameter, unencoded.
                    String sSrcUrlSmiall = "http://" + sAddress + "/wy/image?w=120&h=120&gif=1&quality=85&url="
                            + tempReturn.get(i) + "&width=120";
                    String sSrcUrlBig = "http://" + sAddress + "/wy/image?w=440&gif=0&quality=85&url="
                            + tempReturn.get(i) + "&width=440";
                    // One container div per distinct URL is appended after all the text, in
                    // first-seen order. It shows the thumbnail and passes both URLs to the page's
                    // changeImg handler on click and to autoResizeImg on load.
                    sContent = sContent + "<div class='t163ImgContainer'><img src='" + sSrcUrlSmiall
                            + "' border=0 onclick='changeImg(this,\"" + sSrcUrlSmiall + "\",\"" + sSrcUrlBig
                            + "\")' onload='autoResizeImg(120,120,this)' style='cursor: url(../images/big.cur), auto;' /></div>";
                }
            }
        }

        return sContent;
    }

    /**
     * 对网易评论内容中url进行处理<br/>
     *
     * @return String
     */
    @SuppressWarnings("unchecked")
    private String t163CommentUrlTranslate(String sContent) throws WCMException {
        Pattern oPattern = Pattern.compile("(http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?"
                + "(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?");
        Matcher oMatcher = oPattern.matcher(sContent);
        List<String> result = new ArrayList<String>();
        List<String> tempReturn = new ArrayList<String>();
        while (oMatcher.find()) {
            result.add(oMatcher.group());
        }
        if (result.size() <= 0) {
            return sContent;
        }
        for (int i = 0; i < result.size(); i++) {
            if (tempReturn.contains(result.get(i)) == false) {
                tempReturn.add(result.get(i));
            }
        }

        // This version differs from t163UrlTranslate only in the else branch. Links with the
        // checked prefix are still turned into anchors.
        for (int i = 0; i < tempReturn.size(); i++) {
            if (tempReturn.get(i).length() >= 13) {
                // The prefix literal is 13 characters long, matching the length guard above.
                if (tempReturn.get(i).substring(0, 13).equals("http://163.fm")) {
                    // This drops a trailing semicolon the same way as t163UrlTranslate.
                    if (sContent.contains(tempReturn.get(i) + ';')) {
                        sContent = sContent.replace(tempReturn.get(i) + ';',
                                "<a href='" + tempReturn.get(i) + "' target='_blank'>" + tempReturn.get(i) + "</a>");
                    }
                    else {
                        sContent = sContent.replace(tempReturn.get(i),
                                "<a href='" + tempReturn.get(i) + "' target='_blank'>" + tempReturn.get(i) + "</a>");
                    }
                }
                else {
                    // Every other URL is deleted from the comment text, and no preview is
                    // appended, so this method needs no configuration lookup.
                    sContent = sContent.replace(tempReturn.get(i), "");
                }
            }
        }

        return sContent;
    }

    /**
     * t163内容的转换<br/>
     *
     * @return String
     */
    public static String t163ContentTranslate(String sContent) throws WCMException {
        // URLs are processed before faces. The face step then renders bracket names in both the
        // text and the appended preview markup, which contains no brackets.
        CMyContentTranslate oTranslate = new CMyContentTranslate();
        sContent = oTranslate.t163UrlTranslate(sContent);
        sContent = oTranslate.t163TranslateFaces(sContent);
        return sContent;
    }

    /**
     * t163评论内容的转换<br/>
     *
     * @return String
     */
    public static String t163CommentContentTranslate(String sContent) throws WCMException {
        CMyContentTranslate oTranslate = new CMyContentTranslate();
        // This is the comment counterpart of t163ContentTranslate: non-prefix URLs are removed
        // instead of being replaced by image previews.
        sContent = oTranslate.t163CommentUrlTranslate(sContent);
        sContent = oTranslate.t163TranslateFaces(sContent);
        return sContent;
    }

    /**
     * 统一的微博转换<br/>
     *
     * @return String
     */
    public static String microContentTranslate(String sContent, String sPlat) throws WCMException {
        // Dispatches on the exact, case-sensitive platform key. Any other key returns the content
        // unchanged, and a null key throws because equals is called on it.
        if (sPlat.equals("Sina")) {
            sContent = sinaContentTranslate(sContent);
        }
        else if (sPlat.equals("T163")) {
            sContent = t163ContentTranslate(sContent);
        }
        else if (sPlat.equals("Tencent")) {
            sContent = tencentContentTranslate(sContent);
        }
        return sContent;
    }

    /**
     * 统一的微博评论转换<br/>
     *
     * @return String
     */
    public static String commentMicroContentTranslate(String sContent, String sPlat) throws WCMException {
        // The only difference from microContentTranslate is the T163 branch, which uses the
        // comment URL handler.
        if (sPlat.equals("Sina")) {
            sContent = sinaContentTranslate(sContent);
        }
        else if (sPlat.equals("T163")) {
            sContent = t163CommentContentTranslate(sContent);
        }
        else if (sPlat.equals("Tencent")) {
            sContent = tencentContentTranslate(sContent);
        }
        return sContent;
    }

    /**
     * 对网易中url字符进行处理<br/>
     *
     * @return String
     */
    @SuppressWarnings("unchecked")
    public static String t163UrlLengthTranslate(String sContent) throws WCMException {
        // Uses the same pattern and dedup as the other URL steps. Here every matched URL is
        // replaced, with no length or prefix check.
        Pattern oPattern = Pattern.compile("(http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?"
                + "(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?");
        Matcher oMatcher = oPattern.matcher(sContent);
        List<String> result = new ArrayList<String>();
        List<String> tempReturn = new ArrayList<String>();
        while (oMatcher.find()) {
            result.add(oMatcher.group());
        }
        if (result.size() <= 0) {
            return sContent;
        }
        for (int i = 0; i < result.size(); i++) {
            if (tempReturn.contains(result.get(i)) == false) {
                tempReturn.add(result.get(i));
            }
        }

        for (int i = 0; i < tempReturn.size(); i++) {
            if (sContent.contains(tempReturn.get(i) + ';')) {
                sContent = sContent.replace(tempReturn.get(i) + ';', "ooooooooooooo");
            }
            else {
                sContent = sContent.replace(tempReturn.get(i), "ooooooooooooo");
            }
        }

        return sContent;
    }

    /**
     * t163内容的转换<br/>
     *
     * @return String
     */
    public static String t163ContentTranslate(String sContent, boolean _isMobile) throws WCMException {
        // The mobile path keeps faces as text. It converts T163 names to Sina bracket names
        // instead of rendering images, and leaves URLs in the plain-text form of the boolean
        // overload of t163UrlTranslate.
        CMyContentTranslate oTranslate = new CMyContentTranslate();
        sContent = oTranslate.t163UrlTranslate(sContent, _isMobile);
        sContent = t163ToSinaFaceText(sContent);
        return sContent;
    }

    /**
     * 对网易中url进行处理<br/>
     *
     * @return String
     */
    @SuppressWarnings("unchecked")
    private String t163UrlTranslate(String sContent, boolean _isMobile) throws WCMException {
        Pattern oPattern = Pattern.compile("(http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?"
                + "(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?");
        Matcher oMatcher = oPattern.matcher(sContent);
        List<String> result = new ArrayList<String>();
        List<String> tempReturn = new ArrayList<String>();
        while (oMatcher.find()) {
            result.add(oMatcher.group());
        }
        if (result.size() <= 0) {
            return sContent;
        }
        for (int i = 0; i < result.size(); i++) {
            if (tempReturn.contains(result.get(i)) == false) {
                tempReturn.add(result.get(i));
            }
        }

        for (int i = 0; i < tempReturn.size(); i++) {
            // URLs shorter than 13 characters are left as they are, the same as in the HTML
            // version.
            if (tempReturn.get(i).length() >= 13) {
                if (tempReturn.get(i).substring(0, 13).equals("http://163.fm")) {
                    if (sContent.contains(tempReturn.get(i) + ';')) {
                        // No anchor is built for the mobile output. The only change for a prefix
                        // URL is that a semicolon right after it is dropped, and a URL without a
                        // following semicolon is left untouched.
                        sContent = sContent.replace(tempReturn.get(i) + ';', tempReturn.get(i));
                    }
                }
                else {
                    // The host for the preview URLs comes from the same SCM_APACHE_ADDR setting as
                    // in the HTML version.
                    String sAddress = ConfigServer.getServer().getSysConfigValue("SCM_APACHE_ADDR", "scm-media.example");
                    sContent = sContent.replace(tempReturn.get(i), "");
                    String sSrcUrlSmiall = "http://" + sAddress + "/wy/image?w=120&h=120&gif=1&quality=85&url="
                            + tempReturn.get(i) + "&width=120";
                    String sSrcUrlBig = "http://" + sAddress + "/wy/image?w=440&gif=0&quality=85&url="
                            + tempReturn.get(i) + "&width=440";

                    // Instead of HTML, the two proxy URLs are appended as plain text, each
                    // preceded by the "!#T163#!" marker. The tail of the string is therefore
                    // marker, small URL, marker, large URL, repeated once per distinct URL.
                    sContent = sContent + "!#T163#!" + sSrcUrlSmiall + "!#T163#!" + sSrcUrlBig;
                }
            }
        }
        return sContent;
    }

    /**
     * sina中内容的转换<br/>
     *
     * @return String
     */
    public static String sinaContentTranslate(String sContent, boolean isMobile) {
        // The URL step called here returns its input unchanged, so this overload in effect only
        // escapes '<' and '>'.
        CMyContentTranslate oTranslate = new CMyContentTranslate();
        sContent = oTranslate.sinaHTMLranslate(sContent);
        sContent = oTranslate.sinaUrlTranslate(sContent, isMobile);
        return sContent;
    }

    /**
     * 移动端不对sina中的url进行转换<br/>
     *
     * @return String
     */
    private String sinaUrlTranslate(String sContent, boolean isMobile) {
        // The text is returned as is. The isMobile argument is not read, and URLs are not turned
        // into links.
        return sContent;
    }

    /**
     * tencent中内容的转换<br/>
     * 表情转为sina表情文本
     *
     * @return String
     */
    public static String tencentContentTranslate(String sContent, boolean isMobile) {
        // 处理表情
        sContent = tencentToSinaFace(sContent);
        // Unlike the one-argument overload, this keeps faces as Sina bracket text instead of img
        // tags. The isMobile argument is not read.
        return sContent;
    }

    /**
     * 移动端的微博内容转换<br/>
     *特殊符号反转义<br/>
     *网易url处理
     *腾讯去除链接标签
     * @return String
     */
    public static String microContentTranslate(String sContent, String sPlat, boolean _isMobile) throws WCMException {
        // Only the "T163" and "Tencent" keys are handled. "Sina" and any other key fall through
        // and return the content unchanged.
        if (sPlat.equals("T163")) {
            sContent = specialMarksTran(sContent);
            sContent = t163ContentTranslate(sContent, _isMobile);
        } else if (sPlat.equals("Tencent")) {
            // Entities are decoded before tags are stripped. Escaped anchors such as "&lt;a
            // href=...&gt;" become real tags here, and the next two replacements can then remove
            // them.
            sContent = specialMarksTran(sContent);
            sContent = tencentContentTranslate(sContent, _isMobile);
            //去除链接标签
            sContent=sContent.replaceAll("<a[^>]*href[^>]*>", "");
            // Opening tags that contain "href" and every closing "</a>" are removed, and the link
            // text is kept: "<a href='x'>go</a>" becomes "go".
            sContent=sContent.replaceAll("</a>", "");
        }
        return sContent;
    }

    /**
     * 针对一些特殊词汇进行转移处理<br/>
     * 目前只是处理了几个可能出现的情况
     *
     * @param sContent
     * @return String
     */
    public static String specialMarksTran(String sContent) {
        // Matches exactly these five entities. Numeric entities such as "&#39;" and any other
        // named entity are not matched and stay as they are.
        Pattern oPattern = Pattern.compile("&lt;|&gt;|&amp;|&quot;|&nbsp;");
        Matcher oMatcher = oPattern.matcher(sContent);
        List<String> result = new ArrayList<String>();
        List<String> tempReturn = new ArrayList<String>();

        while (oMatcher.find()) {
            result.add(oMatcher.group());
        }
        if (result.size() <= 0) {
            return sContent;
        }
        // Replacements run in first-seen order and only for entities present in the original text.
        // For example, "&amp;lt;" becomes "&lt;" and stays that way, unless "&lt;" also appears in
        // the text after the first "&amp;".
        for (int i = 0; i < result.size(); i++) {
            if (tempReturn.contains(result.get(i)) == false) {
                tempReturn.add(result.get(i));
            }
        }

        // 定义转义MAP
        HashMap<String, String> oSpecMap = new HashMap<String, String>();
        // Each entity maps to its single literal character. "&nbsp;" maps to an ordinary space,
        // not a non-breaking one.
        oSpecMap.put("&lt;", "<");
        oSpecMap.put("&gt;", ">");
        oSpecMap.put("&amp;", "&");
        oSpecMap.put("&quot;", "\"");
        oSpecMap.put("&nbsp;", " ");

        if (tempReturn.size() > 0) {
            for (int i = 0; i < tempReturn.size(); i++) {
                // The lookup always succeeds, because the pattern only produces these keys.
                // "a&lt;b&gt;&amp;c" becomes "a<b>&c".
                if (oSpecMap.get(tempReturn.get(i)) != null) {
                    String sTransAffter = (String) oSpecMap.get(tempReturn.get(i)).toString();
                    sContent = sContent.replace(tempReturn.get(i), sTransAffter);
                }
            }
        }

        return sContent;
    }

}
