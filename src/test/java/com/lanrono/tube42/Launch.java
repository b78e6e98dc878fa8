/*
 * Starts the local test server through Stand.stub() and launches MainActivity under Robolectric.
 * Once the list has rows, it prints the Home screen as text: each row's number, duration, title
 * and meta line, followed by the footer's text. Nothing is asserted beyond the wait succeeding.
 */
package com.lanrono.tube42;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.tube42.ui.MainActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the stand-in of stubs/ and MainActivity under Robolectric pointed at it,
 * printing what the Home screen lists. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Stand.stub();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // The list's adapter is a header and footer wrapper; the wrapped adapter counts only video
        // rows.
        final HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        // Stand.await idles the main looper in slices, so that results posted by worker threads
        // reach the adapter.
        Stand.await(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getWrappedAdapter().getCount() > 0;
            }
        });
        StringBuilder screen = new StringBuilder("\n== Tube42: "
                + ((TextView) activity.findViewById(R.id.status)).getText() + " ==\n");
        for (int i = 0; i < rows.getWrappedAdapter().getCount(); i++) {
            View row = rows.getView(i, null, list);
            screen.append(String.format("%2d. [%s] %s\n    %s\n", i + 1,
                    ((TextView) row.findViewById(R.id.duration)).getText(),
                    ((TextView) row.findViewById(R.id.title)).getText(),
                    ((TextView) row.findViewById(R.id.meta)).getText()));
        }
        // The last position of the wrapping adapter is read as the footer, and its view must be a
        // TextView for the cast to hold.
        screen.append("[").append(((TextView) rows.getView(rows.getCount() - 1, null, list)).getText())
                .append("]\n");
        System.out.println(screen);
    }
}
