/*
 * Converts microblog post text from three site formats into display markup, or into another site's
 * face codes. Most methods follow one pattern. A regex collects every match, duplicates are
 * dropped while first-appearance order is kept, and each distinct token is then replaced
 * throughout the string with String.replace, using a lookup table or a tag built on the spot.
 * Public static entry points chain the private passes in a fixed order (angle-bracket escaping,
 * then URL handling, then face conversion) and choose a path by comparing a site id string with
 * equals, so a null id throws NullPointerException. Nothing is kept between calls; each entry
 * point creates a throwaway instance only to reach the private passes.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Declares no fields, so instances carry no state and one instance per call is enough for the
 * private passes.
 */
public class CMyContentTranslate {
	/**
	 * 将sina内容文本中的url地址转换成超链
	 * 
	 * @param sinaContent
	 *            sina内容文本
	 * @return 新浪扩张版组件的内容文本
	 */
	private String sinaUrlTranslate(String sinaContent) {
		String regex = "(http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?"; 
		Matcher matcher = Pattern.compile(regex).matcher(sinaContent);
		List<String> groupsList = new ArrayList<String>();
		List<String> list = new ArrayList<String>();
		// Gathers every match in text order; when there is none the input string itself is
		// returned unchanged.
		while (matcher.find()) {
			groupsList.add(matcher.group());
		}
		if (groupsList.size() <= 0) {
			return sinaContent;
		}
		// Keeps only the first occurrence of each URL. String.replace already rewrites every
		// occurrence, so a second pass for the same URL would also hit the copies just written
		// into the href and link text, nesting anchors.
		for (int i = 0; i < groupsList.size(); i++) {
			if (!list.contains(groupsList.get(i))) {
				list.add(groupsList.get(i));
			}
		}
		for (int i = 0; i < list.size(); i++) {
			sinaContent = sinaContent.replace(list.get(i),
					"<a href='" + list.get(i) + "' target='_blank'>"
							+ list.get(i) + "</a>");
		}
		return sinaContent;
	}

	/**
	 * 将sina内容文本中的url地址替换成固定长度的占位字符串
	 * 
	 * @param sinaContent
	 *            sina内容文本
	 * @return 替换之后的内容文本
	 */
	public static String microContentUrlShortLength(String sinaContent) {
		// Uses the same URL pattern as sinaUrlTranslate, but swaps each URL for one fixed run of
		// 'o' characters, so the result's length no longer depends on how long each URL was.
		String regex = "(http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?"; 
		Matcher matcher = Pattern.compile(regex).matcher(sinaContent);
		List<String> groupsList = new ArrayList<String>();
		List<String> list = new ArrayList<String>();
		while (matcher.find()) {
			groupsList.add(matcher.group());
		}
		if (groupsList.size() <= 0) {
			return sinaContent;
		}
		for (int i = 0; i < groupsList.size(); i++) {
			if (!list.contains(groupsList.get(i))) {
				list.add(groupsList.get(i));
			}
		}
		for (int i = 0; i < list.size(); i++) {
			sinaContent = sinaContent.replace(list.get(i),
					"oooooooooooooooooooooooooo");
		}
		return sinaContent;
	}

