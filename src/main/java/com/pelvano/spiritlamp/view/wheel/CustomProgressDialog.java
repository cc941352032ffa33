package com.pelvano.spiritlamp.view.wheel;

import android.app.Dialog;
import android.content.Context;

import com.pelvano.spiritlamp.R;

/**
 * 进度对话框: a spinner; the back key is handed to the owner, which decides how it ends.
 */
public class CustomProgressDialog extends Dialog {

	private onDialogBackPressed mDialogBackPressed;

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(onDialogBackPressed dialogBackPressed, Context context) {
		CustomProgressDialog customProgressDialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		customProgressDialog.setContentView(R.layout.customprogressdialog);
		customProgressDialog.mDialogBackPressed = dialogBackPressed;
		return customProgressDialog;
	}

	/**
	 * @param isCancelable whether the back key also closes the dialog itself
	 */
	public void setMessage(String message, boolean isCancelable) {
		setTitle(message);
		setCancelable(isCancelable);
	}

	@Override
	public void onBackPressed() {
		if (mDialogBackPressed != null) {
			mDialogBackPressed.onDialogBackPressedCallBack();
		}
		super.onBackPressed();
	}

	public interface onDialogBackPressed {
		void onDialogBackPressedCallBack();
	}
}
