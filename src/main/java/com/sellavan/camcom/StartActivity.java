/*
 * Shows the start screen and routes its two tap targets: the start button opens CamcomActivity
 * with the display's pixel height as the "display_height" extra, and a tap anywhere on the bottom
 * layout opens AboutActivity.
 */
package com.sellavan.camcom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

public class StartActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start);

		findViewById(R.id.startButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// CamcomActivity picks its layout from the display's height in pixels.
				Intent intent = new Intent(StartActivity.this, CamcomActivity.class);
				intent.putExtra("display_height", getWindowManager().getDefaultDisplay().getHeight());
				startActivity(intent);
			}
		});

		findViewById(R.id.bottomLayout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(StartActivity.this, AboutActivity.class));
			}
		});
	}
}
