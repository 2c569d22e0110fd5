/*
 * Shows the attributes of one track as a searchable, drag-sortable list, with a "quick" track id
 * switching the title, the help image and a marker on the first row. Rows load through CaseCharDao
 * into allCharList; filterCharList copies the rows whose name matches the search box into
 * charList, which the adapter displays. Dragging swaps rows in both lists. The long-press context
 * menu either deletes the selected attribute or saves the full list's order on a worker thread.
 * Adding and editing go through CharEditActivity under request code 706, and the list reloads when
 * it reports a change.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;
import app.loading.MessageDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.BaseBundle;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.dao.CaseCharDao;
import app.database.DatabaseHelper;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import com.jalnevio.se.widget.WrapContentLinearLayoutManager;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Class-wide suppression covers the full-list notifyDataSetChanged call in updateCountView, which
 * runs after every load and every search keystroke.
 */
@SuppressLint("NotifyDataSetChanged")
public class CharsManageActivity extends AppCompatActivity
{
    private RefreshLayout refreshLayout;
    private RecyclerView charsList;
    private CharAdapter charAdapter;
    private TextView recordCountView;
    private EditText searchInput;
    /**
     * allCharList holds every row loaded for the track; charList holds the rows matching the
     * search keyword as the same Map objects. The adapter keeps a reference to charList, so
     * charList must be cleared and refilled in place, never reassigned, or the adapter would keep
     * showing the old list.
     */
    private List<Map<String, Object>> charList = new ArrayList<>(), allCharList = new ArrayList<>();
    private CaseCharDao charRepository;
    /**
     * trackId is compared with equals in several places, so the "TrackId" extra must be present
     * when this activity starts.
     */
    private String trackId, trackName;
    private View emptyView, loadingView, rightLayout;
    private ImageView rightIcon;
    /**
     * Created only by the initial load; later filter passes call dismiss on the same instance
     * again.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        setContentView(R.layout.activity_chars_manage);

        Intent intent = getIntent();
        trackId = intent.getStringExtra("TrackId");
        trackName = intent.getStringExtra("TrackName");

        charsList = findViewById(R.id.chars_item_list);

        // The menu entries themselves are added by each row's view holder in onCreateContextMenu.
        registerForContextMenu(charsList);

        // The adapter is handed charList itself, so later in-place edits to that list become
        // visible after a notify call.
        charAdapter = new CharAdapter(CharsManageActivity.this, charList);

        // Attaching the drag helper lets rows be reordered by long-press drag; the reorder logic
        // is in DragSortCallback.
        ItemTouchHelper.Callback callback = new DragSortCallback();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(charsList);
        charsList.setAdapter(charAdapter);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(CharsManageActivity.this, RecyclerView.VERTICAL, false);
        charsList.setLayoutManager(layoutManager);

        charRepository = new CaseCharDao(CharsManageActivity.this);

        TextView txtTitle = findViewById(R.id.tvTitle);
        // For "quick" the title comes from a string resource; otherwise it wraps the track name in
        // quotes followed by the word for attributes.
        if (trackId.equals("quick"))
            txtTitle.setText(R.string.willing_config);
        else
            txtTitle.setText("“" + trackName + "”属性");

        searchInput = findViewById(R.id.etSearch);

        emptyView = findViewById(R.id.layNoData);
        loadingView = findViewById(R.id.layLoading);
        recordCountView = findViewById(R.id.tvRecordCount);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setEnableHeaderTranslationContent(true);

        rightLayout = findViewById(R.id.layRight);
        rightLayout.setVisibility(View.VISIBLE);
        rightIcon = findViewById(R.id.ivRight);
        rightIcon.setImageResource(R.mipmap.ic_tip);
        // The tip icon on the right keeps rotating to draw attention to the help screen it opens.
        Animation rotate = AnimationUtils.loadAnimation(CharsManageActivity.this, R.anim.rotate);
        rightIcon.startAnimation(rotate);

        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharsManageActivity.this.finish();
            }
        });

        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent helpIntent = new Intent();
                helpIntent.setClass(CharsManageActivity.this, ShowTipActivity.class);
                // The help screen is chosen by the same "quick" check, so the two modes get
                // different tip images.
                if (trackId.equals("quick"))
                    helpIntent.putExtra("ImageSrcId", R.mipmap.tip_data_char_info);
                else
                    helpIntent.putExtra("ImageSrcId", R.mipmap.tip_track_char_info);
                startActivity(helpIntent);
            }
        });

        findViewById(R.id.fabAdd).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Returns early when PhoneUtils reports the tap as too soon after the previous
                // one, so a double tap does not open two editors.
                if (!PhoneUtils.isNotFastClick())
                    return;

                Intent intent = new Intent(CharsManageActivity.this, CharEditActivity.class);
                intent.putExtra("Mode", "ModeNew");
                intent.putExtra("TrackId", trackId);
                // NewIndex is the count of displayed rows, not of all rows: with 10 rows loaded
                // and a search showing 3, the editor receives 3.
                intent.putExtra("NewIndex", charList.size());
                // Request code 706 is shared with the row edit launch, so onActivityResult handles
                // both the same way.
                startActivityForResult(intent, 706);
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-to-refresh reloads without the blocking dialog; updateCountView stops the
                // refresh animation when done.
                loadChars(false);
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every keystroke against the in-memory allCharList, with no
                // database query.
                filterCharList();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Only this first load shows the non-cancelable loading dialog.
        loadChars(true);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item)
    {
        // Ids 10 and 11 match those added in CharViewHolder.onCreateContextMenu; the selected id
        // and name were stored by the row's long-press listener before the menu opened.
        switch (item.getItemId())
        {
            case 10:
                showDeleteConfirm(charAdapter.getSelectedId(), charAdapter.getSelectedName());
                break;

            case 11:
                // Saving covers allCharList, so rows hidden by the current search are written too
                // and keep their relative order.
                saveSortOrderAsync();
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        BaseBundle receive = PhoneUtils.getIntentExtras(data);
        // Results are acted on only for request code 706 with extras present, and the list reloads
        // only when the editor returns "DataChanged" as "Y".
        if (requestCode == 706 && receive != null)
        {
            if (receive.getString("DataChanged").equals("Y"))
                loadChars(false);
        }
    }

    /**
     * Binds each row Map using the keys char_name, char_datatype, char_rows, char_null and
     * char_id, and records which row was last long-pressed for the context menu.
     */
    private class CharAdapter extends RecyclerView.Adapter<CharAdapter.CharViewHolder>
    {
        private List<Map<String, Object>> chars;

