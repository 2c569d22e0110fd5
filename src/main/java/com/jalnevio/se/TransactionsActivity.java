/*
 * Shows the user's score transaction records, with their invitation count and score, loaded from
 * the server; the list reloads on pull-to-refresh and after the exchange screen reports a change.
 * onCreate assigns the views, wires the listeners, then calls loadData(true). loadData sends three
 * requests, and every reply comes back through resultHandler. The handler picks a branch by
 * msg.what, parses the JSON string stored under "result", updates stored login preferences and
 * labels, and hands the record list to showTransactions. loadingDialog and refreshLayout are
 * shared between loadData, the handler and showTransactions, which close them as replies arrive.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.se.requestBean.ListResultBean;
import com.jalnevio.se.requestBean.ResultBean;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import app.net.ServerApi;
import app.util2.DeviceUtils;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

/**
 * The view fields are assigned in initViews and must be set before initListeners and loadData run,
 * because both read them.
 */
public class TransactionsActivity extends AppCompatActivity {

    private RecyclerView transactionsList;
    private TextView recordCountText;
    private View noDataLayout;
    private View loadingLayout;
    private RefreshLayout refreshLayout;
    private TextView invitationText;
    private TextView scoreText;
    private View payEntry;
    private View exchangeEntry;
    private View rightLayout;
    private ImageView rightIcon;
    /**
     * Created only when loadData is called with isFirst true, so it is null until the first load.
     */
    private LoadingDialog loadingDialog;

