/*
 * Keeps a list of sub-reports as three parallel lists of names, types and addresses, which addRpt
 * extends together so that one index refers to one entry. A definition string holds entries
 * separated by ';', and each entry carries name, type and address fields separated by ',';
 * toString writes the same layout back. Lookups by name scan for the first equal name, and
 * getReportDefine opens a stream from the entry's address according to its type and builds a
 * ReportDefine from that stream.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.run.ReportDefine;
import cn.com.selmenex.util.ArgToken;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.UnitSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class SubReportList{
  private ArrayList addresses;

  private ArrayList names;

  private ArrayList types;

  public static final String URL = "url";

  public static final String ABSOLUTE_ADD = "绝对路径";

  public static final String RELATIVE_ADD = "相对路径";

  public SubReportList(){
    addresses = new ArrayList();
    names = new ArrayList();
    types = new ArrayList();
  }

  public SubReportList(String define){
    // Empty or whitespace-only entries between separators are skipped, so "a;;b" gives the same
    // list as "a;b".
    ArgToken subrpt = new ArgToken(define, ';');
    int count = subrpt.countTokens();
    addresses = new ArrayList(count);
    names = new ArrayList(count);
    types = new ArrayList(count);
    while (subrpt.hasNext()){
      String oneDefine = subrpt.next();
      if (oneDefine == null || oneDefine.trim().length() == 0)
        continue;
      UnitSet set = new UnitSet(oneDefine, ',');
      String name = set.get("name");
      String type = set.get("type");
      // An entry that lacks any of the three fields is dropped silently by addRpt and does not
      // raise an error.
      String address = trimAddress(set.get("address"));
      addRpt(name, type, address);
    }
  }

  /**
   * The lists are stored as given, so the caller must keep them the same length and in matching
   * order.
   */
  public SubReportList(ArrayList names, ArrayList types, ArrayList addresses){
    this.names = names;
    this.types = types;
    this.addresses = addresses;
  }

  private static String trimAddress(String trimedAdd){
    if (trimedAdd != null)
      trimedAdd = trimedAdd.trim();
    // Only an address that still starts with a double quote after trimming is unescaped. A bare
    // address passes through trimmed, and a lone '"' is kept because the length must be at least
    // 2.
    if (trimedAdd != null && trimedAdd.length() >= 2 && trimedAdd.charAt(0) == '"')
      trimedAdd = Escape.removeEscAndQuote(trimedAdd).trim();
    return trimedAdd;
  }

  public void addRpt(String name, String type, String address){
    // Each blank field rejects the whole entry before any list is touched, so the three lists
    // never get out of step.
    if (name == null || name.trim().length() == 0)
      return;
    if (type == null || type.trim().length() == 0)
      return;
    if (address == null || address.trim().length() == 0)
      return;
    names.add(name);
    types.add(type);
    addresses.add(address);
  }

  public String getAddress(int i){
    return (String) addresses.get(i);
  }

  public String getAddress(String name){
    // Lookups stop at the first match, so if two entries share a name only the earlier one can be
    // reached by name. A missing name gives null.
    int index = 0;
    for (; index < names.size(); index++)
      if (((String) names.get(index)).equals(name))
        break;
    if (index >= names.size())
      return null;
    return getAddress(index);
  }

  public ReportDefine getReportDefine(int i) throws Exception{
    InputStream is = null;
    String address = (String) addresses.get(i);
    String type = (String) types.get(i);
    // The type picks the source: URL opens the address as a URL, RELATIVE_ADD resolves it against
    // the "home" system property, and any other value, ABSOLUTE_ADD included, opens it as a plain
    // file path.
    if (type.equals(URL)){
      URL url = new URL(address);
      is = url.openStream();
    }
    else if (type.equals(RELATIVE_ADD)){
      String home = System.getProperty("home");
      File f = new File(home, address);
      is = new FileInputStream(f);
    }
    else{
      is = new FileInputStream(address);
    }
    ReportDefine rd = new ReportDefine(is);
    return rd;
  }

  public ReportDefine getReportDefine(String name) throws Exception{
    int index = 0;
    for (; index < names.size(); index++)
      if (((String) names.get(index)).equals(name))
        break;
    if (index >= names.size())
      return null;
    return getReportDefine(index);
  }

  public String[] getRptNames(){
    return (String[]) names.toArray(new String[0]);
  }

  public String getType(int i){
    return (String) types.get(i);
  }

  public String getType(String name){
    int index = 0;
    for (; index < names.size(); index++)
      if (((String) names.get(index)).equals(name))
        break;
    if (index >= names.size())
      return null;
    return getType(index);
  }

  public String toString(){
    StringBuffer sb = new StringBuffer(names.size() * 50);
    for (int i = 0; i < names.size(); i++){
      sb.append("name=").append((String) names.get(i)).append(",");
      sb.append("type=").append((String) types.get(i)).append(",");
      // The address is quoted and escaped here to match the quoted-address handling in
      // trimAddress.
      sb.append("address=").append(Escape.addEscAndQuote((String) addresses.get(i))).append(";");
    }
    return sb.toString();
  }
}
