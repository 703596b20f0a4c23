package ibase.utility;

// Stand-in for the ERP's UserInfoBean: holds the JDBC URL of the user's transaction database.
public class UserInfoBean {
	private String transDB = "";

	public String getTransDB() {
		return transDB;
	}

	public void setTransDB(String transDB) {
		this.transDB = transDB;
	}
}
