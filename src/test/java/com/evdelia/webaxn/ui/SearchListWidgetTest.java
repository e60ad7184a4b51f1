package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.widgeconsumer.R;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.WidgetModel;

@RunWith(RobolectricTestRunner.class)
public class SearchListWidgetTest {

    private static void await(ListView list, int count) throws InterruptedException {
        for (int i = 0; i < 200 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aSearchListLoadsItsEntriesFiltersThemAsTheUserTypesAndReportsThePick() throws Exception {
        byte[] json = "{\"list\":[{\"id\":\"LOS\",\"name\":\"Lagos\"},{\"id\":\"ABV\",\"name\":\"Abuja\"},{\"id\":\"KAN\",\"name\":\"Kano\"}]}"
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cities", exchange -> {
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.start();
        try {
            Widgets w = new Widgets();
            WidgetModel model = w.model("city");
            model.key = "http://127.0.0.1:" + server.getAddress().getPort() + "/cities";
            WidgetNode node = new WidgetNode(w.activity);
            node.item = model;
            AbsoluteLayout absolute = w.absolute();
            SearchableListWidget search = w.attach(new SearchableListWidget(w.activity, model, node, null));
            search.setContainer(absolute);
            search.measureLayout(new AbsoluteLayout.LayoutParams(480, 400, 0, 0), w.bounds);
            search.onAttached();
            search.bindData(model);

            ListView list = search.getView().findViewById(R.id.list_view);
            await(list, 3);
            assertEquals(3, list.getAdapter().getCount());
            ((EditText) search.getView().findViewById(R.id.inputSearch)).setText("A");
            await(list, 2);
            ((EditText) search.getView().findViewById(R.id.inputSearch)).setText("ano");
            await(list, 1);
            TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.product_name);
            assertEquals("Kano", row.getText().toString());
            list.performItemClick(row, 0, 0);
            assertEquals(List.of("click city"), w.told);
            assertEquals("KAN", search.getSelectedValue());
        } finally {
            server.stop(0);
        }
    }
}
