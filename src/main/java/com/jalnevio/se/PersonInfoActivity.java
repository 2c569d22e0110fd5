/*
 * Shows one customer's name and phone number and lets the user edit the name plus two sets of
 * fields built from dictionaries: a "quick" set stored under the key phoneId + "+quick", and a
 * tracking set stored under phoneId and trackId. onCreate reads both extras, then a worker thread
 * loads the customer, both dictionaries and both stored records, and hands off to the UI thread.
 * There updateViews builds one row per dictionary entry, fills each row from its record and
 * dismisses the loading dialog. Rows and their widgets are found again only by integer view tags,
 * so buildFormRows, the fill methods and the collect methods must all use the same tag offsets.
 * Saving runs on another worker thread: both collect methods copy row text into the records,
 * validation warnings reach the UI thread through messageHandler, and on success each set with
 * dictionary entries is inserted or updated, the customer row is updated and the screen closes.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;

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

import app.util2.PickerDialogs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import app.dao.CaseCharDao;
import app.dao.DbCaseDataDao;
import app.dao.DbCaseValueDao;
import app.dao.TrackPhoneDao;

import app.model.CustomerInfo;

import app.model.DbCaseData;

/**
 * 具体用户信息的Activity
 *
 */
public class PersonInfoActivity extends AppCompatActivity {

    /**
     * Container that buildFormRows appends every dynamic row to, quick rows first and then
     * tracking rows; the collect and fill methods look rows up in it by their row tags.
     */
    private LinearLayout userInfoLayout;  // 显示客户信息布局器
    private TextView phoneNumberView; // 客户手机号
    private EditText nameEdit; // 客户姓名

    /**
     * Reads and writes the DbCaseData records for both field sets. The quick record is looked up
     * by phoneId + "+quick" under group "quick"; the tracking record is looked up by phoneId under
     * trackId.
     */
    private DbCaseDataDao infoStore;
    /**
     * Fills quickItems and trackItems with field definitions. This class reads each map's
     * char_name, char_null, char_datatype, column_name, char_unit, char_decimal, char_multi and
     * char_id keys.
     */
    private CaseCharDao dictManager;
    /**
     * Loads the CustomerInfo for phoneId in loadData and writes it back with the edited name in
     * saveData.
     */
    private TrackPhoneDao personStore;
    /**
     * Used only by the choice-row click handlers to load that field's options into pendingOptions,
     * by group and char_id.
     */
    private DbCaseValueDao dataHelper;

    // 用于显示客户高频信息的列表
    private List<Map<String, Object>> quickItems = new ArrayList<>();
    /**
     * Stays empty when trackId is "quick", because loadData skips the tracking dictionary then;
     * with no entries, no tracking rows are built and saveData writes no tracking record.
     */
    private List<Map<String, Object>> trackItems = new ArrayList<>(); // 用于显示客户跟踪信息的列表
    /**
     * Replaced by a new list on every click of a choice row before loadValues fills it, so it only
     * ever holds the options of the row last opened.
     */
    private List<Map<String, Object>> pendingOptions = new ArrayList<>(); //存储选择的特征值

    /**
     * The initial empty object is replaced in loadData by the record found for phoneId; saveData
     * overwrites only its name from nameEdit before writing it back.
     */
    private CustomerInfo profile = new CustomerInfo();  // 具体用户信息对象
    /**
     * Replaced by loadData with the stored record, replaced again by resetQuickInfo when that
     * record has an empty phone id, and written into by collectQuickInputs. Columns that have no
     * dictionary entry keep whatever the loaded record held when it is updated.
     */
    private DbCaseData quickInfo = new DbCaseData(); // 某用户具体高频信息信息对象
    /**
     * Remains this blank object when trackId is "quick", since loadData then never assigns it;
     * otherwise it follows the same load, reset and collect path as quickInfo.
     */
    private DbCaseData trackInfo = new DbCaseData(); // 某用户具体跟踪信息对象
    // 数据加载等待提示框
    private LoadingDialog progressDialog;

    /**
     * Read from the "PhoneId" extra. It keys the customer lookup and the tracking record, and with
     * "+quick" appended it also keys the quick record.
     */
    private String phoneId; // 记录打开详细信息的电话号码
    /**
     * Group of the tracking fields, read from the "TrackId" extra. The value "quick" means only
     * the quick fields are shown. loadData calls equals on it, so the extra has to be present.
     */
    private String trackId;

    /**
     * Set in updateViews from whether a quick record was found: true makes saveData insert a new
     * record with its key filled in, false makes it update the loaded one.
     */
    private boolean quickNew = true;  // 客户高频信息是否为新
    private boolean trackNew = true; // 客户跟踪信息是否为新

    /**
     * Tapping anywhere in this area opens ShowTipActivity with the tip image for this screen.
     */
    private View rightLayout;  // 右侧按钮布局器
    private ImageView rightIcon; // 帮助按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: bindListeners uses rightLayout, which initViews assigns, and
        // loading starts last so the rows it builds land in the container initViews has already
        // found.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);
        Intent intent = this.getIntent();
        // Both extras are needed later: phoneId keys every lookup and insert, and trackId is
        // dereferenced in loadData and passed as the option group for tracking rows.
        phoneId = intent.getStringExtra("PhoneId");
        trackId = intent.getStringExtra("TrackId");
        // 初始化各种数据对象
        infoStore = new DbCaseDataDao(this);
        dictManager = new CaseCharDao(this);
        personStore = new TrackPhoneDao(this);
        dataHelper = new DbCaseValueDao(this);

