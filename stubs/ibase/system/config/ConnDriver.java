package ibase.system.config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

// Stand-in for the ERP's ConnDriver: a JDBC connection to the transaction database.
public class ConnDriver {

	public Connection getConnectDB(String transDB) throws SQLException {
		return DriverManager.getConnection(transDB);
	}
}
