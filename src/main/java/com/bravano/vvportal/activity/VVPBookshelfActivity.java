/*
 * Runs the bookshelf screen's QR-code flow and the local broadcasts around it. Scan text comes
 * either from the in-app scanner through onActivityResult or from the data URI of the launching
 * intent. Both paths reach handleQRIntentData, which parses on the shared executor and hands the
 * result to QRCodeWorker. Outcomes arrive as "qr_worker_success" or "qr_worker_fail" broadcasts,
 * and mHandler posts UI work back to the main thread. Receivers, the data-holder fragment,
 * crash-log upload and intent handling are set up only when actType is non-zero. When the viewer
 * quits, login, pay and collect flags on MyApplication become broadcasts and are then reset.
 */
package com.bravano.vvportal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.zxing.client.android.CaptureActivity;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.QRResult;
import com.bravano.vvportal.fragment.data.DataFragment;
import com.bravano.vvportal.fragment.dialog.BookshelfSeriesFragment;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.interfaces.OnPersonalPageSelectedListener;
import com.bravano.vvportal.logs.CrashLogIntentService;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.receiver.GlobalReceiver;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.QRCodeWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

import java.sql.SQLException;

public class VVPBookshelfActivity extends VVPTokenActivity {

    protected static final int EXIT_WAIT_TIME = 2000;
    protected static long backKeyTouchTime = 0;

    private GlobalReceiver globalReceiver;
    private BookshelfBaseReceiver bookshelfBaseReceiver;

    /**
     * Request code passed by startScan and matched in onActivityResult; a result with any other
     * request code is ignored here.
     */
    public static final int REQ_CODE_QR = 1;

    //REQ_CODE_QR 二维码扫描返回意图
    public static final int QR_RES_CODE_ACTION = 1;
    /**
     * Result codes from the scanner: 1 means the "data" extra is QR text to parse, 2 means it is a
     * URL handed to openUrl, and 3 means the scan failed; any other code does nothing.
     */
    public static final int QR_RES_CODE_URL = 2;
    public static final int QR_RES_CODE_ERROR = 3;

    // data fragment
    private DataFragment dataFragment;
    /**
     * Only saved to and restored from the instance-state bundle in this class.
     */
    public int curFakePage;

