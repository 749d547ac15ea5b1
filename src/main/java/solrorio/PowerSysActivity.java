/*
 * Builds a five-row battery-voltage report from the static Hud_OBDMsgStruct.BVol reading and shows
 * it in a ListView through ReportAdapter. onCreate lays out activity_report through the base
 * class. getPowerReport then returns one map per row in display order, and a new adapter receives
 * the list. lvReport is assigned only in initWidgets, which must run before the adapter is set.
 */
package solrorio;

import android.os.Bundle;
import android.widget.ListView;

import base.BaseActivity;

import com.example.carhud.R;

import almeRen.Hud_OBDMsgStruct;

import hud_Tools.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerSysActivity extends BaseActivity {
	private static String Backgroundknowledge = "        蓄电池电量不足，将会为汽车的正常使用带来严重影响。首要的影响就是导致汽车无法启动。长时间不使用汽车可能会导致蓄电池电压降低，建议确保稳定的用车时间。如果蓄电池电压过低，建议更换电池。";
	private ListView lvReport; // 检测报告的列表
	private ReportAdapter mAdapter; // 检测报告的适配器
	private List<Map<String, Object>> reportList = new ArrayList<Map<String, Object>>(); // 检测报告的数据
	Debug D=new Debug(true,getClass().getSimpleName());
	@Override
	public void setTitle() {
		tvTitle.setText(getString(R.string.power_system));
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_report);
		reportList = getPowerReport();
		mAdapter = new ReportAdapter(mContext, reportList);
		lvReport.setAdapter(mAdapter);
		
	}

	protected void initWidgets() {
		super.initWidgets();
		lvReport = (ListView) findViewById(R.id.lv_report);
	}

	private List<Map<String, Object>> getPowerReport() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();// 定义一个空的reportList

		Map<String, Object> map = new HashMap<String, Object>();// 检测报告中第一行的数据
		map.put("title", "蓄电池电压");
		map.put("img", R.drawable.ok_pressed);
		list.add(map);

		map = new HashMap<String, Object>();// 检测报告中第二行的数据
		map.put("img", -1);
		map.put("title", "正常范围");
		// Fixed text that has to be kept in step by hand with the 10 and 15 bounds in the result
		// check below.
		map.put("info", "10~15");
		list.add(map);

		map = new HashMap<String, Object>();// 检测报告中第三行的数据
		map.put("img", -1);
		map.put("title", "本次检测值");
		map.put("info", Hud_OBDMsgStruct.BVol + "V");
		list.add(map);

		map = new HashMap<String, Object>();// 检测报告中第四行的数据
		map.put("img", -1);
		map.put("title", "本次检测结果");
		// Readings of zero or below are abnormal, below 10 is low, above 15 is abnormal, and 10 to
		// 15 inclusive is normal: 0 gives abnormal, 12 gives normal and 16 gives abnormal.
		if (Hud_OBDMsgStruct.BVol > 0) {
			if(Hud_OBDMsgStruct.BVol < 10)
				map.put("info", "电压偏低");
			else
				if(Hud_OBDMsgStruct.BVol > 15)
					map.put("info", "电压异常");
				else
					map.put("info", "电压正常");
		} else
			map.put("info", "电压异常");
		list.add(map);

		map = new HashMap<String, Object>();// 检测报告中第五行的数据
		map.put("img", -1);
		map.put("title", "背景知识");
		map.put("info", Backgroundknowledge);
		list.add(map);
		return list;
	}
}
