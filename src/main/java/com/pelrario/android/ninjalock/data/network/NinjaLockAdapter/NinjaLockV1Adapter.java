/*
 * Drives one Bluetooth LE lock over GATT. It opens the link, learns the firmware version from
 * which service the device exposes, enables notifications and requests a password seed. It only
 * counts as connected once a key protocol has been derived from that seed. Commands run in order
 * on a private command thread; sendCommand encodes each as key bytes, command text and payload,
 * then writes it in chunks on the scanner's shared write handler, waiting for each write callback.
 * Replies arrive in onCharacteristicChanged, which sets the key protocol, completes password
 * exchanges and parses status and battery, while blocking callers wait on latches that these
 * callbacks or queued tasks count down.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Flag;
import com.pelrario.android.ninjalock.data.network.device.LockConfig;
import com.pelrario.android.ninjalock.data.network.device.LockSettings;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connection state such as gatt, latch, statusData, busy and connectionListener is inherited from
 * NinjaLockConnection.
 */
public final class NinjaLockV1Adapter extends NinjaLockConnection {

	// when set, lock and unlock commands are preceded by key authentication
	public static boolean useKeyProtocol = true;

	public NinjaLockV1Adapter(BluetoothDevice device, int deviceId, LockSettings settings) {
		super(device, deviceId, settings);
	}

	private boolean initialized = false;

	/**
	 * Raw bytes of the last seed reported in a PWD_SEED notification.
	 */
	private byte[] pwdSeed;
	/**
	 * Fallback protocol returned alongside the key protocol; a PassWord Error retries with it once
	 * before reporting an auth failure.
	 */
	private String defaultProtocol;
	/**
	 * Hex key prepended to every encoded command; while null, isConnected is false and sendCommand
	 * only encodes the seed request.
	 */
	private String keyProtocol;
	/**
	 * Token of the password exchange in progress, handed to NinjaLockApi.setProtocol when the lock
	 * answers with bt pwd=.
	 */
	private String token;
	/**
	 * Non-null while a SET_BT_PWD exchange waits for the lock's reply; the bt pwd= handler counts
	 * it down.
	 */
	private CountDownLatch tokenLatch;

	/**
	 * Command text per command type, looked up by sendCommand.
	 */
	private CommandMap commandMap;

	/**
	 * Single thread that runs queued lock commands in order, so their writes and sleeps block
	 * neither the caller nor the GATT callbacks.
	 */
	private HandlerThread commandThread;
	private Handler commandHandler;

	/**
	 * Gate for the blocking operations: non-null while one is in flight, counted down by its
	 * queued task with the outcome left in responseFlag.
	 */
	private CountDownLatch responseLatch;
	private Flag responseFlag;

	/**
	 * Thread for the periodic status poll started after a successful connect.
	 */
	HandlerThread readStatusThread;
	Handler readStatusHandler;

	/**
	 * True between the first status fragment (starting with locked or unlocked) and the fragment
	 * that completes it; pendingBytes holds the first one.
	 */
	boolean pendingResponse;
	private byte[] pendingBytes;

	// region Override
	@Override
	public final boolean isConnected() {
		// A GATT link alone is not enough; keyProtocol must be set, which only the seed reply
		// does.
		return (super.isConnected() && keyProtocol != null);
	}

