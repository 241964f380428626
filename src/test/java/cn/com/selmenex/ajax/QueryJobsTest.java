package cn.com.selmenex.ajax;

import static cn.com.selmenex.ajax.Db.call;
import static cn.com.selmenex.ajax.Db.exec;
import static cn.com.selmenex.ajax.Db.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** WebBill's query, tree and database-structure keys against MariaDB, sent as the browser does. */
public class QueryJobsTest {

  @BeforeClass
  public static void tables() throws Exception {
    exec("drop table if exists zq_emp, zq_dept, zq_sale, zq_tree",
        "create table zq_emp (id int primary key, name varchar(20), dept varchar(10), amt decimal(10,2))",
        "insert into zq_emp values (1,'A<1','D1',10),(2,'B','D1',20),(3,'C','D2',30),(4,'D','D2',null),"
            + "(5,'E','D3',5),(6,'F','D3',6)",
        "create table zq_dept (code varchar(10), label varchar(20))",
        "insert into zq_dept values ('D1','财务'),('D2','销售')",
        "create table zq_sale (dept varchar(10), qtr varchar(5), amt int)",
        "insert into zq_sale values ('D1','Q1',10),('D1','Q2',20),('D2','Q1',5),('D2','Q1',7)",
        "create table zq_tree (code varchar(10), fathercode varchar(10), name varchar(20), id int)",
        "insert into zq_tree values ('01',null,'总部',1),('0101','01','一部',2),('0102','01','二部',3),('02',null,'分部',4)");
  }

  @Test
  public void fillcomboxListsValueAndLabel() throws Exception {
    assertEquals("<option value=\"1\" >A&lt;1</option><option value=\"2\" >B</option>",
        call("key=fillcombox", "<root><s>select id,name from zq_emp where id&lt;3 order by id</s></root>"));
    assertEquals("<option value=\"D2\" >D2</option>",
        call("key=fillcombox", "<root><s>select dept from zq_emp where id=3</s></root>"));
  }

  @Test
  public void sqltoxmlPagesRows() throws Exception {
    String r = call("key=sqltoxml", "<root><p>2</p><s>select id,name from zq_emp order by id</s><x/><n>5</n>"
        + "<c>true</c><b>否</b><plus>否</plus></root>");
    // 6 rows at 5 a page: page 2 holds the last row, and there are 2 pages
    assertEquals("<root><tr><td>6</td><td>F</td><td width='30'><input type='checkbox'></input></td></tr>"
        + "<pagenumber>2</pagenumber><intpage>2</intpage><fields>id,name</fields></root>", r);
    // page size -1 gives all rows on one page
    r = call("key=sqltoxml", "<root><p>1</p><s>select id,name from zq_emp where id&lt;=2 order by id</s><x/><n>-1</n>"
        + "<c>false</c><b>否</b><plus>否</plus></root>");
    assertEquals("<root><tr><td>1</td><td>A&lt;1</td></tr><tr><td>2</td><td>B</td></tr>"
        + "<pagenumber>1</pagenumber><intpage>1</intpage><fields>id,name</fields></root>", r);
  }

  @Test
  public void sqlToFieldGivesFirstValueAndErrorsAsJson() throws Exception {
    assertEquals("B", call("key=SqlToField", "<root><s>select name from zq_emp where id=2</s></root>"));
    assertEquals("null", call("key=SqlToField", "<root><s>select amt from zq_emp where id=4</s></root>"));
    String err = call("key=SqlToField", "<root><s>select nosuch from zq_emp</s></root>");
    assertTrue(err, err.startsWith("{\"errInfo\":\"") && err.contains("nosuch") && err.endsWith("\"}"));
    assertFalse(err, err.contains("\"\""));
  }

  @Test
  public void fcSelectEscapesValuesAndCountsRows() throws Exception {
    assertEquals("<root><record><id>1</id><nm>A&lt;1</nm></record><record><id>2</id><nm>B</nm></record>"
        + "<pages>6</pages></root>",
        call("key=fc_select", "<root><s>select id,name as nm from zq_emp order by id</s><p>1</p><n>2</n></root>"));
  }

