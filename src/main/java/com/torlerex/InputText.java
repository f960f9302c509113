/*
 * Collects a piece of text and hands it back to the calling activity as its result. onCreate shows
 * only the finishing button that matches the stored text type. It focuses the field and, on the
 * first run only, sets the help flag in preferences before showing a help dialog. onClick puts the
 * typed text and the name of the pressed button into a result intent with RESULT_OK and finishes
 * the activity.
 */
package com.torlerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * This class lets the user type some text in the 'InputText' Activity.<br>
 * The typed text is returned as the activity result in the 'inputtextbuffer' extra,
 * together with the name of the pressed button in the 'textTypeButton' extra.
 *
 */
@SuppressWarnings("deprecation")
public class InputText extends Activity implements View.OnClickListener {
	
	/**
	 * Preference key for the flag that records the help dialog has already been shown; onCreate
	 * sets it to true on the first run.
	 */
	public final static String KEY_TEXT_INPUT_HELP = "prefs_text_input_help_key";
	
	private Button textOnPathButton;
	
	private Button textAnywhereButton;
	
	private EditText inputTextBuffer = null;
	
	private SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;
	
	private int textType = 0;
	
	private AlertDialog.Builder messageToUserDialogBuilder;
	
	
	@SuppressLint("NewApi")
	public void displayTextHelpMessageToUser() {
		// The builder is built and shown only while this field is still null, so a second call on
		// the same instance shows nothing.
		if ( messageToUserDialogBuilder == null ) {
			if(Build.VERSION.SDK_INT >= 11){
				//advanced AlertDialog theme setting here only for Android SDK version 11 and newer
				messageToUserDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			} else {
				messageToUserDialogBuilder = new AlertDialog.Builder(this);
			}
			messageToUserDialogBuilder.setTitle("Text Input - Help");
			messageToUserDialogBuilder.setMessage(
					"Type some Text, press on 'Text on Path' button and swipe your finger on the screen to pass the text.\n\n"
					+ " or\n\n"
					+ "Type some Text, press on 'Text AnyWhere' button (can be changed in settings) - resize, rotate  and locate Text on the screen.");
			messageToUserDialogBuilder.setCancelable(false);
			messageToUserDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
			}});
			messageToUserDialogBuilder.create();
			messageToUserDialogBuilder.show();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.input_text);
		
		inputTextBuffer = (EditText) findViewById(R.id.inputTextBuffer);
		
		textAnywhereButton = (Button) findViewById(R.id.TextAnywhereButton);
		textAnywhereButton.setOnClickListener(this);
		
		textOnPathButton = (Button) findViewById(R.id.TextOnPathButton);
		textOnPathButton.setOnClickListener(this);
		

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Stored text type 0 keeps only 'Text on Path' visible and 1 keeps only 'Text Anywhere';
		// any other value falls to default and leaves both buttons as the layout set them.
		textType = prefs.getInt("prefs_text_type_key", 0);
		
		switch (textType) {
		case 0: textOnPathButton.setVisibility(View.VISIBLE);
				textAnywhereButton.setVisibility(View.GONE);
				break;
		case 1: textAnywhereButton.setVisibility(View.VISIBLE);
				textOnPathButton.setVisibility(View.GONE);
				break;
		default:
				break;
		}
		
		inputTextBuffer.requestFocus();
		// Moves the cursor to the end of any text already in the field, so typing appends rather
		// than inserts at the start.
		inputTextBuffer.setSelection(inputTextBuffer.getText().length());
		
		final boolean isTextInputHelpDisplayedOnce = prefs.getBoolean(KEY_TEXT_INPUT_HELP, false); // if help message is not yet displayed - > display message
	
		if ( !isTextInputHelpDisplayedOnce  ) {
			// The flag is written before the dialog is shown, so the help appears at most once
			// even if the activity is created again later.
			prefsEditor = prefs.edit();
			prefsEditor.putBoolean(KEY_TEXT_INPUT_HELP, true);
			prefsEditor.commit();
			
			displayTextHelpMessageToUser();
		}
	}
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		
		// Starts from "TextAnywhereButton", so a click from a view with an unmatched id still
		// reports that name.
		String textTypeButton="TextAnywhereButton";
			
		switch (v.getId()) {
		case R.id.TextAnywhereButton: textTypeButton = "TextAnywhereButton";
			break;
		case R.id.TextOnPathButton: textTypeButton = "TextOnPathButton";
			break;
		default:
			break;
		}
	
		Intent intent = new Intent();
		// The caller reads these two extra keys; the text is sent as a String even when it is
		// empty.
		intent.putExtra("inputtextbuffer", inputTextBuffer.getText().toString());
		intent.putExtra("textTypeButton", textTypeButton);
		setResult(RESULT_OK, intent);
		
		finish();
		
	}
}
