/*
 * Binds each Chapter in a list to a row showing its title, its icon loaded by Glide into a
 * circular image, and a fixed play image. Rows are recycled: a row is inflated only when
 * convertView is null, and its looked-up views are kept in a ViewHolder stored as the view's tag.
 */
package anime.app.com.appnime;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ChapterListShowAdapter extends ArrayAdapter<Chapter> {

    private static final String TAG = "Home";

    private Context mContext;
    private int mResource;

    /**
     * Same list as the one passed to the superclass; getCount reads its size, so rows added to it
     * show after notifyDataSetChanged.
     */
    ArrayList<Chapter> obj;

    private static class ViewHolder {

        TextView title;
        CircleImageView image;
        ImageView image2;

    }

    private int lastPosition = -1;

    public ChapterListShowAdapter(Context context, int resource, ArrayList<Chapter> objects) {

        super(context, resource, objects);

        mContext = context;
        mResource = resource;
        obj = objects;

    }

    @Override
    public int getCount(){

        return obj.size();

    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String title = getItem(position).getTitulo();
        String imgUrl = getItem(position).getIcon();

        try {

            ViewHolder holder;

            // Inflation and the view lookups run once per row view; recycled views reuse the
            // holder from their tag.
            if (convertView == null) {

                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(mResource, parent, false);
                holder = new ViewHolder();

                holder.title = convertView.findViewById(R.id.tvAnimeName);
                holder.image = convertView.findViewById(R.id.circleAnimeRec);
                holder.image2 = convertView.findViewById(R.id.ivPlayAnimeRec);

                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();

            }

            lastPosition = position;

            holder.title.setText(title);
            Glide.with(mContext).load(imgUrl).into(holder.image);
            holder.image2.setImageResource(R.drawable.ic_play_video);

        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException while binding is logged, and the row is returned as far
            // as it was bound instead of crashing the list.
            Log.e(TAG, "getView: IllegalArgumentException: " + e.getMessage());
        }

        return convertView;
    }

}
