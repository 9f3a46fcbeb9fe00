// Stand-in for cardslib's CardHeader: holds a card's header title and overflow-button flag.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class CardHeader {

    protected Context mContext;
    protected String mTitle;
    protected boolean mIsButtonOverflowVisible;

    public CardHeader(Context context) {
        mContext = context;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setButtonOverflowVisible(boolean visible) {
        mIsButtonOverflowVisible = visible;
    }
}
