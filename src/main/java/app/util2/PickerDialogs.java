/*
 * Opens modal pickers that write the user's choice into a caller's TextView: a single-choice list,
 * a multi-choice list, a date picker, a free-text input and a four-operation calculator. Every
 * entry point first stores the target view in the static primaryView, and the click listeners read
 * that field rather than their arguments, so the view stored by the most recent call receives the
 * value. The two list pickers share listDialog, and a list already showing makes either of them
 * return early. The calculator keeps its running state in static fields: digit keys build the
 * display, operator keys fold the display into storedValue through applyPending and calculate, and
 * OK formats the display back into the target view.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevio.se.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.ItemListAdapter;
import app.loading.CalculatorDialog;
import app.loading.CustomDialog;
import app.loading.DatePickerPopup2;

public class PickerDialogs {

    /**
     * Set only by showCalculator; the operator handlers use it for their error toasts.
     */
    private static Activity activity; //当前页面
    /**
     * Overwritten by each list or input dialog with its inflated layout; showCalculator hands the
     * current value to its builder before replacing it with the calculator layout.
     */
    private static View dialogView;
    /**
     * Holds the last list dialog built by showSingleSelect or showMultiSelect; both return early
     * while it is showing, and their listeners dismiss it through getListDialog.
     */
    private static CustomDialog listDialog;
    /**
     * Checked by showCalculator so that a second calculator is not opened while one is showing.
     */
    private static CalculatorDialog calcDialog; // 计算器对话框
    /**
     * Shared by every picker; each entry point overwrites it, and listeners fetch it through
     * getPrimaryView when clicked.
     */
    private static TextView primaryView; //主控件
    /**
     * Set only by showSingleSelect, whose item listener writes the chosen ListItemId into it.
     */
    private static TextView secondaryView; //从控件
    private static EditText calcDisplay;   //计算器的显示框
    /**
     * A readable record of the calculation that the operator keys append to, wrap in parentheses
     * or trim; calculate never reads it, because the numeric result comes from storedValue and the
     * display.
     */
    private static StringBuffer expression; // 公式表达式
    /**
     * One of "＋" (full-width plus), "-", "×", "÷", or "" when no operator is pending; calculate
     * compares against exactly these strings.
     */
    private static String pendingOp; // 当前计算器中待执行的数学运算符
    private static String lastOperatorText; // 上次追加到公式中的运算符文本
    private static double storedValue;  // 计算器操作中负责暂存运算符号前方的数值
    /**
     * True once a digit has been typed since the last operator key; operator keys use it to tell a
     * fresh operand from a repeated operator press.
     */
    private static boolean inputStarted; // 用户开始输入
    /**
     * Set by calculate after it applies pendingOp, so a following result, operator or OK press
     * does not apply the same operator twice.
     */
    private static boolean operationDone;
    private static boolean hasOperator;  // 运算符之后是否已开始输入新的数值
    /**
     * While true, operator and result keys do not append the display to expression, because the
     * display then holds a computed value already covered there.
     */
    private static boolean resultShown = false; // 计算结果是否已显示

    //单选列表，不显示图标
    public static void showSelectDialog(final Activity activity, final List<Map<String, Object>> mlstItem, final TextView primaryView, final String title) {

        final TextView viewId = new Button(activity);    // An empty view which is passed as the secondaryView argument

        // The throwaway view absorbs the selected ListItemId, so callers of this method receive
        // only the title in primaryView.
        showSimpleSelect(activity, mlstItem, primaryView, viewId, title);
    }

    //单选列表  同showSelectDialog
    public static void showSimpleSelect(final Activity activity, final List<Map<String, Object>> mlstItem, final TextView primaryView, final TextView secondaryView, final String title) {

        // Fixed flags: no image swatch is set on the target view and no reset button is offered.
        boolean isHaveImageItem = false;
        boolean isResetBtnShow = false;
        showSingleSelect(activity, mlstItem, primaryView, secondaryView, title, isHaveImageItem, isResetBtnShow);
    }


    //单选列表
    public static void showSingleSelect(final Activity activity, final List<Map<String, Object>> mlstItem, final TextView primaryView, final TextView secondaryView, final String title, final boolean isHaveImageItem, final boolean isResetBtnShow) {

        // Both views are kept in static fields because the item and reset listeners below read
        // them only when clicked.
        PickerDialogs.secondaryView = secondaryView; //从控件的值

        PickerDialogs.primaryView = primaryView; //主控件 值

        try {
            // A list dialog already on screen, from this method or showMultiSelect, makes the call
            // a no-op.
            if (listDialog != null && listDialog.isShowing()) return;

            final CustomDialog.DialogBuilder dialogBuilder = new CustomDialog.DialogBuilder(activity);

            //标题
            dialogBuilder.setTitle(title);

            //本界面的布局
            final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = inflater.inflate(R.layout.list_view_select, null);
            dialogBuilder.setContentView(dialogView);

            new HashMap<>();
            // list is the caller's own list, not a copy, so the replacements below change mlstItem
            // for the caller.
            List<Map<String, Object>> list = mlstItem;

            int num = 0;
            //选项较多时限制高度
            if (mlstItem.size() > 6) {
                int height = PhoneUtils.dpToPx(activity, 340);
                dialogBuilder.setHeight(height);
            }

            //设置选中状态
            for (int i = 0; i < list.size(); i++) {
                Boolean isEnable = false;
                Map<String, Object> map = new HashMap<>();

                // An item is checked when its title equals the target's current text; with an
                // empty target the item whose title is "" is checked instead, so an empty-title
                // entry can stand for no value.
                if (!primaryView.getText().toString().equals("")) {
                    if (primaryView.getText().toString().equals(list.get(i).get("ListItemTitle"))) {
                        isEnable = true;
                    }
                } else {
                    if (list.get(i).get("ListItemTitle").equals("")) {
                        isEnable = true;
                    }
                }

                // A matched item is replaced by a fresh map with ListItemCheck "YES", and num
                // records its index; with several matches the last one wins.
                if (isEnable) {
                    map.put("ListItemImage", list.get(i).get("ListItemImage"));
                    map.put("ListItemTitle", list.get(i).get("ListItemTitle"));
                    map.put("ListItemId", list.get(i).get("ListItemId"));
                    map.put("ListItemCheck", "YES");
                    list.set(i, map);
                    num = i;
                } else if (list.get(i).get("ListItemCheck") != null) {
                    map.put("ListItemImage", list.get(i).get("ListItemImage"));
                    map.put("ListItemTitle", list.get(i).get("ListItemTitle"));
                    map.put("ListItemId", list.get(i).get("ListItemId"));
                    map.put("ListItemCheck", null);
                    list.set(i, map);
                }
            }

            //设置列表
            final ListView listView = (ListView) dialogView.findViewById(R.id.lvSelect);
            ItemListAdapter adapter = new ItemListAdapter(activity, list);

            listView.setAdapter(adapter);
            // Scrolls to the matched item, or to the top when nothing matched.
            listView.setSelection(num);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    String imageString;
                    // The adapter item is cast to HashMap, so every map in mlstItem has to be a
                    // HashMap, or a click throws ClassCastException.
                    HashMap<String, Object> newMap = (HashMap<String, Object>) adapter.getItemAtPosition(position);

                    //赋值
                    if (isHaveImageItem) {
                        // A seven-character value containing "#", such as "#3A7BD5", is parsed as
                        // a colour for a rounded swatch; any other value must be an Integer
                        // drawable resource id.
                        imageString = newMap.get("ListItemImage").toString();
                        if (imageString.contains("#") && imageString.length() == 7) {
                            GradientDrawable drawable = new GradientDrawable();
                            drawable.setColor(Color.parseColor(imageString));
                            drawable.setCornerRadius(PhoneUtils.dpToPx(activity, 16));
                            // The swatch is a square as tall as one line of the target's text, so
                            // it matches the title beside it.
                            int swatchSize = getPrimaryView().getLineHeight();
                            drawable.setSize(swatchSize, swatchSize);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            getPrimaryView().setCompoundDrawables(drawable, null, null, null);
                        } else {
                            Drawable drawable = activity.getResources().getDrawable((Integer) newMap.get("ListItemImage"));
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            getPrimaryView().setCompoundDrawables(drawable, null, null, null);
                        }
                    }

                    // ListItemTitle goes to the primary view and ListItemId to the secondary view;
                    // a null in either key makes toString throw inside the click handler.
                    getPrimaryView().setText(newMap.get("ListItemTitle").toString());
                    getSecondaryView().setText(newMap.get("ListItemId").toString());

                    //关闭窗体
                    getListDialog().dismiss();
                }
            });

            //重置按钮
            if (isResetBtnShow && !secondaryView.getText().toString().equals("")) {
                dialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPrimaryView().setText("");
                        getSecondaryView().setText("");
                        dialog.dismiss();
                    }
                });
            }

            // An empty list shows no rows, so a neutral button gives the user a way to close the
            // dialog.
            if (mlstItem.size() == 0) {
                dialogBuilder.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }

            //显示窗体
            listDialog = dialogBuilder.create();
            listDialog.show();
        } catch (Exception err) {
            // Any exception while building the dialog, such as a null ListItemTitle when the
            // target is empty, is shown as a long error toast instead of propagating.
            ToastUtils.createErrorToast(activity, err.getMessage(), Toast.LENGTH_LONG, true).show();
        }
    }

    //日期选择框: mode is DatePickerPopup2's, 2 for a date and 3 for a date and time
    public static void showDatePicker(final Activity activity, final TextView primaryView, final String title, final int mode) {
        PickerDialogs.primaryView = primaryView; //主控件

        try {
            Calendar c;    //日期默认值
            // An empty field opens on the current date and time; otherwise the field's text goes
            // through PhoneUtils.parseCalendar, and any exception from it ends in the error toast
            // below.
            if (primaryView.getText().toString().equals("")) {
                c = Calendar.getInstance();
            } else {
                c = PhoneUtils.parseCalendar(primaryView.getText().toString());
            }
            DatePickerPopup2 picker = new DatePickerPopup2(activity, c, mode);

            // The popup is configured and created before show, and the listener is attached after
            // show; each selection rewrites the field through getPrimaryView.
            picker.setTitle(title).setConfirmText("确认").create();
            picker.show(primaryView, c);
            picker.setListener(new DatePickerPopup2.OnDateSelectedListener() {
                @Override
                public void onDateSelected(final String dateString) {
                    Calendar c = PhoneUtils.parseCalendar(dateString);
                    // The chosen string is reparsed and rewritten in the form the field is stored in.
                    getPrimaryView().setText(mode == 3 ? PhoneUtils.formatDateTime(c) : PhoneUtils.formatIsoDate(c));
                }
            });
        } catch (Exception err) {
            ToastUtils.createErrorToast(activity, err.getMessage(), Toast.LENGTH_LONG, true).show();
        }
    }

    //输入框
    public static void showInputDialog(final Activity activity, final TextView primaryView, final String title, final String placeHolder,
                                       final boolean isStackView, final boolean isNumericBoard, final boolean isAllowedToNull, final String defaultValue) {
        PickerDialogs.primaryView = primaryView; //主控件

        try {
            //生成对象
            final CustomDialog.DialogBuilder dialogBuilder = new CustomDialog.DialogBuilder(activity);
            // Empty title and placeholder strings are skipped, leaving the builder's and layout's
            // defaults.
            if (!title.equals("")) dialogBuilder.setTitle(title);

            //输入框
            final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = inflater.inflate(R.layout.ui_input, null);
            final EditText input = (EditText) dialogView.findViewById(R.id.etContent);
            if (!placeHolder.equals("")) input.setHint(placeHolder);
            // The stack mode turns the input into a single line whose height wraps its content.
            if (isStackView) {
                input.setSingleLine(true);
                ViewGroup.LayoutParams para = input.getLayoutParams();
                para.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                input.setLayoutParams(para);
            }

            // The number class with the decimal flag allows values such as 12.5; the signed flag
            // is not set.
            if (isNumericBoard) input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            //使键盘弹出
            String str = primaryView.getText().toString();
            // An empty defaultValue prefills the field with the target's current text; any other
            // defaultValue replaces it, e.g. defaultValue "10" shows "10" even if the target reads
            // "8".
            if (defaultValue.isEmpty()) {
                input.setText(str);
                input.requestFocus(str.length());
            } else {  //带参的，直接赋值
                input.setText(defaultValue);
                input.requestFocus(defaultValue.length());
            }
            // The keyboard is requested through a delayed call, after which the dialog below is
            // built and shown.
            PhoneUtils.showSoftKeyboardDelayed(activity);

            dialogBuilder.setContentView(dialogView);
            dialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The entry is trimmed first, so input of only spaces counts as empty.
                    String irpsRemark = input.getText().toString().trim();
                    if (irpsRemark.isEmpty()) {
                        // When empty input is refused, a warning toast shows and the handler
                        // returns before its dismiss call; when it is allowed, the target is
                        // cleared to "".
                        if (!isAllowedToNull) {
                            ToastUtils.createWarningToast(activity, "请填写内容！", Toast.LENGTH_SHORT, true).show();
                            return;
                        } else {
                            getPrimaryView().setText(irpsRemark);
                        }
                    } else {
                        getPrimaryView().setText(irpsRemark);
                    }

                    dialog.dismiss();
                }
            });
            // The input dialog is not kept in a field, so unlike the list pickers nothing stops a
            // second one from opening.
            dialogBuilder.create().show();
        } catch (Exception err) {
            ToastUtils.createErrorToast(activity, err.getMessage(), Toast.LENGTH_LONG, true).show();
        }
    }

    //多选列表
    public static void showMultiSelect(final Activity activity, final List<Map<String, Object>> mlstItem, final TextView primaryView, final String title) {
        PickerDialogs.primaryView = primaryView; //主控件

        try {
            // Shares the single-select guard, so an open list of either kind blocks this call.
            if (listDialog != null && listDialog.isShowing()) return;

            final CustomDialog.DialogBuilder dialogBuilder = new CustomDialog.DialogBuilder(activity);
            dialogBuilder.setTitle(title);

            final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = inflater.inflate(R.layout.list_view_select, null);
            dialogBuilder.setContentView(dialogView);
            //选项较多时限制高度
            if (mlstItem.size() > 6) {
                dialogBuilder.setHeight(PhoneUtils.dpToPx(activity, 340));
            }

            new HashMap<>();
            List<Map<String, Object>> list = mlstItem;

            int num = 0;
            //分割字符串，赋值给数组
            List<String> selected = Arrays.asList(primaryView.getText().toString().split(","));
            // Copied into an ArrayList because the list from Arrays.asList cannot grow or shrink,
            // and the click listener adds and removes titles.
            List<String> mLstSelected = new ArrayList<>(selected);

            //设置选中状态
            for (int i = 0; i < list.size(); i++) {
                // Every item is rebuilt into a fresh HashMap, so the click listener can store the
                // check in it in place.
                Map<String, Object> map = new HashMap<>();

                map.put("ListItemImage", list.get(i).get("ListItemImage"));
                map.put("ListItemTitle", list.get(i).get("ListItemTitle"));
                map.put("ListItemId", list.get(i).get("ListItemId"));
                if (mLstSelected.contains(list.get(i).get("ListItemTitle"))) {
                    // The check mark is stored as a drawable resource id here, where
                    // showSingleSelect stores "YES".
                    map.put("ListItemCheck", R.mipmap.item_check);
                    // The last checked item is the one scrolled to.
                    num = i;
                } else {
                    map.put("ListItemCheck", null);
                }

                list.set(i, map);
            }

            //设置列表
            final ListView listView = (ListView) dialogView.findViewById(R.id.lvSelect);
            // mLstSelected is shared by the row listener and both buttons below, so the toggles
            // made in the list are what OK writes out.
            bindMultiSelectListener(activity, list, listView, listDialog, mLstSelected);
            listView.setSelection(num);

            dialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The selection is joined with commas in list order: preselected titles keep
                    // the target's order, and newly checked ones follow in click order.
                    getPrimaryView().setText(PhoneUtils.joinNonEmpty(mLstSelected, ","));
                    getListDialog().dismiss();
                }
            });
            dialogBuilder.setNegativeButton(R.string.dialog_clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clear empties both the selection and the target text, then closes the
                    // dialog.
                    mLstSelected.clear();
                    getPrimaryView().setText("");
                    getListDialog().dismiss();
                }
            });
            listDialog = dialogBuilder.create();
            listDialog.show();

        } catch (Exception err) {
            ToastUtils.createErrorToast(activity, err.getMessage(), Toast.LENGTH_LONG, true).show();
        }
    }


    //****************************************************计算器部分*****************************************************//

    //计算器 入口函数
    //activity,当前页面；primaryView 当前显示框 decimals 计算器显示后的小数位数
    public static void showCalculator(final Activity activity, final TextView primaryView, View dialogView, final int decimals) {

        //初始化
        PickerDialogs.activity = activity;    //当前界面
        // Each call resets every piece of calculator state before the open-dialog check below, so
        // calling again while a calculator is showing still clears its running calculation.
        PickerDialogs.primaryView = primaryView; //主控件 值
        hasOperator = false;
        inputStarted = false;
        operationDone = false;

        pendingOp = "";
        storedValue = 0;

        expression = new StringBuffer(); //公式表达式
        resultShown = false;
        // inputStarted ends up true, so the first operator key appends its symbol after the
        // starting value rather than replacing a previous operator.
        inputStarted = true;
        lastOperatorText = "";

        try {
            if (calcDialog != null && calcDialog.isShowing()) return;
            CalculatorDialog.CalculatorDialogBuilder clDialogBuilder = new CalculatorDialog.CalculatorDialogBuilder(activity);
            View calcView;
            clDialogBuilder.setContentView(PickerDialogs.dialogView);

            // Inflate a layout file into corresponding views
            calcView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_calculator, null);

            //对话框设置
            clDialogBuilder.setCancelable(true);
            // This content view replaces the one set right after the builder was created.
            clDialogBuilder.setContentView(calcView);
            // The dialog is created and shown before the display is filled, so calcDialog already
            // refers to it if the parsing below throws.
            calcDialog = clDialogBuilder.create(); // 计算器对话框
            calcDialog.show();

            calcDisplay = (EditText) calcView.findViewById(R.id.et_value);

            //赋值
            String str = primaryView.getText().toString().replace(",", "");
            if (str.equals("")) {
                calcDisplay.setText("");
            } else {
                double num = Double.parseDouble(str);
                if (num != 0F) {
                    calcDisplay.setText(str);
                } else {
                    calcDisplay.setText("");
                }
            }

            // Button Digits
            final Button btnA = (Button) calcView.findViewById(R.id.btn_0);
            // All eleven digit and point keys share digitClickListener, which maps the clicked
            // view id back to its character.
            btnA.setOnClickListener(digitClickListener);
            final Button btnB = (Button) calcView.findViewById(R.id.btn_1);
            btnB.setOnClickListener(digitClickListener);
            final Button btnC = (Button) calcView.findViewById(R.id.btn_2);
            btnC.setOnClickListener(digitClickListener);
            final Button btnD = (Button) calcView.findViewById(R.id.btn_3);
            btnD.setOnClickListener(digitClickListener);
            final Button btnE = (Button) calcView.findViewById(R.id.btn_4);
            btnE.setOnClickListener(digitClickListener);
            final Button btnF = (Button) calcView.findViewById(R.id.btn_5);
            btnF.setOnClickListener(digitClickListener);
            final Button btnG = (Button) calcView.findViewById(R.id.btn_6);
            btnG.setOnClickListener(digitClickListener);
            final Button btnH = (Button) calcView.findViewById(R.id.btn_7);
            btnH.setOnClickListener(digitClickListener);
            final Button btnI = (Button) calcView.findViewById(R.id.btn_8);
            btnI.setOnClickListener(digitClickListener);
            final Button btnJ = (Button) calcView.findViewById(R.id.btn_9);
            btnJ.setOnClickListener(digitClickListener);
            final Button btnK = (Button) calcView.findViewById(R.id.btn_dot);
            btnK.setOnClickListener(digitClickListener);

            // Adding Operator
            final Button btnL = (Button) calcView.findViewById(R.id.btn_add);
            // Operator keys follow one pattern: record the operand in expression, finish any
            // pending operation, take the display as the new stored value, then write the operator
            // text and reset the input flags.
            btnL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!isResultShown()) {
                        getExpression().append(getCalcDisplay().getText().toString());
                    }
                    // Finishes the previous operator first, so chained input such as 2 + 3 +
                    // evaluates left to right and shows 5.0 before the next operand is typed.
                    applyPending(decimals);
                    // With an empty display the key stops after the steps above, so no operator
                    // becomes pending.
                    if (getCalcDisplay().getText().toString().length() > 0) {
                        try {
                            // The left operand is taken from the display, which now holds either
                            // the typed number or the result just computed.
                            setStoredValue(Double.parseDouble(getCalcDisplay().getText().toString()));
                            // After new digits the operator text is appended; pressing operator
                            // keys in a row instead swaps the trailing characters, as many as
                            // lastOperatorText has, for the new operator text.
                            if (isInputStarted()) {
                                getExpression().append(" + ");
                            } else {
                                if (!getLastOperatorText().equals("") && getExpression().length() > getLastOperatorText().length()) {
                                    getExpression().replace(getExpression().length() - getLastOperatorText().length(), getExpression().length(), " + ");
                                }
                            }
                            setLastOperatorText(" + ");
                            // The full-width plus is the exact string calculate matches for
                            // addition.
                            setPendingOp("＋");
                            // Clearing these flags makes the next digit key empty the display and
                            // begin the second operand.
                            setHasOperator(false);
                            setInputStarted(false);
                            setOperationDone(false);
                        } catch (Exception err) {
                            ToastUtils.createErrorToast(getActivity(), err.getMessage(), Toast.LENGTH_SHORT, true).show();
                        }
                    }
                }
            });
            // Subtraction follows the same steps as addition, with " - " and "-".
            final Button btnM = (Button) calcView.findViewById(R.id.btn_subtract);
            btnM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!isResultShown()) {
                        getExpression().append(getCalcDisplay().getText().toString());
                    }
                    applyPending(decimals);
                    if (getCalcDisplay().getText().toString().length() > 0) {
                        try {
                            setStoredValue(Double.parseDouble(getCalcDisplay().getText().toString()));
                            if (isInputStarted()) {
                                getExpression().append(" - ");
                            } else {
                                if (!getLastOperatorText().equals("") && getExpression().length() > getLastOperatorText().length()) {
                                    getExpression().replace(getExpression().length() - getLastOperatorText().length(), getExpression().length(), " - ");
                                }
                            }
                            setLastOperatorText(" - ");
                            setPendingOp("-");
                            setHasOperator(false);
                            setInputStarted(false);
                            setOperationDone(false);
                        } catch (Exception err) {
                            ToastUtils.createErrorToast(getActivity(), err.getMessage(), Toast.LENGTH_SHORT, true).show();
                        }
                    }
                }
            });
            final Button btnN = (Button) calcView.findViewById(R.id.btn_mult);
            btnN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isResultShown()) {
                        getExpression().append(getCalcDisplay().getText().toString());
                    }
                    applyPending(decimals);
                    if (getCalcDisplay().getText().toString().length() > 0) {
                        try {
                            setStoredValue(Double.parseDouble(getCalcDisplay().getText().toString()));

                            // After new digits that follow an earlier operator, the whole
                            // expression is wrapped in parentheses before " × ", e.g. "12 + 3"
                            // becomes "(12 + 3) × ", matching the left-to-right evaluation.
                            if (isInputStarted()) {
                                if (!getLastOperatorText().equals("")) {
                                    String strTmp = getExpression().toString();
                                    setExpression(new StringBuffer());
                                    getExpression().append("(");
                                    getExpression().append(strTmp);
                                    getExpression().append(")");
                                    getExpression().append(" × ");
                                } else {
                                    getExpression().append(" × ");
                                }
                            } else {
                                if (!getLastOperatorText().equals("") && getExpression().length() > getLastOperatorText().length()) {
                                    getExpression().replace(getExpression().length() - getLastOperatorText().length(), getExpression().length(), " × ");
                                }
                            }
                            setLastOperatorText(" × ");
                            setPendingOp("×");
                            setHasOperator(false);
                            setInputStarted(false);
                            setOperationDone(false);
                        } catch (Exception err) {
                            ToastUtils.createErrorToast(getActivity(), err.getMessage(), Toast.LENGTH_SHORT, true).show();
                        }
                    }
                }
            });
            // Division mirrors multiplication, including the parentheses, with " ÷ " and "÷".
            final Button btnO = (Button) calcView.findViewById(R.id.btn_div);
            btnO.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isResultShown()) {
                        getExpression().append(getCalcDisplay().getText().toString());
                    }
                    applyPending(decimals);
                    if (getCalcDisplay().getText().toString().length() > 0) {
                        try {
                            setStoredValue(Double.parseDouble(getCalcDisplay().getText().toString()));
                            if (isInputStarted()) {
                                if (!getLastOperatorText().equals("")) {
                                    String strTmp = getExpression().toString();
                                    setExpression(new StringBuffer());
                                    getExpression().append("(");
                                    getExpression().append(strTmp);
                                    getExpression().append(")");
                                    getExpression().append(" ÷ ");
                                } else {
                                    getExpression().append(" ÷ ");
                                }
                            } else {
                                if (!getLastOperatorText().equals("") && getExpression().length() > getLastOperatorText().length()) {
                                    getExpression().replace(getExpression().length() - getLastOperatorText().length(), getExpression().length(), " ÷ ");
                                }
                            }
                            setLastOperatorText(" ÷ ");
                            setPendingOp("÷");
                            setInputStarted(false);
                            setHasOperator(false);
                            setOperationDone(false);
                        } catch (Exception err) {
                            ToastUtils.createErrorToast(getActivity(), err.getMessage(), Toast.LENGTH_SHORT, true).show();
                        }
                    }
                }
            });
            final Button btnP = (Button) calcView.findViewById(R.id.btn_negative);
            btnP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-empty expression is wrapped as " - (…)", and any pending operation is
                    // finished before the sign of the display is flipped.
                    if (getExpression().length() > 0 ) {
                        String strTmp = getExpression().toString();
                        setExpression(new StringBuffer());
                        getExpression().append(" - (");
                        getExpression().append(strTmp);
                        getExpression().append(" )");
                    }
                    applyPending(decimals);
                    if (getCalcDisplay().getText().toString().length() > 0) {
                        // The sign toggles on the display text: "5" becomes "-5", and "-5" becomes
                        // "5" by removing every minus; an empty display stays unchanged.
                        if (getCalcDisplay().getText().toString().contains("-")) {
                            getCalcDisplay().setText(getCalcDisplay().getText().toString().replace("-", ""));
                        } else {
                            getCalcDisplay().getText().insert(0, "-");
                        }
                    }
                }
            });

            // Result
            final Button btnR = (Button) calcView.findViewById(R.id.btn_result);
            // The result key records the last operand and finishes the pending operation;
            // pendingOp stays set, while operationDone keeps another press from applying it again.
            btnR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!isResultShown()) {
                        getExpression().append(getCalcDisplay().getText().toString());
                    }
                    applyPending(decimals);
                }
            });

            final Button btnRes = (Button) calcView.findViewById(R.id.btn_clear);
            btnRes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets the display, the stored operand, the pending operator, the result flag and the expression.
                    getCalcDisplay().setText("");
                    // hasOperator and operationDone are not reset here; with pendingOp empty, the
                    // next digit key no longer clears the display.
                    setStoredValue(0F);
                    setPendingOp("");
                    setResultShown(false);
                    setInputStarted(false);
                    setLastOperatorText("");
                    setExpression(new StringBuffer());
                }
            });
            // Delete the last character
            final Button btnBack = (Button) calcView.findViewById(R.id.btnDelete);
            btnBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Editing a shown result discards the recorded expression, since the display
                    // no longer matches it; deleting then trims one character, e.g. "15.0" becomes
                    // "15.".
                    if (isResultShown()) {
                        setExpression(new StringBuffer());
                        setResultShown(false);
                    }
                    if (getCalcDisplay().getText().length() > 0) {
                        getCalcDisplay().getText().delete(getCalcDisplay().getText().length() - 1, getCalcDisplay().getText().length());
                    }
                }
            });
            //ok--------------
            final Button btnOk = (Button) calcView.findViewById(R.id.btn_cal_ok);
            btnOk.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any pending operation is finished first, so OK after typing 12 + 3 writes
                    // 15.0 through formatWithDecimalsStr with the requested decimals; an empty
                    // display clears the target.
                    applyPending(decimals);
                    try {
                        if (getCalcDisplay().getText().toString().length() > 0) {
                            getPrimaryView().setText(PhoneUtils.formatWithDecimalsStr(getCalcDisplay().getText().toString(), decimals));
                        } else {
                            getPrimaryView().setText("");
                        }
                        // Dismissal comes after the write inside the try, so a formatting
                        // exception leaves the calculator open with no message.
                        getCalcDialog().dismiss();
                    } catch (Exception err) {
                    }
                }
            });
            //cancel--------------
            final Button btnCal = (Button) calcView.findViewById(R.id.btn_cal_cancel);
            btnCal.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel closes without touching the target view.
                    getCalcDialog().dismiss();
                }
            });
        } catch (Exception err) {
            ToastUtils.createErrorToast(activity, err.getMessage(), Toast.LENGTH_SHORT, true).show();
            // On a setup error the toast is short, and the dialog shown above is closed.
            calcDialog.dismiss();
        }
    }

    /**
     * Handles every digit and decimal point key; getDigitForId also clears resultShown, so the
     * next operator key records this operand in expression.
     */
    private static View.OnClickListener digitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String newDigit = getDigitForId(v.getId());
                setInputStarted(true);
                // The first digit after an operator key clears the display, which still shows the
                // left operand, and marks that the second operand has begun.
                if (!getPendingOp().equals("") && !hasOperator()) {
                    getCalcDisplay().setText("");
                    setHasOperator(true);
                }

                // A second point is ignored, as is a point on an empty display, so the user types
                // "0" before "."; a lone "0" is replaced by a digit, so "0" then "7" gives "7",
                // not "07".
                if (getCalcDisplay().getText().toString().contains(".")) {//如果已含小数点
                    if (newDigit.equals(".")) return;
                } else {//如果未含小数点
                    if (getCalcDisplay().getText().toString().length() == 0 && newDigit.equals(".")) return;
                    if (getCalcDisplay().getText().toString().equals("0") && !newDigit.equals(".")) {
                        getCalcDisplay().setText(newDigit);
                        return;
                    }
                }
                getCalcDisplay().getText().append(newDigit); // Updating Calculator Interface
            } catch (Exception err) {}
        }
    };

    /***
     * 获取公式结果值
     * @param decimals 小数位数
     */
    private static void calculate(int decimals) {
        // Applies pendingOp to storedValue and the display, e.g. stored 12, pending "＋" and
        // display "3" give 15.0; a parse failure is swallowed and leaves the display and flags as
        // they were.
        try {
            String strInput = calcDisplay.getText().toString();
            // Runs only when the display is not empty, a second operand has been typed after the
            // operator, and that operator has not yet been applied.
            if (strInput.length() > 0 && hasOperator && !operationDone) {
                if (pendingOp.equals("＋")) {
                    Double result = storedValue + Double.parseDouble(strInput);
                    // Addition and subtraction show Double.toString output such as "15.0", while
                    // multiplication and division go through formatWithDecimals with the dialog's
                    // decimal count.
                    calcDisplay.setText(result.toString());
                }
                if (pendingOp.equals("-")) {
                    Double result = storedValue - Double.parseDouble(strInput);
                    calcDisplay.setText(result.toString());
                }
                if (pendingOp.equals("×")) {
                    Double result = storedValue * Double.parseDouble(strInput);
                    calcDisplay.setText(PhoneUtils.formatWithDecimals(result, decimals));
                }

                if (pendingOp.equals("÷")) {
                    Double result = storedValue / Double.parseDouble(strInput);
                    calcDisplay.setText(PhoneUtils.formatWithDecimals(result, decimals));
                }
                // Marking the operation done stops a repeated result key from adding the operand
                // again; marking the result shown keeps operator keys from appending the result to
                // expression.
                operationDone = true;
                resultShown = true;
            }
        } catch (Exception err) {
        }
    }

    /***
     * 返回按钮对应的数字或小数点
     */
    private static String digitForButton(int id) {
        // Clears resultShown on every key press, so typing after a result makes the next operator
        // record the display in expression; an unknown id yields "", which appends nothing.
        String btn = "";
        resultShown = false;
        switch (id) {
            case R.id.btn_0:
                btn = "0";
                break;
            case R.id.btn_1:
                btn = "1";
                break;
            case R.id.btn_2:
                btn = "2";
                break;
            case R.id.btn_3:
                btn = "3";
                break;
            case R.id.btn_4:
                btn = "4";
                break;
            case R.id.btn_5:
                btn = "5";
                break;
            case R.id.btn_6:
                btn = "6";
                break;
            case R.id.btn_7:
                btn = "7";
                break;
            case R.id.btn_8:
                btn = "8";
                break;
            case R.id.btn_9:
                btn = "9";
                break;
            case R.id.btn_dot:
                btn = ".";
                break;
            default:
                break;
        }
        return btn;
    }

    //多选列表具体内容
    private static void bindMultiSelectListener(final Activity activity, final List<Map<String, Object>> list, final ListView listView, final CustomDialog dialog, final List<String> selected) {
        //设置列表
        ItemListAdapter adapter = new ItemListAdapter(activity, list);
        // Builds a fresh adapter over the same list on each call; refreshMultiSelect calls back
        // into this method after every toggle, which is how the changed check marks reach the
        // screen.
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The row's map is changed in place, so the toggle is kept in list as well as in
                // the adapter built next.
                Map<String, Object> newMap = list.get(position);

                //首先移除数据 避免重复添加
                if (selected.size() > 0) {
                    // Removing the title first and re-adding it only when checking keeps each
                    // title in selected once per toggle, e.g. unchecking then rechecking A in [A,
                    // B] leaves [B, A].
                    selected.remove(newMap.get("ListItemTitle").toString());
                }

                //判断是否已选中
                if (newMap.get("ListItemCheck") == null) {
                    newMap.put("ListItemCheck", R.mipmap.item_check);
                    selected.add(newMap.get("ListItemTitle").toString());
                } else {
                    newMap.put("ListItemCheck", null);
                }
                //存入列表
                list.set(position, newMap);

                // The first visible row is saved before rebinding and restored after, so the list
                // does not jump back to the top on each toggle.
                int currentPosition = listView.getFirstVisiblePosition();
                refreshMultiSelect(activity, list, listView, dialog, selected);
                listView.setSelection(currentPosition);
            }
        });
    }

    //获取主控件
    static TextView getPrimaryView() {
        // Listeners call these accessors at click time, so they see the values stored by the
        // latest entry-point call.
        return primaryView;
    }

    //获取从控件
    static TextView getSecondaryView() {
        return secondaryView;
    }

    //获取当前页面
    static Activity getActivity() {
        return activity;
    }

    //公式表达式
    static StringBuffer getExpression() {
        return expression;
    }

    //获取当前对话框
    static CustomDialog getListDialog() {
        return listDialog;
    }

    //获取计算器的显示框
    static EditText getCalcDisplay() {
        return calcDisplay;
    }

    //获取计算器对话框
    static CalculatorDialog getCalcDialog() {
        return calcDialog;
    }

    //获取当前计算器中待执行的数学运算符
    static String getPendingOp() {
        return pendingOp;
    }

    //设置公式
    static void setExpression(StringBuffer s) {
        expression = s;
    }

    //设置待执行的运算符
    static void setPendingOp(String str) {
        pendingOp = str;
    }

    //设置输入标志
    static void setInputStarted(boolean b) {
        inputStarted = b;
    }

    //设置暂存值
    static void setStoredValue(double f) {
        storedValue = f;
    }

    //计算结果是否已显示
    static boolean isResultShown() {
        return resultShown;
    }

    static void setResultShown(boolean b) {
        resultShown = b;
    }

    //设置运算是否已经完成
    static void setOperationDone(boolean b) {
        operationDone = b;
    }

    //设置运算符之后是否已开始输入新的数值
    static void setHasOperator(boolean b) {
        hasOperator = b;
    }

    //运算符之后是否已开始输入新的数值
    static boolean hasOperator() {
        return hasOperator;
    }

    //用户开始输入
    static boolean isInputStarted() {
        return inputStarted;
    }

    //上次加减乘除
    static String getLastOperatorText() {
        return lastOperatorText;
    }

    //设置上次加减乘除
    static void setLastOperatorText(String str) {
        lastOperatorText = str;
    }


    //应用计算结果
    static void applyPending(int decimals) {
        // Called by every operator, result and OK key; it changes nothing unless the conditions
        // checked in calculate hold.
        calculate(decimals);
    }

    //数字部分
    static String getDigitForId(int id) {
        return digitForButton(id);

    }

    //重新绑定多选列表
    static void refreshMultiSelect(final Activity activity, final List<Map<String, Object>> list, final ListView listView, final CustomDialog dialog, final List<String> selected) {
        // Rebinding replaces both the adapter and the item click listener on listView.
        bindMultiSelectListener(activity, list, listView, dialog, selected);
    }
}
