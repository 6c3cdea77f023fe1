package com.calbedor.idm.client.actor;

import com.calbedor.idm.util.CAUtil;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * has the user properties.
 */
public class SSOUser {
    /**
     * user name.
     */
    private String userName;

    /**
     * encrypted userPassword.
     */
    private String encryptedUserPwd;

    /**
     * user email.
     */
    private String mail;

    /**
     * user Nick Name.
     */
    private String nickName;

    /**
     * true name.
     */
    private String trueName;

    /**
     * user certificate;
     */
    private X509Certificate certificate;

    /**
     * user's group.
     */
    private List ssoGroups = new ArrayList();

    /**
     * all user properties.
     */
    private Properties props;

    /**
     * user's last login data in SSO platform.
     */
    private String lastLoginDate;

    /**
     * user's last login ip in SSO platform.
     */
    private String lastLoginIP;

    /**
     * build a user envo base on the properties.
     * @throws IllegalArgumentException
     *                 throws when props is null or the userName is empty.
     */
    public SSOUser(final Properties userProps) throws IllegalArgumentException {
        if (userProps == null) {
            throw new IllegalArgumentException("props is null!");
        }

        /**
         * insure the essential info.
         */
        this.props = userProps;
        // Absent keys come back as "" rather than null, so the null test is only a guard.
        // Whitespace-only names are rejected as empty too.
        this.userName = userProps.getProperty("userName", "");
        if ((userName == null) || (userName.trim().length() == 0)) {
            throw new IllegalArgumentException("userName: [" + userName
                    + "] is empty!");
        }

        // fill the others.
        this.nickName = userProps.getProperty("nickName", "");
        this.encryptedUserPwd = userProps.getProperty(
                "encryptedUserPwd", "");
        this.mail = userProps.getProperty("email", "");
        this.trueName = userProps.getProperty("trueName", "");
        this.lastLoginDate = userProps.getProperty("lastLoginDate", "");
        this.lastLoginIP = userProps.getProperty("lastLoginIP", "");

        /**
         * read CertificateProps.
         */
        String cAPem = userProps.getProperty("caPem");
        // When a "caPem" entry exists, it is wrapped in PEM BEGIN/END lines. The wrapped text is
        // written back into the caller's Properties object, so the caller sees the modified value.
        if (cAPem != null) {
            cAPem = "-----BEGIN CERTIFICATE-----\n" + cAPem
                    + "\n-----END CERTIFICATE-----";
            userProps.setProperty("caPem", cAPem);

            try {
                // The parsed certificate is stored in the same Properties under "x509ca". If
                // parsing fails, only a stack trace is printed and construction goes on.
                userProps.put("x509ca", CAUtil
                        .generateCertificate(cAPem));
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }

        // This reads "x509ca" whether or not "caPem" was present, so a caller may supply a
        // certificate object directly. The field is null when neither entry exists or parsing
        // failed.
        this.certificate = (X509Certificate) userProps.get("x509ca");
        // This is called from the constructor, so an overriding subclass runs before its own field
        // initializers have run.
        buildSSOGroups(userProps);
    }

    /**
     * #0 get user's group, extension point for subclass.
     *
     * @param props
     */
    void buildSSOGroups(final Properties props) {
        // Only one group is built, and it is built from the same user Properties.
        SSOGroup group = new SSOGroup(props);
        ssoGroups.add(group);
    }

    /**
     * #0 get one of the user's properties.
     *
     * @param propName
     * @return the property value, or an empty string if absent.
     */
    public String getProperty(final String propName) {
        // Absent properties yield "" and never null.
        return this.props.getProperty(propName, "");
    }

    public Set propertyNames() {
        // This returns the live key set of the backing Properties, not a snapshot.
        return this.props.keySet();
    }

    public int totalPropertyKeys() {
        return this.props.size();
    }

    @Override
    public String toString() {
        return super.toString() + "; props: " + props;
    }

    /**
     * #0 get user's properties.
     *
     * @return user's properties.
     */
    Properties getProperties() {
        return props;
    }

    /**
     * @return the encryptedUserPwd
     */
    public String getEncryptedUserPwd() {
        return encryptedUserPwd;
    }

    /**
     * @return the mail
     */
    public String getMail() {
        return mail;
    }

    /**
     * @return the nickName
     */
    public String getNickName() {
        return nickName;
    }

    /**
     * @return the trueName
     */

    public String getTrueName() {
        return trueName;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    public String getLastLoginDate() {
        return lastLoginDate;
    }

    /**
     * The setters change only the field. The backing Properties keeps the value read at
     * construction.
     */
    public void setLastLoginDate(final String lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    public String getLastLoginIP() {
        return lastLoginIP;
    }

    public void setLastLoginIP(final String lastLoginIP) {
        this.lastLoginIP = lastLoginIP;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public SSOGroup getSSOGroup() {
        // This returns the first group, or null when the list is empty.
        if (ssoGroups.size() > 0) {
            return (SSOGroup) ssoGroups.get(0);
        }
        return null;
    }

    public List getSSOGroups() {
        return ssoGroups;
    }

}
