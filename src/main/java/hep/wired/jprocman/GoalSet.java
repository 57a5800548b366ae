/*
 * Holds a list of Goal objects that can be searched by name, and through them their ProcProxy
 * objects by id or by ready status; stopAllGoals takes every goal down. Both constructors also
 * write Logger's static debugLevel and outputToConsole. Those settings, and the accessors here
 * that read and write them, are therefore shared by the whole program rather than kept per
 * GoalSet.
 */
package hep.wired.jprocman;

import java.io.Serializable;
import java.util.Vector;

/**
 *Holds GoalSet -- parameters of how many processes should run
 */

public class GoalSet implements Serializable {

    /**
     * Not serialized. It is set by the constructor or setProcMan and read by Goal when the goal is
     * attached.
     */
    private transient ProcMan procMan;
    private Vector goals;

    private String name;
    private String desc;
    private String infoURL;
    private String logURL;

    public GoalSet(ProcMan procMan, Vector goals, String name, String desc, String infoURL, String logURL, int debugLevel, boolean outputToConsole) {

        this.procMan         = procMan;
        this.goals           = goals;
        this.name            = name;
        this.desc            = desc;
        this.infoURL         = infoURL;
        this.logURL          = logURL;

        Logger.debugLevel = debugLevel;
        Logger.outputToConsole = outputToConsole;

    }

    /**
     * Defaults to an empty goal list, debug level 1 and console output on.
     */
    public GoalSet(ProcMan procMan) {
        this(procMan, new Vector(), "JProcMan", "JProcMan Process Manager", "http://www.docs-host.example/jprocman/", "http://www.docs-host.example/jprocman/", 1, true );
    }

    public ProcMan getProcMan( ) {
        return procMan;
    }
    public void setProcMan( ProcMan procMan ) {
        this.procMan = procMan;
    }

    public Vector getGoals( ) {
        return goals;
    }

    public String getName( ) {
        return name;
    }
    public void setName( String name ) {
        this.name = name;
    }
    public String getDesc( ) {
        return desc;
    }
    public void setDesc( String desc ) {
        this.desc = desc;
    }
    public String getInfoURL( ) {
        return infoURL;
    }
    public void setInfoURL( String infoURL ) {
        this.infoURL = infoURL;
    }
    public String getLogURL( ) {
        return logURL;
    }
    public void setLogURL( String logURL ) {
        this.logURL = logURL;
    }
    public int getDebugLevel( ) {
        return Logger.debugLevel;
    }
    public void setDebugLevel( int debugLevel ) {
        Logger.debugLevel = debugLevel;
    }
    public boolean getOutputToConsole( ) {
        return Logger.outputToConsole;
    }
    public void setOutputToConsole( boolean outputToConsole ) {
        Logger.outputToConsole = outputToConsole;
    }
    /**
     * Duplicates are allowed; removeGoal removes only the first occurrence.
     */
    public void addGoal( Goal goal ) {
        goals.add( goal );
    }
    public void removeGoal( Goal goal ) {
        goals.remove( goal );
    }


    /**
     * The match is case-insensitive and returns the first match in list order, or null when none
     * matches.
     */
    public Goal findGoal( String goalName ) {
        Vector goals = getGoals( );
        for (int iGoal = 0; iGoal < goals.size( ); iGoal++) {
            Goal goal = (Goal) goals.elementAt( iGoal );
            if (goal.getName( ).equalsIgnoreCase( goalName )) {
                return goal;
            }
        }
        return null;
    }

    /**
     * Returns null when the goal is absent or has no proxy with that id.
     */
    public ProcProxy findProcProxy( String goalName, int procId ) {
        Goal goal = findGoal( goalName );
        if (goal != null) {
            Vector procProxies = goal.getProcProxies( );
            for (int iProxy = 0; iProxy < procProxies.size( ); iProxy++) {
                ProcProxy procProxy = (ProcProxy) procProxies.elementAt( iProxy );
                if (procProxy.getProcId( ) == procId) {
                    return procProxy;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first proxy in list order whose status is exactly "ready", or null.
     */
    public ProcProxy findReadyProc( String goalName ) {
        Goal goal = findGoal( goalName );
        if (goal != null) {
            Vector procProxies = goal.getProcProxies( );
            for (int iProxy = 0; iProxy < procProxies.size( ); iProxy++) {
                ProcProxy procProxy = (ProcProxy) procProxies.elementAt( iProxy );
                if (procProxy.getStatus( ).equals( "ready" )) {
                    return procProxy;
                }
            }
        }
        return null;
    }

    public void stopAllGoals( ) {
        Vector goals = getGoals( );
        for (int iGoal = 0; iGoal < goals.size( ); iGoal++) {
            Goal goal = (Goal) goals.elementAt( iGoal );
            // The reason is set first so it is in place when setDown runs meetGoal, which ends the
            // group's waiting proxies. This reason differs from "Removed from service", so
            // removeProcProxy keeps these goals in the set.
            goal.setOutageReason( "Shutting Down Process Manager" );
            goal.setDown( true );
        }
    }

    public void print( ) {
        Vector goals = getGoals();
        for (int iGoal = 0; iGoal < goals.size( ); iGoal++) {
            Logger.println( "  Goal: " + iGoal );
            Goal goal = (Goal) goals.elementAt( iGoal );
            goal.print( );
        }
    }
}
