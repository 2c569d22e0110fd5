/*
 * Shows a person-info layout and, unless the stored "FloatNoInfo" flag is set, stores "FloatBack"
 * as true through CallRecordStore. Since onResume calls finish, the screen closes as soon as it
 * becomes active.
 */
package com.jalnevio.se;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.callpopup.CallRecordStore;

public class PersonInfoShowActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info_show);

        // 未设置FloatNoInfo时，标记FloatBack
        if (!CallRecordStore.getBooleanPref(this, "FloatNoInfo")) {
            CallRecordStore.setBooleanPref(this, "FloatBack", true);
        }

        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // onResume follows onCreate on every launch, so the activity finishes right after its flag
        // update.
        finish();
    }

}
