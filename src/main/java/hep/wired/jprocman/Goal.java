/*
 * Tracks one group of processes: its target settings and the ProcProxy objects started for it.
 * meetGoal counts proxies by status, then adds proxies or ends surplus ones. It stops when the
 * number of startDelayed, new and ready proxies matches a target built from minToKeepReady,
 * maxProcsRecentlyBusy and maxProcsAllowed. adjustRecentlyBusy keeps a time-stamped buffer of busy
 * counts and sets maxProcsRecentlyBusy to the highest count within trackingPeriod minutes. When
 * the busy count falls, it starts a DelayedMeetGoalThread that reruns both methods under procMan's
 * lock once that period has passed. procMan is transient and comes from the GoalSet, so after
 * deserialization it stays null until setGoalSet is called.
 */
package hep.wired.jprocman;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 *Holds Goal -- parameters of how many processes should run
 */

public class Goal implements Serializable, Cloneable {

    /**
     * Not serialized. It stays null while there is no GoalSet, and setDown then skips meetGoal.
     */
    private transient ProcMan procMan;
    private GoalSet goalSet;
    /**
     * Holds ProcProxy objects; meetGoal and adjustRecentlyBusy read each one's status string.
     */
    private Vector procProxies;
    private ProcDef procDef;

    private String name;
    private String desc;
    private String infoURL;
    private boolean isDown;
    private String outageReason;
    private String outageEstEndTime;
    private boolean statusMonitored;
    /**
     * Number of waiting proxies (startDelayed, new or ready) that meetGoal keeps on top of the
     * recent busy peak.
     */
    private int minToKeepReady;
    /**
     * In minutes. It is both the window adjustRecentlyBusy looks back over and the wait in
     * DelayedMeetGoalThread.
     */
    private int trackingPeriod;
    private int maxBusyIdleTime;
    /**
     * Upper bound on busy plus waiting proxies in meetGoal.
     */
    private int maxProcsAllowed;
    private int estStartTime;
    private int replacementDelayTime;
    /**
     * Highest busy count within the last trackingPeriod minutes, as last set by
     * adjustRecentlyBusy; a higher value makes meetGoal keep more proxies waiting.
     */
    private int maxProcsRecentlyBusy;

    /**
     * Next id handed out by addProcProxy. It starts at 1 and is only incremented, so ids within
     * one goal are not reused.
     */
    private int procId = 1;
    /**
     * Only records younger than trackingPeriod minutes survive each adjustRecentlyBusy pass.
     */
    private Vector activityRecords = new Vector();  // The buffer of activity records

    /**
     * Stored and returned for callers; meetGoal does not consult it.
     */
    private boolean delayReplacement = false;
    /**
     * The most recently started delay thread. Replacing it tells an older thread to stop waiting.
     */
    private transient DelayedMeetGoalThread delayedMeetGoalThread;

    /**
     * Busy count observed at one moment, kept for the sliding window.
     */
    private class ActivityRecord implements Serializable {
        int nBusy;
        Date timeOfChange;

        public int getNBusy( ) {
            return nBusy;
        }
        public Date getTimeOfChange( ) {
            return timeOfChange;
        }

        public ActivityRecord(int nBusy, Date timeOfChange) {
            this.nBusy = nBusy;
            this.timeOfChange = timeOfChange;

        }
    }

    /**
     * Waits trackingPeriod minutes, checking once a minute whether it has been superseded, then
     * recomputes the busy peak and meets the goal.
     */
    public class DelayedMeetGoalThread extends Thread {
        public void run( ) {

            int delayTime = getTrackingPeriod() * 60000;
            Date endTime = new Date( System.currentTimeMillis() + delayTime );

            // Leaves early when adjustRecentlyBusy has started a newer thread, yet the
            // early-leaving thread still runs the block below. Sleep interruptions are swallowed
            // and the loop checks again.
            while (delayedMeetGoalThread == this && new Date().before( endTime )) {
                try {
                    Thread.currentThread().sleep( 60000 );
                }
                catch (Exception ex) {
                }
            }

            // Under procMan's lock, as every other caller of these two holds it.
            synchronized (procMan) {
                adjustRecentlyBusy( );
                meetGoal( );
            }
        }
    }

