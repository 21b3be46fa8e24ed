/*
 * A lazily created singleton that sends share requests either to M2ShareActivity or to the system
 * chooser. It reports outcomes to the SDK callback as JSON whose "result" is "0" or "-1", and it
 * saves images to the album. Every call goes through M2Data.getActivity(), so that activity must be
 * set first. The chooser is started with request code REQUEST_JUST_SHARE, and onShareResult counts
 * any return with that code as success. The progress dialog is built on first show and dismissed by
 * every outcome method.
 */
package com.m2.motusdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.m2.motusdk.utils.ImageSaveHelper;
import com.m2.motusdk.utils.PermissionsUtils;
import com.m2.motusdk.utils.ReflectUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class M2ShareUtil {
    private static final String TAG = "M2ShareUtil";
    /**
     * Holds the one instance that getInstance() creates on first call and returns afterwards.
     */
    private static M2ShareUtil mM2ShareUtil;
    private CustomProgressDialog progressDialog;
    /**
     * Builds the dialog on first use, against whatever activity M2Data returns at that moment. The
     * dialog is reused afterwards, even if the current activity later changes.
     */
    private CustomProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new CustomProgressDialog(M2Data.getActivity(), R.style.progressDialog);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        return progressDialog;
    }

    private M2ShareUtil() {
    }

    // 单例模式实现
    public static M2ShareUtil getInstance() {
        if (mM2ShareUtil != null) return mM2ShareUtil;
        mM2ShareUtil = new M2ShareUtil();
        return mM2ShareUtil;
    }

    // 区分调用哪个分享
    public void share(String ext) {
        // M2Data.isUseSDKShare() picks the SDK's own share screen; otherwise the system chooser
        // path runs.
        if (M2Data.isUseSDKShare()) {
            beginSDKShare(ext);
        } else {
            beginShareChooser(ext);
        }
    }

    /**
     * M2 SDK分享界面
     */
    public void beginSDKShare(String ext) {
        Intent intent = new Intent(M2Data.getActivity(), M2ShareActivity.class);
        intent.putExtra("ext", ext);
        M2Data.getActivity().startActivity(intent);
    }

    //原分享流程（系统分享选择器）
    private void beginShareChooser(String ext) {
        try {
            // ext must be a JSON object string; anything else throws JSONException, which is
            // printed and the share is dropped. Only shareType "image" does anything; any other
            // type returns without a callback.
            JSONObject data = new JSONObject(ext);
            String shareType = data.optString("shareType");
            if (shareType.equals("image")) {
                String imageName = data.optString("imageName");

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");

                // imageName is used directly as a file path.
                File shareImageFile = new File(imageName);

                // From API 24, FileProvider.getUriForFile throws IllegalArgumentException for a
                // file outside the provider's configured paths. The catch below handles only
                // JSONException.
                intent.putExtra(Intent.EXTRA_STREAM, getInstance().imageFileToUri(shareImageFile));
                M2Data.getActivity().startActivityForResult(Intent.createChooser(intent, ""), M2Const.REQUEST_JUST_SHARE);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * 第三方分享结果回调
     * @param requestCode
     * @param resultCode
     * @param data
     */
    protected void onShareResult(int requestCode, int resultCode, Intent data) {

        // Every result is first handed to facebook_onActivityResult, whatever its request code.
        // The checks below then decide whether success is reported.
        ReflectUtils.facebook_onActivityResult(requestCode, resultCode, data);

        // For REQUEST_SHARE only RESULT_OK counts as success. For REQUEST_JUST_SHARE any return
        // counts. Any other code sends no callback from here.
        if (requestCode == M2Const.REQUEST_SHARE) {
            // resultCode=-1 返回表示分享成功 此时调用分享成功
            if (resultCode == Activity.RESULT_OK) {
                shareSuccess();
            }
        } else if (requestCode == M2Const.REQUEST_JUST_SHARE) {
            // 系统分享选择器返回即视为成功
            shareSuccess();
        }
    }
    //分享成功
    public void shareSuccess() {
        // Dismisses progress, then sends {"result":"0"} through onShareRespone; shareFail does the
        // same with "-1".
        getInstance().hideProgress();
        JSONObject json = new JSONObject();
        try {
            json.put("result", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        M2Data.getSDKCallback().onShareRespone(json.toString());
    }
    //分享失败
    public void shareFail() {
        getInstance().hideProgress();
        JSONObject json = new JSONObject();
        try {
            json.put("result", "-1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        M2Data.getSDKCallback().onShareRespone(json.toString());
    }
    //分享取消
    public void shareCancel() {
        // Only dismisses the progress dialog; a cancelled share sends no callback at all.
        getInstance().hideProgress();
        // 分享被取消不进行回调
    }



    public void showProgress() {
        Activity activity = M2Data.getActivity();
        // Skips showing when there is no activity or it is finishing, because showing a dialog on
        // a finishing window can throw.
        if (activity != null && !activity.isFinishing()) {
            getProgressDialog().show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public Uri imageFileToUri(File shareImageFile) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            return Uri.fromFile(shareImageFile);
        }else {
            // Android 7.0 及以上使用 content Uri
            Uri contentUri = FileProvider.getUriForFile(
                    M2Data.getActivity(),
                    M2Data.getActivity().getPackageName() + ".M2FileProvider",
                    shareImageFile);
            return contentUri;
        }
    }


    public void saveImage(String ext){
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(ext);
            String imageName = jsonObject.getString("imageName");
            Activity activity = M2Data.getActivity();
            // Before API 29, saving to the album needs the write-storage permission. If
            // hasWriteExternalPermission is still false after the check, the method returns with
            // no save and no toast.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                PermissionsUtils.checkWriteExternalPermission(M2Data.getActivity());
                if (PermissionsUtils.hasWriteExternalPermission == false) {
                    return;
                }
            }
            String result = ImageSaveHelper.saveAlbum(activity, imageName);
            String tip = "";
            // A null result from saveAlbum counts as failure. Any non-null value is treated as
            // success and shows the success toast.
            if (result == null){
                tip = activity.getResources().getString(R.string.error_save_album);
            }else {
                tip = activity.getResources().getString(R.string.tip_save_album_success);
            }

            Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
