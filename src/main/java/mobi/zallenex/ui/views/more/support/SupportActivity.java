/*
 * Lists support tickets and opens them. `onCreate` binds views, attaches a list adapter, and wires
 * the new-ticket button to open the feedback form. It then asks the support API asynchronously for
 * tickets, passing the app version code and the OS release. When the call succeeds, the adapter's
 * contents are replaced and the count label is updated. Tapping a row passes that ticket's title
 * and answer to `SupportItemActivity` as intent extras.
 */
package mobi.zallenex.ui.views.more.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.SupportTicket;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.ui.views.BaseActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SupportActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * These fields are filled by `ButterKnife.bind` in `onCreate` and stay null until then.
     */
    ListView supportListView;

    TextView support_list_count;

    Button feedback_button_new_ticket;

    private SupportListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_support);
        // Binding must follow `setContentView`, because the lookups search the layout that was
        // just set.
        ButterKnife.bind(this);

        // translate the title
        initHeader(PulsepointApp.getTranslatedString(R.string.PulsePoint_SupportFeedbackEnglishOnly));

        // The adapter starts empty, so the list shows no rows until the network callback delivers
        // tickets.
        this.adapter = new SupportListAdapter(getApplicationContext());
        this.supportListView.setAdapter(this.adapter);
        this.supportListView.setOnItemClickListener(this);

        this.feedback_button_new_ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SupportActivity.this,FeedbackActivity.class);
                startActivity(intent);
            }
        });

        // Stays an empty string if the package lookup throws, and the request is still sent with
        // that value.
        String versionCode = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = "" + pInfo.versionCode;
        } catch (Exception e) {
        }
        // fetch the support tickets from the RestService API
        RestClient.getPulsePointSupportAPIService().getSupportTicketList(versionCode,String.valueOf(Build.VERSION.RELEASE), new Callback<List<SupportTicket>>() {
            @Override
            public void success(List<SupportTicket> supports, Response response) {
                // Retrofit delivers this callback on the main thread, so the adapter and label can
                // be updated here directly.
                SupportActivity.this.adapter.update(supports);
                support_list_count.setText(String.valueOf(supports.size()));
            }
            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position indexes the adapter's own copy of the tickets, which matches the rows on
        // screen.
        SupportTicket item = this.adapter.getItem(i);
        Intent intent = new Intent(this, SupportItemActivity.class);
        // The keys "title" and "answer" must match the ones that `SupportItemActivity` reads.
        intent.putExtra("title", item.getTitle());
        intent.putExtra("answer", item.getAnswer());
        startActivity(intent);
    }

    private class SupportListAdapter extends BaseAdapter {
        /**
         * The adapter owns this list. `update` copies tickets into it rather than keeping the
         * caller's list.
         */
        private final List<SupportTicket> supportItems = new ArrayList<>();
        private Context context;
        public SupportListAdapter(Context context) {
            this.context = context;
        }
        /**
         * Clears the list, copies in the new items, and then notifies the list view so visible
         * rows redraw. With an empty input, the list shows nothing.
         */
        public void update(List<SupportTicket> supportItems) {
            this.supportItems.clear();
            this.supportItems.addAll(supportItems);
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return supportItems.size();
        }
        @Override
        public SupportTicket getItem(int position) {
            return supportItems.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Uses the position as the row id because tickets carry no id that is used here.
            return position;
        }
        @Override
        public int getViewTypeCount() {
            return 1;
        }
        @Override
        public int getItemViewType(int position) {
            return 1;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is supplied; otherwise the old row is
            // reused and only its title text is reset.
            if(convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.list_item_support_ticket, parent, false);
            }
            SupportTicket item = getItem(position);

            TextView supportTitle = (TextView)convertView.findViewById(R.id.support_ticket_title);
            supportTitle.setText(item.getTitle());

            return convertView;
        }
    }
}
