package ibase.webitm.ejb;

import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

// Stand-in for the ERP's ActionHandlerEJB: the base of the action handlers that the ERP calls.
public abstract class ActionHandlerEJB {

	public abstract String actionHandler(String tranID, String xtraParam, Connection conn) throws RemoteException, ITMException;
}
