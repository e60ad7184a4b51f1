/*
 * Handles a request query in two stages: handleRequest parses the parameters, records the bgreq
 * and save flags, and either starts a download of "url" or schedules a launch of "appid";
 * executeAction later runs the "action" parameter through the page loader. The parsed params and
 * the collaborators passed to handleRequest are kept in fields and read by the later calls, so
 * handleRequest must run first. deleteTempFile removes the file recorded by setTempFilePath unless
 * save=true was given.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.evdelia.webaxn.ui.ActionContext;

import java.io.File;
import java.util.HashMap;

import unnamed.AppBundle;
import unnamed.ElementGroup;
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.WidgetModel;

public class RequestHandler
{
    private PageLoader controller;
    private FormController session;
    private AppBundle navigator;
    private WidgetModel page;
    private FrameState fallbackPage;
    private String pageId;
    private HashMap<String, String> params;
    private String tempFilePath;
    private boolean bgRequired = false;
    private boolean keepFile = false;
    private boolean syncing = false;
    private boolean reloadPage = false;
    private Context context;

    public RequestHandler(Context context)
    {
        this.context = context;
    }

    /**
     * Returns the downloader's result for a url, 2000 for a scheduled app launch, or -1 when the
     * query has neither, including an empty query. When both are present, url wins over appid.
     */
    public long handleRequest(String query, PageLoader controller, AppBundle navigator, FormController session,
                                WidgetModel page, FrameState fallbackPage, ActionContext actionContext, boolean reloadPage)
    {
        this.controller = controller;
        this.navigator = navigator;
        this.session = session;
        this.page = page;
        this.fallbackPage = fallbackPage;
        this.reloadPage = reloadPage;

        // If both pages are null, pageId keeps its value from the previous request on this object.
        if(null != this.page)
        {
            this.pageId = this.page.key;
        }
        else if(null != this.fallbackPage)
        {
            this.pageId = this.fallbackPage.key;
        }

        // Flags are reset on every call, so an earlier request's bgreq or save does not carry
        // over.
        syncing = false;
        bgRequired = false;
        keepFile = false;

        params = DrawableUtils.parseParams(query);
        if (params.size() > 0)
        {
            // Only the word true, in any case, sets a flag; bgreq=1 or bgreq=yes leaves it false.
            if(false == TextUtils.isEmpty(params.get("bgreq")) && params.get("bgreq").equalsIgnoreCase("true"))
            {
                bgRequired = true;
            }

            if(false == TextUtils.isEmpty(params.get("save")) && params.get("save").equalsIgnoreCase("true"))
            {
                keepFile = true;
            }

            if (false == TextUtils.isEmpty(params.get("url")))
            {
                return FileDownloader.getInstance(context).download(params.get("url"));
            }
            else if (false == TextUtils.isEmpty(getAppId()))
            {
                // The same 2000 is passed to the launcher as its delay and returned to the caller.
                DelayedLauncher.launch(context, getAppId(), 2000);
                return 2000L;
            }
        }

        return -1;
    }

    /**
     * Reads params from the last handleRequest; before the first one, params is null and this
     * throws.
     */
    public void executeAction()
    {
        if (false == TextUtils.isEmpty(params.get("action")))
        {
            // handleLocalAction returning false means the action was not handled there, so a navigation
            // item is added and the page is loaded.
            if (false == this.controller.handleLocalAction(params.get("action"), bgRequired, page, fallbackPage, navigator, session))
            {
                ElementGroup navItem = DrawableUtils.resolveElementGroup(params.get("action"), this.navigator.getItems());
                if(null != navItem)
                {
                    navigator.addItem(navItem);
                }

                // The request starts only when executeAction returns a positive result. bgRequired
                // comes from "bgreq".
                int result = this.controller.loadAction(params.get("action"), false, bgRequired, navigator, false, false, pageId, session);
                if(result > 0)
                {
                    this.controller.dispatch();
                }
            }
        }
    }

    public void setTempFilePath(String path)
    {
        tempFilePath = path;
    }

    /**
     * Has the same precondition as executeAction and returns null when the query had no appid.
     */
    public String getAppId()
    {
        return params.get("appid");
    }

    public ActionContext getPageContext()
    {
        return null != controller ? controller.getPageContext() : null;
    }

    /**
     * The stored path is parsed as a Uri, so a file URI and a plain path both yield a file path. A
     * missing file is ignored, any exception is swallowed, and nothing is deleted before
     * setTempFilePath or when save=true.
     */
    public void deleteTempFile()
    {
        try
        {
            if(false == keepFile && false == TextUtils.isEmpty(tempFilePath))
            {
                File tempFile = new File(Uri.parse(tempFilePath).getPath());
                if(true == tempFile.exists())
                {
                    tempFile.delete();
                }
            }
        }
        catch(Exception error)
        {

        }
    }
}
