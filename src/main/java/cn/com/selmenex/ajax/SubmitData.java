/*
 * Saves data described by an XML request document into a database inside one transaction, and
 * returns an XML summary of the keys it inserted. doSubmitData treats each child of the root as a
 * dataset. For each one, saveDataset matches field descriptions to table columns through
 * collectFieldInfos, saveOneRecord decides between insert and update for each record,
 * executeSaveSql writes the ordinary columns, and updateImageFields writes the image and text
 * columns. doSaveData instead turns each root child into an SQL event through parseSqlEvent and
 * runs the events with runEvents. mainKeyValue and base64Images carry master keys to later detail
 * datasets, attachList queues attachment writes until runEvents flushes them, and sbErrMsg
 * collects errors when isNoTransaction is set.
 */
package cn.com.selmenex.ajax;

import cn.com.selmenex.report.ext.ConfigFix;
import cn.com.selmenex.report.ext.DBConn;
import cn.com.selmenex.report.ext.GetUserKey;
import cn.com.selmenex.report.ext.PermitTable;
import cn.com.selmenex.report.ext.SubmitEvent;
import cn.com.selmenex.util.Base64;
import cn.com.selmenex.util.FieldInfo;
import cn.com.selmenex.util.FileTools;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.util.PathTool;
import cn.com.selmenex.util.SQLTool;
import cn.com.selmenex.util.StringTools;
import cn.com.selmenex.util.Tools;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.bsf.tools.guid.GUID;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Each instance serves one request: initConnection, called from doSaveData or doSubmitData, loads
 * the document, connection and request from env, and every other method depends on those fields.
 */
public class SubmitData
{
  /**
   * When true, image columns carry Base64 text instead of upload paths, a master dataset saves all
   * of its records, master keys go into base64Images, and the config's import type controls
   * whether inserts happen.
   */
  public boolean isBase64Img = false;
  /**
   * When true, failures in saveOneRecord and in each dataset of doSubmitData are appended to
   * sbErrMsg instead of being thrown, and doSubmitData skips rollback.
   */
  public boolean isNoTransaction = false;
  /**
   * Each message is followed by "\r\n".
   */
  public StringBuffer sbErrMsg = new StringBuffer(100);
  /**
   * Maps the text a master record held in its key column to the key value actually saved, so
   * base64-mode detail records can be relinked.
   */
  private Hashtable base64Images = new Hashtable();
  /**
   * Key of the last master record saved outside base64 mode; it is written into the link column of
   * every later detail record.
   */
  private String mainKeyValue = "";
  private Document xmlDoc = null;
  private DBConn dbConn = null;
  private HttpServletRequest request = null;
  private MyEnv env = null;
  /**
   * Stays null unless the connection config enables encoding; it is passed to SQLTool.getStr when
   * identities are read back.
   */
  private String dbCharset = null;
  /**
   * Created in doSaveData and doSubmitData before any parseSqlEvent call, which needs it for
   * insert, update, delete, create, alter and drop actions.
   */
  private PermitTable permitTable = null;
  /**
   * Filled by parseSqlEvent for insert actions when uploadType is "1"; emptied at the end of each
   * runEvents call that gets a non-empty event list.
   */
  private ArrayList attachList = new ArrayList();
  
  /**
   * Key field copied out of a SaveFieldInfo; colNo is the index of the key's value among a
   * record's child elements.
   */
  public class SaveKeyFieldInfo
  {
    public String name;
    public int colNo;
    public String type;
  }
  
  /**
   * One parsed event. runEvents chooses how to run it by checking, in this order, whether userType
   * is set, whether procName is set, whether oList is non-empty, and otherwise runs sql as plain
   * text.
   */
  public class XmlSqlEvent
  {
    public String sqlType = null;
    public String tableName = null;
    public String sWhere = null;
    public String type = null;
    public String userType = null;
    public String procName = null;
    /**
     * The params/param nodes of the action element, bound in order to a procedure call or prepared
     * statement.
     */
    public List oList = null;
    /**
     * May contain ":get_keyfield", which is replaced with the key of the record just saved.
     */
    public String sql = null;
    
    public XmlSqlEvent() {}
  }
  
  /**
   * Arguments for a deferred updateImageFields call, built by parseSqlEvent and replayed by
   * runEvents.
   */
  public class AttachInformation
  {
    public String tableName;
    public ArrayList arrImgField;
    public SubmitData.SaveKeyFieldInfo skfi;
    public String keyValue;
    public Element oneRecord;
    
    public AttachInformation() {}
  }
  
  public SubmitData(MyEnv env)
  {
    // Only stores env; no connection is opened until a do method calls initConnection.
    this.env = env;
  }
  
  private void initConnection()
    throws Exception
  {
    this.xmlDoc = this.env.getXmlDocument();
    this.dbConn = this.env.getDBConn();
    this.request = this.env.getRequest();
    
    // The connection is opened here, and doSaveData and doSubmitData close it in their finally
    // blocks.
    this.dbConn.open();
    
    ConnectionConfig dbConf = this.dbConn.getConnectionConfig();
    if (dbConf.getEncoding()) {
      this.dbCharset = dbConf.getDbCharset();
    }
  }
  
  private ArrayList filterKeyFields(int iActionCode, ArrayList arrFields)
  {
    // Returns key fields in arrFields order. For codes other than 5 it returns at the first key,
    // so the list holds at most one entry. An empty result makes saveDataset throw.
    ArrayList arrRet = new ArrayList();
    for (int i = 0; i < arrFields.size(); i++)
    {
      SaveFieldInfo sfi = (SaveFieldInfo)arrFields.get(i);
      if (sfi.isKey)
      {
        SubmitData.SaveKeyFieldInfo skfi = new SubmitData.SaveKeyFieldInfo();
        skfi.name = sfi.name;
        skfi.colNo = sfi.colNo;
        skfi.type = sfi.type;
        arrRet.add(skfi);
        // only action code 5 uses a composite key
        if (iActionCode != 5) {
          return arrRet;
        }
      }
    }
    return arrRet;
  }
  
