/*
 * Shows a looping, auto-advancing strip of native ads (CMSAd), each with an image, title,
 * call-to-action and an optional provider view. One of the setup overloads must run first: it
 * configures the shared Universal Image Loader and the layout manager, and creates the adapter,
 * which refreshNativeAds then uses without a null check. refreshNativeAds hands the ads to the
 * adapter and builds one image link per ad. tryToLoadFirstNativeAd then walks those links until
 * one loads, sizes every item from that image, and calls animatePager, which posts a repeating
 * Handler callback that advances one item per interval. A touch ends the loop, and stop() clears
 * the state and removes the ads' images from the cache.
 */
package com.zallalin.aplication.template.customComponents;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.zallalin.aplication.template.R;

import java.io.File;
import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

/**
 * Holds its state in plain fields shared by the pager, the adapter and the image callbacks. All of
 * it is read and written on the thread that handles the view and the image callbacks.
 */
public class NativeAdsPager extends LoopRecyclerViewPager
{
    /**
     * Fade-in length in milliseconds for the first item that finishes loading. It is zero until
     * setup sets it to 300.
     */
    private int FADE_IN_DURATION;

    /**
     * Klase koje se koriste za setup NativeAdsPager View-a
     */
    public enum ScrollDirection {
        /**
         * Becomes the LinearLayoutManager orientation in setup.
         */
        VERTICAL, HORIZONTAL
    }

    /**
     * Klasa koja se koristi za setup NativeAdsPager View-a
     */
    public enum NativeAdsLinkType {
        /**
         * Icon se koristi za detaljan prikaz native ad-a
         */
        ICON,
        /**
         * Vertical se koristi za detaljan prikaz native ad-a
         */
        VERTICAL,
        /**
         * Horizontal se koristi za detaljan prikaz native ad-a
         */
        HORIZONTAL,

        /**
         * Picks the ad's gifLink() in loadNativeAdImages.
         */
        GIF,
        /**
         * Custom creative se koristi za detaljan prikaz native ad-a
         */
        CUSTOM_CREATIVE1,
        /**
         * Custom creative se koristi za detaljan prikaz native ad-a
         */
        CUSTOM_CREATIVE2
    }

    /**
     * Klasa koja se koristi za ispisivanje loading loga
     */
    public enum LoadingType {
        /**
         * Read only by LogoUniversalHolder. Before the first refresh, PROGRESS_BAR hides the logo
         * item's image, while LOGO shows logoResourceID.
         */
        PROGRESS_BAR, LOGO
    }

    /**
     * Tip itema u pageru
     */
    public enum ItemType {
        /**
         * Only LOGO.ordinal() is used, in onCreateViewHolder. The ordinals 0 and 1 match the
         * adapter's LOGO and NATIVE constants.
         */
        LOGO, NATIVE_AD
    }

    /**
     * Chooses the disk cache in the first ImageLoader configuration, the cacheOnDisk/cacheInMemory
     * options, the cache check in preloadItem and the removal in clearUILCache. With DISABLE,
     * preloadItem never starts a load and clearUILCache removes nothing.
     */
    public enum UILCache {
        DISABLE, MEMORY, INTERNAL_STORAGE
    }

    /**
     * Set true as the last step of setup. resume() rebuilds the adapter and scrolls only when it
     * is true.
     */
    private boolean initialized = false;
    /**
     * Built in setup and passed to every image load, display and preload.
     */
    private DisplayImageOptions options;
    /**
     * INTERNAL_STORAGE - Keshiranje u Internal Storage-u
     * MEMORY - keshiranje u memoriji
     * DISABLE - Uj keshiranja
     */

    private UILCache uilCache;
    /**
     * Taken by reference when no logo item is included, so stop() then clears the caller's list.
     * With a logo item it is an internal copy.
     */
    private ArrayList<CMSAd> nativeAds;

    /**
     * Native ad link koji se koristi za detaljan prikaz
     * Dimenzije slike, zavise od parametra NativeAdsLinkType
     */
    private String[] nativeAdsLinkTypesArray;
    /**
     * True kad je prva slika ucitana
     * Koristi se da bismo prvu sliku, procitali i njenu dimenziju
     * i onda isti taj image width i image height korstimo za sve slike
     */
    private boolean nativeAdFirstPictureLoaded = false;
    /**
     *Ukoliko korisnik pomeri rucno sliku, animateLoopHandler se pauzira
     */
    private boolean userSwipedItem = false;

    /**
     * Native ad animiranje
     * jedan view, sa nativnim reklamama
     */

    private Handler animateLoopHandler;
    /**
     * Ukljuci iskljuci ga
     */
    private Runnable animateCallback;
    /**
     * Vreme (u milisekundama) za prikazivanje istog itema
     */
    private int CHANGE_ITEM_TIME;
    /**
     * Created in setup or resume. loadNativeAdImages creates one only when the pager has no
     * adapter set.
     */
    NativeAdsAdapter adapter;

    /**
     * When true, the adapter keeps a leading logo item after a refresh, and every ad sits one
     * adapter position later than its list index.
     */
    private boolean includeLogoItemWhileAnimateScrolling = false;
    /**
     * Always R.layout.native_logo_item once setup has run.
     */
    private int logoItemLayoutResourceID;
    private int logoResourceID;
    /**
     * Native ad width i height akon prve loadovane slike iz neta
     */
    private int reqImageWidth;
    /**
     * Fallback image size shared by all items, taken from the first image that loads. It stays 0
     * until then, and setData leaves the image's layout unchanged while it is 0.
     */
    private int reqImageHeight;

