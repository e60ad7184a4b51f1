/*
 * Applies a query string of parameters to the current page: it fills named fields with the device
 * user's number and email, then runs the requested action. dispatch stores the loader, navigator,
 * session and pages in fields, parses the query, and calls setFieldValue, which writes either into
 * a widget's input view or into an existing document variable of the session. getInstance keeps a
 * single shared instance; release clears it and every stored reference, so the next getInstance
 * builds a fresh handler.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;
import android.text.TextUtils;

import com.evdelia.webaxn.ui.ActionContext;
import com.evdelia.webaxn.ui.InputElement;

import java.util.HashMap;

import unnamed.AppBundle;
import unnamed.ElementGroup;
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.WidgetModel;

public class ActionHandler
{
    private PageLoader controller;
    private FormController session;
    private AppBundle navigator;
    private WidgetModel page;
    private FrameState fallbackPage;
    private String pageId;
    private HashMap<String, String> params;
    private Context context;

    private static ActionHandler instance = null;

    private ActionHandler(Context context)
    {
        this.context = context;
    }

    /**
     * Not synchronized; the context from the first call is kept, and later contexts are ignored
     * until release.
     */
    public static ActionHandler getInstance(Context context)
    {
        if(null == instance)
        {
            instance = new ActionHandler(context);
        }

        return instance;
    }

    /**
     * Drops the shared instance and every stored reference, so a later getInstance builds a new
     * handler with a new context.
     */
    public void release()
    {
        if(null != instance)
        {
            instance = null;
        }

        if(null != params)
        {
            params.clear();
            params = null;
        }

        context = null;
        controller = null;
        page = null;
        fallbackPage = null;
        session = null;
        navigator = null;
    }

    /**
     * session must already be set by dispatch. A name wrapped as $name or $name$ is reduced to
     * name, and an empty result changes nothing.
     */
    public void setFieldValue(String fieldName, String fieldValue)
    {
        if(fieldName.startsWith("$"))
        {
            // The length check keeps a lone "$" from being cut with end index 0 before start 1,
            // which would throw; "$" becomes the empty name instead. For example, "$phone$" and
            // "$phone" both give phone.
            boolean endsWithDollar = fieldName.length() > 1 && fieldName.endsWith("$");
            fieldName = fieldName.substring(1, endsWithDollar ? (fieldName.length()-1) : (fieldName.length()));
        }

        if(false == TextUtils.isEmpty(fieldName))
        {
            WidgetModel fieldModel = session.getDocument().findWidget(fieldName, null);
            // A widget with a view takes priority. A view that is not an
            // InputElement is left unchanged, and no variable is touched.
            if(null != fieldModel && null != fieldModel.view)
            {
                if(fieldModel.view instanceof InputElement)
                {
                    ((InputElement)fieldModel.view).setText(fieldValue);
                }
                else if(fieldModel.view instanceof InputElement)
                {
                    ((InputElement)fieldModel.view).setValue(fieldValue);
                }
            }
            else if(null != session.getDocument().variables)
            {
                // Only variables that already exist are overwritten; an unknown name is ignored
                // and no new variable is created.
                if (true == session.getDocument().variables.containsKey(fieldName))
                {
                    session.getDocument().setVariable(fieldName, fieldValue);
                }
            }
        }
    }

    /**
     * Stores these arguments for use during the call; actionContext is not read here.
     */
    public void dispatch(String query, PageLoader controller, AppBundle navigator, FormController session,
                         WidgetModel page, FrameState fallbackPage, ActionContext actionContext)
    {
        this.controller = controller;
        this.navigator = navigator;
        this.session = session;
        this.page = page;
        this.fallbackPage = fallbackPage;

        // pageId prefers the page's key, then the fallback page's key, else null; it is passed to
        // loadAction below.
        if(null != this.page)
        {
            this.pageId = this.page.key;
        }
        else if(null != this.fallbackPage)
        {
            this.pageId = this.fallbackPage.key;
        }
        else
        {
            this.pageId = null;
        }

        // Empties the previous map before parseParams replaces it.
        if(null != params)
        {
            params.clear();
        }

        params = DrawableUtils.parseParams(query);
        if (params.size() > 0)
        {
            // The value of "msisdn" names the field to fill, not the number itself; for example,
            // msisdn=$phone$ writes the user's number into the field phone. "email" below works
            // the same way.
            if (false == TextUtils.isEmpty(params.get("msisdn")))
            {
                String userNumber = UserInfo.getMsisdn(context);
                setFieldValue(params.get("msisdn"), userNumber);
            }

            if (false == TextUtils.isEmpty(params.get("email")))
            {
                String userEmail = UserInfo.getEmail(context);
                setFieldValue(params.get("email"), userEmail);
            }

            if (false == TextUtils.isEmpty(params.get("action")))
            {
                // A false return means the action was not handled locally, so it is loaded
                // instead: a matching navigation item, if any, is added first, and the loader
                // dispatches only when loadAction returns a positive result.
                if (false == this.controller.handleLocalAction(params.get("action"), false, this.page, this.fallbackPage, this.navigator, this.session))
                {
                    ElementGroup navItem = DrawableUtils.resolveElementGroup(params.get("action"), this.navigator.getItems());
                    if(null != navItem)
                    {
                        this.navigator.addItem(navItem);
                    }

                    int result = this.controller.loadAction(params.get("action"), false, false, this.navigator, false, false, pageId, session);
                    if(result > 0)
                    {
                        this.controller.dispatch();
                    }
                }
            }
        }
    }
}
