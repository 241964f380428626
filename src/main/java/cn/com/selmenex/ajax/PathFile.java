/*
 * Renders a directory as an HTML table for a file-browser page. GetUrl reads five children of the
 * request XML (path, view, base-path flag, mode and extension filter), resolves the physical
 * directory and hands it to buildFileTable. That method lists subdirectories, then files when view
 * is "file". In detailed mode it writes one row per entry with name, blank size cell, type name
 * and modified time. In "list" mode it spreads entries over 13 rows, sizing the columns to the
 * widest name as measured in Arial 12.
 */
package cn.com.selmenex.ajax;

import cn.com.selmenex.report.ext.GBTool;
import cn.com.selmenex.util.PathTool;
import cn.com.selmenex.util.StringTools;
import cn.com.selmenex.util.Tools;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 取图形界面文件列表的代码文件
 *
 */
public class PathFile {
	private Document doc = null;
	private MyEnv env = null;
	/**
	 * Maps a dotted extension to a display name; initTypeNames refills it on each buildFileTable
	 * call.
	 */
	private Hashtable typeNames = new Hashtable();
	/**
	 * Row count in list mode; entries are spread over these rows in turn.
	 */
	private int columnCount=13;
	public PathFile(MyEnv env) {
		this.env = env;
	}

	public String GetUrl(HttpServletRequest request) throws Exception{
		loadDocument();
		Element ele=doc.getRootElement();
		String realpath=Tools.getSubNodeValue(ele,0);
		String view=Tools.getSubNodeValue(ele,1);
		String basePath=Tools.getSubNodeValue(ele,2);
		String mode=Tools.getSubNodeValue(ele,3);
		String extNames=Tools.getSubNodeValue(ele,4);
		// The path passes through GBTool.fcTrans. When the flag is "yes", it is prefixed with
		// FileAction.basePath and resolved by PathTool.getRealPath.
		String physicalPath=GBTool.fcTrans(realpath);
		if(basePath.equals("yes")){
			physicalPath=PathTool.getRealPath(request,FileAction.basePath+physicalPath);
		}
		// Any mode other than "list" gives the detailed layout.
		int imode=1;//1:详细信息 2:多列列表
		if(mode.equals("list")){
			imode=2;
		}
		return buildFileTable(physicalPath,view,extNames,imode);
	}

    /**
     * 读取请求中的XML文档
     *
     */
    private void loadDocument() throws Exception {
        this.doc = env.getXmlDocument();
    }

	//取得文件类型的名称
	private String getFileTypeName(String ext){
		// An empty extension gives "其它文件". A mapped one gives its name, and any other is
		// upper-cased, so "pdf" gives "PDF文件". The lookup is case-sensitive, so "TXT" also gives
		// "TXT文件".
		if (ext.length()==0){
			return "其它文件";
		}
		if (typeNames.containsKey("."+ext)){
			return typeNames.get("."+ext).toString();
		}else{
			return ext.toUpperCase()+"文件";
		}
	}

