/*
 * Implements a four-digit PIN keypad with four jobs, chosen in onCreate and kept in mode: 0
 * unlocks, 1 changes the PIN, 2 clears it, and 3 creates one. Digit presses go through
 * lock_button_onclic into appendKeyInput, which grows inputPassword, redraws the four dots with
 * updateKeyIndicators, and checks the entry once four digits are in. Multi-step jobs track their
 * progress in step and keep the first new entry in newPassword. The PIN is saved under "Key" in
 * the "safelock" preferences, with "isOpen" marking whether a lock is set.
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
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class Activity_lock extends AppCompatActivity
	{	
		/**
		 * 0 unlock, 1 change, 2 clear, 3 create; set once from the intent in onCreate.
		 */
		private int mode = 0;
		/**
		 * Digits typed so far. Every branch that doesn't finish the screen resets it after four
		 * digits, so it stays at four or fewer.
		 */
		private String inputPassword = "";
		private String newPassword = "";
		/**
		 * Progress within a multi-step mode. Change mode goes 0 (old PIN), 1 (new PIN), 2
		 * (confirm); create mode goes 0 (new PIN), 1 (confirm).
		 */
		private int step = 0;
		private SharedPreferences preferences;
		private TextView messageText;
		
		/**
		 * Example for create mode: typing 1234 saves it in newPassword and moves to step 1. Typing
		 * 1234 again saves it and finishes; typing 1235 instead resets to step 0.
		 */
		private void appendKeyInput(String key)
		{
			inputPassword += key;
			updateKeyIndicators();
			if (inputPassword.length() == 4)
			{
				switch(mode)
				{
					case 0://试图解锁
						if (inputPassword.compareTo(getSavedPassword()) == 0)
						{
							messageText.setText("密码正确");
							// When the caller sets "isEnter", a correct PIN opens
							// Activity_all_main before this screen closes.
							if (getIntent().getBooleanExtra("isEnter", false))
							{
								Intent intent = new Intent();
								intent.setClass(this, Activity_all_main.class);
								startActivity(intent);
							}
							finish();							
						}
						else
						{
							messageText.setText("密码错误，请重新输入");
							inputPassword = "";
						}
						break;
					case 1://改密码
						if (step == 0)
						{
							if (getSavedPassword().compareTo(inputPassword) != 0)
								messageText.setText("密码错误，请重新输入");
							else
							{
								messageText.setText("请输入新密码");
								step = 1;
							}
							inputPassword = "";
						}
						else if (step == 1)
						{
							newPassword = inputPassword;
							messageText.setText("请再次输入密码");
							inputPassword = "";
							step = 2;
						}
						else if (step == 2)
						{
							if (newPassword.compareTo(inputPassword) == 0)
							{
								// savePassword writes inputPassword, which at this point equals
								// newPassword.
								savePassword();
								messageText.setText("修改密码成功");
								finish();
								return;
							}
							else
							{
								inputPassword = "";
								messageText.setText("密码与上次不符，重新输入");
								step = 1;
							}
						}
						break;
					case 2://清除密码
						if (inputPassword.compareTo(getSavedPassword()) == 0)
						{
							SharedPreferences.Editor editor = preferences.edit();
							// Clearing only sets "isOpen" to false; the stored "Key" is left as it
							// was.
							editor.putBoolean("isOpen", false);
							editor.apply();
							editor.commit();
							messageText.setText("清除密码成功");
							finish();
						}
						else
						{
							messageText.setText("密码错误，请重新输入");
							inputPassword = "";
						}
						break;
					case 3://添加密码
						if (step == 0)
						{
							newPassword = inputPassword;
							messageText.setText("再次输入密码");
							step = 1;
							inputPassword = "";
						}
						else if (step == 1)
						{
							if (newPassword.compareTo(inputPassword) == 0)
							{
								savePassword();
								messageText.setText("添加密码成功");
								finish();
								return;
							}
							else
							{
								inputPassword = "";
								messageText.setText("密码与上次不符，重新输入");
								step = 0;
							}
						}
						break;
				}
			}
			// Redraws the dots after any reset above, so an empty entry shows as four empty dots.
			updateKeyIndicators();
		}
		/**
		 * Fills as many of the four dots as inputPassword has characters, from the left. A length
		 * above 4 matches no case and leaves the dots unchanged.
		 */
		private void updateKeyIndicators()
		{
			ImageView imageView1 = findViewById(R.id.lock_key_1);
			ImageView imageView2 = findViewById(R.id.lock_key_2);
			ImageView imageView3 = findViewById(R.id.lock_key_3);
			ImageView imageView4 = findViewById(R.id.lock_key_4);
			switch(inputPassword.length())
			{
				case 0:
					imageView1.setImageResource(R.drawable.v10_phone_public_safe_nokey);
					imageView2.setImageResource(R.drawable.v10_phone_public_safe_nokey);
					imageView3.setImageResource(R.drawable.v10_phone_public_safe_nokey);
					imageView4.setImageResource(R.drawable.v10_phone_public_safe_nokey);
					break;
				case 1:
					imageView1.setImageResource(R.drawable.v10_phone_public_safe_havekey);
					imageView2.setImageResource(R.drawable.v10_phone_public_safe_nokey);
					imageView3.setImageResource(R.drawable.v10_phone_public_safe_nokey);
					imageView4.setImageResource(R.drawable.v10_phone_public_safe_nokey);
					break;
				case 2:
					imageView1.setImageResource(R.drawable.v10_phone_public_safe_havekey);
					imageView2.setImageResource(R.drawable.v10_phone_public_safe_havekey);
					imageView3.setImageResource(R.drawable.v10_phone_public_safe_nokey);
					imageView4.setImageResource(R.drawable.v10_phone_public_safe_nokey);
					break;
				case 3:
					imageView1.setImageResource(R.drawable.v10_phone_public_safe_havekey);
					imageView2.setImageResource(R.drawable.v10_phone_public_safe_havekey);
					imageView3.setImageResource(R.drawable.v10_phone_public_safe_havekey);
					imageView4.setImageResource(R.drawable.v10_phone_public_safe_nokey);
					break;
				case 4:
					imageView1.setImageResource(R.drawable.v10_phone_public_safe_havekey);
					imageView2.setImageResource(R.drawable.v10_phone_public_safe_havekey);
					imageView3.setImageResource(R.drawable.v10_phone_public_safe_havekey);
					imageView4.setImageResource(R.drawable.v10_phone_public_safe_havekey);
					break;
			}
		}
		/**
		 * Stores the current inputPassword as the PIN and marks the lock as set.
		 */
		private void savePassword()
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("Key", inputPassword);
			editor.putBoolean("isOpen", true);
			editor.apply();
			editor.commit();
		}
		/**
		 * Returns "" when no PIN has been stored.
		 */
		private String getSavedPassword()
		{
			return preferences.getString("Key", "");
		}
		private void applyThemeAndSkin()
		{
			SharedPreferences pref = getSharedPreferences("ThemeColor", MODE_PRIVATE);
			int themeColor = pref.getInt("ThemeColor", getResources().getColor(R.color.colorPrimary_pink));
			Toolbar toolbar = findViewById(R.id.lock_toolbar);
			View rootLayout = findViewById(R.id.lock_rootlayout);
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
		 * The back view closes the screen and lock_button_num_r deletes the last digit. Any other
		 * view is treated as a key, and its label text is appended.
		 */
		public void lock_button_onclic(View view)
		{
			
			if (view.getId() == R.id.lock_back)
				finish();
			else if (view.getId() == R.id.lock_button_num_r)
			{
				if (inputPassword.length() != 0)
					inputPassword = inputPassword.substring(0, inputPassword.length() - 1);
				updateKeyIndicators();
			}
			else
			{
				TextView button = (TextView) view;
				String text = button.getText().toString();
				appendKeyInput(text);
			}
		}
		
		
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			setContentView(R.layout.activity_lock);
			applyThemeAndSkin();
			this.messageText = findViewById(R.id.lock_message);
			// Must be set before any key press, since the PIN helpers read and write through it.
			this.preferences = getSharedPreferences("safelock", MODE_PRIVATE);
			// A missing "type" extra means 0.
			mode = getIntent().getIntExtra("type", 0);
			if (mode == 1)
			{
				messageText.setText("输入旧密码");
			}
			else
			{
				messageText.setText("输入密码");
				// Any mode other than 1 or 2, including the default, is decided by "isOpen":
				// unlock if a PIN is set, otherwise create one.
				if (mode != 2)
				{
					if (preferences.getBoolean("isOpen", false))
						mode = 0;
					else
					{
						mode = 3;
						messageText.setText("创建密码");
					}
				}
			}
			
		}
	}
