/*
 * Builds the binary request body for the current page. serialize writes a header of session,
 * device and capability values through an Encoder, then writeFields adds one child per binding
 * spec in the session. For each spec, the value comes from one of four places: a %name% lookup, a
 * widget found in the page document, the caller's map, or SettingsStore. Per-widget helpers read
 * the view and write the value into that child. Some helpers use one-shot state and clear it after
 * writing it: DelayedLauncher's pending data and widget, a widget's resultText and checksum, and
 * the inter-app payload. An AccessException, or a false result from writeFields, makes serialize
 * return null.
 */
package unnamed;

import com.evdelia.webaxn.ui.TextElement;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.evdelia.webaxn.ui.CheckGroup;
import com.evdelia.webaxn.ui.CheckableFieldView;
import com.evdelia.webaxn.ui.ClickableImageView;
import com.evdelia.webaxn.ui.ContainerItem;
import com.evdelia.webaxn.ui.ImageElement;
import com.evdelia.webaxn.ui.ImageElementView;
import com.evdelia.webaxn.ui.ImageWidgetView;
import com.evdelia.webaxn.ui.InputElement;
import com.evdelia.webaxn.ui.RadioGroupView;
import com.evdelia.webaxn.ui.RadioGroupWidget;
import com.evdelia.webaxn.ui.SearchableListWidget;
import com.evdelia.webaxn.ui.SpinnerField;
import com.evdelia.webaxn.utils.AppContext;
import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.BindingSpec;
import com.evdelia.webaxn.utils.Cookie;
import com.evdelia.webaxn.utils.DelayedLauncher;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.evdelia.webaxn.utils.Encryptor;
import com.evdelia.webaxn.utils.Session;
import com.evdelia.webaxn.utils.TemplateUtils;
import com.evdelia.webaxn.utils.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Each instance is bound to one session and context. serialize can be called again, but any
 * one-shot value used by one call is gone for the next.
 */
public class FormSerializer
{
    /**
     * Used for settings, user info and package name lookups at serialize time, not at
     * construction.
     */
    private Context context;
    /**
     * Read on every call for specs, page state, token and key bytes and device data. Changes made
     * to it between calls show up in the next body.
     */
    private Session session;
    
    /**
     * Keeps only the session and context references, so nothing about the page is captured until
     * serialize runs.
     */
    public FormSerializer(final Session session, final PageLoader pageLoader, final Context context) {
        super();
        this.session = session;
        this.context = context;
    }
    
    /**
     * A value wrapped in percent signs, such as "%email%", is replaced by UserInfo.lookupValue for
     * "email". Any other value, including null, is returned unchanged.
     */
    private String resolveTemplate(String substring) {
        if (substring != null && substring.startsWith("%") && substring.endsWith("%")) {
            substring = substring.substring(1, substring.length() - 1);
            substring = UserInfo.lookupValue(this.context, substring);
        }
        return substring;
    }
    
    /**
     * Reads the text of an InputElement view. Any other view gives "". Null text is written as "".
     * The returned text is used by writeFields for the required check and the settings mirror.
     */
    private String writeEditText(final Encoder encoder, final Compound compound, final WidgetModel widgetModel, final BindingSpec bindingSpec) throws AccessException {
        String text = "";
        if (widgetModel.view instanceof InputElement) {
            text = ((InputElement)widgetModel.view).getText();
        }
        else if (widgetModel.view instanceof InputElement) {
            text = ((InputElement)widgetModel.view).getText();
        }
        // Expansion and the "T" flag child happen only for non-empty text on an encrypted spec
        // while the static secureServer flag is off. serialize sets that flag before it calls
        // writeFields, so the check sees the value for this request.
        if (!TextUtils.isEmpty(text) && !DrawableUtils.secureServer && bindingSpec.encrypted) {
            text = TemplateUtils.expand(this.context, text);
            this.writeTrueFlag(encoder, compound);
        }
        if (text == null) {
            text = "";
        }
        encoder.field(compound, 0).setValue(text);
        return text;
    }
    
