/*
 * Converts a GoalSet struct to and from CORBA streams. It writes the goal count, then for each
 * goal its ProcDef through ProcDefHelper, its proxy count and each ProcProxy through
 * ProcProxyHelper, then the goal's own fields, and finally the set's fields. Each goal's layout is
 * spelled out inline in both methods rather than through a per-goal helper, so a change to Goal
 * needs the same change in read and in write.
 */
package hep.wired.jprocman.corba.idl;

/**
 * Marshals the GoalSet struct, with its sequence of Goal structs and their ProcProxy sequences,
 * to and from CORBA streams. read and write must keep the same field order.
 */
public abstract class GoalSetHelper {
    public GoalSetHelper() {
    }

    public static hep.wired.jprocman.corba.idl.GoalSet read(org.omg.CORBA.portable.InputStream istream) {
        hep.wired.jprocman.corba.idl.GoalSet value = new hep.wired.jprocman.corba.idl.GoalSet();
        // The stream holds each sequence as a 32-bit count followed by its elements, so the count
        // sizes the array before any goal is read. For example, a set with two goals of one proxy
        // each reads 2; then, for the first goal, its ProcDef, 1, one proxy and its fourteen
        // fields; then the same again for the second goal.
        value.goals = new hep.wired.jprocman.corba.idl.Goal[istream.read_long()];
        for (int _o0 = 0; _o0 < value.goals.length; ++_o0) {
            hep.wired.jprocman.corba.idl.Goal goal = new hep.wired.jprocman.corba.idl.Goal();
            goal.procDef = hep.wired.jprocman.corba.idl.ProcDefHelper.read(istream);
            goal.procProxies = new hep.wired.jprocman.corba.idl.ProcProxy[istream.read_long()];
            for (int _o1 = 0; _o1 < goal.procProxies.length; ++_o1) {
                goal.procProxies[_o1] = hep.wired.jprocman.corba.idl.ProcProxyHelper.read(istream);
            }
            goal.name = istream.read_string();
            goal.desc = istream.read_string();
            goal.infoURL = istream.read_string();
            goal.isDown = istream.read_boolean();
            goal.outageReason = istream.read_string();
            goal.outageEstEndTime = istream.read_string();
            goal.statusMonitored = istream.read_boolean();
            goal.minToKeepReady = istream.read_long();
            goal.trackingPeriod = istream.read_long();
            goal.maxBusyIdleTime = istream.read_long();
            goal.maxProcsAllowed = istream.read_long();
            goal.estStartTime = istream.read_long();
            goal.replacementDelayTime = istream.read_long();
            // Each IDL long maps to a 32-bit Java int, the type of every numeric field here.
            goal.maxProcsRecentlyBusy = istream.read_long();
            value.goals[_o0] = goal;
        }
        value.name = istream.read_string();
        value.desc = istream.read_string();
        value.infoURL = istream.read_string();
        value.logURL = istream.read_string();
        // debugLevel and outputToConsole come after all the goals, so a reader gets them only
        // after every goal has been read.
        value.debugLevel = istream.read_long();
        value.outputToConsole = istream.read_boolean();
        return value;
    }

    public static void write(org.omg.CORBA.portable.OutputStream ostream, hep.wired.jprocman.corba.idl.GoalSet value) {
        // goals, and every goal's procProxies, must be non-null, because each array's length is
        // written before its elements. An empty array writes only a zero count.
        ostream.write_long(value.goals.length);
        for (int _i0 = 0; _i0 < value.goals.length; ++_i0) {
            hep.wired.jprocman.corba.idl.Goal goal = value.goals[_i0];
            hep.wired.jprocman.corba.idl.ProcDefHelper.write(ostream, goal.procDef);
            ostream.write_long(goal.procProxies.length);
            for (int _i1 = 0; _i1 < goal.procProxies.length; ++_i1) {
                hep.wired.jprocman.corba.idl.ProcProxyHelper.write(ostream, goal.procProxies[_i1]);
            }
            ostream.write_string(goal.name);
            ostream.write_string(goal.desc);
            ostream.write_string(goal.infoURL);
            ostream.write_boolean(goal.isDown);
            ostream.write_string(goal.outageReason);
            ostream.write_string(goal.outageEstEndTime);
            ostream.write_boolean(goal.statusMonitored);
            ostream.write_long(goal.minToKeepReady);
            ostream.write_long(goal.trackingPeriod);
            ostream.write_long(goal.maxBusyIdleTime);
            ostream.write_long(goal.maxProcsAllowed);
            ostream.write_long(goal.estStartTime);
            ostream.write_long(goal.replacementDelayTime);
            ostream.write_long(goal.maxProcsRecentlyBusy);
        }
        ostream.write_string(value.name);
        ostream.write_string(value.desc);
        ostream.write_string(value.infoURL);
        ostream.write_string(value.logURL);
        ostream.write_long(value.debugLevel);
        ostream.write_boolean(value.outputToConsole);
    }

}
