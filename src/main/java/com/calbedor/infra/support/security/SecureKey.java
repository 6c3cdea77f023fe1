/*
 * A persisted key record holding a key name, an algorithm, a key size and the Base64 text of an
 * encoded private and public key. Setters take java.security.Key objects and store their encoded
 * bytes as Base64. Getters decode that text back into a DSA private or public key, or into a DES
 * secret key for any other algorithm. Records can be created but not updated. New ones must carry
 * a non-empty name not yet used, which findByName uses to locate them.
 */
package com.calbedor.infra.support.security;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.BASE64DecoderStream;
import com.calbedor.infra.util.BASE64EncoderStream;
import com.calbedor.infra.util.CMyString;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * 系统密钥对象 功能： 包含公私密匙的WCM对象
 */
public class SecureKey extends BaseObj
{
    private static Logger s_logger = Logger.getLogger(SecureKey.class);

    // 一些Java加密算法
    static final String KEYTYPE_DES = "DES";

    /**
     * Package-visible algorithm names; SecureKeyMgr in the same package branches on them, as does
     * decodeKey here.
     */
    static final String KEYTYPE_DSA = "DSA";

    /**
     * 密钥对象唯一标识
     */
    public static final int OBJ_TYPE = 559084253;

    /**
     * 对应于密钥对象的数据库表名
     */
    public static final String DB_TABLE_NAME = "WCMSECUREKEY";

    /**
     * 对应于密钥对象的主键字段名
     */
    public static final String DB_ID_NAME = "SECUREKEYID";

    public int getWCMType()
    {
        return OBJ_TYPE;
    }

    public String getDbTableName()
    {
        return DB_TABLE_NAME;
    }

    public String getIdFieldName()
    {
        return DB_ID_NAME;
    }

    /**
     * 校验密钥对象是否有效
     * <p>
     * 内容：
     * <ol>
     * <li>添加模式下密钥名属性是否得到设置且未被占用</li>
     * </ol>
     */
    public boolean isValid() throws WCMException
    {
        if (isAddMode())
        {
            // KeyName属性用于标志密钥对象,不允许修改,不能为空
            String keyName = getKeyName();
            if (CMyString.isEmpty(keyName))
            {
                throw new WCMException(1106, I18NMessage.get(SecureKey.class, "SecureKey.label1", "属性[KeyName]没有设置"));
            }
            // Uniqueness is checked by a name query before insertion, so a second key with an
            // existing name fails with error 1108.
            if (SecureKey.findByName(keyName) != null)
            {
                throw new WCMException(1108, I18NMessage.get(SecureKey.class, "SecureKey.label2", "系统中已存在名为[") + keyName + I18NMessage.get(SecureKey.class, "SecureKey.label3", "]的SecureKey对象!"));
            }
        }
        return true;
    }

    public static final SecureKey findById(int nIdentity) throws WCMException
    {
        // Zero and negative ids return null without a query.
        if (nIdentity <= 0)
            return null;
        return (SecureKey) findById(SecureKey.class, nIdentity);
    }

    public static final SecureKey createNewInstance() throws WCMException
    {
        return (SecureKey) createNewInstance(SecureKey.class);
    }

    public static final SecureKey findByKey(Object value) throws WCMException
    {
        return (SecureKey) findByKey(SecureKey.class, value);
    }

    public static final SecureKey findByName(String keyName) throws WCMException
    {
        // The name is bound as a search value after CMyString.filterForSQL. If several records
        // match, only the first is returned.
        WCMFilter filter = new WCMFilter(DB_TABLE_NAME, "KEYNAME=?", "");
        filter.addSearchValues(0, CMyString.filterForSQL(keyName));

        SecureKeys keys = new SecureKeys();
        keys.open(filter);

        return keys.isEmpty() ? null : (SecureKey) keys.getAt(0);
    }

