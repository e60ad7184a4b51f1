package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.evdelia.webaxn.utils.AppSettings;

import unnamed.TextStyle;
import unnamed.WidgetModel;

@RunWith(RobolectricTestRunner.class)
public class InputElementTest {

    private InputElement field(Widgets w, WidgetModel model) {
        InputElement field = w.attach(new InputElement(w.activity, model, w.bounds));
        field.onAttached();
        field.bindData(model);
        return field;
    }

    @Test
    public void aTextFieldShowsItsValueAndHintTakesTypingAndReportsFocus() {
        Widgets w = new Widgets();
        WidgetModel model = w.model(null);
        model.name = "msisdn";
        model.value = "0803";
        model.placeholder = "Phone number";
        InputElement field = field(w, model);

        EditText shown = (EditText) w.page.getChildAt(0);
        assertEquals("0803", shown.getText().toString());
        assertEquals("Phone number", shown.getHint().toString());
        shown.requestFocus();
        assertEquals(List.of("focus msisdn"), w.told);
        shown.setText("08031234567");
        assertEquals("08031234567", field.getValue());
        field.setCursorPosition(4);
        assertEquals(4, shown.getSelectionStart());
    }

    @Test
    public void aRequiredEmptyFieldSaysSoAndStateLooksComeFromTheModel() {
        Widgets w = new Widgets();
        WidgetModel model = w.model(null);
        model.required = true;
        model.validator = new TextStyle(w.activity, 1.0f);
        model.validator.setBackgroundColor(0xFFFFE0E0);
        InputElement field = field(w, model);
        AppSettings.getInstance(w.activity).setProperty("msg.empty", "Please fill in this field");

        assertFalse(field.isVisible());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please fill in this field", shadowOf(alert).getMessage().toString());
        field.setFieldState(WidgetModel.FieldState.ERROR, null);
        assertEquals(0xFFFFE0E0, ((ColorDrawable) field.getView().getBackground()).getColor());
        field.setIcon(3, new ColorDrawable(0xFF000000));
        field.setIcon(5, null);
        assertNull(((EditText) field.getView()).getCompoundDrawablesRelative()[2]);
        field.setValue("42");
        assertTrue(field.isVisible());
    }
}
