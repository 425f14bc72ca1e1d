package com.obterix.imesenger;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.obterix.imesenger.action.MediaManager;
import com.obterix.imesenger.adapter.AdapterMessage;
import com.obterix.imesenger.constant.Constant;
import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.store.realm.RealmController;
import com.obterix.imesenger.theme.ThemeMaster;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/**
 * Quick reply opened from the ServiceMessenger popup with the thread_id extra: the messages of
 * that thread and the input bar, which sends to the thread's number.
 */
public class ActivityFastReply extends Activity {
    private RealmController realmController;
    private RealmResults<ItemMessage> arrMessage;
    /**
     * Kept in a field so that the same instance can be removed in onDestroy.
     */
    private RealmChangeListener<RealmResults<ItemMessage>> listener;
    private AdapterMessage adapterMessage;
    private ListView lvMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The input bar and the message rows read the theme, so it is loaded first.
        ThemeMaster.initTheme(this);
        setContentView(R.layout.activity_fast_reply);
        long threadId = getIntent().getLongExtra(Constant.THREAD_ID, -1);
        realmController = new RealmController();

        MediaManager mediaManager = new MediaManager(this);
        mediaManager.setBackgroundLlTapSmall();
        mediaManager.threadId = threadId;
        // The input bar sends to the number stored on the thread record.
        mediaManager.setArrNumber(realmController.itemThreadMessage(threadId).realmGet$number());

        lvMessage = findViewById(R.id.lv_fast_reply);
        lvMessage.setDividerHeight(0);
        // The results are async: the first change creates the adapter, later ones (a sent or new
        // message) refresh it. Both scroll to the newest message.
        listener = new RealmChangeListener<RealmResults<ItemMessage>>() {
            @Override
            public void onChange(RealmResults<ItemMessage> element) {
                if (adapterMessage == null) {
                    adapterMessage = new AdapterMessage(ActivityFastReply.this, android.R.layout.simple_list_item_1, element);
                    lvMessage.setAdapter(adapterMessage);
                } else {
                    adapterMessage.notifyDataSetChanged();
                }
                // Jumps to the last row, which is the newest message.
                lvMessage.setSelection(element.size() - 1);
            }
        };
        // The listener is the only reader of these results; nothing is read from them here.
        arrMessage = realmController.getAllMessageWithThreadId(threadId);
        arrMessage.addChangeListener(listener);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed while the results still belong to an open Realm, so this comes
        // before closeRealm.
        arrMessage.removeChangeListener(listener);
        realmController.closeRealm();
        super.onDestroy();
    }
}
