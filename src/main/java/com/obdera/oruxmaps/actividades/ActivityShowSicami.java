/*
 * Shows a three-page introduction built on AppIntro2, reusing generic intro layouts and setting
 * their title and body texts in code. onCreate applies the app theme and then adds the pages in
 * order: a first page with one remote image and feature text, a page listing five remote
 * screenshots in a vertical RecyclerView, and a page with register, visit-website and later
 * actions. Every page loads its images through Glide through the shared base fragment. Done and
 * later both show a message dialog whose dismissal finishes the activity; register opens the
 * profile screen and finishes this one directly.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.appintro.AppIntro2;
import com.github.appintro.AppIntroPageTransformerType;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import unnamed.DialogWrapper.DialogBuilder;
import unnamed.LocaleContextWrapper;

public class ActivityShowSicami extends AppIntro2 {

    /**
     * Common parent of the three pages. It loads a remote image into a view with Glide, showing
     * the placeholder until the download arrives and tying the request to the page's lifecycle.
     */
    public static abstract class SicamiBaseSlide extends Fragment {

        public void loadImage(String url, ImageView imageView) {
            Glide.with(this).load(url).placeholder(R.drawable.placeholder).into(imageView);
        }
    }

    public static class SicamiFirstSlide extends SicamiBaseSlide {

        @Nullable
        @Override
        public View onCreateView( LayoutInflater inflater,  ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The layout is shared with another intro, so the title and main text are replaced
            // below. Inflating with no parent leaves sizing to the pager.
            View vista = inflater.inflate(R.layout.fg_conf_mb1, null);
            vista.setBackgroundResource(R.drawable.shape_back_slide1);
            ImageView im = vista.findViewById(R.id.im_content);
            TextView tv_title = vista.findViewById(com.mapbox.maps.R.id.title);
            tv_title.setText(R.string.do_you_know_sicami);
            TextView tv_main = vista.findViewById(R.id.main);
            tv_main.setText(R.string.sicami_features);
            loadImage("https://app.example/appimages/s6.png", im);
            return vista;
        }
    }

    public static class SicamiCapturesSlide extends SicamiBaseSlide {

        /**
         * Pairs imageUrls[i] with caption textIds[i]. The item count comes from imageUrls alone,
         * so textIds must be at least as long.
         */
        public static class SicamiCapturesAdapter extends RecyclerView.Adapter {

            public final String[] imageUrls;
            public final int[] textIds;
            /**
             * Glide requests use this fragment's lifecycle, so loads in progress stop when the
             * page is destroyed.
             */
            public final Fragment fragment;

            public static class SicamiImageViewHolder extends RecyclerView.ViewHolder {
                public final ImageView image;
                public final TextView text;

                /**
                 * Looks up the image and caption views once per inflated row.
                 */
                public SicamiImageViewHolder( View itemView) {
                    super(itemView);
                    image = itemView.findViewById(R.id.iv);
                    text = itemView.findViewById(R.id.tv);
                }
            }

            public SicamiCapturesAdapter(Fragment fragment, String[] imageUrls, int[] textIds) {
                this.imageUrls = imageUrls;
                this.fragment = fragment;
                this.textIds = textIds;
            }

            /**
             * An empty handler, so tapping a screenshot does nothing.
             */
            private static void noOpClick(View view) {
                // no action
            }

            /**
             * Every field is reset on each bind because holders are recycled. A caption id of 0 is
             * skipped, since setText with resource id 0 throws; with the all-zero array below,
             * each caption keeps whatever text the row layout holds.
             */
            public void bindItem(SicamiImageViewHolder holder, int position) {
                Glide.with(fragment).load(imageUrls[position]).placeholder(R.drawable.placeholder).into(holder.image);
                holder.image.setTag(position);
                holder.image.setOnClickListener(view -> noOpClick(view));
                if (textIds[position] != 0) holder.text.setText(textIds[position]);
            }

            // The number of items in the dataset
            @Override
            public int getItemCount() {
                // One row per URL; here that is 5.
                return imageUrls.length;
            }

            // Inflate the view for image data
            @Override
            public SicamiImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.imageview_holder, parent, false);
                // Rows are inflated against the parent for their layout params but not attached to
                // it; RecyclerView attaches them itself.
                return new SicamiImageViewHolder(view);
            }

            // Loads the items into the RecyclerView
            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                // The cast holds because onCreateViewHolder creates only SicamiImageViewHolder
                // instances.
                bindItem((SicamiImageViewHolder) holder, position);
            }
        }

        /**
         * A public no-argument constructor, which the fragment framework needs to recreate the
         * page after a configuration change.
         */
        public SicamiCapturesSlide() {
        }

        @Nullable
        @Override
        public View onCreateView( LayoutInflater inflater,  ViewGroup container, @Nullable Bundle savedInstanceState) {
            View vista = inflater.inflate(R.layout.fg_conf_mb2, null);
            String[] img_array = new String[]{
                    "https://app.example/appimages/s1.png",
                    "https://app.example/appimages/s2.png",
                    "https://app.example/appimages/s3.jpg",
                    "https://app.example/appimages/s4.jpg",
                    "https://app.example/appimages/s5.png"};
            // No captions for these screenshots; 0 marks "none" and is filtered out in bindItem.
            int[] img_desc = new int[] {
                    0,
                    0,
                    0,
                    0,
                    0};
            vista.setBackgroundResource(R.drawable.shape_back_slide2);
            TextView tv_title = vista.findViewById(com.mapbox.maps.R.id.title);
            tv_title.setText(R.string.some_nice_captures);
            RecyclerView rvCaptures = vista.findViewById(R.id.rv);
            // A vertical, top-to-bottom list in array order.
            rvCaptures.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            final SicamiCapturesAdapter adapter = new SicamiCapturesAdapter(this, img_array, img_desc);
            rvCaptures.setAdapter(adapter);
            return vista;
        }
    }

    public static class SicamiRegisterSlide extends SicamiBaseSlide {

        /**
         * Sends "later" through the host activity's onDonePressed, so it shows the same message
         * dialog and finishes on dismiss. The cast requires the host to be ActivityShowSicami.
         */
        private void onLaterClicked(View v) {
            ((ActivityShowSicami) getActivity()).onDonePressed(SicamiRegisterSlide.this);
        }

        /**
         * Opens ActivityMiPerfil, then finishes the intro so that Back does not return to it.
         */
        private void openProfile(View v) {
            Intent i = new Intent(getActivity(), ActivityMiPerfil.class);
            startActivity(i);
            getActivity().finish();
        }

        /**
         * Opens an external website from the fragment's own activity context, so no NEW_TASK flag
         * is needed. If no app can handle the link, the exception is ignored and the page stays as
         * it was.
         */
        public final void openWebsite(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://partner.example"));
            try {
                startActivity(i);
            } catch (Exception e) {
                //ignore
            }
        }

        @Nullable
        @Override
        public View onCreateView( LayoutInflater inflater,  ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Shares its layout with another intro's register page; the texts, the register label
            // and the visit link are set below to fit this one.
            View vista = inflater.inflate(R.layout.fg_conf_mb3, null);
            vista.setBackgroundResource(R.drawable.shape_back_slide1);
            TextView tv_title = vista.findViewById(com.mapbox.maps.R.id.title);
            tv_title.setText(R.string.om_registrarse);
            TextView tv_main = vista.findViewById(R.id.main);
            tv_main.setText(R.string.sicami_desc2);
            Button bt_go_reg = vista.findViewById(R.id.bt_go_reg);
            bt_go_reg.setText(R.string.om_registrarse);
            // go registration
            bt_go_reg.setOnClickListener(v -> openProfile(v));
            // visit web
            TextView bt_visit = vista.findViewById(R.id.bt_visit);
            // Shown explicitly, so the website link appears on this page whatever visibility the
            // shared layout gives it.
            bt_visit.setVisibility(View.VISIBLE);
            bt_visit.setOnClickListener(v -> openWebsite(v));
            // later
            ((TextView) vista.findViewById(R.id.bt_go_later)).setOnClickListener(v -> onLaterClicked(v));

            ImageView im = vista.findViewById(R.id.im_content);
            loadImage("https://app.example/appimages/sicami_ss.png", im);
            return vista;
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context so every resource the pages resolve uses the locale chosen by
        // LocaleContextWrapper.
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(base));
    }

    /**
     * Called by the dialog's dismiss listener; it ignores the dialog and ends the activity.
     */
    private void finishFromDialog(DialogInterface di) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the library's views are inflated with it.
        int theme = Aplicacion.instance.settings.theme;
        setTheme(theme);
        super.onCreate(savedInstanceState);

        // The order of addSlide calls is the page order.
        addSlide(new SicamiFirstSlide());
        addSlide(new SicamiCapturesSlide());
        addSlide(new SicamiRegisterSlide());

        setTransformer(AppIntroPageTransformerType.Depth.INSTANCE);

        showStatusBar( false);
        setSystemBackButtonLocked(false);
        setWizardMode(true);
        setImmersiveMode();
        setIndicatorEnabled(true);
        setButtonsEnabled(true);
        setSkipButtonEnabled(false);

    }

    @Override
    public void onDonePressed( Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // After the library's own Done handling, this shows the do_later_sicami message. OK has no
        // listener, so it just closes the dialog, and the dismiss listener then finishes the
        // activity.
        new DialogBuilder(this).setMessage(R.string.do_later_sicami).
                setTheme(3).setOnDismissListener(dialog -> finishFromDialog(dialog)).setPositiveButton(R.string.ok, null).create().show();
    }

    @Override
    public void onSkipPressed( Fragment currentFragment) {
        // Finishes at once, with no message dialog.
        super.onSkipPressed(currentFragment);
        finish();
    }
}
