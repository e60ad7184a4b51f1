package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.evdelia.webaxn.ui.InputElement;
import com.evdelia.webaxn.ui.WebAxnActivity;
import com.evdelia.webaxn.utils.AppContext;
import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.AppContext.DisplayInfo;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.evdelia.webaxn.utils.ElementInfo;
import com.evdelia.webaxn.utils.FrameState;
import com.evdelia.webaxn.utils.PermissionUtils;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/*
A QR code shape (a shape with qrcode string) will call this class to handle user interaction.
It will open the camera (if permission allowed) to scan a QR code and then proceed further.
this class is a singleton and must be reset after the qr code has been scanned.

qrcode://dummy? takes its keys by position:

text=[variable_name_to_receive_text]&
masked=[variable_name_to_receive_masked]&
subtitle=[variable_name_to_receive_subtitle]&
icon=[variable_name_to_receive_hint]&
action=[navigation]&
input=[variable_name_to_receive_scanned_string]
*/

public class QrCodeHandler {

    /**
     * Used for permission checks, display metrics and starting the scanner. It is cast to Activity
     * when permission is requested, and the scanner only starts when it is a WebAxnActivity.
     */
    private Context context;
    private String scanUrl;
    /**
     * Names of the widgets or document variables that receive the scanned value on the dummy path.
     * setKeys stores them and applyResults reads them.
     */
    private String textKey, maskedKey, subtitleKey, hintKey, inputKey;
    /**
     * When non-null after a scan, this action is run. It is set by setKeys, by parseParams in
     * delimiter mode, or from the "action" param in applyScanResult.
     */
    public String actionName;
    /**
     * Collaborators supplied by init and nulled by reset. They are passed to handleLocalAction and
     * loadAction when an action runs.
     */
    private WidgetModel model;
    private AppBundle bundle;
    private FormController form;
    private FrameState frame;
    private PageLoader engine;
    public String pendingText; //value to set on text keyed element
    public String pendingHint; //value to set on hint keyed element
    public String pendingLabel; //value to set on label
    public String rawValue; //raw string value of the key to read
    private static QrCodeHandler instance;
    /**
     * Without a delimiter it maps param names to values. In delimiter mode it first maps numeric
     * positions to target names, and after a scan it also maps those target names to the scanned
     * pieces.
     */
    private ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();
    private String[] parts;
    /**
     * A non-null delimiter switches applyScanResult to splitting the result by position.
     */
    private String delimiter;
    /**
     * Set only when the dummy URL form is launched, and cleared by reset.
     */
    private boolean scanActive=false;
    /**
     * Set by parseParams from the model key or the frame URL, and passed to loadAction as the
     * current page.
     */
    private String currentUrl;

    /**
     * Turns a size spec into pixels. "N%" is N percent of screenSize, while "Npx", "NPX" and a
     * bare number are multiplied by the display density. For example, "50%" of 1080 gives 540, and
     * "200px" at density 2.0 gives 400. The cast truncates, so "33.3%" of 1080 gives 359.
     */
    private int resolveDimension(String spec, int screenSize) {
        int val =0;

        try{
            if(spec.contains("%")) {
                int idx = spec.indexOf("%");
                double result = Double.parseDouble(spec.substring(0, idx).trim());
                // A value of -3 comes back unchanged, before scaling and before the clamp at the
                // end. The caller checks for it to build a square scan area.
                if (result == -3)
                    return -3;
                double scaled = (result * screenSize) / 100;

                val = (int) scaled;
            }else{
                if(spec.contains("px") || spec.contains("PX")){
                    // indexOf("px") is -1 when only the uppercase "PX" is present, and then the
                    // "PX" index is used. A mixed case such as "10Px" matches neither check, fails
                    // parsing in the bare-number branch, and gives 0.
                    int idx = spec.indexOf("px");
                    double result = -1!=idx?Double.parseDouble(spec.substring(0, idx).trim()):
                            Double.parseDouble(spec.substring(0, spec.indexOf("PX")).trim());
                    if (result == -3)
                        return -3;
                    DisplayInfo displayInfo = AppContext.getInstance(context).getDisplayInfo();
                    double density = displayInfo.getDensity();
                    double scaled = (result*density);
                    val = (int)scaled;

                }else{
                    // A bare number is treated the same as px and scaled by density.
                    double result = Double.parseDouble(spec.trim());
                    if (result == -3)
                        return -3;
                    DisplayInfo displayInfo = AppContext.getInstance(context).getDisplayInfo();
                    double density = displayInfo.getDensity();
                    double scaled = (result*density);
                    val = (int)scaled;
                }

            }


        }catch (NumberFormatException e){}

        // A NumberFormatException leaves val at 0. Results above screenSize are capped, so "150%"
        // of 1000 gives 1000. Negative values other than -3 are not changed.
        if(val>screenSize){
            val = screenSize;
        }
        return val;
    }