  @Test
  public void datasetFields1MapsValues() throws Exception {
    // the map SQL comes escape()d by the browser; a field missing from the query stays empty
    String r = call("key=dataset_fields1", "<root><s>select id,name,dept from zq_emp order by id</s><p>2</p>"
        + "<n>2</n><f><x><n>name</n></x><x><n>DEPT</n><m>select%20code%2Clabel%20from%20zq_dept</m></x>"
        + "<x><n>nosuch</n></x></f></root>");
    assertEquals("<root><tr><td>C</td><td>销售</td><td></td></tr><tr><td>D</td><td>销售</td><td></td></tr>"
        + "<set><pages>6</pages><fields></fields></set></root>", r);
    r = call("key=dataset_fields1", "<root><s>select dept from zq_emp where id=5</s><p>1</p><n>-1</n>"
        + "<f><x><n>dept</n><m>select code,label from zq_dept</m></x></f></root>");
    assertTrue(r, r.startsWith("<root><tr><td>D3</td></tr>"));
  }

  @Test
  public void datasetSelectDescribesFields() throws Exception {
    exec("delete from FC_ENTITYSUB where tbname='ZQ_EMP'",
        "insert into FC_ENTITYSUB (tbname,fdname,chnname,fdtype,fdsize,sortNo) values ('ZQ_EMP','ID','编号','整数',8,1)");
    String r = call("key=dataset_select", "<root><s>select id,name from zq_emp where id&lt;=2 order by id</s>"
        + "<p>1</p><n>-1</n><h>name</h><t>select chnname,fdsize,0 from FC_ENTITYSUB where tbname='ZQ_EMP' and "
        + "fdname='GET_FIELD_NAME_FLAG'</t></root>");
    assertTrue(r, r.startsWith("<root><tr><td>1</td><td>A&lt;1</td></tr><tr><td>2</td><td>B</td></tr>"
        + "<set><pages>2</pages><fields><field><fieldname>id</fieldname><datatype>整数</datatype>"
        + "<displaylabel>编号</displaylabel><size>8</size><precision>0</precision>"));
    assertTrue(r, r.contains("<field><fieldname>name</fieldname><datatype>字符</datatype><displaylabel>name"
        + "</displaylabel><size>20</size>"));
    assertTrue(r, r.endsWith("<visible>否</visible><primarykey>否</primarykey></field></fields></set></root>"));
  }

  @Test
  public void crosstabPivotsWithTotals() throws Exception {
    String r = call("key=crosstab", "<root><s>select dept,qtr,amt from zq_sale order by dept,qtr</s><a>2</a><b>1</b>"
        + "<c>1</c><d>1</d><k>amt</k><r>合计</r><t>总计</t></root>");
    assertEquals("<table border=\"1\"><tr><th>dept</th><th>Q1</th><th>Q2</th><th rowspan=\"1\">合计</th></tr>"
        + "<tr><th>D1</th><td>10</td><td>20</td><td>30</td></tr><tr><th>D2</th><td>12</td><td></td><td>12</td></tr>"
        + "<tr><th colspan=\"1\">总计</th><td>22</td><td>20</td><td>42</td></tr></table>", r);
  }

  @Test
  public void loadingBatchActionRunsEachKeyOnItsDataSource() throws Exception {
    String r = call("key=loadingBatchAction", "<root><a key=\"fillcombox\"><s>select id,name from zq_emp where id=2"
        + "</s></a><b key=\"fc_select\" datasourceName=\"fcpool\"><s>select name from zq_emp where id=3</s><p>1</p>"
        + "<n>-1</n></b><c key=\"getDsns\"/></root>");
    assertEquals("<root><root><option value=\"2\" >B</option></root><root><root><record><name>C</name></record>"
        + "<pages>1</pages></root></root><root><option value=\"\"></option><option value=\"fc\">fc</option>"
        + "<option value=\"fcpool\">fcpool</option></root></root>", r);
  }

