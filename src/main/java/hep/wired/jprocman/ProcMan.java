package hep.wired.jprocman;

import hep.wired.jprocman.corba.GoalSetAdapter;
import hep.wired.jprocman.corba.idl._ProcManServerImplBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.omg.CORBA.ORB;

/**
 * The process manager server. It keeps running the processes that each goal of its goal set asks
 * for, and serves its goal set to clients over CORBA.
 */
public class ProcMan extends _ProcManServerImplBase {

    private ORB orb;
    private String passPhrase;
    private GoalSet goalSet;
    private GoalSetAdapter goalSetAdapter = new GoalSetAdapter();
    private XMLHandler xmlHandler = new XMLHandler(this);

    public ProcMan(ORB orb, String passPhrase) {
        this.orb = orb;
        this.passPhrase = passPhrase;
    }

    /**
     * Reads the passphrase from phrase.txt, publishes the IOR in procmanserver.ior and ProcManIOR,
     * meets the goals saved as "default" (or none) and serves requests until stopProcMan.
     */
    public static void main(String[] args) throws Exception {
        String passPhrase = "";
        try {
            passPhrase = readPassPhrase();
        }
        catch (Exception e) {
            System.out.println("phrase.txt file missing or empty.");
        }

        ORB orb = ORB.init(args, null);
        ProcMan procMan = new ProcMan(orb, passPhrase);
        orb.connect(procMan);
        String ior = orb.object_to_string(procMan);
        writeIOR("procmanserver.ior", ior);
        writeIOR("ProcManIOR", ior);

        Logger.println("ProcMan starting");
        if (new File("default.xml").exists())
            procMan.setGoalSet(procMan.readGoalSet("default"));
        else
            procMan.setGoalSet(new GoalSet(procMan));
        orb.run();
        Logger.println("ProcMan stopped");
        System.exit(0);
    }

