/*
 * Holds constant int tables and index constants, with no methods. The nested b_2 class keeps three
 * int arrays, filled once by its static initializer, plus index constants that point into them;
 * a_3 keeps standalone int constants. A caller reads an array and an index constant together. For
 * example, b_2.RecyclerView[b_2.RecyclerView_spanCount] picks the tenth of the eleven RecyclerView
 * entries. The int constants are compile-time constants, so code compiled against them keeps its
 * own copies of the plain values.
 */
package android.support.v7.d;

public final class a_2
{
	public static final class b_2
	{
	    /**
	     * Each array is paired with the constants whose names begin with its name, and a
	     * constant's value is a position in that array. FontFamily's six constants run 0 to 5, and
	     * FontFamilyFont's three run 0 to 2, matching the array lengths.
	     */
	    public static final int[] FontFamily;
	    public static final int[] FontFamilyFont;
	    public static final int FontFamilyFont_font = 0;
	    public static final int FontFamilyFont_fontStyle = 1;
	    public static final int FontFamilyFont_fontWeight = 2;
	    public static final int FontFamily_fontProviderAuthority = 0;
	    public static final int FontFamily_fontProviderCerts = 1;
	    public static final int FontFamily_fontProviderFetchStrategy = 2;
	    public static final int FontFamily_fontProviderFetchTimeout = 3;
	    public static final int FontFamily_fontProviderPackage = 4;
	    public static final int FontFamily_fontProviderQuery = 5;
	    public static final int[] RecyclerView;
	    /**
	     * Positions follow the array order, not the declaration order: android_orientation is 0
	     * and android_descendantFocusability is 1, matching the first two array entries. Inserting
	     * or reordering an array entry means renumbering every constant after it.
	     */
	    public static final int RecyclerView_android_descendantFocusability = 1;
	    public static final int RecyclerView_android_orientation = 0;
	    public static final int RecyclerView_fastScrollEnabled = 2;
	    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
	    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
	    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
	    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
	    public static final int RecyclerView_layoutManager = 7;
	    public static final int RecyclerView_reverseLayout = 8;
	    public static final int RecyclerView_spanCount = 9;
	    public static final int RecyclerView_stackFromEnd = 10;
	    
	    /**
	     * The blank final arrays can only be assigned here, at class initialization, and each must
	     * be assigned exactly once on this path or the class won't compile.
	     */
	    static
	    {
	    	FontFamily = new int[]
	        {
	            2130903185 , 2130903186, 2130903187, 2130903188, 2130903189, 
	            2130903190
	        };
	        FontFamilyFont = new int[]
	        {
	        	2130903183 , 2130903191, 2130903192
	        };
	        RecyclerView = new int[]
	        {
	            16842948, 16842993, 2130903178, 2130903179, 2130903180, 2130903181, 
	            2130903182, 2130903220, 2130903322, 2130903337, 2130903343
	        };
	    }
	}
	
	/**
	 * Plain named int constants with no paired array, each read directly rather than through an
	 * index.
	 */
	public static final class a_3
	{
	    public static final int compat_button_inset_horizontal_material = 2131099723;
	    public static final int compat_button_inset_vertical_material = 2131099724;
	    public static final int compat_button_padding_horizontal_material = 2131099725;
	    public static final int compat_button_padding_vertical_material = 2131099726;
	    public static final int compat_control_corner_material = 2131099727;
	    public static final int fastscroll_default_thickness = 2131099769;
	    public static final int fastscroll_margin = 2131099770;
	    public static final int fastscroll_minimum_range = 2131099771;
	    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099779;
	    public static final int item_touch_helper_swipe_escape_max_velocity = 2131099780;
	    public static final int item_touch_helper_swipe_escape_velocity = 2131099781;
	    public static final int notification_action_icon_size = 2131099782;
	    public static final int notification_action_text_size = 2131099783;
	    public static final int notification_big_circle_margin = 2131099784;
	    public static final int notification_content_margin_start = 2131099785;
	    public static final int notification_large_icon_height = 2131099786;
	    public static final int notification_large_icon_width = 2131099787;
	    public static final int notification_main_column_padding_top = 2131099788;
	    public static final int notification_media_narrow_margin = 2131099789;
	    public static final int notification_right_icon_size = 2131099790;
	    public static final int notification_right_side_padding_top = 2131099791;
	    public static final int notification_small_icon_background_padding = 2131099792;
	    public static final int notification_small_icon_size_as_large = 2131099793;
	    public static final int notification_subtext_size = 2131099794;
	    public static final int notification_top_pad = 2131099795;
	    public static final int notification_top_pad_large_text = 2131099796;
	}
}
