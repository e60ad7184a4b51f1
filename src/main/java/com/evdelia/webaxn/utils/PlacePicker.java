/*
 * Lets a page pick a place on a map and writes the result back into the page. initialize stores
 * the page objects, parses the query string into params and opens the Play services place picker.
 * When the picked place is later passed to onPlaceSelected, it is formatted as text and written
 * into the target input field or document variable, and then dispatchAction runs the page action
 * named in params. One shared instance holds this state between those calls until release clears
 * it.
 */
package com.evdelia.webaxn.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.evdelia.webaxn.ui.InputElement;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;

import unnamed.AppBundle;
import unnamed.ElementGroup;
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.WidgetModel;

public class PlacePicker {
    private static final String TAG = "am";
    /**
     * Single shared instance; release sets it back to null so the next getInstance builds a fresh
     * one.
     */
    private static PlacePicker instance = null;
    private Context context;
    private PageLoader handler;
    private WidgetModel element;
    private FrameState parent;
    private HashMap<String, String> params;
    private AppBundle session;
    private FormController state;
    private final String latitudeKey = "latitude";
    private final String longitudeKey = "longitude";
    private final String addressKey = "address";
    /**
     * Separates the latitude, longitude and address pairs in the text built by onPlaceSelected;
     * within each pair a colon separates key and value.
     */
    private final String fieldSeparator = "|";

    private PlacePicker(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their context argument and return the existing instance with the context
     * it was first created with.
     */
    public static PlacePicker getInstance(Context context) {
        if(instance == null) {
            instance = new PlacePicker(context);
        }

        return instance;
    }

    private void launchPlacePicker() {
        try {
            // The picker's result comes back to the activity under request code 2004, so context
            // must be an Activity or the casts fail.
            com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder builder=new com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder();
            ((Activity)context).startActivityForResult(builder.build(((Activity) context)), 2004);
        } catch (GooglePlayServicesRepairableException e) {
            // A repairable Play services problem shows the platform's error dialog so the user can
            // fix it; the picker is not opened in that case.
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), ((Activity) context), 0).show();
        }
        catch(GooglePlayServicesNotAvailableException ex)
        {
            Toast.makeText(context, "Google Play Services is not available.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the shared instance and every page reference; a new pick needs getInstance and
     * initialize again.
     */
    public void release() {
        if(instance != null) {
            instance = null;
        }
        if(params != null) {
            params.clear();
            params = null;
        }
        context = null;
        handler = null;
        element = null;
        parent = null;
        state = null;
        session = null;
    }

    public void onPlaceSelected(com.google.android.gms.location.places.Place place) {
        // Builds text such as latitude:48.85|longitude:2.35|address:1%20Main%20St, with the
        // address URL-encoded by Uri.encode and left out when the place has none. A null place
        // leaves the text empty, and that empty text is still written to the target.
        StringBuilder stringBuilder=new StringBuilder();
        if(place != null) {
            stringBuilder.append(latitudeKey);
            stringBuilder.append(":");
            stringBuilder.append(place.getLatLng().latitude);
            stringBuilder.append(fieldSeparator);
            stringBuilder.append(longitudeKey);
            stringBuilder.append(":");
            stringBuilder.append(place.getLatLng().longitude);
            if(place.getAddress() != null) {
                stringBuilder.append(fieldSeparator);
                stringBuilder.append(addressKey);
                stringBuilder.append(":");
                stringBuilder.append(Uri.encode(place.getAddress().toString()));
            }
        }

        String target = params.get("target");
        // Nothing is written and no action runs when params has no target or the form has no
        // document.
        if(!TextUtils.isEmpty(target) && state.getDocument() != null) {
            if(target.startsWith("$")) {
                // Strips the dollar-sign markers: "$city$" and "$city" both become "city", and a
                // lone "$" becomes an empty name.
                target = target.substring(1,target.length() > 1 && target.endsWith("$") ? target.length() - 1: target.length());
            }

            WidgetModel targetModel = state.getDocument().findWidget(target, null);
            if(targetModel != null && targetModel.view != null) {
                // A matching widget with a view takes priority; only an InputElement view receives
                // the text, and the cursor is put after its last character.
                if(targetModel.view instanceof InputElement) {
                    ((InputElement) targetModel.view).setText(stringBuilder.toString());
                    ((InputElement) targetModel.view).setCursorPosition(stringBuilder.toString().length());
                }
            } else if(state.getDocument().variables != null && state.getDocument().variables.containsKey(target)) {
                // Reached only when no widget with a view matched and the document already
                // declares a variable of that name; no new variable is created here.
                state.getDocument().setVariable(target, stringBuilder.toString());
            }
            // Runs even when neither a widget nor a variable took the value.
            dispatchAction(true);
        }
    }

    /**
     * Must run before onPlaceSelected, which reads the params and state set here; earlier params
     * are cleared before being replaced.
     */
    public void initialize(WidgetModel model, FrameState parent, PageLoader handler, AppBundle session,
                           FormController state, String queryString) {
        element = model;
        this.parent = parent;
        this.handler = handler;
        this.session = session;
        this.state = state;
        if(params != null) {
            params.clear();
        }
        params = DrawableUtils.parseParams(queryString);
        launchPlacePicker();
    }

    /**
     * Runs the params action only when the handler does not handle it locally: any element group
     * it resolves to is added to the session, the action is loaded with the element's key or else
     * the parent frame's, and the view is redrawn only if loading returned a positive count and
     * refreshView is true.
     */
    public void dispatchAction(boolean refreshView) {
        if(!TextUtils.isEmpty(params.get("action"))) {
            if(!handler.handleLocalAction(params.get("action"), false, element, parent, session, state)) {
                ElementGroup actionItem = DrawableUtils.resolveElementGroup(params.get("action"), session.getItems());
                if(actionItem != null) {
                    session.addItem(actionItem);
                }
                String parentKey = null;
                if(element != null) {
                    parentKey = element.key;
                } else if(parent != null) {
                    parentKey = parent.key;
                }

                if(handler.loadAction(params.get("action"), false, false,
                        session, false, false,
                        parentKey, state) >0 && refreshView) {
                    handler.dispatch();
                }
            }
        }
    }
}
