package com.calbedor.components.common.publish.widget;

import com.calbedor.cluster.FileMsgProcessor;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Title: 布局HTML代码生成器</p>
 * <p>Description: 这里使用Div+Css方式进行布局。根据布局比例，生成对应的HTML和CSS。</p>
 */
public class LayoutGenerator implements ILayoutGenerator {
	/* css相关的 */
	private String sCssFileName = "app/special/layout/default.css";

	private String m_sFloatLeft = "float:left;";

	private String m_sFloatRight = "float:right;";

	private String m_sWidth = "width:";

	/**
	 * 1-based index of the "*" value in the ratio, or 0 when there is none; e.g. "20:*:30" gives
	 * 2.
	 */
	private int adaptiveColumn = 0; // 由于列的长度非预知的，因此需要确定哪一列是自适应在哪一列中

	private int colNums = 0;  
	
	/**
	 * True when a percentage ratio without "*" holds an odd value; getHtmlOfColumn then adds the
	 * IE6 margin classes to the first and last columns.
	 */
	private boolean formIe6Bug = false;
	
	public String generateHtml(Layout oRule,boolean bShowStyle,boolean placeholder)throws WCMException {
		// For a non-positive id, preview calls (bShowStyle true) keep the temporary object
		// unnumbered. Persisted generation takes the next id, so the class name and CSS block
		// carry a real id.
		if(oRule.getId()<=0){
			if(bShowStyle){//查询中编辑自由布局, 创建的是临时布局对象, 不需要设置ID
			}else{
				oRule.setNextId();
			}
		}else{//有时，entity的建立者可能只是new了一个布局对象，这个对象的属性可能没有设置，因此，需要refreshProperty
			oRule.refreshProperty(oRule);//从数据库取得所有属性。手工设置的属性被覆盖了。
		}
		colNums=oRule.getColumns();
		adaptiveColumn=getAdaptiveColumn(oRule);
		// E.g. 3 columns and id 12 give "r_c3_12", used both as the HTML class and as the CSS
		// block marker.
		String ruleId = "r_c" + oRule.getColumns() + "_" + oRule.getId();
		String sLayout=oRule.getRatio(); // 1:2:3:*

		String defaultCls="trs_layout";
		StringBuffer buffer = new StringBuffer(500);
		StringBuffer b = new StringBuffer(256);

		buffer.append("\n<!--layout ").append(ruleId).append(" start-->\n");
		buffer.append("<div class='").append(defaultCls).append(" ").append(ruleId)
				.append("' _ratio='").append(sLayout).append("' _ratiotype='").append(oRule.getRatioType())
				.append("'>\n");
		if (!bShowStyle) {
			b.append("\n/* ").append(ruleId).append(" _ratio='").append(sLayout).append("' _ratiotype='").append(oRule.getRatioType()).append("'*/\n");
		}
		isFormIe6Bug(sLayout,oRule.getRatioType());
		//column 
		int pageColumn;
		String style = null,columnHtml=null;
		for (int i = 1; i <= colNums; i++) { 
			pageColumn=getPageColumnOfLayout(i,colNums);
			style = getCssOfColumn(i,oRule);
			// With placeholder true, each column holds a zero-based slot like "{0}" numbered by
			// ratio position rather than markup order; otherwise it holds a clickable empty-column
			// prompt.
			columnHtml=placeholder?("{"+String.valueOf(pageColumn-1)+"}"):"<div class='c-empty-column'>点击添加资源</div>"; 
			buffer.append(getHtmlOfColumn(i,bShowStyle,style,columnHtml));
			// 保存CSS
			if(!bShowStyle){
				b.append(".").append(ruleId).append(" .c_" + i).append("{").append(style).append("}\n");
			}
			// 分隔
			if (i != colNums) {
				// Separators before the adaptive column float left and those from it on float
				// right, matching the float direction getCssOfColumn gives each column.
				if (adaptiveColumn == 0 || i<adaptiveColumn) {
					buffer.append("<div class='c_sep c_left'></div>\n");
				}else{
					buffer.append("<div class='c_sep c_right'></div>\n");
				}
			}
		}
		
		buffer.append("</div>\n");
		buffer.append("<!--layout " + ruleId + " end -->\n");
		
		// Stores the markup on the object; LayoutMgr.save persists it afterwards.
		oRule.setHtmlContent(buffer.toString());
		if(!bShowStyle){
			b.append("/* ").append(ruleId).append(" end */");
			saveCss(oRule.getId(), b.toString());
		}
		return buffer.toString();
	}

