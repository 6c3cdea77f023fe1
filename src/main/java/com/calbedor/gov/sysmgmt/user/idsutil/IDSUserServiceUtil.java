/*
 * Sends signed, encrypted POST requests to a remote identity service and decodes its replies.
 * sendRequest and idsLogout each put a method name into a service URL template and add the app
 * name, plus an optional manage tag and secret key. They join the caller's parameters into a
 * key=value string and send, as the "data" parameter, an MD5 digest of that string joined to its
 * Base64-then-DES encrypted form. decodeResponse reverses the encryption on a reply using the same
 * secret key. All settings are static values read from application properties once, when the class
 * loads.
 */
package com.calbedor.gov.sysmgmt.user.idsutil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calbedor.infra.util.CMyString;
import com.calbedor.support.ApplicationProperties;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;
import org.apache.soap.encoding.soapenc.Base64;

/**
 * ids通信工具类
 */
public class IDSUserServiceUtil {
	private static final Logger logger = Logger.getLogger(IDSUserServiceUtil.class);
	/**
	 * Server URL, app name and secret key are read once at class load and stay fixed for the life
	 * of the class.
	 */
	private static final String IDS_URL = ApplicationProperties.get("ids.server.url");
	private static final String IDS_BASIC_SERVICE_URL = "/service?idsServiceType=remoteapi&type=json&method=####";
	private static String IDS_REQUEST_URL = IDS_URL + IDS_BASIC_SERVICE_URL;
	private static final String IDS_APPNAME_VALUE = ApplicationProperties.get("agent.name");
	private static final String IDS_APPNAME = "appName";
	private static final String REPLACE_TOKEN = "####";
	private static final String SECRET_KEY = ApplicationProperties.get("ids.secret.key");

	/**
	 * 
	 * 发送http请求给ids
	 * @param method ：将要调用的method
	 * @param paramMap ：参数名-参数值 的map.不包含appName参数
	 * @param managerOper :manage接口
	 * @param isAdmin ：是否统一提供管理密钥
	 * @return 返回json 字符串，需要调用者自己调用{@link IDSUserServiceUtil#decodeResponse(String)}方法进行转换
	 * @throws Exception 
	 */
	public static String sendRequest(String method, Map<String, String> paramMap,
			String managerOper, boolean isAdmin) throws Exception {
		//将请求的method替换到request uri中
		String requestUrl = IDS_URL + IDS_BASIC_SERVICE_URL;
		// The "####" token becomes the method name, so "qApplications" gives a URL ending in
		// "&method=qApplications".
		requestUrl = CMyString.replaceStr(requestUrl, REPLACE_TOKEN, method);
		PostMethod methodPost = new PostMethod(requestUrl);
		logger.info("请求的URL："+requestUrl);
		methodPost.addParameter(IDS_APPNAME, IDS_APPNAME_VALUE);
		// The manage tag is sent only when non-empty; null and "" both skip it, as the main
		// method's "" shows.
		if (!CMyString.isEmpty(managerOper)) {
			methodPost.addParameter("manageServiceTag", managerOper);
		}
		if (isAdmin) {
			methodPost.addParameter("secretKey", SECRET_KEY);
		}
		//拼接原始请求字符串
		String data = "";
		// Entries are joined in the map's iteration order, so the digest depends on that order; an
		// empty map leaves data as "".
		for(Entry<String, String> entry : paramMap.entrySet()){
			data += entry.getKey()+"="+entry.getValue()+"&";
		}
		// Drops the trailing '&': entries a=1 then b=2 give "a=1&b=2&", then "a=1&b=2".
		if (!data.isEmpty()) {
			data = data.substring(0, data.length()-1);
		}
		// The digest is taken over the plain joined string, before the Base64 and DES steps.
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(data.getBytes("UTF-8"));
		byte[] digestByte = md.digest();
		//生成签名
		String digest = DesEncryptUtil.toString(digestByte);
		//对参数做base64 encode
		String base64Encoded = new String(Base64.encode(data.getBytes("UTF-8")));
		//对参数做DES encode
		String dataAfterDESEncode = DesEncryptUtil.encryptToHex(base64Encoded.getBytes("UTF-8"), SECRET_KEY);
		//拼接签名和api
		String finalData = digest +"&"+dataAfterDESEncode;
		System.err.println(finalData);
		// The field is the digest, "&", then the DES ciphertext; decodeResponse splits replies on
		// the same separator.
		methodPost.addParameter("data", finalData);
		HttpClient httpClient = new HttpClient();
		
		logger.info("发送给ids的请求信息："+methodPost.getName()+"|"+methodPost.getPath()+"|"+methodPost.getQueryString()+"|"+methodPost.getURI()+"||");
		NameValuePair[] nameValuePairs = methodPost.getParameters();
		String keyValue = "";
		// Builds one log line of every parameter, with the secretKey value masked.
		for (int i = 0; i < nameValuePairs.length; i++) {
			//管理密钥不写入日志
			String paramValue = "secretKey".equals(nameValuePairs[i].getName()) ? "******" : nameValuePairs[i].getValue();
			keyValue += "["+nameValuePairs[i].getName()+":"+paramValue+"],";
		}
		if (!keyValue.isEmpty()) {
			keyValue = keyValue.substring(0, keyValue.length()-1);
		}
		logger.info("发送的ids请求参数信息"+keyValue);
		httpClient.executeMethod(methodPost);
		// The raw body is returned undecoded; callers pass it to decodeResponse.
		String response = new String(methodPost.getResponseBody(), "utf-8");
		return response;
	}

