/*
 * Sends user identity, screen name, user properties and events to Firebase Analytics, driven by a
 * JSON payload. processTrackingPayload reads userid, screenname, userprop and the events array in
 * that order and hands each part to the matching setter or to logEventFromJson. Values written as
 * $name or $name$ are first resolved against the action context's scope. Every sender does nothing
 * until setFirebaseAnalytics supplies the instance, and getInstance keeps one shared helper until
 * release.
 */
package com.evdelia.webaxn.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.evdelia.webaxn.ui.ActionContext;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.WidgetModel;

public class AnalyticsHelper
{
    private FirebaseAnalytics firebaseAnalytics;
    private Context context;
    private static AnalyticsHelper instance = null;

    private AnalyticsHelper(Context context)
    {
        this.context = context;
    }

    public static AnalyticsHelper getInstance(Context context)
    {
        // Not synchronized. Only the context from the first call is kept, and later contexts are
        // ignored until release.
        if(null == instance)
        {
            instance = new AnalyticsHelper(context);
        }

        return instance;
    }

    /** Drops the instance (with the activity it keeps); the next getInstance builds a new one. */
    public void release()
    {
        instance = null;
    }

    /**
     * Must be called before the senders below; they all skip silently while this is null.
     */
    public void setFirebaseAnalytics(FirebaseAnalytics firebaseAnalytics)
    {
        this.firebaseAnalytics = firebaseAnalytics;
    }

    /**
     * The kept context is cast to Activity, so the context given to getInstance must be an
     * Activity, or this throws ClassCastException.
     */
    public void setScreenName(String screenName)
    {
        if(null != firebaseAnalytics && false == TextUtils.isEmpty(screenName))
        {
            firebaseAnalytics.setCurrentScreen((Activity)context, screenName, null);
        }
    }

    public void setUserId(String userId)
    {
        if(null != firebaseAnalytics && false == TextUtils.isEmpty(userId))
        {
            firebaseAnalytics.setUserId(userId);
        }
    }

    /**
     * Property names are lowercased, so UserType and usertype set the same property; the value is
     * passed unchanged.
     */
    public void setUserProperty(String key, String value)
    {
        if(null != firebaseAnalytics && false == TextUtils.isEmpty(key))
        {
            firebaseAnalytics.setUserProperty(key.toLowerCase(), value);
        }
    }

    /**
     * Event names are lowercased the same way. param may be null, which logEventFromJson passes
     * when an event has no params.
     */
    public void sendEvent(String eventName, Bundle param)
    {
        if(null != firebaseAnalytics && false == TextUtils.isEmpty(eventName))
        {
            firebaseAnalytics.logEvent(eventName.toLowerCase(), param);
        }
    }

    /**
     * A value of the form $name or $name$ refers to a field
     * whose current value is used instead.
     */
    private String resolveValue(String value, ActionContext actionContext)
    {
        // For "$city$" or "$city" the looked-up name is city; values without a leading "$" are
        // returned unchanged.
        if(value.startsWith("$"))
        {
            boolean endsWithDollar = value.length() > 1 && value.endsWith("$");
            String fieldName = value.substring(1, endsWithDollar ? (value.length()-1) : (value.length()));
            value = DrawableUtils.resolveTemplate(actionContext.getScope(), fieldName, actionContext, false);
        }

        return value;
    }

    /**
     * Stores the value as long, double, boolean or string,
     * whichever parses first.
     */
    private Bundle putTypedParam(String key, String value, Bundle paramBundle)
    {
        // Order matters: "42" becomes a long, "4.5" and "1e3" fail as long and become doubles (4.5
        // and 1000.0), "True" becomes the boolean true, and "abc" stays a string. "007" is stored
        // as the long 7.
        try
        {
            long longVal = Long.parseLong(value);
            paramBundle.putLong(key, longVal);
        }
        catch (NumberFormatException error)
        {
            try
            {
                double doubleVal = Double.parseDouble(value);
                paramBundle.putDouble(key, doubleVal);
            }
            catch (NumberFormatException ex)
            {
                boolean boolVal;
                if(true == value.equalsIgnoreCase("true"))
                {
                    boolVal = true;
                    paramBundle.putBoolean(key, boolVal);
                }
                else if(true == value.equalsIgnoreCase("false"))
                {
                    boolVal = false;
                    paramBundle.putBoolean(key, boolVal);
                }
                else
                {
                    paramBundle.putString(key, value);
                }
            }
        }

        return paramBundle;
    }

