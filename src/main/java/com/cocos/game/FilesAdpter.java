/*
 * Keeps a JSON string inside a PNG entry of the shared MediaStore image collection, reads it back,
 * and hands out paths for capture image files. Init must run before any other instance method,
 * because every MediaStore call goes through the resolver it stores, and GetInstance supplies the
 * one shared instance. SaveFile with content writes fixed image bytes, then the Base64 of the
 * content, then the Base64 length as decimal digits. ReadFile finds the entry with FindFile, and
 * SubJsonStringFromImage peels that tail off again. Both SaveFile overloads insert nothing when
 * FindFile already reports a match.
 */
package com.cocos.game;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FilesAdpter
{
    /**
     * Created lazily by GetInstance and cleared by DestoryInstance.
     */
    private static FilesAdpter _instance = null;
    /**
     * Null until Init, so FindFile and both SaveFile overloads need Init first.
     */
    private ContentResolver _contentResolver = null;
    private Context _context = null;

    private String TAG = "FilesAdpter";
    /**
     * Static, written only by CreateImageFile on Android 11 (R) and later. They hold the last
     * public Pictures path handed out.
     */
    public static Uri uri;
    public static File file;

    /**
     * Creates a MediaStore row with no bytes written. The returned URI is not kept.
     */
    public void SaveFile(String displayName)
    {
        if (FindFile(displayName) != null)
        {
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        contentValues.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");

        _contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    /**
     * Nothing is written when FindFile already finds the name, so an existing save is left as it
     * is.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void SaveFile(String displayName, String content)
    {
        if (FindFile(displayName) != null)
        {
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        contentValues.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");

        Uri uri = _contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

        //Open
        try (OutputStream outputStream = _contentResolver.openOutputStream(uri))
        {
            //Write
            byte[] image_data = CreateImage();
            // The order image bytes, Base64 payload, then the payload length with no separator is
            // the layout SubJsonStringFromImage reverses. Example: 90 content bytes encode to 120
            // Base64 characters, then "120" is written, giving a 123-byte tail.
            outputStream.write(image_data);
            // getBytes uses the platform charset, which is UTF-8 on Android and matches the UTF-8
            // decode in ReadFile.
            byte[] encoding = Base64.getEncoder().encode(content.getBytes());
            outputStream.write(encoding);
            outputStream.write(Integer.toString(encoding.length).getBytes());
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            // Deleting the partly written row keeps FindFile from returning it, so a later
            // SaveFile can try again.
            _contentResolver.delete(uri, null, null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            _contentResolver.delete(uri, null, null);
        }
    }

    /**
     * Undoes SaveFile's tail. Offsets are counted from the end of the decoded string. The Base64
     * and digits are ASCII, so they decode unchanged however the image bytes before them decode.
     * Example: a tail of 123 bytes after the image holds json_size 120 with 3 digits, and the
     * payload spans [n-123, n-3).
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private byte[] SubJsonStringFromImage(byte[] image_data)
    {
        String image_data_str = new String(image_data, Charset.forName("UTF-8"));
        // This is a character count of the decoded string, and the substring offsets below count
        // back from it.
        int image_data_size = image_data_str.length();
        // Base64 may end in digits too, so the length field's digit count is the one for which
        // the payload and the field exactly fill what follows the fixed image bytes.
        int tail_size = image_data.length - CreateImage().length;
        int json_size_lenth = 1;
        while (tail_size - json_size_lenth >= Math.pow(10, json_size_lenth)) json_size_lenth++;
        int json_size = tail_size - json_size_lenth;
        // If the entry is shorter than the fixed image bytes, tail_size is negative and substring
        // throws. ReadFile catches this.
        String str_json = image_data_str.substring(image_data_size - json_size - json_size_lenth, image_data_size - json_size_lenth);
        return Base64.getDecoder().decode(str_json);
    }
    /**
     * Fixed image bytes written before the payload. The reader counts only their length.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private byte[] CreateImage()
    {
        String base64png = "iVBORw0KGgoAAAANSUhEUgAAALgAAAA8CAYAAADVEnAJAAAOvklEQVR42u1dCZBcRRluyM4Sbg9QuUTFYAhy7Zs3G2Nw5r2ZTWKMWBCXQ5QzIncEFIqjGGtnZpdwaEUOIYcFlBwVRBA5wh7hUIIQCFgkJCAWBUWSnZ3N9d7MXgk7/p/sZje72/3umR2rv6quDOyb1zXd3/v77+///37MD0STxapYY6FWT+ev0zP5h7W0sTqWyWdjGaNA/13UU0Yf/ZvT08bbWjr/GH2+Qc8YJyv3FUNMQmK8Qk8XIrGM+Qc9ld8CIjttn33PvC/elD+JSUiMFxAp64igL4GkvrW08TytADVMouIQfnRucazGKg11qe6v62nzryBkIC1l9NO/d0eT2f2YhCR4ia32T2MpMw8iBt20TP79eIN5HJOQBA8a9cuKE8h1uAfEK3EzY+n8TCYhCR4QoI5MJMv9pF1SxlLGTrLyK+nzQvreZfGUeYbWWDhFy5inU7uCFJS7Ymnjdbgidu6Ha/GAMQlJ8ADIXaWlzSdsqiHv6JnCL6Y3bfu8LV8+aX6JHoD59L1/Czadb8cbt3+RSUiCBwHId5YWNmN8AuucTBb3dPsQkfszDxr57vc23pLklgQPDES68yw3gqn8I7OSnQcw+xBb9LTxDO6LIJEktyR4sFJgyuiyUDluYsXiHsxHYBUgCfKXM5LbvsAkJMGDAEhL7sFyC+t9A5OQqESCQ5YTk9tcymC5JSQqjeAgLiQ+AcHXz0kW92ESEpVIcGQDihUTM84kJCqV4JAFBZvKFiYhUakER7SQ8rc38wgeb8zPYhWOjkTtpGxcvSQbDy+m1tauK6vQ8JnaEvytI64ezQJCT3P1pL7mqkt2tExY3NsSatvRGlqF9r/PzROW4G89LdWB9Z+4ZcuBlN58KgXvMhRge4hW5KeQm09y7+0UMZ47bUFu/3ITvKgooQ5N/V5WV69r19WlHbr6JM3LUzQvD3bo4Ztpvuren/XNvZhTaE0Fhe+eGBsrNVyOAcvGI+eAyDRIRTutPa6+SQN8Hr7ruf83WGhnS+icATIX7TQi+5u9raHz8F2fYho1tAI/SkG5XougXYGu/f30jHHwZ98z6xFNHtlQ0OI3wbNR9Ssd8fACGv+c9fyEt+DaDVHlIGYXlDNyNd89MRezCkQ2oUzPxpW1GBQ3LauF34U1YS7R11I1nci6FqR11ya829dW5bp/BMvIOD3gNMktlsp3YsUma38xJ4XiDb8IXkyyPTviylU0znmn8wOi5+Lq2fYseNpcwiV4On9ORVltxvYgl+P6dk39lDc4Dqx5Py2TN+Ke9sUotgeR+3qywp+CqF5ab3Oov6+16kbc0+mKrGWMj8VkFifNYd8VJMGz0Sn7tevhp73OEc317XhQmAj01L7M+7FY4iqJ3DRoC/HDfW26ejfubYfcRMyFIKfP7W67JEetK1KN/UhZDorgm+qO35es9t/9mh/MOeZHRPC1vB/kNS8kiEGmDfGdbAzA2uIHB9RuYhaAtQUhg2i0Klj2rzWYx9LYbMcYjVeCg4g0lo/5PT8QCRgPouWsPlmsHm8ER9kcG4FcXInBpRBbYuUt2p1fDLUEu3G03AxlclZXLidfcI2lu5IIRxkHpI7E4FJY+NVv0UNwMdSS/mfZXmg9y6sn0/+7nPz1NZbuSnMVt38E4UgdWWdhGDYTQW9DTS1yjqK3FA5PpIzptM/6DSkpG0pB8A49cqF476P20ib/PrruZLgxeCA2zjrx4Jwe/iEUFe53NbUHc/l/QXC4VLtZhfop1UTA9fyBU7rIus/DYIk3POqVGGD+UqiuG0tdKS5j1UTQ9QJydpFPPq9YFPdPVvpKuq5X8ICs46krRNpGYYJc2rwX2Z+iB4QegN8FSfCt0RM+l9WUzSIFC3IuE4B87rm8OYLkizmucBcFzVjFhoEUj/MFT3YhW6d8l9kEtFYRySE7shHobQudzyMlEbbQ93yV7f6JxHUikkN2ZCNwcjp/CG0MewRjdq13Rc07wbH558+TsjI3bZotLR6GSKCuJLxvMsvvovyTDQNcD94PJinpJ8wh4MYIBnDUBMP14BKyOeS4f7gxXCveEhrVP7kYacFY/dFpThK0bl8JPiQJfsix3FtziZMOtRUI0iP1NAcvCx6U50Z9EVp3UDJhMMdL5FvZAOB3Cfy5F/huiVifFQWHslrNUYPXwocWWO8XikV3/YuCQ91tex21e5Kc8RHvYCV7ZYSjVwRaJbv9JHhOq1UEKtWNTACQnyKZSZJ+N1htNiEPI3A0kuBXCXy3JaxMgFrCmbiHdi17evgyrvXWwqcwlyBLcBZ3IBPqz4dZ28u41rat2nX/O9tCZwl8+l39JxqMYwTW9jbmElrauN9PgtO4Xc0dz5k1h4yltkA4oKjlsva4ssOumgL5sTNRe8yocK5gkDahdrIsBE/lV3Aeuswwv24xZ2PZbZW3YBmI0JSdPF18mHqymEPCbqgkrjX9F9h+tALs5OnidsoL441d33FN8Ixxmq8E18L3c9yT9WwY4IfTnF4KVcsBqfOksNzbrtcezy0XQ4iWa8Ub87NZiYGDOXkBCy1lnjWM4G28HTnzCAyylZ+HZCleTgnzCJ50SMTf1T8edt4pYbMW9rt+wKJN3V/zkeCYpxWisdykqcfCcND/M+0SG6oWEfuKLQnlQGYFHKIpkOVWlCF9V+MXPG/b5YPCV+YQ/FnPBNfUFt6Of/Aa+MocC+65fyJyC8eC7+ofR91x3LgO5gGQh/0kOAwOL+eHiPqibVJjVdXVx3NaRIcb4+ikWPyA8ZIyi90/J0/io+Flc7SRfL3MBH+9PAQXGyYcX+31XBxfCa6pq71FK5V22m81dEYjh3soODZfEZD8g6Gc4WCBCBtP10VK5wiJsJWzm15dAhcFJGzlBGVWl8hFWcBLmPKyd0osKBzqJ8Fhpd0lvCkv0UbzDATz/DkWWXxcxJ9KUXQs0mGj6UJ4N99OVxbxQr4fT526N3MJbHY4m0y0O4dp4Is4JOztX8lc99//D7Y/d5PZEtrVP04U449V/kTmElixfd1k6uEHnGwa6fp72uM1xwVwbIT5tEVlfUPA5L5Q0PerbASQZCNIpZzLXAIBIkGu+PmD16EShx+UqXbdPwJEvPsicjp4HR54QZAuyVwCK2WQMiHPH0deUOesyAEsKGD3jOoOi0hiEx6GYI5oNnYKJuz7Y4RtjxaFf90GehCx5N1384zwEYPXInFKkCS10m2gBxFL3n37l088wl65obHRzUkIyFmh72/1VUWpU08UqCEbc3pEczVX0ahzN4xkwZ9Zp6yaT/l1ChV8RawM4mQh4znOQ8XdoaMhyYo5BHRYUSBhDF/5TUE0c56LaqBLBQ/NqP5xaq+PwR5Y79/6HqpHrr6mvMfL1OzUlYiLYNxs3JMs/zRmFzz5iSdF0eBe4GUzg+oT5JZY9LV1RqrrCD4h1XNF6ZftCTVuv9RNnUkD3ufE7aEEqHMFBO+lByDuYGM5kxSYPiduj9aw/VuiI6kRDGI2gcNUA0q2gh8+X+CifIC0WGYTIDU088HwPOo0P4xGJzo9+fVxm/khHyALDTkMzAYQgIil8z/AKmDjBNtPEWiyLi5W1opIjgy0Yn09t3gaf4OfKAoLw22B+zBWcTHqL0UkRyospdVy+8ff6Jqridw7RIlW6J/j3i21cCtTotRnuDp0j2sw3kERfMMcZR8a30944zswh0dbVW1hVUaketQ9oHrpNTUMsE3EjPkXh7na/6LBXITBQqIWjiRA5BEH4mO5pL83O3wVyoV2i4yH6jCFA3hlpx6ZgqcdDZ9hWRAVsyh46MPgiYqMreow8RCA6D2t1VMoFD8RDZ8pn2U+cr0tCh766P7c/lENj7QK8YprfohXPWpN+RPgmyNanGjYPglKDOatFAUPNM6nWigoPVCp2hORqZAGB0ndqU89jKz0BXBHxd8PZ/EgOTozhbOjDrRhs+lkaQWyeuTaoErWoNbYSHO9NqiSNag11tFoI4p3ko7nkjUAIXlbGjgMlqZ0QjZ0cP1stwrHmeRzG6UgN1QBaPKuKuq18B1+kxupmgywV3R8h+/kbq1KOvGhYRzGM8GhfJA1fsLPOcJGFRbe4+lIXV+lH/nnYAluLOdsKG2TPKer1wwFadw3+O65ePgi5gAgORHyGk6QhtNEvnvoIhcq2GxyObZ5Wz2N570TXLxvGsoE9dhQtaUrP/Y1EQoJWD4XMayDv+6Xvr4pVlOLSh8PVvvVrBY5gblE34qq2qFKH1ftVQrouO4/3tT9DRSGuKh33UZRzDm+H/wjDqjlPLiOrw3lf/sMRNEGihJyLi1FD97ihjexuX3PDyBURhLq6TQQrzhIwXyRdvo/GlIr3APKCEUkT9/RHHrFAbFfJCnQl/5hLKBWoSTRptV+kIh92EA++CVjX2eu9PvoNqS74uxBUkE2OTlij75zJsapJId3Qs8m1eTXyFdBUTB29FBLoM/iXDxo5tipg9CoIcQyWso3Gm/UTjpyoDj5LmQagvRo9PkZ7NpRTIydOgsI/W0Tj0SInaS+u5BpCNKjUT75M8gtQTFxf+vehwX5ahpYZZQnwrKTOvYaXseOyh2oKNFb87uVeUEF47mQowj+yGlvjNXcRCUR0STXJY1Tr2gz+g65iR+hlhPJc6juoTn81aa68LeZhIQX8I6QwAPBJCTGA6BzM5eAdZfvaJIYd0BwjqLKZyPzEq9gd5cbZBxErsiOsQguX68uURagSATheFTyDN84ujnXBke5ceo8+1D0wiQkSgmUG4LMHNXjP2TNv+xAAj6edyaKljb/xiQkyvEKGlJG3hFo2+/h/BR7D0q+XVCXO4dJSJQD5HfHrGIOJOHeEc0Yk6GPD88apXjGVBzwJA7xG6vkO1Ilyv2mvFvtvqaE/l1DhH8f7oidIFC8saAyCYlyAtaYk97ssZnzmYRESSE+sOdhHwl+M5OQGG+vZYfVJVmvy0Py2xa8SpBJSJQb4vMFzaXIBXJAbAMvh0Wwh0lIVAJAVgr4zBtwXdbgRVWovUTgBrIgop44Ag7pynW39e/LJCQkKgP/BTwUobIIDirVAAAAAElFTkSuQmCC";

        // The string is decoded again on every call. SubJsonStringFromImage uses only the
        // resulting length.
        return Base64.getDecoder().decode(base64png);
    }

    /**
     * Walks every external file row with MIME type image/png and compares each display name,
     * case-sensitively, to displayName plus ".png". It returns the content URI of the first match,
     * or null when none matches.
     */
    public Uri FindFile(String displayName)
    {
        // Built from the same collection URI as the query, so the appended row ID addresses the
        // matched row.
        Uri external = MediaStore.Files.getContentUri("external");
        String selection = "mime_type = ? ";

        String[] selectionArgs = new String[]{"image/png"};
        Cursor cursor = _contentResolver.query(MediaStore.Files.getContentUri("external"), null, selection, selectionArgs, null);
        Uri result = null;
        while (cursor.moveToNext())
        {
            String displayName_query = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
            if (displayName_query != null && displayName_query.equals(displayName + ".png"))
            {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
                result = ContentUris.withAppendedId(external, id);
                break;
            }
        }

        // The cursor is closed only after the scan, on both the match and no-match paths.
        cursor.close();

        return result;
    }

    public File getAppRootDirPath()
    {
        // The app-specific external storage root is the base of the capture folder below.
        return _context.getExternalFilesDir(null).getAbsoluteFile();
    }

    public File CreateImageFile(boolean isCrop)
    {
        File image = null;
        try
        {
            // The name has one-second resolution, so two calls in the same second with the same
            // isCrop flag get the same name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "TMD_" + timeStamp + (isCrop ? "_CROP" : "") + ".png";

            // The capture folder is created on every call, even when the Android 11 branch uses
            // Pictures instead.
            File SaveDir = new File(getAppRootDirPath() + File.separator + "capture");
            if (!SaveDir.exists())
            {
                SaveDir.mkdirs();
            }

            // On Android 11 (R) and later the file goes under public Pictures/TMD and is also
            // stored in the static uri and file. Earlier versions use the private capture folder
            // and leave those statics unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File customDir = new File(path,"TMD");
                if (!customDir.exists() || !customDir.isDirectory()){
                     customDir.mkdirs();
                }
                File imgPath = new File(customDir, imageFileName);
                uri = Uri.fromFile(imgPath);
                file=imgPath;
                image = imgPath;
            } else{
                image = new File(SaveDir.getAbsolutePath() + File.separator + imageFileName);
            }

        } catch (Exception e) {
           // image is assigned only as the last step of each branch, so any exception before then
           // makes the method return null.
           e.printStackTrace();
        }

        return image;
    }


    /**
     * The context is kept for getAppRootDirPath, and the resolver is kept for every MediaStore
     * query, insert and delete.
     */
    public void Init(Context context)
    {
        _contentResolver = context.getContentResolver();
        _context = context;
    }

    /**
     * Returns "{}" when FindFile finds nothing, and "" when reading, decoding or parsing fails.
     * Otherwise it returns the stored JSON as reserialized by JSONObject.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public String ReadFile(String displayName)
    {
        Uri uri = FindFile(displayName);
        if (uri == null)
        {
            Log.e(TAG, displayName + " not found!!!");
            return "{}";
        }

        String result = "";
        try (InputStream inputStream = _contentResolver.openInputStream(uri))
        {
            // The whole entry is read into one buffer sized from available(), and that buffer is
            // passed on to SubJsonStringFromImage.
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);

            String image_data_str = new String(SubJsonStringFromImage(bytes), Charset.forName("UTF-8"));

            try
            {
                // Parsing as a JSONObject means an empty payload or a JSON array ends in a
                // JSONException and the "" result.
                JSONObject json_object = new JSONObject(image_data_str);
                result = json_object.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // A tail that is too short or not Base64
        catch (IndexOutOfBoundsException | IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The next GetInstance builds a fresh instance, and Init must be called on it again.
     */
    public static void DestoryInstance()
    {
        if (_instance != null)
        {
            synchronized (FilesAdpter.class)
            {
                _instance = null;
            }
        }
    }

    /**
     * The second null test inside the lock keeps two threads that both saw null from each creating
     * an instance.
     */
    public static FilesAdpter GetInstance()
    {
        if (_instance == null)
        {
            synchronized (FilesAdpter.class)
            {
                if (_instance == null)
                {
                    _instance = new FilesAdpter();
                }
            }
        }
        return _instance;
    }

    /**
     * Private, so instances come only from GetInstance.
     */
    private FilesAdpter()
    {

    }
}