    /**
     * Needs dataFragment to exist already, which is why onCreate runs initDataFrag first. The
     * actType check keeps a null dataFragment from being read when actType is 0. Restoring
     * lastIntent lets handleThirdQRScanner tell whether the current intent was already handled.
     */
    private void restorePageAndIntent(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            curFakePage = savedInstanceState.getInt("bundle_key_vvp_shelf_cur_page");
            if (actType != 0) {
                lastIntent = dataFragment.getQRIntent();
            }
        }
    }

    /**
     * The page number goes into the bundle, but the last handled intent is stored in the
     * DataFragment instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_key_vvp_shelf_cur_page", curFakePage);
        if (actType != 0) {
            dataFragment.putQRIntent(lastIntent);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterGlobalReceiver();
        unregisterReceiver();
        // Drops pending runnables, including the one-second delayed QR handling and any posted
        // broadcasts, so they cannot run after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The order matters: the data fragment must exist before restorePageAndIntent reads it, and
     * lastIntent must be restored before handleThirdQRScanner compares against it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //init handler
        mHandler = new Handler();
        //注册广播
        initGlobalReceiver();
        //注册本地广播
        initReceiver();
        //初始化持有Fragment
        initDataFrag();
        // 回复页码和intent
        restorePageAndIntent(savedInstanceState);
        //初始化Alert回调监听
        initFragmentListener();
        //发送错误日志
        sendErrLog();
        //处理扫描过来的intent
        handleThirdQRScanner();
    }

    /**
     * The intent whose data URI was last handed to QR handling; it is compared by reference, not
     * by content.
     */
    private Intent lastIntent;

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent keeps returning the launching intent, and
        // handleThirdQRScanner only ever sees that one.
        super.onNewIntent(intent);
        // 会在onResume之前调用
    }

    //处理扫描过来的第三方intent
    private void handleThirdQRScanner() {
        if (actType == 0) {
            return;
        }

        Intent newIntent = getIntent();
        // Handles the intent only when it is not the very object recorded in lastIntent, so the
        // same intent object is never processed twice. An intent without a data URI is still
        // recorded but does nothing.
        if (lastIntent != newIntent) {
            lastIntent = newIntent;
            final Uri data = lastIntent.getData();
            if (data != null) {
                // The parse waits one second on mHandler. Because it is posted there, onDestroy's
                // removeCallbacksAndMessages cancels it if the activity dies first.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleQRIntentData(data.toString());
                    }
                }, 1000L);
            }
        }
    }

    @Override
    public void onAlertPosClick(String tag, View v) {
        // The QR alert carries its QRResult as a view tag under R.id.qr_activate. Dialogs created
        // for plain errors have no tag, so the null check skips them.
        if (tag.equals("frag_tag_qr_alert")) {
            QRResult qrResult = (QRResult) v.getTag(R.id.qr_activate);
            if (qrResult != null) {
                QRCodeWorker.qrActionWithItemExistCheck(qrResult, false);
            }
        } else {
            super.onAlertPosClick(tag, v);
        }
    }

    private void initFragmentListener() {
        // After recreation, a QR alert may still be in the fragment manager; this points its
        // positive button back at the current activity instance.
        VVPAlertDialog alertDialog = (VVPAlertDialog) fragmentManager.findFragmentByTag("frag_tag_qr_alert");
        if (alertDialog != null) {
            alertDialog.setPosBtnListener(this);
        }
    }

    //发送错误日志
    private void sendErrLog() {
        // The crash-log service starts only when getWifiStatus returns 2 and actType is non-zero.
        if (actType != 0 &&
                RequestWorker.getWifiStatus() == 2) {
            startService(new Intent(this, CrashLogIntentService.class));
        }
    }

    protected OnPersonalPageSelectedListener onPersonalPageSelectedListener;

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onStop report the start and stop of the app to StatisticWorker, tagged with
        // this activity's actType.
        StatisticWorker.appStart(actType);
    }

    @Override
    protected void onStop() {
        super.onStop();
        StatisticWorker.appStop(actType);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Registers a context receiver for connectivity changes. unregisterGlobalReceiver undoes it
     * under the same actType condition, so the two calls stay paired.
     */
    private void initGlobalReceiver() {
        if (actType != 0) {
            globalReceiver = new GlobalReceiver();
            IntentFilter globalFilter = new IntentFilter();
            globalFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(globalReceiver, globalFilter);
        }
    }

    private void unregisterGlobalReceiver() {
        if (actType != 0) {
            unregisterReceiver(globalReceiver);
        }
    }

    private void unregisterReceiver() {
        if (actType != 0) {
            BroadcastTool.unregisterLocalReceiver(bookshelfBaseReceiver);
        }
    }

    /**
     * Reuses a fragment already held under the tag so that recreation does not add a second one.
     * commit is asynchronous, but the field holds the new instance at once.
     */
    protected void initDataFrag() {
        if (actType != 0) {
            dataFragment = (DataFragment) fragmentManager.findFragmentByTag("frag_tag_data_holder");
            if (dataFragment == null) {
                dataFragment = new DataFragment();
                fragmentManager.beginTransaction().add(dataFragment, "frag_tag_data_holder").commit();
            }
        }
    }

    public void startScan() {
        startActivityForResult(new Intent(this, CaptureActivity.class), REQ_CODE_QR);
    }

    public DataFragment getDataFragment() {
        return dataFragment;
    }

    /**
     * 退出viewer
     */
    private void onViewerQuit() {
        // Runs the flag checks off the main thread; each resulting broadcast is posted back
        // through mHandler.
        if (actType != 0) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        whetherSendPayLoginBroadcast();
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    /**
     * The ids are read and passed as final arguments before setViewerGlobalVarDefault sets them to
     * -1. The posted runnables therefore still send the old ids even though the reset runs before
     * they execute.
     */
    private void whetherSendPayLoginBroadcast() {
        //发送登录成功广播
        viewerLoginSuccess();
        //发送支付成功广播
        viewerPaySuccess(MyApplication.instance.viewerPayId);
        //发送收藏成功广播
        viewerCollectSuccess(MyApplication.instance.viewerCollBookId);
        //设置默认值
        setViewerGlobalVarDefault();
    }

    private void viewerLoginSuccess() {
        if (MyApplication.instance.viewerLoginSuccess) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoginWorker.sendLoginBroadcast();
                }
            });
        }
    }

    private void viewerPaySuccess(final int viewerPayId) {
        if (MyApplication.instance.viewerPaySuccess) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BroadcastTool.sendPaySuccessBroadcast(viewerPayId, 1);
                }
            });
        }
    }

    private void viewerCollectSuccess(final int viewerCollBookId) {
        if (MyApplication.instance.viewerCollBookSuccess) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BroadcastTool.sendBookAddCollToDetail(viewerCollBookId);
                }
            });
        }
    }

    /**
     * Puts every viewer flag back to false and both ids back to -1, so the next quit sends nothing
     * unless the viewer sets them again.
     */
    private void setViewerGlobalVarDefault() {
        MyApplication.instance.viewerLoginClickFlag = false;
        MyApplication.instance.viewerLoginSuccess = false;
        MyApplication.instance.viewerPayClickFlag = false;
        MyApplication.instance.viewerPaySuccess = false;
        MyApplication.instance.viewerPayId = -1;
        MyApplication.instance.viewerCollBookSuccess = false;
        MyApplication.instance.viewerCollBookId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When no intent comes back, the string "error" is used. For result code 1 that string
        // still goes to the parser, whose null result shows the generic QR error.
        if (requestCode == REQ_CODE_QR) {
            String result;
            if (data != null) {
                result = data.getStringExtra("data");
            } else {
                result = "error";
            }
            switch (resultCode) {
                case QR_RES_CODE_ACTION:
                    handleQRIntentData(result);
                    break;
                case QR_RES_CODE_URL:
                    openUrl(result);
                    break;
                case QR_RES_CODE_ERROR:
                    qrCodeError(null, 0);
                    break;
            }
        }
    }

    //处理二维码intent
    private void handleQRIntentData(final String result) {
        // With no logged-in member, the scan is dropped silently and no dialog appears.
        if (MyApplication.instance.member != null) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Parses with the member id on the executor thread. A null result, or an
                    // SQLException from handleQRResult, posts the generic error back to the main
                    // thread.
                    QRResult qrResult = QRCodeWorker.parseQRResult(result, MyApplication.instance.member.id);
                    if (qrResult != null) {
                        try {
                            handleQRResult(qrResult);
                        } catch (SQLException e) {
                            mHandler.post(() -> qrCodeError(null, 0));
                        }
                    } else {
                        mHandler.post(() -> qrCodeError(null, 0));
                    }
                }
            });
        }
    }

    //处理QR解析结果
    private void handleQRResult(QRResult qrResult) throws SQLException {
        // openType values 0 through 4 go to qrActionWhetherActivate, and any other value shows the
        // generic error. The receiver below then handles the "qr_worker_success" and
        // "qr_worker_fail" broadcasts.
        switch (qrResult.openType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                QRCodeWorker.qrActionWhetherActivate(qrResult);
                break;
            //错误
            default:
                mHandler.post(() -> qrCodeError(null, 0));
                break;
        }
    }

    //二维码错误或者激活失败
    private void qrCodeError(QRResult qrResult, int serverCode) {
        // 提示文字
        int msgId = R.string.qr_error;
        // Server code 4005 switches the message to pay_duplicate and, when payStatus is 1,
        // refreshes the buy list for qrResult.userId. Code 5002 shows no dialog and retries the
        // item-existence check instead. Any other code, such as the default 0 from a fail
        // broadcast without the extra, keeps qr_error.
        if (serverCode == 4005) {
            msgId = R.string.pay_duplicate;
            if (qrResult != null && qrResult.payStatus == 1) {
                AlipayWorker.getBuyList(qrResult.userId);
            }
        } else if (serverCode == 5002) {
            if (qrResult != null) {
                QRCodeWorker.qrActionWithItemExistCheck(qrResult, false);
            }
            return;
        }

        VVPAlertDialog fragment = (VVPAlertDialog) fragmentManager.findFragmentByTag("frag_tag_qr_alert");
        // Only one QR alert is shown at a time: if one is already present, this error is dropped.
        // The QRResult and listener are attached only when a result exists, so the dialog can
        // retry on a positive click.
        if (fragment == null) {
            fragment = VVPAlertDialog.newInstance("frag_tag_qr_alert", getString(R.string.alert_dialog_ok), null, getString(msgId), null, true, true);
            fragment.show(fragmentManager, "frag_tag_qr_alert");
            if (qrResult != null) {
                fragment.setQRActivateFields(qrResult);
                fragment.setPosBtnListener(this);
            }
        }
    }

    /**
     * Registered through BroadcastTool as a local receiver, and removed through it in
     * unregisterReceiver.
     */
    private void initReceiver() {
        if (actType != 0) {
            bookshelfBaseReceiver = new BookshelfBaseReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_been_kick");
            filter.addAction("action_close_series_dialog");
            filter.addAction("action_logout_success");
            filter.addAction("action_login_success");
            filter.addAction("quit_viewer");
            filter.addAction("qr_worker_fail");
            filter.addAction("qr_worker_success");

            BroadcastTool.registerLocalReceiver(bookshelfBaseReceiver, filter);
        }
    }

    class BookshelfBaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true for this activity and intent, the
            // broadcast is left to that helper and is not handled here.
            if (BroadcastTool.sendLocalBroadcastDelay(VVPBookshelfActivity.this, intent)) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                // 被挤下线
                case "action_been_kick":
                    DialogFragmentWorker.showBeenKickedDialog(getResources(), fragmentManager, "frag_tag_been_kick");
                    // After a kick-out, the been-kicked dialog is shown and the pay fragment is
                    // closed as well.
                    closePayFragment();
                    break;
                // 关闭系列书显示
                case "action_close_series_dialog":
                // Login and logout close the series dialog the same way an explicit close request
                // does.
                case "action_login_success":
                case "action_logout_success":
                    closeSeriesDialog();
                    break;
                // 退出查看器广播
                case "quit_viewer":
                    onViewerQuit();
                    break;
                //二维码扫描失败
                case "qr_worker_fail":
                    QRResult qrResult = (QRResult) intent.getSerializableExtra("bundle_key_qr_entity");
                    // A missing code defaults to 0, which gives the generic qr_error message.
                    int serverCode = intent.getIntExtra("bundle_key_qr_data", 0);
                    qrCodeError(qrResult, serverCode);
                    break;
                //二维码扫描成功，处理各种情况
                case "qr_worker_success":
                    handleQRSuccess(intent);
                    break;
            }
        }
    }

    private void handleQRSuccess(Intent intent) {
        final QRResult qrResult = (QRResult) intent.getSerializableExtra("bundle_key_qr_entity");
        if (qrResult != null) {
            //加入书架
            if (qrResult.openType == 2) {
                // The cast assumes actType 1 is used only by BookStoreActivity; for any other
                // actType, adding to the shelf shows the generic error instead.
                if (actType == 1) {
                    ((BookStoreActivity) this).qrAddShelf(qrResult);
                } else {
                    qrCodeError(null, 0);
                }
            }
            //直接阅读
            else if (qrResult.openType == 1) {
                // The book arrives under "bundle_key_qr_data", the same key that carries the
                // server code on failure. If the book is missing, nothing opens.
                Book book = (Book) intent.getSerializableExtra("bundle_key_qr_data");
                if (book != null) {
                    BookViewerWorker.getInstance().openBookLoadingAct(this, qrResult.itemId, false, qrResult.companyId,
                            qrResult.companyIdentifier, qrResult.itemIdentifier, book.type);
                }
            }
            //直接进入详情
            else if (qrResult.openType == 3 || qrResult.openType == 4) {
                // Opening the detail is posted to mHandler instead of run inline, and it shows the
                // generic error unless actType is 1.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (actType == 1) {
                            ((BookStoreActivity) VVPBookshelfActivity.this).qrOpenDetail(qrResult);
                        } else {
                            qrCodeError(null, 0);
                        }
                    }
                });
            }
            else if (qrResult.openType == 0) {
                if (qrResult.activateSuccess) {

                }
            }
        }
    }

    /**
     * Shown under the tag that closeSeriesDialog looks up, so a later close broadcast can find and
     * dismiss it.
     */
    public void openSeriesDialog(int seriesId, int payFlag) {
        BookshelfSeriesFragment.getInstance(seriesId, payFlag).show(fragmentManager, "frag_tag_series_dialog");
    }

    private void closeSeriesDialog() {
        BookshelfSeriesFragment frag = (BookshelfSeriesFragment) fragmentManager.findFragmentByTag("frag_tag_series_dialog");
        if (frag != null) {
            // Broadcasts can arrive after the state is saved; dismissAllowingStateLoss avoids the
            // IllegalStateException that a plain dismiss would throw then.
            frag.dismissAllowingStateLoss();
        }
    }

    /**
     * Stored in a protected field that subclasses can read.
     */
    public void setOnPersonalPageSelectedListener(OnPersonalPageSelectedListener mListener) {
        this.onPersonalPageSelectedListener = mListener;
    }
}
