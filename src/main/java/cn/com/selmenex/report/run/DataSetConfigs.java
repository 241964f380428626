/*
 * Keeps an ordered collection of DataSetConfig objects with a parallel list of their names.
 * Lookups by name ignore case. The string constructor splits its text on ';' and parses each
 * non-blank segment as one config, while also gathering the data source names the configs use.
 * toString joins each config's text with a trailing ';' so the result can be fed back to that
 * constructor. put replaces a config with the same name or appends a new one.
 */
package cn.com.selmenex.report.run;

import cn.com.selmenex.util.ArgToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <P>数据集的集合。</P>
 */
public class DataSetConfigs {
  /**
   * configs and names stay index-aligned. A config without a usable name has a null entry in
   * names.
   */
  private ArrayList configs; 
  /**
   * Filled only by the string constructor. put and setBeginEndRow do not change it.
   */
  private Set dataSourceNames;
  private ArrayList names;
  public DataSetConfigs() {
    configs = new ArrayList(); 
    dataSourceNames = new HashSet();
    names = new ArrayList();
  }  
  public DataSetConfigs(String value) {
    ArgToken configToken = new ArgToken(value,';');
    int sizeValue = configToken.countTokens();
    // Null or blank input gives an empty collection.
    if(value == null || value.trim().length() == 0) sizeValue = 0;
    configs = new ArrayList(sizeValue); 
    dataSourceNames = new HashSet(sizeValue);
    names = new ArrayList(sizeValue);
   
    if(value == null || value.trim().length() == 0) return;    
    while(configToken.hasNext()) {
      String s = configToken.next();
  	  // Empty segments are skipped, such as the one after the trailing ';' written by toString.
  	  if(s == null || s.trim().length() == 0) continue;
      DataSetConfig dataSetConfig = new DataSetConfig(s);
      configs.add(dataSetConfig); 
      
      String name = dataSetConfig.getName();
      // A blank name is stored as null so get and put never match it.
      names.add(name!=null && name.trim().length()>0 ? name : null);
      String dsn = dataSetConfig.getDataSourceName();
      // A config with no dsn is recorded under "" unless it is TYPE_BUILDIN, which records no data
      // source. The set keeps each name once.
      if(dsn == null && dataSetConfig.getSQLType() != DataSetConfig.TYPE_BUILDIN) dsn = "";
      if(dsn != null && !dataSourceNames.contains(dsn)) dataSourceNames.add(dsn);
    } 
  }
  /**
   *  清空当前容器。
   */
  public void clear() {
    configs.clear();     
    dataSourceNames.clear();
    names.clear(); 
  } 
  /**
   * 获取指定数据集名的数据集配置信息
   * @param name String 一个有效的数据集的名称。
   * @return DataSetConfig 如果对应名称的数据配置信息对象存在，则返回该对象，否则返回 null。
   */
  public DataSetConfig get(String name) {
  	// Returns the first config whose name matches ignoring case. A blank name returns null without
  	// searching.
  	if(name == null || name.trim().length() == 0) return null;
	for(int i=0,isize=names.size();i<isize;i++) {
	  Object n = names.get(i);
	  if(n != null && n.toString().equalsIgnoreCase(name)) return (DataSetConfig)configs.get(i);
	}
	return null;  
  } 
  /**
   * 返回当前容器中包含的数据集名称数组。
   * @return 返回一个当前容器中所有数据集的名称数组。
   */
  public String[] getDataSetNames() {
	// Returns names in insertion order with unnamed entries removed.
	ArrayList list = new ArrayList(names);
	list.removeAll(Collections.singleton(null));
	return (String[])list.toArray(new String[0]);
  }
  /**
   * 返回当前容器中各数据集使用的数据源名称数组。
   * @return 返回一个数据源名称数组，数组中每一个单元为一个数据源名称。
   */
  public String[] getDataSourceNames() {
    // The set is a HashSet, so the order of names is not defined.
    return (String[])dataSourceNames.toArray(new String[0]);
  }  
  /**
   * 向数据集配置信息的容器中添加一个配置信息对象。
   * <p>如果原来相同名称的配置信息对象存在，则覆盖原有配置信息对象，并将原有对象作为方法结果返回。</p>
   * @param dataSetConfig DataSetConfig 需要添加的配置信息对象。
   * @return DataSetConfig 将已存在的具有相同名称的配置信息对象删除后返回。
   */
  public DataSetConfig put(DataSetConfig dataSetConfig) {
    // Uses the config's own name as the key.
    return put(dataSetConfig.getName(),dataSetConfig);
  }
  /**
   * 向数据集配置信息的容器中添加一个配置信息对象。
   * <p>如果原来相同名称的配置信息对象存在，则覆盖原有配置信息对象，并将原有对象作为方法结果返回。</p>
   * @param name String 配置信息的数据集名称。
   * @param dataSetConfig DataSetConfig 需要添加的配置信息对象。
   * @return DataSetConfig 将已存在的具有相同名称的配置信息对象删除后返回。
   */
  public DataSetConfig put(String name,DataSetConfig dataSetConfig) {
  	// On a case-insensitive match, the config at that index is replaced and the stored name keeps
  	// its old spelling. Without a match, the config and name are appended. A null name never
  	// matches, so such a config is appended but cannot be found by get.
  	DataSetConfig oldConfig = null;
	int i=0;
	for(;i<names.size();i++) {
  	  if(names.get(i) != null && names.get(i).toString().equalsIgnoreCase(name)) {
  	  	oldConfig = (DataSetConfig)configs.get(i);
	    configs.set(i,dataSetConfig);
		break;
  	  }
  	}

	// i reaches names.size() only when the loop found no match.
	if(i==names.size()) {
	  configs.add(dataSetConfig); 
	  names.add(name);
  	}
    return oldConfig; 
  } 
  /**
   * 设置指定数据集配置信息对象的分页起始行和结束行。
   */
  public void setBeginEndRow(String name,String beginRow,String endRow) {
  	// Unknown names are ignored.
  	DataSetConfig dataSetConfig = get(name); if(dataSetConfig == null) return; 
  	dataSetConfig.setBeginRow(beginRow);
  	dataSetConfig.setEndRow(endRow);    
  }  
  /**
   * <P>返回此DataSetConfigs的字符串表现形式。</P>
   * <br>返回值为每个DataSetConfig的描述后接";"依次连接而成。
   * @return 当前容器的描述。
   */
  public String toString() {
    // Every config, including the last, is followed by ';'.
    StringBuffer config = new StringBuffer(configs.size()*100);
    for(int i=0;i<configs.size();i++) {
      config.append(((DataSetConfig)configs.get(i)).toString()); 
      config.append(";");
    }
    return config.toString(); 
  } 
}
