/*
 * Main screen of a video browser: one ListView shows the Home feed, search results, Shorts or
 * watch history, and an Explore grid of category cards starts searches. Each screen-opening method
 * sets mode, bumps generation, updates the nav tabs and panel visibility, then either fills the
 * adapter from a cache or Prefs or starts an Async job. The job's callbacks drop their result when
 * generation has moved on. Paging runs through nextToken and a footer row that calls loadMore, and
 * Home and Shorts keep their own item lists and tokens so switching tabs can skip the network.
 * Screen state is written in onSaveInstanceState and rebuilt by restore, while VIEW and SEND
 * intents open the player or a search.
 */
package com.lanrono.tube42.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrono.tube42.BuildConfig;
import com.lanrono.tube42.R;
import com.lanrono.tube42.data.Prefs;
import com.lanrono.tube42.net.Http;
import com.lanrono.tube42.util.Async;
import com.lanrono.tube42.yt.SearchPage;
import com.lanrono.tube42.yt.VideoItem;
import com.lanrono.tube42.yt.YouTubeApi;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Screen the single list currently shows; it picks the loader loadMore uses, whether the
     * footer may appear, what back and refresh do, and which tab restore highlights.
     */
    private static final int MODE_HOME = 0;
    private static final int MODE_SEARCH = 1;
    private static final int MODE_SHORTS = 2;
    private static final int MODE_HISTORY = 3;
    private static final int MODE_EXPLORE = 4;

    /**
     * Query sent for every Shorts page, first and continuation; also written into the search box
     * when the tab opens.
     */
    private static final String SHORTS_QUERY = "#shorts";
    /**
     * Extra argument passed to api.search only for the first Shorts page; continuation pages send
     * just the query and token.
     */
    private static final String SHORTS_PARAMS = "EgIYAQ==";

    /**
     * Option-menu item ids, matched in onOptionsItemSelected; the order argument in
     * onCreateOptionsMenu follows the same sequence.
     */
    private static final int MENU_REFRESH = 1;
    private static final int MENU_SETTINGS = 2;
    private static final int MENU_CLEAR = 3;
    private static final int MENU_ABOUT = 4;
    private static final int MENU_OPEN_LINK = 5;

    private final YouTubeApi api = YouTubeApi.create();

    private EditText search;
    private ListView list;
    private TextView status;
    private ProgressBar progress;
    private View footer;
    private TextView moreText;
    private VideoAdapter adapter;

    private View explorePanel;
    private LinearLayout exploreGrid;

    private TextView navHome;
    private TextView navExplore;
    private TextView navShorts;
    private TextView navHistory;

    private int mode = MODE_HOME;
    /**
     * Query the visible results came from; empty for Home and History, saved and restored with the
     * screen.
     */
    private String currentQuery = "";
    /**
     * Continuation token for the visible list; null means no further page, which hides the footer
     * through updateFooter.
     */
    private String nextToken;
    /**
     * Blocks a second loadMore while one is pending; every screen-opening method except
     * openExplore resets it to false.
     */
    private boolean loadingMore;
    // Bumped whenever the screen changes so results of stale async requests are dropped.
    private int generation;
    /**
     * Lets onResume skip the resume that directly follows onCreate, which has already filled the
     * screen.
     */
    private boolean firstResume = true;
    /**
     * Home and Shorts caches: a loaded flag, the items across all pages fetched so far, and the
     * token for the next page, so reopening a tab restores it without a request.
     */
    private boolean homeLoaded;
    private boolean shortsLoaded;
    private final List<VideoItem> homeItems = new ArrayList<>();
    private final List<VideoItem> shortsItems = new ArrayList<>();
    private String homeNextToken;
    private String shortsNextToken;

    /**
     * Wires all views and listeners, builds the Explore grid, then either rebuilds the saved
     * screen or handles the launching intent; the grid must exist before that step because
     * openExplore focuses its first card.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0xFF0F0F13);
        }
        setContentView(R.layout.activity_main);

        search = findViewById(R.id.search);
        list = findViewById(R.id.list);
        status = findViewById(R.id.status);
        progress = findViewById(R.id.progress);
        explorePanel = findViewById(R.id.explore_panel);
        exploreGrid = findViewById(R.id.explore_grid);
        Button btnSearch = findViewById(R.id.btn_search);

        navHome = findViewById(R.id.nav_home);
        navExplore = findViewById(R.id.nav_explore);
        navShorts = findViewById(R.id.nav_shorts);
        navHistory = findViewById(R.id.nav_history);
        TextView navFeedback = findViewById(R.id.nav_feedback);
        TextView navSettings = findViewById(R.id.nav_settings);

        adapter = new VideoAdapter(this);

        // The inflated row is cast straight to TextView, so row_more must stay a single TextView;
        // it starts hidden until a page returns a token.
        footer = getLayoutInflater().inflate(R.layout.row_more, list, false);
        moreText = (TextView) footer;
        footer.setVisibility(View.GONE);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        // Added before setAdapter, which older Android releases require for footer views; passing
        // false keeps the footer out of item selection.
        list.addFooterView(footer, null, false);
        list.setAdapter(adapter);

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Accepts the IME search action or a hardware Enter press; checking ACTION_DOWN
                // keeps the matching key-up from submitting a second time.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitSearch();
                    return true;
                }
                return false;
            }
        });

        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // D-pad down moves focus from the search box to the first row, only when rows
                // exist and the list, not the Explore panel, is on screen.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        && adapter.getCount() > 0
                        && list.getVisibility() == View.VISIBLE) {
                    list.requestFocus();
                    list.setSelection(0);
                    return true;
                }
                return false;
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSearch();
            }
        });

        navHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHome(false);
            }
        });
        navExplore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openExplore();
            }
        });
        navShorts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openShorts();
            }
        });
        navHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHistory();
            }
        });
        navFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, FeedbackActivity.class));
            }
        });
        navSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Positions at or beyond the adapter count belong to the footer, which has its own
                // click listener and is not a VideoItem.
                if (pos >= 0 && pos < adapter.getCount()) {
                    openPlayer((VideoItem) adapter.getItem(pos), pos);
                }
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                if (pos >= 0 && pos < adapter.getCount()) {
                    showItemMenu((VideoItem) adapter.getItem(pos));
                    return true;
                }
                return false;
            }
        });

        buildExploreGrid();

        // A saved bundle wins over the intent, so recreation after rotation keeps the screen
        // instead of reloading Home or reopening a shared link.
        if (saved != null) restore(saved);
        else openFromIntent(getIntent());

        // Puts the cursor after any text restore or openShorts wrote into the box.
        search.requestFocus();
        search.setSelection(search.getText().length());
    }

    /**
     * forceRefresh skips the cache and refetches the first Home page; the cache is only used when
     * it holds items, so an empty feed is refetched each time Home opens.
     */
    private void openHome(boolean forceRefresh) {
        mode = MODE_HOME;
        currentQuery = "";
        nextToken = null;
        loadingMore = false;
        // Bumped first, so no request of an earlier screen delivers into this one on any path.
        generation++;
        progress.setVisibility(View.GONE);
        selectNav(navHome);
        showExplore(false);
        adapter.setHistoryMode(false);
        search.setText("");

        // Cached path: shows every Home page loaded so far and resumes paging from the stored
        // token, with no request.
        if (!forceRefresh && homeLoaded && !homeItems.isEmpty()) {
            adapter.setItems(homeItems);
            status.setText(R.string.nav_home);
            status.setVisibility(View.VISIBLE);
            nextToken = homeNextToken;
            updateFooter();
            return;
        }

        homeLoaded = false;
        homeItems.clear();
        adapter.clear();
        status.setVisibility(View.GONE);

        // Offline leaves the list empty with a message; generation was already bumped, so any
        // older request still in flight is discarded.
        if (!Http.online(this)) {
            showStatus(getString(R.string.err_offline));
            return;
        }

        progress.setVisibility(View.VISIBLE);
        // Second bump gives this request its own number; any later screen change increments it
        // again and the callbacks below then return early.
        final int gen = ++generation;

        Async.run(new Async.Job<SearchPage>() {
            @Override public SearchPage run() throws Exception {
                return api.home(null);
            }
        }, new Async.Ok<SearchPage>() {
            @Override public void onOk(SearchPage page) {
                // Dropped when another screen has opened since the request started or the activity
                // is closing, so views and caches are never touched by a stale page.
                if (gen != generation || isFinishing()) return;
                progress.setVisibility(View.GONE);
                homeItems.clear();
                homeItems.addAll(page.items);
                homeLoaded = true;
                nextToken = page.nextToken;
                homeNextToken = page.nextToken;
                adapter.setItems(homeItems);
                updateFooter();
                if (homeItems.isEmpty()) {
                    showStatus(getString(R.string.home_empty));
                } else {
                    status.setText(R.string.nav_home);
                    status.setVisibility(View.VISIBLE);
                }
            }
        }, new Async.Err() {
            @Override public void onError(Exception e) {
                if (gen != generation || isFinishing()) return;
                progress.setVisibility(View.GONE);
                showStatus(errorText(e));
            }
        });
    }

    /**
     * Opens the Shorts tab from its cache when it holds items; otherwise clears it and fetches the
     * first page. refreshCurrent empties the cache first to force a reload.
     */
    private void openShorts() {
        mode = MODE_SHORTS;
        currentQuery = SHORTS_QUERY;
        nextToken = null;
        loadingMore = false;
        generation++;
        progress.setVisibility(View.GONE);
        selectNav(navShorts);
        showExplore(false);
        adapter.setHistoryMode(false);
        search.setText(SHORTS_QUERY);

        if (shortsLoaded && !shortsItems.isEmpty()) {
            adapter.setItems(shortsItems);
            status.setText(R.string.nav_shorts);
            status.setVisibility(View.VISIBLE);
            nextToken = shortsNextToken;
            updateFooter();
            return;
        }

        shortsLoaded = false;
        shortsItems.clear();
        adapter.clear();
        status.setVisibility(View.GONE);
        loadShortsPage(null);
    }

    /**
     * A null token fetches the first page with SHORTS_PARAMS and replaces the cache and adapter; a
     * non-null token appends to both. Each call takes a new generation number.
     */
    private void loadShortsPage(final String token) {
        if (!Http.online(this)) {
            showStatus(getString(R.string.err_offline));
            return;
        }

        progress.setVisibility(View.VISIBLE);
        final int gen = ++generation;

        Async.run(new Async.Job<SearchPage>() {
            @Override public SearchPage run() throws Exception {
                return api.search(SHORTS_QUERY, token, token == null ? SHORTS_PARAMS : null);
            }
        }, new Async.Ok<SearchPage>() {
            @Override public void onOk(SearchPage page) {
                if (gen != generation || isFinishing()) return;
                progress.setVisibility(View.GONE);
                // Filtering can leave fewer rows than the page returned, or none, while a token
                // still allows more pages.
                List<VideoItem> result = onlyShorts(page.items);
                nextToken = page.nextToken;
                shortsNextToken = page.nextToken;
                if (token == null) {
                    shortsItems.clear();
                    shortsItems.addAll(result);
                    adapter.setItems(shortsItems);
                } else {
                    shortsItems.addAll(result);
                    adapter.addItems(result);
                }
                shortsLoaded = true;
                updateFooter();
                // Emptiness is judged on the whole cache, so the empty message appears only when
                // no Shorts have been kept at all.
                if (shortsItems.isEmpty()) {
                    showStatus(getString(R.string.shorts_empty));
                } else {
                    status.setText(R.string.nav_shorts);
                    status.setVisibility(View.VISIBLE);
                }
            }
        }, new Async.Err() {
            @Override public void onError(Exception e) {
                if (gen != generation || isFinishing()) return;
                progress.setVisibility(View.GONE);
                showStatus(errorText(e));
            }
        });
    }

    /**
     * Hides the list and shows the category grid; nextToken is left as it was, but updateFooter
     * hides the footer in this mode and loadMore can only be reached through that footer.
     */
    private void openExplore() {
        mode = MODE_EXPLORE;
        selectNav(navExplore);
        generation++;
        progress.setVisibility(View.GONE);
        status.setVisibility(View.GONE);
        adapter.clear();
        updateFooter();
        showExplore(true);
        focusFirstCategory();
    }

    /**
     * Rebuilds History from Prefs each call, which is why onResume and clearHistory call it again
     * to pick up changes.
     */
    private void openHistory() {
        mode = MODE_HISTORY;
        generation++;
        progress.setVisibility(View.GONE);
        selectNav(navHistory);
        showExplore(false);
        search.setText("");
        currentQuery = "";
        nextToken = null;
        loadingMore = false;
        adapter.setHistoryMode(true);

        List<VideoItem> items = Prefs.history(this);
        adapter.setItems(items);
        updateFooter();
        if (items.isEmpty()) {
            showStatus(getString(R.string.history_empty));
        } else {
            status.setText(R.string.history_title);
            status.setVisibility(View.VISIBLE);
        }
        // Scrolls back to the top, since the adapter may keep the previous scroll position after
        // setItems.
        list.setSelection(0);
    }

    private void submitSearch() {
        doSearch(search.getText().toString());
    }

    /**
     * Blank or whitespace-only input returns to Home. When offline only the status text changes;
     * mode, tab and list stay as they were.
     */
    private void doSearch(String raw) {
        final String query = raw == null ? "" : raw.trim();
        if (query.length() == 0) {
            openHome(false);
            return;
        }
        if (!Http.online(this)) {
            showStatus(getString(R.string.err_offline));
            return;
        }

        // From here the old screen is replaced: keyboard hidden, no tab selected, list cleared and
        // footer hidden until the first page arrives.
        hideKeyboard();
        mode = MODE_SEARCH;
        selectNav(null);
        showExplore(false);
        currentQuery = query;
        nextToken = null;
        loadingMore = false;
        adapter.setHistoryMode(false);
        adapter.clear();
        updateFooter();
        status.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        // New generation, so a result still pending from the previous screen is ignored.
        final int gen = ++generation;

        Async.run(new Async.Job<SearchPage>() {
            @Override public SearchPage run() throws Exception {
                return api.search(query, null);
            }
        }, new Async.Ok<SearchPage>() {
            @Override public void onOk(SearchPage page) {
                if (gen != generation || isFinishing()) return;
                progress.setVisibility(View.GONE);
                adapter.setItems(page.items);
                nextToken = page.nextToken;
                updateFooter();
                if (page.items.isEmpty()) {
                    showStatus(getString(R.string.no_results));
                } else {
                    status.setVisibility(View.GONE);
                    list.setSelection(0);
                }
            }
        }, new Async.Err() {
            @Override public void onError(Exception e) {
                if (gen != generation || isFinishing()) return;
                progress.setVisibility(View.GONE);
                showStatus(errorText(e));
            }
        });
    }

    /**
     * Fetches the next page for the current screen and appends it. Generation is read, not bumped,
     * so this does not cancel anything, but any screen change before the reply drops it. Token,
     * query and mode are captured so the job and callbacks use the values of the moment of the
     * request.
     */
    private void loadMore() {
        if (nextToken == null || loadingMore) return;
        loadingMore = true;
        moreText.setText(R.string.loading);

        final int gen = generation;
        final String token = nextToken;
        final String query = currentQuery;
        final int currentMode = mode;

        Async.run(new Async.Job<SearchPage>() {
            @Override public SearchPage run() throws Exception {
                if (currentMode == MODE_HOME) {
                    return api.home(token);
                }
                // Continuation of Shorts resends SHORTS_QUERY with the token only; SHORTS_PARAMS
                // is sent just for the first page.
                String searchQuery = currentMode == MODE_SHORTS ? SHORTS_QUERY : query;
                return api.search(searchQuery, token);
            }
        }, new Async.Ok<SearchPage>() {
            @Override public void onOk(SearchPage page) {
                if (gen != generation || isFinishing()) return;
                // Cleared only on a matching generation; when the reply is stale, the method that
                // opened the new screen has already reset the flag.
                loadingMore = false;
                nextToken = page.nextToken;
                // Shorts pages pass through the same filter as the first page, so cache and
                // adapter hold the same rows.
                List<VideoItem> items = currentMode == MODE_SHORTS ? onlyShorts(page.items) : page.items;
                // The per-tab caches and their next-page tokens are kept in step with the adapter,
                // so reopening Home or Shorts shows every page loaded so far and can go on paging.
                if (currentMode == MODE_HOME) {
                    homeItems.addAll(items);
                    homeNextToken = page.nextToken;
                } else if (currentMode == MODE_SHORTS) {
                    shortsItems.addAll(items);
                    shortsNextToken = page.nextToken;
                }
                adapter.addItems(items);
                updateFooter();
            }
        }, new Async.Err() {
            @Override public void onError(Exception e) {
                // Paging errors use a toast rather than the status line, so the rows already
                // loaded stay on screen; the footer is reset so the user can tap again.
                if (gen != generation || isFinishing()) return;
                loadingMore = false;
                updateFooter();
                toast(errorText(e));
            }
        });
    }

    /**
     * Footer shows only when a token exists and the screen pages; its label is reset here so the
     * text set by loadMore does not linger.
     */
    private void updateFooter() {
        boolean visible = nextToken != null
                && mode != MODE_HISTORY
                && mode != MODE_EXPLORE;
        footer.setVisibility(visible ? View.VISIBLE : View.GONE);
        moreText.setText(R.string.load_more);
    }

    /**
     * Passing null clears every tab, which doSearch uses since search results belong to no tab.
     */
    private void selectNav(TextView active) {
        navHome.setSelected(active == navHome);
        navExplore.setSelected(active == navExplore);
        navShorts.setSelected(active == navShorts);
        navHistory.setSelected(active == navHistory);
    }

    /**
     * Explore panel and list are mutually exclusive; one is always shown and the other gone.
     */
    private void showExplore(boolean show) {
        explorePanel.setVisibility(show ? View.VISIBLE : View.GONE);
        list.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Lays the categories out three per row, each card filling an equal share of the width; with 7
     * categories the rows hold 3, 3 and 1 card, and the last row gets two spacers.
     */
    private void buildExploreGrid() {
        String[] categories = getResources().getStringArray(R.array.explore_categories);
        int columns = 3;
        for (int start = 0; start < categories.length; start += columns) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int col = 0; col < columns; col++) {
                final int index = start + col;
                // 64 dp tall with weight 1 and zero width, so the row's width is split evenly
                // among its three slots.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(64), 1f);
                params.rightMargin = dp(10);
                params.bottomMargin = dp(10);
                // Spacer with the same weight and right margin keeps a short last row's cards at
                // the width of full rows.
                if (index >= categories.length) {
                    View empty = new View(this);
                    empty.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
                    ((LinearLayout.LayoutParams) empty.getLayoutParams()).rightMargin = dp(10);
                    row.addView(empty);
                    continue;
                }
                final String category = categories[index];
                TextView card = new TextView(this);
                card.setLayoutParams(params);
                card.setBackgroundResource(R.drawable.bg_card);
                card.setClickable(true);
                card.setFocusable(true);
                card.setGravity(Gravity.CENTER);
                card.setText(category);
                card.setTextColor(getResources().getColorStateList(R.color.nav_text));
                card.setTextSize(16);
                card.setTypeface(card.getTypeface(), android.graphics.Typeface.BOLD);
                card.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Writing the category into the box keeps search text and results in step;
                        // doSearch then leaves Explore.
                        search.setText(category);
                        doSearch(category);
                    }
                });
                row.addView(card);
            }
            exploreGrid.addView(row);
        }
    }

    /**
     * Posted so the focus request runs after the panel just made visible has been laid out.
     */
    private void focusFirstCategory() {
        exploreGrid.post(new Runnable() {
            @Override public void run() {
                if (exploreGrid.getChildCount() == 0) return;
                View row = exploreGrid.getChildAt(0);
                if (row instanceof LinearLayout && ((LinearLayout) row).getChildCount() > 0) {
                    ((LinearLayout) row).getChildAt(0).requestFocus();
                }
            }
        });
    }

    /**
     * Records the item through Prefs.touch before launching. In Shorts mode the player also gets
     * every adapter row as a queue plus the tapped index; the list travels as a Serializable
     * extra, so VideoItem must serialize.
     */
    private void openPlayer(VideoItem item, int adapterPosition) {
        Prefs.touch(this, item);
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra(PlayerActivity.EXTRA_ID, item.id);
        intent.putExtra(PlayerActivity.EXTRA_TITLE, item.title);
        intent.putExtra(PlayerActivity.EXTRA_AUTHOR, item.author);
        intent.putExtra(PlayerActivity.EXTRA_DURATION, item.duration);
        if (mode == MODE_SHORTS && adapterPosition >= 0 && adapterPosition < adapter.getCount()) {
            ArrayList<VideoItem> queue = new ArrayList<>();
            // Snapshot of the adapter as it is now; rows loaded later are not added to the
            // player's queue.
            for (int i = 0; i < adapter.getCount(); i++) queue.add((VideoItem) adapter.getItem(i));
            intent.putExtra(PlayerActivity.EXTRA_QUEUE, queue);
            intent.putExtra(PlayerActivity.EXTRA_QUEUE_INDEX, adapterPosition);
            intent.putExtra(PlayerActivity.EXTRA_SHORTS, true);
        }
        startActivity(intent);
    }

    /**
     * Minimal launch with only the id, used for links and shared text where title and author are
     * unknown.
     */
    private void openPlayerById(String videoId) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra(PlayerActivity.EXTRA_ID, videoId);
        startActivity(intent);
    }

    /**
     * Dialog indices follow the options array: 0 copies the link, 1 searches for the author, any
     * other value shares.
     */
    private void showItemMenu(final VideoItem item) {
        String[] options = new String[]{
                getString(R.string.copy_link),
                getString(R.string.search_channel),
                getString(R.string.share)
        };
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            copyLink(item.id);
                        } else if (which == 1) {
                            // An empty author name cannot serve as a query, so a toast is shown
                            // instead of falling back to Home through doSearch.
                            if (item.author.length() == 0) {
                                toast(getString(R.string.no_channel));
                            } else {
                                search.setText(item.author);
                                doSearch(item.author);
                            }
                        } else {
                            share(item);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void copyLink(String videoId) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Builds the short link from the id alone and places it on the clipboard as plain text.
        clipboard.setPrimaryClip(ClipData.newPlainText("YouTube", "https://youtu.be/" + videoId));
        toast(getString(R.string.link_copied));
    }

    private void share(VideoItem item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Shares the short link with the title on the next line, through the system chooser.
        intent.putExtra(Intent.EXTRA_TEXT,
                "https://youtu.be/" + item.id + "\n" + item.title);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Asks for a pasted link; the padded FrameLayout wrapper keeps the field off the dialog edges.
     */
    private void showLinkDialog() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("https://youtu.be/...");
        FrameLayout container = new FrameLayout(this);
        int pad = dp(16);
        container.setPadding(pad, pad / 2, pad, 0);
        container.addView(input, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this)
                .setTitle(R.string.open_link)
                .setView(container)
                .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // extractVideoId returning null marks text it cannot parse, reported with
                        // a toast.
                        String videoId = YouTubeApi.extractVideoId(input.getText().toString());
                        if (videoId == null) {
                            toast(getString(R.string.invalid_link));
                        } else {
                            openPlayerById(videoId);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openFromIntent(intent);
    }

    /**
     * A VIEW intent or SEND text holding a recognizable video id opens the player; SEND text
     * without an id becomes a search; anything else, including a null intent, opens Home.
     */
    private void openFromIntent(Intent intent) {
        if (intent == null) {
            openHome(false);
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            String videoId = YouTubeApi.extractVideoId(intent.getDataString());
            if (videoId != null) {
                // Home loads beneath the player only if it has not loaded yet, so leaving the
                // player lands on a filled screen; when it is loaded the current screen is kept.
                if (!homeLoaded) openHome(false);
                openPlayerById(videoId);
                return;
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                String videoId = YouTubeApi.extractVideoId(text);
                if (videoId != null) {
                    if (!homeLoaded) openHome(false);
                    openPlayerById(videoId);
                    return;
                }
                // doSearch trims the shared text; text that is blank after trimming ends up on
                // Home.
                search.setText(text);
                doSearch(text);
                return;
            }
        }
        openHome(false);
    }

    /**
     * Connectivity is checked first, so losing the network mid-request shows the offline message;
     * otherwise the exception's message, or a generic fallback when it is null or empty, follows
     * the error prefix.
     */
    private String errorText(Exception e) {
        if (!Http.online(this)) return getString(R.string.err_offline);
        String message = e == null ? "" : e.getMessage();
        if (message == null || message.length() == 0) message = getString(R.string.err_search);
        return getString(R.string.error_prefix) + "\n" + message;
    }

    private void showStatus(String message) {
        status.setText(message);
        status.setVisibility(View.VISIBLE);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Any failure from the input service is swallowed; clearing focus still runs so the box stops
     * taking key input.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        } catch (Throwable ignored) {
        }
        search.clearFocus();
    }

    private void aboutDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.about)
                .setMessage(getString(R.string.about_text, BuildConfig.VERSION_NAME))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Asks before wiping; when History is on screen it is rebuilt immediately so the cleared list
     * shows.
     */
    private void clearHistory() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.clear_history)
                .setMessage(R.string.clear_history_confirm)
                .setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Prefs.clearHistory(MainActivity.this);
                        if (mode == MODE_HISTORY) openHistory();
                        toast(getString(R.string.history_cleared));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            return;
        }
        if (mode == MODE_HISTORY) openHistory();
    }

    @Override
    public void onBackPressed() {
        if (mode != MODE_HOME) {
            openHome(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        generation++;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("mode", mode);
        out.putString("query", currentQuery);
        out.putString("next", nextToken);
        out.putSerializable("items", new ArrayList<>(adapter.getItems()));
    }

    /**
     * History and Explore reopen normally; other modes reuse the saved rows without a request and
     * refill the matching tab's cache and token. Missing or empty rows fall back to a fresh Home
     * load.
     */
    private void restore(Bundle saved) {
        mode = saved.getInt("mode", MODE_HOME);
        currentQuery = saved.getString("query", "");
        nextToken = saved.getString("next", null);
        search.setText(currentQuery);
        if (mode == MODE_HISTORY) {
            openHistory();
            return;
        }
        if (mode == MODE_EXPLORE) {
            openExplore();
            return;
        }
        // Unchecked cast of what onSaveInstanceState stored under the same key.
        ArrayList<VideoItem> items = (ArrayList<VideoItem>) saved.getSerializable("items");
        if (items == null || items.isEmpty()) {
            openHome(false);
            return;
        }
        // Search mode maps to no tab and hides the status line, matching what doSearch shows after
        // results arrive.
        TextView activeTab = mode == MODE_HOME ? navHome : (mode == MODE_SHORTS ? navShorts : null);
        selectNav(activeTab);
        showExplore(false);
        adapter.setHistoryMode(false);
        adapter.setItems(items);
        updateFooter();
        if (mode == MODE_HOME) {
            homeItems.clear();
            homeItems.addAll(items);
            homeLoaded = true;
            homeNextToken = nextToken;
            status.setText(R.string.nav_home);
            status.setVisibility(View.VISIBLE);
        } else if (mode == MODE_SHORTS) {
            shortsItems.clear();
            shortsItems.addAll(items);
            shortsLoaded = true;
            shortsNextToken = nextToken;
            status.setText(R.string.nav_shorts);
            status.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_REFRESH, 0, R.string.refresh_home);
        menu.add(0, MENU_SETTINGS, 1, R.string.settings);
        menu.add(0, MENU_CLEAR, 2, R.string.clear_history);
        menu.add(0, MENU_ABOUT, 3, R.string.about);
        menu.add(0, MENU_OPEN_LINK, 4, R.string.open_link);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == MENU_REFRESH) {
            refreshCurrent();
            return true;
        }
        if (id == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (id == MENU_CLEAR) {
            clearHistory();
            return true;
        }
        if (id == MENU_ABOUT) {
            aboutDialog();
            return true;
        }
        if (id == MENU_OPEN_LINK) {
            showLinkDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refresh per screen: Home refetches, Shorts drops its cache and refetches, History rereads
     * Prefs, Search reruns the query; Explore has nothing to reload.
     */
    private void refreshCurrent() {
        if (mode == MODE_HOME) {
            openHome(true);
        } else if (mode == MODE_SHORTS) {
            shortsLoaded = false;
            shortsItems.clear();
            openShorts();
        } else if (mode == MODE_HISTORY) {
            openHistory();
        } else if (mode == MODE_SEARCH) {
            doSearch(currentQuery);
        }
    }

    /**
     * Keeps items flagged as shorts or with a parsed length up to 61 seconds; an item of 1:01
     * gives 61000 ms and stays, 1:02 gives 62000 and is dropped, and an unknown length gives 0 and
     * counts only through the flag.
     */
    private static List<VideoItem> onlyShorts(List<VideoItem> source) {
        List<VideoItem> out = new ArrayList<>();
        for (VideoItem item : source) {
            // && binds tighter than ||, so the duration test is one branch: positive and at most
            // 61000 ms.
            if (item.shorts || durationMs(item.duration) > 0 && durationMs(item.duration) <= 61000) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Parses colon-separated parts as base 60: 1:02:03 gives 1*3600 + 2*60 + 3 = 3723 s, returned
     * as 3723000 ms.
     */
    private static long durationMs(String duration) {
        if (duration == null || duration.length() == 0) return 0;
        long seconds = 0;
        try {
            for (String part : duration.trim().split(":")) {
                seconds = seconds * 60 + Long.parseLong(part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds * 1000L;
    }

    /**
     * Converts dp to pixels, rounded to nearest: 10 dp at density 2.625 is 26.25 + 0.5 = 26.75,
     * truncated to 26 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
