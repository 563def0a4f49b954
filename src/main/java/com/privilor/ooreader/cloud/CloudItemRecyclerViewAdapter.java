/*
 * Binds a list of cloud entries to rows of fragment_clouditem, showing the name and either file
 * details or a folder icon, and forwards taps to the fragment's listener. The list is held by
 * reference, so changes made by its owner appear after notifyDataSetChanged.
 */
package com.privilor.ooreader.cloud;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilor.ooreader.R;
import com.privilor.ooreader.cloud.model.CloudContent;
import com.privilor.ooreader.helper.ImageHelper;

import java.util.Date;
import java.util.List;

class CloudItemRecyclerViewAdapter extends RecyclerView.Adapter<CloudItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Not copied: the owner changes this list in place and then asks for a redraw.
     */
    private final List<CloudContent.CloudItem> mValues;
    private final CloudFragment.OnListFragmentInteractionListener mListener;
    /**
     * Taken from the parent in onCreateViewHolder; a holder is always created before it is bound,
     * so it is set before onBindViewHolder formats text and picks icons.
     */
    private Context context;

    CloudItemRecyclerViewAdapter(List<CloudContent.CloudItem> items,
            CloudFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_clouditem, parent, false);
        context = parent.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The click listener reads holder.mItem when tapped, so a reused holder reports the entry
        // it currently shows.
        holder.mItem = mValues.get(position);
        final CloudContent.CloudItem item = holder.mItem;
        holder.mTopTextView.setText(item.name);
        holder.mView.setContentDescription("Test"+item.name);
        // Only files show the date, time and size line; a folder clears it, as its holder may have
        // shown a file. Folder entries may carry a null date, which must not reach the formatters.
        if (!item.isFolder) {
            Date date = item.date;
            // Date and time follow the device's format settings, and the byte count is turned into
            // a readable size inside the placeholder string.
            holder.mBottomTextView.setText(context.getString(R.string.placeHolderDateSize,
                    DateFormat.getMediumDateFormat(context).format(date),
                    DateFormat.getTimeFormat(context).format(date), Formatter.formatFileSize(context, item.size)));

            holder.mIconView.setImageDrawable((new ImageHelper(context)).getFileIcon(item.name, item.source));
        } else {
            holder.mBottomTextView.setText("");
            holder.mIconView.setImageDrawable((new ImageHelper(context)).getFolderIcon(item.source));
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored.
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Row views are looked up once per holder and reused on every bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView mIconView;
        final TextView mTopTextView;
        final TextView mBottomTextView;
        CloudContent.CloudItem mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mIconView = view.findViewById(R.id.iconCloudItem);
            mTopTextView = view.findViewById(R.id.topTextCloudItem);
            mBottomTextView = view.findViewById(R.id.bottomTextCloudItem);
        }
    }
}
