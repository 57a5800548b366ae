package hep.wired.jprocman.corba.idl;

/**
 * IDL struct ProcDef: the definition of a process, as it travels between client and server.
 */
public final class ProcDef implements org.omg.CORBA.portable.IDLEntity {
    public String command = null;
    public String stopCommand = null;
    public String outputLevel = null;
    public int logRetentionPeriod = 0;

    public ProcDef() {
    }

    public ProcDef(String _command, String _stopCommand, String _outputLevel, int _logRetentionPeriod) {
        command = _command;
        stopCommand = _stopCommand;
        outputLevel = _outputLevel;
        logRetentionPeriod = _logRetentionPeriod;
    }

}