    /**
     * Per-ad image sizes, indexed like nativeAds. They are reallocated to the ad count on each
     * refresh and filled by preloadItem. An entry of 0 means not yet measured, so setData falls
     * back to reqImageWidth/reqImageHeight.
     */
    private int []reqImageWidths;

    private int []reqImageHeights;


    /**
     * Limits the fade-in to one item per refresh. refreshNativeAds resets it.
     */
    private boolean firstItemAlreadyAnimated = false;
    /**
     * Forced to false in setup whenever the change interval is under 2000 ms.
     */
    private boolean preloadEnabled = true;
    private boolean fadeInFirstItem = true;
    /**
     * Attached by refreshNativeAds and detached by stop().
     */
    private View.OnTouchListener onTouchListener;

    private LoadingType loadingType;
    /**
     * While true, refreshNativeAds does nothing. It is cleared by resume() and
     * fullScreenADclosedForActionID().
     */
    private boolean isStopped;
    /**
     * False until the first non-empty refresh. While it is false, the adapter always adds a
     * leading logo item and the item-touch listener swallows every touch. resume() sets it back to
     * false when the list is empty.
     */
    private boolean nativeAdsRefreshed = false;

    /**
     * The short setup overload passes -1 for each of these colors, which as an ARGB int is opaque
     * white.
     */
    private int nativeAdTitleButtonColor;
    private int nativeAdTitleColor;
    private int nativeAdLabelTextColor;
    /**
     * When true, titles are cut to 20 characters plus an ellipsis, and call-to-action texts to 25
     * characters.
     */
    public boolean cutText = false;

    public void setCutText(boolean cutText) {
        this.cutText = cutText;
    }

    /**
     * Share of the pager's height the image may use. It is replaced in setup by the image holder's
     * weight divided by the root's weight sum, for example 0.6 / 1.0 = 0.6.
     */
    public float imageWeightScale = 0.565f;


    /**
     * Set only by the Activity overload of setup. When it is null, the context is cast to Activity
     * instead.
     */
    Activity mActivity;
    private int nativeItemLayoutResourceID;
    private  NativeAdsLinkType nativeAdsLinkType;
    private int registerViewForInteractionResourceID;
    /**
     * A number of seconds: setup multiplies it by 1000, so the short overloads give a 4000 ms
     * interval. setDefaults stores it unscaled, and setup then replaces it.
     */
    private int CHANGE_ITEM_TIME_BASE = 4;

    /**
     * Both constructors apply setDefaults. The short setup overloads pass the layout and
     * registration-view fields, so those fields need these defaults.
     */
    public NativeAdsPager(Context context) {
        super(context);
        setDefaults();
    }