    public void update() throws WCMException
    {
        // Every update attempt fails with error 1100, so a key's name, algorithm and key material
        // stay as inserted.
        throw new WCMException(1100, "Unsuport modify");
    }

    public String getKeyName()
    {
        return getPropertyAsString("KEYNAME");
    }

    public boolean setKeyName(String keyName) throws WCMException
    {
        return setProperty("KEYNAME", keyName);
    }

    public String getAlgorithm()
    {
        return getPropertyAsString("ALGORITHM");
    }

    public boolean setAlgorithm(String algorithm) throws WCMException
    {
        return setProperty("ALGORITHM", algorithm);
    }

    public int getKeySize()
    {
        // Returns 0 when KEYSIZE is not set.
        return getPropertyAsInt("KEYSIZE", 0);
    }

    public boolean setKeySize(int iKeySize) throws WCMException
    {
        return setProperty("KEYSIZE", iKeySize);
    }

    /**
     * 取私钥
     * @return Key 私钥java.security.Key对象
     */
    public Key getPrivateKey()
    {
        String encodedKey = getPropertyAsString("PRIVATEKEY");
        return decodeKey(encodedKey, true);
    }

    /**
     * 设置私钥
     * @param key 私钥java.security.Key对象
     * @return boolean 返回是否设置成功
     * @throws WCMException 设置时发生异常
     */
    boolean setPrivateKey(Key key) throws WCMException
    {
        // Package-visible; within this package SecureKeyMgr.save calls it with freshly generated
        // keys. The stored value is Base64 text.
        return setProperty("PRIVATEKEY", encodeKey(key));
    }

    /**
     * 取公钥
     * @return Key 公钥java.security.Key对象
     */
    public Key getPublicKey()
    {
        String encodedKey = getPropertyAsString("PUBLICKEY");
        return decodeKey(encodedKey, false);
    }

    /**
     * 设置公钥
     * @param key 公钥java.security.Key对象
     * @return boolean 返回是否设置成功
     * @throws WCMException 设置时发生异常
     */
    boolean setPublicKey(Key key) throws WCMException
    {
        return setProperty("PUBLICKEY", encodeKey(key));
    }

    private Key decodeKey(String encodedKey, boolean isPrivate)
    {
        try
        {
            // Decoding depends on the algorithm property. A DSA private key is rebuilt from PKCS#8
            // bytes and a public key from X.509 bytes, the formats getEncoded produces for DSA
            // keys. Anything else is wrapped as raw DES key bytes, whichever side was asked for.
            byte[] _encodedKey = BASE64DecoderStream.decode(encodedKey);
            // DSA密钥对：按私钥或公钥的编码格式还原
            if (KEYTYPE_DSA.equals(getAlgorithm()))
            {
                KeyFactory keyFactory = KeyFactory.getInstance(KEYTYPE_DSA);
                return isPrivate ? keyFactory.generatePrivate(new PKCS8EncodedKeySpec(_encodedKey)) : keyFactory.generatePublic(new X509EncodedKeySpec(_encodedKey));
            }
            else
            {
                return new SecretKeySpec(_encodedKey, KEYTYPE_DES);
            }

        }
        catch (Exception ex)
        {
            // Any decoding failure is logged and the method returns null, so callers receive null
            // rather than an exception.
            s_logger.error("decode key failed!", ex);
        }

        return null;
    }

    private String encodeKey(Key key)
    {
        return (new String(BASE64EncoderStream.encode(key.getEncoded())));
    }

    public String toString()
    {
        // Example output: a DES key named k1 gives "k1[Alg-DES]". SecureKeyMgr puts this text in
        // its error messages.
        return getKeyName() + "[Alg-" + getAlgorithm() + "]";
    }

    public static void main(String[] args)
    {
        // Prints the String hash code of the fully qualified class name, labeled OBJ_TYPE.
        System.out.println("OBJ_TYPE:" + "com.calbedor.infra.support.security.SecureKey".hashCode());
    }
}
