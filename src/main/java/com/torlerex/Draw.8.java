package com.torlerex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class Draw extends Activity implements
			PaintSettings.OnColorChangedListener, TextSettings.OnTextChangedListener {

	/* log on or off */
	public static boolean LOG_ON = false;

	private ArrayList<float[]> pathActions = null;

	private Toast toastMessage;

	// On screen display of scale related features.
	private TextView scaleSeekBarTextView = null;
	private TextView scaleButtonTextView = null;
	public VerticalSeekBar scaleSeekBar = null;

	private Boolean isTextMode = false;

	private Boolean isDrawMode = false;

	/* Access to preferences. */
	private SharedPreferences prefs;

	private float mScaleFactor = 1.f;
	
	private Button drawPaintBrush;
	private Button drawTextButton;
	
	
	private DrawingView dv;

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mScaleFactor *= detector.getScaleFactor();
			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(1.f, Math.min(mScaleFactor, 4.f));

			dv.invalidate();

			if (scaleSeekBar != null) {
				// Maps the 1x to 4x range onto seek bar steps 0 to 30. For example, 2.5x gives
				// progress 15.
				scaleSeekBar.setProgressAndThumb((int) ((mScaleFactor-1.0f) * 10.0f));

			}
			if (scaleSeekBarTextView != null)
				scaleSeekBarTextView.setText("x"
						+ new DecimalFormat(".#").format(mScaleFactor));
			if (scaleButtonTextView != null)
				scaleButtonTextView.setText("x"
						+ new DecimalFormat(".#").format(mScaleFactor));

			return true;
		}
	}

	public class shareMyWork extends AsyncTask<Void, Void, File> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startProgressDialog();
			// The cache must be enabled here on the UI thread before doInBackground reads
			// getDrawingCache.
			dv.setDrawingCacheEnabled(true);

			dv.invalidate();
		}

		@Override
		protected File doInBackground(Void... params) {
			String dirPath = Environment.getExternalStorageDirectory()
					.toString();

			String fileName = "my_work.jpg";

			// A fixed name, so each share overwrites the previous image.
			File pictureFile = new File(dirPath,
					"Android/data/com.torlerex/cache/" + fileName);

			pictureFile.getParentFile().mkdirs();

			try {
				FileOutputStream fileoutputstream = new FileOutputStream(
						pictureFile);

				dv.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100,
						fileoutputstream);

				if (fileoutputstream != null) {
					fileoutputstream.flush();
					fileoutputstream.close();
				}

				// Registers the file with the media store so other apps can see it.
				MediaScannerConnection.scanFile(Draw.this,
						new String[] { pictureFile.getAbsolutePath() }, null,
						null);

			} catch (FileNotFoundException e) {
				if (Draw.LOG_ON) Log.e(e.getClass().getName(), "FileNotFoundException",
						e);
			} catch (IOException e) {
				if (Draw.LOG_ON) Log.e(e.getClass().getName(), "IOException", e);
			}

			dv.setDrawingCacheEnabled(false);

			// The file is returned whether or not writing succeeded, so onPostExecute always
			// builds the share intent.
			return pictureFile;
		}

		@Override
		protected void onPostExecute(File pictureFile) {
			super.onPostExecute(pictureFile);
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");

			// Add data to the intent, the receiving app will decide
			// what to do with it.
			share.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + pictureFile.getAbsolutePath()));

			// 0, or any unknown value, leaves the chooser open to every app. Values 1 to 3
			// restrict the intent to a single package.
			switch (prefs.getInt("prefs_share_directly_to_key", 0)) {
			case 0:
				break;
			case 1:
				share.setPackage("com.whatsapp");
				break;
			case 2:
				share.setPackage("com.instagram.android");
				break;
			case 3:
				share.setPackage("com.facebook.orca");
				break;
			default:break;
			}

			try {
				startActivity(Intent.createChooser(share, "Share Image"));
			} catch (Exception e) {

			}

			stopProgressDialog();

			// The flags are set after performClick, so they override whatever the click handler
			// set.
			if (isTextMode) {
				drawTextButton.performClick();
				isDrawMode = false;
				isTextMode = true;
			} else {
				drawPaintBrush.performClick();
				isDrawMode = true;
				isTextMode = false;
			}
		}
	}

	public class startCameraAfterCameraButtonPressedThread extends
			AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			displayMessageToUser("Loading Camera");
		}

		@Override
		protected Void doInBackground(Void... params) {
			Intent i = new Intent(Draw.this, MakePhotoActivity.class);
			try {
				// Launched with request code 0, so the result arrives in onActivityResult with
				// that code.
				startActivityForResult(i, 0);
			} catch (Exception e) {
			}

			return null;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Used to show and hide toast messages.
			if (toastMessage != null) {
				toastMessage.cancel();
			}

		}

	}

	private class StoreText implements Serializable {

		private static final long serialVersionUID = 3L;

		private String savedText;

		private Paint savedPaint;

		private RectF savedMultiLineTextBounds;

		private float[] convertedRectF;

		private Float savedX;

		private Float savedY;

		private Boolean saveDisplayExpandArrows;

		private float savedRotation;

		private String savedTypeFaceFileName;

		private float getRotation() {
			return savedRotation;
		}

		private Boolean getDisplayExpandArrows() {

			return saveDisplayExpandArrows;
		}

		private void setDisplayExpandArrows(Boolean displayExpandArrows) {

			saveDisplayExpandArrows = displayExpandArrows;
		}

		private RectF getMultiLineTextBounds() {

			return savedMultiLineTextBounds;
		}

		private void setMultiLineTextBounds(RectF multilinetextbounds) {
			savedMultiLineTextBounds = multilinetextbounds;
		}

		private String getText() {
			return savedText;
		}

		private Float getX() {
			return savedX;
		}

		private Float getY() {
			return savedY;
		}

		private Paint getPaint() {
			return savedPaint;
		}

		private StoreText(String text, Float x, float y,
				RectF MultiLineTextBounds, Boolean displayExpandArrows,
				float rotation, Paint paint, String typeFaceFileName) {
			super();

			savedText = text;

			savedX = x;

			savedY = y;

			savedPaint = paint;

			savedMultiLineTextBounds = MultiLineTextBounds;

			saveDisplayExpandArrows = displayExpandArrows;

			savedRotation = rotation;

			savedTypeFaceFileName = typeFaceFileName;
		}

		/**
		 * Read back in exactly the order writeObject writes. Paint is not serializable, so it is
		 * rebuilt from the stored primitives and enums. Any change to one method must be mirrored
		 * in the other.
		 */
		private void readObject(ObjectInputStream inStream) throws IOException,
				ClassNotFoundException {

			savedPaint = new Paint();

			savedPaint.setColor(inStream.readInt());
			savedPaint.setTextSize(inStream.readFloat());
			savedPaint.setStrokeWidth(inStream.readFloat());

			savedPaint.setFlags(inStream.readInt());

			savedPaint.setStyle((Paint.Style) inStream.readObject());
			savedPaint.setStrokeJoin((Paint.Join) inStream.readObject());
			savedPaint.setStrokeCap((Paint.Cap) inStream.readObject());

			// Is getXfermode necessary ?
			if (inStream.readBoolean())
				savedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			else
				savedPaint.setXfermode(null);

			savedText = (String) inStream.readObject();

			savedTypeFaceFileName = (String) inStream.readObject();
			// The typeface is reloaded from its file path only when one was saved. Otherwise the
			// Paint keeps the default typeface.
			if (savedTypeFaceFileName != null) {
				savedPaint.setTypeface(Typeface
						.createFromFile(savedTypeFaceFileName));
			}

			savedX = inStream.readFloat();
			savedY = inStream.readFloat();

			// Bounds come back as a four-element array in the order left, top, right, bottom. A
			// shorter array throws ArrayIndexOutOfBoundsException.
			convertedRectF = (float[]) inStream.readObject();

			savedMultiLineTextBounds = new RectF(convertedRectF[0],
					convertedRectF[1], convertedRectF[2], convertedRectF[3]);

			saveDisplayExpandArrows = inStream.readBoolean();

			savedRotation = inStream.readFloat();
		}

		/**
		 * Writes only the listed values, field by field, so the saved form does not depend on
		 * Paint. savedX, savedY and savedMultiLineTextBounds must be non-null here because they
		 * are unboxed or read directly.
		 */
		private void writeObject(ObjectOutputStream outStream)
				throws IOException {

			outStream.writeInt(savedPaint.getColor());
			outStream.writeFloat(savedPaint.getTextSize());
			outStream.writeFloat(savedPaint.getStrokeWidth());
			outStream.writeInt(savedPaint.getFlags());

			outStream.writeObject(savedPaint.getStyle());
			outStream.writeObject(savedPaint.getStrokeJoin());
			outStream.writeObject(savedPaint.getStrokeCap());

			// Is getXfermode necessary ?

			if (savedPaint.getXfermode() != null) {
				outStream.writeBoolean(true);
			} else {
				outStream.writeBoolean(false);
			}

			outStream.writeObject(savedText);

			outStream.writeObject(savedTypeFaceFileName);

			outStream.writeFloat(savedX);
			outStream.writeFloat(savedY);

			// Store float[] can't store RectF.
			float left = savedMultiLineTextBounds.left;
			float top = savedMultiLineTextBounds.top;
			float right = savedMultiLineTextBounds.right;
			float bottom = savedMultiLineTextBounds.bottom;

			convertedRectF = new float[] { left, top, right, bottom };

			outStream.writeObject(convertedRectF);

			outStream.writeBoolean(saveDisplayExpandArrows);

			outStream.writeFloat(savedRotation);
		}
	}

	private class Stroke implements Serializable {
		/**
		 * Saved strokes carry this id. Changing it makes earlier saved drawings fail to
		 * deserialize.
		 */
		private static final long serialVersionUID = 1L;
		private transient Path savedPath;
		private transient Paint savedPaint;
		private ArrayList<float[]> savePathActions;

		private int savedBrushType;

		private Stroke(Paint paint, Path path,
				ArrayList<float[]> pathActions, int brushtype) {

			savedPath = path;

			savedPaint = paint;

			savePathActions = pathActions;

			savedBrushType = brushtype;

		}

		private Path getPath() {
			return savedPath;
		}

		private Paint getPaint() {
			return savedPaint;
		}

		private int getBrushType() {
			return savedBrushType;
		}

		/**
		 * Each action is {op, x, y} or {op, x1, y1, x2, y2}. Op 0 is moveTo, 1 is lineTo and 2 is
		 * quadTo. For example, {2, 10, 20, 30, 40} becomes quadTo(10, 20, 30, 40). Null entries
		 * and unknown ops are skipped, and an empty list gives an empty Path.
		 */
		private void reconstructPathFromPathActions() {
			savedPath = new Path();

			// Loop through the pathActions.
			for (float[] pathActionItem : savePathActions) {
				if (pathActionItem != null) {
					if (pathActionItem[0] == 1f) {
						// Does lineTo.
						savedPath.lineTo(pathActionItem[1], pathActionItem[2]);
					} else if (pathActionItem[0] == 0f) {
						// Does moveTo.
						savedPath.moveTo(pathActionItem[1], pathActionItem[2]);
					} else if (pathActionItem[0] == 2f) {
						// Does quadTo.
						savedPath.quadTo(pathActionItem[1], pathActionItem[2],
								pathActionItem[3], pathActionItem[4]);

					}
				}
			}
		}

		/**
		 * Same layout as writeObject: brush type first, then paint values, the xfermode flag and
		 * the path actions. The transient Path is then rebuilt from those actions.
		 */
		private void readObject(ObjectInputStream inStream) throws IOException,
				ClassNotFoundException {

			savedBrushType = inStream.readInt();

			savedPaint = new Paint();
			savedPaint.setColor(inStream.readInt());
			savedPaint.setStrokeWidth(inStream.readFloat());
			savedPaint.setFlags(inStream.readInt());
			savedPaint.setStyle((Paint.Style) inStream.readObject());
			savedPaint.setStrokeJoin((Paint.Join) inStream.readObject());
			savedPaint.setStrokeCap((Paint.Cap) inStream.readObject());

			// Is getXfermode necessary ?
			if (inStream.readBoolean())
				savedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			else
				savedPaint.setXfermode(null);

			savePathActions = (ArrayList<float[]>) inStream.readObject();

			reconstructPathFromPathActions();

		}

		private void writeObject(ObjectOutputStream outStream)
				throws IOException {

			outStream.writeInt(savedBrushType);

			outStream.writeInt(savedPaint.getColor());
			outStream.writeFloat(savedPaint.getStrokeWidth());
			outStream.writeInt(savedPaint.getFlags());
			outStream.writeObject((savedPaint.getStyle()));
			outStream.writeObject(savedPaint.getStrokeJoin());
			outStream.writeObject((savedPaint.getStrokeCap()));

			// Is getXfermode necessary ?

			if (savedPaint.getXfermode() != null) {
				outStream.writeBoolean(true);
			} else {
				outStream.writeBoolean(false);
			}

			outStream.writeObject(savePathActions);
		}

	}

	private class TextStroke implements Serializable {
		private static final long serialVersionUID = 2L;
		private transient Path savedPath;
		private transient Paint savedPaint;
		private String savedText;
		private ArrayList<float[]> savePathActions;
		private String savedTypeFaceFileName;

		private TextStroke(String text, Paint paint, Path path,
				ArrayList<float[]> pathActions, String typeFaceFileName) {

			savedText = text;

			savedPath = path;

			savedPaint = paint;

			savePathActions = pathActions;

			savedTypeFaceFileName = typeFaceFileName;
		}

		private String getText() {
			return savedText;
		}

		private Path getPath() {
			return savedPath;
		}

		private Paint getPaint() {
			return savedPaint;
		}

		private void reconstructPathFromPathActions() {
			savedPath = new Path();

			// Loop through the pathActions.
			for (float[] pathActionItem : savePathActions) {
				if (pathActionItem != null) {
					if (pathActionItem[0] == 1f) {
						// Does lineTo.
						savedPath.lineTo(pathActionItem[1], pathActionItem[2]);
					} else if (pathActionItem[0] == 0f) {
						// Does moveTo.
						savedPath.moveTo(pathActionItem[1], pathActionItem[2]);
					} else if (pathActionItem[0] == 2f) {
						// Does quadTo.
						savedPath.quadTo(pathActionItem[1], pathActionItem[2],
								pathActionItem[3], pathActionItem[4]);

					}
				}
			}
		}

		/**
		 * The text, typeface and path are read after the paint, matching writeObject. The typeface
		 * is applied last, once savedPaint exists.
		 */
		private void readObject(ObjectInputStream inStream) throws IOException,
				ClassNotFoundException {

			savedPaint = new Paint();
			savedPaint.setColor(inStream.readInt());
			savedPaint.setTextSize(inStream.readFloat());
			savedPaint.setStrokeWidth(inStream.readFloat());

			savedPaint.setFlags(inStream.readInt());

			savedPaint.setStyle((Paint.Style) inStream.readObject());
			savedPaint.setStrokeJoin((Paint.Join) inStream.readObject());
			savedPaint.setStrokeCap((Paint.Cap) inStream.readObject());

			// Is getXfermode necessary ?
			if (inStream.readBoolean())
				savedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			else
				savedPaint.setXfermode(null);

			savePathActions = (ArrayList<float[]>) inStream.readObject();

			reconstructPathFromPathActions();

			savedText = (String) inStream.readObject();

			savedTypeFaceFileName = (String) inStream.readObject();
			if (savedTypeFaceFileName != null) {
				savedPaint.setTypeface(Typeface
						.createFromFile(savedTypeFaceFileName));
			}
		}

		private void writeObject(ObjectOutputStream outStream)
				throws IOException {

			outStream.writeInt(savedPaint.getColor());
			outStream.writeFloat(savedPaint.getTextSize());
			outStream.writeFloat(savedPaint.getStrokeWidth());

			outStream.writeInt(savedPaint.getFlags());

			outStream.writeObject((savedPaint.getStyle()));
			outStream.writeObject(savedPaint.getStrokeJoin());
			outStream.writeObject((savedPaint.getStrokeCap()));

			// Is getXfermode necessary ?

			if (savedPaint.getXfermode() != null) {
				outStream.writeBoolean(true);
			} else {
				outStream.writeBoolean(false);
			}

			outStream.writeObject(savePathActions);

			outStream.writeObject(savedText);

			outStream.writeObject(savedTypeFaceFileName);
		}

	}

}
