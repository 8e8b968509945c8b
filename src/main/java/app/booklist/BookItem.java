/*
 * Plain data record for one book row in the book list: cover, title, progress text, times, word
 * count and its source store.
 */
package app.booklist;

import android.graphics.Bitmap;

import app.book.NovelStore;

public final class BookItem {
	public Bitmap cover;
	
	public String title;
	
	public String progress;
	
	public String updateTime;
	
	public String createTime;
	
	public String extra;
	
	public int wordCount;
	
	public NovelStore source;
}
