/*
 * Renders a conversation held in Realm as chat bubbles. Rows whose type equals TYPE_YOU use the
 * inbox layout and all others the sent layout, so the two kinds never share recycled views. Each
 * bind sets the day header, the time, the body, an attachment picture sized to width_mms, and a
 * bubble from the theme, either a nine-patch file or a tinted built-in drawable. Sent rows also
 * show their sending state. changeLayout is a pixel offset for the time and the sent bubble group.
 * setChangeLayout stores it and rebinds the visible rows.
 */
package com.obterix.imesenger.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.obterix.imesenger.ActivityWatchMMS;
import com.obterix.imesenger.R;
import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.store.realm.RealmController;
import com.obterix.imesenger.store.share.ShareController;
import com.obterix.imesenger.theme.ThemeMaster;
import com.obterix.imesenger.until.NinePatchBitmapFactory;
import com.obterix.imesenger.until.UntilSaI;
import com.obterix.imesenger.until.UntilTextInput;

import io.realm.RealmResults;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AdapterMessage extends ArrayAdapter<ItemMessage> {
    /**
     * Horizontal pixel offset, 0 until setChangeLayout is called. It is read on every bind for the
     * time margin and the sent-row margins.
     */
    private int changeLayout;
    private Context mContext;
    /**
     * Message type value of received messages. It doubles as the view type number of the inbox
     * layout.
     */
    private final int TYPE_YOU = 1;

    public AdapterMessage(Context context, int resource, RealmResults<ItemMessage> objects) {
        // The RealmResults become ArrayAdapter's list, so getItem and getCount read them directly.
        super(context, resource, objects);
        mContext = context;
    }

    /**
     * Returns 1 for received messages and 0 otherwise. Both stay below getViewTypeCount, as
     * ListView requires, so a recycled convertView always has the layout its type expects.
     */
    @Override
    public int getItemViewType(int position) {
        ItemMessage item = getItem(position);
        if (item.realmGet$type() == TYPE_YOU)
            return 1;
        else
            return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private class ViewHolder {
        TextView tvTime;
        TextView tvDate;
        ImageView imMms;
        TextView tvContent;
        RelativeLayout rlChange;
        ImageView imError;
        /**
         * rlChange, imError and tvSending are found only in the sent layout and stay null in inbox
         * holders.
         */
        TextView tvSending;

        void initView(int colorText) {
            // The text size preference is read once per inflated view, so changing it affects only
            // rows created afterwards.
            int textSize = ShareController.init(mContext).getTextSize();
            tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            tvContent.setTextColor(colorText);
            tvContent.setTypeface(ThemeMaster.typeNomal);
            tvDate.setTypeface(ThemeMaster.typeNomal);
            tvTime.setTypeface(ThemeMaster.typeNomal);
            tvDate.setTextColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.contentMesseer.color_date));
            tvTime.setTextColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.contentMesseer.color_date));
            if (tvSending != null) {
                tvSending.setTextColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.contentMesseer.color_tv_sending));
                tvSending.setTypeface(ThemeMaster.typeNomal);
            }
        }
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        final int typeView = getItemViewType(position);
        final ItemMessage message = getItem(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (typeView == TYPE_YOU) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_message_inbox, parent, false);
                viewHolder.tvTime = convertView.findViewById(R.id.tv_item_message_time);
                viewHolder.tvDate = convertView.findViewById(R.id.tv_item_message_date);
                viewHolder.imMms = convertView.findViewById(R.id.im_item_message_mms);
                viewHolder.tvContent = convertView.findViewById(R.id.tv_item_message_sms);
                // Inbox text starts black and sent text white at inflation. Both are overwritten
                // with theme colours on every bind.
                viewHolder.initView(Color.BLACK);
            } else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_message_sent, parent, false);
                viewHolder.tvTime = convertView.findViewById(R.id.tv_item_message_time);
                viewHolder.tvDate = convertView.findViewById(R.id.tv_item_message_date);
                viewHolder.imMms = convertView.findViewById(R.id.im_item_message_mms);
                viewHolder.tvContent = convertView.findViewById(R.id.tv_item_message_sms);
                viewHolder.rlChange = convertView.findViewById(R.id.rl_item_message_change);
                viewHolder.imError = convertView.findViewById(R.id.im_send_false);
                viewHolder.tvSending = convertView.findViewById(R.id.tv_sending);
                viewHolder.initView(Color.WHITE);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The listener and the tag are set again on every bind so that a recycled view opens, and
        // takes a loaded picture for, the message at its current position.
        viewHolder.imMms.setTag(message);
        viewHolder.imMms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the message up at click time by the position captured at bind. It passes
                // the message's id and MMS type to ActivityWatchMMS under the keys "data" and
                // "type".
                ItemMessage itemMessage = getItem(position);
                Intent intent = new Intent(mContext, ActivityWatchMMS.class);
                intent.putExtra("data", itemMessage.realmGet$id());
                intent.putExtra("type", itemMessage.realmGet$typeMMS());
                mContext.startActivity(intent);
            }
        });
        // The first row always shows its date. Later rows show it only when longToDate returns
        // true for this message's date and the previous one's; otherwise the header is hidden.
        if (position == 0) {
            viewHolder.tvDate.setText(UntilTextInput.timeAgo(message.realmGet$date()));
            viewHolder.tvDate.setVisibility(View.VISIBLE);
        } else {
            if (UntilTextInput.longToDate(message.realmGet$date(), getItem(position - 1).realmGet$date())) {
                viewHolder.tvDate.setText(UntilTextInput.timeAgo(message.realmGet$date()));
                viewHolder.tvDate.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tvDate.setVisibility(View.GONE);
            }
        }
        viewHolder.tvTime.setText(UntilTextInput.longToHour(message.realmGet$date()));
        RelativeLayout.LayoutParams paramsText = (RelativeLayout.LayoutParams) viewHolder.tvTime.getLayoutParams();
        // The right margin is changeLayout plus margin_text_date, for example 40 px + 12 px = 52
        // px. It is recomputed on each bind so that a changed offset reaches recycled rows.
        paramsText.setMargins(0, 0, (int) (changeLayout + mContext.getResources().getDimension(R.dimen.margin_text_date)), 0);
        viewHolder.tvTime.setLayoutParams(paramsText);
        // A null or empty body hides the text bubble, which leaves a row with only the attachment.
        if (message.realmGet$body() != null) {
            if (!message.realmGet$body().isEmpty()) {
                viewHolder.tvContent.setText(message.realmGet$body());
                viewHolder.tvContent.setVisibility(View.VISIBLE);
            } else
                viewHolder.tvContent.setVisibility(View.GONE);
        } else
            viewHolder.tvContent.setVisibility(View.GONE);
        // IS_FIRE_BASE comes with data inline, with a link, or with neither. The image height
        // keeps the bitmap's aspect ratio. For example, a 200 px width and an 800×600 bitmap give
        // 200 × 600 ÷ 800 = 150.
        if (message.realmGet$typeMMS() == ItemMessage.IS_FIRE_BASE) {
            // width_mms fixes the picture width; only the height varies per message.
            final int width = (int) mContext.getResources().getDimension(R.dimen.width_mms);
            // These are the view's own layout params, so the asynchronous callback below changes
            // the same object.
            final RelativeLayout.LayoutParams paramsImage = (RelativeLayout.LayoutParams) viewHolder.imMms.getLayoutParams();
            paramsImage.width = width;
            if (message.realmGet$dataMMS() != null) {
                // isImage separates pictures from other attachments; only pictures are decoded
                // from dataMMS.
                if (message.realmGet$isImage()) {
                    Bitmap bitmap = UntilSaI.byteToBitmap(message.realmGet$dataMMS());
                    // Integer division truncates the height, and the bitmap width must be
                    // non-zero.
                    paramsImage.height = width * bitmap.getHeight() / bitmap.getWidth();
                    viewHolder.imMms.setImageBitmap(bitmap);
                } else {
                    // Non-image data shows the theme's sound icon instead of its content.
                    Bitmap bitmap = BitmapFactory.decodeFile(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.contentMesseer.img_sound);
                    paramsImage.height = width * bitmap.getHeight() / bitmap.getWidth();
                    viewHolder.imMms.setImageBitmap(bitmap);
                }
                viewHolder.imMms.setLayoutParams(paramsImage);
                viewHolder.imMms.setVisibility(View.VISIBLE);
            } else if (message.realmGet$linkMMS() != null){
                if (message.realmGet$isImage()) {
                    final ViewHolder holder = viewHolder;
                    // Hidden until its own picture is loaded.
                    viewHolder.imMms.setVisibility(View.GONE);
                    // Loads asynchronously. Once ready, the bitmap is written back into Realm as
                    // dataMMS, so later binds take the inline branch. The captured holder may
                    // already be bound to another row by the time this runs: then only the store
                    // takes the picture.
                    Glide.with(mContext).load(message.realmGet$linkMMS()).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            // An identity check against the tag set at bind. It is true only while
                            // this view still shows the same message object.
                            if (holder.imMms.getTag() == message) {
                                paramsImage.height = width * bitmap.getHeight() / bitmap.getWidth();
                                holder.imMms.setLayoutParams(paramsImage);
                                holder.imMms.setVisibility(View.VISIBLE);
                                holder.imMms.setImageBitmap(bitmap);
                            }
                            // A new RealmController is opened and closed for this single write.
                            RealmController realmController = new RealmController();
                            realmController.updateDataMmsMessage(message.realmGet$id(), UntilSaI.bitmapToByte(bitmap));
                            realmController.closeRealm();
                        }
                    });
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.contentMesseer.img_sound);
                    paramsImage.height = width * bitmap.getHeight() / bitmap.getWidth();
                    viewHolder.imMms.setLayoutParams(paramsImage);
                    viewHolder.imMms.setImageBitmap(bitmap);
                    viewHolder.imMms.setVisibility(View.VISIBLE);
                }
            }else {
                // With neither data nor a link there is no picture to show.
                viewHolder.imMms.setVisibility(View.GONE);
            }
        } else if (message.realmGet$typeMMS() == ItemMessage.IS_SMS) {
            // Plain SMS rows never show a picture.
            viewHolder.imMms.setVisibility(View.GONE);
        } else {
            // IS_MMS_IMG decodes the stored bytes. Any other value shows the theme's sound icon.
            Bitmap bitmap;
            if (message.realmGet$typeMMS() == ItemMessage.IS_MMS_IMG) {
                viewHolder.imMms.setVisibility(View.VISIBLE);
                bitmap = UntilSaI.byteToBitmap(message.realmGet$dataMMS());
            } else {
                bitmap = BitmapFactory.decodeFile(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.contentMesseer.img_sound);
            }
            int h = bitmap.getHeight();
            int w = bitmap.getWidth();
            int width = (int) mContext.getResources().getDimension(R.dimen.width_mms);
            RelativeLayout.LayoutParams paramsImage = (RelativeLayout.LayoutParams) viewHolder.imMms.getLayoutParams();
            paramsImage.width = width;
            paramsImage.height = width * h / w;
            viewHolder.imMms.setLayoutParams(paramsImage);
            viewHolder.imMms.setImageBitmap(bitmap);
            viewHolder.imMms.setVisibility(View.VISIBLE);
        }
        // Text colour and bubble follow the view type: received rows read the inbox theme values,
        // and sent rows read the sent ones.
        if (typeView == TYPE_YOU) {
            viewHolder.tvContent.setTextColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.contentMesseer.color_tv_inbox));
            String pathBubble = ThemeMaster.themeMessage.detailScreen.contentMesseer.img_bubble_inbox;
            // An empty img_bubble_inbox path selects the built-in drawable; any other value is a
            // file under ThemeMaster.PATH.
            if (pathBubble.isEmpty()) {
                // The built-in bubble is tinted through a temporary ImageView, whose drawable then
                // becomes the background. The padding is left as it was.
                ImageView im = new ImageView(mContext);
                im.setImageResource(R.drawable.bubble_inbox);
                im.setColorFilter(Color.parseColor(ThemeMaster.themeMessage.detailScreen.contentMesseer.color_buble_inbox));
                viewHolder.tvContent.setBackground(im.getDrawable());
            } else {
                int w = (int) mContext.getResources().getDimension(R.dimen._5dp);
                // Theme bubbles get 5dp padding with a halved bottom, for example 10, 10, 10 and 5
                // px when _5dp is 10 px. Sent bubbles mirror this with the halved side on top.
                viewHolder.tvContent.setPadding(w, w, w, w / 2);
                try {
                    InputStream is = new FileInputStream(ThemeMaster.PATH + pathBubble);
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    // The file's bitmap becomes a nine-patch drawable, so the bubble stretches
                    // around the text. On IOException the stack trace is printed and the previous
                    // background stays.
                    NinePatchDrawable drawable = NinePatchBitmapFactory.createNinePatchDrawable(mContext.getResources(), bitmap);
                    is.close();
                    viewHolder.tvContent.setBackground(drawable);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            viewHolder.tvContent.setTextColor(Color.parseColor(ThemeMaster.themeMessage.detailScreen.contentMesseer.color_tv_send));
            // IS_FIRE_BASE sent messages always use the plain built-in bubble, with no tint.
            if (message.realmGet$typeMMS() == ItemMessage.IS_FIRE_BASE) {
                viewHolder.tvContent.setBackgroundResource(R.drawable.bubble_sent);
            } else {
                // The same choice as for inbox rows: an empty img_bubble_sent means the tinted
                // built-in bubble, and any other value means a nine-patch from the theme folder.
                if (ThemeMaster.themeMessage.detailScreen.contentMesseer.img_bubble_sent.isEmpty()) {
                    ImageView im = new ImageView(mContext);
                    im.setImageResource(R.drawable.bubble_sent);
                    im.setColorFilter(Color.parseColor(ThemeMaster.themeMessage.detailScreen.contentMesseer.color_buble_send));
                    viewHolder.tvContent.setBackground(im.getDrawable());
                } else {
                    int w = (int) mContext.getResources().getDimension(R.dimen._5dp);
                    viewHolder.tvContent.setPadding(w, w / 2, w, w);
                    try {
                        InputStream is = new FileInputStream(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.contentMesseer.img_bubble_sent);
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        NinePatchDrawable drawable = NinePatchBitmapFactory.createNinePatchDrawable(mContext.getResources(), bitmap);
                        is.close();
                        viewHolder.tvContent.setBackground(drawable);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // FAILED shows the error icon and OUTBOX shows the sending label. imError and
            // tvSending exist only in the sent layout, which is the layout used here.
            if (message.realmGet$type() == ItemMessage.FAILED) {
                // The error icon comes from the theme's img_error file, and the sending label is
                // hidden, so a failed message shows only the icon.
                viewHolder.imError.setVisibility(View.VISIBLE);
                viewHolder.imError.setImageURI(Uri.parse(ThemeMaster.PATH + ThemeMaster.themeMessage.detailScreen.contentMesseer.img_error));
                viewHolder.tvSending.setVisibility(View.GONE);
            } else {
                if (viewHolder.imError != null) {
                    viewHolder.imError.setVisibility(View.GONE);
                }
                if (message.realmGet$type() == ItemMessage.OUTBOX) {
                    viewHolder.tvSending.setVisibility(View.VISIBLE);
                } else {
                    if (viewHolder.tvSending != null) {
                        viewHolder.tvSending.setVisibility(View.GONE);
                    }
                }
            }
            // Offsets the sent group by changeLayout, with a left margin of −changeLayout and a
            // right margin of +changeLayout, for example −40 and 40 for an offset of 40. With 0
            // both margins are 0.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.rlChange.getLayoutParams();
            params.setMargins(-changeLayout, 0, changeLayout, 0);
            viewHolder.rlChange.setLayoutParams(params);
        }
        return convertView;
    }

    /**
     * Accepts any int without clamping, and notifyDataSetChanged makes every visible row rebind
     * with the new margins.
     */
    public void setChangeLayout(int changeLayout) {
        this.changeLayout = changeLayout;
        notifyDataSetChanged();
    }
}
