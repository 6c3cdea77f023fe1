/*
 * Copies a web application tree from a root directory to a target directory, rewriting JSP and
 * HTML pages so that marked text is replaced with translations for one language. The constructor
 * resolves both paths and, unless recording mode is on, loads KEY=value pairs from that language's
 * properties file under the root. localize walks each configured subdirectory recursively, and
 * localizeNew does the same but skips files older than a given date. Each page goes through block,
 * attribute and script rewriting in that order, with "%>" masked as "%_!_%" during the passes;
 * other files are copied as they are. In recording mode the table is not loaded, the current texts
 * are collected instead, and they are written sorted by key to the properties file when the walk
 * ends.
 */
package com.calbedor.tools;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 根据旧的本地变量翻译文件重新翻译
 */
public class OldLocalizer2 {

	/**
	 * This is appended to the root path and followed by the language code and ".properties"; for
	 * example, root /wcm with en gives /wcm/WEB-INF/classes/wcm6-locale/en.properties.
	 */
	private final static String WEB_INF_CLASSES_LOCALE = "/WEB-INF/classes/wcm6-locale/";

	String m_sLang = "cn";

	/**
	 * Only the opening tag is matched, with group 1 holding the tag name and group 2 the key;
	 * doBlock finds the matching closing tag itself.
	 */
	static Pattern m_pBlockWhere = Pattern.compile( "(?i)<(title|span|b|div|td|option|a|legend|button|label|noscript)\\b[^>]* WCMAnt:param=[\"']([^\"']*)[\"'][^>]*>" );

	/**
	 * Group 1 is the tag up to its ending, group 2 the attribute name and group 3 the key (neither
	 * may contain a quote or colon), and group 5 keeps an optional "/" so self-closing tags stay
	 * self-closing.
	 */
	static Pattern m_pAttrTrans = Pattern.compile( "(?i)(<[^>]* WCMAnt:paramattr=[\"']([^\"':]*):([^\"':]*?)[\"']( [^>/]*)?)([\\s/\\s]?)>" );

	/**
	 * Keys are stored in upper case, and getTranslate upper-cases its key as well, so lookups
	 * ignore case.
	 */
	Hashtable m_htTranslates = new Hashtable();

	String m_sRootPath = "/wcm";
	String m_sTargetPath = "";

	String[] m_arrToTransPaths = { "app", "console" };

	/**
	 * Both separator styles are normalised first so either form works on any platform; whether the
	 * table loads depends on the static flag at construction time, so it must be set before
	 * instances are created.
	 */
	public OldLocalizer2( String sRootPath, String sTargetPath, String sLang ) {
		m_sRootPath = new FileService( sRootPath.replace( '/', File.separatorChar ).replace( '\\', File.separatorChar ) )
				.getAbsolutePath();
		m_sTargetPath = new FileService( sTargetPath.replace( '/', File.separatorChar ).replace( '\\', File.separatorChar ) )
				.getAbsolutePath();
		m_sLang = sLang;
		if ( !m_recordLocaleProps ) {
			loadTranslates();
		}
	}

	public String[] getToTransPaths() {
		return m_arrToTransPaths;
	}

	public void setToTransPaths( String[] toTransPaths ) {
		m_arrToTransPaths = toTransPaths;
	}

	/**
	 * If the file is missing the table stays empty, and every lookup then falls back to the text
	 * found in the page.
	 */
	private void loadTranslates() {
		try {
			String sLocaleFile = m_sRootPath + WEB_INF_CLASSES_LOCALE + m_sLang + ".properties";
			sLocaleFile = sLocaleFile.replace( '/', File.separatorChar ).replace( '\\', File.separatorChar );
			if ( !new FileService( sLocaleFile ).exists() )
				return;

			String sContent = CMyFile.readFile( sLocaleFile, "GBK" );
			String[] arrLines = sContent.split( "\n(\r)?" );

			for ( int i = 0; i < arrLines.length; i++ ) {
				String sLine = arrLines[i].trim();
				if ( sLine.length() == 0 || sLine.startsWith( "#" ) || sLine.indexOf( "=" ) == -1 )
					continue;
				// Only the first '=' splits the line, so "A=b=c" maps A to "b=c".
				int nIndex = sLine.indexOf( '=' );
				m_htTranslates.put( sLine.substring( 0, nIndex ).toUpperCase(), sLine.substring( nIndex + 1 ) );
			}
		} catch ( CMyException e ) {
			e.printStackTrace();
		}
	}

