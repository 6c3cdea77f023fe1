package com.calbedor.example.publish;

import com.calbedor.BaseParserTest;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;

import org.apache.log4j.Logger;

/**
 * Template parser tests that pass template text and numeric id rows to the BaseParserTest helpers
 * parseFolders and parseContents. Each test catches any exception, logs it and calls fail with the
 * full stack trace text, so errors appear as test failures instead of errors.
 */
public class MyTagParserTest extends BaseParserTest {
	private static Logger logger = Logger.getLogger(MyTagParserTest.class);

	public void testChannelInFolder(){
		try{
			int nFolderType = 101;
			int nFolderId = 56;
			// The template comes from a fixed local file, so this test needs that file to be
			// present.
			String sTemplateContent = CMyFile.readFile("d:\\test.html");
			// Index i of the template array pairs with row i of the id array, here a single folder
			// type and folder id.
			this.parseFolders(new String[]{sTemplateContent}, new int[][]{{nFolderType,nFolderId}});
		}catch(Exception ex){
			logger.error("测试[testChannelInFolder]出现异常！",ex);
			fail("测试[testChannelInFolder]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
	}

	public void testDocumentInFolder(){
		try{
			int nContentType = 605;
			int nDocumentId = 32;
			// Inline template whose TRS_Document tag asks for the DocTitle field of the document.
			String sTemplateContent ="My first test:[<TRS_Document Field='DocTitle'/>]";
			this.parseContents(new String[]{sTemplateContent}, new int[][]{{nContentType,nDocumentId}});
		}catch(Exception ex){
			logger.error("测试[testChannelInFolder]出现异常！",ex);
			fail("测试[testChannelInFolder]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
	}

	public void testMirrorDocumentInFolder(){
		try{
			int nFolderType = 101;
			int nFolderId = 32;
			int nContentType = 605;
			int nDocumentId = 32;
			String sTemplateContent ="My first test:[<TRS_Document Field='DocTitle'/>]";
			// Each row here has four values, a folder pair followed by a content pair, where the
			// test above used only the two-value content pair.
			this.parseContents(new String[]{sTemplateContent}, new int[][]{{nFolderType,nFolderId,nContentType,nDocumentId}});
		}catch(Exception ex){
			logger.error("测试[testChannelInFolder]出现异常！",ex);
			fail("测试[testChannelInFolder]出现异常！\n"+CMyException.getStackTraceText(ex));
		}
	}
}
