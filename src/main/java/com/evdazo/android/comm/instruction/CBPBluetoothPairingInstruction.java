/*
 * Pairs the phone with a Bluetooth device chosen by MAC address or by name pattern. execute()
 * first turns the adapter on if needed, waiting up to three seconds for a state broadcast. It then
 * starts a PIN session with an abort hook and a timeout thread, registers a receiver for discovery
 * and bond-state events, and blocks in doPairing while discovery runs. The receiver, the abort
 * hook and the timeout thread each end that wait by notifying WAITER. Only the receiver sets
 * PAIRED, which execute checks after cleanup to decide whether to report that no device was
 * paired.
 */
package com.evdazo.android.comm.instruction;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.evdazo.IMclAbortable;
import com.evdazo.MclEnvironment;
import com.evdazo.MclUtils;
import com.evdazo.android.common.util.AbstractInstruction;
import com.evdazo.android.common.util.SmartCollection;
import com.evdazo.util.StringUtil;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class CBPBluetoothPairingInstruction extends AbstractInstruction {

  private static final String TAG = "MCLDJ-CBP";

  BluetoothAdapter defaultAdapter;

  private BTPairingTimeoutThread btPairingTimeoutThread = null;

  /**
   * Address of a bluetooth device
   */
  private String macAdress;

  /**
   * Regex pattern to identify a bluetooth device
   */
  private String pattern;

  /**
   * One and only one thread waits.
   */
  private static final Object[] WAITER = new Object[0];

  private IMclAbortable abortable;

  /**
   * Monitor that the timeout thread sleeps on; the length of its wait is the PIN timeout.
   */
  private final Object[] LOCK = new Object[0];

  /**
   * Written by the broadcast receiver and read by the thread running execute, hence atomic.
   */
  final AtomicBoolean PAIRED = new AtomicBoolean(false);

  public CBPBluetoothPairingInstruction(SmartCollection args) {
    super(args);
    macAdress = args.safeGetString(1, null);
    pattern = args.safeGetString(2, null);
    // Null when the phone has no Bluetooth support, which execute checks before any use.
    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  @Override
  public void execute(Context context, MclEnvironment theEnv) {

    // Either identifier is enough; match() prefers the address whenever it is non-empty.
    if (macAdress == null && pattern == null) {
      theEnv.SetError(1L, "Missing address or name pattern");
      return;
    }

    if (defaultAdapter == null) {
      theEnv.SetError(1L, "Bluetooth not available");
      return;
    }

    if (!defaultAdapter.isEnabled()) {
      // SYNC is held across enable(), registration and wait(), so a state broadcast that arrives
      // early blocks in onReceive until wait() releases the monitor, and cannot be missed.
      final Object[] SYNC = new Object[0];
      IntentFilter mReceiverFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
      final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override public void onReceive(Context context, Intent intent) {
          synchronized (SYNC) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
              if (BluetoothAdapter.STATE_OFF == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                  -1)) {
                theEnv.SetError(1L, "Fail to enable bluetooth");
                SYNC.notify();
              } else if (BluetoothAdapter.STATE_ON == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                Log.d(TAG, Thread.currentThread().getName() + " : Bluetooth enabled");
                SYNC.notify();
              }
            }
          }
        }
      };

      synchronized (SYNC) {
        if (!defaultAdapter.enable()) {
          theEnv.SetError(1L, "Cannot enable bluetooth");
          return;
        }
        context.registerReceiver(bluetoothStateReceiver, mReceiverFilter, Context.RECEIVER_NOT_EXPORTED);
        try {
          // Returns on either broadcast or after 3000 ms; the isEnabled check below decides
          // success in both cases.
          SYNC.wait(3000);
        } catch (InterruptedException ie) {
          Log.e(TAG, Thread.currentThread().getName() + " : Interrupted on waiting bluetooth enabled");
        } finally {
          context.unregisterReceiver(bluetoothStateReceiver);
        }

        if (!defaultAdapter.isEnabled()) {
          theEnv.SetError(1L, "Enabling bluetooth failed");
          return;
        }
      }
    }

    Log.d(TAG, Thread.currentThread().getName() + " : StartComm "+theEnv.GetPINTimeout());
    // The session and timeout thread start before discovery, so an abort or a timeout can end the
    // blocking wait in doPairing.
    startComm(context, theEnv);

    try {
      IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
      filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED); //monitor bond state changed
      Log.d(TAG, Thread.currentThread().getName() + " : Register receiver");
      context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      Log.d(TAG, Thread.currentThread().getName() + " : doPairing");
      doPairing(context, defaultAdapter, theEnv);
    }finally {
      // Runs even if pairing throws: the receiver is removed, the session helpers are stopped, and
      // a missing bond becomes an error.
      context.unregisterReceiver(broadcastReceiver);
      endComm(theEnv);
      if (!PAIRED.get()) {
        theEnv.SetError(1L, "Device not paired");
      }

    }

  }

  // Create a BroadcastReceiver for ACTION_FOUND.
  private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        // Discovery has found a device. Get the BluetoothDevice
        // object and its info from the Intent.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.d(TAG, Thread.currentThread().getName() + " : Discovered " + device.getName());
        if (match(device)) {
          // An already bonded match counts as paired and wakes the waiter; createBond is still
          // attempted below.
          if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            synchronized (WAITER) {
              Log.d(TAG, Thread.currentThread().getName() + " : matching device already paired");
              PAIRED.set(true);
              WAITER.notify();
            }
          }
          synchronized (WAITER) {
            boolean result = device.createBond();
            Log.d(TAG, Thread.currentThread().getName() + " : createBond for " + device.getName() + " returns " + Boolean.toString(
                result));
            // A refused bond request releases the waiter without setting PAIRED, so execute
            // reports the device as not paired.
            if(!result) {
              WAITER.notify();
            }
          }

        }
      } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
        int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
        int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
        Log.d(TAG, "ACTION_BOND_STATE_CHANGED: state:" + newState + ", previous:" + previousState);
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        synchronized (WAITER) {
          // Only a bond change of the matching device counts.
          if (device == null || !match(device)) {
            Log.d(TAG, "ignored: not the device to pair");
          } else if (newState == BluetoothDevice.BOND_BONDED) {
            Log.d(TAG, "BONDED...");
            PAIRED.set(true);
            WAITER.notify();
          } else if (newState == BluetoothDevice.BOND_BONDING) {
            Log.d(TAG, "BONDING...");
          } else if (newState == BluetoothDevice.BOND_NONE) {
            // BOND_NONE alone can mean the device was never bonding; only a drop from BONDING is
            // treated as a failed pairing and releases the waiter.
            if (previousState == -1) {
              Log.d(TAG, "BOND_NONE... but previous state is unknown. Still waiting");
            } else if (previousState == BluetoothDevice.BOND_BONDING) {
              Log.d(TAG, "BOND_NONE... previous state was BOUNDING. Abort pairing");
              WAITER.notify();
            }

          }
        }
      }
    }
  };

  public void doPairing(Context context, BluetoothAdapter defaultAdapter,
      MclEnvironment environment) {

    Set<BluetoothDevice> pairedDevices = defaultAdapter.getBondedDevices();
    for (BluetoothDevice device : pairedDevices) {
      Log.d(TAG, Thread.currentThread().getName() + " : Paired: " + device.getName());
    }

    // If we're already discovering, stop it
    synchronized (WAITER) {
      // Any running discovery is cancelled and restarted, and WAITER stays held until wait(), so a
      // receiver notify cannot fire before this thread is waiting.
      if (!defaultAdapter.cancelDiscovery()) {
        Log.d(TAG, Thread.currentThread().getName() + " : Cancel discovery returned false");
      }

      // Request discover from BluetoothAdapter
      if (defaultAdapter.startDiscovery()) {
        Log.d(TAG, Thread.currentThread().getName() + " : Discovery started... now waiting");
        try {
          // Waits with no time limit; it ends only on a notify from the receiver, the abort hook
          // or the timeout thread.
          WAITER.wait();
          Log.d(TAG, Thread.currentThread().getName() + " : Unblock interpretor");
          defaultAdapter.cancelDiscovery();
        } catch (InterruptedException e) {
          Log.w(TAG, "Interrupted while waiting discovery");
        }
      } else {
        environment.SetError(1L,"Cannot start discovery");
      }
    }

  }

    protected boolean match(BluetoothDevice device) {
    if(!StringUtil.isEmpty(macAdress)) {
      // Compared without case or colons, so "aa:bb:cc:dd:ee:ff" matches "AA:BB:CC:DD:EE:FF".
      return macAdress.toUpperCase().replaceAll(":", "").equals(device.getAddress()
          .toUpperCase().replaceAll(":", ""));
    } else {
      // Unnamed devices cannot match by pattern.
      if(device.getName() != null)
      return MclUtils.CheckPattern(device.getName(), pattern);
      return false;
    }
  }

  protected void startComm(Context context, MclEnvironment theEnv) {
    // Aborting stops discovery, wakes doPairing's wait and returns true in every case.
    abortable = new IMclAbortable() {

      @Override
      public boolean Abort() {
        defaultAdapter.cancelDiscovery();
        synchronized (WAITER) {
          WAITER.notify();
        }
        return true;
      }

    };
    startNewPairingTimeoutThread(theEnv);
    theEnv.StartPIN(abortable);
  }

  private class BondReceiver extends BroadcastReceiver {

    private final Object wait;

    public BondReceiver(Object lock) {
      this.wait = lock;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  protected void endComm(MclEnvironment theEnv) {
    if (btPairingTimeoutThread != null) {
      btPairingTimeoutThread.disable();
      btPairingTimeoutThread = null;
    }
    // Calling the abort hook here cancels any discovery still running and wakes a waiter before
    // the session is stopped.
    abortable.Abort();
    theEnv.StopPIN(abortable);
  }

  public void startNewPairingTimeoutThread(MclEnvironment theEnv) {
    btPairingTimeoutThread = new BTPairingTimeoutThread(theEnv);
    btPairingTimeoutThread.start();
  }

  private class BTPairingTimeoutThread extends Thread {

    MclEnvironment theEnv;
    private boolean disabled = false;

    BTPairingTimeoutThread(MclEnvironment theEnv) {
      this.theEnv = theEnv;
    }

    /**
     * Only sets the flag; the thread still sleeps out its timeout and then exits without acting.
     */
    public boolean disable() {
      disabled = true;
      return true;
    }

    public void run() {
      // A zero timeout skips the wait entirely, since wait(0) would block with no limit.
      if ((theEnv != null) && (theEnv.GetPINTimeout() != 0)) {
        synchronized (LOCK) {
          try {
            LOCK.wait(theEnv.GetPINTimeout());
            // If endComm ran first, the flag is set and no timeout is reported; otherwise the
            // pairing wait is woken and the environment is told the PIN timed out.
            if (!disabled) {
              synchronized (WAITER) {
                WAITER.notify();
              }
              Log.d(TAG, Thread.currentThread().getName() + " : CPB aborting: DONE.");
              theEnv.OnPINTimeout();
            }
          } catch (InterruptedException iex) {

          }
        }
      }
    }
  }
}
