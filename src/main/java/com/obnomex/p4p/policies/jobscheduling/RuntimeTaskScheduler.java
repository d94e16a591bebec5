/*
 * Runs short jobs on one background thread, once after a delay or repeatedly at a fixed rate, each
 * wrapped so anything it throws is caught and its wall-clock run time is compared with
 * MAX_TASK_EXECUTION_TIME; with a single thread, jobs never overlap and a slow job delays the
 * others.
 */
package com.obnomex.p4p.policies.jobscheduling;

import com.obnomex.util.FF;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RuntimeTaskScheduler {
	
	protected ScheduledExecutorService mShortTaskSchedulingExecutor = Executors.newSingleThreadScheduledExecutor();
	
	public static final long MAX_TASK_EXECUTION_TIME = 1000L; // 1 second
	
	
	public void shortTask( Runnable rnbl,int delayMs,int intervalMs ){
		synchronized (this) {
		
			TimedRunnable r = new TimedRunnable(rnbl);
			// A zero or negative interval means a single run after delayMs, not a repeating job.
			if( intervalMs <= 0 ){
				mShortTaskSchedulingExecutor.schedule(r, delayMs, TimeUnit.MILLISECONDS );
			} else {
				mShortTaskSchedulingExecutor.scheduleAtFixedRate(r, delayMs, intervalMs, TimeUnit.MILLISECONDS );
			}
			
		}
	}
	
	
	
	private class TimedRunnable implements Runnable {
		Runnable r;
		
		TimedRunnable( Runnable r ){
			this.r = r;
		}
		
		@Override
		public void run() {
			long before = System.currentTimeMillis();
			// Catching every Throwable keeps a fixed-rate job scheduled, since the executor stops
			// repeating a job whose run throws.
			try{
				r.run();
			}  catch (Throwable ex){
			}
			long after = System.currentTimeMillis();
			FF.assertTrue( (after-before) <= MAX_TASK_EXECUTION_TIME );
		}
		
	}

}
