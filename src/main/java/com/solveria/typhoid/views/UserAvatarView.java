/*
 * Shows a user's avatar, optionally circular, under a rounded-corner mask overlay, and lets the
 * user replace it from the camera or the gallery and upload it. Tapping an editable view opens a
 * dialog that starts a camera or picker activity. The host's onActivityResult must then call
 * onPhotoTaken or onCameraRollSelected, and both hand off to userPickedImage. That method runs a
 * ThumbnailTask whose callback shows and caches the square thumbnail and can call
 * maybeUploadAvatarImage, whose result returns through onFinishedUploadOrError. Two static fields
 * shared by every instance hold the in-progress photo, so another instance's setUserId shows it
 * until the upload succeeds.
 */
package com.solveria.typhoid.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.AvatarCache;
import com.solveria.typhoid.Constants;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.R;
import com.solveria.typhoid.S3Uploader;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.ThumbnailTask;
import com.solveria.typhoid.UploadHelper;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.RawImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class UserAvatarView extends RelativeLayout implements UploadHelper.Callback {

	protected static final String TAG = Util.getLogTag(UserAvatarView.class);
	/**
	 * MASK is the view id given to the mask ImageView.
	 */
	private static final int MASK = 2;
	private static final int EDITABLE_OVERLAY = 3;
	private Context mContext;
	private String mUserId;
	private ImageView mImageView;
	private boolean mCircular = false;
	private int mPlaceholder;
	private int mPlaceholderBg;
	/**
	 * Static, so it is shared by all instances. It is true while a thumbnail is being made, which
	 * stops setUserId from loading the cached avatar over the new photo.
	 */
	private static boolean sTempChangingPhoto = false;
	/**
	 * Static square thumbnail of the picked photo. It is set when thumbnailing succeeds and
	 * cleared only on a successful upload, and setUserId shows it in preference to the cache.
	 */
	private static Bitmap sTempBitmapStorage = null;
	private ImageView mMask;
	public interface OnAvatarUploadedListener {
		public void onAvatarUploaded(Status s);
	};
	public interface OnAvatarTappedListener {
		public void onAvatarTapped();
	};

	private Activity mAct;

	public UserAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UserAvatarView);

			if (a.hasValue(R.styleable.UserAvatarView_circular)) {
				mCircular = a.getBoolean(R.styleable.UserAvatarView_circular, false);
			}
			if (a.hasValue(R.styleable.UserAvatarView_placeholder)) {
				mPlaceholder = a.getResourceId(R.styleable.UserAvatarView_placeholder, 0);
			}
			if (a.hasValue(R.styleable.UserAvatarView_placeholderBg)) {
				mPlaceholderBg = a.getColor(R.styleable.UserAvatarView_placeholderBg, 0);
			}
			a.recycle();
		}
		// The context must be an Activity or this cast throws. onPhotoTaken sends its broadcast
		// through this Activity.
		mAct = (Activity) context;
		mContext = context;
		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mMask = new ImageView(context);

		mMask.setId(MASK);
		mMask.setVisibility(View.VISIBLE);

		// The image is added before the mask, so the mask draws on top of it.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mImageView,lp);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mMask,lp);

		setMaskColor(Color.WHITE);

		if (mPlaceholder != 0) {
			// Decoding is posted so it runs after construction. A circular placeholder is already
			// round and fit-centered, so the square mask is hidden for it.
			mImageView.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap bm = BitmapFactoryInstrumentation.decodeResource(getResources(),mPlaceholder);
                    if (mCircular) {
                        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        mImageView.setImageBitmap(Util.createCircularBitmap(bm));
                        mMask.setVisibility(INVISIBLE);
                    }
                    else {
                        mImageView.setImageBitmap(bm);
                    }
                    if (mPlaceholderBg != 0) {
                    }
                }
            });
		}
	}
	public void setMaskColor(int color) {
		// The mask bitmap is rebuilt in the given color at 75 dp converted to pixels plus one,
		// each time this is called.
		mMask.setImageBitmap(Util.createRoundedCornerAvatarMask((int)Util.getDp(mContext, 75.0f) + 1,2,10,color,true));
	}
	public void setMaskEnabled(boolean enabled) {
		mMask.setVisibility( (enabled ? View.VISIBLE : View.GONE) );
	}
	/**
	 * Saved with commit to shared preferences, so the path is still readable when onPhotoTaken
	 * runs after the camera activity returns.
	 */
	protected void storeCurrentPhotoPath(String absolutePath) {
		SharedPreferences.Editor ed = AppState.INSTANCE.getPrefs().edit();
		ed.putString("currentAvatar", absolutePath);
		ed.commit();
	}
	/**
	 * Returns null if no photo path has been stored yet.
	 */
	public String getCurrentPhotoPath() {
		return AppState.INSTANCE.getPrefs().getString("currentAvatar", null);
	}

	public void setEditable(final Fragment fragment) {
		setEditable(true, fragment, null);
	}
	public void setEditable(final Activity activity) {
		setEditable(true, null, activity);
	}
	/**
	 * The caller's onActivityResult must match these request codes (camera, gallery) and then
	 * call onPhotoTaken or onCameraRollSelected. The fragment wins if both are given. Passing
	 * false removes the click listener.
	 */
	private void setEditable(final boolean editable, final Fragment fragment, final Activity activity) {
		if (editable) {
			setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					String[] animals = { "Take Photo", "Existing Photo", "Cancel"};

					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

					builder.setItems(animals, new DialogInterface.OnClickListener() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void onClick(DialogInterface dialog, int which) {

							OKLog.w(TAG, which + " was clicked");
							// Every choice, Cancel (index 2) included, notifies the tapped
							// listener and hides the soft keyboard before anything else happens.
							if (mTappedListener != null) {
								mTappedListener.onAvatarTapped();
							}
							InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getWindowToken(), 0);
							if (which == 0) { // take photo

								// The photo goes into a SolveRia folder under public Pictures. Its
								// name is okh_profile_ plus a yyyyMMdd_HHmmss timestamp, so each
								// capture gets a new file.
								File albumDir = new File(
										Environment.getExternalStoragePublicDirectory(
												Environment.DIRECTORY_PICTURES), "SolveRia");

								albumDir.mkdirs();

								// Create an image file name
								String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
								String imageFileName = "okh_profile_" + timeStamp + ".jpg";
								File image = new File(albumDir, imageFileName);


								// The path must be stored before launching, because the capture
								// intent only writes the file and returns no path. onPhotoTaken
								// reads it back from preferences.
								storeCurrentPhotoPath(image.getAbsolutePath());


								Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
								// Requests the front camera through a non-standard extra.
								takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);

								// The fragment is used when present. Otherwise activity must be
								// non-null.
								if (fragment != null) {
									fragment.startActivityForResult(takePictureIntent,
											Constants.INTENT_ID_TAKE_PHOTO);
								}
								else {
									activity.startActivityForResult(takePictureIntent,
											Constants.INTENT_ID_TAKE_PHOTO);
								}
							}
							else if (which == 1) { // camera roll
								Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
								photoPickerIntent.setType("image/*");
								if (fragment != null) {
									fragment.startActivityForResult(photoPickerIntent,
											Constants.INTENT_ID_CAMERA_ROLL);
								}
								else {
									activity.startActivityForResult(photoPickerIntent,
											Constants.INTENT_ID_CAMERA_ROLL);
								}
							}
						}
					});
					builder.show();




				}
			});
		}
		else {
			setOnClickListener(null);
		}

	}
	public void setUserId(String userId) {
		mUserId  = userId;
	}
	/**
	 * If a picked photo is pending in sTempBitmapStorage, it is shown (as a circle via AvatarCache
	 * when circular) instead of loading. While a thumbnail is still in progress, the current image
	 * is left alone. Otherwise the cached avatar is loaded asynchronously. Both display paths
	 * report the bitmap to the image update listener.
	 */
	public void setUserId(String userId, boolean circular) {
		mUserId  = userId;
		mCircular = circular;
		if (sTempBitmapStorage != null) {
			if (mCircular) {
				Bitmap circularBmp = AvatarCache.INSTANCE.getOrCreateCircularBitmap(userId, sTempBitmapStorage);
				mImageView.setImageBitmap(circularBmp);
			}
			else {
				mImageView.setImageBitmap(sTempBitmapStorage);
			}
			listenerCallback(sTempBitmapStorage);
		}
		else if(!sTempChangingPhoto){
			AvatarCache.INSTANCE.loadAvatar(userId, mImageView, 0,circular,new AvatarCache.AvatarCallback() {

				@Override
				public void callback(Bitmap bmp) {
					listenerCallback(bmp);
				}
			});
		}
	}
	public String getUserId() {
		return mUserId;
	}

	/**
	 * Requires that the take-photo choice stored a path. A null path makes new File throw
	 * NullPointerException.
	 */
	public void onPhotoTaken(boolean upload) {



		// add the picture to the photos gallery
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File photoFile = new File(getCurrentPhotoPath());
		Uri contentUri = Uri.fromFile(photoFile);
		mediaScanIntent.setData(contentUri);
		// Sent through the Activity captured in the constructor.
		mAct.sendBroadcast(mediaScanIntent);
		userPickedImage(null, photoFile, upload);


	}

	public void onCameraRollSelected(Uri selectedImage, boolean upload) {
		OKLog.i(TAG, "got image from camera roll" + selectedImage + ", thumbnailing..."
				);

		userPickedImage(selectedImage, null, upload);

	}
	private RawImage mSquareImage;
	private OnAvatarUploadedListener mUploadedListener;
	private OnAvatarTappedListener mTappedListener;

	/**
	 * Expects exactly one of uri or file. With both null, no task runs, the flag is reset and an
	 * error toast is shown. The size arguments are passed to ThumbnailTask as they are.
	 */
	private void userPickedImage(Uri uri, File file, final boolean upload) {
		// Set before the task starts, so a setUserId call in the meantime does not load the old
		// avatar over the new photo.
		sTempChangingPhoto = true;
		ThumbnailTask.Callback cb = new ThumbnailTask.Callback() {
			@Override
			public void thumbnailDone(Status status, File sourceFile, RawImage full,
					RawImage medium, final RawImage square) {
				// Cleared on both success and failure, which lets setUserId load from the cache
				// again.
				sTempChangingPhoto = false;
				if (!status.ok()) {
					Throwable exc = new Throwable("thumbnailing " + sourceFile + " failed: " + status);
					Util.logException(exc);
					// Failure goes through the upload-completion path, so the uploaded listener
					// still receives the error status and a toast is shown.
					onFinishedUploadOrError(status, null);
				} else {
					// UI updates are posted to the image view. The static storage and mSquareImage
					// below are set at once on the callback thread, before this runnable runs.
					mImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The cache entry is replaced only when the current user's id is
                            // known.
                            if (!Util.isNullOrEmpty(AppState.INSTANCE.getMyId())) {
                                AvatarCache.INSTANCE.replaceAvatar(AppState.INSTANCE.getMyId(), square.bm, Util.now());
                            }
                            if (mCircular) {
                                Bitmap circularBmp = AvatarCache.INSTANCE.getOrCreateCircularBitmap(AppState.INSTANCE.getMyId(), square.bm);
                                mImageView.setImageBitmap(circularBmp);
                            } else {
                                mImageView.setImageBitmap(square.bm);
                            }
                            listenerCallback(square.bm);
                        }
                    });
					sTempBitmapStorage = square.bm;
					mSquareImage = square;
					// Without upload, the square image waits in mSquareImage until
					// maybeUploadAvatarImage is called.
					if (upload) {
						maybeUploadAvatarImage();
					}
				}
			}
		};

		ThumbnailTask tt = null;
		if (uri != null) {
			tt = new ThumbnailTask(mContext, uri, false, -1, 300, 150, cb);
		}
		else if (file != null) {
			tt = new ThumbnailTask(mContext, file, false, -1, 300, 150, cb);
		}

		if (tt != null) {

			if (tt instanceof AsyncTask){AsyncTaskInstrumentation.execute(tt, new Void[0]);} else {tt.execute(new Void[0]);};
		}
		else {
			sTempChangingPhoto = false;
			errorChangingImage();
		}

	}

	/**
	 * If nothing has been picked or there is no active user yet, a new default Status is posted to
	 * the uploaded listener and mSquareImage is kept, so a later call can still upload. Otherwise
	 * the square bitmap is compressed to JPEG at quality 92 and uploaded, with this view as
	 * UploadHelper's callback.
	 */
	public void maybeUploadAvatarImage() {
		if (mSquareImage == null) {
			post(new Runnable() {
				@Override
				public void run() {
					maybeCallUploadedListener(new Status());
				}
			});
		}
		else if (AppState.INSTANCE.getActiveUser() == null) {
			post(new Runnable() {
                @Override
                public void run() {
                    maybeCallUploadedListener(new Status());
                }
            });
			OKLog.w(TAG, "waiting to upload");
		}
		else {

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			mSquareImage.bm.compress(Bitmap.CompressFormat.JPEG, 92, bytes);




			// If flush throws, the error is posted to onFinishedUploadOrError and nothing is
			// uploaded.
			try {
				bytes.flush();
			} catch (final IOException e) {
				post(new Runnable() {
                    @Override
                    public void run() {
                        onFinishedUploadOrError(new Status(e), null);
                    }
                });
				Util.logException(TAG, e);
				return;
			}
			byte[] data = bytes.toByteArray();

			UploadHelper.uploadAvatar(new ByteArrayInputStream(data), data.length, this);
		}

	}
	/**
	 * On success, the avatar is reloaded from AvatarCache. Once that load finishes, the image
	 * update listener is notified and profileImageUpdated is fired with the user id and bitmap.
	 */
	@Override
	public void onFinishedUploadOrError(Status status, S3Uploader.UploadResult res) {
		if (status.ok()) {
			AvatarCache.INSTANCE.loadAvatar(mUserId, mImageView, 0, mCircular,new AvatarCache.AvatarCallback() {
				@Override
				public void callback(final Bitmap bmp) {
					listenerCallback(bmp);
					NotificationCenter.fire("profileImageUpdated",null,mUserId,bmp);
				}
			});


			// Clearing both pending images makes later setUserId calls load from the cache instead
			// of the temporary bitmap. On failure they are kept, so the upload can be retried.
			mSquareImage = null;
			sTempBitmapStorage = null;
			maybeCallUploadedListener(status);
		}
		else {
			OKLog.w(TAG, "error uploading avatar "+status);
			errorChangingImage();
			maybeCallUploadedListener(status);

		}
	}

	private void errorChangingImage() {
		Util.shortToast("There was a problem changing your image. Please try again later.");

	}
	private ViewUtils.ImageUpdateListener mUpdateListener;

	private void listenerCallback(Bitmap bmp) {
		if (mUpdateListener  != null) {
			mUpdateListener.onImageUpdate(bmp);
		}
	}
	/**
	 * A null url shows the default avatar. Otherwise AQuery loads the url with memory and file
	 * caching and a target width of 60, falling back to the default avatar.
	 */
	public void setImageUrl(String url) {
		if (url == null) {
			mImageView.setImageResource(R.drawable.default_avatar_01);
		}
		else {
			BitmapAjaxCallback updatedCb = new BitmapAjaxCallback() {
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm,
						AjaxStatus status) {
					super.callback(url, iv, bm, status);

				}
			};
			AQuery aQuery = new AQuery(mImageView);
			aQuery.image(url, true, true, 60, R.drawable.default_avatar_01, updatedCb);
		}
	}
	private void maybeCallUploadedListener(final Status status) {
		// Does nothing when no listener is set, so status results are dropped silently.
		if (mUploadedListener != null) {
			mUploadedListener.onAvatarUploaded(status);
		}

	}
	public void setOnAvatarUploadedListener(OnAvatarUploadedListener onAvatarUploadedListener) {
		mUploadedListener = onAvatarUploadedListener;
	}
	public void setOnAvatarTappedListener(OnAvatarTappedListener listener) {
		mTappedListener = listener;
	}
	public void setImageUpdateListener(ViewUtils.ImageUpdateListener listener) {
		mUpdateListener = listener;

	}
	/**
	 * Null until a thumbnail succeeds, and null again after a successful upload.
	 */
	public RawImage getRawImage() {
		return mSquareImage;
	}

}
