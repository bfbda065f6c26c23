/*
 * Runs the driver sign-up form: it restores a locally stored DriverRegistration into the inputs on
 * resume and writes the inputs back on pause. Photo pickers upload images and record the returned
 * URLs in the same stored registration, keyed by the currentPhotoType set just before the picker
 * opens. A location callback supplies the province used as the city, and cached car data from
 * AppCache feeds the brand, model and colour pick lists. Submitting checks required fields, posts
 * the registration, and on success marks it pending, copies the car and photo onto the User and
 * closes the screen.
 */
package ca.ralravio.android.ark.register_driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.CarUdt;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.DriverRegistration;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.UploadResult;
import ca.ralravio.android.PhotoPicker;
import ca.ralravio.android.PhotoPickListener;
import ca.ralravio.android.PickResult;
import ca.ralravio.android.PickerOptions;
import ca.ralravio.android.AppCache;
import ca.ralravio.android.CarStore;
import ca.ralravio.android.DatePickerHelper;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.common.AppTypeActivity;
import ca.ralravio.android.librarymain.cordova.CordovaWebViewActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashSet;

/**
 * Stored DriverRegistration is the shared state between the form, the photo uploads and
 * submission; each path loads it, changes its own fields and saves it back.
 */
public class RegisterDriverActivity extends AppCompatActivity implements PhotoPickListener {
    private static final Logger3 LOG = LoggerFactory.getLogger(RegisterDriverActivity.class);
    /**
     * Photo type codes 1 to 6 are stored in currentPhotoType by openPhotoPicker and matched in
     * uploadPhoto's switch to pick which registration field and ImageView receive the uploaded
     * URL.
     */
    private static final int PHOTO_TYPE_DRIVER_PHOTO = 1;
    private static final int PHOTO_TYPE_ID_FRONT = 2;
    private static final int PHOTO_TYPE_ID_BACK = 3;
    private static final int PHOTO_TYPE_DRIVER_LICENSE = 4;
    private static final int PHOTO_TYPE_VEHICLE_LICENSE = 5;
    /**
     * Evaluates to 6, one past the vehicle licence code, so all six codes stay distinct.
     */
    private static final int PHOTO_TYPE_VEHICLE_PHOTO = PHOTO_TYPE_VEHICLE_LICENSE + 1;
    /**
     * Zero matches no photo type, so an upload that finishes before any picker was opened changes
     * no field.
     */
    private int currentPhotoType = 0;
    private LocationTracker locationClient;
    /**
     * Starts empty, so a submission made before the first location fix sends an empty city.
     */
    private String cityName = "";
    private View submitButton;
    private EditText nameInput;
    private EditText idNumberInput;
    private EditText startDateInput;
    private EditText endDateInput;
    private EditText plateNumberInput;
    private EditText vehicleBrandInput;
    private EditText vehicleModelInput;
    private EditText vehicleColorInput;
    private EditText vehicleDateInput;
    private TextView hintTextView;
    private View uploadHintView;
    private View vehicleSection;
    private View vehicleBrandSection;
    private View vehicleSectionExtra;
    private ImageView driverPhotoView;
    private ImageView idFrontPhotoView;
    private ImageView idBackPhotoView;
    private ImageView licensePhotoView;
    private ImageView vehicleLicensePhotoView;
    private ImageView vehiclePhotoView;

    private DatePickerHelper startDatePicker;
    private DatePickerHelper endDatePicker;
    private DatePickerHelper vehicleDatePicker;
    private TextView statusTextView;

