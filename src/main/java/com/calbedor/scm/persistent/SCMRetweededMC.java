/*
 * Persists one record of table XWCMSCMRETWEEDEDMC as a property bag, where each getter and setter
 * reads or writes one named column through the inherited property methods. The three image columns
 * THUMBNAILPIC, BMIDDLEPIC and ORIGINALPIC each hold a comma-joined list and share one pattern:
 * read the first entry, set the raw value, append one entry, split into a list, or join a list.
 * Saving goes through isValid and insert, and insert only reaches the parent insert for a new,
 * changed record. The static finders and factory wrap the generic BaseObj lookups with a cast to
 * this class.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

import java.util.Arrays;
import java.util.List;

public class SCMRetweededMC extends CMSObj
{
  public static final int OBJ_TYPE = 729289030;
  /**
   * The collection class reads these constants, while getDbTableName and getIdFieldName return the
   * same literals, so a rename must change both places.
   */
  public static final String DB_TABLE_NAME = "XWCMSCMRETWEEDEDMC";
  public static final String DB_ID_NAME = "SCMRETWEEDEDMCID";

  public String getDbTableName()
  {
    return "XWCMSCMRETWEEDEDMC";
  }

  public String getIdFieldName()
  {
    return "SCMRETWEEDEDMCID";
  }

  public int getWCMType()
  {
    return OBJ_TYPE;
  }

  public String getContent() {
    return getPropertyAsString("CONTENT");
  }
  public boolean setContent(String _sContent) throws WCMException {
    return setProperty("CONTENT", _sContent);
  }

  public String getThumbnailPic() {
    // Returns the first comma-separated entry: "a,b" gives "a". An empty value splits to one empty
    // entry and gives "". A value of just "," splits to no entries, so the fallback "" is
    // returned.
    String ThumbnailPics = getPropertyAsString("THUMBNAILPIC");
    if(ThumbnailPics != null){
    	String[] sThumbnailPics = ThumbnailPics.split(",");
    	if(sThumbnailPics != null && sThumbnailPics.length > 0)
    		return sThumbnailPics[0];
    }
    return "";
  }
  public boolean setThumbnailPic(String _thumbnailPic) throws WCMException{
	  return setProperty("THUMBNAILPIC", _thumbnailPic);
  }
  public boolean addThumbnailPics( String _thumbnailPic) throws WCMException
  {
	  String sTP = "";
	  String thumbnailPic = getPropertyAsString("THUMBNAILPIC");
	  // A comma is added only when something is already stored: adding "b" to "a" stores "a,b",
	  // while adding to a null or empty value stores "b" with no leading comma.
	  if((thumbnailPic != null) && (!("".equals(thumbnailPic)))) {
		  sTP = thumbnailPic + "," + _thumbnailPic;
	  } else {
		// 不存在组图
		  sTP = _thumbnailPic;
	  }
    return setProperty("THUMBNAILPIC", sTP);
  }
  public List getThumbnailPics() {
	 // The result is a fixed-size list backed by the split array, and split drops trailing empty
	 // entries ("a,b," gives [a, b]). Null comes back when nothing is stored or no entries remain,
	 // but an empty value gives a one-element list holding "".
	 String thumbnailPic = getPropertyAsString("THUMBNAILPIC");
	 if(thumbnailPic != null){
		 String[] sThumbnailPic = thumbnailPic.split(",");
		 if(sThumbnailPic != null && sThumbnailPic.length > 0)
			 return Arrays.asList(sThumbnailPic);
	 }
	 return null;
  }
  public boolean setThumbnailPics(List list) throws WCMException{
	  StringBuffer sb = new StringBuffer();
	  // A null list leaves the column untouched and reports false. An empty list stores "". Items
	  // are joined in list order through their string form, with no comma after the last, so [a,
	  // b] stores "a,b".
	  if(list == null)
		  return false;
	  int size = list.size();
	  for(int i = 0; i < size;i++){
		  sb.append(list.get(i));
		  if(i != size -1)
			  sb.append(",");
	  }
	  return setProperty("THUMBNAILPIC", sb.toString());
  }
  public String getSource() {
    return getPropertyAsString("SOURCE");
  }
  public boolean setSource(String _sSource) throws WCMException {
    return setProperty("SOURCE", _sSource);
  }
  public String getMCId() {
    return getPropertyAsString("MCID");
  }
  public boolean setMCId(String _sMCId) throws WCMException {
    return setProperty("MCID", _sMCId);
  }
  public String getOriginalMCId() {
    return getPropertyAsString("ORIGINALMCID");
  }
  public boolean setOriginalMCId(String _sOriginalMCId) throws WCMException {
    return setPropertyWithString("ORIGINALMCID", _sOriginalMCId);
  }
  public String getBmiddlePic() {
	  // Uses the same first-entry rule as getThumbnailPic, applied to the BMIDDLEPIC column.
	  String bmiddlePics = getPropertyAsString("BMIDDLEPIC");
	  if(bmiddlePics != null){
		  String[] sBMP = bmiddlePics.split(",");
		  if(sBMP != null && sBMP.length > 0)
			  return sBMP[0];
	  }
	  return "";
  }
  public boolean setBmiddlePic(String _bmiddlePic) throws WCMException{
	  return setProperty("BMIDDLEPIC", _bmiddlePic);
  }
  public boolean addBmiddlePics( String _bmiddlePic) throws WCMException
  {
	  String sBP = "";
	  String bmiddlePic = getPropertyAsString("BMIDDLEPIC");
	  // Uses the same append rule as addThumbnailPics: the comma is only added after a non-empty
	  // stored value.
	  if((bmiddlePic != null) && (!("".equals(bmiddlePic)))) {
		  sBP = bmiddlePic + "," + _bmiddlePic;
	  } else {
		  sBP = _bmiddlePic;
	  }
    return setProperty("BMIDDLEPIC", sBP);
  }
  public List getBmiddlePics() {
	 // Splits the value into a list in the same way as getThumbnailPics, with null when no entries
	 // remain.
	 String bmiddlePic = getPropertyAsString("BMIDDLEPIC");
	 if(bmiddlePic != null){
		 String[] sBmiddlePic = bmiddlePic.split(",");
		 if(sBmiddlePic != null && sBmiddlePic.length > 0)
			 return Arrays.asList(sBmiddlePic);
	 }
	 return null;
  }
  public boolean setBmiddlePics(List list) throws WCMException{
	  StringBuffer sb = new StringBuffer();
	  // Joins the list in the same way as setThumbnailPics, and a null list reports false without
	  // writing.
	  if(list == null)
		  return false;
	  int size = list.size();
	  for(int i = 0; i < size;i++){
		  sb.append(list.get(i));
		  if(i != size -1)
			  sb.append(",");
	  }
	  return setProperty("BMIDDLEPIC", sb.toString());
  }
  public String getOriginalPic() {
	  // Uses the same first-entry rule as getThumbnailPic, applied to ORIGINALPIC.
	  String originalPics = getPropertyAsString("ORIGINALPIC");
	  if(originalPics != null){
		  String[] sBOP = originalPics.split(",");
		  if(sBOP != null && sBOP.length > 0)
			  return sBOP[0];
	  }
	  return "";
  }
  public boolean setOriginalPic(String _originalPic) throws WCMException{
	  return setProperty("ORIGINALPIC", _originalPic);
  }
  public boolean addOriginalPics( String _originalPic) throws WCMException
  {
	  String sBP = "";
	  String originalPic = getPropertyAsString("ORIGINALPIC");
	  // Appends to ORIGINALPIC in the same way as addThumbnailPics.
	  if((originalPic != null) && (!("".equals(originalPic)))) {
		  sBP = originalPic + "," + _originalPic;
	  } else {
		  sBP = _originalPic;
	  }
    return setProperty("ORIGINALPIC", sBP);
  }
  public List getOriginalPics() {
	 // Splits ORIGINALPIC in the same way as getThumbnailPics.
	 String originalPic = getPropertyAsString("ORIGINALPIC");
	 if(originalPic != null){
		 String[] sOriginalPic = originalPic.split(",");
		 if(sOriginalPic != null && sOriginalPic.length > 0)
			 return Arrays.asList(sOriginalPic);
	 }
	 return null;
  }
  public boolean setOriginalPics(List list) throws WCMException{
	  StringBuffer sb = new StringBuffer();
	  // Joins into ORIGINALPIC in the same way as setThumbnailPics.
	  if(list == null)
		  return false;
	  int size = list.size();
	  for(int i = 0; i < size;i++){
		  sb.append(list.get(i));
		  if(i != size -1)
			  sb.append(",");
	  }
	  return setProperty("ORIGINALPIC", sb.toString());
  }
 
  public int getSCMMCId() {
    // Passes 0 to the inherited reader as the value to use when none is stored.
    return getPropertyAsInt("SCMMCID", 0);
  }
  public boolean setSCMMCId(int _nSCMMCId) throws WCMException {
    return setProperty("SCMMCID", _nSCMMCId);
  }
  public CMyDateTime getCreateDate() {
    // The stored property is cast straight to CMyDateTime, so this property must be set only
    // through setCreateDate or with a value of that type.
    return (CMyDateTime)getProperty("CREATEDATE");
  }
  public boolean setCreateDate(CMyDateTime _dtCreateDate) throws WCMException {
    return setProperty("CREATEDATE", _dtCreateDate);
  }
  public String getAccountNickName() {
    return getPropertyAsString("ACCOUNTNICKNAME");
  }
  public boolean setAccountNickName(String _sAccountNickName) throws WCMException {
    return setProperty("ACCOUNTNICKNAME", _sAccountNickName);
  }
  public boolean isValid() throws WCMException{
    // A new record must have CONTENT, SCMMCID, CREATEDATE and ACCOUNTNICKNAME set, otherwise error
    // 1106 is thrown naming the first one missing. An existing record passes only if some property
    // changed, otherwise error 1107 is thrown.
    if (isAddMode()) {
      if (getProperty("CONTENT") == null) {
        throw new WCMException(1106, "属性Content没有设置(SCMRetweededMC.isValid)");
      }
      if (getProperty("SCMMCID") == null) {
        throw new WCMException(1106, "属性SCMMCId没有设置(SCMRetweededMC.isValid)");
      }
      if (getProperty("CREATEDATE") == null) {
        throw new WCMException(1106, "属性CreateDate没有设置(SCMRetweededMC.isValid)");
      }
      if (getProperty("ACCOUNTNICKNAME") == null) {
        throw new WCMException(1106, "属性AccountNickName没有设置(SCMRetweededMC.isValid)");
      }
    } else if (!(isModified())) {
      throw new WCMException(1107, "对象属性没有更改(SCMRetweededMC.isValid)");
    }
    return true;
  }

  public void insert(User _user)
    throws WCMException
  {
    // Only a new record with changes is handed to the parent insert. Every other case returns
    // without writing or raising an error.
    if (isAddMode()) {
      if (isModified())
        super.insert(_user);
    }
    else
      return;
  }
  public static final SCMRetweededMC findById(int _nId) throws WCMException{
    // Ids of zero or below return null without a lookup.
    if (_nId <= 0)
        return null;

      return (SCMRetweededMC)BaseObj.findById(SCMRetweededMC.class, _nId );
  }
  public static final SCMRetweededMC createNewInstance() throws WCMException{
    return (SCMRetweededMC)BaseObj.createNewInstance(SCMRetweededMC.class);
  }
  public static final SCMRetweededMC findByKey(Object _key) throws WCMException{
    return (SCMRetweededMC)BaseObj.findByKey(SCMRetweededMC.class, _key );
  }
}
