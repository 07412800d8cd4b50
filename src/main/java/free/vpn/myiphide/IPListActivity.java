/*
 * Shows the downloaded proxy list on three tabbed pages (free, premium, favorite), lets the user
 * choose one record as the active proxy, and measures each proxy's response time in the
 * background. Global.g_proxies_all is the shared source: setupProxies sorts it in place and
 * rebuilds the three page lists, which the page adapters render. selectPage and onPageSelected
 * point ipListView, ipListAdapter and proxies at the visible page, and clicks and scrolling go
 * through those fields. A test starts THREADS TestProxyTask instances that take list indices from
 * one shared counter; when the last one finishes, useFastestIp re-sorts by speed and offers the
 * top record. The choice is stored by saveActiveProxy before MainActivity is restarted.
 */
package free.vpn.myiphide;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * httpTask, dlg, writeSettings, saveLatency, isServiceRunning and showDisconnectDlg are not
 * declared here and are reached through BaseLoginActivity; several methods below override its
 * hooks (updateProxyList, testProxyList, processResult, processError, tryAgain, showProgress).
 */
public class IPListActivity extends BaseLoginActivity implements AdapterView.OnItemClickListener {

    public static final String TAG = "MIH_IPList";

    /**
     * sort_type picks the comparator in setupProxies; the menu sets it, and useFastestIp forces it
     * back to SORT_BY_SPEED.
     */
    private static final int SORT_BY_SPEED = 1;
    private static final int SORT_BY_COUNTRY = 2;
    private int sort_type = SORT_BY_SPEED;

    /**
     * Each instance loops, claiming the next unclaimed index of Global.g_proxies_all and timing
     * one HTTP request to that host, so several instances split the list between them. Only a weak
     * reference to the activity is held, so a task that outlives the screen does not keep it
     * alive.
     */
    private static class TestProxyTask extends AsyncTask<Void, Void, String> { // <Params, Progress, Result>

        private WeakReference<IPListActivity> activityReference;
        /**
         * Static, so one monitor is shared by every TestProxyTask instance; this is what makes the
         * counter claim below atomic across the parallel tasks.
         */
        private static final Object lock = new Object();
        /**
         * Index this task is measuring; it starts at 0 so the loop condition passes on the first
         * pass for any non-empty list.
         */
        private int testingProxy = 0;
        /**
         * Kept as a field rather than a local so onCancelled can disconnect a request that is
         * still open.
         */
        private HttpURLConnection urlConnection = null;

        TestProxyTask(IPListActivity activity) {
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // The activity is fetched once and held strongly for the whole loop, so it cannot be
            // collected while this pass runs.
            IPListActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing())
                return "";

            // The loop ends when the task is cancelled or its last claimed index ran past the
            // list. Example: with 10 proxies and 3 tasks, indices 0 to 9 are handed out once each,
            // and each task returns at the next check after it claims 10 or higher.
            while (!isCancelled() && testingProxy < Global.g_proxies_all.size()) {
                synchronized (lock) {
                    // Reading and incrementing the activity's counter inside one lock means two
                    // tasks never get the same index.
                    this.testingProxy = activity.g_testingProxy;
                    activity.g_testingProxy++;
                }
                if (isCancelled() || testingProxy >= Global.g_proxies_all.size()) return null;
                String host = Global.g_proxies_all.get(testingProxy).m_proxy_ip;

                // Default kept when an exception other than a timeout is thrown; it is above the
                // 3000 used for timeouts, so such a record sorts after untested ones and shows the
                // slow rating, but getView labels only exactly 3000 as down.
                long ms = 3009;
                try {
                    // The measured time runs from before openConnection until the status line is
                    // read, so it includes connect time.
                    URL url = new URL("http://" + host + "/");
                    final long start = System.currentTimeMillis();
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Each of the two limits is 3000 ms, which is why 3000 is used everywhere else
                    // as the timed-out value.
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(3000);
                    int status = urlConnection.getResponseCode();
                    // getResponseCode returns -1 when no valid HTTP status could be read; then ms
                    // keeps its default.
                    if (status != -1) {
                        ms = System.currentTimeMillis() - start;
                    }
                } catch (SocketTimeoutException ignore) {
                    // A connect or read timeout is stored as exactly 3000, which useSelectedProxy
                    // refuses as a dead IP and getView labels as down.
                    ms = 3000;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                        urlConnection = null;
                    }
                }
                // Checked again after the slow request, because the task may have been cancelled
                // or the list changed while it waited.
                if (isCancelled() || testingProxy >= Global.g_proxies_all.size()) return null;
                ProxyRecord record = Global.g_proxies_all.get(testingProxy);
                // "Small" servers get a latency penalty of 3000 ms
                if (record.m_small && ms < 3000) ms += 3000;

                record.m_latency = (int)ms;
                // Triggers onProgressUpdate on the UI thread so the new latency is drawn right
                // away.
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            if (isCancelled()) return;

