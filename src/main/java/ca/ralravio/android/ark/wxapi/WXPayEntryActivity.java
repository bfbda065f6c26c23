/*
 * Activity that shows the fm layout and, when relaunched while running, stores the newest intent
 * as its current one.
 */
package ca.ralravio.android.ark.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.ark.R;

public class WXPayEntryActivity extends Activity
{
    private static final Logger3 LOGGER = LoggerFactory.getLogger(WXPayEntryActivity.class);
    

	@Override
	public void onCreate(Bundle paramBundle) {
		
		super.onCreate(paramBundle);
		setContentView(R.layout.fm);
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// Without this, getIntent keeps returning the intent that first created the activity.
		setIntent(intent);
	}

}
