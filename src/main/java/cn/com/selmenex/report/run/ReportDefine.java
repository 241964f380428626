/*
 * Extends Report with accessors for the parsed argument, dataset and subreport objects, for cell
 * and column expressions, macros and the report type. Macros live as one serialized string in
 * (0,0) and are re-parsed with Macros on every read. setMacro parses that string, changes one
 * entry and writes the whole set back.
 */
package cn.com.selmenex.report.run;

import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.cell.PropertyDefine;
import cn.com.selmenex.report.core.SubReportList;
import cn.com.selmenex.util.Args;
import cn.com.selmenex.util.StringMap;

import java.io.InputStream;

public class ReportDefine extends Report {
	public ReportDefine(CellSet cs) {
		super(cs);
	}
	
	public ReportDefine(InputStream s) throws Exception {
		super(s);
	}
	public ReportDefine(String filename) throws Exception {
		super(filename);
	}
	public ReportDefine(String filename,int flags) throws Exception {
		super(filename,flags);
	}
	
	public Args getArguments() {
		// Returns the same instance the report holds; changes to it reach the grid only when
		// getCellSet writes it back.
		return args;
	}
	
	/**
	 * Column expressions are stored in row 0 of that column.
	 */
	public String getColExp(int col,short type){
		return cs.getPropertyExpression(0, col, type);
	}
	
	public GetDataSets getDataSetConfigs() {
		return dsc;
	}
	
	public String getExp(int row,int col,short type){
		return cs.getPropertyExpression(row, col, type);
	}
	
	/**
	 * Returns null when the macro property is missing or blank; otherwise returns what Macros
	 * gives for name.
	 */
	public String getMacro(String name) {
		String sMacros = 
			(String)cs.getPropertyValue(0,0,PropertyDefine.GRID_MACROS);
		if (sMacros==null||sMacros.trim().length()==0)
			return null;
		Macros m = new Macros(sMacros);
		return m.getValue(name);
	}
	
	public String[] getMacroNames() {
		String sMacros = 
			(String)cs.getPropertyValue(0,0,PropertyDefine.GRID_MACROS); 
		if (sMacros==null||sMacros.trim().length()==0)
			return null;
		Macros m = new Macros(sMacros);
		int sz = m.size();
		String[] names = new String[sz];
		for (int i=0;i<sz;i++)
			names[i] = m.getName(i);
		return names;
	}

  /**
   * Parses the macro string once for the names and again for each macro through getMacro, so n
   * macros cost n + 1 parses; returns null when no macros are stored.
   */
  public StringMap getMacros()
  {
    String[] macroNames = getMacroNames();
    if (macroNames == null)
      return null;

    StringMap ret = new StringMap();
    for (int i = 0; i < macroNames.length; i++)
    {
      String key = macroNames[i];
      ret.put(key, getMacro(key));
    }
    return ret;
  }
  
	public int getReportType(){
		// Defaults to 2 when no report type is stored.
		Object val = cs.getPropertyValue(0, 0, PropertyDefine.GRID_REPORT_TYPE);
		if (val==null)
        return 2;
		else
        return ((Integer)val).intValue();
	}
	
	public SubReportList getSubRptList(){
		return srl; 
	}
	
	public void setColExp(int col,short type,String value) {
		cs.setPropertyExpression(0, col, type, value);
	}
	
	public void setDataSetConfigs(GetDataSets dsc) {
		// Sets the field and the (0,0) property together; a null dsc throws NullPointerException
		// after the field has been set.
		this.dsc = dsc;
		cs.setPropertyValue(0,0,PropertyDefine.GRID_DATASET,dsc.toString());
	}
	
	public void setExp(int row,int col,short type,String value){
		cs.setPropertyExpression(row, col, type, value);
	}
	
	public void setMacro(String name,String value,String paramSpecs) {
		Macros m = new Macros(); 
		String sMacros =
			(String)cs.getPropertyValue(0,0,PropertyDefine.GRID_MACROS);
		if (sMacros!=null&&sMacros.trim().length()!=0)
			m = new Macros(sMacros);
		else
			m = new Macros();
		
		// The whole macro set is re-serialized and stored, not just the changed entry.
		m.set(name,value,paramSpecs);
		cs.setPropertyValue(0,0,PropertyDefine.GRID_MACROS,m.toString());
	}
	
	public void setReportType(Integer type){
		int it = 2; // 默认
		if (type!=null) it = type.intValue();
		// Null or anything outside 1 to 3 is stored as 2; e.g. 5 becomes 2.
		if (it<1||it>3) // 默认
			it = 2;
			
		cs.setPropertyValue(0,0,PropertyDefine.GRID_REPORT_TYPE,
							new Integer(it));
	}
	
	
}
