/*
 * Runnable base with a volatile cancel flag that one thread sets and the running task can poll.
 */
package com.telledex.multiscreen.qimo;

abstract class ThreadRunable implements Runnable {
	volatile public boolean isCancel;

}