            IPListActivity activity = activityReference.get();
            if (activity == null || activity.ipListView == null || activity.isFinishing())
                return;
            // Records are shared objects, so the latency written by the task shows on whichever
            // page holds that record once its adapter redraws.
            activity.ipListAdapter.notifyDataSetChanged();

            activity.ipListView.post(new Runnable() {
                @Override
                public void run() {
                    // The scroll follows the shared test counter, which counts positions in
                    // Global.g_proxies_all, clamped to the current page's size. Example: a 5-row
                    // premium page while the counter is at 8 scrolls to position 5.
                    if (activity.proxies.size() < activity.g_testingProxy) {
                        activity.ipListView.smoothScrollToPosition(activity.proxies.size());
                    } else {
                        activity.ipListView.smoothScrollToPosition(activity.g_testingProxy);
                    }
                }
            });
        }

        @Override protected void onPostExecute(String result) {
            IPListActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            // Only the last task to finish calls useFastestIp. Cancelled tasks get onCancelled
            // instead of onPostExecute, and stopTesting clears the list, so a stopped test does
            // not reach it.
            activity.workers.remove(this);
            if (activity.workers.isEmpty()) {
                activity.useFastestIp();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs on the UI thread after a cancelled doInBackground returns, and releases the
            // connection if one is still set.
            if (urlConnection != null) {
                urlConnection.disconnect();
                urlConnection = null;
            }
        }
    }

    /**
     * Next index of Global.g_proxies_all to hand to a tester; testProxyList resets it to 0 and the
     * tasks advance it under the shared lock.
     */
    private int g_testingProxy = 0;
    /**
     * Running testers; while the list is non-empty, sorting, updating, testing and selecting are
     * refused or deferred.
     */
    private ArrayList<TestProxyTask> workers = new ArrayList<>();

