/*
 * Builds an encoded registration key from a fixed digit string plus a date formatted as yyyyMMdd,
 * then stores it as the 'XYZ' row for site -1 in the wcmconfig table. RegisterDemo drives the
 * flow: CreateKey splits the text into four-character groups, getKeyNum turns each group into an
 * int, and getDBManager supplies the pooled connection used for the delete-then-insert. The static
 * offset nPart is shared by every full group that CreateKey encodes.
 */
package com.calbedor.infra.util.key;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class CRegister {
    public CRegister() {
    }

    /**
     * CreateKey runs before the try block, so a parse failure inside it propagates unwrapped;
     * inside the try, SQL failures become WCMException code 40 and anything else code 0, each
     * message ending with the last SQL attempted.
     */
    public static void RegisterDemo() throws Exception {
        String sNowDate = CreateKey("1234567890120000" + CMyDateTime.now().dateAdd(2, 3).toString("yyyyMMdd"));
        Connection connection = null;
        java.sql.Statement stat = null;
        String sql = "";

        try {
            connection = getDBManager().getConnection();
            stat = connection.createStatement();
            // Deleting first leaves a single XYZ row for site -1, since the insert that follows
            // always uses ConfigId 88.
            sql = "delete from wcmconfig where siteid=-1 and ckey='XYZ'";
            stat.execute(sql);

            sql = "insert into wcmconfig(ConfigId, CType, CKey, CValue, ENCRYPTED, SITEID)  values(88, 0, 'XYZ',  '" + sNowDate + "', 0, -1 )";
            stat.execute(sql);
        } catch (SQLException sqlException) {
            throw new WCMException(40, I18NMessage.get(CRegister.class, "CRegister.label1", "注册失败.refresh)：SQL=") + sql, sqlException);
        } catch (Exception exception) {
            throw new WCMException(0, I18NMessage.get(CRegister.class, "CRegister.label2", "注册失败：SQL=") + sql, exception);
        } finally {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception closeException) {
                    closeException.printStackTrace();
                }
            }

            if (connection != null) {
                getDBManager().freeConnection(connection);
            }

        }

    }

    // Encodes each '-'-separated segment in groups of four characters as base-36 numbers,
    // each prefixed by two random filler characters.
    protected static String CreateKey(String sValue) {
        int MAXVAL = 4;
        String sKey = "";
        String sLeft = "";
        String sValue1 = new String(sValue + "-");
        int iPos = sValue1.indexOf("-");
        int iCount = 0;
        int iLen = sValue1.length();
        int charnum = 0;

        int i;
        // Each pass takes the text up to the next '-'; the '-' appended to the input guarantees
        // the last segment also ends with one.
        for(int len = 0; len < iLen; len = i + 1) {
            i = sValue1.indexOf("-", len);
            if (i == -1) {
                break;
            }

            String sMultSource = sValue1.substring(len, i);
            charnum = sMultSource.length();
            int leftchars = charnum % MAXVAL;
            int parts = charnum / MAXVAL;

            for(int j = 0; j < parts; ++j) {
                String sPartValue = sMultSource.substring(j * MAXVAL, (j + 1) * MAXVAL);
                String sTmpLeft = Integer.toString((int)(1000.0 * Math.random()), 36);
                // Padding with "QZ" guarantees two filler characters even when the random value
                // has one base-36 digit, e.g. 5 gives "5QZ" and the filler "5Q".
                sTmpLeft = sTmpLeft + "QZ";
                sKey = sKey + sTmpLeft.substring(0, 2);
                int iPartValue = getKeyNum(sPartValue);
                // Full groups are offset by nPart before conversion, e.g. "1234" becomes 16234,
                // written as "ciy" and later uppercased to "CIY".
                String sTemp = Integer.toString(iPartValue + nPart, 36);
                sKey = sKey + sTemp + "-";
            }

            if (leftchars > 0) {
                String sTmpLeft = sMultSource.substring(charnum - leftchars, charnum);
                // A trailing group shorter than four characters takes its filler from 0..99
                // instead of 0..999 and is converted without the nPart offset.
                String sTmpLeftIn = Integer.toString((int)(100.0 * Math.random()), 36);
                sTmpLeftIn = sTmpLeftIn + "QZ";
                sKey = sKey + sTmpLeftIn.substring(0, 2);
                int iPartValue = getKeyNum(sTmpLeft);
                String sTemp = Integer.toString(iPartValue, 36);
                sKey = sKey + sTemp + "-";
            }
        }

        sKey = sKey.toUpperCase();
        // Drops the '-' written after the final group.
        sKey = sKey.substring(0, sKey.length() - 1);
        return sKey;
    }

    /**
     * Offset added to every full four-character group before its base-36 conversion.
     */
    private static int nPart = 15000;

    // Parses the value as a decimal number after stripping leading zeros.
    protected static int getKeyNum(String sSourceProp) {
        String sVal = new String(sSourceProp);

        // Strips zeros one at a time; an all-zero value returns 0 at its last digit, e.g. "0000"
        // gives 0 while "0012" parses "12".
        while (sVal.charAt(0) == '0' && sVal.length() > 0) {
            if (sVal.length() == 1) {
                return 0;
            }

            sVal = sVal.substring(1, sVal.length());
        }

        // Any non-digit character makes parseInt throw NumberFormatException.
        int intVal = Integer.parseInt(sVal);
        return intVal;
    }

    protected static DBManager getDBManager() throws WCMException {
        DBManager m_DBManager = DBManager.getDBManager();
        // Returns the shared manager only when it exists and is started; otherwise throws
        // WCMException code 10.
        if (m_DBManager != null && m_DBManager.isStarted()) {
            if (!m_DBManager.isStarted()) {
                throw new WCMException(10, I18NMessage.get(CRegister.class, "CRegister.label4", "DBManaer没有启动！"));
            } else {
                return m_DBManager;
            }
        } else {
            throw new WCMException(10, I18NMessage.get(CRegister.class, "CRegister.label3", "DBManaer配置不正确！"));
        }
    }
}
