package ibase.webitm.ejb;

import ibase.system.config.ConnDriver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

// Stand-in for the ERP's DBAccessEJB.
public class DBAccessEJB {

	// The column of the first row of the table that meets the condition, "" when none does.
	public String getDBColumnValue(String table, String column, String condition, String transDB) throws SQLException {
		try (Connection conn = new ConnDriver().getConnectDB(transDB);
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT " + column + " FROM " + table + " WHERE " + condition)) {
			return rs.next() ? rs.getString(1) : "";
		}
	}
}