        initViews();     // 初始化页面控件
        bindListeners();  // 绑定响应事件
        startLoading();  // 启动数据加载
    }


    /**
     * 初始化页面
     */
    private void initViews() {
        // Only the fixed widgets are found here; the field rows do not exist until buildFormRows
        // runs after loading.
        TextView titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.detail_user_info_edit);
        // 获取多项动态创建布局对象
        userInfoLayout = (LinearLayout) findViewById(R.id.layUserInfo);
        phoneNumberView = (TextView) findViewById(R.id.tvPhoneNumber);
        nameEdit = (EditText) findViewById(R.id.etName);

        rightLayout = findViewById(R.id.layRight);  // 使右侧按钮为可用并且显示  帮助按钮
        rightLayout.setVisibility(View.VISIBLE);
        rightIcon = (ImageView) findViewById(R.id.ivRight); // 设置帮助按钮图标
        rightIcon.setImageResource(R.mipmap.ic_tip);
        // 定义旋转动画
        Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rightIcon.startAnimation(rotateAnim); // 使当前的ImageView开始动画效果
    }

    /**
     * 动态的绑定响应事件
     */
    private void bindListeners() {
        // 左侧返回按钮
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The same tap guard as the save button and the choice rows, applied to closing
                // the screen.
                if (PhoneUtils.isNotFastClick()) {
                    // 关闭页面
                    PersonInfoActivity.this.finish();
                }
            }
        });

        // 右侧帮助按钮
        rightLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // ShowTipActivity receives the image resource id under "ImageSrcId"; this click
                // has no tap guard, unlike the others.
                Intent intent = new Intent();
                intent.setClass(PersonInfoActivity.this, ShowTipActivity.class);  // 转跳到展示帮助信息页面
                intent.putExtra("ImageSrcId", R.mipmap.tip_persion_info);
                PersonInfoActivity.this.startActivity(intent);
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each press that passes the guard starts its own save thread through startSave;
                // the guard decides whether a quick second press gets through.
                if (PhoneUtils.isNotFastClick()) {
                    startSave();  // 提交客户个人信息
                }
            }
        });
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Runs on the worker thread started by startLoading. Every database read happens here, and
        // no widget is touched until updateViews is posted to the UI thread.
        profile = personStore.findPhone(phoneId); //  根据电话号码获取客户个人信息
        dictManager.loadCharList(quickItems, "quick"); // 获取高频信息字典列表
        // The quick record's key appends "+quick" to the phone id, e.g. phone id "p1" is looked up
        // as "p1+quick" in group "quick". saveData sets the same key and group when it inserts a
        // new quick record, so later loads find it.
        quickInfo = infoStore.findData(phoneId + "+quick", "quick"); // 获取客户高频信息
        // When trackId is "quick" the tracking dictionary and record are skipped, trackItems stays
        // empty and trackInfo keeps its blank initial object.
        if (!trackId.equals("quick")) {
            dictManager.loadCharList(trackItems, trackId); // 获取跟踪信息字典表
            trackInfo = infoStore.findData(phoneId, trackId);  // 获取客户跟踪信息
        }
        // 更新UI显示
        runOnUiThread(new Runnable() {
            // Views may only be changed on the UI thread, so building and filling the rows is
            // handed off from this worker thread.
            public void run() {
                updateViews();
            }
        });
    }

    /**
     * 开始加载数据
     */
    private void startLoading() {
        // 创建数据加载进度框
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setMessage("正在加载");
        progressDialog = builder.create();
        // Not cancelable, so the dialog covers the screen until updateViews has built and filled
        // the rows and dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.show(); // 数据加载进行提示框
        // The database reads run off the UI thread; loadData posts updateViews back when it
        // finishes.
        new Thread(new Runnable() {
            public void run() {
                loadData(); //开启新线程加载数据
            }
        }).start();
    }

    /**
     * 更新显示
     */
    private void updateViews() {
        // Runs on the UI thread after loadData has replaced profile, quickInfo and trackInfo and
        // filled both dictionary lists.
        nameEdit.setText(profile.getCustomerName()); // 客户姓名
        phoneNumberView.setText(profile.getPhoneNumber()); // 设置客户电话号码显示
        // Rows must exist before fillQuickValues and fillTrackValues run, because those methods
        // find each row through the tags set here.
        this.buildFormRows(); // 根据客户跟踪信息和客户高频信息字典构建动态界面
        // An empty phone id in the record returned by findData means no quick record was stored.
        // The placeholder is then swapped for a fresh object, and quickNew makes saveData insert
        // instead of update. This check calls isEmpty directly, without the null test used for the
        // tracking record below.
        if (quickInfo.getPhoneId().isEmpty()) { // 如果读取到的高频信息为空那么高频信息为新
            quickNew = true;
            resetQuickInfo();
        } else {
            quickNew = false;
            fillQuickValues();
        }
        // 如果读取到的跟踪信息为空那么跟踪信息为新
        if (trackInfo.getPhoneId() == null || trackInfo.getPhoneId().isEmpty()) {
            // This branch is also taken when trackId is "quick", because trackInfo is still the
            // blank initial object; saveData then inserts nothing because trackItems is empty.
            trackNew = true;
            resetTrackInfo();
        } else {
            trackNew = false;
            fillTrackValues();
        }

        // Dismissed only after every row has been built and filled, so the form is never usable
        // half-loaded.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showSaveSuccess() {
        // Runs on the UI thread, posted from saveData once every database write is done; it shows
        // the success toast and then closes the screen.
        ToastUtils.createSuccessToast(this, "客户信息提交成功！", Toast.LENGTH_SHORT, true).show();
        finish();
    }

    /**
     * 开始保存数据
     */
    private void saveData() {
        // Runs on the save worker thread. The name is copied into profile first but reaches the
        // database only if both collect steps pass.
        profile.setCustomerName(nameEdit.getText().toString());
        // Quick inputs are checked first. If they fail, collectTrackInputs never runs and nothing
        // is written. Each collect method has already posted its own warning, so this method just
        // returns.
        if (!collectQuickInputs() || !collectTrackInputs()) {
            return;
        }
        // 将高频数据插入数据库
        if (quickNew) {  // 如果没有该用户的客户高频信息，那么则添加客户高频信息数据
            // A record is inserted only when the quick dictionary has entries. The key and group
            // set here are the same ones loadData uses to look the record up, e.g. "p1+quick" and
            // "quick".
            if (quickItems.size() > 0) {
                quickInfo.setPhoneId(phoneId + "+quick");
                quickInfo.setTrackId("quick");
                infoStore.insertData(quickInfo);
            }
        } else {
            if (quickItems.size() > 0) {  // 更新客户高频信息数据
                // Updates the record loaded in loadData, which already carries its key, so no key
                // is set here.
                infoStore.updateData(quickInfo);
            }
        }
        // 将跟踪数据插入数据库
        if (trackNew) {   // 如果没有该用户的客户跟踪信息，那么则添加客户跟踪信息数据
            if (trackItems.size() > 0) {
                // New tracking records are keyed by the plain phone id and trackId, matching the
                // findData call in loadData.
                trackInfo.setPhoneId(phoneId);
                trackInfo.setTrackId(trackId);
                infoStore.insertData(trackInfo);
            }
        } else {
            if (trackItems.size() > 0) {   // 更新客户跟踪信息数据
                infoStore.updateData(trackInfo);
            }
        }
        // Runs only after both field records have been written, and before the customer row is
        // updated and the screen closes.
        PhoneUtils.setDataChangedResult(this);

        // 更新客户的个人信息
        personStore.updatePhone(profile);
        // 更新UI显示(数据存储完毕)

        runOnUiThread(new Runnable() {
            // The toast and finish must run on the UI thread, so they are posted from this worker
            // thread.
            public void run() {
                showSaveSuccess();
            }
        });

    }

    /**
     * 开始保存数据
     */
    private void startSave() {
        // 开始保存数据
        new Thread(new Runnable() {
            public void run() {
                // The whole save runs off the UI thread, including reading widget text in the
                // collect methods. Success comes back through runOnUiThread and validation
                // warnings through messageHandler.
                saveData();  // 保存客户个人信息
            }
        }).start();
    }

    // 定义传递Message的handler
    Handler messageHandler = new Handler() {

        // The handler is created while the activity is being constructed, so it is bound to the UI
        // thread's looper. The collect methods run on the save thread and send the warning text as
        // msg.obj, and it is shown here as a warning toast.
        @Override
        public void handleMessage(Message msg) {

            // 显示Toast
            ToastUtils.createWarningToast(PersonInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT, true).show();
        }

    };

    /**
     * Walks quickItems in order, finding row i by tag 1000+i, its selection text by tag i and its
     * input box by tag 100+i, exactly as buildFormRows set them; e.g. entry 3 is row 1003 with
     * children 3 and 103. It returns false at the first required entry left empty, after posting a
     * warning, and entries before it are already written into quickInfo. It returns true once
     * every entry passes.
     */
    private boolean collectQuickInputs() {
        TextView temp = null;
        EditText temp2 = null;
        View tempRow = null;
        for (int i = 0; i < quickItems.size(); i++) {

            tempRow = (View) userInfoLayout.findViewWithTag(i + 1000);

            temp = (TextView) tempRow.findViewWithTag(i);

            temp2 = (EditText) tempRow.findViewWithTag(i + 100);

            // 判断输入值是否允许为空
            if (quickItems.get(i).get("char_null").toString().equals("N")) {
                // A required entry fails only when both the selection text and the input box are
                // empty, whichever of the two the row shows.
                if (temp2.getText().toString().equals("") && temp.getText().toString().equals("")) {

                    // 创建消息,利用handler显示Toast
                    String toastStr = MessageFormat.format("“{0}”不允许为空！", quickItems.get(i).get("char_name").toString());
                    Message msg = Message.obtain();
                    msg.obj = toastStr;
                    // The warning goes through messageHandler because this code runs on the save
                    // thread, not the UI thread.
                    messageHandler.sendMessage(msg);
                    return false;
                }
            }
            // The value is read from the selection text by default. Types 2 and 3, which
            // buildFormRows gives a visible input box, read the input box instead.
            String value = temp.getText().toString();

            int datatype = Integer.parseInt(quickItems.get(i).get("char_datatype").toString());
            if (datatype == 2 || datatype == 3) {
                value = temp2.getText().toString();
            }

            // column_name chooses which of the 40 character columns gets the value. A name outside
            // character1 to character40 stores nothing for that entry, and validation still
            // applies to it.
            if (quickItems.get(i).get("column_name").equals("character1")) {
                quickInfo.setCharacter1(value);
            } else if (quickItems.get(i).get("column_name").equals("character2")) {
                quickInfo.setCharacter2(value);
            } else if (quickItems.get(i).get("column_name").equals("character3")) {
                quickInfo.setCharacter3(value);
            } else if (quickItems.get(i).get("column_name").equals("character4")) {
                quickInfo.setCharacter4(value);
            } else if (quickItems.get(i).get("column_name").equals("character5")) {
                quickInfo.setCharacter5(value);
            } else if (quickItems.get(i).get("column_name").equals("character6")) {
                quickInfo.setCharacter6(value);
            } else if (quickItems.get(i).get("column_name").equals("character7")) {
                quickInfo.setCharacter7(value);
            } else if (quickItems.get(i).get("column_name").equals("character8")) {
                quickInfo.setCharacter8(value);
            } else if (quickItems.get(i).get("column_name").equals("character9")) {
                quickInfo.setCharacter9(value);
            } else if (quickItems.get(i).get("column_name").equals("character10")) {
                quickInfo.setCharacter10(value);
            } else if (quickItems.get(i).get("column_name").equals("character11")) {
                quickInfo.setCharacter11(value);
            } else if (quickItems.get(i).get("column_name").equals("character12")) {
                quickInfo.setCharacter12(value);
            } else if (quickItems.get(i).get("column_name").equals("character13")) {
                quickInfo.setCharacter13(value);
            } else if (quickItems.get(i).get("column_name").equals("character14")) {
                quickInfo.setCharacter14(value);
            } else if (quickItems.get(i).get("column_name").equals("character15")) {
                quickInfo.setCharacter15(value);
            } else if (quickItems.get(i).get("column_name").equals("character16")) {
                quickInfo.setCharacter16(value);
            } else if (quickItems.get(i).get("column_name").equals("character17")) {
                quickInfo.setCharacter17(value);
            } else if (quickItems.get(i).get("column_name").equals("character18")) {
                quickInfo.setCharacter18(value);
            } else if (quickItems.get(i).get("column_name").equals("character19")) {
                quickInfo.setCharacter19(value);
            } else if (quickItems.get(i).get("column_name").equals("character20")) {
                quickInfo.setCharacter20(value);
            } else if (quickItems.get(i).get("column_name").equals("character21")) {
                quickInfo.setCharacter21(value);
            } else if (quickItems.get(i).get("column_name").equals("character22")) {
                quickInfo.setCharacter22(value);
            } else if (quickItems.get(i).get("column_name").equals("character23")) {
                quickInfo.setCharacter23(value);
            } else if (quickItems.get(i).get("column_name").equals("character24")) {
                quickInfo.setCharacter24(value);
            } else if (quickItems.get(i).get("column_name").equals("character25")) {
                quickInfo.setCharacter25(value);
            } else if (quickItems.get(i).get("column_name").equals("character26")) {
                quickInfo.setCharacter26(value);
            } else if (quickItems.get(i).get("column_name").equals("character27")) {
                quickInfo.setCharacter27(value);
            } else if (quickItems.get(i).get("column_name").equals("character28")) {
                quickInfo.setCharacter28(value);
            } else if (quickItems.get(i).get("column_name").equals("character29")) {
                quickInfo.setCharacter29(value);
            } else if (quickItems.get(i).get("column_name").equals("character30")) {
                quickInfo.setCharacter30(value);
            } else if (quickItems.get(i).get("column_name").equals("character31")) {
                quickInfo.setCharacter31(value);
            } else if (quickItems.get(i).get("column_name").equals("character32")) {
                quickInfo.setCharacter32(value);
            } else if (quickItems.get(i).get("column_name").equals("character33")) {
                quickInfo.setCharacter33(value);
            } else if (quickItems.get(i).get("column_name").equals("character34")) {
                quickInfo.setCharacter34(value);
            } else if (quickItems.get(i).get("column_name").equals("character35")) {
                quickInfo.setCharacter35(value);
            } else if (quickItems.get(i).get("column_name").equals("character36")) {
                quickInfo.setCharacter36(value);
            } else if (quickItems.get(i).get("column_name").equals("character37")) {
                quickInfo.setCharacter37(value);
            } else if (quickItems.get(i).get("column_name").equals("character38")) {
                quickInfo.setCharacter38(value);
            } else if (quickItems.get(i).get("column_name").equals("character39")) {
                quickInfo.setCharacter39(value);
            } else if (quickItems.get(i).get("column_name").equals("character40")) {
                quickInfo.setCharacter40(value);
            }
        }
        return true;
    }

    /**
     * Same steps as collectQuickInputs, using the tracking offsets and writing into trackInfo: row
     * tag 2000+i, selection text 400+i and input box 200+i. For example, entry 0 is row 2000 with
     * children 400 and 200.
     */
    private boolean collectTrackInputs() {
        TextView temp = null;
        EditText temp2 = null;
        View tempRow = null;
        for (int i = 0; i < trackItems.size(); i++) {
            tempRow = (View) userInfoLayout.findViewWithTag(i + 2000);
            temp = (TextView) tempRow.findViewWithTag(i + 400); // 获取选值控件

            temp2 = (EditText) tempRow.findViewWithTag(i + 200); // 获取输入控件
            // 判断输入值是否允许为空
            if (trackItems.get(i).get("char_null").toString().equals("N")) {
                if (temp2.getText().toString().equals("") && temp.getText().toString().equals("")) {
                    // 创建消息,利用handler显示Toast
                    String toastStr = MessageFormat.format("“{0}”不允许为空！", trackItems.get(i).get("char_name").toString());
                    Message msg = Message.obtain();
                    msg.obj = toastStr;
                    messageHandler.sendMessage(msg);
                    return false;
                }
            }
            String value = temp.getText().toString();
            // Types 2 and 3 take the input box text and every other type takes the selection text,
            // as in the quick loop.
            int datatype = Integer.parseInt(trackItems.get(i).get("char_datatype").toString());
            if (datatype == 2 || datatype == 3) {
                value = temp2.getText().toString();
            }

            // Only column names character1 to character40 are stored; any other name leaves
            // trackInfo unchanged for that entry.
            if (trackItems.get(i).get("column_name").equals("character1")) {
                trackInfo.setCharacter1(value);
            } else if (trackItems.get(i).get("column_name").equals("character2")) {
                trackInfo.setCharacter2(value);
            } else if (trackItems.get(i).get("column_name").equals("character3")) {
                trackInfo.setCharacter3(value);
            } else if (trackItems.get(i).get("column_name").equals("character4")) {
                trackInfo.setCharacter4(value);
            } else if (trackItems.get(i).get("column_name").equals("character5")) {
                trackInfo.setCharacter5(value);
            } else if (trackItems.get(i).get("column_name").equals("character6")) {
                trackInfo.setCharacter6(value);
            } else if (trackItems.get(i).get("column_name").equals("character7")) {
                trackInfo.setCharacter7(value);
            } else if (trackItems.get(i).get("column_name").equals("character8")) {
                trackInfo.setCharacter8(value);
            } else if (trackItems.get(i).get("column_name").equals("character9")) {
                trackInfo.setCharacter9(value);
            } else if (trackItems.get(i).get("column_name").equals("character10")) {
                trackInfo.setCharacter10(value);
            } else if (trackItems.get(i).get("column_name").equals("character11")) {
                trackInfo.setCharacter11(value);
            } else if (trackItems.get(i).get("column_name").equals("character12")) {
                trackInfo.setCharacter12(value);
            } else if (trackItems.get(i).get("column_name").equals("character13")) {
                trackInfo.setCharacter13(value);
            } else if (trackItems.get(i).get("column_name").equals("character14")) {
                trackInfo.setCharacter14(value);
            } else if (trackItems.get(i).get("column_name").equals("character15")) {
                trackInfo.setCharacter15(value);
            } else if (trackItems.get(i).get("column_name").equals("character16")) {
                trackInfo.setCharacter16(value);
            } else if (trackItems.get(i).get("column_name").equals("character17")) {
                trackInfo.setCharacter17(value);
            } else if (trackItems.get(i).get("column_name").equals("character18")) {
                trackInfo.setCharacter18(value);
            } else if (trackItems.get(i).get("column_name").equals("character19")) {
                trackInfo.setCharacter19(value);
            } else if (trackItems.get(i).get("column_name").equals("character20")) {
                trackInfo.setCharacter20(value);
            } else if (trackItems.get(i).get("column_name").equals("character21")) {
                trackInfo.setCharacter21(value);
            } else if (trackItems.get(i).get("column_name").equals("character22")) {
                trackInfo.setCharacter22(value);
            } else if (trackItems.get(i).get("column_name").equals("character23")) {
                trackInfo.setCharacter23(value);
            } else if (trackItems.get(i).get("column_name").equals("character24")) {
                trackInfo.setCharacter24(value);
            } else if (trackItems.get(i).get("column_name").equals("character25")) {
                trackInfo.setCharacter25(value);
            } else if (trackItems.get(i).get("column_name").equals("character26")) {
                trackInfo.setCharacter26(value);
            } else if (trackItems.get(i).get("column_name").equals("character27")) {
                trackInfo.setCharacter27(value);
            } else if (trackItems.get(i).get("column_name").equals("character28")) {
                trackInfo.setCharacter28(value);
            } else if (trackItems.get(i).get("column_name").equals("character29")) {
                trackInfo.setCharacter29(value);
            } else if (trackItems.get(i).get("column_name").equals("character30")) {
                trackInfo.setCharacter30(value);
            } else if (trackItems.get(i).get("column_name").equals("character31")) {
                trackInfo.setCharacter31(value);
            } else if (trackItems.get(i).get("column_name").equals("character32")) {
                trackInfo.setCharacter32(value);
            } else if (trackItems.get(i).get("column_name").equals("character33")) {
                trackInfo.setCharacter33(value);
            } else if (trackItems.get(i).get("column_name").equals("character34")) {
                trackInfo.setCharacter34(value);
            } else if (trackItems.get(i).get("column_name").equals("character35")) {
                trackInfo.setCharacter35(value);
            } else if (trackItems.get(i).get("column_name").equals("character36")) {
                trackInfo.setCharacter36(value);
            } else if (trackItems.get(i).get("column_name").equals("character37")) {
                trackInfo.setCharacter37(value);
            } else if (trackItems.get(i).get("column_name").equals("character38")) {
                trackInfo.setCharacter38(value);
            } else if (trackItems.get(i).get("column_name").equals("character39")) {
                trackInfo.setCharacter39(value);
            } else if (trackItems.get(i).get("column_name").equals("character40")) {
                trackInfo.setCharacter40(value);
            }
        }
        return true;
    }

    /**
     * Called from updateViews after buildFormRows, and only when a quick record was found. For
     * each entry it reads the column named by column_name from quickInfo and writes it into both
     * widgets of that row, found through tags 1000+i, i and 100+i.
     */
    private void fillQuickValues() {
        View tempView = null;
        TextView temp_1 = null;
        TextView temp_2 = null;

        for (int i = 0; i < quickItems.size(); i++) {
            tempView = (View) userInfoLayout.findViewWithTag(1000 + i);

            temp_1 = (TextView) tempView.findViewWithTag(i);

            temp_2 = (EditText) tempView.findViewWithTag(i + 100);

            // If column_name matches none of the 40 columns, value stays "" and is still written,
            // leaving both widgets empty.
            String value = "";
            if (quickItems.get(i).get("column_name").equals("character1")) {
                value = quickInfo.getCharacter1();
            } else if (quickItems.get(i).get("column_name").equals("character2")) {
                value = quickInfo.getCharacter2();
            } else if (quickItems.get(i).get("column_name").equals("character3")) {
                value = quickInfo.getCharacter3();
            } else if (quickItems.get(i).get("column_name").equals("character4")) {
                value = quickInfo.getCharacter4();
            } else if (quickItems.get(i).get("column_name").equals("character5")) {
                value = quickInfo.getCharacter5();
            } else if (quickItems.get(i).get("column_name").equals("character6")) {
                value = quickInfo.getCharacter6();
            } else if (quickItems.get(i).get("column_name").equals("character7")) {
                value = quickInfo.getCharacter7();
            } else if (quickItems.get(i).get("column_name").equals("character8")) {
                value = quickInfo.getCharacter8();
            } else if (quickItems.get(i).get("column_name").equals("character9")) {
                value = quickInfo.getCharacter9();
            } else if (quickItems.get(i).get("column_name").equals("character10")) {
                value = quickInfo.getCharacter10();
            } else if (quickItems.get(i).get("column_name").equals("character11")) {
                value = quickInfo.getCharacter11();
            } else if (quickItems.get(i).get("column_name").equals("character12")) {
                value = quickInfo.getCharacter12();
            } else if (quickItems.get(i).get("column_name").equals("character13")) {
                value = quickInfo.getCharacter13();
            } else if (quickItems.get(i).get("column_name").equals("character14")) {
                value = quickInfo.getCharacter14();
            } else if (quickItems.get(i).get("column_name").equals("character15")) {
                value = quickInfo.getCharacter15();
            } else if (quickItems.get(i).get("column_name").equals("character16")) {
                value = quickInfo.getCharacter16();
            } else if (quickItems.get(i).get("column_name").equals("character17")) {
                value = quickInfo.getCharacter17();
            } else if (quickItems.get(i).get("column_name").equals("character18")) {
                value = quickInfo.getCharacter18();
            } else if (quickItems.get(i).get("column_name").equals("character19")) {
                value = quickInfo.getCharacter19();
            } else if (quickItems.get(i).get("column_name").equals("character20")) {
                value = quickInfo.getCharacter20();
            } else if (quickItems.get(i).get("column_name").equals("character21")) {
                value = quickInfo.getCharacter21();
            } else if (quickItems.get(i).get("column_name").equals("character22")) {
                value = quickInfo.getCharacter22();
            } else if (quickItems.get(i).get("column_name").equals("character23")) {
                value = quickInfo.getCharacter23();
            } else if (quickItems.get(i).get("column_name").equals("character24")) {
                value = quickInfo.getCharacter24();
            } else if (quickItems.get(i).get("column_name").equals("character25")) {
                value = quickInfo.getCharacter25();
            } else if (quickItems.get(i).get("column_name").equals("character26")) {
                value = quickInfo.getCharacter26();
            } else if (quickItems.get(i).get("column_name").equals("character27")) {
                value = quickInfo.getCharacter27();
            } else if (quickItems.get(i).get("column_name").equals("character28")) {
                value = quickInfo.getCharacter28();
            } else if (quickItems.get(i).get("column_name").equals("character29")) {
                value = quickInfo.getCharacter29();
            } else if (quickItems.get(i).get("column_name").equals("character30")) {
                value = quickInfo.getCharacter30();
            } else if (quickItems.get(i).get("column_name").equals("character31")) {
                value = quickInfo.getCharacter31();
            } else if (quickItems.get(i).get("column_name").equals("character32")) {
                value = quickInfo.getCharacter32();
            } else if (quickItems.get(i).get("column_name").equals("character33")) {
                value = quickInfo.getCharacter33();
            } else if (quickItems.get(i).get("column_name").equals("character34")) {
                value = quickInfo.getCharacter34();
            } else if (quickItems.get(i).get("column_name").equals("character35")) {
                value = quickInfo.getCharacter35();
            } else if (quickItems.get(i).get("column_name").equals("character36")) {
                value = quickInfo.getCharacter36();
            } else if (quickItems.get(i).get("column_name").equals("character37")) {
                value = quickInfo.getCharacter37();
            } else if (quickItems.get(i).get("column_name").equals("character38")) {
                value = quickInfo.getCharacter38();
            } else if (quickItems.get(i).get("column_name").equals("character39")) {
                value = quickInfo.getCharacter39();
            } else if (quickItems.get(i).get("column_name").equals("character40")) {
                value = quickInfo.getCharacter40();
            }
            // A null column leaves the row's widgets as they are; an empty string still sets both
            // to empty.
            if (value != null) {
                if (value.length() > 0) {
                    // Only non-empty values are reformatted: type 5 goes through
                    // PhoneUtils.formatDateStr and type 6 through formatDateTimeStr, and all other
                    // types are shown as stored.
                    int datatype = Integer.parseInt(quickItems.get(i).get("char_datatype").toString());
                    if (datatype == 5) // 如果是日期类型的则进行格式化
                        value = PhoneUtils.formatDateStr(value);
                    else if (datatype == 6) // 如果是日期时间类型的则进行格式化
                        value = PhoneUtils.formatDateTimeStr(value);
                }
                // Both widgets get the same value whichever one the row type shows, so the
                // required check in the collect methods sees it in either.
                temp_1.setText(value);
                temp_2.setText(value);
            }
        }
    }

    /**
     * Mirror of fillQuickValues for trackItems and trackInfo, called only when a tracking record
     * was found. It finds rows by tag 2000+i, the selection text by 400+i and the input box by
     * 200+i.
     */
    private void fillTrackValues() {
        View tempView = null;
        TextView temp_1 = null;
        TextView temp_2 = null;

        for (int i = 0; i < trackItems.size(); i++) {
            tempView = (View) userInfoLayout.findViewWithTag(2000 + i);

            temp_1 = (TextView) tempView.findViewWithTag(i + 400);
            temp_2 = (EditText) tempView.findViewWithTag(i + 200);
            // As in the quick fill, an unmatched column_name leaves value as "", which is then
            // written and clears both widgets.
            String value = "";
            if (trackItems.get(i).get("column_name").equals("character1")) {
                value = trackInfo.getCharacter1();
            } else if (trackItems.get(i).get("column_name").equals("character2")) {
                value = trackInfo.getCharacter2();
            } else if (trackItems.get(i).get("column_name").equals("character3")) {
                value = trackInfo.getCharacter3();
            } else if (trackItems.get(i).get("column_name").equals("character4")) {
                value = trackInfo.getCharacter4();
            } else if (trackItems.get(i).get("column_name").equals("character5")) {
                value = trackInfo.getCharacter5();
            } else if (trackItems.get(i).get("column_name").equals("character6")) {
                value = trackInfo.getCharacter6();
            } else if (trackItems.get(i).get("column_name").equals("character7")) {
                value = trackInfo.getCharacter7();
            } else if (trackItems.get(i).get("column_name").equals("character8")) {
                value = trackInfo.getCharacter8();
            } else if (trackItems.get(i).get("column_name").equals("character9")) {
                value = trackInfo.getCharacter9();
            } else if (trackItems.get(i).get("column_name").equals("character10")) {
                value = trackInfo.getCharacter10();
            } else if (trackItems.get(i).get("column_name").equals("character11")) {
                value = trackInfo.getCharacter11();
            } else if (trackItems.get(i).get("column_name").equals("character12")) {
                value = trackInfo.getCharacter12();
            } else if (trackItems.get(i).get("column_name").equals("character13")) {
                value = trackInfo.getCharacter13();
            } else if (trackItems.get(i).get("column_name").equals("character14")) {
                value = trackInfo.getCharacter14();
            } else if (trackItems.get(i).get("column_name").equals("character15")) {
                value = trackInfo.getCharacter15();
            } else if (trackItems.get(i).get("column_name").equals("character16")) {
                value = trackInfo.getCharacter16();
            } else if (trackItems.get(i).get("column_name").equals("character17")) {
                value = trackInfo.getCharacter17();
            } else if (trackItems.get(i).get("column_name").equals("character18")) {
                value = trackInfo.getCharacter18();
            } else if (trackItems.get(i).get("column_name").equals("character19")) {
                value = trackInfo.getCharacter19();
            } else if (trackItems.get(i).get("column_name").equals("character20")) {
                value = trackInfo.getCharacter20();
            } else if (trackItems.get(i).get("column_name").equals("character21")) {
                value = trackInfo.getCharacter21();
            } else if (trackItems.get(i).get("column_name").equals("character22")) {
                value = trackInfo.getCharacter22();
            } else if (trackItems.get(i).get("column_name").equals("character23")) {
                value = trackInfo.getCharacter23();
            } else if (trackItems.get(i).get("column_name").equals("character24")) {
                value = trackInfo.getCharacter24();
            } else if (trackItems.get(i).get("column_name").equals("character25")) {
                value = trackInfo.getCharacter25();
            } else if (trackItems.get(i).get("column_name").equals("character26")) {
                value = trackInfo.getCharacter26();
            } else if (trackItems.get(i).get("column_name").equals("character27")) {
                value = trackInfo.getCharacter27();
            } else if (trackItems.get(i).get("column_name").equals("character28")) {
                value = trackInfo.getCharacter28();
            } else if (trackItems.get(i).get("column_name").equals("character29")) {
                value = trackInfo.getCharacter29();
            } else if (trackItems.get(i).get("column_name").equals("character30")) {
                value = trackInfo.getCharacter30();
            } else if (trackItems.get(i).get("column_name").equals("character31")) {
                value = trackInfo.getCharacter31();
            } else if (trackItems.get(i).get("column_name").equals("character32")) {
                value = trackInfo.getCharacter32();
            } else if (trackItems.get(i).get("column_name").equals("character33")) {
                value = trackInfo.getCharacter33();
            } else if (trackItems.get(i).get("column_name").equals("character34")) {
                value = trackInfo.getCharacter34();
            } else if (trackItems.get(i).get("column_name").equals("character35")) {
                value = trackInfo.getCharacter35();
            } else if (trackItems.get(i).get("column_name").equals("character36")) {
                value = trackInfo.getCharacter36();
            } else if (trackItems.get(i).get("column_name").equals("character37")) {
                value = trackInfo.getCharacter37();
            } else if (trackItems.get(i).get("column_name").equals("character38")) {
                value = trackInfo.getCharacter38();
            } else if (trackItems.get(i).get("column_name").equals("character39")) {
                value = trackInfo.getCharacter39();
            } else if (trackItems.get(i).get("column_name").equals("character40")) {
                value = trackInfo.getCharacter40();
            }
            // A null column leaves the widgets untouched. Non-empty date and date-time values are
            // formatted before being set on both widgets.
            if (value != null) {
                if (value.length() > 0) {
                    int datatype = Integer.parseInt(trackItems.get(i).get("char_datatype").toString());
                    if (datatype == 5) // 如果是日期类型的则进行格式化
                        value = PhoneUtils.formatDateStr(value);
                    else if (datatype == 6) // 如果是日期时间类型的则进行格式化
                        value = PhoneUtils.formatDateTimeStr(value);
                }
                temp_1.setText(value);
                temp_2.setText(value);
            }
        }
    }

    /**
     * 根据客户高频信息字典表及跟踪信息字典表动态生成界面
     *
     */
    private void buildFormRows() {
        // Builds one row per dictionary entry, quick entries first and then tracking entries, and
        // appends each row to userInfoLayout. Both loops sit inside one try block with an empty
        // catch, so an exception stops the build with only the rows already added in place.
        try {
            View tempRow = null; // 构建的行
            View.OnClickListener oclBtnOK = null;
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            for (int i = 0; i < quickItems.size(); i++) {
                int num = i;
                String str = quickItems.get(i).get("char_name").toString();
                // Names longer than six characters get the ui_row_edit1 layout and shorter ones
                // get ui_row_edit2. For example, a four-character name uses ui_row_edit2 and an
                // eight-character name uses ui_row_edit1.
                int charlength = str.length();
                if (charlength > 6) // 增加一个判断，如果字符长度超过6，那么加载另一个row
                {
                    tempRow = layoutInflater.inflate(R.layout.ui_row_edit1, null);
                } else {
                    tempRow = layoutInflater.inflate(R.layout.ui_row_edit2, null);
                }

                TextView tempCN = (TextView) tempRow.findViewById(R.id.tvName); // 获取name控件
                TextView tempNeed = (TextView) tempRow.findViewById(R.id.tvHide); // 获取是否必须标识

                final TextView tempUnit = (TextView) tempRow.findViewById(R.id.tvUnit); // 获取单位控件
                final TextView tempC = (TextView) tempRow.findViewById(R.id.btnValue); // 获取选值控件
                final TextView btnDel = (TextView) tempRow.findViewById(R.id.btnClear); // 获取删除控件
                final View layValue = tempRow.findViewById(R.id.layValue); // 获取值装载布局器
                final EditText tempN = (EditText) tempRow.findViewById(R.id.etValue); // 获取输入控件

                // Tags are the only link between rows and dictionary entries: entry i gets row
                // 1000+i, selection text i, input box 100+i and required marker 10000+i. Together
                // with the tracking offsets 2000, 400, 200 and 20000, every tag stays distinct as
                // long as each list has fewer than 100 entries.
                tempRow.setTag(num + 1000); //行标签
                tempC.setTag(num); // 选值(文本框)标签
                tempN.setTag(num + 100); //输入控件(EditText) 标签
                tempNeed.setTag(num + 10000); //是否必须标识(TextView)标签

                tempCN.setText(str + "：");
                // Entries whose char_null is "N" get the required icon drawn before their name;
                // the collect methods apply the matching empty check on save.
                if (quickItems.get(i).get("char_null").toString().equals("N"))
                    tempCN.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_not_null), null, null, null);

                // The unit label starts hidden and is shown, with char_unit as its text, only for
                // type 1.
                tempUnit.setVisibility(View.GONE);
                int datatype = Integer.parseInt(quickItems.get(i).get("char_datatype").toString());
                // The first switch decides which widget the row shows. Types 2 and 3 show the
                // input box and hide the value area; every other type shows the value area with
                // its selection text and clear button and hides the input box.
                switch (datatype) {
                    case 2:
                    case 3:
                        layValue.setVisibility(View.GONE);
                        tempN.setVisibility(View.VISIBLE);
                        break;
                    default:
                        if (datatype == 1) {
                            tempUnit.setText(quickItems.get(i).get("char_unit").toString());
                            tempUnit.setVisibility(View.VISIBLE);
                        }
                        layValue.setVisibility(View.VISIBLE);
                        tempN.setVisibility(View.GONE);

                        // Clearing empties both widgets, so a required field cleared this way
                        // fails the check on save.
                        btnDel.setOnClickListener(new View.OnClickListener() { // 删除
                            public void onClick(View view) {
                                tempC.setText("");
                                tempN.setText("");
                            }
                        });

                        // Keeps the clear button visible only while the selection text holds
                        // something. Any setText call, from a picker or from fillQuickValues, runs
                        // this watcher.
                        tempC.addTextChangedListener(new TextWatcher() { // 选值标签
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // 有选值时才显示删除控件
                                if (tempC.getText().toString().length() > 0)
                                    btnDel.setVisibility(View.VISIBLE);
                                else
                                    btnDel.setVisibility(View.GONE);
                            }
                        });
                        break;
                }

                // The second switch sets hints and click handlers by type. A type outside 1 to 6
                // gets neither, leaving only the visibility from the first switch.
                switch (datatype) {
                    case 1: // 数字型
                        tempC.setHint("请输入" + str); // 选值提示
                        oclBtnOK = new View.OnClickListener() { // 数字选择
                            public void onClick(View view) {
                                // For quick rows the selection tag equals the entry index, so the
                                // tag leads straight to the entry. Its char_decimal is parsed to
                                // an int and passed to the calculator together with
                                // userInfoLayout.
                                String decimal = quickItems.get(Integer.parseInt(tempC.getTag().toString())).get("char_decimal").toString();
                                PickerDialogs.showCalculator(PersonInfoActivity.this, tempC, userInfoLayout, Integer.parseInt(decimal));
                            }
                        };
                        tempC.setOnClickListener(oclBtnOK);
                        break;
                    case 2: // 文本型
                        tempN.setHint("请输入" + str);
                        // Plain text rows keep the input box to one line, while type 3 below
                        // allows several lines.
                        tempN.setSingleLine(true);
                        break;
                    case 3: // 长文本型
                        // Long text rows get an input box at least five lines tall, with text
                        // placed at the start.
                        tempN.setMinLines(5);
                        tempN.setGravity(Gravity.START);
                        tempN.setHint("请输入" + str);
                        break;
                    case 4: // 选择型
                        tempC.setHint("请选择" + str); // 选值提示
                        // A char_multi value of "Y" opens the multi-select dialog; any other value
                        // opens the single-select dialog.
                        if (quickItems.get(i).get("char_multi").equals("Y")) {
                            oclBtnOK = new View.OnClickListener() { // 多选
                                public void onClick(View v) {
                                    if (PhoneUtils.isNotFastClick()) { // 快速点击保护控件
                                        String charid = quickItems.get(Integer.parseInt(tempC.getTag().toString())).get("char_id").toString();
                                        // A fresh list is loaded on every click from group "quick"
                                        // and this entry's char_id, so the dialog never shows
                                        // options left over from another row.
                                        pendingOptions = new ArrayList<>();
                                        dataHelper.loadValues(pendingOptions, "quick", charid);
                                        PickerDialogs.showMultiSelect(PersonInfoActivity.this, pendingOptions, tempC, "请选择" + str);
                                    }
                                }
                            };
                            tempC.setOnClickListener(oclBtnOK);
                        } else {
                            oclBtnOK = new View.OnClickListener() { // 单选
                                public void onClick(View v) {
                                    if (PhoneUtils.isNotFastClick()) { // 快速点击保护控件
                                        String charId = quickItems.get(Integer.parseInt(tempC.getTag().toString())).get("char_id").toString();
                                        pendingOptions = new ArrayList<>();
                                        dataHelper.loadValues(pendingOptions, "quick", charId);
                                        PickerDialogs.showSelectDialog(PersonInfoActivity.this, pendingOptions, tempC, "请选择" + str);
                                    }
                                }
                            };
                            tempC.setOnClickListener(oclBtnOK);
                        }
                        break;
                    case 5: // 日期型
                        tempC.setHint("请选择" + str); // 选值提示
                        oclBtnOK = new View.OnClickListener() {
                            public void onClick(View view) { // 日期选择
                                // Date and date-time rows open the same picker with the row's hint
                                // as title; only the last argument differs, 2 for type 5 and 3 for
                                // type 6.
                                PickerDialogs.showDatePicker(PersonInfoActivity.this, tempC, "请选择" + str, 2);
                            }
                        };
                        tempC.setOnClickListener(oclBtnOK);
                        break;
                    case 6: // 日期时间型
                        tempC.setHint("请选择" + str); // 选值提示
                        oclBtnOK = new View.OnClickListener() {
                            public void onClick(View view) { // 日期时间选择
                                PickerDialogs.showDatePicker(PersonInfoActivity.this, tempC, "请选择" + str, 3);
                            }
                        };
                        tempC.setOnClickListener(oclBtnOK);
                        break;
                    default:
                        break;
                }

                // Rows are appended in dictionary order, which keeps quick rows ahead of tracking
                // rows in the container.
                userInfoLayout.addView(tempRow); // 在客户信息基本容器中添加生成的高频特征字典的控件
            }

            // Tracking rows are built the same way as quick rows, but use offsets 2000 for the
            // row, 400 for the selection text, 200 for the input box and 20000 for the required
            // marker.
            for (int i = 0; i < trackItems.size(); i++) {
                int num = i;
                String str = trackItems.get(i).get("char_name").toString();
                int charlength = str.length();
                if (charlength > 6) // 增加一个判断，如果字符长度超过6，那么加载另一个row
                {
                    tempRow = layoutInflater.inflate(R.layout.ui_row_edit1, null);
                } else {
                    tempRow = layoutInflater.inflate(R.layout.ui_row_edit2, null);
                }
                TextView tempCN = (TextView) tempRow.findViewById(R.id.tvName);  // 获取name控件
                TextView tempNeed = (TextView) tempRow.findViewById(R.id.tvHide); // 获取是否必须标识
                final TextView tempUnit = (TextView) tempRow.findViewById(R.id.tvUnit); // 获取单位控件
                final TextView tempC = (TextView) tempRow.findViewById(R.id.btnValue); // 获取选值控件
                final TextView btnDel = (TextView) tempRow.findViewById(R.id.btnClear); // 获取删除控件
                final View layValue = tempRow.findViewById(R.id.layValue); // 获取值装载布局器
                final EditText tempN = (EditText) tempRow.findViewById(R.id.etValue); // 获取输入控件

                tempRow.setTag(num + 2000);
                tempC.setTag(num + 400);
                tempN.setTag(num + 200);
                tempNeed.setTag(num + 20000);

                tempCN.setText(str + "：");
                if (trackItems.get(i).get("char_null").toString().equals("N"))
                    tempCN.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_not_null), null, null, null);

                tempUnit.setVisibility(View.GONE);
                int datatype = Integer.parseInt(trackItems.get(i).get("char_datatype").toString());
                switch (datatype) {
                    case 2:
                    case 3:
                        layValue.setVisibility(View.GONE);
                        tempN.setVisibility(View.VISIBLE);
                        break;
                    default:
                        if (datatype == 1) {
                            tempUnit.setText(trackItems.get(i).get("char_unit").toString());
                            tempUnit.setVisibility(View.VISIBLE);
                        }
                        layValue.setVisibility(View.VISIBLE);
                        tempN.setVisibility(View.GONE);

                        btnDel.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                tempC.setText("");
                                tempN.setText("");
                            }
                        });

                        tempC.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // 有选值时才显示删除控件
                                if (tempC.getText().toString().length() > 0)
                                    btnDel.setVisibility(View.VISIBLE);
                                else
                                    btnDel.setVisibility(View.GONE);
                            }
                        });
                        break;
                }

                switch (datatype) {
                    case 1: // 数字型
                        tempC.setHint("请输入" + str); // 选值提示
                        oclBtnOK = new View.OnClickListener() {
                            public void onClick(View view) {
                                // Tracking selection tags start at 400, so 400 is subtracted to
                                // get the entry index; e.g. tag 402 reads trackItems entry 2.
                                String decimal = trackItems.get(Integer.parseInt(tempC.getTag().toString()) - 400).get("char_decimal").toString();
                                PickerDialogs.showCalculator(PersonInfoActivity.this, tempC, userInfoLayout, Integer.parseInt(decimal));
                            }
                        };
                        tempC.setOnClickListener(oclBtnOK);
                        break;
                    case 2: // 文本型
                        tempN.setHint("请输入" + str);
                        tempN.setSingleLine(true);
                        break;
                    case 3: // 长文本型
                        tempN.setMinLines(5);
                        tempN.setGravity(Gravity.START);
                        tempN.setHint("请输入" + str);
                        break;
                    case 4: // 选择型
                        tempC.setHint("请选择" + str); // 选值提示
                        if (trackItems.get(i).get("char_multi").equals("Y")) {
                            oclBtnOK = new View.OnClickListener() { // 多选
                                public void onClick(View v) {
                                    if (PhoneUtils.isNotFastClick()) { // 快速点击保护控件
                                        String charid = trackItems.get(Integer.parseInt(tempC.getTag().toString()) - 400).get("char_id").toString();
                                        pendingOptions = new ArrayList<>();
                                        // Options for tracking fields are loaded under the trackId
                                        // group instead of "quick", using this entry's char_id.
                                        dataHelper.loadValues(pendingOptions, trackId, charid);
                                        PickerDialogs.showMultiSelect(PersonInfoActivity.this, pendingOptions, tempC, "请选择" + str);
                                    }
                                }
                            };
                            tempC.setOnClickListener(oclBtnOK);
                        } else {
                            oclBtnOK = new View.OnClickListener() { // 单选
                                public void onClick(View v) {
                                    if (PhoneUtils.isNotFastClick()) { // 快速点击保护控件
                                        String charid = trackItems.get(Integer.parseInt(tempC.getTag().toString()) - 400).get("char_id").toString();
                                        pendingOptions = new ArrayList<>();
                                        dataHelper.loadValues(pendingOptions, trackId, charid);
                                        PickerDialogs.showSelectDialog(PersonInfoActivity.this, pendingOptions, tempC, "请选择" + str);
                                    }
                                }
                            };
                            tempC.setOnClickListener(oclBtnOK);
                        }
                        break;
                    case 5: // 日期型
                        tempC.setHint("请选择" + str); // 选值提示
                        oclBtnOK = new View.OnClickListener() {
                            public void onClick(View view) { // 日期选择
                                PickerDialogs.showDatePicker(PersonInfoActivity.this, tempC, "请选择" + str, 2);
                            }
                        };
                        tempC.setOnClickListener(oclBtnOK);
                        break;
                    case 6: // 日期时间型
                        tempC.setHint("请选择" + str); // 选值提示
                        oclBtnOK = new View.OnClickListener() {
                            public void onClick(View view) { // 日期时间选择
                                PickerDialogs.showDatePicker(PersonInfoActivity.this, tempC, "请选择" + str, 3);
                            }
                        };
                        tempC.setOnClickListener(oclBtnOK);
                        break;
                    default:
                        break;
                }

                // Each tracking row is appended after all quick rows, in trackItems order.
                userInfoLayout.addView(tempRow);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Replaces the record returned by findData, whose phone id was empty, with a new object.
     * saveData later sets its key and group before inserting it.
     */
    private void resetQuickInfo() {
        quickInfo = new DbCaseData();
    }

    /**
     * Same as resetQuickInfo for the tracking record. saveData gives the new object phoneId and
     * trackId before inserting it, and only when trackItems has entries.
     */
    private void resetTrackInfo() {
        trackInfo = new DbCaseData();
    }

}
