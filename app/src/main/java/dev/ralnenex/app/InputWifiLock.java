/*
 * Holds a low-latency Wi-Fi lock and, when running as the shell uid, charges it to the app that
 * owns the focused task, which it finds through reflection on the hidden activity task manager.
 * acquire attributes the lock, registers a low-latency state listener, then takes the lock.
 * refresh re-attributes at most once per 500 ms. release drops the lock, unregisters the listener
 * and resets the state. Failures are stored as simple class names rather than thrown, except a
 * failing lock.acquire.
 */
package dev.ralnenex.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.os.WorkSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

public final class InputWifiLock implements InputWifiLease.Lock {
  /**
   * Reflection handles are cached across instances once found, so later calls skip the lookup;
   * volatile lets other threads see them.
   */
  private static volatile Object cachedAtm;
  private static volatile Method cachedGetFocusedRootTaskInfo;
  private static volatile Field cachedTopActivityInfo;

  private final WifiManager.WifiLock lock;
  private final WifiManager manager;
  private volatile boolean acquired;
  private volatile boolean active;
  private volatile boolean observed;
  private volatile String attributionError = "";
  private volatile String observationError = "";
  private volatile int workUid = -1;
  private Object listener;
  private long refreshed;

  public InputWifiLock(Context context) throws Exception {
    manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    if (manager == null) throw new IllegalStateException("wifi_service_unavailable");
    lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "elephant-walk-input");
    // Not reference counted, so a single release undoes any number of acquire calls.
    lock.setReferenceCounted(false);
  }

  /**
   * Returns null when no root task has focus; the field is looked up on the runtime class of the
   * first info object seen.
   */
  public static ActivityInfo foregroundActivity() throws Exception {
    Object atm = cachedAtm;
    Method get = cachedGetFocusedRootTaskInfo;
    if (atm == null || get == null) {
      atm = Class.forName("android.app.ActivityTaskManager").getMethod("getService").invoke(null);
      get = Class.forName("android.app.IActivityTaskManager").getMethod("getFocusedRootTaskInfo");
      cachedAtm = atm;
      cachedGetFocusedRootTaskInfo = get;
    }
    var info = get.invoke(atm);
    if (info == null) return null;
    Field field = cachedTopActivityInfo;
    if (field == null) {
      field = info.getClass().getField("topActivityInfo");
      cachedTopActivityInfo = field;
    }
    return (ActivityInfo) field.get(info);
  }

  private void attributeForeground() {
    // Only the shell uid (2000) may attribute the lock to another app.
    if (android.os.Process.myUid() != android.os.Process.SHELL_UID) return;
    long now = SystemClock.elapsedRealtime();
    // A zero refreshed value forces a lookup, which acquire relies on; otherwise, refreshed at
    // 1000 means a call at 1400 returns early and one at 1500 proceeds.
    if (refreshed != 0 && now - refreshed < 500) return;
    refreshed = now;
    try {
      var info = foregroundActivity();
      if (info == null || info.applicationInfo == null) throw new IllegalStateException();
      int uid = info.applicationInfo.uid;
      // The work source is only replaced when the foreground uid changes.
      if (uid != workUid) {
        WorkSource source = WorkSource.class.getConstructor(int.class).newInstance(uid);
        lock.setWorkSource(source);
        workUid = uid;
      }
      attributionError = "";
    } catch (Exception e) {
      attributionError = e.getClass().getSimpleName();
      // Clearing the work source keeps the lock from staying charged to an earlier app, and -1
      // makes foregroundAttributed false.
      try { lock.setWorkSource(null); } catch (Exception ignored) {}
      workUid = -1;
    }
  }

  private void observe() {
    if (listener != null) return;
    try {
      Class<?> type = Class.forName("android.net.wifi.WifiManager$WifiLowLatencyLockListener");
      // The proxy answers Object methods by identity so that later removal matches this exact
      // instance; any other callback returns null.
      Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
        if (method.getName().equals("onActivatedStateChanged")) {
          observed = true;
          active = (boolean) args[0];
        }
        if (method.getName().equals("hashCode")) return System.identityHashCode(p);
        if (method.getName().equals("equals")) return p == args[0];
        if (method.getName().equals("toString")) return "ElephantInputWifiObserver";
        return null;
      });
      // Runnable::run delivers callbacks on the thread that invokes them; if the method is absent,
      // listener stays null and the next acquire tries again.
      manager.getClass().getMethod("addWifiLowLatencyLockListener", Executor.class, type)
        .invoke(manager, (Executor) Runnable::run, proxy);
      listener = proxy;
      observationError = "";
    } catch (Exception e) {
      observationError = e.getClass().getSimpleName();
    }
  }

  @Override public void acquire() {
    refreshed = 0;
    attributeForeground();
    observe();
    try {
      lock.acquire();
      acquired = true;
    } catch (RuntimeException e) {
      // Unregisters the listener and resets state before rethrowing.
      release();
      throw e;
    }
  }

  @Override public void refresh() { attributeForeground(); }

  @Override public void release() {
    acquired = false;
    try {
      if (lock.isHeld()) lock.release();
    } finally {
      if (listener != null) {
        try {
          // The listener type is the proxy's first interface, the only one given to
          // newProxyInstance.
          manager.getClass().getMethod("removeWifiLowLatencyLockListener", listener.getClass().getInterfaces()[0])
            .invoke(manager, listener);
        } catch (Exception e) {
          observationError = e.getClass().getSimpleName();
        }
      }
      listener = null;
      observed = false;
      active = false;
      workUid = -1;
    }
  }

  @Override public boolean held() { return acquired; }
  public boolean foregroundAttributed() { return workUid >= 0; }
  public boolean observed() { return observed; }
  /**
   * True only while held and after at least one activation callback reported the active state.
   */
  public boolean active() { return held() && observed && active; }
  public String attributionError() { return attributionError; }
  public String observationError() { return observationError; }
}
