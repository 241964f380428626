/*
 * Fills the caller's columns and rows lists from an XML file when the dataset settings have key
 * "loadxml" and name the file under "xmlfile". Column names are taken from
 * /root/set/fields/field/fieldname elements in document order. Each /root/tr element becomes one
 * Object[] row holding the text of its child elements in order. Any other key leaves both lists
 * untouched.
 */
package cn.com.selmenex.report.ext;

import cn.com.selmenex.util.ReportError;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class UserDs {

	/**
	 * 用户自定义数据集
	 * 通过xml的方式加载数据
	 * @param sqlDataSet
	 * @param columns
	 * @param rows
	 * @param request
	 */
	public static void UserDefineDataSet(Hashtable sqlDataSet,ArrayList columns,ArrayList rows,HttpServletRequest request){
			if(((String)sqlDataSet.get("key")).equals("loadxml")){
				String xmlFileName = (String)sqlDataSet.get("xmlfile");
				SAXReader reader = new SAXReader();
				File file = new File(xmlFileName);
				Node doc = null;
				try {
					// 禁止加载外部实体和外部DTD
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					doc = reader.read(file);
				} catch (Exception e) {
					// Read or parse failures are rethrown as ReportError, keeping the cause.
					throw new ReportError(e.getMessage(),e);
				}
				
				List directorys = doc.selectNodes("/root/set/fields/field/fieldname");
				int cols=0;
				Iterator it = directorys.iterator(); 
				while (it.hasNext())
				{
					Element directory = (Element) it.next();
					String oneName = directory.getText();
					columns.add(oneName.toString());
					cols++;					
				}
				
				directorys = doc.selectNodes("/root/tr");
				it = directorys.iterator(); 
				while (it.hasNext())
				{
					Element directory = (Element) it.next();
					// The row array is sized by the column count. A tr with fewer children leaves
					// trailing nulls, and one with more children throws
					// ArrayIndexOutOfBoundsException.
					Object[] objIns = new Object[cols];
					int inx=0;
					for( Iterator i =  directory.elementIterator(); i.hasNext();){
						Element any = (Element)i.next();
						objIns[inx] = any.getText();
						inx++;
					}
					rows.add(objIns);					
				}
				
				return;
			}
	}			
}
