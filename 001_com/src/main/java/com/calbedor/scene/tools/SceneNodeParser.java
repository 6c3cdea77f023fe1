/*
 * Builds a SceneNode tree from a GBK text file in which each non-blank line is one node and its
 * leading tabs give its depth. A stack of nodes already added finds each line's parent: deeper
 * entries are popped until the top has fewer tabs than the new line. An unindented line starts a
 * root node, and the first child created under it is pushed instead of the root. After reading,
 * each childless type 3 node gets a leaf of the same name. The stack is instance state and is
 * never cleared, so each file needs a new parser.
 */
package com.calbedor.scene.tools;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Stack;

import org.apache.log4j.Logger;

public class SceneNodeParser {
	
	private static Logger logger = Logger.getLogger(SceneNodeParser.class);
	
	private char m_cSplitChar = '\t';
    // 已处理节点的堆栈（先进后出）
    private Stack m_ClassInfoStack = new Stack();
    
    public SceneNode importFormFileByName(String _sFileName) throws Exception
    {
    	FileStore file = new FileService(_sFileName);
    	if (!file.exists()) 
        {//文件不存在
        	try
        	{
        		// Falls back to a path resolved by FilesMan with the name appended. Any failure in
        		// this lookup, including an exception from the resolver, is reported as the same
        		// missing-file error.
        		String sFilePath = FilesMan.getFilesMan().mapFilePath(_sFileName, 0);
        		file = new FileService(sFilePath + _sFileName);
        		
        		if(!file.exists() || !file.isFile())
        		{
        			throw new WCMException("指定的文件不存在！[FileName=" + _sFileName + "]");
        		}
        	}
        	catch (Exception e)
        	{
        		throw new WCMException("指定的文件不存在！[FileName=" + _sFileName + "]");
        	}
        }
    	
    	FileReader fileReader = null;
    	InputStream fis = null;
        BufferedReader buffReader = null;
    	
    	SceneNode oRootNode = null;
    	
        try
        {
        	fis = file.getInputStream();
        	buffReader = new BufferedReader(new InputStreamReader(fis, "GBK"));
            // 当前行的父节点
            SceneNode parentNode = null;
            String sLine = null;
            SceneNode currNode = null;
        	int nLineCount = 0;
        	
            while ((sLine = buffReader.readLine()) != null)
            {
            	++nLineCount;
            	if(sLine.trim().length() == 0)
            	{//空行
            		continue;
            	}
            	
            	// Depth comes only from leading tabs. For example, "\t\tA" gives 2, and its parent
            	// must be a stacked node with at most 1 tab.
            	int nTabCount = getTabCount(sLine, m_cSplitChar);
            	
            	parentNode = makeParentNode(nTabCount - 1);
            	
            	// Reached when the stack is empty, which is the case when the first non-blank line
            	// is indented.
            	if (nTabCount > 0 && parentNode == null)
                {
                    throw new WCMException("文件第[" + nLineCount + "]行数据存在问题！是不是多键入了Tab个数？Tab个数为[" + nTabCount + "]个！");
                }
            	
            	String cNameAndCode = sLine.trim();
                // The pattern matches one or more tabs, so a run of tabs between fields is a
                // single separator. With two or more fields the second is the name; with one field
                // the whole text is the name.
                String[] aInfos = cNameAndCode.split(m_cSplitChar + "+");
                String sName = "", sCode = "";
                if (aInfos.length > 1)
                {
                    sCode = aInfos[0];
                    sName = aInfos[1];
                }
                else if (aInfos.length > 0)
                {
                    sName = aInfos[0];
                }
                
                // Zero tabs give level -1, for which makeParentNode returns null without popping.
                // So every unindented line starts a new root, and oRootNode ends up as the last
                // one.
                if(parentNode == null)
                {
                	//先增加一个根节点，类型为1
                	currNode = new SceneNode(sName, 1);
                	oRootNode =  currNode;
                	//根节点下挂第一条连线，入栈的是连线而不是根节点
                	currNode = currNode.addChildNode("第一条连线", nTabCount);
                	logger.info("第一个节点！[" + sName + "]");
                }
                else
                {
                	currNode = parentNode.addChildNode(sName, nTabCount);
                }
                
                // Every node is pushed, so the next line can take it or one of its ancestors as
                // parent.
                m_ClassInfoStack.push(currNode);
            }
        }
        catch (FileNotFoundException ex)
        {
            // Read failures are rethrown with the file name attached and the cause kept.
            throw new Exception("要读取得文件没有找到[File=" + _sFileName + "]", ex);
        }
        catch (IOException ex)
        {
            throw new Exception("读文件时错误[File=" + _sFileName + "]", ex);
        }
        finally 
        {
            // Close failures are ignored so they do not hide the parse result.
            try 
            {
                if (fileReader != null) fileReader.close();
                if (buffReader != null) buffReader.close();
                if (fis != null) fis.close();
            } 
            catch (Exception ex) 
            {
            }
        }
        
        // Runs only once the whole file has been read, so it sees the complete tree.
        supplementLastNode(oRootNode);
        return oRootNode;
    }
    
