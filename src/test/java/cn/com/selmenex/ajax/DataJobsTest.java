package cn.com.selmenex.ajax;

import static cn.com.selmenex.ajax.Db.call;
import static cn.com.selmenex.ajax.Db.exec;
import static cn.com.selmenex.ajax.Db.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmenex.WebAppHarness;
import cn.com.selmenex.util.CellNo;

/** WebBill's form-data, numbering, image and text-field keys against MariaDB. */
public class DataJobsTest {

  @BeforeClass
  public static void setUp() throws Exception {
    CellNo.isCheck = true; // no licence file in tests: keep the demo check of doSubmitData quiet
    exec("drop table if exists zd_order, zd_item, zd_log, zd_save, zd_img, zd_doc",
        "create table zd_order (id int primary key, code varchar(20), odate date, otime datetime, note text)",
        "create table zd_item (itemid varchar(20) primary key, orderid int, qty int)",
        "create table zd_log (gid varchar(32) primary key, msg varchar(20))",
        "create table zd_save (id int primary key, name varchar(20), stamp datetime)",
        "create table zd_img (id varchar(10) primary key, pic longblob)",
        "insert into zd_img values ('p1',null),('p2',null)",
        "create table zd_doc (id int primary key, body text)",
        "insert into zd_doc values (1,'第一\\\\段'),(2,'two'),(3,null)",
        "delete from FC_MAXBH where biaoshi in ('ZD_ORDER','ZD_NUM','ZDR') or biaoshi like 'ZA%'");
  }

  /** One field description as dataset_select gives it: [0] name, [1] type, [16] 是 for the key. */
  private static String field(String name, String type, boolean key) {
    StringBuilder sb = new StringBuilder("<field><n>").append(name).append("</n><t>").append(type).append("</t>");
    for (int i = 2; i < 16; i++) sb.append("<e/>");
    return sb.append("<k>").append(key ? "是" : "否").append("</k></field>").toString();
  }

  private static String ds(String name, String records, String conf, String fields) {
    return "<" + name + ">" + records + "<info><conf>" + conf + "</conf><fields>" + fields + "</fields></info></" + name + ">";
  }

  private static final String ORDER_FIELDS = field("id", "整数", true) + field("code", "字符", false)
      + field("odate", "日期", false) + field("otime", "时间", false) + field("note", "文本", false);
  private static final String ORDER_CONF = "<t>zd_order</t><a><c>1</c><s>ZD_ORDER</s></a><k><t>主</t><c/></k>"
      + "<eventSaveRecordAfter><action userType=\"x\"/><update tableName=\"zd_order\"><set>code=concat(code,'!')</set>"
      + "<where>id=:get_keyfield</where></update></eventSaveRecordAfter>";
  private static final String ITEM_CONF = "<t>zd_item</t><a><c>4</c><s/></a><k><t>从</t><c>orderid</c></k>";
  private static final String ITEM_FIELDS = field("itemid", "字符", true) + field("orderid", "整数", false)
      + field("qty", "整数", false);

