/*
 * Shows the signed-in member's messages in a pull-to-refresh list and acts on taps on them. The
 * list comes from two places. A cached copy is asked for with the local broadcast
 * "action_per_get_msg" and arrives as "action_per_return_msg". A server fetch goes through
 * PersonalWorker, and its results arrive as worker success or fail broadcasts. A receiver
 * registered in onCreate sends each action to a handler. onDestroy unregisters it and cancels this
 * instance's pending requests. Message taps reach this class through the holder listener callbacks
 * and are passed on to the host activity's dialogs, pay screen, viewer or URL opener.
 */
package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPBookshelfActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.MessageAdapter;
import com.bravano.vvportal.recyclerview.viewholder.MessageHolder;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

import java.util.ArrayList;

/**
 * Acts as the refresh listener, the message-click and no-purchase-height callback for the
 * adapter's holders, and a touch listener on its own root view.
 */
public class MessageFragment extends PTRBaseFragment implements RefreshLayout.OnRefreshListener, MessageHolder.OnMsgClickListener, NoPurchaseHolder.NoPurchaseHeightListener, View.OnTouchListener {
    /**
     * Host activity, cast in onAttach; every UI action such as toasts, dialogs and the pay screen
     * goes through it.
     */
    private VVPBookshelfActivity mActivity;

    /**
     * Request tag unique to this instance, so onDestroy cancels only its own queued requests.
     */
    private String volleyTag;

    private View view;

    private PullRefreshRecyclerView ptr;

    private RecyclerView rv;

    private LinearLayoutManager linearLayoutManager;

    private MessageAdapter adapter;

    /**
     * True only on a pad held in landscape; passed to the adapter at creation and not rechecked
     * afterwards.
     */
    private boolean screenIsLand;

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a VVPBookshelfActivity, otherwise this cast throws ClassCastException.
        mActivity = (VVPBookshelfActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Cancels every queued request carrying this fragment's tag, so no worker callback runs
        // after the fragment is gone.
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    // 广播接收器
    private MessageReceiver mReceiver;

    // 使用本地广播管理者，动态注册接收器
    private void initReceiver() {
        // 创建广播接收器对象
        mReceiver = new MessageReceiver();
        // 实例化过滤器
        IntentFilter mFilter = new IntentFilter();
        // Server fetch results for the message list.
        mFilter.addAction("action_worker_personal_message_message_success");
        mFilter.addAction("action_worker_personal_message_message_fail");

        // 请求数据刷新数据
        mFilter.addAction("action_per_return_msg");

        // Activation results, handled by a toast or a switch to the purchase view.
        mFilter.addAction("activate_fail");
        mFilter.addAction("activate_success");

        // Item updates make the fragment ask again for the cached list.
        mFilter.addAction("update_item_success");
        mFilter.addAction("update_item_list_success");

        // 支付成功
        mFilter.addAction("action_book_pay_success");
        mFilter.addAction("action_series_pay_success");

        // 已经有了购买记录
        mFilter.addAction("action_has_got_purchase");

        // 动态注册广播接收器
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adding the current time keeps two fragment instances from sharing a tag, so one
        // cancelAll cannot drop the other's requests.
        volleyTag = "frag_personal_message" + System.currentTimeMillis();

        screenIsLand = MyApplication.instance.isPad && DeviceInfoTool.screenIsLand();

        // Registered here rather than in onCreateView, so the receiver lives for the whole
        // fragment lifetime and not just the view's.
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_message, container, false);
        view.setOnTouchListener(this);
        // The adapter must exist before either data request below, because both replies are
        // written into it.
        restoreData(savedInstanceState);
        getViews(view);
        setViews();
        getDataFromDataFragment(false);
        getMessage(true, true, false);
        return view;
    }

    private void restoreData(Bundle savedInstanceState) {
    }

    /**
     * whetherCheck is passed to the request and checkKickFlag to the parser. toast decides whether
     * a failure shows a network-error toast. No member, no network and a request error all end the
     * same way, in getDataFromServerFail. For example, onCreateView passes (true, true, false), so
     * a failure at startup only stops the refresh indicator, while a pull passes (false, true,
     * true) and also shows a toast.
     */
    private void getMessage(final boolean whetherCheck, final boolean checkKickFlag, final boolean toast) {
        if(MyApplication.instance.member != null) {
            final int memberId = MyApplication.instance.member.id;
            final int memberType = MyApplication.instance.member.type;
            if(RequestWorker.networkIsAvailable()){
                PersonalWorker.getMessage(whetherCheck, memberId, volleyTag, new PersonalWorker.FragPersonalListener() {
                    @Override
                    public void onResponse(String response) {
                        // Parsing gets the literal 81 together with the member id and type read
                        // before the request.
                        PersonalWorker.parseGetMessage(response, 81, checkKickFlag, memberId, memberType);
                    }

                    @Override
                    public void onError() {
                        getDataFromServerFail(toast);
                    }
                });
            } else {
                getDataFromServerFail(toast);
            }
        }
        else {
            getDataFromServerFail(toast);
        }
    }

