package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        /**
         * <p>May be a boolean value, such as "<code>true</code>" or
         * "<code>false</code>".
         */
        public static final int fastScrollEnabled = 2130969118;
        /**
         * <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>/<i>name</i></code>".
         */
        public static final int fastScrollHorizontalThumbDrawable = 2130969119;
        /**
         * <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>/<i>name</i></code>".
         */
        public static final int fastScrollHorizontalTrackDrawable = 2130969120;
        /**
         * <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>/<i>name</i></code>".
         */
        public static final int fastScrollVerticalThumbDrawable = 2130969121;
        /**
         * <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>/<i>name</i></code>".
         */
        public static final int fastScrollVerticalTrackDrawable = 2130969122;
        /**
         * <p>Must be a string value, using '\\;' to escape characters such as '\\n' or '\\uxxxx' for a unicode character.
         */
        public static final int layoutManager = 2130969314;
        /**
         * <p>May be a boolean value, such as "<code>true</code>" or
         * "<code>false</code>".
         */
        public static final int reverseLayout = 2130969655;
        /**
         * <p>May be an integer value, such as "<code>100</code>".
         */
        public static final int spanCount = 2130969743;
        /**
         * <p>May be a boolean value, such as "<code>true</code>" or
         * "<code>false</code>".
         */
        public static final int stackFromEnd = 2130969754;
        /**
         * Recycler view style used as the global default style for
         * recycler view.
         * <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>/<i>name</i></code>".
         */
        public static final int recyclerViewStyle = 2130969647;

        private attr() {
        }
    }

    public static final class dimen {
        /**
         * Width (for a vertical {@link android.widget.ScrollView}) or height
         * (for a horizontal {@link android.widget.ScrollView}) of the fast scroller
         * drawable.
         */
        public static final int fastscroll_default_thickness = 2131165423;
        /**
         * Width (for a vertical {@link android.widget.ScrollView}) or height
         * (for a horizontal {@link android.widget.ScrollView}) of the empty margin
         * surrounding the visual portion of the fast scroller drawable.
         */
        public static final int fastscroll_margin = 2131165424;
        /**
         * Default minimum range of the fast scroll feature.
         */
        public static final int fastscroll_minimum_range = 2131165425;
        /**
         * Default max drag scroll speed in pixels per ms.
         */
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165433;
        /**
         * Default max swipe velocity in dp/s.
         */
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165434;
        /**
         * Default swipe velocity in dp/s.
         */
        public static final int item_touch_helper_swipe_escape_velocity = 2131165435;

        private dimen() {
        }
    }

    public static final class id {
        /**
         * @hide
         */
        public static final int item_touch_helper_previous_elevation = 2131362323;

        private id() {
        }
    }

    public static final class styleable {
        /**
         * Attributes that can be used with a RecyclerView.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th >Description</th></tr>
         * <tr><td><code>{@link #RecyclerView_fastScrollEnabled mobi.zallenex:fastScrollEnabled}</code></td><td ></td></tr>
         * <tr><td><code>{@link #RecyclerView_fastScrollHorizontalThumbDrawable mobi.zallenex:fastScrollHorizontalThumbDrawable}</code></td><td ></td></tr>
         * <tr><td><code>{@link #RecyclerView_fastScrollHorizontalTrackDrawable mobi.zallenex:fastScrollHorizontalTrackDrawable}</code></td><td ></td></tr>
         * <tr><td><code>{@link #RecyclerView_fastScrollVerticalThumbDrawable mobi.zallenex:fastScrollVerticalThumbDrawable}</code></td><td ></td></tr>
         * <tr><td><code>{@link #RecyclerView_fastScrollVerticalTrackDrawable mobi.zallenex:fastScrollVerticalTrackDrawable}</code></td><td ></td></tr>
         * <tr><td><code>{@link #RecyclerView_layoutManager mobi.zallenex:layoutManager}</code></td><td ></td></tr>
         * <tr><td><code>{@link #RecyclerView_reverseLayout mobi.zallenex:reverseLayout}</code></td><td ></td></tr>
         * <tr><td><code>{@link #RecyclerView_spanCount mobi.zallenex:spanCount}</code></td><td ></td></tr>
         * <tr><td><code>{@link #RecyclerView_stackFromEnd mobi.zallenex:stackFromEnd}</code></td><td ></td></tr>
         * </table>
         *
         * @see #RecyclerView_android_clipToPadding
         * @see #RecyclerView_android_descendantFocusability
         * @see #RecyclerView_android_orientation
         * @see #RecyclerView_fastScrollEnabled
         * @see #RecyclerView_fastScrollHorizontalThumbDrawable
         * @see #RecyclerView_fastScrollHorizontalTrackDrawable
         * @see #RecyclerView_fastScrollVerticalThumbDrawable
         * @see #RecyclerView_fastScrollVerticalTrackDrawable
         * @see #RecyclerView_layoutManager
         * @see #RecyclerView_reverseLayout
         * @see #RecyclerView_spanCount
         * @see #RecyclerView_stackFromEnd
         */
        public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969314, 2130969655, 2130969743, 2130969754};
        /**
         * This symbol is the offset where the {@link android.R.attr#clipToPadding}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:clipToPadding
         */
        public static final int RecyclerView_android_clipToPadding = 1;
        /**
         * This symbol is the offset where the {@link android.R.attr#descendantFocusability}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:descendantFocusability
         */
        public static final int RecyclerView_android_descendantFocusability = 2;
        /**
         * This symbol is the offset where the {@link android.R.attr#orientation}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:orientation
         */
        public static final int RecyclerView_android_orientation = 0;
        /**
         * This symbol is the offset where the {@link mobi.zallenex.R.attr#fastScrollEnabled}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name mobi.zallenex:fastScrollEnabled
         */
        public static final int RecyclerView_fastScrollEnabled = 3;
        /**
         * This symbol is the offset where the {@link mobi.zallenex.R.attr#fastScrollHorizontalThumbDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name mobi.zallenex:fastScrollHorizontalThumbDrawable
         */
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        /**
         * This symbol is the offset where the {@link mobi.zallenex.R.attr#fastScrollHorizontalTrackDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name mobi.zallenex:fastScrollHorizontalTrackDrawable
         */
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        /**
         * This symbol is the offset where the {@link mobi.zallenex.R.attr#fastScrollVerticalThumbDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name mobi.zallenex:fastScrollVerticalThumbDrawable
         */
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        /**
         * This symbol is the offset where the {@link mobi.zallenex.R.attr#fastScrollVerticalTrackDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name mobi.zallenex:fastScrollVerticalTrackDrawable
         */
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        /**
         * This symbol is the offset where the {@link mobi.zallenex.R.attr#layoutManager}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name mobi.zallenex:layoutManager
         */
        public static final int RecyclerView_layoutManager = 8;
        /**
         * This symbol is the offset where the {@link mobi.zallenex.R.attr#reverseLayout}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name mobi.zallenex:reverseLayout
         */
        public static final int RecyclerView_reverseLayout = 9;
        /**
         * This symbol is the offset where the {@link mobi.zallenex.R.attr#spanCount}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name mobi.zallenex:spanCount
         */
        public static final int RecyclerView_spanCount = 10;
        /**
         * This symbol is the offset where the {@link mobi.zallenex.R.attr#stackFromEnd}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name mobi.zallenex:stackFromEnd
         */
        public static final int RecyclerView_stackFromEnd = 11;

        private styleable() {
        }
    }
}
