package yem.wm.gs.common.utils;

//API存放类
public class APIAddressUtils {
    //授权请求的IP地址（可由JVM参数 yem.gs.ydn.url 指定，类加载时读取一次）
    public static String ip = System.getProperty("yem.gs.ydn.url", "http://203.0.113.10:48084");
    //获取Token
    public static String Getlogin = ip + "/admin-api/system/auth/login";
    //海外集装箱订舱接口
    public static String Portdatabooking = ip + "/yapi/ydn/bk/portdatabooking";
    //海外集装箱订舱下载接口
    public static String Portdatabookingdownload = ip + "/yapi/ydn/bk/portdatabookingdownload";
    //船司船期动态
    public static String Pookingsv2 = ip + "/yapi/ydn/bk/bookingsv2";
    //国内船期船司的船期信息
    public static String Bookingv3liner = ip + "/yapi/ydn/bk/bookingv3-liner";
    //船舶查询接口
    public static String Queryship = ip + "/yapi/ydn/bk/queryship";
    //获取靠泊记录
    public static String Portofcall = ip + "/yapi/ydn/bk/portofcall";
}
