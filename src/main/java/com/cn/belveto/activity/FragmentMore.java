/*
 * Drives the "more" tab: it shows the signed-in user's name and avatar or the login and sign-up
 * buttons, routes taps on each settings row to its screen, and lets the user pick and upload a new
 * avatar. The avatar flow runs from onClick (storage permission check), through
 * onRequestPermissionsResult when permission was missing, to either the image selector library
 * below API 24 or the system ACTION_PICK picker. onActivityResult then decodes a downscaled bitmap
 * with getPic, saves its path under "picture path" and hands the bitmap to UploadTask. onResume
 * rereads login state from the shared preferences each time, preferring the stored local avatar
 * over the network one, and showShareDialog offers share buttons backed by ShareSDK.
 */
package com.cn.belveto.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.twitter.Twitter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.utils.CircleImageView;
import com.cn.belveto.utils.Constants;
import com.cn.belveto.utils.GlideLoader;
import com.cn.belveto.utils.MultipartEntity;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.yancy.imageselector.ImageConfig;
import com.yancy.imageselector.ImageSelector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class FragmentMore extends Fragment implements View.OnClickListener {

    private static final String TAG="MeFragment";


    /**
     * Request code given to the image selector library in setPhoto and matched in
     * onActivityResult; it differs from REQUEST_CODE_PICK_IMAGE (3), so the two picker paths land
     * in separate branches.
     */
    public static final int REQUEST_CODE = 1000;


    /**
     * Set in onCreateView and used by every findViewById in initView, so initView can only run
     * after the view is inflated.
     */
    private View rootview;

    private ImageView mImage_back;
    private CircleImageView mImage_touxiang;
    private TextView mText_title;
    private TextView mText_name;
    private Button mButton_login;
    private Button mButton_signup;
    private RelativeLayout mRl_acount;
    private RelativeLayout mRl_introduction;
    private RelativeLayout mRl_manual;
    private RelativeLayout mRl_videos;
    private RelativeLayout mRl_problems;
    private RelativeLayout mRl_service;
    private RelativeLayout mRl_terms;
    private RelativeLayout mRl_version;
    private RelativeLayout mRl_share;
    /**
     * Both come from the application-wide preferences; the editor is made once in initView and
     * reused by the selector branch of onActivityResult.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Local file path of the avatar, filled from "picture path" in onResume or from the last
     * selector result, and logged by UploadTask.
     */
    private String path;
    private String name;

    private String email;
    /**
     * Read in onResume only while logged in, and passed as the first argument of the multipart
     * part that UploadTask sends.
     */
    private String token;
    private String path_internet;//网络头像地址

    Map<String, String> map;
    String url;

    /**
     * Cached login flag, refreshed in initView and on every onResume; onClick uses it to choose
     * between the picker or account screen and the login screen.
     */
    private boolean isLogin;
    private static final int REQUEST_CODE_PICK_IMAGE = 3;
    /**
     * Given to the selector config as the images already chosen; onActivityResult replaces its
     * contents with the new selection and clears it once a bitmap decodes, as onResume does, so
     * each selection starts empty.
     */
    private ArrayList<String> pathList = new ArrayList<>();



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootview = inflater.inflate(R.layout.fragment_more, container, false);
        return rootview;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first, since initEvent sets listeners on the fields it assigns.
        initView();
        initEvent();
    }

    private void initView() {
        mImage_back = (ImageView) rootview.findViewById(R.id.normal_top_bar_back);
        mImage_touxiang = (CircleImageView) rootview.findViewById(R.id.more_touxiang);
        mText_title = (TextView) rootview.findViewById(R.id.normal_top_bar_title);
        mText_name = (TextView) rootview.findViewById(R.id.more_name);
        mButton_login = (Button) rootview.findViewById(R.id.more_login);
        mButton_signup = (Button) rootview.findViewById(R.id.more_signup);
        mRl_acount = (RelativeLayout) rootview.findViewById(R.id.more_account);
        mRl_introduction = (RelativeLayout) rootview.findViewById(R.id.more_introduction);
        mRl_manual = (RelativeLayout) rootview.findViewById(R.id.more_manual);
        mRl_videos = (RelativeLayout) rootview.findViewById(R.id.more_videos);
        mRl_problems = (RelativeLayout) rootview.findViewById(R.id.more_problems);
        mRl_service = (RelativeLayout) rootview.findViewById(R.id.more_service);
        mRl_terms = (RelativeLayout) rootview.findViewById(R.id.more_terms);
        mRl_version = (RelativeLayout) rootview.findViewById(R.id.more_version);
        mRl_share = (RelativeLayout) rootview.findViewById(R.id.more_share);
        preferences = MyApplication.preferences;
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        editor = preferences.edit();
        name = preferences.getString("firstName", "");
        email = preferences.getString("name", "");

        // The share buttons in showShareDialog read this field, so it has to be set before that
        // dialog can open.
        text = getActivity().getString(R.string.share_text);


    }

    private void initEvent() {
        mText_title.setText(getActivity().getString(R.string.more));
        // The shared top bar's back arrow is hidden on this screen.
        mImage_back.setVisibility(View.GONE);
        mImage_touxiang.setOnClickListener(this);
        mButton_login.setOnClickListener(this);
        mButton_signup.setOnClickListener(this);
        mRl_acount.setOnClickListener(this);
        mRl_introduction.setOnClickListener(this);
        mRl_manual.setOnClickListener(this);
        mRl_videos.setOnClickListener(this);
        mRl_problems.setOnClickListener(this);
        mRl_service.setOnClickListener(this);
        mRl_terms.setOnClickListener(this);
        mRl_version.setOnClickListener(this);
        mRl_share.setOnClickListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Login state is reread on each resume, so coming back from the login or account screens
        // updates the header without recreating the view.
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        if (isLogin) {
            //如果登录了
            token = preferences.getString("token", "");
            name = preferences.getString("firstName", "");
            mText_name.setText(name);//用户名
            //登录，不显示登录注册按钮
            path = preferences.getString("picture path", "");//不为空应该用本地头像
            mButton_signup.setVisibility(View.GONE);
            mButton_login.setVisibility(View.GONE);
            Log.d(TAG, "mmmmmm-------me" + path);

            Log.d(TAG, "mmmmmm-------me" + path);

            // The local file wins whenever a path is stored; pathList is cleared only when that
            // file actually decodes.
            if (!TextUtils.isEmpty(path)) {
                //用本地头像
                Bitmap bitmap = getPic(path);
                if (bitmap != null) {
                    mImage_touxiang.setImageBitmap(bitmap);
                    pathList.clear();
                }
            } else {


                // Only with no local path is the network address fetched through the shared Volley
                // queue; sizes 0, 0 mean no scaling, RGB_565 uses 2 bytes per pixel, and on error
                // the current image stays.
                path_internet = preferences.getString("picture path internet", "");//取出Internet路径
                if (!TextUtils.isEmpty(path_internet)) {
                    ImageRequest imageRequest = new ImageRequest(path_internet, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            mImage_touxiang.setImageBitmap(bitmap);
                        }
                    }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    });
                    MyApplication.queue.add(imageRequest);
                }


            }
        } else {
            // Logged out: the header falls back to the default name and avatar and both buttons
            // reappear.
            mText_name.setText(getString(R.string.name));
            mImage_touxiang.setImageResource(R.mipmap.more_touxiang);
            mButton_signup.setVisibility(View.VISIBLE);
            mButton_login.setVisibility(View.VISIBLE);
        }
    }


    /**
     * API 16 is the level that added READ_EXTERNAL_STORAGE, which the avatar case checks.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.more_touxiang:
                //设置选中图片
                int hasReadStoragePermission = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE);

                // The request uses code 1, which onRequestPermissionsResult matches; this tap ends
                // here, and on grant the picker opens from that callback.
                if (hasReadStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            1);
                    Log.d(TAG, "申请权限！--onClick");
                    return;
                }


                // The two pickers report back under different request codes (1000 for the
                // selector, 3 for ACTION_PICK), each handled by its own branch of
                // onActivityResult.
                if (isLogin) {
                    // 7.0以下用图片选择器，7.0及以上调用系统图库
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    {
                        setPhoto();
                    } else {
                        //兼容android7.0 调用系统图库
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
                    }
                } else {
                    // A logged-out tap on the avatar leads to the login screen instead of a
                    // picker.
                    startActivity(new Intent(getActivity(), LoginRegisterActivity.class).addFlags(Intent
                            .FLAG_ACTIVITY_CLEAR_TOP));
                }
                break;


            // Both buttons act only when logged out; onResume also hides them once logged in.
            case R.id.more_login:
                if (!isLogin) {
                    getActivity().startActivity(new Intent(getActivity(), LoginRegisterActivity.class).addFlags(Intent
                            .FLAG_ACTIVITY_CLEAR_TOP));
                }
                break;
            case R.id.more_signup:
                if (!isLogin) {
                    getActivity().startActivity(new Intent(getActivity(), SignUpActivity.class).addFlags(Intent
                            .FLAG_ACTIVITY_CLEAR_TOP));
                }
                break;
            // The account row opens settings when logged in and otherwise falls back to login.
            case R.id.more_account:
                if (isLogin) {
                    getActivity().startActivity(new Intent(getActivity(), AccountSettingActivity.class).addFlags(Intent
                            .FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    getActivity().startActivity(new Intent(getActivity(), LoginRegisterActivity.class).addFlags(Intent
                            .FLAG_ACTIVITY_CLEAR_TOP));
                }
                break;
            // These rows open their screens whatever the login state.
            case R.id.more_introduction:
                getActivity().startActivity(new Intent(getActivity(), IntroductionActivity.class).addFlags(Intent
                        .FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.more_manual:
                getActivity().startActivity(new Intent(getActivity(), UserManualActivity.class).addFlags(Intent
                        .FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.more_videos:
                getActivity().startActivity(new Intent(getActivity(), VideoActivity.class).addFlags(Intent
                        .FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.more_problems:
                getActivity().startActivity(new Intent(getActivity(), ProblemsActivity.class).addFlags(Intent
                        .FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.more_service:
                getActivity().startActivity(new Intent(getActivity(), ServiceActivity.class).addFlags(Intent
                        .FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.more_terms:
                getActivity().startActivity(new Intent(getActivity(), TermsActivity.class).addFlags(Intent
                        .FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.more_version:
                getActivity().startActivity(new Intent(getActivity(), AppVersionActivity.class).addFlags(Intent
                        .FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.more_share:
                showShareDialog();
                break;
        }


    }


    /**
     * Decodes in two passes: the first reads only the bounds, the second reads the pixels with a
     * sample size chosen so the result is about 320x480. Returns null for an empty path or a file
     * the decoder can't read.
     */
    public Bitmap getPic(String uri) {
        //uri是图片的本地文件路径
        if (TextUtils.isEmpty(uri)) {
            return null;
        }


        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri, options);

        options.inSampleSize = 1;


        //避免海量图片不能加载完全的问题，自动压缩。
        int maxWidth = 320;
        int maxHeigh = 480;
        // Example: a 3264x2448 image gives 3264/320=10 and 2448/480=5, so inSampleSize is 10,
        // which the decoder rounds down to the power of two 8. An image under 320 wide and 480
        // high gives 0, which the decoder treats as 1.
        int samplew = options.outWidth / maxWidth;
        int sampleh = options.outHeight / maxHeigh;
        options.inSampleSize = Math.max(samplew, sampleh);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(uri, options);

    }


    /**
     * Selector setup: single selection with cropping and a camera entry. Camera shots go under
     * "/ImageSelector/Pictures", and the result returns under REQUEST_CODE to onActivityResult.
     */
    private void setPhoto() {
        ImageConfig imageConfig = new ImageConfig.Builder(
                new GlideLoader())
                // 修改状态栏颜色
                .steepToolBarColor(getResources().getColor(R.color.blue))
                // 标题的背景颜色
                .titleBgColor(getResources().getColor(R.color.blue))
                .titleSubmitTextColor(getResources().getColor(R.color.white))
                .titleTextColor(getResources().getColor(R.color.white))


                // 开启单选
                .singleSelect()
                // 开启剪切功能
                .crop()
                .mutiSelectMaxSize(9)
                // 选择图片后的图片路径集合
                .pathList(pathList)   // 记录已选的图片
                // 拍照后存放的图片路径
                .filePath("/ImageSelector/Pictures")


                // 开启拍照功能
                .showCamera()
                // 自定义返回的requestcode
                .requestCode(REQUEST_CODE)
                .build();

        ImageSelector.open(this, imageConfig);   // 开启图片选择器
    }

    /**
     * Runs off the main thread: it encodes the bitmap, posts it as multipart data to upload.php
     * under Constants.MY_BASE_URL, and returns the response body. It returns null when the bitmap
     * is null, the request throws, or the body can't be read.
     */
    private class UploadTask extends AsyncTask<Bitmap, Void, String> {


        @Override
        protected String doInBackground(Bitmap... params) {

            if (params[0] == null) {
                return null;
            }
            Bitmap bt = params[0];


            ByteArrayOutputStream baos = null;
            ByteArrayInputStream in = null;

            baos = new ByteArrayOutputStream();

            // PNG is lossless, so quality 100 has no effect here.
            bt.compress(Bitmap.CompressFormat.PNG, 100, baos);
            int options = 100;

            // Integer division turns the byte count into whole megabytes, so the loop only runs
            // above 150 MB. Each pass re-encodes as JPEG with quality 10 lower, e.g. 160 MB leads
            // to a retry at 90.
            while (baos.size() / 1024 / 1024 > 150) //大于150MB时候开始压缩
            {
                options -= 10;
                baos.reset();
                bt.compress(Bitmap.CompressFormat.JPEG, options, baos);
            }

            in = new ByteArrayInputStream(baos.toByteArray());


            // 创建request对象


            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Constants.MY_BASE_URL + "upload.php");
            // The header fixes the multipart boundary as AaB03x.
            httppost.setHeader("Content-Type", "multipart/form-data; boundary=AaB03x");


            HttpResponse response = null;
            MultipartEntity reqEntity = new MultipartEntity();
            Log.d(TAG,"path="+path);

            // The part carries the token, field name "upfile" and a file name made of the current
            // milliseconds plus ".png".
            reqEntity.addPart(token, "upfile",
                    System.currentTimeMillis() + ".png", in);
            // 发送请求

            httppost.setEntity(reqEntity);

            Log.i(TAG, "request " + httppost.getRequestLine());

            // Either exception is only logged and leaves response null, so the method falls
            // through to the closing steps and returns null.
            try {
                response = httpclient.execute(httppost);

            } catch (ClientProtocolException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();

            }

            if (response != null) {

                Log.i(TAG, "response " + response.getStatusLine().toString());

                try {


                    // The body is read in 4096-byte chunks, each turned into text with the
                    // platform's default charset, and returned as soon as it ends.
                    InputStream input = response.getEntity().getContent();
                    StringBuffer sb = new StringBuffer();
                    int ss;
                    byte[] temp = new byte[4096];

                    // 读取返回数据

                    while ((ss = input.read(temp)) != -1) {
                        sb.append(new String(temp, 0, ss));
                    }
                    Log.d(TAG, "------" + sb.toString());

                    return sb.toString();

                } catch (IOException e) {

                    e.printStackTrace();

                }

            }


            // The stream-closing steps below are reached only when no body was returned above.
            if (in != null) {

                try {

                    in.close();

                } catch (IOException e) {

                    e.printStackTrace();

                }

            }

            if (baos != null) {

                try {

                    baos.close();

                } catch (IOException e) {

                    e.printStackTrace();

                }
            }

            return null;

        }


        /**
         * Runs on the main thread; only a null result gives the user feedback, and any non-null
         * body is just logged.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d(TAG, "result=" + s);
            if (s == null) {
                Toast.makeText(getActivity(), R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Code 1 comes from the avatar tap; on grant the same picker choice by API level as in onClick
     * is made, and a denial or empty result opens nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "requestCode=" + requestCode);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // 7.0以下用图片选择器，7.0及以上调用系统图库
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                {
                    setPhoto();
                } else {
                    //兼容android7.0 调用系统图库
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
                }

            }
        } else {
            Log.d(TAG, "权限被拒绝--onRequestPermissionsResult");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);
        // System picker branch: any exception, including null data or a failed lookup, is caught
        // and logged.
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri uri = data.getData();
                    String path = getPath(getActivity(), uri);  //调用得到文件路径的方法
                    Bitmap bitmap = getPic(path);//此时bm得到的是图片
                    // The path is stored before the bitmap check, so it is saved even when
                    // decoding returns null.
                    MyApplication.preferences.edit().putString("picture path", path).commit();//上传服务器时候+token

                    Log.i("xuanzezhaopian", "path=" + bitmap);
                    if (bitmap != null) {
                        // The upload starts in the background while the new avatar shows at once;
                        // the task's result only affects the toast.
                        UploadTask myTask = new UploadTask();  //自定义上传的类
                        myTask.execute(bitmap);
                        mImage_touxiang.setImageBitmap(bitmap);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("tag", e.getMessage());
                }
            } else {
                Log.i("liang", "失败");
            }
        }


        //相册选择
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                List<String> pathList = data.getStringArrayListExtra("select_result");
                for (String path : pathList) {
                    Log.i("ImagePathList", path);
                }

                FragmentMore.this.pathList.clear();
                FragmentMore.this.pathList.addAll(pathList);
                Log.d(TAG, "pathList.size()=" + pathList.size());
                if (pathList.size() > 0) {
                    FragmentMore.this.path = pathList.get(pathList.size() - 1);//path是最后一个文件的路径
                }


                editor.putString("picture path", path);
                editor.commit();
                Bitmap bitmap = getPic(path);//此时bm得到的是图片
                //上传服务器时候+token
                if (bitmap != null) {
                    UploadTask myTask = new UploadTask();  //自定义上传的类
                    myTask.execute(bitmap);
                    mImage_touxiang.setImageBitmap(bitmap);
                    FragmentMore.this.pathList.clear();
                }


            }
        }
    }

    /**
     * Try to return the absolute file path from the given Uri
     *
     * @param activity
     * @param uri
     * @return the file path or null
     */
    public static String getPath(final Activity activity, final Uri uri) {

        // check here to KITKAT or new version
        String selection = null;
        String[] selectionArgs = null;
        if (uri == null) return null;
        String filePath = null;
        // A null or "file" scheme gives the URI's own path; "content" URIs are looked up in the
        // MediaStore DATA column; any other scheme returns null.
        String url = uri.getScheme();
        if (url == null) {
            filePath = uri.getPath();
        } else if ("file".equals(url)) {
            filePath = uri.getPath();
        } else if ("content".equals(url)) {
            Cursor cursor = null;

            // A document id such as "image:42" splits on ':' into type and row id, and
            // split[1]="42" fills the "_id=?" selection against external images.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(activity, uri)) {
                // DocumentProvider
                String id = DocumentsContract.getDocumentId(uri);
                String[] split = id.split(":");
                selection = "_id=?";
                String[] selectionArgs1 = new String[]{split[1]};
                String column = MediaStore.Images.Media.DATA;
                String[] projection = {column};
                cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        selection, selectionArgs1, null);
                int column_index = cursor.getColumnIndex(projection[0]);
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(column_index);
                }
                cursor.close();
            } else {
                // Other content URIs are queried directly; the index check skips providers that
                // have no DATA column.
                String[] projection = {MediaStore.Images.Media.DATA};
                cursor = activity.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index >= 0 && cursor.moveToFirst()) {
                    filePath = cursor.getString(column_index);
                }
            }
            // Closes the cursor the non-document branch leaves open.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return filePath;
    }




    /*
    *
    * dialog分享功能
    *
    *
    * */
    private String text;

    /**
     * The dialog fills the screen width and sits at the bottom, since wl.y is set to the display
     * height. Every platform button first removes any stored authorization, so the user signs in
     * again, then shares the title plus the share text. Only the cancel button dismisses the
     * dialog.
     */
    private void showShareDialog() {


        ShareSDK.initSDK(getActivity());
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setTitle(getString(R.string.app_name));

        View mview = View.inflate(getActivity(), R.layout.dialog_share, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(mview);
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.show();

        //取消分享
        mview.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        //facebook
        mview.findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This tap shares through ShareSDK and then also opens the Facebook SDK's
                // ShareDialog with link content, so two share paths run in turn.
                Platform platform = ShareSDK.getPlatform(getActivity(), Facebook.NAME);
                Facebook.ShareParams shareParams = new Facebook.ShareParams();
                if (platform.isValid()) {
                    platform.removeAccount();//如果登录过，先删除授权
                }

                shareParams.setTitle(getString(R.string.app_name));
                shareParams.setTitleUrl("www.app-home.example");
                shareParams.setText(text);
                shareParams.setSite(getString(R.string.app_name));
                platform.share(shareParams);

                ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                        .setContentDescription(
                                text)
                        .setContentUrl(Uri.parse("www.app-home.example"))
                        .build();

                //让分享的消息跳出来
                ShareDialog.show(getActivity(),shareLinkContent);


            }
        });
        //推特
        mview.findViewById(R.id.share_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Twitter gets only the title and the share text.
                Platform platform = ShareSDK.getPlatform(getActivity(), Twitter.NAME);
                Twitter.ShareParams shareParams = new Twitter.ShareParams();
                if (platform.isValid()) {
                    platform.removeAccount();//如果登录过，先删除授权
                }

                shareParams.setTitle(getString(R.string.app_name));

                shareParams.setText(text);

                platform.share(shareParams);

            }
        });
        //邮箱
        mview.findViewById(R.id.share_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For email, " APP" is appended to the app name in the title.
                Platform platform = ShareSDK.getPlatform(getActivity(), Email.NAME);
                Email.ShareParams shareParams = new Email.ShareParams();
                if (platform.isValid()) {
                    platform.removeAccount();//如果登录过，先删除授权
                }

                shareParams.setTitle(getString(R.string.app_name) + " " + "APP");
                shareParams.setText(text);
                platform.share(shareParams);

            }
        });
        //短信
        mview.findViewById(R.id.share_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The SMS share uses the same title and text as email.
                Platform platform = ShareSDK.getPlatform(getActivity(), ShortMessage.NAME);
                ShortMessage.ShareParams shareParams = new ShortMessage.ShareParams();
                if (platform.isValid()) {
                    platform.removeAccount();//如果登录过，先删除授权
                }


                shareParams.setTitle(getString(R.string.app_name) + " " + "APP");
                shareParams.setText(text);
                platform.share(shareParams);

            }
        });

    }


}
