// Stand-in for cardslib's CardThumbnail: a card's picture part, which the adapter hands the card view and its image view on every bind.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardThumbnail {

    protected Context mContext;
    // True when the owner, not the adapter, fills the image.
    protected boolean mExternalUsage;

    public CardThumbnail(Context context) {
        mContext = context;
    }

    public void setExternalUsage(boolean externalUsage) {
        mExternalUsage = externalUsage;
    }

    /** Called by the adapter each time the card is shown; subclasses fill parent and viewImage. */
    public void setupInnerViewElements(ViewGroup parent, View viewImage) {
    }
}
