/*
 * Names the local broadcast events and extra keys the app passes between its screens, and sends
 * three of these events through LocalBroadcastManager, so only receivers inside the app process
 * that registered for the same action names get them. Constants for conversion progress, cloud
 * login and cloud progress events are declared here with no sender in this class.
 */
package com.privilor.ooreader.helper;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class MessageHelper {

    public static final String EventNameRefreshList = "RefreshList";
    public static final String ExtraListAction = "listAction";
    public static final String ExtraItemId = "itemId";

    public static final String ListActionAddFromDevice = "addFromDevice";
    public static final String ListActionAddFromCloud = "addFromCloud";
    public static final String ListActionRename = "rename";
    public static final String ListActionDelete = "delete";

    public static final String EventNameFinishCloudActivity = "FinishCloudActivity";

    public static final String EventNameFileConversionProgress = "FileConversionProgress";
    public static final String ExtraConversionId = "conversionId";
    public static final String ExtraStatus = "status";
    public static final String ExtraPercent = "percent";

    public static final String EventNameDoLoginCloud = "DoLoginCloud";
    public static final String EventNameRefreshListCloud = "RefreshListCloud";

    public static final String EventNameShowCloudProgress = "ShowCloudProgress";
    public static final String EventNameHideCloudProgress = "HideCloudProgress";

    //------ send

    public static void sendRefreshListMessage(Context context, Long itemId) {

        Intent intent = new Intent(MessageHelper.EventNameRefreshList);

        // The item id extra is only added when non-null, so receivers must handle its absence.
        if (itemId != null) {
            intent.putExtra(MessageHelper.ExtraItemId, itemId);
        }
        // The list action is always set to addFromCloud, whatever caused the refresh.
        intent.putExtra(MessageHelper.ExtraListAction,MessageHelper.ListActionAddFromCloud);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendFinishCloudActivityMessage(Context context, Long itemId) {

        Intent intent = new Intent(MessageHelper.EventNameFinishCloudActivity);
        // Receivers find the item id only when the caller supplied one.
        if (itemId != null) {
            intent.putExtra(MessageHelper.ExtraItemId, itemId);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendRefreshListCloudMessage(Context context) {

        // Carries no extras; the action name alone asks for the cloud list to reload.
        Intent intent = new Intent(MessageHelper.EventNameRefreshListCloud);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
