package com.evribex.timerstopwatch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Map;

/**
 * Feeds a ListView with rows built from the apps_items layout, one per AppItem. setItems must be
 * called before the list asks for a count, and setIcons is optional. getView fills each row with
 * the item's label and the icon mapped to its package name. The default help drawable is used
 * whenever no icon map is set or it has no entry for that package.
 */
public class AppListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Drawable defaultIcon;
    private List<AppItem> items;
    private Map<String, Drawable> icons;

    AppListAdapter(Context cx) {
        inflater = LayoutInflater.from(cx);
        // Loaded once here so every row without its own icon shares the same drawable.
        defaultIcon = ContextCompat.getDrawable(cx, R.drawable.help);
    }

    public void setIcons(Map<String, Drawable> icons) {
        this.icons = icons;
    }

    public void setItems(List<AppItem> items) {
        // Only the reference is swapped; visible rows change once the adapter is told its data
        // changed.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs are not stable if the list is reordered or
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new view gets a ViewHolder stored as its tag, so a recycled view skips findViewById
        // and reuses the cached title and icon views.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.apps_items, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = convertView.findViewById(R.id.apptitle);
            viewHolder.iconView = convertView.findViewById(R.id.appicon);
            convertView.setTag(viewHolder);
        } else viewHolder = (ViewHolder) convertView.getTag();

        AppItem item = items.get(position);
        viewHolder.setTitle(item.getLabel());
        // Two checks decide the icon: a null map or a missing or null entry for the package falls
        // back to the default icon.
        viewHolder.setIcon(icons != null && icons.get(item.getPackageName()) != null ? icons.get(item.getPackageName()) : defaultIcon);

        return convertView;
    }

    private static class ViewHolder {
        private TextView titleView;
        private ImageView iconView;

        void setIcon(Drawable icon) {
            // A null icon leaves the view showing whatever image it already had.
            if (icon != null) {
                iconView.setImageDrawable(icon);
            }
        }

        void setTitle(String t) {
            titleView.setText(t);
        }
    }
}
