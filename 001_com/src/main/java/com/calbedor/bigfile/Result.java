/*
 * Holds an upload outcome as a status flag and a message and turns it into bytes for the client.
 * The shared constants are fixed error outcomes whose messages come from I18NMessage with Chinese
 * fallback text; readFileData returns one of them or a new success result.
 */
package com.calbedor.bigfile;

import com.calbedor.infra.I18NMessage;

import java.io.ByteArrayOutputStream;

/**
 * 专门针对上传大文件时的传输结果。
 * 
 */
public class Result {

    /**
     * Success flag; both error flags are negative.
     */
    public final static byte FLAG_SUCCESS = 1;

    /** 一般错误 */
    public final static byte FLAG_COMMONERR = -1;

    /** 致命错误 */
    public final static byte FLAG_FATALERR = -2;

    // 以下为一些常用的错误返回，方便引用
    public final static Result HEADER_ERROR = new Result(FLAG_COMMONERR, I18NMessage.get(Result.class,
            "Result.label1", "读取头信息失败"));
    public final static Result FORBIDDEN_ERROR = new Result(FLAG_FATALERR, I18NMessage.get(Result.class,
            "Result.label2", "不允许上传的文件类型"));
    public final static Result DATA_ERROR = new Result(FLAG_COMMONERR, I18NMessage.get(Result.class,
            "Result.label3", "读取文件数据失败"));
    public final static Result UNLOGINED_ERROR = new Result(FLAG_FATALERR, I18NMessage.get(Result.class,
            "Result.label4", "没有登录"));
    public final static Result EXIST_ERROR = new Result(FLAG_FATALERR, I18NMessage.get(Result.class,
            "Result.label5", "上传文件已经存在"));

    private byte flag;
    private String message;
    private byte[] data;

    public Result(byte flag, String message) {
        this.flag = flag;
        this.message = message;
    }

    public byte[] toByte() {
        // Bytes are built once and cached, so later calls return the same array.
        if (data == null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
            // The flag is the first byte (write keeps the low 8 bits, so -2 becomes 0xFE),
            // followed by the UTF-8 message with no length prefix; FLAG_SUCCESS with "s-bf1.zip"
            // gives 0x01 then 9 bytes.
            baos.write(flag);
            try {
                // A null message throws here and is swallowed, leaving only the flag byte.
                baos.write(message.getBytes("utf-8"));
            } catch (Exception e) {
            }
            data = baos.toByteArray();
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
