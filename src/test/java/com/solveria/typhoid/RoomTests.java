package com.solveria.typhoid;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solveria.typhoid.fragment.InviteToRoomFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** Steps shared by the room list, room settings and member tests. */
final class RoomTests {
    private RoomTests() {
    }

    /** The screen on top in main_root. */
    static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_root);
    }

    /** The list of the members screen (InviteToRoomFragment), once it is shown. */
    static ListView memberList(final MainActivity main) throws InterruptedException {
        Screens.await("the members screen", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return top(main) instanceof InviteToRoomFragment && top(main).getView() != null;
            }
        });
        return (ListView) top(main).getView().findViewById(R.id.listView);
    }

    /** Opens the room's members screen once the room is loaded; returns its list, once it shows the user. */
    static ListView members(final MainActivity main, final String roomId, final String userId) throws InterruptedException {
        Screens.await("the rooms", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.getRoom(roomId) != null;
            }
        });
        main.showRoomMembers(roomId);
        final ListView list = memberList(main);
        Screens.await("the row of " + userId, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomAdminsTest.row(list, userId) >= 0;
            }
        });
        return list;
    }

    /** Lets the search boxes' delayed server search run (the main looper's clock is Robolectric's). */
    static void pastTypingPause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UserSearch.WAIT_BEFORE_SEARCH_MS + 100));
    }

    /** Picks the item with this title in the context menu (or list dialog) shown last. */
    static void choose(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getItem(i);
            String text = item instanceof MenuItem ? ((MenuItem) item).getTitle().toString() : String.valueOf(item);
            if (text.equals(title)) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The text field of the dialog shown last. */
    static EditText dialogInput() {
        return find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    private static EditText find(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