    /**
     * Walks the option items stored for the widget's url and stops after the first group that has
     * a checked button. An enabled group gives the checked button's index across all groups with
     * type "0". Otherwise the option's value gives type "1", or its label gives type "2". Example:
     * if the first group has 3 options and button 1 of the second group is checked, n is 3 and the
     * result is "4". If nothing is checked, the result is null.
     */
    private String readRadioChoice(final WidgetModel widgetModel) {
        String value = null;
        String valueType = null;
        final Vector<OptionItem> options = this.session.pageState.radioGroups.get(widgetModel.url);
        if (options != null) {
            boolean found = false;
            int n = 0;
            while (n < options.size()) {
                final WidgetModel widget = options.elementAt(n).widget;
                if (widget.view != null) {
                    // index of the first checked button in this group, -1 if none
                    int checked = -1;
                    if (widget.view instanceof RadioGroupWidget) {
                        final RadioGroupWidget radioGroupWidget = (RadioGroupWidget)widget.view;
                        for (int i = 0; i < radioGroupWidget.getChildCount(); i++) {
                            if (((RadioButton)radioGroupWidget.getChildAt(i)).isChecked()) {
                                checked = i;
                                break;
                            }
                        }
                    }
                    else if (widget.view instanceof RadioGroupView) {
                        final RadioGroupView radioGroupView = (RadioGroupView)widget.view;
                        for (int j = 0; j < radioGroupView.getButtonCount(); j++) {
                            if (((RadioButton)radioGroupView.getButton(j)).isChecked()) {
                                checked = j;
                                break;
                            }
                        }
                    }
                    if (checked >= 0) {
                        found = true;
                        if (widget.enabled) {
                            // checked + n turns a position inside one group into a position across
                            // the whole url. n is the index of this group's first option.
                            value = Integer.valueOf(checked + n).toString();
                            valueType = "0";
                        }
                        else {
                            // For a group that is not enabled, the option comes from this widget's
                            // own events, indexed by the local position. If that option has
                            // neither value nor label, both the value and its type stay null.
                            final OptionItem optionItem = widget.events.elementAt(checked);
                            if (optionItem.value != null) {
                                value = optionItem.value;
                                valueType = "1";
                            }
                            else if (optionItem.label != null) {
                                value = optionItem.label;
                                valueType = "2";
                            }
                        }
                    }
                }
                // Advances n by this widget's option count, so n lands on the next group's first
                // item. Groups of 3 and 2 options are visited at indices 0 and 3.
                n += widget.events.size() - 1 + 1;
                if (found) {
                    break;
                }
            }
        }
        // The value type is saved only for urls SettingsStore already knows. The type can be null
        // here when no button was checked.
        if (SettingsStore.getInstance(this.context).lookup(widgetModel.url) != null) {
            SettingsStore.getInstance(this.context).saveValueType(widgetModel.url, valueType);
        }
        return value;
    }
    
    /**
     * Sends the result text once. Clearing it on the model means a later serialize sends "" until
     * something sets resultText again.
     */
    private void writeStoredText(final Encoder encoder, final Compound compound, final WidgetModel widgetModel) throws AccessException {
        String resultText;
        if (widgetModel.resultText != null) {
            resultText = widgetModel.resultText;
            widgetModel.resultText = null;
        }
        else {
            resultText = "";
        }
        encoder.field(compound, 0).setValue(resultText);
    }
    
    /**
     * Adds child 39 under the field with value "T". An AccessException here is swallowed, so the
     * caller still goes on to write the field's own value.
     */
    private void writeTrueFlag(final Encoder encoder, final Compound compound) {
        try {
            encoder.field(encoder.child(compound, 39, 0), 0).setValue("T");
        }
        catch (AccessException ex) {}
    }
    
