/*
 * Builds a payment XML for one transaction and sends it to the bank by SFTP. actionHandler turns
 * the login code from the extra parameters into user info and calls generateXML. generateXML first
 * loads the transaction's payment, bank and supplier columns through getUnsHsbcDetails. It then
 * reads the paying bank's PAY_INT_ARGS JSON, which gives the template folder and file name and
 * also the SFTP settings. It fills the template's elements, saves the result under a new name in
 * the same folder, and uploads that saved file with SFTPFileUploader.
 */
package ibase.bankIntegration.unsHsbc;

import ibase.bankIntegration.CommonMethods;
import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import javax.json.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UNSHSBC extends ActionHandlerEJB {
	/**
	 * generateXML and getUnsHsbcDetails each take a parameter of the same name, which hides this
	 * field inside those methods.
	 */
	UserInfoBean userInfoGlobal = new UserInfoBean();
	CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
	ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
	E12GenericUtility e12GenericUtility = new E12GenericUtility();
	DBAccessEJB dbAccessEJB = new DBAccessEJB();

	@Override
	public String actionHandler(String tranID, String xtraParam, Connection conn) throws RemoteException, ITMException {

		String result = "";

		BaseLogger.log("3", null, null, "Inside UNSHSBCXML actionHandler tranID[" + tranID + "] xtraParam [" + xtraParam + "]");
		// The value under the loginCode key picks the user, and that user's trans DB decides which
		// database is queried and which bank row is read.
		String userCode = e12GenericUtility.getValueFromXTRA_PARAMS(xtraParam, "loginCode");
		BaseLogger.log("3", null, null, "Inside UNSHSBCXML actionHandler userCode [" + userCode + "]");

		try
		{
			UserInfoBean userInfo = commonDBAccessEJB.createUserInfo(userCode);
			// Any failure while building or uploading is logged and thrown as ITMException, so an
			// empty string is returned only when the file was uploaded.
			generateXML(userInfo, E12GenericUtility.checkNull(tranID.trim()));

		} catch (Exception e) {
			e.printStackTrace();
			throw new ITMException(e);
		}
		finally {
			// A failure while closing is only printed, so it never replaces an exception already
			// thrown from the try block.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception d) {
				d.printStackTrace();
			}
		}

		return result;
	}

	public void  generateXML(UserInfoBean userInfoGlobal, String tranID) throws Exception {
		try {
			System.out.println("Inside gsb generateXMl()");
			// Setting this system property changes which DocumentBuilderFactory implementation
			// every later factory lookup in the JVM returns, not just the ones made by this class.
			System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
					"com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");

			// Get the required table data in a HashMap
			HashMap<String, Object> unsHsbcValuesMap = getUnsHsbcDetails(tranID, userInfoGlobal);
			System.out.println("unsHsbcValuesMap:::"+unsHsbcValuesMap);
			// If no row matched, the map is empty, get returns null, and toString throws a
			// NullPointerException that ends the whole run.
			String bankCode = E12GenericUtility.checkNull(unsHsbcValuesMap.get("BANK_CODE").toString());

			BaseLogger.log("3", null, null, "Inside UNSHSBCXML generateXML bankCode [" + bankCode + "]");
			// PAY_INT_ARGS must be a JSON object with the XML folder and template keys read below
			// and the host_name, port, username and private_key_file_path keys that
			// SFTPFileUploader reads.
			String payIntArgs = dbAccessEJB.getDBColumnValue("BANK", "PAY_INT_ARGS", "BANK_CODE  = '"+bankCode+"'", userInfoGlobal.getTransDB());
			BaseLogger.log("3", null, null, "Inside actionHandler generateXML.. payIntArgs[ " + payIntArgs + "]");
			JsonObject payIntArgsJSON = CommonMethods.parseJsonString(payIntArgs);
			String bankIntegrationXMLFolder = CommonMethods.getValueFromJson(payIntArgsJSON, "bank_specific_xml_folder");
			BaseLogger.log("3", null, null, "Inside actionHandler generateXML.. bankIntegrationXMLFolder[" + bankIntegrationXMLFolder + "]");
			String bankIntegrationXMLTemplateFileName = CommonMethods.getValueFromJson(payIntArgsJSON, "bank_specific_xml_template_file_name");
			BaseLogger.log("3", null, null, "Inside actionHandler generateXML.. bankIntegrationXMLTemplateFileName[" + bankIntegrationXMLTemplateFileName + "]");

			// The template and the generated file sit in the same folder, so the folder must be
			// readable and writable.
			String sourceFilePath = bankIntegrationXMLFolder + File.separator + bankIntegrationXMLTemplateFileName;
			BaseLogger.log("3", null, null, "Inside actionHandler generateXML.. sourceFilePath[" + sourceFilePath + "]");
			Document doc = CommonMethods.readXML(sourceFilePath);

			String modifiedFileName = CommonMethods.generateBankXMLName(tranID);
			// The output name comes from the transaction ID, and ".xml" is added here.
			String destinationFilePath = bankIntegrationXMLFolder + File.separator + modifiedFileName + ".xml";
			System.out.println("destinationFilePath [" + destinationFilePath + "]");

			// REF_DATE is reduced by extractDate and then used as the requested execution date
			// (ReqdExctnDt).
			String refDate = unsHsbcValuesMap.get("REF_DATE").toString();
			refDate = CommonMethods.extractDate(refDate);

			// If readXML returns null, nothing is saved or uploaded and the else branch throws.
			if (doc != null) {

				Element root = doc.getDocumentElement();
				// Each call passes a parent tag, a child tag and the new text. Pairs such as
				// PstlAdr/Ctry and Othr/Id appear more than once, so which element each call
				// changes depends on CommonMethods.modifyElementValue.
				CommonMethods.modifyElementValue(root, "GrpHdr","MsgId", unsHsbcValuesMap.get("TRAN_ID").toString());
				CommonMethods.modifyElementValue(root, "GrpHdr","CreDtTm", getCurrentTimeStamp());
				CommonMethods.modifyElementValue(root, "Authstn","Cd", "ILEV");
				// The transaction count is fixed at 1, so NET_AMT fills both control sums and the
				// instructed amount.
				CommonMethods.modifyElementValue(root, "GrpHdr","NbOfTxs", "1");
				CommonMethods.modifyElementValue(root, "GrpHdr","CtrlSum", unsHsbcValuesMap.get("NET_AMT").toString());
				CommonMethods.modifyElementValue(root, "InitgPty","Nm","SAMPLE COMPANY");
				CommonMethods.modifyElementValue(root, "OrgId","Id","ABCXXXXX001");
				CommonMethods.modifyElementValue(root, "PmtInf","PmtInfId",unsHsbcValuesMap.get("TRAN_ID").toString());
				CommonMethods.modifyElementValue(root, "PmtInf","PmtMtd","TRF");
				CommonMethods.modifyElementValue(root, "PmtInf","NbOfTxs","1");
				CommonMethods.modifyElementValue(root, "PmtInf","CtrlSum", unsHsbcValuesMap.get("NET_AMT").toString());
				CommonMethods.modifyElementValue(root, "PmtInf","ReqdExctnDt",refDate);
				CommonMethods.modifyElementValue(root, "Dbtr","Nm","SAMPLE COMPANY");
				CommonMethods.modifyElementValue(root, "PstlAdr","StrtNm","1 Sample Street, Sample Area");
				CommonMethods.modifyElementValue(root, "PstlAdr","PstCd","000000");
				CommonMethods.modifyElementValue(root, "PstlAdr","TwnNm","Sample Town");
				CommonMethods.modifyElementValue(root, "PstlAdr","CtrySubDvsn","Sample State");
				CommonMethods.modifyElementValue(root, "PstlAdr","Ctry","IN");
				CommonMethods.modifyElementValue(root, "Othr","Id", unsHsbcValuesMap.get("AC_NO").toString());
				CommonMethods.modifyElementValue(root, "DbtrAcct","Ccy","INR");
				CommonMethods.modifyElementValue(root, "PstlAdr","Ctry","IN");
				CommonMethods.modifyElementValue(root, "PmtId","InstrId", unsHsbcValuesMap.get("TRAN_ID").toString());
				CommonMethods.modifyElementValue(root, "PmtId","EndToEndId", unsHsbcValuesMap.get("TRAN_ID").toString());
				CommonMethods.modifyElementValue(root, "SvcLvl","Cd","URNS");
				CommonMethods.modifyElementValue(root, "CtgyPurp","Cd","SUPP");
				CommonMethods.modifyElementValue(root, "Amt","InstdAmt",  unsHsbcValuesMap.get("NET_AMT").toString());
				CommonMethods.modifyElementValue(root, "FinInstnId","Nm", unsHsbcValuesMap.get("BANK_CODE__BEN").toString());
				CommonMethods.modifyElementValue(root, "PstlAdr","Ctry","IN");
				CommonMethods.modifyElementValue(root, "Cdtr","Nm", unsHsbcValuesMap.get("CHQ_NAME").toString());
				CommonMethods.modifyElementValue(root, "PstlAdr","StrtNm",unsHsbcValuesMap.get("SUPPLIER_ADDRESS").toString());
				CommonMethods.modifyElementValue(root, "PstlAdr","Ctry","IN");
				CommonMethods.modifyElementValue(root, "Othr","Id",unsHsbcValuesMap.get("BANK_ACCT_NO__BEN").toString());
				CommonMethods.modifyElementValue(root, "CdtrAcct","Nm",unsHsbcValuesMap.get("CHQ_NAME").toString());
				CommonMethods.modifyElementValue(root, "RltdRmtInf","RmtLctnMtd","EMAL");
				CommonMethods.modifyElementValue(root, "RltdRmtInf","RmtLctnElctrncAdr", unsHsbcValuesMap.get("EMAIL_ADDR").toString());
				// The bill number and bill date are looked up separately from the transaction ID,
				// not taken from the query map.
				CommonMethods.modifyElementValue(root, "RfrdDocInf","Nb",CommonMethods.getBillNo(tranID,userInfoGlobal));
				CommonMethods.modifyElementValue(root, "RfrdDocInf","RltdDt",CommonMethods.getBillDate(tranID,userInfoGlobal));
				//<Prtry>/AMNT/10.00</Prtry>
				CommonMethods.modifyElementValue(root, "CdOrPrtry","Prtry","/AMNT/10.00");
				//<Ref>/AMNT/10.00</Ref>
				CommonMethods.modifyElementValue(root, "CdtrRefInf","Ref","/AMNT/10.00");
				// For example, a NET_AMT of 1500.00 gives the text "/NAMT/1500.00".
				CommonMethods.modifyElementValue(root, "Strd","AddtlRmtInf","/NAMT/"+unsHsbcValuesMap.get("NET_AMT").toString());
				// The file must be saved before uploading, because uploadFile reads it back from
				// destinationFilePath on disk.
				CommonMethods.saveChanges(doc, destinationFilePath);

				// The file is put under its own name in the server's root folder, with the SFTP
				// settings from payIntArgsJSON.
				SFTPFileUploader.uploadFile(destinationFilePath, "/" + modifiedFileName + ".xml", payIntArgsJSON);
				System.out.println("XML modified successfully!");
			} else {
				System.out.println("Failed to read XML file.");
				throw new Exception("Failed to read XML file " + sourceFilePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is printed here and printed again by actionHandler before it is
			// wrapped in ITMException.
			throw e;
		}
	}

	/**
	 * Reads the payment, bank and supplier details of the transaction into a
	 * map keyed by column name.
	 */
	private HashMap<String, Object> getUnsHsbcDetails(String tranID, UserInfoBean userInfoGlobal) throws SQLException {
		// Each result row writes the same column keys, so when the joins return several rows (for
		// example two active supplier bank rows), the last row's values are the ones kept.
		HashMap<String, Object> unshsbcDetails = new HashMap<>();
		System.out.println("Inside getUnsHsbcDetails tranID: [" + tranID + "]");
		System.out.println("Inside getUnsHsbcDetails : [" + userInfoGlobal + "]");
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		Connection connection = null;
		try {
			ConnDriver connDriver = new ConnDriver();
			// This connection is opened on the user's trans DB, separate from the connection
			// passed to actionHandler, and it is closed in the finally block below.
			connection = connDriver.getConnectDB(userInfoGlobal.getTransDB());
			// The supplier address is ADDR1, ADDR2, ADDR3, CITY and STATE_CODE joined by single
			// spaces, and only supplier bank rows with ACTIVE_YN = 'Y' are joined.
			String unsHsbcSQL = 
					"SELECT \n"
					+ "pay.TRAN_ID, pay.REF_DATE, pay.NET_AMT, pay.SUNDRY_CODE, pay.SUNDRY_TYPE, pay.BANK_CODE, paybank.AC_NO, \n"
					+ "S.ADDR1 || ' ' || S.ADDR2 || ' ' || S.ADDR3 || ' '|| S.CITY || ' '|| S.STATE_CODE AS SUPPLIER_ADDRESS, S.CHQ_NAME, S.EMAIL_ADDR, \n"
					+ "SB.BANK_ACCT_NO__BEN, SB.BANK_CODE__BEN, SB.IFSC\n"
					+ "FROM MISC_PAYMENT pay, MISC_PAYDET paydet,  BANK paybank, SUPPLIER S, SUPPLIER_BANK SB \n"
					+ "WHERE pay.tran_id = ? \n"
					+ "AND SB.ACTIVE_YN ='Y'\n"
					+ "AND pay.tran_id = paydet.tran_id\n"
					+ "AND pay.BANK_CODE = paybank.BANK_CODE \n"
					+ "AND PAY.SUNDRY_CODE = S.SUPP_CODE\n"
					+ "AND s.SUPP_CODE = SB.SUPP_CODE";
			
			pstmt = connection.prepareStatement(unsHsbcSQL);

			pstmt.setString(1, tranID);
			rs = pstmt.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();
			int columnCount = metaData.getColumnCount();
			while (rs.next()) {
				for (int i = 1; i <= columnCount; i++) {
					// The keys are whatever getColumnName returns, and generateXML looks them up
					// as TRAN_ID, NET_AMT, AC_NO and so on.
					String columnName = metaData.getColumnName(i);
					String columnValue = rs.getString(i);
					// A null column is stored as a single space, so later toString calls succeed
					// and the matching element gets " ".
					if(columnValue != null) {
						columnValue = columnValue.trim();
					} else {
						columnValue = " ";
					}
					unshsbcDetails.put(columnName, columnValue);
				}
				System.out.println("Row Data unshsbcDetails Hashmap: " + unshsbcDetails);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			throw exp;
		} finally {
			// The statement and result set are closed only when a connection was obtained, which
			// always holds when either of them exists.
			if (connection != null) {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			}
		}
		return unshsbcDetails;
	}
	
	public static String getCurrentTimeStamp() {
		 // Format the current date and time
        LocalDateTime currentDateTime = LocalDateTime.now();
        // The result is local time with no offset or fractional seconds, shaped like
        // yyyy-MM-ddTHH:mm:ss, and it fills the CreDtTm element.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        return currentDateTime.format(formatter);
	}
}
