package hep.wired.jprocman.corba.idl;

/**
 * IDL interface ProcManServer: the operations that ProcMan serves to its clients. Every operation
 * that takes a passPhrase changes or reads state that only the holder of the server's phrase may.
 */
public interface ProcManServer extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity
{
    hep.wired.jprocman.corba.idl.GoalSet getGoalSetWithProcs ();
    hep.wired.jprocman.corba.idl.GoalSet getCurrentGoalSet ();
    void setCurrentGoalSet (String passPhrase, hep.wired.jprocman.corba.idl.GoalSet goalSet);
    hep.wired.jprocman.corba.idl.GoalSet getSavedGoalSet (String passPhrase, String goalSetName);
    void setSavedGoalSet (String passPhrase, String goalSetName, hep.wired.jprocman.corba.idl.GoalSet goalSet);
    void setOutputLevel (String passPhrase, String goalName, int procId, String outputLevel);
    void setLogRetentionPeriod (String passPhrase, String goalName, int procId, int logRetentionPeriod);
    void stopProcess (String passPhrase, String goalName, int procId);
    void stopProcMan (String passPhrase);
}  // interface ProcManServer
