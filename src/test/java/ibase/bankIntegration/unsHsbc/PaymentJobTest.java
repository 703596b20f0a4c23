/*
 * Runs the payment action handler end to end against a local SFTP server and an in-memory H2
 * database in Oracle mode. setUp builds all shared static state once: a temporary folder holding
 * the XML template, an RSA client key trusted by the server, a known_hosts file under a redirected
 * user.home, and database rows for two banks, one supplier and two payments. Each test then calls
 * ActionHandlerStart.main, which takes the database URL from the ibase.transDB property, or calls
 * the uploader directly. It then checks the written XML, the server's copy or the exception
 * thrown.
 */
package ibase.bankIntegration.unsHsbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bankserver.BankSftpServer;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import ibase.bankIntegration.CommonMethods;
import ibase.webitm.ejb.ActionHandlerStart;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.json.JsonObject;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.h2.tools.RunScript;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class PaymentJobTest {
	/**
	 * Being static, the folder is created once for the class and shared by every test.
	 */
	@TempDir
	static Path tmp;
	static Path xmlFolder;
	static Path serverRoot;
	static SshServer server;
	static Connection db;
	static String payIntArgs;

	@BeforeAll
	static void setUp() throws Exception {
		// The template is copied here, and the handler writes its output files into the same
		// folder.
		xmlFolder = Files.createDirectories(tmp.resolve("xml"));
		// The server's "/" maps to this folder, so uploaded files can be read back from disk.
		serverRoot = Files.createDirectories(tmp.resolve("root"));
		Files.copy(Paths.get("src/main/resources/pain.001.001.03.xml"), xmlFolder.resolve("pain.001.001.03.xml"));
		KeyPair clientKey = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		clientKey.writePrivateKey(tmp.resolve("id_rsa").toString());
		clientKey.writePublicKey(tmp.resolve("authorized_keys").toString(), "erp");
		// Port 0 lets the system pick a free port; server.getPort() reports the one chosen.
		server = BankSftpServer.start(0, serverRoot, tmp.resolve("authorized_keys"));
		Path ssh = Files.createDirectories(tmp.resolve("home/.ssh"));
		Files.writeString(ssh.resolve("known_hosts"), "[127.0.0.1]:" + server.getPort() + " "
				+ PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
		// Points user.home at the folder that holds .ssh/known_hosts.
		System.setProperty("user.home", tmp.resolve("home").toString());

		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so connections
		// opened later by the handler see these rows.
		System.setProperty("ibase.transDB", "jdbc:h2:mem:itm;MODE=Oracle;DB_CLOSE_DELAY=-1");
		db = DriverManager.getConnection(System.getProperty("ibase.transDB"));
		RunScript.execute(db, new FileReader("src/main/resources/schema.sql"));
		payIntArgs = "{\"bank_specific_xml_folder\": \"" + xmlFolder + "\", \"bank_specific_xml_template_file_name\": \"pain.001.001.03.xml\", "
				+ "\"host_name\": \"127.0.0.1\", \"port\": " + server.getPort() + ", \"username\": \"erp\", \"private_key_file_path\": \"" + tmp.resolve("id_rsa") + "\"}";
		// HSBC02's arguments name the template "missing.001.03.xml", which is not in the folder,
		// so payment P0002 must fail. The supplier's second address line is NULL.
		db.createStatement().execute("INSERT INTO BANK VALUES ('HSBC01', '001234567890', '" + payIntArgs + "');"
				+ "INSERT INTO BANK VALUES ('HSBC02', '001234567891', '" + payIntArgs.replace("pain.001", "missing") + "');"
				+ "INSERT INTO SUPPLIER VALUES ('S001', 'Acme Traders', '12 Mill Road', NULL, 'Block B', 'Pune', 'MH', 'pay@acme.example');"
				+ "INSERT INTO SUPPLIER_BANK VALUES ('S001', 'SBIN', '998877665544', 'SBIN0000001', 'Y');"
				+ "INSERT INTO MISC_PAYMENT VALUES ('P0001', DATE '2026-12-10', 1500.00, 'S', 'S001', 'HSBC01');"
				+ "INSERT INTO MISC_PAYMENT VALUES ('P0002', DATE '2026-12-10', 10.00, 'S', 'S001', 'HSBC02');"
				+ "INSERT INTO MISC_PAYDET VALUES ('P0001', 'INV-77', DATE '2026-11-30');"
				+ "INSERT INTO MISC_PAYDET VALUES ('P0002', 'INV-78', DATE '2026-11-30')");
	}

	@AfterAll
	static void tearDown() throws Exception {
		server.stop();
		db.close();
	}

	@Test
	void writesThePaymentXmlAndUploadsIt() throws Exception {
		ActionHandlerStart.main(new String[] { "P0001", "loginCode=ADMIN" });

		// Output names are the transaction id, an underscore and a timestamp, so the prefix finds
		// this run's file.
		File[] written = xmlFolder.toFile().listFiles((dir, name) -> name.startsWith("P0001_"));
		assertEquals(1, written.length);
		Document doc = CommonMethods.readXML(written[0].getPath());
		XPath xpath = XPathFactory.newInstance().newXPath();
		assertEquals("P0001", xpath.evaluate("//GrpHdr/MsgId", doc));
		assertEquals("2026-12-10", xpath.evaluate("//PmtInf/ReqdExctnDt", doc));
		assertEquals("1500.00", xpath.evaluate("//InstdAmt", doc));
		assertEquals("1 Sample Street, Sample Area", xpath.evaluate("//Dbtr/PstlAdr/StrtNm", doc));
		// The supplier's address parts are joined by spaces, and the NULL part leaves two spaces
		// in a row.
		assertEquals("12 Mill Road  Block B Pune MH", xpath.evaluate("//Cdtr/PstlAdr/StrtNm", doc));
		assertEquals("ABCXXXXX001", xpath.evaluate("//InitgPty//Othr/Id", doc));
		assertEquals("001234567890", xpath.evaluate("//DbtrAcct//Othr/Id", doc));
		assertEquals("998877665544", xpath.evaluate("//CdtrAcct//Othr/Id", doc));
		assertEquals("SBIN", xpath.evaluate("//CdtrAgt//Nm", doc));
		assertEquals("INV-77", xpath.evaluate("//RfrdDocInf/Nb", doc));
		assertEquals("2026-11-30", xpath.evaluate("//RfrdDocInf/RltdDt", doc));
		// The upload must keep the local file name at the server root and match byte for byte.
		assertArrayEquals(Files.readAllBytes(written[0].toPath()), Files.readAllBytes(serverRoot.resolve(written[0].getName())));
	}

	@Test
	void failuresAreThrownAndWriteNoFile() throws Exception {
		// P9999 has no MISC_PAYMENT row.
		assertThrows(ITMException.class, () -> ActionHandlerStart.main(new String[] { "P9999", "loginCode=ADMIN" }));
		assertThrows(ITMException.class, () -> ActionHandlerStart.main(new String[] { "P0002", "loginCode=ADMIN" }));
		// Reaches the same server by the name localhost, which has no known_hosts entry; the
		// upload is expected to throw JSchException.
		assertThrows(JSchException.class, () -> SFTPFileUploader.uploadFile(xmlFolder.resolve("pain.001.001.03.xml").toString(), "/pay.xml",
				CommonMethods.parseJsonString(payIntArgs.replace("127.0.0.1", "localhost"))));

		// Neither failing payment may leave a partial file behind.
		assertEquals(0, xmlFolder.toFile().listFiles((dir, name) -> name.startsWith("P9999_") || name.startsWith("P0002_")).length);
	}

	@Test
	void uploadCreatesMissingRemoteFolders() throws Exception {
		JsonObject sftpDetails = CommonMethods.parseJsonString(payIntArgs);
		Path local = xmlFolder.resolve("pain.001.001.03.xml");

		// Neither out nor out/2026 exists on the server beforehand.
		SFTPFileUploader.uploadFile(local.toString(), "/out/2026/pay.xml", sftpDetails);

		assertArrayEquals(Files.readAllBytes(local), Files.readAllBytes(serverRoot.resolve("out/2026/pay.xml")));
	}
}
