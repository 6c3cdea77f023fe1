/*
 * Reads a text column of the current result-set row, by name or by 1-based index, through its
 * character stream. It returns the content as one string and wraps any failure as CMyException
 * code 40.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

import java.io.Reader;
import java.sql.ResultSet;

/**
 * 类功能描述：通过字符流读取记录集中 Text 字段的内容
 */

public class CSQLText {

	private static String getText(Reader reader) throws Exception{
		// A null stream gives null. A stream with no characters gives the empty string, because
		// the buffer is only created on the first successful read.
		if (reader == null)
			return null;
		char[] buff = new char[50000];
		int rSize = -1;
		StringBuffer sb = null;
		while((rSize = reader.read(buff))!=-1){
			if(sb == null)
				sb = new StringBuffer(rSize);
			sb.append(buff,0,rSize);
		}
		buff = null;
		reader.close();
		if(sb == null){
			return "";
		}
		return sb.toString();
	}

	public static String getText(ResultSet rs,String colName)throws CMyException{
		try{
			return getText(rs.getCharacterStream(colName));
		}catch(Exception exp){
			throw new CMyException(40,
                I18NMessage.get(CSQLText.class,"CSQLText.label1","从当前记录集中读取Text字段时出错(CSQLText.getText)")
                ,exp);
		}
	}
	public static String getText(ResultSet rs,int colId)throws CMyException{
		try{
			return getText(rs.getCharacterStream(colId));
		}catch(Exception exp){
			throw new CMyException(40,
                I18NMessage.get(CSQLText.class,"CSQLText.label1","从当前记录集中读取Text字段时出错(CSQLText.getText)")
                ,exp);
		}
	}
}
