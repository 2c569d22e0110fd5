/*
 * Edits the call summary for one phone record, named by the "PhoneId" intent extra. onCreate
 * checks the id, builds the four DAOs, binds views and listeners, then opens a non-cancelable
 * loading dialog. A worker thread loads the phone record, its last call record, its intent tag and
 * the selectable tag list, and refreshUi fills the form on the UI thread. Child screens return
 * quick phrases (request 300), a changed-profile flag (302, which triggers a full reload) and
 * other-tag lists (505). Save writes the name, tags and call text back on a worker thread,
 * refreshes a total for the track, then finishes.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;
import app.loading.MessageDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.se.widget.LabelsView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.util2.PickerDialogs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import app.model.CallRecord;
import app.model.CustomerInfo;
import app.model.TagInfo;

import app.dao.TrackPhoneDao;
import app.dao.CallDao;
import app.dao.TrackDao;
import app.dao.TrackTagDao;

public class QuickAddActivity extends AppCompatActivity {

    private LoadingDialog progressDialog;
    private TrackDao syncHelper;
    private TrackPhoneDao trackStore;
    private CallDao contentStore;
    private TrackTagDao tagStore;
    /**
     * Required identifier from the launching intent; when it is null, onCreate shows the error
     * dialog and skips all setup.
     */
    private String phoneId;
    /**
     * Option list for the intent-tag picker, filled by loadActiveGroup1Tags during loadRecord.
     */
    private List<Map<String, Object>> recordList = new ArrayList<>();

    private EditText nameEdit;
    private EditText contentEdit;
    private TextView tagsText;
    private TextView tagsIdText;
    private LabelsView otherLabels;
    private View otherTagsLayout;

    /**
     * These three start as empty instances and are replaced by each load, so they hold placeholder
     * values until loadRecord has run.
     */
    private CustomerInfo track = new CustomerInfo();
    private CallRecord memo = new CallRecord();
    private TagInfo tagInfo = new TagInfo();
    /**
     * Parallel lists kept in the same order, so index i of the id list matches index i of the name
     * list; saveRecord writes only the id list, joined with commas.
     */
    private ArrayList<String> selectedTagIds = new ArrayList<>();
    private ArrayList<String> selectedTagNames = new ArrayList<>();

    /**
     * Each call starts a new thread, so the DAO writes stay off the UI thread; the fast-click
     * guard on the Save button limits repeated starts.
     */
    private void saveInBackground() {
        new Thread(this::saveRecord).start();
    }

    /**
     * Passes the current selection so the chooser can start from it; the result comes back in
     * onActivityResult under request code 505.
     */
    private void openTagChooser() {
        Intent intent = new Intent(this, OtherTagsChoseActivity.class);
        intent.putStringArrayListExtra("SelectedTagIdList", selectedTagIds);
        intent.putStringArrayListExtra("SelectedTagNameList", selectedTagNames);
        startActivityForResult(intent, 505);
    }

    private void bindListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.ivPersonInfoEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fast-click check stops a double tap from opening the screen twice; request
                // code 302 later reloads the form if the profile reports a change.
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(QuickAddActivity.this, PersonInfoActivity.class);
                    intent.putExtra("PhoneId", phoneId);
                    intent.putExtra("TrackId", track.getTrackId());
                    startActivityForResult(intent, 302);
                }
            }
        });

        tagsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PhoneUtils.isNotFastClick()) {
                    return;
                }
                // The picker writes the chosen name into tagsText and its id into tagsIdText, and
                // saveRecord later reads the id from tagsIdText.
                PickerDialogs.showSingleSelect(
                        QuickAddActivity.this,
                        recordList,
                        tagsText,
                        tagsIdText,
                        "请选择意向标签：",
                        false,
                        true);
            }
        });

        findViewById(R.id.tvQuickList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PhoneUtils.isNotFastClick()) {
                    return;
                }
                Intent intent = new Intent(QuickAddActivity.this, ChoiceQuickActivity.class);
                // Request code 300: the chosen phrase is placed into or appended to the content
                // field in onActivityResult.
                intent.putExtra("Type", "TypeCall");
                startActivityForResult(intent, 300);
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PhoneUtils.isNotFastClick()) {
                    return;
                }
                saveInBackground();
            }
        });

        findViewById(R.id.btnAddWechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PhoneUtils.isNotFastClick()) {
                    return;
                }
                PhoneUtils.addWeChatContact(QuickAddActivity.this, track.getPhoneNumber());
            }
        });

        findViewById(R.id.btnSendSMS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PhoneUtils.isNotFastClick()) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(QuickAddActivity.this, SendSMSActivity.class);
                intent.putExtra("PhoneNumber", track.getPhoneNumber());
                intent.putExtra("Name", nameEdit.getText().toString());
                intent.putExtra("PhoneId", track.getPhoneId());
                startActivity(intent);
            }
        });

        otherTagsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PhoneUtils.isNotFastClick()) {
                    return;
                }
                openTagChooser();
            }
        });

        // Tapping any single label opens the same chooser as tapping the surrounding layout.
        otherLabels.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView label, Object data, int position) {
                if (!PhoneUtils.isNotFastClick()) {
                    return;
                }
                openTagChooser();
            }
        });
    }

    private void initViews() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.call_add_record);

        nameEdit = findViewById(R.id.etName);
        contentEdit = findViewById(R.id.etContent);
        tagsText = findViewById(R.id.tvTags);
        tagsIdText = findViewById(R.id.tvTagsId);
        otherLabels = findViewById(R.id.labelsOther);
        otherTagsLayout = findViewById(R.id.layOtherTags);
    }

    private void refreshUi() {
        // A null tagInfo clears both tag fields, so no stale tag from an earlier load stays on
        // screen.
        if (tagInfo != null) {
            tagsText.setText(tagInfo.getTagsName());
            tagsIdText.setText(track.getTagsId());
        } else {
            tagsText.setText("");
            tagsIdText.setText("");
        }
        if (memo != null) {
            contentEdit.setText(memo.getCallLog());
        }
        nameEdit.setText(track.getCustomerName());

        // Other tags are stored as comma-separated id and name lists
        String tagIds = track.getOtherTags();
        String tagNames = track.getOtherTagsName();
        // For example, ids "3,7" and names "A,B" become the lists [3, 7] and [A, B]; both lists
        // are rebuilt, so earlier picks are dropped on reload.
        if (tagIds.length() > 0) {
            selectedTagIds = new ArrayList<String>(Arrays.asList(tagIds.split(",")));
            selectedTagNames = new ArrayList<String>(Arrays.asList(tagNames.split(",")));
            otherLabels.setLabels(selectedTagNames);
        } else {
            selectedTagIds = new ArrayList<>();
            selectedTagNames = new ArrayList<>();
            otherLabels.removeAllViews();
        }

        // Closes the non-cancelable loading dialog opened by showLoadingAndLoad; loadRecord also
        // dismisses it when the phone record is not found.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    // Runs on a background thread
    private void loadRecord() {
        // The record counts as found only when its phone id is non-empty; otherwise the error path
        // below runs.
        track = trackStore.findPhone(phoneId);
        if (!TextUtils.isEmpty(track.getPhoneId())) {
            // An empty last-call id gives a fresh CallRecord, so saveRecord still has a record to
            // pass to updateCall.
            if (!track.getLastCallId().isEmpty()) {
                memo = contentStore.getCallById(track.getLastCallId());
            } else {
                memo = new CallRecord();
            }

            if (track.getTagsId() != null) {
                tagInfo = tagStore.getTrackTag(track.getTagsId());
            } else {
                tagInfo = new TagInfo();
            }

            // This runs before refreshUi is posted, so the picker options are ready once the form
            // appears.
            tagStore.loadActiveGroup1Tags(recordList);

            runOnUiThread(this::refreshUi);
        } else {
            runOnUiThread(() -> {
                // The loading dialog is closed first, so the error dialog is not covered by it.
                progressDialog.dismiss();
                showErrorAndExit();
            });
        }
    }

    private void onSaveSuccess() {
        ToastUtils.createSuccessToast(QuickAddActivity.this, "电话小结保存成功！", Toast.LENGTH_SHORT, true).show();
        finish();
    }

    // Runs on a background thread
    private void saveRecord() {
        // Form values are copied into the loaded track before the write, so any field the form
        // does not show keeps its loaded value.
        track.setCustomerName(nameEdit.getText().toString());
        track.setTagsId(tagsIdText.getText().toString());
        track.setOtherTags(TextUtils.join(",", selectedTagIds));

        trackStore.updatePhoneTag(track, true);

        memo.setCallLog(contentEdit.getText().toString());
        contentStore.updateCall(memo);

        // Runs after both the phone and call writes, keyed by the track id, and then the success
        // toast closes the screen.
        syncHelper.refreshWillingTotal(track.getTrackId());
        runOnUiThread(this::onSaveSuccess);
    }

    private void showLoadingAndLoad() {
        LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(this);
        loadBuilder.setMessage("正在加载");
        progressDialog = loadBuilder.create();
        // Made non-cancelable so the form cannot be used before loadRecord has filled it;
        // refreshUi or the error path closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(this::loadRecord).start();
    }

    private void showErrorAndExit() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("传入数据异常！");
        builder.setPositiveButton("退出",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle = PhoneUtils.getIntentExtras(data);
        if (requestCode == 300) {
            if (bundle != null) {
                if (bundle.containsKey("ResultChoice")) {
                    // An empty field gets the phrase alone; otherwise a full-width comma joins it,
                    // so "A" plus the choice "B" gives "A，B".
                    if (contentEdit.getText().toString().trim().isEmpty()) {
                        contentEdit.setText(bundle.getString("ResultChoice"));
                    } else {
                        contentEdit.append("，" + bundle.getString("ResultChoice"));
                    }
                }
            }
        } else if (requestCode == 302) {
            if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
                // Reloads the whole record only when the profile screen returns "Y", so the name
                // and tags shown match the stored data.
                showLoadingAndLoad();
            }
        } else if (requestCode == 505) {
            if (bundle != null) {
                if (bundle.containsKey("ReturnTagIdList")) {
                    // Both lists are replaced by the returned ones and the labels are redrawn;
                    // nothing is stored until Save is pressed.
                    selectedTagIds = bundle.getStringArrayList("ReturnTagIdList");
                    selectedTagNames = bundle.getStringArrayList("ReturnTagNameList");
                    otherLabels.setLabels(selectedTagNames);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_add);

        Intent intent = getIntent();
        phoneId = intent.getStringExtra("PhoneId");
        if (phoneId == null) {
            // Returning here leaves the views unbound and no DAOs built, so only the error
            // dialog's exit button stays usable.
            showErrorAndExit();
            return;
        }

        syncHelper = new TrackDao(this);
        trackStore = new TrackPhoneDao(this);
        tagStore = new TrackTagDao(this);
        contentStore = new CallDao(this);

        // initViews must run before bindListeners, since the listeners attach to the fields it
        // assigns; loading starts last, once the views exist.
        initViews();
        bindListeners();
        showLoadingAndLoad();
    }
}
