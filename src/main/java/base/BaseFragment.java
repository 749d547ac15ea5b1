/*
 * Supplies shared header behaviour for the app's fragments. onCreateView(…, layoutId) inflates the
 * layout only for the "h2" device type and wires the status, brightness and about buttons to
 * onClick. The brightness button opens a popup whose up and down rows send brightness commands
 * through Hud_ReportLib, after connection and upgrade checks. The status button follows the same
 * return-to-ConnectActivity path as BaseActivity and also cancels a running search. A
 * connection-state receiver is registered only between onResume and onPause, and the status button
 * is repainted on each resume.
 */
package base;

import about.About_Adayo_Hud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.example.carhud.R;

import constant.GlobalVariables;

import hud_Tools.Hud_Display;

import pritevex.ConnectActivity;

import telvatra.Hud_BrightnessAdjustment;
import telvatra.Hud_ReportLib;

import garteria.GarteRia;
import garteria.Hud_MainMsg;

import utils.ActivityStackManager;
import utils.LogUtils;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "BaseFragment";

	protected Button btnBrightness;
	protected Button btnAbout;
	protected Button btnConnectState;
	protected TextView tvTitle;
	private RelativeLayout brightnessUp_ly;
	private RelativeLayout brightnessDown_ly;

	/**
	 * This overload takes the layout id, so subclasses must call it from their own onCreateView.
	 * For any device type other than "h2", including "h4", nothing is inflated, null is returned
	 * and the button fields stay null.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int layoutId) {
		View mView = null;
		Log.i(TAG, "onCreateView");
		if (GlobalVariables.sDeviceType.equals("h2")) {
			Log.i(TAG, "onCreateView  H2");
			mView = inflater.inflate(layoutId, container, false);
			btnConnectState = (Button) mView.findViewById(R.id.btn_status);
			if (btnConnectState != null)
				btnConnectState.setOnClickListener(this);

			btnBrightness = (Button) mView.findViewById(R.id.btn_brightness);
			if (btnBrightness != null)
				btnBrightness.setOnClickListener(this);

			btnAbout = (Button) mView.findViewById(R.id.btn_about);
			if (btnAbout != null)
				btnAbout.setOnClickListener(this);

			tvTitle = (TextView) mView.findViewById(R.id.tv_title);
			if (tvTitle != null) {
				Log.i(TAG, "onCreateView tvTitle");
				tvTitle.setText(getString(R.string.about));
			}

		} else if (GlobalVariables.sDeviceType
				.equals("h4")) {

		}

		return mView;
	}

	/**
	 * Registered on the host activity in onResume and removed in onPause, so it repaints the
	 * button only while the fragment is resumed.
	 */
	private final BroadcastReceiver mBaseFragmentBtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("garteria.ACTION_HUD_CONNECTION_STATE_CHANGED".equals(action)) {
				if (GarteRia.isConnected()) {
					Log.i(TAG, "Connected");
					if (btnConnectState != null)
						btnConnectState
								.setBackgroundResource(R.drawable.connect_selector);
				} else {
					Log.i(TAG, "Disconnected");
					if (btnConnectState != null)
						btnConnectState
								.setBackgroundResource(R.drawable.disconnect_new_selector);
				}
			}
		}
	};

	private IntentFilter makeBaseFragIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("garteria.ACTION_HUD_CONNECTION_STATE_CHANGED");
		return intentFilter;
	}

	/**
	 * Called on every onResume, before the status button is refreshed.
	 */
	public abstract void setFragmentTitle();

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_back:
			Intent i_back = new Intent();
			i_back.setAction("com.adayome.demo.WifiActivity.back");
			getActivity().sendBroadcast(i_back);
			LogUtils.i("BaseFragment btn_back");
		case R.id.btn_brightness:
			LogUtils.i("------btn_brightness");
			// A new PopupWindow is built on each click. It holds the brightness layout at
			// wrap-content size and is shown centred. v.findViewById returns v itself, since v
			// carries that id, so the button only supplies the window for showAtLocation.
			LayoutInflater brightness_layoutInflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 创建PopupWindow新实例布局
			View Brightnessview = brightness_layoutInflater.inflate(
					R.layout.brightness, null);
			final PopupWindow msBPopupWindow = new PopupWindow(Brightnessview,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// 设置要显示的view
			msBPopupWindow.showAtLocation(
					(View) v.findViewById(R.id.btn_brightness),
					Gravity.CENTER, 0, 0);
			// 设置这三项可以让popupwindow自己主动获取焦点,点击屏幕外部消失
			msBPopupWindow.setTouchable(true);
			Brightnessview.setFocusableInTouchMode(true);
			msBPopupWindow.setOutsideTouchable(true);
			brightnessUp_ly = (RelativeLayout) Brightnessview
					.findViewById(R.id.bt_brightness_up);
			// The up and down rows each check the connection and upgrade state at click time, so
			// an open popup still refuses to send after a disconnect or while an upgrade runs.
			brightnessUp_ly.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!GarteRia.isConnected()) {
						Hud_Display.toast("设备未连接，请先建立连接再发送命令！");
					} else if (GarteRia.isUpgrading()) {
						Hud_Display.toast("正在升级，请勿发送命令！");
					} else {
						Hud_ReportLib
								.SendBrightnessAdjCmdToHud(Hud_BrightnessAdjustment.BRIGHTNESS_ADJUSTMENT_UP);
					}

				}
			});

			brightnessDown_ly = (RelativeLayout) Brightnessview
					.findViewById(R.id.bt_brightness_down);
			brightnessDown_ly.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!GarteRia.isConnected()) {
						Hud_Display.toast("设备未连接，请先建立连接再发送命令！");
					} else if (GarteRia.isUpgrading()) {
						Hud_Display.toast("正在升级，请勿发送命令！");
					} else {
						Hud_ReportLib
								.SendBrightnessAdjCmdToHud(Hud_BrightnessAdjustment.BRIGHTNESS_ADJUSTMENT_DOWN);
					}
				}
			});
			// A touch closes the popup when it arrives as ACTION_OUTSIDE, or when it is a down
			// event outside the popup's stored width and height. Any other touch is passed to the
			// layout's own onTouchEvent, and that result is returned.
			Brightnessview.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = true;
					int height = msBPopupWindow.getHeight();
					int width = msBPopupWindow.getWidth();
					int x = (int) event.getX();
					int y = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_DOWN
							&& (x < 0 || x >= width || y < 0 || y >= height)) {
						msBPopupWindow.dismiss();
						// 如果触摸位置在窗口外面则销毁
					} else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						msBPopupWindow.dismiss();
					} else {
						result = Brightnessview.onTouchEvent(event);
					}
					return result;
				}
			});
			// 刷新状态
			msBPopupWindow.update();
			
			break;
		// Unlike BaseActivity, the not-connected path first cancels any search in progress before
		// returning to ConnectActivity.
		case R.id.btn_status:
			LogUtils.i("--BaseFragment extends Fragment implements OnClickListener--btn_status"
					+ GlobalVariables.sIsConnect);
			LogUtils.i("GarteRia.isConnected() "
					+ GarteRia.isConnected());
			// While connected, nothing happens unless GlobalVariables.sIsConnect is also set.
			if (GarteRia.isConnected()) {
				if (GlobalVariables.sIsConnect) {
					// disconnect from the HUD
					Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_DISCONNECT_DEVICE);
					Intent mIntent = new Intent(getActivity(),
							ConnectActivity.class);
					mIntent.putExtra("connect_status_changed", "break");

					// Fragment.startActivity(Intent) launches through the host activity.
					startActivity(mIntent);
					GlobalVariables.sIsConnect = false;
					GlobalVariables.firstFlag = false;
					GlobalVariables.bAutoConnect = false;

					ActivityStackManager.getInstance().finishAllActivity();
				}
			} else {
				// cancel an ongoing search
				if (GarteRia.isSearching())
					Hud_MainMsg
							.sendMsg(Hud_MainMsg.MSG_CONNECTION_CANCEL_SEARCH);

				Intent mIntent = new Intent(getActivity(), ConnectActivity.class);
				mIntent.putExtra("connect_status_changed", "break");
				startActivity(mIntent);

				GlobalVariables.sIsConnect = false;
				GlobalVariables.firstFlag = false;
				GlobalVariables.bAutoConnect = false;

				ActivityStackManager.getInstance().finishAllActivity();
			}
			break;
		case R.id.btn_about:
			LogUtils.i("------btn_about");
			// Uses the Class overload below.
			startActivity(About_Adayo_Hud.class);

			break;
		default:
			break;

		}
	}

	/**
	 * Builds the intent from the host activity, so the fragment must be attached when this is
	 * called.
	 */
	protected void startActivity(Class<?> cls) {
		Intent intent = new Intent(getActivity(), cls);
		startActivity(intent);
	}

	public void onResume() {
		super.onResume();

		setFragmentTitle();
		setConnectedState();

		// The host activity owns the registration. Pairing it with the unregister in onPause keeps
		// them balanced across repeated resume and pause cycles.
		getActivity().registerReceiver(mBaseFragmentBtReceiver,
				makeBaseFragIntentFilter());

		StatService.onResume(this);
	}

	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mBaseFragmentBtReceiver);

		StatService.onPause(this);
	}

	public void onDestory() {

	}

	/**
	 * Uses the same mapping as the receiver; it runs on each resume so the button is correct
	 * before any broadcast arrives.
	 */
	private void setConnectedState() {
		if (btnConnectState != null) {
			if (GarteRia.isConnected())
				btnConnectState
						.setBackgroundResource(R.drawable.connect_selector);
			else
				btnConnectState
						.setBackgroundResource(R.drawable.disconnect_new_selector);
		}
	}

}
