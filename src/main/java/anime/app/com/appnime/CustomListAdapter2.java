/*
 * Shows the same cards and the same image tap as CustomListAdapter, but its popup
 * (options_anime_2) has one action, which removes the card from a list on the server. The notify
 * flag, fixed at construction, picks that list: false targets stopWatching.php and true targets
 * stopNotification.php. When the server answers OK, the callback removes the card from the
 * cardList it was given and rebinds every row, so this adapter changes its caller's list.
 */
package anime.app.com.appnime;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.List;

import org.json.JSONObject;

public class CustomListAdapter2 extends RecyclerView.Adapter<CustomListAdapter2.MyViewHolder> {

    private static final String TAG = "CustomListAdapter";

    private Context mContext;
    private List<Card> cardList;
    /**
     * Chooses the stop endpoint. There is no setter, so it cannot change after construction.
     */
    private boolean notify;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView thumbnail, overflow;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.cardTitle);
            thumbnail = view.findViewById(R.id.cardImage);
            overflow = view.findViewById(R.id.overflow);
        }
    }


    public CustomListAdapter2(Context mContext, List<Card> cardList, boolean notify) {
        this.mContext = mContext;
        this.cardList = cardList;
        this.notify = notify;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Card card = cardList.get(position);
        holder.title.setText(card.getTitle());

        Glide.with(mContext).load(card.getImgURL())
                .into(holder.thumbnail);

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent inte = new Intent(mContext, CapitulosSerie.class);
                // NEW_TASK lets startActivity succeed even when mContext is not an Activity, for
                // example an application context.
                inte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                inte.putExtra("id", cardList.get(position).getId());
                inte.putExtra("title", cardList.get(position).getTitle());
                inte.putExtra("portada", cardList.get(position).getImgURL2());
                inte.putExtra("desc", cardList.get(position).getDesc());
                mContext.startActivity(inte);
            }
        });


        holder.overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a removal, notifyDataSetChanged rebinds this holder, so the position it
                // passes follows the shortened list.
                showPopupMenu(holder.overflow, position);
            }
        });
    }

    private void showPopupMenu(View view, int i) {
        // inflate menu
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.options_anime_2, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(i));
        popup.show();
    }

    public int getItemCount() {
        return cardList.size();
    }


    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private int position;

        public MyMenuItemClickListener(int i) {
            position = i;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_stop_watching:
                    String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                    HttpRequests hrs = new HttpRequests();
                    String url;
                    // For example, notify false and id 42 give Config.endpoint +
                    // "stopWatching.php?id=42&user=" followed by the device id.
                    if (!notify)
                        url = Config.endpoint + "stopWatching.php?id=" + cardList.get(position).getId() + "&user=" + android_id;
                    else
                        url = Config.endpoint + "stopNotification.php?id=" + cardList.get(position).getId() + "&user=" + android_id;
                    hrs.setURL(url);
                    // The card is taken now: the list may change before the server replies.
                    final Card card = cardList.get(position);
                    // The reply comes back on the main thread. An empty or partial reply fails
                    // parsing and is only logged.
                    hrs.generateRequestAsync(new HttpRequests.Callback() {
                        @Override
                        public void onResponse(String jsonReturnRec) {
                            try {
                                JSONObject obj = new JSONObject(jsonReturnRec);
                                // remove(card) works by object, not by index, so it drops the card
                                // that was clicked even if positions shifted while the request
                                // ran. If that card is already gone, the list is left as it is.
                                if (obj.getString("status").equals("OK")) {
                                    Toast.makeText(mContext, "Se retiró el anime " + card.getTitle() + " de la lista.", Toast.LENGTH_SHORT).show();
                                    // Every card binds again, so the positions the listeners keep
                                    // follow the removal.
                                    cardList.remove(card);
                                    notifyDataSetChanged();
                                } else {
                                    Toast.makeText(mContext, obj.getString("status"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Throwable t) {
                                Log.e("My App", "Could not parse malformed JSON: \"" + jsonReturnRec + "\"");
                            }
                        }
                    });
                    // true consumes the click even when the request fails.
                    return true;
                default:
            }
            return false;
        }
    }
}
