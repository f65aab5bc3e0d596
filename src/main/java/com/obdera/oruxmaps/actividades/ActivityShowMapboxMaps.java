/*
 * Shows a three-page introduction built on AppIntro2, with depth transitions, page dots and
 * buttons. onCreate applies the app theme and then adds the pages in order: an intro page with one
 * remote image, a page listing five captioned remote screenshots in a vertical RecyclerView, and a
 * page with register and later actions. Every page loads its images through Glide with a
 * placeholder, using the shared base fragment. Done and later both show a message dialog, and
 * dismissing it finishes the activity; register instead starts another activity and finishes this
 * one directly.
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

import unnamed.BuildFlags;
import unnamed.DialogWrapper.DialogBuilder;
import unnamed.LocaleContextWrapper;

public class ActivityShowMapboxMaps extends AppIntro2 {


    public static class MapboxFirstSlide extends MapboxBaseSlide {

        @Nullable
        @Override
        public View onCreateView( LayoutInflater inflater,  ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Inflated with no parent, so the layout params of the XML root are not applied and
            // the pager decides the page size.
            View vista = inflater.inflate(R.layout.fg_conf_mb1, null);
            vista.setBackgroundResource(R.drawable.shape_back_slide1);
            ImageView im = vista.findViewById(R.id.im_content);
            loadImage("https://app.example/appimages/capt3.jpg", im);
            return vista;
        }
    }

    public static class MapboxCapturesSlide extends MapboxBaseSlide {

        /**
         * Pairs imageUrls[i] with caption textIds[i]. The item count comes from imageUrls alone,
         * so textIds must be at least as long or binding the last rows throws.
         */
        public static class MapboxCapturesAdapter extends RecyclerView.Adapter {

            public final String[] imageUrls;
            public final int[] textIds;
            /**
             * Glide requests are tied to this fragment's lifecycle, so loads in progress are
             * dropped when the page goes away.
             */
            public final Fragment fragment;

            /**
             * Finds the image and caption views once for each inflated row, so binding does not
             * search the view tree again.
             */
            public static class MapboxImageViewHolder extends RecyclerView.ViewHolder {
                public final ImageView image;
                public final TextView text;

                public MapboxImageViewHolder( View itemView) {
                    super(itemView);
                    image = itemView.findViewById(R.id.iv);
                    text = itemView.findViewById(R.id.tv);
                }
            }

            public MapboxCapturesAdapter(Fragment fragment, String[] imageUrls, int[] textIds) {
                this.imageUrls = imageUrls;
                this.fragment = fragment;
                this.textIds = textIds;
            }

            /**
             * Only the last row reacts. The tag set in bindItem holds the row position, so with
             * five URLs only index 4 opens the external video viewer. NEW_TASK is required because
             * the start goes through the application object, not an activity. Any failure, such as
             * no app that can handle the link, is swallowed.
             */
            private void openVideo(View view) {
                if ((Integer) view.getTag() == imageUrls.length - 1) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://www.youtube.com/shorts/CGgYSfOKr00"));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        Aplicacion.instance.startActivity(i);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }

            /**
             * RecyclerView reuses holders, so the image, tag, listener and caption are all reset
             * on every bind; skipping one would show or act on a previous row's data.
             */
            public void bindItem(MapboxImageViewHolder holder, int position) {
                Glide.with(fragment).load(imageUrls[position]).placeholder(R.drawable.placeholder).into(holder.image);
                holder.image.setTag(position);
                holder.image.setOnClickListener(view -> openVideo(view));
                holder.text.setText(textIds[position]);
            }

            // The number of items in the dataset
            @Override
            public int getItemCount() {
                return imageUrls.length;
            }

            // Inflate the view for image data
            @Override
            public MapboxImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.imageview_holder, parent, false);
                return new MapboxImageViewHolder(view);
            }

            // Loads the items into the RecyclerView
            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                // The cast holds because onCreateViewHolder creates only MapboxImageViewHolder
                // instances.
                bindItem((MapboxImageViewHolder) holder, position);
            }
        }

        @Nullable
        @Override
        public View onCreateView( LayoutInflater inflater,  ViewGroup container, @Nullable Bundle savedInstanceState) {
            View vista = inflater.inflate(R.layout.fg_conf_mb2, null);
            // The five URLs match the five captions below by index. The last entry, captioned
            // th_video, is the one openVideo reacts to.
            String[] img_array = new String[]{
                    "https://app.example/appimages/capt0.jpg",
                    "https://app.example/appimages/capt1.jpg",
                    "https://app.example/appimages/capt2.jpg",
                    "https://app.example/appimages/capt3.jpg",
                    "https://app.example/appimages/capt4.jpg"};
            int[] img_desc = new int[] {
                    R.string.aerial_map,
                    R.string.topo_map,
                    R.string.aerial_map ,
                    R.string.tresde_view,
                    R.string.th_video};
            vista.setBackgroundResource(R.drawable.shape_back_slide2);
            RecyclerView rvCaptures = vista.findViewById(R.id.rv);
            // A vertical, non-reversed list, so the screenshots stack top to bottom in array
            // order.
            rvCaptures.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            final MapboxCapturesAdapter adapter = new MapboxCapturesAdapter(this, img_array, img_desc);
            rvCaptures.setAdapter(adapter);
            return vista;
        }
    }

    public static class MapboxRegisterSlide extends MapboxBaseSlide {

        /**
         * Sends "later" through the host activity's onDonePressed, so it gets the same message
         * dialog and finish-on-dismiss as the Done button. The cast requires the host to be
         * ActivityShowMapboxMaps.
         */
        public final void onLaterClicked(View v) {
            ((ActivityShowMapboxMaps) getActivity()).onDonePressed(MapboxRegisterSlide.this);
        }

        /**
         * Passes the app name and the free-version build flag as extras to MiBaseGamePlayActivity.
         * It then finishes the intro so that Back from that screen does not return here.
         */
        private void openRegistration(View v) {
            Intent i = new Intent(getContext(), MiBaseGamePlayActivity.class);
            i.putExtra("app_name", getString(R.string.app_name));
            i.putExtra("free", BuildFlags.freeVersion);
            startActivity(i);
            getActivity().finish();
        }

        @Nullable
        @Override
        public View onCreateView( LayoutInflater inflater,  ViewGroup container, @Nullable Bundle savedInstanceState) {
            View vista = inflater.inflate(R.layout.fg_conf_mb3, null);
            vista.setBackgroundResource(R.drawable.shape_back_slide1);
            // go registration
            ((Button) vista.findViewById(R.id.bt_go_reg)).setOnClickListener(v -> openRegistration(v));
            // later
            ((TextView) vista.findViewById(R.id.bt_go_later)).setOnClickListener(v -> onLaterClicked(v));
            ImageView im = vista.findViewById(R.id.im_content);
            loadImage("https://app.example/appimages/capt1.jpg", im);
            return vista;
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context before the activity uses it, so every resource the pages look up,
        // strings included, resolves in the locale chosen by LocaleContextWrapper.
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(base));
    }

    /**
     * Common parent of the three pages, sharing the Glide image loading with a placeholder shown
     * until the download arrives.
     */
    public static abstract class MapboxBaseSlide extends Fragment {

        public void loadImage(String url, ImageView imageView) {
            Glide.with(this).load(url).placeholder(R.drawable.placeholder).into(imageView);
        }
    }

    /**
     * Target of the dialog's dismiss listener. It ignores the dialog argument and just ends the
     * activity.
     */
    public final void finishFromDialog(DialogInterface di) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the library's views are inflated with it.
        int theme = Aplicacion.instance.settings.theme;
        setTheme(theme);
        super.onCreate(savedInstanceState);

        // The order of these calls is the page order.
        addSlide(new MapboxFirstSlide());
        addSlide(new MapboxCapturesSlide());
        addSlide(new MapboxRegisterSlide());

        setTransformer(AppIntroPageTransformerType.Depth.INSTANCE);

        // Hides the status bar and uses immersive mode. Back is not locked, the skip button is
        // off, and the indicator and buttons are on.
        showStatusBar(false);
        setSystemBackButtonLocked(false);
        setWizardMode(true);
        setImmersiveMode();
        setIndicatorEnabled(true);
        setButtonsEnabled(true);
        setSkipButtonEnabled(false);

    }

    @Override
    public void onDonePressed( Fragment currentFragment) {
        // The library's own Done handling runs first. The dialog's OK button has no listener of
        // its own, so it only closes the dialog, and the dismiss listener then finishes the
        // activity.
        super.onDonePressed(currentFragment);
        new DialogBuilder(this).setMessage(R.string.do_later).
                setTheme(3).setOnDismissListener(dialog -> finishFromDialog(dialog)).setPositiveButton(R.string.ok, null).create().show();
    }

    @Override
    public void onSkipPressed( Fragment currentFragment) {
        // Finishes at once, without the message dialog that Done shows.
        super.onSkipPressed(currentFragment);
        finish();
    }
}
