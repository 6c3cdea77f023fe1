/*
 * Builds a SceneNode tree from a GBK text file in which each non-blank line is a node and its
 * count of leading tabs gives its depth. A stack of the nodes made so far supplies each parent:
 * makeParentNode pops until it reaches a node with fewer tabs than the current line. The first
 * line becomes a start node plus a fixed-name line child. After reading, supplementLastNode gives
 * every childless line node a norm child with the same name. The stack lives on the instance and
 * is never cleared, so main uses a new parser for each file.
 */
package com.calbedor.scene.tools;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * 场景式描述文件的解析器。
 */
public class SceneNodeParser {

	private static Logger logger = Logger.getLogger(SceneNodeParser.class);

	/**
	 * This separator is used both to count a line's depth and to split the line into fields.
	 */
	private char m_cSplitChar = '\t';

	/**
	 * Nodes created so far, with the most recent on top; each pushed node carries its tab count.
	 */
	private Stack m_ClassInfoStack = new Stack();

	/**
	 * 功能说明：解析指定的描述文件，得到流程的起始节点
	 * @param fileName 描述文件（绝对路径）
	 * @return SceneNode 起始节点
	 * @throws exception
	 */
	public SceneNode importFormFileByName(String fileName) throws Exception {
		// 如果该路径中没有该文件，就去其他位置寻找该文件
		File file = new File(fileName);
		// A missing path is retried with the result of mapFilePath as a prefix. Any failure there,
		// including the not-found check, ends in the same WCMException.
		if (!file.exists()) {
			try {
				String sRouteLocal = FilesMan.getFilesMan().mapFilePath(fileName, 0);
				file = new File(sRouteLocal + fileName);
				if (!file.exists() || !file.isFile()) {
					throw new WCMException("指定的文件不存在！[FileName=" + fileName + "]");
				}
			} catch (Exception e) {
				throw new WCMException("指定的文件不存在！[FileName=" + fileName + "]");
			}
		}

		FileReader reader = null;
		FileInputStream rin = null;
		BufferedReader file_input = null;
		String line;

		// 父节点
		SceneNode parentNode = null;

		SceneNode firstNode = null;

		try {
			rin = new FileInputStream(file);
			file_input = new BufferedReader(new InputStreamReader(rin, "GBK"));
			int lineNum = 0;
			while ((line = file_input.readLine()) != null) {
				lineNum++;
				// Blank or whitespace-only lines are skipped but still counted, so the lineNum in
				// error messages matches the file.
				if (line.trim().length() == 0) {
					continue;
				}

				int tabCount = getTabCount(line, m_cSplitChar);

				// 根据[tab个数]获取父节点
				parentNode = makeParentNode(tabCount - 1);
				// Only a line with no leading tab may lack a parent; an indented line with nothing
				// shallower on the stack is an error.
				if (tabCount > 0 && parentNode == null) {
					throw new WCMException("文件第[" + lineNum + "]行数据存在问题！是不是多键入了Tab个数？Tab个数为["
							+ tabCount + "]个！");
				}

				// 先尝试拆分节点名称和第一条分支线名称
				String[] names = line.trim().split(m_cSplitChar + "+");
				String sCurName = "";
				String sBranchName = "";
				if (names.length > 1) {
					sBranchName = names[0];
					sCurName = names[1];
				} else {
					if (names.length > 0) {
						sCurName = names[0];
					}
				}

				// 当前节点
				SceneNode node = null;
				// 如果父节点不存在
				if (parentNode == null) { // 默认为第一条第一行信息。
					node = new SceneNode(sCurName, SceneNode.TYPE_START);
					firstNode = node;
					
					//为第一个节点添加分支
					node = firstNode.addChildNode("第一条连线", tabCount);
					logger.info("第一个节点！[" + sCurName + "]");
				} else { // 从描述文件里面读取的节点只有节点名称
					node = parentNode.addChildNode(sCurName, tabCount);
				}
				// For lines at depths 0, 1, 2, 2: the second line becomes a norm node under the
				// first line's line child, and the third becomes a line node under the second. The
				// fourth pops the third and becomes a second line node under the second. A second
				// norm node under one line node is rejected by addChildNode.
				m_ClassInfoStack.push(node);
			}

		} catch (FileNotFoundException e) {
			throw new Exception("要读取得文件没有找到[File=" + fileName + "]", e);
		} catch (IOException e) {
			throw new Exception("读文件时错误[File=" + fileName + "]", e);
		} finally {
			// Each reader is closed if it was opened, and errors while closing are ignored.
			try {
				if (reader != null) {
					reader.close();
				}
				if (file_input != null) {
					file_input.close();
				}
				if (rin != null) {
					rin.close();
				}
			} catch (Exception e) {
			}
		}

		// 虽然读取进来的节点都以分支显示，但是如果所有的分支下都添加了结束节点，就没有意义了。
		// 因为结束节点是通过一个绘制出来，所以这里必须找出所有的最后一个节点在最后必须再复制一个节点。
		supplementLastNode(firstNode);

		return firstNode;
	}

