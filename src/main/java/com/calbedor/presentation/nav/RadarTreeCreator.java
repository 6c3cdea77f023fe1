/*
 * Builds an XML description of one level of the site and channel tree and returns it either as
 * text scrambled by encode or, for one reserved user name, as plain XML. A caller creates an
 * instance with a user name, a right index, a parent type and a parent id. It may then adjust the
 * root wrapper, encoding and site type through the setters before calling getTreeInfo. A parent id
 * of 0 lists websites, and any other id lists the children of that website or channel. The static
 * ENCODING value is shared by the XML declaration, encode and decode.
 */
package com.calbedor.presentation.nav;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * 站点地图树数据生成
 */

public class RadarTreeCreator {

    private static final char BLANK = ' ';//32
    /**
     * Static, so a change made through setEncoding or getTreeInfo by any instance applies to every
     * instance and to the static encode and decode methods.
     */
    private static String ENCODING = "GBK";//XML树结构编码格式
    private static final String CA_RADAR = "ca_radar_tree";
    /**
     * When the type field equals this value the parent id is looked up as a website; any other
     * value, including null, looks it up as a channel.
     */
    private static final String TYPE_S = "s";//父栏目id的type

    private String userName;//用户名
    /**
     * Passed to AuthServer.hasRight only to fill each channel's addable attribute; it does not
     * decide which channels are listed.
     */
    private int rightIndex;//栏目权限
    private String type;//父栏目id的type
    private int parentId;//父栏目id
    private int siteType = 0;//站点类型
    /**
     * When false, getTreeInfo emits the site or channel elements with no ss or cs wrapper, so the
     * result can hold several top-level elements after the XML declaration. makeTree4Radar ignores
     * this flag.
     */
    private boolean addRoot = true;//是否在外层添加根节点

    /**
     * @param userName   String
     * @param rightIndex int
     * @param type       String
     * @param parentId   int
     */
    public RadarTreeCreator(String userName, int rightIndex, String type,
                            int parentId) {
        this.userName = userName;
        this.rightIndex = rightIndex;
        this.type = type;
        this.parentId = parentId;
    }

    /**
     * 是否在外层添加根节点
     * @param addRoot boolean
     */
    public void setAddRoot(boolean addRoot) {
        this.addRoot = addRoot;
    }

    /**
     * 设置编码
     * @param encoding String
     */
    public void setEncoding(String encoding) {
        ENCODING = encoding;
    }

    /**
     * 设置站点类型
     * @param siteType int
     */
    public void setSiteType(int siteType) {
        this.siteType = siteType;
    }