	/**
	 * Blocks up to 20 seconds: it resets threads and protocol state, opens a fresh GATT link and
	 * waits on latch, which the PWD_SEED handler counts down once keyProtocol is known. Returns
	 * false at once if another connect is already waiting or the command list cannot be fetched.
	 * On success it notifies the listener and starts the status poll; on failure, or if the
	 * listener is gone, it tears the link down.
	 */
	@Override
	public final boolean connect() {
		if (! super.connect()) return false;
		if (isAwaitingLatch()) return false;
		if (isConnected()) return true;

		// commands are fetched once and kept across reconnects
		if (commandMap == null) commandMap = NinjaLockApi.getCommands();
		if (commandMap == null) return false;

		boolean result;

		if (latch == null) latch = new CountDownLatch(1);
		// Old threads are quit before new ones are made, so tasks queued for a previous link never
		// run on the new one.
		clearHandlers();

		commandThread = new HandlerThread("NinjaLockV1 Command Thread");
		commandThread.start();
		commandHandler = new Handler(commandThread.getLooper());
		responseLatch = null;
		readStatusThread = new HandlerThread("NinjaLock ReadStatus Thread");
		readStatusThread.start();
		readStatusHandler = new Handler(readStatusThread.getLooper());

		// Clearing keyProtocol keeps isConnected false until the new seed reply arrives, and
		// dropping tokenLatch discards any unfinished password exchange.
		tokenLatch = null;
		keyProtocol = null;
		busy = false;
		reconnectGatt();
		try {
			// lastActivity marks the start of this attempt; the disconnect handler retries the
			// link only within 19 seconds of it, just inside this 20-second wait.
			lastActivity = new Date();
			latch.await(20, TimeUnit.SECONDS);
		} catch (Exception e) {}
		lastActivity = null;
		latch = null;
		if ((result = isConnected())) {
			if (isListenerBound()) {
				connectionListener.onConnectSucceeded(this);
				if (readStatusHandler != null) {
					readStatusHandler.removeCallbacksAndMessages(null);
					// Polls every 5000 ms on version 1.0 firmware and every 3500 ms otherwise.
					final int interval = (statusData.version == 1f) ? 5000 : 3500;
					readStatusHandler.post(new Runnable() {
						@Override
						public void run() {
							// The loop reposts itself until the listener unbinds, the link drops
							// or a status reply is half-received; then it quits its own thread.
							if (isListenerBound() && isConnected() && !pendingResponse) {
								requiresBonding();
								if (readStatusHandler == null) return;
								readStatusHandler.postDelayed(this, interval);
							} else {
								readStatusHandler = null;
								readStatusThread.quitSafely();
								readStatusThread = null;
							}
						}
					});
				}
			} else {
				stopConnection();
			}
		} else {
			if (isListenerBound()) connectionListener.onConnectFailed(NinjaLockV1Adapter.this);
			stopConnection();
		}
		return result;
	}

