/*
 * Edits a track's name. onCreate reads the TrackId and TrackName extras, creates the TrackDao,
 * fills the name field from the extra, wires the buttons, and then loads the full record by id.
 * Saving rejects an empty name; otherwise it writes the text onto the loaded record. On success it
 * sets the data-changed result and finishes.
 */
package com.jalnevio.se;

import app.dao.TrackDao;
import app.loading.LoadingDialog;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.model.TrackInfo;

/**
 * 功能描述：修改线索信息
 */

public class TrackEditActivity extends AppCompatActivity {

    private String trackId;
    private String trackName;
    private TrackDao trackService;
    /**
     * Replaced by loadTrack, and saveTrack mutates whichever instance ends up here.
     */
    private TrackInfo track = new TrackInfo();
    private LoadingDialog loadingDialog;

    private EditText nameEdit;

    private void setListeners() {
        // 返回按钮
        View layLeft = findViewById(R.id.layLeft);
        layLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 保存按钮
        View btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    saveTrack();
                }
            }
        });
    }

    private void initViews() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        nameEdit = findViewById(R.id.etName);

        // 设置值
        tvTitle.setText(R.string.track_edit);
        nameEdit.setText(trackName);
    }

    /**
     * The dialog is shown and dismissed around a synchronous getTrack call on this thread.
     */
    private void loadTrack() {
        // 加载动画显示
        LoadingDialog.Builder loadbuilder = new LoadingDialog.Builder(this);
        loadbuilder.setMessage("正在加载");
        loadingDialog = loadbuilder.create();
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // 初始化
        track = trackService.getTrack(trackId);

        // 加载动画消失
        loadingDialog.dismiss();
    }

    private void saveTrack() {
        // Only an empty string is rejected; a name of spaces passes.
        if (nameEdit.getText().toString().isEmpty()) {
            ToastUtils.createWarningToast(this, "请输入线索名称！", Toast.LENGTH_SHORT, true).show();
        } else {
            track.setTrackName(nameEdit.getText().toString());
            if (trackService.updateTrack(track)) {
                // The result is set before finish so the calling screen receives it.
                PhoneUtils.setDataChangedResult(this);
                finish();
                // finish() does not close the activity at once, so the toast still shows.
                ToastUtils.createSuccessToast(this, "线索信息更新成功！", Toast.LENGTH_LONG, true).show();
            } else {
                ToastUtils.createErrorToast(this, "线索信息更新失败！", Toast.LENGTH_LONG, true).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_edit);

        Intent intent = getIntent();
        this.trackId = intent.getStringExtra("TrackId");
        this.trackName = intent.getStringExtra("TrackName");

        trackService = new TrackDao(this);

        initViews();
        setListeners();
        // Runs after initViews, so the field shows the name from the extra, not the stored name.
        loadTrack();
    }
}
