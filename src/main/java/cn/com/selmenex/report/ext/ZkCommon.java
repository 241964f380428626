/*
 * Answers role questions for report access. Reads the current user, role and profile ids from the
 * "eformPubValue" Hashtable in the HTTP session. Checks role membership and role ancestry against
 * two maps built from the fcq_user and fcq_role tables. The maps live in static volatile fields,
 * are loaded on first use through the caller's DBConn, and are reused by later calls. Setting a
 * field back to null makes the next call reload it. Rows whose second column is null are left out
 * of both maps.
 */
package cn.com.selmenex.report.ext;

import java.sql.ResultSet;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ZkCommon {

	public static volatile Hashtable htUserRole = null;
	public static volatile Hashtable htRole = null;
	/**
	 * Opens and closes the passed DBConn itself, so the caller's connection object is reused here.
	 */
	private static void loadUserRoles(DBConn dbcReport) throws Exception{
		// The map is filled locally and published once loaded, even when no row has a non-null roleId.
		if(htUserRole != null) return;
		
    	ResultSet rs = null;
		try {
			dbcReport.open();

			rs = dbcReport.executeQuery("select userId,roleId from fcq_user");
			Hashtable htLoaded = new Hashtable();
	        while(rs.next()){
	        	if(rs.getObject(2) == null) continue;
	        	htLoaded.put(rs.getString(1),rs.getString(2));
	        }
	        // The map is assigned only after every row is read, so readers never see a half-filled
	        // map. Concurrent first calls may each run the query, but each publishes a complete
	        // map.
	        htUserRole = htLoaded;
	        rs.close();			
 			
		} catch (Exception e) {
			throw e;
		}finally{
		   try {
			   dbcReport.close();
		   } catch (Exception e) {
		   }

		}

	}
	
	/**
	 * Loads roleId to parentId links the same way loadUserRoles loads user roles, and is reused by
	 * later calls in the same way.
	 */
	private static void loadRoles(DBConn dbcReport) throws Exception{
		if(htRole != null) return;
		
    	ResultSet rs = null;
		try {
			dbcReport.open();

			rs = dbcReport.executeQuery("select roleId,parentId from fcq_role");
			Hashtable htLoaded = new Hashtable();
	        while(rs.next()){
	        	if(rs.getObject(2) == null) continue;
	        	htLoaded.put(rs.getString(1),rs.getString(2));
	        }
	        htRole = htLoaded;
	        rs.close();			
 			
		} catch (Exception e) {
			throw e;
		}finally{
		   try {
			   dbcReport.close();
		   } catch (Exception e) {
		   }

		}
	}
	
    public static String getProfileId(HttpServletRequest request){
    	// 根据ProfileId
    	HttpSession session = request.getSession(true);
    	Hashtable eformPubValue = (Hashtable)session.getAttribute("eformPubValue");
    	
    	if(eformPubValue == null) return null;
    	String strID = (String)eformPubValue.get("用户简档.ID");
    	return strID;
    }
    
    public static String getRoleId(HttpServletRequest request){
    	// 根据用户Id,权限角色Id
    	HttpSession session = request.getSession(true);
    	Hashtable eformPubValue = (Hashtable)session.getAttribute("eformPubValue");
    	
    	if(eformPubValue == null) return null;
    	String strID = (String)eformPubValue.get("角色.ID");
    	return strID;
    }
    
    /**
     * Returns null when the user is not in fcq_user or had a null roleId.
     */
    public static String getRoleIdFromUser(String userId,DBConn zDb) throws Exception{
    	String roleId = null;
    	
    	// 从用户表中取到用户的角色Id
    	loadUserRoles(zDb);
    	if(htUserRole.containsKey(userId)){
    		roleId = (String)htUserRole.get(userId); 
    	}
    	
    	return roleId;
    }
    
    public static String getUserId(HttpServletRequest request){
    	// 根据用户Id,权限角色Id
    	HttpSession session = request.getSession(true);
    	Hashtable eformPubValue = (Hashtable)session.getAttribute("eformPubValue");
    	
    	if(eformPubValue == null) return null;
    	String strID = (String)eformPubValue.get("用户.ID");
    	return strID;
    }
    
    /**
     * Walks up the parent chain from roleId and collects every ancestor, not roleId itself, into a
     * comma list. It then searches for ",roleUpId,". Example: with links 3→2 and 2→1, roleId "3"
     * builds "2,1,", and roleUpId "1" is found in ",2,1," so the result is true.
     */
    public static boolean isRoleUp(String roleId,String roleUpId,DBConn zDb) throws Exception{
    	// 角色向上追溯
    	loadRoles(zDb);
    	
    	StringBuffer parentId = new StringBuffer();
    	String thisId = roleId;
    	while(htRole.containsKey(thisId)){
    		thisId = (String)htRole.get(thisId);
        	// Null parents were dropped when loading, so a blank parentId is what ends the chain
        	// here, besides a role with no entry.
        	if(thisId == null || thisId.trim().length() == 0) break;
    		parentId.append(thisId);
    		parentId.append(",");
    	}
    	// A null roleUpId becomes the text "null" through String.valueOf.
    	int nLocalToMax = new StringBuffer(",").append(parentId).toString().indexOf(new StringBuffer(",").append(String.valueOf(roleUpId)).append(",").toString());
    	if(nLocalToMax >= 0) return true;
    	
    	return false;
    }
    
    /**
     * True only when the user is present in fcq_user and mapped to a role equal to a non-null
     * roleId.
     */
    public static boolean isUserRole(String userId,String roleId,DBConn zDb) throws Exception{
    	loadUserRoles(zDb);
    	boolean isRole = roleId != null && roleId.equals(htUserRole.get(userId));
    	// 从用户表中取到用户的角色Id
    	return htUserRole.containsKey(userId) && isRole;
    }
}
