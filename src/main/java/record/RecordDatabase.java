/*
 * Keeps one row per calendar day in the SQLite table _Record, stored in record.db under a fixed
 * external-storage directory, holding the day's typed character count and its usage time in
 * milliseconds. All state is static: the database handle, and currentDay, the formatted date
 * string that picks today's row. insertTodayRecord must run before updateRecord, getTodayCount and
 * getTodayUseTime, because only it sets currentDay. Those methods, plus insertTodayRecord and
 * getRecords, call ensureOpen first, which reopens the database when the handle is missing or
 * closed.
 */
package record;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sensitive.SensitiveWordStore;

public class RecordDatabase
{
	//数据库
	private static SQLiteDatabase database=null;
	
	private static String recordDir=Environment.getExternalStorageDirectory().toString()+
			"/Android/data/cwm.jhy.cwm.data/record/";
	
	//当前日期
	private static String currentDay;
	
	//打开数据库
	public static boolean openDatabase()
	{
		(new File(recordDir)).mkdirs();
		File dest=new File(recordDir+"record.db");
		if(!dest.exists())
		{
			try
			{
				// A false return raises an unchecked RuntimeException, which the IOException
				// handler below does not catch, so it escapes to the caller instead of yielding
				// false.
				if(!dest.createNewFile())
					throw new RuntimeException();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		database=SQLiteDatabase.openOrCreateDatabase(dest,null);
		if(database!=null)
		{
			if(!SensitiveWordStore.tableExists(database,"_Record"))
			{
				try
				{
					// Column order matters: getRecords reads _data, count and usetime by positions
					// 1, 2 and 3, after _id at 0.
					database.execSQL("create table _Record(_id integer primary key autoincrement,_data text,count integer,usetime integer)");
				}
				catch(SQLException e)
				{
					return false;
				}
			}
		}
		else
			return false;
		return true;
	}
	
	//更新今天的记录
	public static boolean updateRecord(int count,long usetime)
	{
		if(!ensureOpen())
			return false;
		try
		{
			// The two updates run separately with no transaction, so if the second fails, the new
			// count stays written while the method returns false. When no row matches currentDay,
			// both updates change nothing and the method still returns true.
			database.execSQL("update _Record set count=? where _data='"+currentDay+"'",new Object[]{count});
			database.execSQL("update _Record set usetime=? where _data='"+currentDay+"'",new Object[]{usetime});
		}
		catch(SQLException e)
		{
			return false;
		}
		return true;
	}
	
	//删除记录
	public static boolean deleteRecord(String data)
	{
		try
		{
			database.execSQL("delete from _Record where _data=?",new Object[]{data});
		}
		catch(SQLException e)
		{
			return false;
		}
		return true;
	}
	
	//创建今天的记录
	public static boolean insertTodayRecord()
	{
		if(!ensureOpen())
			return false;
		SimpleDateFormat format=new SimpleDateFormat("yyyy年MM月dd日");
		Date t2=new Date(System.currentTimeMillis());
		currentDay=format.format(t2);
		Cursor cursor=database.query("_Record",null,"_data=?",new String[]{currentDay},null,null,null);
		int rows=cursor==null?0:cursor.getCount();
		if(cursor!=null)
			cursor.close();
		// Inserting only when no row for the date exists keeps repeated calls on one day from
		// adding duplicates; a new day starts at count 0 and usetime 0.
		if(rows==0)
		{
			try
			{
				database.execSQL("insert into _Record(_data, count, usetime) values(?,?,?)",new Object[]{currentDay,0,0});
			}
			catch(SQLException e)
			{
				return false;
			}
		}
		return true;
	}
	
	//确保数据库打开
	public static boolean ensureOpen()
	{
		if(database==null||!database.isOpen())
			return openDatabase();
		return true;
	}
	
	//返回记录
	public static List<Map<String,Object>> getRecords()
	{
		if(!ensureOpen())return null;
		Cursor cursor=database.query("_Record",null,null,null,null,null,"_id ASC");
		if(cursor==null)
			return null;
		List<Map<String,Object>> ret=new ArrayList<Map<String,Object>>();
		for(int i=0;i<cursor.getCount();i++)
		{
			cursor.moveToPosition(i);
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("Data",cursor.getString(1));
			int count=cursor.getInt(2);
			// Milliseconds become whole minutes by integer division. For example, 300000 ms gives
			// 5, and with count 1200 the average is 1200/5 = 240 per minute. Anything under 60000
			// ms gives 0, which takes the else branch and avoids dividing by zero.
			long usetime=cursor.getLong(3)/60000;
			if(usetime!=0)
				map.put("Message","这天我码了 "+count+" 字，总用时"+usetime+"分钟，平均速度"+count/usetime+"字/分钟");
			else
				map.put("Message","这天我码了 "+count+" 字，总用时小于1分钟");
			ret.add(map);
		}
		cursor.close();
		return ret;
	}
	
	//返回今天码的总字数
	public static int getTodayCount()
	{
		if(!ensureOpen())
			return 0;
		Cursor cursor=database.query("_Record",null,"_data=?",new String[]{currentDay},null,null,"_id ASC");
		if(cursor==null||cursor.getCount()==0)
		{
			if(cursor!=null)
				cursor.close();
			return 0;
		}
		cursor.moveToFirst();
		// A negative stored count is reported as 0, as are a missing row and a database that can't
		// be reopened.
		int count=(cursor.getInt(cursor.getColumnIndex("count"))<0)?0:cursor.getInt(cursor.getColumnIndex("count"));
		cursor.close();
		return count;
	}
	
	//返回今天的码字时间
	public static long getTodayUseTime()
	{
		if(!ensureOpen())
			return 0;
		Cursor cursor=database.query("_Record",null,"_data=?",new String[]{currentDay},null,null,"_id ASC");
		if(cursor==null||cursor.getCount()==0)
		{
			if(cursor!=null)
				cursor.close();
			return 0;
		}
		cursor.moveToFirst();
		// Clamps like getTodayCount: a negative stored time, a missing row or an unopenable
		// database all give 0.
		long usetime=(cursor.getLong(cursor.getColumnIndex("usetime"))<0)?0:cursor.getLong(cursor.getColumnIndex("usetime"));
		cursor.close();
		return usetime;
	}
}
