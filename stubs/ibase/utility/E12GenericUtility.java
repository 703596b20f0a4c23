package ibase.utility;

// Stand-in for the ERP's E12GenericUtility. The extra parameters are name=value pairs joined by '&'.
public class E12GenericUtility {

	public static String checkNull(String value) {
		return value == null ? "" : value;
	}

	public String getValueFromXTRA_PARAMS(String xtraParams, String name) {
		for (String pair : checkNull(xtraParams).split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}
}
