/*
 * Lists customer sources read through TrackDao in a RecyclerView with pull-to-refresh, a record
 * count and empty and loading placeholders. onCreate binds views and listeners, then loadData
 * fills items and refreshView builds a fresh FromAdapter over them. Tapping a row opens
 * WillingFromEditActivity to modify it and the add button opens it to create one; both come back
 * through onActivityResult, which reloads when the result says data changed. A long press stores
 * the row's id and name in the adapter, and the context menu's delete item uses them for a
 * confirmed delete.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;
import app.loading.MessageDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import app.dao.TrackDao;

public class WillingFromActivity extends AppCompatActivity {
    private TrackDao dataManager;
    /**
     * Static, so every instance shares it; the adapter writes it on tap through setSelectedIndex,
     * and refreshView scrolls to it after each reload. onCreate and pull-to-refresh reset it to 0.
     */
    private static int selectedIndex;
    /**
     * Handed to TrackDao to be filled and then passed by reference to each new adapter, so the
     * adapter reads this same list.
     */
    private List<Map<String, Object>> items = new ArrayList<>();
    private FloatingActionButton addButton;
    private RecyclerView listView;
    private FromAdapter adapter;
    private LoadingDialog loadingDialog;
    private TextView countText;
    private RefreshLayout refreshLayout;
    private View emptyView;
    private View loadingView;

    /**
     * The static helpers let anonymous listeners reach private methods and the shared index.
     */
    static void reloadData(WillingFromActivity activity, boolean showDialog) {
        activity.loadData(showDialog);
    }

    static void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_willing_from);

        // Views are bound before listeners are attached and before loadData touches them.
        bindViews();
        bindListeners();

        dataManager = new TrackDao(this);
        selectedIndex = 0;

        loadData(true);
    }

    static void onAddClicked(WillingFromActivity activity) {
        activity.openAddPage();
    }

    private void bindViews() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.willing_from_title);
        listView = findViewById(R.id.from_item_list);
        emptyView = findViewById(R.id.layNoData);
        loadingView = findViewById(R.id.layLoading);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setEnableHeaderTranslationContent(true);//下拉时内容跟随头部移动
        countText = findViewById(R.id.tvRecordCount);

        // Registering the list lets a long press on a row open the context menu built by
        // FromViewHolder.
        registerForContextMenu(listView);

        addButton = findViewById(R.id.fabAdd);
    }

    private void bindListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    onAddClicked(WillingFromActivity.this);
                }
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-to-refresh returns the scroll target to the top row and reloads without the
                // blocking dialog.
                setSelectedIndex(0);
                reloadData(WillingFromActivity.this, false);
            }
        });
    }

    private void openAddPage() {
        Intent intent = new Intent(WillingFromActivity.this, WillingFromEditActivity.class);
        intent.putExtra("Mode", "ModeNew");
        // ShowIndex is one past the current count, e.g. 3 sources give 4. Request code 809 is
        // shared with edits.
        intent.putExtra("ShowIndex", items.size() + 1);
        startActivityForResult(intent, 809);
    }

    private void deleteFrom(String fromId, DialogInterface dialogInterface, int i) {
        // The record is only marked deleted through TrackDao; reloading without the dialog drops
        // the row from the list.
        dataManager.markTrackDeleted(fromId);
        ToastUtils.createSuccessToast(this, "客户来源删除成功！", Toast.LENGTH_LONG, true).show();
        loadData(false);
    }

    private void confirmDelete(String fromId, String fromTitle) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("请确认是否删除客户来源“" + fromTitle + "”？");
        // Only the positive button deletes; the message names the source's title.
        builder.setPositiveButton("确认", (dialogInterface, i) -> {
            deleteFrom(fromId, dialogInterface, i);
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void loadData(boolean showDialog) {
        // A new dialog is created each time one is asked for; the field keeps the last one, so the
        // dismiss below also runs on loads that did not ask for a dialog.
        if (showDialog) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setMessage("正在加载");
            loadingDialog = builder.create();
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        // The loading placeholder shows and the other views hide until refreshView picks what to
        // show.
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        // refreshView reads items straight after this call, so the list has to be filled by the
        // time it returns.
        dataManager.listQuickTracks(items);
        refreshView();

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void refreshView() {
        // Ends the pull-to-refresh animation whether or not a pull started this load.
        refreshLayout.finishRefresh();
        String recordCount;
        // An empty list shows the no-data view and a count of 0. Otherwise a new adapter is built
        // with the current selectedIndex, the count shows the size (5 sources give 共有 5 类客户来源),
        // and the selected row is scrolled to the top.
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            recordCount = MessageFormat.format("共有 {0} 类客户来源", Integer.valueOf(0));
        } else {
            adapter = new FromAdapter(WillingFromActivity.this, items, selectedIndex);
            listView.setAdapter(adapter);
            recordCount = MessageFormat.format("共有 {0} 类客户来源", Integer.valueOf(items.size()));
            ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(selectedIndex, 0);

            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
        countText.setText(recordCount);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Reacts to any request code; only extras carrying DataChanged equal to Y trigger a reload
        // with the dialog.
        BaseBundle bundle = PhoneUtils.getIntentExtras(intent);
        if (bundle != null) {
            String condition = bundle.getString("DataChanged");
            if (condition.equals("Y")) {
                loadData(true);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Menu.FIRST + 9 is the id FromViewHolder gives its delete item; the id and name come from
        // the last long press recorded by the adapter.
        if (menuItem.getItemId() == Menu.FIRST + 9) {
            confirmDelete(adapter.getSelectedId(), adapter.getSelectedName());
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Binds each map's ListItemTitle to a row and keeps its own copy of the selected index for
     * taps, plus the id and name of the last long-pressed row for the activity's context menu.
     */
    public static class FromAdapter extends RecyclerView.Adapter<FromAdapter.FromViewHolder> {
        private final List<Map<String, Object>> items;
        private final Activity activity;
        private int selectedIndex;
        private String selectedId, selectedName;

        FromAdapter(Activity activity, List<Map<String, Object>> items, int selectedIndex) {
            this.items = items;
            this.activity = activity;
            this.selectedIndex = selectedIndex;
        }

        public void setSelectedId(String text) {
            selectedId = text;
        }

        public void setSelectedName(String text) {
            selectedName = text;
        }

        public String getSelectedId() {
            return selectedId;
        }

        public String getSelectedName() {
            return selectedName;
        }

        @NonNull
        @Override
        public FromViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View listItemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_willing_from_list, parent, false);
            return new FromViewHolder(listItemView);
        }

        @Override
        public void onBindViewHolder(@NonNull FromViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            holder.nameView.setText(items.get(position).get("ListItemTitle").toString());
            holder.itemView.setTag(items.get(position));
            // A tap refreshes the old and new positions and updates the static index so the next
            // reload scrolls back here. It then opens the editor in modify mode with the row's
            // ListItemId and ListItemTitle under request code 809.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PhoneUtils.isNotFastClick()) {
                        notifyItemChanged(selectedIndex);//刷新老位置
                        selectedIndex = position;
                        setSelectedIndex(selectedIndex);
                        notifyItemChanged(selectedIndex);//刷新新位置

                        String fromId = items.get(position).get("ListItemId").toString(),
                                fromTitle = items.get(position).get("ListItemTitle").toString();
                        Context context = v.getContext();
                        Intent intent = new Intent(context, WillingFromEditActivity.class);
                        intent.putExtra("Mode", "ModeModify");
                        intent.putExtra("FromId", fromId);
                        intent.putExtra("FromName", fromTitle);
                        activity.startActivityForResult(intent, 809);
                    }
                }
            });

            //长按时记下所选来源，供上下文菜单删除使用
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    setSelectedId(items.get(position).get("ListItemId").toString());
                    setSelectedName(items.get(position).get("ListItemTitle").toString());

                    // Returning false leaves the long press unconsumed, so the view goes on to
                    // show the context menu registered for the list.
                    return false;
                }
            });

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Each row registers its holder as context-menu listener, so every row offers the single
         * delete item whose id onContextItemSelected checks.
         */
        class FromViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            final TextView nameView;

            FromViewHolder(View view) {
                super(view);
                this.nameView = view.findViewById(R.id.tvFromName);
                view.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(0, Menu.FIRST + 9, 0, "删除此客户来源");
            }
        }
    }
}
