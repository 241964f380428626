/*
 * Checks a license resource named eb_sn.key on the class path and publishes its fields through
 * public static variables. ReadFile loads the resource and treats its first 128 bytes as an
 * RSA-signed block and the rest as comma-separated GB2312 text. It recovers the block with the
 * public key in decryptLicense and requires the result to equal that text, then checks the
 * machine's MAC address against the license unless the edition exempts it. isCheck and sVersionNo
 * are shared state that make later calls return early.
 */
package cn.com.selmenex.util;

import java.io.InputStream;
import java.math.BigInteger;

import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

// 授权文件校验类: 读取并验证授权文件eb_sn.key


public class CellNo
{
    public static boolean isCheck = false;
    public static String sCustomerName = "";
    public static String sTel = "";
    public static String sWWW = "";
    public static String sProjectName = "";
    private static String edition = "";
    public static String sVersionNo = "1";
    public static String sDemoDate = "2010-11-01";
    /**
     * 功能：验证授权文件的合法性并读取有关授权信息,授权文件要放在类路径上.
     */
    public static void ReadFile(String path){

        // Once a signed license has been verified nothing is read again.
        if(isCheck == true)
        {
            return;
        }

        if(sVersionNo == "") //已开始读取过授权文件
        {
            return;
        }

        // sVersionNo is cleared before reading, which the check above treats as a read already
        // begun; it stays cleared if the edition matches none of the names below.
        sVersionNo = "";


        String s_key_file_name = "eb_sn.key";

        InputStream is = null;
        byte [] data = new byte[128];


        String sLong = "";

        try
        {

            // The thread context class loader is tried first and this class's own loader second;
            // Class.getResourceAsStream resolves the bare name relative to this class's package.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if(cl!=null){
                try{
                    is = cl.getResourceAsStream(s_key_file_name);

                }catch(Exception ex){
                    Logger.error("使用线程上下文类装载器不能加载密钥文件" + s_key_file_name, ex);
                }
            }
            if(is==null){
                //利用本类对象自带的类装载器加载配置文件
                try{
                    is = CellNo.class.getResourceAsStream(s_key_file_name);
                }catch(Exception ex){
                    Logger.error("使用当前类装载器不能加载密钥文件" + s_key_file_name, ex);
                }
            }

            if(is==null){
                throw new RuntimeException("未发现密钥文件" + s_key_file_name + ", 请检查是否在类路径上");
            }



            // 前128字节为签名数据，其后为授权信息
            is.read(data);

            byte [] body = new byte[is.available()];
            is.read(body);
            sLong = new String(body, "gb2312");

            String[] ld = StringTools.split(sLong, ",");

            // The text must have exactly six fields: customer name, telephone, web site, project
            // name, edition, and a field that must contain the MAC address.
            if(ld.length != 6)
                throw new RuntimeException("授权文件" + s_key_file_name + "非法!");

            edition = ld[4];

            // The two debug editions skip the signature and MAC checks and leave isCheck false, so
            // the early return above does not apply to them.
            if(edition.equals("调试用标准版")||edition.equals("调试用企业版") ) // 不用验证，免除为开发用的
            {

            }
            else
            {
                byte[] bLong = decryptLicense(data);

                String sLong2 = new String(bLong, "gb2312");

                if(!sLong2.equals(sLong))
                {
                    throw new RuntimeException("授权文件" + s_key_file_name + "不正确!");
                }

                if(!edition.equals("买断版"))//买断版对Mac地址不作检查
                {
                    if(ld[5].indexOf(macAddress())<0)
                    {
                        throw new RuntimeException("授权文件" + s_key_file_name + "和当前机器的硬件配置不符!");
                    }
                }

                isCheck = true;
            }

            sCustomerName = ld[0];
            sTel = ld[1];
            sWWW = ld[2];
            sProjectName = ld[3];

            // Each recognised edition name sets its own version code, from 1 to 5.
            if(edition.equals("标准版"))
            {
                sVersionNo = "1";
            }
            if(edition.equals("企业版"))
            {
                sVersionNo = "2";
            }
            if(edition.equals("买断版"))
            {
                sVersionNo = "3";
            }

            if(edition.equals("调试用标准版"))
            {
                sVersionNo = "4";
            }
            if(edition.equals("调试用企业版"))
            {
                sVersionNo = "5";
            }

        }

        catch (RuntimeException ex)
        {
            // Runtime exceptions pass through unchanged; any other Throwable is logged and
            // wrapped, so callers only see unchecked exceptions.
            throw ex;
        }
        catch (Throwable t)
        {
            Logger.error("授权文件错误", t);
            throw new RuntimeException("授权文件错误: " + t.getMessage());
        }
        finally
        {
           if(is != null){
               try{
                   is.close();
               }catch(Exception ex){/* ignor */}
           }

        }
    }


    private static String macAddress()
    {
        String retVal = "";

        try
        {
            retVal = NetworkInfo.getMacAddress();
        }
        catch(Exception e)
        {
            retVal = "";
        }

        return retVal;
    }


    /**
     * 用公钥解开授权文件中的签名数据.
     */
    private static byte[] decryptLicense(byte[] data) throws Exception
    {
        BigInteger modulus = new BigInteger("117391917517359840252266550948526463165818294511516366618500603617316990323572728979021500718782644695324027577513947462842651597689618307711276225011395430645782783569067022655197500579068271759140735794801872500147440200678561438688092645176037793768244762854510605967708345066195989437906821912527425214431");
        BigInteger exponent = new BigInteger("4369");
        try
        {
            RSAEngine engine = new RSAEngine();
            // false selects the public-key direction; the recovered bytes are compared with the
            // license text in ReadFile.
            engine.init(false, new RSAKeyParameters(false, modulus, exponent));
            return engine.processBlock(data, 0, data.length);
        }
        catch (Throwable t)
        {
            Logger.error("错误的授权文件", t);
            throw new RuntimeException("错误的授权文件: " + t.getMessage());
        }
    }


    }