    /**
     * Copies all settings as given; procMan is taken from goalSet only when goalSet is non-null.
     */
    public Goal(GoalSet goalSet, Vector procProxies, ProcDef procDef,
            String name, String desc, String infoURL, boolean isDown, String outageReason,
            String outageEstEndTime, boolean statusMonitored, int minToKeepReady,
            int trackingPeriod, int maxBusyIdleTime, int maxProcsAllowed, int estStartTime,
            int replacementDelayTime, int maxProcsRecentlyBusy) {

        this.goalSet          = goalSet;
        if (goalSet != null)
            this.procMan          = goalSet.getProcMan();
        this.procProxies      = procProxies;
        this.procDef          = procDef;

        this.name             = name;
        this.desc             = desc;
        this.infoURL          = infoURL;
        this.isDown           = isDown;
        this.outageReason     = outageReason;
        this.outageEstEndTime = outageEstEndTime;
        this.statusMonitored = statusMonitored;
        this.minToKeepReady  = minToKeepReady;
        this.trackingPeriod  = trackingPeriod;
        this.maxBusyIdleTime = maxBusyIdleTime;
        this.maxProcsAllowed     = maxProcsAllowed;
        this.estStartTime        = estStartTime;
        this.replacementDelayTime = replacementDelayTime;
        this.maxProcsRecentlyBusy = maxProcsRecentlyBusy;
    }

    /**
     * The copy starts with no proxies or activity records and its own ProcDef, and its name and
     * desc get a prefix: "batch" becomes "copy of batch". Every other field keeps the original's
     * value, as Object.clone copies field by field. Returns null if cloning fails.
     */
    protected Object clone( ) {
        try {
            Goal goal = (Goal) super.clone( );
            goal.procProxies = new Vector( );
            goal.activityRecords = new Vector( );
            goal.procDef = (ProcDef) procDef.clone( );
            goal.name = "copy of " + goal.name;
            goal.desc = "copy of " + goal.desc;
            return goal;
        }
        catch (CloneNotSupportedException ex) {
            Logger.println( "Goal:clone failed." );
            return null;
        }
    }

    public void setGoalSet( GoalSet goalSet ) {
        this.goalSet = goalSet;
        if (goalSet != null)
            this.procMan = goalSet.getProcMan();
    }
    public GoalSet getGoalSet( ) {
        return goalSet;
    }

    public Vector getProcProxies( ) {
        return procProxies;
    }
    public ProcDef getProcDef( ) {
        return procDef;
    }

    public void setName( String name ) {
        this.name = name;
    }
    public String getName( ) {
        return name;
    }
    public void setDesc( String desc ) {
        this.desc = desc;
    }
    public String getDesc( ) {
        return desc;
    }
    public void setInfoURL( String infoURL ) {
        this.infoURL = infoURL;
    }
    public String getInfoURL( ) {
        return infoURL;
    }
    public boolean isDown( ) {
        return isDown;
    }
    /**
     * When attached to a ProcMan, the change applies at once. With isDown true, meetGoal's target
     * is 0, so every startDelayed, new or ready proxy it finds is ended while busy ones are left
     * running.
     */
    public void setDown( boolean isDown ) {
        this.isDown = isDown;
        if (procMan != null)
            meetGoal( );
    }
    public String getOutageReason( ) {
        return outageReason;
    }
    public void setOutageReason( String outageReason ) {
        this.outageReason = outageReason;
    }
    public String getOutageEstEndTime( ) {
        return outageEstEndTime;
    }
    public void setOutageEstEndTime( String outageEstEndTime ) {
        this.outageEstEndTime = outageEstEndTime;
    }
    public void setStatusMonitored( boolean statusMonitored ) {
        this.statusMonitored = statusMonitored;
    }
    public boolean getStatusMonitored( ) {
        return statusMonitored;
    }
    public void setMinToKeepReady( int minToKeepReady ) {
        this.minToKeepReady = minToKeepReady;
    }
    public int getMinToKeepReady( ) {
        return minToKeepReady;
    }
    public void setTrackingPeriod( int trackingPeriod ) {
        this.trackingPeriod = trackingPeriod;
    }
    public int getTrackingPeriod( ) {
        return trackingPeriod;
    }
    public void setMaxBusyIdleTime( int maxBusyIdleTime ) {
        this.maxBusyIdleTime = maxBusyIdleTime;
    }
    public int getMaxBusyIdleTime( ) {
        return maxBusyIdleTime;
    }
    public void setMaxProcsAllowed( int maxProcsAllowed ) {
        this.maxProcsAllowed = maxProcsAllowed;
    }
    public int getMaxProcsAllowed( ) {
        return maxProcsAllowed;
    }
    public void setEstStartTime( int estStartTime ) {
        this.estStartTime = estStartTime;
    }
    public int getEstStartTime( ) {
        return estStartTime;
    }
    public void setReplacementDelayTime( int replacementDelayTime) {
        this.replacementDelayTime = replacementDelayTime;
    }
    public int getReplacementDelayTime( ) {
        return replacementDelayTime;
    }
    public int getMaxProcsRecentlyBusy( ) {
        return maxProcsRecentlyBusy;
    }
    public void setMaxProcsRecentlyBusy( int maxProcsRecentlyBusy ) {
        this.maxProcsRecentlyBusy = maxProcsRecentlyBusy;
    }

