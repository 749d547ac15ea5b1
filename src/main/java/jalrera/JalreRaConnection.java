/*
 * Manages one Bluetooth RFCOMM link to a remote device. It pairs with retried PINs, connects on a
 * background thread, and once connected runs three threads that move bytes between the socket and
 * the receive and report libraries. Results reach the rest of the app only as Hud_MainMsg
 * messages, sent from those threads and from a broadcast receiver that watches ACL and bond
 * events. The expected order is pairDevice or connectDevice, then startCom after the connected
 * message, then disconnect followed by close to tear down. isRunning is the shared stop flag that
 * the send and read loops poll.
 */
package jalrera;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import hud_Tools.ClsUtils;
import hud_Tools.Debug;
import hud_Tools.Hud_Display;

import telvatra.Hud_ReceiveLib;
import telvatra.Hud_ReportLib;

import garteria.GarteRia;
import garteria.Hud_MainMsg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class JalreRaConnection {

	/**
	 * Static, so every instance uses the context passed to the most recently constructed one.
	 */
	private static Context mContext = null;
	private BluetoothAdapter mBtAdapter = null;
	private static final UUID CONNECT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	Debug D = new Debug(true, getClass().getSimpleName());

	private connectThread clientConnectThread = null;
	private BluetoothDevice btDevice = null;
	private Thread pairDeviceThread = null;
	private Thread readBufferThread = null;				//接收线程
	private Thread procRevBufferThread = null;			//接收处理线程
	private Thread procSendBufferThread = null;			//发送处理线程
	private BluetoothSocket socket = null;
	private volatile boolean isRunning = false;
	private boolean isBroadcastReceiverRunning = false;

	private static final int RECEIVE_DATA_DELAY = 10;			// 接收线程延迟10ms
	private static final int SEND_DATA_DELAY = 10;				// 发送线程延迟10ms

	/**
	 * bt 监听器状态
	 */
	private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			D.log("Bt 蓝牙的监听状态==：" + action);
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {// 蓝牙已连接
				D.log("ACTION_ACL_CONNECTED");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
					.equals(action)) {
				D.log("ACTION_ACL_DISCONNECT_REQUESTED");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {// 蓝牙已断开
				D.log("ACTION_ACL_DISCONNECTED");
				// An ACL drop is reported as a device disconnect, the same message the connect
				// thread sends when the adapter is off or changing state.
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_DEVICE_DISCONNECTED);
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {// 配对状态变化
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				D.log("ACTION_BOND_STATE_CHANGED:" + device.getBondState());
				// Only the BOND_BONDED state produces a message; other bond states are just
				// logged.
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {// 配对成功
					Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CONNECT_DEVICE);
				}
			}
		}
	};

	public JalreRaConnection(Context context, BluetoothAdapter btAdapter) {
		mContext = context;
		mBtAdapter = btAdapter;
	}

	private void initial(){
		// The flag keeps the receiver from being registered twice when both connectDevice and
		// pairDevice call this. It also keeps close from unregistering a receiver that was never
		// registered.
		if (!isBroadcastReceiverRunning){
			//加入广播对象
			mContext.getApplicationContext().registerReceiver(btReceiver, makeIntentFilter());
			isBroadcastReceiverRunning = true;
		}
	}

	public void close(){
		if (isBroadcastReceiverRunning){
			//删除广播对象
			mContext.getApplicationContext().unregisterReceiver(btReceiver);
			isBroadcastReceiverRunning = false;
		}
	}

	/**
	 * 广播接收器监听的状态
	 */
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED); // 已连接
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		return intentFilter;
	}

	/**
	 * 启动connectThread
	 * @param device
	 * @return 已有连接线程时返回false
	 */
	public boolean connectDevice(BluetoothDevice device) {
		{
			// Only one connect attempt runs at a time. The field is cleared by stopconnectDevice,
			// including from the connect thread's own failure path, so a later call can retry.
			if (clientConnectThread != null) {
				D.log("connectThread is Running");
				return false;
			}

			initial();

			btDevice = device;
			clientConnectThread = new connectThread();
			clientConnectThread.start();
			return true;
		}
	}

	/**
	 * 停止connectThread
	 */
	public void stopconnectDevice() {
		if (clientConnectThread != null) {
			clientConnectThread.interrupt();
			// Clearing the reference is what lets connectDevice start a new attempt.
			clientConnectThread = null;
		}
	}

	@SuppressLint("NewApi")
	private class connectThread extends Thread {
		@Override
		public void run() {
			try {
				D.log("connectThread.run");
				BluetoothSocket temp;
				// API 10 以上使用非安全连接
				if (Build.VERSION.SDK_INT >= 10) {
					temp = btDevice
							.createInsecureRfcommSocketToServiceRecord(CONNECT_UUID);
				} else {
					temp = btDevice
							.createRfcommSocketToServiceRecord(CONNECT_UUID);
				}
				D.log("connectThread.run connect");
				socket = temp;
				socket.connect();
				// Success only announces the connection; data starts flowing when startCom is
				// called.
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CONNECTED);
			} catch (Exception e) {
				D.log("connectThread.run Exception:" + e);
				D.log("mBtAdapter.getState()  "+mBtAdapter.getState());
				D.log("GarteRia.mflag---> " + GarteRia.mflag );
				// Clears clientConnectThread so connectDevice can be called again after this
				// failure.
				stopconnectDevice();
				// An adapter that is off or switching state is reported as a disconnect rather
				// than a connect error. When GarteRia.mflag is set, the error message is
				// suppressed once and the flag is reset.
				if (mBtAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF
						|| mBtAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON
						|| mBtAdapter.getState() == BluetoothAdapter.STATE_OFF) {
					Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_DEVICE_DISCONNECTED);
				} else {
					if(GarteRia.mflag){
						GarteRia.mflag=false;
					}else{
						Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_CONNECT_ERROR);
					}
				}
			}
		}
	}

	/**
	 * 关闭
	 */
	public void disconnect() {
		D.log("shutdownClient");
		// Stops receive processing and clears isRunning before interrupting threads and closing
		// the socket, so the send and read loops see the stop flag first.
		if (Hud_ReceiveLib.isRunning())
			Hud_ReceiveLib.stop();
		if (isRunning)
			isRunning = false;

		stopconnectDevice();

		if (pairDeviceThread != null) {
			pairDeviceThread.interrupt();
			pairDeviceThread = null;
		}

		if (procRevBufferThread != null) {
			procRevBufferThread.interrupt();
			procRevBufferThread = null;
		}

		if (procSendBufferThread != null) {
			procSendBufferThread.interrupt();
			procSendBufferThread = null;
		}

		if (readBufferThread != null) {
			readBufferThread.interrupt();
			readBufferThread = null;
		}

		// Closing the socket ends a read blocked in the read thread, which then leaves its loop
		// through the IOException path. The field is nulled even if closing fails.
		if (socket != null) {
			try {
				InputStream in = socket.getInputStream();
				OutputStream ou = socket.getOutputStream();
				in.close();
				ou.close();
				socket.close();
			} catch (IOException e) {
				D.log("shutdownClient Exception:" + e);
			}
			socket = null;
		}
	}

	public void pairDevice(final BluetoothDevice remoteDevice) {
		pairDeviceThread = new Thread() {
			@Override
			public void run() {
				int tryCounter = 0;

				try {
					initial();
					String address = remoteDevice.getAddress();
					D.log("pairDevice:" + address);
					Hud_Display.toast("正在与设备：" + address + "配对，请稍等......");

					// Makes up to 8 bond attempts 2.5 s apart, about 20 s at most, and stops early
					// once bonded or when GarteRia reports a disconnect or idle state. The first
					// four tries set one PIN and the last four the other.
					while (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED
							&& tryCounter < 8
							&& !GarteRia.isDisconnecting()
							&& !GarteRia.isIdleState()) {
						final String pinStr = tryCounter < 4 ? "1234" : "0000";
						ClsUtils.setPin(remoteDevice.getClass(), remoteDevice,
								pinStr);

						ClsUtils.createBond(remoteDevice.getClass(),
								remoteDevice);

						tryCounter++;
						Thread.sleep(2500L);
					}

					// Failure is reported only when all 8 tries ran out; an early stop for a
					// disconnect or idle state stays silent.
					if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED
							&& tryCounter >= 8) {
						Hud_MainMsg
								.sendMsg(Hud_MainMsg.MSG_CONNECTION_PAIR_FAILED);
					}
				} catch (Exception e) {
					// An exception thrown before the eighth try is only logged.
					if (tryCounter >= 8) {
						Hud_MainMsg
								.sendMsg(Hud_MainMsg.MSG_CONNECTION_PAIR_FAILED);
					}
					D.log("setPiN failed:" + e);
					e.printStackTrace();
				}
			}
		};
		pairDeviceThread.start();
	}

	public void unpairDevice(final BluetoothDevice remoteDevice) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					D.log("unpairDevice");
					// Runs on its own untracked thread, which disconnect does not interrupt.
					ClsUtils.removeBond(remoteDevice.getClass(), remoteDevice);
				} catch (Exception e) {
					D.log("unpairDevice.Exception:" + e);
				}
			}
		};
		thread.start();
	}

	public boolean isComRunning(){
		// True only when all three transfer threads exist, the stop flag is set and Hud_ReceiveLib
		// reports it is running. A thread that has exited but was not nulled still counts.
		if (readBufferThread == null || procRevBufferThread == null || procSendBufferThread == null ||
				isRunning  == false || !Hud_ReceiveLib.isRunning())
			return false;

		return true;
	}

	public void startCom() {
		if (isComRunning() == true) return;
		// Set before the threads start, so a disconnect that comes first is not undone by them.
		isRunning = true;

		//启动接收线程，处理接收到的数据
		procRevBufferThread = new Thread() {
			@Override
			public void run() {
				Hud_ReceiveLib.run();
			}
		};
		procRevBufferThread.start();

		//启动发送线程
		procSendBufferThread = new Thread() {
			@Override
			public void run() {
				// Both ring indices are reset when the thread starts, so anything queued before
				// startCom is dropped. Equal indices mean nothing is pending.
				Hud_ReportLib.sendAddPointer = 0;
				Hud_ReportLib.sendProcPointer = 0;

				while(isRunning)
				{
					try {
						Thread.sleep(SEND_DATA_DELAY);
					} catch (InterruptedException e) {
						Thread.interrupted();
					}

					if (Hud_ReportLib.sendProcPointer == Hud_ReportLib.sendAddPointer)
						continue;

					int startIndex = Hud_ReportLib.sendProcPointer;
					int endIndex, len;
					// When the write index has wrapped behind the read index, the pending span
					// runs to the end of the buffer and continues from index 0. With
					// MAX_SEND_BUFFER_LEN of 100, proc 90 and add 10, len is 100 - 90 + 10 = 20.
					if (Hud_ReportLib.sendProcPointer > Hud_ReportLib.sendAddPointer) {
						len  = Hud_ReportLib.MAX_SEND_BUFFER_LEN - Hud_ReportLib.sendProcPointer + Hud_ReportLib.sendAddPointer;
						endIndex = Hud_ReportLib.sendAddPointer;
					}
					else
					{
						len = Hud_ReportLib.sendAddPointer - Hud_ReportLib.sendProcPointer;
						endIndex = Hud_ReportLib.sendAddPointer;
					}

					// The read index moves only after a successful write, so a failed send is
					// retried on the next 10 ms tick.
					if (SendCommand(Hud_ReportLib.sendBuffer, startIndex, len)) {
						Hud_ReportLib.sendProcPointer = endIndex;
					}
				}
			}
		};
		procSendBufferThread.start();

		//启动读取线程，接收数据
		readBufferThread = new Thread() {
			@Override
			public void run() {
				// Each read takes up to 1024 bytes and passes the count actually read on to
				// Hud_ReceiveLib.
				byte[] buffer = new byte[1024];//默认1024
				InputStream mmInStream = null;
				while (isRunning) {
					if (socket != null && isRunning) {
						try {
							Thread.sleep(RECEIVE_DATA_DELAY);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							mmInStream = socket.getInputStream();
							int bufferLen = mmInStream.read(buffer);
							Hud_ReceiveLib.addRevBuffer(buffer, bufferLen);

						} catch (IOException e) {
							// The stream is closed here only if disconnect has not already cleared
							// the flag. Either way the thread ends, and startCom must be called
							// again to resume reading.
							try {
								if (isRunning)
									mmInStream.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							break;
						}
					} else {
						Hud_Display.toast("没有连接，请先连接设备");
						break;
					}
				}
			}
		};
		readBufferThread.start();

		Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_START_COM);
	}

	private boolean SendCommand(byte[] buffer, int pos, int len) {
		boolean ret = false;
		if (socket != null && isRunning) {
			OutputStream os = null;
			try {
				os = socket.getOutputStream();
				// A span that crosses the end of the array is copied into one contiguous array
				// before writing. For a 100-byte buffer with pos 90 and len 20, bytes 90..99 go to
				// positions 0..9, then bytes 0..9 go to positions 10..19.
				if (pos + len > buffer.length){
					byte[] cacheBuffer = new byte[len];
					System.arraycopy(buffer, pos, cacheBuffer, 0, buffer.length - pos);
					System.arraycopy(buffer, 0, cacheBuffer, buffer.length - pos, pos + len - buffer.length);
					os.write(cacheBuffer);
				}
				else
					os.write(buffer, pos, len);
				ret = true;
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
			}

		} else {
			Hud_Display.toast("没有连接，请先连接设备");
			ret = false;
		}

		return  ret;
	}
}
