/*
 * Reads the latest Wi-Fi scan results, joins their SSIDs, writes the list into a widget or
 * variable named in the command, and then runs an optional action. All state is static: each call
 * overwrites the page fields. The delimiter, text and action also carry over from an earlier call
 * when a new command omits them.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.evdelia.webaxn.ui.InputElement;

import java.util.List;

import unnamed.AppBundle;
import unnamed.ElementGroup;
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.WidgetModel;

public class WifiScanner {
    /* Scans available wifi networks and returns their SSIDs joined by the given delimiter */

    private static String delimiter;

    public static String text;
    public static String action;
    private static PageLoader pageOwner;
    private static WidgetModel currentPage;
    private static FrameState currentDescriptor;
    private static AppBundle pageList;
    public static FormController pageManager;

    public static String scanWifi(Context context, PageLoader pageOwner,
                                  AppBundle pageList, FormController pageManager,
                                  String command, WidgetModel currentPage, FrameState currentDescriptor) {
        String networks = null;

        WifiScanner.pageOwner = pageOwner;
        WifiScanner.currentPage = currentPage;
        WifiScanner.currentDescriptor = currentDescriptor;
        WifiScanner.pageList = pageList;
        WifiScanner.pageManager = pageManager;

        // The command holds key=value pairs split on "&". For text and action the first and last
        // characters are dropped, so text=$field$ gives "field". The delimiter is kept whole after
        // trimming.
        String[] parts = command.split("&");
        String[] subparts;
        for (int i = 0; i < parts.length; i++) {
            subparts = parts[i].split("=");
            if (subparts.length > 1) {
                if (subparts[0].trim().equalsIgnoreCase("delimiter")) {
                    delimiter = subparts[1].trim().substring(0, subparts[1].trim().length());
                } else if (subparts[0].trim().equalsIgnoreCase("text")) {
                    text = subparts[1].trim().substring(1, subparts[1].trim().length() - 1);
                } else if (subparts[0].trim().equalsIgnoreCase("action")) {
                    action = subparts[1].trim().substring(1, subparts[1].trim().length() - 1);
                }
            }
        }

        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Reads the results of the last completed scan; no new scan is started here.
        List<ScanResult> networkList = wifiMan.getScanResults();
        if (networkList != null && networkList.size() > 0) {
            networks = "";
            for (ScanResult network : networkList) {
                // A network that throws while appending is skipped.
                try {
                    networks += network.SSID;
                    if (delimiter != null) {
                        networks += delimiter;
                    }
                } catch (Exception e) {
                }
            }
            // This removes the trailing delimiter. For example, with "," the string "A,B,"
            // becomes "A,B".
            if (delimiter != null)
                networks = networks.substring(0, networks.length() - delimiter.length());
            if (text != null) {
                WidgetModel textWidget = pageManager.getDocument().findWidget(text, null);
                // A widget name takes precedence over a variable. A variable is written only if
                // already declared, and a widget is filled only if its view is an InputElement.
                if (textWidget == null) {
                    if ((pageManager.getDocument().variables != null) && pageManager.getDocument().variables.containsKey(text)) {
                        pageManager.getDocument().setVariable(text, networks);
                    }
                } else {
                    if (textWidget.view != null) {
                        if (textWidget.view instanceof InputElement) {
                            ((InputElement) textWidget.view).setText(networks);
                        }
                    }
                }
            }
        } else {
            // With no results the method returns null, yet the action below still runs.
            Toast.makeText(context, "No results. Check wireless is on", Toast.LENGTH_SHORT).show();
        }
        // A locally handled action stops here. Otherwise the resolved element group is appended,
        // and the page name comes from the current page, else the descriptor. dispatch runs
        // whatever loadAction returns.
        if (action != null) {
            if (!pageOwner.handleLocalAction(action, false, WifiScanner.currentPage,
                    WifiScanner.currentDescriptor, pageList, pageManager)) {
                String pageName = null;

                if (WifiScanner.currentPage != null)
                    pageName = WifiScanner.currentPage.key;
                else if (WifiScanner.currentDescriptor != null)
                    pageName = WifiScanner.currentDescriptor.key;

                ElementGroup actionSrc = DrawableUtils.resolveElementGroup(action,
                        pageList.getItems());
                if (actionSrc != null)
                    pageList.addItem(actionSrc);
                pageOwner.loadAction(action, false, false, pageList,
                        false, false, pageName, pageManager);
                pageOwner.dispatch();
            }
        }
        return networks;
    }
}
