/*
 * Turns a client-supplied, escaped path into an absolute file path under the web application's
 * real root directory. The root comes from the session's ServletContext or, when there is no
 * request, from FileAction.rootPath. Each converter decodes the path with Escape.unescape and
 * joins it to the root with at most one separator. It then passes the result to within, which
 * returns it unchanged only if its canonical form is the root or lies beneath it, and otherwise
 * throws IllegalArgumentException.
 */
package cn.com.selmenex.util;

import cn.com.selmenex.ajax.FileAction;

import javax.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;

public final class PathTool {

    /**
     * 根据WEB-APP 的  PATH  得到文件的真实路径。
     * 逻辑为：将 logicPath 解码并去掉第一级目录名称，将剩余的部分和 WEB-APP 的真实路径拼接并返回。
     * @param request HttpServletRequest 实例
     * @param logicPath 要转换的路径
     * @return 返回其 绝对路径
     */
    public static String ToPhyPath( HttpServletRequest request,String logicPath ){
        if( logicPath == null ){
            return "";
        }
        String rootPath = request.getSession().getServletContext().getRealPath("/");
        String separate = "/";
        if ((rootPath.endsWith("\\") || rootPath.endsWith("/")))
            separate = "";
        //截取掉根目录
        logicPath = Escape.unescape(logicPath);
        // The search starts at position 1, so a leading separator is skipped and the first
        // directory ends at the next slash or backslash. For "/app/img/a.png" the index is 4 and
        // "img/a.png" is kept; if neither separator is found, lastIndex stays -1 and the whole
        // path is kept.
        int index =logicPath.indexOf("/",1) ;
        int index2 = logicPath.indexOf("\\",1) ;
        int lastIndex = -1;
        if( index ==-1 && index2 != -1  ){
            lastIndex = index2 ;
        }
        if( index != -1 && index2 ==-1 ){
            lastIndex = index ;
        }
        if( index != -1 && index2 != -1  ){
            lastIndex = Math.min( index , index2 ) ;
        }
        logicPath = logicPath.substring(lastIndex + 1,logicPath.length());
        return within(rootPath, rootPath + separate + logicPath);
    }

    private static String within(String rootPath, String path) {
        try {
            // Canonical forms resolve ".." and links, so a path like "img/../../x" is judged by
            // where it really lands; an IOException falls through to the exception below.
            String base = new File(rootPath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Adding the separator keeps a sibling such as "/webappX" from counting as inside
            // "/webapp".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (target.equals(base) || target.startsWith(prefix)) {
                return path;
            }
        } catch (IOException e) {
        }
        throw new IllegalArgumentException("path is outside the web application root");
    }

    /**
     * 得到物理路径的子路径。
     * 逻辑为：将 logicPath 解码，并和 WEB-APP 的真实路径拼接并返回。
     * @param request HttpServletRequest 实例
     * @param logicPath 要转换的路径
     * @return 返回其 绝对路径
     */
    public static String ToPhyPathSub( HttpServletRequest request , String logicPath ){
        if( logicPath == null ){
            return "";
        }
        String rootPath = request.getSession().getServletContext().getRealPath("/");
        String separate = "/";
        if ((rootPath.endsWith("\\") || rootPath.endsWith("/")))
            separate = "";
        return within(rootPath, rootPath + separate + Escape.unescape(logicPath));
    }

    public static String getRealPath( HttpServletRequest request , String path){
        if( path== null ){
            return "";
        }
        String rootPath = FileAction.rootPath;
        if( request != null ){
            rootPath = request.getSession().getServletContext().getRealPath("/");
        }
        // The trailing separator is cut because the path is appended with none added, so "/a.txt"
        // gives the root followed by "/a.txt".
        if ((rootPath.endsWith("\\") || rootPath.endsWith("/")))
            rootPath = rootPath.substring(0 , rootPath.length() -1);
        return within(rootPath, rootPath + Escape.unescape(path));
    }
    public static String getRootPath( HttpServletRequest request ){
        if( request== null ){
            return FileAction.rootPath;
        }
        return request.getSession().getServletContext().getRealPath("/");
    }

}