  private String queryIdentity(int iActionCode, Element oConf)
    throws Exception
  {
    // Only codes 2 and 3 read back a generated key; null tells saveOneRecord to keep the key it
    // already has.
    if ((iActionCode != 2) && (iActionCode != 3)) {
      return null;
    }
    String sRet = "";
    String sql = "";
    if (iActionCode == 2) {
      // Code 2 reads the identity generated by the insert that executeSaveSql just ran on this
      // connection.
      sql = "select SCOPE_IDENTITY() ";
    }
    if (iActionCode == 3)
    {
      // Code 3 takes the sequence name from config child 1, sub-child 1, the same value
      // generateKeyValue used for nextval.
      String sSeq = Tools.getSubNodeValue(oConf, 1, 1);
      sql = new StringBuffer("select ").append(sSeq).append(".currval from dual").toString();
    }
    ResultSet rs = this.dbConn.executeQuery(sql);
    // An empty result leaves "", which saveOneRecord then treats as no key.
    if (rs.next()) {
      sRet = SQLTool.getStr(rs, 1, this.dbCharset);
    }
    rs.close();
    return sRet;
  }
  
  // 1: max number, 3: sequence, 6: user defined key, 8: GUID
  private String generateKeyValue(int iActionCode, Element oConf, ArrayList arrKeyFields)
    throws Exception
  {
    // Codes other than 1, 3, 6 and 8 return "", so executeSaveSql keeps the key value the record
    // already holds.
    String sRet = "";
    if ((iActionCode == 1) || (iActionCode == 3) || (iActionCode == 6))
    {
      // Config child 1, sub-child 1 is passed to MaxNo for code 1 and to GetUserKey for code 6;
      // for code 3 it is the sequence name.
      String sSeq = Tools.getSubNodeValue(oConf, 1, 1);
      if (iActionCode == 1)
      {
        // Code 1 uses only the first key field's type: "整数" gets a numeric next number, "字符" a
        // string one, and any other type leaves "".
        SubmitData.SaveKeyFieldInfo skfi = (SubmitData.SaveKeyFieldInfo)arrKeyFields.get(0);
        MaxNo oMaxNo = new MaxNo(this.env);
        if (skfi.type.equals("整数")) {
          sRet = String.valueOf(oMaxNo.getRecNumNo(sSeq, this.dbConn));
        } else if (skfi.type.equals("字符")) {
          sRet = oMaxNo.getRecnum1(sSeq, this.dbConn);
        }
      }
      else if (iActionCode == 3)
      {
        // Code 3 returns SQL text rather than a value, so the key is produced by the insert
        // itself. For example, sequence S_A gives "S_A.nextval", and queryIdentity later reads
        // S_A.currval.
        sRet = new StringBuffer(String.valueOf(sSeq)).append(".nextval").toString();
      }
      else
      {
        sRet = GetUserKey.getUserKey(sSeq, this.env);
      }
    }
    else if (iActionCode == 8)
    {
      GUID oGUID = new GUID();
      sRet = oGUID.toString();
    }
    return sRet;
  }
  
  private void updateImageFields(String sTableName, ArrayList arrImgField, SaveKeyFieldInfo skfi, String sKeyValue, Element oneRecord)
    throws Exception
  {
    // No image or text columns, so there is nothing to write.
    if (arrImgField.size() == 0) {
      return;
    }
    StringBuffer sb = new StringBuffer("Update ");
    sb.append(sTableName).append(" ").append("set ");
    String question = "?";
    
    boolean bIsAttach = false;
    ArrayList arrImage = new ArrayList();
    ArrayList arrType = new ArrayList();
    ArrayList arrPic = new ArrayList();
    for (int i = 0; i < arrImgField.size(); i++)
    {
      SaveFieldInfo sfi = (SaveFieldInfo)arrImgField.get(i);
      String sType = sfi.type;
      String sImg = null;
      // Attachment fields take their value from uploadPath set by parseSqlEvent; other fields read
      // the record column at colNo.
      if (sfi.isAttach)
      {
        bIsAttach = sfi.isAttach;
        sImg = sfi.uploadPath;
      }
      else
      {
        sImg = Tools.getSubNodeValue(oneRecord, sfi.colNo);
      }
      if ((sfi.type != null) && (sfi.type.equals("图象")))
      {
        // uploaded images are only taken from the temporary upload folder
        if ((!this.isBase64Img) && ((sImg == null) || (sImg.length() == 0) || (sImg.indexOf("fceformext") < 0) || (sImg.indexOf("..") >= 0))) {
          // A skipped image column gets neither a SET clause nor a parameter, which keeps
          // placeholders and values aligned. In base64 mode no image is skipped, even an empty
          // one.
          continue;
        }
        if (sfi.realType != null) {
          // The column's real database type from DbStru replaces the declared type, so
          // setParamValue can see a type such as "blob".
          sType = sfi.realType;
        }
        if ((sImg != null) && (sImg.indexOf("..") < 0)) {
          // Paths collected here are deleted after the update has run.
          arrImage.add(PathTool.getRealPath(this.request, FileAction.basePath + sImg));
        }
      }
      arrType.add(sType);
      arrPic.add(sImg);
      
      sb.append(new StringBuffer(String.valueOf(sfi.name)).append("=").append(question).toString());
      sb.append(",");
    }
    if (arrPic.size() == 0) {
      // Every column was skipped, so no statement is issued.
      return;
    }
    // Drops the comma after the last "name=?".
    sb.deleteCharAt(sb.length() - 1);
    
    String sWhere = "";
    if (bIsAttach)
    {
      // Attachment rows are located by attachid, with sKeyValue taken from the values list in
      // parseSqlEvent.
      sWhere = " where attachid = ?";
      sb.append(sWhere);
    }
    else
    {
      sWhere = new StringBuffer(" where ").append(skfi.name).append("=?").toString();
      sb.append(sWhere);
    }
    PreparedStatement ps = this.dbConn.getConnection().prepareStatement(sb.toString());
    try
    {
    
      for (int i = 0; i < arrPic.size(); i++) {
        // Parameters follow column order. For example, with two columns the key is bound at
        // position 3.
        setParamValue(ps, i + 1, (String)arrType.get(i), (String)arrPic.get(i));
      }
      ps.setString(arrPic.size() + 1, sKeyValue);
      ps.executeUpdate();
    }
    finally
    {
      ps.close();
    }
    // This point is reached only if the update did not throw. A failed delete is only logged, so
    // the row stays updated.
    for (int j = 0; j < arrImage.size(); j++) {
      try
      {
        File file = new File((String)arrImage.get(j));
        file.delete();
      }
      catch (Exception ex)
      {
        Logger.debug(new StringBuffer("删除附件或图片:")
          .append(arrImage
          .get(j)).append("时出错!").append("错误信息为:")
          .append(ex.getMessage()).toString());
      }
    }
  }
  
