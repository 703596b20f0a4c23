package ibase.webitm.ejb;

import ibase.bankIntegration.unsHsbc.UNSHSBC;
import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.E12GenericUtility;

// Stand-in for the ERP's part that calls the action handler.
// Arguments: the transaction id and the extra parameters, e.g. loginCode=ADMIN.
public class ActionHandlerStart {

	public static void main(String[] args) throws Exception {
		String transDB = new CommonDBAccessEJB().createUserInfo(new E12GenericUtility().getValueFromXTRA_PARAMS(args[1], "loginCode")).getTransDB();
		System.out.println(new UNSHSBC().actionHandler(args[0], args[1], new ConnDriver().getConnectDB(transDB)));
	}
}
