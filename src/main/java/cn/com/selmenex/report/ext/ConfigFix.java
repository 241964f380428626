/*
 * Holds shared string constants and mutable static settings; DBConn compares its datasource name
 * with datasourceNameTemp to decide how it opens and closes connections.
 */
package cn.com.selmenex.report.ext;

public final class ConfigFix {

    public static final String keyFieldValue = ":get_keyfield";
    public static final String OWNERIDHEAD = "fc_owner_id_";

    public static String datasourceNameTemp = "fcDsnTemp";
    public static String getServerTime = ":get_server_time";
    public static String nullValue = ":null";
    public static final String PROCSEP = ":::";

    //是否检查单据的数据权限
    public static boolean isCheckDataPermit = false;

    public ConfigFix() {
    }
}
