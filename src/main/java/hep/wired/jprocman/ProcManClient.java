/*
 * Forwards each ProcMan operation to a remote server over CORBA, adds the stored passphrase to
 * every call that takes one, and converts goal sets between the local and IDL forms with
 * GoalSetAdapter. Both public constructors hand their IOR source to the private one. That
 * constructor reads the server reference and narrows it once, so every later call goes through the
 * same stub.
 */
package hep.wired.jprocman;

import hep.wired.jprocman.corba.GoalSetAdapter;
import hep.wired.jprocman.corba.idl.ProcManServer;
import hep.wired.jprocman.corba.idl.ProcManServerHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.omg.CORBA.ORB;

/**
 * Client side of ProcMan: finds the server from its IOR and forwards each call to it with the
 * client's passphrase, converting goal sets with GoalSetAdapter.
 */
public class ProcManClient {

    private ProcManServer procManServer;
    private String passPhrase;
    private GoalSetAdapter goalSetAdapter = new GoalSetAdapter();

    /**
     * @param procManFile file holding the IOR, as ProcMan writes procmanserver.ior
     */
    public ProcManClient(File procManFile, String passPhrase) throws IOException {
        this(new FileReader(procManFile), passPhrase);
    }

    /**
     * @param procManURL URL serving the IOR, as the web app serves ProcManIOR
     */
    public ProcManClient(URL procManURL, String passPhrase) throws IOException {
        this(new InputStreamReader(procManURL.openStream()), passPhrase);
    }

    /**
     * Only the first line is read as the IOR, which matches the single line that ProcMan's
     * writeIOR writes. The reader is closed before the ORB is set up. narrow throws BAD_PARAM if
     * the reference is not a ProcManServer.
     */
    private ProcManClient(Reader iorReader, String passPhrase) throws IOException {
        BufferedReader reader = new BufferedReader(iorReader);
        String ior = reader.readLine();
        reader.close();
        ORB orb = ORB.init(new String[0], null);
        procManServer = ProcManServerHelper.narrow(orb.string_to_object(ior));
        this.passPhrase = passPhrase;
    }

    public GoalSet getGoalSetWithProcs() {
        return goalSetAdapter.getFromCorba(procManServer.getGoalSetWithProcs());
    }

    public GoalSet getCurrentGoalSet() {
        return goalSetAdapter.getFromCorba(procManServer.getCurrentGoalSet());
    }

    public void setCurrentGoalSet(GoalSet goalSet) {
        // false is the same flag ProcMan uses in getCurrentGoalSet, as opposed to true in
        // getGoalSetWithProcs. If this passphrase differs from the server's, ProcMan throws
        // NO_PERMISSION, and that exception reaches the caller of this method.
        procManServer.setCurrentGoalSet(passPhrase, goalSetAdapter.putToCorba(goalSet, false));
    }

    public GoalSet getSavedGoalSet(String goalSetName) {
        return goalSetAdapter.getFromCorba(procManServer.getSavedGoalSet(passPhrase, goalSetName));
    }

    public void setSavedGoalSet(String goalSetName, GoalSet goalSet) {
        procManServer.setSavedGoalSet(passPhrase, goalSetName, goalSetAdapter.putToCorba(goalSet, false));
    }

    public void setOutputLevel(String goalName, int procId, String outputLevel) {
        procManServer.setOutputLevel(passPhrase, goalName, procId, outputLevel);
    }

    public void setLogRetentionPeriod(String goalName, int procId, int logRetentionPeriod) {
        procManServer.setLogRetentionPeriod(passPhrase, goalName, procId, logRetentionPeriod);
    }

    public void stopProcess(String goalName, int procId) {
        procManServer.stopProcess(passPhrase, goalName, procId);
    }

    public void stopProcMan() {
        procManServer.stopProcMan(passPhrase);
    }
}
