/*
 * Adds or edits one entry in a characteristic's value list, using the mode, characteristic, track
 * and value ids from the intent. In ModeModify onCreate loads the existing entry by valueId;
 * otherwise it starts from an empty item. The OK button runs saveValue, which requires a non-blank
 * name, then updates the entry or inserts it with a fresh id tied to the characteristic and track,
 * sets the changed-data result and closes the screen. Cancel closes without saving.
 */
package com.jalnevio.se;

import app.dao.DbCaseValueDao;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;
import app.model.CharValueItem;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

public class CharValueEditActivity extends AppCompatActivity {

    private String mode = "";
    private String charId;
    private String trackId;
    private String valueId;

    private EditText nameInput;
    private View okView;
    private View cancelView;

    private DbCaseValueDao valueRepository;
    private CharValueItem valueModel;

    private void bindEvents() {
        cancelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The debounce check stops a double tap from saving the same value twice.
        okView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    saveValue();
                }
            }
        });
    }

    private void bindViews() {
        nameInput = findViewById(R.id.etName);
        okView = findViewById(R.id.tvOk);
        cancelView = findViewById(R.id.tvCancel);
    }

    /**
     * Returns false when the name is blank or the database call fails, in which case the screen
     * stays open; on success it finishes the screen before showing the toast.
     */
    private boolean saveValue() {
        if (nameInput.getText().toString().trim().isEmpty()) {
            ToastUtils.createWarningToast(CharValueEditActivity.this, "请输入值集内容！", Toast.LENGTH_SHORT, true).show();
            return false;
        }
        valueModel.setValueName(nameInput.getText().toString().trim());

        if (mode.equals("ModeModify")) {
            if (valueRepository.updateValue(valueModel)) {
                PhoneUtils.setDataChangedResult(this);
                finish();
                ToastUtils.createSuccessToast(CharValueEditActivity.this, "值集内容更新成功！",
                        Toast.LENGTH_LONG, true).show();
            } else {
                ToastUtils.createErrorToast(CharValueEditActivity.this, "值集内容更新失败！",
                        Toast.LENGTH_LONG, true).show();
                return false;
            }
        } else {
            // New entries take their link to the characteristic and track from the intent extras,
            // and a random id; an update keeps the ids of the loaded item.
            UUID uuid = UUID.randomUUID();
            valueModel.setValueId(uuid.toString());
            valueModel.setCharId(charId);
            valueModel.setTrackId(trackId);
            if (valueRepository.insertValue(valueModel)) {
                PhoneUtils.setDataChangedResult(this);
                finish();
                ToastUtils.createSuccessToast(CharValueEditActivity.this, "值集内容添加成功！",
                        Toast.LENGTH_LONG, true).show();
            } else {
                ToastUtils.createErrorToast(CharValueEditActivity.this, "值集内容添加失败！",
                        Toast.LENGTH_LONG, true).show();
                return false;
            }
        }
        return true;
    }

    private void loadValue() {
        nameInput.setText(valueModel.getValueName());
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_char_value_edit);

        mode = "";
        Intent t = getIntent();
        mode = t.getStringExtra("Mode");
        charId = t.getStringExtra("CharId");
        trackId = t.getStringExtra("TrackId");
        valueId = t.getStringExtra("ValueId");

        bindViews();
        bindEvents();

        valueRepository = new DbCaseValueDao(this);
        // Only ModeModify uses valueId; every other mode starts from an empty item and later
        // inserts it.
        if (mode.equals("ModeModify")) {
            valueModel = valueRepository.findValue(valueId);
        } else {
            valueModel = new CharValueItem();
        }

        loadValue();

        nameInput.requestFocus();
        PhoneUtils.showSoftKeyboardDelayed(this);
    }
}