  @Test
  public void treeData() throws Exception {
    assertEquals("<root><tr><code>01</code><fathercode></fathercode><name>总部</name><id>1</id></tr>"
        + "<tr><code>0101</code><fathercode>01</fathercode><name>一部</name><id>2</id></tr>"
        + "<tr><code>0102</code><fathercode>01</fathercode><name>二部</name><id>3</id></tr>"
        + "<tr><code>02</code><fathercode></fathercode><name>分部</name><id>4</id></tr></root>",
        call("key=sqltotreedata", "<root><s>select code,fathercode,name,id from zq_tree order by code</s></root>"));
    // the level of a node is the length of its code
    assertEquals("<TreeNode text=\"总部\" code=\"1\" ><TreeNode text=\"一部\" code=\"2\" /><TreeNode text=\"二部\" "
        + "code=\"3\" /></TreeNode><TreeNode text=\"分部\" code=\"4\" />",
        call("key=getTreeXml", "<root><s>select code,name,id from zq_tree order by code</s></root>"));
    // a code whose length is no known level (011) is left out, and the next node (02) closes the level it had
    assertEquals("<TreeNode text=\"A\" code=\"1\" ><TreeNode text=\"B\" code=\"2\" /></TreeNode><TreeNode text=\"C\" code=\"4\" />",
        call("key=getTreeXml", "<root><s>select code,name,id from (select '01' code,'A' name,1 id union all "
            + "select '0101','B',2 union all select '011','X',3 union all select '02','C',4) t order by id</s></root>"));
  }

  @Test
  public void tablesAndFieldNames() throws Exception {
    String r = call("key=GetAllTables", "<root><t>option</t><p>ZQ_</p></root>");
    assertTrue(r, r.contains("<option value=\"zq_emp\">zq_emp</option>") && r.contains(">zq_tree</option>"));
    assertFalse(r, r.contains("FC_MAXBH"));
    r = call("key=GetAllTables", "<root><t>dataset</t><p>zq_de</p></root>");
    assertTrue(r, r.startsWith("<root><tr><td>zq_dept</td><td>zq_dept</td></tr><set><pages>1</pages>"));
    assertEquals("<option>id</option><option>name</option><option>amt</option>",
        call("key=GetFieldName", "<root><s>select id,name,amt from zq_emp</s><t>option</t><d/></root>"));
    r = call("key=GetFieldName", "<root><s/><t>dataset</t><d>zq_emp</d></root>");
    assertTrue(r, r.contains("<tr><td>NAME</td><td>NAME</td><td>字符</td><td>20</td><td>0</td></tr>")
        && r.contains("<td>AMT</td><td>AMT</td><td>实数</td>"));
    assertEquals("<option>ID</option><option>NAME</option><option>DEPT</option><option>AMT</option>",
        call("key=GetFieldName", "<root><s/><t>option</t><d>zq_emp</d></root>"));
  }

  @Test
  public void setDbStruRecordsTablesAndFields() throws Exception {
    exec("drop table if exists zq_s1, zq_s2", "create table zq_s1 (id int, title varchar(30))",
        "create table zq_s2 (k varchar(5))", "delete from FC_ENTITY where tbname like 'ZQ\\_S_'",
        "delete from FC_ENTITYSUB where tbname like 'ZQ\\_S_'");
    String xml = "<root><a/><b/><c/><d>mysql</d><e><t>zq_s1</t><t>zq_s2</t></e></root>";
    assertEquals("", call("key=setDbStru", xml));
    assertEquals("ZQ_S1,ZQ_S1;ZQ_S2,ZQ_S2", rows("select tbname,tbchnname from FC_ENTITY where tbname like 'ZQ\\_S_' order by 1"));
    assertEquals("ZQ_S1,ID,整数,11;ZQ_S1,TITLE,字符,30;ZQ_S2,K,字符,5",
        rows("select tbname,fdname,fdtype,fdsize from FC_ENTITYSUB where tbname like 'ZQ\\_S_' order by 1,2"));
    // a dropped column leaves, a new one comes in
    exec("alter table zq_s1 drop title, add qty decimal(8,2)");
    assertEquals("", call("key=setDbStru", xml));
    assertEquals("ZQ_S1,ID,整数;ZQ_S1,QTY,实数;ZQ_S2,K,字符",
        rows("select tbname,fdname,fdtype from FC_ENTITYSUB where tbname like 'ZQ\\_S_' order by 1,2"));
    // no database type given: the table's registered fields stay
    assertEquals("", call("key=setDbStru", "<root><a/><b/><c/><d/><e><t>zq_s1</t></e></root>"));
    assertEquals("ZQ_S1,ID;ZQ_S1,QTY", rows("select tbname,fdname from FC_ENTITYSUB where tbname='ZQ_S1' order by 2"));
  }
}
