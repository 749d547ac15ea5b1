package hud_mainactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import base.BaseActivity;

import com.example.carhud.R;

import almeRen.AlmeRen;
import almeRen.AlmeRenState;

import garteria.GarteRia;

import hud_Tools.Hud_Display;

import sortlistview.CarModelListActivity;

import telvatra.Hud_ReportLib;

import utils.AppPref;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

/**
 * Car model setting: choose the series here, the model in CarModelListActivity, then send the
 * model's id to the OBD. Hud_OBDMsgStruct answers the AT+GETVTYPE reply with AT+VTYPE.
 */
public class ModelsetActivity extends BaseActivity {
	private static final String TAG = "ModelsetActivity";
	private static final int REQUEST_CAR_MODEL = 1;

	/** One row per model of assets/carmodel.xls. */
	public static ArrayList<HashMap<String, String>> al = new ArrayList<HashMap<String, String>>();
	public static String CarSeriesName = new String("CAR_SERIES");
	public static String CarModelName = new String("CAR_MODEL");
	public static String CarIDName = new String("CAR_ID");
	public static String carSeries = "";
	public static List<String> carModelList = new ArrayList<String>();
	/** 2-char prefix then the 4-char type id; empty while no model is chosen. */
	public static String carID = "";
	public static String carIDFromOBD = "";

	private Button btnSeries;
	private Button btnModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.modelsercar);
		loadCarModelxls();
		// show the saved choice again
		carSeries = AppPref.getStringValue(AppPref.KEY_SERIES, "");
		String model = AppPref.getStringValue(AppPref.KEY_TYPE, "");
		carID = findCarID(carSeries, model);
		if (!carSeries.equals(""))
			btnSeries.setText(carSeries);
		if (!carID.equals(""))
			btnModel.setText(model);
	}

	protected void initWidgets() {
		super.initWidgets();
		btnSeries = (Button) findViewById(R.id.VehicleschoiceBtn);
		btnSeries.setOnClickListener(this);
		btnModel = (Button) findViewById(R.id.ChoosecarsBtn);
		btnModel.setOnClickListener(this);
		findViewById(R.id.SendIDToOBD).setOnClickListener(this);
	}

	/**
	 * Reads sheet 0, skips header row 0, and takes columns 0, 1 and 2 as series, model and id.
	 */
	private void loadCarModelxls() {
		AssetManager am = getAssets();
		InputStream carIS = null;
		try {
			al.clear();
			HashMap<String, String> hm = null;
			carIS = am.open("carmodel.xls");
			Workbook wb = Workbook.getWorkbook(carIS);
			Sheet sheet = wb.getSheet(0);
			int row = sheet.getRows();
			for (int i = 1; i < row; i++) {
				hm = new HashMap<String, String>();
				hm.put(CarSeriesName, sheet.getCell(0, i).getContents());
				hm.put(CarModelName, sheet.getCell(1, i).getContents());
				hm.put(CarIDName, sheet.getCell(2, i).getContents());
				al.add(hm);
			}
			wb.close();
		} catch (Exception e1) {
			Log.e(TAG, "Loading carmodel Error :" + e1);
			e1.printStackTrace();
		}
	}

	private String findCarID(String series, String model) {
		for (HashMap<String, String> hm : al) {
			if (hm.get(CarSeriesName).equals(series) && hm.get(CarModelName).equals(model))
				return hm.get(CarIDName);
		}
		return "";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.VehicleschoiceBtn:
			chooseSeries();
			break;
		case R.id.ChoosecarsBtn:
			if (carSeries.equals("")) {
				Hud_Display.toast(getString(R.string.please_str_vehicle_serie_first));
			} else {
				startActivityForResult(new Intent(this, CarModelListActivity.class), REQUEST_CAR_MODEL);
			}
			break;
		case R.id.SendIDToOBD:
			if (!GarteRia.isConnected()) {
				Hud_Display.toast("设备未连接，请先建立连接再发送命令！");
			} else if (carID.equals("")) {
				Hud_Display.toast(getString(R.string.please_str_vehicle_model));
			} else {
				// ask the OBD for its type first; the reply decides whether AT+VTYPE is sent
				AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_TRANS_OBD_CMD);
				Hud_ReportLib.SendOBDCmdToHud("AT+GETVTYPE\r\n");
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Lists the distinct series; a new series clears the model choice.
	 */
	private void chooseSeries() {
		final List<String> seriesList = new ArrayList<String>();
		for (HashMap<String, String> hm : al) {
			String s = hm.get(CarSeriesName);
			if (!s.equals("") && !seriesList.contains(s))
				seriesList.add(s);
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.please_str_vehicle_serie)
				.setItems(seriesList.toArray(new String[seriesList.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						carSeries = seriesList.get(which);
						AppPref.setStringValue(AppPref.KEY_SERIES, carSeries);
						AppPref.setStringValue(AppPref.KEY_TYPE, "");
						carID = "";
						btnSeries.setText(carSeries);
						btnModel.setText(R.string.please_str_vehicle_model);
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAR_MODEL && resultCode == RESULT_OK && data != null) {
			String model = data.getStringExtra(CarModelListActivity.EXTRA_CAR_TYPE);
			carID = findCarID(carSeries, model);
			AppPref.setStringValue(AppPref.KEY_TYPE, model);
			btnModel.setText(model);
		}
	}

	@Override
	public void setTitle() {
		tvTitle.setText(getString(R.string.vehicle_type));
	}
}
