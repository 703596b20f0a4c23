package ibase.webitm.utility;

// Stand-in for the ERP's ITMException.
public class ITMException extends Exception {

	public ITMException(Exception cause) {
		super(cause);
	}
}
