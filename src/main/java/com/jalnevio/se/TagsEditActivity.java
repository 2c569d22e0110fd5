/*
 * Edits one tag record. onCreate reads "TagsId" and "TagsType" (default 1) from the intent, shows
 * a non-cancelable loading dialog and loads the tag from TrackTagDao on a background thread.
 * fillForm then runs on the UI thread, sets the fields and dismisses the dialog. Saving checks the
 * name, writes the switch states back as "Y" or "N" and, if the update succeeds, sets the
 * data-changed result and closes.
 */
package com.jalnevio.se;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dao.TrackTagDao;
import app.loading.LoadingDialog;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import app.model.TagInfo;

/**
 * 标签编辑界面
 */
public class TagsEditActivity extends AppCompatActivity {
    private static final String TAG = TrackEditActivity.class.getSimpleName();
    private String tagsId;
    private int tagsType;
    private TrackTagDao tagsRepository;
    /**
     * The placeholder keeps the field non-null until loadTagsInfo replaces it with the stored
     * record.
     */
    private TagInfo tagsInfo = new TagInfo();
    private EditText nameEdit;
    private Switch willingSwitch, useSwitch;
    private LoadingDialog loadingDialog;

    private void bindClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == R.id.layLeft) {
                    //返回
                    finish();
                } else if (viewId == R.id.btnSave) {
                    if (PhoneUtils.isNotFastClick()) {
                        saveTags();
                    }
                }
            }
        };
        findViewById(R.id.layLeft).setOnClickListener(clickListener);
        findViewById(R.id.btnSave).setOnClickListener(clickListener);
    }

    private void initViews() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        nameEdit = (EditText) findViewById(R.id.etName);
        willingSwitch = (Switch) findViewById(R.id.switchWilling);
        useSwitch = (Switch) findViewById(R.id.switchUse);
        tvTitle.setText(R.string.tags_edit);
        // For type 2 only the row is hidden. saveTags still writes this switch's state.
        if (tagsType == 2)
            findViewById(R.id.layWilling).setVisibility(View.GONE);
    }

    private void fillForm() {
        //显示标签内容
        nameEdit.setText(tagsInfo.getTagsName());
        // Any value other than "Y" leaves the switch unchecked.
        if (tagsInfo.getIsUse().equals("Y"))     //使用中
            useSwitch.setChecked(true);
        else
            useSwitch.setChecked(false);
        if (tagsInfo.getIsWilling().equals("Y")) //可自愿
            willingSwitch.setChecked(true);
        else
            willingSwitch.setChecked(false);
        loadingDialog.dismiss();
    }

    private void loadTagsInfo() {
        // This runs on the worker thread started in showLoadingAndLoad, so view updates have to be
        // posted to the UI thread.
        tagsInfo = tagsRepository.getTrackTag(tagsId);
        runOnUiThread(() -> fillForm());
    }

    private void showLoadingAndLoad() {
        LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(this);
        loadBuilder.setMessage("正在加载");
        loadingDialog = loadBuilder.create();
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        new Thread(() -> loadTagsInfo()).start();
    }

    private void saveTags() {
        // The empty check uses the untrimmed text, so a name of "  " passes and is then saved
        // trimmed as "".
        if (nameEdit.getText().toString().isEmpty()) {
            ToastUtils.createWarningToast(this, "请输入标签名称！",
                                            Toast.LENGTH_SHORT, true).show();
            return;
        }
        tagsInfo.setTagsName((nameEdit.getText().toString().trim()));
        if (willingSwitch.isChecked())
            tagsInfo.setIsWilling("Y");
        else
            tagsInfo.setIsWilling("N");
        if (useSwitch.isChecked())
            tagsInfo.setIsUse("Y");
        else
            tagsInfo.setIsUse("N");
        // The update runs on the main thread. On failure the activity stays open with the user's
        // edits intact.
        if (tagsRepository.updateTrackTag(tagsInfo)) {
            PhoneUtils.setDataChangedResult(this);
            finish();
            ToastUtils.createSuccessToast(this, "标签信息更新成功！",
                                            Toast.LENGTH_LONG, true).show();
        } else
            ToastUtils.createErrorToast(this, "标签信息更新失败！",
                                            Toast.LENGTH_LONG, true).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_edit);
        Intent intent = getIntent();
        tagsId = intent.getStringExtra("TagsId");
        tagsType = intent.getIntExtra("TagsType", 1);
        tagsRepository = new TrackTagDao(this);
        initViews();
        bindClickListeners();
        showLoadingAndLoad();
    }
}
