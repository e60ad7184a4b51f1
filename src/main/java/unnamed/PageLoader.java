/*
 * Drives pages from request to screen. requestPage and runAction build a Session from the current
 * form and the fields the action names, queue it through loadAction and send it with dispatch. The
 * transport then calls onRequestCompleted, which parses the reply and passes it to showPage.
 * showPage turns child tags into meta entries, variables, settings, action groups or WidgetModels,
 * builds one element per model in a fresh column, and pushes the page on the stack that goBack
 * pops. The loader is every element's listener, so clicks, scripts and swipes come back through
 * runAction.
 */
package unnamed;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evdelia.webaxn.geofence.GeofenceManager;
import com.evdelia.webaxn.transport.RequestDispatcher;
import com.evdelia.webaxn.ui.ActionContext;
import com.evdelia.webaxn.ui.BackgroundImageView;
import com.evdelia.webaxn.ui.BaseElement;
import com.evdelia.webaxn.ui.ButtonElement;
import com.evdelia.webaxn.ui.CheckGroup;
import com.evdelia.webaxn.ui.CheckableFieldView;
import com.evdelia.webaxn.ui.ClickableImageView;
import com.evdelia.webaxn.ui.ContainerItem;
import com.evdelia.webaxn.ui.ImageElement;
import com.evdelia.webaxn.ui.ImageElementView;
import com.evdelia.webaxn.ui.ImageTextElement;
import com.evdelia.webaxn.ui.ImageWidgetView;
import com.evdelia.webaxn.ui.InputElement;
import com.evdelia.webaxn.ui.LayoutBounds;
import com.evdelia.webaxn.ui.LoadingView;
import com.evdelia.webaxn.ui.PageView;
import com.evdelia.webaxn.ui.RadioGroupView;
import com.evdelia.webaxn.ui.RadioGroupWidget;
import com.evdelia.webaxn.ui.SearchableListWidget;
import com.evdelia.webaxn.ui.SliderWidget;
import com.evdelia.webaxn.ui.SpinnerField;
import com.evdelia.webaxn.ui.TextElement;
import com.evdelia.webaxn.ui.TextImageCell;
import com.evdelia.webaxn.ui.TimerView;
import com.evdelia.webaxn.ui.WidgetNode;
import com.evdelia.webaxn.utils.AppContext;
import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.BindingSpec;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.evdelia.webaxn.utils.ElementInfo;
import com.evdelia.webaxn.utils.FontUtils;
import com.evdelia.webaxn.utils.FrameState;
import com.evdelia.webaxn.utils.RequestInfo;
import com.evdelia.webaxn.utils.ResolutionHelper;
import com.evdelia.webaxn.utils.Session;
import com.evdelia.webaxn.utils.SmsRetrieverHelper;
import com.evdelia.webaxn.utils.StepTracker;
import com.evdelia.webaxn.utils.WifiScanner;

import android.graphics.Rect;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The page engine. It asks the server for pages (a POST of FormSerializer's body to the stored
 * "domainurl" with the action's name in the query), reads each reply (a tag tree in the
 * vocabulary of PageFormat) into WidgetModels, builds their elements in the PageView, keeps the
 * page stack, and runs actions: a local command, or a request for the next page.
 */
public class PageLoader implements RequestInfo.Listener, DrawableUtils.SelectionListener {

    /** The running total of the page load's progress, shown on the active page's bar below 95. */
    public static int loadProgress;

    private final Activity activity;
    private final LayoutInflater inflater;
    private final PageView pageView;
    private final DrawableUtils.PermissionRequestListener permissionNotifier;
    /**
     * One AppBundle serves the whole loader: every page's form and the pending action groups live
     * in it.
     */
    private final AppBundle bundle;
    /**
     * The page stack, oldest first; the last entry is the page on screen, and its form is also
     * held in bundle.
     */
    private final Vector<ActionContext> pages = new Vector<ActionContext>();
    /**
     * Requests made by loadAction and loadUrl that are not yet with the transport; dispatch sends
     * them in the order they were added.
     */
    private final Vector<RequestInfo> queue = new Vector<RequestInfo>();
    private AppContext appContext;
    private RequestDispatcher transport;
    /**
     * The page on screen, null before the first page and after destroy; while it is null, formOf
     * hands out a throwaway empty form.
     */
    private ActionContext pageContext;
    /**
     * Counts foreground requests (actionType 1) that were sent and are not yet answered or
     * cancelled; image loads never enter it.
     */
    private int running;
    /** Set by a reload (a restart): the next page shown begins a new page stack. */
    private boolean newStack;

    public PageLoader(Activity activity, LayoutInflater inflater, PageView pageView,
            DrawableUtils.PermissionRequestListener permissionNotifier) {
        this.activity = activity;
        this.inflater = inflater;
        this.pageView = pageView;
        this.permissionNotifier = permissionNotifier;
        this.bundle = new AppBundle(activity);
    }

    public void setAppContext(AppContext appContext) {
        this.appContext = appContext;
    }

