/*
 * Checks the book store's ordering rules and the adapters' selection tracking. Volumes, chapters
 * and outline lines are added or removed through NovelStore and SubsectionStore, the book is
 * closed, and the order is read back from "0.db" by reopening it, so the tests compare what was
 * persisted rather than what is held in memory. One test pins which directory entries
 * NovelDbManager.listDatabaseFiles accepts as books. Another drives ChapterListAdapter and
 * CodewordAdapter directly to see the selected row follow inserts and removals.
 */
package cwm.jhy.cwm;

import static org.junit.Assert.*;

import java.io.File;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.book.*;
import app.booklist.*;

@RunWith(RobolectricTestRunner.class)
public class BookRulesTest {

    @Before
    public void setUp() throws Exception {
        // Stores are reset first and the book directory is created afterwards, so each test starts
        // with an existing, freshly reset folder; mkdirs simply returns false if the folder is
        // already there.
        TestSupport.resetStores();
        new File(StoragePaths.bookDir()).mkdirs();
    }

    /**
     * Any item that is not a SubsectionStore is cast to app.book.Chapter, so a list holding any
     * other type fails here with ClassCastException.
     */
    private static List<String> names(List<?> items) {
        List<String> r = new ArrayList<>();
        for (Object o : items)
            r.add(o instanceof SubsectionStore ? ((SubsectionStore) o).getChapterName() : ((app.book.Chapter) o).getChapterName());
        return r;
    }

    @Test
    public void volumesChaptersAndOutlineLinesStayChainedInOrder() {
        // The reopened lists show that a new book already holds 作品相关 and 未命名分卷 as volumes, and
        // outline lines beginning 主线, 辅线.
        NovelStore book = NovelDbManager.create("书", null);
        // An index k means "after item k": 0 puts 新卷 behind 作品相关, giving 作品相关, 新卷, 未命名分卷.
        SubsectionStore added = book.addSection(0, "新卷");
        // Trace into the empty volume: -1 puts 甲 at the front, (0, 乙) gives 甲, 乙, and (0, 丙) gives
        // 甲, 丙, 乙, which is the order asserted after reopening.
        added.addSubsection(-1, "甲");
        added.addSubsection(0, "乙");
        added.addSubsection(0, "丙");
        book.getSections().get(2).addSubsection(0, "第二章");
        // 新线 lands after 主线, and an index of size - 1 appends 末线 after the last outline line.
        book.addChapter(0, "新线");
        book.addChapter(book.getChapters().size() - 1, "末线");
        book.close();

        NovelStore read = NovelDbManager.open("0.db");
        assertEquals(Arrays.asList("作品相关", "新卷", "未命名分卷"), names(read.getSections()));
        assertEquals(Arrays.asList("甲", "丙", "乙"), names(read.getSections().get(1).getSubsections()));
        assertEquals(Arrays.asList("未命名章节", "第二章"), names(read.getSections().get(2).getSubsections()));
        List<String> outline = names(read.getChapters());
        assertEquals(Arrays.asList("主线", "新线", "辅线"), outline.subList(0, 3));
        assertEquals("末线", outline.get(outline.size() - 1));

        // Index 1 removes 丙, index 0 removes 主线 so that 新线 becomes first, and index 2 removes
        // 未命名分卷.
        assertTrue(read.getSections().get(1).removeSubsection(1));
        assertTrue(read.removeChapter(0));
        assertTrue(read.removeSection(2));
        read.close();
        read = NovelDbManager.open("0.db");
        assertEquals(Arrays.asList("作品相关", "新卷"), names(read.getSections()));
        assertEquals(Arrays.asList("甲", "乙"), names(read.getSections().get(1).getSubsections()));
        assertEquals("新线", read.getChapters().get(0).getChapterName());
        read.close();
    }

