/*
 * Single-pass LoopingTask that calls the service's scheduleBluetoothState with 50 and then
 * bluetoothStateMachine, in that order.
 */
package com.symeria.SoundRacerFree;

class ThrottleUpTask extends LoopingTask {
    final ObdService service;

    ThrottleUpTask(ObdService service) {
        this.service = service;
    }

    @Override
    public void doWork() {
        service.scheduleBluetoothState(50L);
        service.bluetoothStateMachine();

    }
}