    /** Sets up the app's settings (server address, push port); false when they do not fit this package. */
    public boolean prepare() {
        return AppConfig.configure(activity, activity.getPackageName());
    }

    public void setTransport(RequestDispatcher transport) {
        this.transport = transport;
    }

    /** The listener that WebAxnActivity gave: told which callback waits for a permission answer. */
    public DrawableUtils.PermissionRequestListener getPermissionNotifier() {
        return permissionNotifier;
    }

    public AppBundle getCurrentPage() {
        return bundle;
    }

    public ActionContext getPageContext() {
        return pageContext;
    }

    /** Makes page the one whose form actions and the keyboard work on. */
    public void setRenderingInstance(ActionContext page) {
        pageContext = page;
    }

    /** True while a page request waits for its reply. */
    public boolean isBusy() {
        return running > 0;
    }

    /** True when an alert with the message the server set under msgKey is on screen. */
    public boolean isDialogShown(String msgKey, boolean any) {
        String message = AppSettings.getInstance(activity).getProperty(msgKey);
        // With any true, any showing alert counts; otherwise its message text must equal the
        // setting exactly, and an unset setting gives false.
        return DrawableUtils.alertDialog != null && DrawableUtils.alertDialog.isShowing()
                && (any || (message != null && DrawableUtils.alertDialog.findViewById(android.R.id.message) != null
                && message.equals(((android.widget.TextView) DrawableUtils.alertDialog
                        .findViewById(android.R.id.message)).getText().toString())));
    }

    /** Asks the server for the page that action names, and sends it at once; with reload, that page begins a new page stack. */
    public int requestPage(String action, boolean background, boolean reload) {
        // The OR keeps a flag set by an earlier reload until showPage uses it; a later non-reload
        // request does not clear it.
        newStack |= reload;
        int status = loadAction(action, false, background, bundle, reload, false, null, formOf(pageContext));
        // dispatch runs even when loadAction queued nothing, so requests queued earlier still go
        // out.
        dispatch();
        return status;
    }

    /**
     * Runs action when it is a local command (a "scheme://..." the app handles itself) and says
     * whether it was one.
     */
    public boolean handleLocalAction(String action, boolean background, WidgetModel model, FrameState frame,
            AppBundle page, FormController form) {
        int end = action == null ? -1 : action.indexOf("://");
        if (end < 0) {
            return false;
        }
        String command = action.substring(0, end);
        String query = action.substring(end + 3);
        if (query.startsWith("?")) {
            query = query.substring(1);
        }
        switch (command) {
            case "download": {
                com.evdelia.webaxn.utils.RequestHandler request = new com.evdelia.webaxn.utils.RequestHandler(activity);
                long id = request.handleRequest(query, this, page, form, model, frame, pageContext, false);
                // An id of -1 means handleRequest registered nothing; any other id is kept in
                // TriggerRegistry with its request.
                if (id != -1) {
                    com.evdelia.webaxn.utils.TriggerRegistry.getInstance(activity).put(id, request);
                }
                return true;
            }
            case "fill":
                com.evdelia.webaxn.utils.ActionHandler.getInstance(activity).dispatch(query, this, page, form, model, frame, pageContext);
                return true;
            case "settings":
                com.evdelia.webaxn.utils.ActionUrlProcessor.getInstance(activity).processActionUrl(query, this, page, form, model, frame, pageContext);
                return true;
            case "stepper":
                com.evdelia.webaxn.utils.PageActionHandler.getInstance(activity).execute(model, frame, this, page, form, query);
                return true;
            case "attributes":
                com.evdelia.webaxn.utils.ElementAttributeHandler.getInstance(activity).bind(model, frame, this, page, form, query);
                return true;
            case "text":
                com.evdelia.webaxn.utils.TextResolver.getInstance(activity).init(model, frame, this, page, form, query);
                com.evdelia.webaxn.utils.TextResolver.getInstance(activity).commit();
                return true;
            case "toast":
                com.evdelia.webaxn.utils.TextValueLoader.getInstance(activity).bind(model, frame, this, page, form, query);
                return true;
            case "focus":
                com.evdelia.webaxn.utils.TextInputHandler.getInstance(activity).bind(model, frame, this, page, form, query);
                return true;
            case "analytics":
                com.evdelia.webaxn.utils.AnalyticsHelper.getInstance(activity).processTrackingPayload(query, pageContext, model);
                return true;

            case "qrcode":
                QrCodeHandler.getInstance(activity).reset();
                // This handler alone receives the whole action string rather than the query.
                QrCodeHandler.getInstance(activity).init(activity, action, this, page, form, model, frame);
                return true;
            case "contacts":
                // Only the part after the first '?' is passed on; with no '?', indexOf gives -1,
                // so the whole query goes through.
                com.evdelia.webaxn.utils.ContactsAction.getInstance(activity).start(query.substring(query.indexOf('?') + 1),
                        this, page, form, model, frame, query.startsWith("multi"));
                return true;
            case "place":
                com.evdelia.webaxn.utils.PlacePicker.getInstance(activity).initialize(model, frame, this, page, form,
                        query.substring(query.indexOf('?') + 1));
                return true;
            case "photo":
                (query.startsWith("gallery") ? com.evdelia.webaxn.utils.GalleryAction.getInstance(activity)
                        : com.evdelia.webaxn.utils.CameraAction.getInstance(activity))
                        .start(activity, this, query.substring(query.indexOf('?') + 1), model, frame, page, form);
                return true;
            case "fingerprint": {
                // The parameters name the follow-up actions: "success" or "failure" is run after
                // the prompt, and a missing key gives null, which runAction ignores.
                final HashMap<String, String> outcome = DrawableUtils.parseParams(query.substring(query.indexOf('?') + 1));
                final WidgetModel source = model;
                com.evdelia.webaxn.utils.AuthManager.getInstance(activity).show(activity,
                        new com.evdelia.webaxn.utils.AuthManager.Listener() {
                            @Override
                            public void onAuthResult(boolean success) {
                                runAction(outcome.get(success ? "success" : "failure"), source);
                            }
                        });
                return true;
            }

            case "wifi":
                WifiScanner.scanWifi(activity, this, page, form, query, model, frame);
                return true;
            case "location":
                FontUtils.getInstance(activity).fix(query, this, model);
                return true;
            case "watchlocation":
                ResolutionHelper.getInstance(activity).watch(query, this, model);
                return true;
            case "steps":
                StepTracker.getInstance(activity).initialize(query, this, page, form, model, frame, true);
                return true;
            case "stopsteps":
                StepTracker.getInstance(activity).initialize(query, this, page, form, model, frame, false);
                StepTracker.getInstance(activity).stopTracking(activity);
                return true;
            case "geofence":
                GeofenceManager.getInstance(activity).start(query, this, page, form, model, frame);
                return true;
            case "stopgeofence":
                GeofenceManager.getInstance(activity).updateStopFences(query, this, page, form, model, frame);
                return true;
            case "smscode":
                SmsRetrieverHelper.getInstance(activity).fill(query, this, model);
                return true;

            // An unknown scheme returns false, so runAction sends the whole string to the server
            // as a page action.
            default:
                return false;
        }
    }

