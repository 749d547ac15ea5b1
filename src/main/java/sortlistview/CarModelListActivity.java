/*
 * Shows the car models of the currently selected series in a ListView sorted by pinyin and returns
 * the tapped model name to the calling activity. initViews reads rows from ModelsetActivity.al,
 * keeps only non-empty, unique model names whose series equals ModelsetActivity.carSeries, and
 * stores them in the shared ModelsetActivity.carModelList. filledData then wraps each name in a
 * SortModel with a section letter, and the list is sorted with PinyinComparator before SortAdapter
 * displays it. characterParser must be set before filledData runs, because filledData uses it for
 * every name.
 */
package sortlistview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import base.BaseActivity;

import com.example.carhud.R;

import debug.LOG;

import hud_Tools.Debug;

import hud_mainactivity.ModelsetActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CarModelListActivity extends BaseActivity {
	static LOG L = new LOG(true, "CarModelListActivity");
	Debug D = new Debug(true, this.getClass().getSimpleName());

	public static String EXTRA_CAR_TYPE = "car_typehh";
	private SortAdapter adapter;
	private ListView carmodelListView;
	private List<SortModel> SourceDateList;
	
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	private CharacterParser characterParser;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.layout.carmodel_list_filter);
		// Any exception from initViews is only logged, so the activity stays open with whatever
		// views were set up before the failure.
		try {
        	initViews();
        	
        } catch (Exception e) {
        	D.log("initViews_Exception:"+e);
        }
	}


	private void initViews() {
		//实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		
		pinyinComparator = new PinyinComparator();

		carmodelListView = (ListView) findViewById(R.id.carmodel);
		

		// The listener reads adapter when a row is tapped, so it uses the adapter assigned further
		// down in this method.
		carmodelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				L.w("huihui22hh ");
				// position indexes the adapter built from the sorted SourceDateList, so the tapped
				// row maps to the sorted entry rather than to the order in al.
				String itemcarmodel = new String(((SortModel) adapter.getItem(position)).getName());
				L.w(itemcarmodel);
				
				Intent intent = new Intent();
				intent.putExtra(EXTRA_CAR_TYPE, itemcarmodel);
				// The caller gets RESULT_OK and can read the chosen model name under
				// EXTRA_CAR_TYPE.
				setResult(RESULT_OK, intent);
				finish();
				L.w("huihui_GarteRia.isConnected_carID="+ ModelsetActivity.carID);
				L.w("huihui22222 ");
			}
		});

		// 去掉重复项
		int len = ModelsetActivity.al.size();		
		// The shared list is emptied first so that models from an earlier run or another series
		// are not carried over.
		ModelsetActivity.carModelList.clear();
		// store the car models of the selected series to carModelList
		for (int i = 0; i < len; i++) {
			// Each row is looked up by the CarModelName key. For example, rows (X, S1), (X, S1),
			// (Y, S2) with carSeries S1 give carModelList = [X]: the second X is a duplicate and Y
			// belongs to another series.
			String str = new String(ModelsetActivity.al.get(i).get(ModelsetActivity.CarModelName));
			// skip empty and duplicate items and keep only the selected series
			if (!str.equals("") && !ModelsetActivity.carModelList.contains(str)		
					&& ModelsetActivity.al.get(i).get(ModelsetActivity.CarSeriesName).equals(ModelsetActivity.carSeries)){
				ModelsetActivity.carModelList.add(str);
				L.w("huihui2ttttt str" + str);
			}
		}
		// The name array keeps carModelList order and is sorted only afterwards.
		SourceDateList = filledData(ModelsetActivity.carModelList.toArray(new String[ModelsetActivity.carModelList.size()]));
		// 根据a-z进行排序源数据
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new SortAdapter(this, SourceDateList);
		carmodelListView.setAdapter(adapter);

	}



	/**
	 * 为ListView填充数据
	 */
	private List<SortModel> filledData(String[] date) {
		List<SortModel> mSortList = new ArrayList<SortModel>();
		
		L.w("huihuifilledData CarModelListActivity");

		// Each name gets exactly one SortModel. If the pinyin of the name starts with "b", its
		// section letter is "B". If the first character of the pinyin string is not A–Z, for
		// example a digit, the name is grouped under "#".
		for (int i = 0; i < date.length; i++) {
			SortModel sortModel = new SortModel();
			sortModel.setName(date[i]);
			// 汉字转换成拼音
			String selling = characterParser.getSelling(date[i]);			
			String sortString = selling.substring(0, 1).toUpperCase();
	        
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}

			mSortList.add(sortModel);
		}
		return mSortList;

	}

	

	@Override
	public void setTitle() {
		tvTitle.setText(getString(R.string.vehicle_type));
	}
}
