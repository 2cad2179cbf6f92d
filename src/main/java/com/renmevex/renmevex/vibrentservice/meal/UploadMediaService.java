/*
 * Uploads one image or voice asset as a multipart POST to uploadMediaFile and links it to a logged
 * meal form. An image is decoded, downsampled when a side exceeds 1200 pixels, and recompressed to
 * JPEG, while audio bytes are read from the file as they are. The file part is sent with the user
 * id from the stored profile, the form's server id as logId, a fixed meal category and the
 * caller's sequence number. Like the other services, it is a singleton whose getInstance replaces
 * the shared sContext on every call.
 */
package com.renmevex.renmevex.vibrentservice.meal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.profile.Profile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

public class UploadMediaService extends BaseService {

    String TAG = "UploadMediaService";

    private static UploadMediaService sInstance;

    protected UploadMediaService(Context context) {
        super(context);
    }

    /**
     * The instance is created only once, but sContext is replaced by the latest caller's context,
     * which is the one used for error logging.
     */
    public static UploadMediaService getInstance(Context context){
        if(sInstance ==null){
            sInstance = new UploadMediaService(context);
        }

        sContext = context;

        return sInstance;
    }

    /**
     * seqNo is passed through as sequenceNo, and the form's server id is sent as logId.
     */
    public BaseHttpResponse uploadMedia(Asset asset, int seqNo, Form form) throws Exception {
        HttpPost request = createRequestWithMultiPartHeader(BASE_URI, "uploadMediaFile");
        Profile profile = Profile.fromPreferences(ApplicationData.getAppContext());
        MultipartEntity me = new MultipartEntity(null, "Boundary+0xAbCdEfGbOuNdArY",null);
        Log.e(TAG,"Log ID : "+form.getType().getTypeId());


        // The part's file name is the last path segment; for example, "/photos/meal.jpg" is sent
        // as "meal.jpg".
        String[] fileNameArr = asset.getFilename().split("/");

        ByteArrayBody bab = null;
        // For file data
        switch (asset.getAssetType()) {
            // An asset type other than IMAGE or VOICE adds no mediaFile or fileType part.
            case IMAGE:
                BitmapFactory.Options options = new BitmapFactory.Options(); // Create object of bitmapfactory's option method for further option use
                // This first decode reads only the image's width and height, without allocating
                // pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(asset.getFilename(), options); // Read image bounds only
                int height = options.outHeight;
                int width = options.outWidth;

                options.inSampleSize = 1;

                // The sample size is the longer side divided by 1200 with integer division; for
                // example, a 3000x2000 image gives 2 and decodes at 1500x1000, while a 1300-pixel
                // side gives 1 and keeps full size.
                if (height > 1200 || width > 1200) {  // Downsample images larger than 1200px
                    int inSampleSize = height > width ? height : width;
                    options.inSampleSize = inSampleSize;
                    options.inSampleSize /= 1200;

                }
                options.inJustDecodeBounds = false;
                Bitmap userImage = BitmapFactory.decodeFile(asset.getFilename(), options);
                Log.i(TAG,"Asset Full file name "+asset.getFilename());
                try {

                    ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();

                    // JPEG quality 75; any failure here, including a bitmap that could not be
                    // decoded, is logged and an empty mediaFile part is sent in its place, so the
                    // request still goes out.
                    userImage.compress(Bitmap.CompressFormat.JPEG, 75, imageOutputStream);

                    byte[] internal_pic = imageOutputStream.toByteArray();
                    bab = new ByteArrayBody(internal_pic,fileNameArr[fileNameArr.length-1]);
                    me.addPart("mediaFile", bab);
                    userImage.recycle();
                } catch (Exception e) {
                    LogManager.getLogManager(sContext).log(LogType.ERROR, e);
                    me.addPart("mediaFile", new StringBody(""));
                }
                me.addPart("fileType", new StringBody(String.valueOf(FileType.Image.value)));
                break;
            case VOICE:
                // Set audio
                Log.i(TAG,"Asset Full file name "+asset.getFilename());
                // The audio file is read in 1024-byte chunks until read returns no more bytes, and
                // the stream is closed in finally even if reading fails.
                ByteArrayOutputStream isr=new ByteArrayOutputStream();
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(asset.getFilename()));
                try {
                    byte[] buf = new byte[1024];
                    int n = 0;
                    while ((n=in.read(buf))>0)
                    {
                        isr.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                isr.flush();
                //prepare the file for upload
                byte[]  audio_file_data = isr.toByteArray();
                bab = new ByteArrayBody(audio_file_data,fileNameArr[fileNameArr.length-1]);
                me.addPart("mediaFile", bab);
                me.addPart("fileType", new StringBody(String.valueOf(FileType.Audio.value)));
                break;
        }

        me.addPart("logId", new StringBody(String.valueOf(form.getServerId())));
        // The profile's user id is parsed and turned back into text, so a non-numeric id throws
        // before the request is sent.
        me.addPart("loggedInUserId", new StringBody(String.valueOf(Integer.parseInt(profile.getUserId()))));
        me.addPart("userId", new StringBody(String.valueOf(Integer.parseInt(profile.getUserId()))));
        me.addPart("categoryId", new StringBody(String.valueOf(LogTypes.Meal.value)));
        me.addPart("sequenceNo", new StringBody(String.valueOf(seqNo)));

        request.setEntity(me);
        sLastRequest = request;
        Log.i(TAG,"Sending Request to Server : UPLOAD MEDIA");
        return execute(request);
    }

    /**
     * Numeric codes sent in the fileType part.
     */
    enum FileType{
        Image(1),
        Audio(2),
        Video(3);

        private final int value;

        private FileType(int mediaType){
            value = mediaType;
        }
    }

    /**
     * Numeric code sent as categoryId; every upload here uses Meal.
     */
    enum LogTypes{
        Meal(9);

        private final int value;

        private LogTypes(int logType){
            value = logType;
        }
    }


}
