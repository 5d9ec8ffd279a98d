/*
 * Reads the signed-in user's YouTube watch-history playlist or home-feed recommendations through
 * the YouTube Data API and turns them into ProgramDetails lists. Each public getter follows one
 * path. It lists the video ids for a page, then fetches the full Video records in a single videos
 * request through fetchVideos. Next, toProgramDetails drops private, rejected or region-blocked
 * videos, and sendVideoMetadata records one analytics event per video in the background. The
 * client is built once in the constructor from the account name saved in preferences, while the
 * static page tokens and the videoIds list are shared state that calls overwrite.
 */
package com.allefen.social;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ActivityContentDetails;
import com.google.api.services.youtube.model.ActivityListResponse;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoContentDetails;
import com.google.api.services.youtube.model.VideoContentDetailsRegionRestriction;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.allefen.content.ContentManager;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.insights.kinesis.EventRecorder;
import com.allefen.ui.R;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.DeviceMode;
import com.allefen.util.Log2;
import com.allefen.util.PrefUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class YouTubeFeed {

    /**
     * Both getWatchHistory and getRecommendations fill this with the ids of the page they read,
     * and each passes the list to fetchVideos.
     */
    private List<String> videoIds = new ArrayList<String>();
    private Activity activity;
    private GoogleAccountCredential credential;
    private String accountName ;
    private YouTube youTube;
    /**
     * Static, so it is shared by every YouTubeFeed. On first-page calls, getRecommendations sends
     * it as the page token and then replaces it with the response's next token, or with an empty
     * string once there is none.
     */
    public static String recommendationsPageToken="";
    /**
     * Static and shared in the same way, but used by getWatchHistory for the watch-history
     * playlist on first-page calls.
     */
    public static String playlistPageToken="";
    /**
     * Rebuilt on each getWatchHistory call by initChannelListQuery. If building fails partway, it
     * keeps whatever was assigned before the failure, and it is null only if it was never built.
     */
    private YouTube.Channels.List channelsQuery;
    private YouTube.PlaylistItems.List playlistItemsQuery;
    private static final String TAG = YouTubeFeed.class.getName();

    /**
     * Page size for calls with firstPage true; every other call asks for largePageSize. Both are
     * public and non-final, so other code can change them between calls.
     */
    public static long smallPageSize=5;
    public static long largePageSize=50;

    /**
     * The account name is read before the client is built, so the credential is bound to whichever
     * account name was stored last.
     */
    public YouTubeFeed (Activity activity) {
        this.activity = activity;
        accountName = PrefUtil.getString(activity,"google_account_name");
        initClient();
    }

    /**
     * Builds the OAuth2 credential with the two YouTube scopes and exponential back-off between
     * token retries, then builds the YouTube client on the java.net transport with Jackson for
     * JSON. Any exception is only logged, which leaves youTube null for later calls.
     */
    private void initClient() {
        try
        {
            List<String> scopes = Arrays.asList("https://www.googleapis.com/auth/youtube", "https://www.googleapis.com/auth/youtube.readonly");
             credential = GoogleAccountCredential.usingOAuth2(activity, scopes);
            credential.setBackOff(new ExponentialBackOff());
            credential.setSelectedAccountName(accountName);
            youTube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), credential).setApplicationName(activity.getString(R.string.app_name)).build();
        }
        catch (Exception e)
        {
            Log2.error(TAG, "### exception in initClient "+e.getLocalizedMessage());
        }
    }




    /**
     * Runs as a background task, so the caller returns at once. For each non-null video it builds
     * one video-metadata event with the user id and video id. It adds title, channel, tags and
     * publish time when a snippet exists, a converted duration when content details exist, and
     * like and dislike counts when statistics exist. A null or empty list only logs an error.
     */
    private void sendVideoMetadata (final List<Video> videos) {

        BackgroundTasks.runInBackground(TAG, "sending video metadata", new Runnable() {
            @Override
            public void run() {
                if(videos == null || videos.isEmpty()){
                    Log2.error(TAG, "### Unable to get Video List ");
                }else {
                    for (int i=0; i<videos.size(); i++) {
                        Video video = videos.get(i);
                        if (video != null) {
                            VideoSnippet snippet = video.getSnippet();
                            VideoContentDetails contentDetails = video.getContentDetails();

                            KinesisEvent kinesisEvent = new KinesisEvent();
                            kinesisEvent.setUserId(ContentManager.getUserId());
                            kinesisEvent.markAsVideoMetadata();
                            kinesisEvent.setVideoId(video.getId());

                            if(snippet != null){
                                kinesisEvent.setVideoTitle(snippet.getTitle());
                                kinesisEvent.setChannelTitle(snippet.getChannelTitle());
                                //Finding tags
                                if(snippet.getTags() != null){
                                    // Example: tags [music, live] become the single string
                                    // music,live.
                                    String tags = TextUtils.join(",", snippet.getTags());
                                    kinesisEvent.setTags(tags);
                                    Log2.debug(TAG,"### Delimited Tags "+tags);
                                }
                                if(snippet.getPublishedAt() != null){
                                    // getValue gives the publish time of the API's DateTime as
                                    // milliseconds since the epoch.
                                    kinesisEvent.setPublishedAt(snippet.getPublishedAt().getValue());
                                }

                                Log2.debug(TAG,"### Video title "+snippet.getTitle());
                                Log2.debug(TAG,"### Video tags "+snippet.getTags());
                                Log2.debug(TAG,"### Channel title "+snippet.getChannelTitle());
                                Log2.debug(TAG,"### Published date "+snippet.getPublishedAt());
                            }
                            if(contentDetails != null){
                                Log2.debug(TAG, "### video duration IS08601 "+video.getContentDetails().getDuration());
                                // The API gives duration as ISO 8601 text such as PT4M13S, and
                                // DeviceMode.parseIsoDuration turns it into the Long that is sent
                                // as a string.
                                Long convertedDuration = DeviceMode.parseIsoDuration(video.getContentDetails().getDuration());
                                Log2.debug(TAG, "### video Converted duration IS08601 "+convertedDuration);
                                kinesisEvent.setDuration(String.valueOf(convertedDuration));
                            }
                            if(video.getStatistics() != null){
                                Log2.debug(TAG, "### Like counts "+video.getStatistics().getLikeCount());
                                Log2.debug(TAG, "### Dislike counts  "+video.getStatistics().getDislikeCount());
                                kinesisEvent.setLikeCount(video.getStatistics().getLikeCount());
                                kinesisEvent.setDislikeCount(video.getStatistics().getDislikeCount());
                            }

                            EventRecorder.getInstance().sendEvent(kinesisEvent);
                        }

                    }
                }
            }
        });
    }

    /**
     * Looks up all ids in one videos request, joined by commas, so [a, b] becomes a,b. It asks for
     * the snippet, contentDetails, statistics and status parts so the filters and the metadata
     * event have their data. Returns null for an empty id list or when the request throws an
     * IOException, and the response items otherwise.
     */
    private List<Video> fetchVideos(List<String> ids){
        if(ids.isEmpty()) return  null;

        String videoIds = TextUtils.join(",",ids);
        if (TextUtils.isEmpty(videoIds)) return  null;
        VideoListResponse videoResponse = null;
        try {
            YouTube.Videos.List videoQuery = youTube.videos().list("snippet, contentDetails, statistics, status").setId(videoIds);
            videoResponse = videoQuery.execute();
        } catch (IOException e) {
            Log2.error(TAG, "### Failed to fetch video list" + e);
        }
        return videoResponse == null ? null : videoResponse.getItems();
    }

    /**
     * Example: privacy status Private, in any letter case, or upload status rejected gives false.
     * A video that is public and processed, or one with no status object, gives true.
     */
    private boolean isPublicStatus(VideoStatus videoStatus) {
        boolean isPublicVideo = true;
        /*
        Allow only videos that are neither private nor rejected.
        A null VideoStatus is considered public.
         */

        if(videoStatus != null && ("private".equalsIgnoreCase(videoStatus.getPrivacyStatus()) || "rejected".equalsIgnoreCase(videoStatus.getUploadStatus()))){
            isPublicVideo = false;
        }
        return isPublicVideo;
    }

    /**
     * Returns null for a null or empty input. Otherwise it returns a new list, in input order, of
     * only the videos that have a snippet and pass isPublicStatus and isAllowedInUserRegion. Each
     * kept video becomes a ProgramDetails whose first two arguments are both the video id and the
     * next two both the title, plus the description, the medium thumbnail URL when thumbnails
     * exist, and a watch address ending in the id.
     */
    private List<ProgramDetails> toProgramDetails(List<Video> videoItems) {
        List<ProgramDetails> programs = null;
        if (videoItems == null || videoItems.isEmpty()) return programs;
        Video video;

        programs = new ArrayList<>();

        for(Iterator<Video> it = videoItems.iterator(); it.hasNext(); ) {
            video = it.next();
            VideoSnippet videoSnippet = video.getSnippet();
            VideoStatus videoStatus = video.getStatus();
            // The checks run left to right, so a video without a snippet is dropped before its
            // status or region is looked at.
            if (videoSnippet != null && isPublicStatus(videoStatus) && isAllowedInUserRegion(video.getContentDetails())) {
                Log2.error(TAG, "### Video Title" + video.getSnippet().getTitle() + " -Video Id- " + video.getId());
                programs.add(new ProgramDetails(video.getId(), video.getId(),
                        videoSnippet.getTitle(), videoSnippet.getTitle(), null, videoSnippet.getDescription(),
                        videoSnippet.getThumbnails() != null ? videoSnippet.getThumbnails().getMedium().getUrl() : null,
                        null, null, null, null,
                        "https://www.youtube.com/watch?v=" + video.getId(), null));
            }
        }
        Log2.debug(TAG, "## Video List Actual size " + videoItems.size() + " after filtering " + programs.size());
        return  programs;
    }

    /**
     * Finds the user's own channel, takes the watch-history playlist id from its first item, reads
     * one page of that playlist, then fetches, converts and records the videos. A first-page call
     * asks for smallPageSize items starting at playlistPageToken and stores the next token. Any
     * other call asks for largePageSize items with no page token. Returns null when a step finds
     * nothing, and otherwise the converted list, which may itself be null.
     */
    public  List<ProgramDetails> getWatchHistory(Handler handler, boolean firstPage){
        List<ProgramDetails> programs = null;
        try{
            initChannelListQuery();
            if(channelsQuery == null) return null;
            ChannelListResponse channelList = channelsQuery.execute();
            if(channelList == null) return null;
            Log2.debug(TAG,"### got channelList successfully");
            String watchhistory=null;
            try {
                // A missing link anywhere in this chain, including an empty items list, is caught
                // here and leaves the id null, so the check below returns null.
                watchhistory = channelList.getItems().get(0).getContentDetails().getRelatedPlaylists().getWatchHistory();
            } catch (Exception ex) {
                Log2.error(TAG,"### Cannot get recentlywatched playlist id ");
            }
            Log2.debug(TAG,"### Watch history id "+watchhistory);
            if (TextUtils.isEmpty(watchhistory)) {
                Log2.debug(TAG, "### No Watch History");
                return null;
            }
            initPlaylistItemsQuery(watchhistory, firstPage);
            if (playlistItemsQuery == null) return null;
            PlaylistItemListResponse playListItemListResponse = playlistItemsQuery.execute();
            Log2.debug(TAG,"### got playlistItemListResponse successfully");
            // When the response has no next token, the stored token is reset to empty and empty
            // message 100 goes to the handler if one was given. A later first-page call then
            // starts from an empty token.
            if(firstPage){
                playlistPageToken = playListItemListResponse.getNextPageToken();
                if(playlistPageToken == null){
                    playlistPageToken = "";
                    if (handler != null) {
                        handler.sendEmptyMessage(100);
                    }
                }
            }

            if(playListItemListResponse != null && playListItemListResponse.getItems() != null){
                // Cleared first so that ids from an earlier page or from getRecommendations are
                // not looked up again. Playlist items without content details are skipped.
                videoIds.clear();
                for(PlaylistItem playlistItem : playListItemListResponse.getItems()){
                    if(playlistItem.getContentDetails() !=null) {
                        Log2.debug(TAG, "### PlayListItems Video Ids " + playlistItem.getContentDetails().getVideoId());
                        videoIds.add(playlistItem.getContentDetails().getVideoId());
                    }
                }
                
                List<Video> videoItems = fetchVideos(videoIds);
                programs = toProgramDetails(videoItems);
                // Gets the unfiltered videos, so metadata is recorded even for videos the filters
                // dropped.
                sendVideoMetadata(videoItems);
            }
        }catch (UserRecoverableAuthIOException e) {

            // A consent or account-choice problem starts the recovery screen from the calling
            // activity with request code 90, and the method returns null. No retry happens here.
            activity.startActivityForResult(e.getIntent(), 90);
        } catch (Exception e) {
            Log2.error(TAG, "### Could not getWatchHistory: ", e);

        }
        return programs;
    }

    /**
     * Builds a channels query for the signed-in user's own channel, with a fields filter that
     * keeps only content details, and puts the credential's token on it. credential.getToken may
     * block while it fetches a token, and any exception is only logged.
     */
    private void initChannelListQuery()
    {
        try{
            channelsQuery = youTube.channels().list("contentDetails").setFields("items/contentDetails");
            channelsQuery.setMine(true);
            channelsQuery.setOauthToken(credential.getToken());
        }catch(Exception e){
            Log2.error(TAG,"### Could not initialize initChannelListQuery: " + e.getMessage());
        }
    }

    /**
     * The fields filter keeps content details and nextPageToken so the caller can read both. A
     * page token is set only on first-page calls, so every other call reads the playlist's first
     * page at the large size.
     */
    private void initPlaylistItemsQuery(String playlistId, boolean firstPage)
    {
        try {
            playlistItemsQuery = youTube.playlistItems().list("contentDetails").setFields("items/contentDetails,nextPageToken");
            playlistItemsQuery.setMaxResults(firstPage ? smallPageSize : largePageSize);
            if(firstPage){
                playlistItemsQuery.setPageToken(playlistPageToken);
            }
            playlistItemsQuery.setPlaylistId(playlistId);
        }catch(Exception e){
            Log2.error(TAG,"### Could not initialize initPlayListItemsListQuery: " + e.getMessage());
        }
    }

    /**
     * Reads one page of the user's home activity feed and keeps only activities that carry a
     * recommended video with a resource id. Page size and token handling match getWatchHistory.
     * Only IOException is caught around the request; it is logged and the method returns null. A
     * null response or null item list also returns null.
     */
    public List<ProgramDetails> getRecommendations (Handler handler, boolean firstPage) {
        List<ProgramDetails> programs = null;
        ActivityListResponse activityList = null;
        try {
            YouTube.Activities.List activityQuery = youTube.activities().list("contentDetails").setFields("items/contentDetails,nextPageToken");
            activityQuery.setHome(true);
            activityQuery.setMaxResults(firstPage ? smallPageSize : largePageSize);
            if(firstPage){
                activityQuery.setPageToken(recommendationsPageToken);
            }
            activityList =    activityQuery.execute();
        } catch (IOException e) {
            Log2.error(TAG, "Cannot get Recommendations ", e);
        }

        if (activityList == null) return programs;
        List<com.google.api.services.youtube.model.Activity> activities = activityList.getItems();
        if (activities == null) return programs;

        videoIds.clear();
        // The loop variable shadows the activity field, so inside the loop activity is the API
        // model, not the Android Activity.
        for (com.google.api.services.youtube.model.Activity activity : activities) {
            ActivityContentDetails contentDetails = activity.getContentDetails();
            if (contentDetails != null && contentDetails.getRecommendation() != null && contentDetails.getRecommendation().getResourceId() != null ) {
                videoIds.add(contentDetails.getRecommendation().getResourceId().getVideoId());
            }
        }

        List<Video> videoItems = fetchVideos(videoIds);
        programs = toProgramDetails(videoItems);
        // Send the fetched videos' metadata in the background
        sendVideoMetadata(videoItems);
        // The token is updated only after the request succeeded, so a failed activities request
        // returns early above and leaves the stored token unchanged.
        if(firstPage){
            recommendationsPageToken = activityList.getNextPageToken();
            if(recommendationsPageToken == null){
                if (handler != null) {
                    handler.sendEmptyMessage(100);
                }
                recommendationsPageToken = "";

            }
        }
        return  programs;
    }

    /**
     * Check if a video is available in user's country.
     * For videos with an allowed-regions list, only accept ones whose list includes the user's country;
     * videos whose blocked-regions list includes the user's country are rejected.
     * Anything else is accepted.
     */
    private boolean isAllowedInUserRegion(VideoContentDetails videoContentDetails) {
        // Starts true, so a null content-details value, an unknown user country or no region
        // restriction all let the video through.
        boolean allow = true;

        // What's user location?
        String userCountry = null;
        if(videoContentDetails != null && (userCountry = DeviceMode.getUserCountry(activity)) != null) {
            Log2.debug(TAG,"###User Country "+userCountry);
            VideoContentDetailsRegionRestriction videoRestriction = videoContentDetails.getRegionRestriction();
            if (videoRestriction != null) {

                // Allow user exclusion with whitelisting.
                if (videoRestriction.getAllowed() != null) {
                    // An allowed list that is present but empty lets no country through. Example:
                    // allowed [US, CA] with user country DE sets allow to false, and the blocked
                    // check below can only keep it false. contains compares exact strings, so the
                    // codes must match in case.
                    if (videoRestriction.getAllowed().isEmpty()) {
                        return false;
                    } else if (videoRestriction.getAllowed().contains(userCountry)) {
                        return allow;
                    } else {
                        allow = false;
                    }
                }

                // Allow user exclusion with blacklisting.
                if (videoRestriction.getBlocked() != null) {
                    if (!videoRestriction.getBlocked().isEmpty() && videoRestriction.getBlocked().contains(userCountry)) {
                        return false;
                    }
                }
            }
        }
        return allow;

    }
}