    /**
     * 获取树结构数据
     * @return String
     * @throws Exception
     */
    public String getTreeInfo() throws Exception { 
        // Reads the configured encoding, falling back to GBK, and stores it in the static ENCODING
        // before any XML is built, so the declaration and the bytes produced by encode agree. A
        // blank value leaves the previous encoding in place.
        String encoding = ConfigServer.getServer().getSysConfigValue("TREE_STRUCTURE_ENCODING", "GBK");
        if(!encoding.trim().equals("")){
            this.setEncoding(encoding);
        }
        // The reserved name skips the user lookup and all right checks and returns unencoded XML
        // from makeTree4Radar.
        if (CA_RADAR.equals(this.userName)) {
            return this.makeTree4Radar();
        }

        User user = User.findByName(this.userName);
        if (user == null) {
            throw new WCMException(200006, "user not found!usernmae=" +
                                           this.userName);
        }

        StringBuffer data = null;
        BaseChannel parent = null;
        // Root level lists websites: with siteType left at 0, site types 0 and 4 are both
        // included, while a positive siteType narrows the query to that single type.
        if (this.parentId == 0) { //find all root channels
            WebSites sites = new WebSites(null);
            WCMFilter filter = new WCMFilter("",
                    "SITETYPE=0 or SITETYPE=4", "");
            if (this.siteType > 0) {
                filter = new WCMFilter("", "SITETYPE=" + this.siteType, "");
            }
            sites.open(filter);

            // The capacity is only a sizing guess of 128 characters for the header plus 256 per
            // entry; the buffer grows if the output is larger.
            data = new StringBuffer(128 + 256 * sites.size());
            data.append("<?xml version=\"1.0\" encoding=\"").append(ENCODING).
                    append("\"?>");
            if (this.addRoot) {
                data.append("<ss>");
            }

            WebSite s = null;
            for (int i = 0, size = sites.size(); i < size; i++) {
                s = (WebSite) sites.getAt(i);
                // Sites are not checked against the user's rights; only null and deleted entries
                // are skipped, and folder is true when the site has at least one child counted for
                // this user.
                if (s == null || s.isDeleted()) {
                    continue;
                }

                data.append("<s n=\"").append(CMyString.filterForXML(s.getName()))
                        .append("\" id=\"").append(s.getId())
                        .append("\" folder=\"").append(s.getChildrenSize(user) > 0)
                        .append("\" type=\"").append(
                                s.getProperty("SITETYPE"))
                        .append("\" />");
            }
            if (this.addRoot) {
                data.append("</ss>");
            }
        } else {
            List list = null;
            if (TYPE_S.equals( this.type)) {
                parent = WebSite.findById( this.parentId);
            } else {
                parent = Channel.findById( this.parentId);
            }
            // A missing or deleted parent leaves list null, which produces the empty cs element in
            // the else branch below.
            if (parent != null && !parent.isDeleted()) {
                list = parent.getAllChildren(null);
            }

            if (list != null) {
                data = new StringBuffer(128 + 256 * list.size());
                data.append("<?xml version=\"1.0\" encoding=\"").append(ENCODING).
                        append("\"?>");
                if (this.addRoot) {
                    data.append("<cs>");
                }

                Channel channel = null;
                for (int i = 0, size = list.size(); i < size; i++) {
                    channel = (Channel) list.get(i);
                    // A channel is listed only if the user holds right index 64 on it; addable
                    // separately reports whether the user holds the right index given to the
                    // constructor.
                    if (channel == null || channel.isDeleted() ||
                        !AuthServer.hasRight(user, channel, 64)) {
                        continue;
                    }

                    data.append("<c n=\"").append(CMyString.filterForXML(channel.getDesc()))
                            .append("\" id=\"").append(channel.getId())
                            .append("\" folder=\"").append(channel.getChildrenSize(user) >
                                                         0)
                            .append("\" type=\"").append(channel.getType())
                            .append("\" addable=\"")
                            .append(AuthServer.hasRight(user, channel,
                                                        this.rightIndex))
                            .append("\" />");
                }
                if (this.addRoot) {
                    data.append("</cs>");
                }
            } else {
                // This empty result is a self-closing cs element even when addRoot is false.
                data = new StringBuffer(128);
                data.append("<?xml version=\"1.0\" encoding=\"").append(ENCODING).
                        append("\"?>");
                data.append("<cs />");
            }
        }

        // Every path that reaches here returns the encoded form, not raw XML.
        return encode(data.toString());
    }