    @Test
    public void sameNamesAndFrontInsertsKeepEveryRowInTheChain() {
        NovelStore book = NovelDbManager.create("书", null);
        book.addSection(0, "卷");
        book.addSection(0, "卷");
        // After the two front inserts the volumes are 作品相关, 卷, 卷, 未命名分卷, so index 3 is the default
        // volume, which already holds 未命名章节.
        SubsectionStore volume = book.getSections().get(3);
        volume.addSubsection(0, "章");
        volume.addSubsection(0, "章");
        volume.addSubsection(-1, "序");
        book.addChapter(0, "线");
        book.addChapter(0, "线");
        book.addChapter(-1, "总纲");
        // These names are captured before close, so the later asserts compare the in-memory order
        // with the order reread from the file.
        List<String> chapters = names(volume.getSubsections()), outline = names(book.getChapters());
        book.close();

        NovelStore read = NovelDbManager.open("0.db");
        assertEquals(Arrays.asList("作品相关", "卷", "卷", "未命名分卷"), names(read.getSections()));
        assertEquals(Arrays.asList("序", "未命名章节", "章", "章"), chapters);
        assertEquals(chapters, names(read.getSections().get(3).getSubsections()));
        assertEquals(Arrays.asList("总纲", "主线", "线", "线", "辅线"), outline.subList(0, 5));
        assertEquals(outline, names(read.getChapters()));

        // The test expects a removed line's own object to be unlinked afterwards, with next set to
        // -1 and a null value.
        app.book.Chapter gone = read.getChapters().get(0);
        assertTrue(read.removeChapter(0));
        assertEquals(-1, gone.getNext());
        assertNull(gone.getValue());
        read.close();
    }

    @Test
    public void onlyFilesEndingInDbAreBooks() throws Exception {
        // Only a.db, b.DB and c.db. may be listed; the bare name db, d.txt, e.db.bak and the
        // directory f.db must all be skipped.
        for (String name : new String[]{"a.db", "b.DB", "c.db.", "db", "d.txt", "e.db.bak"})
            new File(StoragePaths.bookDir(), name).createNewFile();
        new File(StoragePaths.bookDir(), "f.db").mkdir();
        Set<String> found = new HashSet<>();
        for (File f : NovelDbManager.listDatabaseFiles())
            found.add(f.getName());
        assertEquals(new HashSet<>(Arrays.asList("a.db", "b.DB", "c.db.")), found);
    }

    /**
     * Builds n blank rows; only the count matters to the adapters.
     */
    private static List<app.booklist.Chapter> chapters(int n) {
        List<app.booklist.Chapter> r = new ArrayList<>();
        for (int i = 0; i < n; i++)
            r.add(new app.booklist.Chapter());
        return r;
    }

    @Test
    public void adaptersKeepTheSelectionOnTheSameRow() {
        // Trace with four rows and row 2 selected: removing row 0 shifts it to 1, removing row 2
        // leaves it at 1, and removing the selected row moves it to 0. Adding at 0 pushes it to 1,
        // and removeItem(5) is out of range, so the count stays 2.
        ChapterListAdapter list = new ChapterListAdapter(RuntimeEnvironment.getApplication(), chapters(4), 2, false);
        list.removeItem(0);
        assertEquals(1, list.getSelectedPosition());
        list.removeItem(2);
        assertEquals(1, list.getSelectedPosition());
        list.removeItem(1);
        assertEquals(0, list.getSelectedPosition());
        list.addItem(0, "新", 0);
        assertEquals(1, list.getSelectedPosition());
        list.removeItem(5);
        assertEquals(2, list.getCount());

        List<VolumeGroup> groups = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            groups.add(new VolumeGroup());
            groups.get(i).chapters = chapters(1);
        }
        // Trace with three groups and group 2 selected: adding after group 0 shifts it to 3,
        // adding after group 3 leaves it, and removing group 0 brings it to 2. addChild then
        // selects the new child 1 of group 1, and removing every child of that group leaves the
        // child at -1.
        CodewordAdapter tree = new CodewordAdapter(RuntimeEnvironment.getApplication(), groups, 2, 0, false);
        tree.addGroup(0, "卷", "");
        assertEquals(3, tree.getSelectedGroup());
        tree.addGroup(3, "卷", "");
        assertEquals(3, tree.getSelectedGroup());
        tree.removeGroup(0);
        assertEquals(2, tree.getSelectedGroup());
        tree.addChild(1, 0, "章", 0);
        assertEquals(1, tree.getSelectedGroup());
        assertEquals(1, tree.getSelectedChild());
        tree.removeChild(1, 1);
        assertEquals(0, tree.getSelectedChild());
        tree.removeChild(1, 0);
        assertEquals(-1, tree.getSelectedChild());
    }
}
