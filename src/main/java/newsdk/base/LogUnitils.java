package newsdk.base;

public class LogUnitils {
	/**
	 * Gates both overloads. Output still passes BTLog's level filter as debug.
	 */
	public static boolean logEnable =true;
	/**
	 * 
	 * @param logText 输出文本内容
	 */
	public static void printLog(String logText) {
		if (logEnable) {
			BTLog.d("BTSDK", logText);
		}
	}
	
	/**
	 * 
	 * @param tag   输出标签
	 * @param logText  输出文本内容
	 */
	public static void printLog(String tag,String logText) {
		if (logEnable) {
			BTLog.d(tag, logText);
		}
	}
}