	public void localize() throws CMyException {
		try {
			// Opening the writer first also creates m_tmpTranParams, which getTranslate reads in
			// recording mode; the finally block still writes whatever was collected if the walk
			// throws.
			if ( m_recordLocaleProps )
				this.getLocalePropsWriter();
			localize1();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if ( m_recordLocaleProps ) {
				try {
					// Pairs are written before close because the writer is buffered.
					writeLocale();
					closeLocalePropsWriter();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void writeLocale() throws IOException {
		// The sort ignores case and is stable, so a key recorded twice with different values keeps
		// both entries in the order they were found.
		Collections.sort( list, new Comparator() {
			@Override
			public int compare( Object o1, Object o2 ) {
				String[] pair1 = ( String[] ) o1;
				String[] pair2 = ( String[] ) o2;
				return pair1[0].compareToIgnoreCase( pair2[0] );
			}

		} );
		Writer writer = getLocalePropsWriter();
		int length = list.size();
		for ( int i = 0; i < length; i++ ) {
			String[] pair = ( String[] ) list.get( i );
			writer.write( pair[0] );
			writer.write( "=" );
			// Line breaks are collapsed to one space because each property must fit on a single
			// line.
			writer.write( pair[1].replaceAll( "[\r\n]+", " " ) );
			writer.write( "\n" );
		}
	}

	public void localizeNew( Date date ) throws CMyException {
		try {
			if ( m_recordLocaleProps )
				this.getLocalePropsWriter();
			localizeNew1( date );
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if ( m_recordLocaleProps ) {
				try {
					writeLocale();
					closeLocalePropsWriter();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public void localize1() throws CMyException {
		for ( int i = 0; i < m_arrToTransPaths.length; i++ ) {
			// Each configured name is resolved under the root, so the default values walk
			// <root>/app and <root>/console.
			FileStore toTrans = new FileService( m_sRootPath + File.separatorChar + m_arrToTransPaths[i] );
			localizePath( toTrans );
		}
	}

	public void localizeNew1( Date date ) throws CMyException {
		for ( int i = 0; i < m_arrToTransPaths.length; i++ ) {
			FileStore toTrans = new FileService( m_sRootPath + File.separatorChar + m_arrToTransPaths[i] );
			localizePathNew( toTrans, date );
		}
	}

	public void localizePath( FileStore oPath ) throws CMyException {
		if ( oPath.isDirectory() ) {
			FileStore[] arrFiles = oPath.listFiles();
			for ( int i = 0; i < arrFiles.length; i++ ) {
				localizePath( arrFiles[i] );
			}
		} else {
			// The target name mirrors the file's position under the root, inside the target path.
			localizeFile( oPath, getToFileName( oPath ) );
		}
	}

	private void localizePathNew( FileStore oPath, Date date ) throws CMyException {
		if ( date == null ) {
			localizePath( oPath );
			return;
		}
		if ( oPath.isDirectory() ) {
			FileStore[] arrFiles = oPath.listFiles();
			for ( int i = 0; i < arrFiles.length; i++ ) {
				localizePathNew( arrFiles[i], date );
			}
		} else {
			// Files changed before the date are neither rewritten nor copied, so the target only
			// receives recent files.
			if ( oPath.lastModified() >= date.getTime() )
				localizeFile( oPath, getToFileName( oPath ) );
		}
	}

	public void localizeFile( FileStore oFile, String toFileName ) throws CMyException {
		String sOldFileName = oFile.getAbsolutePath();
		// Page extensions are a subset of the text ones, so this condition is true for every file
		// that is not jsp, html or htm.
		if ( isBinaryFile( sOldFileName ) || !isPageFile( sOldFileName ) ) {
			CMyFile.copyFile( sOldFileName, toFileName, true, true );
		} else {
			System.out.println( "----------From :" + sOldFileName );
			System.out.println( ">>>>>>>>>>>>To :" + toFileName );
			String sFileEncoding = genFileEncoding( sOldFileName );

			String sHtml = CMyFile.readFile( sOldFileName, sFileEncoding );
			//由于脚本翻译的特殊字符问题，临时将特殊字符置换
			sHtml = sHtml.replaceAll( "\\%>", "%_!_%" );
			sHtml = blockTrans( sHtml );
			sHtml = attrTrans( sHtml );
			sHtml = scriptLocalize( sHtml );
			sHtml = sHtml.replaceAll( "\\%_\\!_\\%", "%>" );
			// The quoted literal "zh_CN" becomes the target locale: "cn" keeps zh_CN, and any
			// other code is inserted as is, for example "en".
			if ( sOldFileName.endsWith( "login_dowith.jsp" ) ) {
				sHtml = sHtml.replaceAll( "\"zh_CN\"", "\"" + ( "cn".equalsIgnoreCase( m_sLang ) ? "zh_CN" : m_sLang ) + "\"" );

			}

			CMyFile.writeFile( toFileName, sHtml, sFileEncoding );
		}
	}

	/**
	 * Group 1 is the opening script tag without its '>', and group 2 is the WCMAnt:locale value.
	 */
	static Pattern m_pScriptLocale = Pattern
			.compile( "(?i)(<script(?: [^>]*)? WCMAnt:locale=[\"']([^\"']*)[\"'](?: [^>]*)?)>" );

	/**
	 * 处理<script WCMAnt:locale="SCRIPT_Navigator_$locale$"></script>情况
	 */
	private String scriptLocalize( String html ) {
		Matcher oMatcher = m_pScriptLocale.matcher( html );
		StringBuffer sbResult = new StringBuffer();
		int nIndex = 0;
		while ( oMatcher.find() ) {
			int nStartIndex = oMatcher.start();
			sbResult.append( html.substring( nIndex, nStartIndex ) );
			// "$locale$" is replaced regardless of case, so "SCRIPT_Navigator_$locale$" with en
			// becomes "SCRIPT_Navigator_en".
			String strSrc = oMatcher.group( 2 ).replaceAll( "(?i)\\$locale\\$", m_sLang );
			// Any existing src is removed so that the rebuilt tag carries exactly one src, built
			// from the locale attribute.
			sbResult.append( oMatcher.group( 1 ).replaceAll( "(?i) src=[\"'][^\"']*[\"']", "" ) );
			sbResult.append( " src=\"" );
			sbResult.append( strSrc );
			sbResult.append( "\">" );

			nIndex = oMatcher.end();
		}
		if ( nIndex < html.length() )
			sbResult.append( html.substring( nIndex ) );
		return sbResult.toString();
	}

	/**
	 * 把路径中的待翻译目录替换为带语言后缀的目录，如: app -> app_en console -> console_en
	 * 
	 * @param content
	 * @return
	 */
	private String replacePaths( String content ) {
		if ( m_arrToTransPaths == null || m_arrToTransPaths.length == 0 ) {
			return content;
		}

		// With {"app","console"} and en, "/app/x.js" becomes "/app_en/x.js"; the slashes stop
		// partial names such as "/apps/" from matching.
		String sForReplace = "/(" + CMyString.join( m_arrToTransPaths, "|" ) + ")/";

		return content.replaceAll( sForReplace, "/$1_" + m_sLang + "/" );
	}

	private boolean isTxtFile( String sFileName ) {
		// For a name with no dot the regex does not match, so the whole name is compared; "b.JSP"
		// gives "jsp".
		String strExt = sFileName.replaceFirst( "^.*\\.([^\\.]*)", "$1" ).toLowerCase();
		return "jsp".equals( strExt ) || "html".equals( strExt ) || "htm".equals( strExt ) || "js".equals( strExt )
				|| "css".equals( strExt ) || "xml".equals( strExt );
	}

	private boolean isBinaryFile( String sFileName ) {
		return !isTxtFile( sFileName );
	}

	private boolean isPageFile( String sFileName ) {
		String strExt = sFileName.replaceFirst( "^.*\\.([^\\.]*)", "$1" ).toLowerCase();
		return "jsp".equals( strExt ) || "html".equals( strExt ) || "htm".equals( strExt );
	}

	/**
	 * <div id="img" WCMAnt:paramattr="title:SHOWLOGIN_POPUP_OPENWND" alt="xxx">
	 * 
	 * @param html
	 * @return
	 */
	private String attrTrans( String html ) {

		Matcher oMatcher = m_pAttrTrans.matcher( html );
		StringBuffer sbResult = new StringBuffer();
		int nIndex = 0;
		while ( oMatcher.find() ) {
			int nStartIndex = oMatcher.start();
			sbResult.append( html.substring( nIndex, nStartIndex ) );

			String sAttrName = oMatcher.group( 2 );
			String sTranParam = oMatcher.group( 3 );
			// With no translation, the value already in the tag is the fallback.
			String sTranValue = getTranslate( sTranParam, getAttrValue( oMatcher.group( 1 ), sAttrName ) );
			if ( sTranValue != null ) {
				// Every existing occurrence of the attribute is removed from the tag before the
				// single translated one is appended.
				sbResult.append( oMatcher.group( 1 ).replaceAll( "(?i) " + sAttrName + "=[\"'][^\"']*[\"']", "" ) );

				sbResult.append( " " );
				sbResult.append( sAttrName );
				sbResult.append( "=\"" );
				sbResult.append( sTranValue );
				sbResult.append( "\"" );
				sbResult.append( oMatcher.group( 5 ) );
				sbResult.append( ">" );
			} else {
				sbResult.append( oMatcher.group( 0 ) );
			}

			nIndex = oMatcher.end();
		}

		if ( nIndex < html.length() )
			sbResult.append( html.substring( nIndex ) );
		return sbResult.toString();
	}

	/**
	 * A quote preceded by a backslash is skipped; in a\"b" this returns 4, not 2. The method
	 * returns -1 when no quote is found.
	 */
	private int getNextQuoteIndex( String nodeAttrs, char quoteChar, int nStartIndex ) {
		int nNextIndex = nodeAttrs.indexOf( quoteChar, nStartIndex );
		while ( nNextIndex > 0 && nodeAttrs.charAt( nNextIndex - 1 ) == '\\' )
			nNextIndex = nodeAttrs.indexOf( quoteChar, nNextIndex + 1 );
		return nNextIndex;
	}

	/**
	 * 通过节点内容取値
	 * <p>
	 * WCMAnt:paramattr="alt:HELP_GOBACK_TITLE" alt=""
	 * WCMAnt:paramattr="value:HELP_GOBACK_NAME" value=""
	 * </p>
	 * <p>
	 * 属性都是用空格隔开，后面再用空格分开，因此，前面的空格可以用来判断
	 * </p>
	 */
	private String getAttrValue( String nodeAttrs, String attrName ) {
		// The leading space keeps "title" from matching inside "subtitle=".
		final String attrPattern = " " + attrName.toLowerCase() + "=";
		int nIndex = nodeAttrs.toLowerCase().indexOf( attrPattern );
		if ( nIndex < 0 )
			return "";
		nIndex += attrPattern.length();
		char quoteChar = nodeAttrs.charAt( nIndex );
		nodeAttrs = nodeAttrs.substring( nIndex + 1 );
		int nNextIndex = getNextQuoteIndex( nodeAttrs, quoteChar, 0 );
		if ( nNextIndex < 0 )
			return "";

		final String strJspStart = "<%";
		final String strJspEnd = "%_!_%";
		String tmpValue = nodeAttrs.substring( 0, nNextIndex );
		// Without "<%" the first closing quote ends the value.
		if ( tmpValue.indexOf( strJspStart ) == -1 )
			return tmpValue;

		//属性值中含有jsp脚本的情况，如：<%=MacroUtil.MacroReplace("wsobjid")%>，脚本中的引号不能作为属性值的结束
		int nLastJspStart = tmpValue.lastIndexOf( strJspStart );
		int nLastJspEnd = tmpValue.lastIndexOf( strJspEnd );
		// A "<%" already closed by the masked end before the quote means the quote really ends the
		// value.
		if ( nLastJspStart < nLastJspEnd )
			return tmpValue;

		// Here the quote lies inside JSP. For <%=f("x")%_!_%" the first quote at 5 is rejected,
		// the search jumps to the mask at 9, the next quote at 14 holds no "<%" before it, and
		// <%=f("x")%_!_% is returned.
		int nTmpIndex = nodeAttrs.indexOf( strJspEnd, nNextIndex );
		while ( nNextIndex > 0 && nTmpIndex > 0 ) {
			nNextIndex = getNextQuoteIndex( nodeAttrs, quoteChar, nTmpIndex );
			if ( nNextIndex < 0 ) {
				return "";
			} else {
				tmpValue = nodeAttrs.substring( nTmpIndex, nNextIndex );
				if ( tmpValue.indexOf( strJspStart ) == -1 )
					return nodeAttrs.substring( 0, nNextIndex );
			}
			nTmpIndex = nodeAttrs.indexOf( strJspEnd, nNextIndex );
		}
		return "";
	}

	private String blockTrans( String html ) {
		Matcher oMatcher = m_pBlockWhere.matcher( html );
		StringBuffer sbResult = new StringBuffer();
		int nIndex = 0;
		while ( oMatcher.find() ) {
			int nStartIndex = oMatcher.start();

			// 跳过已处理过的区域内的匹配
			if ( nStartIndex < nIndex )
				continue;

			sbResult.append( html.substring( nIndex, nStartIndex ) );
			String sBlockTagName = oMatcher.group( 1 );
			// doBlock appends the tag and its content to sbResult and returns the position in html
			// where scanning continues.
			nIndex = doBlock( oMatcher, html, sBlockTagName, sbResult );
		}

		if ( nIndex < html.length() )
			sbResult.append( html.substring( nIndex ) );
		return sbResult.toString();
	}

	/**
	 * <p>
	 * 块匹配思想：找到开始区块就找结束区块。
	 * <ul>
	 * <li>如果存在配对的结束区块，则替换开始和配对的结尾之间的文本</li>
	 * <li>如果没有配对的结尾，则仅保留开始区块，不做替换</li>
	 * <li>只有结尾没有开始的，就不进行匹配处理了</li>
	 * </ul>
	 * </p>
	 */
	private int doBlock( Matcher matcher, String html, String blockTagName, StringBuffer sbResult ) {
		// The search runs on a lower-cased copy so tag case is ignored, while the translation
		// value is cut from the original text; the closing tag is written back in lower case.
		blockTagName = ( blockTagName ).toLowerCase();
		final String sStartTag = "<" + blockTagName;
		final String sEndTag = "</" + blockTagName + ">";
		int nMatchEnd = matcher.end();
		String endHtml = html.substring( nMatchEnd );
		String lowerEndHtml = endHtml.toLowerCase();

		int nNextStart = indexOfStartTag( lowerEndHtml, sStartTag );
		int nNextEnd = lowerEndHtml.indexOf( sEndTag );
		if ( nNextEnd < 0 ) { // 没有结尾就不替换了
			sbResult.append( matcher.group( 0 ) );
			return nMatchEnd;
		}

		// 结尾之前没有嵌套的开始标签的情况
		if ( nNextStart < 0 || nNextEnd < nNextStart ) {

			String sTranParam = matcher.group( 2 );
			// For <span WCMAnt:param="K">Hi</span> the current value is "Hi", and the output keeps
			// the opening tag, then K's translation or "Hi", then "</span>".
			String sTranValue = getTranslate( sTranParam, endHtml.substring( 0, nNextEnd ) );
			sbResult.append( matcher.group( 0 ) );
			sbResult.append( sTranValue );
			sbResult.append( sEndTag );
			return nMatchEnd + nNextEnd + sEndTag.length(); // 从结束标签之后开始下次匹配
		}

		// Tracing <div p>a<div>b</div>c</div>: the count starts at 2, the first </div> brings it
		// to 1 and the second to 0, leaving nMinIndex just past the outer closing tag.
		int nNestNum = 2; // 外层开始标签与嵌套的开始标签各一次，所以2个
		int nMinIndex = nNextStart + sStartTag.length();
		String tmpHtml = null;
		while ( nNestNum > 0 && nMinIndex >= 0 ) {
			tmpHtml = lowerEndHtml.substring( nMinIndex );
			int nTmpNextStart = indexOfStartTag( tmpHtml, sStartTag );
			int nTmpNextEnd = tmpHtml.indexOf( sEndTag );
			if ( nTmpNextEnd < 0 ) { // 没有结尾了就不匹配了
				// -1 marks an unbalanced block and ends the loop so that the else branch keeps
				// only the opening tag.
				nMinIndex = -1;
				break;
			} else if ( nTmpNextStart < 0 || nTmpNextEnd < nTmpNextStart ) {
				nNestNum--;
				nMinIndex += nTmpNextEnd + sEndTag.length();
			} else {
				nNestNum++;
				nMinIndex += nTmpNextStart + sStartTag.length();
			}
		}
		if ( nMinIndex > 0 ) { // 存在配对的闭合标签
			String sTranParam = matcher.group( 2 );
			String sTranValue = getTranslate( sTranParam, endHtml.substring( 0, nMinIndex - sEndTag.length() ) );
			sbResult.append( matcher.group( 0 ) );
			sbResult.append( sTranValue );
			sbResult.append( sEndTag );
			return nMatchEnd + nMinIndex;

		} else { // 不存在配对的闭合标签
			sbResult.append( matcher.group( 0 ) );
			return nMatchEnd;
		}

	}

	/**
	 * The character after the name must not be a letter or digit, so "<b" skips "<br" and "<body";
	 * in "<br><b>" the hit at 0 is rejected and 4 is returned.
	 */
	private int indexOfStartTag( String html, String startTag ) {
		int nIndex = html.indexOf( startTag );
		while ( nIndex >= 0 ) {
			int nAfter = nIndex + startTag.length();
			if ( nAfter >= html.length() || !Character.isLetterOrDigit( html.charAt( nAfter ) ) )
				return nIndex;
			nIndex = html.indexOf( startTag, nAfter );
		}
		return nIndex;
	}

	/**
	 * The writer is opened lazily and shared by every later call until closeLocalePropsWriter.
	 */
	Writer m_localePropsWriter = null;

	private Writer getLocalePropsWriter() throws IOException {
		String sLocaleFile = m_sRootPath + WEB_INF_CLASSES_LOCALE + m_sLang + ".properties";
		if ( m_localePropsWriter == null ) {
			if ( !new FileService( sLocaleFile ).exists() ) {
				CMyFile.makeDir( m_sRootPath + WEB_INF_CLASSES_LOCALE, true );
			}
			// Each time the writer is first opened the map of collected keys starts empty.
			m_tmpTranParams = new HashMap();

			FileService fileService = new FileService( sLocaleFile );
			OutputStream fileos = fileService.getOutputStream();
			// GBK matches the encoding that loadTranslates reads with.
			m_localePropsWriter = new OutputStreamWriter( fileos, "GBK" );
		}
		return m_localePropsWriter;
	}

	private void closeLocalePropsWriter() throws IOException {
		if ( m_localePropsWriter != null ) {
			m_localePropsWriter.close();
		}
	}

	/**
	 * Static so that main can set it once for all instances; when true the constructor skips
	 * loading translations.
	 */
	static boolean m_recordLocaleProps = false; // 是否把收集的翻译变量，写入到属性文件
	private Map m_tmpTranParams = null; //收集的翻译变量
	/**
	 * Holds [key, value] pairs in the order they were found; writeLocale sorts and writes them.
	 */
	private List list = new ArrayList(); //排序

	private String getTranslate( String tranParam, String currValue ) {
		// Values are trimmed and unmasked so that recorded and returned text contains real "%>".
		currValue = CMyString.showEmpty( currValue ).trim().replaceAll( "\\%_\\!_\\%", "%>" );
		String lastValue;
		if ( m_recordLocaleProps ) {
			try {
				lastValue = ( String ) m_tmpTranParams.get( tranParam.toUpperCase() );
				if ( lastValue != null ) {
					// Values that differ ignoring case are reported and recorded again, so the
					// output may repeat a key; identical values are recorded once.
					if ( !lastValue.equalsIgnoreCase( currValue ) ) { //重复变量，值不同
						System.out.println( I18NMessage.get( Localizer2.class, "Localizer2.label1",
								I18NMessage.get( Localizer2.class, "Localizer2.label1", "重复使用同一个变量:" ) )
								+ tranParam
								+ I18NMessage.get( Localizer2.class, "Localizer2.label2",
										I18NMessage.get( Localizer2.class, "Localizer2.label2", ",旧值:" ) )
								+ lastValue
								+ I18NMessage.get( Localizer2.class, "Localizer2.label3",
										I18NMessage.get( Localizer2.class, "Localizer2.label3", ",新值:" ) )
								+ currValue );
						m_tmpTranParams.put( tranParam.toUpperCase(), currValue );
						list.add( new String[] { tranParam, currValue } );
					}
				} else { //第一次收集变量
					m_tmpTranParams.put( tranParam.toUpperCase(), currValue );
					list.add( new String[] { tranParam, currValue } );
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}
		// The loaded translation and the current page text are both passed to showNull, which
		// picks the result.
		return CMyString.showNull( ( String ) m_htTranslates.get( tranParam.toUpperCase() ), currValue );
	}

	/**
	 * 依据文件特征，判断文件应该采用何种编码保存
	 */
	private String genFileEncoding( String sAbsFilePath ) {
		// 首先默认是GBK,用于打开老的文件或者不知道文件编码的话，采用这种方法尽量保证不乱码
		String sFileEncoding = "GBK";
		// Backslashes become slashes so the directory tests also match Windows paths.
		sAbsFilePath = sAbsFilePath.replace( '\\', '/' );
		if ( sAbsFilePath.indexOf( "/metadata/application/" ) != -1 )
			// 应用信息采用utf-8格式
			return "utf-8";
		else if ( sAbsFilePath.indexOf( "/ext/" ) != -1 && sAbsFilePath.indexOf( "/locale/" ) == -1
				&& sAbsFilePath.indexOf( "wcm" ) == -1 )
			// 扩展目录下文件因为没有特征，不予转码，保证扩展仍然可用
			return "GBK";
		else if ( sAbsFilePath.endsWith( ".xml" ) )
			return "GBK";
		else if ( !sAbsFilePath.endsWith( ".jsp" ) )
			// 其余非 .jsp 文件采用utf-8格式
			return "utf-8";
		// Only page files get here, so .../app/a.html is read and written as utf-8, and
		// .../app/a.jsp falls through to GBK.
		return sFileEncoding;

	}

	private String getToFileName( FileStore toTrans ) {
		String sFileName = toTrans.getAbsolutePath();
		// With root /r/wcm and target /t/wcm, /r/wcm/app/a.jsp becomes /t/wcm/app/a.jsp; the file
		// must lie under the root.
		return m_sTargetPath + sFileName.substring( m_sRootPath.length() );
	}

	public static void mainTest( String sRootPath, String sTargetPath, String locale ) {
		if ( CMyString.isEmpty( locale ) )
			return;

		OldLocalizer2 oLocalizer = new OldLocalizer2( sRootPath, sTargetPath, locale );
		// Only the app directory is walked here, not the default list.
		oLocalizer.setToTransPaths( new String[] { "app" } );
		try {
			oLocalizer.localize();
		} catch (CMyException e) {
			e.printStackTrace();
		}
	}

	public static void main( String[] args ) {
		String sRootPath = "D:\\workspace\\TRS.WCM.V6.1.Std\\runtime\\wcm\\";
		String sTargetPath = "D:\\workspace\\TRS.WCM.V6.1.Std\\runtime2\\wcm\\";
		String sLocales = "en"; // cn_og,cn_og2,cn_company
		if ( args.length > 0 ) {
			sRootPath = args[0];
			sTargetPath = args[1];
			sLocales = args[2];
		}
		// The flag is set before any instance is made because the constructor reads it; arguments
		// are the root, target, comma-separated locales and an optional "true".
		m_recordLocaleProps = args.length > 3 ? "true".equalsIgnoreCase( args[3] ) : false; //记录属性文件变量boolen值
		if ( CMyString.isEmpty( sLocales ) )
			return;
		String[] arrLocales = sLocales.split( "," );
		for ( int i = 0; i < arrLocales.length; i++ ) {
			mainTest( sRootPath, sTargetPath, arrLocales[i] );
		}
	}
}