	/**
	 * 功能说明：将各个支线的最后一个节点复制一份
	 * @throws exception
	 */
	private void supplementLastNode(SceneNode node) throws WCMException {
		// A childless line node gets a norm child with the same name and one more tab, and the
		// recursion stops there.
		if (node.getType() == SceneNode.TYPE_LINE) {
			if (node.getChildren() == null || node.getChildren().isEmpty()) {
				SceneNode childNode = node.addChildNode(node.getName(), node
						.getTabCount() + 1);
				return;
			}
		}

		ArrayList children = node.getChildren();
		if (children == null) {
			return;
		}
		//从最后一个子节点开始
		for (int i = children.size() - 1; i >= 0; i--) {
			supplementLastNode((SceneNode) children.get(i));
		}
	}

	/**
	 * 功能说明：获得一行有多少个连续TAB符号
	 * @param line 需要解析的字符串
	 * @param nSplitChar [,\t]
	 * @return int
	 */
	private int getTabCount(String line, char nSplitChar) {
		// Returns -1 for null; otherwise only the leading run of separators is counted, so a tab
		// after text does not count.
		if (line == null) {
			return -1;
		}

		int nCount = 0;
		int nLength = line.length();
		int nIndex = 0;
		while (nIndex < nLength) {
			if (line.charAt(nIndex) == nSplitChar) {
				nCount++;
			} else {
				break;
			}
			nIndex++;
		}
		return nCount;
	}

	// 根据[tab个数]获取父节点
	private SceneNode makeParentNode(int nTabCount) {
		// -1 comes from a tab-0 line, which never has a parent.
		if (this.m_ClassInfoStack.isEmpty() || nTabCount == -1) {
			return null;
		}

		SceneNode tmp = (SceneNode) m_ClassInfoStack.peek();
		for (; tmp != null; tmp = (SceneNode) m_ClassInfoStack.peek()) {
			// The first stacked node whose tab count is at most nTabCount becomes the parent.
			// Deeper nodes are popped for good, so later lines can no longer attach to them.
			if (nTabCount >= tmp.getTabCount()){
				break;
			}
			else {
				//栈已空时没有父节点，返回null
				m_ClassInfoStack.pop();
				if (m_ClassInfoStack.isEmpty()){
					return null;
				}
			}
		}
		return tmp;
	}
	
	public static void main(String[] args) {
		// The folder is the first argument; the default is the one written here.
		String sDir = args.length > 0 ? args[0] : "c:\\场景式服务批量创建\\";
		try {
			File o = new File(sDir);
			File[] files = o.listFiles();
			for (int i = 0; i < files.length; i++) {
				File oFile = files[i];
				// 判断是文件还是目录
				String sName = oFile.getName();
				// getName contains no separator, so lastIndexOf returns -1 and indexOf searches
				// from the start; as a result, any name containing a dot is parsed.
				if (sName.indexOf('.', sName.lastIndexOf(File.separatorChar)) >= 0) {
					new SceneNodeParser().importFormFileByName(oFile.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			// Errors are printed here. A failure, or a null listFiles result when sDir is not a
			// directory, ends the whole loop.
			e.printStackTrace();
		}
	}
	
}
