/*
 * Exercises the app's AJAX keys for session values, password login, module access, a batch SQL job
 * limited to one account, and role lookups. Each request goes through Db.call with a query string
 * and an optional XML body. users seeds users, a profile, employees and a scratch table once; each
 * test then starts a fresh cookie session, so login state never carries over between tests.
 * Results are compared as the literal text the server returns, and table effects are read with
 * Db.rows in the form the assertions show: columns joined by ',' and rows by ';'.
 */
package cn.com.selmenex.ajax;

import static cn.com.selmenex.ajax.Db.call;
import static cn.com.selmenex.ajax.Db.exec;
import static cn.com.selmenex.ajax.Db.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmenex.WebAppHarness;

/** WebBill's session, login, module, role and permission keys (fcq_user, FCQ_USERLOGNOTE, FCS_EMPLOYEE). */
public class AccountJobsTest {
  /**
   * Body of a login request: the first %s is the login name and the second the password.
   */
  private static final String LOGIN = "<root><n>%s</n><p>%s</p></root>";

  @BeforeClass
  public static void users() throws Exception {
    // Deleting before inserting lets reruns start from the same rows. The profile row is what lets
    // the first user open aj_mod1 but not aj_mod2.
    exec("delete from fcq_user where userid in ('aj_u1','systemadmin')",
        "insert into fcq_user values ('aj_u1','张三','aj_zhang','pw1','aj_p1','r1','blue'),"
            + "('systemadmin','管理员','aj_admin','pw0','systemadmin','r0','red')",
        "delete from fcq_profilesub where profileid='aj_p1'", "insert into fcq_profilesub values ('aj_p1','aj_mod1','7')",
        "delete from FCS_EMPLOYEE where semployeeid like 'aj%'",
        "insert into FCS_EMPLOYEE values ('aj1','王小明'),('aj2','李四')",
        "drop table if exists aj_batch", "create table aj_batch (id int, v varchar(5))",
        "insert into aj_batch values (1,'a'),(2,'b')");
  }

  @Before
  public void newSession() {
    // A new cookie manager drops the previous test's session, so each test begins logged out.
    WebAppHarness.get().newSession();
  }

  @Test
  public void setAndGetSession() throws Exception {
    // %20 comes back still encoded from getSession, and a name that was never set is listed with
    // an empty value.
    assertEquals("", call("key=setSession&aj_a=1&aj_b=x%20y", null));
    assertEquals("aj_a=1&aj_b=x%20y&aj_c=", call("key=getSession&aj_a&aj_b&aj_c", null));
    // a name without '=value' is stored empty, and the pairs after it are still stored
    assertEquals("", call("key=setSession&aj_flag&aj_a=2", null));
    assertEquals("aj_flag=&aj_a=2", call("key=getSession&aj_flag&aj_a", null));
  }

  @Test
  public void loginModulesAndLogout() throws Exception {
    exec("delete from FCQ_USERLOGNOTE where userId='aj_u1'");
    // Before login, the module request answers with a message pointing to the login page instead
    // of ok.
    String r = call("key=zkLoadMod&unitid=aj_mod1", "<root/>");
    assertTrue(r, r.contains("你还没成功登录") && r.contains("login.htm"));
    assertEquals("登录名或密码错误!", call("key=loginPassword", String.format(LOGIN, "aj_zhang", "bad")));
    // A quote in the name gets its own message, not the wrong-password one.
    assertEquals("登录名或密码中含有非法字符!", call("key=loginPassword", String.format(LOGIN, "aj_zhang' or '1'='1", "x")));
    assertEquals("ok", call("key=loginPassword", String.format(LOGIN, "aj_zhang", "pw1")));
    assertEquals("userid=aj_u1&username=张三", call("key=getSession&userid&username", null));
    // setSession leaves the login's own attributes as they are
    assertEquals("", call("key=setSession&userid=x&username=x", null));
    assertEquals("userid=aj_u1&username=张三", call("key=getSession&userid&username", null));

    assertEquals("ok", call("key=zkLoadMod&unitid=aj_mod1", "<root/>"));
    // No profile row covers aj_mod2, so access is refused with an alert script.
    assertEquals("<script>alert('你没有打开此表单的权限')</script>", call("key=zkLoadMod&unitid=aj_mod2", "<root/>"));
    assertEquals("", call("key=logout", "<root><u>aj_u1</u></root>"));
    // logged out: this session no longer holds the user's login
    r = call("key=zkLoadMod&unitid=aj_mod1", "<root/>");
    // After logout, the same session is told the account is logged in elsewhere rather than asked
    // to log in.
    assertTrue(r, r.contains("你的帐号已在其它服务器上登录"));
    // Three log rows in id order: the login, the module open that records aj_mod1, and the logout
    // row with only logoutTime set.
    assertEquals("1,0,null;1,0,aj_mod1;0,1,null", rows("select loginTime is not null,logoutTime is not null,moduleId"
        + " from FCQ_USERLOGNOTE where userId='aj_u1' order by id"));
  }

