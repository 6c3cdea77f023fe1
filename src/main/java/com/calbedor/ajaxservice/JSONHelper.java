/*
 * Serializes nested Java values (HashMaps keyed by Strings, Strings, String arrays, key/value
 * String[][] tables and Object arrays) into indented JSON-like text, three spaces per padding
 * level. Three Object dispatchers, toJSON, toSimpleJSON and toSimpleJSON2, choose an overload by
 * runtime type. The map and array writers call back into them for each member, passing a deeper
 * padding. Map keys are upper-cased and left unquoted, while scalar values are turned into
 * strings, quoted and escaped. The toJSON array writer wraps its items in ROOT and ELEMENT blocks
 * with marker comments, while the simple variants emit bare brackets.
 */
package com.calbedor.ajaxservice;

import com.calbedor.infra.I18NMessage;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class JSONHelper
{
    /**
     * Used only by toValueAsJSON to log a length mismatch.
     */
    private static Logger logger = Logger.getLogger(JSONHelper.class);
    
    /**
     * Dispatches on runtime type: a HashMap goes to the map writer, a String to the quoting
     * writer, a String[] to the named NAMES/ELEMENT list writer and a String[][] to the key/value
     * table writer; strPropName only matters for the String and String[] cases.
     */
    public static String toJSON(Object oContent, String strPropName, int iPadding)
    {
        if (oContent instanceof HashMap)
        {
            return toJSON((HashMap)oContent, iPadding);
        }
        else if (oContent instanceof String)
        {
            return toJSON((String)oContent, strPropName, iPadding);
        }
        else if (oContent instanceof String[])
        {
            return toJSON((String[])oContent, strPropName, iPadding);
        }
        else if (oContent instanceof String[][])
        {
            return toJSON((String[][])oContent, iPadding);
        }
        // Any other type, including null and a general Object[] such as a String[][][], yields an
        // empty string.
        return "";
    }

    /**
     * Same dispatch as toJSON(Object, ...), except that a String[] is written by
     * toSimpleJSON(String[], ...) as NAME:[...] on one line rather than in a NAMES/ELEMENT block.
     */
    public static String toSimpleJSON(Object oContent, String strPropName,
            int iPadding)
    {
        if (oContent instanceof HashMap)
        {
            return toJSON((HashMap) oContent, iPadding);
        }
        else if (oContent instanceof String)
        {
            return toJSON((String) oContent, strPropName, iPadding);
        }
        else if (oContent instanceof String[])
        {
            return toSimpleJSON((String[]) oContent, strPropName, iPadding);
        }
        else if (oContent instanceof String[][])
        {
            return toJSON((String[][]) oContent, iPadding);
        }
        return "";
    }
    
    /**
     * Writes the array inside fixed ROOT and ELEMENT wrappers: the braces and ROOT label at
     * iPadding, the ELEMENT label and brackets one level deeper, and each item two levels deeper.
     * For iPadding 0, the ELEMENT line is indented three spaces and items start at padding 2. A
     * null array is treated as empty, giving the wrapper around an empty bracket pair.
     */
    public static String toJSON(Object[] oArrayElemsSet, int iPadding)
    {
        StringBuffer sbTmp = new StringBuffer();
        boolean bIsFirst = true;
        int iLength = oArrayElemsSet == null ? 0 : oArrayElemsSet.length;
        int iCurPadding = iPadding;
        // The two post-increments leave iCurPadding at iPadding + 2, the level passed to each
        // item.
        String strTab = makeTabStr(iCurPadding++);
        String strElemReturnChar = makeTabStr(iCurPadding++);
        sbTmp.append("{/*Root Begin*/\n");
        sbTmp.append(strTab);
        sbTmp.append("ROOT:\n");
        sbTmp.append(strTab);
        sbTmp.append("{/*Element Begin*/\n");
        sbTmp.append(strElemReturnChar);
        sbTmp.append("ELEMENT:");
        sbTmp.append("\n");
        sbTmp.append(strElemReturnChar);
        sbTmp.append("[/*Array Begin*/\n");
        
        
        for (int i = 0; i < iLength; i++)
        {
            String strJSONElem = null;
            // Null items are skipped before the first-item check, so no stray comma is written for
            // them.
            if (oArrayElemsSet[i] == null)
            {
                continue;
            }
            
            if (bIsFirst)
                bIsFirst = false;
            else
            {
                sbTmp.append(",");
                sbTmp.append("\n");
            }
            
            // The item's static type is Object, so this resolves to the Object dispatcher, which
            // picks the writer by runtime type.
            strJSONElem = toJSON(oArrayElemsSet[i], null, iCurPadding);
            sbTmp.append(strJSONElem);
        }
        sbTmp.append("\n");
        sbTmp.append(strElemReturnChar);
        sbTmp.append("]/*Array End*/");
        sbTmp.append("\n");
        sbTmp.append(strTab);
        sbTmp.append("}/*Element END*/");
        sbTmp.append("\n}/*Root End*/");
        return sbTmp.toString();
    }

    public static String toSimpleJSON(Object[] oArrayElemsSet,
            String strPropName, int iPadding)
    {
        StringBuffer sbTmp = new StringBuffer();
        boolean bIsFirst = true;
        int iCurPadding = iPadding + 1;
        String strTab = makeTabStr(iPadding);
        if (strPropName != null && strPropName.length() > 0)
        {
            sbTmp.append(strTab);
            sbTmp.append(strPropName);
            sbTmp.append(":\n");
        }
        sbTmp.append(strTab);
        sbTmp.append("[/*Array " + iPadding + " Begin*/\n");
        for (int i = 0; i < oArrayElemsSet.length; i++)
        {
            String strJSONElem = null;
            if (oArrayElemsSet[i] == null)
            {
                continue;
            }

            if (bIsFirst)
                bIsFirst = false;
            else
            {
                sbTmp.append(",");
                sbTmp.append("\n");
            }

            strJSONElem = toSimpleJSON(oArrayElemsSet[i], null, iCurPadding);
            sbTmp.append(strJSONElem);
        }
        sbTmp.append("\n");
        sbTmp.append(strTab);
        sbTmp.append("]/*Array " + iPadding + " End*/");
        return sbTmp.toString();
    }
    
    /**
     * Returns three spaces per level, so 2 gives six spaces and 0 gives an empty string; the
     * capacity of four per level is only a size hint.
     */
    private static String makeTabStr(int iPadding)
    {
        StringBuffer sbTab = new StringBuffer(4 * iPadding);
        for (int i = 0; i < iPadding; i++)
        {
            sbTab.append("   ");
        }
        return sbTab.toString();
    }
    
    /**
     * Writes an optional indented name, a colon with no space, and the value in double quotes. The
     * name keeps its case here: name Title at padding 1 with value a"b gives    Title:"a\"b". A
     * null value yields an empty string even when a name is given, and iTabLen only sizes the
     * buffer.
     */
    public static String toJSON(String strJavaValue, String strPropName, int iPadding)
    {
        if (strJavaValue == null)
            return "";
        boolean bHasPropName = (strPropName != null && strPropName.length() > 0);
        int iTabLen = 0;
        if (bHasPropName)
            iTabLen = iPadding + strPropName.length() + 1;
        StringBuffer sbTmp = new StringBuffer(strJavaValue.length() + 2
                + iTabLen);
        if (bHasPropName)
        {
            sbTmp.append(makeTabStr(iPadding));
            sbTmp.append(strPropName);
            sbTmp.append(':');
        }
        sbTmp.append('"');
        // A backslash is put before each double quote and backslash. For
        // example, a"b becomes a\"b. A newline or carriage return is written as \n or \r, so no
        // raw line break appears inside the quotes.
        sbTmp.append(strJavaValue.replaceAll("(\"|\\\\)", "\\\\$1").replace("\n", "\\n").replace("\r", "\\r"));
        sbTmp.append('"');
        return sbTmp.toString();
    }
    /**
     * Map writer for toSimpleJSON values. It puts the braces at iPadding and the members one level
     * deeper, in the map's iteration order; each key is cast to String and upper-cased. A null or
     * empty map yields an empty string. A null member value reaches the final branch, whose
     * toString call throws NullPointerException.
     */
    public static String toSimpleJSON(HashMap hashValue, int iPadding)
    {
        if (hashValue == null || hashValue.isEmpty())
            return "";
        String strTab = makeTabStr(iPadding ++);
        String unitProp = null;
        String propName = null;
        
        int iSize = hashValue.size();
        StringBuffer sbTmp = new StringBuffer(iSize * 50 + 6);
        Object oProp = null;
        Iterator itrProp = hashValue.keySet().iterator();
        sbTmp.append(strTab);
        sbTmp.append("{\n");
        boolean bIsFirst = true;
        while (itrProp.hasNext())
        {
            unitProp = (String)itrProp.next();
            oProp = hashValue.get(unitProp);
            // bIsFirst places the ",\n" separator only between members, never before the first
            // one.
            if (bIsFirst)
                bIsFirst = false;
            else
            {
                sbTmp.append(",\n");
            }
            propName = null;
            propName = unitProp.toUpperCase();
            
            // The order of checks matters: String[] and String[][] are also Object[], so they must
            // be tested before the general Object[] branch.
            if (oProp instanceof String[])
            {
                sbTmp.append(toSimpleJSON((String[])oProp, propName, iPadding));
            }
            else if (oProp instanceof HashMap)
            {
                sbTmp.append(makeTabStr(iPadding) + propName + ":\n");
                sbTmp.append(toSimpleJSON((HashMap)oProp, iPadding));
            }
            else if (oProp instanceof String[][])
            {
                sbTmp.append(makeTabStr(iPadding) + propName + ":\n");
                sbTmp.append(toJSON((String[][])oProp, iPadding));
            }
            else if (oProp instanceof Object[])
            {
                sbTmp.append(toSimpleJSON((Object[])oProp, propName, iPadding));
            }
            else
            {
                // Any other value is written through toString and the Object dispatcher, which
                // quotes it, so an Integer 5 under key count becomes COUNT:"5".
                sbTmp.append(toSimpleJSON(oProp.toString(), propName, iPadding));
            }
        }
        sbTmp.append('\n');
        sbTmp.append(strTab);
        sbTmp.append("}");
        return sbTmp.toString();
    }
    
    /**
     * Map writer for the toJSON family: the brace goes at iPadding, keys at iPadding + 1, and
     * nested maps and arrays at iPadding + 2. With iPadding 1, the brace is indented 3 spaces and
     * keys 6, and nested blocks start at padding 3. Keys must be Strings and are upper-cased; a
     * null or empty map yields an empty string.
     */
    public static String toJSON(HashMap hashValue, int iPadding)
    {
        if (hashValue == null || hashValue.isEmpty())
            return "";
        String strTab = makeTabStr(iPadding ++);
        String propItemFormatStr = null;
        String propName = null;
        // After the increment on the line above, this sets iCurPadding to the key level and moves
        // iPadding on to the nested-value level.
        int iCurPadding = iPadding ++;
        int iSize = hashValue.size();
        StringBuffer sbTmp = new StringBuffer(iSize * 50 + 6);
        
        Iterator itrProp = hashValue.keySet().iterator();
        sbTmp.append(strTab);
        sbTmp.append("{\n");
        boolean bIsFirst = true;
        Object oProp = null;
        while (itrProp.hasNext())
        {
            propItemFormatStr = (String)itrProp.next();
            oProp = hashValue.get(propItemFormatStr);
            if (bIsFirst)
                bIsFirst = false;
            else
            {
                sbTmp.append(",\n");
            }
            propName = null;
            propName = propItemFormatStr.toUpperCase();
            
            // Lists are written by the simple list writer as KEY:[...] on one line, not in a
            // KEYS/ELEMENT block.
            if (oProp instanceof String[])
            {
                sbTmp.append(toSimpleJSON((String[])oProp, propName, iCurPadding));
            }
            else if (oProp instanceof HashMap)
            {
                // toJSON(HashMap) takes no property name, so the key is written here
                // first.
                sbTmp.append(makeTabStr(iCurPadding) + propName + ":\n");
                sbTmp.append(toJSON((HashMap)oProp, iPadding));
            }
            else if (oProp instanceof String[][])
            {
                sbTmp.append(makeTabStr(iCurPadding) + propName + ":\n");
                // A String[][] value is written as a raw key/value block under its key line,
                // starting at the nested-value level.
                sbTmp.append(toJSON((String[][])oProp, iPadding));
            }
            else if (oProp instanceof Object[])
            {
                // Object[] values are written inside the ROOT/ELEMENT wrapper, after their
                // key.
                sbTmp.append(makeTabStr(iCurPadding) + propName + ":\n");
                sbTmp.append(toJSON((Object[])oProp, iPadding));
            }
            else
            {
                // Any other value is stringified and quoted at key level, so a Long 7 under key id
                // becomes ID:"7".
                sbTmp.append(toJSON(oProp.toString(), propName, iCurPadding));
            }
        }
        sbTmp.append('\n');
        sbTmp.append(strTab);
        sbTmp.append("}");
        return sbTmp.toString();
    }

    /**
     * Without a name, this writes just the quoted list. With a name, it writes a plural label, a
     * brace block and a singular element label in front of the list. For name test at padding 1:
     * TESTS: and { are indented three spaces, TEST:[...] six, and then the closing } follows at
     * three.
     */
    public static String toJSON(String[] strArrayValue, String strPropName,int iPadding)
    {
        if (strArrayValue == null)
            return "";
        boolean bHasPropName = (strPropName != null && strPropName.length() > 0);
        int iTabLen = 0;
        if (bHasPropName)
            iTabLen = (iPadding + strPropName.length() + 3) * 2;

        int iLength = strArrayValue.length;
        
        StringBuffer sbTmp = null;
        int iSrcLength = iLength * 50;
        iSrcLength += 6 + iTabLen;
        sbTmp = new StringBuffer(iSrcLength);
        String strTabStr = null;
        // set when an enclosing brace was opened and has to be closed again
        boolean bAddBrace = false;
        if (bHasPropName)
        {
            // At padding 0, an outer brace is opened and the padding moves to 1, so the block is
            // indented one level and bAddBrace closes both braces at the end.
            if (iPadding == 0)
            {
                sbTmp.append('{');
                bAddBrace = true;
                iPadding += 1;
            }
            strTabStr = makeTabStr(iPadding++);
            String strTab = makeTabStr(iPadding++);
            String strElementName = strPropName.toUpperCase();
            String strArrayName = strPropName.toUpperCase();
            // nLength holds the code of the name's last character, not a length. When it equals
            // 83, the element name loses its last character and the array name stays as it is.
            // Otherwise the array name gets an S appended, so TEST gives array TESTS and element
            // TEST.
            int nLength = strArrayName.charAt(strArrayName.length() - 1);
            if (nLength == 83)
            {
                strElementName = strElementName.substring(0, strElementName.length() - 1);
            } else {
                strArrayName = strArrayName + 'S';
            }
            sbTmp.append(strTabStr);
            sbTmp.append(strArrayName);
            sbTmp.append(":\n");
            sbTmp.append(strTabStr);
            sbTmp.append("{\n");
            sbTmp.append(strTab);
            sbTmp.append(strElementName);
            sbTmp.append(":");
        }
        
        sbTmp.append( toValueAsJSON(strArrayValue) );
        
        if (bHasPropName)
        {
            sbTmp.append('\n');
            sbTmp.append(strTabStr);
            sbTmp.append('}');
            if (bAddBrace)
            {
                sbTmp.append('}');
            }
        }
        
        return sbTmp.toString();
    }

    /**
     * Builds a one-line bracketed list of quoted, escaped strings with no spaces, skipping null
     * entries: {a, null, b} gives ["a","b"], and an empty or all-null array gives []. The array
     * must not be null.
     */
    private static String toValueAsJSON(String[] strArrayValue)
    {
        int iSrcLength = (strArrayValue.length * 50) + 6;
        StringBuffer sbTmp = new StringBuffer(iSrcLength);
        sbTmp.append("[");
        boolean bIsFirst = true;
        for (int i = 0; i < strArrayValue.length; i++)
        {
            if (strArrayValue[i] == null) {
                continue;
            }
            if (bIsFirst)
            bIsFirst = false;
            else
            sbTmp.append(",");
            sbTmp.append(toJSON(strArrayValue[i], null, 0));
        }
        sbTmp.append("]");

        int iBufLength = sbTmp.length();
        int iRealLength = sbTmp.toString().length();
        if (iBufLength > iRealLength) {
            logger.warn("sbResult.length[" + iBufLength + "]>real.length[" + iRealLength + "]");
            return sbTmp.toString();
        } else {
            return sbTmp.toString();
        }
    }
    
    /**
     * Writes the indentation, then an optional upper-cased NAME: and the list on the same line,
     * with no braces. Name ids at padding 1 on {x} gives    IDS:["x"]. A null array yields an
     * empty string.
     */
    public static String toSimpleJSON(String[] strArrayValue, String strPropName, int iPadding)
    {
        if (strArrayValue == null)
            return "";
        boolean bHasPropName = (strPropName != null && strPropName.length() > 0);
        int iTabLen = 0;
        if (bHasPropName)
            iTabLen = (iPadding + strPropName.length() + 3) * 2;
        
        String strTab = null;
        int iLength = strArrayValue.length;
        int iSrcLength = iLength * 50 + 6 + iTabLen;
        StringBuffer sbTmp = new StringBuffer(iSrcLength);
        sbTmp.append(makeTabStr(iPadding ++));
        if (bHasPropName)
        {
            if (iPadding == 0)
            {
                sbTmp.append('{');
                iPadding += 1;
            }
            sbTmp.append(strPropName.toUpperCase());
            sbTmp.append(":");
        }
        sbTmp.append(toValueAsJSON(strArrayValue));
        
        return sbTmp.toString();
    }

    /**
     * Writes each row as key : value between braces at iPadding, with rows one level deeper. Row
     * element 0 is written raw, neither quoted nor upper-cased; element 1 is quoted, and further
     * elements are ignored. Row {Prop1, x} at padding 0 gives {, then    Prop1 : "x", then },
     * followed by a trailing newline that the other writers do not add.
     */
    public static String toJSON(String[][] strHashValue, int iPadding)
    {
        if (strHashValue == null) return "";
        String strTab = makeTabStr(iPadding ++);
        String strInneretTab = makeTabStr(iPadding ++);
        int iSize = strHashValue.length;
        StringBuffer sbTmp = new StringBuffer(iSize * 50 + 6);
        sbTmp.append(strTab);
        sbTmp.append("{\n");
        boolean bIsFirst = true;
        for (int i = 0; i < strHashValue.length; i++)
        {
            // Null rows and rows with fewer than two entries are skipped, so a one-element row
            // adds nothing.
            if (strHashValue[i] == null || strHashValue[i].length < 2) continue;
            
            if (bIsFirst)
                bIsFirst = false;
            else
            {
                sbTmp.append(",\n");
            }
            
            sbTmp.append(strInneretTab);
            sbTmp.append(strHashValue[i][0]);
            sbTmp.append(" : ");
            sbTmp.append(toJSON(strHashValue[i][1], null, 0));
        }
        sbTmp.append('\n');
        sbTmp.append(strTab);
        sbTmp.append("}");
        sbTmp.append('\n');
        return sbTmp.toString();
    }
    
	/**
	 * Like toSimpleJSON(HashMap, ...), but a null or empty map yields {} rather than an empty
	 * string. It has no String[][] branch: such a value is an Object[] and is written row by row
	 * as simple lists by toSimpleJSON2(Object[], ...).
	 */
	public static String toSimpleJSON2(HashMap hashValue, int iPadding)
    {
        if (hashValue == null || hashValue.isEmpty())
            return "{}";
        String strTab = makeTabStr(iPadding ++);
        String unitProp = null;
        String propName = null;
        
        int iSize = hashValue.size();
        StringBuffer sbTmp = new StringBuffer(iSize * 50 + 6);
        Object oProp = null;
        Iterator itrProp = hashValue.keySet().iterator();
        sbTmp.append(strTab);
        sbTmp.append("{\n");
        boolean bIsFirst = true;
        while (itrProp.hasNext())
        {
            unitProp = (String)itrProp.next();
            oProp = hashValue.get(unitProp);
            if (bIsFirst)
                bIsFirst = false;
            else
            {
                sbTmp.append(",\n");
            }
            propName = null;
            propName = unitProp.toUpperCase();
            
            if (oProp instanceof String[])
            {
                sbTmp.append(toSimpleJSON((String[])oProp, propName, iPadding));
            }
            else if (oProp instanceof HashMap)
            {
                sbTmp.append(toSimpleJSON2((HashMap)oProp, iPadding));
            }
            else if (oProp instanceof Object[])
            {
                sbTmp.append(toSimpleJSON2((Object[])oProp, propName, iPadding));
            }
            else
            {
                // This resolves to the Object dispatcher, which hands the String to toJSON(String,
                // ...), so the value is quoted with the upper-cased key as its name.
                sbTmp.append(toSimpleJSON2(oProp.toString(), propName, iPadding));
            }
        }
        sbTmp.append('\n');
        sbTmp.append(strTab);
        sbTmp.append("}");
        return sbTmp.toString();
    }
    
    /**
     * Same shape as toSimpleJSON(Object[], ...) but with plain [ and ] and no marker comments;
     * items go one level deeper through the toSimpleJSON2 dispatcher. The array must not be null.
     */
    public static String toSimpleJSON2(Object[] oArrElems, String strPropName, int iPadding)
    {
        StringBuffer sbTmp = new StringBuffer();
        boolean bIsFirst = true;
        int iCurPadding = iPadding + 1;
        String strTab = makeTabStr(iPadding);
        if (strPropName != null && strPropName.length() > 0)
        {
            sbTmp.append(strTab);
            sbTmp.append(strPropName);
            sbTmp.append(":\n");
        }
        sbTmp.append(strTab);
        sbTmp.append("[\n");
        for(int i = 0; i < oArrElems.length; i++)
        {
            if (oArrElems[i] == null) continue;
            
            if (bIsFirst)
                bIsFirst = false;
            else
            {
                sbTmp.append(",");
                sbTmp.append("\n");
            }
            
            sbTmp.append(toSimpleJSON2(oArrElems[i], null, iCurPadding));
        }
        sbTmp.append("\n");
        sbTmp.append(strTab);
        sbTmp.append("]");
        return sbTmp.toString();
    }
    
    /**
     * A HashMap is sent to the toJSON map writer, not to toSimpleJSON2(HashMap, ...). String[] is
     * tested before Object[] so lists stay on one line, and any other Object[], such as a
     * String[][] row set, becomes a nested bracket list. Other types, including null, give an
     * empty string.
     */
    public static String toSimpleJSON2(Object oContent, String strPropName, int iPadding)
    {
        if (oContent instanceof HashMap)
        {
            return toJSON((HashMap)oContent, iPadding);
        }
        else if (oContent instanceof String)
        {
            return toJSON((String)oContent, strPropName, iPadding);
        }
        else if (oContent instanceof String[])
        {
            return toSimpleJSON((String[])oContent, strPropName, iPadding);
        }
        else if(oContent instanceof Object[])
        {
        	return toSimpleJSON2((Object[])oContent, strPropName, iPadding);
        }
        else
        	return "";
    }
    
    /**
     * Prints sample output of the writers for String[][] tables, a map holding strings and a list,
     * named and unnamed lists, and maps whose value is a String[][] or a String[][][].
     */
    public static void main(String[] args)
    {
        String[][] strURLs = new String[2][];
        strURLs[0] = new String[] { "Prop1", I18NMessage.get(JSONHelper.class,"JSONHelper.label1","中文") };
        strURLs[1] = new String[] { "Pro2", I18NMessage.get(JSONHelper.class,"JSONHelper.label2","中文2") };
        System.out.println(JSONHelper.toJSON(strURLs, 0));
        System.out.println(JSONHelper.toJSON(strURLs, 1));
        HashMap hashProps = new HashMap(3);
        // The sample text holds double quotes and line breaks to exercise the escaping in
        // toJSON(String, ...).
        hashProps.put("Prop1",I18NMessage.get(JSONHelper.class,"JSONHelper.label3","测试\n\rfdfdsfdsfsdafdsf\")dfadfdfads\"dfdsfa\ndfdasfdsfdsf\r\ndfasfsdfds\"fdaf"));
        hashProps.put("Prop3",I18NMessage.get(JSONHelper.class,"JSONHelper.label4","测试2"));
        String[] strArrayPropValues = {"Prop1",I18NMessage.get(JSONHelper.class,"JSONHelper.label5","测试")};
        hashProps.put("ArrayProp4",strArrayPropValues);
        System.out.println(JSONHelper.toJSON(hashProps, 1));
        String[] userProps = {"Prop1",I18NMessage.get(JSONHelper.class,"JSONHelper.label5","测试")};
        System.out.println(JSONHelper.toJSON(userProps, null, 0));
        System.out.println(JSONHelper.toJSON(userProps, "test", 1));
        
        String[][] strHash = new String[2][];
        strHash[0] = new String[] { "Prop1", I18NMessage.get(JSONHelper.class,"JSONHelper.label5","测试")};
        strHash[1] = new String[] { I18NMessage.get(JSONHelper.class,"JSONHelper.label6","天啊"), I18NMessage.get(JSONHelper.class,"JSONHelper.label7","我是二维的")};
        HashMap map = new HashMap(1);
        map.put("URLS", strHash);
        System.out.println(JSONHelper.toSimpleJSON(map,0));
        System.out.println(JSONHelper.toSimpleJSON2(map,0));
        
        String[][][] strArrayArray = new String[2][][];
        // The second row has a single entry. Under toSimpleJSON, it reaches toJSON(String[][],
        // ...) through the Object[] branches and is skipped there, while toSimpleJSON2 writes it
        // as a one-item list.
        strArrayArray[0] = new String[][]{{"Prop1", "HAHAHA"}, {I18NMessage.get(JSONHelper.class,"JSONHelper.label5","测试")}};
        strArrayArray[1] = new String[][]{{ I18NMessage.get(JSONHelper.class,"JSONHelper.label6","天啊"), "009"}, { I18NMessage.get(JSONHelper.class,"JSONHelper.label7","我是二维的"), "good"}};
        
        map = new HashMap(1);
        map.put("URLS", strArrayArray);
        System.out.println(JSONHelper.toSimpleJSON(map,0));
        System.out.println(JSONHelper.toSimpleJSON2(map,0));
    }
}