    /**
     * Drives the testing label that getView shows on rows whose latency is still 0.
     */
    private boolean isTesting = false;
    /**
     * Alias of the visible page's list, not a separate copy; onItemClick indexes into it by
     * clicked position, so it must match the page whose list was clicked.
     */
    private ArrayList<ProxyRecord> proxies = new ArrayList<>();
    /**
     * The three page lists hold the same record objects as Global.g_proxies_all; a record is in
     * the free or the premium list, and is also in favorites when m_fav is set.
     */
    private ArrayList<ProxyRecord> freeProxies = new ArrayList<>();
    private ArrayList<ProxyRecord> premiumProxies = new ArrayList<>();
    private ArrayList<ProxyRecord> favProxies = new ArrayList<>();
    private IPListAdapter freeListAdapter;
    private IPListAdapter premiumListAdapter;
    private IPListAdapter favListAdapter;
    private ListView freeList;
    private View freeProgress;
    private ListView premiumList;
    private ListView favList;
    private View premiumProgress;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Adapter and list view of the visible page, or null until that page's fragment has created
     * its list.
     */
    private IPListAdapter ipListAdapter;
    private ListView ipListView;
    /**
     * The record the user has picked on this screen; it becomes the global active proxy only
     * through saveActiveProxy.
     */
    private ProxyRecord activeRecord;
    private ListFragment freeFrag;
    private ListFragment premiumFrag;
    private ListFragment favFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_lists);

        // Fragment arguments 0, 1 and 2 match the page positions that selectPage and
        // onPageSelected test.
        freeFrag = ListFragment.newInstance(0);
        premiumFrag = ListFragment.newInstance(1);
        favFrag = ListFragment.newInstance(2);



        viewPager = findViewById(R.id.viewpager);
        MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(freeFrag, "Free");
        adapter.addFrag(premiumFrag, "Premium");
        adapter.addFrag(favFrag, "Favorite");
        viewPager.setAdapter(adapter);
        // With three pages, a limit of two keeps every page alive, so all three list views stay
        // created while switching tabs.
        viewPager.setOffscreenPageLimit(2);

        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The fields are cleared first and filled only when that page's list view exists;
                // proxies falls back to the free list.
                ipListView = null;
                ipListAdapter = null;
                proxies = freeProxies;
                if ( position == 0 && freeList != null) {
                    ipListView = freeList;
                    ipListAdapter = freeListAdapter;
                    // The first visit to the free page with nothing loaded starts a download.
                    if ( freeProxies.isEmpty() ) updateProxyList();
                } else if ( 1 == position && premiumList != null ) {
                    ipListView = premiumList;
                    ipListAdapter = premiumListAdapter;
                    proxies = premiumProxies;
                } else if ( 2 == position && favList != null ) {
                    ipListView = favList;
                    ipListAdapter = favListAdapter;
                    proxies = favProxies;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Runs before the adapters exist, so its notify calls are skipped; the adapters created
        // next wrap the lists it has already filled.
        setupProxies();

        // The last argument is the page number; getView uses 2 to skip the yellow favorite
        // background on the favorites page.
        freeListAdapter = new IPListAdapter(this, R.layout.list_item, freeProxies, 0);
        premiumListAdapter = new IPListAdapter(this, R.layout.list_item, premiumProxies, 1);
        favListAdapter = new IPListAdapter(this, R.layout.list_item, favProxies, 2);
    }

    void setupProxies() {
        // While testers run, the global list is not re-sorted: they read records by position, and
        // sorting would move other records under the indices they are using.
        if ( !workers.isEmpty() ) {
            if ( !Global.g_proxies_all.isEmpty() ) {
                Toast.makeText(IPListActivity.this,
                        getString(R.string.list_still_testing),
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Sorts the shared global list in place, so the pages below are built in this order.
        if ( SORT_BY_COUNTRY == sort_type )
            Collections.sort( Global.g_proxies_all, CountryComparator );
        else
            Collections.sort( Global.g_proxies_all, SpeedComparator );

        freeProxies.clear();
        premiumProxies.clear();
        favProxies.clear();
        // Each record goes into exactly one of the free and premium lists by m_free, and
        // additionally into favorites if marked.
        for (int i = 0; i < Global.g_proxies_all.size(); i++) {
            ProxyRecord record = Global.g_proxies_all.get(i);
            if (record.m_free)
                freeProxies.add(record);
            else
                premiumProxies.add(record);
            if (record.m_fav)
                favProxies.add(record);
        }
        if ( freeListAdapter != null ) freeListAdapter.notifyDataSetChanged();
        if ( premiumListAdapter != null ) premiumListAdapter.notifyDataSetChanged();
        if ( favListAdapter != null ) favListAdapter.notifyDataSetChanged();
        // Re-points the current-page fields at the rebuilt lists without changing the tab.
        selectPage(viewPager.getCurrentItem());
    }

    void selectPage( int iPosition) {
        // setCurrentItem also fires onPageSelected; the fields are still set here because that
        // listener is not fired when the page is already current.
        if ( viewPager.getCurrentItem() != iPosition ) {
            tabLayout.setScrollPosition( iPosition, 0, true );
            viewPager.setCurrentItem( iPosition );
        }
        if ( iPosition == 0) {
            ipListView = freeList;
            ipListAdapter = freeListAdapter;
            proxies = freeProxies;
        } else if ( 1 == iPosition ) {
            ipListView = premiumList;
            ipListAdapter = premiumListAdapter;
            proxies = premiumProxies;
        } else if ( 2 == iPosition ) {
            ipListView = favList;
            ipListAdapter = favListAdapter;
            proxies = favProxies;
        }
    }


    /**
     * Copies the list and progress views out of the three fragments, so it has effect only once
     * their views exist; any list still null is left unwired.
     */
    public void setupListView( int iPosition ) {
        if ( null != freeFrag ) {
            freeList = freeFrag.ipListView;
            freeProgress = freeFrag.mProgressView;
        }
        if ( null != premiumFrag ) {
            premiumList = premiumFrag.ipListView;
            premiumProgress = premiumFrag.mProgressView;
        }
        if ( null != favFrag ) {
            favList = favFrag.ipListView;
        }

        if ( null != freeList ) {
            freeList.setAdapter(freeListAdapter);
            freeList.setOnItemClickListener(this);
            freeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The fragment's progress view is the empty view, so it shows while the free list is
            // empty, for example during a download; the favorites list gets no empty view.
            freeList.setEmptyView(freeProgress);
        }
        if ( null != premiumList ) {
            premiumList.setAdapter(premiumListAdapter);
            premiumList.setOnItemClickListener(this);
            premiumList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            premiumList.setEmptyView(premiumProgress);
        }
        if ( null != favList ) {
            favList.setAdapter(favListAdapter);
            favList.setOnItemClickListener(this);
            favList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        // With the lists wired, the active record can be located and highlighted.
        gotoActivateProxy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Returns early until setupListView has wired both the free and premium lists.
        gotoActivateProxy();
    }

    protected void checkReload() {
        // Reloads once more than 24 hours have passed since Global.g_reload_time. Example: loaded
        // at 10:00 one day, a check at 10:01 the next day triggers an update. The clone keeps
        // add() from moving the global time.
        if ( null == Global.g_reload_time ) return;
        Calendar reload_time = (Calendar) Global.g_reload_time.clone();
        reload_time.add(Calendar.HOUR, 24);

        Calendar now = Calendar.getInstance();
        if (now.compareTo(reload_time) > 0) {
            if ( null != dlg && dlg.isShowing() ) dlg.dismiss();
            updateProxyList();
        }
    }

    protected void askForTest() {
        // With nothing loaded, a download is started instead of offering a test.
        if ( null == Global.g_proxies_all || Global.g_proxies_all.isEmpty() ) {
            updateProxyList();
            return;
        }

        // Only the first record is checked. Under speed order the first record is 0 (untested) or
        // 3000 (timed out) only when no record has a latency between 0 and 3000, so the user is
        // asked to run a test.
        if ( 0 == Global.g_proxies_all.get(0).m_latency || 3000 == Global.g_proxies_all.get(0).m_latency) {
            if ( null != dlg && dlg.isShowing() ) {
                dlg.dismiss();
            }

            String message = getString(R.string.ask_for_test);
            dlg = new AlertDialog.Builder(IPListActivity.this)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dlg = null;
                            testProxyList();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dlg = null;
                            dialog.dismiss();
                        }
                    })
                    .create();
            dlg.show();
        }
    }

    protected void upgrade()
    {

        // Opens the pricing screen; used when a non-premium user touches a paid record.
        Intent intent = new Intent(this, PricingActivity.class);
        startActivity(intent);
    }

    protected void askUpgrade() {
        if ( null != dlg && dlg.isShowing() ) {
            dlg.dismiss();
        }
        String message = getString(R.string.ask_upgrade);
        dlg = new AlertDialog.Builder(IPListActivity.this)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dlg = null;
                        upgrade();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dlg = null;
                        // Declining the upgrade re-selects the saved active record, dropping the
                        // paid record that was just picked.
                        gotoActivateProxy();
                    }
                })
                .create();
        dlg.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is relative to proxies, which must alias the clicked page's list. A
        // non-premium user clicking a paid record goes to pricing and the selection stays as it
        // was.
        if (position >= 0 && position < proxies.size()) {
            ProxyRecord record = proxies.get(position);
            if ( ! Global.g_premium && ! record.m_free )
            {
                upgrade();
                return;
            }
            activeRecord = record;
            setTitle(getString(R.string.use_ip) + " " + record.m_name.toUpperCase());
        }
        // Both adapters are refreshed because the favorites page can show the same record as the
        // current page.
        ipListAdapter.notifyDataSetChanged();
        favListAdapter.notifyDataSetChanged();
        // A plain click passes false: while a test runs it only shows a toast; otherwise it asks
        // whether to switch if the record is not already the global one.
        useSelectedProxy( false );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_iplist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_test) {
            testProxyList();
            return true;
        }
        if ( id == R.id.action_update ) {
            updateProxyList();
            return true;
        }
       // The Up button passes true: it stops a running test and returns to the main screen after
       // any confirmation.
       if ( id == android.R.id.home ) {
            useSelectedProxy( true );
            return true;
        }
        if ( id == R.id.action_sort_by_country ) {
            if ( ! workers.isEmpty() ) {
                Toast.makeText(IPListActivity.this,
                        getString(R.string.list_still_testing),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            // Sorting is refused while testers run; otherwise the check mark is toggled and the
            // pages are rebuilt in the new order.
            item.setChecked( ! item.isChecked() );
            sort_type = SORT_BY_COUNTRY;
            setupProxies();
            return true;
        }
        if ( id == R.id.action_sort_by_speed ) {
            if ( ! workers.isEmpty() ) {
                Toast.makeText(IPListActivity.this,
                        getString(R.string.list_still_testing),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            item.setChecked( ! item.isChecked() );
            sort_type = SORT_BY_SPEED;
            setupProxies();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveActiveProxy() {
        if ( null == activeRecord ) return;
        // The previous record's flag is cleared first so exactly one record carries m_active,
        // which gotoActivateProxy searches for; writeSettings then persists the choice.
        if ( null != Global.g_active_proxy ) Global.g_active_proxy.m_active = false;
        Global.g_active_proxy = activeRecord;
        Global.g_active_proxy.m_active = true;
        Global.g_proxy_ip = Global.g_active_proxy.m_proxy_ip;
        writeSettings();
    }

    private void gotoTop() {
        if ( null == ipListView || null == proxies
                || proxies.isEmpty() ) return;
        // Posted so the scroll happens after the list has laid out its new contents.
        ipListView.post(new Runnable() {
            @Override
            public void run() {
                ipListView.smoothScrollToPosition(0);
            }
        });
    }

    @Override
    protected void processError( String message ) {
        // Every error reported by the base class sends the user to the login screen with a generic
        // toast.
        Toast.makeText(IPListActivity.this,
                getString(R.string.error_list_account_problem), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
    @Override
    protected void updateProxyList() {
        // While httpTask is non-null another download is refused with a toast.
        if ( null != httpTask ) {
            Toast.makeText(IPListActivity.this,
                    getString(R.string.list_still_updating),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // An open dialog blocks the update, so dialogs do not pile up.
        if ( null != dlg && dlg.isShowing() ) return;

        // If a test is running the user is asked to stop it; Yes cancels the testers and calls
        // this method again, which now finds the worker list empty.
        if ( ! workers.isEmpty() ) {
            if ( null != dlg && dlg.isShowing() ) dlg.dismiss();
            dlg = new AlertDialog.Builder(IPListActivity.this)
                    .setCancelable(false)
                    .setMessage(getString(R.string.stop_test_for_update))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            stopTesting();
                            updateProxyList();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dlg.show();
            return;
        }
        // While the VPN service runs, the base class's disconnect dialog is shown with "UPDATE"
        // and the download is not started.
        if ( isServiceRunning() ) {
            showDisconnectDlg( "UPDATE" );
            return;
        }
        // The page lists are emptied before the download so the progress empty views show.
        freeProxies.clear();
        premiumProxies.clear();
        favProxies.clear();
        if (favListAdapter != null) {
            freeListAdapter.notifyDataSetChanged();
        }
        if ( premiumListAdapter != null ) {
            premiumListAdapter.notifyDataSetChanged();
        }
        if (favListAdapter != null) {
            favListAdapter.notifyDataSetChanged();
        }
        // Switches to the premium page for the duration of the update.
        selectPage(1);

        setTitle(getString(R.string.use_ip));
        showProgress( true );
        Toast.makeText(IPListActivity.this,
                getString(R.string.list_updating), Toast.LENGTH_SHORT).show();
        // The stored account credentials are sent with the request.
        httpTask = new HttpTask(Global.g_email, Global.g_password, this);
        httpTask.execute((Void) null);
    }

    private void stopTesting() {
        if ( workers.isEmpty() ) return;
        for ( TestProxyTask single : workers )
        {
            // cancel(false) does not interrupt the running request; the task sees isCancelled at
            // its next check and exits, and onPostExecute is skipped.
            single.cancel( false );
        }
        // Clearing at once lets a new test or update start without waiting for the cancelled tasks
        // to exit.
        workers.clear();
        isTesting = false;
    }

    @Override
    protected void testProxyList() {
        // Needs a wired list view and a loaded list; otherwise it does nothing.
        if ( null == ipListView || null == Global.g_proxies_all
                || Global.g_proxies_all.isEmpty() ) return;

        if ( null != httpTask ) {
            Toast.makeText(IPListActivity.this,
                    getString(R.string.list_still_updating),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if ( ! workers.isEmpty() ) {
            Toast.makeText(IPListActivity.this,
                    getString(R.string.list_still_testing),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // A running VPN service is disconnected first through the base class dialog tagged "TEST".
        if ( isServiceRunning() ) {
            showDisconnectDlg( "TEST" );
            return;
        }

        isTesting = true;
        // Resetting the counter and every latency to 0 makes rows show the testing label and makes
        // SpeedComparator treat them as untested.
        g_testingProxy = 0;
        for ( ProxyRecord record : Global.g_proxies_all ) {
            record.m_latency = 0;
        }
        freeListAdapter.notifyDataSetChanged();
        premiumListAdapter.notifyDataSetChanged();
        favListAdapter.notifyDataSetChanged();

        selectPage(1);
        gotoTop();

        // executeOnExecutor on the thread pool lets the testers run in parallel; plain execute()
        // runs AsyncTasks one after another on a serial executor.
        for (int i = 0; i < THREADS; i++) {
            TestProxyTask worker = new TestProxyTask(this);
            worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            workers.add(worker);
        }
    }

    /**
     * Number of TestProxyTask instances started by one test.
     */
    private static final int THREADS = 3;

    @Override
    protected void tryAgain() {
        // Retrying means downloading the list again.
        updateProxyList();
    }


    /**
     * Orders records with a latency between 0 and 3000 by ascending latency, then untested ones (0
     * or less), then those at 3000 or more. Example: latencies 500, 0, 3000, 120 sort as 120, 500,
     * 0, 3000.
     */
    public static Comparator<ProxyRecord> SpeedComparator = new Comparator<ProxyRecord>() {
        public int compare(ProxyRecord pr0, ProxyRecord pr1) {

            if ( 0 >= pr1.m_latency) {
                if ( 0 >= pr0.m_latency ) return 0;

                if ( 3000 <= pr0.m_latency ) return 1;

                return -1;
            }
            if ( 0 >= pr0.m_latency ) {
                if ( 3000 <= pr1.m_latency ) return -1;
                return 1;
            }
            return pr0.m_latency - pr1.m_latency;
        }
    };
    /**
     * Orders by the m_location string, ignoring case.
     */
    public static Comparator<ProxyRecord> CountryComparator = new Comparator<ProxyRecord>() {
        public int compare(ProxyRecord pr0, ProxyRecord pr1) {
            return pr0.m_location.compareToIgnoreCase(pr1.m_location);
        }
    };

    private void gotoActivateProxy() {
        // Both the free and premium lists must be wired, since the search below may switch between
        // them.
        if ( null == freeList || null == premiumList) return;

        // The free page is searched first for the record flagged m_active; pos is a one-element
        // array so the posted Runnable can still change it.
        selectPage(0);

        int [] pos = { 0 };
        for ( ProxyRecord record : proxies ) {
            if ( record.m_active ) break;
            pos[0]++;
        }
        // Not found on the free page: a premium user's premium page is searched next, falling back
        // to its first record; anyone else gets the first free record. An empty page leaves
        // activeRecord unchanged.
        if ( proxies.size() == pos[0] ) {
            if ( Global.g_premium ) {
                pos[0] = 0;
                selectPage(1);
                for ( ProxyRecord record : proxies ) {
                    if ( record.m_active ) break;
                    pos[0]++;
                }
                if ( proxies.size() == pos[0] ) {
                    pos[0] = 0;
                    if ( ! proxies.isEmpty() )
                        activeRecord = proxies.get(0);
                } else activeRecord = proxies.get( pos[0] );
            } else {
                pos[0] = 0;
                if ( ! proxies.isEmpty() )
                    activeRecord = proxies.get(0);
            }
        }
        else activeRecord = proxies.get( pos[0] );

        // The list is captured now because proxies may be re-pointed before the posted Runnable
        // runs.
        final ArrayList<ProxyRecord> finalProxies = proxies;
        ipListView.post(new Runnable() {
            @Override
            public void run() {
                if ( null == activeRecord ) return;

                ipListAdapter.notifyDataSetChanged();

                int index = ipListView.getFirstVisiblePosition();
                int count = ipListView.getLastVisiblePosition();
                // The target is moved down by half the number of visible rows, clamped to the list
                // size. Example: rows 0 to 8 visible and the active record at 20 gives a target of
                // 24, which scrolls row 20 away from the bottom edge.
                pos[0] += ((count - index) / 2);
                ipListView.setSelectionAfterHeaderView();
                if ( finalProxies.size() < pos[0] )
                    ipListView.smoothScrollToPosition( finalProxies.size() );
                else ipListView.smoothScrollToPosition( pos[0] );

                setTitle(getString(R.string.use_ip) + " " + activeRecord.m_name.toUpperCase());
            }
        });
        // After highlighting, the user may be asked to run a test and the list age is checked for
        // a daily reload.
        askForTest();
        checkReload();
    }

    @Override
    protected void processResult( String result ) {
        // After the base class has handled the download result, the pages are rebuilt from the new
        // global list and a test is offered.
        super.processResult( result );
        setupProxies();
        askForTest();
    }

    // Called when the last test worker finishes
    private void useFastestIp() {
        isTesting = false;
        // Sorting by speed puts the record with the lowest latency between 0 and 3000 at index 0,
        // which is the one offered.
        sort_type = SORT_BY_SPEED;
        setupProxies();
        saveLatency();
        if ( null == Global.g_proxies_all || Global.g_proxies_all.isEmpty() ) return;

        activeRecord = Global.g_proxies_all.get(0);

        gotoTop();

        String countryS = Utils.get_country_name_by_location(activeRecord.m_location);
        String cityS = Utils.get_city_by_location(activeRecord.m_location)
                + " (" + activeRecord.m_name.toUpperCase() + ")";
        int ms = activeRecord.m_latency;
        String ms_note = getString(R.string.speed_slow);
        // Example: 450 ms is rated fast, 1200 ms medium and 2000 ms slow, since ratings go by the
        // first threshold the value is below.
        if ( 300 > ms ) ms_note = getString(R.string.super_fast);
        else if ( 600 > ms ) ms_note = getString(R.string.speed_fast);
        else if ( 1800 > ms ) ms_note = getString(R.string.speed_medium);

        String message;
        String title = getString(R.string.list_fast_ip);
        message = getString(R.string.list_country) + countryS + "\n";
        message += getString(R.string.list_location) + cityS + "\n";
        message += getString(R.string.list_latency) + ms + "ms (" + ms_note + ")";
        message += "\n\n" + getString(R.string.list_use_fastest);
        if ( null != dlg && dlg.isShowing() ) dlg.dismiss();
        dlg = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A non-premium user accepting a paid record is offered an upgrade
                        // instead; otherwise the record is saved and MainActivity is restarted
                        // with the RESTART action.
                        if ( ! Global.g_premium && ! activeRecord.m_free )
                        {
                            askUpgrade();
                            return;
                        }
                        saveActiveProxy();
                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                        intent.setAction(Global.Action.RESTART);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        gotoTop();
                    }
                })
                .create();
        dlg.show();
    }

    private void backToMain() {
        // When the screen was opened from the main screen (extra "from" equal to "Main"), Up
        // navigation returns to it; otherwise a fresh MainActivity is started with the NONE
        // action.
        String from = getIntent().getStringExtra( "from" );
        if ( null == from || ! from.equals( "Main" ) ) {
            Intent i = new Intent(getBaseContext(), MainActivity.class);
            i.setAction(Global.Action.NONE);
            startActivity(i);
        }
        else {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    private void useSelectedProxy( final boolean back ) {
        // back is true for the Up button and false for a list click.
        if ( null != httpTask ) {
            Toast.makeText(IPListActivity.this,
                    getString(R.string.list_still_updating),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if ( ! workers.isEmpty() ) {
            if ( ! back ) {
                Toast.makeText(IPListActivity.this,
                        getString(R.string.list_still_testing),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // back and testing - stop testing
            stopTesting();
        }

        // With nothing picked yet, the record flagged active is looked up; if the lists are empty
        // or not wired it stays null and the user is told to select one.
        if ( null == activeRecord ) gotoActivateProxy();
        if ( null == activeRecord ) {
            Toast.makeText(IPListActivity.this,
                    getString(R.string.list_select_ip),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if ( ! Global.g_premium && ! activeRecord.m_free )
        {
            askUpgrade();
            return;
        }
        // Exactly 3000 means the last test timed out, so the record is refused with a dismissable
        // message.
        if ( 3000 == activeRecord.m_latency ) {
            final String message = getString(R.string.list_dead_ip);
            dlg = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dlg.show();
            return;
        }
        // The switch is confirmed only when the pick differs from the global active proxy; if it
        // is the same and back is true, the screen just returns to the main one.
        if (activeRecord != Global.g_active_proxy) {
            if ( null != dlg && dlg.isShowing() ) dlg.dismiss();
            dlg = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.iplist_use_selected))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            saveActiveProxy();
                            Intent intent = new Intent(getBaseContext(), MainActivity.class);
                            intent.setAction(Global.Action.RESTART);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            if ( back ) backToMain();
                        }
                    })
                    .create();
            dlg.show();
        } else if ( back ) {
            backToMain();
        }
    }

    @Override
    public void showProgress(boolean show) {
    }

    /**
     * Inner class so rows can read activeRecord and isTesting and call upgrade and setupProxies.
     * It holds the same list object as its page, so the clear and add in setupProxies show after
     * notifyDataSetChanged.
     */
    private class IPListAdapter extends ArrayAdapter<ProxyRecord> implements View.OnClickListener {
        Activity context;
        int page;
        List<ProxyRecord> proxyRecords;
        IPListAdapter(Activity context, int textViewResourceId, List<ProxyRecord> _proxyRecords, int _page) {
            super(context, textViewResourceId, _proxyRecords);

            this.context = context;
            this.page = _page;
            proxyRecords = _proxyRecords;
        }

        @Override
        public int getCount()
        {
            // Count and items come from the live page list rather than ArrayAdapter's own storage.
            return proxyRecords.size();
        }

        @Override
        public ProxyRecord getItem(int index)
        {
            return proxyRecords.get(index);
        }

        @Override
        public void onClick( View v ) {
            // The tag is the row position set in getView; both the star icon and the speed label
            // lead here.
            int pos = ((Integer)v.getTag());

            ProxyRecord record = proxyRecords.get(pos);
            if ( ! Global.g_premium && ! record.m_free )
            {
                upgrade();
            } else {
                // For a record the user may use, the favorite flag is toggled; otherwise the
                // pricing screen opens.
                record.m_fav = ! record.m_fav;
                // update record in main list also
                for ( ProxyRecord rc : Global.g_proxies_all ) {
                    // Every record in the global list with the same IP gets the same flag, so
                    // duplicates agree.
                    if (rc.m_proxy_ip.equals(record.m_proxy_ip)) {
                        rc.m_fav = record.m_fav;
                    }
                }

                // Rebuilding the pages moves the record into or out of the favorites list.
                setupProxies();
                saveLatency();

            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder rowHolder;
            // A row is inflated only when there is no recycled view; its child views are cached in
            // a ViewHolder stored as the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item, parent, false);
                rowHolder = new ViewHolder();
                rowHolder.firstLine = convertView.findViewById(R.id.item_line1);
                rowHolder.secondLine = convertView.findViewById(R.id.item_line2);
                rowHolder.check = convertView.findViewById(R.id.item_check);
                rowHolder.flag = convertView.findViewById(R.id.item_country);
                rowHolder.fav = convertView.findViewById(R.id.item_fav);
                rowHolder.speed = convertView.findViewById(R.id.text_speed);

                convertView.setTag(rowHolder);
            } else {
                rowHolder = (ViewHolder) convertView.getTag();
            }
            // Tags and listeners are set on every bind because a recycled row may now show a
            // different position.
            if ( null != rowHolder.speed ) {
                rowHolder.speed.setOnClickListener( this );
                rowHolder.speed.setTag( position );
            }
            rowHolder.fav.setTag( position );
            rowHolder.fav.setOnClickListener( this );

            ProxyRecord record = getItem(position);
            if (record == null) return convertView;

            String countryS = Utils.get_country_name_by_location(record.m_location);
            String cityS = Utils.get_city_by_location(record.m_location)
                    + " (" + record.m_name.toUpperCase() + ")";

            rowHolder.firstLine.setText(countryS);
            int ms = record.m_latency;
            // A positive latency picks a band: below 300 super, below 600 fast, below 1800 medium,
            // otherwise slow. Example: 3000 falls in the slow band and its label is then replaced
            // by the down text.
            if (0 < ms) {
                rowHolder.secondLine.setText(cityS);
                if (300 > ms) {
                    if ( null != rowHolder.check )
                        rowHolder.check.setImageResource(R.drawable.test_ok);
                    if ( null != rowHolder.speed ) {
                        rowHolder.speed.setText(R.string.speed_super);
                        rowHolder.speed.setBackgroundResource(R.drawable.bg_super);
                    }
                } else if (600 > ms) {
                    if ( null != rowHolder.check )
                        rowHolder.check.setImageResource(R.drawable.test_ok);
                    if ( null != rowHolder.speed ) {
                        rowHolder.speed.setText(R.string.speed_fast);
                        rowHolder.speed.setBackgroundResource(R.drawable.bg_fast);
                    }
                } else if (1800 > ms) {
                    if ( null != rowHolder.check )
                        rowHolder.check.setImageResource(R.drawable.test_medium);
                    if ( null != rowHolder.speed ) {
                        rowHolder.speed.setText(R.string.speed_medium);
                        rowHolder.speed.setBackgroundResource(R.drawable.bg_medium);
                    }
                } else {
                    if ( null != rowHolder.check )
                        rowHolder.check.setImageResource(R.drawable.test_slow);
                    if ( null != rowHolder.speed ) {
                        rowHolder.speed.setText(R.string.speed_slow);
                        rowHolder.speed.setBackgroundResource(R.drawable.bg_slow);
                    }
                }
                if ( 3000 == ms ) {
                    if ( null != rowHolder.speed ) {
                        rowHolder.speed.setText(R.string.speed_down);
                    }
                }
            } else {
                // Untested rows have no icon and show the testing label only while a test runs.
                if ( null != rowHolder.check ) rowHolder.check.setImageDrawable( null );
                rowHolder.secondLine.setText(cityS);

                if ( isTesting ) {
                    if ( null != rowHolder.speed ) {
                        rowHolder.speed.setText(R.string.list_testing);
                        rowHolder.speed.setBackgroundResource(R.drawable.bg_slow);
                    }
                } else {
                    if ( null != rowHolder.speed ) {
                        rowHolder.speed.setText("");
                        rowHolder.speed.setBackgroundResource(0);
                    }
                }
            }

            // Flag drawables are named by lowercase country code; "do" is stored as do1
            String country = record.m_country.toLowerCase();
            // Flag drawables are looked up by name at run time; getIdentifier returns 0 when none
            // exists, and then no flag is set.
            if ( country.equals("do") ) country = "do1";
            final String mDrawableName = "@drawable/" + country;
            int resID = getResources().getIdentifier(mDrawableName, null , getPackageName());
            if (resID != 0) {
                Drawable drawable = ContextCompat.getDrawable(IPListActivity.this, resID);
                rowHolder.flag.setImageDrawable(drawable);
            }
            // White background marks the active record
            convertView.setBackgroundResource(android.R.color.transparent);
            if ( record == activeRecord ) {
                // The active row shows a green check box in place of its flag.
                rowHolder.flag.setImageResource( R.drawable.check_box_green );
                convertView.setBackgroundResource(android.R.color.white);
            }
            // For a non-premium user, paid rows show the VIP icon in place of the star and grey
            // first-line text.
            if ( ! Global.g_premium && ! record.m_free ) {
                rowHolder.fav.setImageResource( R.drawable.ic_vip );
                rowHolder.firstLine.setTextColor(getResources().getColor(R.color.text_gray));
            } else {
                // A recycled row may still have a paid record's grey; the second line keeps the
                // row's own colour.
                rowHolder.firstLine.setTextColor(rowHolder.secondLine.getTextColors());
                if ( record.m_fav ) {
                    rowHolder.fav.setImageResource( R.drawable.ic_star_full );
                    // Yellow background if favorite and not on the favorite page
                    if ( page != 2 ) {
                        convertView.setBackgroundResource(R.color.yellow_bg);
                    }
                } else {
                    rowHolder.fav.setImageResource( R.drawable.ic_star_outline );
                }
            }

            return convertView;
        }

        /**
         * Cached child views of one row; check and speed may be null, so every use of them is
         * null-checked.
         */
        private class ViewHolder {
            TextView firstLine;
            TextView secondLine;
            ImageView check;
            ImageView flag;
            ImageView fav;
            TextView speed;
        }
    }
}