  @Test
  public void batchExecSqlOnlyForSystemadmin() throws Exception {
    String sql = "<root><s>update aj_batch set v='z'</s></root>";
    // The job is refused with no login and again for an ordinary user; the table stays unchanged
    // until the admin account logs in.
    assertEquals("{\"errInfo\":\"只有用户 admin 才有权做此操作!\"}", call("key=batchExecSql", sql));
    call("key=loginPassword", String.format(LOGIN, "aj_zhang", "pw1"));
    assertEquals("{\"errInfo\":\"只有用户 admin 才有权做此操作!\"}", call("key=batchExecSql", sql));
    assertEquals("1,a;2,b", rows("select * from aj_batch order by id"));
    assertEquals("ok", call("key=loginPassword", String.format(LOGIN, "aj_admin", "pw0")));
    // For the admin the reply is the text null, and the update reaches both rows.
    assertEquals("null", call("key=batchExecSql", sql));
    assertEquals("1,z;2,z", rows("select * from aj_batch order by id"));
    // The admin may open a module id that has no profile row.
    assertEquals("ok", call("key=zkLoadMod&unitid=any", "<root/>"));
  }

  @Test
  public void rolesAndPermissions() throws Exception {
    // roleSet answers without a login and lists employee names as table cells.
    String r = call("key=roleSet", "<root/>");
    assertTrue(r, r.startsWith("<table") && r.contains("<td width = \"100px\">王小明</td>")
        && r.contains("<td width = \"100px\">李四</td>") && r.endsWith("</table>"));
    call("key=loginPassword", String.format(LOGIN, "aj_zhang", "pw1"));
    // Each record gives a control id, its type, a grid field and an employee name, with the h, d
    // and r flags as text.
    String rec = "<record id=\"%s\" controltype=\"%s\" fieldname=\"%s\"><Name value=\"%s\"><h>%s</h><d>%s</d><r>%s</r></Name></record>";
    r = call("key=roleCheckEmployee", "<root>" + String.format(rec, "c1", "text", "", "张三", "true", "false", "true")
        + String.format(rec, "c2", "text", "", "王小明", "true", "true", "true")
        + String.format(rec, "g1", "dataset", "f1", "张三", "true", "false", "true")
        + String.format(rec, "g1", "dataset", "f2", "张三", "true", "false", "false") + "</root>");
    // Only the records carrying the logged-in user's name produce script; the other employee's
    // record adds nothing. c1 is hidden, enabled and made read-only. f1 and f2 of g1 are hidden,
    // and f1 also gets SetGridColProp because its r flag is true.
    assertEquals("$id('c1').style.display = 'none';$id('c1').disabled = false;$id('c1').removeAttribute('disabled');"
        + "$id('c1').readOnly = true;SetGridColProp(g1,'f1');SetGridColHide(g1,'f1,f2');", r);
    // Both run checks answer ok for the logged-in user with these arguments.
    assertEquals("ok", call("key=isRunForm&djtype=1&djsn=aj", null));
    assertEquals("ok", call("key=isRunReport&spath=aj.cll", null));
  }
}
