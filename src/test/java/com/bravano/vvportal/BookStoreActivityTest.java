/*
 * Robolectric tests that drive BookStoreActivity end to end against PortalServer, a local HTTP
 * server loaded from stubs/portal.json, with RequestWorker.host pointed at it before each test.
 * Helpers wrap the UI steps: login through the dialog, a pull-to-refresh drag, and a scan answered
 * through the activity's result. Each helper ends with settle, so responses and broadcasts are
 * handled before assertions run. The tests cover the message list, each message action, refused
 * payment, stale tokens, scan results, QR activation, viewer quit, crash-log upload, foreground
 * time and broadcasts held while paused.
 */
package com.bravano.vvportal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.*;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.*;

import com.bravano.vvportal.activity.*;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.fragment.MessageFragment;
import com.bravano.vvportal.logs.*;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URL;
import java.time.Duration;

import portal.PortalServer;
import viewer.ViewerActivity;

@RunWith(RobolectricTestRunner.class)
public class BookStoreActivityTest {
    private HttpServer server;
    private ActivityController<BookStoreActivity> controller;
    private BookStoreActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = PortalServer.start(0, "stubs/portal.json");
        RequestWorker.host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Every test calls launch, so controller is set by the time this runs.
        controller.destroy();
        server.stop(0);
    }

    /**
     * Runs 25 rounds of waiting for a no-op task on the app's executor, sleeping 10 ms so Volley's
     * threads can deliver, and idling the main looper 10 ms so posted callbacks run; that is 250
     * ms of looper time per call.
     */
    private void settle() {
        for (int i = 0; i < 25; i++) {
            try {
                MyApplication.instance.executorService.submit(() -> { }).get();
                Thread.sleep(10);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private void launch(Intent intent) {
        // setup takes the activity through create, start, resume and visible before the first
        // settle.
        controller = Robolectric.buildActivity(BookStoreActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    private void login(String account, String password) {
        activity.findViewById(R.id.login).performClick();
        AlertDialog dialog = getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.account)).setText(account);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void pull() {
        // ACTION_DOWN is 0, so the touch goes down at y=10 and moves and lifts at y=600: a
        // 590-pixel drag down on the refresh layout.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            activity.findViewById(R.id.ptr_message).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == 0 ? 10 : 600, 0));
        }
        settle();
    }

    private void launchReader() {
        launch(null);
        login("reader", "secret");
        pull();
    }

    private RecyclerView list() {
        return (RecyclerView) ((RefreshLayout) activity.findViewById(R.id.ptr_message)).getRefreshView();
    }

    private View row(int i, int child) {
        return ((ViewGroup) list().getChildAt(i)).getChildAt(child);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only newer starts,
     * and null when there are none.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent tap(View view) {
        view.performClick();
        settle();
        return started();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String alert() {
        assertTrue(getLatestAlertDialog().isShowing());
        return shadowOf(getLatestAlertDialog()).getMessage().toString();
    }

    private void scan(int resultCode, String text) {
        // The intent the scan button starts is answered as if the scanner had returned resultCode
        // with text under "data".
        shadowOf(activity).receiveResult(tap(activity.findViewById(R.id.scan)), resultCode, new Intent().putExtra("data", text));
        settle();
    }

    /**
     * A null code leaves out the code parameter, so parseQRResult keeps code null and no
     * activation is tried.
     */
    private static String qr(int openType, int itemId, String code) {
        return "vvp://qr?openType=" + openType + "&itemId=" + itemId + "&companyId=3&companyIdentifier=bravano&itemIdentifier=spring"
                + (code == null ? "" : "&code=" + code);
    }

    @Test
    public void start() {
        launch(null);
        assertEquals("Unread: 0", text(R.id.msg_count));
        assertEquals("No messages", ((TextView) list().getChildAt(0)).getText());
        // A wrong password leaves member null; the later pull, still logged out, ends with the No
        // network toast.
        login("reader", "wrong");
        assertNull(MyApplication.instance.member);
        assertEquals("Wrong account or password", getTextOfLatestToast());
        pull();
        assertEquals(View.GONE, ((ViewGroup) activity.findViewById(R.id.ptr_message)).getChildAt(1).getVisibility());
        assertEquals("No network", getTextOfLatestToast());
        login("reader", "secret");
        pull();
        for (int i = 0; i < list().getChildCount(); i++) {
            System.out.println("row: " + ((TextView) row(i, 0)).getText());
        }
        // After login, five messages come back for reader, all unread.
        assertEquals(5, list().getChildCount());
        assertEquals("Unread: 5", text(R.id.msg_count));
    }

    @Test
    public void messageRowsReadReloadAndAct() {
        launchReader();
        // Tapping a row marks it read: the count drops to 4 and its title loses bold, and the
        // later pull does not undo that.
        tap(list().getChildAt(2));
        assertEquals("Unread: 4", text(R.id.msg_count));
        assertFalse(((TextView) row(2, 0)).getTypeface().isBold());
        pull();
        assertEquals("Unread: 4", text(R.id.msg_count));
        // This marks the message read only in the local database; the update_item_list_success
        // broadcast makes the list redraw from it.
        DatabaseWorker.setMessageReadById(101, 1);
        BroadcastTool.sendLocalBroadcast(new Intent("update_item_list_success"));
        settle();
        assertFalse(((TextView) row(0, 0)).getTypeface().isBold());
        // Each row triggers a different action: row 0 opens the viewer with book_type 1; row 1
        // starts nothing but shows a two-entry list dialog; rows 2 and 3 open a news URL and a
        // service URL; row 4 brings up the Login dialog.
        assertEquals(1, tap(list().getChildAt(0)).getIntExtra("book_type", 0));
        assertNull(tap(list().getChildAt(1)));
        assertEquals(2, getLatestAlertDialog().getListView().getCount());
        assertEquals("https://www.example.com/news", tap(list().getChildAt(2)).getDataString());
        assertEquals("https://www.example.com/service?serviceId=7&serviceType=2", tap(list().getChildAt(3)).getDataString());
        tap(list().getChildAt(4));
        assertEquals("Login", shadowOf(getLatestAlertDialog()).getTitle());
        // A service message built by hand with these accessory fields must start no activity.
        Message msg = new Message();
        msg.accessoryAccessory = "2&qiuheti&";
        msg.accessoryContent = "7";
        ((MessageFragment) activity.getFragmentManager().findFragmentById(R.id.container)).onMsgServiceClick(msg);
        assertNull(started());
    }

    @Test
    public void payIsRefusedAndStaleTokenClosesIt() throws Exception {
        launchReader();
        // The pay button shows a confirmation with the title and price. PayTask.payV2 answers
        // resultStatus 6001 here, so confirming ends in the failure toast.
        tap(row(0, 1));
        assertEquals("Spring Tales: 20.0", alert());
        tap(getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("The payment failed", getTextOfLatestToast());
        tap(row(1, 1));
        // A login sent straight to the server replaces reader's token there, so the app's next
        // request, the pull, gets 1215.
        new URL(RequestWorker.host + "login?account=reader&password=secret").openStream().close();
        pull();
        // The kick closes the pay fragment left open for row 1 and shows the kicked alert.
        assertNull(activity.getFragmentManager().findFragmentByTag("frag_tag_pay"));
        assertEquals("Logged in on another device", alert());
        // With no active network, getWifiStatus gives 0 and the pay tap only toasts No network.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(row(1, 1));
        assertEquals("No network", getTextOfLatestToast());
    }

    @Test
    public void scanResults() {
        launch(null);
        // Result 0 starts nothing, result 2 opens the URL as intent data, and result 3 shows the
        // Unusable QR code alert.
        scan(0, "https://www.example.com/book");
        assertNull(started());
        scan(2, "https://www.example.com/book");
        assertEquals("https://www.example.com/book", started().getDataString());
        scan(3, null);
        assertEquals("Unusable QR code", alert());
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void thirdPartyQRHandledOnceAndStateSurvivesRecreation() {
        // A VIEW intent with a code-less vvp link, once logged in, opens the portal's detail page
        // built from the company and item identifiers.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(qr(3, 11, null))));
        login("reader", "secret");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals(RequestWorker.host + "detail/bravano/spring", started().getDataString());
        // curFakePage and the list scroll must survive recreate, and the QR intent must not open
        // the detail page a second time.
        activity.curFakePage = 1;
        pull();
        list().scrollToPosition(4);
        settle();
        activity = controller.recreate().get();
        settle();
        assertNull(started());
        assertEquals(1, activity.curFakePage);
        assertEquals(4, ((LinearLayoutManager) list().getLayoutManager()).findLastVisibleItemPosition());
        // Recreating VVPBookshelfActivity as well must not throw.
        Robolectric.buildActivity(VVPBookshelfActivity.class).setup().recreate();
    }

    @Test
    public void qrActivation() {
        launch(null);
        scan(1, qr(2, 11, "SPRING-2026"));
        // A scan before login shows no dialog.
        assertNull(getLatestAlertDialog());
        login("reader", "secret");
        scan(1, "https://www.example.com/book");
        assertEquals("Unusable QR code", alert());
        getLatestAlertDialog().dismiss();
        // A valid code activates the item: the Activated toast, then Added to shelf, and the title
        // under purchases.
        scan(1, qr(2, 11, "SPRING-2026"));
        assertTrue(showedToast("Activated"));
        assertEquals("Added to shelf", getTextOfLatestToast());
        assertEquals("Spring Tales", text(R.id.purchases));
        // Item 11 is now bought locally, so openType 1 skips activation and opens the viewer.
        scan(1, qr(1, 11, "SPRING-2026"));
        assertEquals(1, started().getIntExtra("book_type", 0));
        // Emptying the local buy list makes the app send activate again; the server answers 4005
        // with payStatus 1, shown as Bought already, and the item counts as bought locally again.
        DatabaseWorker.saveBuyList(1, new JsonArray());
        scan(1, qr(2, 11, "SPRING-2026"));
        assertEquals("Bought already", alert());
        assertTrue(DatabaseWorker.isBought(1, 11));
        getLatestAlertDialog().dismiss();
        login("guest", "guest");
        // Another member reusing the same code is refused with Code used.
        scan(1, qr(2, 11, "SPRING-2026"));
        assertTrue(showedToast("Code used"));
        // A code that does not match item 12 gives Invalid code plus the alert, and confirming the
        // alert ends with the Added to shelf toast.
        scan(1, qr(2, 12, "WRONG"));
        assertEquals("Invalid code", getTextOfLatestToast());
        assertEquals("Unusable QR code", alert());
        tap(getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Added to shelf", getTextOfLatestToast());
        // With no code, only the item lookup runs; its failure also ends in the Unusable QR code
        // alert.
        scan(1, qr(2, 99, null));
        assertEquals("Unusable QR code", alert());
    }

    @Test
    public void viewerQuitRelaysSuccesses() {
        launch(null);
        login("reader", "secret");
        activity.openSeriesDialog(21, 1);
        MyApplication app = MyApplication.instance;
        // Set up as if the viewer had logged in and paid for item 11; destroying ViewerActivity
        // sends quit_viewer.
        app.viewerLoginSuccess = app.viewerPaySuccess = true;
        app.viewerPayId = 11;
        Robolectric.buildActivity(ViewerActivity.class).setup().destroy();
        settle();
        assertNull(activity.getFragmentManager().findFragmentByTag("frag_tag_series_dialog"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchases).getVisibility());
        // Handling quit_viewer closes the series dialog, shows purchases and resets viewerPayId to
        // -1.
        assertEquals(-1, app.viewerPayId);
    }

    @Test
    public void crashLogSentOnWifi() {
        LogTool.error(new Exception("boom"));
        launch(null);
        // The error is logged before launch, but no upload service starts until a Wi-Fi
        // CONNECTIVITY_CHANGE arrives.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        settle();
        Robolectric.buildIntentService(CrashLogIntentService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().handleIntent();
        // Running the started CrashLogIntentService uploads the log and leaves the file empty.
        assertEquals(0, LogTool.logFile().length());
    }

    @Test
    public void foregroundTimeAddsUp() {
        launch(null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.pause().stop();
        long time = activity.getSharedPreferences("statistic", 0).getLong("foreground_time_1", 0);
        // About 5 s idle between resume and stop is stored in milliseconds; the upper bound leaves
        // room for the 250 ms of looper time that launch's settle adds.
        assertTrue(time >= 5000 && time < 6000);
    }

    @Test
    public void broadcastWhilePausedWaitsForResume() {
        launch(null);
        controller.pause();
        // A qr_worker_fail broadcast sent while paused shows nothing until resume, then the
        // Unusable QR code alert.
        BroadcastTool.sendLocalBroadcast(new Intent("qr_worker_fail"));
        settle();
        assertNull(getLatestAlertDialog());
        controller.resume();
        settle();
        assertEquals("Unusable QR code", alert());
    }
}
