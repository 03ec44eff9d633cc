/*
 * Builds the dialog that confirms leaving the app. In onCreate, a vertical list of ad icons is
 * filled from UpdateUtils.fullAdData through the inner adapter, No only closes the dialog, and Yes
 * closes the task's activities and ends the process. Each row is a bare ImageView: Glide fetches
 * its icon, and a tap opens the advertised app's store page through RequestUtils.selectRateUs.
 * fullAdData is read once, when the dialog is created, and must not be null, because getItemCount
 * calls size on it.
 */
package com.valvalio.voicechanger.audioeffects.jd8.exitdailog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.rest.model.HomeAdsData;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.utils.RequestUtils;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.utils.UpdateUtils;
import com.valvalio.voicechanger.audioeffects.jd8.Ads.views.MyRecyclerView;
import com.valvalio.voicechanger.audioeffects.jd8.R;

import java.util.List;

/**
 * Asks before the app exits, above the full-screen ads of UpdateUtils.fullAdData; a tap on an ad
 * opens its store page.
 */
public class ExitAppDialog extends Dialog {
    private final Activity activity;

    public ExitAppDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, because the platform
        // refuses window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exit_dialog);
        MyRecyclerView adsList = findViewById(R.id.exitAdsList);
        adsList.setLayoutManager(new LinearLayoutManager(activity));
        adsList.setAdapter(new AdsAdapter(UpdateUtils.fullAdData));
        findViewById(R.id.exitNoBtn).setOnClickListener(v -> dismiss());
        findViewById(R.id.exitYesBtn).setOnClickListener(v -> {
            dismiss();
            // finishAffinity closes this activity and the ones below it in the task, and
            // System.exit then stops the process, so no screen is left to resume behind the
            // dialog.
            activity.finishAffinity();
            System.exit(0);
        });
    }

    private class AdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<HomeAdsData.AdsSubData> ads;

        AdsAdapter(List<HomeAdsData.AdsSubData> ads) {
            this.ads = ads;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 96 dp converted to pixels; at density 2.0 each row is 192 px tall.
            int size = (int) (96 * parent.getResources().getDisplayMetrics().density);
            ImageView icon = new ImageView(parent.getContext());
            icon.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            // An anonymous holder is enough because the row is the ImageView itself, which
            // onBindViewHolder casts back.
            return new RecyclerView.ViewHolder(icon) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final HomeAdsData.AdsSubData ad = ads.get(position);
            // The icon path from the document is appended to the fixed image host.
            Glide.with(activity).load("http://ads.example/" + ad.getAppIcon()).into((ImageView) holder.itemView);
            holder.itemView.setOnClickListener(v -> RequestUtils.selectRateUs(activity, ad.getAppLink()));
        }

        @Override
        public int getItemCount() {
            return ads.size();
        }
    }
}
