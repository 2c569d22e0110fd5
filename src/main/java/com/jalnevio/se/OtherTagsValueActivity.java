/*
 * Edits the name of one tag value, either creating it in a group (ModeNew, with GroupId) or
 * renaming an existing one (ModeModify, with ValueId and ValueName). onCreate reads the mode first
 * because initViews picks the title from it, then pre-fills the input in modify mode. Saving goes
 * through TagDao and, on success, marks the result as changed so the manage screen reloads.
 */
package com.jalnevio.se;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dao.TagDao;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import app.model.TagValue;

public class OtherTagsValueActivity extends AppCompatActivity {

    private EditText nameInput;

    private String mode = "";

    private TagDao tagManager;
    private TagValue tagItem;
    private String valueId;
    private String valueName;
    private String groupId;
    private void bindListeners() {
        findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tvOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    saveTag();
                }
            }
        });
    }

    private void initViews() {
        TextView titleText = (TextView)findViewById(R.id.tvTitle);
        nameInput = (EditText)findViewById(R.id.etName);

        if (mode.equals("ModeNew")) {
            titleText.setText("新建标签");
            return;
        } else {
            titleText.setText("修改标签");
            return;
        }
    }

    private void saveTag() {
        // The input is trimmed and every comma removed, so "  red,blue " is saved as "redblue"; a
        // name left empty after that is rejected with a warning.
        String newName = nameInput.getText().toString().trim().replaceAll(",", "");
        if (newName.isEmpty()) {
            ToastUtils.createWarningToast(this, "请输入标签名称！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        // A new value is built from the typed name, the passed group id and the stored business
        // type as a string; addTagValue's boolean picks the success or error toast, and the screen
        // stays open on failure.
        if (mode.equals("ModeNew")) {

            tagItem = new TagValue();
            tagItem.setName(newName);
            tagItem.setGroupId(groupId);
            tagItem.setBusinessId(String.valueOf(LoginPrefs.getBusinessType(this)));
            if (tagManager.addTagValue(tagItem)) {
                PhoneUtils.setDataChangedResult(this);
                finish();
                ToastUtils.createSuccessToast(this, "新标签添加成功！", Toast.LENGTH_LONG, true).show();
                return;
            } else {
                ToastUtils.createErrorToast(this, "新标签添加失败！", Toast.LENGTH_LONG, true).show();
                return;
            }
        }
        // Modify mode reloads the stored value by id and writes only when the name differs; an
        // unchanged name closes the screen without setting the changed result.
        tagItem = tagManager.getTagValue(valueId);
        if (!newName.equals(tagItem.getName())) {
            tagItem.setName(newName);
            if (tagManager.updateTagValue(tagItem)) {
                PhoneUtils.setDataChangedResult(this);
                finish();
                ToastUtils.createSuccessToast(this, "标签名称更新成功！", Toast.LENGTH_LONG, true).show();
                return;
            } else {
                ToastUtils.createErrorToast(this, "标签名称更新失败！", Toast.LENGTH_LONG, true).show();
                return;
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_tags_value);

        Intent intent = getIntent();
        this.mode = intent.getStringExtra("Mode");

        this.tagManager = new TagDao(this);

        this.initViews();
        this.bindListeners();
        // ModeModify reads the value id and name and pre-fills the input found by initViews; any
        // other mode reads GroupId instead.
        if (this.mode.equals("ModeModify")) {
            this.valueId = intent.getStringExtra("ValueId");
            this.valueName = intent.getStringExtra("ValueName");
            this.nameInput.setText(this.valueName);
            return;
        }
        this.groupId = intent.getStringExtra("GroupId");
    }
}
