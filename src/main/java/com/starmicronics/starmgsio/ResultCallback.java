/*
 * Single-method callback through which worker threads return an integer result code.
 */
package com.starmicronics.starmgsio;

abstract class ResultCallback {
    abstract void onResult(int result);
}
