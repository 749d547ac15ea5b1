package constant;

/**
 * 全局状态。sDeviceType 只有 "h2" 有布局；三个标志在用户断开连接时由基类复位。
 */
public class GlobalVariables {
	public static String sDeviceType = "h2";
	public static boolean sIsConnect = false, firstFlag = false, bAutoConnect = true;
}
