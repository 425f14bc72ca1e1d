/*
 * Shows a two-button confirmation dialog and reports which button was pressed to a ClickDialog
 * listener. The first constructor takes its title and text and is styled from ThemeMaster's
 * delete-dialog theme. The second fixes a confirm-number prompt and keeps the layout's own look.
 * onCreate picks the matching view setup, and onClick forwards the choice.
 */
package com.obterix.imesenger.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obterix.imesenger.R;
import com.obterix.imesenger.theme.ThemeMaster;

public class DialogDelMessage extends Dialog implements View.OnClickListener {

	private ClickDialog clickDialog;
	private String title, content;
	/**
	 * True only for the confirm-number constructor; it selects the unthemed setup in onCreate.
	 */
	private boolean dialogConfirmNumber;

	public DialogDelMessage(Context context, int themeResId, String title, String content, ClickDialog clickDialog) {
		super(context, themeResId);
		this.clickDialog = clickDialog;
		this.title = title;
		this.content = content;
		this.dialogConfirmNumber = false;
	}


	public DialogDelMessage(Context context, int themeResId, ClickDialog clickDialog) {
		super(context, themeResId);
		this.clickDialog = clickDialog;
		this.title = "Confirm Number";
		this.content = "You want to use this phone number?";
		this.dialogConfirmNumber = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not cancelable, so back and outside taps do nothing and only the two buttons end the
		// dialog.
		setCancelable(false);
		setContentView(R.layout.dialog_del_message);
		if (!dialogConfirmNumber) {
			initView();
		} else {
			initViewNoTheme();
		}
	}

	private void initView() {
		LinearLayout llBackground = findViewById(R.id.ll_dialog_background);
		String uriBackground = ThemeMaster.themeMessage.homeScreen.dialogDelete.img_bg;
		// A non-empty img_bg names an image under ThemeMaster.PATH. Otherwise a rectangle with
		// 10-pixel rounded corners is drawn in color_bg, with a 2-pixel border only when
		// color_stroke is set.
		if (!uriBackground.isEmpty()) {
			Drawable drawable = BitmapDrawable.createFromPath(ThemeMaster.PATH + ThemeMaster.themeMessage.homeScreen.dialogDelete.img_bg);
			llBackground.setBackground(drawable);
		} else {
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.dialogDelete.color_bg));// Changes this drawable to use a single color instead of a gradient
			gd.setCornerRadius(10);
			if (!ThemeMaster.themeMessage.homeScreen.dialogDelete.color_stroke.isEmpty())
				gd.setStroke(2, Color.parseColor(ThemeMaster.themeMessage.homeScreen.dialogDelete.color_stroke));
			gd.setShape(GradientDrawable.RECTANGLE);
			llBackground.setBackground(gd);
		}
		TextView tvCancel = findViewById(R.id.tv_dialog_cancel);
		tvCancel.setOnClickListener(this);
		// Each theme color must be a string Color.parseColor accepts, such as #FF0000; an empty or
		// malformed one throws.
		tvCancel.setTextColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.dialogDelete.color_tv_choose));
		TextView tvDel = findViewById(R.id.tv_dialog_delete);
		tvDel.setOnClickListener(this);
		tvDel.setTextColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.dialogDelete.color_tv_choose));
		TextView tvTitle = findViewById(R.id.tv_dialog_title);
		tvTitle.setTextColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.dialogDelete.color_title));
		TextView tvContent = findViewById(R.id.tv_dialog_content);
		tvContent.setTextColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.dialogDelete.color_content));
		tvContent.setText(content);
		tvTitle.setText(title);
		findViewById(R.id.view_horizontal).setBackgroundColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.dialogDelete.color_line));
		findViewById(R.id.view_vertical).setBackgroundColor(Color.parseColor(ThemeMaster.themeMessage.homeScreen.dialogDelete.color_line));
	}

	private void initViewNoTheme() {
		// Only listeners and texts are set here, so the colors and background come from the
		// layout.
		TextView tvCancel = findViewById(R.id.tv_dialog_cancel);
		tvCancel.setOnClickListener(this);
		TextView tvDel = findViewById(R.id.tv_dialog_delete);
		tvDel.setOnClickListener(this);
		TextView tvTitle = findViewById(R.id.tv_dialog_title);
		TextView tvContent = findViewById(R.id.tv_dialog_content);
		tvContent.setText(content);
		tvTitle.setText(title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_dialog_cancel:
				// The listener is told before cancel() runs, with true for the cancel button.
				clickDialog.dialogClick(true);
				cancel();
				break;
			case R.id.tv_dialog_delete:
				// The dialog stays open after reporting false; closing it is left to the listener.
				clickDialog.dialogClick(false);
				break;
		}
	}

	public interface ClickDialog {
		/**
		 * isCancel is true for the cancel button and false for the delete button.
		 */
		void dialogClick(boolean isCancel);
	}
}
