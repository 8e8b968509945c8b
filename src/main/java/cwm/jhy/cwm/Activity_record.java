/*
 * Lists saved records from RecordDatabase and lets the user delete one with a long press.
 * loadRecords binds each record's "Data" and "Message" values to the two text views of a list row,
 * then scrolls to the last row. onItemLongClick asks for confirmation, deletes the record by its
 * "Data" value and reloads the list on success. The activity itself is the long-click listener,
 * registered in onCreate before the first load.
 */
package cwm.jhy.cwm;

import app.book.StoragePaths;
import record.RecordDatabase;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Activity_record extends AppCompatActivity implements AdapterView.OnItemLongClickListener
	{
		private ListView listView;
		/**
		 * Replaced on every load by the list from RecordDatabase.getRecords(); row positions index
		 * into it.
		 */
		private List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
		private void loadRecords()
		{
			// If getRecords returns null, the adapter isn't replaced, so the list keeps showing
			// what it had.
			records = RecordDatabase.getRecords();
			if (records != null)
			{
				SimpleAdapter simpleAdapter = new SimpleAdapter(this, records, R.layout.record_listview_item,
					new String[] { "Data", "Message" }, new int[] { R.id.record_listview_textView_data, R.id.record_listview_textView_massage });
				listView.setAdapter(simpleAdapter);
				// Scrolls to the end; with records.size() equal to 3, row 2 is selected.
				listView.setSelection(records.size() - 1); 
			}
		}
		private void applyThemeAndSkin()
		{
			SharedPreferences pref = getSharedPreferences("ThemeColor", MODE_PRIVATE);
			int themeColor = pref.getInt("ThemeColor", getResources().getColor(R.color.colorPrimary_pink));
			Toolbar toolbar = findViewById(R.id.record_toolbar);
			toolbar.setBackgroundColor(themeColor);
			View rootLayout = findViewById(R.id.record_rootlayout);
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

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			setContentView(R.layout.activity_record);
			applyThemeAndSkin();
			listView = findViewById(R.id.record_listview);
			// Registered before loadRecords so the listener is set up before rows appear.
			listView.setOnItemLongClickListener(this);
			loadRecords();
		}
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("删除");
			builder.setMessage("您是否想要删除该记录?");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The record is removed by its "Data" value at the clicked position, and
						// the whole list is reloaded from the database after it.
						if (RecordDatabase.deleteRecord((String) records.get(position).get("Data")))
						{
							Toast.makeText(Activity_record.this, "删除成功！", Toast.LENGTH_SHORT).show();
							loadRecords();
						}
						else
							Toast.makeText(Activity_record.this, "删除失败！", Toast.LENGTH_SHORT).show();
					}
				});//取消按钮则直接取消对话框即可，不用进行其他操作  
			builder.setNegativeButton("取消", null);
			builder.show();
			// Returns false, so the long press isn't reported as consumed.
			return false;
		}
		/**
		 * Any view wired to this handler closes the screen.
		 */
		public void record_button_onclick(View view)
		{
			finish();
		}
	}
