package com.privilor.ooreader.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.privilor.ooreader.R;
import com.privilor.ooreader.cloud.model.CloudContent;
import com.privilor.ooreader.helper.MessageHelper;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public abstract class CloudFragment extends Fragment {

    /**
     * The constructor overwrites this default, and onCreate overwrites it again from the
     * arguments.
     */
    String folder = "root";
    private static final String ARG_FOLDER = "folder";
    private ProgressBar progressBar;

    private OnListFragmentInteractionListener mListener;
    RecyclerView recyclerView;

    final CloudContent cloudContent = new CloudContent();
    CloudActivity cloudActivity;

    CloudFragment(String folder) {
        this.folder = folder;
    }

    /**
     * The folder goes into the arguments bundle so that onCreate can read it back when the
     * framework recreates the fragment.
     */
    void init(CloudActivity cloudActivity, String folder) {
        this.cloudActivity = cloudActivity;

        final Bundle args = new Bundle();
        args.putString(ARG_FOLDER, folder);
        setArguments(args);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the bundle or the key is missing, the folder set by the constructor stays.
        if (getArguments() != null) {
            final String arg = getArguments().getString(ARG_FOLDER);
            if (arg != null) {
                this.folder = arg;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is passed to the adapter in onCreateView, so a host that does not implement
        // it is rejected at once.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        // Set here too: a fragment that the framework recreates is built without init.
        this.cloudActivity = (CloudActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_clouditem_list, container, false);

        if (view instanceof RecyclerView) {
            this.recyclerView = (RecyclerView) view;

            final LinearLayoutManager mLayoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);
            this.recyclerView.setLayoutManager(mLayoutManager);

            // The adapter shares cloudContent.ITEMS, so clearing or adding to cloudContent changes
            // the rows once notifyDataSetChanged runs.
            this.recyclerView.setAdapter(new CloudItemRecyclerViewAdapter(this.cloudContent.ITEMS, mListener));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The progress bar is in the activity layout, so it is looked up on each resume. Until
        // then, showProgress and hideProgress do nothing.
        this.progressBar = this.cloudActivity.findViewById(R.id.cloudProgress);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the references to the host so they are not held after detaching.
        mListener = null;
        this.progressBar = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(CloudContent.CloudItem item);
    }

    abstract void loadFile(CloudContent.CloudItem item, Context context);

    abstract void disconnect();

    abstract CloudFragment getFragmentForFolder(CloudContent.CloudItem item);

    abstract void onReceive(Context context, Intent intent);

    void showProgress() {
        // The isShown checks skip redundant visibility changes. INVISIBLE keeps the bar's layout
        // space.
        if (this.progressBar != null && !this.progressBar.isShown()) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    void hideProgress() {
        if (this.progressBar != null && this.progressBar.isShown()) {
            this.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Puts the listed entries in place of the shown ones on the main thread, where the adapter
     * reads them, and tells the adapter at once; the refresh message then hides the progress.
     */
    void showListed(final CloudContent listed, final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cloudContent.clear();
                cloudContent.ITEMS.addAll(listed.ITEMS);
                recyclerView.getAdapter().notifyDataSetChanged();
                MessageHelper.sendRefreshListCloudMessage(context);
            }
        });
    }

}