    /**
     * The flag travels in the request and is read back from the reply in handleGetDataFromDataFrag
     * to decide whether to scroll. Every caller here passes false.
     */
    private void getDataFromDataFragment(boolean whetherScrollRV) {
        Intent i = new Intent("action_per_get_msg");
        i.putExtra("bundle_key_whether_scroll_rv", whetherScrollRV);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void getViews(View v) {
        ptr = v.findViewById(R.id.ptr_message);
        // The layout's refresh view is expected to be a RecyclerView.
        rv = (RecyclerView) ptr.getRefreshView();
    }

    private void setViews(){
        rv.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);
        // The fragment is passed twice because it implements both holder listener interfaces.
        adapter = new MessageAdapter(mActivity, screenIsLand, this, this);
        rv.setAdapter(adapter);
        ptr.setOnRefreshListener(this);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Keeps the last visible position up to date so a later cached-list reply can
                // scroll back to it.
                if(linearLayoutManager != null)
                    rvLastPosition = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
    }

    @Override
    public void onPullDown(float y) {

    }

    @Override
    public void onRefresh() {
        // A manual pull shows a toast if the fetch fails.
        getMessage(false, true, true);
    }

    private void getDataFromServerFail(boolean toast) {
        setPtrOver();
        if(toast)
            mActivity.networkErrorToast();
    }

    @Override
    public void onRefreshOver() {

    }

    /**
     * Null before onCreateView, and the receiver can deliver a fail broadcast that early.
     */
    private void setPtrOver() {
        if(ptr != null) {
            ptr.refreshOver();
        }
    }

    @Override
    public void onMsgRead(int position, Message msg) {
        // Nothing happens when no member is signed in. Otherwise the message is marked read
        // locally and remotely.
        if(MyApplication.instance.member != null) {
            // 修改本地 读取标记
            DatabaseWorker.setMessageReadById(msg.id,MyApplication.instance.member.id);
            // 发请求修改远程标记
            RequestWorker.readMessage(null, msg.id, null);
            // 数量减1
            if(msg.readStatus == 1)
                decreaseMsgCountBroadcast();
            // The adapter is told only after the count broadcast. The count is lowered only when
            // readStatus was 1, so a message already marked differently does not lower the unread
            // count twice.
            adapter.msgRead(position);
        }
    }

    @Override
    public void onMsgSeriesClick(Message msg) {
        mActivity.openSeriesDialog(msg.goods.id, msg.goods.payed);
    }

    @Override
    public void onMsgBookClick(Message msg, int bookChargeType) {
        // This assumes the message's goods is a Book; the cast fails for any other goods type.
        BookViewerWorker.getInstance().openBookLoadingAct(
                mActivity, msg.goods.id, true, msg.goods.companyId, msg.goods.companyIdentifier, msg.goods.identifier, ((Book)msg.goods).type);
    }

    @Override
    public void onMsgUrlClick(Message msg) {
        mActivity.openUrl(msg.accessoryContent);
    }

    @Override
    public void onMsgServiceClick(Message msg) {
        // accessoryAccessory must split into exactly two non-empty parts: an integer service type
        // and the service URL. The service id comes from accessoryContent. For example, "3" and
        // "a" around the separator with accessoryContent "12" open service 12 of type 3. A bad
        // number is logged and nothing opens.
        String[] split = msg.accessoryAccessory.split("&qiuheti&");
        if(split.length == 2) {
            try {
                if(!TextUtils.isEmpty(split[0]) && !TextUtils.isEmpty(split[1])) {
                    int serviceType = Integer.parseInt(split[0]);
                    String serviceUrl = split[1];
                    int serviceId = Integer.parseInt(msg.accessoryContent);
                    mActivity.openServiceActivity(serviceUrl, serviceId, serviceType);
                }
            } catch (NumberFormatException e) {
                LogTool.error(e);
            }
        }
    }

