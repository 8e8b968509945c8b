/*
 * Row coordinates stored as view tags so a click handler can find which group and child row a
 * button belongs to.
 */
package app.booklist;

public class ChapterPosition {
	public int groupIndex;
	public int childIndex;
}