  @Test
  public void doSubmitDataInsertsAndUpdatesMasterAndDetails() throws Exception {
    String r = call("key=doSubmitData", "<root>"
        + ds("dsMain", "<r><c/><c>A01</c><c>2024-05-06</c><c>2024-05-06 10:20:30</c><c>first</c></r>", ORDER_CONF, ORDER_FIELDS)
        + ds("dsItem", "<r><c>I1</c><c/><c>3</c></r><r><c>I2</c><c/><c/></r>", ITEM_CONF, ITEM_FIELDS)
        + ds("dsLog", "<r><c/><c>m1</c></r><r><c/><c>m2</c></r>", "<t>zd_log</t><a><c>8</c><s/></a><k><t>其它</t></k>",
            field("gid", "字符", true) + field("msg", "字符", false))
        + "</root>");
    Matcher m = Pattern.compile("<root><dsMain keyfieldno=\"0\" >1,</dsMain><dsItem keyfieldno=\"0\" ></dsItem>"
        + "<dsLog keyfieldno=\"0\" >(\\w{32}),(\\w{32}),</dsLog><actionret></actionret></root>").matcher(r);
    assertTrue(r, m.matches());
    assertEquals("1,A01!,2024-05-06,2024-05-06 10:20:30,first", rows("select id,code,odate,cast(otime as char),note from zd_order"));
    assertEquals("I1,1,3;I2,1,0", rows("select * from zd_item order by itemid"));
    assertEquals("m1;m2", rows("select msg from zd_log where gid in ('" + m.group(1) + "','" + m.group(2) + "') order by msg"));
    assertEquals("1", rows("select recnum from FC_MAXBH where biaoshi='ZD_ORDER'"));

    r = call("key=doSubmitData", "<root>"
        + ds("dsMain", "<r><c>1</c><c>A02</c><c/><c>:get_server_time</c><c>second</c></r>", ORDER_CONF, ORDER_FIELDS)
        + ds("dsItem", "<r><c>I1</c><c/><c>5</c></r><r><c>I3</c><c/><c>7</c></r>", ITEM_CONF, ITEM_FIELDS) + "</root>");
    assertEquals("<root><dsMain keyfieldno=\"0\" ></dsMain><dsItem keyfieldno=\"0\" ></dsItem><actionret></actionret></root>", r);
    int year = Calendar.getInstance().get(Calendar.YEAR);
    assertEquals("1,A02!,null,second," + year, rows("select id,code,odate,note,year(otime) from zd_order"));
    assertEquals("I1,1,5;I2,1,0;I3,1,7", rows("select * from zd_item order by itemid"));

    // a dataset without a key field fails the whole request: the new master record is rolled back
    r = call("key=doSubmitData", "<root>"
        + ds("dsMain", "<r><c/><c>A03</c><c/><c/><c/></r>", ORDER_CONF, ORDER_FIELDS)
        + ds("dsItem", "<r><c>I9</c><c/><c>1</c></r>", ITEM_CONF, field("itemid", "字符", false)) + "</root>");
    assertEquals("{\"errInfo\":\"数据集中没有设置主键字段!\"}", r);
    assertEquals("1", rows("select count(*) from zd_order"));
  }

  @Test
  public void doSubmitDataKeepsQuotesAndRunsAfterEventsForEachRecord() throws Exception {
    String conf = "<t>zd_log</t><a><c>8</c><s/></a><k><t>其它</t></k>";
    String fields = field("gid", "字符", true) + field("msg", "字符", false);
    Pattern keys = Pattern.compile("<root><dsLog keyfieldno=\"0\" >(\\w{32}),(?:(\\w{32}),)?</dsLog><actionret></actionret></root>");
    // a value with an apostrophe is stored as written
    String r = call("key=doSubmitData", "<root>" + ds("dsLog", "<r><c/><c>O'Brien</c></r>", conf, fields) + "</root>");
    Matcher m = keys.matcher(r);
    assertTrue(r, m.matches());
    assertEquals("O'Brien", rows("select msg from zd_log where gid='" + m.group(1) + "'"));
    // an after-event with :get_keyfield runs with each record's own key
    r = call("key=doSubmitData", "<root>" + ds("dsLog", "<r><c/><c>e1</c></r><r><c/><c>e2</c></r>", conf
        + "<eventSaveRecordAfter><update tableName=\"zd_log\"><set>msg=concat(msg,'!')</set>"
        + "<where>gid=':get_keyfield'</where></update></eventSaveRecordAfter>", fields) + "</root>");
    m = keys.matcher(r);
    assertTrue(r, m.matches());
    assertEquals("e1!;e2!", rows("select msg from zd_log where gid in ('" + m.group(1) + "','" + m.group(2) + "') order by msg"));
  }

