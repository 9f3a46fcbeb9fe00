/*
 * Shows an order as a card whose inner layout is filled by view id names rather than by held view
 * references. setOrderStatus turns a status code plus the ofok and o_summ_new fields into a txt3
 * label stored with setData, and into view changes passed to setView as id name, element type,
 * attribute and value. When the layout is bound, the UniversalCardThumbnail added by the
 * constructor saves the parent in v, writes each CardData text into the TextView with the matching
 * id name, replays each ViewData entry through changeElement and applies txt4_style last.
 * changeElement resolves id names at run time, so it only works once v is set.
 */
package ru.brivatec.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import java.util.HashMap;
import java.util.Map;

public class ListGridCard extends Card {

    protected TextView mTitle;
    protected TextView mSecondaryTitle;
    protected String headerTitle;
    protected String secondaryTitle;
    protected RatingBar mRatingBar;
    protected float rating;
    protected int count;
    protected String txt1;
    public String txt3;
    String txt4;
    protected int resourceIdThumbnail = -1;
    protected String mImageUrl = "";
    /**
     * Read by setOrderStatus when it runs, so a caller must assign ofok and o_summ_new first; left
     * empty, they leave the status label from the code unchanged.
     */
    public String  ofok = "";
    public String  o_summ_new = "";
    public String  ofid = "";
    // txt4's "style", kept apart from ViewData: callers then set "html" on txt4, which would replace it there.
    public String  txt4_style = "";

    public ListGridCard(Context context, int innerLayout) {
        super(context, innerLayout);
        CardHeader ch = new CardHeader(c);
        ch.setButtonOverflowVisible(true);
        ch.setTitle(headerTitle);
        addCardHeader(ch);
        UniversalCardThumbnail thumb = new UniversalCardThumbnail(c, mImageUrl);
        // The thumbnail's setupInnerViewElements below is where this card's texts and view changes
        // reach the layout.
        thumb.setExternalUsage(true);
        addCardThumbnail(thumb);
    }

    /**
     * Codes "0" to "5" get a fixed label and txt3 background; any other code is kept as given and
     * adds no background change. Example: "3" with ofok and o_summ_new empty ends as label
     * Завершен on round_left_5fba7d.
     */
    public void setOrderStatus(String status) {
        if (status.equals("0")) {
            setView("txt3", "TextView", "background", "@drawable/round_left_2c91f3");
            status = "Новый";
        }
        else if (status.equals("1")) {
            // A single combined attribute sets background and text color together, since ViewData
            // keeps one entry per view id and a second setView on txt3 would replace the first.
            setView("txt3", "TextView", "background|color", "@drawable/round_left_e8c63d|#444444");
            status = "Взят";
        }
        else if (status.equals("2")) {
            setView("txt3", "TextView", "background", "@drawable/round_left_de5448");
            status = "Отменён";
        } else if (status.equals("3")) {
            setView("txt3", "TextView", "background", "@drawable/round_left_5fba7d");
            status = "Завершен";
        }else if (status.equals("4")) {
            setView("txt3", "TextView", "background", "@drawable/round_left_e8c63d");
            status = "На адресе";
        }else if (status.equals("5")) {
            setView("txt3", "TextView", "background", "@drawable/round_left_e8c63d");
            status = "В работе";
        }

        // When ofok is "1" the label becomes o_summ_new whatever the code was, txt4 gets struck
        // through at bind time, and this txt3 background replaces the one picked above. Example:
        // "2" with ofok "1" shows o_summ_new on round_left_5fba7d.
        if (ofok.equals("1")) {
            status = o_summ_new;
            txt4_style = "strike";
            setView("main_bg_pnl", "RelativeLayout", "background", "#FFfae9af");
            setView("txt3", "TextView", "background", "@drawable/round_left_5fba7d");
        }else{
            // Otherwise a non-empty o_summ_new still replaces the label and is also kept in the
            // public txt3 field; ofok "0" hides disabled_pnl, while any other ofok, including the
            // empty default, shows it.
            if (o_summ_new.length() > 0){
                status = o_summ_new;
                txt3 = status;
                if (ofok.equals("0")) {
                    setView("disabled_pnl", "RelativeLayout", "visible", "0");
                } else {
                    setView("disabled_pnl", "RelativeLayout", "visible", "1");
                    setView("txt3", "TextView", "background", "@drawable/round_left_e8c63d");
                }
            }
        }

        setData("txt3", status);
    }