    /**
     * Singleton instance getter.
     *
     * @param context to get qr code params / and starting an activity
     */
    public static QrCodeHandler getInstance(Context context) {
        // The instance is created once with the first context. Later calls ignore their context
        // argument until reset clears the instance.
        if (instance == null)
            instance = new QrCodeHandler(context);
        return instance;
    }

    /**
     * Replaces every collaborator on the singleton and starts the scan at once, so scanUrl must be
     * non-null. The launch may finish later, when the permission result arrives.
     */
    public void init(Context context, String scanUrl, PageLoader engine, AppBundle bundle, FormController form, WidgetModel model, FrameState frame) {
        this.context = context;
        this.engine = engine;
        this.bundle = bundle;
        this.form = form;
        this.model = model;
        this.frame = frame;
        this.scanUrl = scanUrl;
        requestCameraAndScan();
    }

    /**
     * If permission is already granted, the scanner launches now. If the stored state is -1 or a
     * rationale is due, permission is requested with request code 2, and permissionListener is
     * registered so a later grant calls launchScanner. In any other case a message is shown and no
     * scan starts.
     */
    private void requestCameraAndScan() {
        if (PermissionUtils.hasPermissions(context, new String[]{Manifest.permission.CAMERA})) {
            launchScanner();
        } else if (AppSettings.getInstance(context).getPermissionState(Manifest.permission.CAMERA) == -1) {
            // The cast requires context to be an Activity.
            PermissionUtils.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 2);

            engine.getPermissionNotifier().onRequest(permissionListener);
            // A static flag on DrawableUtils, so the state is shared across the whole app.
            DrawableUtils.permissionRequested = true;
        } else if (PermissionUtils.shouldShowRationale(context, Manifest.permission.CAMERA)) {
            PermissionUtils.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 2);

