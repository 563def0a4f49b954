package com.privilor.ooreader;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privilor.ooreader.model.Item;
import com.privilor.ooreader.model.OOReaderContent;

/**
 * A list fragment representing a list of items. List items can be given an 'activated' state upon selection.
 * <p/> Activities containing this fragment MUST implement the {@link Callbacks} interface.
 */
public class ItemListFragment extends ListFragment
{

    /**
     * The serialization (saved instance state) Bundle key representing the activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * A callback interface that all activities containing this fragment must implement. This mechanism allows activities to
     * be notified of item selections.
     */
    public interface Callbacks
    {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(Long id);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does nothing. Used only when this fragment is not
     * attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks()
    {
        @Override
        public void onItemSelected(Long id)
        {
        }
    };

    /**
     * The fragment's current callback object, which is notified of list item clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = AbsListView.INVALID_POSITION;

    /**
     * Adapter for the rows; it wraps the shared OOReaderContent.ITEMS list, so every change to
     * that list must be followed by notifyDataSetChanged().
     */
    private ArrayAdapter<Item> adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter holds OOReaderContent.ITEMS itself, so adapter positions and list indexes
        // are the same. onListItemClick and getView rely on this to look items up by position.
        adapter = new ArrayAdapter<Item>(getActivity(), android.R.layout.simple_list_item_activated_1, android.R.id.text1, OOReaderContent.ITEMS)
        {
            private LayoutInflater mInflater;

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
                // We only inflate a new View when the convertView supplied by ListView is null.
                View v = convertView;
                if (v == null)
                {
                    // The inflater is created once, on the first row that needs a new view, and
                    // then kept for later rows.
                    if (mInflater == null)
                    {
                        mInflater = LayoutInflater.from(getActivity());
                    }
                    v = mInflater.inflate(R.layout.row, null);
                }
                
                Item item = null;
                try {
                	item = OOReaderContent.ITEMS.get(position);
                } catch (IndexOutOfBoundsException ioobe) {
                    // the position may be outside the current content; the row is then left unbound
                }
                if (item!=null) {
                	TextView topText = v.findViewById(R.id.toptext);
                    TextView bottomText = v.findViewById(R.id.bottomtext);
                    ImageView icon = v.findViewById(R.id.icon);
                    ImageView iconSource = v.findViewById(R.id.iconSource);
                    
                    if (topText!=null) topText.setText(item.getName());
                    // Shows the locale's medium date, a space, then the time in the device's 12-
                    // or 24-hour format.
                    if (bottomText!=null) bottomText.setText(new StringBuilder(DateFormat.getMediumDateFormat(getContext()).format(item.getDate()))
							.append(" ")
							.append(DateFormat.getTimeFormat(getContext()).format(item.getDate())).toString()
					);
                    if ( icon!= null) {
                    	Drawable drawable = getImageDrawable(item.getType());
                    	icon.setImageDrawable(drawable);
                    }
                    if ( iconSource!= null) {
            			// -1 means no icon for this source. The image view is then left as it is.
            			int idDrawable = -1;
            			switch (item.getSource()) {
            			case DropBox:
            				idDrawable = R.drawable.dropbox16;
            				break;
            			case GoogleDrive:
            				idDrawable = R.drawable.googledrive16;
            				break;
            			case Device:
            				idDrawable = R.drawable.logo_device_16;
            				break;
            			default:
            				break;
            			}
            			if (idDrawable>-1) {
            				Drawable drawable = getResources().getDrawable(idDrawable);
                        	iconSource.setImageDrawable(drawable);
            			}
                    }
                }
                return v;
            }
        };

        setListAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION))
        {
            // Done here rather than in onCreate because setActivatedPosition needs the ListView,
            // which exists only once the view is created.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks))
        {
            // Fails at attach time so that a host without Callbacks is caught at once, not on the
            // first click.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(OOReaderContent.ITEMS.get(position).id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // An invalid position is not saved, so on restore the missing key means nothing was
        // activated.
        if (mActivatedPosition != AbsListView.INVALID_POSITION)
        {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick)
    {
        // Needs the ListView, so this may only be called once the fragment's view has been
        // created.
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position)
    {
        // INVALID_POSITION clears the check on the previously activated row rather than checking a
        // new one.
        if (position == AbsListView.INVALID_POSITION)
        {
            getListView().setItemChecked(mActivatedPosition, false);
        }
        else
        {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
    
   
    /**
     * Changes the shared content list, then refreshes the adapter that wraps it.
     */
    public void addItem(Item item)
    {
        OOReaderContent.addItem(item);
        adapter.notifyDataSetChanged();
    }

    public void removeItem(Item item)
    {
        OOReaderContent.removeItem(item);
        adapter.notifyDataSetChanged();
    }
    
    public void refreshList() {
    	adapter.notifyDataSetChanged();
    }

    /**
     * Maps a document type to its row icon. A null or unlisted type gets the unknown icon.
     */
    private Drawable getImageDrawable( Item.ItemType type ) {
		int id = R.drawable.unknown;
		if ( type != null ) {
			switch (type) {
			case OOwriter:
				id = R.drawable.oo_writer;
				break;
			case OOwriterT:
				id = R.drawable.oo_writer_t;
				break;
			case OOimpress:
				id = R.drawable.oo_impress;
				break;
			case OOimpressT:
				id = R.drawable.oo_impress_t;
				break;					
			case OOcalc:
				id = R.drawable.oo_calc;
				break;		
			case OOcalcT:
				id = R.drawable.oo_calc_t;
				break;					
			case OOdraw:
				id = R.drawable.oo_draw;
				break;	
			case OOdrawT:
				id = R.drawable.oo_draw_t;
				break;		
			case OOformula:
				id = R.drawable.oo_formula;
				break;					
			case SOWriter:
				id = R.drawable.so_writer;
				break;	
			case SOCalc:
				id = R.drawable.so_calc;
				break;	
			case SOImpress:
				id = R.drawable.so_impress;
				break;	
			case SODraw:				
				id = R.drawable.so_draw;
				break;	
			case Doc:
			case Docx:
				id = R.drawable.word;
				break;		
			case Xls:
			case Xlsx:
				id = R.drawable.excel;
				break;	
			case Ppt:
			case Pptx:
				id = R.drawable.powerpoint;
				break;	
			case Rtf:
				id = R.drawable.rtf;
				break;	
			default:
				id = R.drawable.unknown;
				break;
			}
		}
		return getResources().getDrawable(id);
	}

}