    /**
     * Writes one child per binding spec, in spec order. Returns false when a required value is
     * missing, and serialize then drops the whole body. A missing value only marks the result and
     * writing continues. The exception is an empty required input of type 3 or 4, which returns
     * at once.
     */
    private boolean writeFields(final Encoder encoder, final Compound compound, final HashMap<String, String> hashMap) throws AccessException {
        // Null specs write no children and count as complete.
        final Vector<BindingSpec> specs = this.session.specs;
        // The document stays null when there is no page state. In that case no widget lookup can
        // succeed, and non-% keys fall back to the caller's map or SettingsStore.
        ViewModel document;
        if (this.session.pageState != null) {
            document = this.session.pageState.getDocument();
        }
        else {
            document = null;
        }
        boolean complete;
        if (specs != null) {
            complete = true;
            for (final BindingSpec spec : specs) {
                // Each spec gets a child, in spec order, even when its value ends up missing. The
                // key attribute is added only when the key is non-null.
                final Compound field = encoder.child(compound, 13, 0);
                if (spec.key != null) {
                    encoder.setAttributeValue(encoder.attribute(field, 21, 0), spec.key, 0);
                }
                // keys written as %name% are resolved here instead of from a widget
                if (spec.key != null && spec.key.startsWith("%") && spec.key.endsWith("%")) {
                    final String name = spec.key.substring(1, spec.key.length() - 1);
                    String value;
                    if (name != null && name.startsWith("nsi://")) {
                        String query = name.substring(6);
                        try {
                            // Decoding runs before the split, so an encoded "&" or "=" in the
                            // query becomes a separator.
                            query = URLDecoder.decode(query, "UTF-8");
                        }
                        catch (UnsupportedEncodingException ex) {
                            // If decoding fails, the raw query is split as it is.
                            ex.printStackTrace();
                        }
                        // positional name=value pairs: widget name, key, length field name
                        final String[] split = query.split("&");
                        String widgetName = null;
                        String keyValue = null;
                        String lengthName = null;
                        for (int i = 0; i < split.length; i++) {
                            final String[] pair = split[i].split("=");
                            // A pair with no "=" is skipped, but i still counts it, so later pairs
                            // keep their positions. A value that contains a further "=" is cut at
                            // that point by split.
                            if (pair.length > 1 && pair[1] != null) {
                                pair[1] = pair[1].trim();
                                if (i == 0) {
                                    widgetName = pair[1].substring(1, pair[1].length() - 1);
                                }
                                else if (i == 1) {
                                    keyValue = pair[1].substring(0, pair[1].length());
                                }
                                else if (i == 2) {
                                    lengthName = pair[1].substring(1, pair[1].length() - 1);
                                }
                            }
                        }
                        if (widgetName != null) {
                            // A widget that is missing or has no view marks the result incomplete
                            // and leaves the value null. Writing still continues with the next
                            // spec.
                            final WidgetModel namedWidget = document != null ? document.findWidget(widgetName, null) : null;
                            if (namedWidget != null && namedWidget.view != null) {
                                if (namedWidget.view instanceof InputElement) {
                                    final InputElement inputElement = (InputElement)namedWidget.view;
                                    value = inputElement.getValue();
                                    // An empty value marks the result incomplete only for an
                                    // editable input that is not optional. Unlike the type 3 and 4
                                    // widget branches below, this does not stop writing.
                                    if (namedWidget.editable && TextUtils.isEmpty(value) && !inputElement.isOptional()) {
                                        complete = false;
                                    }
                                }
                                else if (!(namedWidget.view instanceof InputElement)) {
                                    value = null;
                                }
                                else {
                                    final InputElement inputView = (InputElement)namedWidget.view;
                                    value = inputView.getValue();
                                    if (namedWidget.editable && TextUtils.isEmpty(value) && !inputView.isOptional()) {
                                        complete = false;
                                    }
                                }
                            }
                            else {
                                complete = false;
                                value = null;
                            }
                        }
                        else {
                            value = null;
                        }
                        // With a key, the value is replaced by its encrypted form. Before that,
                        // the byte length of the plain value is stored as the document variable
                        // named lengthName. This is done only when the document and its variables
                        // map exist. If encryption throws, the value becomes null and is sent as
                        // "null".
                        if (!TextUtils.isEmpty(keyValue)) {
                            final Encryptor encryptor = new Encryptor();
                            if (lengthName != null && document != null && document.variables != null) {
                                document.setVariable(lengthName, String.valueOf(encryptor.toBytes(value).length));
                            }
                            try {
                                value = encryptor.encrypt(keyValue, encryptor.toBytes(value));
                            }
                            catch (Exception ex2) {
                                ex2.printStackTrace();
                                value = null;
                            }
                        }
                    }
                    else {
                        // A plain %name% is resolved through UserInfo.lookupValue.
                        value = UserInfo.lookupValue(this.context, name);
                    }
                    final Compound content = encoder.field(field, 0);
                    // A missing value is sent as the literal text "null", as in the other branches
                    // that have nothing to send.
                    if (value != null) {
                        content.setValue(value);
                    }
                    else {
                        content.setValue("null");
                    }
                }
                else {
                    // For ordinary keys the sources are tried in a fixed order: a widget in the
                    // document, then the caller's map, then SettingsStore, then "null". A matching
                    // widget wins even when the map also has the key.
                    WidgetModel widget;
                    if (document != null) {
                        widget = document.findWidget(spec.key, null);
                    }
                    else {
                        widget = null;
                    }
                    String text = "";
                    if (widget != null) {
                        // Selections 7 and 28 are handled before the view check because they send
                        // data stored on the model, not read from a view.
                        if (widget.selection == 7) {
                            this.writeStoredText(encoder, field, widget);
                        }
                        else if (widget.selection == 28) {
                            this.writeRawBytes(encoder, field, widget);
                        }
                        else if (widget.view != null) {
                            if (widget.selection == 3) {
                                text = this.writeEditText(encoder, field, widget, spec);
                                // An editable, required widget with empty text ends the whole
                                // write here. serialize then returns null, so the children already
                                // written are dropped.
                                if (widget.editable && TextUtils.isEmpty(text) && widget.required) {
                                    widget.view.isVisible();
                                    return false;
                                }
                            }
                            else if (widget.selection == 6) {
                                text = this.writeSelectText(encoder, field, widget);
                            }
                            else if (widget.selection == 4) {
                                text = this.writeValueByType(encoder, field, widget);
                                if (widget.editable && TextUtils.isEmpty(text) && widget.required) {
                                    widget.view.isVisible();
                                    return false;
                                }
                            }
                            else if (widget.selection == 35) {
                                text = this.writeLabelText(encoder, field, widget);
                            }
                            else if (widget.selection == 10) {
                                this.writeImage(encoder, field, widget);
                            }
                            else if (widget.selection == 11) {
                                this.writeImageData(encoder, field, widget);
                            }
                            else if (widget.selection == 9) {
                                this.writeCachedBytes(encoder, field, widget);
                            }
                            else if (widget.selection == 13) {
                                this.writeBitmapField(encoder, field, widget);
                            }
                            else if (widget.selection == 36) {
                                text = this.writeNamedValue(encoder, field, widget);
                            }
                            else if (widget.selection == 22 && widget.focusable) {
                                encoder.field(field, 0).setValue(widget.content);
                            }
                            else {
                                encoder.field(field, 0).setValue("null");
                            }
                            // Mirrors the sent text into the settings map only for urls it already
                            // holds. Multi-choice values are stored with ";" in place of the
                            // "&#x3b;" separator that is sent.
                            if (text != null && widget.url != null) {
                                final HashMap<String, String> all = SettingsStore.getInstance(this.context).getValues();
                                if (all != null && all.containsKey(widget.url)) {
                                    String replace = text;
                                    // Example: a multi-choice value "0&#x3b;2" is sent as is but
                                    // stored as "0;2".
                                    if (widget.selection == 4 && widget.columnCount == 2) {
                                        replace = text.replace("&#x3b;", ";");
                                    }
                                    all.put(widget.url, replace);
                                }
                            }
                        }
                        else {
                            // A widget found without a view marks the result incomplete. Its child
                            // keeps only the key attribute and gets no value.
                            complete = false;
                        }
                    }
                    else if (spec.key != null && hashMap != null && hashMap.containsKey(spec.key)) {
                        // A map value of "%name%" is resolved through UserInfo. A null map value
                        // leaves text as "".
                        final String resolveTemplate = this.resolveTemplate(hashMap.get(spec.key));
                        if (resolveTemplate != null) {
                            text = resolveTemplate;
                        }
                        encoder.field(field, 0).setValue(text);
                    }
                    else if (spec.key != null && SettingsStore.getInstance(this.context).lookup(spec.key) != null) {
                        // SettingsStore is asked twice for the same key. The first call picks the
                        // branch and the second supplies the value.
                        final String lookup = SettingsStore.getInstance(this.context).lookup(spec.key);
                        if (lookup != null) {
                            text = lookup;
                        }
                        encoder.field(field, 0).setValue(text);
                    }
                    else {
                        encoder.field(field, 0).setValue("null");
                    }
                }
                // newLine adds a "T" child under the spec's child whatever value branch ran. A
                // spec that ended the write early gets none.
                if (spec.newLine) {
                    encoder.field(encoder.child(field, 33, 0), 0).setValue("T");
                }
            }
        }
        else {
            complete = true;
        }
        return complete;
    }
    
