// Stand-in for the Pgyer SDK's feedback dialog (com.pgyersdk.feedback), written for this project:
// the SDK is not served by any package registry. Sent feedback is kept in memory (getFeedbacks).
package com.pgyersdk.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pgyersdk.views.PgyerDialog;

import java.util.ArrayList;
import java.util.List;

public class PgyFeedback {
	private static PgyFeedback instance;
	private static final List<String> feedbacks = new ArrayList<String>();

	public static synchronized PgyFeedback getInstance() {
		if (instance == null)
			instance = new PgyFeedback();
		return instance;
	}

	/** The feedback texts sent so far, oldest first. */
	public static List<String> getFeedbacks() {
		return feedbacks;
	}

	public void show(final Activity activity, String appId) {
		// The appId argument is not used in this stub, whereas Pgyer's SDK files the feedback
		// under that app.
		TextView title = new TextView(activity);
		title.setText("意见反馈");
		title.setPadding(24, 24, 24, 24);
		title.setTextSize(18);
		title.setBackgroundColor(Color.parseColor(PgyerDialog.getDialogTitleBackgroundColor()));
		title.setTextColor(Color.parseColor(PgyerDialog.getDialogTitleTextColor()));
		final EditText input = new EditText(activity);
		input.setHint("请输入您的意见或建议");
		new AlertDialog.Builder(activity)
				.setCustomTitle(title)
				.setView(input)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString().trim();
						if (text.length() == 0) {
							Toast.makeText(activity, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
							return;
						}
						feedbacks.add(text);
						Toast.makeText(activity, "反馈已发送，谢谢！", Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
}
