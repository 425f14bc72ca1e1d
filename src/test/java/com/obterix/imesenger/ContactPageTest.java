/*
 * Drives the contact page on a freshly filled phone. Each test opens a conversation from the home
 * list and taps its info icon, then clicks the page's views. It checks the intents the page
 * starts, the name and number it shows, and the block list that ShareController stores. The silent
 * switch is judged by its drawn bitmap against the switch_on resource. Every tap runs the main
 * looper for 500 ms so that posted work finishes before the asserts.
 */
package com.obterix.imesenger;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obterix.imesenger.store.share.ShareController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

import static com.obterix.imesenger.ConversationPageTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contact page, reached from a conversation of the README's start data by its info icon.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactPageTest {
    private static final String ALICE = "+15550101";
    private Context context;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        context = ConversationPageTest.newPhone();
    }

    /**
     * The first call starts the app and opens the conversation of number. Later calls reuse the
     * activity, so the home list must be showing again before they tap its row.
     */
    private void openContactPage(String number) throws InterruptedException {
        if (activity == null) {
            activity = ConversationPageTest.openFromHome(number);
        } else {
            ConversationPageTest.tapHomeRow(activity, number);
        }
        activity.findViewById(R.id.imTabContentInfo).performClick();
        idle(500);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle(500);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pixel comparison with the decoded switch_on drawable. Any other image, the off state
     * included, gives false, and a drawable that is not a bitmap would throw on the cast.
     */
    private boolean silentOn() {
        ImageView view = activity.findViewById(R.id.im_silent);
        return ((BitmapDrawable) view.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(context.getResources(), R.drawable.switch_on));
    }

    @Test
    public void contactPageCallsEditsSilencesAndGoesBack() throws Exception {
        openContactPage(ALICE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutContact).getVisibility());
        assertEquals("Alice Martin", text(R.id.tvFragmentContactName));
        assertEquals(ALICE, text(R.id.tvFragmentContactNumber));
        assertTrue(ConversationPageTest.showsPhoto(activity.findViewById(R.id.imFragmentContact)));

        tap(R.id.imFragmentContentCall);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(ALICE, call.getData().getSchemeSpecificPart());
        tap(R.id.imFragmentContentInfo);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, edit.getType());
        assertTrue(edit.getData().toString().startsWith(ContactsContract.Contacts.CONTENT_LOOKUP_URI.toString()));

        // One tap turns silence on and stores exactly the one number in the block list.
        tap(R.id.im_silent);
        assertTrue(silentOn());
        assertEquals(Arrays.asList(ALICE), ShareController.init(context).getArrSmsBlock());

        tap(R.id.llTabContactBack);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutContent).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutContact).getVisibility());
        // After going home and reopening, the switch must still read as on, so its state has to
        // come back from the stored list.
        tap(R.id.llTabContentBack);
        openContactPage(ALICE);
        assertTrue(silentOn());
    }

    /* ***** the rules under the job ***** */

    @Test
    public void anUnknownNumberIsOfferedANewContactAndNoCallWithoutPermission() throws Exception {
        // A number with no contact: the title falls back to the number itself.
        openContactPage("+15550199");
        assertEquals("+15550199", text(R.id.tvTabContactName));
        tap(R.id.imFragmentContentInfo);
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, create.getAction());
        assertEquals("tel:+15550199", create.getDataString());
        assertTrue(create.getBooleanExtra("com.android.contacts.action.FORCE_CREATE", false));

        // The permission is withdrawn only after the earlier taps, so this checks the call button
        // alone; nothing may be started.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        tap(R.id.imFragmentContentCall);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theSilentSwitchMatchesAFormattedNumberToThePlainOne() throws Exception {
        // The formatted entry "+1 555-0101" and ALICE are the same number, so the switch shows on.
        // Turning it off removes that formatted entry and keeps the other one. Turning it on again
        // appends ALICE, in its plain form, at the end of the list.
        ShareController.init(context).putArrSmsBlock(new ArrayList<>(Arrays.asList("+1 555-0101", "+15550102")));
        openContactPage(ALICE);
        assertTrue(silentOn());
        tap(R.id.im_silent);
        assertEquals(Arrays.asList("+15550102"), ShareController.init(context).getArrSmsBlock());
        tap(R.id.im_silent);
        assertEquals(Arrays.asList("+15550102", ALICE), ShareController.init(context).getArrSmsBlock());
    }
}
