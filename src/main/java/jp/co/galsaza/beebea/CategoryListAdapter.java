package jp.co.galsaza.beebea;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each category's (indented) name in a category_list_raw row.
 */
public class CategoryListAdapter extends ArrayAdapter<CategoryList> {
    private final int mResource;

    public CategoryListAdapter(Context context, int resource, List<CategoryList> objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }
        TextView tvCategoryName = view.findViewById(R.id.tvCategoryName);
        tvCategoryName.setText(getItem(position).getCategoryName());
        return view;
    }
}
