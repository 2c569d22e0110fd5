/*
 * Edits one characteristic (a configurable field with a name, data type and type-specific options)
 * in ModeModify, or creates one in any other mode. onCreate reads the intent extras, binds views
 * and listeners, builds the pickers, then loads or defaults charModel and pushes it into the views
 * through loadChar. User edits go straight into charModel through listeners and pickers, while
 * name and unit are copied in only when saving. saveChar inserts or updates through CaseCharDao.
 * saveAndOpenValues saves first and then opens the value-list screen for the saved characteristic.
 */
package com.jalnevio.se;

import app.dao.CaseCharDao;
import app.loading.SelectorPopup;
import app.util2.PhoneUtils;
import app.util2.PickerDialogs;
import app.util2.ToastUtils;
import model.CaseCharInfo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CharEditActivity extends AppCompatActivity {

    /**
     * Compared against "ModeNew" and "ModeModify"; it is replaced by ModeModify once a new
     * characteristic is saved from saveAndOpenValues.
     */
    private String mode = "";
    private String charId;
    private String trackId;
    /**
     * Sequence number given to a newly inserted characteristic; it is 0 when the intent has no
     * NewIndex extra.
     */
    private int newIndex;

    private TextView titleView;
    private EditText nameInput;
    private TextView typeView;
    private TextView typeValueView;
    private TextView rowsView;
    private View rowsLayout;
    private View rowsLine;
    private Switch nullSwitch;
    private View unitLayout;
    private View unitLine;
    private EditText unitInput;
    private View decimalLayout;
    private View decimalLine;
    private TextView decimalView;
    private View multiLayout;
    private View multiLine;
    private Switch multiSwitch;
    private View listLayout;
    private View listLine;
    private View listView;

    /**
     * Type choices shown by the type picker, filled by fillTypeList; each entry holds an icon, a
     * title and an id string.
     */
    private List<Map<String, Object>>typeList = new ArrayList<>();
    private ArrayList<String> rowOptions = new ArrayList<>();
    private ArrayList<String> decimalOptions = new ArrayList<>();

    private SelectorPopup rowsPicker;
    private SelectorPopup decimalPicker;

    private CaseCharDao charRepository;
    /**
     * Shared by every listener and picker callback; it must be set before any of them fire, which
     * onCreate ensures by calling loadChar only after creating or loading it.
     */
    private CaseCharInfo charModel;

    // Returns the first unused "characterN" column (N = 1..40), or "" when all 40 are taken
    private String nextColumnName() {
        // Filled by the DAO with one map per column already used by this track, each read below
        // through its "column_name" key.
        List<Map<String, Object>> columnNames= new ArrayList<>();
        charRepository.loadColumnNames(columnNames, trackId);
        // A full set of 40 used columns leaves no free slot, so the empty string tells saveChar to
        // refuse the save.
        if (columnNames.size()==40) return "";
        int i;
        List<Map<String, Object>> maps = new ArrayList<>();
        Map<String,Object> keyMap=new HashMap<>();
        // Candidate list in ascending order "1".."40", so the first survivor is the lowest free
        // number.
        for (i=1; i<=40; i++) {
            Map<String,Object> map = new HashMap<>();
            map.put("KEY", String.valueOf(i));
            maps.add(map);
        }
        // Each used name is reduced to its number and removed by map equality, since a one-entry
        // HashMap with the same KEY string equals the candidate; a name that does not reduce to
        // "1".."40" removes nothing. Example: used columns character1, character2 and character4
        // leave "3" first, giving "character3".
        for (i=0; i<columnNames.size(); i++) {
            String name = columnNames.get(i).get("column_name").toString();
            name = name.replace("character", "");
            Map<String,Object> map = new HashMap<>();
            map.put("KEY", name);
            maps.remove(map);
        }
        return  "character" + maps.get(0).get("KEY");
    }

    private void bindEvents() {
        // The back area closes the screen without saving.
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The debounce check stops a quick double tap from opening two type dialogs.
        typeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    PickerDialogs.showSingleSelect(CharEditActivity.this, typeList, typeView,
                            typeValueView, "请选择属性类型：", false, false);
                }
            }
        });

        // This watcher is the single place where a type id becomes the model's datatype, the type
        // label and the visibility of the option rows; it fires both when loadChar sets the stored
        // id and whenever the text of typeValueView changes later.
        typeValueView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is ignored so a cleared view never overwrites the model's datatype.
                if (typeValueView.getText().toString().length() > 0) {
                    charModel.setCharDatatype(typeValueView.getText().toString());
                    // Number shows decimals and unit, multi-line text shows the row count, and
                    // drop-down list shows the multi-select switch and the value-list entry;
                    // single-line text, date and date-time hide all option rows. Id 6 is handled
                    // here even though fillTypeList does not offer it, so it can only come from a
                    // stored value.
                    switch (PhoneUtils.roundToInt(typeValueView.getText().toString())) {
                        case 1:
                            typeView.setText("数字");
                            rowsLine.setVisibility(View.GONE);
                            rowsLayout.setVisibility(View.GONE);
                            decimalLine.setVisibility(View.VISIBLE);
                            decimalLayout.setVisibility(View.VISIBLE);
                            unitLine.setVisibility(View.VISIBLE);
                            unitLayout.setVisibility(View.VISIBLE);
                            multiLine.setVisibility(View.GONE);
                            multiLayout.setVisibility(View.GONE);
                            listLine.setVisibility(View.GONE);
                            listLayout.setVisibility(View.GONE);
                            break;
                        case 2:
                            typeView.setText("单行文本");
                            rowsLine.setVisibility(View.GONE);
                            rowsLayout.setVisibility(View.GONE);
                            decimalLine.setVisibility(View.GONE);
                            decimalLayout.setVisibility(View.GONE);
                            unitLine.setVisibility(View.GONE);
                            unitLayout.setVisibility(View.GONE);
                            multiLine.setVisibility(View.GONE);
                            multiLayout.setVisibility(View.GONE);
                            listLine.setVisibility(View.GONE);
                            listLayout.setVisibility(View.GONE);
                            break;
                        case 3:
                            typeView.setText("多行文本");
                            rowsLine.setVisibility(View.VISIBLE);
                            rowsLayout.setVisibility(View.VISIBLE);
                            decimalLine.setVisibility(View.GONE);
                            decimalLayout.setVisibility(View.GONE);
                            unitLine.setVisibility(View.GONE);
                            unitLayout.setVisibility(View.GONE);
                            multiLine.setVisibility(View.GONE);
                            multiLayout.setVisibility(View.GONE);
                            listLine.setVisibility(View.GONE);
                            listLayout.setVisibility(View.GONE);
                            break;
                        case 4:
                            typeView.setText("下拉列表");
                            rowsLine.setVisibility(View.GONE);
                            rowsLayout.setVisibility(View.GONE);
                            decimalLine.setVisibility(View.GONE);
                            decimalLayout.setVisibility(View.GONE);
                            unitLine.setVisibility(View.GONE);
                            unitLayout.setVisibility(View.GONE);
                            multiLine.setVisibility(View.VISIBLE);
                            multiLayout.setVisibility(View.VISIBLE);
                            listLine.setVisibility(View.VISIBLE);
                            listLayout.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            typeView.setText("日期");
                            rowsLine.setVisibility(View.GONE);
                            rowsLayout.setVisibility(View.GONE);
                            decimalLine.setVisibility(View.GONE);
                            decimalLayout.setVisibility(View.GONE);
                            unitLine.setVisibility(View.GONE);
                            unitLayout.setVisibility(View.GONE);
                            multiLine.setVisibility(View.GONE);
                            multiLayout.setVisibility(View.GONE);
                            listLine.setVisibility(View.GONE);
                            listLayout.setVisibility(View.GONE);
                            break;
                        case 6:
                            typeView.setText("日期时间");
                            rowsLine.setVisibility(View.GONE);
                            rowsLayout.setVisibility(View.GONE);
                            decimalLine.setVisibility(View.GONE);
                            decimalLayout.setVisibility(View.GONE);
                            unitLine.setVisibility(View.GONE);
                            unitLayout.setVisibility(View.GONE);
                            multiLine.setVisibility(View.GONE);
                            multiLayout.setVisibility(View.GONE);
                            listLine.setVisibility(View.GONE);
                            listLayout.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                }
            }
            public void afterTextChanged(Editable s) {
            }
        });

        // Only a press by the user updates the model, so the setChecked calls in loadChar do not
        // write back. The mapping is inverted: checked stores charNull "N" and unchecked stores
        // "Y".
        nullSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        charModel.setCharNull("N");
                    } else {
                        charModel.setCharNull("Y");
                    }
                }
            }
        });

        // Same pressed-only guard as above, but not inverted: checked stores charMulti "Y".
        multiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        charModel.setCharMulti("Y");
                    } else {
                        charModel.setCharMulti("N");
                    }
                }
            }
        });

        rowsView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                rowsPicker.showWithDim(v);
            }
        });

        decimalView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                decimalPicker.showWithDim(v);
            }
        });

        // The value list belongs to a saved characteristic, so this path saves before opening it.
        listView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    saveAndOpenValues();
                }
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    saveChar(true);
                }
            }
        });
    }

    /**
     * Options are "0 位" to "4 位", so a position in the list equals the decimal count, which is why
     * loadChar can select by the stored value directly.
     */
    private void setupDecimalPicker() {
        int i;
        for (i=0; i<=4; i++) {
            decimalOptions.add(i + " 位");
        }
        decimalPicker = new SelectorPopup(this, decimalOptions);
        decimalPicker.setButtonText("确认修改").setTitle("选择小数点后显示位数");
        decimalPicker.rebuild();
        decimalPicker.setOnItemSelectedListener(new SelectorPopup.OnItemSelectedListener() {
            @Override
            public void onSelect(int position, String text) {
                decimalView.setText(text);
                // Removing the unit leaves the number with its space, e.g. "3 " from "3 位", which
                // roundToInt turns into the stored count.
                String temp = text.replace("位", "");
                int theValue = PhoneUtils.roundToInt(temp);
                charModel.setCharDecimal(theValue);
                decimalPicker.restoreAndDismiss();
            }
        });
    }

    /**
     * Options are "2 行" to "10 行", so list position = rows − 2; for example 5 rows is position 3,
     * matching the offset used in loadChar.
     */
    private void setupRowsPicker() {
        int i;
        for (i=2; i<=10; i++) {
            rowOptions.add(i + " 行");
        }
        rowsPicker = new SelectorPopup(this, rowOptions);
        rowsPicker.setButtonText("确认修改").setTitle("选择多行文本行数");
        rowsPicker.rebuild();
        rowsPicker.setOnItemSelectedListener(new SelectorPopup.OnItemSelectedListener() {
            @Override
            public void onSelect(int position, String text) {
                rowsView.setText(text);
                // Same parsing as the decimal picker: "5 行" becomes "5 " and then 5 rows in the
                // model.
                String temp = text.replace("行", "");
                int theValue = PhoneUtils.roundToInt(temp);
                charModel.setCharRows(theValue);
                rowsPicker.restoreAndDismiss();
            }
        });
    }

    /**
     * Titles and ids here must agree with the switch in the typeValueView watcher, which is where
     * each id gets its label and its option rows.
     */
    private void fillTypeList() {
        Map<String,Object> map;

        typeList.clear();

        map = new HashMap<>();
        map.put("ListItemImage", R.mipmap.ic_char_type_2);
        map.put("ListItemTitle", "单行文本");
        map.put("ListItemId", "2");
        typeList.add(map);

        map = new HashMap<>();
        map.put("ListItemImage", R.mipmap.ic_char_type_3);
        map.put("ListItemTitle", "多行文本");
        map.put("ListItemId", "3");
        typeList.add(map);

        map = new HashMap<>();
        map.put("ListItemImage", R.mipmap.ic_char_type_4);
        map.put("ListItemTitle", "下拉列表");
        map.put("ListItemId", "4");
        typeList.add(map);

        map = new HashMap<>();
        map.put("ListItemImage", R.mipmap.ic_char_type_1);
        map.put("ListItemTitle", "数字");
        map.put("ListItemId", "1");
        typeList.add(map);

        map = new HashMap<>();
        map.put("ListItemImage", R.mipmap.ic_char_type_5);
        map.put("ListItemTitle", "日期");
        map.put("ListItemId", "5");
        typeList.add(map);
    }

    private void bindViews() {
        titleView = findViewById(R.id.tvTitle);
        nameInput = findViewById(R.id.etName);
        typeView = findViewById(R.id.tvType);
        typeValueView = findViewById(R.id.tvTypeValue);
        rowsLayout = findViewById(R.id.layRows);
        rowsLine = findViewById(R.id.lineRows);
        rowsView = findViewById(R.id.tvRows);
        nullSwitch = findViewById(R.id.switchNull);
        decimalLayout = findViewById(R.id.layDecimal);
        decimalLine = findViewById(R.id.lineDecimal);
        decimalView = findViewById(R.id.tvDecimal);
        unitLayout = findViewById(R.id.layUnit);
        unitLine = findViewById(R.id.lineUnit);
        unitInput = findViewById(R.id.etUnit);
        multiLayout = findViewById(R.id.layMulti);
        multiLine = findViewById(R.id.lineMulti);
        multiSwitch = findViewById(R.id.switchMulti);
        listLayout = findViewById(R.id.layList);
        listLine = findViewById(R.id.lineList);
        listView = findViewById(R.id.tvList);

        // Only the exact "ModeNew" gets the new title; every other mode shows the edit title.
        if (mode.equals("ModeNew")) {
            titleView.setText(R.string.char_mode_new);
        } else {
            titleView.setText(R.string.char_mode_edit);
        }
    }

    /**
     * Returns true only after a successful insert or update, which lets saveAndOpenValues
     * continue; needToExit decides whether the screen closes after a successful save.
     */
    private boolean saveChar(boolean needToExit) {
        if (nameInput.getText().toString().trim().isEmpty()) {
            ToastUtils.createWarningToast(CharEditActivity.this, "请输入属性名称！", Toast.LENGTH_SHORT, true).show();
            return false;
        }

        // A new column slot is chosen on each ModeNew save; saveAndOpenValues switches the mode
        // after its first insert so a later save does not take a second slot.
        if (mode.equals("ModeNew")) {
            charModel.setColumnName(nextColumnName());
            if (charModel.getColumnName().equals("")) {
                ToastUtils.createErrorToast(CharEditActivity.this, "当前要素超过40个，无法保存！",
                        Toast.LENGTH_SHORT, true).show();
                return false;
            }
        }

        // Name and unit are read from the text fields only here; every other field already reached
        // charModel through the listeners. The unit is copied even when its row is hidden.
        charModel.setCharName(nameInput.getText().toString().trim());
        charModel.setCharUnit(unitInput.getText().toString().trim());

        if (mode.equals("ModeModify")) {
            if (charRepository.updateChar(charModel)) {
                // Marks the result as changed even when the screen stays open, so the calling
                // screen can tell that data changed.
                PhoneUtils.setDataChangedResult(this);
                if (needToExit) {
                    finish();
                    ToastUtils.createSuccessToast(CharEditActivity.this, "客户属性更新成功！",
                            Toast.LENGTH_LONG, true).show();
                }
            } else {
                ToastUtils.createErrorToast(CharEditActivity.this, "客户属性更新失败！",
                        Toast.LENGTH_LONG, true).show();
                return false;
            }
        } else {
            // Any mode other than ModeModify inserts a new row with a fresh random id, this track
            // and the sequence from the intent.
            UUID uuid = UUID.randomUUID();
            charModel.setCharId(uuid.toString());
            charModel.setTrackId(trackId);
            charModel.setCharSequence(newIndex);
            if (charRepository.insertChar(charModel)) {
                PhoneUtils.setDataChangedResult(this);
                if (needToExit) {
                    finish();
                }
                // Unlike the update branch, the success toast is shown here even when the screen
                // stays open.
                ToastUtils.createSuccessToast(CharEditActivity.this, "客户属性添加成功！",
                        Toast.LENGTH_LONG, true).show();
            } else {
                ToastUtils.createErrorToast(CharEditActivity.this, "客户属性添加失败！",
                        Toast.LENGTH_LONG, true).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Setting typeValueView triggers its watcher, which applies the datatype's label and row
     * visibility; the pickers must already exist because their selection is set here.
     */
    private void loadChar() {
        nameInput.setText(charModel.getCharName());
        typeValueView.setText(charModel.getCharDatatype());
        rowsView.setText(charModel.getCharRows() + " 行");
        // Turns the row count back into a list position (2 rows → position 0), the reverse of the
        // rows picker callback.
        rowsPicker.setSelection(charModel.getCharRows()-2);

        // Reverse of the null switch mapping: "Y" shows unchecked, anything else shows checked.
        if (charModel.getCharNull().equals("Y")) {
            nullSwitch.setChecked(false);
        } else {
            nullSwitch.setChecked(true);
        }

        unitInput.setText(charModel.getCharUnit());

        decimalView.setText(charModel.getCharDecimal()+" 位");
        decimalPicker.setSelection(charModel.getCharDecimal());

        if (charModel.getCharMulti().equals("Y")) {
            multiSwitch.setChecked(true);
        } else {
            multiSwitch.setChecked(false);
        }
    }

    /**
     * In both modes the characteristic is saved without closing the screen, and the value screen
     * opens only if that save succeeded.
     */
    private void saveAndOpenValues() {
        boolean needToRun = false;
        if (mode.equals("ModeModify")) {
            needToRun = saveChar(false);
        } else {
            needToRun = saveChar(false);
            if (needToRun) {
                // After the first insert the screen acts as an editor for the saved row, so a
                // later save updates it instead of inserting a duplicate with a new id and column.
                mode = "ModeModify";
                titleView.setText(R.string.char_mode_edit);
            }
        }
        if (needToRun) {
            // The value screen gets the characteristic id generated or loaded here, so values
            // attach to the saved row.
            Intent i = new Intent(this, CharValueManageActivity.class);
            i.putExtra("CharName", charModel.getCharName());
            i.putExtra("CharId", charModel.getCharId());
            i.putExtra("TrackId", trackId);
            startActivity(i);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_char_edit);

        mode = "";
        Intent intent = getIntent();
        // Mode comes only from the intent, so the field's empty default is replaced at once.
        mode = intent.getStringExtra("Mode");
        charId = intent.getStringExtra("CharId");
        trackId = intent.getStringExtra("TrackId");
        newIndex = intent.getIntExtra("NewIndex", 0);

        // Views are bound before the listeners that use them, and the pickers are built before
        // loadChar sets their selection.
        bindViews();
        bindEvents();
        fillTypeList();
        setupRowsPicker();
        setupDecimalPicker();

        charRepository=new CaseCharDao(this);
        if (mode.equals("ModeModify")) {
            charModel = charRepository.findChar(charId);
        } else {
            // Defaults for a new characteristic: single-line text (id "2"), 2 rows, charNull "Y"
            // (switch unchecked), 0 decimals, empty unit and multi-select off.
            charModel = new CaseCharInfo();
            charModel.setCharRows(2);
            charModel.setCharDatatype("2");
            charModel.setCharName("");
            charModel.setCharNull("Y");
            charModel.setCharDecimal(0);
            charModel.setCharUnit("");
            charModel.setCharMulti("N");
        }

        loadChar();

        nameInput.requestFocus();
        PhoneUtils.showSoftKeyboardDelayed(this);
    }
}
