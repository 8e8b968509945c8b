/*
 * Volume grouping of chapters: a title, a remark, a timestamp and its own chapter list, created
 * empty.
 */
package app.booklist;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节分组管理
 */
public class VolumeGroup {

	/**
	 * 分组名称
	 */
	public String title;

	/**
	 * 分组备注
	 */
	public String remark;

	/**
	 * 章节列表
	 */
	public List<Chapter> chapters = new ArrayList<Chapter>();
	
	public long timestamp;
}