    // Applies an attribute, looked up by view id name, to a view of the bound layout
    @Override
    public void changeElement(String viewIdName, String elm, String attr, String val){
        // v stays null until the layout is bound, so earlier calls do nothing; entries queued with
        // setView are replayed through here once binding happens.
        if(v != null) {
            int rid = c.getResources().getIdentifier(viewIdName, "id", c.getPackageName());
            if (rid > 0) {
                if (elm.equals("LinearLayout")) {
                    LinearLayout lt = (LinearLayout) v.findViewById(rid);
                    if (attr.equals("background")) {
                        // A value containing # is parsed as a color, e.g. "#FFfae9af" as alpha FF
                        // plus RGB; any other value is looked up as a drawable resource name.
                        if (val.indexOf("#") > -1) {
                            lt.setBackgroundColor(Color.parseColor(val));
                        } else {
                            lt.setBackgroundResource(c.getResources().getIdentifier(val, "drawable", c.getPackageName()));
                        }
                    }
                    if (attr.equals("visible")) {
                        // Only "0" hides, and GONE also frees the view's space; any other value,
                        // such as "1", makes it visible.
                        if (val.equals("0")) {
                            lt.setVisibility(View.GONE);
                        } else {
                            lt.setVisibility(View.VISIBLE);
                        }
                    }
                }

                if (elm.equals("RelativeLayout")) {
                    RelativeLayout lt = (RelativeLayout) v.findViewById(rid);
                    if (attr.equals("background")) {
                        if (val.indexOf("#") > -1) {
                            lt.setBackgroundColor(Color.parseColor(val));
                        } else {
                            lt.setBackgroundResource(c.getResources().getIdentifier(val, "drawable", c.getPackageName()));
                        }
                    }
                    if (attr.equals("visible")) {
                        if (val.equals("0")) {
                            lt.setVisibility(View.GONE);
                        } else {
                            lt.setVisibility(View.VISIBLE);
                        }
                    }
                }

                if(elm.equals("ImageView")){
                    ImageView iv = (ImageView) v.findViewById(rid);
                    if (attr.equals("src")) {
                        iv.setImageResource(c.getResources().getIdentifier(val, "drawable", c.getPackageName()));
                    }
                }

                if(elm.equals("TextView")){
                TextView tv = (TextView) v.findViewById(rid);
                if (attr.equals("background")) {
                    if (val.indexOf("#") > -1) {
                        tv.setBackgroundColor(Color.parseColor(val));
                    } else {
                        tv.setBackgroundResource(c.getResources().getIdentifier(val, "drawable", c.getPackageName()));
                    }
                }
                if (attr.equals("visible")) {
                    if (val.equals("0")) {
                        tv.setVisibility(View.GONE);
                    } else {
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                // The TextView's current text is reparsed as HTML, so this needs the text in place
                // first; binding fills CardData texts before replaying ViewData, which keeps that
                // order. Other values leave the text alone.
                if (attr.equals("html")) {
                    if (val.equals("1")) {
                        String raw_text = tv.getText().toString();
                        // API 24 and later take the mode flag; older levels only offer the
                        // one-argument fromHtml.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            tv.setText(Html.fromHtml(raw_text, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            tv.setText(Html.fromHtml(raw_text));
                        }
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
                if (attr.equals("style")) {
                    // "strike" draws a line through the text, as for a sum that was replaced.
                    if (val.equals("strike")) {
                        tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                }
                if (attr.equals("color")) {
                    if (val.indexOf("#") > -1) {
                        tv.setTextColor(Color.parseColor(val));
                    }
                }
                if (attr.equals("background|color")) {
                    // split takes a regex, so the pipe is escaped;
                    // "@drawable/round_left_e8c63d|#444444" gives a drawable background and text
                    // color #444444. Both parts must be present.
                    String vals[] = val.split("\\|");
                    String background = vals[0];
                    if (background.indexOf("#") > -1) {
                        tv.setBackgroundColor(Color.parseColor(background));
                    } else {
                        tv.setBackgroundResource(c.getResources().getIdentifier(background, "drawable", c.getPackageName()));
                    }

                    String color = vals[1];
                    if (color.indexOf("#") > -1) {
                        tv.setTextColor(Color.parseColor(color));
                    }
                }
            }
            }
        }
    }

    class GplayGridThumb extends CardThumbnail {

        public GplayGridThumb(Context context) {
            super(context);
        }
    }

    class UniversalCardThumbnail extends CardThumbnail {
        String iUri;
        public UniversalCardThumbnail(Context context, String imageUri) {
            super(context);
            iUri = imageUri;
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View viewImage) {
            // Order matters: v is set first so changeElement can find views, texts go in before
            // view changes so an html entry reparses the final text, and txt4_style comes last
            // since it is kept outside ViewData.
            if(parent != null){
                ListGridCard.this.v = parent;
                for (Map.Entry entry : ListGridCard.this.CardData.entrySet()) {
                    String key = (String) entry.getKey();
                    String txt = (String) entry.getValue();

                    // Every CardData key is taken as a view id name; keys with no matching id or
                    // view are skipped.
                    int rid = ListGridCard.this.c.getResources().getIdentifier(key, "id", ListGridCard.this.c.getPackageName());
                    if (rid > 0) {
                        TextView mText = null;
                        mText = (TextView) parent.findViewById(rid);
                        if (mText != null) {
                            mText.setText(txt);
                        }
                    }
                }
                for (Map.Entry entry : ListGridCard.this.ViewData.entrySet()) {
                    String key = (String) entry.getKey();
                    // Each value is a map with element, attr and val, applied to the view whose id
                    // name is the entry's key.
                    HashMap<String, String> hmp = (HashMap<String, String>) entry.getValue();
                    String elm = hmp.get("element");
                    String attr = hmp.get("attr");
                    String val = hmp.get("val");
                    ListGridCard.this.changeElement(key, elm, attr, val);
                }
                // While txt4_style is empty no style matches and this changes nothing.
                ListGridCard.this.changeElement("txt4", "TextView", "style", txt4_style);
            }
        }
    }

}
