/*
 * Implements every ProcManServer operation as one remote request. Each method opens a request that
 * expects a reply, writes the arguments and sends it; the three goal-set getters then read a
 * GoalSet from the reply. Every method handles the reply the same way: a user exception becomes
 * MARSHAL, a remarshal request repeats the whole call, and the reply stream is released on every
 * exit. ProcManServerHelper.narrow builds this stub around the delegate of a checked reference, so
 * each call goes through that delegate.
 */
package hep.wired.jprocman.corba.idl;

/**
 * Client stub: marshals each call's arguments in the order that _ProcManServerImplBase._invoke
 * reads them, sends the request and unmarshals the reply.
 */
public class _ProcManServerStub extends org.omg.CORBA.portable.ObjectImpl implements hep.wired.jprocman.corba.idl.ProcManServer
{

    public hep.wired.jprocman.corba.idl.GoalSet getGoalSetWithProcs ()
    {
        org.omg.CORBA.portable.InputStream $in = null;
        try {
            // true asks for a response, so _invoke waits for the server's reply. System exceptions
            // raised by the server, such as NO_PERMISSION for a wrong passphrase, are not caught
            // here and pass through to the caller.
            org.omg.CORBA.portable.OutputStream $out = _request ("getGoalSetWithProcs", true);
            $in = _invoke ($out);
            return hep.wired.jprocman.corba.idl.GoalSetHelper.read ($in);
        } catch (org.omg.CORBA.portable.ApplicationException $ex) {
            // None of the ProcManServer operations declares a user exception, so any
            // ApplicationException is reported as a MARSHAL system exception carrying the
            // repository id read from the reply.
            throw new org.omg.CORBA.MARSHAL ($ex.getId ());
        } catch (org.omg.CORBA.portable.RemarshalException $rm) {
            // RemarshalException means the ORB wants the request sent again, for instance after a
            // location forward. Calling the method again builds a fresh request from the same
            // arguments.
            return getGoalSetWithProcs ();
        } finally {
            // This runs on every exit, including the retry path, where the recursive call has
            // already released its own reply. $in is still null if _request or _invoke threw.
            _releaseReply ($in);
        }
    } // getGoalSetWithProcs

    public hep.wired.jprocman.corba.idl.GoalSet getCurrentGoalSet ()
    {
        org.omg.CORBA.portable.InputStream $in = null;
        try {
            org.omg.CORBA.portable.OutputStream $out = _request ("getCurrentGoalSet", true);
            $in = _invoke ($out);
            return hep.wired.jprocman.corba.idl.GoalSetHelper.read ($in);
        } catch (org.omg.CORBA.portable.ApplicationException $ex) {
            throw new org.omg.CORBA.MARSHAL ($ex.getId ());
        } catch (org.omg.CORBA.portable.RemarshalException $rm) {
            return getCurrentGoalSet ();
        } finally {
            _releaseReply ($in);
        }
    } // getCurrentGoalSet

    public void setCurrentGoalSet (String passPhrase, hep.wired.jprocman.corba.idl.GoalSet goalSet)
    {
        org.omg.CORBA.portable.InputStream $in = null;
        try {
            org.omg.CORBA.portable.OutputStream $out = _request ("setCurrentGoalSet", true);
            // The passphrase goes first and the goal set after it. The receiving side must read
            // them in this order, because the stream carries no argument names.
            $out.write_string (passPhrase);
            hep.wired.jprocman.corba.idl.GoalSetHelper.write ($out, goalSet);
            $in = _invoke ($out);
        } catch (org.omg.CORBA.portable.ApplicationException $ex) {
            throw new org.omg.CORBA.MARSHAL ($ex.getId ());
        } catch (org.omg.CORBA.portable.RemarshalException $rm) {
            // The retry sends the whole goal set again, marshalled afresh by GoalSetHelper.write.
            setCurrentGoalSet (passPhrase, goalSet);
        } finally {
            _releaseReply ($in);
        }
    } // setCurrentGoalSet

    public hep.wired.jprocman.corba.idl.GoalSet getSavedGoalSet (String passPhrase, String goalSetName)
    {
        org.omg.CORBA.portable.InputStream $in = null;
        try {
            org.omg.CORBA.portable.OutputStream $out = _request ("getSavedGoalSet", true);
            $out.write_string (passPhrase);
            // If no saved goal set has this name, ProcMan throws BAD_PARAM, which comes out of
            // _invoke and passes through these catch blocks.
            $out.write_string (goalSetName);
            $in = _invoke ($out);
            return hep.wired.jprocman.corba.idl.GoalSetHelper.read ($in);
        } catch (org.omg.CORBA.portable.ApplicationException $ex) {
            throw new org.omg.CORBA.MARSHAL ($ex.getId ());
        } catch (org.omg.CORBA.portable.RemarshalException $rm) {
            return getSavedGoalSet (passPhrase, goalSetName);
        } finally {
            _releaseReply ($in);
        }
    } // getSavedGoalSet

