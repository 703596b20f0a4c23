package ibase.webitm.ejb;

// Stand-in for the ERP's ITMDBAccessEJB: the action handler only creates it.
public class ITMDBAccessEJB {
}