    @Override
    public void onMsgPayClick(Message msg) {
        if(RequestWorker.networkIsAvailable()) {
            if(msg.goods != null) {
                // accessoryType 1 means the goods is a Book. It gets pay type 1, its cover, the
                // discounted price and its book type. Any other value is treated as a Series, with
                // pay type 2, its thumb, curPrice and bookType left at -1.
                int type;
                if(msg.accessoryType == 1)
                    type = 1;
                else
                    type = 2;

                String cover;
                if(msg.accessoryType == 1)
                    cover = ((Book) msg.goods).cover;
                else
                    cover = ((Series)msg.goods).thumb;

                int bookType = -1;
                double price;
                if(msg.accessoryType == 1) {
                    price = TextTool.calculateDiscountPrice((Book)msg.goods);
                    bookType = ((Book) msg.goods).type;
                } else {
                    price = msg.goods.curPrice;
                }
                // The price is passed as text, so 9.9 becomes "9.9".
                mActivity.showPayFragment(msg.goods.id, type, bookType, msg.goods.name,
                        String.valueOf(price), msg.goods.companyIdentifier, msg.goods.identifier, msg.goods.companyId, cover);
            }
        } else {
            mActivity.networkErrorToast();
        }
    }

    @Override
    public void onMsgLoginClick(Message msg) {
        mActivity.showLoginDialog();
    }

    @Override
    public int getNoPurchaseHeight() {
        // Returns the root view's height, which is 0 until the view has been laid out.
        return view.getHeight();
    }

    /**
     * 接收广播 判断动作
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When this call returns true, the intent is not handled here.
            if(BroadcastTool.sendLocalBroadcastDelay(mActivity,intent))return;
            String action = intent.getAction();
            switch (action) {
                case "action_worker_personal_message_message_success":
                    handleGetDataFromServer(intent);
                    break;
                case "action_worker_personal_message_message_fail":
                    getDataFromServerFail(true);
                    break;

                case "action_per_return_msg":
                    handleGetDataFromDataFrag(intent);
                    break;

                case "activate_fail":
                    handleActivateFail(intent);
                    break;
                case "activate_success":
                    mActivity.showToast(R.string.activate_success);
                    // After a successful activation a toast is shown and the personal screen
                    // switches to purchases; a successful book or series payment below switches
                    // without a toast.
                    BroadcastTool.personalSwitchToPurchase();
                    break;

                case "update_item_success":
                case "update_item_list_success":
                    // These actions only reload the cached list, without scrolling.
                    getDataFromDataFragment(false);
                    break;

                case "action_book_pay_success":
                case "action_series_pay_success":
                    BroadcastTool.personalSwitchToPurchase();
                    break;

                case "action_has_got_purchase":
                    getDataFromDataFragment(false);
                    break;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the root view, so touches not taken by child views stop here.
        return true;
    }

    // 用数据碎片返回的消息列表刷新界面
    private void handleGetDataFromDataFrag(Intent intent) {
        ArrayList<Message> messageList = (ArrayList<Message>) intent.getSerializableExtra("key_data_frag_data");
        boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        // A reply without a list is ignored.
        if(messageList != null) {
            adapter.refreshData(messageList);

            // resetRVLastPosition is cleared here, so that forced scroll happens on one reply
            // only.
            if(whetherScrollRV || resetRVLastPosition) {
                resetRVLastPosition = false;
                rv.scrollToPosition(rvLastPosition);
            }
        }
    }

    private void handleGetDataFromServer(Intent intent){
        // The server list goes to adapter.addData, while the cached list goes through refreshData.
        ArrayList<Message> messageList = (ArrayList<Message>) intent.getSerializableExtra("key_worker_data");
        addMessage(messageList);
        setPtrOver();
        // A new message count is asked for only when the server returned at least one message.
        if(!messageList.isEmpty())
            sendMsgCountBroadcast();
    }

    private void handleActivateFail(Intent intent) {
        // A missing result reads as 0 and falls through to the generic error toast. Results 4005
        // and 5002 get their own toasts, and 1215 shows nothing.
        int result = intent.getIntExtra("bundle_key_api_result", 0);
        if(result == 4005)
            mActivity.showToast(R.string.pay_duplicate);
        else if(result == 5002)
            mActivity.showToast(R.string.activate_code_used);
        else if(result == 1215)
            return;
        else
            mActivity.showToast(R.string.activate_code_error);
    }

    /**
     * Asks for the unread message count to be fetched again.
     */
    private void sendMsgCountBroadcast(){
        BroadcastTool.sendLocalBroadcast(new Intent("action_get_msg_count"));
    }

    /**
     * Asks for the unread count to drop by one; sent from onMsgRead.
     */
    private void decreaseMsgCountBroadcast() {
        BroadcastTool.sendLocalBroadcast(new Intent("action_decrease_msg_count"));
    }

    private void addMessage(ArrayList<Message> messageList){
        adapter.addData(messageList);
    }
}
