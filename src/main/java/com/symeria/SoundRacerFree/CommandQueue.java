/*
 * Holds OBD command jobs in a blocking FIFO and runs them one after another against the service's
 * shared streams. enqueue stamps each job with the next counter value as its id and queues it;
 * executeQueue then drains the queue on the calling thread, moving each job to FINISHED or
 * EXECUTION_ERROR. The running flag is true during a drain, and ObdService.resultReady together
 * with service.lastResult carry the latest response to the service.
 */
package com.symeria.SoundRacerFree;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommandQueue {


    private Long counter;
    BlockingQueue queue;
    AtomicBoolean running;

    final ObdService service;
    String tag;

    public CommandQueue(ObdService service) {
        this.service = service;
        tag = "TestLogging " + this.getClass().getSimpleName() + ", ";

        queue = new LinkedBlockingQueue<ObdCommandJob>();
        running = new AtomicBoolean(false);
        counter = 0L;
    }


    /**
     * Returns the id given to the job. If put is interrupted, the job is marked QUEUE_ERROR and is
     * not queued, but its id is still used up.
     */
    public Long enqueue(ObdCommandJob job) {
        counter = counter + 1;
        job.setId(counter);
        try {
            queue.put(job);
        } catch (InterruptedException e) {
            job.setState(ObdCommandJobState.QUEUE_ERROR);
        }
        return counter;
    }


    public void executeQueue() {
        // resultReady is cleared at the start, so after this call it is true only if some job in
        // this pass reached FINISHED.
        ObdService.resultReady.set(false);
        running.set(true);
        // The loop stops as soon as the queue is seen empty; a job added after that waits for the
        // next call.
        while (!queue.isEmpty()) {
            ObdCommandJob job = null;
            try {
                job = (ObdCommandJob) queue.take();

                // Only jobs still in NEW state are run; every dequeued job that did not fail is
                // marked FINISHED and publishes its result to lastResult.
                if (job.getState().equals(ObdCommandJobState.NEW)) {
                    job.setState(ObdCommandJobState.RUNNING);
                    job.getCommand().execute(
                            ObdService.inputStream,
                            ObdService.outputStream,
                            ObdService.btTimeout);
                }
            } catch (Exception e) {
                // A throw from take or execute marks the job EXECUTION_ERROR, which keeps it out
                // of the result step below.
                if (job != null) job.setState(ObdCommandJobState.EXECUTION_ERROR);
            }

            if (job != null && job.getState() != ObdCommandJobState.EXECUTION_ERROR) {
                job.setState(ObdCommandJobState.FINISHED);
                ObdService.resultReady.set(true);
                service.lastResult = job.getCommand().getResponse();

                if(service.debugLogging){Log.d(tag, "OBDService, executeQueue gotResult: " + service.lastResult + " > > > > > > > >");}

            }
        }
        running.set(false);
    }
}