  private Object[] collectFieldInfos(String sTableName, Element oDs)
  {
    // Index 0 of the result holds ordinary fields and index 1 holds "图象" and "文本" fields; both
    // lists follow table column order.
    ArrayList arrFields = new ArrayList();
    ArrayList arrImgField = new ArrayList();
    
    DbStru oDbStru = new DbStru(this.env);
    ArrayList arrFieldInfos = oDbStru.getFieldInfos(sTableName, this.dbConn);
    for (int i = 0; i < arrFieldInfos.size(); i++)
    {
      FieldInfo fi = (FieldInfo)arrFieldInfos.get(i);
      // Names are compared case-insensitively. colNo is the index of the matching description
      // element, which is also where the field's value sits in each record. Descriptions with no
      // matching column are ignored.
      for (int j = 0; j < oDs.elements().size(); j++)
      {
        Element oField = (Element)oDs.elements().get(j);
        String sFieldName = Tools.getSubNodeValue(oField, 0);
        if (sFieldName.toLowerCase().equals(fi.name.toLowerCase()))
        {
          SaveFieldInfo sfi = new SaveFieldInfo();
          sfi.name = fi.name;
          sfi.colNo = j;
          // Description child 16 marks a key when it reads "是"; child 1 is the declared type.
          sfi.isKey = Tools.getSubNodeValue(oField, 16).equals("是");
          sfi.type = Tools.getSubNodeValue(oField, 1);
          sfi.realType = fi.realType;
          if ((sfi.type.equals("图象")) || (sfi.type.equals("文本"))) {
            arrImgField.add(sfi);
          } else {
            arrFields.add(sfi);
          }
        }
      }
    }
    Object[] arrResult = { arrFields, arrImgField };
    return arrResult;
  }
  
