/*
 * Locates elements of a given name in raw HTML text by scanning it one character at a time, then
 * reads their attributes. findTagStartHTML and findTagOuterHTML return a List of int[] offsets
 * into the same string they scanned, which getEleAttrs, getEleOuterHTML and getEleInnerHTML then
 * use to slice out parts. makeHsAttrs turns the attribute text into a map with lowercase keys.
 * Each scanner tracks quoted values with backslash escapes and steps over embedded "<TRS_"
 * template tags, so a '>' inside those does not end the enclosing tag. removeTags builds on
 * findTagOuterHTML, and all methods are static with no shared state.
 */
package com.calbedor.wcag2;

import com.calbedor.infra.I18NMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/*
 * 工具类函数，定义对html的处理，比如解析属性，移除标签，寻找某些元素
 */
 public class HTMLUtil {
     /**
      * 演示各个方法的用法
      * @param args - 未使用
      */
     public static void main(String[] args) {
         // Sample attribute text mixing double-quoted, single-quoted, unquoted and valueless
         // attributes, escaped quotes, and a value that holds a template tag with its own double
         // quotes.
         String sValue = "abc = \"asd sd\\\" sad\" title = \"<TRS_A FIELD=\"asdf\"/>\" edf abc2= 'a\"22' efa=\"sd;'a\" mm=mm ef cc=dd ee=aa eee='\\'good\\'' cccc=_blank";
         HashMap<String, String> hm = HTMLUtil.makeHsAttrs(sValue);
         System.out.println(hm);
         sValue = I18NMessage.get(HTMLUtil.class, "HTMLUtil.label1", "asdfasd\na<A/>sdf<A><A> <B>asd</B></A><A />fasdf<A>as<B>df</B>df</A>asd<A>111</A>fsd</A>" + 
         		"<IMG><A class=a-gray title='<TRS_DOCUMENT FIELD=\"DocTitle\"/>' href=\"http://www.portal.example/syzt/2009/0304/article_224.htm\" target=_blank>国际图联中文语言中心在我馆成立</A>\n" + 
         		"dasfasdf\n" + 
         		"<IMG class=a-gray title=\"<TRS_DOCUMENT FIELD=\"DocTitle\"/>\" src=\"<TRS_DOCUMENT FIELD=\"_RECURL\"/>\" target=_blank/>国际图联中文语言中心在我馆成立asdfasd\n" + 
         		"<A class=a-gray title=国际图联中文语言中心在我馆成立 href=\"http://www.portal.example/syzt/2009/0304/article_224.htm\" target=_blank>国际图联中文语言中心在我馆成立</A>\n" + 
         		"afsadfsad\n" + 
         		"<A class=a-gray title=国际图联中文语言中心在我馆成立  asdf='<\\'>' href=\"http://www.portal.example/syzt/2009/0304/article_224.htm\" target=_blank>国际图联中文语言中心在我馆成立</A>\n");
         // Each list entry is an int[] {start, end} where end is one past the tag's closing '>',
         // so substring(pos[0], pos[1]) yields the whole start tag.
         List lst = HTMLUtil.findTagStartHTML(sValue, "a");
         for (int i=0; i<lst.size(); i++) {
             int[] pos = (int[])lst.get(i);
             String sAOuter = sValue.substring(pos[0], pos[1]);
             System.out.println(sAOuter);
             String sAttrs = HTMLUtil.getEleAttrs(sAOuter, "a");
             System.out.println(sAttrs);
             HashMap<String, String> hm2 = HTMLUtil.makeHsAttrs(sAttrs);
             System.out.println(hm2);
         }
         lst = HTMLUtil.findTagStartHTML(sValue, "img");
         for (int i=0; i<lst.size(); i++) {
             int[] pos = (int[])lst.get(i);
             String sAOuter = sValue.substring(pos[0], pos[1]);
             System.out.println(sAOuter);
             String sAttrs = HTMLUtil.getEleAttrs(sAOuter, "img");
             System.out.println(sAttrs);
             HashMap<String, String> hm2 = HTMLUtil.makeHsAttrs(sAttrs);
             System.out.println(hm2);
         }
         lst = HTMLUtil.findTagOuterHTML(sValue, "a");
         for (int i=0; i<lst.size(); i++) {
             int[] pos = (int[])lst.get(i);
             String sAOuter = sValue.substring(pos[0], pos[1]);
             System.out.println(sAOuter);
             // Four-element entries come from elements that have a closing tag: the start tag is
             // pos[0]..pos[2], the inner text pos[2]..pos[3] and the end tag pos[3]..pos[1].
             if (pos.length == 4) {
                 String sStartTag = sValue.substring(pos[0], pos[2]);
                 System.out.println("====" + sStartTag);
                 String sInner = sValue.substring(pos[2], pos[3]);
                 System.out.println(sInner);
                 String sEndTag = sValue.substring(pos[3], pos[1]);
                 System.out.println(sEndTag);
                 String sNewInner = HTMLUtil.removeTags(sInner, "B");
                 System.out.println("^^^^" + sNewInner);
             }
         }
         lst = HTMLUtil.findTagOuterHTML(sValue, "img");
         for (int i=0; i<lst.size(); i++) {
             int[] pos = (int[])lst.get(i);
             String sAOuter = sValue.substring(pos[0], pos[1]);
             System.out.println(sAOuter);
         }
     }
     
     /**
      * 获取元素的属性
      * @param sHTML
      * @param pos
      * @return
      */
     public static String getEleAttrs(String sHTML, int[] pos, String sEleName) {
         String sTagStart = null;
         if (pos.length == 4) {
             sTagStart = sHTML.substring(pos[0], pos[2]);
         } else {
             sTagStart = sHTML.substring(pos[0], pos[1]);
         }
         return getEleAttrs(sTagStart, sEleName);
     }
     
     //获取元素的外部文本
     public static String getEleOuterHTML(String sHTML, int[] pos) {
         return sHTML.substring(pos[0], pos[1]);
     }
     
     //获取某个元素中的所有内部文本
     public static String getEleInnerHTML(String sHTML, int[] pos) {
         // Two-offset entries are self-closing or void elements, so they have no inner text and
         // yield "".
         if (pos.length == 4) {
             return sHTML.substring(pos[2], pos[3]);
         }
         return "";
     }
     
     /**
      * 获取字符串的位置，行号，查询的行号是从1开始的
      * @param sHeader - String - 查询的字符串
      * @return int[] - 返回的位置：[行号， 所在行的列号]
      */
 	 public static int[] getPosition(String sHeader) {
 	     // Line is the count of newline-separated pieces and column is one more than the
 	     // characters after the last newline, e.g. "ab\ncd" gives [2,3] and "abc" gives [1,4] (no
 	     // newline, so lastIndexOf is -1).
 	     int nLen = sHeader.split("\n").length;
 	     int nLastIndex = sHeader.lastIndexOf("\n");
 	     int nPos = sHeader.length() - nLastIndex;
 	     // split drops trailing empty pieces. When the text ends in '\n' the column is 1, and the
 	     // line count is taken again with the empty pieces kept, to name the new line.
 	     if (nPos == 1) {
 	         nLen = sHeader.split("\n", -1).length;
 	     }
 	     return new int[] {nLen, nPos};
 	 }
 	
 	 /**
     * 获取元素的属性，比如要获取:<a class="aa" title="bb">cc</a>的属性
     * 则sHTML的值应该为：<a class="aa" title="bb">,eleName的值应该为a
     * @param sHTML - String - 输入的html
     * @param eleName - String - 指定的元素名字
     * @return String - 属性列表，形式：class="aa" title="bb"
     */
     public static String getEleAttrs(String sHTML, String eleName) {
         // Expects sHTML to begin with '<' plus the name and end with '>', and strips both; "<a>"
         // (2 >= 2) returns "", while "<a x>" yields " x" with its leading space kept.
         if ((eleName.length()+1) >= (sHTML.length()-1)) {
             return "";
         }
         String sAttrs = sHTML.substring(eleName.length()+1, sHTML.length()-1);
         // A trailing '/' of a self-closing tag is dropped; a space before it stays, so "<img
         // src=x />" yields " src=x ".
         if (sAttrs.charAt(sAttrs.length()-1) == '/') {
             sAttrs = sAttrs.substring(0, sAttrs.length()-1);
         }
         return sAttrs;
     }
     
     /**
      * 获取所有元素的起始标签的HTML
      * @param sHTML - String - 输入的html
      * @param eleName - String - 指定的元素名字
      * @return List - 返回所有起始标签的位置
      */
     //<A>sdf<A/><A><A>dd</A></A>
     public static List findTagStartHTML(String sHTML, String eleName) {
         // The three suffixes require the name to be followed by '>', '/' or a space, so searching
         // for "a" does not match "<abbr"; a tab or newline right after the name is not matched
         // either.
         eleName = eleName.trim();
         String sEleEnd1 = eleName + ">";
         String sEleEnd2 = eleName + "/";
         String sEleEnd3 = eleName + " ";
         List rstList = new ArrayList();
         
         // nLastIndex holds the offset of the '<' of the start tag being scanned; isStart stays
         // true until that tag's closing '>' is found.
         int nLastIndex = 0;
         boolean isStart = false;
         boolean isQuoteStart = false;
         boolean isTrans = false;
         boolean isTRSTmpStart = false;
         boolean isTRSTmp2End = false;
         boolean isTRSTmpEnd = false;
         char cQuote = '\'';
         for (int nTmp=0; nTmp<sHTML.length(); nTmp++) {
             char c = sHTML.charAt(nTmp);
             if (!isStart) {
                 // The bound check keeps the substring inside the text, so a '<' too near the end
                 // is never taken as a tag start.
                 if (c == '<' && nTmp <= (sHTML.length()-sEleEnd3.length()-1) && sEleEnd3.equalsIgnoreCase(sHTML.substring(nTmp + 1, nTmp + sEleEnd3.length() + 1))) {
                     isStart = true;
                     nLastIndex = nTmp;
                     // After the loop increment, scanning resumes on the last letter of the name,
                     // which falls through the in-tag branches harmlessly; for "<a>" at i the '>'
                     // at i+2 is then seen.
                     nTmp = nTmp + eleName.length() - 1;
                     continue;
                 } else if (c == '<' && nTmp <= (sHTML.length()-sEleEnd1.length()-1) && sEleEnd1.equalsIgnoreCase(sHTML.substring(nTmp + 1, nTmp + sEleEnd1.length() + 1))) {
                     isStart = true;
                     nLastIndex = nTmp;
                     nTmp = nTmp + eleName.length() - 1;
                     continue;
                 } else if (c == '<' && nTmp <= (sHTML.length()-sEleEnd2.length()-1) && sEleEnd2.equalsIgnoreCase(sHTML.substring(nTmp + 1, nTmp + sEleEnd2.length() + 1))) {
                     isStart = true;
                     nLastIndex = nTmp;
                     nTmp = nTmp + eleName.length() - 1;
                     continue;
                 }
             } else if (!isQuoteStart && (c == '\'' || c == '"')) {
                 // Inside a start tag a quote opens a string that only the same quote character
                 // closes; the others inside it, and any '>' there, are ignored.
                 isQuoteStart = true;
                 cQuote = c;
             } else if (isQuoteStart) {
                 // isTrans flips on each backslash, so an odd run escapes the next quote while a
                 // pair such as "\\" cancels out.
                 if (c == '\\') {
                     isTrans = !isTrans;
                 } else {
                     if (c == cQuote) {
                         if (!isTrans) {
                             isQuoteStart = false;
                         }
                     }
                     isTrans = false;
                 }
             } else {
                 // A "<TRS_" outside quotes starts a template tag; skipping three characters lands
                 // the next step on the '_' after "TRS", and the flags below stay set across the
                 // quote branches.
                 if (c == '<' && nTmp <= (sHTML.length()-5) && "TRS_".equalsIgnoreCase(sHTML.substring(nTmp + 1, nTmp + 5))) {
                     isTRSTmpStart = true;
                     nTmp += 3;
                 }
                 if (isTRSTmpStart) {
                     // A template tag closed by "/>" or "/ >" ends there, while any other '>'
                     // means a paired template whose body is skipped until "</TRS_" and its '>'.
                     if (c== '>' && sHTML.charAt(nTmp-1) == '/') {
                         isTRSTmpStart = false;
                     } else if (c== '>' && sHTML.charAt(nTmp-1) == ' ' && sHTML.charAt(nTmp-2) == '/') {
                         isTRSTmpStart = false;
                     } else if (c== '>') {
                         isTRSTmpStart = false;
                         isTRSTmp2End = true;
                     }
                 } else if (isTRSTmp2End) {
                     if (c == '<' && nTmp <= (sHTML.length()-6) && "/TRS_".equalsIgnoreCase(sHTML.substring(nTmp + 1, nTmp + 6))) {
                         isTRSTmp2End = false;
                         isTRSTmpEnd = true;
                         nTmp += 4;
                     }
                 } else if (isTRSTmpEnd) {
                     if (c == '>') {
                         isTRSTmpEnd = false;
                     }
                 } else if (c == '>') {
                     // Every matching start tag is reported in document order, nested and
                     // self-closing ones included; a tag still open when the text ends is not
                     // added.
                     rstList.add(new int[]{nLastIndex, nTmp+1});
                     isStart = false;
                }
             }
         }
         return rstList;
     }
     
     /**
      * 转换元素中的属性列表为属性名-值的hashmap的结构，比如输入:abc = "asd sd\" sad" edf abc2= 'a"22' efa="sd;'a" href=b
      * 则得到的 HashMap 的结构为：
      * "abc" - asd sd\" sad
      * "edf"  - ""
      * "abc2"  - a"22
      * "efa" - sd;'a
      * "href" - b
      * 
      * @param sAttrs - String - 包含了属性的字符串
      * @return HashMap - 返回属性构成的hashmap
      */
     public static HashMap makeHsAttrs(String sAttrs) {
         // Keys are stored lowercased, so a repeated name, in any case, keeps only the value seen
         // last.
         HashMap hs = new HashMap();
         if (sAttrs.length() == 0) {
             return hs;
         }
         if (sAttrs.charAt(sAttrs.length()-1) == '/') {
             sAttrs = sAttrs.substring(0, sAttrs.length()-1);
         }
         sAttrs = sAttrs.trim();
         
         int nLastIndex = 0;
         boolean isName = true;
         boolean isValueStart = false;
         boolean isTrans = false;
         boolean isTRSTmpStart = false;
         boolean isTRSTmp2End = false;
         boolean isTRSTmpEnd = false;
         String sName = null;
         String sValue;
         char cQuote = ' ';
         for (int nTmp=0; nTmp<sAttrs.length(); nTmp++) {
             char c = sAttrs.charAt(nTmp);
             if (isName) {
                 if (c == '=') {
                     isValueStart = true;
                     isName = false;
                     // Words before the '=' other than the last are valueless attributes mapped to
                     // "", e.g. " edf abc2" stores edf as "" and makes abc2 the name.
                     sName = sAttrs.substring(nLastIndex, nTmp).trim();
                     if (sName.indexOf(' ') != -1) {
                         String[] arrNames = sName.split(" ");
                         for (int i=0; i<(arrNames.length-1); i++) {
                             if (arrNames[i].trim().length() == 0) {
                                 continue;
                             }
                             hs.put(arrNames[i].toLowerCase().trim(), "");
                         }
                         sName = arrNames[arrNames.length-1];
                     }
                     nLastIndex = nTmp+1;
                 }
             } else if (isValueStart) {
                 // Spaces after '=' are skipped; the first other character decides whether the
                 // value is quoted or runs to the next space (cQuote set to ' ').
                 if (c == ' ') {
                     // 跳过等号后的空格
                 } else {
                     isValueStart = false;
                     if (c == '\'' || c == '"') {
                         nLastIndex = nTmp+1;
                         cQuote = c;
                     } else {
                         nLastIndex = nTmp;
                         cQuote = ' ';
                         // A one-character unquoted value at the very end, as in "mm=m", is stored
                         // here because no later step would see it.
                         if (nTmp == (sAttrs.length()-1)) {
                             hs.put(sName.toLowerCase(), sAttrs.substring(nTmp));
                         }
                     }
                 }
             } else if (!isValueStart) {
                 // Here the template check comes before the quote check, so double quotes inside a
                 // "<TRS_...>" in a value do not end that value.
                 if (c == '<' && nTmp <= (sAttrs.length()-5) && "TRS_".equalsIgnoreCase(sAttrs.substring(nTmp + 1, nTmp + 5))) {
                     isTRSTmpStart = true;
                     nTmp += 3;
                 }
                 if (isTRSTmpStart) {
                     if (c== '>' && sAttrs.charAt(nTmp-1) == '/') {
                         isTRSTmpStart = false;
                     } else if (c== '>' && sAttrs.charAt(nTmp-1) == ' ' && sAttrs.charAt(nTmp-2) == '/') {
                         isTRSTmpStart = false;
                     } else if (c== '>') {
                         isTRSTmpStart = false;
                         isTRSTmp2End = true;
                     }
                 } else if (isTRSTmp2End) {
                     if (c == '<' && nTmp <= (sAttrs.length()-6) && "/TRS_".equalsIgnoreCase(sAttrs.substring(nTmp + 1, nTmp + 6))) {
                         isTRSTmp2End = false;
                         isTRSTmpEnd = true;
                         nTmp += 4;
                     }
                 } else if (isTRSTmpEnd) {
                     if (c == '>') {
                         isTRSTmpEnd = false;
                     }
                 } else if (c == '\\') {
                     isTrans = !isTrans;
                 } else {
                     // A matching unescaped quote or, for unquoted values, a space ends the value;
                     // the stored text keeps its backslashes, so '\'good\'' is saved as \'good\'.
                     if (c == cQuote) {
                         if (!isTrans) {
                             isName = true;
                             sValue = sAttrs.substring(nLastIndex, nTmp);
                             hs.put(sName.toLowerCase(), sValue);
                             nLastIndex = nTmp+1;
                         }
                     } else if (cQuote==' ') {
                         // An unquoted value that runs to the end of the text, such as
                         // "cccc=_blank", is stored here with the trailing character included.
                         if (nTmp == (sAttrs.length()-1)) {
                             sValue = sAttrs.substring(nLastIndex, nTmp+1);
                             hs.put(sName.toLowerCase(), sValue.trim());
                         }
                     }
                     isTrans = false;
                 }
             }
         }
         // Words left after the last value, or the whole text when there is no '=', become
         // valueless attributes; a quoted value still open at the end is not stored.
         if (isName) {
             String[] arrNames = sAttrs.substring(nLastIndex).trim().split(" ");
             for (int i=0; i<arrNames.length; i++) {
                 if (arrNames[i].trim().length() > 0) {
                     hs.put(arrNames[i].toLowerCase().trim(), "");
                 }
             }
         }
         return hs;
     }
     
     /**
      * Names listed here never go on the stack in findTagOuterHTML, so their entries always carry
      * just two offsets.
      */
     public static boolean isEmptyTag(String eleName) {
         return "IMG".equalsIgnoreCase(eleName) || "BR".equalsIgnoreCase(eleName) 
             || "INPUT".equalsIgnoreCase(eleName) || "META".equalsIgnoreCase(eleName)
             || "LINK".equalsIgnoreCase(eleName) || "PARAM".equalsIgnoreCase(eleName)
             || "AREA".equalsIgnoreCase(eleName) || "HR".equalsIgnoreCase(eleName);
     }
     
     /**
      * 获得指定的元素的标签，比如要获取A，则返回的内容包括<A ...>...</A>或者是<A ... />
      * 的拆分。
      * @param sHTML - String - 输入的html
      * @param eleName - String - 指定的元素名字
      * @return List - 返回所有标签的位置
      *             如果没有结束标签，则是两个值[start,end]，如果有了结束标签，则四个[start,end, newstart, newend]
      */
     public static List findTagOuterHTML(String sHTML, String eleName) {
         eleName = eleName.trim();
         String sEleEnd1 = eleName + ">";
         String sEleEnd2 = eleName + " ";
         String sEleEnd3 = eleName + "/";
         List rstList = new ArrayList();
         
         int nLastIndex = 0;
         Stack tagStack = new Stack();
         boolean isStart = false;
         boolean isQuoteStart = false;
         boolean isTrans = false;
         boolean isEnd = false;
         boolean isTRSTmpStart = false;
         boolean isTRSTmp2End = false;
         boolean isTRSTmpEnd = false;
         char cQuote = '\'';
         for (int nTmp=0; nTmp<sHTML.length(); nTmp++) {
             char c = sHTML.charAt(nTmp);
             // A closing tag is looked for only while some start tag is open, and it needs "</"
             // plus the name followed by '>', whitespace or the end of the text.
             if (tagStack.size() > 0 && c == '<' && nTmp <= (sHTML.length()-eleName.length()-2) && ("/"+eleName).equalsIgnoreCase(sHTML.substring(nTmp + 1, nTmp + eleName.length()+2))
                     && (nTmp + eleName.length() + 2 == sHTML.length() || sHTML.charAt(nTmp + eleName.length() + 2) == '>' || Character.isWhitespace(sHTML.charAt(nTmp + eleName.length() + 2)))) {
                 isEnd = true;
                 nLastIndex = nTmp;
                 // nLastIndex now marks where the close tag begins, which becomes the inner-text
                 // end once its '>' is reached.
                 nTmp += eleName.length();
             } else if (isEnd) {
                 if (c=='>') {
                     if (tagStack.size() > 0) {
                         // Popping the most recent open tag pairs nested elements inside out:
                         // "<A><A>dd</A></A>" gives [3,12,6,8] first, then [0,16,3,12], so entries
                         // follow closing order, not start order.
                         int[] pos = (int[])tagStack.pop();
                         rstList.add(new int[]{pos[0], nTmp+1, pos[1], nLastIndex});
                     }
                     isEnd = false;
                 }
             } else if (!isStart) {
                 if (c == '<' && nTmp <= (sHTML.length()-sEleEnd2.length()-1) && sEleEnd2.equalsIgnoreCase(sHTML.substring(nTmp + 1, nTmp + sEleEnd2.length() + 1))) {
                     isStart = true;
                     nLastIndex = nTmp;
                     nTmp = nTmp + eleName.length() - 1;
                     continue;
                 } else if (c == '<' && nTmp <= (sHTML.length()-sEleEnd1.length()-1) && sEleEnd1.equalsIgnoreCase(sHTML.substring(nTmp + 1, nTmp + sEleEnd1.length() + 1))) {
                     isStart = true;
                     nLastIndex = nTmp;
                     nTmp = nTmp + eleName.length() - 1;
                     continue;
                 } else if (c == '<' && nTmp <= (sHTML.length()-sEleEnd3.length()-1) && sEleEnd3.equalsIgnoreCase(sHTML.substring(nTmp + 1, nTmp + sEleEnd3.length() + 1))) {
                     isStart = true;
                     nLastIndex = nTmp;
                     nTmp = nTmp + eleName.length() - 1;
                     continue;
                 }
             } else if (!isQuoteStart && (c == '\'' || c == '"')) {
                 isQuoteStart = true;
                 cQuote = c;
             } else if (isQuoteStart) {
                 if (c == '\\') {
                     isTrans = !isTrans;
                 } else {
                     if (c == cQuote) {
                         if (!isTrans) {
                             isQuoteStart = false;
                         }
                     }
                     isTrans = false;
                 }
             } else {
                 if (c == '<' && nTmp <= (sHTML.length()-5) && "TRS_".equalsIgnoreCase(sHTML.substring(nTmp + 1, nTmp + 5))) {
                     isTRSTmpStart = true;
                     nTmp += 3;
                 }
                 if (isTRSTmpStart) {
                     if (c== '>' && sHTML.charAt(nTmp-1) == '/') {
                         isTRSTmpStart = false;
                     } else if (c== '>' && sHTML.charAt(nTmp-1) == ' ' && sHTML.charAt(nTmp-2) == '/') {
                         isTRSTmpStart = false;
                     } else if (c== '>') {
                         isTRSTmpStart = false;
                         isTRSTmp2End = true;
                     }
                 } else if (isTRSTmp2End) {
                     if (c == '<' && nTmp <= (sHTML.length()-6) && "/TRS_".equalsIgnoreCase(sHTML.substring(nTmp + 1, nTmp + 6))) {
                         isTRSTmp2End = false;
                         isTRSTmpEnd = true;
                         nTmp += 4;
                     }
                 } else if (isTRSTmpEnd) {
                     if (c == '>') {
                         isTRSTmpEnd = false;
                     }
                 } else if (c == '>') {
                     // A '/' right before '>', "/ " before it, or a void element name completes
                     // the element with two offsets; anything else waits on the stack for its
                     // close tag.
                     if (isEmptyTag(eleName) || sHTML.charAt(nTmp-1) == '/' || (nTmp>=2 && sHTML.charAt(nTmp-2) == '/' && sHTML.charAt(nTmp-1)==' ')) {// 如果是<A ... />，则只有开头
                         rstList.add(new int[]{nLastIndex, nTmp+1});
                     } else {
                         tagStack.push(new int[]{nLastIndex, nTmp+1});
                     }
                     isStart = false;
                }
             }
         }
         //没有结束标签的元素，结束位置取到字符串的末尾
         if (tagStack.size() > 0) {
             // The stack pops innermost first; the inner text of such an element runs from the end
             // of its start tag to the end of the text.
             while (tagStack.size() > 0) {
                 int[] pos = (int[])tagStack.pop();
                 rstList.add(new int[]{pos[0], sHTML.length(), pos[1], sHTML.length()});
             }
         }
         return rstList;
     }
     
     //从某段html中移除指定的元素，包括其标签和内部的内容
     public static String removeTags(String s, String eleName) {
         List lstTags = findTagOuterHTML(s, eleName);
         // findTagOuterHTML lists inner elements before outer ones, so sorting by start offset
         // puts each outer element ahead of the elements nested in it.
         Collections.sort(lstTags, new Comparator() {
             public int compare(Object o1, Object o2) {
                 return ((int[])o1)[0] - ((int[])o2)[0];
             }
         });
         StringBuffer sbRst = new StringBuffer();
         int nLastIndex = 0;
         for (int i=0; i<lstTags.size(); i++) {
             int[] pos = (int[])lstTags.get(i);
             // An element starting inside a span already removed is nested in it; it is skipped,
             // and the cut is extended only if it ends later.
             if (pos[0] < nLastIndex) {
                 nLastIndex = Math.max(nLastIndex, pos[1]);
                 continue;
             }
             // Text between the previous removed span and this element is kept, e.g.
             // "x<B>1<B>2</B></B>y" keeps "x" here and "y" at the end, giving "xy".
             sbRst.append(s.substring(nLastIndex, pos[0]));
             nLastIndex = pos[1];
         }
         // When the last removed element ends exactly at the end of the text there is nothing left
         // to copy.
         if (nLastIndex <= s.length()-1) {
             sbRst.append(s.substring(nLastIndex));
         }
         return sbRst.toString();
     }
}
