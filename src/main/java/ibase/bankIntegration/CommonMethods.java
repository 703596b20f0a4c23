package ibase.bankIntegration;

import ibase.system.config.ConnDriver;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CommonMethods {

	/**
	 * Throws on malformed text, and when the top level is an array rather than an object.
	 */
	public static JsonObject parseJsonString(String jsonString) {
		return Json.createReader(new StringReader(jsonString)).readObject();
	}

	// The value as text: a string's content, a number's digits, "" when the key is absent.
	public static String getValueFromJson(JsonObject jsonObject, String key) {
		JsonValue value = jsonObject.get(key);
		if (value == null) {
			return "";
		}
		// A JSON null comes back as the text "null", not "", and a boolean as "true" or "false".
		return value instanceof JsonString ? ((JsonString) value).getString() : value.toString();
	}

	/**
	 * Any failure, such as a missing file or bad XML, prints the trace and gives null, so callers
	 * must check. The factory is not namespace-aware, so plain tag names match.
	 */
	public static Document readXML(String filePath) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Overwrites the file at filePath with the document as it now stands.
	 */
	public static void saveChanges(Document doc, String filePath) throws TransformerException {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(filePath)));
	}

	// The transaction id followed by the current date and time, so that each run writes a file of its own.
	public static String generateBankXMLName(String tranID) {
		// For P0001 this gives "P0001_" followed by 17 digits, down to the millisecond. Two runs
		// within one millisecond would share a name.
		return tranID + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
	}

	// The yyyy-MM-dd part of a database date value such as "2026-12-10 00:00:00".
	public static String extractDate(String dateValue) {
		// A value with no space comes back whole after trimming, and "" stays "". A null value
		// throws.
		return dateValue.trim().split(" ")[0];
	}

	// Sets the first still-empty child element inside a parent element under root, in document
	// order, so repeated calls for the same pair fill successive occurrences.
	public static void modifyElementValue(Element root, String parentTag, String childTag, String value) {
		// Only descendants of root are searched, not root itself. An element holding whitespace
		// counts as filled. When no empty child is left, the value is dropped without notice.
		NodeList parents = root.getElementsByTagName(parentTag);
		for (int i = 0; i < parents.getLength(); i++) {
			NodeList children = ((Element) parents.item(i)).getElementsByTagName(childTag);
			for (int j = 0; j < children.getLength(); j++) {
				if (children.item(j).getTextContent().isEmpty()) {
					children.item(j).setTextContent(value);
					return;
				}
			}
		}
	}

	public static String getBillNo(String tranID, UserInfoBean userInfo) throws SQLException {
		return getPaymentDetailValue("BILL_NO", tranID, userInfo);
	}

	public static String getBillDate(String tranID, UserInfoBean userInfo) throws SQLException {
		return extractDate(getPaymentDetailValue("BILL_DATE", tranID, userInfo));
	}

	// A column of the payment's detail line in MISC_PAYDET, "" when there is none.
	private static String getPaymentDetailValue(String column, String tranID, UserInfoBean userInfo) throws SQLException {
		try (Connection connection = new ConnDriver().getConnectDB(userInfo.getTransDB());
				PreparedStatement pstmt = connection.prepareStatement("SELECT " + column + " FROM MISC_PAYDET WHERE TRAN_ID = ?")) {
			pstmt.setString(1, tranID);
			try (ResultSet rs = pstmt.executeQuery()) {
				// Only the first detail line is read. The query fixes no row order.
				return rs.next() ? E12GenericUtility.checkNull(rs.getString(1)) : "";
			}
		}
	}
}
