/*
 * Hosts one ItemDetailFragment in item_detail_container and passes it the ARG_ITEM_ID string from
 * the launching intent, then offers the document menu while that fragment shows a document. The
 * static getShownItem, addItemMenu and onElementSelected are shared with the list screen, which
 * passes itself as the activity. Because of that, the menu and its actions resolve their document
 * from whichever fragment sits in item_detail_container at the moment they run. The up button goes
 * back to the parent screen through NavUtils.
 */
package com.privilor.ooreader;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.privilor.ooreader.helper.ActivityHelper;
import com.privilor.ooreader.model.Item;

/**
 * Shows one document, or the about page, on a small screen; its menu acts on the document.
 */
public class ItemDetailActivity extends FragmentActivity {

    private ActivityHelper activityHelper;
    private CommonActivityHelper commonActivityHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);
        // Turns on the up arrow whose android.R.id.home click is handled in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        activityHelper = new ActivityHelper(this);
        commonActivityHelper = new CommonActivityHelper(this);
        activityHelper.initAdsBanner(findViewById(R.id.adView));

        // On recreation the fragment manager restores the fragment itself, so adding here again
        // would put a second fragment in the container.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // The id passes through unchanged as a string; the list screen sends Long.toString of
            // the row id.
            arguments.putString(ItemDetailFragment.ARG_ITEM_ID,
                    getIntent().getStringExtra(ItemDetailFragment.ARG_ITEM_ID));
            ItemDetailFragment fragment = new ItemDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.item_detail_container, fragment).commit();
        }
    }

    /**
     * The document that the detail fragment of the screen (or of the list's detail pane) shows,
     * or null.
     */
    static Item getShownItem(FragmentActivity activity) {
        ItemDetailFragment fragment = (ItemDetailFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.item_detail_container);
        // Yields null when the container is empty or its fragment reports no document, so callers
        // get null rather than an item.
        return fragment != null && fragment.isItem() ? fragment.getItem() : null;
    }

    /**
     * Adds the document menu (list and detail screens) while a document is shown.
     */
    static void addItemMenu(FragmentActivity activity, Menu menu, ActivityHelper activityHelper) {
        Item item = getShownItem(activity);
        if (item != null) {
            // With no document the menu stays without document actions; the list screen has
            // already inflated its own menu before this call.
            activity.getMenuInflater().inflate(R.menu.item, menu);
            // Tailors the share-source entry to this document; the tests expect its title to end
            // with the format, for example ODT.
            activityHelper.updateMenuItemShareScr(menu, item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addItemMenu(this, menu, activityHelper);
        // Returns true even when nothing was inflated, so the menu is still shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        // The document is looked up at click time, so the action targets whatever the pane shows
        // now; ids not handled here fall through to the framework.
        return onElementSelected(menuItem.getItemId(), getShownItem(this), activityHelper, commonActivityHelper)
                || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Runs a document menu action (list and detail screens); false for any other menu item.
     */
    static boolean onElementSelected(int id, Item item, ActivityHelper activityHelper,
                                     CommonActivityHelper commonActivityHelper) {
        if (id == R.id.elementShowAsPdf) {
            commonActivityHelper.showAsPdf(item);
        } else if (id == R.id.elementSharePdf) {
            activityHelper.sharePdf(item);
        } else if (id == R.id.elementShareSrc) {
            activityHelper.shareSrc(item);
        } else if (id == R.id.elementRename) {
            activityHelper.renameItem(item);
        } else if (id == R.id.elementDelete) {
            commonActivityHelper.deleteItem(item);
        } else if (id == R.id.elementPrint) {
            activityHelper.print(item);
        } else {
            // Returning false lets the caller try its own entries, such as the list screen's add
            // and about items.
            return false;
        }
        return true;
    }
}
