/*
 * Shows a list of follow-up reminders in a full-width popup that grows in from the right, with one
 * row per Map of string keys. setItems hands the list to a RecyclerView adapter that binds phone,
 * name, reminder time, content and an optional coloured tag. Tapping a row opens a detail screen,
 * and a confirmed delete removes the calendar event, the list row and the stored record through
 * AppointmentDao. showDimmed and restoreAndDismiss change the host activity window's alpha and dim
 * amount around showing and closing.
 */
package app.loading;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dao.AppointmentDao;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import com.jalnevio.se.R;
import com.jalnevio.se.RecordDetailActivity;
import com.jalnevio.se.WillingDetailActivity;
import com.jalnevio.se.widget.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calendar.CalendarHelper;

/**
 * 回访提醒列表的PopupWindow
 */
public class AppointmentPopup extends PopupWindow {
  private Activity activity;
  private Window window;
  private View contentView;
  private View closeButton;
  private RecyclerView itemList;
  /**
   * This is the same list instance the adapter mutates on delete, so removals are visible to
   * whoever passed it to setItems.
   */
  private List<Map<String, Object>> items = new ArrayList<>();
  /**
   * When true, showDimmed also lowers the activity window alpha to 0.5 and restoreAndDismiss puts
   * it back to 1.
   */
  private boolean dimBackground;
  /**
   * Used for both focusability and outside touch, so a tap outside the popup can dismiss it.
   */
  private boolean focusable = true;

  private AppointmentDao helper;

  public AppointmentPopup(Activity activity, boolean dimBackground) {
    this.activity = activity;
    this.dimBackground = dimBackground;
    initView();
    // The DAO is only used when a delete is confirmed.
    helper = new AppointmentDao(activity);
  }

