package com.obnomex.events;

import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class EventAccumulatorWorker extends EventAccumulator {
    public static final String TAG = "P4PLib2";

    protected ExecutorService mExecutor;

    public EventAccumulatorWorker(ExecutorService executorService, long eventAccumulationTimeMillis, String... eventNames) {
        super(eventAccumulationTimeMillis, eventNames);
        mExecutor = executorService;
    }

    protected abstract void processAccumulatedEvents(List<AccumulatedEvent> accumulatedEvents);

    /**
     * Processing runs on the given executor, not the main thread. Exceptions are swallowed there,
     * and processing is reset for them. Otherwise the implementation must call
     * processingDone itself.
     */
    @Override
    public final void onAccumulatedEvents(final List<AccumulatedEvent> accumulatedEvents) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    processAccumulatedEvents(accumulatedEvents);
                } catch (Throwable t) {
                    if (mIsProcessing) {
                        processingDone();
                    }
                }
            }
        };

        mExecutor.execute(r);
    }

}