	/**
	 * 将sina内容文本中的<或>转换成HTML转义字符
	 * 
	 * @param sinaContent
	 *            sina内容文本
	 * @return 新浪扩张版组件的内容文本
	 */
	private String sinaHTMLranslate(String sinaContent) {
		// Matches a single '<' or '>' only, so after de-duplication the list holds at most these
		// two tokens, both of which are keys in the table below.
		String regex = "<|>"; 
		Matcher matcher = Pattern.compile(regex).matcher(sinaContent);
		List<String> groupsList = new ArrayList<String>();
		List<String> list = new ArrayList<String>();
		while (matcher.find()) {
			groupsList.add(matcher.group());
		}
		if (groupsList.size() <= 0) {
			return sinaContent;
		}

		for (int i = 0; i < groupsList.size(); i++) {
			if (!list.contains(groupsList.get(i))) {
				list.add(groupsList.get(i));
			}
		}

		// Escapes only angle brackets: "a<b>c" becomes "a&lt;b&gt;c". '&' is left alone, so an
		// entity already in the text, such as "&lt;", passes through as written.
		Map<String, String> params = new HashMap<String, String>();
		params.put("<", "&lt;");
		params.put(">", "&gt;");
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (params.get(list.get(i)) == null) {
					continue;
				}
				String replace = params.get(list.get(i)).toString();
				sinaContent = sinaContent.replace(list.get(i), replace);
			}
		}
		return sinaContent;
	}

	/**
	 * 表情符号转换sina
	 * 
	 * @param sinaContent
	 *            sina内容文本
	 * @return 新浪扩张版组件的内容文本
	 */
	private String sinaTranslateFaces(String sinaContent) {
		// Matches any bracketed run with no ']' inside, including "[]" and codes that are not in
		// the table; those unknown tokens are skipped by the null check further down and stay as
		// text.
		String regex = "\\[([^\\]]*)\\]";
		Matcher matcher = Pattern.compile(regex).matcher(sinaContent);
		List<String> groupsList = new ArrayList<String>();
		List<String> list = new ArrayList<String>();
		Map<String, String> x = new HashMap<String, String>();
		// sina表情文本与表情图片的对应关系
		x.put("[伦敦奥火]", "../images/sinaface/lundunaohuo.gif");
		x.put("[加油]", "../images/sinaface/jiayou.gif");
		x.put("[奥运金牌]", "../images/sinaface/lxhgold.gif");
		x.put("[奥运银牌]", "../images/sinaface/lxhsilver.gif");
		x.put("[奥运铜牌]", "../images/sinaface/lxhbronze.gif");
		x.put("[夺冠感动]", "../images/sinaface/lxhduoguan.gif");
		x.put("[喜得金牌]", "../images/sinaface/lxhhappygold.gif");
		x.put("[冠军诞生]", "../images/sinaface/lxhguanjun.gif");
		x.put("[din推撞]", "../images/sinaface/dintuizhuang.gif");
		x.put("[lb味]", "../images/sinaface/lbwei.gif");
		x.put("[bobo纠结]", "../images/sinaface/bobojiujie.gif");
		x.put("[g头晕]", "../images/sinaface/guibao30touyun.gif");
		x.put("[织]", "../images/sinaface/zz2_thumb.gif");
		x.put("[神马]", "../images/sinaface/horse2_thumb.gif");
		x.put("[浮云]", "../images/sinaface/fuyun_thumb.gif");
		x.put("[给力]", "../images/sinaface/geili_thumb.gif");
		x.put("[围观]", "../images/sinaface/wg_thumb.gif");
		x.put("[威武]", "../images/sinaface/vw_thumb.gif");
		x.put("[熊猫]", "../images/sinaface/panda_thumb.gif");
		x.put("[兔子]", "../images/sinaface/rabbit_thumb.gif");
		x.put("[奥特曼]", "../images/sinaface/otm_thumb.gif");
		x.put("[囧]", "../images/sinaface/j_thumb.gif");
		x.put("[互粉]", "../images/sinaface/hufen_thumb.gif");
		x.put("[礼物]", "../images/sinaface/liwu_thumb.gif");
		x.put("[呵呵]", "../images/sinaface/smilea_thumb.gif");
		x.put("[嘻嘻]", "../images/sinaface/tootha_thumb.gif");
		x.put("[哈哈]", "../images/sinaface/laugh.gif");
		x.put("[可爱]", "../images/sinaface/tza_thumb.gif");
		x.put("[可怜]", "../images/sinaface/kl_thumb.gif");
		x.put("[挖鼻屎]", "../images/sinaface/kbsa_thumb.gif");
		x.put("[吃惊]", "../images/sinaface/cj_thumb.gif");
		x.put("[害羞]", "../images/sinaface/shamea_thumb.gif");
		x.put("[挤眼]", "../images/sinaface/zy_thumb.gif");
		x.put("[闭嘴]", "../images/sinaface/bz_thumb.gif");
		x.put("[鄙视]", "../images/sinaface/bs2_thumb.gif");
		x.put("[爱你]", "../images/sinaface/lovea_thumb.gif");
		x.put("[泪]", "../images/sinaface/sada_thumb.gif");
		x.put("[偷笑]", "../images/sinaface/heia_thumb.gif");
		x.put("[亲亲]", "../images/sinaface/qq_thumb.gif");
		x.put("[生病]", "../images/sinaface/sb_thumb.gif");
		x.put("[太开心]", "../images/sinaface/mb_thumb.gif");
		x.put("[懒得理你]", "../images/sinaface/ldln_thumb.gif");
		x.put("[右哼哼]", "../images/sinaface/yhh_thumb.gif");
		x.put("[左哼哼]", "../images/sinaface/zhh_thumb.gif");
		x.put("[嘘]", "../images/sinaface/x_thumb.gif");
		x.put("[衰]", "../images/sinaface/cry.gif");
		x.put("[委屈]", "../images/sinaface/wq_thumb.gif");
		x.put("[吐]", "../images/sinaface/t_thumb.gif");
		x.put("[打哈欠]", "../images/sinaface/k_thumb.gif");
		x.put("[抱抱]", "../images/sinaface/bba_thumb.gif");
		x.put("[怒]", "../images/sinaface/angrya_thumb.gif");
		x.put("[疑问]", "../images/sinaface/yw_thumb.gif");
		x.put("[馋嘴]", "../images/sinaface/cza_thumb.gif");
		x.put("[拜拜]", "../images/sinaface/88_thumb.gif");
		x.put("[思考]", "../images/sinaface/sk_thumb.gif");
		x.put("[汗]", "../images/sinaface/sweata_thumb.gif");
		x.put("[困]", "../images/sinaface/sleepya_thumb.gif");
		x.put("[睡觉]", "../images/sinaface/sleepa_thumb.gif");
		x.put("[钱]", "../images/sinaface/money_thumb.gif");
		x.put("[失望]", "../images/sinaface/sw_thumb.gif");
		x.put("[酷]", "../images/sinaface/cool_thumb.gif");
		x.put("[花心]", "../images/sinaface/hsa_thumb.gif");
		x.put("[哼]", "../images/sinaface/hatea_thumb.gif");
		x.put("[鼓掌]", "../images/sinaface/gza_thumb.gif");
		x.put("[晕]", "../images/sinaface/dizzya_thumb.gif");
		x.put("[悲伤]", "../images/sinaface/bs_thumb.gif");
		x.put("[抓狂]", "../images/sinaface/crazya_thumb.gif");
		x.put("[黑线]", "../images/sinaface/h_thumb.gif");
		x.put("[阴险]", "../images/sinaface/yx_thumb.gif");
		x.put("[怒骂]", "../images/sinaface/nm_thumb.gif");
		x.put("[心]", "../images/sinaface/hearta_thumb.gif");
		x.put("[伤心]", "../images/sinaface/unheart.gif");
		x.put("[猪头]", "../images/sinaface/pig.gif");
		x.put("[ok]", "../images/sinaface/ok_thumb.gif");
		x.put("[耶]", "../images/sinaface/ye_thumb.gif");
		x.put("[good]", "../images/sinaface/good_thumb.gif");
		x.put("[不要]", "../images/sinaface/no_thumb.gif");
		x.put("[赞]", "../images/sinaface/z2_thumb.gif");
		x.put("[来]", "../images/sinaface/come_thumb.gif");
		x.put("[弱]", "../images/sinaface/sad_thumb.gif");
		x.put("[蜡烛]", "../images/sinaface/lazu_thumb.gif");
		x.put("[蛋糕]", "../images/sinaface/cake.gif");
		x.put("[钟]", "../images/sinaface/clock_thumb.gif");
		x.put("[话筒]", "../images/sinaface/m_thumb.gif");
		x.put("[din分身1]", "../images/sinaface/dinfenshena_thumb.gif");
		x.put("[din分身2]", "../images/sinaface/dinfenshenb_thumb.gif");

		// Runs after the table is filled; with no bracketed text at all the input is returned
		// unchanged.
		while (matcher.find()) {
			groupsList.add(matcher.group());
		}
		if (groupsList.size() <= 0) {
			return sinaContent;
		}
		for (int i = 0; i < groupsList.size(); i++) {
			if (!list.contains(groupsList.get(i))) {
				list.add(groupsList.get(i));
			}
		}
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				// Bracketed text that is not a known face code, such as "[note]", is left
				// untouched.
				if (x.get(list.get(i)) == null) {
					continue;
				}
				String replace = x.get(list.get(i)).toString();
				// The title is the code with its first and last characters removed: "[哈哈]" becomes
				// "<img src='../images/sinaface/laugh.gif' title='哈哈' border=0 />".
				sinaContent = sinaContent.replace(list.get(i),
						"<img src='" + replace + "'" + " title='"
								+ list.get(i).substring(1, list.get(i).length() - 1)
								+ "' border=0 />");
			}
		}
		return sinaContent;
	}

	/**
	 * Runs escaping, then URL linking, then faces. Escaping must come first, or the <a> and <img>
	 * markup added by the later passes would itself be turned into "&lt;a ..." text.
	 */
	public static String sinaContentTranslate(String sinaContent) {
		CMyContentTranslate cMyContentTranslate = new CMyContentTranslate();
		return cMyContentTranslate.sinaTranslateFaces(cMyContentTranslate
				.sinaUrlTranslate(cMyContentTranslate.sinaHTMLranslate(sinaContent)));
	}

	/**
	 * For the id "Tencent" only face images are produced; any other non-null id also gets escaping
	 * and linking, in the same order as the one-argument overload.
	 */
	public static String sinaContentTranslate(String sinaContent, String microSiteid) {
		CMyContentTranslate cMyContentTranslate = new CMyContentTranslate();
		if (!microSiteid.equals("Tencent")) {
			sinaContent = cMyContentTranslate.sinaUrlTranslate(cMyContentTranslate.sinaHTMLranslate(sinaContent));
		}
		return cMyContentTranslate.sinaTranslateFaces(sinaContent);
	}

	/**
	 * 表情符号转换腾讯
	 * 
	 * @param tencentContent
	 *            腾讯内容文本
	 * @return 新浪扩张版组件的内容文本
	 */
	private String tencentTranslateFaces(String tencentContent) {
		// An alternation of literal slash codes with no boundary after each one, so "/微笑了" matches
		// "/微笑" and leaves the trailing "了" as text. Alternatives are tried left to right at each
		// position.
		String regex = "/微笑|/坏笑|/憨笑|/可爱|/可怜|/抠鼻|/惊讶|/害羞|/调皮|/闭嘴|/鄙视|/爱你|/流泪|/偷笑|/亲亲|/快哭了|/阴险|/右哼哼|/左哼哼|/嘘|/衰|/委屈|/吐|/哈欠|/发怒|/疑问|/再见|/奋斗|/流汗|/困|/睡|/大兵|/糗大了|/酷|/鼓掌|/发呆|/撇嘴|/色|/得意|/大哭|/尴尬|/呲牙|/抓狂|/冷汗|/傲慢|/饥饿|/惊恐|/晕|/折磨|/骷髅|/敲打|/擦汗|/吓|/菜刀|/西瓜|/啤酒|/篮球|/乒乓|/咖啡|/饭|/猪头|/玫瑰|/凋谢|/示爱|/爱心|/心碎|/蛋糕|/闪电|/炸弹|/刀|/足球|/瓢虫|/便便|/握手|/胜利|/抱拳|/勾引|/拳头|/差劲|/NO|/OK|/月亮|/太阳|/礼物|/拥抱|/强|/弱|/磕头|/回头|/跳绳|/挥手|/激动|/街舞|/献吻|/左太极|/右太极|/转圈|/飞吻|/跳跳|/发抖|/怄火|/爱情|/白眼|/难过|/咒骂";
	    Matcher matcher = Pattern.compile(regex).matcher(tencentContent);
	    List<String> groupsList = new ArrayList<String>();
	    List<String> list = new ArrayList<String>();
	    // Keys include the leading slash so they compare directly with regex matches; any matched
	    // code missing here would be skipped by the null check.
	    Map<String, String> x = new HashMap<String, String>();
	    x.put("/微笑", "../images/tencentface/weixiao.gif");
	    x.put("/坏笑", "../images/tencentface/huaixiao.gif");
	    x.put("/憨笑", "../images/tencentface/hanxiao.gif");
	    x.put("/可爱", "../images/tencentface/keai.gif");
	    x.put("/可怜", "../images/tencentface/kelian.gif");
	    x.put("/抠鼻", "../images/tencentface/koubi.gif");
	    x.put("/惊讶", "../images/tencentface/jingya.gif");
	    x.put("/害羞", "../images/tencentface/haixiu.gif");
	    x.put("/调皮", "../images/tencentface/tiaopi.gif");
	    x.put("/闭嘴", "../images/tencentface/bizui.gif");
	    x.put("/鄙视", "../images/tencentface/bishi.gif");
	    x.put("/爱你", "../images/tencentface/aini.gif");
	    x.put("/流泪", "../images/tencentface/liulei.gif");
	    x.put("/偷笑", "../images/tencentface/touxiao.gif");
	    x.put("/亲亲", "../images/tencentface/qinqin.gif");
	    x.put("/快哭了", "../images/tencentface/kuaikule.gif");
	    x.put("/阴险", "../images/tencentface/yinxian.gif");
	    x.put("/右哼哼", "../images/tencentface/youhengheng.gif");
	    x.put("/左哼哼", "../images/tencentface/zuohengheng.gif");
	    x.put("/嘘", "../images/tencentface/xu.gif");
	    x.put("/衰", "../images/tencentface/shuai.gif");
	    x.put("/委屈", "../images/tencentface/weiqu.gif");
	    x.put("/吐", "../images/tencentface/tu.gif");
	    x.put("/哈欠", "../images/tencentface/haqian.gif");
	    x.put("/发怒", "../images/tencentface/fanu.gif");
	    x.put("/疑问", "../images/tencentface/yiwen.gif");
	    x.put("/再见", "../images/tencentface/zaijian.gif");
	    x.put("/奋斗", "../images/tencentface/fendou.gif");
	    x.put("/流汗", "../images/tencentface/liuhan.gif");
	    x.put("/困", "../images/tencentface/kun.gif");
	    x.put("/睡", "../images/tencentface/shui.gif");
	    x.put("/大兵", "../images/tencentface/dabing.gif");
	    x.put("/糗大了", "../images/tencentface/qiudale.gif");
	    x.put("/酷", "../images/tencentface/ku.gif");
	    x.put("/白眼", "../images/tencentface/baiyan.gif");
	    x.put("/鼓掌", "../images/tencentface/guzhang.gif");
	    x.put("/发呆", "../images/tencentface/fadai.gif");
	    x.put("/撇嘴", "../images/tencentface/piezui.gif");
	    x.put("/得意", "../images/tencentface/deyi.gif");
	    x.put("/色", "../images/tencentface/se.gif");
	    x.put("/大哭", "../images/tencentface/daku.gif");
	    x.put("/尴尬", "../images/tencentface/ganga.gif");
	    x.put("/呲牙", "../images/tencentface/ciya.gif");
	    x.put("/抓狂", "../images/tencentface/zhuakuang.gif");
	    x.put("/冷汗", "../images/tencentface/lenghan.gif");
	    x.put("/傲慢", "../images/tencentface/aoman.gif");
	    x.put("/饥饿", "../images/tencentface/jie.gif");
	    x.put("/惊恐", "../images/tencentface/jingkong.gif");
	    x.put("/晕", "../images/tencentface/yun.gif");
	    x.put("/折磨", "../images/tencentface/zhemo.gif");
	    x.put("/骷髅", "../images/tencentface/kulou.gif");
	    x.put("/敲打", "../images/tencentface/qiaoda.gif");
	    x.put("/擦汗", "../images/tencentface/cahan.gif");
	    x.put("/吓", "../images/tencentface/xia.gif");
	    x.put("/菜刀", "../images/tencentface/caidao.gif");
	    x.put("/西瓜", "../images/tencentface/xigua.gif");
	    x.put("/啤酒", "../images/tencentface/pijiu.gif");
	    x.put("/篮球", "../images/tencentface/lanqiu.gif");
	    x.put("/乒乓", "../images/tencentface/pingpang.gif");
	    x.put("/咖啡", "../images/tencentface/kafei.gif");
	    x.put("/饭", "../images/tencentface/fan.gif");
	    x.put("/猪头", "../images/tencentface/zhutou.gif");
	    x.put("/玫瑰", "../images/tencentface/meigui.gif");
	    x.put("/凋谢", "../images/tencentface/diaoluo.gif");
	    x.put("/示爱", "../images/tencentface/shiai.gif");
	    x.put("/爱心", "../images/tencentface/aixin.gif");
	    x.put("/心碎", "../images/tencentface/xinsui.gif");
	    x.put("/蛋糕", "../images/tencentface/dangao.gif");
	    x.put("/闪电", "../images/tencentface/shandian.gif");
	    x.put("/炸弹", "../images/tencentface/zhadan.gif");
	    x.put("/刀", "../images/tencentface/dao.gif");
	    x.put("/足球", "../images/tencentface/zuqiu.gif");
	    x.put("/瓢虫", "../images/tencentface/piaochong.gif");
	    x.put("/便便", "../images/tencentface/bianbian.gif");
	    x.put("/握手", "../images/tencentface/woshou.gif");
	    x.put("/胜利", "../images/tencentface/shengli.gif");
	    x.put("/抱拳", "../images/tencentface/baoquan.gif");
	    x.put("/勾引", "../images/tencentface/gouyin.gif");
	    x.put("/拳头", "../images/tencentface/quantou.gif");
	    x.put("/差劲", "../images/tencentface/chajin.gif");
	    x.put("/NO", "../images/tencentface/no.gif");
	    x.put("/OK", "../images/tencentface/ok.gif");
	    x.put("/月亮", "../images/tencentface/yueliang.gif");
	    x.put("/太阳", "../images/tencentface/taiyang.gif");
	    x.put("/礼物", "../images/tencentface/liwu.gif");
	    x.put("/拥抱", "../images/tencentface/yongbao.gif");
	    x.put("/强", "../images/tencentface/qiang.gif");
	    x.put("/弱", "../images/tencentface/ruo.gif");
	    x.put("/磕头", "../images/tencentface/ketou.gif");
	    x.put("/回头", "../images/tencentface/huitou.gif");
	    x.put("/跳绳", "../images/tencentface/tiaosheng.gif");
	    x.put("/挥手", "../images/tencentface/huishou.gif");
	    x.put("/激动", "../images/tencentface/jidong.gif");
	    x.put("/街舞", "../images/tencentface/jiewu.gif");
	    x.put("/献吻", "../images/tencentface/xianwen.gif");
	    x.put("/左太极", "../images/tencentface/zuotaiji.gif");
	    x.put("/右太极", "../images/tencentface/youtaiji.gif");
	    x.put("/转圈", "../images/tencentface/zhuanquan.gif");
	    x.put("/飞吻", "../images/tencentface/feiwen.gif");
	    x.put("/跳跳", "../images/tencentface/tiaotiao.gif");
	    x.put("/发抖", "../images/tencentface/fadou.gif");
	    x.put("/怄火", "../images/tencentface/ouhuo.gif");
	    x.put("/爱情", "../images/tencentface/aiqing.gif");
	    x.put("/难过", "../images/tencentface/nanguo.gif");
	    x.put("/咒骂", "../images/tencentface/zhouma.gif");
		while (matcher.find()) {
			groupsList.add(matcher.group());
		}
		if (groupsList.size() <= 0) {
			return tencentContent;
		}
		for (int i = 0; i < groupsList.size(); i++) {
			if (!list.contains(groupsList.get(i))) {
				list.add(groupsList.get(i));
			}
		}
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (x.get(list.get(i)) == null) {
					continue;
				}
				String replace = x.get(list.get(i)).toString();
				// substring(1) drops only the slash, so "/微笑" gets title '微笑' and the weixiao.gif
				// image.
				tencentContent = tencentContent.replace(list.get(i), "<img src='" + replace + "'" + " title='"
								+ list.get(i).substring(1)  + "' border=0 />");
			}
		}
		return tencentContent;
	}

	/**
	 * 将腾讯表情文本转换成新浪表情文本
	 */
	public static String tencentToSinaFace(String tencentContent) {
		// Covers only the slash codes that have a bracketed equivalent; other slash codes are not
		// matched and stay as they are. Example: "/流泪" becomes "[泪]" and "/糗大了" becomes "[失望]".
		String regex = "/微笑|/可爱|/可怜|/抠鼻|/惊讶|/害羞|/调皮|/闭嘴|/鄙视|/爱你|/流泪|/偷笑|/亲亲|/嘘|/衰|/委屈|/吐|/哈欠|/发怒|/疑问|/再见|/流汗|/困|/糗大了|/酷|/鼓掌";
		Matcher matcher = Pattern.compile(regex).matcher(tencentContent);
		List<String> groupsList = new ArrayList<String>();
		List<String> list = new ArrayList<String>();
		Map<String, String> x = new HashMap<String, String>();
		x.put("/微笑", "[呵呵]");
		x.put("/可爱", "[可爱]");
		x.put("/可怜", "[可怜]");
		x.put("/抠鼻", "[挖鼻屎]");
		x.put("/惊讶", "[吃惊]");
		x.put("/害羞", "[害羞]");
		x.put("/调皮", "[挤眼]");
		x.put("/闭嘴", "[闭嘴]");
		x.put("/鄙视", "[鄙视]");
		x.put("/爱你", "[爱你]");
		x.put("/流泪", "[泪]");
		x.put("/偷笑", "[偷笑]");
		x.put("/亲亲", "[亲亲]");
		x.put("/嘘", "[嘘]");
		x.put("/衰", "[衰]");
		x.put("/委屈", "[委屈]");
		x.put("/吐", "[吐]");
		x.put("/哈欠", "[打哈欠]");
		x.put("/发怒", "[怒]");
		x.put("/疑问", "[疑问]");
		x.put("/再见", "[拜拜]");
		x.put("/流汗", "[汗]");
		x.put("/困", "[困]");
		x.put("/糗大了", "[失望]");
		x.put("/酷", "[酷]");
		x.put("/鼓掌", "[鼓掌]");
		// Content with none of these codes is returned as passed in.
		while (matcher.find()) {
			groupsList.add(matcher.group());
		}
		if (groupsList.size() <= 0) {
			return tencentContent;
		}
		for (int i = 0; i < groupsList.size(); i++) {
			if (!list.contains(groupsList.get(i))) {
				list.add(groupsList.get(i));
			}
		}
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (x.get(list.get(i)) == null) {
					continue;
				}
				String replace = x.get(list.get(i)).toString();
				tencentContent = tencentContent.replace(list.get(i), replace);
			}
		}
		return tencentContent;
	}

	/**
	 * 将新浪表情文本转换成腾讯表情文本
	 */
	public static String tencentTranslateFaceText(String tencentContent) {
		// The pattern is split across string literals: a "\\" ending one literal joins the "["
		// that starts the next, forming the escaped bracket "\[". Any edit has to keep each such
		// pair together.
		String regex = "\\[呵呵\\]|\\[可爱\\]|\\[可怜\\]|\\[挖鼻屎\\]|\\[吃惊\\]|\\[害羞\\]|\\[挤眼\\]|\\[闭嘴\\]|\\[鄙视\\]|\\[爱你\\]|\\" +
				"[泪\\]|\\[偷笑\\]|\\[亲亲\\]|\\" +
				"[嘘\\]|\\[衰\\]|\\[委屈\\]|\\[吐\\]|\\[打哈欠\\]|\\[怒\\]|\\[疑问\\]|\\[拜拜\\]|\\[汗\\]|\\[困\\]|\\[失望\\]|\\[酷\\]|\\[鼓掌\\]";
		Matcher matcher = Pattern.compile(regex).matcher(tencentContent);
		List<String> groupsList = new ArrayList<String>();
		List<String> list = new ArrayList<String>();
		Map<String, String> x = new HashMap<String, String>();

		// Each replacement starts with a space, so "ok[呵呵]" becomes "ok /微笑".
		x.put("[呵呵]", " /微笑");
		x.put("[可爱]", " /可爱");
		x.put("[可怜]", " /可怜");
		x.put("[挖鼻屎]", " /抠鼻");
		x.put("[吃惊]", " /惊讶");
		x.put("[害羞]", " /害羞");
		x.put("[挤眼]", " /调皮");
		x.put("[闭嘴]", " /闭嘴");
		x.put("[鄙视]", " /鄙视");
		x.put("[爱你]", " /爱你");
		x.put("[泪]", " /流泪");
		x.put("[偷笑]", " /偷笑");
		x.put("[亲亲]", " /亲亲");
		x.put("[嘘]", " /嘘");
		x.put("[衰]", " /衰");
		x.put("[委屈]", " /委屈");
		x.put("[吐]", " /吐");
		x.put("[打哈欠]", " /哈欠");
		x.put("[怒]", " /发怒");
		x.put("[疑问]", " /疑问");
		x.put("[拜拜]", " /再见");
		x.put("[汗]", " /流汗");
		x.put("[困]", " /困");
		x.put("[失望]", " /糗大了");
		x.put("[酷]", " /酷");
		x.put("[鼓掌]", " /鼓掌");
		// Only the listed bracket codes match; any other bracketed text is left unchanged.
		while (matcher.find()) {
			groupsList.add(matcher.group());
		}
		if (groupsList.size() <= 0) {
			return tencentContent;
		}
		for (int i = 0; i < groupsList.size(); i++) {
			if (!list.contains(groupsList.get(i))) {
				list.add(groupsList.get(i));
			}
		}
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (x.get(list.get(i)) == null) {
					continue;
				}
				String replace = x.get(list.get(i)).toString();
				tencentContent = tencentContent.replace(list.get(i), replace);
			}
		}
		return tencentContent;
	}

	/**
	 * Chooses the conversion by site id: "T163" uses t163TranslateFaceText, "Tencent" uses
	 * tencentTranslateFaceText, and any other id returns the text unchanged. A null id throws at
	 * the first equals.
	 */
	public static String platTranslateFaceText(String tencentContent,
			String microSiteid) {
		if (microSiteid.equals("T163")) {
			tencentContent = t163TranslateFaceText(tencentContent);
		} else {
			if (microSiteid.equals("Tencent")) {
				tencentContent = tencentTranslateFaceText(tencentContent);
			}
		}
		return tencentContent;
	}

	/**
	 * 将新浪表情文本转换成网易表情文本
	 */
	public static String t163TranslateFaceText(String t163Content) {
		// Lists [偷笑] and [嘘], but the table below has no entry for either, so the null check
		// leaves them as they are: "[嘘][汗]" becomes "[嘘] [汗]".
		String regex = "\\[呵呵\\]|\\[可怜\\]|\\[挖鼻屎\\]|\\[吃惊\\]|\\[害羞\\]|\\[挤眼\\]|\\[闭嘴\\]|\\[鄙视\\]|\\[爱你\\]|\\[泪\\]|\\[偷笑\\]|\\[亲亲\\]|\\[嘘\\]|\\[衰\\]|\\[委屈\\]|\\[吐\\]|\\[打哈欠\\]|\\[怒\\]|\\[疑问\\]|\\[拜拜\\]|\\[汗\\]|\\[困\\]|\\[失望\\]|\\[酷\\]|\\[鼓掌\\]";

		Matcher matcher = Pattern.compile(regex).matcher(t163Content);
		List<String> groupsList = new ArrayList<String>();
		List<String> list = new ArrayList<String>();
		Map<String, String> x = new HashMap<String, String>();

		// Most values start with a space, so the converted code is set off from the character
		// before it.
		x.put("[呵呵]", " [微笑]");
		x.put("[可怜]", " [e可怜]");
		x.put("[挖鼻屎]", " [挖鼻孔]");
		x.put("[吃惊]", " [惊讶]");
		x.put("[害羞]", " [害羞]");
		x.put("[挤眼]", " [眨眼]");
		x.put("[闭嘴]", " [不说]");
		x.put("[鄙视]", " [鄙视你]");
		x.put("[爱你]", " [飞吻]");
		x.put("[泪]", " [流泪]");
		x.put("[亲亲]", " [亲亲]");
		x.put("[衰]", " [黑线]");
		x.put("[委屈]", "[扭捏]");
		x.put("[吐]", " [我吐]");
		x.put("[打哈欠]", " [i打哈欠]");
		x.put("[怒]", " [气呼呼]");
		x.put("[疑问]", " [疑问]");
		x.put("[拜拜]", " [再见]");
		x.put("[汗]", " [汗]");
		x.put("[困]", " [困]");
		x.put("[失望]", " [叹气]");
		x.put("[酷]", " [耍酷]");
		x.put("[鼓掌]", " [鼓掌]");
		while (matcher.find()) {
			groupsList.add(matcher.group());
		}

		if (groupsList.size() <= 0) {
			return t163Content;
		}

		for (int i = 0; i < groupsList.size(); i++) {
			if (!list.contains(groupsList.get(i))) {
				list.add(groupsList.get(i));
			}
		}

		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				// Skips matched codes that have no mapping instead of removing them.
				if (x.get(list.get(i)) == null) {
					continue;
				}
				String replace = x.get(list.get(i)).toString();
				t163Content = t163Content.replace(list.get(i), replace);
			}
		}
		return t163Content;
	}

	/**
	 * 将网易表情文本转换成新浪表情文本
	 */
	public static String t163ToSinaFaceText(String t163Content) {
		// Uses the same split-literal form as tencentTranslateFaceText; a trailing "\\" pairs with
		// the "[" at the start of the next literal.
		String regex = "\\[微笑\\]|\\[e可怜\\]|\\[挖鼻孔\\]|\\[惊讶\\]|\\[害羞\\]|\\[眨眼\\]|\\[不说\\]|\\[鄙视你\\]|\\[飞吻\\]|\\[流泪\\]|\\[亲亲\\]|\\[黑线\\]|\\[扭捏\\]|\\" +
				"[我吐\\]|\\[i打哈欠\\]|\\[气呼呼\\]|\\[疑问\\]|\\[再见\\]|\\" +
				"[汗\\]|\\[困\\]|\\[叹气\\]|\\[耍酷\\]|\\[鼓掌\\]";
		Matcher matcher = Pattern.compile(regex).matcher(t163Content);
		List<String> groupsList = new ArrayList<String>();
		List<String> list = new ArrayList<String>();
		Map<String, String> x = new HashMap<String, String>();

		// This is the reverse of t163TranslateFaceText for the shared codes, with the leading
		// spaces dropped: "[微笑]" becomes "[呵呵]" and "[鄙视你]" becomes "[鄙视]".
		x.put("[微笑]", "[呵呵]");
		x.put("[e可怜]", "[可怜]");
		x.put("[挖鼻孔]", "[挖鼻屎]");
		x.put("[惊讶]", "[吃惊]");
		x.put("[害羞]", "[害羞]");
		x.put("[眨眼]", "[挤眼]");
		x.put("[不说]", "[闭嘴]");
		x.put("[鄙视你]", "[鄙视]");
		x.put("[飞吻]", "[爱你]");
		x.put("[流泪]", "[泪]");
		x.put("[亲亲]", "[亲亲]");
		x.put("[黑线]", "[衰]");
		x.put("[扭捏]", "[委屈]");
		x.put("[我吐]", "[吐]");
		x.put("[i打哈欠]", "[打哈欠]");
		x.put("[气呼呼]", "[怒]");
		x.put("[疑问]", "[疑问]");
		x.put("[再见]", "[拜拜]");
		x.put("[汗]", "[汗]");
		x.put("[困]", "[困]");
		x.put("[叹气]", "[失望]");
		x.put("[耍酷]", "[酷]");
		x.put("[鼓掌]", "[鼓掌]");
		while (matcher.find()) {
			groupsList.add(matcher.group());
		}
		if (groupsList.size() <= 0) {
			return t163Content;
		}
		for (int i = 0; i < groupsList.size(); i++) {
			if (!list.contains(groupsList.get(i))) {
				list.add(groupsList.get(i));
			}
		}
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (x.get(list.get(i)) == null) {
					continue;
				}
				String replace = x.get(list.get(i)).toString();
				t163Content = t163Content.replace(list.get(i), replace);
			}
		}
		return t163Content;
	}

	/**
	 * Turns both other sites' face codes into bracket codes, then runs the full escape, link and
	 * face-image chain on the result.
	 */
	public static String tencentT163ToSina(String tencentContent) {

		return sinaContentTranslate(tencentToSinaFace(t163ToSinaFaceText(tencentContent)));
	}

	/**
	 * Applies the same face-code conversions, then lets the site id decide whether escaping and
	 * linking run before face images.
	 */
	public static String tencentT163ToSina(String tencentContent,
			String microSiteid) {
		return sinaContentTranslate(
				tencentToSinaFace(t163ToSinaFaceText(tencentContent)),
				microSiteid);
	}

	/**
	 * 表情符号转换腾讯
	 * 
	 * @param t163Content
	 *            腾讯内容文本
	 * @return 新浪扩张版组件的内容文本
	 */
	public static String tencentContentTranslate(String t163Content) {
		// Produces face images only; no escaping or URL handling is applied on this path.
		CMyContentTranslate cMyContentTranslate = new CMyContentTranslate();
		return cMyContentTranslate.tencentTranslateFaces(t163Content);
	}

	/**
	 * 表情符号转换网易
	 * 
	 * @param t163Content
	 *            网易内容文本
	 * @return 新浪扩张版组件的内容文本
	 */
	private String t163TranslateFaces(String t163Content) {
		// Same bracket pattern as sinaTranslateFaces; only codes in the table below become images.
		String regex = "\\[([^\\]]*)\\]";
		Matcher matcher = Pattern.compile(regex).matcher(t163Content);
		List<String> groupsList = new ArrayList<String>();
		List<String> list = new ArrayList<String>();
		Map<String, String> x = new HashMap<String, String>();
		// 网易表情文本与表情图片的对应关系
		x.put("[k石化]", "../images/t163face/shihua.gif");
		x.put("[k囧]", "../images/t163face/jiong.gif");
		x.put("[j抓]", "../images/t163face/zhua.gif");
		x.put("[j潜水]", "../images/t163face/qianshui.gif");
		x.put("[j汗]", "../images/t163face/han.gif");
		x.put("[i嗯]", "../images/t163face/en.gif");
		x.put("[g凌乱]", "../images/t163face/lingluan.gif");
		x.put("[g扯]", "../images/t163face/che.gif");
		x.put("[g巴掌]", "../images/t163face/bahang.gif");
		x.put("[e流鼻血]", "../images/t163face/liubixie.gif");
		x.put("[e开心]", "../images/t163face/kaixin.gif");
		x.put("[e汗]", "../images/t163face/han1.gif");
		x.put("[g飘]", "../images/t163face/piao.gif");
		x.put("[i转]", "../images/t163face/zhuan.gif");
		x.put("[崩溃]", "../images/t163face/bengkui.gif");
		x.put("[鄙视你]", "../images/t163face/bishini.gif");
		x.put("[不说]", "../images/t163face/bizui.gif");
		x.put("[大哭]", "../images/t163face/daku.gif");
		x.put("[飞吻]", "../images/t163face/feiwen.gif");
		x.put("[工作忙]", "../images/t163face/gongzuomang.gif");
		x.put("[鼓掌]", "../images/t163face/guzhang.gif");
		x.put("[害羞]", "../images/t163face/haixiu.gif");
		x.put("[坏]", "../images/t163face/huai.gif");
		x.put("[坏笑]", "../images/t163face/tushetou.gif");
		x.put("[教训]", "../images/t163face/jiaoxun.gif");
		x.put("[惊讶]", "../images/t163face/jinya.gif");
		x.put("[可爱]", "../images/t163face/keai.gif");
		x.put("[老大]", "../images/t163face/laoda.gif");
		x.put("[欠揍]", "../images/t163face/qianzou.gif");
		x.put("[撒娇]", "../images/t163face/sajiao.gif");
		x.put("[色迷迷]", "../images/t163face/se.gif");
		x.put("[送花]", "../images/t163face/songhua.gif");
		x.put("[偷笑]", "../images/t163face/toutouxiao.gif");
		x.put("[挖鼻孔]", "../images/t163face/koubikong.gif");
		x.put("[我吐]", "../images/t163face/wotu.gif");
		x.put("[嘘]", "../images/t163face/xu.gif");
		x.put("[仰慕你]", "../images/t163face/xingxingyan.gif");
		x.put("[yeah]", "../images/t163face/yeah.gif");
		x.put("[疑问]", "../images/t163face/yi.gif");
		x.put("[晕]", "../images/t163face/yun.gif");
		x.put("[眨眼]", "../images/t163face/jiyan.gif");
		x.put("[砸死你]", "../images/t163face/zasini.gif");
		x.put("[嗷嗷嗷]", "../images/t163face/aoaoao.gif");
		x.put("[尴尬]", "../images/t163face/emituofo.gif");
		x.put("[阿弥陀佛]", "../images/t163face/ganga.gif");
		x.put("[哈哈]", "../images/t163face/haha.gif");
		x.put("[汗]", "../images/t163face/han12.gif");
		x.put("[黑线]", "../images/t163face/heixian.gif");
		x.put("[很得意]", "../images/t163face/hendeyi.gif");
		x.put("[奸笑]", "../images/t163face/jianxiao.gif");
		x.put("[睫毛弯弯]", "../images/t163face/jiemaowanwan.gif");
		x.put("[惊恐]", "../images/t163face/jingkong.gif");
		x.put("[啾啾]", "../images/t163face/jiujiu.gif");
		x.put("[沮丧]", "../images/t163face/jusang.gif");
		x.put("[乐]", "../images/t163face/kaixin12.gif");
		x.put("[困]", "../images/t163face/kun.gif");
		x.put("[流口水]", "../images/t163face/liukoushui.gif");
		x.put("[流泪]", "../images/t163face/liulei.gif");
		x.put("[迷惑]", "../images/t163face/mihuo.gif");
		x.put("[摸摸]", "../images/t163face/momo.gif");
		x.put("[扭捏]", "../images/t163face/niunie.gif");
		x.put("[拍桌子]", "../images/t163face/paizhuozi.gif");
		x.put("[飘啊飘]", "../images/t163face/piaoapiao.gif");
		x.put("[气呼呼]", "../images/t163face/qihuhu.gif");
		x.put("[亲亲]", "../images/t163face/qinqin.gif");
		x.put("[亲一个]", "../images/t163face/qinyige.gif");
		x.put("[色色]", "../images/t163face/semimi.gif");
		x.put("[耍酷]", "../images/t163face/shuaku.gif");
		x.put("[叹气]", "../images/t163face/tanqi.gif");
		x.put("[微笑]", "../images/t163face/weixiao.gif");
		x.put("[无辜]", "../images/t163face/wugu.gif");
		x.put("[秀一下]", "../images/t163face/xiuyixia.gif");
		x.put("[再见]", "../images/t163face/zaijian.gif");
		x.put("[擂鼓]", "../images/t163face/gu.gif");
		x.put("[爆青筋]", "../images/t163face/zhuakuang.gif");
		x.put("[黑社会]", "../images/t163face/zhuangku.gif");
		x.put("[不好]", "../images/t163face/buhao.gif");
		x.put("[抽烟]", "../images/t163face/chouyan.gif");
		x.put("[灯泡]", "../images/t163face/dengpao.gif");
		x.put("[电话]", "../images/t163face/dianhua.gif");
		x.put("[好]", "../images/t163face/hao.gif");
		x.put("[喝酒]", "../images/t163face/hejiu.gif");
		x.put("[花]", "../images/t163face/hua.gif");
		x.put("[礼物]", "../images/t163face/liwu.gif");
		x.put("[杀死你]", "../images/t163face/shasini.gif");
		x.put("[屎]", "../images/t163face/shi.gif");
		x.put("[吻你]", "../images/t163face/wenni.gif");
		x.put("[握手]", "../images/t163face/woshou.gif");
		x.put("[心]", "../images/t163face/xin.gif");
		x.put("[心碎]", "../images/t163face/xinsui.gif");
		x.put("[炸弹]", "../images/t163face/zhadan.gif");
		x.put("[月亮]", "../images/t163face/yuliang.gif");
		x.put("[勾引]", "../images/t163face/gouyin.gif");
		x.put("[纠结]", "../images/t163face/jiujie.gif");
		x.put("[开心]", "../images/t163face/kaixin13.gif");
		x.put("[困死了]", "../images/t163face/kunsile.gif");
		x.put("[路过]", "../images/t163face/luguo.gif");
		x.put("[冒泡]", "../images/t163face/maopao.gif");
		x.put("[飘走]", "../images/t163face/piaozou.gif");
		x.put("[思考]", "../images/t163face/sikao.gif");
		x.put("[我顶]", "../images/t163face/woding.gif");
		x.put("[我晕]", "../images/t163face/woyun.gif");
		x.put("[抓狂]", "../images/t163face/zhuakuang2.gif");
		x.put("[装酷]", "../images/t163face/zhuangku2.gif");
		x.put("[福]", "../images/t163face/fu.gif");
		x.put("[红包]", "../images/t163face/hongbao.gif");
		x.put("[菊花]", "../images/t163face/jvhua.gif");
		x.put("[蜡烛]", "../images/t163face/lazhu.gif");
		x.put("[圣诞老人]", "../images/t163face/sdlr.gif");
		x.put("[圣诞帽]", "../images/t163face/sdm.gif");
		x.put("[圣诞树]", "../images/t163face/sds.gif");
		x.put("[粽子]", "../images/t163face/zongzi.gif");
		x.put("[i打哈欠]", "../images/t163face/yanxun.gif");
		x.put("[e可怜]", "../images/t163face/kelian.gif");
		
		while (matcher.find()) {
			groupsList.add(matcher.group());
		}
		if (groupsList.size() <= 0) {
			return t163Content;
		}
		for (int i = 0; i < groupsList.size(); i++) {
			if (!list.contains(groupsList.get(i))) {
				list.add(groupsList.get(i));
			}
		}
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (x.get(list.get(i)) == null) {
					continue;
				}
				String replace = x.get(list.get(i)).toString();
				// The title strips the brackets, as in the other face pass: "[微笑]" gives title
				// '微笑' with weixiao.gif.
				t163Content = t163Content.replace(list.get(i),
						"<img src='" + replace + "'" + " title='"
								+ list.get(i).substring(1, list.get(i).length() - 1)
								+ "' border=0 />");
			}
		}
		return t163Content;
	}

	/**
	 * 将t163内容文本中的url地址转换成超链，只转换163.fm的短连接，其他url转换成图片
	 * 
	 * @param t163Content
	 *            网易内容文本
	 * @return 新浪扩张版组件的内容文本
	 */
	private String t163UrlTranslate(String t163Content) throws WCMException{
			// Uses the same URL pattern as sinaUrlTranslate. Short links of one form become
			// anchors, and every other URL is moved out of the text into an appended image block.
			String regex = "(http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?"; 
			Matcher matcher = Pattern.compile(regex).matcher(t163Content);
			List<String> groupsList = new ArrayList<String>();
			List<String> list = new ArrayList<String>();

			while (matcher.find()) {
				groupsList.add(matcher.group());
			}

			if (groupsList.size() <= 0) {
				return t163Content;
			}

			// De-duplication matters even more here, because the image branch appends one block
			// per entry and would otherwise add duplicate images.
			for (int i = 0; i < groupsList.size(); i++) {
				if (!list.contains(groupsList.get(i))) {
					list.add(groupsList.get(i));
				}
			}

			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).length() >= 13) {
					if (list.get(i).substring(0, 13).equals("http://163.fm")) {
						// If any occurrence is followed by ';', only those occurrences are
						// replaced, with the ';' dropped, and occurrences without ';' stay as
						// plain text; otherwise every occurrence is linked.
						if (t163Content.contains(list.get(i) + ";")) {
							t163Content = t163Content.replace(list.get(i) + ";",
									"<a href='" + list.get(i) + "' target='_blank'>"
											+ list.get(i) + "</a>");
						}else{
	
							t163Content = t163Content.replace(list.get(i),
									"<a href='" + list.get(i) + "' target='_blank'>"
											+ list.get(i) + "</a>");
						}
					} else { 
						// Looks up the host used to build image addresses under the
						// SCM_APACHE_ADDR config key.
						String targetServ =  ConfigServer.getServer().getSysConfigValue("SCM_APACHE_ADDR", "127.0.0.1");
						// Removes the URL text everywhere, then appends a block at the end of the
						// content, so images follow all the text in first-appearance order.
						t163Content = t163Content.replace(list.get(i), "");
						// Builds the thumbnail and large-image addresses through the /wy/image
						// path on that host, with the original URL as the url parameter: 120 by
						// 120 for the thumbnail and 440 wide for the large image.
						String thumbSrc = "http://" + targetServ + "/wy/image?w=120&h=120&gif=1&quality=85&url=" + list.get(i) + "&width=120";
						String bigSrc = "http://" + targetServ + "/wy/image?w=440&gif=0&quality=85&url=" + list.get(i) + "&width=440";
						// Clicking the thumbnail passes both addresses to changeImg, and loading
						// calls autoResizeImg with 120,120; both are page-side functions.
						t163Content +=  "<div class='t163ImgContainer'><img src='" + thumbSrc + "' border=0 onclick='changeImg(this,\"" + thumbSrc + "\",\"" + bigSrc + "\")' onload='autoResizeImg(120,120,this)' style='cursor: url(../images/big.cur), auto;' /></div>";
					}
				}
			}
		return t163Content;
	}
	
	/**
	 * 将t163内容文本中的url地址转换成超链，只转换163.fm的短连接，其他url被去掉
	 * @param t163Content
	 * @return
	 * @throws WCMException
	 */
	private String t163CommentUrlTranslate(String t163Content) throws WCMException{
		// Works like t163UrlTranslate, except that URLs which are not short links are dropped
		// outright rather than turned into appended images.
		String regex = "(http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?"; 
		Matcher matcher = Pattern.compile(regex).matcher(t163Content);
		List<String> groupsList = new ArrayList<String>();
		List<String> list = new ArrayList<String>();

		while (matcher.find()){
			groupsList.add(matcher.group());
		}
		
		if (groupsList.size() <= 0){
			return t163Content;
		}

		for (int i = 0; i < groupsList.size(); i++){
			if (!list.contains(groupsList.get(i))){
				list.add(groupsList.get(i));
			}
		}
		for (int i = 0; i < list.size(); i++){
			if (list.get(i).length() >= 13){
				if (list.get(i).substring(0, 13).equals("http://163.fm")){
					// Uses the same ';' rule as the content variant: when a ';' form exists, only
					// the ';' occurrences become anchors.
					if (t163Content.contains(list.get(i) + ";")){
						t163Content = t163Content.replace(list.get(i) + ";", "<a href='" + list.get(i) + "' target='_blank'>"+ list.get(i) + "</a>");
					}else{
						t163Content = t163Content.replace(list.get(i), "<a href='" + list.get(i) + "' target='_blank'>"+ list.get(i) + "</a>");
					}
				} else { 
					// Removes every occurrence of the URL and adds nothing in its place; URLs
					// under 13 characters are still left alone.
					t163Content = t163Content.replace(list.get(i), "");
				}
			}
		}
	return t163Content;
}
	
	/**
	 *  网易内容文本转换，先将url进行处理，再将表情符号转换成图片
	 * @param t163Content
	 *            网易内容文本
	 * @return 处理之后的内容文本
	 */
	public static String t163ContentTranslate(String t163Content)
			throws WCMException {

		CMyContentTranslate cMyContentTranslate = new CMyContentTranslate();
		// Handles URLs before faces, so the URL pass sees the raw text and the face pass then
		// turns bracket codes into relative-path image tags.
		return cMyContentTranslate.t163TranslateFaces(cMyContentTranslate
				.t163UrlTranslate(t163Content));
	}
	
	/**
	 *  网易评论内容文本转换，先将url进行处理，再将表情符号转换成图片
	 * @param t163Content
	 *            网易内容文本
	 * @return 处理之后的内容文本
	 */
	public static String t163CommentContentTranslate(String t163Content) throws WCMException{
		CMyContentTranslate cMyContentTranslate = new CMyContentTranslate();
		// Uses the same order as t163ContentTranslate but with the comment URL rule, so other URLs
		// disappear instead of becoming images.
		return cMyContentTranslate.t163TranslateFaces(cMyContentTranslate.t163CommentUrlTranslate(t163Content));
	}

	/**
	 * 各组件微博内容转换
	 * 
	 * @param sinaContent
	 *            各组件的内容文本
	 * @return 处理之后符合新浪规范的内容文本
	 */
	public static String microContentTranslate(String sinaContent,
			String microSiteid) throws WCMException {
		// Sends the text through the render chain for its site; an unknown id returns the text
		// unchanged, and a null id throws.
		if (microSiteid.equals("Sina")) {
			sinaContent = sinaContentTranslate(sinaContent);
		} else if (microSiteid.equals("T163")) {
			sinaContent = t163ContentTranslate(sinaContent);
		} else if (microSiteid.equals("Tencent")) {
			sinaContent = tencentContentTranslate(sinaContent);
		}
		return sinaContent;
	}
	
	/**
	 * 评论的各组件微博内容转换
	 * 
	 * @param sinaContent
	 *            各组件的内容文本
	 * @return 处理之后符合新浪规范的内容文本
	 */
	public static String commentMicroContentTranslate(String sinaContent,
			String microSiteid) throws WCMException {
		// Differs from microContentTranslate only for "T163", where the comment URL pass drops
		// other URLs instead of appending images.
		if (microSiteid.equals("Sina")) {
			sinaContent = sinaContentTranslate(sinaContent);
		} else if (microSiteid.equals("T163")) {
			sinaContent = t163CommentContentTranslate(sinaContent);
		} else if (microSiteid.equals("Tencent")) {
			sinaContent = tencentContentTranslate(sinaContent);
		}
		return sinaContent;
	}
	
	/**
	 * 将t163内容文本中的url地址转换成"oooooooooooo"的形式
	 */
	public static String t163UrlLengthTranslate(String t163Content)
			throws WCMException {
		// Unlike t163UrlTranslate there is no length or prefix test, so every matched URL is
		// replaced.
		String regex = "(http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?"; 
		Matcher matcher = Pattern.compile(regex).matcher(t163Content);
		List<String> groupsList = new ArrayList<String>();
		List<String> list = new ArrayList<String>();
		while (matcher.find()) {
			groupsList.add(matcher.group());
		}
		if (groupsList.size() <= 0) {
			return t163Content;
		}
		for (int i = 0; i < groupsList.size(); i++) {
			if (!list.contains(groupsList.get(i))) {
				list.add(groupsList.get(i));
			}
		}
		for (int i = 0; i < list.size(); i++) {
			if (t163Content.contains(list.get(i) + ";")) {
				t163Content = t163Content.replace(list.get(i) + ";",
						"ooooooooooooo");
			}else{
				t163Content = t163Content.replace(list.get(i),
						"ooooooooooooo");
			}
		}

		return t163Content;
	}
	
	/**
	 * 网易内容文本转换，先处理url，再将网易表情文本转换成新浪表情文本
	 */
	public static String t163ContentTranslate(String t163Content, boolean pushLocal) throws WCMException {
		// Handles URLs with the marker-based variant, then converts the site's bracket codes to
		// the sina bracket codes instead of producing images.
		return t163ToSinaFaceText(new CMyContentTranslate().t163UrlTranslate(t163Content, pushLocal));
	}
	
	/**
	 * 去掉163.fm短连接后的分号，其他url从内容中去掉，并以"!#T163#!"分隔追加缩略图和大图地址
	 * @param t163Content
	 * 			  网易内容文本
	 * @return 处理之后的内容文本
	 */
	private String t163UrlTranslate(String t163Content, boolean pushLocal) throws WCMException{
			String regex = "(http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?"; 
			Matcher matcher = Pattern.compile(regex).matcher(t163Content);
			List<String> groupsList = new ArrayList<String>();
			List<String> list = new ArrayList<String>();

			while (matcher.find()) {
				groupsList.add(matcher.group());
			}

			if (groupsList.size() <= 0) {
				return t163Content;
			}

			for (int i = 0; i < groupsList.size(); i++) {
				if (!list.contains(groupsList.get(i))) {
					list.add(groupsList.get(i));
				}
			}

			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).length() >= 13) {
					if (list.get(i).substring(0, 13).equals("http://163.fm")) {
						if (t163Content.contains(list.get(i) + ";")) {
							t163Content = t163Content.replace(list.get(i) + ";", list.get(i));
						}
					} else { 
						// Looks up the host under SCM_APACHE_ADDR, with a different second
						// argument from the one the anchor-building variant passes.
						String targetServ = ConfigServer.getServer().getSysConfigValue("SCM_APACHE_ADDR", "media.example");
						t163Content = t163Content.replace(list.get(i), "");
						String thumbSrc = "http://" + targetServ + "/wy/image?w=120&h=120&gif=1&quality=85&url=" + list.get(i) + "&width=120";
						String bigSrc = "http://" + targetServ + "/wy/image?w=440&gif=0&quality=85&url=" + list.get(i) + "&width=440";
						t163Content +=  "!#T163#!" + thumbSrc + "!#T163#!" + bigSrc;
					}
				}
			}
		return t163Content;
	}

	/**
	 * 微博的内容转换,包括url的处理和html标记的处理
	 */
	public static String sinaContentTranslate(String content, boolean pushLocal) {
		// Escapes angle brackets, then calls the two-argument sinaUrlTranslate, which returns its
		// input as given, so the result is just the escaped text with no links or face images.
		CMyContentTranslate cMyContentTranslate = new CMyContentTranslate();
		return cMyContentTranslate.sinaUrlTranslate(cMyContentTranslate.sinaHTMLranslate(content), pushLocal);
	}
	
	/**
	 * 微博的内容转换,url地址不做处理,原样返回
	 */
	private String sinaUrlTranslate(String content, boolean pushLocal) {
		// Returns the text as passed in, so URLs stay plain on this path.
		return content;
	}

	/**
	 * 腾讯微博的内容转换,将腾讯表情文本转换成新浪表情文本
	 */
	public static String tencentContentTranslate(String content, boolean pushLocal) {
		// Only converts slash face codes to bracket codes: "hi/微笑" becomes "hi[呵呵]".
		return tencentToSinaFace(content);
	}

	/**
	 * 微博内容转换,首先转换掉HMTL转义标记和特殊字符，再进行表情处理
	 * @throws WCMException
	 */
	public static String microContentTranslate(String content, String mcName, boolean pushLocal) throws WCMException {
		
		// Decodes entities first for "T163" and "Tencent"; any other id returns the content
		// unchanged and without decoding, and a null name throws at equals.
		if(mcName.equals("T163")){
			content = specialMarksTran(content);
			content = t163ContentTranslate(content, pushLocal);
		}else if(mcName.equals("Tencent")){
			content = specialMarksTran(content);
			// After decoding, removes every opening tag that contains "href" and every "</a>",
			// keeping the link text: "&lt;a href='u'&gt;u&lt;/a&gt;" decodes to an anchor and then
			// ends as "u".
			content = tencentContentTranslate(content, pushLocal).replaceAll("<a[^>]*href[^>]*>", "").replaceAll("</a>", "");
		}
		return content;
	}
	
	/**
	 * 将content中的转义字符转换成对应特殊字符
	 * @param content
	 * @return
	 */
	public static String specialMarksTran(String content){
		// Matches the five named entities; "&nbsp;" becomes an ordinary space, not a non-breaking
		// character.
		String regex = "&lt;|&gt;|&amp;|&quot;|&nbsp;"; 
		Matcher matcher = Pattern.compile(regex).matcher(content);
		List<String> groupsList = new ArrayList<String>();
		List<String> list = new ArrayList<String>();
		while (matcher.find()) {
			groupsList.add(matcher.group());
		}
		if (groupsList.size() <= 0) {
			return content;
		}
		// Keeps first-appearance order, which decides which entity is decoded first.
		for (int i = 0; i < groupsList.size(); i++) {
			if (!list.contains(groupsList.get(i))) {
				list.add(groupsList.get(i));
			}
		}
		
		Map<String, String> marks = new HashMap<String, String>();
		marks.put("&lt;", "<");
		marks.put("&gt;", ">");
		marks.put("&amp;", "&");
		marks.put("&quot;", "\"");
		marks.put("&nbsp;", " ");
		if (list.size() > 0) {
			// Replacements run in the order of first appearance, so the output of one can feed a
			// later one. "&lt; &amp;lt;" becomes "< &lt;", while "&amp;lt; &lt;" becomes "< <",
			// because "&amp;" is decoded before "&lt;" is processed.
			for (int i = 0; i < list.size(); i++) {
				if (marks.get(list.get(i)) == null) {
					continue;
				}
				String replace = marks.get(list.get(i)).toString();
				content = content.replace(list.get(i), replace);
			}
		}
		return content;
	}
}