    public NativeAdsPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaults();
    }

    /**
     * With more than two items the move is animated. With one or two items it jumps instead, and
     * with no adapter or no items it does nothing. An IllegalArgumentException from the animated
     * scroll is swallowed, so the auto-advance callback keeps running.
     */
    @Override
    public void smoothScrollToPosition(int position) {
        if (getAdapter() != null && getAdapter().getItemCount() > 0) {
            if (getAdapter().getItemCount() > 2)
            {
                try
                {
                    super.smoothScrollToPosition(position);
                } catch (IllegalArgumentException e) {}
            }
            else
            {
                super.scrollToPosition(position);
            }
        }
    }

    /**
     * Resets the fields that setup and the short overloads read, before any setup call.
     */
    private void setDefaults() {
        uilCache = UILCache.INTERNAL_STORAGE;
        nativeAdsLinkType = NativeAdsLinkType.HORIZONTAL;
        CHANGE_ITEM_TIME = CHANGE_ITEM_TIME_BASE;
        nativeAdFirstPictureLoaded = false;
        userSwipedItem = false;
        nativeItemLayoutResourceID = R.layout.native_ad_item;
        fadeInFirstItem = true;
        preloadEnabled = true;
        registerViewForInteractionResourceID = R.id.viewForRegistration;
        cutText = false;
        this.nativeAdLabelTextColor=Color.WHITE;
    }

    /**
     * Main configuration. Later calls reconfigure the pager, but the ImageLoader settings come
     * only from the first call in the process. The trigger offset and fling factor depend on how
     * many ads are already held when setup runs.
     */
    public void setup(UILCache uilCache, NativeAdsLinkType nativeAdLinkType, int nativeItemLayoutResourceID, ScrollDirection scrollType, int registerViewForInteractionResourceID,
                             LoadingType loadingType, int logoResourceID, boolean includeLogoItem,  boolean enablePreload, boolean fadeInFirstItem, int changeItemTimeInSeconds, float triggerOffset, float flingFactor, boolean singlePageFling, int nativeAdTitleColor, int nativeAdTitleButtonColor, int nativeAdLabelTextColor) {
        // ImageLoader is a process-wide singleton, so only the first setup configures it. A later
        // call with a different uilCache changes the display options but not the disk cache.
        if (!ImageLoader.getInstance().isInited())
        {
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getContext());
            config.threadPriority(Thread.NORM_PRIORITY);
            config.denyCacheImageMultipleSizesInMemory();
            if (uilCache == UILCache.INTERNAL_STORAGE)
            {
                // The primary cache directory is taken with preferExternal set to false, and the
                // reserve directory with the library's default choice.
                File cacheDir = StorageUtils.getCacheDirectory(getContext(),false);
                File reserveCacheDir = StorageUtils.getCacheDirectory(getContext());
                config.diskCache(new UnlimitedDiskCache(cacheDir, reserveCacheDir, DefaultConfigurationFactory.createFileNameGenerator()));
            }
            // Debug logging is turned on only when CMSHelperFunctions.checkFromGooglePlay returns
            // false.
            if (!CMSHelperFunctions.checkFromGooglePlay(getContext())) {
                config.writeDebugLogs();
            }
            ImageLoader.getInstance().init(config.build());
        }
        this.uilCache = uilCache;
        this.nativeAdsLinkType = nativeAdLinkType;
        // 0 selects the default item layout.
        this.nativeItemLayoutResourceID = nativeItemLayoutResourceID != 0 ? nativeItemLayoutResourceID: R.layout.native_ad_item ;

        // Inflated without a parent, only to read the layout weights. It is never shown.
        View rootNative = LayoutInflater.from(getContext()).inflate(this.nativeItemLayoutResourceID, null);

        RelativeLayout rlNativeAdImgHolder = (RelativeLayout) rootNative.findViewById(R.id.rlNativeAdImgHolder);
        LinearLayout llNativeItemRoot = (LinearLayout) rootNative.findViewById(R.id.llNativeItemRoot);

        if (llNativeItemRoot != null && rlNativeAdImgHolder != null)
        {
            float weight = llNativeItemRoot.getWeightSum();
            // A weight sum of 0 keeps the previous imageWeightScale.
            if (weight != 0) this.imageWeightScale = ((LinearLayout.LayoutParams)rlNativeAdImgHolder.getLayoutParams()).weight / weight;
        }

        this.loadingType = loadingType;
        this.logoResourceID = logoResourceID;
        this.includeLogoItemWhileAnimateScrolling =   includeLogoItem;
        this.logoItemLayoutResourceID =  R.layout.native_logo_item;
        this.registerViewForInteractionResourceID = registerViewForInteractionResourceID == 0 ? R.id.viewForRegistration : registerViewForInteractionResourceID;
        this.fadeInFirstItem = fadeInFirstItem;
        // Seconds to milliseconds, for example 4 gives 4000 ms between auto-advances.
        this.CHANGE_ITEM_TIME = changeItemTimeInSeconds * 1000;
        this.FADE_IN_DURATION=300;
        // For example, 1 second gives 1000 ms, which is under 2000, so preloading is off
        // regardless of enablePreload.
        this.preloadEnabled = CHANGE_ITEM_TIME < 2000 ? false : enablePreload;
        this.nativeAdTitleButtonColor = nativeAdTitleButtonColor;
        this.nativeAdTitleColor = nativeAdTitleColor;
        this.nativeAdLabelTextColor = nativeAdLabelTextColor;

        // Set layout manager
        LinearLayoutManager layout = new LinearLayoutManager(getContext(), scrollType == ScrollDirection.VERTICAL ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false);

        // Reads the ad list held at setup time, which is null on a first setup. With no list, or
        // two or fewer ads, both the offset and the fling factor become a near-zero value instead
        // of the given ones.
        setTriggerOffset(nativeAds == null || nativeAds.size() <= 2 ? 0.00000001f : triggerOffset);
        setFlingFactor(nativeAds == null || nativeAds.size() <= 2 ? 0.00000001f : flingFactor);
        setLayoutManager(layout);
        setSinglePageFling(singlePageFling);
        setHasFixedSize(true);

        setVisibility(View.VISIBLE);

        // The first touch on the pager ends the auto-advance for good: it sets userSwipedItem,
        // removes the pending callback and drops the handler. Returning false lets the touch still
        // scroll the pager.
        onTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userSwipedItem = true;
                if (animateLoopHandler != null) animateLoopHandler.removeCallbacks(animateCallback);
                animateLoopHandler = null;
                return false;
            }
        };

        //Ucitamo sve u internal storage ili u memoriju
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(preloadEnabled ? ImageScaleType.IN_SAMPLE_INT : ImageScaleType.EXACTLY)
                .cacheOnDisk(uilCache  == UILCache.INTERNAL_STORAGE)
                .cacheInMemory(uilCache == UILCache.MEMORY)
                .build();
        // The adapter starts with whatever list is held, possibly null. Because nothing has been
        // refreshed yet, its only item is the logo placeholder.
        if (mActivity != null)
            adapter =  new NativeAdsAdapter(mActivity, nativeAds);
        else
            adapter = new NativeAdsAdapter((Activity)getContext(), nativeAds);
        setAdapter(adapter);
        // Until the first refresh, intercepting every touch means neither the pager nor its item
        // views react to touches.
        addOnItemTouchListener(new OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
            {
                return !nativeAdsRefreshed;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e)
            {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
            {
            }
        });
        initialized = true;
    }

    /**
     * Uses the defaults of disk cache, preload, first-item fade-in, a 4-second interval, 0.1
     * offset and 0.1 fling factor, and white text.
     */
    public void setup(NativeAdsLinkType nativeAdsLinkType, ScrollDirection scrollType, LoadingType loadingType, int logoResourceID, boolean includeLogoItem)
    {
        setup(UILCache.INTERNAL_STORAGE, nativeAdsLinkType, nativeItemLayoutResourceID, scrollType, registerViewForInteractionResourceID,
                loadingType, logoResourceID, includeLogoItem,  true, true, CHANGE_ITEM_TIME_BASE, 0.1f, 0.1f, false, -1, -1, -1);
    }
    /**
     * Same defaults as above, fixed to horizontal images and horizontal scrolling, with
     * caller-supplied colors.
     */
    public void setup(int registerViewForInteractionResourceID, LoadingType loadingType, int logoResourceID, boolean includeLogoItem, int nativeAdTitleColor, int nativeAdTitleButtonColor, int nativeAdLabelTextColor)
    {
        setup(UILCache.INTERNAL_STORAGE, NativeAdsLinkType.HORIZONTAL, nativeItemLayoutResourceID, ScrollDirection.HORIZONTAL, registerViewForInteractionResourceID,
                loadingType, logoResourceID, includeLogoItem, true, true, CHANGE_ITEM_TIME_BASE, 0.1f, 0.1f, false, nativeAdTitleColor, nativeAdTitleButtonColor, nativeAdLabelTextColor);
    }


    /**
     * Stores the activity first, so the adapter built inside setup uses it instead of casting the
     * context.
     */
    public void setup(Activity activity,int registerViewForInteractionResourceID, LoadingType loadingType, int logoResourceID, boolean includeLogoItem, int nativeAdTitleColor, int nativeAdTitleButtonColor, int nativeAdLabelTextColor)
    {
        mActivity=activity;
        setup(UILCache.INTERNAL_STORAGE, NativeAdsLinkType.HORIZONTAL, nativeItemLayoutResourceID, ScrollDirection.HORIZONTAL, registerViewForInteractionResourceID,
                loadingType, logoResourceID, includeLogoItem, true, true, CHANGE_ITEM_TIME_BASE, 0.1f, 0.1f, false, nativeAdTitleColor, nativeAdTitleButtonColor, nativeAdLabelTextColor);
    }
    /**
     * Ucitava nove native ad-ove u view pager, ukoliko je isStopped == false
     * @param nativeAds Nove native ad-ove
     */

    public void refreshNativeAds(Activity activity, ArrayList<CMSAd> nativeAds)
    {
        // Needs a prior setup, because the adapter is used here without a null check. The second
        // branch keeps the current list on an empty refresh and only rebuilds the adapter's items.
        if (!isStopped && nativeAds != null && nativeAds.size() > 0)
        {
            nativeAdsRefreshed = true;
            // With a logo item the ads are copied into the pager's own list. Otherwise the
            // caller's list is adopted by reference.
            if (includeLogoItemWhileAnimateScrolling)
            {
                if (this.nativeAds != null) {
                    this.nativeAds.clear();
                }
                else
                {
                    this.nativeAds = new ArrayList<>();
                }

                this.nativeAds.addAll(nativeAds);
            }
            else
            {
                this.nativeAds = nativeAds;
            }

            adapter.nativeAds = this.nativeAds;
            // Rebuilds the item types now that nativeAdsRefreshed is true. For example, 3 ads with
            // a logo give [LOGO, NATIVE, NATIVE, NATIVE], and without a logo [NATIVE, NATIVE,
            // NATIVE].
            adapter.getItemsType();
            adapter.notifyDataSetChanged();

            // Fresh zero-filled arrays, so each ad falls back to the shared size until it has been
            // preloaded.
            reqImageWidths = new int[nativeAds.size()];
            reqImageHeights = new int[nativeAds.size()];

            loadNativeAdImages(activity);
            firstItemAlreadyAnimated = false;
            isStopped = false;
            // Touches on the pager now end the auto-advance.
            setOnTouchListener(onTouchListener);
        }
        else if (!isStopped && nativeAds != null && nativeAds.size() == 0 && adapter != null)
        {
            adapter.nativeAds = this.nativeAds;
            adapter.getItemsType();
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Fills nativeAdsLinkTypesArray from the current list and starts the first-image search.
     */
    private void loadNativeAdImages(Activity activity)
    {
        if (nativeAds != null && nativeAds.size() > 0)
        {
            // Ad i has link i; a logo item only moves each ad one adapter position on.
            nativeAdsLinkTypesArray = new String[nativeAds.size()];

            for (int i = 0; i < nativeAds.size(); i++)
            {
                try
                {
                    // The link type set in setup chooses which of the ad's links is used for every
                    // ad.
                    switch (nativeAdsLinkType)
                    {
                        case ICON:
                            nativeAdsLinkTypesArray[i] =  nativeAds.get(i).iconLink();
                            break;

                        case VERTICAL:
                            nativeAdsLinkTypesArray[i] =  nativeAds.get(i).splashVericalLink();
                            break;

                        case HORIZONTAL:
                            nativeAdsLinkTypesArray[i] =  nativeAds.get(i).splashHorizontalLink();
                            break;

                        case GIF:
                            nativeAdsLinkTypesArray[i] =  nativeAds.get(i).gifLink();
                            break;
                        case CUSTOM_CREATIVE1:
                            nativeAdsLinkTypesArray[i] =  nativeAds.get(i).customCreative1link();
                            break;
                        case CUSTOM_CREATIVE2:
                            nativeAdsLinkTypesArray[i] =  nativeAds.get(i).customCreative2link();
                            break;
                    }

                } catch (Exception e) {
                    // A failing getter leaves an empty link. preloadItem and clearUILCache skip
                    // empty links.
                    nativeAdsLinkTypesArray[i] = "";
                }

            }

            // Creates an adapter only when the pager has none set.
            if (getAdapter() == null && nativeAds != null && nativeAds.size() > 0)
            {
                adapter = new NativeAdsAdapter(activity, nativeAds);
                setAdapter(adapter);
            }

            // The search for the first loadable image always starts at link 0, and measures again.
            nativeAdFirstPictureLoaded = false;
            tryToLoadFirstNativeAd(0);
        }
    }

    /**
     * Tries links one at a time from position onward. The first image that loads sets the shared
     * size and starts the animation, and nothing later is loaded by this chain.
     */
    private void tryToLoadFirstNativeAd(final int position)
    {
        // Loads without a target view. The result arrives only through the listener below.
        ImageLoader.getInstance().loadImage(nativeAdsLinkTypesArray[position], options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
                // On failure the next link is tried, up to the last one, but only while the
                // network is reported as available. Offline, the search stops.
                if (CMSHelperFunctions.isNetworkAvailable(getContext()) && position + 1 < nativeAdsLinkTypesArray.length)
                {
                    tryToLoadFirstNativeAd(position + 1);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                // A null bitmap, or an image arriving after the size is already fixed, moves the
                // search to the next link, under the same network and bounds checks as a failure.
                if (nativeAdFirstPictureLoaded || loadedImage == null)
                {
                    if (CMSHelperFunctions.isNetworkAvailable(getContext()) && position + 1 < nativeAdsLinkTypesArray.length)
                    {
                        tryToLoadFirstNativeAd(position + 1);
                    }
                }
                else
                {
                    //Nasli smo prvu sliku, sacuvamo njene dimenzije
                    aspect = loadedImage.getWidth()/(float)loadedImage.getHeight();
                    // The scale fits the image inside the pager's width and its share of the
                    // height. For example, a 1080x1920 pager with scale 0.5 leaves 1080x960. For a
                    // 600x400 image, scaleW = 1.8 and scaleH = 2.4, so the minimum 1.8 gives
                    // 1080x720.
                    float scaleW = getWidth()   /(float)loadedImage.getWidth();
                    float scaleH = getHeight()*imageWeightScale/(float)loadedImage.getHeight();

                    float scale = Math.min(scaleW, scaleH);

                    reqImageWidth = (int)(loadedImage.getWidth()  * scale);
                    reqImageHeight =(int) ( loadedImage.getHeight() * scale);

                    nativeAdFirstPictureLoaded = true;

                    //Animiramo galeriju sa dostupnim slikama
                    if (getAdapter() != null && getAdapter().getItemCount() > 0)
                    {
                        // The pager starts at the first ad whose image loaded, not necessarily the
                        // first ad.
                        animatePager(position);
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Width-to-height ratio of the most recently measured image. It is written by both load
     * callbacks and not read in this class.
     */
    public float aspect;
    /**
     * Measures and caches ad index indexOfItemToPreload ahead of display, so setData can use that
     * ad's own size.
     */
    private void preloadItem(final int indexOfItemToPreload)
    {
        //item vec postoji u cacheu, nemoramo da ga loadujemo
        if (indexOfItemToPreload < 0
        || nativeAdsLinkTypesArray == null
        || indexOfItemToPreload >= nativeAdsLinkTypesArray.length
        || nativeAdsLinkTypesArray[indexOfItemToPreload] == null
        || nativeAdsLinkTypesArray[indexOfItemToPreload].equalsIgnoreCase(""))
        {
            return;
        }

        // Loads only when the link is missing from the cache in use. With DISABLE, neither test is
        // true, so nothing is loaded.
        if ((uilCache  == UILCache.MEMORY
                && MemoryCacheUtils.findCachedBitmapsForImageUri(nativeAdsLinkTypesArray[indexOfItemToPreload], ImageLoader.getInstance().getMemoryCache()) == null)
                ||
                (uilCache == UILCache.INTERNAL_STORAGE
                        && DiskCacheUtils.findInCache(nativeAdsLinkTypesArray[indexOfItemToPreload], ImageLoader.getInstance().getDiskCache() ) == null))
        {
            // The options' cache flags store the result, so the later displayImage can take it
            // from the cache.
            ImageLoader.getInstance().loadImage(nativeAdsLinkTypesArray[indexOfItemToPreload], options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    //Sacuvamo dimenzije slike za ovaj item
                    aspect = loadedImage.getWidth()/(float)loadedImage.getHeight();
                    float scaleW = getWidth()    /(float)loadedImage.getWidth();
                    float scaleH = getHeight()*imageWeightScale/(float)loadedImage.getHeight();

                    float scale = Math.min(scaleW, scaleH);

                    // Uses the same fit-inside scaling as the first image, but stores it for this
                    // index only.
                    reqImageWidths[indexOfItemToPreload] = (int)(loadedImage.getWidth()  * scale);
                    reqImageHeights[indexOfItemToPreload] =(int) ( loadedImage.getHeight() * scale);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

    }

    /**
     * Ako je prikazan full-screen ad, pauzira reklame
     */
    public void fullScreenADdisplayedForActionID()
    {
        // stop() also clears the ads and cached images, so showing resumes only after a new
        // refreshNativeAds.
        stop();
    }
    /**
     * Ako je zatvoren full-screen ad, nastavi reklame
     */
    public void fullScreenADclosedForActionID()
    {
        // Only re-enables refreshes. It neither restarts the animation nor reloads ads.
        isStopped = false;
    }



    /**
     * After a stop has emptied the list, a new adapter shows the logo placeholder again and
     * touches are blocked until the next refresh. Scrolling to 0 needs setup to have run.
     */
    public void resume() {
        isStopped = false;
        if (initialized)
        {
            if (nativeAds != null &&  nativeAds.size() == 0)
            {
                nativeAdsRefreshed = false;
                adapter = new NativeAdsAdapter(mActivity != null ? mActivity : (Activity)getContext(), nativeAds);
                setAdapter(adapter);
            }
            scrollToPosition(0);
        }
    }

    /**
     * Nulling animateCallback after removing it lets the next animatePager post a fresh loop.
     * Clearing userSwipedItem lets that loop run even after a touch.
     */
    public void stop()
    {
        isStopped = true;
        nativeAdFirstPictureLoaded = false;
        userSwipedItem = false;
        if (animateLoopHandler != null) animateLoopHandler.removeCallbacks(animateCallback);
        animateCallback = null;
        setOnTouchListener(null);
        clearUILCache();

        if (nativeAds != null)
        {
            // After a refresh the adapter holds this same list, so its native items then bind
            // nothing until it is rebuilt.
            nativeAds.clear();
        }
    }

    /**
     * Removes every non-empty link of the last refresh from the cache in use. DISABLE removes
     * nothing.
     */
    private void clearUILCache()
    {
        if (uilCache == UILCache.INTERNAL_STORAGE)
        {
            if (nativeAdsLinkTypesArray != null && nativeAdsLinkTypesArray.length > 0)
            {
                for (int i = 0; i < nativeAdsLinkTypesArray.length; i++)
                {
                    if (nativeAdsLinkTypesArray[i] != null && !nativeAdsLinkTypesArray[i].equalsIgnoreCase(""))
                    {
                        DiskCacheUtils.removeFromCache(nativeAdsLinkTypesArray[i], ImageLoader.getInstance().getDiskCache());
                    }
                }
            }
        }
        else if (uilCache == UILCache.MEMORY)
        {
            if (nativeAdsLinkTypesArray != null && nativeAdsLinkTypesArray.length > 0)
            {
                for (int i = 0; i < nativeAdsLinkTypesArray.length; i++)
                {
                    if (nativeAdsLinkTypesArray[i] != null && !nativeAdsLinkTypesArray[i].equalsIgnoreCase(""))
                    {
                        MemoryCacheUtils.removeFromCache(nativeAdsLinkTypesArray[i], ImageLoader.getInstance().getMemoryCache());
                    }
                }
            }
        }
    }

    /**
     * Called once the shared image size is known. It rebinds all items with that size, jumps to
     * the first loadable ad and starts the auto-advance loop if none is running.
     */
    private void animatePager(final int position)
    {
        if (getAdapter() == null || getAdapter().getItemCount() <= 0) return;

        // Rebinding applies reqImageWidth/reqImageHeight to items already on screen.
        getAdapter().notifyDataSetChanged();

        if (includeLogoItemWhileAnimateScrolling && nativeAds != null)
        {
            // The logo item takes adapter position 0, so ad index p is adapter item p + 1. For
            // example, a first loadable ad at index 1 becomes item 2.
            scrollToPosition((position + 1) % getAdapter().getItemCount());

            if (preloadEnabled && getAdapter() != null && getAdapter().getItemCount() > 1 && nativeAds != null && nativeAds.size() > 0)
            {
                // Preloads the next ad, wrapping around. For example, index 2 of 3 ads preloads
                // index 0.
                preloadItem((position + 1) % nativeAds.size());
            }
        }
        else
        {
            scrollToPosition(position);

            if (preloadEnabled && getAdapter() != null && getAdapter().getItemCount() > 1  && nativeAds != null && nativeAds.size() > 0)
            {
                preloadItem((position + 1) % nativeAds.size());
            }
        }

        setVisibility(View.VISIBLE);
        // Makes the pager fully opaque immediately, since the duration is 0.
        animate().alpha(1f).setDuration(0).start();
        // Created with no arguments, so it is bound to the looper of the current thread.
        if (animateLoopHandler == null) {
            animateLoopHandler = new Handler();
        }

        // Only one loop exists at a time. After a touch, none is started until stop() resets the
        // flags.
        if (animateCallback == null && !userSwipedItem) {
            animateCallback = new Runnable() {
                @Override
                public void run() {

                    if (getAdapter() != null && getAdapter().getItemCount() > 0)
                    {
                        // Advances one item and wraps at the end. For example, with 4 items,
                        // position 3 goes to 0.
                        smoothScrollToPosition((getActualCurrentPosition() + 1) % getAdapter().getItemCount());
                        // Preloads the item two places ahead, using adapter positions as link
                        // indices.
                        if (preloadEnabled && getAdapter().getItemCount() > 1) preloadItem((getActualCurrentPosition() + 2) % getAdapter().getItemCount());
                        // Reposts itself every CHANGE_ITEM_TIME ms. The touch listener nulls the
                        // handler, which ends the chain.
                        if (animateLoopHandler != null) animateLoopHandler.postDelayed(this, CHANGE_ITEM_TIME);
                    }
                }
            };

            if (animateLoopHandler != null) animateLoopHandler.postDelayed(animateCallback, CHANGE_ITEM_TIME);
        }
    }


    /**
     * Uses size 30 and two showings, centred on screen.
     */
    private void showCustomToastMessage(String messageToShow) {
        showCustomToastMessage(messageToShow, 30, 2, true);
    }

    /**
     * The Toast is shown once, then once more when the timer finishes after (repeat - 1) seconds.
     * So repeat = 3 still shows it only twice, 2 seconds apart.
     */
    private void showCustomToastMessage(String messageToShow, int txtSize, int repeat, boolean showOnCenterOfScreen) {
        final Toast toast = Toast.makeText(getContext(), messageToShow, Toast.LENGTH_LONG);
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setGravity(Gravity.CENTER);
        // A text size of 0 falls back to 30.
        toastTV.setTextSize(txtSize == 0 ? 30 : txtSize);
        if (showOnCenterOfScreen) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }

        if (repeat > 1) {
            toast.show();

            new CountDownTimer((repeat - 1) * 1000, 1000) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    toast.show();
                }

            }.start();
        } else {
            toast.show();
        }
    }

    /**
     * Item positions follow the types list, not the ad list. Native items are mapped back to ad
     * indices in setData.
     */
    class NativeAdsAdapter extends RecyclerView.Adapter<NativeAdsAdapter.UniversalHolder> {
        private ArrayList<CMSAd> nativeAds = null;
        public ArrayList<Integer> types;

        Activity activity;

        public static final int LOGO = 0;
        public static final int NATIVE = 1;


        public NativeAdsAdapter(final Activity activity, ArrayList<CMSAd> nativeAds) {
            this.activity = activity;
            this.nativeAds = nativeAds;
            this.types = new ArrayList<>();
            getItemsType();
        }

        /**
         * Before any refresh there is always one leading LOGO item. For example, with a null list
         * the types are just [LOGO], one item.
         */
        public void getItemsType() {
            types.clear();

            if (!nativeAdsRefreshed)
            {
              types.add(LOGO);
            }
            else if (includeLogoItemWhileAnimateScrolling)
            {
                types.add(LOGO);
            }

            if (nativeAds != null && nativeAds.size() > 0)
            {

                for (int i = 0; i < nativeAds.size(); i++)
                {
                    types.add(NATIVE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return types.get(position);
        }

        @Override
        public UniversalHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // Any view type above LOGO's ordinal gets the native layout.
            return viewType > ItemType.LOGO.ordinal() ?
                    new NativeAdUniversalHolder(LayoutInflater.from(getContext()).inflate(nativeItemLayoutResourceID, viewGroup, false))
                    :
                    new LogoUniversalHolder(LayoutInflater.from(getContext()).inflate(logoItemLayoutResourceID, viewGroup, false));
        }

        private String formatTitleText(String titleText) {
            // For example, a 25-character title becomes its first 20 characters plus "…". Titles
            // of 20 characters or fewer, empty or null pass unchanged.
            return titleText != null && !titleText.equalsIgnoreCase("") &&  titleText.length() > 20 ? titleText.subSequence(0, 20) + "\u2026": titleText;
        }

        private String formatCallToActionText(String callToActionText) {
            // Cuts to 25 characters, with no ellipsis.
            return callToActionText != null && !callToActionText.equalsIgnoreCase("") && callToActionText.length() > 25 ? callToActionText.subSequence(0, 25).toString() : callToActionText;
        }

        @Override
        public void onBindViewHolder(UniversalHolder holder, int position) {

            holder.setData(position);
        }

        @Override
        public int getItemCount() {
            // Counts the types, so the logo placeholder is counted even with no ads.
            return types.size();
        }

        private void fadeInItem(View itemToFade)
        {
            // Only the first item whose image completes after a refresh fades in, from 0 to full
            // opacity.
            if (!firstItemAlreadyAnimated) {
                firstItemAlreadyAnimated = true;
                ObjectAnimator.ofFloat(itemToFade, View.ALPHA, 0.0f, 1f).setDuration(FADE_IN_DURATION).start();
            }
        }

        /**
         * Binds one ad: sizes its image, sets its texts, loads its image and registers its view
         * with the ad.
         */
        class NativeAdUniversalHolder extends UniversalHolder {
            ImageView imgNativeAd;
            View viewForRegistration;
            AutofitTextView txtNativeAdButtonTitle;
            AutofitTextView txtNativeAdTitle;
            AutofitTextView txtAdText;
            RelativeLayout rlMustViewHolder;
            RelativeLayout rlAdTextHolder;
            LinearLayout llNativeItemRoot;
            LinearLayout llMustViewAdTextHolder;
            ProgressBar pbLoading;

            public NativeAdUniversalHolder(View itemView) {
                super(itemView);
                imgNativeAd = (ImageView) itemView.findViewById(R.id.imgNativeAd);
                viewForRegistration = itemView.findViewById(registerViewForInteractionResourceID);
                // Falls back to R.id.viewForRegistration when the configured id is not in this
                // layout.
                if (viewForRegistration == null) viewForRegistration = itemView.findViewById(R.id.viewForRegistration);

                // Shows a warning toast when the registration view is a ViewGroup and
                // CMSHelperFunctions.checkFromGooglePlay returns false.
                if (viewForRegistration instanceof  ViewGroup && !CMSHelperFunctions.checkFromGooglePlay(getContext())) showCustomToastMessage("Greska - u setup() f-ji ne moze biti registrovan view tipa ViewGroup, ili upisi 0 ili registruj neki drugi view");

                txtNativeAdButtonTitle = (AutofitTextView) itemView.findViewById(R.id.txtNativeAdButtonTitle);
                txtNativeAdTitle = (AutofitTextView) itemView.findViewById(R.id.txtNativeAdTitle);
                txtAdText = (AutofitTextView) itemView.findViewById(R.id.txtAdText);
                rlMustViewHolder = (RelativeLayout) itemView.findViewById(R.id.rlMustViewHolder);
                rlAdTextHolder = (RelativeLayout) itemView.findViewById(R.id.rlAdTextHolder);
                llNativeItemRoot = (LinearLayout) itemView.findViewById(R.id.llNativeItemRoot);
                llMustViewAdTextHolder = (LinearLayout) itemView.findViewById(R.id.llMustViewAdTextHolder);

                // Colors are applied once, when the holder is created. Recycled holders keep them.
                txtNativeAdButtonTitle.setTextColor(nativeAdTitleButtonColor);
                txtNativeAdTitle.setTextColor(nativeAdTitleColor);
                txtNativeAdTitle.setMaxLines(1);
                txtAdText.setTextColor(nativeAdLabelTextColor);
                pbLoading = (ProgressBar) itemView.findViewById(R.id.pgLoading);
            }

            @Override
            public void setData(int position) {

                if (nativeAds != null)
                {
                    // With a logo item, adapter position p is ad p - 1. Position 0 is left at 0.
                    if (includeLogoItemWhileAnimateScrolling && position > 0) position--;

                    // Positions greater than the ad count fall back to ad 0.
                    if (position > nativeAds.size()) position = 0;

                    if (  nativeAds.size() == 0) return;

                    // Prefers the ad's own preloaded size, else the shared size from the first
                    // image. The image is stretched to the box, centred.
                    if ( reqImageWidths != null && reqImageHeights != null && reqImageWidths[position] > 0 && reqImageHeights[position] > 0)
                    {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(reqImageWidths[position], reqImageHeights[position]);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);

                        imgNativeAd.setScaleType(ImageView.ScaleType.FIT_XY);
                        imgNativeAd.setLayoutParams(params);
                        imgNativeAd.invalidate();
                    }
                    else if (reqImageWidth > 0 && reqImageHeight > 0)
                    {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(reqImageWidth, reqImageHeight);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);

                        imgNativeAd.setScaleType(ImageView.ScaleType.FIT_XY);
                        imgNativeAd.setLayoutParams(params);
                        imgNativeAd.invalidate();
                    }

                    if (nativeAds != null)
                    {
                        if (cutText ){
                            txtNativeAdTitle.setText(formatTitleText(nativeAds.get(position).getName()));
                            txtNativeAdButtonTitle.setText(formatCallToActionText(nativeAds.get(position).getCallToAction()));

                        }
                        else
                        {
                            txtNativeAdTitle.setText(nativeAds.get(position).getName());
                            txtNativeAdButtonTitle.setText(nativeAds.get(position).getCallToAction());
                        }
                    }

                    // The item stays hidden behind the progress bar until its image completes.
                    llNativeItemRoot.setVisibility(View.INVISIBLE);
                    pbLoading.setVisibility(View.VISIBLE);
                    llMustViewAdTextHolder.setVisibility(View.VISIBLE);

                    // Loads into the image view with the same options, so cached or preloaded
                    // images come from the cache.
                    ImageLoader.getInstance().displayImage(nativeAdsLinkTypesArray[position], imgNativeAd, options,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    if (pbLoading != null) pbLoading.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                    // On completion the content is revealed, and the fade-in is
                                    // applied if it is enabled and unused.
                                    if (loadedImage != null && pbLoading != null && llNativeItemRoot != null)
                                    {
                                        pbLoading.setVisibility(View.INVISIBLE);
                                        llNativeItemRoot.setVisibility(View.VISIBLE);

                                        if (fadeInFirstItem) fadeInItem(llNativeItemRoot);
                                    }

                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });

                    if (nativeAds != null)
                    {
                            // Registration and the provider view are redone on every bind, because
                            // holders are recycled between ads.
                            nativeAds.get(position).registerViewForInteraction(activity, viewForRegistration);
                            View mustView = nativeAds.get(position).mustIncludeView(getContext());
                        if (rlMustViewHolder != null)
                        {
                            // Drops the previous ad's provider view before adding the current one.
                            // When the ad gives no view, the text holder is hidden.
                            if (rlMustViewHolder != null && rlMustViewHolder.getChildCount() > 0) rlMustViewHolder.removeAllViews();

                            if (mustView != null)
                            {
                                rlMustViewHolder.addView(mustView);
                                llMustViewAdTextHolder.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                llMustViewAdTextHolder.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }

        /**
         * The logo item: the progress bar stays hidden in both branches. Before the first refresh
         * with PROGRESS_BAR, the logo is hidden as well.
         */
        class LogoUniversalHolder extends UniversalHolder {
            ImageView imgLogo;
            ProgressBar pbLoading;

            public LogoUniversalHolder(View itemView) {
                super(itemView);
                imgLogo = (ImageView) itemView.findViewById(R.id.imgLogo);
                this.pbLoading = (ProgressBar)itemView.findViewById(R.id.pgLoading);
            }

            @Override
            public void setData(int position) {
                pbLoading.setVisibility(View.GONE);
                imgLogo.setVisibility(View.VISIBLE);
                if (!nativeAdsRefreshed && NativeAdsPager.this.loadingType == LoadingType.PROGRESS_BAR)
                {
                    pbLoading.setVisibility(View.GONE);
                    imgLogo.setVisibility(View.GONE);
                }
                else
                {
                    pbLoading.setVisibility(View.GONE);
                    imgLogo.setVisibility(View.VISIBLE);
                    imgLogo.setImageResource(NativeAdsPager.this.logoResourceID);
                }
            }
        }

        /**
         * Common holder type, so the adapter can call setData on either kind. The default does
         * nothing.
         */
        class UniversalHolder extends RecyclerView.ViewHolder {
            public UniversalHolder(View itemView) {
                super(itemView);
            }

            public void setData(int position) {
            }
        }
    }
}
