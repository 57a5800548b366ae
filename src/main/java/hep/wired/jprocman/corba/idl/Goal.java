/*
 * Carries one goal across CORBA as plain public fields: the process definition, the proxies of its
 * running processes, descriptive strings, the outage state and the numeric settings that ProcMan
 * copies onto a running goal. GoalSetHelper reads and writes these fields in the order they are
 * declared here.
 */
package hep.wired.jprocman.corba.idl;

/**
 * IDL struct Goal: how many processes of one ProcDef should run, with the proxies of those that do.
 */
public final class Goal implements org.omg.CORBA.portable.IDLEntity {
    public hep.wired.jprocman.corba.idl.ProcDef procDef = null;
    public hep.wired.jprocman.corba.idl.ProcProxy procProxies[] = null;
    public String name = null;
    public String desc = null;
    public String infoURL = null;
    public boolean isDown = false;
    public String outageReason = null;
    public String outageEstEndTime = null;
    public boolean statusMonitored = false;
    public int minToKeepReady = 0;
    public int trackingPeriod = 0;
    public int maxBusyIdleTime = 0;
    public int maxProcsAllowed = 0;
    public int estStartTime = 0;
    public int replacementDelayTime = 0;
    /**
     * When ProcMan applies a goal set to a goal it already has, it copies the ProcDef values and
     * the settings above, but neither this field nor procProxies.
     */
    public int maxProcsRecentlyBusy = 0;

    public Goal() {
    }

    public Goal(hep.wired.jprocman.corba.idl.ProcDef _procDef,
                hep.wired.jprocman.corba.idl.ProcProxy[] _procProxies, String _name, String _desc,
                String _infoURL, boolean _isDown, String _outageReason, String _outageEstEndTime,
                boolean _statusMonitored, int _minToKeepReady, int _trackingPeriod,
                int _maxBusyIdleTime, int _maxProcsAllowed, int _estStartTime,
                int _replacementDelayTime, int _maxProcsRecentlyBusy) {
        // Arrays and structs are stored by reference, so the caller and this struct share them.
        procDef = _procDef;
        procProxies = _procProxies;
        name = _name;
        desc = _desc;
        infoURL = _infoURL;
        isDown = _isDown;
        outageReason = _outageReason;
        outageEstEndTime = _outageEstEndTime;
        statusMonitored = _statusMonitored;
        minToKeepReady = _minToKeepReady;
        trackingPeriod = _trackingPeriod;
        maxBusyIdleTime = _maxBusyIdleTime;
        maxProcsAllowed = _maxProcsAllowed;
        estStartTime = _estStartTime;
        replacementDelayTime = _replacementDelayTime;
        maxProcsRecentlyBusy = _maxProcsRecentlyBusy;
    }

}
