/*
 * Setup page with map help text and two buttons. One button starts the in-app map download
 * activity. The other opens an external downloads web page in any app that can view it.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.oruxmaps.actividades.ActivityMapsforgeDown;
import com.obdera.oruxmapsIGN.R;

public class MapDownloadFragment extends BaseFragment {

    public static MapDownloadFragment newInstance() {
        MapDownloadFragment fragment = new MapDownloadFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflated without a parent, so layout attributes on the XML root are not applied.
        View v=inflater.inflate(R.layout.fg_conf4, null);
        imageUrl = "https://app.example/appimages/conf_maps.png";
        v.setBackgroundResource(R.drawable.shape_back_slide1);
        v.findViewById(R.id.bt_go_maps).setOnClickListener(this::onOpenMapsClick);
        v.findViewById(R.id.bt_go_maps2).setOnClickListener(this::onOpenDownloadsClick);
        TextView textView = v.findViewById(R.id.tv_content);
        // The second paragraph is a format string filled with the app name.
        textView.setText(getString(R.string.c_maps) + "\n\n" + getString(R.string.c_maps2, getString(R.string.app_name)));
        return(v);
    }

    public void onOpenMapsClick(View view) {
        startActivity(new Intent(getActivity(), ActivityMapsforgeDown.class));
    }

    public void onOpenDownloadsClick(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openandromaps.org/en/downloads"));
        // Exceptions are ignored, so the click does nothing when no app can handle the view
        // intent.
        try {startActivity(i);}catch (Exception ignored){}
    }

}
