/*
 * Locates elements of one tag name in HTML-like template text with hand-written character
 * scanners, and turns their attribute text into maps. findTagStartHTML and findTagOuterHTML each
 * return a List of int[] offsets into the input. A two-element entry spans a start tag or a
 * self-closing element, and a four-element entry from findTagOuterHTML also holds the content
 * span; getEleAttrs, getEleOuterHTML and getEleInnerHTML cut these spans back out of the same
 * string. The scanners and makeHsAttrs skip quoted text with backslash escapes and step over
 * embedded TRS_ tags, so a '>' inside them does not end the enclosing tag. removeTags builds on
 * findTagOuterHTML.
 */
package com.calbedor.wcag2;

import com.calbedor.infra.I18NMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class HTMLUtil {
	/**
	 * Demo: parses a sample attribute string, then finds a and img start tags and whole elements
	 * in sample markup, and prints their spans, attribute text and maps.
	 */
	public static void main(String[] argv) {
		 HashMap hs = HTMLUtil.makeHsAttrs("abc = \"asd sd\\\" sad\" title = \"<TRS_A FIELD=\"asdf\"/>\" edf abc2= 'a\"22' efa=\"sd;'a\" mm=mm ef cc=dd ee=aa eee='\\'good\\'' cccc=_blank");
	     System.out.println(hs);
		String s = I18NMessage.get(HTMLUtil.class,"HTMLUtil.label1",
				"asdfasd\n" + 
				"a<A/>sdf<A><A> <B>asd</B></A><A />fasdf<A>as<B>df</B>df</A>asd<A>111</A>fsd</A><IMG><A class=a-gray title='<TRS_DOCUMENT FIELD=\"DocTitle\"/>' href=\"http://www.portal.example/syzt/2009/0304/article_224.htm\" target=_blank>国际图联中文语言中心在我馆成立</A>\n" + 
				"dasfasdf\n" + 
				"<IMG class=a-gray title=\"<TRS_DOCUMENT FIELD=\"DocTitle\"/>\" src=\"<TRS_DOCUMENT FIELD=\"_RECURL\"/>\" target=_blank/>国际图联中文语言中心在我馆成立asdfasd\n" + 
				"<A class=a-gray title=国际图联中文语言中心在我馆成立 href=\"http://www.portal.example/syzt/2009/0304/article_224.htm\" target=_blank>国际图联中文语言中心在我馆成立</A>\n" + 
				"afsadfsad\n" + 
				"<A class=a-gray title=国际图联中文语言中心在我馆成立  asdf='<\\'>' href=\"http://www.portal.example/syzt/2009/0304/article_224.htm\" target=_blank>国际图联中文语言中心在我馆成立</A>\n");
		List l = HTMLUtil.findTagStartHTML(s,"a");

		for(int j=0;j<l.size();j++){
			int[] j1 = (int[]) l.get(j);
			String s1 = s.substring(j1[0],j1[1]);
			System.out.println(s1);
			String s2 = HTMLUtil.getEleAttrs(s1,"a");
			System.out.println(s2);
			HashMap hs2 = HTMLUtil.makeHsAttrs(s2);
			System.out.println(hs2);
		}
		
		l = HTMLUtil.findTagStartHTML(s,"img");
		for(int j=0;j<l.size();j++){
			int[] j1 = (int[]) l.get(j);
			String s1 = s.substring(j1[0],j1[1]);
			System.out.println(s1);
			String s2 = HTMLUtil.getEleAttrs(s1,"img");
			System.out.println(s2);
			HashMap hs2 = HTMLUtil.makeHsAttrs(s2);
			System.out.println(hs2);
		}
		
		l = HTMLUtil.findTagOuterHTML(s,"a");
		for(int j=0;j<l.size();j++){
			int[] j1 = (int[]) l.get(j);
			String s1 = s.substring(j1[0],j1[1]);
			System.out.println(s1);
			// A four-element entry is a paired element: [0,2) is the start tag, [2,3) the content
			// and [3,1) the closing tag; the content is then printed with its B elements cut out.
			if(j1.length == 4){
				s1 = s.substring(j1[0],j1[2]);
				System.out.println("===="+s1);
				String inner = s.substring(j1[2],j1[3]);
				System.out.println(inner);
				s1 = s.substring(j1[3],j1[1]);
				System.out.println(s1);
				s1 = HTMLUtil.removeTags(inner,"B");
				System.out.println("^^^^"+s1);
			}
		}
		
		l = HTMLUtil.findTagOuterHTML(s,"img");
		for(int j=0;j<l.size();j++){
			int[] j1 = (int[]) l.get(j);
			String s1 = s.substring(j1[0],j1[1]);
			System.out.println(s1);
		}
	}
	
	/**
	 * Accepts an entry from either finder. For a four-element entry only the start tag, ij[0] to
	 * ij[2], is cut, because ij[1] would take in the content and the closing tag; a two-element
	 * entry is already a whole tag.
	 */
	public static String getEleAttrs(String s,int[] ij,String targetTagName){
		String s1 = null;
		if(ij.length == 4){
			s1 = s.substring(ij[0],ij[2]);
		}else{
			s1 = s.substring(ij[0],ij[1]);
		}
		
		s1 = HTMLUtil.getEleAttrs(s1,targetTagName);
		
		return s1;
	}
	
	public static String getEleOuterHTML(String s,int[] ij){
		return s.substring(ij[0],ij[1]);
	}
	
	/**
	 * Only paired entries have content, so two-element entries give "". For an entry padded for a
	 * missing closing tag, the content runs to the end of s.
	 */
	public static String getEleInnerHTML(String s,int[] ij){
		String ret = "";
		
		if(ij.length == 4){
			ret = s.substring(ij[2],ij[3]);
		}
		
		return ret;
	}
	
	/**
	 * Gives 1-based {line,col} of the position just past the end of s. split drops trailing empty
	 * strings, so when col is 1 the lines are counted again with the empty pieces kept.
	 */
	public static int[] getPosition(String s){
		int line = s.split("\n").length;
		int i = s.lastIndexOf("\n");
		// lastIndexOf gives -1 when there is no newline, so col becomes length+1. For "ab\ncd",
		// i=2 and col=5-2=3, giving {2,3}; for "ab\n", col=1 and the recount gives {2,1}.
		int col = s.length() - i;
		if(col == 1){
			line = s.split("\n", -1).length;
		}
		return new int[]{line,col};
	}
	
	/**
	 * Expects the whole start tag text. For "<a x=1>" it drops '<', the name and the final '>',
	 * which gives " x=1" with its leading space kept. "<a>" fails the length guard and gives "",
	 * and "<a/>" leaves "/", which is then stripped. Only the name's length is used, not its
	 * spelling.
	 */
	public static String getEleAttrs(String s,String targetTagName){
		if(targetTagName.length()+1 >= s.length() - 1){
			return "";
		}
		String s2 = s.substring(targetTagName.length()+1,s.length() - 1);
		if(s2.charAt(s2.length()-1) == '/'){
			s2 = s2.substring(0,s2.length()-1);
		}
		return s2;
	}
	
	/**
	 * Returns {start, end} pairs, end exclusive, for each start tag of the name, matched
	 * case-insensitively and in order of appearance. Closing tags are not listed. The flags track
	 * whether a tag is open, whether a quoted value is open and which quote ends it, and where an
	 * embedded TRS_ tag stands.
	 */
	public static List findTagStartHTML(String s,String targetTagName){
		targetTagName = targetTagName.trim();
		final String targetTagNameLb1 = targetTagName+">";
		final String targetTagNameSb = targetTagName + " ";
		final String targetTagNameLb2 = targetTagName + "/";
		int startIndex = 0;
		List l = new ArrayList();
		boolean inTagFlag = false;
		boolean inTRSTag = false;
		boolean inTRSCloseTag = false;
		boolean inTRSTagBeforeRightFlag = false;
		boolean inTagQuoteFlag = false;
		boolean inEscapeFlag = false;
		char stopSign = '\'';
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			if(!inTagFlag){
				// A match needs '<', the name, and then a space, '>' or '/', so "<abbr" is not
				// taken for "a". The index check keeps the substring within s. The jump puts the
				// next iteration on the name's last character.
				if(c == '<' && i <= s.length() - targetTagNameSb.length() -1 && targetTagNameSb.equalsIgnoreCase( s.substring(i+1,i+targetTagNameSb.length()+1) )){
					inTagFlag = true;
					startIndex = i;
					i = i + targetTagName.length() - 1;
				}else if(c == '<' && i <= s.length() - targetTagNameLb1.length() -1 && targetTagNameLb1.equalsIgnoreCase(s.substring(i+1,i+targetTagNameLb1.length()+1))){
					inTagFlag = true;
					startIndex = i;
					i = i + targetTagName.length() - 1;
				}else if(c == '<' && i <= s.length() - targetTagNameLb2.length() - 1 && targetTagNameLb2.equalsIgnoreCase(s.substring(i+1,i+targetTagNameLb2.length()+1))){
					inTagFlag = true;
					startIndex = i;
					i = i + targetTagName.length() - 1;
				}
			}else if(!inTagQuoteFlag && (c == '\''|| c == '"')){
				inTagQuoteFlag = true;
				stopSign = c;
			}else if(inTagQuoteFlag){
				// Backslashes toggle, so a quote after two backslashes closes the value while a
				// quote after one does not; any other character clears the escape.
				if(c == '\\'){
					inEscapeFlag = !inEscapeFlag;
				}else if(c == stopSign && !inEscapeFlag){
					inTagQuoteFlag = false;
				}else{
					inEscapeFlag = false;
				}
			}else{//不在引号内
				//就是要遍历标签的标签，变量等
				if(c == '<' && i <= s.length() - 5 && "TRS_".equalsIgnoreCase(s.substring(i+1,i+5))){
					inTRSTag = true;
					i=i+3;
				}
				
				if(inTRSTag){//一旦进入TRS生命标签
					// '/>' or '/ >' ends a self-closing TRS tag. Any other '>' leaves the TRS tag
					// open, and its text is skipped until its "</TRS_" closer, so '>' characters
					// in between do not end the outer tag.
					if(c == '>' && s.charAt(i-1) == '/'){
						inTRSTag = false;
					}else if(c == '>' && s.charAt(i-1)==' ' && s.charAt(i-2) == '/'){
						inTRSTag = false;
					}else if(c=='>'){
						inTRSTag = false;
						inTRSTagBeforeRightFlag = true;
					}
				}else if(inTRSTagBeforeRightFlag){//有可能是更多的孩子节点们@
					if(c == '<' && i <= s.length() - 6 && "/TRS_".equalsIgnoreCase(s.substring(i+1,i+6))){
						inTRSTagBeforeRightFlag = false;
						inTRSCloseTag = true;
						i = i+4;
					}else{
						//顶层的普通html文字啊
					}
				}else if(inTRSCloseTag){
					if(c ==  '>'){
						inTRSCloseTag = false;
					}
				}else{
					// The first '>' outside quotes and TRS tags ends the start tag; i+1 makes the
					// end exclusive.
					if(c == '>'){
						l.add(new int[]{startIndex,i+1});
						inTagFlag = false;
					}
					
				}
			}
		}
		return l;
	}
	
	/**
	 * Maps each lowercased name to its value; values keep their case and any backslashes, and a
	 * name with no '=' maps to "". A later duplicate name overwrites an earlier one. Trace of
	 * "a='x' b c=d": a=x; then the key text " b c" before '=' yields b="" and key c; d runs to the
	 * end and is stored as c.
	 */
	public static HashMap makeHsAttrs(String s){
		HashMap hs = new HashMap();
		if(s.length() == 0){
			return hs;
		}
		
		// The trailing '/' of a self-closing tag is dropped before trimming, so "a=1 /" becomes
		// "a=1".
		if(s.charAt(s.length()-1) == '/'){
			s = s.substring(0,s.length()-1);
		}
		
		s = s.trim();
		
		int index1 = 0;
		boolean isInKey = true;
		boolean isInValue = false;
		char stopSign = ' ';
		boolean inEscape = false;
		boolean inTRSTag = false;
		boolean inTRSTagBeforeRightFlag = false;
		boolean inTRSCloseTag = false;
		String key = null;
		String value = null;
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			if(isInKey){
				if(c == '='){
					isInValue = true;
					isInKey = false;
					key = s.substring(index1,i).trim();
					
					// 没有值的属性按空值记录，最后一个才是当前的键
					if(key.indexOf(' ') != -1){
						String[] keys = key.split(" ");
						for(int j=0;j<keys.length-1;j++){
							if(keys[j].trim().length() == 0){
								continue;
							}
							hs.put(keys[j].toLowerCase().trim(), "");
						}
						key = keys[keys.length-1];
					}
					index1 = i + 1;
				}
			}else if(isInValue){
				if(c != ' '){
					isInValue = false;
					if(c == '\'' || c == '"'){
						stopSign = c;
						index1 = i + 1;					
					}else{
						stopSign = ' ';
						index1 = i;						
						// A one-character unquoted value at the very end is stored here, because
						// the loop ends before the value state can see it.
						if(i == s.length()-1){
							hs.put(key.toLowerCase(),s.substring(i));
						}
					}
				}
			}else{
				if(c == '<' && i <= s.length() - 5 && "TRS_".equalsIgnoreCase(s.substring(i+1,i+5))){
					inTRSTag = true;
					i=i+3;
				}
				
				if(inTRSTag){//一旦进入TRS生命标签
					if(c == '>' && s.charAt(i-1) == '/'){
						inTRSTag = false;
					}else if(c == '>' && s.charAt(i-1)==' ' && s.charAt(i-2) == '/'){
						inTRSTag = false;
					}else if(c=='>'){
						inTRSTag = false;
						inTRSTagBeforeRightFlag = true;
					}
				}else if(inTRSTagBeforeRightFlag){//有可能是更多的孩子节点们@
					if(c == '<' && i <= s.length() - 6 && "/TRS_".equalsIgnoreCase(s.substring(i+1,i+6))){
						inTRSTagBeforeRightFlag = false;
						inTRSCloseTag = true;
						i = i+4;
					}else{
						//顶层的普通html文字啊
					}
				}else if(inTRSCloseTag){
					if(c ==  '>'){
						inTRSCloseTag = false;
					}
				}else{
					if(c == '\\'){
						inEscape = !inEscape;
					}else if(c == stopSign && !inEscape){
						isInKey = true;
						value = s.substring(index1,i);
						hs.put(key.toLowerCase(),value);
						index1 = i + 1;
					}else if(stopSign == ' ' && i == s.length()-1){
						value = s.substring(index1,i+1);
						hs.put(key.toLowerCase(),value.trim());
					}else{
						inEscape = false;						
					}
				}
			}
		}
		// Text after the last value holds only names without '=', so "x=1 checked" gives
		// checked="". An unterminated quoted value leaves isInKey false, so it adds no entry.
		if(isInKey && !isInValue){
			String[] keys = s.substring(index1).trim().split(" ");
			for(int j=0;j<keys.length;j++){
				if(keys[j].trim().length() > 0){
					hs.put(keys[j].toLowerCase().trim(), "");
				}
			}
		}
		return hs;
	}
	
	/**
	 * 
	 * 判断标签是否是开闭标签
	 * <p/>
	 *
	 * @param tagName 标签名
	 * @return true为是开闭标签false为不是开闭标签
	 */
	public static boolean isEmptyTag(String tagName){
		// findTagOuterHTML treats these names as complete at their start tag and does not wait for
		// a closing tag.
		return  "IMG".equalsIgnoreCase(tagName) 
		|| "BR".equalsIgnoreCase(tagName)  
		|| "INPUT".equalsIgnoreCase(tagName) 
		|| "META".equalsIgnoreCase(tagName)   
		|| "LINK".equalsIgnoreCase(tagName) 
		|| "PARAM".equalsIgnoreCase(tagName) 
		|| "AREA".equalsIgnoreCase(tagName)  
		|| "HR".equalsIgnoreCase(tagName) ;
	}
	
	/**
	 * Returns spans of whole elements. Self-closing tags, and names listed by isEmptyTag, give
	 * {start, end}. Paired tags give {start, end, contentStart, contentEnd}, where end is just
	 * past the closing tag. Open start tags wait on a stack, so each closing tag pairs with the
	 * most recent unmatched one, and nested elements are listed before the elements that hold
	 * them.
	 */
	public static List findTagOuterHTML(String s,String targetTagName){
		targetTagName = targetTagName.trim();
		
		final String targetTagNameLb1 = targetTagName+">";
		final String targetTagNameSb = targetTagName+" ";
		final String targetTagNameLb2 = targetTagName+"/";
		
		int startIndex = 0;
		List l = new ArrayList();
		Stack stack = new Stack();
		boolean inTagFlag = false;
		boolean inTagQuoteFlag = false;
		boolean inEscapeFlag = false;
		boolean inTRSTag = false;
		boolean inTRSTagBeforeRightFlag = false;
		boolean inTRSCloseTag = false;
		boolean inTagCloseFlag = false;//处于结束标签里面
		char stopSign = '\'';
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			

			// Checked before everything else, and only while a start tag waits on the stack: '</',
			// the name, then the end of text, '>' or whitespace. startIndex is reused here for the
			// closing tag's start.
			if(stack.size()>0 && c == '<' && i <= s.length() - targetTagName.length() -2 && ("/" + targetTagName).equalsIgnoreCase(s.substring(i+1,i+targetTagName.length()+2))
					&& (i + targetTagName.length() + 2 == s.length() || s.charAt(i + targetTagName.length() + 2) == '>' || Character.isWhitespace(s.charAt(i + targetTagName.length() + 2)))){
				inTagCloseFlag = true;
				startIndex = i;
				i = i + targetTagName.length();
			}else if(inTagCloseFlag){
				// At the closing '>' the entry takes the outer start, the end past '>', the start
				// tag's end as the content start and the closing tag's start as the content end.
				if(c == '>'){
					if(stack.size()>0){
						int[] ijs = (int[]) stack.pop();
						l.add(new int[]{ijs[0],i + 1,ijs[1],startIndex });
					}
					inTagCloseFlag = false;
				}
			}else if(!inTagFlag){
				if(c == '<' && i <= s.length() - targetTagNameSb.length() -1 && targetTagNameSb.equalsIgnoreCase( s.substring(i+1,i+targetTagNameSb.length()+1) )){
					inTagFlag = true;
					startIndex = i;
					i = i + targetTagName.length() - 1;
				}else if(c == '<' && i <= s.length() - targetTagNameLb1.length() -1 && targetTagNameLb1.equalsIgnoreCase(s.substring(i+1,i+targetTagNameLb1.length()+1))){
					inTagFlag = true;
					startIndex = i;
					i = i + targetTagName.length() - 1;
				}else if(c == '<' && i <= s.length() - targetTagNameLb2.length() - 1 && targetTagNameLb2.equalsIgnoreCase(s.substring(i+1,i+targetTagNameLb2.length()+1))){
					inTagFlag = true;
					startIndex = i;
					i = i + targetTagName.length() - 1;
				}
			}else if(!inTagQuoteFlag && (c == '\''|| c == '"')){
				inTagQuoteFlag = true;
				stopSign = c;
			}else if(inTagQuoteFlag){
				if(c == '\\'){
					inEscapeFlag = !inEscapeFlag;
				}else if(c == stopSign && !inEscapeFlag){
					inTagQuoteFlag = false;
				}else{
					inEscapeFlag = false;
				}
			}else{
				//不在引号内
				//就是要遍历标签的标签，变量等
				if(c == '<' && i <= s.length() - 5 && "TRS_".equalsIgnoreCase(s.substring(i+1,i+5))){
					inTRSTag = true;
					i=i+3;
				}
				
				if(inTRSTag){//一旦进入TRS生命标签
					if(c == '>' && s.charAt(i-1) == '/'){
						inTRSTag = false;
					}else if(c == '>' && s.charAt(i-1)==' ' && s.charAt(i-2) == '/'){
						inTRSTag = false;
					}else if(c=='>'){
						inTRSTag = false;
						inTRSTagBeforeRightFlag = true;
					}
				}else if(inTRSTagBeforeRightFlag){//有可能是更多的孩子节点们@
					if(c == '<' && i <= s.length() - 6 && "/TRS_".equalsIgnoreCase(s.substring(i+1,i+6))){
						inTRSTagBeforeRightFlag = false;
						inTRSCloseTag = true;
						i = i+4;
					}else{
						//顶层的普通html文字啊
					}
				}else if(inTRSCloseTag){
					if(c ==  '>'){
						inTRSCloseTag = false;
					}
				}else{
					if(c == '>'){
						//找到了结束标签  但是注意是不是 特殊非成对标签 就是img hr link br这些是单闭合标签
						if(isEmptyTag(targetTagName) || s.charAt(i-1) == '/' || (i>=2 && s.charAt(i-2) == '/' && s.charAt(i-1) == ' ')){
							l.add(new int[]{startIndex,i+1});
						}else{
							stack.push(new int[]{startIndex,i+1});
						}
						
						inTagFlag = false;
					}
					
				}
			}
		}
		
		// Tags never closed are listed innermost first, with the text's end used as both the outer
		// end and the content end.
		if(stack.size()>0){
			while(stack.size()>0){
				int[] ijs = (int[]) stack.pop();
				l.add(new int[]{ijs[0],s.length(),ijs[1],s.length()});//缺失了闭合标签 凑数
			}
		}
		
		return l;
	}
	
	/**
	 * Cuts out every element of that name with its content. The entries are taken in the order of
	 * their starts; one that starts before the current cut point lies inside a span already cut.
	 */
	public static String removeTags(String s,String targetTagName){
		// Entries arrive ordered by where they end, with nested ones first, so they are sorted by
		// start. With spans {0,10} and {3,7}, the first is cut and start becomes 10; {3,7} starts
		// before 10, so it is skipped and start stays 10.
		List l = findTagOuterHTML(s,targetTagName);
		Collections.sort(l, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((int[])o1)[0] - ((int[])o2)[0];
			}
		});
		StringBuffer sb = new StringBuffer();
		int start = 0;
		for(int i=0;i<l.size();i++){
			int[] j = (int[]) l.get(i);
			if(j[0] < start){
				start = Math.max(start, j[1]);
				continue;
			}
			sb.append(s.substring(start,j[0]));
			start = j[1];
		}
		// A cut that ends at the text's end leaves nothing to append.
		if(start <= s.length() -1)
			sb.append(s.substring(start));
		return sb.toString();
	}
}
