package com.obterix.imesenger.action;

import android.content.Context;

import com.obterix.imesenger.MainActivity;
import com.obterix.imesenger.item.ItemThreadMessage;
import com.obterix.imesenger.until.GetAllMessage;

import java.util.ArrayList;

/**
 * Owns the screen managers of MainActivity: opens a page by its layout number and undoes it on
 * back, passing recipients, the thread and the input text to the shared input bar.
 */
public class ActionManager {
    private MainActivity activity;
    private LayoutManager layoutManager;
    private HomeManager homeManager;
    private MediaManager mediaManager;
    private ContentManager contentManager;
    private NewManager newManager;
    /**
     * Must be set through setThreadId before inLayout(0) or inLayout(1).
     */
    private long threadId;

    /**
     * The theme must be loaded first: every manager reads it while binding its views.
     */
    public ActionManager(Context context) {
        // Throws ClassCastException for any context that is not a MainActivity.
        activity = (MainActivity) context;
        layoutManager = new LayoutManager(activity);
        homeManager = new HomeManager(activity, this);
        // Not kept in a field. It binds the settings views in its constructor.
        new SettingManager(activity, layoutManager);
        mediaManager = new MediaManager(activity);
    }

    /**
     * 0 is the conversation of the current thread, 1 its contact page, 2 settings and 3 a new
     * message.
     */
    public void inLayout(int layout) {
        switch (layout) {
            case 0: {
                // The thread must exist in Realm, since its fields are read with no check.
                ItemThreadMessage itemThreadMessage = activity.realmController.itemThreadMessage(threadId);
                contentManager = new ContentManager(activity, this, itemThreadMessage.realmGet$number(),
                        itemThreadMessage.realmGet$uriPhoto(), itemThreadMessage.realmGet$name(), threadId);
                mediaManager.setArrNumber(itemThreadMessage.realmGet$number());
                mediaManager.threadId = threadId;
                // Opening a conversation marks its messages as read.
                GetAllMessage.readAllThreadMessage(activity, threadId);
                layoutManager.showLayoutContent();
            }
            break;
            case 1:
                new ContactManager(activity, threadId);
                layoutManager.showLayoutContact();
                break;
            case 2:
                layoutManager.showLayoutSetting();
                break;
            case 3:
                // A new message starts without the recipients of the last conversation.
                mediaManager.clearArrNumber();
                newManager = new NewManager(activity, this);
                layoutManager.showLayoutNewSms();
                break;
        }
    }

    /**
     * The new-message page with the number already filled in and its thread, if it has one.
     */
    public void inLayoutNewSms(String number) {
        newManager = new NewManager(activity, this, number);
        layoutManager.showLayoutNewSms();
    }

    /**
     * Closes the page of stateLayout and returns the activity to the page under it. The
     * conversation saves its draft before the input bar clears the text.
     */
    public void onBack(int stateLayout) {
        // These are the page numbers of MainActivity (2 for a conversation), not the numbers that
        // inLayout takes (0 for a conversation).
        switch (stateLayout) {
            case 1:
                // The page ends before mediaManager.onBack, so its state is saved before the input
                // bar is cleared.
                newManager.onDestroy();
                mediaManager.onBack();
                activity.setStateLayout(0);
                break;
            case 2:
                contentManager.onDestroy();
                mediaManager.onBack();
                activity.setStateLayout(0);
                break;
            case 3:
                // The contact page sits on top of a conversation, which stays open.
                activity.setStateLayout(2);
                break;
            case 4:
                activity.setStateLayout(0);
                break;
            case 5:
                activity.setStateLayout(4);
                break;
        }
        // Runs for every page, after the activity's state is set to the page underneath.
        layoutManager.onBack(stateLayout);
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public void setBackHasSent(boolean backHasSent) {
        mediaManager.isBackHasSent = backHasSent;
    }

    public void setArrNumber(String number) {
        mediaManager.setArrNumber(number);
    }

    public void setArrNumber(ArrayList<String> arrNumber) {
        mediaManager.setArrNumber(arrNumber);
    }

    public void clearArrNumber() {
        mediaManager.clearArrNumber();
    }

    public void setText(String text) {
        mediaManager.getEdtText().setText(text);
    }

    public String getText() {
        return mediaManager.getEdtText().getText().toString();
    }

    /**
     * Stops the home list's Realm listener and ends the open conversation (saving its draft) or
     * new-message page; call before the activity closes its Realm.
     */
    public void onDestroy(int stateLayout) {
        homeManager.onDestroy();
        if (stateLayout == 1) {
            newManager.onDestroy();
        } else if (stateLayout == 2 || stateLayout == 3) {
            contentManager.onDestroy();
        }
    }
}
