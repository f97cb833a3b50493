/*
 * Single-pass LoopingTask that calls the service's scheduleObdState with 50 and then
 * obdStateMachine, in that order.
 */
package com.symeria.SoundRacerFree;

class ThrottleDownTask extends LoopingTask {
    final ObdService service;

    ThrottleDownTask(ObdService service) {
        this.service = service;
    }

    @Override
    public void doWork() {
        service.scheduleObdState(50L);
        service.obdStateMachine();

    }
}
