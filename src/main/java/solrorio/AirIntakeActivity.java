/*
 * Builds a four-row throttle-opening report from the static Hud_OBDMsgStruct.Valve reading and
 * shows it in a ListView through ReportAdapter. onCreate lays out activity_report through the base
 * class. getAirIntakeReport then builds one map per row in display order, and the list goes to a
 * new adapter. lvReport is assigned only in initWidgets, so that must have run before onCreate
 * attaches the adapter.
 */
package solrorio;

import android.os.Bundle;
import android.widget.ListView;

import base.BaseActivity;

import com.example.carhud.R;

import almeRen.Hud_OBDMsgStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AirIntakeActivity extends BaseActivity {
	/**
	 * Fixed advice text shown as the info of the last report row; the \r\n breaks keep each tip on
	 * its own line.
	 */
	private static String Backgroundknowledge = "        节气门的积碳容易造成怠速低、怠速发抖、各种附属装置的提速均失灵、收油灭车、尾气超标、费油等问题\r\n"
			+"        下面介绍几个减少、预防、清除积碳的方法：\r\n" +"        1.加注高质量的燃油\r\n"
			+"        2.不要长时间怠速行驶\r\n" +"        3.多跑高速，尽量提高手挡车的换挡速度\r\n"
			+"        4.使用燃油清洁清洗添加剂\r\n" +"        5.拆机清洗\r\n";
	private ListView lvReport; // 检测报告的列表
	private ReportAdapter mAdapter; // 检测报告的适配器
	private List<Map<String, Object>> reportList = new ArrayList<Map<String, Object>>(); // 检测报告的数据

	@Override
	public void setTitle() {
		tvTitle.setText(getString(R.string.air_intake_sys));
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_report);

		reportList = getAirIntakeReport();
		mAdapter = new ReportAdapter(mContext, reportList);
		lvReport.setAdapter(mAdapter);
	}

	protected void initWidgets() {
		super.initWidgets();
		lvReport = (ListView) findViewById(R.id.lv_report);
	}

	private List<Map<String, Object>> getAirIntakeReport() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();// 定义一个空的reportList

		Map<String, Object> map = new HashMap<String, Object>();// 检测报告中第一行的数据
		map.put("title", "节气门开度");
		map.put("img", R.drawable.ok_pressed);
		list.add(map);

		map = new HashMap<String, Object>();// 检测报告中第二行的数据
		// Detail rows carry -1 under img, while only the header row carries a drawable id.
		map.put("img", -1);
		map.put("title", "本次检测值");
		map.put("info", Hud_OBDMsgStruct.Valve + "%");
		list.add(map);

		map = new HashMap<String, Object>();// 检测报告中第三行的数据
		map.put("img", -1);
		map.put("title", "本次检测结果");
		// Valve counts as normal only in the range above 0 up to and including 100: 50 gives the
		// normal text, while 0 or 101 both give the abnormal text.
		if (Hud_OBDMsgStruct.Valve > 0) {
			if (Hud_OBDMsgStruct.Valve <= 100)
				map.put("info", "节气门开度正常");
			else
				map.put("info", "节气门开度异常");
		} else
			map.put("info", "节气门开度异常");
		list.add(map);

		map = new HashMap<String, Object>();// 检测报告中第四行的数据
		map.put("img", -1);
		map.put("title", "背景知识");
		map.put("info", Backgroundknowledge);
		list.add(map);
		return list;
	}
}
