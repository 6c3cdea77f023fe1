/*
 * Generates, stores, looks up and exports keys, and uses them to encrypt, decrypt, sign and verify
 * byte arrays. The crypto operations first find the SecureKey by name and fail with error 200006
 * when it is absent. They then check the algorithm: DES keys only encrypt and decrypt, DSA keys
 * only sign and verify. For DES, save stores the same generated secret key in both the private and
 * public slots. That is why encrypt can use getPublicKey and decrypt getPrivateKey with one key.
 */
package com.calbedor.infra.support.security;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.BASE64DecoderStream;
import com.calbedor.infra.util.CMyFile;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * 提供加密相关能力的类
 * 功能：
 *    密钥的产生、保存、导出
 *    通过密钥对信息的加密、解密、签名与校验
 */
public class SecureKeyMgr
{
    public SecureKeyMgr()
    {
    }

    /**
     * 对指定内容进行加密
     * @param keyName 加密使用的密钥名称(SecureKey)
     * @param cleartextBytes 原始数据的字节数组
     * @return byte[] 加密后的字节数组
     * @exception WCMException 加密失败报出异常
     */
    public byte[] encrypt(String keyName, byte cleartextBytes[]) throws WCMException
    {
        SecureKey _secureKey = SecureKey.findByName(keyName);
        // 密钥不存在
        assertNotNull(_secureKey, keyName);

        // Any algorithm other than DES, such as a DSA key, is rejected with error 10 before a
        // cipher is built.
        String alg = _secureKey.getAlgorithm();
        // 只有对称加密密钥才能够进行加密操作
        if (!SecureKey.KEYTYPE_DES.equals(alg))
            throw new WCMException(10, I18NMessage.get(SecureKeyMgr.class, "SecureKeyMgr.label1", "加密失败,不是有效的加密密钥[")+_secureKey+"]!");

        // Cipher.getInstance with the bare name DES uses the provider's default mode and padding,
        // and decrypt names it the same way to reverse it. Any JCE failure is wrapped as error
        // 1100.
        try
        {
            // Cipher负责完成加密或解密工作，基于DES
            Cipher c = Cipher.getInstance(alg);
            // 用公钥对数据进行加密
            c.init(Cipher.ENCRYPT_MODE, _secureKey.getPublicKey());
            return c.doFinal(cleartextBytes);
        } catch (Exception ex)
        {
            throw new WCMException(1100, I18NMessage.get(SecureKeyMgr.class, "SecureKeyMgr.label2", "加密失败!"), ex);
        }
    }

    /**
     * 对指定内容进行解密
     * @param keyName 加密用的密钥名称(SecureKey)
     * @param encryptedBytes 原始数据的字节数组
     * @return byte[] 解密后的字节数组
     * @exception WCMException 解密失败报出异常
     */
    public byte[] decrypt(String keyName, byte encryptedBytes[]) throws WCMException
    {
        SecureKey _secureKey = SecureKey.findByName(keyName);
        // 密钥不存在
        assertNotNull(_secureKey, keyName);

        String alg = _secureKey.getAlgorithm();
        // 只有对称加密密钥才能够进行解密操作
        if (!SecureKey.KEYTYPE_DES.equals(alg))
            throw new WCMException(10, I18NMessage.get(SecureKeyMgr.class, "SecureKeyMgr.label3", "解密失败,不是有效的解密密钥[")+_secureKey+"]!");

        try
        {
            Cipher c = Cipher.getInstance(alg);
            // 起用私钥对数据进行解密
            c.init(Cipher.DECRYPT_MODE, _secureKey.getPrivateKey());
            // The key from getPrivateKey is the same DES key that encrypt got from getPublicKey,
            // because save writes one generated key to both properties.
            return c.doFinal(encryptedBytes);
        } catch (Exception ex)
        {
            throw new WCMException(1100, I18NMessage.get(SecureKeyMgr.class, "SecureKeyMgr.label4", "解密失败!"), ex);
        }
    }

