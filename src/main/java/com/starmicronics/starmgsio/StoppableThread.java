/*
 * Thread whose loop polls stopRequested; requestStop sets it and interrupts.
 */
package com.starmicronics.starmgsio;

class StoppableThread extends Thread {
    protected boolean stopRequested = false;

    void requestStop() {
        stopRequested = true;
        // The interrupt wakes a loop blocked in sleep so it sees the flag without waiting out the
        // delay.
        interrupt();
    }
}
