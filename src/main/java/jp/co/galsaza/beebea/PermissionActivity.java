/*
 * Base activity that asks for storage permissions and runs a caller's Runnable once the outcome is
 * known. onCreate immediately requests the media and notification permissions on API 33 and later,
 * or the legacy storage pair below that, under request code 3. Subclasses call one of the three
 * check methods, which store the Runnable in the shared mRunnable. Each runs it at once when the
 * permission is already held, or else shows a rationale dialog or requests directly.
 * onRequestPermissionsResult records the result in mIsGranted, runs the Runnable on success and
 * shows the rationale again on denial.
 */
package jp.co.galsaza.beebea;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import jp.co.galsaza.beebea.dialog.AlertFragment;
import jp.co.galsaza.beebea.utils.AndroidUtils;

public class PermissionActivity extends AppCompatActivity {
    private static final String TAG = PermissionActivity.class.getSimpleName();
    /**
     * Codes 0–2 select a branch in onRequestPermissionsResult; code 3 from onCreate matches none
     * of them and goes to super.
     */
    private static final int REQUEST_READ_STORAGE = 0;
    private static final int REQUEST_WRITE_STORAGE = 1;
    private static final int REQUEST_STORAGE = 2;
    private static final String PERMISSIONS_READ_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String PERMISSIONS_WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Requested together under REQUEST_STORAGE; success needs both to come back granted.
     */
    private static final String [] PERMISSIONS_STORAGE = {PERMISSIONS_READ_STORAGE, PERMISSIONS_WRITE_STORAGE};
    /**
     * Fragment tag that keeps at most one permission dialog on screen; showAlert creates no new
     * dialog while one with this tag exists.
     */
    private static final String TAG_DIALOG_PERMISSION = "dialog_permission";
    /**
     * Rationale text and title, loaded once in onCreate and reused by every dialog.
     */
    private String mRationableMsg;
    private String mRationableTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRationableMsg = getString(R.string.rationale_storage_app);
        mRationableTitle = getString(R.string.rationale_title);
        // TIRAMISU is API 33. This startup request shows no rationale, and its result bypasses
        // mRunnable and mIsGranted because code 3 reaches only super.
        if(Build.VERSION.SDK_INT  >=  Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, PermissionActivity.storge_permissions_33,
                    3);
        }else{
            ActivityCompat.requestPermissions(this, PermissionActivity.storge_permissions,
                    3);
        }

    }

    /**
     * Requires both read and write. When either is missing, the rationale check uses the first
     * missing one, read before write, but the request always asks for both. When no rationale is
     * due, for example on the first ask or after "don't ask again", the system prompt is requested
     * directly.
     */
    protected void checkPermissionStorage(Runnable runnable){
        mRunnable = runnable;
        if (AndroidUtils.canReadExternalStorage(this) && AndroidUtils.canWriteExternalStorage(this)) {
            mIsGranted = true;
            if (mRunnable != null) {
                mRunnable.run();
            }
        } else {
            mIsGranted = false;
            String permission = null;
            if (!AndroidUtils.canReadExternalStorage(this)) {
                permission = PERMISSIONS_READ_STORAGE;
            } else if (!AndroidUtils.canWriteExternalStorage(this)) {
                permission = PERMISSIONS_WRITE_STORAGE;
            }

            if (!TextUtils.isEmpty(permission) && shouldShowRequestPermissionRationale(permission)) {
                showAlertStoragePermission(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsPositive = true;
                        requestPermissions(PERMISSIONS_STORAGE, REQUEST_STORAGE);
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing the dialog without pressing OK marks the permission as denied
                        // and runs the callback. When OK is pressed, the callback waits for the
                        // new permission result instead.
                        if (!mIsPositive) {
                            mIsGranted = false;
                        }
                        if (!mIsPositive && mRunnable != null) {
                            mRunnable.run();
                        }
                    }
                });
            } else {
                requestPermissions(PERMISSIONS_STORAGE, REQUEST_STORAGE);
            }
        }
    }

    /**
     * Used only by onCreate: the legacy write/read pair below API 33, and media plus notification
     * permissions from API 33 on.
     */
    public static String[] storge_permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public static String[] storge_permissions_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Outcome of the latest check or result; false until something sets it. The Runnable runs
     * after both grant and cancel, so callers read this inside it to tell the two apart.
     */
    protected boolean isGranted(){
        return  mIsGranted;
    }
    /**
     * Callback of the most recent check. Each check method overwrites it, so only the latest
     * caller is notified.
     */
    private Runnable mRunnable;
    /**
     * Cleared by showAlertStoragePermission and set by the dialog's OK, so onDismiss can tell a
     * cancel from an OK that is followed by a fresh request.
     */
    private boolean mIsPositive;
    private boolean mIsGranted;
    /**
     * Same flow as checkPermissionStorage for read permission alone. It uses its own request code,
     * so a denial asks again for read only.
     */
    protected void checkPermissionReadExternalStorage(Runnable runnable){
        mRunnable = runnable;
        if (!AndroidUtils.canReadExternalStorage(this)) {
            mIsGranted = false;
            if(shouldShowRequestPermissionRationale(PERMISSIONS_READ_STORAGE)){
                showAlertStoragePermission(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsPositive = true;
                        requestPermissions(new String[]{PERMISSIONS_READ_STORAGE}, REQUEST_READ_STORAGE);
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!mIsPositive) {
                            mIsGranted = false;
                        }
                        if (!mIsPositive && mRunnable != null) {
                            mRunnable.run();
                        }
                    }
                });
            }else{
                requestPermissions(new String[]{PERMISSIONS_READ_STORAGE}, REQUEST_READ_STORAGE);
            }
        } else {
            mIsGranted = true;
            if (mRunnable != null) {
                mRunnable.run();
            }
        }
    }

    /**
     * Write-only counterpart of checkPermissionReadExternalStorage, using REQUEST_WRITE_STORAGE.
     */
    protected void checkPermissionWriteExternalStorage(Runnable runnable){
        mRunnable = runnable;
        if (!AndroidUtils.canWriteExternalStorage(this)) {
            mIsGranted = false;
            if(shouldShowRequestPermissionRationale(PERMISSIONS_WRITE_STORAGE)){
                showAlertStoragePermission(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsPositive = true;
                        requestPermissions(new String[]{PERMISSIONS_WRITE_STORAGE}, REQUEST_WRITE_STORAGE);
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!mIsPositive) {
                            mIsGranted = false;
                        }
                        if (!mIsPositive && mRunnable != null) {
                            mRunnable.run();
                        }
                    }
                });
            }else{
                requestPermissions(new String[]{PERMISSIONS_WRITE_STORAGE}, REQUEST_WRITE_STORAGE);
            }
        } else {
            mIsGranted = true;
            if (mRunnable != null) {
                mRunnable.run();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(requestCode == REQUEST_STORAGE) {
            // permissions and grantResults are index-aligned, so each logged line pairs a name
            // with its outcome.
            Log.e(TAG, "Grant result length: " + grantResults.length);
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, permissions[i] + " is granted");
                } else {
                    Log.e(TAG, permissions[i] + " is denied");
                }
            }
            // For example, {GRANTED, DENIED} fails and brings the rationale back; only {GRANTED,
            // GRANTED} runs the Runnable with mIsGranted true.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                mIsGranted = true;
                if (mRunnable != null) {
                    mRunnable.run();
                }
            }else{
                mIsGranted = false;
                showAlertStoragePermission(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsPositive = true;
                        requestPermissions(PERMISSIONS_STORAGE, REQUEST_STORAGE);
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                         if(!mIsPositive){
                             mIsGranted = false;
                         }
                        if (!mIsPositive && mRunnable != null) {
                            mRunnable.run();
                        }
                    }
                });
            }
        }else if(requestCode == REQUEST_READ_STORAGE){
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mIsGranted = true;
                if (mRunnable != null) {
                    mRunnable.run();
                }
            }else{
                mIsGranted = false;
                showAlertStoragePermission(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsPositive = true;
                        requestPermissions(new String[]{PERMISSIONS_READ_STORAGE}, REQUEST_READ_STORAGE);
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(!mIsPositive){
                            mIsGranted = false;
                        }
                        if (!mIsPositive && mRunnable != null) {
                            mRunnable.run();
                        }
                    }
                });
            }
        }else if(requestCode == REQUEST_WRITE_STORAGE){
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mIsGranted = true;
                if (mRunnable != null) {
                    mRunnable.run();
                }
            }else{
                mIsGranted = false;
                showAlertStoragePermission(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsPositive = true;
                        requestPermissions(new String[]{PERMISSIONS_WRITE_STORAGE}, REQUEST_WRITE_STORAGE);
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.e(TAG, "is positive " + mIsPositive);
                        if(!mIsPositive){
                            mIsGranted = false;
                        }
                        if (!mIsPositive && mRunnable != null) {
                            mRunnable.run();
                        }
                    }
                });
            }
        }else {
            // Codes outside 0–2, including 3 from onCreate, are left to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Clears mIsPositive before each dialog, so an OK from an earlier dialog cannot suppress this
     * dialog's dismissal callback.
     */
    protected void showAlertStoragePermission(final DialogInterface.OnClickListener posCalback, DialogInterface.OnDismissListener dissCallback){
        mIsPositive = false;
        showAlert(mRationableTitle, mRationableMsg, posCalback, dissCallback);
    }

    protected void showAlert(String title, String msg,
                                                final DialogInterface.OnClickListener posCalback, DialogInterface.OnDismissListener dismissCallback){
        // While a tagged dialog is already shown, the new listeners are dropped and the existing
        // dialog keeps its own callbacks. commitAllowingStateLoss lets the add go through even
        // after state is saved, at the cost of losing the dialog if state is restored.
        Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_PERMISSION);
        if (f == null) {
            AlertFragment alert = AlertFragment.newInstance(title, msg, getString(android.R.string.ok), getString(android.R.string.cancel));
            alert.setOnDismissListener(dismissCallback);
            alert.setPositiveListener(posCalback);
            getSupportFragmentManager().beginTransaction().add(alert,
                    TAG_DIALOG_PERMISSION).commitAllowingStateLoss();
        }
    }
}