    /**
     * 对指定内容进行签名
     * @param keyName 签名用的密钥名称(SecureKey)
     * @param bufferBytes 原始数据的字节数组
     * @return byte[] 签名后的字节数组
     * @exception WCMException 签名失败报出异常
     */
    public byte[] sign(String keyName, byte bufferBytes[]) throws WCMException
    {
        SecureKey _secureKey = SecureKey.findByName(keyName);
        // 密钥不存在
        assertNotNull(_secureKey, keyName);

        String alg = _secureKey.getAlgorithm();
        // 只有DSA密钥才能够进行签名操作
        if (!SecureKey.KEYTYPE_DSA.equals(alg))
            throw new WCMException(10, I18NMessage.get(SecureKeyMgr.class, "SecureKeyMgr.label5", "签名失败,不是有效的签名密钥[")+_secureKey+"]!");

        try
        {
            // Uses the provider's signature algorithm registered under the name DSA. For a DSA
            // record, getPrivateKey decodes PKCS#8 bytes into a private key, which the cast relies
            // on.
            Signature sig = Signature.getInstance(alg);
            // 用私钥初始化签名
            sig.initSign((PrivateKey) _secureKey.getPrivateKey());
            sig.update(bufferBytes);
            return sig.sign();
        } catch (Exception ex)
        {
            throw new WCMException(1100, I18NMessage.get(SecureKeyMgr.class, "SecureKeyMgr.label6", "签名失败!"), ex);
        }
    }

    /**
     * 对签名后的内容进行校验
     * @param keyName 签名用的密钥名称(SecureKey)
     * @param bufferBytes 原始数据的字节数组
     * @param signatureBytes 签名的字节数组
     * @return boolean 签名是否有效
     * @exception WCMException 校验失败报出异常
     */
    public boolean verify(String keyName, byte bufferBytes[], byte signatureBytes[])
            throws WCMException
    {
        SecureKey _secureKey = SecureKey.findByName(keyName);
        // 密钥不存在
        assertNotNull(_secureKey, keyName);

        Key _key = _secureKey.getPublicKey();
        // Unlike sign, the algorithm is read from the decoded public key, not from the stored
        // property. A DES record decodes to a key whose algorithm is DES and is rejected here.
        String alg = _key.getAlgorithm();
        // 只有DSA密钥才能够进行校验操作
        if (!SecureKey.KEYTYPE_DSA.equals(alg))
            throw new WCMException(10, I18NMessage.get(SecureKeyMgr.class, "SecureKeyMgr.label7", "校验签名失败,不是有效的签名密钥[")+_secureKey+"]!");

        try
        {
            Signature sig = Signature.getInstance(alg);
            // 用公钥初始化校验
            sig.initVerify((PublicKey) _key);
            sig.update(bufferBytes);
            // Returns false when the signature does not match. Failures such as malformed
            // signature bytes or provider errors become error 1100.
            return sig.verify(signatureBytes);
        } catch (Exception ex)
        {
            throw new WCMException(1100, I18NMessage.get(SecureKeyMgr.class, "SecureKeyMgr.label8", "校验签名失败!"), ex);
        }
    }

    /**
     * 生成密钥并将密钥信息保存入系统
     * @param newSecureKey 系统密钥对象
     * @return SecureKey 新建后的WCM对象
     * @throws WCMException 新建SecureKey对象发生异常
     */
    public SecureKey save(SecureKey newSecureKey) throws WCMException
    {
        // Only objects not yet stored may be saved, matching SecureKey.update, which always
        // refuses changes.
        if (newSecureKey.isAddMode() == false)
            throw new WCMException(1100, I18NMessage.get(SecureKeyMgr.class, "SecureKeyMgr.label9", "不能修改SecureKey对象!"));
        String alg = newSecureKey.getAlgorithm();

        if (SecureKey.KEYTYPE_DES.equals(alg))
        {
            try
            {
                KeyGenerator kg = KeyGenerator.getInstance(alg);
                // The stored KEYSIZE is passed straight to the generator, for example 56 for DES.
                // An unset size reads as 0.
                kg.init(newSecureKey.getKeySize());

                // 为对称加密密钥设置密钥对象
                SecretKey desKey = kg.generateKey();
                newSecureKey.setPrivateKey(desKey);
                // One symmetric key fills both slots, so the record holds identical private and
                // public text.
                newSecureKey.setPublicKey(desKey);
            }
            catch (NoSuchAlgorithmException ex)
            {}
        }
        else if (SecureKey.KEYTYPE_DSA.equals(alg))
        {
            try
            {
                // 用对应的密钥产生器初始化密钥产生器组件
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg);
                // The key size in bits, for example 1024, initializes the pair generator. The pair
                // is then stored as a PKCS#8 private and an X.509 public encoding.
                kpg.initialize(newSecureKey.getKeySize());

                /**
                 * 用密钥产生器生成密钥对象,包含公钥与私钥
                 */
                KeyPair desKey = kpg.generateKeyPair();

                // 为公私密钥设置密钥对象
                newSecureKey.setPrivateKey(desKey.getPrivate());
                newSecureKey.setPublicKey(desKey.getPublic());
            }
            catch (NoSuchAlgorithmException ex)
            {}
        }
        else
        {
            // Any algorithm other than DES or DSA is refused with error 1104 before anything is
            // inserted.
            throw new WCMException(1104, I18NMessage.get(SecureKeyMgr.class, "SecureKeyMgr.label10", "不被支持的算法[")+alg+"]!");
        }

