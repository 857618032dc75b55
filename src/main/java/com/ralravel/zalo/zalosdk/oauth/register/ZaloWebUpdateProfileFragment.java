/*
 * Collects a display name, gender, birthday and optional avatar for an account, then sends them
 * with UpdateProfileAsyncTask or skips straight to completing the login. newInstance stores the
 * account values as arguments, and onCreateView reads them back and prefills the form; the update
 * button stays disabled until the name text is longer than two characters. Picking an avatar goes
 * from a choice dialog through runtime permission checks to the gallery or camera, and
 * onActivityResult decodes the returned image into avatarBitmap. Birthdays are held in the
 * TextView as dd/MM/yyyy and converted to yyyy-MM-dd only when the request is built.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.common.BitmapHelper;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The fragment is its own click and touch listener: onClick dispatches on which view was hit, and
 * onTouch handles the clear icon inside the name field.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class ZaloWebUpdateProfileFragment extends ZaloWebLoginBaseFragment implements View.OnClickListener, View.OnTouchListener {
    private LayoutInflater inflater;
    private EditText nameInput;
    private TextView birthday;
    private View edit_day;
    private View update, next;
    private RadioButton maleButton, femaleButton;
    private ImageView update_avatar;
    private String phoneNumber;
    private String countryCode;
    /**
     * uid, oauthCode, zprotect and displayName are passed on to onLoginCompleted; token,
     * phoneNumber and countryCode go only into the update request.
     */
    private long uid;
    private String oauthCode;
    private String displayName;
    private String gender;
    private String dob;
    private int zprotect;
    private String token;
    /**
     * Stays null until an image result decodes; updateProfile passes whatever it holds to
     * BitmapHelper.toByteArray.
     */
    private Bitmap avatarBitmap;
    private static final String TITLE = "Cập nhật thông tin";

    /**
     * Activity request codes; onActivityResult does not check which code came back, so any
     * RESULT_OK result is treated as an image.
     */
    static final int SELECT_PICTURE = 1;
    static final int REQUEST_IMAGE_CAPTURE = 2;
    static final int REQUEST_CROP = 3;
    /**
     * Permission request codes. READ_FOR_CAMERA asks for the same storage permission as READ, but
     * marks that the camera, not the gallery, should open once it is granted.
     */
    static final int REQUEST_PERMISSION_READ = 11;
    static final int REQUEST_PERMISSION_CAMERA = 12;
    static final int REQUEST_PERMISSION_READ_FOR_CAMERA = 13;

    public static ZaloWebUpdateProfileFragment newInstance(String phoneNumber, String countryCode, long uid, String oauthCode, String userName, String gender, String birthday, int zprotect, String socialId, String token) {
        // The values go into the arguments Bundle so that they come back in onCreateView,
        // including when the system recreates the fragment.
        ZaloWebUpdateProfileFragment fragment = new ZaloWebUpdateProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putString("phoneNumber", phoneNumber);
        bundle.putString("countryCode", countryCode);
        bundle.putLong("uid", uid);
        bundle.putString("oauthCode", oauthCode);
        bundle.putString("displayName", userName);
        bundle.putString("gender", gender);
        bundle.putString("dob", birthday);
        bundle.putInt("zprotect", zprotect);
        bundle.putString("token", token);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = Utils.getResourceId(getContext(), "zalosdk_fragment_zalo_web_update_profile", "layout");
        // Fields are refilled from the arguments each time the view is built, so edits made only
        // to fields are lost when the view is rebuilt.
        Bundle bundle = getArguments();
        phoneNumber = bundle.getString("phoneNumber");
        countryCode = bundle.getString("countryCode");
        uid = bundle.getLong("uid");
        oauthCode = bundle.getString("oauthCode");
        displayName = bundle.getString("displayName");
        gender = bundle.getString("gender");
        dob = bundle.getString("dob");
        zprotect = bundle.getInt("zprotect");
        token = bundle.getString("token");
        this.inflater = inflater;
        View view = inflater.inflate(layoutId, container, false);
        int buttonId = Utils.getResourceId(getContext(), "name", "id");
        nameInput = (EditText) view.findViewById(buttonId);
        nameInput.setOnTouchListener(this);
        nameInput.requestFocus();
        // A null or empty name leaves the field blank.
        if (!TextUtils.isEmpty(displayName)) {
            nameInput.setText(displayName);
        }

        // Only "2" or "female" selects female; any other value, such as "1" or "male", checks the
        // male button.
        boolean isFemale = gender.equals("2") || gender.equals("female");

        buttonId = Utils.getResourceId(getContext(), "gender_male", "id");
        maleButton = (RadioButton) view.findViewById(buttonId);
        maleButton.setOnClickListener(this);
        maleButton.setChecked(!isFemale);

        buttonId = Utils.getResourceId(getContext(), "gender_female", "id");
        femaleButton = (RadioButton) view.findViewById(buttonId);
        femaleButton.setOnClickListener(this);
        femaleButton.setChecked(isFemale);

        buttonId = Utils.getResourceId(getContext(), "edit_day", "id");
        edit_day = view.findViewById(buttonId);
        edit_day.setOnClickListener(this);

        buttonId = Utils.getResourceId(getContext(), "update", "id");
        update = view.findViewById(buttonId);
        update.setOnClickListener(this);


        buttonId = Utils.getResourceId(getContext(), "update_avatar", "id");
        update_avatar = (ImageView) view.findViewById(buttonId);
        update_avatar.setOnClickListener(this);

        buttonId = Utils.getResourceId(getContext(), "birthday", "id");
        birthday = (TextView) view.findViewById(buttonId);
        // Parsing and formatting again normalises the text, for example "5/3/1990" becomes
        // "05/03/1990". Because the parser is lenient, "31/02/1990" rolls over to "03/03/1990".
        // Unparseable text falls back to 01/01/1970.
        if (TextUtils.isEmpty(dob)) {
            birthday.setText("01/01/1970");
        } else {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            Date date = null;
            try {
                date = format.parse(dob);
                birthday.setText(new SimpleDateFormat("dd/MM/yyyy").format(date));
            } catch (Exception e) {
                e.printStackTrace();
                birthday.setText("01/01/1970");
            }
        }

        birthday.setOnClickListener(this);

        buttonId = Utils.getResourceId(getContext(), "next", "id");
        next = view.findViewById(buttonId);
        next.setOnClickListener(this);

        nameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts the raw text, spaces included: "Ann" (3) enables the button and "Al" (2)
                // disables it. "   " also enables it, but validate rejects it after trimming.
                int lenName = s.toString().length();
                if (lenName > 2) {
                    displayClearImage();
                    enableBtnContinue();
                } else {
                    hideClearImage();
                    disableBtnContinue();
                }
            }
        });

        // The watcher was added after the prefill, so a prefilled name does not enable the button
        // until the text changes.
        hideClearImage();
        disableBtnContinue();
        setTouchHide(view, "parent0");
        return view;
    }

    private void disableBtnContinue() {
        update.setEnabled(false);
        // Alpha 51 of 255 draws the disabled button at about a fifth of its opacity;
        // enableBtnContinue restores 255.
        update.getBackground().setAlpha(51);
    }

    private void enableBtnContinue() {
        update.setEnabled(true);
        update.getBackground().setAlpha(255);
    }

    private void displayClearImage() {
        // The icon goes in the right-hand slot (index 2), which is the slot onTouch checks for a
        // tap to clear the field.
        nameInput.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                Utils.getResourceId(getActivity(), "zalosdk_icon_x", "drawable"),
                0);
    }

    private void hideClearImage() {
        nameInput.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                0,
                0);
    }


    protected ZaloWebUpdateProfileFragmentListener listener;

    public interface ZaloWebUpdateProfileFragmentListener extends ZaloWebLoginBaseFragmentListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the cast fails, listener stays null, and the update callback then reports
            // nothing.
            listener = (ZaloWebUpdateProfileFragmentListener) super.listener;
        } catch (ClassCastException e) {
            Log.e(context.getClass().getSimpleName() + " must implement " + ZaloWebLoginFragment.ZaloWebLoginFragmentListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void onResume() {
        super.onResume();
        setTitle(TITLE);
        hideBackButton();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        if (maleButton == v) {
            hideKeyboard();
            femaleButton.setChecked(false);
        } else if (femaleButton == v) {
            hideKeyboard();
            maleButton.setChecked(false);
        } else if (edit_day == v || birthday == v) {
            hideKeyboard();
            edit_day.setEnabled(false);
            openDatePicker();
        } else if (update == v) {
            updateProfile();
        } else if (update_avatar == v) {
            hideKeyboard();
            showPhotoActionDialog();
        } else if (next == v) {
            skipUpdateProfile();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Uri imageUri;
            // A gallery pick returns its URI in data; a camera capture writes to EXTRA_OUTPUT and
            // may return no data, so the stored capture URI is used instead.
            if (data != null && data.getData() != null) {
                imageUri = data.getData();
            } else {
                imageUri = mImageCaptureUri;
            }
            try {
                // The image is decoded within 512 by 512 and corrected for rotation. If this
                // throws, the error is only logged and the previous avatarBitmap is kept.
                avatarBitmap = BitmapHelper.handleSamplingAndRotationBitmap(this.getContext(), imageUri,
                        512, 512);
                update_avatar.setImageBitmap(avatarBitmap);
                // Deletes the camera's temporary file after decoding; a picked image is the
                // user's own and is left alone.
                File f = new File(imageUri.getPath());
                if(imageUri.equals(mImageCaptureUri) && f.exists()) {
                    f.delete();
                }
            } catch (Exception ex) {
                Log.e(ex);
            }

        }
    }

    /**
     * Each choice starts its permission check and then closes the dialog; the chosen action
     * continues either at once or in onRequestPermissionsResult.
     */
    private void showPhotoActionDialog() {
        int layoutId = Utils.getResourceId(getContext(), "custom_photo_action_dialog", "layout");
        View dialoglayout = inflater.inflate(layoutId, null);
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        dialog.getWindow().setBackgroundDrawable(back);
        dialog.setContentView(dialoglayout);
        int id = Utils.getResourceId(getContext(), "open_photo", "id");
        View open_photo = dialog.findViewById(id);
        open_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkOpenPhotoPermission(REQUEST_PERMISSION_READ);
                dialog.dismiss();
            }
        });
        id = Utils.getResourceId(getContext(), "take_camera", "id");
        View take_camera = dialog.findViewById(id);
        take_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkOpenCameraPermission();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * reqCode chooses both the rationale text and what opens once storage access is granted:
     * REQUEST_PERMISSION_READ opens the gallery, any other code opens the camera. When a rationale
     * is due, the user is sent to the settings screen instead of being asked again.
     */
    private void checkOpenPhotoPermission(int reqCode) {
        int hasPermissionOpenPhoto = ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasPermissionOpenPhoto != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showMessageOKCancel(reqCode == REQUEST_PERMISSION_READ ? "You need to allow access to Photo Gallery" : "Camera need to store photo to your sd card.",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gotoSettings();
                            }
                        });
            } else {
                this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        reqCode);
            }
        } else {
            if (reqCode == REQUEST_PERMISSION_READ) {
                openImageIntentPicker();
            } else {
                openCameraCapture();
            }
        }
    }

    /**
     * The camera permission is only requested when the manifest declares it. If it is undeclared
     * or already granted, the flow goes straight to the storage check with READ_FOR_CAMERA, so the
     * camera needs both permissions. Example: camera missing, request 12 granted, storage check
     * with 13, storage granted, then openCameraCapture.
     */
    private void checkOpenCameraPermission() {
        boolean cameraNotGranted = ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        boolean hasPermissionCameraDeclared = Utils.hasPermissionInManifest(this.getContext(), "android.permission.CAMERA");
        if (hasPermissionCameraDeclared && cameraNotGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                showMessageOKCancel("You need to allow access to Camera",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gotoSettings();
                            }
                        });
            } else {
                this.requestPermissions(new String[]{Manifest.permission.CAMERA},
                        REQUEST_PERMISSION_CAMERA);
            }
        } else {
            checkOpenPhotoPermission(REQUEST_PERMISSION_READ_FOR_CAMERA);
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // Cancel has no listener, so it only closes the dialog and the pending action is dropped.
        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton("Go Settings", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    private void gotoSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens this app's own details page in system settings, where the user can
        // grant the permission.
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        getContext().startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_READ_FOR_CAMERA) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCameraCapture();
            }
        } else if (requestCode == REQUEST_PERMISSION_READ) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImageIntentPicker();
            }
        } else if (requestCode
                == REQUEST_PERMISSION_CAMERA) {
            // For Open Camera but call open photo
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkOpenPhotoPermission(REQUEST_PERMISSION_READ_FOR_CAMERA);
            }
        }
    }

    private void openImageIntentPicker() {
        final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // This also sets a new temporary URI, which onActivityResult falls back to only when the
        // picker returns no data URI.
        mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
        galleryIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        startActivityForResult(galleryIntent, SELECT_PICTURE);
    }

    /**
     * Last temporary file URI built by either launcher. onActivityResult uses it as the fallback
     * source and deletes the file only when the decoded URI equals it.
     */
    private Uri mImageCaptureUri;

    private void openCameraCapture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app handles image capture, nothing launches and the user gets no message.
        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            // The millisecond timestamp gives each capture its own file name under the external
            // storage root.
            mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            takePictureIntent.putExtra("return-data", true);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Only the trimmed name is checked; the birthday and avatar are optional here.
     */
    private boolean validate() {
        String name = nameInput.getText().toString().trim();
        if (name.length() == 0) {
            showMessageDialog("THÔNG BÁO", "Vui lòng nhập họ tên.");
            return false;
        }
        return true;
    }

    private void updateProfile() {
        if (validate()) {
            UpdateProfileAsyncTask.Request request = new UpdateProfileAsyncTask.Request();
            displayName = nameInput.getText().toString().trim();
            request.token = token;
            request.phone = phoneNumber;
            request.uid = uid;
            request.displayName = displayName;
            // 1 means male and 2 female, matching the "2" that onCreateView reads as female.
            request.gender = maleButton.isChecked() ? 1 : 2;
            request.avatar = BitmapHelper.toByteArray(avatarBitmap);
            request.countryCode = countryCode;
            String day = birthday.getText().toString();
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            Date date = null;
            try {
                // For example, "05/03/1990" becomes "1990-03-05". If parsing fails, request.dob is
                // left unset and the request is still sent.
                date = format.parse(day);
                request.dob = new SimpleDateFormat("yyyy-MM-dd").format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            showLoading();
            UpdateProfileAsyncTask task = new UpdateProfileAsyncTask(getContext(), new UpdateProfileAsyncTask.Callback() {
                @Override
                public void onCompleted(UpdateProfileAsyncTask.Response response) {
                    // Loading is hidden before anything else. If the fragment was detached while
                    // the task ran, listener is null and the result is dropped.
                    hideLoading();
                    if (listener != null) {
                        // A non-zero code shows the server's message and keeps the form open; zero
                        // completes login with the trimmed name that was sent.
                        if (response.code != 0) {
                            showMessageDialog("THÔNG BÁO", response.message);
                        } else {
                            onLoginCompleted(0, uid, oauthCode, zprotect, displayName, true);
                        }
                    }
                }
            });
            task.execute(request);
        }
    }

    private void skipUpdateProfile() {
        // Only this exact phone string reports -1 with a zero uid and empty strings; any other
        // number completes with the stored values.
        if ("0999666666".equalsIgnoreCase(phoneNumber)) {
            onLoginCompleted(-1, 0, "", 0, "", true);
        } else {
            // displayName is the argument value unless an earlier update attempt replaced it with
            // the typed name.
            onLoginCompleted(0, uid, oauthCode, zprotect, displayName, true);
        }
    }

    private void clearNameInput() {
        nameInput.setText("");
    }

    private void openDatePicker() {
        Date date;
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        try {
            // The picker opens on the date already shown; if that text does not parse, it opens on
            // today's date.
            date = format.parse(birthday.getText().toString());
        } catch (Exception e) {
            date = new Date();
        }

        DatePickerFragment newFragment = new DatePickerFragment(date, new DatePickerFragment.DatePickerListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // month arrives zero-based, so day 5, month 2, year 1990 becomes "05/03/1990", the
                // same format onCreateView writes and updateProfile parses.
                String sDay = String.valueOf(day);
                if (sDay.length() == 1) {
                    sDay = "0" + sDay;
                }
                String sMonth = String.valueOf(month + 1);
                if (sMonth.length() == 1) {
                    sMonth = "0" + sMonth;
                }
                String sYear = String.valueOf(year);
                birthday.setText(sDay + "/" + sMonth + "/" + sYear);
                // Re-enables the date row, which onClick disabled before opening the picker.
                ZaloWebUpdateProfileFragment.this.edit_day.setEnabled(true);
            }

            @Override
            public void onDismiss() {
                ZaloWebUpdateProfileFragment.this.edit_day.setEnabled(true);
            }
        });
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A lift inside the icon's width from the field's right edge clears the text. For example,
        // with right at 600 and a 48-pixel icon, x at 552 or more clears.
        if (v == nameInput && event.getAction() == MotionEvent.ACTION_UP) {
            if (nameInput.getCompoundDrawables() != null
                    && nameInput.getCompoundDrawables()[2] != null) {

                if (event.getRawX() >= (
                        nameInput.getRight() - nameInput.getCompoundDrawables()[2].getBounds().width())) {
                    clearNameInput();
                }
            }
        }
        // Returning false lets the EditText still handle the touch itself, for focus and cursor
        // placement.
        return false;
    }

    /**
     * DatePicker handler
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
        DatePickerListener listener;
        Date defaultDate;

        /**
         * The system recreates the fragment through this one: the dialog gets back the date it
         * showed from its saved state, but the listener can't be restored, so a pick there is not
         * reported.
         */
        public DatePickerFragment() {
            this(new Date(), null);
        }

        /**
         * A null listener is allowed, and every callback checks for it.
         */
        public DatePickerFragment(Date defaultDate, DatePickerListener listener) {
            this.listener = listener;
            this.defaultDate = defaultDate;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DatePickerDialog datepickerdialog = null;
            // Start the picker at the given default date
            final Calendar c = Calendar.getInstance();
            c.setTime(defaultDate);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Pick the dialog theme by platform version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                datepickerdialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert, this, year, month, day);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                datepickerdialog = new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this, year, month, day);
            }
            else {
                datepickerdialog = new DatePickerDialog(getActivity(), AlertDialog.THEME_TRADITIONAL, this, year, month, day);
            }
            // The max date is the moment the dialog is built, so a future birthday cannot be
            // chosen.
            datepickerdialog.getDatePicker().setMaxDate(new Date().getTime());
            datepickerdialog.setOnCancelListener(this);
            datepickerdialog.setOnDismissListener(this);
            return datepickerdialog;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (listener != null) {
                listener.onDateSet(view, year, month, day);
            }
        }

        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (listener != null) {
                listener.onDismiss();
            }
        }

        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (listener != null) {
                listener.onDismiss();
            }
        }

        /**
         * month is zero-based, as in Calendar. onDismiss runs for both cancel and dismiss, with no
         * way to tell them apart.
         */
        interface DatePickerListener {
            public void onDateSet(DatePicker view, int year, int month, int day);

            public void onDismiss();
        }
    }
}