	public String generateHtml(Layout oRule, boolean bShowStyle) throws WCMException {
		return generateHtml(oRule,bShowStyle,false);
	}
	/**
	 * 判断是否会出现IE6浏览器row的除2 误差
	 * @param sLayout
	 * @param ratioType
	 */
	private void isFormIe6Bug(String sLayout, int ratioType) {
		if(ratioType==Layout.RATIO_TYPE_PERCENTAGE&&adaptiveColumn==0){
			//有自适应列不用考虑这种情况
			String[] ratio = sLayout.split(Layout.RATIO_SEPERATE);
			for(int j=0;j<ratio.length;j++){
				// Parses every value, which is why this runs only for ratios without "*"; e.g.
				// "33:33:34" sets the flag and "50:50" clears it.
				if(Integer.parseInt(ratio[j])%2!=0){
					formIe6Bug = true;
					return;
				}
			}
		}
		formIe6Bug = false;
	}
	/**
	 * 取得表现创建是的列顺序-用以记录样式
	 * 
	 * 此方法做了特殊规范处理
	 * @param colIndex
	 * @param colNums
	 * @return
	 */
	private int getPageColumnOfLayout(int colIndex,int colNums) {
		if(adaptiveColumn==0){//无自适应列时
			return colIndex;
		}else{//有自适应列时
			if(colIndex<adaptiveColumn){
				return colIndex;
			}else{
				// Right-floated columns are emitted in reverse. With 3 columns and "*" second,
				// markup columns 1, 2 and 3 map to ratio positions 1, 3 and 2.
				return colNums-colIndex+adaptiveColumn;
			}
		}
		
	}
	/**
	 * 生成或替换布局风格
	 * 
	 * @param layoutId
	 * @param css
	 *            style
	 * @throws WCMException
	 */
	private void saveCss(int layoutId, String css) throws WCMException {
		// 取得URL
		String sFilePath = getCssFilePath();
		// 取得内容
		String sSourceText = getFileContent(sFilePath);
		// 替换
		String pattern = "r_c\\d+_" + layoutId + "(?!\\d)";
		// The negative lookahead keeps id 12 from matching a block for id 123.
		Matcher m = Pattern.compile(pattern).matcher(sSourceText);
		String strNext = sSourceText;
		// With no block for this id yet, the CSS is appended. If a block already holds exactly
		// this CSS, the file is rewritten unchanged. Otherwise the old block is replaced, as when
		// the ratio changed.
		if (!m.find()) {
			strNext += css;
		} else if (sSourceText.indexOf(css.trim()) < 0) {
			// 可能比例不一样!
			strNext = replaceLayoutCssWith(layoutId, sSourceText, css);
		}
		// 写
		writeCssFile(sFilePath, strNext, "UTF-8");		
	}
	
	public void deleteCss(Layout oRule) throws WCMException{
		if(oRule.getId()<=0)return;
		int layoutId = oRule.getId();
		 // 取得URL
        String sFilePath = getCssFilePath();
        // 取得内容
        String sSourceText = getFileContent(sFilePath);
        // 替换
        String pattern = "r_c\\d+_" + layoutId;
        Matcher m = Pattern.compile(pattern).matcher(sSourceText);
        String strNext = sSourceText;
        if (m.find()) {
            // Removes the whole block; the file is written back even when nothing matched.
            strNext = replaceLayoutCssWith(layoutId, sSourceText,"");
        }

        // 写
        writeCssFile(sFilePath, strNext, "UTF-8");
        
        return;
	}
	
	/**
	 * 取得列的样式
	 * 
	 * @param colIndex
	 *            列序
	 * @param oRule
	 * @return
	 */
	private String getCssOfColumn(int colIndex, Layout oRule) {
		StringBuffer buffer = new StringBuffer();
		String sLayout = oRule.getRatio(); // 1:2:3...
		
		String rules[] = sLayout.split(Layout.RATIO_SEPERATE);		
		
		// Returns null when the index is beyond the number of ratio values.
		if (colIndex <= 0 || colIndex > rules.length) {
			return null;
		}
		
		if (adaptiveColumn==0 || colIndex<adaptiveColumn){
			//宽和浮动方向
			buffer.append(m_sFloatLeft).append(m_sWidth).append(
					rules[colIndex - 1]);
		}else{
			if(colIndex>=adaptiveColumn && colIndex!=rules.length){ // 从右往左, 浮动顺序  
				// Mirrors the index onto the right side: for "20:*:30", markup column 2 gets
				// rules[3-2+2-1] = rules[2] = "30", floating right.
				int desIndex = rules.length - colIndex +adaptiveColumn-1;//映射到另外一边
				buffer.append(m_sFloatRight).append(m_sWidth).append(
						rules[desIndex]);
			}else{
				// The last markup column is the adaptive one. It gets an empty style with no float
				// or width, so it fills the space the floated columns leave.
				return buffer.toString();
			}
		}
		
		//百分比还是固定宽
		if(oRule.getRatioType() == Layout.RATIO_TYPE_FIXED){
			buffer.append(Layout.RATIO_FIXED_WIDTH).append(";");
		}else{
			buffer.append(Layout.RATIO_PERCENTAGE_WIDTH).append(";");
		}

		return buffer.toString();
	}