  // 1: key value empty, 2: record exists, 3: record not found
  private int checkRecordExists(String sTableName, Element oneRecord, int iActionCode, ArrayList arrKeyFields)
    throws Exception
  {
    // Codes 4 and 5 query by every key field, e.g. keys a and b give "select * from T where a=?
    // and b=?". Other codes query only in base64 mode; otherwise any non-empty key is reported as
    // existing without a query.
    int iRet = 2;
    if ((iActionCode == 4) || (iActionCode == 5))
    {
      String sWhere = "";
      ArrayList arrValues = new ArrayList();
      for (int i = 0; i < arrKeyFields.size(); i++)
      {
        SubmitData.SaveKeyFieldInfo skfi = (SubmitData.SaveKeyFieldInfo)arrKeyFields.get(i);
        String v = Tools.getSubNodeValue(oneRecord, skfi.colNo);
        if ((v == null) || (v.length() == 0))
        {
          // An empty part of a composite key returns at once, with no query run.
          return 1;
        }
        arrValues.add(v);
        String c = new StringBuffer(String.valueOf(skfi.name)).append("=?").toString();
        sWhere = new StringBuffer(String.valueOf(sWhere)).append(c).toString();
        if (i < arrKeyFields.size() - 1) {
          sWhere = new StringBuffer(String.valueOf(sWhere)).append(" and ").toString();
        }
      }
      String s = new StringBuffer("select * from ").append(sTableName).append(" where ").append(sWhere).toString();
      PreparedStatement ps = this.dbConn.getConnection().prepareStatement(s);
      for (int i = 0; i < arrValues.size(); i++) {
        ps.setString(i + 1, (String)arrValues.get(i));
      }
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) {
        iRet = 3;
      }
      rs.close();
      ps.close();
    }
    else
    {
      // Codes other than 4 and 5 check only the first key field.
      SubmitData.SaveKeyFieldInfo skfi = (SubmitData.SaveKeyFieldInfo)arrKeyFields.get(0);
      String v = Tools.getSubNodeValue(oneRecord, skfi.colNo);
      if ((v == null) || (v.length() == 0))
      {
        iRet = 1;
      }
      else if (this.isBase64Img)
      {
        String c = new StringBuffer(String.valueOf(skfi.name)).append("=?").toString();
        String s = new StringBuffer("select * from ").append(sTableName).append(" where ").append(c).toString();
        PreparedStatement ps = this.dbConn.getConnection().prepareStatement(s);
        ps.setString(1, v);
        ResultSet rs = ps.executeQuery();
        if (!rs.next()) {
          iRet = 3;
        }
        rs.close();
        ps.close();
      }
      else
      {
        // Outside base64 mode a non-empty key is assumed to exist, so the record is updated.
        iRet = 2;
      }
    }
    return iRet;
  }
  
  private String saveOneRecord(String sTableName, Element oneRecord, ArrayList arrFields, ArrayList arrImgField, int iActionCode, Element oConf, ArrayList arrKeyFields, String sType, SaveKeyFieldInfo skfi, ArrayList arrBeforeEvents, ArrayList arrAfterEvents)
    throws Exception
  {
    // Returns "key," for an insert that ends up with a non-empty key, and "" for updates, skipped
    // records and recorded failures.
    String sRet = "";
    try
    {
      boolean bIsInsert = false;
      int iReturnCode = 2;
      if (this.isBase64Img)
      {
        // The config's import/type defaults to "2". "1" always inserts, "2" inserts when the key
        // is empty or the row is missing, and any other value skips records whose row is missing.
        String sType2 = "2";
        if (((Node)oConf).selectSingleNode("import") != null)
        {
          Element oE = (Element)((Node)oConf).selectSingleNode("import");
          Element oE2 = (Element)oE.selectSingleNode("type");
          if (oE2 != null) {
            sType2 = oE2.getText();
          }
        }
        if (sType2.equals("1"))
        {
          bIsInsert = true;
        }
        else
        {
          iReturnCode = checkRecordExists(sTableName, oneRecord, iActionCode, arrKeyFields);
          if (iReturnCode == 1)
          {
            bIsInsert = true;
          }
          else if (iReturnCode == 3)
          {
            if (sType2.equals("2"))
            {
              bIsInsert = true;
            }
            else
            {
              // The record is skipped entirely, with no events run and no key returned.
              return sRet;
            }
          }
        }
      }
      else
      {
        iReturnCode = checkRecordExists(sTableName, oneRecord, iActionCode, arrKeyFields);
        // Outside base64 mode, an empty key or a missing row (codes 4 and 5) means an insert.
        if ((iReturnCode == 1) || (iReturnCode == 3))
        {
          bIsInsert = true;
        }
        else
        {
          bIsInsert = false;
        }
      }
      String sKeyValue = "";
      if (bIsInsert) {
        sKeyValue = generateKeyValue(iActionCode, oConf, arrKeyFields);
      }
      if (iActionCode == 2) {
        // Code 2 sets the key to null so executeSaveSql leaves the key column out of the insert;
        // queryIdentity then supplies the value.
        sKeyValue = null;
      }
      SubmitEventParam sep = new SubmitEventParam();
      sep.isInsert = bIsInsert;
      sep.tableName = sTableName;
      sep.arrFields = arrFields;
      sep.oneRecord = oneRecord;
      sep.oConfig = oConf;
      // Before-record events see the insert flag and the record, but keyValue is not yet set.
      runEvents(arrBeforeEvents, sep);
      
      executeSaveSql(sTableName, oneRecord, arrFields, bIsInsert, sKeyValue);
      if (bIsInsert)
      {
        String s = queryIdentity(iActionCode, oConf);
        if (s != null) {
          // Codes 2 and 3 replace the key with the value the database generated, so code 3 returns
          // the real number instead of the nextval text.
          sKeyValue = s;
        }
        if (sKeyValue.length() > 0) {
          sRet = new StringBuffer(String.valueOf(sKeyValue)).append(",").toString();
        }
      }
      else
      {
        // An update keeps the key already present in the record.
        sKeyValue = Tools.getSubNodeValue(oneRecord, skfi.colNo);
      }
      if (sType.equals("主"))
      {
        if (iActionCode == 4) {
          // Code 4 generates no key, so the master key is taken from the record even after an
          // insert.
          sKeyValue = Tools.getSubNodeValue(oneRecord, skfi.colNo);
        }
        if (this.isBase64Img) {
          // Keyed by the record's original key text, which base64-mode detail records hold in
          // their link column.
          this.base64Images.put(Tools.getSubNodeValue(oneRecord, skfi.colNo), sKeyValue);
        } else {
          this.mainKeyValue = sKeyValue;
        }
      }
      updateImageFields(sTableName, arrImgField, skfi, sKeyValue, oneRecord);
      if (arrAfterEvents.size() > 0)
      {
        // Each event's ":get_keyfield" is filled with this record's key, and the finally block
        // restores the original text so the next record substitutes its own key. For example,
        // "delete from B where m=:get_keyfield" with key 105 runs as "m=105".
        String[] arrSql = new String[arrAfterEvents.size()];
        for (int i = 0; i < arrAfterEvents.size(); i++)
        {
          XmlSqlEvent event = (XmlSqlEvent)arrAfterEvents.get(i);
          arrSql[i] = event.sql;
          if (event.sql != null) {
            event.sql = StringTools.replace(event.sql, ":get_keyfield", 
              sKeyValue);
          }
        }
        sep.keyValue = sKeyValue;
        try
        {
          runEvents(arrAfterEvents, sep);
        }
        finally
        {
          for (int i = 0; i < arrAfterEvents.size(); i++) {
            ((XmlSqlEvent)arrAfterEvents.get(i)).sql = arrSql[i];
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Outside isNoTransaction mode the failure propagates so the caller can roll back; otherwise
      // the message is recorded and "" is returned.
      if (!this.isNoTransaction) {
        throw ex;
      }
      this.sbErrMsg.append(new StringBuffer(String.valueOf(ex.getMessage())).append("\r\n").toString());
    }
    return sRet;
  }
  
  private void executeSaveSql(String sTableName, Element oneRecord, ArrayList arrFields, boolean bIsInsert, String sKeyValue)
    throws Exception
  {
    // Builds one literal INSERT or UPDATE from the ordinary fields; image and text columns are
    // written later by updateImageFields.
    if (arrFields.size() == 0) {
      return;
    }
    // With a single ordinary field, an update or a key-less insert (code 2) issues no statement.
    if ((arrFields.size() == 1) && (
      (!bIsInsert) || (sKeyValue == null))) {
      return;
    }
    StringBuffer sb = new StringBuffer();
    StringBuffer sb1 = new StringBuffer();
    
    if (bIsInsert) {
      sb.append(new StringBuffer("Insert into ").append(sTableName).append("(").toString());
    } else {
      sb.append(new StringBuffer("Update ").append(sTableName).append(" ").append("set ").toString());
    }
    for (int i = 0; i < arrFields.size(); i++)
    {
      SaveFieldInfo sfi = (SaveFieldInfo)arrFields.get(i);
      String v = Tools.getSubNodeValue(oneRecord, sfi.colNo);
      
      String sqlLeft = "";
      String sqlRight = "";
      // The ConfigFix.nullValue marker becomes an unquoted SQL null for any type.
      if (v.equals(ConfigFix.nullValue))
      {
        v = "null";
      }
      else if (sfi.type.equals("字符"))
      {
        sqlLeft = "'";
        sqlRight = "'";
      }
      else if ((sfi.type.equals("日期")) || (sfi.type.equals("时间")))
      {
        // An empty date or time becomes null. Otherwise the value is wrapped by database type:
        // to_date with a format on oracle, date() or TIMESTAMP() with ":00" appended on db2, and
        // plain quotes elsewhere.
        if (v.trim().length() == 0)
        {
          v = "null";
        }
        else
        {
          if (v.equals(ConfigFix.getServerTime)) {
            v = Tools.getServerTime();
          }
          if (this.dbConn.getConnectionConfig().getDbType().equals("oracle"))
          {
            sqlLeft = "to_date('";
            if (sfi.type.equals("日期")) {
              sqlRight = "','yyyy-mm-dd')";
            }
            if (sfi.type.equals("时间")) {
              sqlRight = "','yyyy-mm-dd hh24:mi:ss')";
            }
          }
          else if (this.dbConn.getConnectionConfig().getDbType().equals("db2"))
          {
            if (sfi.type.equals("日期"))
            {
              sqlLeft = "date('";
              sqlRight = "')";
            }
            if (sfi.type.equals("时间"))
            {
              sqlLeft = "TIMESTAMP('";
              sqlRight = ":00')";
            }
          }
          else
          {
            sqlLeft = "'";
            sqlRight = "'";
          }
        }
      }
      // A blank "整数" or "实数" value is written as 0.
      if (((sfi.type.equals("整数")) || (sfi.type.equals("实数"))) && 
        (v.trim().length() == 0)) {
        v = "0";
      }
      // Single quotes are doubled, so O'Neil becomes O''Neil inside the literal.
      v = StringTools.replace(v, "'", "''");
      if (bIsInsert)
      {
        // A key-less insert (code 2) omits the key column and its value.
        if ((sfi.isKey) && (sKeyValue == null)) {
          continue;
        }
        sb.append(sfi.name);
        sb.append(",");
        
        // A generated key replaces the record's value but keeps the field's quoting.
        if ((sfi.isKey) && (sKeyValue.length() > 0)) {
          v = sKeyValue;
        }
        sb1.append(new StringBuffer(String.valueOf(sqlLeft)).append(v).append(sqlRight).toString());
        sb1.append(",");
      }
      else
      {
        String setValues = new StringBuffer(String.valueOf(sfi.name)).append("=").append(sqlLeft).append(v)
          .append(sqlRight).toString();
        // On update, key columns go to the WHERE list joined by " and ", and the other columns go
        // to the SET list.
        if (sfi.isKey)
        {
          sb1.append(setValues);
          sb1.append(" and ");
        }
        else
        {
          sb.append(setValues);
          sb.append(",");
        }
      }
    }
    // Removes the trailing comma. For example, an insert becomes "Insert into T(a,b ) values (
    // 1,'x')".
    sb.deleteCharAt(sb.length() - 1);
    if (bIsInsert)
    {
      sb1.deleteCharAt(sb1.length() - 1);
      sb.append(" ) values ( ");
      sb1.append(")");
    }
    else
    {
      sb.append(" where ");
      // Removes the trailing " and " after the last key condition.
      sb1.delete(sb1.length() - 5, sb1.length());
      String sPk = sb1.toString();
    }
    sb.append(sb1);
    
    String sSql = sb.toString();
    Logger.debug(new StringBuffer("保存的SQL语句:").append(sSql).toString());
    this.dbConn.executeUpdate(sSql);
  }
  
  private void setParamValue(PreparedStatement ps, int pos, String fType, String pv)
    throws Exception
  {
    byte[] bImg = null;
    // Values are read as bytes only for non-"文本" types: decoded from Base64 in base64 mode, where
    // an empty value binds null, and otherwise read from the file under FileAction.basePath.
    if (!fType.equals("文本"))
    {
      if (this.isBase64Img)
      {
        if ((pv != null) && (pv.length() > 0))
        {
          bImg = Base64.base64ToByteArray(pv);
        }
        else
        {
          bImg = null;
        }
      }
      else
      {
        pv = PathTool.getRealPath(this.request, FileAction.basePath + pv);
        bImg = FileTools.toByte(pv);
      }
    }
    String sDbType = this.dbConn.getConnectionConfig().getDbType();
    // "文本" is bound as a string, converted to a CLOB on oracle. A "blob" real type is bound
    // through SQLTool.toBlob using pv, and every other type binds the byte array.
    if (fType.equals("文本"))
    {
      if (sDbType.equals("oracle")) {
        SQLTool.setObject(ps, pos, 
          SQLTool.strToClob(this.dbConn.getConnection(), pv));
      } else {
        SQLTool.setObject(ps, pos, pv);
      }
    }
    else if (fType.toLowerCase().equals("blob"))
    {
      SQLTool.setObject(ps, pos, SQLTool.toBlob(this.dbConn.getConnection(), pv));
    }
    else
    {
      SQLTool.setObject(ps, pos, bImg);
    }
  }
  
  private void runEvents(ArrayList arrEvent, SubmitEventParam sep)
    throws Exception
  {
    // An empty list returns before the attachList flush below, so queued attachments wait for a
    // later non-empty run.
    if (arrEvent.size() == 0) {
      return;
    }
    for (int i = 0; i < arrEvent.size(); i++)
    {
      XmlSqlEvent event = (XmlSqlEvent)arrEvent.get(i);
      // User-typed events call the SubmitEvent hook that matches the event type set by
      // getEventList. Events from doSaveData have no type, so no hook runs.
      if (event.userType != null)
      {
        sep.userType = event.userType;
        sep.pConn = this.dbConn.getConnection();
        sep.req = this.request;
        SubmitEvent userEvent = new SubmitEvent();
        userEvent.sep = sep;
        if ("eventSaveRecordBefore".equals(event.type)) {
          userEvent.eventSaveRecordBefore();
        }
        if ("eventSaveRecordAfter".equals(event.type)) {
          userEvent.eventSaveRecordAfter();
        }
        if ("eventSaveDsBefore".equals(event.type)) {
          userEvent.eventSaveDsBefore();
        }
        if ("eventSaveDsAfter".equals(event.type)) {
          userEvent.eventSaveDsAfter();
        }
      }
      else if (event.procName != null)
      {
        // procName is passed to prepareCall as the call text, and the params nodes are bound to it
        // in order.
        Logger.debug(new StringBuffer("事件中要运行的存储过程:").append(event.procName).toString());
        CallableStatement cbs = null;
        cbs = this.dbConn.getConnection().prepareCall(event.procName);
        SQLTool.addXmlParam(event.oList, cbs);
        cbs.executeUpdate();
        cbs.close();
      }
      else if (event.oList.size() > 0)
      {
        // Events with parameters run as prepared statements whose placeholders are filled from
        // oList.
        Logger.debug(new StringBuffer("事件中要运行的带参数的SQL:").append(event.sql).toString());
        PreparedStatement ps = this.dbConn.getConnection()
          .prepareStatement(event.sql);
        SQLTool.addXmlParam(event.oList, ps);
        ps.executeUpdate();
        ps.close();
      }
      else
      {
        // Plain SQL gets ":get_keyfield" replaced here as well. Delete statements are wrapped in
        // the before and after delete hooks, which receive tableName and sWhere.
        if (sep.keyValue != null) {
          event.sql = StringTools.replace(event.sql, ":get_keyfield", sep.keyValue);
        }
        Logger.debug(new StringBuffer("事件中要运行的SQL:").append(event.sql).toString());
        
        sep.pConn = this.dbConn.getConnection();
        sep.req = this.request;
        SubmitEvent se = new SubmitEvent();
        se.sep = sep;
        if ((event.sqlType != null) && (event.sqlType.equals("delete"))) {
          se.eventDeleteRecordBefore(event.tableName, event.sWhere);
        }
        Statement stm = this.dbConn.getConnection().createStatement();
        stm.executeUpdate(event.sql);
        stm.close();
        if ((event.sqlType != null) && (event.sqlType.equals("delete"))) {
          se.eventDeleteRecordAfter(event.tableName, event.sWhere);
        }
      }
    }
    // Attachment rows queued by parseSqlEvent are written only after all events in this list have
    // run, because the insert that creates each row is one of those events.
    for (int i = 0; i < this.attachList.size(); i++)
    {
      AttachInformation ai = (AttachInformation)this.attachList.get(i);
      updateImageFields(ai.tableName, ai.arrImgField, ai.skfi, ai.keyValue, ai.oneRecord);
    }
    this.attachList.clear();
  }
  
  private String saveDataset(Element oDs)
    throws Exception
  {
    // Every child except the last is a record.
    int iRecCn = oDs.elements().size();
    
    // the last child holds the dataset configuration and field descriptions
    Element oInfo = (Element)oDs.elements().get(iRecCn - 1);
    Element oDs_fields_info = (Element)oInfo.elements().get(1);
    Element oConf = (Element)oInfo.elements().get(0);
    
    // Config child 0 is the table name, child 1 sub 0 the action code, and child 2 sub 0 the
    // dataset type.
    String sTableName = Tools.getSubNodeValue(oConf, 0);
    if (sTableName.length() == 0)
    {
      // An empty table name skips the dataset without running any events and contributes nothing
      // to the response.
      return "";
    }
    
    SubmitEventParam dsSep = new SubmitEventParam();
    dsSep.oConfig = oConf;
    dsSep.oDs = oDs;
    
    ArrayList arrDsBeforeEvent = getEventList(oConf, 
      "eventSaveDsBefore");
    runEvents(arrDsBeforeEvent, dsSep);
    
    // A non-numeric action code throws and fails the dataset.
    int iActionCode = Integer.parseInt(Tools.getSubNodeValue(oConf, 1, 0));
    
    Object[] arrResult = collectFieldInfos(sTableName, oDs_fields_info);
    ArrayList arrFields = (ArrayList)arrResult[0];
    // A dataset must match at least one ordinary column, since executeSaveSql writes only those.
    if (arrFields.size() == 0) {
      throw new Exception(new StringBuffer("表 ").append(sTableName)
        .append(" 没有要保存的字段!").toString());
    }
    ArrayList arrImgField = (ArrayList)arrResult[1];
    
    ArrayList arrKeyFields = filterKeyFields(iActionCode, arrFields);
    if (arrKeyFields.size() == 0) {
      throw new Exception("数据集中没有设置主键字段!");
    }
    SaveKeyFieldInfo skfi = (SaveKeyFieldInfo)arrKeyFields.get(0);
    
    // Outside base64 mode a "主" dataset saves only this first record.
    Element oneRecord = (Element)oDs.elements().get(0);
    
    String sType = Tools.getSubNodeValue(oConf, 2, 0);
    
    StringBuffer sJson = new StringBuffer();
    ArrayList arrBeforeEvents = getEventList(oConf, "eventSaveRecordBefore");
    ArrayList arrAfterEvents = getEventList(oConf, "eventSaveRecordAfter");
    if (sType.equals("主"))
    {
      if (this.isBase64Img) {
        for (int j = 0; j < iRecCn - 1; j++)
        {
          Element oneRecord2 = (Element)oDs.elements().get(j);
          String json = saveOneRecord(sTableName, oneRecord2, arrFields, 
            arrImgField, iActionCode, oConf, 
            arrKeyFields, sType, skfi, arrBeforeEvents, 
            arrAfterEvents);
          sJson.append(json);
        }
      } else {
        String json = saveOneRecord(sTableName, oneRecord, arrFields, 
          arrImgField, iActionCode, oConf, 
          arrKeyFields, sType, skfi, arrBeforeEvents, 
          arrAfterEvents);
        sJson.append(json);
      }
    } else
    {
      // colNo stays 0 for types other than "从", and for "从" when no field matches the link column
      // name.
      int colNo = 0;
      if (sType.equals("从"))
      {
        String sColName = Tools.getSubNodeValue(oConf, 2, 1).toLowerCase();
        
        // column of the detail record that holds the master key
        for (int i = 0; i < arrFields.size(); i++)
        {
          SaveFieldInfo sfi = (SaveFieldInfo)arrFields.get(i);
          if (sfi.name.toLowerCase().equals(sColName))
          {
            colNo = sfi.colNo;
            break;
          }
        }
      }
      // iRecCn - 1 excludes the trailing info element.
      for (int j = 0; j < iRecCn - 1; j++)
      {
        boolean isSave = true;
        Element oneRecord2 = 
          (Element)oDs.elements().get(j);
        if (sType.equals("从"))
        {
          Element oOneField = (Element)oneRecord2.elements()
            .get(colNo);
          if (this.isBase64Img)
          {
            // The link column holds the master's original key text, which is swapped for the saved
            // master key. A missing or blank mapping skips the record.
            String sMasterKey = (String)this.base64Images.get(oOneField
              .getText());
            oOneField.setText(sMasterKey);
            if ((sMasterKey == null) || (sMasterKey.trim().length() == 0)) {
              isSave = false;
            }
          }
          else
          {
            // Every detail record gets the last master key, so the master dataset must come before
            // its details in the document.
            oOneField.setText(this.mainKeyValue);
          }
        }
        if (isSave)
        {
          String json = saveOneRecord(sTableName, oneRecord2, 
            arrFields, arrImgField, iActionCode, 
            oConf, arrKeyFields, sType, skfi, 
            arrBeforeEvents, arrAfterEvents);
          sJson.append(json);
        }
      }
    }
    // Runs after all records have been saved and before the response fragment is built.
    runEvents(getEventList(oConf, "eventSaveDsAfter"), dsSep);
    String datasetName = ((Node)oDs).getName();
    
    StringBuffer datasetXml = new StringBuffer();
    // For example, dataset "orders" with key column 0 and inserted keys 7 and 8 yields <orders
    // keyfieldno="0" >7,8,</orders>.
    datasetXml.append(new StringBuffer("<").append(datasetName)
      .append(" keyfieldno=\"").append(String.valueOf(skfi.colNo)).append("\" >").toString());
    datasetXml.append(sJson);
    datasetXml.append(new StringBuffer("</").append(datasetName).append(">").toString());
    return datasetXml.toString();
  }
  
  private ArrayList getEventList(Element oConf, String sEventName)
    throws Exception
  {
    // Returns an empty list when the config has no element with that name; otherwise each child
    // becomes one event.
    ArrayList arrRet = new ArrayList();
    Element oSqlEvents = null;
    if (((Node)oConf).selectSingleNode(sEventName) != null)
    {
      oSqlEvents = (Element)oConf.selectSingleNode(sEventName);
    }
    else
    {
      return arrRet;
    }
    for (int i = 0; i < oSqlEvents.elements().size(); i++)
    {
      Element oAction = (Element)oSqlEvents.elements().get(i);
      XmlSqlEvent xmlSqlEvent = parseSqlEvent(oAction);
      // The type is what runEvents uses to pick the SubmitEvent hook for user-typed events.
      xmlSqlEvent.type = sEventName;
      arrRet.add(xmlSqlEvent);
    }
    return arrRet;
  }
  
  private XmlSqlEvent parseSqlEvent(Element oAction)
    throws Exception
  {
    XmlSqlEvent event = new XmlSqlEvent();
    // "action" and "proc" elements keep their params for runEvents. Table actions check the
    // permission first and throw when it is denied, and an unrecognised name produces an empty
    // sql.
    String sActionType = ((Node)oAction).getName();
    if (((Node)oAction).selectNodes("params/param") != null) {
      event.oList = ((Node)oAction).selectNodes("params/param");
    }
    if (sActionType.equalsIgnoreCase("action"))
    {
      event.userType = oAction.attributeValue("userType");
    }
    else if (sActionType.equalsIgnoreCase("proc"))
    {
      event.procName = oAction.attributeValue("name");
    }
    else
    {
      String sTable = oAction.attributeValue("tableName");
      
      StringBuffer sSql = new StringBuffer();
      if (sActionType.equalsIgnoreCase("insert"))
      {
        if (this.permitTable.isInsert(sTable))
        {
          // "names" is required. "values" and "other" are optional, and a missing one leaves null
          // through the swallowed exception.
          String sField = oAction.element("names").getText();
          
          String sValue = null;
          try
          {
            sValue = oAction.element("values").getText();
          } catch (Exception ex) {}
          String sOther = null;
          try
          {
            sOther = oAction.element("other").getText();
          } catch (Exception ex) {}
          // Field lists are wrapped in parentheses when needed, so "a,b" becomes "(a,b)".
          String fEnd = sField.trim();
          if (!fEnd.startsWith("(")) {
            fEnd = new StringBuffer("(").append(fEnd).toString();
          }
          if (!fEnd.endsWith(")")) {
            fEnd = new StringBuffer(String.valueOf(fEnd)).append(")").toString();
          }
          // A non-empty values list replaces "other" with " values (...)". Without values, "other"
          // is used as given, and only then is its server-time marker replaced.
          if (sValue != null)
          {
            sValue = sValue.trim();
            if (sValue.length() > 0)
            {
              if (!sValue.startsWith("(")) {
                sValue = new StringBuffer("(").append(sValue).toString();
              }
              if (!sValue.endsWith(")")) {
                sValue = new StringBuffer(String.valueOf(sValue)).append(")").toString();
              }
              sValue = StringTools.replace(sValue, ConfigFix.getServerTime, Tools.getServerTime());
              sOther = new StringBuffer(" values ").append(sValue).toString();
            }
          }
          else if (sOther != null)
          {
            sOther = StringTools.replace(sOther, ConfigFix.getServerTime, 
              Tools.getServerTime());
          }
          sSql.append("Insert into ").append(sTable).append(" ")
            .append(fEnd).append(" ").append(sOther);
          String uploadType = "2";
          try
          {
            // attributeValue gives null for a missing attribute, and that never equals "1".
            uploadType = this.xmlDoc.getRootElement().attributeValue(
              "uploadType");
          } catch (Exception ex) {}
          if (("1".equals(uploadType)) && (sValue != null))
          {
            // the attachment id and the upload path are taken from the values list
            String keyValue = sValue.substring(2, 13);
            ArrayList arrImgField = new ArrayList();
            SaveFieldInfo sfi = new SaveFieldInfo();
            sfi.uploadPath = 
              sValue.substring(
              sValue.lastIndexOf(",") + 2, 
              sValue.length() - 2);
            sfi.name = "filedata";
            sfi.isAttach = true;
            sfi.type = "图象";
            arrImgField.add(sfi);
            // The key info stays empty because attachment updates locate rows by attachid instead
            // of a key field.
            SubmitData.SaveKeyFieldInfo skfi = new SubmitData.SaveKeyFieldInfo();
            Element oneRecord = oAction;
            AttachInformation info = new AttachInformation();
            info.tableName = sTable;
            info.arrImgField = arrImgField;
            info.skfi = skfi;
            info.keyValue = keyValue;
            info.oneRecord = oneRecord;
            this.attachList.add(info);
          }
        } else { throw new Exception(new StringBuffer("当前用户对表 ").append(sTable)
            .append(" 无增加记录的权限!").toString());
        }
      }
      else if (sActionType.equalsIgnoreCase("update"))
      {
        if (this.permitTable.isUpdate(sTable))
        {
          // The server-time marker is replaced in the SET text only; the WHERE text is used as
          // given.
          String fEnd = oAction.element("set").getText();
          fEnd = 
            StringTools.replace(fEnd, ConfigFix.getServerTime, Tools.getServerTime());
          String sWhere = oAction.element("where").getText();
          sSql.append("Update ").append(sTable).append(" set ").append(fEnd)
            .append(" where ").append(sWhere);
        }
        else {
          throw new Exception(new StringBuffer("当前用户对表 ").append(sTable)
            .append(" 无修改记录的权限!").toString());
        }
      }
      else if (sActionType.equalsIgnoreCase("delete"))
      {
        if (this.permitTable.isDelete(sTable))
        {
          String sWhere = oAction.element("where").getText();
          sSql.append("delete from ").append(sTable).append(" where ")
            .append(sWhere);
        }
        else {
          throw new Exception(new StringBuffer("当前用户对表 ").append(sTable)
            .append(" 无删除记录的权限!").toString());
        }
      }
      else if ((sActionType.equalsIgnoreCase("create")) || 
        (sActionType.equalsIgnoreCase("alter")))
      {
        if (this.permitTable.isAlter(sTable))
        {
          // The element name itself, "create" or "alter", becomes the statement keyword.
          String fEnd = oAction.element("detail").getText();
          sSql.append(sActionType).append(" table ").append(sTable)
            .append(" ").append(fEnd);
        }
        else {
          throw new Exception(new StringBuffer("当前用户对表 ").append(sTable)
            .append(" 无修改表结构的权限!").toString());
        }
      }
      else if (sActionType.equalsIgnoreCase("drop"))
      {
        if (this.permitTable.isDrop(sTable)) {
          sSql.append("drop table ").append(sTable);
        } else {
          throw new Exception(new StringBuffer("当前用户对表 ").append(sTable)
            .append(" 无删除整个表的权限!").toString());
        }
      }
      // Stays empty for an unrecognised element name.
      event.sql = sSql.toString();
    }
    return event;
  }
  
  public String doSaveData()
    throws Exception
  {
    initConnection();
    // Permissions are loaded before parsing, because parseSqlEvent checks each table action as it
    // builds its SQL.
    this.permitTable = new PermitTable(this.request, this.dbConn);
    this.permitTable.init();
    ArrayList arrActionEvent = new ArrayList();
    
    Element eRoot = this.xmlDoc.getRootElement();
    
    // Every action and both hooks run inside this one transaction.
    this.dbConn.beginTrans();
    try
    {
      SubmitEventParam oParam = new SubmitEventParam();
      oParam.document = this.xmlDoc;
      oParam.pConn = this.dbConn.getConnection();
      oParam.userType = eRoot.attributeValue("userType");
      SubmitEvent se = new SubmitEvent();
      se.sep = oParam;
      se.eventBefore();
      for (int i = 0; i < eRoot.elements().size(); i++)
      {
        Element oAction = (Element)eRoot.elements().get(i);
        // All actions are parsed before any runs, so a permission failure in any action stops the
        // batch before a statement executes.
        XmlSqlEvent xmlSqlEvent = parseSqlEvent(oAction);
        arrActionEvent.add(xmlSqlEvent);
      }
      // Attachment updates queued during parsing are written at the end of this run.
      runEvents(arrActionEvent, oParam);
      se.eventAfter();
      this.dbConn.commit();
    }
    catch (Exception ex)
    {
      try
      {
        // A rollback failure is ignored so the original exception is the one rethrown.
        this.dbConn.rollback();
      }
      catch (Exception ex2) {}
      throw ex;
    }
    finally
    {
      this.dbConn.close();
    }
    // Always returns "" on success.
    return "";
  }
  
  public String doSubmitData()
    throws Exception
  {
    initConnection();
    
    // A non-empty message from demoAction closes the connection and throws before any transaction
    // starts.
    String msg = Tools.demoAction(this.request);
    if (!msg.equals("")) {
      this.dbConn.close();
      throw new Exception(msg);
    }
    this.permitTable = new PermitTable(this.request, this.dbConn);
    this.permitTable.init();
    StringBuffer sJson = new StringBuffer("<root>");
    
    Element eRoot = this.xmlDoc.getRootElement();
    
    this.dbConn.beginTrans();
    try
    {
      SubmitEventParam oParam = new SubmitEventParam();
      oParam.document = this.xmlDoc;
      oParam.pConn = this.dbConn.getConnection();
      oParam.req = this.request;
      oParam.userType = eRoot.attributeValue("userType");
      
      SubmitEvent se = new SubmitEvent();
      se.sep = oParam;
      
      EventResolver eventResolver = EventResolver.getResolver();
      
      // Providers are looked up by the root's userType and run around the dataset loop, outside
      // the SubmitEvent hooks.
      EventProvider ep = eventResolver.getBeforeEvent(oParam.userType);
      if (ep != null) {
        try
        {
          ep.execute(oParam);
        }
        catch (Exception e)
        {
          throw e;
        }
      }
      se.eventBefore();
      // Datasets are saved in document order, which is the order master keys reach their detail
      // datasets.
      for (int i = 0; i < eRoot.elements().size(); i++)
      {
        Element ds = (Element)eRoot.elements().get(i);
        try
        {
          String json = saveDataset(ds);
          sJson.append(json);
        }
        catch (Exception ex)
        {
          // In isNoTransaction mode a failed dataset is recorded and the loop moves on to the next
          // one.
          if (!this.isNoTransaction) {
            throw ex;
          }
          this.sbErrMsg.append(new StringBuffer(String.valueOf(ex.getMessage())).append("\r\n").toString());
        }
      }
      ep = eventResolver.getAfterEvent(oParam.userType);
      if (ep != null) {
        try
        {
          ep.execute(oParam);
        }
        catch (Exception e)
        {
          throw e;
        }
      }
      se.eventAfter();
      this.dbConn.commit();
      // actionRet is added only after the commit, so the response is built only for committed
      // work.
      sJson.append("<actionret>");
      if ((se.sep != null) && (se.sep.actionRet != null)) {
        sJson.append(se.sep.actionRet);
      }
      sJson.append("</actionret>");
      sJson.append("</root>");
    }
    catch (Exception ex)
    {
      // isNoTransaction mode skips rollback, and the finally block closes the connection whatever
      // happens.
      if (!this.isNoTransaction) {
        try
        {
          this.dbConn.rollback();
        }
        catch (Exception ex2) {}
      }
      throw ex;
    }
    finally
    {
      this.dbConn.close();
    }
    return sJson.toString();
  }
}
