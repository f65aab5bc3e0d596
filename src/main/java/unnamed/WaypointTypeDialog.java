/*
 * Shows a dialog for picking a waypoint type from three tabbed pages, each listing registry
 * WaypointIcon entries whose iconIndex falls in one range. The pager adapter creates one list
 * fragment per tab and passes it the page number. The fragment picks its filter from that number
 * and binds rows through an inner RecyclerView adapter. A tapped icon goes to the host activity if
 * it implements OnWaypointSelectedListener, otherwise out as a fragment result, and the dialog
 * closes. The last page shown is saved in the default preferences and reopened next time.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.List;
import java.util.stream.Collectors;

public class WaypointTypeDialog extends androidx.fragment.app.DialogFragment {

    public interface OnWaypointSelectedListener {
        void onWaypointSelected(WaypointIcon selectedWaypoint);
    }

    /**
     * Returns the commit id. With allowStateLoss, the dialog is added even after the host saved
     * its state, at the risk of being lost on restore.
     */
    public static int showTypeDialog(FragmentManager fm, String tag, boolean allowStateLoss) {
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        WaypointTypeDialog dialog = new WaypointTypeDialog();
        ft.add(dialog, tag);
        if (allowStateLoss)
            return ft.commitAllowingStateLoss();
        else return ft.commit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int style = Aplicacion.instance.settings.lightTheme ? R.style.alert_dialog_light : R.style.alert_dialog_dark;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext(), style);

        View content = View.inflate(getContext(), R.layout.wpt_tipos2, null);
        TypePagerAdapter adapter = new TypePagerAdapter(WaypointTypeDialog.this);
        ViewPager2 viewPager = content.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = content.findViewById(R.id.tab_layout);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.color_accent));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.gray_r));
        tabLayout.setTabTextColors(getResources().getColor(R.color.base_d_m), getResources().getColor(R.color.base_t_l));
        String[] wpts = getResources().getStringArray(R.array.tab_wpts);

        int selectedPage = ProfileUtils.getDefaultPrefs().getInt("lt_wp_sel_p", 0);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> setTabLabel(wpts, tab, position));
        tabLayoutMediator.attach();

        Button tvCancel = content.findViewById(R.id.bt_cancel);
        tvCancel.setOnClickListener(this::onCancelClicked);

        builder.setView(content);
        Dialog dialog = builder.create();
        dialog.getWindow().getDecorView().setBackgroundResource(Aplicacion.instance.settings.lightTheme ? R.drawable.shape_dialoglight : R.drawable.shape_dialogdark);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) Aplicacion.instance.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        // Width is 340 density-independent units, replaced by 90% of the screen width when it
        // exceeds the screen. Example: density 3 gives 1020 px, kept on a 1080 px screen but
        // replaced by 648 px on a 720 px one.
        params.width = (int) (340 * Aplicacion.instance.settings.density);
        if (params.width > metrics.widthPixels) {
            params.width = (int) (metrics.widthPixels * 0.9f);
        }
        dialog.getWindow().setAttributes(params);
        // Jumping to the saved page before the callback is registered means the restore does not
        // rewrite the preference. Later swipes store each newly selected position.
        viewPager.setCurrentItem(selectedPage, false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(final int position) {
                super.onPageSelected(position);
                ProfileUtils.getDefaultEditor().putInt("lt_wp_sel_p", position).apply();
            }
        });
        return dialog;
    }

    public final void onCancelClicked(View v) {
        dismiss();
    }

    public static void setTabLabel(String[] tabs, TabLayout.Tab tab, int position) {
        tab.setText(tabs[position]);
    }

    public static class TypePagerAdapter extends FragmentStateAdapter {

        /**
         * Built from the dialog fragment, so pages become its children and getParentFragment in
         * the row adapter returns the dialog.
         */
        public TypePagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int pos) {
            Fragment f = new WaypointListFragment();
            Bundle args = new Bundle();
            args.putInt("object", pos);
            f.setArguments(args);
            return f;
        }

        @Override
        public int getItemCount() {
            // Fixed at three pages to match the three iconIndex ranges chosen in onViewCreated.
            return 3;
        }

    }

    public static class WaypointListFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.generic_list2, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // The page number set by TypePagerAdapter selects the filter, and any value other than
            // 0 or 1 falls to the large range.
            int pos = getArguments().getInt("object");
            RecyclerView lst = view.findViewById(android.R.id.list);
            List<WaypointIcon> data;
            switch (pos) {
                case 0:
                    data = ((List<WaypointIcon>) Waypoint.getTypeRegistry().getTypes()).stream().filter(WaypointListFragment::isSmall).collect(Collectors.toList());
                    break;
                case 1:
                    data = ((List<WaypointIcon>) Waypoint.getTypeRegistry().getTypes()).stream().filter(WaypointListFragment::isMedium).collect(Collectors.toList());
                    break;
                default:
                    data = ((List<WaypointIcon>) Waypoint.getTypeRegistry().getTypes()).stream().filter(WaypointListFragment::isLarge).collect(Collectors.toList());
            }
            lst.setAdapter(new WaypointAdapter(this, data));
            lst.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        /**
         * The ranges are contiguous and disjoint: 999 is small, 1000 and 9999 are medium, 10000 is
         * large. Each icon therefore appears on exactly one page.
         */
        public static boolean isSmall(WaypointIcon ico) {
            return ico.iconIndex < 1000;
        }

        public static boolean isMedium(WaypointIcon ico) {
            return ico.iconIndex < 10000 && ico.iconIndex >= 1000;
        }

        public static boolean isLarge(WaypointIcon ico) {
            return ico.iconIndex >= 10000;
        }

        /**
         * Inner class of the list fragment, so getActivity and getLayoutInflater refer to the
         * enclosing page fragment.
         */
        public class WaypointAdapter extends RecyclerView.Adapter {

            public final List<WaypointIcon> items;
            public final Fragment owner;

            public WaypointAdapter(Fragment owner, List<WaypointIcon> items) {
                this.items = items;
                this.owner = owner;
            }

            public class WaypointViewHolder extends RecyclerView.ViewHolder {

                public WaypointViewHolder(View itemView) {
                    super(itemView);
                }
            }

            public void bindItem(int position, View view) {
                TextView tv = view.findViewById(R.id.tv);
                WaypointIcon item = items.get(position);
                // The TextView tag carries the bound item. The click listener is reset on every
                // bind, so a recycled row reports its current item.
                tv.setTag(item);
                tv.setText(item.name);
                Bitmap bmp = item.getBitmap();
                ImageView iv = view.findViewById(R.id.iv);
                iv.setImageBitmap(bmp);
                view.setOnClickListener(v -> onItemClicked(item, v));
            }


            public final void onItemClicked(WaypointIcon item, View v) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                // The activity listener takes precedence. Otherwise the iconIndex goes out under
                // result key type and bundle key type, and a failure to set the result is ignored.
                if (activity instanceof OnWaypointSelectedListener) {
                    ((OnWaypointSelectedListener) activity).onWaypointSelected(item);
                } else {
                    Bundle result = new Bundle();
                    result.putInt("type", item.iconIndex);
                    try {
                        activity.getSupportFragmentManager().setFragmentResult("type", result);
                    } catch (Exception ex) {
                    }
                }
                // The dialog is dismissed in either case once the selection has been delivered.
                Fragment ownerFragment = owner.getParentFragment();
                if (ownerFragment instanceof WaypointTypeDialog)
                    ((WaypointTypeDialog) ownerFragment).dismiss();
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            public void bindViewHolder(WaypointViewHolder holder, int position) {
                bindItem(position, holder.itemView);
            }

            @Override
            public WaypointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new WaypointViewHolder(getLayoutInflater().inflate(R.layout.textview_tipos_wpt, parent, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The cast holds because onCreateViewHolder only creates WaypointViewHolder
                // instances.
                bindViewHolder((WaypointViewHolder) holder, position);
            }
        }
    }
}
