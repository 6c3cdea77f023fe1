/*
 * Parses a tab-separated text file of hot-word links into a map from the 1-based record number to
 * a list of name, link, flag and title. Each line is checked in order, and the first bad field
 * throws WCMException code 10. Any other failure is wrapped as code 50. Reading stops at the end
 * of the file or at the first empty line. The finally block closes the streams and deletes the
 * file, whether parsing succeeded or failed.
 */
package com.calbedor.components.wcm.contentlink;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 热词txt文件解析器，每行使用tab键分隔热词名称、链接、是否可在子栏目中使用（0或1，可选）和链接标题（可选）.
 */
public class TxtFileParserForContentLink implements IVContentLinkParser {

    @Override
    public Map parse(String filename) throws WCMException {

        BufferedReader reader = null;
        InputStreamReader insr = null;
        InputStream ins = null;

        // 用一个 map 存放最终的结果. key 是一个 Integer, value 是一个 List 对象.
        Map contentLinkMap = new HashMap();
        // A missing path or a directory skips all parsing and leads to the code 10 exception in
        // the else branch.
        FileStore file = new FileService(filename);

        // 不存在这个文件，就抛异常了.
        if (file.exists() && !file.isDirectory()) {
            try {
                // 定义两个流，一个是字节流，一个是字符流.
                ins = file.getInputStream();

                // The encoding is detected from the file name, separately from the stream opened
                // above.
                String encoding = CharsetDetector.detect(filename);
                insr = new InputStreamReader(ins, encoding);

                // 缓存用于提升一行一行读取的性能.
                reader = new BufferedReader(insr);

                // 读取第一行.
                String line = reader.readLine();

                // 第一行为null，意味着，这是一个空文件.
                if (line == null) {
                    throw new WCMException(10,//
                            "无效的输入，它是一个空文件。");
                }

                // 如果读取的是一个UTF-8的文件，去掉文件开头的一个BOM标志
                if (line.length() > 0 && "utf-8".equals(encoding)) {
                    char ch = line.charAt(0);
                    if (ch == '\ufeff' || ch == '\ufffe') {
                        line = line.substring(1);
                    }
                }

                // 用一个正则表达式校验每一行的记录.
                Pattern oPattern = Pattern.compile("^[\u4E00-\u9FA5\\w]+$");
                int i = 0;

                // A line that is empty before trimming ends the loop, so lines after it are
                // ignored. A line of only spaces survives this check, trims to nothing, and then
                // fails the two-field check.
                while (line != null && line.length() > 0) {
                    line = line.trim();
                    // String.split drops trailing empty fields. So a line with two fields gets
                    // flag "0" and an empty title, while an empty flag followed by a title fails
                    // the flag check.
                    String[] sInfo = line.split("\\t");

                    if (sInfo.length < 2) {
                        throw new WCMException(10,//
                                "缺少字段信息,必须输入热词名称和链接！");
                    }

                    String sContentLinkName = sInfo[0];
                    String sContentLinkHttp = sInfo[1];

                    String sBcontainsChildren = "0";
                    if (sInfo.length >= 3) {
                        sBcontainsChildren = sInfo[2];
                    }
                    String sLinkTitle = "";
                    if (sInfo.length > 3) {
                        sLinkTitle = sInfo[3];
                    }
                    if (CMyString.isEmpty(sContentLinkName)
                            || CMyString.isEmpty(sContentLinkHttp)) {
                        throw new WCMException(10,//
                                "热词名称和链接不能为空！");
                    }
                    if (sContentLinkName.length() > 30) {
                        throw new WCMException(10,//
                                "无效的名称.这个名称[" + sContentLinkName + "]太长了.");
                    }
                    if (!oPattern.matcher(sContentLinkName).matches()) {
                        throw new WCMException(10,//
                                "无效的名称.这个名称[" + sContentLinkName + "]包含非法字符.");
                    }
                    if (!(sContentLinkHttp
                            .matches("^http://([\\w-]+\\.)+[\\w-]+(:[0-9]{1,5})?(/[\\w-./?%&=]*)?$"))) {// 匹配连接格式
                        throw new WCMException(10,//
                                "无效的链接.这个名称["
                                        + sContentLinkHttp + "]不符合格式protocol://host:port/path.");
                    }
                    // The flag must be exactly one character, 0 or 1.
                    if (!(sBcontainsChildren.matches("[0-1]{1}"))) {
                        throw new WCMException(10,//
                                "是否可以在子栏目中使用的值["
                                        + sBcontainsChildren + "]无效，合法的格式为0或者1.");
                    }
                    // 构建Value.
                    List infoList = new ArrayList();

                    infoList.add(sContentLinkName);// 热词名称
                    infoList.add(sContentLinkHttp);// 链接地址
                    infoList.add(sBcontainsChildren);// 是否包含子栏目
                    infoList.add(sLinkTitle);

                    // 构建Key.
                    Integer index = new Integer(++i);// 从1开始.

                    contentLinkMap.put(index, infoList);

                    // 读取下一行.
                    line = reader.readLine();
                }

                return contentLinkMap;

            } catch (WCMException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new WCMException(50, "解析文件失败.",
                        ex);
            } finally {
                // Each close is attempted separately and its errors are ignored, so the file is
                // still deleted after a failed close.
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (Exception ex) {}
                }
                if (insr != null) {
                    try {
                        insr.close();
                    } catch (Exception ex) {}
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {}
                }

                // 解析完后，删除该文件.
                file.delete();
            }

        } else {
            throw new WCMException(10, "没有这个文件："
                    + filename);
        }
    }

    /**
     * A standalone check that prints whether a sample address matches a pattern of word
     * characters, dots, slashes and colons; parse does not call it.
     */
    public static void main(String[] args) {

        String regex = "^[\\w.////:]+$";
        System.out.println("http://www.baidu.com".matches(regex));
    }
}
