/*
 * Creates or edits a blacklist entry made of a phone number and a mark, with the mode taken from
 * the Mode extra. In ModeModify both fields are prefilled from extras, and saving updates the
 * entry under the passed BlackId. Any other mode rejects a number already listed, then saves a new
 * entry with a random UUID. On success it sets the data-changed result, finishes and shows a
 * toast; on failure it stays open.
 */
package com.jalnevio.se;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

import app.dao.BlackListDao;
import model.BlackListInfo;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

public class BlackEditActivity extends AppCompatActivity {
    /**
     * onCreate overwrites this with the Mode extra, which the caller must supply; without it mode
     * is null and the equals checks throw.
     */
    private String mode = "";
    private String blackId;
    /**
     * Filled only in modify mode, to prefill the input. saveBlackItem reads a local of the same
     * name from the field instead.
     */
    private String phoneNumber;
    private String mark;

    //下面是页面控件对像
    private EditText contentInput;
    private EditText phoneInput;
    private BlackListDao blackListDao;
    private BlackListInfo blackItem;

    private void setupClickListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick())
                    saveBlackItem();
            }
        });
    }

    private void initViews() {
        TextView title = (TextView)findViewById(R.id.tvTitle);
        phoneInput = (EditText)findViewById(R.id.etPhoneNumber);
        contentInput = (EditText)findViewById(R.id.etContent);

        // Only ModeNew gets the new title, while saving only tests for ModeModify, so a mode that
        // is neither shows the modify title but saves as a new entry.
        if(mode.equals("ModeNew"))
            title.setText(R.string.black_mode_new);
        else title.setText(R.string.black_mode_modify);
    }

    private void saveBlackItem() {
        String phoneNumber = phoneInput.getText().toString().trim();
        if(phoneNumber.isEmpty()) {
            ToastUtils.createWarningToast(this, "请输入电话号码！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        blackListDao = new BlackListDao(this);
        blackItem = new BlackListInfo();
        // The mark is stored untrimmed and may be empty; only the phone number is trimmed and
        // required.
        blackItem.setMark(contentInput.getText().toString());
        blackItem.setPhoneNumber(phoneNumber);
        boolean success = true;

        //更新与新建由此区分
        if(mode.equals("ModeModify")) {
            blackItem.setBlackId(blackId);
            success = blackListDao.updateBlackItem(blackItem);
            if(success == true) {
                PhoneUtils.setDataChangedResult(this);
                finish();
                ToastUtils.createSuccessToast(this, "黑名单更新成功！", Toast.LENGTH_LONG, true).show();
            } else ToastUtils.createErrorToast(this, "黑名单更新失败！", Toast.LENGTH_LONG, true).show();
        } else {
            // The duplicate check runs only for new entries, so an update is not checked against
            // numbers already listed.
            success = blackListDao.existsByPhone(blackItem.getPhoneNumber());
            if(success == true) {
                ToastUtils.createWarningToast(this, "该号码已经加入黑名单！", Toast.LENGTH_SHORT, true).show();
                return;
            }

            UUID uuid = UUID.randomUUID();
            blackItem.setBlackId(uuid.toString());
            success = blackListDao.insertBlackItem(blackItem);
            if(success == true) {
                PhoneUtils.setDataChangedResult(this);
                // finish only schedules the close, so the toast created after it still shows.
                finish();
                ToastUtils.createSuccessToast(this, "黑名单添加成功！", Toast.LENGTH_LONG, true).show();
            } else ToastUtils.createErrorToast(this, "黑名单添加失败！", Toast.LENGTH_LONG, true).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_edit);

        this.mode = "";
        Intent intent = getIntent();
        mode = intent.getStringExtra("Mode");
        initViews();
        setupClickListeners();

        // The prefill happens after initViews, which binds the inputs it writes to.
        if(mode.equals("ModeModify")) {
            blackId = intent.getStringExtra("BlackId");
            phoneNumber = intent.getStringExtra("PhoneNumber");
            mark = intent.getStringExtra("Mark");

            contentInput.setText(mark);
            phoneInput.setText(phoneNumber);
        }
    }
}
