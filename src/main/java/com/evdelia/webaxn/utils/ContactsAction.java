/*
 * Carries one contact pick from the permission check, through the picker launch, to writing the
 * chosen value back into the page. start stores the caller's page objects and calls
 * requestContactsPermission. That method either launches the picker at once or requests the
 * permission and registers a callback on pageOwner that launches on a grant. launchContactPicker
 * parses key into params, and applyResult later reads target, len and action from that map. So
 * start must run, and the picker must have been launched, before applyResult uses the stored
 * fields.
 */
package com.evdelia.webaxn.utils;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import com.evdelia.webaxn.ui.InputElement;

import java.util.HashMap;

import unnamed.AppBundle;
import unnamed.ElementGroup;
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.WidgetModel;

/**
 * A singleton that holds one contact pick. start() records the page context, then the permission
 * is checked or requested. The picker launches with request code 2002 for one contact or 2003 for
 * several. applyResult writes the pick and runs the action. The first Context given to getInstance
 * is kept for every later call until release.
 */
public class ContactsAction {
    private static ContactsAction instance;

    private Context context;
    /**
     * Set only in launchContactPicker, and start clears the old contents; applyResult and
     * getParams read it.
     */
    private HashMap<String, String> params;

    private String key;
    private PageLoader pageOwner;
    private WidgetModel currentPage;
    private FrameState currentSource;
    private AppBundle pageList;
    private FormController pageManager;
    private boolean multiSelect;
    private int minLength;
    private int maxLength;

    private ContactsAction(Context context) {
        this.context = context;
    }

    public static ContactsAction getInstance(Context context) {
        if (instance == null)
            instance = new ContactsAction(context);
        return instance;
    }

    /**
     * When the permission is missing and the stored state is -1, it is requested with code 3.
     * Otherwise it is requested only if the system says a rationale should be shown; if not, the
     * message "msg.rpCon" is shown instead.
     */
    private void requestContactsPermission() {
        boolean isAllowed = PermissionUtils.hasPermissions(context, new String[]{Manifest.permission.READ_CONTACTS});
        if (isAllowed) launchContactPicker();
        else {
            int permissionState = AppSettings.getInstance(context).getPermissionState(Manifest.permission.READ_CONTACTS);
            if (permissionState == -1 ) {
                PermissionUtils.requestPermissions(context,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        3);
            } else {
                boolean showRequestPermission = PermissionUtils.shouldShowRationale(context, Manifest.permission.READ_CONTACTS);
                if (!showRequestPermission)  {
                    DrawableUtils.showMessage(context, "msg.rpCon");
                    // The return skips both the callback registration and the flag below, so
                    // nothing follows until start runs again.
                    return;
                } else {
                    PermissionUtils.requestPermissions(context,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            3);
                }
            }

            // register a callback for the permission result
            pageOwner.getPermissionNotifier().onRequest(callback);
            // Set only on the paths that actually issued a permission request.
            DrawableUtils.permissionRequested = true;
        }
    }

    // requesting permission callbacks
    private final DrawableUtils.PermissionCallback callback = new DrawableUtils.PermissionCallback() {

        // Only a grant launches the picker; a denial ends the flow silently.
        @Override
        public void onResult(boolean permissionResult) {
            if (permissionResult)
                launchContactPicker();
        }
    };

    /**
     * The key is re-parsed on each launch. A min that is empty or unparsable stays 1, and a max
     * that is empty or unparsable stays 0. For min "0" and max "5" the call is pickContacts with
     * 1, 5 and request code 2003.
     */
    private void launchContactPicker() {
        params = DrawableUtils.parseParams(key);
        if (multiSelect) {
            minLength = 1; // minimum selection length
            maxLength = 0;
            if (!TextUtils.isEmpty(params.get("min"))) {
                try {
                    minLength = Integer.parseInt(params.get("min"));
                    // A min of zero is raised to 1; negative values pass through unchanged.
                    if (minLength == 0) {
                        minLength = 1;
                    }
                } catch (NumberFormatException e) {
                }
            }
            if (!TextUtils.isEmpty(params.get("max"))) {
                try {
                    maxLength = Integer.parseInt(params.get("max"));
                } catch (NumberFormatException e) {
                }
            }
            DelayedLauncher.pickContacts(context, minLength, maxLength,
                    2003);
        } else {
            DelayedLauncher.pickContact(context, 2002);
        }
    }

