/*
 * Shows the signed-in user's feedback entries and their replies in a pull-to-refresh list. When
 * opened with a feedback id, it also sends an update for that entry. onCreate reads the id, wires
 * the views and listeners, then calls requestReplies with a blocking dialog; later pull-refreshes
 * call it without one. requestReplies sends its requests from a worker thread and passes along the
 * activity's handler. That handler's handleMessage runs on the main thread, parses the "result"
 * JSON by message code, and either fills the list through showReplies or shows an error toast.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.net.ServerApi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.se.requestBean.ListResultBean;
import com.jalnevio.se.requestBean.ResultBean;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.LoginPrefs;
import app.util2.ToastUtils;

public class FeedBackReplyActivity extends AppCompatActivity {

    // 页面控件
    private TextView titleView;
    private RecyclerView replyList;
    private View noDataView;
    private View loadingView;
    private TextView recordCountView;
    /**
     * Set only when requestReplies is asked for a dialog. The handler dismisses it on every
     * message it receives, whichever request the message answers.
     */
    private LoadingDialog loadingDialog;
    private RefreshLayout refreshLayout;

    /**
     * Taken from the launching intent's "feedbackId" extra. onCreate turns a missing extra into an
     * empty string, so requestReplies can call isEmpty without a null check.
     */
    private String feedbackId;
    private List<Map<String, Object>> replies = new ArrayList<>();

    private void bindListeners() {
        //返回
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A pull refresh skips the modal dialog, because the refresh header already shows
                // progress. showReplies or the connection-error branches of the handler close that
                // header.
                requestReplies(false);
            }
        });
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        replyList = (RecyclerView) findViewById(R.id.reply_item_list);
        noDataView = findViewById(R.id.layNoData);
        loadingView = findViewById(R.id.layLoading);
        recordCountView = (TextView) findViewById(R.id.tvRecordCount);

        titleView.setText("历史反馈及回复");

        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(false));
    }

    private void requestReplies(boolean showDialog) {
        //启动加载对话框
        if (showDialog) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setMessage("正在加载");
            loadingDialog = builder.create();
            // Not cancelable, so the dialog stays up until the handler dismisses it on the first
            // response or error message.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        // Each call starts a new thread for the requests. Views are touched only when the handler
        // processes messages on the main thread.
        new Thread() {
            public void run() {

                //读取用户反馈及回复
                Map<String, Object> params = new HashMap<>();
                params.put("user_id", LoginPrefs.getUserId(FeedBackReplyActivity.this));
                ServerApi.getInstance().queryFeedback(params, handler, FeedBackReplyActivity.this);

                // An empty id means the screen was opened without a specific entry, so only the
                // list query is sent.
                if (!feedbackId.isEmpty()) {
                    //更新该条反馈
                    JSONObject params1 = new JSONObject();
                    params1.put("feedback_id", feedbackId);
                    ServerApi.getInstance().updateFeedback(params1.toString(), handler, FeedBackReplyActivity.this);
                }
            }
        }.start();
    }

    /**
     * Each call builds a new adapter over the given list instead of updating the old one, so a
     * refresh replaces the whole list.
     */
    private void showReplies(List<Map<String, Object>> replies) {
        String text;
        // Ends the pull-refresh animation whether this load came from a pull or from the first
        // load in onCreate.
        refreshLayout.finishRefresh();

        if (replies.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            replyList.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);

            // With no entries, the count line still shows 0 records rather than being hidden.
            text = MessageFormat.format("共有 {0} 条反馈记录", 0);

        } else {
            //创建适配器
            FeedBackReplyActivity.ReplyAdapter adapter = new FeedBackReplyActivity.ReplyAdapter(this, replies);
            replyList.setAdapter(adapter);

            noDataView.setVisibility(View.GONE);
            replyList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);

            text = MessageFormat.format("共有 {0} 条反馈记录", replies.size());
        }
        recordCountView.setText(text);
    }

    /**
     * Binds the maps decoded from the server response, reading each row by the keys content,
     * gmt_create, reply_status, reply_content and reply_time.
     */
    private class ReplyAdapter extends RecyclerView.Adapter<FeedBackReplyActivity.ReplyAdapter.ReplyViewHolder> {
        private final List<Map<String, Object>> replies;
        private final FeedBackReplyActivity activity;

        ReplyAdapter(FeedBackReplyActivity activity, List<Map<String, Object>> replies) {
            this.replies = replies;
            this.activity = activity;
        }

        @Override
        public FeedBackReplyActivity.ReplyAdapter.ReplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reply_list, parent, false);
            FeedBackReplyActivity.ReplyAdapter.ReplyViewHolder viewHolder = new FeedBackReplyActivity.ReplyAdapter.ReplyViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(FeedBackReplyActivity.ReplyAdapter.ReplyViewHolder holder, int position) {
            holder.contentView.setText((String) replies.get(position).get("content"));
            holder.createDateView.setText("提交时间：" + (String) replies.get(position).get("gmt_create"));

            // reply_status must be an Integer in the map. Status 1 renders as awaiting reply, with
            // the reply icon and date hidden; any other value shows the reply text and time. Both
            // branches set visibility explicitly because RecyclerView reuses holders, so a row
            // once bound as replied must be reset when it is reused for a pending one.
            if ((Integer) replies.get(position).get("reply_status") == 1) {
                holder.replyIcon.setVisibility(View.GONE);
                holder.replyDateView.setVisibility(View.GONE);
                holder.replyContentView.setText("待回复...");
            } else {
                holder.replyIcon.setVisibility(View.VISIBLE);
                holder.replyDateView.setVisibility(View.VISIBLE);
                holder.replyContentView.setText((String) replies.get(position).get("reply_content"));
                holder.replyDateView.setText("回复时间：" + (String) replies.get(position).get("reply_time"));
            }
            // Tags the item view with its row map, so code holding the view can read the entry
            // back.
            holder.itemView.setTag(replies.get(position));
        }

        @Override
        public int getItemCount() {
            return replies.size();
        }

        class ReplyViewHolder extends RecyclerView.ViewHolder {
            final TextView contentView;
            final TextView createDateView;
            final ImageView replyIcon;
            final TextView replyDateView;
            final EditText replyContentView;

            ReplyViewHolder(View itemView) {
                super(itemView);

                contentView = (TextView) itemView.findViewById(R.id.tvContent);
                createDateView = (TextView) itemView.findViewById(R.id.tvCreateDate);
                replyIcon = (ImageView) itemView.findViewById(R.id.ivReplay);
                replyDateView = (TextView) itemView.findViewById(R.id.tvReplayDate);
                replyContentView = (EditText) itemView.findViewById(R.id.tvReplayContent);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back_reply);

        //启动界面传递的参数
        feedbackId = getIntent().getStringExtra("feedbackId");
        // A missing extra becomes an empty string, which requestReplies treats as no entry to
        // update.
        if (feedbackId == null) {
            feedbackId = "";
        }

        initViews();
        bindListeners();

        // The first load shows the modal loading dialog; refreshes do not.
        requestReplies(true);
    }

    @Override
    protected void onPause() {
        // Clears the feedback-show flag only when the activity is really closing, not when it is
        // merely paused behind another screen.
        if (this.isFinishing()) {
            LoginPrefs.setFeedBackShow(this, false);
        }
        super.onPause();
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            if (msg.what == 130) {
                //响应数据
                String jsonString = bundle.getString("result");
                ResultBean resultBean = JSON.parseObject(jsonString, ResultBean.class);
                // Only code 10000 takes the non-error path, which clears the new-feedback flag.
                // Any other code shows the server's message as an error toast.
                if (resultBean.getCode() == 10000) {
                    LoginPrefs.setFeedBackNew(FeedBackReplyActivity.this, false);
                } else {
                    ToastUtils.createErrorToast(FeedBackReplyActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }

            } else if (msg.what == 124) {
                //响应数据
                String jsonString = bundle.getString("result");
                ListResultBean resultBean = JSON.parseObject(jsonString, ListResultBean.class);
                // Only code 10000 passes the result list to showReplies. Otherwise the server's
                // message is shown and the current list is left as it is.
                if (resultBean.getCode() == 10000) {
                    showReplies(resultBean.getResult());
                } else {
                    ToastUtils.createErrorToast(FeedBackReplyActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }

            } else if (msg.what == 999) {
                // The connection-failure and timeout branches must end the refresh themselves,
                // since showReplies is not reached and the header would otherwise keep spinning.
                refreshLayout.finishRefresh();
                ToastUtils.createErrorToast(FeedBackReplyActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();

            } else if (msg.what == 998) {
                refreshLayout.finishRefresh();
                ToastUtils.createErrorToast(FeedBackReplyActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();

            } else if (msg.what == 997) {
                // Marks the user as logged out, copies the value from getMacExpireDate into the
                // expire date, and opens LoginActivity. This activity is not finished, so it stays
                // in the back stack.
                LoginPrefs.setHasLogin(FeedBackReplyActivity.this, false);
                LoginPrefs.setExpireDate(FeedBackReplyActivity.this, LoginPrefs.getMacExpireDate(FeedBackReplyActivity.this));

                ToastUtils.createErrorToast(FeedBackReplyActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
            }
        }
    };
}
