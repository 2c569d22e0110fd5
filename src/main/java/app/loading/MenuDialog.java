/*
 * Builds a bottom-anchored menu dialog that lists text items in a RecyclerView, with an optional
 * cancel row. An item tap calls the item listener with the item's position and then dismisses the
 * dialog. The cancel row calls its own listener with BUTTON_POSITIVE and dismisses. Builder
 * setters must run before create(), which reads them and builds a new dialog on each call.
 */
package app.loading;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevio.se.R;

public class MenuDialog extends AppCompatDialog {

    public MenuDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private Context context;
        private String[] items;
        private String cancelText;
        private DialogInterface.OnClickListener cancelListener;
        private DialogInterface.OnClickListener itemListener;
        /**
         * Kept so that the click handlers made in create() can pass on and dismiss the dialog they
         * belong to.
         */
        private MenuDialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        public MenuDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new MenuDialog(context, R.style.MessageDialog);
            dialog.setContentView(R.layout.dialog_menu);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.setCanceledOnTouchOutside(true);
            // This separately inflated copy is the one filled below, and it replaces the first
            // content view at the end of create().
            View layout = inflater.inflate(R.layout.dialog_menu, null);
            // Without a cancel text the cancel row is hidden; with a text but no listener it shows
            // but has no click handler.
            if (cancelText != null) {
                ((TextView) layout.findViewById(R.id.tvMenuCancel)).setText(cancelText);
                if (cancelListener != null) {
                    layout.findViewById(R.id.tvMenuCancel).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            cancelListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                layout.findViewById(R.id.tvMenuCancel).setVisibility(View.GONE);
            }
            // With null or empty items the list gets no adapter and stays empty.
            if (items != null && items.length > 0) {
                RecyclerView recyclerView = layout.findViewById(R.id.rvMenuList);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                // The adapter receives the dialog so that item clicks can pass it to itemListener
                // and dismiss it.
                RecyclerView.Adapter<MenuAdapter.MenuItemViewHolder> adapter = new MenuAdapter(context, dialog, items, itemListener);
                recyclerView.setAdapter(adapter);
            }
            dialog.setContentView(layout);
            return dialog;
        }

        public Builder setCancelButton(int textId, DialogInterface.OnClickListener listener) {
            this.cancelText = (String) context.getText(textId);
            this.cancelListener = listener;
            return this;
        }

        /**
         * The array is stored by reference, and the adapter reads it at bind time.
         */
        public Builder setItems(String[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemListener = listener;
            return this;
        }

        public static class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuItemViewHolder> {

            private final String[] items;
            private final Context context;
            private final Dialog dialog;
            private final DialogInterface.OnClickListener itemListener;

            MenuAdapter(Context context, Dialog dialog, String[] items, DialogInterface.OnClickListener itemListener) {
                this.items = items;
                this.context = context;
                this.dialog = dialog;
                this.itemListener = itemListener;
            }

            @Override
            public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu, parent, false);
                return new MenuItemViewHolder(view);
            }

            /**
             * Each row shows a divider below it except the last, and a single row shows none; with
             * three items the first two show the line and the third hides it.
             */
            @Override
            public void onBindViewHolder(MenuItemViewHolder holder, int position) {
                holder.nameText.setText(items[position]);
                if (position == 0) {
                    if(getItemCount() ==1){
                        holder.lineView.setVisibility(View.GONE);
                    }else {
                        holder.lineView.setVisibility(View.VISIBLE);
                    }
                } else if (position == getItemCount() - 1) {
                    holder.lineView.setVisibility(View.GONE);
                } else {
                    holder.lineView.setVisibility(View.VISIBLE);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The position is the one captured at bind time; itemListener is called
                        // without a null check, so it must be set whenever items are shown.
                        itemListener.onClick(dialog, position);
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public int getItemCount() {
                // items is non-null here, since create() makes an adapter only for a non-empty
                // array.
                return items.length;
            }

            class MenuItemViewHolder extends RecyclerView.ViewHolder {
                final TextView nameText;
                final View lineView;

                MenuItemViewHolder(View itemView) {
                    super(itemView);
                    nameText = itemView.findViewById(R.id.tvMenuName);
                    lineView = itemView.findViewById(R.id.vMenuLine);
                }
            }
        }
    }

}