	private String buildFileTable(String dir,String view,String extNames,int imode){
		// Marks the start of each list-mode cell; it is replaced at the end, once the final column
		// width is known.
		String tdBegin="***";
		initTypeNames();//初始化文件类型的名称

		//生成返回字符串
		StringBuffer ret=new StringBuffer();
		File file = new File(dir);
		if (!file.exists() || !file.isDirectory()){
			return  "路径:"+dir+" 不存在!";
		}
		// Lower-cased so it matches the lower-cased extension tp.
		extNames = extNames.toLowerCase();
 		StringBuffer[] leftSB=new StringBuffer[columnCount];
		for(int i=0;i<columnCount;i++){
			leftSB[i]=new StringBuffer();
		}
		Font font=new Font("Arial",Font.PLAIN,12);
		// The tiny off-screen image exists only to obtain FontMetrics for pixel widths of names.
		BufferedImage bufferImage = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		Graphics g=bufferImage.getGraphics();
		g.setFont(font);
		FontMetrics metrics=g.getFontMetrics(font);
		// Column width never goes below 10 pixels.
		int columnWidth=10;
		int str_length=0;
		//取目录
		File[] dirs = file.listFiles();
		// Sorted in File's natural pathname order.
		Arrays.sort(dirs);
		ret.append("<table id=\"tab1\" cellSpacing=\"0\" bgcolor=\"#ffffff\" cellPadding=\"1\" border=\"0\">");
		int dircount=0;
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i].isDirectory()) {
				//目录
				String dirName=dirs[i].getName();
				if(imode==1){
					ret.append("<tr>");
					ret.append("<td width='180px' bgcolor=\"#f6f6f6\" nowrap>");
					ret.append("<nobr><span title=\"" + dirName + "\" style=\"width:180;text-overflow : ellipsis; overflow : hidden\" type=\"Dir\" >" +
							"<img src=\"../../fceform/images/ef_tree_close.png\">" + dirName + "</span></nobr>");
					ret.append("</td>");
					ret.append("<td width='70px'>&nbsp;</td>");
					ret.append("<td width='70px'"+ " nowrap title = '文件夹'>" + "<nobr><div style=\"width:70;text-overflow : ellipsis; overflow : hidden\">文件夹</div></nobr></td>");
					ret.append("<td width='180px'>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
								   format(new Date(dirs[i].lastModified()) ) + "</td>");
					ret.append("</tr>");
				}
				// Entry k goes into row k % 13, so row 0 gets entries 0, 13, 26…, which fills the
				// table column by column.
				if(imode==2){
					leftSB[dircount%columnCount].append(tdBegin + " type=\"Dir\" title='" + dirName + "'>" +
					"<img src=\"../../fceform/images/ef_tree_close.png\">" + dirName + "</span></nobr></td>");
					str_length=metrics.stringWidth(dirName);
					if(str_length>columnWidth){
						columnWidth=str_length;
					}
				}
				dircount++;
			}
		}
		//取文件
		if (view.equals("file")){
			File[] fils = file.listFiles();
			Arrays.sort(fils);
			// File numbering continues after the directories, so files follow them in the same
			// column flow.
			int filcount=dircount;
			for (int i = 0; i < fils.length; i++) {
				if (fils[i].isFile()) {
					//文件
					String ns=fils[i].getName();
					String tp="";
					String tpName="";
					int p = ns.lastIndexOf(".");
					if (p >= 0) {
						tpName=ns.substring(p + 1, ns.length());
						tp=tpName.toLowerCase();
					}
					// The filter is split on runs of characters other than word characters and
					// hyphens, so "jpg, gif;png" gives jpg, gif and png. While a filter is set,
					// files without an extension are skipped; an empty filter shows every file.
					if (extNames.length() > 0 && (tp.length() == 0 || !Arrays.asList(extNames.split("[^\\w\\-]+")).contains(tp))) {
						continue;
					}
					// Extensions without their own icon use other.gif. tp only chooses the icon;
					// the type name comes from tpName.
					if (  !(tp.equals("avi")||tp.equals("css")||tp.equals("doc")||tp.equals("gif")
						||tp.equals("htm")||tp.equals("jpg")||tp.equals("js")||tp.equals("mid")
						||tp.equals("psd")||tp.equals("rar")||tp.equals("txt")||tp.equals("wav")
						||tp.equals("xml")||tp.equals("xsl")||tp.equals("zip")||tp.equals("asf")
						||tp.equals("mpeg")||tp.equals("mpg")||tp.equals("pdf")||tp.equals("ppt")
						||tp.equals("swf")||tp.equals("au")||tp.equals("bmp")||tp.equals("ini")
						||tp.equals("mdb")||tp.equals("midi")||tp.equals("mov")||tp.equals("mp3")
						||tp.equals("xls"))) {
						tp = "other";
					}
					if (imode==1){
						ret.append("<tr>");
						ret.append("<td width='180px' bgcolor=\"#f6f6f6\" nowrap>");
						ret.append("<nobr><span title=\"" + ns + "\" type=\"File\" " +
								"style=\"width:180;text-overflow : ellipsis; overflow : hidden\">" +
								"<img src=\"../../fceform/images/filetype/" + tp + ".gif\">" + ns + "</span></nobr>");
						ret.append("</td>");
						// The size column is always left blank.
						ret.append("<td width='70px'"+ ">" + "</td>");
						String typeName=getFileTypeName(tpName);
						ret.append("<td width='70px'"+ " nowrap title = '"+ typeName +"'>" + "<nobr><div style=\"width:70;text-overflow : ellipsis; overflow : hidden\">" + typeName + "</div></nobr></td>");
						ret.append("<td width='180px'>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
								   format(new Date(fils[i].lastModified()) ) + "</td>");
						ret.append("</tr>");
					}
					if(imode==2){
						leftSB[filcount%columnCount].append(tdBegin + " title=\"" + ns + "\" " +
						"type=\"File\">" +
						"<img src=\"../../fceform/images/filetype/" + tp + ".gif\">" + ns + "</span></nobr></td>");
						str_length=metrics.stringWidth(ns);
						if(str_length>columnWidth){
							columnWidth=str_length;
						}
					}
					filcount++;
				}
			}
		}
		// All 13 rows are written, even when empty, and each marker becomes a cell opening with
		// the measured width.
		if(imode==2){
			for(int i=0;i<columnCount;i++){
				ret.append("<tr>"+StringTools.replace(leftSB[i].toString(), tdBegin, "<td width='"+columnWidth+"px'><nobr><span style='width:"+columnWidth+";'") + "</tr>");
			}
		}
		ret.append("</table>");
		return ret.toString();
	}


	//初始化文件类型的名称
	private void initTypeNames(){
		// Rebuilt on each call, so the map always holds exactly these ten entries.
		typeNames.clear();
		typeNames.put(".txt","文本文件");//Text文档
		typeNames.put(".rar","WinRAR 压缩文件");
		typeNames.put(".exe","应用程序");
		typeNames.put(".doc","Word 文档");
	    typeNames.put(".xls","Excel 工作表");
		typeNames.put(".zip","WinZIP 压缩文件");
		typeNames.put(".htm","HTML 文档");
		typeNames.put(".html","HTML 文档");
		typeNames.put(".dll","应用程序扩展");
		typeNames.put(".ppt","PowerPoint 演示文档");
	}
}
