/*
 * Shows a three-page tutorial in a dialog, each page made of a title, HTML text and an image,
 * stepped through with back and forward buttons. position is the shared state. showTips, goNext
 * and goPrevious each read the three parallel arrays at that index, and they show or hide the
 * buttons so that forward is hidden on the last page and back is hidden on the first. position
 * lives on the instance, so it persists between calls to showTips.
 */
package unnamed;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

public class TutorialDialog {
    /**
     * titleIds, infoIds and imageIds are parallel arrays indexed by position and must have equal
     * lengths.
     */
    public final int[] titleIds = {R.string.tut0, R.string.tut1, R.string.tut2};
    public final int[] infoIds = {R.string.tut0_inf, R.string.tut1_inf, R.string.tut2_inf};
    public final int[] imageIds = {0, 0, 0};
    /**
     * The current page starts at 0. showTips does not reset it, so reopening the dialog continues
     * from the last page viewed.
     */
    public int position;

    public void showTips(final MiSherlockFragmentActivity mContext) {
        final View tips = View.inflate(mContext, R.layout.tips, null);
        final TextView tv_title = tips.findViewById(R.id.tv_title);
        final TextView tv_info = tips.findViewById(R.id.tv_info);
        final ImageView im_content = tips.findViewById(R.id.im_content);
        final Button boav = tips.findViewById(R.id.but_av);
        // The initial visibility of both buttons follows the current position.
        tv_title.setText(titleIds[position]);
        tv_info.setText(Html.fromHtml(mContext.getString(infoIds[position])));
        tv_info.setMovementMethod(TelLinkMovementMethod.getInstance());
        im_content.setImageResource(imageIds[position]);
        final Button bore = tips.findViewById(R.id.but_re);
        boav.setVisibility(position == titleIds.length-1 ? View.GONE : View.VISIBLE);
        bore.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        bore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goPrevious receives the back button in its btnforward slot and the forward
                // button in its btnback slot. As a result, its first-page check hides the back
                // button and the forward button is shown again.
                goPrevious(tv_title,tv_info,mContext,im_content,bore,boav,v);

            }
        });
        boav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext( tv_title,tv_info,mContext,im_content,boav,bore,v);

            }
        });
        new DialogFactory.Builder(mContext)
                .setCustomView(tips)
                .setConfirmButtonRes(R.string.aceptar, null)
                .create()
                .show();

    }

    /**
     * Advances one page. It is reached only while the forward button is visible, that is, before
     * the last page, which keeps position inside the arrays. Reaching the last index, 2, hides the
     * forward button, and the back button is always shown again.
     */
    public final void goNext(final TextView titleView, final TextView infoView,  final MiSherlockFragmentActivity mContext, final ImageView imageView, final Button btnforward, final Button btnback, final View v) {
        position++;
        titleView.setText(titleIds[position]);
        String htmlInfo = mContext.getString(infoIds[position]);
        infoView.setText(Html.fromHtml(htmlInfo));
        infoView.setMovementMethod(TelLinkMovementMethod.getInstance());
        imageView.setImageResource(imageIds[position]);
        if (position == titleIds.length-1) btnforward.setVisibility(View.GONE);
        btnback.setVisibility(View.VISIBLE);
    }
    /**
     * Steps back one page. Because of the swapped arguments from showTips, reaching 0 hides the
     * back button, and the forward button becomes visible.
     */
    public final void goPrevious(final TextView titleView, final TextView infoView,  final MiSherlockFragmentActivity mContext, final ImageView imageView, final Button btnforward, final Button btnback, final View v) {
        position--;
        titleView.setText(titleIds[position]);
        infoView.setText(Html.fromHtml(mContext.getString(infoIds[position])));
        infoView.setMovementMethod(TelLinkMovementMethod.getInstance());
        imageView.setImageResource(imageIds[position]);
        if (position == 0) btnforward.setVisibility(View.GONE);
        btnback.setVisibility(View.VISIBLE);
    }

}