    /**
     * 生成Radar使用的树结构（不做权限过滤，不编码）
     * @return String
     * @throws Exception
     */
    private String makeTree4Radar() throws Exception {
        StringBuffer data = null;
        BaseChannel parent = null;
        // Same walk as getTreeInfo but without rights filtering: child counts use a null user, and
        // the site query uses only siteType, which defaults to 0.
        if (this.parentId == 0) { //find all root channels
            WebSites sites = new WebSites(null);
            WCMFilter filter = new WCMFilter("",
                    "SITETYPE=" + this.siteType, "");
            sites.open(filter);

            data = new StringBuffer(128 + 256 * sites.size());
            data.append("<?xml version=\"1.0\" encoding=\"").append(ENCODING).
                    append("\"?>");
            data.append("<WCMWEBSITES>");

            WebSite s = null;
            for (int i = 0, size = sites.size(); i < size; i++) {
                s = (WebSite) sites.getAt(i);
                if (s == null || s.isDeleted()) {
                    continue;
                }

                data.append("<WCMWEBSITE><PROPERTIES>");
                data.append("<SITEID>").append(s.getId()).append("</SITEID>");
                // Names and descriptions are escaped for XML and then also wrapped in CDATA
                // sections.
                data.append("<SITENAME><![CDATA[")
                        .append(CMyString.filterForXML(s.getName())).append(
                                "]]></SITENAME>");
                data.append("<SITEDESC><![CDATA[")
                        .append(CMyString.filterForXML(s.getDesc())).append(
                                "]]></SITEDESC>");
                data.append("<FOLDER>").append(s.getChildrenSize(null) > 0).append(
                        "</FOLDER>");
                data.append("<TYPE>").append(
                        s.getProperty("SITETYPE")).append(
                        "</TYPE>");

                data.append("</PROPERTIES></WCMWEBSITE>");
            }
            data.append("</WCMWEBSITES>");
        } else {
            List list = null;
            if (TYPE_S.equals(this.type)) {
                parent = WebSite.findById(this.parentId);
            } else {
                parent = Channel.findById(this.parentId);
            }
            if (parent != null && !parent.isDeleted()) {
                list = parent.getAllChildren(null);
            }

            if (list != null) {
                data = new StringBuffer(128 + 256 * list.size());
                data.append("<?xml version=\"1.0\" encoding=\"").append(ENCODING).
                        append("\"?>");
                data.append("<WCMCHANNELS>");

                Channel channel = null;
                for (int i = 0, size = list.size(); i < size; i++) {
                    channel = (Channel) list.get(i);
                    if (channel == null || channel.isDeleted()) {
                        continue;
                    }

                    data.append("<WCMCHANNEL><PROPERTIES>");
                    data.append("<CHANNELID>").append(channel.getId()).append(
                            "</CHANNELID>");
                    data.append("<CHNLNAME><![CDATA[")
                            .append(CMyString.filterForXML(channel.getName()))
                            .append("]]></CHNLNAME>");
                    data.append("<CHNLDESC><![CDATA[")
                            .append(CMyString.filterForXML(channel.getDesc()))
                            .append("]]></CHNLDESC>");
                    data.append("<FOLDER>").append(channel.getChildrenSize(null) >
                                                   0).append("</FOLDER>");
                    data.append("<TYPE>").append(channel.getType()).append(
                            "</TYPE>");
                    data.append("</PROPERTIES></WCMCHANNEL>");
                }
                data.append("</WCMCHANNELS>");
            } else {
                // A missing or deleted parent yields an empty WCMCHANNELS element after the
                // declaration.
                data = new StringBuffer(128);
                data.append("<?xml version=\"1.0\" encoding=\"").append(ENCODING).
                        append("\"?>");
                data.append("<WCMCHANNELS />");
            }
        }

        return data.toString();
    }

