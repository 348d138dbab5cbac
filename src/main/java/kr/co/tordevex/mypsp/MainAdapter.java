/*
 * Lists the .iso game images found in the app's PSP/GAME folder and in its direct subfolders as a
 * RecyclerView grid, and starts NativeActivity with the chosen image's full path. setFileData
 * fills m_assetsFiles from disk when the adapter is built and again on refreshData.
 * onBindViewHolder shows each entry's file name, loads its icon through Glide and tags the image
 * view with the entry. ImageTouchListener reads that tag when a press is released over the tile
 * and hands the folder and file name back to the adapter to launch the game. Paths come from
 * MainUtils, which needs AppApplication to have a current activity.
 */
package kr.co.tordevex.mypsp;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.imageview.ShapeableImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.MainViewHolder>
{
    /**
     * Holds one entry per .iso found. The list is cleared and rebuilt in place, so positions given
     * to the RecyclerView are only valid until the next refreshData.
     */
    private final List<clsMainFileData> m_assetsFiles = new ArrayList<>();
    /**
     * Read on each bind, so a change shows only after the items are rebound, for example by
     * refreshData.
     */
    private boolean mIsShowFileName = false;

    public MainAdapter()
    {
        this.setFileData();
    }

    public void setShowFileName(boolean bShow)
    {
        this.mIsShowFileName = bShow;
    }

    /**
     * Scans one level deep. An .iso file directly in the root becomes an entry without a folder,
     * and one inside a subfolder becomes an entry carrying that subfolder's name. Anything nested
     * deeper is skipped. The suffix test ignores case, so GAME.ISO matches, but the stored name
     * keeps its original case. File.listFiles gives no order, so the grid order follows the file
     * system. Any exception ends the scan silently and keeps whatever was added before it.
     */
    private void setFileData()
    {
        try
        {
            this.m_assetsFiles.clear();

            {
                String path = MainUtils.getLocalImagePath("");
                File dir = new File(path);
                File[] allfiles = dir.listFiles();

                // listFiles returns null when the path is not a directory or cannot be read. The
                // list then stays empty.
                if(allfiles != null)
                {
                    for(File file : allfiles)
                    {
                        if(file.isFile()) //파일이라면
                        {
                            String name = file.getName().toLowerCase();
                            if(name.endsWith(".iso"))
                                this.m_assetsFiles.add(new clsMainFileData(file.getName()));
                        }
                        else
                        {
                            File subDir = new File(file.getAbsolutePath());
                            File[] subFiles = subDir.listFiles();
                            if(subFiles != null)
                            {
                                for (File subFile : subFiles)
                                {
                                    if(subFile.isFile()) //파일이라면
                                    {
                                        String name = subFile.getName().toLowerCase();
                                        if(name.endsWith(".iso"))
                                            this.m_assetsFiles.add(new clsMainFileData(subDir.getName(), subFile.getName()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {

        }
    }

    @Override
    public int getItemCount()
    {
        return this.m_assetsFiles.size();
    }

    @NonNull
    @Override
    public MainViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the item view itself.
        View view = inflater.inflate(R.layout.game_main_grid_adapter, parent, false);
        return new MainViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MainViewHolder holder, int position)
    {
        try
        {
            clsMainFileData item = this.m_assetsFiles.get(position);
            if(item != null)
            {
                // Both views come from findViewById and are null if the layout lacks the id, so
                // each is checked before use.
                if(holder.m_tv_image_percent != null)
                {
                    holder.m_tv_image_percent.setText(item.szFile);
                    if(this.mIsShowFileName) holder.m_tv_image_percent.setVisibility(View.VISIBLE);
                    else holder.m_tv_image_percent.setVisibility(View.GONE);
                }
                if(holder.m_shapeImageview != null)
                {
                    // The tag carries the entry to ImageTouchListener, which launches the game
                    // from it. A new listener is set on every bind.
                    holder.m_shapeImageview.setTag(item);
                    holder.m_shapeImageview.setOnTouchListener(new ImageTouchListener(this));

                    // getWidth and getHeight can be 0 before the view is laid out. The later
                    // override call on the request replaces this size: 480/2 * 120/100 is 240 *
                    // 120 / 100 = 288, so Glide targets 288 by 160 pixels. Icons are not cached on
                    // disk.
                    RequestOptions o = new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE)
                            .override(holder.m_shapeImageview.getWidth(), holder.m_shapeImageview.getHeight()); //이미지뷰 Width, Height
                    // Clears the icon from the entry this recycled holder showed before, so it is
                    // not seen while the new load runs. The placeholder covers the wait.
                    holder.m_shapeImageview.setImageBitmap(null);

                    Context c =  holder.m_shapeImageview.getContext();
                    // Falls back to the current activity's application context. With neither
                    // context, no icon is loaded and the view stays cleared.
                    if(c == null)
                    {
                        ParentActivity activity = AppApplication.getCurrentActivity();
                        if(activity != null) c = activity.getApplicationContext();
                    }
                    if(c != null)
                    {
                        // Builds the absolute path the same way startNativeActivity does, so the
                        // icon is queried for the same image that would launch.
                        String szFileName = MainUtils.getFullPathFileName(item.szFolder, item.szFile);
                        /****************PSP******************/
                        Glide.with(c).load(NativeApp.queryGameIcon(szFileName))
                                .apply(o)
                                .override(480/2 * 120/100, 160)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .placeholder(R.drawable.vector_photo_fill)
                                .into(holder.m_shapeImageview);
                    }
                }
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Rescans disk and redraws every item. This is needed after images are added or removed,
     * because the list is otherwise fixed at construction.
     */
    public void refreshData()
    {
        this.setFileData();
        this.notifyDataSetChanged();
    }

    /**
     * Launches only when AppApplication has a current activity. Otherwise, or on any exception,
     * the call does nothing. The receiving activity gets the absolute path in the GamePath extra,
     * for example <files dir>/PSP/GAME/Sub/game.iso for folder Sub.
     */
    public void startNativeActivity(String szFolder, String szFileName)
    {
        try
        {
            String szFile = MainUtils.getFullPathFileName(szFolder, szFileName);
            ParentActivity activity = AppApplication.getCurrentActivity();
            if(activity != null)
            {
                Intent intent = new Intent(activity.getApplicationContext(), NativeActivity.class);
                intent.putExtra("GamePath", szFile);
                activity.startActivity(intent);
            }
        }
        catch(Exception e)
        {

        }
    }

    public static class MainViewHolder extends RecyclerView.ViewHolder //목록아답타
    {
        private final TextView m_tv_image_percent;
        private final ShapeableImageView m_shapeImageview;

        public MainViewHolder(View view)
        {
            super(view);
            // XML에 선언된 텍스트뷰 참조 획득 및 저장
            this.m_tv_image_percent = view.findViewById(R.id.tv_image_percent);
            this.m_shapeImageview = view.findViewById(R.id.shape_imageview);
        }
    }

    /**
     * Shrinks the tile on press, restores it on release or cancel, and launches the tagged game on a
     * release over the tile. Returning true consumes the whole gesture, so no other click or long-press
     * handling runs.
     */
    private static final class ImageTouchListener implements View.OnTouchListener
    {
        private final MainAdapter m_MainAdapter;
        public ImageTouchListener(MainAdapter adapter)
        {
            this.m_MainAdapter = adapter;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Masking drops the pointer index bits. A second finger's events therefore arrive as
            // ACTION_POINTER_DOWN or ACTION_POINTER_UP and fall through the switch untouched.
            int action = event.getAction();
            int maskAction = action & MotionEvent.ACTION_MASK;
            switch (maskAction)
            {
                case MotionEvent.ACTION_UP:
                    // Calling performClick lets the view report the click for accessibility, as
                    // Android expects from a listener that consumes touches. Any click listener on
                    // the view also runs.
                    v.performClick();
                    cancelScaleAnimation(v);
                    Object item = v.getTag();
                    // The tag is set in onBindViewHolder; a view without a clsMainFileData tag,
                    // or a release off the tile, only animates back.
                    if(item instanceof clsMainFileData && event.getX() >= 0 && event.getX() < v.getWidth() && event.getY() >= 0 && event.getY() < v.getHeight())
                    {
                        clsMainFileData data = (clsMainFileData) item;
                        if(this.m_MainAdapter != null)
                            this.m_MainAdapter.startNativeActivity(data.szFolder, data.szFile);
                    }
                    break;

                case MotionEvent.ACTION_DOWN:

                    // Shrinks the tile as press feedback. ACTION_MOVE is ignored, so dragging off
                    // the tile keeps it shrunk until release or cancel.
                    if(this.m_MainAdapter != null)
                        startScaleAnimation(v);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    cancelScaleAnimation(v);
                    break;
            }
            return true;
        }

        /**
         * Animates both axes from the current scale to 0.8 over 250 / 10 * 6 = 150 ms. The two
         * animators run separately, but their durations are equal, so they stay in step.
         */
        private void startScaleAnimation(View v)
        {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 0.80f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 0.80f);
            scaleX.setDuration(250 / 10 * 6);
            scaleY.setDuration(250 / 10 * 6);
            scaleX.start();
            scaleY.start();

        }
        /**
         * Returns both axes to full size over the same 150 ms, starting from whatever scale the
         * press animation had reached.
         */
        private void cancelScaleAnimation(View v)
        {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1.00f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1.00f);
            scaleX.setDuration(250 / 10 * 6);
            scaleY.setDuration(250 / 10 * 6);
            scaleX.start();
            scaleY.start();

        }
    }


}
