/*
 * Backs the slide-out menu list, where each row is an object that builds its own view and handles
 * its own tap. The adapter keeps items in the order they were added. It passes each position
 * lookup, view build and view-type query to the item at that position. ActionItem rows show an
 * icon and a label from resource ids and start a stored intent when tapped. DividerItem rows show
 * a separator layout and ignore taps. Each row view carries its view type as an Integer tag, so a
 * recycled view is reused only for the same kind of item.
 */
package mobi.zallenex.ui.views.menu;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.R;

public class MenuAdapter extends BaseAdapter {
    /**
     * These codes are also the tags stored on row views, so each item kind needs its own distinct
     * value.
     */
    private static final int ACTION_ITEM = 0;
    private static final int DIVIDER_ITEM = 1;

    // Menu Item Interface
    public interface MenuItem {
        /**
         * An implementation may reuse convertView or replace it, and must return the view to
         * display; getView returns it to the list unchanged.
         */
        View inflate(View convertView, LayoutInflater inflater);
        void onClick();
        int getItemViewType();

        // The action button menu item.
        class ActionItem implements MenuItem {
            private final Context context;
            private final Intent intent;
            protected final int icon;
            protected final int text;

            public ActionItem(int icon, int text, Intent intent, Context context) {
                this.icon = icon;
                this.text = text;
                this.intent = intent;
                this.context = context;
            }

            @Override
            public void onClick() {
                // The intent starts from the context given at construction, so any flags it needs
                // must be set before the item is built.
                context.startActivity(intent);
            }

            @Override
            public View inflate(View convertView, LayoutInflater inflater) {
                // A recycled divider view has a different tag, so it is replaced with a fresh
                // menu_item view instead of being searched for icon and text views it does not
                // have.
                if (convertView == null || ((Integer) convertView.getTag()).intValue() != getItemViewType()) {
                    // The view is inflated with no parent because the ListView attaches it after
                    // getView returns.
                    convertView = inflater.inflate(R.layout.menu_item, null);
                    convertView.setTag(getItemViewType());
                }

                ImageView icon = (ImageView) convertView.findViewById(R.id.menu_item_icon);
                icon.setImageResource(this.icon);

                TextView text = (TextView) convertView.findViewById(R.id.menu_item_text);
                text.setText(this.text);
                return convertView;
            }

            @Override
            public int getItemViewType() {
                return ACTION_ITEM;
            }
        }

        // Represents a separator between sections of the menu.
        class DividerItem implements MenuItem {
            @Override
            public void onClick() {}

            @Override
            public int getItemViewType() {
                return DIVIDER_ITEM;
            }

            @Override
            public View inflate(View convertView, LayoutInflater inflater) {
                if (convertView == null || ((Integer) convertView.getTag()).intValue() != getItemViewType()) {
                    convertView = inflater.inflate(R.layout.menu_item_divider, null);
                    convertView.setTag(getItemViewType());
                }
                return convertView;
            }
        }
    }

    /**
     * Adapter positions are indexes into this list, so the order of add calls is the order on
     * screen.
     */
    private final List<MenuItem> menuItems = new ArrayList<MenuItem>();
    private final LayoutInflater inflater;

    public MenuAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getItemViewType();
    }

    @Override
    public MenuItem getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id because items have no other identity.
        return position;
    }

    /**
     * Appends without notifying data-set observers, so items should be added before the adapter is
     * set on a list.
     */
    public void add(MenuItem action) {
        menuItems.add(action);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).inflate(convertView, inflater);
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }
}
