package com.calbedor.infra.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.apache.log4j.Logger;

/**
 * 生成 {@link CMySign} 使用的一对签名密钥，分别写入私钥文件与公钥文件
 */
public class CMyKeyGenerator {

	private static final Logger logger = Logger.getLogger(CMyKeyGenerator.class);

	/**
	 * 生成新的密钥对（覆盖原有的文件）；失败时记录日志并返回 false
	 */
	public static boolean generatorKey(String _sPrivateKeyFile, String _sPublicKeyFile) {
		try {
			// The key size set here fixes the signature length: 2048 bits gives 256-byte
			// signatures.
			KeyPairGenerator generator = KeyPairGenerator.getInstance(CMySign.KEY_ALGORITHM);
			generator.initialize(CMySign.KEY_SIZE);
			KeyPair pair = generator.generateKeyPair();
			// getEncoded gives PKCS#8 for the private key and X.509 for the public key, the
			// formats CMySign reads. The private file is written first, so a failed public write
			// leaves a new private key with the old public one.
			write(_sPrivateKeyFile, pair.getPrivate().getEncoded());
			write(_sPublicKeyFile, pair.getPublic().getEncoded());
			return true;
		} catch (GeneralSecurityException ex) {
			logger.error("can not generate keys", ex);
		} catch (IOException ex) {
			logger.error("can not write key files [" + _sPrivateKeyFile + "], [" + _sPublicKeyFile + "]", ex);
		}
		return false;
	}

	private static void write(String _sFile, byte[] _key) throws IOException {
		File file = new File(_sFile);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(_key);
		} finally {
			out.close();
		}
	}
}
