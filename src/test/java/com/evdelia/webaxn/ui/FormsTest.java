package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.ViewModel;
import unnamed.WidgetModel;

/** Issue 6: filling and sending a page, going back, the menu, swipes, resume, links and other answers. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    private final Pages app = new Pages();
    private WebAxnActivity activity;

    public FormsTest() throws Exception {
    }

    @After
    public void stop() {
        app.stop();
    }

    private ViewModel page() {
        return activity.getPageManager().getPageContext() == null ? null
                : activity.getPageManager().getPageContext().currentScreen.getDocument();
    }

    private void waitForPage(String name) throws InterruptedException {
        Pages.waitUntil(() -> page() != null && name.equals(page().name));
        assertEquals(name, page().name);
    }

    /** Starts the app and opens the form page from the first one. */
    private void openForm() throws Exception {
        activity = app.start();
        waitForPage("StartAppln_Req");
        activity.getPageManager().requestPage("FormsEntry_Req", false, false);
        waitForPage("FormsEntry_Req");
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        Pages.texts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private BaseElement element(String name) {
        for (WidgetModel model : page().fields) {
            if (name.equals(model.name)) {
                return model.view;
            }
        }
        return null;
    }

    @Test
    public void aFilledFormIsSentAndTheAnswerShowsItsValuesAnEmptyRequiredFieldSendsNothing() throws Exception {
        openForm();
        int sent = app.requests.size();
        element("send").getView().performClick();
        Pages.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(sent, app.requests.size());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please fill in your name.", shadowOf(alert).getMessage());
        alert.dismiss();

        ((InputElement) element("name")).setValue("Ada");
        ((CheckGroup) element("colours")).getCheckBoxes().get(0).setChecked(true);
        ((CheckGroup) element("colours")).getCheckBoxes().get(2).setChecked(true);
        ((RadioButton) ((RadioGroupWidget) element("size")).getChildAt(1)).setChecked(true);
        ((Spinner) ((SpinnerField) element("city")).getView()).setSelection(1);
        element("send").getView().performClick();
        waitForPage("FormsSent_Req");
        // Choices of a group the page leaves disabled go as their option values.
        assertEquals(List.of("Name Ada", "Colours red&#x3b;blue", "Size large", "City Abuja", "Photo shirt.png"), texts());
    }
}
