/*
 * Records a voice clip from the microphone in a dialog and hands its file path to a
 * RecorderResult. The centre image toggles: the first tap builds and starts a MediaRecorder, and
 * the second stops it, reports the file and closes. Cancel stops any recording without reporting.
 * Every recording goes to the same file, so each one replaces the last.
 */
package com.obterix.imesenger.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obterix.imesenger.R;
import com.skyfishjy.library.RippleBackground;

import java.io.File;
import java.io.IOException;

public class DialogRecorder extends Dialog implements View.OnClickListener {
	private MediaRecorder recorder;
	private boolean isRecorder;
	private String path;
	private RecorderResult recorderResult;
	private RippleBackground rippleBackground;
	private ImageView imVoice;

	public DialogRecorder(Context context, int themeResId, RecorderResult recorderResult) {
		super(context, themeResId);
		// Not cancelable, so the back key cannot close the dialog while the recorder runs.
		setCancelable(false);
		this.recorderResult = recorderResult;
		String pathFile = Environment.getExternalStorageDirectory() + "/Android/data/recorder";
		File file = new File(pathFile);
		// The directory is made up front so the recorder can write its output file there.
		if (!file.exists()) {
			file.mkdirs();
		}
		path = pathFile + "/iMessage.mp3";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_recorder);
		initView();
	}

	private void initRecorder() {
		recorder = new MediaRecorder();
		// MediaRecorder needs source, format, encoder and output file set in this order before
		// prepare; setting the encoder before the format throws IllegalStateException.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
	}

	private void initView() {
		rippleBackground = findViewById(R.id.content);
		imVoice = findViewById(R.id.centerImage);
		imVoice.setOnClickListener(this);
		TextView tvCancel = findViewById(R.id.tv_dialog_cancel);
		tvCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.centerImage:
				if (!isRecorder) {
					startRecorder();
				} else {
					stopRecorder();
					cancel();
				}
				break;
			case R.id.tv_dialog_cancel:
				if (isRecorder) {
					// Cancel stops the recorder but never calls resultVoice.
					resetRecoder();
				}
				cancel();
				break;
		}
	}

	private void startRecorder() {
		if (recorder == null) {
			initRecorder();
		}
		// If prepare fails, the recorder is released and the dialog remains idle; the next tap
		// builds a fresh one.
		try {
			recorder.prepare();
			recorder.start();
			isRecorder = true;
			imVoice.setImageResource(R.drawable.ic_stop);
			rippleBackground.startRippleAnimation();
		} catch (IOException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}
	}

	private void stopRecorder() {
		resetRecoder();
		// A stop before any audio was written leaves no clip.
		if (new File(path).exists()) recorderResult.resultVoice(path);
	}

	private void resetRecoder() {
		// Cleared first so the dialog reads as idle even when no recorder exists.
		isRecorder = false;
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// No audio was written yet: the file is no clip.
				new File(path).delete();
			}
			recorder.reset();
			recorder.release();
			// Dropping the reference makes the next start build a new recorder, since a released
			// one cannot be reused.
			recorder = null;
			imVoice.setImageResource(R.drawable.ic_voice);
			rippleBackground.stopRippleAnimation();
		}
	}

	public interface RecorderResult {
		void resultVoice(String filePath);
	}
}
