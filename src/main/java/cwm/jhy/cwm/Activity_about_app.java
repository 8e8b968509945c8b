/*
 * Shows the app's name, author and version on a themed screen. onCreate inflates the layout and
 * first calls applyThemeAndSkin, which reads the shared "ThemeColor" preferences to colour the
 * toolbar or apply a background skin. It then fills three text views, taking the version from
 * getAppPackageInfo.
 */
package cwm.jhy.cwm;

import app.book.StoragePaths;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;

	public class Activity_about_app extends AppCompatActivity
	{
		/**
		 * Looks up this app's own package info; if the lookup throws, the stack trace is printed
		 * and null is returned.
		 */
		public static PackageInfo getAppPackageInfo(Context context)
		{
			PackageInfo packageInfo = null;
			try
			{
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return packageInfo;
		}
		/**
		 * With "IsSkin" off, the toolbar gets the saved theme colour (pink by default). With it
		 * on, the toolbar gets a fixed colour and "BackgroundBitmap" picks the root background: 1
		 * and 2 are built-in skins, and any other value loads background.png from
		 * StoragePaths.cwmDir(), falling back to skin 1 when that file can't be decoded.
		 */
		private void applyThemeAndSkin()
		{
			SharedPreferences pref = getSharedPreferences("ThemeColor", MODE_PRIVATE);
			int themeColor = pref.getInt("ThemeColor", getResources().getColor(R.color.colorPrimary_pink));
			Toolbar toolbar = findViewById(R.id.about_toolbar);
			toolbar.setBackgroundColor(themeColor);
			View rootLayout = findViewById(R.id.about_rootlayout);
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
		 * Only the back view closes the screen; clicks from other ids do nothing.
		 */
		public void about_toolbar_onclick(View v)
		{
			if (v.getId() == R.id.about_back)
				Activity_about_app.this.finish();
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			setContentView(R.layout.activity_about_app);
			// Has to run after setContentView, because findViewById needs the inflated views.
			applyThemeAndSkin();
			((TextView) findViewById(R.id.about_botton_name)).setText("应用名称：" + getString(R.string.app_name));
			((TextView) findViewById(R.id.about_botton_author)).setText("开发人员：" + getString(R.string.author_name));
			((TextView) findViewById(R.id.about_botton_ver)).setText("当前版本：" + getAppPackageInfo(this).versionName);
		}
	}
