/*
 * Batches named events and hands them to a subclass in groups. Each regular event is stored with
 * its sender as data. If no batch is being processed, the event schedules a trigger after the
 * accumulation time. When its own trigger arrives and nothing is in progress, the stored list goes
 * to onAccumulatedEvents. A subclass brackets its work with processingStarted, which swaps in a
 * fresh list, and processingDone, which schedules another trigger for events that arrived
 * meanwhile. The flags and the list are guarded by this instance's lock.
 */
package com.obnomex.events;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class EventAccumulator implements EvReceiver{

    public static final String EV_EVENT_ACCUMULATOR_TRIGGER = "evEventAccumulatorTrigger";
    public static final String TAG = "P4PLib2";

    /**
     * A value of zero or less posts the trigger straight away instead of scheduling it on the
     * executor.
     */
    protected final long mEventAccumulationTimeMillis;
    protected boolean mIsProcessing = false;
    protected List<AccumulatedEvent> mAccumulatedEvents;
    protected boolean mIsActive = true;
    /**
     * Set when a trigger is scheduled and cleared when this accumulator receives its own trigger.
     */
    private boolean mTriggerPending = false;

    private Runnable mTriggerEvenSend = new Runnable() {
        @Override
        public void run() {
            // Passing itself as the sender lets uiEvent tell its own trigger apart from those of
            // other accumulators, since all of them register for the same name.
            EV.post(EV_EVENT_ACCUMULATOR_TRIGGER, EventAccumulator.this);
        }
    };

    public EventAccumulator(long eventAccumulationTimeMillis , String... eventNames){
        mEventAccumulationTimeMillis = eventAccumulationTimeMillis;
        mAccumulatedEvents = new ArrayList<>();
        //Register self
        EV.register(EV_EVENT_ACCUMULATOR_TRIGGER, this);

        //Register all event names
        for (int idx = 0; idx < eventNames.length; idx++){
            EV.register(eventNames[idx], this);
        }
    }

    /**
     * True only when every name appears at least once in the list, in any order. Events [a, b, a]
     * with names (a, b) give true, while names (a, c) give false. A null or empty list or name set
     * gives false.
     */
    public static boolean allEventsOnList(List<AccumulatedEvent> eventsList, String... eventNames){
        if (eventsList == null || eventsList.isEmpty()){
            return false;
        }

        if (eventNames == null || eventNames.length == 0){
            return false;
        }

        eventNamesLoop:
        for (int nameIdx =0; nameIdx < eventNames.length; nameIdx++){
            String eventName = eventNames[nameIdx];
            for (int idx = 0; idx < eventsList.size(); idx++) {
                AccumulatedEvent event = eventsList.get(idx);
                if (eventName.equals(event.eventName)){
                    //All good continue testing
                    continue eventNamesLoop;
                }
            }
            //The event was not found
            return false;
        }

        //All events found
        return true;
    }

    protected void scheduleTrigger(){
        // Only one trigger is outstanding at a time; further requests join the pending one.
        synchronized (this){
            if (mTriggerPending){
                return;
            }
            mTriggerPending = true;
        }
        if (mEventAccumulationTimeMillis > 0){
            App.get().getGeneralExecutor().schedule(mTriggerEvenSend, mEventAccumulationTimeMillis, TimeUnit.MILLISECONDS);
        }else{
            EV.post(EV_EVENT_ACCUMULATOR_TRIGGER, EventAccumulator.this);
        }
    }

    protected void processingStarted(){
        synchronized (this){
            if (mIsProcessing){
                return;
            }else{
                mIsProcessing = true;
                // The list already handed to the subclass stays with it, and new events collect in
                // this fresh one. A second call while processing changes nothing.
                mAccumulatedEvents = new ArrayList<>();
            }
        }
    }

    public void processingDone(){
        synchronized (this){
            mIsProcessing = false;
            // Events that arrived during processing were stored without a trigger; this trigger
            // picks them up.
            scheduleTrigger();
        }
    }

    public void setInactive(){
        synchronized (this){
            // Takes effect through the value uiEvent returns on the next delivered event.
            mIsActive = false;
        }
    }

    public abstract void onAccumulatedEvents(List<AccumulatedEvent> accumulatedEvents);

    @Override
    public final boolean uiEvent(String evName, Object sender) {

        synchronized (this){
            // Every trigger of its own clears the pending flag, even one that starts no
            // processing, so the next event can schedule again.
            if (sender == this && evName.equals(EV_EVENT_ACCUMULATOR_TRIGGER)){
                mTriggerPending = false;
            }
            // A trigger that finds processing in progress or an empty list does nothing more;
            // processingDone later schedules a fresh one.
            if (sender == this
                    && !mIsProcessing
                    && evName.equals(EV_EVENT_ACCUMULATOR_TRIGGER)
                    && mAccumulatedEvents.size() > 0){

                try{
                    onAccumulatedEvents(mAccumulatedEvents);
                }catch (Throwable t){
                    // The flag is reset and a new trigger scheduled only if the subclass had
                    // already called processingStarted before throwing.
                    if (mIsProcessing){
                        processingDone();
                    }
                }

            }else if (!evName.equals(EV_EVENT_ACCUMULATOR_TRIGGER)){
                //Regular event
                AccumulatedEvent acc = new AccumulatedEvent(evName, sender);
                // The sender object passed with the event is kept as the event's data.
                mAccumulatedEvents.add(acc);

                // An event that arrives while idle schedules a trigger unless one is already
                // pending, so one batch sees a single trigger.
                if (!mIsProcessing) {
                    scheduleTrigger();
                }
            }

            // Delivered through EvQueue.post, a false return clears this receiver's weak
            // reference, which ends delivery.
            return mIsActive;
        }
    }


    /**
     * An inner class, so each instance holds a reference to its accumulator; toString leaves out
     * the data.
     */
    public class AccumulatedEvent {
        public final String eventName;
        public final Object data;

        public AccumulatedEvent(String eventName, Object data) {
            this.eventName = eventName;
            this.data = data;
        }

        @Override
        public String toString() {
            return "AccumulatedEvent{" +
                    "eventName=" + eventName +
                    '}';
        }
    }
}
