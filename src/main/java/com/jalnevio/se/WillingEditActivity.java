/*
 * Creates a new customer or edits an existing one, together with that customer's configurable
 * follow-up fields, depending on the RecordMode extra. Field definitions drive buildFieldRows,
 * which inflates one row per field into layUserInfo and tags each row's views by index.
 * showQuickFields and showTrackFields find those views again by tag to display stored values, and
 * collectQuickFields and collectTrackFields find them to validate and copy input. In modify mode,
 * loading runs on a worker thread behind a loading dialog, then refreshViews fills the screen on
 * the UI thread; add mode loads its source options and quick fields directly on the UI thread.
 * Saving validates the phone number on the UI thread, writes through the DAOs on a worker thread,
 * and returns to the UI thread only to toast and finish. Each field's column_name picks one of
 * forty character slots on a DbCaseData record.
 */
package com.jalnevio.se;

import app.dao.CallDao;
import app.dao.CaseCharDao;
import app.dao.DbCaseDataDao;
import app.dao.DbCaseValueDao;
import app.dao.TrackDao;
import app.dao.TrackPhoneDao;
import app.loading.LoadingDialog;
import app.util2.PhoneUtils;
import app.util2.PickerDialogs;
import app.util2.ToastUtils;
import app.model.CallRecord;
import app.model.CustomerInfo;
import app.model.DbCaseData;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The records, the field definition lists and the two empty flags are set while loading and read
 * again when saving, partly from worker threads. They form the state shared across the load and
 * save steps.
 */
public class WillingEditActivity extends AppCompatActivity {

    /**
     * Stores two DbCaseData rows per customer. The quick row is keyed by the phone id plus
     * "+quick" with track id "quick". The track row is keyed by the bare phone id and the current
     * track id.
     */
    private DbCaseDataDao recordRepository;   //跟进记录Dao对象
    /**
     * Fills field definition lists through loadCharList. Each map is read here for char_name,
     * char_datatype, column_name, char_null, char_unit, char_decimal, char_multi and char_id.
     */
    private CaseCharDao optionRepository;       //客户跟进字段Dao对象
    /**
     * Used only in add mode, where it fills sourceOptions through listQuickTracks.
     */
    private TrackDao sourceRepository;   //客户来源Dao对象
    /**
     * Finds the customer in modify mode and inserts it in add mode. In both modes the final
     * customer is written through updatePhoneTag.
     */
    private TrackPhoneDao customerRepository;     //客户Dao对象
    /**
     * Loads a choice field's option values each time its picker is opened, so every picker shows
     * freshly read options.
     */
    private DbCaseValueDao fieldRepository;         //字段值Dao对象
    /**
     * Used only in add mode, to store the initial call entry whose id becomes the new customer's
     * last call id.
     */
    private CallDao contactRepository;   //通话记录Dao对象

    private EditText etName;        //客户名称
    private EditText etPhone;       //电话号码
    private EditText etMark;       //客户备注
    /**
     * Hidden in modify mode, so a source can only be picked while adding a customer.
     */
    private View layFrom;       //客户来源布局
    private TextView tvFrom;       //客户来源
    /**
     * Holds the chosen source value. submitAdd requires it to be non-empty, and addRecord stores
     * its text as both the customer's and the call entry's track id.
     */
    private TextView tvFromValue;       //客户来源
    private View layRight;        //标题栏右侧布局
    private ImageView ivRight;        //标题栏右侧图标
    /**
     * Container that buildFieldRows appends each field row to. Every later lookup of a field's
     * views starts here with the row tag.
     */
    private LinearLayout layUserInfo;     //客户信息布局

    //Intent传入的参数
    private String phoneId;     //ID
    /**
     * When this equals "quick", loadRecord loads no track fields. In that case no track rows are
     * built and no track record is saved.
     */
    private String trackId;     //追踪ID
    /**
     * onCreate, bindViews and the save button all compare this with "ModifyRecord". Any other
     * value takes the add path.
     */
    private String recordMode;     //记录模式

    //客户来源选择数据
    private List<Map<String, Object>> sourceOptions = new ArrayList<>();

    //追踪字段和值
    private List<Map<String, Object>> trackFieldDefs = new ArrayList<>();
    //快速字段和值
    private List<Map<String, Object>> quickFieldDefs = new ArrayList<>();
    //字段选择值
    private List<Map<String, Object>> selectedOptions = new ArrayList<>();

    /**
     * Replaced by the loaded customer in modify mode and by a fresh object in initNewRecord. Both
     * save methods copy the name, remark and phone number from the form into it before writing.
     */
    private CustomerInfo customerRecord = new CustomerInfo();
    /**
     * Receives input in collectQuickFields and supplies values to showQuickFields after loading.
     * An empty phone id on the loaded object marks it as not stored yet.
     */
    private DbCaseData quickRecord = new DbCaseData();
    /**
     * Keeps this initial object when trackId is "quick", so its phone id is null and refreshViews
     * treats it as not stored.
     */
    private DbCaseData trackRecord = new DbCaseData();

    //数据是否为新增(新增则插入,否则更新)
    private boolean quickRecordEmpty = true;
    /**
     * trackRecordEmpty stays true in add mode, because initNewRecord never loads track fields and
     * addRecord never saves a track record.
     */
    private boolean trackRecordEmpty = true;

