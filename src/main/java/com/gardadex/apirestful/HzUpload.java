/*
 * Lets script start background file uploads and follow them through events. setPath stores five
 * server endpoints in static UploadManager fields. upload stores the auth type there, registers
 * the file with APIManager (whose returned pid goes back to script), and starts and binds
 * UploadFileService. When the bind connects, the service is given APIManager's listener, so events
 * registered with on and off for a pid reach the matching script callback. run starts the
 * service's upload after a delay and fails if no service is bound yet, so upload has to be called
 * before run.
 */
package com.gardadex.apirestful;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gardadex.uploadfile.UploadFileService;
import com.gardadex.uploadfile.UploadManager;
import com.gardadex.uploadfile.database.bean.UploadInfoBean;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HzUpload extends UZModule {
    private static final String TAG = "HzUpload";



    /**
     * Shared by upload, on, off and the service connection. The pid returned by its addUploadTask
     * is the key that script later passes to on and off.
     */
    private APIManager apiManager = new APIManager();

    public HzUpload(UZWebView webView) {
        super(webView);
        ALog.d(TAG, "HzUpload: construct");
    }

    /**
     * 设置上传路径
     * @param moduleContext options: getFilePartInfoUrl string 文件分块的信息接口 （必须）
     *                                getUploadPartSignUrl string 上传分块签名地址 （必须）
     *                                completeUploadUrl string 成功上传后合并文件接口 （必须）
     *                                getPartSizeUrl string 获取分块大小接口 （必须）
     *                                getFileIdUrl string 获取文件id接口 （必须）
     */
    public void jsmethod_setPath(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_setPath: ");
        String getFilePartInfoUrl = moduleContext.optString("getFilePartInfoUrl");
        String getUploadPartSignUrl = moduleContext.optString("getUploadPartSignUrl");
        String completeUploadUrl = moduleContext.optString("completeUploadUrl");
        String getPartSizeUrl = moduleContext.optString("getPartSizeUrl");
        String getFileIdUrl = moduleContext.optString("getFileIdUrl");

        // The options are checked in a fixed order and only the first missing one is reported.
        // Nothing is stored unless all five are present, so a failed call leaves any earlier
        // endpoints in place.
        if (getFilePartInfoUrl==null||getFilePartInfoUrl.equals("")){
            moduleContext.error(null, AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"getFilePartInfoUrl is null","js",""),true);
        }else if(completeUploadUrl==null||completeUploadUrl.equals("")){
            moduleContext.error(null,AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"completeUploadUrl is null","js",""),true);
        }else if(getUploadPartSignUrl==null||getUploadPartSignUrl.equals("")){
            moduleContext.error(null,AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"getUploadPartSignUrl is null","js",""),true);
        }
        else if(getPartSizeUrl==null||getPartSizeUrl.equals("")){
            moduleContext.error(null,AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"getPartSizeUrl is null","js",""),true);
        }
        else if(getFileIdUrl==null||getFileIdUrl.equals("")){
            moduleContext.error(null,AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"getFileIdUrl is null","js",""),true);
        }
        else {
            // These are static fields, so the endpoints apply to every HzUpload instance and stay
            // set until setPath is called again.
            UploadManager.GET_PART_SIZE_PATH = getPartSizeUrl;
            UploadManager.GET_FILE_ID = getFileIdUrl;
            UploadManager.GET_SUCCESS_UPLOAD_PART_INFO = getFilePartInfoUrl;
            UploadManager.GET_PART_SIGN = getUploadPartSignUrl;
            UploadManager.POST_IS_FILE_SUCCESS_UPLOAD = completeUploadUrl;

            moduleContext.success(AUtils.createSuccessJO("set path"),true);

        }
    }

    /**
     *
     * @param moduleContext  options: filePath string 文件路径
                                        fileBase64Url string 文件base64url 格式：即参数形式为filePath:string,fileBase64Url:base64urlstring
                                        auth_type string 鉴权key
     */
    public void jsmethod_upload(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_upload: upload");
        String filePath = moduleContext.optString("filePath");
        String fileBase64Url = moduleContext.optString("fileBase64Url");
        String auth_type = moduleContext.optString("auth_type");


        // Requires filePath or fileBase64Url, plus auth_type. When both sources are given, the
        // base64 data wins: it is written to a temporary file and that file's path replaces
        // filePath.
        if ((filePath != null && !filePath.equals(""))||(fileBase64Url != null && !fileBase64Url.equals(""))){
            if(auth_type != null && !auth_type.equals("")){
                if (fileBase64Url!=null&&!fileBase64Url.equals("")){
                    ALog.d(TAG, "jsmethod_upload: base64url:"+fileBase64Url);
                    // decodeBase64Url returns null when the string cannot be split into its parts,
                    // and the error reply then echoes the input string.
                    Map<String, String> decodeData = AUtils.decodeBase64Url(fileBase64Url);
                    if (decodeData == null){
                        moduleContext.error(null, AUtils.createErrorJO(AUtils.ERROR_CODE_API,"decode base64Url string error,string has not contains ','?","js",fileBase64Url),true);
                        return;
                    }else{
                        //从base64中恢复文件，并设置路径
                        File outputFile = AUtils.saveBase64TempFile(decodeData.get("base64"), decodeData.get("extensionData"), mContext);
                        if (outputFile == null){
                            moduleContext.error(null, AUtils.createErrorJO(AUtils.ERROR_CODE_API,"write base64 into file error","api",fileBase64Url),true);
                            return;
                        }
                            filePath = outputFile.getPath();//优先使用base64url
                        }
                    }
                // 上传
                UploadManager.auth_type = auth_type;
                ALog.d(TAG, "jsmethod_upload: auth_type:"+auth_type);

                // The file is registered twice: with APIManager to get the pid returned to script,
                // and with the service through an Intent that starts and binds it.
                String pid = apiManager.addUploadTask(filePath);
                addUploadTask(filePath);
                JSONObject data = new JSONObject();
                try {
                    data.put("pid",pid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ALog.d(TAG, "jsmethod_upload: filePath" + filePath);
                moduleContext.success(data,true);
            }else{
                moduleContext.error(null, AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"call upload() without 'filePath'","api",fileBase64Url),true);
                return;
            }

        }else{
            moduleContext.error(null, AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"call upload() without 'filePath' or 'fileBase64Url'","js",""),true);

            return;
        }

    }

    /**
     * 绑定事件
     * @param moduleContext
     * params:
     * type: string 事件类型，可选['progress','success','error']
     * pid:string 上传id
     */
    public void jsmethod_on(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_on: on");
        String type = moduleContext.optString("type");
        String pid = moduleContext.optString("pid");


        // Both type and pid are required. apiManager.on returns false for an unknown type, which
        // is reported here; this method sends no success reply itself, and the context is handed
        // to APIManager.
        if(type == null || type.equals("") || pid == null ||pid.equals("")){
            moduleContext.error(null, AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"call on() without 'type' or 'pid'","js",""),true);
            return;
        }

        boolean typeConfirm = apiManager.on(type,pid, moduleContext);
        if(!typeConfirm){
            moduleContext.error(null, AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"type must be one of 'error','success','progress'","js",""),true);
        }

    }

    /**
     * 解绑
     * @param moduleContext: type string 解绑类型，可选['progress','success','error','all']
     *                       pid:string id
     */
    public  void jsmethod_off(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_off: off");
        String type = moduleContext.optString("type");

        // "all" ignores pid and passes an empty one. Any other type needs a pid and is passed on
        // to apiManager.off without being checked here.
        if(type.equals("all")){
            apiManager.off(type,"");
            moduleContext.success(AUtils.createSuccessJO("off all call"),true);
        }else {
            String pid = moduleContext.optString("pid");
            if(pid == null||pid.equals("")){
                moduleContext.error(null, AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"call off() without 'type' or 'pid'","js",""),true);
            }else {
                apiManager.off(type,pid);
                moduleContext.success(AUtils.createSuccessJO("off call with pid:"+pid),true);
            }
        }

    }

    /**
     * 开始执行文件上传进程
     * @param moduleContext
     */
    public void jsmethod_run(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_run: run");

        // mService is set only in onServiceConnected, so the check runs 500 ms later on the UI
        // thread. If the bind started by upload has not connected by then, an error is sent and
        // nothing retries.
        runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {

                if (mService == null){
                    moduleContext.error(null, AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"service is null , upload() was not called ? ","js:api",""),true);
                }
                else {
                    mService.startUpload();
                    moduleContext.success(AUtils.createSuccessJO("start upload "),true);
                }

            }
        },500);

    }
