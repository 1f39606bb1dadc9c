/*
 * Feeds a RecyclerView of stage cells, with native ad cells mixed in when ads are given.
 * calculateViewTypes builds the viewTypes list, which sets both the item count and each position's
 * cell type. onBindViewHolder maps a position back to a stage index by subtracting the ads before
 * it, loads that stage's preview through the image loader, and stores the index in the cell's tag.
 * Clicking a cell goes through onStageClick, which either starts GameActivity with the index or,
 * for a locked stage, plays a sound and blinks the lock through animateLock. The context must be a
 * StagesActivity, because the click handler casts it to one and ad binding casts it to an
 * Activity.
 */
package com.zallalin.aplication.template.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zallalin.aplication.template.GameActivity;
import com.zallalin.aplication.template.R;
import com.zallalin.aplication.template.StagesActivity;
import com.zallalin.aplication.template.helpers.Constants;
import com.zallalin.aplication.template.helpers.SoundManager;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class StagesAdapter extends RecyclerView.Adapter<StagesAdapter.UniversalHolder> {

    /**
     * View type values stored in viewTypes and passed to onCreateViewHolder; any value other than
     * STAGE gets a native ad holder.
     */
    public static final int NATIVE = 0;
    public static final int STAGE = 1;
    /**
     * Stage range shown by this adapter: start is the first stage index and end is exclusive, so
     * end - start stages are listed and the last one is end - 1.
     */
    int start;
    int end;

    Paint p;
    /**
     * Only its size is read here, and that size fixes the preview crop in the loading listener.
     */
    Bitmap levelMask;
    private LayoutInflater inflater;
    private Context context;
    ImageLoader imageLoader;
    Bitmap bmp;
    /**
     * When null or empty, calculateViewTypes produces only stage cells.
     */
    public ArrayList<CMSAd> mynativeAds;
    boolean hasNative;
    /**
     * Its pixel size becomes the width and height of each ad cell's root layout.
     */
    Bitmap nativeAdBlack;

    ArrayList<Integer> viewTypes;

    /**
     * Shared by every stage cell's preview load; the cropped result is written to bmp as well as
     * to the view that finished loading.
     */
    ImageLoadingListener listner = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
            // The preview is cropped to a centred square about 95% of the mask's size. Images
            // narrower or shorter than the mask are first scaled up to the mask size, so the crop
            // origin is never negative.
            if (loadedImage.getWidth() > 0) {
                if (loadedImage.getWidth() < levelMask.getWidth() || loadedImage.getHeight() < levelMask.getHeight()) {
                    loadedImage = Bitmap.createScaledBitmap(loadedImage, levelMask.getWidth(), levelMask.getHeight(), true);
                }
                // With a 200-pixel mask and a 300-pixel image, x = 150 - 94.5, truncated to 55,
                // width = 190, and 55 + 190 = 245 stays inside the image, so neither clamp below
                // applies.
                int x = (int)(loadedImage.getWidth()/2 - levelMask.getWidth()*0.4725f);
                int y = (int)(loadedImage.getHeight()/2 - levelMask.getHeight()*0.4725f);
                int width = (int)(levelMask.getWidth()*.95);
                // Keeps the crop ending at the image edge, since Bitmap.createBitmap throws when
                // the region runs past the source.
                if(x+width>loadedImage.getWidth())
                    width = loadedImage.getWidth() - x;
                int height = (int)(levelMask.getHeight()*.95);
                if(y+height>loadedImage.getHeight())
                    height = loadedImage.getHeight() - y;

                bmp = Bitmap.createBitmap(loadedImage, x, y, width, height);
                ((ImageView) view).setImageBitmap(bmp);
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    };

    /**
     * Builds the cell type list at once, so getItemCount is right before the first layout, and
     * decodes the two bitmaps a single time for all cells.
     */
    public StagesAdapter(Context context, ImageLoader imageLoader, int start, int end, ArrayList<CMSAd> mynativeAds) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.mynativeAds = mynativeAds;
        this.imageLoader = imageLoader;
        this.start = start;
        this.end = end;
        this.viewTypes = new ArrayList<>();
        calculateViewTypes();

        p = new Paint();
        p.setAntiAlias(false);
        p.setFilterBitmap(true);
        p.setDither(false);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        levelMask = BitmapFactory.decodeResource(context.getResources(),R.drawable.level_pic_mask);
        nativeAdBlack = BitmapFactory.decodeResource(context.getResources(),R.drawable.native_ad_black);
    }

    /**
     * Rebuilds viewTypes from the current start, end and mynativeAds, so it has to run again after
     * any of them change for the count and types to match.
     */
    public void calculateViewTypes() {
        int size;
        viewTypes.clear();
        if (mynativeAds != null && mynativeAds.size() > 0) {
            hasNative = true;
            // One ad follows the first four stages and each three after them. For 12 stages that
            // gives 12 + 3 = 15 cells, with ads at indexes 4, 8 and 12.
            size = (end - start) + (end - start - 1) / 3;
        } else {
            hasNative = false;
            size = end - start;
        }
        for (int i = 0; i < size; i++) {
            if (hasNative) {
                // Index 0 is always a stage and every fourth index after it is an ad, the same
                // spacing that onBindViewHolder undoes with position / 4.
                if (i % 4 == 0 && i > 0) {
                    viewTypes.add(NATIVE);
                } else {
                    viewTypes.add(STAGE);
                }
            } else {
                viewTypes.add(STAGE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Falls back to the plain stage count when viewTypes is absent.
        if(viewTypes!=null)
            return viewTypes.size();
        else
            return end-start;
    }

    @Override
    public StagesAdapter.UniversalHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return viewType == STAGE ?
                new StagesAdapter.ViewHolder(inflater.inflate(R.layout.item_stage, viewGroup, false)) :
                new StagesAdapter.NativeViewHolder(inflater.inflate(R.layout.native_ad_stage, viewGroup, false));
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(StagesAdapter.UniversalHolder vh, int position) {
        if(viewTypes.get(position)==STAGE) {
            // Subtracts one for each ad before this position. With ads, position 5 has 5 / 4 = 1
            // ad before it and shows stage start + 4, while position 3 shows start + 3. The result
            // is also the tag that onStageClick reads.
            int posX = position + start- (hasNative ? position / 4 : 0);
            // Previews are drawable resources numbered from 1, so stage index 0 loads content_1. A
            // missing resource gives id 0, which hides the cell.
            final int id = context.getResources().getIdentifier("content_" + (posX+1), "drawable", context.getPackageName());
            if (id == 0) {
                ((ViewHolder) vh).root.setVisibility(View.GONE);
            } else {
                ((ViewHolder) vh).root.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(Uri.parse("drawable://" + id).toString(), ((ViewHolder) vh).imagePreview,listner);
                ((ViewHolder) vh).imagePreview.setImageBitmap(bmp);

                // Stages whose index is above Constants.INDEX show the lock, and onStageClick
                // applies the same test to decide whether the stage may start.
                if (posX > Constants.INDEX) {
                    ((ViewHolder) vh).lock.setVisibility(View.VISIBLE);
                } else {
                    ((ViewHolder) vh).lock.setVisibility(View.INVISIBLE);
                }

                ((ViewHolder) vh).root.setTag(posX);
                ((ViewHolder) vh).root.setOnClickListener(onStageClick);
            }
        }
        else if(viewTypes.get(position)==NATIVE) {
            if(mynativeAds!=null&&mynativeAds.size()>0) {
                // Cycles through the ads by position: with three ads, positions 4, 8 and 12 get
                // ads 1, 2 and 0.
                CMSAd cmsAd = mynativeAds.get(position % mynativeAds.size());
                // Sizes the ad cell to the native_ad_black bitmap and centres it in its parent.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nativeAdBlack.getWidth(),nativeAdBlack.getHeight());
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                ((NativeViewHolder) vh).rootic.setLayoutParams(params);
                String link = cmsAd.splashHorizontalLink();
                if (link != null)
                    ImageLoader.getInstance().displayImage(link, ((NativeViewHolder) vh).imageView);
                ((NativeViewHolder) vh).adTitle.setText(cmsAd.getName());
                ((NativeViewHolder) vh).buttonAd.setText(cmsAd.getCallToAction());

                // A recycled holder drops the view added to it earlier before the new one.
                ((NativeViewHolder) vh).rlMustViewHolder.removeAllViews();
                // The ad may supply an extra view it must display, and the container is hidden
                // when it supplies none.
                View v = cmsAd.mustIncludeView(context);
                if (v != null) {
                    ((NativeViewHolder) vh).rlMustViewHolder.addView(v);
                    ((NativeViewHolder) vh).rlMustViewHolder.setVisibility(View.VISIBLE);
                } else {
                    ((NativeViewHolder) vh).rlMustViewHolder.setVisibility(View.GONE);
                }

                // Registers the parent of the title view, so the whole ad block takes the
                // interaction; this cast requires the context to be an Activity.
                cmsAd.registerViewForInteraction((Activity)context,(View)((NativeViewHolder) vh).adTitle.getParent());
            }
            else {
                ((NativeViewHolder) vh).rootic.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Blinks a lock by keeping a countdown in the view's own tag. The count starts at 8, and each
     * 250 ms tick lowers it, showing the lock on even values. The lock therefore toggles eight
     * times over about two seconds and always ends visible.
     */
    private void animateLock(final View lock) {
        lock.setTag(8);
        final Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                int counter = (int) lock.getTag();
                if (counter > 0) {
                    counter--;
                    lock.setVisibility(counter % 2 == 0 ? View.VISIBLE : View.INVISIBLE);
                    h.postDelayed(this, 250);
                } else {
                    lock.setVisibility(View.VISIBLE);
                }
                lock.setTag(counter);
            }
        });
    }

    /**
     * Reads the stage index that onBindViewHolder stored in the cell's tag. An unlocked stage
     * starts GameActivity with it as the index extra and stores this context in Constants, a cast
     * that requires a StagesActivity.
     */
    View.OnClickListener onStageClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (int) view.getTag();
            if (index > Constants.INDEX) {
                SoundManager.getInstance(context).playSounds(R.raw.level_locked);
                animateLock(view.findViewById(R.id.lock));
            } else {
                SoundManager.getInstance(context).playSounds(R.raw.click);
                Intent intent = new Intent(context, GameActivity.class);
                intent.putExtra("index", index);
                context.startActivity(intent);
                Constants.getInstance().stagesActivity = (StagesActivity) context;
            }
        }
    };

    /**
     * Common base type that lets onCreateViewHolder return either holder; it has no fields of its
     * own.
     */
    public class UniversalHolder extends RecyclerView.ViewHolder {

        public UniversalHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds a stage cell's views; root carries the stage index tag and the click listener.
     */
    public class ViewHolder extends StagesAdapter.UniversalHolder {
        private RelativeLayout root;
        private ImageView imagePreview;
        private ImageView frame;
        private ImageView lock;

        public ViewHolder(View itemView) {
            super(itemView);

            root = (RelativeLayout) itemView.findViewById(R.id.root);
            imagePreview = (ImageView) itemView.findViewById(R.id.imagePreview);
            frame = (ImageView) itemView.findViewById(R.id.frame);
            lock = (ImageView) itemView.findViewById(R.id.lock);
        }
    }

    /**
     * Holds an ad cell's views; rootic is hidden when there are no ads to bind.
     */
    public class NativeViewHolder extends StagesAdapter.UniversalHolder {
        private LinearLayout rootic;
        private AutofitTextView adTitle;
        private RelativeLayout mustAdAndImageContainer;
        private ImageView imageView;
        private RelativeLayout rlMustViewHolder;
        private AutofitTextView buttonAd;
        private ImageView frame;

        public NativeViewHolder(View itemView) {
            super(itemView);
            rootic = (LinearLayout) itemView.findViewById(R.id.rootic);
            adTitle = (AutofitTextView) itemView.findViewById(R.id.adTitle);
            mustAdAndImageContainer = (RelativeLayout) itemView.findViewById(R.id.mustAdAndImageContainer);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            rlMustViewHolder = (RelativeLayout) itemView.findViewById(R.id.rlMustViewHolder);
            buttonAd = (AutofitTextView) itemView.findViewById(R.id.buttonAd);
            frame = (ImageView) itemView.findViewById(R.id.frame);

        }
    }
}
