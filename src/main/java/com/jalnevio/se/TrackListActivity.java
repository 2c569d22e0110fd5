/*
 * Shows the stored tracks as a searchable list that can be reordered, and lets the user pick one
 * track, save the dragged order, or delete one or several tracks. onCreate reads the launch extras
 * that choose delete or import mode, wires the views and listeners, then calls loadTracks.
 * loadTracks fills sourceTracks from TrackDao and hands off to filterTracks, which copies the
 * matching rows into displayedTracks, the list the adapter shares; updateCountView then shows that
 * list. Tapping a track returns its id and name to the caller with result code 403, and the
 * context menu of a long-pressed row drives single delete, saving the order and batch selection.
 * Deletes and the order save run on new threads and post their results back with runOnUiThread,
 * after which the list is reloaded.
 */
package com.jalnevio.se;

import app.database.DatabaseHelper;
import app.dao.TrackDao;
import app.loading.LoadingDialog;
import app.loading.MessageDialog;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevio.se.widget.WrapContentLinearLayoutManager;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TrackListActivity extends AppCompatActivity {
    /**
     * Id passed in by the caller; it becomes an empty string when the extra is absent, so
     * onSingleDeleted can call equals on it without a null check.
     */
    private String oldTrackId;
    private TrackDao trackDao;
    private ImageView helpIcon;
    private View emptyView, loadingView;
    private RecyclerView recyclerView;
    private TextView recordCountView;
    private EditText searchEdit;
    private LoadingDialog progressDialog;
    private TrackAdapter adapter;
    private RefreshLayout refreshLayout;
    /**
     * deleteMode hides the pick label, blocks dragging and turns a tap into a long press;
     * importMode only changes wording. Both come from launch extras and default to false.
     */
    private boolean deleteMode, importMode;
    /**
     * Rows currently shown. The adapter holds this same list instance, so it is cleared and
     * refilled in place and never replaced; drag moves and the saved order both work on it.
     */
    private List<Map<String, Object>> displayedTracks = new ArrayList<>();
    /**
     * All rows from the last database read, before the search filter is applied.
     */
    private List<Map<String, Object>> sourceTracks = new ArrayList<>();
    /**
     * Track ids ticked in selection mode; batch delete works through this list.
     */
    private List<String> selectedIds = new ArrayList<>();

    /**
     * When true, rows show a check icon and a tap toggles selection instead of picking the track.
     */
    private boolean selectionMode = false;
    private View deletePanel, deleteButton, cancelButton, selectAllButton, unselectAllButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_list);
        Intent intent = getIntent();
        oldTrackId = intent.getStringExtra("OldTrackId");

        oldTrackId = intent.getStringExtra("OldTrackId");
        deleteMode = intent.getBooleanExtra("IsDeleteMode", false);
        importMode = intent.getBooleanExtra("IsImportMode", false);

        // A missing extra becomes empty here, so later comparisons need no null check.
        if (oldTrackId == null) {
            oldTrackId = "";
        }

        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvTip = findViewById(R.id.tvTip);

        if(deleteMode){
            tvTitle.setText(R.string.track_delete);
            tvTip.setText("点击任一线索，可以删除或批量删除");
        }

        if(importMode){
            tvTitle.setText("选择您要导入数据的线索");
        }


        recyclerView = findViewById(R.id.track_item_list);
        this.registerForContextMenu(recyclerView);
        adapter = new TrackAdapter(this, displayedTracks);
        // Drag reordering is attached only outside delete mode; the context menu likewise leaves
        // out the save-order item in delete mode.
        if(!deleteMode){
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new TrackMoveCallback());
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        trackDao = new TrackDao(this);
        searchEdit = findViewById(R.id.etSearch);
        emptyView = findViewById(R.id.layNoData);
        loadingView = findViewById(R.id.layLoading);
        recordCountView = findViewById(R.id.tvRecordCount);

        helpIcon = findViewById(R.id.ivHelp);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        helpIcon.startAnimation(rotateAnimation);

        //刷新
        refreshLayout = findViewById(R.id.refreshLayout);
        MaterialHeader header = new MaterialHeader(this);
        header.setShowBezierWave(false);
        refreshLayout.setRefreshHeader(header);

        deletePanel = findViewById(R.id.layDelete);
        deleteButton = findViewById(R.id.btnDelete);
        cancelButton = findViewById(R.id.btnCancel);
        selectAllButton = findViewById(R.id.btnSelectAll);
        unselectAllButton = findViewById(R.id.btnUnSelectAll);

        // The batch-delete panel stays hidden until selection mode is turned on from the context
        // menu.
        deletePanel.setVisibility(View.GONE);


        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackListActivity.this.finish();
            }
        });

        findViewById(R.id.ivHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns early when PhoneUtils.isNotFastClick reports false; the panel buttons
                // below use the same guard.
                if(!PhoneUtils.isNotFastClick()) return;
                Intent intent = new Intent(TrackListActivity.this, WebActivity.class);
                intent.putExtra("Url", "https://m.help.example/h-nd-81.html");
                intent.putExtra("Title", "如何删除线索？");
                startActivityForResult(intent, 104);
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-to-refresh reloads without the blocking dialog; updateCountView stops the
                // refresh indicator.
                loadTracks(false);
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change re-filters sourceTracks in memory, with no database read.
                filterTracks();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!PhoneUtils.isNotFastClick()) return;
                // Cancel leaves selection mode and drops all ticks, then redraws every row so the
                // check icons hide.
                selectionMode = false;
                deletePanel.setVisibility(View.GONE);
                selectedIds.clear();
                adapter.notifyDataSetChanged();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!PhoneUtils.isNotFastClick()) return;
                confirmDeleteSelected();
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!PhoneUtils.isNotFastClick()) return;
                // Selects only the rows the current filter shows. With 10 tracks and a filter that
                // shows 3, just those 3 ids are queued for batch delete.
                selectedIds.clear();
                for(int i = 0; i < displayedTracks.size(); i++){
                    selectedIds.add(displayedTracks.get(i).get("track_id").toString());
                }
                adapter.notifyDataSetChanged();
            }
        });

        unselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!PhoneUtils.isNotFastClick()) return;
                selectedIds.clear();
                adapter.notifyDataSetChanged();
            }
        });

        // The first load shows a non-cancelable dialog, which filterTracks dismisses.
        loadTracks(true);
    }

    /**
     * Reads all tracks into sourceTracks and re-applies the current search text. When showDialog
     * is true it stores a new non-cancelable dialog in progressDialog for filterTracks to dismiss.
     * The loading view shown here is hidden again by updateCountView once filtering ends.
     */
    private void loadTracks(boolean showDialog) {
        if(showDialog){
            LoadingDialog.Builder dialogBuilder = new LoadingDialog.Builder(this);
            dialogBuilder.setMessage("正在加载");
            progressDialog = dialogBuilder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // The read runs on the calling thread, and sourceTracks is passed in to be filled.
        trackDao.listTracks(sourceTracks);
        filterTracks();
    }

    /**
     * Rebuilds displayedTracks from sourceTracks, in source order, keeping rows whose track_name
     * contains the search text; the match is case-sensitive. An empty box matches every name. For
     * example, query "A" keeps "A1" and "BA" but drops "a1".
     */
    private void filterTracks() {
        String query = searchEdit.getText().toString();
        displayedTracks.clear();
        for (int i = 0; i < sourceTracks.size(); i++) {
            String trackName = sourceTracks.get(i).get("track_name").toString();
            if (trackName.contains(query)) {
                displayedTracks.add(sourceTracks.get(i));
            }
        }
        updateCountView();
        // progressDialog keeps the last dialog made by loadTracks, so each later filter, such as
        // one per keystroke, dismisses it again.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Ends any pull refresh, switches between the empty view and the list, and formats the
     * track_count string with the row count. With no rows the count is 0; with 3 rows it is 3. In
     * the non-empty branch, unless the app name equals a fixed string, the same message is also
     * written to the btn3 view of the activity that PhoneUtils.getActivity returns.
     */
    private void updateCountView() {
        refreshLayout.finishRefresh();
        String format = getResources().getString(R.string.track_count);
        String message;
        if (displayedTracks.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            message = MessageFormat.format(format, 0);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);

            message = MessageFormat.format(format, displayedTracks.size());
            if(!PhoneUtils.getAppName(this).equals("55S16ZSA55S16K+d")) {
                TextView tv = (TextView) PhoneUtils.getActivity(this).findViewById(R.id.btn3);
                tv.setText(message);
            }
        }
        recordCountView.setText(message);
        // The adapter is created in onCreate before the first load, so this check matters only for
        // a call made earlier.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds displayedTracks rows to item views and reads the outer activity's selectionMode,
     * selectedIds, deleteMode and importMode directly. It also remembers the row last
     * long-pressed, because the menu handler reads the target track from these fields.
     */
    public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {
        private List<Map<String, Object>> tracks;
        private Activity activity;
        /**
         * Set by the long-click listener just before the context menu opens; menu item 10 deletes
         * this track.
         */
        private String selectedTrackId;
        private String selectedTrackName;

        TrackAdapter(Activity activity, List<Map<String, Object>> tracks) {
            this.tracks = tracks;
            this.activity = activity;
        }

        public String getSelectedTrackId() {
            return selectedTrackId;
        }

        public void setSelectedTrackId(String selectedTrackId) {
            this.selectedTrackId = selectedTrackId;
        }

        public String getSelectedTrackName() {
            return selectedTrackName;
        }

        public void setSelectedTrackName(String selectedTrackName) {
            this.selectedTrackName = selectedTrackName;
        }

        @Override
        public TrackAdapter.TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track_list, parent, false);
            return new TrackViewHolder(itemView);
        }

        /**
         * Redraws one row from its map, including the check state, the one-based index, progress
         * figures and the action label, then installs the tap and long-press listeners.
         */
        @SuppressLint({"RecyclerView", "SetTextI18n"})
        @Override
        public void onBindViewHolder(TrackAdapter.TrackViewHolder holder, final int index) {

            if (selectionMode) {
                holder.checkIcon.setVisibility(View.VISIBLE);
                if (selectedIds.contains(tracks.get(index).get("track_id").toString())) {
                    holder.checkIcon.setImageResource(R.mipmap.radio_normal_press);
                } else {
                    holder.checkIcon.setImageResource(R.mipmap.radio_normal);
                }
            } else {
                holder.checkIcon.setVisibility(View.GONE);
            }

            // One-based display index, so position 0 shows "[ 1 ]".
            holder.indexView.setText("[ " + ((index + 1)) + " ]");

            double total = PhoneUtils.parseDoubleSafe(tracks.get(index).get("phone_total").toString());
            double complete = PhoneUtils.parseDoubleSafe(tracks.get(index).get("call_total").toString());
            // Progress is call_total divided by phone_total. For example, 1 of 3 gives 0.333, and
            // the bar is set to Math.round(33.3), which is 33.
            double per = complete / total;

            holder.trackNameView.setText(tracks.get(index).get("track_name").toString());
            holder.dateView.setText("导入时间：" + PhoneUtils.formatDateWithLabel(tracks.get(index).get("create_date").toString()));
            holder.totalView.setText("号码总数：" + PhoneUtils.formatThousandsStr(tracks.get(index).get("phone_total").toString()));
            holder.progressBar.setProgress((int)Math.round(per * 100));
            holder.progressView.setText("外呼进度( " + PhoneUtils.formatPercent(per) + " )：");
            holder.callView.setVisibility(View.GONE);
            holder.connectView.setVisibility(View.GONE);

            // In delete mode the pick label is hidden, because a tap there opens the menu instead
            // of picking the track.
            if(deleteMode){
                holder.checkLabelView.setVisibility(View.GONE);
            }

            if(importMode){
                holder.checkLabelView.setText("导入到此线索");
            }else{
                holder.checkLabelView.setText("切换到此线索");
            }

            holder.itemView.setTag(tracks.get(index));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives the holder's current position, so after drag moves
                    // the tap reads the row now shown there rather than the index the row was
                    // bound with.
                    String trackId = tracks.get(holder.getAdapterPosition()).get("track_id").toString();
                    // In selection mode the tap toggles the id and updates only this row's icon,
                    // without a full redraw.
                    if (selectionMode) {
                        if (selectedIds.contains(trackId)) {
                            selectedIds.remove(trackId);
                            holder.checkIcon.setImageResource(R.mipmap.radio_normal);
                        } else {
                            selectedIds.add(trackId);
                            holder.checkIcon.setImageResource(R.mipmap.radio_normal_press);
                        }
                    } else {
                        if(!deleteMode){
                            String trackName = tracks.get(holder.getAdapterPosition()).get("track_name").toString();
                            Bundle bundle = new Bundle();
                            bundle.putString("TrackId", trackId);
                            bundle.putString("TrackName", trackName);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);

                            // Returns TrackId and TrackName to the caller with result code 403 and
                            // closes the screen.
                            activity.setResult(403, intent);
                            activity.finish();
                        }else{
                            // In delete mode a tap acts as a long press, which records the row and
                            // opens its context menu.
                            holder.itemView.performLongClick();
                        }
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    String trackId = tracks.get(holder.getAdapterPosition()).get("track_id").toString();
                    String trackName = tracks.get(holder.getAdapterPosition()).get("track_name").toString();
                    TrackAdapter.this.setSelectedTrackId(trackId);
                    TrackAdapter.this.setSelectedTrackName(trackName);
                    // Returning false lets the long press go on to the context menu, whose handler
                    // reads the fields just set.
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        /**
         * Each item view supplies its own context menu through this holder.
         */
        class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            final TextView trackNameView;
            final TextView dateView;
            final TextView totalView;
            final ProgressBar progressBar;
            final TextView progressView;
            final TextView indexView;
            final ImageView checkIcon;
            final TextView callView;
            final TextView connectView;
            final TextView checkLabelView;

            TrackViewHolder(View itemView) {
                super(itemView);
                trackNameView = itemView.findViewById(R.id.tvTrackName);
                dateView = itemView.findViewById(R.id.tvDate);
                totalView = itemView.findViewById(R.id.tvTotal);
                progressBar = itemView.findViewById(R.id.pbComplete);
                progressView = itemView.findViewById(R.id.tvProgress);
                indexView = itemView.findViewById(R.id.tvIndex);
                checkIcon = itemView.findViewById(R.id.ivItemCheck);
                callView = itemView.findViewById(R.id.tvTrackCall);
                connectView = itemView.findViewById(R.id.tvTrackConnect);
                checkLabelView = itemView.findViewById(R.id.tvCheck);
                itemView.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Ids 10, 11 and 12 are matched in onContextItemSelected; item 11 is added only
                // when dragging is enabled.
                menu.add(0, 10, 0, "删除线索");

                if(!deleteMode){
                    menu.add(0, 11, 0, "保存排序");
                }

                menu.add(0, 12, 0, "批量删除线索");
            }
        }
    }

    /**
     * Dispatches the ids set up in onCreateContextMenu. Single delete uses the track recorded by
     * the last long press, not a position from the menu info.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case 10:
                confirmDeleteTrack(adapter.getSelectedTrackId(), adapter.getSelectedTrackName());
                break;
            case 11:
                saveSortOrderAsync();
                break;
            case 12:
                toggleSelectionMode();
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Runs saveSortOrder on a new thread, keeping the database writes off the UI thread.
     */
    private void saveSortOrderAsync() {
        new Thread(this::saveSortOrder).start();
    }

    /**
     * Flips selection mode and the panel together. selectedIds is not cleared on this path, so
     * earlier ticks show again when the mode is turned back on.
     */
    private void toggleSelectionMode() {
        if (selectionMode) {
            deletePanel.setVisibility(View.GONE);
            selectionMode = false;
        } else {
            deletePanel.setVisibility(View.VISIBLE);
            selectionMode = true;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Writes show_index from the current order of displayedTracks, highest value first: with 3
     * rows the top gets 3, then 2, then 1. When a filter is active, only the shown rows are
     * rewritten, numbered from their own count. All updates share one transaction, so if any
     * statement throws, the success flag is never set and endTransaction rolls them back. Toasts
     * are posted to the UI thread because this runs on a worker thread.
     */
    private void saveSortOrder() {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase database = dbHelper.openDatabase();
        try {
            database.beginTransaction();
            for (int i = 0; i < displayedTracks.size(); i++) {
                String updateSql = "update track_list set show_index = ? where track_id = ?";
                database.execSQL(updateSql, new Object[]{displayedTracks.size() - i, displayedTracks.get(i).get("track_id").toString()});
            }
            runOnUiThread(this::showSortSuccess);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            runOnUiThread(this::showSortFailure);
        } finally {
            if (database != null) {
                database.endTransaction();
                database.close();
            }
        }
    }

    private void showSortSuccess() {
        ToastUtils.createSuccessToast(this, "排序调整成功！", Toast.LENGTH_SHORT, true).show();
    }

    private void showSortFailure() {
        ToastUtils.createErrorToast(this, "排序调整失败！", Toast.LENGTH_SHORT, true).show();
    }

    /**
     * Asks before deleting one track. Confirm passes the captured id to onConfirmDelete, and
     * cancel only dismisses the dialog.
     */
    private void confirmDeleteTrack(String trackId, String trackName) {

        MessageDialog.MessageDialogBuilder messageDialogBuilder = new MessageDialog.MessageDialogBuilder(this);
        messageDialogBuilder.setMessage("请确认是否删除线索“" + trackName + "”？\n\n线索内标记有意向的号码不会删除");
        messageDialogBuilder.setPositiveButton("确认",
                (dialog, which) -> onConfirmDelete(trackId, dialog, which));
        messageDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        messageDialogBuilder.create().show();
    }

    /**
     * An empty selection only shows a warning and opens no dialog.
     */
    private void confirmDeleteSelected() {
        if (selectedIds.size() == 0) {
            ToastUtils.createWarningToast(this, "请选中要删除的线索！", Toast.LENGTH_LONG, true).show();
            return;
        }
        MessageDialog.MessageDialogBuilder messageDialogBuilder = new MessageDialog.MessageDialogBuilder(this);
        messageDialogBuilder.setMessage("是否删除选中的" + selectedIds.size() + "组线索？\n\n线索内标记有意向的号码不会删除");
        messageDialogBuilder.setPositiveButton("确认", (dialog, which) -> onConfirmBatchDelete(dialog, which));
        messageDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        messageDialogBuilder.create().show();
    }

    /**
     * Shows a non-cancelable progress dialog, then runs deleteTrack on a new thread. The dialog is
     * passed along so the posted callback can close it.
     */
    private void onConfirmDelete(String trackId, DialogInterface dialogInterface, int which) {
        LoadingDialog.Builder progressDialogBuilder = new LoadingDialog.Builder(this);
        progressDialogBuilder.setMessage("正在删除...");
        LoadingDialog progressDialog2 = progressDialogBuilder.create();
        progressDialog2.setCancelable(false);
        progressDialog2.show();
        new Thread(() -> TrackListActivity.this.deleteTrack(trackId, progressDialog2)).start();
    }

    /**
     * Deletes and then vacuums on the worker thread, then posts onSingleDeleted to the UI thread.
     */
    private void deleteTrack(String trackId, LoadingDialog progressDialog2) {
        trackDao.deleteTrack(trackId);
        trackDao.vacuumDatabase();
        runOnUiThread(() -> TrackListActivity.this.onSingleDeleted(progressDialog2, trackId));
    }

    /**
     * Reloads the list. If the deleted track is the one the caller passed in,
     * PhoneUtils.setDataChangedResult marks the result for the caller.
     */
    private void onSingleDeleted(LoadingDialog progressDialog2, String trackId) {
        ToastUtils.createSuccessToast(this, "线索删除成功！", Toast.LENGTH_LONG, true).show();
        progressDialog2.dismiss();
        loadTracks(false);
        if (oldTrackId.equals(String.valueOf(trackId))) {
            PhoneUtils.setDataChangedResult(this);
        }
    }

    /**
     * Same flow as onConfirmDelete, but for every id in selectedIds.
     */
    private void onConfirmBatchDelete(DialogInterface dialogInterface, int which) {
        LoadingDialog.Builder progressDialogBuilder = new LoadingDialog.Builder(this);
        progressDialogBuilder.setMessage("正在批量删除，请耐心等待...");
        LoadingDialog progressDialog2 = progressDialogBuilder.create();
        progressDialog2.setCancelable(false);
        progressDialog2.show();
        new Thread(() -> TrackListActivity.this.deleteSelectedTracks(progressDialog2)).start();
    }

    /**
     * Deletes each selected id, vacuums once after all of them, and clears selectedIds before
     * posting the result. Selection mode and the panel stay as they were.
     */
    private void deleteSelectedTracks(LoadingDialog progressDialog2) {
        for (int i = 0; i < selectedIds.size(); i++) {
            trackDao.deleteTrack(selectedIds.get(i));
        }
        trackDao.vacuumDatabase();
        selectedIds.clear();
        runOnUiThread(() -> TrackListActivity.this.onBatchDeleted(progressDialog2));
    }

    /**
     * Sets the changed result after every batch delete, whether or not the batch included the
     * caller's track.
     */
    private void onBatchDeleted(LoadingDialog progressDialog2) {
        ToastUtils.createSuccessToast(this, "线索批量删除成功！", Toast.LENGTH_LONG, true).show();
        progressDialog2.dismiss();
        loadTracks(false);
        PhoneUtils.setDataChangedResult(this);
    }

    /**
     * Allows vertical drags only, with no swipe. Each move step swaps two rows in displayedTracks,
     * so the new order lives only in memory until menu item 11 saves it. sourceTracks is left
     * untouched, so refiltering or reloading restores the source order.
     */
    private class TrackMoveCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            final int fromPosition = source.getAdapterPosition();
            final int toPosition = target.getAdapterPosition();
            // A drag from position 0 to 2 arrives as two steps, 0 to 1 and then 1 to 2, and each
            // step swaps one pair.
            Collections.swap(displayedTracks, fromPosition, toPosition);
            recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(deleteMode) {
            PhoneUtils.showMessageDialog(this, "点击任一线索，可以删除或者批量删除\n线索内标记有意向的不会删除\n\n线索被删除后无法恢复，请谨慎操作");
        }
    }

}
