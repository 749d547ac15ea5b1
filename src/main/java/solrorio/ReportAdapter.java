package solrorio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.carhud.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of a report: "title", optional "info", and "img" (a drawable id, or -1 for no icon).
 */
public class ReportAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> list;

	public ReportAdapter(Context context, List<Map<String, Object>> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.report_item, parent, false);
		ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_dtc_icon);
		TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_dtc_title);
		TextView tvInfo = (TextView) convertView.findViewById(R.id.tv_dtc_info);
		Map<String, Object> map = list.get(position);

		tvTitle.setText((String) map.get("title"));
		Object info = map.get("info");
		if (info != null) {
			tvInfo.setVisibility(View.VISIBLE);
			tvInfo.setText(info.toString());
		} else {
			tvInfo.setText("");
			tvInfo.setVisibility(View.GONE);
		}
		Object img = map.get("img");
		if (img != null && (Integer) img != -1) {
			ivIcon.setVisibility(View.VISIBLE);
			ivIcon.setImageResource((Integer) img);
		} else {
			ivIcon.setVisibility(View.GONE);
		}
		return convertView;
	}
}