        // 将密钥保存入数据表
        newSecureKey.insert();
        // insert persists the record, and the same object is returned with its generated keys set.
        return newSecureKey;
    }

    /**
     * 获得SecureKeys
     * @param filter WCMFilter 检索条件
     * @return SecureKeys 检索到的SecureKey对象集合
     * @throws WCMException 检索时,SecureKey对象检索失败
     */
    public SecureKeys getKeys(WCMFilter filter) throws WCMException
    {
        // Delegates the query to SecureKeys.openWCMObjs without adding conditions.
        return SecureKeys.openWCMObjs(filter);
    }

    private void assertNotNull(SecureKey key, String keyName) throws WCMException
    {
        if (key == null)
        {
            // The message embeds the requested name between two localized fragments, so callers
            // see which key was not found.
            throw new WCMException(200006, I18NMessage.get(SecureKeyMgr.class, "SecureKeyMgr.label11", "没有找到[KeyName=")+keyName+I18NMessage.get(SecureKeyMgr.class, "SecureKeyMgr.label12", "]的SecureKey对象!"));
        }
    }

    /**
     * 导出密钥
     *
     * @param strKeyName 密钥名称
     * @param bIsPrivateKey 导出私钥或公钥
     * @return 返回导出密钥文件名称
     * @throws WCMException 密钥不存在或导出失败
     */
    public String exportKey(String strKeyName, boolean bIsPrivateKey) throws WCMException
    {
        SecureKey _secureKey = SecureKey.findByName(strKeyName);
        assertNotNull(_secureKey, strKeyName);

        return exportKey(_secureKey, bIsPrivateKey);
    }

    /**
     * 导出密钥
     *
     * @param nSecureKeyID 密钥ID
     * @param bIsPrivateKey 导出私钥或公钥
     * @return 返回导出密钥文件名称
     * @throws WCMException 密钥不存在或导出失败
     */
    public String exportKey(int nSecureKeyID, boolean bIsPrivateKey) throws WCMException
    {
        // findById returns null for ids of zero or less as well as for unknown ids, and both cases
        // end in error 200006 here.
        SecureKey _secureKey = SecureKey.findById(nSecureKeyID);
        if (_secureKey == null)
        {
            throw new WCMException(200006, I18NMessage.get(SecureKeyMgr.class, "SecureKeyMgr.label13", "没有找到[id=") + nSecureKeyID + I18NMessage.get(SecureKeyMgr.class, "SecureKeyMgr.label14", "]的密钥!"));
        }
        return exportKey(_secureKey, bIsPrivateKey);
    }

    /**
     * 导出密钥到文件，返回文件名称
     */
    private String exportKey(SecureKey _secureKey, boolean bIsPrivateKey) throws WCMException
    {
        FilesMan fm = FilesMan.getFilesMan();
        // The output path comes from FilesMan with the arguments "ST" and "dat". Only the bare
        // file name is returned to the caller.
        String strFileName = fm.getNextFilePathName("ST", "dat");
        FileOutputStream fos = null;
        try
        {
            String strKey = null;
            fos = new FileOutputStream(new File(strFileName));
            if (bIsPrivateKey)
            {
                strKey = _secureKey.getPropertyAsString("PRIVATEKEY");
            }
            else
            {
                strKey = _secureKey.getPropertyAsString("PUBLICKEY");
            }
            // The Base64 property is decoded before writing, so the file holds binary key bytes:
            // PKCS#8 or X.509 for DSA, raw key bytes for DES. Any I/O or decoding failure becomes
            // error 50.
            fos.write(BASE64DecoderStream.decode(strKey));
            fos.close();
        } catch (Exception e)
        {
            throw new WCMException(50, I18NMessage.get(SecureKeyMgr.class, "SecureKeyMgr.label15", "生成密钥文件失败！"), e);
        }
        return CMyFile.extractFileName(strFileName);
    }
}
