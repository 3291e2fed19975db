/*
 * Loads the push entries for the endpoint stored in app preferences on a worker thread, then
 * builds one checkbox per entry on the UI thread. Changing a checkbox posts a subscribe or
 * unsubscribe on another thread. Each JsonObject entry is shared between the list and its
 * checkbox, and its subscribeArn key tracks the current state and holds the value needed to
 * unsubscribe.
 */
package kr.co.i2l.platform2.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import common.lib.http.HttpRequest;
import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;

/**
 * Push settings per entry: lists what the server offers this device's endpoint, each with a
 * switch, and subscribes or unsubscribes an entry when its switch changes.
 */
public class ActPushDetail extends AppCompatActivity {

    private LinearLayout listLayout;
    private String endpointArn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(listLayout);
        setContentView(scrollView);

        // Read once here and reused by the list request and by every subscribe call.
        endpointArn = SharedPrefAppInfo.getRegistrationArn(getApplicationContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread, and only the Runnable posted to runOnUiThread touches
                // views.
                final HttpRequest.ResponseParser rp = APIConnector.getInstance(getApplicationContext()).getPushDetail(endpointArn);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (rp.isSucess())
                            showList(rp.getJsonBody().getAsJsonArray("list"));
                        else
                            Toast.makeText(getApplicationContext(), rp.getResMsg(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    private void showList(JsonArray list) {
        listLayout.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            final JsonObject entry = list.get(i).getAsJsonObject();
            final CheckBox checkBox = new CheckBox(this);
            checkBox.setText(entry.get("name").getAsString());
            // An entry counts as subscribed exactly when the server sent a subscribeArn for it.
            checkBox.setChecked(entry.has("subscribeArn"));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The anonymous listener passes itself on, so a refused change can detach it
                    // and then reattach it.
                    changeEntry(checkBox, this, entry, isChecked);
                }
            });
            listLayout.addView(checkBox);
        }
    }

    /**
     * Posts the change; the switch goes back when the server refuses it.
     */
    private void changeEntry(final CheckBox checkBox, final CompoundButton.OnCheckedChangeListener listener,
                             final JsonObject entry, final boolean subscribe) {
        // Stays disabled until the reply arrives, so a second tap can't send a request while one
        // is pending.
        checkBox.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                APIConnector api = APIConnector.getInstance(getApplicationContext());
                // Subscribing sends the entry's idx and gubun with the endpoint, while
                // unsubscribing needs only the stored subscribeArn.
                final HttpRequest.ResponseParser rp = subscribe
                        ? api.postPushDetail(entry.get("idx").getAsInt(), entry.get("gubun").getAsString(), endpointArn)
                        : api.deletePushDetail(entry.get("subscribeArn").getAsString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (rp.isSucess()) {
                            // On success the entry's subscribeArn is set or removed, so the next
                            // toggle of this box takes the right branch.
                            if (subscribe)
                                entry.add("subscribeArn", rp.getJsonBody().get("subscribeArn"));
                            else
                                entry.remove("subscribeArn");
                        } else {
                            Toast.makeText(getApplicationContext(), rp.getResMsg(), Toast.LENGTH_SHORT).show();
                            // The listener is detached before the box is set back to its previous
                            // state, otherwise the revert would fire onCheckedChanged and post the
                            // opposite change.
                            checkBox.setOnCheckedChangeListener(null);
                            checkBox.setChecked(!subscribe);
                            checkBox.setOnCheckedChangeListener(listener);
                        }
                        // The box is enabled again after success and failure alike.
                        checkBox.setEnabled(true);
                    }
                });
            }
        }).start();
    }
}
