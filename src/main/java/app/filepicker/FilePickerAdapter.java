/*
 * Binds a list of File objects to RecyclerView rows. Each file row shows a type icon, its size and
 * its modification time. Each directory row shows a storage label or folder icon, plus a count of
 * its entries that pass the same filter, hidden-file and size settings. Row check states live in
 * checkedStates, indexed by list position, so they survive view recycling. Taps toggle the
 * checkbox on file rows and pass the position to itemClickListener; long presses record the row's
 * path and name before FileViewHolder's context menu appears.
 */
package app.filepicker;

import android.content.Context;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.util3.FileUtils;
import app.util3.Storage;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FilePickerAdapter extends RecyclerView.Adapter<FilePickerAdapter.FileViewHolder> {

    private final String logTag = "FilePickerDev";

    /**
     * Both paths are written by the long-press handler in onBindViewHolder: clickedPath gets the
     * bare file name and longPressedPath the absolute path; otherwise they change only through
     * their setters.
     */
    private String clickedPath;
    private String longPressedPath;
    /**
     * Selects the icon set used by applyFileIcon and applyFolderIcon; values 0 to 3 are handled,
     * any other value sets no background, and the default is 0.
     */
    private int iconType;

    private List<File> files;
    private Context context;
    private FileFilter filter;
    private boolean checkable;
    private boolean showHidden;
    private long sizeLimit;
    public OnItemClickListener itemClickListener;
    /**
     * One flag per entry of files at the same index; the constructor and setFiles reallocate it
     * all false, so its length matches getItemCount.
     */
    private boolean[] checkedStates;

    public FilePickerAdapter(List<File> files, Context context, FileFilter filter,
                             boolean checkable, boolean showHidden, long sizeLimit) {
        this.files = files;
        this.context = context;
        this.filter = filter;
        this.checkable = checkable;
        this.showHidden = showHidden;
        this.sizeLimit = sizeLimit;
        checkedStates = new boolean[files.size()];
    }

    /**
     * Formats the last-modified time as year-month-day hour:minute in the default time zone.
     */
    private String formatDate(File file) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return dateFormat.format(new Date(file.lastModified()));
    }

    /**
     * The extension arrives without its dot, and each branch for iconType 3 tests it as a
     * substring of a list, e.g. "mp3" taken from a.mp3 is found in the audio list; an extension
     * matching no list sets no background.
     */
    private void applyFileIcon(ImageView icon, String extension) {
        switch (iconType) {
            case 0:
                icon.setBackgroundResource(DrawableIds.filepicker_icon_unknown_file);
                break;
            case 1:
                icon.setBackgroundResource(DrawableIds.filepicker_icon_filetype_unknown);
                break;
            case 2:
                icon.setBackgroundResource(DrawableIds.filepicker_filetype_unknown);
                break;
            case 3:
                if (".xls .xlsx .csv".contains(extension)) {
                    icon.setBackgroundResource(DrawableIds.filepicker_img_fileico_word);
                } else if (".txt".contains(extension)) {
                    icon.setBackgroundResource(DrawableIds.filepicker_img_fileico_txt);
                } else if (".m4a,.mp3,.amr,.aac,.3gp,.3gpp,.wav,.raw,.ogg,.awb".contains(extension)) {
                    icon.setBackgroundResource(DrawableIds.filepicker_img_fileico_music);
                }
                break;
        }
    }

    private void applyFolderIcon(ImageView icon) {
        switch (iconType) {
            case 0:
                icon.setBackgroundResource(DrawableIds.filepicker_icon_folder);
                break;
            case 1:
                icon.setBackgroundResource(DrawableIds.filepicker_icon_folder_micro);
                break;
            case 2:
                icon.setBackgroundResource(DrawableIds.filepicker_filetype_folder);
                break;
            case 3:
                icon.setBackgroundResource(DrawableIds.filepicker_icon_folder_smiple);
                break;
        }
    }

    public String getClickedPath() {
        return clickedPath;
    }

    public String getLongPressedPath() {
        return longPressedPath;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        final File file = files.get(position);
        if (file.isFile()) {
            // Takes the text after the last dot; for a name with no dot lastIndexOf gives -1, so
            // the substring starts at 0 and the whole name is used, e.g. README gives README.
            String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
            applyFileIcon(holder.icon, extension);
            holder.nameView.setText(file.getName());
            // Shows a size label, the size formatted by FileUtils and the date, separated by a run
            // of spaces.
            holder.infoView.setText(context.getString(StringIds.filepicker_string_size) + " " + FileUtils.formatSize(file.length()) + "        " + formatDate(file));
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            // A directory whose path string equals the primary external storage root or the path
            // from Storage.getExternalSdPath gets the storage name and card icon instead of its
            // own name.
            String internalMemory = Environment.getExternalStorageDirectory().getAbsolutePath();
            String externalSdCard = Storage.getExternalSdPath();
            if (file.getPath().equals(internalMemory)) {
                holder.nameView.setText(Storage.internalStorageName);
                holder.icon.setBackgroundResource(DrawableIds.filepicker_icon_sdcard);
            } else if (file.getPath().equals(externalSdCard)) {
                holder.nameView.setText(Storage.externalStorageName);
                holder.icon.setBackgroundResource(DrawableIds.filepicker_icon_external_sdcard);
            } else {
                holder.nameView.setText(file.getName());
                applyFolderIcon(holder.icon);
            }
            // Counts entries with the same filter, showHidden and sizeLimit the adapter was built
            // with, listing the directory on every bind; a null result is shown as 0 items.
            List fileList = FileUtils.listFilesFiltered(file.getAbsolutePath(), filter, showHidden, sizeLimit);
            if (fileList == null) {
                holder.infoView.setText("0 " + context.getString(StringIds.filepicker_string_items));

            } else {
                holder.infoView.setText(fileList.size() + " " + context.getString(StringIds.filepicker_string_items));
            }
            holder.checkBox.setVisibility(View.GONE);
        }

        // Non-checkable mode hides the box on every row, overriding the visibility chosen in the
        // branches above.
        if (!checkable) {
            holder.checkBox.setVisibility(View.GONE);
        }

        // For files the tap flips the checkbox, which fires the change listener set below and
        // updates checkedStates before the position is reported; directory taps only report. Both
        // click handlers call itemClickListener without a null check, so setItemClickListener must
        // be called before any row is tapped.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (file.isFile()) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                }
                itemClickListener.onItemClick(position);
            }
        });

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(position);
            }
        });

        // The old listener is detached first because a recycled holder's listener still writes to
        // the position it was last bound for; restoring this row's state with it attached would
        // copy that flag into the other slot.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkedStates[position]);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkedStates[position] = isChecked;
            }
        });

        // Returning false leaves the long click unconsumed, so the view goes on to show the
        // context menu from FileViewHolder with both paths already recorded.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setLongPressedPath(file.getAbsolutePath());
                setClickedPath(file.getName());
                return false;
            }
        });
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, LayoutIds.filepicker_filepicker_list_item, null);
        FileViewHolder fileViewHolder = new FileViewHolder(view);

        return fileViewHolder;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public void setClickedPath(String path) {
        this.clickedPath = path;
    }

    public void setLongPressedPath(String path) {
        this.longPressedPath = path;
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

    /**
     * Replaces the list and starts a fresh all-false checkedStates sized to it, so flags from the
     * old list never carry over by index.
     */
    public void setFiles(List<File> files) {
        this.files = files;
        checkedStates = new boolean[files.size()];
    }

    /**
     * Sets every flag, then notifyDataSetChanged rebinds the visible rows so their checkboxes show
     * the new value.
     */
    public void setAllChecked(boolean checked) {
        for (int i = 0; i < checkedStates.length; i++) {
            checkedStates[i] = checked;
        }
        notifyDataSetChanged();
    }

    // The view holder implementation, it will hold the views for adapter item
    class FileViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener{
        private ImageView icon;
        private TextView nameView;
        private TextView infoView;
        private CheckBox checkBox;
        private RelativeLayout itemLayout;

        public FileViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(ViewIds.fileImage);
            // The row container looked up under ViewIds.fileName is the view that receives the tap
            // handler in onBindViewHolder.
            itemLayout = (RelativeLayout) itemView.findViewById(ViewIds.fileName);
            nameView = (TextView) itemView.findViewById(ViewIds.name);
            infoView = (TextView) itemView.findViewById(ViewIds.fileNum);
            checkBox = (CheckBox) itemView.findViewById(ViewIds.fileChecked);
            // Registering the holder as context menu listener lets an unconsumed long press on the
            // row build the menu below.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Adds a single item, id 10 in group 0, with a fixed label rather than a string
            // resource.
            menu.add(0, 10, 0, "删除此文件");
        }
    }

    /**
     * Receives the adapter position of a tapped row or checkbox.
     */
    public interface OnItemClickListener {
        public void onItemClick(int position);
    }
}
