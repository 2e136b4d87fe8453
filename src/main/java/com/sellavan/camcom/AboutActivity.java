/*
 * Shows an about screen with no title bar and fills one text view with "v" followed by the
 * installed package's version name.
 */
package com.sellavan.camcom;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.about);


		TextView tv = (TextView)findViewById(R.id.tr10);
		tv.setText("v"+getVer());
	}
	
	/**
	 * Looks up this app's own package info. If the lookup fails, the stack trace is printed and
	 * the empty string is returned, so the label reads just "v".
	 */
	private String getVer(){
		PackageManager manager = getPackageManager();  
		String ver = "";  
		try {  
			//获取包的信息  
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);  
			ver = ver + info.versionName;  
		} catch (NameNotFoundException e) {  
			e.printStackTrace();  
		} 
		return ver;
	}
}
