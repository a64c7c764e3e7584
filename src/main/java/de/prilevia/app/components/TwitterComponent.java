/*
 * Lists tweets fetched page by page through a signed GET request; each row shows the avatar,
 * linked message text, user name, permalink and relative time. parseMessage turns the hashtags,
 * URLs and mentions listed in a tweet's entities into HTML anchors before rendering, and a row
 * click opens the tweet's status page through a view intent.
 */
package de.prilevia.app.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;

import de.garsavan.commonlibrary.components.ListComponent;
import de.garsavan.commonlibrary.utils.URLSpanNoUnderline;
import de.prilevia.app.R;
import de.prilevia.app.SensorTestApplication;
import de.prilevia.app.network.SignedRequestLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterComponent extends ListComponent {

    /**
     * Restores through the parcel constructor, which hands the parcel to ListComponent.
     */
    public static final Creator<TwitterComponent> CREATOR = new Creator<TwitterComponent>() {
        @Override
        public TwitterComponent createFromParcel(Parcel source) {
            return new TwitterComponent(source);
        }

        @Override
        public TwitterComponent[] newArray(int size) {
            return new TwitterComponent[size];
        }
    };

    protected TwitterComponent(Parcel s) {
        super(s);
    }

    public TwitterComponent() {
        super();
    }

    @Override
    public void handleItemClick(Context context, int position, JSONObject item, Bundle args) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + item.optString("user_screenname") + "/status/" + item.optString("id"))));
    }

    @Override
    public Loader<JSONObject> createLoader(Context context, EntryList.ListAdapter adapter) {
        // The start parameter carries the adapter's paging cursor, so each load fetches the next
        // page.
        return new SignedRequestLoader(context, Request.Method.GET, "twitter?start=" + adapter.getNext());
    }

    @Override
    public View createItemView(Context context, int position, JSONObject entry, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A reused row keeps its holder, so the lookups by id run only once per inflated view.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.twitter_entry, parent, false);
            holder = new ViewHolder();

            holder.profileImage = (NetworkImageView) convertView.findViewById(R.id.twitter_profile_image);
            holder.message = (TextView) convertView.findViewById(R.id.twitter_message);
            holder.username = (TextView) convertView.findViewById(R.id.twitter_username);
            holder.time = (TextView) convertView.findViewById(R.id.twitter_time);
            holder.permaLink = (TextView) convertView.findViewById(R.id.twitter_perma_link);

            convertView.setTag(holder);
        }

        holder.profileImage.setImageUrl(entry.optString("profile_image"), SensorTestApplication.getImageLoader());
        holder.message.setText(parseMessage(entry.optString("text"), entry.optJSONObject("entities")));
        // Without a link movement method the anchors in the message would show but not react to
        // taps.
        holder.message.setMovementMethod(LinkMovementMethod.getInstance());
        holder.username.setText(entry.optString("username"));
        holder.permaLink.setText("https://twitter.com/" + entry.optString("user_screenname") + "/status/" + entry.optString("id"));
        // Underlines are stripped only after Linkify and fromHtml, because the URL spans exist
        // only after those steps.
        Linkify.addLinks(holder.permaLink, Linkify.ALL);
        URLSpanNoUnderline.stripUnderlines(holder.message);
        URLSpanNoUnderline.stripUnderlines(holder.permaLink);
        try {
            // The created value is parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time
            // zone and shown relative to now, e.g. "5 minutes ago"; if parsing fails, the time
            // text is left unchanged.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = dateFormat.parse(entry.optString("created"));
            holder.time.setText(DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private CharSequence parseMessage(String message, JSONObject entities) {
        // Entities list every occurrence, so a value used twice comes twice. replaceAll links all
        // its occurrences the first time, so a value is linked only once.
        Set<String> linked = new HashSet<>();
        JSONArray hashTags = entities.optJSONArray("hashtags");
        if(hashTags != null) {
            int len = hashTags.length();
            for(int i=0;i<len;i++) {
                String hashTag = hashTags.optJSONObject(i).optString("text");
                if(!linked.add("#" + hashTag)) {
                    continue;
                }
                // The trailing word boundary keeps "#fair" from matching the start of "#fairs".
                message = message.replaceAll("#"+hashTag+"\\b", "<a href='https://twitter.com/hashtag/" + hashTag + "'>#"+hashTag+"</a>");
            }
        }
        JSONArray urls = entities.optJSONArray("urls");
        if(urls != null) {
            int len = urls.length();
            for(int i=0;i<len;i++) {
                // Each URL is wrapped in an anchor whose text is the URL itself.
                String url = urls.optJSONObject(i).optString("url");
                if(!linked.add(url)) {
                    continue;
                }
                message = message.replaceAll(url, "<a href='"+url+"'>"+url+"</a>");
            }
        }
        JSONArray userMentions = entities.optJSONArray("user_mentions");
        if(userMentions != null) {
            int len = userMentions.length();
            for(int i=0;i<len;i++) {
                String name = userMentions.optJSONObject(i).optString("screen_name");
                if(!linked.add("@" + name)) {
                    continue;
                }
                message = message.replaceAll("@"+name+"\\b", "<a href='https://twitter.com/"+name+"'>@"+name+"</a>");
            }
        }
        // fromHtml turns the anchors into URL spans, which createItemView then strips of
        // underlines.
        return Html.fromHtml(message);
    }

    class ViewHolder {
        NetworkImageView profileImage;
        TextView message;
        TextView username;
        TextView time;
        TextView permaLink;
    }
}
