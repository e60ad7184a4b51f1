/*
 * Loads the picture once in onCreate, shows it in a CropView over a black frame with Cancel and OK
 * along the bottom, and ends with RESULT_CANCELED or RESULT_OK. The square lives in view
 * coordinates, and only crop() converts it to picture pixels through getCropArea before handing
 * the new bitmap to whichever action supplied the source. The view must have been laid out before
 * OK is pressed, since the square is first set in onSizeChanged.
 */
package com.evdelia.webaxn.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evdelia.webaxn.utils.CameraAction;
import com.evdelia.webaxn.utils.GalleryAction;
import com.widgeconsumer.R;

/**
 * Crops a picture to a square the user drags over it. With the extra "fromCamera" the picture is
 * CameraAction's bitmap (request 100), else the file of the extra "imagepath" (request 101, for
 * GalleryAction). OK puts the cropped picture back into that action and answers RESULT_OK.
 */
public class CropActivity extends Activity {

    private boolean fromCamera;
    private Bitmap source;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromCamera = getIntent().getBooleanExtra("fromCamera", false);
        source = fromCamera ? CameraAction.getInstance(this).getBitmap()
                : BitmapFactory.decodeFile(getIntent().getStringExtra("imagepath"));
        // With no picture (none stored, or a file that cannot be decoded) the activity ends at
        // once as cancelled, before any view reads source.
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropView = new CropView(this);

        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(cropView);
        root.addView(buttons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    /** Cuts the square out of the picture, in the picture's own pixels. */
    private void crop() {
        Rect area = cropView.getCropArea();
        // getCropArea keeps the area inside the picture, so createBitmap gets valid bounds.
        Bitmap cropped = Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height());
        if (fromCamera) {
            CameraAction.getInstance(this).setBitmap(cropped);
        } else {
            GalleryAction.getInstance(this).setBitmap(cropped);
        }
        setResult(RESULT_OK);
        finish();
    }

    /** Shows the picture fitted to the view and a square, 4/5 of its shorter side, that a drag moves. */
    private class CropView extends View {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF image = new RectF();
        private final RectF square = new RectF();
        private float lastX;
        private float lastY;

        CropView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(Color.WHITE);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Fit-inside scale: a 2000×1000 picture in a 1000×1600 view takes min(0.5, 1.6) = 0.5,
            // giving 1000×500, centred from top 550 to 1050.
            float scale = Math.min((float) w / source.getWidth(), (float) h / source.getHeight());
            float width = source.getWidth() * scale;
            float height = source.getHeight() * scale;
            image.set((w - width) / 2, (h - height) / 2, (w + width) / 2, (h + height) / 2);
            // In that example the side is 500 * 4 / 5 = 400, centred on the image at (500, 800).
            float side = Math.min(width, height) * 4 / 5;
            square.set(image.centerX() - side / 2, image.centerY() - side / 2,
                    image.centerX() + side / 2, image.centerY() + side / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(source, null, image, paint);
            canvas.drawRect(square, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Each move is clamped so the square never leaves the image: dx lies between
                // image.left - square.left (the room to the left, zero or less) and image.right -
                // square.right (the room to the right).
                float dx = Math.max(image.left - square.left, Math.min(image.right - square.right, event.getX() - lastX));
                float dy = Math.max(image.top - square.top, Math.min(image.bottom - square.bottom, event.getY() - lastY));
                square.offset(dx, dy);
                invalidate();
            }
            // Updated on every event, including the down, so the first move is measured from where
            // the finger landed.
            lastX = event.getX();
            lastY = event.getY();
            // Returning true keeps the gesture's later events coming to this view.
            return true;
        }

        Rect getCropArea() {
            // Back to picture pixels: in the example the scale is 2000 / 1000 = 2, so a square at
            // view left 300 and top 550 gives left 600, top 0 and side 800.
            float scale = source.getWidth() / image.width();
            int left = Math.max(0, Math.round((square.left - image.left) * scale));
            int top = Math.max(0, Math.round((square.top - image.top) * scale));
            // Rounding could push the area a pixel past the picture's edge; the min trims the side
            // to what is left of the picture.
            int side = Math.min(Math.round(square.width() * scale),
                    Math.min(source.getWidth() - left, source.getHeight() - top));
            return new Rect(left, top, left + side, top + side);
        }
    }
}