    /**
     * Opens a web view route keyed "driver_reg" through CordovaWebViewActivity instead of
     * launching this activity directly.
     */
    public static void start(Activity c) {
        CordovaWebViewActivity.push(c, "driver_reg");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dj);
        Toolbar toolbar = findViewById(R.id.xi);setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.xj)).setText(getResources().getString(R.string.eh));

        statusTextView = findViewById(R.id.q1);
        statusTextView.setVisibility(View.VISIBLE);
        
        nameInput = findViewById(R.id.pe);
        idNumberInput = findViewById(R.id.cs);
        // The picker is bound to idNumberInput, which fillForm and readFormInput treat as the
        // birth date field, not an ID number.
        startDatePicker = new DatePickerHelper(idNumberInput,this);

        driverPhotoView = findViewById(R.id.r0);
        driverPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoPicker(PHOTO_TYPE_DRIVER_PHOTO);
            }
        });
        // startDateInput carries the ID card text (reg.idCard) in fillForm and readFormInput, not
        // a date.
        startDateInput = findViewById(R.id.jl);
        
        idFrontPhotoView = findViewById(R.id.jm);
        idFrontPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoPicker(PHOTO_TYPE_ID_FRONT);
            }
        });
        
        idBackPhotoView = findViewById(R.id.jn);
        idBackPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoPicker(PHOTO_TYPE_ID_BACK);
            }
        });
        
        endDateInput = findViewById(R.id.np);
        // The picker's date is set from reg.licenseTime in fillForm, and endDateInput is parsed
        // back into licenseTime.
        endDatePicker = new DatePickerHelper(endDateInput,this);

        licensePhotoView = findViewById(R.id.nn);
        licensePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoPicker(PHOTO_TYPE_DRIVER_LICENSE);
            }
        });

        plateNumberInput = findViewById(R.id.r_);
        vehicleBrandInput = findViewById(R.id.dv);
        vehicleSection = findViewById(R.id.lh);
        findViewById(R.id.dw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBrandOptions();
            }
        });
        vehicleModelInput = findViewById(R.id.e4);
        vehicleSectionExtra = findViewById(R.id.lk);

        findViewById(R.id.e5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showModelOptions();
            }
        });
        vehicleColorInput = findViewById(R.id.dx);
        vehicleBrandSection = findViewById(R.id.li);
        findViewById(R.id.dy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorOptions();
            }
        });

        uploadHintView = findViewById(R.id.ll);
        vehicleDateInput = findViewById(R.id.e7);
        vehicleDatePicker = new DatePickerHelper(vehicleDateInput,this);

        vehicleLicensePhotoView = findViewById(R.id.e1);
        vehicleLicensePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoPicker(PHOTO_TYPE_VEHICLE_LICENSE);
            }
        });
        vehiclePhotoView = findViewById(R.id.e0);
        vehiclePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPhotoPicker(PHOTO_TYPE_VEHICLE_PHOTO);
            }
        });
        // A brand change updates section visibility and clears the model, because the model list
        // depends on the chosen brand.
        vehicleBrandInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshVehicleSection();
                vehicleModelInput.setText("");
            }
        });

        // An empty or non-empty plate decides whether the vehicle views are shown.
        plateNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshVehicleSection();
            }
        });

        hintTextView = findViewById(R.id.s_);
        submitButton = findViewById(R.id.va);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegistration();
            }
        });

        // Only fixes with a non-null LatLng are used; the province, not the city argument, is kept
        // as cityName and sent with the registration.
        locationClient = new LocationTracker(this,null, false,-1L, new LocationTracker.LocationCallback() {
            @Override
            public void onCityLocated(String city, String province, LatLng latLng, AMapLocation loc) {
                if (latLng == null) {
                    return;
                }
                cityName = province;
                AppTypeActivity.submitPayment(province);
                LOG.trace("got location: " + latLng);
            }
        });
        // Location starts once per creation, and the callback may fire after the user has already
        // submitted.
        locationClient.startLocation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After calling onBackPressed the item still goes to the superclass, whose result is
        // returned for every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writing the inputs to storage here lets onResume restore them, including after returning
     * from the photo picker.
     */
    @Override
    protected void onPause() {
        // save
        readFormInput();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Order matters: the form is filled first so refreshVehicleSection sees the restored
        // plate, and confirmReset runs last so its dialog appears over the filled form.
        super.onResume();
        fillForm();
        loadVehicleData();
        refreshVehicleSection();
        confirmReset();
    }

    private void loadVehicleData() {
        // Car data is fetched only while the cached brand set is empty; a failed or unsuccessful
        // response leaves the cache unchanged, so the next resume tries again.
        if (AppCache.carStore.brand.size() > 0) {
            return;
        }
        ApiClient.enqueueCall(this, ApiClient.service.getCarBrands(), new ApiCallback<CarStore>() {
            @Override
            public void onFailure(Call<CarStore> call, Throwable e) {

            }

            @Override
            public void onSuccess(Call<CarStore> call, ApiResponse<CarStore> rsp) {
                if (!rsp.isSuccess()) {
                    return;
                }
                AppCache.carStore = rsp.getData();
            }
        });
    }

    private void confirmReset() {
        final LocalSettings settings = LocalSettings.load();
        // With no stored review note there is nothing to show and no server fetch.
        if (settings.driverReviewNote.isEmpty()) {
            return;
        }
        loadDriverInfo();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.e);
        dialog.setTitle(R.string.e_)
                .setMessage(settings.driverReviewNote)
                .setCancelable(true)
                .setIcon(R.mipmap.c)
                .setPositiveButton(R.string.d8, new DialogInterface.OnClickListener() {
                    // The positive button keeps the note, so the dialog appears again on every
                    // resume until the negative button clears it.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(R.string.e2, new DialogInterface.OnClickListener() {
                    // Clearing and saving the note stops the dialog on later resumes; a successful
                    // submission clears it too.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        settings.driverReviewNote = "";
                        settings.save();
                    }
                });
        dialog.show();
    }

    private void loadDriverInfo() {
        DriverRegistration reg = DriverRegistration.load();
        // The server copy is fetched only when the stored registration has no name, so data
        // already entered locally is not overwritten.
        if (!reg.name.isEmpty()) {
            return;
        }
        ApiClient.enqueueCall(this, ApiClient.service.getDriverRegisterInfo(), new ApiCallback<DriverRegistration>() {
            @Override
            public void onFailure(Call<DriverRegistration> call, Throwable e) {

            }

            @Override
            public void onSuccess(Call<DriverRegistration> call, ApiResponse<DriverRegistration> rsp) {
                if (!rsp.isSuccess()) {
                    return;
                }
                // The fetched registration replaces local storage, and fillForm then redraws every
                // input from it.
                rsp.getData().save();
                fillForm();
            }
        });
    }

    private void fillForm() {
        DriverRegistration reg = DriverRegistration.load();
        LOG.trace(reg.toString());
        nameInput.setText(reg.name);
        // Timestamps are milliseconds since the epoch; a stored value of 0 shows up as the epoch
        // date in DATE_FORMAT rather than a blank field.
        Date birth = new Date(reg.birth);
        idNumberInput.setText(DateFormats.DATE_FORMAT.format(birth));
        startDatePicker.setDate(birth);
        Date licTime = new Date(reg.licenseTime);
        endDateInput.setText(DateFormats.DATE_FORMAT.format(licTime));
        endDatePicker.setDate(licTime);

        CarUdt car = reg.car;
        Date vDate = new Date(car.registerTime);
        vehicleDateInput.setText(DateFormats.DATE_FORMAT.format(vDate));
        vehicleDatePicker.setDate(vDate);

        plateNumberInput.setText(car.plate);
        // Setting the brand fires its watcher, which clears the model, so the model must be set
        // after the brand for the stored model to survive.
        vehicleBrandInput.setText(car.brand);
        vehicleModelInput.setText(car.model);
        vehicleColorInput.setText(car.color);

        AppUtils2.loadIconImage(this, car.licensePhoto, vehicleLicensePhotoView);
        AppUtils2.loadIconImage(this, car.insurancePhoto, vehiclePhotoView);

        startDateInput.setText(reg.idCard);
        AppUtils2.loadIconImage(this, reg.photo, driverPhotoView);
        AppUtils2.loadIconImage(this, reg.licensePhoto, licensePhotoView);
        AppUtils2.loadIconImage(this, reg.idCardPhoto, idFrontPhotoView);
        AppUtils2.loadIconImage(this, reg.idCardPhoto2, idBackPhotoView);
        // Only status 2, which a successful submission stores, makes the status text visible here.
        if (reg.status == 2) {
            statusTextView.setVisibility(View.VISIBLE);
        }
        hintTextView.setText(reg.referee);
    }

    private DriverRegistration readFormInput() {
        // Starts from the stored registration so fields this form does not show, such as photo
        // URLs saved by uploadPhoto, are kept when it is saved again.
        DriverRegistration reg = DriverRegistration.load();
        reg.name = nameInput.getText().toString();
        // One try covers all three dates, so a parse failure on an earlier field leaves the later
        // dates at their stored values; empty text also keeps the stored value.
        try {
            String text = idNumberInput.getText().toString();
            if (!text.isEmpty()) {
                Date d = DateFormats.DATE_FORMAT.parse(text);
                reg.birth = d.getTime();
            }
            text = endDateInput.getText().toString();
            if (!text.isEmpty()) {
                Date d = DateFormats.DATE_FORMAT.parse(text);
                reg.licenseTime = d.getTime();
            }
            text = vehicleDateInput.getText().toString();
            if (!text.isEmpty()) {
                Date d = DateFormats.DATE_FORMAT.parse(text);
                reg.car.registerTime = d.getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The ID card text comes from startDateInput, matching fillForm.
        reg.idCard = startDateInput.getText().toString();
        String s = plateNumberInput.getText().toString();
        // The plate is normalized before storage, and this value becomes the key in user.cars
        // after a successful submission.
        reg.car.plate =  AppUtils2.normalizeIdentifier(s);
        reg.car.brand = vehicleBrandInput.getText().toString();
        reg.car.model = vehicleModelInput.getText().toString();
        reg.car.color = vehicleColorInput.getText().toString();
        // Every save through this method resets car status to 1; only a successful submission
        // raises it to 2.
        reg.car.status = 1;

        // The referee value is read from hintTextView, which fillForm fills from reg.referee.
        reg.referee = hintTextView.getText().toString();
        reg.save();
        LOG.trace(reg.toString());
        return reg;
    }

    private void showChoiceDialog(final String[] items, final EditText target) {
        // An empty list shows no dialog, which happens before loadVehicleData has filled the
        // cache.
        if (items.length < 1) {
            return;
        }
        AlertDialog.Builder listDialog =
                new AlertDialog.Builder(this);
        listDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 点击列表中的第which个选项
                target.setText(items[which]);
            }
        });
        listDialog.show();
    }

    private void showBrandOptions() {
        CarStore carList = AppCache.carStore;
        // Brand choices are the keys of the cars map, in whatever order that map iterates.
        String[] items = carList.cars.keySet().toArray(new String[carList.cars.keySet().size()]);
        showChoiceDialog(items, vehicleBrandInput);
    }

    private void showColorOptions() {
        // Colour choices come from the cache's brand set; the same set being empty is what
        // triggers loadVehicleData.
        LinkedHashSet<String> historyPlates = AppCache.carStore.brand;
        String[] colors = historyPlates.toArray(new String[historyPlates.size()]);
        showChoiceDialog(colors, vehicleColorInput);
    }

    private void showModelOptions() {
        CarStore carList = AppCache.carStore;
        String k = vehicleBrandInput.getText().toString();
        // The model list is a single string stored under the exact brand text; a brand typed by
        // hand that is not a key gets a toast and no dialog.
        String s = carList.cars.get(k);
        if (s == null) {
            ToastUtil.showResToast(this, R.string.hf, Toast.LENGTH_SHORT);
            return;
        }
        // Removes spaces and newlines, turns full-width parentheses into ASCII ones, then splits
        // on ASCII or full-width commas; for example "A (x), B\nC" becomes "A(x),BC" and then
        // ["A(x)", "BC"]. Empty pieces between two commas stay in the list.
        String[] items = s.replaceAll(" |\n","")
                .replaceAll("（", "(")
                .replaceAll("）", ")")
                .split(",|，");
        showChoiceDialog(items, vehicleModelInput);
    }

    private void submitRegistration() {
        // readFormInput saves the form before validation, so input is kept even when a check below
        // fails.
        final DriverRegistration reg = readFormInput();
        final User user = User.getInstance();
        // uid, city and number are set only on this in-memory object and reach storage only
        // through the save after a successful response.
        reg.uid = user.uid;
        reg.city = cityName;
        reg.number = user.number;
        if (reg.name.isEmpty()) {
            ToastUtil.showTextToast(this, "姓名不能为空", Toast.LENGTH_SHORT);
            return;
        } else if (reg.birth < -315648000000L) {
            ToastUtil.showTextToast(this, "生日不正确", Toast.LENGTH_SHORT);
            return;
        } else if (reg.idCard.isEmpty()) {
            ToastUtil.showTextToast(this, "身份证不能为空", Toast.LENGTH_SHORT);
            return;
        } else if (reg.car.plate.isEmpty()) {
            ToastUtil.showTextToast(this, "车牌不能为空", Toast.LENGTH_SHORT);
            return;
        } else if (reg.car.brand.isEmpty()) {
            ToastUtil.showTextToast(this, "车辆品牌不能为空", Toast.LENGTH_SHORT);
            return;
        } else if (reg.car.model.isEmpty()) {
            ToastUtil.showTextToast(this, "车辆型号不能为空", Toast.LENGTH_SHORT);
            return;
        } else if (reg.car.color.isEmpty()) {
            ToastUtil.showTextToast(this, "车辆颜色不能为空", Toast.LENGTH_SHORT);
            return;
        } else if (reg.photo.isEmpty()) {
            ToastUtil.showTextToast(this, "形象照不能为空", Toast.LENGTH_SHORT);
            return;
        } else if (reg.idCardPhoto.isEmpty()) {
            ToastUtil.showTextToast(this, "身份证正面照不能为空", Toast.LENGTH_SHORT);
            return;
        } else if (reg.idCardPhoto2.isEmpty()) {
            ToastUtil.showTextToast(this, "身份证背面照不能为空", Toast.LENGTH_SHORT);
            return;
        } else if (reg.licensePhoto.isEmpty()) {
            ToastUtil.showTextToast(this, "驾照照片不能为空", Toast.LENGTH_SHORT);
            return;
        } else if (reg.car.licensePhoto.isEmpty()) {
            ToastUtil.showTextToast(this, "行驶证照片不能为空", Toast.LENGTH_SHORT);
            return;
        }
        // The button is disabled while the request is in flight to block a second submission, and
        // both callbacks re-enable it.
        submitButton.setEnabled(false);
        ApiClient.enqueueCall(this, ApiClient.service.registerDriver(reg), new ApiCallback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable e) {
                submitButton.setEnabled(true);
            }

            @Override
            public void onSuccess(Call<Void> call, ApiResponse<Void> rsp) {
                submitButton.setEnabled(true);
                // Codes with a specific message get their toast before the success check, and any
                // other code shows nothing here.
                switch (rsp.getCode()) {
                    case 456:
                        ToastUtil.showResToast(RegisterDriverActivity.this, R.string.b2, Toast.LENGTH_LONG);
                        break;
                    case 451:
                        ToastUtil.showResToast(RegisterDriverActivity.this, R.string.ee, Toast.LENGTH_SHORT);
                        break;
                    case 452:
                        ToastUtil.showResToast(RegisterDriverActivity.this, R.string.eg, Toast.LENGTH_SHORT);
                        break;
                    case 453:
                        ToastUtil.showResToast(RegisterDriverActivity.this, R.string.ef, Toast.LENGTH_SHORT);
                        break;
                    case 400:
                        ToastUtil.showResToast(RegisterDriverActivity.this, R.string.e9, Toast.LENGTH_SHORT);
                        break;
                    default:
                        break;
                }
                // An unsuccessful response stops here, leaving the stored status at 1 and the
                // activity open.
                if (!rsp.isSuccess()) {
                    return;
                }
                ToastUtil.showResToast(RegisterDriverActivity.this, R.string.eb, Toast.LENGTH_SHORT);
                // Status 2 on both the registration and its car is what makes fillForm show the
                // status text next time.
                reg.status = 2;
                reg.car.status = 2;
                reg.save();
                // The car is added to the user's cars under its normalized plate, replacing any
                // entry with the same plate.
                user.cars.put(reg.car.plate, reg.car);
                user.photo = reg.photo;
                user.save();
                // A successful submission clears the review note so confirmReset no longer shows
                // its dialog.
                LocalSettings settings = LocalSettings.load();
                settings.driverReviewNote = "";
                settings.save();
                finish();
            }
        });
    }

    private void refreshVehicleSection() {
        // The vehicle views are shown only while the plate input holds text.
        if (plateNumberInput.getText().toString().isEmpty()) {
            setVehicleSectionVisible(false);
        } else {
            setVehicleSectionVisible(true);
        }
    }

    private void openPhotoPicker(int type) {
        // Stored before the picker opens because the later upload callback reads it to decide
        // which field gets the URL; opening another picker before an upload finishes sends that
        // upload to the newer type.
        currentPhotoType = type;
        PickerOptions options = (new PickerOptions()).setMaxSize(800)
                .setCameraIcon(R.mipmap.a)
                .setGalleryIcon(R.mipmap.b)
                .setCameraButtonText("拍照")
                .setGalleryButtonText("从相册中选择")
                .setButtonOrientation(LinearLayout.HORIZONTAL)
                .setTitle("请选择：")
                .setCancelText("取消")
                .setProgressText("加载中...");
        options.setIconGravity(Gravity.TOP);
        // The result comes back through onPhotoPicked, since this activity is the
        // PhotoPickListener.
        PhotoPicker.open(options).start(this);
    }


    private void setVehicleSectionVisible(boolean show) {
        vehicleBrandSection.setVisibility(show ? View.VISIBLE : View.GONE);
        // The model row (vehicleSectionExtra) needs both show and a non-empty brand; for example a
        // plate with no brand shows the other sections but hides the model row.
        if (vehicleBrandInput.getText().toString().isEmpty()) {
            vehicleSectionExtra.setVisibility(View.GONE);
        }else {
            vehicleSectionExtra.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        uploadHintView.setVisibility(show ? View.VISIBLE : View.GONE);
        vehicleDateInput.setVisibility(show ? View.VISIBLE : View.GONE);
        vehicleSection.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPhotoPicked(final PickResult result) {
        // A pick error is only logged; the current photo and the stored URL stay as they were.
        if (result.getError() != null) {
            LOG.error(result.getError().toString());
            return;
        }
        LOG.trace("photo uri: " + result.getUri().toString()
                + ". path: " + result.getPath());
        final File file = new File(result.getPath());
        // A missing or zero-length file gives length 0, so it is reported and never uploaded.
        if (file.length() < 1) {
            LOG.error("unable to upload image");
            ToastUtil.showResToast(this, R.string.p4, Toast.LENGTH_SHORT);
            return;
        }
        // Posting to a Handler starts the upload after the current callback returns, on the looper
        // of the calling thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                uploadPhoto(file, result.getUri());
            }
        });
    }

    private void uploadPhoto(File file, final Uri uri) {
        ApiClient.uploadImage(file, this, new ApiCallback<UploadResult>() {
            @Override
            public void onFailure(Call<UploadResult> call, Throwable e) {
            }

            @Override
            public void onSuccess(Call<UploadResult> call, ApiResponse<UploadResult> rsp) {
                // A failed request gives no toast, while an unsuccessful response shows the
                // failure message and keeps the old photo.
                if (!rsp.isSuccess()) {
                    ToastUtil.showResToast(RegisterDriverActivity.this, R.string.pb, Toast.LENGTH_SHORT);
                    return;
                }
                String url;
                try {
                    url = rsp.getData().getUrl();
                    if (url.matches("^[-a-zA-Z0-9_/:.]+$")) {
                        ToastUtil.showResToast(RegisterDriverActivity.this, R.string.pr, Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.showResToast(RegisterDriverActivity.this, R.string.pb, Toast.LENGTH_SHORT);
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // The registration is reloaded from storage instead of being read from the form,
                // so only the photo field changes; text typed since the last pause is written over
                // it by readFormInput on the next pause.
                DriverRegistration reg = DriverRegistration.load();
                LOG.trace("url: " + url + ", type: " + currentPhotoType);
                // The type set by openPhotoPicker decides which URL field and preview are updated;
                // for example type 3 (PHOTO_TYPE_ID_BACK) sets idCardPhoto2 and idBackPhotoView.
                switch (currentPhotoType) {
                    case PHOTO_TYPE_DRIVER_PHOTO:
                        reg.photo = url;
                        AppUtils2.loadIconImage(RegisterDriverActivity.this, url, driverPhotoView);
                        break;
                    case PHOTO_TYPE_DRIVER_LICENSE:
                        reg.licensePhoto = url;
                        AppUtils2.loadIconImage(RegisterDriverActivity.this, url, licensePhotoView);
                        break;
                    case PHOTO_TYPE_ID_BACK:
                        reg.idCardPhoto2 = url;
                        AppUtils2.loadIconImage(RegisterDriverActivity.this, url, idBackPhotoView);
                        break;
                    case PHOTO_TYPE_ID_FRONT:
                        reg.idCardPhoto = url;
                        AppUtils2.loadIconImage(RegisterDriverActivity.this, url, idFrontPhotoView);
                        break;
                    case PHOTO_TYPE_VEHICLE_LICENSE:
                        reg.car.licensePhoto = url;
                        AppUtils2.loadIconImage(RegisterDriverActivity.this, url, vehicleLicensePhotoView);
                        break;
                    case PHOTO_TYPE_VEHICLE_PHOTO:
                        reg.car.insurancePhoto = url;
                        AppUtils2.loadIconImage(RegisterDriverActivity.this, url, vehiclePhotoView);
                        break;
                }
                // The save happens even when the type matched no case, in which case the reloaded
                // registration is written back unchanged.
                reg.save();
            }
        });
    }
}
