// Stand-in for the cardslib fork's Card: keeps texts (CardData) and view attributes (ViewData) by view-id name and applies them to the card view it is bound to.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Card {

    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    protected Context c;
    // The card view this card is shown in, once bound; null before.
    protected View v;
    // view-id name -> text
    protected Map<String, String> CardData = new LinkedHashMap<>();
    // view-id name -> {"element", "attr", "val"}
    protected Map<String, HashMap<String, String>> ViewData = new LinkedHashMap<>();

    // Layout of the card view; 0 means the adapter's own card layout.
    final int innerLayout;
    private CardHeader cardHeader;
    private CardThumbnail cardThumbnail;
    private OnCardClickListener onClickListener;

    public Card(Context context, int innerLayout) {
        this.c = context;
        this.innerLayout = innerLayout;
    }

    /** Stores the text for the view named key, and shows it at once when the card is bound. */
    public void setData(String key, String text) {
        CardData.put(key, text);
        if (v != null) {
            int rid = c.getResources().getIdentifier(key, "id", c.getPackageName());
            View view = rid > 0 ? v.findViewById(rid) : null;
            if (view instanceof TextView) ((TextView) view).setText(text);
        }
    }

    /** The text stored under key, or "" when there is none. */
    public String getData(String key) {
        String text = CardData.get(key);
        return text == null ? "" : text;
    }

    /** Stores an attribute for the view named viewIdName (one per view) and applies it through changeElement. */
    public void setView(String viewIdName, String element, String attr, String val) {
        HashMap<String, String> data = new HashMap<>();
        data.put("element", element);
        data.put("attr", attr);
        data.put("val", val);
        ViewData.put(viewIdName, data);
        changeElement(viewIdName, element, attr, val);
    }

    /** Applies one ViewData attribute to the bound view. Cards that use ViewData override this. */
    public void changeElement(String viewIdName, String elm, String attr, String val) {
    }

    /** Called by the adapter each time the card is shown in parent, the card's view. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if (parent != null) v = parent;
    }

    public void addCardHeader(CardHeader cardHeader) {
        this.cardHeader = cardHeader;
    }

    public CardHeader getCardHeader() {
        return cardHeader;
    }

    public void addCardThumbnail(CardThumbnail cardThumbnail) {
        this.cardThumbnail = cardThumbnail;
    }

    public CardThumbnail getCardThumbnail() {
        return cardThumbnail;
    }

    public void setOnClickListener(OnCardClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public OnCardClickListener getOnClickListener() {
        return onClickListener;
    }
}