        private String selectedId, selectedName;
        private Activity activity;

        @NonNull
        @Override
        public CharViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View charView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chars_list, parent, false);
            return new CharViewHolder(charView);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull final CharViewHolder charViewHolder, @SuppressLint("RecyclerView") final int position)
        {
            // Position 0 is the first displayed row, so with a search active the marker moves to
            // whichever row is first in the filtered list.
            if (position == 0 && trackId.equals("quick"))
                charViewHolder.specialView.setVisibility(View.VISIBLE);
            else
                charViewHolder.specialView.setVisibility(View.GONE);

            // Shows a 1-based position within the displayed list: position 0 shows "[ 1 ]".
            charViewHolder.indexView.setText("[ " + (position + 1) + " ]");
            charViewHolder.nameView.setText(chars.get(position).get("char_name").toString());

            // Holders are recycled, so the rows label is hidden first and shown again only for
            // type 3; otherwise a holder reused from a multi-line row would keep showing its line
            // count.
            charViewHolder.rowsView.setVisibility(View.GONE);

            // The cast needs char_datatype to be stored as an Integer. Codes 1 to 6 map to number,
            // single-line text, multi-line text, drop-down list, date and date-time; any other
            // code sets no label.
            switch ((int) chars.get(position).get("char_datatype"))
            {
                case 1:
                    charViewHolder.typeView.setText("数字");
                    break;

                case 2:
                    charViewHolder.typeView.setText("单行文本");
                    break;

                case 3:
                    charViewHolder.typeView.setText("多行文本");
                    charViewHolder.rowsView.setVisibility(View.VISIBLE);
                    charViewHolder.rowsView.setText(chars.get(position).get("char_rows").toString() + "行");
                    break;

                case 4:
                    charViewHolder.typeView.setText("下拉列表");
                    break;

                case 5:
                    charViewHolder.typeView.setText("日期");
                    break;

                case 6:
                    charViewHolder.typeView.setText("日期时间");
                    break;
            }

            // The nullView marker shows only when char_null is exactly "N"; any other value hides
            // it.
            if (chars.get(position).get("char_null").toString().equals("N"))
                charViewHolder.nullView.setVisibility(View.VISIBLE);
            else
                charViewHolder.nullView.setVisibility(View.GONE);

            charViewHolder.itemView.setTag(chars.get(position));

            charViewHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(activity, CharEditActivity.class);
                    intent.putExtra("Mode", "ModeModify");
                    // The position is read at click time through getAdapterPosition rather than
                    // from the bound position, so after drags the click opens the row the holder
                    // now shows.
                    intent.putExtra("CharId", chars.get(charViewHolder.getAdapterPosition()).get("char_id").toString());
                    intent.putExtra("TrackId", trackId);
                    activity.startActivityForResult(intent, 706);
                }
            });

            charViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    // The long press only records the row's id and name; returning false lets the
                    // event continue, so the registered context menu opens and its handler reads
                    // these values.
                    String charId = chars.get(charViewHolder.getAdapterPosition()).get("char_id").toString();
                    String charName = chars.get(charViewHolder.getAdapterPosition()).get("char_name").toString();
                    setSelectedId(charId);
                    setSelectedName(charName);

                    return false;
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return chars.size();
        }

        CharAdapter(Activity activity, List<Map<String, Object>> chars)
        {
            this.chars = chars;
            this.activity = activity;
        }

        public void setSelectedId(String selectedId)
        {
            this.selectedId = selectedId;
        }

        public void setSelectedName(String selectedName)
        {
            this.selectedName = selectedName;
        }

        public String getSelectedId()
        {
            return selectedId;
        }

        public String getSelectedName()
        {
            return selectedName;
        }

        /**
         * Holds the row's views and supplies the delete and save-order entries of the context menu
         * for its row.
         */
        class CharViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener
        {
            final TextView nameView;
            final TextView typeView;
            final TextView nullView;
            final TextView rowsView;
            final TextView indexView;
            final TextView specialView;

            CharViewHolder(@NonNull View itemView)
            {
                super(itemView);
                nameView = itemView.findViewById(R.id.tvCharName);
                typeView = itemView.findViewById(R.id.tvCharType);
                nullView = itemView.findViewById(R.id.tvCharNull);
                rowsView = itemView.findViewById(R.id.tvCharRows);
                indexView = itemView.findViewById(R.id.tvIndex);
                specialView = itemView.findViewById(R.id.tvCharSpecial);

                itemView.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                // Item ids 10 (delete attribute) and 11 (save attribute order) are dispatched in
                // onContextItemSelected.
                menu.add(0, 10, 0, "删除客户属性");
                menu.add(0, 11, 0, "保存属性排序");
            }
        }
    }

    /**
     * Allows vertical dragging only; the swipe flags are 0, so onSwiped has nothing to handle.
     */
    private class DragSortCallback extends ItemTouchHelper.Callback
    {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder)
        {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target)
        {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // Looks up the same row objects in the full list so its order follows the drag.
            // Example: full list [A,B,C,D] filtered to [B,D]; dragging D onto B gives charList
            // [D,B] and swaps full-list indexes 1 and 3, giving [A,D,C,B].
            int allFrom = allCharList.indexOf(charList.get(fromPosition));
            int allTo = allCharList.indexOf(charList.get(toPosition));
            Collections.swap(allCharList, allFrom, allTo);
            Collections.swap(charList, fromPosition, toPosition);
            // notifyItemMoved animates the move without rebinding the rows.
            recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction)
        {
        }
    }

    private void showDeleteConfirm(final String id, String name)
    {
        // When the attribute has no entered data, the plain confirmation question is the message;
        // otherwise the message states how many entries will be removed along with it.
        String msg, title = "请确认是否删除客户属性“" + name + "”？";
        int count = charRepository.countDataRows(id);
        if (count > 0)
            msg = "属性“" + name + "” 已经录入了" + count + "条数据，删除后，录入的数据也会清理掉，是否确认删除？";
        else
            msg = title;

        MessageDialog.MessageDialogBuilder msg_box = new MessageDialog.MessageDialogBuilder(CharsManageActivity.this);
        msg_box.setMessage(msg);
        // Confirming deletes the attribute, shows a toast and reloads the list in
        // onDeleteConfirmed.
        msg_box.setPositiveButton("确认", (dialog, which) -> onDeleteConfirmed(id, dialog, which));
        msg_box.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        msg_box.create().show();
    }

    /**
     * Matches by case-sensitive substring on char_name and keeps allCharList order. An empty
     * keyword matches every row, because contains("") is true.
     */
    private void filterCharList()
    {
        String keyword = searchInput.getText().toString();

        charList.clear();

        for (int i=0; i<allCharList.size(); i++)
        {
            if (allCharList.get(i).get("char_name").toString().contains(keyword))
                charList.add(allCharList.get(i));
        }

        updateCountView();

        // Closes the dialog opened by the first load once the list has been filled.
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Puts the screen in its loading state, has the DAO fill allCharList for this track, then
     * applies the current search, whose updateCountView call replaces the loading view with the
     * list or the empty view.
     */
    private void loadChars(boolean isInit)
    {
        if (isInit)
        {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(CharsManageActivity.this);
            builder.setMessage("正在加载");

            loadingDialog = builder.create();
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        charsList.setVisibility(View.GONE);

        charRepository.loadCharList(allCharList, trackId);

        filterCharList();
    }

    private void onDeleteConfirmed(String id, DialogInterface dialog, int which)
    {
        // The deletion and toast happen before the reload, so the refreshed list no longer
        // contains the row.
        charRepository.deleteChar(id);
        ToastUtils.createSuccessToast(CharsManageActivity.this, "客户属性删除成功！", Toast.LENGTH_LONG, true).show();

        loadChars(false);
    }

    private void showSortSaved()
    {
        ToastUtils.createSuccessToast(CharsManageActivity.this, "排序调整成功！", Toast.LENGTH_SHORT, true).show();
    }

    /**
     * Runs on the worker thread from saveSortOrderAsync, so toasts are posted through
     * runOnUiThread. Each update also stamps last_md_date with the current time.
     */
    private void saveSortOrder()
    {
        DatabaseHelper dbHelper = new DatabaseHelper(CharsManageActivity.this);
        SQLiteDatabase db = dbHelper.openDatabase();
        try
        {
            // All updates share one transaction, so an exception inside the loop skips
            // setTransactionSuccessful and endTransaction discards every update.
            db.beginTransaction();

            for (int i=0; i<allCharList.size(); i++)
            {
                // char_sequence becomes the row's position in the full list, hidden rows included,
                // so positions run 0 to n-1 over all rows. For example, three rows get 0, 1 and 2.
                db.execSQL("update dbcase_chars set last_md_date = ?," +
                                "char_sequence = ? " +
                                "where char_id = ?",
                        new Object[]{PhoneUtils.getNowDateTime(), i, allCharList.get(i).get("char_id").toString()});
            }

            this.runOnUiThread(CharsManageActivity.this::showSortSaved);

            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            // The failure toast is posted to the UI thread because this method runs on a worker
            // thread.
            runOnUiThread(() -> ToastUtils.createErrorToast(CharsManageActivity.this, "排序调整失败！", Toast.LENGTH_SHORT, true).show());
        }
        finally
        {
            // endTransaction commits only if setTransactionSuccessful was reached; the database
            // opened for this save is then closed.
            if (db != null)
            {
                db.endTransaction();
                db.close();
            }
        }
    }

    private void saveSortOrderAsync()
    {
        // Each save starts a new thread running saveSortOrder.
        new Thread(this::saveSortOrder).start();
    }

    private void updateCountView()
    {
        // Ends any pull-to-refresh animation whether the list is empty or not.
        refreshLayout.finishRefresh();

        String strCount = getResources().getString(R.string.chars_list_count);
        String rc;

        // Exactly one of the empty view and the list is shown, and the loading view is hidden
        // either way.
        if (charList.isEmpty())
        {
            emptyView.setVisibility(View.VISIBLE);
            charsList.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            // MessageFormat fills the count into the chars_list_count resource pattern: with 12
            // matching rows it formats the pattern with 12, and with none it uses 0.
            rc = MessageFormat.format(strCount, 0);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
            charsList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            rc = MessageFormat.format(strCount, charList.size());

            // When the app name differs from this fixed string, the count is also written into the
            // btn3 view of the activity that PhoneUtils.getActivity returns, and only when the
            // list is non-empty.
            if (!PhoneUtils.getAppName(CharsManageActivity.this).equals("55S16ZSA55S16K+d"))
            {
                // 将数量同步显示到在栏目页面
                Activity trackActivity = PhoneUtils.getActivity(CharsManageActivity.this);
                TextView btnCaseCount = trackActivity.findViewById(R.id.btn3);
                btnCaseCount.setText(rc);
            }
        }

        recordCountView.setText(rc);

        // The adapter already exists when the first load runs from onCreate; the check only skips
        // the notify when it does not.
        if (charAdapter != null)
            charAdapter.notifyDataSetChanged();
    }
}
