/*
 * Holds integer resource ids for layouts and views as plain constants, so OpenCloseButton can
 * inflate its layout and look up its child views. Each value has to equal the id the resource
 * compiler gave the matching layout or view. A mismatch makes inflate throw a resource-not-found
 * error or makes findViewById return null. Most ids are compile-time constants, while the last
 * group of view ids is filled in by a static block.
 */
package com.pelrario.customcontrols;

/**
 * Serves only as a namespace for the two nested id holders.
 */
public final class ControlIds {
	/**
	 * Layout resource ids passed to LayoutInflater.inflate.
	 */
	public final static class LayoutIds {
		 public static final int abc_action_bar_title_item = 2131361792;
		 public static final int abc_action_bar_up_container = 2131361793;
		 public static final int abc_action_bar_view_list_nav_layout = 2131361794;
		 public static final int abc_action_menu_item_layout = 2131361795;
		 public static final int abc_action_menu_layout = 2131361796;
		 public static final int abc_action_mode_bar = 2131361797;
		 public static final int abc_action_mode_close_item_material = 2131361798;
		 public static final int abc_activity_chooser_view = 2131361799;
		 public static final int abc_activity_chooser_view_list_item = 2131361800;
		 public static final int abc_expanded_menu_layout = 2131361804;
		 public static final int abc_list_menu_item_checkbox = 2131361805;
		 public static final int abc_list_menu_item_icon = 2131361806;
		 public static final int abc_list_menu_item_layout = 2131361807;
		 public static final int abc_list_menu_item_radio = 2131361808;
		 public static final int abc_popup_menu_item_layout = 2131361810;
		 public static final int abc_screen_content_include = 2131361811;
		 public static final int abc_screen_simple = 2131361812;
		 public static final int abc_screen_simple_overlay_action_mode = 2131361813;
		 public static final int abc_screen_toolbar = 2131361814;
		 public static final int abc_search_dropdown_item_icons_2line = 2131361815;
		 public static final int abc_search_view = 2131361816;
		 public static final int support_simple_spinner_dropdown_item = 2131361933;
		 public static final int view_ninjaentrance_button = 2131361936;
		 /**
		  * Inflated by OpenCloseButton's constructor. The lookups there for view_area,
		  * image_key_base, background_view and root_view return null unless this layout contains
		  * those ids.
		  */
		 public static final int view_ninjalock_operate_button = 2131361939;
		 public static final int view_rangeseekbar = 2131361941;
		 public static final int view_rangeseekbar_time_with_side_text = 2131361942;

		
	}
	/**
	 * View ids for findViewById. The ones with initializers are compile-time constants that javac
	 * copies into each class using them, so changing one means recompiling its callers.
	 */
	public final static class ViewIds {
		public static final int action_bar = 2131230724;
		public static final int action_bar_activity_content = 2131230725;
		public static final int action_bar_container = 2131230726;
		public static final int action_bar_root = 2131230727;
		public static final int action_bar_spinner = 2131230728;
		public static final int action_bar_subtitle = 2131230729;
		public static final int action_bar_title = 2131230730;
		public static final int action_context_bar = 2131230731;
		public static final int action_menu_divider = 2131230733;
		public static final int action_menu_presenter = 2131230734;
		public static final int action_mode_bar = 2131230735;
		public static final int action_mode_bar_stub = 2131230736;
		public static final int action_mode_close_button = 2131230737;
		public static final int activity_chooser_view_content = 2131230738;
		public static final int always = 2131230741;
		public static final int beginning = 2131230752;
		public static final int checkbox = 2131230848;
		public static final int collapseActionView = 2131230853;
		public static final int decor_content_parent = 2131230858;
		public static final int default_activity_button = 2131230859;
		public static final int disableHome = 2131230864;
		public static final int edit_query = 2131230899;
		public static final int end = 2131230930;
		public static final int expand_activities_button = 2131230932;
		public static final int expanded_menu = 2131230933;
		public static final int home = 2131230947;
		public static final int homeAsUp = 2131230948;
		public static final int icon = 2131230949;
		public static final int ifRoom = 2131230950;
		public static final int image = 2131230951;
		public static final int listMode = 2131231019;
		public static final int list_item = 2131231020;
		public static final int middle = 2131231034;
		public static final int never = 2131231041;
		public static final int none = 2131231054;
		public static final int normal = 2131231055;
		public static final int progress_circular = 2131231064;
		public static final int progress_horizontal = 2131231066;
		public static final int radio = 2131231067;
		public static final int search_badge = 2131231125;
		public static final int search_bar = 2131231126;
		public static final int search_button = 2131231127;
		public static final int search_close_btn = 2131231128;
		public static final int search_edit_frame = 2131231129;
		public static final int search_go_btn = 2131231130;
		public static final int search_mag_icon = 2131231133;
		public static final int search_plate = 2131231134;
		public static final int search_src_text = 2131231135;
		public static final int search_voice_btn = 2131231136;
		public static final int shortcut = 2131231146;
		public static final int showCustom = 2131231147;
		public static final int showHome = 2131231148;
		public static final int showTitle = 2131231149;
		public static final int split_action_bar = 2131231156;
		public static final int submit_area = 2131231163;
		public static final int tabMode = 2131231183;
		public static final int title = 2131231307;
		public static final int up = 2131231325;
		public static final int useLogo = 2131231326;
		public static final int withText = 2131231342;
		public static final int wrap_content = 2131231343;
		/**
		 * These blank finals are not compile-time constants. Callers read them from this class at
		 * run time, and they can't serve as switch case labels. Each must be assigned exactly once
		 * in the static block below, or compilation fails.
		 */
		public static final int background_view;
	    /**
	     * The key image that OpenCloseButton measures to place its lock paths.
	     */
	    public static final int image_key_base;
	    public static final int view_area;
	    public static final int image_open_entrance_button;
	    public static final int rangeseekbar_time;
	    public static final int textview_start_time;
	    public static final int textview_end_time;
	    public static final int thumb_min;
	    public static final int thumb_max;
	    /**
	     * The ancestor where OpenCloseButton's getLeftInRoot stops when converting the key image's
	     * left edge to root coordinates.
	     */
	    public static final int root_view;
	    public static final int truck_out_range;
	    public static final int truck_within_range;
	    public static final int text_open_status;
		static {
			background_view = 2131230747;
			image_key_base = 2131230959;
			view_area = 2131231330;
			image_open_entrance_button = 2131230963;
			rangeseekbar_time = 2131231078;
			textview_start_time = 2131231292;
			textview_end_time = 2131231288;
			thumb_min = 2131231294;
			thumb_max = 2131231293;
			root_view = 2131231082;
			truck_out_range = 2131231319;
			truck_within_range = 2131231320;
			text_open_status = 2131231211;
		}
		
	}
}