	/**
	 * 
	 * 将ids返回的响应解析，得到原始数据，不包括api加密的digest
	 * @param responsePost :ids返回request的报文。Response请求
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String decodeResponse(String responsePost)
			throws UnsupportedEncodingException {
		logger.info("ids返回的原始数据："+responsePost);
		String[] digestAndResult = CMyString.split(responsePost, "&");
		// Field 1 holds the ciphertext and field 0 is never checked. A reply with fewer than two
		// fields raises UnsupportedEncodingException, which here means the reply could not be
		// parsed.
		if (digestAndResult.length >= 2) {
			String result = digestAndResult[1];
			String afterDESResult = DesEncryptUtil.decrypt(result, SECRET_KEY);
			// Undoes the request encoding in reverse order: DES decrypt, then Base64 decode, then
			// read the bytes as UTF-8.
			return new String(Base64.decode(afterDESResult), "UTF-8");
		} else {
			throw new UnsupportedEncodingException("ids返回的数据无法正确解析！");
		}
	}
	
	/**
	 * Encodes data the same way as sendRequest but targets the SSO service via serviceName. It
	 * sends the app name as "coAppName" and writes no parameter log.
	 */
	public static String idsLogout(String method, Map<String, String> paramMap,
			String managerOper, boolean isAdmin) throws Exception {
		//将请求的method替换到request uri中
		String requestUrl = IDS_URL + "/service?idsServiceType=httpssoservice&type=json&serviceName=####";
		requestUrl = CMyString.replaceStr(requestUrl, REPLACE_TOKEN, method);
		PostMethod methodPost = new PostMethod(requestUrl);
		System.err.println(requestUrl);
		methodPost.addParameter("coAppName", IDS_APPNAME_VALUE);
		if (!CMyString.isEmpty(managerOper)) {
			methodPost.addParameter("manageServiceTag", managerOper);
		}
		if (isAdmin) {
			methodPost.addParameter("secretKey", SECRET_KEY);
		}
		//拼接原始请求字符串
		String data = "";
		for(Entry<String, String> entry : paramMap.entrySet()){
			data += entry.getKey()+"="+entry.getValue()+"&";
		}
		if (!data.isEmpty()) {
			data = data.substring(0, data.length()-1);
		}
		
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(data.getBytes("UTF-8"));
		byte[] digestByte = md.digest();
		//生成签名
		String digest = DesEncryptUtil.toString(digestByte);
		//对参数做base64 encode
		String base64Encoded = new String(Base64.encode(data.getBytes("UTF-8")));
		//对参数做DES encode
		String dataAfterDESEncode = DesEncryptUtil.encryptToHex(base64Encoded.getBytes("UTF-8"), SECRET_KEY);
		//拼接签名和api
		String finalData = digest +"&"+dataAfterDESEncode;
		System.err.println(finalData);
		methodPost.addParameter("data", finalData);
		HttpClient httpClient = new HttpClient();
		httpClient.executeMethod(methodPost);
		String response = new String(methodPost.getResponseBody(), "utf-8");
		return response;
	}

	/**
	 * Requests qApplications with no parameters, decodes the reply and prints its code and the
	 * comma-joined coAppName of each entry in coApps.
	 */
	public static void main(String[] args) throws Throwable {
        Map<String, String> map = new HashedMap();
		String responsePost = sendRequest("qApplications", map,"",false);
		System.err.println(responsePost);
		System.err.println(decodeResponse(responsePost));
		JSONObject jsonObject = JSON.parseObject(decodeResponse(responsePost));
		System.err.println(jsonObject.get("code"));
		String coAppNames = "";
		JSONArray coApps = jsonObject.getJSONArray("coApps");
		for (Object object : coApps) {
			coAppNames += ((JSONObject)object).get("coAppName")+",";
		}
		// Trims the trailing comma; nothing is printed when coApps is empty.
		if (!coAppNames.isEmpty()) {
			System.err.println(coAppNames.substring(0,coAppNames.length()-1));
		}
	}

}
