package com.lanrono.tube42.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.lanrono.tube42.R;
import com.lanrono.tube42.Stand;
import com.lanrono.tube42.yt.VideoItem;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static StubServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = Stand.start();
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Test
    public void homeListsTheFeedAndPages() throws Exception {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.list);
        Stand.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 1;
            }
        });
        VideoItem first = (VideoItem) list.getAdapter().getItem(0);
        assertEquals("T42vid00001", first.id);
    }
}