    /**
     * Created with the activity, so this no-arg Handler is bound to the UI thread's looper and its
     * view updates run there. The loading dialog is dismissed on every message, before the branch
     * is chosen, so the first reply of any kind closes it.
     */
    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if(loadingDialog != null){
                loadingDialog.dismiss();
            }
            // organization validity check result
            if(msg.what == 107) {
                // A reply code of 10000 counts as success, and any other code shows the server
                // message in an error toast. Each map value is cast directly, so every key read
                // here must hold a Boolean, String or Integer value.
                ResultBean result = JSON.parseObject(bundle.getString("result"), ResultBean.class);
                if(result.getCode() == 10000) {
                    boolean hasExpire = (boolean)result.getResult().get("has_expire");
                    LoginPrefs.setHasExpire(TransactionsActivity.this, hasExpire);
                    LoginPrefs.setExpireDate(TransactionsActivity.this, (String)result.getResult().get("export_date"));
                    LoginPrefs.setHasPay(TransactionsActivity.this, (boolean)result.getResult().get("vip_is_bought"));
                    LoginPrefs.setScore(TransactionsActivity.this, (int)result.getResult().get("integral"));
                    LoginPrefs.setBindStatus(TransactionsActivity.this, (boolean)result.getResult().get("bind_status"));
                    // The label is filled from the preference written just above, so it shows the
                    // same score that was saved.
                    scoreText.setText(Integer.toString(LoginPrefs.getScore(TransactionsActivity.this)));
                }else{
                    ToastUtils.createErrorToast(TransactionsActivity.this, result.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            // invitation record count
            }else  if(msg.what == 113) {
                ResultBean result = JSON.parseObject(bundle.getString("result"), ResultBean.class);
                if(result.getCode() == 10000) {
                    // The count is shown with toString, so whatever numeric type the parser
                    // produced is displayed unchanged.
                    invitationText.setText(result.getResult().get("count").toString());
                }else{
                    ToastUtils.createErrorToast(TransactionsActivity.this, result.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            // transaction records
            }else  if(msg.what == 109) {
                // The list bean is used here because this reply's result is a list of record maps
                // rather than a single map.
                ListResultBean result = JSON.parseObject(bundle.getString("result"), ListResultBean.class);
                if(result.getCode() == 10000) {
                    showTransactions(result.getResult());
                }else{
                    ToastUtils.createErrorToast(TransactionsActivity.this, result.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            // connection timed out
            }else if(msg.what == 998) {
                // Timeout and connection-failure replies stop the refresh animation so the list
                // can be pulled again.
                refreshLayout.finishRefresh();
                ToastUtils.createErrorToast(TransactionsActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            // connection failed
            }else  if(msg.what == 999){
                refreshLayout.finishRefresh();
                ToastUtils.createErrorToast(TransactionsActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            // login required again
            }else  if(msg.what == 997){
                // Marks the user as logged out and replaces the stored expiry date with the
                // device-level one from getMacExpireDate before opening the login screen. This
                // activity is not finished and stays on the back stack.
                LoginPrefs.setHasLogin(TransactionsActivity.this, false);
                LoginPrefs.setExpireDate(TransactionsActivity.this, LoginPrefs.getMacExpireDate(TransactionsActivity.this));
                ToastUtils.createErrorToast(TransactionsActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                Intent i = new Intent();
                i.setClass(getApplicationContext(), LoginActivity.class);
                startActivity(i);
            // user score
            }else  if(msg.what == 121) {
                ResultBean result = JSON.parseObject(bundle.getString("result"), ResultBean.class);
                if(result.getCode() == 10000) {
                    // Only the stored score changes here; this branch does not update the score
                    // label.
                    LoginPrefs.setScore(TransactionsActivity.this, (int)result.getResult().get("integral"));
                }else{
                    ToastUtils.createErrorToast(TransactionsActivity.this, result.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            }
        }
    };

    /**
     * Displays the list passed to the constructor. The reference is stored as given, and
     * getItemCount reads its current size.
     */
    private class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {
        private final TransactionsActivity activity;
        private final List<Map<String, Object>> items;

        TransactionAdapter(TransactionsActivity activity, List<Map<String, Object>> items)
        {
            this.items = items;
            this.activity = activity;
        }

        // Holds the views of one transaction item
        class TransactionViewHolder extends RecyclerView.ViewHolder {

            final TextView contentText;
            final TextView dateText;
            final TextView moneyText;
            final ImageView flagIcon;

            TransactionViewHolder(View v){
                super(v);
                contentText = v.findViewById(R.id.tvContent);
                dateText = v.findViewById(R.id.tvDate);
                moneyText = v.findViewById(R.id.tvPayMoney);
                flagIcon = v.findViewById(R.id.ivFlag);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transactions_list, parent, false);
            return new TransactionViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(TransactionViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.contentText.setText((String)items.get(position).get("content"));
            holder.dateText.setText((String)items.get(position).get("gmt_create"));
            // The type decides the right-hand text and icon. Type 1 shows total_fee followed by
            // the currency unit, so a BigDecimal of 12.50 becomes "12.50 元". Type 2 shows the
            // invitee name. Types 3, 4 and any other value clear the text and differ only in icon.
            // type must hold an Integer, because it is unboxed by the cast.
            int type = (int) items.get(position).get("type");
            if(type == 1) {
                holder.moneyText.setText(((BigDecimal)items.get(position).get("total_fee")).toString() + " 元");
                holder.flagIcon.setImageResource(R.mipmap.ic_transaction_pay);
            }else if(type == 2) {
                holder.moneyText.setText("受邀人：" + items.get(position).get("uname").toString());
                holder.flagIcon.setImageResource(R.mipmap.ic_transaction_share);
            }else if(type == 3) {
                // The text is cleared on purpose because holders are recycled; without this, a
                // reused row would keep the amount or name of an earlier item.
                holder.moneyText.setText("");
                holder.flagIcon.setImageResource(R.mipmap.ic_transaction_cash);
            }else if(type == 4) {
                holder.moneyText.setText("");
                holder.flagIcon.setImageResource(R.mipmap.ic_transaction_exchange);
            }else{
                holder.moneyText.setText("");
                holder.flagIcon.setImageResource(R.mipmap.ic_transaction_other);
            }
            // Stores the item map as the row's tag, so code holding the view can reach the record
            // behind it.
            holder.itemView.setTag(items.get(position));
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Must run after initViews, since it uses rightLayout, refreshLayout, payEntry and
     * exchangeEntry, which are assigned there.
     */
    private void initListeners(){
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isNotFastClick filters rapid repeated taps, so a double tap does not open the
                // tip screen twice.
                if (PhoneUtils.isNotFastClick()) {
                    Intent i = new Intent();
                    i.setClass(TransactionsActivity.this, ShowTipActivity.class);
                    i.putExtra("ImageSrcId", R.mipmap.tip_share);
                    i.putExtra("Event", "EventShare");
                    startActivity(i);
                }
            }
        });

        //设置刷新事件监听
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            // A pull refresh reloads without the blocking dialog. The refresh indicator is stopped
            // later, by showTransactions or by the timeout and failure branches of resultHandler.
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                //刷新数据
                loadData(false);
            }
        });

        payEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent i = new Intent();
                    i.setClass(TransactionsActivity.this, ScoreExchangeActivity.class);
                    i.putExtra("Mode", "ModeCash");
                    // Both entries open the same screen with request code 605 and differ only in
                    // the Mode extra. onActivityResult checks that code to decide whether to
                    // reload.
                    startActivityForResult(i, 605);
                }
            }
        });

        exchangeEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent i = new Intent();
                    i.setClass(TransactionsActivity.this, ScoreExchangeActivity.class);
                    i.putExtra("Mode", "ModePay");
                    startActivityForResult(i, 605);
                }
            }
        });
    }

    /**
     * Must run before initListeners and loadData, because it assigns the view fields they use.
     */
    private void initViews(){
        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.mine_transactions);

        noDataLayout = findViewById(R.id.layNoData);
        loadingLayout = findViewById(R.id.layLoading);
        transactionsList = findViewById(R.id.transactions_item_list);
        recordCountText = findViewById(R.id.tvRecordCount);
        refreshLayout = findViewById(R.id.refreshLayout);
        invitationText = findViewById(R.id.tvInvitation);
        payEntry = findViewById(R.id.tvGetPay);
        exchangeEntry = findViewById(R.id.tvGetExchange);
        scoreText = findViewById(R.id.tvScore);

        rightLayout = findViewById(R.id.layRight);
        rightLayout.setVisibility(View.VISIBLE);
        rightIcon =  findViewById(R.id.ivRight);
        rightIcon.setImageResource(R.mipmap.ic_tip);
        // The tip icon is started once here with the rotate animation, drawing attention to the
        // right-hand entry.
        final Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rightIcon.startAnimation(operatingAnim);
        findViewById(R.id.tvOther).setVisibility(View.VISIBLE);
    }

    /**
     * isFirst decides whether a non-cancelable loading dialog is shown; a pull refresh passes
     * false because the refresh header already shows progress. The three requests are independent,
     * so their replies can arrive in any order. Each reply is handled on its own in resultHandler.
     */
    private void loadData(boolean isFirst){
        if(isFirst) {
            final LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(this);
            loadBuilder.setMessage("正在加载");
            loadingDialog = loadBuilder.create();
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
        // The two list requests each get their own thread, so the network calls stay off the UI
        // thread. Their results come back as messages to resultHandler.
        new Thread() {
            public void run() {
                ServerApi.getInstance().getInviteRecords(resultHandler, TransactionsActivity.this);
            }
        }.start();

        new Thread() {
            public void run() {
                ServerApi.getInstance().listPayRecords(resultHandler, TransactionsActivity.this);
            }
        }.start();

        // 判断是否欠费
        JSONObject obj = new JSONObject();
        obj.put("mac_address", DeviceUtils.getUmid(this));
        obj.put("is_login", LoginPrefs.getHasLogin(this));
        obj.put("user_id", LoginPrefs.getUserId(this));
        obj.put("organization_id", LoginPrefs.getOrganizationId(this));
        // The validity check is sent with the JSON body built above, on the calling thread. Its
        // reply, what 107, refreshes the expiry, payment, score and binding preferences and the
        // score label.
        ServerApi.getInstance().checkOrganizationValid(obj.toJSONString(), resultHandler, this);
    }

    /**
     * A new adapter is built on every load instead of updating the old one, so the list always
     * mirrors the latest reply. For example, 5 records give the count text "共有 5 条积分记录". The
     * loading layout is hidden in both branches.
     */
    private void showTransactions(List<Map<String, Object>> transactions){
        refreshLayout.finishRefresh();
        String text;
        if(transactions.isEmpty()){
            noDataLayout.setVisibility(View.VISIBLE);
            transactionsList.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            // An empty reply shows the no-data view in place of the list and a count of 0.
            text = MessageFormat.format("共有 {0} 条积分记录", 0);
        }else{
            TransactionAdapter adapter = new TransactionAdapter(this, transactions);
            transactionsList.setAdapter(adapter);
            noDataLayout.setVisibility(View.GONE);
            transactionsList.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            text = MessageFormat.format("共有 {0} 条积分记录", transactions.size());
        }
        recordCountText.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views are assigned first, listeners then attach to them, and only
        // then does the first load show its dialog and send requests.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);
        initViews();
        initListeners();
        loadData(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final Bundle extras = PhoneUtils.getIntentExtras(data);
        // Reloads with the dialog only for request 605, and only when the returned extras carry
        // DataChanged set to "Y". It then calls PhoneUtils.setDataChangedResult on this activity.
        if (requestCode == 605 && null != extras && extras.getString("DataChanged").equals("Y")) {
            loadData(true);
            PhoneUtils.setDataChangedResult(this);
        }
    }
}