            engine.getPermissionNotifier().onRequest(permissionListener);
            DrawableUtils.permissionRequested = true;
        } else {
            //this is for user rejected the permission
            DrawableUtils.showMessage(context, "msg.rpCam");
        }
    }

    /**
     * Launches scan activity on the client project to scan for qr codes.
     */
    private void launchScanner() {
        if (scanUrl.startsWith("qrcode://dummy?")) {
            //the keys are taken from the url by their position
            scanActive=true;
            scanUrl = scanUrl.substring(15);
            ElementGroup group = new ElementGroup();
            String[] pairs = scanUrl.split("&");
            String text = null, masked = null, subtitle = null, hint = null, input = null, action = null;
            for (int i = 0; i < pairs.length; i++) {
                // Only pair[1] is used, so a value that contains a second "=" is cut off there.
                String[] pair = pairs[i].split("=");
                // A pair without a value is skipped, but i still advances. Positions are therefore
                // counted over all pairs, so in "text=[a]&masked&subtitle=[b]" the value b goes to
                // subtitle. Pairs after index 5 are ignored.
                if (pair.length > 1 && pair[1] != null) {
                    pair[1] = pair[1].trim();

                    switch (i) {
                        case 0://text
                            // The first and last characters are stripped, so each value must be
                            // wrapped, such as "[name]", which gives "name".
                            text = pair[1].substring(1, pair[1].length() - 1);
                            break;

                        case 1://masked
                            masked = pair[1].substring(1, pair[1].length() - 1);
                            break;

                        case 2://subtitle
                            subtitle = pair[1].substring(1, pair[1].length() - 1);
                            break;

                        case 3://hint
                            hint = pair[1].substring(1, pair[1].length() - 1);
                            break;

                        case 4://action
                            action = pair[1].substring(1, pair[1].length() - 1);
                            // The action also names the ElementGroup that is added to the bundle.
                            group.name = action;
                            break;

                        case 5://input field
                            input = pair[1].substring(1, pair[1].length() - 1); //getting the key
                            // The input key travels to the bundle as the value of an ElementInfo
                            // in the group.
                            ElementInfo element = new ElementInfo();
                            element.value = input;
                            group.addElement(element);
                            break;


                    }

                }
            }
            // The group is added even when no action or input was given.
            bundle.addItem(group);
            // Stored for applyResults. Any of them may be null when its position was missing or
            // had no value.
            setKeys(text, masked, subtitle, hint, input, action);
            // The keys are set even when the context is not a WebAxnActivity, but then no scanner
            // starts.
            if (context instanceof WebAxnActivity) {
                try {
                    //response will be handled in the owner activity
                    WebAxnActivity activity = (WebAxnActivity) context;
                    Intent intent = new Intent();
                    // The explicit component and custom action target the capture activity.
                    // REQUEST_CODE lets the owning activity recognise the result.
                    intent.setClassName(context, "com.google.zxing.client.android.CaptureActivity");
                    intent.setAction("com.google.zxing.client.android.webaxn.SCAN");
                    // Any exception while starting, such as a missing activity, is swallowed, and
                    // no scan happens.
                    activity.startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
                } catch (Exception e) {

                }
            }

        } else if (scanUrl.startsWith("qrcode://scan?")) {
            //for making a call to barcode scanner, setting request for callback

            scanUrl = scanUrl.substring(14);
            parseParams(scanUrl, true);

            if (context instanceof WebAxnActivity) {
            try {
                //response will be handled in the owner activity
                WebAxnActivity activity = (WebAxnActivity) context;
                Intent intent = new Intent();
                intent.setClassName(context, "com.google.zxing.client.android.CaptureActivity");
                intent.setAction("com.google.zxing.client.android.webaxn.SCAN");
                activity.startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
            } catch (Exception e) {

            }
            }
        }else {

            scanUrl = scanUrl.substring(15);
            // Plain key=value parsing with an optional trailing action.
            parseParams(scanUrl, false);

            if (context instanceof WebAxnActivity) {
            try {
                WebAxnActivity activity = (WebAxnActivity) context;
                Intent intent = new Intent();
                intent.setClassName(context, "com.google.zxing.client.android.CaptureActivity");

                intent.setAction("com.google.zxing.client.android.webaxn.SCAN");

                // Landscape is the default. Only the exact values "portrait" and "landscape" are
                // recognised, so any other value keeps landscape.
                int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                String temp = getParam("orientation");
                if (!TextUtils.isEmpty(temp)) {
                    if (getParam("orientation").equals("portrait")) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    } else if (getParam("orientation").equals("landscape")) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    }
                }

                // Extra names are the uppercased param names, for example "ORIENTATION".
                intent.putExtra("orientation".toUpperCase(), orientation);

                temp = getParam("viewtype");
                // Defaults to 2 when viewtype is missing or not an integer.
                int viewtype = 2;
                if (!TextUtils.isEmpty(temp)) {
                    try {
                        viewtype = Integer.parseInt(temp);
                    } catch (NumberFormatException e) {

                    }
                }

                intent.putExtra("viewtype".toUpperCase(), viewtype);


                // Check for title configuration
                intent.putExtra("title".toUpperCase(), Uri.decode(getParam("title")));


                // Check for message configuration
                intent.putExtra("prompt_message".toUpperCase(), Uri.decode(getParam("prompt_message")));

                // Check for title size configuration
                temp = getParam("title_size");
                // The size and color extras are added only when their values parse as decimal
                // ints. A hex text such as "#FF0000" is skipped, while a signed decimal such as
                // -65536 is accepted.
                if (!TextUtils.isEmpty(temp)) {
                    try {
                        int size = Integer.parseInt(temp);

                        intent.putExtra("title_size".toUpperCase(), size);
                    } catch (NumberFormatException e) {
                    }
                }

                // Check for title color configuration

                temp = getParam("title_color");
                if (!TextUtils.isEmpty(temp)) {
                    try {
                        int colorTxt = Integer.parseInt(temp);
                        intent.putExtra("title_color".toUpperCase(), colorTxt);


                    } catch (NumberFormatException e) {
                    }
                }

                // Check for message size configuration
                temp = getParam("prompt_message_size");
                if (!TextUtils.isEmpty(temp)) {
                    try {
                        int msgSize = Integer.parseInt(temp);
                        intent.putExtra("prompt_message_size".toUpperCase(), msgSize);
                    } catch (NumberFormatException e) {
                    }

                }

                // Check for message color configuration

                temp = getParam("prompt_message_color");
                if (!TextUtils.isEmpty(temp)) {
                    try {
                        int promptMsgColor = Integer.parseInt(temp);
                        intent.putExtra("prompt_message_color".toUpperCase(), promptMsgColor);
                    } catch (NumberFormatException e) {
                    }

                }

                //  Check for scan area size configuration
                if (!TextUtils.isEmpty(getParam("scan_width")) && !TextUtils.isEmpty(getParam("scan_height"))) {

                    int screenWidth = AppContext.getInstance(context).getDisplayInfo().getWidth();
                    int screenHeight = AppContext.getInstance(context).getDisplayInfo().getHeight();

                    int resultWidth = screenWidth;
                    int resultHeight = screenHeight;

                    // In landscape the reference sizes are swapped. On a 1080x1920 display,
                    // resultWidth becomes 1920 and resultHeight becomes 1080, so width percentages
                    // are taken of 1920.
                    if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                        resultWidth = screenHeight;
                        resultHeight = screenWidth;
                    }

                    // Check for scan area size configuration
                    int scanWidth = resolveDimension(getParam("scan_width"), resultWidth);
                    int scanHeight = resolveDimension(getParam("scan_height"), resultHeight);

                    // A width of -3 together with a positive height makes the area square from the
                    // height. In portrait the height is first capped at resultWidth: on 1080x1920,
                    // "80%" gives a height of 1536, which is capped to 1080, so both sides are
                    // 1080.
                    if(scanWidth==-3 && scanHeight>0){
                        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                           scanWidth=scanHeight;
                        }else{
                            if(scanHeight>resultWidth)
                                scanHeight=resultWidth;
                            scanWidth = scanHeight;
                        }

                    }

                    // This is the mirror case. Because orientation is only portrait or landscape
                    // here, the else branch is landscape, where the width is capped at
                    // resultHeight. On 1080x1920, "90%" gives 1728, which is capped to 1080 for
                    // both sides.
                    if(scanHeight==-3 && scanWidth>0){
                        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                            scanHeight=scanWidth;
                        }else{
                            if(scanWidth>resultHeight)
                                scanWidth=resultHeight;
                            scanHeight = scanWidth;
                        }
                    }


                    // A 0 from a parse failure drops both extras. Negative values still pass,
                    // including -3 on both sides or -3 with a non-positive partner.
                    if (scanWidth != 0 && scanHeight != 0) {
                        intent.putExtra("scan_width".toUpperCase(), scanWidth);
                        intent.putExtra("scan_height".toUpperCase(), scanHeight);


                    }

                }

                activity.startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
            } catch (Exception e) {

            }
            }
        }
    }

    /**
     * Handles the result for the dummy path. The scanned string seeds all four pending fields. The
     * input variable is updated only if it already exists in the document. When an action is set,
     * it runs and the method returns without filling the display widgets. Otherwise each key is
     * resolved to a widget, and a key with no widget falls back to a document variable. If there
     * is no document, nothing is written.
     */
    public void applyResults(String qrString) {
        pendingText = qrString;
        rawValue = qrString;
        pendingLabel = qrString;
        pendingHint = qrString;
        WidgetModel text = null;
        WidgetModel masked = null;
        WidgetModel subtitle = null;
        WidgetModel hint = null;
        if (form.getDocument() != null) {
            //update input value
            if (inputKey != null && form.getDocument().variables != null && form.getDocument().variables.containsKey(inputKey)) {
                form.getDocument().setVariable(inputKey, qrString);
            }

            if (actionName != null) {
                //gotoPage
                if (!engine.handleLocalAction(actionName, false, model, frame, bundle, form)) {
                    ElementGroup group =DrawableUtils. resolveElementGroup(actionName, bundle.getItems());
                    if (group != null)
                        bundle.addItem(group);

                    if (engine.loadAction(actionName, false, false, bundle, false, false, currentUrl,form) > 0)
                        engine.dispatch();
                }
                // Returning here means that text, masked, subtitle and hint are never applied when
                // an action is configured.
                return;
            }

            //find the assigned elements
            text = form.getDocument().findWidget(textKey, null);
            masked = form.getDocument().findWidget(maskedKey, null);
            subtitle = form.getDocument().findWidget(subtitleKey, null);
            hint = form.getDocument().findWidget(hintKey, null);
        }

        //set them if found
        if (text != null && text.view != null && pendingText != null) {
            if (text.view instanceof InputElement)
                ((InputElement) text.view).setText(pendingText);
        } else if (form.getDocument() != null && form.getDocument().variables != null) {

            //update json
            if (textKey != null && pendingText != null) {
                form.getDocument().setVariable(textKey, pendingText);

            }
        }

        // The amount kept depends on length. From 12 characters up, 4 are kept at each end; from 8
        // to 11, 2 are kept; from 4 to 7, 1 is kept; below 4 the value is unmasked. For example,
        // "1234567890123456" becomes "1234********3456", "ABCDEFGHI" becomes "AB*****HI", and
        // "abcde" becomes "a***e".
        if (masked != null && masked.view != null && rawValue != null) {
            String maskedValue = "";
            int length = rawValue.length();
            if (length >= 12) {
                for (int i = 0; i < length - 8; i++) {
                    maskedValue += "*";
                }
                maskedValue = rawValue.substring(0, 4) + maskedValue + rawValue.substring(rawValue.length() - 4, rawValue.length());
            } else if (length >= 8) {
                for (int i = 0; i < length - 4; i++) {
                    maskedValue += "*";
                }
                maskedValue = rawValue.substring(0, 2) + maskedValue + rawValue.substring(rawValue.length() - 2, rawValue.length());
            } else if (length >= 4) {
                for (int i = 0; i < length - 2; i++) {
                    maskedValue += "*";
                }
                maskedValue = rawValue.substring(0, 1) + maskedValue + rawValue.substring(rawValue.length() - 1, rawValue.length());
            } else {
                //too short to mask
                maskedValue = rawValue;
            }
            if (masked.view instanceof InputElement) {
                InputElement view = (InputElement) masked.view;
                // The raw value becomes the hint and the masked value becomes the text.
                view.setHint(rawValue);
                view.setText(maskedValue);
            }

        } else if (form.getDocument() != null && form.getDocument().variables != null) {
            //update json
            if (maskedKey != null && rawValue != null) {
                // When no view is present, the variable receives the raw value, not the masked
                // one.
                form.getDocument().setVariable(maskedKey, rawValue);
            }
        }

        if (subtitle != null && subtitle.view != null && pendingLabel != null) {
            if (subtitle.view instanceof InputElement)
                ((InputElement) subtitle.view).setText(pendingLabel);
        } else if (form.getDocument() != null && form.getDocument().variables != null) {
            //update json
            if (subtitleKey != null && pendingLabel != null) {
                form.getDocument().setVariable(subtitleKey, pendingLabel);
            }
        }

        if (hint != null && hint.view != null && pendingHint != null) {
            if (hint.view instanceof InputElement)
                ((InputElement) hint.view).setText(pendingHint);
        } else if (form.getDocument() != null && form.getDocument().variables != null) {
            //update json
            if (hintKey != null && pendingHint != null) {
                form.getDocument().setVariable(hintKey, pendingHint);
            }
        }
    }

    /**
     * Overwrites all six keys, so passing null clears the matching target.
     */
    public void setKeys(String textKey, String maskedKey, String subtitleKey, String hintKey, String inputKey, String actionName) {
        this.textKey = textKey;
        this.maskedKey = maskedKey;
        this.subtitleKey = subtitleKey;
        this.hintKey = hintKey;
        this.inputKey = inputKey;
        this.actionName = actionName;
    }

    /**
     * Record permission result if action is originated from qr code based calls
     */
    private final DrawableUtils.PermissionCallback permissionListener = new DrawableUtils.PermissionCallback() {
        // Called once the permission result is known. A grant reruns launchScanner with the stored
        // scanUrl, and a denial starts nothing and shows no message.
        @Override
        public void onResult(boolean granted) {
            //launch scanner if granted else nothing
            if (granted) {
                launchScanner();
            }
        }
    };

    /**
     * Private, so instances come only from getInstance.
     */
    private QrCodeHandler(Context context) {
        this.context = context;
    }

    /**
     * Rebuilds params from scratch on each call. currentUrl is taken from the model key, else from
     * the frame URL, and is later passed to loadAction.
     */
    public void parseParams(String params, boolean qrLib) {
        if (model != null) {
            currentUrl = model.key;
        } else if (frame != null) {
            currentUrl = frame.url;
        }
        // In qrLib mode, pairs seen before any "delimiter" pair are stored as name to value, with
        // $ wrappers removed. From the delimiter pair onward, "action" sets actionName, and other
        // keys lose one leading s or S and are kept only if they are all digits. Their values are
        // unwrapped by one character at each end. For example,
        // "delimiter=|&s1=[name]&s2=[phone]&action=save" gives the delimiter "|", params {1=name,
        // 2=phone} and the action save.
        this.params.clear();
        if (qrLib) {
            delimiter = null;
            parts = null;
            actionName = null;
            this.params.clear();
            //seperate variables
            String[] vars = params.split("&");
            boolean isDelimiterPresent = false;
            for (int i = 0; i < vars.length; i++) {
                //seperate key values
                String[] pair = vars[i].split("=");
                if (pair.length > 1) {
                    //check for delimiter variable
                    if (pair[0].trim().equalsIgnoreCase("delimiter")) {
                        delimiter = pair[1].trim().substring(0, pair[1].trim().length());
                        isDelimiterPresent = true;
                    }
                    //exclusive check for delimiter based key values
                    if (delimiter == null && !isDelimiterPresent) {
                        String val = pair[1].trim();
                        // "$name$" and "$name" both become "name", and a lone "$" becomes an empty
                        // string.
                        if (val.startsWith("$")) {
                            if (val.length() > 1 && val.endsWith("$"))
                                val = val.substring(1, val.length() - 1);
                            else
                                val = val.substring(1, val.length());
                        }
                        this.params.put(pair[0].trim(), val);
                    } else {
                        // The delimiter pair itself reaches this branch, but it is neither
                        // "action" nor numeric, so it is not stored.
                        if (pair[0].trim().equalsIgnoreCase("action")) {
                            actionName = pair[1].trim().substring(0, pair[1].trim().length());
                        } else {
                            //reconstruct key by removing a leading 'S' or 's' character
                            String key = pair[0].trim();
                            if (key.startsWith("s") || key.startsWith("S"))
                                key = key.substring(1);
                            //parse keys which are only numeric
                            if (key.matches("[0-9]+"))
                                this.params.put(key, pair[1].trim().substring(1, pair[1].trim().length() - 1));
                        }

                    }
                }
            }
        } else if (!TextUtils.isEmpty(params)) {
            // This local shadows the field, so this mode stores the action only in params.
            String actionName = null;
            String url = null;
            if (params.startsWith("action=")) {
                actionName = params.substring(7, params.length());
            } else {
                int actionIdx = params.indexOf("&action=");
                if (actionIdx != -1) {
                    actionName = params.substring(actionIdx + 8, params.length());
                    url = params.substring(0, actionIdx).trim();
                } else {
                    url = params;
                }

            }
            if (!TextUtils.isEmpty(actionName))
                this.params.put("action", actionName);

            // Map text parameters
            if (!TextUtils.isEmpty(url)) {

                String[] vars = url.split("&");
                for (int i = 0; i < vars.length; i++) {
                    String key = null;
                    String value = null;
                    String var = vars[i];
                    if (var != null && var.indexOf("=") != -1) {
                        key = var.substring(0, var.indexOf("=")).trim();
                        value = var.substring(var.indexOf("=") + 1, var.length());
                    }
                    if (key != null && value != null) {
                        this.params.put(key, value);
                    }
                }
            }
        }
    }

    /**
     * True only when a non-empty "loadurl" param was parsed.
     */
    public boolean hasLoadUrl() {
        if (TextUtils.isEmpty(params.get("loadurl")))
            return false;

        return true;
    }

    /**
     * A null result or an empty params map does nothing. Without a delimiter, the "action" param
     * replaces actionName, and the "text" param names the target key, with $ wrappers removed,
     * that receives the trimmed result. For example, {text=$code$} with "ABC" adds code=ABC.
     */
    public void applyScanResult(String result) {
        if (result != null) {
            if (params.size() > 0) {
                result = result.trim();
                if (delimiter == null) {
                    actionName = params.get("action");
                    String textId = params.get("text");

                    if (!TextUtils.isEmpty(textId)) {
                        String textKey = null;
                        if (textId.startsWith("$")) {
                            if (textId.endsWith("$")) {
                                textKey = textId.substring(1, textId.length() - 1);
                            } else {
                                textKey = textId.substring(1, textId.length());
                            }
                        } else {
                            textKey = textId;
                        }
                        params.put(textKey, result);
                    }
                } else {
                    try {
                        // Pattern.quote makes the delimiter literal, so "|" or "." are not treated
                        // as regex. split drops trailing empty pieces, so "Ann|" yields one part.
                        parts = result.split(Pattern.quote(delimiter));
                        // Iterating a copy keeps newly added target names from being read as
                        // positions. For example, {1=name, 2=phone} with "Ann|555" adds name=Ann
                        // and phone=555. With only "Ann", position 2 exceeds the single part, so
                        // phone is removed.
                        for (Map.Entry<String, String> param : new java.util.HashMap<String, String>(params).entrySet()) {
                            int id = Integer.parseInt(param.getKey());
                            if (id <= parts.length) {
                                String val = parts[id - 1];
                                params.put(param.getValue(), val);
                            } else
                                params.remove(param.getValue());
                        }
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }


                //fill widgets
                for (ConcurrentHashMap.Entry<String, String> param : params.entrySet()) {
                    String key = param.getKey();
                    String val = param.getValue();
                    if (val != null) {
                        WidgetModel widget = form.getDocument().findWidget(key, null);
                        if (widget != null) {
                            if (widget.view != null) {
                                if (widget.view instanceof InputElement)
                                    ((InputElement) widget.view).setText(val);
                            }
                        } else {
                            if (form.getDocument().variables != null && form.getDocument().variables.containsKey(key))
                                form.getDocument().setVariable(key, val);
                        }
                    }
                }

                // Runs the action the same way applyResults does: a local handler first, then the
                // group lookup, loadAction and dispatch.
                if (actionName != null) {
                    if (!engine.handleLocalAction(actionName, false, model, frame, bundle, form)) {
                        ElementGroup group = DrawableUtils.resolveElementGroup(actionName, bundle.getItems());
                        if (group != null)
                            bundle.addItem(group);

                        if (engine.loadAction(actionName, false, false, bundle, false, false, currentUrl,form) > 0)
                            engine.dispatch();
                    }
                }

            }
        }
    }

    /**
     * True after a dummy-form launch, whose keys are consumed by applyResults, and false after
     * reset.
     */
    public boolean isDummyScan() {
        return scanActive;
    }

    /**
     * Clears the static instance so that the next getInstance builds a new object. This object has
     * params set to null afterwards, so it must not be used again.
     */
    public void reset() {
        if (instance != null) {
            instance = null;
        }
        if (params != null) {
            params.clear();
            params = null;
        }
        if (parts != null) {
            parts = null;
        }
        context = null;
        engine = null;
        model = null;
        frame = null;
        form = null;
        bundle = null;
        scanActive=false;
    }

    /**
     * Needs a "param" name, otherwise nothing loads. The decoded loadurl has every literal
     * occurrence of that name replaced, so "page?id=ID" with param "ID" and value "42" loads
     * "page?id=42". An empty value loads the decoded URL unchanged.
     */
    public void loadWithParam(String paramValue) {
        String paramName = params.get("param");
        if (!TextUtils.isEmpty(paramName)) {
            String url = Uri.decode(params.get("loadurl"));
            if (!TextUtils.isEmpty(paramValue)) {
                url = url.replace(paramName, paramValue);
            }
            engine.loadUrl(url);
        }

    }

    /**
     * Returns null when the key was not parsed.
     */
    public String getParam(String key) {
        return params.get(key);
    }
}