    /**
     * Encodes as JPEG and retries at lower quality while the result is larger than
     * AppConfig.maxFileSize. Each retry divides the quality by the factor and raises the factor by
     * 0.01. For example, 80 with 1.1 gives 72, then 64 (72 / 1.11). It stops when compress reports
     * failure, the size fits or the quality is 0. A null bitmap returns the passed array unchanged, which lets a
     * caller fall back to raw bytes.
     */
    private byte[] compressBitmap(final Bitmap bitmap, byte[] array, final int quality, final float factor) {
        if (bitmap != null) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final boolean compress = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            // The stream's bytes replace the passed array even when compress reports failure, so
            // that call returns whatever the stream holds.
            array = byteArrayOutputStream.toByteArray();
            // lower the quality step by step until the data fits
            if (compress && array.length > AppConfig.maxFileSize && quality > 0) {
                // The int cast floors the quality. Example: quality 1 with factor 1.2 gives 0.
                // That call still encodes at 0, and the recursion stops after it whatever the
                // size.
                return this.compressBitmap(bitmap, array, (int)(quality / factor), factor + 0.01f);
            }
        }
        return array;
    }
    
    /**
     * A TextElement gives its text and an ImageElement gives its source. Any other view sends "".
     */
    private String writeSelectText(final Encoder encoder, final Compound compound, final WidgetModel widgetModel) throws AccessException {
        String text = "";
        if (widgetModel.view instanceof TextElement) {
            text = ((TextElement)widgetModel.view).getText();
        }
        else if (widgetModel.view instanceof ImageElement) {
            text = ((ImageElement)widgetModel.view).getSource();
        }
        encoder.field(compound, 0).setValue(text);
        return text;
    }
    
    /**
     * Joins the checked boxes of every group under the widget's url with "&#x3b;", and builds a
     * parallel type list joined with ",". Boxes tagged SELECTALL are skipped. For enabled widgets
     * each entry is its index across all groups, so boxes 0 and 2 of the first group give
     * "0&#x3b;2" with types "0,0". Unlike the radio walk, this one does not stop at the first
     * group.
     */
    private String collectCheckedValues(final WidgetModel widgetModel) {
        final StringBuffer values = new StringBuffer();
        final StringBuffer types = new StringBuffer();
        // pageState is used without a null check. writeFields only reaches here through a widget
        // found in the document, which requires a non-null pageState.
        final Vector<OptionItem> group = this.session.pageState.checkGroups.get(widgetModel.url);
        if (group != null) {
            int i = 0;
            while (i < group.size()) {
                final WidgetModel widget = group.elementAt(i).widget;
                if (widget.view != null) {
                    if (widget.view instanceof CheckGroup) {
                        final ArrayList<CheckBox> checkBoxes = ((CheckGroup)widget.view).getCheckBoxes();
                        for (int j = 0; j < checkBoxes.size(); j++) {
                            final CheckBox checkBox = checkBoxes.get(j);
                            // The tag is compared as a String, so a SELECTALL box is left out of
                            // both the values and the types.
                            if ((checkBox.getTag() == null || !((String)checkBox.getTag()).equals("SELECTALL")) && checkBox.isChecked()) {
                                if (values.length() != 0) {
                                    values.append("&#x3b;");
                                    types.append(",");
                                }
                                // i is the index of this group's first item, so i + j numbers
                                // boxes across all groups of the url.
                                if (widget.enabled) {
                                    values.append(i + j);
                                    types.append("0");
                                }
                                else {
                                    // An option with neither value nor label adds nothing after
                                    // the separator that was already written for it.
                                    final OptionItem optionItem = widget.events.elementAt(j);
                                    if (optionItem.value != null) {
                                        values.append(optionItem.value);
                                        types.append("1");
                                    }
                                    else if (optionItem.label != null) {
                                        values.append(optionItem.label);
                                        types.append("2");
                                    }
                                }
                            }
                        }
                    }
                    else if (widget.view instanceof CheckableFieldView) {
                        final CheckableFieldView checkableFieldView = (CheckableFieldView)widget.view;
                        // Switch-style fields read their SwitchCompat toggles with the same skip,
                        // separator and type rules as check boxes.
                        if (checkableFieldView.isSwitchStyle()) {
                            final ArrayList<android.support.v7.widget.SwitchCompat> switches = checkableFieldView.getSwitches();
                            for (int j = 0; j < switches.size(); j++) {
                                final android.support.v7.widget.SwitchCompat toggle = switches.get(j);
                                if ((toggle.getTag() == null || !((String)toggle.getTag()).equals("SELECTALL")) && toggle.isChecked()) {
                                    if (values.length() != 0) {
                                        values.append("&#x3b;");
                                        types.append(",");
                                    }
                                    if (widget.enabled) {
                                        values.append(i + j);
                                        types.append("0");
                                    }
                                    else {
                                        final OptionItem optionItem = widget.events.elementAt(j);
                                        if (optionItem.value != null) {
                                            values.append(optionItem.value);
                                            types.append("1");
                                        }
                                        else if (optionItem.label != null) {
                                            values.append(optionItem.label);
                                            types.append("2");
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // Fields that are not switch-style read plain check boxes, the same
                            // way as a CheckGroup.
                            final ArrayList<CheckBox> checkBoxes = checkableFieldView.getCheckBoxes();
                            for (int j = 0; j < checkBoxes.size(); j++) {
                                final CheckBox checkBox = checkBoxes.get(j);
                                if ((checkBox.getTag() == null || !((String)checkBox.getTag()).equals("SELECTALL")) && checkBox.isChecked()) {
                                    if (values.length() != 0) {
                                        values.append("&#x3b;");
                                        types.append(",");
                                    }
                                    if (widget.enabled) {
                                        values.append(i + j);
                                        types.append("0");
                                    }
                                    else {
                                        final OptionItem optionItem = widget.events.elementAt(j);
                                        if (optionItem.value != null) {
                                            values.append(optionItem.value);
                                            types.append("1");
                                        }
                                        else if (optionItem.label != null) {
                                            values.append(optionItem.label);
                                            types.append("2");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Steps by this widget's option count, like the radio walk, but it keeps going
                // through every group.
                i = i + (widget.events.size() - 1) + 1;
            }
        }
        // The joined types are saved only for urls SettingsStore already knows. When nothing is
        // checked, the saved types are an empty string.
        if (SettingsStore.getInstance(this.context).lookup(widgetModel.url) != null) {
            SettingsStore.getInstance(this.context).saveValueType(widgetModel.url, types.toString());
        }
        return values.toString();
    }
    
    /**
     * Only a SearchableListWidget gives a selected value. Other views send "".
     */
    private String writeLabelText(final Encoder encoder, final Compound compound, final WidgetModel widgetModel) throws AccessException {
        String selectedValue = "";
        if (widgetModel.view instanceof SearchableListWidget) {
            selectedValue = ((SearchableListWidget)widgetModel.view).getSelectedValue();
        }
        encoder.field(compound, 0).setValue(selectedValue);
        return selectedValue;
    }
    
    /**
     * An enabled spinner sends its selected position as text, such as "2". Otherwise it sends that
     * option's value or label with type "1" or "2". The type defaults to "0", so an option with
     * neither value nor label returns null with type "0".
     */
    private String singleChoiceValue(final WidgetModel widgetModel) {
        final SpinnerField spinnerField = (SpinnerField)widgetModel.view;
        String value = null;
        String valueType = "0";
        if (widgetModel.enabled) {
            value = Integer.valueOf(spinnerField.getSelectedPosition()).toString();
        }
        else {
            final OptionItem optionItem = widgetModel.events.elementAt(spinnerField.getSelectedPosition());
            if (optionItem.value != null) {
                value = optionItem.value;
                valueType = "1";
            }
            else if (optionItem.label != null) {
                value = optionItem.label;
                valueType = "2";
            }
        }
        if (SettingsStore.getInstance(this.context).lookup(widgetModel.url) != null) {
            SettingsStore.getInstance(this.context).saveValueType(widgetModel.url, valueType);
        }
        return value;
    }
    
    /**
     * Reads the spinner the same way as singleChoiceValue: the position when enabled, otherwise
     * the option's value or label. The type is saved only for urls SettingsStore knows.
     */
    private String selectIndexValue(final WidgetModel widgetModel) {
        final SpinnerField selectBox = (SpinnerField)widgetModel.view;
        String value = null;
        String valueType = "0";
        if (widgetModel.enabled) {
            value = Integer.valueOf(selectBox.getSelectedPosition()).toString();
        }
        else {
            final OptionItem optionItem = widgetModel.events.elementAt(selectBox.getSelectedPosition());
            if (optionItem.value != null) {
                value = optionItem.value;
                valueType = "1";
            }
            else if (optionItem.label != null) {
                value = optionItem.label;
                valueType = "2";
            }
        }
        if (SettingsStore.getInstance(this.context).lookup(widgetModel.url) != null) {
            SettingsStore.getInstance(this.context).saveValueType(widgetModel.url, valueType);
        }
        return value;
    }
    
    /**
     * Only image widget views are encoded. The passed array is null, so a missing bitmap sends
     * null bytes. Other views leave the child without a value.
     */
    private void writeImage(final Encoder encoder, final Compound compound, final WidgetModel widgetModel) throws AccessException {
        if (widgetModel.view instanceof ImageWidgetView || widgetModel.view instanceof ClickableImageView) {
            final byte[] compressBitmap = this.compressBitmap(widgetModel.bitmap, null, AppConfig.imageQuality, AppConfig.scaleFactor);
            encoder.field(compound, 0).setBytes(compressBitmap);
        }
    }
    
    /**
     * Selection 11 uses the same JPEG path as writeImage: the widget's bitmap at the configured
     * quality and factor.
     */
    private void writeImageData(final Encoder encoder, final Compound compound, final WidgetModel widgetModel) throws AccessException {
        if (widgetModel.view instanceof ImageWidgetView || widgetModel.view instanceof ClickableImageView) {
            final byte[] compressBitmap = this.compressBitmap(widgetModel.bitmap, null, AppConfig.imageQuality, AppConfig.scaleFactor);
            encoder.field(compound, 0).setBytes(compressBitmap);
        }
    }
    
    /**
     * Sends the bytes waiting in DelayedLauncher and then clears them, so a second serialize sends
     * null unless new data arrives. Views that are not image widgets leave the pending data in
     * place.
     */
    private void writeCachedBytes(final Encoder encoder, final Compound compound, final WidgetModel widgetModel) throws AccessException {
        byte[] pendingData = null;
        if (widgetModel.view instanceof ImageWidgetView || widgetModel.view instanceof ClickableImageView) {
            if (DelayedLauncher.pendingData != null) {
                pendingData = DelayedLauncher.pendingData;
            }
            else {
                pendingData = null;
            }
            encoder.field(compound, 0).setBytes(pendingData);
            DelayedLauncher.pendingData = null;
        }
    }
    
    /**
     * Sources are tried in order. First comes the model's imageData, but only when pending data
     * exists and the pending widget equals this model. Then come the secondary bitmap and the main
     * bitmap. The pending data and widget are cleared after the write for every view type,
     * including views that wrote nothing from them.
     */
    private void writeBitmapField(final Encoder encoder, final Compound compound, final WidgetModel widgetModel) throws AccessException {
        byte[] compressBitmap = null;
        if (widgetModel.view instanceof ImageElementView || widgetModel.view instanceof ImageElement) {
            if (widgetModel.imageData != null && DelayedLauncher.pendingData != null && DelayedLauncher.pendingWidget != null && DelayedLauncher.pendingWidget.equals(widgetModel)) {
                final byte[] imageData = widgetModel.imageData;
                // BitmapFactory.decodeByteArray returns null for bytes it cannot decode.
                // compressBitmap then returns the raw imageData, which is sent unchanged.
                compressBitmap = this.compressBitmap(BitmapFactory.decodeByteArray(widgetModel.imageData, 0, widgetModel.imageData.length), imageData, AppConfig.imageQuality, AppConfig.scaleFactor);
            }
            else if (widgetModel.secondaryBitmap != null) {
                compressBitmap = this.compressBitmap(widgetModel.secondaryBitmap, null, AppConfig.imageQuality, AppConfig.scaleFactor);
            }
            else if (widgetModel.bitmap != null) {
                compressBitmap = this.compressBitmap(widgetModel.bitmap, null, AppConfig.imageQuality, AppConfig.scaleFactor);
            }
            else {
                compressBitmap = null;
            }
        }
        encoder.field(compound, 0).setBytes(compressBitmap);
        DelayedLauncher.pendingData = null;
        DelayedLauncher.pendingWidget = null;
    }
    
    /**
     * Sends the model's checksum bytes once and clears them. serialize reuses this for the
     * inter-app payload by building a temporary model with selection 28.
     */
    private void writeRawBytes(final Encoder encoder, final Compound compound, final WidgetModel widgetModel) throws AccessException {
        byte[] checksum = null;
        if (widgetModel.selection == 28 && widgetModel.checksum != null) {
            checksum = widgetModel.checksum;
        }
        encoder.field(compound, 0).setBytes(checksum);
        widgetModel.checksum = null;
    }
    
    /**
     * columnCount picks the reader: 3 or 4 read radio groups, 2 reads check groups or checkable
     * fields, and 1 reads a spinner. Any other count, or a view of the wrong type, sends "". A
     * null result is sent as "". writeFields then uses the returned text for its required check.
     */
    private String writeValueByType(final Encoder encoder, final Compound compound, final WidgetModel widgetModel) throws AccessException {
        String value;
        if (widgetModel.columnCount != 4 && widgetModel.columnCount != 3) {
            if (widgetModel.columnCount == 2) {
                if (widgetModel.view instanceof CheckGroup || widgetModel.view instanceof CheckableFieldView) {
                    value = this.collectCheckedValues(widgetModel);
                }
                else {
                    value = "";
                }
            }
            else if (widgetModel.columnCount == 1) {
                if (widgetModel.view instanceof SpinnerField) {
                    value = this.singleChoiceValue(widgetModel);
                }
                else if (widgetModel.view instanceof SpinnerField) {
                    value = this.selectIndexValue(widgetModel);
                }
                else {
                    value = "";
                }
            }
            else {
                value = "";
            }
        }
        else if (widgetModel.view instanceof RadioGroupWidget || widgetModel.view instanceof RadioGroupView) {
            value = this.readRadioChoice(widgetModel);
        }
        else {
            value = "";
        }
        if (value == null) {
            value = "";
        }
        encoder.field(compound, 0).setValue(value);
        return value;
    }
    
    /**
     * Sends the value of a ContainerItem's content. Other views send "".
     */
    private String writeNamedValue(final Encoder encoder, final Compound compound, final WidgetModel widgetModel) throws AccessException {
        String value = "";
        if (widgetModel.view instanceof ContainerItem) {
            value = ((ContainerItem)widgetModel.view).getContent().getValue();
        }
        encoder.field(compound, 0).setValue(value);
        return value;
    }
    
    /**
     * Writes the root child 8 and, under it, child 7, which holds everything else. The order is:
     * session header, device data, capability mask, inter-app entry, optional key and nonce,
     * timestamp, then the spec fields. Along the way it sets DrawableUtils.secureServer and clears
     * the inter-app state, and these changes remain even if the method later returns null.
     */
    public byte[] serialize(final HashMap<String, String> hashMap) {
        float scale;
        try {
            final Encoder encoder = new Encoder();
            Compound compound = encoder.child(null, 8, 0);
            compound = encoder.child(compound, 7, 0);
            // Token and key bytes go in as attributes of child 7, not as children. Each is added
            // only when present.
            if (this.session.tokenBytes != null) {
                encoder.attribute(compound, 6, 0).setBytes(this.session.tokenBytes, 0);
            }
            if (this.session.keyBytes != null) {
                encoder.attribute(compound, 14, 0).setBytes(this.session.keyBytes, 0);
            }
            if (this.session.appTitle != null) {
                encoder.field(encoder.child(compound, 15, 0), 0).setValue(this.session.appTitle);
            }
            if (this.session.serverUrl != null) {
                encoder.field(encoder.child(compound, 27, 1), 1).setValue(this.session.serverUrl);
            }
            if (this.session.deviceLocale != null) {
                encoder.field(encoder.child(compound, 39, 1), 1).setValue(this.session.deviceLocale);
            }
            // these packages always report unscaled sizes
            try {
                final String packageName = this.context.getPackageName();
                // The scale stays 1 for a fixed list of package names, for a null package name,
                // and when reading the package or the scale throws.
                if (packageName != null && !packageName.equals("com.example.partnerone") && !packageName.equals("com.example.partnertwo") && !packageName.equals("com.example.partnerthree") && !packageName.equals("com.example.partnerthreetest") && !packageName.equals("com.example.partnertwo2") && !packageName.equals("com.example.partnerfour") && !packageName.equals("com.example.partnerfive")) {
                    scale = this.session.device.getScale();
                }
                else {
                    scale = 1.0f;
                }
            }
            catch (Exception ex) {
                scale = 1.0f;
            }
            // Width and height are sent only together with the device label, as attributes of the
            // same child.
            if (this.session.device.getLabel() != null) {
                final Compound child = encoder.child(compound, 30, 0);
                // Sizes are divided by the scale and truncated. Example: width 1080 at scale 1.5
                // sends "720", and at scale 1 it sends "1080".
                encoder.setAttributeValue(encoder.attribute(child, 38, 0), Integer.toString((int)(this.session.device.getWidth() / scale)), 0);
                encoder.setAttributeValue(encoder.attribute(child, 39, 0), Integer.toString((int)(this.session.device.getHeight() / scale)), 0);
                encoder.field(child, 0).setValue(this.session.device.getLabel());
            }
            // The device count is sent only when it is positive.
            if (this.session.device.getCount() > 0) {
                encoder.field(encoder.child(compound, 40, 0), 0).setValue(Integer.toString(this.session.device.getCount()));
            }
            if (this.session.device.getTitle() != null) {
                encoder.field(encoder.child(compound, 29, 0), 0).setValue(this.session.device.getTitle());
            }
            // The flag is set from whether the "secureserverurl" setting exists. writeEditText
            // reads it later in this call, so this must run before writeFields.
            if (AppSettings.getInstance(this.context).getProperty("secureserverurl") != null) {
                DrawableUtils.secureServer = true;
            }
            else {
                DrawableUtils.secureServer = false;
            }
            // Login mode 1 sets bits 0x40 and 0x80 together through 0xC0.
            final boolean signInAsked = UserInfo.getLoginMode(this.context) == 1;
            // capability bit mask sent to the server
            int n;
            if (DrawableUtils.secureServer) {
                n = 1;
            }
            else {
                n = 0;
            }
            // Each condition ORs in its own bit. Example: a secure server, debug mode and a
            // logged-in user give 1 | 0x2 | 0x200 = 515, sent as "515".
            int n2 = n;
            if (DrawableUtils.debugMode) {
                n2 = (n | 0x2);
            }
            int n3 = n2;
            if (DrawableUtils.testMode) {
                n3 = (n2 | 0x4);
            }
            int n4 = n3;
            if (signInAsked) {
                n4 = (n3 | 0xC0);
            }
            int n5 = n4;
            if (AppContext.getInstance(this.context).getConfig().isEnabled()) {
                n5 = (n4 | 0x100);
            }
            int n6 = n5;
            if (UserInfo.isLoggedIn(this.context)) {
                n6 = (n5 | 0x200);
            }
            int n7 = n6;
            if (UserInfo.getCurrentUser() != null) {
                n7 = (n6 | 0x800);
            }
            int n8 = n7;
            // Bit 0x1000 requires both debug mode and the fast path. Fast path alone adds nothing.
            if (DrawableUtils.debugMode) {
                n8 = n7;
                if (DrawableUtils.isFastPath()) {
                    n8 = (n7 | 0x1000);
                }
            }
            int n9 = n8;
            if (AppSettings.getInstance(this.context).isExtraEnabled()) {
                n9 = (n8 | 0x2000);
            }
            // When no bit is set, the mask child is left out entirely rather than sent as "0".
            if (n9 > 0) {
                encoder.field(encoder.child(compound, 42, 0), 0).setValue(Integer.toString(n9));
            }
            if (this.session.hasIntro) {
                encoder.field(encoder.child(compound, 32, 0), 0).setValue("T");
            }
            // The inter-app entry is sent only when interApp is enabled, pending and has a
            // payload. It is written as a spec-style child keyed "interapp" before the spec
            // children. The payload is turned into bytes with the platform default charset and
            // then cleared, so it goes out once.
            if (DrawableUtils.interAppEnabled && DrawableUtils.interAppPending && DrawableUtils.interAppPayload != null) {
                final Compound entry = encoder.child(compound, 13, 0);
                encoder.setAttributeValue(encoder.attribute(entry, 21, 0), "interapp", 0);
                final WidgetModel widgetModel = new WidgetModel(1.0f);
                widgetModel.selection = 28;
                widgetModel.url = "interapp";
                widgetModel.checksum = DrawableUtils.interAppPayload.getBytes();
                this.writeRawBytes(encoder, entry, widgetModel);
                DrawableUtils.interAppPending = false;
                DrawableUtils.interAppPayload = null;
            }
            // The secret key and nonce are joined with "." and sent only when appType is neither
            // 13 nor 17, the cipher mode is 0 and both values are non-empty.
            if (this.session.appType != 13 && this.session.appType != 17 && AppSettings.getInstance(this.context).getCipherMode() == 0 && !TextUtils.isEmpty(Cookie.getSecretKey()) && !TextUtils.isEmpty(Cookie.getNonce())) {
                encoder.field(encoder.child(compound, 53, 1), 1).setValue(Cookie.getSecretKey() + "." + Cookie.getNonce());
            }
            // The current time in milliseconds is sent on every request.
            encoder.field(encoder.child(compound, 54, 1), 1).setValue(Long.toString(System.currentTimeMillis()));
            // The spec fields are written last. If any required value is missing, the whole body,
            // header included, is discarded and null is returned.
            if (!this.writeFields(encoder, compound, hashMap)) {
                return null;
            }
            return encoder.toBytes();
        }
        catch (AccessException ex2) {
            // Any AccessException from the encoder or a helper gives null. Other runtime
            // exceptions are not caught here and reach the caller.
            return null;
        }
    }
}