    /**
     * Queues the request for the page that action names, with the values of the fields its
     * action group lists (the fields of the form when it declares none; a key that no field has
     * takes the page variable of that name); returns the number of
     * requests queued, 0 when none was (an empty action, or a required field left empty).
     */
    public int loadAction(String action, boolean unused, boolean background, AppBundle page, boolean reload,
            boolean silent, String pageKey, FormController form) {
        // A null or empty action queues nothing and returns 0.
        if (TextUtils.isEmpty(action)) {
            return 0;
        }
        Session session = new Session();
        // Without a form, an empty throwaway one stands in, so specsFor and the serializer always
        // have a document to read.
        session.pageState = form != null ? form : formOf(null);
        // specsFor removes the matching action group from the page's pending list, so that group
        // applies to this request only.
        session.specs = specsFor(action, page != null ? page : bundle, session.pageState);
        session.appTitle = AppConfig.appName;
        session.deviceLocale = Locale.getDefault().toString();
        AppContext.DisplayInfo display = AppContext.getInstance(activity).getDisplayInfo();
        session.device.scale = display.getDensity();
        session.device.width = display.getWidth();
        session.device.height = display.getHeight();
        session.device.label = android.os.Build.MODEL;
        ViewModel document = session.pageState.getDocument();
        // The app's own key and nonce, made before the first request with a key version: cipher mode
        // 0 sends them in the body, for the server's replies; the other modes encrypt with them.
        if (AppSettings.getInstance(activity).getKeyVersion() != 0 && TextUtils.isEmpty(com.evdelia.webaxn.utils.Cookie.getSecretKey())) {
            com.evdelia.webaxn.utils.Cookie.generateKeys(activity);
        }
        // The page variables are copied into a new map, so whatever the serializer does to its map
        // leaves the page's own variables untouched.
        byte[] body = new FormSerializer(session, this, activity).serialize(document != null
                ? new HashMap<String, String>(document.variables) : new HashMap<String, String>());
        // A null body stops the request before anything is queued, and the caller sees 0.
        if (body == null) {
            return 0;
        }
        String url = AppSettings.getInstance(activity).getProperty("domainurl");
        if (url == null) {
            // The stored "domainurl" setting wins over the built-in address; a "property" tag in a
            // page can set it.
            url = AppConfig.domainUrl;
        }
        try {
            // Example: the action "go next" on a url without '?' appends "?action=go+next"; a url
            // that already has a query gets "&action=go+next" instead.
            url += (url.indexOf('?') < 0 ? "?" : "&") + "action=" + URLEncoder.encode(action, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return 0;
        }
        // Method 2 sends the serialized body; onRequestCompleted uses the same 2 to tell page
        // requests from loadUrl fetches when reporting failures.
        RequestInfo request = new RequestInfo(url, 2, body);
        request.listener = this;
        request.owner = this;
        request.requestKey = action;
        request.requestType = 2;
        // Only actionType 1 counts in running and drives the progress bar in dispatch; background
        // requests (5) do neither.
        request.actionType = background ? 5 : 1;
        queue.add(request);
        // This is the size of the whole queue, so it can exceed 1 when earlier requests are still
        // waiting.
        return queue.size();
    }

    /** The fields sent with action: those of its pending action group, else every kept field of form. */
    private Vector<BindingSpec> specsFor(String action, AppBundle page, FormController form) {
        Vector<BindingSpec> specs = new Vector<BindingSpec>();
        Vector<String> keys = new Vector<String>();
        Vector<ElementGroup> pending = page.getItems();
        ElementGroup group = null;
        // The first pending group named after the action is taken out of the list, so a second
        // request with the same action falls back to the form's fields.
        for (int i = 0; pending != null && i < pending.size(); i++) {
            if (action.equals(pending.get(i).name)) {
                group = pending.remove(i);
                break;
            }
        }
        if (group != null && group.elements != null) {
            for (ElementInfo element : group.elements) {
                // Each element's value is the key of one field to send.
                keys.add(element.value);
            }
        } else if (form.getDocument() != null) {
            // Otherwise every key showPage collected in the document's fieldIds is sent.
            keys.addAll(form.getDocument().fieldIds);
        }
        for (String key : keys) {
            BindingSpec spec = new BindingSpec();
            // Only the key is filled in here.
            spec.key = key;
            specs.add(spec);
        }
        return specs;
    }

    /** Sends the queued requests. */
    public void dispatch() {
        // With no transport, requests stay queued until a later dispatch after setTransport.
        while (transport != null && !queue.isEmpty()) {
            RequestInfo request = queue.remove(0);
            if (request.actionType == 1) {
                running++;
                // Each foreground request restarts the shared progress at 0 and shows the current
                // page's bar; onAllRequestsCompleted hides it again.
                loadProgress = 0;
                if (pageContext != null) {
                    pageContext.getProgressBar().setProgress(0);
                    pageContext.getProgressBar().setVisibility(View.VISIBLE);
                }
            }
            transport.submit(request);
        }
    }

    /** Fetches the page at url (a GET; relative to the "serverimageurl" setting when not absolute). */
    public void loadUrl(String url) {
        // Method 1 carries no body; actionType 1 makes the fetch count as running, like a page
        // request, but a failure shows no message.
        RequestInfo request = new RequestInfo(url, 1, null);
        request.listener = this;
        request.owner = this;
        request.actionType = 1;
        queue.add(request);
        dispatch();
    }

    /** Runs an element's action: a local command, or a request for the next page. */
    public void runAction(String action, WidgetModel model) {
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // Uses the form of the page on screen, or an empty one before any page exists.
        FormController form = formOf(pageContext);
        if (!handleLocalAction(action, false, model, null, bundle, form)) {
            // The group found for the action goes back into the page's pending groups, where
            // specsFor picks it up and removes it for this request.
            ElementGroup group = DrawableUtils.resolveElementGroup(action, bundle.getItems());
            if (group != null) {
                bundle.addItem(group);
            }
            // dispatch runs only when the queue holds something.
            if (loadAction(action, false, false, bundle, false, false, null, form) > 0) {
                dispatch();
            }
        }
    }

    /**
     * For a null page the new form is not stored anywhere, so values set on it are lost after the
     * call.
     */
    private FormController formOf(ActionContext page) {
        if (page != null) {
            return page.currentScreen;
        }
        FormController form = new FormController(activity);
        form.loadDocument(new ViewModel());
        return form;
    }

    @Override
    public void onRequestCompleted(RequestInfo request) {
        // Image replies go straight to their element, ahead of the running count, because image
        // loads were never counted.
        if (request.sourceView instanceof ImageElement) {
            ((ImageElement) request.sourceView).loadImage(request.getResponseData());
            return;
        }
        // Never drops below 0, so a stray completion cannot push isBusy out of step.
        if (request.actionType == 1 && running > 0) {
            running--;
        }
        switch (request.getStatus()) {
            case 1:
                if (request.getResponseData() != null) {
                    try {
                        // The reply is parsed as a tag tree and shown; a tree whose root is not
                        // "page" throws in showPage and falls through to the failure path below.
                        showPage(Compound.parse(request.getResponseData()));
                        return;
                    } catch (AccessException e) {
                        // not a page: a page request tells it below like any failed request; an
                        // address fetched with loadUrl (such as the fence list) changes no page
                    }
                }
                // Only method-2 page requests report the failure; a loadUrl fetch fails silently.
                if (request.getMethod() == 2) {
                    DrawableUtils.showMessage(activity, "msg.error");
                }
                break;
            case 5:
                break;
            case 6:
            case 7:
                // Statuses 6 and 7 follow the first Location header through loadUrl, which always
                // fetches with method 1.
                List<String> location = request.getHeaders() != null ? request.getHeaders().get("Location") : null;
                if (location != null && !location.isEmpty()) {
                    loadUrl(location.get(0));
                }
                break;
            case 9:
                // Status 9 shows the unauthorized message; every status not handled above shows
                // the general error.
                DrawableUtils.showMessage(activity, "msg.unauthorized");
                break;
            default:
                DrawableUtils.showMessage(activity, "msg.error");
                break;
        }
    }

    @Override
    public void onRequestCancelled(RequestInfo request) {
        if (request.actionType == 1 && running > 0) {
            running--;
        }
    }

    @Override
    public void onAllRequestsCompleted(Object owner) {
        // Called when the transport has nothing left for this owner; it hides only the bar of the
        // page on screen.
        if (pageContext != null && pageContext.getProgressBar() != null) {
            pageContext.getProgressBar().setVisibility(View.GONE);
        }
    }

    /** Reads a page reply: its meta entries, actions, events, menu, variables, properties and elements. */
    void showPage(Compound root) throws AccessException {
        // The root must be the "page" tag; the AccessException is what onRequestCompleted catches
        // for a reply that is not a page.
        if (!"page".equals(PageFormat.tagName(root.getId()))) {
            throw new AccessException(12, "not a page");
        }
        ViewModel document = new ViewModel();
        document.name = PageFormat.text(root, "name");
        FormController form = new FormController(activity);
        // Every reply builds a fresh page and form; nothing from the page on screen is reused.
        ActionContext page = new ActionContext(this, form);
        page.setMode(PageFormat.text(root, "mode"));
        Vector<WidgetModel> models = new Vector<WidgetModel>();
        Vector<String> types = new Vector<String>();
        // A single density value, read once, serves every model of this page.
        float density = AppContext.getInstance(activity).getDisplayInfo().getDensity();
        for (int i = 0; i < root.groupCount(); i++) {
            Compound tag = root.getGroup(i);
            String type = PageFormat.tagName(tag.getId());
            String name = PageFormat.text(tag, "name");
            String value = PageFormat.text(tag, "value");
            String action = PageFormat.text(tag, "action");
            // Child tags are handled in document order; "name", "value" and "action" are read from
            // every tag, whatever its type.
            if ("meta".equals(type)) {
                page.getMeta().add(new MetaEntry(name, value, action));
            } else if ("menu".equals(type)) {
                page.addMenuItem(new MetaEntry(name, PageFormat.text(tag, "label"), action));
            } else if ("event".equals(type)) {
                document.events.put(name, action);
            } else if ("var".equals(type)) {
                document.variables.put(name, value);
            } else if ("property".equals(type)) {
                // A "property" tag writes straight into the app settings, so it outlives the page;
                // for example, "domainurl" changes where later requests go.
                AppSettings.getInstance(activity).setProperty(name, value);
            } else if ("action".equals(type)) {
                // Declares a shared action group, replacing any earlier group of the same name.
                declareGroup(name, PageFormat.text(tag, "fields"));
            } else if (type != null) {
                WidgetModel model = readModel(tag, density);
                // This runs after apply, so a selection or columnCount set on the page wins over
                // the type's defaults.
                PageFormat.setKind(type, model);
                models.add(model);
                types.add(type);
                document.fields.add(model);
                // && binds tighter than ||: selections 3, 4 and 6 are listed whatever their url,
                // while the rest need a url plus a code in SENT, or 22 with focusable.
                if (model.selection == 3 || model.selection == 4 || model.selection == 6 || model.url != null
                        && (SENT.contains(model.selection) || model.selection == 22 && model.focusable)) {
                    document.fieldIds.add(model.url);
                }
                // 13 and 30 are the selection codes KINDS gives "image" and "timer".
                if (model.selection == 13) {
                    document.refreshItems.add(model);
                } else if (model.selection == 30) {
                    document.timerItems.add(model);
                }
            }
        }
        // The document is loaded before registerGroups fills the form's option maps and before
        // build reads document.name.
        form.loadDocument(document);
        registerGroups(form, models);
        // pageView.showPage gives the empty column the page is built into; its first child becomes
        // the page's root view, which goBack re-adds later.
        LinearLayout column = pageView.showPage();
        page.root = pageView.getChildAt(0);
        // A fling on the page runs its leftswipe / rightswipe event: PageView shows the page's touches to this detector.
        page.root.setTag(new android.view.GestureDetector(activity, new com.evdelia.webaxn.ui.SwipeListener(document, this, bundle)));
        ProgressBar bar = new LoadingView(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setVisibility(View.GONE);
        // A bar 3 pixels high across the top of the column, hidden until dispatch shows it.
        column.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
        page.progressBar = bar;
        LayoutBounds bounds = new LayoutBounds();
        // Before layout the view reports a size of 0, so the display size is used instead; every
        // element of the page shares this one bounds object.
        bounds.rect = new Rect(0, 0, pageView.getWidth() > 0 ? pageView.getWidth()
                : AppContext.getInstance(activity).getDisplayInfo().getWidth(),
                pageView.getHeight() > 0 ? pageView.getHeight() : AppContext.getInstance(activity).getDisplayInfo().getHeight());
        for (int i = 0; i < models.size(); i++) {
            // Elements are built in the order their tags appeared, so the page's order is the
            // order on screen.
            build(types.get(i), models.get(i), column, bounds, page, document);
        }
        String title = PageFormat.text(root, "title");
        if (title != null) {
            activity.setTitle(title);
        }
        // A reload drops every older page and its form from the bundle, so goBack cannot return to
        // them; the flag is cleared here, once.
        if (newStack) {
            newStack = false;
            for (ActionContext old : pages) {
                bundle.removeForm(old.currentScreen);
            }
            pages.clear();
        }
        bundle.addForm(form);
        pages.add(page);
        // Hides the previous page's bar before the new page becomes current.
        if (pageContext != null && pageContext.getProgressBar() != null) {
            pageContext.getProgressBar().setVisibility(View.GONE);
        }
        pageContext = page;
        // The new bar becomes the bundle's active view; invalidateOptionsMenu makes Android
        // rebuild the options menu for the new page.
        bundle.setActiveView(bar);
        activity.invalidateOptionsMenu();
    }

    /** Declares the action group name: the fields (";"-separated keys) its request sends. */
    private void declareGroup(String name, String fields) {
        ElementGroup group = new ElementGroup();
        group.name = name;
        if (fields != null) {
            // Example: "email; phone;" gives the keys "email" and "phone"; split drops the
            // trailing empty piece and trim removes the spaces.
            for (String key : fields.split(";")) {
                ElementInfo element = new ElementInfo();
                element.value = key.trim();
                group.addElement(element);
            }
        }
        // Names stay unique in the shared list: an earlier group of the same name is removed
        // before the new one is added.
        for (int i = 0; i < DrawableUtils.groups.size(); i++) {
            if (name.equals(DrawableUtils.groups.get(i).name)) {
                DrawableUtils.groups.remove(i);
                break;
            }
        }
        DrawableUtils.groups.add(group);
    }

    /** An element tag as a WidgetModel: its attributes, its style, renderer, animation and options. */
    private WidgetModel readModel(Compound tag, float density) throws AccessException {
        WidgetModel model = new WidgetModel(density);
        // apply sets every page-0 attribute that names a WidgetModel field or setter; names that
        // match neither are dropped.
        PageFormat.apply(tag, model);
        String elevation = PageFormat.text(tag, "elevation");
        // Elevation is also turned into a Dimension scaled by the parsed number; non-numeric text
        // throws NumberFormatException here.
        if (elevation != null) {
            model.dimension = new Dimension();
            model.dimension.setScale(Float.parseFloat(elevation));
        }
        // The default style; a style part without "for" is applied onto it.
        model.template = new TextStyle(activity, density);
        for (int i = 0; i < tag.groupCount(); i++) {
            Compound part = tag.getGroup(i);
            String type = PageFormat.tagName(part.getId());
            if ("style".equals(type)) {
                // with for="focus", "filled" or "error": the look of an input in that state
                String state = PageFormat.text(part, "for");
                // A "for" value other than the three below builds a style that is then dropped.
                TextStyle style = state == null ? model.template : new TextStyle(activity, density);
                PageFormat.apply(part, style);
                if ("focus".equals(state)) {
                    model.focusStyle = style;
                } else if ("filled".equals(state)) {
                    model.filledStyle = style;
                } else if ("error".equals(state)) {
                    model.errorStyle = style;
                }
            } else if ("renderer".equals(type)) {
                // Renderer attributes start from zeros, so any the part leaves unset stay 0.
                model.renderer = new WidgetRenderer(0, 0, 0);
                PageFormat.apply(part, model.renderer);
            } else if ("animation".equals(type)) {
                // All four attributes are parsed directly, so each must be present and numeric.
                model.animation = new AnimationInfo(Integer.parseInt(PageFormat.text(part, "type")),
                        Long.parseLong(PageFormat.text(part, "duration")),
                        Float.parseFloat(PageFormat.text(part, "from")), Float.parseFloat(PageFormat.text(part, "to")));
            } else if ("option".equals(type)) {
                OptionItem option = new OptionItem();
                PageFormat.apply(part, option);
                // Each option points back to the model that owns it.
                option.widget = model;
                if (model.events == null) {
                    model.events = new Vector<OptionItem>();
                }
                // Options are kept in model.events, in the order their tags appear.
                model.events.add(option);
            }
        }
        return model;
    }

    /** Each choice group's options under its url: radio (columnCount 3, 4), check (2) or select (1). */
    private void registerGroups(FormController form, Vector<WidgetModel> models) {
        for (WidgetModel model : models) {
            // Only selection-4 models that have options and a url are grouped; the url is the
            // group's key.
            if (model.selection != 4 || model.events == null || model.url == null) {
                continue;
            }
            HashMap<String, Vector<OptionItem>> groups;
            // Example: "checkgroup" (columnCount 2) goes to checkGroups and "select" (1) to
            // selectGroups; "radiogroup" (3) and any other count go to radioGroups.
            if (model.columnCount == 2) {
                groups = form.checkGroups == null ? (form.checkGroups = new HashMap<String, Vector<OptionItem>>()) : form.checkGroups;
            } else if (model.columnCount == 1) {
                groups = form.selectGroups == null ? (form.selectGroups = new HashMap<String, Vector<OptionItem>>()) : form.selectGroups;
            } else {
                groups = form.radioGroups == null ? (form.radioGroups = new HashMap<String, Vector<OptionItem>>()) : form.radioGroups;
            }
            if (!groups.containsKey(model.url)) {
                groups.put(model.url, new Vector<OptionItem>());
            }
            // Options of several elements that share one url end up in one list, in model order.
            groups.get(model.url).addAll(model.events);
        }
    }

    /**
     * Creates the element of type for model and shows it in column, joined to the page the way
     * each element expects: model.view and node.view, this loader as its listener, its container,
     * then its own steps to attach and bind. Elements that place themselves absolutely get an
     * AbsoluteLayout of their own in the column.
     */
    private void build(String type, WidgetModel model, LinearLayout column, LayoutBounds bounds, ActionContext page,
            ViewModel document) {
        WidgetNode node = new WidgetNode(activity);
        node.item = model;
        // Every element of the page receives the same bounds object.
        node.style = bounds;
        ViewGroup container = column;
        // Each such element gets its own full-width AbsoluteLayout, added to the column at once,
        // so it keeps its place in the column's order.
        if (ABSOLUTE.contains(type)) {
            container = new AbsoluteLayout(activity);
            column.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Full page width, natural height, at the layout's origin; used by the cell, checkbox,
        // radiolist and searchlist branches.
        AbsoluteLayout.LayoutParams place = new AbsoluteLayout.LayoutParams(bounds.rect.width(), AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0);
        BaseElement element;
        if ("button".equals(type)) {
            element = join(new ButtonElement(activity, model, bounds), model, node, container);
            element.onAttached();
            element.onBind(node, bounds);
            element.bindData(model);
        } else if ("text".equals(type) || "icontext".equals(type) || "timer".equals(type)) {
            // "icontext" builds an ImageTextElement and "timer" a TimerView; both then go through
            // the TextElement steps below.
            TextElement text = "text".equals(type) ? new TextElement(activity, model.content)
                    : "timer".equals(type) ? new TimerView(activity, model) : new ImageTextElement(activity, model.content);
            element = join(text, model, node, container);
            text.setModel(model);
            if (text instanceof TimerView) {
                ((TimerView) text).refresh();
            }
            if (text instanceof ImageTextElement) {
                ((ImageTextElement) text).setImage(model.imageData);
            }
            text.applyStyle(model);
            text.setClickable(model.clickable);
            text.addToParent(bounds);
            text.onBind(node, bounds);
        } else if ("image".equals(type)) {
            ImageElement image = (ImageElement) join(new ImageElement(activity, model, node), model, node, container);
            element = image;
            image.layoutWithBounds(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0), bounds);
            image.onAttached();
            image.bindData(model);
            // The image is fetched with its own method-1 request through startImageLoad, outside
            // the queue and the running count, and onRequestCompleted routes the reply by
            // sourceView; there is no fetch when model.loading is set or no transport exists.
            if (model.source != null && !model.loading && transport != null) {
                RequestInfo load = new RequestInfo(model.source, 1, null);
                load.listener = this;
                load.sourceView = image;
                transport.startImageLoad(load);
            }
        } else if ("picture".equals(type)) {
            ImageElementView picture = (ImageElementView) join(new ImageElementView(activity, model, bounds), model, node, container);
            element = picture;
            picture.setCaption(model.caption);
            picture.bindData(model);
            picture.onAttached();
            picture.onBind(node, bounds);
            picture.applyElement(model);
        } else if ("cell".equals(type)) {
            TextImageCell cell = (TextImageCell) join(new TextImageCell(activity, model, model.description, node), model, node, container);
            element = cell;
            // The node is added to the model's listeners; only cells do this.
            model.listeners.add(node);
            cell.bindStyle(model);
            cell.setClickable(model.clickable);
            cell.bindData(model);
            cell.layoutChildren(place);
            cell.onAttached();
        } else if ("checkbox".equals(type) || "radiolist".equals(type) || "searchlist".equals(type)) {
            // document.name hands the page's name to the checkbox and radio-list elements.
            element = join("checkbox".equals(type) ? new CheckableFieldView(activity, document.name, model, node, bounds, page)
                    : "radiolist".equals(type) ? new RadioGroupView(activity, document.name, model, node)
                    : new SearchableListWidget(activity, model, node, page), model, node, container);
            if (element instanceof SearchableListWidget) {
                ((SearchableListWidget) element).measureLayout(place, bounds);
            } else {
                element.updateLayoutParams(place);
            }
            element.onAttached();
            element.bindData(model);
        } else if ("select".equals(type)) {
            SpinnerField select = (SpinnerField) join(new SpinnerField(activity, model, bounds), model, node, container);
            element = select;
            for (int i = 0; model.events != null && i < model.events.size(); i++) {
                // Labels are added in option order, so spinner position i is entry i of
                // model.events.
                select.addItem(model.events.get(i).label);
            }
            select.onAttached();
            select.attachListeners();
            select.bindData(model);
        } else if ("slider".equals(type)) {
            SliderWidget slider = (SliderWidget) join(new SliderWidget(activity, model, document), model, node, container);
            element = slider;
            slider.attachSlider(bounds);
            slider.bindData(model);
        } else {
            // This branch is also the fallback: "input", and any other name not matched above,
            // becomes an InputElement.
            element = join("checkgroup".equals(type) ? new CheckGroup(activity, model, bounds)
                    : "radiogroup".equals(type) ? new RadioGroupWidget(activity, model, bounds)
                    : "separator".equals(type) ? new BackgroundImageView(activity, model, bounds)
                    : "signature".equals(type) ? new ClickableImageView(activity, model, node)
                    : "capture".equals(type) ? new ImageWidgetView(activity, model, bounds)
                    : "container".equals(type) ? new ContainerItem(activity, model, bounds)
                    : new InputElement(activity, model, bounds), model, node, container);
            element.onAttached();
            // Only the two group widgets get onBind in this branch.
            if (element instanceof CheckGroup || element instanceof RadioGroupWidget) {
                element.onBind(node, bounds);
            }
            element.bindData(model);
        }
    }

    /** The selection codes, beside 3, 4 and 6, whose value FormSerializer sends (22 only when focusable). */
    private static final List<Integer> SENT = java.util.Arrays.asList(9, 10, 11, 13, 35, 36);

    /** The elements that place themselves in an AbsoluteLayout. */
    private static final List<String> ABSOLUTE = java.util.Arrays.asList("image", "cell", "checkbox", "radiolist", "searchlist");

    /**
     * Returns the same element, so each branch keeps building on it; model.view set here is what
     * setContact reads later.
     */
    private BaseElement join(BaseElement element, WidgetModel model, WidgetNode node, ViewGroup container) {
        model.view = element;
        node.view = element;
        element.setListener(this);
        element.setContainer(container);
        return element;
    }

    /** Shows the page before the current one; false on the first page. */
    public boolean goBack() {
        // With fewer than two pages nothing changes and the method returns false.
        if (pages.size() < 2) {
            return false;
        }
        ActionContext current = pages.remove(pages.size() - 1);
        // The popped page's form is removed from the bundle, undoing the addForm that showPage
        // made for it.
        bundle.removeForm(current.currentScreen);
        pageContext = pages.lastElement();
        bundle.setActiveView(pageContext.getProgressBar());
        pageView.removeAllViews();
        // The earlier page's root view was kept from showPage, so it comes back as it was left,
        // with no new request.
        pageView.addView(pageContext.root);
        activity.invalidateOptionsMenu();
        return true;
    }

    /** A contact picked for the page's waiting field (request 2001). */
    public void setContact(String number, String name) {
        FormController form = formOf(pageContext);
        WidgetModel waiting = form.getPendingWidget();
        // Only an InputElement takes the number; any other pending widget, or none, leaves the
        // page unchanged.
        if (waiting != null && waiting.view instanceof InputElement) {
            ((InputElement) waiting.view).setValue(number);
        }
    }

    /** Keeps the page's values while the app is away, and stops its refresh images' animations. */
    public void saveState(AppBundle page, FormController form) {
        if (form != null) {
            form.saveValues(activity);
            form.refreshHidden();
        }
    }

    /** Brings the page back when the app returns: its refresh images animated again, its timers brought up to date. */
    public void restoreState(AppBundle page, FormController form, boolean resumed) {
        if (form != null) {
            form.refreshVisible();
            form.refreshTimers();
        }
    }

    /** Drops the requests not sent yet. */
    public void stop() {
        // Clears both the local queue and the transport's pending list.
        queue.clear();
        if (transport != null) {
            transport.clearPending();
        }
    }

    public void destroy() {
        stop();
        // Afterwards, formOf builds throwaway forms until a new page is shown.
        pages.clear();
        pageContext = null;
    }

    @Override
    public void onElementClick(BaseElement element) {
        // A click runs the action of the element's own model, passing that model as the source.
        runAction(element.getData().action, element.getData());
    }

    @Override
    public void onModelClick(WidgetModel model) {
        runAction(model.action, model);
    }

    @Override
    public void onItemSelected(BaseElement element, String value, WidgetModel model) {
        // Selection and focus both make the model the form's active widget.
        formOf(pageContext).setActiveWidget(model);
    }

    @Override
    public void onStateChanged(BaseElement element) {
    }

    @Override
    public void onValidate(boolean checked, WidgetModel model) {
    }

    @Override
    public void runScript(String script, WidgetModel model) {
        // A script string runs exactly like an action: as a local command or as a page request.
        runAction(script, model);
    }

    /** A page event (a swipe) runs the action the page set for it. */
    @Override
    public void onEvent(ViewModel model, String action, AppBundle page) {
        // The event's action runs with no source model; the given ViewModel and page are not
        // passed on.
        runAction(action, null);
    }

    @Override
    public void onElementFocused(WidgetModel model) {
        formOf(pageContext).setActiveWidget(model);
    }
}