    public void addProcProxy( ) {
        // Post-increment gives the proxy the current id and advances the counter.
        procProxies.add( new ProcProxy( this, procId++ ) );
    }
    public void removeProcProxy( ProcProxy procProxy ) {
        procProxies.remove( procProxy );
        // A group that is down with the exact reason "Removed from service" leaves its GoalSet
        // once its last proxy goes. Other outage reasons keep the empty group.
        if (procProxies.isEmpty( ) && isDown( ) && getOutageReason( ).equals( "Removed from service" )) {
            if (Logger.debugLevel > 0) Logger.println( "ProcMan removing disused group " + getName( ) );
            goalSet.removeGoal( this );
        }
    }

    public boolean delayReplacement( ) {
        return delayReplacement;
    }

    public void setDelayReplacement( boolean delayReplacement ) {
        this.delayReplacement = delayReplacement;
    }


    /**
     * Proxies in statuses other than the four counted here count toward neither side.
     */
    public void meetGoal( ) {

        int nNew = 0;
        int nStartDelayed = 0;
        int nReady = 0;
        int nBusy = 0;
        for (int iProxy = 0; iProxy < procProxies.size( ); iProxy++) {
            String proxyStatus = ((ProcProxy) procProxies.elementAt( iProxy )).getStatus( );
            if (proxyStatus.equals( "startDelayed" )) nStartDelayed++;
            if (proxyStatus.equals( "new" )) nNew++;
            if (proxyStatus.equals( "ready" )) nReady++;
            if (proxyStatus.equals( "busy" )) nBusy++;
        }

        // Counts waiting proxies. Example: maxProcsRecentlyBusy 3, nBusy 2 and minToKeepReady 2
        // give a target of 3 - 2 + 2 = 3; maxProcsAllowed 4 then caps it at 4 - 2 = 2.
        int nNewOrReady = nStartDelayed + nNew + nReady;
        int nNewOrReadyShouldBe;
        if (isDown)
            nNewOrReadyShouldBe = 0;
        else
            nNewOrReadyShouldBe = maxProcsRecentlyBusy - nBusy + minToKeepReady;

        // The cap goes below zero when nBusy exceeds maxProcsAllowed, and then every waiting proxy
        // is a candidate for ending.
        int nMaxNew = maxProcsAllowed - nBusy;
        if (nNewOrReadyShouldBe > nMaxNew)
            nNewOrReadyShouldBe = nMaxNew;

        if (Logger.debugLevel > 1) {
            Logger.println( "Group " + name + " meeting goal:" );
            Logger.println( "  nNew: " + nNew );
            Logger.println( "  nReady: " + nReady );
            Logger.println( "  nBusy: " + nBusy );
            Logger.println( "  maxProcsRecentlyBusy: " + maxProcsRecentlyBusy );
            Logger.println( "  minToKeepReady: " + minToKeepReady );
            Logger.println( "  nNewOrReadyShouldBe: " + nNewOrReadyShouldBe );
        }

        // With a target of 2 and one waiting proxy, one proxy is added.
        if (nNewOrReady < nNewOrReadyShouldBe) {
            for ( ; nNewOrReady < nNewOrReadyShouldBe; nNewOrReady++) {
                addProcProxy( );
            }
        }

        else if (nNewOrReady > nNewOrReadyShouldBe) {

            // Surplus proxies are ended in order: startDelayed first, then new, then ready; busy
            // ones are never touched. Each pass stops once nToDelete is reached, so with 4 waiting
            // and a target of 2, only two are ended.
            int nToDelete = nNewOrReady - nNewOrReadyShouldBe;
            int nDeleted = 0;

            for (int iProxy = 0; iProxy < procProxies.size( ) && nDeleted < nToDelete; iProxy++) {
                ProcProxy procProxy = (ProcProxy) procProxies.elementAt( iProxy );
                if (procProxy.getStatus( ).equals( "startDelayed" ) ) {
                    if (Logger.debugLevel > 0) Logger.println( "MeetGoal removing excess process, goalName " + name + " procId " + procProxy.getProcId( ) );
                    procProxy.endJob( );
                    nDeleted++;
                }
            }

            for (int iProxy = 0; iProxy < procProxies.size( ) && nDeleted < nToDelete; iProxy++) {
                ProcProxy procProxy = (ProcProxy) procProxies.elementAt( iProxy );
                if (procProxy.getStatus( ).equals( "new" ) ) {
                    if (Logger.debugLevel > 0) Logger.println( "MeetGoal removing excess process, goalName " + name + " procId " + procProxy.getProcId( ) );
                    procProxy.endJob( );
                    nDeleted++;
                }
            }

            for (int iProxy = 0; iProxy < procProxies.size( ) && nDeleted < nToDelete; iProxy++) {
                ProcProxy procProxy = (ProcProxy) procProxies.elementAt( iProxy );
                if (procProxy.getStatus( ).equals( "ready" ) ) {
                    if (Logger.debugLevel > 0) Logger.println( "MeetGoal removing excess process, goalName " + name + " procId " + procProxy.getProcId( ) );
                    procProxy.endJob( );
                    nDeleted++;
                }
            }
        }

        if (Logger.debugLevel > 2) {
            Logger.println( "ProcProxies after meeting goal:" );
            print( );
        }
    }

