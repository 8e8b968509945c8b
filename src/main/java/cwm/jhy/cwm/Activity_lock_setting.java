/*
 * Lock-settings menu that opens Activity_lock with a "type" extra selecting its job. onCreate
 * applies the shared theme and skin preferences to this screen's toolbar and background. A single
 * click handler routes the back, change-PIN and clear-PIN buttons, as well as any other view wired
 * to it.
 */
package cwm.jhy.cwm;

import app.book.StoragePaths;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

public class Activity_lock_setting extends AppCompatActivity
	{
		private void applyThemeAndSkin()
		{
			SharedPreferences pref = getSharedPreferences("ThemeColor", MODE_PRIVATE);
			int themeColor = pref.getInt("ThemeColor", getResources().getColor(R.color.colorPrimary_pink));
			Toolbar toolbar = findViewById(R.id.lockset_toolbar);
			toolbar.setBackgroundColor(themeColor);
			View rootLayout = findViewById(R.id.lock_setting_rootlayout);
			if (pref.getBoolean("IsSkin", false))
			{
				toolbar.setBackgroundResource(R.color.backgurand_btm);
				int backgroundBitmap = pref.getInt("BackgroundBitmap", 1);
				switch (backgroundBitmap)
				{
					case 1:
						rootLayout.setBackgroundResource(R.drawable.background_skin1);
						break;
					case 2:
						rootLayout.setBackgroundResource(R.drawable.background_skin2);
						break;
					default:
					{
						Drawable drawable = Drawable.createFromPath(new File(StoragePaths.cwmDir() + "background.png").toString());
						if (drawable != null)
							rootLayout.setBackground(drawable);
						else
							rootLayout.setBackgroundResource(R.drawable.background_skin1);
					}
				}
			}
			else
				toolbar.setBackgroundColor(themeColor);
		}
		
		/**
		 * The intent is built before the switch so that every branch that starts the lock screen
		 * shares it.
		 */
		public void lockset_button_onclick(View view)
		{
			Intent intent = new Intent();
			intent.setClass(this, Activity_lock.class);
			switch(view.getId())
			{
				case R.id.lockset_back:
					finish();
					break;
				case R.id.lockset_button_changekey:
					// No break: execution falls through into default, which starts the lock screen
					// with type 1 (change PIN).
					intent.putExtra("type", 1);
				default:
					// Other views start the lock screen without "type". Activity_lock then unlocks
					// or creates a PIN, depending on whether one is already set.
					startActivity(intent);
					break;
				case R.id.lockset_button_close:
					intent.putExtra("type", 2);
					startActivity(intent);
					// This menu closes after the clear-PIN screen starts, so returning from it
					// doesn't show the menu again.
					finish();
					break;
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			setContentView(R.layout.activity_lock_setting);
			applyThemeAndSkin();
		}
	}
