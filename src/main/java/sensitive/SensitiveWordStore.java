/*
 * Maintains a sensitive-word list in the SQLite table SensitiveWords inside words.db, under a
 * fixed external-storage directory. initDatabase must run first, because it sets the static handle
 * that every method except wordFileExists and tableExists dereferences. On first creation it also
 * seeds the table with the space-separated words of the string resource mgc. addWord, removeWord,
 * restoreDefaultWords and importFile check containsWord before writing, so they don't add a word
 * already present. importFile reads a text file on a new thread and reports through
 * WordImportListener.
 */
package sensitive;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.Toast;

import cwm.jhy.cwm.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SensitiveWordStore
{
	//字库路径
	private static String sensitiveDir=Environment.getExternalStorageDirectory().toString()+
			"/Android/data/cwm.jhy.cwm.data/sensitive/";
	
	//词库
	private static SQLiteDatabase database;
	
	//初始化词库
	public static void initDatabase(Context context)
	{
		(new File(sensitiveDir)).mkdirs();
		File dest=new File(sensitiveDir,"words.db");
		if(!dest.exists())
		{
			try
			{
				// The return value is ignored; openOrCreateDatabase below creates the file anyway
				// if it is still absent.
				dest.createNewFile();
			}
			catch(IOException e)
			{
				Toast.makeText(context,"敏感词词库出现异常，敏感词查找将出现问题(1)！",Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				return;
			}
		}
		database=SQLiteDatabase.openOrCreateDatabase(dest,null);
		if(!database.isOpen())
		{
			Toast.makeText(context,"敏感词词库出现异常，敏感词查找将出现问题(2)！",Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Seeding happens only when the table is new, so an existing table, even an empty one,
			// keeps its rows as they are. Words are inserted here without a containsWord check, so
			// a word repeated in the resource is stored twice.
			if(!tableExists(database,"SensitiveWords"))
			{
				database.execSQL("create table SensitiveWords(_id integer primary key autoincrement,word text)");
				String[] mgcs=context.getResources().getString(R.string.mgc).split(" ");
				for(int i=0;i<mgcs.length;i++)
					database.execSQL("insert into SensitiveWords(word) values(?)",new Object[]{mgcs[i]});
			}
		}
	}
	
	//词库文件存在否
	public static boolean wordFileExists()
	{
		return new File(sensitiveDir,"words.db").exists();
	}
	
	//导入词库文件
	public static boolean importFile(final Context context,final String filePath,final WordImportListener listener)
	{
		final File file=new File(filePath);
		if(!file.exists())
		{
			Toast.makeText(context,"文件不存在！",Toast.LENGTH_SHORT).show();
			return false;
		}
		if(!database.isOpen())
		{
			Toast.makeText(context,"敏感词词库出现异常，敏感词查找将出现问题！",Toast.LENGTH_SHORT).show();
			return false;
		}
		if(tableExists(database,"SensitiveWords"))
		{
			// The file is read on a background thread, so the caller gets true before the import
			// finishes, and every listener callback runs on that thread. When the table is
			// missing, no thread starts, yet the method still returns true.
			new Thread()
			{
				@Override
				public void run()
				{
					BufferedReader br=null;
					String temp;
					try
					{
						br=new BufferedReader(new FileReader(file));
						while((temp=br.readLine())!=null)
						{
							if(temp.trim().length()==0)
								continue;
							// readLine has already removed the line terminator, so this split
							// yields the whole line as its single element.
							String[] str=temp.split("\n");
							for(int i=0;i<str.length;i++)
							{
								// Tokens are separated by runs of whitespace. A line holding a, b
								// and c separated by spaces or tabs gives three tokens, reported
								// as onProgress(0,3) and then onProgress(3,3). Progress is
								// therefore per line, not cumulative over the file.
								String[] ts=str[i].trim().split("\\s+");
								listener.onProgress(0,ts.length);
								for(int j=0;j<ts.length;j++)
								{
									if(!containsWord(ts[j]))
										database.execSQL("insert into SensitiveWords(word) values(?)",new Object[]{ts[j]});
								}
								listener.onProgress(ts.length,ts.length);
							}
						}
						// onFinish fires before the reader is closed; on an IOException, onError
						// fires instead and onFinish does not.
						listener.onFinish();
						br.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
						listener.onError();
					}
				}
			}.start();
		}
		return true;
	}
	
	//数据表存在否
	public static boolean tableExists(SQLiteDatabase db,String tableName)
	{
		if(tableName==null)
			return false;
		Cursor cursor=null;
		boolean ret=false;
		try
		{
			// Counts sqlite_master rows of type table with the trimmed name. Any exception leaves
			// the result false, so a failed query reads as a missing table.
			cursor=db.rawQuery("select count(*) as c from Sqlite_master  where type ='table' and name ='"+tableName.trim()+"' ",null);
			if(cursor.moveToNext())
			{
				int count=cursor.getInt(0);
				if(count>0)
					ret=true;
			}
		}
		catch(Exception e)
		{}
		if(cursor!=null)
			cursor.close();
		return ret;
	}
	
	//检测词库含有某字
	public static boolean containsWord(String str)
	{
		if(!database.isOpen())
			return false;
		Cursor cursor=database.query("SensitiveWords",null,null,null,null,null,null);
		// Scans every row and compares column 1, the word, for an exact case-sensitive match. Each
		// call is a full table read, so importing n tokens reads the table n times.
		for(int i=0;i<cursor.getCount();i++)
		{
			cursor.moveToPosition(i);
			if(str.compareTo(cursor.getString(1))==0)
			{
				cursor.close();
				return true;
			}
		}
		cursor.close();
		return false;
	}
	
	//返回所有敏感词
	public static List<String> getWords()
	{
		// Returns null when closed. With no ORDER BY, the list follows whatever row order SQLite
		// returns.
		if(!database.isOpen())
			return null;
		Cursor cursor=database.query("SensitiveWords",null,null,null,null,null,null);
		List<String> words=new ArrayList<String>();
		for(int i=0;i<cursor.getCount();i++)
		{
			cursor.moveToPosition(i);
			words.add(cursor.getString(1));
		}
		cursor.close();
		return words;
	}
	
	//恢复默认字库
	public static void restoreDefaultWords(Context context)
	{
		if(!database.isOpen())
		{
			Toast.makeText(context,"敏感词词库出现异常，敏感词查找将出现问题！",Toast.LENGTH_SHORT).show();
			return;
		}
		if(tableExists(database,"SensitiveWords"))
		{
			String[] mgcs=context.getResources().getString(R.string.mgc).split(" ");
			for(int i=0;i<mgcs.length;i++)
				if(!containsWord(mgcs[i]))
					database.execSQL("insert into SensitiveWords(word) values(?)",new Object[]{mgcs[i]});
		}
	}
	
	//添加敏感词
	public static boolean addWord(String word)
	{
		// Returns true only when a new row was inserted; an empty word or one already stored gives
		// false.
		if(!database.isOpen())return false;
		if(word.length()==0)return false;
		if(!containsWord(word))
		{
			database.execSQL("insert into SensitiveWords(word) values(?)",new Object[]{word});
			return true;
		}
		return false;
	}
	
	//删除敏感词
	public static boolean removeWord(String word)
	{
		if(!database.isOpen())return false;
		if(word.length()==0)return false;
		if(containsWord(word))
		{
			// Deletes every row equal to the word, including duplicates left by seeding.
			database.execSQL("delete from SensitiveWords where word=?",new Object[]{word});
			return true;
		}
		return false;
	}
	
	//导入词库接口
	public interface WordImportListener
	{
		//更新进度
		public void onProgress(int now,int total);
		//导入完成
		public void onFinish();
		//导入出错
		public void onError();
	}
}
