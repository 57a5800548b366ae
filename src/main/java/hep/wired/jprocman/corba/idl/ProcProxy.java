/*
 * Carries one launched process of a goal across CORBA: its ProcDef, a procId that ProcMan uses
 * together with the goal name to find the proxy, an IOR string, its status and detail, a time
 * string and a log URL.
 */
package hep.wired.jprocman.corba.idl;

/**
 * IDL struct ProcProxy: one launched process of a goal.
 */
public final class ProcProxy implements org.omg.CORBA.portable.IDLEntity {
    public hep.wired.jprocman.corba.idl.ProcDef procDef = null;
    public int procId = 0;
    public String IOR = null;
    public String status = null;
    public String statusDetail = null;
    public String time = null;
    public String logURL = null;

    public ProcProxy() {
    }

    public ProcProxy(hep.wired.jprocman.corba.idl.ProcDef _procDef, int _procId, String _IOR,
                     String _status, String _statusDetail, String _time, String _logURL) {
        procDef = _procDef;
        procId = _procId;
        IOR = _IOR;
        status = _status;
        statusDetail = _statusDetail;
        time = _time;
        logURL = _logURL;
    }

}
