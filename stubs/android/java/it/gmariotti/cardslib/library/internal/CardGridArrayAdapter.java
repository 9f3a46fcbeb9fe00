// Stand-in for cardslib's CardGridArrayAdapter: shows a list of Cards in a grid, binding each card to its own card view and passing clicks to the card's listener.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.gmariotti.cardslib.library.R;

import java.util.List;

public class CardGridArrayAdapter extends BaseAdapter {

    protected final Context mContext;
    protected final List<Card> cards;

    public CardGridArrayAdapter(Context context, List<Card> cards) {
        this.mContext = context;
        this.cards = cards;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Card getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Card card = cards.get(position);
        // A view is reused only for the card it was made for: a card keeps writing to its bound view,
        // and views carry the attributes of their card.
        View view = convertView;
        if (view == null || view.getTag() != card) {
            int layout = card.innerLayout != 0 ? card.innerLayout : R.layout.card_grid_item;
            view = LayoutInflater.from(mContext).inflate(layout, parent, false);
            view.setTag(card);
        }
        ViewGroup cardView = (ViewGroup) view;
        CardThumbnail thumbnail = card.getCardThumbnail();
        if (thumbnail != null) thumbnail.setupInnerViewElements(cardView, cardView.findViewById(R.id.imageView2));
        card.setupInnerViewElements(cardView, view);

        final Card.OnCardClickListener listener = card.getOnClickListener();
        if (listener != null) {
            view.setOnClickListener(clicked -> listener.onClick(card, clicked));
        } else {
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        return view;
    }
}
