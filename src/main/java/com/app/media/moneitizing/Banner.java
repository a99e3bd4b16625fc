/*
 * Builds an ad banner view that, while it is being constructed, picks between a promotion card, a
 * Google AdView banner or nothing. The choice rests on an Advertisement that comes either from the
 * PREF cache for the day or from one Retrofit fetch. init makes the choice by the advertisement's
 * add state and hands off to loadGoogleBanner, loadFacebookBanner or loadPromotionBanner, and a
 * failed Google load can fall back to the promotion card. The card shows the next AppData from
 * PREF, opens that app's link when clicked, and reports clicks and show counts to the server. A
 * Handler reposts textRunnable every 2 seconds to cycle the description; it starts when the card
 * loads or the view is attached and stops on detach.
 */
package com.app.media.moneitizing;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.app.media.moneitizing.listener.AdvertiserListener;
import com.app.media.moneitizing.model.Advertisement;
import com.app.media.moneitizing.model.AppData;
import com.app.media.moneitizing.retrofit.RetrofitHandler;
import com.app.media.moneitizing.utils.Constants;
import com.app.media.moneitizing.utils.PREF;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Banner extends RelativeLayout
{
    /**
     * Set in each constructor before init runs, because init inflates the layout with it straight
     * away.
     */
    LayoutInflater mInflater;
    private Context mContext;
    private TextView textTitle;
    private TextView textDesc;
    private TextView txtAD;
    private Button btnInstall;
    private CardView layoutProBanner;
    private CardView cardView;
    private ImageView imgIcon;
    private TextView textAccountName;
    private AdView adView;
    /**
     * Final and fixed in the constructor. True only through the three-argument keyboard
     * constructor, and then loadGoogleBanner and loadFacebookBanner return at once, so the
     * promotion card is the only thing a keyboard banner can show.
     */
    private final boolean isKeyboardBanner;
    /**
     * Optional and may be null, so every call is guarded. It is told true when init starts and
     * false on the branches that finish or give up.
     */
    private AdvertiserListener advertiserListener;
    private Handler textHandler;
    /**
     * Static, so one value is shared by every Banner. loadGoogleBanner returns early while it is
     * true, so the most recent banner to choose a branch decides whether the next Google load goes
     * ahead.
     */
    public static boolean isPromotionAddWherePossibleEnabled;
    /**
     * Position in the five-step description cycle, kept in 0..4 by the modulo in textRunnable.
     */
    int indexer = 0;
    /**
     * Null until loadPromotionBanner gets an app from PREF. textRunnable and onAttachedToWindow
     * rely on it being set first.
     */
    AppData targetAppData;

    // Cycles the description text every few seconds
    Runnable textRunnable = new Runnable()
    {
        @Override
        public void run()
        {

            // Trace: indexer 0, 1 and 2 show desc1, desc2 and desc3. Indexer 3 shows desc4 and
            // indexer 4 shows desc5, each when present. Because indexer starts at 0 and
            // loadPromotionBanner already set desc1, desc1 stays on screen for the first two
            // ticks, about 4 seconds.
            switch (indexer)
            {
                case 0:
                {
                    textDesc.setText(targetAppData.getDesc1());
                }
                break;
                case 1:
                {
                    textDesc.setText(targetAppData.getDesc2());
                }
                break;
                case 2:
                {
                    textDesc.setText(targetAppData.getDesc3());
                }
                break;
                case 3:
                {
                    // An empty or null desc4 falls back to desc1, so the slot never goes blank.
                    if (targetAppData.getDesc4() != null && !targetAppData
                            .getDesc4()
                            .isEmpty())
                    {
                        textDesc.setText(targetAppData.getDesc4());
                    } else
                    {
                        textDesc.setText(targetAppData.getDesc1());
                    }
                }
                break;
                case 4:
                {
                    // An empty or null desc5 falls back to desc2, the same way as slot 3.
                    if (targetAppData.getDesc5() != null && !targetAppData
                            .getDesc5()
                            .isEmpty())
                    {
                        textDesc.setText(targetAppData.getDesc5());
                    } else
                    {
                        textDesc.setText(targetAppData.getDesc2());
                    }
                }
                break;
            }

            // After slot 4 the index wraps: 4 + 1 = 5, and 5 % 5 = 0, so the next tick goes back
            // to desc1.
            indexer++;
            indexer = indexer % 5;
            // Reposts this runnable, so the text keeps changing every 2 seconds until the banner
            // is detached from its window.
            AnimateText();
        }
    };

    /**
     * All five framework and listener constructors set isKeyboardBanner to false. Each one assigns
     * its fields before calling init, because init reads mContext, mInflater and
     * advertiserListener.
     */
    public Banner(Context context)
    {
        super(context);

        mContext = context;
        mInflater = LayoutInflater.from(context);
        isKeyboardBanner = false;
        init();
    }

    public Banner(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = context;
        mInflater = LayoutInflater.from(context);
        isKeyboardBanner = false;
        init();
    }

    public Banner(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        mContext = context;
        mInflater = LayoutInflater.from(context);
        isKeyboardBanner = false;
        init();
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr,
                  int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        mContext = context;
        mInflater = LayoutInflater.from(context);
        isKeyboardBanner = false;
        init();
    }

    /**
     * The listener is stored before init runs, so init can report loading progress right away.
     */
    public Banner(Context context, AdvertiserListener advertiserListener)
    {
        super(context);

        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.advertiserListener = advertiserListener;
        isKeyboardBanner = false;
        init();
    }

    /**
     * The only constructor that can make a keyboard banner. Both flags are set ahead of init,
     * which branches on them.
     */
    public Banner(Context context, boolean isKeyboardBanner,
                  AdvertiserListener advertiserListener)
    {
        super(context);

        mContext = context;
        this.isKeyboardBanner = isKeyboardBanner;
        mInflater = LayoutInflater.from(context);
        this.advertiserListener = advertiserListener;
        init();
    }

    /**
     * Runs once per construction and does nothing in edit mode. That leaves layoutProBanner null
     * in a layout preview, and any exception here is swallowed after clearing
     * isPromotionAddWherePossibleEnabled.
     */
    private void init()
    {
        if (!this.isInEditMode())
        {

            try
            {
                // The promotion card starts hidden, so an empty banner takes no visible space
                // until a branch shows the card or an ad.
                mInflater.inflate(R.layout.promotion_banner, this, true);
                layoutProBanner = findViewById(R.id.cardview);
                layoutProBanner.setVisibility(View.GONE);

                if (advertiserListener != null)
                {
                    advertiserListener.isAdLoadingInProgress(true);
                }

                // Uses the cached advertisement only when PREF says it was checked today.
                // Otherwise the code fetches it, but only with a network connection; without one,
                // nothing is shown.
                if (PREF.isAdvertStatusCheckedToday(mContext) && PREF.getAdvertInfo(mContext) != null)
                {
                    Advertisement advertisement = PREF.getAdvertInfo(mContext);

                    // A state of 3 shows the promotion only for keyboard banners. For other
                    // banners, state 3 matches no branch unless force-show is set, nothing is
                    // loaded and the listener hears that loading ended.
                    if (isKeyboardBanner && advertisement.getAddState() == 3)
                    {
                        isPromotionAddWherePossibleEnabled = true;
                        loadPromotionBanner(advertisement);
                    } else if (advertisement.getAddState() == 0 || PREF.ShouldForceShowPromotionBanner(mContext))
                    {
                        // State 0 always picks the promotion card.
                        // PREF.ShouldForceShowPromotionBanner also forces the card for states 1
                        // and 2, because it is tested before them.
                        isPromotionAddWherePossibleEnabled = true;
                        loadPromotionBanner(advertisement);
                    } else if (advertisement.getAddState() == 1)
                    {
                        isPromotionAddWherePossibleEnabled = false;
                        loadGoogleBanner(advertisement);

                    } else if (advertisement.getAddState() == 2)
                    {
                        isPromotionAddWherePossibleEnabled = false;
                        loadFacebookBanner(advertisement);
                    } else if (advertiserListener != null)
                    {
                        // An unknown state, such as 4, loads nothing and only ends the listener's
                        // loading state.
                        advertiserListener.isAdLoadingInProgress(false);
                    }
                }else if (Constants.IsNetworkAvailable(mContext))
                {
                    // The request is keyed by PromotionAdd.packageName, and the callback runs
                    // asynchronously after the constructor has returned.
                    Call<Advertisement> task =
                            RetrofitHandler
                            .create()
                            .getAdvertById(PromotionAdd.packageName);

                    task.enqueue(new Callback<Advertisement>()
                    {
                        @Override
                        public void onResponse(Call<Advertisement> call,
                                               Response<Advertisement> response)
                        {
                            try
                            {
                                if (response.isSuccessful())
                                {
                                    Advertisement advertisement = response.body();
                                    // The cached copy and its timestamp make later banners take
                                    // the cached branch above instead of fetching again, and let
                                    // the promotion card below find its apps.
                                    PREF.updateAdvertStatusCheckedTime(mContext,
                                                                       System.currentTimeMillis());
                                    PREF.setAdvertInfo(mContext, advertisement);


                                    // The same branch order as the cached path, so fetched and
                                    // cached data pick the same banner for the same state.
                                    if (isKeyboardBanner && advertisement.getAddState() == 3)
                                    {
                                        isPromotionAddWherePossibleEnabled = true;
                                        loadPromotionBanner(advertisement);
                                    } else if (advertisement.getAddState() == 0 || PREF.ShouldForceShowPromotionBanner(mContext))
                                    {
                                        isPromotionAddWherePossibleEnabled = true;
                                        loadPromotionBanner(advertisement);
                                    } else if (advertisement.getAddState() == 1)
                                    {
                                        isPromotionAddWherePossibleEnabled = false;
                                        loadGoogleBanner(advertisement);

                                    } else if (advertisement.getAddState() == 2)
                                    {
                                        isPromotionAddWherePossibleEnabled = false;
                                        loadFacebookBanner(advertisement);
                                    } else if (advertiserListener != null)
                                    {
                                        advertiserListener.isAdLoadingInProgress(false);
                                    }
                                } else
                                {
                                    // A failed HTTP response skips the promotion card and tries a
                                    // Google banner with no advertisement. If that ad then fails,
                                    // only PromotionAdd.facebookBanner can still bring up the
                                    // card.
                                    isPromotionAddWherePossibleEnabled = false;

                                    if (advertiserListener != null)
                                    {
                                        advertiserListener.isAdLoadingInProgress(false);
                                    }

                                    loadGoogleBanner(null);
                                }
                            } catch (Exception ex)
                            {
                                // Any exception while handling the response, for example from a
                                // missing body, ends in the same Google banner with no
                                // advertisement.
                                isPromotionAddWherePossibleEnabled = false;
                                loadGoogleBanner(null);
                            }
                        }

                        @Override
                        public void onFailure(Call<Advertisement> call, Throwable t)
                        {
                            try
                            {
                                // A network failure gets the same fallback. The listener is told
                                // false even if loadGoogleBanner throws, since the call is wrapped
                                // in try.
                                isPromotionAddWherePossibleEnabled = false;
                                loadGoogleBanner(null);

                            } catch (Exception ignored)
                            {
                            }
                            if (advertiserListener != null)
                            {
                                advertiserListener.isAdLoadingInProgress(false);
                            }
                        }
                    });

                } else
                {
                    // No cache and no network: the flag is cleared and the banner stays empty.
                    isPromotionAddWherePossibleEnabled = false;
                    if (advertiserListener != null)
                    {
                        advertiserListener.isAdLoadingInProgress(false);
                    }
                }
            } catch (Exception ex)
            {
                isPromotionAddWherePossibleEnabled = false;
            }
        }
    }

    /**
     * For non-keyboard banners, this hides the card and puts a fresh AdView into addContainer. The
     * advertisement is only passed through, so a failed load can fall back to the promotion card.
     */
    private void loadGoogleBanner(Advertisement advertisement)
    {
        if (isKeyboardBanner)
        {
            if (advertiserListener != null)
            {
                advertiserListener.isAdLoadingInProgress(false);
            }
            return;
        }
        // Hides the card before the flag check, so an early return still leaves the card hidden.
        layoutProBanner.setVisibility(View.GONE);
        if (isPromotionAddWherePossibleEnabled)
        {
            return;
        }
        LinearLayout addContainer = findViewById(R.id.addContainer);
        // Clears any earlier AdView, so repeated loads never stack banners inside the container.
        addContainer.removeAllViews();

        adView = new AdView(getContext());
        adView.setAdUnitId(PromotionAdd.bannerAddID);
        // Kept invisible until onAdLoaded, so a failed request leaves no empty ad box behind.
        adView.setVisibility(View.GONE);

        adView.setAdSize(AdSize.BANNER);

        addContainer.addView(adView);


        AdRequest adRequest = new AdRequest.Builder().build();

        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
                if (advertiserListener != null)
                {
                    advertiserListener.isAdLoadingInProgress(false);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError)
            {
                super.onAdFailedToLoad(loadAdError);

                if (advertiserListener != null)
                {
                    advertiserListener.isAdLoadingInProgress(false);
                }

                // Fallback order: a non-null PromotionAdd.facebookBanner leads to
                // loadFacebookBanner, which ends in the promotion card. Otherwise the card is
                // shown only when there is an advertisement to show.
                if(PromotionAdd.facebookBanner != null)
                {
                    loadFacebookBanner(advertisement);
                }else if(advertisement != null)
                {
                    loadPromotionBanner(advertisement);
                }
            }

            @Override
            public void onAdClicked()
            {
                super.onAdClicked();
                // Stores the click time in PREF; nothing else in this class reads it.
                PREF.SetLastBannerClickTime(mContext, System.currentTimeMillis());
            }
        });

        adView.loadAd(adRequest);
    }

    /**
     * Skipped for keyboard banners. Otherwise it empties addContainer and shows the promotion
     * card, which destroys any existing AdView.
     */
    private void loadFacebookBanner(Advertisement advertisement)
    {
        if (isKeyboardBanner)
        {
            if (advertiserListener != null)
            {
                advertiserListener.isAdLoadingInProgress(false);
            }
            return;
        }
        layoutProBanner.setVisibility(View.GONE);

        LinearLayout addContainer = findViewById(R.id.addContainer);
        addContainer.removeAllViews();
        loadPromotionBanner(advertisement);
    }

    /**
     * Can run more than once per banner, from init or from a failed Google load. Each run picks
     * the next app from PREF and replaces the click listeners.
     */
    private void loadPromotionBanner(Advertisement advertisement)
    {
        // Hides and destroys a Google ad that may already be showing, so that only the card is
        // visible and the ad stops refreshing.
        if (adView != null)
        {
            adView.setVisibility(View.GONE);
            adView.destroy();
        }
        // The card is shown and the listener told false before the app data is known. If PREF has
        // no app, the card stays visible with its layout contents.
        layoutProBanner.setVisibility(View.VISIBLE);
        if (advertiserListener != null)
        {
            advertiserListener.isAdLoadingInProgress(false);
        }

        cardView = findViewById(R.id.cardview);
        imgIcon = findViewById(R.id.img_icon);
        textTitle = findViewById(R.id.txt_title);
        textAccountName = findViewById(R.id.txt_company_name);
        textDesc = findViewById(R.id.txt_desc);
        btnInstall = findViewById(R.id.btn_install);
        txtAD = findViewById(R.id.txt_add);

        Animation animShake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
        btnInstall.setAnimation(animShake);

        // PREF supplies the next app to promote, so successive cards can show different apps. With
        // no app it returns here, before any click handler or text cycling is set up.
        targetAppData = PREF.nextPromotionAdd(getContext());
        if (targetAppData == null) return;


        String url = targetAppData.getIcon();
        // Glide loads the icon asynchronously into imgIcon from the app's icon URL.
        Glide
                .with(mContext)
                .load(url)
                .into(imgIcon);


        textTitle.setText(targetAppData.getName());
        // Guarded because the inflated layout may not contain a company-name view.
        if (textAccountName != null)
        {
            textAccountName.setText(targetAppData.getAccountName());
            textAccountName.setTextColor(targetAppData.getAccountNameTextColor());
        }
        // Starts on desc1, which matches indexer 0 when the cycle starts.
        textDesc.setText(targetAppData.getDesc1());

        cardView.setCardBackgroundColor(targetAppData.getBackgroundColor());
        textTitle.setTextColor(targetAppData.getTitleTextColor());
        textDesc.setTextColor(targetAppData.getDescTextColor());
        btnInstall.setText(targetAppData.getInstallText());
        btnInstall.setTextColor(targetAppData.getInstallTextColor());
        btnInstall.setBackgroundColor(targetAppData.getInstallBgColor());
        txtAD.setBackgroundColor(targetAppData.getaDBgColor());


        // Schedules the first description change 2 seconds from now.
        AnimateText();


        btnInstall.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Without an advertisement, the button does nothing: no click is recorded and no
                // link is opened.
                if (advertisement == null) return;
                // Records the click locally in PREF with the advertisement id, the app's package
                // name and its id, and the literal 0 passed to the server below.
                PREF.SET_ADVERTISEMENT_DATA(getContext(),
                                            advertisement.getId(),
                                            targetAppData.getPackageName(),
                                            targetAppData.getId(),
                                            0
                );

                // Fire-and-forget click report; both callbacks ignore the result, so a failed
                // report is never retried.
                RetrofitHandler
                        .create()
                        .updateClicks(advertisement.getId(),
                                      PromotionAdd.packageName,
                                      targetAppData.getId(),
                                      0,
                                      System.currentTimeMillis())
                        .enqueue(new Callback<ResponseBody>()
                        {
                            @Override
                            public void onResponse(Call<ResponseBody> call,
                                                   Response<ResponseBody> response)
                            {

                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t)
                            {

                            }
                        });


                // Opens the app's UTP link in a new task, since mContext need not be an Activity.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                               Uri.parse(targetAppData.getUTPLink()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e)
                {
                    // No app can handle the UTP link, so this falls back to a details link built
                    // from the package name.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                               Uri.parse(
                                                       "https://play.google.com/store/apps/details?id=" + targetAppData
                                                               .getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (Exception e)
                {
                    // Any other failure, such as a null UTP link, also falls back to the
                    // package-name link.
                    e.printStackTrace();

                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                               Uri.parse(
                                                       "https://play.google.com/store/apps/details?id=" + targetAppData
                                                               .getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        });


        layoutProBanner.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicking anywhere on the card behaves like the install button, including its
                // null-advertisement check.
                btnInstall.performClick();
            }
        });


        // Counts this showing of the app through PREF before deciding whether to report counts.
        PREF.showRateCounter(getContext(), targetAppData.getId());
        // Reports the stored show counter only with an advertisement, when
        // PREF.isShowRateSentToday is true, and when a counter exists.
        if (advertisement != null && PREF.isShowRateSentToday(getContext()) && PREF.getShowRateCounter(getContext()) != null)
        {

            RetrofitHandler
                    .create()
                    .updateShowRate(advertisement.getId(),
                                    PromotionAdd.packageName,
                                    PREF.getShowRateCounter(getContext()),
                                    0,
                                    System.currentTimeMillis())
                    .enqueue(new Callback<ResponseBody>()
                    {
                        @Override
                        public void onResponse(Call<ResponseBody> call,
                                               Response<ResponseBody> response)
                        {
                            // The sent time is updated only on a response, so a failed request
                            // leaves the PREF state as it was.
                            PREF.updateShowRateSentTime(getContext(), System.currentTimeMillis());
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t)
                        {

                        }
                    });
        }

    }


    /**
     * Creates the Handler lazily, on the first call, on the calling thread.
     */
    private void AnimateText()
    {
        try
        {
            // Removing any pending post before posting again keeps a single cycle running.
            // Otherwise, each card load or re-attach would add another cycle and speed up the text
            // changes.
            if (textHandler == null)
            {
                textHandler = new Handler();
            }
            // 1000 * 2 = 2000 ms between description changes, in one cycle however often loaded.
            textHandler.removeCallbacks(textRunnable);
            textHandler.postDelayed(textRunnable, 1000 * 2);

        } catch (Exception ignored)
        {

        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Restarts the description cycling that a detach stopped.
        if (targetAppData != null)
        {
            // Guarded because before the card has loaded an app, textRunnable would read a null
            // targetAppData.
            AnimateText();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Stops the description cycling, so the handler no longer holds this view.
        if (textHandler != null)
        {
            textHandler.removeCallbacks(textRunnable);
        }
    }
}
