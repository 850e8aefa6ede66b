/*
 * A MIDlet that registers itself with MidletController, starts a maximum-priority BackgroundWorker
 * thread, pauses for the worker's startup delay, then runs the worker's display setup once under
 * the shared lock. startApp holds off until that setup is done, then passes each lifecycle event
 * to MidletController.current.
 */
package com.oz.mobile.libraries.application;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MidletController;
import unnamed.HostCanvas;
import unnamed.BackgroundWorker;

public class MobileClient extends MIDlet
{
	// Guards the one-time display setup; startApp waits on it until the constructor is done.
	public static final Object lock;
	public static boolean initialized;

	static {
		lock = new Object();
		initialized = false;
	}
	
	public MobileClient() {
		MidletController.midlet = this;
		HostCanvas.init(this);
		BackgroundWorker worker = new BackgroundWorker(Display.getDisplay(this), this);
		worker.prepare();
		BackgroundWorker.thread = new Thread(worker);
		BackgroundWorker.thread.setPriority(Thread.MAX_PRIORITY);
		BackgroundWorker.thread.start();

		try {
			Thread.sleep(BackgroundWorker.getStartupDelay());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		synchronized(lock) {
			// The flag keeps the worker's initialize call to one run even if this block is entered
			// again.
			if(!initialized) {
				worker.initialize(Display.getDisplay(this), this);
				initialized = true;
			}

			// Wakes startApp if it is already waiting for setup to finish.
			lock.notify();
		}
	}

	public final void startApp() throws MIDletStateChangeException {
		synchronized(lock) {
			if(!initialized) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					;
				}
			}
		}

		// startMidlet runs only when start() returns false.
		if(!MidletController.current.start()) {
			MidletController.current.startMidlet();
		}

	}

	public final void pauseApp() {
		MidletController.current.pauseMidlet();
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		MidletController.current.destroyMidlet();
	}
}