    /** Drops the instance (with the activity it keeps); the next getInstance builds a new one. */
    public void release() {
        instance = null;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    /**
     * Nothing happens for an empty result or empty params. The target must have the form $id$.
     * With len set, only the last len characters are kept: "5551234567" with len 7 has length 10,
     * so substring(3, 10) gives "1234567".
     */
    public void applyResult(String result, String data) {
        if (!TextUtils.isEmpty(result)
                && params.size() > 0){
            String target = params.get("target");
            if (!TextUtils.isEmpty(target) && target.length() > 1 && target.startsWith("$")
                    && target.endsWith("$")) {
                String targetId = target.substring(1,
                        target.length() - 1);
                if (!TextUtils.isEmpty(params.get("len"))) {
                    try {
                        int length = Integer.parseInt(params.get("len"));
                        int dataLength = result.length();
                        if (dataLength > length)
                            result = result.substring(dataLength
                                            - length,
                                    result.length());
                    } catch (NumberFormatException e) {
                    }
                }
                if (pageManager.getDocument() != null) {
                    WidgetModel pageObj = pageManager.getDocument().findWidget(
                            targetId, null);
                    // With no widget or no view, the value goes into a document variable, but only
                    // one already declared. An InputElement view gets the text, with the cursor
                    // placed at its end.
                    if (pageObj == null || pageObj.view == null) {
                        if (pageManager.getDocument().variables != null) {
                            if (pageManager.getDocument().variables
                                    .containsKey(targetId)) {
                                pageManager.getDocument().setVariable(
                                        targetId, result);
                            }
                        }
                    } else {
                        Object view = pageObj.view;
                        if (view instanceof InputElement) {
                            InputElement inputView = (InputElement) view;
                            inputView.setText(result);
                            inputView.setCursorPosition(result
                                    .length());
                        }
                    }
                }
            }
            // The action runs whether or not a target was written, but only while
            // DrawableUtils.enabled is set. A locally handled action stops here. Otherwise the
            // resolved element group is appended, and the page name comes from currentPage, else
            // currentSource. dispatch runs only when loadAction returns a positive count.
            String action = params.get("action");
            if (!TextUtils.isEmpty(action) && DrawableUtils.enabled) {
                if (!pageOwner.handleLocalAction(action, false, currentPage,
                        currentSource, pageList, pageManager)) {
                    String pageName = null;
                    ElementGroup actionSrc = DrawableUtils.resolveElementGroup(
                            action, pageList.getItems());
                    if (actionSrc != null)
                        pageList.addItem(actionSrc);
                    if (currentPage != null)
                        pageName = currentPage.key;
                    else if (currentSource != null)
                        pageName = currentSource.key;
                    if (pageOwner.loadAction(action, false, false,
                            pageList, false, false,
                            pageName, pageManager) > 0) {
                        pageOwner.dispatch();
                    }
                }
            }
        }
    }

    /**
     * Overwrites every field from the previous pick before the permission flow begins, and
     * applyResult later reuses these same objects.
     */
    public void start(String key, PageLoader pageOwner, AppBundle pageList, FormController pageManager, WidgetModel currentPage,
                      FrameState currentSource, boolean multiSelect) {
        this.key = key;
        this.pageOwner = pageOwner;
        this.currentPage = currentPage;
        this.currentSource = currentSource;
        this.pageList = pageList;
        this.pageManager = pageManager;
        this.multiSelect = multiSelect;
        if (params != null) params.clear();
        requestContactsPermission();
    }
}
