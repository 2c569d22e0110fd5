/*
 * Shows one name field, filled with FromName when Mode is "ModeModify"; any other Mode, null
 * included, adds a new source. Save refuses an empty name. It then either loads the track FromId,
 * renames it and updates it, or adds a track with ShowIndex as text. On success it marks the data
 * as changed for the caller and closes; on failure it shows an error and stays open with the name
 * kept.
 */
package com.jalnevio.se;

import app.dao.TrackDao;
import app.model.TrackInfo;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Adds a customer source ("ModeNew", at "ShowIndex") or renames one ("ModeModify", "FromId",
 * "FromName"). A source is a quick track.
 */
public class WillingFromEditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_willing_from_edit);

        Intent intent = getIntent();
        String mode = intent.getStringExtra("Mode");
        TrackDao trackDao = new TrackDao(this);
        EditText nameEdit = findViewById(R.id.etName);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.willing_from_title);
        if ("ModeModify".equals(mode)) {
            nameEdit.setText(intent.getStringExtra("FromName"));
        }

        findViewById(R.id.layLeft).setOnClickListener(view -> finish());
        findViewById(R.id.btnSave).setOnClickListener(view -> {
            // Trimmed, so a name made only of spaces counts as empty.
            String name = nameEdit.getText().toString().trim();
            if (name.isEmpty()) {
                ToastUtils.createWarningToast(this, "请输入来源名称！", Toast.LENGTH_SHORT, true).show();
                return;
            }
            boolean saved;
            if ("ModeModify".equals(mode)) {
                TrackInfo track = trackDao.getTrack(intent.getStringExtra("FromId"));
                track.setTrackName(name);
                saved = trackDao.updateTrack(track);
            } else {
                // ShowIndex defaults to 0 when missing and is passed as its decimal string, so 3
                // becomes "3".
                saved = trackDao.addTrack(name, String.valueOf(intent.getIntExtra("ShowIndex", 0)));
            }
            if (saved) {
                PhoneUtils.setDataChangedResult(this);
                finish();
            } else {
                ToastUtils.createErrorToast(this, "客户来源保存失败！", Toast.LENGTH_LONG, true).show();
            }
        });
    }
}