    /**
     * The delay thread calls this before meetGoal, so the goal is met with the refreshed peak.
     */
    public void adjustRecentlyBusy( ) {

        int nBusy = 0;
        for (int iProxy = 0; iProxy < procProxies.size( ); iProxy++) {
            String proxyStatus = ((ProcProxy) procProxies.elementAt( iProxy )).getStatus( );
            if (proxyStatus.equals( "busy" )) nBusy++;
        }

        // A busy count below the current peak means load has fallen. Older records can keep the
        // peak high for now, so a thread rechecks after trackingPeriod minutes, when they may have
        // aged out.
        if (nBusy < maxProcsRecentlyBusy ) {
            delayedMeetGoalThread = new DelayedMeetGoalThread( );
            delayedMeetGoalThread.start( );
        }

        // The peak restarts from the current count and is raised by any record still inside the
        // window. Example with trackingPeriod 10 and nBusy 2: a record of 4 made 3 minutes ago
        // raises it to 4, and a record of 6 made 12 minutes ago is dropped, giving 4.
        maxProcsRecentlyBusy = nBusy;
        int iRecord = 0;
        while (iRecord < activityRecords.size( )) {
            ActivityRecord activityRecord = (ActivityRecord) activityRecords.elementAt( iRecord );
            long millisSinceChange = System.currentTimeMillis( ) - activityRecord.getTimeOfChange( ).getTime( );
            long minutesSinceChange = millisSinceChange / 60000;
            // The index only advances when a record is kept, because a removal shifts the next
            // record into the same slot.
            if (minutesSinceChange < trackingPeriod) {
                if (activityRecord.getNBusy( ) > maxProcsRecentlyBusy) {
                    maxProcsRecentlyBusy = activityRecord.getNBusy( );
                }
                iRecord++;
            }
            else {
                activityRecords.remove( activityRecord );
            }
        }

        // The current count is recorded after the scan, so the next call sees it.
        activityRecords.add( new ActivityRecord( nBusy, new Date( ) ) );
    }


    /**
     * Logs the settings, the ProcDef and each proxy with its position in the vector.
     */
    public void print( ) {
        Logger.println( "    name:" + getName( ) );
        Logger.println( "    desc:" + getDesc( ) );
        Logger.println( "    infoURL:" + getInfoURL( ) );
        Logger.println( "    isDown:" + isDown( ) );
        Logger.println( "    outageReason:" + getOutageReason( ) );
        Logger.println( "    outageEstEndTime:" + getOutageEstEndTime( ) );
        Logger.println( "    statusMonitored:" + getStatusMonitored( ) );
        Logger.println( "    minToKeepReady:" + getMinToKeepReady( ) );
        Logger.println( "    trackingPeriod:" + getTrackingPeriod( ) );
        Logger.println( "    maxBusyIdleTime:" + getMaxBusyIdleTime( ) );
        Logger.println( "    maxProcsAllowed:" + getMaxProcsAllowed( ) );
        Logger.println( "    estStartTime:" + getEstStartTime( ) );
        Logger.println( "    replacementDelayTime:" + getReplacementDelayTime( ) );
        Logger.println( "    maxProcsRecentlyBusy:" + getMaxProcsRecentlyBusy( ) );

        getProcDef().print( );

        for (int iProxy = 0; iProxy < procProxies.size( ); iProxy++) {
            Logger.println( "      ProcProxy number:" + iProxy );
            ((ProcProxy) procProxies.elementAt( iProxy )).print( );
        }
    }

}
