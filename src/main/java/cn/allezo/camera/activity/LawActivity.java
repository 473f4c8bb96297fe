/*
 * Shows the user agreement screen from its layout, with the law title in the bar and a back button
 * that closes the activity.
 */
package cn.allezo.camera.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.allezo.cameradv.R;

/**
 * 用户协议: the agreement text in a ScrollView.
 */
public class LawActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_law);
		((TextView) findViewById(R.id.titile)).setText(R.string.law_title);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
