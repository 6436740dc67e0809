/*
 * Backs a ListView of sample banks, where each bank is a pair of name and flag. Flagged banks only
 * ever show the dots icon and are skipped by remove and getBankIndex. In edit mode, unflagged
 * banks show a rename icon and a delete icon. Both actions work on samples manager 0 of the
 * MixSession instance. Delete refreshes the list but leaves bankInfos alone, and the rename dialog
 * does not touch bankInfos either, so rows change only through set, add, remove and renameBank.
 */
package com.evlevan.crossdj.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;

import java.util.ArrayList;
import java.util.List;

import virtual.dj.mixer.circle.R;

public class SampleBankAdapter extends BaseAdapter{
    private LayoutInflater mInflater;
    /**
     * Bank name plus flag; true marks rows that show the dots icon and are excluded from editing,
     * remove and getBankIndex.
     */
    List<Pair<String,Boolean>> bankInfos = new ArrayList<Pair<String, Boolean>>();
    Context mContext;

    /**
     * Edit mode, switched by setEdited, which redraws every row.
     */
    private boolean isEdited = false;

    public SampleBankAdapter(Context context) {
        super();
        this.mContext = context;
        this.mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return bankInfos.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the bank name, not the pair.
        return bankInfos.get(position).first;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Clears text, icons and click listeners so a recycled row keeps nothing from its previous
     * bank before getView fills it again.
     */
    protected void resetViewHolder(ViewHolder holder) {
        holder.textView.setText("");
        holder.leftIconView.setVisibility(View.INVISIBLE);
        holder.rightIconView.setVisibility(View.INVISIBLE);
        holder.rightIconView.setOnClickListener(null);
        holder.leftIconView.setOnClickListener(null);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row is inflated when there is none to reuse or the reused view has no ViewHolder tag.
        // Its three views are cached in the tag, so later calls skip findViewById.
        if(convertView == null || convertView.getTag() == null){
            convertView = mInflater.inflate(R.layout.list_with_two_icons, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = convertView.findViewById(R.id.itemName);
            viewHolder.leftIconView = convertView.findViewById(R.id.leftIcon);
            viewHolder.rightIconView = convertView.findViewById(R.id.rightIcon);
            viewHolder.leftIconView.setImageResource(R.drawable.picto_bank_delete);
            viewHolder.leftIconView.setVisibility(View.INVISIBLE);
            viewHolder.rightIconView.setImageResource(R.drawable.dots_evlevan);
            convertView.setTag(viewHolder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        resetViewHolder(holder);

        final Pair<String,Boolean> bankDesc = bankInfos.get(position);

        // Three cases: an unflagged bank in edit mode gets rename and delete icons, a flagged bank
        // gets only the dots icon, and any other row shows no icons.
        if(isEdited && !bankDesc.second) {
            holder.rightIconView.setVisibility(View.VISIBLE);
            holder.rightIconView.setImageResource(R.drawable.picto_move_tracks);
            holder.leftIconView.setVisibility(View.VISIBLE);
            holder.rightIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    View dialogView = mInflater.inflate(R.layout.dialog_with_edit_text, null);

                    builder.setTitle(R.string.rename_bank_set);
                    builder.setView(dialogView);

                    View saveButton = dialogView.findViewById(R.id.buttonOkCreatePlaylist);
                    View cancelButton = dialogView.findViewById(R.id.buttonCancelCreatePlaylist);
                    final EditText editText = dialogView.findViewById(R.id.playlistNameField);
                    editText.setText(bankDesc.first);

                    final AlertDialog dialog = builder.create();
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty name just closes the dialog without renaming.
                            if(editText.getText().toString() == null || editText.getText().toString().isEmpty()) {
                                dialog.dismiss();
                            }
                            else if(!MixSession.getDjMixInstance().samplesManager(0).renameBank(bankDesc.first,editText.getText().toString())) {
                                new AlertDialog.Builder(mContext)
                                  .setMessage(R.string.this_bank_already_exists)
                                  .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          dialog.dismiss();
                                      }
                                  })
                                  .create()
                                  .show();
                            }
                            else {
                                // On success only the dialog closes; the row keeps its old name
                                // until renameBank updates bankInfos.
                                dialog.dismiss();
                            }
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        }
        else if(bankDesc.second) {
            holder.leftIconView.setVisibility(View.INVISIBLE);
            holder.rightIconView.setVisibility(View.VISIBLE);
            holder.rightIconView.setImageResource(R.drawable.dots_evlevan);
        }
        else {
            holder.rightIconView.setVisibility(View.INVISIBLE);
            holder.leftIconView.setVisibility(View.INVISIBLE);
        }

        holder.textView.setText(bankDesc.first);

        // Attached to every row, though the icon is visible only for unflagged banks in edit mode.
        // It deletes the bank from samples manager 0 and refreshes, but the row leaves bankInfos
        // only through remove.
        holder.leftIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixSession.getDjMixInstance().samplesManager(0).deleteBank(bankDesc.first,true);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    class ViewHolder
    {
        TextView textView;
        ImageView leftIconView;
        ImageView rightIconView;
    }

    public void setEdited(boolean isEdited) {
        this.isEdited = isEdited;
        notifyDataSetChanged();
    }

    /**
     * The given list becomes the backing list without a copy, so later add, remove and renameBank
     * change the caller's list in place.
     */
    public void set(List<Pair<String,Boolean>> data) {
        bankInfos = data;
        notifyDataSetChanged();
    }

    public void add(Pair<String,Boolean> data) {
        bankInfos.add(data);
        notifyDataSetChanged();
    }

    /**
     * Removes the first unflagged row with this name, and flagged rows with the same name stay.
     * Null or no match does nothing and skips the refresh.
     */
    public void remove(String bankName) {
        if(bankName == null) {
            return;
        }
        int positionToRemove = -1;
        for(int i = 0;i<bankInfos.size();i++) {
            if(bankName.equals(bankInfos.get(i).first) && !bankInfos.get(i).second) {
                positionToRemove = i;
                break;
            }
        }
        if(positionToRemove >= 0) {
            bankInfos.remove(positionToRemove);
            notifyDataSetChanged();
        }
    }

    /**
     * Index of the first unflagged row with this name, or -1 for null or no match.
     */
    public int getBankIndex(String bankName) {
        int positionReturned = -1;
        if(bankName == null) {
            return -1;
        }
        for(int i = 0;i<bankInfos.size();i++) {
            if(bankName.equals(bankInfos.get(i).first) && !bankInfos.get(i).second) {
                positionReturned = i;
                break;
            }
        }
        return positionReturned;
    }

    /**
     * Replaces the first row named oldBankName, flagged or not, with an unflagged pair holding the
     * new name at the same position. Pair values are final, so the pair is swapped rather than
     * edited. Null names or no match leave the list unchanged.
     */
    public void renameBank(String oldBankName, String newBankName) {
        if(oldBankName == null || newBankName ==null) {
            return;
        }
        int positionToRemove = -1;
        for(int i = 0;i<bankInfos.size();i++) {
            if(oldBankName.equals(bankInfos.get(i).first)) {
                positionToRemove = i;
                break;
            }
        }
        if(positionToRemove >= 0) {
            bankInfos.remove(positionToRemove);
            bankInfos.add(positionToRemove,new Pair<String, Boolean>(newBankName,false));
            notifyDataSetChanged();
        }
    }
}
