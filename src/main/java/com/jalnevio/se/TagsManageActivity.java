/*
 * Shows the tags of one of two kinds, picked with a radio group, and lets the user open each tag
 * for editing. onCreate finds the views, then attaches listeners, then creates the TrackTagDao and
 * runs the first load with a blocking dialog. Each load fills the shared tagsList from the DAO and
 * rebuilds the nested adapter in updateList. Tapping a row stores its index in the static
 * scrollPosition and opens the edit screen for a result. Any returned result whose DataChanged
 * extra is "Y" reloads the list, which then scrolls back to that stored row.
 */
package com.jalnevio.se;

import app.dao.TrackTagDao;
import app.loading.LoadingDialog;
import app.util2.PhoneUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：标签管理
 */

public class TagsManageActivity extends AppCompatActivity {

    /**
     * Created in onCreate only after initViews and setListeners, so nothing may call loadData
     * before that point.
     */
    private TrackTagDao tagsStore;
    /**
     * Assigned only when a load asks for the dialog. After the first dialog it stays non-null, so
     * later loads without a dialog call dismiss on that same old instance.
     */
    private LoadingDialog loadingDialog;

    /**
     * Chooses which DAO method fills the list and whether the adapter shows the intent column.
     */
    private int tagsType = 1; // 1--通话类标签，2--意向类标签
    /**
     * The same list instance is handed to the DAO to fill and to every new adapter.
     */
    private List<Map<String, Object>> tagsList = new ArrayList<>(); // 标签列表
    /**
     * Static so the static adapter can write it on a tap and the activity can read it after a
     * reload. It is reset to 0 in onCreate and on pull-to-refresh.
     */
    private static int scrollPosition;

    private View noDataView;
    private View loadingView;
    private RecyclerView recyclerView;
    private RefreshLayout refreshLayout;
    private TagsAdapter adapter;
    private RadioGroup typeGroup;

