/*
 * Binds each Chapter to a row inflated from the layout resource given to the constructor, showing
 * its title and a viewed mark. Rows are recycled: a new row gets a ViewHolder stored as its tag,
 * and a reused row takes its holder back from the tag, so findViewById runs once per row.
 */
package anime.app.com.appnime;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Chapters of one anime; the ones this user already opened (viewed "1") show the "Visto" mark.
 */
public class ChapterListAdapter extends ArrayAdapter<Chapter> {

    private Context mContext;
    private int mResource;

    private static class ViewHolder {

        TextView title;
        TextView viewed;

    }

    public ChapterListAdapter(Context context, int resource, ArrayList<Chapter> objects) {

        super(context, resource, objects);

        mContext = context;
        mResource = resource;

    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        Chapter chapter = getItem(position);
        ViewHolder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(mResource, parent, false);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.tvChapterTitle);
            holder.viewed = convertView.findViewById(R.id.tvChapterViewed);
            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        holder.title.setText(chapter.getTitulo());
        // Visibility is set both ways because a recycled row may still show the mark of its
        // earlier chapter, and GONE also frees the space. Only the exact string "1" counts as
        // viewed, so null hides the mark.
        holder.viewed.setVisibility("1".equals(chapter.getViewed()) ? View.VISIBLE : View.GONE);

        return convertView;
    }

}
