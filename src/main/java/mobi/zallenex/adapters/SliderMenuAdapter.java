/*
 * Backs the slider menu list with a mix of menu entries and section headers, appended in display
 * order through add. Each element's class picks its layout: a MenuItem gets an icon-and-text row,
 * and every other element is treated as a HeaderItem. The items carry only resource ids, plus an
 * Intent on menu entries that is read through getIntent.
 */
package mobi.zallenex.adapters;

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

public class SliderMenuAdapter extends BaseAdapter {
        
    protected static final int MENU_ITEM = 0;
    protected static final int HEADER_ITEM = 1;
    protected static final int MAX_TYPE_COUNT = 2;
    
    
    /**
     * Untyped, so menu entries and headers share one ordered list. add accepts any object, but
     * getView casts every non-MenuItem element to HeaderItem.
     */
    private List data = new ArrayList();
    private LayoutInflater inflater;
    private Context context;

    public SliderMenuAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public int getItemViewType(int position) {
        // Any element that is not a MenuItem counts as a header.
        return data.get(position) instanceof MenuItem ? MENU_ITEM : HEADER_ITEM;
    }
    
    /**
     * The row type is stored in the view's tag. A recycled view of the other layout is therefore
     * replaced by a fresh inflation instead of being filled through the wrong view ids.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        int type = getItemViewType(position);
        switch (type) {
            case MENU_ITEM:
                if(v == null || (Integer)v.getTag() != type) {
                    v = inflater.inflate(R.layout.slider_menu_list_item, null);
                    v.setTag(type);
                }
                MenuItem item = (MenuItem)getItem(position);
                ImageView icon = (ImageView)v.findViewById(R.id.menu_item_icon);
                icon.setImageResource(item.icon);
                
                TextView text = (TextView)v.findViewById(R.id.menu_item_text);
                text.setText(item.text);
                break;
            case HEADER_ITEM:
                if(v == null || (Integer)v.getTag() != type) {
                    v = inflater.inflate(R.layout.slider_menu_header_item, null);
                    v.setTag(type);
                }
                HeaderItem header = (HeaderItem)getItem(position);
                // Reuses the text variable declared in the menu case, since both cases share one
                // switch scope.
                text = (TextView)v.findViewById(R.id.menu_item_header);
                text.setText(header.text);
                break;
        }   
        return v;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }
    
    public void add(Object object) {
        data.add(object);
    }

    /**
     * icon and text are drawable and string resource ids, passed directly to setImageResource and
     * setText. The adapter never reads the intent itself.
     */
    public static class MenuItem {
        protected int icon;
        protected int text;
        protected Intent intent;

        public MenuItem(int icon, int text, Intent i) {
            super();
            this.icon = icon;
            this.text = text;
            this.intent = i;
        }
        
        public Intent getIntent() {
            return intent;
        }
    }

    /**
     * The section title is given as a string resource id.
     */
    public static class HeaderItem {
        protected int text;

        public HeaderItem(int text) {
            super();
            this.text = text;
        }
    }
}
