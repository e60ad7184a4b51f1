/*
 * A view that owns the page's MediaRecorder and can end it from outside the page.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.media.MediaRecorder;
import android.view.View;

/**
 * A page's audio recorder. PhoneStateReceiver stops its recording when a call comes in.
 */
public class AudioRecordView extends View {

    private MediaRecorder recorder;

    public AudioRecordView(Context context) {
        super(context);
    }

    /** Ends the recording in progress, if any, and frees the recorder. */
    public void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when nothing was recorded yet; the recorder is freed all the same.
            }
            recorder.release();
            // Cleared so a second call does nothing instead of touching a released recorder.
            recorder = null;
        }
    }
}
