/*
 * Mutable record for one chapter row: title, word count, index and optional update time.
 */
package app.booklist;

import java.sql.Time;

public class Chapter {
	public String title;

	public int wordCount;
	
	public int index;
	
	public Time updateTime = null;
	
}
