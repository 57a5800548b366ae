/*
 * Converts a goal set between its CORBA IDL form and the jprocman object form, in both directions,
 * and keeps no state of its own. getFromCorba builds the tree from the bottom up: first the
 * ProcDef and ProcProxy objects, then each Goal, then the GoalSet. Each child is created with a
 * null parent, because its parent does not exist yet, and the back-references are set afterwards.
 * putToCorba goes the other way: it flattens goals and proxies into arrays, which have no parent
 * links, and can leave the proxies out.
 */
package hep.wired.jprocman.corba;

import hep.wired.jprocman.GoalSet;
import hep.wired.jprocman.corba.idl.Goal;
import hep.wired.jprocman.corba.idl.ProcDef;
import hep.wired.jprocman.corba.idl.ProcProxy;

import java.util.Vector;

/**
 * Class to convert between CORBA IDL and normal jprocman objects
 * @version $Id$
 */

public class GoalSetAdapter {
    
  /**
   * Method to convert CORBA GoalSet to regular jprocman GoalSet
   * @param corbaGoalSet CORBA GoalSet object to convert
   * @return GoalSet object converted from CORBA GoalSet object
   */
  public GoalSet getFromCorba(hep.wired.jprocman.corba.idl.GoalSet corbaGoalSet) {
    // The goals are collected first because the GoalSet constructor needs the finished list.
    Vector <hep.wired.jprocman.Goal> goals=new Vector <hep.wired.jprocman.Goal> ();
    for (int iGoal=0; iGoal<corbaGoalSet.goals.length; iGoal++) {
      Goal corbaGoal=corbaGoalSet.goals[iGoal];
      ProcProxy[] corbaProcProxies=corbaGoal.procProxies;      
      Vector <hep.wired.jprocman.ProcProxy> procProxies = new Vector <hep.wired.jprocman.ProcProxy> ();
      for (int iProxy=0; iProxy<corbaProcProxies.length; iProxy++) {
        ProcProxy corbaProcProxy=corbaProcProxies[iProxy];
        ProcDef corbaProxyProcDef=corbaProcProxy.procDef;
        // Each proxy gets its own ProcDef, copied field by field from the proxy's CORBA ProcDef.
        // It is separate from the goal's ProcDef built below.
        hep.wired.jprocman.ProcDef proxyProcDef=
          new hep.wired.jprocman.ProcDef(
            corbaProxyProcDef.command,
            corbaProxyProcDef.stopCommand,
            corbaProxyProcDef.outputLevel,
            corbaProxyProcDef.logRetentionPeriod
          );
        // The owning goal is passed as null here and is set once the Goal has been built.
        hep.wired.jprocman.ProcProxy procProxy=new hep.wired.jprocman.ProcProxy(
          null,
          proxyProcDef,
          corbaProcProxy.procId,
          corbaProcProxy.IOR,
          corbaProcProxy.status,
          corbaProcProxy.statusDetail,
          corbaProcProxy.time,
          corbaProcProxy.logURL
        );
        procProxies.add(procProxy);
      }
      ProcDef corbaProcDef=corbaGoal.procDef;
      hep.wired.jprocman.ProcDef procDef=
        new hep.wired.jprocman.ProcDef(
          corbaProcDef.command,
          corbaProcDef.stopCommand,
          corbaProcDef.outputLevel,
          corbaProcDef.logRetentionPeriod
        );
      // The GoalSet is null for now and is filled in after all goals exist. maxProcsRecentlyBusy
      // is carried over from the CORBA goal, whereas XMLHandler always passes 0 in this position.
      hep.wired.jprocman.Goal goal=new hep.wired.jprocman.Goal(
        null,
        procProxies,
        procDef,
        corbaGoal.name,
        corbaGoal.desc,
        corbaGoal.infoURL,
        corbaGoal.isDown,
        corbaGoal.outageReason,
        corbaGoal.outageEstEndTime,
        corbaGoal.statusMonitored,
        corbaGoal.minToKeepReady,
        corbaGoal.trackingPeriod,
        corbaGoal.maxBusyIdleTime,
        corbaGoal.maxProcsAllowed,
        corbaGoal.estStartTime,
        corbaGoal.replacementDelayTime,
        corbaGoal.maxProcsRecentlyBusy
        );
      // Links each proxy back to its goal. Without this step, every converted proxy would keep a
      // null goal.
      for (int iProxy=0; iProxy<procProxies.size(); iProxy++) {
        procProxies.elementAt(iProxy).setGoal(goal);
      }
      goals.add(goal);
    }
    GoalSet goalSet=new GoalSet(
      null,
      goals,
      corbaGoalSet.name,
      corbaGoalSet.desc,
      corbaGoalSet.infoURL,
      corbaGoalSet.logURL,
      corbaGoalSet.debugLevel,
      corbaGoalSet.outputToConsole
    );
    // Fill in missing goalSet references in goals
    for (int iGoal=0; iGoal<goals.size(); iGoal++) {
      // Every goal needs this back-reference, since each one was built with a null GoalSet.
      goals.elementAt(iGoal).setGoalSet(goalSet);
    }
    return goalSet;
  }

