/*
 * Builds and parses user names that may carry a user-source prefix joined by
 * UserSourceConst.SOURCE_USER_DELIM, and derives user principal names from an LDAP-style base DN.
 * createUserNameBaseSource adds the prefix unless the source counts as internal or the name
 * already holds it. getSourceName and getActualUserName split a prefixed name back at the first
 * delimiter. getUserPrincipalName strips the prefix through getActualUserName, then appends the
 * suffix from getUserPrincipalNameSuffix unless the name already contains the suffix start token.
 * All methods are static and share no state.
 */
package com.calbedor.idm.model.usersource;

import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.util.StringHelper;

public class UserCreator {

	/**
	 * 创建用户名时，非内部用户源的用户名为sourceName + 分隔符 + userName
	 */
	public static String createUserNameBaseSource(String userName, String sourceName) {
		// Sources that isInternalSource accepts (empty, "null" or "ids_internal") leave the name
		// unprefixed.
		if (isInternalSource(sourceName))
			return userName;
		// An empty name skips prefixing and is returned as given.
		if (!StringHelper.isEmpty(userName)) {
			String originalSourceNameToken = new StringBuilder(sourceName).append(UserSourceConst.SOURCE_USER_DELIM).toString();	
			String sourceNameToLowerCaseToken = new StringBuilder(sourceName.toLowerCase()).append(UserSourceConst.SOURCE_USER_DELIM).toString();	
			String sourceNameToUpperCaseToken = new StringBuilder(sourceName.toUpperCase()).append(UserSourceConst.SOURCE_USER_DELIM).toString();	
			
			// The source token may appear anywhere in the name, not only at the start, and only
			// the exact, all-lower and all-upper spellings count, so with source "LDAP" a name
			// holding "Ldap" plus the delimiter still gets prefixed.
			if (userName.indexOf(originalSourceNameToken) < 0 && userName.indexOf(sourceNameToLowerCaseToken) < 0 && userName.indexOf(sourceNameToUpperCaseToken) < 0)
				return new StringBuilder(sourceName).append(UserSourceConst.SOURCE_USER_DELIM).append(userName).toString();
		}
		return userName;
	}

	public static User createNewAdminUser() {
		// Only builds an active user named admin with the same nick name; no other field is set.
		User user = new User();
		user.setUserName("admin");
		user.setNickName("admin");
		user.setActived(true);
		return user;
	}

	/**
	 * 判断是否是空
	 */
	public static boolean isEmptySourceName(String sourceName) {
		// Unlike isInternalSource, "null" is matched ignoring case here and "ids_internal" is not
		// treated as empty.
		if (StringHelper.isEmpty(sourceName) || "null".equalsIgnoreCase(sourceName)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isInternalSource(String sourceName) {
		// "null" is compared case-sensitively here, so "NULL" counts as an external source.
		if(StringHelper.isEmpty(sourceName) || "ids_internal".equals(sourceName) || "null".equals(sourceName)) {
			return true;
		}else {
			return false;
		}
	}
	
	public static boolean hasUserSourceName(String userName) {
		if(StringHelper.isEmpty(userName)) {
			return false;
		}
		int position = userName.indexOf(UserSourceConst.SOURCE_USER_DELIM);
		// A delimiter at index 0 means an empty prefix, which counts as no source name, the same
		// rule getSourceName and getActualUserName use.
		if(position <= 0) {
			return false ;
		}
		return true;
	}
	
	/**
	 * 获取用户名所对应的用户来源，如果用户名中没有用户源前缀，返回ids_internal, 否则返回用户源名，如果用户名为空返回空字符串。
	 */
	public static String getSourceName(String userName) {
		if(StringHelper.isEmpty(userName))
			return "";
		int position = userName.indexOf(UserSourceConst.SOURCE_USER_DELIM);
		
		// Example: a name of "ab" followed by the delimiter and "x" has position 2, giving source
		// "ab".
		if(position <= 0)
			return "ids_internal";
		else
			return userName.substring(0, position);	
	}
	
	public static String getSourceName(User user) {
		String sourceName = user.getSourceName();
		// The user must be non-null; an empty source name maps to "ids_internal".
		if (StringHelper.isEmpty(sourceName))
			sourceName = "ids_internal";
		return sourceName;
	}
	
	/**
	 * 获取去掉用户源前缀后的真实用户名
	 */
	public static String getActualUserName(String userName) {
		if(StringHelper.isEmpty(userName))
			return null;
		int position = userName.indexOf(UserSourceConst.SOURCE_USER_DELIM);
		if(position <= 0){
			return userName;
        } 
		//判断分隔符出现的位置是否在最后,如果是最后，则直接返回原值。
		if(position + UserSourceConst.SOURCE_USER_DELIM.length() == userName.length())
			return userName;
		
		// Only the first delimiter is removed; any later delimiters stay in the result.
		return userName.substring(position + UserSourceConst.SOURCE_USER_DELIM.length(),userName.length());
	}
	
	/**
	 * 获取UserPrincipalName,如果userName中已有后缀开始标识，则直接返回，否则加上由baseDN生成的后缀
	 * @param userName
	 * @param baseDN
	 * @return
	 */
	public static String getUserPrincipalName(String userName,String baseDN){
		// The suffix is built from baseDN even when the user name turns out empty.
		String userPrincipalNameSuffix = getUserPrincipalNameSuffix(baseDN);
		userName = getActualUserName(userName);
		if(null != userName ){
			// The suffix start token is searched anywhere in the name, so a name already holding a
			// suffix is left as it is.
			if(-1 == userName.indexOf(UserSourceConst.USER_PRINCIPAL_NAME_SUFFIX_BEGIN_TOKEN))
				userName = userName + userPrincipalNameSuffix;
		}
		return userName;
	}
	
	/**
	 * userName must be non-null; the cut is made at the first suffix start token.
	 */
	public static String getADUserNameWithOutPrincipalNameSuffix(String userName){
		//如果有后缀开始标识，就返回其之前的部分，如果没有就直接返回。
		if(-1 == userName.indexOf(UserSourceConst.USER_PRINCIPAL_NAME_SUFFIX_BEGIN_TOKEN))
			return userName;
		else
		return userName.substring(0,userName.indexOf(UserSourceConst.USER_PRINCIPAL_NAME_SUFFIX_BEGIN_TOKEN));
	}

	private static String getUserPrincipalNameSuffix(String baseDN) {
		int i;
		//将baseDN中各项"="后的值用"."连接
			String[] principalNameSuffixArray = StringHelper.split(baseDN, ",");
			StringBuffer principalNameSuffixBuf = new StringBuffer(1024);
			for( i = 0; i<principalNameSuffixArray.length; i++){
				// A part without "=" gives indexOf -1, so index 0 keeps the whole trimmed part.
				int index = principalNameSuffixArray[i].trim().indexOf("=") + 1;
				// Parts are joined with dots and the last gets none; example "dc=corp, dc=local"
				// yields "corp.local" after the start token.
				if(i == (principalNameSuffixArray.length - 1)){
					principalNameSuffixBuf.append(principalNameSuffixArray[i].trim().substring(index));
				}else{
					principalNameSuffixBuf.append(principalNameSuffixArray[i].trim().substring(index) + ".");
				}
			}
			
			return UserSourceConst.USER_PRINCIPAL_NAME_SUFFIX_BEGIN_TOKEN + principalNameSuffixBuf.toString();//用户主体名后缀开始标识
	}
}
