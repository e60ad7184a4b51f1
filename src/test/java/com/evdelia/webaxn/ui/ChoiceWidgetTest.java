/*
 * Drives the check group, both radio group views, the drop-down and the switch-style check view
 * under Robolectric, each built from a WidgetModel whose events list holds the options. Each test
 * attaches a widget through a fresh Widgets helper and runs its attach, bind and enable steps in
 * order. It then clicks or selects, and compares w.told, the list of reports the widget sent, with
 * the expected strings. Restore modes go into SettingsStore before a restore call: mode 1 matches
 * option keys and mode 2 option labels.
 */
package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.SettingsStore;
import unnamed.WidgetModel;

/** Check group, radio groups and drop-down: what they show and what the page is told. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceWidgetTest {

    /**
     * Adds three options keyed data, sms and voice at indices 0 to 2; tests insert more by index,
     * which shifts these. The url doubles as the SettingsStore key for the restore mode.
     */
    private static WidgetModel options(Widgets w, String url) {
        WidgetModel model = w.model(null);
        model.url = url;
        model.events.add(Widgets.option("data", "Data bundle"));
        model.events.add(Widgets.option("sms", "SMS bundle"));
        model.events.add(Widgets.option("voice", "Voice bundle"));
        return model;
    }

    @Test
    public void aCheckGroupReportsEachTickAndItsSelectAllBox() {
        Widgets w = new Widgets();
        WidgetModel model = options(w, "extras");
        // Select-all goes in at 0, then a keyless, labelless option at 3, giving All, data, sms,
        // blank, voice. Check boxes follow these indices one for one, so box 2 is SMS.
        model.events.add(0, Widgets.option("SELECTALL", "All"));
        model.events.add(3, Widgets.option(null, null));
        model.autoSize = false;
        CheckGroup group = w.attach(new CheckGroup(w.activity, model, w.bounds));
        group.onAttached();
        group.onBind(null, w.bounds);
        group.bindData(model);
        group.enable();

        List<CheckBox> boxes = group.getCheckBoxes();
        assertEquals("SMS bundle", boxes.get(2).getText().toString());
        // A tick on an ordinary box reports a change first and then the option's key.
        boxes.get(2).performClick();
        assertEquals(List.of("changed", "value sms"), w.told);
        w.told.clear();
        // Box 0 is select-all: its tick sets both the by-user and value flags and reports its own
        // key like any other box.
        boxes.get(0).performClick();
        assertTrue(group.checkedByUser && group.checkedValue);
        assertEquals(List.of("changed", "value SELECTALL"), w.told);
        // Found by key or label past an option that has neither.
        assertTrue(group.checkItem("voice", "1") && group.checkItem("Voice bundle", "2"));
    }

    @Test
    public void aLongSwitchGroupBuiltDisabledReportsALateSwitchFoundByKeyOnceEnabled() {
        Widgets w = new Widgets();
        WidgetModel model = options(w, "alerts");
        // Twenty blank options pushed to the front leave data, sms and voice at 20, 21 and 22, so
        // the key lookup has to walk past them.
        for (int i = 0; i < 20; i++) {
            model.events.add(0, Widgets.option(null, null));
        }
        model.retryCount = 1;
        model.autoSize = false;
        CheckGroup group = w.attach(new CheckGroup(w.activity, model, w.bounds));
        group.onAttached();
        group.onBind(null, w.bounds);
        // bindData is never called here, and checkItem after enable reports only the key, with no
        // change notice before it.
        group.enable();
        assertTrue(group.checkItem("voice", "1"));
        assertEquals(List.of("value voice"), w.told);
    }

    @Test
    public void radioGroupsRestoreTheStoredChoiceByKeyOrLabelAndReportANewOne() {
        Widgets w = new Widgets();
        WidgetModel model = options(w, "bundle");
        model.cornerRadius = 0.4f;
        SettingsStore.getInstance(w.activity).saveValueType("bundle", "1");
        RadioGroupWidget radios = w.attach(new RadioGroupWidget(w.activity, model, w.bounds));
        radios.onAttached();
        radios.onBind(null, w.bounds);
        radios.bindData(model);

        assertTrue(radios.selectByValue("sms"));
        assertTrue(((RadioButton) radios.getChildAt(1)).isChecked());
        assertEquals("Voice bundle", ((TextView) radios.getChildAt(2)).getText().toString());
        assertFalse(radios.isVisible());
        // Clearing drops whatever binding and restoring reported, so the click below is judged on
        // its own.
        w.told.clear();
        radios.getChildAt(2).performClick();
        assertEquals(List.of("changed", "value voice"), w.told);
        // Index 2 of the compound drawables is the right-hand one; the unchecked first button has
        // none there.
        assertNull(((RadioButton) radios.getChildAt(0)).getCompoundDrawables()[2]);
        assertEquals("voice", radios.getCheckedValue());

        // The absolute-layout twin restores by label in mode 2.
        SettingsStore.getInstance(w.activity).saveValueType("bundle", "2");
        // Built from a page name and a WidgetNode rather than bounds, and given its AbsoluteLayout
        // container before onAttached.
        RadioGroupView twin = w.attach(new RadioGroupView(w.activity, "page", model, new WidgetNode(w.activity)));
        twin.setContainer(w.absolute());
        twin.onAttached();
        assertTrue(twin.selectByKey("Data bundle"));
        assertTrue(((RadioButton) twin.getButton(0)).isChecked());
        twin.disable();
        // The disabled group's alpha is compared with the 0.4 placed in cornerRadius above.
        assertEquals(0.4f, twin.getRadioGroup().getAlpha(), 0f);
    }

    @Test
    public void aDropDownRestoresByKeyOrLabelAndReportsThePickedValue() {
        Widgets w = new Widgets();
        WidgetModel model = options(w, "pack");
        SpinnerField select = w.attach(new SpinnerField(w.activity, model, w.bounds));
        // One item per option, added by label before attaching; the adapter count of 3 below
        // checks this.
        for (int i = 0; i < model.events.size(); i++) {
            select.addItem(model.events.get(i).label);
        }
        select.onAttached();
        select.attachListeners();
        select.bindData(model);

        Spinner spinner = (Spinner) select.getView();
        assertEquals(3, spinner.getAdapter().getCount());
        // Mode 1 matches option keys and mode 2 labels, as the form stores them.
        SettingsStore.getInstance(w.activity).saveValueType("pack", "1");
        select.selectByValue("voice");
        assertEquals(2, select.getSelectedPosition());
        SettingsStore.getInstance(w.activity).saveValueType("pack", "2");
        select.selectByValue("SMS bundle");
        assertEquals(1, select.getSelectedPosition());

        // A Spinner delivers its selection callback only after layout and a looper pass, hence
        // layout and idle. Only value data arrives, so the two selectByValue calls above reported
        // nothing.
        spinner.setSelection(0);
        w.layout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("value data"), w.told);
    }

    @Test
    public void aSwitchGroupReportsEachSwitchItsSelectAllAndAnEmptyRequiredChoice() {
        Widgets w = new Widgets();
        WidgetModel model = options(w, "alerts");
        model.retryCount = 1;
        model.autoSize = false;
        // Select-all at 0 and a blank at 1 give All, blank, data, sms, voice, so switch 0 is
        // select-all.
        model.events.add(0, Widgets.option("SELECTALL", "All"));
        model.events.add(1, Widgets.option(null, null));
        AbsoluteLayout absolute = w.absolute();
        CheckableFieldView group = w.attach(new CheckableFieldView(w.activity, "page", model,
                new WidgetNode(w.activity), w.bounds, null));
        group.setContainer(absolute);
        // Width 480, height -2 (WRAP_CONTENT), placed at 0,0 in the absolute container.
        group.updateLayoutParams(new AbsoluteLayout.LayoutParams(480, -2, 0, 0));
        group.onAttached();
        group.bindData(model);
        group.enable();

        assertTrue(group.setCheckedByMode("voice", "1"));
        assertEquals(List.of("value voice"), w.told);
        // Switching select-all on sets both its flags and appends only a change notice after the
        // earlier voice report.
        group.getSwitches().get(0).setChecked(true);
        assertTrue(group.selectAllFlag && group.selectAllValue);
        assertEquals(List.of("value voice", "changed"), w.told);
        // The empty-choice message is set before isVisible, because the latest dialog after that
        // check is expected to carry this text.
        com.evdelia.webaxn.utils.AppSettings.getInstance(w.activity).setProperty("msg.empty", "Choose at least one");
        assertFalse(group.isVisible());
        assertEquals("Choose at least one", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