    /**
     * Created only in modify mode, which is why refreshViews checks it for null before dismissing
     * it.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_willing_edit);

        //获取Intent传递过来的数据
        Intent intent = getIntent();
        // The extras are read before the views are bound, because bindViews and the load path both
        // branch on recordMode.
        phoneId = intent.getStringExtra("PhoneId");
        trackId = intent.getStringExtra("TrackId");
        recordMode = intent.getStringExtra("RecordMode");

        //初始化Dao对象
        recordRepository = new DbCaseDataDao(this);
        optionRepository = new CaseCharDao(this);
        customerRepository = new TrackPhoneDao(this);
        fieldRepository = new DbCaseValueDao(this);
        sourceRepository = new TrackDao(this);
        contactRepository = new CallDao(this);

        // bindViews must run before bindListeners, which attaches handlers to layRight and tvFrom
        // fetched there. Both must run before loading, because buildFieldRows adds rows into
        // layUserInfo.
        bindViews();
        bindListeners();

        //加载数据
        if (recordMode.equals("ModifyRecord")) {
            // Modify mode loads in the background and fills the screen later. Add mode builds its
            // rows synchronously in initNewRecord.
            showLoadingAndLoad();
        } else {
            //初始化新增记录
            initNewRecord();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    //结束时清除Intent传入的数据
    @Override
    protected void onPause() {
        // isFinishing is true only when the activity is really closing. The extras therefore
        // survive an ordinary pause, such as while ShowTipActivity is open on top.
        if (isFinishing()) {
            Intent intent = getIntent();
            intent.removeExtra("PhoneId");
            intent.removeExtra("TrackId");
            intent.removeExtra("RecordMode");
        }
        super.onPause();
    }

    /**
     * Shows a loading dialog the user cannot cancel, so the form stays covered while loadRecord
     * runs on a new thread. refreshViews dismisses the dialog once the data is on screen.
     */
    private void showLoadingAndLoad() {
        //弹出加载Dialog
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setMessage("正在加载");
        loadingDialog = builder.create();
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        loadingDialog.show();
        //后台加载数据
        new Thread(() -> loadRecord()).start();
    }

    /**
     * Runs on a worker thread and touches only DAOs and fields; all view work is posted to the UI
     * thread at the end. The quick record is looked up under phoneId plus "+quick", so "abc"
     * becomes "abc+quick", while the track record uses phoneId itself.
     */
    private void loadRecord() {
        //加载跟进数据
        customerRecord = customerRepository.findPhone(phoneId);
        optionRepository.loadCharList(quickFieldDefs, "quick");
        quickRecord = recordRepository.findData(phoneId + "+quick", "quick");
        //加载追踪数据
        if (!trackId.equals("quick")) {
            optionRepository.loadCharList(trackFieldDefs, trackId);
            trackRecord = recordRepository.findData(phoneId, trackId);
        }
        //切换到主线程刷新界面
        runOnUiThread(() -> refreshViews());
    }

