package ibase.utility;

// Stand-in for the ERP's BaseLogger: prints the message.
public class BaseLogger {

	public static void log(String logLevel, Object userInfo, Object source, String message) {
		System.out.println(message);
	}
}