    /**
     * Must run after initViews, because refreshLayout and typeGroup are read here and are null
     * until then.
     */
    private void setListeners() {
        // 返回按钮
        View layLeft = findViewById(R.id.layLeft);
        layLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 其他标签
        TextView tvOtherTags = findViewById(R.id.tvOtherTags);
        tvOtherTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The other-tags screen is started only when PhoneUtils.isNotFastClick() returns
                // true.
                if (PhoneUtils.isNotFastClick()) {
                    Context packageContext = TagsManageActivity.this;
                    Intent intent = new Intent(packageContext, OtherTagsManageActivity.class);
                    // onActivityResult ignores the request code, so results for 506 and for the
                    // edit screen's 504 are handled alike.
                    startActivityForResult(intent, 506);
                }
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A manual refresh always returns the list to its first row.
                scrollPosition = 0;
                loadData(false);
            }
        });

        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each case sets tagsType before loading, because loadData reads it to pick the
                // DAO method. scrollPosition is kept, so the new kind opens at the previously
                // tapped index. Any other id is ignored.
                switch (checkedId) {
                    case R.id.rdTypeCall:
                        tagsType = 1;
                        loadData(false);
                        break;
                    case R.id.rdTypeWilling:
                        tagsType = 2;
                        loadData(false);
                        break;
                }
            }
        });
    }

    private void initViews() {
        // Title
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.tool_tags);

        typeGroup = findViewById(R.id.rgType);
        recyclerView = findViewById(R.id.tags_item_list);
        noDataView = findViewById(R.id.layNoData);
        loadingView = findViewById(R.id.layLoading);
        refreshLayout = findViewById(R.id.refreshLayout);
        // Makes the list content move down with the pull-to-refresh header.
        refreshLayout.setEnableHeaderTranslationContent(true);
        // Registers the list for a context menu; no menu callbacks appear in this class.
        registerForContextMenu(recyclerView);
    }

    /**
     * The loading view replaces the list, the DAO fills tagsList on this thread, and updateList
     * runs right after. If showLoading is true, a non-cancelable dialog covers the whole sequence.
     */
    private void loadData(boolean showLoading) {
        if (showLoading) {
            LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(this);
            loadBuilder.setMessage("正在加载");
            loadingDialog = loadBuilder.create();
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
        loadingView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        if (tagsType == 1) {
            tagsStore.loadGroup1Tags(tagsList);
        } else {
            tagsStore.loadGroup2Tags(tagsList);
        }
        updateList();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void updateList() {
        // Stops the refresh animation on every load, whatever started it.
        refreshLayout.finishRefresh();
        if (!tagsList.isEmpty()) {
            // A fresh adapter is built on every load, with the stored scroll index passed in as
            // its selected row.
            adapter = new TagsAdapter(this, tagsList, scrollPosition, tagsType);
            recyclerView.setAdapter(adapter);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Puts the stored row at the top with no offset. For example, scrollPosition 5 shows
            // row 5 first.
            layoutManager.scrollToPositionWithOffset(scrollPosition, 0);
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        BaseBundle bundle = PhoneUtils.getIntentExtras(intent);
        // Only a "Y" value reloads the list, and that reload shows the dialog.
        if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
            loadData(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_manage);
        initViews();
        setListeners();

        tagsStore = new TrackTagDao(this);
        scrollPosition = 0;
        loadData(true);
    }

    /**
     * Static, so it holds no implicit outer reference. It gets the activity explicitly for
     * resources and for starting the edit screen.
     */
    private static class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.TagsViewHolder> {
        private final Activity activity;
        private final List<Map<String, Object>> tags;
        /**
         * Only used to refresh the previously tapped row and the newly tapped row; binding never
         * reads it to draw a selection state.
         */
        private int selectedPosition;
        private int tagsType;

        @Override
        public int getItemCount() {
            return tags.size();
        }

        TagsAdapter(Activity activity, List<Map<String, Object>> tags, int scrollPosition, int tagType) {
            this.tags = tags;
            this.activity = activity;
            this.selectedPosition = scrollPosition;
            this.tagsType = tagType;
        }

        @Override
        public TagsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tags_list, parent, false);
            return new TagsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TagsViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Each map must hold non-null values for tags_name, is_use, is_willing and tags_color,
            // since toString is called on each one.
            holder.nameView.setText(tags.get(position).get("tags_name").toString());
            String isUse = tags.get(position).get("is_use").toString();
            String isWilling = tags.get(position).get("is_willing").toString();
            String color = tags.get(position).get("tags_color").toString();

            if (isUse.equals("Y")) {
                holder.statusView.setText("显示");
            } else {
                holder.statusView.setText("隐藏");
            }

            // The intent label appears only for kind 1 and is hidden for kind 2.
            if (tagsType == 1) {
                holder.willingView.setVisibility(View.VISIBLE);
                if (isWilling.equals("Y")) {
                    holder.willingView.setText("有意向");
                    holder.willingView.setTextColor(activity.getResources().getColor(R.color.redPrimaryLight));
                } else {
                    holder.willingView.setText("无意向");
                    holder.willingView.setTextColor(activity.getResources().getColor(R.color.colorTextAssistant));
                }
            } else {
                holder.willingView.setVisibility(View.GONE);
            }

            GradientDrawable gd = new GradientDrawable();
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, for
            // example "#FF0000" works but "red1" fails.
            gd.setColor(Color.parseColor(color));
            gd.setCornerRadius(PhoneUtils.dpToPx(activity, 16));
            holder.colorView.setBackground(gd);

            holder.itemView.setTag(tags.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PhoneUtils.isNotFastClick()) {
                        // 更新点击位置选择状态
                        notifyItemChanged(selectedPosition);
                        selectedPosition = position;
                        // Writes the outer static field so that the reload after editing scrolls
                        // back to this row.
                        scrollPosition = selectedPosition;
                        notifyItemChanged(selectedPosition);

                        // 进入标签编辑页面
                        Map<String, Object> tagMap = tags.get(position);
                        String tagId = tagMap.get("tags_id").toString();
                        Context packageContext = v.getContext();
                        Intent intent = new Intent(packageContext, TagsEditActivity.class);
                        intent.putExtra("TagsId", tagId);
                        intent.putExtra("TagsType", tagsType);
                        // Request code 504; a "Y" DataChanged result brings a reload in the
                        // activity.
                        activity.startActivityForResult(intent, 504);
                    }
                }
            });
        }

        class TagsViewHolder extends RecyclerView.ViewHolder {

            final TextView nameView;
            final TextView statusView;
            final TextView willingView;
            final CircleImageView colorView;

            TagsViewHolder(View itemView) {
                super(itemView);

                nameView = itemView.findViewById(R.id.tvTagsName);
                statusView = itemView.findViewById(R.id.tvTagsIsUse);
                willingView = itemView.findViewById(R.id.tvTagsIsWilling);
                colorView = itemView.findViewById(R.id.ivTagsColor);
            }
        }
    }
}
