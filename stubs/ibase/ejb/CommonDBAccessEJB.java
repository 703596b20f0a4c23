package ibase.ejb;

import ibase.utility.UserInfoBean;

// Stand-in for the ERP's CommonDBAccessEJB. The transaction database is the JDBC URL in the system
// property ibase.transDB, by default an H2 file database in Oracle mode.
public class CommonDBAccessEJB {

	public UserInfoBean createUserInfo(String userCode) {
		UserInfoBean userInfo = new UserInfoBean();
		userInfo.setTransDB(System.getProperty("ibase.transDB", "jdbc:h2:./itm;MODE=Oracle"));
		return userInfo;
	}
}