	/**
	 * gatt is nulled before the old link closes, so the state callback ignores events during the
	 * swap; the new link is opened without auto-connect.
	 */
	private void reconnectGatt() {
		BluetoothGatt bluetoothGatt = gatt;
		gatt = null;
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
		}
		gatt = device.connectGatt(NinjaLockApp.getInstance().getApplicationContext(), false, gattCallback);
	}

	/**
	 * Explicit disconnect: busy stays true, so a later onLinkLost gets false as its second
	 * argument; keyProtocol is cleared only if the superclass disconnect succeeds.
	 */
	@Override
	public final boolean disconnect() {
		busy = true;
		clearHandlers();

		if (super.disconnect()) {
			keyProtocol = null;
			return true;
		} else return false;
	}

	/**
	 * Internal teardown used on failures; unlike disconnect it clears busy, so a following link
	 * loss is reported with true.
	 */
	private boolean stopConnection() {
		busy = false;
		clearHandlers();

		if (super.disconnect()) {
			keyProtocol = null;
			return true;
		} else return false;
	}

	/**
	 * Quits both worker threads and drops their queued tasks; the fields are nulled so later posts
	 * find no handler and return false.
	 */
	private void clearHandlers() {
		if (readStatusHandler != null) { readStatusHandler.removeCallbacksAndMessages(null); readStatusHandler = null; };
		if (readStatusThread != null) { readStatusThread.quitSafely(); readStatusThread = null; };
		if (commandHandler != null) { commandHandler.removeCallbacksAndMessages(null); commandHandler = null; };
		if (commandThread != null) { commandThread.quitSafely(); commandThread = null; };
	}

	/**
	 * Queues one READ_STATUS write followed by a 500 ms pause that spaces it from the next
	 * command; the reply is parsed in onCharacteristicChanged. Posted runnables carry message code
	 * 0, so hasMessages(0) skips the poll while the command thread still has queued work.
	 */
	@Override
	public final boolean requiresBonding() {  // <- poll status

		if (!isListenerBound()) return false;
		if (!isConnected()) return false;
		super.requiresBonding();

		final Handler handler = commandHandler;
		if (handler == null) return false;
		if (handler.hasMessages(0)) return false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				sendCommand(CommandMap.Command.READ_STATUS, null);
				AppUtils.sleepQuietly(500);
			}
		});
		return true;
	}

	/**
	 * Returns once the task is queued, not when the lock has moved. The task authenticates if
	 * useKeyProtocol is set, sends LOCK, then puts a wait-and-poll task at the front: it sleeps,
	 * polls, records the event 500 ms later with whether statusData.locked changed, and polls
	 * again after 1500 ms.
	 */
	@Override
	public final boolean lock() {
		if (!isConnected()) return false;
		super.lock();

		final Handler handler = commandHandler;
		if (handler == null) return false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (useKeyProtocol && !authenticate()) return;
				boolean prevLocked = statusData.locked;
				sendCommand(CommandMap.Command.LOCK, null);
				final Date commandDate = new Date();
				// Base wait is 5000 ms on version 1.0, else 3500 ms; angles past Deg90 add 200 ms
				// per extra degree plus 1000 ms, so 10 extra degrees on version 1.1 give 3500 +
				// 2000 + 1000 = 6500 ms. A failed cast or lookup adds a flat 2000 ms instead.
				int waitTime = (statusData.version == 1f) ? 5000 : 3500;
				try {
					if (((LockConfig) lockInfo).turnAngle != null) {
						int degrees = ((LockConfig) lockInfo).turnAngle.degrees - LockConfig.TurnAngle.Deg90.degrees;
						if (degrees > 0) {
							waitTime += (degrees * 200) + 1000;
						}
					}
				} catch (Exception e) { waitTime += 2000; }
				final int finalWaitTime = waitTime;
				final boolean previousLockState = prevLocked;
				// Placed at the front so the wait and poll run before any command queued
				// meanwhile.
				handler.postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						AppUtils.sleepQuietly(finalWaitTime); // <- wait before polling status
						requiresBonding();  // <- poll status
						// Built on the command thread, so it runs on that looper; the 500 ms delay
						// gives the status reply time to update statusData before it is compared
						// with the state before the command.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								recordLockEvent(true, previousLockState != statusData.locked, commandDate);
							}
						}, 500);
						handler.postDelayed(new Runnable() { // <- poll status again
							@Override
							public void run() {
								requiresBonding(); // <- doesn't record lock event, poll status only
							}
						}, 1500);
					}
				});
			}
		});
		return true;
	}

	/**
	 * Same sequence as lock() but sends UNLOCK and records the event as an unlock.
	 */
	@Override
	public final boolean unlock() {
		if (!isConnected()) return false;
		super.unlock();

		final Handler handler = commandHandler;
		if (handler == null) return false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (useKeyProtocol && !authenticate()) return;
				boolean prevLocked = statusData.locked;
				sendCommand(CommandMap.Command.UNLOCK, null);
				final Date commandDate = new Date();
				int waitTime = (statusData.version == 1f) ? 5000 : 3500;
				try {
					if (((LockConfig) lockInfo).turnAngle != null) {
						int degrees = ((LockConfig) lockInfo).turnAngle.degrees - LockConfig.TurnAngle.Deg90.degrees;
						if (degrees > 0) {
							waitTime += (degrees * 200) + 1000;
						}
					}
				} catch (Exception e) { waitTime += 2000; }
				final int finalWaitTime = waitTime;
				final boolean previousLockState = prevLocked;
				handler.postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						AppUtils.sleepQuietly(finalWaitTime);
						requiresBonding();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								recordLockEvent(false, previousLockState != statusData.locked, commandDate);
							}
						}, 500);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								requiresBonding(); // <- doesn't record lock event, poll status only
							}
						}, 1500);
					}
				});
			}
		});
		return true;
	}

	/**
	 * Blocks up to 30 seconds; the result only reflects whether sendCommand queued the write, as
	 * nothing here waits for a reply from the lock.
	 */
	@Override
	public final boolean setBleName(final String name) {
		if (!isConnected()) return false;

		if (!beginCommand()) return false;

		final Handler handler = commandHandler;
		if (handler == null) return false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				boolean result = sendCommand(CommandMap.Command.SET_BT_NAME, name);
				CountDownLatch latch = responseLatch;
				if (latch != null) {
					responseFlag.enabled = result;
					latch.countDown();
				}
			}
		});

		return awaitCommand();
	}

	/**
	 * Blocks up to 30 seconds while one queued task sends the settings in order: turn direction,
	 * lock angle, auto-lock time, then on version 1.0 firmware the Wi-Fi switch and credentials,
	 * pausing 500 ms after each. The first failed send stops the sequence and releases the caller
	 * with false; reaching the end releases it with true. Exceptions reset Guard and return false.
	 */
	@Override
	public final boolean updateLockInfo(final LockSettings settings) {
		if (!isConnected()) return false;

		try {
			if (!beginCommand()) return false;
			final Handler handler = commandHandler;
			if (handler == null) return false;
			// all settings are sent from one posted task
			handler.post(new Runnable() {
				@Override
				public void run() {
					final LockConfig newSettings = (LockConfig) settings;
					// Stored locally before any command is sent, so the local copy changes even if
					// a later send fails.
					NinjaLockV1Adapter.super.updateLockInfo(newSettings);

					// configure lock mode
					if (newSettings.turnMode == LockSettings.TurnMode.LEFT) {
						if (!sendCommand(CommandMap.Command.LEFT_LOCK_MODE, null)) {
							CountDownLatch latch = responseLatch;
							if (latch != null) {
								responseFlag.enabled = false;
								latch.countDown();
							}
							return;
						}
					} else {
						if (!sendCommand(CommandMap.Command.RIGHT_LOCK_MODE, null)) {
							CountDownLatch latch = responseLatch;
							if (latch != null) {
								responseFlag.enabled = false;
								latch.countDown();
							}
							return;
						}
					}
					AppUtils.sleepQuietly(500);

					// lock degree
					if (!sendCommand(CommandMap.Command.LOCKDEGREE, newSettings.turnAngle.degrees)) {
						CountDownLatch latch = responseLatch;
						if (latch != null) {
							responseFlag.enabled = false;
							latch.countDown();
						}
						return;
					}
					AppUtils.sleepQuietly(500);

					// auto lock
					if (!sendCommand(CommandMap.Command.AUTOLOCK, (newSettings.autoLock) ? newSettings.autoLockTime : 0)) {
						CountDownLatch latch = responseLatch;
						if (latch != null) {
							responseFlag.enabled = false;
							latch.countDown();
						}
						return;
					}
					AppUtils.sleepQuietly(500);

					// wifi
					if (statusData.version == 1.0f) {
						// open/close wifi
						boolean success;
						if (newSettings.wifiUse) success = sendCommand(CommandMap.Command.OPEN_WIFI, null);
						else success = sendCommand(CommandMap.Command.CLOSE_WIFI, null);
						if (!success) {
							CountDownLatch latch = responseLatch;
							if (latch != null) {
								responseFlag.enabled = false;
								latch.countDown();
							}
							return;
						}
						AppUtils.sleepQuietly(500);

						if (newSettings.wifiUse) {

							// IP, PORT and SSID are only sent when both SSID and password are
							// non-empty; the key below needs only the password.
							if (newSettings.wifiSsid != null && newSettings.wifiSsid.length() > 0 && newSettings.wifiPassword != null && newSettings.wifiPassword.length() > 0) {
								// ssid ip
								if (!sendCommand(CommandMap.Command.IP, null)) {
									CountDownLatch latch = responseLatch;
									if (latch != null) {
										responseFlag.enabled = false;
										latch.countDown();
									}
									return;
								}
								AppUtils.sleepQuietly(500);

								// ssid port
								if (!sendCommand(CommandMap.Command.PORT, null)) {
									CountDownLatch latch = responseLatch;
									if (latch != null) {
										responseFlag.enabled = false;
										latch.countDown();
									}
									return;
								}
								AppUtils.sleepQuietly(500);

								// ssid
								if (!sendCommand(CommandMap.Command.SSID, newSettings.wifiSsid)) {
									CountDownLatch latch = responseLatch;
									if (latch != null) {
										responseFlag.enabled = false;
										latch.countDown();
									}
									return;
								}
								AppUtils.sleepQuietly(500);
							}

							if (newSettings.wifiPassword != null && newSettings.wifiPassword.length() > 0) {
								// wifi key
								String prefix = null;
								// The prefix names the security mode in the KEY payload; for
								// example WPA2PSK_AES with password abc sends WPA2PSK,AES,abc.
								switch (newSettings.wifiEncryption) {
									case WPA2PSK_AES:
										prefix = "WPA2PSK,AES,";
										break;
									case WPA2PSK_TKIP:
										prefix = "WPA2PSK,TKIP,";
										break;
									case WPAPSK_AES:
										prefix = "WPAPSK,AES,";
										break;
									case WPAPSK_TKIP:
										prefix = "WPAPSK,TKIP,";
										break;
									case WEP_ASCII:
										prefix = "SHARED,WEP-A,";
										break;
									case WEP_HEX:
										prefix = "SHARED,WEP-H,";
										break;
									default:
										break;
								}
								if (!sendCommand(CommandMap.Command.KEY, prefix + newSettings.wifiPassword)) {
									CountDownLatch latch = responseLatch;
									if (latch != null) {
										responseFlag.enabled = false;
										latch.countDown();
									}
									return;
								}
								AppUtils.sleepQuietly(500);
							}
						}
					}

					// Every step succeeded; release the waiting caller with true.
					CountDownLatch latch = responseLatch;
					if (latch != null) {
						responseFlag.enabled = true;
						latch.countDown();
					}
				}
			});
			return awaitCommand();
		} catch (Exception e) { Guard.reset(); return false; }
	}

	/**
	 * The previous settings are ignored; the full set is sent again.
	 */
	@Override
	public final boolean updateLockInfoWithPrevious(LockSettings settings, LockSettings lockSettings) {
		return updateLockInfo(settings);
	}

	/**
	 * When keys are in use, first sends this device's default key with no token, on the caller's
	 * thread after a 500 ms pause, then writes default settings through updateLockInfo. The result
	 * reflects only the settings write.
	 */
	@Override
	public final boolean resetLock() {
		if (useKeyProtocol) {
			// use key protocol
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}

			sendPasswordToken(NinjaLockApi.getDefaultKey(deviceId), null);
		}
		LockConfig test = new LockConfig();
		test.reset();
		return updateLockInfo(test);
	}

	// endregion

	// region Private
	private boolean beginCommand() {
		// Only one blocking operation at a time: a second caller gets false at once instead of
		// waiting.
		if (responseLatch != null) return false;
		responseLatch = new CountDownLatch(1);
		responseFlag = new Flag();
		return true;
	}
	/**
	 * Waits up to 30 seconds, and a timeout makes the outcome false; clearing responseLatch
	 * afterwards lets the next beginCommand proceed.
	 */
	private boolean awaitCommand() {
		try {
			if (!responseLatch.await(30, TimeUnit.SECONDS)) {
				responseFlag.enabled = false;
			}
		} catch (Exception e) {}
		responseLatch = null;
		return responseFlag.enabled;
	}

	/**
	 * Fetches the next key and token for this device and sends them. A reply lacking either entry
	 * skips authentication and returns true; an exception returns false, so the lock or unlock
	 * command is dropped.
	 */
	private boolean authenticate() {
		try {
			Map<String, String> nextKeyMap = NinjaLockApi.getNextProtocolKey(deviceId);
			if (nextKeyMap != null && nextKeyMap.containsKey("key") && nextKeyMap.containsKey("token"))
				return sendPasswordToken(nextKeyMap.get("key"), nextKeyMap.get("token"));
		} catch (Exception e) { Guard.reset(); return false; }
		return true;
	}

	/**
	 * Sends SET_BT_PWD with the key hex-decoded as payload and waits up to 5 seconds for the bt
	 * pwd= reply to count down tokenLatch. An earlier exchange still pending gets 5 seconds to
	 * finish first, else this returns false; an empty key is rejected.
	 */
	private boolean sendPasswordToken(String password, String token) {
		try {
			if (password == null || password.length() == 0) return false;
			if (tokenLatch != null) {
				try {
					if (!tokenLatch.await(5, TimeUnit.SECONDS)) return false;
				} catch (Exception e) { }
			}
			Map<String, String> dataMap = new HashMap<>();
			dataMap.put("key", password);
			dataMap.put("token", token);
			// Stored before sending so the reply handler can pass it on.
			this.token = token;
			CountDownLatch pwdLatch = new CountDownLatch(1);
			tokenLatch = pwdLatch;
			sendCommand(CommandMap.Command.SET_BT_PWD, dataMap);

			try {
				if (!pwdLatch.await(5, TimeUnit.SECONDS)) { tokenLatch = null; return false; }
			} catch (Exception e) { }
			tokenLatch = null;
			return true;
		} catch (Exception e) { Guard.reset(); }
		return false;
	}

	// endregion

	final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		// Passes RSSI readings to intCallback when one is set.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (intCallback != null) {
				intCallback.onValueReceived(rssi);
			}
		}

		// During connect (latch set), a drop is retried while under 19 seconds have passed since
		// the attempt began, after 500 ms for a GATT failure or 200 ms otherwise; past that, or
		// with no listener, the link is torn down. Outside connect, a drop from a live link
		// reports onLinkLost and one from an already-disconnected state reports onConnectFailed.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			// reconnectGatt nulls gatt while it swaps links; callbacks arriving then are ignored.
			if (NinjaLockV1Adapter.this.gatt == null) return;
			if (NinjaLockV1Adapter.this.gatt != gatt) {
				NinjaLockV1Adapter.this.gatt = gatt;
			}

			// prev keeps the old state so a lost link can be told apart from a failed first
			// connect.
			int prev = connectionState;
			connectionState = newState;

			// Services are only discovered while a listener is bound; the discovery result drives
			// the rest of the handshake.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				if (!isListenerBound()) {
					stopConnection();
				} else {
					gatt.discoverServices();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED || newState == BluetoothProfile.STATE_DISCONNECTING) {
				if (latch != null) {
					if (!isListenerBound()) {
						stopConnection();
					} else {
						if (lastActivity != null) {
							long failTime = lastActivity.getTime() + 19000;
							Date now = new Date();
							if (now.getTime() < failTime) {
								AppUtils.sleepQuietly((status == BluetoothGatt.GATT_FAILURE) ? 500 : 200);
								reconnectGatt();
							} else {
								stopConnection();
							}
						}
					}
				} else {
					if (isListenerBound()) {
						if (prev != BluetoothProfile.STATE_DISCONNECTED) {
							// busy is true after an explicit disconnect(), so the second argument
							// is false then and true otherwise.
							connectionListener.onLinkLost(NinjaLockV1Adapter.this, !busy);
						} else {
							connectionListener.onConnectFailed(NinjaLockV1Adapter.this);
						}
					}
				}
			}
		}

		// Sets statusData.version from which of two services the device exposes (unchanged if
		// neither), enables notifications on the matching characteristic and queues a seed
		// request; the seed reply then completes the connect.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			if (NinjaLockV1Adapter.this.gatt != gatt) return;

			if (gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")) != null)
				statusData.version = 1.1f;
			else if (gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")) != null)
				statusData.version = 1.0f;

			BluetoothGattCharacteristic gattCharacteristic = getNotifyCharacteristic();
			if (gattCharacteristic != null) {
				NinjaLockV1Adapter.this.gatt.setCharacteristicNotification(gattCharacteristic, true);
				// 0x2902 is the standard client characteristic configuration descriptor; writing
				// the enable value turns notifications on at the device side.
				BluetoothGattDescriptor clientConfig = gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
				clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				NinjaLockV1Adapter.this.gatt.writeDescriptor(clientConfig);
				gatt.readDescriptor(clientConfig);
				AppUtils.sleepQuietly(100);

				final Handler handler = commandHandler;
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							sendCommand(CommandMap.Command.READ_PWD_SEED, null);  // request the password seed
						}
					});
				}
			}
		}

		// Acknowledges each chunk written by sendCommand, which polls servicesReady to pace its
		// writes.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (NinjaLockV1Adapter.this.gatt != gatt) return;
			servicesReady = true;
		}

		// Decodes each notification as UTF-8 text and dispatches on its prefix: seed, password
		// error, password reply or status.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			if (NinjaLockV1Adapter.this.gatt != gatt) return;
			byte[] bvalue = characteristic.getValue();
			String stringValue = null;
			try {
				stringValue = new String(bvalue, "UTF-8");
			} catch (UnsupportedEncodingException e) { Guard.reset(); }

			if (stringValue == null) {
				return;
			}
			// The seed yields the key protocol; counting down latch here is what lets connect()
			// return connected.
			if (stringValue.startsWith("PWD_SEED:")) {
				// save pwdSeed
				String pwdSeedHex = stringValue.replace("PWD_SEED:", "").trim();
				pwdSeed = AppUtils.hexToBytes(pwdSeedHex);

				if (useKeyProtocol) {
					// registered device: fetch the protocol for this seed
					if (deviceId != 0) {
						try {
							Map<String, String> p = NinjaLockApi.getProtocol(deviceId, pwdSeed);
							if (p != null) {
								keyProtocol = (p.containsKey("protocol")) ? p.get("protocol") : null;
								defaultProtocol = (p.containsKey("protocol_default")) ? p.get("protocol_default") : null;

								if (latch != null) latch.countDown();
								return;
							}
						} catch (Exception e) { Guard.reset(); return; }
					} else {
						// no device index: derive the operation protocol from the seed
						keyProtocol = NinjaLockApi.getOperationProtocol(pwdSeedHex);
						if (latch != null) latch.countDown();
						return;
					}
				} else {
					// derive the operation protocol from the seed
					String newKeyProtocol = NinjaLockApi.getOperationProtocol(pwdSeedHex);
					// Without the key protocol, only a changed protocol is taken and releases the
					// connect latch.
					if (newKeyProtocol != null && !newKeyProtocol.equals(keyProtocol)) {
						keyProtocol = newKeyProtocol;
						if (latch != null) latch.countDown();
						return;
					}
				}
			} else if (useKeyProtocol && stringValue.startsWith("PassWord Error")) {
				if (deviceId == 0) {
					// no device index: authentication failed
					stopConnection();
					if (isListenerBound()) {
						connectionListener.onAuthFailed(NinjaLockV1Adapter.this);
					}
					return;
				}
				if (defaultProtocol == null) {
					final Handler handler = commandHandler;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								sendCommand(CommandMap.Command.READ_PWD_SEED, null);  // request the password seed
							}
						});
					}
					return;
				} else {
					if (defaultProtocol.equals(keyProtocol)) {
						stopConnection();
						if (isListenerBound()) {
							connectionListener.onAuthFailed(NinjaLockV1Adapter.this);
						}
						return;
					} else {
						// try again with the default protocol
						keyProtocol = defaultProtocol;
						if (commandHandler != null) {
							commandHandler.postAtFrontOfQueue(new Runnable() {
								@Override
								public void run() {
									authenticate();
								}
							});
						}
						return;
					}
				}
			} else if (stringValue.startsWith("bt pwd=")) {
				if (useKeyProtocol) {
					byte[] bkey = Arrays.copyOfRange(bvalue, 7, bvalue.length);

					if (token != null) NinjaLockApi.setProtocol(deviceId, token);
					if (keyProtocol != null && tokenLatch != null) tokenLatch.countDown();
					return;
				}
			} else {
				// Status arrives in two notifications; the first starts with locked or unlocked
				// and may carry +power=N.
				if (stringValue.startsWith("locked") || stringValue.startsWith("unlocked")) {
					pendingResponse = true;
					pendingBytes = bvalue;

					String[] tokens = stringValue.split("\\+", 0);
					if (tokens.length > 1) {
						try {
							int count = Integer.decode(tokens[1].replace("power=", ""));
							statusData.power = count;
							if (statusData.power == 0) {
								statusData.batteryPercent = 0;
							} else {
								// Integer math: power 4800 gives (800 / 16) / 5 = 10, times 5 = 50
								// percent; 5700 gives 105, capped to 100; power 3900 gives -5,
								// shown as 5. Zero power shows 0.
								statusData.batteryPercent = (int) (Math.floor((statusData.power - 4000) / 16 / 5) * 5);
								if (statusData.batteryPercent > 100) statusData.batteryPercent = 100;  // catches bad outliers
								else if (statusData.batteryPercent < 0) statusData.batteryPercent = 5;
							}
						} catch (NumberFormatException e) { Guard.reset(); }
					}
				} else if (pendingResponse) {
					// Second fragment: joined with the first, then the bytes after the last '='
					// become the hex address and the lock state is read from the whole packet.
					pendingResponse = false;
					byte[] packet = new byte[pendingBytes.length + bvalue.length];
					System.arraycopy(pendingBytes, 0, packet, 0, pendingBytes.length);
					System.arraycopy(bvalue, 0, packet, pendingBytes.length, bvalue.length);

					String label = "";
					int k = -1;  // index of the last '=' in the packet
					boolean read = false;
					for (int i = packet.length-1; i >= 0; i--) {
						if (packet[i] == '=' && k < i) {
							k = i;
						}
					}
					// Hex-encodes the bytes after that '='; trailing bytes 0x01 0xAB give the
					// label 01AB, which stops growing at 24 characters, i.e. 12 bytes.
					for (int i = k; i < packet.length; i++) {
						byte b = packet[i];
						if (b == '=') {
							read = true;
							continue;
						} else if (!read) {
							continue;
						}
						if (label.length() < 24) label += String.format("%02X", b);
					}

					try {
						// Tested by contains("unlocked") because locked is also a substring of
						// unlocked.
						statusData.locked = !(new String(packet, "UTF-8").contains("unlocked"));
						statusData.address = label;
					} catch (Exception e) { Guard.reset(); }

					if (isListenerBound()) connectionListener.onStatusChanged(NinjaLockV1Adapter.this, statusData);
				}
			}
		}
	};

	// region Helpers
	private BluetoothGattCharacteristic getWriteCharacteristic() {
		// Version 1.0 writes to the same characteristic it listens on; other versions use the
		// second service's separate write characteristic. A missing service returns null.
		try {
			if (gatt == null) return null;
			if (statusData.version == 1.0) {
				return gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"))
						.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
			} else {
				return gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"))
						.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Follows the same version rule as getWriteCharacteristic, choosing the characteristic that
	 * delivers notifications.
	 */
	private BluetoothGattCharacteristic getNotifyCharacteristic() {
		try {
			if (gatt == null) return null;
			if (statusData.version == 1.0) {
				return gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"))
						.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
			} else {
				return gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"))
						.getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
			}
		} catch (Exception e)  {
		}
		return null;
	}


	/**
	 * Encodes a command and queues its write on the scanner's shared write handler; the return
	 * value only says whether that post was queued, not whether the lock received it. A payload of
	 * the wrong type, or any command other than the seed request before a key protocol exists,
	 * leaves the value null, and the queued task writes nothing.
	 */
	private boolean sendCommand(CommandMap.Command type, Object data) {

		// Uses the raw link check, since the seed request must go out before keyProtocol exists.
		if (!super.isConnected()) return false;

		byte[] value = null;
		// without a key protocol only the seed request is encoded
		if (keyProtocol != null || type == CommandMap.Command.READ_PWD_SEED) {
			byte[] key = (keyProtocol != null) ? AppUtils.hexToBytes(keyProtocol) : null;

			byte[] commandBytes = commandMap.get(type).getBytes(Charset.forName("UTF-8"));

			switch (type) {
				case AUTOLOCK: {
					if (data instanceof Integer) {
						// Zero-padded to three digits: 5 becomes 005, 120 stays 120.
						byte[] orig = String.format(Locale.ENGLISH, "%1$03d", (int) data).getBytes(Charset.forName("UTF-8"));
						value = AppUtils.concatBytes(key, commandBytes, orig);
					}
					break;
				}
				case LOCKDEGREE: {
					if (data instanceof Integer) {
						byte[] orig = ((Integer) data).toString().getBytes(Charset.forName("UTF-8"));
						value = AppUtils.concatBytes(key, commandBytes, orig);
					}
					break;
				}
				case SET_BT_NAME: {  // strings
					if (data instanceof String) {
						byte[] orig = ((String) data).getBytes(Charset.forName("UTF-8"));
						value = AppUtils.concatBytes(key, commandBytes, orig);
					}
					break;
				}
				case SSID:   // strings
				case KEY: {
					if (data instanceof String) {
						byte[] orig = ((String) data).getBytes(Charset.forName("UTF-8"));
						value = AppUtils.concatBytes(key, commandBytes, orig);
					}
					break;
				}
				case SET_BT_PWD: {
					if (data instanceof Map) {
						Map<String, String> dataMap = (Map<String, String>) data;
						String password = dataMap.get("key");
						if (password != null) {
							// The key travels as raw bytes decoded from its hex text.
							byte[] orig = AppUtils.hexToBytes(password);
							value = AppUtils.concatBytes(key, commandBytes, orig);
						}
					}
					break;
				}
				default: {  // assign command bytes
					value = AppUtils.concatBytes(key, commandBytes, null);
					break;
				}
			}
		}

		final byte[] wValue = value;
		return BleLockScanner.getInstance().writeHandler.post(new Runnable() {
			@Override
			public void run() {	
				BluetoothGattCharacteristic characteristic = getWriteCharacteristic();

				if (wValue == null || characteristic == null) return;

				// write property check (result unused)
				if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
					characteristic.getProperties();
				}

				characteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				// Version 1.1 splits writes into 20-byte chunks, so 45 bytes go out as 20, 20 and
				// 5; other versions write in one piece.
				int splitLength = (statusData.version == 1.1f) ? 20 : Integer.MAX_VALUE;

				for (int offset = 0; offset != wValue.length;) {
					// Rechecked per chunk so a link closed mid-command stops the write.
					BluetoothGatt bluetoothGatt = gatt;
					if (bluetoothGatt == null) return;
					byte[] bytes = Arrays.copyOfRange(wValue, offset, offset + Math.min(splitLength, wValue.length - offset));
					offset += bytes.length;

					characteristic.setValue(bytes);
					// Cleared before each write; onCharacteristicWrite sets it when the stack
					// reports the write done.
					servicesReady = false;
					bluetoothGatt.writeCharacteristic(characteristic);

					int sleepCount = 0;
					// Waits at most 30 × 10 ms for that callback, then repeats the write once if
					// still connected, and moves on either way.
					while (!servicesReady && sleepCount < 30) {
						AppUtils.sleepQuietly(10);
						sleepCount++;
					}

					if (!servicesReady && connectionState == BluetoothProfile.STATE_CONNECTED) {
						bluetoothGatt.writeCharacteristic(characteristic);
					}
				}
			}
		});
	}
	// endregion

}