  @Test
  public void doSaveDataRunsAllActionsInOneTransaction() throws Exception {
    String r = call("key=doSaveData", "<root>"
        + "<insert tableName=\"zd_save\"><names>id,name</names><values>1,'a'</values></insert>"
        + "<insert tableName=\"zd_save\"><names>id,name</names><other>select 2,'b'</other></insert>"
        + "<insert tableName=\"zd_save\"><names>id,name,stamp</names><values>3,'c',':get_server_time'</values></insert>"
        + "<update tableName=\"zd_save\"><set>name='a2'</set><where>id=1</where></update>"
        + "<delete tableName=\"zd_save\"><where>id=2</where></delete>"
        + "<insert tableName=\"zd_save\"><names>id,name</names><values>?,?</values><params>"
        + "<param dataType=\"整数\">4</param><param dataType=\"字符串\">d</param></params></insert>"
        + "<action userType=\"x\"/></root>");
    assertEquals("", r);
    assertEquals("1,a2,0;3,c,1;4,d,0", rows("select id,name,stamp is not null from zd_save order by id"));
    r = call("key=doSaveData", "<root><insert tableName=\"zd_save\"><names>id,name</names><values>5,'e'</values></insert>"
        + "<update tableName=\"zd_save\"><set>nosuch=1</set><where>id=1</where></update></root>");
    assertTrue(r, r.startsWith("{\"errInfo\":\"") && r.contains("nosuch"));
    assertEquals("3", rows("select count(*) from zd_save"));
  }

  @Test
  public void numbering() throws Exception {
    assertEquals("1", call("key=getMaxIntNo", "<root><n>ZD_NUM</n></root>"));
    assertEquals("2", call("key=getMaxIntNo", "<root><n>ZD_NUM</n></root>"));
    assertEquals("ZDR00000001", call("key=getRecnum", "<root><n>ZDR</n></root>"));
    String prefix = "ZA" + Calendar.getInstance().get(Calendar.YEAR) + "D1";
    String rule = "<root><r>ZA{YYYY}{dept}{0000}</r><v><n>dept</n><v>D1</v></v></root>";
    assertEquals(prefix + "0001", call("key=getAutoNum", rule));
    assertEquals(prefix + "0002", call("key=getAutoNum", rule));
    assertEquals("ZD_NUM,2;ZDR,1;" + prefix + ",2",
        rows("select biaoshi,recnum from FC_MAXBH where biaoshi in ('ZD_NUM','ZDR','" + prefix + "') order by 1 desc"));
  }

  @Test
  public void writeAndReadImage() throws Exception {
    WebAppHarness h = WebAppHarness.get();
    File dir = new File(h.webRoot(), "DataJobsTest");
    dir.mkdirs();
    byte[] img = {1, 2, 3, 0, (byte) 255};
    File f = new File(dir, "a b.bin");
    Files.write(f.toPath(), img);
    String q = "key=writeImage&sTablename=zd_img&sImgname=pic&sKeyname=id&sKeyvalue=p1&sKeyvalue1=DataJobsTest/a%2520b.bin";
    assertEquals("", call(q, null));
    assertTrue(!f.exists());
    String read = "/servlet/WebBill?key=readImage&sTablename=zd_img&sImgname=pic&sKeyname=id&sKeyvalue=";
    assertArrayEquals(img, h.get(read + "p1").body);
    assertEquals(0, h.get(read + "p2").body.length);
    // the uploaded file is gone now
    String r = call(q, null);
    assertTrue(r, r.startsWith("{\"errInfo\":\"") && r.contains("a b.bin"));
    assertEquals("p1,5;p2,null", rows("select id,length(pic) from zd_img order by id"));
  }

  @Test
  public void readAndWriteClob() throws Exception {
    String q = "key=readClob&sTablename=zd_doc&sImgname=body&sKeyname=id&sKeyvalue=";
    assertEquals("第一\\段", call(q + "1", null));
    assertEquals("two", call(q + "2", null));
    assertEquals("", call(q + "3", null));
    assertEquals("名称无效: body;x", call(q.replace("=body", "=body%3Bx") + "1", null));
    // only the oracle CLOB path exists: MariaDB answers its own error and nothing changes
    String r = WebAppHarness.get().post("/servlet/WebBill?" + q.replace("readClob", "writeClob") + "2",
        "new".getBytes("UTF-8"), "text/plain; charset=UTF-8").text();
    assertTrue(r, r.contains("EMPTY_CLOB"));
    assertEquals("two", rows("select body from zd_doc where id=2"));
  }
}