    /**
     * Must run on the UI thread. buildFieldRows has to come before showQuickFields and
     * showTrackFields, because those find their views only through the tags it sets.
     */
    private void refreshViews() {
        //刷新客户基本信息
        etName.setText(customerRecord.getCustomerName());
        etPhone.setText(customerRecord.getPhoneNumber());
        etMark.setText(customerRecord.getMark());
        //动态刷新界面
        buildFieldRows();
        //刷新快速字段值
        if (quickRecord.getPhoneId().isEmpty()) {
            quickRecordEmpty = true;
            resetQuickRecord();
        } else {
            quickRecordEmpty = false;
            showQuickFields();
        }
        //刷新追踪字段值
        if ((trackRecord.getPhoneId() == null) || trackRecord.getPhoneId().isEmpty()) {
            trackRecordEmpty = true;
            resetTrackRecord();
        } else {
            trackRecordEmpty = false;
            showTrackFields();
        }

        // Dismissed last, after every row and stored value is in place.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }


    /**
     * Reached through runOnUiThread from updateRecord, so the toast and finish run on the UI
     * thread.
     */
    private void onUpdateSuccess() {
        ToastUtils.createSuccessToast(this, "客户信息更新成功！", Toast.LENGTH_SHORT, true).show();
        finish();
    }


    /**
     * Runs on the worker thread started by submitModify, with the phone number already validated.
     * Both collect steps run before any database write, so a failed required-field check leaves
     * the database unchanged. customerRecord already holds the edited name, remark and number in
     * memory at that point.
     */
    private void updateRecord(String phoneNumber) {
        customerRecord.setCustomerName(etName.getText().toString());
        customerRecord.setMark(etMark.getText().toString());
        customerRecord.setPhoneNumber(phoneNumber);

        if (!collectQuickFields()) {
            return;
        }
        if (!collectTrackFields()) {
            return;
        }
        //保存快速跟进信息
        if (quickRecordEmpty) {
            // Nothing is inserted when no quick fields are defined. The ids are set only on the
            // insert path, because a record found by findData was looked up by those same keys.
            if (quickFieldDefs.size() > 0) {
                quickRecord.setPhoneId(phoneId + "+quick");
                quickRecord.setTrackId("quick");
                recordRepository.insertData(quickRecord);
            }
        } else {
            if (quickFieldDefs.size() > 0) {
                recordRepository.updateData(quickRecord);
            }
        }
        //保存追踪信息
        if (trackRecordEmpty) {
            // The track row is keyed by the bare phoneId, unlike the quick row with its "+quick"
            // suffix.
            if (trackFieldDefs.size() > 0) {
                trackRecord.setPhoneId(phoneId);
                trackRecord.setTrackId(trackId);
                recordRepository.insertData(trackRecord);
            }
        } else {
            if (trackFieldDefs.size() > 0) {
                recordRepository.updateData(trackRecord);
            }
        }
        //更新客户信息
        customerRepository.updatePhoneTag(customerRecord, false);
        PhoneUtils.setDataChangedResult(this);
        //切换到主线程刷新界面
        runOnUiThread(() -> onUpdateSuccess());
    }


    /**
     * Reached through runOnUiThread from addRecord.
     */
    private void onAddSuccess() {
        ToastUtils.createSuccessToast(this, "客户添加成功！", Toast.LENGTH_SHORT, true).show();
        finish();
    }


    /**
     * Runs on the worker thread started by submitAdd. A random UUID becomes the new customer's
     * phone id and is reused in the quick record key and the call entry, so all three rows point
     * at the same customer.
     */
    private void addRecord(String phoneNumber) {
        CallRecord contact;
        UUID uuidStr = UUID.randomUUID(); //生成客户ID
        customerRecord.setPhoneId(uuidStr.toString());
        customerRecord.setCustomerName(etName.getText().toString());
        customerRecord.setMark(etMark.getText().toString());
        customerRecord.setPhoneNumber(phoneNumber);
        customerRecord.setCreateDate(PhoneUtils.getNowDateTime());
        customerRecord.setTrackId(tvFromValue.getText().toString());
        // Mobile numbers get phone type "1" and landlines "2". submitAdd has already required one
        // of these two checks to pass.
        if (PhoneUtils.isMobileNumber(phoneNumber)) {
            customerRecord.setPhoneType("1");
        } else if (PhoneUtils.isLandlineNumber(phoneNumber)) {
            customerRecord.setPhoneType("2");
        } else {
            customerRecord.setPhoneType("0");
        }
        customerRecord.setWillingTagsId("7");
        customerRecord.setNeedCall("N");
        customerRecord.setCallTimes("0");

        //保存快速跟进信息
        if (!collectQuickFields()) {
            return;
        }
        // In add mode this flag is always true from initNewRecord. Unlike in updateRecord, the
        // insert is not guarded by the field count, so a quick record is stored even with no quick
        // fields defined.
        if (quickRecordEmpty) {
            quickRecord.setPhoneId(customerRecord.getPhoneId() + "+quick");
            quickRecord.setTrackId("quick");
            recordRepository.insertData(quickRecord);
        }

        //添加客户信息
        customerRepository.insertPhone(customerRecord);
        //添加通话记录
        contact = new CallRecord();
        contact.setCallId(UUID.randomUUID().toString());
        contact.setPhoneId(customerRecord.getPhoneId());
        contact.setTrackId(customerRecord.getTrackId());
        contact.setCallLen(0);
        contact.setCallSim(0);
        contact.setRecordPath("");
        contact.setCallLog("");
        contact.setCallEnd(PhoneUtils.getNowDateTime());
        contact.setType(-1);
        contact.setSysCallId(0);
        contactRepository.addCall(contact);
        customerRecord.setLastCallId(contact.getCallId());
        customerRecord.setIsCustomer("Y");

        //保存客户信息
        customerRecord.setWillingDate(PhoneUtils.getNowDateTime());
        customerRepository.updatePhoneTag(customerRecord, false);
        PhoneUtils.setDataChangedResult(this);
        //切换到主线程刷新界面
        runOnUiThread(() -> onAddSuccess());
    }


    /**
     * Copies stored quick values into the rows built by buildFieldRows. Row i has tag 1000+i, its
     * button tag i and its edit box tag 100+i; for i = 2 that is 1002, 2 and 102. Searching inside
     * the found row means the button and edit tags only need to differ within that row.
     */
    private void showQuickFields() {
        TextView btnValue;
        EditText etValue;
        String txtValue;
        View answerRow;

        for (int i = 0; i < quickFieldDefs.size(); i++) {
            answerRow = layUserInfo.findViewWithTag(1000 + i);
            btnValue = answerRow.findViewWithTag(i);
            etValue = answerRow.findViewWithTag(100 + i);

            // column_name picks the character slot that holds this field, so "character3" reads
            // getCharacter3. A name outside character1 to character40 yields an empty string,
            // which clears the row's views.
            if (quickFieldDefs.get(i).get("column_name").equals("character1")) {
                txtValue = quickRecord.getCharacter1();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character2")) {
                txtValue = quickRecord.getCharacter2();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character3")) {
                txtValue = quickRecord.getCharacter3();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character4")) {
                txtValue = quickRecord.getCharacter4();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character5")) {
                txtValue = quickRecord.getCharacter5();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character6")) {
                txtValue = quickRecord.getCharacter6();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character7")) {
                txtValue = quickRecord.getCharacter7();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character8")) {
                txtValue = quickRecord.getCharacter8();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character9")) {
                txtValue = quickRecord.getCharacter9();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character10")) {
                txtValue = quickRecord.getCharacter10();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character11")) {
                txtValue = quickRecord.getCharacter11();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character12")) {
                txtValue = quickRecord.getCharacter12();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character13")) {
                txtValue = quickRecord.getCharacter13();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character14")) {
                txtValue = quickRecord.getCharacter14();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character15")) {
                txtValue = quickRecord.getCharacter15();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character16")) {
                txtValue = quickRecord.getCharacter16();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character17")) {
                txtValue = quickRecord.getCharacter17();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character18")) {
                txtValue = quickRecord.getCharacter18();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character19")) {
                txtValue = quickRecord.getCharacter19();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character20")) {
                txtValue = quickRecord.getCharacter20();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character21")) {
                txtValue = quickRecord.getCharacter21();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character22")) {
                txtValue = quickRecord.getCharacter22();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character23")) {
                txtValue = quickRecord.getCharacter23();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character24")) {
                txtValue = quickRecord.getCharacter24();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character25")) {
                txtValue = quickRecord.getCharacter25();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character26")) {
                txtValue = quickRecord.getCharacter26();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character27")) {
                txtValue = quickRecord.getCharacter27();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character28")) {
                txtValue = quickRecord.getCharacter28();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character29")) {
                txtValue = quickRecord.getCharacter29();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character30")) {
                txtValue = quickRecord.getCharacter30();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character31")) {
                txtValue = quickRecord.getCharacter31();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character32")) {
                txtValue = quickRecord.getCharacter32();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character33")) {
                txtValue = quickRecord.getCharacter33();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character34")) {
                txtValue = quickRecord.getCharacter34();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character35")) {
                txtValue = quickRecord.getCharacter35();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character36")) {
                txtValue = quickRecord.getCharacter36();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character37")) {
                txtValue = quickRecord.getCharacter37();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character38")) {
                txtValue = quickRecord.getCharacter38();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character39")) {
                txtValue = quickRecord.getCharacter39();
            } else if (quickFieldDefs.get(i).get("column_name").equals("character40")) {
                txtValue = quickRecord.getCharacter40();
            } else {
                txtValue = "";
            }
            // A null slot leaves both views as built, so their hints stay visible. Only non-empty
            // values get the type 5 or 6 reformatting.
            if (txtValue != null) {
                if (txtValue.length() > 0) {
                    switch (Integer.parseInt(quickFieldDefs.get(i).get("char_datatype").toString())) {
                        case 5:  //日期型字符
                            txtValue = PhoneUtils.formatDateStr(txtValue);
                            break;
                        case 6:  //时间型字符
                            txtValue = PhoneUtils.formatDateTimeStr(txtValue);
                            break;
                    }
                }
                // Both views get the same text. buildFieldRows shows only the button for types 1,
                // 4, 5 and 6, and only the edit box for types 2 and 3.
                btnValue.setText(txtValue);
                etValue.setText(txtValue);
            }
        }
    }

    /**
     * Mirrors showQuickFields for track fields, using row tag 2000+i, button tag 400+i and edit
     * tag 200+i. For i = 3 those are 2003, 403 and 203.
     */
    private void showTrackFields() {
        TextView btnValue;
        EditText etValue;
        String txtValue;
        View answerRow;

        for (int i = 0; i < trackFieldDefs.size(); i++) {
            answerRow = layUserInfo.findViewWithTag(2000 + i);
            btnValue = answerRow.findViewWithTag(400 + i);
            etValue = answerRow.findViewWithTag(200 + i);

            // Same column_name mapping as for quick fields, read from trackRecord instead.
            if (trackFieldDefs.get(i).get("column_name").equals("character1")) {
                txtValue = trackRecord.getCharacter1();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character2")) {
                txtValue = trackRecord.getCharacter2();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character3")) {
                txtValue = trackRecord.getCharacter3();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character4")) {
                txtValue = trackRecord.getCharacter4();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character5")) {
                txtValue = trackRecord.getCharacter5();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character6")) {
                txtValue = trackRecord.getCharacter6();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character7")) {
                txtValue = trackRecord.getCharacter7();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character8")) {
                txtValue = trackRecord.getCharacter8();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character9")) {
                txtValue = trackRecord.getCharacter9();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character10")) {
                txtValue = trackRecord.getCharacter10();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character11")) {
                txtValue = trackRecord.getCharacter11();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character12")) {
                txtValue = trackRecord.getCharacter12();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character13")) {
                txtValue = trackRecord.getCharacter13();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character14")) {
                txtValue = trackRecord.getCharacter14();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character15")) {
                txtValue = trackRecord.getCharacter15();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character16")) {
                txtValue = trackRecord.getCharacter16();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character17")) {
                txtValue = trackRecord.getCharacter17();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character18")) {
                txtValue = trackRecord.getCharacter18();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character19")) {
                txtValue = trackRecord.getCharacter19();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character20")) {
                txtValue = trackRecord.getCharacter20();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character21")) {
                txtValue = trackRecord.getCharacter21();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character22")) {
                txtValue = trackRecord.getCharacter22();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character23")) {
                txtValue = trackRecord.getCharacter23();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character24")) {
                txtValue = trackRecord.getCharacter24();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character25")) {
                txtValue = trackRecord.getCharacter25();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character26")) {
                txtValue = trackRecord.getCharacter26();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character27")) {
                txtValue = trackRecord.getCharacter27();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character28")) {
                txtValue = trackRecord.getCharacter28();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character29")) {
                txtValue = trackRecord.getCharacter29();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character30")) {
                txtValue = trackRecord.getCharacter30();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character31")) {
                txtValue = trackRecord.getCharacter31();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character32")) {
                txtValue = trackRecord.getCharacter32();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character33")) {
                txtValue = trackRecord.getCharacter33();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character34")) {
                txtValue = trackRecord.getCharacter34();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character35")) {
                txtValue = trackRecord.getCharacter35();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character36")) {
                txtValue = trackRecord.getCharacter36();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character37")) {
                txtValue = trackRecord.getCharacter37();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character38")) {
                txtValue = trackRecord.getCharacter38();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character39")) {
                txtValue = trackRecord.getCharacter39();
            } else if (trackFieldDefs.get(i).get("column_name").equals("character40")) {
                txtValue = trackRecord.getCharacter40();
            } else {
                txtValue = "";
            }
            // A null slot leaves the row untouched, and dates and times are reformatted only when
            // non-empty, as for quick fields.
            if (txtValue != null) {
                if (txtValue.length() > 0) {
                    switch (Integer.parseInt(trackFieldDefs.get(i).get("char_datatype").toString())) {
                        case 5:  //日期型字符
                            txtValue = PhoneUtils.formatDateStr(txtValue);
                            break;
                        case 6:  //时间型字符
                            txtValue = PhoneUtils.formatDateTimeStr(txtValue);
                            break;
                    }
                }
                btnValue.setText(txtValue);
                etValue.setText(txtValue);
            }
        }
    }

    /**
     * Replacing the object drops any loaded values and ids. The next collect step fills a blank
     * record, and the save method sets its ids before inserting.
     */
    private void resetQuickRecord() {

        quickRecord = new DbCaseData();

    }

    private void resetTrackRecord() {

        trackRecord = new DbCaseData();

    }

    /**
     * Add mode only. Loads the source options and the quick field definitions on the UI thread,
     * then builds the rows. trackFieldDefs is still empty, so only quick rows are built.
     */
    private void initNewRecord() {
        customerRecord = new CustomerInfo();
        //加载客户来源选择选项
        sourceRepository.listQuickTracks(sourceOptions);
        //加载快速跟进字段
        optionRepository.loadCharList(quickFieldDefs, "quick");
        buildFieldRows();
        quickRecordEmpty = true;
        resetQuickRecord();
    }


    /**
     * Fetches the views the other methods rely on and starts the rotating tip icon in both modes.
     * In modify mode it hides the source row and shows the edit title.
     */
    private void bindViews() {
        //获取控件
        View tvRight = findViewById(R.id.tvOther);
        TextView tvTitle = findViewById(R.id.tvTitle);
        etName = findViewById(R.id.etName);
        etPhone = findViewById(R.id.etPhone);
        etMark = findViewById(R.id.etMark);
        layFrom = findViewById(R.id.layFrom);
        tvFrom = findViewById(R.id.tvFrom);
        tvFromValue = findViewById(R.id.tvFromValue);
        layRight = findViewById(R.id.layRight);
        //标题栏右侧布局初始化为可见及旋转图标
        layRight.setVisibility(View.VISIBLE);
        ivRight = findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(animation);
        tvRight.setVisibility(View.VISIBLE);  //设定右侧提示按钮可见
        layUserInfo = findViewById(R.id.layUserInfo);  //客户信息编辑布局

        //根据修改方式,初始化标题栏文字.
        if (recordMode.equals("ModifyRecord")) {
            //隐藏客户来源选择框
            layFrom.setVisibility(View.GONE);
            tvTitle.setText(R.string.willing_edit);
        } else {
            tvTitle.setText(R.string.willing_new);
        }
    }

    /**
     * Wires the back, tip, source and save clicks. The save handler branches on recordMode the
     * same way onCreate does.
     */
    private void bindListeners() {
        //设定控件事件
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the tip screen, passing an image resource under the ImageSrcId extra.
                Intent intent = new Intent();
                intent.setClass(WillingEditActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId", R.mipmap.tip_willing_info);
                startActivity(intent);
            }
        });

        tvFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // sourceOptions is filled only in add mode, which is also the only mode in
                    // which this row is visible. The picker receives tvFrom and tvFromValue as its
                    // targets.
                    PickerDialogs.showSingleSelect(WillingEditActivity.this, sourceOptions, tvFrom, tvFromValue, "请选择客户来源：", false, false);
                }
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When PhoneUtils.isNotFastClick returns false the tap is ignored, so no further
                // save thread is started for that tap.
                if (PhoneUtils.isNotFastClick()) {
                    if (recordMode.equals("ModifyRecord")) {
                        submitModify();
                    } else {
                        submitAdd();
                    }
                }
            }
        });
    }


    /**
     * Validates on the UI thread before handing off. Input of only spaces trims to "" and triggers
     * the first warning, and any other number must pass the mobile or the landline check. Only
     * then does updateRecord run on a new thread.
     */
    private void submitModify() {
        String phoneNumber = etPhone.getText().toString().trim();

        if (phoneNumber.equals("")) {
            ToastUtils.createWarningToast(this, "请输入客户的电话号码！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (!PhoneUtils.isMobileNumber(phoneNumber) && !PhoneUtils.isLandlineNumber(phoneNumber)) {
            ToastUtils.createWarningToast(this, "请输入正确的电话号码！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        // phoneNumber is effectively final, which lets the lambda capture the validated value for
        // the worker thread.
        new Thread(() -> updateRecord(phoneNumber)).start();
    }

    /**
     * Runs the same checks as submitModify, but checks the source first. An empty source is
     * therefore reported even when the number is also missing.
     */
    private void submitAdd() {
        String phoneNumber = etPhone.getText().toString().trim();

        if (tvFromValue.getText().toString().trim().isEmpty()) {
            ToastUtils.createWarningToast(this, "请选择客户来源！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (phoneNumber.equals("")) {
            ToastUtils.createWarningToast(this, "请输入客户的电话号码！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (!PhoneUtils.isMobileNumber(phoneNumber) && !PhoneUtils.isLandlineNumber(phoneNumber)) {
            ToastUtils.createWarningToast(this, "请输入正确的电话号码！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        new Thread(() -> addRecord(phoneNumber)).start();
    }

    /**
     * Builds one row per field definition, quick fields first and then track fields, and appends
     * each to layUserInfo. The tags set here are the only link between a row and its definition
     * index. showQuickFields, showTrackFields and both collect methods depend on these tag offsets
     * staying as they are.
     */
    private void buildFieldRows() {
        LayoutInflater layoutInflater;
        View answerRow;

        //获取布局管理器
        try {
            layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            //处理快速字段控件
            for (int i = 0; i < quickFieldDefs.size(); i++) {
                String charName = quickFieldDefs.get(i).get("char_name").toString();
                //根据字段名称长度，加载不同的布局
                if (charName.length() > 6) {
                    answerRow = layoutInflater.inflate(R.layout.ui_row_edit1, null);
                } else {
                    answerRow = layoutInflater.inflate(R.layout.ui_row_edit2, null);
                }
                TextView tvName = (TextView) answerRow.findViewById(R.id.tvName);
                TextView tvHide = (TextView) answerRow.findViewById(R.id.tvHide);
                TextView tvUnit = (TextView) answerRow.findViewById(R.id.tvUnit);
                TextView btnValue = (TextView) answerRow.findViewById(R.id.btnValue);
                TextView btnClear = (TextView) answerRow.findViewById(R.id.btnClear);
                View layValue = answerRow.findViewById(R.id.layValue);
                EditText etValue = (EditText) answerRow.findViewById(R.id.etValue);
                // For quick index i the row is tagged 1000+i, the button i, the edit box 100+i and
                // the hidden view 10000+i. The button tag equals the index, which the quick click
                // handlers and collectQuickFields read back.
                answerRow.setTag(1000 + i);
                btnValue.setTag(i);
                etValue.setTag(100 + i);
                tvHide.setTag(10000 + i);
                //设定控件值
                //添加字段名
                tvName.setText(quickFieldDefs.get(i).get("char_name") + "：");

                //为不可空字段加标志
                if (quickFieldDefs.get(i).get("char_null").toString().equals("N")) {
                    tvName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_not_null), null, null, null);
                }

                //添加字段单位
                tvUnit.setVisibility(View.GONE);
                int dataType = Integer.parseInt(quickFieldDefs.get(i).get("char_datatype").toString());
                // Types 1, 4, 5 and 6 use the tappable button filled by a picker, and only type 1
                // shows its unit. Types 2 and 3 take typed input in the visible edit box instead.
                if ((dataType != 2) && (dataType != 3)) {
                    if (dataType == 1) {
                        tvUnit.setText(quickFieldDefs.get(i).get("char_unit").toString());
                        tvUnit.setVisibility(View.VISIBLE);
                    }
                    layValue.setVisibility(View.VISIBLE);
                    btnClear.setVisibility(View.GONE);
                    etValue.setVisibility(View.GONE);

                    //清除按钮事件
                    btnClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            btnValue.setText("");
                            btnClear.setText("");
                        }
                    });
                    //控件文字变化事件
                    btnValue.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            if (btnValue.getText().toString().length() > 0) {
                                btnClear.setVisibility(View.VISIBLE);
                            } else {
                                btnClear.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    layValue.setVisibility(View.GONE);
                    etValue.setVisibility(View.VISIBLE);
                }

                //根据不同的类型设定效果
                switch (dataType) {
                    case 1:  //数值型
                        btnValue.setHint("请输入" + quickFieldDefs.get(i).get("char_name").toString());
                        //设定控件文字点击事件
                        btnValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //弹出小数点处理界面
                                int intValue = Integer.parseInt(quickFieldDefs.get((int) Integer.parseInt(btnValue.getTag().toString())).get("char_decimal").toString());
                                PickerDialogs.showCalculator(WillingEditActivity.this, btnValue, layUserInfo, intValue);
                            }
                        });
                        break;
                    case 2: //字符型
                        etValue.setHint("请输入" + quickFieldDefs.get(i).get("char_name").toString());
                        etValue.setSingleLine(true);
                        break;
                    case 3:  //文本型
                        etValue.setMinLines(5);
                        etValue.setGravity(Gravity.START);
                        etValue.setHint("请输入" + quickFieldDefs.get(i).get("char_name").toString());
                        break;
                    case 4:  //选择字段
                        btnValue.setHint("请选择" + quickFieldDefs.get(i).get("char_name").toString());
                        // char_multi "Y" opens a multi-select and any other value a single-select.
                        // Both reload the options into a new selectedOptions list on every click,
                        // using "quick" as the track key.
                        if (quickFieldDefs.get(i).get("char_multi").equals("Y")) {
                            //设定控件文字点击事件
                            btnValue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (PhoneUtils.isNotFastClick()) {
                                        String charId = quickFieldDefs.get(Integer.parseInt(btnValue.getTag().toString())).get("char_id").toString();
                                        selectedOptions = new ArrayList<>();
                                        fieldRepository.loadValues(selectedOptions, "quick", charId);
                                        PickerDialogs.showMultiSelect(WillingEditActivity.this, selectedOptions, btnValue, "请选择" + charName);
                                    }
                                }
                            });
                        } else {  //单选框字段
                            //设定控件文字点击事件
                            btnValue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (PhoneUtils.isNotFastClick()) {
                                        String charId = quickFieldDefs.get(Integer.parseInt(btnValue.getTag().toString())).get("char_id").toString();
                                        selectedOptions = new ArrayList<>();
                                        fieldRepository.loadValues(selectedOptions, "quick", charId);
                                        PickerDialogs.showSelectDialog(WillingEditActivity.this, selectedOptions, btnValue, "请选择" + charName);
                                    }
                                }
                            });
                        }
                        break;
                    case 5:  //日期型
                        btnValue.setHint("请选择" + quickFieldDefs.get(i).get("char_name").toString());
                        //设定控件文字点击事件
                        btnValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //弹出日期选择框
                                PickerDialogs.showDatePicker(WillingEditActivity.this, btnValue, "请选择" + charName, 2);
                            }
                        });
                        break;
                    // Type 6 opens the picker with its time wheels. When a stored value is shown,
                    // type 5 is formatted with formatDateStr and type 6 with formatDateTimeStr.
                    case 6:  //时间型
                        btnValue.setHint("请选择" + quickFieldDefs.get(i).get("char_name").toString());
                        //设定控件文字点击事件
                        btnValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //弹出日期选择框
                                PickerDialogs.showDatePicker(WillingEditActivity.this, btnValue, "请选择" + charName, 3);
                            }
                        });
                        break;
                    default:
                        break;
                }

                //将跟进字段布局加入客户信息布局
                layUserInfo.addView(answerRow);
            }
            //处理追踪字段控件
            for (int i = 0; i < trackFieldDefs.size(); i++) {
                String charName = trackFieldDefs.get(i).get("char_name").toString();
                //根据字段名称长度，加载不同的布局
                if (charName.length() > 6) {
                    answerRow = layoutInflater.inflate(R.layout.ui_row_edit1, null);
                } else {
                    answerRow = layoutInflater.inflate(R.layout.ui_row_edit2, null);
                }
                TextView tvName = (TextView) answerRow.findViewById(R.id.tvName);
                TextView tvHide = (TextView) answerRow.findViewById(R.id.tvHide);
                TextView tvUnit = (TextView) answerRow.findViewById(R.id.tvUnit);
                TextView btnValue = (TextView) answerRow.findViewById(R.id.btnValue);
                TextView btnClear = (TextView) answerRow.findViewById(R.id.btnClear);
                View layValue = answerRow.findViewById(R.id.layValue);
                EditText etValue = (EditText) answerRow.findViewById(R.id.etValue);
                answerRow.setTag(2000 + i);
                btnValue.setTag(400 + i);
                etValue.setTag(200 + i);
                tvHide.setTag(20000 + i);
                //设定控件值
                //添加字段名
                tvName.setText(trackFieldDefs.get(i).get("char_name") + "：");

                //为不可空字段加标志
                if (trackFieldDefs.get(i).get("char_null").toString().equals("N")) {
                    tvName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_not_null), null, null, null);
                }

                //添加字段单位
                tvUnit.setVisibility(View.GONE);
                int dataType = Integer.parseInt(trackFieldDefs.get(i).get("char_datatype").toString());
                if ((dataType != 2) && (dataType != 3)) {
                    if (dataType == 1) {
                        tvUnit.setText(trackFieldDefs.get(i).get("char_unit").toString());
                        tvUnit.setVisibility(View.VISIBLE);
                    }
                    layValue.setVisibility(View.VISIBLE);
                    btnClear.setVisibility(View.GONE);
                    etValue.setVisibility(View.GONE);

                    //清除按钮事件
                    btnClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            btnValue.setText("");
                            btnClear.setText("");
                        }
                    });
                    //控件文字变化事件
                    btnValue.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            if (btnValue.getText().toString().length() > 0) {
                                btnClear.setVisibility(View.VISIBLE);
                            } else {
                                btnClear.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    layValue.setVisibility(View.GONE);
                    etValue.setVisibility(View.VISIBLE);
                }

                //根据不同的类型设定效果
                switch (dataType) {
                    case 1:  //数值型
                        btnValue.setHint("请输入" + trackFieldDefs.get(i).get("char_name").toString());
                        //设定控件文字点击事件
                        btnValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //弹出小数点处理界面
                                int intValue = Integer.parseInt(trackFieldDefs.get((int) Integer.parseInt(btnValue.getTag().toString()) - 400).get("char_decimal").toString());
                                PickerDialogs.showCalculator(WillingEditActivity.this, btnValue, layUserInfo, intValue);
                            }
                        });
                        break;
                    case 2: //字符型
                        etValue.setHint("请输入" + trackFieldDefs.get(i).get("char_name").toString());
                        etValue.setSingleLine(true);
                        break;
                    case 3:  //文本型
                        etValue.setMinLines(5);
                        etValue.setGravity(Gravity.START);
                        etValue.setHint("请输入" + trackFieldDefs.get(i).get("char_name").toString());
                        break;
                    case 4:  //选择字段
                        btnValue.setHint("请选择" + trackFieldDefs.get(i).get("char_name").toString());
                        if (trackFieldDefs.get(i).get("char_multi").equals("Y")) {
                            //设定控件文字点击事件
                            btnValue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (PhoneUtils.isNotFastClick()) {
                                        String charId = trackFieldDefs.get(Integer.parseInt(btnValue.getTag().toString()) - 400).get("char_id").toString();
                                        selectedOptions = new ArrayList<>();
                                        // Track choice options are loaded under the current
                                        // trackId rather than "quick".
                                        fieldRepository.loadValues(selectedOptions, trackId, charId);
                                        PickerDialogs.showMultiSelect(WillingEditActivity.this, selectedOptions, btnValue, "请选择" + charName);
                                    }
                                }
                            });
                        } else {  //单选框字段
                            //设定控件文字点击事件
                            btnValue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (PhoneUtils.isNotFastClick()) {
                                        String charId = trackFieldDefs.get(Integer.parseInt(btnValue.getTag().toString()) - 400).get("char_id").toString();
                                        selectedOptions = new ArrayList<>();
                                        fieldRepository.loadValues(selectedOptions, trackId, charId);
                                        PickerDialogs.showSelectDialog(WillingEditActivity.this, selectedOptions, btnValue, "请选择" + charName);
                                    }
                                }
                            });
                        }
                        break;
                    case 5:  //日期型
                        btnValue.setHint("请选择" + trackFieldDefs.get(i).get("char_name").toString());
                        //设定控件文字点击事件
                        btnValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //弹出日期选择框
                                PickerDialogs.showDatePicker(WillingEditActivity.this, btnValue, "请选择" + charName, 2);
                            }
                        });
                        break;
                    case 6:  //时间型
                        btnValue.setHint("请选择" + trackFieldDefs.get(i).get("char_name").toString());
                        //设定控件文字点击事件
                        btnValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //弹出日期选择框
                                PickerDialogs.showDatePicker(WillingEditActivity.this, btnValue, "请选择" + charName, 3);
                            }
                        });
                        break;
                    default:
                        break;
                }

                //将跟进字段布局加入客户信息布局
                layUserInfo.addView(answerRow);
            }
        } catch (Exception e) {
            //忽略界面构建中的异常
        }
    }

    //快速字段信息校验及转存
    private boolean collectQuickFields() {
        // Runs on a worker thread. It stops at the first required field with an empty button and
        // edit box and posts the warning through messageHandler, so the toast appears on the UI
        // thread. Fields before that one have already been copied into quickRecord.
        TextView btnValue;
        EditText etValue;
        View answerRow;
        String charName;  //字段名称
        int dataType;
        String txtValue; //字符控件值

        for (int i = 0; i < quickFieldDefs.size(); i++) {
            answerRow = layUserInfo.findViewWithTag(1000 + i);
            btnValue = answerRow.findViewWithTag(i);
            etValue = answerRow.findViewWithTag(100 + i);
            //判断是否允许为空
            if ((quickFieldDefs.get(i).get("char_null").toString().equals("N"))) {
                // Both views are checked because, depending on the type, either one holds the
                // value.
                if (etValue.getText().toString().equals("") && btnValue.getText().toString().equals("")) {
                    charName = quickFieldDefs.get(i).get("char_name").toString();
                    String txtWarning = "“{0}”不允许为空！";
                    // MessageFormat puts the field name in place of {0}, so a field named Budget
                    // produces the pattern with Budget inside the quotes.
                    txtWarning = MessageFormat.format(txtWarning, charName);
                    Message messageTips = Message.obtain();
                    messageTips.obj = txtWarning;
                    // Message.obtain takes a message from the shared pool. Only obj is set, and
                    // handleMessage turns it back into text.
                    messageHandler.sendMessage(messageTips);
                    return false;
                }
            }

            //转存文字信息
            txtValue = btnValue.getText().toString();
            //判断控件类型
            dataType = Integer.parseInt(quickFieldDefs.get(i).get("char_datatype").toString());
            // For types 2 and 3 the edit box text is taken. Type 1 keeps the button text set by
            // the calculator and is then formatted. Types 4 to 6 keep the button text set by their
            // pickers.
            if ((dataType == 2) || (dataType == 1) || (dataType == 3)) {
                if (dataType != 1) {
                    txtValue = etValue.getText().toString();
                }
                // The decimal count comes from char_decimal of the definition whose index is the
                // button tag, which for quick rows equals i. A char_decimal of "2" passes 2 as the
                // count to formatWithDecimalsStr.
                if (dataType == 1) {
                    //限制数值小数点位数
                    txtValue = PhoneUtils.formatWithDecimalsStr(txtValue, PhoneUtils.roundToInt(quickFieldDefs.get(PhoneUtils.roundToInt(btnValue.getTag().toString())).get("char_decimal").toString()));
                }
            }

            // Only the slot named by column_name is written. A name outside character1 to
            // character40 is dropped without any warning.
            if (quickFieldDefs.get(i).get("column_name").equals("character1")) {
                quickRecord.setCharacter1(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character2")) {
                quickRecord.setCharacter2(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character3")) {
                quickRecord.setCharacter3(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character4")) {
                quickRecord.setCharacter4(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character5")) {
                quickRecord.setCharacter5(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character6")) {
                quickRecord.setCharacter6(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character7")) {
                quickRecord.setCharacter7(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character8")) {
                quickRecord.setCharacter8(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character9")) {
                quickRecord.setCharacter9(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character10")) {
                quickRecord.setCharacter10(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character11")) {
                quickRecord.setCharacter11(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character12")) {
                quickRecord.setCharacter12(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character13")) {
                quickRecord.setCharacter13(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character14")) {
                quickRecord.setCharacter14(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character15")) {
                quickRecord.setCharacter15(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character16")) {
                quickRecord.setCharacter16(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character17")) {
                quickRecord.setCharacter17(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character18")) {
                quickRecord.setCharacter18(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character19")) {
                quickRecord.setCharacter19(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character20")) {
                quickRecord.setCharacter20(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character21")) {
                quickRecord.setCharacter21(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character22")) {
                quickRecord.setCharacter22(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character23")) {
                quickRecord.setCharacter23(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character24")) {
                quickRecord.setCharacter24(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character25")) {
                quickRecord.setCharacter25(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character26")) {
                quickRecord.setCharacter26(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character27")) {
                quickRecord.setCharacter27(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character28")) {
                quickRecord.setCharacter28(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character29")) {
                quickRecord.setCharacter29(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character30")) {
                quickRecord.setCharacter30(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character31")) {
                quickRecord.setCharacter31(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character32")) {
                quickRecord.setCharacter32(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character33")) {
                quickRecord.setCharacter33(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character34")) {
                quickRecord.setCharacter34(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character35")) {
                quickRecord.setCharacter35(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character36")) {
                quickRecord.setCharacter36(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character37")) {
                quickRecord.setCharacter37(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character38")) {
                quickRecord.setCharacter38(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character39")) {
                quickRecord.setCharacter39(txtValue);
            } else if (quickFieldDefs.get(i).get("column_name").equals("character40")) {
                quickRecord.setCharacter40(txtValue);
            }
        }
        return true;
    }

    //追踪字段信息校验及转存
    private boolean collectTrackFields() {
        // Same required check and copying as collectQuickFields, but into trackRecord, using row
        // tag 2000+i, button 400+i and edit 200+i. Number fields keep the calculator's button text
        // without the decimal formatting that quick fields get.
        TextView btnValue;
        EditText etValue;
        View answerRow;
        String charName;  //字段名称
        int dataType;
        String txtValue; //字符控件值

        for (int i = 0; i < trackFieldDefs.size(); i++) {
            answerRow = layUserInfo.findViewWithTag(2000 + i);
            btnValue = answerRow.findViewWithTag(400 + i);
            etValue = answerRow.findViewWithTag(200 + i);
            //判断是否允许为空
            if ((trackFieldDefs.get(i).get("char_null").toString().equals("N"))) {
                if (etValue.getText().toString().equals("") && btnValue.getText().toString().equals("")) {
                    charName = trackFieldDefs.get(i).get("char_name").toString();
                    String txtWarning = "“{0}”不允许为空！";
                    txtWarning = MessageFormat.format(txtWarning, charName);
                    Message messageTips = Message.obtain();
                    messageTips.obj = txtWarning;
                    messageHandler.sendMessage(messageTips);
                    return false;
                }
            }

            //转存文字信息
            txtValue = btnValue.getText().toString();

            //判断控件类型
            dataType = Integer.parseInt(trackFieldDefs.get(i).get("char_datatype").toString());
            // Types 2 and 3 take the edit box text; every other type keeps the button text.
            if ((dataType == 2) || (dataType == 3)) {
                txtValue = etValue.getText().toString();
            }

            // column_name selects the character slot exactly as it does for quick fields.
            if (trackFieldDefs.get(i).get("column_name").equals("character1")) {
                trackRecord.setCharacter1(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character2")) {
                trackRecord.setCharacter2(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character3")) {
                trackRecord.setCharacter3(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character4")) {
                trackRecord.setCharacter4(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character5")) {
                trackRecord.setCharacter5(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character6")) {
                trackRecord.setCharacter6(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character7")) {
                trackRecord.setCharacter7(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character8")) {
                trackRecord.setCharacter8(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character9")) {
                trackRecord.setCharacter9(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character10")) {
                trackRecord.setCharacter10(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character11")) {
                trackRecord.setCharacter11(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character12")) {
                trackRecord.setCharacter12(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character13")) {
                trackRecord.setCharacter13(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character14")) {
                trackRecord.setCharacter14(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character15")) {
                trackRecord.setCharacter15(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character16")) {
                trackRecord.setCharacter16(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character17")) {
                trackRecord.setCharacter17(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character18")) {
                trackRecord.setCharacter18(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character19")) {
                trackRecord.setCharacter19(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character20")) {
                trackRecord.setCharacter20(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character21")) {
                trackRecord.setCharacter21(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character22")) {
                trackRecord.setCharacter22(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character23")) {
                trackRecord.setCharacter23(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character24")) {
                trackRecord.setCharacter24(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character25")) {
                trackRecord.setCharacter25(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character26")) {
                trackRecord.setCharacter26(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character27")) {
                trackRecord.setCharacter27(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character28")) {
                trackRecord.setCharacter28(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character29")) {
                trackRecord.setCharacter29(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character30")) {
                trackRecord.setCharacter30(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character31")) {
                trackRecord.setCharacter31(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character32")) {
                trackRecord.setCharacter32(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character33")) {
                trackRecord.setCharacter33(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character34")) {
                trackRecord.setCharacter34(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character35")) {
                trackRecord.setCharacter35(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character36")) {
                trackRecord.setCharacter36(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character37")) {
                trackRecord.setCharacter37(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character38")) {
                trackRecord.setCharacter38(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character39")) {
                trackRecord.setCharacter39(txtValue);
            } else if (trackFieldDefs.get(i).get("column_name").equals("character40")) {
                trackRecord.setCharacter40(txtValue);
            }
        }
        return true;
    }


    /**
     * Created while the activity object is constructed on the main thread, so the no-argument
     * constructor binds it to the main looper. This lets the collect methods on worker threads
     * post warnings here for display as toasts.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ToastUtils.createWarningToast(WillingEditActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT, true).show();
        }
    };

}