/**
 * 获取视频时长
 * @param moduleContext
 * 参数：
 * videoFilePath:string 视频绝对路径
 */
    public void jsmethod_getVideoFileDuration(final UZModuleContext moduleContext){
        String videoFilePath = moduleContext.optString("videoFilePath");

        // getVideoDuration signals a bad path or a missing duration with -1. On success the duration is sent as a
        // string, so 12345 is returned as "12345".
        long duration = AUtils.getVideoDuration(videoFilePath);
        if (duration == -1){
            moduleContext.error(null, AUtils.createErrorJO(AUtils.ERROR_CODE_API,"file path is invalid","api",""),true);
        }else {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("duration",String.valueOf(duration));
                moduleContext.success(jsonObject,true);

            }catch (Exception e){
                moduleContext.error(null, AUtils.createErrorJO(AUtils.ERROR_CODE_API,"api",e.getCause().getMessage(),""),true);
            }
        }
    }


    //启动服务
    private void addUploadTask(String file_path){
        // Extras for a file id, hashes and url are added only for ACTION_TYPE_CONTINUE. This
        // method always sets ACTION_TYPE_START, so the service receives only the path and the
        // action.
        ALog.d(TAG, "addUploadTask: ");
        UploadInfoBean infoBean = new UploadInfoBean();
        infoBean.setFile_path(file_path);
        infoBean.setAction_type(UploadInfoBean.ACTION_TYPE_START);//本地上传

        Intent intent = new Intent(getContext(), UploadFileService.class);
        intent.putExtra("file_path",infoBean.getFile_path());
        intent.putExtra("action_type",infoBean.getAction_type());
        if (infoBean.getAction_type().equals(UploadInfoBean.ACTION_TYPE_CONTINUE)){
            intent.putExtra("file_id",infoBean.getFile_id());
            intent.putExtra("file_md5",infoBean.getFile_md5());
            intent.putExtra("file_sha1",infoBean.getFile_sha1());
            intent.putExtra("file_crc32",infoBean.getFile_crc32());
            intent.putExtra("url",infoBean.getUrl());
        }

        // startService keeps the service alive independent of any binding. bindService with flags
        // 0 does not create the service, so it depends on this start. A failure to bind is ignored
        // and leaves mService null, which makes run report an error.
        getContext().startService(intent);

        try{
            getContext().bindService(intent,mServiceConnection,0);
        }catch (Exception e){

        }

    }
    /**
     * Null until the bind connects; run checks it before starting the upload.
     */
    private UploadFileService mService;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast requires the service's binder to be an UploadFileBinder. Installing
            // APIManager's listener here is what routes service events to the callbacks registered
            // with on.
            mService = ((UploadFileService.UploadFileBinder)iBinder).getService();
            mService.setUploadFileListener(apiManager.getListener());

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };



    @Override
    protected void onClean() {
        super.onClean();
        ALog.d(TAG, "onClean");
        try{
            // Unbinding a connection that was never bound throws IllegalArgumentException, which
            // is caught, so cleaning works even when upload was never called.
            getContext().unbindService(mServiceConnection);

        }catch (Exception e){

        }
    }
}