  /**
   * Method to convert regular jprocman GoalSet to CORBA GoalSet
   * @param goalSet GoalSet object to convert
   * @param includeProcs Whether ProcProxy information should be included
   * @return CORBA GoalSet object converted from GoalSet object
   */
  public hep.wired.jprocman.corba.idl.GoalSet putToCorba(GoalSet goalSet, boolean includeProcs) {
    // The size is read once, but getGoals() is called again for each goal. The goal list therefore
    // must not shrink while the conversion runs, or elementAt throws.
    int nGoals = goalSet.getGoals().size();
    Goal[] corbaGoals=new Goal[nGoals];
    for (int iGoal=0; iGoal<nGoals; iGoal++) {
      hep.wired.jprocman.Goal goal=(hep.wired.jprocman.Goal)(goalSet.getGoals().elementAt(iGoal));
      ProcProxy[] corbaProcProxies;
      if (includeProcs) {
        // getProcProxies() is used as a raw Vector, so each element is cast when it is read.
        Vector procProxies=goal.getProcProxies();
        int nProxies=procProxies.size();
        corbaProcProxies=new ProcProxy[nProxies];
        for (int iProxy=0; iProxy<nProxies; iProxy++) {
          hep.wired.jprocman.ProcProxy procProxy=(hep.wired.jprocman.ProcProxy)procProxies.elementAt(iProxy);
          hep.wired.jprocman.ProcDef proxyProcDef=procProxy.getProcDef();
          ProcDef corbaProxyProcDef=new ProcDef(
            proxyProcDef.getCommand(),
            proxyProcDef.getStopCommand(),
            proxyProcDef.getOutputLevel(),
            proxyProcDef.getLogRetentionPeriod()
          );
          corbaProcProxies[iProxy] = new ProcProxy(
            corbaProxyProcDef,
            procProxy.getProcId(),
            procProxy.getIOR(),
            procProxy.getStatus(),
            procProxy.getStatusDetail(),
            procProxy.getTime(),
            procProxy.getLogURL()
          );
        }
      } else {
        // When includeProcs is false, each goal carries an empty proxy array rather than null, so
        // the receiver sees no processes.
        corbaProcProxies=new ProcProxy[0];
      }
      hep.wired.jprocman.ProcDef procDef=goal.getProcDef();
      ProcDef corbaProcDef=new ProcDef(
        procDef.getCommand(),
        procDef.getStopCommand(),
        procDef.getOutputLevel(),
        procDef.getLogRetentionPeriod()
      );
      // The CORBA Goal takes the ProcDef before the proxies and has no parent argument. This order
      // differs from the jprocman Goal constructor used in getFromCorba.
      corbaGoals[iGoal]=new Goal(
        corbaProcDef,
        corbaProcProxies,
        goal.getName(),
        goal.getDesc(),
        goal.getInfoURL(),
        goal.isDown(),
        goal.getOutageReason(),
        goal.getOutageEstEndTime(),
        goal.getStatusMonitored(),
        goal.getMinToKeepReady(),
        goal.getTrackingPeriod(),
        goal.getMaxBusyIdleTime(),
        goal.getMaxProcsAllowed(),
        goal.getEstStartTime(),
        goal.getReplacementDelayTime(),
        goal.getMaxProcsRecentlyBusy()
      );
    }
    // Only goal data and scalar settings go into the CORBA GoalSet. getFromCorba rebuilds the
    // parent links from this flat structure.
    hep.wired.jprocman.corba.idl.GoalSet corbaGoalSet=new
      hep.wired.jprocman.corba.idl.GoalSet(
        corbaGoals,
        goalSet.getName(),
        goalSet.getDesc(),
        goalSet.getInfoURL(),
        goalSet.getLogURL(),
        goalSet.getDebugLevel(),
        goalSet.getOutputToConsole()
        );
    return corbaGoalSet;
  }
}
