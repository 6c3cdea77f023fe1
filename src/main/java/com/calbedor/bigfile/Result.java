/*
 * Describes the reply sent to an upload client: a status flag (1 for success, -1 for a common
 * error, -2 for a fatal error) and a message. toByte writes the flag byte followed by the UTF-8
 * bytes of the message and keeps the array, so later calls return the same array. Shared constants
 * cover the fixed error replies, while readFileData builds a new instance for each success.
 */
package com.calbedor.bigfile;

import com.calbedor.infra.I18NMessage;

import java.io.ByteArrayOutputStream;

public class Result {
    public static final byte FLAG_SUCCESS=0x01;
	public static final byte FLAG_COMMONERR=-0x01;	
	public static final byte FLAG_FATALERR=-0x02;
	public static final Result HEADER_ERROR = new Result(FLAG_COMMONERR, I18NMessage.get(Result.class, "Result.label1", "读取头信息失败"));
	public static final Result FORBIDDEN_ERROR = new Result(FLAG_FATALERR, I18NMessage.get(Result.class, "Result.label2", "不允许上传的文件类型"));
	public static final Result DATA_ERROR = new Result(FLAG_COMMONERR, I18NMessage.get(Result.class, "Result.label3", "读取文件数据失败"));
	public static final Result UNLOGINED_ERROR = new Result(FLAG_FATALERR, I18NMessage.get(Result.class, "Result.label4", "没有登录"));	
	public static final Result EXIST_ERROR = new Result(FLAG_FATALERR, I18NMessage.get(Result.class, "Result.label5", "上传文件已经存在"));

	private byte flag;
	private String message;
	
	private byte[] data;
	
	public Result(byte flag, String message) {
		this.flag = flag;
		this.message = message;
	}
	
	public byte[] toByte(){
		if(data==null){
			ByteArrayOutputStream baos=new ByteArrayOutputStream(128);
			baos.write(flag);
			try {
				baos.write(this.message.getBytes("UTF-8"));
			} catch (Exception e) {
			}
			data=baos.toByteArray();
		}
		return data;
	}

    public byte getFlag() {
        return flag;
    }

    public String getMessage() {
        return message;
    }	
}