    /**
     * The first line of phrase.txt in the working directory. ProcMan and its clients each read
     * their own, and a client's changes are refused unless the two match.
     */
    static String readPassPhrase() throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader("phrase.txt"));
        String passPhrase = reader.readLine();
        reader.close();
        if (passPhrase == null) throw new IOException("phrase.txt is empty");
        return passPhrase;
    }

    private static void writeIOR(String fileName, String ior) throws IOException {
        BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
        out.write(ior);
        out.newLine();
        out.close();
    }

    /**
     * Joins the goal set and its goals to this ProcMan, then meets each goal.
     */
    public synchronized void setGoalSet(GoalSet goalSet) {
        this.goalSet = goalSet;
        goalSet.setProcMan(this);
        Vector goals = goalSet.getGoals();
        for (int iGoal = 0; iGoal < goals.size(); iGoal++)
            ((Goal) goals.elementAt(iGoal)).setGoalSet(goalSet);
        for (int iGoal = 0; iGoal < goals.size(); iGoal++)
            ((Goal) goals.elementAt(iGoal)).meetGoal();
    }

    public synchronized void setProcProxyStatus(ProcProxy procProxy, String status, String statusDetail) {
        procProxy.setStatus(status, statusDetail);
    }

    private void handling(String command, String passPhrase) {
        if (passPhrase != null && !passPhrase.equals(this.passPhrase)) {
            Logger.println("ProcMan refused " + command + ": wrong passphrase");
            throw new org.omg.CORBA.NO_PERMISSION();
        }
        if (Logger.debugLevel > 0) Logger.println("ProcMan handling " + command);
    }

    private GoalSet readGoalSet(String goalSetName) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(goalSetName + ".xml"));
        GoalSet savedGoalSet = xmlHandler.getSavedGoalSet(in);
        in.close();
        return savedGoalSet;
    }

    public synchronized hep.wired.jprocman.corba.idl.GoalSet getGoalSetWithProcs() {
        handling("getGoalSetWithProcs", null);
        return goalSetAdapter.putToCorba(goalSet, true);
    }

    public synchronized hep.wired.jprocman.corba.idl.GoalSet getCurrentGoalSet() {
        handling("getCurrentGoalSet", null);
        return goalSetAdapter.putToCorba(goalSet, false);
    }

    /**
     * Applies the given goal set to the running one. Goals found by name take the new values and
     * keep their processes; new goals are joined and met; goals no longer named are removed from
     * service, which ends their idle processes and drops them once their last proxy has gone.
     */
    public synchronized void setCurrentGoalSet(String passPhrase, hep.wired.jprocman.corba.idl.GoalSet corbaGoalSet) {
        handling("setCurrentGoalSet", passPhrase);
        // Building the GoalSet also takes over its debug level and console output.
        GoalSet newGoalSet = goalSetAdapter.getFromCorba(corbaGoalSet);
        goalSet.setName(newGoalSet.getName());
        goalSet.setDesc(newGoalSet.getDesc());
        goalSet.setInfoURL(newGoalSet.getInfoURL());
        goalSet.setLogURL(newGoalSet.getLogURL());

        Vector goals = new Vector(goalSet.getGoals());
        for (int iGoal = 0; iGoal < goals.size(); iGoal++) {
            Goal goal = (Goal) goals.elementAt(iGoal);
            if (newGoalSet.findGoal(goal.getName()) == null) {
                goal.setOutageReason("Removed from service");
                if (goal.getProcProxies().isEmpty())
                    goalSet.removeGoal(goal);
                else
                    goal.setDown(true);
            }
        }

        Vector newGoals = newGoalSet.getGoals();
        for (int iGoal = 0; iGoal < newGoals.size(); iGoal++) {
            Goal newGoal = (Goal) newGoals.elementAt(iGoal);
            Goal goal = goalSet.findGoal(newGoal.getName());
            if (goal == null) {
                goalSet.addGoal(newGoal);
                newGoal.setGoalSet(goalSet);
                newGoal.meetGoal();
            }
            else {
                ProcDef procDef = goal.getProcDef();
                ProcDef newProcDef = newGoal.getProcDef();
                procDef.setCommand(newProcDef.getCommand());
                procDef.setStopCommand(newProcDef.getStopCommand());
                procDef.setOutputLevel(newProcDef.getOutputLevel());
                procDef.setLogRetentionPeriod(newProcDef.getLogRetentionPeriod());
                goal.setName(newGoal.getName());
                goal.setDesc(newGoal.getDesc());
                goal.setInfoURL(newGoal.getInfoURL());
                goal.setOutageReason(newGoal.getOutageReason());
                goal.setOutageEstEndTime(newGoal.getOutageEstEndTime());
                goal.setStatusMonitored(newGoal.getStatusMonitored());
                goal.setMinToKeepReady(newGoal.getMinToKeepReady());
                goal.setTrackingPeriod(newGoal.getTrackingPeriod());
                goal.setMaxBusyIdleTime(newGoal.getMaxBusyIdleTime());
                goal.setMaxProcsAllowed(newGoal.getMaxProcsAllowed());
                goal.setEstStartTime(newGoal.getEstStartTime());
                goal.setReplacementDelayTime(newGoal.getReplacementDelayTime());
                // setDown meets the goal with the new values.
                goal.setDown(newGoal.isDown());
            }
        }
    }

    public synchronized hep.wired.jprocman.corba.idl.GoalSet getSavedGoalSet(String passPhrase, String goalSetName) {
        handling("getSavedGoalSet " + goalSetName, passPhrase);
        try {
            return goalSetAdapter.putToCorba(readGoalSet(goalSetName), false);
        }
        catch (IOException e) {
            Logger.println("ProcMan could not read saved goal set " + goalSetName + ": " + e);
            throw new org.omg.CORBA.BAD_PARAM("No saved goal set " + goalSetName);
        }
    }

    public synchronized void setSavedGoalSet(String passPhrase, String goalSetName, hep.wired.jprocman.corba.idl.GoalSet corbaGoalSet) {
        handling("setSavedGoalSet " + goalSetName, passPhrase);
        try {
            xmlHandler.setSavedGoalSet(new BufferedWriter(new FileWriter(goalSetName + ".xml")),
                                       goalSetAdapter.getFromCorba(corbaGoalSet));
        }
        catch (IOException e) {
            Logger.println("ProcMan could not save goal set " + goalSetName + ": " + e);
            throw new org.omg.CORBA.BAD_PARAM("Cannot save goal set " + goalSetName);
        }
    }

    public synchronized void setOutputLevel(String passPhrase, String goalName, int procId, String outputLevel) {
        handling("setOutputLevel " + goalName + " " + procId + " " + outputLevel, passPhrase);
        goalSet.findProcProxy(goalName, procId).getProcDef().setOutputLevel(outputLevel);
    }

    public synchronized void setLogRetentionPeriod(String passPhrase, String goalName, int procId, int logRetentionPeriod) {
        handling("setLogRetentionPeriod " + goalName + " " + procId + " " + logRetentionPeriod, passPhrase);
        goalSet.findProcProxy(goalName, procId).getProcDef().setLogRetentionPeriod(logRetentionPeriod);
    }

    public synchronized void stopProcess(String passPhrase, String goalName, int procId) {
        handling("stopProcess " + goalName + " " + procId, passPhrase);
        goalSet.findProcProxy(goalName, procId).endJob();
    }

    /**
     * Stops all goals, then shuts the ORB down once this call has been answered, which lets main
     * end the server process.
     */
    public synchronized void stopProcMan(String passPhrase) {
        handling("stopProcMan", passPhrase);
        Logger.println("ProcMan stopping");
        goalSet.stopAllGoals();
        new Thread() {
            public void run() {
                orb.shutdown(true);
            }
        }.start();
    }
}
