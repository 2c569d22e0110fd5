/*
 * Shows the values of one characteristic, picked by the TrackId and CharId intent extras, as a
 * searchable, pull-to-refresh list with add, edit and delete. loadData fills allItems through
 * DbCaseValueDao, then filterItems copies the rows whose title contains the search text into
 * displayItems, which the adapter reads directly; updateCountView then switches between the empty,
 * list and loading views and sets the count text. Tapping a row or the add button opens
 * CharValueEditActivity with request code 707, and a returned DataChanged of "Y" triggers a
 * reload. A long press stores the row's id and title in the adapter so the context-menu delete
 * item knows which value to remove.
 */
package com.jalnevio.se;

import app.dao.DbCaseValueDao;
import app.loading.LoadingDialog;
import app.loading.MessageDialog;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevio.se.widget.WrapContentLinearLayoutManager;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CharValueManageActivity extends AppCompatActivity {
    /**
     * allItems holds every loaded row; displayItems is the filtered subset and is the very list
     * object handed to the adapter, so it is cleared and refilled in place rather than replaced.
     */
    private List<Map<String, Object>> allItems = new ArrayList<>();
    private List<Map<String, Object>> displayItems = new ArrayList<>();
    private RecyclerView itemList; // RecyclerView
    private EditText searchInput;
    private TextView countView;
    /**
     * Created only when loadData runs with true; filterItems dismisses it after each filter pass.
     */
    private LoadingDialog loadingDialog = null;
    private View loadingView;
    private View emptyView;
    private ValueAdapter adapter;
    private DbCaseValueDao dataAccess;
    private RefreshLayout refreshLayout;

    private String trackId;
    private String charId;
    private String charName;

    /**
     * The positive button forwards the id to deleteValue; the negative button only closes the
     * dialog.
     */
    private void confirmDelete(String dataId, String title) {
        MessageDialog.MessageDialogBuilder tipDialog = new MessageDialog.MessageDialogBuilder(this);
        tipDialog.setMessage("请确认是否删除值“" + title + "”？");
        tipDialog.setPositiveButton("确认", (dialog, which) -> {
            deleteValue(dataId, dialog, which);
        });
        tipDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        tipDialog.create().show();
    }


    /**
     * Matching is a case-sensitive substring test on ListItemTitle, so an empty search box keeps
     * every row, and searching "ab" keeps "cab" but drops "AB".
     */
    private void filterItems() {
        String searchText = searchInput.getText().toString();
        displayItems.clear();
        for(int i = 0; i<allItems.size(); i++){
            Map<String,Object> thisItem = allItems.get(i);
            String itemName = thisItem.get("ListItemTitle").toString();
            if(itemName.contains(searchText)){
                displayItems.add(thisItem);
            }
        }
        updateCountView();
        // The dialog exists only after loadData(true) has run, so the check covers filter calls
        // made before that.
        if (loadingDialog != null)
            loadingDialog.dismiss(); // 结束Loading
    }

    private void loadData(boolean loading) {
        if (loading) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setMessage("正在加载");
            loadingDialog = builder.create();
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        // The loading view is shown and the list hidden before the query; updateCountView, reached
        // through filterItems, hides the loading view again in both of its branches.
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        itemList.setVisibility(View.GONE);
        // The DAO is given allItems to fill for this track and characteristic, and the result is
        // filtered by the current search text, so a reload keeps the active filter.
        dataAccess.loadValues(allItems, trackId, charId);
        filterItems();
    }

    /**
     * After deleting, the list is reloaded without the modal dialog so the removed row disappears.
     */
    private void deleteValue(String dataId, DialogInterface dialog, int which) {
        dataAccess.deleteValue(dataId);
        ToastUtils.createSuccessToast(this,
                "记录删除成功！",
                Toast.LENGTH_LONG, true).show();
        // 重新加载数据
        loadData(false);
    }


    /**
     * finishRefresh runs on every count update, so the pull-to-refresh spinner stops whichever
     * path triggered the load.
     */
    private void updateCountView() {
        refreshLayout.finishRefresh();
        String info = getResources().getString(R.string.char_value_list_count);
        String message;
        if (displayItems.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            itemList.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            message = MessageFormat.format(info, 0);
        } else {
            emptyView.setVisibility(View.GONE);
            itemList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            message = MessageFormat.format(info, displayItems.size());

            // Only in the non-empty branch and when the app name differs from this fixed string is
            // the count text also copied into the btn3 view of the activity returned by
            // PhoneUtils.getActivity.
            if (!PhoneUtils.getAppName(this).equals("55S16ZSA55S16K+d")) {
                TextView textView = (TextView) PhoneUtils.getActivity(this).findViewById(R.id.btn3);
                textView.setText(message);
            }
        }
        countView.setText(message);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle backBundle = PhoneUtils.getIntentExtras(data);
        // 707 is the request code used by both the add button and row taps, so only returns from
        // the edit screen are considered, and a reload happens only when extras exist and
        // DataChanged is "Y".
        if (requestCode == 707 && backBundle != null) {
            String dataChanged = backBundle.getString("DataChanged");
            if (dataChanged.equals("Y")) {
                // 重新加载数据
                loadData(false);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // 10 is the id the view holder gives its single menu item; the id and title read here were
        // stored by the long-click handler, which runs before the menu opens.
        switch (menuItem.getItemId()) {
            case 10:
                confirmDelete(adapter.getSelectedId(), adapter.getSelectedTitle());
                break;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_char_value_manage);

        Intent intent = getIntent();

        trackId = intent.getStringExtra("TrackId");
        charId = intent.getStringExtra("CharId");
        charName = intent.getStringExtra("CharName");

        itemList = findViewById(R.id.chars_item_list);
        // Registering the list enables the context menu whose items each view holder supplies.
        registerForContextMenu(itemList);
        // The adapter holds displayItems itself, so filterItems only needs notifyDataSetChanged to
        // refresh the rows.
        adapter = new ValueAdapter(this, displayItems);
        itemList.setAdapter(adapter);
        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false);
        itemList.setLayoutManager(linearLayoutManager);

        dataAccess = new DbCaseValueDao(this);

        // 取得本例的标题，设置页面标题
        ((TextView) findViewById(R.id.tvTitle)).setText("“" + charName + "”值集维护");

        searchInput = findViewById(R.id.etSearch);
        emptyView = findViewById(R.id.layNoData);
        loadingView = findViewById(R.id.layLoading);
        countView = findViewById(R.id.tvRecordCount);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setEnableHeaderTranslationContent(true);

        // 返回按钮
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // 浮动按钮——新增记录
        findViewById(R.id.fabAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isNotFastClick guards against repeated taps opening several edit screens at
                // once.
                if (PhoneUtils.isNotFastClick()) {
                    Intent intentEdit = new Intent(CharValueManageActivity.this, CharValueEditActivity.class);
                    // New mode passes the track and characteristic ids, while row taps pass only
                    // ValueId in modify mode.
                    intentEdit.putExtra("Mode", "ModeNew");
                    intentEdit.putExtra("TrackId", trackId); // 项目ID
                    intentEdit.putExtra("CharId", charId); // 特征ID
                    startActivityForResult(intentEdit, 707);
                }
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-to-refresh reloads without the modal dialog; the spinner is stopped later
                // in updateCountView.
                loadData(false);
            }
        });
        // 监听查询框文字变化
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Each keystroke filters the in-memory allItems again without querying the DAO.
                filterItems();
            }
        });
        // 加载数据
        loadData(true);
    }

    /**
     * Binds each map's ListItemTitle and ListItemId to a row and keeps the last long-pressed row's
     * id and title for the activity's delete action.
     */
    private class ValueAdapter extends RecyclerView.Adapter<ValueAdapter.ValueViewHolder> {
        private Activity activity;
        private List<Map<String, Object>> items;

        private String selectedId;
        private String selectedTitle;

        ValueAdapter(Activity activity, List<Map<String, Object>> items) {
            this.items = items;
            this.activity = activity;
        }

        @Override
        public ValueAdapter.ValueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_value_list, parent, false);
            return new ValueAdapter.ValueViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ValueAdapter.ValueViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // The shown index is position plus one, so the first row reads "[ 1 ]".
            holder.indexView.setText("[ "+ (position+1) +" ]");
            holder.titleView.setText(items.get(position).get("ListItemTitle").toString());
            holder.itemView.setTag(items.get(position));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intentModify = new Intent(activity, CharValueEditActivity.class);
                    intentModify.putExtra("Mode", "ModeModify");
                    // Started through the activity so the result comes back to its
                    // onActivityResult under the same request code 707.
                    intentModify.putExtra("ValueId", items.get(position).get("ListItemId").toString()); // 值ID
                    activity.startActivityForResult(intentModify, 707);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    String dataId = items.get(position).get("ListItemId").toString();
                    String dataName = items.get(position).get("ListItemTitle").toString();
                    setSelectedId(dataId);
                    setSelectedTitle(dataName);
                    // Returning false leaves the long press unconsumed so the context menu still
                    // opens, after the selection has been stored.
                    return false;
                }
            });
        }

        public void setSelectedId(String selectedId) {
            this.selectedId = selectedId;
        }

        public String getSelectedId() {
            return this.selectedId;
        }

        public void setSelectedTitle(String selectedTitle) {
            this.selectedTitle = selectedTitle;
        }

        public String getSelectedTitle() {
            return this.selectedTitle;
        }


        @Override
        public int getItemCount() {
            return items.size();
        }


        /**
         * Each holder registers itself as the context-menu listener of its row view.
         */
        class ValueViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            final TextView titleView;
            final TextView indexView;

            ValueViewHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.tvValueName);
                indexView = itemView.findViewById(R.id.tvIndex);

                itemView.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // Group 0, item id 10 and order 0; the id must match the case in
                // onContextItemSelected for the delete to run.
                contextMenu.add(0, 10, 0, "删除值记录");
            }

        }
    }

}