    /**
     * Empty or null values skip typing and are stored as strings as they are. A field reference is
     * resolved first and then typed, so a field holding "12" is sent as the long 12.
     */
    private Bundle putParam(String key, String value, Bundle paramBundle, ActionContext actionContext)
    {
        if(false == TextUtils.isEmpty(value))
        {
            if(value.startsWith("$"))
            {
                boolean endsWithDollar = value.length() > 1 && value.endsWith("$");
                String fieldName = value.substring(1, endsWithDollar ? (value.length()-1) : (value.length()));
                String fieldValue= DrawableUtils.resolveTemplate(actionContext.getScope(), fieldName, actionContext, false);
                return putTypedParam(key, fieldValue, paramBundle);
            }
            else
            {
                return putTypedParam(key, value, paramBundle);
            }
        }
        else
        {
            paramBundle.putString(key, value);
            return paramBundle;
        }
    }

    /**
     * Each key is handled on its own: a JSONException for one key is printed, and the loop goes on
     * to the next key. Empty keys are skipped.
     */
    private void setUserProperties(JSONObject userProp, ActionContext actionContext)
    {
        if(null != userProp)
        {
            Iterator<String> keys = userProp.keys();
            while( keys.hasNext() )
            {
                String key = keys.next();
                try
                {
                    if(false == TextUtils.isEmpty(key))
                    {
                        String value = resolveValue(userProp.getString(key), actionContext);
                        setUserProperty(key, value);
                    }
                }
                catch (JSONException error)
                {
                    error.printStackTrace();
                }
            }
        }
    }

    /**
     * An event needs both "name" and "params"; if either is missing, the JSONException ends this
     * method and that event is not sent. An empty params array sends the event with a null bundle.
     * Each params entry is an object whose keys all become parameters, so [{"a":"1","b":"x"}]
     * gives a as the long 1 and b as the string x.
     */
    private void logEventFromJson(JSONObject jsonObject, ActionContext actionContext)
    {
        if(null != jsonObject)
        {
            try
            {
                String eventName = jsonObject.getString("name");
                JSONArray jsonParamList = jsonObject.getJSONArray("params");
                Bundle paramBundle = null;
                if(jsonParamList.length() > 0)
                {
                    paramBundle = new Bundle();
                    for(int counter = 0; counter < jsonParamList.length(); counter++)
                    {
                        JSONObject item = jsonParamList.getJSONObject(counter);
                        Iterator<String> keys = item.keys();
                        while(keys.hasNext())
                        {
                            String key = keys.next();
                            if (false == TextUtils.isEmpty(key))
                            {
                                String value = item.getString(key);
                                paramBundle = putParam(key, value, paramBundle, actionContext);
                            }
                        }
                    }
                }

                sendEvent(eventName, paramBundle);
            }
            catch (JSONException error)
            {
                return;
            }
        }
    }

    /**
     * A missing userid, screenname, userprop or events key throws a JSONException that silently
     * ends processing at that point. For example, a payload without userprop still sets the user
     * id and screen name but logs no events. page is not read.
     */
    public void processTrackingPayload(String data, ActionContext actionContext, WidgetModel page)
    {
        try
        {
            JSONObject obj = new JSONObject(data);
            String userId = obj.getString("userid");
            String screenName = obj.getString("screenname");

            setUserId(userId);
            setScreenName(screenName);

            JSONObject userProp = obj.getJSONObject("userprop");
            setUserProperties(userProp, actionContext);

            JSONArray events = obj.getJSONArray("events");
            // Events are logged in array order; a malformed event is dropped in logEventFromJson
            // without stopping the rest.
            for(int counter = 0; counter < events.length(); counter++)
            {
                JSONObject event = events.getJSONObject(counter);
                logEventFromJson(event, actionContext);
            }
        }
        catch (JSONException error)
        {
            return;
        }
    }
}
