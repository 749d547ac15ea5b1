/*
 * Shows the diagnostic trouble codes currently listed in Hud_OBDMsgStruct.OBDDTCList, each joined
 * with the description and category it has in the static al_dtc table. onCreate lays out
 * dtc_report, then bindDTC matches every active code against every table entry and wraps each
 * match in a DTCModel. It hands that list to DTCAdapter, which fills dtc_row views through a
 * ViewHolder. dtclist is set only in initWidgets, so that must have run before bindDTC attaches
 * the adapter.
 */
package solrorio;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import base.BaseActivity;

import com.example.carhud.R;

import almeRen.Hud_OBDMsgStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DTCListActivity extends BaseActivity {
	private final static String TAG = "DTCListActivity";

	/**
	 * Lookup table of code entries. Each map must hold non-null values under DtcIndexName,
	 * DtcDescName and DtcCategoryName, because bindDTC copies them with new String, which throws
	 * NullPointerException on null.
	 */
	public static ArrayList<HashMap<String, String>> al_dtc = new ArrayList<HashMap<String, String>>();
	public static String DtcIndexName = new String("DTC_INDEX");
	public static String DtcDescName = new String("DTC_DESC");
	public static String DtcCategoryName = new String("DTC_CATEGORY");
	public static List<String> DtcIndexList = new ArrayList<String>(); // 存储去除重复后的error code

	public static String dtctest1 = new String("P0010");
	public static String dtctest2 = new String("P3497");
	private ListView dtclist = null;
	public String dtc_index = new String();
	public String dtc_desc = new String();
	public String dtc_category = new String();
	// 存储dtc相关的数据
	private List<DTCModel> DTCDateList = new ArrayList<DTCModel>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.dtc_report);
		
		bindDTC();
	}

	protected void initWidgets() {
		super.initWidgets();
		dtclist = (ListView) findViewById(R.id.dtc_list);
	}
	
	/**
	 * Nested scan whose cost is active codes times table entries. An active code produces a row
	 * for every table entry whose index equals it, is non-empty and is absent from DtcIndexList,
	 * so a code listed twice in OBDDTCList gives two rows.
	 */
	private void bindDTC() {

		// Cleared first so that a repeated bind does not append to the rows left by an earlier
		// call.
		DTCDateList.clear();

		int len = al_dtc.size();	// ArrayList: al_dtc
		
		int dtc_cnt = Hud_OBDMsgStruct.OBDDTCList.size();
		Log.i(TAG, "------------>DTC CNT" + dtc_cnt);
		for (int j = 0; j < dtc_cnt; j++) {
			String DTCStr = Hud_OBDMsgStruct.OBDDTCList.get(j);
			Log.i(TAG, "DTC Ative " + DTCStr);		
			for (int i = 0; i < len; i++) {

				String dtcIndex = new String(al_dtc.get(i).get(DtcIndexName));

				if (!dtcIndex.equals("") && !DtcIndexList.contains(dtcIndex)  && dtcIndex.equals(DTCStr) ) {
					String str_desc = new String(al_dtc.get(i).get(DtcDescName));
					String str_category = new String(al_dtc.get(i).get(
							DtcCategoryName));

					Log.i(TAG, "DTC:" + dtcIndex + "desc:" + str_desc
							+ "category:" + str_category);

					DTCModel dtcModel = new DTCModel();
					dtcModel.setDTC(dtcIndex);
					dtcModel.setDesc(str_desc);
					dtcModel.setCategoryc(str_category);

					DTCDateList.add(dtcModel);
				}

			}
		}
		dtclist.setAdapter(new DTCAdapter(this, DTCDateList));
	}

	/**
	 * Builds models that hold only the code, so their description and category stay null.
	 */
	private List<DTCModel> filledData(String[] date) {
		List<DTCModel> mdtcList = new ArrayList<DTCModel>();

		for (int i = 0; i < date.length; i++) {
			DTCModel dtcModel = new DTCModel();
			dtcModel.setDTC(date[i]);
			mdtcList.add(dtcModel);
		}

		return mdtcList;
	}

	class DTCAdapter extends BaseAdapter {
		private LayoutInflater infater = null;
		private Context context;
		private List<DTCModel> resInfo;
		private DTCModel res;

		public DTCAdapter(Context context, List<DTCModel> resInfo) {
			this.context = context;
			this.resInfo = resInfo;
			infater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return resInfo.size();
		}

		/**
		 * Returns the position itself, not the DTCModel at that position.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row is reused only when it carries a ViewHolder tag; otherwise a fresh
			// dtc_row is inflated and tagged, so later calls skip the findViewById lookups.
			if (null != convertView && null != convertView.getTag()) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = infater.inflate(R.layout.dtc_row, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			res = resInfo.get(position);
			holder.dtc_id.setText(res.dtc);
			holder.dtc_desc.setText(res.desc);
			holder.dtc_category.setText(res.category);
			return convertView;
		}
	}

	/**
	 * Each setter stores its value with a display label in front, e.g. setDTC("P0010") stores
	 * "故障码:P0010", so the getters and the adapter return labelled text rather than the raw value.
	 */
	class DTCModel {
		private String dtc;
		private String desc;
		private String category;

		public String getDTC() {
			return dtc;
		}

		public void setDTC(String dtc) {
			this.dtc = "故障码:" + dtc;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = "定义:" + desc;
		}

		public String getCategory() {
			return category;
		}

		public void setCategoryc(String category) {
			this.category = "范畴:" + category;
		}
	}

	class ViewHolder {
		TextView dtc_id;
		TextView dtc_desc;
		TextView dtc_category;

		public ViewHolder(View view) {
			this.dtc_id = (TextView) view.findViewById(R.id.tx_dtc_ID);
			this.dtc_desc = (TextView) view.findViewById(R.id.tx_dtc_desc);
			this.dtc_category = (TextView) view
					.findViewById(R.id.tx_dtc_category);
		}
	}
	@Override
	public void setTitle() {
		tvTitle.setText(getString(R.string.diagnose_fault_sys));
	}
}
