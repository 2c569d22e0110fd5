/*
 * Finds audio recordings in a configured storage folder that belong to one call, matching them by
 * modification time and, when the file name holds a mobile number, by that number. The user can
 * play a recording or pick one as the result. Startup checks the all-files storage permission.
 * Once it is granted, requestStoragePermission reads a deletion list from the config folder and
 * calls loadRecordings, which filters the files and passes them to showResults, which installs a
 * FileAdapter. Pull-to-refresh runs the same permission-then-load path, and the adapter shares
 * playingIndex and the player popup with the activity.
 */
package com.jalnevio.se;

import app.loading.MessageDialog;
import app.loading.SoundPlayerPopup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevio.se.widget.WrapContentLinearLayoutManager;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.util2.CallRecordFinder;
import app.util2.FileUtils;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;
import filter.ExtensionFilter;

public class RecentSoundActivity extends AppCompatActivity {

    /**
     * The filtered recordings: cleared and refilled on every load. The same list object is handed
     * to the adapter, so both read one list.
     */
    private List<File> files = new ArrayList<>();
    private RecyclerView recordList;
    private View noDataLayout;
    private View loadingLayout;
    private TextView countText;
    private SoundPlayerPopup player;
    private String storagePath;
    /**
     * Adapter row whose play icon shows pause, where -1 means none; reset to -1 at the start of
     * each load and set by the adapter when a row is played or picked.
     */
    private int playingIndex;
    private RefreshLayout refreshLayout;
    private boolean isCallIn = false;
    private boolean onlyPath = false;
    private String callId = "";
    private String callNumber = "";
    private String callTime;
    /**
     * Trimmed text of Delete.txt; a recording is hidden when its file name occurs anywhere in this
     * text as a substring. It is only re-read when permission is fully granted and the file
     * exists.
     */
    private String deleteList = "";
    /**
     * Static, so it is computed once from the external storage root when the class loads;
     * Delete.txt is read from this folder.
     */
    public static final String configDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/配置文件/";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from request 702 triggers a reload only if the permission is now granted;
        // otherwise nothing changes on screen.
        if (requestCode == 702) {
            if (XXPermissions.isGranted(RecentSoundActivity.this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                requestStoragePermission();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_sound);
        Intent intent = getIntent();
        // All call details come from the launching intent and must be read before the title,
        // filtering and adapter use them.
        isCallIn = intent.getBooleanExtra("IsCallIn", false);
        onlyPath = intent.getBooleanExtra("OnlyPath", false);
        callTime = intent.getStringExtra("CallTime");
        callId = intent.getStringExtra("CallId");
        callNumber = intent.getStringExtra("CallNumber");

        TextView title = findViewById(R.id.tvTitle);
        title.setText(callNumber + "的最近通话录音");

        recordList = findViewById(R.id.recent_item_list);
        recordList.setLayoutManager(new WrapContentLinearLayoutManager(
                RecentSoundActivity.this,
                WrapContentLinearLayoutManager.VERTICAL, false));
        noDataLayout = findViewById(R.id.layNoData);
        loadingLayout = findViewById(R.id.layLoading);
        countText = findViewById(R.id.tvRecordCount);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(
                new MaterialHeader(this)
                        .setShowBezierWave(false)
        );
        // One popup is created here and reused for every play tap in the adapter.
        player = new SoundPlayerPopup(this, false);
        if (isCallIn) {
            ToastUtils.createInfoToast(RecentSoundActivity.this, "请选择这通来电的通话录音！", Toast.LENGTH_LONG, true).show();
        } else
            ToastUtils.createInfoToast(RecentSoundActivity.this, "请选择这通外呼的通话录音！", Toast.LENGTH_LONG, true).show();
        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                requestStoragePermission();
            }
        });

        // Even when already granted, the load still goes through requestStoragePermission, because
        // its onGranted callback is what reads the deletion list and loads the files.
        if (XXPermissions.isGranted(RecentSoundActivity.this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            requestStoragePermission();
        } else
            showPermissionDialog();
    }

    /**
     * 请求获取录像录音文件权限，并加载数据
     */
    private void requestStoragePermission() {
        XXPermissions.with(RecentSoundActivity.this)
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // On denial no load happens, so the list keeps whatever it showed before.
                        ToastUtils.createWarningToast(RecentSoundActivity.this, "请授予手机存储访问权限，以便导出数据！",
                                        Toast.LENGTH_LONG, true)
                                .show();
                        // 如果是被永久拒绝就跳转到应用权限系统设置页面
                        if (never) {
                            // When denial is permanent, the app's permission settings page is
                            // opened instead of asking again.
                            XXPermissions.startPermissionActivity(RecentSoundActivity.this);
                        }
                    }

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // Only a full grant creates the config folder and refreshes deleteList;
                        // loadRecordings runs in either case, with whatever deleteList already
                        // holds.
                        if (all) {
                            File builder = new File(configDir);
                            if (!builder.exists()) {
                                builder.mkdirs();
                            }
                            File textPath = new File(configDir + "Delete.txt");
                            if (textPath.exists()) {
                                deleteList = FileUtils.readTextFile(textPath).trim();
                            }
                        }
                        loadRecordings();
                    }
                });
    }

    private void loadRecordings() {
        // Resetting the index and clearing the list first keeps rows from a previous load from
        // surviving a refresh.
        playingIndex = -1;
        files.clear();
        SharedPreferences settings = getSharedPreferences("SysConfig", MODE_PRIVATE);
        // The folder to scan comes from the SysConfig preferences under soundStorage, defaulting
        // to an empty path.
        storagePath = settings.getString("soundStorage", "");
        final String[] SOUND_FILE_EXTENSIONS = {"m4a", "mp3", "amr", "aac", "3gp", "wav", "raw", "ogg", "awb"};
        final ExtensionFilter filter = new ExtensionFilter(SOUND_FILE_EXTENSIONS);
        // Entries that are not plain files are removed from fs through the iterator; only files
        // passing every check below are copied into files.
        List<File> fs = app.util3.FileUtils.listFilesFiltered(storagePath, filter, true, 1L);
        for (Iterator<File> it = fs.iterator(); it.hasNext(); ) {
            File writer = it.next();
            if (writer.isFile()) {
                // 录音文件已经被手动删除的就不再显示！
                if (!deleteList.contains(writer.getName())) {
                    // 在通话筛选基础上，再给录音文件的筛选设置一个上限，比如1小时，即录音文件最后修改时间的1个小时内的通话记录
                    boolean criteria1 = PhoneUtils.parseToMillis(callTime) <= writer.lastModified() + 1000 * 60;
                    // Together with criteria1, the file's modification time must lie from one
                    // minute before the call time up to, but not including, one hour after it.
                    // Example: for a call at 10:00:00, a file modified at 09:59:30 passes
                    // (09:59:30 plus 60 s is not before 10:00:00), while one modified at exactly
                    // 11:00:00 fails.
                    boolean criteria2 = PhoneUtils.parseToMillis(callTime) + 1000 * 60 * 60 > writer.lastModified();
                    if (criteria1 && criteria2) {
                        // Whitespace is stripped before CallRecordFinder extracts a numeric id, so
                        // spaced-out numbers in the name still match.
                        String number = writer.getName().replaceAll("\\s", "");
                        number = CallRecordFinder.extractNumericId(number);
                        // If the extracted id is a mobile number, the file is kept only when that
                        // id contains callNumber, so a name carrying another mobile number is
                        // dropped. If no mobile number is recognised, the time window alone
                        // decides.
                        if (PhoneUtils.isMobileNumber(number))
                            if (number.contains(callNumber))
                                files.add(writer);
                            else
                                continue;
                        else files.add(writer);
                    }
                }
            } else it.remove();
        }
        // showResults also ends the pull-to-refresh animation started by a swipe.
        showResults(files);
    }

    /**
     * The dialog cannot be cancelled, so the user must either start the permission request or
     * leave the screen.
     */
    private void showPermissionDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("请开启手机存储访问授权，以便我们可以加载录音文件。");
        builder.setCancelable(false);
        builder.setPositiveButton("去授权", (dialog, which) -> {
            requestStoragePermission();
        });
        builder.setNegativeButton("不用了", (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        builder.create().show();
    }

    private void showResults(List<File> results) {
        // Called in both branches so a refresh swipe always stops spinning once a load completes.
        refreshLayout.finishRefresh();
        if (results.isEmpty()) {
            noDataLayout.setVisibility(View.VISIBLE);
            recordList.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            countText.setText(MessageFormat.format("有{0}条录音", 0));
        } else {
            // A fresh adapter is built on each non-empty load. Because playingIndex was just
            // reset, no row starts in the pause state.
            recordList.setAdapter(new FileAdapter(RecentSoundActivity.this, results, isCallIn, onlyPath, callId));
            noDataLayout.setVisibility(View.GONE);
            recordList.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            countText.setText(MessageFormat.format("有{0}条录音", results.size()));
        }
    }

    /**
     * Inner class, so it reads and writes the activity's playingIndex and player directly.
     */
    private class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

        private final List<File> fileList;
        private final Activity activity;
        private File selectedFile;
        private boolean isCallIn;
        private boolean onlyPath;
        private String callId;

        FileAdapter(Activity activity, List<File> files, boolean isCallIn, boolean onlyPath, String callId) {
            fileList = files;
            this.activity = activity;
            this.isCallIn = isCallIn;
            this.onlyPath = onlyPath;
            this.callId = callId;
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sound_list, viewGroup, false);
            return new FileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Only the row at playingIndex shows pause. After a play tap, notifyDataSetChanged
            // rebinds every row so the previous pause icon reverts.
            if (playingIndex != -1 && position == playingIndex) {
                holder.playIcon.setImageResource(R.mipmap.sound_file_pause);
            } else {
                holder.playIcon.setImageResource(R.mipmap.sound_file_play);
            }
            File f = fileList.get(position);
            holder.nameText.setText(f.getName());
            if (f.isFile()) {
                holder.detailText.setText("大小：" + app.util3.FileUtils.formatSize(f.length()) + "   " + formatTime(f));
                holder.itemView.setTag(fileList.get(position));
                // Views are recycled, so the delete icon and flag text are reset on every bind.
                holder.deleteIcon.setVisibility(View.GONE);
                holder.flagText.setText("");

                holder.playIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isNotFastClick drops rapid repeat taps so the player is not reloaded
                        // twice.
                        if (PhoneUtils.isNotFastClick()) {
                            // position is the value captured at bind time and is used as the new
                            // playing row.
                            playingIndex = position;
                            selectedFile = fileList.get(position);
                            // The previous popup is closed before loading the new path, then shown
                            // again anchored on countText.
                            player.dismissAndRestore();
                            player.load(selectedFile.getPath());
                            player.showWithDim(countText);
                            notifyDataSetChanged();
                        }
                    }
                });

                // Tapping the row, unlike the play icon, returns the chosen recording and the
                // call's id and direction to the caller with result code 400 and closes the
                // screen.
                holder.itemView.setOnClickListener((v) -> {
                    if (PhoneUtils.isNotFastClick()) {
                        playingIndex = position;
                        selectedFile = fileList.get(position);

                        Bundle args = new Bundle();
                        args.putSerializable("ResultPath", selectedFile.getPath());
                        args.putBoolean("ResultIsCallIn", isCallIn);
                        args.putBoolean("ResultOnlyPath", onlyPath);
                        args.putString("ResultCallId", callId);

                        Intent resultIntent = new Intent();
                        resultIntent.putExtras(args);
                        activity.setResult(400, resultIntent);
                        activity.finish();
                    }
                });
            } else {
                holder.deleteIcon.setVisibility(View.GONE);
                holder.playIcon.setBackgroundResource((R.mipmap.special_folder));

                final String[] SOUND_FILE_EXTENSIONS = {"m4a", "mp3", "amr", "aac", "3gp", "wav", "raw", "ogg", "awb"};
                final ExtensionFilter filter = new ExtensionFilter(SOUND_FILE_EXTENSIONS);
                List<File> fs = app.util3.FileUtils.listFilesFiltered(f.getAbsolutePath(), filter, true, 1L);
                if (fs == null)
                    holder.detailText.setText("0 " + activity.getString(R.string.lfile_LItem));
                else {
                    holder.detailText.setText(fs.size() + " " + activity.getString(R.string.lfile_LItem));
                }
            }
        }

        /**
         * 格式化时间
         *
         * @param f 输入文件f
         * @return 修改时间
         */
        private String formatTime(File f) {
            // A new formatter per call using the default locale and time zone; the pattern yields
            // year-month-day and hour:minute.
            SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            return simpleFormat.format(new Date(f.lastModified()));
        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so the count matches what loadRecordings collected.
            return fileList.size();
        }

        /**
         * Caches the row's views once per inflated layout so binding does not look them up again.
         */
        class FileViewHolder extends RecyclerView.ViewHolder {

            final ImageView deleteIcon;
            final ImageView playIcon;
            final TextView detailText;
            final TextView flagText;
            final TextView nameText;

            FileViewHolder(View v) {
                super(v);
                nameText = v.findViewById(R.id.tvName);
                detailText = v.findViewById(R.id.tvDetail);
                flagText = v.findViewById(R.id.tvFlag);
                deleteIcon = v.findViewById(R.id.ivDelete);
                playIcon = v.findViewById(R.id.ivPlay);
            }
        }
    }
}
