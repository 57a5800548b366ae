/*
 * Carries a whole goal set across CORBA: its Goal structs in order, the set's descriptive strings,
 * and debugLevel and outputToConsole, which ProcMan takes over when it builds a local GoalSet from
 * this struct.
 */
package hep.wired.jprocman.corba.idl;

/**
 * IDL struct GoalSet: the goals that ProcMan keeps met, with the settings of the whole set.
 */
public final class GoalSet implements org.omg.CORBA.portable.IDLEntity {
    public hep.wired.jprocman.corba.idl.Goal goals[] = null;
    public String name = null;
    public String desc = null;
    public String infoURL = null;
    public String logURL = null;
    public int debugLevel = 0;
    public boolean outputToConsole = false;

    public GoalSet() {
    }

    public GoalSet(hep.wired.jprocman.corba.idl.Goal[] _goals, String _name, String _desc,
                   String _infoURL, String _logURL, int _debugLevel, boolean _outputToConsole) {
        goals = _goals;
        name = _name;
        desc = _desc;
        infoURL = _infoURL;
        logURL = _logURL;
        debugLevel = _debugLevel;
        outputToConsole = _outputToConsole;
    }

}
