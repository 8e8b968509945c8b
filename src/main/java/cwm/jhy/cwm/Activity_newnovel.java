/*
 * Creates a new novel from a title and an optional cover image. Tapping the cover view starts an
 * image pick (request 20), and the chosen picture goes to a crop step (request 60) built by
 * Activity_all_main.createCropIntent. onActivityResult keeps the cropped bitmap in coverBitmap.
 * The finish button checks the title and calls NovelDbManager.create, then returns result code 10
 * to the caller.
 */
package cwm.jhy.cwm;

import app.book.DatabaseException;
import app.book.NovelDbManager;
import app.book.StoragePaths;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class Activity_newnovel extends AppCompatActivity
	{
		/**
		 * Stays null unless a crop returns a bitmap; in that case the novel is created with a null
		 * cover.
		 */
		private Bitmap coverBitmap = null;
		private void applyThemeAndSkin()
		{
			SharedPreferences pref = getSharedPreferences("ThemeColor", MODE_PRIVATE);
			int themeColor = pref.getInt("ThemeColor", getResources().getColor(R.color.colorPrimary_pink));
			Toolbar toolbar = findViewById(R.id.newnovel_toolbar);
			toolbar.setBackgroundColor(themeColor);
			View rootLayout = findViewById(R.id.newnovel__rootlayout);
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

		
		public void newnovel_buttom_onclick(View view)
		{
			
			switch (view.getId())
			{
				case R.id.newnovel_back:
					finish();
					break;
				case R.id.newnovel_bookimage:
					startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), 20);
					break;
				case R.id.newnovel_finish:
					EditText editText = findViewById(R.id.newnovel_editText_bookname);
					String str = editText.getText().toString();
					// An empty title is rejected with a toast.
					if (str.length() != 0)
					{
						// Duplicates are found by exact, case-sensitive comparison against the
						// titles in Activity_all_main.bookList.
						for (int i = 0; i < Activity_all_main.bookList.size(); i++)
							if (str.compareTo(Activity_all_main.bookList.get(i).title) == 0)
							{
								Toast.makeText(this, "您输入的书名已经存在", Toast.LENGTH_SHORT).show();
								return;
							}
						try
						{
							// If creation fails, the screen stays open and the exception text is
							// shown in a toast.
							NovelDbManager.create(str, coverBitmap);
						}
						catch (DatabaseException e)
						{
							Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
							return;
						}
						// Result code 10 tells the caller that a novel was added.
						setResult(10);
						finish();
					}
					else
						Toast.makeText(this, "请输入您要创建的书名", Toast.LENGTH_SHORT).show();
					break;
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);
			// resultCode is not checked; a cancelled pick or crop with null data is simply
			// ignored. The crop asks for 300 by 400.
			if (requestCode == 20 && data != null)
				startActivityForResult(Activity_all_main.createCropIntent(data.getData(), 300, 400), 60);
			else if (requestCode == 60 && data != null)
			{
				// The crop returns the bitmap inline under "data"; a null result keeps the cover
				// chosen before.
				Bitmap picked = data.getParcelableExtra("data");
				if (picked == null)
					Toast.makeText(this, "打开图片出错！", Toast.LENGTH_SHORT).show();
				else
				{
					coverBitmap = picked;
					ImageView imageView = findViewById(R.id.newnovel_bookimage);
					imageView.setImageBitmap(coverBitmap);
				}		
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			setContentView(R.layout.activity_newnovel);
			applyThemeAndSkin();
			
		}
	}
