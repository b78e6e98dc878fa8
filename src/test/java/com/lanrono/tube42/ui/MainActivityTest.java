/*
 * Drives MainActivity under Robolectric against the local test server from Stand.stub(). That
 * server's catalogue decides the ids, titles and row counts expected here. The helpers launch the
 * activity, wait on the main looper for a given row count with the progress view hidden or for a
 * status text, and count API requests in the server log. The tests cover Home paging, offline and
 * failing networks, search, Shorts, Explore and History with saved positions. They also cover
 * long-press actions, incoming links and menu entries, including state kept across recreation.
 */
package com.lanrono.tube42.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.lanrono.tube42.R;
import com.lanrono.tube42.Stand;
import com.lanrono.tube42.data.Prefs;
import com.lanrono.tube42.util.Fmt;
import com.lanrono.tube42.yt.VideoItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Touching Stand.stub() starts the shared server once and sets tube42.server before any
     * activity is built.
     */
    private static final StubServer stub = Stand.stub();
    /**
     * Kept from the last launch so that a test can pause, restart or recreate that same activity.
     */
    private ActivityController<MainActivity> controller;

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume before returning. The intent
        // keeps its action and extras; only its class is set.
        controller = Robolectric.buildActivity(MainActivity.class,
                intent.setClass(context(), MainActivity.class)).setup();
        return controller.get();
    }

    private MainActivity launchHome() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Home's first page is expected to hold 8 rows from the server catalogue.
        awaitRows(activity, 8);
        return activity;
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    private static VideoAdapter adapter(MainActivity activity) {
        // The list's adapter is a header and footer wrapper, with the video adapter inside it.
        return (VideoAdapter) ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter();
    }

    private static List<String> ids(MainActivity activity) {
        List<String> ids = new ArrayList<>();
        for (VideoItem item : adapter(activity).getItems()) ids.add(item.id);
        return ids;
    }

    private static void awaitRows(final MainActivity activity, final int count) throws Exception {
        Stand.await(new Callable<Boolean>() {
            public Boolean call() {
                // Both a row count and a hidden progress view are required, so a wait does not end
                // on an old list of the same size while a load is still running.
                return adapter(activity).getCount() == count
                        && activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE;
            }
        });
    }

    private static void awaitStatus(final MainActivity activity, final int text) throws Exception {
        Stand.await(new Callable<Boolean>() {
            public Boolean call() {
                return status(activity).equals(activity.getString(text));
            }
        });
    }

    /** Requests to the API only: thumbnail fetches may still be on their way. */
    private static int apiCalls() {
        synchronized (stub.log) {
            int n = 0;
            for (String line : stub.log) if (line.startsWith("POST /youtubei/")) n++;
            return n;
        }
    }

    /** Waits until every worker thread has ended, then delivers what they posted. */
    private static void settle() throws Exception {
        Stand.await(new Callable<Boolean>() {
            public Boolean call() {
                // Worker threads are recognised by the name Async.run gives them; other threads,
                // such as the server's, are ignored.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().equals("async") && thread.isAlive()) return false;
                }
                return true;
            }
        });
        Stand.idle();
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /** The footer row, as the list hands it out after the items. */
    private static View footer(MainActivity activity) {
        ListView list = list(activity);
        // The wrapping adapter's count includes the footer, so its last position is the footer
        // row.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    private static void search(MainActivity activity, String query) {
        ((EditText) activity.findViewById(R.id.search)).setText(query);
        // Uses the search button; the #shorts case below uses the keyboard's editor action
        // instead.
        activity.findViewById(R.id.btn_search).performClick();
    }

    private static void menu(MainActivity activity, int title) {
        // A fresh menu is built each time and the entry is picked by its shown title, so the test
        // follows the visible label.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                activity.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(title));
    }

    private static Intent nextStarted(MainActivity activity) {
        // Each call takes the next started intent off the shadow's queue, so it sees only intents
        // not yet taken; it returns null when there are none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeListsTheFeedAndPagesWithTheFooter() throws Exception {
        MainActivity activity = launchHome();
        assertEquals("T42vid00001", ids(activity).get(0));
        assertEquals(activity.getString(R.string.nav_home), status(activity));
        View row = adapter(activity).getView(0, null, list(activity));
        assertEquals("Haftanın müzik listesi: en yeni şarkılar",
                ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Ritim Kanalı • 1.204.332 görüntüleme • 2 gün önce",
                ((TextView) row.findViewById(R.id.meta)).getText().toString());
        assertEquals("4:05", ((TextView) row.findViewById(R.id.duration)).getText().toString());
        // Back on the cached Home tab, its next page can still be loaded.
        activity.findViewById(R.id.nav_shorts).performClick();
        // Shorts lists 7 rows. When Home is selected again, its visible footer shows that Home's
        // next-page token was kept along with its cached rows.
        awaitRows(activity, 7);
        activity.findViewById(R.id.nav_home).performClick();
        assertEquals(View.VISIBLE, footer(activity).getVisibility());
        // The row view from before the tab switch is watched until ImageLoader sets a decoded
        // bitmap, which arrives as a BitmapDrawable.
        final ImageView thumb = (ImageView) row.findViewById(R.id.thumb);
        Stand.await(new Callable<Boolean>() {
            public Boolean call() {
                return thumb.getDrawable() instanceof BitmapDrawable;
            }
        });

        // The footer loads Home's second page, 7 more rows for 15 in all, and then hides once the
        // last page is in.
        footer(activity).performClick();
        awaitRows(activity, 15);
        assertEquals(View.GONE, footer(activity).getVisibility());
        // A live item shows the live label where the duration would be.
        View live = adapter(activity).getView(ids(activity).indexOf("T42live0001"), null, list(activity));
        assertEquals(activity.getString(R.string.live),
                ((TextView) live.findViewById(R.id.duration)).getText().toString());
    }

    @Test
    public void offlineAndErrorsShowInTheStatusLine() throws Exception {
        ConnectivityManager cm =
                (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, Http.online reports false and the status shows the offline text
        // right after launch, with no wait.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity offline = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(offline.getString(R.string.err_offline), status(offline));

        // The network is restored first, so that the next launch really attempts its request.
        shadowOf(cm).setActiveNetworkInfo(network);
        String server = System.getProperty("tube42.server");
        // Port 1 on the local host is expected to refuse connections. The Home request then fails,
        // and its status is the error prefix, a line break and the error text.
        System.setProperty("tube42.server", "http://127.0.0.1:1");
        try {
            final MainActivity failing = launch(new Intent(Intent.ACTION_MAIN));
            Stand.await(new Callable<Boolean>() {
                public Boolean call() {
                    return status(failing).startsWith(failing.getString(R.string.error_prefix) + "\n");
                }
            });
        } finally {
            // Restored in finally, so a failed wait does not leave later tests pointed at the dead
            // port.
            System.setProperty("tube42.server", server);
        }
    }

    @Test
    public void searchListsMatchesPagesAndABlankQueryGoesHome() throws Exception {
        MainActivity activity = launchHome();
        // Two searches are issued back to back; the list must end with the second search's 2
        // results, whatever the first returns.
        search(activity, "MÜZİK listesi");
        search(activity, "müzik");
        awaitRows(activity, 2);
        assertEquals(java.util.Arrays.asList("T42vid00001", "T42vid00012"), ids(activity));

        EditText box = (EditText) activity.findViewById(R.id.search);
        box.setText("#shorts");
        // The keyboard's search action starts a search just as the button does. #shorts gives 8
        // rows, and its footer adds 1 more.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitRows(activity, 8);
        footer(activity).performClick();
        awaitRows(activity, 9);

        search(activity, "bulunmayan kelime");
        // A query with no match empties the list and shows the no_results status.
        awaitStatus(activity, R.string.no_results);
        assertEquals(0, adapter(activity).getCount());

        // A query of only spaces counts as blank and brings back Home's 8 rows and title.
        search(activity, "   ");
        awaitRows(activity, 8);
        assertEquals(activity.getString(R.string.nav_home), status(activity));
    }

    @Test
    public void shortsTabKeepsShortsPagesAndPlaysWithTheQueue() throws Exception {
        MainActivity activity = launchHome();
        // A Shorts page that arrives after going back to the cached Home stays out of it.
        activity.findViewById(R.id.nav_shorts).performClick();
        activity.findViewById(R.id.nav_home).performClick();
        // settle() lets the Shorts page requested before the switch arrive, and Home must still
        // show its own first item and title.
        settle();
        assertEquals("T42vid00001", ids(activity).get(0));
        assertEquals(activity.getString(R.string.nav_home), status(activity));
        activity.findViewById(R.id.nav_shorts).performClick();
        awaitRows(activity, 7);
        // 1:01 is kept as a short, 1:02 is not.
        assertTrue(ids(activity).contains("T42vid00013"));
        // The catalogue puts these two ids just on either side of the Shorts length limit.
        assertTrue(!ids(activity).contains("T42vid00014"));
        footer(activity).performClick();
        awaitRows(activity, 8);

        // The started intent carries the whole loaded queue of 8 items, including the second page,
        // plus the clicked index and the shorts flag.
        list(activity).performItemClick(null, 2, 2);
        Intent intent = nextStarted(activity);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra(PlayerActivity.EXTRA_QUEUE_INDEX, -1));
        assertTrue(intent.getBooleanExtra(PlayerActivity.EXTRA_SHORTS, false));
        assertEquals(8, ((ArrayList<?>) intent.getSerializableExtra(PlayerActivity.EXTRA_QUEUE)).size());
    }

    @Test
    public void exploreCardSearchesItsCategory() throws Exception {
        MainActivity activity = launchHome();
        activity.findViewById(R.id.nav_explore).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.explore_panel).getVisibility());
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.explore_grid);
        // The fourth child of the grid is a group whose first child is the Yemek card. Clicking it
        // searches that category, hides the panel and lists 1 result.
        assertEquals(4, grid.getChildCount());
        TextView yemek = (TextView) ((ViewGroup) grid.getChildAt(3)).getChildAt(0);
        assertEquals("Yemek", yemek.getText().toString());
        yemek.performClick();
        awaitRows(activity, 1);
        assertEquals("T42vid00005", ids(activity).get(0));
        assertEquals(View.GONE, activity.findViewById(R.id.explore_panel).getVisibility());
    }

    @Test
    public void historyKeepsThePlayedPositionAndClearsAfterConfirming() throws Exception {
        MainActivity activity = launchHome();
        // The click is enough to record the item in history, as the check below shows;
        // nextStarted() takes the player intent off the queue.
        list(activity).performItemClick(null, 0, 0);
        nextStarted(activity);
        // A Home refresh still on its way does not fill the History list.
        menu(activity, R.string.refresh_home);
        activity.findViewById(R.id.nav_history).performClick();
        settle();
        assertEquals(java.util.Arrays.asList("T42vid00001"), ids(activity));
        assertEquals(activity.getString(R.string.history_title), status(activity));

        list(activity).performItemClick(null, 0, 0);
        // MainActivity is paused and stopped, as it would be behind the player. The player is then
        // built from the started intent and run until its position passes 1000 ms of real playback
        // from the server's media.
        controller.pause().stop();
        ActivityController<PlayerActivity> player =
                Robolectric.buildActivity(PlayerActivity.class, nextStarted(activity)).setup();
        final PlayerView view = (PlayerView) player.get().findViewById(R.id.player_view);
        Stand.await(new Callable<Boolean>() {
            public Boolean call() {
                return view.getPlayer() != null && view.getPlayer().getCurrentPosition() > 1000;
            }
        });
        // After the player is torn down and MainActivity restarts and resumes, History must show
        // the position that was reached.
        player.pause().stop().destroy();
        controller.restart().resume();

        long position = adapter(activity).getItems().get(0).positionMs;
        assertTrue(position > 1000);
        View row = adapter(activity).getView(0, null, list(activity));
        // The meta line starts with the watched_at text built by Fmt.position (for example "0:01"
        // for 1500 ms), followed by the separator.
        assertTrue(((TextView) row.findViewById(R.id.meta)).getText().toString()
                .startsWith(activity.getString(R.string.watched_at, Fmt.position(position)) + " • "));

        menu(activity, R.string.clear_history);
        // Nothing is cleared until the dialog is confirmed.
        assertEquals(1, Prefs.history(activity).size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.idle();
        assertEquals(0, adapter(activity).getCount());
        assertEquals(activity.getString(R.string.history_empty), status(activity));
    }

    @Test
    public void longPressCopiesTheLinkAndSearchesTheChannel() throws Exception {
        MainActivity activity = launchHome();
        ListView list = list(activity);
        // Long-pressing position 1 opens a dialog, and its first entry copies the youtu.be link of
        // T42vid00002 to the clipboard.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://youtu.be/T42vid00002",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // The second entry searches for that item's channel, which lists 2 videos in the
        // catalogue.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        awaitRows(activity, 2);
        assertEquals(java.util.Arrays.asList("T42vid00002", "T42live0001"), ids(activity));
    }

    @Test
    public void linksOpenThePlayerOrSearch() throws Exception {
        MainActivity viewed = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/watch?v=T42vid00002&t=5")));
        assertEquals("T42vid00002", nextStarted(viewed).getStringExtra(PlayerActivity.EXTRA_ID));
        awaitRows(viewed, 8);

        MainActivity shared = launch(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "seyahat günlüğü").setType("text/plain"));
        awaitRows(shared, 1);
        assertEquals("T42vid00006", ids(shared).get(0));
        assertNull(nextStarted(shared));
    }

    @Test
    public void openLinkMenuEntryAsksForALink() throws Exception {
        MainActivity activity = launchHome();
        menu(activity, R.string.open_link);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a FrameLayout whose first child is the text field.
        EditText input = (EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0);
        // Text with no video id shows the invalid_link toast and starts nothing.
        input.setText("bağlantı değil");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.idle();
        assertEquals(activity.getString(R.string.invalid_link), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));

        menu(activity, R.string.open_link);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        input = (EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0);
        // A youtu.be link opens the player with its id.
        input.setText("https://youtu.be/T42sht00004");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.idle();
        assertEquals("T42sht00004", nextStarted(activity).getStringExtra(PlayerActivity.EXTRA_ID));
    }

    @Test
    public void menuRefreshesAndStateSurvivesRecreationAndBackGoesHome() throws Exception {
        MainActivity activity = launchHome();
        // frequency compares whole log lines, so the refresh must add exactly one browse call.
        int browses = java.util.Collections.frequency(stub.log, "POST /youtubei/v1/browse");
        menu(activity, R.string.refresh_home);
        awaitRows(activity, 8);
        assertEquals(browses + 1, java.util.Collections.frequency(stub.log, "POST /youtubei/v1/browse"));
        menu(activity, R.string.settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        search(activity, "haber");
        awaitRows(activity, 2);
        int searches = apiCalls();
        // recreate() destroys and recreates the activity with its saved state; the rows and the
        // search text must come back without any new API request.
        controller.recreate();
        MainActivity recreated = controller.get();
        assertEquals(ids(activity), ids(recreated));
        assertEquals("haber", ((EditText) recreated.findViewById(R.id.search)).getText().toString());
        assertEquals(searches, apiCalls());

        // Back from a search returns to Home with its 8 rows and its title, and marks the Home tab
        // as selected.
        recreated.onBackPressed();
        awaitRows(recreated, 8);
        assertEquals(recreated.getString(R.string.nav_home), status(recreated));
        assertTrue(recreated.findViewById(R.id.nav_home).isSelected());
    }
}