  private void initView() {
    LayoutInflater inflater = LayoutInflater.from(activity);
    window = activity.getWindow();
    contentView = inflater.inflate(R.layout.popup_appointment_content, null);
    setContentView(contentView);
    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    setBackgroundDrawable(new BitmapDrawable());
    setFocusable(focusable);
    setOutsideTouchable(focusable);
    setAnimationStyle(R.style.GrowFromRight);

    closeButton = contentView.findViewById(R.id.ivClose);
    itemList = (RecyclerView) contentView.findViewById(R.id.appointment_item_list);
    itemList.setLayoutManager(new WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        restoreAndDismiss();
      }
    });
  }

  /**
   * Builds a fresh adapter on every call; the adapter keeps this same list reference rather than a
   * copy.
   */
  public void setItems(List<Map<String, Object>> items) {
    this.items = items;
    AppointmentPopup.AppointmentAdapter adapter = new AppointmentPopup.AppointmentAdapter(activity, items) ;
    itemList.setAdapter(adapter);
  }

  /**
   * 收起弹窗
   * @return AppointmentPopup 本身
   */
  public AppointmentPopup restoreAndDismiss() {
    // Restores alpha to 1 only when dimBackground is set, but always writes dimAmount 0.3 before
    // dismissing.
    WindowManager.LayoutParams attributes = window.getAttributes();
    if (dimBackground) {
      attributes.alpha = 1.f;
    }
    attributes.dimAmount = 0.3f;
    window.setAttributes(attributes);
    dismiss();
    return this;
  }

  public AppointmentPopup showDimmed(View anchor) {
    // Applies alpha 0.5 (only with dimBackground) and dimAmount 0.6 to the activity window, then
    // anchors the popup at the bottom-start corner with zero offsets.
    final WindowManager.LayoutParams layoutParams = window.getAttributes();
    if(dimBackground){
      layoutParams.alpha = 0.5f;
    }
    layoutParams.dimAmount = 0.6f;
    window.setAttributes(layoutParams);
    showAtLocation(anchor, (Gravity.START | Gravity.BOTTOM), 0, 0);
    // The listener is registered after showing and also runs for outside-touch dismissals, not
    // only for restoreAndDismiss; each call replaces the previous one.
    setOnDismissListener(new OnDismissListener() {
      @Override
      public void onDismiss() {
        WindowManager.LayoutParams attributes = window.getAttributes();
        if(dimBackground){
          layoutParams.alpha = 1.f;
        }
        layoutParams.dimAmount = 0.3f;
        window.setAttributes(attributes);
      }
    });
    return this;
  }

  /**
   * Rows read fixed keys from each Map: c_name, tags_name, phone_number, notice_time, content,
   * tags_color, is_customer, phone_id, appointment_id and event_id.
   */
  class AppointmentAdapter extends RecyclerView.Adapter<AppointmentAdapter.AppointmentViewHolder> {
    private final Activity activity;
    private final List<Map<String, Object>> items;

    AppointmentAdapter(Activity activity, List<Map<String, Object>> items) {
      this.items = items;
      this.activity = activity;
    }

    /**
     * item搭载层
     */
    class AppointmentViewHolder extends RecyclerView.ViewHolder {
      final TextView phoneText;
      final TextView nameText;
      final TextView dateText;
      final TextView contentText;
      final TextView tagText;
      final ImageView deleteButton;

      AppointmentViewHolder(View itemView) {
        super(itemView);

        phoneText = (TextView) itemView.findViewById(R.id.tvPhone);
        nameText = (TextView) itemView.findViewById(R.id.tvName);
        dateText = (TextView) itemView.findViewById(R.id.tvAppointmentDate);
        contentText = (TextView) itemView.findViewById(R.id.tvAppointmentContent);
        tagText = (TextView) itemView.findViewById(R.id.tvRecordFlag);
        deleteButton = (ImageView) itemView.findViewById(R.id.ivAppointmentDelete);
      }
    }

    @Override
    public AppointmentViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_appointment_list, parent, false);
      AppointmentViewHolder holder = new AppointmentViewHolder(v);

      return holder;
    }

    @Override
    public void onBindViewHolder(final AppointmentViewHolder holder, @SuppressLint("RecyclerView") final int position) {
      // c_name and tags_name are cast to String and dereferenced, so each row's Map needs non-null
      // String values for both; an empty c_name shows nothing, while "ABC" shows "（ABC）".
      String cName = (String) items.get(position).get("c_name");
      String displayName = cName.isEmpty() ? "" : "（" + cName + "）";
      String tags = (String) items.get(position).get("tags_name");

      holder.phoneText.setText((String) items.get(position).get("phone_number"));
      holder.nameText.setText(displayName);
      // notice_time goes through PhoneUtils.formatDateWithLabel before the label prefix is added,
      // while content is appended as is.
      holder.dateText.setText("提醒时间：" + PhoneUtils.formatDateWithLabel((String) items.get(position).get("notice_time")));
      holder.contentText.setText("提醒内容：" + items.get(position).get("content"));

      // 标签，有则展示，没有则隐藏
      if (tags.isEmpty()) {
        holder.tagText.setVisibility(View.GONE);
      } else {
        // tags_color must be non-null whenever a tag exists, in a form Color.parseColor accepts
        // such as "#FF8800"; an empty colour leaves the tag's current background unchanged.
        String tagColor = (String) items.get(position).get("tags_color");
        if (!tagColor.isEmpty()) {
          GradientDrawable drawable = new GradientDrawable();
          drawable.setColor(Color.parseColor(tagColor));
          drawable.setCornerRadius(20);
          holder.tagText.setBackground(drawable);
        }
        holder.tagText.setText(tags);
        holder.tagText.setVisibility(View.VISIBLE);
      }

      // The click listeners capture position at bind time; the range refresh after a delete
      // rebinds later rows so their captured positions stay current.
      holder.itemView.setTag(items.get(position));
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = null;
          // An is_customer value of "Y" opens WillingDetailActivity and anything else opens
          // RecordDetailActivity; both receive the row's phone_id as PhoneId and RecordMode
          // SINGLE.
          if (items.get(position).get("is_customer").toString().equals("Y")) {
            intent = new Intent(getActivity(), WillingDetailActivity.class);
            intent.putExtra("RecordMode", "SINGLE");
            intent.putExtra("PhoneId", items.get(position).get("phone_id").toString());
          } else {
            intent = new Intent(getActivity(), RecordDetailActivity.class);
            intent.putExtra("PhoneId", items.get(position).get("phone_id").toString());
            intent.putExtra("RecordMode", "SINGLE");
          }
          getActivity().startActivity(intent);
        }
      });

      // A new DeleteClickListener per bind carries this adapter and the bound position.
      holder.deleteButton.setOnClickListener(new AppointmentAdapter.DeleteClickListener(this, position));
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    private Activity getActivity() {
      return activity;
    }

    class DeleteClickListener implements View.OnClickListener {
      final AppointmentAdapter adapter;
      final int position;

      DeleteClickListener(AppointmentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
      }

      @Override
      public void onClick(View v) {
        // Returns without showing a dialog when PhoneUtils.isNotFastClick reports false.
        if (!PhoneUtils.isNotFastClick()) { return; }

        // The appointment id is read when the dialog opens, whereas the calendar event id is read
        // again by position at confirm time.
        final String id = (String) items.get(position).get("appointment_id");
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getActivity());
        builder.setMessage("是否确认删除该回访提醒记录？");
        builder.setPositiveButton("确认删除", new ConfirmDeleteListener(this, id));
        builder.setNegativeButton("取消", new CancelDeleteListener(this));
        builder.create().show();
      }

      class ConfirmDeleteListener implements DialogInterface.OnClickListener {
        final DeleteClickListener adapter;
        final String id;

        ConfirmDeleteListener(DeleteClickListener adapter, String id) {
          this.adapter = adapter;
          this.id = id;
        }

        @Override
        public void onClick(final DialogInterface dialog, int which) {
          // 处理系统日历
          long eventId = PhoneUtils.roundToInt((String) items.get(adapter.position).get("event_id"));
          CalendarHelper.deleteEvent(getActivity(), eventId);

          // Example: with five rows and position 1 deleted, four remain, row 1 is announced as
          // removed, and rows 1 to 3 are rebound with their new positions.
          items.remove(adapter.position);
          // 按位置通知刷新被删除项及其之后的各项
          adapter.adapter.notifyItemRemoved(adapter.position);
          adapter.adapter.notifyItemRangeChanged(adapter.position, items.size() - adapter.position);

          // The stored record is deleted after the list update, using the id captured when the
          // delete button was tapped.
          helper.deleteAppointment(this.id);

          ToastUtils.createSuccessToast(getActivity(), "回访提醒已删除！", Toast.LENGTH_SHORT, true).show();
        }
      }

      class CancelDeleteListener implements DialogInterface.OnClickListener {
        final DeleteClickListener adapter;

        CancelDeleteListener(DeleteClickListener adapter) {
          this.adapter = adapter;
        }

        @Override
        public void onClick(final DialogInterface dialog, int which) {
          // Cancelling only closes the dialog; the list and stored data are left unchanged.
          dialog.dismiss();
        }
      }
    }
  }
}
