/*
 * An abstract MIDlet controller that keeps shared static state: the MIDlet, the current
 * controller, the session and two low-priority threads that both run this same object. start calls
 * init only on the first start, then starts a tick thread, which calls onResume once after a 1 ms
 * sleep, and an idle thread, which checks for inactivity about once a second; run tells the two
 * apart by comparing the current thread. The static builders make Object[] messages whose first
 * slot is a Short code, for dispatchMessage. Subclasses supply the lifecycle hooks and what idle
 * mode does.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class MidletController
  implements Runnable
{
  /**
   * Static, so init runs only once across every instance; it is set by startThreads on the first
   * start.
   */
  private static boolean running = false;
  private static Thread tickThread;
  public static MIDlet midlet;
  public static MidletController current;
  public Display display;
  public static SessionRegistry session;
  /**
   * Replayed through dispatchMessage by startMidlet; while it is null, a poll request is sent
   * instead.
   */
  public Object[] savedArgs = null;
  public boolean restoring = false;
  /**
   * When set, startMidlet dispatches this in place of savedArgs and then clears it.
   */
  private Object[] pendingArgs;
  private static Thread idleThread;
  private static long flashTimeout;
  private static long idleLimit;
  /**
   * A value of -1 marks a finished idle cycle, and checkIdle then does nothing until resetIdle or
   * setDimmed records a new time.
   */
  private static long lastInputTime;
  private static boolean idleTriggered;
  private static boolean idleSuspended = false;
  private static boolean backlightHeld = false;
  private static boolean dimmed = false;
  
  public abstract void setCurrentScreen(AppScreen screen, MidletController controller);
  
  public abstract int init();
  
  public final synchronized boolean start()
  {
    boolean first = false;
    if (!running) {
      first = true;
    }
    if (first) {
      init();
    }
    // Runs on every start: the idle thread is created only if none exists, and the inactivity
    // timer always restarts.
    startThreads(first);
    return first;
  }
  
  private void startThreads(boolean first)
  {
    if (first)
    {
      running = true;
      tickThread = new Thread(this);
      tickThread.setPriority(Thread.MIN_PRIORITY);
      tickThread.start();
    }
    startIdleThread();
    resetIdle();
  }
  
  public final synchronized void pauseMidlet()
  {
    current.onPause();
    // The subclass hook runs before the platform is told that the MIDlet is paused.
    midlet.notifyPaused();
  }
  
  public abstract int onPause();
  
  public final synchronized void startMidlet()
  {
    // The session is created lazily, and its transport is reset on every start.
    if (session == null) {
      session = new SessionRegistry();
    }
    session.transport.reset();
    // restoring is true only while the saved or poll message is being dispatched.
    this.restoring = true;
    if (current.savedArgs == null) {
      current.dispatchMessage(buildPollRequest());
    } else {
      dispatchMessage(this.pendingArgs == null ? current.savedArgs : this.pendingArgs);
    }
    this.restoring = false;
    this.pendingArgs = null;
  }
  
  public abstract int onResume();
  
  public final void destroyMidlet()
  {
    try
    {
      // Steps run in order; a MIDletStateChangeException from onDestroy skips stopping the session
      // and notifyDestroyed.
      stopIdleThread();
      if (tickThread != null) {
        tickThread = null;
      }
      if (current != null) {
        current.onDestroy(true);
      }
      if (session != null) {
        session.stop();
      }
      if (midlet != null)
      {
        midlet.notifyDestroyed();
      }
      return;
    }
    catch (MIDletStateChangeException e)
    {
      e.printStackTrace();
    }
  }
  
  public abstract int dispatchMessage(Object[] message);
  
  public void run()
  {
    try
    {
      Thread thread;
      // The idle thread stays in idleLoop until stopIdleThread clears idleThread, then fails the
      // tick check and returns.
      if ((thread = Thread.currentThread()) == idleThread) {
        idleLoop();
      }
      if (thread != tickThread) {
        return;
      }
      Thread.sleep(1L);
      // The tick thread calls onResume once and then drops its reference; any exception ends the
      // thread silently.
      current.onResume();
      tickThread = null;
      return;
    }
    catch (Exception e) {}
  }
  
  public void showScreen(Displayable displayable, short screenId)
  {
    if (this.display != null) {
      this.display.setCurrent(displayable);
    }
  }
  
  public static final Object[] buildRequest(String text, boolean flag)
  {
    Object[] request;
    (request = new Object[3])[0] = new Short((short)4096);
    request[1] = text;
    request[2] = new Boolean(flag);
    return request;
  }
  
  public static final Object[] buildSimpleRequest(String text)
  {
    return buildRequest(text, false);
  }
  
  public static final Object[] buildEvent(short code, String text, Object[] args, boolean flag)
  {
    Object[] request;
    (request = new Object[5])[0] = new Short(code);
    request[1] = text;
    request[3] = args;
    request[2] = new Boolean(flag);
    request[4] = new Boolean(false);
    return request;
  }
  
  public static final Object[] buildIntRequest(int value)
  {
    Object[] request;
    (request = new Object[2])[0] = new Short((short)4105);
    request[1] = new Integer(value);
    return request;
  }
  
  public static final Object[] buildCodeRequest(short code, Object[] args)
  {
    Object[] request;
    (request = new Object[3])[0] = new Short((short)4102);
    request[1] = new Short(code);
    request[2] = args;
    return request;
  }
  
  public static final Object[] buildEnvelope(short code, Object[] args)
  {
    Object[] request;
    (request = new Object[2])[0] = new Short(code);
    request[1] = args;
    return request;
  }
  
  public static final Object[] buildExitRequest()
  {
    Object[] request;
    (request = new Object[1])[0] = new Short((short)4106);
    return request;
  }
  
  public static final Object[] buildPollRequest()
  {
    Object[] request;
    (request = new Object[1])[0] = new Short((short)4112);
    return request;
  }
  
  public static final Object[] buildWrapper(short code, Object[] args)
  {
    Object[] request;
    (request = new Object[2])[0] = new Short(code);
    request[1] = args;
    return request;
  }
  
  public static final Object[] buildPairRequest(Object[] first, Object[] second)
  {
    Object[] request;
    (request = new Object[3])[0] = new Short((short)4107);
    request[1] = first;
    request[2] = second;
    return request;
  }
  
  public static final Object[] buildRefreshRequest()
  {
    Object[] request;
    (request = new Object[1])[0] = new Short((short)4109);
    return request;
  }
  
  public abstract void handlePush(String key, String value);
  
  public abstract int onDestroy(boolean unconditional) throws MIDletStateChangeException;
  
  public void openUrl(String url, int type)
  {
    try
    {
      midlet.platformRequest(url);
      return;
    }
    catch (Exception e) {}
  }
  
  public final void resetIdle()
  {
    // While dimmed, input does not restart the timer; only setDimmed restarts it.
    if (!dimmed)
    {
      lastInputTime = System.currentTimeMillis();
      idleTriggered = false;
    }
  }
  
  public abstract void setIdleMode(boolean idle);
  
  public abstract long getIdleTimeout();
  
  private void loadIdleTimeout()
  {
    idleLimit = current.getIdleTimeout();
    // A negative timeout is clamped to 0, which turns off checkIdle.
    if (idleLimit < 0L) {
      idleLimit = 0L;
    }
    idleTriggered = false;
  }
  
  private void startIdleThread()
  {
    if (idleThread == null)
    {
      loadIdleTimeout();
      idleThread = new Thread(this);
      idleThread.setPriority(Thread.MIN_PRIORITY);
      idleThread.start();
    }
  }
  
  public final void stopIdleThread()
  {
    if (idleThread != null)
    {
      // Clearing the field ends idleLoop, and notify wakes the thread from its one-second wait so
      // that it exits at once.
      idleThread = null;
      synchronized (this)
      {
        notify();
        return;
      }
    }
  }
  
  public static final void flashBacklight(boolean stop)
  {
    if (stop)
    {
      // A value of 0 turns off a flash, and Integer.MAX_VALUE asks for the longest possible flash.
      Display.getDisplay(midlet).flashBacklight(0);
      return;
    }
    if (flashTimeout > 0L)
    {
      Display.getDisplay(midlet).flashBacklight(Integer.MAX_VALUE);
    }
  }
  
  public void onTick() {}
  
  public final void idleLoop()
  {
    while (idleThread != null)
    {
      checkIdle();
      onTick();
      synchronized (this)
      {
        try
        {
          // The wait on this monitor sets the one-second rhythm; a notify or an interrupt ends it
          // early.
          wait(1000L);
        }
        catch (Exception e) {}
      }
    }
  }
  
  public final void setBacklightHeld(boolean held)
  {
    backlightHeld = held;
  }
  
  public final boolean isBacklightHeld()
  {
    return backlightHeld;
  }
  
  public final void resumeIdle()
  {
    idleSuspended = false;
    resetIdle();
  }
  
  public final void suspendIdle()
  {
    idleSuspended = true;
  }
  
  public final boolean isIdleSuspended()
  {
    return idleSuspended;
  }
  
  public final void setDimmed(boolean value)
  {
    // The timer restarts whichever way the dimmed state is set.
    lastInputTime = System.currentTimeMillis();
    dimmed = value;
    if (!dimmed) {
      idleTriggered = false;
    }
  }
  
  public final boolean isDimmed()
  {
    return dimmed;
  }
  
  // enters idle mode after idleLimit without input and leaves it again one minute later
  public final void checkIdle()
  {
    if (idleSuspended) {
      return;
    }
    if ((idleLimit > 0L) && (lastInputTime > 0L))
    {
      long now;
      long elapsed;
      // For example, with idleLimit 30000 and the last input at time 0, idle mode starts at about
      // 31 s and ends at about 91 s, which also holds the backlight and sets lastInputTime to -1.
      if (((elapsed = (now = System.currentTimeMillis()) - lastInputTime) > idleLimit) && (!idleTriggered))
      {
        dimmed = true;
        setIdleMode(true);
        idleTriggered = true;
        return;
      }
      if ((elapsed > idleLimit + 60000L) && (idleTriggered))
      {
        dimmed = false;
        setBacklightHeld(true);
        setIdleMode(false);
        idleTriggered = false;
        lastInputTime = -1L;
      }
      return;
    }
  }
}