	/**
	 * 取得自适应列, 如果没有自适应则返回0
	 * 
	 * @param oRule
	 * @return
	 */
	private int getAdaptiveColumn(Layout oRule){
		String sLayout=oRule.getRatio();
		String rules[] = sLayout.split(Layout.RATIO_SEPERATE);	
		int index ;
		for(int i =1;i<=rules.length;i++){
			if(rules[i-1].equals(Layout.ADAPTIVE_CHAR)){
				index = i;
				return index;
			}
		}
		return 0;
	}


	private String getHtmlOfColumn(int colIndex, boolean bShowStyle,
			String style, String html) {
		StringBuffer buffer = new StringBuffer(128);
		String defaultClss = "trs_column";
		String customCls =""; 
		// For "20:*:30", column 1 gets margin_right and column 2 gets margin_left.
		if(colIndex+1 == adaptiveColumn){
			customCls="margin_right";
		}
		if(adaptiveColumn>0&&colIndex+1 ==colNums&& adaptiveColumn!=colNums)
			customCls="margin_left";
		if(formIe6Bug&&colIndex==1)
			customCls+=" margin_left_IE6BUG_DIVFLOAT100";
		if(formIe6Bug&&colIndex==colNums)
			customCls+=" margin_right_IE6BUG_DIVFLOAT100";
		String tmp = "";
		// Preview mode inlines the style; otherwise the rule lives in the stylesheet under
		// ".r_cN_ID .c_i".
		if (bShowStyle) {
			tmp += "style='" + style + "'";
		}
		buffer.append("<div class='").append(defaultClss).append(" c_").append(colIndex).append(" ").append(customCls).append("' ");
		buffer.append(tmp).append(">\n");
		buffer.append("<div class='c-box'>");
		buffer.append(html);
		buffer.append("</div>\n");
		buffer.append("</div>\n");

		return buffer.toString();
	}

	/**
	 * 取得css的路径
	 * 
	 * @return
	 * @throws WCMException
	 */
	private String getCssFilePath() throws WCMException {

		String sPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		sPath = CMyString.setStrEndWith(sPath, File.separatorChar);

		return sPath + sCssFileName;
	}

	/**
	 * 获取style文件内容
	 * 
	 * @param filePath
	 * @return
	 * @throws WCMException
	 */
	private String getFileContent(String filePath) throws WCMException {
		String sContent = "";
		try {
			// Any read failure, including a missing file, becomes a WCMException naming the path;
			// the cause is not attached.
			return sContent = CMyFile.readFile(filePath, "UTF-8");
		} catch (Exception ex) {
			throw new WCMException(CMyString.format(I18NMessage.get(LayoutGenerator.class,"LayoutGenerator.label1","没有找到布局的总样式文件！[filepath={0}]"),
					new String[] { filePath }));
		}
	}

	/**
	 * 写样式.(集群自动同步设置)
	 * @param filepath
	 * @param content
	 * @param charset
	 * @throws WCMException
	 */
	private void writeCssFile(String filepath, String content, String charset) throws WCMException {
		try {
			CMyFile.writeFile(filepath, content, charset);
			FileMsgProcessor.send(new File(filepath).getAbsolutePath());
		} catch (Exception ex) {
			throw new WCMException(CMyString.format(I18NMessage.get(LayoutGenerator.class, "LayoutGenerator.label2", "写文件失败！[filepath={0}]"),
					new String[] { filepath }));
		}
	}

	private String replaceLayoutCssWith(int layoutId, String sSourceText,String css) {
		// 匹配该布局从开始注释到结束注释之间的整段样式
		String regex="(?s)(\\n|\\r|\\r\\n)/\\* r_c\\d+_" + layoutId + " .*?r_c\\d+_" + layoutId + " end \\*/";
		// (?s) lets .*? cross lines, and the lazy match stops at the first end marker for this id,
		// so neighbouring blocks stay intact. The space after the id rules out longer ids.
		Matcher mMatcher = null;
		Pattern p = Pattern.compile(regex);
		mMatcher = p.matcher(sSourceText);
		if (mMatcher.find()) {
			// Replaces the matched text, leading newline included, with css; passing the empty
			// string deletes the block.
			return CMyString.replaceStr(sSourceText, mMatcher.group(0), css);
		}
		return sSourceText;
	}

	public boolean validateHtml(Layout oLayout) throws WCMException {
		// Performs no check and always returns true.
		return true;
	}
}
