/*
 * Shows an order as a card bound by view id names, with layout sizing and remote images on top of
 * status styling. setOrderStatus builds a txt3 label through setData and view changes through
 * setView; when the layout is bound, the UniversalCardThumbnail saves the parent in v, copies each
 * CardData text into the TextView with the matching id name, replays each ViewData entry through
 * changeElement and applies txt4_style last. changeElement also sets widths and heights through
 * TApplication.dpToPx and loads an ImageView from a URL with Glide. The card's own
 * setupInnerViewElements only records the parent in v.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import java.util.HashMap;
import java.util.Map;

import ru.brivatec.R;
import ru.brivatec.TApplication;

public class ListGridCard2 extends Card {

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
     * Both ofok and o_summ_new are read when setOrderStatus runs, so assign them before calling
     * it; left empty, they keep the status label from the code.
     */
    public String  ofok = "";
    public String  o_summ_new = "";
    public String  ofid = "";
    // txt4's "style", kept apart from ViewData: callers then set "html" on txt4, which would replace it there.
    public String  txt4_style = "";

    public ListGridCard2(Context context, int innerLayout) {
        super(context, innerLayout);
        CardHeader ch = new CardHeader(c);
        ch.setButtonOverflowVisible(true);
        ch.setTitle(headerTitle);
        addCardHeader(ch);
        UniversalCardThumbnail thumb = new UniversalCardThumbnail(c, mImageUrl);
        // This thumbnail's setupInnerViewElements is what fills texts and replays queued view
        // changes at bind time.
        thumb.setExternalUsage(true);
        addCardThumbnail(thumb);

    }

    /**
     * Unknown codes pass through as the label with no background change. Example: "5" with ofok
     * and o_summ_new empty yields В работе on round_left_e8c63d.
     */
    public void setOrderStatus(String status) {

        if (status.equals("0")) {
            setView("txt3", "TextView", "background", "@drawable/round_left_2c91f3");
            status = "Новый";
        }
        else if (status.equals("1")) {
            // Background and text color share one entry, as a second setView for txt3 would
            // replace the first in ViewData, which holds one entry per id.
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

        // ofok "1" wins over the code: the label becomes o_summ_new, txt4_style is set so txt4 is
        // struck through when bound, main_bg_pnl gets a fixed color and txt3 a background
        // replacing the earlier one.
        if (ofok.equals("1")) {
            status = o_summ_new;
            txt4_style = "strike";
            setView("main_bg_pnl", "RelativeLayout", "background", "#FFfae9af");
            setView("txt3", "TextView", "background", "@drawable/round_left_5fba7d");
        }else{
            // Without ofok "1", a non-empty o_summ_new still takes over the label and the txt3
            // field; ofok "0" hides disabled_pnl, any other value, even empty, shows it and
            // changes txt3's background. Example: ofok "" and o_summ_new "500" show 500 with
            // disabled_pnl visible.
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

        // Stored under the txt3 key, which binding matches to the TextView with that id name.
        setData("txt3", status);
    }

    // Applies an attribute, looked up by view id name, to a view of the bound layout
    @Override
    public void changeElement(String viewIdName, String elm, String attr, String val){
        // Calls before v is set are dropped; setView entries survive because binding replays them
        // here.
        if(v != null) {
            // An id name missing from the app's resources yields 0 and is skipped.
            int rid = c.getResources().getIdentifier(viewIdName, "id", c.getPackageName());
            if (rid > 0) {
                if (elm.equals("LinearLayout")) {
                    LinearLayout lt = (LinearLayout) v.findViewById(rid);
                    if (attr.equals("background")) {
                        // Any # makes the value a parsed color; otherwise it is a drawable name
                        // looked up at run time.
                        if (val.indexOf("#") > -1) {
                            lt.setBackgroundColor(Color.parseColor(val));
                        } else {
                            lt.setBackgroundResource(c.getResources().getIdentifier(val, "drawable", c.getPackageName()));
                        }
                    }
                    if (attr.equals("visible")) {
                        // Only "0" hides, with GONE so the view takes no space; every other value
                        // shows it.
                        if (val.equals("0")) {
                            lt.setVisibility(View.GONE);
                        } else {
                            lt.setVisibility(View.VISIBLE);
                        }
                    }

                    // val must be a whole number such as "48"; it goes through TApplication.dpToPx
                    // before becoming the width, and Integer.parseInt throws on anything else.
                    if (attr.equals("width")) {
                        ViewGroup.LayoutParams params = lt.getLayoutParams();
                        params.width = TApplication.dpToPx(c, Integer.parseInt(val));
                        lt.setLayoutParams(params);
                    }

                    // Same rule as width, applied to the height.
                    if (attr.equals("height")) {
                        ViewGroup.LayoutParams params = lt.getLayoutParams();
                        params.height = TApplication.dpToPx(c, Integer.parseInt(val));
                        lt.setLayoutParams(params);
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
                    if (attr.equals("width")) {
                        ViewGroup.LayoutParams params = lt.getLayoutParams();
                        params.width = TApplication.dpToPx(c, Integer.parseInt(val));
                        lt.setLayoutParams(params);
                    }

                    if (attr.equals("height")) {
                        ViewGroup.LayoutParams params = lt.getLayoutParams();
                        params.height = TApplication.dpToPx(c, Integer.parseInt(val));
                        lt.setLayoutParams(params);
                    }

                    // Both sizes in one entry, split on a semicolon: "120;80" sets width from 120
                    // and height from 80, each through dpToPx. Missing either part throws.
                    if (attr.equals("width|height")) {
                        String vals[] = val.split(";");
                        ViewGroup.LayoutParams params = lt.getLayoutParams();
                        params.width = TApplication.dpToPx(c, Integer.parseInt(vals[0]));
                        params.height = TApplication.dpToPx(c, Integer.parseInt(vals[1]));
                        lt.setLayoutParams(params);
                    }
                }

                if(elm.equals("ImageView")){
                    ImageView iv = (ImageView) v.findViewById(rid);
                    if (attr.equals("src")) {
                        iv.setImageResource(c.getResources().getIdentifier(val, "drawable", c.getPackageName()));
                    }
                    // Glide loads val asynchronously into the view, caching on disk with
                    // DiskCacheStrategy.ALL, scaling with fitCenter and showing R.drawable.nocar
                    // if the load fails.
                    if (attr.equals("url")) {
                        Glide.with(c)
                                .load(val)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .fitCenter()
                                .error(R.drawable.nocar)
                                .into(iv);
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
                    // Reparses the text already in the view, so it must follow the text being set,
                    // which binding does by filling CardData before ViewData; values other than
                    // "1" do nothing.
                    if (attr.equals("html")) {
                        if (val.equals("1")) {
                            String raw_text = tv.getText().toString();
                            // API 24 and later need the mode flag; older levels use the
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
                        // A color without # is ignored rather than read as a resource.
                        if (val.indexOf("#") > -1) {
                            tv.setTextColor(Color.parseColor(val));
                        }
                    }
                    if (attr.equals("background|color")) {
                        // The pipe is a regex metacharacter, so it is escaped;
                        // "@drawable/round_left_e8c63d|#444444" yields a drawable background and
                        // text color #444444, and both parts are required.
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

    /**
     * Only records the parent as v so later changeElement calls can search it; filling texts and
     * replaying view changes happens in the thumbnail's method.
     */
    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if(parent != null){
            v = parent;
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
            // Order matters: v first so changeElement has a view, CardData texts before ViewData
            // so html entries reparse the final text, and txt4_style last because it is kept
            // outside ViewData.
            if(parent != null){
                ListGridCard2.this.v = parent;
                for (Map.Entry entry : ListGridCard2.this.CardData.entrySet()) {
                    String key = (String) entry.getKey();
                    String txt = (String) entry.getValue();

                    // Each CardData key doubles as a view id name; unmatched names or missing
                    // views are skipped.
                    int rid = ListGridCard2.this.c.getResources().getIdentifier(key, "id", ListGridCard2.this.c.getPackageName());
                    if (rid > 0) {
                        TextView mText = null;
                        mText = (TextView) parent.findViewById(rid);
                        if (mText != null) {
                            mText.setText(txt);
                        }
                    }
                }
                for (Map.Entry entry : ListGridCard2.this.ViewData.entrySet()) {
                    String key = (String) entry.getKey();
                    // Each value holds element, attr and val for the view whose id name is the
                    // entry's key.
                    HashMap<String, String> hmp = (HashMap<String, String>) entry.getValue();
                    String elm = hmp.get("element");
                    String attr = hmp.get("attr");
                    String val = hmp.get("val");
                    ListGridCard2.this.changeElement(key, elm, attr, val);
                }
                // With txt4_style still empty, no style matches and nothing changes.
                ListGridCard2.this.changeElement("txt4", "TextView", "style", txt4_style);
            }
        }
    }

}
