/*
 * Shows a list of Card objects as RecyclerView cards, each with a title and a Glide-loaded image.
 * Tapping the image opens CapitulosSerie with the card's id, title, second image URL and
 * description as extras. Tapping the overflow icon opens a popup menu whose listener remembers the
 * card's position. Each of the two menu actions builds a GET URL from Config.endpoint, the card id
 * and the device's ANDROID_ID, sends it through HttpRequests.generateRequestAsync, and shows the
 * server's status in a toast when the reply arrives. cardList is kept as passed, not copied, so
 * changes the caller makes show through.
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
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

import org.json.JSONObject;

public class CustomListAdapter extends RecyclerView.Adapter<CustomListAdapter.MyViewHolder> {

    private static final String TAG = "CustomListAdapter";

    /**
     * Used for Glide, intents, popups, toasts and the content resolver. The thumbnail listener
     * calls startActivity without FLAG_ACTIVITY_NEW_TASK, so this must be an Activity context.
     */
    private Context mContext;
    private List<Card> cardList;

    /**
     * Looks up the three views of card_layout once per inflated row, so later binds of a recycled
     * row reuse them without searching the view tree again.
     */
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


    public CustomListAdapter(Context mContext, List<Card> cardList) {
        this.mContext = mContext;
        this.cardList = cardList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is used here only for layout params.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The listeners below keep the position from this bind and read cardList again at click
        // time, so the list must not change order between bind and click.
        final Card card = cardList.get(position);
        holder.title.setText(card.getTitle());

        // into() replaces any earlier Glide request on the same ImageView, so a recycled row does
        // not end up showing the previous card's image.
        Glide.with(mContext).load(card.getImgURL())
                .into(holder.thumbnail);

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extras travel under the keys id, title, portada and desc. portada carries
                // getImgURL2, not the thumbnail URL loaded above.
                Intent inte = new Intent(mContext, CapitulosSerie.class);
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
                showPopupMenu(holder.overflow, position);
            }
        });
    }

    /**
     * A new PopupMenu and a new listener are made on each tap, anchored at the overflow icon and
     * carrying the position from the latest bind.
     */
    private void showPopupMenu(View view, int i) {
        // inflate menu
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.options_anime, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(i));
        popup.show();
    }

    /**
     * Read live from cardList, so after changing the list its owner must call a notify method
     * before the view catches up.
     */
    public int getItemCount() {
        return cardList.size();
    }


    /**
     * Both actions look the card up again with cardList.get(position) at click time, not at the
     * time the menu was built.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private int position;

        public MyMenuItemClickListener(int i) {
            position = i;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // The push token is read for every item, but only the add-favourite case sends it.
            String fireBaseId = FirebaseInstanceId.getInstance().getToken();
            switch (menuItem.getItemId()) {
                case R.id.action_play_next:
                    // The device's ANDROID_ID is the user parameter, the same value Home keeps in
                    // userid.
                    String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                    HttpRequests hrs = new HttpRequests();
                    // For example, card id 42 gives Config.endpoint + "ViewLater.php?id=42&user="
                    // followed by the device id, with the values joined in as they are.
                    String url = Config.endpoint + "ViewLater.php?id=" + cardList.get(position).getId() + "&user=" + android_id;
                    hrs.setURL(url);
                    // The title is read now: the list may change before the server replies.
                    final String title = cardList.get(position).getTitle();
                    // The reply comes back on the main thread. An empty or partial reply fails
                    // JSON parsing and lands in the catch below.
                    hrs.generateRequestAsync(new HttpRequests.Callback() {
                        @Override
                        public void onResponse(String jsonReturnRec) {
                            try {
                                JSONObject obj = new JSONObject(jsonReturnRec);

                                // Only the exact string OK counts as success. Any other status
                                // text is shown to the user as it is, and a reply without a status
                                // key throws and goes to the catch.
                                if (obj.getString("status").equals("OK")) {
                                    Toast.makeText(mContext, "Se agregó el anime " + title + " a la lista para verlo más tarde.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mContext, obj.getString("status"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Throwable t) {
                                Log.e("My App", "Could not parse malformed JSON: \"" + jsonReturnRec + "\"");
                            }
                        }
                    });
                    // true consumes the click whatever the server answers; the false below lets
                    // unknown items pass on.
                    return true;
                // Asks for notifications of new chapters. Besides the card id and device id it
                // sends the push token as fbid, so the server can reach this device.
                case R.id.action_add_favourite:
                    String android_id2 = Settings.Secure.getString(mContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    HttpRequests hrs2 = new HttpRequests();
                    String url2 = Config.endpoint + "NotifyMe.php?id=" + cardList.get(position).getId() + "&user=" + android_id2 + "&fbid=" + fireBaseId;
                    hrs2.setURL(url2);
                    final String title2 = cardList.get(position).getTitle();
                    hrs2.generateRequestAsync(new HttpRequests.Callback() {
                        @Override
                        public void onResponse(String jsonReturnRec2) {
                            try {
                                JSONObject obj2 = new JSONObject(jsonReturnRec2);

                                if (obj2.getString("status").equals("OK")) {
                                    Toast.makeText(mContext, "Se te notificará cada vez sea agregado un nuevo capítulo al anime " + title2 + ".", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mContext, obj2.getString("status"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Throwable t) {
                                Log.e("My App", "Could not parse malformed JSON: \"" + jsonReturnRec2 + "\"");
                            }
                        }
                    });
                    return true;
                default:
            }
            // Reached for any menu item that neither case handles, so the click is not consumed.
            return false;
        }
    }
}
