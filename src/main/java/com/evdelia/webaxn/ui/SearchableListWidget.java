/*
 * Builds a list with a search box above it, inflated from one layout, and fills it from a JSON
 * document fetched in the background whenever model.key is non-empty. The constructor wires the
 * parts together. ItemLoadTask fills the shared items list off the UI thread and then hands it to
 * the FilterableListAdapter. Text typed in the search box is passed to the adapter's filter. A tap
 * records the picked entry's index in items, which getSelectedValue reads. The background comes
 * from a named drawable resource, from the passed bytes or from the template colour, with decoded
 * bitmaps kept in BitmapCache. measureLayout gives rootLayout its size and position, and
 * onAttached adds it to the container.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.evdelia.webaxn.transport.RequestDispatcher;
import com.evdelia.webaxn.utils.AppContext;
import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.BitmapCache;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.widgeconsumer.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.WidgetModel;

public class SearchableListWidget extends BaseElement {

    public int rowHeight;
    Spinner spinner;
    private WidgetNode config;
    private WidgetModel model;
    private FilterableListAdapter adapter;
    /**
     * The full, unfiltered entries: the load task fills this list, the adapter was built on this
     * same instance, and selectedIndex indexes into it.
     */
    private ArrayList<ListEntry> items = new ArrayList<ListEntry>();
    private EditText searchInput;

    private LinearLayout rootLayout;
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * Stays -1 until an entry is tapped, or if the tapped entry is no longer in items.
     */
    private int selectedIndex = -1;
    private Context hostContext;

    /**
     * Fallback size in pixels, used when the layout params carry no positive width or height.
     */
    private static int defaultWidth = 240;
    private static int defaultHeight = 240;

    /*****
     *
     * Constructor of Searchable List Widget
     */
    public SearchableListWidget(final Context context, WidgetModel model, WidgetNode config, final ActionContext actionContext) {
        super(context);

        // Density 2.0 gives 74, density 1.5 gives 55 (55.5 truncated), and any density below 1
        // gives 30.
        rowHeight = (1.0f > config.item.density) ? 30 : (int) (37.0f * config.item.density);

        hostContext = context;
        this.config = config;
        this.model = model;

        if (this.model.renderer != null) {
            this.model.renderer.setHeight(config.weight);
        }

        if (!TextUtils.isEmpty(this.model.key)) {

            // The fetch runs off the UI thread. AsyncTask delivers its result in onPostExecute on
            // the UI thread after this constructor has returned, so adapter and progressBar exist
            // by then.
            new ItemLoadTask().execute(this.model.key);
        }

        // layout inflater object to inflate the layout.
        LayoutInflater inflater = (LayoutInflater) hostContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so rootLayout has no layout params until measureLayout sets
        // them; applyLayoutParams and updateLayoutParams cast those params and need that call to
        // have run first.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.main_list, null);

        if (!TextUtils.isEmpty(this.model.language)) {
            rootLayout.setContentDescription(this.model.language);
        }

        if (this.model.dimension != null) {
            android.support.v4.view.ViewCompat.setElevation(rootLayout, this.model.dimension.getScale());
        }

        listView = (ListView) rootLayout.findViewById(R.id.list_view);
        // A transparent cache hint stops the ListView filling its area with a solid colour while
        // scrolling, so the rootLayout background stays visible.
        listView.setCacheColorHint(Color.TRANSPARENT);

        searchInput = (EditText) rootLayout.findViewById(R.id.inputSearch);
        progressBar = (ProgressBar) rootLayout.findViewById(R.id.listprogress);

        // The adapter is given the same items list, so entries added by the load task are the ones
        // it later shows.
        adapter = new FilterableListAdapter(hostContext, this.model, items);


        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the adapter's current, possibly filtered, entries; the
                // pick is kept as its index in items, which a later filter does not change.
                selectedIndex = items.indexOf(adapter.getItems().get(position));
                listener.onElementClick(SearchableListWidget.this);
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    listener.onElementFocused(SearchableListWidget.this.model);
                    // Posted so the renderer switch and the keyboard run after the focus change
                    // has been handled; the keyboard is shown only when model.checked is set.
                    searchInput.post(new Runnable() {
                        @Override
                        public void run() {
                            actionContext.getRenderer().setRenderingInstance(actionContext);
                            if (SearchableListWidget.this.model.checked) {
                                DrawableUtils.showKeyboard(hostContext, SearchableListWidget.this.model, searchInput);
                            }
                        }
                    });

                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole current text is passed to the filter on every change, not just the
                // edited characters.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the parent views from taking over the gesture, so the list scrolls itself;
                // returning false still lets the ListView handle the event.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Updates the Background Image
        applyBackground(this.model.signature);

        updateSearchIcon();

    }

    @Override
    public int getHeight() {
        // Returns the size stored by measureLayout or updateLayoutParams, not the measured size of
        // rootLayout.
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setBgColor(int bgColor) {
        super.setBgColor(bgColor);

        if (model.renderer != null) {
            // A renderer takes precedence over the template colour, in the same order that
            // applyBackground uses.
            backgroundDrawable = DrawableUtils.createBackground(model.renderer, bgColor);
            rootLayout.setBackgroundDrawable(backgroundDrawable);
        } else if (model.template.hasBackgroundColor()) {
            // bgColor holds the background colour; applyBackground stores the template
            // background colour in it.
            this.rootLayout.setBackgroundColor(bgColor);
        }

        setColor(this.bgColor);
    }


    /*****
     *
     * Method to Set the Layout Parameter for the Searchable
     * List Element
     */
    public int measureLayout(AbsoluteLayout.LayoutParams params, LayoutBounds bounds) {

        // Both sizes start at the 240 default; a positive width or height in params replaces the
        // matching one, for example width 300 with height 0 gives 300 by 240.
        this.height = defaultWidth;
        this.width = defaultHeight;

        if (params.width > 0) {
            this.width = params.width;
        }

        if (params.height > 0) {
            this.height = params.height;
        }

        // The x and y position are copied from the given params unchanged; the returned value is
        // the height just stored.
        AbsoluteLayout.LayoutParams params2 = new AbsoluteLayout.LayoutParams(this.width, this.height,
                params.x, params.y);

        this.rootLayout.setLayoutParams(params2);

        return this.height;
    }


    /******
     *
     * Adds the list to the parent container.
     */
    @Override
    public void onAttached() {

        if(container != null){

            // Only the inflated rootLayout is added, so the container sees a single child for this
            // widget.
            container.addView(this.rootLayout);
            container.invalidate();

        }

    }

    /******
     *
     * Removes the list from the parent container.
     */
    @Override
    public void onDetached() {
        container.removeView(this.rootLayout);
    }

    /*****
     *
     * Updates the hint color of the Search box
     * @param color
     */
    public void setSearchHintColor(int color) {
        // The colour goes through fixAlpha before use, as every colour setter in this widget does.
        this.searchInput.setHintTextColor(BaseElement.fixAlpha(color));
    }

    /******
     *
     * Updates the Search Input text color
     * @param textColor
     */
    public void setSearchTextColor(int textColor) {
        this.searchInput.setTextColor(BaseElement.fixAlpha(textColor));
    }


    /******
     *
     * Updates the search input text font
     * @param style
     */
    public void setSearchFontStyle(int style) {
        searchInput.setTypeface(this.model.template.getTypeface(), toStyleCode(style));
    }

    public void setSearchLetterSpacing(float spacing) {
        // setLetterSpacing exists only from API 21, so on older devices the spacing is ignored.
        if(Build.VERSION.SDK_INT >= 21){
            this.searchInput.setLetterSpacing(spacing);
        }
    }

    public void setSearchTextSize(float textSize) {
        this.searchInput.setTextSize(textSize);
    }

    @Override
    public void applyLayoutParams(AbsoluteLayout.LayoutParams layoutParams) {

        ((AbsoluteLayout.LayoutParams) this.rootLayout.getLayoutParams()).x = layoutParams.x;
        ((AbsoluteLayout.LayoutParams) this.rootLayout.getLayoutParams()).y = layoutParams.y;

        if (layoutParams.width > 0) {
            ((AbsoluteLayout.LayoutParams) this.rootLayout.getLayoutParams()).width = layoutParams.width;
        }

        if (layoutParams.height > 0) {
            ((AbsoluteLayout.LayoutParams) this.rootLayout.getLayoutParams()).height = layoutParams.height;
        }

    }


    @Override
    public void updateLayoutParams(AbsoluteLayout.LayoutParams layoutParams) {

        // Unlike applyLayoutParams, a non-positive size falls back to the defaults here, and the
        // result is also stored for getWidth and getHeight.
        this.width = layoutParams.width > 0 ? layoutParams.width : defaultWidth;
        this.height = layoutParams.height > 0 ? layoutParams.height : defaultHeight;

        this.rootLayout.getLayoutParams().width = this.width;
        this.rootLayout.getLayoutParams().height = this.height;
    }

    public void setModel(WidgetModel widgetModel) {
        // Only the reference is replaced; the adapter still holds the model it was given in the
        // constructor.
        this.model = widgetModel;
    }

    @Override
    public void bindData(WidgetModel widgetModel) {
        // Only the background is refreshed from the new model; the list entries and the search box
        // are left as they are.
        applyBackground(widgetModel.signature);
    }

    @Override
    public View getView() {
        return rootLayout;
    }


    @Override
    public void setStyle(Insets padding) {
        this.style = padding;
        // The padding is always stored, but it reaches the search box only when model.multiline is
        // set.
        if (this.model.multiline) {
            this.searchInput.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
    }


    @Override
    public boolean isVisible() {
        // Always reports false, after passing "msg.empty" to DrawableUtils.showMessage.
        DrawableUtils.showMessage(hostContext, "msg.empty");
        return false;
    }

    @Override
    public void disable() {

        // Nothing to handle here !

    }

    @Override
    public void enable() {

        // Nothing to handle here !

    }

    @Override
    public WidgetModel getData() {
        return model;
    }

    /****
     *
     * Fetches the List view items from URL !
     */
    class ItemLoadTask extends AsyncTask<String, Integer, ArrayList<ListEntry>> {
        @Override
        protected ArrayList<ListEntry> doInBackground(String... params) {
            return fetchItems(params);
        }

        protected ArrayList<ListEntry> fetchItems(String... params) {
            String str = params[0];

            try {
                // The connection goes through RequestDispatcher, with the proxy choice read from
                // AppSettings.
                HttpURLConnection httpConn = RequestDispatcher.openConnection(str, AppSettings.getInstance(hostContext).isProxyEnabled());
                httpConn.setRequestMethod("GET");
                // The User-Agent is a fixed prefix, a slash and the app's version name.
                httpConn.addRequestProperty("User-Agent", "1.0.0.10910" + "/" + AppSettings.getInstance(hostContext).getVersionName());

                // For any status other than 200, nothing is read and items keeps its earlier
                // entries.
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    try {

                        InputStream inputStream = new BufferedInputStream(httpConn.getInputStream());
                        String json = DrawableUtils.readAll(inputStream);
                        inputStream.close();

                        if (!TextUtils.isEmpty(json)) {

                            // Flushes the Old Data !
                            if (items.size() > 0) {
                                items.clear();
                            }

                            JSONObject jsonObject = new JSONObject(json);
                            // Expects an object with a "list" array of objects holding "id" and
                            // "name": {"list":[{"id":"7","name":"Paris"}]} yields one entry with
                            // value "7" and label "Paris". A missing key throws JSONException,
                            // which is caught below.
                            JSONArray array = jsonObject.getJSONArray("list");

                            for (int i = 0; i < array.length(); i++) {

                                ListEntry item = new ListEntry();

                                item.value = array.getJSONObject(i).getString("id");
                                item.label = array.getJSONObject(i).getString("name");

                                items.add(item);
                            }

                        }

                    } finally {
                        // Runs even when reading or parsing throws, before the outer catch logs
                        // the error.
                        httpConn.disconnect();
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // This is the same list object the adapter was built with, not a copy.
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<ListEntry> entries) {
            showItems(entries);
        }

        protected void showItems(ArrayList<ListEntry> entries) {
            // The progress bar is hidden once the task is done, whether or not the fetch produced
            // any entries.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            adapter.setItems(entries);
        }

    }


    /*****
     *
     * Sets the Hint text for the input placeholder
     */
    public void setSearchHintLanguage(String language) {

        // Only "en", "fa" and "fr" are recognised; any other code leaves the current hint in
        // place.
        if (language.equals("en")) {
            this.searchInput.setHint(R.string.search_en);
        }else if(language.equals("fa")){
            this.searchInput.setHint(R.string.search_fa);
        }
        else if(language.equals("fr")){
            this.searchInput.setHint(R.string.search_fr);
        }

    }

    /***
     *
     * Updates the Search Icon
     */
    public void updateSearchIcon(){

        // A retryCount of 1 leaves the search box without any icon.
        if(this.model.retryCount == 1){
            return;
        }

        // The arguments are left, top, right and bottom, so hasFeature puts the icon on the right
        // of the search box and otherwise it goes on the left.
        if(hasFeature){

            // Loads the search icon resources
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                this.searchInput.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        hostContext.getDrawable(R.drawable.search), null);
            }else {
                this.searchInput.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        hostContext.getResources().getDrawable(R.drawable.search), null);
            }

        }else{

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

                this.searchInput.setCompoundDrawablesWithIntrinsicBounds(
                        hostContext.getDrawable(R.drawable.search), null, null, null);

            }else {

                this.searchInput.setCompoundDrawablesWithIntrinsicBounds(
                        hostContext.getResources().getDrawable(R.drawable.search),
                        null, null, null);
            }


        }

    }

    /***
     *
     * Return the value of the selected entry
     */
    public String getSelectedValue(){

        // Returns an empty string when nothing has been picked (-1) or items holds no entries.
        if(selectedIndex != -1 && items.size() > 0) {
            return items.get(selectedIndex).value;
        }

        return "";
    }

    /*****
     *
     * Updates the List Background !
     * @param bytes
     */
    public void applyBackground(byte[] bytes) {

        // The sources are tried in a fixed order: a drawable resource named by model.transition,
        // then the template colour when no bytes are given, then the bytes themselves. Each path
        // that succeeds returns early.
        Bitmap bitmap2;
        Bitmap bitmap = null;

        /***
         *
         * Checks for system background images !
         */
        int backgroundImageID = 0;

        // getIdentifier returns 0 when no drawable has that name, which sends control to the other
        // two branches.
        if(!TextUtils.isEmpty(this.model.transition)){
            backgroundImageID = hostContext.getResources().getIdentifier(this.model.transition, "drawable",
                            hostContext.getPackageName());
        }

        if(backgroundImageID > 0){

            try {

                // System image is available for the list !
                bitmap2 = BitmapCache.getInstance(hostContext).get(this.model.transition);

                if (bitmap2 == null) {

                    bitmap2 = BitmapFactory.decodeResource(hostContext.getResources(), backgroundImageID);

                    if (bitmap2 != null) {
                        BitmapCache.getInstance(hostContext).put(this.model.transition, bitmap2);
                    }
                }

                // Bitmaps decoded from nine-patch resources carry a chunk, so they stretch as a
                // NinePatchDrawable; any other bitmap is drawn as a plain BitmapDrawable.
                if (NinePatch.isNinePatchChunk(bitmap2.getNinePatchChunk())) {
                    backgroundDrawable = new NinePatchDrawable(bitmap2, bitmap2.getNinePatchChunk(), new Rect(), null);
                } else {
                    backgroundDrawable = new BitmapDrawable(bitmap2);
                }

                rootLayout.setBackgroundDrawable(backgroundDrawable);

                return;

            } catch (OutOfMemoryError e4) {
                e4.printStackTrace();
            } catch (Exception e5) {
                e5.printStackTrace();
            }

        }else if (bytes == null) {

            // The fixed-alpha template background colour is kept in bgColor for setBgColor to
            // reuse.
            bgColor = fixAlpha(this.model.template.getBackgroundColor());

            // A renderer takes precedence over the template colour. When neither applies, the
            // layout keeps its inflated background, which is then recorded in backgroundDrawable.
            if(model.renderer != null){

                backgroundDrawable = DrawableUtils.createBackground(model.renderer, bgColor);
                this.rootLayout.setBackgroundDrawable(backgroundDrawable);

                return;
            }else if (this.model.template.hasBackgroundColor()) {
                this.rootLayout.setBackgroundColor(this.bgColor);
                return;
            }

            backgroundDrawable = rootLayout.getBackground();

            return;

        } else {
            try {
                // The cache key is model.cacheKey, not the bytes passed in. A bitmap already
                // cached under that key wins over new bytes.
                bitmap = BitmapCache.getInstance(hostContext).get(model.cacheKey);

                if (bitmap == null) {
                    // decodeByteArray returns null for data it cannot decode; the next step then
                    // throws, and the catch below keeps the current background.
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                    if (bitmap != null) {
                        BitmapCache.getInstance(hostContext).put(model.cacheKey, bitmap);
                    }
                }

                if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
                    backgroundDrawable = new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
                } else {
                    backgroundDrawable = new BitmapDrawable(bitmap);
                }

                this.rootLayout.setBackgroundDrawable(backgroundDrawable);
                return;

            } catch (OutOfMemoryError e4) {

                e4.printStackTrace();

            } catch (Exception e5) {

                e5.printStackTrace();
            }


        }
    }
}
