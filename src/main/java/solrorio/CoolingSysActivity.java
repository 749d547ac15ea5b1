/*
 * Builds a five-row coolant-temperature report from the static Hud_OBDMsgStruct.vTemprature
 * reading and shows it in a ListView through ReportAdapter. onCreate lays out activity_report
 * through the base class. getCoolingReport then produces one map per row in display order, and the
 * list is given to a new adapter. lvReport is set only in initWidgets, which must run before the
 * adapter is attached.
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

public class CoolingSysActivity extends BaseActivity {
	private static String Backgroundknowledge = "        水温过高，容易导致部件变形，破坏各零件间的正常间隙，使零件间不能保持正常的油膜，可能会导致发动机损坏甚至报废。\r\n"+
	
			"        当水温过高报警时，应首先减速，然后把车开到路旁，不要急于关闭发动机，应暂时保持怠速运转，设法降温。过后应尽快到专门维修地点进行检修。";
	private ListView lvReport; // 检测报告的列表
	private ReportAdapter mAdapter; // 检测报告的适配器
	private List<Map<String, Object>> reportList = new ArrayList<Map<String, Object>>(); // 检测报告的数据

	@Override
	public void setTitle() {
		tvTitle.setText(getString(R.string.cooling_sys));
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_report);

		reportList = getCoolingReport();
		mAdapter = new ReportAdapter(mContext, reportList);
		lvReport.setAdapter(mAdapter);
	}

	protected void initWidgets() {
		super.initWidgets();
		lvReport = (ListView) findViewById(R.id.lv_report);
	}

	private List<Map<String, Object>> getCoolingReport() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();// 定义一个空的reportList

		Map<String, Object> map = new HashMap<String, Object>();// 检测报告中第一行的数据
		map.put("title", "水温");
		map.put("img", R.drawable.ok_pressed);
		list.add(map);

		map = new HashMap<String, Object>();// 检测报告中第二行的数据
		map.put("img", -1);
		map.put("title", "正常范围");
		// This range text is fixed and not derived from the check below, so the two must be
		// changed together.
		map.put("info", "0~105℃");
		list.add(map);

		map = new HashMap<String, Object>();// 检测报告中第三行的数据
		map.put("img", -1);
		map.put("title", "本次检测值");
		// The reading is concatenated as it is, with the unit appended.
		map.put("info", Hud_OBDMsgStruct.vTemprature + "℃");
		list.add(map);

		map = new HashMap<String, Object>();// 检测报告中第四行的数据
		map.put("img", -1);
		map.put("title", "本次检测结果");
		// Both bounds are inclusive: 0 and 105 report good cooling, while -1 or 106 report
		// abnormal cooling.
		if (Hud_OBDMsgStruct.vTemprature >= 0 && Hud_OBDMsgStruct.vTemprature <= 105)
			map.put("info", "冷却状态良好");
		else
			map.put("info", "冷却状态异常");
		list.add(map);

		map = new HashMap<String, Object>();// 检测报告中第五行的数据
		map.put("img", -1);
		map.put("title", "背景知识");
		map.put("info", Backgroundknowledge);
		list.add(map);
		return list;
	}
}