    /**
     * 补充叶子节点
     * @param _node
     * @throws WCMException 
     */
    private void supplementLastNode(SceneNode _node) throws WCMException
    {
    	// A childless type 3 node gets one child with its own name, one tab deeper. The method
    	// returns at once, so the new child is not visited.
    	if(_node.getType() == 3 && (_node.getChildren() == null || _node.getChildren().isEmpty()))
    	{
    		_node.addChildNode(_node.getName(), _node.getTabCount() + 1);
    		return;
    	}
    	
    	ArrayList arChildren = _node.getChildren();
    	if(arChildren == null)
    	{
    		return;
    	}
    	// Recurses into every child, last to first.
    	for (int j = arChildren.size() - 1; j >= 0; j--)
        {
            SceneNode child = (SceneNode) arChildren.get(j);
            supplementLastNode(child);
        }
    }
    
    /**
     * 得到当前的层级。层级是用TAB符决定的
     * 
     * @param _srcStr
     *            源字符串
     * @param _cSplitChar
     *            分割符
     * @return TAB符出现的次数
     */
    private int getTabCount(String _srcStr, char _cSplitChar)
    {
        // Null gives -1, the same level that makeParentNode treats as having no parent.
        if (_srcStr == null)
            return -1;

        // 记录tab字符出现的次数
        int position = 0;
        for (int i = 0; i < _srcStr.length()
                && _srcStr.charAt(i) == _cSplitChar; i++)
            position++;

        return position;
    }
    
    /**
     * 查找父节点，依靠栈思想
     * 
     * @return 父节点
     */
    private SceneNode makeParentNode(int _nCurrLevel)
    {
        // -1 is the level of an unindented line, which never has a parent. An empty stack means
        // there is nothing to attach to.
        if (this.m_ClassInfoStack.isEmpty() || _nCurrLevel == -1)
        {
            return null;
        }

        SceneNode oParentNode = (SceneNode) (m_ClassInfoStack.peek());
        while (oParentNode != null)
        {
            int nTopLevel = oParentNode.getTabCount();
            // Example: stack tab counts 0, 1, 2 and a line with one tab (level 0). The entries
            // with 2 and 1 are popped, and the node with 0 tabs is returned.
            if (_nCurrLevel >= nTopLevel)
            {
                return oParentNode;
            }

            // A popped node is closed: no later line can attach under it.
            m_ClassInfoStack.pop();
            if (m_ClassInfoStack.isEmpty())
            {
                return null;
            }

            oParentNode = (SceneNode) (m_ClassInfoStack.peek());
        }

        return null;
    }
    
    public static void main(String[] args)
    {
    	String sPath = "c:\\场景式服务批量创建\\";
        try
        {
        	FileStore filePath = new FileService(sPath);
            FileStore[] pFiles = filePath.listFiles();
            for (int i = 0; i < pFiles.length; i ++)
            {
            	FileStore file = pFiles[i];
            	String sFileName = file.getName();
            	// nStartPos is -1 when there is no separator, and indexOf then searches from the
            	// start. Only names with a dot after the last separator are imported.
            	int nStartPos = sFileName.lastIndexOf(File.separatorChar);
                int nEndPos = sFileName.indexOf('.', nStartPos);
                if(nEndPos >= 0)
                {
                    SceneNodeParser util = new SceneNodeParser();
                    // The returned tree is not used here. An exception from any file ends the
                    // whole loop through the catch below.
                    util.importFormFileByName(file.getAbsolutePath());
                }
            }
		} 
        catch (Exception e)
		{
			e.printStackTrace();
		}
        
    }

}
