/*
 * Server-side skeleton for the ProcManServer interface. _invoke gets an operation name and a
 * request stream from the ORB and maps the name to an index through a static table. It then
 * unmarshals the arguments in declared order, calls the matching abstract operation that a
 * subclass implements, and writes any result into a reply. _ids reports the single repository id
 * this servant supports.
 */
package hep.wired.jprocman.corba.idl;

public abstract class _ProcManServerImplBase extends org.omg.CORBA.portable.ObjectImpl
        implements hep.wired.jprocman.corba.idl.ProcManServer, org.omg.CORBA.portable.InvokeHandler
{

    // type-to-method mapping
    private static java.util.Hashtable methods = new java.util.Hashtable();
    /**
     * Each operation name maps to the case number that _invoke switches on. Adding an operation
     * needs both an entry here and a matching case.
     */
    static
    {
        methods.put ("getGoalSetWithProcs", new java.lang.Integer (0));
        methods.put ("getCurrentGoalSet", new java.lang.Integer (1));
        methods.put ("setCurrentGoalSet", new java.lang.Integer (2));
        methods.put ("getSavedGoalSet", new java.lang.Integer (3));
        methods.put ("setSavedGoalSet", new java.lang.Integer (4));
        methods.put ("setOutputLevel", new java.lang.Integer (5));
        methods.put ("setLogRetentionPeriod", new java.lang.Integer (6));
        methods.put ("stopProcess", new java.lang.Integer (7));
        methods.put ("stopProcMan", new java.lang.Integer (8));
    }

    public org.omg.CORBA.portable.OutputStream _invoke (String $method,
                                                        org.omg.CORBA.portable.InputStream in,
                                                        org.omg.CORBA.portable.ResponseHandler $rh)
    {
        org.omg.CORBA.portable.OutputStream out = null;
        // Names are matched exactly, so an unknown or misspelled operation gets BAD_OPERATION with
        // COMPLETED_MAYBE before any argument is read.
        java.lang.Integer __method = (java.lang.Integer)methods.get ($method);
        if (__method == null)
            throw new org.omg.CORBA.BAD_OPERATION (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);

        switch (__method.intValue ())
        {
            case 0:  // idl/ProcManServer/getGoalSetWithProcs
            {
                hep.wired.jprocman.corba.idl.GoalSet $result = null;
                // The reply is created only after the call returns, so an exception thrown by the
                // implementation propagates before any reply stream exists.
                $result = this.getGoalSetWithProcs ();
                out = $rh.createReply();
                hep.wired.jprocman.corba.idl.GoalSetHelper.write (out, $result);
                break;
            }

            case 1:  // idl/ProcManServer/getCurrentGoalSet
            {
                hep.wired.jprocman.corba.idl.GoalSet $result = null;
                $result = this.getCurrentGoalSet ();
                out = $rh.createReply();
                hep.wired.jprocman.corba.idl.GoalSetHelper.write (out, $result);
                break;
            }

            case 2:  // idl/ProcManServer/setCurrentGoalSet
            {
                // Arguments are read in the order the client wrote them. Reading goalSet before
                // passPhrase would misparse the stream.
                String passPhrase = in.read_string ();
                hep.wired.jprocman.corba.idl.GoalSet goalSet = hep.wired.jprocman.corba.idl.GoalSetHelper.read (in);
                this.setCurrentGoalSet (passPhrase, goalSet);
                // Void operations answer with an empty reply body.
                out = $rh.createReply();
                break;
            }

            case 3:  // idl/ProcManServer/getSavedGoalSet
            {
                String passPhrase = in.read_string ();
                String goalSetName = in.read_string ();
                hep.wired.jprocman.corba.idl.GoalSet $result = null;
                $result = this.getSavedGoalSet (passPhrase, goalSetName);
                out = $rh.createReply();
                hep.wired.jprocman.corba.idl.GoalSetHelper.write (out, $result);
                break;
            }

            case 4:  // idl/ProcManServer/setSavedGoalSet
            {
                String passPhrase = in.read_string ();
                String goalSetName = in.read_string ();
                hep.wired.jprocman.corba.idl.GoalSet goalSet = hep.wired.jprocman.corba.idl.GoalSetHelper.read (in);
                this.setSavedGoalSet (passPhrase, goalSetName, goalSet);
                out = $rh.createReply();
                break;
            }

            case 5:  // idl/ProcManServer/setOutputLevel
            {
                String passPhrase = in.read_string ();
                String goalName = in.read_string ();
                // procId travels as a 32-bit IDL long.
                int procId = in.read_long ();
                String outputLevel = in.read_string ();
                this.setOutputLevel (passPhrase, goalName, procId, outputLevel);
                out = $rh.createReply();
                break;
            }

            case 6:  // idl/ProcManServer/setLogRetentionPeriod
            {
                String passPhrase = in.read_string ();
                String goalName = in.read_string ();
                int procId = in.read_long ();
                int logRetentionPeriod = in.read_long ();
                this.setLogRetentionPeriod (passPhrase, goalName, procId, logRetentionPeriod);
                out = $rh.createReply();
                break;
            }

            case 7:  // idl/ProcManServer/stopProcess
            {
                // For "stopProcess" the table yields 7, so this case reads passPhrase, goalName
                // and procId, in that order, and then calls stopProcess.
                String passPhrase = in.read_string ();
                String goalName = in.read_string ();
                int procId = in.read_long ();
                this.stopProcess (passPhrase, goalName, procId);
                out = $rh.createReply();
                break;
            }

            case 8:  // idl/ProcManServer/stopProcMan
            {
                String passPhrase = in.read_string ();
                this.stopProcMan (passPhrase);
                out = $rh.createReply();
                break;
            }

            default:
                // Reached only for an index that has no case. Every entry in the table currently
                // has one.
                throw new org.omg.CORBA.BAD_OPERATION (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }

        // out is non-null here, because every case that breaks has set it from createReply.
        return out;
    }  // _invoke

    // Type-specific CORBA::Object operations
    private static String[] ids = {"IDL:idl/ProcManServer:1.0"};

    public String[] _ids ()
    {
        // Returns a copy so callers cannot change the shared static array.
        return ids.clone ();
    }

}  // class _ProcManServerImplBase
