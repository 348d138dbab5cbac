/*
 * Builds the app's game-image paths and holds small bitmap helpers. getLocalImagePath picks the
 * external files directory when storage is mounted and the internal one otherwise, and
 * getFullPathFileName joins that path with a file name. Both need AppApplication to have a current
 * activity.
 */
package kr.co.tordevex.mypsp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;

public class MainUtils
{
    /**
     * Returns <base>/PSP/GAME, or <base>/PSP/GAME/<folder> when szFolder is non-empty. It returns
     * an empty string when there is no current activity or formatting fails. A null szFolder
     * counts as empty, and the unused format argument is ignored.
     */
    public static String getLocalImagePath(String szFolder)
    {
        String szRet = "";
        try
        {
            String szFormat = "%s/PSP/GAME";
            if(!TextUtils.isEmpty(szFolder))
                szFormat = "%s/PSP/GAME/%s";

            ParentActivity activity = AppApplication.getCurrentActivity();
            if(activity != null)
            {
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    szRet = String.format(szFormat, activity.getApplicationContext().getExternalFilesDir(null), szFolder);
                }
                else
                {
                    szRet = String.format(szFormat, activity.getApplicationContext().getFilesDir(), szFolder);
                }
            }
        }
        catch(Exception e)
        {

        }
        // Only the root folder is created if missing. A path with a subfolder ends with that
        // folder's name and is returned without checking that it exists.
        if(szRet.endsWith("PSP/GAME"))
        {
            /****************Folder 생성할 코드 넣는 부분******************/
            try
            {
                File file = new File(szRet);
                if(!file.exists())
                {
                    file.mkdirs();
                }
            }
            catch(Exception e)
            {

            }
        }
        return szRet;
    }

    /**
     * For example, folder Sub and file a.iso give <base>/PSP/GAME/Sub/a.iso. With an empty base
     * the result is /a.iso.
     */
    public static String getFullPathFileName(String szFolder, String szFileName)
    {
        return String.format("%s/%s", getLocalImagePath(szFolder), szFileName);
    }

    public static void recycleBitmap(final Bitmap bmp)
    {
        if( bmp != null)
        {
            bmp.recycle();
        }
    }

    public static void recycleDefaultImage(ImageView imgview)
    {
        if(imgview != null)
        {
            Drawable drawable = imgview.getDrawable();
            // The view lets go of the drawable before its bitmap is recycled, so it never draws a
            // recycled bitmap.
            imgview.setImageDrawable(null);

            if (drawable instanceof  BitmapDrawable)
            {
                BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
                if(!bitmapDrawable.getBitmap().isRecycled())
                    bitmapDrawable.getBitmap().recycle();
            }
        }
    }

    /**
     * Scales to a pixelSize square without filtering, so the aspect ratio is not kept. A drawable
     * that is not a BitmapDrawable makes the cast fail, and null is returned.
     */
    public static Drawable resizeDrawable(final Context context, final Drawable drawable, final int pixelSize)
    {
        Drawable ret = null;
        try
        {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            if(bitmap != null)
            {
                Bitmap newbitmap = Bitmap.createScaledBitmap(bitmap, pixelSize, pixelSize, false);
                if(newbitmap != null)
                {
                    ret = new BitmapDrawable(context.getResources(), newbitmap);
                }
            }
        }
        catch (Exception e)
        {

        }
        return ret;
    }

}