    public void setSavedGoalSet (String passPhrase, String goalSetName, hep.wired.jprocman.corba.idl.GoalSet goalSet)
    {
        org.omg.CORBA.portable.InputStream $in = null;
        try {
            org.omg.CORBA.portable.OutputStream $out = _request ("setSavedGoalSet", true);
            $out.write_string (passPhrase);
            $out.write_string (goalSetName);
            hep.wired.jprocman.corba.idl.GoalSetHelper.write ($out, goalSet);
            $in = _invoke ($out);
        } catch (org.omg.CORBA.portable.ApplicationException $ex) {
            throw new org.omg.CORBA.MARSHAL ($ex.getId ());
        } catch (org.omg.CORBA.portable.RemarshalException $rm) {
            setSavedGoalSet (passPhrase, goalSetName, goalSet);
        } finally {
            _releaseReply ($in);
        }
    } // setSavedGoalSet

    public void setOutputLevel (String passPhrase, String goalName, int procId, String outputLevel)
    {
        org.omg.CORBA.portable.InputStream $in = null;
        try {
            org.omg.CORBA.portable.OutputStream $out = _request ("setOutputLevel", true);
            $out.write_string (passPhrase);
            $out.write_string (goalName);
            // procId travels as a 32-bit IDL long, placed between the two strings that name the
            // goal and the output level.
            $out.write_long (procId);
            $out.write_string (outputLevel);
            $in = _invoke ($out);
        } catch (org.omg.CORBA.portable.ApplicationException $ex) {
            throw new org.omg.CORBA.MARSHAL ($ex.getId ());
        } catch (org.omg.CORBA.portable.RemarshalException $rm) {
            setOutputLevel (passPhrase, goalName, procId, outputLevel);
        } finally {
            _releaseReply ($in);
        }
    } // setOutputLevel

    public void setLogRetentionPeriod (String passPhrase, String goalName, int procId, int logRetentionPeriod)
    {
        org.omg.CORBA.portable.InputStream $in = null;
        try {
            org.omg.CORBA.portable.OutputStream $out = _request ("setLogRetentionPeriod", true);
            $out.write_string (passPhrase);
            $out.write_string (goalName);
            $out.write_long (procId);
            $out.write_long (logRetentionPeriod);
            $in = _invoke ($out);
        } catch (org.omg.CORBA.portable.ApplicationException $ex) {
            throw new org.omg.CORBA.MARSHAL ($ex.getId ());
        } catch (org.omg.CORBA.portable.RemarshalException $rm) {
            setLogRetentionPeriod (passPhrase, goalName, procId, logRetentionPeriod);
        } finally {
            _releaseReply ($in);
        }
    } // setLogRetentionPeriod

    public void stopProcess (String passPhrase, String goalName, int procId)
    {
        org.omg.CORBA.portable.InputStream $in = null;
        try {
            org.omg.CORBA.portable.OutputStream $out = _request ("stopProcess", true);
            $out.write_string (passPhrase);
            $out.write_string (goalName);
            $out.write_long (procId);
            $in = _invoke ($out);
        } catch (org.omg.CORBA.portable.ApplicationException $ex) {
            throw new org.omg.CORBA.MARSHAL ($ex.getId ());
        } catch (org.omg.CORBA.portable.RemarshalException $rm) {
            stopProcess (passPhrase, goalName, procId);
        } finally {
            _releaseReply ($in);
        }
    } // stopProcess

    public void stopProcMan (String passPhrase)
    {
        org.omg.CORBA.portable.InputStream $in = null;
        try {
            org.omg.CORBA.portable.OutputStream $out = _request ("stopProcMan", true);
            $out.write_string (passPhrase);
            // ProcMan starts its ORB shutdown on a separate thread, so this call can be answered
            // before the server stops.
            $in = _invoke ($out);
        } catch (org.omg.CORBA.portable.ApplicationException $ex) {
            throw new org.omg.CORBA.MARSHAL ($ex.getId ());
        } catch (org.omg.CORBA.portable.RemarshalException $rm) {
            stopProcMan (passPhrase);
        } finally {
            _releaseReply ($in);
        }
    } // stopProcMan

    // Type-specific CORBA::Object operations
    private static String[] __ids = {"IDL:idl/ProcManServer:1.0"};

    public String[] _ids ()
    {
        // Returns a copy so that a caller who changes the array cannot alter the shared static
        // list of repository ids.
        return __ids.clone ();
    }

} // class _ProcManServerStub