    /**
     * 编码：每3个字节拆成4个6位的值，每个值加32（空格）后作为一个字符输出。
     * 不足3个字节的分组以0补齐。
     * @param data String
     * @return String
     * @throws Exception
     */
    static String encode(String data) throws Exception {
        // Null or blank input is rejected with an exception rather than producing an empty result.
        if (null == data || data.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "no need to encode an empty string?");
        }
        // Bytes are taken in the shared ENCODING, so decode must run with the same setting to
        // rebuild the same text.
        byte[] src = data.getBytes(ENCODING);
        StringBuffer sb = new StringBuffer(src.length * 2);
        byte[] cur = new byte[3];//3 bytes a group
        // Each group of up to 3 bytes becomes 4 characters, so the output length is 4 × ceil(n/3);
        // for example 4 input bytes give 8 characters, the last group holding one real byte and
        // two zero bytes.
        for (int i = 0, len = src.length; i < len; i += 3) { //每次作3个字符的编码
            for (int j = 0; j < 3 && i + j < len; j++) { //prevent out of bound
                cur[j] = src[i + j];
            }

            //refer to base64
            //32表示空格 0x20
            int v1 = ((cur[0] >>> 2) & 0x3f) + 32;
            // Together with v1 above, the 24 bits of a group are split into four 6-bit values,
            // each raised by 32 so every output character lies between 32 and 95. Example: bytes
            // 0x41 0x42 0x43 give values 16, 20, 9 and 3, which become the characters 0, 4, ) and
            // #. The masks keep only the intended bits even though Java bytes are signed and widen
            // with sign extension.
            int v2 = ((cur[0] << 4) & 0x30 | (cur[1] >>> 4) & 0x0f) + 32;
            int v3 = ((cur[1] << 2) & 0x3c | (cur[2] >>> 6) & 0x03) + 32;
            int v4 = ((cur[2]) & 0x3f) + 32;

            sb.append((char) v1).append((char) v2).append((char) v3).append((char) v4);

            // Resetting cur matters for the final short group: without it, bytes left over from
            // the previous group would be encoded in place of the zero padding.
            for (int j = 0; j < 3; j++) {
                cur[j] = 0;
            }
        } //for :: i
        return sb.toString();
    }

    /**
     * 按行编码：每行最多45个字节，行首为该行字节数加32的字符，行尾为换行符
     * @param data String
     * @return String
     */
    String standardEncode(String data) {
        // Unlike encode, this uses the platform default charset and prefixes each line with a
        // length character. For 100 bytes the lines hold 45, 45 and 10 bytes, led by characters
        // 77, 77 and 42, and the last line is padded to 12 bytes, giving 16 characters plus the
        // newline.
        byte[] src = data.getBytes();
        StringBuffer sb = new StringBuffer(src.length * 5);
        int pos = 0;//当前已处理的字节数
        int len = src.length;
        int maxLen = 45;//每一行的数据量
        int realMaxLen = 0;//每一行的实际数据量
        for (int i = 0; i < len; i += maxLen) {
            realMaxLen = maxLen + i > len ? len - i : maxLen;
            //每一行多少个字节
            sb.append((char) (realMaxLen + 32));

            // The pos checks stop reading at the end of the data; a partial group keeps zero for
            // the bytes past the end.
            for (int j = 0; j < realMaxLen && pos < len; j += 3) {
                byte a0 = (byte) 0, a1 = 0, a2 = 0;
                a0 = src[pos++];
                if (pos < len) {
                    a1 = src[pos++];
                }
                if (pos < len) {
                    a2 = src[pos++];
                }
                int b0 = (a0 >>> 2) & 0x3f;
                int b1 = (a0 << 4) & 0x30 | (a1 >>> 4) & 0x0f;
                int b2 = (a1 << 2) & 0x3c | (a2 >>> 6) & 0x03;
                int b3 = (a2) & 0x3f;

                sb.append((char) (b0 + 32))
                        .append((char) (b1 + 32))
                        .append((char) (b2 + 32))
                        .append((char) (b3 + 32));
            } //for:: j
            sb.append('\n');
        } //for::i

        return sb.toString();
    }

    /**
     * 解码
     * @param data String
     * @return String
     * @throws Exception
     */
    static String decode(String data) throws Exception {
        if (null == data || data.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "no need to decode an empty string?");
        }

        byte[] src = data.getBytes();
        // Every group written by encode is 4 characters, so input whose byte length is not a
        // multiple of 4 is rejected.
        if (src.length % 4 > 0) {
            throw new IllegalArgumentException("Bad data!");
        }
        byte[] cur = new byte[4];

        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            int v1, v2, v3;
            for (int i = 0, len = src.length; i < len; i += 4) { //每次作4个字符的解码
                for (int j = 0; j < 4; j++) {
                    // Subtracting 32 restores each 6-bit value added by the encoder.
                    cur[j] = (byte) (src[i + j] - 32);
                }
                //refer to base64

                v1 = ((cur[0] << 2) & 0xFC | (cur[1] >>> 4) & 0x03) & 0xFF;
                // Along with v1, the four 6-bit values are packed back into three bytes, and &
                // 0xFF keeps each one in the range 0 to 255.
                v2 = ((cur[1] << 4) & 0xF0 | (cur[2] >>> 2) & 0x0F) & 0xFF;
                v3 = ((cur[2] << 6) & 0xC0 | (cur[3]) & 0x3F) & 0xFF;

                //值为0的字节视为补齐数据，不输出
                out.write(v1);
                // A zero in the second or third position is treated as padding from encode and not
                // written, while a zero in the first position is still written; for the 4-byte
                // example above, the final group yields one byte instead of three.
                if (v2 > 0) {
                    out.write(v2);
                }
                if (v3 > 0) {
                    out.write(v3);
                }

            }
            out.flush();
            // The bytes become text again through the shared ENCODING, which has to match the
            // setting in effect when encode ran.
            return new String(out.toByteArray(), ENCODING);
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        } //try
    }
}
